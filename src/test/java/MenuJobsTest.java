import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of the main menu (J1, J2, J10-J14, J18), each from a fresh start of SMIDlet.
 */
public class MenuJobsTest {

   static int[] saved() throws Exception {
      int[] data = new int[37];
      Utils.loadData(data);
      return data;
   }

   /** Sound settings from the main menu: the choice moved with key, then confirmed. */
   static void chooseSound(int key) throws InterruptedException {
      Game.enter(3);
      Game.state(GameCanvas.STATE_SOUND_OPTIONS);
      Game.tap(key);
      Game.tap(Game.SOFT_RIGHT);
      Game.state(GameCanvas.STATE_MAIN_MENU);
   }

   @Test
   public void j1StartShowsSplashLogoThenMenu() throws Exception {
      GameCanvas canvas = Game.start();
      Game.until(() -> canvas.state == GameCanvas.STATE_LOGO && canvas.splashImage != null
            && Game.pixel(canvas.backBufferImage, 88, 100) == Game.pixel(canvas.splashImage, 88, 100));
      Game.tap(Canvas.KEY_NUM5);
      Game.until(() -> canvas.frameCounter >= 30 && canvas.logoImage != null
            && Game.pixel(canvas.backBufferImage, 88, 100) == Game.pixel(canvas.logoImage, 88, 100));
      Game.tap(Canvas.KEY_NUM5);
      Game.state(GameCanvas.STATE_MAIN_MENU);
      MenuScreen menu = canvas.menuScreen;
      Game.until(() -> menu.menu1Image != null
            && Game.pixel(canvas.backBufferImage, 88, 120) == Game.pixel(menu.menu1Image, 88, 120));
      assertTrue(canvas.gameThread.isAlive());
   }

   @Test
   public void j2MenuWrapsAndSkipsContinueWithoutProgress() throws Exception {
      GameCanvas canvas = Game.toMenu();
      MenuScreen menu = canvas.menuScreen;
      assertEquals(1, menu.selected);
      Game.tap(Game.RIGHT);
      assertEquals(3, menu.selected);
      Game.tap(Canvas.KEY_NUM4);
      assertEquals(1, menu.selected);
      Game.tap(Game.LEFT);
      assertEquals(7, menu.selected);
      Game.tap(Canvas.KEY_NUM6);
      assertEquals(1, menu.selected);
      canvas.saveBuffer[35] = 2;
      Utils.saveData(canvas.saveBuffer);
      Game.tap(Game.RIGHT);
      assertEquals(2, menu.selected);
   }

   @Test
   public void j10SoundSettingsAreSaved() throws Exception {
      GameCanvas canvas = Game.toMenu();
      chooseSound(Game.RIGHT);
      assertEquals(1, canvas.soundSelection);
      assertFalse(GameCanvas.soundEnabled);
      assertEquals(1, saved()[36]);
      chooseSound(Game.LEFT);
      assertTrue(GameCanvas.soundEnabled);
      assertEquals(SoundPlayer.STATE_PLAYING, canvas.soundPlayer.getState());
      assertEquals(0, saved()[36]);
      // off again stops the music that on started
      chooseSound(Game.RIGHT);
      assertEquals(SoundPlayer.STATE_READY, canvas.soundPlayer.getState());
   }

   @Test
   public void j11RankingReadsTheTopFive() throws Exception {
      GameCanvas canvas = Game.toMenu();
      canvas.saveScore("AB".toCharArray(), 2, 5, 6);
      canvas.saveScore("CDE".toCharArray(), 3, 9, 10);
      Utils.saveData(canvas.saveBuffer);
      Arrays.fill(canvas.saveBuffer, 0);
      Game.enter(4);
      Game.state(GameCanvas.STATE_RANKING);
      assertEquals("CDE", canvas.rankName[0]);
      assertEquals(9, canvas.rankScore[0]);
      assertEquals("AB", canvas.rankName[1]);
      assertEquals(5, canvas.rankScore[1]);
      Game.tap(Game.SOFT_LEFT);
      Game.state(GameCanvas.STATE_MAIN_MENU);
   }

   @Test
   public void j12HelpTopicsPageAndGoBack() throws Exception {
      GameCanvas canvas = Game.toMenu();
      Game.enter(5);
      Game.state(GameCanvas.STATE_HELP_MENU);
      Game.tap(Game.SOFT_RIGHT);
      Game.state(GameCanvas.STATE_HELP_CTRL_1);
      for (int i = 0; i < 3; i++)
         Game.tap(Game.DOWN);
      assertEquals(1, canvas.helpIndex1);
      Game.tap(Game.SOFT_LEFT);
      Game.state(GameCanvas.STATE_HELP_MENU);
      Game.tap(Game.DOWN);
      Game.tap(Game.SOFT_RIGHT);
      Game.state(GameCanvas.STATE_HELP_CTRL_2);
      for (int i = 0; i < 9; i++)
         Game.tap(Game.DOWN);
      assertEquals(7, canvas.helpIndex2);
      Game.tap(Game.UP);
      assertEquals(6, canvas.helpIndex2);
      Game.tap(Game.SOFT_LEFT);
      Game.state(GameCanvas.STATE_HELP_MENU);
      Game.tap(Game.DOWN);
      Game.tap(Game.SOFT_RIGHT);
      Game.state(GameCanvas.STATE_HELP_CTRL_3);
      for (int i = 0; i < 3; i++)
         Game.tap(Game.DOWN);
      assertEquals(1, canvas.helpPage3);
      Game.tap(Game.SOFT_LEFT);
      Game.state(GameCanvas.STATE_HELP_MENU);
      Game.tap(Game.SOFT_LEFT);
      Game.state(GameCanvas.STATE_MAIN_MENU);
   }

   @Test
   public void j13CreditsAndBack() throws Exception {
      Game.toMenu();
      Game.enter(6);
      Game.state(GameCanvas.STATE_CREDITS);
      Game.tap(Game.SOFT_LEFT);
      Game.state(GameCanvas.STATE_MAIN_MENU);
   }

   @Test
   public void j14ExitConfirmEndsTheMidlet() throws Exception {
      GameCanvas canvas = Game.toMenu();
      Game.enter(7);
      Game.state(GameCanvas.STATE_EXIT_CONFIRM);
      Game.tap(Game.SOFT_LEFT);
      Game.state(GameCanvas.STATE_MAIN_MENU);
      Game.enter(7);
      Game.state(GameCanvas.STATE_EXIT_CONFIRM);
      Game.tap(Game.SOFT_RIGHT);
      canvas.gameThread.join(5000);
      assertFalse(canvas.gameThread.isAlive());
      assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
   }

   @Test
   public void j18SecondStartReadsSavedData() throws Exception {
      GameCanvas first = Game.toMenu();
      chooseSound(Game.RIGHT);
      first.saveScore("AB".toCharArray(), 2, 4, 5);
      Utils.saveData(first.saveBuffer);

      GameCanvas canvas = Game.launch();
      assertNotSame(first, canvas);
      assertEquals(1, canvas.soundChoice);
      assertFalse(GameCanvas.soundEnabled);
      Game.skipLogo();
      Game.tap(Game.RIGHT);
      assertEquals(2, canvas.menuScreen.selected);
      Game.enter(4);
      Game.state(GameCanvas.STATE_RANKING);
      assertEquals("AB", canvas.rankName[0]);
      assertEquals(4, canvas.rankScore[0]);
   }
}

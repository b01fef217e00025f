import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The jobs of play (J3-J8, J15-J17), each from a fresh start of SMIDlet.
 */
public class PlayJobsTest {

   static void assertLevel(int level, LevelScreen screen) {
      byte[] data = new LevelLoader().getLevelData(level);
      assertEquals(level, screen.stage);
      for (int i = 0; i < 224; i++)
         assertEquals(data[i], screen.grid[i / 14][i % 14]);
   }

   /** Waits until the level is loaded and play runs. */
   static LevelScreen playing(int level) throws Exception {
      Game.state(GameCanvas.STATE_GAME);
      LevelScreen screen = Game.canvas.levelScreen;
      Game.until(() -> screen.stage == level && screen.state == 0);
      return screen;
   }

   /** Continues at level, then lets the timer take the last life. */
   static LevelScreen loseAt(int level) throws Exception {
      Game.continueAt(level);
      LevelScreen screen = playing(level);
      screen.lives = 1;
      Game.setPrivate(screen, "timerBar", 1);
      Game.until(() -> screen.state == 1);
      Game.state(GameCanvas.STATE_MAIN_MENU);
      return screen;
   }

   @Test
   public void j3NewGameLoadsLevelOne() throws Exception {
      GameCanvas canvas = Game.toMenu();
      Game.tap(Game.SOFT_RIGHT);
      Game.state(GameCanvas.STATE_LOAD_ANIM_1);
      Game.until(() -> canvas.loadProgress1 > 40);
      Game.state(GameCanvas.STATE_GAME);
      assertEquals(100, canvas.loadProgress1);
      assertLevel(1, canvas.levelScreen);
      assertEquals(6, canvas.playerData.getPassedLevel());
   }

   @Test
   public void j4PassingALevelLoadsTheNextAndSavesIt() throws Exception {
      Game.toMenu();
      Game.tap(Game.SOFT_RIGHT);
      LevelScreen screen = playing(1);
      Game.play("RU");
      Game.until(() -> screen.state == 2);
      playing(2);
      assertLevel(2, screen);
      assertEquals(3, screen.lives);
      assertEquals(2, MenuJobsTest.saved()[35]);
   }

   @Test
   public void j5HazardsAndPieces() throws Exception {
      Game.toMenu();
      Game.continueAt(6);
      LevelScreen screen = playing(6);
      int row = screen.cursorRow, col = screen.cursorCol;
      Game.play("ULU");
      Game.tap(Game.LEFT);
      Game.until(() -> screen.lives == 2 && !screen.timedOut);
      assertEquals(row, screen.cursorRow);
      assertEquals(col, screen.cursorCol);

      Game.setPrivate(screen, "timerBar", 1);
      Game.until(() -> screen.lives == 1 && screen.wiping);
      Game.until(() -> !screen.wiping);
      assertTrue(Game.getPrivate(screen, "timerBar") > 60);

      Game.canvas.pauseGame();
      Game.setPrivate(screen, "timerBar", 30);
      screen.cursorRow = screen.otherBellRow;
      screen.cursorCol = screen.otherBellCol;
      Game.canvas.resumeGame();
      Game.until(() -> !screen.showOtherBell);
      assertTrue(Game.getPrivate(screen, "timerBar") >= 39);
      Game.canvas.pauseGame();
      screen.cursorRow = row;
      screen.cursorCol = col;
      Game.canvas.resumeGame();

      // The last slide passes the right marker at (8, 5), turning both markers, then takes the
      // portal at (8, 6) to (5, 1) and slides on into the door.
      Game.play("ULUR");
      Game.until(() -> screen.state == 2);
      assertEquals(36, screen.grid[8][5]);
      assertEquals(34, screen.grid[11][7]);
   }

   @Test
   public void j6GameOverShowsCrowThenNameBoxThenMenu() throws Exception {
      GameCanvas canvas = Game.toMenu();
      loseAt(1);
      assertNull(canvas.nameBox);

      // a level below the fifth score only keeps the level to continue from
      for (int i = 0; i < 5; i++)
         canvas.saveScore("AB".toCharArray(), 2, 5, 5);
      loseAt(2);
      assertNull(canvas.nameBox);
      assertEquals(2, MenuJobsTest.saved()[35]);

      Arrays.fill(canvas.saveBuffer, 0);
      LevelScreen screen = loseAt(2);
      assertEquals(1, screen.state);
      Game.until(() -> Game.current() == canvas.nameBox && canvas.nameBox != null);
   }

   @Test
   public void j7NameBoxSavesANameOrNothing() throws Exception {
      GameCanvas canvas = Game.toMenu();
      loseAt(2);
      Game.until(() -> Game.current() == canvas.nameBox && canvas.nameBox != null);
      canvas.commandAction(canvas.backCommand, canvas.nameBox);
      Game.until(() -> Game.current() == canvas);
      assertEquals(0, MenuJobsTest.saved()[6]);

      loseAt(2);
      Game.until(() -> Game.current() == canvas.nameBox && canvas.nameBox != null);
      canvas.commandAction(canvas.saveCommand, canvas.nameBox);
      Game.until(() -> Game.current() instanceof Alert);
      assertEquals("姓名不能为空，请输入姓名", ((Alert) Game.current()).getString());
      canvas.nameBox.setString("WANG");
      canvas.commandAction(canvas.saveCommand, canvas.nameBox);
      Game.until(() -> Game.current() == canvas);
      int[] saved = MenuJobsTest.saved();
      assertEquals("WANG", "" + (char) saved[2] + (char) saved[3] + (char) saved[4] + (char) saved[5]);
      assertEquals(1, saved[6]);
      assertEquals(2, saved[35]);
   }

   @Test
   public void j8ContinueLoadsTheSavedLevel() throws Exception {
      Game.toMenu();
      Game.continueAt(3);
      Game.state(GameCanvas.STATE_LOAD_ANIM_2);
      assertLevel(3, playing(3));

      Game.launch();
      Game.skipLogo();
      Game.continueAt(30);
      assertLevel(1, playing(1));
   }

   @Test
   public void j15InGameMenu() throws Exception {
      Game.toMenu();
      Game.tap(Game.SOFT_RIGHT);
      LevelScreen screen = playing(1);
      Game.tap(Game.SOFT_LEFT);
      Game.until(() -> screen.state == 3);
      Game.tap(Game.DOWN);
      Game.tap(Game.SOFT_RIGHT);
      Game.until(() -> screen.state == 4);
      int[] topics = {5, 6, 7, 10};
      for (int i = 0; i < topics.length; i++) {
         Game.tap(Game.SOFT_RIGHT);
         int topic = topics[i];
         Game.until(() -> screen.state == topic);
         Game.tap(Game.SOFT_LEFT);
         Game.until(() -> screen.state == 4);
         Game.tap(Game.DOWN);
      }
      Game.tap(Game.SOFT_LEFT);
      Game.until(() -> screen.state == 3);
      Game.tap(Game.DOWN);
      Game.tap(Game.SOFT_RIGHT);
      Game.until(() -> screen.state == 8);
      Game.tap(Game.RIGHT);
      Game.tap(Game.SOFT_RIGHT);
      Game.until(() -> screen.state == 3);
      assertFalse(GameCanvas.soundEnabled);
      assertEquals(1, MenuJobsTest.saved()[36]);
      Game.tap(Game.DOWN);
      Game.tap(Game.DOWN);
      Game.tap(Game.SOFT_RIGHT);
      Game.until(() -> screen.state == 9);
      Game.tap(Game.SOFT_LEFT);
      Game.until(() -> screen.state == 3);
      Game.tap(Game.DOWN);
      Game.tap(Game.SOFT_RIGHT);
      Game.until(() -> screen.state == 0);
      Game.tap(Game.SOFT_LEFT);
      Game.until(() -> screen.state == 3);
      Game.tap(Game.UP);
      Game.tap(Game.UP);
      Game.tap(Game.SOFT_RIGHT);
      Game.state(GameCanvas.STATE_MAIN_MENU);
   }

   @Test
   public void j16PassingLevelThirtyWins() throws Exception {
      GameCanvas canvas = Game.toMenu();
      PlayerData.paid = true;
      Game.continueAt(29);
      Game.state(GameCanvas.STATE_PAY_PROMPT);
      Game.tap(Game.SOFT_LEFT);
      LevelScreen screen = playing(29);
      Game.play("RDRURLDRUL");
      Game.state(GameCanvas.STATE_PAY_PROMPT);
      Game.tap(Game.SOFT_LEFT);
      playing(30);
      Game.play("ULURDLURU");
      Game.until(() -> screen.winImage != null);
      Game.state(GameCanvas.STATE_MAIN_MENU);
      Game.until(() -> Game.current() == canvas.nameBox && canvas.nameBox != null);
      canvas.nameBox.setString("LI");
      canvas.commandAction(canvas.saveCommand, canvas.nameBox);
      assertEquals(30, MenuJobsTest.saved()[6]);
      Game.enter(2);
      playing(1);
   }

   @Test
   public void j17PauseStopsTheLoopUntilShownAgain() throws Exception {
      GameCanvas canvas = Game.start();
      Game.until(() -> canvas.state == GameCanvas.STATE_LOGO);
      MIDletAccess host = MIDletBridge.getMIDletAccess(Game.midlet);
      host.pauseApp();
      Thread.sleep(200);
      int frame = canvas.frameCounter;
      Thread.sleep(500);
      assertEquals(frame, canvas.frameCounter);
      host.startApp();
      Game.until(() -> canvas.frameCounter > frame);
      assertSame(canvas, Game.midlet.canvas);
   }
}

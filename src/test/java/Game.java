import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts SMIDlet in MicroEmulator in-process, as the host does, and sends keys through
 * GameCanvas.keyPressed/keyReleased. The record stores live in memory for the whole test JVM.
 */
class Game {
   static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   static SMIDlet midlet;
   static GameCanvas canvas;

   /** A first start: the last run is ended and the record stores are emptied. */
   static GameCanvas start() throws Exception {
      stop();
      if (canvas != null) {
         String[] stores = RecordStore.listRecordStores();
         for (int i = 0; stores != null && i < stores.length; i++)
            RecordStore.deleteRecordStore(stores[i]);
      }
      PlayerData.paid = false;
      return launch();
   }

   /** Starts SMIDlet again as the launcher does, keeping the record stores. */
   static GameCanvas launch() throws Exception {
      stop();
      if (canvas == null)
         Headless.main(new String[] {"--appclassloader", "system", "--device", System.getProperty("device"), "SMIDlet"});
      else
         ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      midlet = (SMIDlet) MIDletBridge.getCurrentMIDlet();
      canvas = midlet.canvas;
      return canvas;
   }

   static void stop() throws Exception {
      if (canvas != null && canvas.gameThread.isAlive()) {
         GameCanvas.running = false;
         canvas.gameThread.join(10000);
      }
   }

   /** A first start, then splash and logo skipped. */
   static GameCanvas toMenu() throws Exception {
      start();
      return skipLogo();
   }

   /** Splash and logo skipped with a key each, as a player does. */
   static GameCanvas skipLogo() throws Exception {
      until(() -> canvas.state == GameCanvas.STATE_LOGO);
      tap(Canvas.KEY_NUM5);
      tap(Canvas.KEY_NUM5);
      state(GameCanvas.STATE_MAIN_MENU);
      return canvas;
   }

   static void until(BooleanSupplier ok) throws InterruptedException {
      long end = System.currentTimeMillis() + 20000;
      while (!ok.getAsBoolean()) {
         if (System.currentTimeMillis() > end)
            fail("timed out in state " + canvas.state);
         Thread.sleep(10);
      }
   }

   static void state(int state) throws InterruptedException {
      until(() -> canvas.state == state);
   }

   /** A key down and up, then three frames for the game thread to take it. */
   static void tap(int key) throws InterruptedException {
      canvas.keyPressed(key);
      canvas.keyReleased(key);
      Thread.sleep(250);
   }

   /** Moves the menu selection to entry (1-7) and enters it with the right soft key. */
   static void enter(int entry) throws InterruptedException {
      while (canvas.menuScreen.selected != entry)
         tap(RIGHT);
      tap(SOFT_RIGHT);
   }

   /** Slides the dog once per letter (D, L, U, R), waiting for each slide to end. */
   static void play(String moves) throws InterruptedException {
      for (int i = 0; i < moves.length(); i++) {
         tap(new int[] {DOWN, LEFT, UP, RIGHT}["DLUR".indexOf(moves.charAt(i))]);
         until(() -> !canvas.levelScreen.moving);
      }
   }

   /** Continues from a saved level, with the unlocked count that the first new game stores. */
   static void continueAt(int level) throws Exception {
      canvas.saveBuffer[35] = level;
      Utils.saveData(canvas.saveBuffer);
      canvas.playerData.setPassedLevel(6);
      enter(2);
   }

   static Displayable current() {
      return Display.getDisplay(midlet).getCurrent();
   }

   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   static void setPrivate(Object target, String name, int value) throws Exception {
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      f.setInt(target, value);
   }

   static int getPrivate(Object target, String name) throws Exception {
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.getInt(target);
   }
}

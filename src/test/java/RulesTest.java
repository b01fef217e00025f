import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called directly on a canvas whose game thread has ended.
 */
public class RulesTest {

   static GameCanvas canvas;

   @BeforeClass
   public static void startAndStop() throws Exception {
      canvas = Game.start();
      Game.stop();
      GameCanvas.clearKeyState();
   }

   /** One frame with key pressed and, when up, released again before the frame runs. */
   static void frame(int key, boolean up) {
      if (key != 0)
         canvas.keyPressed(key);
      if (up)
         canvas.keyReleased(key);
      canvas.updateKeyState();
   }

   @Test
   public void keyPressRepeatAndRelease() {
      frame(Game.RIGHT, false);
      assertTrue(GameCanvas.isPressed(GameCanvas.KEY_NEXT_MASK));
      assertTrue(GameCanvas.isHeld(GameCanvas.KEY_NEXT_MASK));
      // held: the first repeat comes on frame 5, then every third frame
      boolean[] repeats = new boolean[9];
      for (int i = 1; i < repeats.length; i++) {
         frame(0, false);
         assertFalse(GameCanvas.isPressed(GameCanvas.KEY_NEXT_MASK));
         repeats[i] = GameCanvas.isHeld(GameCanvas.KEY_NEXT_MASK);
      }
      assertArrayEquals(new boolean[] {false, false, false, false, false, true, false, false, true}, repeats);
      canvas.keyReleased(Game.RIGHT);
      canvas.updateKeyState();
      assertEquals(0, GameCanvas.getKeyState());

      // a tap inside one frame still counts once; number keys and both signs of soft keys map
      frame(Canvas.KEY_NUM4, true);
      assertTrue(GameCanvas.isPressed(GameCanvas.KEY_PREV_MASK));
      frame(21, true);
      assertTrue(GameCanvas.isPressed(GameCanvas.KEY_SOFT_LEFT_MASK));
      frame(0, false);
      assertFalse(GameCanvas.isPressed(GameCanvas.KEY_ANY));
      assertEquals(0, GameCanvas.getKeyState());
   }

   @Test
   public void topFiveScores() {
      Arrays.fill(canvas.saveBuffer, 0);
      canvas.saveScore("A".toCharArray(), 1, 0, 1);
      assertEquals(0, canvas.saveBuffer[6]);
      assertEquals(1, canvas.saveBuffer[35]);
      String[] names = {"B", "C", "D", "E", "F", "G", "H"};
      int[] scores = {5, 9, 5, 3, 2, 7, 1};
      for (int i = 0; i < names.length; i++)
         canvas.saveScore(names[i].toCharArray(), 1, scores[i], scores[i] + 1);
      canvas.loadNames(canvas.saveBuffer);
      canvas.loadScores(canvas.saveBuffer);
      assertArrayEquals(new String[] {"C", "G", "B", "D", "E"}, canvas.rankName);
      assertArrayEquals(new int[] {9, 7, 5, 5, 3}, canvas.rankScore);
      canvas.saveScore("WANGLI".toCharArray(), 6, 8, 9);
      assertEquals('W', canvas.saveBuffer[7]);
      assertEquals('I', canvas.saveBuffer[12]);
   }

   @Test
   public void textPagesAndScrollStops() {
      Graphics g = Image.createImage(176, 204).getGraphics();
      TextRenderer text = new TextRenderer(canvas, 10, 120, 100, canvas.fontHeight, canvas.charWidth);
      StringBuffer long_ = new StringBuffer();
      for (int i = 0; i < 40; i++)
         long_.append("迷宫里的小狗，");
      String s = long_.toString();
      int pages = 0;
      for (int i = 0; i < 10 && pages == 0; i++) {
         text.drawText(g, s, 28, 52);
         if (text.pageBreaks[text.pageIndex] == s.length())
            pages = text.pageIndex + 1;
         frame(Game.DOWN, true);
         text.scroll();
         frame(0, false);
      }
      assertTrue(pages > 1);
      assertEquals(pages - 1, text.pageIndex);
      assertTrue(text.pageBreaks[0] > 0 && text.pageBreaks[0] < s.length());
      for (int i = 0; i < pages + 1; i++) {
         frame(Game.UP, true);
         text.scroll();
         frame(0, false);
      }
      assertEquals(0, text.pageIndex);
      assertEquals(0, text.pageStart);
   }

   @Test
   public void levelCellsMarkersPortalsTimerAndEdge() throws Exception {
      LevelScreen level = new LevelScreen(canvas, 6);
      level.loadLevel(6);
      level.cursorRow = 9;
      level.cursorCol = 0;
      assertTrue(level.isBlocked(5));
      level.cursorRow = 5;
      level.cursorCol = 4;
      assertFalse(level.isBlocked(5));
      assertTrue(level.isBlocked(7));
      level.cursorCol = 3;
      assertFalse(level.isBlocked(5));

      // moving right over the right marker turns both, then the portal jumps to the other one
      level.cursorRow = 8;
      level.cursorCol = 4;
      level.moveDirection = 3;
      level.moving = true;
      level.updateTick();
      assertEquals(36, level.grid[8][5]);
      assertEquals(34, level.grid[11][7]);
      level.updateTick();
      assertEquals(5, level.cursorRow);
      assertEquals(1, level.cursorCol);
      assertTrue(level.moving);

      // moving up into a marker that points right stops the dog before it
      level.cursorRow = 12;
      level.cursorCol = 7;
      level.moveDirection = 2;
      level.updateTick();
      assertFalse(level.moving);
      assertEquals(12, level.cursorRow);
      assertEquals(34, level.grid[11][7]);
      level.turnMarker(11, 7);
      assertEquals(36, level.grid[11][7]);

      // off the top edge
      level.cursorRow = 0;
      level.moving = true;
      level.updateTick();
      assertEquals(2, level.lives);
      assertTrue(level.timedOut);

      // the timer takes a life on the tick the bar reaches 0
      level.timedOut = false;
      Game.setPrivate(level, "timerBar", 1);
      Game.setPrivate(level, "tickDivider", 0);
      for (int i = 0; i < 9; i++)
         level.tickTimer();
      assertEquals(2, level.lives);
      level.moving = true;
      level.tickTimer();
      assertEquals(1, level.lives);
      assertTrue(level.timedOut);
      assertFalse(level.moving);

      // a level without markers keeps its cells when the wipe restores the markers
      level.loadLevel(1);
      level.wipeInDone = true;
      level.drawWipeIn(Image.createImage(176, 204).getGraphics());
      byte[] one = new LevelLoader().getLevelData(1);
      for (int i = 0; i < 224; i++)
         assertEquals(one[i], level.grid[i / 14][i % 14]);
   }

   @Test
   public void closingAPlayingSoundLetsOthersPlay() {
      SoundPlayer door = new SoundPlayer("/Sound/bg2.mid", SoundPlayer.MIME_MIDI, false);
      door.stop(); // frees the one-sound slot from the sounds of earlier tests
      door.play();
      assertEquals(SoundPlayer.STATE_PLAYING, door.getState());
      door.close();
      SoundPlayer fall = new SoundPlayer("/Sound/bg4.wav", SoundPlayer.MIME_WAV, false);
      fall.play();
      assertEquals(SoundPlayer.STATE_PLAYING, fall.getState());
   }

   @Test
   public void levelLayouts() {
      LevelLoader loader = new LevelLoader();
      int[] walls = {1, 2, 3, 17, 18, 19, 25, 26, 27};
      for (int level = 1; level <= 30; level++) {
         byte[] data = loader.getLevelData(level);
         assertEquals(224, data.length);
         int starts = 0, doors = 0, portals = 0, markers = 0;
         for (int i = 0; i < 224; i++) {
            int cell = data[i];
            if (cell == 45) starts++;
            else if (cell >= 5 && cell <= 8) doors++;
            else if (cell == 4 || cell == 20) portals++;
            else if (cell >= 33 && cell <= 36) markers++;
            else if (cell != 0)
               assertTrue("level " + level + " cell " + cell,
                     Arrays.binarySearch(walls, cell) / 3 == (level - 1) / 10);
         }
         assertEquals(1, starts);
         assertEquals(1, doors);
         assertTrue(portals == 0 || portals == 2);
         assertTrue(markers == 0 || markers == 2);
         assertTrue(data[0] == 0 || Arrays.binarySearch(walls, data[0]) >= 0);
      }
   }

   @Test
   public void saveLoadAndDrawRegion() throws Exception {
      int[] data = new int[37];
      for (int i = 0; i < data.length; i++)
         data[i] = i * 3 - 7;
      Utils.saveData(new int[37]);
      Utils.saveData(data);
      int[] back = new int[37];
      assertTrue(Utils.loadData(back));
      assertArrayEquals(data, back);
      RecordStore store = RecordStore.openRecordStore("data", false);
      assertEquals(1, store.getNumRecords());
      store.closeRecordStore();

      int[] halves = new int[20 * 10];
      for (int i = 0; i < halves.length; i++)
         halves[i] = i % 20 < 10 ? 0xFFFF0000 : 0xFF0000FF;
      Image source = Image.createRGBImage(halves, 20, 10, false);
      Image target = Image.createImage(40, 40);
      Graphics g = target.getGraphics();
      Utils.drawRotated(g, source, 5, 5, 10, 0, 10, 10, 0);
      assertEquals(40, g.getClipWidth());
      for (int y = 0; y < 40; y++)
         for (int x = 0; x < 40; x++) {
            boolean inside = x >= 5 && x < 15 && y >= 5 && y < 15;
            assertEquals(x + "," + y, inside ? 0x0000FF : 0xFFFFFF, Game.pixel(target, x, y));
         }
   }
}

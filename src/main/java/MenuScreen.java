/*
 * Draws the main menu into the canvas back buffer and moves a selection index through entries 1 to
 * 7 from key presses. moveSelection changes selected and sets redraw, and the next draw uses both
 * to pick the arrow positions and the row of the menu strip. release drops every image reference,
 * and loadImages, which play calls, reloads only the ones that are null. After release, play or
 * loadImages has to run before draw can paint anything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {

   GameCanvas game;
   /**
    * Set by moveSelection on a key press; draw then paints the arrows 7 pixels nearer the centre
    * for one frame and clears it.
    */
   boolean redraw;
   Image cloud1Image;
   Image cloud2Image;
   Image arrowImage;
   Image menu1Image;
   Image menu2Image;
   Image menu3Image;
   Image exitImage;
   Image logoFontImage;
   Graphics graphics;
   LevelScreen handler;
   SMIDlet midlet;
   /**
    * Ranges 1 to 7 and picks which 14-pixel-tall row of menu2Image draw shows.
    */
   int selected;

   public MenuScreen(GameCanvas game) {
      selected = 1;
      this.game = game;
      this.graphics = game.backBuffer;
   }

   public void moveSelection() {
      // previous entry
      if(GameCanvas.isPressed(GameCanvas.KEY_PREV_MASK)) {
         redraw = true;
         // Stepping back from 3 lands on 2, which falls to 1 without usable data. If loadData
         // throws, the exception is dropped and 2 stays selected.
         selected--;
         try {
            // entry 2 is only selectable when usable saved data exists
            if(selected == 2)
               if(!(Utils.loadData(game.saveBuffer) && game.saveBuffer[35] != 41))
                  selected = 1;
         } catch(Exception e) {
         }
         // Stepping back from 1 gives 0, which wraps to 7.
         if(selected < 1)
            selected = 7;
      }
      // next entry
      if(GameCanvas.isPressed(GameCanvas.KEY_NEXT_MASK)) {
         redraw = true;
         selected++;
         try {
            // Stepping forward from 1 skips to 3 without usable data.
            if(selected == 2)
               if(!(Utils.loadData(game.saveBuffer) && game.saveBuffer[35] != 41))
                  selected = 3;
         } catch(Exception e) {
         }
         // Stepping forward from 7 gives 8, which wraps to 1.
         if(selected > 7)
            selected = 1;
      }
   }

   public void onEnter() {
   }

   /**
    * Back to the main menu from a level: the level start dropped the images with release(), so
    * they are loaded again, and the menu music starts when sound is on.
    */
   public void play() {
      loadImages();
      if(GameCanvas.soundEnabled)
         game.soundPlayer.play();
   }

   public void draw() {

      graphics.drawImage(menu1Image, 0, 0, 0);
      graphics.drawImage(cloud1Image, 5, 3, 0);
      graphics.drawImage(cloud2Image, 133, 38, 0);

      graphics.drawImage(logoFontImage, 13, 18, 0);
      
      graphics.drawImage(menu3Image, 35, 170, 0);

      if(redraw) {
         // The left arrow uses source x 0 and the right arrow source x 7, each 7 by 12 pixels.
         Utils.drawRotated(graphics, arrowImage, 23, 175, 0, 0, 7, 12, 0);
         Utils.drawRotated(graphics, arrowImage, 149, 175, 7, 0, 7, 12, 0);
         redraw = false;
      } else {
         Utils.drawRotated(graphics, arrowImage, 16, 175, 0, 0, 7, 12, 0);
         Utils.drawRotated(graphics, arrowImage, 156, 175, 7, 0, 7, 12, 0);
      }

      // The row offset example: selected 3 gives source y 28, so a 53 by 14 region is drawn at
      // (62, 175).
      Utils.drawRotated(graphics, menu2Image, 62, 175, 0, (selected - 1) * 14, 53, 14, 0);

   }

   public void release() {
      exitImage = null;
      cloud1Image = null;
      cloud2Image = null;
      arrowImage = null;
      menu1Image = null;
      menu2Image = null;
      menu3Image = null;
      logoFontImage = null;
      // Runs after the references are dropped so the freed images can be reclaimed.
      System.gc();
   }

   public void loadImages() {
      // Each image loads only when null, so repeated play calls do not reload loaded images.
      if(exitImage == null) {
         exitImage = GameCanvas.loadImage("exit");
      }
      if(cloud1Image == null) {
         cloud1Image = GameCanvas.loadImage("cloud1");
      }
      if(cloud2Image == null) {
         cloud2Image = GameCanvas.loadImage("cloud2");
      }
      if(arrowImage == null) {
         arrowImage = GameCanvas.loadImage("arrow");
      }
      if(menu1Image == null) {
         menu1Image = GameCanvas.loadImage("menu1");
      }
      if(menu2Image == null) {
         menu2Image = GameCanvas.loadImage("menu2");
      }
      if(menu3Image == null) {
         menu3Image = GameCanvas.loadImage("menu3");
      }
      if(logoFontImage == null) {
         logoFontImage = GameCanvas.loadImage("logoFont");
      }
   }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It owns the one GameCanvas, which runs the whole game.
 */
public class SMIDlet extends MIDlet {

   private static SMIDlet instance;
   GameCanvas canvas;

   public SMIDlet() {
      instance = this;
   }

   /**
    * Called at the start and again when the host resumes; the canvas is built the first time only.
    */
   protected void startApp() {
      if (canvas == null)
         canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void pauseApp() {
      canvas.hideGame();
   }

   protected void destroyApp(boolean unconditional) {
   }

   /**
    * Called by the game thread once the exit is confirmed.
    */
   public static void exitApp() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }
}

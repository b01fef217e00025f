/*
 * Wraps one media Player built from a class resource and a MIME type, tracking READY, PLAYING and
 * STOPPED itself. A static anyPlaying flag, shared by every instance, lets play start only one
 * player at a time. playerUpdate clears it when non-looping media ends, and stop and close clear
 * it too. pause and resume move a player between PLAYING and STOPPED. play does nothing while
 * suspended is nonzero.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener {
   
   public final static int STATE_PLAYING = 0;
   public final static int STATE_STOPPED = 1;
   public final static int STATE_READY   = 2;
   
   
   public final static String MIME_MIDI = "audio/midi";
   public final static String MIME_WAV = "audio/x-wav";
   public final static String MIME_TONE_SEQ = "audio/x-tone-seq";
   public final static String MIME_MPEG = "audio/mpeg";
   public final static String MIME_BASIC = "audio/basic";
   
   private String resourceName;
   private String contentType;
   private boolean loop;
   private Player player;
   private int state;
   /**
    * Static, so one playing instance blocks play on all the others.
    */
   private static boolean anyPlaying;
   
   /**
    * play starts only while this is 0; nothing in this class changes it.
    */
   int suspended;
   
   public SoundPlayer(String resource, String mime, boolean loop) {
      resourceName = resource;
      contentType = mime;
      this.loop = loop;
      createPlayer();
      state = STATE_READY;
   }
   
   public synchronized int getState() { 
      return state; 
   }
   
   private void createPlayer() {
      try {
         player = Manager.createPlayer(this.getClass().getResourceAsStream(resourceName), contentType);
         if (loop)
            player.setLoopCount(-1);
         player.addPlayerListener(this);
      } catch (MediaException me) {
      } catch (IOException ioe) {
      }
   }
   
   public synchronized void pause() {
      try {
         if (state == STATE_PLAYING) {
            player.stop();
            state = STATE_STOPPED;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   public synchronized void play() {
      
      if (suspended == 0) {
         try {
            // Needs no player running anywhere and this one in READY; a paused, STOPPED player is
            // restarted by resume, not play.
            if (!anyPlaying) {
               if (state == STATE_READY) {
                  anyPlaying = true;
                  state = STATE_PLAYING;
                  player.start();
               }
            }
         } catch (Exception e) {
            // Rolls the flag and state back so a later play can try again.
            anyPlaying = false;
            state = STATE_READY;
            System.out.println(e);
         }
      }
   }
   
   /**
    * Looping players never reach this reset, so they keep anyPlaying set until stop() or close().
    */
   public void playerUpdate( Player player, String event, Object eventData ) {
      if ((event == PlayerListener.END_OF_MEDIA) && (!loop)) {
         anyPlaying = false;
         state = STATE_READY;
      }
   }
   
   public void close() {
      try {
         if (player != null) {
            player.stop();
            player.removePlayerListener (this);
            player.close();
            player = null;
            // Clears the shared flag only if this player was the one holding it.
            if (state == STATE_PLAYING)
               anyPlaying = false;
            state = STATE_READY;
         }
      } catch(Exception e) {
         e.printStackTrace();
      }
   }
   
   public synchronized void resume() {
      try {
         // Restarts a paused player, or a looping one in READY while nothing plays, as after
         // stop(). This path does not set anyPlaying.
         if (state == STATE_STOPPED || ((!anyPlaying) && (state == STATE_READY) && loop)) {
            player.start();
            state = STATE_PLAYING;
         }
      } catch(Exception e) { 
         e.printStackTrace();
      }
   }
   
   public synchronized void stop() {
      try {
         // Cleared unconditionally, even if another instance set it.
         anyPlaying = false;
         player.stop();
         state = STATE_READY;
      } catch(Exception e) { 
         e.printStackTrace();
      }
   }
}

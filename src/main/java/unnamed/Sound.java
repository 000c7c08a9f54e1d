/*
 * Keeps at most one MMAPI player, shared by all calls: play replaces it, and pause and resume stop
 * and restart it.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the MIDI resources /sound/<id>.mid through MMAPI while the sound is on.
public final class Sound {
   private static Player player;

   /**
    * Does nothing while the sound is off; loops goes to setLoopCount, where -1 means repeat
    * without end.
    */
   static void play(byte id, byte loops) {
      if(GameData.isSoundOn()) {
         try {
            // Closing the old player first keeps two tracks from playing at once and frees its
            // resources before the new one loads.
            if(player != null) {
               player.close();
            }

            player = Manager.createPlayer(Sound.class.getResourceAsStream("/sound/" + id + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.start();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   static void pause() {
      try {
         if(player != null) {
            player.stop();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   static void resume() {
      try {
         if(player != null) {
            player.start();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}

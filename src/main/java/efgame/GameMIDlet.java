/*
 * Starts the game once: the first startApp clears the exit flag, loads each progress slot from
 * SaveStore, builds the GameScreen, makes itself the scene factory, asks for state 0 and shows the
 * canvas; shutdown ends the MIDlet.
 */
package efgame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameData;
import unnamed.GameScreen;
import unnamed.Lookup;
import unnamed.MainScreen;
import unnamed.SaveStore;
import unnamed.Screen;

// The start: loads the progress, creates the canvas with its scenes (4 = the game, any other id = the menu) and shows it.
public final class GameMIDlet extends MIDlet implements Lookup {
   public static boolean exitRequested;
   private GameScreen screen;

   protected final void startApp() {
      // MIDP calls startApp again after each pause, so this check keeps loading and canvas
      // creation to the first call.
      if(this.screen == null) {
         exitRequested = false;
         for(int i = 0; i < GameData.progress.length; ++i) {
            // Slot i reads save record i + 1 with default 0, negated and cut to a byte.
            GameData.progress[i] = (byte)-SaveStore.readDelta(i + 1, 0);
         }

         this.screen = new GameScreen(this);
         this.screen.setSceneFactory(this);
         this.screen.setPendingState((byte)0);
         Display.getDisplay(this).setCurrent(this.screen);
      }
   }

   public final Screen lookup(byte id) {
      return (Screen)(id == 4 ? new GameData() : new MainScreen());
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
   }

   public final void shutdown() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}

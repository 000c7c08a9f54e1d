/*
 * Draws a chat log that scrolls up over the lower half of the screen, plus a static queue of
 * short-lived system notices. addMessage wraps text into lines, gives each line a timestamp and
 * parks scrollY below the visible area. Each draw then lets drawLines raise the text one pixel per
 * 100 ms and drop the top line once it has left the clip. The static methods keep their own
 * vectors, shared by all instances, and drawSystemMessages expires and paints those.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatPanel extends UiWidget {
   public ChatPanel(GameScreen screen) {
      int[] colors = new int[]{16711680, 16776960, 65280, 255};
      this.visibleCount = 8;
      this.messages = new Vector();
      this.timestamps = new Vector();
      this.lineHeight = GameScreen.fontHeight + 2;
      // The panel spans the whole screen; drawLines limits what shows through clipping.
      this.setBounds(GameScreen.screenWidth, GameScreen.screenHeight);
      this.setPosition(0, 0);
      GameScreen.smallFont.stringWidth(this.prefixes[0]);
   }

   public final void addMessage(String text, String prefix) {
      // Only slot 3 of prefixes is ever rewritten here.
      this.speakerIndex = 3;
      this.prefixes[this.speakerIndex] = prefix;
      Vector lines = new Vector();
      // Wrapping 20 pixels short of the width leaves the 10-pixel left inset used by drawLines
      // plus the same on the right.
      GameScreen.wrapText(lines, text, this.width - 20);
      int len = lines.size();

      for(int i = 0; i < len; ++i) {
         this.messages.addElement(lines.elementAt(i));
         this.timestamps.addElement(new Long(System.currentTimeMillis()));
      }

      this.lastScrollTime = System.currentTimeMillis();
      // This replaces the constructor's count of 8 from the first message on.
      if(GameScreen.screenHeight >= 220) {
         this.visibleCount = 7;
      } else {
         this.visibleCount = 6;
      }

      // Starts the text one full window below its resting spot; with screenHeight 240, lineHeight
      // 14 and 7 visible lines this is 120 - 14 + 98 = 204.
      this.scrollY = (GameScreen.screenHeight >> 1) - this.lineHeight + this.lineHeight * this.visibleCount;
   }

   public final boolean handlePointer(int mx, int my) {
      return false;
   }

   public final void handleCommand(int keyCode) {}

   private void drawLines(int offset, int count, Graphics g) {
      this.messages.elementAt(0);
      int textX = this.x + 10;
      // The resting spot is half the screen height minus one line; until scrollY reaches it the
      // text rises one pixel each 100 ms.
      if(this.scrollY > (GameScreen.screenHeight >> 1) - this.lineHeight && System.currentTimeMillis() - this.lastScrollTime >= 100L) {
         --this.scrollY;
         this.lastScrollTime = System.currentTimeMillis();
      }

      if(count == this.visibleCount) {
         // For a full window the line count grows with the scroll: with the numbers above, scrollY
         // 204 gives 0 lines, 190 gives (190 - 106 - 98) / -14 = 1, and 195 truncates to 0.
         count = (this.scrollY - ((GameScreen.screenHeight >> 1) - this.lineHeight) - this.lineHeight * this.visibleCount) / -this.lineHeight;
      }

      g.setClip(this.x, GameScreen.screenHeight >> 1, this.width, this.lineHeight * (this.visibleCount - 1) - (this.lineHeight >> 1));

      for(int i = 0; i < count; ++i) {
         String line = (String)this.messages.elementAt(i + offset);
         // The last line drawn is grey, and so is the top line once scrollY is at or above
         // mid-screen; the other lines are white.
         if(i == count - 1 && i != this.messages.size()) {
            GameScreen.drawOutlinedText(line, textX, i * this.lineHeight + this.scrollY, 14540253, 10066329, 20, g);
         } else if(this.scrollY > GameScreen.screenHeight >> 1 || i != 0) {
            GameScreen.drawOutlinedText(line, textX, i * this.lineHeight + this.scrollY, 16777215, 10066329, 20, g);
         } else {
            GameScreen.drawOutlinedText(line, textX, i * this.lineHeight + this.scrollY, 14540253, 10066329, 20, g);
         }
      }

      g.setClip(0, 0, this.width, this.height);
      // Once the top line has risen a full line past mid-screen it is removed and scrollY moves
      // down one line, so the remaining lines keep their place.
      if(this.scrollY <= (GameScreen.screenHeight >> 1) - this.lineHeight) {
         this.scrollY += this.lineHeight;
         this.messages.removeElementAt(0);
         this.timestamps.removeElementAt(0);
      }

   }

   public final boolean hasMessages() {
      return this.messages.size() > 0;
   }

   /**
    * After this the vectors are null, so draw and addMessage must not be called again on this
    * instance.
    */
   public final void release() {
      this.messages.removeAllElements();
      this.messages = null;
      this.timestamps.removeAllElements();
      this.timestamps = null;
      this.prefixes[0] = null;
      this.prefixes[1] = null;
      this.prefixes[2] = null;
      this.prefixes[3] = null;
      this.prefixes = null;
   }

   public final void draw(Graphics g) {
      if(this.messages.size() > 0) {
         if(this.messages.size() < this.visibleCount) {
            this.drawLines(0, this.messages.size(), g);
         } else {
            this.drawLines(0, this.visibleCount, g);
         }
      }

   }

   static void addSystemMessage(String text) {
      Vector lines = new Vector();
      GameScreen.wrapText(lines, text, GameScreen.screenWidth - 4);
      int len = lines.size();

      for(int i = 0; i < len; ++i) {
         systemMessages.addElement(lines.elementAt(i));
         systemTimes.addElement(new Long(System.currentTimeMillis()));
      }
   }

   static void clearSystemMessages() {
      systemMessages.removeAllElements();
      systemTimes.removeAllElements();
   }

   static boolean hasSystemMessages() {
      return systemMessages.size() > 0;
   }

   static void drawSystemMessages(Graphics g) {
      int count = systemMessages.size();
      boolean expired = true;
      int i = 0;

      // Drops leading lines older than five seconds, then draws the newest ones
      while(i < count) {
         if(expired) {
            if(System.currentTimeMillis() - ((Long)systemTimes.elementAt(i)).longValue() >= 5000L) {
               systemMessages.removeElementAt(i);
               systemTimes.removeElementAt(i);
               --count;
               continue;
            }

            expired = false;
         }

         if(i > count - 3) {
            GameScreen.drawOutlinedText((String)systemMessages.elementAt(i), 1, GameScreen.screenHeight - (GameScreen.fontHeight + 2) * (count - i) - 32, 16777215, 0, 20, g);
         }
         ++i;
      }

   }

   private Vector messages;
   /**
    * One Long per entry of messages, added and removed together with it.
    */
   private Vector timestamps;
   private int lineHeight;
   private int speakerIndex;
   private String[] prefixes = new String[]{"【系统】: ", "【私聊】: ", "【场景】: ", "【世界】: "};
   private int visibleCount;
   private int scrollY;
   private long lastScrollTime;
   /**
    * Shared by all instances; systemTimes holds one Long per line, kept in step.
    */
   private static Vector systemMessages = new Vector();
   private static Vector systemTimes = new Vector();
}

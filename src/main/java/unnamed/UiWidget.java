/*
 * Abstract base for widgets kept in a singly linked chain through next, where the tail is the
 * active widget. append links a widget at the tail and marks the chain dirty. dispatchKey and
 * deliverPointer walk to the tail and hand it the input, and paintChain draws from head to tail so
 * the tail lands on top. Static helpers draw bevelled buttons, title bars, framed panels and slot
 * boxes, using images loaded once in the static initializer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class UiWidget {

   public final void setBounds(int w, int h) {
      this.width = w;
      this.height = h;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final int getHeight() {
      return this.height;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   public final byte getSoftKeyLeft() {
      return this.softKeyLeft;
   }

   public final byte getSoftKeyRight() {
      return this.softKeyRight;
   }

   public abstract void draw(Graphics g);

   public abstract boolean handlePointer(int mx, int my);

   public abstract void handleCommand(int keyCode);

   public abstract void release();

   public static void log(String msg) {
      System.out.println(msg);
   }

   /**
    * Returns true only when the same non-zero key arrives again within 300 ms of the time it was
    * first recorded. A different key resets that time, and key 0 forgets the last key. A repeated
    * key also clears any pending swipe through GameScreen.
    */
   protected final boolean checkRepeat(int keyCode) {
      if(keyCode == 0) {
         if(this.lastKey != 0) {
            this.lastKey = 0;
         }
      } else {
         if(this.lastKey != 0 && this.lastKey == keyCode) {
            GameScreen.clearSwipe();
            long now = System.currentTimeMillis();
            if(now - keyPressTime < 300L) {
               return true;
            }

            if(now - lastRepeatTime >= 0L) {
               lastRepeatTime = now;
               return false;
            }

            return false;
         }

         this.lastKey = keyCode;
         keyPressTime = System.currentTimeMillis();
      }

      return false;
   }

   /**
    * Codes 25, 64 and 16 go to the tail's listener when it has one and stop there. Any other code,
    * or any code when no listener is set, reaches the tail's handleCommand.
    */
   public final void dispatchKey(int keyCode) {
      UiWidget target = this;

      while(target.next != null) {
         target = target.next;
      }

      if(target.listener != null) {
         if(keyCode == 25) {
            target.listener.onConfirm(target);
            return;
         }

         if(keyCode == 64) {
            target.listener.onBack(target);
            return;
         }

         if(keyCode == 16) {
            target.listener.onFire(target);
            return;
         }
      }

      target.handleCommand(keyCode);
   }

   public final void setListener(Listener listener) {
      this.listener = listener;
   }

   public final void setSoftKeys(byte left, byte right) {
      this.softKeyLeft = left;
      this.softKeyRight = right;
   }

   public final void invalidate(boolean full) {
      // Either value of full only sets dirty, which paintChain clears after the next draw.
      this.dirty = true;
   }

   /**
    * The recursion marks every widget from here to the old tail dirty, so appending C to A then B
    * redraws A and B on the next pass; C is drawn anyway as the new tail.
    */
   public final void append(UiWidget widget) {
      this.dirty = true;
      if(this.next != null) {
         this.next.append(widget);
      } else {
         this.next = widget;
      }
   }

   /**
    * The tail is drawn on every call and earlier widgets only while dirty; each one's flag is
    * cleared after it is drawn.
    */
   public final void paintChain(Graphics g) {
      UiWidget widget = this;

      while(true) {
         if(widget.dirty || widget.next == null) {
            widget.draw(g);
            widget.dirty = false;
         }

         if(widget.next == null) {
            return;
         }

         widget = widget.next;
      }
   }

   /**
    * Only the tail sees pointer events, and its result is returned unchanged.
    */
   public final boolean deliverPointer(int mx, int my) {
      UiWidget target = this;

      while(target.next != null) {
         target = target.next;
      }

      return target.handlePointer(mx, my);
   }

   /**
    * Paints a bevelled box: base fill, a one-pixel border with cut corners and single corner
    * pixels set inside them, a light top and left edge, a shadow bottom and right edge, then the
    * centre filled 4 pixels in. Equal text colours give plain text and unequal ones shadowed text.
    * Anchor 17 centres the text horizontally from its top, and the offset parses as (height -
    * fontHeight) >> 1, so height 30 with font 16 puts the text 7 pixels down.
    */
   public static final void drawButton(Graphics g, int x, int y, int width, int height, int borderColor, int baseColor, int lightColor, int shadowColor, int fillColor, String label, int textColor, int textBgColor) {
      g.setColor(baseColor);
      g.fillRect(x + 1, y + 1, width - 2, height - 2);
      g.setColor(borderColor);
      g.fillRect(x + 2, y, width - 4, 1);
      g.fillRect(x + 2, y + height - 1, width - 4, 1);
      g.fillRect(x, y + 2, 1, height - 4);
      g.fillRect(x + width - 1, y + 2, 1, height - 4);
      g.drawLine(x + 1, y + 1, x + 1, y + 1);
      g.drawLine(x + width - 2, y + 1, x + width - 2, y + 1);
      g.drawLine(x + 1, y + height - 2, x + 1, y + height - 2);
      g.drawLine(x + width - 2, y + height - 2, x + width - 2, y + height - 2);
      g.setColor(lightColor);
      g.fillRect(x + 3, y + 2, width - 6, 1);
      g.fillRect(x + 2, y + 3, 1, height - 6);
      g.setColor(shadowColor);
      g.fillRect(x + width - 3, y + 3, 1, height - 6);
      g.fillRect(x + 3, y + height - 3, width - 6, 1);
      g.setColor(fillColor);
      g.fillRect(x + 4, y + 4, width - 8, height - 8);
      if(label != null) {
         if(textColor == textBgColor) {
            g.setColor(textColor);
            g.drawString(label, x + (width >> 1), y + (height - GameScreen.fontHeight >> 1), 17);
         } else {
            GameScreen.drawShadowText(label, x + (width >> 1), y + (height - GameScreen.fontHeight >> 1), textBgColor, textColor, 17, g);
         }
      }

   }

   /**
    * Draws a 28-pixel band of nested rectangles, each one pixel further in at the top left, with
    * the close icon placed 4 pixels before the right edge at the top. The 44-pixel decoration is
    * drawn only when width is at least 44: it is centred on the top edge, and a 5-row strip of it
    * drawn with transform -3 sits on the bottom edge. The title is centred in the band, one pixel
    * below true centre.
    */
   public static final void drawTitleBar(String title, int textColor, int textBgColor, Graphics g, int x, int y, int width) {
      g.setColor(2960685);
      g.fillRect(x, y, width, 28);
      g.setColor(12386345);
      g.fillRect(x + 1, y + 1, width - 2, 26);
      g.setColor(2960685);
      g.fillRect(x + 2, y + 2, width - 4, 24);
      g.setColor(6710886);
      g.fillRect(x + 3, y + 3, width - 6, 22);
      g.setColor(2960685);
      g.fillRect(x + 4, y + 4, width - 4, 20);
      g.setColor(15538979);
      g.fillRect(x + 5, y + 5, width - 5, 18);
      g.setColor(8587279);
      g.fillRect(x + 6, y + 6, width - 6, 16);
      g.drawImage(closeIcon, x + width - 4, y, 20);
      if(width >= 44) {
         g.drawImage(titleDeco, x + (width - 44 >> 1), y, 20);
         GameScreen.drawRotatedImage(titleDeco, 0, 0, 44, 5, -3, false, x + (width - 44 >> 1), y + 28 - 5, g);
      }

      if(title != null) {
         g.setColor(16777215);
         g.drawString(title, x + (width >> 1), y + (28 - GameScreen.fontHeight >> 1) + 1, 17);
      }

   }

   /**
    * Corners come from the 7 by 7 frame image, drawn as is at top left and with transforms -4, -6
    * and -5 at the other three. Each edge is three one-pixel lines, dark, light and mid, plus one
    * line just below the bottom. The badge is anchored bottom right (40), one pixel past the lower
    * right corner. It appears only when requested and loaded, and when the panel is wider than 8
    * CJK characters or taller than 2 font lines.
    */
   public static final void drawPanel(Graphics g, int x, int y, int width, int height, boolean withCorner) {
      g.setColor(3080192);
      g.fillRect(x + 3, y + 3, width - 6, height - 6);
      g.drawImage(frameImage, x, y, 20);
      GameScreen.drawRotatedImage(frameImage, 0, 0, 7, 7, -4, false, x + width - 7, y, g);
      GameScreen.drawRotatedImage(frameImage, 0, 0, 7, 7, -6, false, x, y + height - 7, g);
      GameScreen.drawRotatedImage(frameImage, 0, 0, 7, 7, -5, false, x + width - 7, y + height - 7, g);
      g.setColor(3080192);
      g.fillRect(x + 7, y, width - 14, 1);
      g.fillRect(x + 7, y + height - 1, width - 14, 1);
      g.fillRect(x, y + 7, 1, height - 14);
      g.fillRect(x + width - 1, y + 7, 1, height - 14);
      g.setColor(11277597);
      g.fillRect(x + 7, y + 1, width - 14, 1);
      g.fillRect(x + 7, y + height - 2, width - 14, 1);
      g.fillRect(x + 1, y + 7, 1, height - 14);
      g.fillRect(x + width - 2, y + 7, 1, height - 14);
      g.setColor(7283752);
      g.fillRect(x + 7, y + 2, width - 14, 1);
      g.fillRect(x + 7, y + height - 3, width - 14, 1);
      g.fillRect(x + 2, y + 7, 1, height - 14);
      g.fillRect(x + width - 3, y + 7, 1, height - 14);
      g.setColor(4802889);
      g.fillRect(x + 7, y + height, width - 14, 1);
      if(withCorner && (width > GameScreen.cjkCharWidth << 3 || height > GameScreen.fontHeight << 1) && cornerBadge != null) {
         g.drawImage(cornerBadge, x + width - 1, y + height + 1, 40);
      }

   }

   /**
    * Always draws a 30 by 30 rounded slot with its top left at x, y: an outer fill, a dark rim, a
    * lighter top and left, a darker bottom and right, then a 24 by 24 centre.
    */
   public static final void drawShadowBox(Graphics g, int x, int y, int width, int height) {
      g.setColor(8881028);
      g.fillRect(x, y + 3, 30, 24);
      g.fillRect(x + 1, y + 2, 28, 1);
      g.fillRect(x + 2, y + 1, 26, 1);
      g.fillRect(x + 3, y, 24, 1);
      g.fillRect(x + 3, y + 30 - 1, 24, 1);
      g.fillRect(x + 2, y + 30 - 2, 26, 1);
      g.fillRect(x + 1, y + 30 - 3, 28, 1);
      g.setColor(5657685);
      g.fillRect(x + 3, y + 1, 24, 1);
      g.fillRect(x + 3, y + 30 - 2, 24, 1);
      g.fillRect(x + 1, y + 3, 1, 24);
      g.fillRect(x + 30 - 2, y + 3, 1, 24);
      g.drawLine(x + 2, y + 2, x + 2, y + 2);
      g.drawLine(x + 30 - 3, y + 2, x + 30 - 3, y + 2);
      g.drawLine(x + 2, y + 30 - 3, x + 2, y + 30 - 3);
      g.drawLine(x + 30 - 3, y + 30 - 3, x + 30 - 3, y + 30 - 3);
      g.setColor(10197402);
      g.fillRect(x + 3, y + 2, 24, 1);
      g.fillRect(x + 2, y + 3, 1, 24);
      g.setColor(2039583);
      g.fillRect(x + 3, y + 30 - 3, 24, 1);
      g.fillRect(x + 30 - 3, y + 3, 1, 24);
      g.setColor(5591892);
      g.fillRect(x + 3, y + 3, 24, 24);
   }

   protected int x;
   protected int y;
   protected int width;
   protected int height;
   private Listener listener;
   /**
    * Both soft-key codes stay -1 until setSoftKeys sets them.
    */
   byte softKeyLeft = -1;
   byte softKeyRight = -1;
   /**
    * Link to the widget stacked on top; null marks the active tail.
    */
   UiWidget next;
   public boolean visible = true;
   /**
    * Set by append and invalidate, cleared by paintChain after drawing.
    */
   private boolean dirty;
   private int lastKey;
   /**
    * Time the current lastKey was first seen, used for checkRepeat's 300 ms window.
    */
   private long keyPressTime;
   private long lastRepeatTime;
   protected static int gap = 10;
   protected static int pad = 6;
   public static int itemHeight;
   private static Image cornerBadge;
   public static Image closeIcon;
   private static Image titleDeco;
   public static Image[] arrowIcons;
   private static Image frameImage;
   private static Image[] tabIcons;

   static {
      // Two text lines of fontHeight + 2 plus 16 pixels; a font height of 16 gives 52.
      itemHeight = (GameScreen.fontHeight + 2 << 1) + 16;
      // Each ui group is loaded just before images are taken from it by name.
      AssetLoader.load("ui0", null, false, (byte)0);
      cornerBadge = AssetLoader.load("ui_0", false).toImage();
      AssetLoader.load("ui1", null, false, (byte)0);
      closeIcon = AssetLoader.load("ui_1", false).toImage();
      AssetLoader.load("ui2", null, false, (byte)0);
      titleDeco = AssetLoader.load("ui_2", false).toImage();
      AssetLoader.load("ui6", null, false, (byte)0);
      frameImage = AssetLoader.load("ui_6", false).toImage();
      tabIcons = new Image[2];
      AssetLoader.load("ui8", null, false, (byte)0);
      tabIcons[0] = AssetLoader.load("ui_8_0", false).toImage();
      tabIcons[1] = AssetLoader.load("ui_8_3", false).toImage();
      AssetLoader.load("ui9", null, false, (byte)0);
      AssetLoader.load("ui_9", false).toImage();
      arrowIcons = new Image[2];
      AssetLoader.load("ui5", null, false, (byte)0);
      arrowIcons[0] = AssetLoader.load("ui_5_0", false).toImage();
      arrowIcons[1] = AssetLoader.load("ui_5_1", false).toImage();
   }
}

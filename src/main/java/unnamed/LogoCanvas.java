/*
 * Full-screen splash canvas that loads two logo images up front and paints the one picked by the
 * static logoIndex, centred on black for index 0 and on white otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoCanvas extends Canvas {

  public LogoCanvas() {
    try {
      logos = new Image[2];
      logos[0] = Image.createImage("/sprite/splogo.png");
      logos[1] = Image.createImage("/sprite/logo.png");
    } catch (Exception e2) {
      e2.printStackTrace();
    }
    setFullScreenMode(true);
  }

  public final void paint(Graphics g) {
    if (logoIndex == 0) g.setColor(0);
    else g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());
    // Anchor 3 centres the image both ways on the screen midpoint.
    g.drawImage(logos[logoIndex], getWidth() >> 1, getHeight() >> 1, 3);
  }

  Image[] logos;
  static int logoIndex;
}

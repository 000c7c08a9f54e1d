// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves; written from its callers.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/** Draws img at (x, y) by anchor, turned by manipulation: ROTATE_90/180/270 (90, 180, 270), FLIP_HORIZONTAL 0x2000. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves; written from its callers.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

	/** Draws through MIDP 2.0 drawRegion: Nokia rotations are counter-clockwise, a flip applies after the rotation. */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform;
				switch (manipulation) {
				case 0x2000 + 180:
					transform = Sprite.TRANS_MIRROR_ROT180;
					break;
				case 0x2000:
					transform = Sprite.TRANS_MIRROR;
					break;
				case 180:
					transform = Sprite.TRANS_ROT180;
					break;
				case 0x2000 + 270:
					transform = Sprite.TRANS_MIRROR_ROT270;
					break;
				case 270:
					transform = Sprite.TRANS_ROT90;
					break;
				case 90:
					transform = Sprite.TRANS_ROT270;
					break;
				case 0x2000 + 90:
					transform = Sprite.TRANS_MIRROR_ROT90;
					break;
				default:
					transform = Sprite.TRANS_NONE;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}

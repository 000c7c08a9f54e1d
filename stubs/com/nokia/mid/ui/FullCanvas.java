// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves; written from its callers.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas {

	/**
	 * Unlike Nokia's FullCanvas, addCommand and setCommandListener do not throw here.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}

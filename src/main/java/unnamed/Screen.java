/*
 * Callbacks a screen implements: start, pause, resume, stop and release, key and pointer input,
 * painting, and taking a GameScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen {

	void start();

	void keyPressed(int key);

	void setScene(GameScreen scene);

	void stop();

	boolean pointerPressed(int x, int y);

	void paint(Graphics g);

	void resume();

	void pause();

	void release();
}

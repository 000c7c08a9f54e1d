/*
 * A map item actor that sits on a grid cell and paints a two-image blink each frame, then paints
 * the next actor in its chain. When built, it claims an id from a static pool whose counters every
 * instance shares.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Actor {

	public AnimatedSprite(int type, String name, byte typeId, byte cellX, byte cellY, Definition owner) {
		super(100, name, typeId, cellX, cellY, (byte)0, (byte)4);
      this.setPosition(cellX, cellY);
      this.owner = owner;

		// Takes the next free id in the 110..126 range, cycling downwards
		while(freeSlots > 0) {
         if(Actor.findById(nextSlot) == null) {
				this.id = nextSlot;
				--freeSlots;
            Actor.register(this);
				break;
			}

			--nextSlot;
			if(nextSlot < 110) {
				nextSlot = 126;
			}
		}
	}

	final void readState(DataInputStream stream) {}

	public final void onDirection(int direction) {}

   public final void setPosition(byte x, byte y) {
      this.col = x;
      this.row = y;
      // Each cell is 24 pixels wide (16x + 8x) with a 4-pixel inset, so cell 2 maps to pixel 52.
      this.pixelX = (x << 4) + (x << 3) + 4;
      this.pixelY = (y << 4) + (y << 3) + 4;
   }

	public final void onTurn(int turn) {}

	public final void loadAnimations() {}

   public final void paint(Graphics g) {
      int screenX = this.pixelX - GameData.cameraX;
      int screenY = this.pixelY - GameData.cameraY;
      // Counter values 0 to 7 show frameIndex and 8 to 16 show frameIndex + 4, so one blink cycle
      // lasts 17 paints.
      if(this.frameCounter < 8) {
         g.drawImage(Resource.mapItemImages[this.frameIndex], screenX, screenY, 20);
      } else {
         g.drawImage(Resource.mapItemImages[this.frameIndex + 4], screenX, screenY, 20);
      }

      ++this.frameCounter;
      if(this.frameCounter > 16) {
         this.frameCounter = 0;
      }

      if(this.next != null) {
         this.next.paint(g);
      }

   }

	Definition owner;
	private int frameCounter;
	static int freeSlots = 16;
	private static int nextSlot = 126;
}

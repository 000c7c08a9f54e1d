package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One named animation of a sprite set, and the loader of the sets.
 * Set file /sprite/&lt;set&gt;.dat, big-endian: byte n, n x UTF image name; byte a, a x {UTF animation name,
 * byte frames, frames x {byte image, short sx, sy, w, h, ox, oy, byte left, right, top, bottom}}.
 * (ox, oy) places the frame's rectangle from the anchor; {left, right, top, bottom} is its attack box, all 0 = none.
 * Image /sprite/&lt;name&gt;.bin: int N, then N bytes of the PNG packed for {@link Decompressor}.
 */
public final class AssetLoader {

	static Hashtable cache = new Hashtable();
	static Hashtable imageMap = new Hashtable();
	static Hashtable pathMap = new Hashtable();
	static Hashtable images = new Hashtable();
	int frameCount;
	byte frameIndex;
	byte frameCounter;
	boolean mirrored;
	byte[][] frameOffsets;
	Image[] image;
	short[][] data;
	byte[] bytes;
	String path;

	// Puts every animation of the set into table (null: cache); keep holds the set in imageMap/pathMap for the next load.
	// variant is not used: no caller shows what it selects.
	static void load(String set, Hashtable table, boolean keep, byte variant) {
		// A kept set is reused with its images and frames shared, and its files are not read
		// again.
		AssetLoader[] anims = (AssetLoader[]) pathMap.get(set);
		if (anims == null) {
			try {
				DataInputStream dis = new DataInputStream(AssetLoader.class.getResourceAsStream("/sprite/" + set + ".dat"));
				Image[] setImages = new Image[dis.readByte()];
				for (int i = 0; i < setImages.length; i++) {
					DataInputStream in = new DataInputStream(AssetLoader.class.getResourceAsStream("/sprite/" + dis.readUTF() + ".bin"));
					byte[] buf = new byte[read(in)];
					in.readFully(buf);
					in.close();
					// The whole packed block is read first, then unpacked into PNG bytes for
					// createImage.
					buf = new Decompressor().decompress(buf);
					setImages[i] = Image.createImage(buf, 0, buf.length);
				}
				anims = new AssetLoader[dis.readByte()];
				for (int i = 0; i < anims.length; i++) {
					AssetLoader anim = anims[i] = new AssetLoader();
					anim.path = dis.readUTF();
					// Every animation of a set shares one image array, and bytes[f] picks the
					// image of frame f from it.
					anim.image = setImages;
					anim.frameCount = dis.readByte();
					anim.bytes = new byte[anim.frameCount];
					// One row per frame holds {sx, sy, w, h, ox, oy}, in the order of the six
					// shorts in the file.
					anim.data = new short[anim.frameCount][6];
					anim.frameOffsets = new byte[anim.frameCount][4];
					for (int f = 0; f < anim.frameCount; f++) {
						anim.bytes[f] = dis.readByte();
						for (int k = 0; k < 6; k++) {
							anim.data[f][k] = dis.readShort();
						}
						// Four bytes per frame, in file order left, right, top, bottom.
						dis.readFully(anim.frameOffsets[f]);
					}
				}
				dis.close();
				// Without keep, the next load of the same set reads and decodes every file again.
				if (keep) {
					imageMap.put(set, setImages);
					pathMap.put(set, anims);
				}
			} catch (Exception e) {
				// On a missing or short file nothing reaches the table, not even the animations
				// read before the failure.
				System.out.println("AssetLoader.load " + set);
				e.printStackTrace();
				return;
			}
		}
		// A name already in the table is replaced by the newer animation.
		for (int i = 0; i < anims.length; i++) {
			(table == null ? cache : table).put(anims[i].path, anims[i]);
		}
	}

	// The cached animation, or with copy a private copy of it.
	static AssetLoader load(String anim, boolean copy) {
		AssetLoader cached = (AssetLoader) cache.get(anim);
		// With copy, anim must already be in cache, because src is read at once.
		return copy ? load(anim, cached, Sprite.TRANS_NONE) : cached;
	}

	// A copy of src named name, sharing its images and frames; TRANS_MIRROR mirrors it and its attack boxes.
	static AssetLoader load(String name, AssetLoader src, int transform) {
		AssetLoader anim = new AssetLoader();
		anim.path = name;
		anim.image = src.image;
		anim.data = src.data;
		anim.bytes = src.bytes;
		anim.frameCount = src.frameCount;
		anim.frameOffsets = src.frameOffsets;
		anim.mirrored = src.mirrored;
		if (transform == Sprite.TRANS_MIRROR) {
			anim.mirrored = !src.mirrored;
			// Only the boxes are copied for a mirror; images and frame rectangles stay shared with
			// src.
			anim.frameOffsets = new byte[anim.frameCount][];
			for (int f = 0; f < anim.frameCount; f++) {
				byte[] box = src.frameOffsets[f];
				// Left and right swap and change sign, so {-3, 5, t, b} becomes {-5, 3, t, b}; top
				// and bottom stay.
				anim.frameOffsets[f] = new byte[] {(byte) -box[1], (byte) -box[0], box[2], box[3]};
			}
		}
		return anim;
	}

	// Reads the header of an image file: the length of the packed PNG that follows.
	static int read(DataInputStream dis) throws IOException {
		return dis.readInt();
	}

	/**
	 * cache is kept, and animations already handed out keep their images.
	 */
	static void clear() {
		imageMap.clear();
		pathMap.clear();
		images.clear();
	}

	// Draws frame with its anchor at (x, y); nothing for a frame outside the animation.
	void drawFrame(int frame, int x, int y, Graphics g) {
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		short[] d = data[frame];
		if (mirrored) {
			// A mirrored frame is placed on the other side of the anchor. With ox 4 and w 20 at x
			// 100 it spans 76-96 instead of 104-124.
			g.drawRegion(image[bytes[frame]], d[0], d[1], d[2], d[3], Sprite.TRANS_MIRROR, x - d[4] - d[2], y + d[5], Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawRegion(image[bytes[frame]], d[0], d[1], d[2], d[3], Sprite.TRANS_NONE, x + d[4], y + d[5], Graphics.TOP | Graphics.LEFT);
		}
	}

	void drawFrame(int x, int y, Graphics g) {
		drawFrame(frameIndex, x, y, g);
	}

	void advance() {
		// Wraps to frame 0 after the last; frameCount comes from one signed byte, so it is at most
		// 127.
		if (++frameIndex >= frameCount) {
			frameIndex = 0;
		}
	}

	void setFrame(byte frame) {
		// No range check here; drawFrame draws nothing for an index outside the animation.
		frameIndex = frame;
	}

	// Frame 0 as an image of its own.
	Image toImage() {
		short[] d = data[0];
		// Needs at least one frame.
		return Image.createImage(image[bytes[0]], d[0], d[1], d[2], d[3], mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
	}
}

/*
 * Loads the r0 animation set and checks its entry count, frame counts, hit box bytes and images,
 * then the mirrored copy that AssetLoader.load builds with mode 2. For the drawing check, a
 * one-frame animation is built by hand around a two-colour image. Both it and its mirror are drawn
 * into white 20x20 canvases, and row 8 is compared so that column x of the mirror matches column
 * 19 - x of the plain one.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class AssetLoaderTest extends Host {
    @Test
    public void loadingASetGivesItsNamedAnimationsFramesAndHitBoxes() {
        Hashtable<?, ?> table = new Hashtable<>();
        AssetLoader.load("r0", table, false, (byte) 0);
        // 72 named entries such as r0_32 and r0_52. The set stays out of AssetLoader.cache, as the
        // last line checks.
        assertEquals(72, table.size());
        AssetLoader attack = (AssetLoader) table.get("r0_32"), skill3 = (AssetLoader) table.get("r0_52");
        assertEquals(3, attack.frameCount);
        // Each frame has four hit box bytes; frame 0 has none, all zero.
        assertArrayEquals(new byte[] {-30, -14, -20, -4}, attack.frameOffsets[1]);
        assertArrayEquals(new byte[4], attack.frameOffsets[0]);
        assertEquals(21, skill3.frameCount);
        assertEquals(10, attack.image.length);
        for (Image image : attack.image) assertTrue(image.getWidth() >= 24 && image.getHeight() >= 32);
        assertNull(AssetLoader.cache.get("r0_32"));
    }

    @Test
    public void mirroredCopyMirrorsHitBoxesAndDrawsFlipped() {
        Hashtable<?, ?> table = new Hashtable<>();
        AssetLoader.load("r0", table, false, (byte) 0);
        AssetLoader left = (AssetLoader) table.get("r0_32"), right = AssetLoader.load("r0_36", left, 2);
        // Mirroring negates and swaps the first pair, so -30..-14 becomes 14..30. The second pair,
        // -20 and -4, is kept. The source's bytes stay unchanged.
        assertArrayEquals(new byte[] {14, 30, -20, -4}, right.frameOffsets[1]);
        assertArrayEquals(new byte[] {-30, -14, -20, -4}, left.frameOffsets[1]);
        assertEquals(left.frameCount, right.frameCount);

        // the blank art is one colour and centred: an image red at its left, blue beyond, placed off-centre
        Image art = Image.createImage(6, 4);
        Graphics g = art.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 2, 4);
        g.setColor(0x0000ff);
        g.fillRect(2, 0, 4, 4);
        AssetLoader src = new AssetLoader();
        src.image = new Image[] {art};
        src.bytes = new byte[1];
        src.data = new short[][] {{0, 0, 6, 4, -1, -4}};
        src.frameOffsets = new byte[1][4];
        src.frameCount = 1;
        int[] plain = drawn(src), flipped = drawn(AssetLoader.load("m", src, 2));
        // With the anchor at x 10, red at column 9 and blue at 14 place the art off-centre, so a
        // flip about column 9.5 moves it visibly.
        assertEquals(0xff0000, plain[9]);
        assertEquals(0x0000ff, plain[14]);
        for (int x = 0; x < 20; x++) assertEquals("column " + x, plain[19 - x], flipped[x]);
    }

    /** Row 8 of a white 20x20 image with frame 0 drawn at the anchor (10, 10). */
    static int[] drawn(AssetLoader anim) {
        Image canvas = Image.createImage(20, 20);
        anim.drawFrame(0, 10, 10, canvas.getGraphics());
        int[] row = new int[20];
        canvas.getRGB(row, 0, 20, 0, 8, 20, 1);
        // Drops the alpha byte so colours compare as plain RGB.
        for (int x = 0; x < 20; x++) row[x] &= 0xffffff;
        return row;
    }
}

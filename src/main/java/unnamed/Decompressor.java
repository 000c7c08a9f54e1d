package unnamed;

import java.io.ByteArrayOutputStream;

/** Unpacks the PackBits run-length packing of the .bin image files. */
public final class Decompressor {

	// Control byte n: 0..127 copies the next n + 1 bytes, -127..-1 repeats the next byte 1 - n times, -128 does nothing.
	public byte[] decompress(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.length << 1);
		int i = 0;
		while (i < in.length) {
			int n = in[i++];
			if (n >= 0) {
				out.write(in, i, n + 1);
				i += n + 1;
			} else if (n != -128) {
				for (int k = 1 - n; k > 0; k--) {
					out.write(in[i]);
				}
				i++;
			}
		}
		return out.toByteArray();
	}
}

/*
 * Reads a list of definitions from the bundled /i.dat resource into a static table and looks them
 * up by byte id. loadAll must run first, or find returns null and count returns 0. Each record has
 * a fixed field order, and the constructor reads every field, so the next record starts at the
 * right place.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Definition {

	private byte key;
	String name;
	private String description;
	private byte target;
	private byte level;
	byte category;
	short power;
	short duration;
	byte flags;
	private static String[] targetNames = new String[] { "全部", "王越", "童渊", "杜文雁", "颜雨", "王越和童渊",
			"杜文雁和颜雨" };
	static Hashtable registry = new Hashtable();
	public static StringBuffer textBuffer = new StringBuffer();

	/**
	 * Fields are read in stream order; values read but not stored are still read so the stream
	 * stays aligned for the next record.
	 */
	private Definition(DataInputStream stream) throws IOException {
		this.key = stream.readByte();
		this.name = stream.readUTF();
		this.category = stream.readByte();
		this.flags = stream.readByte();
		stream.readShort();
		this.target = stream.readByte();
		this.level = stream.readByte();
		this.description = stream.readUTF();
		stream.readByte();
		this.power = stream.readShort();
		this.duration = stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readShort();
		stream.readByte();
		stream.readByte();
		stream.readByte();
		// Example: level 5 and target 2 give description + "要求:5级" + "，适用对象:" + targetNames[2].
		if (this.category == 1 || this.category == 2) {
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(this.description);
			textBuffer.append((new StringBuffer()).append("要求:").append(this.level).append("级").toString());
			// A target of -1 adds no target text; any other value indexes targetNames, so it must
			// be 0 to 6.
			if (this.target != -1) {
				textBuffer.append((new StringBuffer()).append("，适用对象:").append(targetNames[this.target]).toString());
			}

			this.description = textBuffer.toString();
			textBuffer.delete(0, textBuffer.length());
		}
	}

	public static void loadAll() {
		DataInputStream stream = new DataInputStream(Definition.class.getResourceAsStream("/i.dat"));

		try {
			// The count is a signed byte, so at most 127 records are read.
			byte count = stream.readByte();

			for (byte i = 0; i < count; i++) {
				Definition def = new Definition(stream);
				// The key is mapped through GameData.byteTable first; two records with the same
				// mapped key leave only the later one.
				registry.put(GameData.byteTable[def.key], def);
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static Definition find(byte id) {
		return (Definition) registry.get(GameData.byteTable[id]);
	}

	public static int count() {
		return registry.size();
	}
}

/*
 * Reads game resources out of pack files in a folder under the jar root. loadIndex reads Pack.ifo,
 * which lists how many entries each pack holds, and a constructor maps an entry id to a pack file
 * and an index inside it. It reads that pack whole into a shared static buffer if a different one
 * is loaded, and leaves the cursor at the entry's data with its length set. Every reader shares
 * that buffer and cursor, so opening another entry moves the read position for all of them.
 */
package ValroLor;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PackReader {

	/**
	 * Byte count of the open entry's data, set by seekEntry.
	 */
	public int length;
	public static volatile String basePath;

	/**
	 * Bytes of the loaded pack after its count byte, shared by all readers together with
	 * currentFile and position.
	 */
	private static volatile byte[] data;
	private static volatile String currentFile;
	private static volatile int position;
	private static volatile short packCount;
	private static volatile short entryCount;
	private static volatile int[] packSizes;
	/**
	 * Index inside its pack of the id last mapped by pakNameFor; the constructor seeks to it.
	 */
	private static volatile int entryIndex;
	/**
	 * Number of two-byte offsets in the table at the start of the loaded pack.
	 */
	private static int offsetCount;

	private PackReader() {}

	public PackReader(int id) {
		String pakname = pakNameFor(id);
		// The pack is read from the jar only when the id maps to a different file than the one in
		// memory.
		if (!pakname.equals(currentFile)) {
			loadPack(pakname, this);
		}
		currentFile = pakname;
		// Rewinds to the offset table at the start of the buffer, which seekEntry reads first.
		resetPosition();
		seekEntry(entryIndex);
	}

	public void resetPosition() {
		position = 0;
	}

	public void skip(int num) {
		position += num;
	}

	public int readInt() {
		// Big-endian: bytes 01 02 03 04 give 0x01020304.
		byte[] bytes = readBytes(4);
		return (GfxUtil.toUnsignedByte(bytes[0]) << 24) + (GfxUtil.toUnsignedByte(bytes[1]) << 16)
				+ (GfxUtil.toUnsignedByte(bytes[2]) << 8) + GfxUtil.toUnsignedByte(bytes[3]);
	}

	public short readShort() {
		byte[] bytes = readBytes(2);
		return (short) (GfxUtil.toUnsignedByte(bytes[0] << 8) + GfxUtil.toUnsignedByte(bytes[1]));
	}

	public byte readByte() {
		return data[position++];
	}

	public byte[] readBytes(int count) {
		byte[] out = new byte[count];
		for (int i = 0; i < count; i++)
			out[i] = data[position++];
		return out;
	}

	public static String loadText(int elementID) {
		try {
			return open(elementID).readText();
		} catch (Exception e) {

			e.printStackTrace();
		}
		// A failed read is printed and the result is null.
		return null;
	}

	public String readText() throws IOException {

		// Skips the entry's first two bytes and casts each remaining byte straight to a char, with
		// no charset decoding.
		byte[] temp = readBytes(length);
		char[] buff = new char[temp.length - 2];

		for (int i = 2; i < temp.length; i++) {
			buff[i - 2] = (char) temp[i];
		}
		return new String(buff);
	}

	public static String loadString(int elementID, int index) {

		// Strings sit back to back, each ended by 0xFF: for bytes a b FF c FF and index 1, the
		// first loop stops after the first FF and the second collects "c".
		PackReader pack = open(elementID);

		String text = "";
		int i = 0, b = 0;

		while (index != i) {
			b = GfxUtil.toUnsignedByte(pack.readByte());

			if (b == 0xFF) {
				i++;
				b = 0;
			}
		}
		while (b != 0xFF) {
			b = GfxUtil.toUnsignedByte(pack.readByte());

			if (b != 0xFF) {
				text += (char) b;
			}
		}

		return text;
	}

	private void seekEntry(int index) {

		// Offsets count from the end of the table; the entry then holds a 4-byte length one
		// greater than its data, and one byte that is skipped.
		short[] offsets = new short[offsetCount];
		for (int i = 0; i < offsetCount; i++) {
			offsets[i] = readShort();
		}
		skip(offsets[index]);
		length = readInt() - 1;
		skip(1);
	}

	public static PackReader open(int elementID) {
		return new PackReader(elementID);
	}

	public static Image[] splitImages(int elementID, int width, int height) {
		// Cuts the sheet into cells left to right, then top to bottom: a 32x16 sheet with 16x16
		// cells gives two images, and pixels past the last whole cell are unused.
		Image sheet = loadImage(elementID);

		Image[] images = new Image[(sheet.getWidth() / width)
				* (sheet.getHeight() / height)];

		int dx = 0, dy = 0;
		for (int i = 0; i < images.length; i++) {
			images[i] = Image.createImage(width, height);
			GfxUtil.drawImageRegion(images[i].getGraphics(), sheet, 0, 0, 20, dx, dy, width, height, 0);
			if (!(dx + width < sheet.getWidth())) {
				dx = 0;
				if (!(dy + height < sheet.getHeight()))
					dy = 0;
				else
					dy += height;
			} else
				dx += width;
		}

		return images;
	}

	public static Image loadImage(int elementID) {
		PackReader packer = new PackReader(elementID);
		byte[] b = packer.readBytes(packer.length);
		return DirectUtils.createImage(b, 0, packer.length);
	}

	public static PngImage loadFont(int elementID) {
		PackReader packer = new PackReader(elementID);
		byte[] b = packer.readBytes(packer.length);
		return new PngImage(b);
	}

	// each pack file is named after the index of its first entry
	private static String pakNameFor(int entryIndex) {

		int i;
		int first = 0;
		// A null name makes the constructor's equals call throw, so opening an out-of-range id
		// fails.
		if (entryIndex < 0 || entryIndex >= entryCount) return null;
		// With pack sizes 10 and 20, id 15 moves past the first pack, leaving index 5 in the pack
		// whose first entry is 10, so the file is r010.pak.
		for (i = 0; i < packCount && entryIndex >= packSizes[i]; i++) {
			first += packSizes[i];
			entryIndex -= packSizes[i];
		}
		PackReader.entryIndex = entryIndex;
		if (first < 10) {
			return "r00" + first + ".pak";
		} else if (first < 100) {
			return "r0" + first + ".pak";
		}
		return "r" + first + ".pak";
	}

	public static void reset() {
		// After this, loadIndex must run again before any entry is opened.
		packCount = 0;
		entryCount = 0;
		packSizes = null;
	}

	public static void loadIndex() {
		PackReader packer = new PackReader();
		int i;
		try {

			DataInputStream dis = new DataInputStream(packer.getClass()
					.getResourceAsStream("/" + basePath + "/" + "Pack.ifo"));
			// Pack.ifo holds a short pack count, a short entry count, then one unsigned byte per
			// pack, so a pack lists at most 255 entries.
			packCount = dis.readShort();
			entryCount = dis.readShort();
			packSizes = new int[packCount];
			for (i = 0; i < packCount; i++) {
				packSizes[i] = dis.readUnsignedByte();
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void release() {
		data = null;
		currentFile = null;
		position = 0;
	}

	public static void loadPack(String fileName, PackReader packer) {
		int i;
		try {

			DataInputStream is = new DataInputStream(packer.getClass()
					.getResourceAsStream("/" + basePath + "/" + fileName));
			// The first pass keeps only the last offset, skips to that entry and reads its length,
			// so the buffer covers the table, that entry's length field and everything up to the
			// last entry's end.
			offsetCount = is.readByte();
			short size = 0;
			for (i = 0; i < offsetCount; i++) {
				size = is.readShort();
			}

			is.skipBytes(size);
			short len = (short) (size + is.readInt());
			is.close();
			DataInputStream is2 = new DataInputStream(packer.getClass()
					.getResourceAsStream("/" + basePath + "/"
							+ fileName));
			data = new byte[len + offsetCount * 2 + 4];
			// Reopened to read from just after the count byte, which matches position 0 of data to
			// the start of the offset table.
			is2.skipBytes(1);
			is2.readFully(data);
			is2.close();
			position = 0;

		} catch (Exception e) {
			// A failure is printed and not rethrown.
			e.printStackTrace();

		}

	}

}

/*
 * Loads a bitmap font. Three shorts give glyph width, height and count, followed by each glyph's
 * bits packed into (width*height+7)/8 bytes (a 5x7 glyph needs 5), then a UTF string whose
 * characters map by position to glyph indexes in charIndex. A read error is printed and leaves the
 * map unfilled.
 */
package app.image;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class GlyphMap {
	private static Hashtable charIndex;
	private static int width;
	private static int height;
	private static int bytesPerRow;
	private static byte[] pixelData;
	private static int glyphCount;

	public static void load(String fileName) {
		String charString = null;

		try {
			DataInputStream stream = DataReader.openStream(fileName);
			width = stream.readShort();
			height = stream.readShort();
			glyphCount = stream.readShort();
			bytesPerRow = (width * height + 7) / 8;
			charIndex = new Hashtable(glyphCount);
			pixelData = new byte[glyphCount * bytesPerRow];

			for (int i = 0; i < pixelData.length; ++i) {
				pixelData[i] = stream.readByte();
			}

			charString = stream.readUTF();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (charString != null) {
			char[] chars = charString.toCharArray();

			for (short index = 0; index < chars.length; ++index) {
				charIndex.put(new Character(chars[index]), new Short(index));
			}
		}
	}
}

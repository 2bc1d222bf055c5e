/*
 * Recolors a PNG held in memory. A palette file holds a source color list followed by a
 * destination list, and each PLTE entry equal to a source color is replaced by the destination
 * color at the same index. The chunk's CRC-32 is then recomputed over type and data, and both are
 * written back into targetData in place. Returns false when either list fails to read or no PLTE
 * type is found.
 */
package app.image;

import java.io.DataInputStream;
import java.util.Vector;

public final class PalettePatcher {
	private Vector entries = new Vector();
	private static long[] crcTable = null;
	
	private PalettePatcher() {
		
	}

	public static boolean applyPalette(String palSrcFile, byte[] targetData) {

		int i;
		boolean isApplied = true;
		PalettePatcher srcPal = null;
		PalettePatcher destPal = null;

		DataInputStream p = null;
		try {
			p = DataReader.openStream(palSrcFile);
			// The destination list is read from the same stream directly after the source list.
			srcPal = readPalette(p);
			if (srcPal != null)
				destPal = readPalette(p);
		} catch (Exception e) {
		} finally {
			try {
				if (p != null)
					p.close();
			} catch (Exception e) {
			}
		}

		if (srcPal != null && destPal != null) {
			// copy the PLTE chunk data together with its CRC
			int pltOffset = 0;
			// Offset 0 stands for not found. A real PLTE type always follows its 4-byte big-endian
			// length, so it cannot start at 0.
			for (i = 0; i < targetData.length - 8; i++) {
				if (targetData[i] == 'P' && targetData[i + 1] == 'L' && targetData[i + 2] == 'T' && targetData[i + 3] == 'E') {
					pltOffset = i;
					break;
				}
			}
			byte[] pltData;
			if (pltOffset == 0) {
				return false;
			} else {
				// The big-endian chunk length plus 4, so pltData holds the color bytes and the
				// trailing CRC. For example, 3 colors give 9 + 4 = 13 bytes.
				int pltLen = ((targetData[pltOffset - 4] & 0xFF) << 24 |
						(targetData[pltOffset - 3] & 0xFF) << 16 |
						(targetData[pltOffset - 2] & 0xFF) << 8 |
						(targetData[pltOffset - 1] & 0xFF)) + 4;
				pltData = new byte[pltLen];
				for (i = 0; i < pltLen; i++) {
					pltData[i] = targetData[pltOffset + 4 + i];
				}
			}
			int colorCount = (pltData.length - 4) / 3;
			// Marks replaced slots so a new color is not matched again by a later source entry. A
			// source color still replaces every unmarked slot that equals it.
			boolean[] hit = new boolean[256];

			for (i = 0; i < hit.length; i++) {
				hit[i] = false;
			}
			// replace each source color with the matching destination color
			for (i = 0; i < srcPal.entries.size(); i++) {

				int rgb1 = srcPal.getColor(i);
				for (int idx = 0; idx < colorCount; idx++) {
					if (!hit[idx]) {
						// Alpha is forced to 0xFF, so a source entry matches only if its top byte
						// is 0xFF, such as red as 0xFFFF0000. Only the low 24 bits of the
						// destination color are written.
						int rgb2 = 0xFF000000 |
								(pltData[idx * 3] & 0xFF) << 16 |
								(pltData[idx * 3 + 1] & 0xFF) << 8 |
								(pltData[idx * 3 + 2] & 0xFF);
						if (rgb2 == rgb1) {
							int rgb3 = destPal.getColor(i);
							pltData[idx * 3] = (byte) (rgb3 >> 16);
							pltData[idx * 3 + 1] = (byte) (rgb3 >> 8);
							pltData[idx * 3 + 2] = (byte) rgb3;
							hit[idx] = true;
						}
					}
				}
			}
			byte[] newData = pltData;
			int len = newData.length - 4;
			// The CRC covers the chunk type followed by the data, as PNG requires, so the type
			// bytes are placed first.
			byte[] b = new byte[len + 4];

			b[0] = 'P';
			b[1] = 'L';
			b[2] = 'T';
			b[3] = 'E';
			for (int idx = 0; idx < len; idx++) {
				b[idx + 4] = newData[idx];
			}

			long crc = 0xffffffffL;

			// build the CRC-32 table on first use
			if (PalettePatcher.crcTable == null) {
				PalettePatcher.crcTable = new long[256];
				// Each entry is the byte's CRC after 8 shift-and-xor steps with the reflected
				// CRC-32 polynomial.
				for (int n = 0; n < 256; n++) {
					long c = n;
					for (int k = 0; k < 8; k++) {
						if ((c & 1) != 0) {
							c = 0xedb88320L ^ (c >> 1);
						} else {
							c = c >> 1;
						}
					}
					PalettePatcher.crcTable[n] = c;
				}
			}

			for (int n = 0; n < b.length; n++) {
				// Masking after the xor drops the byte's sign extension, so only its low 8 bits
				// index the table.
				crc = PalettePatcher.crcTable[(int) ((crc ^ b[n]) & 0xff)] ^ (crc >> 8);
			}

			// Final inversion. The result then overwrites the old CRC, big-endian, in the last
			// four bytes of pltData, which is the same array as newData.
			int checksum = (int) (crc ^ 0xffffffffL);

			//add checksum to data
			newData[len] = (byte) (checksum >>> 24);
			newData[len + 1] = (byte) (checksum >> 16);
			newData[len + 2] = (byte) (checksum >> 8);
			newData[len + 3] = (byte) checksum;

			byte[] target = targetData;
			int offset = 0;
			// The rescan finds the same offset because nothing before the chunk changed. Then
			// len1+4 bytes, data followed by CRC, are copied back after the type.
			for (i = 0; i < target.length - 8; i++) {
				if (target[i] == 'P' && target[i + 1] == 'L' && target[i + 2] == 'T' && target[i + 3] == 'E') {
					offset = i;
					break;
				}
			}

			if (offset != 0) {
				//copy new data to target
				int len1 = (target[offset - 4] & 0xFF) << 24 |
						(target[offset - 3] & 0xFF) << 16 |
						(target[offset - 2] & 0xFF) << 8 |
						(target[offset - 1] & 0xFF);
				int len2 = len1 + 4;
				for (i = 0; i < len2; i++) {
					target[offset + 4 + i] = newData[i];
				}
			}
		} else {
			isApplied = false;
		}

		if (srcPal != null) {
			srcPal.release();
		}
		if (destPal != null) {
			destPal.release();
		}

		return isApplied;
	}

	private static PalettePatcher readPalette(DataInputStream stream) {
		PalettePatcher palette = new PalettePatcher();
		if (palette.load(stream)) {
			return palette;
		}
		return null;
	}

	/**
	 * Reads a short count and then that many ints. A read error returns false, while a null stream
	 * leaves the list empty and returns true.
	 */
	private boolean load(DataInputStream stream) {
		entries.removeAllElements();
		boolean loaded = true;
		try {
			if (stream != null) {
				short count = DataReader.readShort(stream);
				for (int i = 0; i < count; i++) {
					int color = DataReader.readInt(stream);
					entries.addElement(new Integer(color));
				}
			}
		} catch (Exception e) {
			loaded = false;
		}
		return loaded;
	}

	private int getColor(int index) {
		if (index >= 0 && index < entries.size()) {
			return ((Integer) entries.elementAt(index)).intValue();
		}
		// An out-of-range index gives 16777215, which is 0x00FFFFFF.
		return 16777215;
	}

	private void release() {
		entries.removeAllElements();
		entries = null;
	}
}

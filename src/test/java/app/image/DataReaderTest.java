/*
 * Tests DataReader helpers on the headless phone with a blank Canvas at 240x320. It covers
 * resource packs that read both packed and loose files, key-to-action mapping, record store writes
 * that replace, text wrapping, three sorts, and PalettePatcher leaving a PNG that has no palette
 * chunk untouched.
 */
package app.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import game.KeyCodes;
import game.Phone;

public class DataReaderTest {
	@BeforeClass
	public static void phone() {
		Phone.device();
		DataReader.init(null, new Canvas() {
			protected void paint(Graphics g) {
			}
		}, 240, 320);
	}

	@Test
	public void resourcePackFindsLooseAndPackedFilesAndDecryptsThem() throws Exception {
		File dir = new File(new File(DataReaderTest.class.getResource("/").toURI()), "res/imgs_tp");
		dir.mkdirs();
		DataOutputStream index = new DataOutputStream(new FileOutputStream(new File(dir, "tp_filePacks.bin")));
		index.writeShort(1);
		index.writeShort(2);
		index.writeShort(2);
		// Each entry is a name, an offset into the pack and a length: "a" covers bytes 0 to 1 and
		// "b" covers byte 2.
		index.writeUTF("a");
		index.writeInt(0);
		index.writeInt(2);
		index.writeUTF("b");
		index.writeInt(2);
		index.writeInt(1);
		index.close();
		FileOutputStream pack = new FileOutputStream(new File(dir, "tp_aep0.bin"));
		// Every stored byte is XORed with 0x5A; the assertions below expect the plain text back.
		pack.write(new byte[] {'a' ^ 0x5A, 'A' ^ 0x5A, 'b' ^ 0x5A});
		pack.close();
		// "c" is missing from the index and exists only as a file in the directory.
		FileOutputStream loose = new FileOutputStream(new File(dir, "c"));
		loose.write(new byte[] {'c' ^ 0x5A});
		loose.close();

		ResourcePack resources = new ResourcePack("tp", true);
		assertEquals("aA", new String(resources.getResource("a")));
		assertEquals("b", new String(resources.getResource("b")));
		assertEquals("c", new String(resources.getResource("c")));
		// An unknown name gives null, and loadImage returns null for it instead of throwing.
		assertNull(resources.getResource("d"));
		assertNull(DataReader.loadImage("d", resources));
	}

	@Test
	public void keysMapToTheActionCodesTheScreensSwitchOn() {
		KeyCodes.setKeyCodes();
		int[] keys = {-1, -4, -2, -3, -6, -7, 48, 57};
		int[] actions = {0, 1, 2, 3, 5, 6, 10, 19};
		for (int i = 0; i < keys.length; ++i) {
			assertEquals(actions[i], DataReader.mapKey(keys[i]));
		}
		// A key outside the table maps to -1.
		assertEquals(-1, DataReader.mapKey(35));
	}

	@Test
	public void aRecordWrittenToAStoreReadsBack() {
		// Record stores are kept in memory, so the store starts empty in each JVM. The second
		// write replaces the first one rather than appending to it.
		assertNull(DataReader.readBytes("t_store"));
		DataReader.writeBytes("t_store", new byte[] {1, 2});
		DataReader.writeBytes("t_store", new byte[] {3, 4, 5});
		assertArrayEquals(new byte[] {3, 4, 5}, DataReader.readBytes("t_store"));
	}

	@Test
	public void wrapTextBreaksAtTheSeparatorAndAtTheWidth() {
		assertArrayEquals(new String[] {"ab", "cd"}, DataReader.wrapText("ab|cd", '|', 240));
		int w = DataReader.font.stringWidth("速度");
		// A width of two characters splits the five-character string into lines of 2, 2 and 1.
		assertArrayEquals(new String[] {"速度", "与征", "服"}, DataReader.wrapText("速度与征服", '|', w));
	}

	@Test
	public void sortsGiveRanksAndPaintersOrder() {
		int[] progress = {5, 30, 5, 12};
		DataReader.replaceWithRanks(progress);
		// Ranks are given in descending order: 30 gets 0 and 12 gets 1. The two 5s get 2 and 3 in
		// index order.
		assertArrayEquals(new int[] {2, 0, 3, 1}, progress);

		long[] depths = {9, 4, 7, 1, 8};
		DataReader.sortLongs(depths, 0, 3);
		// Only indices 0 to 3 are sorted, so [9,4,7,1] becomes [1,4,7,9] and the 8 stays last.
		assertArrayEquals(new long[] {1, 4, 7, 9, 8}, depths);

		int[][] rows = {{3, 0}, {1, 1}, {3, 2}, {0, 3}};
		DataReader.sort(rows, 0);
		// The rows are sorted ascending by column 0, so the keys become 0,1,3,3. The two rows with
		// key 3 keep their order, tagged 0 and then 2.
		assertEquals(3, rows[0][1]);
		assertEquals(1, rows[1][1]);
		assertEquals(0, rows[2][1]);
		assertEquals(2, rows[3][1]);
	}

	@Test
	public void aPaletteIsNotAppliedToAnImageWithoutAPaletteChunk() throws Exception {
		File file = new File(new File(DataReaderTest.class.getResource("/").toURI()), "res/t_pal.bin");
		DataOutputStream pal = new DataOutputStream(new FileOutputStream(file));
		for (int i = 0; i < 2; ++i) {
			pal.writeShort(1);
			pal.writeInt(0xFF000000 | i);
		}
		pal.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] data = png.toByteArray();
		assertFalse(PalettePatcher.applyPalette("/res/t_pal.bin", data));
		// applyPalette returned false and left the array byte for byte equal to the encoded PNG.
		assertArrayEquals(png.toByteArray(), data);
	}
}

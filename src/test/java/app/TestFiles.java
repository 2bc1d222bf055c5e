package app;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the small data files of the engine tests into the test class path: context "t"
 * (/res/ks/t*.bin, /res/imgs_t/*.png) and level 90 (/res/ks/level90.bin).
 */
public final class TestFiles {
	/** colours of context images 0 ("t_red") and 1 ("t_blue") */
	public static final int RED = 0xFF0000, BLUE = 0x0000FF;

	/** the road of level 90: point i has right edge ROAD[2i] and left edge ROAD[2i+1] (x, y, z in 16.16) */
	public static final int[][] ROAD = new int[16][];

	static {
		for (int i = 0; i < 8; ++i) {
			double a = Math.PI * i / 4;
			// Right edges lie on radius 20 and left edges on radius 10, one unit higher per point,
			// in 16.16. Point 2 (a = pi/2) has right edge (0, 2*65536, 20*65536).
			ROAD[2 * i] = new int[] {(int) (Math.cos(a) * 20 * 65536), i * 65536, (int) (Math.sin(a) * 20 * 65536)};
			ROAD[2 * i + 1] = new int[] {(int) (Math.cos(a) * 10 * 65536), i * 65536, (int) (Math.sin(a) * 10 * 65536)};
		}
	}

	private TestFiles() {
	}

	private static File file(String name) throws Exception {
		// Files go under the class path root, so the loaders find them as /res/...
		File f = new File(new File(TestFiles.class.getResource("/").toURI()), "res/" + name);
		f.getParentFile().mkdirs();
		return f;
	}

	private static DataOutputStream out(String name) throws Exception {
		return new DataOutputStream(new FileOutputStream(file(name)));
	}

	private static void png(String name, int rgb) throws Exception {
		// Every image is 4x4 pixels of one colour, the size of clip 0.
		BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16; ++i) {
			img.setRGB(i % 4, i / 4, rgb);
		}
		ImageIO.write(img, "png", file("imgs_t/" + name + ".png"));
	}

	/** An actor record: every frame one part (clip 0) at (x, y); each action a list of {frame, tf}. */
	private static byte[] actor(int coordMode, int[][] frameXY, int[][] actions) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeShort(frameXY.length);
		d.writeByte(coordMode);
		for (int i = 0; i < frameXY.length; ++i) {
			d.writeShort(1);
		}
		for (int i = 0; i < frameXY.length; ++i) {
			d.writeShort(0);
			for (int k = 0; k < 2; ++k) {
				if (coordMode == 0) {
					d.writeShort(frameXY[i][k]);
				} else {
					d.writeByte(frameXY[i][k]);
				}
			}
			d.writeByte(0);
		}
		d.writeShort(actions.length);
		for (int i = 0; i < actions.length; ++i) {
			// Each sub-frame is a {frame, tf} pair, so the count is half the list length.
			d.writeShort(actions[i].length / 2);
		}
		for (int i = 0; i < actions.length; ++i) {
			for (int k = 0; k < actions[i].length; ++k) {
				d.writeShort(actions[i][k]);
			}
		}
		d.writeShort(1); // the images it uses: image 0
		d.writeShort(0);
		return bytes.toByteArray();
	}

	/** A ValueList: table index, then the values of that table. */
	private static void values(DataOutputStream d, int... ints) throws IOException {
		// Every list is written for table 0.
		d.writeShort(0);
		for (int i = 0; i < ints.length; ++i) {
			d.writeInt(ints[i]);
		}
	}

	/**
	 * Context "t". Images: 0 red, 1 blue; clip 0 = image 0 (0,0,4,4).
	 * Actor 0: one frame at (0,0), one action of one sub-frame. Actor 1 (byte coordinates):
	 * frames (0,0) and (6,-4); action 0 = {frame 0, 1 tick}, {frame 1, 2 ticks, flipped x},
	 * {frame 0, 1 tick}; action 1 = {frame 1, 1 tick}. Remap entry 0: actor 0 with image 0 -> 1.
	 * Texts "t0", "hello", "world", "bye". Properties: group 0 {int, UTF, UTF} mails, group 1
	 * {UTF, int, a group-0 record} items. Script: action table {speaker, int, int, text id};
	 * entry 0 = block 0 {-1, 9, 0, "hello"}, block 1 {2,..,"bye"}, {4,..,"world"}, {1,..,"bye"};
	 * entry 1 = block 0 {0,..,"t0"}.
	 */
	public static void context() throws Exception {
		png("t_red", RED);
		png("t_blue", BLUE);
		byte[][] actors = {
			actor(0, new int[][] {{0, 0}}, new int[][] {{0, 1}}),
			actor(1, new int[][] {{0, 0}, {6, -4}}, new int[][] {{0, 1, 1, 2 | 2 << 7, 0, 1}, {1, 1}})};

		DataOutputStream d = out("ks/t.bin");
		d.writeBoolean(false);
		d.writeBoolean(false);
		d.writeBoolean(false);
		d.writeBoolean(false);
		d.writeShort(2);
		for (String image : new String[] {"t_red", "t_blue"}) {
			d.writeUTF(image);
			// An empty mask, an empty palette and alpha 255 make loadImage return the decoded
			// image unchanged.
			d.writeUTF("");
			d.writeUTF("");
			d.writeByte(255);
		}
		d.writeShort(1);
		// Clip 0: image 0, x 0, y 0, width 4, height 4.
		for (int v : new int[] {0, 0, 0, 4, 4}) {
			d.writeShort(v);
		}
		d.writeShort(actors.length);
		for (int i = 0; i < actors.length; ++i) {
			// Each actor's byte size lets a reader skip past actor 0 to actor 1 in t_ads.bin.
			d.writeInt(actors[i].length);
		}
		// The remap table of the class comment: entry 0 maps actor 0's image 0 to image 1.
		d.writeShort(1);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(0);
		d.writeShort(1);
		d.close();
		d = out("ks/t_ads.bin");
		for (int i = 0; i < actors.length; ++i) {
			d.write(actors[i]);
		}
		d.close();

		d = out("ks/t_texts.bin");
		d.writeShort(4);
		for (String text : new String[] {"t0", "hello", "world", "bye"}) {
			d.writeUTF(text);
		}
		d.close();

		d = out("ks/t_prop.bin");
		d.writeShort(2);
		d.writeShort(3);
		d.write(new byte[] {0, 1, 1});
		d.writeShort(2);
		d.writeShort(3);
		d.write(new byte[] {1, 4, 6});
		d.writeShort(2);
		for (int i = 0; i < 2; ++i) {
			d.writeUTF("m" + i);
			d.writeInt(7 + i);
			d.writeUTF("title " + i);
			d.writeUTF("body " + i);
		}
		for (int i = 0; i < 2; ++i) {
			d.writeUTF("i" + i);
			d.writeUTF("item " + i);
			d.writeInt(100 + 200 * i);
			d.writeInt(1 - i);
		}
		d.close();

		d = out("ks/t_script.bin");
		d.writeShort(0);
		d.writeShort(0);
		for (byte[] table : new byte[][] {{0}, {0}, {0, 2, 0, 1}}) {
			d.writeShort(1);
			d.writeShort(table.length);
			d.write(table);
		}
		d.writeShort(2);
		d.write(new byte[] {1, 1, 1, 1});
		d.close();
		d = out("ks/t_tp_0.bin");
		d.writeShort(1);
		values(d, 11);
		d.writeShort(1);
		values(d, 12);
		d.writeShort(2);
		d.writeInt(100);
		d.writeInt(101);
		d.writeShort(1);
		values(d, 5);
		d.writeShort(1);
		values(d, -1, 9, 0, 1);
		d.writeShort(0);
		d.writeShort(3);
		values(d, 2, 0, 0, 3);
		values(d, 4, 0, 0, 2);
		values(d, 1, 0, 0, 3);
		d.close();
		d = out("ks/t_tp_1.bin");
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(1);
		d.writeInt(200);
		d.writeShort(0);
		d.writeShort(1);
		values(d, 0, 0, 0, 0);
		d.close();
	}

	private static void mesh(DataOutputStream d, int[][] vertices, int[][][] groups) throws IOException {
		d.writeShort(vertices.length);
		for (int[] v : vertices) {
			d.writeInt(v[0]);
			d.writeInt(v[1]);
			d.writeInt(v[2]);
		}
		d.writeShort(groups.length);
		for (int[][] polys : groups) {
			// All groups share one colour. A group's polygon sizes come as bytes before all of its
			// indices.
			d.writeInt(0x555555);
			d.writeShort(polys.length);
			for (int[] poly : polys) {
				d.writeByte(poly.length);
			}
			for (int[] poly : polys) {
				for (int index : poly) {
					d.writeShort(index);
				}
			}
		}
	}

	/**
	 * Level 90: a wall (dropped), a model node on road point 7, then the road ROAD: 8 polygons
	 * (5 quads, then 3 triangles) whose 2nd and 3rd indices are the right and left edges.
	 */
	public static void level() throws Exception {
		DataOutputStream d = out("ks/level90.bin");
		d.writeShort(3);
		d.writeByte(3);
		mesh(d, new int[][] {{0, 0, 0}, {1, 1, 1}}, new int[][][] {{{1, 2}}});
		d.writeByte(0);
		mesh(d, new int[][] {{0, 0, 0}, {65536, 65536, 65536}}, new int[][][] {{{1, 2, 1}}});
		d.writeBoolean(false);
		// Road point 7, which TrackTest expects as the node's state.
		d.writeShort(7);
		d.writeByte(2);
		int[][] quads = new int[5][];
		int[][] triangles = new int[3][];
		for (int i = 0; i < 8; ++i) {
			int next = (i + 1) % 8;
			if (i < 5) {
				// Indices count from 1, so 2i+1 is right edge ROAD[2i] and 2i+2 is left edge
				// ROAD[2i+1]. next wraps to 0 and closes the loop: i = 7 gives {1, 15, 16}.
				quads[i] = new int[] {2 * next + 1, 2 * i + 1, 2 * i + 2, 2 * next + 2};
			} else {
				triangles[i - 5] = new int[] {2 * next + 1, 2 * i + 1, 2 * i + 2};
			}
		}
		mesh(d, ROAD, new int[][][] {quads, triangles});
		d.close();
	}
}

package app.image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 通用工具：资源与存档读写、绘制、文字、数值
 */
public final class DataReader {
	public static int screenWidth;
	public static int screenHeight;
	public static int gameWidth;
	public static int gameHeight;
	public static int canvasWidth;
	public static Font font;
	public static int fontHeight;
	public static int lineHeight;
	public static boolean appPaused = false;
	public static boolean replayStopped = false;

	public static int keyNum0;
	public static int keyNum1;
	public static int keyNum2;
	public static int keyNum3;
	public static int keyNum4;
	public static int keyNum5;
	public static int keyNum6;
	public static int keyNum7;
	public static int keyNum8;
	public static int keyNum9;
	public static int keySoftLeft;
	public static int keySoftRight;
	public static int keyUp;
	public static int keyDown;
	public static int keyLeft;
	public static int keyRight;

	private static MIDlet midlet = null;
	private static Canvas canvas = null;
	private static Random random = new Random();

	// 启动与按键

	public static void init(MIDlet m, Canvas c, int w, int h) {
		midlet = m;
		canvas = c;
		screenWidth = w;
		screenHeight = h;
		gameWidth = w;
		gameHeight = h;
		canvasWidth = w;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		lineHeight = fontHeight;
	}

	// 原始键码转为动作码：0上 1右 2下 3左 4确定 5左软键 6右软键 10..19数字键，-1无
	public static int mapKey(int keyCode) {
		// Digits are checked first, then the soft keys and arrows, so a code equal to several of
		// these fields maps to the earliest match. Fields never set hold 0, so until they are set,
		// key code 0 maps to 10.
		int[] digits = {keyNum0, keyNum1, keyNum2, keyNum3, keyNum4, keyNum5, keyNum6, keyNum7, keyNum8, keyNum9};
		for (int i = 0; i < digits.length; ++i) {
			if (keyCode == digits[i]) {
				return 10 + i;
			}
		}
		if (keyCode == keySoftLeft) {
			return 5;
		} else if (keyCode == keySoftRight) {
			return 6;
		} else if (keyCode == keyUp) {
			return 0;
		} else if (keyCode == keyRight) {
			return 1;
		} else if (keyCode == keyDown) {
			return 2;
		} else if (keyCode == keyLeft) {
			return 3;
		}
		// Only codes matching none of the fields reach the game action, and FIRE is reachable only
		// this way.
		int action = 0;
		// With no canvas given to init the call throws, and every remaining key maps to -1.
		try {
			action = canvas.getGameAction(keyCode);
		} catch (Exception e) {
			return -1;
		}
		switch (action) {
		case Canvas.UP:
			return 0;
		case Canvas.RIGHT:
			return 1;
		case Canvas.DOWN:
			return 2;
		case Canvas.LEFT:
			return 3;
		case Canvas.FIRE:
			return 4;
		default:
			return -1;
		}
	}

	public static void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}

	// 资源与存档

	// 整个资源读入内存，skip 总能跳过所要的字节数
	public static DataInputStream open(String path) {
		byte[] data = readBytes(path, 0, -1);
		if (data == null) {
			return null;
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public static DataInputStream openStream(String path) {
		return open(path);
	}

	// len <= 0 时读取整个资源，不存在时返回 null
	public static byte[] readBytes(String path, int skip, int len) {
		InputStream res = DataReader.class.getResourceAsStream(path);
		if (res == null) {
			return null;
		}
		DataInputStream in = new DataInputStream(res);
		byte[] data = null;
		try {
			if (skip > 0) {
				in.skipBytes(skip);
			}
			if (len > 0) {
				data = new byte[len];
				in.readFully(data);
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				data = out.toByteArray();
			}
		} catch (Exception e) {
			data = null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return data;
	}

	public static byte[] readResource(String path, int skip, int len) {
		return readBytes(path, skip, len);
	}

	// 记录仓库中的唯一一条记录（id 1），没有时返回 null
	public static byte[] readBytes(String store) {
		RecordStore rs = null;
		byte[] data = null;
		try {
			// With false a missing store is not created; the exception yields null.
			rs = RecordStore.openRecordStore(store, false);
			// A store that holds records but no record 1 throws here and yields null.
			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(1);
			}
		} catch (Exception e) {
			data = null;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return data;
	}

	public static void writeBytes(String store, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			// Only the first write adds a record; later writes overwrite record 1, which
			// readBytes(store) reads back.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	// 加密图片：每个字节异或 0x5A（自身可逆）
	public static void decrypt(byte[] data) {
		for (int i = 0; i < data.length; ++i) {
			data[i] ^= 0x5A;
		}
	}

	// 图片文件名为 name + ".png"
	public static Image loadImage(String name, ResourcePack pack) {
		try {
			byte[] data = pack.getResource(name + ".png");
			if (data == null) {
				return null;
			}
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	// 图片 + 透明蒙版（取蒙版像素的低 8 位为透明度）+ 调色板 + 整体透明度（255 不透明）
	public static Image loadImage(String image, String mask, String palette, short alpha, ResourcePack pack) {
		try {
			byte[] data = pack.getResource(image + ".png");
			if (data == null) {
				return null;
			}
			// A palette that fails to apply is ignored, and the image loads with its own colours.
			if (palette != null && palette.length() > 0) {
				try {
					PalettePatcher.applyPalette(palette, data);
				} catch (Exception e) {
				}
			}
			Image img = Image.createImage(data, 0, data.length);
			Image maskImg = null;
			if (mask != null && mask.length() > 0) {
				byte[] maskData = pack.getResource(mask + ".png");
				if (maskData != null) {
					maskImg = Image.createImage(maskData, 0, maskData.length);
				}
			}
			// With no mask and full alpha the decoded image is returned as is, skipping the pixel
			// copy.
			if (maskImg == null && alpha >= 255) {
				return img;
			}
			int w = img.getWidth();
			int h = img.getHeight();
			int[] rgb = new int[w * h];
			img.getRGB(rgb, 0, w, 0, 0, w, h);
			int[] m = null;
			// A mask of a different size is ignored, but the image still passes through the alpha
			// loop.
			if (maskImg != null && maskImg.getWidth() == w && maskImg.getHeight() == h) {
				m = new int[w * h];
				maskImg.getRGB(m, 0, w, 0, 0, w, h);
			}
			for (int i = 0; i < rgb.length; ++i) {
				int a = (rgb[i] >>> 24) & 0xFF;
				if (m != null) {
					// Example: pixel alpha 255, mask low byte 128 and alpha 128 give 255*128/255 =
					// 128, then 128*128/255 = 64.
					a = a * (m[i] & 0xFF) / 255;
				}
				if (alpha < 255) {
					a = a * alpha / 255;
				}
				rgb[i] = (a << 24) | (rgb[i] & 0xFFFFFF);
			}
			return Image.createRGBImage(rgb, w, h, true);
		} catch (Exception e) {
			return null;
		}
	}

	// 二进制读写（大端）

	public static short readShort(DataInputStream in) {
		// Each read returns 0, false or null on end of data or error, so a short file reads as
		// zeros rather than failing.
		try {
			return in.readShort();
		} catch (Exception e) {
			return 0;
		}
	}

	public static int readInt(DataInputStream in) {
		try {
			return in.readInt();
		} catch (Exception e) {
			return 0;
		}
	}

	public static byte readByte(DataInputStream in) {
		try {
			return in.readByte();
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean readBoolean(DataInputStream in) {
		try {
			return in.readBoolean();
		} catch (Exception e) {
			return false;
		}
	}

	public static String readString(DataInputStream in) {
		try {
			return in.readUTF();
		} catch (Exception e) {
			return null;
		}
	}

	// 16.16 定点数：大端 4 字节整数，原样返回
	public static long readFixed(DataInputStream in) {
		// The int is sign-extended. For example 0x00018000 reads as 98304, which is 1.5. A read
		// error gives 0.
		return readInt(in);
	}

	public static short[] readArray(short[] a, DataInputStream in) {
		try {
			short len = in.readShort();
			// A matching array is filled in place and returned. A negative length throws, and the
			// array is returned as passed in.
			if (a == null || a.length != len) {
				a = new short[len];
			}
			for (int i = 0; i < len; ++i) {
				a[i] = in.readShort();
			}
		} catch (Exception e) {
		}
		return a;
	}

	public static byte[] readArray(byte[] a, DataInputStream in) {
		try {
			short len = in.readShort();
			if (a == null || a.length != len) {
				a = new byte[len];
			}
			in.readFully(a);
		} catch (Exception e) {
		}
		return a;
	}

	public static Vector readVector(DataInputStream in) {
		Vector v = new Vector();
		try {
			short len = in.readShort();
			for (int i = 0; i < len; ++i) {
				v.addElement(new Short(in.readShort()));
			}
		} catch (Exception e) {
		}
		return v;
	}

	public static void writeInt(int value, DataOutputStream out) {
		try {
			out.writeInt(value);
		} catch (Exception e) {
		}
	}

	public static void writeShort(short value, DataOutputStream out) {
		try {
			out.writeShort(value);
		} catch (Exception e) {
		}
	}

	public static void writeByte(byte value, DataOutputStream out) {
		try {
			out.writeByte(value);
		} catch (Exception e) {
		}
	}

	public static void writeBoolean(boolean value, DataOutputStream out) {
		try {
			out.writeBoolean(value);
		} catch (Exception e) {
		}
	}

	public static void writeArray(short[] a, DataOutputStream out) {
		try {
			// The count is written as a short, the form readArray reads back.
			out.writeShort(a.length);
			for (int i = 0; i < a.length; ++i) {
				out.writeShort(a[i]);
			}
		} catch (Exception e) {
		}
	}

	public static void writeArray(byte[] a, DataOutputStream out) {
		try {
			out.writeShort(a.length);
			out.write(a);
		} catch (Exception e) {
		}
	}

	public static void writeVector(Vector v, DataOutputStream out) {
		try {
			out.writeShort(v.size());
			for (int i = 0; i < v.size(); ++i) {
				// Elements must be Short; any other type stops writing at that element.
				out.writeShort(((Short) v.elementAt(i)).shortValue());
			}
		} catch (Exception e) {
		}
	}

	// 绘制：clip 为 {x, y, w, h}，null 时为整个屏幕

	private static void setClip(Graphics g, short[] clip) {
		// Every draw call sets the clip, so no clip carries over between calls. drawLine, the
		// round rects and drawImage always use the full screen.
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
		drawSolid(g, x, y, w, h, rgb, null);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
		setClip(g, null);
		g.setColor(rgb);
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah, int rgb) {
		setClip(g, null);
		g.setColor(rgb);
		g.drawRoundRect(x, y, w, h, aw, ah);
	}

	public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah, int rgb) {
		setClip(g, null);
		g.setColor(rgb);
		g.fillRoundRect(x, y, w, h, aw, ah);
	}

	public static void drawSolid(Graphics g, int x, int y, int w, int h, int rgb, short[] clip) {
		setClip(g, clip);
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	public static void fillArea(Graphics g, int x, int y, int w, int h, int rgb, short[] clip) {
		drawSolid(g, x, y, w, h, rgb, clip);
	}

	public static void drawOutline(Graphics g, int x, int y, int w, int h, int rgb, short[] clip) {
		setClip(g, clip);
		g.setColor(rgb);
		// drawRect covers w+1 by h+1 pixels, so w-1 and h-1 make the outline exactly w by h.
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img == null) {
			return;
		}
		setClip(g, null);
		g.drawImage(img, x, y, anchor);
	}

	// 图片的一块区域，transform 为 Sprite.TRANS_*
	public static void drawImageRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int transform, short[] clip) {
		if (img == null) {
			return;
		}
		setClip(g, clip);
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int transform, short[] clip) {
		drawImageRegion(g, img, dx, dy, sx, sy, w, h, transform, clip);
	}

	public static void drawImageRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int transform) {
		drawImageRegion(g, img, dx, dy, sx, sy, w, h, transform, null);
	}

	public static void drawRegionPlain(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int transform) {
		drawImageRegion(g, img, dx, dy, sx, sy, w, h, transform, null);
	}

	// 数字条图片：一行 0..9，每格 digitW 宽、与图片同高
	public static void drawNumber(Graphics g, int x, int y, Image digits, int digitW, int value, int minDigits, int gap, int anchor) {
		if (digits == null) {
			return;
		}
		drawDigits(g, x, y, 0, 0, digits, digitW, digits.getHeight(), value, minDigits, gap, anchor);
	}

	// 从 (srcX, srcY) 起的一行 0..9 数字格；minDigits 为最少位数（前面补 0），gap 为数字间距
	public static void drawDigits(Graphics g, int x, int y, int srcX, int srcY, Image img, int cellW, int cellH, int value, int minDigits, int gap, int anchor) {
		if (img == null) {
			return;
		}
		// Only the magnitude is drawn. Example: value 7, minDigits 3, cellW 8 and gap 1 give "007"
		// and total 3*8 + 2*1 = 26, and HCENTER moves x left by 13.
		String s = String.valueOf(value < 0 ? -value : value);
		while (s.length() < minDigits) {
			s = "0" + s;
		}
		int total = s.length() * cellW + (s.length() - 1) * gap;
		// HCENTER wins over RIGHT, and VCENTER over BOTTOM, when both bits are set.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= total / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= total;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= cellH / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= cellH;
		}
		for (int i = 0; i < s.length(); ++i) {
			// Digit d is read from srcX + d*cellW, so digit 3 with cellW 8 starts 24 pixels in.
			int d = s.charAt(i) - '0';
			drawImageRegion(g, img, x + i * (cellW + gap), y, srcX + d * cellW, srcY, cellW, cellH, 0, null);
		}
	}

	// 两个变换的复合：先 a 后 b（1 翻转 y，2 翻转 x，4 交换坐标轴，翻转先于交换）
	public static byte mergeFlags(byte a, byte b) {
		// Example: a = 4 (swap) and b = 2 (flip x). After a's swap, b's x flip lands on y, giving
		// 4 | 1 = 5.
		int fx = (a & 2) != 0 ? 1 : 0;
		int fy = (a & 1) != 0 ? 1 : 0;
		if ((a & 4) != 0) {
			fx ^= (b & 1) != 0 ? 1 : 0;
			fy ^= (b & 2) != 0 ? 1 : 0;
		} else {
			fx ^= (b & 2) != 0 ? 1 : 0;
			fy ^= (b & 1) != 0 ? 1 : 0;
		}
		// The swap bits combine by xor, since swapping twice undoes the swap.
		return (byte) ((a ^ b) & 4 | fx << 1 | fy);
	}

	// 帧片段的种类：0 图片，1 实心矩形，2 文字（id-6667），3 空心矩形，4 跳过
	public static short classify(short resId) {
		// Every id below 6664 is an image and every id above 6666 is text.
		if (resId < 6664) {
			return 0;
		} else if (resId == 6664) {
			return 1;
		} else if (resId == 6665) {
			return 3;
		} else if (resId == 6666) {
			return 4;
		}
		return 2;
	}

	public static Image scaleImage(Image img, int w, int h) {
		try {
			int sw = img.getWidth();
			int sh = img.getHeight();
			int[] src = new int[sw * sh];
			img.getRGB(src, 0, sw, 0, 0, sw, sh);
			int[] dst = new int[w * h];
			for (int y = 0; y < h; ++y) {
				// Nearest neighbour: each target pixel takes the source pixel at the proportional
				// position. Scaling 4 wide to 2 wide, target x 1 reads source x 1*4/2 = 2.
				int row = y * sh / h * sw;
				for (int x = 0; x < w; ++x) {
					dst[y * w + x] = src[row + x * sw / w];
				}
			}
			return Image.createRGBImage(dst, w, h, true);
		} catch (Exception e) {
			return null;
		}
	}

	public static Image translucent(Image img, int alpha) {
		try {
			int w = img.getWidth();
			int h = img.getHeight();
			int[] rgb = new int[w * h];
			img.getRGB(rgb, 0, w, 0, 0, w, h);
			for (int i = 0; i < rgb.length; ++i) {
				// Alpha scales the existing alpha. With alpha 128 an opaque pixel gets 255*128/255
				// = 128, and a clear pixel stays clear.
				int a = ((rgb[i] >>> 24) & 0xFF) * alpha / 255;
				rgb[i] = (a << 24) | (rgb[i] & 0xFFFFFF);
			}
			return Image.createRGBImage(rgb, w, h, true);
		} catch (Exception e) {
			return null;
		}
	}

	public static int toColor(int rgb) {
		return rgb & 0xFFFFFF;
	}

	// 文字：MIDP 不接受文字的 VCENTER，位置按锚点自行计算

	public static void drawText(Graphics g, String s, int x, int y, int rgb, int anchor) {
		drawText(g, s, x, y, rgb, anchor, (short[]) null);
	}

	public static void drawString(Graphics g, String s, int x, int y, int rgb, int anchor) {
		drawText(g, s, x, y, rgb, anchor, (short[]) null);
	}

	public static void drawText(Graphics g, String s, int x, int y, int rgb, int anchor, short[] clip) {
		if (s == null) {
			return;
		}
		setClip(g, clip);
		g.setFont(font);
		g.setColor(rgb);
		// font and fontHeight come from init, which must run first.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= font.stringWidth(s) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= font.stringWidth(s);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= fontHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= fontHeight;
		}
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawTextClipped(Graphics g, String s, int x, int y, int rgb, int anchor, short[] clip) {
		drawText(g, s, x, y, rgb, anchor, clip);
	}

	// 带描边的文字：outline 为描边色，rgb 为文字色
	public static void drawText(Graphics g, String s, int x, int y, int outline, int rgb, int anchor) {
		// The four offset copies form the outline, and the text is drawn last so it sits on top.
		drawText(g, s, x - 1, y, outline, anchor, (short[]) null);
		drawText(g, s, x + 1, y, outline, anchor, (short[]) null);
		drawText(g, s, x, y - 1, outline, anchor, (short[]) null);
		drawText(g, s, x, y + 1, outline, anchor, (short[]) null);
		drawText(g, s, x, y, rgb, anchor, (short[]) null);
	}

	// 按 sep 分行（sep 不保留），并在超过 width 像素处换行
	public static String[] wrapText(String s, char sep, int width) {
		Vector lines = new Vector();
		if (s != null) {
			StringBuffer line = new StringBuffer();
			int lineW = 0;
			for (int i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);
				// The separator ends the line even when it is empty, so "a||b" gives "a", "", "b".
				// A trailing separator adds no empty last line.
				if (c == sep) {
					lines.addElement(line.toString());
					line.setLength(0);
					lineW = 0;
					continue;
				}
				int cw = font.charWidth(c);
				// The length check puts a character wider than width on a line of its own, with no
				// empty line before it.
				if (lineW + cw > width && line.length() > 0) {
					lines.addElement(line.toString());
					line.setLength(0);
					lineW = 0;
				}
				line.append(c);
				lineW += cw;
			}
			if (line.length() > 0) {
				lines.addElement(line.toString());
			}
		}
		// Null input gives an empty array.
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String[] splitLines(String s, char sep, int width) {
		return wrapText(s, sep, width);
	}

	public static String[] splitText(String s, char sep, int width) {
		return wrapText(s, sep, width);
	}

	public static String[] splitText(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		int pos;
		// Empty parts are kept, including a trailing one: "a,,b," gives "a", "", "b", "". s must
		// not be null.
		while ((pos = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, pos));
			start = pos + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static String replaceText(String s, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int pos;
		// The search resumes past each match in s, so replacement text is never rescanned.
		// Replacing "a" with "aa" in "aa" gives "aaaa".
		while ((pos = s.indexOf(from, start)) >= 0) {
			sb.append(s.substring(start, pos)).append(to);
			start = pos + from.length();
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	// 数值

	// [0, n)
	public static int randomInt(int n) {
		// A non-positive n gives 0, so randomInt(lo, hi) with hi <= lo returns lo.
		if (n <= 0) {
			return 0;
		}
		// The shift clears the sign bit, so the remainder is never negative.
		return (random.nextInt() >>> 1) % n;
	}

	// [lo, hi)
	public static int randomInt(int lo, int hi) {
		return lo + randomInt(hi - lo);
	}

	// [lo, hi]，两端都包含
	public static int randomRange(int lo, int hi) {
		return lo + randomInt(hi - lo + 1);
	}

	public static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	public static long clamp(long v, long min, long max) {
		return v < min ? min : (v > max ? max : v);
	}

	// v 是否在 a、b 之间（含两端，a、b 顺序不限）
	public static boolean isBetween(long v, long a, long b) {
		return a <= b ? (v >= a && v <= b) : (v >= b && v <= a);
	}

	public static boolean inRange(int v, int a, int b) {
		return isBetween(v, a, b);
	}

	public static boolean withinRange(int v, int a, int b) {
		return isBetween(v, a, b);
	}

	// 圈数精灵的帧：取值限制在 lo..hi 之间
	public static int digitAt(int value, int lo, int hi) {
		return clamp(value, lo, hi);
	}

	// 按第 col 列升序排列各行（稳定）
	public static void sort(int[][] rows, int col) {
		for (int i = 1; i < rows.length; ++i) {
			int[] row = rows[i];
			int j = i - 1;
			// The strict > leaves equal rows in their order, which keeps the sort stable. Row
			// arrays are moved, not copied.
			while (j >= 0 && rows[j][col] > row[col]) {
				rows[j + 1] = rows[j];
				--j;
			}
			rows[j + 1] = row;
		}
	}

	// a[from..to] 升序（to 包含在内）
	public static void sortLongs(long[] a, int from, int to) {
		if (from >= to) {
			return;
		}
		// Hoare partition: afterwards a[from..j] <= pivot <= a[i..to], and each half is sorted
		// recursively.
		long pivot = a[(from + to) >>> 1];
		int i = from;
		int j = to;
		while (i <= j) {
			while (a[i] < pivot) {
				++i;
			}
			while (a[j] > pivot) {
				--j;
			}
			if (i <= j) {
				long t = a[i];
				a[i] = a[j];
				a[j] = t;
				++i;
				--j;
			}
		}
		sortLongs(a, from, j);
		sortLongs(a, i, to);
	}

	// 每个值换成它的名次：最大者为 0，相等时下标小者在前
	public static void replaceWithRanks(int[] values) {
		// The copy makes each rank come from the original values, not from ranks already written.
		int[] copy = new int[values.length];
		System.arraycopy(values, 0, copy, 0, values.length);
		for (int i = 0; i < copy.length; ++i) {
			int rank = 0;
			for (int j = 0; j < copy.length; ++j) {
				// Ties go to the lower index, so the ranks are distinct, 0..n-1. Example: {5, 9,
				// 5} gives {1, 0, 2}.
				if (copy[j] > copy[i] || (copy[j] == copy[i] && j < i)) {
					++rank;
				}
			}
			values[i] = rank;
		}
	}

	// 震屏开始：手机振动 ms 毫秒（不阻塞）
	public static void vibrate(int ms) {
		try {
			// Without a MIDlet from init the call throws, and the exception is ignored.
			Display.getDisplay(midlet).vibrate(ms);
		} catch (Exception e) {
		}
	}

	// 震屏结束：停止振动
	public static void stopVibration() {
		try {
			// A duration of 0 stops any running vibration.
			Display.getDisplay(midlet).vibrate(0);
		} catch (Exception e) {
		}
	}
}

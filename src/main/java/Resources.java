/*
 * Holds the shared drawing state and the loading helpers. setArea centres a fixed 240x320 area in
 * the canvas, and callers add originX and originY themselves. Files come from the MIDlet's
 * resources as bytes, and a .pak is split into entries that stay in memory between openPackage and
 * closePackage. The text and image helpers align by Graphics anchor bits through alignX and
 * alignY, then always draw with TOP | LEFT. drawText uses the font last chosen by setFontSize.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 240x320 screen area, the .pak files and the drawing helpers. A .pak file is an int count
 * followed by that many entries, each an int length and its bytes.
 */
public final class Resources {
	public static final int width = 240;
	public static final int height = 320;
	public static int originX;
	public static int originY;

	private static byte[][] entries;
	private static Font font = Font.getDefaultFont();

	/** Centres the screen area in a canvas of the given size. */
	static void setArea(int canvasWidth, int canvasHeight) {
		// >> binds looser than -, so this halves the difference, rounding down. A 176-wide canvas
		// gives -32, and the area overhangs both sides equally.
		originX = canvasWidth - width >> 1;
		originY = canvasHeight - height >> 1;
	}

	/**
	 * One package is open at a time; loadImage and readEntry(int) use it until closePackage.
	 */
	public static void openPackage(String path) {
		entries = readPackage(path);
	}

	public static void closePackage() {
		entries = null;
	}

	public static Image loadImage(int i) {
		return Image.createImage(entries[i], 0, entries[i].length);
	}

	public static byte[] readEntry(int i) {
		return entries[i];
	}

	public static byte[] readEntry(String path, int i) {
		// Reads and splits the whole file to return one entry, leaving the open package as it is.
		return readPackage(path)[i];
	}

	private static byte[][] readPackage(String path) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(readFile(path)));
		try {
			// Counts and lengths are big-endian ints. A truncated file throws EOFException, which
			// is reported as a RuntimeException naming the path.
			byte[][] all = new byte[in.readInt()][];
			for (int i = 0; i < all.length; i++) {
				all[i] = new byte[in.readInt()];
				in.readFully(all[i]);
			}
			return all;
		} catch (IOException e) {
			throw new RuntimeException(path + ": " + e);
		}
	}

	/** The bytes of a file among the MIDlet's resources. */
	static byte[] readFile(String path) {
		InputStream in = Resources.class.getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Copies the stream one byte at a time until read returns -1.
			for (int c = in.read(); c >= 0; c = in.read()) {
				out.write(c);
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(path + ": " + e);
		}
		return out.toByteArray();
	}

	public static String decodeText(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (IOException e) {
			// Falls back to the platform's default encoding if UTF-8 is unsupported.
			return new String(bytes);
		}
	}

	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		// Empty parts are kept: "a,,b" gives a, "", b, and an empty text gives a single empty
		// part.
		for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
			parts.addElement(text.substring(start, i));
			start = i + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** n is a MIDP Font size: 8 small, 0 medium, 16 large. Returns the font. */
	public static Font setFontSize(int n) {
		// Replaces the shared font, so every drawText after this uses the new size.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, n);
		return font;
	}

	/**
	 * Where a thing of the given size starts in the span [pos, pos + span) by the anchor's
	 * horizontal bits (4 left, 1 centre, 8 right); a span of 0 places it at the point.
	 */
	static int alignX(int pos, int span, int size, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// Example: pos 100, span 0, size 41 gives 100 + (-41) / 2 = 80, because integer
			// division truncates toward zero.
			return pos + (span - size) / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			// With a span of 0 the thing ends just before pos.
			return pos + span - size;
		}
		return pos;
	}

	/** The same for the vertical bits (16 top, 2 centre, 32 bottom). */
	static int alignY(int pos, int span, int size, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return pos + (span - size) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			return pos + span - size;
		}
		return pos;
	}

	/** Flags 256 draws the text with a one-pixel outline in outlineColor. */
	public static void drawText(Graphics g, String text, int color, int outlineColor, int x, int y, int w, int h, int flags,
			int anchor) {
		g.setFont(font);
		// Aligning here and then drawing at TOP | LEFT means that BASELINE anchor bits have no
		// effect.
		int tx = alignX(x, w, font.stringWidth(text), anchor);
		int ty = alignY(y, h, font.getHeight(), anchor);
		if ((flags & 256) != 0) {
			g.setColor(outlineColor);
			// Draws four copies, one pixel left, right, up and down, then the text on top.
			for (int d = -1; d <= 1; d += 2) {
				g.drawString(text, tx + d, ty, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, tx, ty + d, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(color);
		g.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
	}

	/** Places the image, turned by a MIDP Sprite transform, in the rect by the anchor. */
	public static void drawImage(Graphics g, Image image, int x, int y, int w, int h, int transform, int anchor) {
		// Alignment uses the untransformed width and height, even when the transform turns the
		// image.
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, alignX(x, w, image.getWidth(), anchor),
				alignY(y, h, image.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		g.setColor(argb);
		g.fillRect(x, y, w, h);
	}
}

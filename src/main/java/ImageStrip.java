import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames, each an image or a box, with offsets. A sprite's strip holds its collision boxes
 * instead, and mirror turns them with the sprite.
 */
public final class ImageStrip {
	private Image[] images = new Image[0];
	private int[] offsetX = new int[0];
	private int[] offsetY = new int[0];
	private int[] widths = new int[0];
	private int[] heights = new int[0];
	public byte[] collisionFlags = new byte[0];

	public void addFrame(Image image) {
		addFrame(image, 0, 0, image.getWidth(), image.getHeight());
	}

	/** Adds a box frame with no image. */
	void addBox(int x, int y, int w, int h) {
		addFrame(null, x, y, w, h);
	}

	private void addFrame(Image image, int x, int y, int w, int h) {
		int n = images.length;
		Image[] newImages = new Image[n + 1];
		System.arraycopy(images, 0, newImages, 0, n);
		newImages[n] = image;
		images = newImages;
		offsetX = append(offsetX, x);
		offsetY = append(offsetY, y);
		widths = append(widths, w);
		heights = append(heights, h);
		byte[] flags = new byte[n + 1];
		System.arraycopy(collisionFlags, 0, flags, 0, n);
		collisionFlags = flags;
	}

	private static int[] append(int[] a, int v) {
		int[] b = new int[a.length + 1];
		System.arraycopy(a, 0, b, 0, a.length);
		b[a.length] = v;
		return b;
	}

	public int getWidth(int i) {
		return widths[i];
	}

	public int getHeight(int i) {
		return heights[i];
	}

	public int frameWidth(int i) {
		return getWidth(i);
	}

	public int frameHeight(int i) {
		return getHeight(i);
	}

	public int getOffsetX(int i) {
		return offsetX[i];
	}

	public int getOffsetY(int i) {
		return offsetY[i];
	}

	/** Turns every box about x = -0.5, so the right edge x + offset + width - 1 becomes the left. */
	void mirror() {
		for (int i = 0; i < widths.length; i++) {
			offsetX[i] = -offsetX[i] - widths[i];
		}
	}

	ImageStrip copy() {
		ImageStrip c = new ImageStrip();
		c.images = images;
		c.offsetX = (int[]) offsetX.clone();
		c.offsetY = (int[]) offsetY.clone();
		c.widths = widths;
		c.heights = heights;
		c.collisionFlags = (byte[]) collisionFlags.clone();
		return c;
	}

	/** Draws frame i with its top-left corner at x, y plus the frame's offset. */
	public void draw(Graphics g, int i, int x, int y) {
		drawTransformed(g, i, x, y, 0);
	}

	public void drawTransformed(Graphics g, int i, int x, int y, int transform) {
		if (images[i] != null) {
			g.drawRegion(images[i], 0, 0, widths[i], heights[i], transform, x + offsetX[i], y + offsetY[i],
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Frame i placed in the rect by the anchor, turned by a MIDP Sprite transform. */
	public void draw(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
		if (images[i] != null) {
			Resources.drawImage(g, images[i], x, y, w, h, transform, anchor);
		}
	}

	public void drawClipped(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
		draw(g, i, x, y, w, h, transform, anchor);
	}
}

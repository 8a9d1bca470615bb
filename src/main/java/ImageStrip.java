/*
 * Keeps a growing list of frames, each an optional image with an offset and a size, held in
 * parallel arrays indexed by frame. Image frames are drawn at their offset from a point, or
 * aligned in a rect through Resources. Box frames have no image: Stage reads them as collision
 * boxes, and Sprite.setAnim calls mirror to flip them horizontally. copy gives each sprite its own
 * offsets and flags, so mirroring one copy leaves the template's boxes alone.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames, each an image or a box, with offsets. A sprite's strip holds its collision boxes
 * instead, and mirror turns them with the sprite.
 */
public final class ImageStrip {
	/**
	 * Index i in every array describes frame i; addFrame grows all of them together, so they
	 * always have the same length.
	 */
	private Image[] images = new Image[0];
	private int[] offsetX = new int[0];
	private int[] offsetY = new int[0];
	private int[] widths = new int[0];
	private int[] heights = new int[0];
	public byte[] collisionFlags = new byte[0];

	public void addFrame(Image image) {
		this.addFrame(image, 0, 0, image.getWidth(), image.getHeight());
	}

	/** Adds a box frame with no image. */
	void addBox(int x, int y, int w, int h) {
		this.addFrame(null, x, y, w, h);
	}

	/**
	 * Each frame reallocates every array one longer, and the new collision flag starts at 0.
	 */
	private void addFrame(Image image, int x, int y, int w, int h) {
		int n = this.images.length;
		Image[] newImages = new Image[n + 1];
		System.arraycopy(this.images, 0, newImages, 0, n);
		newImages[n] = image;
		this.images = newImages;
		this.offsetX = append(this.offsetX, x);
		this.offsetY = append(this.offsetY, y);
		this.widths = append(this.widths, w);
		this.heights = append(this.heights, h);
		byte[] flags = new byte[n + 1];
		System.arraycopy(this.collisionFlags, 0, flags, 0, n);
		this.collisionFlags = flags;
	}

	private static int[] append(int[] a, int v) {
		int[] b = new int[a.length + 1];
		System.arraycopy(a, 0, b, 0, a.length);
		b[a.length] = v;
		return b;
	}

	public int getWidth(int i) {
		return this.widths[i];
	}

	public int getHeight(int i) {
		return this.heights[i];
	}

	public int getOffsetX(int i) {
		return this.offsetX[i];
	}

	public int getOffsetY(int i) {
		return this.offsetY[i];
	}

	/** Turns every box about x = -0.5, so the right edge x + offset + width - 1 becomes the left. */
	void mirror() {
		for (int i = 0; i < this.widths.length; i++) {
			// Example: a box at offset 2 with width 4 covers 2..5, and afterwards covers -6..-3.
			// Mirroring twice restores the offsets.
			this.offsetX[i] = -this.offsetX[i] - this.widths[i];
		}
	}

	/**
	 * images, offsetY, widths and heights stay shared with this strip. offsetX and collisionFlags
	 * are cloned because mirror and loadSprites write them.
	 */
	ImageStrip copy() {
		ImageStrip c = new ImageStrip();
		c.images = this.images;
		c.offsetX = (int[]) this.offsetX.clone();
		c.offsetY = this.offsetY;
		c.widths = this.widths;
		c.heights = this.heights;
		c.collisionFlags = (byte[]) this.collisionFlags.clone();
		return c;
	}

	/** Draws frame i with its top-left corner at x, y plus the frame's offset. */
	public void draw(Graphics g, int i, int x, int y) {
		this.drawTransformed(g, i, x, y, 0);
	}

	public void drawTransformed(Graphics g, int i, int x, int y, int transform) {
		// The whole image is drawn from its top-left corner. A box frame holds no image, so only
		// image frames can be drawn.
		g.drawRegion(this.images[i], 0, 0, this.widths[i], this.heights[i], transform, x + this.offsetX[i], y + this.offsetY[i],
				Graphics.TOP | Graphics.LEFT);
	}

	/** Frame i placed in the rect by the anchor, turned by a MIDP Sprite transform. */
	public void draw(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
		// Unlike the other draw methods, this one ignores the frame's offsets and aligns only by
		// the anchor.
		Resources.drawImage(g, this.images[i], x, y, w, h, transform, anchor);
	}
}

/**
 * One object of the level. Positions and speeds are in 1/64 pixel; x and y follow in pixels. The
 * strip holds the boxes, which turn with the sprite; the look is box 0, filled in its colour.
 */
public final class Sprite {
	/**
	 * x and y are fixedX >> 6 and fixedY >> 6, and setPosition keeps them in step. The shift
	 * rounds down, so fixedX 200 gives 3 and -1 gives -1.
	 */
	public int x;
	public int y;
	public int fixedX;
	public int fixedY;
	/**
	 * Added once a tick by move and moveSprite, in 1/64 pixel.
	 */
	public int velX;
	public int velY;

	public byte type;
	public byte param;
	public byte dir;
	public byte[] data;
	public short[] shorts;
	public int[] ints;
	public int timer;
	public int flashTicks;
	public boolean visible = true;
	public boolean collidable = true;
	/** Whether the map stops it in Stage.moveSprite. */
	public boolean pushable = true;

	public ImageStrip strip;
	/**
	 * Copies of box 0's offsets used for drawing; setAnim refreshes offsetX after a mirror.
	 */
	public int offsetX;
	public int offsetY;
	/** The MIDP transform it is drawn with: 0 faces right, 2 mirrored. */
	public int facing;
	public int phase;
	public int frameTick;

	int color;
	/** Frames in each animation sequence, one tick a frame. */
	int[] frameCounts;

	/**
	 * The strip is used as given; spawnCopy is where strips are copied.
	 */
	Sprite(int type, int color, ImageStrip strip, int[] frameCounts) {
		this.type = (byte) type;
		this.color = color;
		this.strip = strip;
		this.frameCounts = frameCounts;
		this.offsetX = strip.getOffsetX(0);
		this.offsetY = strip.getOffsetY(0);
	}

	public int width() {
		return this.strip.getWidth(0);
	}

	public int height() {
		return this.strip.getHeight(0);
	}

	public void setPosition(int fx, int fy) {
		this.fixedX = fx;
		this.fixedY = fy;
		this.x = fx >> 6;
		this.y = fy >> 6;
	}

	public void translate(int dx, int dy) {
		this.setPosition(this.fixedX + dx, this.fixedY + dy);
	}

	/** Adds the velocity, with no collision. */
	public void move() {
		this.translate(this.velX, this.velY);
	}

	/** 2 turns the sprite round with its boxes; 1, 5 and 6 point an unturned bullet down, right, left. */
	public void setAnim(int transform) {
		if (transform == 2) {
			// facing toggles between 0 and 2, and each mirror flips every box, so two turns
			// restore both.
			this.facing ^= 2;
			this.strip.mirror();
			this.offsetX = this.strip.getOffsetX(0);
		} else {
			// Any other transform sets facing directly and leaves the boxes unturned.
			this.facing = transform;
		}
	}

	/** Starts sequence seq at the given frame. */
	public void setState(int seq, int frame) {
		this.phase = seq;
		this.frameTick = frame;
	}

	/** Switches to seq only if it is not shown already. */
	public void setPose(int seq) {
		if (this.phase != seq) {
			this.setState(seq, 0);
		}
	}

	/** One tick of the sequence, looping. */
	public void step() {
		// Needs a nonzero count: with 4 frames the sequence runs 0, 1, 2, 3, 0.
		this.frameTick = (this.frameTick + 1) % this.frameCounts[this.phase];
	}

	/** One tick of the sequence; true once it has played to its last frame, where it stays. */
	public boolean isAnimDone() {
		// Stops at count - 1, and a one-frame sequence is done at once.
		if (this.frameTick + 1 < this.frameCounts[this.phase]) {
			this.frameTick++;
			return false;
		}
		return true;
	}

	/** A new sprite of the type with its own data, shorts, ints and boxes. */
	public Sprite spawnCopy() {
		// frameCounts and the colour stay shared. Position, speed, timers and flags start at their
		// defaults, since the constructor sets them and nothing here copies them.
		Sprite s = new Sprite(this.type, this.color, this.strip.copy(), this.frameCounts);
		s.data = this.data == null ? null : (byte[]) this.data.clone();
		s.shorts = this.shorts == null ? null : (short[]) this.shorts.clone();
		s.ints = this.ints == null ? null : (int[]) this.ints.clone();
		return s;
	}
}

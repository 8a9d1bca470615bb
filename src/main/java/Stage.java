/*
 * Holds one level: a byte tile map, static sprite templates parsed from text, and seven lists of
 * live sprites. loadLevel reparses the templates, empties the lists, builds the map and returns
 * the spawn rows packed as bytes for the caller to spawn. moveSprite moves one sprite through the
 * map and against list 0 and 1 surfaces, one axis at a time, and returns bit flags. hitsWall,
 * collidesWith and overlaps are plain box tests. paint draws the map and the sprites as coloured
 * rectangles through views[0].
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level: a tile map, the sprite templates, seven sprite lists, collision and painting.
 *
 * /levels/N.txt holds level N: one line of tile characters a map row (see tiles), a blank line,
 * then spawn rows "type col row dir param". /sprites.txt holds a line a sprite type:
 * "type rrggbb surface box0 box1 ... : frames of sequence 0, 1, ...", each box "x,y,w,h" from the
 * sprite's position; missing boxes copy box 0, and surface is collisionFlags[1].
 */
public final class Stage {
	/** Tile kinds 0-10 by map character: empty, solid, drop-through floor, two blocks, -, coin, ten coins, life, full lives, extra. */
	private static final String tiles = ".#=BC-oOhH+";
	/**
	 * Indexed by tile kind; kinds 0 and 5 are not drawn in colour.
	 */
	private static final int[] tileColors = { 0, 0x8a5a2b, 0xc8a060, 0xe07020, 0x9090a0, 0, 0xffe020, 0xffa000,
			0xff3040, 0xff60ff, 0x40e040 };

	/**
	 * Shared by all stages and refilled by every loadLevel; spawnCopy makes the live sprites from
	 * these.
	 */
	public static Sprite[] sprites;

	public int width;
	public int height;
	public int tileW = 16;
	public int tileH = 16;
	public int cols;
	public int rows;
	public Viewport[] views = { new Viewport(this) };
	/**
	 * Lists 0 and 1 also act as surfaces in moveSprite; paint fixes the drawing order.
	 */
	public Sprite[][] spriteLists = new Sprite[7][];
	/**
	 * Row-major: cell (c, r) is at r * cols + c. A character not in tiles stores -1.
	 */
	private byte[] map;

	private static String[] words(String line) {
		// Repeated spaces give empty parts, which are dropped.
		String[] parts = Resources.split(line.trim(), ' ');
		int n = 0;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				parts[n++] = parts[i];
			}
		}
		String[] result = new String[n];
		System.arraycopy(parts, 0, result, 0, n);
		return result;
	}

	private static void loadSprites() {
		String[] lines = Resources.split(Resources.decodeText(Resources.readFile("/sprites.txt")), '\n');
		// Types run from 0 to 36, and a larger type throws.
		sprites = new Sprite[37];
		for (int i = 0; i < lines.length; i++) {
			String[] w = words(lines[i]);
			if (w.length == 0 || w[0].startsWith("#")) {
				continue;
			}
			ImageStrip boxes = new ImageStrip();
			// Boxes start after the type, colour and surface words and run to ":"; a line with no
			// ":" throws.
			int k = 3;
			for (; !w[k].equals(":"); k++) {
				String[] b = Resources.split(w[k], ',');
				boxes.addBox(Integer.parseInt(b[0]), Integer.parseInt(b[1]), Integer.parseInt(b[2]), Integer.parseInt(b[3]));
			}
			int[] frames = new int[w.length - k - 1];
			for (int f = 0; f < frames.length; f++) {
				frames[f] = Integer.parseInt(w[k + 1 + f]);
			}
			// Pads to seven boxes with copies of box 0. Two listed boxes (k = 5) add five more; a
			// line with no boxes throws here.
			for (int n = k - 3; n < 7; n++) {
				boxes.addBox(boxes.getOffsetX(0), boxes.getOffsetY(0), boxes.getWidth(0), boxes.getHeight(0));
			}
			// Template boxes get the surface value, which surfaces() reads on the live copies.
			boxes.collisionFlags[1] = (byte) Integer.parseInt(w[2]);
			int type = Integer.parseInt(w[0]);
			// The colour is parsed in base 16.
			sprites[type] = new Sprite(type, Integer.parseInt(w[1], 16), boxes, frames);
		}
	}

	/**
	 * Loads level n (world * 10 + stage) and fresh sprite templates, empties the lists, and
	 * returns the spawn rows: a row count, then groups [type, n] of n rows [col, row, dir | param << 2].
	 */
	public byte[] loadLevel(int n) {
		loadSprites();
		for (int i = 0; i < this.spriteLists.length; i++) {
			this.spriteLists[i] = new Sprite[0];
		}
		String[] lines = Resources.split(Resources.decodeText(Resources.readFile("/levels/" + n + ".txt")), '\n');
		int line = 0;
		// The map ends at the first blank line, which must exist. The width comes from the first
		// row, so a shorter row throws in charAt.
		while (lines[line].trim().length() > 0) {
			line++;
		}
		this.rows = line;
		this.cols = lines[0].trim().length();
		this.width = this.cols * this.tileW;
		this.height = this.rows * this.tileH;
		this.map = new byte[this.cols * this.rows];
		for (int r = 0; r < this.rows; r++) {
			for (int c = 0; c < this.cols; c++) {
				// Example: "#..o" stores 1, 0, 0, 6.
				this.map[r * this.cols + c] = (byte) tiles.indexOf(lines[r].charAt(c));
			}
		}
		// spawn rows grouped by type, in file order within a type
		int[][] spawns = new int[lines.length][];
		int count = 0;
		for (line++; line < lines.length; line++) {
			String[] w = words(lines[line]);
			// Lines without exactly five words, such as comments, are skipped.
			if (w.length == 5) {
				// dir takes the low two bits: dir 1 with param 5 packs to 21.
				spawns[count++] = new int[] { Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]),
						Integer.parseInt(w[3]) | Integer.parseInt(w[4]) << 2 };
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write keeps only the low 8 bits, so a value over 255 wraps. Spawns "4 3 7 1 0" and "4 10
		// 2 0 1" give 2, 4, 2, 3, 7, 1, 10, 2, 4.
		out.write(count);
		for (int type = 0; type < sprites.length; type++) {
			int inType = 0;
			for (int i = 0; i < count; i++) {
				inType += spawns[i][0] == type ? 1 : 0;
			}
			if (inType > 0) {
				out.write(type);
				out.write(inType);
				for (int i = 0; i < count; i++) {
					if (spawns[i][0] == type) {
						out.write(spawns[i][1]);
						out.write(spawns[i][2]);
						out.write(spawns[i][3]);
					}
				}
			}
		}
		return out.toByteArray();
	}

	/** After spawning: puts the play view back at the map's top-left corner. */
	public void reset() {
		this.views[0] = new Viewport(this);
	}

	public int getTile(int col, int row) {
		// Has no bounds check; solidAt and floorAt guard positions outside the map.
		return this.map[row * this.cols + col];
	}

	/** -1 clears the cell, which then reads 0. */
	public void setTile(int kind, int col, int row) {
		this.map[row * this.cols + col] = (byte) Math.max(kind, 0);
	}

	public void addSprite(int list, Sprite sprite) {
		// Builds a new array, so a loop over the array fetched earlier sees no change when a
		// sprite is added or removed.
		Sprite[] old = this.spriteLists[list];
		Sprite[] grown = new Sprite[old.length + 1];
		System.arraycopy(old, 0, grown, 0, old.length);
		grown[old.length] = sprite;
		this.spriteLists[list] = grown;
	}

	public void removeSprite(int list, int index) {
		Sprite[] old = this.spriteLists[list];
		// index must be in range.
		Sprite[] shrunk = new Sprite[old.length - 1];
		System.arraycopy(old, 0, shrunk, 0, index);
		System.arraycopy(old, index + 1, shrunk, index, old.length - index - 1);
		this.spriteLists[list] = shrunk;
	}

	private static boolean isSolid(int kind) {
		// Kinds 1, 3 and 4 are solid; kind 2 is only a floor.
		return kind == 1 || kind == 3 || kind == 4;
	}

	/** Outside the map only the left and right sides are walls. */
	private boolean solidAt(int col, int row) {
		// Above and below the map nothing is solid, so sprites can leave through the top or
		// bottom.
		if (col < 0 || col >= this.cols) {
			return true;
		}
		return row >= 0 && row < this.rows && isSolid(this.getTile(col, row));
	}

	private int floorAt(int col, int row) {
		if (col < 0 || col >= this.cols || row < 0 || row >= this.rows) {
			return 0;
		}
		return this.getTile(col, row);
	}

	private static int cell(int px, int size) {
		// Floor division: with size 16, -1 gives -1 and -17 gives -2.
		return px >= 0 ? px / size : (px + 1) / size - 1;
	}

	/** Box 1 edges (left, top, right, bottom) of the list 0 and 1 sprites but s that are stood on. */
	private Vector surfaces(Sprite s) {
		Vector found = new Vector();
		for (int l = 0; l < 2; l++) {
			for (int i = 0; i < this.spriteLists[l].length; i++) {
				Sprite o = this.spriteLists[l][i];
				// Edges are inclusive pixels.
				if (o != s && o.strip.collisionFlags[1] != 0) {
					int left = o.x + o.strip.getOffsetX(1);
					int top = o.y + o.strip.getOffsetY(1);
					found.addElement(new int[] { left, top, left + o.strip.getWidth(1) - 1, top + o.strip.getHeight(1) - 1 });
				}
			}
		}
		return found;
	}

	/**
	 * Moves the sprite by its velocity against the map, box box (box 0 for -1) leading. Solid
	 * tiles stop it on every side, floors of kind 2 only from above, and the box 1 of list 0 and
	 * 1 sprites whose collisionFlags[1] is set from above; with solid they stop it sideways too.
	 * Stopped vertically, velY becomes 0; a sprite that is not pushable just moves. Bits: 2 on
	 * the ground, 4 left, 8 right, 0x80 a sprite stopped it, 0x100 it ran into a sprite sideways.
	 */
	public int moveSprite(Sprite s, int box, boolean solid) {
		if (!s.pushable) {
			s.move();
			return 0;
		}
		if (box < 0) {
			box = 0;
		}
		int result = 0;
		Vector others = this.surfaces(s);
		ImageStrip b = s.strip;
		int w = b.getWidth(box);
		int h = b.getHeight(box);
		int top = s.y + b.getOffsetY(box);
		// The whole-pixel move: fixedX 100 (x 1) plus velX 40 gives 140 >> 6 = 2, so dx is 1.
		int dx = (s.fixedX + s.velX >> 6) - s.x;
		if (dx != 0) {
			int left = s.x + b.getOffsetX(box);
			int edge = dx > 0 ? left + w - 1 : left;
			int reach = edge + dx;
			int step = dx > 0 ? 1 : -1;
			int c1 = cell(reach, this.tileW);
			// Example: tileW 16, right edge 31, dx 5 scans column 2 only; a wall there sets reach
			// to 31, so the sprite does not move and bit 8 is set.
			for (int c = cell(edge + step, this.tileW); c != c1 + step; c += step) {
				boolean wall = false;
				for (int r = cell(top, this.tileH); r <= cell(top + h - 1, this.tileH); r++) {
					wall |= this.solidAt(c, r);
				}
				if (wall) {
					reach = dx > 0 ? c * this.tileW - 1 : (c + 1) * this.tileW;
					result |= dx > 0 ? 8 : 4;
					break;
				}
			}
			// Uses reach after the wall clip, so a sprite behind a wall is not met. Bit 0x100 is
			// set even when solid is false.
			for (int i = 0; i < others.size(); i++) {
				int[] o = (int[]) others.elementAt(i);
				if (top > o[3] || top + h - 1 < o[1]) {
					continue;
				}
				if (dx > 0 && edge < o[0] && reach >= o[0] || dx < 0 && edge > o[2] && reach <= o[2]) {
					result |= 0x100;
					if (solid) {
						reach = dx > 0 ? o[0] - 1 : o[2] + 1;
						result |= 0x80 | (dx > 0 ? 8 : 4);
					}
				}
			}
			// An unblocked move keeps the sub-pixel fraction, while a blocked one snaps to a whole
			// pixel.
			if (reach == edge + dx) {
				s.setPosition(s.fixedX + s.velX, s.fixedY);
			} else {
				s.setPosition(s.x + reach - edge << 6, s.fixedY);
			}
		}
		// Vertical movement is done after the horizontal move, from the new x.
		int dy = (s.fixedY + s.velY >> 6) - s.y;
		int left = s.x + b.getOffsetX(box);
		if (dy > 0) {
			int edge = top + h - 1;
			int reach = edge + dy;
			// The scan starts at the row after the edge's row, so a kind 2 floor stops the sprite
			// only when it crosses into the tile from above.
			for (int r = cell(edge, this.tileH) + 1; r <= cell(reach, this.tileH); r++) {
				boolean floor = false;
				for (int c = cell(left, this.tileW); c <= cell(left + w - 1, this.tileW); c++) {
					int kind = this.floorAt(c, r);
					floor |= isSolid(kind) || kind == 2;
				}
				if (floor) {
					reach = r * this.tileH - 1;
					result |= 2;
					break;
				}
			}
			for (int i = 0; i < others.size(); i++) {
				int[] o = (int[]) others.elementAt(i);
				// Each match lowers reach, so the sprite lands on the highest surface crossed,
				// whatever order the surfaces come in.
				if (left <= o[2] && left + w - 1 >= o[0] && edge < o[1] && reach >= o[1]) {
					reach = o[1] - 1;
					result |= 2 | 0x80;
				}
			}
			if ((result & 2) != 0) {
				s.setPosition(s.fixedX, s.y + reach - edge << 6);
				// velY is zeroed only on landing.
				s.velY = 0;
			} else {
				s.setPosition(s.fixedX, s.fixedY + s.velY);
			}
		} else if (dy < 0) {
			int reach = top + dy;
			// Only solid tiles are ceilings, so kind 2 floors and sprite surfaces let a sprite
			// pass up through them. A hit returns early, and the result keeps only the horizontal
			// bits.
			for (int r = cell(top, this.tileH) - 1; r >= cell(reach, this.tileH); r--) {
				boolean ceiling = false;
				for (int c = cell(left, this.tileW); c <= cell(left + w - 1, this.tileW); c++) {
					ceiling |= isSolid(this.floorAt(c, r));
				}
				if (ceiling) {
					// Puts the box's top at the bottom edge of the ceiling row.
					s.setPosition(s.fixedX, s.y + (r + 1) * this.tileH - top << 6);
					s.velY = 0;
					return result;
				}
			}
			s.setPosition(s.fixedX, s.fixedY + s.velY);
		} else {
			s.setPosition(s.fixedX, s.fixedY + s.velY);
		}
		return result;
	}

	/** Whether the box covers a wall or a block (mask 3); with flag, a sprite not collidable hits nothing. */
	public boolean hitsWall(Sprite s, int box, int mask, boolean flag) {
		if (!s.collidable) {
			return false;
		}
		// floorAt treats cells outside the map as empty, so a box beyond the side walls hits
		// nothing there.
		int left = s.x + s.strip.getOffsetX(box);
		int top = s.y + s.strip.getOffsetY(box);
		for (int r = cell(top, this.tileH); r <= cell(top + s.strip.getHeight(box) - 1, this.tileH); r++) {
			for (int c = cell(left, this.tileW); c <= cell(left + s.strip.getWidth(box) - 1, this.tileW); c++) {
				if (isSolid(this.floorAt(c, r))) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean collidesWith(Sprite s, int box, Sprite[] list, int otherBox, boolean flag) {
		for (int i = 0; i < list.length; i++) {
			// Skips s itself and returns at the first overlap.
			if (list[i] != s && overlaps(s, box, list[i], otherBox, flag)) {
				return true;
			}
		}
		return false;
	}

	/** Box boxA of a overlaps box boxB of b; with flag, both must be collidable. */
	public static boolean overlaps(Sprite a, int boxA, Sprite b, int boxB, boolean flag) {
		if (flag && (!a.collidable || !b.collidable)) {
			return false;
		}
		int al = a.x + a.strip.getOffsetX(boxA);
		int at = a.y + a.strip.getOffsetY(boxA);
		int bl = b.x + b.strip.getOffsetX(boxB);
		int bt = b.y + b.strip.getOffsetY(boxB);
		// Edges are half-open, so boxes that only touch do not overlap: a at 0 with width 16 and b
		// at 16 do not.
		return al < bl + b.strip.getWidth(boxB) && bl < al + a.strip.getWidth(boxA) && at < bt + b.strip.getHeight(boxB)
				&& bt < at + a.strip.getHeight(boxA);
	}

	/** Paints the map and the visible sprites through views[0]; a sprite hit flashes white. */
	public void paint(Graphics g) {
		Viewport v = this.views[0];
		g.setClip(v.screenX, v.screenY, v.width, v.height);
		Resources.fillRect(g, v.screenX, v.screenY, v.width, v.height, 0x203048);
		// ox and oy turn map coordinates into screen coordinates for this view.
		int ox = v.screenX - v.left;
		int oy = v.screenY - v.top;
		// The upper bound includes one more row and column, for tiles partly in view, clamped to
		// the map.
		for (int r = Math.max(0, v.top / this.tileH); r <= Math.min(this.rows - 1, (v.top + v.height) / this.tileH); r++) {
			for (int c = Math.max(0, v.left / this.tileW); c <= Math.min(this.cols - 1, (v.left + v.width) / this.tileW); c++) {
				int kind = this.getTile(c, r);
				int x = ox + c * this.tileW;
				int y = oy + r * this.tileH;
				// Kind 2 is a 4 px strip at the top, kinds 6 and above are squares inset 3 px, and
				// kind 0 or -1 draws nothing.
				if (kind == 2) {
					Resources.fillRect(g, x, y, this.tileW, 4, tileColors[2]);
				} else if (kind >= 6) {
					Resources.fillRect(g, x + 3, y + 3, this.tileW - 6, this.tileH - 6, tileColors[kind]);
				} else if (kind > 0) {
					Resources.fillRect(g, x, y, this.tileW, this.tileH, tileColors[kind]);
					g.setColor(0);
					g.drawRect(x, y, this.tileW - 1, this.tileH - 1);
				}
			}
		}
		// Lists later in this order are drawn on top.
		int[] order = { 0, 1, 2, 5, 3, 4, 6 };
		for (int l = 0; l < order.length; l++) {
			Sprite[] list = this.spriteLists[order[l]];
			for (int i = 0; i < list.length; i++) {
				Sprite s = list[i];
				if (!s.visible) {
					continue;
				}
				int x = ox + s.x + s.offsetX;
				int y = oy + s.y + s.offsetY;
				// flashTicks drops by one on each paint, so it counts painted frames.
				Resources.fillRect(g, x, y, s.width(), s.height(), s.flashTicks > 0 ? 0xffffff : s.color);
				if (s.flashTicks > 0) {
					s.flashTicks--;
				}
				// a dark mark on the side it faces
				if (s.facing == 0 || s.facing == 2) {
					Resources.fillRect(g, s.facing == 0 ? x + s.width() - 3 : x + 1, y + 2, 2, 3, 0);
				}
			}
		}
		Input.resetClip(g);
	}
}

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level: a tile map, the sprite templates, seven sprite lists, collision and painting.
 *
 * /levels/N.txt holds level N: one line of tile characters a map row (see TILES), a blank line,
 * then spawn rows "type col row dir param". /sprites.txt holds a line a sprite type:
 * "type rrggbb surface box0 box1 ... : frames of sequence 0, 1, ...", each box "x,y,w,h" from the
 * sprite's position; missing boxes copy box 0, and surface is collisionFlags[1].
 */
public final class Stage {
	/** Tile kinds 0-10 by map character: empty, solid, drop-through floor, two blocks, -, coin, ten coins, life, full lives, extra. */
	private static final String TILES = ".#=BC-oOhH+";
	private static final int[] TILE_COLORS = { 0, 0x8a5a2b, 0xc8a060, 0xe07020, 0x9090a0, 0, 0xffe020, 0xffa000,
			0xff3040, 0xff60ff, 0x40e040 };

	public static Sprite[] sprites;

	public int width;
	public int height;
	public int tileW = 16;
	public int tileH = 16;
	public int cols;
	public int rows;
	public Viewport[] views = { new Viewport(this) };
	public Sprite[][] spriteLists = new Sprite[7][];
	private byte[] map;

	static String readText(String path) {
		InputStream in = Stage.class.getResourceAsStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
			return Resources.decodeText(out.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(path + ": " + e);
		}
	}

	private static int[] numbers(String text, char separator) {
		String[] parts = Resources.split(text.trim(), separator);
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Integer.parseInt(parts[i].trim());
		}
		return values;
	}

	private static String[] words(String line) {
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
		String[] lines = Resources.split(readText("/sprites.txt"), '\n');
		sprites = new Sprite[37];
		for (int i = 0; i < lines.length; i++) {
			String[] w = words(lines[i]);
			if (w.length == 0 || w[0].startsWith("#")) {
				continue;
			}
			ImageStrip boxes = new ImageStrip();
			int k = 3;
			for (; !w[k].equals(":"); k++) {
				int[] b = numbers(w[k], ',');
				boxes.addBox(b[0], b[1], b[2], b[3]);
			}
			int[] frames = new int[w.length - k - 1];
			for (int f = 0; f < frames.length; f++) {
				frames[f] = Integer.parseInt(w[k + 1 + f]);
			}
			int[] body = { boxes.getOffsetX(0), boxes.getOffsetY(0), boxes.getWidth(0), boxes.getHeight(0) };
			for (int n = k - 3; n < 7; n++) {
				boxes.addBox(body[0], body[1], body[2], body[3]);
			}
			boxes.collisionFlags[1] = (byte) Integer.parseInt(w[2]);
			int type = Integer.parseInt(w[0]);
			sprites[type] = new Sprite(type, Integer.parseInt(w[1], 16), boxes, frames);
		}
	}

	/**
	 * Loads level n (world * 10 + stage) and fresh sprite templates, empties the lists, and
	 * returns the spawn rows: a row count, then groups [type, n] of n rows [col, row, dir | param << 2].
	 */
	public byte[] loadLevel(int n) {
		loadSprites();
		for (int i = 0; i < spriteLists.length; i++) {
			spriteLists[i] = new Sprite[0];
		}
		String[] lines = Resources.split(readText("/levels/" + n + ".txt"), '\n');
		int line = 0;
		while (lines[line].trim().length() > 0) {
			line++;
		}
		rows = line;
		cols = lines[0].trim().length();
		width = cols * tileW;
		height = rows * tileH;
		map = new byte[cols * rows];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				map[r * cols + c] = (byte) TILES.indexOf(lines[r].charAt(c));
			}
		}
		// spawn rows grouped by type, in file order within a type
		int[][] spawns = new int[lines.length][];
		int count = 0;
		for (line++; line < lines.length; line++) {
			String[] w = words(lines[line]);
			if (w.length == 5) {
				spawns[count++] = new int[] { Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]),
						Integer.parseInt(w[3]) | Integer.parseInt(w[4]) << 2 };
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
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
		views[0] = new Viewport(this);
	}

	public int getTile(int col, int row) {
		return map[row * cols + col];
	}

	/** -1 clears the cell, which then reads 0. */
	public void setTile(int kind, int col, int row) {
		map[row * cols + col] = (byte) Math.max(kind, 0);
	}

	public void addSprite(int list, Sprite sprite) {
		Sprite[] old = spriteLists[list];
		Sprite[] grown = new Sprite[old.length + 1];
		System.arraycopy(old, 0, grown, 0, old.length);
		grown[old.length] = sprite;
		spriteLists[list] = grown;
	}

	public void removeSprite(int list, int index) {
		Sprite[] old = spriteLists[list];
		Sprite[] shrunk = new Sprite[old.length - 1];
		System.arraycopy(old, 0, shrunk, 0, index);
		System.arraycopy(old, index + 1, shrunk, index, old.length - index - 1);
		spriteLists[list] = shrunk;
	}

	private static boolean isSolid(int kind) {
		return kind == 1 || kind == 3 || kind == 4;
	}

	/** Outside the map only the left and right sides are walls. */
	private boolean solidAt(int col, int row) {
		if (col < 0 || col >= cols) {
			return true;
		}
		return row >= 0 && row < rows && isSolid(getTile(col, row));
	}

	private int floorAt(int col, int row) {
		if (col < 0 || col >= cols || row < 0 || row >= rows) {
			return 0;
		}
		return getTile(col, row);
	}

	private static int cell(int px, int size) {
		return px >= 0 ? px / size : (px + 1) / size - 1;
	}

	/** The sprites of lists 0 and 1, other than s, whose box 1 is stood on (collisionFlags[1] set). */
	private Sprite[] surfaces(Sprite s) {
		Sprite[] found = new Sprite[spriteLists[0].length + spriteLists[1].length];
		int n = 0;
		for (int l = 0; l < 2; l++) {
			for (int i = 0; i < spriteLists[l].length; i++) {
				Sprite o = spriteLists[l][i];
				if (o != s && o.strip.collisionFlags[1] != 0) {
					found[n++] = o;
				}
			}
		}
		Sprite[] result = new Sprite[n];
		System.arraycopy(found, 0, result, 0, n);
		return result;
	}

	/**
	 * Moves the sprite by its velocity against the map, box box (box 0 for -1) leading. Solid
	 * tiles stop it on every side, floors of kind 2 only from above, and the box 1 of list 0 and
	 * 1 sprites whose collisionFlags[1] is set from above; with solid they stop it sideways too.
	 * Stopped vertically, velY becomes 0; a sprite that is not pushable just moves. Bits: 1 head, 2 on the ground, 4 left, 8 right, 0x80
	 * a sprite stopped it, 0x100 it ran into a sprite sideways.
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
		ImageStrip b = s.strip;
		int w = b.getWidth(box);
		int h = b.getHeight(box);
		int top = s.y + b.getOffsetY(box);
		int dx = (s.fixedX + s.velX >> 6) - s.x;
		if (dx != 0) {
			int left = s.x + b.getOffsetX(box);
			int edge = dx > 0 ? left + w - 1 : left;
			int reach = edge + dx;
			int step = dx > 0 ? 1 : -1;
			int c1 = cell(reach, tileW);
			for (int c = cell(edge + step, tileW); c != c1 + step; c += step) {
				boolean wall = false;
				for (int r = cell(top, tileH); r <= cell(top + h - 1, tileH); r++) {
					wall |= solidAt(c, r);
				}
				if (wall) {
					reach = dx > 0 ? c * tileW - 1 : (c + 1) * tileW;
					result |= dx > 0 ? 8 : 4;
					break;
				}
			}
			Sprite[] others = surfaces(s);
			for (int i = 0; i < others.length; i++) {
				Sprite o = others[i];
				int ol = o.x + o.strip.getOffsetX(1);
				int or = ol + o.strip.getWidth(1) - 1;
				int ot = o.y + o.strip.getOffsetY(1);
				if (top > ot + o.strip.getHeight(1) - 1 || top + h - 1 < ot) {
					continue;
				}
				if (dx > 0 && edge < ol && reach >= ol || dx < 0 && edge > or && reach <= or) {
					result |= 0x100;
					if (solid) {
						reach = dx > 0 ? ol - 1 : or + 1;
						result |= 0x80 | (dx > 0 ? 8 : 4);
					}
				}
			}
			if (reach == edge + dx) {
				s.setPosition(s.fixedX + s.velX, s.fixedY);
			} else {
				s.setPosition(s.x + reach - edge << 6, s.fixedY);
			}
		}
		int dy = (s.fixedY + s.velY >> 6) - s.y;
		int left = s.x + b.getOffsetX(box);
		if (dy > 0) {
			int edge = top + h - 1;
			int reach = edge + dy;
			for (int r = cell(edge, tileH) + 1; r <= cell(reach, tileH); r++) {
				boolean floor = false;
				for (int c = cell(left, tileW); c <= cell(left + w - 1, tileW); c++) {
					int kind = floorAt(c, r);
					floor |= isSolid(kind) || kind == 2;
				}
				if (floor) {
					reach = r * tileH - 1;
					result |= 2;
					break;
				}
			}
			Sprite[] others = surfaces(s);
			for (int i = 0; i < others.length; i++) {
				Sprite o = others[i];
				int ol = o.x + o.strip.getOffsetX(1);
				int ot = o.y + o.strip.getOffsetY(1);
				if (left <= ol + o.strip.getWidth(1) - 1 && left + w - 1 >= ol && edge < ot && reach >= ot) {
					reach = ot - 1;
					result |= 2 | 0x80;
				}
			}
			if ((result & 2) != 0) {
				s.setPosition(s.fixedX, s.y + reach - edge << 6);
				s.velY = 0;
			} else {
				s.setPosition(s.fixedX, s.fixedY + s.velY);
			}
		} else if (dy < 0) {
			int reach = top + dy;
			for (int r = cell(top, tileH) - 1; r >= cell(reach, tileH); r--) {
				boolean ceiling = false;
				for (int c = cell(left, tileW); c <= cell(left + w - 1, tileW); c++) {
					ceiling |= isSolid(floorAt(c, r));
				}
				if (ceiling) {
					s.setPosition(s.fixedX, s.y + (r + 1) * tileH - top << 6);
					s.velY = 0;
					return result | 1;
				}
			}
			s.setPosition(s.fixedX, s.fixedY + s.velY);
		} else {
			s.setPosition(s.fixedX, s.fixedY + s.velY);
		}
		return result;
	}

	/**
	 * Whether the box covers a solid cell of the map: mask bit 1 walls (kind 1), bit 2 blocks (3
	 * and 4). With flag, a sprite that is not collidable hits nothing.
	 */
	public boolean hitsWall(Sprite s, int box, int mask, boolean flag) {
		if (flag && !s.collidable) {
			return false;
		}
		int left = s.x + s.strip.getOffsetX(box);
		int top = s.y + s.strip.getOffsetY(box);
		for (int r = cell(top, tileH); r <= cell(top + s.strip.getHeight(box) - 1, tileH); r++) {
			for (int c = cell(left, tileW); c <= cell(left + s.strip.getWidth(box) - 1, tileW); c++) {
				int kind = floorAt(c, r);
				if ((mask & 1) != 0 && kind == 1 || (mask & 2) != 0 && (kind == 3 || kind == 4)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean collidesWith(Sprite s, int box, Sprite[] list, int otherBox, boolean flag) {
		for (int i = 0; i < list.length; i++) {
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
		return al < bl + b.strip.getWidth(boxB) && bl < al + a.strip.getWidth(boxA) && at < bt + b.strip.getHeight(boxB)
				&& bt < at + a.strip.getHeight(boxA);
	}

	/** Paints the map and the visible sprites through views[0]; a sprite hit flashes white. */
	public void paint(Graphics g) {
		Viewport v = views[0];
		g.setClip(v.screenX, v.screenY, v.width, v.height);
		Resources.fillRect(g, v.screenX, v.screenY, v.width, v.height, 0x203048);
		int ox = v.screenX - v.left;
		int oy = v.screenY - v.top;
		for (int r = Math.max(0, v.top / tileH); r <= Math.min(rows - 1, (v.top + v.height) / tileH); r++) {
			for (int c = Math.max(0, v.left / tileW); c <= Math.min(cols - 1, (v.left + v.width) / tileW); c++) {
				int kind = getTile(c, r);
				int x = ox + c * tileW;
				int y = oy + r * tileH;
				if (kind == 2) {
					Resources.fillRect(g, x, y, tileW, 4, TILE_COLORS[2]);
				} else if (kind >= 6) {
					Resources.fillRect(g, x + 3, y + 3, tileW - 6, tileH - 6, TILE_COLORS[kind]);
				} else if (kind > 0) {
					Resources.fillRect(g, x, y, tileW, tileH, TILE_COLORS[kind]);
					g.setColor(0);
					g.drawRect(x, y, tileW - 1, tileH - 1);
				}
			}
		}
		int[] order = { 0, 1, 2, 5, 3, 4, 6 };
		for (int l = 0; l < order.length; l++) {
			Sprite[] list = spriteLists[order[l]];
			for (int i = 0; i < list.length; i++) {
				Sprite s = list[i];
				if (!s.visible) {
					continue;
				}
				int x = ox + s.x + s.offsetX;
				int y = oy + s.y + s.offsetY;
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
		g.setClip(0, 0, 4096, 4096);
	}
}

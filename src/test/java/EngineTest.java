/*
 * Checks the engine's rules by calling Stage, Sprite, Input and Popup directly rather than through
 * the game loop. Before each test, Harness.start brings up the emulator (once per JVM), and test
 * level 22 is loaded into a new Stage. Sprites are placed with setPosition in 1/64-pixel units
 * (the shifts by 6), while x, y and the asserts read whole pixels. setTile takes a tile, then a
 * column and a row, each 16 pixels. moveSprite returns a bit mask: the asserts read 2 as grounded,
 * 4 and 8 as blocked left and right, 0x80 as held by an item, and 0x100 as running into an item
 * from the side.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** The rules the game rests on: movement and collision, animation, keys, the dialog. */
public class EngineTest {
	private Stage stage;

	@Before
	public void loadTestLevel() throws Exception {
		Harness.start();
		stage = new Stage();
		stage.loadLevel(22);
	}

	/** A 16x16 block of template 2 with its top-left corner at x - 8, y - 8. */
	private Sprite block(int x, int y) {
		Sprite s = Stage.sprites[2].spawnCopy();
		s.setPosition(x << 6, y << 6);
		return s;
	}

	@Test
	public void movingStopsOnGroundWallsAndCeilings() {
		Sprite s = block(40, 200);
		s.velY = 30 << 6;
		// The box's bottom starts at 207 and the floor's top row at 272 (row 17 × 16). At 30
		// pixels a call it reaches 237, then 267, and the third call is cut short at 271.
		int bits = stage.moveSprite(s, 1, false);
		assertEquals("two passes a tick until it lands", 0, bits);
		bits = stage.moveSprite(s, 1, false);
		bits |= stage.moveSprite(s, 1, false);
		assertEquals("on the ground", 2, bits & 2);
		assertEquals("bottom on the floor's top edge", 17 * 16 - 1, s.y + 7);
		assertEquals(0, s.velY);

		// Tile 1 at column 5, row 16 has its left edge at x 80, so a box moving right stops with
		// its right edge at 79, which is x 72.
		stage.setTile(1, 5, 16);
		s.velX = 40 << 6;
		s.velY = 0;
		bits = stage.moveSprite(s, 1, false);
		assertEquals("blocked on the right", 8, bits & 12);
		assertEquals(5 * 16 - 1, s.x + 7);
		// At x 76 the box spans 68 to 83, already 4 pixels inside column 5; moveSprite pushes it
		// back to x 72 and still reports the right-side block.
		s.setPosition(76 << 6, s.fixedY);
		s.velX = 8 << 6;
		assertEquals("a box reaching into a wall is put back out", 8, stage.moveSprite(s, 1, false) & 12);
		assertEquals(5 * 16 - 1, s.x + 7);
		s.velX = -60 << 6;
		// From x 30, a 60-pixel step left would end at -30; the map's left edge holds the box's
		// left side at 0, so x is 8.
		s.setPosition(30 << 6, s.fixedY);
		assertEquals("the map's left side is a wall", 4, stage.moveSprite(s, 1, false) & 4);
		assertEquals(8, s.x);

		// Tile 1 at column 0, row 13 spans y 208 to 223, so a rising head stops at y 224 and the
		// upward speed is zeroed.
		stage.setTile(1, 0, 13);
		s.velX = 0;
		s.velY = -60 << 6;
		stage.moveSprite(s, 1, false);
		assertEquals("a head stops at a solid tile", 14 * 16, s.y - 8);
		assertEquals(0, s.velY);

		// With pushable off, moveSprite returns 0, although the same downward move would otherwise
		// cross the floor at 272.
		s.pushable = false;
		s.velY = 60 << 6;
		assertEquals("a sprite that is not pushable passes", 0, stage.moveSprite(s, 1, false));
	}

	@Test
	public void aThinFloorHoldsFromAboveOnly() {
		// The box starts at y 232 to 247, under the thin floor in row 13 (208 to 223). Rising 40
		// puts it at 192 to 207, through the floor. Falling 20 is then stopped with its bottom
		// still at 207.
		Sprite s = block(360, 240);
		s.velY = -40 << 6;
		stage.moveSprite(s, 1, false);
		assertEquals("jumps up through it", 200, s.y);
		s.velY = 20 << 6;
		assertEquals(2, stage.moveSprite(s, 1, false) & 2);
		assertEquals("lands on top", 13 * 16 - 1, s.y + 7);
	}

	@Test
	public void itemsAreStoodOnAndSolidMoversStopAtThem() {
		// The item at 100, 264 spans 92 to 107 and 256 to 271. s, falling 60 from 200, is stopped
		// with its bottom at 255, and the mask is exactly 2 | 0x80.
		Sprite item = block(100, 264);
		stage.addSprite(1, item);
		Sprite s = block(100, 200);
		s.velY = 60 << 6;
		assertEquals("lands on the item", 0x82, stage.moveSprite(s, 1, false));
		assertEquals(255, s.y + 7);

		// The mover's box, 62 to 77, moving 20 reaches 82 to 97 and crosses the item's left edge
		// at 92. With the last argument false, only 0x100 is set. With true, it stops with its
		// right edge at 91 and 0x80 and 8 are set as well.
		Sprite walker = block(70, 264);
		walker.velX = 20 << 6;
		assertEquals("runs into it but passes", 0x100, stage.moveSprite(walker, 1, false) & 0x18c);
		Sprite thrown = block(70, 264);
		thrown.velX = 20 << 6;
		assertEquals("a solid mover stops", 0x188, stage.moveSprite(thrown, 1, true) & 0x18c);
		assertEquals(91, thrown.x + 7);
		// Clears flag 1 of the item's collision flags; with it off, the same thrown move from x 70
		// no longer sets 0x80.
		item.strip.collisionFlags[1] = 0;
		thrown.setPosition(70 << 6, thrown.fixedY);
		assertEquals("an item whose surface is off is no obstacle", 0, stage.moveSprite(thrown, 1, true) & 0x80);
	}

	@Test
	public void boxesOverlapOnlyWhenCollidableIfAsked() {
		// a spans x 92 to 107. b at 115 spans 107 to 122, sharing column 107, so they overlap; at
		// 116 it starts at 108 and the edges only touch. With the last argument true, a
		// non-collidable b never overlaps; with false, the flag is ignored.
		Sprite a = block(100, 100);
		Sprite b = block(115, 100);
		assertTrue(Stage.overlaps(a, 0, b, 0, true));
		b.setPosition(116 << 6, 100 << 6);
		assertFalse("edges that only touch", Stage.overlaps(a, 0, b, 0, false));
		b.setPosition(110 << 6, 100 << 6);
		b.collidable = false;
		assertTrue(Stage.overlaps(a, 0, b, 0, false));
		assertFalse(Stage.overlaps(a, 0, b, 0, true));
		// collidesWith skips the sprite being tested, so a list holding only a yields false.
		assertFalse("a sprite never collides with itself", stage.collidesWith(a, 0, new Sprite[] { a }, 0, false));
		// Tile 3 at column 6, row 6 covers 96 to 111 in both axes, inside a's box; hitsWall
		// reports it only while a is collidable.
		stage.setTile(3, 6, 6);
		assertTrue("a block is solid", stage.hitsWall(a, 0, 3, true));
		a.collidable = false;
		assertFalse(stage.hitsWall(a, 0, 3, true));
	}

	@Test
	public void animationsStepLoopAndEnd() {
		Sprite s = Stage.sprites[0];
		// In these asserts isAnimDone advances one frame per call. Five calls walk pose 24 from
		// frame 0 to 5, returning false; the sixth returns true and the frame stays at 5.
		s.setState(24, 0);
		for (int i = 0; i < 5; i++) {
			assertFalse(s.isAnimDone());
		}
		assertEquals("the grab shows frames 0 to 5", 5, s.frameTick);
		assertTrue(s.isAnimDone());
		assertEquals("and stays on the last", 5, s.frameTick);
		s.setState(16, 1);
		assertEquals(1, s.frameTick);
		// setPose with the pose already shown keeps frameTick, whereas setState sets it.
		s.setPose(16);
		assertEquals("the same pose keeps its frame", 1, s.frameTick);
		// Frame 3 is the last of pose 4, since a single step wraps it to 0.
		s.setState(4, 3);
		s.step();
		assertEquals("loops", 0, s.frameTick);
	}

	@Test
	public void turningMirrorsTheBoxes() {
		// Records box 0's edges and probe 2's offset before turning. The check is that setAnim(2)
		// mirrors them around x - 0.5: with x 100, a box from 90 to 105 becomes 94 to 109.
		Sprite s = Stage.sprites[0].spawnCopy();
		s.setPosition(100 << 6, 100 << 6);
		int left = s.x + s.strip.getOffsetX(0);
		int right = left + s.strip.getWidth(0) - 1;
		int front = s.strip.getOffsetX(2);
		s.setAnim(2);
		assertEquals(2, s.facing);
		assertEquals("edges swap about x - 0.5", 2 * s.x - 1 - right, s.x + s.strip.getOffsetX(0));
		assertEquals(2 * s.x - 1 - left, s.x + s.strip.getOffsetX(0) + s.strip.getWidth(0) - 1);
		assertTrue("the grab probe is in front again", s.strip.getOffsetX(2) < 0 && front > 0);
		assertEquals(s.strip.getOffsetX(0), s.offsetX);
		// A second setAnim(2) turns back to facing 0. The copy then turns alone, and s's probe
		// keeps its first offset, so a copy's turn does not change s's boxes.
		s.setAnim(2);
		assertEquals(0, s.facing);
		Sprite copy = s.spawnCopy();
		copy.setAnim(2);
		assertEquals("a copy turns its own boxes", front, s.strip.getOffsetX(2));
	}

	@Test
	public void keysAreDownForATickAndUpOnRelease() {
		Input.scene = new MenuScreen();
		Harness.press(Harness.RIGHT);
		Harness.ticks(1);
		// One tick after the press the key reads as pressed and held; the next tick it is only
		// held; after release and a tick it reads released and not held.
		assertTrue(Input.isPressed(32832));
		assertTrue(Input.isHeldKey(32832));
		assertTrue(Input.isPressed(-1));
		Harness.ticks(1);
		assertFalse("down only in the tick after the press", Input.isPressed(32832));
		assertTrue(Input.isHeldKey(32832));
		Harness.release(Harness.RIGHT);
		Harness.ticks(1);
		assertTrue(Input.isReleased(32832));
		assertFalse(Input.isHeldKey(32832));
		// A press followed by Input.clear before any tick is dropped, so no key reads as pressed.
		Harness.press('*');
		Input.clear();
		Harness.ticks(1);
		assertFalse(Input.isPressed(-1));
	}

	@Test
	public void theDialogShowsItsLineThenWaitsForAPress() {
		// With "abcdef", the first three isDone calls each show two more characters. The fourth
		// finds all six shown but no press, so all four return false; after the FIRE tap the fifth
		// returns true.
		Popup dialog = new Popup(1, 216, 60, -1, 0, 0, 2);
		dialog.setText("abcdef");
		Input.clear();
		assertFalse(dialog.isDone());
		assertFalse(dialog.isDone());
		assertFalse("shown two characters a call", dialog.isDone());
		assertFalse("all shown, no press yet", dialog.isDone());
		Harness.tap(Harness.FIRE);
		assertTrue(dialog.isDone());

		dialog.setText("a long line of text");
		// A press while the line is still being shown first completes it (false); the next call,
		// with no new tap, returns true.
		Harness.tap(Harness.RIGHT);
		assertFalse("a press first shows the whole line", dialog.isDone());
		assertTrue(dialog.isDone());

		// Paints a 60-wide popup into a Graphics that records each drawn string. Joined, the
		// strings lose only the spaces at the breaks, and the 26-letter word is split across lines
		// as well.
		Popup narrow = new Popup(1, 60, 100, -1, 0, 0, 0);
		narrow.setText("one two abcdefghijklmnopqrstuvwxyz");
		final java.util.List<String> drawn = new java.util.ArrayList<String>();
		narrow.paint(new Graphics() {
			public void setClip(int x, int y, int w, int h) {
			}

			public void setColor(int rgb) {
			}

			public void setFont(Font font) {
			}

			public void drawString(String text, int x, int y, int anchor) {
				drawn.add(text);
			}
		}, 0, 0);
		assertTrue("broken within the word too", drawn.size() > 2);
		assertEquals("every letter shown", "one twoabcdefghijklmnopqrstuvwxyz", String.join("", drawn));
	}
}

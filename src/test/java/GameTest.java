/*
 * Drives the game screen only through Harness key presses and ticks, then reads the player, the
 * stage and GameScreen's statics. Each test calls Harness.play, which sets the world and stage, 3
 * lives, 4 extras and 0 coins, opens screen 6 and skips the opening dialog. The asserts read the
 * player's ints[0] as its state: 1 standing, 4 crouching, 2048 carrying, 8192 crouched while
 * carrying. Sprite lists are 1 for items, 2 for enemies, 4 for thrown and bonus sprites, and 5 for
 * shots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * What a player does on the game screen, with keys on the test levels 22, 23 and 24
 * (src/test/resources/levels).
 */
public class GameTest {
	@Before
	public void start() throws Exception {
		Harness.start();
	}

	@Test
	public void walksJumpsAndCrouches() throws Exception {
		Harness.play(22);
		Sprite player = Harness.player();
		int x = player.x;
		int y = player.y;
		// hold runs 11 ticks, with the key released before the last. The player ends 30 pixels on,
		// and five more idle ticks move it no further.
		Harness.hold(Harness.RIGHT, 10);
		assertEquals(x + 30, player.x);
		Harness.ticks(5);
		assertEquals("stops when the key comes up", 1, player.ints[0]);
		assertEquals(x + 30, player.x);
		// Holding UP for six ticks lifts the player more than 40 pixels; 30 ticks later it is back
		// at the same y.
		Harness.hold(Harness.UP, 6);
		assertTrue("rises", player.y < y - 40);
		Harness.ticks(30);
		assertEquals("lands where it jumped", y, player.y);
		assertEquals(1, player.ints[0]);
		Harness.press(Harness.DOWN);
		Harness.ticks(8);
		assertEquals("crouches", 4, player.ints[0]);
		// Releasing DOWN leaves state 4 in place; only a direction key, here one tick of RIGHT,
		// returns it to 1.
		Harness.release(Harness.DOWN);
		Harness.ticks(8);
		assertEquals("stays down until a direction is pressed", 4, player.ints[0]);
		Harness.hold(Harness.RIGHT, 1);
		Harness.ticks(8);
		assertEquals(1, player.ints[0]);
	}

	@Test
	public void picksUpCarriesAndThrowsABlock() throws Exception {
		Harness.play(22);
		Stage stage = Harness.stage();
		Sprite player = Harness.player();
		// Column 8 starts at x 128 and holds tile 3 in row 16, the block this walk stops against
		// at x 122.
		Harness.hold(Harness.RIGHT, 30);
		assertEquals("the block tile stops the walk", 122, player.x);
		assertEquals(3, stage.getTile(8, 16));
		// Holding FIRE beside the block empties its tile and puts one block sprite in list 4.
		Harness.hold(Harness.FIRE, 10);
		assertEquals("the tile is lifted off the map", 0, stage.getTile(8, 16));
		assertEquals("carrying", 2048, player.ints[0]);
		assertEquals(1, stage.spriteLists[4].length);
		Sprite block = stage.spriteLists[4][0];
		Harness.tap(Harness.FIRE);
		// The thrown block has state 2 and velX 768, which is 12 whole pixels after the shift by
		// 6; within 30 more ticks it has left list 4.
		Harness.ticks(2);
		assertEquals("thrown", 2, block.ints[0]);
		assertEquals(768, block.velX);
		Harness.ticks(30);
		assertEquals("flown off the screen", 0, stage.spriteLists[4].length);
		assertEquals(1, player.ints[0]);
	}

	@Test
	public void picksUpCoinsLivesAndExtras() throws Exception {
		Harness.play(22);
		// Overwrites the block at column 8, row 16 so the walk right is not stopped there; later
		// tests do the same.
		Harness.stage().setTile(-1, 8, 16);
		// Starting from 1 life, the first life pickup adds one and a later one fills all three.
		GameScreen.lives = 1;
		Harness.hold(Harness.RIGHT, 80);
		assertEquals("two coins and a ten", 12, GameScreen.coins);
		assertEquals("a life, then all three", 3, GameScreen.lives);
		assertEquals("an extra", 5, GameScreen.extras);
		assertEquals(0, Harness.stage().getTile(17, 16));
	}

	@Test
	public void fiftyCoinsSendTheBonusThatGivesAnExtra() throws Exception {
		Harness.play(22);
		Stage stage = Harness.stage();
		stage.setTile(-1, 8, 16);
		Harness.hold(Harness.RIGHT, 90);
		// Jumps while still walking right to get onto the thin floor, then lets the player settle.
		Harness.press(Harness.UP);
		Harness.hold(Harness.RIGHT, 10);
		Harness.release(Harness.UP);
		Harness.ticks(10);
		// Sets coins one short of 50 and places tile 6 in the walk's path at column 23, row 12.
		// Collecting it makes 50, which wraps to 0 and sends a bonus sprite in state 6.
		GameScreen.coins = 49;
		stage.setTile(6, 23, 12);
		Harness.hold(Harness.RIGHT, 3);
		assertEquals("50 wraps to 0", 0, GameScreen.coins);
		Sprite bonus = stage.spriteLists[4][0];
		assertEquals("the bonus flies in", 6, bonus.ints[0]);
		int extras = GameScreen.extras;
		// Waits up to 200 ticks while the bonus keeps state 6, jumping for two ticks whenever it
		// is within 40 pixels of the player horizontally.
		for (int i = 0; i < 200 && bonus.ints[0] == 6; i++) {
			Harness.ticks(1);
			if (Math.abs(bonus.x - Harness.player().x) < 40) {
				Harness.hold(Harness.UP, 2);
			}
		}
		assertEquals("caught from the thin floor", extras + 1, GameScreen.extras);
	}

	@Test
	public void dropsThroughAThinFloorCarryingALightItem() throws Exception {
		Harness.play(22);
		Sprite player = Harness.player();
		Harness.stage().setTile(-1, 8, 16);
		Harness.hold(Harness.RIGHT, 90);
		Harness.press(Harness.UP);
		Harness.hold(Harness.RIGHT, 10);
		Harness.release(Harness.UP);
		Harness.ticks(10);
		// y 196 is on the thin floor and 260 is on the ground. A tap of DOWN drops the player
		// through while state 2048 stays, so the item is still carried.
		assertEquals("on the thin floor", 196, player.y);
		Harness.hold(Harness.RIGHT, 7);
		Harness.hold(Harness.FIRE, 10);
		assertEquals("carrying the item", 2048, player.ints[0]);
		Harness.tap(Harness.DOWN);
		Harness.ticks(30);
		assertEquals("dropped to the ground", 260, player.y);
		assertEquals(2048, player.ints[0]);
	}

	@Test
	public void anEnemyHurtsAndAThrownBlockDefeatsIt() throws Exception {
		Harness.play(23);
		Stage stage = Harness.stage();
		// Eight ticks right reach the block, which FIRE lifts; after 20 more ticks list 2 holds
		// the one walker.
		Harness.hold(Harness.RIGHT, 8);
		Harness.hold(Harness.FIRE, 10);
		assertEquals(2048, Harness.player().ints[0]);
		Harness.ticks(20);
		assertEquals(1, stage.spriteLists[2].length);
		Sprite walker = stage.spriteLists[2][0];
		Harness.press(Harness.DOWN);
		Harness.ticks(8);
		assertEquals("crouched with the block", 8192, Harness.player().ints[0]);
		// The throw from a crouch hits the walker. The asserts show it moved to the item list with
		// data[5] at 1.
		Harness.tap(Harness.FIRE);
		Harness.release(Harness.DOWN);
		Harness.ticks(20);
		assertEquals("stunned at 1 health, it becomes an item", 1, stage.spriteLists[1].length);
		assertEquals(walker, stage.spriteLists[1][0]);
		assertEquals(1, walker.data[5]);

		// A second run of level 23 with the block tile overwritten, so the player can walk into
		// the walker.
		Harness.play(23);
		Harness.stage().setTile(-1, 5, 16);
		// Steps right one tick at a time, at most 60 times, and stops as soon as a life is lost.
		for (int i = 0; i < 60 && GameScreen.lives == 3; i++) {
			Harness.hold(Harness.RIGHT, 1);
		}
		assertEquals("touching it costs a life", 2, GameScreen.lives);
	}

	@Test
	public void aHopShooterFiresOneShotThatFliesAtItsOwnSpeed() throws Exception {
		Harness.play(24);
		Stage stage = Harness.stage();
		// Waits up to 300 ticks for the first shot, then checks it moves left 6 pixels in a tick,
		// which is 384 shifted right by 6.
		for (int i = 0; i < 300 && stage.spriteLists[5].length == 0; i++) {
			Harness.ticks(1);
		}
		assertEquals("one shot in list 5", 1, stage.spriteLists[5].length);
		Sprite shot = stage.spriteLists[5][0];
		int x = shot.x;
		Harness.ticks(1);
		assertEquals("384/64 px a tick", x - 6, shot.x);
	}

	@Test
	public void losingAllLivesFliesBackInWhileExtrasRemainThenGameOver() throws Exception {
		GameScreen game = Harness.play(23);
		Sprite player = Harness.player();
		Harness.stage().setTile(-1, 5, 16);
		GameScreen.lives = 1;
		// Walking into the enemy with 1 life left brings lives to 0. Sixty ticks later an extra
		// has been spent (4 to 3) and lives are back to 3.
		for (int i = 0; i < 60 && GameScreen.lives == 1; i++) {
			Harness.hold(Harness.RIGHT, 1);
		}
		assertEquals(0, GameScreen.lives);
		Harness.ticks(60);
		assertEquals("an extra is used", 3, GameScreen.extras);
		assertEquals("lives refill", 3, GameScreen.lives);
		// FIRE is held 60 ticks and 30 idle ticks follow; then the player reads as standing and
		// can walk left again.
		Harness.press(Harness.FIRE);
		Harness.ticks(60);
		Harness.release(Harness.FIRE);
		Harness.ticks(30);
		assertEquals("landed and playing again", 1, player.ints[0]);
		int x = player.x;
		Harness.hold(Harness.LEFT, 5);
		assertTrue("walks", player.x < x);

		game = Harness.play(23);
		Harness.stage().setTile(-1, 5, 16);
		// With no extras and 1 life, the next hit ends the game: state goes from 0 to 3, and a
		// FIRE tap then brings the menu.
		GameScreen.extras = 0;
		GameScreen.lives = 1;
		for (int i = 0; i < 200 && game.state == 0; i++) {
			Harness.hold(Harness.RIGHT, 1);
		}
		assertEquals("game over", 3, game.state);
		Harness.tap(Harness.FIRE);
		Harness.ticks(1);
		assertTrue(Input.scene instanceof MenuScreen);
	}

	@Test
	public void pausesAndQuitsWithTheSoftKeys() throws Exception {
		GameScreen game = Harness.play(22);
		Sprite player = Harness.player();
		// SOFT_RIGHT toggles pause (state 1), and ten ticks of RIGHT leave the player in place
		// while paused.
		Harness.tap(Harness.SOFT_RIGHT);
		assertEquals("paused", 1, game.state);
		int x = player.x;
		Harness.hold(Harness.RIGHT, 10);
		assertEquals("the world stands still", x, player.x);
		Harness.tap(Harness.SOFT_RIGHT);
		assertEquals(0, game.state);
		// SOFT_LEFT opens the quit prompt (state 2). SOFT_RIGHT there returns to play, while
		// SOFT_LEFT a second time leaves for the menu on the next tick.
		Harness.tap(Harness.SOFT_LEFT);
		assertEquals("the quit prompt", 2, game.state);
		Harness.tap(Harness.SOFT_RIGHT);
		assertEquals("stay", 0, game.state);
		Harness.tap(Harness.SOFT_LEFT);
		Harness.tap(Harness.SOFT_LEFT);
		Harness.ticks(1);
		assertTrue("leave to the menu", Input.scene instanceof MenuScreen);
	}

	@Test
	public void theDevicePausesARunningGame() throws Exception {
		GameScreen game = Harness.play(22);
		// The canvas being hidden pauses a running game (state 1); showing it again clears
		// isHidden.
		Input.instance.hideNotify();
		assertTrue(Input.isHidden());
		assertEquals(1, game.state);
		Input.instance.showNotify();
		assertFalse(Input.isHidden());
	}

	@Test
	public void theExitWinsTheStageAndPastTheLastWorldTheMenuReturns() throws Exception {
		Harness.play(22);
		Harness.stage().setTile(-1, 8, 16);
		// Records 3 and 4 hold the Continue world and stage, read as world × 10 + stage in
		// PlaythroughTest. There world 1 is the last, so winning level 22 returns to the menu and
		// clears both records.
		Input.setRecord(3, 1);
		Input.setRecord(4, 5);
		// Holds RIGHT for up to 300 ticks until the exit is reached; replay returns true once the
		// level or the scene changes.
		boolean won = Harness.replay("R:300");
		assertTrue(won);
		Harness.ticks(1);
		assertTrue(Input.scene instanceof MenuScreen);
		assertEquals("Continue is cleared", 0, Input.getRecord(3));
		assertEquals(0, Input.getRecord(4));
	}

	@Test
	public void theCameraFollowsRightAndNeverBack() throws Exception {
		Harness.play(22);
		Harness.stage().setTile(-1, 8, 16);
		Viewport view = Harness.stage().views[0];
		assertEquals(0, view.left);
		// After 80 ticks the view has scrolled over 100 pixels and keeps its left edge 96 pixels
		// (within 4) behind the player's x.
		Harness.hold(Harness.RIGHT, 60);
		Harness.ticks(20);
		int left = view.left;
		assertTrue(left > 100);
		assertEquals("the player is kept 2/5 in", Harness.player().x - 96, left, 4);
		// Walking left never scrolls back: left is unchanged, and the player is held where box 0's
		// left edge meets view.left.
		Harness.hold(Harness.LEFT, 60);
		assertEquals(left, view.left);
		assertEquals("the view's edge stops the player", left - Harness.player().strip.getOffsetX(0), Harness.player().x);
	}
}

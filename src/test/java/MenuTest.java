/*
 * Opens the menu (screen 2) before each test with records 0 to 4 zeroed, then moves through it
 * with taps and reads its private fields by reflection. Taps that change lists are followed by 40
 * ticks before the next key. The items array holds menu ids, named by the asserts: 1 New game, 2
 * Continue, 3 Level select, 4 Help, 5 About, 6 Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** What the menu does, with the keys a player presses. */
public class MenuTest {
	private MenuScreen menu;

	@Before
	public void openMenu() throws Exception {
		Harness.start();
		for (int i = 0; i < 5; i++) {
			Input.setRecord(i, 0);
		}
		menu = (MenuScreen) Harness.show(2);
		// Harness starts the emulator once per JVM, so the menu can come up still on its list from
		// an earlier test.
		if (((Byte) Harness.field(menu, "currentMenu")).intValue() != 0) {
			// back from the list to the title, as a player would
			Harness.ticks(40);
			Harness.tap(Harness.SOFT_RIGHT);
			Harness.ticks(40);
		}
	}

	private int selected() throws Exception {
		return ((Byte) Harness.field(menu, "selectedIndex")).intValue();
	}

	private byte[] items() throws Exception {
		return ((byte[][]) Harness.field(menu, "menus"))[1];
	}

	private void open() {
		Harness.tap(Harness.RIGHT);
		Harness.ticks(40);
	}

	@Test
	public void anyKeyOpensTheMenuAndTheSelectionWraps() throws Exception {
		assertEquals(0, ((Byte) Harness.field(menu, "currentMenu")).intValue());
		// Any key, here RIGHT, moves from the title (currentMenu 0) to the list (1).
		open();
		assertEquals(1, ((Byte) Harness.field(menu, "currentMenu")).intValue());
		assertEquals("New game, Help, About, Exit", "[1, 4, 5, 6]", java.util.Arrays.toString(items()));
		// Up from index 0 wraps to 3, the last of four items; '8' then moves down as DOWN does.
		Harness.tap(Harness.UP);
		assertEquals("up from the first wraps to the last", 3, selected());
		Harness.tap(Harness.DOWN);
		assertEquals(0, selected());
		Harness.tap('8');
		assertEquals(1, selected());
	}

	@Test
	public void newGameStartsTheFirstStage() throws Exception {
		// World 1 and 1 life are set first to show that New game resets them to level 0, 3 lives
		// and 4 extras, opening with the dialog (mode 1).
		GameScreen.worldIndex = 1;
		GameScreen.lives = 1;
		open();
		Harness.choose(menu, 1);
		Harness.ticks(1);
		assertTrue(Input.scene instanceof GameScreen);
		assertEquals(0, Harness.level());
		assertEquals(3, GameScreen.lives);
		assertEquals(4, GameScreen.extras);
		assertEquals("the opening dialog", 1, GameScreen.mode);
		assertTrue("its text starts inside its box", ((Integer) Harness.field(Input.scene, "textOffset")).intValue() >= 0);
	}

	@Test
	public void helpScrollsAndAboutShowsAndBackReturns() throws Exception {
		open();
		// Help is state 1 with a scrolling popup: 300 ticks of DOWN reach the end, and five more
		// leave scroll where it was.
		Harness.choose(menu, 4);
		Harness.ticks(1);
		assertEquals(Byte.valueOf((byte) 1), Harness.field(menu, "state"));
		Popup help = (Popup) Harness.field(menu, "popup");
		Harness.press(Harness.DOWN);
		Harness.ticks(300);
		Harness.release(Harness.DOWN);
		int end = ((Integer) Harness.field(help, "scroll")).intValue();
		assertTrue("scrolled down", end > 0);
		Harness.hold(Harness.DOWN, 5);
		assertEquals("stops at the last line", end, ((Integer) Harness.field(help, "scroll")).intValue());
		// SOFT_RIGHT closes a popup back to state 0; About is state 2, and its popup has anchor 3.
		Harness.tap(Harness.SOFT_RIGHT);
		Harness.ticks(40);
		assertEquals(Byte.valueOf((byte) 0), Harness.field(menu, "state"));
		Harness.choose(menu, 5);
		Harness.ticks(1);
		assertEquals(Byte.valueOf((byte) 2), Harness.field(menu, "state"));
		assertEquals(3, ((Popup) Harness.field(menu, "popup")).anchor);
		Harness.tap(Harness.SOFT_RIGHT);
		Harness.ticks(40);
		assertEquals(Byte.valueOf((byte) 0), Harness.field(menu, "state"));
	}

	@Test
	public void continueResumesTheSavedStageAfterARestart() throws Exception {
		// Wins level 22 through its exit as if it were world 1, stage 3, so level 14 is saved
		// along with the lives, extras and coins at that point.
		Harness.play(22);
		Harness.stage().setTile(-1, 8, 16);
		// the stage played as world 1, stage 3: its exit saves world 1, stage 4
		GameScreen.worldIndex = 1;
		GameScreen.stageIndex = 3;
		GameScreen.lives = 2;
		assertTrue(Harness.replay("R:300"));
		Harness.ticks(1);
		assertEquals(14, Harness.level());
		// the emulator closed and started again: the records come back from the record store
		for (int i = 0; i < 5; i++) {
			Input.setRecord(i, 0);
			Input.setStat(i % 3, (byte) 0);
		}
		// Only load brings the zeroed records and stats back, so the values below come from the
		// record store.
		Input.load();
		menu = (MenuScreen) Harness.show(2);
		open();
		// Continue (id 2) leads the list once a stage is saved, and restores the lives 3, extras 5
		// and coins 12 held at the exit.
		assertEquals("Continue first", 2, items()[0]);
		Harness.choose(menu, 2);
		Harness.ticks(1);
		assertTrue(Input.scene instanceof GameScreen);
		assertEquals(14, Harness.level());
		assertEquals("a life and then all three", 3, GameScreen.lives);
		assertEquals("an extra", 5, GameScreen.extras);
		assertEquals("two coins and a ten", 12, GameScreen.coins);
	}

	@Test
	public void levelSelectOpensOnceTheFirstWorldIsDone() throws Exception {
		// Record 2 at 1 adds Level select (id 3) between New game and Help.
		Input.setRecord(2, 1);
		menu = (MenuScreen) Harness.show(2);
		open();
		assertEquals("[1, 3, 4, 5, 6]", java.util.Arrays.toString(items()));
		Harness.choose(menu, 3);
		Harness.ticks(1);
		// Level select is state 5; SOFT_RIGHT returns to state 0.
		assertEquals(Byte.valueOf((byte) 5), Harness.field(menu, "state"));
		Harness.tap(Harness.SOFT_RIGHT);
		Harness.ticks(40);
		assertEquals("back to the list", Byte.valueOf((byte) 0), Harness.field(menu, "state"));
		Harness.choose(menu, 3);
		Harness.ticks(1);
		// With record 2 at 1, LEFT from level 0 wraps to 10 and RIGHT goes back to 0. FIRE then
		// starts level 10 with 3 lives.
		Harness.tap(Harness.LEFT);
		assertEquals("down from 0 wraps to the first stage of world 1", 10, menu.level);
		Harness.tap(Harness.RIGHT);
		assertEquals(0, menu.level);
		Harness.tap(Harness.LEFT);
		Harness.tap(Harness.FIRE);
		Harness.ticks(1);
		assertEquals(10, Harness.level());
		assertEquals(3, GameScreen.lives);
	}

	@Test
	public void theMenuPlaysOneTrackUntilTheScreenChanges() throws Exception {
		// Two ticks start the menu's music. After 100 more, the music field still holds the same
		// object, so it was not restarted; showing the game screen stops it.
		Harness.ticks(2);
		assertTrue(Input.isMusicPlaying());
		Object track = Harness.field(Input.instance, "music");
		Harness.ticks(100);
		assertSame("started once and playing on", track, Harness.field(Input.instance, "music"));
		Harness.show(6);
		assertFalse("the game stops it", Input.isMusicPlaying());
	}
}

/*
 * Loads solutions.txt into a map from level number to key script and marks the game finished.
 * Then, for each level 0 to 19, it opens the menu, goes to Level select, steps right to the level
 * and plays its script with Harness.replay. After each win it checks where the game went and what
 * Continue holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Once the game has been finished, Level select opens each of the 20 levels, and each is won by
 * its recorded key script (src/test/resources/solutions.txt): the stage after it loads and is
 * saved for Continue, or after the last the game returns to the menu with Continue cleared.
 */
public class PlaythroughTest {
	@Test
	public void everyLevelOpensFromLevelSelectAndIsWon() throws Exception {
		Harness.start();
		Map<Integer, String> solutions = new HashMap<Integer, String>();
		BufferedReader in = new BufferedReader(
				new InputStreamReader(getClass().getResourceAsStream("/solutions.txt"), "UTF-8"));
		// Each non-blank line is a level number, one space, then the script; a line without a
		// space makes substring throw.
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().length() > 0) {
				int space = line.indexOf(' ');
				solutions.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
			}
		}
		// Record 2 at 2 offers every level, where MenuTest shows 1 stopping at level 10.
		Input.setRecord(2, 2);
		for (int level = 0; level < 20; level++) {
			MenuScreen menu = (MenuScreen) Harness.show(2);
			Harness.tap(Harness.FIRE);
			Harness.ticks(40);
			Harness.choose(menu, 3);
			// Level select starts at 0, so level taps of RIGHT select it.
			for (int i = 0; i < level; i++) {
				Harness.tap(Harness.RIGHT);
			}
			Harness.tap(Harness.FIRE);
			Harness.ticks(1);
			assertTrue("level " + level + " starts", Input.scene instanceof GameScreen);
			assertEquals(level, Harness.level());
			assertEquals(3, GameScreen.lives);
			Harness.skipDialog();
			boolean won = Harness.replay(solutions.get(Integer.valueOf(level)));
			assertTrue("level " + level + " is won", won);
			Harness.ticks(1);
			// Level 19 is the last: winning it clears records 3 and 4 instead of saving a next
			// level.
			if (level < 19) {
				assertEquals(level + 1, Harness.level());
				// Records 3 and 4 hold world and stage, so a next level of 13 is saved as 1 and 3.
				assertEquals("saved for Continue", level + 1, Input.getRecord(3) * 10 + Input.getRecord(4));
			} else {
				assertTrue("after the last level the menu shows", Input.scene instanceof MenuScreen);
				assertEquals(0, Input.getRecord(3) + Input.getRecord(4));
			}
		}
	}
}

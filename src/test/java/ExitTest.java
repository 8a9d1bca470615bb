/*
 * Taps FIRE to open the menu list from the title and waits 40 ticks, then chooses item 6. One tick
 * later it checks that MIDletBridge no longer reports GameMIDlet as running.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit in the menu ends the MIDlet (this test class runs in a JVM of its own). */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Harness.start();
		MenuScreen menu = (MenuScreen) Harness.show(2);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
		Harness.tap(Harness.FIRE);
		Harness.ticks(40);
		Harness.choose(menu, 6);
		Harness.ticks(1);
		assertFalse("the emulator's launcher is back", MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}
}

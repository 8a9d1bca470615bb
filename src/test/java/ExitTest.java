import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit in the menu ends the MIDlet (this test class runs in a JVM of its own). */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Harness.start();
		MenuScreen menu = (MenuScreen) Harness.show(2);
		Harness.tap(Harness.FIRE);
		Harness.ticks(40);
		Harness.choose(menu, 6);
		Harness.ticks(1);
		assertFalse(Input.running);
	}
}

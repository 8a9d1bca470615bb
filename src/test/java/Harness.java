/*
 * Gives all tests one shared emulator and game. start boots it once; every other method drives
 * Input.instance directly, so ticks, key events and screen changes run on the test thread in the
 * order called. tap, hold and show end with ticks so that a step sees what they did. play, replay
 * and skipDialog build on these to enter a level, run a key script and pass a dialog. field reads
 * private state by reflection.
 */
import java.lang.reflect.Field;

/**
 * Starts the game in MicroEmulator without a window, stops its loop, and then runs its ticks one
 * at a time with keys pressed and released through the canvas, as a player's would be.
 */
final class Harness {
	/**
	 * Negative key codes as passed to keyPressed; digits and other characters are sent as their
	 * char codes instead.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	private Harness() {
	}

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			// Runs the emulator without a window, with an in-memory record store and the system
			// class loader, so the game's classes are the ones the tests reference.
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
			// Polls every 50 ms, at most 200 times (10 seconds), until the game has set its first
			// scene.
			for (int i = 0; i < 200 && Input.scene == null; i++) {
				Thread.sleep(50);
			}
			// Clearing running stops the game's own loop; the pause gives its thread time to see
			// the flag before the tests call step themselves.
			Input.running = false;
			Thread.sleep(300);
		}
		// Runs on every call, so each test starts with no keys down even though the emulator is
		// shared.
		Input.clear();
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			// One game tick, with 50 as the elapsed time.
			Input.instance.step(50);
		}
	}

	static void press(int key) {
		Input.instance.keyPressed(key);
	}

	static void release(int key) {
		Input.instance.keyReleased(key);
	}

	/** Presses and releases the key before the next tick. */
	static void tap(int key) {
		press(key);
		release(key);
		ticks(1);
	}

	/**
	 * Holds for n ticks, then releases and runs one more tick: n + 1 in all.
	 */
	static void hold(int key, int n) {
		press(key);
		ticks(n);
		release(key);
		ticks(1);
	}

	/** Asks for a screen and runs the tick that shows it. */
	static Scene show(int screen) {
		Input.setScreen(screen);
		ticks(1);
		return Input.scene;
	}

	/** The level being played, world * 10 + stage. */
	static int level() {
		return GameScreen.worldIndex * 10 + GameScreen.stageIndex;
	}

	/** Presses on through the dialog that opens a stage. */
	static void skipDialog() {
		// Taps FIRE while GameScreen.mode is 1, up to 400 times.
		for (int i = 0; i < 400 && GameScreen.mode == 1; i++) {
			tap(FIRE);
		}
	}

	private static int code(char c) {
		switch (c) {
		case 'R':
			return RIGHT;
		case 'L':
			return LEFT;
		case 'U':
			return UP;
		case 'D':
			return DOWN;
		case 'F':
			return FIRE;
		}
		// Any other character, such as '8', is sent as its own char code.
		return c;
	}

	/**
	 * Plays steps "KEYS:n", each holding the keys (R, L, U, D, F, digits; W none) for n ticks, and
	 * stops once the level is left. True if the level was left.
	 */
	static boolean replay(String script) {
		int start = level();
		String[] steps = script.trim().split("\\s+");
		for (int s = 0; s < steps.length; s++) {
			// A step without a colon makes indexOf return -1 and substring throw. The step's keys
			// are pressed in order and released after its n ticks.
			String keys = steps[s].substring(0, steps[s].indexOf(':'));
			int n = Integer.parseInt(steps[s].substring(steps[s].indexOf(':') + 1));
			for (int k = 0; k < keys.length(); k++) {
				press(code(keys.charAt(k)));
			}
			for (int i = 0; i < n; i++) {
				ticks(1);
				// Checked after every tick. On a level change or a scene other than GameScreen,
				// Input.clear drops the keys still down instead of releasing them one by one.
				if (level() != start || !(Input.scene instanceof GameScreen)) {
					Input.clear();
					return true;
				}
			}
			for (int k = 0; k < keys.length(); k++) {
				release(code(keys.charAt(k)));
			}
		}
		return false;
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, so a superclass's fields are not
		// found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static Sprite player() throws Exception {
		return (Sprite) field(Input.scene, "player");
	}

	static Stage stage() throws Exception {
		return (Stage) field(Input.scene, "stage");
	}

	/** Moves the menu's selection down to the item with the given id and chooses it. */
	static void choose(MenuScreen menu, int item) throws Exception {
		byte[][] menus = (byte[][]) field(menu, "menus");
		// At most ten moves down, each followed by ten ticks; FIRE is tapped whether or not the
		// item was reached.
		for (int i = 0; i < 10; i++) {
			byte selected = ((Byte) field(menu, "selectedIndex")).byteValue();
			if (menus[1][selected] == item) {
				break;
			}
			tap(DOWN);
			ticks(10);
		}
		tap(FIRE);
	}

	/** Starts level n of the test levels under src/test/resources/levels, with 3 lives and 4 extras. */
	static GameScreen play(int n) {
		// For n = 22 this sets world 2, stage 2.
		GameScreen.worldIndex = (byte) (n / 10);
		GameScreen.stageIndex = (byte) (n % 10);
		GameScreen.lives = 3;
		GameScreen.extras = 4;
		GameScreen.coins = 0;
		// Screen 6 is the game screen.
		GameScreen game = (GameScreen) show(6);
		skipDialog();
		ticks(8);
		return game;
	}
}

/*
 * Runs the game on one thread that ticks about every 50 ms. Each tick first applies a pending
 * screen change or restart, then takes a snapshot of the keys gathered by the event callbacks,
 * then drives the current Scene. Scenes call setScreen, restart and setMenuState, and these take
 * effect at the start of the next step rather than at once. Records and stats live in static
 * arrays: load reads them at start, and save writes them to a single record store entry. Only one
 * looping music Player exists at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and its loop, and the state the whole game shares: keys, the current screen, the
 * saved records and the music. Screen changes asked for inside update take effect between ticks.
 */
public final class Input extends GameCanvas implements Runnable, PlayerListener {
	/**
	 * A 50 ms tick gives about 20 ticks a second.
	 */
	private static final int tickMs = 50;
	/** '*', '#', up, down, left, right, the left and right soft keys, fire. */
	private static final int[] keyCodes = { 42, 35, -1, -2, -3, -4, -6, -7, -5 };

	static Input instance;
	private static MIDlet midlet;
	static Scene scene;
	static volatile boolean running;
	private static int tick;
	private static boolean hidden;
	/**
	 * -1 means no change is waiting. setScreen sets it, and applyPending uses it and resets it.
	 */
	private static int pendingScreen = -1;
	private static boolean pendingRestart;
	/**
	 * The percent that setProgress paints when the pending restart is applied.
	 */
	private static int restartProgress;

	// Keys, one bit each: down now, and gone down or up since the last tick.
	private static int heldKeys;
	private static int downSince;
	private static int upSince;
	/**
	 * pressed and released are copies of downSince and upSince taken in step, so they hold for a
	 * single tick. A key that goes down and up between two ticks shows in both.
	 */
	private static int pressed;
	private static int released;

	/**
	 * save and load lay these out as five ints followed by the three stat bytes, 23 bytes in all;
	 * stats default to 3, 4, 0 when nothing is loaded.
	 */
	private static int[] records = new int[5];
	private static byte[] stats = { 3, 4, 0 };

	private static volatile Player music;
	private static boolean musicFailed;

	private Input() {
		super(false);
		this.setFullScreenMode(true);
	}

	/**
	 * A second call returns at once, so startApp after a pause keeps the same loop and state.
	 * pendingScreen 2 makes the first step build the menu, and step applies it before it touches
	 * the scene, which is still null.
	 */
	static void start(MIDlet owner) {
		if (instance != null) {
			return;
		}
		midlet = owner;
		instance = new Input();
		Display.getDisplay(owner).setCurrent(instance);
		Resources.setArea(instance.getWidth(), instance.getHeight());
		load();
		running = true;
		pendingScreen = 2;
		new Thread(instance).start();
	}

	static void stop() {
		running = false;
		stopMusic();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			this.step((int) (now - last));
			last = now;
			// The loop sleeps for whatever is left of the 50 ms: a tick that took 30 ms sleeps 20,
			// and one that took 70 ms still sleeps 1.
			long wait = tickMs - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One tick: screen changes, the keys since the last tick, then the scene's frame, update and paint. */
	void step(int elapsedMs) {
		// Only screen 0 returns true. After any other change the new scene is updated and painted
		// in this same tick.
		if (applyPending()) {
			return;
		}
		// Locks the canvas that keyPressed and keyReleased lock, so no key event lands between the
		// copy and the reset.
		synchronized (this) {
			pressed = downSince;
			released = upSince;
			downSince = 0;
			upSince = 0;
		}
		scene.onFrame(elapsedMs);
		scene.update();
		scene.paint(this.getGraphics());
		this.flushGraphics();
		tick++;
	}

	/** Makes the screen change asked for since the last tick; true when the MIDlet has ended. */
	private static boolean applyPending() {
		// A screen change drops any pending restart.
		if (pendingScreen >= 0) {
			int screen = pendingScreen;
			pendingScreen = -1;
			pendingRestart = false;
			stopMusic();
			// A screen number other than 0, 2 or 6 keeps the old scene, but still stops the music
			// and clears the keys.
			switch (screen) {
			case 0:
				running = false;
				midlet.notifyDestroyed();
				return true;
			case 2:
				scene = new MenuScreen();
				break;
			case 6:
				scene = new GameScreen();
				break;
			}
			// Clearing the keys stops a key held during the old screen from counting as a press on
			// the new one.
			clear();
		} else if (pendingRestart) {
			pendingRestart = false;
			// The cast needs the current scene to be a GameScreen, so restart belongs only on the
			// game screen.
			setProgress(restartProgress);
			((GameScreen) scene).reset();
		}
		return false;
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (this) {
			heldKeys |= bit;
			// heldKeys follows the key's live state, while downSince stays set until the next step
			// reads it.
			downSince |= bit;
		}
	}

	protected void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (this) {
			heldKeys &= ~bit;
			upSince |= bit;
		}
	}

	/** Bits 0-9 the digits, 10-18 the keys of keyCodes. */
	static int keyBit(int keyCode) {
		// The digits map directly, so '5' (53) is bit 5, value 32. Fire (-5) is index 8, which
		// gives 1 << 18. Unknown codes give 0 and change nothing.
		if (keyCode >= 48 && keyCode <= 57) {
			return 1 << (keyCode - 48);
		}
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == keyCode) {
				return 1 << (10 + i);
			}
		}
		return 0;
	}

	protected void hideNotify() {
		hidden = true;
		if (scene != null) {
			scene.hideNotify();
		}
	}

	protected void showNotify() {
		hidden = false;
		if (scene != null) {
			scene.showNotify();
		}
	}

	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean isHeldKey(int mask) {
		return (heldKeys & mask) != 0;
	}

	public static boolean isReleased(int mask) {
		return (released & mask) != 0;
	}

	/** True while the game is hidden, from hideNotify to showNotify. */
	public static boolean isHidden() {
		return hidden;
	}

	public static void clear() {
		heldKeys = 0;
		downSince = 0;
		upSince = 0;
		pressed = 0;
		released = 0;
	}

	public static int getTick() {
		return tick;
	}

	public static void setScreen(int screen) {
		pendingScreen = screen;
	}

	public static void setMenuState(int state) {
		// The cast needs the menu to be the current scene.
		MenuScreen menu = (MenuScreen) scene;
		menu.setState(state);
		menu.refreshPopup();
	}

	public static void restart(int progress) {
		pendingRestart = true;
		restartProgress = progress;
	}

	/** Paints the loading bar at once. */
	public static void setProgress(int percent) {
		// Draws at once from the caller's thread, outside step. The bar is 160 px wide at the
		// middle of the area, so 50 percent fills 80 px.
		Graphics g = instance.getGraphics();
		clearScreen(g, 0xFF000000);
		int x = Resources.originX + 40;
		int y = Resources.originY + (Resources.height >> 1);
		Resources.fillRect(g, x, y, Resources.width - 80, 8, 0xFF404040);
		Resources.fillRect(g, x, y, (Resources.width - 80) * percent / 100, 8, 0xFFFFC000);
		instance.flushGraphics();
	}

	public static void clearScreen(Graphics g, int argb) {
		resetClip(g);
		// Fills the whole canvas, not just the 240x320 area.
		Resources.fillRect(g, 0, 0, instance.getWidth(), instance.getHeight(), argb);
	}

	/** Lets the whole canvas be drawn on again. */
	static void resetClip(Graphics g) {
		// Popup and Stage set narrower clips, and this undoes them.
		g.setClip(0, 0, instance.getWidth(), instance.getHeight());
	}

	public static int getRecord(int i) {
		return records[i];
	}

	public static void setRecord(int i, int value) {
		records[i] = value;
	}

	public static byte getSavedStat(int i) {
		return stats[i];
	}

	public static void setStat(int i, byte value) {
		stats[i] = value;
	}

	/** Writes the records and stats to the record store "save". */
	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < records.length; i++) {
				out.writeInt(records[i]);
			}
			out.write(stats);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			// The first save adds the record, which is record 1 in a new store; later saves
			// overwrite record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// nothing saved; the game goes on
		}
	}

	static void load() {
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() > 0) {
				// Reads in the order save writes. A short record throws, and the values read
				// before that point keep their new contents.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < records.length; i++) {
					records[i] = in.readInt();
				}
				in.readFully(stats);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// a new game's records
		}
	}

	/** Plays track n, /music n .wav, in a loop. A track that failed to start is not tried again. */
	public static void playMusic(int n) {
		// After one failure no track is played again for the rest of the run, whichever number is
		// asked for.
		if (musicFailed) {
			return;
		}
		try {
			InputStream in = Input.class.getResourceAsStream("/music" + n + ".wav");
			music = Manager.createPlayer(in, "audio/x-wav");
			music.addPlayerListener(instance);
			// A loop count of -1 repeats the track without end.
			music.setLoopCount(-1);
			music.start();
		} catch (Exception e) {
			musicFailed = true;
			music = null;
		}
	}

	/** True from playMusic until stopMusic or the track's end. */
	public static boolean isMusicPlaying() {
		return music != null;
	}

	/** A track that ends has closed itself. */
	public void playerUpdate(Player player, String event, Object data) {
		// Comparing with music means an event from an older, closed player cannot clear a newer
		// track.
		if (player == music && END_OF_MEDIA.equals(event)) {
			music = null;
		}
	}

	public static void stopMusic() {
		if (music != null) {
			music.close();
			music = null;
		}
	}
}

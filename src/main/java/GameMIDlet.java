/*
 * Passes the MIDlet lifecycle to Input: startApp builds the canvas and its loop, and destroyApp
 * stops the loop and the music.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the canvas full screen and sets its loop going on the menu.
 */
public final class GameMIDlet extends MIDlet {
	protected void startApp() {
		Input.start(this);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Input.stop();
	}
}

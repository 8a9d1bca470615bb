/*
 * Input.applyPending creates the screens that implement this. Screen changes asked for during
 * update take effect before the next tick's onFrame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One screen driven by the loop in Input: each tick calls onFrame with the elapsed milliseconds,
 * then update, then paint. hideNotify and showNotify pass on the canvas's own.
 */
public interface Scene {
	void update();

	void paint(Graphics graphics);

	void hideNotify();

	void showNotify();

	void onFrame(int deltaMs);
}

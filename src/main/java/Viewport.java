/**
 * A window on the stage: width x height pixels shown at screenX, screenY, scrolled to left, top.
 */
public final class Viewport {
	public int width;
	public int height;
	public int screenX;
	public int screenY;
	public int left;
	public int top;
	private final Stage stage;

	Viewport(Stage stage) {
		this.stage = stage;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public void setOrigin(int x, int y) {
		screenX = x;
		screenY = y;
	}

	/** Scrolls to x, y, kept inside the map. */
	public void setPosition(int x, int y) {
		left = Math.max(0, Math.min(x, stage.width - width));
		top = Math.max(0, Math.min(y, stage.height - height));
	}
}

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
		this.width = w;
		this.height = h;
	}

	public void setOrigin(int x, int y) {
		this.screenX = x;
		this.screenY = y;
	}

	/** Scrolls to x, y, kept inside the map. */
	public void setPosition(int x, int y) {
		// Clamps the scroll so the view stays on the stage. With a stage 400 wide and a view 240
		// wide, x = 300 gives left 160 and x = -5 gives 0. A stage narrower than the view makes
		// the upper bound negative, and max then gives 0.
		this.left = Math.max(0, Math.min(x, this.stage.width - this.width));
		this.top = Math.max(0, Math.min(y, this.stage.height - this.height));
	}
}

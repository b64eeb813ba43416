import javax.microedition.lcdui.Canvas;

/**
 * Base of the simple full-screen canvases; it only keeps the position it was created at.
 */
abstract class Widget extends Canvas {
	/**
	 * Only stored here; this class never reads x or y itself.
	 */
	protected int x;
	protected int y;

	Widget(int x, int y) {
		this.x = x;
		this.y = y;
	}
}

/*
* Loading steps: lets the loading bar show between stages
*/

public final class Loader {

	/**
	 * Asks for a repaint and lets the paint run; the game thread holds the paint lock during a
	 * stage, so it does not wait for the paint.
	 */
	public static void step() {
		DCTriangle.requestRepaint();
		// A yield only offers the processor, so a stage may start before the bar is painted.
		Thread.yield();
	}
}

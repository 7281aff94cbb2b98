/*
 * Drives DCTriangle's frame loop through the canvas key handlers, with level 36 loaded before each
 * test. It checks that a key reaches an open message and that a release after releaseKeys leaves
 * no held key. It also checks that the right soft key pauses and the next key resumes without
 * being played, and that a pending action saves the next screen before leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LoopTest {

	@Before
	public void start() throws Exception {
		Phone.start();
		Phone.seen();
		Phone.level(36);
	}

	@Test
	public void keysGoFromTheCanvasToTheGame() throws Exception {
		DCTriangle.Screen canvas = (DCTriangle.Screen) Resources.canvas;
		GameScreen.showDialog(null, 58, null, 2);
		// 500 ms leaves the dialog fully open, so 5 closes it rather than completing its opening.
		GameScreen.addMessageTime(500);
		canvas.keyPressed(53);
		DCTriangle.frame();
		assertEquals("5 closes the message", 0, GameScreen.messageProgress);

		DCTriangle.releaseKeys();
		canvas.keyReleased(53);
		assertTrue("a forgotten key is not released", DCTriangle.keys.isEmpty());
	}

	@Test
	public void rightSoftKeyPausesAndAKeyResumes() throws Exception {
		DCTriangle.Screen canvas = (DCTriangle.Screen) Resources.canvas;
		canvas.keyPressed(-7);
		canvas.keyReleased(-7);
		DCTriangle.frame();
		// While paused there is no back buffer; the resuming frame makes one again.
		assertNull(GameScreen.backBuffer);
		canvas.keyPressed(53);
		DCTriangle.frame();
		assertNotNull(GameScreen.backBuffer);
		// State 0 is the standing car that Phone.land waits for, so the 5 that resumed did not
		// launch a jump.
		assertEquals("the key that resumes is not played", 0, ((Actor) Phone.get("playerCar")).state);
	}

	@Test
	public void aPendingActionLeavesForTheNextScreen() throws Exception {
		Progress.nextScreen = 4;
		DCTriangle.pendingAction = 1;
		DCTriangle.frame();
		assertEquals(0, DCTriangle.pendingAction);
		Progress.nextScreen = 0;
		Progress.load();
		assertEquals("saved before leaving", 4, Progress.nextScreen);
		// Leaving for another screen stops the loop; running is set back so later tests can play
		// on.
		Phone.carryOn();
	}
}

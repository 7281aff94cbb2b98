/*
 * Exercises level 45, with difficulty 0 and cheats on, through the shared emulator that Phone sets
 * up. It checks that the first start shows a hint, that the grid is rebased as the car climbs, and
 * that a bonus can be spent on a mid-air jump. It also checks that a fall or reaching the top ends
 * the run with a saved result, and that the star and pound cheats move ahead and add points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LongLevelTest {

	@Before
	public void start() throws Exception {
		// Phone.start returns at once after its first call, so every test shares one game, and its
		// fields keep their values between tests; each field these tests rely on is set here.
		Phone.start();
		Phone.seen();
		Progress.difficulty = 0;
		DCTriangle.cheatsEnabled = true;
	}

	@Test
	public void theFirstStartShowsItsHint() throws Exception {
		Progress.hints[12] = 0;
		Phone.level(45);
		Phone.tick(40);
		assertEquals(144, ((int[]) Phone.get("messageBounds"))[3]);
	}

	@Test
	public void climbingRebasesTheGridAndABonusBuysAJump() throws Exception {
		Phone.level(45);
		// jump(0) aims at the middle of the next platform and returns once the car stands again.
		while (GameScreen.segmentIndex < 4)
			Phone.jump(0);
		Phone.tick(1000);
		// After ten segments the cheat test sees 8 * 51, so each rebase at segments 4 and 8 adds 4
		// * 51 to this timer.
		assertEquals("every fourth segment moves the grid", 4 * 51, Phone.timers()[18]);
		while (GameScreen.segmentIndex < 7)
			Phone.jump(0);
		assertEquals("a bonus segment", 1, Phone.timers()[9]);
		Phone.tick(200);
		// This press launches the jump; the second press, 100 ms later and in mid-air, spends the
		// bonus.
		Phone.press(53);
		Phone.tick(100);
		Phone.press(53);
		assertEquals(0, Phone.timers()[9]);
		assertEquals(2, Phone.timers()[8]);
	}

	@Test
	public void aFallEndsTheRunWithItsResults() throws Exception {
		Phone.level(45);
		// The cheat test sees one # press score 12800 in 1/128 points, that is 100, so these two
		// give the 200 points checked in the results.
		Phone.press(35);
		Phone.press(35);
		Phone.fall();
		assertEquals(145, ((int[]) Phone.get("messageBounds"))[3]);
		// 500 ms leaves the message fully open, so 5 moves on to the results instead of completing
		// the opening.
		Phone.tick(500);
		Phone.press(53);
		assertEquals("200 points", 72, ((int[]) Phone.get("messageBounds"))[2]);
		assertEquals(64, ((int[]) Phone.get("messageBounds"))[3]);
		assertEquals("200", GameScreen.messageArgs[0]);
		// Zeroing the score before reloading shows that it came from the saved record.
		Progress.lastScore = 0;
		Progress.load();
		assertEquals(200, Progress.lastScore);
		Phone.tick(500);
		Phone.press(53);
		// A loadStage below 100 means a new load of the level has begun.
		assertTrue("5 starts a new run", GameScreen.loadStage < 100);
	}

	@Test
	public void reachingTheTopEndsTheRun() throws Exception {
		Phone.level(45);
		while (GameScreen.segmentIndex < Phone.last())
			Phone.press(42);
		// Up to 100 frames of 100 ms each wait for the end message to open.
		for (int n = 0; n < 100 && GameScreen.messageProgress == 0; n++)
			Phone.tick(100);
		assertEquals(146, ((int[]) Phone.get("messageBounds"))[3]);
		Phone.tick(500);
		Phone.press(53);
		assertEquals(63, ((int[]) Phone.get("messageBounds"))[3]);
		assertEquals("a time bonus of 2 a second under par", "200", GameScreen.messageArgs[9]);
		assertEquals(72, ((int[]) Phone.get("messageBounds"))[2]);
		assertEquals("the right soft key leaves", 3, Phone.leave());
	}

	@Test
	public void cheatsJumpAheadAndAddPoints() throws Exception {
		Phone.level(45);
		Phone.press(42);
		// One star press moves the car from segment 0 to 10, passing the rebases at 4 and 8.
		assertEquals(10, GameScreen.segmentIndex);
		assertEquals("passing the sparks of segment 6", 1, ((int[]) Phone.get("checkpointCounts"))[0]);
		assertEquals(8 * 51, Phone.timers()[18]);
		Phone.press(35);
		assertEquals(12800, Phone.get("score"));
		// A last frame paints the new state, where a fault would show.
		Phone.tick(40);
	}
}

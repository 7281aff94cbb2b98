/*
 * Checks Progress against the in-memory record store that Phone.start sets up. Values are flushed,
 * overwritten, then loaded, so each assertion reads what was saved. It also follows a hint through
 * states 0, 1 and 2, and checks that resetLevel clears the pending result and keeps only
 * carIndex's low four bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

	@Test
	public void theRecordIsReadBack() throws Exception {
		Phone.start();
		Progress.introShown[40] = true;
		Progress.hints[3] = 2;
		Progress.lastScore = 1234;
		// The car index packs 5 in the low four bits and 3 in the four above them, 5 | 48 = 53.
		Progress.carIndex = 5 | 3 << 4;
		Progress.resultPending = true;
		GameScreen.totals[2] = 7;
		GameScreen.topCombo = 9;
		Progress.flush();
		Progress.introShown[40] = false;
		Progress.hints[3] = 0;
		Progress.lastScore = 0;
		Progress.carIndex = 0;
		Progress.resultPending = false;
		GameScreen.totals[2] = 0;
		GameScreen.topCombo = 0;
		Progress.load();
		assertTrue(Progress.introShown[40]);
		assertEquals(2, Progress.hints[3]);
		assertEquals(1234, Progress.lastScore);
		assertEquals(5 | 3 << 4, Progress.carIndex);
		assertTrue(Progress.resultPending);
		assertEquals(7, GameScreen.totals[2]);
		assertEquals(9, GameScreen.topCombo);
	}

	@Test
	public void hintsShowOnceAndAreCommitted() throws Exception {
		Phone.start();
		Progress.hints[14] = 0;
		// newHint reports a new hint only once and marks it 1; commitHints then turns each 1 into
		// 2.
		assertTrue(Progress.newHint(14));
		assertEquals(1, Progress.hints[14]);
		assertFalse(Progress.newHint(14));
		Progress.commitHints();
		assertEquals(2, Progress.hints[14]);
		assertFalse(Progress.newHint(14));
	}

	@Test
	public void levelResetAndUpgrades() throws Exception {
		Phone.start();
		Progress.carIndex = 6 | 4 << 4;
		Progress.resultPending = true;
		Progress.resetLevel();
		// 6 | 4 << 4 is 70, and the reset keeps only the low four bits, 6.
		assertEquals(6, Progress.carIndex);
		assertFalse(Progress.resultPending);
		Progress.upgradeLevel = 1;
		assertEquals(100, Progress.upgradePercent(0));
		assertEquals(0, Progress.upgradePercent(1));
		// Upgrade level is shared game state, so it is set back for the other tests.
		Progress.upgradeLevel = 0;
	}
}

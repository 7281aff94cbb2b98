import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

	@Test
	public void theRecordIsReadBack() throws Exception {
		Phone.start();
		Progress.introShown[40] = true;
		Progress.saveData[3] = 2;
		Progress.lastScore = 1234;
		Progress.carIndex = 5 | 3 << 4;
		Progress.resultPending = true;
		GameScreen.totals[2] = 7;
		GameScreen.bestDistance = 9;
		Progress.flush();
		Progress.introShown[40] = false;
		Progress.saveData[3] = 0;
		Progress.lastScore = 0;
		Progress.carIndex = 0;
		Progress.resultPending = false;
		GameScreen.totals[2] = 0;
		GameScreen.bestDistance = 0;
		Progress.load();
		assertTrue(Progress.introShown[40]);
		assertEquals(2, Progress.saveData[3]);
		assertEquals(1234, Progress.lastScore);
		assertEquals(5 | 3 << 4, Progress.carIndex);
		assertTrue(Progress.resultPending);
		assertEquals(7, GameScreen.totals[2]);
		assertEquals(9, GameScreen.bestDistance);
	}

	@Test
	public void hintsShowOnceAndAreCommitted() throws Exception {
		Phone.start();
		Progress.saveData[14] = 0;
		assertTrue(Progress.hasAchievement(14));
		assertEquals(1, Progress.saveData[14]);
		assertFalse(Progress.hasAchievement(14));
		Progress.commitHints();
		assertEquals(2, Progress.saveData[14]);
		assertFalse(Progress.hasAchievement(14));
	}

	@Test
	public void levelResetAndUpgrades() throws Exception {
		Phone.start();
		Progress.carIndex = 6 | 4 << 4;
		Progress.resultPending = true;
		Progress.resetLevel();
		assertEquals(6, Progress.carIndex);
		assertFalse(Progress.resultPending);
		Progress.upgradeLevel = 1;
		assertEquals(100, Progress.upgradePercent(0));
		assertEquals(0, Progress.upgradePercent(1));
		Progress.upgradeLevel = 0;
	}
}

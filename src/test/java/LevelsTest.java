/*
 * Runs levels 36 to 45 through 40 ms Phone ticks, expecting loadStage to rise by 10 per tick up to
 * 100, then 50 more frames.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelsTest {

	@Test
	public void everyLevelLoadsAStageAFrameAndPaints() throws Exception {
		Phone.start();
		for (int level = 36; level <= 45; level++) {
			GameScreen.levelIndex = level;
			GameScreen.loadStage = 0;
			for (int stage = 10; stage <= 100; stage += 10) {
				Phone.tick(40);
				assertEquals(stage, GameScreen.loadStage);
			}
			for (int n = 0; n < 50; n++)
				Phone.tick(40);
		}
	}
}

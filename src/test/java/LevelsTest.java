import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelsTest {

	@Test
	public void everyLevelLoadsAndPaints() throws Exception {
		Phone.start();
		for (int level = 36; level <= 45; level++) {
			Phone.level(level);
			assertEquals(100, GameScreen.loadStage);
			for (int n = 0; n < 50; n++)
				Phone.tick(40);
		}
	}
}

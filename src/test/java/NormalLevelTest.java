/*
 * Plays the normal levels 36 to 40 with cheats off and difficulty, upgrades and saved bonus reset.
 * Most tests load a level with Phone.level, then play it with jump, fall and press, and read
 * private GameScreen fields by reflection. They cover skipping the intro, landing grades and
 * scoring, three falls, saving a finished run, checkpoint effects, hints, bonus jumps, how
 * messages open and close, cheat finishes, and whether the audio resources decode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;

public class NormalLevelTest {

	@Before
	public void start() throws Exception {
		Phone.start();
		Phone.seen();
		Progress.difficulty = 0;
		Progress.upgradeLevel = 0;
		Progress.savedBonus = 0;
		// LongLevelTest leaves cheats on, and the shared game carries that over, so it is switched
		// off here.
		DCTriangle.cheatsEnabled = false;
	}

	@Test
	public void theIntroFlyOverIsSkippedAndSaved() throws Exception {
		Progress.introShown[37] = false;
		Phone.level(37);
		// Phase 5 runs while the unseen intro plays; 5 skips it to phase 0 and records it as
		// shown.
		assertEquals(5, GameScreen.phase);
		Phone.press(53);
		assertEquals(0, GameScreen.phase);
		assertTrue(Progress.introShown[37]);
	}

	@Test
	public void landingsAreGradedAndScored() throws Exception {
		Phone.level(36);
		Phone.jump(0);
		assertEquals("perfect", 1, GameScreen.gradeCounts[2]);
		// Score is kept in 1/128 points: the first perfect landing gives 3 + combo 1 = 4, stored
		// as 512, and the second adds 3 + 2 = 5, for (4 + 5) << 7 = 1152.
		assertEquals("3 points and a combo of 1, in 1/128", 4 << 7, Phone.get("score"));
		Phone.jump(0);
		assertEquals((4 + 5) << 7, Phone.get("score"));
		// The offset is a percentage of the platform's half width right of its middle: 50 lands
		// halfway to the edge and is graded good.
		Phone.jump(50);
		assertEquals("good", 1, GameScreen.gradeCounts[1]);
		// At 110 the car still lands, as segment index 4 shows, but the landing is graded a miss.
		Phone.jump(110);
		assertEquals("a landing off the middle is graded a miss", 1, GameScreen.gradeCounts[0]);
		assertEquals(4, GameScreen.segmentIndex);
		assertEquals("the score bar fills with the points", Phone.get("score"), new Integer(GameScreen.barScore));
	}

	@Test
	public void threeFallsEndTheLevel() throws Exception {
		Phone.level(36);
		Phone.fall();
		// A fall counts in grade slot 3, and the car is set back standing on its platform.
		assertEquals(1, GameScreen.gradeCounts[3]);
		assertEquals("the car rises back", 0, ((Actor) Phone.get("playerCar")).state);
		Phone.fall();
		Phone.fall();
		assertEquals(3, GameScreen.phase);
		assertEquals(37, ((int[]) Phone.get("messageBounds"))[3]);
		// The message is given time to open fully, so the soft key acts on it rather than on the
		// opening.
		Phone.tick(500);
		Phone.press(-6);
		assertTrue("the left soft key retries", GameScreen.loadStage < 100);

		// A fresh load and three more falls reach the same end, this time left by the right soft
		// key.
		Phone.level(36);
		for (int n = 0; n < 3; n++)
			Phone.fall();
		assertEquals("the right soft key leaves", 4, Phone.leave());
	}

	@Test
	public void finishingSavesTheRun() throws Exception {
		Phone.level(36);
		// Zeroing this total first means the 7 checked after saving comes from this run alone.
		GameScreen.totals[2] = 0;
		while (GameScreen.segmentIndex < Phone.last())
			Phone.jump(0);
		assertEquals("under par", 8, Phone.timers()[5]);
		// Shifting by 7 turns 1/128 points into whole points, the unit the saved last score uses.
		int score = ((Integer) Phone.get("score")).intValue() >> 7;
		Phone.press(53);
		// A frame of no time handles the closing press, and the run is saved during it.
		Phone.tick(0);
		Progress.lastScore = 0;
		Progress.load();
		assertEquals(score, Progress.lastScore);
		assertEquals(1, Progress.nextScreen);
		assertTrue(Progress.resultPending);
		assertEquals(7, GameScreen.totals[2]);
		Phone.carryOn();
	}

	@Test
	public void checkpointsApplyTheirEffects() throws Exception {
		Phone.level(36);
		Phone.jump(0);
		Phone.jump(0);
		assertEquals("text only", 5, Phone.timers()[4]);
		// Level 36's checkpoint after two jumps sets these two timers and shows text only.
		assertEquals(1, Phone.timers()[5]);

		Phone.level(38);
		while (GameScreen.segmentIndex < 3)
			Phone.jump(0);
		assertEquals("sparks", 0, Phone.timers()[4]);
		assertEquals(1, ((int[]) Phone.get("checkpointCounts"))[0]);

		Phone.level(39);
		int limit = Phone.timers()[2];
		while (GameScreen.segmentIndex < 4)
			Phone.jump(0);
		// Passing level 39's sway checkpoint raises the sway by 10 percent, 57344 to 63078, and
		// lifts timer 2 by 9, capped at 32.
		assertEquals("sway", 57344 * 110 / 100, Phone.get("missSway"));
		assertEquals(Math.min(limit + 9, 32), Phone.timers()[2]);

		Phone.level(40);
		while (GameScreen.segmentIndex < 3)
			Phone.jump(0);
		// Level 40's boost raises top speed by 15 percent, 256 to 294, and sway speed by 10
		// percent to 281, and sets segment 3's data to 10000 / 115 = 86.
		assertEquals("boost", 256 * 115 / 100, Phone.get("maxSpeed"));
		assertEquals(256 * 110 / 100, Phone.get("swaySpeed"));
		assertEquals(10000 / 115, ((Actor[]) Phone.get("roadActors"))[3].getData()[1]);
	}

	@Test
	public void hintsShowOnce() throws Exception {
		Progress.hints[8] = 0;
		Progress.hints[1] = 0;
		Phone.level(36);
		Phone.tick(40);
		assertEquals(58, ((int[]) Phone.get("messageBounds"))[3]);
		Phone.tick(500);
		Phone.press(53);
		assertEquals(0, GameScreen.messageProgress);
		// Hint state 2 is the committed state that ProgressTest sees commitHints set, so the hint
		// is not shown again.
		assertEquals(2, Progress.hints[8]);
		Phone.jump(0);
		assertEquals("the first perfect landing", 52, ((int[]) Phone.get("messageBounds"))[3]);

		Phone.level(36);
		Phone.tick(40);
		// On replay both hints are committed, so no message opens.
		assertEquals(0, GameScreen.messageProgress);
	}

	@Test
	public void aBonusBuysAJumpInMidAir() throws Exception {
		// With upgrade level 1 a perfect landing earns a bonus that can buy a mid-air jump.
		Progress.upgradeLevel = 1;
		Phone.level(36);
		Phone.jump(0);
		assertEquals("a perfect landing adds a bonus", 1, Phone.timers()[9]);
		Phone.tick(200);
		Phone.press(53);
		Phone.press(53);
		// A press at once, while the car still climbs fast, leaves the bonus unspent; the press
		// 100 ms later spends it.
		assertEquals("refused while climbing fast", 1, Phone.timers()[9]);
		Phone.tick(100);
		Phone.press(53);
		assertEquals(0, Phone.timers()[9]);
		assertEquals(2, Phone.timers()[8]);
		assertFalse(((Actor) Phone.get("bonusJumpSprite")).flag);
	}

	@Test
	public void messagesGrowOpenAndShrinkAway() throws Exception {
		Phone.level(36);
		GameScreen.showDialog(null, 37, null, 1);
		Phone.tick(200);
		assertEquals(201, GameScreen.messageProgress);
		Phone.press(53);
		// After 200 ms the message is still opening at 201; a press completes the opening at 500,
		// and a second press closes it to 0.
		assertEquals("5 completes the opening", 500, GameScreen.messageProgress);
		Phone.press(53);
		assertEquals(0, GameScreen.messageProgress);
		Phone.tick(100);
		assertEquals(200, GameScreen.fadeTime);
	}

	@Test
	public void cheatsFinishTheLevel() throws Exception {
		DCTriangle.cheatsEnabled = true;
		Phone.level(36);
		Phone.press(35);
		// # finishes the level with half of its maximum score, while * gives the full maximum;
		// both are stored in 1/128 and shifted to whole points.
		assertEquals(GameScreen.maxScores[36] / 2 >> 7, Progress.lastScore);
		Phone.carryOn();
		DCTriangle.cheatsEnabled = true;
		Phone.level(36);
		Phone.press(42);
		assertEquals(GameScreen.maxScores[36] >> 7, Progress.lastScore);
		Phone.carryOn();
	}

	@Test
	public void musicAndSoundsArePlayable() throws Exception {
		// The music and sound resources decode as WAVE files through the standard Java Sound API.
		int[] ids = { 65539, 1, 2, 7, 9, 13, 14, 23 };
		for (int n = 0; n < ids.length; n++)
			assertEquals(AudioFileFormat.Type.WAVE, AudioSystem.getAudioFileFormat(
					new ByteArrayInputStream(Resources.loadData(ids[n]))).getType());
		// This machine has no audio device: the game plays on.
		DCTriangle.playMusic(65539, -1);
		Resources.playSound(9, 0);
		Resources.vibrate(100);
		DCTriangle.playMusic(-1, 1);
		Resources.stopSound();
	}
}

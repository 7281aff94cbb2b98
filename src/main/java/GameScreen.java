import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
* Main game screen, logic
*/

public final class GameScreen {

	public static boolean debugMode;
	private static Hashtable imageCache;
	private static Vector activeSprites;
	private static int rowHeight;
	public static Actor[] tracks;
	private static int screenTop;
	private static int screenWidth;
	public static int menuState; // dialog open progress, 500 when fully shown
	public static int fadeTime;
	public static TextRenderer messageBox;
	public static String[] messageArgs;
	public static Actor messageTitle; // sprite for message dialogs
	public static int[] messageBounds; // dialog size, text ids and music slot
	private static String[] helpLines;
	public static boolean helpVisible;
	private static int[] pointBuffer;
	/**
	 * Kept in 1/128 points; shown and saved as score >> 7.
	 */
	private static int score;
	public static TextStyle titleStyle;
	public static TextStyle plainStyle;
	public static TextStyle highlightStyle;
	public static TextStyle dimStyle;
	public static int levelIndex;
	private static int distanceMark;
	public static Image backBuffer;
	private static int randomSeed;
	private static Actor[] roadSprites;
	private static Actor[] roadActors;
	private static Actor[] carSprites;
	private static Image[] stripeImages;
	private static int accelRate;
	private static int brakeRate;
	private static int steerValue;
	private static int gripRate;
	/**
	 * Slots: 0 launch vertical speed (negative is up), 1 and 2 launch y and x, 3 time in the air,
	 * 4 horizontal speed, 5 and 6 the landing snap offset in pixels that drawPlayer fades out.
	 */
	private static int[] physicsState;
	private static int lastY;
	private static Actor playerCar;
	private static Actor smokeSprite;
	private static final int[][] sparkOffsets;
	private static final int[][][][] spriteBoxes;
	private static Actor[] wheelSprites;
	private static Image[] tileImages;
	/**
	 * 256 entries per turn, scaled to about 1024.
	 */
	private static short[] sineTable;
	private static int maxSpeed;
	private static int elapsedTicks;
	private static byte[][] tileData;
	private static byte[][] trackSegments;
	private static Actor[] hudSprites;
	private static boolean[] roadFlags;
	private static Image[] sheetImages;
	private static Image[][] frameImages;
	private static Image[] tileLookup;
	private static int firstVisible;
	private static byte[][] checkpoints;
	private static int[] statCounters;
	private static boolean[] hasBonus;
	private static String[][] helpTexts;
	public static int segmentIndex;
	private static Actor[] particles;
	private static int lastVisible;
	private static int lastVisibleY;
	private static int lapTimer;
	private static Actor bonusSprite;
	private static int bonusTimer;
	private static int comboCount;
	private static int bestCombo;
	private static int crashTimer;
	public static int speedStep;
	private static Actor[] panelSprites;
	public static int[] medalCounts;
	private static int pauseTimer;
	private static int scrollOffset;
	private static final int[] palette;
	public static int phase;
	public static int loadStage;
	public static int[] maxSpeeds;
	/**
	 * Shared slots: 0 speed percent, 1 score percent, 2 steer limit, 3 ground tileset (0 to 2), 4
	 * checkpoint effect in force, 5 and 6 help text index and its countdown, 8 jumps since leaving
	 * a platform, 9 bonus count (at most 99), 10 HUD redraw flag, 11 segment count used for grid
	 * rebasing, 12 and 13 scroll y from and to, 14 current scroll y, 15 and 16 scroll duration and
	 * elapsed, 17 cooldown after a landing, 18 and 19 grid origin x and y, 20 segment the last
	 * scroll ended on, 21 and 22 scroll x from and to, 23 current scroll x, 24 race clock, 25 par
	 * time.
	 */
	private static int[] timers;
	private static Actor flagSprite;
	private static Actor finishSprite;
	public static boolean redrawNeeded;
	private static int gridWidth;
	private static int gridHeight;
	private static byte[] gridCells;
	public static int[] totals;
	public static int totalDistance;
	public static int bestDistance;
	public static boolean loading; // true while loading
	private static final int[][] carLayouts;
	private static int bufferX;
	private static int bufferY;
	private static int bufferTileX;
	private static int bufferTileY;

	/**
	 * Pixel y of segment i's bottom edge; segments stack upward from the grid bottom. With
	 * gridHeight 40, rowHeight 11 and a 33 tile segment 0, yOfRow(1) = (440-33)/11*17 = 629.
	 */
	private static final int yOfRow(int i_0_) {
		int i_1_ = gridHeight * rowHeight;
		while (--i_0_ >= 0)
			i_1_ -= tileData[trackSegments[i_0_][0]].length;
		return i_1_ / rowHeight * 17;
	}

	private static final int xOfLane(int i_2_) {
		if (levelIndex == 45)
			return ((gridWidth - 13 - 12 + i_2_ * 3) * 17);
		return (gridWidth - 11) * 17 >> 1;
	}

	private static void startScroll(int i_3_, int i_4_) {
		int i_5_ = 170 - screenWidth;
		int i_6_ = xOfLane(i_4_) + i_5_;
		int i_7_ = timers[23];
		// -1 starts from the camera's current position.
		if (i_3_ != -1)
			i_7_ = xOfLane(i_3_) + i_5_;
		timers[21] = i_7_;
		timers[22] = i_6_;
		int i_8_ = yOfRow(i_4_) - screenTop;
		int i_9_ = timers[14];
		if (i_3_ != -1)
			i_9_ = yOfRow(i_3_) - screenTop;
		timers[12] = i_9_;
		timers[13] = i_8_;
		// Scrolls at 136 px per 1000 ticks, so 272 px takes 2000. The minimum of 1 keeps
		// updateScroll from dividing by zero.
		timers[15] = Math.max(Math.abs(i_8_ - i_9_) * 1000 / 136, 1);
		timers[16] = 0;
		updateScroll(1);
	}

	private static final void updateScroll(int i_10_) {
		int i_11_ = timers[12];
		int i_12_ = timers[13];
		timers[16] = Math.min(timers[16] + i_10_, timers[15]);
		// On arrival the grid is rebased only if the settled segment changed.
		if (timers[16] == timers[15]) {
			int i_13_ = timers[20];
			timers[20] = segmentIndex;
			if (i_13_ != timers[20])
				countRoad();
		}
		// The intro fly-over ends when its scroll arrives: the intro is marked shown and play
		// starts.
		if (timers[16] == timers[15] && phase == 5) {
			Progress.introShown[levelIndex] = true;
			setPhase(0);
		}
		if (levelIndex == 45) {
			int i_14_ = timers[21];
			int i_15_ = timers[22];
			pointBuffer[0] = i_15_;
			pointBuffer[1] = i_14_;
			pointBuffer[2] = i_15_;
			pointBuffer[3] = i_15_;
			timers[23] = smoothCurve((timers[16] << 12) / timers[15]);
			int i_16_ = timers[23];
			if (i_14_ <= i_15_)
				i_16_ = Math.max(Math.min(i_16_, i_15_), i_14_);
			else
				i_16_ = Math.max(Math.min(i_16_, i_14_), i_15_);
			timers[23] = i_16_;
		} else
			timers[23] = gridWidth * 17 - screenWidth >> 1;
		pointBuffer[0] = i_12_;
		pointBuffer[1] = i_11_;
		pointBuffer[2] = i_12_;
		pointBuffer[3] = i_12_;
		timers[14] = smoothCurve((timers[16] << 12) / timers[15]);
		int i_17_ = timers[14];
		if (i_11_ <= i_12_)
			i_17_ = Math.max(Math.min(i_17_, i_12_), i_11_);
		else
			i_17_ = Math.max(Math.min(i_17_, i_11_), i_12_);
		timers[14] = i_17_;
		// Adds shake, clamps to the grid in grid coordinates (timers[19] is the grid's y offset),
		// then resets scrollOffset to the shake actually applied.
		timers[14] += scrollOffset;
		timers[14] += timers[19];
		timers[14] = Math.max(timers[14], 0);
		timers[14] = Math.min(timers[14], gridHeight * 17 - screenTop);
		timers[14] -= timers[19];
		scrollOffset = timers[14] - i_17_;
	}

	// Catmull-Rom style curve through pointBuffer[0..3], t in 12-bit fixed point
	private static final int smoothCurve(int i_18_) {
		// updateScroll loads pointBuffer with target, start, target, target. t = 4096 then lands
		// exactly on the target, and the callers clamp any overshoot between start and target.
		int i_19_ = i_18_ * i_18_ >> 12;
		int i_20_ = i_19_ * i_18_ >> 12;
		return ((((-pointBuffer[0] + pointBuffer[2]) * i_18_ >> 12)
				+ (((pointBuffer[0] << 1) - 5 * pointBuffer[1] + (pointBuffer[2] << 2) - pointBuffer[3]) * i_19_ >> 12)
				+ ((-pointBuffer[0] + 3 * (pointBuffer[1] - pointBuffer[2]) + pointBuffer[3]) * i_20_ >> 12)) >> 1)
				+ pointBuffer[1];
	}

	public static final void initialize() {
		Font font = Font.getFont(32, 0, 8);
		Font font_21_ = Font.getFont(32, 1, 8);
		Font font_22_ = Font.getFont(32, 1, 0);
		titleStyle = new TextStyle(font_21_, 16777215, 4328962, true);
		plainStyle = new TextStyle(font, 0, 0, false);
		highlightStyle = new TextStyle(font_22_, 15260712, 3483403, true);
		dimStyle = new TextStyle(font, 0, 0, false);
		TextRenderer.setStyles(highlightStyle, titleStyle);
		if (tracks == null)
			tracks = new Actor[] {
					createSingle(262251), createSingle(131174) };
		// quarter sine wave by rotation, mirrored into a 256 entry table
		int i_23_ = 0;
		int i_24_ = 1024;
		int i_25_;
		// Rotates (cos, sin) = (1024, 0) by 25/1024 rad per step. 64 steps cover about 1.5625 rad,
		// near a quarter turn, so entries peak near 1024.
		for (i_25_ = 0; i_25_ < 64; i_25_++) {
			sineTable[i_25_] = (short) i_23_;
			i_24_ -= i_23_ * 25 >> 10;
			i_23_ += i_24_ * 25 >> 10;
		}
		for (/**/; i_25_ < 256; i_25_++) {
			// 64..127 mirror 63..0, so entry 64 equals entry 63. 128..255 negate the first half. A
			// full turn is 256 units.
			if (i_25_ < 128)
				sineTable[i_25_] = sineTable[63 - (i_25_ - 64)];
			else
				sineTable[i_25_] = (short) (-sineTable[i_25_ - 128]);
		}
	}

	/**
	 * Flag bit 0 picks the digit set. Bit 1 draws frame 11 before non-negative values; negatives
	 * get frame 12. Bit 2 shows frame 10 in place of leading zeros. Digits -1 sizes to the value;
	 * otherwise the value is capped at digits*10-1, so 10000 caps it at 99999. With graphics null
	 * nothing is drawn and only the width is returned.
	 */
	public static final int drawNumber(Graphics graphics, int i_26_, int i_27_,
			int i_28_, int i_29_, int i_30_) {
		int i_31_ = i_28_;
		Actor actor;
		int i_32_ = (actor = tracks[i_30_ & 1]).getWidth();
		if (i_26_ < 0) {
			if (graphics != null) {
				actor.setFrame(12);
				actor.drawAt(graphics, i_28_, i_29_);
			}
			i_28_ += i_32_;
			i_26_ = -i_26_;
		} else if ((i_30_ & 0x2) != 0) {
			if (graphics != null) {
				actor.setFrame(11);
				actor.drawAt(graphics, i_28_, i_29_);
			}
			i_28_ += i_32_;
		}
		if (i_27_ == -1) {
			for (i_27_ = 1; i_27_ * 10 <= i_26_; i_27_ *= 10) {
				/* empty */
			}
		}
		int i_33_ = i_26_;
		int i_34_;
		int i_35_ = i_34_ = Math.min(i_33_, i_27_ * 10 - 1);
		for (/**/; i_27_ != 0; i_27_ /= 10) {
			int i_36_ = i_35_ / i_27_;
			if (graphics != null) {
				actor.setFrame(i_36_);
				// With 10000 and 42, the divisors 10000, 1000 and 100 exceed 42 and show frame 10.
				// A value of 0 shows frame 10 for every digit.
				if ((i_30_ & 0x4) != 0 && (i_34_ == 0 || i_27_ > i_34_))
					actor.setFrame(10);
				actor.drawAt(graphics, i_28_, i_29_);
				i_35_ -= i_36_ * i_27_;
			}
			i_28_ += i_32_;
		}
		return i_28_ - i_31_;
	}

	private static final int rowPixels(int i_37_) {
		return tileData[trackSegments[i_37_][0]].length / rowHeight * 17;
	}

	private static final int roadSpeedFor(int i_38_) {
		// Only the current segment and the next two move. A kind 3 platform not yet in state 0's
		// partner state still moves at half speed; other kinds move only in state 1.
		if (i_38_ - segmentIndex >= 3)
			return 0;
		Actor actor;
		int i_39_ = (actor = roadActors[i_38_]).state;
		if (actor.kind == 3) {
			if (i_39_ == 0)
				return maxSpeed >> 1;
		} else if (i_39_ != 1)
			return 0;
		return maxSpeed;
	}

	public static final void reset() {
		if (loadStage >= 100)
			loadStage = 0;
		helpLines = null;
		helpTexts = null;
		closeMessage();
		fadeTime = 0;
		tileData = null;
		checkpoints = null;
		trackSegments = null;
		releaseImages();
		for (int i_40_ = 0; i_40_ < activeSprites.size(); i_40_++)
			((Actor) activeSprites.elementAt(i_40_)).flush();
		imageCache.clear();
		stripeImages = null;
		tileImages = null;
		if (!Actor.debugMode)
			sheetImages = null;
		frameImages = null;
		tileLookup = null;
		roadActors = null;
		activeSprites.removeAllElements();
	}

	public static final void saveOnExit() {
		loadStage = 0;
		Progress.flush();
	}

	private static void drawHud(Graphics graphics) {
		int[] metrics = panelSprites[3].getBounds(0);
		int centerX = screenWidth >> 1;
		int barStartX = metrics[0] + centerX;
		int barWidth = metrics[2];
		int fillEndX = barStartX + barWidth * speedStep / maxSpeeds[levelIndex];
		if (levelIndex != 45) {
			panelSprites[1].drawAt(graphics, centerX, 0);
			graphics.setClip(0, 0, fillEndX, screenTop);
			panelSprites[2].drawAt(graphics, centerX, 0);
			if (timers[10] == 1) {
				panelSprites[3].drawAt(graphics, centerX, 0);
				timers[10] = 0;
			}
			if (panelSprites[0].playing)
				graphics.setClip(0, 0, Math.min(barStartX + barWidth,
						fillEndX + panelSprites[0].getWidth()), screenTop);
			else
				graphics.setClip(0, 0, screenWidth, screenTop);
			panelSprites[0].drawAt(graphics, fillEndX, 0);
			graphics.setClip(0, 0, screenWidth, screenTop);
		}
		byte[] saveData = Progress.saveData;
		if (bonusUnlocked() && (levelIndex == 45 && saveData[6] == 2
				|| levelIndex != 45 && saveData[7] == 2)) {
			int[] coinStart = panelSprites[3].getBounds(2);
			panelSprites[4].drawAt(graphics, centerX + coinStart[0],
					coinStart[1]);
			int[] coinCount = panelSprites[3].getBounds(3);
			drawNumber(graphics, Math.min(99, timers[9]), -1,
					centerX + coinCount[0], coinCount[1], 3);
		}
		if (levelIndex == 45) {
			int[] bounds = panelSprites[3].getBounds(1);
			drawNumber(graphics, score >> 7, 10000, centerX + bounds[0],
					bounds[1], 1);
		}
	}

	private static final void accumulateSpeed(int i_41_) {
		if (levelIndex != 45) {
			// Adds the gain rounded down to a multiple of the step. A gain of 1000 gives step 3
			// and 333 groups, so 999.
			int i_43_ = Math.max(1, 1 * (i_41_ / 2) >> 7);
			i_43_ = Math.min(i_43_, 6);
			int i_44_ = i_41_ / i_43_;
			timers[10] = 1;
			speedStep += i_43_ * i_44_;
			clampSpeed(0);
		}
	}

	private static final void clampSpeed(int i_45_) {
		speedStep = Math.min(speedStep, maxSpeeds[levelIndex]);
		updateAll(panelSprites, i_45_);
		if (panelSprites[0].flag)
			updateHud(0, true);
	}

	public static final void loadMessages() {
		TextStyle style = titleStyle;
		int padding = screenWidth - 6;
		if (!helpVisible)
			helpLines = TextRenderer.wrapText(Resources.getString(55), style,
					padding);
		int[] keys = { 99, 100, 101, 102, 103, 104, 105, 106, 107 };
		helpTexts = new String[9][];
		for (int i_46_ = 0; i_46_ < 9; i_46_++)
			helpTexts[i_46_] = TextRenderer.wrapText(
					Resources.getString(keys[i_46_]), style, padding);
	}

	/**
	 * Runs one stage per call, then loadStage += 10; stage 80 does nothing. Stage 10 loads the
	 * track (levelIndex, segments, roadFlags, hasBonus) that stages 30, 40, 50 and 90 read, and
	 * stage 40 clears roadFlags.
	 */
	private static final void stepLoading() {
		loading = true;
		Loader.step();
		refreshSize();
		if (loadStage == 0) {
			pickTrack();
			Resources.vibrate(0);
			DCTriangle.playMusic(-1, 1);
			Progress.resetLevel();
			reset();
			distanceMark = 0;
			bestCombo = 0;
			pauseTimer = 0;
			statCounters = new int[7];
			segmentIndex = 0;
			lapTimer = 0;
			maxSpeed = 256;
			if (levelIndex == 45)
				maxSpeed = maxSpeed * 72 / 68;
			accelRate = 57344;
			brakeRate = 32768;
		} else if (loadStage == 10) {
			int i_47_ = 65536;
			// These must exist before loadTrack, which writes hasBonus.
			medalCounts = new int[4];
			hasBonus = new boolean[6];
			byte[] trackData = Resources.loadData(i_47_);
			loadTrack(trackData, levelIndex);
			timers[4] = 5;
			if (levelIndex != 45)
				timers[9] = Progress.savedBonus;
		} else if (loadStage == 20) {
			int[] variants = { 65590, 65597, 65598, 65599, 65600, 65601,
					65602 };
			int i_49_ = levelIndex == 45 ? random(variants.length)
					: Progress.carIndex;
			playerCar = spriteFrom(variants[i_49_]);
			if (levelIndex != 45) {
				if (i_49_ <= 2)
					smokeSprite = spriteFrom(65604);
				else if (i_49_ <= 4)
					smokeSprite = spriteFrom(65605);
				else
					smokeSprite = spriteFrom(65603);
			}
		} else if (loadStage == 30) {
			for (int i_50_ = 0; i_50_ < 9; i_50_++) {
				if (roadFlags[i_50_])
					loadSprites(i_50_);
			}
		} else if (loadStage == 40) {
			int i_51_ = timers[3];
			if (levelIndex != 45) {
				int[][] wheelPairs = { { 65634, 65636 }, { 65639, 65641 },
						{ 65644, 65646 } };
				wheelSprites = new Actor[] {
						spriteFrom(wheelPairs[i_51_][0]),
						spriteFrom(wheelPairs[i_51_][1]) };
			}
			tileImages = new Image[3];
			if (levelIndex != 45) {
				int[] groundSheets = { 65637, 65642, 65647 };
				tileImages[i_51_] = Actor.loadSheet(groundSheets[i_51_]);
			}
			setupBackdrops();
			setupHud();
			carSprites = new Actor[] {
					spriteFrom(131187), spriteFrom(131188),
					spriteFrom(131189) };
		} else if (loadStage == 50)
			buildActors();
		else if (loadStage == 60) {
			roadSprites = new Actor[] {
					spriteFrom(131151), spriteFrom(131157),
					spriteFrom(131158), spriteFrom(131164),
					spriteFrom(131165), spriteFrom(131168),
					spriteFrom(131168), spriteFrom(131169),
					spriteFrom(131171), null };
			if (levelIndex != 45) {
				// unused ramp ids
				int[] rampData = { 262237, 262238, 262239, 262240, 262241,
						262242, 262243 };
				Object ramps = null;
			}
			flagSprite = createActor(new int[] { 262277, 262278, 262263,
					262273, 262276 });
			finishSprite = spriteFrom(262279);
			flagSprite.flag = true;
			finishSprite.flag = true;
		} else if (loadStage == 70) {
			stripeImages = new Image[] { Actor.loadSheet(65606),
					Actor.loadSheet(65608) };
			bonusSprite = createActor(new int[] { 65610, 65616, 65625 });
			bonusSprite.flag = true;
			hudSprites = new Actor[] { spriteFrom(65649), spriteFrom(131092) };
		} else if (loadStage != 80 && loadStage == 90) {
			loadMessages();
			int i_52_ = 0;
			int i_53_ = 0;
			int i_54_ = 0;
			int i_55_ = 0;
			int i_56_ = Math.min(Progress.upgradeLevel, 2);
			for (int i_57_ = 0; i_57_ < hudSprites[0].getFrameCount(); i_57_++) {
				hudSprites[0].setFrame(i_57_);
				if (hudSprites[0].getBounds(0) != null) {
					if (i_53_ == i_56_) {
						i_54_ = i_52_;
						i_55_ = i_57_ - i_54_;
					}
					i_52_ = i_57_ + 1;
					i_53_++;
				}
			}
			int i_58_ = Progress.upgradePercent(i_56_);
			// Frames with a bounds box end each upgrade group. With markers at 4, 9 and 14, level
			// 1 starts at 5 with length 4, so 50% shows frame 7.
			hudSprites[0].setFrame(i_54_ + i_55_ * i_58_ / 100);
			if (hasBonus[0]) {
				particles = new Actor[12];
				for (int i_59_ = 12; --i_59_ >= 0;)
					particles[i_59_] = createActor(new int[] { 131099, 131099,
							131093, 131093 });
			}
		}
		System.gc();
		loadStage += 10;
		if (loadStage == 100) {
			Resources.clearKeys();
			Actor.sharedData = null;
			// setupBuffers must run before layoutRoad, which reads gridHeight.
			setupBuffers(true);
			layoutRoad();
			// The fly-over from the top segment down to segment 0 plays only the first time a
			// level other than 45 is entered.
			if (levelIndex != 45 && !Progress.introShown[levelIndex]) {
				startScroll(trackSegments.length - 1, 0);
				setPhase(5);
			} else {
				startScroll(segmentIndex, segmentIndex);
				setPhase(0);
			}
			tick(0);
			gripRate = 256;
			restart();
			score = 0;
			DCTriangle.playMusic(65539, -1);
			DCTriangle.requestRepaint();
			loading = false;
		}
	}

	public static final void refreshSize() {
		screenWidth = Resources.getScreenWidth();
		screenTop = Resources.getScreenHeight();
	}

	/**
	 * Walks upward from the segment the camera last settled on and stops after the first visible
	 * run. If nothing is visible, first stays MAX_VALUE and last MIN_VALUE, so the range loops run
	 * zero times.
	 */
	private static final void findVisibleRange() {
		int i_60_ = timers[14];
		firstVisible = Integer.MAX_VALUE;
		lastVisible = Integer.MIN_VALUE;
		int i_62_ = timers[20];
		int i_63_ = rowPixels(i_62_);
		int i_64_ = yOfRow(i_62_) - i_63_;
		boolean bool = false;
		while (i_62_ < trackSegments.length) {
			if (overlaps(0, i_64_, 1, i_63_, 0, i_60_, 1, screenTop)) {
				bool = true;
				firstVisible = Math.min(firstVisible, i_62_);
				if (i_62_ > lastVisible) {
					lastVisible = i_62_;
					lastVisibleY = i_64_;
				}
			} else if (bool)
				break;
			if (++i_62_ == trackSegments.length)
				break;
			i_63_ = tileData[trackSegments[i_62_][0]].length / rowHeight * 17;
			i_64_ -= i_63_;
		}
	}

	public static final void tick(int i_65_) {
		if (loadStage < 100)
			stepLoading();
		else {
			loading = false;
			fadeTime = Math.max(0, fadeTime - i_65_);
			if (menuState != 0) {
				// While a message is open the world is frozen, and time drives the dialog.
				fadeTime = 0;
				addMessageTime(i_65_);
			} else {
				elapsedTicks += DCTriangle.frameTime;
				bonusSprite.update(i_65_);
				bonusSprite.time += i_65_;
				clampSpeed(i_65_);
				timers[17] -= i_65_;
				if (timers[24] != 0 && segmentIndex != trackSegments.length - 1)
					timers[24] += DCTriangle.frameTime;
				Actor actor = roadActors[segmentIndex];
				if (playerCar.state == 2) {
					if (pauseTimer <= 0) {
						if (medalCounts[3] == 3) {
							if (levelIndex == 45)
								finishRace();
							else {
								showDialog(null, 37, null, 1);
								setPhase(3);
							}
						} else
							lapTimer += i_65_;
					}
					if (lapTimer >= 800) {
						actor.state = 1;
						updateActorState(actor);
						playerCar.state = 0;
						moveCar(0);
						if (trackSegments[segmentIndex][4] == 1
								&& timers[9] == 0)
							bumpBonus();
					}
				}
				if (isCurrent(segmentIndex)) {
					playerCar.time += i_65_ * gripRate;
					steer(steerValue, false);
				}
				pauseTimer -= i_65_;
				int i_66_ = Math.max(pauseTimer, 0);
				if (timers[4] == 2)
					i_66_ = Math.max(i_66_,
							Math.min(statCounters[2] * 500 / 3, 500));
				scrollOffset = 0;
				if (i_66_ > 0)
					scrollOffset = -random(Math.max(2, i_66_ * 17 / 500));
				updateScroll(i_65_);
				updateAll(roadSprites, i_65_);
				roadSprites[6].setFrame(0);
				updateCars(i_65_);
				int i_67_ = i_65_;
				while ((i_67_ = moveCar(i_67_)) != 0) {}
				distanceMark -= i_65_;
				bonusTimer -= i_65_;
				if (bonusTimer <= 0)
					resetDistance();
				if (!carSprites[2].flag)
					carSprites[2].update(i_65_);
				crashTimer += i_65_;
				timers[6] -= i_65_;
				if (hasBonus[0])
					moveSparks(i_65_);
				if (!flagSprite.flag)
					flagSprite.update(i_65_);
				if (!finishSprite.flag) {
					finishSprite.update(i_65_);
					finishSprite.time += i_65_;
				}
				if (phase == 0) {
					if (levelIndex != 45 && Progress.hasAchievement(8)) {
						showDialog(null, 58, null, 2);
						return;
					}
					if (levelIndex == 45 && Progress.hasAchievement(12)) {
						showDialog(null, 144, null, 2);
						return;
					}
					if (timers[9] != 0) {
						if (levelIndex == 45) {
							if (Progress.hasAchievement(6)) {
								showDialog(panelSprites[4], 109, null, 2);
								return;
							}
						} else if (Progress.hasAchievement(7))
							showDialog(panelSprites[4], 108, null, 2);
					}
				}
			}
		}
	}

	private static void pickTrack() {
		Resources.stopSound();
		if (loadStage >= 100) {
			if (menuState != 0) {
				if (menuState == 500) {
					if (phase == 3) {
						Resources.playSound(2, 0);
						Resources.playSound(7, 0);
					} else if (phase == 1) {
						Resources.playSound(23, 0);
						Resources.playSound(13, 0);
					} else
						Resources.playSound(1, 0);
				}
			} else if (phase == 5)
				Resources.playSound(14, 0);
			else if (phase == 0) {
				if (segmentIndex == trackSegments.length - 1)
					Resources.playSound(14, 0);
				else
					Resources.playSound(9, 0);
			}
		}
	}

	private static final void setPhase(int i_68_) {
		Resources.vibrate(0);
		elapsedTicks = 0;
		phase = i_68_;
		redrawNeeded = true;
		pickTrack();
	}

	private static final void placeAt(Actor actor) {
		// The hanging part sits 46 px from actor.x,y along actor.angle, which is in tenths of a
		// table step.
		int i_69_ = actor.angle / 10;
		pointBuffer[0] = actor.x - (sin(i_69_) * 46 >> 10);
		pointBuffer[1] = actor.y + (cos(i_69_) * 46 >> 10);
	}

	private static int comboLevel() {
		return Math
				.min(score * 6 / maxSpeeds[levelIndex], 6);
	}

	private static final void positionOf(Actor actor) {
		if (actor.kind == 2)
			placeAt(actor);
		else {
			pointBuffer[0] = actor.x;
			pointBuffer[1] = actor.y;
		}
	}

	private static final void positionActor(int i_70_) {
		Actor actor;
		positionOf(actor = roadActors[i_70_]);
		int[] kind = actor.getBounds(0);
		pointBuffer[0] += kind[0];
		pointBuffer[1] += kind[1];
	}

	private static final void spawnSparks(int i_71_) {
		int i_72_;
		if (i_71_ == 0)
			i_72_ = -1;
		else
			i_72_ = 1;
		particles[0].direction = i_72_;
		int i_73_ = 12;
		while (--i_73_ >= 0) {
			int i_74_ = i_73_ & 0x1;
			particles[i_73_].y = random(screenTop);
			particles[i_73_].time = 2000 + i_73_ * 500;
			if (i_72_ == 1) {
				particles[i_73_].time = -i_73_ * 500;
				i_74_ += 2;
			}
			particles[i_73_].setAnimation(i_74_, true);
			particles[i_73_].update(i_73_ * 500);
			// Speed in 13-bit fixed point: 8192 to 15701, about 1 to 2 units per tick across the
			// 0..2000 range.
			particles[i_73_].state = 8192 + i_73_ * 8192 / 12;
			particles[i_73_].time <<= 13;
		}
		moveSparks(0);
	}

	private static final void moveSparks(int i_75_) {
		int i_76_ = particles[0].direction;
		int i_77_ = 0;
		int i_78_ = 12;
		while (--i_78_ >= 0)
			i_77_ = Math.max(i_77_, particles[i_78_].getWidth());
		int i_79_ = screenWidth + i_77_;
		i_78_ = 12;
		while (--i_78_ >= 0) {
			particles[i_78_].update(i_75_);
			int i_80_ = particles[i_78_].time >> 13;
			particles[i_78_].time += i_75_ * particles[i_78_].state * i_76_;
			boolean bool = false;
			if (timers[4] == 0) {
				if (i_76_ == 1 && i_80_ > 2000) {
					for (/**/; i_80_ > 2000; i_80_ -= 2000) {
						/* empty */
					}
					bool = true;
				} else if (i_76_ == -1 && i_80_ < 0) {
					for (/**/; i_80_ < 0; i_80_ += 2000) {
						/* empty */
					}
					bool = true;
				}
			} else {
				// Once the spark effect ends, particles that leave 0..2000 stay outside it, and
				// drawSparks skips them.
				if (i_80_ < 0 || i_80_ > 2000)
					bool = true;
				else
					bool = false;
			}
			if (bool) {
				particles[i_78_].y = random(screenTop);
				particles[i_78_].time = i_80_ << 13;
			}
			particles[i_78_].x = i_79_ * i_80_ / 2000;
		}
	}

	private static final void drawSparks(Graphics graphics) {
		int i_81_ = particles[0].direction;
		// Six more particles per spark checkpoint passed, up to 12.
		int i_83_ = Math.min(12, 12 * statCounters[0] / 2);
		while (--i_83_ >= 0) {
			int i_84_ = particles[i_83_].time >> 13;
			if (i_84_ >= 0 && i_84_ < 2000) {
				int i_85_ = -51 * i_84_ / 2000;
				if (i_81_ == -1)
					i_85_ = -51 - i_85_;
				particles[i_83_].drawAt(graphics, particles[i_83_].x,
						particles[i_83_].y + i_85_);
			}
		}
	}

	private static final int moveCar(int i_86_) {
		int i_89_ = yOfRow(segmentIndex) + (playerCar.getHeight() << 3);
		int i_90_ = i_86_;
		if (playerCar.state == 0) {
			positionActor(segmentIndex);
			fromWorld(pointBuffer[0], pointBuffer[1]);
			playerCar.x = pointBuffer[0];
			playerCar.y = pointBuffer[1];
		} else if (playerCar.state == 2) {
			fromWorld(
					0,
					i_89_
							- ((i_89_ - lastY) * interpolatedSin((lapTimer << 14) / 800) >> 10));
			playerCar.y = pointBuffer[1];
		} else {
			// Air time advances at most 125 ticks per call and stops exactly at the apex.
			// Collisions are only tested while falling, so they are sampled at least that often.
			i_90_ = Math.min(i_86_, 125);
			int i_91_ = playerCar.y;
			int i_92_ = playerCar.x;
			// Tick at which vertical speed reaches zero, the apex: -v0*1000/10030.
			int i_93_ = physicsState[0] * -1000 / 10030;
			int i_94_ = physicsState[3];
			int i_95_ = i_94_ + i_86_;
			if (i_95_ >= i_93_ && i_94_ < i_93_)
				i_90_ = i_93_ - i_94_;
			int i_96_ = (i_93_ << 3) / 5;
			// When the fall has lasted 3/5 of the climb (8/5 of the apex time in all), the camera
			// eases back to the current segment. This fires only on the call that crosses the
			// mark.
			if (i_95_ >= i_96_ && i_94_ < i_96_)
				startScroll(-1, segmentIndex);
			i_94_ += i_90_;
			physicsState[3] = i_94_;
			// Arc y = v0*t + g*t*t/2 with g = 10030/1000 per tick squared. t*t is divided by 1000
			// before the multiply to stay in int range. With v0 = -3927 the apex comes at t = 391,
			// about 94 px above the launch.
			int i_97_ = (physicsState[0] * i_94_ + (10030 * (i_94_ * i_94_
					/ 1000) >> 1));
			playerCar.y = i_97_ + physicsState[1];
			playerCar.x = physicsState[2] + physicsState[4] * i_94_;
			if (i_94_ > i_93_) {
				int i_98_ = playerCar.x;
				int i_99_ = playerCar.y;
				int i_100_ = i_98_ - i_92_;
				int i_101_ = i_99_ - i_91_;
				findVisibleRange();
				int i_102_ = Math.max(3, lastVisible - segmentIndex + 1);
				int i_103_ = Math.min(i_102_, trackSegments.length
						- segmentIndex);
				if (levelIndex == 45)
					i_103_ = Math.min(i_103_, 2);
				int i_104_ = i_103_;
				while (--i_104_ >= 0) {
					int i_105_ = segmentIndex + i_104_;
					Actor actor = roadActors[i_105_];
					int[] bounds = spriteBoxes[actor.kind][actor.animation][1];
					positionOf(actor);
					fromWorld(pointBuffer[0], pointBuffer[1]);
					int i_106_ = pointBuffer[0];
					int i_107_ = pointBuffer[1];
					int[] sparkData = sparkOffsets[playerCar.frame];
					int i_108_ = sparkData.length;
					// Each frame's spark list holds x, y, width, height quads, read back to front.
					// Each box is stretched by this step's movement, so a fast fall cannot pass
					// through a platform between calls.
					while (i_108_ > 0) {
						pointBuffer[3] = (sparkData[--i_108_]
								+ Math.abs(i_101_));
						pointBuffer[2] = (sparkData[--i_108_]
								+ Math.abs(i_100_));
						pointBuffer[1] = sparkData[--i_108_] + i_99_;
						pointBuffer[0] = sparkData[--i_108_] + i_98_;
						if (i_101_ > 0)
							pointBuffer[1] -= i_101_;
						if (i_100_ > 0)
							pointBuffer[0] -= i_100_;
						if (overlaps(bounds[0] + i_106_, bounds[1] + i_107_,
								bounds[2], bounds[3], pointBuffer[0],
								pointBuffer[1], pointBuffer[2], pointBuffer[3])) {
							positionActor(i_105_);
							int i_109_ = pointBuffer[0];
							int i_110_ = pointBuffer[1];
							int i_111_ = bounds[2] >> 1;
							int i_112_ = i_98_ - (bounds[0] + i_106_ + i_111_);
							if (actor.kind == 2
									&& ((i_112_ >= 0 && actor.direction < 0) || (i_112_ < 0 && actor.direction >= 0)))
								nudgeActor(i_105_);
							// Landing offset from the platform centre, as a percent of its half
							// width. Tilt widens the accepted range by up to 30 points (85 to 115)
							// and the perfect range by up to 75 (15 to 90).
							int i_113_ = Math.abs(i_112_) * 100 / i_111_;
							int i_115_ = 85 + (Math.abs(playerCar.angle) * 30 / timers[2]);
							int i_116_ = 0;
							int i_117_ = 2;
							int i_118_ = steerValue;
							fromWorld(0, i_110_);
							playerCar.y = Math.min(playerCar.y,
									pointBuffer[1]);
							toWorld();
							physicsState[5] = pointBuffer[0] - i_109_;
							physicsState[6] = pointBuffer[1] - i_110_;
							timers[17] = 100;
							// Only landings on a later segment (i_104_ > 0) are graded. A miss, or
							// a landing back on the current segment, grows the swing by
							// accelRate>>13 (7 at start). A good landing adds brakeRate>>13 (4),
							// and a perfect one cuts it by 15.
							if (i_113_ < i_115_ && i_104_ != 0) {
								if (i_113_ < 15 + Math.abs(playerCar.angle) * 75 / timers[2]) {
									if (i_105_ != trackSegments.length - 1) {
										bonusTimer = 6000;
										carSprites[2].setAnimation(0, false);
										i_118_ = Math.max(i_118_ - 15, 0);
										if (Progress
												.hasAchievement(1))
											showDialog(null, 52, null, 2);
									}
									if (bonusUnlocked()
											&& levelIndex != 45)
										bumpBonus();
									i_116_ = 2;
									i_117_ = 3;
								} else {
									i_118_ = Math.min(i_118_
											+ (brakeRate >> 13),
											timers[2]);
									i_116_ = 1;
									i_117_ = 3;
								}
							} else
								i_118_ = Math.min(i_118_ + (accelRate >> 13),
										timers[2]);
							bonusSprite.setAnimation(i_116_, false);
							bonusSprite.x = i_109_;
							bonusSprite.y = i_110_;
							bonusSprite.time = 0;
							timers[24] = Math.max(timers[24], 1);
							if (i_104_ != 0) {
								medalCounts[i_116_]++;
								if (bonusTimer > 0) {
									comboCount += i_104_;
									carSprites[0].x = i_109_;
									carSprites[0].y = i_110_;
									crashTimer = 0;
								}
								// Points are kept in 1/128 units. The base is 2, or 3 for good and
								// perfect, plus the combo. A landing after an extra jump counts
								// x2.5, and the total is scaled by the track's score percent. Base
								// 3 with combo 2 at 100% gives 5<<7 = 640, shown as 5.
								int i_119_ = i_117_ + 1 * comboCount;
								int i_120_ = i_119_ << 7;
								if (timers[8] > 1 && i_104_ != 0)
									i_120_ = i_120_ * 250 / 100;
								int i_121_ = i_120_ * timers[1] / 100;
								if (levelIndex != 45
										&& i_105_ == trackSegments.length - 1
										&& timers[24] < timers[25]) {
									// Finishing under par adds 5% of the total, this landing
									// included.
									i_121_ += (score + i_121_) * 5 / 100;
									if (levelIndex != 45) {
										showTimer(8);
										timers[4] = 6;
									}
								}
								accumulateSpeed(i_121_);
								score += i_121_;
								// Advances one segment at a time so a checkpoint on a skipped
								// segment still fires.
								int i_123_ = i_104_;
								while (--i_123_ >= 0) {
									segmentIndex++;
									if (checkCheckpoints()
											&& (levelIndex != 45 || timers[4] == 2)) {
										/* empty */
									}
								}
								if (i_105_ == trackSegments.length - 1) {
									i_118_ = 0;
									pickTrack();
								}
							}
							startScroll(-1, i_105_);
							timers[8] = 0;
							if (trackSegments[i_105_][4] == 1
									&& timers[9] == 0)
								bumpBonus();
							steer(i_118_, true);
							playerCar.state = 0;
							distanceMark = 400;
							Actor actor_124_;
							(actor_124_ = roadActors[segmentIndex]).state = 1;
							updateActorState(actor_124_);
							if (i_104_ != 0 && actor_124_.kind == 3) {
								int i_125_ = actor_124_.x;
								// The search covers only the half turn whose motion matches the
								// platform's direction. 192..319 wraps to angles where x grows,
								// and 64..191 to those where it shrinks.
								int i_126_ = 192;
								if (actor_124_.direction == -1)
									i_126_ = 64;
								int i_128_ = Integer.MAX_VALUE;
								int i_129_ = -1;
								// pick the rotation that keeps the platform closest to its old x
								for (int i_130_ = i_126_ + 128; --i_130_ >= i_126_;) {
									actor_124_.time = i_130_ * 3200;
									moveActor(segmentIndex, 0, 0);
									int i_131_;
									if ((i_131_ = Math.abs(i_125_
											- actor_124_.x)) < i_128_) {
										i_128_ = i_131_;
										i_129_ = i_130_;
									}
								}
								actor_124_.time = i_129_ * 3200;
								moveActor(segmentIndex, 0, 0);
							}
							// Returning 1 makes tick call once more, which places the now standing
							// car on its platform. The rest of this frame's time is dropped.
							return 1;
						}
					}
				}
				fromWorld(0, i_89_);
				// A fall: the car went more than eight car heights below the current segment's
				// bottom edge.
				if (playerCar.y >= pointBuffer[1]) {
					pauseTimer = 500;
					medalCounts[3]++;
					// On level 45 a single fall ends the run.
					if (levelIndex == 45)
						medalCounts[3] = 3;
					// The respawn point is taken against the unshaken camera. Shake is removed,
					// updateCars runs with lapTimer 1 to record lastY and the car's x, and then
					// shake is restored. lapTimer 2 then lets tick count the rise.
					int i_133_ = scrollOffset;
					scrollOffset = 0;
					updateScroll(0);
					lapTimer = 1;
					updateCars(0);
					lapTimer = 2;
					scrollOffset = i_133_;
					updateScroll(0);
					playerCar.state = 2;
					restart();
					startScroll(-1, segmentIndex);
					Resources.vibrate(500);
				}
			}
		}
		return i_86_ - i_90_;
	}

	/**
	 * The reverse of fromWorld despite the name: car fixed point back to pixels, so 81920 gives
	 * 10.
	 */
	private static final void toWorld() {
		pointBuffer[0] = playerCar.x * 17 / 139264;
		pointBuffer[1] = playerCar.y * 17 / 139264;
	}

	/**
	 * Pixels to the car's fixed point. 139264/17 is exactly 8192, so 1 px becomes 8192 units. The
	 * product is formed first, so inputs beyond about 15420 px in either direction overflow int.
	 */
	private static final void fromWorld(int i_134_, int i_135_) {
		pointBuffer[0] = i_134_ * 139264 / 17;
		pointBuffer[1] = i_135_ * 139264 / 17;
	}

	private static final void bumpBonus() {
		timers[9] = Math.min(timers[9] + 1, 99);
		finishSprite.setAnimation(0, false);
		finishSprite.time = 0;
	}

	private static final void showTimer(int i_136_) {
		timers[6] = 3000;
		timers[5] = i_136_;
	}

	/**
	 * Searches from the end, so the later entry wins for a shared segment. Type 1 becomes 5, which
	 * only shows its text and returns false. Counters rise after the effect, so type 3 sees the
	 * number of earlier boosts.
	 */
	private static final boolean checkCheckpoints() {
		int i_137_ = checkpoints.length;
		while (--i_137_ >= 0) {
			if (segmentIndex == (checkpoints[i_137_][3] & 0xff))
				break;
		}
		if (i_137_ != -1) {
			int i_138_;
			if ((i_138_ = checkpoints[i_137_][0]) == 1)
				i_138_ = 5;
			timers[4] = i_138_;
			byte[] checkpoint;
			showTimer((checkpoint = checkpoints[i_137_])[1]);
			if (i_138_ != 5) {
				int i_139_ = checkpoint[4] & 0xff;
				int i_140_ = checkpoint[5] & 0xff;
				if (i_138_ == 0)
					spawnSparks(i_139_);
				else if (i_138_ == 2) {
					accelRate = accelRate * i_139_ / 100;
					brakeRate = brakeRate * i_139_ / 100;
					timers[2] = Math.min(timers[2] + 9, 32);
				} else if (i_138_ == 3) {
					int i_141_ = i_139_;
					if (statCounters[3] > 0)
						i_141_ = (100 + (Math.max(1, (i_141_ - 100)
								/ (statCounters[3] + 1))));
					maxSpeed = maxSpeed * i_141_ / 100;
					applyBoost(i_141_);
					i_141_ = i_140_;
					if (statCounters[3] > 0)
						i_141_ = (100 + (Math.max(1, (i_141_ - 100)
								/ (statCounters[3] + 1))));
					gripRate = gripRate * i_141_ / 100;
				}
				statCounters[i_138_]++;
				return true;
			}
		}
		return false;
	}

	private static final void applyBoost(int i_142_) {
		boolean[] done = new boolean[4];
		// Only the first actor met of each kind is adjusted. A boost of 125 gives 10000/125 = 80.
		int percent = 10000 / Math.max(1, i_142_);
		for (int i_143_ = roadActors.length; --i_143_ >= 0;) {
			Actor actor;
			int i_144_;
			if (!done[i_144_ = (actor = roadActors[i_143_]).kind]) {
				actor.setSpeed(percent, 0);
				if (i_144_ != 2)
					actor.setSpeed(percent, 1);
				if (i_144_ == 3) {
					actor.setSpeed(percent, 2);
					actor.setSpeed(percent, 3);
				}
				done[i_144_] = true;
			}
		}
	}

	private static final void resetDistance() {
		bonusTimer = 0;
		bestCombo = Math.max(bestCombo, comboCount);
		comboCount = 0;
		carSprites[2].flag = true;
	}

	private static final boolean bonusUnlocked() {
		if (Progress.upgradeLevel <= 0 && levelIndex != 45)
			return false;
		return true;
	}

	private static final void tryStartLap() {
		int i_145_;
		if ((i_145_ = timers[8]) != 0) {
			if (!bonusUnlocked())
				return;
			if (timers[9] == 0)
				return;
			// A mid-air jump needs a bonus. It is refused while the car still climbs faster than
			// 90% of its launch speed, launches at 90% and uses up one bonus.
			if ((physicsState[0] + 10030 * physicsState[3] / 1000) < (physicsState[0]
					* 90 / 100))
				return;
		}
		if ((i_145_ == 0 && isCurrent(segmentIndex)) || i_145_ >= 1) {
			if (segmentIndex != trackSegments.length - 1) {
				// timers[17] is set to 100 on each landing, which blocks an immediate next jump.
				if (timers[17] <= 0) {
					int i_146_ = -3927;
					Actor actor;
					int i_147_;
					if ((i_147_ = (actor = roadActors[segmentIndex]).kind) == 1)
						i_146_ = -4437;
					else if (i_147_ == 2)
						i_146_ = -3655;
					else if (i_147_ == 3) {
						i_146_ = -3740;
						nudgeActor(segmentIndex);
					}
					playerCar.state = 1;
					if (timers[8] == 0) {
						int[] rect = spriteBoxes[actor.kind][actor.animation][0];
						positionOf(actor);
						fromWorld(pointBuffer[0], pointBuffer[1]);
						playerCar.x = pointBuffer[0] + rect[0];
						playerCar.y = pointBuffer[1] + rect[1];
					} else {
						i_146_ = i_146_ * 90 / 100;
						timers[9]--;
						flagSprite.setAnimation(speedToPixels(flagSprite.getAnimationCount()), false);
					}
					timers[8]++;
					physicsState[2] = playerCar.x;
					physicsState[1] = playerCar.y;
					physicsState[3] = 0;
					physicsState[0] = i_146_;
					resetActor(actor);
					// 4194304 is 64<<16, so the frames are spread over 64 angle units. A frame's
					// distance from the middle sets the horizontal speed. With 13 frames, the last
					// frame gives (12-6)*322638>>16 = 29, and 29*5950>>8 = 674 units per tick.
					int i_148_ = 4194304 / playerCar.getFrameCount();
					int i_149_ = (-(playerCar.getFrameCount() >> 1) + playerCar.frame)
							* i_148_ >> 16;
					physicsState[4] = i_149_ * 5950 >> 8;
					if (timers[4] == 0) {
						// A spark checkpoint adds drift toward the particles' direction, growing
						// with each one passed.
						int i_150_ = 9 * statCounters[0] * 5950 >> 8;
						if (particles[0].direction < 0)
							i_150_ = -i_150_;
						physicsState[4] += i_150_;
					}
					startScroll(-1, segmentIndex + 1);
					helpVisible = true;
				}
			}
		}
	}

	private static final void updateCars(int i_151_) {
		findVisibleRange();
		int i_152_ = lastVisible;
		while (i_152_ >= firstVisible) {
			if (lapTimer != 1) {
				moveActor(i_152_, i_151_, 0);
				i_152_--;
			} else {
				if (i_152_ == segmentIndex) {
					positionActor(i_152_);
					moveActor(i_152_, 0,
							Math.max(1, 1300 * roadSpeedFor(i_152_)));
					lastY = pointBuffer[1];
					fromWorld(pointBuffer[0], 0);
					playerCar.x = pointBuffer[0];
				}
				i_152_--;
			}
		}
	}

	private static final void nudgeActor(int i_153_) {
		Actor actor;
		int i_154_ = (actor = roadActors[i_153_]).time;
		// Jumps to the angle with the same sine on the other side of the peak: p to 127-p, 64+p to
		// 63-p, 128+p to 255-p, 192+p to 191-p. x stays put and the swing direction flips; angle
		// 10 goes to 117.
		int i_155_ = angleOf(i_154_) >> 8 & 0xff;
		int i_156_ = i_155_;
		i_156_ &= 0x3f;
		int i_157_;
		if ((i_155_ >= 128 && i_155_ < 192) || i_155_ < 64)
			i_157_ = (63 - i_156_ << 1) + 1;
		else
			i_157_ = (-i_156_ << 1) - 1;
		actor.time += i_157_ * 3200;
		updateCars(0);
	}

	private static final int angleOf(int i_158_) {
		return (i_158_ << 8) / 3200;
	}

	private static final void layoutRoad() {
		int i_159_ = gridHeight * 17;
		int i_160_ = 0;
		while (i_160_ < roadActors.length) {
			if (roadActors[i_160_].kind == 2)
				roadActors[i_160_].y = i_159_ - rowPixels(i_160_);
			else
				roadActors[i_160_].y = i_159_ - 6;
			i_159_ -= rowPixels(i_160_++);
		}
	}

	private static final void moveActor(int i_161_, int i_162_, int i_163_) {
		Actor actor;
		int i_165_ = (actor = roadActors[i_161_]).kind;
		boolean bool = i_161_ == trackSegments.length - 1;
		if (i_163_ == 0) {
			actor.time += i_162_ * roadSpeedFor(i_161_);
			if (!bool) {
				while (actor.time < 0)
					actor.time += 819200;
				// 819200 is 256 table steps of 3200, one full swing. At maxSpeed 256 a cycle takes
				// 3200 ticks.
				actor.time %= 819200;
			}
		}
		int i_166_ = actor.time + i_163_;
		int i_167_ = actor.x;
		int i_168_ = actor.y;
		int i_169_ = actor.angle;
		int i_170_ = actor.direction;
		int i_171_ = actor.frameOffset;
		int i_172_ = actor.frame;
		int i_173_ = actor.counter;
		int i_174_ = actor.animation;
		int i_175_ = 1;
		// The last segment keeps its fixed start angle and drifts right by 17 px per 128000 time
		// units instead of swinging.
		if (bool)
			i_166_ = trackSegments[i_161_][3] * 3200;
		int i_176_ = 72;
		if (levelIndex == 45) {
			i_176_ = 68;
			if (i_161_ > segmentIndex && actor.kind == 3)
				i_176_ = 42;
		}
		int i_177_ = angleOf(i_166_);
		int i_178_ = laneX(i_161_) + (interpolatedSin(i_177_) * i_176_ >> 10);
		if (bool) {
			i_178_ += actor.time * 17 / 128000;
			if (segmentIndex == i_161_
					&& ((actor.x - timers[23]) >= (screenWidth + actor.getOriginX()))) {
				actor.x = i_178_;
				moveCar(0);
				finishRace();
			}
		} else {
			// Whole angles 64..191 are where cosine is negative, so x is falling there.
			if ((i_175_ = i_177_ & 0xff00) >= 16384 && i_175_ < 49152)
				i_175_ = -1;
		}
		boolean bool_179_ = isCurrent(i_161_);
		if (i_165_ == 2) {
			int i_180_ = 0;
			// actor.angle is in tenths of a table step. It follows the car's angle only while the
			// car stands here, and otherwise it returns to 0, at one unit per tick.
			if (bool_179_)
				i_180_ = playerCar.angle * 10;
			if (actor.angle < i_180_)
				actor.angle = Math.min(actor.angle + i_162_, i_180_);
			else
				actor.angle = Math.max(actor.angle - i_162_, i_180_);
		}
		actor.x = i_178_;
		if (bool_179_)
			actor.state = 1;
		actor.direction = i_175_;
		if (!updateActorState(actor))
			actor.update(i_162_);
		// In probe mode (i_163_ != 0) the result is left in pointBuffer and every field the update
		// touched is restored.
		if (i_163_ != 0) {
			positionActor(i_161_);
			actor.x = i_167_;
			actor.y = i_168_;
			actor.angle = i_169_;
			actor.direction = i_170_;
			actor.frameOffset = i_171_;
			actor.frame = i_172_;
			actor.counter = i_173_;
			actor.animation = i_174_;
		}
	}

	public static final int getBonusScore() {
		if (phase == 6)
			return (score >> 7) + remainingBonus();
		return -1;
	}

	private static final int remainingBonus() {
		if (segmentIndex < trackSegments.length - 1)
			return 0;
		// Two points per whole 1000 ticks under par: 12500 left gives 12, and 12*256>>7 = 24.
		return Math.max(0, timers[25] - timers[24]) / 1000 * 256 >> 7;
	}

	private static final void showResults() {
		// Phase 6 is set only so getBonusScore returns a value; the phase becomes 1 right after.
		phase = 6;
		DCTriangle.setState(5, 0);
		int i_181_ = getBonusScore();
		phase = 1;
		int i_185_ = timers[24] / 1000;
		String[] stats = new String[10];
		stats[0] = Integer.toString(i_181_);
		stats[1] = Integer.toString(segmentIndex);
		stats[2] = Integer.toString(bestCombo);
		stats[3] = Integer.toString(medalCounts[0]);
		stats[4] = Integer.toString(medalCounts[1]);
		stats[5] = Integer.toString(medalCounts[2]);
		stats[6] = Integer.toString(i_185_ / 60);
		stats[7] = Integer.toString(i_185_ % 60 / 10);
		stats[8] = Integer.toString(i_185_ % 10);
		stats[9] = Integer.toString(remainingBonus());
		int i_182_ = -1;
		// score thresholds paired with the title text id
		int[] thresholds = { 0, 74, 130, 73, 190, 72, 260, 71, 340, 70, 450,
				69, 570, 68, 720, 67, 900, 66, 1110, 65 };
		// Thresholds rise, so the last one reached wins. Threshold 0 gives every non-negative
		// score a title.
		for (int i_184_ = 0; i_184_ < thresholds.length; i_184_ += 2) {
			if (i_181_ >= thresholds[i_184_])
				i_182_ = thresholds[i_184_ | 0x1];
		}
		if (segmentIndex == trackSegments.length - 1)
			showMessage(null, i_182_, 63, stats);
		else
			showMessage(null, i_182_, 64, stats);
		setPhase(1);
	}

	private static final void finishRace() {
		if (levelIndex == 45) {
			if (segmentIndex == trackSegments.length - 1)
				showDialog(null, 146, null, 2);
			else
				showDialog(null, 145, null, 1);
			setPhase(7);
		} else {
			resetDistance();
			Actor lastActor;
			(lastActor = roadActors[trackSegments.length - 1]).x = (screenWidth
					+ lastActor.getOriginX() + timers[23]);
			totals[0] += medalCounts[0];
			totals[1] += medalCounts[1];
			totals[2] += medalCounts[2];
			bestDistance = Math.max(bestDistance, bestCombo);
			totalDistance += elapsedTicks;
			saveResults();
		}
	}

	private static final void updateHud(int i_187_, boolean bool) {
		panelSprites[0].setAnimation(i_187_, bool);
		panelSprites[2].setAnimation(0, true);
		panelSprites[1].setAnimation(0, true);
	}

	private static final void steer(int i_188_, boolean bool) {
		int i_190_;
		int i_189_ = Math.abs((i_190_ = Math.max(steerValue << 2, 1))
				* (playerCar.time >> 8) / 2900)
				% i_190_;
		i_188_ = Math.max(Math.min(i_188_, timers[2]), -timers[2]);
		if (bool && i_188_ != steerValue) {
			// On an amplitude change, the phase in the new cycle whose angle is closest to the
			// car's current angle is chosen, so the car does not jump. The search spans one
			// amplitude's worth of phases from the old phase rescaled.
			int i_191_ = Integer.MAX_VALUE;
			int i_194_ = i_189_ / Math.max(steerValue, 1) * i_188_;
			for (int i_195_ = i_194_; i_195_ < i_194_ + i_188_; i_195_++) {
				int i_196_;
				if ((i_196_ = Math.abs(playerCar.angle
						- steerCurve(i_188_, i_195_))) < i_191_) {
					i_191_ = i_196_;
					i_189_ = i_195_;
				}
			}
			i_190_ = Math.max(i_188_ << 2, 1);
			playerCar.time = (i_189_ * 2900 << 8) / i_190_;
		}
		i_189_ = Math.abs(i_190_ * (playerCar.time >> 8) / 2900) % i_190_;
		steerValue = i_188_;
		playerCar.angle = steerCurve(steerValue, i_189_);
		playerCar.setFrame(speedToPixels(playerCar.getFrameCount()));
	}

	/**
	 * A triangle wave over phase 0..4a: it rises 0 to a, falls to -a over a..3a, then rises back
	 * to 0. With a = 8, phases 4, 12, 20 and 28 give 4, 4, -4 and -4.
	 */
	private static int steerCurve(int i_198_, int i_199_) {
		if (i_199_ >= i_198_) {
			if (i_199_ >= i_198_ * 3)
				i_199_ = -i_198_ + (i_199_ - i_198_ * 3);
			else
				i_199_ = i_198_ - (i_199_ - i_198_);
		}
		i_199_ = Math.max(-i_198_, Math.min(i_199_, i_198_));
		return i_199_;
	}

	private static final int speedToPixels(int i_200_) {
		int i_201_;
		// Maps angle -32..32 onto frames 0..n-1, so |angle| must stay within 32. With 13 frames,
		// angle 0 gives 6 and angle 32 gives 12.
		return i_201_ = (playerCar.angle + 32) * i_200_ / 65;
	}

	private static final boolean updateActorState(Actor actor) {
		int i_202_ = 0;
		int i_203_;
		// Animation index is 2 for state 0, plus 1 when direction is not negative. A change
		// restarts the animation and skips this frame's update.
		if ((i_203_ = actor.state) == 0)
			i_202_ = 2;
		if (actor.direction >= 0)
			i_202_ |= 1;
		if (i_202_ != actor.animation) {
			actor.setAnimation(i_202_, true);
			return true;
		}
		return false;
	}

	private static void drawPanel(Graphics graphics, int i_204_, int i_205_,
			int i_206_, int i_207_) {
		int i_208_ = padding();
		int i_209_ = border();
		graphics.setColor(3609876);
		drawFrames(graphics, i_204_, i_205_, i_206_, i_207_, i_209_);
		graphics.setColor(7627092);
		drawFrames(graphics, i_204_ + i_209_ + i_208_, i_205_ + i_209_
				+ i_208_, i_206_ - (i_209_ + i_208_ << 1), i_207_
				- (i_209_ + i_208_ << 1), i_209_);
		graphics.setColor(16777215);
		graphics.fillRect(i_204_ + i_209_ + i_208_ + i_209_, i_205_ + i_209_
				+ i_208_ + i_209_, i_206_ - (i_209_ + i_208_ + i_209_ << 1),
				i_207_ - (i_209_ + i_208_ + i_209_ << 1));
		drawStripes(graphics, i_204_ + i_209_, i_205_ + i_209_,
				i_204_ + i_206_ - (i_208_ << 1) - i_209_, true);
		drawStripes(graphics, i_204_ + i_209_, i_205_ + i_207_ - i_209_
				- i_208_, i_204_ + i_206_ - (i_208_ << 1) - i_209_, true);
		drawStripes(graphics, i_204_ + i_209_, i_205_ + i_209_, i_205_
				+ i_207_ - (i_208_ << 1) - i_209_, false);
		drawStripes(graphics, i_204_ + i_206_ - i_209_ - i_208_, i_205_
				+ i_209_, i_205_ + i_207_ - (i_208_ << 1) - i_209_, false);
		graphics.setColor(1313804);
		graphics.fillRect(i_204_ + i_209_, i_205_ + i_207_, i_206_ - i_209_,
				i_209_);
		graphics.fillRect(i_204_ + i_206_, i_205_ + i_209_, i_209_, i_207_);
	}

	public static final void drawOverlay(Graphics graphics) {
		int i_210_;
		int i_211_;
		int i_212_;
		int i_213_;
		if (menuState > 1) {
			// The panel grows with menuState/500, and the text appears only once it is fully open.
			// After closing, fadeTime 300 shrinks the height back.
			i_210_ = messageBounds[0] * menuState / 500;
			i_211_ = messageBounds[1] * menuState / 500;
			i_212_ = screenWidth - i_210_ >> 1;
			i_213_ = 0 + (screenTop - i_211_ >> 1);
			drawPanel(graphics, i_212_, i_213_, i_210_, i_211_);
			if (menuState == 500) {
				int i_214_ = screenWidth - messageBox.width >> 1;
				int i_215_ = 0 + (screenTop - messageBox.height >> 1);
				messageBox.drawAt(graphics, i_214_, i_215_);
			}
		} else if (fadeTime > 0) {
			i_210_ = messageBounds[0];
			i_211_ = messageBounds[1] * fadeTime / 300;
			i_212_ = screenWidth - i_210_ >> 1;
			i_213_ = 0 + (screenTop - i_211_ >> 1);
			drawPanel(graphics, i_212_, i_213_, i_210_, i_211_);
		}
		redrawNeeded = false;
	}

	private static final void drawStripes(Graphics graphics, int i_216_,
			int i_217_, int i_218_, boolean bool) {
		int i_219_ = padding();
		int i_220_ = border();
		int i_221_ = i_219_ << 2;
		graphics.setColor(3303851);
		if (bool) {
			graphics.setClip(i_216_, i_217_, i_218_ - i_216_, i_219_);
			graphics.fillRect(i_216_, i_217_, i_219_ << 1, i_219_);
			i_216_ += i_219_ << 1;
		} else {
			graphics.setClip(i_216_, i_217_, i_219_, i_218_ - i_217_);
			graphics.fillRect(i_216_, i_217_, i_219_, i_219_ << 1);
			i_217_ += i_219_ << 1;
		}
		int i_222_ = -1;
		int i_223_ = i_220_ * 3;
		for (;;) {
			drawTicks(graphics, i_216_, i_217_, bool);
			if (bool) {
				if ((i_216_ += i_223_) >= i_218_)
					break;
			} else if ((i_217_ += i_223_) >= i_218_)
				break;
			if (++i_222_ == 0)
				graphics.setColor(13666586);
			else if (i_222_ == 1)
				graphics.setColor(1800226);
			else {
				graphics.setColor(8337178);
				i_222_ = -1;
			}
			if (bool) {
				graphics.fillRect(i_216_, i_217_, i_221_, i_219_);
				i_216_ += i_221_;
			} else {
				graphics.fillRect(i_216_, i_217_, i_219_, i_221_);
				i_217_ += i_221_;
			}
		}
		graphics.setClip(0, 0, screenWidth, screenTop);
		graphics.setColor(3303851);
		if (bool)
			graphics.fillRect(i_218_, i_217_, i_219_ << 1, i_219_);
		else
			graphics.fillRect(i_216_, i_218_, i_219_, i_219_ << 1);
	}

	private static final void drawTicks(Graphics graphics, int i_224_,
			int i_225_, boolean bool) {
		int i_226_ = padding();
		int i_227_ = border();
		int i_228_ = 3;
		while (--i_228_ >= 0) {
			graphics.setColor(3421235);
			if (i_228_ == 1)
				graphics.setColor(16578523);
			if (bool) {
				graphics.fillRect(i_224_, i_225_, i_227_, i_226_);
				i_224_ += i_227_;
			} else {
				graphics.fillRect(i_224_, i_225_, i_226_, i_227_);
				i_225_ += i_227_;
			}
		}
	}

	private static final void drawFrames(Graphics graphics, int i_229_,
			int i_230_, int i_231_, int i_232_, int i_233_) {
		while (--i_233_ >= 0) {
			graphics.drawRect(i_229_++, i_230_++, i_231_ - 1, i_232_ - 1);
			i_231_ -= 2;
			i_232_ -= 2;
		}
	}

	public static final void paint(Graphics graphics) {
		if (loadStage < 100) {
			DCTriangle.clearScreen(graphics, true);
			TextRenderer.drawProgress(graphics, loadStage, false);
		} else {
			if (menuState == 0 || redrawNeeded) {
				int i_234_ = timers[14];
				int i_235_;
				int i_236_ = (i_235_ = timers[23]) - timers[18];
				int i_237_ = i_234_ + timers[19];
				// Without a back buffer the visible tiles are drawn straight to the screen, with
				// sizes rounded up to whole tiles.
				if (backBuffer != null)
					drawScrolledBackBuffer(graphics, i_236_, i_237_);
				else {
					int i_238_ = -(i_236_ % 17);
					int i_239_;
					if ((i_239_ = screenWidth - i_238_) % 17 != 0)
						i_239_ += 17;
					int i_240_ = -(i_237_ % 17);
					int i_241_;
					if ((i_241_ = screenTop - i_240_) % 17 != 0)
						i_241_ += 17;
					drawBufferTiles(i_238_, i_240_, i_236_ / 17, i_237_ / 17,
							i_239_ / 17, i_241_ / 17, graphics);
				}
				if (levelIndex == 45) {
					int i_242_ = timers[20];
					int i_243_ = xOfLane(i_242_) + (170 - screenWidth);
					int i_244_ = screenWidth - 170;
					int i_245_ = i_244_ - (timers[23] - i_243_);
					int i_246_ = i_245_ - 34;
					int i_247_ = yOfRow(i_242_) - timers[14];
					int i_248_ = rowPixels(i_242_);
					int i_249_ = 0;
					int i_250_ = i_247_ - 34;
					while (i_250_ > -34) {
						drawBackgroundBand(graphics, i_250_, i_245_, 34,
								screenTop);
						i_245_ += 17;
						i_249_++;
						if ((i_248_ -= 34) == 0) {
							i_242_++;
							if (i_242_ < trackSegments.length) {
								i_248_ = rowPixels(i_242_);
								i_245_ += (3 - i_249_) * 17;
								i_249_ = 0;
							} else {
								i_248_ = 34;
								i_245_ = screenWidth;
							}
						}
						i_250_ -= 34;
					}
					graphics.setClip(0, 0, screenWidth, screenTop);
					i_242_ = timers[20];
					i_250_ = i_247_ - stripeImages[0].getHeight();
					int i_251_ = i_243_ / 17 - 2;
					do {
						if (i_242_ == 0 || rowPixels(i_242_ - 1) != 102)
							graphics.drawImage(stripeImages[i_251_ & 0x1],
									i_246_, i_250_, 20);
						i_251_++;
						i_246_ += 17;
						graphics.drawImage(stripeImages[i_251_ & 0x1],
								i_246_, i_250_, 20);
						i_251_ += 2;
						i_246_ += 34;
					} while ((i_250_ -= rowPixels(i_242_++)) > -stripeImages[0]
							.getHeight()
							&& i_242_ < trackSegments.length);
				} else {
					int i_252_ = (yOfRow(trackSegments.length - 1) - 17);
					int i_253_ = i_252_ - timers[14];
					if (i_253_ > 0) {
						drawBackgroundBand(graphics, 0, screenWidth, Math.min(
								screenTop, i_253_), i_253_);
						graphics.setClip(0, 0, screenWidth, screenTop);
					}
				}
				drawRoad(graphics);
				if (!bonusSprite.flag)
					bonusSprite.drawAt(graphics, bonusSprite.x - i_235_,
							bonusSprite.y - i_234_);
				if (bonusTimer > 0) {
					int i_254_;
					carSprites[1].setFrame(Math.min((i_254_ = carSprites[1]
							.getFrameCount()) - 1, i_254_ - bonusTimer * i_254_
							/ 6000));
					toWorld();
					drawSpriteLines(graphics, carSprites[1], pointBuffer[0]
							- i_235_, pointBuffer[1] - i_234_,
							playerCar.angle);
					if (!carSprites[2].flag)
						carSprites[2].drawAt(graphics, carSprites[0].x - i_235_,
								carSprites[0].y - i_234_);
				}
				if (levelIndex != 45)
					drawSide(graphics);
				if (phase == 0) {
					if (hasBonus[0])
						drawSparks(graphics);
					if (crashTimer > 0 && crashTimer < 800 && comboCount > 1)
						drawSpeedBar(graphics, carSprites[0].x - i_235_,
								carSprites[0].y - i_234_);
				}
				if (phase == 0) {
					TextStyle style = titleStyle;
					if (!helpVisible) {
						// Visible during the second half of each 1000 ticks.
						if (elapsedTicks % 1000 >= 500)
							drawLines(graphics, helpLines, 0, screenTop, style);
					} else if (timers[6] > 0 && timers[5] != 20
							&& (timers[6] % 1000 >= 500))
						drawLines(graphics, helpTexts[timers[5]], 0, screenTop,
								style);
				}
				toWorld();
				drawHud(graphics);
			}
			drawOverlay(graphics);
		}
	}

	public static final void drawLines(Graphics graphics, String[] lines,
			int y, int height, TextStyle style) {
		int count = lines.length;
		int h = style.getHeight();
		y += (height - h * count) >> 1;
		while (--count >= 0)
			style.drawAt(graphics, lines[count], screenWidth >> 1, y + count * h, 17);
	}

	private static final void drawPlayer(Graphics graphics) {
		int i_256_ = timers[23];
		int i_257_ = timers[14];
		toWorld();
		int i_258_ = pointBuffer[0] - i_256_;
		int i_259_ = pointBuffer[1] - i_257_;
		if (distanceMark > 0) {
			// The landing snap fades out linearly over 400 ticks.
			i_258_ += physicsState[5] * distanceMark / 400;
			i_259_ += physicsState[6] * distanceMark / 400;
		}
		playerCar.drawAt(graphics, i_258_, i_259_);
		if (medalCounts[3] > 0 && levelIndex != 45) {
			// One smoke frame per fall, up to two.
			smokeSprite.setFrame(0);
			drawSpriteLines(graphics, smokeSprite, i_258_, i_259_,
					playerCar.angle);
			if (medalCounts[3] > 1) {
				smokeSprite.setFrame(1);
				drawSpriteLines(graphics, smokeSprite, i_258_, i_259_,
						playerCar.angle);
			}
		}
		if (!flagSprite.flag)
			flagSprite.drawAt(graphics, i_258_, i_259_);
		if (!finishSprite.flag)
			finishSprite.drawAt(graphics, i_258_, i_259_
					- finishSprite.time * 17 / 500);
	}

	private static final void drawSpriteLines(Graphics graphics, Actor actor,
			int x, int y, int i_264_) {
		int i_265_ = (sin(i_264_) * 17 / 17);
		int i_266_ = (cos(i_264_) * 17 / 17);
		short[] data = actor.getData();
		int i_267_ = actor.frameOffset + data[actor.frameOffset] * 5;
		i_267_++;
		int i_268_ = data[i_267_];
		while (--i_268_ >= 0) {
			i_267_++;
			i_267_++;
			int i_269_ = data[i_267_] << 16;
			i_267_++;
			graphics.setColor(i_269_ | data[i_267_] & 0xffff);
			i_267_++;
			int i_270_ = actor.getOriginX();
			int i_271_ = actor.getOriginY();
			int i_272_ = data[i_267_] - i_270_;
			i_267_++;
			int i_273_ = data[i_267_] - i_271_;
			i_267_++;
			int i_274_ = data[i_267_] - i_270_;
			i_267_++;
			int i_275_ = data[i_267_] - i_271_;
			graphics.drawLine((i_272_ * i_266_ - i_273_ * i_265_ >> 10) + x,
					(i_272_ * i_265_ + i_273_ * i_266_ >> 10) + y,
					(i_274_ * i_266_ - i_275_ * i_265_ >> 10) + x,
					(i_274_ * i_265_ + i_275_ * i_266_ >> 10) + y);
		}
	}

	private static final int laneX(int i_276_) {
		if (levelIndex == 45) {
			int i_277_ = (gridWidth - 13 - 12) * 17;
			i_277_ += i_276_ * 51;
			if (i_276_ > segmentIndex && (roadActors[i_276_]).kind == 3)
				i_277_ += 119 - 42;
			else
				i_277_ += 170 - 68;
			return i_277_;
		}
		return (gridWidth * 17) >> 1;
	}

	private static final void drawRoad(Graphics graphics) {
		findVisibleRange();
		int i_278_ = timers[14];
		int i_279_ = timers[23];
		// Segments are drawn from the highest down, so lower ones overlap upper ones. A standing
		// player is drawn at its segment's depth: between the back and front of a kind 2 actor, or
		// after a kind 3 one. An airborne player is drawn last.
		boolean bool = playerCar.state == 0;
		int i_280_ = lastVisible;
		while (i_280_ >= firstVisible) {
			Actor actor;
			int i_281_;
			if ((i_281_ = (actor = roadActors[i_280_]).kind) == 2)
				drawCar(graphics, actor, true);
			boolean bool_282_ = i_281_ == 3;
			if (bool && i_280_ == segmentIndex && !bool_282_)
				drawPlayer(graphics);
			if (i_281_ == 2)
				drawCar(graphics, actor, false);
			else {
				int i_283_ = actor.x - i_279_;
				int i_284_ = actor.y - i_278_;
				if (actor.state == 1 && (i_281_ == 0 || i_281_ == 1)) {
					int i_285_ = 1;
					if (i_281_ == 0) {
						if (actor.direction < 0)
							i_285_ = 0;
					} else {
						i_285_ = 3;
						if (actor.direction < 0)
							i_285_ = 2;
					}
					if (roadSprites[i_285_].isVisible(graphics, i_283_, i_284_))
						roadSprites[i_285_].drawAt(graphics, i_283_, i_284_);
					actor.setFrame(speedToPixels(actor.getFrameCount()));
				}
				if (actor.isVisible(graphics, i_283_, i_284_))
					actor.drawAt(graphics, i_283_, i_284_);
			}
			if (i_280_ == segmentIndex && bool && bool_282_)
				drawPlayer(graphics);
			Actor actor_286_ = null;
			if (((i_280_ == 1 || i_280_ == trackSegments.length - 1)
					&& i_280_ != segmentIndex))
				actor_286_ = roadSprites[8];
			else if ((trackSegments[i_280_][4] == 1 && !isCurrent(i_280_)))
				actor_286_ = panelSprites[4];
			if (actor_286_ != null) {
				positionOf(actor);
				int[] box = actor.getBounds(0);
				actor_286_.drawAt(graphics, pointBuffer[0] + box[0] - i_279_,
						pointBuffer[1] + box[1] - i_278_ - 17);
			}
			i_280_--;
		}
		if (!bool)
			drawPlayer(graphics);
	}

	public static final void tileImage(Graphics graphics, Image image,
			int i_292_, int i_293_, int i_294_, int i_295_) {
		int i_296_ = i_292_ + i_294_;
		int i_297_ = image.getWidth();
		int i_298_ = i_293_ + i_295_;
		while (i_293_ < i_298_) {
			for (int i_299_ = i_292_; i_299_ < i_296_; i_299_ += i_297_)
				graphics.drawImage(image, i_299_, i_293_, 20);
			i_293_ += image.getHeight();
		}
	}

	private static final void drawSide(Graphics graphics) {
		int i_300_ = yOfRow(trackSegments.length - 1);
		int i_301_ = wheelSprites[0].getHeight();
		// 187 is 11 tiles of 17, the road's width outside level 45; the walls sit just outside it.
		int i_303_ = (screenWidth - 187) >> 1;
		int i_304_ = i_303_ + 187;
		int i_305_ = timers[14];
		// Past the top segment the walls scroll at twice the camera speed.
		if (i_305_ > i_300_)
			i_305_ = i_300_ + (i_305_ - i_300_ << 1);
		int i_306_ = i_300_ - i_305_;
		int i_307_ = i_306_;
		if (i_306_ < 0)
			i_307_ += -i_307_ / i_301_ * i_301_;
		for (/**/; i_307_ < screenTop; i_307_ += i_301_) {
			wheelSprites[0].drawAt(graphics, i_303_, i_307_);
			wheelSprites[1].drawAt(graphics, i_304_, i_307_);
		}
		if (i_303_ > 0 || i_304_ < screenWidth - 1) {
			int i_308_ = Math.max(i_303_, screenWidth - 1 - i_304_);
			int i_309_ = i_308_ / 17 * 17;
			if (i_309_ != i_308_)
				i_309_ += 17;
			int i_310_ = i_306_;
			if (i_306_ < 0)
				i_310_ += -i_310_ / 17 * 17;
			int i_311_ = screenTop - i_310_;
			int i_312_ = i_311_ / 17 * 17;
			if (i_312_ != i_311_)
				i_312_ += 17;
			Image image = tileImages[timers[3]];
			tileImage(graphics, image, i_303_ - i_309_, i_310_, i_309_,
					i_312_);
			tileImage(graphics, image, i_304_, i_310_, i_309_, i_312_);
		}
	}

	private static final void setupHud() {
		speedStep = 0;
		boolean bool = levelIndex != 45;
		panelSprites = new Actor[] { createActor(new int[] { 196680, 196714 }),
				bool ? spriteFrom(196685) : null,
				bool ? spriteFrom(196691) : null, spriteFrom(196692),
				bonusUnlocked() ? spriteFrom(262274) : null };
	}

	private static final void setupBackdrops() {
		tileLookup = new Image[46];
		// Slot 2 is the default fill value outside level 45. Each flagged theme t copies its
		// frames from slot t*5 on.
		tileLookup[2] = tileImages[timers[3]];
		for (int i_313_ = 0; i_313_ < 9; i_313_++) {
			if (roadFlags[i_313_]) {
				int i_314_ = i_313_ * 5;
				int i_315_ = 0;
				while (i_315_ < frameImages[i_313_].length)
					tileLookup[i_314_++] = frameImages[i_313_][i_315_++];
			}
		}
		roadFlags = null;
	}

	private static final void drawCar(Graphics graphics, Actor actor,
			boolean bool) {
		int i_319_ = timers[23];
		int i_320_ = timers[14];
		placeAt(actor);
		int i_321_ = pointBuffer[0] - i_319_;
		int i_322_ = pointBuffer[1] - i_320_;
		if (bool) {
			int i_323_ = actor.x - i_319_;
			int i_324_ = actor.y - i_320_;
			Actor actor_325_ = roadSprites[6];
			if (actor.state == 1) {
				actor_325_ = roadSprites[4];
				if (actor.direction > 0)
					actor_325_ = roadSprites[5];
			}
			int[] raw = actor_325_.getBounds(2);
			int i_326_ = i_323_ + raw[0];
			int i_327_ = i_324_ + raw[1];
			raw = actor_325_.getBounds(1);
			int i_328_ = i_323_ + raw[0];
			int i_329_ = i_324_ + raw[1];
			Actor actor_330_;
			if ((actor_330_ = roadSprites[7]).isVisible(graphics, i_321_, i_322_))
				actor_330_.drawAt(graphics, i_321_, i_322_);
			raw = actor_330_.getBounds(2);
			int i_331_ = i_321_ + raw[0];
			int i_332_ = i_322_ + raw[1];
			raw = actor_330_.getBounds(3);
			int i_333_ = i_321_ + raw[0];
			int i_334_ = i_322_ + raw[1];
			drawBeam(i_328_, i_329_, i_331_, i_332_, graphics);
			drawBeam(i_326_, i_327_, i_333_, i_334_, graphics);
			if (actor_325_.isVisible(graphics, i_323_, i_324_))
				actor_325_.drawAt(graphics, i_323_, i_324_);
		} else if (actor.isVisible(graphics, i_321_, i_322_))
			actor.drawAt(graphics, i_321_, i_322_);
	}

	private static final void drawBeam(int i_335_, int i_336_, int i_337_,
			int i_338_, Graphics graphics) {
		// The beam gains one extra pixel column per 176 px of screen width.
		int i_339_ = screenWidth / 176;
		i_335_ -= i_339_ >> 1;
		i_337_ -= i_339_ >> 1;
		graphics.setColor(0);
		graphics.drawLine(i_335_, i_336_, i_337_, i_338_);
		graphics.setColor(4465152);
		while (--i_339_ >= 0) {
			i_335_++;
			i_337_++;
			graphics.drawLine(i_335_, i_336_, i_337_, i_338_);
		}
	}

	public static final void showDialog(Actor actor, int i_341_,
			String[] strings, int i_342_) {
		// The music slot is set only for a dialog that opens, not for one that is dropped.
		if (menuState == 0) {
			showMessage(actor, -1, i_341_, strings);
			setMessageSlot(i_342_);
		}
	}

	public static final void showMessage(Actor messageTitle, int i_344_,
			int i_345_, String[] args) {
		// Only one message at a time; calls while one is open are dropped.
		if (menuState != 0)
			return;
		fadeTime = 0;
		DCTriangle.releaseKeys();
		GameScreen.messageBox = new TextRenderer();
		GameScreen.messageBox.setMargins(2, 3, 3);
		GameScreen.messageBox.setStyle(plainStyle);
		GameScreen.messageArgs = args;
		int i_346_ = 0;
		GameScreen.messageTitle = messageTitle;
		if (GameScreen.messageTitle != null)
			GameScreen.messageBox.addIconLine(i_346_++, 1, "\\n",
					messageTitle, -1);
		messageBounds[2] = i_344_;
		if (i_344_ != -1)
			GameScreen.messageBox.addLine(i_346_++, 1, Resources.getString(i_344_),
					(Image[]) null, -1);
		messageBounds[3] = i_345_;
		if (i_345_ != -1) {
			String text = Resources.getString(i_345_);
			if (args != null)
				text = Resources.format(text, args);
			GameScreen.messageBox.addLine(i_346_, 1, text, (Image[]) null, -1);
		}
		int i_347_ = padding();
		int i_348_ = border();
		messageBounds[0] = centerX(screenWidth * 100 / 100);
		messageBounds[1] = (centerX(screenTop * 100 / 100
				- Math.max(Resources.getFontHeight() << 1, 82)));
		int i_349_ = (i_347_ + (i_348_ << 1) << 1);
		GameScreen.messageBox.setSize(messageBounds[0] - i_349_, messageBounds[1]
				- i_349_);
		menuState = Math.max(1, menuState);
		GameScreen.messageBox.layout();
		redrawNeeded = true;
		setMessageSlot(-1);
		Resources.clearKeys();
		DCTriangle.requestRepaint();
	}

	public static final void setMessageSlot(int value) {
		messageBounds[5] = value;
	}

	// snaps a dialog size to a whole number of border stripe steps
	private static final int centerX(int i_351_) {
		int i_352_ = padding();
		int i_353_ = border();
		// The step is 4*padding + 3*border, one tick group plus one colour block of drawStripes.
		// Width 176 with padding 2 and border 1 gives step 11 and a result of 167.
		int i_354_ = (i_352_ << 2) + i_353_ * 3;
		int i_355_ = (i_352_ << 2) + i_353_ * 3;
		int diff = i_351_ - i_353_ * 3;
		int offset = diff - i_354_;
		int snapped = (offset / i_355_) * i_355_;
		int max = snapped + i_354_;
		return max + (i_353_ << 1);
	}

	public static final void closeMessage() {
		menuState = 0;
		messageBox = null;
		GameScreen.messageArgs = null;
		fadeTime = 300;
		GameScreen.messageTitle = null;
		GameScreen.setMessageSlot(-1);
		redrawNeeded = true;
	}

	private static int padding() {
		// padding is 1/88 and border 1/176 of the smaller screen side, at least 1 each.
		return Math.max(Math.min(screenTop, screenWidth) / 88, 1);
	}

	private static final int border() {
		return Math.max(Math.min(screenTop, screenWidth) / 176, 1);
	}

	private static final void loadSprites(int i_358_) {
		int i_359_ = 0;
		int[] sheets = { 262147, 262149, 196734, 196736, 196738, 196740,
				196742, 196744, 262145, -1, -1, -1, -1, -1, -1, -1 };
		int i_360_ = sheets[i_358_];
		if (frameImages == null)
			frameImages = new Image[9][];
		if (!Actor.debugMode) {
			sheetImages = new Image[9];
			Image image = null;
			Image sheet = Actor.loadSheet(i_360_);
			sheetImages[i_358_] = sheet;
			// Cuts the sheet into 17x17 frames in row-major order.
			frameImages[i_358_] = new Image[sheet.getWidth() / 17
					* (sheet.getHeight() / 17)];
			for (int i_361_ = 0; i_361_ < sheet.getHeight(); i_361_ += 17) {
				for (int i_362_ = 0; i_362_ < sheet.getWidth(); i_362_ += 17) {
					frameImages[i_358_][i_359_] = Image.createImage(17, 17);
					Graphics graphics_363_ = frameImages[i_358_][i_359_]
							.getGraphics();
					graphics_363_.drawImage(sheet, -i_362_, -i_361_, 20);
					i_359_++;
				}
			}
		} else {
			byte[] raw = Resources.loadData(i_360_);
			// The raw resource names the pixel data id in bytes 1..4 and its palette in byte 5.
			// The pixel data has a 16-bit width and height and one byte per pixel from offset 12.
			int i_365_ = (raw[1] << 24 | raw[2] << 16 | raw[3] << 8 | raw[4] & 0xff);
			int[] table = Actor.spriteTable[raw[5] & 0x7ff];
			byte[] image = Resources.loadData(i_365_);
			int i_367_ = (image[0] << 8 | image[1] & 0xff);
			int i_368_ = (image[2] << 8 | image[3] & 0xff);
			frameImages[i_358_] = new Image[i_367_ / 17
					* (i_368_ / 17)];
			byte[] tile = new byte[289];
			for (int i_369_ = 0; i_369_ < i_368_; i_369_ += 17) {
				for (int i_370_ = 0; i_370_ < i_367_; i_370_ += 17) {
					for (int i_371_ = 17; --i_371_ >= 0;) {
						int i_372_ = (12 + (i_369_ + i_371_) * i_367_
								+ i_370_);
						System.arraycopy(image, i_372_, tile, i_371_ * 17, 17);
					}
					byte[] encoded = Actor.encodeImage(table, tile, 17, 17, -1, 0, 0,
							1);
					frameImages[i_358_][i_359_] = Image.createImage(encoded, 0,
							encoded.length);
					i_359_++;
				}
			}
		}
	}

	public static final void updateAll(Actor[] actors, int i_374_) {
		int i_375_ = actors.length;
		while (--i_375_ >= 0) {
			if (actors[i_375_] != null)
				actors[i_375_].update(i_374_);
		}
	}

	public static final void onKey(int keyCode, int type) {
		if (loadStage >= 100) {
			int action = Resources.keyChar(keyCode);
			boolean press = type == 0 && (action == 53);
			boolean bool_378_ = false;
			if (type == 3) {
				int i_379_ = Resources.softKey(keyCode);
				press |= i_379_ == 0;
				bool_378_ = i_379_ == 2;
			}
			if (menuState != 0) {
				if (menuState == 500) {
					messageBox.keyEvent(keyCode, type);
					if (press || bool_378_) {
						Progress.commitHints();
						closeMessage();
						if (phase == 7)
							showResults();
						else if (phase == 1) {
							if (press)
								saveOnExit();
							else
								DCTriangle.switchScreen(3);
						} else if (phase == 3) {
							if (bool_378_) {
								Progress.nextScreen = 4;
								Progress.flush();
								DCTriangle.pendingAction = 1;
							} else
								saveOnExit();
						} else
							pickTrack();
					}
				} else if (press)
					addMessageTime(500);
			} else if (phase == 0) {
				if (press) {
					if (segmentIndex == trackSegments.length - 1)
						updateCars(65535);
					else
						tryStartLap();
				} else if (bool_378_)
					DCTriangle.pause();
				else if (DCTriangle.cheatsEnabled && type == 0) {
					if (levelIndex != 45) {
						if (action == 42)
							speedStep = maxSpeeds[levelIndex];
						else if (action == 35)
							speedStep = maxSpeeds[levelIndex] >> 1;
						else
							return;
						score = speedStep;
						finishRace();
					} else if (action == 42) {
						int i_380_ = Math.min(trackSegments.length - 1,
								segmentIndex + 10);
						for (int i_381_ = segmentIndex; i_381_ < i_380_; i_381_++) {
							segmentIndex++;
							checkCheckpoints();
							countRoad();
						}
						timers[20] = segmentIndex;
						redrawNeeded = true;
						startScroll(segmentIndex, segmentIndex);
					} else if (action == 35)
						score += 12800;
				}
			} else if (phase == 5 && press)
				updateScroll(16777215);
		}
	}

	private static final int drawSpeedBar(Graphics graphics, int i_382_,
			int i_383_) {
		int i_384_ = 0;
		Actor actor = carSprites[0];
		int i_385_ = 10;
		int i_386_;
		if ((i_386_ = Math.min(comboCount, 99)) >= 10)
			i_385_ = 100;
		// Scale is 8-bit fixed, starting at 1024 (4x) and shrinking to 0 over 800 ticks. The first
		// divisor is a decade above the value, so the first pass draws frame 10 where a 0 digit
		// would go; combo 42 draws frame 10, then 4, then 2. Red and green stay 255 while blue
		// fades.
		int i_387_ = 1024 - crashTimer * 1024 / 800;
		if (graphics != null) {
			int gg = 255 * (800 - crashTimer) + 255 * (crashTimer);
			int rr = 255 * (800 - crashTimer) + 255 * (crashTimer);
			int bb = 255 * (800 - crashTimer) + 0 * (crashTimer);
			graphics
					.setColor((rr / 800 << 16 | gg / 800 << 8 | bb / 800));
			// Measures first with null graphics to centre the text.
			i_382_ -= drawSpeedBar(null, 0, 0) >> 1;
			i_383_ -= actor.getHeight() * i_387_ >> 8 >> 1;
		}
		boolean bool = true;
		do {
			int i_389_ = 0;
			int i_390_;
			int i_391_ = i_390_ = i_386_ / i_385_;
			i_386_ -= i_390_ * i_385_;
			if (bool) {
				i_391_ = 10;
				bool = false;
			}
			actor.setFrame(i_391_);
			short[] data = actor.getData();
			int i_392_ = i_383_ - actor.getOriginY();
			int i_393_ = actor.frameOffset + data[actor.frameOffset] * 5;
			i_393_++;
			int i_395_ = data[i_393_];
			while (--i_395_ >= 0) {
				i_393_ += 3;
				i_393_++;
				short s_396_ = data[i_393_];
				i_393_++;
				short s_397_ = data[i_393_];
				i_393_++;
				int i_398_ = ((s_396_ + data[i_393_]) * i_387_ >> 8);
				i_393_++;
				int i_399_ = ((s_397_ + data[i_393_]) * i_387_ >> 8);
				int i_400_ = s_396_ * i_387_ >> 8;
				i_389_ = Math.max(i_389_, i_398_);
				if (graphics != null) {
					int i_401_ = s_397_ * i_387_ >> 8;
					graphics.fillRect(i_382_ + i_400_, i_392_ + i_401_,
							i_398_ - i_400_, i_399_ - i_401_);
				}
			}
			i_384_ += i_389_ + (i_387_ >> 8);
			i_382_ += i_389_ + (i_387_ >> 8);
		} while ((i_385_ /= 10) > 0);
		return i_384_ - (i_387_ >> 13);
	}

	private static final void saveResults() {
		// The combo level 0..6 goes into carIndex from bit 4 up. The score is stored as whole
		// points, capped at 32767.
		Progress.carIndex |= comboLevel() << 4;
		score = Math.min(score >> 7, 32767);
		Progress.lastScore = score;
		Progress.nextScreen = 1;
		Progress.resultPending = true;
		Progress.savedBonus = timers[9];
		Progress.resultState = 0;
		Progress.flush();
		DCTriangle.pendingAction = 1;
	}

	public static final void releaseImages() {
		backBuffer = null;
	}

	public static final void resume() {
		if (loadStage < 100)
			loadStage = 0;
		else {
			DCTriangle.playMusic(65539, -1);
			setupBuffers(false);
			tick(0);
			pickTrack();
		}
	}

	private static final void resetActor(Actor actor) {
		actor.state = 0;
		updateActorState(actor);
		actor.update(random(2000));
	}

	// linear congruential generator, result in [0, i_403_)
	public static final int random(int i_403_) {
		// Only the low 16 bits of the seed are used. n up to 65536 keeps the product within
		// unsigned 32 bits, and random(0) returns 0.
		randomSeed = -1644122275 * randomSeed + -1644122275;
		return i_403_ * (randomSeed & 0xffff) >>> 16;
	}

	private static final boolean overlaps(int i_404_, int i_405_, int i_406_,
			int i_407_, int i_408_, int i_409_, int i_410_, int i_411_) {
		// Half-open rectangles: edges that only touch do not overlap.
		if (i_405_ + i_407_ <= i_409_ || i_405_ >= i_409_ + i_411_
				|| i_404_ + i_406_ <= i_408_ || i_404_ >= i_408_ + i_410_)
			return false;
		return true;
	}

	public static final void addMessageTime(int delta) {
		int previous;
		menuState = Math.min((previous = menuState) + delta, 500);
		// Reaching 500 for the first time starts the message music. If an action is pending,
		// control passes to the next screen and the sound step is skipped.
		if (menuState == 500) {
			messageBox.update(delta);
			if (previous < 500) {
				startMessageMusic();
				if (DCTriangle.pendingAction == 1) {
					Progress.showNextScreen();
					return;
				}
				pickTrack();
			}
		}
	}

	public static final boolean startMessageMusic() {
		if (messageBounds[5] != -1) {
			if (menuState == 500) {
				DCTriangle.playMusic(-1, 1);
				DCTriangle.playMusic(messageBounds[5], 1);
			}
			return true;
		}
		return false;
	}

	private static final void restart() {
		// crashTimer 800 hides the combo pop-up, which is drawn only below 800.
		crashTimer = 800;
		timers[8] = 0;
		resetDistance();
		steer(0, false);
		moveCar(0);
	}

	private static final boolean isCurrent(int index) {
		if (index == segmentIndex && playerCar.state == 0)
			return true;
		return false;
	}

	public static final void loadTrack(byte[] data, int level) {
		levelIndex = level;
		timers = new int[26];
		int count = data[0];
		tileData = new byte[count][];
		roadFlags = new boolean[9];
		boolean[] used = new boolean[count];
		if (maxSpeeds == null)
			maxSpeeds = new int[count];
		// Byte 0 is the track count, and bytes 1..4 a big-endian offset to the first track record.
		int pos = 1 + (data[4] & 0xff | (data[3] & 0xff) << 8
				| (data[2] & 0xff) << 16 | (data[1] & 0xff) << 24);
		pos += 4;
		for (int track = 0; track < count; track++) {
			// Each track has width and height bytes, its tile bytes, then a 16-bit block count.
			// Tag 0 blocks carry the track data, and any other tag skips 2 bytes.
			int size = data[pos++] * data[pos++];
			tileData[track] = new byte[size];
			for (int n = 0; n < size; n++)
				tileData[track][n] = data[pos++];
			boolean current = track == levelIndex;
			// Levels 36..44 give themes 0..8 and level 45 gives 1. roadFlags only has slots 0..8.
			int theme = track - 38 + 2;
			if (track == 45)
				theme = 1;
			int blocks = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
			while (--blocks >= 0) {
				if (data[pos++] == 0) {
					pointBuffer[0] = data[pos++];
					pointBuffer[1] = data[pos++];
					pointBuffer[2] = data[pos++];
					// pointBuffer is scratch here, so anything left in it is overwritten. The
					// three leading bytes are per difficulty, which must be 0..2.
					pointBuffer[0] = pointBuffer[Progress.difficulty];
					int speedPercent = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
					int scorePercent = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
					pointBuffer[1] = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
					if (current) {
						// Degrees to 256 units per turn: 45 becomes 32.
						timers[2] = (pointBuffer[0] << 8) / 360;
						timers[0] = speedPercent;
						timers[1] = scorePercent;
						timers[25] = pointBuffer[1] * 1000;
						timers[3] = 2;
						if (theme != 2 && theme != 5) {
							if (theme == 3 || theme == 7 || theme == 8)
								timers[3] = 1;
						} else
							timers[3] = 0;
					}
					byte segments = data[pos++];
					// Filled for every track, not only the current one. A zero here would make the
					// HUD divide by zero.
					maxSpeeds[track] = segments * 384 * speedPercent / 100 * scorePercent / 100;
					if (current)
						trackSegments = new byte[segments][5];
					for (int s = 0; s < segments; s++) {
						byte tile = data[pos++];
						byte type = data[pos++];
						byte angle = data[pos++];
						boolean mirrored = data[pos++] != 0;
						if (current) {
							int segmentTheme = theme;
							if (levelIndex != 45 && s == segments - 1)
								segmentTheme = 0;
							roadFlags[segmentTheme] = true;
							used[tile] = true;
							trackSegments[s][1] = (byte) segmentTheme;
							trackSegments[s][0] = tile;
							trackSegments[s][2] = type;
							// Start angles are 64..191. Mirroring maps 64+p to 63-p and 128+p to
							// 255-p, which keeps the sine (the lateral position) and flips the
							// cosine, so the segment starts in the same place moving the other
							// way. Stored as a byte, starts of 128 and up read back negative, and
							// moveActor's wrap loop brings the time back into 0..819199.
							int start = (angle & 0x7f) + 64;
							if (mirrored) {
								int part = start & 0x3f;
								if (start < 128)
									start -= (part << 1) + 1;
								else
									start += (63 - part << 1) + 1;
							}
							trackSegments[s][3] = (byte) start;
						}
					}
					for (int variant = 0; variant < 3; variant++) {
						byte entries = data[pos++];
						boolean selected = variant == Progress.difficulty;
						if (levelIndex == 45)
							selected = variant == 0;
						if (selected) {
							selected = current;
							if (current)
								checkpoints = new byte[entries][6];
						}
						for (int e = 0; e < entries; e++) {
							int n = 0;
							while (n < 6)
								pointBuffer[n++] = data[pos++];
							if (selected) {
								// Entry bytes: 0 type, 1 help text index, 3 segment, 4 and 5
								// parameters. The type indexes hasBonus, so it must be 0..5.
								hasBonus[pointBuffer[0]] = true;
								for (int m = 0; m < 6; m++)
									checkpoints[e][m] = (byte) pointBuffer[m];
							}
						}
					}
				} else
					pos += 2;
			}
		}
		// Tile data not used by the current level is dropped.
		while (--count >= 0) {
			if (!used[count])
				tileData[count] = null;
		}
		// Tiles per row of tile data.
		rowHeight = levelIndex == 45 ? 13 : 11;
	}

	private static final void buildActors() {
		carLayouts[2][1] = carLayouts[2][0];
		carLayouts[2][3] = carLayouts[2][2];
		carLayouts[2][5] = carLayouts[2][4];
		int index;
		roadActors = new Actor[index = trackSegments.length];
		while (--index >= 0) {
			int kind;
			// Kind 4 becomes 0. Kinds 10 and up drop 10 and mark the segment as carrying a bonus
			// in slot 4. The last segment keeps time 0.
			if ((kind = trackSegments[index][2]) == 4)
				kind = 0;
			else if (kind >= 10) {
				kind -= 10;
				trackSegments[index][4] = 1;
			}
			roadActors[index] = createActor(carLayouts[kind]);
			roadActors[index].kind = kind;
			if (index < trackSegments.length - 1)
				roadActors[index].time = trackSegments[index][3] * 3200;
			resetActor(roadActors[index]);
		}
	}

	private static final void countRoad() {
		// On level 45, every fourth new segment moves the grid origin and refills it, so the grid
		// never has to hold the whole track.
		if (levelIndex == 45) {
			timers[11]++;
			if (timers[11] % 4 == 0) {
				timers[18] = segmentIndex * 3 * 17;
				timers[19] = 0;
				int index = segmentIndex;
				while (--index >= 0)
					timers[19] += rowPixels(index);
				fillGrid();
				redrawNeeded = true;
			}
		}
	}

	public static final int sin(int angle) {
		return sineTable[angle & 0xff];
	}

	public static final int interpolatedSin(int angle) {
		// angle carries 8 fraction bits, 65536 per turn. 0x4080 blends entries 64 and 65 equally,
		// and the masking in sin makes negative angles wrap.
		int fraction = angle & 0xff;
		int whole = angle >> 8;
		return sin(whole + 1) * fraction + sin(whole) * (256 - fraction) >> 8;
	}

	public static final int cos(int angle) {
		return sineTable[angle + 64 & 0xff];
	}

	public static final Actor loadActor(int id, boolean cached) {
		if (cached)
			return spriteFrom(id);
		return createSingle(id);
	}

	public static final Actor spriteFrom(int id) {
		return createActor(new int[] { id });
	}

	public static final Actor createActor(int[] ids) {
		short[][] shapes = new short[ids.length][];
		for (int n = 0; n < shapes.length; n++) {
			if (ids[n] != -1) {
				// Shapes are cached by id, and -1 leaves a null slot. Every actor made here is
				// kept so reset can flush it; createSingle bypasses both.
				Integer key = new Integer(ids[n]);
				shapes[n] = (short[]) imageCache.get(key);
				if (shapes[n] == null) {
					shapes[n] = Actor.loadShape(ids[n]);
					imageCache.put(key, shapes[n]);
				}
			}
		}
		Actor actor = new Actor(shapes, true);
		activeSprites.addElement(actor);
		return actor;
	}

	public static final Actor createSingle(int id) {
		return new Actor(Actor.loadShapes(new int[] { id }), true);
	}

	private static final void fillGrid() {
		// Segments are written from the bottom grid row upward. Each cell is theme*5 + tile byte,
		// and 0x80 marks a stripe. Level 45 shifts each segment 3 columns right and stops at the
		// right edge. Elsewhere, the final segment's first row clears the margins to 0, and rows
		// above the last segment become 1, which is never drawn.
		int margin = gridWidth - 11 >> 1;
		if (levelIndex == 45)
			margin = gridWidth - 13 - 12;
		int pos = gridCells.length - gridWidth + margin;
		int length = trackSegments.length;
		int segment = timers[11];
		segments: while (segment < length) {
			byte[] tiles = tileData[trackSegments[segment][0]];
			// Tile rows are copied from the last one upward.
			int row = tiles.length - rowHeight;
			int rowCount = 0;
			int base = trackSegments[segment++][1] * 5;
			while (true) {
				if (row < 0) {
					if (levelIndex == 45) {
						if (pos % gridWidth + 3 >= gridWidth)
							break segments;
						pos += 3;
					}
					continue segments;
				}
				int min;
				int n = min = Math.min(gridWidth - pos % gridWidth, rowHeight);
				while (--n >= 0)
					gridCells[pos + n] = (byte) (base + tiles[row + n]);
				// top row of each segment gets the edge stripe
				if (rowCount == 0 && (levelIndex == 45 || segment < length)) {
					int m = min;
					while (--m >= 0)
						gridCells[pos + m] |= 0x80;
				}
				if (levelIndex != 45 && segment == length && rowCount == 0) {
					int m = margin;
					while (--m >= 0) {
						gridCells[pos - 1 - m] = 0;
						gridCells[pos + 11 + m] = 0;
					}
				}
				rowCount++;
				if ((pos -= gridWidth) < 0)
					break segments;
				row -= rowHeight;
			}
		}
		if (levelIndex != 45 && pos >= 0) {
			int n = (pos / gridWidth + 1) * gridWidth;
			while (--n >= 0)
				gridCells[n] = 1;
		}
	}

	public static final void setupBuffers(boolean rebuild) {
		// One spare tile in each direction, plus one if the size is not a multiple of 17. A width
		// of 176 gives 12 columns, 204 px.
		int columns = screenWidth / 17 + 1;
		if (screenWidth % 17 != 0)
			columns++;
		int rows = screenTop / 17 + 1;
		if (screenTop % 17 != 0)
			rows++;
		if (backBuffer == null) {
			backBuffer = Image.createImage(columns * 17, rows * 17);
			System.gc();
		}
		redrawNeeded = true;
		if (rebuild) {
			if (levelIndex == 45) {
				columns += 15;
				gridHeight = (screenTop << 1) / 68 + 5;
				if (screenTop % 68 != 0)
					gridHeight++;
				gridHeight *= 4;
			} else {
				gridHeight = screenTop / 17 + 1;
				int index = trackSegments.length;
				while (--index >= 0)
					gridHeight += rowPixels(index) / 17;
			}
			gridWidth = Math.max(columns, rowHeight);
			// Keeps the margin around the road even so the road centres exactly.
			if (levelIndex != 45 && (gridWidth - rowHeight & 1) == 1)
				gridWidth++;
			gridCells = new byte[gridWidth * gridHeight];
			// The default cell: 1 is left undrawn, and 2 is tileLookup's ground slot.
			int fill = levelIndex == 45 ? 1 : 2;
			int index = gridCells.length;
			while (--index >= 0)
				gridCells[index] = (byte) fill;
			fillGrid();
		}
	}

	private static final void drawBufferTiles(int x, int y, int column,
			int row, int columns, int rows, Graphics graphics) {
		// column and row must not be negative. Stripes alternate by column parity and sit on the
		// cell's bottom edge.
		int width = Math.min(columns, gridWidth - column);
		int height = Math.min(rows, gridHeight - row);
		int cell = column + row * gridWidth;
		int stripeY = y + 17 - stripeImages[0].getHeight();
		while (--height >= 0) {
			int drawX = x;
			int stripe = column;
			int end = cell + width;
			while (cell < end) {
				byte value;
				if ((value = gridCells[cell++]) != 1)
					graphics.drawImage(tileLookup[value & 0x7f], drawX, y, 20);
				if ((value & 0x80) != 0)
					graphics.drawImage(stripeImages[stripe & 1], drawX, stripeY, 20);
				stripe++;
				drawX += 17;
			}
			cell += gridWidth - width;
			y += 17;
			stripeY += 17;
		}
	}

	private static final void drawBackgroundBand(Graphics graphics, int top,
			int width, int height, int base) {
		if (top < 0) {
			height += top;
			top = 0;
		}
		if (top + height > screenTop)
			height = screenTop - top;
		if (width > 0 && height > 0 && top < screenTop) {
			int min = Math.min(width, screenWidth);
			graphics.setClip(0, top, min, height);
			int scroll = 139;
			if (levelIndex == 45)
				scroll = gridHeight * 17 - screenTop - (timers[14] - scrollOffset);
			int groundY = base - 51 + (scroll * 51 >> 8);
			int skyY = base - 139 + (scroll * 50 >> 8);
			Actor actor;
			short[] data = (actor = hudSprites[1]).getData();
			int pass = 2;
			while (--pass >= 0) {
				int band = 0;
				boolean edge = pass == 0;
				for (int bandY = skyY; bandY > top - 139; bandY -= 139) {
					if (!edge && overlaps(0, bandY, min, 139, 0, top, min, height)
							|| edge && overlaps(0, bandY - 17, min, 34, 0, top, min, height)) {
						int color = palette[Math.min(band, palette.length - 1)];
						if (edge) {
							int next = palette[Math.min(band + 1, palette.length - 1)];
							color = (color >> 16) + (next >> 16) >> 1 << 16 | (color >> 8 & 0xff) + (next >> 8 & 0xff) >> 1 << 8
									| (color & 0xff) + (next & 0xff) >> 1;
						}
						graphics.setColor(color);
						if (!edge)
							graphics.fillRect(0, bandY, min, 139);
						else {
							int originX = (screenWidth >> 1) - actor.getOriginX();
							int originY = bandY - actor.getOriginY();
							int offset = actor.frameOffset + data[actor.frameOffset] * 5;
							offset++;
							int rects = data[offset];
							while (--rects >= 0) {
								offset += 3;
								offset++;
								int rectX = originX + data[offset];
								offset++;
								int rectY = originY + data[offset];
								offset++;
								short rectWidth = data[offset];
								offset++;
								graphics.fillRect(rectX, rectY, rectWidth, data[offset]);
							}
							int center = screenWidth >> 1;
							int[] left = actor.getBounds(1);
							graphics.fillRect(0, bandY + left[1], center + left[0], left[3]);
							int[] right = actor.getBounds(0);
							int rightX = center + right[0];
							graphics.fillRect(rightX, bandY + right[1], screenWidth - rightX, right[3]);
						}
					}
					band++;
				}
			}
			if (overlaps(0, groundY, min, 51, 0, top, min, height)) {
				graphics.setColor(15381385);
				graphics.fillRect(0, groundY, min, 51);
			}
			Actor ground;
			if ((ground = hudSprites[0]).isVisible(graphics, 0, groundY)) {
				int groundWidth = ground.getWidth();
				int groundX;
				for (groundX = screenWidth - groundWidth >> 1; groundX > 0; groundX -= groundWidth) {}
				for (; groundX < screenWidth; groundX += groundWidth)
					ground.drawAt(graphics, groundX, groundY);
			}
			return;
		}
	}

	// draws the level from a wrapping back buffer, redrawing only the newly exposed tile rows and columns
	private static final void drawScrolledBackBuffer(Graphics graphics, int x, int y) {
		int width = backBuffer.getWidth();
		int height = backBuffer.getHeight();
		if (redrawNeeded) {
			bufferX = x / 17;
			bufferY = y / 17;
			bufferTileX = 0;
			bufferTileY = 0;
			drawBufferTiles(0, 0, bufferX, bufferY, backBuffer.getWidth() / 17,
					backBuffer.getHeight() / 17, backBuffer.getGraphics());
			bufferX *= 17;
			bufferY *= 17;
		} else {
			Graphics bufferGraphics = backBuffer.getGraphics();
			int dx = x - bufferX;
			int dy = y - bufferY;
			// bufferX is tile aligned at or left of x, so moving left by any amount needs one more
			// column.
			int steps = Math.abs(dx) / 17;
			if (dx < 0)
				steps++;
			while (--steps >= 0) {
				int column;
				int drawX;
				if (dx >= 17) {
					column = bufferX + width;
					drawX = bufferTileX * 17;
					bufferX += 17;
					if (bufferTileX < 0)
						drawX += width;
					bufferTileX++;
				} else {
					drawX = bufferTileX * 17 - 17;
					bufferX -= 17;
					if (bufferTileX <= 0)
						drawX += width;
					bufferTileX--;
					column = bufferX;
				}
				// The wrap offset returns to 0 after a full buffer width.
				if (Math.abs(bufferTileX * 17) == width)
					bufferTileX = 0;
				int row = bufferY;
				int split;
				// Rows wrap too, so a new column is drawn in up to two pieces.
				if ((split = bufferTileY * 17) < 0) {
					row -= split;
					split += height;
				} else if (split > 0)
					row += height - split;
				else
					split = height;
				drawBufferTiles(drawX, 0, column / 17, row / 17, 1, split / 17, bufferGraphics);
				if (split < height)
					drawBufferTiles(drawX, split, column / 17, bufferY / 17, 1,
							(height - split) / 17, bufferGraphics);
			}
			steps = Math.abs(dy) / 17;
			if (dy < 0)
				steps++;
			while (--steps >= 0) {
				int row;
				int drawY;
				if (dy >= 17) {
					row = bufferY + height;
					drawY = bufferTileY * 17;
					bufferY += 17;
					if (bufferTileY < 0)
						drawY += height;
					bufferTileY++;
				} else {
					drawY = bufferTileY * 17 - 17;
					bufferY -= 17;
					if (bufferTileY <= 0)
						drawY += height;
					bufferTileY--;
					row = bufferY;
				}
				if (Math.abs(bufferTileY * 17) == height)
					bufferTileY = 0;
				int split = bufferTileX * 17;
				int column = bufferX;
				if (split < 0) {
					column -= split;
					split += width;
				} else if (split > 0)
					column += width - split;
				else
					split = width;
				drawBufferTiles(0, drawY, column / 17, row / 17, split / 17, 1, bufferGraphics);
				if (split < width)
					drawBufferTiles(split, drawY, bufferX / 17, row / 17,
							(width - split) / 17, 1, bufferGraphics);
			}
		}
		// Blits up to four copies so the wrapped buffer covers the screen.
		int offsetY = y - bufferY;
		int offsetX = x - bufferX;
		int drawX = -bufferTileX * 17 - offsetX;
		int drawY = -bufferTileY * 17 - offsetY;
		int secondY;
		if (bufferTileY >= 0)
			secondY = drawY + height;
		else
			secondY = drawY - height;
		graphics.drawImage(backBuffer, drawX, drawY, 20);
		if (secondY < screenTop)
			graphics.drawImage(backBuffer, drawX, secondY, 20);
		int secondX;
		if (bufferTileX >= 0)
			secondX = drawX + width;
		else
			secondX = drawX - width;
		if (secondX < screenWidth) {
			graphics.drawImage(backBuffer, secondX, drawY, 20);
			if (secondY < screenTop)
				graphics.drawImage(backBuffer, secondX, secondY, 20);
		}
		if (redrawNeeded)
			DCTriangle.requestRepaint();
	}

	static {
		debugMode = false;
		imageCache = new Hashtable();
		activeSprites = new Vector();
		screenTop = Resources.getScreenHeight();
		screenWidth = Resources.getScreenWidth();
		messageBounds = new int[6];
		pointBuffer = new int[6];
		randomSeed = (int) System.currentTimeMillis();
		physicsState = new int[7];
		sparkOffsets = new int[][] {
				{ -65536, -24576, 40960, 24576, -16384, 24576, 40960, 24576,
						0, 49152, 40960, 24576, -81920, -49152, 40960, 24576,
						-40960, 0, 40960, 24576 },
				{ -57344, -16384, 40960, 24576, -24576, 8192, 40960, 24576,
						16384, 32768, 40960, 24576, -81920, -40960, 40960,
						24576 },
				{ -8192, 0, 40960, 24576, 32768, 16384, 40960, 24576, -49152,
						-16384, 40960, 24576, -81920, -40960, 40960, 24576 },
				{ -49152, -16384, 40960, 24576, -90112, -24576, 40960, 24576,
						32768, 8192, 40960, 24576, -8192, 0, 40960, 24576 },
				{ 0, 0, 90112, 32768, -90112, -8192, 90112, 32768 },
				{ -90112, 0, 180224, 24576 },
				{ -90112, 0, 90112, 32768, 0, -8192, 90112, 32768 },
				{ 8192, -16384, 40960, 24576, 49152, -24576, 40960, 24576,
						-32768, 0, 40960, 24576, -73728, 8192, 40960, 24576 },
				{ 8192, -16384, 40960, 24576, -32768, 0, 40960, 24576, 49152,
						-32768, 40960, 24576, -73728, 16384, 40960, 24576 },
				{ -8192, 0, 40960, 24576, 24576, -24576, 40960, 24576, 57344,
						-49152, 40960, 24576, -40960, 24576, 40960, 24576,
						-65536, 49152, 40960, 24576 },
				{ -49152, 40960, 40960, 24576, -24576, 16384, 40960, 24576, 0,
						-8192, 40960, 24576, 24576, -32768, 40960, 24576,
						49152, -57344, 40960, 24576 } };
		spriteBoxes = new int[][][][] {
				{
						{ { 8192, -114688 },
								{ -98304, -122880, 221184, 65536 } },
						{ { -24576, -114688 },
								{ -131072, -122880, 221184, 65536 } },
						{ { -8192, -204800 },
								{ -106496, -188416, 204800, 81920 } },
						{ { 0, -204800 }, { -98304, -188416, 204800, 81920 } },
						{ { -16384, -221184 },
								{ -90112, -229376, 147456, 24576 } },
						{ { 8192, -221184 },
								{ -57344, -229376, 147456, 24576 } } },
				{
						{ { 0, -163840 }, { -98304, -204800, 188416, 81920 } },
						{ { -16384, -163840 },
								{ -98304, -204800, 196608, 81920 } },
						{ { -8192, -204800 },
								{ -98304, -237568, 196608, 65536 } },
						{ { -8192, -204800 },
								{ -98304, -237568, 196608, 65536 } },
						{ { -8192, -204800 },
								{ -106496, -278528, 196608, 90112 } },
						{ { 0, -204800 }, { -81920, -278528, 180224, 90112 } } },
				{
						{ { -24576, -73728 },
								{ -114688, -114688, 180224, 49152 } },
						{ { 24576, -73728 },
								{ -65536, -106496, 180224, 65536 } },
						{ { -16384, -57344 },
								{ -106496, -114688, 180224, 49152 } },
						{ { 8192, -57344 },
								{ -90112, -114688, 196608, 40960 } },
						{ { -32768, -98304 },
								{ -122880, -139264, 180224, 40960 } },
						{ { 24576, -98304 },
								{ -57344, -131072, 180224, 40960 } } },
				{
						{ { -8192, -155648 },
								{ -90112, -163840, 180224, 98304 } },
						{ { -8192, -155648 },
								{ -90112, -163840, 180224, 98304 } },
						{ { -8192, -155648 },
								{ -90112, -163840, 180224, 81920 } },
						{ { -8192, -155648 },
								{ -90112, -163840, 180224, 81920 } },
						{ { 0, -262144 }, { -106496, -212992, 204800, 98304 } },
						{ { -16384, -237568 },
								{ -106496, -253952, 196608, 90112 } } },
				{
						{ { -237568, -147456 },
								{ -311296, -163840, 163840, 81920 } },
						{ { -253952, -147456 },
								{ -327680, -163840, 163840, 81920 } } } };
		sineTable = new short[256];
		palette = new int[] { 12966911, 11324159, 8828661, 4095428,
				2511768, 1522036, 796244, 70708, 2494515, 3348312,
				4667498, 2699103, 4667498 };
		carLayouts = new int[][] { { 65581, 65568, 131131, 131150, -1, -1 },
				{ 65555, 65582, 131108, 131130, -1, -1 },
				{ 196727, -1, 131190, -1, -1, -1 },
				{ 131194, 131201, 131107, 131100, -1, -1 }, { -1, -1 } };
	}
}

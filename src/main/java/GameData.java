/*
 * Runs a sequence of quiz stages and two statistics views on MIDP graphics. enterStage picks a
 * level or view, and createScreen builds the QuizScreen for a level index. update advances
 * everything by deltaMs and returns a status code, paint draws the current state, and handleKey
 * and handlePointer route input. A mode number (0 start, 1 playing, 2 message box, 3 stage
 * transition, 4 score chart, 5 stage bars) decides what update, paint and the soft keys do. Mode 2
 * keeps the mode underneath in previousMode and paints that mode first. Most state is static, so
 * score grids, unlock flags, hint flags and the message box outlive any one instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameData
{
	/**
	 * The running stage. It is built by createScreen with type 1, released by stop and by the
	 * transition in mode 3, and it receives all input while it is non-null.
	 */
	public static QuizScreen currentScreen;
	public int levelIndex;
	/**
	 * Twenty-four levels in four groups of six, indexed by levelIndex = group * 6 + slot. Only the
	 * first level of each group starts unlocked, and buildStageLabels shows text 312 for a locked
	 * level.
	 */
	public static boolean[] levelUnlocked = {
		true, false, false, false, false, false,
		true, false, false, false, false, false,
		true, false, false, false, false, false,
		true, false, false, false, false, false
	};
	public static int[] levelRanks = {
		0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0
	};
	/**
	 * While positive, the message box is neither painted nor given keys. update counts it down by
	 * deltaMs in mode 2, and showMessage sets it to 500 or 0.
	 */
	public static int delayTimer;
	/**
	 * Set by showMessage. Once it turns false, update closes the box and returns to previousMode.
	 */
	public static boolean dialogShowing;
	private int keysHeld;
	/**
	 * The last action-3 key code, consumed by the next update call. -1 means none.
	 */
	private int pendingKey = -1;
	/**
	 * Static so that the static updateSoftKeys can switch on it.
	 */
	public static int mode;
	private int previousMode = -1;
	/**
	 * Drives the mode-3 transition. It grows by 10 per update call, not by time, so the steps at
	 * 10, 50 and 100 take 1, 5 and 10 calls.
	 */
	private int frameCounter = 0;
	private static MenuList messageBox;
	private TextFont font;
	private static boolean softKeysDirty;
	public static boolean firstRun = true;
	/**
	 * Level indices for the four stages of a run, one from each group of six. stageStep indexes
	 * the next one to load.
	 */
	private int[] stageIds = {
		0, 0, 0, 0
	};
	public static boolean testMode;
	public static int stageStep = 0;
	public static int averageScore = 0;
	public static String scoreText = "0%";
	public static int grade = 15;
	public static final int[] percentThresholds = {
		95, 90, 85, 80, 75, 70, 65, 60, 55, 50, 45, 40, 35, 30, 25
	};
	public static final String[] percentLabels = {
		"95%", "90%", "85%", "80%", "75%", "70%", "65%", "60%", "55%", "50%", "45%", "40%", "35%", "30%", "25%"
	};
	public static final String[] numberLabels = {
		"1. ", "2. ", "3. ", "4. ", "5. ", "6. ", "7. ", "8. ", "9. ", "10. ", "11. ", "12. ", "13. ", "14. ", "15. ", "16. "
	};
	public static boolean viewingStats;
	public static boolean exitRequested;
	public static Sprite[] badges = new Sprite[4];
	public static Sprite[] stageTiles;
	public static boolean[] awardUnlocked = new boolean[30];
	private int tickCount;
	/**
	 * Brightness ramp for the chart's selected-column marker. It rises to 248 and falls back,
	 * stepping once every 64 ms of tickCount.
	 */
	private int[] pulseTable = {
		8, 16, 32, 64, 128, 196, 224, 240,
		248, 240, 224, 196, 128, 64, 32, 16
	};
	/**
	 * Indexed by level index 0..23 for the stage title string. stageImageIds gives the matching
	 * tile sprite for the same index.
	 */
	public static final int[] stageTextIds = {
		76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, -2
	};
	public static final int[] stageImageIds = {
		196677, 196639, 196615, 196623, 196664, 196637, 196621, 196651, 196631, 196666, 196641,
		196671, 196625, 196655, 196653, 196647, 196682, 196659, 131268, 196657, 196662,
		131260, 196627, 131095, -1
	};
	public static final int[] awardTextIds = {
		213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, -2, -2, -2, -2, -2, 237
	};
	public static final int[] helpTextIds = {
		138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, -2
	};
	public static final int[] menuTextIds = {
		114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, -2
	};
	public static final int[] levelNameIds = {
		76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99
	};
	public static String stageTitle;
	public static int titleSpriteId;
	/**
	 * Indexed [group][slot][entry]. The constructor sets entry 0 to 0 and the rest to -1, and -1
	 * marks an unfilled entry.
	 */
	public static int[][][] levelHistory = new int[4][6][5];
	/**
	 * Per-level percentage drawn as bar heights in mode 5. Values above 100 are clamped when
	 * drawn.
	 */
	public static int[][] stageProgress = new int[4][6];
	/**
	 * Four series, indexed by row, of five chart points each. Column 0 starts at 0 and the rest at
	 * -1, meaning not yet reached. getLastCompleteColumn may reset a whole column back to -1.
	 */
	public static int[][] scoreGrid = new int[4][5];
	public static boolean hintShown;
	public static boolean barsHintShown;
	public static int[] resultLayout;
	public static String[] hudLabels;
	/**
	 * Slots in hudLabels. Mode 4 uses 0, 1, 2..5 and 6. Mode 5 also uses 1..7 and 8, which is why
	 * it allocates nine entries instead of labelCount.
	 */
	private static int labelScoreIndex = 0;
	private static int labelAverageIndex = 1;
	private static int labelFirstPercentIndex = 2;
	private static int labelHintIndex = 6;
	private static int labelCount = 7;
	private static int labelBarsHintIndex = 8;
	public static boolean playPending;
	/**
	 * Screen positions recorded by paint and drawGroupBadge so that handlePointer can hit-test
	 * the arrows and buttons drawn in the last frame.
	 */
	private int leftIconX;
	private int rightIconX;
	private int nextGroupButtonX;
	private int iconY;
	private int upArrowDrawY;
	private int downArrowDrawY;
	private int iconWidth;
	private int iconHeight;
	private int buttonWidth;
	private int iconOffsetX;
	private int iconOffsetY;
	private int buttonOffsetY;
	public Sprite backgroundTile;
	public Sprite centerIcon;
	public Sprite panelSprite;
	/**
	 * Panel rectangle in screen coordinates, read once from panelSprite's frame data in
	 * enterStage.
	 */
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;
	private int selectedRow;
	private int selectedColumn;
	private int selectedCell;
	public int centerX;
	public int centerY;
	/**
	 * 64-entry quarter-wave tables filled by loadTables and used by sine, cosine and atan2Angle.
	 */
	public static short[] sineTable;
	public static short[] cosineTable;
	public static short[] atanTable;
	/**
	 * Six-int scroll states for labels too wide for their area. [0] is the visible width, [1] the
	 * text width, [2] the direction, [3] the pixel offset, [4] the pause in ms and [5] the offset
	 * in 1/1024 pixel units. null means paint recreates the state.
	 */
	public static int[] scoreScroll;
	public static int[] titleScroll;
	public static int[] messageScroll;

	/**
	 * Loads the trig tables, marks every chart and cell entry after the first as -1 (empty), and
	 * loads the four badge sprites that the score views draw.
	 */
	public GameData(TextFont fontRef)
	{
		font = fontRef;
		loadTables();
		for (int i = 0; i < levelHistory.length; i++)
		{
			for (int j = 0; j < levelHistory[i].length; j++)
			{
				for (int k = 0; k < levelHistory[i][j].length; k++)
				{
					levelHistory[i][j][k] = (k == 0 ? 0 : -1);
				}
			}
		}
		for (int i = 0; i < scoreGrid.length; i++)
		{
			for (int j = 0; j < scoreGrid[i].length; j++)
			{
				scoreGrid[i][j] = (j == 0 ? 0 : -1);
			}
		}
		badges[0] = new Sprite(Sprite.load(196629), false);
		badges[1] = new Sprite(Sprite.load(196645), false);
		badges[2] = new Sprite(Sprite.load(196649), false);
		badges[3] = new Sprite(Sprite.load(131270), false);
		for (int i = 0; i < awardUnlocked.length; i++)
		{
			awardUnlocked[i] = false;
		}
	}

	/**
	 * Maps level index 0..23 to a screen class and its first constructor argument. Type 1 builds
	 * the screen and stores it in currentScreen. Any other type only reports whether the index is
	 * known, which the random stage picks and cell navigation use as an existence test. Indices
	 * outside 0..23 return false. Some indices share a class, for example 10 and 4 both build
	 * Level4Screen, and 9, 20 and 22 all build Level9Screen.
	 */
	public static boolean createScreen(int index, int type)
	{
		if ( index == 0 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level0Screen( 40000, -1 );
			}
			return true;
		}
		else if ( index == 1 )
		{
			if ( type == 1 )
			{
				currentScreen = new PlayfairPuzzle(50000, -1 );
			}
			return true;
		}
		else if ( index == 2 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level2Screen(40000, -1 );
			}
			return true;
		}		
		else if ( index == 3 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level3Screen(60000, -1 );
			}
			return true;
		}
		else if ( index == 4 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level4Screen(40000, -1 );
			}
			return true;
		}
		else if ( index == 5 )
		{
			if ( type == 1 )
			{
				currentScreen = new ShapeTrack(40000, -1 );
			}
			return true;
		}
		else if ( index == 6 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level6Screen(40000, -1 );
			}
			return true;
		}		
		else if ( index == 7 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level7Screen(40000, -1 );
			}
			return true;
		}		
		else if ( index == 8 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level8Screen(40000, -1 );
			}
			return true;
		}
		else if ( index == 9 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level9Screen(45000, -1 );
			}
			return true;
		}
		else if ( index == 10 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level4Screen(40000, -1 );
			}
			return true;
		}
		else if ( index == 11 )
		{
			if ( type == 1 )
			{
				currentScreen = new NoteTrack(40000, -1 );
			}
			return true;
		}
		else if ( index == 12 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level12Screen(40000, -1 );
			}
			return true;
		}
		else if ( index == 13 )
		{
			if ( type == 1 )
			{
				currentScreen = new NoteTrack(30000, -1 );
			}
			return true;
		}
		else if ( index == 14 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level14Screen(40000, -1 );
			}
			return true;
		}
		else if ( index == 15 )
		{
			if ( type == 1 )
			{
				currentScreen = new ShapeTrack(40000, -1 );
			}
			return true;
		}
		else if ( index == 16 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level16Screen(40000, -1 );
			}
			return true;
		}
		else if ( index == 17 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level17Screen(40000, -1 );
			}
			return true;
		}
		else if ( index == 18 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level18Screen(40000, -1 );
			}
			return true;
		}
		else if ( index == 19 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level19Screen(40000, -1 );
			}
			return true;
		}
		else if ( index == 20 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level9Screen(45000, -1 );
			}
			return true;
		}
		else if ( index == 21 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level21Screen(60000, -1 );
			}
			return true;
		}
		else if ( index == 22 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level9Screen(45000, -1 );
			}
			return true;
		}
		else if ( index == 23 )
		{
			if ( type == 1 )
			{
				currentScreen = new Level23Screen( 60000, -1 );
			}
			return true;
		}
		return false;
	}

	/**
	 * Menu parent 12 with selection 0 starts a four-stage run, menu parent 21 opens the chart
	 * (selection 0) or the stage bars (selection 1), and any other parent selects a single level
	 * directly.
	 */
	public final void enterStage(int menuParent, int selection)
	{
		QuizScreen.font = font;
		testMode = false;
		// The run case sets testMode, which makes update chain to the next stage through mode 3
		// instead of ending.
		if (menuParent == 12)
		{
			switch (selection)
			{
				case 0:

					testMode = true;

					// The first run always uses the fixed stages 2, 8, 12 and 20. Later runs take
					// one random pick from each group, based at 0, 6, 12 and 18.
					if (firstRun)
					{
						stageIds[0] = 2;
						stageIds[1] = 8;
						stageIds[2] = 12;
						stageIds[3] = 20;
					}
					else
					{
						boolean stage1Exists;
						boolean firstThreeExist;
						boolean allFourExist;
						// The loop repeats the whole draw until every pick lies in the 0..23 range
						// that createScreen accepts. The && chain skips the later checks once one
						// pick fails.
						do
						{
							stageIds[0] = QuizScreen.random(6);
							stage1Exists = createScreen(stageIds[0], 2);
							stageIds[1] = 6 + QuizScreen.random(6);
							boolean firstTwoExist = stage1Exists && createScreen(stageIds[1], 2);
							stageIds[2] = 12 + QuizScreen.random(6);
							firstThreeExist = firstTwoExist && createScreen(stageIds[2], 2);
							stageIds[3] = 18 + QuizScreen.random(6);
							allFourExist = firstThreeExist && createScreen(stageIds[3], 2);
						}
						while (!allFourExist);
					}
					stageStep = 0;
					frameCounter = 0;
					QuizScreen.font = font;
					// Loads stage 0 of the run right away, and stageStep becomes 1 so that the
					// first transition loads stageIds[1].
					levelIndex = stageIds[stageStep];
					QuizScreen.level = levelIndex;
					stageTitle = SoundCanvas.getString(stageTextIds[levelIndex]);
					titleSpriteId = stageImageIds[levelIndex];
					createScreen(levelIndex, 1);
					stageStep++;
					// The introduction message (text 172) is shown only once per process, because
					// firstRun is static.
					if (firstRun)
					{
						showMessage(172, null, false);
						firstRun = false;
					}
					break;
				default:
					break;
			}
			return;
		}
		if (menuParent == 21)
		{
			// viewingStats enables arrow navigation in handleKey. exitRequested is cleared so that the
			// view stays open until an action-3 key with no screen or dialog sets it again.
			viewingStats = true;
			exitRequested = false;
			switch (selection)
			{
				case 0:
					// The chart opens at the newest complete column. getLastCompleteColumn may also clear an
					// incomplete column here.
					selectedColumn = getLastCompleteColumn();
					setMode(4);
					
					break;
				case 1:
					// Loads one sprite per stageImageIds entry, including the trailing -1 entry,
					// so that paint can index them by group * 6 + slot.
					stageTiles = new Sprite[stageImageIds.length];
					for (int i = 0; i < stageImageIds.length; i++)
					{
						stageTiles[i] = new Sprite(Sprite.load(stageImageIds[i]), false);
					}
					selectedRow = 0;
					selectedCell = 0;
					// Starts on the first slot of group 0 that createScreen accepts.
					while (!createScreen(selectedCell, 2))
					{
						selectedCell++;
					}
					setMode(5);
					break;
				default:
					break;
			}
			// The centre sits below the area reserved by getBarHeight, so the panel is centred
			// in the remaining height.
			centerX = SoundCanvas.getCanvasWidth() >> 1;
			centerY = (SoundCanvas.getGameHeight() - SoundCanvas.getBarHeight()) / 2;
			centerIcon = new Sprite(Sprite.load(196722), true);
			// The panel sprites are loaded only once. Their frame data is read past two leading
			// shorts as x, y, width and height relative to the centre, giving the panel rectangle
			// in screen coordinates.
			if (backgroundTile == null)
			{
				backgroundTile = new Sprite(Sprite.load(458763), false);
				panelSprite = new Sprite(Sprite.load(524289), false);
				short[] coords = panelSprite.getFrameData();
				int pos = panelSprite.frameOffset;
				pos += 2;
				panelX = coords[pos++] + centerX;
				panelY = coords[pos++] + centerY;
				panelWidth = coords[pos++];
				panelHeight = coords[pos];
			}
		}
		else
		{
			// For example, menu parent 2 with selection 3 gives level 15, which createScreen
			// builds as a ShapeTrack.
			levelIndex = menuParent * 6 + selection;
			QuizScreen.level = levelIndex;
			stageTitle = SoundCanvas.getString(stageTextIds[levelIndex]);
			titleSpriteId = stageImageIds[levelIndex];
			createScreen(levelIndex, 1);
		}
	}

	/**
	 * Clearing hudLabels makes the next setMode(4) or setMode(5) rebuild the labels for the new
	 * view.
	 */
	public final void stop()
	{
		if (currentScreen != null)
		{
			closeDialog();
			currentScreen.release();
			currentScreen = null;
		}
		setMode(0);
		hudLabels = null;
	}

	/**
	 * Remembers the outgoing mode so that the dialog mode can return to it. softKeysDirty makes the
	 * next update refresh the soft keys for the new mode.
	 */
	private void setMode(int newMode)
	{
		previousMode = mode;
		mode = newMode;
		if (newMode == 3)
		{
			// Restarts the transition timer and flag that DCPack uses while mode 3 runs.
			DCPack.elapsedTime = 0;
			DCPack.exiting = false;
		}
		else if (newMode == 4 && hudLabels == null)
		{
			hudLabels = new String[labelCount];
			hudLabels[labelScoreIndex] = SoundCanvas.getString(315);
			hudLabels[labelHintIndex] = SoundCanvas.getString(66);
			updateScoreLabels();
		}
		else if (newMode == 5 && hudLabels == null)
		{
			hudLabels = new String[9];
			buildStageLabels();
		}
		softKeysDirty = true;
	}

	/**
	 * Returns 1 when a pending action-3 key with code 9 arrives, 2 when the run or a statistics
	 * view ends, and 0 otherwise.
	 */
	public final int update(int deltaMs)
	{
		// Mode 0 exists only until the first update call, which moves to playing and sets the soft
		// keys.
		if (mode == 0)
		{
			setMode(1);
			updateSoftKeys();
		}
		// A message raised between updates, for example by the stage, switches to mode 2 here.
		// onShow is called only once any 500 ms delay has run out.
		if (dialogShowing && mode != 2)
		{
			setMode(2);
			if (delayTimer <= 0)
			{
				messageBox.onShow();
			}
		}
		if (softKeysDirty)
		{
			updateSoftKeys();
			softKeysDirty = false;
		}
		// clearPending also drops keysHeld, so a pending key resets held directions too.
		if (pendingKey != -1)
		{
			int keyCode = pendingKey;
			clearPending();
			if (keyCode == 9)
			{
				return 1;
			}
		}
		
		switch (mode)
		{
			case 1:

				currentScreen.tick(deltaMs);
				if (dialogShowing)
				{
					setMode(2);
					messageBox.onShow();
				}
				// A finished stage hands over to the mode-3 transition while stages of a run
				// remain (stageStep 1..3). Otherwise update reports completion with 2.
				if (currentScreen.finished)
				{
					if (testMode && stageStep < 4)
					{
						playPending = false;
						setMode(3);
						frameCounter = 0;
					}
					else
					{
						return 2;
					}
				}
				break;
			case 2:

				// When the countdown crosses zero, the soft keys are refreshed, and updateSoftKeys
				// then calls onShow for the now-visible box.
				if (delayTimer > 0)
				{
					delayTimer -= deltaMs;
					if (delayTimer <= 0)
					{
						updateSoftKeys();
					}
				}
				else
				{
					messageBox.update(deltaMs);
				}
				if (!dialogShowing)
				{
					closeDialog();
					setMode(previousMode);
				}
				// Every dialog tick unlocks stage input, so the input lock does not survive a
				// message.
				QuizScreen.inputLocked = false;
				break;
			case 3:

				// Transition steps: at 10 the old screen is released, at 50 the next stage is
				// built and stageStep advances, and at 100 play resumes. The null checks prevent a
				// double release or double build.
				DCPack.elapsedTime += deltaMs;
				if (frameCounter == 10)
				{
					if (currentScreen != null)
					{
						currentScreen.release();
						currentScreen = null;
					}
				}
				else if (frameCounter == 50)
				{
					if (currentScreen == null)
					{
						QuizScreen.font = font;
						levelIndex = stageIds[stageStep];
						QuizScreen.level = levelIndex;
						stageTitle = SoundCanvas.getString(stageTextIds[levelIndex]);
						titleSpriteId = stageImageIds[levelIndex];
						createScreen(levelIndex, 1);
						stageStep++;
					}
				}
				else if (frameCounter == 100)
				{
					setMode(1);
					if (playPending)
					{
						BoardState.pausePending = true;
						playPending = false;
					}
				}
				frameCounter += 10;
				break;
			case 4:

				// Scrolls the average label when it is wider than the panel. tickCount feeds the
				// pulse of the column marker.
				if (titleScroll != null)
				{
					scrollPingPong(deltaMs, titleScroll, true);
				}
				tickCount += deltaMs;
				// Each view's hint message appears once per process, because the flags are static.
				if (!hintShown)
				{
					showMessage(176, null, false);
					hintShown = true;
				}
				if (exitRequested)
				{
					titleScroll = null;
					setMode(1);
					return 2;
				}
				break;
			case 5:

				if (titleScroll != null)
				{
					scrollPingPong(deltaMs, titleScroll, true);
				}
				if (scoreScroll != null)
				{
					scrollPingPong(deltaMs, scoreScroll, true);
				}
				if (messageScroll != null)
				{
					scrollPingPong(deltaMs, messageScroll, true);
				}
				if (!barsHintShown)
				{
					showMessage(178, null, false);
					barsHintShown = true;
				}
				if (exitRequested)
				{
					setMode(1);
					scoreScroll = null;
					titleScroll = null;
					messageScroll = null;
					stageTiles = null;
					return 2;
				}
				break;
		default:
				break;
		}
		return 0;
	}

	public final void paint(Graphics g)
	{
		// The local copy lets a dialog paint over the view it interrupted.
		int mode = this.mode;
		if (mode == 2)
		{
			mode = this.previousMode;
		}
		switch (mode)
		{
			case 1:
				
				if (currentScreen != null)
				{
					try
					{
						currentScreen.paint(g);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				break;
			case 3:
				
				DCPack.drawHud(g, frameCounter, 35);
				break;
			case 4:
			{
				int topY;
				iconWidth = MenuList.nextButton.getWidth();
				iconHeight = MenuList.nextButton.getHeight();
				buttonWidth = MenuList.upArrow.getWidth();
				iconOffsetX = MenuList.nextButton.getPivotX();
				iconOffsetY = MenuList.nextButton.getPivotY();
				buttonOffsetY = MenuList.upArrow.getPivotY();
				int y = panelY;
				int x = SoundCanvas.getCanvasWidth() / backgroundTile.getWidth();
				int row = SoundCanvas.getGameHeight() / backgroundTile.getHeight();
				// The <= bounds draw one extra column and row of tiles, so a screen size that is
				// not a multiple of the tile size is still covered.
				for (int i = 0; i <= x; i++)
				{
					topY = 0;
					while (topY <= row)
					{
						backgroundTile.paint(g, i * backgroundTile.getWidth(), topY * backgroundTile.getHeight());
						topY++;
					}
				}
				panelSprite.paint(g, centerX, centerY);
				// The hint line above the panel is drawn only when at least font height plus 16 px
				// of space lies above the panel.
				if (y > font.getHeight() + 16)
				{
					topY = y - font.getHeight() + 1;
					font.drawString( g, hudLabels[labelHintIndex], panelX + (panelWidth >> 1), topY + 4, Graphics.TOP | Graphics.HCENTER );
				}
				topY = getLastCompleteColumn();
				// The scroll state is created on the first frame of the view, from the panel width
				// and the label width. Later frames read its offset in [3].
				if (titleScroll == null)
				{
					titleScroll = new int[6];
					titleScroll[0] = panelWidth;
					titleScroll[1] = font.stringWidth(hudLabels[labelScoreIndex]);
				}
				// When the label is wider than the panel, it is drawn left-aligned at the scroll
				// offset and clipped to the panel. Otherwise it is centred.
				if (titleScroll[1] > titleScroll[0])
				{
					g.setClip(panelX, 0, panelWidth, panelHeight);
					font.drawString( g, hudLabels[labelScoreIndex], titleScroll[3] + panelX, y, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					font.drawString( g, hudLabels[labelScoreIndex], panelX + (panelWidth >> 1), y, Graphics.TOP | Graphics.HCENTER );
				}
				g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
				int chartTop = y + font.getHeight();
				font.drawString( g, hudLabels[labelAverageIndex], panelX + (panelWidth >> 1), chartTop, Graphics.TOP | Graphics.HCENTER );
				chartTop = chartTop + (font.getHeight() + 8);
				// chartHeight is what is left after the two text lines and the legend row below.
				// inset is the left and right inset, at least the prev button width plus 2.
				int verticalOffset = -1 + panelHeight - (chartTop - y) - 2 - 8 - font.getHeight();
				int chartHeight = verticalOffset - badges[0].getHeight();
				int inset = panelWidth >> 4;
				inset = Math.max(inset, MenuList.prevButton.getWidth() + 2);
				// The column arrows are drawn, and their positions recorded for handlePointer,
				// only when more than one column exists.
				if (getLastCompleteColumn() > 0)
				{
					leftIconX = panelX + (MenuList.prevButtonWidth >> 1);
					rightIconX = panelX + panelWidth - (MenuList.nextButtonWidth >> 1);
					iconY = chartTop + (chartHeight >> 1) + 8;
					MenuList.prevButton.paint(g, leftIconX, iconY);
					MenuList.nextButton.paint(g, rightIconX, iconY);
				}
				g.setClip(panelX, y, panelWidth, panelHeight);
				g.setColor(8421504);
				g.fillRect(panelX + inset, chartTop, 2, chartHeight);
				g.fillRect(panelX + inset, chartTop + chartHeight, panelWidth - (inset << 1), 2);
				int chartWidth = panelWidth - (inset << 1) - 4;
				if (topY > 0)
				{
					// pulsing grey marker for the selected column
					int v = pulseTable[(tickCount >> 6) % pulseTable.length];
					int half = v >> 1;
					// For example, with v = 128, half = 64 = 0x40, so the colour is 0x404040 +
					// 0x606060 = 0xA0A0A0. The marker pulses around mid grey.
					int colorVal = half + (half << 8) + (half << 16) + 6316128;
					g.setColor(colorVal);
					g.drawLine(panelX + inset + 2 + selectedColumn * (chartWidth / 4), chartTop + chartHeight, panelX + inset + 2 + selectedColumn * (chartWidth / 4), chartTop);
				}
				// Each of the four series is a polyline over columns 0..4, spaced chartWidth/4 apart. A
				// segment is skipped when its end point is still -1.
				for (int i = 0; i < 4; i++)
				{
					int color = QuizScreen.barColors[i];
					g.setColor(color);
					int[] series = scoreGrid[i];
					int j = 0;
					while (j < 4)
					{
						int x1 = j * (chartWidth / 4);
						int h1 = series[j];
						if (h1 > 100)
						{
							h1 = 100;
						}
						// Values are clamped to 100 and scaled to chartHeight. For example, 50 with chartHeight = 80
						// lands 40 px above the baseline.
						int y1 = chartTop + chartHeight - h1 * chartHeight / 100;
						int x2 = (j + 1) * (chartWidth / 4);
						int h2 = series[j + 1];
						if (h2 > 100)
						{
							h2 = 100;
						}
						int y2 = chartTop + chartHeight - h2 * chartHeight / 100;
						if (series[j + 1] != -1)
						{
							g.drawLine(panelX + inset + 2 + x1, y1, panelX + inset + 2 + x2, y2);
						}
						j++;
					}
				}
				// Dots mark each series' value at the selected column in that series' colour.
				for (int c2 = 0; c2 < 4; c2++)
				{
					int color = QuizScreen.barColors[c2];
					g.setColor(color);
					int mv = scoreGrid[c2][selectedColumn];
					if (mv > 100)
					{
						mv = 100;
					}
					int cy = chartTop + chartHeight - mv * chartHeight / 100;
					g.fillArc(panelX + inset + 2 + selectedColumn * (chartWidth / 4) - 4, cy - 4, 9, 9, 0, 360);
				}
				int ry = chartTop + (chartHeight + 8 + 2);
				g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
				int badgeWidth = badges[0].getWidth();
				// (badgeWidth + 1 << 2) is four badge widths plus gaps, so the legend boxes are
				// centred. For example, badge width 20 and panel width 200 give a start 58 px into
				// the panel.
				int labelX = panelX + (panelWidth - (badgeWidth + 1 << 2) >> 1);
				for (int i = 0; i < 4; i++)
				{
					int color = QuizScreen.barColors[i];
					g.setColor(color);
					g.fillRect(labelX + (badgeWidth + 1) * i, ry, badgeWidth, font.getHeight() + 1);
					font.drawString( g, hudLabels[labelFirstPercentIndex + i], labelX + (badgeWidth + 1) * i + (badgeWidth >> 1), ry + 1, Graphics.TOP | Graphics.HCENTER );
				}
				int badgeRowY = ry + (font.getHeight() + 4);
				int spacing = badges[0].getWidth() + 1;
				int startX = panelX + (panelWidth - (spacing << 2) >> 1) + badges[0].getPivotX();
				int badgeCenterY = badgeRowY + (badges[0].getHeight() >> 1);
				for (int k = 0; k < 4; k++)
				{
					badges[k].paint( g, startX + spacing * k, badgeCenterY );
				}
				break;
			}
			case 5:
			{
				int savedLeftAnimation = -1;
				int savedRightAnimation = -1;
				// While a visible message box covers the view, both arrow animations are forced to
				// frame set 0 for this frame and restored after drawing.
				if (dialogShowing && delayTimer <= 0)
				{
					if (MenuList.upArrow.animation != 0)
					{
						savedLeftAnimation = MenuList.upArrow.animation;
						MenuList.upArrow.setAnimation(0, 0, true);
					}
					if (MenuList.downArrow.animation != 0)
					{
						savedRightAnimation = MenuList.downArrow.animation;
						MenuList.downArrow.setAnimation(0, 0, true);
					}
				}
				iconWidth = MenuList.nextButton.getWidth();
				iconHeight = MenuList.nextButton.getHeight();
				buttonWidth = MenuList.upArrow.getWidth();
				iconOffsetX = MenuList.nextButton.getPivotX();
				iconOffsetY = MenuList.nextButton.getPivotY();
				buttonOffsetY = MenuList.upArrow.getPivotY();
				int startY = panelY;
				int cols = SoundCanvas.getCanvasWidth() / backgroundTile.getWidth();
				int rows = SoundCanvas.getGameHeight() / backgroundTile.getHeight();
				for (int i = 0; i <= cols; i++)
				{
					for (int j = 0; j <= rows; j++)
					{
						backgroundTile.paint(g, i * backgroundTile.getWidth(), j * backgroundTile.getHeight());
					}
				}
				panelSprite.paint(g, centerX, centerY);
				if (startY > font.getHeight() + 16)
				{
					int hintY = startY - font.getHeight() + 1;
					font.drawString( g, hudLabels[labelBarsHintIndex], panelX + (panelWidth >> 1), hintY + 4, Graphics.TOP | Graphics.HCENTER );
				}
				font.drawString( g, hudLabels[0], panelX + 8, startY, Graphics.TOP | Graphics.LEFT );
				startY = startY + (font.getHeight() + 8);
				// The group badge with its prev and next buttons is drawn first. The returned y
				// plus one text line marks where the bar chart starts.
				int nextY = drawGroupBadge(g, selectedRow, startY) + font.getHeight();
				int barHeight = panelHeight - (nextY - panelY) - 2 - 8 - font.getHeight();
				int voffset = nextY - font.getHeight();
				int padding = panelWidth >> 4;
				g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
				int barWidth = panelWidth - (padding << 1) - 4;
				int barX = 8 + panelX + padding + 2;
				// The same group * 6 + slot index selects the tile sprite and the level strings.
				int level = selectedRow * 6 + selectedCell;
				int arrY = voffset + (MenuList.upArrow.getHeight() >> 1);
				if (stageTiles != null)
				{
					// Draws the up arrow, the tile and the down arrow stacked with 8 px gaps. The
					// arrow positions are kept for pointer hit-tests.
					leftIconX = panelX + (stageTiles[level].getWidth() + MenuList.upArrow.getWidth() >> 1);
					upArrowDrawY = arrY;
					MenuList.upArrow.paint(g, leftIconX, upArrowDrawY);
					arrY = arrY + ((MenuList.upArrow.getHeight() >> 1) + (stageTiles[level].getHeight() >> 1) + 8);
					stageTiles[level].paint(g, barX + (stageTiles[level].getPivotX() >> 1), arrY);
					barX = barX + 8;
					arrY = arrY + ((stageTiles[level].getHeight() >> 1) + (MenuList.downArrow.getHeight() >> 1) + 8);
					downArrowDrawY = arrY;
					MenuList.downArrow.paint(g, leftIconX, downArrowDrawY);
				}
				barX = barX + badges[0].getWidth();
				barWidth = barWidth - badges[0].getWidth();
				if (savedLeftAnimation != -1)
				{
					MenuList.upArrow.setAnimation(savedLeftAnimation, 0, true);
				}
				if (savedRightAnimation != -1)
				{
					MenuList.downArrow.setAnimation(savedRightAnimation, 0, true);
				}
				int barY = voffset + font.getHeight();
				if (titleScroll == null)
				{
					titleScroll = new int[6];
				}
				// The title scroll state is refreshed every frame, because the bar width depends
				// on this frame's layout. handleKey nulls it on a slot change so the offset
				// restarts.
				titleScroll[0] = barWidth;
				titleScroll[1] = font.stringWidth(hudLabels[1]);
				g.setClip(barX, 0, barWidth, SoundCanvas.getGameHeight());
				font.drawString( g, hudLabels[1], titleScroll[3] + barX, barY - font.getHeight(), Graphics.TOP | Graphics.LEFT );
				g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
				// Six bars share the width minus 56 px, which covers the 8 px gaps between bars.
				int barW = (barWidth - 56) / 6;
				g.setColor(8421504);
				g.fillRect(barX - padding - 2, barY, 2, barHeight);
				g.fillRect(barX - padding - 2, barY + barHeight, barWidth + padding, 2);
				for (int i = 0; i < 6; i++)
				{
					if (i == selectedCell)
					{
						g.setColor(QuizScreen.barColors[selectedRow]);
					}
					else
					{
						g.setColor(10526880);
					}
					int hVal = stageProgress[selectedRow][i];
					if (hVal > 100)
					{
						hVal = 100;
					}
					// Heights scale to barHeight. A small non-zero value is kept at 1 px, for
					// example 1% of a 50 px bar truncates to 0 and becomes 1.
					hVal = hVal * barHeight / 100;
					if (hVal == 0 && stageProgress[selectedRow][i] > 0)
					{
						hVal = 1;
					}
					g.fillRect(barX + (8 + barW) * i, barY + barHeight - hVal, barW, hVal);
				}
				// Only the selected slot's label is non-empty. It scrolls through scoreScroll
				// when it is wider than the bar area.
				int hintIdx = 2 + selectedCell;
				int hintWidth = font.stringWidth(hudLabels[hintIdx]);
				
				if (hintWidth > barWidth)
				{
					if (scoreScroll == null)
					{
						scoreScroll = new int[6];
					}
					scoreScroll[0] = barWidth;
					scoreScroll[1] = hintWidth;
					g.setClip(barX, 0, barWidth, SoundCanvas.getGameHeight());
					font.drawString(g, hudLabels[hintIdx], scoreScroll[3] + barX, barY + barHeight + 2 + 4, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					font.drawString(g, hudLabels[hintIdx], barX + (barWidth - padding - 2 >> 1), barY + barHeight + 2 + 4, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			}
		    default:
		        break;
		}
		// The message box is drawn last, over whatever view is active, and only after its delay
		// has run out.
		if (messageBox != null && dialogShowing && delayTimer <= 0)
		{
			messageBox.paint(g, 8, 8);
		}
	}

	/**
	 * Records the prev and next button centres in rightIconX, nextGroupButtonX and iconY, which
	 * handlePointer's mode-5 checks read. Returns the y just below the badge plus an 8 px gap.
	 */
	private int drawGroupBadge(Graphics g, int badgeIndex, int topY)
	{
		int midX = this.panelX + (panelWidth >> 1);
		int midY = topY + (badges[0].getHeight() >> 1);
		badges[badgeIndex].paint(g, midX, midY);
		centerIcon.paint(g, midX, midY);
		rightIconX = midX - (centerIcon.getWidth() >> 1) - (MenuList.prevButton.getWidth() >> 1) - 8;
		nextGroupButtonX = midX + (centerIcon.getWidth() >> 1) + (MenuList.nextButton.getWidth() >> 1) + 8;
		iconY = midY;
		MenuList.prevButton.paint(g, rightIconX, midY);
		MenuList.nextButton.paint(g, nextGroupButtonX, midY);
		return midY + (badges[0].getHeight() >> 1) + 8;
	}

	/**
	 * Finds the last filled column of series 0. If any other series is still -1 there, the whole
	 * column is cleared to -1 and the result drops by one. For example, row 0 = {0, 70, 80, -1,
	 * -1} gives 2, and if another row has -1 at column 2 that column is wiped and 1 is returned. A
	 * full row 0 gives 4.
	 */
	public static int getLastCompleteColumn()
	{
		boolean noEmptyInRow0 = false;
		int col = 0;
		
		int[] row0 = scoreGrid[0];
		while (!noEmptyInRow0 && col < row0.length)
		{
			if (row0[col] == -1)
			{
				noEmptyInRow0 = true;
			}
			else
			{
				col++;
			}
		}
		col--;
		
		boolean allComplete = true;
		for (int i = 0; i < scoreGrid.length; i++)
		{
			if (scoreGrid[i][col] == -1)
			{
				allComplete = false;
			}
		}
		if (!allComplete)
		{
			for (int i = 0; i < scoreGrid.length; i++)
			{
				scoreGrid[i][col] = -1;
			}
			col--;
		}
		return col;
	}

	/**
	 * The average uses integer division over the four series. For example, 70, 80, 90 and 65 give
	 * 305 / 4 = 76, shown as "76%".
	 */
	private void updateScoreLabels()
	{
		int sum = 0;
		for (int i = 0; i < scoreGrid.length; i++)
		{
			sum += scoreGrid[i][selectedColumn];
		}
		int total = sum / 4;
		
		hudLabels[labelAverageIndex] = new StringBuffer().append(total).append("%").toString();
		for (int i = 0; i < 4; i++)
		{
			String val = new StringBuffer().append("").append(scoreGrid[i][selectedColumn]).toString();
			hudLabels[labelFirstPercentIndex + i] = new StringBuffer().append(val).append("%").toString();
		}
	}

	/**
	 * Replaces any earlier box with a new one as wide as the canvas and at most 60% of the game
	 * height, with param substituted into the text. A true delayShow only delays showing the box
	 * by 500 ms, and dismissal still goes through dialogShowing.
	 */
	public static void showMessage(int textId, String param, boolean delayShow)
	{
		int width = SoundCanvas.getCanvasWidth();
		int height = SoundCanvas.getGameHeight() * 60 / 100;
		messageBox = new MenuList();
		messageBox.initList(1, 2, 0);
		messageBox.setFlags(true, true, true);
		messageBox.setMode(5);
		String msg = SoundCanvas.getString(textId);
		if (param != null)
		{
			msg = SoundCanvas.formatString(msg, new String[]
			{
				param
			});
		}
		messageBox.setItem(0, 1, msg, null, 0);
		int height2 = messageBox.preferredHeight(width, height);
		messageBox.setSize(width, height2);
		dialogShowing = true;
		if (delayShow)
		{
			delayTimer = 500;
		}
		else
		{
			delayTimer = 0;
		}
		softKeysDirty = true;
	}

	/**
	 * The soft keys are refreshed before the box is dropped, and no dialog shows after it.
	 */
	private void closeDialog()
	{
		updateSoftKeys();
		if (messageBox != null)
		{
			messageBox.removeItem(0);
			messageBox = null;
		}
		dialogShowing = false;
	}

	/**
	 * Action 3 records the key for update and forwards it to the first of the visible dialog and
	 * the stage. With neither present, it ends a statistics view. Actions 0 and 1 are press and
	 * release: they update keysHeld and, when no dialog or stage takes them, move the selection in
	 * the statistics views.
	 */
	public final void handleKey(int keyCode, int action)
	{
		if (QuizScreen.inputLocked)
		{
			return;
		}
		if (action == 3)
		{
			pendingKey = keyCode;
			// During the mode-3 transition, action-3 keys are only stored, never forwarded.
			if (mode != 3)
			{
				if (dialogShowing && delayTimer <= 0)
				{
					messageBox.handleKey(keyCode, action);
					return;
				}
				if (currentScreen != null)
				{
					currentScreen.handleKey(keyCode, action);
					return;
				}
				exitRequested = true;
				return;
			}
		}
		else if (action == 0 || action == 1)
		{
			int numKey = SoundCanvas.gameActionToKey(keyCode);
			if (mode == 3)
			{
				return;
			}
			int direction = 0;
			// 50, 52, 53, 54 and 56 are the MIDP number-key codes for 2, 4, 5, 6 and 8. They
			// become the direction bits up 4, left 1, fire 16, right 2 and down 8.
			switch (numKey)
			{
				case Canvas.KEY_NUM2:
					direction = 4;
					break;
				case Canvas.KEY_NUM6:
					direction = 2;
					break;
				case Canvas.KEY_NUM8:
					direction = 8;
					break;
				case Canvas.KEY_NUM4:
					direction = 1;
					break;
				case Canvas.KEY_NUM5:
					direction = 16;
					break;
				default:
					break;
			}
			if (action == 0)
			{
				keysHeld |= direction;
				if (dialogShowing && delayTimer <= 0)
				{
					messageBox.handleKey(keyCode, action);
					return;
				}
				if (currentScreen != null)
				{
					currentScreen.handleKey(keyCode, action);
					return;
				}
				if (viewingStats)
				{
					// Left steps the chart column down, clamped at 0, and moves the stage-bar
					// group back one, wrapping 0 to 3. In mode 5 the slot restarts at the first
					// one createScreen accepts.
					if ((direction & 1) != 0)
					{
						selectedColumn--;
						if (selectedColumn < 0)
						{
							selectedColumn = 0;
						}
						selectedRow = (selectedRow + 3) % 4;
						selectedCell = 0;
						if (mode == 5)
						{
							while (!createScreen(selectedCell + selectedRow * 6, 2))
							{
								selectedCell++;
							}
							titleScroll = null;
						}
						updateScoreLabels();
					}
					if ((direction & 2) != 0)
					{
						// Right is clamped to the newest complete column, and the group wraps 3 to
						// 0.
						int col1 = getLastCompleteColumn();
						selectedColumn++;
						if (selectedColumn > col1)
						{
							selectedColumn = col1;
						}
						selectedRow = ((selectedRow + 1) % 4);
						selectedCell = 0;
						if (mode == 5)
						{
							while (!createScreen(selectedCell + selectedRow * 6, 2))
							{
								selectedCell++;
							}
							titleScroll = null;
						}
						updateScoreLabels();
					}
					// Up and down cycle the slot through 0..5 with wrap-around, skipping indices
					// createScreen rejects. Clearing titleScroll restarts the title scroll.
					if (mode == 5 && (direction & 4) != 0)
					{
						do
						{
							selectedCell = ((selectedCell + 5) % 6);
						}
						while (!createScreen(selectedCell + selectedRow * 6, 2));
						titleScroll = null;
					}
					if (mode == 5 && (direction & 8) != 0)
					{
						do
						{
							selectedCell = ((selectedCell + 1) % 6);
						}
						while (!createScreen(selectedCell + selectedRow * 6, 2));
						titleScroll = null;
					}
					if (mode == 5)
					{
						buildStageLabels();
						return;
					}
				}
			}
			else
			{
				keysHeld &= ~direction;
				if (dialogShowing && delayTimer <= 0)
				{
					messageBox.handleKey(keyCode, action);
					return;
				}
				if (currentScreen != null)
				{
					currentScreen.handleKey(keyCode, action);
				}
			}
		}
	}

	/**
	 * The message box sees every pointer event first, and a running stage takes the event next.
	 * Only the statistics views turn taps near their arrows, with a 30 px margin, into the
	 * matching key presses.
	 */
	public final void handlePointer(int px, int py, int action)
	{
		if (messageBox != null)
		{
			messageBox.handlePointer(px, py, action);
		}
		if (currentScreen != null)
		{
			currentScreen.handlePointer(px, py, action);
			return;
		}
		// Mode-4 button positions exist only after paint drew the arrows, which is checked through
		// the positive x and y.
		if (mode == 4 && action == 0 && leftIconX > 0 && iconY > 0)
		{
			int leftPx = leftIconX - iconOffsetX;
			int leftPy = iconY - iconOffsetY;
			if (px > leftPx - 30 && px <= leftPx + iconWidth + 30
				&& py > leftPy - 30 && py <= leftPy + iconHeight + 30)
			{
				handleKey(Canvas.KEY_NUM4, 0);
			}
			int rightPx = rightIconX - iconOffsetX;
			if (px > rightPx - 30 && px <= rightPx + iconWidth + 30
				&& py > leftPy - 30 && py <= leftPy + iconHeight + 30)
			{
				handleKey(Canvas.KEY_NUM6, 0);
			}
		}
		// Mode 5 uses the group buttons recorded by drawGroupBadge for left and right, and the
		// arrows beside the tile for up and down.
		if (mode == 5 && action == 0)
		{
			int prevLeftPx = rightIconX - iconOffsetX;
			int arrowTopY = iconY - iconOffsetY;
			if (px > prevLeftPx - 30 && px <= prevLeftPx + iconWidth
				&& py > arrowTopY - 30 && py <= arrowTopY + iconHeight)
			{
				handleKey(Canvas.KEY_NUM4, 0);
				return;
			}
			int nextLeftPx = nextGroupButtonX - iconOffsetX;
			if (px > nextLeftPx && px <= nextLeftPx + iconWidth + 30
				&& py > arrowTopY - 30 && py <= arrowTopY + iconHeight + 30)
			{
				handleKey(Canvas.KEY_NUM6, 0);
			}
			int upArrowLeftPx = leftIconX - iconOffsetX;
			int upArrowY = upArrowDrawY - buttonOffsetY;
			if (px > upArrowLeftPx - 30 && px <= upArrowLeftPx + buttonWidth + 30
				&& py > upArrowY - 30 && py <= upArrowY + iconHeight)
			{
				handleKey(Canvas.KEY_NUM2, 0);
			}
			int downArrowY = downArrowDrawY - iconOffsetY;
			if (px > upArrowLeftPx - 30 && px <= upArrowLeftPx + buttonWidth + 30
				&& py > downArrowY && py <= downArrowY + iconHeight + 30)
			{
				handleKey(Canvas.KEY_NUM8, 0);
			}
		}
	}

	/**
	 * Re-lays out the stage and re-measures the message box against the current canvas size, using
	 * the same 60% height limit as showMessage.
	 */
	public static void refresh()
	{
		if (currentScreen != null)
		{
			currentScreen.layout();
		}
		if (messageBox != null)
		{
			int width = SoundCanvas.getCanvasWidth();
			int height = SoundCanvas.getGameHeight() * 60 / 100;
			int height2 = messageBox.preferredHeight(width, height);
			messageBox.setSize(width, height2);
		}
	}

	/**
	 * Held keys are forgotten, and the soft keys are redrawn on the next update.
	 */
	public final void resume()
	{
		clearPending();
		softKeysDirty = true;
	}

	/**
	 * A message box still showing is kept, so that resume shows it again.
	 */
	public final void pause()
	{
		softKeysDirty = false;
		if (!dialogShowing)
		{
			closeDialog();
		}
	}

	private void clearPending()
	{
		pendingKey = -1;
		keysHeld = 0;
	}

	/**
	 * Mode 1 lets the stage set its own keys, and the delayed dialog shows only key 9. Both
	 * statistics views offer key 5.
	 */
	private static void updateSoftKeys()
	{
		switch (mode)
		{
			case 1:
				if (currentScreen != null)
				{
					currentScreen.setupSoftKeys(true);
				}
				return;
			case 2:
				SoundCanvas.clearSoftKeys();
				if (dialogShowing)
				{
					if (delayTimer <= 0)
					{
						messageBox.setSoftKey(15, 0);
						messageBox.onShow();
					}
					else
					{
						SoundCanvas.updateSoftKey(9, 0);
					}
					return;
				}
				return;
			case 3:
				SoundCanvas.clearSoftKeys();
				return;
			case 4:
			case 5:
				SoundCanvas.clearSoftKeys();
				SoundCanvas.updateSoftKey(5, 0);
				return;
		default:
		        break;
		}
		return;
	}

	/**
	 * The resource holds three tables of 64 big-endian 16-bit values, at byte offsets 0, 128 and
	 * 256.
	 */
	private static void loadTables()
	{
		byte[] data = SoundCanvas.loadResource(65537);
		sineTable = new short[64];
		cosineTable = new short[64];
		atanTable = new short[64];
		for (int i = 0; i < 64; i++)
		{
			sineTable[i] = (short)(((data[i * 2] & 0xFF) << 8) | (data[i * 2 + 1] & 0xFF));
			cosineTable[i] = (short)(((data[128 + i * 2] & 0xFF) << 8) | (data[i * 2 + 129] & 0xFF));
			atanTable[i] = (short)(((data[i * 2 + 256] & 0xFF) << 8) | (data[i * 2 + 257] & 0xFF));
		}
	}

	// angles run 0..255 per turn; the tables hold one quadrant
	public static int sine(int angle)
	{
		angle &= 255;
		int val;
		// Bit 6 selects the rising or the mirrored half of a quadrant, and angles 128..255 negate
		// the result. For example, 200 has bit 6 set, so it reads entry 63 - 8 = 55 and negates
		// it.
		if ((angle & 64) == 0)
		{
			val = sineTable[angle & 63];
		}
		else
		{
			val = sineTable[63 - (angle & 63)];
		}
		if (angle >= 128)
		{
			val = -val;
		}
		return val;
	}

	public static int cosine(int angle)
	{
		angle &= 255;
		int val;
		if ((angle & 64) == 0)
		{
			val = cosineTable[angle & 63];
		}
		else
		{
			val = cosineTable[63 - (angle & 63)];
		}
		// Cosine is negative in the second and third quarter-turns, angles 64..191.
		if (angle >= 64 && angle < 192)
		{
			val = -val;
		}
		return val;
	}

	/**
	 * Searches atanTable for |x * 1024 / y| and maps the index to one of four quadrants of a
	 * 256-step turn. y = 0 uses the ratio 99999, which is larger than any 16-bit table entry. The
	 * search needs atanTable to increase with its index.
	 */
	public static int atan2Angle(int x, int y)
	{
		int ratio = 99999;
		if (y != 0)
		{
			ratio = (x << 10) / y;
		}
		if (ratio < 0)
		{
			ratio = -ratio;
		}
		int lo = 0;
		int hi = 63;
		int mid = 32;
		while (lo < hi - 1)
		{
			if (ratio > atanTable[mid])
			{
				lo = mid;
			}
			else
			{
				if (ratio >= atanTable[mid])
				{
					break;
				}
				hi = mid;
			}
			// Precedence makes this (lo + hi) >> 1.
			mid = lo + hi >> 1;
		}
		if (x >= 0)
		{
			if (y >= 0)
			{
				return mid;
			}
			return 128 - mid;
		}
		else if (y < 0)
		{
			return 128 + mid;
		}
		// For x < 0 and y >= 0 the result is 256 - mid, masked so that mid = 0 gives 0 instead of
		// 256.
		return 256 - mid & 0xFF;
	}

	/**
	 * Ping-pong scroll for text wider than its area. The offset moves by 27/1024 px per ms between
	 * 0 and -(bar[1] - bar[0]), pausing 2000 ms at each end, and the method returns true while
	 * moving. For example, a 140 px label in 100 px moves 40 px in about 1517 ms, and a 50 ms tick
	 * takes bar[5] from 0 to -1350, which is -2 px after the shift. Text that fits gets a fixed
	 * offset.
	 */
	public static boolean scrollPingPong(int deltaMs, int[] bar, boolean centered)
	{
		if (bar == null)
		{
			return false;
		}
		if (bar[0] < bar[1])
		{
			if (bar[4] > 0)
			{
				bar[4] -= deltaMs;
				return false;
			}
			// A new state starts with direction 0, which is turned into a leftward move.
			if (bar[2] == 0)
			{
				bar[2] = -1;
			}
			bar[5] += bar[2] * deltaMs * 27;
			bar[3] = bar[5] >> 10;
			if (bar[3] >= 0 && bar[2] == 1)
			{
				bar[2] = -1;
				bar[4] = 2000;
			}
			else
			{
				int absOffset = Math.abs(bar[3]);
				if (absOffset >= bar[1] - bar[0] && bar[2] == -1)
				{
					bar[2] = 1;
					bar[4] = 2000;
				}
			}
			return true;
		}
		else
		{
			bar[3] = bar[5] >> 10;
			bar[3] = (centered ? (bar[0] - bar[1]) / 2 : 0);
		}
		return false;
	}

	/**
	 * Like scrollPingPong, but the offset keeps decreasing and wraps by the full text width once it
	 * reaches -bar[1], pausing 2000 ms each time it comes back to 0. A fresh state with direction
	 * 0 first sits at 0, switches to -1 and starts with the pause.
	 */
	public static boolean scrollWrapping(int deltaMs, int[] bar, boolean centered)
	{
		if (bar == null)
		{
			return false;
		}
		if (bar[0] < bar[1])
		{
			if (bar[4] > 0)
			{
				bar[4] -= deltaMs;
				return false;
			}
			bar[5] += bar[2] * deltaMs * 27;
			if (bar[5] >> 10 == 0 && bar[2] != -1)
			{
				bar[2] = -1;
				bar[4] = 2000;
			}
			else if (bar[5] >> 10 <= -bar[1])
			{
				bar[5] += bar[1] << 10;
			}
			bar[3] = bar[5] >> 10;
			return true;
		}
		else
		{
			bar[3] = bar[5] >> 10;
			bar[3] = (centered ? (bar[0] - bar[1]) / 2 : 0);
		}
		return false;
	}

	/**
	 * Fills the mode-5 labels: the group name in slot 0, the hint in slot 8, the stage title in
	 * slot 1, and in slots 2..7 a text only for the selected slot. The scroll states of the other
	 * labels are dropped.
	 */
	private void buildStageLabels()
	{
		int[] groupNameIds = {
			72, 73, 74, 75
		};
		hudLabels[0] = SoundCanvas.getString(groupNameIds[selectedRow]);
		hudLabels[labelBarsHintIndex] = SoundCanvas.getString(67);
		int level = selectedRow * 6 + selectedCell;
		hudLabels[1] = SoundCanvas.getString(stageTextIds[level]);
		for (int i = 0; i < 6; i++)
		{
			int labelIndex = 2 + i;
			if (i == selectedCell)
			{
				int count1 = 0;
				int resultCount = 0;
				
				int[] cells = levelHistory[selectedRow][i];
				// count1 counts the filled entries before the first -1. For example, {0, -1, ...}
				// gives 1, so resultCount ends at 0 and text 313 is shown instead of the percentage.
				while (count1 < cells.length && cells[count1] != -1)
				{
					count1++;
					resultCount++;
				}
				count1--;
				resultCount--;
				hudLabels[labelIndex] = new StringBuffer().append(SoundCanvas.getString(314)).append(": ").append(stageProgress[selectedRow][i]).append("%").toString();
				if (levelHistory[selectedRow][i][count1] == -1)
				{
					resultCount--;
				}
				// A locked level shows text 312 in place of its percentage.
				if (!levelUnlocked[level])
				{
					hudLabels[labelIndex] = SoundCanvas.getString(312);
				}
				else if (resultCount == 0)
				{
					hudLabels[labelIndex] = SoundCanvas.getString(313);
				}
			}
			else
			{
				hudLabels[labelIndex] = "";
			}
		}
		scoreScroll = null;
		messageScroll = null;
	}
}

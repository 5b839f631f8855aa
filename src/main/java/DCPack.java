/*
 * Drives a menu-and-game front end as a graph of numbered cells read from one level resource:
 * tiles (built menu lists), link cells (lists of follow-up commands) and pair cells (two-way
 * branches). Commands from the board or from the active list only set nextCell, and update then
 * runs a transition that spreads group loads, cell prepares and tile builds over frames, one step
 * per frame, while paint and drawHud show a progress bar or a shuffled-word screen. A history
 * stack of returnable cells serves the -3 back command. BoardState supplies per-cell behaviour,
 * while this class parses the level, caches built tiles and owns the transition state.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCPack extends GameMidlet {
	/**
	 * Resource id of the level record, loaded in the fifth init step; buildTile, loadLinks and
	 * loadPairs reload it through levelId.
	 */
	private static final int LEVEL_RES = 0x10000;

	/**
	 * Group types compared against cellTypes entries; a group load step for TYPE_LEVEL_SELECT
	 * builds and attaches tiles 15 to 18, and one for TYPE_GAME detaches the tiles from the board.
	 */
	private static final int TYPE_GAME = 2;
	private static final int TYPE_LEVEL_SELECT = 5;
	/**
	 * Fixed cell indices that applyCommand, update and onCommand test to redirect navigation; they
	 * index into the cells read from the level resource.
	 */
	private static final int CELL_TRAINING = 12;
	private static final int CELL_LEVEL_SELECT = 14;
	private static final int CELL_LEVEL_LOCKED = 19;
	private static final int CELL_STATISTICS = 21;
	private static final int CELL_CHEAT = 26;
	private static final int CELL_GAME = 35;
	private static final int CELL_SELECTED_IS_1 = 43;
	private static final int CELL_SELECTED_IS_2 = 44;
	private static final int CELL_SELECTED_IS_0 = 45;

	private boolean initialized;
	private BoardState board;
	private int levelId;
	/**
	 * Maps a non-negative command id to its target cell; an entry read as 0xFFFF becomes -1, and
	 * such a command only runs board.performAction.
	 */
	private int[] commandMap;
	/**
	 * Offsets into the level resource per cell; the record for cell k starts at dataOffsets[k] for
	 * tiles, links and pairs alike.
	 */
	private int[] dataOffsets;
	/**
	 * Group type of each cell, read as a signed byte so 0xFF gives -1; a change of type between
	 * two cells triggers group release and loading in update.
	 */
	private int[] cellTypes;
	/**
	 * Stays -1 until the first cell is committed; drawHud then draws the plain white bar.
	 */
	private int currentCell = -1;
	/**
	 * Pending target cell; any non-negative value makes update start a transition, and showBranch
	 * can set it again so several cells are passed in one frame.
	 */
	private int nextCell = -1;
	private MenuList activeTile;
	private int[] followUps;
	private int[] branchTargets;
	/**
	 * Built lists indexed by cell minus tileBase; null until buildTile runs, and entries are
	 * dropped when their group is released, so they are rebuilt on the next visit.
	 */
	private MenuList[] tiles;
	/**
	 * Per tile, its soft-key (event, command) pairs flattened into one array, or null when the
	 * tile has none.
	 */
	private int[][] tileEvents;
	private int[][] linkTargets;
	private int[][] pairTargets;
	/**
	 * Cells are numbered tiles first, then link cells, then pair cells; these bases and counts,
	 * set in loadLevel, split that range.
	 */
	private int tileBase;
	private int tileCount;
	private int linkBase;
	private int linkCount;
	private int pairBase;
	private int pairCount;
	/**
	 * Set by forward commands and cleared by -3, so going back keeps the focused item while going
	 * forward focuses the first one.
	 */
	private boolean resetFocus;
	/**
	 * Whether the current cell is pushed onto history when a command leaves it; pair cells set it
	 * false.
	 */
	private boolean returnable;
	/**
	 * Stack of cells to return to, sized to the cell count; historyTop is the number of entries in
	 * use.
	 */
	private int[] history;
	private int historyTop;
	/**
	 * True from the start of a transition or of the init sequence until its steps finish and any
	 * word screen is dismissed; it blocks pointer input and most keys.
	 */
	private boolean transitioning;
	/**
	 * Set by a key press once the steps are done; it ends the word wait.
	 */
	private static boolean skipRequested;
	/**
	 * Set once all transition steps are done; it lets onKeyPress accept a skip and hides the
	 * segmented bar in drawHud.
	 */
	public static boolean exiting;
	/**
	 * Set by pickWord; keeps the transition open after its steps until skipRequested.
	 */
	public static boolean showingWord;
	private TextFont secondaryFont;
	private TextFont tertiaryFont;
	private static TextFont primaryFont;
	/**
	 * Number of steps in the current transition or init sequence; stepIndex counts those done, one
	 * per frame.
	 */
	private int stepTotal;
	private int stepIndex;
	/**
	 * Milliseconds since the transition started, summed from the clamped delta; drawHud reveals
	 * one letter per 500 ms of it.
	 */
	public static int elapsedTime;
	private int groupLoadCount;
	private int cellPrepareCount;
	/**
	 * Tile cells to build in the current transition, run in order after the group loads and cell
	 * prepares.
	 */
	private int[] buildCells;
	/**
	 * Running count and sum of frame times between 17 and 199 ms, used to replace long frames by
	 * their average.
	 */
	public int sampleCount;
	public int sampleSum;
	/**
	 * String ids of the candidate words; pickWord picks one at random.
	 */
	public static final int[] stringIds = new int[]{289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301, 302, 303, 304, 305, 306, 307, 308};
	/**
	 * The picked word's letters in word order, one string per letter.
	 */
	public static String[] displayLetters;
	/**
	 * The same letters placed by shuffled slot.
	 */
	public static String[] shuffledLetters;
	/**
	 * For each shuffled slot, the position in the word of the letter it holds.
	 */
	public static int[] letterSlots;
	/**
	 * Index into stringIds of the last word, -1 before the first; pickWord never repeats the
	 * previous word.
	 */
	public static int wordIndex = -1;

	/**
	 * Runs one frame: init steps until initialized, then the frame time clamp, the pending
	 * transition, the board tick and the active list's event. A transition step or the word wait
	 * returns early, so board.tick and the list run only when no transition is open. Any exception
	 * drops the rest of the frame.
	 */
	public final void update(int deltaTime) {
		try {
			int delta;
			if (!initialized) {
				runInitSteps();
				return;
			}

			// Only CELL_GAME keeps accumulated input across frames.
			if (currentCell != CELL_GAME) {
				GameMidlet.resetInput();
			}

			// Frame times strictly between 16 and 200 ms feed the running average while fewer than
			// 65000 samples exist; a longer frame becomes that average once more than 25 samples
			// exist, else 200, capped at 200. For example, with sampleSum 1500 over 30 samples a
			// 900 ms frame counts as 50 ms. Other frames pass through unchanged.
			if (sampleCount >= 65000 || deltaTime <= 16 || deltaTime >= 200) {
				if (deltaTime > 200) {
					delta = 200;
					if (sampleCount > 25 && sampleCount > 5) {
						delta = sampleSum / sampleCount;
					}
					if (delta > 200) {
						delta = 200;
					}
				} else {
					delta = deltaTime;
				}
			} else {
				sampleSum += deltaTime;
				sampleCount++;
				delta = deltaTime;
			}

			// Each pass commits one cell; pair cells set nextCell again through showBranch, so the
			// loop can run several times in one frame.
			while (nextCell != -1) {
				if (!transitioning) {
					// A type of -1 means the cell belongs to no group.
					int prevType = (currentCell != -1) ? cellTypes[currentCell] : -1;
					int nextType = cellTypes[nextCell];

					if (currentCell != -1) {
						// Without a group the leaving tile is discarded at once, so it is rebuilt
						// on its next visit.
						if (prevType == -1) {
							if (isTile(currentCell)) {
								int slot = currentCell - tileBase;
								if (tiles[slot] != null) {
									tiles[slot] = null;
								}
							}
						} else if (prevType != nextType) {
							// Entering the game cell from anywhere but statistics picks a new word
							// for the transition screen.
							if (nextCell == CELL_GAME && currentCell != CELL_STATISTICS) {
								pickWord();
							}

							// When the board does not link the two groups, the old group is
							// released and every built tile of its type is dropped.
							if (!board.isConnected(prevType, nextType)) {
								board.releaseGroup(prevType, nextType);

								for (int k = 0; k < cellTypes.length; k++) {
									if (cellTypes[k] == prevType && isTile(k)) {
										int slot = k - tileBase;
										if (tiles[slot] != null) {
											tiles[slot] = null;
										}
									}
								}
							}
						}

						// Runs for every leaving cell, whether or not its group changed.
						board.clearImage(currentCell);
						clearSelection();
					}

					stepTotal = 0;
					groupLoadCount = 0;

					// Steps are counted as group loads first, then cell prepares, then one tile build per
					// entry of buildCells; stepTotal is their sum, and zero steps means the cell is
					// committed in the same frame.
					if (nextType != -1 && nextType != prevType) {
						// Group loading is skipped when the board links the new group to the old
						// one.
						if (!board.isConnected(nextType, prevType)) {
							groupLoadCount = board.getLoadSteps(nextType);
						}

						int buildTotal = 0;
						// The cells are counted first and collected in a second identical pass, so
						// buildCells is sized exactly; both conditions must be kept the same.
						for (int k = 0; k < cellTypes.length; k++) {
							// Only tiles not yet built count, and of those only the target cell
							// and cells the board marks returnable.
							if (cellTypes[k] == nextType && isTile(k) && tiles[k - tileBase] == null
									&& (k == nextCell || board.isReturnable(k))) {
								buildTotal++;
							}
						}

						buildCells = new int[buildTotal];
						int index = 0;
						for (int k = 0; k < cellTypes.length; k++) {
							if (cellTypes[k] == nextType && isTile(k) && tiles[k - tileBase] == null
									&& (k == nextCell || board.isReturnable(k))) {
								buildCells[index++] = k;
							}
						}
					} else if (isTile(nextCell) && tiles[nextCell - tileBase] == null) {
						buildCells = new int[1];
						buildCells[0] = nextCell;
					} else {
						buildCells = new int[0];
					}

					cellPrepareCount = board.getEntrySteps(nextCell);

					stepTotal = groupLoadCount + cellPrepareCount + buildCells.length;
					// A transition with steps returns here and performs one step per later frame;
					// with none it falls through and commits in this frame.
					if (stepTotal > 0) {
						elapsedTime = 0;
						stepIndex = 0;
						transitioning = true;
						SoundCanvas.clearSoftKeys();
						BoardState.stopAllSound();
						return;
					}
				} else {
					if (stepIndex < stepTotal) {
						elapsedTime += delta;
						if (MenuList.splashSprite != null) {
							MenuList.splashSprite.update(delta);
						}

						// Steps run in order: group loads, then cell prepares, then tile builds.
						if (stepIndex < groupLoadCount) {
							int type = cellTypes[nextCell];
							// The level select group needs tiles 15 to 18 built and attached; they
							// are built only while tile 15 is missing.
							if (type == TYPE_LEVEL_SELECT) {
								if (tiles[15] == null) {
									buildTile(15);
									buildTile(18);
									buildTile(17);
									buildTile(16);
									board.attachScreens(tiles);
								}
							} else if (type == TYPE_GAME) {
								board.detachScreens(tiles);
							}

							// Called once per group load step, each time with the same type.
							board.prepareScreen(type);
						} else if (stepIndex < groupLoadCount + cellPrepareCount) {
							board.prepareEntry(nextCell);
						} else {
							// The index is counted from the combined group load and cell prepare steps, which
							// keeps it within buildCells.
							int index = stepIndex - groupLoadCount - cellPrepareCount;
							if (index > -1) {
								buildTile(buildCells[index]);
							}
						}

						stepIndex++;
						return;
					}

					// Once all steps are done the transition waits here while showingWord is set,
					// until a key press sets skipRequested.
					if (!exiting) {
						// The soft key is shown only while a word is waiting.
						if (showingWord) {
							SoundCanvas.updateSoftKey(0x0f, 0);
						}
						exiting = true;
					}

					// elapsedTime keeps running during the wait, so the letter reveal continues.
					elapsedTime += delta;
					// Without a word the transition ends in the same frame as its last step.
					if (!showingWord || skipRequested) {
						showingWord = false;
						exiting = false;
						skipRequested = false;
						transitioning = false;
					} else {
						return;
					}
				}

				currentCell = nextCell;
				nextCell = -1;

				// If the new cell is on the history stack, the stack is cut back below its topmost
				// copy, so reaching a cell drops it and everything pushed after it. For example,
				// history 3, 7, 9 with top 3 and a move to cell 7 leaves just 3 with top 1.
				int k = historyTop;
				while (true) {
					k--;
					if (k < 0) {
						break;
					}
					if (history[k] == currentCell) {
						historyTop = k;
						break;
					}
				}

				prepareCell(currentCell);

				// prepareCell must run before switchScreen, because it is what sets activeTile.
				board.switchScreen(currentCell, activeTile);
				// Pair cells resolve at once and queue their next cell.
				if (branchTargets != null) {
					showBranch(currentCell);
				}
			}

			// The board may return a command each frame; -1 does nothing.
			int command = board.tick(currentCell, delta);
			applyCommand(command);

			if (activeTile == null) {
				return;
			}

			// event[0] of 1 carries a command directly, 0 carries an event id matched against the
			// tile's soft-key pairs, and any other kind is ignored.
			int[] event = activeTile.update(delta);
			if (event == null) {
				return;
			}

			if (event[0] == 1) {
				applyCommand(event[1]);
				return;
			}

			if (event[0] != 0) {
				return;
			}

			// entries hold (event, command) pairs
			int[] entries = tileEvents[currentCell - tileBase];
			// The index moves by two each pass, once in the comparison and once in the for header.
			if (entries != null) {
				for (int index = 0; index < entries.length; index++) {
					if (entries[index++] == event[1]) {
						applyCommand(entries[index]);
					}
				}
			}

			// Back events are handled after the pairs, so a pair bound to the same event runs
			// first.
			handleBack(event[1]);

		} catch (Exception e) {
		}
	}

	/**
	 * Spreads start-up over frames: the first call only sets up six steps, each later call runs
	 * one, and the call after the last sets initialized. loadLevel in step 4 needs the fonts made
	 * in step 2; step 5 has no work. With currentCell still -1, paint draws the plain bar at
	 * stepIndex * 100 / 6 percent.
	 */
	private void runInitSteps() {
		if (!transitioning) {
			stepTotal = 6;
			stepIndex = 0;
			transitioning = true;
			return;
		}

		if (stepIndex >= stepTotal) {
			initialized = true;
			transitioning = false;
			return;
		}

		switch (stepIndex) {
			case 0: {
				initSprites();
			}
			break;
			case 1: {
				loadSoftKeyItems();
			}
			break;
			case 2: {
				initFonts();
			}
			break;
			case 3: {
				initSpriteSets();
			}
			break;
			case 4: {
				loadLevel(LEVEL_RES, new BoardState(this, primaryFont, secondaryFont, tertiaryFont));
			}
			break;
			default:
			break;
		}

		stepIndex++;
	}

	private static void initSprites() {
		Sprite.loadCache();
	}

	private static void initSpriteSets() {
		// Each Sprite is built from frames loaded by resource id, in the order listed.
		short[][] scrollFrames = Sprite.loadFrames(new int[]{0x80032, 0x8002f, 0x80030});
		short[][] arrowFrames = Sprite.loadFrames(new int[]{0x8002e, 0x8002c, 0x8002d});
		MenuList.setScrollArrows(new Sprite(scrollFrames, true), new Sprite(arrowFrames, true));

		short[][] pageUpFrames = Sprite.loadFrames(new int[]{0x8002b, 0x80029});
		short[][] pageDownFrames = Sprite.loadFrames(new int[]{0x80028, 0x80027});
		MenuList.setPageButtons(new Sprite(pageUpFrames, true), new Sprite(pageDownFrames, true));
	}

	private void initFonts() {
		// An IOException leaves all three fonts unset and MenuList.setFonts uncalled.
		try {
			TextFont titleFont = null;
			TextFont bodyFont = null;
			TextFont hintFont = null;

			Font plain = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			Font bold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			Font boldMedium = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

			Image bodyImage = SoundCanvas.loadImage(0x10009);
			Image titleImage = SoundCanvas.loadImage(0x10007);
			Image smallImage = SoundCanvas.loadImage(0x10005);

			// The names cross over: titleFont ends up as secondaryFont and bodyFont as tertiaryFont, and
			// MenuList receives them in that order.
			titleFont = new TextFont(bodyImage, SoundCanvas.openResourceStream(0x1000a), plain, 0, -1);
			bodyFont = new TextFont(titleImage, SoundCanvas.openResourceStream(0x10008), bold, 0xFFFFFF, 0);
			hintFont = new TextFont(smallImage, SoundCanvas.openResourceStream(0x10006), boldMedium, 0xFFFF00, 0);

			secondaryFont = titleFont;
			tertiaryFont = bodyFont;
			primaryFont = hintFont;

			MenuList.setFonts(primaryFont, secondaryFont, tertiaryFont);
		} catch (IOException e) {
		}
	}

	/**
	 * During a transition of more than one step only the progress screen is drawn; a one-step
	 * transition keeps drawing the normal screens.
	 */
	public final void paint(Graphics graphics) {
		try {
			if (transitioning && stepTotal > 1) {
				drawHud(graphics, stepIndex * 100 / stepTotal, currentCell);
				return;
			}

			board.paintLayer(currentCell, graphics);
			if (activeTile != null) {
				board.paintScreen(graphics, activeTile);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * While a transition is open, keys are ignored until its steps are done; then an item key of
	 * item mode 0 in mode 3, or a key whose game action maps to KEY_NUM5 in mode 0, requests the
	 * skip. Otherwise keys go to the active list first, then the board.
	 */
	public final void onKeyPress(int keyCode, int mode) {
		if (transitioning) {
			if (!exiting) {
				return;
			}

			if (mode == 3) {
				if (keyCode > 0 && SoundCanvas.getItemMode(keyCode) == 0) {
					skipRequested = true;
					SoundCanvas.clearSoftKeys();
				}
			} else if (mode == 0) {
				if (SoundCanvas.gameActionToKey(keyCode) == Canvas.KEY_NUM5) {
					skipRequested = true;
					SoundCanvas.clearSoftKeys();
				}
			}
			return;
		}

		if (activeTile != null) {
			activeTile.handleKey(keyCode, mode);
		}

		if (board != null) {
			board.onInput(currentCell, keyCode, mode);
		}
	}

	/**
	 * Pointer input is dropped during transitions and otherwise goes to the active list and then
	 * the board.
	 */
	public final void onPointerDrag(int x, int y, int type) {
		if (transitioning) {
			return;
		}

		if (activeTile != null) {
			activeTile.handlePointer(x, y, type);
		}

		if (board != null) {
			board.onInputExtended(currentCell, x, y, type);
		}
	}

	public final void onCommand(int commandId) {
		if (board == null) {
			return;
		}

		// Commands 0 and 1 both enter.
		if (commandId == 0) {
			board.onEnter();
			return;
		}

		if (commandId == 1) {
			board.onEnter();
			return;
		}

		if (commandId == 5) {
			board.requestBack();
			return;
		}

		// Rebuilds the current cell: all tiles are dropped, the board relays out, an open
		// transition restarts from its first step and waits again, and the current cell is built
		// and, unless the pending cell is CELL_GAME or CELL_LEVEL_SELECT, prepared again.
		if (commandId == 4) {
			clearTiles();
			board.relayout();

			if (transitioning && stepIndex < 100) {
				stepIndex = 0;
				exiting = false;
			}

			activate(currentCell);
			if (nextCell != CELL_GAME && nextCell != CELL_LEVEL_SELECT) {
				prepareCell(currentCell);
			}
		}
	}

	/**
	 * Record layout: a count byte, then per entry an id byte, a 4-byte label id, a 4-byte image id
	 * and a mode byte; a label id of -1 skips the entry.
	 */
	private static void loadSoftKeyItems() {
		byte[] data = SoundCanvas.loadResource(0x8004d);
		int offset = 0;
		int count = data[offset++];

		// Each entry takes 10 bytes and a skipped entry still consumes them; the count is a signed
		// byte, so a value of 0x80 or more reads as negative and loads nothing.
		while (count > 0) {
			byte id = data[offset++];
			int labelId = (data[offset++] & 0xFF) << 24
					| (data[offset++] & 0xFF) << 16
					| (data[offset++] & 0xFF) << 8
					| (data[offset++] & 0xFF);
			int imageId = (data[offset++] & 0xFF) << 24
					| (data[offset++] & 0xFF) << 16
					| (data[offset++] & 0xFF) << 8
					| (data[offset++] & 0xFF);
			byte mode = data[offset++];

			if (labelId != -1) {
				// The image is loaded through the sprite cache first and through the plain loader
				// only when that returns null; the result is not kept here.
				if (imageId != -1) {
					Image image = Sprite.loadSpriteImage(imageId, 0, 1);
					if (image == null) {
						SoundCanvas.loadImage(imageId);
					}
				}

				SoundCanvas.setItem(id, labelId, mode);
			}
			count--;
		}
	}

	/**
	 * Parses the level header: a command count byte with that many 16-bit big-endian targets, one
	 * skipped byte, the tile, link and pair counts, a signed type byte per cell, a 16-bit offset
	 * per cell and the start cell. Tiles are built lazily, but link and pair records are read
	 * here. The start cell goes to nextCell, so the first update after init opens it.
	 */
	private void loadLevel(int resourceId, BoardState bridge) {
		levelId = resourceId;
		board = bridge;
		byte[] data = SoundCanvas.loadResource(resourceId);
		int offset = 0;

		int commandCount = data[offset++] & 0xFF;
		commandMap = new int[commandCount];
		for (int i = 0; i < commandCount; i++) {
			// The high byte is signed, so 0xFF 0xFF gives -1, the no-target value.
			commandMap[i] = data[offset++] << 8 | data[offset++] & 0xFF;
		}

		offset++;
		tileBase = 0;
		tileCount = data[offset++] & 0xFF;
		linkBase = tileBase + tileCount;
		linkCount = data[offset++] & 0xFF;
		pairBase = linkBase + linkCount;
		pairCount = data[offset++] & 0xFF;

		int totalCells = tileCount + linkCount + pairCount;
		cellTypes = new int[totalCells];
		for (int i = 0; i < totalCells; i++) {
			cellTypes[i] = data[offset++];
		}

		dataOffsets = new int[totalCells];
		for (int i = 0; i < totalCells; i++) {
			dataOffsets[i] = data[offset++] << 8 | data[offset++] & 0xFF;
		}

		// The start cell is the last header byte, so offset is not advanced.
		nextCell = data[offset] & 0xFF;
		tiles = new MenuList[tileCount];
		tileEvents = new int[tileCount][];
		linkTargets = new int[linkCount][];
		pairTargets = new int[pairCount][];

		int cellIndex = tileCount;
		for (int i = 0; i < linkCount; i++) {
			loadLinks(cellIndex++);
		}

		for (int i = 0; i < pairCount; i++) {
			loadPairs(cellIndex++);
		}

		history = new int[tileCount + linkCount + pairCount];
		historyTop = 0;
		returnable = false;
	}

	private void clearSelection() {
		activeTile = null;
		followUps = null;
		branchTargets = null;
		SoundCanvas.clearSoftKeys();
	}

	private void prepareCell(int cellIndex) {
		// Out-of-range indices, including -1, do nothing.
		if (cellIndex < 0 || cellIndex >= tileCount + linkCount + pairCount) {
			return;
		}

		if (cellIndex < tileCount) {
			prepareTile(cellIndex);
			return;
		}

		if (cellIndex < tileCount + linkCount) {
			prepareLinks(cellIndex);
			return;
		}

		if (cellIndex < tileCount + linkCount + pairCount) {
			preparePairs(cellIndex);
		}
	}

	/**
	 * With tileBase 0, this holds exactly for indices below tileCount.
	 */
	private boolean isTile(int cellIndex) {
		int offset = cellIndex - tileBase;
		if (offset < 0 || offset >= tileCount) {
			return false;
		}
		return true;
	}

	/**
	 * The tile is assumed to be built already; onCommand runs before and after onShow, in phases 2
	 * and 3.
	 */
	private void prepareTile(int cellIndex) {
		activeTile = tiles[cellIndex - tileBase];
		if (resetFocus) {
			activeTile.setFocus(0);
		}

		board.setupList(cellIndex, activeTile, 2);
		activeTile.onShow();
		board.setupList(cellIndex, activeTile, 3);
		returnable = board.isReturnable(cellIndex);
	}

	/**
	 * The link list becomes what command -2 follows.
	 */
	private void prepareLinks(int cellIndex) {
		if (linkTargets[cellIndex - linkBase] == null) {
			loadLinks(cellIndex);
		}

		followUps = linkTargets[cellIndex - linkBase];
		returnable = board.isReturnable(cellIndex);
	}

	/**
	 * Pair cells are never returnable, so they are never pushed on history.
	 */
	private void preparePairs(int cellIndex) {
		if (pairTargets[cellIndex - pairBase] == null) {
			loadPairs(cellIndex);
		}

		branchTargets = pairTargets[cellIndex - pairBase];
		returnable = false;
	}

	/**
	 * Runs the first target command when the board's condition holds and the second otherwise; a
	 * -1 target does nothing.
	 */
	private void showBranch(int cellIndex) {
		if (board.checkCondition(cellIndex)) {
			applyCommand(branchTargets[0]);
		} else {
			applyCommand(branchTargets[1]);
		}
	}

	/**
	 * Builds one list from its record: item count, layout byte, align flags, style flags, a 4-byte
	 * title text id, one media entry, a title align byte, two soft-key (event, target) byte pairs,
	 * then one record per item. setupList runs in phase 0 before the items and phase 1 after.
	 * Media entries take 5 bytes, so a type 0 item with its 4-byte label, three media entries and
	 * a command byte takes 1 + 4 + 15 + 1 = 21 bytes.
	 */
	private void buildTile(int cellIndex) {
		byte[] data = SoundCanvas.loadResource(levelId);
		int offset = dataOffsets[cellIndex - tileBase];

		MenuList tile = new MenuList();
		board.setupList(cellIndex, tile, 0);

		Vector events = new Vector();

		byte itemCount = data[offset++];
		Image[][] imageBuffer = new Image[1][];
		Sprite[] spriteBuffer = new Sprite[1];
		boolean[] flagBuffer = new boolean[1];

		byte layoutType = data[offset++];
		byte alignFlags = data[offset++];
		board.addItems(cellIndex, tile, layoutType, itemCount, alignFlags);

		byte styleFlags = data[offset++];
		board.setDisplayMode(tile, styleFlags);

		int textId = (data[offset++] & 0xFF) << 24
				| (data[offset++] & 0xFF) << 16
				| (data[offset++] & 0xFF) << 8
				| (data[offset++] & 0xFF);
		String text = board.passThrough(SoundCanvas.getString(textId));

		flagBuffer[0] = false;
		offset = readMedia(data, offset, 1, imageBuffer, spriteBuffer, flagBuffer);

		// readMedia allocates the array only when it loads an image, so a non-null array of count
		// 1 holds that image at index 0.
		Image glyph = imageBuffer[0] == null ? null : imageBuffer[0][0];
		Sprite icon = spriteBuffer[0];
		boolean animated = flagBuffer[0];

		byte align = data[offset++];

		// Sprite media gives a sprite label and image media an image label; neither is added
		// without text or media.
		if (animated) {
			if (text != null || icon != null) {
				board.addLabel(tile, text, icon, align);
			}
		} else if (text != null || glyph != null) {
			board.addImageLabel(tile, text, glyph, align);
		}

		byte eventPrimary = data[offset++];
		int targetPrimary = data[offset++] & 0xFF;
		// A target byte of 0xFF adds no pair, but the soft key is set either way.
		if (targetPrimary != 0xFF) {
			events.addElement(new int[]{eventPrimary, targetPrimary});
		}
		board.setSoftKey(tile, eventPrimary, 0);

		byte eventSecondary = data[offset++];
		int targetSecondary = data[offset++] & 0xFF;
		if (targetSecondary != 0xFF) {
			events.addElement(new int[]{eventSecondary, targetSecondary});
		}
		board.setSoftKey(tile, eventSecondary, 1);

		for (int i = 0; i < itemCount; i++) {
			byte itemType = data[offset++];

			switch (itemType) {
				case 0: {
					int labelId = (data[offset++] & 0xFF) << 24
							| (data[offset++] & 0xFF) << 16
							| (data[offset++] & 0xFF) << 8
							| (data[offset++] & 0xFF);
					String label = board.passThrough(SoundCanvas.getString(labelId));

					flagBuffer[0] = false;
					offset = readMedia(data, offset, 3, imageBuffer, spriteBuffer, flagBuffer);
					Image[] images = imageBuffer[0];
					Sprite sprite = spriteBuffer[0];
					boolean spriteMode = flagBuffer[0];

					int command = data[offset++] & 0xFF;
					if (command == 0xFF) {
						command = -1;
					}

					if (spriteMode) {
						board.addTextItem(cellIndex, tile, i, itemType, label, sprite, command);
					} else {
						board.addImageItem(cellIndex, tile, i, itemType, label, images, command);
					}
				}
				break;
				case 1: {
					int labelId = (data[offset++] & 0xFF) << 24
							| (data[offset++] & 0xFF) << 16
							| (data[offset++] & 0xFF) << 8
							| (data[offset++] & 0xFF);
					String label = board.passThrough(SoundCanvas.getString(labelId));

					flagBuffer[0] = false;
					offset = readMedia(data, offset, 4, imageBuffer, spriteBuffer, flagBuffer);
					Image[] images = imageBuffer[0];
					Sprite sprite = spriteBuffer[0];
					boolean spriteMode = flagBuffer[0];

					int optionCount = data[offset++] & 0xFF;
					String[] options = new String[optionCount];
					for (int j = 0; j < optionCount; j++) {
						int optId = (data[offset++] & 0xFF) << 24
								| (data[offset++] & 0xFF) << 16
								| (data[offset++] & 0xFF) << 8
								| (data[offset++] & 0xFF);
						options[j] = board.passThrough(SoundCanvas.getString(optId));
					}

					// Carrying spriteMode in makes the option media a sprite too when the label
					// media was one, whatever the option types are.
					flagBuffer[0] = spriteMode;
					offset = readMedia(data, offset, optionCount, imageBuffer, spriteBuffer, flagBuffer);
					Image[] optionImages = imageBuffer[0];
					Sprite optionSprite = spriteBuffer[0];
					boolean optionSpriteMode = flagBuffer[0];

					// 0xFF becomes -1, which applyCommand ignores.
					int command = data[offset++] & 0xFF;
					if (command == 0xFF) {
						command = -1;
					}

					if (optionSpriteMode) {
						board.addOptionItem(cellIndex, tile, i, label, sprite, options, optionSprite, command);
					} else {
						board.addImageOptionItem(cellIndex, tile, i, label, images, options, optionImages, command);
					}
				}
				break;
				case 2: {
					int textValue = (data[offset++] & 0xFF) << 24
							| (data[offset++] & 0xFF) << 16
							| (data[offset++] & 0xFF) << 8
							| (data[offset++] & 0xFF);
					SoundCanvas.getString(textValue);

					flagBuffer[0] = false;
					offset = readMedia(data, offset, 4, imageBuffer, spriteBuffer, flagBuffer);

					offset++;
					offset++;
					offset++;
				}
				break;
				case 3: {
					offset++;

					int topId = (data[offset++] & 0xFF) << 24
							| (data[offset++] & 0xFF) << 16
							| (data[offset++] & 0xFF) << 8
							| (data[offset++] & 0xFF);
					SoundCanvas.getString(topId);

					int subId = (data[offset++] & 0xFF) << 24
							| (data[offset++] & 0xFF) << 16
							| (data[offset++] & 0xFF) << 8
							| (data[offset++] & 0xFF);
					SoundCanvas.getString(subId);

					flagBuffer[0] = false;
					offset = readMedia(data, offset, 3, imageBuffer, spriteBuffer, flagBuffer);

					offset++;
					offset++;
				}
				break;
				case 4: {
					// Added as item type 1 with no command, from a label and one media entry.
					int labelId = (data[offset++] & 0xFF) << 24
							| (data[offset++] & 0xFF) << 16
							| (data[offset++] & 0xFF) << 8
							| (data[offset++] & 0xFF);
					String label = board.passThrough(SoundCanvas.getString(labelId));

					flagBuffer[0] = false;
					offset = readMedia(data, offset, 1, imageBuffer, spriteBuffer, flagBuffer);
					Image[] images = imageBuffer[0];
					Sprite sprite = spriteBuffer[0];
					boolean spriteMode = flagBuffer[0];

					if (spriteMode) {
						board.addTextItem(cellIndex, tile, i, 1, label, sprite, -1);
					} else {
						board.addImageItem(cellIndex, tile, i, 1, label, images, -1);
					}
				}
				break;
				default:
				break;
			}
		}

		board.setupList(cellIndex, tile, 1);
		// screenType records the owning cell index.
		tile.screenType = cellIndex;
		board.layoutInScreen(tile);
		tile.setFocus(0);

		tiles[cellIndex - tileBase] = tile;

		int[] entryList = null;
		if (events.size() > 0) {
			entryList = new int[events.size() * 2];
			for (int i = 0; i < events.size(); i++) {
				int[] pair = (int[]) events.elementAt(i);
				entryList[i * 2] = pair[0];
				entryList[i * 2 + 1] = pair[1];
			}
		}

		tileEvents[cellIndex - tileBase] = entryList;
	}

	// Reads count (id, type) media entries; types 2 and 3 make the whole set a sprite.
	private static int readMedia(byte[] data, int offset, int count, Image[][] imageOut, Sprite[] spriteOut, boolean[] spriteFlag) {
		// Outputs are reset, but spriteFlag is only ORed into, so a caller can preset it to force
		// sprite mode.
		imageOut[0] = null;
		spriteOut[0] = null;

		int[] ids = new int[count];
		int[] types = new int[count];

		for (int i = 0; i < count; i++) {
			ids[i] = (data[offset++] & 0xFF) << 24
					| (data[offset++] & 0xFF) << 16
					| (data[offset++] & 0xFF) << 8
					| (data[offset++] & 0xFF);
			types[i] = data[offset++];
			spriteFlag[0] |= types[i] == 2 || types[i] == 3;
		}

		// In sprite mode every entry becomes a frame of one Sprite regardless of its own type.
		if (spriteFlag[0]) {
			short[][] frames = new short[count][];
			for (int i = 0; i < count; i++) {
				frames[i] = Sprite.load(ids[i]);
			}
			spriteOut[0] = new Sprite(frames, true);
		} else {
			// Type 0 loads a plain image and type 1 a sprite-cache image; other types leave their
			// slot null.
			for (int i = 0; i < count; i++) {
				Image image = null;
				if (types[i] == 0) {
					image = SoundCanvas.loadImage(ids[i]);
				} else if (types[i] == 1) {
					image = Sprite.loadSpriteImage(ids[i], 0, 1);
				}

				if (image != null) {
					if (imageOut[0] == null) {
						imageOut[0] = new Image[count];
					}
					imageOut[0][i] = image;
				}
			}
		}

		return offset;
	}

	private void loadLinks(int cellIndex) {
		byte[] data = SoundCanvas.loadResource(levelId);
		// Since linkBase equals tileCount, the offset index reduces to cellIndex; a 0xFF target
		// byte becomes -1.
		int offset = dataOffsets[tileCount + cellIndex - linkBase];

		int count = data[offset++] & 0xFF;
		int[] links = new int[count];
		for (int i = 0; i < count; i++) {
			links[i] = data[offset++] & 0xFF;
			if (links[i] == 0xFF) {
				links[i] = -1;
			}
		}

		linkTargets[cellIndex - linkBase] = links;
	}

	private void loadPairs(int cellIndex) {
		byte[] data = SoundCanvas.loadResource(levelId);
		// Since pairBase equals tileCount + linkCount, the offset index reduces to cellIndex.
		int offset = dataOffsets[tileCount + linkCount + cellIndex - pairBase];

		int[] targets = new int[2];
		targets[0] = data[offset++] & 0xFF;
		targets[1] = data[offset] & 0xFF;

		if (targets[0] == 0xFF) {
			targets[0] = -1;
		}
		if (targets[1] == 0xFF) {
			targets[1] = -1;
		}

		pairTargets[cellIndex - pairBase] = targets;
	}

	/**
	 * Never changes cells itself; it only sets nextCell, which update applies. -1 is ignored,
	 * -1000 opens CELL_CHEAT, -2 follows the link cell's first target, -3 goes back, and a
	 * non-negative id is mapped through commandMap and also handed to board.performAction; other
	 * negative ids do nothing.
	 */
	private void applyCommand(int commandId) {
		if (commandId == -1) {
			return;
		}

		if (commandId == -1000) {
			nextCell = CELL_CHEAT;
			// The fixed cell leaves with -3, so the cell it covers is pushed to return to.
			if (returnable) {
				history[historyTop++] = currentCell;
			}
			return;
		}

		if (commandId == -2) {
			if (followUps != null && followUps.length > 0) {
				applyCommand(followUps[0]);
			}
			return;
		}

		if (commandId == -3) {
			resetFocus = false;
			// Back from CELL_LEVEL_SELECT goes to CELL_TRAINING; any other cell pops the last
			// pushed cell.
			if (currentCell == CELL_LEVEL_SELECT) {
				nextCell = CELL_TRAINING;
			} else {
				nextCell = history[--historyTop];
			}
			return;
		}

		if (commandId >= 0) {
			int targetCell = commandMap[commandId];
			if (targetCell != -1) {
				resetFocus = true;
				nextCell = targetCell;
				// Some cells override the mapped target: CELL_LEVEL_LOCKED and the three
				// CELL_SELECTED_IS cells go to CELL_LEVEL_SELECT, and CELL_LEVEL_SELECT goes to
				// cell 41 with an overlay pushed on the board.
				if (currentCell == CELL_LEVEL_LOCKED) {
					nextCell = CELL_LEVEL_SELECT;
				} else if (currentCell == CELL_LEVEL_SELECT) {
					nextCell = 41;
					board.pushOverlay();
				} else if (currentCell == CELL_SELECTED_IS_0
						|| currentCell == CELL_SELECTED_IS_1
						|| currentCell == CELL_SELECTED_IS_2) {
					nextCell = CELL_LEVEL_SELECT;
				}

				// The cell being left is pushed, not the target.
				if (returnable) {
					history[historyTop++] = currentCell;
				}
			}

			// Command 15 also drops the logo image and detaches the tiles from the board.
			if (commandId == 15) {
				MenuList.logoImage = null;
				board.detachScreens(tiles);
			}

			board.performAction(commandId);
		}
	}

	private void handleBack(int eventId) {
		// Event ids 5 and 34 both act as back.
		if (eventId == 5 || eventId == 34) {
			applyCommand(-3);
		}
	}

	public final MenuList createTile() {
		return new MenuList();
	}

	/**
	 * Builds or reloads one cell's data without making it current; for CELL_LEVEL_SELECT it also
	 * builds tiles 15 to 18, attaches them and shows the level menu.
	 */
	public final void activate(int cellIndex) {
		if (cellIndex < 0 || cellIndex >= tileCount + pairCount + linkCount) {
			return;
		}

		if (cellIndex < tileCount) {
			buildTile(cellIndex);
			if (cellIndex == CELL_LEVEL_SELECT) {
				buildTile(15);
				buildTile(18);
				buildTile(17);
				buildTile(16);
				board.attachScreens(tiles);
				board.showLevelMenu(tiles[cellIndex], cellIndex);
			}
		} else if (cellIndex < tileCount + linkCount) {
			loadLinks(cellIndex);
		} else if (cellIndex < tileCount + linkCount + pairCount) {
			loadPairs(cellIndex);
		}
	}

	public final void clearTiles() {
		// Every cell then rebuilds its list on its next transition or activate.
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = null;
		}
	}

	public final void changeLanguage(int language) {
		// Built tiles hold strings of the old language, so they are dropped; the check skips this
		// before loadLevel has made the tile array.
		if (initialized) {
			clearTiles();
		}
		SoundCanvas.setLanguage(language);
		loadSoftKeyItems();
	}

	// Picks a different word and scatters its letters over random slots.
	public static void pickWord() {
		showingWord = true;
		int next = wordIndex;
		// wordIndex starts at -1, so the first pick can take any word.
		while (next == wordIndex) {
			next = QuizScreen.random(stringIds.length);
		}

		wordIndex = next;
		String word = SoundCanvas.getString(stringIds[next]);
		int length = word.length();
		shuffledLetters = new String[length];
		displayLetters = new String[length];
		letterSlots = new int[length];

		for (int i = 0; i < length; i++) {
			letterSlots[i] = -1;
		}

		// Each letter takes a random slot and probes forward, wrapping, to the next free one; for
		// the first letter slot 0 is also passed over, so it never stays in place. letterSlots
		// maps each slot back to the letter's position in the word.
		for (int i = 0; i < length; i++) {
			char letter = word.charAt(i);
			int slot = QuizScreen.random(length);

			while (i == 0 && slot == i || letterSlots[slot] != -1) {
				slot = (slot + 1) % length;
			}

			shuffledLetters[slot] = "" + letter;
			displayLetters[i] = shuffledLetters[slot];
			letterSlots[slot] = i;
		}
	}

	/**
	 * Draws the transition screen for the percentage of steps done and the cell being left:
	 * nothing for cells 8, 38 and 39, a white screen with a plain bar for no cell or cell 7, the
	 * word screen while showingWord, and otherwise the background, logo, splash sprite and
	 * segmented bar.
	 */
	public static void drawHud(Graphics graphics, int percent, int cellIndex) {
		if (cellIndex == 8 || cellIndex == 38 || cellIndex == 39) {
			return;
		}

		if (percent > 100) {
			percent = 100;
		}

		if (cellIndex <= -1 || cellIndex == 8 || cellIndex == 7 || cellIndex == 39 || cellIndex == 38) {
			int barColor = 0xFFFFFF;
			if (cellIndex <= -1 || cellIndex == 8 || cellIndex == 7 || cellIndex == 39 || cellIndex == 38) {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
				barColor = 0xCC6600;
			} else {
				MenuList.paintBackground(graphics);
				graphics.drawImage(MenuList.logoImage, SoundCanvas.getCanvasWidth() - MenuList.logoImage.getWidth() >> 1, 4, Graphics.TOP | Graphics.LEFT);
			}

			// The bar is 1/64 of the game height, at least 2, and half the canvas wide, centred;
			// on 240 by 320 a 50 percent bar is 120 by 5 at (60, 157) with 59 pixels filled, and
			// it moves below the logo when they would overlap.
			int barHeight = SoundCanvas.getGameHeight() >> 6;
			int barWidth = SoundCanvas.getCanvasWidth() >> 1;
			if (barHeight < 2) {
				barHeight = 2;
			}
			int barX = SoundCanvas.getCanvasWidth() - barWidth >> 1;
			int barY = SoundCanvas.getGameHeight() - barHeight >> 1;
			int fillWidth = (barWidth - 1) * percent / 100;
			if (MenuList.logoImage != null && barY < MenuList.logoImage.getHeight()) {
				barY = MenuList.logoImage.getHeight() + 8;
			}

			graphics.setColor(0);
			graphics.drawRect(barX, barY, barWidth, barHeight);
			graphics.setColor(barColor);
			graphics.fillRect(barX + 1, barY + 1, fillWidth, barHeight - 1);
			return;
		}

		if (showingWord) {
			MenuList.backgroundTile.setFrame(0);
			MenuList.paintBackground(graphics);
			graphics.drawImage(MenuList.logoImage, SoundCanvas.getCanvasWidth() - MenuList.logoImage.getWidth() >> 1, 4, Graphics.TOP | Graphics.LEFT);

			// After a skip only the background and logo stay until the transition closes.
			if (skipRequested) {
				return;
			}

			// One letter moves into place every 500 ms; slots are spaced at 7/8 of the canvas
			// width divided by the length and centred, so width 240 and 5 letters give spacing 42
			// and a first x of 36.
			int revealed = elapsedTime / 500;
			int length = displayLetters.length;
			if (revealed > length) {
				revealed = length;
			}

			int spacing = SoundCanvas.getCanvasWidth() * 7 / (length * 8);
			int startX = SoundCanvas.getCanvasWidth() - (length - 1) * spacing >> 1;

			for (int i = 0; i < length; i++) {
				int x = startX + i * spacing;
				primaryFont.drawString(graphics, shuffledLetters[i], x, SoundCanvas.getGameHeight() / 2, Graphics.TOP | Graphics.HCENTER);
				MenuList.secondaryFont.drawString(graphics, "-", x, 2 * SoundCanvas.getGameHeight() / 3 + (primaryFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
			}

			// The letter in shuffled slot i is drawn again at its word position letterSlots[i],
			// half a font height above the dashes.
			for (int i = 0; i < revealed; i++) {
				int slot = letterSlots[i];
				MenuList.secondaryFont.drawString(graphics, displayLetters[slot], startX + slot * spacing, 2 * SoundCanvas.getGameHeight() / 3, Graphics.TOP | Graphics.HCENTER);
			}

			// The segmented bar is hidden once the steps are done.
			if (!exiting) {
				int filled = percent / 10;
				if (filled > -1) {
					MenuList.progressBarSprite.setFrame(0);
					int x = MenuList.progressBarSprite.getMinX() + 8;
					int y = SoundCanvas.getGameHeight() - MenuList.progressBarSprite.getMaxY() - 8;
					MenuList.tertiaryFont.drawString(graphics, SoundCanvas.getString(318), x, y, 0);

					// Ten segments: frame 3 fills the done ones and is overdrawn by the frame
					// piece, 0 for the first, 2 for the last and 1 between; x advances by the
					// piece width.
					for (int i = 0; i < 10; i++) {
						if (i < filled) {
							MenuList.progressBarSprite.setFrame(3);
							MenuList.progressBarSprite.paint(graphics, x, y);
						}

						if (i == 0) {
							MenuList.progressBarSprite.setFrame(0);
						} else if (i == 9) {
							MenuList.progressBarSprite.setFrame(2);
							x += MenuList.progressBarSprite.getMinX();
						} else {
							MenuList.progressBarSprite.setFrame(1);
						}

						MenuList.progressBarSprite.paint(graphics, x, y);
						x += MenuList.progressBarSprite.getMaxX() - MenuList.progressBarSprite.getMinX();
					}
				}
			}
		} else {
			// Without a word, the splash sprite is drawn against the bottom-right corner beside
			// the same segmented bar.
			MenuList.backgroundTile.setFrame(0);
			MenuList.paintBackground(graphics);
			graphics.drawImage(MenuList.logoImage, SoundCanvas.getCanvasWidth() - MenuList.logoImage.getWidth() >> 1, 4, Graphics.TOP | Graphics.LEFT);
			MenuList.splashSprite.paint(graphics, SoundCanvas.getCanvasWidth() - (MenuList.splashSprite.getMaxX() - MenuList.splashSprite.getMinX()), SoundCanvas.getGameHeight() - (MenuList.splashSprite.getMaxY() - MenuList.splashSprite.getMinY()));

			int filled = percent / 10;
			if (filled > -1) {
				MenuList.progressBarSprite.setFrame(0);
				int x = MenuList.progressBarSprite.getMinX() + 8;
				int y = SoundCanvas.getGameHeight() - MenuList.progressBarSprite.getMaxY() - 8;
				MenuList.tertiaryFont.drawString(graphics, SoundCanvas.getString(318), x, y, 0);

				for (int i = 0; i < 10; i++) {
					if (i < filled) {
						MenuList.progressBarSprite.setFrame(3);
						MenuList.progressBarSprite.paint(graphics, x, y);
					}

					if (i == 0) {
						MenuList.progressBarSprite.setFrame(0);
					} else if (i == 9) {
						MenuList.progressBarSprite.setFrame(2);
						x += MenuList.progressBarSprite.getMinX();
					} else {
						MenuList.progressBarSprite.setFrame(1);
					}

					MenuList.progressBarSprite.paint(graphics, x, y);
					x += MenuList.progressBarSprite.getMaxX() - MenuList.progressBarSprite.getMinX();
				}
			}
		}
	}
}

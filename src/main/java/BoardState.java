/*
 * Runs the menu and screen flow around the game board. A host calls these hooks with a numeric
 * screen id to prepare, enter, tick, paint, route input to and leave each screen. The work is
 * forwarded to GameData, MessageScreen, InfoScreen, the Settings menu or MenuList. tick is
 * the per-tick step and returns codes that tell the caller which transition to take, while
 * switchScreen records the new list, the previous screen id and the matching background music.
 * Progress lives in GameData's static arrays and goes to the "gamedata" record in one fixed field
 * order, while languageIndex goes to the "settings" record. Static flags such as pausePending,
 * musicAllowed, saveRequested and soundEnabled are shared with other classes and decide when music plays
 * and when progress is saved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-screen timers and list references are instance fields, but most of the state this class
 * reads and writes is static, here or in GameData, so it is shared with every other class that
 * touches those fields.
 */
public final class BoardState {
    private DCPack dcPack;
    private GameData board;
    private Image splashImage;
    /**
     * Countdown for screen 28, set to 3000 by switchScreen and reduced by each tick's ret in
     * tick; once it drops below zero the tick returns -2. A key press sets it to 0 so the
     * next tick ends the screen.
     */
    private int splashTimer;
    /**
     * Countdown for screen 29, set to 2000 on entry and handled like splashTimer, except that each
     * tick also advances MenuList.splashSprite by the same amount.
     */
    private int introTimer;
    private MenuList screen;
    /**
     * List kept across a screen switch: the cheat and pushOverlay store the current screen here.
     * paintLayer 26 and paintScreen on screen 19 draw it, and showLevelMenu reuses it as the level
     * list. switchScreen 0, releaseGroup 5 and showLevelMenu clear it.
     */
    private MenuList overlay;
    private int screenId;
    /**
     * Only changes when switchScreen gets a different id, so re-entering the same screen keeps the
     * older value that the focus rules and checkCondition 41 depend on.
     */
    private int previousScreenId;
    /**
     * Set by onEnter for screen 35 outside mode 3; the next screen 35 tick consumes it and returns
     * 16 without updating the board.
     */
    public static boolean pausePending;
    /**
     * Stays false until the first qualifying key in onInput (or a resume). updateMusic picks no
     * track while it is false, so no music starts before the user has pressed something.
     */
    public static boolean musicAllowed;
    private boolean showBanner;
    /**
     * Id of the track last started by updateMusic, with -1 meaning none. Resetting it to -1 makes
     * the next updateMusic restart a track even if the id is unchanged.
     */
    public static int currentMusic = -1;
    /**
     * Set when InfoScreen finishes with result 1, so that the following switchScreen leaves the
     * playing music alone once and then clears the flag.
     */
    private boolean skipMusicUpdate;
    /**
     * Stays -1 until a value is chosen or loaded; checkCondition 38 reports true only while it is
     * still -1.
     */
    private int languageIndex = -1;
    /**
     * Holds the flag last passed to setSoundEnabled: true means sound was switched on. updateMusic
     * picks a track only while it is true.
     */
    private static boolean soundEnabled;
    /**
     * Ten-entry key pattern compared against the most recent ten entries of cheatInput.
     */
    private static final int[] cheatSequence = {
            7, 8, 7, 3, 7, 2, 7, 2, 4, 6
    };
    private boolean cheatActivated;
    /**
     * Ring buffer of the last key codes, masked to their low four bits.
     */
    private int[] cheatInput = new int[cheatSequence.length];
    private int cheatIndex;
    /**
     * Countdown started at 2000 when the cheat matches. While it is positive, screen 0 ticks
     * return -1000 and screen 26 ticks count it down, returning -3 when it runs out.
     */
    private int waitTimer;
    private boolean hasMessageScreen;
    private boolean hasInfoScreen;
    private boolean hasExtendedMenu;
    private boolean hasExtendedLabel;
    private Settings extendedMenu;
    private MenuList languageList;
    private MenuList languagePicker;
    private boolean backPending;
    private boolean extendedEnabled;
    private TextFont itemFont;
    /**
     * Evaluated once when the class loads; when true, saveSettings writes only when asked to and
     * wraps the write in SoundCanvas.setSaveAllowed.
     */
    private static final boolean storageAvailable = SoundCanvas.getAppString(10)
            != null;
    /**
     * Set by prepareScreen for group 0 and cleared by releaseGroup 0; while set, getLoadSteps
     * reports 0 for group 0.
     */
    private boolean busy;
    private static Image[] menuIcons;
    /**
     * Chosen group on the level screen (or a screen id for actions 1 and 11); together with
     * selectedItem it gives board.levelIndex and the stage passed to enterStage.
     */
    private int selectedIndex;
    public static int selectedItem;
    public static boolean saveRequested;
    /** Set when an unlock should show in the level menu; nothing reads it yet. */
    public static boolean refresh;
    /**
     * Saved with the game data; checkCondition 40 returns the old value and sets it, so the first
     * query after a reset reports false and later ones report true.
     */
    private boolean progressLoaded = false;
    /**
     * The four level sub-lists, filled by attachScreens from list slots 15, 18, 17 and 16 in that
     * order and nulled by detachScreens.
     */
    private MenuList[] subScreens;

    /**
     * Reads the feature flags from SoundCanvas app strings before anything else, because later
     * steps and every isAllowed call depend on them. It then loads saved progress before settings,
     * so a stored languageIndex overrides the value seeded from the language index.
     */
    public BoardState(DCPack dcPack, TextFont labelFont, TextFont gameFont,
            TextFont textFont) {
        this.dcPack = dcPack;
        this.board = new GameData(gameFont);
        this.hasMessageScreen = SoundCanvas.getAppString(6) != null;
        this.hasInfoScreen = SoundCanvas.getAppString(5) != null;
        this.hasExtendedMenu = SoundCanvas.getAppString(10) != null;
        if (this.hasExtendedMenu) {
            this.extendedMenu = SoundCanvas.getSettings();
            this.hasExtendedLabel = this.extendedMenu.getLabel() != null;
        }

        // If the font setup throws, itemFont stays null and menus later receive null item fonts.
        try {
            this.itemFont = new TextFont(null, null,
                    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }

        this.loadGameData();
        currentMusic = -1;
        this.loadSettings();
    }

    /**
     * Sizes a dialog to three quarters of the canvas width and height, less the sound-format
     * height, and centres it. Because >> binds looser than -, the origin is (canvas - size) >> 1.
     * With a 240x320 canvas and a format height of 20: width 240-60=180, x=(240-180)>>1=30; height
     * 320-80-20=220, y=(320-220)>>1=50.
     */
    private static void centerDialog(MenuList screen) {
        int width = SoundCanvas.getCanvasWidth() - (SoundCanvas.getCanvasWidth()
                >> 2);
        int height = SoundCanvas.getGameHeight() - (SoundCanvas.getGameHeight()
                >> 2) - SoundCanvas.getBarHeight();
        screen.setOriginAndSize(SoundCanvas.getCanvasWidth() - width >> 1,
                SoundCanvas.getGameHeight() - height >> 1, width, height);
    }

    /**
     * Entering screen 35 outside mode 3 sets pausePending and clears playPending, while mode 3 on
     * any screen sets playPending. It then clears musicAllowed and currentMusic, so music waits
     * for a fresh key press and is then restarted.
     */
    public final void onEnter() {
        if (this.screenId == 35 && GameData.mode != 3) {
            pausePending = true;
            GameData.playPending = false;
        } else if (GameData.mode == 3) {
            GameData.playPending = true;
        }

        musicAllowed = false;
        currentMusic = -1;
    }

    /**
     * Refreshes only the helper that owns the current screen, and only when its feature flag is
     * present (screen 31 rebuilds the main menu), then always refreshes GameData.
     */
    public final void relayout() {
        if (this.screenId == 30) {
            if (this.hasMessageScreen) {
                MessageScreen.refresh();
            }
        } else if (this.screenId == 31) {
            if (this.hasInfoScreen) {
                showInfoScreen();
            }
        } else if (this.screenId == 34 && this.hasExtendedMenu) {
            this.extendedMenu.refresh();
        }

        GameData.refresh();
    }

    /**
     * Per-tick step for screen `id`. `elapsed` is subtracted from the countdowns, so it acts as
     * the elapsed amount. Returns -1 to stay, or a code such as -2, -3, 16, 17 or -1000 that the
     * caller maps to a transition. A pending back request on builds with the extended menu wins
     * over everything and returns 19.
     */
    public final int tick(int id, int elapsed) {
        if (this.hasExtendedMenu && this.backPending) {
            this.backPending = false;
            return 19;
        } else {
            switch (id) {
            case 0:
                // Without a pending wait, case 0 falls through to default and the tick returns -1.
                if (this.waitTimer > 0) {
                    return -1000;
                }
            default:
                break;
            case 26:
                // The countdown runs only while positive. A key press on this screen sets it to 1,
                // so a tick with elapsed of at least 1 ends the wait at once and returns -3.
                if (this.waitTimer > 0) {
                    this.waitTimer -= elapsed;
                    if (this.waitTimer <= 0) {
                        return -3;
                    }
                }
                break;
            case 28:
                this.splashTimer -= elapsed;
                if (this.splashTimer < 0) {
                    return -2;
                }
                break;
            case 29:
                this.introTimer -= elapsed;
                // The animation advances by the same amount the timer drops, keeping both in step.
                MenuList.splashSprite.update(elapsed);
                if (this.introTimer < 0) {
                    return -2;
                }
                break;
            case 30:
                if (MessageScreen.update(elapsed) != 0) {
                    return -3;
                }
                break;
            case 31:
                int inner;
                // Any non-zero InfoScreen result leaves the screen; result 1 also marks the next
                // screen switch to keep the current music.
                if ((inner = InfoScreen.update(elapsed)) != 0) {
                    if (inner == 1) {
                        this.skipMusicUpdate = true;
                    }

                    return -3;
                }
                break;
            case 32:
            case 33:
                // With the extended menu, any non-zero status leaves screens 32 and 33; without it
                // these screens never end from here.
                if (this.hasExtendedMenu
                        && this.extendedMenu.update(elapsed) != 0) {
                    return -2;
                }
                break;
            case 34:
                // Screen 34 ends only on status 4; other statuses keep it running.
                if (this.extendedMenu.update(elapsed) == 4) {
                    return -2;
                }
                break;
            case 35:
                int result = 0;
                // The first tick after onEnter only consumes pausePending and returns 16, so the
                // board is not updated on that tick.
                if (pausePending) {
                    pausePending = false;
                    return 16;
                } else {
                    result = this.board.update(elapsed);
                    // A save requested elsewhere is carried out here, after the board update, so
                    // the stored data includes that tick's changes.
                    if (saveRequested) {
                        saveRequested = false;
                        this.saveGameData();
                    }

                    // Result 1 stops sound and returns 16; result 2 saves progress first and
                    // returns 17. Any other result falls through into case 27 and returns -1.
                    if (result == 1) {
                        SoundCanvas.stopSound();
                        return 16;
                    } else if (result == 2) {
                        this.saveGameData();
                        return 17;
                    }
                }
            case 27:
                break;
            }

            return -1;
        }
    }

    /**
     * Draws the layer for screen `id`, then the banner HUD on top when showBanner is set. Cases
     * 28, 32 and 33 first fill the whole game area with white; the splash image is drawn centred
     * using anchor 3.
     */
    public final void paintLayer(int id, Graphics g) {
        switch (id) {
        default:
            break;
        case 26:
            if (this.overlay != null) {
                this.overlay.paintAll(g);
            }
            break;
        case 28:
            g.setColor(16777215);
            g.fillRect(0, 0, SoundCanvas.getCanvasWidth(),
                    SoundCanvas.getGameHeight());
            g.drawImage(this.splashImage, SoundCanvas.getCanvasWidth()
                    >> 1, SoundCanvas.getGameHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
            break;
        case 29:
            DCPack.drawHud(g, -10, 28);
            break;
        case 30:
            MessageScreen.paint(g);
            break;
        case 31:
            InfoScreen.paint(g);
            break;
        case 32:
        case 33:
            g.setColor(16777215);
            g.fillRect(0, 0, SoundCanvas.getCanvasWidth(),
                    SoundCanvas.getGameHeight());
            this.extendedMenu.paint(g);
            break;
        case 34:
            this.extendedMenu.paint(g);
            break;
        case 35:
            this.board.paint(g);
        }

        if (this.showBanner) {
            DCPack.drawHud(g, 50, this.screenId);
        }

    }

    /**
     * Configures the incoming list for screen `id` before it becomes current. It then updates
     * music, records the previous screen, restores focus for known returns and tags the list with
     * its screen type. The setup runs first because cases such as 14 read this.overlay and
     * selectedIndex before screen and screenId change.
     */
    public final void switchScreen(int id, MenuList newList) {
        switch (id) {
        case 0:
            this.overlay = null;
            break;
        case 13:
            newList.setItem(0, 1, SoundCanvas.getString(169),
                    null, -1);
            // Dialog spans the canvas width minus 8 pixels on each side and starts one eighth of
            // the way down.
            newList.setOriginAndSize(8,
                    SoundCanvas.getGameHeight() / 8, SoundCanvas.getCanvasWidth()
                            - 16,
                    SoundCanvas.getGameHeight() / 3);
            newList.setFlags(true, true, true);
            break;
        case 14:
            // selectedIndex still holds the last chosen group, so the level menu reopens on it.
            this.showLevelMenu(newList, selectedIndex);
            break;
        case 19:
            newList.setItem(0, 1, SoundCanvas.getString(311),
                    null, -1);
            newList.setOriginAndSize(8,
                    SoundCanvas.getGameHeight() / 7,
                    SoundCanvas.getCanvasWidth() - 16,
                    SoundCanvas.getGameHeight() / 2);
            break;
        case 21:
            // Restores the remembered focus once and then resets it, so a later entry starts at
            // item 0.
            newList.setFocus(selectedItem);
            selectedItem = 0;
            break;
        case 24:
            newList.setMode(5);
            newList.setItem(0, 1, SoundCanvas.getString(320),
                    null, -1);
            newList.setOriginAndSize(8,
                    SoundCanvas.getGameHeight() / 8,
                    SoundCanvas.getCanvasWidth() - 16,
                    SoundCanvas.getGameHeight() / 2);
            newList.setFlags(true, true, true);
            break;
        case 25:
            newList.setMode(5);
            newList.setItem(0, 1, SoundCanvas.getString(321),
                    null, -1);
            newList.setOriginAndSize(8,
                    SoundCanvas.getGameHeight() / 8,
                    SoundCanvas.getCanvasWidth() - 16,
                    SoundCanvas.getGameHeight() / 4);
            newList.setFlags(true, true, true);
            break;
        case 26:
            centerDialog(newList);
            newList.setFlags(false, false, false);
            break;
        case 28:
            this.splashTimer = 3000;
            break;
        case 29:
            this.introTimer = 2000;
            break;
        case 30:
            // The message text is built from string 38 with "0" as its single argument.
            MessageScreen.setText(SoundCanvas.formatString(
                    SoundCanvas.getString(38), new String[]{"" + 0}));
            break;
        case 34:
            this.extendedMenu.activate(4);
            break;
        case 39:
            if (this.hasExtendedMenu) {
                // Remembers whether activation succeeded; checkCondition 39 and 47 report this
                // value.
                this.extendedEnabled = this.extendedMenu.activate(2);
            }
            break;
        default:
        }

        if (this.skipMusicUpdate) {
            this.skipMusicUpdate = false;
        } else {
            updateMusic(id);
        }

        this.screen = newList;
        if (this.screenId != id) {
            this.previousScreenId = this.screenId;
        }

        // Focus is restored by where the user came from: after screen 23 the new list focuses item
        // 4; screen 12 focuses item 3 after 21 and item 1 after 14.
        if (this.previousScreenId == 23) {
            this.screen.setFocus(4);
        } else if (this.previousScreenId == 21 && id == 12) {
            this.screen.setFocus(3);
        } else if (this.previousScreenId == 14 && id == 12) {
            this.screen.setFocus(1);
        }

        this.screenId = id;
        // A null list is allowed; it becomes current but gets no screen type.
        if (this.screen != null) {
            this.screen.setScreenType(id);
        }

    }

    private void markBusy() {
        this.busy = true;
    }

    private void clearBusy() {
        this.busy = false;
    }

    /**
     * Loads both icon sprites and moves currentPage from -1 to the first index whose awardTextIds
     * entry is not negative. For example, entries {-1, -1, 3} leave currentPage at 2. At least one
     * such entry must exist or the loop runs past the array.
     */
    private static void initResources() {
        MenuList.offIconSprite = new Sprite(Sprite.load(65586), true);
        MenuList.onIconSprite = new Sprite(Sprite.load(65590), true);
        MenuList.currentPage = -1;
        MenuList.pageNumber = 1;

        do {
            ++MenuList.currentPage;
        } while (GameData.awardTextIds[MenuList.currentPage] < 0);

    }

    /**
     * Must follow initResources, since both sprites are dereferenced without null checks.
     */
    private static void releaseResources() {
        MenuList.offIconSprite.release();
        MenuList.offIconSprite = null;
        MenuList.onIconSprite.release();
        MenuList.onIconSprite = null;
    }

    /**
     * Routes a key event to the handler for screen `event`. `pressed` is 1 for a type 0 event with
     * key 53 or a type 3 event whose item mode is 0. The first such press, or any type 3 event,
     * sets musicAllowed and so permits music.
     */
    public final void onInput(int event, int keyCode, int type) {
        int key = SoundCanvas.gameActionToKey(keyCode);
        int pressed = type == 0 && key == Canvas.KEY_NUM5 || type == 3 && SoundCanvas.getItemMode(keyCode)
                == 0 ? 1 : 0;
        if (!musicAllowed && (pressed != 0 || type == 3)) {
            musicAllowed = true;
        }

        switch (event) {
        case 0:
            // The cheat is listened for on screen 0 only when app string 16 exists. Each key is
            // stored at cheatIndex mod 10, and the loop compares the buffer from the oldest entry
            // (one past the newest) to the newest against cheatSequence. With cheatIndex 12, the
            // key goes to slot 2 and the check reads slots 3..9 and then 0..2. The buffer starts
            // as zeros and the pattern has none, so a match needs ten keys.
            if (type == 0 && SoundCanvas.getAppString(16) != null) {
                this.cheatInput[this.cheatIndex
                        % this.cheatSequence.length] = keyCode & 15;
                int mismatch = 0;

                for (int k = 0; k < this.cheatSequence.length
                        && mismatch == 0; ++k) {
                    if (this.cheatInput[(this.cheatIndex + k + 1)
                            % this.cheatSequence.length] != this.cheatSequence[k]) {
                        mismatch = 1;
                    }
                }

                // On a match every level and tile is unlocked in memory and the current screen is
                // kept as overlay while waitTimer runs. cheatActivated also blocks saveGameData
                // from then on.
                if (mismatch == 0) {
                    this.cheatActivated = true;

                    for (int k = 0; k < 24; ++k) {
                        GameData.levelUnlocked[k] = true;
                    }

                    for (int k = 0; k < GameData.awardUnlocked.length; ++k) {
                        GameData.awardUnlocked[k] = true;
                    }

                    this.waitTimer = 2000;
                    this.overlay = this.screen;
                }

                ++this.cheatIndex;
            }
            break;
        case 8:
            if (type == 0 && (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)) {
                // Plays the sound listed in column 1 of the level table row under focus. This
                // requires languageList to have been recorded by setupList 8.
                SoundCanvas.setItemLabel(0,
                        SoundCanvas.getLanguageTable()[this.languageList.focusIndex][1]);
            }
            break;
        case 26:
            if (pressed != 0) {
                this.waitTimer = 1;
            }
            break;
        case 28:
            if (pressed != 0) {
                this.splashTimer = 0;
            }
            break;
        case 29:
            if (pressed != 0) {
                this.introTimer = 0;
            }
            break;
        case 30:
            MessageScreen.handleKey(keyCode, type);
            break;
        case 31:
            InfoScreen.handleKey(keyCode, type);
            break;
        case 32:
        case 33:
        case 34:
            this.extendedMenu.handleKey(keyCode, type);
            break;
        case 35:
            this.board.handleKey(keyCode, type);
        }

    }

    /**
     * Pointer counterpart of onInput with the same per-screen routing. Here any type 0 event
     * counts as a press, and px and py go straight to the active helper.
     */
    public final void onInputExtended(int event, int px, int py, int type) {
        switch (event) {
        case 8:
            if (type == 0) {
                SoundCanvas.setItemLabel(0,
                        SoundCanvas.getLanguageTable()[this.languageList.focusIndex][1]);
            }
            break;
        case 28:
            if (type == 0) {
                this.splashTimer = 0;
            }
            break;
        case 29:
            if (type == 0) {
                this.introTimer = 0;
            }
            break;
        case 30:
            MessageScreen.handlePointer(px, py, type);
            break;
        case 31:
            InfoScreen.handlePointer(px, py, type);
            break;
        case 32:
        case 33:
        case 34:
            this.extendedMenu.handlePointer(px, py, type);
            break;
        case 35:
            this.board.handlePointer(px, py, type);
        }

    }

    /**
     * Answers numbered conditions for the menu flow; unknown ids give false. Some cases also
     * change state: 40 sets progressLoaded, 42 clears testMode and 46 clears viewingStats.
     */
    public final boolean checkCondition(int id) {
        switch (id) {
        case 38:
            if (this.languageIndex == -1) {
                return true;
            }

            return false;
        case 39:
            if (this.hasExtendedMenu && this.extendedEnabled) {
                return true;
            }

            return false;
        case 40:
            // Returns the previous value and then sets the flag, so the answer is false at most
            // once per reset or load.
            boolean wasProgress = this.progressLoaded;
            this.progressLoaded = true;
            return wasProgress;
        case 41:
            // Coming from 12 or 21, or in test mode or while viewing statistics, the answer is always true.
            // Otherwise it is the unlock flag of the board's level, and indexes above 23 answer
            // true before they could overrun the 24-entry array.
            if (this.previousScreenId != 12
                    && this.previousScreenId != 21) {
                if (!GameData.testMode && !GameData.viewingStats) {
                    if (this.board.levelIndex > 23) {
                        return true;
                    }

                    return GameData.levelUnlocked[this.board.levelIndex];
                }

                return true;
            }

            return true;
        case 42:
            // True only for levels 0 to 23 outside statistics and test mode. In either of them it
            // clears testMode as a side effect and answers false.
            if (!GameData.viewingStats && !GameData.testMode) {
                if (this.board.levelIndex < 24) {
                    return true;
                }

                return false;
            }

            GameData.testMode = false;
            return false;
        case 43:
            if (this.selectedIndex == 1) {
                return true;
            }

            return false;
        case 44:
            if (this.selectedIndex == 2) {
                return true;
            }

            return false;
        case 45:
            if (this.selectedIndex == 0) {
                return true;
            }

            return false;
        case 46:
            if (GameData.viewingStats) {
                GameData.viewingStats = false;
                return true;
            }

            return false;
        case 47:
            if (this.hasExtendedMenu && this.extendedEnabled) {
                return true;
            }

            return false;
        default:
            return false;
        }
    }

    /**
     * The level screen 14 draws only its menu part. Screen 19 first draws the stored overlay, so
     * the new dialog appears on top of it.
     */
    public final void paintScreen(Graphics g, MenuList screen) {
        if (this.screenId == 14) {
            screen.paintMenu(g, 0, 0);
        } else {
            if (this.overlay != null && this.screenId == 19) {
                this.overlay.paintMenu(g, 0, 0);
            }

            screen.paintAll(g);
        }

    }

    /**
     * Carries out numbered menu actions. Case 0 wipes all progress to defaults and saves it. Cases
     * 1 and 11 store the current selection, 12 and 13 switch sound, 15 and 18 commit a list choice
     * to languageIndex, and unlisted actions do nothing.
     */
    public final void performAction(int action) {
        switch (action) {
        case 0:
            int i;
            int j;
            for (i = 0; i
                    < GameData.levelHistory.length; ++i) {
                for (j = 0; j
                        < GameData.levelHistory[i].length; ++j) {
                    for (int k = 0; k
                            < GameData.levelHistory[i][j].length; ++k) {
                        // Index 0 of each cell is reset to 0 and the rest to -1, matching the
                        // scoreGrid reset below.
                        GameData.levelHistory[i][j][k] = k == 0 ? 0 : -1;
                    }
                }
            }

            for (i = 0; i
                    < GameData.stageProgress.length; ++i) {
                for (j = 0; j
                        < GameData.stageProgress[i].length; ++j) {
                    GameData.stageProgress[i][j] = 0;
                }
            }

            for (i = 0; i
                    < GameData.scoreGrid.length; ++i) {
                for (j = 0; j
                        < GameData.scoreGrid[i].length; ++j) {
                    GameData.scoreGrid[i][j] = j == 0 ? 0 : -1;
                }
            }

            GameData.hintShown = false;
            GameData.barsHintShown = false;

            for (i = 0; i < 24; ++i) {
                GameData.levelUnlocked[i] = false;
                GameData.levelRanks[i] = 0;
            }

            // One level every six is reopened: 0, 6, 12 and 18 are the first item of each of the
            // four groups, per the index formula in action 1.
            GameData.levelUnlocked[0] = true;
            GameData.levelUnlocked[6] = true;
            GameData.levelUnlocked[12] = true;
            GameData.levelUnlocked[18] = true;

            for (i = 0; i < 30; ++i) {
                GameData.awardUnlocked[i] = false;
            }

            GameData.averageScore = 0;
            GameData.scoreText = "0%";
            GameData.grade = 15;
            GameData.firstRun = true;
            this.progressLoaded = false;
            this.selectedIndex = 0;
            selectedItem = 0;
            // The reset is written straight away, so stored progress matches memory even if the
            // app exits next.
            this.saveGameData();
            break;
        case 1:
            if (this.screenId == 14) {
                this.selectedIndex = this.screen.focusIndex;
                selectedItem = this.screen.getSubListFocus();
                // Level index is group * 6 + item; group 2, item 3 gives level 15.
                this.board.levelIndex = this.selectedIndex * 6 + selectedItem;
                break;
            }

            this.selectedIndex = this.screenId;
            selectedItem = this.screen.focusIndex;
            break;
        case 2:
            this.board.resume();
            musicAllowed = true;
            break;
        case 3:
        case 6:
            // Action 6 reads option 0 and action 3 reads option 1, the same slots setupList fills
            // from soundEnabled. Turning sound on also plays a confirmation sound; the case then falls
            // through to break.
            int value = this.screen.getOptionIndex(action == 6 ? 0 : 1);
            setSoundEnabled(value != 0);
            if (value != 0) {
                SoundCanvas.playSound(65551, 1);
            }
        case 4:
        case 7:
        case 5:
        case 8:
        default:
            break;
        case 10:
            this.board.pause();
            break;
        case 11:
            this.selectedIndex = this.screenId;
            selectedItem = this.screen.focusIndex;
            break;
        case 12:
            setSoundEnabled(true);
            // Dropping itemFont here means later setupList 7 and 8 calls pass null fonts.
            this.itemFont = null;
            break;
        case 13:
            setSoundEnabled(false);
            this.itemFont = null;
            break;
        case 14:
            GameMidlet.getInstance().exitRequested = true;
            break;
        case 15:
            // Takes the picker's focused row as languageIndex, applies it and saves it with save=true
            // so the write is not skipped. It then drops the picker reference, so setupList 9 must
            // record a new one before the next use.
            this.languageIndex = this.languagePicker.focusIndex;
            this.dcPack.changeLanguage(this.languageIndex);
            MenuList.logoImage = SoundCanvas.loadImage(65538);
            this.saveSettings(true);
            this.languagePicker = null;
            break;
        case 18:
            this.languageIndex = this.languageList.focusIndex;
            this.dcPack.changeLanguage(this.languageIndex);
            this.saveSettings(true);
            this.languageList = null;
        }

    }

    /**
     * Returns the text unchanged.
     */
    public final String passThrough(String text) {
        return text;
    }

    /**
     * Phase 1 records list references that performAction 15 and 18 and the list-screen input use
     * later, and gives lists 7 and 8 the itemFont font. Phase 2 shows the sound flag in option 0
     * of list 4 and option 1 of list 10.
     */
    public final void setupList(int id, MenuList menuList, int phase) {
        if (phase == 1) {
            switch (id) {
            case 7:
                menuList.setItemFonts(null, this.itemFont,
                        this.itemFont);
                break;
            case 8:
                this.languageList = menuList;
                menuList.setItemFonts(null, this.itemFont,
                        this.itemFont);
                break;
            case 9:
                this.languagePicker = menuList;
            }
        }

        if (phase == 2) {
            switch (id) {
            case 4:
                menuList.setOptionIndex(0, soundEnabled ? 1 : 0);
                break;
            case 10:
                menuList.setOptionIndex(1, soundEnabled ? 1 : 0);
            }
        }

    }

    /**
     * Only group type 0 with group type 1 is connected.
     */
    public final boolean isConnected(int groupType, int otherType) {
        if (groupType == 0 && otherType == 1) {
            return true;
        }

        return false;
    }

    /**
     * Group 0 reports 1 only while no preparation is busy; groups 2, 5, 6 and 9 always report
     * 1, all others 0.
     */
    public final int getLoadSteps(int groupType) {
        switch (groupType) {
        case 0:
            if (!this.busy) {
                return 1;
            }

            return 0;
        case 2:
            return 1;
        default:
            return 0;
        case 5:
            return 1;
        case 6:
            return 1;
        case 9:
            return 1;
        }
    }

    /**
     * Runs the loading step of one group type; group 0 marks busy until releaseGroup 0 clears it,
     * group 2 builds the board stage from the stored selection, and group 9 loads the splash image
     * and spinner used by screens 28 and 29.
     */
    public final void prepareScreen(int groupType) {
        switch (groupType) {
        case 0:
            if (!this.busy) {
                this.markBusy();
            }

            MenuList.loadImages();
            break;
        case 2:
            this.board.enterStage(this.selectedIndex, selectedItem);
            break;
        case 5:
            MenuList.loadIcons();
            break;
        case 6:
            initResources();
            break;
        case 9:
            this.splashImage = Sprite.loadSpriteImage(524362, 0, 1);
            MenuList.initSpinner();
            MenuList.logoImage = SoundCanvas.loadImage(65538);
            break;
        default:
        }

    }

    /**
     * Group 0 clears busy unless nextType is 1. Group 5 releases icons and the overlay, and group 6
     * frees the sprites from initResources; groups 1, 3 and 4 have no effect.
     */
    public final void releaseGroup(int groupType, int nextType) {
        switch (groupType) {
        case 0:
            if (nextType != 1) {
                this.clearBusy();
            }
            break;
        case 2:
            if (this.board != null) {
                this.board.stop();
            }
            break;
        case 5:
            MenuList.releaseIcons();
            this.overlay = null;
            break;
        case 6:
            releaseResources();
        case 1:
        case 3:
        case 4:
        }

    }

    /**
     * Screens 28 and 31 report 1, every other id 0.
     */
    public final int getEntrySteps(int id) {
        switch (id) {
        case 28:
            return 1;
        case 31:
            return 1;
        default:
            return 0;
        }
    }

    public final void prepareEntry(int id) {
        switch (id) {
        case 28:
            break;
        // Entering screen 31 builds the info screen content again.
        case 31:
            showInfoScreen();
            break;
        case 35:
            MenuList.releaseImages();
        }

    }

    /**
     * Only screen 28 drops its image, letting the splash be collected once that screen is done;
     * every other id falls through to break.
     */
    public final void clearImage(int id) {
        switch (id) {
        case 28:
            this.splashImage = null;
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        default:
            break;
        }

    }

    /**
     * Stores the flag in soundEnabled, sets both play mode and sound-on to 3 for on or 0 for off, then
     * re-evaluates the music for the current screen so the change is heard at once.
     */
    private void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (enabled) {
            SoundCanvas.setPlayMode(3);
            SoundCanvas.setSoundOn(3);
        } else {
            SoundCanvas.setPlayMode(0);
            SoundCanvas.setSoundOn(0);
        }

        updateMusic(this.screenId);
    }

    /**
     * Resetting currentMusic means the next updateMusic starts its track again even if the id
     * matches.
     */
    public static void stopAllSound() {
        SoundCanvas.stopSound();
        currentMusic = -1;
    }

    /**
     * Chooses a track for screen `id` only while soundEnabled and musicAllowed are both true: one track
     * for the menu-like screens, and for board screens whatever getStateSound returns, or a default
     * track when no screen is set. The sound call happens only when the choice differs from
     * currentMusic, and -1 stops playback, so repeated calls with the same screen do not restart
     * the track.
     */
    private static void updateMusic(int id) {
        int music = -1;
        if (soundEnabled && musicAllowed) {
            switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 12:
            case 13:
            case 20:
            case 21:
            case 22:
            case 23:
            case 27:
            case 40:
                music = 65550;
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 35:
                if (GameData.currentScreen != null) {
                    music = GameData.currentScreen.getStateSound();
                } else {
                    music = 65552;
                }

                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 19:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            default:
                break;
            }
        }

        if (music != currentMusic) {
            if (music == -1) {
                SoundCanvas.stopSound();
            } else {
                SoundCanvas.playSound(music, -1);
            }

            currentMusic = music;
        }
    }

    /**
     * With storage available, a call with save=false does nothing and a call with save=true runs
     * under setSaveAllowed. Without storage the write always happens. The record holds just
     * languageIndex as one int.
     */
    private void saveSettings(boolean save) {
        if (storageAvailable) {
            if (!save) {
                return;
            }

            SoundCanvas.setSaveAllowed(true);
        }

        ByteArrayOutputStream byteOut;
        DataOutputStream out = new DataOutputStream(byteOut
                = new ByteArrayOutputStream());

        try {
            out.writeInt(this.languageIndex);
            out.close();
            SoundCanvas.writeRecord("settings", byteOut.toByteArray());
        } catch (IOException e) {
        }

        if (storageAvailable) {
            SoundCanvas.setSaveAllowed(false);
        }

    }

    /**
     * Seeds languageIndex from the language index when app string 7 exists. A stored "settings"
     * record then overrides it and is applied through changeLanguage; without a record, changeLanguage
     * is not called here.
     */
    private void loadSettings() {
        if (SoundCanvas.getAppString(7) != null) {
            this.languageIndex = SoundCanvas.getLanguageIndex();
        }

        byte[] data;
        if ((data = SoundCanvas.readRecord("settings")) != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                this.languageIndex = in.readInt();
                this.dcPack.changeLanguage(this.languageIndex);
                in.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Writes all progress as ints and booleans in a fixed order that loadGameData reads back field
     * by field. Changing, adding or reordering a field here requires the same change there, or
     * older records will load shifted values. Nothing is written once the cheat has been used.
     */
    private void saveGameData() {
        if (!this.cheatActivated) {
            ByteArrayOutputStream byteOut;
            DataOutputStream out = new DataOutputStream(byteOut
                    = new ByteArrayOutputStream());

            try {
                int i;
                int j;
                for (i = 0; i
                        < GameData.levelHistory.length; ++i) {
                    for (j = 0; j
                            < GameData.levelHistory[i].length; ++j) {
                        for (int k = 0; k
                                < GameData.levelHistory[i][j].length; ++k) {
                            out.writeInt(GameData.levelHistory[i][j][k]);
                        }
                    }
                }

                for (i = 0; i
                        < GameData.stageProgress.length; ++i) {
                    for (j = 0; j
                            < GameData.stageProgress[i].length; ++j) {
                        out.writeInt(GameData.stageProgress[i][j]);
                    }
                }

                for (i = 0; i
                        < GameData.scoreGrid.length; ++i) {
                    for (j = 0; j
                            < GameData.scoreGrid[i].length; ++j) {
                        out.writeInt(GameData.scoreGrid[i][j]);
                    }
                }

                out.writeBoolean(GameData.hintShown);
                out.writeBoolean(GameData.barsHintShown);

                // Unlock flag and score are interleaved per level, and loading must keep that
                // pairing.
                for (i = 0; i < 24; ++i) {
                    out.writeBoolean(GameData.levelUnlocked[i]);
                    out.writeInt(GameData.levelRanks[i]);
                }

                for (i = 0; i < 30; ++i) {
                    out.writeBoolean(GameData.awardUnlocked[i]);
                }

                out.writeInt(GameData.averageScore);
                out.writeInt(GameData.grade);
                out.writeBoolean(GameData.firstRun);
                out.writeBoolean(this.progressLoaded);
                out.close();
                SoundCanvas.writeRecord("gamedata", byteOut.toByteArray());
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the "gamedata" record in the order saveGameData writes it. A short or damaged record
     * throws IOException part-way, which is ignored, leaving the fields read so far updated and
     * the rest as they were.
     */
    private void loadGameData() {
        byte[] data;
        if ((data = SoundCanvas.readRecord("gamedata")) != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                int i;
                int j;
                for (i = 0; i
                        < GameData.levelHistory.length; ++i) {
                    for (j = 0; j
                            < GameData.levelHistory[i].length; ++j) {
                        for (int k = 0; k
                                < GameData.levelHistory[i][j].length; ++k) {
                            GameData.levelHistory[i][j][k] = in.readInt();
                        }
                    }
                }

                for (i = 0; i
                        < GameData.stageProgress.length; ++i) {
                    for (j = 0; j
                            < GameData.stageProgress[i].length; ++j) {
                        GameData.stageProgress[i][j] = in.readInt();
                    }
                }

                for (i = 0; i
                        < GameData.scoreGrid.length; ++i) {
                    for (j = 0; j
                            < GameData.scoreGrid[i].length; ++j) {
                        GameData.scoreGrid[i][j] = in.readInt();
                    }
                }

                GameData.hintShown = in.readBoolean();
                GameData.barsHintShown = in.readBoolean();

                for (i = 0; i < 24; ++i) {
                    GameData.levelUnlocked[i] = in.readBoolean();
                    GameData.levelRanks[i] = in.readInt();
                }

                for (i = 0; i < 30; ++i) {
                    GameData.awardUnlocked[i] = in.readBoolean();
                }

                GameData.averageScore = in.readInt();
                // The percentage text is rebuilt from the stored value rather than saved, so 42
                // gives "42%".
                GameData.scoreText = "" + GameData.averageScore + "%";
                GameData.grade = in.readInt();
                GameData.firstRun = in.readBoolean();
                this.progressLoaded = in.readBoolean();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Only the extended-menu build remembers the request; the next tick call consumes it and
     * returns 19.
     */
    public final void requestBack() {
        if (this.hasExtendedMenu) {
            this.backPending = true;
        }
    }

    /**
     * True only for display modes 4 and 5, which layoutInScreen sizes to their preferred size.
     */
    private static boolean isListScreen(MenuList list) {
        if (list.displayMode != 4 && list.displayMode != 5) {
            return false;
        }

        return true;
    }

    // Hides menu entries that are not offered in the current configuration.
    private boolean isAllowed(int group, int i) {
        // Each clause names one group and item pair. Some are hidden always (for example group 4
        // items 1 and 2), and others only when a feature is absent. Group 4 item 3 is hidden only
        // when the level table has at most one row, and group 0 item 0 needs both the extended
        // menu and its label.
        if (group == 4 && i == 2 || group == 10
                && i == 3 || SoundCanvas.getLanguageTable().length
                        <= 1 && group == 4 && i == 3 || !this.hasMessageScreen
                && group == 0 && i == 4 || !this.hasInfoScreen
                && group == 0 && i == 3 || group == 4 && i == 1 || group == 10
                && i == 2 || (!this.hasExtendedMenu
                        || !this.hasExtendedLabel) && group == 0 && i == 0 || group == 12
                && i == 2 || group == 0 && i == 7) {
            return false;
        } else {
            return true;
        }
    }

    public final void addItems(int listType, MenuList target, int layoutType,
            int count, int alignFlags) {
        // Lists 8 and 9 get one row per level-table entry, labelled with that row's first column,
        // with action 18 for list 8 and 15 for list 9; the given row count is then ignored.
        if (listType != 8 && listType != 9) {
            target.initList(layoutType, count, alignFlags);
        } else {
            String[][] table;
            target.initList(layoutType, (table = SoundCanvas.getLanguageTable()).length, alignFlags);
            int action = listType == 8 ? 18 : 15;

            for (int i = 0; i < table.length; ++i) {
                target.setItem(i, 0, table[i][0], null, action);
            }
        }

    }

    public final void addLabel(MenuList target, String text, Sprite sprite,
            int position) {
        // The text is used only when no sprite is given.
        target.setHeaderSprite(sprite == null ? text : null, sprite, position);
    }

    public final void addImageLabel(MenuList target, String text, Image image,
            int position) {
        // The text is used only when no image is given.
        target.setHeader(image == null ? text : null, image, position);
    }

    public final void setSoftKey(MenuList target, int keyCode, int slot) {
        target.setSoftKey(keyCode, slot);
    }

    public final void addTextItem(int listType, MenuList target, int index,
            int itemType, String text, Sprite sprite, int action) {
        if (this.isAllowed(listType, index)) {
            // Item 0 of group 0 shows the extended menu's label instead of its own text when that
            // label exists.
            if (listType == 0 && index == 0 && this.hasExtendedMenu
                    && this.hasExtendedLabel) {
                text = this.extendedMenu.getLabel();
            }

            target.setItemSprite(index, itemType, text, sprite, action);
        }
    }

    public final void addImageItem(int listType, MenuList target, int index,
            int itemType, String text, Image[] images, int action) {
        if (this.isAllowed(listType, index)) {
            target.setItem(index, itemType, text, images, action);
        }
    }

    public final void addOptionItem(int listType, MenuList target, int index,
            String text, Sprite sprite, String[] options,
            Sprite valueSprite, int action) {
        if (this.isAllowed(listType, index)) {
            target.setOptionItemSprite(index, text, sprite,
                    options, valueSprite, action);
        }
    }

    public final void addImageOptionItem(int listType, MenuList target,
            int index, String text, Image[] images, String[] options,
            Image[] valueImages, int action) {
        if (this.isAllowed(listType, index)) {
            target.setOptionItem(index, text, images, options,
                    valueImages, action);
        }
    }

    public final void setDisplayMode(MenuList target, int mode) {
        target.setMode(mode);
    }

    /**
     * List screens are sized to their preferred width and height within the canvas, less the
     * sound-format height, and centred as (screen - size) >> 1. Every other list covers the whole
     * game area from 0,0.
     */
    public final void layoutInScreen(MenuList target) {
        int w;
        int h;
        int x;
        int y;
        if (isListScreen(target)) {
            int screenW = SoundCanvas.getCanvasWidth();
            int screenH = SoundCanvas.getGameHeight() - SoundCanvas.getBarHeight();
            int prefW = target.preferredWidth(screenW);
            int prefH = target.preferredHeight(prefW, screenH);
            w = prefW;
            h = prefH;
            x = screenW - w >> 1;
            y = screenH - h >> 1;
        } else {
            w = SoundCanvas.getCanvasWidth();
            h = SoundCanvas.getGameHeight();
            x = 0;
            y = 0;
        }

        target.setOriginAndSize(x, y, w, h);
    }

    /**
     * Cells 7, 8, 28 and 29 are not returnable, every other id is.
     */
    public final boolean isReturnable(int id) {
        if (id != 8 && id != 7 && id != 28 && id != 29) {
            return true;
        }

        return false;
    }

    /**
     * Sends four info strings, four item strings and icons to InfoScreen. The first three icons
     * are loaded once and cached in the static menuIcons, and the fourth item has no icon.
     */
    private static void showInfoScreen() {
        String[] info = new String[]{
                SoundCanvas.getString(50),
                SoundCanvas.getString(51),
                SoundCanvas.getString(52),
                SoundCanvas.getString(42)
        };
        String[] items = new String[]{
                SoundCanvas.getString(53),
                SoundCanvas.getString(54),
                SoundCanvas.getString(55),
                SoundCanvas.getString(49)
        };
        if (menuIcons == null) {
            menuIcons = new Image[]{
                    SoundCanvas.loadImage(65547),
                    SoundCanvas.loadImage(65548),
                    SoundCanvas.loadImage(65549),
                    null
            };
        }

        InfoScreen.show(info, null, items, menuIcons);
    }

    /**
     * Builds the four-group level list and hooks each group's sub-list into it. attachScreens must
     * have run first, since subScreens is used without a null check. A stored overlay replaces the
     * passed list and is cleared. Sub-list focus is restored only for index below 4, and an index
     * above 3 puts the outer focus on group 0.
     */
    public final void showLevelMenu(MenuList list, int index) {
        if (this.overlay != null) {
            list = this.overlay;
            this.overlay = null;
        }

        list.initList(3, 4, 9);
        list.setHeader(SoundCanvas.getString(71), null, 3);
        list.setMode(3);

        for (int i = 0; i < 4; ++i) {
            this.subScreens[i].setMode(7);
            this.subScreens[i].setSoftKey(5, 1);
            this.subScreens[i].setHeader(null, null, 0);
            this.subScreens[i].setSize(SoundCanvas.getCanvasWidth(),
                    SoundCanvas.getGameHeight());
        }

        if (index < this.subScreens.length) {
            this.subScreens[index].setFocus(selectedItem);
        }

        // Screen types here follow the same slot order attachScreens used (15, 18, 17, 16), so
        // each sub-list keeps the id of the slot it came from.
        this.subScreens[0].setScreenType(15);
        this.subScreens[1].setScreenType(18);
        this.subScreens[2].setScreenType(17);
        this.subScreens[3].setScreenType(16);
        list.setSubList(0, this.subScreens[0]);
        list.setSubList(1, this.subScreens[1]);
        list.setSubList(2, this.subScreens[2]);
        list.setSubList(3, this.subScreens[3]);
        list.setSoftKey(1, 0);
        if (index > 3) {
            index = 0;
        }

        list.setFocus(index);
        list.setSize(SoundCanvas.getCanvasWidth(),
                SoundCanvas.getGameHeight());
    }

    /**
     * Fills subScreens only once; later calls keep the first lists until detachScreens clears
     * them.
     */
    public final void attachScreens(MenuList[] lists) {
        if (this.subScreens == null) {
            this.subScreens = new MenuList[4];
            this.subScreens[0] = lists[15];
            this.subScreens[1] = lists[18];
            this.subScreens[2] = lists[17];
            this.subScreens[3] = lists[16];
        }

    }

    public final void pushOverlay() {
        this.overlay = this.screen;
    }

    /**
     * Clears both the caller's slots and subScreens, so a later attachScreens takes fresh lists.
     */
    public final void detachScreens(MenuList[] lists) {
        lists[15] = null;
        lists[18] = null;
        lists[17] = null;
        lists[16] = null;
        if (this.subScreens != null) {
            this.subScreens[0] = null;
            this.subScreens[1] = null;
            this.subScreens[2] = null;
            this.subScreens[3] = null;
            this.subScreens = null;
        }

    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menu flow (resource 0x10000, src/main/res/flow.txt) walked by key presses from the first
 * start to the exit. One game serves every test, so they run in name order and each one starts and
 * ends on the main menu (cell 0); the first start comes first and the exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuFlowTest {
    private static GameRunner game;
    /** Set once the first start has reached the main menu. */
    private static boolean started;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameRunner.start();
    }

    private static boolean soundOn() throws Exception {
        return (Boolean) GameRunner.field(BoardState.class, null, "soundEnabled");
    }

    /** Presses right on the focused sound option and waits until the game has taken it. */
    private static void switchSound(boolean on) throws Exception {
        game.press(GameRunner.RIGHT);
        game.waitUntil(() -> soundOn() == on, 5000);
    }

    /** The loading screen before a game waits for a key once the stage is built. */
    private static void passLoadingScreen() throws Exception {
        game.waitUntil(() -> (Boolean) game.get("exiting"), 20000);
        game.press(GameRunner.FIRE);
        game.waitForCell(35);
        game.waitUntil(() -> GameData.currentScreen != null && GameData.mode != 0, 5000);
    }

    /**
     * Waits for the stage's question, answers it with the key asked, and feeds the feedback wait
     * through tick.
     */
    private static void answer(QuizScreen screen, Callable<Character> key) throws Exception {
        game.waitUntil(() -> screen.slotStates[0] == 4, 5000);
        int answers = screen.correctCount + screen.wrongCount;
        game.press((char) game.between(key));
        game.waitUntil(() -> screen.correctCount + screen.wrongCount > answers, 5000);
        game.between(() -> {
            screen.tick(500);
            return null;
        });
    }

    /**
     * Plays the current stage out without answering (more): the intro is closed if open, the
     * stage's time is fed through tick, and messages and result screens are confirmed with the
     * left soft key (OK, or Skip on a run's rolling result) until the game leaves cell 35 or the
     * next stage of a run starts.
     */
    private static void playOut() throws Exception {
        QuizScreen screen = GameData.currentScreen;
        if (screen.slotStates[0] == -1) {
            game.press('5');
        }
        game.between(() -> {
            for (int t = 0; t < 100 && screen.slot == 0; t++) {
                screen.tick(1000);
            }
            return null;
        });
        for (int i = 0; i < 40 && game.cell() == 35 && GameData.currentScreen == screen; i++) {
            int left = (Integer) GameRunner.field(SoundCanvas.class, null, "leftItem");
            if (GameData.mode == 2 || screen.slot == 2 && (left == 14 || left == 15)) {
                game.press(GameRunner.SOFT_LEFT);
            } else {
                game.between(() -> {
                    screen.tick(1000);
                    return null;
                });
            }
            game.frames(3);
        }
    }

    /**
     * A failed test leaves the game where it stopped; the next test then starts from the main menu
     * all the same (a type change to cell 0 also stops a game).
     */
    @After
    public void backToMainMenu() throws Exception {
        if (started && MIDletBridge.getCurrentMIDlet() == game.midlet && game.cell() != 0) {
            game.between(() -> {
                java.lang.reflect.Field next = DCPack.class.getDeclaredField("nextCell");
                next.setAccessible(true);
                next.set(game.midlet, 0);
                return null;
            });
            game.waitForCell(0);
        }
    }

    @Test
    public void j01_firstStartAsksLanguageAndSoundThenShowsSplashIntroAndHelp() throws Exception {
        // No language chosen yet: the startup list (one language), then "enable sound?".
        game.waitForCell(8);
        game.press(GameRunner.FIRE);
        game.waitForCell(7);
        game.press(GameRunner.SOFT_LEFT);
        // Splash (3 s) and intro (2 s) pass by themselves; the first run then shows the help page.
        game.waitForCell(28);
        game.waitForCell(29);
        game.waitForCell(1);
        assertTrue(soundOn());
        game.press(GameRunner.SOFT_LEFT);
        game.waitForCell(0);
        started = true;
    }

    @Test
    public void j02_mainMenuItemsReachTheirCellsAndBackReturns() throws Exception {
        // Items 0, 3 and 4 are hidden without their properties: Play is the first one focused.
        assertEquals(1, game.list().focusIndex);
        int[] targets = {1, 12, 2, 4, 6, 24};
        for (int i = 0; i < targets.length; i += 2) {
            game.choose(targets[i]);
            game.waitForCell(targets[i + 1]);
            // Back on the menus, Cancel on the exit dialog.
            game.press(GameRunner.SOFT_RIGHT);
            game.waitForCell(0);
            assertEquals(targets[i], game.list().focusIndex);
        }
    }

    @Test
    public void j03_optionsSwitchSoundAndResetProgressAfterConfirming() throws Exception {
        game.choose(2);
        game.waitForCell(4);
        // The sound option shows the flag (on since the first start) and switches it off.
        assertEquals(1, game.list().getOptionIndex(0));
        switchSound(false);
        game.between(() -> GameData.levelUnlocked[1] = GameData.levelUnlocked[23] = true);
        // Reset progress (item 4; the language item 3 is hidden with one language): Cancel keeps
        // the progress, OK clears it and returns to the options.
        game.choose(4);
        game.waitForCell(13);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(4);
        assertTrue(GameData.levelUnlocked[1]);
        game.choose(4);
        game.waitForCell(13);
        game.press(GameRunner.SOFT_LEFT);
        game.waitForCell(4);
        boolean[] open = new boolean[24];
        open[0] = open[6] = open[12] = open[18] = true;
        assertArrayEquals(open, GameData.levelUnlocked);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(0);
    }

    @Test
    public void j04_helpPageShowsTheHelpTextAndOkReturns() throws Exception {
        game.choose(5);
        game.waitForCell(1);
        // The page holds the help text (string 413), wrapped to the screen.
        assertTrue(GameRunner.text(game.list()), GameRunner.text(game.list()).startsWith("Train your brain with 24 short stages"));
        game.press(GameRunner.SOFT_LEFT);
        game.waitForCell(0);
    }

    @Test
    public void j05_levelSelectRefusesALockedLevelAndStartsAnOpenOne() throws Exception {
        game.choose(1);
        game.waitForCell(12);
        game.choose(1);
        game.waitForCell(14);
        // Group 0: level 1 is locked after the reset, level 0 is open.
        assertEquals(0, game.list().focusIndex);
        game.press(GameRunner.DOWN);
        assertEquals(1, game.list().getSubListFocus());
        game.press(GameRunner.FIRE);
        game.waitForCell(19);
        game.press(GameRunner.SOFT_LEFT);
        game.waitForCell(14);
        game.press(GameRunner.UP);
        assertEquals(0, game.list().getSubListFocus());
        game.press(GameRunner.FIRE);
        passLoadingScreen();
        assertTrue(GameData.currentScreen instanceof Level0Screen);
        // The single level played out returns to the level select.
        playOut();
        game.waitForCell(14);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(12);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(0);
    }

    @Test
    public void j06_levelHelpAndPauseMenuContinueSwitchSoundAndQuit() throws Exception {
        game.choose(1);
        game.waitForCell(12);
        game.choose(1);
        game.waitForCell(14);
        game.press(GameRunner.FIRE);
        passLoadingScreen();
        // The intro closes with the centre key (its left soft key is OK); then the left soft key
        // is item 27, the level's help, which OK closes again.
        game.press('5');
        game.waitUntil(() -> (Integer) GameRunner.field(SoundCanvas.class, null, "leftItem") == 27, 5000);
        game.press(GameRunner.SOFT_LEFT);
        game.waitUntil(() -> GameData.mode == 2, 5000);
        MenuList box = (MenuList) GameRunner.field(GameData.class, null, "messageBox");
        assertTrue(GameRunner.text(box), GameRunner.text(box).startsWith(SoundCanvas.getString(GameData.helpTextIds[0]).substring(0, 10)));
        game.press(GameRunner.SOFT_LEFT);
        game.waitUntil(() -> GameData.mode != 2, 5000);
        // The right soft key (item 9) pauses; Continue resumes.
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(10);
        assertEquals(0, game.list().getOptionIndex(1));
        game.choose(0);
        game.waitForCell(35);
        // Paused again: sound on and off, then Main menu, confirmed in dialog 25, stops the game.
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(10);
        game.focus(1);
        switchSound(true);
        switchSound(false);
        game.choose(4);
        game.waitForCell(25);
        game.press(GameRunner.SOFT_LEFT);
        game.waitForCell(0);
        assertNull(GameData.currentScreen);
    }

    @Test
    public void j08_runChainsFourStagesThenGivesTheAverageAndGrade() throws Exception {
        game.choose(1);
        game.waitForCell(12);
        game.choose(0);
        passLoadingScreen();
        assertTrue(GameData.testMode);
        // The first run plays the fixed stages 2, 8, 12 and 20, one from each group.
        int[] levels = new int[4];
        for (int i = 0; i < 4; i++) {
            game.waitUntil(() -> GameData.mode == 1 || GameData.mode == 2, 10000);
            // The run's introduction message comes before the first stage.
            if (GameData.mode == 2) {
                game.press(GameRunner.SOFT_LEFT);
            }
            assertEquals(i + 1, GameData.stageStep);
            levels[i] = QuizScreen.level;
            // Level 12 (count the squares: press the digit of the count) gets 17 right answers, 1
            // point each: its top threshold, 100%; one wrong digit costs nothing but counts.
            if (GameData.currentScreen instanceof Level12Screen) {
                Level12Screen screen = (Level12Screen) GameData.currentScreen;
                game.press('5');
                answer(screen, () -> (char) ('1' + screen.count % 9));
                for (int n = 0; n < 17; n++) {
                    answer(screen, () -> (char) ('0' + screen.count));
                }
                assertEquals(17, screen.score);
                assertEquals(1, screen.wrongCount);
            }
            playOut();
        }
        assertArrayEquals(new int[] {2, 8, 12, 20}, levels);
        game.waitForCell(12);
        // Results 0, 0, 100 and 0 average 25%, the last of the 15 grade thresholds (95% .. 25%):
        // grade row 14 (row 15 stands for no grade yet).
        assertEquals("25%", GameData.scoreText);
        assertEquals(14, GameData.grade);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(0);
    }

    @Test
    public void j09_statisticsShowChartStageBarsRankingAndAwards() throws Exception {
        game.choose(1);
        game.waitForCell(12);
        game.choose(3);
        game.waitForCell(21);
        int[] modes = {4, 5};
        for (int item = 0; item < 2; item++) {
            game.choose(item);
            game.waitForCell(35);
            game.waitUntil(() -> GameData.mode == 2, 5000);
            // Each view's hint comes once; then the view shows until its Back key.
            game.press(GameRunner.SOFT_LEFT);
            int mode = modes[item];
            game.waitUntil(() -> GameData.mode == mode, 5000);
            game.press(GameRunner.SOFT_RIGHT);
            game.waitForCell(21);
        }
        // Ranking: the 15 reference rows and the player's own.
        game.choose(2);
        game.waitForCell(22);
        assertEquals(16, game.list().itemCount);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(21);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(12);
        // Award pages (play menu item 4): right turns the page; back focuses item 4 again.
        game.choose(4);
        game.waitForCell(23);
        int page = MenuList.currentPage;
        game.press(GameRunner.RIGHT);
        assertEquals(page + 1, MenuList.currentPage);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(12);
        assertEquals(4, game.list().focusIndex);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(0);
    }

    /** Started by {@link #j10_passedLevelAndLanguageAreRestoredAtTheNextStart} in a second JVM. */
    public static class NextStart {
        public static void main(String[] args) throws Exception {
            try {
                report();
            } catch (Throwable e) {
                System.out.println("failed: " + e);
            }
            System.exit(0);
        }

        private static void report() throws Exception {
            GameRunner game = GameRunner.start();
            // The language is stored, so no language list: the start goes straight to "enable
            // sound?" (the sound choice is not stored; it is asked at every start).
            game.waitForCell(7);
            StringBuilder open = new StringBuilder();
            for (int i = 0; i < 24; i++) {
                open.append(GameData.levelUnlocked[i] ? '1' : '0');
            }
            System.out.println("unlocked " + open + " rank6 " + GameData.levelRanks[6]);
        }
    }

    @Test
    public void j10_passedLevelAndLanguageAreRestoredAtTheNextStart() throws Exception {
        game.choose(1);
        game.waitForCell(12);
        game.choose(1);
        game.waitForCell(14);
        // Level 6 (group 1, an arrow: press its side): 25 right answers give 50 points, rank 1.
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.FIRE);
        passLoadingScreen();
        Level6Screen screen = (Level6Screen) GameData.currentScreen;
        game.press('5');
        for (int i = 0; i < 25; i++) {
            answer(screen, () -> screen.pointsLeft ? '4' : '6');
        }
        assertEquals(25, screen.correctCount);
        playOut();
        game.waitForCell(14);
        assertTrue(GameData.levelUnlocked[7]);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(12);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitForCell(0);
        String out = GameRunner.restart(NextStart.class);
        assertTrue(out, out.contains("unlocked 100000110000100000100000 rank6 1"));
    }

    @Test
    public void j11_exitAfterConfirmingEndsTheMidlet() throws Exception {
        game.choose(6);
        game.waitForCell(24);
        game.press(GameRunner.SOFT_LEFT);
        game.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, 10000);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}

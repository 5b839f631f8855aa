import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stages A: level 0 (two bars, which is longer), 2 (two numbers, which is larger), 3 (a sum, true
 * left, false right) and 4, 10 (two boxes of dots, which holds more; 10 closer counts). The rule
 * tests build the stage the way the level menu does (GameData.enterStage) and ask it about the
 * question it rolled; the play tests open a level from the main menu and play it to its result:
 * a pass that unlocks the next level and a fail.
 */
public class StagesATest {
    private static GameRunner game;
    private static GameData board;
    private static BoardState flow;

    /** Asks a freshly built stage about its question and returns the codes it gave. */
    interface Question {
        int[] ask(QuizScreen screen) throws Exception;
    }

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameRunner.startAtMainMenu();
        flow = (BoardState) game.get("board");
        board = (GameData) GameRunner.field(BoardState.class, flow, "board");
    }

    /** Builds the level as the level menu does, asks it, and stops it again. */
    static int[] ask(GameRunner game, GameData board, int level, Question question) throws Exception {
        return game.between(() -> {
            board.enterStage(level / 6, level % 6);
            try {
                return question.ask(GameData.currentScreen);
            } finally {
                board.stop();
            }
        });
    }

    /**
     * From the main menu opens the level through Play, Select level and the level menu (left and
     * right pick the group, up and down the level), and continues past its intro.
     */
    static QuizScreen open(GameRunner game, BoardState flow, int level) throws Exception {
        // A level opens once the one before it is passed; the test opens it straight away.
        game.between(() -> GameData.levelUnlocked[level] = true);
        game.press(GameRunner.FIRE);
        game.waitForCell(12);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitForCell(14);
        MenuList menu = (MenuList) GameRunner.field(BoardState.class, flow, "screen");
        for (int i = 0; i < 4 && game.between(() -> menu.focusIndex) != level / 6; i++) {
            game.press(game.between(() -> menu.focusIndex) < level / 6 ? GameRunner.RIGHT : GameRunner.LEFT);
        }
        for (int i = 0; i < 6 && game.between(() -> menu.getSubListFocus()) != level % 6; i++) {
            game.press(game.between(() -> menu.getSubListFocus()) < level % 6 ? GameRunner.DOWN : GameRunner.UP);
        }
        game.press(GameRunner.FIRE);
        // Loading the game ends on the word screen, which waits for the centre key.
        game.waitUntil(() -> game.cell() == 35 || (Boolean) game.get("exiting"), 20000);
        if (game.cell() != 35) {
            game.press(GameRunner.FIRE);
        }
        game.waitForCell(35);
        game.waitUntil(() -> GameData.currentScreen != null && QuizScreen.level == level, 5000);
        QuizScreen screen = GameData.currentScreen;
        // The intro waits for the centre key.
        game.press('5');
        return screen;
    }

    /**
     * Answers count questions with the right key, except the ones listed in wrong; feedbackMs is
     * fed through tick after each answer for stages that show their feedback first.
     */
    static void answer(GameRunner game, QuizScreen screen, int count, int[] wrong, Callable<Boolean> leftIsRight,
            int feedbackMs) throws Exception {
        for (int i = 0; i < count; i++) {
            game.waitUntil(() -> screen.slotStates[0] == 4, 5000);
            boolean left = game.between(leftIsRight);
            for (int w : wrong) {
                left ^= w == i;
            }
            game.press(left ? '4' : '6');
            int answered = i + 1;
            game.waitUntil(() -> screen.correctCount + screen.wrongCount == answered, 5000);
            if (feedbackMs > 0) {
                game.between(() -> {
                    screen.tick(feedbackMs);
                    return null;
                });
            }
        }
    }

    /**
     * Lets the rest of the time run out through tick, then the 3 s time-up banner, and waits for
     * the rank screen (state 8) or, for a failed level, the results (state 9).
     */
    static void runOut(GameRunner game, QuizScreen screen, int resultState) throws Exception {
        game.waitUntil(() -> screen.slotStates[0] == 4, 5000);
        game.between(() -> {
            screen.tick(60000);
            screen.tick(3000);
            return null;
        });
        game.waitUntil(() -> screen.slot == 2 && screen.slotStates[2] == resultState, 5000);
    }

    /**
     * Confirms the messages, the rank screen and the results with the left soft key (OK), then
     * backs out to the main menu.
     */
    static void leave(GameRunner game) throws Exception {
        for (int i = 0; i < 10 && game.cell() == 35; i++) {
            game.press(GameRunner.SOFT_LEFT);
            game.frames(5);
        }
        assertTrue(game.cell() != 35);
        for (int i = 0; i < 5 && game.cell() != 0; i++) {
            game.press(GameRunner.SOFT_RIGHT);
            game.frames(5);
        }
        game.waitForCell(0);
    }

    @Test
    public void longerBarIsAnsweredByItsSide() throws Exception {
        int[] codes = ask(game, board, 0, screen -> {
            Level0Screen stage = (Level0Screen) screen;
            boolean left = stage.leftLength > stage.rightLength;
            return new int[] {stage.mapKeyToAction(left ? '4' : '6'), stage.mapKeyToAction(left ? '6' : '4'),
                stage.mapKeyToAction('5')};
        });
        assertArrayEquals(new int[] {0, 1, 3}, codes);
    }

    @Test
    public void largerNumberIsAnsweredByItsSide() throws Exception {
        int[] codes = ask(game, board, 2, screen -> {
            Level2Screen stage = (Level2Screen) screen;
            boolean left = stage.leftNumber > stage.rightNumber;
            return new int[] {stage.mapKeyToAction(left ? '4' : '6'), stage.mapKeyToAction(left ? '6' : '4')};
        });
        assertArrayEquals(new int[] {0, 1}, codes);
    }

    @Test
    public void trueSumIsLeftAndFalseSumIsRight() throws Exception {
        // Rolls questions until both a true and a false sum were asked: codes for the right and
        // the wrong key of each.
        int[] codes = ask(game, board, 3, screen -> {
            Level3Screen stage = (Level3Screen) screen;
            int[] found = {-1, -1, -1, -1};
            for (int i = 0; i < 50 && (found[0] < 0 || found[2] < 0); i++) {
                stage.nextQuestion();
                boolean sumTrue = stage.first + stage.second == stage.result;
                int at = sumTrue ? 0 : 2;
                found[at] = stage.mapKeyToAction(sumTrue ? '4' : '6');
                found[at + 1] = stage.mapKeyToAction(sumTrue ? '6' : '4');
            }
            return found;
        });
        assertArrayEquals(new int[] {0, 1, 0, 1}, codes);
    }

    @Test
    public void boxWithMoreDotsIsAnsweredByItsSide() throws Exception {
        int[] codes = ask(game, board, 4, screen -> {
            Level4Screen stage = (Level4Screen) screen;
            int difference = Integer.bitCount(stage.leftDots) - Integer.bitCount(stage.rightDots);
            boolean left = difference > 0;
            return new int[] {Math.abs(difference) >= 3 ? 1 : 0, stage.mapKeyToAction(left ? '4' : '6'),
                stage.mapKeyToAction(left ? '6' : '4')};
        });
        assertArrayEquals(new int[] {1, 0, 1}, codes);
    }

    @Test
    public void levelTenCountsDifferByOneOrTwo() throws Exception {
        int[] differences = ask(game, board, 10, screen -> {
            Level4Screen stage = (Level4Screen) screen;
            int[] seen = new int[20];
            for (int i = 0; i < seen.length; i++) {
                stage.nextQuestion();
                seen[i] = Math.abs(Integer.bitCount(stage.leftDots) - Integer.bitCount(stage.rightDots));
            }
            return seen;
        });
        for (int difference : differences) {
            assertTrue("difference " + difference, difference == 1 || difference == 2);
        }
    }

    @Test
    public void levelZeroPlayedToTopRankUnlocksLevelOne() throws Exception {
        Level0Screen screen = (Level0Screen) open(game, flow, 0);
        // 59 right (+3 each) and 1 wrong (-2) give 175 points, the rank 3 threshold of level 0.
        answer(game, screen, 60, new int[] {30}, () -> screen.leftLength > screen.rightLength, 0);
        assertEquals(175, screen.score);
        assertEquals(59, screen.correctCount);
        assertEquals(1, screen.wrongCount);
        runOut(game, screen, 8);
        assertEquals(3, GameData.levelRanks[0]);
        assertEquals(75, GameData.stageProgress[0][0]);
        assertEquals(75, GameData.levelHistory[0][0][1]);
        assertTrue(GameData.levelUnlocked[1]);
        leave(game);
    }

    @Test
    public void levelThreeBelowFirstThresholdFailsToTheResults() throws Exception {
        Level3Screen screen = (Level3Screen) open(game, flow, 3);
        // 10 right (+3) and 2 wrong (-2) give 26 of the 40 points rank 1 needs: 16%.
        answer(game, screen, 12, new int[] {5, 6},
            () -> screen.first + screen.second == screen.result, 0);
        assertEquals(26, screen.score);
        runOut(game, screen, 9);
        assertEquals(0, GameData.levelRanks[3]);
        assertEquals(16, GameData.stageProgress[0][3]);
        assertEquals(16, GameData.levelHistory[0][3][1]);
        leave(game);
    }
}

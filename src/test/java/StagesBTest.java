import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stages B: level 6 (an arrow, press its side), 7 (a number, odd left, even right), 8 (a shape,
 * same as the one before left, not right) and 9, 20, 22 (one of two squares lights, press its
 * side). The rule tests build the stage the way the level menu does (GameData.enterStage) and ask
 * it about the question it rolled; the play test plays level 6 from the main menu to its result.
 */
public class StagesBTest {
    private static GameRunner game;
    private static GameData board;

    /** Asks a freshly built stage about its question and returns the codes it gave. */
    private interface Question {
        int[] ask(QuizScreen screen) throws Exception;
    }

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameRunner.startAtMainMenu();
        board = (GameData) GameRunner.field(BoardState.class, game.get("board"), "board");
    }

    /** Builds level group * 6 + slot as the level menu does, asks it, and stops it again. */
    private static int[] ask(int group, int slot, Question question) throws Exception {
        return game.between(() -> {
            board.enterStage(group, slot);
            try {
                return question.ask(GameData.currentScreen);
            } finally {
                board.stop();
            }
        });
    }

    @Test
    public void arrowIsAnsweredByTheSideItPoints() throws Exception {
        int[] codes = ask(1, 0, screen -> {
            boolean left = ((Level6Screen) screen).pointsLeft;
            return new int[] {screen.mapKeyToAction(left ? '4' : '6'), screen.mapKeyToAction(left ? '6' : '4')};
        });
        assertArrayEquals(new int[] {0, 1}, codes);
    }

    @Test
    public void oddIsLeftAndEvenIsRight() throws Exception {
        int[] codes = ask(1, 1, screen -> {
            boolean odd = ((Level7Screen) screen).number % 2 == 1;
            return new int[] {screen.mapKeyToAction(odd ? '4' : '6'), screen.mapKeyToAction(odd ? '6' : '4')};
        });
        assertArrayEquals(new int[] {0, 1}, codes);
    }

    @Test
    public void firstShapeIsOnlyRememberedThenComparedWithTheNext() throws Exception {
        int[] codes = ask(1, 2, screen -> {
            Level8Screen stage = (Level8Screen) screen;
            // The first question (state 0) starts the memorise step; no key answers it.
            stage.resetLevel();
            int during = stage.mapKeyToAction('4');
            int first = stage.shape;
            boolean shownTooShort = stage.isTipFinished(1000);
            boolean done = stage.isTipFinished(300);
            boolean same = stage.shape == stage.previous;
            return new int[] {during, shownTooShort ? 1 : 0, done ? 1 : 0, stage.previous == first ? 1 : 0,
                stage.mapKeyToAction(same ? '4' : '6'), stage.mapKeyToAction(same ? '6' : '4')};
        });
        assertArrayEquals(new int[] {3, 0, 1, 1, 0, 1}, codes);
    }

    @Test
    public void litSquareIsAnsweredByItsSideAndAnEarlyPressIsWrong() throws Exception {
        int[] codes = ask(3, 2, screen -> {
            Level9Screen stage = (Level9Screen) screen;
            // Level 20 lights after 100 to 300 ms; a press before that is a false start.
            int early = stage.mapKeyToAction(stage.lit == 0 ? '4' : '6');
            stage.updateAnimation(300);
            boolean left = stage.lit == 0;
            return new int[] {early, stage.mapKeyToAction(left ? '4' : '6'), stage.mapKeyToAction(left ? '6' : '4')};
        });
        assertArrayEquals(new int[] {1, 0, 1}, codes);
    }

    @Test
    public void levelSixPlayedToTopRankUnlocksLevelSeven() throws Exception {
        // Main menu: Play; play menu: Select level; level menu: group 1, its first level.
        game.press(GameRunner.FIRE);
        game.waitForCell(12);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitForCell(14);
        // Right moves to the next group (group 1 holds levels 6-11); its first level is focused.
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.FIRE);
        // The loading screen waits for a key once the stage is built.
        game.waitUntil(() -> (Boolean) game.get("exiting"), 20000);
        game.press(GameRunner.FIRE);
        game.waitForCell(35);
        game.waitUntil(() -> GameData.currentScreen instanceof Level6Screen, 5000);
        Level6Screen screen = (Level6Screen) GameData.currentScreen;
        // The intro waits for the centre key.
        game.press('5');
        // 48 right (+2 each) and 2 wrong (-3 each) give 90 points, the rank 3 threshold of level 6.
        for (int i = 0; i < 50; i++) {
            game.waitUntil(() -> screen.slotStates[0] == 4, 5000);
            boolean wrong = i == 10 || i == 20;
            boolean left = game.between(() -> screen.pointsLeft) != wrong;
            game.press(left ? '4' : '6');
            game.waitUntil(() -> screen.slotStates[0] == 5, 5000);
            // The 500 ms feedback wait is fed through tick instead of waited for.
            game.between(() -> {
                screen.tick(500);
                return null;
            });
        }
        assertEquals(90, screen.score);
        assertEquals(48, screen.correctCount);
        assertEquals(2, screen.wrongCount);
        // The rest of the 40 s run out, then the 3 s time-up banner, then the scoring moves to the
        // rank screen (slot 2).
        game.between(() -> {
            for (int t = 0; t < 50 && screen.slot == 0; t++) {
                screen.tick(1000);
            }
            return null;
        });
        assertEquals(8, screen.slotStates[2]);
        assertEquals(3, GameData.levelScores[6]);
        assertEquals(75, GameData.stageProgress[1][0]);
        assertEquals(75, GameData.cellValues[1][0][1]);
        assertTrue(GameData.levelUnlocked[7]);
        // Confirm the unlock and award messages, the rank screen and the results; the single level
        // then returns to the level menu.
        for (int i = 0; i < 10 && game.cell() == 35; i++) {
            // A message box (mode 2) closes with its OK soft key; the stage screens take the centre key.
            game.press(GameData.mode == 2 ? GameRunner.SOFT_LEFT : '5');
            game.frames(5);
        }
        game.waitForCell(14);
    }
}

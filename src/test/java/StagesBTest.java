import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stages B: level 6 (an arrow, press its side), 7 (a number, odd left, even right), 8 (a shape,
 * same as the one before left, not right) and 9, 20, 22 (one of two squares lights, press its
 * side). Rule tests as in StagesATest, whose helper they share.
 */
public class StagesBTest {
    private static GameRunner game;
    private static GameData board;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameRunner.startAtMainMenu();
        board = (GameData) GameRunner.field(BoardState.class, game.get("board"), "board");
    }

    @Test
    public void arrowIsAnsweredByTheSideItPoints() throws Exception {
        int[] codes = StagesATest.ask(game, board, 6, screen -> {
            boolean left = ((Level6Screen) screen).pointsLeft;
            return new int[] {screen.mapKeyToAction(left ? '4' : '6'), screen.mapKeyToAction(left ? '6' : '4')};
        });
        assertArrayEquals(new int[] {0, 1}, codes);
    }

    @Test
    public void oddIsLeftAndEvenIsRight() throws Exception {
        int[] codes = StagesATest.ask(game, board, 7, screen -> {
            boolean odd = ((Level7Screen) screen).number % 2 == 1;
            return new int[] {screen.mapKeyToAction(odd ? '4' : '6'), screen.mapKeyToAction(odd ? '6' : '4')};
        });
        assertArrayEquals(new int[] {0, 1}, codes);
    }

    @Test
    public void firstShapeIsOnlyRememberedThenComparedWithTheNext() throws Exception {
        int[] codes = StagesATest.ask(game, board, 8, screen -> {
            Level8Screen stage = (Level8Screen) screen;
            // The first question (state 0) starts the memorise step; no key answers it.
            stage.nextQuestion();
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
        int[] codes = StagesATest.ask(game, board, 20, screen -> {
            Level9Screen stage = (Level9Screen) screen;
            // Level 20 lights after 100 to 300 ms; a press before that is a false start.
            int early = stage.mapKeyToAction(stage.lit == 0 ? '4' : '6');
            stage.updateAnimation(300);
            boolean left = stage.lit == 0;
            return new int[] {early, stage.mapKeyToAction(left ? '4' : '6'), stage.mapKeyToAction(left ? '6' : '4')};
        });
        assertArrayEquals(new int[] {1, 0, 1}, codes);
    }
}

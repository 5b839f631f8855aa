import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stages D: level 18 (two additions, which sum is larger), 19 (two times hh:mm, which is later),
 * 21 (one cell of a 3x3 grid lights, then the grid goes dark: the digit of the lit cell) and 23 (a
 * sequence and a next number: right continuation left, not right). Rule tests as in StagesATest,
 * whose helper they share.
 */
public class StagesDTest {
    private static GameRunner game;
    private static GameData board;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameRunner.startAtMainMenu();
        board = (GameData) GameRunner.field(BoardState.class, game.get("board"), "board");
    }

    @Test
    public void largerSumIsAnsweredByItsSide() throws Exception {
        int[] codes = StagesATest.ask(game, board, 18, screen -> {
            Level18Screen stage = (Level18Screen) screen;
            boolean left = stage.terms[0] + stage.terms[1] > stage.terms[2] + stage.terms[3];
            return new int[] {stage.mapKeyToAction(left ? '4' : '6'), stage.mapKeyToAction(left ? '6' : '4')};
        });
        assertArrayEquals(new int[] {0, 1}, codes);
    }

    @Test
    public void laterTimeIsAnsweredByItsSide() throws Exception {
        int[] codes = StagesATest.ask(game, board, 19, screen -> {
            Level19Screen stage = (Level19Screen) screen;
            boolean left = stage.times[0] > stage.times[1];
            return new int[] {stage.mapKeyToAction(left ? '4' : '6'), stage.mapKeyToAction(left ? '6' : '4')};
        });
        assertArrayEquals(new int[] {0, 1}, codes);
    }

    @Test
    public void litCellsDigitIsRightAndEveryOtherDigitIsWrong() throws Exception {
        // The lit cell's digit, the eight other digits, then 0, which is no answer.
        int[] codes = StagesATest.ask(game, board, 21, screen -> {
            Level21Screen stage = (Level21Screen) screen;
            int[] found = new int[10];
            for (int cell = 0; cell < 9; cell++) {
                found[cell == stage.litCell ? 0 : cell < stage.litCell ? cell + 1 : cell] = stage.mapKeyToAction('1' + cell);
            }
            found[9] = stage.mapKeyToAction('0');
            return found;
        });
        assertArrayEquals(new int[] {0, 1, 1, 1, 1, 1, 1, 1, 1, 3}, codes);
    }

    @Test
    public void continuationIsLeftAndOtherNumberIsRight() throws Exception {
        // Rolls questions until both a continuation and another number were asked: codes for the
        // right and the wrong key of each.
        int[] codes = StagesATest.ask(game, board, 23, screen -> {
            Level23Screen stage = (Level23Screen) screen;
            int[] found = {-1, -1, -1, -1};
            for (int i = 0; i < 50 && (found[0] < 0 || found[2] < 0); i++) {
                stage.nextQuestion();
                int[] t = stage.terms;
                boolean fits = t[4] - t[3] == t[1] - t[0];
                int at = fits ? 0 : 2;
                found[at] = stage.mapKeyToAction(fits ? '4' : '6');
                found[at + 1] = stage.mapKeyToAction(fits ? '6' : '4');
            }
            return found;
        });
        assertArrayEquals(new int[] {0, 1, 0, 1}, codes);
    }
}

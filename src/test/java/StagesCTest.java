import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stages C: level 12 (filled squares, the digit of their count), 14 (a target in
 * a 3x3 grid, its keypad digit; hits only), 16 (a letter, vowel left, consonant right) and 17 (two
 * shapes on a timer, 5 while they match; hits only). Rule tests and the play test as in
 * StagesATest, whose helpers they share.
 */
public class StagesCTest {
    private static GameRunner game;
    private static GameData board;
    private static BoardState flow;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameRunner.startAtMainMenu();
        flow = (BoardState) game.get("board");
        board = (GameData) GameRunner.field(BoardState.class, flow, "board");
    }

    @Test
    public void countsDigitIsRightAndEveryOtherDigitIsWrong() throws Exception {
        // The digit of the squares drawn, the eight other digits, then 0, which is no answer.
        int[] codes = StagesATest.ask(game, board, 12, screen -> {
            Level12Screen stage = (Level12Screen) screen;
            int squares = 0;
            for (boolean filled : stage.filled) {
                squares += filled ? 1 : 0;
            }
            int[] found = new int[10];
            for (int digit = 1; digit <= 9; digit++) {
                found[digit == squares ? 0 : digit < squares ? digit : digit - 1] = stage.mapKeyToAction('0' + digit);
            }
            found[9] = stage.mapKeyToAction('0');
            return found;
        });
        assertArrayEquals(new int[] {0, 1, 1, 1, 1, 1, 1, 1, 1, 3}, codes);
    }

    @Test
    public void targetDigitIsAHitThatMovesItAndOtherDigitsAreIgnored() throws Exception {
        // The eight other digits, then the target's digit, then whether the target moved.
        int[] codes = StagesATest.ask(game, board, 14, screen -> {
            Level14Screen stage = (Level14Screen) screen;
            int target = stage.target;
            int[] found = new int[10];
            int at = 0;
            for (int cell = 0; cell < 9; cell++) {
                if (cell != target) {
                    found[at++] = stage.mapKeyToAction('1' + cell);
                }
            }
            found[8] = stage.mapKeyToAction('1' + target);
            found[9] = stage.target != target ? 1 : 0;
            return found;
        });
        assertArrayEquals(new int[] {3, 3, 3, 3, 3, 3, 3, 3, 2, 1}, codes);
    }

    @Test
    public void vowelIsLeftAndConsonantIsRight() throws Exception {
        int[] codes = StagesATest.ask(game, board, 16, screen -> {
            Level16Screen stage = (Level16Screen) screen;
            int[] found = {-1, -1, -1, -1};
            for (int i = 0; i < 50 && (found[0] < 0 || found[2] < 0); i++) {
                stage.nextQuestion();
                boolean vowel = "AEIOU".indexOf(stage.letter) >= 0;
                int at = vowel ? 0 : 2;
                found[at] = stage.mapKeyToAction(vowel ? '4' : '6');
                found[at + 1] = stage.mapKeyToAction(vowel ? '6' : '4');
            }
            return found;
        });
        assertArrayEquals(new int[] {0, 1, 0, 1}, codes);
    }

    @Test
    public void fireOnAMatchIsAHitAndEveryOtherPressIsIgnored() throws Exception {
        // On a pair that differs: 5. On a matching pair: 4, then FIRE, which brings a new pair.
        int[] codes = StagesATest.ask(game, board, 17, screen -> {
            Level17Screen stage = (Level17Screen) screen;
            while (stage.leftShape == stage.rightShape) {
                stage.nextQuestion();
            }
            int[] found = {stage.mapKeyToAction('5'), -1, -1};
            while (stage.leftShape != stage.rightShape) {
                stage.nextQuestion();
            }
            found[1] = stage.mapKeyToAction('4');
            found[2] = stage.mapKeyToAction(GameRunner.FIRE);
            return found;
        });
        assertArrayEquals(new int[] {3, 3, 2}, codes);
    }

    @Test
    public void levelSeventeenPlayedToTopRankShowsItsAward() throws Exception {
        Level17Screen screen = (Level17Screen) StagesATest.open(game, flow, 17);
        // 30 hits (+1) are the rank 3 threshold of level 17. A pair that differs is passed by
        // feeding its 700 ms through tick; a match may change just before the press lands, so a
        // press only counts once the counter moves.
        while (screen.correctCount < 30) {
            game.waitUntil(() -> screen.slotStates[0] == 4, 5000);
            int hits = screen.correctCount;
            if (game.between(() -> screen.leftShape == screen.rightShape)) {
                game.press('5');
                game.waitUntil(() -> screen.correctCount > hits || screen.leftShape != screen.rightShape, 5000);
            } else {
                game.between(() -> {
                    screen.tick(700);
                    return null;
                });
            }
        }
        assertEquals(30, screen.score);
        assertEquals(0, screen.wrongCount);
        assertFalse(GameData.awardUnlocked[17]);
        StagesATest.runOut(game, screen, 8);
        assertEquals(3, GameData.levelRanks[17]);
        assertEquals(75, GameData.stageProgress[2][5]);
        assertEquals(75, GameData.levelHistory[2][5][1]);
        // The last level of its group unlocks nothing, so the rank 3 award is shown at once; its
        // box takes keys after a 500 ms delay, and OK closes it.
        game.waitUntil(() -> GameData.awardUnlocked[17], 5000);
        game.waitUntil(() -> GameData.delayTimer <= 0, 5000);
        game.press(GameRunner.SOFT_LEFT);
        game.waitUntil(() -> !GameData.dialogShowing, 5000);
        StagesATest.leave(game);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stages D: level 18 (two additions, which sum is larger), 19 (two times hh:mm, which is later),
 * 21 (cells of a 3x3 grid flash, then one is marked: lit left, not lit right) and 23 (a sequence
 * and a next number: right continuation left, not right). Rule tests and the play test as in
 * StagesATest, whose helpers they share.
 */
public class StagesDTest {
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
    public void litMarkIsLeftAndUnlitMarkIsRight() throws Exception {
        // Rolls questions until both a lit and an unlit mark were asked: codes for the right and
        // the wrong key of each.
        int[] codes = StagesATest.ask(game, board, 21, screen -> {
            Level21Screen stage = (Level21Screen) screen;
            int[] found = {-1, -1, -1, -1};
            for (int i = 0; i < 50 && (found[0] < 0 || found[2] < 0); i++) {
                stage.resetLevel();
                boolean lit = (stage.litCells >> stage.markedCell & 1) == 1;
                int at = lit ? 0 : 2;
                found[at] = stage.mapKeyToAction(lit ? '4' : '6');
                found[at + 1] = stage.mapKeyToAction(lit ? '6' : '4');
            }
            return found;
        });
        assertArrayEquals(new int[] {0, 1, 0, 1}, codes);
    }

    @Test
    public void continuationIsLeftAndOtherNumberIsRight() throws Exception {
        // Rolls questions until both a continuation and another number were asked: codes for the
        // right and the wrong key of each.
        int[] codes = StagesATest.ask(game, board, 23, screen -> {
            Level23Screen stage = (Level23Screen) screen;
            int[] found = {-1, -1, -1, -1};
            for (int i = 0; i < 50 && (found[0] < 0 || found[2] < 0); i++) {
                stage.resetLevel();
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

    @Test
    public void levelTwentyOnePlayedToTopRankUnlocksLevelTwentyTwo() throws Exception {
        Level21Screen screen = (Level21Screen) StagesATest.open(game, flow, 21);
        // While the cells flash (state 3) an answer key is not taken.
        game.waitUntil(() -> screen.slotStates[0] == 3, 5000);
        game.press('4');
        assertEquals(3, screen.slotStates[0]);
        assertEquals(0, screen.correctCount + screen.wrongCount);
        // 12 right (+1) and 1 wrong (-0) give 12 points, the rank 3 threshold of level 21.
        for (int i = 0; i < 13; i++) {
            game.waitUntil(() -> screen.slotStates[0] == 3 || screen.slotStates[0] == 4, 5000);
            // The 1200 ms flash is fed through tick; then the key says whether the mark was lit.
            boolean lit = game.between(() -> {
                screen.tick(1200);
                return (screen.litCells >> screen.markedCell & 1) == 1;
            });
            game.press(lit ^ i == 6 ? '4' : '6');
            int answered = i + 1;
            game.waitUntil(() -> screen.correctCount + screen.wrongCount == answered, 5000);
            // The next question waits for the 500 ms feedback.
            game.between(() -> {
                screen.tick(500);
                return null;
            });
        }
        assertEquals(12, screen.score);
        assertEquals(1, screen.wrongCount);
        StagesATest.runOut(game, screen, 8);
        assertEquals(3, GameData.levelScores[21]);
        assertEquals(75, GameData.stageProgress[3][3]);
        assertEquals(75, GameData.cellValues[3][3][1]);
        assertTrue(GameData.levelUnlocked[22]);
        StagesATest.leave(game);
    }
}

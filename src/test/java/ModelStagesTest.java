import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stages of the first commit: PlayfairPuzzle (level 1, is the keyword in the grid), ShapeTrack
 * (5, which side the mirrored glyph copies) and NoteTrack (13, which side the middle note equals).
 * Rule tests and the play test with a hinted miss as in StagesATest, whose helpers they share.
 */
public class ModelStagesTest {
    private static GameRunner game;
    private static GameData board;
    private static BoardState flow;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameRunner.startAtMainMenu();
        flow = (BoardState) game.get("board");
        board = (GameData) GameRunner.field(BoardState.class, flow, "board");
    }

    private static int[] row(QuizScreen screen, String name) throws Exception {
        return (int[]) GameRunner.field(screen.getClass(), screen, name);
    }

    @Test
    public void keywordInTheGridIsLeftAndAbsentIsRight() throws Exception {
        // An absent word: right and wrong key. A present word: the right key, and the wrong key
        // only starts the 1 s hint (3) before it counts as wrong. Last, how many keywords are not
        // four letters long: the grid and the check use four.
        int[] codes = StagesATest.ask(game, board, 1, screen -> {
            PlayfairPuzzle stage = (PlayfairPuzzle) screen;
            int[] found = {-1, -1, -1, -1, 0};
            for (int id : PlayfairPuzzle.KEYWORD_IDS) {
                found[4] += SoundCanvas.getString(id).length() == 4 ? 0 : 1;
            }
            for (int i = 0; i < 50 && (found[0] < 0 || found[2] < 0); i++) {
                stage.nextQuestion();
                int at = stage.keywordPresent ? 2 : 0;
                found[at] = stage.mapKeyToAction(stage.keywordPresent ? '4' : '6');
                found[at + 1] = stage.mapKeyToAction(stage.keywordPresent ? '6' : '4');
            }
            return found;
        });
        assertArrayEquals(new int[] {0, 1, 0, 3, 0}, codes);

        // The refill check finds the keyword in a row's first four cells, and in the last four
        // after its first letter (the first letter twice, then the rest).
        int[] seen = StagesATest.ask(game, board, 1, screen -> {
            PlayfairPuzzle stage = (PlayfairPuzzle) screen;
            java.lang.reflect.Method check = PlayfairPuzzle.class.getDeclaredMethod("containsKeyword");
            check.setAccessible(true);
            stage.nextQuestion();
            int[] found = new int[2];
            for (int at = 0; at < 2; at++) {
                for (char[] row : stage.grid) {
                    java.util.Arrays.fill(row, stage.spareLetters.charAt(0));
                }
                stage.grid[2][0] = stage.keyword.charAt(0);
                for (int i = 0; i < 4; i++) {
                    stage.grid[2][at + i] = stage.keyword.charAt(i);
                }
                found[at] = (Boolean) check.invoke(stage) ? 1 : 0;
            }
            return found;
        });
        assertArrayEquals(new int[] {1, 1}, seen);
    }

    @Test
    public void mirroredGlyphIsAnsweredByTheSideItCopies() throws Exception {
        int[] codes = StagesATest.ask(game, board, 5, screen -> {
            // Row index 3 is the bottom row the keys answer.
            boolean left = row(screen, "centerValues")[3] == row(screen, "leftValues")[3];
            return new int[] {screen.mapKeyToAction(left ? '4' : '6'), screen.mapKeyToAction(left ? '6' : '4')};
        });
        assertArrayEquals(new int[] {0, 1}, codes);
    }

    @Test
    public void middleNoteIsAnsweredByTheSideItEquals() throws Exception {
        int[] codes = StagesATest.ask(game, board, 13, screen -> {
            // Cells 9, 10 and 11 are the bottom row: left, middle, right.
            int[] cells = row(screen, "cells");
            boolean left = cells[9] == cells[10];
            return new int[] {screen.mapKeyToAction(left ? '4' : '6'), screen.mapKeyToAction(left ? '6' : '4')};
        });
        assertArrayEquals(new int[] {0, 1}, codes);
    }

    @Test
    public void levelOnePlayedWithAHintedMissToMiddleRank() throws Exception {
        PlayfairPuzzle screen = (PlayfairPuzzle) StagesATest.open(game, flow, 1);
        // 13 right (+10) and one "not there" for a present word (-5): 125 points, 54%.
        int right = 0;
        boolean missed = false;
        // Three absent words in a row force a present one (decideOutcome), so the miss comes
        // before the 13th right answer.
        while (right < 13 || !missed) {
            game.waitUntil(() -> screen.slotStates[0] == 4, 5000);
            boolean present = game.between(() -> screen.keywordPresent);
            int answered = game.between(() -> screen.correctCount + screen.wrongCount + 1);
            if (present && !missed && right >= 5) {
                game.press('6');
                // The grid shows the word for 1 s first; then the press counts as wrong.
                game.waitUntil(() -> screen.feedbackTimer > 500, 5000);
                game.between(() -> {
                    screen.tick(1000);
                    return null;
                });
                missed = true;
            } else {
                game.press(present ? '4' : '6');
                right++;
            }
            game.waitUntil(() -> screen.correctCount + screen.wrongCount == answered, 5000);
            game.between(() -> {
                screen.tick(500);
                return null;
            });
        }
        assertEquals(125, screen.score);
        assertEquals(13, screen.correctCount);
        assertEquals(1, screen.wrongCount);
        StagesATest.runOut(game, screen, 8);
        assertEquals(2, GameData.levelRanks[1]);
        assertEquals(54, GameData.stageProgress[0][1]);
        assertTrue(GameData.levelUnlocked[2]);
        StagesATest.leave(game);
    }
}

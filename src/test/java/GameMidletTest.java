import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * GameMidlet's rule that every job rests on: input reaches DCPack on the game thread, in order and
 * with its position intact.
 */
public class GameMidletTest {
    @Test
    public void inputReachesTheGameInOrder() throws Exception {
        GameRunner game = GameRunner.start();
        game.waitForCell(8);

        // The language list's only row lies at the top; a tap below it selects nothing, a tap on
        // it picks the language, so x and y arrive where they were pressed.
        game.tap(88, 160);
        game.frames(5);
        assertEquals(8, game.cell());
        game.tap(88, 45);
        game.waitForCell(7);

        // Both soft keys are pressed before the game thread runs: the first one queued ("No")
        // decides and the transition it starts swallows the second.
        game.canvas.keyPressed(GameRunner.SOFT_RIGHT);
        game.canvas.keyPressed(GameRunner.SOFT_LEFT);
        game.canvas.keyReleased(GameRunner.SOFT_LEFT);
        game.canvas.keyReleased(GameRunner.SOFT_RIGHT);
        game.waitUntil(() -> game.cell() != 7, 10000);
        assertFalse((Boolean) GameRunner.field(BoardState.class, null, "soundEnabled"));
    }
}

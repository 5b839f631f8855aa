import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The resources: the game starts headless, gets through its loading steps to the first cell and
 * reads its strings.
 */
public class ResourcesTest {
    @Test
    public void startsHeadlessAndLoadsWithoutRepeatingAStep() throws Exception {
        // start returns once DCPack's init steps are done; a step that throws repeats for ever
        // and start times out.
        GameRunner game = GameRunner.start();
        assertEquals(Boolean.TRUE, game.get("initialized"));

        // The first start goes to the language list. No transition step may hold for 2 s: a
        // step that throws runs again every frame without advancing stepIndex.
        long held = System.currentTimeMillis();
        Object last = null;
        while (game.cell() != 8) {
            Object state = game.between(() -> game.get("currentCell") + "/" + game.get("nextCell") + "/"
                + game.get("transitioning") + "/" + game.get("stepIndex"));
            if (!state.equals(last)) {
                last = state;
                held = System.currentTimeMillis();
            }
            assertTrue("step repeats: cell/next/transitioning/step " + state,
                System.currentTimeMillis() - held < 2000);
            Thread.sleep(10);
        }
        assertEquals(Boolean.FALSE, game.between(() -> game.get("transitioning")));
        assertEquals("English", game.between(() -> SoundCanvas.getString(0)));

        // A flow with more branch (pair) cells than tiles: no commands, 1 tile, 0 links, 2 pairs,
        // their types and offsets, the first cell, then the two pairs' targets. The game's own
        // flow is loaded again afterwards.
        byte[] flow = {0, 0, 1, 0, 2, 0, -1, -1, 0, 0, 0, 15, 0, 17, 0, 0, -1, -1, 0};
        int[][] pairs = game.between(() -> {
            java.util.Hashtable<Integer, byte[]> table = (java.util.Hashtable<Integer, byte[]>) GameRunner.field(
                SoundCanvas.class, null, "resourceTable");
            table.put(0x7F0000, flow);
            java.lang.reflect.Method load = DCPack.class.getDeclaredMethod("loadLevel", int.class, BoardState.class);
            load.setAccessible(true);
            Object board = game.get("board");
            load.invoke(game.midlet, 0x7F0000, board);
            int[][] loaded = (int[][]) game.get("pairTargets");
            load.invoke(game.midlet, 0x10000, board);
            return loaded;
        });
        assertArrayEquals(new int[][] {{0, -1}, {-1, 0}}, pairs);
    }
}

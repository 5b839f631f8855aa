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
    }
}

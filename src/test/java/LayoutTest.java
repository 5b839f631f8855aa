import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A canvas wider than tall shows the "rotate" text instead of the game.
 */
public class LayoutTest {
    @Test
    public void wideCanvasShowsTheRotateText() throws Exception {
        GameRunner game = GameRunner.start("--resizableDevice 220 176");
        game.frames(5);
        assertTrue((Boolean) GameRunner.field(SoundCanvas.class, null, "showingText"));
        // The text screen is drawn in place of the game: the language list (cell 8) would paint
        // its white rows, the text screen paints its own background with the text on it.
        String[] lines = (String[]) GameRunner.field(SoundCanvas.class, null, "strings");
        assertTrue(String.join(" ", lines).contains(SoundCanvas.getString(56)));
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Screen 30 (app string 6): one message in a framed box over a white game area, built the way
 * GameData.showMessage builds its box. Soft item 15, FIRE or any soft key leaves the screen.
 */
public final class MessageScreen
{
    private static MenuList box;
    private static int boxHeight;
    /** Cleared by setText; update shows the soft keys once the screen is current. */
    private static boolean shown;

    public static void setText(String text)
    {
        box = new MenuList();
        box.initList(1, 2, 0);
        box.setFlags(true, true, true);
        box.setMode(5);
        box.setItem(0, 1, text, null, 0);
        box.setSoftKey(15, 0);
        refresh();
        shown = false;
    }

    /**
     * Re-measures the box against the canvas: full width, at most 60% of the game height.
     */
    public static void refresh()
    {
        if (box != null)
        {
            int width = SoundCanvas.getCanvasWidth();
            boxHeight = box.preferredHeight(width, SoundCanvas.getGameHeight() * 60 / 100);
            box.setSize(width, boxHeight);
        }
    }

    /**
     * Returns 0 to stay, 1 once the box reports a key.
     */
    public static int update(int elapsedMs)
    {
        if (box == null)
        {
            return 0;
        }
        // onShow runs here rather than in setText, after the cell's own list has set its soft keys.
        if (!shown)
        {
            box.onShow();
            shown = true;
        }
        return box.update(elapsedMs) != null ? 1 : 0;
    }

    public static void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
        if (box != null)
        {
            box.paint(g, 8, (SoundCanvas.getGameHeight() - boxHeight) >> 1);
        }
    }

    public static void handleKey(int keyCode, int type)
    {
        if (box != null)
        {
            box.handleKey(keyCode, type);
        }
    }

    public static void handlePointer(int x, int y, int type)
    {
        if (box != null)
        {
            box.handlePointer(x, y, type);
        }
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen 31 (app string 5): the info lines followed by the items with their icons, in one
 * scrolling text list over a white game area, built the way GameData.showMessage builds its box.
 * Soft item 15, FIRE or any soft key leaves with result 1, which keeps the current music. Before
 * the first show the screen is empty and stays.
 */
public final class InfoScreen
{
    private static MenuList list;
    /** Cleared by show; update shows the soft keys once the screen is current. */
    private static boolean shown;

    /**
     * Replaces the content. The second argument is unused (BoardState passes null); icons[i]
     * belongs to items[i] and may be null.
     */
    public static void show(String[] info, Image[] unused, String[] items, Image[] icons)
    {
        list = new MenuList();
        list.initList(1, info.length + items.length, 0);
        list.setFlags(true, true, true);
        list.setMode(5);
        for (int i = 0; i < info.length; i++)
        {
            list.setItem(i, 1, info[i], null, 0);
        }
        for (int i = 0; i < items.length; i++)
        {
            list.setItem(info.length + i, 1, items[i], icons[i] != null ? new Image[]{icons[i]} : null, 0);
        }
        list.setSoftKey(15, 0);
        refresh();
        shown = false;
    }

    /**
     * Sizes the list to the game area less an 8-pixel margin on each side.
     */
    public static void refresh()
    {
        if (list != null)
        {
            list.setSize(SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight() - 16);
        }
    }

    /**
     * Returns 0 to stay, 1 once the list reports a key.
     */
    public static int update(int elapsedMs)
    {
        if (list == null)
        {
            return 0;
        }
        // show also runs while another screen is being prepared, so the soft keys are set here.
        if (!shown)
        {
            list.onShow();
            shown = true;
        }
        return list.update(elapsedMs) != null ? 1 : 0;
    }

    public static void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight());
        if (list != null)
        {
            list.paint(g, 8, 8);
        }
    }

    public static void handleKey(int keyCode, int type)
    {
        if (list != null)
        {
            list.handleKey(keyCode, type);
        }
    }

    public static void handlePointer(int x, int y, int type)
    {
        if (list != null)
        {
            list.handlePointer(x, y, type);
        }
    }
}

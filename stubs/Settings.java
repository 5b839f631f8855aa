import javax.microedition.lcdui.Graphics;

/**
 * Plain stand-in for the outside portal service (the extended menu) that the property DCHOC-10
 * turns on. The service itself is not part of this game and cannot be had here: this stand-in
 * offers no menu label, never activates, and reports status 4 (done) so that screens 32 to 34
 * pass straight on.
 */
public final class Settings
{
	/** Returns the label of the main-menu entry; null hides that entry. */
	public String getLabel()
	{
		return null;
	}

	/** Starts the service in the given mode; false means it is not available. */
	public boolean activate(int mode)
	{
		return false;
	}

	/** Returns the service status; 4 means it has finished. */
	public int update(int elapsedMs)
	{
		return 4;
	}

	public void paint(Graphics g)
	{
	}

	public void refresh()
	{
	}

	public void handleKey(int keyCode, int type)
	{
	}

	public void handlePointer(int x, int y, int type)
	{
	}
}

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet of the game: it sets up SoundCanvas, runs the game thread and hands every key,
 * pointer and lifecycle event to the game's hooks on that thread, so the hooks never run
 * concurrently with update or paint.
 */
public abstract class GameMidlet extends MIDlet implements Runnable
{
	/** Milliseconds one frame aims to take. */
	private static final int	FRAME_TIME	= 40;
	
	private static GameMidlet	instance;
	
	/** Set by the game to leave; the game thread then destroys the MIDlet. */
	public boolean				exitRequested;
	
	/**
	 * Events waiting for the game thread, oldest first: {0, key, mode}, {1, x, y, type} or
	 * {2, lifecycle code}.
	 */
	private final Vector		events		= new Vector();
	private Thread				thread;
	private boolean				paused;
	private boolean				suspended;
	
	protected GameMidlet()
	{
		instance = this;
	}

	/**
	 * Returns the running MIDlet.
	 * 
	 * @return the MIDlet created last
	 */
	public static GameMidlet getInstance()
	{
		return instance;
	}

	/**
	 * Shows the given screen on this MIDlet's display.
	 * 
	 * @param displayable
	 *            the screen to show
	 */
	public static void showCanvas(Displayable displayable)
	{
		Display.getDisplay(instance).setCurrent(displayable);
	}

	/**
	 * Called before resources or record stores are read; MIDP needs no preparation.
	 */
	public static void prepareStorageAccess()
	{
	}

	/**
	 * Called each frame outside the game cell; input is queued per event, so nothing is latched
	 * between frames.
	 */
	public static void resetInput()
	{
	}

	public void startApp()
	{
		if (thread == null)
		{
			SoundCanvas.setMidlet(this);
			SoundCanvas.loadGameData();
			SoundCanvas.setFullScreen(true);
			post(new int[] { 2, 0 });
			thread = new Thread(this);
			thread.start();
		} else
		{
			paused = false;
			post(new int[] { 2, 1 });
		}
	}

	public void pauseApp()
	{
		paused = true;
		SoundCanvas.setPauseState(0);
		SoundCanvas.stopSound();
		post(new int[] { 2, 5 });
	}

	public void destroyApp(boolean unconditional)
	{
		thread = null;
		SoundCanvas.stopSound();
	}

	/**
	 * Runs the game loop: queued events, then update with the elapsed time, then the frame is
	 * drawn, until the game asks to exit or the MIDlet is destroyed.
	 */
	public void run()
	{
		long last = System.currentTimeMillis();
		while (thread != null)
		{
			long now = System.currentTimeMillis();
			synchronized (this)
			{
				while (!events.isEmpty())
				{
					int[] event = (int[]) events.elementAt(0);
					events.removeElementAt(0);
					if (event[0] == 0)
					{
						onKeyPress(event[1], event[2]);
					} else if (event[0] == 1)
					{
						onPointerDrag(event[1], event[2], event[3]);
					} else
					{
						onCommand(event[1]);
					}
				}
				if (!paused && !suspended)
				{
					update((int) (now - last));
				}
				SoundCanvas.updateLayout();
				if (exitRequested)
				{
					destroyApp(true);
					notifyDestroyed();
					return;
				}
			}
			last = now;
			try
			{
				Thread.sleep(Math.max(1, FRAME_TIME - (System.currentTimeMillis() - now)));
			} catch (InterruptedException exception)
			{
			}
		}
	}

	private void post(int[] event)
	{
		events.addElement(event);
	}

	/**
	 * Queues a key event for the game thread.
	 * 
	 * @param key
	 *            the key code, or the soft-key item id for mode 3
	 * @param mode
	 *            0 press, 1 release, 2 repeat, 3 soft-key item
	 */
	public void handleInput(int key, int mode)
	{
		post(new int[] { 0, key, mode });
	}

	/**
	 * Queues a pointer event for the game thread.
	 * 
	 * @param type
	 *            0 press, 1 release, 2 drag
	 */
	public void handlePointer(int x, int y, int type)
	{
		post(new int[] { 1, x, y, type });
	}

	/**
	 * Called by SoundCanvas when the canvas shape changes; 1 means it is usable again, so the
	 * game lays itself out anew.
	 */
	public void setLayout(int layout)
	{
		if (layout == 1)
		{
			post(new int[] { 2, 4 });
		}
	}

	/**
	 * Stops or resumes update while the canvas cannot show the game.
	 */
	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	/**
	 * Draws the game into the canvas buffer.
	 */
	public void draw(Graphics g)
	{
		paint(g);
	}

	public abstract void update(int deltaTime);

	public abstract void paint(Graphics graphics);

	public abstract void onKeyPress(int keyCode, int mode);

	/** Receives pointer events as (x, y, type), passed on positionally. */
	public abstract void onPointerDrag(int x, int y, int type);

	public abstract void onCommand(int commandId);
}

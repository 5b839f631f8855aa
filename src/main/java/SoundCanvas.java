import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class SoundCanvas extends GameCanvas implements PlayerListener
{
	/**
	 * Receives every key, pointer and lifecycle event forwarded from this canvas; setMidlet must
	 * run before any event arrives.
	 */
	private static GameMidlet	midlet;
	
	/** Whether full-screen mode is off; hideNotify then does not pause the MIDlet. */
	private static boolean		windowed;
	private static boolean		skipShowNotify;
	private static int			leftItem;
	private static String		leftLabel;
	private static int			leftPriority;
	private static int			rightItem;
	private static String		rightLabel;
	private static int			rightPriority;
	private static Hashtable	items;
	private static Font			font;
	private static int			layoutWidth;
	private static int			layoutHeight;
	
	/** The height of a soft key line. */
	private static int softKeyHeight;
	
	private static SoundCanvas instance;
	private static boolean		showingText;
	private static String[]		strings;
	private static int[]		pressedKeys;
	private static int			pressedTop;
	private static Graphics graphics;
	
	/** A list of supported sound formats. */
	private static final String[] sound_formats =
	{
		"audio/midi",
		"audio/wav",
		"audio/amr",
		"audio/mpeg"
	};
	
	/** A pending player, released before a new sound starts. */
	private static Player		pendingPlayer;
	
	/** If defined, the current player created and playing sound. */
	private static Player		currentPlayer;
	
	/** The ID of the current playing sound. */
	private static int			currentSoundID;
	
	/** The play mode; mode 0 releases the pending player. */
	private static int			playMode;
	
	/** Whether sound is on (non-zero). */
	private static int			soundOn;
	
	/** If defined, the number of times the current player should loop its audio data. */
	private static int			loopCount;
	
	/** Whether sound is locked. */
	private static boolean		soundLocked;
	
	private static RateControl	rateControl;
	
	private static MIDIControl	midiControl;
	
	private static int[]		channelVolumes;
	
	/** The tempo setting, or the rate last applied from it. */
	private static int			tempo;
	
	/** The volume setting. */
	private static int			volume;
	
	/** Whether the tempo control functionality is available. */
	private static boolean		tempoSupported;
	
	/** Whether the volume control functionality is available. */
	private static boolean		volumeSupported;
	
	/** Whether the MIDI control functionality is available. */
	private static boolean		midiSupported;
	
	/** The format of the resource files; only format 0 is read. */
	private static int			resourceFormat;
	
	/** The currently loaded resource file. */
	private static String		loadedFile;
	
	/** The resource data for the current file. */
	private static byte[]		data;
	
	/** The cache of loaded resources. */
	private static Hashtable	resourceTable;
	
	/** A cache of all localized strings. */
	private static Hashtable	stringTable;
	
	/** The current language used for loading data. */
	private static int			language;
	
	/** Language codes. */
	private static String[]		languageCodes;
	
	/** Two descriptive strings for each language. */
	private static String[][]	languageTable;
	
	/** Strings read from the "p" resource, overridden by application properties when present. */
	private static String[]		appStrings;
	
	/** Maps a language code and resource ID to a replacement resource ID. */
	private static Hashtable	localizer;
	
	/** Whether writing to record stores is locked; only writes with access flag 1 are then allowed. */
	private static boolean		lock;
	private static Settings		settings;
	
	public SoundCanvas()
	{
		super(false);
		setFullScreenMode(true);
		pressedKeys = new int[5];
		pressedTop = -1;
	}

	/**
	 * Changes the tempo of the current sound if possible.
	 * 
	 * @param tempo
	 *            10 for 100%, lower values slower and higher values faster, relative to the
	 *            player's minimum and maximum rates.
	 */
	private static void setTempo(int tempo)
	{
		if (currentPlayer == null)
		{
			return;
		}
		
		SoundCanvas.updateRateControl();
		if (rateControl != null)
		{
			if (tempo < 10)
			{
				// Rates are in thousandths of a percent, so 100000 is normal speed. The floor of
				// 10000 keeps tempo 1 at no slower than 10%. With a minimum rate of 50000 and
				// tempo 5: 50000 * 4 / 9 + 50000 = 72222.
				int minRate = Math.max(SoundCanvas.getMinRate(), 10000);
				
				// Interpolate between the minimum rate (tempo 1) and 100% (tempo 10).
				SoundCanvas.tempo = ((100000 - minRate)) * (tempo - 1) / 9 + minRate;
			} else if (tempo > 10)
			{
				// The ceiling of 1000000 caps the top at 1000%. With a maximum rate of 200000 and
				// tempo 20: 100000 * 10 / 90 + 100000 = 111111.
				int maxRate = Math.min(SoundCanvas.getMaxRate(), 1000000);
				
				SoundCanvas.tempo = ((maxRate - 100000)) * (tempo - 10) / 90 + 100000;
			} else
			{
				SoundCanvas.tempo = 100000;
			}
			
			rateControl.setRate(SoundCanvas.tempo);
		}
	}

	public final void pointerDragged(int x, int y)
	{
		if (showingText)
		{
			return;
		}
		try
		{
			midlet.handlePointer(x, y, 2);
		} catch (Exception eventException)
		{
		}
	}

	/**
	 * Sets the given MIDI channel to the given volume if possible.
	 * 
	 * @param channel
	 *            the MIDI channel to set the volume of
	 * @param volume
	 *            the volume of that channel
	 */
	private static void setChannelVolume(int channel, int volume)
	{
		if (currentPlayer == null || midiControl == null)
		{
			return;
		}
		
		midiControl.setChannelVolume(channel, volume);
		channelVolumes[channel] = volume;
	}

	public final void pointerPressed(int x, int y)
	{
		try
		{
			setPauseState(3);
			
			if (showingText)
			{
				return;
			}
			
			if (y > SoundCanvas.getGameHeight())
			{
				boolean left = (x < SoundCanvas.getCanvasWidth() / 2);
				
				if (leftItem != -1 && left)
				{
					midlet.handleInput(leftItem, 3);
				} else if (rightItem != -1 && !left)
				{
					midlet.handleInput(rightItem, 3);
				}
			} else
			{
				midlet.handlePointer(x, y, 0);
			}
		} catch (Exception eventException)
		{
		}
	}

	/**
	 * Closes the current sound player, if any.
	 */
	public static void closeCurrentPlayer()
	{
		if (currentPlayer != null)
		{
			SoundCanvas.closePlayer(currentPlayer);
		}
	}

	public final void keyReleased(int key)
	{
		if (showingText)
		{
			return;
		}
		
		int popped = 0;
		
		// Removes every copy of the released key from the stack and shifts the remaining entries
		// down in one pass. For example, [a, b, a, c] with a released becomes [b, c], and
		// pressedTop drops from 3 to 1.
		for (int i = 0; i <= pressedTop; i++)
		{
			if (pressedKeys[i] == key)
			{
				popped += 1;
			} else
			{
				pressedKeys[i - popped] = pressedKeys[i];
			}
		}
		pressedTop -= popped;
		
		// Soft keys act on press only (see keyPressed), so their release is kept from the MIDlet.
		if (key == -6)
		{
			return;
		}
		
		if (key == -7)
		{
			return;
		}
		
		midlet.handleInput(key, 1);
	}

	/**
	 * Releases the current player and sets the current sound to none.
	 */
	public static void stopSound()
	{
		SoundCanvas.closePlayer(currentPlayer);
		currentSoundID = -1;
		currentPlayer = null;
		tempo = 10;
	}

	public final void hideNotify()
	{
		try
		{
			if (!windowed)
			{
				midlet.pauseApp();
			}
		} catch (Throwable exception)
		{
		}
	}

	/**
	 * Returns the contents of the given resource.
	 * 
	 * @param id
	 *            a valid ID
	 * @return the data of the given resource, which may be a possibly zero-length array
	 */
	public static byte[] loadResource(int id)
	{
		byte[] result = null;
		if (id != -1)
		{
			// Check the localizer.
			if (localizer != null)
			{
				// Localizer keys are the language code followed by the decimal ID, matching the
				// keys built in loadGameData. A mapped value of -1 means the resource is absent in
				// this language.
				Integer value = (Integer) localizer.get(SoundCanvas.getLanguageCode() + id);
				if (value != null)
				{
					id = value.intValue();
					if (id == -1)
					{
						return null;
					}
				}
			}
			
			// Check the cache.
			result = (byte[]) resourceTable.get(new Integer(id));
			if (result == null)
			{
				// Look up the resource mapping
				int resourceIndex = id >>> 16;
				int entryID = id & 0xFFFF;
				
				SoundCanvas.loadResourceFile("r" + resourceIndex);
				
				result = SoundCanvas.readBlock(entryID);
				
				// A zero-length block is cached too, so a later call does not reload it; only a
				// null result is retried.
				resourceTable.put(new Integer(id), result);
			}
		}
		return result;
	}

	/**
	 * Draws the text screen shown instead of the game.
	 * 
	 * @param g
	 *            the current graphics context
	 */
	private static void drawTextScreen(Graphics g)
	{
		// Clear the background and plot the text.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
		g.setColor(0x000000);
		g.setFont(font);
		if (strings == null)
		{
			// Wrapped lazily in case this text screen is drawn before updateLayout has built the
			// lines.
			strings = SoundCanvas.wrapText(SoundCanvas.formatString(SoundCanvas.getString(322), new String[]
			{
				SoundCanvas.getString(56)
			}), layoutWidth - layoutWidth / 8, font);
		}
		// Centres the block of lines vertically, and each line horizontally below.
		int textY = instance.getHeight() / 2 - strings.length * font.getHeight() / 2;
		for (int i = 0; i < strings.length; i++)
		{
			g.drawString(strings[i], instance.getWidth() / 2 - font.stringWidth(strings[i]) / 2, textY, Graphics.TOP | Graphics.LEFT);
			textY += font.getHeight();
		}
	}

	/**
	 * Sets the current pause state.
	 * 
	 * @param pauseState
	 *            0 to lock sound and release held keys, 3 to unlock sound
	 */
	public static void setPauseState(int pauseState)
	{
		// Release all held keys so they are not remembered after unlocking.
		if (pauseState == 0)
		{
			// Sends a release for each held key so the MIDlet does not treat a key as still down
			// after the pause.
			for (int i = 0; i <= pressedTop; i++)
			{
				midlet.handleInput(pressedKeys[i], 1);
			}
			pressedTop = -1;
		}
		
		if (pauseState == 0)
		{
			soundLocked = true;
		}
		if (pauseState == 3)
		{
			soundLocked = false;
		}
	}

	/**
	 * Prepares the system to read data from the given resource if it is not already loaded.
	 * 
	 * @param fileName
	 *            a resource name
	 * @return true if the resource could be loaded
	 */
	private static boolean loadResourceFile(String fileName)
	{
		boolean result = false;
		// Only one resource file is held at a time. Alternating between two files reloads each one
		// on every switch, which is why results are cached per ID.
		if (fileName.equals(loadedFile))
		{
			// Already loaded
			result = true;
		} else
		{
			GameMidlet.prepareStorageAccess();
			
			loadedFile = null;
			data = null;
			try
			{
				switch (resourceFormat)
				{
				case 0:
				{
					// The first four bytes give the total file size, header included. Reading
					// continues at offset 4, so the table count at 4 and the offsets from 8 stay
					// at their file positions. The first four bytes of the new array stay zero.
					data = new byte[4];
					InputStream _stream = instance.getClass().getResourceAsStream(fileName);
					if (_stream != null)
					{
						_stream.read(data, 0, 4);
						int resourceSize = SoundCanvas.readInt(0);
						int i = 4;
						data = new byte[resourceSize];
						// A stream read may return fewer bytes than asked for, so this loops until
						// the whole file is in memory.
						while (i < resourceSize)
						{
							i += _stream.read(data, i, resourceSize - i);
						}
						_stream.close();
						
						// Set only after a complete read; on any exception loadedFile stays null
						// and the next request reloads.
						loadedFile = fileName;
						result = true;
					}
					break;
				}
				default:
					break;
				}
			} catch (Exception exception)
			{
			}
		}
		return result;
	}

	public final void keyRepeated(int key)
	{
		if (showingText)
		{
			return;
		}
		
		if (key == -6)
		{
			return;
		}
		
		if (key == -7)
		{
			return;
		}
		
		midlet.handleInput(key, 2);
	}

	/**
	 * Sets the label of the given item.
	 * 
	 * @param itemID
	 *            the item identifier
	 * @param name
	 *            the string to use as the label, which must not be null
	 */
	public static void setItemLabel(int itemID, String name)
	{
		// Item data shares one table, keyed by flag bits in the top byte: 0x00 for the label
		// string ID, 0x01 for the label text, 0x03 for the mode or priority.
		items.put(new Integer(0x01000000 | itemID), name);
		if (leftItem == itemID)
		{
			leftLabel = name;
		}
		if (rightItem == itemID)
		{
			rightLabel = name;
		}
	}

	/**
	 * Returns the mode of the given softkey item.
	 * 
	 * @param itemID
	 *            the item ID
	 * @return the mode stored for the item
	 */
	public static int getItemMode(int itemID)
	{
		// Throws if the item was never registered with setItem.
		return ((Integer) items.get(new Integer(0x03000000 | itemID))).intValue();
	}

	private static void reapplySettings()
	{
		// Apply any sticky settings.
		if (midiSupported && midiControl != null)
		{
			// An entry of -1 means the channel was not set since resetSettings, so it is left at
			// the player's default.
			for (int i = 0; i < channelVolumes.length; i++)
			{
				if (channelVolumes[i] == -1)
				{
					continue;
				}
				SoundCanvas.setChannelVolume(i, channelVolumes[i]);
			}
		}
		if (volumeSupported && volume != 100)
		{
			SoundCanvas.setVolume(volume);
		}
		if (tempoSupported)
		{
			SoundCanvas.setTempo(tempo);
		}
	}

	public static void releasePending()
	{
		SoundCanvas.closePlayer(pendingPlayer);
		pendingPlayer = null;
	}

	/**
	 * Changes whether the current MIDlet is running in full-screen mode.
	 * 
	 * @param fullScreen
	 *            whether full-screen mode should be enabled
	 */
	public static void setFullScreen(boolean fullScreen)
	{
		instance.setFullScreenMode(fullScreen);
		
		if (fullScreen)
		{
			// Skip the next showNotify call.
			windowed = false;
			skipShowNotify = true;
			GameMidlet.showCanvas(instance);
		} else
		{
			windowed = true;
		}
	}

	/**
	 * Resets any pending and selected items.
	 */
	public static void clearSoftKeys()
	{
		leftItem = -1;
		leftLabel = null;
		rightItem = -1;
		rightLabel = null;
	}

	/**
	 * Returns an input stream for reading data from the given resource.
	 * 
	 * @param id
	 *            the ID of the resource desired, or -1
	 * @return an input stream for reading resource data, or null if id is -1 or the resource is
	 *         absent in this language
	 */
	public static DataInputStream openResourceStream(int id)
	{
		DataInputStream result = null;
		if (id != -1)
		{
			// loadResource returns null when the localizer maps the ID to -1, and there is no
			// stream then.
			byte[] data = SoundCanvas.loadResource(id);
			if (data != null)
			{
				result = new DataInputStream(new ByteArrayInputStream(data));
			}
		}
		return result;
	}

	private static void updateRateControl()
	{
		if (currentPlayer != null)
		{
			rateControl = (RateControl) currentPlayer.getControl("RateControl");
		} else
		{
			rateControl = null;
		}
	}

	/**
	 * Sets the MIDlet that receives events, creating the canvas if needed.
	 * 
	 * @param midlet
	 *            the MIDlet
	 */
	public static void setMidlet(GameMidlet midlet)
	{
		if (instance == null)
		{
			instance = new SoundCanvas();
		}
		SoundCanvas.midlet = midlet;
	}

	/**
	 * Breaks the given string into lines that fit the given width.
	 * <p>
	 * This method breaks at spaces and at newlines written as the literal string "\\n".
	 * 
	 * @param text
	 *            the string to break apart
	 * @param wrapAt
	 *            the number of pixels to wrap lines at
	 * @param font
	 *            the font used to draw the line, for width calculations
	 * @return the array of lines
	 */
	private static String[] wrapText(String text, int wrapAt, Font font)
	{
		// Lines break at a space where possible, otherwise mid-word, and always at each
		// two-character "\\n" marker. An empty input yields one empty line.
		int breakStart = 0;
		int breakEnd = 0;
		int stringLength = text.length();
		
		Vector output = new Vector();
		
		if (text.length() == 0)
		{
			output.addElement(text);
		}
		
		while (breakEnd < stringLength)
		{
			// Find the next newline.
			breakEnd = text.indexOf("\\n", breakStart);
			if (breakEnd == -1)
			{
				breakEnd = stringLength;
			}
			
			boolean eol = false;
			while (!eol)
			{
				int currentWidth = 0;
				int lineEnd;
				int i = breakStart;
				int wordBreak = -1;
				// Stops once the accumulated width reaches wrapAt, so the last character counted
				// may overrun the width.
				while (currentWidth < wrapAt && i < breakEnd)
				{
					char c = text.charAt(i);
					currentWidth += font.charWidth(c);
					i++;
					if (c == ' ')
					{
						wordBreak = i;
					}
				}
				
				// The rest of the segment fits, so this is the final line before the marker or the
				// end of the text.
				if (i == breakEnd && currentWidth <= wrapAt)
				{
					lineEnd = i;
					eol = true;
				} else
				{
					if (wordBreak != -1)
					{
						// Cuts just before the last space seen. The space is then skipped below.
						lineEnd = wordBreak - 1;
					} else
					{
						// No space was found, so the character that overran the width moves to the
						// next line.
						lineEnd = i - 1;
					}
				}
				
				// Add the part we found.
				output.addElement(text.substring(breakStart, lineEnd));
				
				// Past the last line of the text the outer loop ends anyway, so the two-character
				// skip applies only at a real marker.
				if (eol && lineEnd < stringLength)
				{
					// Skip past the two characters of the newline marker.
					breakStart = lineEnd + 2;
				} else if (wordBreak != -1)
				{
					// Skip past space;
					breakStart = lineEnd + 1;
				} else
				{
					breakStart = lineEnd;
				}
			}
		}
		
		String[] array = new String[output.size()];
		for (int i = 0; i < array.length; i++)
		{
			array[i] = (String) output.elementAt(i);
		}
		return array;
	}

	public final void pointerReleased(int x, int y)
	{
		if (showingText)
		{
			return;
		}
		try
		{
			midlet.handlePointer(x, y, 1);
		} catch (Exception eventException)
		{
		}
	}

	/**
	 * Starts playing the given sound if sound is on and not locked.
	 * 
	 * @param soundID
	 *            the ID of the sound resource desired
	 * @param loopCount
	 *            the loop count given to the player
	 */
	public static void playSound(int soundID, int loopCount)
	{
		if (soundLocked)
		{
			return;
		}
		
		// Any previous player is always closed before the new one starts, so at most one sound
		// plays at once.
		if (soundOn != 0 && soundID != -1)
		{
			// Sticky settings are reset before the new player exists and reapplied after it
			// starts, so each sound begins from defaults unless they are changed again.
			SoundCanvas.resetSettings();
			
			// Release any pending player.
			SoundCanvas.releasePending();
			
			// Make sure the current sound is cleared.
			SoundCanvas.stopSound();
			
			SoundCanvas.loopCount = loopCount;
			// startPlayer may return null or a player that failed to start, so currentPlayer can
			// be null while currentSoundID is set.
			currentPlayer = SoundCanvas.startPlayer(soundID, loopCount);
			SoundCanvas.reapplySettings();
			currentSoundID = soundID;
		}
	}

	/**
	 * Returns the width of the canvas.
	 * 
	 * @return the number of pixels in the x dimension
	 */
	public static int getCanvasWidth()
	{
		return instance.getWidth();
	}

	/**
	 * Returns a 4-byte, big-endian integer from the given resource offset.
	 * 
	 * @param offset
	 *            an offset (in the current resource)
	 * @return an integer value
	 */
	private static int readInt(int offset)
	{
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
				| (data[offset + 3] & 0xFF);
	}

	/**
	 * Returns the number key matching the game action of the given key, or of the soft key.
	 * 
	 * @param keyCode
	 *            the key code to check; -6 is the left soft key
	 * @return the matching key code or 0
	 */
	public static int gameActionToKey(int keyCode)
	{
		int key = 0;
		
		// The left soft key maps to '*' (42).
		if (keyCode == -6)
		{
			return Canvas.KEY_STAR;
		}
		
		int gameAction = 0;
		try
		{
			gameAction = instance.getGameAction(keyCode);
		} catch (Exception t)
		{
		}
		
		if (gameAction != 0)
		{
			// The MIDP game actions FIRE, UP, DOWN, LEFT and RIGHT map to the keypad digits 5, 2,
			// 8, 4 and 6. Any other action gives 0.
			if (gameAction == Canvas.FIRE)
			{
				key = Canvas.KEY_NUM5;
			} else if (gameAction == Canvas.UP)
			{
				key = Canvas.KEY_NUM2;
			} else if (gameAction == Canvas.DOWN)
			{
				key = Canvas.KEY_NUM8;
			} else if (gameAction == Canvas.LEFT)
			{
				key = Canvas.KEY_NUM4;
			} else if (gameAction == Canvas.RIGHT)
			{
				key = Canvas.KEY_NUM6;
			}
		}
		
		return key;
	}

	/**
	 * Returns the current language index.
	 * 
	 * @return the index of the current language
	 */
	public static int getLanguageIndex()
	{
		return language;
	}

	/**
	 * Loads all the required game data, including application properties that override defaults.
	 */
	public static void loadGameData()
	{
		GameMidlet.prepareStorageAccess();
		// Indexes 0 to 23 hold the values numbered 1 to 24.
		appStrings = new String[24];
		
		// Read in the default values and allow the application properties to override them if available.
		try
		{
			InputStream _stream = instance.getClass().getResourceAsStream("p");
			if (_stream != null)
			{
				DataInputStream stream = new DataInputStream(_stream);
				try
				{
					while (true)
					{
						// Each entry is a one-based index byte followed by a UTF string. The list
						// ends at end of file.
						appStrings[stream.readByte() - 1] = stream.readUTF();
					}
				} catch (EOFException e)
				{
					stream.close();
				}
			}
		} catch (Exception ioException)
		{
		}
		
		// Overwrite the string values with application properties where present.
		for (int i = 1; i <= 24; i++)
		{
			// Application properties "DCHOC-1" to "DCHOC-24" override the matching entries.
			String rawValue = GameMidlet.getInstance().getAppProperty("DCHOC-" + i);
			if (rawValue != null)
			{
				appStrings[i - 1] = rawValue;
			}
		}
		
		resourceTable = new Hashtable();
		stringTable = new Hashtable();
		int languageID = 0;
		Vector languageData = new Vector();
		// Languages are counted by probing for the files "l<n>_0". Language 0 is read without a
		// probe, and the loop stops at the first missing file.
		while (true)
		{
			SoundCanvas.setLanguage(languageID);
			
			// Collect the strings of each language while counting the languages.
			languageData.addElement(SoundCanvas.getString(0));
			languageData.addElement(SoundCanvas.getString(1));
			languageData.addElement(SoundCanvas.getString(3));
			languageID += 1;
			
			if (!SoundCanvas.loadResourceFile("l" + languageID + "_0"))
			{
				break;
			}
		}
		
		languageTable = new String[languageID][2];
		languageCodes = new String[languageID];
		int index = 0;
		int defaultLanguage = 0;
		for (int i = 0; i < languageID; i++)
		{
			languageTable[i][0] = (String) languageData.elementAt(index++);
			languageCodes[i] = (String) languageData.elementAt(index++);
			// Application string 7 picks the starting language by its code. Without a match,
			// language 0 is used.
			if (languageCodes[i].equals(appStrings[6]))
			{
				defaultLanguage = i;
			}
			languageTable[i][1] = (String) languageData.elementAt(index++);
		}
		
		SoundCanvas.setLanguage(defaultLanguage);
		
		localizer = new Hashtable();
		
		// Load localization data.
		try
		{
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(SoundCanvas.loadResource(0x8004E)));
			try
			{
				while (true)
				{
					String languageCode = stream.readUTF();
					// A "void" entry turns localization off completely, even for pairs read before
					// it.
					if ("void".equals(languageCode))
					{
						localizer = null;
						break;
					}
					
					int originalID = stream.readInt();
					int localizedID = stream.readInt();
					
					// Entries are read as pairs of ints until end of stream.
					localizer.put(languageCode + originalID, new Integer(localizedID));
				}
			} catch (EOFException e)
			{
			}
			stream.close();
		} catch (Exception ioException)
		{
		}
		
		// Initialize components.
		items = new Hashtable();
		leftItem = -1;
		rightItem = -1;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Font height plus 10 pixels of padding above and below and 2 more.
		softKeyHeight = font.getHeight() + 10 + 10 + 2;
		graphics = instance.getGraphics();
	}

	/**
	 * Creates and returns a new player that sends events to this canvas.
	 * 
	 * @param sound_id
	 *            a valid sound resource ID
	 * @return the new player, or null if there was an error
	 */
	private static Player createPlayer(int sound_id)
	{
		try
		{
			Player player = Manager.createPlayer(new ByteArrayInputStream(SoundCanvas.loadResource(sound_id)),
					sound_formats[SoundCanvas.getSoundType()]);
			player.addPlayerListener(instance);
			return player;
		} catch (Exception exception)
		{
		}
		return null;
	}

	/**
	 * Updates the display.
	 */
	public static void updateLayout()
	{
		// Show a text screen instead of the game while the canvas is wider than tall.
		if (layoutWidth == 0 && layoutHeight == 0)
		{
			layoutWidth = SoundCanvas.getCanvasWidth();
			layoutHeight = SoundCanvas.getGameHeight() + softKeyHeight;
			// The first call records the size. A canvas wider than tall shows the text screen
			// instead of the game.
			if (layoutWidth > layoutHeight)
			{
				midlet.setLayout(0);
				strings = SoundCanvas.wrapText(SoundCanvas.formatString(SoundCanvas.getString(322), new String[]
				{
					SoundCanvas.getString(56)
				}), layoutWidth - layoutWidth / 6, font);
				showingText = true;
			}
		} else if (layoutWidth != SoundCanvas.getCanvasWidth() || layoutHeight != SoundCanvas.getGameHeight() + softKeyHeight)
		{
			layoutWidth = SoundCanvas.getCanvasWidth();
			layoutHeight = SoundCanvas.getGameHeight() + softKeyHeight;
			if (layoutWidth > layoutHeight)
			{
				midlet.setLayout(0);
				midlet.setSuspended(true);
				strings = SoundCanvas.wrapText(SoundCanvas.formatString(SoundCanvas.getString(322), new String[]
				{
					SoundCanvas.getString(56)
				}), layoutWidth - layoutWidth / 6, font);
				showingText = true;
			} else
			{
				midlet.setLayout(1);
				midlet.setSuspended(false);
				showingText = false;
			}
		}
		
		if (showingText)
		{
			SoundCanvas.drawTextScreen(graphics);
		} else
		{
			midlet.draw(graphics);
			SoundCanvas.drawSoftKeys(graphics);
		}
		
		instance.flushGraphics();
	}

	/**
	 * Sets whether record stores are locked within the game.
	 * 
	 * @param allowed
	 *            false to lock record stores, true to unlock them
	 */
	public static void setSaveAllowed(boolean allowed)
	{
		// The argument is the inverse of the stored flag: passing true clears the lock.
		lock = !allowed;
	}

	/**
	 * Reads the single record from the record store with the given name.
	 * 
	 * @param name
	 *            the unique name of the store
	 * @return the byte array corresponding to that data, or null if no data was read
	 */
	public static byte[] readRecord(String name)
	{
		GameMidlet.prepareStorageAccess();
		
		byte[] result = null;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, false);
			// Each store holds a single record, ID 1, because writeRecord recreates the store
			// before adding it.
			result = store.getRecord(1);
		} catch (Exception exception)
		{
		}
		closeStore(store);
		return result;
	}

	/**
	 * Returns the table of language strings.
	 * 
	 * @return two strings for each language
	 */
	public static String[][] getLanguageTable()
	{
		return languageTable;
	}

	/**
	 * Registers the given item for the softkeys.
	 * 
	 * @param itemID
	 *            have a valid ID
	 * @param label
	 *            the string ID of the label of the button
	 * @param mode
	 *            the item's priority mode
	 */
	public static void setItem(int itemID, int label, int mode)
	{
		// The label ID, resolved text and mode are stored under the same item ID with different
		// top-byte flags.
		items.put(new Integer(0x00000000 | itemID), new Integer(label));
		items.put(new Integer(0x01000000 | itemID), SoundCanvas.getString(label));
		items.put(new Integer(0x03000000 | itemID), new Integer(mode));
	}

	/**
	 * Reads the data from the resource with the given index.
	 * 
	 * @param index
	 *            the index of the data desired
	 * @return a newly-allocated array containing the data
	 */
	private static byte[] readBlock(int index)
	{
		int fileSize = data.length;
		// The table count is at byte 4, and four-byte offsets from the file start begin at byte 8.
		// An entry ends where the next one starts, and the last entry ends at the end of the file.
		int tableEntries = SoundCanvas.readInt(4);
		int offset = SoundCanvas.readInt(8 + index * 4);
		int length;
		if (index == tableEntries - 1)
		{
			length = fileSize - offset;
		} else
		{
			length = SoundCanvas.readInt(8 + index * 4 + 4) - offset;
		}
		
		byte[] result = new byte[length];
		System.arraycopy(data, offset, result, 0, length);
		return result;
	}

	/**
	 * Sets whether sound is enabled.
	 * 
	 * @param on
	 *            non-zero for on, 0 for off
	 */
	public static void setSoundOn(int on)
	{
		SoundCanvas.soundOn = on;
		if (SoundCanvas.soundOn == 0)
		{
			stopSound();
		} else
		{
			// Closes the player and starts the current sound again from the beginning, unless
			// sound is locked.
			SoundCanvas.closePlayer(currentPlayer);
			SoundCanvas.restartSound();
		}
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
	}

	/**
	 * Starts a player with the given data if possible.
	 * 
	 * @param id
	 *            the ID of the sound resource
	 * @param loopCount
	 *            the loop count of this sound
	 * @return the player, or null if an error occured
	 */
	private static Player startPlayer(int id, int loopCount)
	{
		Player result = null;
		
		try
		{
			result = SoundCanvas.createPlayer(id);
			// Prefetching before start makes start begin playback without a further load step.
			if (result.getState() != Player.PREFETCHED)
			{
				result.prefetch();
			}
			result.setLoopCount(loopCount);
			
			// Start at half volume.
			VolumeControl vc = (VolumeControl) result.getControl("VolumeControl");
			if (vc != null)
			{
				// 50 is half of the VolumeControl range of 0 to 100. setVolume scales against this
				// same half level.
				vc.setLevel(50);
			}
			
			result.start();
		} catch (Exception e)
		{
		}
		
		return result;
	}

	/**
	 * Writes the given array to the record store with the given name.
	 * 
	 * @param name
	 *            the name to save the record under
	 * @param data
	 *            the data to save, or null to delete the record store
	 */
	public static void writeRecord(String name, byte[] data)
	{
		GameMidlet.prepareStorageAccess();
		
		if (lock)
		{
			return;
		}
		
		try
		{
			// The old store is deleted first so the new data becomes record 1, the only record
			// read back by readRecord.
			RecordStore.deleteRecordStore(name);
		} catch (Exception exception)
		{
		}
		
		if (data != null)
		{
			RecordStore store = null;
			try
			{
				store = RecordStore.openRecordStore(name, true);
				store.addRecord(data, 0, data.length);
			} catch (Exception exception)
			{
			}
			closeStore(store);
		}
	}

	/**
	 * Closes a store that was opened, also after a failed read or write, so that the next write
	 * can delete it.
	 */
	private static void closeStore(RecordStore store)
	{
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		} catch (Exception exception)
		{
		}
	}

	public final void keyPressed(int key)
	{
		SoundCanvas.setPauseState(3);
		
		if (showingText)
		{
			return;
		}
		
		pressedTop++;
		// The held-key stack grows by one slot at a time when more keys are down than it can hold.
		if (pressedTop >= pressedKeys.length)
		{
			int[] oldStack = pressedKeys;
			pressedKeys = new int[oldStack.length + 1];
			System.arraycopy(oldStack, 0, SoundCanvas.pressedKeys, 0, oldStack.length);
		}
		pressedKeys[pressedTop] = key;
		if (key == -6)
		{
			if (leftItem != -1)
			{
				midlet.handleInput(leftItem, 3);
			}
		} else if (key == -7)
		{
			if (rightItem != -1)
			{
				midlet.handleInput(rightItem, 3);
			}
		} else
		{
			midlet.handleInput(key, 0);
		}
	}

	/**
	 * Sets the play mode.
	 * 
	 * @param mode
	 *            the play mode; 0 releases the pending player
	 */
	public static void setPlayMode(int mode)
	{
		SoundCanvas.playMode = mode;
		if (SoundCanvas.playMode == 0)
		{
			releasePending();
		}
	}

	/**
	 * Returns the soft button label at the given index, chosen by application string 22.
	 * 
	 * @param index
	 *            the index to look up
	 * @return the string value, or an empty string, never null
	 */
	public static String getButtonLabel(int index)
	{
		String result = null;
		
		final int tableSize = 3;
		final int schemeCount = 5;
		final int[][] labelTable = new int[tableSize][schemeCount];
		{
			// Rows are indexed by the index argument and columns by application string 22. -1
			// gives no string and -2 gives an empty one, both returned as "".
			labelTable[0][0] = -1;
			labelTable[0][1] = -2;
			labelTable[0][2] = -2;
			labelTable[0][3] = -2;
			labelTable[0][4] = -2;
			
			labelTable[1][0] = -1;
			labelTable[1][1] = -2;
			labelTable[1][2] = -2;
			labelTable[1][3] = -2;
			labelTable[1][4] = -1;
			
			labelTable[2][0] = -1;
			labelTable[2][1] = 323;
			labelTable[2][2] = -2;
			labelTable[2][3] = 324;
			labelTable[2][4] = 325;
		}
		
		String buttonOrder = SoundCanvas.getAppString(22);
		if (buttonOrder != null)
		{
			// Application string 22 must parse to 0 to 4; any other value throws.
			int scheme = Integer.parseInt(buttonOrder);
			result = SoundCanvas.getString(labelTable[index][scheme]);
			// One-character labels are treated as blank.
			if (result != null && result.length() == 1)
			{
				result = null;
			}
		}
		
		return result != null ? result : "";
	}

	public static String formatString(String source, String[] args)
	{
		try
		{
			// A single argument replaces "%U". Several arguments replace "%0U", "%1U" and so on.
			// Only the first occurrence of each key is replaced.
			if (args.length == 1)
			{
				source = SoundCanvas.replaceText(source, "%U", args[0]);
			} else
			{
				for (int i = 0; i < args.length; i++)
				{
					source = SoundCanvas.replaceText(source, "%" + i + "U", args[i]);
				}
			}
		} catch (Exception e)
		{
		}
		return source;
	}

	/**
	 * Returns the image data of the given resource.
	 * 
	 * @param id
	 *            the ID of the image resource, or -1
	 * @return the image, or null if the ID was -1 or localized to -1
	 */
	public static Image loadImage(int id)
	{
		Image result = null;
		
		if (id != -1)
		{
			// Localizer.
			if (localizer != null)
			{
				Integer value = (Integer) localizer.get(SoundCanvas.getLanguageCode() + id);
				if (value != null)
				{
					id = value.intValue();
					if (id == -1)
					{
						return null;
					}
				}
			}
			
			// Check the cache.
			result = (Image) resourceTable.get(new Integer(id));
			if (result == null)
			{
				// Images share the resource cache with raw bytes but are keyed by the same ID.
				// Once an ID is cached as an Image, loadResource for that ID would get an Image
				// back.
				byte[] data = SoundCanvas.loadResource(id);
				result = Image.createImage(data, 0, data.length);
				resourceTable.put(new Integer(id), result);
			}
		}
		
		return result;
	}

	/**
	 * Returns a string value.
	 * 
	 * @param id
	 *            the ID of the string to return
	 * @return the string data, unless the passed in value was -1, in which case null is
	 *         returned; if -2, an empty string is returned
	 */
	public static String getString(int id)
	{
		String result = null;
		
		if (id == -1)
		{
			return null;
		}
		
		if (id == -2)
		{
			return "";
		}
		
		// Check the cache first.
		result = (String) stringTable.get(new Integer(id));
		if (result == null)
		{
			try
			{
				// Load the data from the file.
				// Look up the resource mapping
				int resourceIndex = id >>> 16;
				int entryID = id & 0xFFFF;
				// The current language selects the file "l<language>_<n>". setLanguage clears this
				// cache so strings reload in the new language.
				SoundCanvas.loadResourceFile("l" + language + "_" + resourceIndex);
				
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(SoundCanvas.readBlock(entryID)));
				// Each string block holds one UTF string. A failed read leaves the result null and
				// uncached, so the next call retries.
				result = data.readUTF();
				data.close();
			} catch (Exception exception)
			{
			}
			if (result != null)
			{
				stringTable.put(new Integer(id), result);
			}
		}
		
		return result;
	}

	/**
	 * Returns the height of the band reserved below the game area, which callers subtract before
	 * centring.
	 * 
	 * @return always 0
	 */
	public static int getBarHeight()
	{
		return 0;
	}

	/**
	 * Returns the index into the list of sound formats.
	 * 
	 * @return always 0, the MIDI format
	 */
	private static int getSoundType()
	{
		return 0;
	}

	/**
	 * Sets the new language, used in the next resource load.
	 * 
	 * @param newLanguage
	 *            the new language index
	 */
	public static void setLanguage(int newLanguage)
	{
		language = newLanguage;
		stringTable.clear();
	}

	private static void restartSound()
	{
		if (soundLocked)
		{
			return;
		}
		
		// Does nothing if no sound was playing, so turning sound on does not start a sound by
		// itself.
		if (soundOn != 0 && currentPlayer != null)
		{
			currentPlayer = SoundCanvas.startPlayer(currentSoundID, loopCount);
		}
	}

	/**
	 * Writes the given array to the record store with the given name, even when locked if the
	 * access flag is 1.
	 * 
	 * @param name
	 *            the name to save the record under
	 * @param data
	 *            the data to save, or null to delete the record store
	 * @param access
	 *            1 to write even while record stores are locked
	 */
	public static void writeRecordWithFlag(String name, byte[] data, int access)
	{
		GameMidlet.prepareStorageAccess();
		
		// Writes with access flag 1 go through even while stores are locked.
		if (lock && access != 1)
		{
			return;
		}
		
		try
		{
			RecordStore.deleteRecordStore(name);
		} catch (Exception exception)
		{
		}
		
		if (data != null)
		{
			RecordStore store = null;
			try
			{
				store = RecordStore.openRecordStore(name, true);
				store.addRecord(data, 0, data.length);
			} catch (Exception exception)
			{
			}
			closeStore(store);
		}
	}

	/**
	 * Puts the given item on one of the software buttons.
	 * 
	 * @param itemID
	 *            the identifier of the item
	 * @param mode
	 *            0 to place by priority, 1 for the left button, other values for the right button
	 */
	public static void updateSoftKey(int itemID, int mode)
	{
		// Priorities 0 and 1 go to the left slot, others to the right; an item
		// displaced by priority is placed again on the other side.
		String name = (String) items.get(new Integer(0x01000000 | itemID));
		int priority = ((Integer) items.get(new Integer(0x03000000 | itemID))).intValue();
		
		boolean left = true;
		int removingID = -1;
		// Priorities 0 and 1 compete for the left slot, where a lower priority wins. Others take
		// the right slot when it is empty or the new priority is higher. A left item that loses
		// falls to the right.
		if (mode == 0)
		{
			if (priority != 0 && priority != 1)
			{
				if (rightItem == -1)
				{
					left = false;
				} else if (priority > rightPriority)
				{
					// Replace what is currently in the right slot.
					removingID = rightItem;
					left = false;
				}
			} else if (leftItem != -1)
			{
				if (priority < leftPriority)
				{
					// Replace what is currently in the left slot.
					removingID = leftItem;
				} else
				{
					left = false;
				}
			}
			
			if (removingID != -1)
			{
				// Both slots are cleared before the displaced item is placed again. Mode 3 sends
				// it right and mode 1 sends it left, so the item being placed is then written into
				// its own slot.
				clearSoftKeys();
				if (left)
				{
					updateSoftKey(removingID, 3);
				} else
				{
					updateSoftKey(removingID, 1);
				}
			}
		} else if (mode != 1)
		{
			left = false;
		}
		
		if (left)
		{
			leftItem = itemID;
			leftLabel = name;
			leftPriority = priority;
		} else
		{
			rightItem = itemID;
			rightLabel = name;
			rightPriority = priority;
		}
	}

	/**
	 * Sets the volume to the given level if possible.
	 * 
	 * @param volume
	 *            the volume as a percentage of half the full level
	 */
	private static void setVolume(int volume)
	{
		if (currentPlayer == null)
		{
			return;
		}
		
		VolumeControl control = (VolumeControl) currentPlayer.getControl("VolumeControl");
		if (control == null)
		{
			return;
		}
		
		// Scaled against half the full level: 100 gives 50, and the reset value 127 gives 63.
		control.setLevel(50 * volume / 100);
		SoundCanvas.volume = volume;
	}

	/**
	 * Resets all sticky settings used by the last sound played.
	 */
	private static void resetSettings()
	{
		// Set all sticky settings to their defaults, indicating they are unset.
		if (midiSupported)
		{
			// 16 entries, one per MIDI channel.
			channelVolumes = new int[16];
			for (int i = 0; i < channelVolumes.length; i++)
			{
				channelVolumes[i] = -1;
			}
		}
		if (volumeSupported)
		{
			volume = 127;
		}
		if (tempoSupported)
		{
			tempo = 10;
		}
	}

	/**
	 * Receives player events; nothing is done with them.
	 * 
	 * @param player
	 *            the player from which the event is being sent
	 * @param event
	 *            the event being sent
	 * @param eventData
	 *            additional data about the event as an object
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
	{
	}

	/**
	 * Get the minimum tempo rate.
	 * 
	 * @return the player's minimum rate, or 100000 if no rate control is available
	 */
	private static int getMinRate()
	{
		if (currentPlayer != null)
		{
			updateRateControl();
			if (rateControl != null)
			{
				return rateControl.getMinRate();
			}
		}
		return 100000;
	}

	/**
	 * Helper method for formatString().
	 * 
	 * @param source
	 *            the string to search
	 * @param key
	 *            the key to search for
	 * @param value
	 *            the replacement value
	 * @return the newly formatted string
	 */
	private static String replaceText(String source, String key, String value)
	{
		int keyIndex = source.indexOf(key);
		if (keyIndex >= 0)
		{
			// Replaces only the first occurrence of the key.
			return source.substring(0, keyIndex) + value + source.substring(keyIndex + key.length());
		}
		return source;
	}

	/**
	 * Returns the height of the canvas, excluding softkey space.
	 * 
	 * @return the number of pixels for the game dimension
	 */
	public static int getGameHeight()
	{
		return instance.getHeight() - softKeyHeight;
	}

	/** Returns the height of the canvas, including softkey space. */
	public static int getScreenHeight()
	{
		return instance.getHeight();
	}

	/** Returns the height of the softkey line. */
	public static int getSoftkeyBarHeight()
	{
		return softKeyHeight;
	}

	/**
	 * Closes the given player if possible.
	 * 
	 * @param player
	 *            null, an open player object, or a closed player object
	 */
	private static void closePlayer(Player player)
	{
		if (player != null)
		{
			try
			{
				player.close();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns the current language code.
	 * 
	 * @return the code of the current language
	 */
	private static String getLanguageCode()
	{
		return languageCodes[language];
	}

	public final void showNotify()
	{
		if (skipShowNotify)
		{
			skipShowNotify = false;
			return;
		}
		
		try
		{
			midlet.startApp();
		} catch (Throwable exception)
		{
		}
	}

	/**
	 * Draws the soft key labels.
	 * 
	 * @param g
	 *            the graphics context to use
	 */
	private static void drawSoftKeys(Graphics g)
	{
		final int labelPadding = 10;
		final int outlineOffset = 1;
		final int canvasWidth = SoundCanvas.getCanvasWidth();
		
		// Labels sit 10 pixels above the bottom of the canvas and are drawn with a bottom anchor.
		int labelBottom = SoundCanvas.getGameHeight() + softKeyHeight - 10;
		
		g.setClip(0, 0, SoundCanvas.getCanvasWidth(), SoundCanvas.getGameHeight() + softKeyHeight);
		
		// Clear the soft key background.
		g.setColor(0xFFFFFF);
		g.fillRect(0, SoundCanvas.getGameHeight(), SoundCanvas.getCanvasWidth(), softKeyHeight);
		
		// Plot the soft keys.
		g.setFont(font);
		
		if (leftItem != -1)
		{
			final int x = labelPadding;
			final int y = labelBottom - outlineOffset;
			
			g.setColor(0);
			// Four black copies offset by one pixel form the outline. The white copy drawn last
			// sits at their centre.
			g.drawString(leftLabel, x, y, Graphics.LEFT | Graphics.BOTTOM);
			
			// Draw a dark outline, then the label on top.
			g.drawString(leftLabel, x + outlineOffset, y - outlineOffset, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(leftLabel, x + 2 * outlineOffset, y, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(leftLabel, x + outlineOffset, y + outlineOffset, Graphics.LEFT | Graphics.BOTTOM);
			
			g.setColor(0xFFFFFF);
			g.drawString(leftLabel, x + outlineOffset, y, Graphics.LEFT | Graphics.BOTTOM);
		}
		
		if (rightItem != -1)
		{
			final int x = canvasWidth - labelPadding;
			final int y = labelBottom - outlineOffset;
			
			g.setColor(0);
			g.drawString(rightLabel, x - outlineOffset, y, Graphics.RIGHT | Graphics.BOTTOM);
			
			// Draw a dark outline, then the label on top.
			g.drawString(rightLabel, x, y - outlineOffset, Graphics.RIGHT | Graphics.BOTTOM);
			g.drawString(rightLabel, x + outlineOffset, y, Graphics.RIGHT | Graphics.BOTTOM);
			g.drawString(rightLabel, x, y + outlineOffset, Graphics.RIGHT | Graphics.BOTTOM);
			
			g.setColor(0xFFFFFF);
			g.drawString(rightLabel, x, y, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Returns the application string identified by the given index.
	 * 
	 * @param index
	 *            an index from 1 to 24, inclusive
	 * @return the string, or null if none was given
	 */
	public static String getAppString(int index)
	{
		return appStrings[index - 1];
	}

	/**
	 * Get the maximum tempo rate.
	 * 
	 * @return the player's maximum rate, or 100000 if no rate control is available
	 */
	private static int getMaxRate()
	{
		if (currentPlayer != null)
		{
			updateRateControl();
			if (rateControl != null)
			{
				return rateControl.getMaxRate();
			}
		}
		return 100000;
	}

	/**
	 * Returns the settings for this game.
	 * 
	 * @return the settings object, created on first use
	 */
	public static Settings getSettings()
	{
		if (settings == null)
		{
			settings = new Settings();
		}
		return settings;
	}
}

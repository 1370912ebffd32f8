/*
 * Holds the game's shared resources in static state: the string table read by loadAll, two lazily
 * filled image caches, the sound flag, and a player name and session token kept in a RecordStore.
 * loadAll must run before any text accessor, because those read fixed entries of strings and split
 * some of them at '|'. loadImage and loadBackdrop both read /n.png but keep separate caches, so
 * one index can be loaded into both. setPlayerName and setSessionToken each rewrite both records
 * through save.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's resources and settings: one string table (/strings.txt, line n is entry n), images
 * by index (/n.png; 0 to 5 are backdrops), the sound setting, and the player's name and session
 * token kept in a RecordStore.
 */
public final class Assets
{
	public static String[] strings;

	/** Entries that hold several lines or paragraphs, split at '|'. */
	private static final int ABOUT = 63, SCORING = 64, SPEED = 65, STAGES = 66, OBSTACLES = 67;

	private static final String STORE = "player";
	/**
	 * Slots by resource index, so loadImage accepts only 0 to 39 and throws
	 * ArrayIndexOutOfBoundsException for anything else.
	 */
	private static final Image[] images = new Image[40];
	private static final Image[] backdrops = new Image[6];
	private static boolean soundOn;
	private static String playerName = "";
	private static String sessionToken = "";

	/**
	 * Reads the saved name and token; a phone without them keeps both empty.
	 */
	public static void initAssets()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, true);

			// Record 1 holds the name and record 2 the token, because save adds them in that order
			// the first time.
			if (store.getNumRecords() >= 2)
			{
				playerName = new String(store.getRecord(1), "UTF-8");
				sessionToken = new String(store.getRecord(2), "UTF-8");
			}

			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void loadAll() throws IOException
	{
		InputStream stream = Assets.class.getResourceAsStream("/strings.txt");

		if (stream == null)
			throw new IOException("/strings.txt");

		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		Vector entries = new Vector();
		StringBuffer entry = new StringBuffer();
		int c;

		// Each '\n' closes one entry and every '\r' is dropped, so CRLF and LF files give the same
		// entries; text after the last newline is never stored.
		while ((c = reader.read()) != -1)
		{
			if (c == '\n')
			{
				entries.addElement(entry.toString());
				entry.setLength(0);
			}
			else if (c != '\r')
				entry.append((char) c);
		}

		reader.close();
		strings = new String[entries.size()];
		entries.copyInto(strings);
	}

	/**
	 * Called on every scene change: the backdrops belong to the scene that is left.
	 */
	public static void releaseLevel()
	{
		unloadBackdrops();
	}

	public static boolean isSoundOn()
	{
		return soundOn;
	}

	public static void setSoundOn(boolean on)
	{
		soundOn = on;
	}

	public static String getDeviceId()
	{
		String platform = System.getProperty("microedition.platform");
		return platform == null ? "" : platform;
	}

	public static String getSavedName()
	{
		return playerName;
	}

	public static void setPlayerName(String name)
	{
		playerName = name;
		save();
	}

	public static void setSessionToken(String token)
	{
		sessionToken = token;
		save();
	}

	private static void save()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			byte[] name = playerName.getBytes("UTF-8");
			byte[] token = sessionToken.getBytes("UTF-8");

			// On the first save both records are added, name first, so they receive the IDs 1 and
			// 2 that initAssets reads back.
			if (store.getNumRecords() < 2)
			{
				store.addRecord(name, 0, name.length);
				store.addRecord(token, 0, token.length);
			}
			else
			{
				store.setRecord(1, name, 0, name.length);
				store.setRecord(2, token, 0, token.length);
			}

			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static Image loadImage(int index)
	{
		// The file is read only on the first request or after unloadImages has cleared the slot;
		// later calls return the same Image.
		if (images[index] == null)
			images[index] = createImage(index);

		return images[index];
	}

	/**
	 * Index 0 is the splash, 1 to 5 the stage backdrops.
	 */
	public static Image loadBackdrop(int index)
	{
		if (backdrops[index] == null)
			backdrops[index] = createImage(index);

		return backdrops[index];
	}

	private static Image createImage(int index)
	{
		try
		{
			return Image.createImage("/" + index + ".png");
		}
		catch (IOException e)
		{
			// A missing or unreadable image becomes an unchecked exception naming the path, so
			// callers need no try block.
			throw new RuntimeException("/" + index + ".png");
		}
	}

	public static void unloadImages()
	{
		for (int i = 0; i < images.length; i++)
			images[i] = null;
	}

	public static void unloadBackdrops()
	{
		for (int i = 0; i < backdrops.length; i++)
			backdrops[i] = null;
	}

	public static void drawRegion(Graphics graphics, Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor)
	{
		graphics.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
	}

	/**
	 * Six digits, zero-padded: the score never goes higher.
	 */
	public static String formatScore(int score)
	{
		String digits = String.valueOf(score);

		// For example, 42 becomes 000042, while a value with six or more digits is returned as it
		// is.
		while (digits.length() < 6)
			digits = "0" + digits;

		return digits;
	}

	public static String[] aboutLines()
	{
		return split(strings[ABOUT]);
	}

	public static String[] scoringHelp()
	{
		return split(strings[SCORING]);
	}

	public static String[] speedHelp()
	{
		return split(strings[SPEED]);
	}

	public static String[] stagesHelp()
	{
		return split(strings[STAGES]);
	}

	/**
	 * The help text of obstacle 0 to 5.
	 */
	public static String obstacleHelp(int obstacle)
	{
		// The six obstacle texts are consecutive entries, so obstacle 0 reads entry 67 and
		// obstacle 5 reads entry 72.
		return strings[OBSTACLES + obstacle];
	}

	private static String[] split(String entry)
	{
		Vector parts = new Vector();
		int start = 0;
		int end;

		// For example, "a|b|" gives "a", "b" and an empty last part, and an entry without '|'
		// gives one part holding the whole entry.
		while ((end = entry.indexOf('|', start)) >= 0)
		{
			parts.addElement(entry.substring(start, end));
			start = end + 1;
		}

		parts.addElement(entry.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}

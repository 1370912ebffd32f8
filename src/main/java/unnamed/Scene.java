package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the two scenes that GameView drives, and the text helpers they share. A scene may load
 * on its own worker thread (startThread); GameView paints renderTransition until it ends.
 */
public abstract class Scene implements Runnable
{
	public boolean busy;
	public int action;
	public boolean threaded;
	public Thread worker;
	public int spinFrame;
	protected boolean loading;
	protected int sceneId;
	protected int lock;

	/**
	 * Font 0 is the bold title font, 1 the small body font and 2 the bold small HUD font. Each
	 * draws in its own colour: 0 and 2 on dark backgrounds, 1 on the light panels.
	 */
	private static final int[] FONT_STYLES = { Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD };
	private static final int[] FONT_SIZES = { Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_SMALL };
	private static final int[] FONT_COLORS = { 0xffffff, 0x000000, 0xffffff };
	private static final Font[] fonts = new Font[3];

	public abstract void handleAction(int action, int value);

	public abstract void updateScene();

	public abstract void paintScene(Graphics graphics);

	public abstract void disposeScene();

	public abstract void resumeScene();

	public void run()
	{
	}

	/**
	 * Drawn instead of the scene while its worker loads: four dots, the one at spinFrame lit.
	 */
	public void renderTransition(Graphics graphics)
	{
		clearScreen(graphics, 0);

		for (int i = 0; i < 4; i++)
		{
			graphics.setColor(i == spinFrame ? 0xffffff : 0x555555);
			graphics.fillRect(43 + i * 12, 85, 6, 6);
		}
	}

	protected final void startThread()
	{
		threaded = true;
		worker = new Thread(this);
		worker.start();
	}

	protected final void setLock(int lock)
	{
		this.lock = lock;
	}

	/**
	 * Restarts the loading spinner at the given frame.
	 */
	protected final void setBusy(int frame)
	{
		spinFrame = frame % 4;
	}

	/**
	 * A released font still draws: it is only no longer kept loaded.
	 */
	private static Font font(int id)
	{
		if (fonts[id] != null)
			return fonts[id];

		return Font.getFont(Font.FACE_PROPORTIONAL, FONT_STYLES[id], FONT_SIZES[id]);
	}

	public static void loadFont(int id)
	{
		fonts[id] = font(id);
	}

	public static void releaseFont(int id)
	{
		fonts[id] = null;
	}

	public static boolean isFontLoaded(int id)
	{
		return fonts[id] != null;
	}

	public static int fontHeight(int id)
	{
		return font(id).getHeight();
	}

	public static int fontLeading(int id)
	{
		return 0;
	}

	public static int charWidth(int id, char c)
	{
		return font(id).charWidth(c);
	}

	public static int textWidth(int id, String text)
	{
		return font(id).stringWidth(text);
	}

	/**
	 * Text cannot be anchored at VCENTER in MIDP, so that anchor is turned into TOP half a line
	 * higher.
	 */
	public static void drawText(int id, String text, int x, int y, int anchor, Graphics graphics)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= fontHeight(id) / 2;
		}

		graphics.setFont(font(id));
		graphics.setColor(FONT_COLORS[id]);
		graphics.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * Draws up to count lines from start, one line height apart; a shorter text simply ends.
	 */
	public static void drawTextLines(int id, String[] lines, int x, int y, int start, int count, int anchor, Graphics graphics)
	{
		for (int i = start; i < start + count && i < lines.length; i++)
		{
			drawText(id, lines[i], x, y, anchor, graphics);
			y += fontHeight(id) + fontLeading(id);
		}
	}

	/**
	 * Breaks the text at spaces into lines no wider than width; a longer word keeps a line of its
	 * own.
	 */
	public static String[] wrapText(int id, String text, int width)
	{
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;

		while (start < text.length())
		{
			int end = text.indexOf(' ', start);

			if (end < 0)
				end = text.length();

			String word = text.substring(start, end);
			start = end + 1;

			if (line.length() > 0 && textWidth(id, line.toString() + " " + word) > width)
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}

			if (line.length() > 0)
				line.append(' ');

			line.append(word);
		}

		if (line.length() > 0 || lines.isEmpty())
			lines.addElement(line.toString());

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static void clearScreen(Graphics graphics, int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 132, 176);
	}

	public static void fillBackground(Graphics graphics, int red, int green, int blue)
	{
		graphics.setColor(red, green, blue);
		graphics.fillRect(0, 0, 132, 176);
	}
}

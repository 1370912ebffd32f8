package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A vector picture with several frames, read from a .bvg text resource: a line "frame" starts the
 * next frame, and each line "x y width height rrggbb" after it fills a rectangle in that colour.
 * Other lines are ignored.
 */
public final class BvgSprite
{
	private final Vector frames = new Vector();
	private int frame;

	public BvgSprite(String resource)
	{
		try
		{
			InputStream stream = getClass().getResourceAsStream("/" + resource);
			StringBuffer text = new StringBuffer();
			int c;

			while ((c = stream.read()) != -1)
				text.append((char) c);

			stream.close();
			parse(text.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void parse(String text)
	{
		Vector rects = null;
		int start = 0;

		while (start < text.length())
		{
			int end = text.indexOf('\n', start);

			if (end < 0)
				end = text.length();

			String line = text.substring(start, end).trim();
			start = end + 1;

			if (line.equals("frame"))
			{
				rects = new Vector();
				frames.addElement(rects);
			}
			else if (rects != null && line.length() > 0 && line.charAt(0) != '#')
			{
				int[] rect = new int[5];
				int from = 0;

				for (int i = 0; i < 5; i++)
				{
					int space = line.indexOf(' ', from);
					String field = space < 0 ? line.substring(from) : line.substring(from, space);
					rect[i] = Integer.parseInt(field, i == 4 ? 16 : 10);
					from = space + 1;
				}

				rects.addElement(rect);
			}
		}
	}

	public final void setFrame(int frame)
	{
		this.frame = frame;
	}

	public final void draw(Graphics graphics)
	{
		if (frame >= frames.size())
			return;

		Vector rects = (Vector) frames.elementAt(frame);

		for (int i = 0; i < rects.size(); i++)
		{
			int[] rect = (int[]) rects.elementAt(i);
			graphics.setColor(rect[4]);
			graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
		}
	}
}

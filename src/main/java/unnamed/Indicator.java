package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame at a time from a strip of equal frames laid side by side. x and y are the top-left
 * corner on screen; a position names where the origin point of the frame goes.
 */
public final class Indicator
{
	public int x;
	public int y;
	public int width;
	public int height;
	private final Image image;
	private int originX;
	private int originY;
	private int frame;

	public Indicator(Image image, int frameWidth, int frameHeight)
	{
		this.image = image;
		width = frameWidth;
		height = frameHeight;
	}

	public final void setOrigin(int originX, int originY)
	{
		this.originX = originX;
		this.originY = originY;
	}

	public final void setPosition(int px, int py)
	{
		x = px - originX;
		y = py - originY;
	}

	public final int getX()
	{
		return x + originX;
	}

	/**
	 * Each animation of the strip is one of its frames.
	 */
	public final void setAnimation(int animation)
	{
		setFrame(animation);
	}

	public final void setFrame(int frame)
	{
		this.frame = frame % (image.getWidth() / width);
	}

	public final void draw(Graphics graphics)
	{
		graphics.drawRegion(image, frame * width, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}

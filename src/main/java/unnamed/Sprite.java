package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player's figure under the ball, drawn as plain shapes. Each animation id (0 to 10) is a run
 * of frames; advance steps it and reports when the run has reached its end. Looping runs start
 * over, the others hold their last frame.
 */
public final class Sprite
{
	private static final int[] LENGTHS = { 4, 6, 6, 6, 6, 4, 12, 10, 4, 4, 8 };
	private static final boolean[] LOOPS = { true, false, false, false, false, true, false, false, true, true, true };
	private static final int[] COLORS = { 0xffcc00, 0xff6600, 0xff3300, 0xff0066, 0xcc00ff, 0xffcc00, 0x888888, 0x66ccff, 0xffcc00, 0xffff66, 0xffcc00 };

	public int animation;
	private int frame;

	public final void reset()
	{
		setAnimation(0);
	}

	public final void setAnimation(int animation)
	{
		this.animation = animation;
		frame = 0;
	}

	/**
	 * Returns true once the current run has shown its last frame.
	 */
	public final boolean advance()
	{
		if (frame < LENGTHS[animation] - 1)
		{
			frame++;
			return false;
		}

		if (LOOPS[animation])
			frame = 0;

		return true;
	}

	/**
	 * A hit makes the figure start its run again, as a kick.
	 */
	public final void onKey(int key)
	{
		frame = 0;
	}

	public final void draw(Graphics graphics)
	{
		// The game-over run (6) sinks the figure, the others bob by the frame.
		int lift = animation == 6 ? -frame : frame % 2 * 2;

		graphics.setColor(COLORS[animation]);
		graphics.fillRect(56, 150 - lift, 20, 16);
		graphics.fillArc(60, 141 - lift, 12, 12, 0, 360);
	}
}

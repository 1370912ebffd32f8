/*
 * Animates a sprite that rises from the rest position y 143 toward a target height kept within
 * 74..110, then sinks back. Input during the sinking phase is turned into a hit zone that nudges
 * the target. start builds the state through init, which ends in setMode. update moves the sprite
 * once per frame, findHitZone yields the zone value that hit takes, and draw paints the sprite.
 * hit also spawns a fading ring marker that update ages and draw paints.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bouncer
{
	private boolean running;
	private boolean bobUp = true;
	private boolean facingRight = true;
	private boolean hintVisible = true;
	private int x;
	/**
	 * Screen y of the sprite; smaller values are higher, so rising means decreasing it.
	 */
	public int currentY;
	public int targetY;
	private Indicator sprite;
	private int speed;
	private int baseSpeed;
	private int damping;
	private int mode;
	private int hitCount;
	private int markerY;
	private int markerOffset;
	public boolean moving;
	private int markerAge;
	private Random random;
	/**
	 * 1 when the last hit chose to alternate sprite frames on each update; only hit sets it.
	 */
	private int flipped;
	private int frameStep;
	private int markerColor;
	private Image arrowImage;

	public final void start()
	{
		init(1, 92, 6);
	}

	/**
	 * Puts the sprite at x 49, y 143 and cuts the sheet into eight equal-width frames, with the
	 * sprite origin at half the image height.
	 */
	private void init(int speed, int targetY, int initialMode)
	{
		x = 49;
		currentY = 143;
		running = true;
		moving = true;
		hitCount = 0;

		this.speed = speed;
		baseSpeed = speed;
		this.targetY = targetY;

		markerY = -1;
		markerAge = 0;
		frameStep = 0;
		flipped = 0;
		random = new Random(System.currentTimeMillis());

		arrowImage = Assets.loadImage(24);
		Image image = Assets.loadImage(22);
		sprite = new Indicator(image, image.getWidth() / 8, image.getHeight());
		sprite.setOrigin(0, image.getHeight() / 2);

		setMode(initialMode);
	}

	public final void setMode(int newMode)
	{
		// Mode 7 is ignored entirely, leaving the previous mode, animation and speeds in place.
		if (newMode == 7) return;

		mode = newMode;

		switch (mode)
		{
			// Modes 1 and 0 shift the existing target by 10 before the clamp below, so repeated
			// calls keep drifting it until a bound stops it.
			case 1:
				sprite.setAnimation(1);
				damping = 5;
				speed = 1;
				targetY -= 10;
				hintVisible = true;
				break;

			case 3:
				sprite.setAnimation(7);
				damping = 3;
				speed = baseSpeed;
				hintVisible = true;
				break;

			case 0:
				sprite.setAnimation(0);
				damping = 2;
				speed = baseSpeed;
				targetY += 10;
				hintVisible = true;
				break;

			case 4:
				sprite.setAnimation(4);
				damping = 2;
				speed = baseSpeed;
				hintVisible = true;
				break;

			case 5:
				sprite.setAnimation(6);
				damping = 3;
				speed = 1;
				// Mode 5 asks for 30, which the clamp below always raises to 74, the highest
				// allowed target.
				targetY = 30;
				hintVisible = true;
				break;

			case 2:
				sprite.setAnimation(2);
				damping = 5;
				speed = baseSpeed;
				hintVisible = true;
				break;

			case 6:
				sprite.setAnimation(6);
				damping = 3;
				speed = baseSpeed;
				hintVisible = true;
				break;

			case 8:
				sprite.setAnimation(6);
				damping = 3;
				speed = baseSpeed;
				hintVisible = false;
				moving = true;
				break;

			case 9:
				sprite.setAnimation(6);
				damping = 2;
				speed = 6;
				hintVisible = false;
				moving = true;
				break;
		}

		// Keeps the target within 74..110, then pulls currentY down to the target so the sprite
		// never sits above it.
		if (targetY < 74)
			targetY = 74;
		else if (targetY > 110)
			targetY = 110;

		if (currentY < targetY)
			currentY = targetY;
	}

	/**
	 * Returns the hit zone for the current position and mode, or -1 if none applies
	 */
	public final int findHitZone()
	{
		// Zones exist only while sinking and at y 107 or more. For example y 120 in mode 6 gives
		// 123, and y 140 or more keeps the default 143.
		int i = 143;

		if (!moving && currentY >= 107)
		{
			if (mode == 3)
				i = 135;
			else if (mode == 5 || mode == 9)
				i = -1;
			else if (currentY < 116)
				i = 116;
			else if (currentY < 123)
				i = 123;
			else if (currentY < 135)
				i = 135;
			else if (currentY < 140)
				i = 140;
		}
		else
			i = -1;

		return i;
	}

	/**
	 * Takes a zone from findHitZone. 116/143 push the target down 5 (red) and 123/140 push it down
	 * 3 (yellow). 135 keeps it, but the third 135 in a row lifts it by 3. Any other zone keeps the
	 * previous offset and color.
	 */
	public final void hit(int yPosition)
	{
		switch (yPosition)
		{
			case 116:
			case 143:
				hitCount = 0;
				markerOffset = 5;
				markerColor = 0xff0000;
				break;

			case 123:
			case 140:
				hitCount = 0;
				markerOffset = 3;
				markerColor = 0xffff00;
				break;

			case 135:
				hitCount++;

				if (hitCount >= 3)
					markerOffset = -3;
				else
					markerOffset = 0;

				markerColor = 0x1cddff;
				break;

			default:
				break;
		}

		// The ring is placed half a sprite height above currentY and restarts at age 0.
		markerY = currentY - sprite.height / 2;
		markerAge = 0;
		moving = true;

		// Example: target 100 with a red zone becomes 105; a target of 108 would become 113 and is
		// clamped to 110.
		targetY += markerOffset;

		if (targetY < 74)
			targetY = 74;
		else if (targetY > 110)
			targetY = 110;

		if (currentY < targetY)
			currentY = targetY;

		// In modes 6, 4, 2 and 3 a coin flip decides whether update alternates frames until the
		// next hit; other modes stop alternating.
		if (mode == 6 || mode == 4 || mode == 2 || mode == 3)
			flipped = Math.abs(random.nextInt()) % 2;
		else
			flipped = 0;

		frameStep = 0;
	}

	public final void update()
	{
		if (!running) return;

		int target = targetY;

		// Modes 8 and 9 rise to the top limit 74 regardless of targetY.
		if (mode == 8 || mode == 9)
			target = 74;

		if (mode == 5)
		{
			currentY -= speed + (currentY - target) / damping;
			// Flips every frame, so the arrow drawn in mode 5 alternates its transform each frame.
			facingRight = !facingRight;

			if (currentY < targetY && moving)
			{
				currentY = targetY;
				moving = false;
			}
			else
			{
				// bob up and down by two pixels while hovering
				if (bobUp)
				{
					currentY -= 2;
					bobUp = false;
				}
				else
				{
					currentY += 2;
					bobUp = true;
				}
			}
		}
		else
		{
			if (moving)
			{
				// The step shrinks as the gap closes: from 143 toward 92 with speed 1 and damping
				// 3, y goes 125, 113, 105, 100, 97, 95, 93, 92, where it snaps and stops rising.
				currentY -= speed + (currentY - target) / damping;

				if (currentY <= target)
				{
					currentY = target;
					moving = false;
				}
			}
			else
			{
				// Sinking speeds up as the gap to the target grows and stops at the rest position
				// 143.
				currentY += speed + (currentY - target) / damping;

				if (currentY >= 143)
					currentY = 143;
			}
		}

		sprite.setPosition(x, currentY);

		// Mode 9 always alternates frames; other modes do so only when the last hit set flipped.
		if (flipped == 1 || mode == 9)
			swapFrame();

		// The ring lives for five updates: markerAge counts 1 to 5, and the next update clears it.
		if (markerY != -1 && markerAge < 5)
			markerAge++;
		else
		{
			markerY = -1;
			markerAge = 0;
		}
	}

	public final void swapFrame()
	{
		// frameStep toggles between 0 and 1, showing sprite frames 0 and 2 in turn.
		frameStep++;

		if (frameStep > 1)
			frameStep = 0;

		if (frameStep == 0)
			sprite.setFrame(0);
		else
			sprite.setFrame(2);
	}

	public final void setCurrentY(int y)
	{
		currentY = y;
		sprite.setPosition(sprite.getX(), currentY);
	}

	public final void draw(Graphics graphics)
	{
		if (!running) return;

		sprite.setPosition(x, currentY);
		sprite.draw(graphics);

		if (markerY != -1 && hintVisible)
		{
			graphics.setColor(markerColor);
			// The fill shrinks and the outline grows by markerAge pixels on each side; at age 3
			// the fill is 6 pixels narrower than the sprite and the outline 6 pixels wider.
			graphics.fillArc(x + markerAge, markerY + markerAge, sprite.width
					- 2 * markerAge, sprite.height - 2 * markerAge, 0, 360);
			graphics.drawArc(x - markerAge, markerY - markerAge, sprite.width
					+ 2 * markerAge, sprite.height + 2 * markerAge, 0, 360);
		}

		if (mode == 5)
		{
			// In mode 5 a grey line rises from the sprite's y by half the arrow height plus 2, and
			// the arrow is drawn at its upper end.
			int lineX = sprite.x + sprite.width / 2;
			int lineY = sprite.y;
			int lineLength = arrowImage.getHeight() / 2 + 2;
			graphics.setColor(0x999999);
			graphics.drawLine(lineX, lineY, lineX, lineY - lineLength);
			int transform = 0;

			if (facingRight)
				transform = 3;

			Assets.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage
					.getHeight(), transform, lineX, lineY - lineLength, 3);
		}
	}

	public final void setBaseSpeed(int baseSpeed)
	{
		// Values above 3 are ignored; the new base speed takes effect only at the next setMode
		// that uses baseSpeed.
		if (baseSpeed <= 3)
			this.baseSpeed = baseSpeed;
	}
}

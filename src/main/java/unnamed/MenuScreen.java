/*
 * Drives a family of menu-style screens from one class, picking behaviour by sceneId: a timed
 * splash image, a title screen with a blinking prompt, scrolling help lists, a name and number
 * entry form with multi-tap letter input, result messages and a score table. handleAction must run
 * before the others, since it loads fonts and sprites and fills the per-scene fields (headerLines,
 * itemLines, visibleCount, maxScroll) that updateScene and paintScene read. updateScene reads the
 * key bitmask each tick and either edits this state or queues or requests another scene, usually
 * passing menuArg along. The entry buffers, menuArg and score arrays are static, so getNameText,
 * getValueText and openMenu work on them from outside any instance. disposeScene drops the loaded
 * resources and fonts.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Scene {
	/**
	 * Incremented once per update; on every fifth tick it flips blinkOn and resets to 0, so the
	 * prompt toggles every 5 updates.
	 */
	private int blinkCounter = 0;

	/**
	 * Counts updates on the splash scene 1; at 15 it queues the title scene 2 and restarts from 0.
	 */
	private int idleCounter;

	/**
	 * Loaded only for scene 1 and drawn centred on the point 66,88.
	 */
	private Image splashImage;

	/**
	 * Whether scene 2 draws its prompt box; handleAction resets it to false on every setup.
	 */
	private boolean blinkOn;

	/**
	 * Background sprite; paintScene picks frame 0 for the title, 1 for menu and list scenes, and
	 * drawBackMenu picks 2 for form and message scenes.
	 */
	private BvgSprite backMenu;

	/**
	 * Frame 0 sits under the left softkey label and frame 1 under the right one.
	 */
	private BvgSprite softkeys;

	/** Sprite strip holding the row icons and the scroll thumb */
	private Image arrowImage;

	/**
	 * X, Y, width, height
	 */
	private final int[] layoutRect = new int[] { 10, 58, 106, 102 };

	/**
	 * Top of the scroll thumb, kept between 47 and 163 minus the thumb height to match the track
	 * drawn from y 47 with height 116.
	 */
	private int thumbY = 47;

	/**
	 * Wrapped header text from setHeaderText; it stays null for scenes without a header, and
	 * drawHeader then skips it.
	 */
	private String[] headerLines = null,

	itemLines;

	/**
	 * For scene 20, one wrapped line array per entry of rowIndices, built by loadDetails.
	 */
	private String[][] itemDetails;

	/**
	 * Indices passed to Assets.obstacleHelp; loadDetails sizes itemDetails to 6 to match.
	 */
	private static int[] rowIndices = new int[] { 0, 1, 2, 3, 4, 5 };

	/**
	 * visibleCount is the number of rows in a page and scrollOffset the first row shown, a line
	 * for text lists or the start of a row pair for scene 20. scrollSteps counts moves from the
	 * top and places the arrows and thumb, and maxScroll is its largest value.
	 */
	private int visibleCount,

	scrollOffset,

	maxScroll,

	scrollSteps;

	/** Scroll indicator arrows */
	private Image scrollArrowImage;

	/**
	 * Argument given to handleAction. It serves as the scene to return to (scene 13, openMenu) or
	 * is passed on to the next scene, and handleKey sets it to -7 for an empty field; drawErrorBox
	 * and loadItems choose their message from it.
	 */
	private static int menuArg;

	/**
	 * Cap on nameBuffer length including the trailing empty slot, and also the width to which
	 * loadScores zero-pads scores.
	 */
	public static int entryWidth = 7;

	/**
	 * Cap on valueBuffer length; once it is full, further digits overwrite the last character.
	 */
	private static int maxLength = 6;

	/**
	 * Values of editMode in cycle order; scene 11 uses only NAME and NUMBER, scene 10 all five.
	 */
	private static byte MODE_NAME = 0, MODE_NUMBER = 1, MODE_HELP = 2, MODE_INFO = 3, MODE_REGISTER = 4;

	/**
	 * In nameBuffer the last character is the letter being cycled by the number keys, or a space
	 * marking the empty slot for the next letter.
	 */
	private static StringBuffer nameBuffer, valueBuffer;

	private int editMode;

	/**
	 * Time of the last letter key press, 0 when no letter is pending; drawScores reuses it as the
	 * start time of its name and score flip.
	 */
	private long lastKeyTime;

	/**
	 * Digit of the last letter key press; pressing a different digit while a letter is pending
	 * moves on to a new slot.
	 */
	private int lastKey;

	/**
	 * Indexed by digit; repeated presses cycle through a string's characters, ending on the digit
	 * itself.
	 */
	private static String[] t9Letters = new String[] { "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };

	/**
	 * scoreRanks, scoreFlags and scoreTable are parallel arrays indexed by row, filled by
	 * loadScores; scoreTable[0] holds names and scoreTable[1] zero-padded scores.
	 */
	private static int[] scoreRanks = null;

	private static byte[] scoreFlags = null;

	private static String[][] scoreTable = null;

	public final void handleAction(final int sceneId, final int value) {
		// Set first so updateScene and paintScene return at once while resources and scene fields
		// are still being filled; it is cleared at the end.
		this.loading = true;

		this.blinkOn = false;

		this.sceneId = sceneId;

		// Only scrollOffset is reset here; scrollSteps and thumbY are reset by setupList, which
		// only the list scenes 18 to 21 call.
		this.scrollOffset = 0;

		menuArg = value;

		loadFont(0);

		loadFont(1);

		backMenu = new BvgSprite("back_menu.bvg");

		softkeys = new BvgSprite("softkey.bvg");

		arrowImage = Assets.loadImage(22);

		scrollArrowImage = Assets.loadImage(27);

		// Scene-specific setup
		switch (this.sceneId) {
		case 1:
			splashImage = Assets.loadBackdrop(0);
			break;

		case 2:
			this.backMenu = new BvgSprite("back_menu.bvg");
			MIDletController.getMidiPlayer().play(0);
			break;

		case 3:
			MIDletController.getInstance().screen.showMenu(1);
			break;

		case 4:
			MIDletController.getInstance().screen.showMenu(7);
			break;

		case 5:
			MIDletController.getInstance().screen.showMenu(2);
			break;

		case 6:
			itemLines = Assets.aboutLines();

			// Rows of font 0 that fit in 81 pixels, and a page count from them: with a 12-pixel
			// font, 81 / 12 = 6 rows, and 20 lines give 20 / 6 = 3.
			visibleCount = 81 / fontHeight(0);

			maxScroll = itemLines.length / visibleCount;

			MIDletController.getInstance().screen.showMenu(8);
			break;

		case 7:
			MIDletController.getInstance().screen.showMenu(0);
			break;

		case 8:
			setHeaderText(Assets.strings[56]);

			this.itemLines = wrapText(1, Assets.strings[59], 114);

			// Rows of font 1 that fit in 81 pixels; with a 13-pixel font this is 6.
			visibleCount = 81 / fontHeight(1);
			break;

		case 9:
			setHeaderText(Assets.strings[15]);

			this.itemLines = wrapText(1, Assets.strings[59], 114);

			visibleCount = 81 / fontHeight(1);
			break;

		case 10:
			setHeaderText(Assets.strings[56]);

			nameBuffer = new StringBuffer(Assets.getSavedName());

			valueBuffer = new StringBuffer("");

			// Start on the name field when no name is stored
			if ("".equals(nameBuffer.toString())) {
				editMode = MODE_NAME;

				// The appended space is the empty slot that the first letter key press fills.
				nameBuffer.append(' ');
			} else {
				editMode = MODE_NUMBER;

				// A stored name shorter than entryWidth gets a trailing slot for the next letter;
				// a full-width name gets none.
				if (nameBuffer.length() < entryWidth)
					nameBuffer.append(' ');
			}
			break;

		case 11:
			setHeaderText(Assets.strings[44]);

			// Starts with only the empty slot, so the form opens with a blank name.
			nameBuffer = new StringBuffer(" ");

			valueBuffer = new StringBuffer("");

			editMode = MODE_NAME;
			break;

		case 13:
			setHeaderText(Assets.strings[51]);

			this.itemLines = wrapText(1, Assets.strings[60], 114);

			visibleCount = 81 / fontHeight(1);
			break;

		case 14:
			setHeaderText(Assets.strings[48]);

			// The message lines depend on menuArg, as set by handleKey or passed by the caller.
			this.itemLines = loadItems();
			break;

		case 15:
			setHeaderText(Assets.strings[43]);

			loadScores();
			break;

		case 16:
			setHeaderText(Assets.strings[57]);

			this.itemLines = wrapText(1, Assets.strings[61], 114);

			visibleCount = 81 / fontHeight(1);
			break;

		case 17:
			setHeaderText(Assets.strings[51]);

			this.itemLines = wrapText(1, Assets.strings[62], 114);

			visibleCount = 81 / fontHeight(1);
			break;

		case 18:
			setItems(Assets.scoringHelp());

			// Ten lines per page; setupList then sets maxScroll to the line count minus 10.
			setupList(10);

			MIDletController.getInstance().screen.showMenu(11);
			break;

		case 19:
			setItems(Assets.speedHelp());

			setupList(10);

			MIDletController.getInstance().screen.showMenu(12);
			break;

		case 20:
			// Scene 20 moves two rows per step with maxScroll 2, so scrollOffset takes the values
			// 0, 2 and 4 and covers the six rows.
			loadDetails();

			setupList(10);

			MIDletController.getInstance().screen.showMenu(13);
			break;

		case 21:
			setItems(Assets.stagesHelp());

			setupList(10);

			MIDletController.getInstance().screen.showMenu(14);
			break;
		}

		this.loading = false;
	}

	private void drawBackMenu(final Graphics graphics) {
		this.backMenu.setFrame(2);

		this.backMenu.draw(graphics);
	}

	/**
	 * Fills the panel and draws every item line from index 0 at 12,29, with no scrolling.
	 */
	private void drawItemPanel(final Graphics graphics) {
		graphics.setColor(8829809);

		graphics.fillRect(8, 27, 116, 105);

		drawTextLines(1, this.itemLines, 12, 29, 0, this.itemLines.length, 20, graphics);
	}

	/**
	 * Clears the references loaded by handleAction, then releases both fonts and unloads the image
	 * and backdrop caches.
	 */
	public final void disposeScene() {
		backMenu = null;

		softkeys = null;

		arrowImage = null;

		scrollArrowImage = null;

		splashImage = null;

		headerLines = null;

		itemLines = null;

		itemDetails = null;

		releaseFont(1);

		releaseFont(0);

		Assets.unloadImages();

		Assets.unloadBackdrops();
	}

	public final void updateScene() {
		if (this.loading)
			return;

		this.blinkCounter++;

		// With the reset, the toggle happens every 5 updates, e.g. at counts 5, then 5 again.
		if (this.blinkCounter % 5 == 0) {
			this.blinkOn = !this.blinkOn;

			this.blinkCounter = 0;
		}

		// Bitmask of keys as used below: 0x4000 confirms, 0x1000 goes back, 0x40 and 0x2 move down
		// and up, 0x4 clears, and bits 15 to 24 are the digits 0 to 9.
		final int keyState = MIDletController.getInstance().screen.getKeyState(false);

		// Per-scene input handling
		if (this.sceneId == 2) {
			// On the title scene any key at all queues the main menu scene 3.
			if (keyState == 0)
				return;

			MIDletController.getInstance().screen.queueScene(0, 3, -1, true, false);
		} else if (this.sceneId == 1) {
			// The splash scene needs no key; after 15 updates it queues the title scene.
			this.idleCounter++;

			if (this.idleCounter % 15 == 0) {
				MIDletController.getInstance().screen.queueScene(0, 2, -1, true, false);

				this.idleCounter = 0;
			}
		} else if (this.sceneId == 18 || this.sceneId == 19 || this.sceneId == 20 || this.sceneId == 21) {
			this.handleNavKey(keyState);
		} else if (this.sceneId == 10 || this.sceneId == 11) {
			this.handleKey(keyState);
		} else if (this.sceneId == 14) {
			// On the message scene 14 only the back key reacts, dispatching the scene already
			// queued.
			if ((keyState & 0x1000) != 0)
				MIDletController.getInstance().screen.dispatchQueued();
		} else if (this.sceneId == 13) {
			// Scene 13 waits for confirm and then returns to the scene held in menuArg.
			if ((keyState & 0x4000) == 0)
				return;

			MIDletController.getInstance().screen.queueScene(0, menuArg, -1, true, false);
		} else if (this.sceneId == 17) {
			if ((keyState & 0x4000) == 0)
				return;

			MIDletController.getInstance().screen.queueScene(0, 3, -1, true, false);
		} else if (this.sceneId == 8 || this.sceneId == 16 || this.sceneId == 9) {
			// The info scenes 8, 16 and 9 return to the entry form 10 on confirm, passing menuArg
			// on.
			if ((keyState & 0x4000) != 0)
				MIDletController.getInstance().screen.queueScene(0, 10, menuArg, true, false);
		} else if (this.sceneId == 15) {
			// The score table returns to the main menu on the back key.
			if ((keyState & 0x1000) != 0)
				MIDletController.getInstance().screen.queueScene(0, 3, -1, true, false);
		}
	}

	public final void paintScene(final Graphics graphics) {
		if (this.loading)
			return;

		// Each frame starts from a white screen, so every branch redraws its whole content.
		clearScreen(graphics, 16777215);

		if (this.sceneId == 2) {
			this.backMenu.setFrame(0);

			this.backMenu.draw(graphics);

			if (this.blinkOn) {
				final String label = Assets.strings[5];

				// The prompt sits one font height plus 10 pixels above the bottom of a 176-pixel
				// screen, e.g. 176 - 13 - 10 = 153. Its box is centred on a 132-pixel width with 2
				// pixels of padding: text 60 wide gives x 34 and width 64.
				final int promptY = 176 - fontHeight(1) - 10;

				final int textWidth = textWidth(1, label);

				graphics.setColor(8829809);

				graphics.fillRect((132 - textWidth) / 2 - 2, promptY, textWidth + 4, fontHeight(1));

				drawText(1, label, 66, promptY, 17, graphics);
			}

			final String label2 = Assets.strings[31];

			// Right-aligned 2 pixels from the right edge, on the bottom text row.
			drawText(1, label2, 132 - textWidth(1, label2) - 2, 176 - fontHeight(1), 20, graphics);
		} else if (this.sceneId == 1)
			graphics.drawImage(splashImage, 66, 88, 3);
		else if (this.sceneId == 4) {
			this.backMenu.setFrame(1);

			this.backMenu.draw(graphics);
		} else if (this.sceneId == 18 || this.sceneId == 19 || this.sceneId == 20 || this.sceneId == 21) {
			this.backMenu.setFrame(1);

			this.backMenu.draw(graphics);

			drawSelectionList(graphics);
		} else if (this.sceneId == 6) {
			this.backMenu.setFrame(1);

			this.backMenu.draw(graphics);

			// Lines are centred at x 66 from y 72, one font height plus 1 pixel apart; all lines
			// are drawn.
			int y = 72;

			for (int i = 0; i < this.itemLines.length; ++i) {
				drawText(0, this.itemLines[i], 66, y, 17, graphics);

				y += fontHeight(0) + 1;
			}
		} else if (this.sceneId == 3 || this.sceneId == 5 || this.sceneId == 7) {
			this.backMenu.setFrame(1);

			this.backMenu.draw(graphics);
		} else if (this.sceneId == 10 || this.sceneId == 11) {
			drawBackMenu(graphics);

			drawHeader(graphics);

			drawNameEntry(graphics);

			// Left label is string 16 and right label string 17, the same pair the other form
			// scenes use.
			drawLeftSoftkey(graphics, Assets.strings[16]);

			drawRightSoftkey(graphics, Assets.strings[17]);
		} else if (this.sceneId == 12) {
			drawBackMenu(graphics);

			drawHeader(graphics);

			drawMessageBox(graphics);
		} else if (this.sceneId == 14) {
			drawBackMenu(graphics);

			drawHeader(graphics);

			drawErrorBox(graphics);

			drawRightSoftkey(graphics, Assets.strings[17]);
		} else if (this.sceneId == 13 || this.sceneId == 17 || this.sceneId == 8 || this.sceneId == 16 || this.sceneId == 9) {
			drawBackMenu(graphics);

			drawHeader(graphics);

			drawItemPanel(graphics);

			drawLeftSoftkey(graphics, Assets.strings[16]);
		} else if (this.sceneId == 15) {
			drawBackMenu(graphics);

			drawHeader(graphics);

			drawScores(graphics);

			drawRightSoftkey(graphics, Assets.strings[17]);
		}
	}

	/**
	 * Draws softkey frame 0, then the label at 2,174.
	 */
	private void drawLeftSoftkey(final Graphics graphics, final String text) {
		this.softkeys.setFrame(0);

		this.softkeys.draw(graphics);

		drawText(1, text, 2, 174, 36, graphics);
	}

	/**
	 * Draws softkey frame 1, then the label at 130,174.
	 */
	private void drawRightSoftkey(final Graphics graphics, final String text) {
		this.softkeys.setFrame(1);

		this.softkeys.draw(graphics);

		drawText(1, text, 130, 174, 40, graphics);
	}

	/**
	 * Draws the header lines centred at x 66 from y 4, or nothing when no header is set.
	 */
	private void drawHeader(final Graphics graphics) {
		if (this.headerLines != null)
			drawTextLines(0, this.headerLines, 66, 4, 0, this.headerLines.length, 17, graphics);
	}

	/**
	 * Order of drawing: panel from layoutRect, white track, thumb if any, arrows, then the visible
	 * rows, so the rows end up on top.
	 */
	private void drawSelectionList(final Graphics graphics) {
		boolean showThumb = false;

		graphics.setColor(8829809);

		graphics.fillRect(layoutRect[0], layoutRect[1], layoutRect[2], layoutRect[3]);

		// Text lists show the thumb only when there are more lines than fit; scene 20 shows it
		// whenever it is drawn.
		if (this.sceneId == 19 || this.sceneId == 18 || this.sceneId == 21)
			showThumb = this.itemLines.length > this.visibleCount;
		else if (this.sceneId == 20)
			showThumb = true;

		graphics.setColor(16777215);

		// One-pixel white track at x 121 from y 47 down to 163.
		graphics.fillRect(121, 47, 1, 116);

		if (showThumb) {
			// The strip is split into 8 equal cells and cell 6 is the thumb; an 88-pixel strip
			// gives 11-pixel cells and source x 66.
			final int cellWidth = this.arrowImage.getWidth() / 8;

			Assets.drawRegion(graphics, this.arrowImage, cellWidth * 6, 0, cellWidth, this.arrowImage.getHeight(), 0, 116, this.thumbY, 20);
		}

		drawScrollBar(graphics);

		if (this.sceneId == 19 || this.sceneId == 18 || this.sceneId == 21)
			drawTextLines(1, this.itemLines, 14, 60, this.scrollOffset, this.visibleCount, 20, graphics);
		else if (this.sceneId == 20) {
			int rowY = 60;

			// Exactly two rows are drawn from scrollOffset, each with an 11 by 11 icon taken at x
			// i * 11 and its text at x 31.
			for (int i = this.scrollOffset; i < this.scrollOffset + 2; ++i) {
				Assets.drawRegion(graphics, this.arrowImage, i * 11, 0, 11, 11, 0, 16, rowY, 20);

				drawTextLines(1, this.itemDetails[i], 31, rowY, 0, this.itemDetails[i].length, 20, graphics);

				// Advance by the row height (at least 11) plus the line count times the font
				// leading plus 2; 3 lines with a 12-pixel font and leading 2 give 36 + 6 + 2 = 44.
				rowY += this.rowHeight(i) + this.itemDetails[i].length * fontLeading(1) + 2;
			}
		}
	}

	/**
	 * Arrow visibility depends on scrollSteps against maxScroll: forward while steps remain, back
	 * once any step is taken.
	 */
	private void drawScrollBar(final Graphics graphics) {
		boolean showForward = false, showBack = false;

		// Centres two arrows side by side on the 132-pixel width; a 10-pixel arrow gives x 56 for
		// the first and 66 for the second.
		final int arrowX = (132 - 2 * this.scrollArrowImage.getWidth()) / 2;

		if (this.sceneId == 19 || this.sceneId == 18 || this.sceneId == 21) {
			if (this.scrollSteps < this.maxScroll)
				showForward = true;

			if (this.scrollSteps > 0)
				showBack = true;
		} else if (this.sceneId == 20) {
			if (this.scrollSteps < this.maxScroll)
				showForward = true;

			if (this.scrollSteps > 0)
				showBack = true;
		}

		if (showForward)
			Assets.drawRegion(graphics, this.scrollArrowImage, 0, 0, this.scrollArrowImage.getWidth(), this.scrollArrowImage.getHeight(), 0, arrowX, 163, 20);

		// The second arrow uses the same image, drawn with transform argument 1 instead of 0.
		if (showBack)
			Assets.drawRegion(graphics, this.scrollArrowImage, 0, 0, this.scrollArrowImage.getWidth(), this.scrollArrowImage.getHeight(), 1, arrowX + this.scrollArrowImage.getWidth(), 163, 20);
	}

	/**
	 * Wraps with font 0 to 132 pixels, the full width used elsewhere for centring.
	 */
	private void setHeaderText(final String s) {
		this.headerLines = wrapText(0, s, 132);
	}

	/**
	 * Lays out a label and a field for the name (rows 24 and 36) and for the number (rows 48 and
	 * 60); scene 10 adds three option bars below whose highlight follows editMode.
	 */
	private void drawNameEntry(final Graphics graphics) {
		graphics.setColor(16777215);

		graphics.fillRect(32, 24, 67, 12);

		graphics.setColor(16777215);

		drawText(1, Assets.strings[45], 66, 27, 17, graphics);

		// The name field is highlighted only while editMode is MODE_NAME; the number field below
		// uses MODE_NUMBER the same way.
		this.drawTextField(nameBuffer.toString(), 32, 36, 67, 12, 32, 35, 67, 13, 32, 36, 67, 12, this.editMode == MODE_NAME, graphics);

		graphics.setColor(16777215);

		graphics.fillRect(32, 48, 67, 12);

		graphics.setColor(16777215);

		drawText(1, Assets.strings[46], 66, 51, 17, graphics);

		this.drawTextField(valueBuffer.toString(), 32, 60, 67, 12, 32, 59, 67, 13, 32, 60, 67, 12, this.editMode == MODE_NUMBER, graphics);

		if (this.sceneId == 10) {
			// drawCursorBox takes these y values as bottom edges, so the bar at 125 covers 114 to
			// 125 and its label is drawn at 124.
			drawCursorBox(5, 125, 122, 11, 5, 125, 122, 11, 5, 125, 122, 11, this.editMode == MODE_HELP, graphics);

			graphics.setColor(16777215);

			drawText(1, Assets.strings[53], 66, 124, 33, graphics);

			drawCursorBox(5, 138, 122, 11, 5, 138, 122, 11, 5, 138, 122, 11, this.editMode == MODE_INFO, graphics);

			graphics.setColor(16777215);

			drawText(1, Assets.strings[52], 66, 137, 33, graphics);

			drawCursorBox(5, 151, 122, 11, 5, 151, 122, 11, 5, 151, 122, 11, this.editMode == MODE_REGISTER, graphics);

			graphics.setColor(16777215);

			drawText(1, Assets.strings[54], 66, 150, 33, graphics);
		}
	}

	/**
	 * The four groups of four are the unselected fill, the selected outline, the selected fill
	 * and, via fillY, the text top. Backgrounds are painted before the text so the text stays on
	 * top.
	 */
	private void drawTextField(final String text, final int x, final int y, final int width, final int height, final int outlineX, final int outlineY, final int outlineWidth, final int outlineHeight, final int fillX, final int fillY, final int fillWidth, final int fillHeight, final boolean selected, final Graphics graphics) {
		// bar is either the plain background of an unselected field or the one-pixel cursor under
		// a selected one.
		int measured = 0, barX = 0, barY = 0, barWidth = 0, barHeight = 0;

		if (!selected) {
			graphics.setColor(8829809);

			barX = x;

			barY = y;

			barWidth = width;

			barHeight = height;
		} else {
			graphics.setColor(4575501);

			graphics.fillRect(fillX, fillY, fillWidth, fillHeight);

			graphics.setColor(0);

			graphics.drawRect(outlineX, outlineY, outlineWidth, outlineHeight);

			graphics.setColor(0);

			// The width left of the cursor skips the last character in name mode (the letter or
			// slot being edited) and in a full number field, whose last digit is the one a new key
			// overwrites.
			if (text.length() > 0) {
				String substring = text;

				if (this.editMode == MODE_NAME || (this.editMode == MODE_NUMBER && text.length() == maxLength))
					substring = text.substring(0, text.length() - 1);

				measured = textWidth(1, substring);
			}

			// Text is centred on x 66, so the cursor starts half the measured width right of
			// centre; a measured width of 14 gives x 73.
			barX = 66 + measured / 2;

			// The cursor is one pixel high, the width of "N", placed one font height below the
			// text top.
			barY = fillY + fontHeight(1);

			barWidth = textWidth(1, "N");

			barHeight = 1;
		}

		graphics.fillRect(barX, barY, barWidth, barHeight);

		if (text != null) {
			graphics.setColor(16777215);

			drawText(1, text, 66, fillY, 17, graphics);
		}
	}

	/**
	 * Here y is the bottom edge; the box is drawn from y - height to y, plain when unselected,
	 * else filled with a black outline.
	 */
	private static void drawCursorBox(final int x, final int y, final int width, final int height, final int outlineX, final int outlineY, final int outlineWidth, final int outlineHeight, final int fillX, final int fillY, final int fillWidth, final int fillHeight, final boolean selected, final Graphics graphics) {
		if (!selected) {
			graphics.setColor(8829809);

			graphics.fillRect(x, y - height, width, height);

			return;
		}

		graphics.setColor(4575501);

		graphics.fillRect(fillX, fillY - fillHeight, fillWidth, fillHeight);

		graphics.setColor(0);

		graphics.drawRect(outlineX, outlineY - outlineHeight, outlineWidth, outlineHeight);
	}

	/**
	 * Fills the panel and centres string 47 across 132 pixels at y 88.
	 */
	private static void drawMessageBox(final Graphics graphics) {
		graphics.setColor(8829809);

		graphics.fillRect(8, 27, 116, 105);

		drawText(1, Assets.strings[47], (132 - textWidth(1, Assets.strings[47])) / 2, 88, 20, graphics);
	}

	/**
	 * menuArg -6 shows string 49, a space and the first server message; -7 or -5 shows string 58;
	 * any other value shows string 50. Lines wrap to 112 pixels and start at 12,29.
	 */
	private static void drawErrorBox(final Graphics graphics) {
		String[] lines = null;

		if (menuArg == -6)
			lines = wrapText(1, Assets.strings[49] + " " + ServerRequest.getInstance().messages.elementAt(0), 112);
		else if (menuArg == -7 || menuArg == -5)
			lines = wrapText(1, Assets.strings[58], 112);
		else
			lines = wrapText(1, Assets.strings[50], 112);

		graphics.setColor(8829809);

		graphics.fillRect(8, 27, 116, 105);

		drawTextLines(1, lines, 12, 29, 0, lines.length, 20, graphics);
	}

	/**
	 * Handles at most one key per call in this order: confirm, back, digit, clear, next, previous.
	 * The pending-letter timeout at the end runs on every call, with or without a key.
	 */
	private void handleKey(final int keyState) {
		if ((keyState & 0x4000) != 0) {
			// Confirm
			if (this.editMode == MODE_HELP)
				MIDletController.getInstance().screen.requestScene(0, 9, menuArg);
			else if (this.editMode == MODE_INFO)
				MIDletController.getInstance().screen.requestScene(0, 16, menuArg);
			else if (this.editMode == MODE_REGISTER)
				MIDletController.getInstance().screen.requestScene(0, 11, menuArg);
			else if (MenuScreen.nameBuffer.toString().trim().length() <= 0 || MenuScreen.valueBuffer.toString().trim().length() <= 0) {

				MenuScreen.menuArg = -7;

				MIDletController.getInstance().screen.requestScene(0, 14, MenuScreen.menuArg);
			} else {
				// Shows the waiting message scene 12, then sends; the argument is true for scene
				// 10 and false for scene 11.
				MIDletController.getInstance().screen.requestScene(0, 12, menuArg);

				ServerRequest.getInstance().send(this.sceneId == 10);
			}
		} else if ((keyState & 0x1000) != 0) {
			// Back/cancel
			if (this.sceneId == 10)
				MIDletController.getInstance().screen.requestScene(0, 3, -1);
			else if (this.sceneId == 11)
				MIDletController.getInstance().screen.requestScene(0, 10, menuArg);
			else
				MIDletController.getInstance().screen.dispatchQueued();
		} else if ((keyState & 0x1ff8000) != 0) {
			// Number key
			if (this.editMode == MODE_NAME)
				this.pressT9Key(keyDigit(keyState));
			else if (this.editMode == MODE_NUMBER) {
				// With maxLength 6, "123456" followed by 7 becomes "123457".
				if (MenuScreen.valueBuffer.length() < MenuScreen.maxLength)
					MenuScreen.valueBuffer.append(String.valueOf(keyDigit(keyState)).charAt(0));
				else
					MenuScreen.valueBuffer.setCharAt(MenuScreen.valueBuffer.length() - 1, String.valueOf(keyDigit(keyState)).charAt(0));
			}
		} else if ((keyState & 4) != 0) {
			// Clear
			if (this.editMode == MODE_NUMBER) {
				// In the number field the last digit is dropped, if there is one.
				if (MenuScreen.valueBuffer.length() > 0)
					MenuScreen.valueBuffer.setLength(MenuScreen.valueBuffer.length() - 1);
			} else if (this.editMode == MODE_NAME) {
				// A trailing empty slot is dropped first, then the new last character is blanked,
				// so "AB " becomes "A ", "A" becomes " " and " " stays " ".
				if (MenuScreen.nameBuffer.length() > 1 && MenuScreen.nameBuffer.charAt(MenuScreen.nameBuffer.length() - 1) == ' ')
					MenuScreen.nameBuffer.setLength(MenuScreen.nameBuffer.length() - 1);

				MenuScreen.nameBuffer.setCharAt(MenuScreen.nameBuffer.length() - 1, ' ');
			}

			// Clearing lastKeyTime ends any pending letter, so the next press starts a fresh cycle
			// on the blank slot.
			this.lastKeyTime = 0L;
		} else if ((keyState & 0x40) != 0) {
			// Next mode
			this.lastKeyTime = 0L;

			// Next wraps back to the name field after NUMBER in scene 11 and after REGISTER in
			// scene 10.
			++this.editMode;

			if ((this.sceneId == 11 && this.editMode > MODE_NUMBER) || this.editMode > MODE_REGISTER)
				this.editMode = MODE_NAME;

			// Leaving the name field ends a pending letter by adding an empty slot, if there is
			// room and the last character is not already a space: "AB" becomes "AB ".
			if (this.editMode > MODE_NAME && MenuScreen.nameBuffer.length() < MenuScreen.entryWidth && MenuScreen.nameBuffer.length() > 0 && MenuScreen.nameBuffer.charAt(MenuScreen.nameBuffer.length() - 1) != ' ')
				MenuScreen.nameBuffer.append(' ');
		} else if ((keyState & 0x2) != 0) {
			// Previous mode
			this.lastKeyTime = 0L;

			--this.editMode;

			// Previous wraps from the name field to the scene's last mode.
			if (this.editMode < 0)
				this.editMode = ((this.sceneId == 11) ? MODE_NUMBER : MODE_REGISTER);

			if (this.editMode > MODE_NAME && MenuScreen.nameBuffer.length() < MenuScreen.entryWidth && MenuScreen.nameBuffer.length() > 0 && MenuScreen.nameBuffer.charAt(MenuScreen.nameBuffer.length() - 1) != ' ')
				MenuScreen.nameBuffer.append(' ');
		}

		// A letter pending for more than 1000 ms in name mode is ended by adding an empty slot, if
		// the name is under entryWidth.
		if (this.lastKeyTime != 0L && System.currentTimeMillis() - this.lastKeyTime > 1000L) {
			if (this.editMode == MODE_NAME && MenuScreen.nameBuffer.length() < MenuScreen.entryWidth) {
				this.lastKeyTime = 0L;

				MenuScreen.nameBuffer.append(' ');
			}
		}
	}

	/**
	 * Called only when a digit bit is set. A different digit while a letter is pending first adds
	 * a new slot, if length is at most entryWidth - 1. The last character then moves to the next
	 * one in the digit's string; a character not in it gives indexOf -1 + 1 = 0, and the end wraps
	 * to 0. Pressing 2 on " " gives A, then B, C, 2, A.
	 */
	private void pressT9Key(final int digit) {
		if (this.lastKey != digit && this.lastKeyTime != 0L) {
			if (MenuScreen.nameBuffer.length() <= MenuScreen.entryWidth - 1) {
				this.lastKeyTime = 0L;

				MenuScreen.nameBuffer.append(' ');
			}
		}

		int letter = 0;

		if (MenuScreen.nameBuffer.length() > 0)
			letter = MenuScreen.t9Letters[digit].indexOf(MenuScreen.nameBuffer.charAt(MenuScreen.nameBuffer.length() - 1)) + 1;

		if (letter >= MenuScreen.t9Letters[digit].length())
			letter = 0;

		if (MenuScreen.nameBuffer.length() > 0)
			MenuScreen.nameBuffer.setCharAt(MenuScreen.nameBuffer.length() - 1, MenuScreen.t9Letters[digit].charAt(letter));
		else
			MenuScreen.nameBuffer.append(MenuScreen.t9Letters[digit].charAt(letter));

		this.lastKeyTime = System.currentTimeMillis();

		this.lastKey = digit;
	}

	/**
	 * Returns the lowest set digit bit, bit i + 15 giving i: 0x20000 (bit 17) gives 2; with no
	 * digit bit set it returns -1.
	 */
	private static int keyDigit(final int keyState) {
		for (int i = 0; i <= 9; ++i) {
			if ((keyState & 1 << i + 15) != 0x0)
				return i;
		}

		return -1;
	}

	/**
	 * Trimmed to remove the empty slot; it returns "" before any form scene has created the
	 * buffer.
	 */
	public static String getNameText() {
		if (MenuScreen.nameBuffer != null)
			return MenuScreen.nameBuffer.toString().trim();

		return "";
	}

	public static String getValueText() {
		if (MenuScreen.valueBuffer != null)
			return MenuScreen.valueBuffer.toString().trim();

		return "";
	}

	/**
	 * Reads the server messages four at a time as rank, flag, name and score; elements past the
	 * last full group of four are ignored by the integer division.
	 */
	private static void loadScores() {
		final Vector messages = ServerRequest.getInstance().messages;
		final int count = messages.size() / 4;
		scoreTable = new String[2][count];
		scoreRanks = new int[count];
		scoreFlags = new byte[count];
		int next = 0;
		for (int i = 0; i < count; ++i) {
			scoreRanks[i] = (Integer) messages.elementAt(next++);
			scoreFlags[i] = (Byte) messages.elementAt(next++);
			scoreTable[0][i] = (String) messages.elementAt(next++);
			String score;
			int length;
			// Left-pads the score with zeros to entryWidth: with 7, "1234" becomes "0001234".
			for (score = (String) messages.elementAt(next++), length = score.length(); length < entryWidth; ++length)
				score = "0" + score;

			scoreTable[1][i] = score;
		}
	}

	/**
	 * Draws rank at x 18 and name or score at x 73 for each row, rows fontHeight + 6 apart from y
	 * 32.
	 */
	private void drawScores(final Graphics graphics) {
		int y = 32;
		boolean gapDrawn = false;

		graphics.setColor(8829809);
		graphics.fillRect(8, 27, 116, 105);
		for (int i = 0; i < scoreTable[0].length; ++i) {
			// The "..." line goes in once, before the first rank above 3: ranks 1, 2, 3, 8 get it
			// before 8.
			if (scoreRanks[i] > 3 && !gapDrawn) {
				drawText(1, "...", 66, y, 3, graphics);
				y += fontHeight(1);
				gapDrawn = true;
			}

			drawText(1, String.valueOf(scoreRanks[i]), 18, y, 20, graphics);
			// Each row flips from name to score i + 1 seconds after lastKeyTime. Once every row
			// has flipped, at rows + 1 seconds, the clock restarts and all rows show names again.
			// With 3 rows, the flips happen at 1, 2 and 3 s and the restart at 4 s.
			if (lastKeyTime + (1 + i) * 1000 < System.currentTimeMillis()) {
				drawText(1, scoreTable[1][i], 73, y, 20, graphics);
				if (lastKeyTime + (1 + scoreTable[0].length) * 1000 < System.currentTimeMillis()) {
					lastKeyTime = System.currentTimeMillis();
				}
			} else {
				drawText(1, scoreTable[0][i], 73, y, 20, graphics);
			}
			y += fontHeight(1) + 6;
		}
	}

	/**
	 * With confirm it passes menuArg to scene 13, whose confirm key later returns to that scene;
	 * without, it opens the menuArg scene directly.
	 */
	public static void openMenu(final boolean confirm) {
		if (confirm) {
			MIDletController.getInstance().screen.requestScene(0, 13, menuArg);
		} else {
			MIDletController.getInstance().screen.requestScene(0, menuArg, -1);
		}
	}

	/**
	 * Restarts music track 0 when the title scene resumes, the same track handleAction starts for
	 * it.
	 */
	public final void resumeScene() {
		if (this.sceneId == 2)
			MIDletController.getMidiPlayer().play(0);
	}

	/**
	 * Down is tested first, so one move at most happens per update.
	 */
	private void handleNavKey(final int keyState) {
		if ((keyState & 0x40) != 0) {
			// Down
			this.scrollDown();
		} else if ((keyState & 0x2) != 0) {
			// Up
			this.scrollUp();
		}
	}

	/**
	 * Text lists move one line while another full page fits below; scene 20 moves two rows until
	 * maxScroll. The thumb is placed at 47 + steps * (116 - thumbHeight) / maxScroll, e.g. steps
	 * 5, thumb 10 and maxScroll 20 give 47 + 530 / 20 = 73, and it is clamped so its bottom stays
	 * at or above 163.
	 */
	private void scrollDown() {
		boolean moved = false;

		if (this.sceneId == 19 || this.sceneId == 18 || this.sceneId == 21) {
			if (this.scrollOffset + 1 <= this.itemLines.length - this.visibleCount) {
				++this.scrollOffset;

				++this.scrollSteps;

				moved = true;
			}
		} else if (this.sceneId == 20 && this.scrollSteps < this.maxScroll) {
			this.scrollOffset += 2;

			++this.scrollSteps;

			moved = true;
		}

		if (moved) {
			this.thumbY = 47 + this.scrollSteps * (116 - this.arrowImage.getHeight()) / this.maxScroll;

			if (this.thumbY + this.arrowImage.getHeight() >= 163)
				this.thumbY = 163 - this.arrowImage.getHeight();
		}
	}

	/**
	 * Mirrors scrollDown, moving back one line or one row pair, and clamps the thumb at the track
	 * top of 47.
	 */
	private void scrollUp() {
		boolean moved = false;

		if (this.sceneId == 19 || this.sceneId == 18 || this.sceneId == 21) {
			if (this.scrollOffset - 1 >= 0) {
				--this.scrollOffset;

				--this.scrollSteps;

				moved = true;
			}
		} else if (this.sceneId == 20 && this.scrollSteps > 0) {
			this.scrollOffset -= 2;

			--this.scrollSteps;

			moved = true;
		}

		if (moved) {
			this.thumbY = 47 + this.scrollSteps * (116 - this.arrowImage.getHeight()) / this.maxScroll;

			if (this.thumbY <= 47)
				this.thumbY = 47;
		}
	}

	/**
	 * Wraps each paragraph to 106 - 2 * (14 - 10) = 98 pixels, counts lines to size the array,
	 * then copies the pieces in order.
	 */
	private void setItems(final String[] paragraphs) {
		final Vector<String[]> wrapped = new Vector<String[]>();

		int lineCount = 0;

		for (int i = 0; i < paragraphs.length; ++i) {
			final String[] lines = wrapText(1, paragraphs[i], this.layoutRect[2] - 2 * (14 - this.layoutRect[0]));

			lineCount += lines.length;

			wrapped.addElement(lines);
		}

		final String[] itemLines = new String[lineCount];

		int next = 0;

		for (int j = 0; j < wrapped.size(); ++j) {
			final String[] lines = wrapped.elementAt(j);

			System.arraycopy(lines, 0, itemLines, next, lines.length);

			next += lines.length;
		}

		this.itemLines = itemLines;
	}

	/**
	 * Chooses the message with the same menuArg rule as drawErrorBox, but wraps to 114 pixels and
	 * adds no space before the server message.
	 */
	private static String[] loadItems() {
		String[] lines = null;

		if (menuArg == -6)
			lines = wrapText(1, Assets.strings[49] + ServerRequest.getInstance().messages.elementAt(0), 114);
		else if (menuArg == -7 || menuArg == -5)
			lines = wrapText(1, Assets.strings[58], 114);
		else
			lines = wrapText(1, Assets.strings[50], 114);

		return lines;
	}

	/**
	 * With fewer lines than visibleCount, maxScroll is negative (8 lines give -2), so both arrows
	 * stay hidden and scrollDown never moves; the same holds at 0. Since a move requires maxScroll
	 * above 0, the thumb division is never by zero.
	 */
	private void setupList(final int visibleCount) {
		this.scrollOffset = 0;

		this.scrollSteps = 0;

		this.visibleCount = visibleCount;

		this.thumbY = 47;

		if (this.sceneId == 20)
			this.maxScroll = 2;
		else if (this.sceneId == 19 || this.sceneId == 18 || this.sceneId == 21)
			this.maxScroll = this.itemLines.length - this.visibleCount;
	}

	/**
	 * The array is allocated only when absent; each row wraps to 106 - 11 - 4 - 8 = 83 pixels to
	 * leave room for the 11-pixel icon.
	 */
	private void loadDetails() {
		if (this.itemDetails == null)
			this.itemDetails = new String[6][];

		for (int i = 0; i < MenuScreen.rowIndices.length; ++i)
			this.itemDetails[i] = wrapText(1, Assets.obstacleHelp(MenuScreen.rowIndices[i]), this.layoutRect[2] - 11 - 4 - 2 * (14 - this.layoutRect[0]));
	}

	/**
	 * A row is at least 11 pixels, the icon height: 1 line of a 9-pixel font still gives 11.
	 */
	private int rowHeight(final int row) {
		return Math.max(this.itemDetails[row].length * fontHeight(1), 11);
	}
}

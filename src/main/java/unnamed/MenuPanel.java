/*
 * Drives a menu screen on a 132-pixel-wide, 176-pixel-tall area. setScreen picks, by a numeric
 * screen id, the title rows, fonts, item list and two soft-key actions. update reads key bits each
 * call to move a wrapping per-screen cursor or fire an action, and paint draws the texts, centered
 * items, animated cursor and soft-key bar. Item and soft-key values are indices into labels and
 * also action ids, which handleAction turns into sound changes, quitting, or one queueScene
 * request on the GameView. setScreenHighlighted must run setScreen first, since layoutHighlight
 * sizes its backdrop from the texts, fonts and items that setScreen chose.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel {
    /**
     * Each index is both a displayed label and the action id that handleAction runs for it, so the
     * item arrays and soft-key fields store indices into this array. Index 2 is rebuilt by
     * updateSoundLabel, and index 6 is the empty label used to mean no soft key.
     */
    private final String[] labels = {
        Assets.strings[4], Assets.strings[6], Assets.strings[7] + ": ",
        Assets.strings[15], Assets.strings[19], Assets.strings[21], "",
        Assets.strings[12], Assets.strings[13], Assets.strings[14],
        Assets.strings[2], Assets.strings[2], Assets.strings[3], Assets.strings[3],
        Assets.strings[17], Assets.strings[18], Assets.strings[8], Assets.strings[9],
        Assets.strings[16], Assets.strings[16], Assets.strings[13], Assets.strings[13],
        Assets.strings[39], Assets.strings[40], Assets.strings[41], Assets.strings[42],
        Assets.strings[43], Assets.strings[55]
    };
    /**
     * Item lists, one per menu; each entry indexes labels and names the action fired when it is
     * selected. soundItems is shown on screen 0, and its actions 16 and 17 set sound on or off
     * before moving to scene 1.
     */
    private final int[] soundItems = new int[] {16, 17};
    private final int[] quitItems = new int[] {11, 13};
    private final int[] exitItems = new int[] {10, 12};
    private final int[] mainItems = new int[] {0, 1, 26, 2, 3};
    private final int[] gameOverItems = new int[] {27, 5, 20};
    private final int[] pauseItems = new int[] {4, 2, 8};
    private final int[] submitItems = new int[] {27, 21};
    private final int[] helpItems = new int[] {22, 23, 24, 25};

    private Image overlayImage;
    private Image backgroundImage;
    /**
     * Current screen id, 0 to 14 in setScreen; it also indexes selections, so each screen keeps
     * its own cursor.
     */
    private int screenId;
    private String topText;
    private String bottomText;
    private int[] currentItems;
    /**
     * Cursor position per screen id. Screens 0, 2, 3 and 4 reset theirs to 0 on entry, while the
     * others resume where the cursor was left.
     */
    private int[] selections = new int[15];
    /**
     * Font indices passed to Scene. setScreen resets all of them to 1, and some screens switch the
     * title, text or item font to 0; spacerFont only enters layoutHighlight's gap calculation.
     */
    private int topFont;
    private int bottomFont;
    private int itemFont;
    /**
     * Label indices and action ids for the two soft keys; value 6 leaves that key's bar and label
     * undrawn and makes its action a no-op.
     */
    private int softKeyLeft;
    private int softKeyRight;
    private int spacerFont;
    /**
     * Backdrop state computed by layoutHighlight and drawn by paintContent: highlightX is the left
     * inset, highlightY the top of the first covered row, and highlightHeight the covered height
     * including half the cursor height.
     */
    private boolean highlighted;
    private int highlightX;
    private int highlightY;
    private int highlightHeight;
    /**
     * Counts painted cursor frames for nextCursorTransform; it cycles from 0 to 4.
     */
    private int frameCounter;
    private Image cursorImage;
    /**
     * Frame 0 is the left soft-key bar and frame 1 the right one, drawn behind the soft-key
     * labels.
     */
    private BvgSprite softKeyBar;

    /**
     * No screen is set here, so currentItems stays null and no items are drawn until setScreen is
     * called.
     */
    public MenuPanel() {
        this.softKeyBar = new BvgSprite("softkey.bvg");
        this.cursorImage = Assets.loadImage(22);
        this.frameCounter = 0;
        this.highlighted = false;
        this.highlightX = 0;
        this.highlightY = 0;
    }

    /**
     * setScreen clears highlighted, so the flag is stored afterwards, and layoutHighlight runs
     * last because it measures the texts, fonts and items the new screen chose.
     */
    public final void setScreenHighlighted(int screenId, boolean highlighted) {
        this.setScreen(screenId);
        this.highlighted = highlighted;
        this.layoutHighlight();
    }

    /**
     * Each call first resets the fonts to 1 and clears both images, so each case only sets what
     * differs. An id without a case keeps the previous screen's texts, items and soft keys.
     */
    public final void setScreen(int screenId) {
        this.screenId = screenId;
        this.highlighted = false;
        this.topFont = 1;
        this.bottomFont = 1;
        this.itemFont = 1;
        this.spacerFont = 1;
        this.overlayImage = null;
        this.backgroundImage = null;
        switch (this.screenId) {
            case 0:
                this.selections[0] = 0;
                this.topFont = 0;
                this.bottomFont = 0;
                this.itemFont = 0;
                this.topText = Assets.strings[7];
                this.bottomText = Assets.strings[0];
                this.currentItems = this.soundItems;
                this.softKeyLeft = 9;
                this.softKeyRight = 6;
                break;
            case 1:
                this.topFont = 0;
                this.bottomFont = 0;
                this.itemFont = 0;
                this.topText = Assets.strings[1];
                this.bottomText = null;
                this.currentItems = this.mainItems;
                this.softKeyLeft = 9;
                this.softKeyRight = 7;
                // mainItems and pauseItems contain label 2, so its on/off suffix is refreshed
                // before they are drawn.
                this.updateSoundLabel();
                break;
            case 2:
                this.selections[2] = 0;
                this.topFont = 0;
                this.bottomFont = 0;
                this.itemFont = 0;
                this.topText = Assets.strings[10];
                this.bottomText = null;
                this.currentItems = this.exitItems;
                this.softKeyLeft = 9;
                this.softKeyRight = 6;
                break;
            case 3:
                this.selections[3] = 0;
                this.topText = null;
                this.bottomText = Assets.strings[11];
                this.currentItems = this.quitItems;
                this.softKeyLeft = 9;
                this.softKeyRight = 6;
                break;
            case 4:
                this.selections[4] = 0;
                this.topText = null;
                this.bottomText = null;
                this.currentItems = this.pauseItems;
                this.softKeyLeft = 9;
                this.softKeyRight = 6;
                this.updateSoundLabel();
                break;
            case 5:
                this.topText = null;
                this.bottomText = null;
                this.currentItems = this.gameOverItems;
                this.softKeyLeft = 9;
                this.softKeyRight = 6;
                break;
            // Leaves the left soft key empty and draws image 34 where the right soft-key bar would
            // be; the right key still fires action 15.
            case 6:
                this.topText = null;
                this.bottomText = null;
                this.currentItems = null;
                this.softKeyLeft = 6;
                this.softKeyRight = 15;
                this.overlayImage = Assets.loadImage(34);
                this.backgroundImage = null;
                break;
            case 7:
                this.topFont = 0;
                this.itemFont = 0;
                this.topText = Assets.strings[15];
                this.bottomText = null;
                this.currentItems = this.helpItems;
                this.softKeyLeft = 9;
                this.softKeyRight = 14;
                break;
            case 8:
                this.topFont = 0;
                this.topText = Assets.strings[6];
                this.bottomText = null;
                this.currentItems = null;
                this.softKeyLeft = 19;
                this.softKeyRight = 6;
                break;
            case 9:
                this.topText = null;
                this.bottomText = null;
                this.currentItems = null;
                this.softKeyLeft = 18;
                this.softKeyRight = 6;
                break;
            // The heading of this screen is drawn by paintContent from strings[55] rather than
            // through topText.
            case 10:
                this.topText = null;
                this.bottomText = null;
                this.currentItems = this.submitItems;
                this.softKeyLeft = 9;
                this.softKeyRight = 11;
                break;
            // Screens 11 to 14 show one title and no items; the right soft key fires action 14,
            // which hands control to screen.dispatchQueued.
            case 11:
                this.topFont = 0;
                this.topText = Assets.strings[39];
                this.bottomText = null;
                this.currentItems = null;
                this.softKeyLeft = 6;
                this.softKeyRight = 14;
                break;
            case 12:
                this.topFont = 0;
                this.topText = Assets.strings[40];
                this.bottomText = null;
                this.currentItems = null;
                this.softKeyLeft = 6;
                this.softKeyRight = 14;
                break;
            case 13:
                this.topFont = 0;
                this.topText = Assets.strings[41];
                this.bottomText = null;
                this.currentItems = null;
                this.softKeyLeft = 6;
                this.softKeyRight = 14;
                break;
            case 14:
                this.topFont = 0;
                this.topText = Assets.strings[42];
                this.bottomText = null;
                this.currentItems = null;
                this.softKeyLeft = 6;
                this.softKeyRight = 14;
                break;
        }
    }

    /**
     * Polls the keys once per call. Up, down and select exclude each other and are checked in that
     * order, but the soft-key bits are tested separately, so one call can fire both the selected
     * item's action and a soft-key action.
     */
    public final void update() {
        GameView screen = MIDletController.getInstance().screen;
        int keyState = screen.getKeyState(false);

        if ((keyState & 0x0002) != 0) {
            this.moveCursorUp();
        } else if ((keyState & 0x0040) != 0) {
            this.moveCursorDown();
        } else if ((keyState & 0x0100) != 0) {
            // Screens without items ignore the select key.
            if (this.currentItems != null) {
                this.handleAction(this.currentItems[this.selections[this.screenId]]);
            }
        }

        if ((keyState & 0x4000) != 0) {
            this.handleAction(this.softKeyLeft);
        } else if ((keyState & 0x1000) != 0) {
            this.handleAction(this.softKeyRight);
        }
    }

    /**
     * Wraps from the first item to the last: with the five mainItems, selection 0 becomes -1 and
     * is then set to 4.
     */
    private void moveCursorUp() {
        if (this.currentItems == null) return;
        this.selections[this.screenId]--;
        if (this.selections[this.screenId] < 0) {
            this.selections[this.screenId] = this.currentItems.length - 1;
        }
    }

    /**
     * Wraps past the last item back to 0; for mainItems, 4 becomes 5 and then 0.
     */
    private void moveCursorDown() {
        if (this.currentItems == null) return;
        this.selections[this.screenId]++;
        if (this.selections[this.screenId] > this.currentItems.length - 1) {
            this.selections[this.screenId] = 0;
        }
    }

    /**
     * Content is painted first, so the soft-key bar lands on top of anything that reaches the
     * bottom rows.
     */
    public final void paint(Graphics g) {
        this.paintContent(g);
        this.paintSoftKeys(g);
    }

    /**
     * Each corner shows either its image or the soft-key bar frame plus its label, and a key whose
     * value is 6 draws nothing. Left labels sit at x 2 and right labels at x 130, both at y 174.
     */
    private void paintSoftKeys(Graphics g) {
        if (this.backgroundImage != null) {
            Assets.drawRegion(g, this.backgroundImage, 0, 0,
                    this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 0, 5, 5, 36);
        } else if (this.softKeyLeft != 6) {
            this.softKeyBar.setFrame(0);
            this.softKeyBar.draw(g);
            Scene.drawText(1, this.labels[this.softKeyLeft], 2, 174, 36, g);
        }

        if (this.overlayImage != null) {
            Assets.drawRegion(g, this.overlayImage, 0, 0,
                    this.overlayImage.getWidth(), this.overlayImage.getHeight(), 0, 127, 171, 40);
        } else if (this.softKeyRight != 6) {
            this.softKeyBar.setFrame(1);
            this.softKeyBar.draw(g);
            Scene.drawText(1, this.labels[this.softKeyRight], 130, 174, 40, g);
        }
    }

    private void paintContent(Graphics g) {
        int yPos = 0;

        // Screen 10 skips the backdrop and title rows: it draws strings[55] at y 17 and starts the
        // items the heights of fonts 0 and 1 further down.
        if (this.screenId == 10) {
            int y = 17;
            Scene.drawText(1, Assets.strings[55], 13, y, 20, g);
            y += Scene.fontHeight(0) + Scene.fontHeight(1);
            yPos = y;
        } else {
            // Two nested rectangles, the outer one a pixel larger on each side, form a border. A
            // width of 132 minus twice the left edge keeps the box symmetric about x 66, and the
            // top is lifted by half the cursor height.
            if (this.highlighted) {
                g.setColor(604416);
                g.fillRect(this.highlightX - 2,
                        this.highlightY - 2 - this.cursorImage.getHeight() / 2,
                        132 - 2 * (this.highlightX - 2),
                        this.highlightHeight + 4 + this.cursorImage.getHeight() / 2);
                g.setColor(8829809);
                g.fillRect(this.highlightX - 1,
                        this.highlightY - 1 - this.cursorImage.getHeight() / 2,
                        132 - 2 * (this.highlightX - 1),
                        this.highlightHeight + 2 + this.cursorImage.getHeight() / 2);
            }

            // A bottom text row replaces the top row as the starting point, since it sits at the
            // fixed y 80.
            int y = 0;
            if (this.topText != null) {
                y = 40;
                Scene.drawText(this.topFont, this.topText, 66, y, 17, g);
                y += Scene.fontHeight(this.topFont);
            }
            if (this.bottomText != null) {
                y = 80;
                Scene.drawText(this.bottomFont, this.bottomText, 66, y, 17, g);
                y += Scene.fontHeight(this.bottomFont);
            }
            if (this.currentItems == null) {
                return;
            }

            // Items are centered in what is left of the 176-pixel height: each takes its font
            // height, each but the last 3 more pixels, plus 2 reserved pixels. With a 12-pixel
            // font for title and items on screen 1, y is 52 and five items need 60 + 12 + 2,
            // leaving 50, so they start at 77. A cramped layout still gets a 2-pixel gap.
            int availHeight = 176 - y
                    - 3 * (this.currentItems.length - 1)
                    - Scene.fontHeight(this.itemFont) * this.currentItems.length
                    - 2;
            int gap = availHeight / 2;
            if (gap < 2) {
                y += 2;
            } else {
                y += gap;
            }
            yPos = y;
        }

        this.paintItems(yPos, g);
    }

    // Cursor flip: mirrored (transform 2) for two of every five frames, otherwise not (0).
    private int nextCursorTransform() {
        int transform = 0;
        this.frameCounter++;
        if (this.frameCounter > 4) {
            this.frameCounter = 0;
        }
        if (this.frameCounter > 1) {
            transform = 0;
        } else {
            transform = 2;
        }
        return transform;
    }

    /**
     * Labels are centered on x 66, and rows step by the font height plus 3. The cursor is the
     * seventh of eight equal-width frames in cursorImage, placed at half of 132 minus the label
     * width minus 8, which is four pixels left of where the centered label starts: a 60-pixel
     * label gives x 32, while the label starts at 36.
     */
    private void paintItems(int yPos, Graphics g) {
        if (this.currentItems == null) return;

        for (int i = 0; i < this.currentItems.length; i++) {
            Scene.drawText(this.itemFont, this.labels[this.currentItems[i]], 66, yPos, 3, g);

            if (i == this.selections[this.screenId]) {
                int itemWidth = Scene.textWidth(this.itemFont, this.labels[this.currentItems[i]]);
                int xPos = (132 - itemWidth - 8) / 2;
                int transform = this.nextCursorTransform();
                Assets.drawRegion(g, this.cursorImage,
                        this.cursorImage.getWidth() / 8 * 6, 0,
                        this.cursorImage.getWidth() / 8,
                        this.cursorImage.getHeight(),
                        transform, xPos, yPos, 10);
            }

            yPos += Scene.fontHeight(this.itemFont) + 3;
        }
    }

    /**
     * Uses strings[8] when sound is on and strings[9] when off; the same two strings are labels 16
     * and 17, the sound choices on screen 0.
     */
    private void updateSoundLabel() {
        if (Assets.isSoundOn()) {
            this.labels[2] = Assets.strings[7] + ": " + Assets.strings[8];
        } else {
            this.labels[2] = Assets.strings[7] + ": " + Assets.strings[9];
        }
    }

    /**
     * Actions that only change local state or leave the app return early; the rest reach one
     * queueScene call with a transition, target scene id, return id (-1 when unset), whether the
     * change is queued, and whether state is reset. Ids without a case are ignored.
     */
    private void handleAction(int actionId) {
        GameView screen = MIDletController.getInstance().screen;
        boolean queued = true;
        boolean resetState = false;
        int transition = 0;
        int targetScreen = -1;
        int returnScreen = -1;

        switch (actionId) {
            case 6:
                return;
            // Fires the highlighted item's action, skipping item 9 itself so a selected 9 cannot
            // recurse without end.
            case 9:
                if (this.currentItems != null) {
                    int selectedItem = this.currentItems[this.selections[this.screenId]];
                    if (selectedItem != 9) {
                        this.handleAction(selectedItem);
                    }
                }
                return;
            case 14:
                screen.dispatchQueued();
                return;
            case 10:
                MIDletController.getInstance().quit();
                return;
            // Toggles sound without changing screen: the MIDI player is stopped only when sound
            // goes off, and label 2 is rebuilt so the open menu shows the new state.
            case 2:
                boolean soundOn = !Assets.isSoundOn();
                if (!soundOn) {
                    MIDletController.getMidiPlayer().stop();
                }
                Assets.setSoundOn(soundOn);
                this.updateSoundLabel();
                return;
            case 16:
                transition = 0;
                targetScreen = 1;
                Assets.setSoundOn(true);
                this.updateSoundLabel();
                break;
            case 17:
                transition = 0;
                targetScreen = 1;
                Assets.setSoundOn(false);
                this.updateSoundLabel();
                break;
            case 7:
                transition = 0;
                targetScreen = 5;
                break;
            case 18:
                transition = 1;
                targetScreen = 5;
                queued = false;
                break;
            case 19:
                transition = 0;
                targetScreen = 3;
                break;
            case 3:
                transition = 0;
                targetScreen = 4;
                break;
            // Actions 0 and 5 queue the same request: stop the music, then scene 0 with return id
            // 1 and reset state.
            case 0:
                MIDletController.getMidiPlayer().stop();
                transition = 1;
                targetScreen = 0;
                returnScreen = 1;
                resetState = true;
                break;
            case 1:
                transition = 0;
                targetScreen = 6;
                break;
            case 11:
                transition = 0;
                targetScreen = 3;
                resetState = true;
                break;
            case 12:
                transition = 0;
                targetScreen = 3;
                queued = false;
                break;
            // Actions 13 and 15 share the same unqueued, transition-1 change to scene 2.
            case 13:
                transition = 1;
                targetScreen = 2;
                queued = false;
                break;
            case 15:
                transition = 1;
                targetScreen = 2;
                queued = false;
                break;
            case 20:
                transition = 0;
                targetScreen = 3;
                break;
            case 24:
                transition = 0;
                targetScreen = 20;
                resetState = true;
                break;
            case 25:
                transition = 0;
                targetScreen = 21;
                break;
            case 21:
                transition = 0;
                targetScreen = 3;
                break;
            case 22:
                transition = 0;
                targetScreen = 18;
                break;
            case 23:
                transition = 0;
                targetScreen = 19;
                break;
            case 4:
                transition = 1;
                targetScreen = 0;
                returnScreen = 2;
                queued = false;
                break;
            case 5:
                MIDletController.getMidiPlayer().stop();
                transition = 1;
                targetScreen = 0;
                returnScreen = 1;
                resetState = true;
                break;
            case 8:
                transition = 1;
                targetScreen = 1;
                queued = false;
                break;
            // Both 26 and 27 choose scene 8 when getSavedName returns the empty string and scene
            // 10 otherwise; only 26 clears the server client flags first, and their return ids
            // differ, 15 against 17.
            case 26:
                ServerRequest.setClientFlags(0);
                if ("".equals(Assets.getSavedName())) {
                    transition = 0;
                    targetScreen = 8;
                    returnScreen = 15;
                } else {
                    transition = 0;
                    targetScreen = 10;
                    returnScreen = 15;
                }
                break;
            case 27:
                if ("".equals(Assets.getSavedName())) {
                    transition = 0;
                    targetScreen = 8;
                    returnScreen = 17;
                } else {
                    transition = 0;
                    targetScreen = 10;
                    returnScreen = 17;
                }
                break;
            default:
                return;
        }

        screen.queueScene(transition, targetScreen, returnScreen, queued, resetState);
    }

    /**
     * Finds the widest line among the title, text and item rows, sets the backdrop's left inset
     * from it and sums the heights the box spans. highlightY becomes the top of the first text
     * row, 40 or 80, or the items' start when there is no text.
     */
    private void layoutHighlight() {
        int maxWidth = -1;
        int maxYOffset = 0;
        int font = 1;
        this.highlightY = -1;
        String text = null;
        this.highlightHeight = 0;

        if (this.topText != null) {
            int width = Scene.textWidth(this.topFont, this.topText);
            if (width > maxWidth) {
                maxWidth = width;
                text = this.topText;
                font = this.topFont;
            }
            this.highlightY = 40;
            this.highlightHeight += Scene.fontHeight(this.topFont);
            maxYOffset = 40 + Scene.fontHeight(this.topFont);
        }

        if (this.bottomText != null) {
            int width = Scene.textWidth(this.bottomFont, this.bottomText);
            if (width > maxWidth) {
                maxWidth = width;
                text = this.bottomText;
                font = this.bottomFont;
            }
            if (this.highlightY == -1) {
                this.highlightY = 80;
            } else {
                // With both text rows, 40 is added for the step from the top row at 40 to the
                // bottom row at 80.
                this.highlightHeight += 40;
            }
            this.highlightHeight += Scene.fontHeight(this.bottomFont);
            maxYOffset = 80 + Scene.fontHeight(this.bottomFont);
        }

        if (this.currentItems == null) return;

        // Follows paintContent's centering gap but also subtracts one spacerFont line, and a
        // negative gap becomes 3. The gap adds to the height only when a text row starts the box,
        // because otherwise the box begins at the items.
        int availHeight = 176 - maxYOffset
                - 3 * (this.currentItems.length - 1)
                - Scene.fontHeight(this.itemFont) * this.currentItems.length
                - 2
                - Scene.fontHeight(this.spacerFont);
        int gap = availHeight / 2;

        if (gap < 0) {
            gap = 3;
            maxYOffset += gap;
            if (this.highlightY != -1) {
                this.highlightHeight += gap;
            }
        } else {
            maxYOffset += gap;
            if (this.highlightY != -1) {
                this.highlightHeight += gap;
            }
        }

        if (this.highlightY == -1) {
            this.highlightY = maxYOffset;
        }

        for (int i = 0; i < this.currentItems.length; i++) {
            String itemText = this.labels[this.currentItems[i]];
            int width = Scene.textWidth(this.itemFont, itemText);
            if (width > maxWidth) {
                maxWidth = width;
                text = itemText;
                font = this.itemFont;
            }
        }

        // Each item adds its font height and each gap between items 3 pixels; five 12-pixel items
        // add 60 + 12 = 72.
        this.highlightHeight += Scene.fontHeight(this.itemFont) * this.currentItems.length
                + 3 * (this.currentItems.length - 1);
        int itemWidth = Scene.textWidth(font, text);
        int cursorWidth = this.cursorImage.getWidth() / 8;
        // Centers a box wide enough for the widest line, 8 pixels of padding and one cursor frame
        // on each side: a 60-pixel line with a 64-pixel cursor image, 8 per frame, gives (132 - 60
        // - 8 - 16) / 2 = 24.
        this.highlightX = (132 - itemWidth - 8 - 2 * cursorWidth) / 2;
        // Pairs with paintContent lifting the box top by half the cursor height, so this extra
        // height extends the box upward.
        this.highlightHeight += this.cursorImage.getHeight() / 2;
    }
}

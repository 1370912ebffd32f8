/*
 * Runs one play session frame by frame: update() dispatches on state, and paint() draws the frame
 * for that state, or for the state held before a pause. Input comes from the action key and from
 * the player reaching y 143. Both go through handleInput, which scores the hit, feeds streak and
 * bonus charge, and activates or expires the obstacle type picked by chooseObstacle. A four-phase
 * colour cycle in updateWaves drives the background bands and brightness, and each entry into
 * phase 1 below stage 4 arms a drop that scrolls the view down and back while the stage advances.
 * startGame must run before update or paint, because it creates the random source, colour arrays
 * and images those paths use.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gameplay {
    /**
     * Frame mode read by update and paint: 0 play, 1 paused, 2 plays a sprite animation then
     * awards 100 × multiplier, 3 scrolls down and back while the stage advances, 4 scrolls the
     * backdrop sideways, 5 plays an ending animation, 6 waits for the next input to resume play.
     * It is -1 only while startGame runs.
     */
    public int state;
    /**
     * State held before the last setState; a paused frame is painted from it, and togglePause and
     * restorePreviousState return to it.
     */
    private int previousState;
    /**
     * Vertical shift added to most playfield drawing. Being static, it is one value for the class
     * and is read without an instance; setState(0) resets it and updateDrop moves it.
     */
    public static int scrollY = 0;
    private Bouncer player;
    private Image backdrop;
    private Sprite sprite;
    private int streak;
    private Random random;
    private boolean spikesActive;
    private boolean waveActive;
    public String resultText;
    /**
     * Cycles 0–9 during state 4; the heading text is drawn only on values 0–4.
     */
    private int blinkTimer= 0;
    /**
     * Set when phase 1 starts below stage 4 and turned into state 3 by update once no obstacle is
     * pending. While it is set, inputs add no bonus charge and chooseObstacle picks nothing.
     */
    private boolean dropPending;
    /**
     * Signed pixels per frame that updateDrop adds to scrollY; negative once flipped.
     */
    private int dropSpeed;
    /**
     * True once the drop has passed its lowest point and the stage has advanced, so the view
     * scrolls back up.
     */
    private boolean flipped;
    /**
     * Base background RGB per stage, chosen in applyStage; waveOffset (0–50) is added to every
     * channel when the background is filled.
     */
    private final int[][] palettes = {
            {90, 90, 90},
            {157, 126, 87},
            {30, 104, 0}
    };
    private int[] currentPalette = palettes[0];
    /**
     * Brightness added to the background fill, clamped to 0–50 and moved by waveStep on each step
     * frame.
     */
    private int waveOffset;
    private int waveStep;
    /**
     * Per-frame x step of particle 0 and particle 1; its length matches the limit of two
     * particles.
     */
    private final int[] wobbleSteps = {1, 2};
    private Image particleImage;
    /**
     * y of the first particle; a second particle is drawn 15 pixels lower.
     */
    private int particleRange;
    private int[] particleX;
    /**
     * Both particles share this direction: true means they start off the left edge and move right.
     */
    private boolean particlesLeft;
    private int particleCount;
    /**
     * Fixed positions of the drop decorations. The y values are negative, so each one enters the
     * screen only as scrollY grows during a drop.
     */
    private int[] obstacleX = {20, 80, 40, 60};
    private int[] obstacleY = {-90, -110, -150, -60};
    /**
     * Heights of the nine background bands from the top; they sum to 100 pixels.
     */
    private int[] bandHeights = {15, 11, 11, 10, 8, 7, 6, 4, 28};
    private final int bandCount = bandHeights.length;
    /**
     * Frames each colour phase holds before its fade steps start.
     */
    private final int[] phaseDurations = {10, 140, 10, 130};
    /**
     * Start colour of each of the four phases; during a phase the colour fades toward the next
     * entry by one unit per channel per step.
     */
    private int[][] bandColors = {{190, 33, 10}, {78, 122, 248}, {190, 33, 10},
            {0, 12, 44}};
    private int phase;
    /**
     * Counts down the hold at the start of a phase; stepCount only advances once it reaches 0.
     */
    private int phaseTimer;
    private int stepCount;
    /**
     * Largest channel distance to the next phase colour; the phase ends when stepCount passes it.
     */
    private int maxSteps;
    /**
     * Per-channel distance from the current phase colour to the next, with deltaSigns giving the
     * direction; both are filled by computeDeltas.
     */
    private int[] deltas;
    private int[] deltaSigns;
    private int[] currentColors;
    /**
     * Each row is x,y pairs for one row of diagonal strokes; the first row has five pairs and the
     * others three.
     */
    private final short[][] spikeShapes = {
            {13, 28, 43, 28, 80, -2, 120, -5, 130, 25},
            {3, 9, 34, 25, 100, 10},
            {20, 0, 71, 4, 86, 20},
            {12, 26, 31, 3, 50, 45}
    };
    private final int spikeShapeCount = spikeShapes.length;
    /**
     * Vertical distance between spike rows: 176 / 4 = 44.
     */
    private final int spikeSpacing = 176 / spikeShapeCount;
    private int spikeIndex;
    /**
     * Size of each of the six marks in the matching waveLayouts row: 1 draws a dot and 3 draws a
     * small cross.
     */
    private final short[][] waveSizes = {
            {1, 3, 1, 1, 3, 3},
            {3, 3, 1, 3, 3, 1},
            {1, 1, 3, 1, 3, 3},
            {3, 1, 3, 1, 3, 1}
    };
    /**
     * paintWaves skips element 0 of each row; the remaining twelve values are six x,y pairs.
     */
    private final short[][] waveLayouts = {
            {1, 4, 4, 27, 7, 47, 1, 62, 10, 83, 2, 106, 6},
            {1, 8, 6, 40, 5, 57, 2, 75, 10, 98, 7, 120, 5},
            {1, 4, 10, 24, 3, 52, 10, 76, 9, 95, 6, 120, 7},
            {1, 12, 5, 34, 4, 55, 5, 75, 7, 95, 8, 120, 10}
    };
    private final int waveLayoutCount = waveLayouts.length;
    private final int waveSpacing = 176 / waveLayouts.length;
    private int waveIndex;
    /**
     * Pixels the wave rows have moved within one 44-pixel spacing.
     */
    private int waveScroll;
    private int waveAux;
    /**
     * Calls to chooseObstacle since the last pick; set to -1 on a pick so that the trailing
     * increment brings it to 0.
     */
    private int obstacleCountdown;
    /**
     * Obstacle type 0–5 picked by chooseObstacle, or 7 when none is pending.
     */
    private int pendingType;
    /**
     * -1 while the picked obstacle waits for a 135 input. After that it counts inputs for types
     * 0–4 or frames for type 5 until the obstacle expires.
     */
    private int obstacleTimer;
    private Indicator indicator;
    private int flashTimer;
    /**
     * Groups of x, y, width and height for the gauge frame; y is shifted by scrollY + 40 when
     * drawn.
     */
    private static final int[] hudRects = {6, 32, 10, 40,
                                           7, 31, 8, 42,
                                           9, 30, 4, 44};
    /**
     * Top of the gauge bar, copied from player.targetY. The bar runs down to 110, and play ends
     * once the level reaches 110.
     */
    private int gaugeLevel;
    private Image iconImage;
    private Image spinnerImage;
    private int spinnerFrame;
    private Image markerImage;
    private int markerX, markerY;
    private int markerFrame;
    private Image badgeImage;
    /**
     * Counts inputs up to 5; the blinking badge shows until the fifth input.
     */
    private int badgeCount;
    private int labelWidth, labelHeight;
    /**
     * One hint per obstacle type 0–5, indexed by pendingType.
     */
    private final String[] hintTexts = {Assets.strings[23], Assets.strings[24], Assets.strings[25], Assets.strings[26], Assets.strings[27], Assets.strings[28]};
    private int hintTimer;
    private boolean hintVisible;
    private int score;
    /**
     * Score factor, equal to stage index + 1 as set by applyStage.
     */
    private int multiplier;
    /**
     * Set on entering state 4 or 5 so that update queues a single scene change.
     */
    private boolean transitionPending;
    private int scrollCounter;
    private int stage;
    private int warnTimer;
    /**
     * Raised when an obstacle activates; update clears it after warnTimer passes 15 frames.
     */
    private boolean warning;
    private boolean sparkleActive;
    private int sparkleRadius;
    private boolean bonusMode;
    /**
     * Counts inputs made while no drop is pending. Reaching 20 starts bonus mode and resets it to
     * 0; reaching 10 during bonus mode ends bonus mode.
     */
    private int bonusCharge;
    /**
     * Sprite animation for the next state 2, cycling 2, 3, 4, 1 because it starts at 1 and is
     * advanced before use.
     */
    private int cycleIndex;
    private int animTick;

    /**
     * Only the sprite and player are built here; startGame sets up everything else.
     */
    public Gameplay() {
        sprite = new Sprite();
        player = new Bouncer();
    }

    /**
     * Unloads all images and backdrops and drops every object reference, so startGame must run
     * again before any update or paint.
     */
    public final void releaseResources() {
        Assets.unloadImages();
        Assets.unloadBackdrops();
        backdrop = null;
        indicator = null;
        player = null;
        sprite = null;
        random = null;
        deltas = null;
        deltaSigns = null;
        currentColors = null;
        spinnerImage = null;
        iconImage = null;
        particleX = null;
        obstacleX = null;
        obstacleY = null;
        particleImage = null;
        markerImage = null;
    }

    /**
     * Frees what state 4 no longer needs: font 2, the player, random source, particle image and
     * position arrays. The backdrop, spinner, sprite and colour arrays are kept because
     * paintTransition still draws with them.
     */
    private void clearLevelAssets() {
        Scene.releaseFont(2);
        indicator = null;
        player = null;
        random = null;
        particleX = null;
        obstacleX = null;
        obstacleY = null;
        particleImage = null;
    }

    /**
     * Sets multiplier to stageIndex + 1 and loads backdrop stageIndex + 1. Stages 2–4 share the
     * third palette; an index outside 0–4 changes nothing.
     */
    private void applyStage(int stageIndex) {
        switch (stageIndex) {
            case 0:
                multiplier = 1;
                backdrop = Assets.loadBackdrop(1);
                currentPalette = palettes[0];
                break;
            case 1:
                multiplier = 2;
                backdrop = Assets.loadBackdrop(2);
                currentPalette = palettes[1];
                break;
            case 2:
                multiplier = 3;
                backdrop = Assets.loadBackdrop(3);
                currentPalette = palettes[2];
                break;
            case 3:
                multiplier = 4;
                backdrop = Assets.loadBackdrop(4);
                currentPalette = palettes[2];
                break;
            case 4:
                multiplier = 5;
                backdrop = Assets.loadBackdrop(5);
                currentPalette = palettes[2];
                break;
        }
    }

    /**
     * Raises stage up to 4. The player's base speed becomes 2 on reaching stage 2 and 3 on
     * reaching stage 4.
     */
    private void advanceStage() {
        if (stage < 4) {
            stage++;
        }
        switch (stage) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                player.setBaseSpeed(2);
                break;
            case 3:
                break;
            case 4:
                player.setBaseSpeed(3);
        }
    }

    public final void startGame() {
        previousState = -1;
        state = -1;
        score = 0;
        multiplier = 1;
        resultText = null;
        // Seeded from the clock, so the obstacle, particle and overlay rolls differ between
        // sessions.
        random = new Random(System.currentTimeMillis());
        streak = 0;
        hintVisible = false;
        flashTimer = 0;
        bonusMode = false;
        bonusCharge = 10;
        animTick = 0;
        cycleIndex = 1;
        spinnerImage = Assets.loadImage(7);
        iconImage = Assets.loadImage(26);
        particleImage = Assets.loadImage(30);
        particleX = new int[2];
        stage = 0;
        backdrop = Assets.loadBackdrop(1);
        obstacleCountdown = -1;
        Image image = Assets.loadImage(22);
        // Each indicator frame is one eighth of the strip image's width.
        indicator = new Indicator(image, image.getWidth() / 8, image.getHeight());
        indicator.setPosition(109, 15);
        // state is still -1 here, so chooseObstacle only resets the slot to type 7 with
        // obstacleTimer -1.
        chooseObstacle();
        gaugeLevel = 92;
        markerImage = Assets.loadImage(6);
        markerX = 49 + markerImage.getWidth() / 2 - 3;
        markerY = 129;
        markerFrame = 0;
        badgeImage = Assets.loadImage(29);
        Scene.loadFont(2);
        labelHeight = Scene.fontHeight(1) + 2;
        // The hint box holds 14 'W' glyphs of font 1 plus 6 pixels of padding.
        labelWidth = 14 * Scene.charWidth(1, 'W') + 6;
        deltas = new int[3];
        deltaSigns = new int[3];
        currentColors = new int[3];
        // startPhase uses the random source, the particle image and the three colour arrays, so it
        // must follow their setup.
        startPhase(1);
        sprite.reset();
        player.start();
        setState(0);
        // setState(0) recorded -1 as the previous state; overwriting it with 0 makes a later
        // restore return to play.
        previousState = 0;
    }

    /**
     * Switches back without setState's side effects and leaves previousState unchanged.
     */
    public final void restorePreviousState() {
        state = previousState;
    }

    public final void pauseGame() {
        // When already paused, setState is skipped so that previousState still points at the
        // interrupted state, which paint draws.
        if (state != 1) {
            setState(1);
        }
        MIDletController.getInstance().screen.showMenu(4);
    }

    public final void togglePause() {
        // When the saved state is 0, 2, 3 or 6, the game pauses and shows the menu; for any other
        // saved state the two values swap back, with previousState becoming 1.
        if (this.previousState != 0 && this.previousState != 2 && this.previousState != 3 && this.previousState != 6) {
            this.state = this.previousState;
            this.previousState = 1;
        } else {
            this.pauseGame();
        }
    }

    public final void update() {
        if (state != 1) {
            // A drop starts only when no obstacle is pending (type 7), bonus mode is off, play is
            // running, and the player is moving at y 123 or above.
            if (dropPending && !bonusMode && state == 0 && pendingType == 7 && player.currentY <= 123 && player.moving) {
                dropPending = false;
                setState(3);
            }
            if (warnTimer > 15) {
                warning = false;
            }
            if (warning) {
                warnTimer++;
            }
        }
        GameView screen;
        int targetState;
        int nextScene;
        switch (state) {
            default:
                return;
            case 0:
            case 6:
                updateGameplay();
                updateWaves();
                return;
            case 1:
                return;
            case 2:
                updateScoreBurst();
                updateWaves();
                return;
            case 3:
                updateDrop();
                updateWaves();
                return;
            case 4:
                // The sideways scroll runs for 134 frames (0 to 400 in steps of 3) before the
                // scene change is queued.
                if (scrollCounter < 400) {
                    this.sprite.advance();
                    scrollCounter += 3;
                    blinkTimer = (blinkTimer + 1) % 10;
                    return;
                }
                if (transitionPending) {
                    screen = MIDletController.getInstance().screen;
                    targetState = 1;
                    nextScene = 5;
                    break;
                } else {
                    return;
                }
            case 5:
                // The scene change waits for sprite.advance to report that the animation has
                // finished; a result text selects scene 3 and its absence selects scene 5.
                if (this.sprite.advance() && transitionPending) {
                    if (resultText != null) {
                        screen = MIDletController.getInstance().screen;
                        targetState = 1;
                        nextScene = 3;
                        break;
                    } else {
                        screen = MIDletController.getInstance().screen;
                        targetState = 1;
                        nextScene = 5;
                        break;
                    }
                } else {
                    return;
                }
            
        }
        screen.queueScene(targetState, nextScene, -1, false, false);
        // Clearing the flag keeps later frames in state 4 or 5 from queueing again.
        transitionPending = false;
    }

    /**
     * Scrolls the view down while the player is at y 74, advances the stage at the lowest point,
     * scrolls back up, then plays animation 7 and moves to state 6. From scrollY 0 the step is 6
     * until 78, then 5 until 98, then 3 until 110, then 2. The flip happens once scrollY at the
     * start of a frame exceeds 122.
     */
    private void updateDrop() {
        // Taken before this frame's move, so the flip test lags one frame behind scrollY.
        int groundY = 14 + scrollY + 40;
        if (player.currentY == 74 && dropSpeed != 0) {
            scrollY += dropSpeed;
            if (groundY > 176 && !flipped) {
                advanceStage();
                applyStage(stage);
                flipped = true;
            }

            // The player is not updated during the scroll; only its frame alternates.
            player.swapFrame();
        } else if (sprite.animation != 7) {
            player.update();
        }

        // Once animation 7 finishes, speed and flip are reset so that the next drop starts
        // downward from rest.
        if (sprite.animation == 7) {
            if (sprite.advance()) {
                setState(6);
                dropSpeed = 0;
                flipped = false;
            }
        } else {
            sprite.advance();
        }

        // Step size shrinks as scrollY deepens, so the view slows near the bottom in both
        // directions.
        if (scrollY < 73) {
            if (!flipped) {
                dropSpeed = 6;
            } else {
                dropSpeed = -6;
            }
        } else if (scrollY < 97) {
            if (!flipped) {
                dropSpeed = 5;
            } else {
                dropSpeed = -5;
            }
        } else if (scrollY < 109) {
            if (!flipped) {
                dropSpeed = 3;
            } else {
                dropSpeed = -3;
            }
        } else if (!flipped) {
            dropSpeed = 2;
        } else {
            dropSpeed = -2;
        }

        // Ends the upward scroll at 0; animation 7 starts only after the player has reached y 135.
        if (scrollY <= 0 && flipped && sprite.animation != 7 && state == 3) {
            scrollY = 0;
            dropSpeed = 0;
            if (player.currentY >= 135) {
                sprite.setAnimation(7);

            }
        }

    }

    /**
     * Waits for the sprite animation chosen in setState(2), then awards 100 × multiplier and waits
     * in state 6.
     */
    private void updateScoreBurst() {
        ++animTick;
        if (sprite.advance()) {
            addScore(100 * multiplier);
            streak = 0;
            setState(6);
        }

    }

    /**
     * Runs the colour phase clock: it holds for phaseTimer frames, then moves waveOffset and
     * stepCount once per frame until stepCount passes maxSteps. It also steps whichever overlay
     * startPhase enabled, and the particles during phase 1.
     */
    private void updateWaves() {
        if (phaseTimer > 0) {
            --phaseTimer;
        } else {
            waveOffset += waveStep;
            if (waveOffset > 50) {
                waveOffset = 50;
            } else if (waveOffset < 0) {
                waveOffset = 0;
            }

            ++stepCount;
            if (stepCount > maxSteps) {
                int nextPhase = (phase + 1) % 4;
                // Entering phase 1 arms a drop only below stage 4, so the stage never passes 4
                // through a drop.
                if (nextPhase == 1 && stage < 4) {
                    dropPending = true;
                }

                startPhase(nextPhase);
            }
        }

        if (phase == 1) {
            moveParticles();
        }

        if (spikesActive) {
            stepSpikes();
        } else if (waveActive) {
            advanceWaves();
        }

    }

    /**
     * Spawns particles only for phase 1, then enables at most one overlay: spikes on stages 2 and
     * 4, or waves on stage 3, each when the roll gives one of four residues out of ten.
     */
    private void startPhase(int newPhase) {
        if (newPhase == 1) {
            initParticles();
        } else {
            particleCount = 0;
        }

        setPhase(newPhase);
        spikesActive = false;
        waveActive = false;
        if (Math.abs(random.nextInt()) % 10 < 4) {
            if (stage == 2 || stage == 4) {
                spikesActive = true;
                spikeIndex = 0;
                return;
            }

            if (stage == 3) {
                waveActive = true;
                waveIndex = waveScroll = waveAux = 0;
            }
        }

    }

    /**
     * Phases 0 and 2 ramp waveOffset up and down between 0 and 50, and phases 1 and 3 hold it at
     * 50 and 0. The spinner uses frame 0 only in phase 3.
     */
    private void setPhase(int newPhase) {
        phase = newPhase;
        phaseTimer = phaseDurations[newPhase];
        stepCount = 0;
        computeDeltas(newPhase);
        switch (newPhase) {
            case 0:
                spinnerFrame = 1;
                waveOffset = 0;
                waveStep = 1;
                break;
            case 1:
                spinnerFrame = 1;
                waveOffset = 50;
                waveStep = 0;
                break;
            case 2:
                spinnerFrame = 1;
                waveOffset = 50;
                waveStep = -1;
                break;
            case 3:
                spinnerFrame = 0;
                waveOffset = 0;
                waveStep = 0;
        }

    }

    /**
     * For phase 0 to phase 1, {190,33,10} to {78,122,248} gives deltas 112, 89 and 238 with signs
     * -1, +1 and +1. maxSteps is 238, so the fade takes 239 step frames after the 10-frame hold.
     */
    private void computeDeltas(int index) {
        int current = index;
        int next = (index + 1) % 4;
        maxSteps = 0;

        for (int channel = 0; channel < 3; ++channel) {
            if (bandColors[next][channel] >= bandColors[current][channel]) {
                deltaSigns[channel] = 1;
                deltas[channel] = bandColors[next][channel] - bandColors[current][channel];
            } else {
                deltaSigns[channel] = -1;
                deltas[channel] = bandColors[current][channel] - bandColors[next][channel];
            }

            if (deltas[channel] > maxSteps) {
                maxSteps = deltas[channel];
            }
        }

    }

    /**
     * key is a value from player.findHitZone(), or 143. -1 means no input and changes nothing.
     */
    private void handleInput(int key) {
        // While no drop is pending, every input adds bonus charge. An input in state 6 resumes
        // play with the pending obstacle's mode, or with mode 6 when none is pending.
        boolean handled = false;
        if (key == -1) {
            return;
        }

        if (!dropPending) {
            ++bonusCharge;
        }

        if (state == 6) {
            if (pendingType == 7) {
                player.setMode(6);
            } else {
                player.setMode(pendingType);
            }

            setState(0);
        }

        if (badgeCount < 5) {
            ++badgeCount;
        }

        // Key 135 raises the streak and the sparkle. In bonus mode a streak of 3 starts state 2
        // with its own sound, and the later hit in state 0 is skipped because the state has
        // changed.
        if (key == 135) {
            sparkleActive = true;
            ++streak;
            if (bonusMode && streak >= 3) {
                MIDletController.getMidiPlayer().play(2);
                handled = true;
                player.hit(key);
                sprite.onKey(key);
                setState(2);
            }

            // A pending obstacle activates on the first 135 input: the warning, timers and hint
            // start, and the player takes that mode.
            if (obstacleTimer == -1 && pendingType != 7) {
                warning = true;
                obstacleTimer = 0;
                warnTimer = 0;
                if (!handled) {
                    handled = true;
                    MIDletController.getMidiPlayer().play(5);
                }
                player.setMode(pendingType);
                startHint();
            }
        } else {
            streak = 0;
        }

        // For types 0–4 the activating input already counts as 1, so the obstacle expires on the
        // fourth input. Type 5 is timed in updateGameplay instead. With no obstacle active, each
        // input rerolls the pending pick.
        if (obstacleTimer != -1) {
            if (pendingType == 0 || pendingType == 1 || pendingType == 2 || pendingType == 3 || pendingType == 4) {
                ++obstacleTimer;
                if (obstacleTimer > 3) {
                    obstacleCountdown = -1;
                    player.setMode(6);
                    chooseObstacle();
                }
            }
        } else {
            chooseObstacle();
        }

        if (state == 0) {
            player.hit(key);
            sprite.onKey(key);
        }

        addScoreForKey(key);
        // Sound 1 is the default and is skipped when sound 2 or sound 5 has already played for
        // this input.
        if (!handled) {
            MIDletController.getMidiPlayer().play(1);
        }

    }

    /**
     * Per-frame play logic: bonus start and end, input polling, sprite animation choice, the
     * player and sprite updates, type 5 expiry, the floor input, the gauge end check, and the
     * sparkle and hint timers.
     */
    private void updateGameplay() {
        if (bonusCharge >= 20 && !bonusMode) {
            bonusMode = true;
            streak = 0;
            bonusCharge = 0;
        }

        if (badgeCount < 5) {
            ++flashTimer;
        }

        // bit 0x100 of the key state is the action key
        if ((MIDletController.getInstance().screen.getKeyState(false) & 256) != 0) {
            handleInput(player.findHitZone());
        }

        // The sprite switches between animations 0 and 9 as the player crosses y 82, and only from
        // those two animations.
        if (player.currentY <= 82 && sprite.animation == 0) {
            sprite.setAnimation(9);
        } else if (player.currentY > 82 && sprite.animation == 9) {
            sprite.setAnimation(0);
        }

        player.update();
        sprite.advance();
        // A type 5 obstacle expires 31 frames after it activates.
        if (obstacleTimer != -1 && pendingType == 5) {
            ++obstacleTimer;
            if (obstacleTimer > 30) {
                obstacleCountdown = -1;
                player.setMode(6);
                chooseObstacle();
            }
        }

        // Reaching y 143 counts as an input of 143, which scores 1 × multiplier.
        if (player.currentY == 143) {
            handleInput(143);
        }

        gaugeLevel = player.targetY;
        // The gauge bar has no height left once targetY reaches 110, so play ends and the score is
        // formatted and reported.
        if (110 - gaugeLevel <= 0) {
            MIDletController.getMidiPlayer().play(4);
            resultText = Assets.formatScore(score);
            setState(5);
            ServerRequest.setClientFlags(score);
        }

        // The radius grows by 1 per frame to 5, then resets along with the flag.
        if (sparkleActive && sparkleRadius < 5) {
            ++sparkleRadius;
        } else {
            sparkleRadius = 0;
            sparkleActive = false;
        }

        // bonusCharge restarts at 0 when bonus mode begins, so bonus mode lasts 10 counted inputs.
        if (bonusMode && bonusCharge >= 10) {
            bonusMode = false;
            bonusCharge = 0;
            streak = 0;
        }

        if (hintVisible) {
            ++hintTimer;
            // The hint stays visible for 20 frames after startHint.
            if (hintTimer == 20) {
                hintVisible = false;
            }
        }

    }

    /**
     * Maps markerFrame to a transform value and then steps the frame. From 0 it returns 0 and
     * wraps to 1; the next call returns 5 and goes back to 0, so the result alternates between 0
     * and 5.
     */
    private int nextMarkerTransform() {
        int transform = 0;
        switch (markerFrame) {
            case 0:
                transform = 0;
                break;
            case 1:
                transform = 5;
                break;
            case 2:
                transform = 3;
                break;
            case 3:
                transform = 6;
        }

        if (--markerFrame < 0) {
            markerFrame = 1;
        }

        return transform;
    }

    /**
     * Key 135 scores 5 ×, keys 123 and 140 score 2 ×, and keys 116 and 143 score 1 × multiplier;
     * any other key scores nothing.
     */
    private void addScoreForKey(int key) {
        switch (key) {
            case 116:
            case 143:
                addScore(multiplier);
                return;
            case 123:
            case 140:
                addScore(2 * multiplier);
                return;
            case 135:
                addScore(5 * multiplier);
        }
    }

    /**
     * While paused, the frame of the interrupted state is drawn.
     */
    public final void paint(Graphics graphics) {
        if (state == 1) {
            paintState(graphics, previousState);
        } else {
            paintState(graphics, state);
        }
    }

    private void paintState(Graphics graphics, int shown) {
        switch (shown) {
            case 0:
            case 6:
                paintPlayfield(graphics);
                paintMarker(graphics);
                if (bonusMode) {
                    paintTimer(graphics);
                }

                sprite.draw(graphics);
                player.draw(graphics);
                break;
            case 1:
                return;
            case 2:
            case 5:
                paintPlayfield(graphics);
                sprite.draw(graphics);
                break;
            case 3:
                paintPlayfield(graphics);
                sprite.draw(graphics);
                // Animation 7 ends the drop, and the player is hidden while it plays.
                if (sprite.animation != 7) {
                    player.draw(graphics);
                }
                break;
            case 4:
                paintTransition(graphics);
        }

    }

    /**
     * Draws the state 4 scene: bands, four backdrop copies and eight spinners, all shifted by
     * scrollX. It then draws the sprite, the result text, and a boxed heading that blinks when
     * font 0 is loaded.
     */
    private void paintTransition(Graphics graphics) {
        Scene.fillBackground(graphics, currentPalette[0] + waveOffset, currentPalette[1] + waveOffset, currentPalette[2] + waveOffset);
        paintBackgroundBands(graphics);
        // Wraps every 132 pixels, the screen width, so the four copies spaced one backdrop width
        // apart keep the row filled.
        int scrollX = scrollCounter % 132;
        graphics.drawImage(backdrop, -(backdrop.getWidth() * 2) + scrollX, 30 + scrollY + 40, 20);
        graphics.drawImage(backdrop, -backdrop.getWidth() + scrollX, 30 + scrollY + 40, 20);
        graphics.drawImage(backdrop, scrollX, 30 + scrollY + 40, 20);
        graphics.drawImage(backdrop, backdrop.getWidth() + scrollX, 30 + scrollY + 40, 20);

        for(int column = -7; column < 8; column += 2) {
            // For column -7 the base x is 132 × -7 / 8 = -115 under Java's truncating division,
            // then a quarter spinner width is subtracted and scrollX added.
            Assets.drawRegion(graphics, spinnerImage, spinnerFrame * spinnerImage.getWidth() / 2, 0, spinnerImage.getWidth() / 2, spinnerImage.getHeight(), 0, 132 * column / 8 - spinnerImage.getWidth() / 4 + scrollX, 14 + scrollY + 40, 20);
        }

        sprite.draw(graphics);
        Scene.drawText(0, resultText, 66, 161, 20, graphics);
        if (Scene.isFontLoaded(0)) {
            graphics.setColor(16777214);
            int boxWidth = Scene.textWidth(0, Assets.strings[30]) + 10;
            int boxHeight = Scene.fontHeight(0) + 4;
            // The box is centred on the 132-pixel width, with a one-pixel border drawn from the
            // larger rectangle.
            int boxX = (132 - boxWidth) / 2;
            graphics.fillRect(boxX - 1, 9, boxWidth + 2, boxHeight + 2);
            graphics.setColor(26112);
            graphics.fillRect(boxX, 10, boxWidth, boxHeight);
            if (blinkTimer < 5) {
                Scene.drawText(0, Assets.strings[30], 66, 12, 17, graphics);
            }
        }

    }

    private void paintScore(Graphics graphics) {
        // Right-aligned near the right edge at x 129.
        Scene.drawText(2, String.valueOf(score), 129, 3, 24, graphics);
    }

    private void paintTimer(Graphics graphics) {
        if (streak >= 0) {
            graphics.setColor(14737632);
            graphics.fillArc(6, 119, 10, 10, 0, 360);
            if (sparkleActive) {
                graphics.setColor(1891839);
                int radius = sparkleRadius;
                // The filled circle shrinks and the outline grows around the same centre: for
                // radius 2, x 8 with width 7 and x 4 with width 15 both centre at 11.5.
                graphics.fillArc(6+ radius, 79 + radius + 40, 11 - 2 * radius, 11 - 2 * radius,  0, 360);
                graphics.drawArc(6 - radius, 79 - radius + 40, 11 + 2 * radius, 11 + 2 * radius, 0, 360);
            }

            Scene.drawText(1, String.valueOf(streak), 9, 120, 20, graphics);
        }

    }

    private void paintPlayfield(Graphics graphics) {
        // waveOffset brightens every channel of the stage palette equally.
        Scene.fillBackground(graphics, currentPalette[0] + waveOffset, currentPalette[1] + waveOffset, currentPalette[2] + waveOffset);
        paintBackgroundBands(graphics);
        if (phase == 1) {
            paintParticles(graphics);
        }

        // Checking previousState keeps the decorations drawn while paused during a drop, and in
        // state 6 right after one.
        if (state == 3 || previousState == 3) {
            paintObstacles(graphics);
        }

        // drawImage and drawRegion with anchor 20 (TOP | LEFT) place the image at its top-left
        // corner; the second copy starts one backdrop width to the right.
        Assets.drawRegion(graphics, backdrop, 0, 0, backdrop.getWidth(), backdrop.getHeight(), 0, 0, 30 + scrollY + 40, 20);
        // the right half of the backdrop is mirrored on stages 1 to 3
        if (stage == 1 || stage == 2 || stage == 3) {
            Assets.drawRegion(graphics, backdrop, 0, 0, backdrop.getWidth(), backdrop.getHeight(), 2, backdrop.getWidth(), 30 + scrollY + 40, 20);
        } else {
            Assets.drawRegion(graphics, backdrop, 0, 0, backdrop.getWidth(), backdrop.getHeight(), 0, backdrop.getWidth(), 30 + scrollY + 40, 20);
        }

        graphics.drawImage(iconImage, 62, 105 + scrollY + 40, 20);
        if (spinnerImage != null) {
            Assets.drawRegion(graphics, spinnerImage, spinnerFrame * spinnerImage.getWidth() / 2, 0, spinnerImage.getWidth() / 2, spinnerImage.getHeight(), 0, 20, 14 + scrollY + 40, 20);
            Assets.drawRegion(graphics, spinnerImage, spinnerFrame * spinnerImage.getWidth() / 2, 0, spinnerImage.getWidth() / 2, spinnerImage.getHeight(), 0, 86, 14 + scrollY + 40, 20);
        }

        paintBadge(graphics);
        if (spikesActive) {
            paintSpikes(graphics);
        } else if (waveActive) {
            paintWaves(graphics);
        }

        paintScore(graphics);
        paintGauge(graphics);
        // Hints and the indicator are hidden once play has ended.
        if (state != 5) {
            paintHint(graphics);
            paintIndicator(graphics);
        }

    }

    /**
     * Shows the badge box until the fifth input; the "5" is drawn on 2 of every 5 frames.
     */
    private void paintBadge(Graphics graphics) {
        if (badgeCount < 5) {
            graphics.setColor(2969226);
            graphics.fillRect(25, 79 + scrollY + 40, 17, 17);
            graphics.setColor(5807559);
            graphics.fillRect(26, 80 + scrollY + 40, 15, 15);
            graphics.drawImage(badgeImage, 41, 84 + scrollY + 40, 20);
            if (flashTimer % 5 < 2) {
                Scene.drawText(2, "5", 33, 80 + scrollY + 40 + 7, 3, graphics);
            }
        }

    }

    private void paintIndicator(Graphics graphics) {
        // Draws only for obstacle types 0–5, so nothing shows when type 7 is pending.
        if (pendingType == 0 || pendingType == 1 || pendingType == 4 || pendingType == 2 || pendingType == 5 || pendingType == 3) {
            indicator.setFrame(pendingType);
            // Before activation, the indicator sits inside the badge box.
            if (obstacleTimer == -1) {
                graphics.setColor(2969226);
                graphics.fillRect(25, 79 + scrollY + 40, 17, 17);
                graphics.setColor(5807559);
                graphics.fillRect(26, 80 + scrollY + 40, 15, 15);
                graphics.drawImage(badgeImage, 41, 84 + scrollY + 40, 20);
                indicator.setPosition(28, 82 + scrollY + 40);
            } else if (warning && warnTimer < 15) {
                graphics.setColor(0);
                graphics.fillRect(25, 79 + scrollY + 40, 17, 17);
                graphics.setColor(12895428);
                graphics.fillRect(26, 80 + scrollY + 40, 15, 15);
                graphics.drawImage(badgeImage, 41, 84 + scrollY + 40, 20);
                if (warnTimer % 5 > 2) {
                    return;
                }
            } else {
                // After the warning, the indicator moves beside the gauge unless bonus mode is on.
                if (bonusMode) {
                    return;
                }

                indicator.setPosition(7, 117);
            }

            indicator.draw(graphics);
        }

    }

    private void paintGauge(Graphics graphics) {
        graphics.setColor(14737632);

        for(int rectIndex = 0; rectIndex < hudRects.length; rectIndex += 4) {
            graphics.fillRect(hudRects[rectIndex], hudRects[rectIndex + 1] + scrollY + 40, hudRects[rectIndex + 2], hudRects[rectIndex + 3]);
        }

        graphics.setColor(0);
        graphics.fillRect(7, 73 + scrollY, 8, 38);
        // The colour depends on the level: below 83, from 83 to 100, and 101 or more.
        if (gaugeLevel < 83) {
            graphics.setColor(1891839);
        } else if (gaugeLevel < 101) {
            graphics.setColor(16776960);
        } else {
            graphics.setColor(16711680);
        }

        // Fills from gaugeLevel down to 110; at the starting level of 92 the bar is 18 pixels
        // tall.
        graphics.fillRect(8, gaugeLevel + scrollY, 6, 110 - gaugeLevel);
    }

    private void paintMarker(Graphics graphics) {
        int transform = 0;
        // The transform advances only when not paused, so a paused frame keeps the marker still.
        if (state != 1) {
            transform = nextMarkerTransform();
        }

        Assets.drawRegion(graphics, markerImage, 0, 0, markerImage.getWidth(), markerImage.getHeight(), transform, markerX, markerY, 3);
    }

    private void paintHint(Graphics graphics) {
        String hintText = "";
        boolean show = false;
        // One pixel below the top of the label box drawn by paintLabelBox.
        int labelY = 176 - labelHeight - 2 + 1;
        // Bonus mode always shows its label. Otherwise an obstacle hint shows while visible, and
        // in state 2 the award alternates with the label, showing the award on 3 of every 5 ticks.
        if (!bonusMode) {
            // The type 7 sentinel is excluded here, which keeps the index inside the six hints.
            if (pendingType < 6 && hintVisible) {
                hintText = hintTexts[pendingType];
                show = true;
            } else if (state == 2) {
                if (animTick % 5 <= 2) {
                    hintText = "+ " + 100 * multiplier;
                } else {
                    hintText = Assets.strings[29];
                }

                show = true;
            }
        } else {
            hintText = Assets.strings[29];
            show = true;
        }

        if (show) {
            paintLabelBox(graphics);
            Scene.drawText(1, hintText, 66, labelY, 17, graphics);
        }

    }

    private void paintLabelBox(Graphics graphics) {
        graphics.setColor(0);
        // Draws a one-pixel dark frame, then the centred box just above the 176-pixel bottom edge.
        graphics.fillRect((132 - labelWidth) / 2 - 1, 176 - labelHeight - 2 - 1, labelWidth + 2, labelHeight + 2);
        graphics.setColor(14540253);
        graphics.fillRect((132 - labelWidth) / 2, 176 - labelHeight - 2, labelWidth, labelHeight);
    }

    /**
     * Moves the wave rows down one pixel per frame; after each 44 pixels the starting layout steps
     * back by one, continuing the pattern.
     */
    private void advanceWaves() {
        ++waveScroll;
        if (waveScroll > waveSpacing) {
            waveScroll -= waveSpacing;
            --waveIndex;
            if (waveIndex < 0) {
                waveIndex = waveLayoutCount - 1;
            }
        }

    }

    private void paintWaves(Graphics graphics) {
        int sizeIndex = 0;
        graphics.setColor(16777215);
        // Starts one spacing above the top, so the row entering from above is drawn before it
        // scrolls into view.
        int rowY = waveScroll - waveSpacing;
        int layout = waveIndex - 1;
        if (layout < 0) {
            layout = waveLayoutCount - 1;
        }

        // Draws five rows from row -1 to 3, 44 pixels apart, with layouts cycling forward from the
        // one before waveIndex.
        for(int row = -1; row < waveLayoutCount; ++row) {
            sizeIndex = 0;

            // size 1 is a dot, larger sizes are drawn as a small cross
            for(int point = 1; point < waveLayouts[layout].length; point += 2) {
                if (waveSizes[layout][sizeIndex] == 1) {
                    graphics.fillRect(waveLayouts[layout][point], waveLayouts[layout][point + 1] + scrollY + rowY, waveSizes[layout][sizeIndex], waveSizes[layout][sizeIndex]);
                } else {
                    // A size 3 mark is a horizontal line from x to x + 2 and a vertical line at x
                    // + 1 from y - 1 to y + 1.
                    graphics.drawLine(waveLayouts[layout][point], waveLayouts[layout][point + 1] + scrollY + rowY, waveLayouts[layout][point] + waveSizes[layout][sizeIndex] - 1, waveLayouts[layout][point + 1] + scrollY + rowY);
                    graphics.drawLine(waveLayouts[layout][point] + waveSizes[layout][sizeIndex] / 2, waveLayouts[layout][point + 1] + scrollY + rowY - waveSizes[layout][sizeIndex] / 2, waveLayouts[layout][point] + waveSizes[layout][sizeIndex] / 2, waveLayouts[layout][point + 1] + scrollY + rowY + waveSizes[layout][sizeIndex] / 2);
                }

                ++sizeIndex;
            }

            rowY += waveSpacing;
            layout = (layout + 1) % waveLayoutCount;
        }

    }

    /**
     * Shifts the spike pattern by one whole row each frame, unlike the pixel scrolling of the
     * waves.
     */
    private void stepSpikes() {
        --spikeIndex;
        if (spikeIndex < 0) {
            spikeIndex = spikeShapeCount - 1;
        }

    }

    private void paintSpikes(Graphics graphics) {
        graphics.setColor(16777215);
        int spikeX = 0;
        int offsetY = 0;
        int shape = spikeIndex;

        int row;
        int point;
        for(row = 0; row < spikeShapeCount; ++row) {
            // Each pair draws a stroke from (x, y) down-left to (x - 3, y + 7).
            for(point = 0; point < spikeShapes[shape].length; point += 2) {
                int x = spikeShapes[shape][point];
                int y = spikeShapes[shape][point + 1] + offsetY;
                graphics.drawLine(x, y, x - 3, y + 7);
            }

            offsetY += spikeSpacing;
            shape = (shape + 1) % spikeShapeCount;
        }

        // After four rows, shape has returned to spikeIndex, so subtracting 2 selects the shape of
        // row 2.
        shape -= 2;
        if (shape < 0) {
            shape += spikeShapeCount;
        }

        // arrow heads on the two lowest rows
        row = (spikeShapeCount - 2) * spikeSpacing;

        for(int tipRow = 0; tipRow < 2; ++tipRow) {
            for(point = 0; point < spikeShapes[shape].length; point += 2) {
                spikeX = spikeShapes[shape][point];
                int tipY = spikeShapes[shape][point + 1] + row;
                graphics.drawLine(spikeX - 3, tipY + 7, spikeX - 3 - 2, tipY + 7 - 2);
                graphics.drawLine(spikeX - 3, tipY + 7, spikeX - 3 + 2, tipY + 7 - 2);
            }

            row += spikeSpacing;
            shape = (shape + 1) % spikeShapes.length;
        }

    }

    /**
     * Each channel is the phase start colour plus min(stepCount, delta) × sign, so a channel stops
     * once it reaches the next colour. During the hold, stepCount is 0 and the start colour shows.
     */
    private void paintBackgroundBands(Graphics graphics) {
        int top = 0;

        for(int channel = 0; channel < 3; ++channel) {
            currentColors[channel] = stepCount;
            if (stepCount > deltas[channel]) {
                currentColors[channel] = deltas[channel];
            }

            currentColors[channel] = bandColors[phase][channel] + currentColors[channel] * deltaSigns[channel];
        }

        for(int band = 0; band < bandCount; ++band) {
            graphics.setColor(currentColors[0], currentColors[1], currentColors[2]);
            if (band == 0) {
                // The top band starts at -scrollY with 2 × scrollY extra height, so it ends at 15
                // + scrollY, where band 1 begins; this leaves no gap when the view scrolls.
                graphics.fillRect(0, top - scrollY, 132, bandHeights[band] + scrollY * 2);
            } else {
                graphics.fillRect(0, top + scrollY, 132, bandHeights[band]);
            }

            // each lower band is a little brighter
            for(int c2 = 0; c2 < 3; ++c2) {
                currentColors[c2] += 15;
                if (currentColors[c2] > 255) {
                    currentColors[c2] = 255;
                }
            }

            top += bandHeights[band];
        }

    }

    private void chooseObstacle() {
        obstacleTimer = -1;
        pendingType = 7;
        // No obstacle is picked during bonus mode, a pending drop, any state other than play, or
        // when bonusCharge is above 16; the slot stays at type 7 and the countdown does not move.
        if (!bonusMode && !dropPending && state == 0 && bonusCharge + 3 < 20) {
            // From the 6th to the 19th call a roll of 0–13 picks type 0–5 when it is below 6; from
            // the 20th call a type is picked every time.
            if (obstacleCountdown > 5 && obstacleCountdown < 20) {
                int roll;
                if ((roll = Math.abs(random.nextInt()) % 14) < 6) {
                    obstacleCountdown = -1;
                    pendingType = roll;
                }
            } else if (obstacleCountdown >= 20) {
                obstacleCountdown = -1;
                pendingType = Math.abs(random.nextInt()) % 6;
            }

            ++obstacleCountdown;
            return;
        }
    }

    private void paintObstacles(Graphics graphics) {
        // Drawn with the particle image; at scrollY 124 the decoration at y -60 sits at y 64.
        for(int idx = 0; idx < obstacleX.length; ++idx) {
            Assets.drawRegion(graphics, particleImage, 0, 0, particleImage.getWidth(), particleImage.getHeight(), 0, obstacleX[idx], obstacleY[idx] + scrollY, 20);
        }

    }

    private void paintParticles(Graphics graphics) {
        int py = particleRange;

        for(int idx = 0; idx < particleCount; ++idx) {
            if (idx > 0) {
                py += 15;
            }

            // Transform 0 is used when moving right and 2 when moving left.
            int flip = particlesLeft ? 0 : 2;
            Assets.drawRegion(graphics, particleImage, 0, 0, particleImage.getWidth(), particleImage.getHeight(), flip, particleX[idx], py + scrollY, 20);
        }

    }

    /**
     * Picks 0–2 particles. Both start at the same random edge: off the left edge at minus the
     * image width, or at x 132 on the right.
     */
    private void initParticles() {
        particleCount = Math.abs(random.nextInt()) % 3;
        particleX = new int[2];

        for(int idx = 0; idx < 2; ++idx) {
            // Only index 0 rolls; index 1 reuses the side index 0 chose.
            if (idx > 0 ? particlesLeft : Math.abs(random.nextInt()) % 2 == 0) {
                particlesLeft = true;
                particleX[idx] = -particleImage.getWidth();
            } else {
                particlesLeft = false;
                particleX[idx] = 132;
            }
        }

        if (particleCount == 1) {
            // A single particle starts between y 8 and 47; with two, they sit at 8 and 23.
            particleRange = 8 + Math.abs(random.nextInt() % 40);
        } else if (particleCount == 2) {
            particleRange = 8;
        }

    }

    private void moveParticles() {
        for(int idx = 0; idx < particleCount; ++idx) {
            if (particlesLeft) {
                // Particle 0 moves 1 pixel and particle 1 moves 2 pixels per frame; this runs only
                // during phase 1.
                particleX[idx] += wobbleSteps[idx];
            } else {
                particleX[idx] -= wobbleSteps[idx];
            }
        }

    }

    private void startHint() {
        hintTimer = 0;
        hintVisible = true;
    }

    public final void setState(int newState) {
        previousState = state;
        state = newState;
        // Runs entry setup for the new state after recording the old one; re-entering the current
        // state overwrites previousState with that same state.
        switch (state) {
            case 0:
                scrollY = 0;
                return;
            case 1:
            default:
                return;
            case 2:
                Scene.releaseFont(0);
                animTick = 0;
                bonusCharge = 0;
                streak = 0;
                bonusMode = false;
                // cycleIndex wraps 4 back to 1 before use, so the animations run 2, 3, 4, 1, ...
                if (cycleIndex < 4) {
                    ++cycleIndex;
                } else {
                    cycleIndex = 1;
                }

                sprite.setAnimation(cycleIndex);
                return;
            case 3:
                Scene.releaseFont(0);
                streak = 0;
                spikesActive = false;
                waveActive = false;
                sprite.setAnimation(9);
                player.setMode(9);
                return;
            case 4:
                spikesActive = false;
                waveActive = false;
                transitionPending = true;
                clearLevelAssets();
                Scene.loadFont(0);
                // Uses setPhase rather than startPhase, because startPhase needs the random source
                // and particle image just freed.
                setPhase(3);
                if (stage != 4) {
                    // The transition scene always uses the last stage's backdrop, palette and
                    // multiplier of 5.
                    applyStage(4);
                }

                sprite.setAnimation(10);
                return;
            case 5:
                transitionPending = true;
                Scene.releaseFont(0);
                sprite.setAnimation(6);
                return;
            case 6:
                Scene.releaseFont(0);
                // Resumes the player at y 123, the height at which update allows a drop.
                player.setCurrentY(123);
                player.setMode(8);
        }

    }

    private void addScore(int points) {
        score += points;
        // Capped at 999999.
        if (score > 999999) {
            score = 999999;
        }

    }
}

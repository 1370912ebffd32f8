/*
 * Runs the canvas game loop. runFrame applies any scene switch requested through queueScene, or
 * else updates the current scene and menu. renderFrame paints either a transition while busy, or
 * the scene with the menu on top. Each switch records the previous scene's command in a two-slot
 * history that dispatchQueued pops to go back. Key events build bitmasks: pressedKeys holds this
 * frame's presses, while heldKeys stays set until the release mask is applied at frame end.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Drives a 132x176 canvas: two scenes, a menu overlay and key bitmasks.
 */
public final class GameView extends GameCanvas
{
	private int pressedKeys;
	private int pendingKeys;
	private int releasedKeys;
	private int heldKeys;
	private Scene currentScene;
	private int[][] commandQueue;
	private boolean immediateSwitch;
	private boolean busy;
	private boolean disposeOnSwitch;
	private int queueIndex;
	private int sceneIndex;
	private int nextScene;
	private int sceneArg1;
	private int nextArg1;
	private int sceneArg2;
	private int nextArg2;
	private boolean switchPending;
	private boolean inUpdate;
	private Scene[] scenes;
	private MenuPanel menu;
	private boolean menuVisible;
	private Graphics canvasGraphics;

	public GameView()
	{
		super(false);
		this.setFullScreenMode(true);
		Assets.initAssets();

		try
		{
			// If loading fails the app quits, and the constructor returns before the menu, scenes
			// and graphics are set.
			Assets.loadAll();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			MIDletController.getInstance().quit();
			return;
		}

		menu = new MenuPanel();
		initScenes();
		switchPending = false;
		sceneIndex = -1;
		hideMenu();
		canvasGraphics = getGraphics();
	}

	private void initScenes()
	{
		// two-slot ring buffer of previous scene commands
		commandQueue = new int[2][3];
		queueIndex = -1;

		for (int i = 0; i < 2; i++)
			commandQueue[i][0] = -1;

		scenes = new Scene[2];

		scenes[1] = new GameScene();
		scenes[0] = new MenuScreen();
	}

	public final void runFrame()
	{
		pendingKeys = 0;
		inUpdate = true;

		if (switchPending)
		{
			hideMenu();

			// The old scene is torn down only when the scene actually changes; requesting the same
			// scene keeps it and its level assets.
			if (currentScene != null && sceneIndex != nextScene)
			{
				if (disposeOnSwitch)
					currentScene.disposeScene();

				Assets.releaseLevel();
			}

			// A back step through dispatchQueued sets immediateSwitch, so the scene being left is
			// not pushed again.
			if (!immediateSwitch)
				enqueueCommand(sceneIndex, sceneArg1, sceneArg2);

			sceneArg1 = nextArg1;
			sceneArg2 = nextArg2;
			sceneIndex = nextScene;
			currentScene = scenes[sceneIndex];
			currentScene.handleAction(sceneArg1, sceneArg2);

			switchPending = false;
		}
		else if (!busy)
		{
			currentScene.updateScene();

			if (menuVisible)
				menu.update();
		}

		if (!switchPending)
		{
			// While busy, the transition counter cycles through 0..3, one step per frame.
			if (busy)
				currentScene.spinFrame = ++currentScene.spinFrame % 4;

			if (currentScene.worker != null)
			{
				// The frame waits 76 ms while the worker runs; once it has ended, the scene leaves
				// threaded mode and busy is cleared, so normal updates resume.
				if (currentScene.worker.isAlive())
				{
					try
					{
						Thread.sleep(76);
					}
					catch (InterruptedException ex)
					{
					}
				}
				else
				{
					currentScene.worker = null;
					currentScene.threaded = false;
					busy = false;
				}
			}
			else
				busy = false;
		}

		inUpdate = false;
		// Presses that arrived during this update become next frame's presses; releases are
		// applied to heldKeys now.
		pressedKeys = pendingKeys;
		pendingKeys = 0;
		clearKeys();
	}

	public final void renderFrame()
	{
		Graphics g = canvasGraphics;

		try
		{
			// Painting is limited to the 132x176 area, and exceptions are printed so one bad frame
			// does not stop the loop.
			g.setClip(0, 0, 132, 176);

			if (currentScene != null)
			{
				if (busy)
					currentScene.renderTransition(g);
				else
					currentScene.paintScene(g);
			}

			if (menuVisible && !busy)
				menu.paint(g);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void requestScene(int scene, int arg1, int arg2)
	{
		queueScene(scene, arg1, arg2, false, false);
	}

	public final void dispatchQueued()
	{
		int commandArgs[];
		// Pops the newest history entry and switches to it when the slot is not empty.
		if ((commandArgs = dequeueCommand())[0] != -1)
			requestScene(commandArgs[0], commandArgs[1], commandArgs[2]);

		// Set after requestScene, which clears it, so runFrame will not push the scene being left.
		immediateSwitch = true;
	}

	public final void queueScene(int scene, int arg1, int arg2, boolean disposeOnSwitch, boolean busy)
	{
		// Only scene indices 0 and 1 exist; anything else is ignored and nothing changes.
		if (scene < 0 || scene >= 2)
			return;

		nextScene = scene;
		nextArg1 = arg1;
		nextArg2 = arg2;
		switchPending = true;
		immediateSwitch = false;
		// A busy request makes runFrame and renderFrame show the transition until the scene's
		// worker thread ends.
		this.busy = busy;
		this.disposeOnSwitch = disposeOnSwitch;
	}

	public final void keyPressed(int keyCode)
	{
		int j;
		int i = 0;

		if ((keyCode >= 48) && (keyCode <= 57))
		{
			// Digits 0-9 map to bits 15-24; 2, 4, 5, 6 and 8 also set the bit of their
			// getGameAction value.
			j = 1 << ((keyCode - 48) + 15);
			heldKeys |= j;
			i |= j;

			if ((keyCode % 2 == 0) && (keyCode > 48) || (keyCode == 53))
			{
				j = 1 << this.getGameAction(keyCode);
				heldKeys |= j;
				i |= j;
			}
		}
		else if ((keyCode == 42) || (keyCode == 35))
		{
			// '*' (42) sets bit 10 and '#' (35) sets bit 3, because 10 + keyCode - 42 is computed
			// before the shift.
			j = 1 << 10 + keyCode - 42;

			i |= j;
			heldKeys |= j;
		}
		else if (keyCode == -23)
		{
			// These three negative key codes get fixed bits 13, 14 and 12.
			j = 0x2000;
			i |= j;
			heldKeys |= 0x2000;
		}
		else if (keyCode == -1)
		{
			j = 0x4000;
			i |= j;
			heldKeys |= 0x4000;
		}
		else if (keyCode == -4)
		{
			j = 0x1000;
			i |= j;
			heldKeys |= 0x1000;
		}
		else
		{
			int k = getGameAction(keyCode);
			j = 1 << k;
			i |= j;
			heldKeys |= j;

			if ((k >= 1) && (k <= 8))
			{
				// Game actions 1-8 also set bit 26 + action/2; for example, action 1 gives bit 26
				// and action 6 gives bit 29.
				j = 1 << (11 + 15 + (k >> 1));
				heldKeys |= j;
				i |= j;
			}
		}

		// keys pressed during an update are applied on the next frame
		if (inUpdate)
			pendingKeys |= i;
		else
			pressedKeys |= i;
	}

	public final void keyReleased(int keyCode)
	{
		if ((keyCode >= 48) && (keyCode <= 57))
		{
			// Release bits follow keyPressed; for example, '*' gives 42 - 32 = bit 10 and '#'
			// gives bit 3.
			releasedKeys |= 1 << (keyCode - 48) + 15;

			if ((keyCode % 2 == 0) && (keyCode >= 48) || (keyCode == 53))
				releasedKeys |= 1 << this.getGameAction(keyCode);
		}
		else if ((keyCode == 42) || (keyCode == 35))
			releasedKeys |= 1 << keyCode - 32;
		else if (keyCode == -23)
			releasedKeys |= 0x2000;
		else if (keyCode == -1)
			releasedKeys |= 0x4000;
		else if (keyCode == -4)
			releasedKeys |= 0x1000;
		else
		{
			int i = this.getGameAction(keyCode);
			releasedKeys |= 1 << i;

			if ((i >= 1) && (i <= 8))
				releasedKeys |= 1 << 11 + 15 + (i >> 1);
		}
	}

	private void clearKeys()
	{
		heldKeys &= ~releasedKeys;
		releasedKeys = 0;
	}

	public final void pauseScene()
	{
		MIDletController.getMidiPlayer().stop();
		pressedKeys = 0;
		clearKeys();
	}

	public final void resumeScene()
	{
		currentScene.resumeScene();
		pressedKeys = 0;
		clearKeys();
	}

	public final void showNotify()
	{
		if (MIDletController.getInstance() != null)
			MIDletController.getInstance().resume();
	}

	public final void hideNotify()
	{
		if (MIDletController.getInstance() != null)
			MIDletController.getInstance().pause();
	}

	private void enqueueCommand(int scene, int arg1, int arg2)
	{
		// Commands with arg1 12 are never recorded in the history.
		if (arg1 == 12)
			return;

		// nextIndex alternates between 0 and 1, starting from -1, so a third entry overwrites the
		// oldest.
		queueIndex = nextIndex(queueIndex);
		commandQueue[queueIndex][0] = scene;
		commandQueue[queueIndex][1] = arg1;
		commandQueue[queueIndex][2] = arg2;
	}

	private int[] dequeueCommand()
	{
		int[] command = new int[3];
		command[0] = commandQueue[queueIndex][0];
		command[1] = commandQueue[queueIndex][1];
		command[2] = commandQueue[queueIndex][2];

		// The popped slot is marked empty and the index steps back, so two pops return both
		// entries, newest first.
		commandQueue[queueIndex][0] = -1;

		queueIndex = prevIndex(queueIndex);

		return command;
	}

	private static int prevIndex(int index)
	{
		return index <= 0 ? 1 : index - 1;
	}

	private static int nextIndex(int index)
	{
		return index >= 1 ? 0 : index + 1;
	}

	public final int getKeyState(boolean held)
	{
		// held gives keys that are down until released; otherwise only keys pressed during the
		// last frame.
		return held ? heldKeys : pressedKeys;
	}

	public final void showMenu(int screenId)
	{
		// Clears this frame's presses so the key that opened the menu is not also handled by the
		// scene.
		pressedKeys = 0;

		// Screens 3, 4 and 5 use the highlighted form.
		if (screenId == 4 || screenId == 3 || screenId == 5)
			menu.setScreenHighlighted(screenId, true);
		else
			menu.setScreen(screenId);

		menuVisible = true;
	}

	private void hideMenu()
	{
		menuVisible = false;
	}
}

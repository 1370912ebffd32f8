package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends Scene
{
	private GameScene2 gameScene;

	/**
	 * busy is set first so update and paint skip the scene during the switch. If a worker was
	 * started, it stays set until run clears it.
	 */
	public final void handleAction(int action, int value)
	{
		busy = true;
		this.action = action;

		setLock(1);
		setBusy(0);

		switch (this.action)
		{
			case 0:
				// Value 1 rebuilds the game and value 2 restores its previous state.
				if (value == 1)
					resetScene();
				else if (value == 2)
					gameScene.restorePreviousState();

				MIDletController.getInstance().screen.startFade(6);
				break;

			case 1:
				MIDletController.getInstance().screen.startFade(3);
				break;

			case 2:
				if (gameScene != null)
					gameScene.pauseGame();
				break;

			case 3:
				MIDletController.getMidiPlayer().play(3);
				MIDletController.getInstance().screen.startFade(9);
				gameScene.setState(4);
				break;

			case 5:
				MIDletController.getInstance().screen.startFade(5);
				break;
		}

		if (!threaded)
			busy = false;
	}

	/**
	 * Runs on the worker thread started by createScene.
	 */
	public final void run()
	{
		gameScene.startGame();
		busy = false;
	}

	public final void disposeScene()
	{
		if (gameScene != null)
		{
			gameScene.releaseResources();
			gameScene = null;
		}

		setBusy(1);
		setBusy(0);
	}

	public final void updateScene()
	{
		if (busy) return;

		gameScene.update();
	}

	public final void paintScene(Graphics graphics)
	{
		if (busy) return;

		if (gameScene != null)
			gameScene.paint(graphics);
	}

	private void createScene()
	{
		gameScene = new GameScene2();
		startThread();
	}

	private void resetScene()
	{
		if (gameScene != null)
		{
			gameScene.releaseResources();
			gameScene = null;
		}

		createScene();
	}

	public final void retryLevel()
	{
		// Only toggles pause in action 0 once the game state is no longer -1.
		if (gameScene != null && action == 0 && gameScene.state != -1)
			gameScene.togglePause();
	}
}

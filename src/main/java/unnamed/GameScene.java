/*
 * Wraps a Gameplay instance as a scene. handleAction maps menu actions to gameplay calls and menu
 * screens, and while busy is set, update and paint are skipped. Recreating gameplay starts a
 * worker whose run starts the game and then clears busy.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends Scene
{
	private Gameplay gameplay;

	public final void handleAction(int action, int value)
	{
		// busy is raised first so update and paint stay idle during the action. It is lowered at
		// the end only when no worker thread was started; otherwise run lowers it.
		busy = true;
		this.action = action;

		setLock(1);
		setBusy(0);

		switch (this.action)
		{
			case 0:
				if (value == 1)
					resetScene();
				else if (value == 2)
					gameplay.restorePreviousState();

				MIDletController.getInstance().screen.showMenu(6);
				break;

			case 1:
				MIDletController.getInstance().screen.showMenu(3);
				break;

			case 2:
				if (gameplay != null)
					gameplay.pauseGame();
				break;

			case 3:
				MIDletController.getMidiPlayer().play(3);
				MIDletController.getInstance().screen.showMenu(9);
				gameplay.setState(4);
				break;

			case 5:
				MIDletController.getInstance().screen.showMenu(5);
				break;
		}

		if (!threaded)
			busy = false;
	}

	public final void run()
	{
		gameplay.startGame();
		busy = false;
	}

	public final void disposeScene()
	{
		if (gameplay != null)
		{
			gameplay.releaseResources();
			gameplay = null;
		}

		setBusy(1);
		setBusy(0);
	}

	public final void updateScene()
	{
		if (busy) return;

		gameplay.update();
	}

	public final void paintScene(Graphics graphics)
	{
		if (busy) return;

		if (gameplay != null)
			gameplay.paint(graphics);
	}

	private void createScene()
	{
		gameplay = new Gameplay();
		startThread();
	}

	private void resetScene()
	{
		if (gameplay != null)
		{
			gameplay.releaseResources();
			gameplay = null;
		}

		createScene();
	}

	public final void resumeScene()
	{
		// Unpausing applies only after action 0 and when the gameplay state is not -1.
		if (gameplay != null && action == 0 && gameplay.state != -1)
			gameplay.togglePause();
	}
}

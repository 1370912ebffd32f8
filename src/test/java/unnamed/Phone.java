package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.GameServerStub;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless launcher, the way the host starts it
 * (the JAD's properties, the phone profile in stubs/device), with param_3 pointing at a game server
 * stand-in on a free loopback port, and presses the phone's buttons through the emulator's input
 * method. The MIDlet's classes come from the test's class path, so the test sees the same ones.
 */
final class Phone
{
	static GameServerStub server;

	static void start() throws Exception
	{
		server = new GameServerStub(0);
		String jad = new String(Files.readAllBytes(new File("src/main/jad/game.jad").toPath()), StandardCharsets.UTF_8)
				.replaceAll("param_3: .*", "param_3: http://127.0.0.1:" + server.port() + "/Receiver.do");
		File file = new File("target/test-" + server.port() + ".jad");
		Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
		file.deleteOnExit();
		Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--device",
				"org/microemu/device/default/siemens132.xml", "--propertiesjad", file.getPath(), MIDletController.class.getName() });
		waitFor("the MIDlet to start", () -> game() != null && game().screen != null && scene() != null);
	}

	static MIDletController game()
	{
		return MIDletController.getInstance();
	}

	/** Presses and releases a button of the phone profile: SOFT1, SOFT2, UP, DOWN, LEFT, SELECT, 0-9. */
	static void press(String name)
	{
		hold(name, true);
		hold(name, false);
		sleep(250);
	}

	/** Puts a button down or lets it go. The emulator hands a release on 50 ms later. */
	static void hold(String name, boolean down)
	{
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();

		for (Object button : DeviceFactory.getDevice().getButtons())
		{
			if (((J2SEButton) button).getName().equals(name))
			{
				if (down)
					input.buttonPressed((J2SEButton) button, '\0');
				else
					input.buttonReleased((J2SEButton) button, '\0');

				return;
			}
		}

		throw new AssertionError("no button " + name);
	}

	static void press(String... names)
	{
		for (String name : names)
			press(name);
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;

		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);

			sleep(20);
		}
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Reads a private field, for what the game only shows on screen. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name)
	{
		try
		{
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value)
	{
		try
		{
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static Scene scene()
	{
		return field(game().screen, "currentScene");
	}

	/** The MenuScreen scene id, or -1 while the game scene runs. */
	static int menuScene()
	{
		return scene() instanceof MenuScreen ? scene().sceneId : -1;
	}

	/** The overlay menu's screen id, or -1 when none is shown. */
	static int panel()
	{
		MenuPanel panel = field(game().screen, "menu");
		return (Boolean) field(game().screen, "menuVisible") ? (Integer) field(panel, "screenId") : -1;
	}

	static void waitForScene(int sceneId)
	{
		waitFor("menu scene " + sceneId, () -> menuScene() == sceneId);
	}

	static void waitForPanel(int screenId)
	{
		waitFor("menu panel " + screenId, () -> panel() == screenId);
	}

	/** The running game, once GameScene has built it. */
	static Gameplay play()
	{
		return field(scene(), "gameplay");
	}

	static Bouncer ball()
	{
		return field(play(), "player");
	}

	/** Runs frames on this thread, as the host's frame chain does, while the MIDlet is paused. */
	static void frames(int count)
	{
		for (int i = 0; i < count; i++)
			game().screen.runFrame();
	}

	/** Moves the overlay menu's cursor down to a row and selects it. */
	static void choose(int row)
	{
		int[] rows = field(field(game().screen, "menu"), "selections");

		while (rows[panel()] != row)
			press("DOWN");

		press("SELECT");
	}

	/** From the sound prompt (On) through the splash and the title to the main menu. */
	static void toMainMenu()
	{
		waitForPanel(0);
		press("SOFT1");
		waitForScene(2);
		press("5");
		waitForPanel(1);
	}
}

/*
 * Drives one running game through key presses and checks the main menu's cursor, the sound switch
 * and music player, the help and about screens, and the exit prompt. The game starts once for the
 * whole class, and the tests run in name order, so each one relies on the previous test leaving
 * the main menu with its cursor on row 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrodex.j2me.MIDletController;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Menus, sound, help, about and exit, each starting and ending on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
	}

	/**
	 * Reads the menu's per-screen cursor array, where index 1 is the main menu's row.
	 */
	private static int row(int screen)
	{
		int[] rows = Phone.field(Phone.field(Phone.game().screen, "menu"), "selections");
		return rows[screen];
	}

	@Test
	public void a_cursorWrapsBothWays()
	{
		assertEquals(0, row(1));
		Phone.press("UP");
		// UP from row 0 wraps to 4, the last row, and DOWN from 4 wraps back to 0.
		assertEquals(4, row(1));
		Phone.press("DOWN");
		assertEquals(0, row(1));
		Phone.press("DOWN", "DOWN");
		assertEquals(2, row(1));
		Phone.press("UP", "UP");
	}

	@Test
	public void b_soundItemSwitchesMusicOffAndOn()
	{
		String[] labels = Phone.field(Phone.field(Phone.game().screen, "menu"), "labels");
		assertTrue(Assets.isSoundOn());
		// With no audio line here the track still goes through the media API to its player.
		Phone.waitFor("the title track", () -> (int) Phone.field(MIDletController.getMidiPlayer(), "loadedTrack") == 0);
		// While the sound is off, labels[2] reads "Sound: Off".
		Phone.press("DOWN", "DOWN", "DOWN", "SELECT");
		assertFalse(Assets.isSoundOn());
		assertEquals("Sound: Off", labels[2]);

		MIDletController.getMidiPlayer().play(0);
		// The 200 ms wait gives an asynchronous start time to show; currentTrack must stay -1
		// while the sound is off.
		Phone.sleep(200);
		assertEquals("nothing plays while off", -1, (int) Phone.field(MIDletController.getMidiPlayer(), "currentTrack"));

		Phone.press("SOFT1");
		assertTrue(Assets.isSoundOn());
		assertEquals("Sound: On", labels[2]);
		// The three UPs bring the cursor back to row 0, so SOFT1 switched the sound without moving
		// the cursor.
		Phone.press("UP", "UP", "UP");
		assertEquals(1, Phone.panel());
	}

	@Test
	public void bb_aNewTrackClosesThePlayerBeforeAndAStoppedTrackPlaysAgain()
	{
		MidiPlayer music = MIDletController.getMidiPlayer();
		music.play(0);
		Phone.waitFor("the title track", () -> (int) Phone.field(music, "loadedTrack") == 0);
		Object title = Phone.field(music, "player");
		music.play(1);
		Phone.waitFor("the next track", () -> (int) Phone.field(music, "loadedTrack") == 1);
		// Starting track 1 must close the player that track 0 held inside its own player object.
		javax.microedition.media.Player closed = Phone.field(title, "player");
		assertEquals(javax.microedition.media.Player.CLOSED, closed.getState());

		Object stopped = Phone.field(music, "player");
		music.stop();
		music.play(1);
		// After a stop, playing the same track again must give a new player rather than reuse the
		// stopped one.
		Phone.waitFor("a new player for the same track", () -> Phone.field(music, "player") != stopped);
	}

	@Test
	public void c_helpTopicsScrollWithinTheirLimits()
	{
		// UP wraps from row 0 to row 4, which opens the help panel 7.
		Phone.press("UP", "SELECT");
		Phone.waitForPanel(7);
		Phone.press("SELECT");
		Phone.waitForScene(18);
		MenuScreen help = (MenuScreen) Phone.scene();
		String[] lines = Phone.field(help, "itemLines");
		assertTrue(lines.length > 10);

		for (int i = 0; i < lines.length; i++)
			Phone.press("DOWN");

		// Pressing DOWN once per line overshoots, and the offset stops at lines.length - 10, so
		// ten lines show; the thumb then sits at 152.
		assertEquals(lines.length - 10, (int) Phone.field(help, "scrollOffset"));
		assertEquals(163 - 11, (int) Phone.field(help, "thumbY"));
		Phone.press("UP", "UP");
		assertEquals(lines.length - 12, (int) Phone.field(help, "scrollOffset"));

		Phone.press("SOFT2");
		Phone.waitForPanel(7);
		Phone.press("DOWN", "DOWN", "SELECT");
		Phone.waitForScene(20);
		Phone.press("DOWN", "DOWN", "DOWN");
		// Each DOWN scrolls two icons, and four UPs stop at 0.
		assertEquals("three steps of two icons", 4, (int) Phone.field(Phone.scene(), "scrollOffset"));
		Phone.press("UP", "UP", "UP", "UP");
		assertEquals(0, (int) Phone.field(Phone.scene(), "scrollOffset"));

		Phone.press("SOFT2");
		Phone.waitForPanel(7);
		Phone.press("SOFT2");
		Phone.waitForPanel(1);
		// Back on the main menu the cursor is still on row 4, and DOWN wraps it to 0.
		Phone.press("DOWN");
	}

	@Test
	public void d_aboutShowsItsTextAndReturns()
	{
		Phone.press("DOWN", "SELECT");
		Phone.waitForScene(6);
		Phone.waitForPanel(8);
		assertEquals(Assets.aboutLines().length, ((String[]) Phone.field(Phone.scene(), "itemLines")).length);
		Phone.press("SOFT1");
		Phone.waitForScene(3);
		Phone.waitForPanel(1);
		Phone.press("UP");
	}

	@Test
	public void e_exitAsksThenNoReturnsAndYesEndsTheMidlet()
	{
		// This test must run last, because answering yes ends the MIDlet.
		Phone.press("SOFT2");
		Phone.waitForPanel(2);
		Phone.press("DOWN", "SELECT");
		Phone.waitForPanel(1);
		assertEquals(3, Phone.menuScene());

		Phone.press("SOFT2");
		Phone.waitForPanel(2);
		Phone.press("SELECT");
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.game());
	}
}

/*
 * Tests run in name order against one GameServerStub whose players stay in memory: a registers BD
 * with number 123 and later tests use that name, c adds P1 to P4 straight through answer, and f
 * stops the server, so it must run last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Ranking, registration and score submission through the game's own ServerRequest to the server
 * stand-in on a free loopback port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
	}

	private static String name()
	{
		return MenuScreen.getNameText();
	}

	private static void openRanking()
	{
		Phone.waitForPanel(1);
		Phone.choose(2);
	}

	/** The status the error page (scene 14) shows. */
	private static int status()
	{
		return Phone.field(Phone.scene(), "menuArg");
	}

	private static void confirmAndWaitFor(int scene)
	{
		Phone.press("SOFT1");
		Phone.waitForScene(scene);
	}

	@Test
	public void a_registerByMultiTapThenTheTable()
	{
		openRanking();
		// Scene 8 appears only while no name is saved; b goes straight to scene 10.
		Phone.waitForScene(8);
		Phone.press("SOFT1");
		Phone.waitForScene(10);
		Phone.press("DOWN", "DOWN", "DOWN", "DOWN", "SOFT1");
		Phone.waitForScene(11);

		// Key 2 cycles A, B, C, 2 and wraps, so five taps end on A; the next 2 turns it into B,
		// and 3, a different key, adds D.
		Phone.press("2", "2", "2", "2", "2");
		assertEquals("A, B, C, 2, then A again", "A", name());
		Phone.press("2", "3");
		assertEquals("another key moves on", "BD", name());
		Phone.press("LEFT");
		assertEquals("B", name());
		// After 1200 ms without a key, the next 3 starts a new letter instead of cycling the D.
		Phone.sleep(1200);
		Phone.press("3");
		assertEquals("a pause moves on", "BD", name());
		// A seventh digit replaces the sixth, so 1 to 7 leaves 123457; each LEFT deletes one
		// digit.
		Phone.press("DOWN", "1", "2", "3", "4", "5", "6", "7");
		assertEquals("six digits at most", "123457", MenuScreen.getValueText());
		Phone.press("LEFT", "LEFT", "LEFT");
		assertEquals("123", MenuScreen.getValueText());

		// SOFT1 first saves the name (scene 13), then registers it and shows the table, scene 15.
		confirmAndWaitFor(13);
		assertEquals("BD", Assets.getSavedName());
		confirmAndWaitFor(15);
		assertEquals("BD", ServerRequest.getInstance().messages.elementAt(2));
		Phone.press("SOFT2");
	}

	@Test
	public void b_savedNameSkipsTheIntroAndErrorsReturnToTheForm() throws Exception
	{
		openRanking();
		Phone.waitForScene(10);
		assertEquals("BD", name());
		confirmAndWaitFor(14);
		// An empty number gives status -7; number 9 reaches the server, which rejects it with -6
		// and puts its message at index 0.
		assertEquals("empty number", -7, status());
		Phone.press("SOFT2");
		Phone.waitForScene(10);

		Phone.press("9");
		confirmAndWaitFor(14);
		assertEquals(-6, status());
		assertEquals("Unknown name or wrong number.", ServerRequest.getInstance().messages.elementAt(0));
		Phone.press("SOFT2");
		Phone.waitForScene(10);

		// Back to the name, clear BD, enter A and number 1, then three DOWNs and SOFT1 open scene
		// 11, where BD with number 5 is refused.
		Phone.press("UP", "LEFT", "LEFT", "LEFT", "2", "DOWN", "1");
		assertEquals("A", name());
		Phone.press("DOWN", "DOWN", "DOWN", "SOFT1");
		Phone.waitForScene(11);
		Phone.press("2", "2", "3", "DOWN", "5");
		confirmAndWaitFor(14);
		assertEquals(-6, status());
		assertEquals("The name BD is already taken.", ServerRequest.getInstance().messages.elementAt(0));
		Phone.press("SOFT2");
		Phone.waitForScene(11);
		Phone.press("SOFT2");
		Phone.waitForScene(10);
		Phone.press("SOFT2");
	}

	private static void register(String name, int score) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 1, 0, 0, 0, 7, 1, 10 });
		out.writeUTF("");
		out.writeUTF(name);
		out.writeUTF("1");
		out.writeInt(1);
		out.writeInt(5);
		out.writeInt(14);
		out.writeBoolean(false);
		out.writeInt(score);
		Phone.server.answer(bytes.toByteArray());
	}

	@Test
	public void c_tableShowsTheTopThreeAndThePlayersOwnRow() throws Exception
	{
		for (int i = 1; i <= 4; i++)
			register("P" + i, i * 100);

		openRanking();
		Phone.waitForScene(10);
		Phone.press("1", "2", "3");
		confirmAndWaitFor(15);
		// P4, P3 and P2 rank 1 to 3, and BD, with 0 below P1's 100, is 5th: the top three plus
		// BD's own row, with scores in seven digits.
		assertArrayEquals(new int[] { 1, 2, 3, 5 }, (int[]) Phone.field(Phone.scene(), "scoreRanks"));
		String[][] table = Phone.field(Phone.scene(), "scoreTable");
		assertArrayEquals(new String[] { "P4", "P3", "P2", "BD" }, table[0]);
		assertArrayEquals(new String[] { "0000400", "0000300", "0000200", "0000000" }, table[1]);
		Phone.press("SOFT2");
	}

	@Test
	public void d_submitScoreAfterAGame()
	{
		Phone.waitForPanel(1);
		Phone.choose(0);
		Phone.waitFor("the result screen", () -> Phone.menuScene() == -1 && Phone.play() != null && Phone.play().state == 4);
		int score = Phone.field(Phone.play(), "score");
		Phone.press("SOFT1");
		Phone.waitForPanel(5);
		// Row 0 of panel 5 submits the score; BD with 123 is accepted and scene 17 follows.
		Phone.choose(0);
		Phone.waitForScene(10);
		Phone.press("1", "2", "3");
		confirmAndWaitFor(17);
		assertTrue(score > 0);
		assertEquals(String.valueOf(score), ServerRequest.getInstance().messages.lastElement());
		Phone.press("SOFT1");
	}

	@Test
	public void e_savedNameIsReadBackFromTheRecordStore()
	{
		Assets.setPlayerName("XY");
		// Clearing playerName before initAssets means XY can only come back from the record store;
		// BD is restored for f.
		Phone.set(new Assets(), "playerName", "");
		Assets.initAssets();
		assertEquals("XY", Assets.getSavedName());
		Assets.setPlayerName("BD");
	}

	@Test
	public void f_serverDownShowsTheGeneralError()
	{
		Phone.server.stop();
		openRanking();
		Phone.waitForScene(10);
		Phone.press("1");
		confirmAndWaitFor(14);
		// With the server stopped the request fails and the error page shows -1.
		assertEquals(-1, status());
		Phone.press("SOFT2");
		Phone.waitForScene(10);
	}
}

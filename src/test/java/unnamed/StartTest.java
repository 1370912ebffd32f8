/*
 * Starts the MIDlet, checks that ServerRequest took its URL, game id and channel id from the
 * rewritten JAD, then walks the sound prompt, splash and title to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsFromTheJadThroughSoundPromptSplashAndTitleToTheMainMenu() throws Exception
	{
		Phone.start();
		assertEquals("http://127.0.0.1:" + Phone.server.port() + "/Receiver.do", ServerRequest.serverUrl);
		assertEquals(5, ServerRequest.gameId);
		assertEquals(1, ServerRequest.channelId);

		Phone.waitForPanel(0);
		Phone.press("SOFT1");
		assertTrue(Assets.isSoundOn());
		Phone.waitForScene(1);
		Phone.waitForScene(2);
		Phone.press("5");
		Phone.waitForScene(3);
		Phone.waitForPanel(1);
	}
}

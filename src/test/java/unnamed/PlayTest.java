/*
 * Tests run in name order on one game, each starting where the last stopped: a ends a game and
 * opens a fresh one, b leaves it running, c leaves the MIDlet paused, and d to h then run frames
 * themselves and set Gameplay and Bouncer fields by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play and pause. The later tests pause the MIDlet, so that frames run one at a time on the test
 * thread and a key lands in the frame chosen for it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
		Phone.press("SELECT");
		// A menuScene() of -1 means the current scene is no longer a MenuScreen; a new game starts
		// in state 0.
		Phone.waitFor("the game", () -> Phone.menuScene() == -1 && Phone.play() != null && Phone.play().state == 0);
	}

	@Test
	public void a_gameEndsWhenTheGaugeEmptiesThenResultAndPostGameMenu()
	{
		Gameplay first = Phone.play();
		// Without fire the ball falls back to the resting line each time, which counts as 143.
		Phone.waitFor("the result screen", () -> first.state == 4);
		int score = Phone.field(first, "score");
		assertTrue(score > 0);
		assertEquals(Assets.formatScore(score), first.resultText);
		// The ended game leaves its score in ServerRequest.clientFlags.
		assertEquals(score, ServerRequest.clientFlags);
		// Result panel 9 comes first, then SOFT1 moves on to the post-game menu, panel 5.
		Phone.waitForPanel(9);
		Phone.press("SOFT1");
		Phone.waitForPanel(5);

		Phone.press("DOWN", "SELECT");
		// Comparing instances keeps the ended Gameplay from passing the wait.
		Phone.waitFor("a fresh game", () -> Phone.play() != null && Phone.play() != first && Phone.play().state == 0);
		assertEquals(0, (int) Phone.field(Phone.play(), "score"));
	}

	@Test
	public void b_pauseMenuContinueAndQuitConfirmation()
	{
		// SOFT2 pauses into panel 4 with state 1; the first row of panel 4 resumes into panel 6
		// with state 0.
		Phone.press("SOFT2");
		Phone.waitForPanel(4);
		assertEquals(1, Phone.play().state);
		Phone.press("SELECT");
		Phone.waitForPanel(6);
		assertEquals(0, Phone.play().state);

		Phone.press("SOFT2");
		Phone.waitForPanel(4);
		// UP from the first row opens panel 3, the quit confirmation, whose second row goes back
		// to panel 4 with the game still paused.
		Phone.press("UP", "SELECT");
		Phone.waitForPanel(3);
		Phone.press("DOWN", "SELECT");
		Phone.waitForPanel(4);
		assertEquals(1, Phone.play().state);
		Phone.press("SELECT");
		Phone.waitForPanel(6);
	}

	@Test
	public void c_hidingThePhonePausesAndShowingItResumesIntoThePauseMenu() throws Exception
	{
		Phone.game().pauseApp();
		// The first sleep lets a frame already under way finish, so samples taken 500 ms apart
		// must match.
		Phone.sleep(300);
		int y = Phone.ball().currentY;
		int target = Phone.ball().targetY;
		Phone.sleep(500);
		assertEquals("no frames while paused", y, Phone.ball().currentY);
		assertEquals(target, Phone.ball().targetY);

		// Resuming opens the pause menu rather than going straight back to play.
		Phone.game().startApp();
		Phone.waitForPanel(4);
		assertEquals(1, Phone.play().state);
		Phone.press("SELECT");
		Phone.waitForPanel(6);
		Phone.game().pauseApp();
		Phone.sleep(300);
	}

	/** Puts the resting ball at a height and fires in the next frame. */
	private static int fireAt(int y)
	{
		// While the MIDlet is paused no frame runs during press, so frames(1) handles the fire;
		// the return value is the score that one frame added.
		Bouncer ball = Phone.ball();
		ball.currentY = y;
		ball.moving = false;
		Phone.press("SELECT");
		int before = Phone.field(Phone.play(), "score");
		Phone.frames(1);
		return (int) Phone.field(Phone.play(), "score") - before;
	}

	@Test
	public void d_fireScoresByZoneAndMovesTheTarget()
	{
		Bouncer ball = Phone.ball();
		// Trace: target 90; a fire at 110 scores 1 and sets the target to 95; at 118 it scores 2
		// and sets 98; two perfects at 126 keep 98; the third in a row lifts it to 95.
		ball.targetY = 90;
		assertEquals("late: once", 1, fireAt(110));
		assertEquals(95, ball.targetY);
		assertEquals("good: twice", 2, fireAt(118));
		assertEquals(98, ball.targetY);
		assertEquals("perfect: five times", 5, fireAt(126));
		assertEquals(5, fireAt(126));
		assertEquals(98, ball.targetY);
		assertEquals("the third perfect in a row lifts it", 5, fireAt(126));
		assertEquals(95, ball.targetY);
		assertEquals(2, fireAt(137));
		assertEquals("above the zones fire does nothing", 0, fireAt(100));
		ball.moving = true;
		ball.currentY = 120;
		Phone.frames(1);
		assertEquals("the gauge follows the target", ball.targetY, (int) Phone.field(Phone.play(), "gaugeLevel"));
	}

	@Test
	public void e_theDropAdvancesTheStageAndComesBackToPlay()
	{
		Gameplay game = Phone.play();
		// What the colour cycle arms when it comes round to phase 1 again, with no obstacle.
		Phone.set(game, "dropPending", true);
		Phone.set(game, "bonusMode", false);
		Phone.set(game, "pendingType", 7);
		Phone.ball().targetY = 92;
		Phone.ball().currentY = 140;
		Phone.ball().moving = true;
		Phone.frames(3);
		assertEquals(3, game.state);

		// Capped at 400 frames so a drop that never ends fails the next assert instead of hanging.
		for (int i = 0; i < 400 && game.state == 3; i++)
			Phone.frames(1);

		assertEquals(6, game.state);
		assertEquals(1, (int) Phone.field(game, "stage"));
		assertEquals(2, (int) Phone.field(game, "multiplier"));
		assertSame(Assets.loadBackdrop(2), Phone.field(game, "backdrop"));
		assertEquals(0, Gameplay.scrollY);
		assertFalse((Boolean) Phone.field(game, "dropPending"));
		// A perfect is 5 times multiplier 2; the fire also takes state 6 back to 0.
		assertEquals("perfect on stage 2", 10, fireAt(126));
		assertEquals(0, game.state);
		assertNotSame(Assets.loadBackdrop(1), Phone.field(game, "backdrop"));
	}

	@Test
	public void f_obstacleStartsOnAPerfectHitShowsItsHintAndExpires()
	{
		Gameplay game = Phone.play();
		Phone.set(game, "bonusCharge", 0);
		Phone.set(game, "obstacleCountdown", 20);
		// A late fire picks an obstacle type, but obstacleTimer stays at -1 until a perfect hit
		// starts it.
		fireAt(110);
		int type = Phone.field(game, "pendingType");
		assertTrue("an obstacle is chosen", type >= 0 && type <= 5);
		assertEquals(-1, (int) Phone.field(game, "obstacleTimer"));

		fireAt(126);
		assertTrue("started", (int) Phone.field(game, "obstacleTimer") >= 0);
		assertTrue((Boolean) Phone.field(game, "warning"));
		assertTrue((Boolean) Phone.field(game, "hintVisible"));
		assertEquals(Assets.strings[23 + type], ((String[]) Phone.field(game, "hintTexts"))[type]);
		assertEquals(type, (int) Phone.field(Phone.ball(), "mode"));

		// Type 5 expires after 31 frames and the others after four perfects; then pendingType is
		// back to 7 and the ball's mode is 6.
		if (type == 5)
			Phone.frames(31);
		else
			for (int i = 0; i < 4; i++)
				fireAt(126);

		assertEquals(7, (int) Phone.field(game, "pendingType"));
		assertEquals(6, (int) Phone.field(Phone.ball(), "mode"));
	}

	@Test
	public void g_bonusModeThenThreePerfectHitsBurst()
	{
		Gameplay game = Phone.play();
		Phone.set(game, "bonusCharge", 19);
		fireAt(110);
		Phone.frames(1);
		assertTrue((Boolean) Phone.field(game, "bonusMode"));

		fireAt(126);
		fireAt(126);
		// The score so far plus the third perfect's own points, 5 times multiplier 2.
		int before = (int) Phone.field(game, "score") + 5 * 2;
		fireAt(126);
		assertEquals(2, game.state);
		// One frame per poll plays the burst, state 2, on the test thread until state 6; the burst
		// adds 100 times multiplier 2.
		Phone.waitFor("the burst", () -> {
			Phone.frames(1);
			return game.state == 6;
		});
		assertEquals(before + 100 * 2, (int) Phone.field(game, "score"));
	}

	@Test
	public void h_aKeyLetGoIsNoLongerHeldWhileTheOtherStays()
	{
		Phone.hold("UP", true);
		// 150 ms outlasts the emulator's 50 ms release delay; after a release a frame runs before
		// the key state is read.
		Phone.sleep(150);
		int up = Phone.game().screen.getKeyState(true);
		Phone.hold("5", true);
		Phone.sleep(150);
		assertNotEquals(up, Phone.game().screen.getKeyState(true));
		Phone.hold("5", false);
		Phone.sleep(150);
		Phone.frames(1);
		assertEquals("5 let go, UP still down", up, Phone.game().screen.getKeyState(true));
		Phone.hold("UP", false);
		Phone.sleep(150);
		Phone.frames(1);
		assertEquals(0, Phone.game().screen.getKeyState(true));
	}
}

/*
 * Checks the pause menu that SOFT_LEFT opens over a battle. While it is open the battle tick stops
 * and the music is cut; SOFT_RIGHT or FIRE resumes, help returns to the pause menu, and the last
 * item ends the game. It also checks that hiding the screen mid-battle releases held keys and
 * pauses. In both cases startTime may move forward only by less than 10 s across a pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

	@Test
	public void theLeftSoftKeyPausesAndTheMenuResumesVisitsHelpAndEndsTheGame() throws Exception {
		final GameCanvas canvas = GameHost.start();
		GameHost.toBattle(0, 1);
		final BattleScreen battle = GameHost.battle();

		GameHost.press(GameHost.SOFT_LEFT);
		assertTrue(canvas.paused);
		assertEquals(5, canvas.state);
		assertEquals(-1, GameHost.intOf(canvas, "currentMusic"));
		// An unchanged stageTick after 100 ms shows the loop no longer updates the battle.
		final int tick = battle.stageTick;
		Thread.sleep(100);
		assertEquals(tick, battle.stageTick);
		GameHost.press(GameHost.SOFT_RIGHT);
		assertFalse(canvas.paused);
		assertEquals(3, GameHost.intOf(canvas, "currentMusic"));
		GameHost.await("the battle goes on", () -> battle.stageTick > tick);

		GameHost.press(GameHost.SOFT_LEFT);
		// FIRE on the first pause item resumes, as SOFT_RIGHT does.
		GameHost.press(GameHost.FIRE);
		assertFalse(canvas.paused);

		// help from the pause menu goes back to it, and the battle clock stays held
		final long start = battle.startTime;
		GameHost.press(GameHost.SOFT_LEFT);
		// DOWN and RIGHT each step the cursor, reaching help in state 8.
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.FIRE);
		assertEquals(8, canvas.state);
		GameHost.press(GameHost.SOFT_RIGHT);
		assertEquals(5, canvas.state);
		assertTrue(canvas.paused);
		GameHost.press(GameHost.SOFT_RIGHT);
		// Resuming may shift startTime forward by the paused time, but never back and by less than
		// 10 s.
		assertTrue(battle.startTime >= start && battle.startTime - start < 10000);
		GameHost.press(GameHost.SOFT_LEFT);

		// From item 0, UP wraps to item 4, the last pause item.
		GameHost.press(GameHost.UP);
		assertEquals(4, GameHost.intOf(canvas, "menuCursor"));
		battle.bonusOneTaken = true;
		GameHost.press(GameHost.SOFT_LEFT);
		assertEquals(3, canvas.state);
		assertFalse(canvas.paused);
		// Ending the game clears the friend bonus flags, so the next game can take them again.
		assertFalse(battle.bonusOneTaken);
	}

	@Test
	public void hidingTheScreenInBattleReturnsToThePauseMenu() throws Exception {
		final GameCanvas canvas = GameHost.start();
		GameHost.toBattle(0, 1);
		final BattleScreen battle = GameHost.battle();
		final long start = battle.startTime;
		canvas.keyPressed(GameHost.UP);
		canvas.hideNotify();
		// Hiding clears the held UP, so the player does not keep moving when shown again.
		assertFalse(battle.moveUp);
		canvas.showNotify();
		assertEquals(5, canvas.state);
		assertTrue(canvas.paused);
		// shown again while paused, the battle clock stays held
		canvas.hideNotify();
		canvas.showNotify();
		GameHost.press(GameHost.SOFT_RIGHT);
		assertTrue(battle.startTime >= start && battle.startTime - start < 10000);
	}
}

/*
 * Follows a new game from the menu. It covers the character and difficulty rows of the selection
 * screen in state 16, the lives each difficulty grants, and the intro pages and walk-in dialogue
 * before the first stage. It also covers the first moments of a real battle, with the player
 * moving and firing. Each test reaches the menu through GameHost.toMenu, then presses keys and
 * waits on the running loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

	static GameCanvas canvas;

	@Test
	public void characterAndDifficultyRowsWrapAndTheChosenDifficultySetsTheLives() throws Exception {
		canvas = GameHost.start();
		GameHost.toMenu();
		GameHost.press(GameHost.FIRE);
		assertEquals(16, canvas.state);
		// SOFT_RIGHT backs out of the selection to the menu without starting a game.
		GameHost.press(GameHost.SOFT_RIGHT);
		assertEquals(3, canvas.state);

		final int[] lives = new int[3];
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			GameHost.toMenu();
			GameHost.press(GameHost.FIRE);
			final int character = canvas.characterIndex;
			GameHost.press(GameHost.LEFT);
			// Characters wrap over three: LEFT from c gives (c + 2) % 3, so 0 becomes 2.
			assertEquals((character + 2) % 3, canvas.characterIndex);
			GameHost.press(GameHost.RIGHT);
			assertEquals(character, canvas.characterIndex);
			// With two rows, UP from the character row wraps to the difficulty row, 1, where LEFT
			// and RIGHT change the difficulty instead.
			GameHost.press(GameHost.UP);
			assertEquals(1, GameHost.intOf(canvas, "menuCursor"));
			while (GameHost.intOf(canvas, "difficulty") != difficulty) {
				GameHost.press(GameHost.LEFT);
			}
			GameHost.press(GameHost.DOWN);
			GameHost.press(GameHost.RIGHT);
			assertEquals((character + 1) % 3, canvas.characterIndex);
			// Difficulty 1 is confirmed with SOFT_LEFT to check that it starts the game as FIRE
			// does.
			GameHost.press(difficulty == 1 ? GameHost.SOFT_LEFT : GameHost.FIRE);
			assertEquals(11, canvas.state);
			// Lives are read as soon as the story starts, before any battle.
			lives[difficulty] = GameHost.battle().lives;
		}
		assertArrayEquals(new int[] { 5, 3, 1 }, lives);
	}

	@Test
	public void theIntroPagesOnKeysThenTheCharacterWalksInTalksWalksOffAndTheFirstStageBegins() throws Exception {
		canvas = GameHost.start();
		GameHost.toMenu();
		GameHost.press(GameHost.FIRE);
		while (canvas.characterIndex != 2) {
			GameHost.press(GameHost.RIGHT);
		}
		GameHost.press(GameHost.FIRE);
		assertEquals(11, canvas.state);
		int pages = 0;
		// FIRE turns the intro pages; storyCount stays 0 until the last page is left.
		while (storyCount() == 0) {
			GameHost.press(GameHost.FIRE);
			pages++;
		}
		assertTrue(pages > 1);
		// storyCount holds at 52 while the walk-in dialogue waits for keys, with the player at x
		// 50 or more.
		GameHost.await("the walk-in stops", () -> storyCount() == 52);
		assertTrue(GameHost.battle().playerX >= 50);
		assertArrayEquals(wrapped(canvas.storyTexts[0][0]), (String[]) GameHost.get(canvas, "textLines"));
		while (canvas.storyLine == 0) {
			GameHost.press(GameHost.FIRE);
		}
		assertArrayEquals(wrapped(canvas.storyTexts[0][3]), (String[]) GameHost.get(canvas, "textLines"));
		while (storyCount() == 52) {
			GameHost.press(GameHost.FIRE);
		}
		// After the walk-off, state 4 introduces stage 0 and the battle state 5 follows by itself.
		GameHost.awaitState(4);
		assertEquals(0, GameHost.intOf(canvas, "currentStage"));
		GameHost.awaitState(5);
	}

	@Test
	public void inBattleThePlayerMovesBelowThePanelFiresByItselfAndShotEnemiesPayPoints() throws Exception {
		canvas = GameHost.start();
		GameHost.toBattle(0, 1);
		final BattleScreen battle = GameHost.battle();
		// no friend pickup opens its dialogue in the middle of this test
		battle.bonusOneTaken = battle.bonusTwoTaken = true;
		assertEquals(3, battle.lives);
		assertEquals(100, battle.health);
		assertEquals(3, GameHost.intOf(canvas, "currentMusic"));
		GameHost.await("an enemy is shot", () -> battle.score > 0);

		// A held '2' moves the player up as UP does.
		canvas.keyPressed('2');
		GameHost.await("the player reaches the panel", () -> battle.playerY <= 60);
		Thread.sleep(100);
		// Having reached 60, the player is still below 57 after another 100 ms, so it stops short
		// of the panel.
		assertTrue(battle.playerY > 56);
		canvas.keyReleased(GameHost.UP);
		canvas.keyPressed(GameHost.RIGHT);
		GameHost.await("the player moves right", () -> battle.playerX > 30);
		canvas.keyReleased(GameHost.RIGHT);
		// At least one player shot is active although no fire key was pressed.
		boolean firing = false;
		for (Settings shot : battle.playerShots) {
			firing |= shot.active;
		}
		assertTrue(firing);
	}

	private static int storyCount() throws Exception {
		return GameHost.intOf(canvas, "storyCount");
	}

	private static String[] wrapped(String text) {
		return canvas.wrapText(text, canvas.screenWidth - 30, canvas.font);
	}
}

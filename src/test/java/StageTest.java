/*
 * Follows the end of stages. It covers the boss entry of a stage script, the clear after the boss
 * dies, the fly-out into the next stage, the hidden stage reached past 18000 points, the last
 * boss's called-in enemies, and the ending's dialogue and score. Tests step the frozen battle
 * through runStageScript, updateEnemies or updatePlayerMovement, or unpause it and wait on the
 * real loop. clearStage jumps to the fly-out's last step, so a stage change can be checked at
 * once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;

import org.junit.Test;

public class StageTest {

	static GameCanvas canvas;
	static BattleScreen battle;

	@Test
	public void killingTheBossClearsTheScreenThenThePlayerFliesOutAndTheNextStageBegins() throws Exception {
		canvas = GameHost.start();
		GameHost.toBattle(0, 1);
		battle = GameHost.freeze();
		// the last entry of the first stage's script sends its boss
		battle.stageTick = 800;
		battle.runStageScript();
		assertEquals(7, GameHost.intOf(canvas, "currentMusic"));
		final GameState boss = enemy(e -> e.boss);
		// An ordinary type 1 enemy is added, so the check below shows the clear removes it along
		// with the boss.
		battle.spawnEnemy(canvas.screenWidth - 20, 150, 1, 0, 1000, 1, 0, 10, false, 10);
		// One hit point lets the automatic fire kill the boss quickly, and a starting score of 100
		// lets the gain of at least 3010 be read off.
		boss.hitPoints = 1;
		battle.score = 100;
		// Stage tracks count up from 3, so the second stage plays 3 + 1.
		final int stageTrack = 3;
		canvas.paused = false;
		// phaseTimer rises above 0 once the boss is dead and the clear begins.
		GameHost.await("the boss is shot", () -> battle.phaseTimer > 0);
		assertTrue(battle.score >= 100 + 3000 + 10);
		for (GameState enemy : battle.enemies) {
			assertTrue(!enemy.active || enemy.type != 1);
		}
		assertEquals(8, ((int[]) GameHost.get(canvas, "lastSoundState"))[0]);
		// Done when the player has flown past the right edge or the next stage has already begun.
		GameHost.await("the player flies out", () -> battle.playerX > canvas.screenWidth || canvas.state == 4);
		GameHost.awaitState(4);
		assertEquals(1, GameHost.intOf(canvas, "currentStage"));
		GameHost.await("the second stage's track", () -> GameHost.intOf(canvas, "currentMusic") == stageTrack + 1);
	}

	@Test
	public void past18000PointsAStageClearDetoursThroughTheHiddenStageAndTheFourthStageLeadsToTheEnding() throws Exception {
		canvas = GameHost.start();
		GameHost.toBattle(1, 1);
		battle = GameHost.freeze();

		// Above 18000 points a clear goes to stage index 4, the hidden stage, which scrolls at 3.
		battle.score = 18001;
		clearStage();
		assertEquals(4, canvas.state);
		assertEquals(4, GameHost.intOf(canvas, "currentStage"));
		assertEquals(3, battle.scrollSpeed);
		// it plays the track of the stage it interrupted
		canvas.paused = false;
		GameHost.await("the first stage's track", () -> GameHost.intOf(canvas, "currentMusic") == 3);
		GameHost.freeze();
		assertEquals(4, GameHost.intOf(canvas, "currentStage"));
		// the hidden stage ends on its own and play resumes after the stage it interrupted
		battle.stageTick = 400;
		battle.runStageScript();
		assertEquals(4, canvas.state);
		assertEquals(1, GameHost.intOf(canvas, "currentStage"));

		// Under 18000 points, clearing stage index 3 goes straight to the ending, state 13.
		battle.score = 0;
		canvas.currentStage = 3;
		canvas.setState((byte) 5);
		clearStage();
		assertEquals(13, canvas.state);

		// Past 18000 the fourth stage detours too, and both the hidden stage's script and its
		// clear lead to the ending.
		battle.score = 18001;
		canvas.currentStage = 3;
		canvas.setState((byte) 5);
		clearStage();
		assertEquals(4, GameHost.intOf(canvas, "currentStage"));
		// the hidden stage after the fourth one ends on its own in the ending
		battle.stageTick = 400;
		battle.runStageScript();
		assertEquals(13, canvas.state);
		canvas.setState((byte) 5);
		clearStage();
		assertEquals(13, canvas.state);
	}

	@Test
	public void theLastBossCallsInEnemiesThatFlyAcrossTheScreen() throws Exception {
		canvas = GameHost.start();
		GameHost.toBattle(0, 1);
		battle = GameHost.freeze();
		battle.clearEnemies();
		canvas.currentStage = 3;
		battle.stageTick = 800;
		battle.runStageScript();
		final GameState boss = enemy(e -> e.boss);
		// past its entry and first lunge, the boss calls in a wave with one type 6 enemy
		boss.ticks = 36;
		// One step at tick 36 spawns the wave, and the called enemy is found before it has moved.
		battle.updateEnemies();
		final GameState called = enemy(e -> e.type == 6);
		final int y = called.y;
		// A second step keeps it at screenWidth - 8 while its y decreases.
		battle.updateEnemies();
		assertTrue(called.active);
		assertEquals(canvas.screenWidth - 8, called.x);
		assertTrue(called.y < y);
	}

	@Test
	public void theEndingPlaysTheLastDialogueAndTextThenRanksTheScoreWithTheLivesLeft() throws Exception {
		canvas = GameHost.start();
		// Character 2 at difficulty 0 has five lives and loses none, so the ranked score is 700 +
		// 5 * 5000 = 25700, saved as character 3.
		GameHost.toBattle(2, 0);
		battle = GameHost.freeze();
		battle.score = 700;
		canvas.currentStage = 3;
		canvas.setState((byte) 5);
		clearStage();
		assertEquals(13, canvas.state);
		GameHost.await("the win music", () -> GameHost.intOf(canvas, "currentMusic") == 1);
		// storyCount holds 30 during the last dialogue and 71 during the ending text, and DOWN
		// leaves each.
		GameHost.await("the last dialogue", () -> storyCount() == 30);
		assertEquals(10, canvas.storyChapter);
		while (storyCount() == 30) {
			GameHost.press(GameHost.DOWN);
		}
		GameHost.await("the ending text", () -> storyCount() == 71);
		while (storyCount() == 71) {
			GameHost.press(GameHost.DOWN);
		}
		GameHost.awaitState(15);
		final int[][] hiScores = (int[][]) GameHost.get(canvas, "hiScores");
		assertEquals(3, hiScores[0][0]);
		assertEquals(700 + 5 * 5000, hiScores[0][1]);

		// the next game starts with its story again
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.press(GameHost.FIRE);
		GameHost.press(GameHost.FIRE);
		assertEquals(11, canvas.state);
		Thread.sleep(200);
		assertEquals(11, canvas.state);
		assertEquals(0, storyCount());
	}

	/** The fly-out's last step. */
	private static void clearStage() {
		// phaseTimer 55 plus one updatePlayerMovement completes the fly-out, so the stage change
		// happens inside this call.
		battle.phaseTimer = 55;
		battle.updatePlayerMovement();
	}

	/** The last active enemy that matches. */
	private static GameState enemy(Predicate<GameState> which) {
		GameState found = null;
		for (GameState enemy : battle.enemies) {
			if (enemy.active && which.test(enemy)) {
				found = enemy;
			}
		}
		// Null when no active enemy matches.
		return found;
	}

	private static int storyCount() throws Exception {
		return GameHost.intOf(canvas, "storyCount");
	}
}

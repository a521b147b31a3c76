/*
 * Checks the battle's rules by stepping a live BattleScreen from the test thread while the game
 * loop is held paused. Before each test, inBattle starts the shared emulator host once and enters
 * a battle only when none exists or the canvas has left states 5 and 17. It then freezes the loop
 * and resets enemies, shots, timers, health and score, so every test starts from the same battle.
 * The helpers place a pickup or an enemy shot on the player and call update, or press keys through
 * a dialogue until the battle returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BattleRulesTest {

	/**
	 * Static, so later tests in the same JVM reuse the battle the first one entered instead of
	 * walking through the menus again.
	 */
	static GameCanvas canvas;
	static BattleScreen battle;

	@Before
	public void inBattle() throws Exception {
		canvas = GameHost.start();
		// By precedence this reads battle == null || (state != 5 && state != 17): a battle or its
		// dialogue state 17 is reused, and any other state, such as after a game over, forces a
		// new game.
		if (battle == null || canvas.state != 5 && canvas.state != 17) {
			GameHost.toBattle(0, 1);
			battle = GameHost.battle();
		}
		// Forcing state 5 leaves a dialogue state 17 left open by an earlier test, and freeze then
		// stops the loop so only this test's own update calls advance the battle.
		canvas.setState((byte) 5);
		battle = GameHost.freeze();
		battle.clearEnemies();
		for (Settings shot : battle.playerShots) {
			shot.active = false;
		}
		battle.stageTick = 1000;
		// Zeroing the death, phase and hit timers keeps a countdown from an earlier test from
		// changing what the next update does.
		battle.deathTimer = 0;
		battle.phaseTimer = 0;
		battle.hitCooldown = 0;
		battle.health = 100;
		battle.score = 0;
	}

	@Test
	public void eachPickupPaysItsPointsAndHealthAndBombsStopAtTheirCaps() throws Exception {
		final int[] points = { 30, 22, 23, 18, 100 };
		// Starting from health 95, kinds 0 and 3 reach 100 and the others leave health alone.
		final int[] healthFrom95 = { 100, 95, 95, 100, 95 };
		for (int kind = 0; kind <= 4; kind++) {
			battle.score = 0;
			battle.health = 95;
			collect(kind);
			assertEquals("kind " + kind, points[kind], battle.score);
			assertEquals("kind " + kind, healthFrom95[kind], battle.health);
		}
		battle.health = 50;
		// From 50, kind 3 gives 55, so it heals exactly 5 and the earlier 95 to 100 was plain
		// addition.
		collect(3);
		assertEquals(55, battle.health);

		// kind 1 adds a bomb only once a friend power is held, up to four
		GameHost.set(battle, "powerLevel", 1);
		battle.bombCount = 0;
		collect(1);
		assertEquals(0, battle.bombCount);
		GameHost.set(battle, "powerLevel", 2);
		// Six pickups against a cap of four, so the last two must be refused.
		for (int i = 0; i < 6; i++) {
			collect(1);
		}
		assertEquals(4, battle.bombCount);
	}

	@Test
	public void theFriendBonusesOpenTheirDialogueUnlockPowersThatCycleAndStarSpendsABombOnATimedSpecial() throws Exception {
		battle.bonusOneTaken = false;
		battle.bonusTwoTaken = false;
		GameHost.set(battle, "powerLevel", 1);
		battle.bombCount = 0;
		// The canvas is unpaused for the keys, and freeze is called again before collect steps the
		// battle by hand.
		canvas.paused = false;
		canvas.keyPressed('#');
		assertEquals(1, GameHost.intOf(battle, "powerLevel"));
		canvas.keyPressed('*');
		assertEquals(1, GameHost.intOf(battle, "level"));

		GameHost.freeze();
		collect(5);
		assertTrue(battle.bonusOneTaken);
		assertEquals(2, GameHost.intOf(battle, "powerLevel"));
		assertEquals(1, battle.bombCount);
		assertEquals(17, canvas.state);
		assertEquals(canvas.characterIndex + 1, canvas.storyChapter);
		assertEquals(0, canvas.storyLine);
		canvas.paused = false;
		closeDialogue();

		canvas.keyPressed('#');
		assertEquals(2, GameHost.intOf(battle, "powerLevel"));
		// '*' now picks power 2 and spends the bomb kind 5 gave, so bombCount goes from 1 to 0.
		canvas.keyPressed('*');
		assertEquals(2, GameHost.intOf(battle, "level"));
		assertEquals(0, battle.bombCount);

		GameHost.freeze();
		collect(6);
		assertEquals(3, GameHost.intOf(battle, "powerLevel"));
		assertEquals(2, canvas.storyLine);
		assertEquals(4, canvas.storyLineCount);
		canvas.paused = false;
		closeDialogue();
		// '#' steps through the held powers, here from 3 back to 2 and then to 3 again.
		canvas.keyPressed('#');
		assertEquals(2, GameHost.intOf(battle, "powerLevel"));
		canvas.keyPressed('#');
		assertEquals(3, GameHost.intOf(battle, "powerLevel"));

		// character 0's third power is the shielded spread, for twelve seconds
		canvas.keyPressed('*');
		GameHost.freeze();
		assertEquals(3, GameHost.intOf(battle, "level"));
		battle.update();
		assertTrue((Boolean) GameHost.get(battle, "shielded"));
		// Moving startTime back 12001 ms passes the twelve-second limit by one millisecond, so the
		// next update ends the special and drops level and shield.
		battle.startTime = System.currentTimeMillis() - 12001;
		battle.update();
		assertEquals(1, GameHost.intOf(battle, "level"));
		assertFalse((Boolean) GameHost.get(battle, "shielded"));
	}

	@Test
	public void aHitCostsHealthAndItsCooldownBlocksHitsForTenDrawnFrames() throws Exception {
		// The shot lies 10 px inside the player's position with no speed, so the next update hits:
		// 100 - 20 = 80, and the cooldown starts at 10.
		enemyShotAtPlayer();
		battle.update();
		assertEquals(80, battle.health);
		assertEquals(10, battle.hitCooldown);
		enemyShotAtPlayer();
		battle.update();
		assertEquals(80, battle.health);
		// The cooldown counts down in renderFrame, not in update, so ten frames drawn on an
		// off-screen image clear it.
		final Graphics g = Image.createImage(canvas.screenWidth, canvas.screenHeight).getGraphics();
		for (int i = 0; i < 10; i++) {
			battle.renderFrame(g);
		}
		assertEquals(0, battle.hitCooldown);
		// With the cooldown at 0, the next update costs another 20 and leaves 60.
		battle.update();
		assertEquals(60, battle.health);

		// contact costs the enemy's own damage
		battle.hitCooldown = 0;
		// Spawned on the player's position, the enemy touches it at the next update, taking health
		// from 60 to 40 and restarting the 10-frame cooldown.
		battle.spawnEnemy(battle.playerX, battle.playerY, 2, 0, 1000, 1, 1, 15, false, 20);
		battle.update();
		assertEquals(40, battle.health);
		assertEquals(10, battle.hitCooldown);
	}

	@Test
	public void aDeathCostsALifeAndRespawnsWithOneBombAndTheLastLifeEndsTheGame() throws Exception {
		battle.lives = 2;
		battle.bombCount = 3;
		battle.health = 0;
		// The first update with health 0 takes a life; the respawn comes on the 19th update, after
		// 17 more updates in which health stays 0.
		battle.update();
		assertEquals(1, battle.lives);
		for (int i = 0; i < 17; i++) {
			battle.update();
		}
		assertEquals(0, battle.health);
		battle.update();
		assertEquals(100, battle.health);
		assertEquals(0, battle.deathTimer);
		assertEquals(1, battle.bombCount);
		assertEquals(10, battle.playerX);
		assertEquals(110, battle.playerY);
		assertEquals(5, canvas.state);

		// With one life left, the same 19 updates take the last life and move the canvas to state
		// 7 instead of respawning.
		battle.health = 0;
		for (int i = 0; i < 19; i++) {
			battle.update();
		}
		assertEquals(0, battle.lives);
		assertEquals(7, canvas.state);
	}

	@Test
	public void aStageScriptEntrySplitsIntoUpToThreeWaveCodes() throws Exception {
		canvas.currentStage = 1;
		// entry 131715 of stage 2: codes 15, 17 and 13, one, two and one small enemies in lanes 3, 2 and 1
		battle.stageTick = 13 * 40;
		battle.runStageScript();
		// Lanes divide the height less 90 into thirds below row 80; for a 200 px screen lane is
		// 110 / 3 = 36, giving rows 80, 116, 116 and 152.
		final int lane = (canvas.screenHeight - 90) / 3;
		assertArrayEquals(new Object[] { 80, 80 + lane, 80 + lane, 80 + 2 * lane }, enemyRows(5));

		battle.clearEnemies();
		// entry 103 of stage 1: codes 3 and 1, four enemies each in lanes 3 and 1, and 0 for nothing
		canvas.currentStage = 0;
		battle.stageTick = 0;
		battle.runStageScript();
		// The multiplication comes before the division, so for a 200 px screen 110 * 2 / 3 = 73
		// and low is 153.
		final int low = (canvas.screenHeight - 90) * 2 / 3 + 80;
		assertArrayEquals(new Object[] { 80, 80, 80, 80, low, low, low, low }, enemyRows(1));
	}

	/**
	 * Collects the rows of the active enemies, failing if any is of another type, and sorts them
	 * so the comparison ignores the order in which the script spawned them.
	 */
	private static Object[] enemyRows(int type) {
		final List<Integer> rows = new ArrayList<Integer>();
		for (GameState enemy : battle.enemies) {
			if (enemy.active) {
				assertEquals(type, enemy.type);
				rows.add(enemy.y);
			}
		}
		Collections.sort(rows);
		return rows.toArray();
	}

	private static void collect(int kind) throws Exception {
		// pickups drift 4 px per update before they are tested against the player
		battle.spawnPickup(battle.playerX + (kind > 4 ? -4 : 4), battle.playerY, kind);
		battle.update();
		// Every pickup slot is cleared so a pickup left from this call cannot be taken again by
		// the next one.
		for (PlayerStats pickup : (PlayerStats[]) GameHost.get(battle, "pickups")) {
			pickup.active = false;
			pickup.collected = false;
		}
	}

	private static void enemyShotAtPlayer() {
		// Enemy shot slot 0 is reused and set motionless, so it is still on the player when the
		// next update tests for hits.
		final Settings shot = battle.enemyShots[0];
		shot.active = true;
		shot.x = battle.playerX + 10;
		shot.y = battle.playerY + 10;
		shot.dx = 0;
		shot.dy = 0;
	}

	private static void closeDialogue() throws Exception {
		// DOWN advances the dialogue one line at a time until state 17 ends, and the state it ends
		// in must be the battle.
		while (canvas.state == 17) {
			GameHost.press(GameHost.DOWN);
		}
		assertEquals(5, canvas.state);
	}
}

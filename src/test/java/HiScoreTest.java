/*
 * Checks the high-score table: how a finished game ranks into the canvas's hiScores array, how
 * that array is written to the "hiscore" record store, and how loading reads it back. Games end
 * either through finishGame called directly or by losing the last life in a real battle. The table
 * helper reads the live array and saved decodes the store, so each check compares both.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HiScoreTest {

	static GameCanvas canvas;

	@Test
	public void losingTheLastLifeShowsTheDefeatAndAKeyRanksAndSavesTheScoreThenShowsTheTable() throws Exception {
		canvas = GameHost.start();
		// Character 1 at difficulty 2 starts with one life, so health 0 ends the game at once.
		GameHost.toBattle(1, 2);
		final BattleScreen battle = GameHost.freeze();
		battle.clearEnemies();
		battle.stageTick = 1000;
		battle.score = 4321;
		battle.health = 0;
		canvas.paused = false;
		// Both the state and the wrapped text must be in place before the checks below.
		GameHost.await("the defeat dialogue", () -> canvas.state == 7 && GameHost.get(canvas, "textLines") != null);
		assertEquals(2, GameHost.intOf(canvas, "currentMusic"));
		assertEquals(0, battle.lives);
		// The expected lines are wrapped like the dialogue's: screen width less 30, canvas font.
		assertArrayEquals(canvas.wrapText("啊!!我被打败了,这次我救不了师傅了!以后的事就全靠三师弟和大师兄!", canvas.screenWidth - 30, canvas.font),
				(String[]) GameHost.get(canvas, "textLines"));
		// After 100 ms the defeat screen is still up, so it waits for a key rather than a timer.
		Thread.sleep(100);
		assertEquals(7, canvas.state);
		while (GameHost.intOf(canvas, "storyCount") == 0) {
			GameHost.press(GameHost.DOWN);
		}
		GameHost.awaitState(15);
		// Characters are stored as index + 1, so character 1 is saved as 2.
		assertArrayEquals(new int[] { 2, 4321 }, table()[0]);
		assertArrayEquals(new int[] { 2, 4321 }, saved()[0]);
	}

	@Test
	public void scoresRankIntoTheTopFiveBelowTiesAndTheFifthDropsOut() throws Exception {
		canvas = GameHost.start();
		GameHost.toMenu();
		final BattleScreen battle = GameHost.battle();
		for (int[] slot : table()) {
			slot[0] = slot[1] = 0;
		}
		// Ranked top five: 600 by character 0, 500, 300 by character 2, then 300 by character 0
		// below the earlier tie, then 200. The scores 100, 50 and 0 fall out.
		final int[][] games = { { 0, 200 }, { 1, 500 }, { 2, 300 }, { 0, 300 }, { 1, 0 }, { 2, 100 }, { 0, 600 }, { 1, 50 } };
		for (int[] game : games) {
			canvas.characterIndex = game[0];
			battle.score = game[1];
			battle.lives = 0;
			canvas.finishGame();
			assertEquals(15, canvas.state);
			// finishGame also zeroes the score, so one score cannot be ranked twice.
			assertEquals(0, battle.score);
		}
		final int[][] expected = { { 1, 600 }, { 2, 500 }, { 3, 300 }, { 1, 300 }, { 1, 200 } };
		assertArrayEquals(expected, table());
		assertArrayEquals(expected, saved());

		// remaining lives count 5000 each
		battle.score = 1;
		battle.lives = 2;
		canvas.finishGame();
		assertArrayEquals(new int[] { 2, 10001 }, table()[0]);
	}

	@Test
	public void theTableOpensFromTheMenuAndIsReadBackFromItsRecordStoreAtLoading() throws Exception {
		canvas = GameHost.start();
		GameHost.toMenu();
		final BattleScreen battle = GameHost.battle();
		battle.score = 999;
		battle.lives = 0;
		canvas.characterIndex = 2;
		canvas.finishGame();
		final int[][] before = table();
		for (int[] slot : table()) {
			slot[0] = slot[1] = 0;
		}
		// State 2 reruns loading, which reads the table from the store before reaching the title
		// state 12.
		canvas.setState((byte) 2);
		GameHost.awaitState(12);
		assertArrayEquals(before, table());

		GameHost.toMenu();
		// One UP from item 0 wraps to item 5, the high-score table, and SOFT_RIGHT returns to the
		// menu.
		GameHost.press(GameHost.UP);
		GameHost.press(GameHost.FIRE);
		assertEquals(15, canvas.state);
		GameHost.press(GameHost.SOFT_RIGHT);
		assertEquals(3, canvas.state);
	}

	private static int[][] table() throws Exception {
		return (int[][]) GameHost.get(canvas, "hiScores");
	}

	/** The record store's layout: record i + 1 holds slot i as two ints, character then score. */
	private static int[][] saved() throws Exception {
		// false makes opening fail if the store does not exist, instead of creating an empty
		// store.
		final RecordStore store = RecordStore.openRecordStore("hiscore", false);
		try {
			final int[][] slots = new int[store.getNumRecords()][];
			for (int i = 0; i < slots.length; i++) {
				final byte[] record = store.getRecord(i + 1);
				// Eight bytes are exactly two four-byte ints.
				assertEquals(8, record.length);
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				slots[i] = new int[] { in.readInt(), in.readInt() };
			}
			return slots;
		} finally {
			// Closing in finally keeps the store's open count balanced even when an assertion
			// fails mid-read.
			store.closeRecordStore();
		}
	}
}

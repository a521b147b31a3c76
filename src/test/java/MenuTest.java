/*
 * Drives the main menu and its screens by key presses on the shared canvas. It covers opening the
 * menu from the title, the wrapping cursor, the sound setting saved to the "HipHop_Sound" record
 * store, paging in help and about, the title music across hide and show, and wrapText's line
 * breaks. The helpers read the cursor, the Sound object and the saved setting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class MenuTest {

	static GameCanvas canvas;

	@Test
	public void aKeyOnceTheTitleStopsOpensTheMenuWhoseCursorWrapsWithAClickAndFireOpensTheItem() throws Exception {
		canvas = GameHost.start();
		// Just after the title is entered it is still sliding, so FIRE is ignored and the state
		// stays 12.
		canvas.setState((byte) 12);
		GameHost.press(GameHost.FIRE);
		assertEquals(12, canvas.state);
		GameHost.toMenu();

		// UP from item 0 wraps to the last item, 5, and the move starts sound 9, which the
		// sound-setting test later finds silenced.
		GameHost.press(GameHost.UP);
		assertEquals(5, cursor());
		assertEquals(9, GameHost.intOf(canvas, "currentMusic"));
		// DOWN wraps 5 to 0 and RIGHT steps on to 1; two LEFTs go 1, 0, 5, so left and right move
		// the cursor as up and down do.
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.RIGHT);
		assertEquals(1, cursor());
		GameHost.press(GameHost.LEFT);
		GameHost.press(GameHost.LEFT);
		assertEquals(5, cursor());
		GameHost.press(GameHost.FIRE);
		assertEquals(15, canvas.state);
		assertEquals(10, ((int[]) GameHost.get(canvas, "lastSoundState"))[0]);
		GameHost.press(GameHost.SOFT_RIGHT);
		assertEquals(3, canvas.state);
		// the left soft key opens an item as FIRE does
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.SOFT_LEFT);
		assertEquals(9, canvas.state);
	}

	@Test
	public void theSoundSettingIsSavedReadAtTheNextLaunchAndSilencesTheClicks() throws Exception {
		canvas = GameHost.start();
		GameHost.toMenu();
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		assertEquals(9, canvas.state);
		// FIRE toggles the setting and writes it at once; 1 is the silent setting.
		GameHost.press(GameHost.FIRE);
		assertEquals(1, savedSound());
		GameHost.press(GameHost.SOFT_RIGHT);
		assertEquals(3, canvas.state);
		GameHost.press(GameHost.DOWN);
		// With sound set to 1 the cursor move plays nothing, so currentMusic stays -1.
		assertEquals(-1, GameHost.intOf(canvas, "currentMusic"));

		// the loading screen reads it back
		((int[]) GameHost.get(canvas, "optionValues"))[0] = 0;
		canvas.setState((byte) 2);
		GameHost.awaitState(12);
		assertEquals(1, ((int[]) GameHost.get(canvas, "optionValues"))[0]);

		GameHost.toMenu();
		GameHost.press(GameHost.DOWN);
		// The first SOFT_LEFT opens the sound options and the second toggles the setting back to
		// 0.
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.press(GameHost.SOFT_LEFT);
		assertEquals(0, savedSound());
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.press(GameHost.DOWN);
		assertEquals(9, GameHost.intOf(canvas, "currentMusic"));
	}

	@Test
	public void helpAndAboutPageUpAndDownAndGoBackToTheMenu() throws Exception {
		canvas = GameHost.start();
		for (int item = 2; item <= 3; item++) {
			GameHost.toMenu();
			while (cursor() != item) {
				GameHost.press(GameHost.DOWN);
			}
			GameHost.press(GameHost.FIRE);
			// Item 2 opens help in state 8 and item 3 opens about in state 6.
			assertEquals(item == 2 ? 8 : 6, canvas.state);
			final int page = GameHost.intOf(canvas, "linesPerPage");
			final int lines = ((String[]) GameHost.get(canvas, "textLines")).length;
			// The text must be longer than one page, or paging down would have nothing to show.
			assertTrue(lines > page);
			GameHost.press(GameHost.DOWN);
			assertEquals(page, GameHost.intOf(canvas, "firstLine"));
			assertEquals(Math.min(lines, 2 * page), GameHost.intOf(canvas, "lastLine"));
			GameHost.press(GameHost.UP);
			assertEquals(0, GameHost.intOf(canvas, "firstLine"));
			GameHost.press(GameHost.UP);
			assertEquals(0, GameHost.intOf(canvas, "firstLine"));
			GameHost.press(GameHost.SOFT_RIGHT);
			assertEquals(3, canvas.state);
		}
	}

	@Test
	public void theTitleTrackPlaysStopsOnHidingAndOnLeavingAndTheLastTrackResumesOnShowing() throws Exception {
		canvas = GameHost.start();
		canvas.setState((byte) 12);
		GameHost.await("the title music", () -> canvas.frameCount > 2);
		assertEquals(0, GameHost.intOf(canvas, "currentMusic"));
		assertEquals(0, music().getState());
		// hideNotify stops the track, and showNotify restarts the one that was playing, still
		// track 0.
		canvas.hideNotify();
		assertTrue(music().getState() != 0);
		canvas.showNotify();
		assertEquals(0, GameHost.intOf(canvas, "currentMusic"));
		assertEquals(0, music().getState());
		GameHost.toMenu();
		assertTrue(music().getState() != 0);
		assertEquals(-1, GameHost.intOf(canvas, "currentMusic"));
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndBeforeTheCharacterThatWouldPassTheWidth() throws Exception {
		canvas = GameHost.start();
		// Widths are whole multiples of one 'm', so breaks are exact. A width of 3 m less one
		// pixel holds only two, because the character that would pass the width starts the next
		// line. A trailing newline adds no line, two newlines give an empty line, and empty text
		// gives one empty line.
		final int width = canvas.font.stringWidth("m");
		assertArrayEquals(new String[] { "mm", "mm", "m" }, canvas.wrapText("mmmmm", 2 * width, canvas.font));
		assertArrayEquals(new String[] { "m", "", "mm" }, canvas.wrapText("m\n\nmm", 2 * width, canvas.font));
		assertArrayEquals(new String[] { "mm" }, canvas.wrapText("mm\n", 2 * width, canvas.font));
		assertArrayEquals(new String[] { "" }, canvas.wrapText("", 2 * width, canvas.font));
		assertArrayEquals(new String[] { "mm", "m" }, canvas.wrapText("mmm", 3 * width - 1, canvas.font));
	}

	private static int cursor() throws Exception {
		return GameHost.intOf(canvas, "menuCursor");
	}

	private static Sound music() throws Exception {
		return (Sound) GameHost.get(canvas, "music");
	}

	private static int savedSound() throws Exception {
		final RecordStore store = RecordStore.openRecordStore("HipHop_Sound", false);
		try {
			// The setting is the first int of record 1.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
		} finally {
			store.closeRecordStore();
		}
	}
}

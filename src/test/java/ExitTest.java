/*
 * Opens the menu and moves the cursor up twice to the exit item. Firing it must first show state
 * 10 with the MIDlet still alive, and the MIDlet must be destroyed only after more than 20 frames
 * have been drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitShowsTheThanksScreenForAboutTwentyFramesThenTheMidletIsDestroyed() throws Exception {
		final GameCanvas canvas = GameHost.start();
		GameHost.toMenu();
		// Looked up on MIDlet.class itself, because getDeclaredField does not search superclasses
		// of GameMidlet.
		final Field destroyed = GameHost.field(MIDlet.class, "destroyed");
		// From item 0, two UPs wrap round to item 4.
		GameHost.press(GameHost.UP);
		GameHost.press(GameHost.UP);
		GameHost.press(GameHost.FIRE);
		assertEquals(10, canvas.state);
		assertFalse(destroyed.getBoolean(GameMidlet.instance));
		GameHost.await("the MIDlet is destroyed", () -> destroyed.getBoolean(GameMidlet.instance));
		assertTrue(canvas.frameCount > 20);
	}
}

/*
 * Watches the launch from a fresh host. It checks the states passed up to the title, the images
 * unpacked from res.msr, the title music and the record stores made at start-up. It also unpacks
 * res.msr again to check the image count and the sizes of sample images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the launch test watches the first screens, so it runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

	@Test
	public void launchShowsBothLogosThenLoadsThenSlidesInTheTitleWithItsMusic() throws Exception {
		final GameCanvas canvas = GameHost.start();
		final List<Integer> seen = new ArrayList<Integer>();
		// The state is recorded before the wait and again on each change, so the list holds every
		// state that lasts at least one 2 ms poll.
		seen.add((int) canvas.state);
		GameHost.await("the title", () -> {
			if (canvas.state != seen.get(seen.size() - 1)) {
				seen.add((int) canvas.state);
			}
			// A few frames into the title, its music has started.
			return canvas.state == 12 && canvas.frameCount > 2;
		});
		assertEquals(Arrays.asList(0, 1, 2, 12), seen);
		// res.msr has been unpacked into the battle's arrays and the sprites
		final BattleScreen battle = GameHost.battle();
		for (Image[] images : new Image[][] { battle.backgroundImages, battle.shotImages, battle.enemyImages,
				battle.playerImages, battle.pickupImages, battle.explosionImages, canvas.sprites }) {
			for (Image image : images) {
				assertNotNull(image);
			}
		}
		assertEquals(10, GameHost.intOf(canvas, "loadStep"));
		assertEquals(0, GameHost.intOf(canvas, "currentMusic"));
		// Nokia's Sound state 0 is the playing state, so the title track is sounding.
		assertEquals(0, ((com.nokia.mid.sound.Sound) GameHost.get(canvas, "music")).getState());
		// listRecordStores gives names in no set order, so they are sorted before comparing.
		assertArrayEquals(new String[] { "HipHop_Sound", "TrialOnLaunches", "hiscore" },
				sorted(javax.microedition.rms.RecordStore.listRecordStores()));
	}

	@Test
	public void resMsrUnpacksItsImagesInOrderAndLeavesTheSlotAfterTheLastEmpty() throws Exception {
		final GameCanvas canvas = GameHost.start();
		final Image[] images = GameMidlet.instance.loadImages();
		assertEquals(69, images.length);
		assertNull(images[68]);
		for (int i = 0; i < 68; i++) {
			assertNotNull("image " + i, images[i]);
		}
		// 0-4 are the 30 px background tiles, as tall as the screen; 6 is the 10x7 shot of kind 1
		assertEquals(30, images[4].getWidth());
		assertEquals(canvas.screenHeight, images[4].getHeight());
		assertEquals(10, images[6].getWidth());
		assertEquals(7, images[6].getHeight());
	}

	/**
	 * Sorts in place and returns the same array, for use inside an expression.
	 */
	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}
}

/*
 * Runs the game midlet through two simulated relaunches. While the trial has launches left,
 * startApp puts the game canvas back on the display. Once the loop has used up the stubbed launch
 * count, startApp leaves the other form showing and the trial flag stays false.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.fourthpass.billing.midp.TrialOnLaunches;

public class TrialTest {

	@Test
	public void aLaunchShowsTheGameWhileTheTrialLastsAndNothingOnceItHasExpired() throws Exception {
		final GameCanvas canvas = GameHost.start();
		final Form elsewhere = new Form("elsewhere");

		relaunch(elsewhere);
		GameHost.await("the game is shown again", () -> GameHost.current() == canvas);

		// the test's own calls use up the trial's launches
		for (int i = 0; i < 1000 && !TrialOnLaunches.expirationOnLaunches(GameMidlet.instance); i++) {
			TrialOnLaunches.setIsCheckedExpiration();
		}
		relaunch(elsewhere);
		// No await can show that something did not happen, so a fixed pause gives startApp time to
		// change the display first.
		Thread.sleep(200);
		assertSame(elsewhere, GameHost.current());
		assertFalse((Boolean) GameHost.field(GameMidlet.class, "isMasTrialStarted").get(null));
	}

	/** A new process: the trial check has not run yet, and something else is on the display. */
	private static void relaunch(Form elsewhere) throws Exception {
		GameHost.field(GameMidlet.class, "isMasTrialStarted").set(null, false);
		Display.getDisplay(GameMidlet.instance).setCurrent(elsewhere);
		GameHost.await("the other screen is shown", () -> GameHost.current() == elsewhere);
		GameMidlet.instance.startApp();
	}
}

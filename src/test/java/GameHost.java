/*
 * Boots the game once inside MicroEmulator's headless host, then drives it as a user would: it
 * calls the canvas's key handlers and polls its state until a condition holds. start must run
 * first, because it launches GameMidlet with an in-memory record store and caches the canvas every
 * other helper uses. toMenu and toBattle chain key presses through the title, menu, selection and
 * story states. freeze stops the loop so tests can step the battle themselves, and the reflection
 * helpers read and write private fields of the canvas and the battle.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless host inside the test JVM (one per JVM, since
 * surefire forks one for each test class), and reaches the running canvas and its battle.
 */
public class GameHost {

	/**
	 * Key codes the canvas's key handlers accept for the directions, fire and the two soft keys;
	 * tests also pass character codes such as '#', '*' and '2'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	/**
	 * Synchronized so two callers cannot both launch the host; every later call returns the cached
	 * canvas.
	 */
	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			// The memory option keeps record stores in memory, so each JVM starts without saved
			// scores or settings. Loading the game with the system class loader makes the
			// GameCanvas cast below refer to the same class the tests use.
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
			await("the game canvas is shown", () -> current() instanceof GameCanvas);
			canvas = (GameCanvas) current();
		}
		return canvas;
	}

	static Displayable current() {
		return Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	static BattleScreen battle() throws Exception {
		return (BattleScreen) get(canvas, "battle");
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 2 ms and fails after 20 seconds; an exception thrown by the condition ends
		// the wait at once.
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			Thread.sleep(2);
		}
	}

	static void awaitState(int state) throws Exception {
		// The message is built once, so it reports the state at the moment the wait began.
		await("state " + state + " (now " + canvas.state + ")", () -> canvas.state == state);
	}

	/**
	 * Press and release are sent together, so each call is a single keystroke; a held key needs
	 * keyPressed alone.
	 */
	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	/** Waits until the title has stopped sliding, then opens the main menu with a key; from elsewhere, goes straight there. */
	static void toMenu() throws Exception {
		start();
		// States above 2, other than the title state 12, are past loading, so the menu is set
		// directly; otherwise the launch is still running and the real path through the title is
		// taken.
		if (canvas.state > 2 && canvas.state != 12) {
			canvas.paused = false;
			canvas.setState((byte) 3);
		} else {
			awaitState(12);
			// Once frameCount * 4 passes the screen width the title has stopped sliding; a key
			// pressed earlier is ignored.
			await("the title stops", () -> canvas.frameCount * 4 > canvas.screenWidth);
			press(FIRE);
			awaitState(3);
		}
	}

	/** From the menu: new game with the given character and difficulty, through the story, into battle. */
	static void toBattle(int character, int difficulty) throws Exception {
		toMenu();
		press(FIRE);
		awaitState(16);
		// character must be 0 to 2 and difficulty a value the row offers, or these loops never
		// end.
		while (canvas.characterIndex != character) {
			press(RIGHT);
		}
		press(DOWN);
		while (intOf(canvas, "difficulty") != difficulty) {
			press(RIGHT);
		}
		press(FIRE);
		awaitState(11);
		// FIRE is repeated, 20 ms apart, until the story leaves state 11.
		while (canvas.state == 11) {
			press(FIRE);
			Thread.sleep(20);
		}
		awaitState(5);
		// A stageTick above 1 shows the battle loop is really running before the caller reads or
		// freezes it.
		await("the battle runs", () -> battle().stageTick > 1);
	}

	/** Holds the battle still: paused, the loop neither updates nor draws it, so a test steps it alone. */
	static BattleScreen freeze() throws Exception {
		canvas.paused = true;
		// The 50 ms sleep lets a frame already in progress finish before the caller starts
		// changing the battle.
		Thread.sleep(50);
		return battle();
	}

	static int intOf(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	static Field field(Class type, String name) throws Exception {
		// Finds only fields declared on exactly this class, so callers must pass the class that
		// declares the field.
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}

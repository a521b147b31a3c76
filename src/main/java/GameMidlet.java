/*
 * Shows a game canvas on each start unless a launch-count trial check reports expiry. Once the
 * check passes, it is skipped for the rest of the process. It can also unpack a packed resource
 * into images. That resource holds a count, an offset table and the image bytes, read through a
 * shared stream field.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

	private GameCanvas screen;
	/**
	 * Static, so it outlives the instance and later startApp calls skip the trial check.
	 */
	private static boolean isMasTrialStarted;
    public static GameMidlet instance;


	protected void startApp() throws MIDletStateChangeException {
		if (!isMasTrialStarted) {			
			if (TrialOnLaunches.expirationOnLaunches(this)) {
				// When expired, startApp returns without showing any screen.
				return;
			}
			isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
		}
		startGameScreen();
	}

	/**
	 * Shared by readInt and readFully, so both work only while loadImages has it open.
	 */
	InputStream inputStream = null;

	// Lee un entero little-endian de 4 bytes
    private int readInt() {
		final byte[] bytes = readFully(new byte[4]);
		// Example: bytes 01 02 00 00 give 0x0201, which is 513.
		return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
	}

    private byte[] readFully(final byte[] array) {
		// On any exception the array comes back as filled so far, with the rest left zero.
		try {
			int offset = 0;
			int read;
			do {
				read = inputStream.read(array, offset, array.length - offset);
				offset += read;
			}while(read != -1 && offset < array.length);
		}catch (Exception e) {}
		return array;
	}

	// res.msr: numero de imagenes, tabla de offsets y datos de cada imagen
	protected Image[] loadImages() {

		Image[] images = null;
		try {
			inputStream = getClass().getResourceAsStream("res.msr");

			// A stored 3 gives four offsets, and images 0 to 2 are filled; slot 3 stays null.
			final int numImages = readInt() + 1;
			images = new Image[numImages];

			final int[] offsets = new int[numImages];
			for (int i=0;i<numImages;i++)
				offsets[i] = readInt();

			for (int i=0;i<numImages-1;i++) {
				try {
					// Size is the gap between neighbouring offsets, for example 100 to 350 gives
					// 250 bytes. Nothing seeks, so the data must follow the table in order.
					final byte[] b = readFully(new byte[offsets[i+1] - offsets[i]]);
					images[i] = Image.createImage(b, 0, b.length);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

		}catch (Exception e) {
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = null;
		}

		return images;
	}

	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();
	}

	/**
	 * Called when MIDlet is paused.
	 */
	public void pauseApp() {
		
	}
		
	public void startGameScreen() {
		// Configura la pantalla donde se visualiza el juego
		Display.getDisplay(this).setCurrent(this.screen);
	}
	
	public GameMidlet() {
		instance = this;
		// Se crea la pantalla donde se visualiza el juego
		this.screen = new GameCanvas();		
	}
}

package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, a device no registry serves. It plays nothing; it
 * keeps the player state the game reads: 0 while playing (after play), 1 once stopped (after stop,
 * and before the first play).
 */
public class Sound {

	private static final int PLAYING = 0;
	private static final int STOPPED = 1;

	private int state = STOPPED;

	public Sound(byte[] data, int type) {
	}

	/**
	 * The gain is ignored here, unlike Nokia's Sound, which sets the volume.
	 */
	public void setGain(int gain) {
	}

	public void play(int loop) {
		state = PLAYING;
	}

	public void stop() {
		state = STOPPED;
	}

	public int getState() {
		return state;
	}
}

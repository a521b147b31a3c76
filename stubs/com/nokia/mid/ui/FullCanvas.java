package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves. It is a plain
 * MIDP Canvas that puts itself in full-screen mode, so the whole display is drawn on and the soft
 * keys reach keyPressed as raw key codes (-6 left, -7 right) instead of commands.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Commands can be added here, but Nokia's FullCanvas throws on addCommand.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}

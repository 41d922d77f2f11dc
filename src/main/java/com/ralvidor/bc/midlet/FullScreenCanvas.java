package com.ralvidor.bc.midlet;

import app.race.ScreenLifecycle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Blank transit screen shown between every pair of screens. fromScreen holds the id being left and
 * targetScreen the target; MainBC.changeScreen sets both before showing it.
 */
class FullScreenCanvas extends Canvas implements ScreenLifecycle {

	public int fromScreen;
	public int targetScreen;

	private MainBC listener;
	private Object[] args;
	// Set by init, so that only the first paint after it switches screens.
	private boolean switching;
	private final MainBC owner;

	FullScreenCanvas(MainBC owner){
		this.owner = owner;
		setFullScreenMode(true);
	}

	// Clears the screen, then asks the listener to switch to the screen that was held back
	public final void paint(Graphics g){
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());

		// The next screen's showNotify may flush while this canvas is still shown, which paints
		// it again; that paint must not switch a second time.
		if (switching) {
			switching = false;
			listener.changeScreen(targetScreen, args);
		}

	}

	public final void init(int fromScreen, Object[] args) {
		// Only args are kept. The source id is already in fromScreen.
		this.args=args;
		switching = true;
	}

	public final void setListener(MainBC m) {
		listener = m;
	}

	public final void pause() {}

	public final void resume() {}

	public final void release() {

	}
}

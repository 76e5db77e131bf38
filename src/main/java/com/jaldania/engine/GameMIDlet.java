package com.jaldania.engine;

import com.jaldania.pvz.NavigationState;
import com.jaldania.pvz.PlayerData;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the music player, reads the saved profile and starts the game once, and
 * shows the game's canvas each time it is started.
 */
public abstract class GameMIDlet extends MIDlet {

	public InputState game;

	public void init() {
		NavigationState.music = new NavigationState();
		PlayerData.load();
	}

	public abstract void startGame();

	protected void startApp() {
		if (game == null) {
			init();
			startGame();
		}
		// Coming back from pauseApp the canvas is still current. Setting it again would make the
		// emulator hide it after showing it, so the canvas is resumed in place.
		Display display = Display.getDisplay(this);
		if (display.getCurrent() == game) {
			game.resume();
		} else {
			display.setCurrent(game);
		}
	}

	protected void pauseApp() {
		game.pause();
	}

	protected void destroyApp(boolean unconditional) {
		game.running = false;
		NavigationState.music.stop();
	}
}

package com.jaldania.pvz;

import com.jaldania.engine.InputState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas. Scene group 0x100 is the level screen; groups 0x000 and 0x200 are the menu
 * pages.
 */
public class GameLoop extends InputState {
	private GameScene gameScene;
	private MenuScreen menuScreen;

	public GameLoop(MIDlet midlet) {
		super(midlet);
		// GameScene first: its constructor sets GameScene.instance, which the menu's loading step
		// uses.
		gameScene = new GameScene(this);
		menuScreen = new MenuScreen(this);
	}

	public short updateGame(long dt) {
		return sceneId == 0x100 ? gameScene.tick(dt) : menuScreen.update(dt);
	}

	public void renderGame(Graphics g) {
		if (sceneId == 0x100) {
			gameScene.paint(g);
		} else {
			menuScreen.render(g);
		}
	}

	public void onSceneEnter(short id) {
		if ((id & 0xff00) == 0x100) {
			gameScene.onStateEnter(id);
		} else {
			menuScreen.onEnterState(id);
		}
	}

	public void onSceneExit(short id) {
		if ((id & 0xff00) != 0x100) {
			menuScreen.onExitState(id);
		}
	}
}

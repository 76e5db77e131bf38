package com.jaldania.pvz;

import com.jaldania.engine.GameMIDlet;

public class PvzMIDlet extends GameMIDlet implements HeroData {
	public void init() {
		super.init();
	}

	public final void startGame() {
		GameLoop loop = new GameLoop(this);
		// 设置初始状态并启动游戏线程
		loop.currentScreen = 1;
		// sceneId keeps only the high byte of currentScreen, so screen 1 falls in group 0.
		loop.sceneId = (short) (loop.currentScreen & 0xff00);
		loop.gameThread = new Thread(loop);
		loop.running = true;
		loop.gameThread.start();
		game = loop;
	}
}

package com.jaldania.pvz;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless and in the test's own class loader, presses keys on
 * its canvas and reads its state.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	/** Frame time of the game loop. */
	static final int FRAME = 66;

	static GameLoop loop;

	/**
	 * Starts the MIDlet and waits for the sound prompt.
	 */
	static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", PvzMIDlet.class.getName() });
		loop = (GameLoop) ((PvzMIDlet) MIDletBridge.getCurrentMIDlet()).game;
		waitFor(2, 15000);
	}

	/**
	 * Starts the game and turns the sound on at the prompt: the main menu.
	 */
	static void toMenu() throws Exception {
		start();
		press(RSK, 3);
	}

	/**
	 * A key press and release, then a few frames for the game to take it.
	 */
	static void press(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(FRAME);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(3 * FRAME);
	}

	static void press(char key) throws InterruptedException {
		press((int) key);
	}

	/**
	 * Presses the key and waits for the screen it leads to.
	 */
	static void press(int keyCode, int screen) throws Exception {
		for (int tries = 0; tries < 2 && screen() != screen; tries++) {
			press(keyCode);
			long end = System.currentTimeMillis() + 1500;
			while (screen() != screen && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		waitFor(screen, 3000);
	}

	/**
	 * Turns the main menu's wheel one entry and waits until it stands still.
	 */
	static void turn(int keyCode) throws Exception {
		Object menu = get(loop, "menuScreen");
		Object before = get(menu, "wheelIndex");
		for (int tries = 0; tries < 3; tries++) {
			press(keyCode);
			long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end) {
				if (!get(menu, "wheelIndex").equals(before) && !((Boolean) get(menu, "wheelMoving")).booleanValue())
					return;
				Thread.sleep(20);
			}
		}
		throw new AssertionError("the wheel did not turn");
	}

	/**
	 * Turns the main menu's wheel to an entry (0 adventure, 1 challenge, 2 options, 3 shop,
	 * 4 gallery, 5 help, 6 about, 7 quit) and opens it.
	 */
	static void open(int entry) throws Exception {
		while (((Integer) get(get(loop, "menuScreen"), "wheelIndex")).intValue() != entry) {
			turn(DOWN);
		}
		press(FIRE);
	}

	/**
	 * From the main menu: keys in the help screen's cheat sequence, and back.
	 */
	static void cheat() throws Exception {
		open(5);
		waitFor(5, 3000);
		for (char c : "1596357".toCharArray()) {
			press(c);
		}
		press(LSK, 3);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitUntil(Condition condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out on screen " + screen());
			Thread.sleep(20);
		}
	}

	/**
	 * Presses the key until the game shows its effect: a press can be lost while the game
	 * switches screens.
	 */
	static void step(int keyCode, Condition effect) throws Exception {
		for (int tries = 0; tries < 3 && !effect.holds(); tries++) {
			press(keyCode);
		}
		waitUntil(effect, 1000);
	}

	/**
	 * A field of the level screen.
	 */
	static Object scene(String field) throws Exception {
		return get(get(loop, "gameScene"), field);
	}

	static int sceneInt(String field) throws Exception {
		return ((Integer) scene(field)).intValue();
	}

	static boolean sceneFlag(String field) throws Exception {
		return ((Boolean) scene(field)).booleanValue();
	}

	static Actor cell(int row, int col) throws Exception {
		return ((Actor[][]) scene("cells"))[row][col];
	}

	/**
	 * From the main menu, the adventure entry, up to the screen it leads to.
	 */
	static void openAdventure(int screen) throws Exception {
		open(0);
		press(FIRE, screen);
	}

	/**
	 * From the level intro into play: confirms the tutorial's messages and, where the card panel
	 * opens, picks the first cards until the bar is full.
	 */
	static void toPlay() throws Exception {
		waitUntil(() -> screen() == 273 || screen() == 274, 20000);
		if (screen() == 273 && !sceneFlag("readyToStart")) {
			step(FIRE, () -> !sceneFlag("showingTutorial"));
			for (int count = 1; count <= PlayerData.maxCards; count++) {
				int picked = count;
				step(FIRE, () -> sceneInt("selectedCount") == picked);
				if (count < PlayerData.maxCards) {
					step(RIGHT, () -> sceneInt("cursorIndex") == picked);
				}
			}
			step('0', () -> sceneFlag("readyToStart"));
		}
		waitFor(274, 20000);
		while (sceneFlag("showingTutorial")) {
			press(FIRE);
		}
	}

	/**
	 * Turns the card bar's selection to a slot.
	 */
	static void selectSlot(int slot) throws Exception {
		while (((Byte) scene("selectedSlot")).intValue() != slot) {
			int from = ((Byte) scene("selectedSlot")).intValue();
			step(from < slot ? RIGHT : LEFT, () -> ((Byte) scene("selectedSlot")).intValue() != from);
		}
	}

	/**
	 * From the main menu with a started profile: adventure, continue, into play.
	 */
	static void continueAdventure() throws Exception {
		openAdventure(22);
		press(FIRE, 282);
		toPlay();
	}

	/**
	 * From a level: the pause menu's quit, confirmed; the main menu.
	 */
	static void quitLevel() throws Exception {
		while (sceneFlag("showingTutorial")) {
			press(FIRE);
		}
		press(LSK, 265);
		step(UP, () -> sceneInt("pauseSelected") == 5);
		press(FIRE, 524);
		press(FIRE, 3);
	}

	static void waitFor(int screen, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (loop.currentScreen != screen) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("screen " + loop.currentScreen + ", not " + screen);
			Thread.sleep(20);
		}
		// currentScreen is set before the screen's onSceneEnter runs, pendingInput back to -1
		// after it.
		waitUntil(() -> ((Short) get(loop, "pendingInput")).shortValue() == -1, timeoutMs);
		Thread.sleep(2 * FRAME);
	}

	static int screen() {
		return loop.currentScreen;
	}

	/**
	 * Paints the current screen into an image; a drawing fault fails the test.
	 */
	static void render() {
		loop.renderGame(Image.createImage(240, 320).getGraphics());
	}

	/**
	 * A field of the game's objects, private ones too.
	 */
	static Object get(Object owner, String name) throws Exception {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}
}

package com.jaldania.pvz;

import static com.jaldania.pvz.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The phone hides the game in the middle of a level and brings it back.
 */
public class InterruptTest {

	@BeforeClass
	public static void boot() throws Exception {
		toMenu();
	}

	@Test
	public void hidingShowsThePauseScreenAndHoldsTheMusicAnyKeyResumesTheLevel() throws Exception {
		// Setup: a level past the tutorial ones, continued from the menu.
		PlayerData.levelIndex = 3;
		continueAdventure();
		Player music = (Player) get(NavigationState.music, "player");
		assertEquals(Player.STARTED, music.getState());

		// Minimising the emulator's window pauses the MIDlet; restoring it starts it again.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(flag("hidden"));
		assertEquals(Player.PREFETCHED, music.getState());
		assertStandsStill();
		MIDletBridge.getMIDletAccess().startApp();
		assertFalse(flag("hidden"));
		assertTrue(flag("paused"));
		assertPauseScreen();
		assertStandsStill();
		resumeWithAnyKey();

		// Another screen over the game (a call) hides the canvas; closing it shows the canvas.
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form("call"));
		waitUntil(() -> flag("hidden"), 3000);
		assertStandsStill();
		display.setCurrent(loop);
		waitUntil(() -> flag("paused"), 3000);
		assertPauseScreen();
		resumeWithAnyKey();

		press(LSK, 265);
		press(UP);
		press(FIRE, 524);
		press(FIRE, 3);
	}

	/**
	 * The level's clock does not move while the game is hidden or its pause screen shows.
	 */
	private static void assertStandsStill() throws Exception {
		Object progress = get(get(loop, "gameScene"), "progress");
		Thread.sleep(10 * FRAME);
		assertEquals(progress, get(get(loop, "gameScene"), "progress"));
		assertEquals(274, screen());
	}

	/**
	 * A key (here '#', which the game uses nowhere) leaves the pause screen for the level as it was,
	 * whose clock runs again.
	 */
	private static void resumeWithAnyKey() throws Exception {
		int progress = ((Integer) get(get(loop, "gameScene"), "progress")).intValue();
		press('#');
		waitUntil(() -> !flag("paused"), 3000);
		assertEquals(274, screen());
		waitUntil(() -> ((Integer) get(get(loop, "gameScene"), "progress")).intValue() > progress, 3000);
	}

	private static boolean flag(String name) throws Exception {
		return ((Boolean) get(loop, name)).booleanValue();
	}

	/**
	 * The canvas paints the black pause screen in place of the level.
	 */
	private static void assertPauseScreen() throws Exception {
		Image image = Image.createImage(240, 320);
		Method paint = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(loop, image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 5, 300, 1, 1);
		assertEquals(0xff000000, pixel[0]);
		Image level = Image.createImage(240, 320);
		loop.renderGame(level.getGraphics());
		level.getRGB(pixel, 0, 1, 5, 300, 1, 1);
		assertTrue(pixel[0] != 0xff000000);
	}
}

package com.jaldania.pvz;

import static com.jaldania.pvz.Game.FIRE;
import static com.jaldania.pvz.Game.LSK;
import static com.jaldania.pvz.Game.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Quitting from the main menu. It ends the game, so it has a JVM of its own.
 */
public class QuitTest {

	@Test
	public void quitAsksFirstBackCancelsAndFireEndsTheGame() throws Exception {
		Game.toMenu();
		Game.open(7);
		Game.waitFor(7, 3000);
		Game.render();
		press(LSK, 3);
		assertEquals(3, Game.screen());

		Game.open(7);
		Game.waitFor(7, 3000);
		press(FIRE);
		// code 200 stops the loop where it is, and its thread ends
		Game.loop.gameThread.join(10000);
		assertFalse(Game.loop.gameThread.isAlive());
		assertFalse(Game.loop.running);
		assertEquals(7, Game.screen());
	}
}

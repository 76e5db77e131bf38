package com.jaldania.pvz;

import static com.jaldania.pvz.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pause menu (265) opened from play: resume, the options, shop, gallery and help pages (522,
 * 543, 544, 523) and back, and quitting the level (524) for the main menu.
 */
public class PauseMenuTest {

	@BeforeClass
	public static void boot() throws Exception {
		Game.toMenu();
	}

	@Test
	public void pauseMenuResumesOpensItsPagesAndQuits() throws Exception {
		// Setup: levels 0 to 2 won; level 3 fills its bar with the four heroes.
		PlayerData.levelIndex = 3;
		PlayerData.unlockedHeroes = 4;
		continueAdventure();
		Game.waitUntil(() -> progress() > 1000, 10000);

		Game.press(Game.LSK, 265);
		Game.render();
		int paused = progress();
		Thread.sleep(1000);
		assertEquals("the level stands still", paused, progress());
		Game.press(Game.FIRE, 274);
		Game.waitUntil(() -> progress() > paused, 3000);

		Game.press(Game.LSK, 265);
		int progress = progress();
		int sun = sceneInt("sun");
		int[][] pages = { { 1, 522 }, { 2, 543 }, { 3, 544 }, { 4, 523 }, { 5, 524 } };
		for (int[] page : pages) {
			choose(page[0]);
			Game.press(Game.FIRE, page[1]);
			Game.render();
			Game.press(Game.LSK, 265);
			Game.render();
		}
		assertEquals(progress, progress());
		choose(0);
		Game.press(Game.FIRE, 274);
		assertEquals(sun, sceneInt("sun"));
		assertTrue(progress() >= progress);

		Game.press(Game.LSK, 265);
		choose(5);
		Game.press(Game.FIRE, 524);
		Game.press(Game.FIRE, 3);
		Game.render();
		assertEquals("nothing saved or advanced", 3, PlayerData.levelIndex);
	}

	/**
	 * Moves the pause menu's selection to an option (0 resume ... 5 quit).
	 */
	private static void choose(int option) throws Exception {
		while (sceneInt("pauseSelected") != option) {
			int from = sceneInt("pauseSelected");
			Game.press(from < option ? Game.DOWN : Game.UP);
		}
	}

	private static int progress() throws Exception {
		return sceneInt("progress");
	}

}

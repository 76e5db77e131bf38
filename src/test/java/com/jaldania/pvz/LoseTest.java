package com.jaldania.pvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Losing a level: a zombie past the house (277) leads to the retry page (30), where fire retries
 * the level. Zombies take about a minute to cross the lawn. (Back to the menu, after a mower, is in
 * MowerTest: a game that has had mowers keeps them.)
 */
public class LoseTest {

	@BeforeClass
	public static void boot() throws Exception {
		Game.toMenu();
	}

	@Test
	public void zombiePastTheHouseLosesAndFireRetries() throws Exception {
		// No mowers. The first zombie to reach the house is the fast one of row 4 (spawned at 18 s,
		// there at about 50 s).
		enterLevel30();
		Game.waitFor(277, 150000);
		assertTrue(zombiePast() != null);
		Game.render();
		Game.waitFor(30, 10000);
		Game.render();
		Game.press(Game.FIRE, 282);
		// The same level again, from its start.
		assertEquals(30, PlayerData.levelIndex);
		assertEquals(0, intField("zombieCount"));
		assertEquals(0, intField("progress"));
		toPlay();
		quitLevel();
	}

	/**
	 * Setup: levels 0 to 29 won, every hero open, the tutorial done. Level 30 is the night pool
	 * lawn; its zombies come in rows 0, 1 and 4 (ground) and 2, 3 (water).
	 */
	private static void enterLevel30() throws Exception {
		PlayerData.levelIndex = 30;
		PlayerData.unlockedHeroes = 22;
		PlayerData.tutorialEnabled = false;
		Game.open(0);
		Game.press(Game.FIRE, 22);
		Game.press(Game.FIRE, 282);
		toPlay();
	}

	private static Zombie zombiePast() throws Exception {
		for (Zombie[] row : (Zombie[][]) scene("zombies")) {
			for (Zombie zombie : row) {
				if (zombie != null && zombie.getX() < -14) {
					return zombie;
				}
			}
		}
		return null;
	}

	/**
	 * From the level intro into play, picking the first six cards where the card panel opens.
	 */
	private static void toPlay() throws Exception {
		Game.waitUntil(() -> Game.screen() == 273 || Game.screen() == 274, 20000);
		if (Game.screen() == 273 && !flag("readyToStart")) {
			for (int count = 1; count <= PlayerData.maxCards; count++) {
				int picked = count;
				step(Game.FIRE, () -> intField("selectedCount") == picked);
				if (count < PlayerData.maxCards) {
					step(Game.RIGHT, () -> intField("cursorIndex") == picked);
				}
			}
			step('0', () -> flag("readyToStart"));
		}
		Game.waitFor(274, 20000);
	}

	/**
	 * Presses the key until the game shows its effect (a press can be lost while the game switches
	 * screens).
	 */
	private static void step(int key, Game.Condition effect) throws Exception {
		for (int tries = 0; tries < 3 && !effect.holds(); tries++) {
			Game.press(key);
		}
		Game.waitUntil(effect, 1000);
	}

	private static Object scene(String field) throws Exception {
		return Game.get(Game.get(Game.loop, "gameScene"), field);
	}

	private static int intField(String field) throws Exception {
		return ((Integer) scene(field)).intValue();
	}

	private static boolean flag(String field) throws Exception {
		return ((Boolean) scene(field)).booleanValue();
	}

	private static void quitLevel() throws Exception {
		Game.press(Game.LSK, 265);
		step(Game.UP, () -> intField("pauseSelected") == 5);
		Game.press(Game.FIRE, 524);
		Game.press(Game.FIRE, 3);
	}
}

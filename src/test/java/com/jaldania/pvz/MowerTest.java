package com.jaldania.pvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A lawn mower clears its row once; a later zombie of that row gets past the house (277), and back
 * on the retry page (30) returns to the menu. The zombie that gets past comes late in the level, so
 * the test takes about two minutes.
 */
public class MowerTest {

	@BeforeClass
	public static void boot() throws Exception {
		Game.toMenu();
	}

	@Test
	public void mowerClearsItsRowOnceThenAZombieGetsPastAndBackLeaves() throws Exception {
		// The fast zombie of row 4 sets its mower off at about 50 s; the next fast one of that row
		// (spawned at 72 s) gets past at about 106 s.
		enterLevel30();
		LawnMower[] mowers = (LawnMower[]) scene("mowers");
		boolean[] armed = (boolean[]) scene("mowerArmed");
		for (int row = 0; row < 5; row++) {
			assertTrue(armed[row]);
		}
		Game.waitUntil(() -> moving(mowers) >= 0, 120000);
		int row = moving(mowers);
		Zombie[] caught = ((Zombie[][]) scene("zombies"))[row].clone();
		assertFalse(armed[row]);
		Game.waitUntil(() -> mowers[row].getX() > 246, 10000);
		for (Zombie zombie : caught) {
			assertTrue("the mower got every zombie of its row", zombie == null || zombie.health <= 0);
		}
		Game.render();

		Game.waitFor(277, 150000);
		Zombie past = zombiePast();
		assertFalse("the row's mower was spent", armed[past.getRow()]);
		assertTrue(mowers[past.getRow()].getX() > 246);
		Game.waitFor(30, 10000);
		Game.press(Game.LSK, 3);
		assertEquals(30, PlayerData.levelIndex);
	}

	/**
	 * Setup: levels 0 to 29 won, every hero open, the tutorial done, the mowers bought. Level 30
	 * is the night pool lawn; its zombies come in rows 0, 1 and 4 (ground) and 2, 3 (water).
	 */
	private static void enterLevel30() throws Exception {
		PlayerData.levelIndex = 30;
		PlayerData.unlockedHeroes = 22;
		PlayerData.tutorialEnabled = false;
		PlayerData.extraUnlocked = true;
		Game.open(0);
		Game.press(Game.FIRE, 22);
		Game.press(Game.FIRE, 282);
		toPlay();
	}

	/**
	 * The row of the first mower set moving, or -1.
	 */
	private static int moving(LawnMower[] mowers) {
		for (int row = 0; row < 5; row++) {
			if (mowers[row].moving) {
				return row;
			}
		}
		return -1;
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
}

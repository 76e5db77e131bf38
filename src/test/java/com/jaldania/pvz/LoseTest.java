package com.jaldania.pvz;

import static com.jaldania.pvz.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Losing a level: a lawn mower clears its row once; a later zombie of that row gets past the
 * house (277), the retry page (30) follows and fire retries the level from its start. (Back from
 * the retry page to the menu is in ChallengeTest.) The zombie that gets past comes late in the
 * level, so the test takes about two minutes.
 */
public class LoseTest {

	@BeforeClass
	public static void boot() throws Exception {
		toMenu();
	}

	@Test
	public void mowerClearsItsRowOnceThenAZombieGetsPastAndFireRetries() throws Exception {
		// Setup: levels 0 to 29 won, every hero open, the tutorial done, the mowers bought. Level
		// 30 is the night pool lawn; the fast zombie of row 4 sets its mower off at about 50 s, the
		// next fast one of that row (spawned at 72 s) gets past at about 106 s.
		PlayerData.levelIndex = 30;
		PlayerData.unlockedHeroes = 22;
		PlayerData.tutorialEnabled = false;
		PlayerData.extraUnlocked = true;
		continueAdventure();
		LawnMower[] mowers = (LawnMower[]) scene("mowers");
		boolean[] armed = (boolean[]) scene("mowerArmed");
		for (int row = 0; row < 5; row++) {
			assertTrue(armed[row]);
		}
		waitUntil(() -> moving(mowers) >= 0, 120000);
		int row = moving(mowers);
		Zombie[] caught = ((Zombie[][]) scene("zombies"))[row].clone();
		assertFalse(armed[row]);
		waitUntil(() -> mowers[row].getX() > 246, 10000);
		for (Zombie zombie : caught) {
			assertTrue("the mower got every zombie of its row", zombie == null || zombie.health <= 0);
		}
		render();

		waitFor(277, 150000);
		Zombie past = zombiePast();
		assertFalse("the row's mower was spent", armed[past.getRow()]);
		render();
		waitFor(30, 10000);
		render();
		press(FIRE, 282);
		// The same level again, from its start.
		assertEquals(30, PlayerData.levelIndex);
		assertEquals(0, sceneInt("zombieCount"));
		assertEquals(0, sceneInt("progress"));
		toPlay();
		quitLevel();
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
}

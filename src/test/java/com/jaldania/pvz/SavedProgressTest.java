package com.jaldania.pvz;

import static com.jaldania.pvz.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * What the game saves is there again after it is quit and started anew. The game ends in this
 * class, so it has one of its own.
 */
public class SavedProgressTest {

	@Test
	public void theProfileComesBackAfterQuittingAndStartingAgain() throws Exception {
		toMenu();
		// With cheats on, key 9 wins a level and the shop charges nothing.
		cheat();
		List<String> newProfile = profile();
		// Setup: a profile after the first pass through the 40 levels, with its heroes, coins and
		// a challenge record, and the tutorial done.
		PlayerData.levelIndex = 23;
		PlayerData.cycle = 1;
		PlayerData.coins = 4321;
		PlayerData.tutorialEnabled = false;
		PlayerData.bestStage = 3;

		// A challenge stage won saves the stage, the sun and the hero planted on row 1, column 0.
		open(1);
		waitFor(274, 20000);
		press(FIRE, 275);
		press(UP);
		press(FIRE, 274);
		press('9', 276);
		press(FIRE, 282);
		waitFor(274, 20000);
		press(LSK, 265);
		press(UP);
		press(FIRE, 524);
		press(FIRE, 3);

		// Setup: the heroes the first pass gives (set only now, so that the stage above filled its
		// card bar by itself). Purchases save too: a card slot, the lawn mowers, an item card.
		PlayerData.unlockedHeroes = 23;
		open(3);
		waitFor(25, 3000);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		for (int i = 0; i < 5; i++) {
			press(DOWN);
		}
		press(FIRE);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals(true, PlayerData.itemsBought[7]);
		press(LSK, 3);
		List<String> saved = profile();
		for (int i = 0; i < saved.size(); i++) {
			assertNotEquals(newProfile.get(i), saved.get(i));
		}

		quitAndStartAgain(newProfile);
		assertEquals(saved, profile());

		// The saved challenge run goes on with the hero and the sun it had.
		open(1);
		waitFor(22, 3000);
		press(FIRE, 282);
		assertEquals(900, get(get(loop, "gameScene"), "sun"));
		assertEquals(0, ((Actor[][]) get(get(loop, "gameScene"), "cells"))[1][0].main.getHeroType());
	}

	/**
	 * Everything the profile holds.
	 */
	private static List<String> profile() {
		return Arrays.asList("" + PlayerData.levelIndex, "" + PlayerData.cycle, "" + PlayerData.coins, "" + PlayerData.unlockedHeroes,
				Arrays.toString(PlayerData.unlockedSlots), "" + PlayerData.maxCards, "" + PlayerData.extraUnlocked,
				Arrays.toString(PlayerData.itemsBought), "" + PlayerData.tutorialEnabled, "" + PlayerData.stage,
				"" + PlayerData.bestStage, "" + PlayerData.savedSun, Arrays.deepToString(PlayerData.savedLayout));
	}

	/**
	 * Quits from the main menu, gives PlayerData the values of a new process, and starts the
	 * MIDlet again in the same emulator, whose record store is kept.
	 */
	private static void quitAndStartAgain(List<String> newProfile) throws Exception {
		open(7);
		waitFor(7, 3000);
		press(FIRE);
		loop.gameThread.join(5000);
		PlayerData.levelIndex = 0;
		PlayerData.cycle = 0;
		PlayerData.coins = 0;
		PlayerData.unlockedHeroes = 1;
		PlayerData.unlockedSlots = new boolean[4];
		PlayerData.maxCards = 6;
		PlayerData.extraUnlocked = false;
		PlayerData.itemsBought = new boolean[11];
		PlayerData.tutorialEnabled = true;
		PlayerData.stage = 0;
		PlayerData.bestStage = 0;
		PlayerData.savedLevel = 0;
		PlayerData.savedSun = 0;
		PlayerData.savedLayout = null;
		assertEquals(newProfile, profile());

		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		((Common) instance.get(null)).initMIDlet(true);
		loop = (GameLoop) ((PvzMIDlet) MIDletBridge.getCurrentMIDlet()).game;
		waitFor(2, 15000);
		press(RSK, 3);
	}
}

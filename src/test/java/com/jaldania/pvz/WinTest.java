package com.jaldania.pvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Winning a level (276): the reward, the next level, the save; the letters after levels 10, 20
 * and 30; after the last level the ending (291), the menu and the next cycle. Levels are won with
 * the debug key 9 (cheat mode is keyed in on the help screen first).
 */
public class WinTest {

	@BeforeClass
	public static void boot() throws Exception {
		Game.toMenu();
		Game.cheat();
		assertTrue(MenuScreen.cheatMode);
	}

	@Test
	public void winningGivesTheNextHeroAdvancesAndSaves() throws Exception {
		// Setup: levels 0 to 3 won, five heroes open, 10 coins.
		PlayerData.levelIndex = 4;
		PlayerData.unlockedHeroes = 5;
		PlayerData.cycle = 0;
		PlayerData.coins = 10;
		continueAdventure();
		win();
		Game.render();
		assertEquals("level 4 gives hero 5, the sixth", 6, PlayerData.unlockedHeroes);
		assertEquals(10, PlayerData.coins);
		assertEquals(5, PlayerData.levelIndex);
		// The record starts with levelIndex, cycle, coins, unlockedHeroes.
		assertEquals(5, saved(0));
		assertEquals(6, saved(3));
		Game.press(Game.FIRE, 282);
		assertEquals(5, PlayerData.levelIndex);
		toPlay();
		quitLevel();
	}

	@Test
	public void winningLevel9ShowsALetterBeforeLevel10() throws Exception {
		// Setup: levels 0 to 8 won.
		PlayerData.levelIndex = 9;
		PlayerData.unlockedHeroes = 10;
		PlayerData.cycle = 0;
		continueAdventure();
		win();
		assertEquals(10, PlayerData.levelIndex);
		assertFalse(flag("letterShown"));
		Game.press(Game.FIRE);
		Game.waitUntil(() -> flag("letterShown"), 3000);
		assertEquals(276, Game.screen());
		Game.render();
		Game.press(Game.FIRE, 282);
		toPlay();
		quitLevel();
	}

	@Test
	public void lastLevelEndsTheCycleThenTheNextPaysCoins() throws Exception {
		// Setup: levels 0 to 38 won, every hero open, 10 coins.
		PlayerData.levelIndex = 39;
		PlayerData.unlockedHeroes = 22;
		PlayerData.cycle = 0;
		PlayerData.coins = 10;
		continueAdventure();
		win();
		assertEquals("level 39 gives no hero: its coins", 210, PlayerData.coins);
		assertEquals(1, PlayerData.cycle);
		assertEquals(0, PlayerData.levelIndex);
		assertEquals(0, saved(0));
		assertEquals(1, saved(1));
		Game.press(Game.FIRE, 291);
		Game.render();
		Game.press(Game.FIRE, 3);

		// The next cycle starts with the story and level 0, whose hero reward is now paid in
		// coins (50 a level, doubled in cycle 1).
		Game.open(0);
		Game.press(Game.FIRE, 270);
		while (Game.screen() == 270) {
			Game.press('0');
		}
		assertEquals(22, PlayerData.unlockedHeroes);
		toPlay();
		win();
		assertEquals(310, PlayerData.coins);
		assertEquals(22, PlayerData.unlockedHeroes);
		assertEquals(1, PlayerData.levelIndex);
		Game.press(Game.FIRE, 282);
		toPlay();
		quitLevel();
	}

	/**
	 * From the main menu with a started profile: adventure, continue, into play.
	 */
	private static void continueAdventure() throws Exception {
		Game.open(0);
		Game.press(Game.FIRE, 22);
		Game.press(Game.FIRE, 282);
		toPlay();
	}

	/**
	 * From the level intro to play: where the card panel opens, confirms its tutorial message,
	 * picks the first six cards and starts; then confirms any tutorial message in play.
	 */
	private static void toPlay() throws Exception {
		Game.waitUntil(() -> Game.screen() == 273 || Game.screen() == 274, 20000);
		if (Game.screen() == 273 && !flag("readyToStart")) {
			step(Game.FIRE, () -> !flag("showingTutorial"));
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
		while (flag("showingTutorial")) {
			Game.press(Game.FIRE);
		}
	}

	private static void win() throws Exception {
		step('9', () -> Game.screen() == 276);
		Game.waitFor(276, 1000);
	}

	/**
	 * The index-th int of the saved profile record.
	 */
	private static int saved(int index) throws Exception {
		RecordStore store = RecordStore.openRecordStore("pvz", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		in.skipBytes(4 * index);
		return in.readInt();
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

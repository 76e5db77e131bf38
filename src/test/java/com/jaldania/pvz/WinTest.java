package com.jaldania.pvz;

import static com.jaldania.pvz.Game.*;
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
		assertFalse(sceneFlag("letterShown"));
		Game.press(Game.FIRE);
		Game.waitUntil(() -> sceneFlag("letterShown"), 3000);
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

}

package com.jaldania.pvz;

import static com.jaldania.pvz.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level intro (282) scrolls over the zombie preview, then the card panel (273) lets the player
 * pick as many cards as the bar has slots and start with key 0.
 */
public class CardPickTest {

	@BeforeClass
	public static void boot() throws Exception {
		Game.toMenu();
	}

	@Test
	public void introScrollsThenThePlayerFillsTheBarAndStarts() throws Exception {
		// Setup: levels 0 to 7 won, so nine heroes are open, and item slot 2 bought. On the day lawn of level 8 the night
		// hero (7th, type 12) and the stone hero (8th, type 17) are unusable: seven usable cards for
		// six slots.
		PlayerData.levelIndex = 8;
		PlayerData.unlockedHeroes = 9;
		PlayerData.unlockedSlots[2] = true;
		openAdventure(22);
		Game.press(Game.FIRE, 282);
		Game.render();
		Zombie[] preview = (Zombie[]) scene("waveMarkers");
		assertEquals("one marker a zombie type of the level", 5, preview.length);
		int scroll = sceneInt("scrollX");
		Game.waitUntil(() -> sceneInt("scrollX") > scroll + 20, 10000);
		Game.waitFor(273, 15000);
		assertEquals(207, sceneInt("scrollX"));
		assertFalse(sceneFlag("readyToStart"));
		HeroCard[] heroes = GameScene.heroCards;
		assertTrue(heroes[7].isWaiting());
		assertTrue(heroes[8].isWaiting());

		// The tutorial message holds the panel until it is confirmed.
		assertEquals(197, sceneInt("tutorialMsg"));
		Game.press(Game.DOWN);
		assertEquals(0, sceneInt("cursorIndex"));
		step(Game.FIRE, () -> !PlayerData.tutorialEnabled);
		Game.render();

		Game.press('0');
		assertFalse("0 is ignored with an empty bar", sceneFlag("readyToStart"));
		// Item slot 2 owned, slot 3 not: right from slot 2 leaves the panel, and left comes back.
		step(Game.RIGHT, () -> sceneInt("cursorIndex") == 1);
		step(Game.RIGHT, () -> sceneInt("cursorIndex") == 2);
		step(Game.UP, () -> sceneInt("cursorIndex") == 26);
		step(Game.RIGHT, () -> !sceneFlag("inCardPanel"));
		step(Game.LEFT, () -> sceneFlag("inCardPanel"));
		step(Game.LEFT, () -> sceneInt("cursorIndex") == 26);
		step(Game.DOWN, () -> sceneInt("cursorIndex") == 2);
		step(Game.LEFT, () -> sceneInt("cursorIndex") == 1);
		step(Game.LEFT, () -> sceneInt("cursorIndex") == 0);
		step(Game.DOWN, () -> sceneInt("cursorIndex") == 6);
		step(Game.RIGHT, () -> sceneInt("cursorIndex") == 7);
		Game.press(Game.FIRE);
		assertEquals("an unusable card is not picked", 0, sceneInt("selectedCount"));
		step(Game.LEFT, () -> sceneInt("cursorIndex") == 6);
		pick(1);
		step(Game.UP, () -> sceneInt("cursorIndex") == 0);
		pick(2);
		for (int count = 3; count <= 5; count++) {
			int cursor = sceneInt("cursorIndex");
			step(Game.RIGHT, () -> sceneInt("cursorIndex") == cursor + 1);
			pick(count);
		}
		Game.press('0');
		assertFalse("0 is ignored until the bar is full", sceneFlag("readyToStart"));
		step(Game.RIGHT, () -> sceneInt("cursorIndex") == 4);
		pick(6);
		step(Game.RIGHT, () -> sceneInt("cursorIndex") == 5);
		Game.press(Game.FIRE);
		assertEquals("a full bar takes no more", 6, sceneInt("selectedCount"));
		assertFalse(heroes[5].isReady());
		Game.render();

		step('0', () -> sceneFlag("readyToStart"));
		Game.waitFor(274, 15000);
		Game.render();
		assertEquals(6, sceneInt("slotCount"));
		HeroCard[] bar = (HeroCard[]) scene("cardSlots");
		byte[] picked = { 11, 0, 1, 21, 2, 4 };
		for (int i = 0; i < picked.length; i++) {
			assertEquals(picked[i], bar[i].getHeroType());
		}
		quitLevel();
	}

	/**
	 * OK on the card under the cursor, which becomes the count-th card of the bar.
	 */
	private static void pick(int count) throws Exception {
		step(Game.FIRE, () -> sceneInt("selectedCount") == count);
		int cursor = sceneInt("cursorIndex");
		assertEquals(GameScene.heroCards[cursor].getHeroType(), ((HeroCard[]) scene("cardSlots"))[count - 1].getHeroType());
	}

}

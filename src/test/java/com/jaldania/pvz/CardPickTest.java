package com.jaldania.pvz;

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
		// Setup: levels 0 to 7 won, so nine heroes are open. On the day lawn of level 8 the night
		// hero (7th, type 12) and the stone hero (8th, type 17) are unusable: seven usable cards for
		// six slots.
		PlayerData.levelIndex = 8;
		PlayerData.unlockedHeroes = 9;
		openAdventure(22);
		Game.press(Game.FIRE, 282);
		Game.render();
		Zombie[] preview = (Zombie[]) scene("waveMarkers");
		assertEquals("one marker a zombie type of the level", 5, preview.length);
		int scroll = intField("scrollX");
		Game.waitUntil(() -> intField("scrollX") > scroll + 20, 10000);
		Game.waitFor(273, 15000);
		assertEquals(207, intField("scrollX"));
		assertFalse(flag("readyToStart"));
		HeroCard[] heroes = GameScene.heroCards;
		assertTrue(heroes[7].isWaiting());
		assertTrue(heroes[8].isWaiting());

		// The tutorial message holds the panel until it is confirmed.
		assertEquals(197, intField("tutorialMsg"));
		Game.press(Game.DOWN);
		assertEquals(0, intField("cursorIndex"));
		step(Game.FIRE, () -> !PlayerData.tutorialEnabled);
		Game.render();

		Game.press('0');
		assertFalse("0 is ignored with an empty bar", flag("readyToStart"));
		step(Game.DOWN, () -> intField("cursorIndex") == 6);
		step(Game.RIGHT, () -> intField("cursorIndex") == 7);
		Game.press(Game.FIRE);
		assertEquals("an unusable card is not picked", 0, intField("selectedCount"));
		step(Game.LEFT, () -> intField("cursorIndex") == 6);
		pick(1);
		step(Game.UP, () -> intField("cursorIndex") == 0);
		pick(2);
		for (int count = 3; count <= 5; count++) {
			int cursor = intField("cursorIndex");
			step(Game.RIGHT, () -> intField("cursorIndex") == cursor + 1);
			pick(count);
		}
		Game.press('0');
		assertFalse("0 is ignored until the bar is full", flag("readyToStart"));
		step(Game.RIGHT, () -> intField("cursorIndex") == 4);
		pick(6);
		step(Game.RIGHT, () -> intField("cursorIndex") == 5);
		Game.press(Game.FIRE);
		assertEquals("a full bar takes no more", 6, intField("selectedCount"));
		assertFalse(heroes[5].isReady());
		Game.render();

		step('0', () -> flag("readyToStart"));
		Game.waitFor(274, 15000);
		Game.render();
		assertEquals(6, intField("slotCount"));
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
		step(Game.FIRE, () -> intField("selectedCount") == count);
		int cursor = intField("cursorIndex");
		assertEquals(GameScene.heroCards[cursor].getHeroType(), ((HeroCard[]) scene("cardSlots"))[count - 1].getHeroType());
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

	/**
	 * Opens the adventure entry of the main menu; the first press can be lost while the menu is
	 * still being entered.
	 */
	private static void openAdventure(int screen) throws Exception {
		Game.open(0);
		Game.press(Game.FIRE, screen);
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
		step(Game.UP, () -> ((Integer) scene("pauseSelected")).intValue() == 5);
		Game.press(Game.FIRE, 524);
		Game.press(Game.FIRE, 3);
	}
}

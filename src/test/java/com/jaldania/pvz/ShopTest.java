package com.jaldania.pvz;

import static com.jaldania.pvz.Game.DOWN;
import static com.jaldania.pvz.Game.FIRE;
import static com.jaldania.pvz.Game.LSK;
import static com.jaldania.pvz.Game.UP;
import static com.jaldania.pvz.Game.get;
import static com.jaldania.pvz.Game.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop, opened from the main menu. Coins come from won levels; the tests give the player
 * the coins they need as setup.
 */
public class ShopTest {

	private static Object menu;

	@BeforeClass
	public static void boot() throws Exception {
		Game.toMenu();
		menu = get(Game.loop, "menuScreen");
	}

	@After
	public void backToMenu() throws Exception {
		for (int tries = 0; tries < 4 && Game.screen() != 3; tries++) {
			press(LSK);
		}
	}

	private static int intField(String name) throws Exception {
		return ((Integer) get(menu, name)).intValue();
	}

	private static boolean showsMessage() throws Exception {
		return ((Boolean) get(menu, "showMessage")).booleanValue();
	}

	/**
	 * In the shop: moves the selection to an item (the selection stays from the last visit).
	 */
	private static void select(int item) throws Exception {
		for (int tries = 0; tries < 30 && intField("shopSelect") != item; tries++) {
			int before = intField("shopSelect");
			press(before < item ? DOWN : UP);
			Game.waitUntil(() -> intField("shopSelect") != before, 3000);
		}
		assertEquals(item, intField("shopSelect"));
	}

	/**
	 * Presses Fire and waits until the message banner is shown or hidden.
	 */
	private static void fire(boolean shown) throws Exception {
		press(FIRE);
		Game.waitUntil(() -> showsMessage() == shown, 3000);
	}

	@Test
	public void buyingTakesThePriceUnlocksTheItemAndSavesItThenRefusesItAsBought() throws Exception {
		PlayerData.coins = 750; // setup: the price of item 1 (7 card slots)
		Game.open(3);
		Game.waitFor(25, 3000);
		select(1);
		fire(true);
		assertEquals(144, intField("messageId"));
		assertEquals(0, PlayerData.coins);
		assertEquals(7, PlayerData.maxCards);
		// a card-slot item comes with the smaller ones
		assertTrue(PlayerData.itemsBought[1]);
		assertTrue(PlayerData.itemsBought[0]);
		Game.render();

		// the profile reached the record store: reading it back restores what was bought
		PlayerData.coins = -1;
		PlayerData.maxCards = 6;
		PlayerData.itemsBought[1] = false;
		PlayerData.load();
		assertEquals(0, PlayerData.coins);
		assertEquals(7, PlayerData.maxCards);
		assertTrue(PlayerData.itemsBought[1]);

		fire(false);
		PlayerData.coins = 750;
		fire(true);
		assertEquals(146, intField("messageId"));
		assertEquals(750, PlayerData.coins);
		fire(false);
		press(LSK, 3);
	}

	@Test
	public void tooFewCoinsAreRefusedAndTheNextFireOnlyClearsTheMessage() throws Exception {
		PlayerData.coins = 4999; // setup: one coin short of item 2 (8 card slots)
		Game.open(3);
		Game.waitFor(25, 3000);
		select(2);
		fire(true);
		assertEquals(145, intField("messageId"));
		assertEquals(4999, PlayerData.coins);
		assertFalse(PlayerData.itemsBought[2]);
		assertTrue(PlayerData.maxCards < 8);
		Game.render();
		fire(false);
		assertFalse(PlayerData.itemsBought[2]);
		press(LSK, 3);
	}
}

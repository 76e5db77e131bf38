package com.jaldania.pvz;

import static com.jaldania.pvz.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Challenge mode from the main menu: stages on the pool lawn that keep the heroes and the sun, a
 * loss that records the best stage and starts over, and a new run that clears the saved one.
 */
public class ChallengeTest {

	@BeforeClass
	public static void boot() throws Exception {
		toMenu();
		// In a level, key 9 wins it.
		cheat();
	}

	@Test
	public void stagesKeepTheBoardALossRecordsTheBestStageANewRunClearsTheSavedOne() throws Exception {
		// Setup: the first full pass through the 40 levels opens the challenge.
		PlayerData.cycle = 1;
		int coins = PlayerData.coins;
		open(1);
		waitFor(274, 20000);
		assertTrue(GameScene.challengeMode);
		assertEquals(0, PlayerData.stage);
		assertEquals(1000, get(scene(), "sun"));
		// Rows 2 and 3 are water, and the lawn shows them so.
		assertEquals(2, ((Actor[][]) get(scene(), "cells"))[3][5].kind);
		assertEquals(pixel(Image.createImage("/water.png"), 0, 0), pixel(screenImage(), 150, 240));
		plantOnRow1();
		// Setup: more health than a byte holds, as the wall hero (type 27) has.
		hero(1, 0).setHealth(144);
		press('9', 276);
		assertEquals(1, PlayerData.stage);
		assertEquals(coins + 100, PlayerData.coins);
		render();

		// The next stage starts with the hero where it stood and the sun that was left.
		press(FIRE, 282);
		assertEquals(900, get(scene(), "sun"));
		assertEquals(0, hero(1, 0).getHeroType());
		assertEquals(144, hero(1, 0).getHealth());
		waitFor(274, 20000);
		abandon();

		// With a stage saved, the challenge entry offers to continue or to begin anew; a new run
		// clears the saved one.
		open(1);
		waitFor(22, 3000);
		press(DOWN);
		press(FIRE, 23);
		press(FIRE, 282);
		assertEquals(0, PlayerData.stage);
		assertNull(PlayerData.savedLayout);
		assertEquals(1000, get(scene(), "sun"));
		assertNull(hero(1, 0));
		waitFor(274, 20000);
		plantOnRow1();
		press('9', 276);
		press(FIRE, 282);
		waitFor(274, 20000);

		// Nothing guards rows 0 and 4: a zombie walks past the house on the second stage. The loss
		// records the stage reached and starts the challenge over, and the menu shows the record.
		waitFor(277, 150000);
		assertEquals(1, PlayerData.bestStage);
		assertTrue(GameScene.newRecord);
		assertEquals(0, PlayerData.stage);
		assertNull(PlayerData.savedLayout);
		press('0', 30);
		render();
		press(LSK, 3);
		render();
	}

	@Test
	public void theChallengeStaysShutBeforeTheFirstPass() throws Exception {
		PlayerData.cycle = 0;
		open(1);
		assertEquals(3, screen());
		assertTrue(((Boolean) get(get(loop, "menuScreen"), "showWarning")).booleanValue());
		render();
		press(FIRE);
		assertEquals(3, screen());
		assertFalse(((Boolean) get(get(loop, "menuScreen"), "showWarning")).booleanValue());
	}

	private static Image screenImage() {
		Image image = Image.createImage(240, 320);
		loop.renderGame(image.getGraphics());
		return image;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	private static Object scene() throws Exception {
		return get(loop, "gameScene");
	}

	private static Hero hero(int row, int col) throws Exception {
		return ((Actor[][]) get(scene(), "cells"))[row][col].main;
	}

	/**
	 * From play: takes the first card and plants its hero on row 1, column 0 (ground; row 2, where
	 * the cursor starts, is water).
	 */
	private static void plantOnRow1() throws Exception {
		press(FIRE, 275);
		press(UP);
		assertEquals(1, get(scene(), "cursorRow"));
		press(FIRE, 274);
		assertNotNull(hero(1, 0));
	}

	/**
	 * From play: the pause menu's last entry leaves the level for the main menu.
	 */
	private static void abandon() throws Exception {
		press(LSK, 265);
		press(UP);
		press(FIRE, 524);
		press(FIRE, 3);
	}
}

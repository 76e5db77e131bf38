package com.jaldania.pvz;

import static com.jaldania.pvz.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Levels of every lawn kind load from the level table and start their waves, continued from the
 * main menu.
 */
public class LevelsTest {

	@BeforeClass
	public static void boot() throws Exception {
		toMenu();
	}

	@Test
	public void eachLawnKindLoadsInItsLevelAndTheWavesStart() throws Exception {
		// Level 1-3: rows 0 and 4 are blocked, and the lawn cursor skips them.
		play(2);
		press(FIRE); // the level's tutorial message
		press(FIRE, 275);
		press(UP);
		press(UP);
		assertEquals(1, get(scene(), "cursorRow"));
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(3, get(scene(), "cursorRow"));
		press(LSK, 274);
		wavesStart(2);

		// Level 1-6: the short lawn, whose cursor keeps to the first six columns.
		play(5);
		assertTrue(flag("limitedColumns"));
		press(FIRE, 275);
		press(LEFT);
		assertEquals(5, get(scene(), "cursorCol"));
		press(LSK, 274);
		wavesStart(5);

		// Level 2-10: night with stones, and the conveyor in place of the card bar. Stones fall at
		// random (19% a cell), so a lawn without one is loaded again.
		play(19);
		for (int tries = 0; stones() == 0; tries++) {
			assertTrue(tries < 4);
			leave();
			play(19);
		}
		assertTrue(flag("nightMode"));
		assertEquals(2, NavigationState.music.track);
		assertTrue(flag("hasStones"));
		assertFalse(flag("hasWater"));
		conveyorBrings(19);

		// Level 4-10, the last: night, the pool and the fog, on the conveyor.
		play(39);
		assertTrue(flag("nightMode"));
		assertTrue(flag("hasWater"));
		assertTrue(flag("hasFog"));
		assertEquals(2, cells()[2][0].kind);
		assertEquals(1, cells()[4][0].kind);
		conveyorBrings(39);
	}

	private static Object scene() throws Exception {
		return get(loop, "gameScene");
	}

	private static boolean flag(String name) throws Exception {
		return ((Boolean) get(scene(), name)).booleanValue();
	}

	private static Actor[][] cells() throws Exception {
		return (Actor[][]) get(scene(), "cells");
	}

	private static int stones() throws Exception {
		int stones = 0;
		for (Actor[] row : cells()) {
			for (Actor cell : row) {
				if (cell.kind == 4) {
					stones++;
				}
			}
		}
		return stones;
	}

	/**
	 * From the main menu: continues the adventure at a level, through its intro to play.
	 */
	private static void play(int level) throws Exception {
		// Setup: the level reached.
		PlayerData.levelIndex = level;
		open(0);
		press(FIRE, 282);
		assertArrayEquals(LabelTable.laneTypeTable[LabelTable.levelTable[level][0]], (byte[]) get(scene(), "laneTypes"));
		waitFor(274, 20000);
		render();
	}

	/**
	 * The first spawn row of the level brings its zombie on its row; then back to the menu.
	 */
	private static void wavesStart(int level) throws Exception {
		short[] first = LabelTable.levelSpawns(level)[0];
		waitUntil(() -> ((Zombie[][]) get(scene(), "zombies"))[first[2]][0] != null, 20000);
		assertEquals(first[1], ((Zombie[][]) get(scene(), "zombies"))[first[2]][0].type);
		render();
		leave();
	}

	/**
	 * On a conveyor level the card bar is off, cards of the level group come on the belt and the
	 * waves start.
	 */
	private static void conveyorBrings(int level) throws Exception {
		assertFalse(flag("heroBar"));
		waitUntil(() -> ((Integer) get(scene(), "queueCount")).intValue() > 0, 20000);
		byte type = ((HeroCard[]) get(scene(), "cardSlots"))[0].getHeroType();
		boolean inGroup = false;
		for (byte dropped : LabelTable.dropGroups[level / 10]) {
			inGroup |= dropped == type;
		}
		assertTrue(inGroup);
		wavesStart(level);
	}

	/**
	 * From play: the pause menu's last entry leaves the level for the main menu.
	 */
	private static void leave() throws Exception {
		press(LSK, 265);
		press(UP);
		press(FIRE, 524);
		press(FIRE, 3);
	}
}

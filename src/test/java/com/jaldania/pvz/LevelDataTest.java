package com.jaldania.pvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The rules the level loader (GameScene.loadLevel and updateLevel) relies on, over the 40 levels
 * and the challenge stages of LabelTable.
 */
public class LevelDataTest {

	@Test
	public void everyLevelAndChallengeStageHoldsWhatTheLoaderNeeds() {
		assertEquals(40, HeroData.levelCount);
		assertEquals(40, LabelTable.levelTable.length);
		assertEquals(4, LabelTable.dropGroups.length);
		Set<String> kinds = new HashSet<String>();
		for (int level = 0; level < 40; level++) {
			String at = "level " + level;
			byte[] lanes = LabelTable.laneTypeTable[LabelTable.levelTable[level][0]];
			boolean water = false;
			boolean stoneGround = false;
			for (int row = 0; row < 5; row++) {
				water |= LabelTable.isWaterRow(level, row);
				stoneGround |= lanes[row] == 1;
				if (LabelTable.isBlockedRow(level, row)) {
					kinds.add("blocked rows");
				}
			}
			// The pool's images load by hasWater, its rows draw by isWaterRow; stones fall only on
			// lanes of kind 1.
			assertEquals(at, LabelTable.hasWater(level), water);
			assertTrue(at, !LabelTable.hasStones(level) || stoneGround);
			assertTrue(at, LabelTable.levelTable[level][4] > 0);
			kinds.add(LabelTable.isNight(level) ? "night" : "day");
			if (water)
				kinds.add("water");
			if (LabelTable.hasStones(level))
				kinds.add("stones");
			if (LabelTable.hasFog(level))
				kinds.add("fog");
			if (LabelTable.limitedColumns(level))
				kinds.add("short lawn");
			if (!LabelTable.usesHeroBar(level))
				kinds.add("conveyor");

			// The first pass gives the heroes after the first in heroTable order, later levels coins.
			int reward = level + 1 < HeroData.heroTable.length ? HeroData.heroTable[level + 1][0] : -1;
			assertEquals(at, reward, LabelTable.levelTable[level][2]);
			assertTrue(at, LabelTable.levelTable[level][3] > 0);

			short[][] spawns = LabelTable.levelSpawns(level);
			checkSpawns(at, spawns, lanes);
			for (short flag : LabelTable.flagWaves(level)) {
				assertTrue(at, flag >= 0 && flag <= spawns[spawns.length - 1][0]);
			}
		}
		assertEquals("[blocked rows, conveyor, day, fog, night, short lawn, stones, water]", new TreeSet<String>(kinds).toString());

		for (byte[] group : LabelTable.dropGroups) {
			for (byte hero : group) {
				assertTrue(heroRow(hero) >= 0);
			}
		}
		for (int stage = 0; stage < 30; stage++) {
			checkSpawns("stage " + stage, LabelTable.challengeSpawns(stage), LabelTable.laneTypeTable[2]);
		}
	}

	/**
	 * Rows {time, type, row}: some, sorted by time (the loader stops at the first one still to
	 * come), of at most 16 types (the wave markers' table), each type in the zombie table, each
	 * row open and water for the water types 5 and 6, ground for the others.
	 */
	private static void checkSpawns(String at, short[][] spawns, byte[] lanes) {
		assertTrue(at, spawns.length > 0);
		Set<Short> types = new HashSet<Short>();
		for (int i = 0; i < spawns.length; i++) {
			short[] spawn = spawns[i];
			assertEquals(at, 3, spawn.length);
			assertTrue(at, i == 0 || spawns[i - 1][0] <= spawn[0]);
			assertTrue(at, spawn[1] >= 0 && spawn[1] < HeroData.zombieTable.length);
			types.add(spawn[1]);
			int row = spawn[2];
			assertTrue(at, row >= 0 && row < 5);
			assertFalse(at, lanes[row] == 0);
			boolean waterType = spawn[1] == 5 || spawn[1] == 6;
			assertEquals(at + " row " + row, waterType, lanes[row] == 2);
		}
		assertTrue(at, types.size() <= 16);
	}

	private static int heroRow(byte type) {
		for (int i = 0; i < HeroData.heroTable.length; i++) {
			if (HeroData.heroTable[i][0] == type)
				return i;
		}
		return -1;
	}
}

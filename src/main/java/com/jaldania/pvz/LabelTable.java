package com.jaldania.pvz;

/**
 * The level definitions: 40 levels in four groups of ten. Group 0 is day, group 1 night with
 * stones, group 2 day with a pool, group 3 night with a pool and fog. The last level of each
 * group is a conveyor level, level 5 has the short lawn and levels 0 to 2 have blocked rows.
 */
public class LabelTable {

	/**
	 * One name per level, the number the game shows for it.
	 */
	public static final String[] labels = new String[40];

	/**
	 * Lane kinds by row: 0 blocked ground, 1 ground, 2 water.
	 */
	public static final byte[][] laneTypeTable = {
			{ 0, 0, 1, 0, 0 },
			{ 0, 1, 1, 1, 0 },
			{ 1, 1, 2, 2, 1 },
			{ 1, 1, 1, 1, 1 }, };

	/**
	 * Per level: lane layout, unused, reward hero (-1 none), reward coins, starting sun in
	 * hundreds. The first 22 levels each give the next hero in heroTable order.
	 */
	public static final short[][] levelTable = {
			{ 0, 0, 1, 50, 5 },
			{ 1, 0, 21, 50, 5 },
			{ 1, 0, 2, 50, 5 },
			{ 3, 0, 4, 50, 5 },
			{ 3, 0, 5, 50, 5 },
			{ 3, 0, 11, 50, 5 },
			{ 3, 0, 12, 50, 5 },
			{ 3, 0, 17, 50, 5 },
			{ 3, 0, 16, 50, 5 },
			{ 3, 0, 13, 50, 5 },
			{ 3, 0, 6, 100, 5 },
			{ 3, 0, 10, 100, 5 },
			{ 3, 0, 15, 100, 5 },
			{ 3, 0, 9, 100, 5 },
			{ 3, 0, 7, 100, 5 },
			{ 3, 0, 22, 100, 5 },
			{ 3, 0, 27, 100, 5 },
			{ 3, 0, 18, 100, 5 },
			{ 3, 0, 20, 100, 5 },
			{ 3, 0, 3, 100, 5 },
			{ 2, 0, 19, 150, 5 },
			{ 2, 0, 14, 150, 5 },
			{ 2, 0, -1, 150, 5 },
			{ 2, 0, -1, 150, 5 },
			{ 2, 0, -1, 150, 5 },
			{ 2, 0, -1, 150, 5 },
			{ 2, 0, -1, 150, 5 },
			{ 2, 0, -1, 150, 5 },
			{ 2, 0, -1, 150, 5 },
			{ 2, 0, -1, 150, 5 },
			{ 2, 0, -1, 200, 5 },
			{ 2, 0, -1, 200, 5 },
			{ 2, 0, -1, 200, 5 },
			{ 2, 0, -1, 200, 5 },
			{ 2, 0, -1, 200, 5 },
			{ 2, 0, -1, 200, 5 },
			{ 2, 0, -1, 200, 5 },
			{ 2, 0, -1, 200, 5 },
			{ 2, 0, -1, 200, 5 },
			{ 2, 0, -1, 200, 5 }, };

	/**
	 * Hero types the conveyor brings, by level group.
	 */
	public static final byte[][] dropGroups = {
			{ 0, 21, 2, 4 },
			{ 12, 16, 17, 0 },
			{ 0, 10, 7, 13 },
			{ 14, 18, 10, 0 }, };

	/**
	 * Zombie types by level group; types 5 and 6 go in the water rows.
	 */
	private static final byte[][] zombieGroups = {
			{ 0, 1, 2, 3, 4 },
			{ 0, 1, 2, 4, 7, 8, 9, 12 },
			{ 0, 1, 2, 3, 5, 6, 9, 10, 14 },
			{ 0, 2, 4, 5, 6, 8, 11, 12, 15 }, };

	static {
		for (int level = 0; level < labels.length; level++) {
			labels[level] = (level / 10 + 1) + "-" + (level % 10 + 1);
		}
	}

	private static byte[] lanes(int level) {
		return laneTypeTable[levelTable[level][0]];
	}

	public static boolean isNight(int level) {
		return level / 10 % 2 == 1;
	}

	public static boolean hasWater(int level) {
		return level >= 20;
	}

	public static boolean limitedColumns(int level) {
		return level == 5;
	}

	public static boolean hasStones(int level) {
		return level / 10 == 1;
	}

	public static boolean hasFog(int level) {
		return level / 10 == 3;
	}

	/**
	 * False on the conveyor levels.
	 */
	public static boolean usesHeroBar(int level) {
		return level % 10 != 9;
	}

	public static boolean isWaterRow(int level, int row) {
		return lanes(level)[row] == 2;
	}

	/**
	 * A blocked row, which the cursor skips.
	 */
	public static boolean isBlockedRow(int level, int row) {
		return lanes(level)[row] == 0;
	}

	/**
	 * 3 + level / 2 zombies 6 s apart from 6 s on, then a flag wave of 1 + level / 10 more, with
	 * the boss on the last level.
	 */
	public static short[][] levelSpawns(int level) {
		int count = 3 + level / 2;
		int wave = 1 + level / 10 + (level == 39 ? 1 : 0);
		short[][] spawns = new short[count + wave][];
		for (int i = 0; i < spawns.length; i++) {
			int time = 60 + Math.min(i, count) * 60;
			int type = level == 39 && i == spawns.length - 1 ? 16 : zombieGroups[level / 10][i % zombieGroups[level / 10].length];
			spawns[i] = spawn(time, type, lanes(level), i);
		}
		return spawns;
	}

	/**
	 * On the pool lawn: 5 + 2 * stage zombies 5 s apart from 6 s on, of the types of the group the
	 * stage's number falls in.
	 */
	public static short[][] challengeSpawns(int stage) {
		byte[] types = zombieGroups[Math.min(stage, 3)];
		short[][] spawns = new short[5 + 2 * stage][];
		for (int i = 0; i < spawns.length; i++) {
			spawns[i] = spawn(60 + i * 50, types[i % types.length], laneTypeTable[2], i);
		}
		return spawns;
	}

	/**
	 * The time of the flag wave, the last spawn time.
	 */
	public static short[] flagWaves(int level) {
		short[][] spawns = levelSpawns(level);
		return new short[] { spawns[spawns.length - 1][0] };
	}

	/**
	 * {time, type, row}: the n-th open row of the lane kind the type goes in, types 5 and 6 in
	 * water and the others on ground, or the ground when the lawn has no water.
	 */
	private static short[] spawn(int time, int type, byte[] lanes, int n) {
		boolean water = type == 5 || type == 6;
		int rows = 0;
		int[] open = new int[5];
		for (int row = 0; row < 5; row++) {
			if (lanes[row] != 0 && (lanes[row] == 2) == water) {
				open[rows++] = row;
			}
		}
		if (rows == 0) {
			return spawn(time, 0, lanes, n);
		}
		return new short[] { (short) time, (short) type, (short) open[n % rows] };
	}
}

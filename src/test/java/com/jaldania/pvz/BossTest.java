package com.jaldania.pvz;

import static com.jaldania.pvz.Game.*;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The boss of the last level comes with its last wave, waits 8 s, then either drops as a giant
 * onto a row, where it lands and sends a type 17 zombie down that row, or rises and lands over
 * row 2 to send a zombie of one type down each row; only then can it be hurt, and it dies.
 */
public class BossTest {

	@BeforeClass
	public static void boot() throws Exception {
		toMenu();
	}

	@Test
	public void bossOfTheLastLevelWaitsThenAttacks() throws Exception {
		// Setup: levels 0 to 38 won, every hero open, the tutorial done.
		PlayerData.levelIndex = 39;
		PlayerData.unlockedHeroes = 22;
		PlayerData.tutorialEnabled = false;
		continueAdventure();
		// Level 39 is a conveyor level: OK with the belt still empty picks nothing.
		assertEquals(0, sceneInt("queueCount"));
		press(FIRE);
		assertEquals(274, screen());

		// Setup: the level's clock is moved on to just before its last wave, two minutes of play,
		// from the pause menu, where the clock stands still.
		short[][] spawns = LabelTable.levelSpawns(39);
		press(LSK, 265);
		Field progress = GameScene.class.getDeclaredField("progress");
		progress.setAccessible(true);
		progress.setInt(get(loop, "gameScene"), spawns[spawns.length - 1][0] * 100 - 500);
		press(FIRE, 274);

		waitUntil(() -> boss() != null, 10000);
		Boss boss = boss();
		render();
		assertEquals(0, bossState(boss));
		assertEquals(-140, boss.getY());
		waitUntil(() -> bossState(boss) != 0, 20000);
		List<Zombie> before = zombies();
		if (bossState(boss) == 1) {
			// Giant: it drops onto a row and lands there, sending a type 17 zombie down it.
			int lane = ((Integer) get(boss, "lane")).intValue();
			waitUntil(() -> newcomers(before)[lane] != null && newcomers(before)[lane].type == 17, 5000);
		} else {
			// Attack: it moves into row 2 and lands, sending a zombie of one type down each row.
			assertEquals(2, boss.getRow());
			waitUntil(() -> {
				Zombie[] sent = newcomers(before);
				for (int row = 0; row < 5; row++) {
					if (sent[row] == null || sent[row].type != sent[0].type) {
						return false;
					}
				}
				return true;
			}, 5000);
		}
		render();
		assertEquals(274, screen());

		// Setup: the 1000 hits it takes in these states, dealt at once from the pause menu. It
		// dies: it falls, plays its last sequence, and leaves the lawn.
		press(LSK, 265);
		boss.takeDamage(1000, 0);
		assertEquals(4, bossState(boss));
		press(FIRE, 274);
		waitUntil(() -> boss() == null, 15000);
		assertEquals(5, bossState(boss));
		quitLevel();
	}

	private static Boss boss() throws Exception {
		for (Zombie zombie : zombies()) {
			if (zombie instanceof Boss) {
				return (Boss) zombie;
			}
		}
		return null;
	}

	private static int bossState(Boss boss) throws Exception {
		return ((Byte) get(boss, "state2")).intValue();
	}

	private static List<Zombie> zombies() throws Exception {
		List<Zombie> all = new ArrayList<Zombie>();
		for (Zombie[] row : (Zombie[][]) scene("zombies")) {
			for (Zombie zombie : row) {
				if (zombie != null) {
					all.add(zombie);
				}
			}
		}
		return all;
	}

	/**
	 * By row, a zombie that was not on the lawn before, if any.
	 */
	private static Zombie[] newcomers(List<Zombie> before) throws Exception {
		Zombie[] found = new Zombie[5];
		Zombie[][] rows = (Zombie[][]) scene("zombies");
		for (int row = 0; row < 5; row++) {
			for (Zombie zombie : rows[row]) {
				if (zombie != null && !(zombie instanceof Boss) && !before.contains(zombie)) {
					found[row] = zombie;
				}
			}
		}
		return found;
	}
}

package com.jaldania.pvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The boss of the last level: it comes with the last wave (138 s), waits 8 s, then either drops
 * as a giant onto a row, where it lands and sends a type 17 zombie down that row, or rises and
 * lands over row 2 to send a zombie down each row. The player has to hold the lawn that long: the
 * test plants the shooters the belt brings in row 4, where the most zombies come; the mowers do
 * the rest.
 */
public class BossTest {

	@BeforeClass
	public static void boot() throws Exception {
		Game.toMenu();
	}

	@Test
	public void bossOfTheLastLevelWaitsThenAttacks() throws Exception {
		// Setup: levels 0 to 38 won, every hero open, the tutorial done, the mowers bought.
		PlayerData.levelIndex = 39;
		PlayerData.unlockedHeroes = 22;
		PlayerData.tutorialEnabled = false;
		PlayerData.extraUnlocked = true;
		Game.open(0);
		Game.press(Game.FIRE, 22);
		Game.press(Game.FIRE, 282);
		// Level 39 is a conveyor level: no card panel, cards come on the belt every 5 s. OK with
		// the belt still empty picks nothing.
		Game.waitFor(274, 30000);
		assertEquals(0, intField("queueCount"));
		Game.press(Game.FIRE);
		assertEquals(274, Game.screen());

		// The belt brings its cards at random; where they fall short the lawn falls before the boss
		// comes, and the level is retried (at most twice more).
		Boss boss;
		for (int attempt = 1; (boss = holdUntilBoss()) == null; attempt++) {
			assertTrue("the lawn fell before the boss came, " + attempt + " times", attempt < 3);
			Game.waitFor(30, 10000);
			Game.press(Game.FIRE, 282);
			Game.waitFor(274, 30000);
		}
		Game.render();
		assertEquals(0, bossState(boss));
		assertEquals(-140, boss.getY());
		Boss theBoss = boss;
		Game.waitUntil(() -> bossState(theBoss) != 0, 20000);
		List<Zombie> before = zombies();
		if (bossState(boss) == 1) {
			// Giant: it drops onto a row and lands there, sending a type 17 zombie down it.
			int lane = ((Integer) Game.get(boss, "lane")).intValue();
			Game.waitUntil(() -> newcomers(before)[lane] != null && newcomers(before)[lane].type == 17, 5000);
		} else {
			// Attack: it moves into row 2 and lands, sending a zombie of one type down each row.
			assertEquals(2, boss.getRow());
			Game.waitUntil(() -> {
				Zombie[] sent = newcomers(before);
				for (int row = 0; row < 5; row++) {
					if (sent[row] == null || sent[row].type != sent[0].type) {
						return false;
					}
				}
				return true;
			}, 5000);
		}
		Game.render();
		assertEquals(274, Game.screen());
	}

	/**
	 * Plants the first card on the belt: shooters (heroes 0 and 14) in the first empty cell of row
	 * 4, the water base (10) in row 3, the fog clearer (18) in row 0; with that row full, waits.
	 */
	private static void defend() throws Exception {
		if (intField("queueCount") == 0) {
			Thread.sleep(300);
			return;
		}
		selectSlot(0);
		int[][] queue = (int[][]) scene("cardQueue");
		byte type = ((HeroCard[]) scene("cardSlots"))[queue[0][0]].getHeroType();
		int row = type == 0 || type == 14 ? 4 : type == 10 ? 3 : 0;
		int col = 0;
		while (col < 8 && (type == 10 ? cell(row, col).charging : cell(row, col).main) != null) {
			col++;
		}
		if (col == 8) {
			Thread.sleep(300);
			return;
		}
		Game.press(Game.FIRE, 275);
		moveCursor(row, col);
		Game.press(Game.FIRE, 274);
	}

	/**
	 * Plays until the boss is on the lawn (about 140 s) and returns it, or null if the lawn falls.
	 */
	private static Boss holdUntilBoss() throws Exception {
		while (Game.screen() == 274) {
			Boss boss = boss();
			if (boss != null) {
				return boss;
			}
			try {
				defend();
			} catch (AssertionError lost) {
				// a press that waited for 274 or 275 while the lawn fell
				if (Game.screen() == 274 || Game.screen() == 275) {
					throw lost;
				}
			}
		}
		return null;
	}

	private static Boss boss() throws Exception {
		for (Zombie[] row : (Zombie[][]) scene("zombies")) {
			for (Zombie zombie : row) {
				if (zombie instanceof Boss) {
					return (Boss) zombie;
				}
			}
		}
		return null;
	}

	private static int bossState(Boss boss) throws Exception {
		return ((Byte) Game.get(boss, "state2")).intValue();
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

	private static void moveCursor(int row, int col) throws Exception {
		while (intField("cursorRow") != row) {
			int from = intField("cursorRow");
			step(from < row ? Game.DOWN : Game.UP, () -> intField("cursorRow") != from);
		}
		while (intField("cursorCol") != col) {
			int from = intField("cursorCol");
			step(from < col ? Game.RIGHT : Game.LEFT, () -> intField("cursorCol") != from);
		}
	}

	private static void selectSlot(int slot) throws Exception {
		while (((Byte) scene("selectedSlot")).intValue() != slot) {
			int from = ((Byte) scene("selectedSlot")).intValue();
			step(from < slot ? Game.RIGHT : Game.LEFT, () -> ((Byte) scene("selectedSlot")).intValue() != from);
		}
	}

	private static Actor cell(int row, int col) throws Exception {
		return ((Actor[][]) scene("cells"))[row][col];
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
}

package com.jaldania.pvz;

import static com.jaldania.pvz.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing a level (274 choose a card, 275 place it): planting, the refusals the code checks, sun,
 * and zombies that walk in, get shot, eat and die.
 */
public class PlayTest {

	@BeforeClass
	public static void boot() throws Exception {
		Game.toMenu();
	}

	@Test
	public void firstLevelHeroesShootTheZombiesThatWalkInAndEatThem() throws Exception {
		// Setup: a new profile (the other test turns the tutorial off and buys an item card).
		PlayerData.levelIndex = 0;
		PlayerData.tutorialEnabled = true;
		PlayerData.unlockedSlots[0] = false;
		openAdventure(270);
		while (Game.screen() == 270) {
			Game.press('0');
		}
		Game.waitFor(274, 20000);

		// The tutorial freezes the level until its messages are confirmed.
		assertEquals(189, sceneInt("tutorialMsg"));
		Thread.sleep(500);
		assertEquals(0, sceneInt("progress"));
		step(Game.FIRE, () -> sceneInt("tutorialMsg") == 190);
		step(Game.FIRE, () -> !sceneFlag("showingTutorial"));
		Game.press(Game.FIRE, 275);
		step(Game.FIRE, () -> !sceneFlag("showingTutorial"));

		// Only row 2 is open on this lawn: the cursor does not move onto the others.
		Game.press(Game.UP);
		Game.press(Game.DOWN);
		assertEquals(2, sceneInt("cursorRow"));
		step(Game.LEFT, () -> sceneInt("cursorCol") == 7);
		Game.render();
		Game.press(Game.FIRE, 274);
		Hero first = cell(2, 7).main;
		assertEquals(0, first.getHeroType());
		assertEquals(400, sceneInt("sun"));
		step(Game.FIRE, () -> !sceneFlag("showingTutorial"));
		Game.render();

		step(Game.FIRE, () -> sceneInt("bannerText") == 160);
		assertEquals(274, Game.screen());

		// The first zombie comes after about 6 s in row 2, the only spawn row, and eats the hero
		// in the last column while it shoots.
		Game.waitUntil(() -> zombies(2)[0] != null, 15000);
		Zombie zombie = zombies(2)[0];
		Game.waitUntil(() -> zombie.health < 12, 15000);
		Game.waitUntil(() -> first.getHealth() < 5, 15000);
		for (int row = 0; row < 5; row++) {
			for (int slot = 0; row != 2 && slot < 40; slot++) {
				assertNull(zombies(row)[slot]);
			}
		}
		Game.render();

		// A second hero at the other end shoots the zombie dead.
		HeroCard card = ((HeroCard[]) scene("cardSlots"))[0];
		Game.waitUntil(() -> !card.isCharging(), 15000);
		Game.press(Game.FIRE, 275);
		step(Game.RIGHT, () -> sceneInt("cursorCol") == 0);
		Game.press(Game.FIRE, 274);
		assertEquals(0, cell(2, 0).main.getHeroType());
		Game.waitUntil(() -> zombie.health <= 0, 60000);
		Game.waitUntil(() -> !inPool(2, zombie), 15000);
		Game.render();
		quitLevel();
	}

	@Test
	public void plantingIsRefusedOrConfirmedAndSunPlantsGiveSun() throws Exception {
		// Setup: levels 0 to 19 won (21 heroes open), tutorial done, the first item card (shop
		// item 5) bought. Level 20 is the pool lawn: rows 2 and 3 are water.
		PlayerData.levelIndex = 20;
		PlayerData.unlockedHeroes = 21;
		PlayerData.tutorialEnabled = false;
		PlayerData.unlockedSlots[0] = true;
		openAdventure(22);
		Game.press(Game.FIRE, 282);
		Game.waitFor(273, 15000);
		// The bar: the item card (cost 500), then heroes 0, 1, 21, 2, 4 (100, 50, 125, 50, 175).
		step(Game.UP, () -> sceneInt("cursorIndex") == 24);
		step(Game.FIRE, () -> sceneInt("selectedCount") == 1);
		step(Game.DOWN, () -> sceneInt("cursorIndex") == 0);
		for (int count = 2; count <= 6; count++) {
			int picked = count;
			step(Game.FIRE, () -> sceneInt("selectedCount") == picked);
			if (count < 6) {
				step(Game.RIGHT, () -> sceneInt("cursorIndex") == picked - 1);
			}
		}
		step('0', () -> sceneFlag("readyToStart"));
		Game.waitFor(274, 15000);
		HeroCard[] bar = (HeroCard[]) scene("cardSlots");
		assertTrue(bar[0].isUnit());
		assertEquals(500, sceneInt("sun"));

		// The item card on a cell without a hero for it, then hero 0 on water (the cursor starts
		// on row 2).
		Game.press(Game.FIRE, 275);
		Game.press(Game.FIRE, 274);
		assertEquals("wrong cell", 162, sceneInt("bannerText"));
		assertFalse(bar[0].isCharging());
		selectSlot(1);
		Game.press(Game.FIRE, 275);
		Game.press(Game.FIRE, 274);
		assertEquals("wrong cell", 162, sceneInt("bannerText"));
		assertNull(cell(2, 0).main);
		assertEquals(500, sceneInt("sun"));
		assertFalse(bar[1].isCharging());

		selectSlot(5);
		Game.press(Game.FIRE, 275);
		step(Game.UP, () -> sceneInt("cursorRow") == 1);
		Game.press(Game.FIRE, 274);
		assertEquals(4, cell(1, 0).main.getHeroType());
		assertEquals(325, sceneInt("sun"));
		step(Game.FIRE, () -> sceneInt("bannerText") == 160);

		// An occupied cell asks first: back keeps the hero, the right soft key replaces it.
		selectSlot(4);
		Game.press(Game.FIRE, 275);
		step(Game.FIRE, () -> sceneFlag("placingHero"));
		Game.render();
		step(Game.LSK, () -> !sceneFlag("placingHero"));
		assertEquals(275, Game.screen());
		assertEquals(4, cell(1, 0).main.getHeroType());
		assertEquals(325, sceneInt("sun"));
		step(Game.FIRE, () -> sceneFlag("placingHero"));
		Game.press(Game.RSK, 274);
		assertEquals(2, cell(1, 0).main.getHeroType());
		assertEquals(275, sceneInt("sun"));

		// Hero 1 gives 25 sun after about 8 s.
		selectSlot(2);
		Game.press(Game.FIRE, 275);
		step(Game.UP, () -> sceneInt("cursorRow") == 0);
		Game.press(Game.FIRE, 274);
		assertEquals(1, cell(0, 0).main.getHeroType());
		assertEquals(225, sceneInt("sun"));
		selectSlot(3);
		Game.press(Game.FIRE, 275);
		step(Game.RIGHT, () -> sceneInt("cursorCol") == 1);
		Game.press(Game.FIRE, 274);
		assertEquals(100, sceneInt("sun"));
		Game.waitUntil(() -> sceneInt("sun") == 125, 20000);

		// Hero 4 costs 175: once recharged it is refused for want of sun.
		Game.waitUntil(() -> !bar[5].isCharging(), 15000);
		selectSlot(5);
		step(Game.FIRE, () -> sceneInt("bannerText") == 159);
		assertEquals(274, Game.screen());
		Game.render();
		quitLevel();
	}

	@Test
	public void conveyorCardsReplaceHeroesAndHeroesAimAtTheRowsTheyReach() throws Exception {
		// Setup: levels 0 to 8 won, tutorial done. Level 9 is a conveyor level; its first zombie
		// comes in row 0 after 6 s, the next ones in rows 1 and 2 at 12 s and 18 s. From the pause
		// menu a width shooter (type 13) goes on row 2, column 0, a hypno hero (type 5) on row 0,
		// column 7.
		PlayerData.levelIndex = 9;
		PlayerData.unlockedHeroes = 10;
		PlayerData.tutorialEnabled = false;
		continueAdventure();
		press(LSK, 265);
		GameScene scene = (GameScene) get(loop, "gameScene");
		Hero shooter = new Hero(scene, cell(2, 0), (byte) 13, 2, 0, 14, 2 * 40 + 33);
		cell(2, 0).attach(shooter);
		Hero hypno = new Hero(scene, cell(0, 7), (byte) 5, 0, 7, 7 * 29 + 14, 33);
		cell(0, 7).attach(hypno);
		press(FIRE, 274);

		// The hypno hero grabs the first zombie, goes where it stood and is gone; the zombie steps
		// into row 1.
		waitUntil(() -> cell(0, 7).main == null, 15000);
		assertTrue(hypno.getX() > 200);
		waitUntil(() -> zombies(1)[0] != null, 2000);
		Zombie zombie = zombies(1)[0];

		// The width shooter's own row is empty: it shoots for the zombie in the row beside it.
		waitUntil(() -> zombie.health < 12, 8000);
		assertNull(zombies(2)[0]);

		// A dying zombie hit again is not killed a second time.
		press(LSK, 265);
		zombie.takeDamage(zombie.health, 2);
		zombie.takeDamage(1, 0);
		assertFalse(((Boolean) get(zombie, "flying")).booleanValue());
		press(FIRE, 274);

		// Two cards on the belt: the first goes on column 1, the next one replaces the shooter.
		waitUntil(() -> sceneInt("queueCount") >= 2, 15000);
		press(FIRE, 275);
		step(RIGHT, () -> sceneInt("cursorCol") == 1);
		press(FIRE, 274);
		int[][] queue = (int[][]) scene("cardQueue");
		byte next = ((HeroCard[]) scene("cardSlots"))[queue[0][0]].getHeroType();
		int queued = sceneInt("queueCount");
		press(FIRE, 275);
		step(LEFT, () -> sceneInt("cursorCol") == 0);
		step(FIRE, () -> sceneFlag("placingHero"));
		press(RSK, 274);
		assertEquals(next, cell(2, 0).main.getHeroType());
		assertEquals(queued - 1, sceneInt("queueCount"));
		render();
		quitLevel();
	}

	private static Zombie[] zombies(int row) throws Exception {
		return ((Zombie[][]) scene("zombies"))[row];
	}

	private static boolean inPool(int row, Zombie zombie) throws Exception {
		for (Zombie z : zombies(row)) {
			if (z == zombie) {
				return true;
			}
		}
		return false;
	}

}

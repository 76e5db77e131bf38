package com.jaldania.pvz;

import static com.jaldania.pvz.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starting the adventure from the main menu: a new profile plays the story scene (270), which
 * ends at the first level's intro; a started one goes to the continue/restart panel (22), where
 * restarting asks for confirmation (23).
 */
public class AdventureStartTest {

	@BeforeClass
	public static void boot() throws Exception {
		Game.toMenu();
	}

	@Test
	public void newProfileSeesTheStoryThatEndsAtTheFirstLevel() throws Exception {
		assertEquals("a new profile", 0, PlayerData.levelIndex);
		openAdventure(270);
		Game.render();
		// The script runs on its own: its rows are timed 0 s, 3 s, 6 s...
		Game.waitUntil(() -> scriptStep() >= 2, 10000);
		// Key 0 fires the next row at once; the last row ends the scene.
		while (Game.screen() == 270) {
			int before = scriptStep();
			Game.press('0');
			assertTrue("one row a press", scriptStep() <= before + 1);
		}
		assertEquals(282, Game.screen());
		assertEquals(0, PlayerData.levelIndex);
		assertEquals(1, PlayerData.unlockedHeroes);
		// Level 0 fills its bar with the one hero and starts.
		Game.waitFor(274, 20000);
		Game.render();
		assertEquals(0, ((HeroCard[]) scene("cardSlots"))[0].getHeroType());
		assertEquals(1, scene("slotCount"));
		quitLevel();
	}

	@Test
	public void startedProfileContinuesOrRestartsAfterConfirmation() throws Exception {
		// Setup: a profile that has won the first three levels.
		PlayerData.levelIndex = 3;
		PlayerData.unlockedHeroes = 4;
		openAdventure(22);
		Game.render();
		assertEquals("continue is offered first", 1, Game.get(menu(), "tabIndex"));
		Game.press(Game.FIRE, 282);
		assertEquals(3, PlayerData.levelIndex);
		Game.waitFor(274, 20000);
		quitLevel();

		openAdventure(22);
		step(Game.UP, () -> Game.get(menu(), "tabIndex").equals(0));
		Game.press(Game.FIRE, 23);
		Game.render();
		// Back at the confirmation keeps the profile.
		Game.press(Game.LSK, 22);
		assertEquals(3, PlayerData.levelIndex);
		Game.press(Game.FIRE, 23);
		Game.press(Game.FIRE, 270);
		while (Game.screen() == 270) {
			Game.press('0');
		}
		Game.waitFor(282, 3000);
		assertEquals(0, PlayerData.levelIndex);
		Game.waitFor(274, 20000);
		quitLevel();
	}

	private static int scriptStep() throws Exception {
		return ((Integer) scene("scriptStep")).intValue();
	}

	private static Object menu() throws Exception {
		return Game.get(Game.loop, "menuScreen");
	}

}

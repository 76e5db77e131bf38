package com.jaldania.pvz;

import static com.jaldania.pvz.Game.LEFT;
import static com.jaldania.pvz.Game.LSK;
import static com.jaldania.pvz.Game.RIGHT;
import static com.jaldania.pvz.Game.get;
import static com.jaldania.pvz.Game.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A game started with sound off at the prompt, and the options page's volume.
 */
public class OptionsTest {

	private static int volumeAtMenu, trackAtMenu;
	private static Object playerAtMenu;

	@BeforeClass
	public static void bootWithSoundOff() throws Exception {
		Game.start();
		press(LSK, 3);
		volumeAtMenu = NavigationState.volume;
		trackAtMenu = NavigationState.music.track;
		playerAtMenu = get(NavigationState.music, "player");
	}

	/**
	 * Presses Left or Right on the options page until the volume is the one given.
	 */
	private static void step(int keyCode, int volume) throws Exception {
		for (int tries = 0; tries < 3 && NavigationState.volume != volume; tries++) {
			press(keyCode);
			long end = System.currentTimeMillis() + 1500;
			while (NavigationState.volume != volume && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		}
		assertEquals(volume, NavigationState.volume);
	}

	@Test
	public void leftSoftKeyAtTheSoundPromptTurnsSoundOff() {
		assertEquals(0, volumeAtMenu);
		// the menu asks for its track on entry; with sound off nothing plays
		assertEquals(-1, trackAtMenu);
		assertNull(playerAtMenu);
	}

	@Test
	public void leftAndRightSetTheVolumeFrom0To4AndMusicStopsAt0() throws Exception {
		Game.open(2);
		Game.waitFor(4, 3000);
		assertEquals(0, NavigationState.volume);
		step(RIGHT, 1);
		assertEquals(0, NavigationState.music.track);
		step(RIGHT, 2);
		step(RIGHT, 3);
		step(RIGHT, 4);
		Game.render();
		press(RIGHT);
		assertEquals(4, NavigationState.volume);
		step(LEFT, 3);
		step(LEFT, 2);
		step(LEFT, 1);
		assertEquals(0, NavigationState.music.track);
		step(LEFT, 0);
		assertEquals(-1, NavigationState.music.track);
		Game.render();
		press(LEFT);
		assertEquals(0, NavigationState.volume);
		press(LSK, 3);
	}
}

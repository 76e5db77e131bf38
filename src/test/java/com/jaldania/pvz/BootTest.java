/*
 * Boots the game on its own thread and polls the loop's screen until the sound prompt (2), logging
 * each screen change and when screen 13 first shows. It then checks that the splash lasted about
 * two seconds, and that the right soft key reaches the menu with sound on.
 */
package com.jaldania.pvz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

	@Test
	public void startsThroughSplashAndLoadingToTheSoundPromptThenTheMenu() throws Exception {
		long started = System.currentTimeMillis();
		Thread boot = new Thread() {
			public void run() {
				try {
					Game.start();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		boot.start();
		// Game.loop is only set once start has gone past Headless.main, so screen() would fail on
		// null before this.
		Game.waitUntil(new Game.Condition() {
			public boolean holds() {
				return Game.loop != null;
			}
		}, 10000);
		StringBuffer screens = new StringBuffer();
		int last = -1;
		long splashEnd = 0;
		while (Game.screen() != 2) {
			if (Game.screen() != last) {
				last = Game.screen();
				screens.append(last).append(' ');
				if (last == 13)
					splashEnd = System.currentTimeMillis();
			}
			Thread.sleep(5);
		}
		// Waits for start's own wait on screen 2 to finish.
		boot.join();
		assertEquals("1 13 ", screens.toString());
		assertTrue("the splash shows for about two seconds", splashEnd - started >= 1900);
		Game.render();
		Game.press(Game.RSK, 3);
		Game.render();
		assertEquals(2, NavigationState.volume);
		assertEquals(0, NavigationState.music.track);
	}
}

package com.jaldania.pvz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {

	@Test
	public void startsThroughSplashAndLoadingToTheSoundPromptThenTheMenu() throws Exception {
		Game.start();
		Game.render();
		Game.press(Game.RSK, 3);
		Game.render();
		assertEquals(2, NavigationState.depth);
	}
}

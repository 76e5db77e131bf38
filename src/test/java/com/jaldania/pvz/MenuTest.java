package com.jaldania.pvz;

import static com.jaldania.pvz.Game.DOWN;
import static com.jaldania.pvz.Game.FIRE;
import static com.jaldania.pvz.Game.LSK;
import static com.jaldania.pvz.Game.UP;
import static com.jaldania.pvz.Game.get;
import static com.jaldania.pvz.Game.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.jaldania.text.TextRenderer;

import javax.microedition.lcdui.Font;

/**
 * The main menu's wheel and the pages it opens that only show things: help, about and the
 * galleries. Each test starts and ends on the main menu.
 */
public class MenuTest {

	private static Object menu;

	@BeforeClass
	public static void boot() throws Exception {
		Game.toMenu();
		menu = get(Game.loop, "menuScreen");
	}

	private static int intField(String name) throws Exception {
		return ((Integer) get(menu, name)).intValue();
	}

	private static boolean flag(String name) throws Exception {
		return ((Boolean) get(menu, name)).booleanValue();
	}

	private static void keyDown(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	private static void keyUp(int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(3 * Game.FRAME);
	}

	/**
	 * Presses a key until the named int field of the menu changes; returns its new value.
	 */
	private static int pressUntilChanged(int keyCode, String field) throws Exception {
		int before = intField(field);
		for (int tries = 0; tries < 3; tries++) {
			press(keyCode);
			long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end) {
				if (intField(field) != before)
					return intField(field);
				Thread.sleep(20);
			}
		}
		throw new AssertionError(field + " stayed " + before);
	}

	private static void keys(String digits) throws InterruptedException {
		for (char c : digits.toCharArray()) {
			press(c);
		}
	}

	/**
	 * On a scrolling page: holding Down scrolls, to the end of the text and no further; holding
	 * Up scrolls back to the top.
	 */
	private static void assertScrolls(String limitField) throws Exception {
		Game.render();
		int max = intField(limitField) - 150;
		assertTrue("lines to scroll: " + max, max > 0);
		keyDown(DOWN);
		Game.waitUntil(() -> intField("scrollY") >= max, 20000);
		Thread.sleep(10 * Game.FRAME);
		keyUp(DOWN);
		int y = intField("scrollY");
		assertTrue("stopped at " + y + " of " + max, y < max + 10);
		Game.render();
		keyDown(UP);
		Game.waitUntil(() -> intField("scrollY") == 0, 20000);
		Thread.sleep(5 * Game.FRAME);
		keyUp(UP);
		assertEquals(0, intField("scrollY"));
	}

	@After
	public void backToMenu() throws Exception {
		for (int tries = 0; tries < 4 && Game.screen() != 3; tries++) {
			press(LSK);
		}
	}

	@Test
	public void wheelTurnsThroughItsEightEntriesBothWays() throws Exception {
		int start = intField("wheelIndex");
		for (int i = 1; i <= 8; i++) {
			Game.turn(DOWN);
			assertEquals((start + i) % 8, intField("wheelIndex"));
		}
		Game.render();
		Game.turn(UP);
		assertEquals((start + 7) % 8, intField("wheelIndex"));
		Game.turn(UP);
		assertEquals((start + 6) % 8, intField("wheelIndex"));
		assertEquals(3, Game.screen());
	}

	@Test
	public void lockedChallengeShowsItsWarningAndTheNextFireOnlyClearsIt() throws Exception {
		assertEquals(0, PlayerData.cycle);
		Game.open(1);
		Game.waitUntil(() -> flag("showWarning"), 3000);
		Game.render();
		assertEquals(3, Game.screen());
		press(FIRE);
		Game.waitUntil(() -> !flag("showWarning"), 3000);
		assertEquals(3, Game.screen());
	}

	@Test
	public void helpScrollsToTheEndOfItsText() throws Exception {
		Game.open(5);
		Game.waitFor(5, 3000);
		assertScrolls("scrollLimit1");
		press(LSK, 3);
	}

	@Test
	public void helpKeySequenceTogglesCheatModeAndAnyOtherKeyRestartsIt() throws Exception {
		Game.open(5);
		Game.waitFor(5, 3000);
		boolean before = MenuScreen.cheatMode;
		keys("159");
		assertEquals(3, intField("cheatIndex"));
		// a wrong key restarts the sequence
		press('0');
		assertEquals(0, intField("cheatIndex"));
		keys("6357");
		assertEquals(before, MenuScreen.cheatMode);
		keys("1596357");
		assertEquals(!before, MenuScreen.cheatMode);
		assertEquals(0, intField("cheatIndex"));
		Game.render();
		keys("1596357");
		assertEquals(before, MenuScreen.cheatMode);
		press(LSK, 3);
	}

	@Test
	public void aboutScrollsToTheEndOfItsText() throws Exception {
		Game.open(6);
		Game.waitFor(6, 3000);
		assertScrolls("scrollLimit2");
		press(LSK, 3);
	}

	@Test
	public void galleriesMoveWithUpAndDownAndShowTheChosenEntry() throws Exception {
		Game.open(4);
		Game.waitFor(24, 3000);
		press(FIRE, 28);
		assertEndsOfList(GameScene.heroCards.length);
		// back up: the window follows once the selection passes its middle row
		int last = GameScene.heroCards.length - 1;
		assertEquals(last - 1, pressUntilChanged(UP, "selectedIndex"));
		assertEquals(last - 2, pressUntilChanged(UP, "selectedIndex"));
		assertEquals(last - 4, intField("windowStart"));
		assertEquals(last - 3, pressUntilChanged(UP, "selectedIndex"));
		assertEquals(last - 5, intField("windowStart"));
		Game.render();
		press(LSK, 24);

		press(DOWN);
		Game.waitUntil(() -> intField("modeIndex") == 1, 3000);
		press(FIRE, 29);
		assertEndsOfList(GameScene.zombieRoster.length);
		press(LSK, 24);
		press(LSK, 3);
	}

	/**
	 * On a gallery list, from the top: Down moves the selection, shown at each step, down to the
	 * last entry, where it stops with the five-entry window at the end of the list.
	 */
	private static void assertEndsOfList(int length) throws Exception {
		assertEquals(0, intField("selectedIndex"));
		Game.render();
		for (int i = 1; i < length; i++) {
			assertEquals(i, pressUntilChanged(DOWN, "selectedIndex"));
			Game.render();
		}
		assertEquals(length - 5, intField("windowStart"));
		press(DOWN);
		assertEquals(length - 1, intField("selectedIndex"));
		assertEquals(length - 5, intField("windowStart"));
	}

	/**
	 * The help and about lists rest on layoutScrollBuf: every line fits the list's width and the
	 * lines keep every character but the spaces they break at.
	 */
	@Test
	public void longTextsWrapToTheListWidth() throws Exception {
		short[] text = TextRenderer.loadScrollBuf(1);
		short[] lines = TextRenderer.layoutScrollBuf(text, 160);
		assertTrue(lines[0] > 1);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int end = 0;
		for (int i = 0; i < lines[0]; i++) {
			int s = lines[1 + 2 * i], e = lines[2 + 2 * i];
			assertTrue(s == end || s == end + 1 && text[end] == ' ');
			assertTrue(font.stringWidth(new String(chars(text, s, e))) <= 160);
			end = e;
		}
		assertEquals(text.length, end);
	}

	private static char[] chars(short[] text, int start, int end) {
		char[] c = new char[end - start];
		for (int i = start; i < end; i++)
			c[i - start] = (char) text[i];
		return c;
	}
}

/*
 * Runs the game's menu front end as a set of numbered scenes, with the current scene read from
 * gameState.state. update reads keys for that scene, changes cursor, scroll and Profile fields,
 * and returns the next scene number, or -1 to stay. paint draws the same scene from those fields
 * and does not change scene. enter resets the per-scene scroll and cursor state, and leave frees
 * the main background. Scenes cover the logos, loading, a sound prompt, a rotating main-menu
 * wheel, options, help and about text, mode and level prompts, plant and zombie browsers, a shop
 * and payment prompts.
 */
package com.jaldania.pvz;

import com.jaldania.Payment;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Renderable {
	/**
	 * Scene number of the main-menu wheel. enter loads mainBackground for it, leave frees it, and
	 * paint draws that image instead of the plain fill only in this scene.
	 */
	private static final int SCENE_MAIN = 3;

	private com.jaldania.engine.Engine gameState;
	private Image logoImage;
	/**
	 * Base names of the header images, loaded as name + ".png" into menuImages during loading step
	 * 0. paint uses index 0 for options, 1 for help, 2 for about, 3 for the mode select and both
	 * browsers, and 4 for the shop.
	 */
	private static final String[] SUBMENU_NAMES = new String[] { "options", "help", "about", "pic", "shop" };

	/**
	 * Maps a wheel position (wheelOffset, 0..7) to a menu item id. update switches on the item id
	 * to pick the next scene, and paint maps it to a text label. For example, wheelOffset 3 gives
	 * item 7, which opens scene 25.
	 */
	private static final int[] WHEEL_ORDER = new int[] { 0, 1, 3, 7, 2, 4, 5, 6 };

	/**
	 * The 23 (x, y) offsets added to (176, 138) to place wheel slots. Slot i uses entry 11 - (3 -
	 * i) * 3, shifted by wheelStep, which is 0..2. The centre slot i = 3 therefore rests on entry
	 * 11, (-35, 0), at x 141, y 138. Slots 0 and 6 use entries 0..4 and 18..22, so every index
	 * stays in range.
	 */
	private static final int[][] WHEEL_OFFSETS = new int[][]{
		{55, -35}, {55, -35}, {55, -35}, {55, -35}, {27, -35}, {0, -35}, {-10, -30}, {-15, -25}, {-20, -20}, {-25, -15}, {-30, -10}, {-35, 0}, {-30, 10}, {-25, 15}, {-20, 20}, {-15, 25}, {-10, 30}, {0, 35}, {27, 35}, {55, 35}, {55, 35}, {55, 35}, {55, 35}
	};

	private Image[] menuImages;
	/**
	 * Frame drawn around the selected card in the plant and zombie browsers.
	 */
	private Image picBoxImage;
	// loading step
	private int initStep;
	/**
	 * Milliseconds accumulated in scenes 0 and 1. It is reset when the first logo is swapped for
	 * the second.
	 */
	private long elapsedTime = 0L;
	/**
	 * Loaded in enter(SCENE_MAIN) when it is null, and set to null in leave(SCENE_MAIN).
	 */
	private Image mainBackground;
	// coin icon animation
	public static com.jaldania.engine.Animation coinAnim;
	// selection marker animation
	public static com.jaldania.engine.Animation effectAnim;
	// volume level indicator
	private com.jaldania.engine.Animation volumeAnim;

	/*-------------------- main menu --------------------*/
	private Image menuItemImage;
	// current index of menu item to be displayed in the center
	private int wheelOffset;
	// 0/1 choice on the start screen of a mode
	private int selectedOption;
	// 0 : plants, 1 : zombies
	private int selectedMode;
	// time accumulated for the wheel animation
	private int wheelTimer;
	// animation is running if this flag is true
	private boolean wheelSpinning;
	// animation direction flag
	private boolean wheelClockwise;
	// determines the animation frame of icons
	private int wheelStep = 0;
	// bounce offset of the arrows
	private int bounceFrame;
	// true while the locked mini-games prompt is shown
	private boolean showLocked;
	/*-------------------- end --------------------*/

	/*-------------------- help / about --------------------*/
	// help text and its line offsets
	private short[] helpText;
	/**
	 * Layout from TextBank.wrap: entry 0 is the line count, followed by the start offset of each
	 * line.
	 */
	private short[] helpLines;
	// line count and content height of the help text
	private int helpLineCount;
	/**
	 * Stays 0 until the first help paint loads the text. Until then update cannot scroll the help
	 * text down.
	 */
	private int helpHeight;
	// scroll offset of the help and about text
	private int scrollY;

	// about text and its line offsets
	private short[] aboutText;
	private short[] aboutLines;
	private int aboutLineCount;
	private int aboutHeight;
	/*-------------------- end --------------------*/

	// toggles every frame to blink the medal count
	private boolean blinkOn;
	// index of current specimen to be viewed
	private int submenuCursor;
	// top of list
	private int submenuTop;

	/*-------------------- payment --------------------*/
	// screen the coin purchase returns to: 0 : 38, 1 : 25, 2 : 543
	private static int purchaseReturn;
	// 0 : asking, 2 : result shown
	private static int confirmState;
	// message shown after a payment attempt
	private int resultCode;
	/*-------------------- end --------------------*/

	/*-------------------- shop --------------------*/
	// item id, name text, second text, price
	public static final int[][] LEVEL_TABLE = new int[][] {
		{ 0, 28, 29, 200, 0 },
		{ 1, 30, 31, 750, 0 },
		{ 2, 32, 33, 8000, 0 },
		{ 3, 34, 35, 30000, 0 },
		{ 4, 36, 37, 100000, 0 },
		{ 5, 38, 39, 50000, 0 },
		{ 6, 48, 49, 30000, 0 },
		{ 7, 40, 41, 20000, 0 },
		{ 8, 42, 43, 20000, 0 },
		{ 9, 44, 45, 30000, 0 },
		{ 10, 46, 47, 200000, 0 },
		{ 11, 50, 51, 200000, 0 },
	};

	/**
	 * Row of LEVEL_TABLE under the cursor, kept within 0..11 by update. This field and levelScroll
	 * are not reset in enter, so the shop reopens at the same row.
	 */
	private int levelCursor;
	/**
	 * First of the three shop rows shown. update keeps it within 0..LEVEL_TABLE.length - 3, so
	 * drawLevelSelect can read rows levelScroll to levelScroll + 2.
	 */
	private int levelScroll;
	private boolean showPurchaseMessage;
	/**
	 * Text id passed to Hud.drawMessage while showPurchaseMessage is set.
	 */
	private int messageId;
	/*-------------------- end --------------------*/

	// scroll offset of the payment text
	private int textScroll;
	/**
	 * Set from the height that Hud.drawText returns during paint. The scroll limits in update for
	 * scenes 36, 37 and 38 use the value from the most recent paint.
	 */
	private int textHeight;
	/**
	 * Asked to make a payment in scenes 36 and 37. pay() returning true counts as success.
	 */
	private Payment payment;

	// key sequence that toggles cheat mode
	private static final int[] CHEAT_CODE = new int[] { 4, 64, 1024, 128, 16, 64, 256 };

	// number of keys matched by the user
	private int cheatIndex = 0;
	/**
	 * When set, the shop skips both the coin check and the deduction, and the help screen shows a
	 * label.
	 */
	public static boolean cheatMode;

	/**
	 * The splash image loaded here is what scene 0 shows. update for scene 0 later replaces it
	 * with the second logo.
	 */
	public MenuScreen(com.jaldania.engine.Engine gameState) {
		this.gameState = gameState;
		this.logoImage = com.jaldania.engine.ImageLoader.load("splash.png");
		this.payment = new Payment(gameState.midlet);
	}

	private void drawScrollList(Graphics g, short[] text, short[] lines, int lineCount, int contentHeight) {
		// border of list
		Hud.drawPanel(g, 10, 40, 156, 140);
		// section of list
		g.setClip(20, 50, 136, 120);
		int y = 50 - scrollY;
		for (int i = 0; i < lineCount; i++) {
			if (y + 14 > 50) {
				if (y > 170) {
					// the remaining lines are below the visible area
					break;
				}
				// lines[0] holds the line count, and line i spans lines[2i + 1] to
				// lines[2i + 2], so the array needs 2 * lineCount + 1 entries.
				com.jaldania.text.TextBank.drawSegment(
					g,
					text,
					20,
					y,
					lines[(i << 1) + 1], // offset of current string
					lines[(i << 1) + 2], // offset of next string
					0
				);
			}
			y += 16;
		}
		// Restores the full 176 by 208 clip so the arrows and soft keys drawn afterwards are not
		// cut off.
		g.setClip(0, 0, 176, 208);
		if (scrollY > 0) {
			Hud.drawArrow(g, (byte) 0, 68, 190, 17);
		}
		// 120 is the clip height. With 10 lines, contentHeight is 160, so the down arrow stays
		// until scrollY reaches 40.
		if (scrollY < contentHeight - 120) {
			Hud.drawArrow(g, (byte) 1, 108, 190, 17);
		}
	}

	/**
	 * Draws three shop rows, 40 pixels apart from y 53, starting at levelScroll. The selection
	 * marker goes on the row equal to levelCursor, and any pending purchase message is drawn over
	 * the list.
	 */
	private void drawLevelSelect(Graphics g) {
		com.jaldania.engine.GraphicsUtil.drawImage(g, menuImages[4], 132, 15, 17);
		coinAnim.draw(g, 40, 28);

		Hud.drawNumber(g, Profile.coins, 60, 23, 0, (byte) 2);

		// 3 items at a time
		for (int i = 0; i < 3; i++) {
			Hud.drawPanel(g, 10, 53 + i * 40, 156, 35);
			// item name
			com.jaldania.text.TextBank.drawString(g, LEVEL_TABLE[levelScroll + i][1], 50, 53 + i * 40 + 17, 6);
			// display price
			Hud.drawNumber(g, LEVEL_TABLE[levelScroll + i][3], 150, 53 + i * 40 + 14, 24, (byte) 5);
			// mark purchased items
			if (Profile.purchased[levelScroll + i]) {
				com.jaldania.text.TextBank.drawString(g, 147, 166, 53 + i * 40, 24);
			}
			// icon showing current selection
			if (levelCursor == levelScroll + i) {
				effectAnim.draw(g, 40, 53 + i * 40 + 25);
			}
		}

		// The arrows follow the cursor, not the window, and are offset by bounceFrame.
		if (levelCursor > 0) {
			Hud.drawArrow(g, (byte) 0, 88, 48 - bounceFrame, 33);
		}
		if (levelCursor < LEVEL_TABLE.length - 1) {
			Hud.drawArrow(g, (byte) 1, 88, 173 + bounceFrame, 17);
		}

		if (showPurchaseMessage) {
			Hud.drawMessage(g, messageId);
		}

		Hud.drawSoftKey(g, (byte) 0, (byte) 0);
		// The second soft key is hidden while the purchase message is shown, because confirm then
		// only dismisses the message.
		if (!showPurchaseMessage) {
			Hud.drawSoftKey(g, (byte) 1, (byte) 1);
		}
	}

	/**
	 * Draws the buffer in a 156 by 158 clip, shifted up by textScroll. It stores the drawn height
	 * in textHeight so that update can stop scrolling at the end of the text.
	 */
	private void drawTextPanel(Graphics g, short[] buffer) {
		g.setClip(10, 10, 156, 158);
		textHeight = Hud.drawText(g, 10, 10 - textScroll, 156, 20, buffer);
		g.setClip(0, 0, 176, 208);
		if (textScroll > 0) {
			Hud.drawArrow(g, (byte) 0, 68, 178, 17);
		}
		// 158 is the clip height. Scrolling down is offered until the last line reaches the bottom
		// of the clip.
		if (textScroll < textHeight - 158) {
			Hud.drawArrow(g, (byte) 1, 108, 178, 17);
		}
	}

	/**
	 * Advances every plant seed animation, then handles one key per frame. Back returns 24 when
	 * the browser was entered as scene 28, otherwise 544. Otherwise it returns -1 after moving the
	 * cursor through the five-card window.
	 */
	private short updatePlantList(long dt) {
		for (int i = 0; i < Game.plantSeeds.length; i++) {
			Game.plantSeeds[i].update(dt);
		}

		// Back is tested first, so a back press wins over a move in the same frame.
		if (gameState.isKeyPressed(1048576)) {
			if (gameState.state == 28) {
				return 24;
			}
			return 544;
		} else if (gameState.isKeyPressed(8200)) {
			if (submenuCursor > 0) {
				submenuCursor--;
				// Moving up scrolls the window only when the cursor would fall into the top two
				// rows. For example, cursor 3 with top 2 becomes cursor 2, 2 - 2 < 2, so top
				// becomes 1.
				if (submenuTop > 0 && submenuCursor - submenuTop < 2) {
					submenuTop--;
				}
			}
		} else if (gameState.isKeyPressed(16896) && submenuCursor < Game.plantSeeds.length - 1) {
			submenuCursor++;
			// Moving down scrolls once the cursor passes the third row. The length - 5 cap keeps
			// paint's five cards, submenuTop to submenuTop + 4, inside the array.
			if (
				submenuTop < Game.plantSeeds.length - 5 &&
				submenuCursor - submenuTop > 2
			) {
				submenuTop++;
			}
		}
		return -1;
	}

	/**
	 * Same browser logic as updatePlantList, over zombieSeeds. It returns 24 when entered as scene
	 * 29, otherwise 544.
	 */
	private short updateZombieList(long dt) {
		for (int i = 0; i < Game.zombieSeeds.length; i++) {
			Game.zombieSeeds[i].update(dt);
		}

		if (gameState.isKeyPressed(1048576)) {
			if (gameState.state == 29) {
				return 24;
			}
			return 544;
		} else if (gameState.isKeyPressed(8200)) {
			if (submenuCursor > 0) {
				submenuCursor--;
				if (submenuTop > 0 && submenuCursor - submenuTop < 2) {
					submenuTop--;
				}
			}
		} else if (gameState.isKeyPressed(16896) && submenuCursor < Game.zombieSeeds.length - 1) {
			submenuCursor++;
			if (
				submenuTop < Game.zombieSeeds.length - 5 &&
				submenuCursor - submenuTop > 2
			) {
				submenuTop++;
			}
		}
		return -1;
	}

	public final void paint(Graphics g) {
		short state = gameState.state;
		if (state != SCENE_MAIN) {
			// Every scene except the main menu starts from this solid fill. Scenes 0 and 1 then
			// paint white over it.
			com.jaldania.engine.GraphicsUtil.fillRect(g, 0, 0, 176, 208, 0x683b33);
		} else {
			com.jaldania.engine.GraphicsUtil.drawImage(g, mainBackground, 0, 0, 0);
		}

		switch (state) {
		case 0:
			com.jaldania.engine.GraphicsUtil.fillRect(g, 0, 0, 176, 208, 0xffffff);
			// Scenes 0 and 1 run the same drawing code. They differ only in which image update has
			// loaded into logoImage.
			com.jaldania.engine.GraphicsUtil.drawImage(g, logoImage, 176 / 2, 208 / 2, 3);
			return;
		case 1:
			com.jaldania.engine.GraphicsUtil.fillRect(g, 0, 0, 176, 208, 0xffffff);
			com.jaldania.engine.GraphicsUtil.drawImage(g, logoImage, 176 / 2, 208 / 2, 3);
			return;
		case 2:
			Hud.drawMessage(g, 0);
			Hud.drawSoftKey(g, (byte) 2, (byte) 0);
			Hud.drawSoftKey(g, (byte) 3, (byte) 1);
			return;
		case SCENE_MAIN:
			// Draws seven slots, i = 0..6, with slot 3 as the centre. Adding WHEEL_ORDER.length
			// keeps the modulo argument non-negative. For example, wheelOffset 0 and i = 0 gives
			// (8 - 3) % 8 = 5, so item WHEEL_ORDER[5] = 4.
			for (int i = 0; i < 7; i++) {
				int icon = WHEEL_ORDER[(
					WHEEL_ORDER.length +
					wheelOffset +
					(i - 3)
				) % WHEEL_ORDER.length];
				// Slots are three table entries apart. While spinning, wheelStep moves every slot
				// one or two entries forward or back, depending on the direction.
				int offset =
					11 - ((3 - i) * 3) +
					(wheelClockwise ? wheelStep : -wheelStep);
				// Only the centre slot is highlighted, and only while the wheel is still. It uses
				// style 4 instead of 3.
				boolean selected = (wheelSpinning == false) && (i == 3);

				com.jaldania.engine.GraphicsUtil.drawImage(
					g,
					menuItemImage,
					176 + WHEEL_OFFSETS[offset][0],
					138 + WHEEL_OFFSETS[offset][1],
					3
				);

				int labelId;
				// Maps item ids 0..7 to their label text ids, 166..173.
				switch (icon) {
				case 0:
					labelId = 166;
					break;
				case 1:
					labelId = 167;
					break;
				case 2:
					labelId = 170;
					break;
				case 3:
					labelId = 168;
					break;
				case 4:
					labelId = 171;
					break;
				case 5:
					labelId = 172;
					break;
				case 6:
					labelId = 173;
					break;
				case 7:
					labelId = 169;
					break;
				default:
					labelId = -1;
					break;
				}
				com.jaldania.text.TextBank.drawStyledString(
					g,
					labelId,
					176 + WHEEL_OFFSETS[offset][0],
					138 + WHEEL_OFFSETS[offset][1],
					3,
					selected ? 4 : 3
				);
			}

			Hud.drawArrow(g, (byte) 0, 118, 118 - bounceFrame, 33);
			Hud.drawArrow(g, (byte) 1, 118, 158 + bounceFrame, 17);

			if (showLocked) {
				Hud.drawMessage(g, 157);
			}

			// Draws label 165 at the top left, with the medal count right after it at the label's
			// width.
			if (Profile.medalCount > 0) {
				com.jaldania.text.TextBank.drawStyledString(g, 165, 0, 3, 0, 1);
				Hud.drawNumber(
					g,
					Profile.medalCount,
					com.jaldania.text.TextBank.getWidth(165),
					0,
					0,
					(byte) 0
				);
			}

			Hud.drawSoftKey(g, (byte) 0, (byte) 0);
			return;
		case 4:
		case 522:
			/*-------------------- options --------------------*/
			com.jaldania.engine.GraphicsUtil.drawImage(g, menuImages[0], 88, 15, 17);
			Hud.drawOption(g, 10, 97, 156, 50, 27, true);

			// The volume indicator frame is the volume index, which update keeps within 0..4.
			volumeAnim.setAction(MusicPlayer.volumeIndex);
			volumeAnim.draw(g, 130, 122);
			Hud.drawSoftKey(g, (byte) 1, (byte) 1);
			/*-------------------- end --------------------*/
			return;
		case 5:
		case 523:
			/*-------------------- help --------------------*/
			com.jaldania.engine.GraphicsUtil.drawImage(g, menuImages[1], 88, 15, 17);
			// The text is loaded and wrapped to the 136-pixel clip width on first paint. helpLineCount
			// is the line count and helpHeight its height at 16 pixels per line.
			if (helpText == null) {
				helpText = com.jaldania.text.TextBank.load(1);
				helpLines = com.jaldania.text.TextBank.wrap(helpText, 136);
				helpLineCount = helpLines[0];
				helpHeight = helpLineCount << 4;
			}
			drawScrollList(g, helpText, helpLines, helpLineCount, helpHeight);
			Hud.drawSoftKey(g, (byte) 1, (byte) 1);

			if (cheatMode) {
				com.jaldania.engine.GraphicsUtil.drawString(g, "CHEAT MODE", 0, 0, 0, 0xffff00);
			}
			/*-------------------- end --------------------*/
			return;
		case 6:
			/*-------------------- about --------------------*/
			com.jaldania.engine.GraphicsUtil.drawImage(g, menuImages[2], 88, 15, 17);

			if (aboutText == null) {
				aboutText = com.jaldania.text.TextBank.load(2);
				aboutLines = com.jaldania.text.TextBank.wrap(aboutText, 136);
				aboutLineCount = aboutLines[0];
				aboutHeight = aboutLineCount << 4;
			}

			drawScrollList(g, aboutText, aboutLines, aboutLineCount, aboutHeight);
			Hud.drawSoftKey(g, (byte) 1, (byte) 1);
			/*-------------------- end --------------------*/
			return;
		case 7:
			Hud.drawMessage(g, 7);
			Hud.drawSoftKey(g, (byte) 2, (byte) 0);
			Hud.drawSoftKey(g, (byte) 3, (byte) 1);
			return;
		case 13:
			com.jaldania.engine.GraphicsUtil.drawString(g, "\u52a0\u8f7d\u4e2d...", 88, 104, 17, 0xffff00);
			return;
		case 22:
			// Option 0 and option 1 are highlighted according to selectedOption.
			Hud.drawOption(g, 10, 28, 156, 50, 5, selectedOption == 0);
			Hud.drawOption(g, 10, 88, 156, 90, 6, selectedOption == 1);
			if (Game.freePlay) {
				Hud.drawNumber(g, Profile.miniGameLevel + 1, 88, 114, 3, (byte) 3);
			} else {
				// Splits adventureLevel into world and level digits. For example, 23 is drawn as
				// 3, then the -1 value, then 4.
				int world = Profile.adventureLevel / 10;
				int level = Profile.adventureLevel % 10;
				Hud.drawNumber(g, world + 1, 68, 114, 10, (byte) 3);
				Hud.drawNumber(g, -1, 88, 114, 3, (byte) 3);
				Hud.drawNumber(g, level + 1, 108, 114, 6, (byte) 3);
			}
			Hud.drawSoftKey(g, (byte) 0, (byte) 0);
			Hud.drawSoftKey(g, (byte) 1, (byte) 1);
			return;
		case 23:
			Hud.drawMessage(g, 26);
			Hud.drawSoftKey(g, (byte) 2, (byte) 0);
			Hud.drawSoftKey(g, (byte) 3, (byte) 1);
			return;
		case 24:
		case 544:
			com.jaldania.engine.GraphicsUtil.drawImage(g, menuImages[3], 88, 15, 17);
			Hud.drawOption(g, 10, 47, 156, 60, 3, selectedMode == 0);
			Hud.drawOption(g, 10, 116, 156, 60, 4, selectedMode == 1);
			Hud.drawSoftKey(g, (byte) 0, (byte) 0);
			Hud.drawSoftKey(g, (byte) 1, (byte) 1);
			return;
		case 25:
		case 543:
			drawLevelSelect(g);
			return;
		case 27:
			// The arrow colours depend on wheelOffset being 0 or 1. The name comes from
			// Levels.names, indexed by adventureLevel, which update for scene 27 wraps with modulo
			// LEVEL_COUNT.
			com.jaldania.engine.GraphicsUtil.drawString(g, "<", 78, 84, 17, wheelOffset == 0 ? 0xff0000 : 0xffff00);
			com.jaldania.engine.GraphicsUtil.drawString(g, ">", 98, 84, 17, wheelOffset == 1 ? 0xff0000 : 0xffff00);
			com.jaldania.engine.GraphicsUtil.drawString(g, Levels.names[Profile.adventureLevel], 88, 114, 17, wheelOffset == 1 ? 0xff0000 : 0xffff00);
			return;
		case 28:
		case 33:
			/*-------------------- plants --------------------*/
			com.jaldania.engine.GraphicsUtil.drawImage(g, menuImages[3], 88, 15, 17);

			Hud.drawPanel(g, 50, 40, 120, 160);
			Hud.drawArrow(g, (byte) 0, 30, 28, 33);
			Hud.drawArrow(g, (byte) 1, 30, 188, 17);

			for (int i = 0; i < 5; i++) {
				// Cards are 29 pixels apart from y 33. The frame sits on row submenuCursor -
				// submenuTop, so it never leaves the five visible rows.
				Game.plantSeeds[submenuTop + i].drawCard(g, 22, 33 + i * 29, (byte) 4);
			}
			com.jaldania.engine.GraphicsUtil.drawImage(g, picBoxImage, 30, 46 + (submenuCursor - submenuTop) * 29, 3);

			// Plant texts are looked up as 64 plus the seed's name or description id.
			com.jaldania.text.TextBank.drawString(g, 64 + Game.plantSeeds[submenuCursor].getNameId(), 110, 100, 17);
			Game.plantSeeds[submenuCursor].drawPreview(g, 100, 60);

			Hud.drawDescription(g, 60, 120, 100, 0, 64 + Game.plantSeeds[submenuCursor].getDescriptionId());
			Hud.drawSoftKey(g, (byte) 1, (byte) 1);
			/*-------------------- end --------------------*/
			return;
		case 29:
		case 34:
			/*-------------------- zombies --------------------*/
			com.jaldania.engine.GraphicsUtil.drawImage(g, menuImages[3], 88, 15, 17);

			Hud.drawPanel(g, 50, 40, 120, 160);
			Hud.drawArrow(g, (byte) 0, 30, 28, 33);
			Hud.drawArrow(g, (byte) 1, 30, 188, 17);

			for (int i = 0; i < 5; i++) {
				// Each zombie is clipped to a 34 by 26 cell. Types 5, 6 and 11 are shifted up 15
				// pixels, and 6 and 11 also left 5, so they appear within their cell.
				g.setClip(13, 33 + i * 29, 34, 26);
				int dy = 0;
				int dx = 0;

				if (Game.zombieSeeds[submenuTop + i].type == 5) {
					dy = -15;
				} else if (
					Game.zombieSeeds[submenuTop + i].type == 6 ||
					Game.zombieSeeds[submenuTop + i].type == 11
				) {
					dy = -15;
					dx = -5;
				}
				Game.zombieSeeds[submenuTop + i].draw(
						g,
						dx + 34,
						dy + 18 + i * 29 + 52
				);
			}
			g.setClip(0, 0, 176, 208);

			// The frame is drawn as two 17-pixel-wide slices, its left edge at x 13 and its right
			// edge at x 30, so it fits the narrower zombie cell.
			com.jaldania.engine.GraphicsUtil.drawRegion(
					g,
					picBoxImage,
					0, 0,
					17,
					picBoxImage.getHeight(),
					13, 46 + (submenuCursor - submenuTop) * 29,
					6
			);
			com.jaldania.engine.GraphicsUtil.drawRegion(
					g,
					picBoxImage,
					picBoxImage.getWidth() - 17, 0,
					17,
					picBoxImage.getHeight(),
					30, 46 + (submenuCursor - submenuTop) * 29,
					6
			);
			Game.zombieSeeds[submenuCursor].draw(g, 110, 80);

			Zombie z = Game.zombieSeeds[submenuCursor];
			// Finds the name by matching the zombie type against column 0 of ENEMY_NAMES and uses
			// column 1 as the text offset. The paint returns inside the loop, so the exception
			// below is reached only when no row matches.
			for (int nameIndex = 0; nameIndex < Renderable.ENEMY_NAMES.length; nameIndex++) {
				if (Renderable.ENEMY_NAMES[nameIndex][0] == z.type) {
					com.jaldania.text.TextBank.drawString(g, 110 + (byte) Renderable.ENEMY_NAMES[nameIndex][1], 110, 100, 17);
					Hud.drawDescription(g, 60, 120, 100, 0, 110 + Game.zombieSeeds[submenuCursor].getNameOffset());
					Hud.drawSoftKey(g, (byte) 1, (byte) 1);
					return;
				}
			}
			throw new RuntimeException(
					"Unsupported enemy type : " +
					z.type
			);
		case 30:
			Hud.drawMessage(g, 18);
			if (Game.freePlay && Game.showMedals) {
				com.jaldania.text.TextBank.drawString(g, 164, 88, 30, 17);
				// blinkOn flips on every paint, so the medal count is drawn on every other frame.
				if (blinkOn) {
					Hud.drawNumber(g, Profile.medalCount, 88, 50, 17, (byte) 3);
				}
				blinkOn = !blinkOn;
			}
			Hud.drawSoftKey(g, (byte) 2, (byte) 0);
			Hud.drawSoftKey(g, (byte) 3, (byte) 1);
			return;
		case 36:
			/*-------------------- payment --------------------*/
			if (confirmState == 0) {
				Hud.drawPanel(g, 0, 0, 176, 178);
				if (Profile.activationPayments == 0) {
					drawTextPanel(g, com.jaldania.text.TextBank.load(204));
				} else {
					short[] message = com.jaldania.text.TextBank.concat(
							com.jaldania.text.TextBank.load(207),
							com.jaldania.text.TextBank.fromString(String.valueOf(Profile.activationPayments), 0)
					);
					message = com.jaldania.text.TextBank.concat(message, com.jaldania.text.TextBank.load(208));
					message = com.jaldania.text.TextBank.concat(message, com.jaldania.text.TextBank.fromString("2", 0));
					message = com.jaldania.text.TextBank.concat(message, com.jaldania.text.TextBank.load(209));
					drawTextPanel(g, com.jaldania.text.TextBank.concat(com.jaldania.text.TextBank.load(204), message));
				}
				Hud.drawSoftKey(g, (byte) 3, (byte) 1);
			} else {
				// After a result, the message shows resultCode: 210 after a successful payment,
				// 211 after a failed one.
				Hud.drawMessage(g, resultCode);
			}
			Hud.drawSoftKey(g, (byte) 2, (byte) 0);
			/*-------------------- end --------------------*/
			return;
		case 37:
			if (confirmState == 0) {
				Hud.drawPanel(g, 0, 0, 176, 178);
				drawTextPanel(g, com.jaldania.text.TextBank.load(205));
				Hud.drawSoftKey(g, (byte) 3, (byte) 1);
			} else if (confirmState == 2) {
				Hud.drawMessage(g, resultCode);
			}
			Hud.drawSoftKey(g, (byte) 2, (byte) 0);
			return;
		case 38:
			Hud.drawPanel(g, 0, 0, 176, 178);
			drawTextPanel(g, com.jaldania.text.TextBank.load(206));
			Hud.drawSoftKey(g, (byte) 2, (byte) 0);
			Hud.drawSoftKey(g, (byte) 3, (byte) 1);
			break;
		case 524:
			Hud.drawMessage(g, 155);
			Hud.drawSoftKey(g, (byte) 2, (byte) 0);
			Hud.drawSoftKey(g, (byte) 3, (byte) 1);
			return;
		default:
			break;
		}
	}

	/**
	 * Handles the current scene and returns the scene to switch to, or -1 to stay. effectAnim is
	 * advanced first, on every frame, once loading step 0 has created it.
	 */
	public final short update(long dt) {
		if (effectAnim != null) {
			effectAnim.update(dt);
		}

		switch (gameState.state) {
		case 0:
			elapsedTime += dt;
			// After 2000 ms the splash image is released before the second logo loads, so both
			// images are never held together. Then scene 1 starts.
			if (elapsedTime > 2000L) {
				logoImage = null;
				System.gc();
				logoImage = com.jaldania.engine.ImageLoader.load("logo.png");
				elapsedTime = 0L;

				return 1;
			}
			return -1;
		case 1:
			elapsedTime += dt;
			// After another 2000 ms the logo is released and loading (scene 13) starts.
			if (elapsedTime > 2000L) {
				logoImage = null;
				System.gc();

				return 13;
			}
			return -1;
		case 2:
			// Either key leaves the sound prompt for the main menu. The first key also sets volume
			// 2 and starts the music, and the second sets volume 0.
			if (gameState.isKeyPressed(524288)) {
				// play sound
				MusicPlayer.volumeIndex = 2;
				MusicPlayer.instance.play(0, -1);

				return SCENE_MAIN;
			}
			if (gameState.isKeyPressed(1048576)) {
				MusicPlayer.volumeIndex = 0;

				return SCENE_MAIN;
			}
			return -1;
		case SCENE_MAIN:
			wheelTimer += dt;

			// bounceFrame cycles 0..3, advancing once per update. paint uses it to push the arrows
			// outward.
			bounceFrame++;
			if (bounceFrame > 3) {
				bounceFrame = 0;
			}

			// While spinning, input is ignored. Each tick over 100 ms advances wheelStep, and
			// after step 2 the wheel moves one position (wrapping within 0..7) and stops. From
			// step 1 a spin therefore takes two ticks.
			if (wheelSpinning) {
				if (wheelTimer > 100) {
					wheelStep++;
					if (wheelStep > 2) {
						if (wheelClockwise) {
							wheelOffset--;
							if (wheelOffset < 0) {
								wheelOffset = WHEEL_ORDER.length - 1;
							}
						} else {
							wheelOffset++;
							if (wheelOffset >= WHEEL_ORDER.length) {
								wheelOffset = 0;
							}
						}

						wheelStep = 0;
						wheelSpinning = false;
					}
					wheelTimer = 0;
				}
				return -1;
			}

			// Key mask 8200 spins with wheelClockwise set, which lowers wheelOffset. Mask 16896
			// spins the other way.
			if (gameState.isKeyPressed(8200)) {
				wheelStep = 1;
				wheelClockwise = true;
				wheelSpinning = true;
				wheelTimer = 0;
			} else if (gameState.isKeyPressed(16896)) {
				wheelStep = 1;
				wheelClockwise = false;
				wheelSpinning = true;
				wheelTimer = 0;
			} else if (gameState.isKeyPressed(655424)) {
				// While the locked prompt is shown, confirm only dismisses it.
				if (showLocked) {
					showLocked = false;
				} else {
					// Chooses by the item at the centre. Adventure goes to the continue prompt
					// (22) with option 1 preselected once there is progress, and otherwise to 270.
					// Mini-games stay locked, showing the prompt, until miniGameCount > 0.
					switch (WHEEL_ORDER[wheelOffset]) {
					case 0: // adventure
						Game.freePlay = false;
						if (Profile.adventureLevel > 0) {
							selectedOption = 1;
							return 22;
						}
						return 270;
					case 1: // mini-games
						if (Profile.miniGameCount > 0) {
							Game.freePlay = true;
							if (Profile.miniGameLevel > 0) {
								selectedOption = 1;
								return 22;
							}
							return 282;
						}
						showLocked = true;
						break;
					case 2: // plants and zombies
						selectedMode = 0;
						return 24;
					case 3: // options
						return 4;
					case 4: // help
						return 5;
					case 5: // about
						return 6;
					case 6:
						return 7;
					case 7: // shop
						return 25;
					default:
						break;
					}
				}
			}
			return -1;
		case 4:
		case 522:
			/*-------------------- options --------------------*/
			if (gameState.isKeyPressed(1048576)) {
				if (gameState.state == 4) {
					return SCENE_MAIN;
				}
				return 265;
			}
			// Two separate ifs, so raising and lowering can both apply in one frame. Raising from
			// 0 to 1 starts the music, but only in scene 4. Reaching 0 stops it.
			if (gameState.isKeyPressed(65664) && MusicPlayer.volumeIndex < 4) {
				if (++MusicPlayer.volumeIndex == 1) {
					if (gameState.state == 4) {
						MusicPlayer.instance.play(0, -1);
					}
				} else {
					MusicPlayer.applyVolume();
				}
			}

			if (gameState.isKeyPressed(32800) && MusicPlayer.volumeIndex > 0) {
				if (--MusicPlayer.volumeIndex == 0) {
					MusicPlayer.instance.stop();
				} else {
					MusicPlayer.applyVolume();
				}
			}
			/*-------------------- end --------------------*/
			return -1;
		case 5:
		case 523:
			/*-------------------- help --------------------*/
			if (
				(cheatIndex < CHEAT_CODE.length) &&
				gameState.isKeyPressed(CHEAT_CODE[cheatIndex])
			) {
				cheatIndex++;
				if (cheatIndex == CHEAT_CODE.length) {
					cheatIndex = 0;
					cheatMode = !cheatMode;
				}
			} else if (gameState.isKeyPressed(-1)) {
				cheatIndex = 0;
			}

			if (gameState.isKeyPressed(1048576)) {
				if (gameState.state == 5) {
					return SCENE_MAIN;
				}
				return 265;
			}
			// Scrolling moves 10 pixels per frame while held. scrollY starts at 0 in enter and
			// only changes by 10, so the upward check lands exactly on 0. Until the first paint
			// has loaded the text, helpHeight is 0 and downward scrolling stays blocked.
			if (gameState.isKeyDown(8200)) {
				if (scrollY > 0) {
					// scroll number of pixels up
					scrollY -= 10;
				}
			} else if (gameState.isKeyDown(16896) && scrollY < helpHeight - 120) {
				scrollY += 10;
			}
			/*-------------------- end --------------------*/
			return -1;
		case 6:
			/*-------------------- about --------------------*/
			if (gameState.isKeyPressed(1048576)) {
				return SCENE_MAIN;
			}
			if (gameState.isKeyDown(8200)) {
				if (scrollY > 0) {
					scrollY -= 10;
				}
			} else if (gameState.isKeyDown(16896) && scrollY < aboutHeight - 120) {
				scrollY += 10;
			}
			/*-------------------- end --------------------*/
			return -1;
		case 7:
			if (gameState.isKeyPressed(1048576)) {
				return SCENE_MAIN;
			}
			if (gameState.isKeyPressed(655424)) {
				return 200;
			}
			return -1;
		case 13:
			// One loading step runs per update call, spreading the work across frames. Step 0
			// loads images and animations, step 1 preloads the game, and step 2 moves to the sound
			// prompt without advancing initStep.
			switch (initStep) {
			case 0:
				menuItemImage = com.jaldania.engine.ImageLoader.load("menuitem.png");
				picBoxImage = com.jaldania.engine.ImageLoader.load("picbox.png");
				coinAnim = new com.jaldania.engine.Animation("/coin.dat", "/coin.png");
				effectAnim = new com.jaldania.engine.Animation("/anis.dat", "/anis.png");
				coinAnim.setLooping(true);
				effectAnim.setLooping(true);
				effectAnim.setAction(11);
				volumeAnim = new com.jaldania.engine.Animation("/volume.dat", "/volume.png");
				volumeAnim.setLooping(true);
				menuImages = new Image[SUBMENU_NAMES.length];
				for (int i = 0; i < SUBMENU_NAMES.length; i++) {
					menuImages[i] = com.jaldania.engine.ImageLoader.load(SUBMENU_NAMES[i] + ".png");
				}
				break;
			case 1:
				Game.instance.preload();
				break;
			case 2:
				return 2;
			default:
				break;
			}
			initStep++;
			return -1;
		case 22:
			// Confirm on option 0 goes to the restart prompt (23). Option 1 goes to the payment
			// prompt (36) when the profile is not activated and adventureLevel is at least 1,
			// otherwise to 282.
			if (gameState.isKeyPressed(655424)) {
				if (selectedOption == 0) {
					return 23;
				}
				if (selectedOption == 1) {
					if (!Profile.activated && Profile.adventureLevel >= 1) {
						return 36;
					}
					return 282;
				}
			} else {
				if (gameState.isKeyPressed(1048576)) {
					selectedOption = 0;
					return SCENE_MAIN;
				}
				// Key mask 25096 toggles between the two options, and back resets the choice to
				// option 0.
				if (gameState.isKeyPressed(25096)) {
					selectedOption = 1 - selectedOption;
				}
			}
			return -1;
		case 23:
			if (gameState.isKeyPressed(1048576)) {
				return 22;
			}
			if (gameState.isKeyPressed(655424)) {
				// Restarting in free play clears the mini-game level, progress and saved game
				// before scene 282. Adventure goes to 270.
				if (Game.freePlay) {
					Profile.miniGameLevel = 0;
					Profile.miniGameProgress = 0;
					Profile.savedMiniGame = null;
					return 282;
				}
				return 270;
			}
			return -1;
		case 24:
		case 544:
			if (gameState.isKeyPressed(1048576)) {
				if (gameState.state == 24) {
					return SCENE_MAIN;
				}
				return 265;
			}
			// selectedMode 0 opens the plant browser and 1 the zombie browser. Scene 24 leads to
			// 28 and 29, while scene 544 leads to 33 and 34 and returns to 265 on back.
			if (gameState.isKeyPressed(655424)) {
				if (selectedMode == 0) {
					if (gameState.state == 24) {
						return 28;
					}
					return 33;
				}
				if (gameState.state == 24) {
					return 29;
				}
				return 34;
			}
			if (gameState.isKeyPressed(25096)) {
				selectedMode = 1 - selectedMode;
			}
			return -1;
		case 25:
		case 543:
			/*-------------------- shop --------------------*/
			coinAnim.update(dt);
			if (gameState.isKeyPressed(1048576)) {
				if (gameState.state == 25) {
					return SCENE_MAIN;
				}
				return 265;
			}
			if (gameState.isKeyPressed(8200)) {
				if (levelCursor > 0) {
					--levelCursor;
					// The cursor is kept on the middle of the three rows. For example, cursor 2
					// with scroll 1, moving up, gives cursor 1, 1 - 1 < 1, so scroll becomes 0.
					if (levelScroll > 0 && levelCursor - levelScroll < 1) {
						--levelScroll;
					}
				}
			} else if (gameState.isKeyPressed(16896)) {
				if (levelCursor < LEVEL_TABLE.length - 1) {
					++levelCursor;
					if (levelScroll < LEVEL_TABLE.length - 3 && levelCursor - levelScroll > 1) {
						++levelScroll;
					}
				}
			} else if (gameState.isKeyPressed(655424)) {
				if (showPurchaseMessage) {
					showPurchaseMessage = false;
				} else {
					int selection = LEVEL_TABLE[levelCursor][0];
					int price = LEVEL_TABLE[levelCursor][3];
					// An unowned item the player cannot afford, when cheat mode is off, sends the
					// player to the coin purchase (37). purchaseReturn remembers whether to come
					// back to 25 or 543.
					if (!Profile.purchased[selection]) {
						if (Profile.coins < price && !cheatMode) {
							if (gameState.state == 25) {
								purchaseReturn = 1;
							} else {
								purchaseReturn = 2;
							}
							return 37;
						}
						// Items 0 to 4 raise seedSlots to 6..10 and also unlock every lower item
						// id. Items 5, 7, 8 and 9 set an entry of upgrades. Item 10 only gets the
						// unlock below.
						switch (selection) {
						case 0:
							Profile.seedSlots = 6;
							break;
						case 1:
							Profile.seedSlots = 7;
							Profile.unlock(0);
							break;
						case 2:
							Profile.seedSlots = 8;
							Profile.unlock(0);
							Profile.unlock(1);
							break;
						case 3:
							Profile.seedSlots = 9;
							Profile.unlock(0);
							Profile.unlock(1);
							Profile.unlock(2);
							break;
						case 4:
							Profile.seedSlots = 10;
							Profile.unlock(0);
							Profile.unlock(1);
							Profile.unlock(2);
							Profile.unlock(3);
							break;
						case 5:
							Profile.upgrades[0] = true;
							break;
						case 6:
							Profile.extraUpgrade = true;
							break;
						case 7:
							Profile.upgrades[1] = true;
							break;
						case 8:
							Profile.upgrades[2] = true;
							break;
						case 9:
							Profile.upgrades[3] = true;
							break;
						case 11:
							Profile.premiumUpgrade = true;
							break;
						default:
							break;
						}

						if (!cheatMode) {
							Profile.coins -= price;
						}
						Profile.unlock(selection);
						Profile.save();
						showPurchaseMessage = true;
						// messageId is the value handed to Hud.drawMessage: 144 after a
						// purchase, 146 when the item is already owned. The next confirm press
						// only dismisses it.
						messageId = 144;
					} else {
						showPurchaseMessage = true;
						messageId = 146;
					}
				}
			}
			/*-------------------- end --------------------*/
			return -1;
		case 27:
			if (gameState.isKeyPressed(32800)) {
				// Adding LEVEL_COUNT - 1 before the modulo steps back without going negative, so
				// level 0 wraps to LEVEL_COUNT - 1.
				Profile.adventureLevel =
					(Profile.adventureLevel + Renderable.LEVEL_COUNT - 1) %
					Renderable.LEVEL_COUNT;
			} else if (gameState.isKeyPressed(65664)) {
				Profile.adventureLevel = (Profile.adventureLevel + 1) % Renderable.LEVEL_COUNT;
			} else {
				if (gameState.isKeyPressed(655424)) {
					return 282;
				}
				if (gameState.isKeyPressed(1048576)) {
					return SCENE_MAIN;
				}
			}
			return -1;
		case 28:
		case 33:
			return updatePlantList(dt);
		case 29:
		case 34:
			return updateZombieList(dt);
		case 30:
			if (gameState.isKeyPressed(1048576)) {
				// Leaving for the menu calls Game.cleanUp first, while confirm continues to 282.
				Game.cleanUp();
				return SCENE_MAIN;
			}
			if (gameState.isKeyPressed(655424)) {
				return 282;
			}
			return -1;
		case 36:
			/*-------------------- payment --------------------*/
			if (gameState.isKeyPressed(1048576)) {
				if (confirmState == 0) {
					Game.cleanUp();
					return SCENE_MAIN;
				}
			} else if (gameState.isKeyPressed(655424)) {
				// Each successful payment counts toward activation, and the second one sets
				// activated. confirmState becomes 2 only once activated, so after the first
				// success the prompt stays in state 0 and paint shows the count.
				if (confirmState == 0) {
					if (payment.pay()) {
						if (++Profile.activationPayments == 2) {
							Profile.activated = true;
						}
						Profile.save();

						resultCode = 210;
					} else {
						resultCode = 211;
					}

					if (Profile.activated) {
						confirmState = 2;
					}
				} else if (confirmState == 2) {
					// With a success shown, confirm continues to 282. After a failure, confirm
					// tries the payment again.
					if (resultCode == 210) {
						return 282;
					}

					// pay again
					if (payment.pay()) {
						Profile.activated = true;
						Profile.save();

						resultCode = 210;
					} else {
						resultCode = 211;
					}
				}
			} else if (gameState.isKeyDown(8200)) {
				if (textScroll > 0) {
					textScroll -= 10;
				}
			} else if (gameState.isKeyDown(16896) && textScroll < textHeight - 158) {
				textScroll += 10;
			}
			/*-------------------- end --------------------*/
			return -1;
		case 37:
			/*-------------------- coin purchase --------------------*/
			if (gameState.isKeyPressed(1048576)) {
				if (confirmState == 0) {
					switch (purchaseReturn) {
					case 0:
						return 38;
					case 1:
						return 25;
					case 2:
						return 543;
					default:
						break;
					}
				}
			} else if (gameState.isKeyPressed(655424)) {
				// A successful payment adds 200000 coins and is saved. Either result moves to
				// state 2 so that paint shows the message.
				if (confirmState == 0) {
					if (payment.pay()) {
						Profile.coins += 200000;
						Profile.save();

						resultCode = 210;
					} else {
						resultCode = 211;
					}

					confirmState = 2;
				} else if (confirmState == 2) {
					if (resultCode == 210) {
						// After a success, purchaseReturn 0 (from scene 38) pays the 55000 mower
						// price and spawns the mowers. Values 1 and 2 return to the shop.
						switch (purchaseReturn) {
						case 0:
							// pay for the mowers
							Profile.coins -= 55000;
							Game.instance.spawnMowers();
							return 274;
						case 1:
							return 25;
						case 2:
							return 543;
						default:
							break;
						}
					} else if (payment.pay()) {
						// pay again
						Profile.coins += 200000;
						Profile.save();

						resultCode = 210;
					} else {
						resultCode = 211;
					}
				}
			} else if (gameState.isKeyDown(8200)) {
				if (textScroll > 0) {
					textScroll -= 10;
				}
			} else if (gameState.isKeyDown(16896) && textScroll < textHeight - 158) {
				textScroll += 10;
			}
			/*-------------------- end --------------------*/
			return -1;
		case 38:
			if (gameState.isKeyPressed(1048576)) {
				return 277;
			}
			if (gameState.isKeyPressed(655424)) {
				// When coins cover the 55000 price, the mowers are spawned at once. Otherwise the
				// player goes to the coin purchase, set to return here by way of purchaseReturn 0.
				if (Profile.coins >= 55000) {
					// pay for the mowers
					Profile.coins -= 55000;
					Game.instance.spawnMowers();

					return 274;
				}

				purchaseReturn = 0;
				return 37;
			}
			if (gameState.isKeyDown(8200)) {
				if (textScroll > 0) {
					textScroll -= 10;
				}
			} else if (gameState.isKeyDown(16896) && textScroll < textHeight - 158) {
				textScroll += 10;
			}
			return -1;
		case 524:
			if (gameState.isKeyPressed(1048576)) {
				return 265;
			}
			if (gameState.isKeyPressed(655424)) {
				Game.cleanUp();
				return SCENE_MAIN;
			}
			return -1;
		default:
			return -1;
		}
	}

	/**
	 * Resets the text scroll and browser cursor for every scene, so help, about and the browsers
	 * open at the top.
	 */
	public final void enter(short scene) {
		scrollY = 0;
		submenuTop = 0;
		submenuCursor = 0;

		switch (scene) {
		case SCENE_MAIN:
			// mainBackground is loaded only when null, after a System.gc call. The music restarts
			// on every entry.
			if (mainBackground == null) {
				System.gc();
				mainBackground = com.jaldania.engine.ImageLoader.load("main.png");
			}

			MusicPlayer.instance.play(0, -1);
			return;
		case 4:
		case 522:
			return;
		case 25:
		case 543:
			return;
		case 36:
		case 37:
			confirmState = 0;
		// 36 and 37 fall through so that textScroll is reset too. 38 has no confirm step and
		// leaves confirmState alone.
		case 38:
			textScroll = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Drops the main background when leaving the main menu, so only that scene holds it. enter
	 * loads it again on return.
	 */
	public final void leave(short scene) {
		switch (scene) {
		case SCENE_MAIN:
			mainBackground = null;
			System.gc();
			break;
		default:
			break;
		}
	}
}

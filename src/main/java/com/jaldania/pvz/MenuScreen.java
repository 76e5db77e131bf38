/*
 * Runs the menu side of the game as a screen machine keyed by inputState.currentScreen: update(ms)
 * handles one frame of input for the current screen and returns the next screen id, or -1 to stay,
 * and render(g) draws the same screen from the state update left behind. The screen ids 4/522,
 * 5/523, 24/544, 25/543, 28/33 and 29/34 share one handler each and differ only in which screen
 * their exit returns to. Images, animations and the shared GameScene assets are loaded step by
 * step on screen 13 before any later menu screen draws them, while onEnterState and onExitState
 * load and free the screen-3 background. The shop path charges PlayerData.coins, records purchases
 * through PlayerData and saves after each one.
 */
package com.jaldania.pvz;

import com.jaldania.text.TextRenderer;
import com.jaldania.engine.Animation;
import com.jaldania.engine.EngineUtil;
import com.jaldania.engine.GraphicsUtil;
import com.jaldania.engine.InputState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements HeroData {
	private InputState inputState;
	private long elapsedMs=0L;
	private Image mainBackground;
	/**
	 * Maps each wheel position to the case number that the confirm switch in update acts on.
	 * Render picks the menu strip row by wheel position rather than by this value, so the strip
	 * image rows follow wheel order.
	 */
	private static final int[] WHEEL_ORDER = {0, 1, 3, 7, 2, 4, 5, 6};
	private Image menuIcons[];
	public static Animation coinAnim;
	public static Animation aniAnim; 
	private Image splashImage,mbgImage;
	private static final String ICON_NAMES[] = {
		"options",
		"help", 
		"about", 
		"pic", 
		"shop", 
	};
	private Image menuItemSheet;
	private Image picBox;
	private Image menuStrips;
	private int wheelIndex;
	/**
	 * Offsets from (240,215) for the seven visible wheel items. Item i reads entry 11-(3-i)*3, so
	 * at rest the items sit at entries 2, 5, ..., 20 with the centre item at 11. A move in
	 * progress adds or subtracts wheelStep 1 or 2, which reaches entry 0 or 22, the two ends of
	 * this 23-entry table.
	 */
	private static final int[][] WHEEL_OFFSETS = { 
        {55, -60}, 
        {55, -60}, 
        {55, -60}, 
        {55, -60}, 
        {27, -60}, 
        {0, -60}, 
        {-10, -50}, 
        {-20, -40}, 
        {-30, -30}, 
        {-40, -20}, 
        {-50, -10}, 
        {-60, 0}, 
        {-50, 10}, 
        {-40, 20}, 
        {-30, 30}, 
        {-20, 40}, 
        {-10, 50}, 
        {0, 60}, 
        {27, 60}, 
        {55, 60}, 
        {55, 60}, 
        {55, 60}, 
        {55, 60},
	};
	    
	/**
	 * Holds 0 or 1 for the two tabs of screen 22. Update flips it with 1-tabIndex, and leaving
	 * screen 22 through mask 1048576 resets it to 0.
	 */
	private int tabIndex;
	private Animation volumeAnim;
	
	/**
	 * wheelStep, wheelMoving and wheelDirUp are written only by update on screen 3 and are read by
	 * render to draw the wheel part way between two positions.
	 */
	private int wheelStep = 0;
	private boolean wheelMoving;
	private boolean wheelDirUp;
	/**
	 * Accumulates milliseconds on screen 3, so each wheel step waits for more than 100 ms.
	 */
	private int frameTimer;
	private int bounceOffset;
	/**
	 * Set when the second wheel action is chosen before PlayerData.cycle is positive. The next
	 * confirm only clears it.
	 */
	private boolean showWarning;
	
	/**
	 * Render fills these the first time screen 5/523 or 6 is drawn. Until then the limits stay 0,
	 * so the scroll checks in update cannot move scrollY. onEnterState resets scrollY to 0 on
	 * every screen change.
	 */
	private short[] scrollBuf1,scrollOffsets1;
	private int lineCount1,scrollLimit1,scrollY;
	private short[] scrollBuf2,scrollOffsets2;
	private int lineCount2,scrollLimit2;
	private boolean blinkFlag;
	
	/**
	 * Shared by the hero and enemy lists, which show five rows starting at windowStart. Both are
	 * reset to 0 by onEnterState.
	 */
	private int selectedIndex;
	private int windowStart;
	/**
	 * On screen 24/544, a value of 0 leads to screen 28/33 and a value of 1 leads to screen 29/34.
	 */
	private int modeIndex;
	
	/**
	 * Columns are id, text id, [2], price, [4]. Column 0 must equal the row index, because
	 * drawShop reads itemsBought by row while the purchase path reads it by id.
	 */
	public static final int[][] SHOP_ITEMS = {
		{0,28,29,200,0},
		{1,30,31,750,0},
		{2,32,33,5000,0},
		{3,34,35,20000,0},
		{4,36,37,80000,0},
		{5,38,39,20000,0},
		{6,48,49,3000,0},
		{7,40,41,5000,0},
		{8,42,43,12000,0},
		{9,44,45,15000,0},
		{10,46,47,100000,0},
	};
	/**
	 * While showMessage is set, drawShop shows banner messageId and hides soft key 1, and the next
	 * confirm only dismisses it.
	 */
	private boolean showMessage;
	private int messageId;
	/**
	 * The shop shows four rows starting at shopWindow, and shopSelect is the absolute row in
	 * SHOP_ITEMS.
	 */
	private int shopSelect;
	private int shopWindow;
	/**
	 * Counts the loading stages of screen 13 and is never reset.
	 */
	private int initStep;
	
	/**
	 * Loads only the two images used by screens 0 and 1 and by the background of every screen
	 * other than 3. Everything else waits for the loading stages of screen 13.
	 */
	public MenuScreen(InputState is) {
		inputState = is;
		mbgImage = EngineUtil.loadImage("mbg.png");
		splashImage = EngineUtil.loadImage("splash.png");
	}
	/**
	 * Static flag that the key sequence on screen 5/523 toggles. While it is set, updateShop
	 * neither checks nor deducts coins, and screen 5/523 draws a label saying so.
	 */
	public static boolean cheatMode;
	// key sequence on the help screen that toggles cheat mode
	private static final int CHEAT_CODE[] = {
		4, 
		64, 
		1024, 
		128, 
		16, 
		64, 
		256
	};
	/**
	 * Counts how many CHEAT_CODE keys in a row have been matched so far.
	 */
	private int cheatIndex=0;
	
	/**
	 * Ticks every hero card, then acts on at most one key per call and returns -1 except on exit.
	 * Exit goes to 24 when the list was entered as screen 28 and to 544 when it was entered as 33.
	 * Moving keeps the selection near the third row of the five-row window.
	 */
	private short updatePicSelect(long ms){
		 for (int i = 0; i < GameScene.heroCards.length; i++) {
			 GameScene.heroCards[i].tick(ms);
		 }
		 if(inputState.isDown(1048576)){
			 return (short)(inputState.currentScreen==28?24:544);
		 }else if(inputState.isDown(8200)){
			 if(selectedIndex>0){
				 selectedIndex--;
				 // Scrolls up once the selection is less than two rows below the top of the
				 // window. For example, going from selectedIndex 3 with windowStart 2 to index
				 // 3-1=2 gives 2-2=0<2, so windowStart becomes 1.
				 if(windowStart>0&&(selectedIndex-windowStart)<2){
						windowStart--;
				 }
			 }
		 }else if(inputState.isDown(16896)){
			 if(selectedIndex<GameScene.heroCards.length-1){
				 selectedIndex++;
				 // Capping windowStart at length-5 keeps render's reads of windowStart+0..4 in
				 // range, which also means the list must hold at least five cards. For example,
				 // with 10 cards, moving to index 5 with window 2 gives 5-2=3>2, so the window
				 // becomes 3, and it never passes 5.
				 if(windowStart<GameScene.heroCards.length-5&&(selectedIndex-windowStart)>2){
					 windowStart++;
				 }
			  }
		}
		return -1;
	}
	
	/**
	 * Does the same as updatePicSelect for GameScene.zombieRoster, returning 24 from screen 29 and
	 * 544 from screen 34.
	 */
	private short updateEnemySelect(long ms){
		for (int i = 0; i < GameScene.zombieRoster.length; i++) {
			GameScene.zombieRoster[i].update(ms);
		}
		if(inputState.isDown(1048576)){
			 return (short)(inputState.currentScreen==29?24:544);
		 }else if(inputState.isDown(8200)){
			 if(selectedIndex>0){
				 selectedIndex--;
				 if(windowStart>0&&(selectedIndex-windowStart)<2){
						windowStart--;
				 }
			 }
		 }else if(inputState.isDown(16896)){
			 if(selectedIndex<GameScene.zombieRoster.length-1){
				 selectedIndex++;
				 if(windowStart<GameScene.zombieRoster.length-5&&(selectedIndex-windowStart)>2){
					 windowStart++;
				 }
			  }
		}
		return -1;
	}
	
	/**
	 * Animates the coin, moves a four-row window over SHOP_ITEMS and buys the selected row on
	 * confirm. Exit goes to 3 from screen 25 and to 265 from screen 543.
	 */
	private short updateShop(long ms){
		coinAnim.update(ms);
		if(inputState.isDown(1048576)){
			return (short)(inputState.currentScreen==25?3:265);
		}else if(inputState.isDown(8200)){
			if(shopSelect>0){
				shopSelect--;
				// Going up scrolls as soon as the selection reaches the window's top row. For
				// example, shopSelect 2 with window 1 moves to 1, and 1-1=0, so the window becomes
				// 0.
				if(shopWindow>0&&shopSelect-shopWindow<=0){
					shopWindow--;
				}
			}
		}else if(inputState.isDown(16896)){
			if(shopSelect<SHOP_ITEMS.length-1){
				shopSelect++;
				// Going down scrolls once the selection passes the window's second row, and
				// shopWindow stops at length-4=7 so that rows 7..10 fill the last view.
				if(shopWindow<SHOP_ITEMS.length-4&&(shopSelect-shopWindow)>1){
					shopWindow++;
				}
			}
		}else if(inputState.isDown(655424)){
			if(showMessage){
				showMessage=false;
			}else{
				int id=SHOP_ITEMS[shopSelect][0];
				int price=SHOP_ITEMS[shopSelect][3];
				// itemsBought is indexed by the item's id from column 0, and an item already
				// bought only shows message 146.
				if(!PlayerData.itemsBought[id]){
					if(PlayerData.coins<price && !cheatMode){
						showMessage=true;
						messageId=145;
					}else{
						// Ids 0 to 4 raise maxCards from 6 to 10, and each also calls unlock for
						// every lower id. Ids 5, 7, 8 and 9 set unlockedSlots 0 to 3, and id 6
						// sets extraUnlocked. Id 10 has no case and only runs the common steps
						// below.
						switch(id){
						case 0:
							PlayerData.maxCards=6;
							break;
						case 1:
							PlayerData.maxCards=7;
							PlayerData.unlock(0);
							break;
						case 2:
							PlayerData.maxCards=8;
							PlayerData.unlock(0);
							PlayerData.unlock(1);
							break;
						case 3:
							PlayerData.maxCards=9;
							PlayerData.unlock(0);
							PlayerData.unlock(1);
							PlayerData.unlock(2);
							break;
						case 4:
							PlayerData.maxCards=10;
							PlayerData.unlock(0);
							PlayerData.unlock(1);
							PlayerData.unlock(2);
							PlayerData.unlock(3);
							break;
						case 5:
							PlayerData.unlockedSlots[0]=true;
							break;
						case 6:
							PlayerData.extraUnlocked=true;
							break;
						case 7:
							PlayerData.unlockedSlots[1]=true;
							break;
						case 8:
							PlayerData.unlockedSlots[2]=true;
							break;
						case 9:
							PlayerData.unlockedSlots[3]=true;
							break;
						}
						// Every successful purchase calls unlock(id) and save, then shows message
						// 144, while coins are only taken when cheatMode is off.
						if(!cheatMode) PlayerData.coins-=price;
						PlayerData.unlock(id);
						PlayerData.save();
						showMessage=true;
						messageId=144;
					}
				}else{
					showMessage=true;
					messageId=146;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Called once per frame with the milliseconds since the last frame. It returns the next screen
	 * id, or -1 to stay, and the caller is expected to switch screens and call the enter and exit
	 * hooks.
	 */
	public final short update(long elapsedMs) {
		// aniAnim stays null until step 0 of screen 13 creates it, so the earlier splash screens
		// skip this call.
		if(aniAnim!=null) aniAnim.update(elapsedMs);
		switch (inputState.currentScreen) {
			case 0:
				// After more than 2000 ms, screen 0 swaps splashImage for logo.png, resets the
				// timer and moves to screen 1. Screen 1 waits another 2000 ms, drops the image and
				// goes to loading screen 13.
				this.elapsedMs += elapsedMs;
				if (this.elapsedMs > 2000) {
					// Dropping the reference before System.gc allows the old image to be reclaimed
					// before the next one is loaded.
					splashImage = null;
					System.gc();
					splashImage = EngineUtil.loadImage("logo.png");
					this.elapsedMs = 0;
					return 1;
				}
				return -1;
			case 1:
				this.elapsedMs += elapsedMs;
				if (this.elapsedMs > 2000) {
					splashImage = null;
					System.gc();
					return 13;
				}
				return -1;
			case 2:
				// Mask 524288 starts looping music at volume 2, and mask 1048576 sets volume 0
				// without playing. Both continue to screen 3.
				if (inputState.isDown(524288)) {
					NavigationState.volume=2;
					NavigationState.music.play(0, -1);
					return 3;
				} else if (inputState.isDown(1048576)) {
					NavigationState.volume=0;
					return 3;
				}
				return -1;
			case 3:
				frameTimer += elapsedMs;
				// Cycles 0..3 once per update, to bob the arrows. It only advances on screen 3, so
				// the shop arrows sit at whatever offset was last reached.
				bounceOffset++;
				if (bounceOffset > 3) {
					bounceOffset = 0;
				}
				// A press sets wheelStep to 1. Each later tick of more than 100 ms adds 1, and
				// when the step reaches 3 the index moves and the wheel stops. So a move spans two
				// such ticks, and keys are ignored until it ends.
				if (wheelMoving) {
					if (frameTimer > 100) {
						wheelStep++;
						if (wheelStep > 2) {
							if (wheelDirUp) {
								wheelIndex--;
								// Both directions wrap around the eight positions, so moving up
								// from 0 lands on 7.
								if (wheelIndex < 0) {
									wheelIndex = WHEEL_ORDER.length - 1;
								}
							} else {
								wheelIndex++;
								if (wheelIndex >= WHEEL_ORDER.length) {
									wheelIndex = 0;
								}
							}
							wheelStep = 0;
							wheelMoving = false;
						}
						frameTimer = 0;
					}
				} else {
					if(inputState.isDown(8200)) {
						wheelStep = 1;
						wheelDirUp = true;
						wheelMoving = true;
						frameTimer = 0;
					}else if(inputState.isDown(16896)){
						wheelStep = 1;
						wheelDirUp = false;
						wheelMoving = true;
						frameTimer = 0;
					} else if (inputState.isDown(655424)) {
						if (showWarning) {
							showWarning = false;
						} else {
							switch (WHEEL_ORDER[wheelIndex]) {
								case 0:
									GameScene.challengeMode = false;
									// With levelIndex 0 the options panel is skipped and play goes
									// straight to 270. Otherwise screen 22 opens with tab 1
									// preselected.
									boolean displayed = PlayerData.levelIndex > 0;
									if (displayed) {
										tabIndex = 1;
										return 22;
									} else {
										return 270;
									}
								case 1:
									// The challenge opens after the first full pass through the
									// levels; until then a warning banner is shown.
									if (PlayerData.cycle > 0) {
										GameScene.challengeMode = true;
										// In challenge mode the same choice depends on
										// PlayerData.stage, and the direct target is 282.
										displayed = (PlayerData.stage>0);
										if (displayed) {
											tabIndex = 1;
											return 22;
										} else {
											return 282;
										}
									} else {
										showWarning = true;
									}
									break;
								case 2:
									modeIndex = 0;
									return 24;
								case 3:
									return 4;
								case 4:
									return 5;
								case 5:
									return 6;
								case 6:
									return 7;
								case 7:
									return 25;
							}
						}
					}
				}
				return -1;
			case 4:
			case 522:
				if(inputState.isDown(1048576)){
					// The screen id this handler was entered under decides the exit: 4 returns to
					// 3 and 522 returns to 265.
					return (short)(inputState.currentScreen==4?3:265);
				}
				// volume ranges 0..4. Stepping from 0 to 1 starts playback, but only when entered
				// as screen 4. Falling back to 0 stops it, and every other step just calls
				// updateVolume.
				if(inputState.isDown(65664)&&NavigationState.volume<4){
					if(++NavigationState.volume==1){
						if(inputState.currentScreen==4){
							NavigationState.music.play(0, -1);
						}
					}else{
						NavigationState.updateVolume();
					}
				}
				if(inputState.isDown(32800)&&NavigationState.volume>0){
					if(--NavigationState.volume==0){
						NavigationState.music.stop();
					}else{
						NavigationState.updateVolume();
					}
				}
				return -1;
			case 5:
			case 523:
				// Only one key per update is matched against the next code entry, and any other
				// press reported by isDown(-1) starts the sequence over. Matching all seven in
				// order flips cheatMode and resets the counter.
				if(cheatIndex<CHEAT_CODE.length&&inputState.isDown(CHEAT_CODE[cheatIndex])){
					cheatIndex++;
					if(cheatIndex==CHEAT_CODE.length){
						cheatIndex=0;
						cheatMode=!cheatMode;
					}
				}else if(inputState.isDown(-1)){
					cheatIndex=0;
				}
				if(inputState.isDown(1048576)){
					return (short)(inputState.currentScreen==5?3:265);
				}
				// While a key is held, scrollY moves 10 per update. It stops at scrollLimit1-150,
				// the 150-pixel height of the scroll clip. With 20 lines the limit is 320, so
				// scrolling stops at 170.
				if(inputState.isHeld(8200)){
					if(scrollY>0) scrollY-=10;
				}else if(inputState.isHeld(16896)){
					if(scrollY<scrollLimit1-150) scrollY+=10;
				}
				return -1;
			case 13:
			 // Does one loading stage per update so the loading text can be drawn in between.
			 // Stage 2 returns before initStep++, so initStep stays at 2 and re-entering screen 13
			 // goes straight to screen 2.
			 switch (initStep) {
				case 0:
					menuItemSheet = EngineUtil.loadImage("menuitem.png");
					menuStrips = EngineUtil.loadImage("menustrs.png");
					picBox = EngineUtil.loadImage("picbox.png");
					coinAnim = new Animation("/coin.dat", "/coin.png");
					aniAnim= new Animation("/anis.dat", "/anis.png");
					coinAnim.setLooping(true);
					aniAnim.setLooping(true);
					aniAnim.setSequence(11);
					volumeAnim = new Animation("/volume.dat", "/volume.png");
					volumeAnim.setLooping(true);
					menuIcons = new Image[ICON_NAMES.length];
					for (int i = 0; i < ICON_NAMES.length; i++) {
						menuIcons[i] = EngineUtil.loadImage(ICON_NAMES[i]+".png");
					}
					break;
				case 1:
					GameScene.instance.initAssets();
					break;
				case 2:
					return 2;
				}
				initStep++;
				return -1;
			case 22:
				// On confirm, tab 0 leads to screen 23 and tab 1 leads to 282, and mask 25096
				// switches tabs.
				if(inputState.isDown(655424)){
					if(tabIndex==0){
						return 23;
					}else if(tabIndex==1){
						return 282;
					}
				}else if(inputState.isDown(1048576)){
					tabIndex=0;
					return 3;
				}else if(inputState.isDown(25096)){
					tabIndex=1-tabIndex;
				}
				return -1;
			case 23:
				if(inputState.isDown(1048576)){
					return 22;
				}else if(inputState.isDown(655424)){
					// In challenge mode, confirming clears stage, savedLevel and savedLayout
					// before going to 282. Otherwise it goes to 270 with the saved data left as it
					// is.
					if(GameScene.challengeMode){
						PlayerData.stage=0;
						PlayerData.savedLevel=0;
						PlayerData.savedLayout=null;
						return 282;	
					}
					return 270;
				}
				return -1;
			case 6:
				// Scrolls the second text list exactly as screen 5 scrolls the first, bounded by
				// scrollLimit2.
				if(this.inputState.isDown(1048576)) return 3;
				if(inputState.isHeld(8200)){
					if(scrollY>0) scrollY-=10;
				}else if(this.inputState.isHeld(16896)){
					if(scrollY<scrollLimit2-150) scrollY+=10;
				}
				return -1;
			case 7:	
				if(this.inputState.isDown(1048576)) return 3;
				if (this.inputState.isDown(655424)) return 200;
				return -1;
			case 24:
			case 544:
				if (this.inputState.isDown(1048576)){
					// Exit goes to 3 from screen 24 and to 265 from screen 544. Confirm adds the
					// same offset to the chosen list screen.
					return (short)(this.inputState.currentScreen == 24 ?
							3:265);
				} else if(this.inputState.isDown(655424)){
					if(this.modeIndex == 0){
						return (short)(this.inputState.currentScreen == 24?
							28:33);
					}else{
						return (short)(this.inputState.currentScreen == 24?
								29:34);
					}
				}else if(this.inputState.isDown(25096)){
					this.modeIndex = 1-this.modeIndex;
				}
				return -1;
			case 28:
			case 33:
				return updatePicSelect(elapsedMs);
			case 29:
			case 34:
				return updateEnemySelect(elapsedMs);
			case 30:
				// Exit waits briefly in GameScene before returning to 3, and confirm goes to 282.
				if(inputState.isDown(1048576)){
					GameScene.sleepBriefly();
					return 3;
				}else if(inputState.isDown(655424)){
					return 282;
				}
				return -1;
			case 524:
				// Here the two masks swap roles compared with screen 30: 1048576 goes to 265, and
				// confirm waits briefly before returning to 3.
				if(this.inputState.isDown(1048576))  return 265;
				else if(this.inputState.isDown(655424)){
					GameScene.sleepBriefly();
					return 3;
				}
				return -1;
			case 27:
				if(this.inputState.isDown(32800)){
					// Adding levelCount-1 instead of subtracting 1 keeps the remainder
					// non-negative: level 0 wraps to levelCount-1.
					PlayerData.levelIndex=(PlayerData.levelIndex+HeroData.levelCount-1)%HeroData.levelCount;
				}else if(this.inputState.isDown(65664)){  
					// Forward wraps too, so levelIndex levelCount-1 becomes 0.
					PlayerData.levelIndex=(PlayerData.levelIndex+1)%HeroData.levelCount;
				}else{
					if(this.inputState.isDown(655424)){
						return 282;
					}
					if(this.inputState.isDown(1048576)){
						return 3;
					}
				}
				return -1;
			case 25:
			case 543:
				return updateShop(elapsedMs);
		}
		return -1;
	}
	
	private void drawScrollList(Graphics g, short[] buf, short[]offsets, int lines, int max) {
        HudPainter.drawBox(g, 22, 70, 196, 190);
        g.setClip(40, 90, 160, 150);
        int y = 90-scrollY;
        for (int i = 0; i < lines; i++) {
            // A line is drawn only if some of it falls below the clip top, and the loop stops at
            // the first line that starts below y 240, the clip's bottom. The layout keeps each
            // line's start and end at offsets 1+2i and 2+2i.
            if (y+14 > 90) {
                if (y <= 240) {
                    TextRenderer.drawScrollEntry(g, buf, 40, y, offsets[1+(i<<1)], offsets[2+(i<<1)], 0);
                } else break;
            }
            y += 16;
        }
        g.setClip(0, 0, 240, 320);
        // The up arrow shows once scrolled, and the down arrow shows while the same limit that
        // update uses still allows scrolling.
        if(scrollY>0) HudPainter.drawArrow(g, (byte)0, 40+60, 270, Graphics.HCENTER|Graphics.TOP);
        if(scrollY<max-150) HudPainter.drawArrow(g, (byte)1, 40+100, 270, Graphics.HCENTER|Graphics.TOP);
    }
	
	private void drawOptionsPanel(Graphics g) {
        HudPainter.drawTab(g, 22, 97, 196, 50, 5, this.tabIndex == 0);
        HudPainter.drawTab(g, 22, 156, 196, 90, 6,this.tabIndex == 1);
        if(GameScene.challengeMode){
        	HudPainter.drawNumber(g, PlayerData.stage+1,120,226, Graphics.HCENTER|Graphics.VCENTER,(byte)3);
        }else{
        	// Levels are shown in groups of ten as two numbers with a drawNumber(-1) call between
        	// them. For example, levelIndex 23 draws 3 at x 100 and 4 at x 140.
        	int group=PlayerData.levelIndex/10;
        	int levelInGroup=PlayerData.levelIndex%10;
        	HudPainter.drawNumber(g, 1+group,100,226,Graphics.VCENTER|Graphics.RIGHT,(byte)3);
        	HudPainter.drawNumber(g, -1,120,226,Graphics.HCENTER|Graphics.VCENTER,(byte)3);
        	HudPainter.drawNumber(g, 1+levelInGroup,140,226,Graphics.VCENTER|Graphics.LEFT,(byte)3);
        }
        HudPainter.drawSoftKey(g, (byte)0, (byte)0);
        HudPainter.drawSoftKey(g, (byte)1, (byte)1);
    }
	
	/**
	 * Draws the current screen from the fields that update maintains, and it also lazily lays out
	 * the text for screens 5/523 and 6.
	 */
	public final void render(Graphics g) {
		short s=inputState.currentScreen;
		// mainBackground exists only between onEnterState(3) and onExitState(3), which is why only
		// screen 3 uses it, and every other screen draws mbgImage.
		if(s!=3){
			GraphicsUtil.drawImage(g, mbgImage, 0, 0, 0);
			Animation.drawRegion(g, mbgImage, 0, 0, 120, 320, 2, 120,0,0);
		}else{
			GraphicsUtil.drawImage(g, mainBackground, 0, 0, 0);
		}
		switch (s) {
			case 0:
				GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0xffffff);
				GraphicsUtil.drawImage(g, splashImage, 120, 160, Graphics.HCENTER|Graphics.VCENTER);
				break;
			case 1:
				GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0xffffff);
				GraphicsUtil.drawImage(g, splashImage, 120, 160, Graphics.HCENTER|Graphics.VCENTER);
				break;
			case 2:
				HudPainter.drawBanner(g, 0);
				HudPainter.drawSoftKey(g, (byte)2, (byte)0);
				HudPainter.drawSoftKey(g, (byte)3, (byte)1);
				break;
			case 13:
				GraphicsUtil.drawString(g, "加载中...", 120, 160, Graphics.HCENTER|Graphics.TOP, 0xffff00);
				break;
			case 3:
				for(int i=0;i<7;i++){
					// idx places item i on WHEEL_OFFSETS and shifts it by wheelStep in the move's
					// direction. itemIdx is the wheel position i-3 away from the centre, and
					// adding the array length keeps the remainder non-negative, so position 0 with
					// i=0 gives (0+8-3)%8=5.
					int itemIdx=wheelIndex,idx=11-((3-i)*3)+(wheelDirUp?wheelStep:-wheelStep);
					itemIdx=(itemIdx+WHEEL_ORDER.length+(i-3))%WHEEL_ORDER.length;
					// Only the centre item of a wheel at rest uses the highlighted strip column at
					// x 56.
					int selected=0;if(!wheelMoving&&i==3) selected=1;
					GraphicsUtil.drawImage(g, menuItemSheet, 240+WHEEL_OFFSETS[idx][0], 215+WHEEL_OFFSETS[idx][1], 3);
					GraphicsUtil.drawImageRegion(g, menuStrips, selected!=0?56:0, itemIdx*15, 56, 15, 240+WHEEL_OFFSETS[idx][0], 215+WHEEL_OFFSETS[idx][1], 3);
				}
				HudPainter.drawArrow(g, (byte)0,150,170-bounceOffset, Graphics.HCENTER|Graphics.BOTTOM);
	            HudPainter.drawArrow(g, (byte)1,150,260+bounceOffset, Graphics.HCENTER|Graphics.TOP);
	            if(showWarning){
	            	HudPainter.drawBanner(g, 157);
	            }
	            // The best stage label and number are drawn only once bestStage is positive.
	            if(PlayerData.bestStage>0){
	            	TextRenderer.drawTextStyled(g, 165,0,3,0,1);
	            	HudPainter.drawNumber(g, PlayerData.bestStage, TextRenderer.textWidth(165),0,0,(byte)0);
	            }
	            HudPainter.drawSoftKey(g, (byte)0, (byte)0);
	            break;
			case 23:
				HudPainter.drawBanner(g, 26);
				HudPainter.drawSoftKey(g, (byte)2, (byte)0);
				HudPainter.drawSoftKey(g, (byte)3, (byte)1);
				break;
			case 4:
			case 522:
				GraphicsUtil.drawImage(g, menuIcons[0], 120, 15, Graphics.HCENTER|Graphics.TOP);
				HudPainter.drawTab(g, 22,97, 196, 50,27,true);
				// The volume animation sequence is the volume itself, from 0 to 4.
				volumeAnim.setSequence(NavigationState.volume);
				volumeAnim.draw(g, 70+110, 122);
				HudPainter.drawSoftKey(g, (byte)1, (byte)1);
				break;
			case 524:
				HudPainter.drawBanner(g, 155);
	            HudPainter.drawSoftKey(g, (byte)2, (byte)0);
	            HudPainter.drawSoftKey(g, (byte)3, (byte)1);
				break;
			case 5:
			case 523:
				GraphicsUtil.drawImage(g, menuIcons[1], 120, 15, Graphics.HCENTER|Graphics.TOP);
				// Lays the help text out for width 160 on first draw. Element 0 of the layout is
				// the line count, and at 16 pixels a line, lineCount<<4 gives the total height.
				if (scrollBuf1 == null) {
                    scrollBuf1 = TextRenderer.loadScrollBuf(1);
                    scrollOffsets1 = TextRenderer.layoutScrollBuf(scrollBuf1, 160);
                    lineCount1 = scrollOffsets1[0];
                    scrollLimit1 = lineCount1 << 4;
                }
                drawScrollList(g, scrollBuf1, scrollOffsets1, lineCount1, scrollLimit1);
                HudPainter.drawSoftKey(g, (byte)1, (byte)1);
                if(cheatMode) GraphicsUtil.drawString(g, "CHEAT MODE", 0, 0, 0, 0xffff00);
				break;
			case 6:
				GraphicsUtil.drawImage(g, menuIcons[2], 120, 15, Graphics.HCENTER|Graphics.TOP);
				if (scrollBuf2 == null) {
                    scrollBuf2 = TextRenderer.loadScrollBuf(2);
                    scrollOffsets2 = TextRenderer.layoutScrollBuf(scrollBuf2, 160);
                    lineCount2 = scrollOffsets2[0];
                    scrollLimit2 = lineCount2 << 4;
                }
                drawScrollList(g, scrollBuf2, scrollOffsets2, lineCount2, scrollLimit2);
                HudPainter.drawSoftKey(g, (byte)1, (byte)1);
				break;
			case 7:
				HudPainter.drawBanner(g,7);
	            HudPainter.drawSoftKey(g, (byte)2, (byte)0);
	            HudPainter.drawSoftKey(g, (byte)3, (byte)1);
				break;
			case 30:
				HudPainter.drawBanner(g, 18);
				if(GameScene.challengeMode && GameScene.newRecord){
					TextRenderer.drawText(g, 164,120,30,Graphics.HCENTER|Graphics.TOP);
					// blinkFlag flips on every render, so the new best stage shows on every other
					// frame.
					if(blinkFlag){
		            	HudPainter.drawNumber(g, PlayerData.bestStage, 120,50,Graphics.HCENTER|Graphics.TOP,(byte)3);
		            }
					blinkFlag=!blinkFlag;
				}
				HudPainter.drawSoftKey(g, (byte)2, (byte)0);
				HudPainter.drawSoftKey(g, (byte)3, (byte)1);
				break;
			case 28:
			case 33:
				 GraphicsUtil.drawImage(g, menuIcons[3], 120,15, Graphics.HCENTER|Graphics.TOP);
				 HudPainter.drawBox(g, 86, 65, 140, 190);
				 HudPainter.drawArrow(g, (byte)0, 60,58, Graphics.HCENTER|Graphics.BOTTOM);
		         HudPainter.drawArrow(g, (byte)1, 60,262, Graphics.HCENTER|Graphics.TOP);
		         // Draws the five window rows, then outlines the selected row at 39 pixels per row
		         // and shows that card's name and hint text.
		         for(int i=0;i<5;i++){
		            GameScene.heroCards[windowStart+i].drawWithMode(g, 49, 65+i*39, (byte)4);
		         }
		         GraphicsUtil.drawImage(g, picBox, 60, 82+(selectedIndex-windowStart)*39, 3);
		         TextRenderer.drawText(g, 64+GameScene.heroCards[selectedIndex].getNameText(), 156, 160, Graphics.HCENTER|Graphics.TOP);
		         GameScene.heroCards[selectedIndex].drawIcon(g, 142, 120);
		         HudPainter.drawHint(g, 96, 180, 120, 0, 64+GameScene.heroCards[selectedIndex].getHintText());
		         HudPainter.drawSoftKey(g, (byte)1, (byte)1);
				break;
			case 29:
			case 34:
				GraphicsUtil.drawImage(g, menuIcons[3], 120,15, Graphics.HCENTER|Graphics.TOP);
				HudPainter.drawBox(g, 86, 65, 140, 190);
				HudPainter.drawArrow(g, (byte)0, 60,58, Graphics.HCENTER|Graphics.BOTTOM);
		        HudPainter.drawArrow(g, (byte)1, 60,262, Graphics.HCENTER|Graphics.TOP);
		        for(int i=0;i<5;i++){
		        	// Each enemy is clipped to its row cell. dx shifts x and dy
		        	// shifts y for types 5, 6 and 11.
		        	g.setClip(45-7,65+i*39,44,34);
		        	int dx=0,dy=0;
		        	if(GameScene.zombieRoster[windowStart+i].getType()==5){
		        		dy=-35;
		        	}else if(GameScene.zombieRoster[windowStart+i].getType()==6 ||GameScene.zombieRoster[windowStart+i].getType()==11 ){
		        		dy=-35;
		        		dx=-10;
		        	}
		        	GameScene.zombieRoster[windowStart+i].draw(g,80+dx,62+dy+i*39+68);
		        }
		        g.setClip(0,0,240,320);
		        // The left and right 22-pixel edges of picBox frame the selected enemy row.
		        GraphicsUtil.drawImageRegion(g, picBox, 0,0,22, picBox.getHeight(), 45-7,82+(selectedIndex-windowStart)*39, 6);
		        GraphicsUtil.drawImageRegion(g, picBox, picBox.getWidth()-22,0,22, picBox.getHeight(), 67-7,82+(selectedIndex-windowStart)*39, 6);
		        GameScene.zombieRoster[selectedIndex].draw(g, 156,120);
		        Zombie z=GameScene.zombieRoster[selectedIndex];
		        boolean found=false;
		        // Every roster type needs a row in zombieTable, otherwise render throws.
		        for (int i = 0; i < HeroData.zombieTable.length; i++) {
		            if (HeroData.zombieTable[i][0] == z.type) {
		            	found=true;
		            	// The name text id is 110 plus column 1 of the matching zombieTable row,
		            	// cast to byte.
		            	TextRenderer.drawText(g, 110+(byte)HeroData.zombieTable[i][1], 156, 160, Graphics.HCENTER|Graphics.TOP);
		            	HudPainter.drawHint(g, 96, 180, 120, 0, 110+GameScene.zombieRoster[selectedIndex].getHintText());
		            	HudPainter.drawSoftKey(g, (byte)1, (byte)1);
		                break;
		            }
		        }
		        if(!found) throw new RuntimeException("Unsupported enemy type : " + z.type);
				break;
			case 24:
			case 544:
				 GraphicsUtil.drawImage(g, menuIcons[3], 120,15, Graphics.HCENTER|Graphics.TOP);
				 HudPainter.drawTab(g, 22, 67, 196, 80, 3,modeIndex==0);
				 HudPainter.drawTab(g, 22, 156, 196, 80, 4,modeIndex==1);
				 HudPainter.drawSoftKey(g, (byte)0, (byte)0);
				 HudPainter.drawSoftKey(g, (byte)1, (byte)1);
				break;
			case 22:
				drawOptionsPanel(g);
				break;
			case 27:
				GraphicsUtil.drawString(g, "<", 110, 140, Graphics.HCENTER|Graphics.TOP, wheelIndex == 0 ? 0xff0000 : 0xffff00);
				GraphicsUtil.drawString(g, ">", 130, 140, Graphics.HCENTER|Graphics.TOP, wheelIndex == 1 ? 0xff0000 : 0xffff00);
				// The label is read with levelIndex, so LabelTable.labels needs an entry for every
				// level.
				GraphicsUtil.drawString(g, LabelTable.labels[PlayerData.levelIndex], 120, 170, Graphics.HCENTER|Graphics.TOP, wheelIndex == 1 ? 0xff0000 : 0xffff00);
				break;
			case 25:
			case 543:
				drawShop(g);
				break;
		}
	}
	
	/**
	 * Shows the coin balance and four item rows starting at shopWindow, and aniAnim marks the
	 * selected row.
	 */
	private void drawShop(Graphics g){
		GraphicsUtil.drawImage(g, menuIcons[4], 180, 15, Graphics.HCENTER|Graphics.TOP);
		coinAnim.draw(g, 40, 40);
		HudPainter.drawNumber(g, PlayerData.coins, 60, 35, 0,(byte)2);
		for(int i=0;i<4;i++){
			HudPainter.drawBox(g,22, 100+i*40, 196, 35);
			TextRenderer.drawText(g, SHOP_ITEMS[shopWindow+i][1], 70, 100+i*40+17, Graphics.VCENTER|Graphics.LEFT);
			HudPainter.drawNumber(g, SHOP_ITEMS[shopWindow+i][3], 200, 100+i*40+14, Graphics.TOP|Graphics.RIGHT,(byte)5);
			// Reads itemsBought by row, which matches updateShop only while column 0 equals the
			// row index.
			if(PlayerData.itemsBought[shopWindow+i]){TextRenderer.drawText(g, 147, 218, 100+i*40, Graphics.TOP|Graphics.RIGHT);}
			if(shopSelect==shopWindow+i){
				aniAnim.draw(g, 52, 100+i*40+25);
			}
		}
		// The arrows show whenever more rows exist above or below the selection, and they bob by
		// the bounceOffset that screen 3 last left.
		if(shopSelect>0) HudPainter.drawArrow(g, (byte)0, 120,90-bounceOffset, Graphics.HCENTER|Graphics.BOTTOM);
	    if(shopSelect<SHOP_ITEMS.length-1) HudPainter.drawArrow(g, (byte)1, 120,265+bounceOffset, Graphics.HCENTER|Graphics.TOP);
	    if(showMessage)HudPainter.drawBanner(g, messageId);
		HudPainter.drawSoftKey(g, (byte)0, (byte)0);
		if(!showMessage) HudPainter.drawSoftKey(g, (byte)1, (byte)1);  
	}
	
	/**
	 * Runs on every screen change, so every list and text screen opens at the top with the first
	 * entry selected.
	 */
	public final void onEnterState(short state) {
		scrollY = 0;
		windowStart = 0;
		selectedIndex = 0;
		switch (state) {
			case 3:
				// Loads main.png only when it is missing, and always restarts the looping music on
				// entry to screen 3.
				if(mainBackground==null){
					System.gc();
					mainBackground = EngineUtil.loadImage("main.png");
				}
				NavigationState.music.play(0, -1);
				break;
		}
	}
	
	/**
	 * Leaving screen 3 frees its background, so the next entry loads it again.
	 */
	public final void onExitState(short state) {
		switch (state) {
			case 3:
				mainBackground=null;
				System.gc();
				break;
		}
	}
}

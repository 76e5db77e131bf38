package com.jaldania.pvz;

import com.jaldania.Card;
import com.jaldania.engine.Draw;
import com.jaldania.engine.GameCanvas;
import com.jaldania.engine.ImageLoader;
import com.jaldania.engine.Sprite;
import com.jaldania.text.TextRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages the menu and other non-combat screens: drawing, input handling
 * and scene enter/exit hooks. Scene IDs are those of the canvas' active scene.
 */
public final class GameScreen implements EnemyData {

    // Canvas that owns the active scene and key state.
    private GameCanvas game;

    // Splash screen timer (milliseconds).
    private long elapsedMs = 0;

    // Index of the currently selected main menu carousel slot.
    private int selectedIndex;

    // Selected entry on the mode screen (0: new game, 1: continue).
    private int modeIndex;

    // Gallery choice cursor (0: Plant list, 1: Enemy list).
    private int galleryChoice;

    // Carousel display order mapping selection indices to menu entries.
    private static final int[] CAROUSEL_ORDER = {0, 1, 3, 7, 2, 4, 5, 6};

    // Main menu components.
    private Image[] titleImages;            // Title images.
    private Image mainBackground;           // Main menu background.
    private Image menuBackground;           // Common menu background.
    private Image menuItemImage;            // Carousel item image.
    private Image menuStrips;               // Menu item strip images.
    private Image picBox;                   // Selection frame image.
    /**
     * Created in the first loading step. The shop uses it without a null check, so the shop must
     * be reached only after scene 13.
     */
    public static Sprite coinAnim;          // Coin animation sprite.
    /**
     * Created in the first loading step. update checks for null because it also runs during the
     * splash scenes, before that step.
     */
    public static Sprite animPlayer;        // Selection marker sprite.
    /**
     * Its frame index follows MusicPlayer.track, which ranges 0–4.
     */
    private Sprite volumeAnim;              // Volume animation sprite.

    // Menu title image filenames (without .png extension).
    private static final String[] menuImageNames = {
        "options",
        "help",
        "about",
        "pic",
        "shop"
    };

    // Handles paid purchases.
    private Card card;

    // Logo image.
    private Image logoImage;

    // Carousel position offsets: {x, y} for each of the 23 display slots.
    private static final int[][] OFFSETS = {
        {55, -60}, {55, -60}, {55, -60}, {55, -60}, {27, -60},
        { 0, -60}, {-10, -50}, {-20, -40}, {-30, -30}, {-40, -20},
        {-50, -10}, {-60,   0}, {-50,  10}, {-40,  20}, {-30,  30},
        {-20,  40}, {-10,  50}, {  0,  60}, { 27,  60}, { 55,  60},
        { 55,  60}, { 55,  60}, { 55,  60}
    };

    // Carousel animation state.
    private int swayStep = 0;       // Swaying animation step
    private boolean swaying;        // True during swaying animation
    private boolean swayLeft;       // Direction of swaying (true = left)
    private int bounce;             // Navigation arrow bounce effect (0-3)

    private boolean lockedFlash;    // Shows the locked message on the main menu

    // Help screen text state (scrollable list).
    private short[] helpText;          // Help text data
    private short[] helpLines;         // Line layout of the help text
    private int scrollLimit;           // Number of lines
    private int scrollMax;             // Total text height in pixels

    // About screen text state (scrollable list).
    private short[] aboutText;         // About text data
    private short[] aboutLines;        // Line layout of the about text
    private int aboutLineCount;        // Number of lines
    private int aboutHeight;           // Total text height in pixels

    // Scroll offset of the help/about lists.
    private int scrollY;
    private boolean blinkOn;                     // Blink toggle for survival record display
    private int listCursor;                      // Currently highlighted list index
    private int listFirstVisible;                // First visible item in the scrollable list

    // Shop entries: {itemId, nameId, iconId, price, flag}.
    public static final int[][] LEVELS = {
        {0, 28, 29, 200, 0},
        {1, 30, 31, 750, 0},
        {2, 32, 33, 8000, 0},
        {3, 34, 35, 30000, 0},
        {4, 36, 37, 100000, 0},
        { 5, 38, 39, 50000, 0},
        { 6, 48, 49, 30000, 0},
        { 7, 40, 41, 20000, 0},
        { 8, 42, 43, 20000, 0},
        { 9, 44, 45, 30000, 0},
        { 10, 46, 47, 200000, 0},
        { 11, 50, 51, 200000, 0}
    };

    private boolean showResult;             // Whether to show purchase result popup
    private int resultMessageId;            // Result message ID to display

    // Text panel state.
    private int textScroll;    // Scroll position in text panel (pixels)
    private int textHeight;    // Total text panel height (pixels)

    private int loadStep;           // Loading step counter (0: images and sprites, 1: resources, 2: complete)
    private int swayTimer;          // Swaying animation timer (milliseconds)

    // Key sequence that toggles cheat mode on the help screen.
    private static final int[] CHEAT_CODE = {
        4, 64, 1024, 128, 16, 64, 256
    };
    /**
     * Number of CHEAT_CODE keys matched in a row. It is reset to 0 on a full match, so it stays
     * below CHEAT_CODE.length between updates.
     */
    private int cheatIndex = 0;

    // Toggled by the cheat code.
    public static boolean cheatMode;

    private int levelIndex;         // Current shop list selection index
    private int levelScroll;        // Shop list scroll offset

    // Purchase result message shown after a purchase attempt.
    private int statusMessage;

    // Screen to return to from the purchase dialog (0: in-game popup, 1: shop, 2: shop duplicate).
    private static int returnState;

    // Purchase flow sub-state shared across multiple purchase screens.
    // 0 = show price/confirmation, 2 = show result feedback and wait for user dismissal.
    private static int purchaseStage;

    /** Creates the screen manager and loads the common images. */
    public GameScreen(GameCanvas canvas) {
        // Initialize game variable.
        this.game = canvas;

        // Load common background.
        this.menuBackground = ImageLoader.loadImage("mbg.png");

        // Load logo image.
        this.logoImage = ImageLoader.loadImage("logo.png");

        this.card = new Card(canvas.midlet);
    }

    /** Draws a text file as a scrollable plain text panel.
     * 
     * <p> Used by:
     * <ul>
     *    <li>Screen 5 - Help</li>
     *    <li>Screen 6 - About</li>
     * </ul>
     */
    private void drawScrollList(Graphics g, short[] text, short[] lines,
            int rowLimit, int maxScroll) {
        final int panelX = 40;
        final int panelY = 90;
        final int panelW = 160;
        final int panelH = 150;
        final int lineH = 16;

        if (PvzGame.checkKey1()) {
            return;
        }

        // Draw border.
        PvzHud.drawBoxFrame(g, 22, 70, 196, 190);

        // Set clipping region.
        g.setClip(panelX, panelY, panelW, panelH);
        // Rows are 16 px apart, starting scrollY pixels above the panel top.
        int drawY = panelY - this.scrollY;

        for (int i = 0; i < rowLimit; i++) {
            // Rows whose 14 px glyphs end above the panel top are skipped. Drawing stops once a
            // row starts below y 240, the panel bottom (90 + 150).
            if (drawY + 14 > panelY) {
                if (drawY > 240) {
                    break;
                }
                // lines[0] holds the line count, and the two layout values for line i follow at
                // 2i + 1 and 2i + 2.
                TextRenderer.drawText(g, text, panelX, drawY,
                        lines[i * 2 + 1], lines[i * 2 + 2], 0);
            }
            drawY += lineH;
        }

        // Reset clipping region.
        g.setClip(0, 0, 240, 320);

        // Draw scroll arrows.
        if (this.scrollY > 0) {
            PvzHud.drawArrSprite(g, (byte) 0, 100, 270, 17);
        }
        // 150 is the panel height, so the arrow shows until the last line reaches the panel
        // bottom.
        if (this.scrollY < maxScroll - 150) {
            PvzHud.drawArrSprite(g, (byte) 1, 140, 270, 17);
        }
    }

    /**
     * Draws the shop screen.
     * Shows a scrollable list of items with bought status and prices,
     * the current selection marker, and a purchase result popup if active.
     */
    private void drawLevelSelect(Graphics g) {
        // Draw title.
        Draw.drawImage(g, this.titleImages[4], 180, 15, 17);

        // Draw coin count.
        coinAnim.paintAt(g, 40, 40);
        PvzHud.drawNumber(g, PlayerData.money, 60, 35, 0, (byte) 2);

        // Draw item list (4 visible entries): name, price, bought indicator.
        for (int i = 0; i < 4; i++) {
            PvzHud.drawBoxFrame(g, 22, 100 + i * 40, 196, 35);
            // Item name.
            TextRenderer.drawSymbol(g, LEVELS[levelScroll + i][1], 70,
                    100 + i * 40 + 17, 6);
            // Price.
            PvzHud.drawNumber(g, LEVELS[levelScroll + i][3], 200,
                    100 + i * 40 + 14, 24, (byte) 5);
            // Bought icon.
            if (PlayerData.levelDone[levelScroll + i]) {
                TextRenderer.drawSymbol(g, 147, 218, 100 + i * 40, 24);
            }
            // Current selection marker.
            if (this.levelIndex == levelScroll + i) {
                animPlayer.paintAt(g, 52, 100 + i * 40 + 25);
            }
        }

        // Draw up/down arrows.
        if (this.levelIndex > 0) {
            PvzHud.drawArrSprite(g, (byte) 0, 120, 90 - this.bounce, 33);
        }
        if (this.levelIndex < LEVELS.length - 1) {
            PvzHud.drawArrSprite(g, (byte) 1, 120, 265 + this.bounce, 17);
        }
        PvzHud.drawScroll(g);

        // Draw purchase result popup.
        if (this.showResult) {
            PvzHud.drawListPanel(g, this.resultMessageId);
        }

        // Draw softkey labels and arrows.
        PvzHud.drawSksSprite(g, (byte) 0, (byte) 0);
        if (!this.showResult) {
            PvzHud.drawSksSprite(g, (byte) 1, (byte) 1);
        }
    }

    private void drawTextPanel(Graphics g, short[] text) {
        g.setClip(10, 10, 220, 270);
        // textHeight comes from this draw, so update bounds scrolling by the height from the last
        // render. Until a panel is first rendered it holds the previous panel's value, or 0.
        this.textHeight = PvzHud.drawPagedList(g, 10, 10 - this.textScroll,
                220, 20, text);
        g.setClip(0, 0, 240, 320);

        // Draw up/down arrows.
        if (this.textScroll > 0) {
            PvzHud.drawArrSprite(g, (byte) 0, 100, 290, 17);
        }
        // 270 matches the clip height set above. The arrow shows until the text bottom reaches the
        // clip bottom.
        if (this.textScroll < this.textHeight - 270) {
            PvzHud.drawArrSprite(g, (byte) 1, 140, 290, 17);
        }
    }

    

    /**
     * Maps a carousel slot index to its corresponding icon ID.
     */
    private static int getCarouselIcon(int slot) {
        // slot must be 0..CAROUSEL_ORDER.length − 1. An order value outside 0–7 maps to -1.
        switch (CAROUSEL_ORDER[slot]) {
            case 0:  return 8;
            case 1:  return 9;
            case 2:  return 12;
            case 3:  return 10;
            case 4:  return 13;
            case 5:  return 14;
            case 6:  return 15;
            case 7:  return 11;
            default: return -1;
        }
    }

    /**
     * Updates the plant selection list.
     * Supports scrolling through the list and back navigation.
     *
     * @param  elapsed time since last frame in ms
     * @return next state, or -1 to stay in this scene
     */
    private short updateItemList(long elapsed) {
        // Update animation for all items.
        for (int i = 0; i < PvzGame.plantCards.length; i++) {
            PvzGame.plantCards[i].update(elapsed);
        }

        if (this.game.wasKeyPressed(1048576)) {
            // Scene 28 goes back to choice screen 24 and its duplicate 33 goes back to 544, so
            // each flow stays within its own scene IDs.
            return this.game.activeScene == 28 ? (short)24 : (short)544;
        }
        if (this.game.wasKeyPressed(8200)) {
            if (this.listCursor > 0) {
                this.listCursor--;
                // The window moves up only when the cursor comes within 2 rows of its top, and
                // never above 0.
                if (this.listFirstVisible > 0 && this.listCursor - this.listFirstVisible < 2) {
                    this.listFirstVisible--;
                }
            }
        } else if (this.game.wasKeyPressed(16896) && this.listCursor < PvzGame.plantCards.length - 1) {
            this.listCursor++;
            // The 5-row window stops at length − 5. For example, 12 cards allow listFirstVisible
            // 0–7, showing up to card 11. render always draws 5 rows, so the list needs at least 5
            // cards.
            if (this.listFirstVisible < PvzGame.plantCards.length - 5 && this.listCursor - this.listFirstVisible > 2) {
                this.listFirstVisible++;
            }
        }

        return -1; // stay in same scene
    }

    /** Updates the enemy/zombie list. Same navigation logic as updateItemList(). */
    private short updateEnemyList(long elapsed) {
        for (int i = 0; i < PvzGame.zombieCards.length; i++) {
            PvzGame.zombieCards[i].update(elapsed);
        }

        if (this.game.wasKeyPressed(1048576)) {
            return this.game.activeScene == 29 ? (short)24 : (short)544;
        }
        if (this.game.wasKeyPressed(8200)) {
            if (this.listCursor > 0) {
                this.listCursor--;
                if (this.listFirstVisible > 0 && this.listCursor - this.listFirstVisible < 2) {
                    this.listFirstVisible--;
                }
            }
        } else if (this.game.wasKeyPressed(16896) && this.listCursor < PvzGame.zombieCards.length - 1) {
            this.listCursor++;
            if (this.listFirstVisible < PvzGame.zombieCards.length - 5 && this.listCursor - this.listFirstVisible > 2) {
                this.listFirstVisible++;
            }
        }

        return -1;
    }

    // =========================================================================
    // Public interface
    // =========================================================================


    /**
     * Renders the current game screen to the graphics context.
     * Delegates to specific drawing methods via a switch on the active scene.
     */
    public final void render(Graphics g) {
        // Draw common background for most screens.
        // State 3 (main menu) uses a special full-screen background image.
        if (this.game.activeScene != 3) {
            Draw.drawImage(g, this.menuBackground, 0, 0, 0);
            Sprite.drawRegion(g, this.menuBackground, 0, 0, 120, 320, 2, 120, 0, 0);
        } else {
            Draw.drawImage(g, this.mainBackground, 0, 0, 0);
        }

        switch (this.game.activeScene) {
            case 0: { // SPLASH1 - White screen with logo.
                Draw.fillRect(g, 0, 0, 240, 320, 0x00FFFFFF);
                Draw.drawImage(g, this.logoImage, 120, 160, 3);
                return;
            }
            case 1: { // SPLASH2 - White screen with logo (duplicate).
                Draw.fillRect(g, 0, 0, 240, 320, 0x00FFFFFF);
                Draw.drawImage(g, this.logoImage, 120, 160, 3);
                return;
            }
            case 2: { // SOUND - Sound on/off prompt.
                PvzHud.drawListPanel(g, 0);
                PvzHud.drawSksSprite(g, (byte) 2, (byte) 0);
                PvzHud.drawSksSprite(g, (byte) 3, (byte) 1);
                return;
            }
            case 3: { // MAIN - Main menu.
                // Draw the 7 items of the main menu.
                for (int i = 0; i < 7; i++) {
                    // Seven slots are centred on the selection, with i = 3 as the selected entry.
                    // Adding CAROUSEL_ORDER.length keeps the sum non-negative before the %. For
                    // example, selectedIndex 0 and i 0 give (0 + 8 − 3) % 8 = 5.
                    int idx = (this.selectedIndex + CAROUSEL_ORDER.length + (i - 3)) % CAROUSEL_ORDER.length;
                    // Slots sit 3 apart in OFFSETS, centred on 11, and shift by swayStep, which is
                    // 0–2 whenever render runs. The extremes are 11 − 9 − 2 = 0 and 11 + 9 + 2 =
                    // 22, exactly the 23 OFFSETS rows, so a longer sway or more slots would index
                    // out of range.
                    int offsetIdx = 11 - (3 - i) * 3 + (this.swayLeft ? this.swayStep : -this.swayStep);

                    // Check if focused.
                    boolean isFocused = !this.swaying && i == 3;

                    // Draw item picture.
                    Draw.drawImage(g, this.menuItemImage,
                            240 + OFFSETS[offsetIdx][0],
                            215 + OFFSETS[offsetIdx][1], 3);

                    // Strip rows are 15 px high and picked by selection index. The focused look is
                    // the second 56 px column, used only for the centre slot and never while
                    // swaying.
                    Draw.drawRegion(g, this.menuStrips,
                            isFocused ? 56 : 0, idx * 15,
                            56, 15,
                            240 + OFFSETS[offsetIdx][0],
                            215 + OFFSETS[offsetIdx][1], 3);
                }

                // Draw up/down arrows.
                PvzHud.drawArrSprite(g, (byte) 0, 150, 170 - this.bounce, 33);
                PvzHud.drawArrSprite(g, (byte) 1, 150, 260 + this.bounce, 17);

                // Draw scroll bar.
                PvzHud.drawScroll(g);

                // Draw locked message if flashing.
                if (this.lockedFlash) {
                    PvzHud.drawListPanel(g, 157);
                }

                // Draw token count.
                if (PlayerData.tokens > 0) {
                    // Tokens show only when positive.
                    TextRenderer.drawSymbol(g, 165, 0, 3, 0, 1);
                    PvzHud.drawNumber(g, PlayerData.tokens,
                            TextRenderer.symbolWidth(165), 0, 0, (byte) 0);
                }

                // Draw soft key labels.
                PvzHud.drawSksSprite(g, (byte) 0, (byte) 0);
                return;
            }
            case 4:   // OPTIONS - Options menu.
            case 522: { // OPTIONS - Options menu (duplicate).
                Draw.drawImage(g, this.titleImages[0], 120, 15, 17);
                PvzHud.drawLabelPanel(g, 22, 97, 196, 50, 27, true);

                // Draw volume control.
                volumeAnim.setFrame(MusicPlayer.track);
                volumeAnim.paintAt(g, 180, 122);

                PvzHud.drawScroll(g);
                PvzHud.drawSksSprite(g, (byte) 1, (byte) 1);
                return;
            }
            case 5:   // HELP - Help menu.
            case 523: { // HELP - Help menu (duplicate).
                Draw.drawImage(g, this.titleImages[1], 120, 15, 17);

                // Draw text panel.
                if (this.helpText == null) {
                    this.helpText = TextRenderer.loadText(1);
                    this.helpLines = TextRenderer.splitLines(this.helpText, 160);
                    this.scrollLimit = this.helpLines[0];
                    // Total height is lines × 16, the row pitch used in drawScrollList. For
                    // example, 25 lines give 400 px, which lets scrollY reach 250.
                    this.scrollMax = this.scrollLimit << 4;
                }
                this.drawScrollList(g, this.helpText, this.helpLines, this.scrollLimit, this.scrollMax);

                PvzHud.drawSksSprite(g, (byte) 1, (byte) 1);

                if (cheatMode) {
                    Draw.drawString(g, "CHEAT MODE", 0, 0, 0, 0xFFFF00);
                }
                return;
            }
            case 6: { // ABOUT - About screen.
                Draw.drawImage(g, this.titleImages[2], 120, 15, 17);

                // Draw text panel.
                if (this.aboutText == null) {
                    this.aboutText = TextRenderer.loadText(2);
                    this.aboutLines = TextRenderer.splitLines(this.aboutText, 160);
                    this.aboutLineCount = this.aboutLines[0];
                    this.aboutHeight = this.aboutLineCount << 4;
                }
                this.drawScrollList(g, this.aboutText, this.aboutLines, this.aboutLineCount, this.aboutHeight);

                PvzHud.drawSksSprite(g, (byte) 1, (byte) 1);
                return;
            }
            case 7: { // Info panel.
                PvzHud.drawListPanel(g, 7);
                PvzHud.drawSksSprite(g, (byte) 2, (byte) 0);
                PvzHud.drawSksSprite(g, (byte) 3, (byte) 1);
                return;
            }
            case 13: { // LOADING - Loading screen.
                Draw.drawString(g, "\u52a0\u8f7d\u4e2d...", 120, 160, 17, 0xFFFF00);
                return;
            }
            case 22: { // SELECT_MODE - New game / continue selection.
                // Draw mode panels.
                PvzHud.drawLabelPanel(g, 22, 97, 196, 50, 5, this.modeIndex == 0);
                PvzHud.drawLabelPanel(g, 22, 156, 196, 90, 6, this.modeIndex == 1);

                // Draw save progress.
                if (PvzGame.survivalMode) {
                    // Survival - show survival progress.
                    PvzHud.drawNumber(g, PlayerData.survivalWave + 1, 120, 226, 3, (byte) 3);
                } else {
                    // Adventure - show chapter and level.
                    int chapter = PlayerData.currentLevel / 10;
                    // currentLevel splits into chapter and level, shown 1-based: 23 displays as 3
                    // and 4.
                    int level = PlayerData.currentLevel % 10;
                    PvzHud.drawNumber(g, chapter + 1, 100, 226, 10, (byte) 3);
                    PvzHud.drawNumber(g, -1, 120, 226, 3, (byte) 3);
                    PvzHud.drawNumber(g, level + 1, 140, 226, 6, (byte) 3);
                }

                // Draw soft key labels.
                PvzHud.drawSksSprite(g, (byte) 0, (byte) 0);
                PvzHud.drawSksSprite(g, (byte) 1, (byte) 1);
                return;
            }
            case 23: { // New game confirmation.
                PvzHud.drawListPanel(g, 26);
                PvzHud.drawSksSprite(g, (byte) 2, (byte) 0);
                PvzHud.drawSksSprite(g, (byte) 3, (byte) 1);
                return;
            }
            case 24:   // SELECT_CHOICE - Plant/enemy selection choice screen.
            case 544: { // SELECT_CHOICE - Plant/enemy selection choice screen (duplicate).
                Draw.drawImage(g, this.titleImages[3], 120, 15, 17);
                PvzHud.drawLabelPanel(g, 22, 67, 196, 80, 3, this.galleryChoice == 0);
                PvzHud.drawLabelPanel(g, 22, 156, 196, 80, 4, this.galleryChoice == 1);
                PvzHud.drawSksSprite(g, (byte) 0, (byte) 0);
                PvzHud.drawSksSprite(g, (byte) 1, (byte) 1);
                return;
            }
            case 25:    // SHOP - Shop screen.
            case 543: { // SHOP - Shop screen (duplicate).
                drawLevelSelect(g);
                return;
            }
            case 27: { // DEV_STAGE - Level debug screen for choosing test levels.
                Draw.drawString(g, "<", 110, 140, 17,
                        this.selectedIndex == 0 ? 0xFF0000 : 0xFFFF00);
                Draw.drawString(g, ">", 130, 140, 17,
                        this.selectedIndex == 1 ? 0xFF0000 : 0xFFFF00);
                // NAMES needs an entry for every value 0..TYPE_COUNT − 1 that the debug screen can
                // set.
                Draw.drawString(g, LevelNames.NAMES[PlayerData.currentLevel],
                        120, 170, 17,
                        this.selectedIndex == 1 ? 0xFF0000 : 0xFFFF00);
                return;
            }
            case 28:   // PLANT_CHOICE - Plant list.
            case 33: { // PLANT_CHOICE - Plant list (duplicate).
                Draw.drawImage(g, this.titleImages[3], 120, 15, 17);
                PvzHud.drawBoxFrame(g, 86, 65, 140, 190);
                PvzHud.drawArrSprite(g, (byte) 0, 60, 58, 33);
                PvzHud.drawArrSprite(g, (byte) 1, 60, 262, 17);

                // Draw plant list.
                for (int i = 0; i < 5; i++) {
                    PvzGame.plantCards[this.listFirstVisible + i].paint(g, 49, 65 + i * 39, (byte) 4);
                }

                // Draw selection box.
                Draw.drawImage(g, this.picBox, 60, 82 + (this.listCursor - this.listFirstVisible) * 39, 3);

                // Draw plant detail.
                TextRenderer.drawSymbol(g, 64 + PvzGame.plantCards[this.listCursor].getCost(), 156, 160, 17);
                PvzGame.plantCards[this.listCursor].drawDetail(g, 142, 120);
                PvzHud.drawLabelAt(g, 96, 180, 120, 0, 64 + PvzGame.plantCards[this.listCursor].getHeight());

                PvzHud.drawSksSprite(g, (byte) 1, (byte) 1);
                return;
            }
            case 29:   // ZOMBIE_CHOICE - Enemy list.
            case 34: { // ZOMBIE_CHOICE - Enemy list (duplicate).
                Draw.drawImage(g, this.titleImages[3], 120, 15, 17);
                PvzHud.drawBoxFrame(g, 86, 65, 140, 190);
                PvzHud.drawArrSprite(g, (byte) 0, 60, 58, 33);
                PvzHud.drawArrSprite(g, (byte) 1, 60, 262, 17);

                // Draw zombie list.
                for (int i = 0; i < 5; i++) {
                    // Each row is clipped to its 44×34 icon cell, so sprites cannot spill into
                    // neighbouring rows. Types 5, 6 and 11 get extra offsets inside the cell.
                    g.setClip(38, 65 + i * 39, 44, 34);
                    int offsetY = 0;
                    int offsetX = 0;
                    Enemy zombie = PvzGame.zombieCards[this.listFirstVisible + i];
                    if (zombie.type == 5) {
                        offsetY = -35;
                    } else if (PvzGame.zombieCards[this.listFirstVisible + i].type == 6 
                            || PvzGame.zombieCards[this.listFirstVisible + i].type == 11) {
                        offsetY = -35;
                        offsetX = -10;
                    }
                    PvzGame.zombieCards[this.listFirstVisible + i].paint(g, offsetX + 80, 
                            offsetY + 62 + i * 39 + 68);
                }
                g.setClip(0, 0, 240, 320);

                // Draw selection box.
                Draw.drawRegion(g, this.picBox, 0, 0, 22, this.picBox.getHeight(), 38, 82 + (this.listCursor - this.listFirstVisible) * 39, 6);
                // The frame is built from the left and right 22 px of picBox, placed at x 38 and
                // 60. It steps 39 px, like the rows.
                Draw.drawRegion(g, this.picBox, this.picBox.getWidth() - 22, 0, 22, picBox.getHeight(), 60, 82 + (this.listCursor - this.listFirstVisible) * 39, 6);

                // Draw zombie detail.
                PvzGame.zombieCards[this.listCursor].paint(g, 156, 120);
                Enemy z = PvzGame.zombieCards[this.listCursor];
                for (int i = 0; i < EnemyData.ENEMY_TEXT.length; i++) {
                    if (EnemyData.ENEMY_TEXT[i][0] == z.type) {
                        // Rows are {type, text offset}. The offset goes through a byte cast, so
                        // only values in -128..127 come through unchanged.
                        int typeId = (byte) EnemyData.ENEMY_TEXT[i][1];
                        TextRenderer.drawSymbol(g, 110 + typeId, 156, 160, 17);
                        PvzHud.drawLabelAt(g, 96, 180, 120, 0, 
                                110 + PvzGame.zombieCards[this.listCursor].getDescText());
                        PvzHud.drawSksSprite(g, (byte) 1, (byte) 1);
                        return;
                    }
                }
                // Every enemy card type must have an ENEMY_TEXT row, or rendering this scene
                // throws.
                throw new RuntimeException("Unsupported enemy type : " + z.type);
            }
            case 30: { // SURVIVAL_END - Survival mode end/completion screen.
                PvzHud.drawListPanel(g, 18);
                
                if (PvzGame.survivalMode && PvzGame.newRecord) {
                    TextRenderer.drawSymbol(g, 164, 120, 30, 17);
                    if (this.blinkOn) {
                        PvzHud.drawNumber(g, PlayerData.tokens, 120, 50, 17, (byte) 3);
                    }
                    // This toggles on every render, so the number blinks at the frame rate.
                    this.blinkOn = !this.blinkOn;
                }
                
                PvzHud.drawSksSprite(g, (byte) 2, (byte) 0);
                PvzHud.drawSksSprite(g, (byte) 3, (byte) 1);
                return;
            }
            case 36: {// OL_TESTING - Full version purchase screen.
                if (purchaseStage == 0) {
                    PvzHud.drawBoxFrame(g, 0, 0, 240, 290);

                    if (PlayerData.pendingTotal == 0) {
                        // With no payment counted yet, the panel shows the base text alone.
                        this.drawTextPanel(g, TextRenderer.loadText(204));
                    } else {
                        short[] content = TextRenderer.loadText(207);
                        content = TextRenderer.joinText(content, TextRenderer.encodeText(String.valueOf(PlayerData.pendingTotal), 0));
                        content = TextRenderer.joinText(content, TextRenderer.loadText(208));
                        // The literal "2" is the payment count needed to unlock, matching the
                        // pendingTotal check in update for scene 36.
                        content = TextRenderer.joinText(content, TextRenderer.encodeText("2", 0));
                        content = TextRenderer.joinText(content, TextRenderer.loadText(209));
                        short[] fullText = TextRenderer.loadText(204);
                        fullText = TextRenderer.joinText(fullText, content);
                        drawTextPanel(g, fullText);
                    }

                    PvzHud.drawSksSprite(g, (byte) 3, (byte) 1);
                } else {
                    PvzHud.drawListPanel(g, this.statusMessage);
                }

                PvzHud.drawSksSprite(g, (byte) 2, (byte) 0);
                return;
            }
            case 37: {// ONLINE_CHEAT - Coin purchase screen.
                if (purchaseStage == 0) {
                    PvzHud.drawBoxFrame(g, 0, 0, 240, 290);
                    this.drawTextPanel(g, TextRenderer.loadText(205));
                    PvzHud.drawSksSprite(g, (byte) 3, (byte) 1);
                } else if (purchaseStage == 2) {
                    PvzHud.drawListPanel(g, this.statusMessage);
                }
                PvzHud.drawSksSprite(g, (byte) 2, (byte) 0);
                return;
            }
            case 38: { // CHEAT_POPUP - In-game offer costing 55000 coins.
                PvzHud.drawBoxFrame(g, 0, 0, 240, 290);
                this.drawTextPanel(g, TextRenderer.loadText(206));
                PvzHud.drawSksSprite(g, (byte) 2, (byte) 0);
                PvzHud.drawSksSprite(g, (byte) 3, (byte) 1);
                return;
            }
            case 524: { // Confirmation prompt.
                PvzHud.drawListPanel(g, 155);
                PvzHud.drawSksSprite(g, (byte) 2, (byte) 0);
                PvzHud.drawSksSprite(g, (byte) 3, (byte) 1);
                return;
            }
        }
    }

    /**
     * Updates the current game screen based on elapsed time.
     * Handles screen-specific input and navigation logic.
     *
     * @param elapsed time since last update in ms
     * @return next screen ID, or -1 to stay on current screen
     */
    public final short update(long elapsed) {
        // Update animations.
        if (animPlayer != null) {
            animPlayer.update(elapsed);
        }

        switch (this.game.activeScene) {
            case 0: { // SPLASH1 - First splash screen.
                // After 2 seconds, switch to screen 1.
                this.elapsedMs += elapsed;
                // The splash advances only after strictly more than 2000 ms.
                if (this.elapsedMs > 2000) {
                    this.logoImage = null;
                    System.gc();
                    // Scene 1 draws the logo too, so it is loaded again right after being
                    // released.
                    this.logoImage = ImageLoader.loadImage("logo.png");
                    // The timer is reset so scene 1 counts its own 2 s from zero.
                    this.elapsedMs = 0;
                    return 1;
                }
                return -1;
            }
            case 1: { // SPLASH2 - Second splash screen.
                // After 2 seconds, switch to screen 13 (game loading).
                this.elapsedMs += elapsed;
                if (this.elapsedMs > 2000) {
                    // The logo is not drawn by any later scene, so it is released here.
                    this.logoImage = null;
                    System.gc();
                    return 13;
                }
                return -1;
            }
            case 2: { // SOUND - Sound on/off prompt.
                if (this.game.wasKeyPressed(524288)) { // Enable sound and start music.
                    MusicPlayer.track = 2;
                    MusicPlayer.player.play(0, -1);
                    return 3;
                }
                if (this.game.wasKeyPressed(1048576)) { // Disable sound.
                    MusicPlayer.track = 0;
                    return 3;
                }
                return -1;
            }
            case 3: { // Main menu screen.
                this.swayTimer += elapsed;
                // bounce counts updates, not time: 0, 1, 2, 3, then back to 0.
                bounce++;
                if (bounce > 3) {
                    bounce = 0;
                }

                // Update item selection swaying (animation).
                if (this.swaying) {
                    // Each sway step lasts over 100 ms. The key press sets step 1, and the
                    // selection moves when the step would pass 2, so one move takes about two
                    // intervals.
                    if (this.swayTimer > 100) {
                        this.swayStep++;
                        if (this.swayStep  > 2) {
                            // One sway complete - update selected index.
                            if (this.swayLeft) {
                                this.selectedIndex--;
                                if (this.selectedIndex < 0) {
                                    this.selectedIndex = CAROUSEL_ORDER.length - 1;
                                }
                            } else {
                                this.selectedIndex++;
                                if (this.selectedIndex >= CAROUSEL_ORDER.length) {
                                    this.selectedIndex = 0;
                                }
                            }
                            this.swayStep = 0;
                            this.swaying = false;
                        }
                        PvzHud.setCurrent(getCarouselIcon(this.selectedIndex), (byte) 0);
                        this.swayTimer = 0;
                    }
                    // No input is read while a sway runs, so key presses during the animation are
                    // dropped.
                    return -1;
                }

                if (this.game.wasKeyPressed(8200)) { // Scroll menu one way.
                    this.swayStep = 1;
                    this.swayLeft = true;
                    this.swaying = true;
                    this.swayTimer = 0;
                } else if (this.game.wasKeyPressed(16896)) { // Scroll menu the other way.
                    this.swayStep = 1;
                    this.swayLeft = false;
                    this.swaying = true;
                    this.swayTimer = 0;
                } else if (this.game.wasKeyPressed(655424)) { // Select - Enter selected option.
                    // Clear locked message if shown.
                    if (this.lockedFlash) {
                        // While the locked message shows, Select only dismisses it. Another press
                        // is needed to act.
                        this.lockedFlash = false;
                    } else {
                        // Navigate to selected screen
                        switch (CAROUSEL_ORDER[this.selectedIndex]) {
                            case 0: // Adventure mode.
                                PvzGame.survivalMode = false;
                                // With saved progress, the mode screen opens with Continue
                                // preselected. Otherwise a new game starts at 270 directly.
                                if (PlayerData.currentLevel > 0) {
                                    this.modeIndex = 1;
                                    return 22;
                                }
                                return 270;
                            case 1: // Survival mode.
                                // Survival needs survivalUnlocked > 0. Otherwise the locked
                                // message is raised and the scene stays.
                                if (PlayerData.survivalUnlocked > 0) {
                                    PvzGame.survivalMode = true;
                                    if (PlayerData.survivalWave > 0) {
                                        this.modeIndex = 1;
                                        return 22;
                                    }
                                    return 282;
                                }
                                this.lockedFlash = true;
                                break;
                            case 2: // Plant/enemy gallery.
                                this.galleryChoice = 0;
                                return 24;
                            case 3: // Options.
                                return 4;
                            case 4: // Help.
                                return 5;
                            case 5: // About.
                                return 6;
                            case 6: // Info panel.
                                return 7;
                            case 7: // Shop.
                                return 25;
                        }
                    }
                }
                return -1;
            }
            case 4:   // OPTIONS - Options menu.
            case 522: { // OPTIONS - Options menu (duplicate).
                if (this.game.wasKeyPressed(1048576)) { // Cancel - Return to previous screen.
                    // The duplicate scene returns to 265 instead of the main menu.
                    return this.game.activeScene == 4 ? (short)3 : (short)265;
                }
                if (this.game.wasKeyPressed(65664)) {
                    // track is kept within 0–4.
                    if (MusicPlayer.track < 4) {
                        MusicPlayer.track++;
                        // Start music when leaving the muted state.
                        if (MusicPlayer.track == 1) {
                            // Raising from 0 to 1 starts playback only in scene 4. Other changes
                            // within range call refresh.
                            if (this.game.activeScene == 4) { // Only play in option menu.
                                MusicPlayer.player.play(0, -1);
                            }
                        } else {
                            MusicPlayer.refresh();
                        }
                    }
                }
                if (this.game.wasKeyPressed(32800)) {
                    if (MusicPlayer.track > 0) {
                        MusicPlayer.track--;
                        // Reaching 0 stops playback instead of refreshing.
                        if (MusicPlayer.track == 0) {
                            MusicPlayer.player.stop();
                        } else {
                            MusicPlayer.refresh();
                        }
                    }
                }
                return -1;
            }
            case 5: // HELP - Help menu.
            case 523: { // HELP - Help menu (duplicate).
                // Check cheat code sequence.
                if (this.cheatIndex < CHEAT_CODE.length
                        && this.game.wasKeyPressed(CHEAT_CODE[this.cheatIndex])) {
                    // The count advances only on the expected key. The reset below is an else
                    // branch, so the matching press does not also clear the count. A full match
                    // toggles cheatMode and starts over.
                    this.cheatIndex++;
                    if (this.cheatIndex == CHEAT_CODE.length) {
                        this.cheatIndex = 0;
                        cheatMode = !cheatMode;
                    }
                } else if (this.game.wasKeyPressed(-1)) {
                    // Reset cheat code sequence on any other key.
                    this.cheatIndex = 0;
                }

                if (this.game.wasKeyPressed(1048576)) { // Cancel - Return to previous screen.
                    return this.game.activeScene == 5 ? (short)3 : (short)265;
                }
                if (this.game.isKeyHeld(8200)) { // Up - Scroll list up.
                    if (this.scrollY > 0) {
                        this.scrollY -= 10;
                    }
                } else if (this.game.isKeyHeld(16896)) {
                    // Scrolling moves 10 px per update while the key is held. Help and about share
                    // scrollY, which onStateEnter resets to 0.
                    if (this.scrollY < this.scrollMax - 150) {
                        this.scrollY += 10;
                    }
                }
                return -1;
            }
            case 6: { // ABOUT - About screen.
                if (this.game.wasKeyPressed(1048576)) { // Back - Return to main menu.
                    return 3;
                }
                if (this.game.isKeyHeld(8200)) { // Up - Scroll text up.
                    if (this.scrollY > 0) {
                        this.scrollY -= 10;
                    }
                } else if (this.game.isKeyHeld(16896)) {
                    if (this.scrollY < this.aboutHeight - 150) {
                        this.scrollY += 10; // Down - Scroll text down.
                    }
                }
                return -1;
            }
            case 7: { // Info panel.
                if (this.game.wasKeyPressed(1048576)) { // Back - Return to main menu.
                    return 3;
                }
                if (this.game.wasKeyPressed(655424)) { // Ok.
                    return 200;
                }
                return -1;
            }
            case 13: { // LOADING - Loading screen.
                // One step runs per update, so the loading screen is drawn between steps. loadStep
                // stays at 2 after the last step, because returning skips the increment.
                switch (this.loadStep) {
                    case 0: // First step: load images and sprites.
                        this.menuItemImage = ImageLoader.loadImage("menuitem.png");
                        this.menuStrips = ImageLoader.loadImage("menustrs.png");
                        this.picBox = ImageLoader.loadImage("picbox.png");
                        coinAnim = new Sprite("/coin.dat", "/coin.png");
                        animPlayer = new Sprite("/anis.dat", "/anis.png");
                        coinAnim.markLoaded(true);
                        animPlayer.markLoaded(true);
                        animPlayer.setFrame(11);


                        this.volumeAnim = new Sprite("/volume.dat", "/volume.png");
                        this.volumeAnim.markLoaded(true);

                        // titleImages follows the menuImageNames order (0 options, 1 help, 2
                        // about, 3 pic, 4 shop), which render indexes by number.
                        this.titleImages = new Image[menuImageNames.length];
                        for (int i = 0; i < menuImageNames.length; i++) {
                            this.titleImages[i] = ImageLoader.loadImage(menuImageNames[i] + ".png");
                        }
                        break;
                    case 1: // Second step: load game resources.
                        PvzGame.instance.loadResources();
                        break;
                    case 2: // Third step: transition.
                        // Loading screen done - transition to state 2.
                        return 2;
                }
                this.loadStep++;
                return -1;
            }
            case 22: { // SELECT_MODE - New game / continue selection.
                if (this.game.wasKeyPressed(655424)) { // Select - Confirm choice.
                    if (this.modeIndex == 0) {
                        // New game: navigate to state 23 (confirmation).
                        return 23;
                    } else if (this.modeIndex == 1) {
                        // Continue: past the first level the purchase screen comes first
                        // unless the full version is unlocked.
                        if (!PlayerData.unlockedAll && PlayerData.currentLevel >= 1) {
                            return 36; // navigate to OL_TESTING
                        }
                        return 282;
                    }
                } else if (this.game.wasKeyPressed(1048576)) { // Back - Return to main menu.
                    // Back resets the choice to New game, so the mode screen opens there next time
                    // unless the main menu preselects Continue.
                    this.modeIndex = 0;
                    return 3;
                } else if (this.game.wasKeyPressed(25096)) { // Toggle selection.
                    // 1 − modeIndex flips between 0 and 1.
                    this.modeIndex = 1 - this.modeIndex;
                }
                return -1;
            }
            case 23: { // New game confirmation.
                if (this.game.wasKeyPressed(1048576)) { // Back - Return to mode selection.
                    return 22;
                }
                if (this.game.wasKeyPressed(655424)) { // Select - Navigate to game.
                    if (PvzGame.survivalMode) {
                        // Start survival mode from scratch.
                        PlayerData.survivalWave = 0;
                        // A survival new game clears wave, time and pendingName before starting.
                        // The adventure path starts without clearing anything here.
                        PlayerData.survivalTime = 0;
                        PlayerData.pendingName = null;
                        return 282;
                    } else {
                        // Start adventure mode (navigate to state 270).
                        return 270;
                    }
                }
                return -1;
            }
            case 24:   // SELECT_CHOICE - Plant/enemy selection choice screen.
            case 544: { // SELECT_CHOICE - Plant/enemy selection choice screen (duplicate).
                if (this.game.wasKeyPressed(1048576)) { // Back - Return to previous screen.
                    return this.game.activeScene == 24 ? (short)3 : (short)265;
                }
                if (this.game.wasKeyPressed(655424)) { // Select - Choose plant/enemy selection option.
                    if (this.galleryChoice == 0) {
                        // Plant selection.
                        return this.game.activeScene == 24 ? (short)28 : (short)33;
                    } else {
                        // Enemy selection.
                        return this.game.activeScene == 24 ? (short)29 : (short)34;
                    }
                } else if (this.game.wasKeyPressed(25096)) { // Option - Toggle between plant/enemy selection.
                    this.galleryChoice = 1 - this.galleryChoice;
                }
                return -1;
            }
            case 25: // SHOP - Shop screen.
            case 543: { // SHOP - Shop screen (duplicate).
                coinAnim.update(elapsed);

                if (this.game.wasKeyPressed(1048576)) { // Back - Return to previous screen.
                    return this.game.activeScene == 25 ? (short)3 : (short)265;
                }
                if (this.game.wasKeyPressed(8200)) { // Up - Select previous item.
                    if (this.levelIndex > 0) {
                        this.levelIndex--;
                        PvzHud.setCurrent(LEVELS[this.levelIndex][2], (byte) 0);
                        // The shop shows 4 rows and scrolls up once the selection reaches the top
                        // row, unless the window is already at 0.
                        if (this.levelScroll > 0 && this.levelIndex - this.levelScroll < 1) {
                            this.levelScroll--;
                        }
                    }
                } else if (this.game.wasKeyPressed(16896)) { 
                    if (this.levelIndex < LEVELS.length - 1) {
                        this.levelIndex++;
                        PvzHud.setCurrent(LEVELS[this.levelIndex][2], (byte) 0);
                        // levelScroll is capped at LEVELS.length − 4 = 8, showing rows 8–11,
                        // because drawLevelSelect reads levelScroll + 3 unchecked.
                        if (this.levelScroll < LEVELS.length - 4 && this.levelIndex - this.levelScroll > 1) {
                            this.levelScroll++;
                        }
                    }
                } else if (this.game.wasKeyPressed(655424)) { // Select - Buy selected item or close result popup.
                    // Select first closes an open result popup. Buying needs a further press.
                    if (this.showResult) {
                        this.showResult = false;
                    } else {
                        // Column 0 equals the row index in LEVELS. It indexes levelDone both here
                        // and in drawLevelSelect, which uses levelScroll + i.
                        int levelNumber = LEVELS[this.levelIndex][0];
                        int levelCost = LEVELS[this.levelIndex][3];
                        // Check if item already bought.
                        if (PlayerData.levelDone[levelNumber]) {
                            // An item already bought shows message 146 and charges nothing.
                            this.showResult = true;
                            this.resultMessageId = 146;
                        } else {
                            // Check if player has enough money or cheat mode.
                            if (PlayerData.money < levelCost && !cheatMode) {
                                // Insufficient funds - navigate to purchase dialog.
                                returnState = this.game.activeScene == 25 ? 1 : 2;
                                // returnState, set just above, is 1 for scene 25 and 2 for 543.
                                // Scene 37 uses it to come back to the same shop variant.
                                return 37;
                            }

                            // Apply the bought item.
                            switch (levelNumber) {
                                // Each tier item sets plantTier and also marks every lower tier
                                // item as bought, e.g. item 3 marks items 0–2.
                                case 0:
                                    PlayerData.plantTier = 6;
                                    break;
                                case 1:
                                    PlayerData.plantTier = 7;
                                    PlayerData.unlockLevel(0);
                                    break;
                                case 2:
                                    PlayerData.plantTier = 8;
                                    PlayerData.unlockLevel(0);
                                    PlayerData.unlockLevel(1);
                                    break;
                                case 3:
                                    PlayerData.plantTier = 9;
                                    PlayerData.unlockLevel(0);
                                    PlayerData.unlockLevel(1);
                                    PlayerData.unlockLevel(2);
                                    break;
                                case 4:
                                    PlayerData.plantTier = 10;
                                    PlayerData.unlockLevel(0);
                                    PlayerData.unlockLevel(1);
                                    PlayerData.unlockLevel(2);
                                    PlayerData.unlockLevel(3);
                                    break;
                                case 5:
                                    PlayerData.unlockedSeeds[0] = true;
                                    break;
                                case 6:
                                    PlayerData.unlockedHouse = true;
                                    break;
                                case 7:
                                    PlayerData.unlockedSeeds[1] = true;
                                    break;
                                case 8:
                                    PlayerData.unlockedSeeds[2] = true;
                                    break;
                                case 9:
                                    PlayerData.unlockedSeeds[3] = true;
                                    break;
                                case 11:
                                    PlayerData.unlockedExtra = true;
                                    break;
                            }

                            // Cheat mode skips both the funds check and the charge.
                            if (!cheatMode) {
                                PlayerData.money -= levelCost;
                            }
                            // The item itself is marked last, and everything is saved once after
                            // all changes.
                            PlayerData.unlockLevel(levelNumber);
                            PlayerData.save();

                            this.showResult = true;
                            this.resultMessageId = 144;
                        }
                    }
                }
                return -1;
            }
            case 27: { // DEV_STAGE - Level debug screen for choosing test levels.
                if (this.game.wasKeyPressed(32800)) { // Previous level (wraps around).
                    // Adding TYPE_COUNT − 1 instead of subtracting 1 keeps the % result
                    // non-negative, so 0 wraps to TYPE_COUNT − 1.
                    PlayerData.currentLevel = (PlayerData.currentLevel + EnemyData.TYPE_COUNT - 1) % EnemyData.TYPE_COUNT;
                } else if (this.game.wasKeyPressed(65664)) { // Next level (wraps to 0 after max).
                    PlayerData.currentLevel = (PlayerData.currentLevel + 1) % EnemyData.TYPE_COUNT;
                } else if (this.game.wasKeyPressed(655424)) { // Ok - Start level.
                    return 282;
                } else if (this.game.wasKeyPressed(1048576)) { // Back - Return to main menu.
                    return 3;
                }
                return -1;
            }
            case 28:    // PLANT_CHOICE - Plant list.
            case 33: {  // PLANT_CHOICE - Plant list (duplicate).
                return this.updateItemList(elapsed);
            }
            case 29:   // ZOMBIE_CHOICE - Enemy list.
            case 34: { // ZOMBIE_CHOICE - Enemy list (duplicate).
                return this.updateEnemyList(elapsed);
            }
            case 30: { // SURVIVAL_END - Survival mode end/completion screen.
                if (this.game.wasKeyPressed(1048576)) { // Back - Return to main menu.
                    PvzGame.pauseAndCollect();
                    return 3;
                } else if (this.game.wasKeyPressed(655424)) { // Restart.
                    return 282;
                }
                return -1;
            }
            case 36: { // OL_TESTING - Full version purchase screen.
                if (this.game.wasKeyPressed(1048576)) { // Back.
                    // Back works only at stage 0. Once purchaseStage is 2, Select is the only key
                    // that acts.
                    if (purchaseStage == 0) {
                        PvzGame.pauseAndCollect();
                        return 3;
                    }
                } else if (this.game.wasKeyPressed(655424)) {
                    if (purchaseStage == 0) {
                        if (this.card.canAfford()) {
                            // pendingTotal counts successful payments made on this screen and is
                            // saved with the player data.
                            PlayerData.pendingTotal++;
                            // Two successful payments unlock the full version. The scene 36 text
                            // appends the literal "2" as the required count, so the two must
                            // change together.
                            if (PlayerData.pendingTotal == 2) {
                                PlayerData.unlockedAll = true;
                            }
                            PlayerData.save();
                            this.statusMessage = 210;
                        } else {
                            this.statusMessage = 211;
                        }
                        // Only a full unlock moves to the result stage. After the first of two
                        // payments the stage stays 0, so the next render shows the confirmation
                        // text again with the new pending count, and statusMessage is not drawn.
                        if (PlayerData.unlockedAll) {
                            purchaseStage = 2;
                        }
                    } else if (purchaseStage == 2) {
                        // At the result stage, a success goes straight into play at 282. A failure
                        // lets Select retry, and a success on this retry path unlocks at once
                        // without touching pendingTotal.
                        if (this.statusMessage == 210) {
                            return 282;
                        }
                        if (this.card.canAfford()) {
                            PlayerData.unlockedAll = true;
                            PlayerData.save();
                            this.statusMessage = 210;
                        } else {
                            this.statusMessage = 211;
                        }
                    }
                } else if (this.game.isKeyHeld(8200)) {
                    if (this.textScroll > 0) {
                        this.textScroll -= 10;
                    }
                } else if (this.game.isKeyHeld(16896)) {
                    // The bound uses textHeight as recorded by the last render of the panel.
                    if (this.textScroll < this.textHeight - 270) {
                        this.textScroll += 10;
                    }
                }
                return -1;
            }
            case 37: { // ONLINE_CHEAT - Coin purchase screen.
                if (this.game.wasKeyPressed(1048576)) { // Back.
                    // Back returns to the scene recorded in returnState, and only at stage 0.
                    if (purchaseStage == 0) {
                        switch (returnState) {
                            case 0: return 38;  // back to CHEAT_POPUP
                            case 1: return 25;  // back to SHOP
                            case 2: return 543; // back to SHOP (duplicate)
                        }
                    }
                } else if (this.game.wasKeyPressed(655424)) {
                    if (purchaseStage == 0) {
                        if (this.card.canAfford()) {
                            PlayerData.money += 200000;
                            PlayerData.save();
                            this.statusMessage = 210;
                        } else {
                            this.statusMessage = 211;
                        }
                        // The result stage is entered whatever the outcome, so the next Select
                        // either resumes (success) or retries (failure).
                        purchaseStage = 2;
                    } else if (purchaseStage == 2) {
                        if (this.statusMessage == 210) {
                            // Purchase succeeded - resume where the dialog was opened.
                            switch (returnState) {
                                case 0: // from CHEAT_POPUP
                                    // This repeats the scene 38 purchase. The 55000 offer is
                                    // charged from the credited coins, e.g. 10000 + 200000 − 55000
                                    // = 155000.
                                    PlayerData.money -= 55000;
                                    PvzGame.instance.spawnLeftHouses();
                                    return 274;
                                case 1: return 25;  // back to SHOP
                                case 2: return 543; // back to SHOP (duplicate)
                            }
                        } else if (this.card.canAfford()) {
                            PlayerData.money += 200000;
                            PlayerData.save();
                            this.statusMessage = 210;
                        } else {
                            this.statusMessage = 211;
                        }
                    }
                } else if (this.game.isKeyHeld(8200)) {
                    if (this.textScroll > 0) {
                        this.textScroll -= 10;
                    }
                } else if (this.game.isKeyHeld(16896)) {
                    if (this.textScroll < this.textHeight - 270) {
                        this.textScroll += 10;
                    }
                }
                return -1;
            }
            case 38: { // CHEAT_POPUP - In-game offer costing 55000 coins.
                if (this.game.wasKeyPressed(1048576)) {
                    return 277;
                } else if (this.game.wasKeyPressed(655424)) {
                    // The offer is charged only when the full 55000 is on hand, so this path never
                    // takes money below zero. Otherwise the coin purchase dialog opens.
                    if (PlayerData.money >= 55000) {
                        PlayerData.money -= 55000;
                        PvzGame.instance.spawnLeftHouses();
                        return 274;
                    }
                    // This records that the coin dialog came from this popup. Scene 37 then
                    // returns here on Back and charges this offer after a successful purchase.
                    returnState = 0;
                    return 37;
                } else if (this.game.isKeyHeld(8200)) {
                    if (this.textScroll > 0) {
                        this.textScroll -= 10;
                    }  
                } else if (this.game.isKeyHeld(16896)) {
                    if (textScroll < this.textHeight - 270) {
                        this.textScroll += 10;
                    }
                }
                return -1;
            }
            case 524: { // Confirmation prompt.
                if (this.game.wasKeyPressed(1048576)) { // Back - Return to previous screen.
                    return 265;
                }
                if (this.game.wasKeyPressed(655424)) { // Confirm - Return to main menu.
                    PvzGame.pauseAndCollect();
                    return 3;
                }
                return -1;
            }
        }
        return -1;
    }

    // =========================================================================
    // Scene lifecycle hooks
    // =========================================================================

    /**
     * Called when entering a new screen. Initializes scene-specific state.
     *
     * @param sceneId the scene being entered
     */
    public final void onStateEnter(short sceneId) {
        // When checkKey0 returns true, the resets and all scene setup below are skipped.
        if (PvzGame.checkKey0()) {
            return;
        }

        // Reset scroll and selection position.
        this.scrollY = 0;
        // Every scene entry resets the list cursor and window, so the plant and enemy lists always
        // open at the top.
        this.listFirstVisible = 0;
        this.listCursor = 0;

        switch (sceneId) {
            case 3: // Main menu - Load background and set icon.
                // The main background is loaded only for scene 3 and dropped in onStateExit. Scene
                // 3 rendering relies on this load.
                if (this.mainBackground == null) {
                    System.gc();
                    this.mainBackground = ImageLoader.loadImage("main.png");
                }
                // Music is started on every entry to the main menu.
                MusicPlayer.player.play(0, -1);
                // This restores the HUD icon for the carousel entry kept from the last visit.
                PvzHud.setCurrent(getCarouselIcon(this.selectedIndex), (byte) 0);
                return;
            case 4:   // Options menu.
            case 522: { // Options menu (duplicate state).
                PvzHud.setCurrent(148, (byte) 0);
                return;
            }
            case 25:  // Shop.
            case 543: { // Shop (duplicate state).
                // levelIndex is not reset, so the shop reopens on the last selected item.
                PvzHud.setCurrent(LEVELS[this.levelIndex][2], (byte) 0);
                return;
            }
            case 36: // OL_TESTING - Full version purchase screen.
            case 37: // ONLINE_CHEAT - Coin purchase screen.
                // Initialize purchase stage to show price/confirmation.
                purchaseStage = 0;
            // Scenes 36 and 37 fall through to here on purpose. They reset purchaseStage and then
            // also reset textScroll. Scene 38 resets only textScroll and leaves purchaseStage as
            // it was.
            case 38: // CHEAT_POPUP - In-game offer.
                this.textScroll = 0;
            break;
        }
    }

    /**
     * Called when exiting a screen. Releases scene-specific resources.
     *
     * @param sceneId the scene being exited
     */
    public final void onStateExit(short sceneId) {
        switch (sceneId) {
            case 3: // Main menu - Release background image.
                // This pairs with the load in onStateEnter, which reloads the image whenever it is
                // null.
                this.mainBackground = null;
                System.gc();
                return;
        }
    }
}

package com.jaldania.pvz;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.jaldania.engine.Draw;
import com.jaldania.engine.Entity;
import com.jaldania.engine.GameEngine;
import com.jaldania.engine.ImageLoader;
import com.jaldania.engine.Sprite;
import com.jaldania.text.TextRenderer;

/**
 * Implements Runnable so that startSplash can run the splash loop in run() on a new thread; the
 * game constructor stores itself in the static instance field so other classes can reach the live
 * board.
 */
public final class GameCanvas extends Canvas implements EnemyData, Runnable {
    /**
     * Supplies activeScene and wasKeyPressed; as used here, the masks act as up 8200, down 16896,
     * left 32800, right 65664, confirm 655424, pause or back 1048576, skip 2 and any key -1.
     */
    private GameEngine inputState;
    /**
     * Static switch read across the class: resetLevel uses a fixed pool lawn, resetBoard keeps the
     * cursor between levels, and enterScene saves and restores plants and sun through PlayerData
     * when it is set.
     */
    public static boolean survivalMode;
    /**
     * Number of slots that can be cycled in scene 274 in sun mode; selectedSlot wraps modulo this
     * value, so it must be set (by finishing selection or by the auto-fill in enterScene 273)
     * before play starts.
     */
    private int chosenCount;
    private static Image houseImage;
    private Image groundImage;
    private Image dirtImage;
    private Image waterImage;
    private Image waterEndImage;
    private Image bgImage;
    private Image roadImage;
    private Image bottomImage;
    private Image barImage;
    private Image lineImage;
    private Image fogImage;
    private Image milksImage;
    private Image flagImage;
    private Image proImage;
    private Image idxImage;
    private Sprite moneySprite;
    private Image awardTxtImage;
    private Image shadowImage;
    private Image moneyBoxImage;
    /**
     * Indexed [row][col] over 5 rows and 8 columns; placeRandomStones fills every cell, so play
     * code reads cells without null checks, and each cell can hold a basePlant, a plant and a
     * coverPlant at once.
     */
    private Attachment[][] plantGrid;
    /**
     * Per-row pool of 60 projectile slots where null means free; fireProjectile takes the first
     * free slot and drops the shot when the row is full.
     */
    private Projectile[][] projectileGrid;
    /**
     * Per-row table of up to 40 zombies; addZombie and removeZombie keep zombieCount equal to the
     * number of non-null entries, and the level is only won when that count reaches zero.
     */
    private Enemy[][] zombieGrid;
    /**
     * Ten card slots: in sun mode selectedSlot indexes this array directly, while in conveyor mode
     * cards are reached through conveyorSlots[i][0] and empty slots are reused for new conveyor
     * cards.
     */
    private Card[] selectedCards;
    /**
     * Indexed in the same order as EnemyData.plantTable; only the first PlayerData.cardCount
     * entries are shown on the selection panel.
     */
    public static Card[] plantCards;
    public static Enemy[] zombieCards;
    private Card[] bonusCards;
    /**
     * Conveyor belt entries: [i][0] is an index into selectedCards and [i][1] is the card's
     * current screen x; only entries below conveyorCount are valid, and they are kept in
     * left-to-right order.
     */
    private int[][] conveyorSlots;
    private int pickedCount;
    /**
     * In sun mode this is an index into selectedCards; in conveyor mode it is an index into
     * conveyorSlots, so it must stay below conveyorCount.
     */
    private byte selectedSlot;
    /**
     * Position on the selection panel: 0 to 23 are plant cards in rows of six, 24 to 27 are the
     * bonus cards, and the navigation code in update keeps it on a card that exists or is
     * unlocked.
     */
    private int cardCursor;
    private int previewIndex;
    /**
     * True while focus is on the card panel; false moves focus to the preview zombies, where
     * previewIndex picks the zombie whose description is shown.
     */
    private boolean cardSelect;
    /**
     * Row and column of the cell targeted in scene 275; row ranges 0 to 4, and column 0 to 7, or 0
     * to 5 on a short lawn.
     */
    private int selRow;
    private int selCol;
    /**
     * Horizontal camera offset subtracted from every lawn x; the intro scrolls it from 0 to 207 to
     * show the waiting zombies, and selection scrolls it back to 93 for play.
     */
    private int scrollX;
    private int scrollY;
    private int scrollSpeed;
    /**
     * Left edge of the card panel: -162 hides it fully off screen and 0 shows it; scene 273 slides
     * it between the two.
     */
    private int panelX;
    /**
     * Per-row terrain code given to each new cell; moveZombieToAdjacentRow only lets a zombie
     * switch to a row with the same code.
     */
    private byte[] rowTypes;
    /**
     * Current sun; addSun caps it at 9999, and planting subtracts the card cost directly.
     */
    private int sunPoints;
    /**
     * Set per row at level start when mowers exist; cleared the first time a zombie crosses x 0 in
     * that row, so each mower starts once.
     */
    private boolean[] mowerReady;
    private Mower[] mowers;
    /**
     * Second set of mowers created already running by deployExtraMowers; they are painted and
     * collide like the normal ones.
     */
    private Mower[] extraMowers;
    private boolean hasWater;
    private boolean isNight;
    private boolean hasStones;
    private boolean hasFog;
    /**
     * fogCleared pushes the fog right until fogTimer runs out, after which the fog drifts back;
     * fogX is its left edge in lawn coordinates, between 116 and 232.
     */
    private boolean fogCleared;
    private int fogTimer;
    private int fogX;
    private boolean shortLawn;
    /**
     * False selects conveyor mode, where cards arrive on a belt instead of being bought with sun.
     */
    private boolean usesSun;
    private int conveyorTimer;
    private int conveyorSet;
    private int conveyorCount;
    /**
     * Rows of {spawn time, zombie type, row}; the time is in units of 100 ms, and levelLength is
     * derived from the last row's time.
     */
    private short[][] waveTable;
    private Enemy[] previewZombies;
    /**
     * Wave times drawn as flag markers on the progress bar; only loaded for non-survival levels,
     * so paintGame reads it only outside survival.
     */
    private short[] waveFlags;
    /**
     * Plant type unlocked on the first round of a level, or -1 when the level pays rewardMoney
     * instead.
     */
    private byte rewardPlant;
    private Sprite rewardSprite;
    private int rewardMoney;
    private boolean showingLetter;
    private Image letterImage;
    /**
     * Start index into the ray colour list; advancing it modulo 3 every frame makes the sunburst
     * appear to turn.
     */
    private int rayOffset;
    private Image arrowImage;
    /**
     * Scroll position of the conveyor belt texture; it moves left one pixel per frame and wraps by
     * one image width.
     */
    private int arrowX;
    public static GameCanvas instance;
    private boolean blinkOn;
    private Sprite selBoxSprite;
    /**
     * Cycles 0 to 4 each painted frame to bob the marker over the selected preview zombie.
     */
    private int bobFrame;
    private int shakeIndex;
    private boolean shaking;
    /**
     * Seven alternating offsets of plus or minus 3 pixels, one added to the camera per frame while
     * shaking.
     */
    private int[][] shakeOffsets;
    /**
     * ringColors[i] pairs with ringSizes[i]; the squares are drawn from largest to smallest so
     * each colour shows as a band.
     */
    private static final int[] ringColors;
    private static final int[] ringSizes;
    /**
     * levelTime grows by delta in milliseconds during play and is clamped to levelLength, which is
     * the last wave time times 100 plus 1000 ms.
     */
    private int levelTime;
    private int levelLength;
    /**
     * Index of the next waveTable row not yet spawned; rows before it have already produced their
     * zombie.
     */
    private int spawnIndex;
    private int zombieCount;
    /**
     * Set when the last level of a round is finished so the award screen leads to scene 291
     * instead of the next level.
     */
    private boolean roundComplete;
    private int blinkTime;
    /**
     * Scene that was active when the pause menu opened; the resume option returns to it.
     */
    private short lastScene;
    private long introTime;
    private long selectTime;
    private boolean selectionDone;
    private boolean selectBlink;
    /**
     * messageTime counts up from showMessage; paintGame blinks the text during the first 1600 ms,
     * and updatePlay hides it after messageDuration ms.
     */
    private boolean messageVisible;
    private int messageText;
    private int messageTime;
    private int messageDuration;
    /**
     * Set when the chosen cell layer is already occupied; scene 275 then waits for a confirm or
     * cancel key before replacing the plant.
     */
    private boolean confirmReplace;
    /**
     * While set, scene 273 ignores card input until the tutorial text is confirmed.
     */
    private boolean tutorialPicking;
    private int tutorialStep;
    private int tutorialText;
    private boolean tutorialActive;
    private long playTime;
    public static boolean newRecord;
    /**
     * Menu option ids mapped to text by getMenuText; menuTop centres the list around y 170, with
     * six options giving 170 - (5 * 20 >> 1) = 120.
     */
    private static int[] menuOptions;
    private static int menuTop;
    private int menuCursor;
    /**
     * Frames left in the money count-up; paintGame shows money minus lastMoneyGain * moneyFlash /
     * moneyFlashMax and decrements it each frame.
     */
    private int moneyFlash;
    private int moneyFlashMax;
    private int lastMoneyGain;
    private int moneyTimer;
    private Sprite cgSprite;
    private Image headImage;
    private int cgOffsetX;
    /**
     * Cutscene script rows of {start second, phase, arguments}: phase 1 takes a plant kind for the
     * icon and a text id, phase 2 takes a text id, phase 0 sets up the board and phase 3 ends the
     * cutscene.
     */
    private static final int[][] stageTable;
    private long cgTime;
    private int stageIndex;
    private int cgPhase;
    private byte cgHeadKind;
    private int cgText;
    private boolean cgBoardShown;
    /**
     * Rows of {plant type, row, column} placed on the cutscene board by phase 0.
     */
    private static final byte[][] initialPlants;
    /**
     * Rows of {zombie type, row, column} for the cutscene board; type 11 is placed 80 pixels
     * higher, as in normal spawning.
     */
    private static byte[][] initialZombies;
    /**
     * Twenty strings filled from the first 80 decrypted splash bytes and decoded one per splash
     * frame by paint.
     */
    private static String[] checkStrings;
    /**
     * Raw contents of the /_bb resource; initSplash replaces it with the decrypted bytes and then
     * sets it to null.
     */
    private static byte[] data;
    private int decodeIndex = 0;
    private int frameDelay;
    private long splashDuration;
    private static long splashElapsed;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * decrypt accepts only input whose first byte equals this value.
     */
    private byte formatVersion = 2;
    /**
     * RC4 permutation and indices; rc4Crypt keeps i and j between calls so consecutive calls
     * continue the same keystream.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 state words, processed bit count and the partial block buffer used by shaUpdate and
     * shaFinish.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long shaBitCount;
    private int shaBufferLength;
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * Incremented once run has shown the splash for its full duration; the static gates test it
     * against 1.
     */
    private static int splashDone;
    /**
     * Constants compared by the isTampered methods against a hash of a decoded check string minus
     * splashElapsed.
     */
    private static int checkValue0 = -270746416;
    private static long checkValue1 = 987902690;
    private static int checkValue2 = 1249314696;
    private static long checkValue3 = -2125584492;
    private static int checkValue4 = -1882539868;
    private static long checkValue5 = -779149751;
    private static int checkValue6 = -1867857405;
    private static long checkValue7 = 815846602;
    private static int checkValue8 = 1333439271;
    private static long checkValue9 = -126577053;
    private static int checkValue10 = -108681091;
    private static long checkValue11 = -1174916845;
    private static int checkValue12 = -1867857405;
    private static long checkValue13 = -2125584492;
    private static int checkValue14 = -1671684058;
    private static long checkValue15 = -598366446;
    private static int checkValue16 = -1174916845;
    private static long checkValue17 = -1882539868;
    private static int checkValue18 = 19546;
    private static long checkValue19 = 2080603819;

    static {
        // Only check strings, the raw resource buffer and the card arrays are sized here; the
        // cards themselves are built in loadResources.
        checkStrings = new String[20];
        data = new byte[3213];
        splashDone = 0;
        plantCards = new Card[EnemyData.plantTable.length];
        zombieCards = new Enemy[EnemyData.zombieTable.length];
        ringColors = new int[]{11691264, 16757760, 16774656, 16776358};
        ringSizes = new int[]{106, 104, 98, 80};
        menuOptions = new int[]{0, 1, 2, 3, 4, 5};
        // Half the list height is subtracted so the six options, 20 pixels apart, sit centred on y
        // 170.
        menuTop = 170 - ((menuOptions.length - 1) * 20 >> 1);
        // Row times are when a row's phase begins: row {0,1,0,52} starts at once with plant kind 0
        // and text 52, {3,1,1,53} replaces it after 3 s, {15,0,-1} places the board at 15 s, and
        // {31,3} ends the cutscene at 31 s.
        stageTable = new int[][]{{0, 1, 0, 52}, {3, 1, 1, 53}, {6, 1, 0, 54}, {9, 1, 1, 55}, {12, 1, 0, 56}, {15, 0, -1}, {22, 1, 0, 186}, {25, 1, 1, 187}, {28, 2, 188}, {31, 3}};
        initialPlants = new byte[][]{{0, 0, 0}, {0, 0, 1}, {22, 0, 2}, {2, 0, 3}, {1, 1, 0}, {4, 1, 1}, {2, 1, 4}, {7, 2, 0}, {10, 2, 1}, {0, 2, 1}, {1, 3, 0}, {0, 3, 1}, {0, 3, 2}, {6, 3, 3}, {0, 4, 0}, {1, 4, 1}, {2, 4, 2}, {2, 4, 3}, {2, 4, 4}, {2, 4, 5}, {2, 4, 6}, {2, 4, 7}};
        initialZombies = new byte[][]{{3, 0, 4}, {10, 0, 6}, {9, 1, 7}, {14, 1, 9}, {5, 2, 7}, {6, 2, 8}, {4, 3, 6}, {12, 3, 8}, {15, 4, 9}};

        try {
            // The String class is used only to reach the resource loader; a failed read is ignored
            // here, and decrypt then rejects the contents so initSplash closes the MIDlet.
            InputStream inputStream = "".getClass().getResourceAsStream("/_bb");
            inputStream.read(data);
            inputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Game constructor: allocates the fixed-size board arrays and stores this object in instance;
     * cards and images are created later by loadResources.
     */
    public GameCanvas(GameEngine inputState) {
        this.plantGrid = new Attachment[5][8];
        this.projectileGrid = new Projectile[5][60];
        this.zombieGrid = new Enemy[5][40];
        this.selectedCards = new Card[10];
        this.bonusCards = new Card[EnemyData.bonusTable.length];
        this.conveyorSlots = new int[10][2];
        this.scrollX = 0;
        this.scrollY = 0;
        this.scrollSpeed = 0;
        // Starts with the card panel hidden off the left edge, so scene 273 slides it in.
        this.panelX = -162;
        this.mowerReady = new boolean[5];
        this.mowers = new Mower[5];
        this.extraMowers = new Mower[5];
        this.shakeIndex = 0;
        this.shaking = false;
        // Pairs of +3 and -3 cancel out, so the camera ends where it started after the seven
        // shaken frames.
        this.shakeOffsets = new int[][]{{3, 3}, {-3, -3}, {3, 3}, {-3, -3}, {3, 3}, {-3, -3}, {3, 3}};
        this.zombieCount = 0;
        this.introTime = 0L;
        this.selectTime = 0L;
        this.selectionDone = false;
        this.messageDuration = 3000;
        this.tutorialPicking = false;
        this.playTime = 0L;
        this.moneyFlash = 0;
        this.moneyFlashMax = 5;
        this.lastMoneyGain = 0;
        this.cgTime = 0L;
        this.stageIndex = 0;
        this.inputState = inputState;
        instance = this;
    }

    /**
     * Builds one Card per plant and bonus table entry, ten empty slot cards and one idle Enemy per
     * zombie type, then loads the HUD images and sprites used by paintGame and update.
     */
    public final void loadResources() {
        for (int i = 0; i < plantCards.length; i++) {
            plantCards[i] = new Card((byte) EnemyData.plantTable[i][0], false);
        }

        for (int i = 0; i < this.bonusCards.length; i++) {
            this.bonusCards[i] = new Card((byte) EnemyData.bonusTable[i][0], true);
        }

        for (int i = 0; i < this.selectedCards.length; i++) {
            this.selectedCards[i] = new Card((byte) -1, false);
        }

        for (int i = 0; i < zombieCards.length; i++) {
            // Zombie cards are placed at 0,0 with moving cleared, the same treatment
            // createWaveZombies gives the preview zombies.
            zombieCards[i] = new Enemy(this, (byte) EnemyData.zombieTable[i][0], 0, 0);
            zombieCards[i].moving = 0;
        }

        this.moneyBoxImage = ImageLoader.load("moneybox.png");
        this.barImage = ImageLoader.load("bar.png");
        this.milksImage = ImageLoader.load("milks.png");
        this.proImage = ImageLoader.load("pro.png");
        this.flagImage = ImageLoader.load("flag.png");
        this.arrowImage = ImageLoader.load("noresArrow.png");
        this.idxImage = ImageLoader.load("idx.png");
        this.moneySprite = new Sprite("/money.dat", "/money.png");
        this.awardTxtImage = ImageLoader.load("awardtxt.png");
        // Semi-transparent 32 by 32 tile used to darken bands of the screen behind overlays and
        // tutorial text.
        this.shadowImage = ImageLoader.createAlphaImage(32, 32, 0, 50);
        this.rewardSprite = new Sprite("/anis.dat", "/anis.png");
        this.rewardSprite.markLoaded(true);
        this.selBoxSprite = new Sprite("/selbox.dat", "/selbox.png");
        this.selBoxSprite.markLoaded(true);
    }

    /**
     * Loads the lawn images and level data for the current level, first releasing the previous
     * level's images and running the garbage collector so both sets are not held at once.
     */
    private void resetLevel() {
        this.messageVisible = false;
        this.moneyTimer = 0;
        houseImage = null;
        this.groundImage = null;
        this.dirtImage = null;
        this.waterImage = null;
        this.waterEndImage = null;
        this.bgImage = null;
        this.roadImage = null;
        this.bottomImage = null;
        this.lineImage = null;
        this.fogImage = null;
        System.gc();
        // Survival ignores the level table: every survival level is a day pool lawn with
        // rowLayouts[2] and survivalWaves, and the method returns early before the mower and
        // per-level setup below.
        if (survivalMode) {
            newRecord = false;
            Audio.player.playMusic(1, -1);
            // Sun and cursor are only set on the first survival level; later levels get the saved
            // sun from enterScene 282.
            if (PlayerData.survivalLevel == 0) {
                this.selRow = 2;
                this.selCol = 0;
                this.sunPoints = 1000;
            }

            this.showingLetter = false;
            this.isNight = false;
            this.hasWater = true;
            this.dirtImage = null;
            this.shortLawn = false;
            this.hasStones = false;
            this.hasFog = false;
            this.usesSun = true;
            houseImage = ImageLoader.load("house.png");
            this.groundImage = ImageLoader.load("ground.png");
            if (this.hasWater) {
                this.waterImage = ImageLoader.load("water.png");
                this.waterEndImage = ImageLoader.load("waterend.png");
            }

            this.bgImage = ImageLoader.load("bg.png");
            this.roadImage = ImageLoader.load("road.png");
            this.bottomImage = ImageLoader.load("bottom.png");
            this.lineImage = ImageLoader.load("line.png");
            this.rowTypes = LevelNames.rowLayouts[2];
            this.waveTable = LevelNames.survivalWaves(PlayerData.survivalLevel);
            // Example: a final wave time of 300 gives 300 * 100 + 1000 = 31000 ms before the level
            // can end.
            this.levelLength = this.waveTable[this.waveTable.length - 1][0] * 100 + 1000;
            this.previewZombies = this.createWaveZombies();
            this.placeRandomStones();
            this.rewardPlant = -1;
            // Survival money grows with the level, so level 2 pays (2 + 1) * 100 = 300.
            this.rewardMoney = (PlayerData.survivalLevel + 1) * 100;
            DamageDisplay.reset();
            Draw2.reset();
            Projectile.resetPool();
            return;
        }

        this.selRow = 2;
        this.selCol = 0;
        this.tutorialStep = 0;
        // Mowers exist only when PlayerData allows them; each starts 39 pixels left of the lawn at
        // its row's centre y, row * 40 + 33.
        if (PlayerData.hasMowers()) {
            for (int i = 0; i < 5; i++) {
                this.mowerReady[i] = true;
                this.mowers[i] = new Mower(this, i, -39, i * 40 + 33);
            }
        }

        // Extra mowers from a previous level are dropped so they are not painted or updated on the
        // new lawn.
        if (this.extraMowers != null) {
            for (int i = 0; i < 5; i++) {
                this.extraMowers[i] = null;
            }
        }

        if (LevelNames.isNight(PlayerData.level)) {
            this.isNight = true;
            Audio.player.playMusic(2, -1);
        } else {
            this.isNight = false;
            Audio.player.playMusic(1, -1);
        }

        if (LevelNames.hasWater(PlayerData.level)) {
            this.hasWater = true;
        } else {
            this.hasWater = false;
        }

        if (this.isNight) {
            houseImage = ImageLoader.load("house_n.png");
            this.groundImage = ImageLoader.load("ground_n.png");
            if (this.hasWater) {
                this.waterImage = ImageLoader.load("water_n.png");
                this.waterEndImage = ImageLoader.load("waterend_n.png");
            }

            this.bgImage = ImageLoader.load("bg_n.png");
            this.roadImage = ImageLoader.load("road.png");
            this.bottomImage = ImageLoader.load("bottom_n.png");
            this.lineImage = ImageLoader.load("line_n.png");
        } else {
            houseImage = ImageLoader.load("house.png");
            this.groundImage = ImageLoader.load("ground.png");
            if (this.hasWater) {
                this.waterImage = ImageLoader.load("water.png");
                this.waterEndImage = ImageLoader.load("waterend.png");
            }

            this.bgImage = ImageLoader.load("bg.png");
            this.roadImage = ImageLoader.load("road.png");
            this.bottomImage = ImageLoader.load("bottom.png");
            this.lineImage = ImageLoader.load("line.png");
        }

        this.dirtImage = ImageLoader.load("ground_d.png");
        if (LevelNames.isShortLawn(PlayerData.level)) {
            this.shortLawn = true;
        } else {
            this.shortLawn = false;
        }

        if (LevelNames.hasStones(PlayerData.level)) {
            this.hasStones = true;
        } else {
            this.hasStones = false;
        }

        // Fog starts at x 116, covering the right part of the lawn until clearFog pushes it back.
        if (LevelNames.hasFog(PlayerData.level)) {
            this.hasFog = true;
            this.fogImage = ImageLoader.load("frog.png");
            this.fogX = 116;
        } else {
            this.hasFog = false;
        }

        // Conveyor levels use one conveyor card set per ten levels, so levels 10 to 19 draw from
        // set 1.
        if (LevelNames.usesSun(PlayerData.level)) {
            this.usesSun = true;
        } else {
            this.usesSun = false;
            this.conveyorTimer = 0;
            this.conveyorSet = PlayerData.level / 10;
            this.conveyorCount = 0;
        }

        this.rowTypes = LevelNames.rowLayouts[LevelNames.levels[PlayerData.level][0]];
        this.waveTable = LevelNames.waves(PlayerData.level);
        this.previewZombies = this.createWaveZombies();
        this.waveFlags = LevelNames.flagWaves(PlayerData.level);
        this.levelLength = this.waveTable[this.waveTable.length - 1][0] * 100 + 1000;
        // The level table stores starting sun in hundreds and the money reward per round; for
        // example a money entry of 50 on round 1 pays 50 * (1 + 1) = 100.
        this.sunPoints = LevelNames.levels[PlayerData.level][4] * 100;
        this.rewardPlant = (byte) LevelNames.levels[PlayerData.level][2];
        this.rewardMoney = LevelNames.levels[PlayerData.level][3] * (PlayerData.round + 1);
        this.showingLetter = false;
        this.placeRandomStones();
        DamageDisplay.reset();
        Draw2.reset();
    }

    /**
     * Returns one idle Enemy per distinct zombie type in waveTable, spread vertically off the
     * right edge of the lawn, so the intro and selection scenes can show what the level will send.
     */
    private Enemy[] createWaveZombies() {
        short[][] waveEntries = new short[16][3];
        int waveCount = 0;

        // Collect each zombie type of the wave table once
        for (int i = 0; i < this.waveTable.length; i++) {
            if (waveCount == 0) {
                waveEntries[waveCount][0] = (byte) this.waveTable[i][1];
                waveCount++;
            } else {
                // The scan stops at the first slot holding the same type; reaching the last slot
                // without a match appends the type, and the appended entry then matches on the
                // next check and ends the loop.
                for (int j = 0; j < waveCount && waveEntries[j][0] != this.waveTable[i][1]; j++) {
                    if (j == waveCount - 1) {
                        waveEntries[waveCount][0] = (byte) this.waveTable[i][1];
                        waveCount++;
                    }
                }
            }
        }

        // Preview zombies share 160 pixels of height: three types give spacing 40 and y values 73,
        // 113 and 153.
        int spacing = 160 / (waveCount + 1);
        int startY = 1 * 40 + 33;
        Enemy[] zombies = new Enemy[waveCount];

        for (int i = 0; i < waveCount; i++) {
            waveEntries[i][1] = (short) (298 + ImageLoader.random(29));
            waveEntries[i][2] = (short) (startY + i * spacing);
            zombies[i] = new Enemy(this, (byte) waveEntries[i][0], 0, 0);
            zombies[i].moveTo(waveEntries[i][1], waveEntries[i][2]);
            zombies[i].moving = 0;
        }

        return zombies;
    }

    /**
     * Creates all 40 cells for the new lawn with their row terrain and centre positions, and on
     * stone levels turns some cells into stones.
     */
    private void placeRandomStones() {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 5; row++) {
                this.plantGrid[row][col] = new Attachment(this, row, col, this.rowTypes[row]);
                this.plantGrid[row][col].moveTo(col * 29 + 14, row * 40 + 33);
                // Stones go only on terrain 1 in columns 5 to 7 outside survival, each with a
                // chance taken from ImageLoader.random(100) compared to the level number, so later
                // levels get more.
                if (!survivalMode && this.hasStones && this.rowTypes[row] == 1 && col > 4 && ImageLoader.random(100) < PlayerData.level) {
                    Attachment cell = this.plantGrid[row][col];
                    cell.terrain = 4;
                    cell.stoneIndex = (byte) ImageLoader.random(2);
                    if (cell.stoneImages == null) {
                        cell.stoneImages = new Image[2];

                        for (int j = 0; j < 2; j++) {
                            cell.stoneImages[j] = ImageLoader.load("stone" + j + ".png");
                        }
                    }
                }
            }
        }
    }

    /**
     * Restarts the seven-frame camera shake that paintGame applies and then undoes.
     */
    public final void startShake() {
        this.shakeIndex = 0;
        this.shaking = true;
    }

    /**
     * Draws one frame in layers: lawn terrain, background, house and road, preview zombies, HUD,
     * then per row shadows, plants, projectiles and zombies, then mowers, effects, fog, progress
     * bar and the overlay of the current scene; the lawn origin is (101 - scrollX, 101 + scrollY).
     */
    public final void paintGame(Graphics graphics) {
        // The shake offset is added to the camera here and subtracted at the end of this method,
        // so only this frame is displaced.
        if (this.shaking) {
            this.scrollX += this.shakeOffsets[this.shakeIndex][0];
            this.scrollY += this.shakeOffsets[this.shakeIndex][1];
        }

        Draw.fillRect(graphics, 0, 0, 240, 320, 5942802);
        // The ground starts one image width left of the lawn so its tiling covers the area under
        // the house as the camera moves.
        Draw.tileImage(graphics, 101 - this.scrollX - this.groundImage.getWidth(), 101 + this.scrollY, 232 + this.groundImage.getWidth(), 200, this.groundImage, true);

        for (int i = 0; i < 5; i++) {
            if (LevelNames.isWaterRow(PlayerData.level, i)) {
                if (this.waterImage != null) {
                    Draw.tileImage(graphics, 101 - this.scrollX, 101 + this.scrollY + i * 40, 232, 40, this.waterImage, true);
                }

                if (this.waterEndImage != null) {
                    Draw.drawImage(graphics, this.waterEndImage, 333 - this.scrollX, 101 + this.scrollY + i * 40, 24);
                }
            } else if (LevelNames.isBlockedRow(PlayerData.level, i) && this.dirtImage != null) {
                Draw.tileImage(graphics, 101 - this.scrollX, 101 + this.scrollY + i * 40, 232, 40, this.dirtImage, true);
            }
        }

        // A short lawn covers everything from column 6 onward (6 * 29 = 174 pixels) with dirt.
        if (this.shortLawn && this.dirtImage != null) {
            Draw.tileImage(graphics, 101 - this.scrollX + 174, 101 + this.scrollY, 464, 200, this.dirtImage, true);
        }

        // Background image
        Draw.tileImage(graphics, -this.scrollX >> 2, this.scrollY, 447, this.bgImage.getHeight(), this.bgImage, true);
        // Tiles the line image by hand from the bottom-right corner of a 232-pixel strip, with the
        // clip limited to that strip and restored afterwards.
        int clipBaseX = 101 - this.scrollX;
        int clipBaseY = this.bgImage.getHeight() + this.scrollY - 25;
        int height = this.lineImage.getHeight();
        Image image = this.lineImage;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = image.getWidth();
        int imageHeight = image.getHeight();
        graphics.clipRect(clipBaseX, clipBaseY, 232, height);
        int x = clipBaseX + 232 - width;
        int y = clipBaseY + height - imageHeight;

        while (x > -width) {
            while (y > -imageHeight) {
                graphics.drawImage(image, x, y, 0);
                y -= imageHeight;
            }

            x -= width;
            y = clipBaseY + height - imageHeight;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The house and road are drawn after the background so they cover it.
        Draw.drawImage(graphics, houseImage, -this.scrollX, this.scrollY, 0);
        Draw.drawImage(graphics, this.roadImage, -this.scrollX + 333, this.bgImage.getHeight() + this.scrollY, 0);
        this.bobFrame++;
        if (this.bobFrame > 4) {
            this.bobFrame = 0;
        }

        for (int i = 0; i < this.previewZombies.length; i++) {
            if (this.previewZombies[i] != null) {
                this.previewZombies[i].paint(graphics, 101 - this.scrollX, 101 + this.scrollY);
            }
        }

        // Only while focus is off the card panel is the selected preview zombie marked and its
        // description set as the tip.
        for (int i = 0; i < this.previewZombies.length; i++) {
            if (!this.cardSelect && this.previewIndex == i) {
                Draw.drawImage(graphics, this.idxImage, this.previewZombies[i].x + 101 - this.scrollX, this.previewZombies[i].y - 50 + 101 + this.scrollY - this.bobFrame, 17);
                PvzHud.setTip(110 + this.previewZombies[i].getDescText(), (byte) 0);
            }
        }

        // Scenes 282 and 270 show no HUD; other scenes draw the money box, card bar and either sun
        // cards or the conveyor.
        if (this.inputState.activeScene != 282 && this.inputState.activeScene != 270) {
            Draw.drawImage(graphics, this.moneyBoxImage, 240, 48, 24);
            Draw.drawImage(graphics, this.barImage, 0, 0, 0);
            // Example: after a gain of 100 with moneyFlash at 5, the display shows money - 100,
            // then money - 80, and so on until the full amount after five frames.
            PvzHud.drawNumber(graphics, PlayerData.money - this.lastMoneyGain * this.moneyFlash / this.moneyFlashMax, 232, 60, 10, (byte) 0);
            if (this.moneyFlash > 0) {
                this.moneyFlash--;
            }

            this.moneySprite.paint(graphics, 140, 60);
            if (this.usesSun) {
                Draw.drawImage(graphics, this.milksImage, 5, 49, 0);
                PvzHud.drawNumber(graphics, this.sunPoints, 38, 65, 0, (byte) 2);

                for (int i = 0; i < 10; i++) {
                    if (this.selectedCards[i] != null) {
                        this.selectedCards[i].paint(graphics, 6 + i * 23, 7);
                    }
                }

                if (this.inputState.activeScene == 274) {
                    this.selBoxSprite.paint(graphics, 6 + this.selectedSlot * 23 + 11, 24);
                }
            } else {
                // The belt texture is tiled one image width past the screen so its left scroll
                // never shows a gap.
                Draw.tileImage(graphics, this.arrowX, 7, 240 + this.arrowImage.getWidth(), this.arrowImage.getHeight(), this.arrowImage, true);

                for (int i = 0; i < this.conveyorCount; i++) {
                    if (this.selectedCards[this.conveyorSlots[i][0]] != null) {
                        this.selectedCards[this.conveyorSlots[i][0]].paint(graphics, this.conveyorSlots[i][1], 7);
                    }
                }

                if (this.conveyorCount > 0 && this.inputState.activeScene == 274) {
                    this.selBoxSprite.paint(graphics, this.conveyorSlots[this.selectedSlot][1] + 11, 24);
                }
            }
        }

        // Each row is drawn in full before the next, so lower rows overlap higher ones; inside a
        // row the layers go shadows, plants, projectiles, zombies.
        for (int i = 0; i < 5; i++) {
            for (int j = 7; j >= 0; j--) {
                if (this.plantGrid[i][j] != null) {
                    Attachment cell = this.plantGrid[i][j];
                    int offsetX = 101 - this.scrollX;
                    int offsetY = 101 + this.scrollY;
                    // Plants on a base plant and category 5 plants get no shadow.
                    if (cell.basePlant == null && cell.plant != null && Plant.getCategory(cell.plant.getFrame()) != 5) {
                        Draw2.drawShadow(graphics, cell.x + offsetX, cell.row * 40 + 33 + offsetY, (byte) 1);
                    }
                }
            }

            for (int j = 0; j < 60; j++) {
                if (this.projectileGrid[i][j] != null) {
                    this.projectileGrid[i][j].paintShadow(graphics, 101 - this.scrollX, 101 + this.scrollY);
                }
            }

            for (int j = 0; j < 40; j++) {
                if (this.zombieGrid[i][j] != null) {
                    Enemy zombie = this.zombieGrid[i][j];
                    int offsetX = 101 - this.scrollX;
                    int offsetY = 101 + this.scrollY;
                    // Zombie types 14 and 15 get the type 2 shadow, types 16 and 17 none, and all
                    // others the type 1 shadow.
                    if (zombie.type != 17 && zombie.type != 14 && zombie.type != 16 && zombie.type != 15) {
                        Draw2.drawShadow(graphics, zombie.x + offsetX, zombie.row * 40 + 33 + offsetY, (byte) 1);
                    } else if (zombie.type != 17 && zombie.type != 16) {
                        Draw2.drawShadow(graphics, zombie.x + offsetX, zombie.row * 40 + 33 + offsetY, (byte) 2);
                    }
                }
            }

            // Cells are drawn from column 7 down to 0, and the plant and cover plant are raised by
            // the base plant's y offset so they sit on top of it.
            for (int j = 7; j >= 0; j--) {
                if (this.plantGrid[i][j] != null) {
                    Attachment cell = this.plantGrid[i][j];
                    int offsetX = 101 - this.scrollX;
                    int offsetY = 101 + this.scrollY;
                    int baseOffset = 0;
                    if (cell.basePlant != null) {
                        cell.basePlant.paint(graphics, offsetX, offsetY);
                        baseOffset = cell.basePlant.getOffsetY();
                    }

                    int plantY = offsetY + baseOffset;
                    if (cell.terrain == 4) {
                        Draw.drawImage(graphics, cell.stoneImages[cell.stoneIndex], cell.x + offsetX - 14, cell.y - 33 + plantY, 0);
                    }

                    if (cell.plant != null) {
                        cell.plant.paint(graphics, offsetX, plantY);
                    }

                    if (cell.coverPlant != null) {
                        cell.coverPlant.paint(graphics, offsetX, plantY);
                    }

                    if (cell.highlighted) {
                        Attachment.highlightSprite.paint(graphics, cell.x + offsetX, cell.y + plantY);
                    }
                }
            }

            for (int j = 0; j < 60; j++) {
                if (this.projectileGrid[i][j] != null) {
                    this.projectileGrid[i][j].paint(graphics, 101 - this.scrollX, 101 + this.scrollY);
                }
            }

            for (int j = 0; j < 40; j++) {
                if (this.zombieGrid[i][j] != null) {
                    this.zombieGrid[i][j].paint(graphics, 101 - this.scrollX, 101 + this.scrollY);
                }
            }
        }

        // In scene 275 a preview of the chosen card is drawn clipped to the 29 by 40 target cell,
        // then the clip is widened to 447 by 320 for the selection box.
        if (this.inputState.activeScene == 275) {
            Card card = null;
            if (!this.usesSun) {
                if (this.conveyorCount > 0) {
                    card = this.selectedCards[this.conveyorSlots[this.selectedSlot][0]];
                }
            } else {
                card = this.selectedCards[this.selectedSlot];
            }

            if (card != null) {
                graphics.setClip(-this.scrollX + 101 + this.selCol * 29, this.scrollY + 101 + this.selRow * 40, 29, 40);
                card.paint(graphics, -this.scrollX + 101 + this.selCol * 29 + 3, this.scrollY + 101 + this.selRow * 40 + 3, (byte) 6);
                graphics.setClip(0, 0, 447, 320);
                this.selBoxSprite.paint(graphics, -this.scrollX + 101 + this.selCol * 29 + 14, this.scrollY + 101 + this.selRow * 40 + 20 + 1);
            }
        }

        if (this.mowers != null) {
            for (int i = 0; i < 5; i++) {
                if (this.mowers[i] != null) {
                    this.mowers[i].paint(graphics, 101 - this.scrollX, 101 + this.scrollY);
                }
            }
        }

        if (this.extraMowers != null) {
            for (int i = 0; i < 5; i++) {
                if (this.extraMowers[i] != null) {
                    this.extraMowers[i].paint(graphics, 101 - this.scrollX, 101 + this.scrollY);
                }
            }
        }

        Draw.tileImage(graphics, 101 - this.scrollX - 8, 320 - this.bottomImage.getHeight() + this.scrollY, 240, this.bottomImage.getHeight(), this.bottomImage, true);
        Draw2.paint(graphics, 101 - this.scrollX, 101 + this.scrollY);
        DamageDisplay.paint(graphics, 101 - this.scrollX, 101 + this.scrollY);
        if (this.hasFog) {
            Draw.tileImage(graphics, this.fogX + 101 - this.scrollX, 101 + this.scrollY, 116, 200, this.fogImage, true);
            Draw.tileImage(graphics, this.fogX + 101 - this.scrollX + 20, 101 + this.scrollY, 116, 200, this.fogImage, true);
            Draw.tileImage(graphics, this.fogX + 101 - this.scrollX, 101 + this.scrollY + 20, 116, 200, this.fogImage, true);
        }

        if (this.inputState.activeScene != 282 && this.inputState.activeScene != 270) {
            PvzHud.drawProgressBar(graphics, 98, 77, 136, 100);
            if (!survivalMode) {
                for (int i = 0; i < this.waveFlags.length; i++) {
                    // Flags are placed right to left along the 136-pixel bar: a wave time of 150
                    // in a 31000 ms level gives 234 - 15000 * 136 / 31000 = 234 - 65 = 169.
                    int flagX = 234 - this.waveFlags[i] * 100 * 136 / this.levelLength;
                    Draw.drawImage(graphics, this.flagImage, flagX, 74, 20);
                }

                Draw.drawImage(graphics, this.flagImage, 98, 74, 20);
            }

            // The progress marker moves from x 234 toward 98 as levelTime approaches levelLength.
            int progressX = 234 - this.levelTime * 136 / this.levelLength;
            Draw.drawImage(graphics, this.proImage, progressX, 74, 24);
        }

        // The message blinks in 200 ms halves for its first 1600 ms, then stays visible until
        // updatePlay hides it.
        if (this.messageVisible && (this.messageTime > 1600 || this.messageTime % 400 < 200)) {
            TextRenderer.drawText(graphics, this.messageText, 120, 40, 17);
        }

        if (this.confirmReplace) {
            PvzHud.drawCaption(graphics, 161);
            PvzHud.drawSoftKey(graphics, (byte) 2, (byte) 0);
            PvzHud.drawSoftKey(graphics, (byte) 3, (byte) 1);
        }

        switch (this.inputState.activeScene) {
            case 264:
            case 274:
                Draw.fillRect(graphics, 0, 304, 28, 16, 16438676);
                Draw.drawRect(graphics, 0, 304, 28, 15, 12862008);
                TextRenderer.drawText(graphics, 175, 14, 318, 33);
                break;
            case 270: {
                if (this.cgSprite == null) {
                    this.cgSprite = new Sprite("/cg/cg.dat", "/cg/cg.png");
                    this.cgSprite.markLoaded(true);
                    this.cgSprite.setPosition(120, 160);
                }

                if (this.headImage == null) {
                    this.headImage = ImageLoader.load("cg/head.png");
                }

                // The cutscene animation covers the screen until phase 0 shows the board.
                if (!this.cgBoardShown) {
                    this.cgSprite.paint(graphics);
                }

                switch (this.cgPhase) {
                    case 1: {
                        // Phase 1 slides a dialog in from the left with a plant card icon; phase 2
                        // slides one in from the right, and the head image appears once it is 44
                        // pixels or less from its resting place.
                        PvzHud.drawDialog(graphics, 0 + this.cgOffsetX, 30, 196, 110);
                        PvzHud.drawParagraph(graphics, 60 + this.cgOffsetX, 50, 120, 0, this.cgText);
                        Card card = findPlantCard(this.cgHeadKind);
                        if (card != null) {
                            card.paintIcon(graphics, 15 + this.cgOffsetX, 60);
                        }
                        break;
                    }
                    case 2:
                        PvzHud.drawDialog(graphics, 0 + this.cgOffsetX, 210, 196, 110);
                        PvzHud.drawParagraph(graphics, 20 + this.cgOffsetX, 230, 120, 0, this.cgText);
                        if (this.cgOffsetX <= 44) {
                            Draw.drawImage(graphics, this.headImage, 240, (int) (30L + this.cgTime % 4L), 24);
                        }
                        break;
                    default:
                        break;
                }

                if (this.blinkOn) {
                    TextRenderer.drawText(graphics, 163, 120, 300, 3);
                }
                break;
            }
            case 273: {
                if (this.selectionDone && this.selectBlink) {
                    PvzHud.drawBanner(graphics, 1, 120, 160, 3);
                }

                // Plant cards are laid out six per row, 24 pixels apart horizontally and 36
                // vertically, starting 10 pixels inside the panel.
                int cardX = this.panelX;
                int cardY = 47;
                PvzHud.drawCardPanel(graphics, cardX, 47, 162, 217);
                TextRenderer.drawText(graphics, 19, cardX + 10, 57, 0);
                cardX += 10;
                cardY += 30;
                int cursorX = 0;
                int cursorY = 0;

                for (int i = 0; i < PlayerData.cardCount; i++) {
                    plantCards[i].paint(graphics, cardX, cardY);
                    if (this.cardSelect && this.cardCursor == i) {
                        cursorX = cardX;
                        cursorY = cardY;
                        PvzHud.setTip(64 + plantCards[this.cardCursor].getNameText(), (byte) 0);
                    }

                    cardX += 24;
                    if ((i + 1) % 6 == 0) {
                        cardY += 36;
                        cardX = this.panelX + 10;
                    }
                }

                int bonusY = 221;
                int bonusX = this.panelX + 10;

                // Bonus cards sit in one row at y 221; x advances for locked cards too, so each
                // bonus card keeps its own position and cursor index 24 + i.
                for (int i = 0; i < this.bonusCards.length; i++) {
                    if (PlayerData.bonusCards[i]) {
                        this.bonusCards[i].paint(graphics, bonusX, bonusY);
                        if (this.cardSelect && this.cardCursor == i + 24) {
                            cursorX = bonusX;
                            cursorY = bonusY;
                            PvzHud.setTip(this.bonusCards[i].getBonusText(), (byte) 0);
                        }

                        if ((i + 1) % 6 == 0) {
                            bonusY += 36;
                            bonusX = this.panelX + 10;
                        }
                    }

                    bonusX += 24;
                }

                if (this.cardSelect) {
                    this.selBoxSprite.paint(graphics, cursorX + 11, cursorY + 17 + 1);
                }

                if (!this.selectionDone) {
                    PvzHud.drawTip(graphics);
                }

                PvzHud.drawSoftKey(graphics, (byte) 0, (byte) 0);
                // The prompt to start appears only when every slot holds a picked card.
                if (!this.selectionDone && this.pickedCount == PlayerData.slots && this.selectBlink) {
                    TextRenderer.drawText(graphics, 158, 120, 290, 33);
                }
                break;
            }
            case 275:
                if (!this.confirmReplace) {
                    Draw.fillRect(graphics, 0, 304, 28, 16, 16438676);
                    Draw.drawRect(graphics, 0, 304, 28, 15, 12862008);
                    TextRenderer.drawText(graphics, 174, 14, 318, 33);
                }
                break;
            case 276:
                if (this.showingLetter) {
                    Draw.drawImage(graphics, this.letterImage, 120, 160, 3);
                    break;
                }

                this.paintRays(graphics, false);
                Draw.drawImage(graphics, this.awardTxtImage, 120, 50, 33);
                PvzHud.drawDialog(graphics, 0, 250, 240, 70);
                // First-round levels with a reward plant show the plant, its name and description;
                // all other cases show the coin and the money reward.
                if (this.rewardPlant != -1 && PlayerData.round == 0) {
                    this.rewardSprite.paint(graphics, 120, 120);
                    TextRenderer.drawText(graphics, 64 + Plant.getNameText(this.rewardPlant), 120, 170, 33);
                    PvzHud.drawParagraph(graphics, 10, 260, 220, 0, 64 + Plant.getDescText(this.rewardPlant));
                    break;
                }

                GameScreen.coinAnim.paint(graphics, 120, 100);
                PvzHud.drawNumber(graphics, this.rewardMoney, 120, 120, 17, (byte) 2);
                break;
            case 277:
                this.cgSprite.paint(graphics);
                PvzHud.drawBanner(graphics, 2, 120, 160, 3);
                if (this.blinkOn) {
                    TextRenderer.drawText(graphics, 163, 120, 300, 3);
                }
                break;
            case 282: {
                Draw.tileImage(graphics, 0, 130, 240, 50, this.shadowImage, true);
                TextRenderer.drawText(graphics, 156, 120, 148, 33);
                if (survivalMode) {
                    PvzHud.drawNumber(graphics, PlayerData.survivalLevel + 1, 120, 160, 3, (byte) 3);
                    break;
                }

                // Shows world and stage counted from one: level 23 is drawn as 3 and 4.
                int world = PlayerData.level / 10;
                int stage = PlayerData.level % 10;
                PvzHud.drawNumber(graphics, world + 1, 100, 160, 10, (byte) 3);
                PvzHud.drawNumber(graphics, -1, 120, 160, 3, (byte) 3);
                PvzHud.drawNumber(graphics, stage + 1, 140, 160, 6, (byte) 3);
                break;
            }
            case 291:
                this.paintRays(graphics, true);
                PvzHud.drawDialog(graphics, 0, 250, 240, 70);
                PvzHud.drawBanner(graphics, 0, 120, 160, 3);
                break;
            default:
                break;
        }

        // The tutorial box always shows the icon of plant type 9, and on the first level's second
        // step outlines the card bar at the top.
        if (this.tutorialActive && PlayerData.tutorial && !survivalMode) {
            Draw.tileImage(graphics, 0, 210, 240, 120, this.shadowImage, true);
            PvzHud.drawParagraph(graphics, 60, 220, 180, 0, this.tutorialText);
            Card card = findPlantCard((byte) 9);
            if (card != null) {
                card.paintIcon(graphics, 16, 245);
            }

            if (PlayerData.level == 0 && this.tutorialStep == 2) {
                Draw.drawRect(graphics, 0, 0, 239, 48, 16711680);
            }
        }

        if (this.inputState.activeScene == 265) {
            Draw.tileImage(graphics, 0, 0, 240, 320, this.shadowImage, true);
            PvzHud.drawDialog(graphics, 50, 100, 140, 140);

            for (int i = 0; i < menuOptions.length; i++) {
                if (i == this.menuCursor) {
                    TextRenderer.drawText(graphics, getMenuText(menuOptions[i]), 120, menuTop + i * 20, 3, 1);
                    GameScreen.menuArrow.paint(graphics, 120 - (TextRenderer.getWidth(getMenuText(menuOptions[i])) >> 1) - 10, menuTop + 10 + i * 20);
                } else {
                    TextRenderer.drawText(graphics, getMenuText(menuOptions[i]), 120, menuTop + i * 20, 3);
                }
            }

            PvzHud.drawSoftKey(graphics, (byte) 0, (byte) 0);
        }

        // Removes this frame's shake offset and stops after the last of the seven offsets.
        if (this.shaking) {
            this.scrollX -= this.shakeOffsets[this.shakeIndex][0];
            this.scrollY -= this.shakeOffsets[this.shakeIndex][1];
            this.shakeIndex++;
            if (this.shakeIndex > this.shakeOffsets.length - 1) {
                this.shaking = false;
            }
        }
    }

    /**
     * Draws 36 ten-degree wedges of a large arc cycling through five colours from rayOffset;
     * unless raysOnly is set it adds concentric squares centred on (120, 125).
     */
    private void paintRays(Graphics graphics, boolean raysOnly) {
        int[] colors = new int[]{16777215, 16773646, 16753934, 16773238, 16420879};
        int colorIndex = this.rayOffset;

        for (int angle = 0; angle < 360; angle += 10) {
            int color = colors[colorIndex++ % colors.length];
            graphics.setColor(color);
            graphics.fillArc(-120, -115, 480, 480, angle, 10);
        }

        if (!raysOnly) {
            for (int i = 0; i < 4; i++) {
                Draw.fillRect(graphics, 120 - (ringSizes[i] >> 1), 125 - (ringSizes[i] >> 1), ringSizes[i], ringSizes[i], ringColors[i]);
            }
        }
    }

    /**
     * Advances the current scene by delta milliseconds and returns the next scene code, or -1 to
     * remain; play scenes 274 and 275 end by running updatePlay, so the board keeps moving while
     * the player chooses.
     */
    public final short update(long delta) {
        // blinkOn flips once the accumulated time passes 250 ms, and the remainder is discarded.
        if ((this.blinkTime = (int) (this.blinkTime + delta)) > 250) {
            this.blinkOn = !this.blinkOn;
            this.blinkTime = 0;
        }

        this.selBoxSprite.update(delta);
        switch (this.inputState.activeScene) {
            case 264:
                if (this.inputState.wasKeyPressed(1048576)) {
                    return this.openPauseMenu();
                }

                if (this.inputState.wasKeyPressed(-1)) {
                    return 274;
                }
                break;
            case 265:
                GameScreen.menuArrow.update(delta);
                // The cursor wraps in both directions over the six options.
                if (this.inputState.wasKeyPressed(8200)) {
                    this.menuCursor = (this.menuCursor + menuOptions.length - 1) % menuOptions.length;
                } else if (this.inputState.wasKeyPressed(16896)) {
                    this.menuCursor = (this.menuCursor + 1) % menuOptions.length;
                } else if (this.inputState.wasKeyPressed(655424)) {
                    switch (menuOptions[this.menuCursor]) {
                        // Resuming restarts the music that openPauseMenu stopped, picking the
                        // night or day track again.
                        case 0:
                            if (this.isNight) {
                                Audio.player.playMusic(2, -1);
                            } else {
                                Audio.player.playMusic(1, -1);
                            }

                            return this.lastScene;
                        case 1:
                            return 522;
                        case 2:
                            return 543;
                        case 3:
                            return 544;
                        case 4:
                            return 523;
                        case 5:
                            return 524;
                        default:
                            break;
                    }
                }

                return -1;
            case 270:
                // During the cutscene the board runs through updatePlay as soon as phase 0 has
                // placed it.
                this.cgTime += delta;
                if (this.cgBoardShown) {
                    this.updatePlay(delta);
                }

                // While the current row's start time has not been reached and skip is not pressed,
                // only the dialog slides: phase 1 moves right by 10 pixels per frame to 0, phase 2
                // left by 20 to 44.
                if (this.cgTime <= stageTable[this.stageIndex][0] * 1000 && !this.inputState.wasKeyPressed(2)) {
                    switch (this.cgPhase) {
                        case 1:
                            if (this.cgOffsetX < 0) {
                                this.cgOffsetX += 10;
                                if (this.cgOffsetX > 0) {
                                    this.cgOffsetX = 0;
                                }
                            }
                            break;
                        case 2:
                            if (this.cgOffsetX > 44) {
                                this.cgOffsetX -= 20;
                                if (this.cgOffsetX < 44) {
                                    this.cgOffsetX = 44;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // A new row begins, because its time passed or skip was pressed; stageIndex
                    // then moves to the next row, so skip advances one row per press.
                    this.cgPhase = stageTable[this.stageIndex][1];
                    switch (this.cgPhase) {
                        case 0:
                            for (int i = 0; i < initialPlants.length; i++) {
                                byte type = initialPlants[i][0];
                                byte row = initialPlants[i][1];
                                byte col = initialPlants[i][2];
                                Attachment cell = this.plantGrid[row][col];
                                Plant plant = new Plant(this, cell, type, row, col, col * 29 + 14, row * 40 + 33);
                                this.plantGrid[row][col].setPlant(plant);
                            }

                            for (int i = 0; i < initialZombies.length; i++) {
                                byte type = initialZombies[i][0];
                                byte row = initialZombies[i][1];
                                byte col = initialZombies[i][2];
                                Enemy zombie = new Enemy(this, type, row, col);
                                if (type == 11) {
                                    zombie.moveTo(col * 29 + 14, row * 40 + 33 - 80);
                                } else {
                                    zombie.moveTo(col * 29 + 14, row * 40 + 33);
                                }

                                this.addZombie(row, zombie);
                            }

                            this.cgBoardShown = true;
                            break;
                        case 1:
                            this.cgHeadKind = (byte) stageTable[this.stageIndex][2];
                            this.cgText = stageTable[this.stageIndex][3];
                            this.cgOffsetX = -196;
                            break;
                        case 2:
                            this.cgText = stageTable[this.stageIndex][2];
                            this.cgOffsetX = 240;
                            break;
                        case 3:
                            // Ending the cutscene starts the game at level 0, and on the first
                            // round with a single card.
                            PlayerData.level = 0;
                            if (PlayerData.round == 0) {
                                PlayerData.cardCount = 1;
                            }

                            this.cgSprite = null;
                            System.gc();
                            return 282;
                        default:
                            break;
                    }

                    this.stageIndex++;
                }

                return -1;
            case 273:
                // Preview zombies keep animating while the player picks cards.
                if (this.previewZombies != null) {
                    for (int i = 0; i < this.previewZombies.length; i++) {
                        this.previewZombies[i].update(delta);
                    }
                }

                // During the selection tutorial all input except confirm on step 1 is ignored;
                // that confirm turns the tutorial off for good.
                if (!survivalMode && PlayerData.tutorial && this.tutorialPicking) {
                    if (this.tutorialStep == 1 && this.inputState.wasKeyPressed(655424)) {
                        PlayerData.tutorial = false;
                        this.tutorialPicking = false;
                        this.tutorialActive = false;
                    }

                    return -1;
                }

                this.selectTime += delta;
                // selectBlink is on for the first half of each second of selectTime.
                if (this.selectTime % 1000L < 500L) {
                    this.selectBlink = true;
                } else {
                    this.selectBlink = false;
                }

                if (this.selectionDone) {
                    // After selection the panel slides out at selectTime / 5 pixels, fully hidden
                    // after about 810 ms, then the camera scrolls back 2 pixels per frame to 93
                    // and play starts.
                    if (this.panelX > -162) {
                        this.panelX = -((int) (this.selectTime / 5L));
                    } else {
                        if (this.scrollX <= 93) {
                            this.scrollX = 93;
                            return 274;
                        }

                        this.scrollX -= 2;
                    }
                } else {
                    if (this.panelX < 0) {
                        // The panel slides in at selectTime / 3 pixels and reaches 0 after about
                        // 486 ms; any overshoot is clamped to 0 on the next frame.
                        this.panelX = -162 + (int) (this.selectTime / 3L);
                    } else {
                        this.panelX = 0;
                    }

                    for (int i = 0; i < plantCards.length; i++) {
                        plantCards[i].update(delta);
                    }

                    if (this.inputState.wasKeyPressed(8200)) {
                        // Up moves one panel row; from the top row it wraps into the bonus row (30
                        // + cursor), and if that bonus is locked or past 27 it keeps going up by 6
                        // until it is on an existing plant card. Example with 14 cards: 2 becomes
                        // 26; if that bonus is locked it goes to 20, 14 and then 8.
                        if (this.cardSelect) {
                            this.cardCursor -= 6;
                            if (this.cardCursor < 0) {
                                this.cardCursor = 30 + this.cardCursor;
                                // Testing 28 first keeps PlayerData.bonusCards from being indexed
                                // past its fourth entry when the wrap lands on 28 or 29.
                                if (this.cardCursor >= 28 || !PlayerData.bonusCards[this.cardCursor - 24]) {
                                    do {
                                        this.cardCursor -= 6;
                                    } while (this.cardCursor >= PlayerData.cardCount);
                                }
                            }

                            while (this.cardCursor >= PlayerData.cardCount && this.cardCursor < 24) {
                                this.cardCursor -= 6;
                            }
                        } else {
                            this.previewIndex--;
                            if (this.previewIndex < 0) {
                                this.previewIndex = this.previewZombies.length - 1;
                            }
                        }
                    } else if (this.inputState.wasKeyPressed(16896)) {
                        // Down moves one row; past the last plant card it jumps to the bonus row,
                        // skips a locked or missing bonus, and wraps past 29 to the top. Example
                        // with 14 cards: 10 goes to 16, 22, 28, then 34, and finally 4.
                        if (this.cardSelect) {
                            this.cardCursor += 6;
                            if (this.cardCursor >= PlayerData.cardCount && this.cardCursor < 24) {
                                while (this.cardCursor < 24) {
                                    this.cardCursor += 6;
                                }
                            }

                            if (this.cardCursor >= 24 && this.cardCursor < 30 && (this.cardCursor >= 28 || !PlayerData.bonusCards[this.cardCursor - 24])) {
                                this.cardCursor += 6;
                            }

                            if (this.cardCursor >= 30) {
                                this.cardCursor -= 30;
                            }
                        } else {
                            this.previewIndex++;
                            if (this.previewIndex >= this.previewZombies.length) {
                                this.previewIndex = 0;
                            }
                        }
                    } else if (this.inputState.wasKeyPressed(32800)) {
                        if (this.cardSelect) {
                            // Left moves within the row, skipping locked bonus cards, while from
                            // column 0 it jumps to the row's last existing card: 27 or the last
                            // unlocked bonus in the bonus row, or cardCount - 1 in a short plant
                            // row.
                            if (this.cardCursor % 6 != 0) {
                                this.cardCursor--;
                                if (this.cardCursor >= 24) {
                                    while (!PlayerData.bonusCards[this.cardCursor - 24]) {
                                        this.cardCursor--;
                                        if (this.cardCursor < 24) {
                                            this.cardCursor = 27;
                                        }
                                    }
                                }
                            } else {
                                this.cardCursor += 5;
                                if (this.cardCursor >= 28) {
                                    this.cardCursor = 27;

                                    while (!PlayerData.bonusCards[this.cardCursor - 24]) {
                                        this.cardCursor--;
                                    }
                                } else if (this.cardCursor >= PlayerData.cardCount) {
                                    this.cardCursor = PlayerData.cardCount - 1;
                                }
                            }
                        } else {
                            // Left or right from the preview zombies returns focus to the card
                            // panel.
                            this.cardSelect = true;
                        }
                    } else if (this.inputState.wasKeyPressed(65664)) {
                        if (this.cardSelect) {
                            // Right leaves the panel for the preview zombies from the last column,
                            // the last plant card or bonus 27, or when no unlocked bonus lies to
                            // the right.
                            if (this.cardCursor % 6 != 5 && this.cardCursor != PlayerData.cardCount - 1 && this.cardCursor != 27) {
                                this.cardCursor++;
                                if (this.cardCursor >= 24) {
                                    do {
                                        if (PlayerData.bonusCards[this.cardCursor - 24]) {
                                            return -1;
                                        }

                                        this.cardCursor++;
                                    } while (this.cardCursor != 28);

                                    this.cardCursor = 27;
                                    this.cardSelect = false;
                                }
                            } else {
                                this.cardSelect = false;
                            }
                        } else {
                            this.cardSelect = true;
                        }
                    } else if (this.inputState.wasKeyPressed(655424)) {
                        if (this.cardSelect) {
                            Card card;
                            if (this.cardCursor < 24) {
                                card = plantCards[this.cardCursor];
                            } else {
                                card = this.bonusCards[this.cardCursor - 24];
                            }

                            // Disabled cards cannot be picked; an unpicked card goes to the next
                            // free slot while slots remain, and a picked one is taken out.
                            if (!card.isDisabled()) {
                                if (!card.isSelected()) {
                                    if (this.pickedCount < PlayerData.slots) {
                                        this.selectedCards[this.pickedCount++].copyFrom(card);
                                        card.setSelected(true);
                                    }
                                } else {
                                    card.setSelected(false);
                                    boolean removed = false;

                                    // Remove the card and shift the following ones left
                                    for (int i = 0; i < this.pickedCount; i++) {
                                        if (!removed) {
                                            if (card.matches(this.selectedCards[i])) {
                                                removed = true;
                                                this.selectedCards[i].clear();
                                            }
                                        } else {
                                            this.selectedCards[i - 1].copyFrom(this.selectedCards[i]);
                                            this.selectedCards[i].clear();
                                        }
                                    }

                                    this.pickedCount--;
                                }
                            }
                        }
                    } else if (this.inputState.wasKeyPressed(2) && this.pickedCount == PlayerData.slots) {
                        this.selectionDone = true;
                        this.selectTime = 0L;
                        this.chosenCount = this.pickedCount;
                    }
                }

                return -1;
            case 274:
                // While tutorial text is shown, confirm advances the tutorial for levels 0 to 2
                // and all other input waits.
                if (this.tutorialActive) {
                    if (this.inputState.wasKeyPressed(655424) && !survivalMode && PlayerData.tutorial) {
                        if (PlayerData.level == 0) {
                            if (this.tutorialStep == 1) {
                                this.tutorialStep = 2;
                                this.tutorialText = 190;
                            } else if (this.tutorialStep == 2) {
                                this.tutorialActive = false;
                            } else if (this.tutorialStep == 4) {
                                this.tutorialActive = false;
                            }
                        }

                        if (PlayerData.level == 1) {
                            if (this.tutorialStep == 1) {
                                this.tutorialStep = 2;
                                this.tutorialText = 195;
                            } else if (this.tutorialStep == 2) {
                                this.tutorialActive = false;
                            }
                        }

                        if (PlayerData.level == 2 && this.tutorialStep == 1) {
                            this.tutorialActive = false;
                        }
                    }

                    return -1;
                }

                if (this.inputState.wasKeyPressed(1048576)) {
                    return this.openPauseMenu();
                }

                if (this.inputState.wasKeyPressed(32800)) {
                    if (!this.usesSun) {
                        if (this.conveyorCount != 0) {
                            // The slot cursor wraps across the conveyor cards or the chosen slots;
                            // adding count - 1 before the modulo keeps it from going negative.
                            this.selectedSlot = (byte) ((this.selectedSlot + this.conveyorCount - 1) % this.conveyorCount);
                        }
                    } else {
                        this.selectedSlot = (byte) ((this.selectedSlot + this.chosenCount - 1) % this.chosenCount);
                    }
                } else if (this.inputState.wasKeyPressed(65664)) {
                    if (!this.usesSun) {
                        if (this.conveyorCount != 0) {
                            this.selectedSlot = (byte) ((this.selectedSlot + 1) % this.conveyorCount);
                        }
                    } else {
                        this.selectedSlot = (byte) ((this.selectedSlot + 1) % this.chosenCount);
                    }
                } else if (this.inputState.wasKeyPressed(655424)) {
                    // On the first level's tutorial the first confirm goes straight to placement
                    // with the next tutorial text.
                    if (!survivalMode && PlayerData.tutorial && PlayerData.level == 0 && this.tutorialStep == 2) {
                        this.tutorialStep = 3;
                        this.tutorialActive = true;
                        this.tutorialText = 191;
                        return 275;
                    }

                    if (!this.usesSun) {
                        if (this.conveyorCount != 0) {
                            return 275;
                        }
                    } else if (this.selectedCards[this.selectedSlot].isCoolingDown()) {
                        this.showMessage(160);
                    } else {
                        if (this.sunPoints >= this.selectedCards[this.selectedSlot].getCost()) {
                            return 275;
                        }

                        this.showMessage(159);
                    }
                }

                return this.updatePlay(delta);
            case 275:
                if (this.tutorialActive) {
                    if (this.inputState.wasKeyPressed(655424) && !survivalMode && PlayerData.tutorial) {
                        if (PlayerData.level == 0) {
                            if (this.tutorialStep != 3) {
                                return -1;
                            }
                        } else {
                            if (PlayerData.level > 2) {
                                return -1;
                            }

                            if (this.tutorialStep == 1) {
                                this.tutorialStep = 2;
                            }
                        }

                        this.tutorialActive = false;
                    }

                    return -1;
                }

                // When replacing was requested, key 524288 plants over the occupied layer,
                // charging and using the card as a normal placement does, while back cancels only
                // the prompt.
                if (this.confirmReplace) {
                    if (this.inputState.wasKeyPressed(524288)) {
                        Card card = this.selectedCards[this.selectedSlot];
                        if (!this.usesSun) {
                            card = this.selectedCards[this.conveyorSlots[this.selectedSlot][0]];
                        }

                        Plant plant = new Plant(this, this.plantGrid[this.selRow][this.selCol], card.getPlantType(), this.selRow, this.selCol, this.selCol * 29 + 14, this.selRow * 40 + 33);
                        this.plantGrid[this.selRow][this.selCol].setPlant(plant);
                        if (!this.usesSun) {
                            this.removeConveyorCard();
                        } else {
                            card.setUsed(true);
                        }

                        this.sunPoints -= card.getCost();
                        this.confirmReplace = false;
                        return 274;
                    }

                    if (this.inputState.wasKeyPressed(1048576)) {
                        this.confirmReplace = false;
                    }

                    return -1;
                }

                if (this.inputState.wasKeyPressed(1048576)) {
                    return 274;
                }

                if (this.inputState.wasKeyPressed(8200)) {
                    // Up and down wrap over the five rows but refuse to land on a blocked row
                    // outside survival; the cursor then stays where it was.
                    int row = (this.selRow - 1 + 5) % 5;
                    if (survivalMode || !LevelNames.isBlockedRow(PlayerData.level, row)) {
                        this.selRow = row;
                    }
                } else if (this.inputState.wasKeyPressed(16896)) {
                    int row = (this.selRow + 1) % 5;
                    if (survivalMode || !LevelNames.isBlockedRow(PlayerData.level, row)) {
                        this.selRow = row;
                    }
                } else if (this.inputState.wasKeyPressed(32800)) {
                    // Left and right wrap over 6 columns on a short lawn and 8 otherwise.
                    if (this.shortLawn) {
                        this.selCol = (this.selCol - 1 + 6) % 6;
                    } else {
                        this.selCol = (this.selCol - 1 + 8) % 8;
                    }
                } else if (this.inputState.wasKeyPressed(65664)) {
                    if (this.shortLawn) {
                        this.selCol = (this.selCol + 1) % 6;
                    } else {
                        this.selCol = (this.selCol + 1) % 8;
                    }
                } else if (this.inputState.wasKeyPressed(655424)) {
                    if (!survivalMode && PlayerData.tutorial && PlayerData.level == 0 && this.tutorialStep == 3) {
                        this.tutorialStep = 4;
                        this.tutorialText = 192;
                        this.tutorialActive = true;
                    }

                    Card card = this.selectedCards[this.selectedSlot];
                    if (!this.usesSun) {
                        if (this.conveyorCount == 0) {
                            card = null;
                        } else {
                            card = this.selectedCards[this.conveyorSlots[this.selectedSlot][0]];
                        }
                    }

                    if (card != null) {
                        // Upgrade cards are applied to the existing plant when it accepts that
                        // type; otherwise an error message shows and play resumes.
                        if (card.isUpgrade()) {
                            Attachment cell = this.plantGrid[this.selRow][this.selCol];
                            byte type = card.getPlantType();
                            if (cell.plant == null ? false : cell.plant.canUpgrade(type)) {
                                Attachment target = this.plantGrid[this.selRow][this.selCol];
                                byte upgradeType = card.getPlantType();
                                if (target.plant != null) {
                                    target.plant.upgrade(upgradeType);
                                }

                                card.setUsed(true);
                                return 274;
                            }

                            this.showMessage(162);
                            return 274;
                        }

                        Attachment cell = this.plantGrid[this.selRow][this.selCol];
                        byte type = card.getPlantType();
                        boolean placeable;
                        // Placement rules by category: 0 on terrain 0 or 1, or on 2 or 3 with a
                        // base plant present; 1 on 0 or 1; 2 and 3 only on 1; 4 anywhere; 5 and 6
                        // on 2 or 3; 7 only on stones.
                        switch (Plant.getCategory(type)) {
                            case 0:
                                if (cell.terrain != 0 && cell.terrain != 1) {
                                    if (cell.terrain != 2 && cell.terrain != 3 || cell.basePlant == null) {
                                        placeable = false;
                                        break;
                                    }

                                    placeable = true;
                                    break;
                                }

                                placeable = true;
                                break;
                            case 1:
                                placeable = cell.terrain == 0 || cell.terrain == 1;
                                break;
                            case 2:
                                placeable = cell.terrain == 1;
                                break;
                            case 3:
                                placeable = cell.terrain == 1;
                                break;
                            case 4:
                                placeable = true;
                                break;
                            case 5:
                            case 6:
                                placeable = cell.terrain == 2 || cell.terrain == 3;
                                break;
                            case 7:
                                placeable = cell.terrain == 4;
                                break;
                            default:
                                placeable = false;
                                break;
                        }

                        if (placeable) {
                            // In conveyor mode the sun check is skipped; in sun mode a card that
                            // costs too much just returns to card choice.
                            if (!this.usesSun || this.sunPoints >= card.getCost()) {
                                Attachment target = this.plantGrid[this.selRow][this.selCol];
                                byte plantType = card.getPlantType();
                                boolean occupied;
                                // Layer 15 plants fill the base slot and layer 16 the cover slot,
                                // and everything else the main slot; an occupied slot asks for
                                // confirmation first.
                                if (Plant.getLayer(plantType) == 15) {
                                    occupied = target.basePlant != null;
                                } else if (Plant.getLayer(plantType) == 16) {
                                    occupied = target.coverPlant != null;
                                } else {
                                    occupied = target.plant != null;
                                }

                                if (occupied) {
                                    this.confirmReplace = true;
                                    return -1;
                                }

                                Plant plant = new Plant(this, this.plantGrid[this.selRow][this.selCol], card.getPlantType(), this.selRow, this.selCol, this.selCol * 29 + 14, this.selRow * 40 + 33);
                                this.plantGrid[this.selRow][this.selCol].setPlant(plant);
                                if (!this.usesSun) {
                                    this.removeConveyorCard();
                                } else {
                                    card.setUsed(true);
                                }

                                this.sunPoints -= card.getCost();
                            }

                            return 274;
                        }

                        this.showMessage(162);
                        return 274;
                    }
                }

                return this.updatePlay(delta);
            case 276:
                // The award screen turns the rays each frame and animates the plant or the coin to
                // match what paintGame shows.
                this.rayOffset = (this.rayOffset + 1) % 3;
                if (this.rewardPlant != -1 && PlayerData.round == 0) {
                    this.rewardSprite.update(delta);
                } else {
                    GameScreen.coinAnim.update(delta);
                }

                if (this.inputState.wasKeyPressed(-1)) {
                    if (this.showingLetter) {
                        this.letterImage = null;
                        return 282;
                    }

                    // enterScene 276 has already moved PlayerData.level on, so these checks see
                    // the next level: a locked game leaving level 0 goes to scene 36, and reaching
                    // level 10, 20 or 30 first shows letter0, letter1 or letter2.
                    if (!survivalMode) {
                        if (!PlayerData.unlocked && PlayerData.level >= 1) {
                            return 36;
                        }

                        if (PlayerData.level != 10 && PlayerData.level != 20 && PlayerData.level != 30) {
                            // Ordinary levels go to the next intro at 282, unless the round was
                            // completed, which goes to scene 291.
                            if (!this.roundComplete) {
                                System.gc();
                                return 282;
                            }

                            return 291;
                        }

                        this.letterImage = ImageLoader.load("letter" + (PlayerData.level / 10 - 1) + ".png");
                        this.showingLetter = true;
                        break;
                    }

                    return 282;
                }
                break;
            case 277:
                // The game over animation plays once; it or a skip returns scene 30 and drops the
                // sprite.
                this.cgSprite.setLoop(false);
                this.cgSprite.update(delta);
                if (this.cgSprite.isFinished()) {
                    this.cgSprite = null;
                    return 30;
                }

                if (this.inputState.wasKeyPressed(2)) {
                    this.cgSprite = null;
                    return 30;
                }
                break;
            case 282:
                if (this.previewZombies != null) {
                    for (int i = 0; i < this.previewZombies.length; i++) {
                        this.previewZombies[i].update(delta);
                    }
                }

                // The intro waits 2 s, then scroll speed rises by one pixel per frame every 300 ms
                // up to 5, and reaching scrollX 207 opens card selection.
                this.introTime += delta;
                if (this.introTime > 2000L && this.scrollSpeed < 5) {
                    this.scrollSpeed = (int) ((this.introTime - 2000L) / 300L);
                }

                this.scrollX += this.scrollSpeed;
                if (this.scrollX >= 207) {
                    this.scrollX = 207;
                    return 273;
                }

                return -1;
            case 291:
                this.rayOffset = (this.rayOffset + 1) % 3;
                if (this.inputState.wasKeyPressed(-1)) {
                    releaseResources();
                    return 3;
                }
                break;
            default:
                break;
        }

        return -1;
    }

    /**
     * Stops the music, resets the menu cursor and remembers the scene to resume.
     */
    private short openPauseMenu() {
        Audio.player.stop();
        this.menuCursor = 0;
        this.lastScene = this.inputState.activeScene;
        return 265;
    }

    /**
     * Restarts the message timer so paintGame blinks the new text from the beginning.
     */
    private void showMessage(int text) {
        this.messageVisible = true;
        this.messageText = text;
        this.messageTime = 0;
    }

    /**
     * Advances one frame of play and returns 276 when the level is won, 38 when a zombie reaches
     * the house, or -1; tutorial text on levels 0 to 2 freezes everything after the first call.
     */
    private short updatePlay(long delta) {
        this.playTime += delta;
        // With cheat mode on, key 1024 wins at once and key 4 adds 1000 sun.
        if (GameScreen.cheatMode && this.inputState.wasKeyPressed(1024)) {
            return 276;
        }

        if (GameScreen.cheatMode && this.inputState.wasKeyPressed(4)) {
            this.addSun(1000);
        }

        // The money icon animates only during the 2000 ms set by dropMoney and otherwise rests on
        // frame 0.
        if (this.moneyTimer > 0) {
            this.moneyTimer = (int) (this.moneyTimer - delta);
            this.moneySprite.update(delta);
        } else {
            this.moneySprite.setFrame(0);
        }

        // Tutorial text is started once per level on the first update, since tutorialStep only
        // equals 0 until then.
        if (!survivalMode && PlayerData.tutorial) {
            if (PlayerData.level == 0) {
                if (this.tutorialStep == 0) {
                    this.tutorialStep = 1;
                    this.tutorialActive = true;
                    this.tutorialText = 189;
                }
            } else if (PlayerData.level == 1) {
                if (this.tutorialStep == 0) {
                    this.tutorialStep = 1;
                    this.tutorialActive = true;
                    this.tutorialText = 194;
                }
            } else if (PlayerData.level == 2 && this.tutorialStep == 0) {
                this.tutorialStep = 1;
                this.tutorialActive = true;
                this.tutorialText = 196;
            }
        }

        if (this.tutorialActive) {
            return -1;
        }

        if ((this.messageTime = (int) (this.messageTime + delta)) > this.messageDuration) {
            this.messageVisible = false;
        }

        // Idle mowers are updated here for animation; running mowers are moved later together with
        // their collision checks.
        if (this.mowers != null) {
            for (int i = 0; i < 5; i++) {
                if (this.mowers[i] != null && !this.mowers[i].running) {
                    this.mowers[i].update(delta);
                }
            }
        }

        if (this.extraMowers != null) {
            for (int i = 0; i < 5; i++) {
                if (this.extraMowers[i] != null && !this.extraMowers[i].running) {
                    this.extraMowers[i].update(delta);
                }
            }
        }

        this.levelTime = (int) (this.levelTime + delta);

        // All lit flags are cleared first, so only cells near a light source this frame stay lit.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                this.plantGrid[row][col].lit = false;
            }
        }

        // Cells around a light-giving plant are lit
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                Attachment cell = this.plantGrid[row][col];
                if (cell.plant != null && cell.plant.isLightSource()) {
                    for (int r = row - 1; r <= row + 1; r++) {
                        for (int c = col - 1; c <= col + 1; c++) {
                            if (r >= 0 && r < 5 && c >= 0 && c < 8) {
                                this.plantGrid[r][c].lit = true;
                            }
                        }
                    }
                }
            }
        }

        Plant.updateAll(delta);
        // The level is won only after the whole wave table has had time to spawn and every zombie
        // has been removed.
        if (this.levelTime >= this.levelLength) {
            this.levelTime = this.levelLength;
            if (this.zombieCount <= 0) {
                return 276;
            }
        }

        // Each cell updates its base, main and cover plant in that order.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                if (this.plantGrid[row][col] != null) {
                    Attachment cell = this.plantGrid[row][col];
                    if (cell.basePlant != null) {
                        cell.basePlant.update(delta);
                    }

                    if (cell.plant != null) {
                        cell.plant.update(delta);
                    }

                    if (cell.coverPlant != null) {
                        cell.coverPlant.update(delta);
                    }
                }
            }
        }

        for (int row = 0; row < 5; row++) {
            for (int k = 0; k < 60; k++) {
                if (this.projectileGrid[row][k] != null) {
                    this.projectileGrid[row][k].update(delta);
                    // Projectiles past x 333, the right end of the lawn, are released back to the
                    // pool.
                    if (this.projectileGrid[row][k].x > 333) {
                        this.projectileGrid[row][k].release();
                        this.projectileGrid[row][k] = null;
                    } else {
                        Attachment cell = this.getCell(this.projectileGrid[row][k].x / 29, row);
                        // A projectile passing over a plant whose frame is 22 is ignited.
                        if (cell != null && (cell.plant != null && cell.plant.getFrame() == 22)) {
                            this.projectileGrid[row][k].ignite();
                        }

                        // A projectile can only hit the nearest active zombie ahead of it in its
                        // row; on contact it damages it and is released.
                        Enemy target = this.findNearestZombie(row, this.projectileGrid[row][k].x);
                        if (target != null && target.isActive() && ImageLoader.intersects(this.projectileGrid[row][k].getBounds(), target.getBounds())) {
                            this.projectileGrid[row][k].hit(target);
                            this.projectileGrid[row][k].release();
                            this.projectileGrid[row][k] = null;
                        }
                    }
                }
            }
        }

        // Running mowers deal 90 damage each frame to every zombie in their row they overlap.
        if (this.extraMowers != null) {
            for (int row = 0; row < 5; row++) {
                if (this.extraMowers[row] != null && this.extraMowers[row].running) {
                    this.extraMowers[row].update(delta);

                    for (int k = 0; k < 40; k++) {
                        if (this.zombieGrid[row][k] != null && ImageLoader.intersects(this.extraMowers[row].getBounds(), this.zombieGrid[row][k].getBounds())) {
                            this.zombieGrid[row][k].damage(90, 0);
                        }
                    }
                }
            }
        }

        if (this.mowers != null) {
            for (int row = 0; row < 5; row++) {
                if (this.mowers[row] != null && this.mowers[row].running) {
                    this.mowers[row].update(delta);

                    for (int k = 0; k < 40; k++) {
                        if (this.zombieGrid[row][k] != null && ImageLoader.intersects(this.mowers[row].getBounds(), this.zombieGrid[row][k].getBounds())) {
                            this.zombieGrid[row][k].damage(90, 0);
                        }
                    }
                }
            }
        }

        for (int row = 0; row < 5; row++) {
            for (int k = 0; k < 40; k++) {
                if (this.zombieGrid[row][k] != null) {
                    this.zombieGrid[row][k].update(delta);
                    // The second null check is needed because a zombie's update can remove it from
                    // the grid.
                    if (this.zombieGrid[row][k] != null) {
                        // The first zombie to cross x 0 in a row starts that row's mower once;
                        // crossing -14 ends the game, except for type 17, which is just removed
                        // after -40.
                        if (this.zombieGrid[row][k].x < 0 && this.mowerReady[row]) {
                            if (this.mowerReady[row]) {
                                this.mowers[row].running = true;
                            }

                            this.mowerReady[row] = false;
                        }

                        if (this.zombieGrid[row][k].x < -14) {
                            if (this.zombieGrid[row][k].type != 17) {
                                return 38;
                            }

                            if (this.zombieGrid[row][k].x < -40) {
                                this.removeZombie(this.zombieGrid[row][k]);
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < PlayerData.slots; i++) {
            this.selectedCards[i].update(delta);
        }

        // Spawns every wave row whose time has passed, in table order; example: {150, 3, 2} spawns
        // type 3 after 15000 ms at column 8, x 246 and y 113.
        for (int index = this.spawnIndex; index < this.waveTable.length; index++) {
            int spawnTime = this.waveTable[index][0] * 100;
            if (this.levelTime <= spawnTime) {
                break;
            }

            short row = this.waveTable[index][2];
            int col = 8;
            byte type;
            // Type 11 enters at a random column 80 pixels above its row, and type 16 is a
            // SpecialEnemy two columns further left starting at y -140.
            if ((type = (byte) this.waveTable[index][1]) == 11) {
                col = ImageLoader.random(6);
            }

            Enemy zombie;
            if (type == 16) {
                col -= 2;
                zombie = new SpecialEnemy(this, type, row, col);
            } else {
                zombie = new Enemy(this, type, row, col);
            }

            if (type == 11) {
                zombie.moveTo(col * 29 + 14, row * 40 + 33 - 80);
            } else if (type == 16) {
                zombie.moveTo(col * 29 + 14, -140);
            } else {
                zombie.moveTo(col * 29 + 14, row * 40 + 33);
            }

            this.addZombie(row, zombie);
            this.spawnIndex = index + 1;
        }

        // Every 5000 ms the conveyor adds a random card of the level's set into the first empty
        // slot, up to 10 cards, starting at x 6 + 11 * 23 = 259, right of the 240-pixel screen.
        if (!this.usesSun) {
            this.arrowX--;
            if (this.arrowX <= -this.arrowImage.getWidth()) {
                this.arrowX += this.arrowImage.getWidth();
            }

            this.conveyorTimer = (int) (this.conveyorTimer + delta);
            if (this.conveyorTimer > 5000) {
                this.conveyorTimer = 0;
                if (this.conveyorCount < 10) {
                    byte type = LevelNames.conveyorCards[this.conveyorSet][ImageLoader.random(LevelNames.conveyorCards[this.conveyorSet].length)];
                    for (int i = 0; i < this.selectedCards.length; i++) {
                        if (this.selectedCards[i].isEmpty()) {
                            this.selectedCards[i].setType(type);
                            this.conveyorSlots[this.conveyorCount][0] = i;
                            this.conveyorSlots[this.conveyorCount][1] = 6 + 11 * 23;
                            break;
                        }
                    }

                    // The first card on an empty belt becomes the selection.
                    if (this.conveyorCount == 0) {
                        this.selectedSlot = 0;
                    }

                    this.conveyorCount++;
                }
            }

            // Slide conveyor cards left until they reach their slot
            for (int i = 0; i < this.conveyorCount; i++) {
                // Each card moves one pixel left per frame until it reaches its slot at 6 + i *
                // 23; from 259, slot 0 is reached after 253 frames.
                this.conveyorSlots[i][1]--;
                if (this.conveyorSlots[i][1] < 6 + i * 23) {
                    this.conveyorSlots[i][1] = 6 + i * 23;
                }
            }
        }

        Draw2.update();
        DamageDisplay.update();
        // Cleared fog slides right 5 pixels per frame up to 232; once fogTimer runs out it returns
        // 2 pixels per frame to 116.
        if (this.hasFog) {
            this.fogTimer = (int) (this.fogTimer - delta);
            if (this.fogTimer < 0) {
                this.fogCleared = false;
            }

            if (this.fogCleared) {
                if (this.fogX < 232) {
                    this.fogX += 5;
                }
            } else if (this.fogX > 116) {
                this.fogX -= 2;
            }
        }

        return -1;
    }

    /**
     * Clears the selected conveyor card and shifts the later entries left so the belt stays
     * packed; the selection is moved back if it now points past the last card.
     */
    private void removeConveyorCard() {
        if (this.conveyorCount > 0) {
            this.selectedCards[this.conveyorSlots[this.selectedSlot][0]].clear();

            for (int k = this.selectedSlot; k < this.conveyorCount - 1; k++) {
                this.conveyorSlots[k][0] = this.conveyorSlots[k + 1][0];
                this.conveyorSlots[k][1] = this.conveyorSlots[k + 1][1];
            }

            this.conveyorCount--;
            if (this.conveyorCount > 0 && this.selectedSlot >= this.conveyorCount) {
                this.selectedSlot = (byte) (this.conveyorCount - 1);
            }
        }
    }

    /**
     * Empties the board for a new level: zombies, projectiles and plants are removed, slot cards
     * are cleared or hidden, and plant cards are enabled or disabled for this lawn.
     */
    private void resetBoard() {
        this.zombieCount = 0;
        this.levelTime = 0;
        this.spawnIndex = 0;

        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 60; j++) {
                this.projectileGrid[i][j] = null;
            }

            for (int j = 0; j < 40; j++) {
                this.zombieGrid[i][j] = null;
            }
        }

        // Slots up to PlayerData.slots are emptied for use, and the rest are hidden.
        for (int i = 0; i < 10; i++) {
            if (i < PlayerData.slots) {
                this.selectedCards[i].clear();
            } else {
                this.selectedCards[i].hide();
            }
        }

        for (int i = 0; i < plantCards.length; i++) {
            plantCards[i].setSelected(false);
            plantCards[i].setDisabled(false);

            // Check if card type can be applied from current level type (water, fog, etc)
            byte type = plantCards[i].getPlantType();
            boolean allowed;
            // Categories 2 and 3 need night, 5 and 6 need water and 7 needs stones, while type 18
            // in categories 0, 1 and 4 is allowed on night lawns or on fog lawns.
            switch (Plant.getCategory(type)) {
                case 0:
                case 1:
                case 4:
                    if (type == 18 && !this.hasFog) {
                        allowed = this.isNight;
                    } else {
                        allowed = true;
                    }
                    break;
                case 2:
                case 3:
                    allowed = this.isNight;
                    break;
                case 5:
                case 6:
                    allowed = this.hasWater;
                    break;
                case 7:
                    allowed = this.hasStones;
                    break;
                default:
                    allowed = false;
                    break;
            }

            if (!allowed) {
                // Card is invalid on current lawn
                plantCards[i].setDisabled(true);
            }
        }

        for (int i = 0; i < this.bonusCards.length; i++) {
            this.bonusCards[i].setSelected(false);
            this.bonusCards[i].setDisabled(false);
        }

        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 8; j++) {
                Attachment cell = this.plantGrid[i][j];
                cell.plant = null;
                cell.coverPlant = null;
                cell.basePlant = null;
                cell.highlighted = false;
                cell.lit = false;
            }
        }

        // A continuing survival run keeps the last cursor and slot.
        if (!survivalMode || PlayerData.survivalLevel == 0) {
            this.selCol = 0;
            this.selRow = 2;
            this.selectedSlot = 0;
        }
    }

    /**
     * Returns the rightmost occupied cell in the row whose bounds touch the enemy's attack bounds,
     * or null; the cell's bounds are rebuilt first as x, y - 33, half the width and the height.
     */
    public final Attachment findBlockingCell(Enemy enemy, int row) {
        for (int col = 7; col >= 0; col--) {
            if (this.plantGrid[row][col] != null && this.plantGrid[row][col].isOccupied()) {
                Attachment cell = this.plantGrid[row][col];
                cell.bounds[0] = cell.x;
                cell.bounds[1] = cell.y - 33;
                cell.bounds[2] = cell.width >> 1;
                cell.bounds[3] = cell.height;
                if (ImageLoader.intersects(cell.bounds, enemy.getAttackBounds())) {
                    return this.plantGrid[row][col];
                }
            }
        }

        return null;
    }

    /**
     * Returns null outside the 8 by 5 grid, so callers can pass pixel-derived columns such as x /
     * 29 without checking.
     */
    public final Attachment getCell(int col, int row) {
        if (col >= 0 && col <= 7 && row >= 0 && row <= 4) {
            return this.plantGrid[row][col];
        } else {
            return null;
        }
    }

    /**
     * Finds the active zombie with the smallest x that is strictly greater than x, which
     * projectiles use as their only target.
     */
    public final Enemy findNearestZombie(int row, int x) {
        Enemy nearest = null;

        for (int i = 0; i < 40; i++) {
            if (this.zombieGrid[row][i] != null && this.zombieGrid[row][i].isActive() && this.zombieGrid[row][i].x > x && (nearest == null || this.zombieGrid[row][i].x < nearest.x)) {
                nearest = this.zombieGrid[row][i];
            }
        }

        return nearest;
    }

    /**
     * Picks the leftmost active, targetable zombie touching a band of columns starting at x / 29;
     * near the right edge the width is cut to the remaining columns, so x 200 gives column 6 and 2
     * columns.
     */
    public final Enemy findZombieInRange(int row, int x, int columns) {
        Enemy nearest = null;
        int startCol = x / 29;
        if (startCol + 3 > 8) {
            columns = 8 - startCol;
        }

        for (int i = 0; i < 40; i++) {
            if (this.zombieGrid[row][i] != null && this.zombieGrid[row][i].isActive()) {
                Enemy zombie = this.zombieGrid[row][i];
                int[] bounds = zombie.getBounds();
                boolean targetable;
                // Only zombies in states 0, 3, 4, 5, 6, 8 and 9 can be targeted.
                switch (zombie.state) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        targetable = true;
                        break;
                    default:
                        targetable = false;
                        break;
                }

                if (targetable && ImageLoader.intersects(bounds[0], bounds[1], bounds[2], bounds[3], startCol * 29, row * 40, columns * 29, 40) && (nearest == null || nearest.x > zombie.x)) {
                    nearest = zombie;
                }
            }
        }

        return nearest;
    }

    /**
     * Returns the first active zombie in the row whose bounds overlap the cell's 29 by 40
     * rectangle, or null.
     */
    public final Enemy findZombieAt(int row, int col) {
        for (int i = 0; i < 40; i++) {
            Enemy zombie;
            int[] bounds;
            if (this.zombieGrid[row][i] != null && this.zombieGrid[row][i].isActive() && ImageLoader.intersects((bounds = (zombie = this.zombieGrid[row][i]).getBounds())[0], bounds[1], bounds[2], bounds[3], col * 29, row * 40, 29, 40)) {
                return zombie;
            }
        }

        return null;
    }

    /**
     * The shot is dropped when Projectile.create returns null or all 60 slots of the row are
     * taken.
     */
    public final void fireProjectile(Plant plant, int row, Enemy target, byte kind, int x, int y) {
        Projectile projectile;
        if ((projectile = Projectile.create(this, plant, kind, x, y, target.x)) != null) {
            for (int i = 0; i < 60; i++) {
                if (this.projectileGrid[row][i] == null) {
                    this.projectileGrid[row][i] = projectile;
                    return;
                }
            }
        }
    }

    /**
     * Searches only the zombie's current row, so enemy.row must be correct; zombieCount drops only
     * when the zombie is found.
     */
    public final void removeZombie(Enemy enemy) {
        int row = enemy.row;

        for (int i = 0; i < 40; i++) {
            if (this.zombieGrid[row][i] == enemy) {
                this.zombieGrid[row][i] = null;
                this.zombieCount--;
                return;
            }
        }
    }

    /**
     * Clears whichever layer of a cell in the plant's row refers to it; only the main plant's
     * removal also clears the highlight.
     */
    public final void removePlant(Plant plant) {
        int row = plant.row;
        for (int i = 0; i < 8; i++) {
            Attachment cell = this.plantGrid[row][i];
            boolean removed;
            if (cell.plant == plant) {
                cell.plant = null;
                cell.highlighted = false;
                removed = true;
            } else if (cell.coverPlant == plant) {
                cell.coverPlant = null;
                removed = true;
            } else if (cell.basePlant == plant) {
                cell.basePlant = null;
                removed = true;
            } else {
                removed = false;
            }

            if (removed) {
                break;
            }
        }
    }

    /**
     * Applies the effect to the 3 by 3 block around the cell; neighbours outside the grid are
     * skipped by applyToCell.
     */
    public final void applyToArea(int row, int col, short effect) {
        this.applyToCell(row - 1, col - 1, effect);
        this.applyToCell(row - 1, col, effect);
        this.applyToCell(row - 1, col + 1, effect);
        this.applyToCell(row, col - 1, effect);
        this.applyToCell(row, col, effect);
        this.applyToCell(row, col + 1, effect);
        this.applyToCell(row + 1, col - 1, effect);
        this.applyToCell(row + 1, col, effect);
        this.applyToCell(row + 1, col + 1, effect);
    }

    private void applyToCell(int row, int col, short effect) {
        if (row >= 0 && row <= 4 && col >= 0 && col <= 7) {
            this.plantGrid[row][col].applyEffect(effect);
        }
    }

    /**
     * Damages every zombie whose bounds overlap the cell, doing nothing for cells outside the
     * grid.
     */
    public final void damageCell(int row, int col, int amount, byte kind) {
        if (row >= 0 && row <= 4 && col >= 0 && col <= 7) {
            for (int i = 0; i < 40; i++) {
                Enemy zombie;
                int[] bounds;
                if (this.zombieGrid[row][i] != null && ImageLoader.intersects((bounds = (zombie = this.zombieGrid[row][i]).getBounds())[0], bounds[1], bounds[2], bounds[3], col * 29, row * 40, 29, 40)) {
                    zombie.damage(amount, kind);
                }
            }
        }
    }

    /**
     * Columns are clamped to 0 to 7, and an empty range or a row outside 0 to 4 does nothing.
     */
    public final void damageRange(int row, int fromCol, int toCol, int amount, byte kind) {
        if (row >= 0 && row <= 4 && fromCol <= toCol) {
            if (fromCol < 0) {
                fromCol = 0;
            }

            if (toCol > 7) {
                toCol = 7;
            }

            for (int i = 0; i < 40; i++) {
                Enemy zombie;
                int[] bounds;
                if (this.zombieGrid[row][i] != null && ImageLoader.intersects((bounds = (zombie = this.zombieGrid[row][i]).getBounds())[0], bounds[1], bounds[2], bounds[3], fromCol * 29, row * 40, (toCol - fromCol + 1) * 29, 40)) {
                    zombie.damage(amount, kind);
                }
            }
        }
    }

    /**
     * Hits a plus shape widened in the middle: x 100 is column 3, so column 3 above and below and
     * columns 2 to 4 in its own row.
     */
    public final void damageAround(int row, int x, short amount, byte kind) {
        int col = x / 29;
        this.damageCell(row - 1, col, amount, kind);
        this.damageRange(row, col - 1, col + 1, amount, kind);
        this.damageCell(row + 1, col, amount, kind);
    }

    public static int toColumn(int x) {
        return x / 29;
    }

    /**
     * Rows 0 and 4 can only move inward; otherwise a random side is tried, then the other side if
     * the terrain differs, and if both differ the zombie stays in its row.
     */
    public final void moveZombieToAdjacentRow(Enemy enemy) {
        int row = enemy.row;
        int newRow;
        if (row == 0) {
            newRow = row + 1;
        } else if (row == 4) {
            newRow = row - 1;
        } else if (ImageLoader.random(2) == 0) {
            newRow = row + 1;
            if (this.rowTypes[newRow] != this.rowTypes[row]) {
                newRow = row - 1;
            }
        } else {
            newRow = row - 1;
            if (this.rowTypes[newRow] != this.rowTypes[row]) {
                newRow = row + 1;
            }
        }

        if (this.rowTypes[newRow] != this.rowTypes[row]) {
            newRow = row;
        }

        // The zombie is removed from its old row before walking one column left, then re-added to
        // the new row, so zombieCount stays the same.
        if (newRow != row) {
            this.removeZombie(enemy);
        }

        int targetX = enemy.x - 29;
        int targetY = newRow * 40 + 33;
        enemy.walkTo(targetX, targetY, false);
        if (newRow != row) {
            enemy.row = newRow;
            this.addZombie(newRow, enemy);
        }
    }

    /**
     * Moves the zombie between row tables without changing its position.
     */
    public final void changeZombieRow(Enemy enemy, int newRow) {
        int row = enemy.row;
        if (newRow != row) {
            this.removeZombie(enemy);
        }

        if (newRow != row) {
            enemy.row = newRow;
            this.addZombie(newRow, enemy);
        }
    }

    /**
     * Takes the first free slot; when all 40 slots in the row are full the zombie is not stored or
     * counted.
     */
    private void addZombie(int row, Enemy enemy) {
        for (int i = 0; i < 40; i++) {
            if (this.zombieGrid[row][i] == null) {
                this.zombieGrid[row][i] = enemy;
                this.zombieCount++;
                return;
            }
        }
    }

    /**
     * Prepares the scene that is about to start; scenes 276 and 277 also save PlayerData.
     */
    public final void enterScene(short scene) {
        switch (scene) {
            case 270:
                Audio.player.playMusic(1, -1);
                // The cutscene uses level 20's lawn; phase 3 of update later sets the level back
                // to 0.
                PlayerData.level = 20;
                this.cgTime = 0L;
                this.stageIndex = 0;
                this.scrollX = 93;
                this.resetLevel();
                this.resetBoard();
                return;
            case 273: {
                // Counts enabled plant cards among those owned plus unlocked bonus cards; manual
                // picking is needed only in sun mode when they outnumber the slots.
                int available = 0;
                for (int i = 0; i < PlayerData.cardCount; i++) {
                    if (!plantCards[i].isDisabled()) {
                        available++;
                    }
                }

                for (int i = 0; i < 4; i++) {
                    if (PlayerData.bonusCards[i]) {
                        available++;
                    }
                }

                if (this.usesSun && PlayerData.slots < available) {
                    this.selectionDone = false;
                    this.panelX = -162;
                    if (!survivalMode && PlayerData.tutorial) {
                        this.tutorialStep = 1;
                        this.tutorialText = 197;
                        this.tutorialActive = true;
                        this.tutorialPicking = true;
                    }
                } else {
                    this.selectionDone = true;
                    if (this.usesSun) {
                        // Every available card fits, fill the slots in order
                        for (int i = 0; i < PlayerData.slots && i < available; i++) {
                            Card source = null;
                            int found = 0;
                            for (int k = 0; k < PlayerData.cardCount; k++) {
                                if (!plantCards[k].isDisabled()) {
                                    if (found == i) {
                                        source = plantCards[k];
                                        break;
                                    }

                                    found++;
                                }
                            }

                            if (source == null) {
                                for (int k = 0; k < EnemyData.bonusTable.length; k++) {
                                    if (PlayerData.bonusCards[k]) {
                                        if (found == i) {
                                            source = this.bonusCards[k];
                                            break;
                                        }

                                        found++;
                                    }
                                }
                            }

                            this.selectedCards[i].copyFrom(source);
                        }
                    }

                    this.chosenCount = available;
                }

                this.selectTime = 0L;
                this.pickedCount = 0;
                this.cardCursor = 0;
                this.previewIndex = 0;
                this.cardSelect = true;
                return;
            }
            case 276:
                // The reward is granted on entry, before the award screen shows: a new plant on
                // the first round, money otherwise.
                if (this.rewardPlant != -1 && PlayerData.round == 0) {
                    this.rewardSprite.setAction(Plant.getAwardAnimation(this.rewardPlant));
                }

                if (this.rewardPlant != -1 && PlayerData.round == 0) {
                    PlayerData.unlockPlant(this.rewardPlant);
                } else {
                    PlayerData.money += this.rewardMoney;
                }

                // Survival stores each plant as {frame, row, column, health, upgrades}; the first
                // pass counts the plants so the array has exact size, and cover plants leave the
                // upgrade byte at 0.
                if (survivalMode) {
                    PlayerData.survivalLevel++;
                    PlayerData.savedSun = this.sunPoints;
                    PlayerData.savedPlants = null;
                    int plantCount = 0;

                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 8; col++) {
                            Attachment cell = this.plantGrid[row][col];
                            int cellCount = 0;
                            if (cell.plant != null) {
                                cellCount++;
                            }

                            if (cell.coverPlant != null) {
                                cellCount++;
                            }

                            if (cell.basePlant != null) {
                                cellCount++;
                            }

                            plantCount += cellCount;
                        }
                    }

                    PlayerData.savedPlants = new byte[plantCount][5];
                    int index = 0;

                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < 8; col++) {
                            Attachment cell = this.plantGrid[row][col];
                            Plant plant;
                            if ((plant = cell.plant) != null) {
                                PlayerData.savedPlants[index][0] = plant.getFrame();
                                PlayerData.savedPlants[index][1] = (byte) row;
                                PlayerData.savedPlants[index][2] = (byte) col;
                                PlayerData.savedPlants[index][3] = (byte) plant.getHealth();
                                PlayerData.savedPlants[index][4] = (byte) plant.getUpgrades();
                                index++;
                            }

                            Plant cover;
                            if ((cover = cell.coverPlant) != null) {
                                PlayerData.savedPlants[index][0] = cover.getFrame();
                                PlayerData.savedPlants[index][1] = (byte) row;
                                PlayerData.savedPlants[index][2] = (byte) col;
                                PlayerData.savedPlants[index][3] = (byte) cover.getHealth();
                                index++;
                            }

                            Plant base;
                            if ((base = cell.basePlant) != null) {
                                PlayerData.savedPlants[index][0] = base.getFrame();
                                PlayerData.savedPlants[index][1] = (byte) row;
                                PlayerData.savedPlants[index][2] = (byte) col;
                                PlayerData.savedPlants[index][3] = (byte) base.getHealth();
                                PlayerData.savedPlants[index][4] = (byte) base.getUpgrades();
                                index++;
                            }
                        }
                    }
                } else if (PlayerData.level >= EnemyData.levelCount - 1) {
                    this.roundComplete = true;
                    PlayerData.round++;
                    PlayerData.level = 0;
                } else {
                    PlayerData.level++;
                    this.roundComplete = false;
                }

                PlayerData.save();
                return;
            case 277:
                Audio.player.stop();
                if (this.cgSprite == null) {
                    this.cgSprite = new Sprite("/cg/cg.dat", "/cg/cg.png");
                    this.cgSprite.markLoaded(true);
                    this.cgSprite.setPosition(120, 160);
                    this.cgSprite.setLoop(false);
                }

                // A survival game over records the best level reached, sets newRecord, and starts
                // survival over.
                if (survivalMode) {
                    if (PlayerData.survivalLevel > PlayerData.bestSurvival) {
                        PlayerData.bestSurvival = PlayerData.survivalLevel;
                        newRecord = true;
                    }

                    PlayerData.survivalLevel = 0;
                    PlayerData.savedPlants = null;
                }

                PlayerData.save();
                break;
            case 282:
                // Resets the camera and board for the intro, then in a continuing survival run
                // restores the saved sun and plants.
                this.introTime = 0L;
                this.scrollX = 0;
                this.scrollSpeed = 0;
                this.resetLevel();
                this.resetBoard();
                if (survivalMode && PlayerData.survivalLevel > 0) {
                    this.sunPoints = PlayerData.savedSun;
                    if (PlayerData.savedPlants != null) {
                        for (int i = 0; i < PlayerData.savedPlants.length; i++) {
                            byte type = PlayerData.savedPlants[i][0];
                            byte row = PlayerData.savedPlants[i][1];
                            byte col = PlayerData.savedPlants[i][2];
                            byte health = PlayerData.savedPlants[i][3];
                            byte upgrades = PlayerData.savedPlants[i][4];
                            Attachment cell = this.plantGrid[row][col];
                            Plant plant = new Plant(this, cell, type, row, col, col * 29 + 14, row * 40 + 33);
                            plant.setHealth(health);

                            // Each upgrade bit is reapplied separately: stored value 5 calls
                            // upgrade(1) and then upgrade(4).
                            for (int bit = 0; bit < 4; bit++) {
                                if ((upgrades & 1 << bit) != 0) {
                                    plant.upgrade((byte) (1 << bit));
                                }
                            }

                            this.plantGrid[row][col].setPlant(plant);
                        }
                    }

                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Caps sun at 9999 so the four-digit counter does not overflow.
     */
    public final void addSun(int amount) {
        this.sunPoints += amount;
        if (this.sunPoints > 9999) {
            this.sunPoints = 9999;
        }
    }

    public static int rowToY(int row) {
        return row * 40 + 33;
    }

    /**
     * Places the zombie at column 7, x 7 * 29 + 14 = 217, in the given row.
     */
    public final void spawnZombie(byte type, int row, int unused) {
        Enemy zombie = new Enemy(this, type, row, 0);
        zombie.moveTo(7 * 29 + 14, row * 40 + 33);
        this.addZombie(row, zombie);
    }

    /**
     * Adds four type 13 zombies around x: one column right and left in the row, and one above and
     * one below when that row exists and, outside survival, is neither water nor blocked.
     */
    public final void spawnBackupZombies(int row, int x) {
        Enemy right = new Enemy(this, (byte) 13, row, 0);
        right.moveTo(x + 29, row * 40 + 33);
        right.setAction(right.baseAction + 3, false);
        this.addZombie(row, right);
        Enemy left = new Enemy(this, (byte) 13, row, 0);
        left.moveTo(x - 29, row * 40 + 33);
        left.setAction(left.baseAction + 3, false);
        this.addZombie(row, left);
        if (row > 0 && (survivalMode || !LevelNames.isWaterRow(PlayerData.level, row - 1) && !LevelNames.isBlockedRow(PlayerData.level, row - 1))) {
            Enemy above = new Enemy(this, (byte) 13, row - 1, 0);
            above.moveTo(x, (row - 1) * 40 + 33);
            above.setAction(above.baseAction + 3, false);
            this.addZombie(row - 1, above);
        }

        if (row < 4 && (survivalMode || !LevelNames.isWaterRow(PlayerData.level, row + 1) && !LevelNames.isBlockedRow(PlayerData.level, row + 1))) {
            Enemy below = new Enemy(this, (byte) 13, row + 1, 0);
            below.moveTo(x, (row + 1) * 40 + 33);
            below.setAction(below.baseAction + 3, false);
            this.addZombie(row + 1, below);
        }
    }

    /**
     * Sets the cell's terrain to 1, so stone-only placement no longer accepts it.
     */
    public final void restoreCell(int row, int col) {
        this.plantGrid[row][col].terrain = 1;
    }

    /**
     * Reports whether a type 11 zombie stands within one row and one column of the cell.
     */
    public final boolean isZombieDroppingNear(int row, int col) {
        for (int r = row - 1; r <= row + 1; r++) {
            if (r >= 0 && r <= 4) {
                for (int i = 0; i < 40; i++) {
                    int zombieCol;
                    if (this.zombieGrid[r][i] != null && this.zombieGrid[r][i].type == 11 && (zombieCol = ((Entity) this.zombieGrid[r][i]).col) >= col - 1 && zombieCol <= col + 1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static int getMenuText(int option) {
        switch (option) {
            case 0:
                return 149;
            case 1:
                return 150;
            case 2:
                return 151;
            case 3:
                return 152;
            case 4:
                return 153;
            case 5:
                return 154;
            default:
                return -1;
        }
    }

    /**
     * Lets the fog retreat for 30000 ms before updatePlay lets it return.
     */
    public final void clearFog() {
        this.fogCleared = true;
        this.fogTimer = 30000;
    }

    /**
     * Has a 1 in 10 chance per call to pay money and start the count-up; no money drops in the
     * cutscene.
     */
    public final void dropMoney(int x, int y) {
        if (this.inputState.activeScene == 270) {
            return;
        }

        if (ImageLoader.random(10) == 0) {
            int amount = 0;
            // Amounts grow by world: 5 below level 10, 10 below 20, 75 below 30 and 300 after;
            // survival pays (level / 10 + 1) * 100, so survival level 15 pays 200.
            if (survivalMode) {
                amount = (PlayerData.survivalLevel / 10 + 1) * 100;
            } else if (PlayerData.level < 10) {
                amount += 5;
            } else if (PlayerData.level < 20) {
                amount += 10;
            } else if (PlayerData.level < 30) {
                amount += 75;
            } else {
                amount += 300;
            }

            PlayerData.money += amount;
            DamageDisplay.show(amount, x, y);
            this.lastMoneyGain = amount;
            this.moneyFlash = this.moneyFlashMax;
            this.moneyTimer = 2000;
        }
    }

    /**
     * Looks up the card at the table index of the given plant type, or null when the type is not
     * in the plant table.
     */
    private static Card findPlantCard(byte type) {
        for (int i = 0; i < EnemyData.plantTable.length; i++) {
            if (type == EnemyData.plantTable[i][0]) {
                return plantCards[i];
            }
        }

        return null;
    }

    /**
     * Stops audio, drops the shared house image and collects garbage, then waits 200 ms before the
     * next scene loads.
     */
    public static void releaseResources() {
        Audio.player.stop();
        houseImage = null;
        System.gc();

        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sends a running mower down every row and adds 1000 sun.
     */
    public final void deployExtraMowers() {
        for (int i = 0; i < 5; i++) {
            this.extraMowers[i] = new Mower(this, i, -39, i * 40 + 33);
            this.extraMowers[i].running = true;
        }

        this.addSun(1000);
    }

    /**
     * RC4 key schedule: the identity permutation is shuffled with the key bytes, repeating the key
     * as needed, and both indices start at 0.
     */
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            this.rc4State[i] = (byte) i;
        }

        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + this.rc4State[i] + key[i % key.length] & 0xff;
            byte swap = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = swap;
        }

        this.rc4I = 0;
        this.rc4J = 0;
    }

    /**
     * Folds bytes from last to first as hash = hash * 147 ^ byte, starting from 147; for one byte
     * 65 this gives 21609 ^ 65 = 21544.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }

            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Returns 0 until the splash has finished, then the system clock.
     */
    public static long currentTime() {
        if (splashDone >= 1) {
            return System.currentTimeMillis();
        }

        return 0L;
    }

    /**
     * Returns null until the splash has finished; without a class, a leading slash is added so the
     * name resolves from the resource root.
     */
    public static InputStream openResource(Class type, String name) {
        if (splashDone >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }

            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }

            return "".getClass().getResourceAsStream(name);
        }

        return null;
    }

    /**
     * Each character becomes its code minus 1, XORed with its index; example: code 100 at index 2
     * gives 99 ^ 2 = 97.
     */
    private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }

        return new String(chars);
    }

    /**
     * RC4 output step: each byte swaps two state entries and XORs the input with the byte they
     * select; i and j are stored back so the next call continues the stream.
     */
    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        int i = this.rc4I;
        int j = this.rc4J;
        for (int k = 0; k < length; k++) {
            i = i + 1 & 0xff;
            j = j + this.rc4State[i] & 0xff;
            byte swap = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = swap;
            output[outputOffset + k] = (byte) (input[inputOffset + k] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 0xff]);
        }

        this.rc4I = i;
        this.rc4J = j;
    }

    /**
     * Loads the SHA-1 initial state and allocates a new 64-byte block buffer and 80-word schedule,
     * so shaUpdate can run after shaFinish has released them.
     */
    private final void shaReset() {
        this.shaH0 = 1732584193;
        this.shaH1 = -271733879;
        this.shaH2 = -1732584194;
        this.shaH3 = 271733878;
        this.shaH4 = 0;
        this.shaBitCount = 0L;
        this.shaBufferLength = 0;
        this.shaH4 = -1009589776;
        this.shaBuffer = new byte[64];
        this.shaWords = new int[80];
    }

    /**
     * Writes value big-endian, the byte order SHA-1 uses for words and the length field.
     */
    private static void writeInt(byte[] bs, int offset, int value) {
        bs[offset] = (byte) (value >>> 24);
        bs[offset + 1] = (byte) (value >>> 16);
        bs[offset + 2] = (byte) (value >>> 8);
        bs[offset + 3] = (byte) value;
    }

    /**
     * SHA-1 compression of one 64-byte block: 16 big-endian words are expanded to 80, four rounds
     * of 20 steps are run, and the result is added to the state; each call counts 512 bits.
     */
    private void shaProcessBlock(byte[] bs, int offset) {
        int[] w = this.shaWords;
        int i = 0;
        while (i < 16) {
            w[i] = bs[offset] << 24 | (bs[offset + 1] & 0xff) << 16 | (bs[offset + 2] & 0xff) << 8 | bs[offset + 3] & 0xff;
            i++;
            offset += 4;
        }

        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }

        int a = this.shaH0;
        int b = this.shaH1;
        int c = this.shaH2;
        int d = this.shaH3;
        int e = this.shaH4;
        int t;
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        this.shaH0 += a;
        this.shaH1 += b;
        this.shaH2 += c;
        this.shaH3 += d;
        this.shaH4 += e;
        this.shaBitCount += 512L;
    }

    /**
     * Pads with 0x80 and zeros to 56 bytes, using an extra block when fewer than 9 bytes remain,
     * appends the bit length, then writes the 20-byte state; the buffers are dropped, so a later
     * call only repeats the state.
     */
    private final void shaFinish(byte[] output, int offset) {
        byte[] buffer = this.shaBuffer;
        if (buffer != null) {
            int length = this.shaBufferLength;
            long bits = this.shaBitCount + (length << 3);
            buffer[length++] = (byte) -128;
            if (length > 56) {
                while (length < 64) {
                    buffer[length++] = (byte) 0;
                }

                this.shaProcessBlock(buffer, 0);
                length = 0;
            }

            while (length < 56) {
                buffer[length++] = (byte) 0;
            }

            writeInt(buffer, 56, (int) (bits >> 32));
            writeInt(buffer, 60, (int) bits);
            this.shaProcessBlock(buffer, 0);
            this.shaBuffer = null;
            this.shaWords = null;
        }

        writeInt(output, offset, this.shaH0);
        writeInt(output, offset + 4, this.shaH1);
        writeInt(output, offset + 8, this.shaH2);
        writeInt(output, offset + 12, this.shaH3);
        writeInt(output, offset + 16, this.shaH4);
    }

    private final byte[] shaDigest() {
        byte[] digest = new byte[20];
        this.shaFinish(digest, 0);
        return digest;
    }

    /**
     * Completes a partly filled buffer first, hashes whole 64-byte blocks straight from the input,
     * and keeps the remainder in the buffer.
     */
    private final void shaUpdate(byte[] bs, int offset, int length) {
        if (this.shaBufferLength > 0) {
            int free = 64 - this.shaBufferLength;
            if (length >= free) {
                System.arraycopy(bs, offset, this.shaBuffer, this.shaBufferLength, free);
                this.shaProcessBlock(this.shaBuffer, 0);
                this.shaBufferLength = 0;
                offset += free;
                length -= free;
            }
        }

        for (; length >= 64; length -= 64) {
            this.shaProcessBlock(bs, offset);
            offset += 64;
        }

        System.arraycopy(bs, offset, this.shaBuffer, this.shaBufferLength, length);
        this.shaBufferLength += length;
    }

    /**
     * Returns null until the splash has finished or when nothing is displayed.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : splashDone < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markSplashDone() {
        splashDone++;
    }

    /**
     * Reads a big-endian int, masking each byte to undo sign extension.
     */
    private static int readInt(byte[] bs, int offset) {
        return (bs[offset] & 0xff) << 24 | (bs[offset + 1] & 0xff) << 16 | (bs[offset + 2] & 0xff) << 8 | bs[offset + 3] & 0xff;
    }

    // Decrypts a versioned blob and verifies its trailing SHA-1 checksum
    private byte[] decrypt(byte[] key, byte[] input) {
        // The 36-byte minimum is the 8-byte header, the 8-byte size and marker, and the 20-byte
        // digest; the RC4 key is SHA-1 of header bytes 1 to 7 followed by key.
        int length = input.length;
        if (length >= 36 && input[0] == this.formatVersion) {
            this.shaReset();
            this.shaUpdate(input, 1, 7);
            this.shaUpdate(key, 0, key.length);
            this.rc4Init(this.shaDigest());
            byte[] plain = new byte[length - 8];
            // Example for 100 input bytes: 92 bytes are decrypted, the header and the first 72 are
            // hashed and compared with bytes 72 to 91, and bytes 8 to 71 become the result.
            this.rc4Crypt(input, 8, plain, 0, length - 8);
            this.shaReset();
            this.shaUpdate(input, 0, 8);
            this.shaUpdate(plain, 0, length - 28);
            byte[] digest = this.shaDigest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            byte[] result = new byte[size];
            // The payload is returned only when the marker equals -1, copied into an array of the
            // stored size.
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }

            throw new IllegalArgumentException();
        }

        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two 8-character decoded strings and returns null when decryption
     * fails.
     */
    private byte[] loadSplashData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(this.decodeString("6:ehc5f3").getBytes(), 0, key, 0, 8);
            System.arraycopy(this.decodeString("geb8>421").getBytes(), 0, key, 8, 8);
            return this.decrypt(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first 80 decrypted bytes become 20 check strings, one decimal string per big-endian int,
     * and the rest is decoded as the splash image; any failure closes the MIDlet.
     */
    private void initSplash() {
        try {
            data = this.loadSplashData();
            int offset = 0;
            for (int i = 0; i < checkStrings.length; i++) {
                checkStrings[i] = new StringBuffer().append("")
                        .append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                        | data[offset + 3] & 0xff).toString();
                offset += 4;
            }

            this.splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (this.splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws white text over black copies shifted one pixel in four directions to outline it,
     * anchored top-left.
     */
    private static final void DrawEffect(Graphics graphics, String s, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(s, x, y - 1, 20);
        graphics.drawString(s, x - 1, y, 20);
        graphics.drawString(s, x + 1, y, 20);
        graphics.drawString(s, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(s, x, y, 20);
    }

    /**
     * Hands over to the MIDlet, which builds and starts the game.
     */
    public void finishSplash() throws Exception {
        ((PvzMIDlet) midlet).initGame();
        ((PvzMIDlet) midlet).startGame();
    }

    private void tick() {
    }

    /**
     * Splash constructor: 64 ms frames over 2048 ms give 32 counted frames; it decrypts the
     * resource, goes full screen and makes itself the current display.
     */
    public GameCanvas(MIDlet owner, int mode) {
        this.frameDelay = 64;
        this.splashDuration = 2048L;
        splashElapsed = 0L;
        midlet = owner;
        this.initSplash();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Counts time only while the canvas is shown, adding frameDelay per painted frame whatever the
     * real time, then marks the splash done and starts the game; exceptions from that start are
     * discarded.
     */
    public void run() {
        while (splashElapsed < this.splashDuration) {
            if (this.isShown()) {
                long start = System.currentTimeMillis();
                this.tick();
                this.repaint();
                this.serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - start);
                if (elapsed < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - elapsed);
                    } catch (Exception e) {
                    }

                    splashElapsed += this.frameDelay;
                    continue;
                }

                splashElapsed += this.frameDelay;
            }
        }

        this.markSplashDone();
        try {
            this.finishSplash();
        } catch (Exception e) {
        }
    }

    public void startSplash() {
        new Thread(this).start();
    }

    /**
     * Before the splash ends, each repaint decodes one more check string, until all 20 are done,
     * and draws the image centred on black; afterwards nothing is painted.
     */
    public void paint(Graphics graphics) {
        if (splashDone < 1) {
            if (this.decodeIndex < 20) {
                checkStrings[this.decodeIndex] = this.decodeString(checkStrings[this.decodeIndex]);
                this.decodeIndex++;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
        }
    }

    /**
     * True when checkValue4 differs from the hash of check string 4 minus splashElapsed, which is
     * 2048 after a full splash.
     */
    public static boolean isTamperedA() {
        return checkValue4 != hashString(checkStrings[4]) - splashElapsed;
    }

    /**
     * Same comparison as isTamperedA, using checkValue10 and check string 10.
     */
    public static boolean isTamperedB() {
        return checkValue10 != hashString(checkStrings[10]) - splashElapsed;
    }

    /**
     * Same comparison as isTamperedA, using checkValue3 and check string 3.
     */
    public static boolean isTamperedC() {
        return checkValue3 != hashString(checkStrings[3]) - splashElapsed;
    }
}

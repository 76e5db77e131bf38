/*
 * Runs a lane-defence level on a 5-row by 8-column grid: loadLevel and resetBoard prepare the
 * lawn, a sliding card panel fills the bar, and updateBoard places heroes from it. tick receives
 * the elapsed time, acts on inputState.currentScreen and returns -1 or a state code. onStateEnter
 * prepares states 270, 273, 276, 277 and 282, and paint draws whichever state is current. Play
 * ticks usually end in updateLevel, which moves heroes, bullets, mowers and zombies held in
 * per-row pools and spawns new zombies. Heroes, zombies and bullets call the public methods back
 * to find targets, add or remove actors and deal area damage.
 */
package com.jaldania.pvz;

import com.jaldania.engine.Animation;
import com.jaldania.engine.EngineUtil;
import com.jaldania.engine.GraphicsUtil;
import com.jaldania.engine.InputState;
import com.jaldania.text.TextRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements HeroData, so constants such as HERO_CHUM, HERO_HUSA and HERO_BEET are used
 * unqualified. The constructor publishes the newest instance through the static field instance.
 */
public class GameScene implements HeroData {
    private InputState inputState;
    /**
     * Static switch between the fixed challenge lawn, indexed by PlayerData.stage, and adventure
     * levels, indexed by PlayerData.levelIndex. While it is set, tutorials and stones are skipped
     * and the placement cursor ignores blocked rows.
     */
    public static boolean challengeMode;
    /**
     * Modulus for stepping selectedSlot in heroBar mode. It is set to the number of chosen or
     * auto-filled cards, so it has to be positive before state 274 reads keys.
     */
    private int slotCount;
    /**
     * Static so that sleepBriefly, which has no instance, can drop the reference before calling
     * System.gc.
     */
    private static Image houseImage;
    private Image groundImage;
    private Image groundDarkImage;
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
    private Animation moneyAnim;
    private Image awardTxtImage;
    private Image fadeImage;
    private Image moneyBoxImage;
    /**
     * Indexed [row][col]. initGrid fills every entry with a fresh Actor, so most code dereferences
     * cells without null checks. Each Actor holds up to three heroes, in base, main and overlay.
     */
    private Actor[][] cells = new Actor[5][8];
    /**
     * A fixed pool of 60 bullet slots per row, where null marks a free slot. spawnBullet fills the
     * first free slot, and updateLevel calls release before nulling a slot.
     */
    private Bullet[][] projectiles = new Bullet[5][60];
    /**
     * Forty zombie slots per row, in no position order. Apart from resetBoard, only addZombie and
     * removeEnemy write it, and they keep zombieCount equal to the number of filled slots, which
     * the level-end test reads.
     */
    private Zombie[][] zombies = new Zombie[5][40];
    /**
     * Ten bar slots. In heroBar mode the first selectedCount slots hold the chosen cards in pick
     * order. Otherwise slots fill as cards drop, and cardQueue records their display order.
     */
    private HeroCard[] cardSlots = new HeroCard[10];
    /**
     * One card per heroTable row in the same order, which lets findHeroCard turn a hero type back
     * into its card. Static, so every instance shares it.
     */
    public static HeroCard[] heroCards = new HeroCard[HeroData.heroTable.length];
    public static Zombie[] zombieRoster = new Zombie[HeroData.zombieTable.length];
    /**
     * Panel cursor positions 24 to 27 address entries 0 to 3, and PlayerData.unlockedSlots decides
     * which of them are drawn and reachable.
     */
    private HeroCard[] itemCards = new HeroCard[HeroData.cardTable.length];
    /**
     * Each live entry is {index into cardSlots, current x}. Only the first queueCount entries are
     * live, and updateLevel slides each x left by 1 per tick to its resting x of 6 + position *
     * 23.
     */
    private int[][] cardQueue = new int[10][2];
    private int selectedCount;
    /**
     * In heroBar mode an index into cardSlots. Otherwise an index into cardQueue, which
     * removeSelectedPlant keeps below queueCount.
     */
    private byte selectedSlot;
    /**
     * Panel cursor: 0 to 23 are hero cards in rows of six and 24 to 29 the item row, of which only
     * 24 to 27 can address an item card. updateCardPanel steps over locked and missing positions.
     */
    private int cursorIndex;
    /**
     * Index into waveMarkers of the marker that gets the idx arrow while the cursor is outside the
     * card panel.
     */
    private int laneCursor;
    private boolean inCardPanel;
    private int cursorRow;
    private int cursorCol;
    /**
     * Horizontal camera offset, subtracted from every lawn x. The intro scrolls it from 0 to 207
     * to show the zombie markers, and the panel exit scrolls it back to 93.
     */
    private int scrollX = 0;
    /**
     * Vertical camera offset. Only the shake moves it, and paint restores it after each frame.
     */
    private int scrollY = 0;
    /**
     * Pixels added to scrollX on each intro tick; it grows to about 5.
     */
    private int scrollStep = 0;
    /**
     * Left edge of the card panel: at -162 its 162-pixel width is fully hidden, and at 0 it is
     * fully shown.
     */
    private int panelLeft = -162;
    /**
     * Lane type of each row, handed to every Actor by initGrid. grabZombie only moves a zombie
     * into a row of the same type, and the challenge lawn paints rows of type 2 as water.
     */
    private byte[] laneTypes;
    /**
     * Spent by each placement and raised by addSun, which caps it at 9999. In challenge mode it
     * carries between stages through PlayerData.savedSun.
     */
    private int sun;
    /**
     * True while the row's mower has not set off. updateLevel clears it the first time a zombie in
     * that row goes below x 0, so each mower runs once until loadLevel re-arms it.
     */
    private boolean[] mowerArmed = new boolean[5];
    private LawnMower[] mowers = new LawnMower[5];
    private boolean hasWater;
    private boolean nightMode;
    private boolean hasStones;
    private boolean hasFog;
    private boolean fogCleared;
    /**
     * Milliseconds left of the last clearFog. Once it goes below 0, fogCleared turns false and the
     * fog closes in again.
     */
    private int fogTimer;
    /**
     * Left edge of the fog in lawn coordinates. It starts at 116 and moves right to about 232
     * while cleared.
     */
    private int fogX;
    /**
     * Limits the placement cursor to columns 0 to 5 and shades the lawn from x 174, where column 6
     * starts (6 * 29).
     */
    private boolean limitedColumns;
    /**
     * True for the chosen-cards bar, where each card costs sun and is set charging after use.
     * False for the dropped-card mode, where a random card arrives every 5000 ms, waits in
     * cardQueue and is removed once placed.
     */
    private boolean heroBar;
    /**
     * Milliseconds since the last card drop, reset each time it passes 5000.
     */
    private int cardDropTimer;
    /**
     * Row of LabelTable.dropGroups that drops draw from. It is levelIndex / 10, so levels 0 to 9
     * use row 0 and levels 10 to 19 use row 1.
     */
    private int dropGroup;
    /**
     * Number of live cardQueue entries, at most 10.
     */
    private int queueCount;
    /**
     * Rows of {time, zombie type, row}. A row spawns once progress exceeds time * 100, and rows
     * are consumed in order through nextSpawn.
     */
    private short[][] levelSpawns;
    /**
     * One standing zombie per distinct type in levelSpawns, built by buildZombieRows and shown
     * right of the lawn during the intro and the card panel.
     */
    private Zombie[] waveMarkers;
    /**
     * Spawn times drawn as flags on the progress bar; used on adventure levels only.
     */
    private short[] flagWaves;
    /**
     * Hero type unlocked by winning, or -1 when the level pays coins. Challenge stages always set
     * -1.
     */
    private byte rewardHero;
    private Animation anisAnim;
    /**
     * Coins paid on a win when no hero is unlocked.
     */
    private int rewardCoins;
    /**
     * True once the letter image for a finished group of ten levels is showing on the win screen.
     */
    private boolean letterShown;
    private Image letterImage;
    private Image[] winImages = new Image[3];
    private Image awardImage;
    /**
     * Index into winImages, stepped 0, 1, 2 on each tick in states 276 and 291.
     */
    private int winFrame;
    private Image noresArrowImage;
    /**
     * Scroll offset of the dropped-card arrow strip. It runs from 0 down toward minus the image
     * width and wraps.
     */
    private int arrowOffset;
    public static GameScene instance;
    /**
     * Toggled by tick after each stretch of more than 250 ms, to blink texts.
     */
    private boolean pulseOn;
    private Animation selBoxAnim;
    /**
     * Cycles 0 to 4 once per paint and lifts the idx arrow by that many pixels.
     */
    private int bounceOffset;
    private int shakeIndex = 0;
    private boolean shaking = false;
    /**
     * Seven alternating offsets. paint adds one to scrollX and scrollY before drawing and
     * subtracts it afterwards, so the shake never shifts the camera for good. onImpact restarts at
     * the first offset, and shaking stops after the seventh frame.
     */
    private int[][] shakeOffsets = {{3, 3}, {-3, -3}, {3, 3}, {-3, -3}, {3, 3}, {-3, -3}, {3, 3}};
    /**
     * Sum of elapsed time since resetBoard, clamped at levelLength. It drives spawns, the head on
     * the progress bar and the level-end test.
     */
    private int progress;
    /**
     * Last spawn time times 100, plus 1000. A level whose last spawn time is 30 has length 4000,
     * so the earliest win comes 1000 after the last spawn, once every zombie is gone.
     */
    private int levelLength;
    /**
     * Index of the first levelSpawns row not yet spawned; resetBoard sets it back to 0.
     */
    private int nextSpawn;
    /**
     * Count of filled zombie slots. The level is won only when it is 0 or less and progress has
     * reached levelLength.
     */
    private int zombieCount = 0;
    /**
     * Set when the last level of a cycle is won, so the win screen leads to state 291 instead of
     * 282.
     */
    private boolean cycleCompleted;
    /**
     * Milliseconds since pulseOn last toggled.
     */
    private int blinkTimer;
    /**
     * State that resume returns to, recorded by openPauseMenu.
     */
    private short pausedState;
    /**
     * Milliseconds spent in the intro scroll of state 282.
     */
    private long introMs = 0L;
    /**
     * Milliseconds since the card panel opened or began to leave. It drives the panel slides and
     * flashOn.
     */
    private long panelMs = 0L;
    /**
     * When true, the card panel slides out and the lawn scrolls into play. It is set when all
     * cards fit or when the selection is confirmed.
     */
    private boolean readyToStart = false;
    /**
     * True during the first half of each second of panelMs.
     */
    private boolean flashOn;
    private boolean showBanner;
    private int bannerText;
    /**
     * Age of the banner in ms. The text blinks until 1600, then shows steadily, and updateLevel
     * hides it once bannerMs passes bannerDuration.
     */
    private int bannerMs;
    private int bannerDuration = 3000;
    /**
     * Set when the target cell's slot is already taken. While it is set, key mask 524288 replaces
     * the occupant, 1048576 cancels, and no other key is handled.
     */
    private boolean placingHero;
    /**
     * Holds the card panel on its tutorial until that tutorial is dismissed at tutorialStep 1.
     */
    private boolean pendingIntro = false;
    /**
     * Tutorial progress per level: level 0 runs steps 0 to 4, and levels 1 and 2 run steps 0 to 2.
     * Each change also sets tutorialMsg.
     */
    private int tutorialStep;
    private int tutorialMsg;
    private boolean showingTutorial;
    private long totalMs = 0L;
    public static boolean newRecord;
    /**
     * Action codes of the pause menu rows. pauseOptionText maps each code to its text, and tick
     * maps each code to a result.
     */
    private static int[] pauseOptions;
    /**
     * y of the first pause row, computed once in the static block.
     */
    private static int pauseY;
    /**
     * Row highlighted in the pause menu; openPauseMenu resets it to 0.
     */
    private int pauseSelected;
    /**
     * Paints left before the HUD coin count catches up with PlayerData.coins.
     */
    private int coinPopupTimer = 0;
    private int coinPopupDuration = 5;
    /**
     * Size of the last coin drop, used by the HUD count-up.
     */
    private int lastCoinGain = 0;
    /**
     * Milliseconds the money animation keeps playing after a drop.
     */
    private int coinPopupMs;
    private Animation cgAnim;
    private Image headImage;
    /**
     * x shift of the script dialog box while it slides in.
     */
    private int dialogOffset;
    /**
     * Script for state 270. Each row starts {seconds, phase}. Phase 1 rows add {speaker hero type,
     * text}, phase 2 rows add {text}, phase 0 spawns the scripted board and phase 3 ends the
     * script.
     */
    private static final int[][] scriptTable;
    /**
     * Milliseconds since the script started.
     */
    private long scriptMs = 0L;
    private int scriptStep = 0;
    /**
     * Phase of the last row fired. It selects the dialog slide in tick and the box that
     * drawCgScreen draws.
     */
    private int scriptPhase;
    private byte scriptHero;
    private int scriptText;
    /**
     * True once phase 0 has placed the scripted board. From then on tick runs updateLevel in state
     * 270, and the background animation is no longer drawn.
     */
    private boolean scriptSpawned;
    /**
     * Heroes placed by script phase 0, as {type, row, col}.
     */
    private static final byte[][] scriptHeroTable;
    /**
     * Zombies placed by script phase 0, as {type, row, col}.
     */
    private static byte[][] scriptZombieTable;

    static {
        pauseOptions = new int[]{0, 1, 2, 3, 4, 5};
        // Options are 20 px apart and centred on y 170. With six of them pauseY = 170 - (5 * 20 >>
        // 1) = 120, so the last row lands at 220.
        pauseY = 170 - ((pauseOptions.length - 1) * 20 >> 1);
        // Times rise row by row. Row {3, 1, 1, 53} fires once scriptMs passes 3000 and shows text
        // 53 beside hero type 1, and the final row {31, 3} ends the script after 31000.
        scriptTable = new int[][]{{0, 1, 0, 52}, {3, 1, 1, 53}, {6, 1, 0, 54}, {9, 1, 1, 55}, {12, 1, 0, 56}, {15, 0, -1},
                {22, 1, 0, 186}, {25, 1, 1, 187}, {28, 2, 188}, {31, 3}};
        scriptHeroTable = new byte[][]{{0, 0, 0}, {0, 0, 1}, {22, 0, 2}, {2, 0, 3}, {1, 1, 0}, {4, 1, 1}, {2, 1, 4}, {7, 2, 0},
                {10, 2, 1}, {0, 2, 1}, {1, 3, 0}, {0, 3, 1}, {0, 3, 2}, {6, 3, 3}, {0, 4, 0}, {1, 4, 1}, {2, 4, 2},
                {2, 4, 3}, {2, 4, 4}, {2, 4, 5}, {2, 4, 6}, {2, 4, 7}};
        // Type 11 entries are placed 80 px above their row, in the same way updateLevel places
        // spawned type 11 zombies.
        scriptZombieTable = new byte[][]{{3, 0, 4}, {10, 0, 6}, {9, 1, 7}, {14, 1, 9}, {5, 2, 7}, {6, 2, 8}, {4, 3, 6}, {12, 3, 8},
                {15, 4, 9}};
    }

    /**
     * Stores the input source and publishes this object as instance. No assets are loaded here.
     */
    public GameScene(InputState inputState) {
        this.inputState = inputState;
        instance = this;
    }

    /**
     * Builds the static card arrays, the zombie roster and the empty bar slots, then loads the HUD
     * images and animations that every level shares. It must run before onStateEnter, because
     * resetBoard and the panel code dereference these cards without null checks.
     */
    public final void initAssets() {
        HudPainter.loadImages();
        for (int slot = 0; slot < heroCards.length; slot++) {
            heroCards[slot] = new HeroCard((byte) HeroData.heroTable[slot][0], false);
        }

        for (int slot = 0; slot < itemCards.length; slot++) {
            itemCards[slot] = new HeroCard((byte) HeroData.cardTable[slot][0], true);
        }

        for (int slot = 0; slot < cardSlots.length; slot++) {
            // Type -1 marks a slot as empty until a card is copied into it.
            cardSlots[slot] = new HeroCard((byte) -1, false);
        }

        for (int slot = 0; slot < zombieRoster.length; slot++) {
            zombieRoster[slot] = new Zombie(this, (byte) HeroData.zombieTable[slot][0], 0, 0);
            // Roster zombies get speed 0, so they stand still wherever they are shown.
            zombieRoster[slot].speed = 0;
        }

        moneyBoxImage = EngineUtil.loadImage("moneybox.png");
        barImage = EngineUtil.loadImage("bar.png");
        milksImage = EngineUtil.loadImage("milks.png");
        proImage = EngineUtil.loadImage("pro.png");
        flagImage = EngineUtil.loadImage("flag.png");
        noresArrowImage = EngineUtil.loadImage("noresArrow.png");
        idxImage = EngineUtil.loadImage("idx.png");
        moneyAnim = new Animation("/money.dat", "/money.png");
        awardTxtImage = EngineUtil.loadImage("awardtxt.png");
        // A small translucent tile that other draws repeat to dim parts of the screen.
        fadeImage = EngineUtil.createTranslucentImage(32, 32, 0, 50);
        anisAnim = new Animation("/anis.dat", "/anis.png");
        anisAnim.setLooping(true);
        selBoxAnim = new Animation("/selbox.dat", "/selbox.png");
        selBoxAnim.setLooping(true);
    }

    /**
     * Drops the previous level's images and calls System.gc before loading new ones. It then sets
     * the terrain flags, lane types, spawn list, starting sun and reward from either the challenge
     * stage or the adventure level, and rebuilds the grid through initGrid. resetBoard reads the
     * flags set here.
     */
    private void loadLevel() {
        showBanner = false;
        coinPopupMs = 0;
        houseImage = null;
        groundImage = null;
        groundDarkImage = null;
        waterImage = null;
        waterEndImage = null;
        bgImage = null;
        roadImage = null;
        bottomImage = null;
        lineImage = null;
        fogImage = null;
        System.gc();
        // The challenge lawn is fixed: day, with water, no fog, no stones, no limited columns, the
        // bar with sun costs, and lane types from row 2 of laneTypeTable.
        if (challengeMode) {
            newRecord = false;
            NavigationState.music.play(1, -1);
            // Only stage 0 resets the cursor and grants 1000 sun. For later stages,
            // onStateEnter(282) restores sun and heroes from PlayerData.
            if (PlayerData.stage == 0) {
                cursorRow = 2;
                cursorCol = 0;
                sun = 1000;
            }

            letterShown = false;
            nightMode = false;
            hasWater = true;
            groundDarkImage = null;
            limitedColumns = false;
            hasStones = false;
            hasFog = false;
            heroBar = true;
            houseImage = EngineUtil.loadImage("house.png");
            groundImage = EngineUtil.loadImage("ground.png");
            if (hasWater) {
                waterImage = EngineUtil.loadImage("water.png");
                waterEndImage = EngineUtil.loadImage("waterend.png");
            }

            bgImage = EngineUtil.loadImage("bg.png");
            roadImage = EngineUtil.loadImage("road.png");
            bottomImage = EngineUtil.loadImage("bottom.png");
            lineImage = EngineUtil.loadImage("line.png");
            laneTypes = LabelTable.laneTypeTable[2];
            levelSpawns = LabelTable.challengeSpawns(PlayerData.stage);
            // Worked: if the last spawn row has time 45, levelLength is 45 * 100 + 1000 = 5500.
            levelLength = levelSpawns[levelSpawns.length - 1][0] * 100 + 1000;
            waveMarkers = buildZombieRows();
            initGrid();
            rewardHero = -1;
            // Stage 0 pays 100 coins and stage 4 pays 500.
            rewardCoins = (PlayerData.stage + 1) * 100;
            ParticleSystem.clear();
            Effects.clear();
            // Only the challenge path calls Bullet.resetPool here.
            Bullet.resetPool();
            return;
        }

        cursorRow = 2;
        cursorCol = 0;
        tutorialStep = 0;
        // Mowers are built only when PlayerData.ownsMowers() is true. Each starts armed at x -39
        // on its row's y.
        if (PlayerData.ownsMowers()) {
            for (int row = 0; row < 5; row++) {
                mowerArmed[row] = true;
                mowers[row] = new LawnMower(this, row, -39, row * 40 + 33);
            }
        }

        // Night levels switch to the night image set and music track 2.
        if (LabelTable.isNight(PlayerData.levelIndex)) {
            nightMode = true;
            NavigationState.music.play(2, -1);
        } else {
            nightMode = false;
            NavigationState.music.play(1, -1);
        }

        if (LabelTable.hasWater(PlayerData.levelIndex)) {
            hasWater = true;
        } else {
            hasWater = false;
        }

        if (nightMode) {
            houseImage = EngineUtil.loadImage("house_n.png");
            groundImage = EngineUtil.loadImage("ground_n.png");
            if (hasWater) {
                waterImage = EngineUtil.loadImage("water_n.png");
                waterEndImage = EngineUtil.loadImage("waterend_n.png");
            }

            bgImage = EngineUtil.loadImage("bg_n.png");
            roadImage = EngineUtil.loadImage("road.png");
            bottomImage = EngineUtil.loadImage("bottom_n.png");
            lineImage = EngineUtil.loadImage("line_n.png");
        } else {
            houseImage = EngineUtil.loadImage("house.png");
            groundImage = EngineUtil.loadImage("ground.png");
            if (hasWater) {
                waterImage = EngineUtil.loadImage("water.png");
                waterEndImage = EngineUtil.loadImage("waterend.png");
            }

            bgImage = EngineUtil.loadImage("bg.png");
            roadImage = EngineUtil.loadImage("road.png");
            bottomImage = EngineUtil.loadImage("bottom.png");
            lineImage = EngineUtil.loadImage("line.png");
        }

        // The darkened ground is loaded for every adventure level, because blocked rows and
        // limited columns both draw with it.
        groundDarkImage = EngineUtil.loadImage("ground_d.png");
        if (LabelTable.limitedColumns(PlayerData.levelIndex)) {
            limitedColumns = true;
        } else {
            limitedColumns = false;
        }

        if (LabelTable.hasStones(PlayerData.levelIndex)) {
            hasStones = true;
        } else {
            hasStones = false;
        }

        // The fog starts at lawn x 116 and covers the right half of the 232-pixel lawn.
        if (LabelTable.hasFog(PlayerData.levelIndex)) {
            hasFog = true;
            fogImage = EngineUtil.loadImage("frog.png");
            fogX = 116;
        } else {
            hasFog = false;
        }

        // Without the hero bar, card drops start fresh: the timer and queue are zeroed, and the
        // drop group follows the level's group of ten.
        if (LabelTable.usesHeroBar(PlayerData.levelIndex)) {
            heroBar = true;
        } else {
            heroBar = false;
            cardDropTimer = 0;
            dropGroup = PlayerData.levelIndex / 10;
            queueCount = 0;
        }

        // Column 0 of the level's levelTable row picks which laneTypeTable row applies.
        laneTypes = LabelTable.laneTypeTable[LabelTable.levelTable[PlayerData.levelIndex][0]];
        levelSpawns = LabelTable.levelSpawns(PlayerData.levelIndex);
        waveMarkers = buildZombieRows();
        flagWaves = LabelTable.flagWaves(PlayerData.levelIndex);
        levelLength = levelSpawns[levelSpawns.length - 1][0] * 100 + 1000;
        // Column 4 of levelTable is the starting sun in hundreds, so a value of 5 gives 500.
        sun = LabelTable.levelTable[PlayerData.levelIndex][4] * 100;
        rewardHero = (byte) LabelTable.levelTable[PlayerData.levelIndex][2];
        // The coin reward scales with the cycle: a base of 50 pays 50 on cycle 0 and 100 on cycle
        // 1.
        rewardCoins = LabelTable.levelTable[PlayerData.levelIndex][3] * (PlayerData.cycle + 1);
        letterShown = false;
        initGrid();
        ParticleSystem.clear();
        Effects.clear();
    }

    /**
     * Collects the distinct zombie types of levelSpawns in first-seen order, then builds one
     * standing Zombie per type and stacks them down the right side of the lawn. The scratch table
     * holds {type, x, y} for each type, with the type cast to byte.
     */
    private Zombie[] buildZombieRows() {
        short[][] rows = new short[16][3];
        int rowCount = 0;
        for (int spawn = 0; spawn < levelSpawns.length; spawn++) {
            if (rowCount == 0) {
                rows[rowCount][0] = (byte) levelSpawns[spawn][1];
                rowCount++;
            } else {
                int k = 0;
                // Walks the known types. Reaching the last one without a match appends the spawn's
                // type, which then matches at the next index and ends the walk. A type already
                // present stops the walk with nothing added.
                while (k < rowCount && rows[k][0] != levelSpawns[spawn][1]) {
                    if (k == rowCount - 1) {
                        rows[rowCount][0] = (byte) levelSpawns[spawn][1];
                        rowCount++;
                    }
                    k++;
                }
            }
        }

        // With three types the spacing is 160 / 4 = 40, so the markers sit at y 73, 113 and 153.
        int spacing = 160 / (rowCount + 1);
        int baseY = 1 * 40 + 33;
        Zombie[] markers = new Zombie[rowCount];
        for (int m = 0; m < rowCount; m++) {
            // x is 298 plus EngineUtil.random(29), which scatters the markers beyond the 232-pixel
            // lawn.
            rows[m][1] = (short) (298 + EngineUtil.random(29));
            rows[m][2] = (short) (baseY + m * spacing);
            markers[m] = new Zombie(this, (byte) rows[m][0], 0, 0);
            markers[m].setPosition(rows[m][1], rows[m][2]);
            markers[m].speed = 0;
        }

        return markers;
    }

    /**
     * Creates a new Actor for every cell, so heroes from the previous level go away with the old
     * cells. Each cell gets its row's lane type and the position col * 29 + 14, row * 40 + 33.
     */
    private void initGrid() {
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 5; row++) {
                cells[row][col] = new Actor(this, row, col, laneTypes[row]);
                cells[row][col].setPosition(col * 29 + 14, row * 40 + 33);
                // Stones appear only in adventure levels with hasStones, on lane type 1, in
                // columns 5 to 7, when EngineUtil.random(100) is below levelIndex; on level 25
                // that is 25 of the 100 values. Stone cells get kind 4, which category 7 heroes
                // need.
                if (!challengeMode && hasStones && laneTypes[row] == 1 && col > 4 && EngineUtil.random(100) < PlayerData.levelIndex) {
                    Actor stoneCell;
                    (stoneCell = cells[row][col]).kind = 4;
                    stoneCell.frame = (byte) EngineUtil.random(2);
                    // Stone images are loaded only for a cell that has none yet.
                    if (stoneCell.images == null) {
                        stoneCell.images = new Image[2];
                        for (int s = 0; s < 2; s++) {
                            stoneCell.images[s] = EngineUtil.loadImage(new StringBuffer().append("stone").append(s).append(".png").toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the money box and coin count, then either the chosen-cards bar with its sun count or
     * the dropped-card strip. The selection box appears only while state 274 is current.
     */
    private void drawHud(Graphics graphics) {
        GraphicsUtil.drawImage(graphics, moneyBoxImage, 240, 48, 24);
        GraphicsUtil.drawImage(graphics, barImage, 0, 0, 0);
        // Counts the coin total up after a drop. With a gain of 10 and coinPopupDuration 5, it
        // shows coins - 10, then - 8, - 6, - 4 and - 2, then the true total, one step per paint.
        HudPainter.drawNumber(graphics, PlayerData.coins - lastCoinGain * coinPopupTimer / coinPopupDuration, 232, 60, 10, (byte) 0);
        if (coinPopupTimer > 0) {
            coinPopupTimer--;
        }

        moneyAnim.draw(graphics, 140, 60);
        if (heroBar) {
            GraphicsUtil.drawImage(graphics, milksImage, 5, 49, 0);
            HudPainter.drawNumber(graphics, sun, 38, 65, 0, (byte) 2);
            // Bar slots are 23 px apart, starting at x 6.
            for (int slot = 0; slot < 10; slot++) {
                if (cardSlots[slot] != null) {
                    cardSlots[slot].draw(graphics, 6 + slot * 23, 7);
                }
            }

            if (this.inputState.currentScreen == 274) {
                selBoxAnim.draw(graphics, 6 + selectedSlot * 23 + 11, 24);
            }
        } else {
            // The strip is tiled one image width past 240, so it still reaches the right edge when
            // arrowOffset is negative.
            GraphicsUtil.drawTiled(graphics, arrowOffset, 7, 240 + noresArrowImage.getWidth(), noresArrowImage.getHeight(), noresArrowImage, true);

            // Queued cards are drawn at their current sliding x, not at their resting x.
            for (int i = 0; i < queueCount; i++) {
                if (cardSlots[cardQueue[i][0]] != null) {
                    cardSlots[cardQueue[i][0]].draw(graphics, cardQueue[i][1], 7);
                }
            }

            if (queueCount > 0 && this.inputState.currentScreen == 274) {
                selBoxAnim.draw(graphics, cardQueue[selectedSlot][1] + 11, 24);
            }
        }
    }

    private void drawLawn(Graphics graphics) {
        // Starts one tile width left of the lawn and spans one extra tile, so the tiling still
        // covers the left edge when scrolled.
        GraphicsUtil.drawTiled(graphics, 101 - scrollX - groundImage.getWidth(), 101 + scrollY, 232 + groundImage.getWidth(), 200, groundImage, true);
        for (int row = 0; row < 5; row++) {
            // The challenge lawn is not the adventure level's: its water rows come from laneTypes.
            if (challengeMode ? laneTypes[row] == 2 : LabelTable.isWaterRow(PlayerData.levelIndex, row)) {
                if (waterImage != null) {
                    GraphicsUtil.drawTiled(graphics, 101 - scrollX, 101 + scrollY + row * 40, 232, 40, waterImage, true);
                }

                if (waterEndImage != null) {
                    GraphicsUtil.drawImage(graphics, waterEndImage, 333 - scrollX, 101 + scrollY + row * 40, 24);
                }
            } else if (LabelTable.isBlockedRow(PlayerData.levelIndex, row) && groundDarkImage != null) {
                // Only rows that are not water reach this blocked-row shading.
                GraphicsUtil.drawTiled(graphics, 101 - scrollX, 101 + scrollY + row * 40, 232, 40, groundDarkImage, true);
            }
        }

        if (limitedColumns && groundDarkImage != null) {
            // 174 is 6 * 29, so the shading starts at column 6.
            GraphicsUtil.drawTiled(graphics, 101 - scrollX + 174, 101 + scrollY, 464, 200, groundDarkImage, true);
        }

        // The background moves at a quarter of the scroll speed: at scrollX 207 it is drawn at
        // -207 >> 2 = -52.
        GraphicsUtil.drawTiled(graphics, -scrollX >> 2, scrollY, 447, bgImage.getHeight(), bgImage, true);

        // tile the line strip from its bottom-right corner inside a temporary clip
        int lineX = 101 - scrollX;
        int lineY = bgImage.getHeight() + scrollY - 25;
        int lineHeight = lineImage.getHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int tileWidth = lineImage.getWidth();
        int tileHeight = lineImage.getHeight();
        // Clipping to a 232-pixel strip keeps the tile loop from painting outside the lawn width.
        graphics.clipRect(lineX, lineY, 232, lineHeight);
        // The first tile is aligned to the strip's bottom-right corner, so any partial tiles fall
        // on the left and top.
        int tileX = lineX + 232 - tileWidth;
        int tileY = lineY + lineHeight - tileHeight;
        while (tileX > -tileWidth) {
            for (; tileY > -tileHeight; tileY -= tileHeight) {
                graphics.drawImage(lineImage, tileX, tileY, 0);
            }
            tileX -= tileWidth;
            tileY = lineY + lineHeight - tileHeight;
        }
        // Restoring the saved clip keeps later draws free of the strip's clip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        // The house is drawn after the lawn layers at -scrollX, so it covers the lawn's left edge.
        // The road sits right of the lawn at 333 = 101 + 232.
        GraphicsUtil.drawImage(graphics, houseImage, -scrollX, scrollY, 0);
        GraphicsUtil.drawImage(graphics, roadImage, -scrollX + 333, bgImage.getHeight() + scrollY, 0);
    }

    /**
     * Restarts the screen shake from its first offset; paint applies it over the next seven
     * frames.
     */
    public final void onImpact() {
        shakeIndex = 0;
        shaking = true;
    }

    /**
     * Draws the whole scene for the current state in layers: lawn, markers, HUD, row contents,
     * held card, mowers, bottom strip, effects, fog, progress bar and banner, then the state's own
     * overlay, the tutorial overlay and the pause menu. The shake offset is added to the camera
     * before drawing and removed afterwards.
     */
    public final void paint(Graphics graphics) {
        if (shaking) {
            scrollX += shakeOffsets[shakeIndex][0];
            scrollY += shakeOffsets[shakeIndex][1];
        }

        GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 5942802);
        drawLawn(graphics);
        // bounceOffset runs 0 to 4 and wraps, which makes the idx arrow bob.
        bounceOffset++;
        if (bounceOffset > 4) {
            bounceOffset = 0;
        }

        for (int i = 0; i < waveMarkers.length; i++) {
            if (waveMarkers[i] != null) {
                waveMarkers[i].draw(graphics, 101 - scrollX, 101 + scrollY);
            }
        }
        // Only the marker under laneCursor gets the arrow and advances its animation, and only
        // while the cursor is outside the card panel.
        for (int i = 0; i < waveMarkers.length; i++) {
            if (!inCardPanel && laneCursor == i) {
                GraphicsUtil.drawImage(graphics, idxImage, waveMarkers[i].getX() + 101 - scrollX,
                        waveMarkers[i].getY() - 50 + 101 + scrollY - bounceOffset, 17);
                waveMarkers[i].advance();
            }
        }

        // The HUD is hidden during the intro scroll (282) and the script (270).
        if (this.inputState.currentScreen != 282 && this.inputState.currentScreen != 270) {
            drawHud(graphics);
        }

        // Each row draws all its shadows before any bodies, and draws its cells from column 7 down
        // to 0. A higher-numbered row and a cell further left therefore end up drawn over their
        // neighbours.
        for (int row = 0; row < 5; row++) {
            for (int col = 7; col >= 0; col--) {
                if (cells[row][col] != null) {
                    cells[row][col].drawShadow(graphics, 101 - scrollX, 101 + scrollY);
                }
            }

            for (int col = 0; col < 60; col++) {
                if (projectiles[row][col] != null) {
                    projectiles[row][col].drawShadow(graphics, 101 - scrollX, 101 + scrollY);
                }
            }

            for (int col = 0; col < 40; col++) {
                if (zombies[row][col] != null) {
                    zombies[row][col].drawShadow(graphics, 101 - scrollX, 101 + scrollY);
                }
            }

            for (int col = 7; col >= 0; col--) {
                if (cells[row][col] != null) {
                    cells[row][col].draw(graphics, 101 - scrollX, 101 + scrollY);
                }
            }

            for (int col = 0; col < 60; col++) {
                if (projectiles[row][col] != null) {
                    projectiles[row][col].draw(graphics, 101 - scrollX, 101 + scrollY);
                }
            }

            for (int col = 0; col < 40; col++) {
                if (zombies[row][col] != null) {
                    zombies[row][col].draw(graphics, 101 - scrollX, 101 + scrollY);
                }
            }
        }

        // In state 275 the held card is previewed inside the cursor cell: the clip is narrowed to
        // that 29 by 40 cell, then widened again to 447 by 320.
        if (this.inputState.currentScreen == 275) {
            HeroCard held = null;
            if (!heroBar) {
                if (queueCount > 0) {
                    held = cardSlots[cardQueue[selectedSlot][0]];
                }
            } else {
                held = cardSlots[selectedSlot];
            }

            if (held != null) {
                graphics.setClip(-scrollX + 101 + cursorCol * 29, scrollY + 101 + cursorRow * 40, 29, 40);
                held.drawWithMode(graphics, -scrollX + 101 + cursorCol * 29 + 3, scrollY + 101 + cursorRow * 40 + 3, (byte) 6);
                graphics.setClip(0, 0, 447, 320);
                selBoxAnim.draw(graphics, -scrollX + 101 + cursorCol * 29 + 14, scrollY + 101 + cursorRow * 40 + 20 + 1);
            }
        }

        // Mowers are drawn after the row contents, so they appear over zombies.
        if (mowers != null) {
            for (int row = 0; row < 5; row++) {
                if (mowers[row] != null) {
                    mowers[row].render(graphics, 101 - scrollX, 101 + scrollY);
                }
            }
        }

        GraphicsUtil.drawTiled(graphics, 101 - scrollX - 8, 320 - bottomImage.getHeight() + scrollY, 240, bottomImage.getHeight(), bottomImage, true);
        Effects.draw(graphics, 101 - scrollX, 101 + scrollY);
        ParticleSystem.draw(graphics, 101 - scrollX, 101 + scrollY);
        // Three fog layers, shifted 20 px right and 20 px down, overlap to thicken the fog.
        if (hasFog) {
            GraphicsUtil.drawTiled(graphics, fogX + 101 - scrollX, 101 + scrollY, 116, 200, fogImage, true);
            GraphicsUtil.drawTiled(graphics, fogX + 101 - scrollX + 20, 101 + scrollY, 116, 200, fogImage, true);
            GraphicsUtil.drawTiled(graphics, fogX + 101 - scrollX, 101 + scrollY + 20, 116, 200, fogImage, true);
        }

        if (this.inputState.currentScreen != 282 && this.inputState.currentScreen != 270) {
            HudPainter.drawProgressBar(graphics, 98, 77, 136, 100);
            if (!challengeMode) {
                for (int i = 0; i < flagWaves.length; i++) {
                    // Flags and the head move leftward from x 234 across 136 px in proportion to
                    // levelLength. With levelLength 4000, a flag at time 20 sits at 234 - 2000 *
                    // 136 / 4000 = 166.
                    int flagX = 234 - flagWaves[i] * 100 * 136 / levelLength;
                    GraphicsUtil.drawImage(graphics, flagImage, flagX, 74, 20);
                }

                GraphicsUtil.drawImage(graphics, flagImage, 98, 74, 20);
            }

            // The head reaches x 98, the left end of the bar, when progress equals levelLength.
            int headX = 234 - progress * 136 / levelLength;
            GraphicsUtil.drawImage(graphics, proImage, headX, 74, 24);
        }

        // The banner blinks 200 ms on and 200 ms off for its first 1600 ms. At bannerMs 250, 250 %
        // 400 = 250 is not below 200, so the banner is hidden.
        if (showBanner && (bannerMs > 1600 || bannerMs % 400 < 200)) {
            TextRenderer.drawText(graphics, bannerText, 120, 40, 17);
        }

        // The replace prompt, drawn while placingHero waits for a decision.
        if (placingHero) {
            HudPainter.drawBanner(graphics, 161);
            HudPainter.drawSoftKey(graphics, (byte) 2, (byte) 0);
            HudPainter.drawSoftKey(graphics, (byte) 3, (byte) 1);
        }

        switch (this.inputState.currentScreen) {
            case 264:
            case 274:
                GraphicsUtil.fillRect(graphics, 212, 304, 28, 16, 16438676);
                GraphicsUtil.drawRect(graphics, 212, 304, 28, 15, 12862008);
                TextRenderer.drawText(graphics, 175, 226, 318, 33);
                break;
            case 270:
                drawCgScreen(graphics);
                break;
            case 273:
                if (readyToStart && flashOn) {
                    HudPainter.drawIcon(graphics, 1, 120, 160, 3);
                }

                drawCardPanel(graphics);
                HudPainter.drawSoftKey(graphics, (byte) 0, (byte) 0);
                if (!readyToStart && selectedCount == PlayerData.maxCards && flashOn) {
                    TextRenderer.drawText(graphics, 158, 120, 290, 33);
                }
                break;
            case 275:
                if (!placingHero) {
                    GraphicsUtil.fillRect(graphics, 212, 304, 28, 16, 16438676);
                    GraphicsUtil.drawRect(graphics, 212, 304, 28, 15, 12862008);
                    TextRenderer.drawText(graphics, 174, 226, 318, 33);
                }
                break;
            case 276:
                if (letterShown) {
                    GraphicsUtil.drawImage(graphics, letterImage, 120, 160, 3);
                    break;
                }
                drawWinScreen(graphics);
                break;
            case 277:
                cgAnim.render(graphics);
                HudPainter.drawIcon(graphics, 2, 120, 160, 3);
                if (pulseOn) {
                    TextRenderer.drawText(graphics, 163, 120, 300, 3);
                }
                break;
            case 282: {
                GraphicsUtil.drawTiled(graphics, 0, 130, 240, 50, fadeImage, true);
                TextRenderer.drawText(graphics, 156, 120, 148, 33);
                if (challengeMode) {
                    HudPainter.drawNumber(graphics, PlayerData.stage + 1, 120, 160, 3, (byte) 3);
                    break;
                }
                // Adventure levels show as group and position: levelIndex 13 shows 2, then the
                // mark drawn for -1, then 4.
                int tens = PlayerData.levelIndex / 10;
                int ones = PlayerData.levelIndex % 10;
                HudPainter.drawNumber(graphics, tens + 1, 100, 160, 10, (byte) 3);
                HudPainter.drawNumber(graphics, -1, 120, 160, 3, (byte) 3);
                HudPainter.drawNumber(graphics, ones + 1, 140, 160, 6, (byte) 3);
                break;
            }
            case 291:
                drawWinBackground(graphics, true);
                HudPainter.drawBox(graphics, 0, 250, 240, 70);
                HudPainter.drawIcon(graphics, 0, 120, 160, 3);
                break;
            default:
                break;
        }

        drawOverlay(graphics);

        if (this.inputState.currentScreen == 265) {
            drawMenu(graphics);
        }

        // The offset added at the top of paint is removed here. After the seventh entry, shaking
        // ends.
        if (shaking) {
            scrollX -= shakeOffsets[shakeIndex][0];
            scrollY -= shakeOffsets[shakeIndex][1];
            shakeIndex++;
            if (shakeIndex > shakeOffsets.length - 1) {
                shaking = false;
            }
        }
    }

    /**
     * Shows the tutorial box with tutorialMsg and the card icon for HERO_CHUM, but only in
     * adventure mode with the tutorial enabled. On level 0 at step 2 it also outlines the top bar.
     */
    private void drawOverlay(Graphics graphics) {
        if (showingTutorial && PlayerData.tutorialEnabled && !challengeMode) {
            GraphicsUtil.drawTiled(graphics, 0, 210, 240, 120, fadeImage, true);
            HudPainter.drawHint(graphics, 60, 220, 180, 0, tutorialMsg);
            HeroCard tip;
            if ((tip = findHeroCard(HERO_CHUM)) != null) {
                tip.drawIcon(graphics, 16, 245);
            }

            if (PlayerData.levelIndex == 0 && tutorialStep == 2) {
                GraphicsUtil.drawRect(graphics, 0, 0, 239, 48, 16711680);
            }
        }
    }

    /**
     * A hero reward is shown only on cycle 0 with rewardHero set. This matches onStateEnter(276),
     * which unlocks the hero in that case and pays rewardCoins otherwise.
     */
    private void drawWinScreen(Graphics graphics) {
        drawWinBackground(graphics, false);
        GraphicsUtil.drawImage(graphics, awardTxtImage, 120, 50, 33);
        HudPainter.drawBox(graphics, 0, 250, 240, 70);
        if (rewardHero != -1 && PlayerData.cycle == 0) {
            anisAnim.draw(graphics, 120, 120);
            TextRenderer.drawText(graphics, 64 + Hero.getNameText(rewardHero), 120, 170, 33);
            HudPainter.drawHint(graphics, 10, 260, 220, 0, 64 + Hero.getHintText(rewardHero));
            return;
        }
        MenuScreen.coinAnim.draw(graphics, 120, 100);
        HudPainter.drawNumber(graphics, rewardCoins, 120, 120, 17, (byte) 2);
    }

    /**
     * hideTitle leaves out the award image; state 291 uses it for the plain background.
     */
    private void drawWinBackground(Graphics graphics, boolean hideTitle) {
        GraphicsUtil.drawImage(graphics, winImages[winFrame], 0, 0, 0);
        if (!hideTitle) {
            GraphicsUtil.drawImage(graphics, awardImage, 120, 100, 3);
        }
    }

    /**
     * Lays the panel out in rows of six. Hero card i sits at x panelLeft + 10 + (i % 6) * 24 and y
     * 77 + (i / 6) * 36, so card 7 is at panelLeft + 34, y 113. The selection box is drawn last,
     * at the position remembered for cursorIndex.
     */
    private void drawCardPanel(Graphics graphics) {
        int panelX = this.panelLeft;
        int rowY = 47;
        HudPainter.drawPicFrame(graphics, panelX, 47, 162, 217);
        TextRenderer.drawText(graphics, 19, panelX + 10, 57, 0);
        panelX += 10;
        rowY += 30;
        int selX = 0;
        int selY = 0;

        for (int i = 0; i < PlayerData.unlockedHeroes; i++) {
            heroCards[i].draw(graphics, panelX, rowY);
            if (inCardPanel && cursorIndex == i) {
                selX = panelX;
                selY = rowY;
                heroCards[cursorIndex].getHintText();
            }

            panelX += 24;
            if ((i + 1) % 6 == 0) {
                rowY += 36;
                panelX = this.panelLeft + 10;
            }
        }

        // The item row is fixed at y 221, whatever the number of hero rows.
        int itemY = 221;
        int itemX = this.panelLeft + 10;

        for (int i = 0; i < itemCards.length; i++) {
            if (PlayerData.unlockedSlots[i]) {
                itemCards[i].draw(graphics, itemX, itemY);
                if (inCardPanel && cursorIndex == i + 24) {
                    selX = itemX;
                    selY = itemY;
                }

                if ((i + 1) % 6 == 0) {
                    itemY += 36;
                    itemX = this.panelLeft + 10;
                }
            }

            // itemX advances for locked slots too, so each item keeps its own column.
            itemX += 24;
        }

        if (inCardPanel) {
            selBoxAnim.draw(graphics, selX + 11, selY + 17 + 1);
        }
    }

    /**
     * Advances the blink and selection animations, then handles the current state's keys and
     * timers and returns -1 or a state code. States 274 and 275 fall through to updateLevel when
     * nothing else returns, and its result is passed straight on.
     */
    public final short tick(long elapsed) {
        blinkTimer = (int) (blinkTimer + elapsed);
        if (blinkTimer > 250) {
            pulseOn = !pulseOn;
            blinkTimer = 0;
        }

        selBoxAnim.update(elapsed);
        switch (this.inputState.currentScreen) {
            case 264:
                // Key mask 1048576 opens the pause menu, both here and in state 274.
                if (inputState.isDown(1048576)) {
                    return openPauseMenu();
                }

                if (inputState.isDown(-1)) {
                    return 274;
                }
                break;
            case 265:
                MenuScreen.aniAnim.update(elapsed);
                // The selection wraps both ways: from 0 with six options, stepping up gives (0 + 6
                // - 1) % 6 = 5.
                if (inputState.isDown(8200)) {
                    pauseSelected = (pauseSelected + pauseOptions.length - 1) % pauseOptions.length;
                } else if (inputState.isDown(16896)) {
                    pauseSelected = (pauseSelected + 1) % pauseOptions.length;
                } else if (inputState.isDown(655424)) {
                    // Options 1 to 5 return their own state codes without restarting the music.
                    switch (pauseOptions[pauseSelected]) {
                        case 0:
                            if (nightMode) {
                                NavigationState.music.play(2, -1);
                            } else {
                                NavigationState.music.play(1, -1);
                            }
                            // Resuming restarts the music that openPauseMenu stopped and returns to
                            // the state saved in pausedState.
                            return pausedState;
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
                scriptMs += elapsed;
                // Once phase 0 has placed the board, the scripted heroes and zombies also run
                // through updateLevel.
                if (scriptSpawned) {
                    updateLevel(elapsed);
                }

                // Each scriptTable row fires once scriptMs passes its time in seconds, or at once
                // when key 2 is pressed. At most one row fires per tick.
                if (scriptMs <= scriptTable[scriptStep][0] * 1000 && !inputState.isDown(2)) {
                    // Between rows the dialog slides in. Phase 1 moves it from -196 by 10 px a
                    // tick to 0, which takes 20 ticks. Phase 2 moves it from 240 by 20 px a tick
                    // and clamps it at 44 on the 10th tick.
                    switch (scriptPhase) {
                        case 1:
                            if (dialogOffset < 0) {
                                dialogOffset += 10;
                                if (dialogOffset > 0) {
                                    dialogOffset = 0;
                                }
                            }
                            break;
                        case 2:
                            if (dialogOffset > 44) {
                                dialogOffset -= 20;
                                if (dialogOffset < 44) {
                                    dialogOffset = 44;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    scriptPhase = scriptTable[scriptStep][1];
                    switch (scriptPhase) {
                        case 0: {
                            // Phase 0 attaches each scripted hero to its cell and adds each
                            // scripted zombie to its row's pool.
                            for (int i = 0; i < scriptHeroTable.length; i++) {
                                byte type = scriptHeroTable[i][0];
                                byte row = scriptHeroTable[i][1];
                                byte col = scriptHeroTable[i][2];
                                Hero hero = new Hero(this, cells[row][col], type, row, col, cellX(col), cellY(row));
                                cells[row][col].attach(hero);
                            }

                            for (int i = 0; i < scriptZombieTable.length; i++) {
                                byte zombieType = scriptZombieTable[i][0];
                                byte zombieRow = scriptZombieTable[i][1];
                                byte zombieCol = scriptZombieTable[i][2];
                                Zombie zombie = new Zombie(this, zombieType, zombieRow, zombieCol);
                                if (zombieType == 11) {
                                    zombie.setPosition(cellX(zombieCol), cellY(zombieRow) - 80);
                                } else {
                                    zombie.setPosition(cellX(zombieCol), cellY(zombieRow));
                                }

                                addZombie(zombieRow, zombie);
                            }

                            scriptSpawned = true;
                            break;
                        }
                        case 1:
                            scriptHero = (byte) scriptTable[scriptStep][2];
                            scriptText = scriptTable[scriptStep][3];
                            dialogOffset = -196;
                            break;
                        case 2:
                            scriptText = scriptTable[scriptStep][2];
                            dialogOffset = 240;
                            break;
                        // Phase 3 returns before scriptStep++, so scriptStep stays on the last row
                        // until onStateEnter(270) resets it.
                        case 3:
                            PlayerData.levelIndex = 0;
                            if (PlayerData.cycle == 0) {
                                PlayerData.unlockedHeroes = 1;
                            }

                            cgAnim = null;
                            System.gc();
                            return 282;
                        default:
                            break;
                    }

                    scriptStep++;
                }

                return -1;
            case 273:
                // The markers keep animating while the panel is open.
                if (waveMarkers != null) {
                    for (int i = 0; i < waveMarkers.length; i++) {
                        waveMarkers[i].update(elapsed);
                    }
                }

                // While the panel tutorial is pending, only key mask 655424 at tutorialStep 1 is
                // read. It turns the whole tutorial off in PlayerData and unblocks the panel.
                if (!challengeMode && PlayerData.tutorialEnabled && pendingIntro) {
                    if (tutorialStep == 1 && inputState.isDown(655424)) {
                        PlayerData.tutorialEnabled = false;
                        pendingIntro = false;
                        showingTutorial = false;
                    }

                    return -1;
                }
                return updateCardPanel(elapsed);
            case 274:
                // While a tutorial message is up, keys only step the tutorial and the game does
                // not advance.
                if (showingTutorial) {
                    if (inputState.isDown(655424) && !challengeMode && PlayerData.tutorialEnabled) {
                        if (PlayerData.levelIndex == 0) {
                            if (tutorialStep == 1) {
                                tutorialStep = 2;
                                tutorialMsg = 190;
                            } else if (tutorialStep == 2) {
                                showingTutorial = false;
                            } else if (tutorialStep == 4) {
                                showingTutorial = false;
                            }
                        }

                        if (PlayerData.levelIndex == 1) {
                            if (tutorialStep == 1) {
                                tutorialStep = 2;
                                tutorialMsg = 195;
                            } else if (tutorialStep == 2) {
                                showingTutorial = false;
                            }
                        }

                        if (PlayerData.levelIndex == 2 && tutorialStep == 1) {
                            showingTutorial = false;
                        }
                    }

                    return -1;
                }

                if (inputState.isDown(1048576)) {
                    return openPauseMenu();
                }

                // selectedSlot wraps across the live cards: from 0 with six bar cards, stepping
                // left gives 5. With an empty queue it does not move.
                if (inputState.isDown(32800)) {
                    if (!heroBar) {
                        if (queueCount != 0) {
                            selectedSlot = (byte) ((selectedSlot + queueCount - 1) % queueCount);
                        }
                    } else {
                        selectedSlot = (byte) ((selectedSlot + slotCount - 1) % slotCount);
                    }
                } else if (inputState.isDown(65664)) {
                    if (!heroBar) {
                        if (queueCount != 0) {
                            selectedSlot = (byte) ((selectedSlot + 1) % queueCount);
                        }
                    } else {
                        selectedSlot = (byte) ((selectedSlot + 1) % slotCount);
                    }
                } else if (inputState.isDown(655424)) {
                    // On level 0 at step 2, the first selection goes straight to placement without
                    // the cost check, and the tutorial moves to step 3.
                    if (!challengeMode && PlayerData.tutorialEnabled && PlayerData.levelIndex == 0 && tutorialStep == 2) {
                        tutorialStep = 3;
                        showingTutorial = true;
                        tutorialMsg = 191;
                        return 275;
                    }

                    // getPrice() is the card's cost: it is compared with sun here and
                    // subtracted when the card is placed. A charging card shows banner 160; too
                    // little sun shows banner 159.
                    if (!heroBar) {
                        if (queueCount != 0) {
                            return 275;
                        }
                    } else if (cardSlots[selectedSlot].isCharging()) {
                        showBanner(160);
                    } else {
                        if (sun >= cardSlots[selectedSlot].getPrice()) {
                            return 275;
                        }
                        showBanner(159);
                    }
                }

                return updateLevel(elapsed);
            case 275:
                return updateBoard(elapsed);
            case 276:
                // Cycles the three win frames on every tick and animates either the reward hero or
                // the coin.
                winFrame = (winFrame + 1) % 3;
                if (rewardHero != -1 && PlayerData.cycle == 0) {
                    anisAnim.update(elapsed);
                } else {
                    MenuScreen.coinAnim.update(elapsed);
                }

                // onStateEnter(276) has already advanced levelIndex, so 10, 20 or 30 here means a
                // group of ten levels was just finished. That loads letter (levelIndex / 10 - 1),
                // for example letter1 at 20, and the state stays on 276 until the next key.
                if (inputState.isDown(-1)) {
                    if (letterShown) {
                        letterImage = null;
                        return 282;
                    }

                    if (!challengeMode) {
                        // Other adventure wins release the win images and go to 282; a completed
                        // cycle goes to 291 instead.
                        if (PlayerData.levelIndex != 10 && PlayerData.levelIndex != 20 && PlayerData.levelIndex != 30) {
                            if (!cycleCompleted) {
                                for (int i = 0; i < winImages.length; i++) {
                                    winImages[i] = null;
                                }

                                awardImage = null;
                                System.gc();
                                return 282;
                            }

                            return 291;
                        }

                        letterImage = EngineUtil.loadImage(new StringBuffer().append("letter").append(PlayerData.levelIndex / 10 - 1).append(".png").toString());
                        letterShown = true;
                        break;
                    }
                    return 282;
                }
                break;
            case 277:
                // The ending animation plays once. Either its end or key 2 leads to state 30.
                cgAnim.setLooping(false);
                cgAnim.update(elapsed);
                if (cgAnim.isFinished()) {
                    cgAnim = null;
                    return 30;
                }
                if (inputState.isDown(2)) {
                    cgAnim = null;
                    return 30;
                }
                break;
            case 282:
                if (waveMarkers != null) {
                    for (int i = 0; i < waveMarkers.length; i++) {
                        waveMarkers[i].update(elapsed);
                    }
                }

                introMs += elapsed;
                // The intro waits 2000 ms, then scrollStep becomes (introMs - 2000) / 300 until it
                // reaches 5; at 2900 ms it is 3.
                if (introMs > 2000L && scrollStep < 5) {
                    scrollStep = (int) ((introMs - 2000L) / 300L);
                }

                // scrollX stops at 207, and the card panel state follows.
                scrollX += scrollStep;
                if (scrollX >= 207) {
                    scrollX = 207;
                    return 273;
                }
                return -1;
            case 291:
                winFrame = (winFrame + 1) % 3;
                if (inputState.isDown(-1)) {
                    // sleepBriefly stops the music and frees the house image before state 3 is
                    // returned.
                    sleepBriefly();
                    return 3;
                }
                break;
            default:
                break;
        }

        return -1;
    }

    /**
     * Stops the music, remembers the current state for resume, and selects the first pause option.
     */
    private short openPauseMenu() {
        NavigationState.music.stop();
        pauseSelected = 0;
        pausedState = this.inputState.currentScreen;
        return 265;
    }

    /**
     * Runs the card panel. With readyToStart set, it slides the panel out and scrolls the lawn
     * into play. Otherwise it slides the panel in and handles cursor moves, picking, unpicking and
     * confirming.
     */
    private short updateCardPanel(long elapsed) {
        panelMs += elapsed;
        // flashOn is true during the first half of every second: at panelMs 1300, 1300 % 1000 =
        // 300, so it is on.
        if (panelMs % 1000L < 500L) {
            flashOn = true;
        } else {
            flashOn = false;
        }

        if (readyToStart) {
            // The panel leaves at 1 px per 5 ms and is gone after 810 ms. Then scrollX falls by 2
            // px a tick until it reaches 93, where state 274 begins.
            if (panelLeft > -162) {
                panelLeft = -(int) (panelMs / 5L);
            } else {
                if (scrollX <= 93) {
                    scrollX = 93;
                    return 274;
                }

                scrollX -= 2;
            }
        } else {
            // The panel enters at 1 px per 3 ms and reaches 0 after 486 ms; a value past 0 is
            // clamped on the next tick.
            if (panelLeft < 0) {
                panelLeft = -162 + (int) (panelMs / 3L);
            } else {
                panelLeft = 0;
            }

            for (int i = 0; i < heroCards.length; i++) {
                heroCards[i].tick(elapsed);
            }

            if (inputState.isDown(8200)) {
                if (inCardPanel) {
                    // Up steps one row of six. From the top row it wraps into the item row, and a
                    // locked or empty item spot sends it on upward to an unlocked hero. With 10
                    // unlocked heroes and item slot 2 locked, 2 becomes -4, then 26, then 20, 14
                    // and 8.
                    cursorIndex -= 6;
                    if (cursorIndex < 0) {
                        cursorIndex = 30 + cursorIndex;
                        if (cursorIndex >= 28 || !PlayerData.unlockedSlots[cursorIndex - 24]) {
                            do {
                                cursorIndex -= 6;
                            } while (cursorIndex >= PlayerData.unlockedHeroes);
                        }
                    }

                    while (cursorIndex >= PlayerData.unlockedHeroes && cursorIndex < 24) {
                        cursorIndex -= 6;
                    }
                } else {
                    laneCursor--;
                    if (laneCursor < 0) {
                        laneCursor = waveMarkers.length - 1;
                    }
                }
            } else if (inputState.isDown(16896)) {
                if (inCardPanel) {
                    // Down steps one row of six. Past the unlocked heroes it jumps to the item
                    // row, past a locked item spot it moves six more, and beyond 29 it wraps by
                    // 30. With 10 heroes and item slot 2 unlocked, 8 becomes 14, then 20, then 26.
                    cursorIndex += 6;
                    if (cursorIndex >= PlayerData.unlockedHeroes && cursorIndex < 24) {
                        while (cursorIndex < 24) {
                            cursorIndex += 6;
                        }
                    }

                    if (cursorIndex >= 24 && cursorIndex < 30 && (cursorIndex >= 28 || !PlayerData.unlockedSlots[cursorIndex - 24])) {
                        cursorIndex += 6;
                    }

                    if (cursorIndex >= 30) {
                        cursorIndex -= 30;
                    }
                } else {
                    laneCursor++;
                    if (laneCursor >= waveMarkers.length) {
                        laneCursor = 0;
                    }
                }
            } else if (inputState.isDown(32800)) {
                if (inCardPanel) {
                    // Left moves one column within a row, skipping locked items and wrapping to 27
                    // when it drops below 24. From column 0 it jumps five to the right: the start
                    // of the item row goes to the last unlocked item, and a row end beyond the
                    // unlocked heroes goes to the last unlocked hero.
                    if (cursorIndex % 6 != 0) {
                        cursorIndex--;
                        if (cursorIndex >= 24) {
                            while (!PlayerData.unlockedSlots[cursorIndex - 24]) {
                                cursorIndex--;
                                if (cursorIndex < 24) {
                                    cursorIndex = 27;
                                }
                            }
                        }
                    } else {
                        cursorIndex += 5;
                        if (cursorIndex >= 28) {
                            cursorIndex = 27;
                            while (!PlayerData.unlockedSlots[cursorIndex - 24]) {
                                cursorIndex--;
                            }
                        } else if (cursorIndex >= PlayerData.unlockedHeroes) {
                            cursorIndex = PlayerData.unlockedHeroes - 1;
                        }
                    }
                } else {
                    inCardPanel = true;
                }
            } else if (inputState.isDown(65664)) {
                if (inCardPanel) {
                    // Right stops at column 5, at the last unlocked hero and at 27. From those
                    // positions it leaves the panel, so up and down move laneCursor instead.
                    if (cursorIndex % 6 != 5 && cursorIndex != PlayerData.unlockedHeroes - 1 && cursorIndex != 27) {
                        cursorIndex++;
                        if (cursorIndex >= 24) {
                            // Scans forward for an unlocked item slot up to 27 and stops there. If
                            // none is unlocked, the cursor leaves the panel from 27.
                            do {
                                if (PlayerData.unlockedSlots[cursorIndex - 24]) {
                                    return -1;
                                }

                                cursorIndex++;
                            } while (cursorIndex != 28);

                            cursorIndex = 27;
                            inCardPanel = false;
                        }
                    } else {
                        inCardPanel = false;
                    }
                } else {
                    // Outside the panel, either left or right returns the cursor into it.
                    inCardPanel = true;
                }
            } else if (inputState.isDown(655424)) {
                if (inCardPanel) {
                    HeroCard picked;
                    if (cursorIndex < 24) {
                        picked = heroCards[cursorIndex];
                    } else {
                        picked = itemCards[cursorIndex - 24];
                    }

                    // Waiting cards cannot be picked. A free card is copied into the next bar
                    // slot, up to PlayerData.maxCards, and picking a chosen card again removes it
                    // from the bar.
                    if (!picked.isWaiting()) {
                        if (!picked.isReady()) {
                            if (selectedCount < PlayerData.maxCards) {
                                cardSlots[selectedCount++].copyFrom(picked);
                                picked.setReady(true);
                            }
                        } else {
                            picked.setReady(false);
                            int placed = 0;

                            // Removal closes the gap: with A, B and C chosen, unpicking B clears
                            // slot 1, copies C into slot 1 and clears slot 2, leaving two cards.
                            for (int i = 0; i < selectedCount; i++) {
                                if (placed == 0) {
                                    if (picked.isSameType(cardSlots[i])) {
                                        placed = 1;
                                        cardSlots[i].clear();
                                    }
                                } else {
                                    cardSlots[i - 1].copyFrom(cardSlots[i]);
                                    cardSlots[i].clear();
                                }
                            }

                            selectedCount--;
                        }
                    }
                }
            } else if (inputState.isDown(2) && selectedCount == PlayerData.maxCards) {
                // Key 2 confirms only when exactly maxCards are chosen. slotCount then fixes how
                // many bar slots the play keys cycle through.
                readyToStart = true;
                panelMs = 0L;
                slotCount = selectedCount;
            }
        }

        return -1;
    }

    /**
     * Handles the placement cursor in state 275: tutorial steps, the replace prompt, cursor moves,
     * and the select key, which applies a status or places a hero when the hero's category and the
     * cell's kind agree. A tick without a placement falls through to updateLevel.
     */
    private short updateBoard(long elapsed) {
        // While a tutorial message is up, a select press can dismiss it only on level 0 at step 3,
        // or on levels 1 and 2 at any step, where step 1 also moves to 2. Level 3 and above keep
        // the message.
        if (showingTutorial) {
            if (inputState.isDown(655424) && !challengeMode && PlayerData.tutorialEnabled) {
                if (PlayerData.levelIndex == 0) {
                    if (tutorialStep != 3) {
                        return -1;
                    }
                } else {
                    if (PlayerData.levelIndex > 2) {
                        return -1;
                    }
                    if (tutorialStep == 1) {
                        tutorialStep = 2;
                    }
                }

                showingTutorial = false;
            }

            return -1;
        }

        if (placingHero) {
            if (inputState.isDown(524288)) {
                // The confirmed card is the bar slot in heroBar mode, or else the queued card
                // under selectedSlot.
                HeroCard chosen = heroBar ? cardSlots[selectedSlot] : cardSlots[cardQueue[selectedSlot][0]];
                Hero newHero = new Hero(this, cells[cursorRow][cursorCol], chosen.getHeroType(), cursorRow, cursorCol, cursorCol * 29 + 14, cursorRow * 40 + 33);
                cells[cursorRow][cursorCol].attach(newHero);
                if (!heroBar) {
                    removeSelectedPlant();
                } else {
                    chosen.setCharging(true);
                }

                // Confirming charges the card's price, the same as a normal placement, although
                // the old occupant is replaced.
                sun -= chosen.getPrice();
                placingHero = false;
                return 274;
            }

            if (inputState.isDown(1048576)) {
                placingHero = false;
            }

            return -1;
        }

        // When no prompt is open, key mask 1048576 leaves placement and returns to state 274.
        if (inputState.isDown(1048576)) {
            return 274;
        }

        if (inputState.isDown(8200)) {
            // Adding 5 keeps the row non-negative, so from row 0 the cursor wraps to row 4.
            int row = (cursorRow - 1 + 5) % 5;
            // Outside challenge mode, moving onto a blocked row is refused and the cursor stays put.
            if (challengeMode || !LabelTable.isBlockedRow(PlayerData.levelIndex, row)) {
                cursorRow = row;
            }
        } else if (inputState.isDown(16896)) {
            int row = (cursorRow + 1) % 5;
            if (challengeMode || !LabelTable.isBlockedRow(PlayerData.levelIndex, row)) {
                cursorRow = row;
            }
        } else if (inputState.isDown(32800)) {
            if (limitedColumns) {
                // With limited columns the cursor wraps within 0 to 5: from column 0, (0 - 1 + 6)
                // % 6 = 5.
                cursorCol = (cursorCol - 1 + 6) % 6;
            } else {
                cursorCol = (cursorCol - 1 + 8) % 8;
            }
        } else if (inputState.isDown(65664)) {
            if (limitedColumns) {
                cursorCol = (cursorCol + 1) % 6;
            } else {
                cursorCol = (cursorCol + 1) % 8;
            }
        } else if (inputState.isDown(655424)) {
            if (!challengeMode && PlayerData.tutorialEnabled && PlayerData.levelIndex == 0 && tutorialStep == 3) {
                tutorialStep = 4;
                tutorialMsg = 192;
                showingTutorial = true;
            }

            // The card comes from the bar slot. In dropped-card mode it is the queue entry under
            // selectedSlot instead, and an empty queue gives no card.
            HeroCard picked = cardSlots[selectedSlot];
            if (!heroBar) {
                if (queueCount == 0) {
                    picked = null;
                } else {
                    picked = cardSlots[cardQueue[selectedSlot][0]];
                }
            }

            if (picked != null) {
                // Unit cards do not take a slot. Their type is applied as a status to the cell's
                // main hero when that hero accepts it, and otherwise banner 162 is shown.
                if (picked.isUnit()) {
                    Actor target = cells[cursorRow][cursorCol];
                    byte statusType = picked.getHeroType();
                    if (target.main != null && target.main.canApplyStatus(statusType)) {
                        target.main.applyStatus(statusType);
                        picked.setCharging(true);
                        return 274;
                    }

                    showBanner(162);
                    return 274;
                }

                Actor cell = cells[cursorRow][cursorCol];
                int ok;
                // The hero's category decides which cell kinds take it: 0 fits kinds 0 and 1, or
                // kinds 2 and 3 once a base hero is there; 1 fits kinds 0 and 1; 2 and 3 fit only
                // kind 1; 4 fits any; 5 and 6 fit kinds 2 and 3; 7 fits only kind 4.
                switch (Hero.getCategory(picked.getHeroType())) {
                    case 0:
                        if (cell.kind != 0 && cell.kind != 1) {
                            if ((cell.kind == 2 || cell.kind == 3) && cell.base != null) {
                                ok = 1;
                            } else {
                                ok = 0;
                            }
                        } else {
                            ok = 1;
                        }
                        break;
                    case 1:
                        if (cell.kind == 0 || cell.kind == 1) {
                            ok = 1;
                        } else {
                            ok = 0;
                        }
                        break;
                    case 2:
                    case 3:
                        if (cell.kind == 1) {
                            ok = 1;
                        } else {
                            ok = 0;
                        }
                        break;
                    case 4:
                        ok = 1;
                        break;
                    case 5:
                    case 6:
                        if (cell.kind == 2 || cell.kind == 3) {
                            ok = 1;
                        } else {
                            ok = 0;
                        }
                        break;
                    case 7:
                        if (cell.kind == 4) {
                            ok = 1;
                        } else {
                            ok = 0;
                        }
                        break;
                    default:
                        ok = 0;
                        break;
                }

                if (ok != 0) {
                    // In heroBar mode a card the player cannot afford is ignored, with no banner,
                    // and the state returns to 274.
                    if (!heroBar || sun >= picked.getPrice()) {
                        byte placeType = picked.getHeroType();
                        boolean blocked;
                        // Behavior 15 heroes go into the base slot and behavior 16 heroes into the
                        // overlay; every other hero needs the main slot to be free.
                        if (Hero.getBehavior(placeType) == 15) {
                            blocked = cell.base != null;
                        } else if (Hero.getBehavior(placeType) == 16) {
                            blocked = cell.overlay != null;
                        } else {
                            blocked = cell.main != null;
                        }

                        // An occupied slot opens the replace prompt instead of placing the hero.
                        if (blocked) {
                            placingHero = true;
                            return -1;
                        }

                        Hero newHero = new Hero(this, cells[cursorRow][cursorCol], picked.getHeroType(), cursorRow, cursorCol, cursorCol * 29 + 14, cursorRow * 40 + 33);
                        cells[cursorRow][cursorCol].attach(newHero);
                        if (!heroBar) {
                            removeSelectedPlant();
                        } else {
                            picked.setCharging(true);
                        }

                        sun -= picked.getPrice();
                    }

                    return 274;
                }

                showBanner(162);
                return 274;
            }
        }

        return updateLevel(elapsed);
    }

    /**
     * Starts showing the given text id. The timer restarts even when a banner is already up.
     */
    private void showBanner(int messageId) {
        showBanner = true;
        bannerText = messageId;
        bannerMs = 0;
    }

    /**
     * Advances one play tick: tutorial starts, banner, mowers, progress, lit cells, hero updates,
     * bullets, mower hits, zombie moves, card charging, spawns, card drops, effects and fog.
     * Returns 276 on a win, 277 when a zombie other than type 17 gets past x -14, and -1
     * otherwise.
     */
    private short updateLevel(long elapsed) {
        totalMs += elapsed;
        // With MenuScreen.cheatMode set, key mask 1024 wins at once and key mask 4 adds 1000 sun.
        if (MenuScreen.cheatMode && inputState.isDown(1024)) {
            return 276;
        }

        if (MenuScreen.cheatMode && inputState.isDown(4)) {
            addSun(1000);
        }

        // The money animation plays for 2000 ms after a coin drop and is then held at its first
        // frame.
        if (coinPopupMs > 0) {
            coinPopupMs = (int) (coinPopupMs - elapsed);
            moneyAnim.update(elapsed);
        } else {
            moneyAnim.restartSequence(0);
        }

        // Each of the first three levels opens its tutorial on the first tick, while tutorialStep
        // is still 0.
        if (!challengeMode && PlayerData.tutorialEnabled) {
            if (PlayerData.levelIndex == 0) {
                if (tutorialStep == 0) {
                    tutorialStep = 1;
                    showingTutorial = true;
                    tutorialMsg = 189;
                }
            } else if (PlayerData.levelIndex == 1) {
                if (tutorialStep == 0) {
                    tutorialStep = 1;
                    showingTutorial = true;
                    tutorialMsg = 194;
                }
            } else if (PlayerData.levelIndex == 2 && tutorialStep == 0) {
                tutorialStep = 1;
                showingTutorial = true;
                tutorialMsg = 196;
            }
        }

        // Nothing below runs while a tutorial message is up, so the game is paused behind it.
        if (showingTutorial) {
            return -1;
        }

        if ((bannerMs = (int) (bannerMs + elapsed)) > bannerDuration) {
            showBanner = false;
        }

        // Idle mowers are updated here; moving mowers are updated further down, together with
        // their hits on zombies.
        if (mowers != null) {
            for (int row = 0; row < 5; row++) {
                if (mowers[row] != null && !mowers[row].moving) {
                    mowers[row].update(elapsed);
                }
            }
        }

        progress = (int) (progress + elapsed);
        // lit is rebuilt from scratch on every tick, so a cell stays lit only while a charging
        // cell next to it exists.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                cells[row][col].lit = false;
            }
        }

        // cells around a charging plant are lit
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                Actor cell = cells[row][col];
                if (cell.main != null && cell.isCharging()) {
                    for (int r = row - 1; r <= row + 1; r++) {
                        for (int c = col - 1; c <= col + 1; c++) {
                            if (r >= 0 && r < 5 && c >= 0 && c < 8) {
                                cells[r][c].lit = true;
                            }
                        }
                    }
                }
            }
        }

        Hero.updateStatusAnims(elapsed);
        // Reaching the end wins only when no zombie is left. Otherwise progress holds at
        // levelLength until the last zombie is removed.
        if (progress >= levelLength) {
            progress = levelLength;
            if (zombieCount <= 0) {
                return 276;
            }
        }

        // Within a cell, base updates before main, and main before overlay.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                if (cells[row][col] != null) {
                    Actor cell = cells[row][col];
                    if (cell.base != null) {
                        cell.base.update(elapsed);
                    }

                    if (cell.main != null) {
                        cell.main.update(elapsed);
                    }

                    if (cell.overlay != null) {
                        cell.overlay.update(elapsed);
                    }
                }
            }
        }

        for (int row = 0; row < 5; row++) {
            for (int slot = 0; slot < 60; slot++) {
                if (projectiles[row][slot] != null) {
                    projectiles[row][slot].tick(elapsed);
                    // Bullets past x 333 are released and their slots freed.
                    if (projectiles[row][slot].getX() > 333) {
                        projectiles[row][slot].release();
                        projectiles[row][slot] = null;
                    } else {
                        // A bullet passing over a cell whose main hero is HERO_HUSA is upgraded.
                        Actor hitCell = cellAt(projectiles[row][slot].getX() / 29, row);
                        if (hitCell != null && hitCell.main != null && hitCell.main.getHeroType() == HERO_HUSA) {
                            projectiles[row][slot].upgrade();
                        }

                        Zombie target;
                        // A bullet hits only the nearest advancing zombie ahead of it, and only
                        // once their bounds overlap.
                        if ((target = findZombie(row, projectiles[row][slot].getX())) != null && target.canAdvance()
                                && EngineUtil.overlaps(projectiles[row][slot].getBounds(), target.getCenteredBounds())) {
                            projectiles[row][slot].hitTarget(target);
                            projectiles[row][slot].release();
                            projectiles[row][slot] = null;
                        }
                    }
                }
            }
        }

        if (mowers != null) {
            for (int row = 0; row < 5; row++) {
                // On each tick a moving mower deals 90 damage of type 0 to every zombie in its row
                // that it overlaps.
                if (mowers[row] != null && mowers[row].moving) {
                    mowers[row].update(elapsed);
                    for (int slot = 0; slot < 40; slot++) {
                        if (zombies[row][slot] != null && EngineUtil.overlaps(mowers[row].getBounds(), zombies[row][slot].getCenteredBounds())) {
                            zombies[row][slot].takeDamage(90, (byte) 0);
                        }
                    }
                }
            }
        }

        for (int row = 0; row < 5; row++) {
            for (int slot = 0; slot < 40; slot++) {
                if (zombies[row][slot] != null) {
                    zombies[row][slot].update(elapsed);
                    // Checked again because update can remove the zombie from its slot.
                    if (zombies[row][slot] != null) {
                        // The first zombie to pass x 0 launches the row's mower, and only while
                        // that mower is still armed.
                        if (zombies[row][slot].getX() < 0 && mowerArmed[row]) {
                            if (mowerArmed[row]) {
                                mowers[row].moving = true;
                            }
                            mowerArmed[row] = false;
                        }

                        // Passing x -14 ends the game with state 277, except for type 17, which is
                        // removed once it passes x -40.
                        if (zombies[row][slot].getX() < -14) {
                            if (zombies[row][slot].type != 17) {
                                return 277;
                            }

                            if (zombies[row][slot].getX() < -40) {
                                removeEnemy(zombies[row][slot]);
                            }
                        }
                    }
                }
            }
        }

        // Only the first maxCards bar slots charge.
        for (int i = 0; i < PlayerData.maxCards; i++) {
            cardSlots[i].tick(elapsed);
        }

        // Spawns every due row in order. With progress 1250, a row with time 12 (threshold 1200)
        // spawns and a row with time 13 waits. The loop stops at the first row not yet due, so
        // rows after it wait too.
        for (int spawn = nextSpawn; spawn < levelSpawns.length; spawn++) {
            int threshold = levelSpawns[spawn][0] * 100;
            if (progress <= threshold) {
                break;
            }

            short spawnRow = levelSpawns[spawn][2];
            // Column 8 puts a zombie at x 246, just past the last column's x of 217.
            int col = 8;
            byte spawnType;
            // Type 11 gets its column from EngineUtil.random(6) and enters 80 px above its row.
            if ((spawnType = (byte) levelSpawns[spawn][1]) == 11) {
                col = EngineUtil.random(6);
            }

            Zombie spawned;
            if (spawnType == 16) {
                // Type 16 is built as a Boss in column 6 and enters from y -140.
                col -= 2;
                spawned = new Boss(this, spawnType, spawnRow, col);
            } else {
                spawned = new Zombie(this, spawnType, spawnRow, col);
            }

            if (spawnType == 11) {
                spawned.setPosition(col * 29 + 14, spawnRow * 40 + 33 - 80);
            } else if (spawnType == 16) {
                spawned.setPosition(col * 29 + 14, -140);
            } else {
                spawned.setPosition(col * 29 + 14, spawnRow * 40 + 33);
            }

            addZombie(spawnRow, spawned);
            nextSpawn = spawn + 1;
        }

        // In dropped-card mode the arrow strip scrolls 1 px a tick and wraps by its own width.
        if (!heroBar) {
            arrowOffset--;
            if (arrowOffset <= -noresArrowImage.getWidth()) {
                arrowOffset += noresArrowImage.getWidth();
            }

            cardDropTimer = (int) (cardDropTimer + elapsed);
            if (cardDropTimer > 5000) {
                cardDropTimer = 0;
                // Every 5000 ms, while fewer than 10 cards are queued, a random type from the
                // level's drop group fills the first empty bar slot and enters the queue at x 6 +
                // 11 * 23 = 259.
                if (queueCount < 10) {
                    byte dropped = LabelTable.dropGroups[dropGroup][EngineUtil.random(LabelTable.dropGroups[dropGroup].length)];
                    for (int i = 0; i < cardSlots.length; i++) {
                        if (cardSlots[i].isEmpty()) {
                            cardSlots[i].setHero(dropped);
                            cardQueue[queueCount][0] = i;
                            cardQueue[queueCount][1] = 6 + 11 * 23;
                            break;
                        }
                    }

                    if (queueCount == 0) {
                        selectedSlot = 0;
                    }

                    queueCount++;
                }
            }

            // Queued cards slide left 1 px a tick to 6 + position * 23, so the third card comes to
            // rest at 52.
            for (int i = 0; i < queueCount; i++) {
                cardQueue[i][1]--;
                if (cardQueue[i][1] < 6 + i * 23) {
                    cardQueue[i][1] = 6 + i * 23;
                }
            }
        }

        Effects.update();
        ParticleSystem.update();
        if (hasFog) {
            // clearFog sets the timer to 30 s. While it runs, fogX moves right 5 px per tick
            // up to 232; afterwards it moves back 2 px per tick to 116.
            fogTimer = (int) (fogTimer - elapsed);
            if (fogTimer < 0) {
                fogCleared = false;
            }

            if (fogCleared) {
                if (fogX < 232) {
                    fogX += 5;
                }
            } else if (fogX > 116) {
                fogX -= 2;
            }
        }

        return -1;
    }

    /**
     * Clears the placed card and closes its gap in cardQueue. With three cards queued and
     * selectedSlot 2, the last entry goes, queueCount drops to 2, and selectedSlot moves back to
     * 1.
     */
    private void removeSelectedPlant() {
        if (queueCount > 0) {
            cardSlots[cardQueue[this.selectedSlot][0]].clear();

            for (int i = this.selectedSlot; i < queueCount - 1; i++) {
                cardQueue[i][0] = cardQueue[i + 1][0];
                cardQueue[i][1] = cardQueue[i + 1][1];
            }

            queueCount--;
            if (queueCount > 0 && this.selectedSlot >= queueCount) {
                this.selectedSlot = (byte) (queueCount - 1);
            }
        }
    }

    /**
     * Clears bullets, zombies, progress and the heroes in every cell, resets the bar slots and
     * panel card flags, and marks as waiting the cards the new terrain cannot use. It reads the
     * flags that loadLevel sets, so it runs after loadLevel.
     */
    private void resetBoard() {
        zombieCount = 0;
        progress = 0;
        nextSpawn = 0;

        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 60; col++) {
                projectiles[row][col] = null;
            }

            for (int col = 0; col < 40; col++) {
                zombies[row][col] = null;
            }
        }

        // Slots below maxCards are cleared for reuse; the rest are made empty.
        for (int slot = 0; slot < 10; slot++) {
            if (slot < PlayerData.maxCards) {
                cardSlots[slot].clear();
            } else {
                cardSlots[slot].makeEmpty();
            }
        }

        for (int slot = 0; slot < heroCards.length; slot++) {
            heroCards[slot].setReady(false);
            heroCards[slot].setWaiting(false);
            byte cardType = heroCards[slot].getHeroType();
            boolean available;
            switch (Hero.getCategory(cardType)) {
                case 0:
                case 1:
                case 4:
                    // Cards in categories 0, 1 and 4 are always available, except type 18, which
                    // needs fog or night. Categories 2 and 3 need night, 5 and 6 need water, and
                    // 7 needs stones. Unavailable cards are marked waiting, which blocks picking
                    // them and leaves them out of the automatic fill.
                    available = cardType != HERO_BEET || hasFog || nightMode;
                    break;
                case 2:
                case 3:
                    available = nightMode;
                    break;
                case 5:
                case 6:
                    available = hasWater;
                    break;
                case 7:
                    available = hasStones;
                    break;
                default:
                    available = false;
                    break;
            }

            if (!available) {
                heroCards[slot].setWaiting(true);
            }
        }

        for (int slot = 0; slot < itemCards.length; slot++) {
            itemCards[slot].setReady(false);
            itemCards[slot].setWaiting(false);
        }

        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                Actor cell = cells[row][col];
                cell.main = null;
                cell.overlay = null;
                cell.base = null;
                cell.done = false;
                cell.lit = false;
            }
        }

        // Later challenge stages keep the cursor and selected slot from the previous stage.
        if (!challengeMode || PlayerData.stage == 0) {
            cursorCol = 0;
            cursorRow = 2;
            selectedSlot = 0;
        }
    }

    /**
     * Scans the row from column 7 down, so of the idle cells overlapping the zombie, the rightmost
     * is returned; null when no idle cell overlaps it.
     */
    public final Actor findTarget(Zombie zombie, int row) {
        for (int col = 7; col >= 0; col--) {
            if (cells[row][col] != null && cells[row][col].isIdle() && EngineUtil.overlaps(cells[row][col].getBounds(), zombie.getBounds())) {
                return cells[row][col];
            }
        }

        return null;
    }

    /**
     * Returns null for coordinates off the grid, so callers can pass a column derived from an x
     * without checking it.
     */
    public final Actor cellAt(int col, int row) {
        if (col >= 0 && col <= 7 && row >= 0 && row <= 4) {
            return cells[row][col];
        }
        return null;
    }

    /**
     * Returns the advancing zombie in the row with the smallest x strictly greater than the given
     * x, or null if there is none.
     */
    public final Zombie findZombie(int row, int x) {
        Zombie nearest = null;

        for (int slot = 0; slot < 40; slot++) {
            if (zombies[row][slot] != null && zombies[row][slot].canAdvance() && zombies[row][slot].getX() > x
                    && (nearest == null || zombies[row][slot].getX() < nearest.getX())) {
                nearest = zombies[row][slot];
            }
        }

        return nearest;
    }

    /**
     * Looks span columns to the right, starting at the column of x, and returns the leftmost
     * zombie in an accepted state whose bounds meet that area. span is cut at the grid edge: x 180
     * is column 6, so a span of 3 becomes 2.
     */
    public final Zombie findTarget(int row, int x, int span) {
        Zombie found = null;
        int col;
        if ((col = x / 29) + span > 8) {
            span = 8 - col;
        }

        for (int slot = 0; slot < 40; slot++) {
            if (zombies[row][slot] != null && zombies[row][slot].canAdvance()) {
                Zombie candidate = zombies[row][slot];
                int[] bounds = candidate.getCenteredBounds();
                int stateOk;
                // Only zombies in states 0, 3, 4, 5, 6, 8 and 9 can be found here.
                switch (candidate.state) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        stateOk = 1;
                        break;
                    default:
                        stateOk = 0;
                        break;
                }

                if (stateOk != 0 && EngineUtil.intersects(bounds[0], bounds[1], bounds[2], bounds[3], col * 29, row * 40, span * 29, 40)
                        && (found == null || found.getX() > candidate.getX())) {
                    found = candidate;
                }
            }
        }

        return found;
    }

    /**
     * Returns the first advancing zombie, in slot order, whose bounds meet the cell's 29 by 40
     * box; it is not necessarily the nearest one.
     */
    public final Zombie findZombieAt(int row, int col) {
        for (int slot = 0; slot < 40; slot++) {
            Zombie candidate;
            int[] bounds;
            if (zombies[row][slot] != null && zombies[row][slot].canAdvance()
                    && EngineUtil.intersects((bounds = (candidate = zombies[row][slot]).getCenteredBounds())[0], bounds[1], bounds[2], bounds[3], col * 29, row * 40, 29, 40)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Takes a bullet from Bullet.obtain aimed at the target's current x and stores it in the first
     * free slot of the row.
     */
    public final void spawnBullet(Hero hero, int row, Zombie target, byte type, int x, int y) {
        Bullet bullet;
        if ((bullet = Bullet.obtain(this, hero, type, x, y, target.getX())) != null) {
            for (int slot = 0; slot < 60; slot++) {
                if (projectiles[row][slot] == null) {
                    projectiles[row][slot] = bullet;
                    return;
                }
            }
        }
    }

    /**
     * Searches only the pool of the row the zombie reports, and decrements zombieCount only when
     * it finds the zombie there.
     */
    public final void removeEnemy(Zombie zombie) {
        int lane = zombie.getRow();
        for (int slot = 0; slot < 40; slot++) {
            if (zombies[lane][slot] == zombie) {
                zombies[lane][slot] = null;
                zombieCount--;
                return;
            }
        }
    }

    /**
     * Searches the hero's lane for the first cell holding it in any of the three slots and clears
     * that slot. Clearing main also resets done.
     */
    public final void removeHero(Hero hero) {
        int lane = hero.getLane();

        for (int col = 0; col < 8; col++) {
            Actor cell = cells[lane][col];
            boolean handled;
            if (cell.main == hero) {
                cell.main = null;
                cell.done = false;
                handled = true;
            } else if (cell.overlay == hero) {
                cell.overlay = null;
                handled = true;
            } else if (cell.base == hero) {
                cell.base = null;
                handled = true;
            } else {
                handled = false;
            }

            if (handled) {
                break;
            }
        }
    }

    /**
     * Damages the 3 by 3 block of cells centred on (row, col); damageCell drops any part that
     * falls off the grid.
     */
    public final void damageArea(int row, int col, short damage) {
        damageCell(row - 1, col - 1, damage);
        damageCell(row - 1, col, damage);
        damageCell(row - 1, col + 1, damage);
        damageCell(row, col - 1, damage);
        damageCell(row, col, damage);
        damageCell(row, col + 1, damage);
        damageCell(row + 1, col - 1, damage);
        damageCell(row + 1, col, damage);
        damageCell(row + 1, col + 1, damage);
    }

    private void damageCell(int row, int col, short damage) {
        if (row >= 0 && row <= 4 && col >= 0 && col <= 7) {
            cells[row][col].applyDamage(damage);
        }
    }

    /**
     * Damages every zombie in the row whose bounds meet one cell's box, including zombies that
     * cannot advance.
     */
    public final void slowCells(int row, int col, int amount, byte type) {
        if (row >= 0 && row <= 4 && col >= 0 && col <= 7) {
            for (int slot = 0; slot < 40; slot++) {
                Zombie candidate;
                int[] bounds;
                if (zombies[row][slot] != null
                        && EngineUtil.intersects((bounds = (candidate = zombies[row][slot]).getCenteredBounds())[0], bounds[1], bounds[2], bounds[3], col * 29, row * 40, 29, 40)) {
                    candidate.takeDamage(amount, type);
                }
            }
        }
    }

    /**
     * Damages every zombie in the row that meets the span of columns, after clamping the span to 0
     * to 7. A reversed range does nothing.
     */
    public final void spawnBlast(int row, int fromCol, int toCol, int amount, byte type) {
        if (row >= 0 && row <= 4 && fromCol <= toCol) {
            if (fromCol < 0) {
                fromCol = 0;
            }

            if (toCol > 7) {
                toCol = 7;
            }

            for (int slot = 0; slot < 40; slot++) {
                Zombie candidate;
                int[] bounds;
                if (zombies[row][slot] != null
                        && EngineUtil.intersects((bounds = (candidate = zombies[row][slot]).getCenteredBounds())[0], bounds[1], bounds[2], bounds[3], fromCol * 29, row * 40, (toCol - fromCol + 1) * 29, 40)) {
                    candidate.takeDamage(amount, type);
                }
            }
        }
    }

    /**
     * Hits a plus shape around the column of x: one cell above, three cells across the row, and
     * one cell below. At x 100, column 3, that is (row - 1, 3), (row, 2 to 4) and (row + 1, 3).
     */
    public final void onHit(int row, int x, short amount, byte type) {
        int colIdx = x / 29;
        slowCells(row - 1, colIdx, amount, type);
        spawnBlast(row, colIdx - 1, colIdx + 1, amount, type);
        slowCells(row + 1, colIdx, amount, type);
    }

    /**
     * Column index for a lawn x: x 100 gives 3.
     */
    public static int columnOf(int x) {
        return x / 29;
    }

    /**
     * Moves the zombie one row up or down into a row of the same lane type and makes it walk one
     * column to the left. Row 0 can only go down and row 4 only up. A middle row picks a side at
     * random and tries the other side when the types differ.
     */
    public final void grabZombie(Zombie zombie) {
        int currentRow;
        int nextRow;
        if ((currentRow = zombie.getRow()) == 0) {
            nextRow = currentRow + 1;
        } else if (currentRow == 4) {
            nextRow = currentRow - 1;
        } else if (EngineUtil.random(2) == 0) {
            nextRow = currentRow + 1;
            if (laneTypes[nextRow] != laneTypes[currentRow]) {
                nextRow = currentRow - 1;
            }
        } else {
            nextRow = currentRow - 1;
            if (laneTypes[nextRow] != laneTypes[currentRow]) {
                nextRow = currentRow + 1;
            }
        }

        // If the chosen side still differs in type, the zombie stays in its row and only walks
        // left.
        if (laneTypes[nextRow] != laneTypes[currentRow]) {
            nextRow = currentRow;
        }

        if (nextRow != currentRow) {
            // removeEnemy finds the zombie by getRow(), so it has to run while the zombie still
            // reports its old row. setRow comes after it.
            removeEnemy(zombie);
        }

        // Whether or not the row changes, the zombie walks 29 px left toward its row's y.
        int newX = zombie.getX() - 29;
        zombie.walkTo(newX, nextRow * 40 + 33);
        if (nextRow != currentRow) {
            zombie.setRow(nextRow);
            addZombie(nextRow, zombie);
        }
    }

    /**
     * Moves the zombie between row pools only when the row actually changes, removing it under the
     * old row before setRow.
     */
    public final void moveToRow(Zombie zombie, int row) {
        int currentRow = zombie.getRow();
        if (row != currentRow) {
            removeEnemy(zombie);
        }

        if (row != currentRow) {
            zombie.setRow(row);
            addZombie(row, zombie);
        }
    }

    /**
     * Puts the zombie in the first free slot of the row and counts it. A zombie is in a pool only
     * after this call.
     */
    private void addZombie(int row, Zombie zombie) {
        for (int slot = 0; slot < 40; slot++) {
            if (zombies[row][slot] == null) {
                zombies[row][slot] = zombie;
                zombieCount++;
                return;
            }
        }
    }

    /**
     * Prepares the state being entered: the scripted scene (270), the card panel (273), the state
     * for a cleared level (276), the state for a zombie getting through (277), and the level intro
     * (282).
     */
    public final void onStateEnter(short state) {
        switch (state) {
            // The scripted scene runs on level 20's terrain and lane layout, with the camera
            // already at 93.
            case 270:
                NavigationState.music.play(1, -1);
                PlayerData.levelIndex = 20;
                scriptMs = 0L;
                scriptStep = 0;
                scrollX = 93;
                loadLevel();
                resetBoard();
                return;
            // Counts the usable cards: unlocked heroes not marked waiting, plus the unlocked slots
            // among the first four items.
            case 273: {
                int readyCount = 0;

                for (int slot = 0; slot < PlayerData.unlockedHeroes; slot++) {
                    if (!heroCards[slot].isWaiting()) {
                        readyCount++;
                    }
                }

                for (int slot = 0; slot < 4; slot++) {
                    if (PlayerData.unlockedSlots[slot]) {
                        readyCount++;
                    }
                }

                int available = readyCount;
                // In heroBar mode, more usable cards than bar slots opens the panel for choosing,
                // with its tutorial on adventure levels. Otherwise, in heroBar mode, every usable
                // card goes straight into the bar.
                if (heroBar && PlayerData.maxCards < available) {
                    readyToStart = false;
                    panelLeft = -162;
                    if (!challengeMode && PlayerData.tutorialEnabled) {
                        tutorialStep = 1;
                        tutorialMsg = 197;
                        showingTutorial = true;
                        pendingIntro = true;
                    }
                } else {
                    readyToStart = true;
                    if (heroBar) {
                        // every available card fits, so fill the slots with them in panel order
                        for (int slot = 0; slot < PlayerData.maxCards && slot < available; slot++) {
                            HeroCard source = null;
                            int seen = 0;
                            // Slot n takes the n-th usable card, heroes before items: if hero 1 is
                            // waiting, slot 1 gets hero 2.
                            for (int scan = 0; source == null && scan < PlayerData.unlockedHeroes; scan++) {
                                if (!heroCards[scan].isWaiting()) {
                                    if (seen == slot) {
                                        source = heroCards[scan];
                                    } else {
                                        seen++;
                                    }
                                }
                            }

                            for (int extra = 0; source == null && extra < HeroData.cardTable.length; extra++) {
                                if (PlayerData.unlockedSlots[extra]) {
                                    if (seen == slot) {
                                        source = itemCards[extra];
                                    } else {
                                        seen++;
                                    }
                                }
                            }

                            cardSlots[slot].copyFrom(source);
                        }
                    }

                    // On this branch the usable cards all fit, so slotCount is their count.
                    slotCount = available;
                }

                panelMs = 0L;
                selectedCount = 0;
                cursorIndex = 0;
                laneCursor = 0;
                inCardPanel = true;
                return;
            }
            case 276:
                // Loads the three win frames and the award title for the win screen.
                for (int i = 0; i < winImages.length; i++) {
                    winImages[i] = EngineUtil.loadImage(new StringBuffer().append("win").append(i).append(".png").toString());
                }

                awardImage = EngineUtil.loadImage("award.png");
                // On cycle 0 a reward hero is unlocked and animated; on later cycles the level
                // pays rewardCoins instead.
                if (rewardHero != -1 && PlayerData.cycle == 0) {
                    anisAnim.setSequence(Hero.getIdleFrame(rewardHero));
                }

                if (rewardHero != -1 && PlayerData.cycle == 0) {
                    PlayerData.unlockHero(rewardHero);
                } else {
                    PlayerData.coins += rewardCoins;
                }

                // Challenge wins advance the stage and save the board for the next stage. The last
                // adventure level wraps to level 0 of the next cycle, and other levels advance by
                // one.
                if (challengeMode) {
                    PlayerData.stage++;
                    saveProgress();
                } else if (PlayerData.levelIndex >= HeroData.levelCount - 1) {
                    cycleCompleted = true;
                    PlayerData.cycle++;
                    PlayerData.levelIndex = 0;
                } else {
                    PlayerData.levelIndex++;
                    cycleCompleted = false;
                }

                PlayerData.save();
                return;
            case 277:
                NavigationState.music.stop();
                // An animation left from the script screen is reused.
                if (cgAnim == null) {
                    cgAnim = new Animation("/cg/cg.dat", "/cg/cg.png");
                    cgAnim.setLooping(true);
                    cgAnim.setPosition(120, 160);
                    cgAnim.setLooping(false);
                }

                // A challenge run ends here: a better stage is recorded and newRecord is set, then
                // the stage and the saved board are reset.
                if (challengeMode) {
                    if (PlayerData.stage > PlayerData.bestStage) {
                        PlayerData.bestStage = PlayerData.stage;
                        newRecord = true;
                    }

                    PlayerData.stage = 0;
                    PlayerData.savedLayout = null;
                }

                PlayerData.save();
                break;
            // Starts the level intro with the camera at 0.
            case 282:
                introMs = 0L;
                scrollX = 0;
                scrollStep = 0;
                // loadLevel must run before resetBoard. resetBoard reads nightMode, hasWater,
                // hasStones and hasFog, and loadLevel sets those for the new level.
                loadLevel();
                resetBoard();
                // From challenge stage 1 on, the saved sun and heroes replace the fresh board.
                if (challengeMode && PlayerData.stage > 0) {
                    sun = PlayerData.savedSun;
                    if (PlayerData.savedLayout != null) {
                        for (int i = 0; i < PlayerData.savedLayout.length; i++) {
                            byte type = (byte) PlayerData.savedLayout[i][0];
                            byte row = (byte) PlayerData.savedLayout[i][1];
                            byte col = (byte) PlayerData.savedLayout[i][2];
                            short health = PlayerData.savedLayout[i][3];
                            byte statusFlags = (byte) PlayerData.savedLayout[i][4];
                            Hero restored = new Hero(this, cells[row][col], type, row, col, col * 29 + 14, row * 40 + 33);
                            restored.setHealth(health);

                            // Bits 0 to 3 of the saved flags are reapplied one by one, so flags 5
                            // apply statuses 1 and 4.
                            for (int bit = 0; bit < 4; bit++) {
                                if ((statusFlags & 1 << bit) != 0) {
                                    restored.applyStatus((byte) (1 << bit));
                                }
                            }

                            cells[row][col].attach(restored);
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
     * Caps sun at 9999, so adding 1000 at 9500 ends at 9999.
     */
    public final void addSun(int amount) {
        sun += amount;
        if (sun > 9999) {
            sun = 9999;
        }
    }

    /**
     * Lawn x of a column: column 3 gives 101.
     */
    private static int cellX(int col) {
        return col * 29 + 14;
    }

    /**
     * Lawn y of a row: row 2 gives 113.
     */
    public static int cellY(int row) {
        return row * 40 + 33;
    }

    /**
     * Adds a Zombie of the given type to the row at x 7 * 29 + 14 = 217, constructed with column
     * 0.
     */
    public final void spawnBullet(byte type, int row, int column) {
        Zombie zombie = new Zombie(this, type, row, 0);
        zombie.setPosition(7 * 29 + 14, row * 40 + 33);
        addZombie(row, zombie);
    }

    /**
     * Adds type 13 zombies around x in a plus shape: 29 px left and right in the same row, and at
     * x in the rows above and below. Those two exist only where the row is on the grid and,
     * outside challenge mode, is neither water nor blocked. Each one plays animation baseFrame + 3
     * with the flag false.
     */
    public final void spawnAdjacentDecoys(int row, int x) {
        Zombie decoy = new Zombie(this, (byte) 13, row, 0);
        decoy.setPosition(x + 29, row * 40 + 33);
        decoy.playAnimation(decoy.baseFrame + 3, false);
        addZombie(row, decoy);
        Zombie decoyB = new Zombie(this, (byte) 13, row, 0);
        decoyB.setPosition(x - 29, row * 40 + 33);
        decoyB.playAnimation(decoyB.baseFrame + 3, false);
        addZombie(row, decoyB);
        if (row > 0 && (challengeMode || !LabelTable.isWaterRow(PlayerData.levelIndex, row - 1) && !LabelTable.isBlockedRow(PlayerData.levelIndex, row - 1))) {
            Zombie decoyUp = new Zombie(this, (byte) 13, row - 1, 0);
            decoyUp.setPosition(x, (row - 1) * 40 + 33);
            decoyUp.playAnimation(decoyUp.baseFrame + 3, false);
            addZombie(row - 1, decoyUp);
        }

        if (row < 4 && (challengeMode || !LabelTable.isWaterRow(PlayerData.levelIndex, row + 1) && !LabelTable.isBlockedRow(PlayerData.levelIndex, row + 1))) {
            Zombie decoyDown = new Zombie(this, (byte) 13, row + 1, 0);
            decoyDown.setPosition(x, (row + 1) * 40 + 33);
            decoyDown.playAnimation(decoyDown.baseFrame + 3, false);
            addZombie(row + 1, decoyDown);
        }
    }

    /**
     * Sets the cell's kind to 1, which decides the hero categories updateBoard accepts there from
     * then on.
     */
    public final void markCell(int row, int col) {
        cells[row][col].kind = 1;
    }

    /**
     * True when a type 11 zombie is in the 3 by 3 block of rows and columns around (row,
     * targetCol).
     */
    public final boolean hasNearbyZombie(int row, int targetCol) {
        for (int lane = row - 1; lane <= row + 1; lane++) {
            if (lane >= 0 && lane <= 4) {
                for (int slot = 0; slot < 40; slot++) {
                    int foundCol;
                    if (zombies[lane][slot] != null && zombies[lane][slot].type == 11
                            && (foundCol = zombies[lane][slot].getCol()) >= targetCol - 1 && foundCol <= targetCol + 1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Dims the screen, draws the box and lists the options 20 px apart from pauseY. The selected
     * option is styled and gets the arrow animation 10 px left of its text.
     */
    private void drawMenu(Graphics graphics) {
        GraphicsUtil.drawTiled(graphics, 0, 0, 240, 320, fadeImage, true);
        HudPainter.drawBox(graphics, 50, 100, 140, 140);

        for (int i = 0; i < pauseOptions.length; i++) {
            if (i == pauseSelected) {
                TextRenderer.drawTextStyled(graphics, pauseOptionText(pauseOptions[i]), 120, pauseY + i * 20, 3, 1);
                MenuScreen.aniAnim.draw(graphics, 120 - (TextRenderer.textWidth(pauseOptionText(pauseOptions[i])) >> 1) - 10, pauseY + 10 + i * 20);
            } else {
                TextRenderer.drawText(graphics, pauseOptionText(pauseOptions[i]), 120, pauseY + i * 20, 3);
            }
        }

        HudPainter.drawSoftKey(graphics, (byte) 0, (byte) 0);
    }

    /**
     * Maps a pause action code to its text id; unknown codes give -1.
     */
    private static int pauseOptionText(int option) {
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
     * Pushes the fog back for 30000 ms; updateLevel moves it from there.
     */
    public final void clearFog() {
        fogCleared = true;
        fogTimer = 30000;
    }

    /**
     * When EngineUtil.random(10) returns 0, adds coins and starts the HUD count-up and the money
     * animation. It never pays during the script (state 270).
     */
    public final void dropCoins(int x, int y) {
        if (this.inputState.currentScreen == 270) {
            return;
        }

        if (EngineUtil.random(10) == 0) {
            int gain = 0;
            // Challenge pays by tens of stages: stage 12 gives (12 / 10 + 1) * 100 = 200.
            // Adventure pays 5, 10, 75 or 300, depending on the group of ten levels.
            if (challengeMode) {
                gain = (PlayerData.stage / 10 + 1) * 100;
            } else if (PlayerData.levelIndex < 10) {
                gain += 5;
            } else if (PlayerData.levelIndex < 20) {
                gain += 10;
            } else if (PlayerData.levelIndex < 30) {
                gain += 75;
            } else {
                gain += 300;
            }

            PlayerData.coins += gain;
            ParticleSystem.spawn(gain, x, y);
            lastCoinGain = gain;
            coinPopupTimer = coinPopupDuration;
            coinPopupMs = 2000;
        }
    }

    /**
     * Draws the script screen: the background animation until the board is spawned, then either
     * the phase 1 dialog at the top with the speaker's card icon, or the phase 2 dialog at the
     * bottom with the head image. Images load on first use.
     */
    private void drawCgScreen(Graphics graphics) {
        if (cgAnim == null) {
            cgAnim = new Animation("/cg/cg.dat", "/cg/cg.png");
            cgAnim.setLooping(true);
            cgAnim.setPosition(120, 160);
        }

        if (headImage == null) {
            headImage = EngineUtil.loadImage("cg/head.png");
        }

        if (!scriptSpawned) {
            cgAnim.render(graphics);
        }

        switch (scriptPhase) {
            case 1: {
                HudPainter.drawBox(graphics, 0 + dialogOffset, 30, 196, 110);
                HudPainter.drawHint(graphics, 60 + dialogOffset, 50, 120, 0, scriptText);
                HeroCard speaker;
                if ((speaker = findHeroCard(scriptHero)) != null) {
                    speaker.drawIcon(graphics, 15 + dialogOffset, 60);
                }
                break;
            }
            case 2:
                HudPainter.drawBox(graphics, 0 + dialogOffset, 210, 196, 110);
                HudPainter.drawHint(graphics, 20 + dialogOffset, 230, 120, 0, scriptText);
                if (dialogOffset <= 44) {
                    // The head appears once the box has slid to 44, bobbing between y 30 and 33
                    // with scriptMs.
                    GraphicsUtil.drawImage(graphics, headImage, 240, (int) (30L + scriptMs % 4L), 24);
                }
                break;
            default:
                break;
        }

        if (pulseOn) {
            TextRenderer.drawText(graphics, 163, 120, 300, 3);
        }
    }

    /**
     * Returns the heroCards entry whose heroTable type matches, or null when no row has that type.
     */
    private static HeroCard findHeroCard(byte type) {
        for (int slot = 0; slot < HeroData.heroTable.length; slot++) {
            if (type == HeroData.heroTable[slot][0]) {
                return heroCards[slot];
            }
        }

        return null;
    }

    /**
     * First counts the occupied slots to size the array, then writes {type, row, col, health,
     * statusFlags} per hero. Top entries leave column 4 at 0, so they are restored with no status.
     */
    private void saveProgress() {
        // Counts first, so the saved array has exactly one row per hero on the board.
        PlayerData.savedSun = sun;
        PlayerData.savedLayout = null;
        int count = 0;

        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                Actor cell = cells[row][col];
                int added = 0;
                if (cell.main != null) {
                    added++;
                }

                if (cell.overlay != null) {
                    added++;
                }

                if (cell.base != null) {
                    added++;
                }

                count += added;
            }
        }

        PlayerData.savedLayout = new short[count][5];
        int index = 0;

        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 8; col++) {
                Actor cell = cells[row][col];
                Hero plant;
                if ((plant = cell.main) != null) {
                    PlayerData.savedLayout[index][0] = plant.getHeroType();
                    PlayerData.savedLayout[index][1] = (byte) row;
                    PlayerData.savedLayout[index][2] = (byte) col;
                    PlayerData.savedLayout[index][3] = (short) plant.getHealth();
                    PlayerData.savedLayout[index][4] = (byte) plant.getStatusFlags();
                    index++;
                }

                Hero top;
                if ((top = cell.overlay) != null) {
                    PlayerData.savedLayout[index][0] = top.getHeroType();
                    PlayerData.savedLayout[index][1] = (byte) row;
                    PlayerData.savedLayout[index][2] = (byte) col;
                    PlayerData.savedLayout[index][3] = (short) top.getHealth();
                    index++;
                }

                Hero base;
                if ((base = cell.base) != null) {
                    PlayerData.savedLayout[index][0] = base.getHeroType();
                    PlayerData.savedLayout[index][1] = (byte) row;
                    PlayerData.savedLayout[index][2] = (byte) col;
                    PlayerData.savedLayout[index][3] = (short) base.getHealth();
                    PlayerData.savedLayout[index][4] = (byte) base.getStatusFlags();
                    index++;
                }
            }
        }
    }

    /**
     * Stops the music, drops the static house image, calls System.gc and sleeps 200 ms. An
     * interrupt simply ends the sleep early.
     */
    public static void sleepBriefly() {
        NavigationState.music.stop();
        houseImage = null;
        System.gc();

        try {
            Thread.sleep(200L);
        } catch (InterruptedException ignored) {
        }
    }
}

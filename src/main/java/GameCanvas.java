/*
 * Runs a vertically scrolling shooter on a Nokia full-screen canvas, keeping nearly all state in
 * static fields that the Renderer class also reads and writes. The constructor starts a worker
 * thread whose run loop loads sounds, calls initGame, then repaints at frameRate and calls
 * loadLevel whenever needsReload is set. updateGame is the per-frame step: it consumes cheat keys,
 * advances the scroll, fires due rows of eventTable and then runs one updater per sprite pool.
 * Sprites are preallocated in registry pools chosen by kind % 100, taken and returned through
 * acquireSprite and removeSprite, and listed for drawing by depth in activeSprites.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The single instance supplies the canvas callbacks, the worker thread and resource reading.
 * Everything the game updates lives in static fields, so updaters, spawn helpers and Renderer all
 * share one copy and need no instance reference.
 */
class GameCanvas extends FullCanvas implements Runnable {

    /* ---------- global/state variables ---------- */

    static boolean debugFlag = false;
    /**
     * Flipped by cheat input when the key with bit 16 (code -6 in keyMask) is held.
     */
    static boolean debugOverlay = false;
    /**
     * Cheat toggle on bit 16384, which keyMask gives to KEY_NUM7. While it is set, state 4 in
     * updatePlayer skips the life decrement, so the ship respawns without end.
     */
    static boolean invincible = false;
    /**
     * Gates the two-step cheat input in updateGame. While it is set, a bomb press that includes
     * the star bit 262144 is ignored, because that key arms cheat input instead.
     */
    static boolean cheatsEnabled = false;
    /**
     * While set, holding the star key (bit 262144) forces player.state to 2 every frame, which
     * flies the ship off the top and advances the level.
     */
    static boolean skipLevelEnabled = false;
    /**
     * Armed by a frame with the star key down. The next updateGame call consumes one held key as a
     * cheat and returns before any scrolling or sprite update.
     */
    static boolean cheatInputActive = false;
    /**
     * Set together with gameState 3 wherever a pool, depth list, child list, image or level load
     * fails; the text names the failing step.
     */
    static String errorMessage = "";
    /**
     * After loadLevel this holds the background image number as text, with " is null" appended
     * when that image slot is empty; an image load failure in loadImage stores the image number
     * here.
     */
    static String status = "";
    /**
     * Vertical offset that drawImageAt adds to both clip and destination while gameState is 5.
     */
    static int scrollOffset;
    static int menuTop;
    static int menuFrame;
    // key masks, one entry per control scheme
    static final int[] upMask = {1, 513, 513};
    static final int[] downMask = {2, 32770, 32770};
    static final int[] leftMask = {4, 2052, 2052};
    static final int[] rightMask = {8, 8200, 8200};
    /**
     * bombMask[0] = 786432 = 262144 | 524288 covers star and pound. Scheme 1 is 131072 | 16
     * (KEY_NUM0 and code -6), and scheme 2 is 16384 | 16 (KEY_NUM7 and code -6).
     */
    static final int[] bombMask = {786432, 131088, 16400};
    /**
     * fireMask[0] = 261888 sets bits 8 to 17, which are all ten digit keys in keyMask. Schemes 1
     * and 2 use 1048576 | 4096: the fire bit shared by code -5 and space, plus KEY_NUM5.
     */
    static final int[] fireMask = {261888, 1052672, 1052672};
    /**
     * pauseMask[0] = 48 accepts codes -6 and -7 (bits 16 and 32). The other schemes accept only
     * -7, since -6 is a bomb key there.
     */
    static final int[] pauseMask = {48, 32, 32};
    /**
     * Image table of 67 slots indexed by file number: slot n is loaded from "/n.png". loadImage
     * allocates the table and loadAssets fills it, leaving null any image that failed to load.
     */
    static Image[] images;
    /**
     * Horizontally mirrored 80x160 copy of image 1. loadLevel builds it once on level 10 and keeps
     * it afterwards.
     */
    static Image waterTile = null;
    private static Command exitCommand = new Command("Exit", Command.EXIT, 20);
    static boolean menuFlag = false;
    /**
     * Key sets latched by each updateKeys call: held is the raw bit set, pressed the bits newly
     * set since the previous latch, released the bits newly cleared, and previous the held set of
     * the latch before. keysSnapshot is only copied from keysPrevious in updatePlayer.
     */
    static long keysHeld = 0L;
    static long keysPressed = 0L;
    static long keysPrevious = 0L;
    static long keysSnapshot = 0L;
    static long keysReleased = 0L;
    /**
     * Live key bits written by the key callbacks on the event thread; updateKeys copies them into
     * the latched sets. The highest bit keyMask produces is 1048576 (bit 20), so an int holds them
     * all.
     */
    private static int rawKeys = 0;
    /**
     * Top-level state. In this class, 2 ends the run loop and the application, 3 is the error
     * state set with errorMessage, 5 is entered with nextState naming what follows, 7 is set with
     * gameOverTimer 0 when lives run out, and 9 keeps initGame from changing the state.
     */
    static int gameState = 0;
    static boolean optionFlag = false;
    /**
     * When set, playSound returns at once without touching any Sound.
     */
    static boolean muted = false;
    /**
     * Cumulative byte offsets into /ott.dat. Sound i runs from soundOffsets[i] up to
     * soundOffsets[i+1], so sound 0 is 25 bytes and sound 1 is 84; the last entry, 486, is the
     * total number of bytes read.
     */
    static final short[] soundOffsets = {0, 25, 109, 156, 184, 219, 274, 336, 360, 407, 486};
    static Sound[] sounds;
    static boolean[] soundPlaying;
    static byte[][] soundData;
    /**
     * Target frames per second for the run loop; 20 gives a 50 ms frame budget. The frame-rate
     * cheat raises it by 5 and wraps from above 60 back to 20.
     */
    static int frameRate = 20;
    /**
     * Default high-score table of eight ranks, with parallel score, level, ship type and name
     * entries.
     */
    static final int[] defaultScores = {4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000};
    static final int[] defaultLevels = {10, 10, 9, 9, 9, 8, 8, 8};
    static final int[] defaultShips = {0, 2, 1, 2, 2, 0, 1, 0};
    static final String[] defaultNames = {"UAA", "TAA", "TAA", "TAA", "TAZ", "UAA", "TAZ", "UAA"};
    /**
     * Live high-score table with the same eight-rank parallel layout as the defaults.
     */
    static final int[] highScores = new int[8];
    static final int[] highLevels = new int[8];
    static final int[] highShips = new int[8];
    static final String[] highNames = new String[8];
    /**
     * Set whenever lives, bombs, pause or the hide menu change, to flag that the HUD needs
     * redrawing.
     */
    static boolean hudDirty = true;
    /**
     * Whether players, wingmen and air enemies get a shadow sprite. Level event 104 switches it
     * and sets shadowOffsetX/Y, the shift in pixels from a sprite to its shadow (20, 20 by
     * default).
     */
    static boolean shadowsEnabled;
    static int shadowOffsetX = 20;
    static int shadowOffsetY = 20;
    /**
     * Scroll position within the current 160-pixel segment, in eighths of a pixel, so scrollPos >>
     * 3 is the pixel row; updateGame wraps it after 160 pixels.
     */
    static int scrollPos;
    /**
     * Whole pixels the view scrolled this frame. Ground sprites, bullets and items add it to y so
     * they stay fixed to the scenery.
     */
    static int scrollDelta;
    /**
     * Pixel row before this frame's scroll step; scrollDelta is the difference from it.
     */
    static int prevScrollTile;
    /**
     * Index of the next eventTable row to fire; updateGame advances it at most once per frame.
     */
    static short eventIndex;
    /**
     * Layer value copied into each sprite made by the spawner currently running, which is that
     * spawner's eventIndex + 1 at creation.
     */
    static short layerTag;
    /**
     * First segment type of the loaded level, copied from segmentTypes[0].
     */
    static short levelStart;
    /**
     * Number of whole 160-pixel segments scrolled since the level began; eventTable column 0 is
     * compared against it.
     */
    static short segment;
    static short prevSegment;
    static short levelNumber;
    /**
     * Level number last loaded, or -1 before any load. initGame resets it to -1.
     */
    static short loadedLevel = -1;
    /**
     * Scroll speed in eighths of a pixel per frame, set or adjusted by level events 100 and 101; a
     * value of 8 scrolls one pixel per frame.
     */
    static short scrollSpeed;
    /**
     * 160x160 background picture that loadLevel builds, either from map cells or from mirrored
     * halves of image 1.
     */
    static Image pictureBuffer = Image.createImage(160, 160);
    /**
     * True for levels 0 to 8, which build the background from a tile map; higher levels use the
     * mirrored image instead.
     */
    static boolean tiledStrip;
    /**
     * Frame for a straight-flying enemy, indexed [sign(vy)][sign(vx)], where sign returns 0 for
     * positive, 1 for zero and 2 for negative. For example vx > 0 with vy < 0 selects
     * dirFrames[2][0] = 1.
     */
    static final byte[][] dirFrames = {{3, 4, 5}, {2, 4, 6}, {1, 0, 7}};
    /**
     * Unit steps for the eight compass directions, with 0 pointing up (negative y) and the rest
     * going clockwise: 2 is right, 4 down, 6 left. aimDirection returns indices into this table.
     */
    static final short[][] dirOffsets = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
    /**
     * Thirty-two vectors of length about 16, going clockwise from straight up in steps of 1/32
     * turn: index 8 is (16, 0) to the right and 16 is (0, 16) straight down. Turrets pass one of
     * them as a fixed bullet direction, and index / 4 gives the matching compass direction.
     */
    static final short[][] arcOffsets = {{0, -16}, {3, -15}, {6, -14}, {8, -13}, {11, -11}, {13, -8}, {14, -6},
            {15, -3}, {16, 0}, {15, 3}, {14, 6}, {13, 8}, {11, 11}, {8, 13}, {6, 14}, {3, 15}, {0, 16}, {-3, 15},
            {-6, 14}, {-8, 13}, {-11, 11}, {-13, 8}, {-14, 6}, {-15, 3}, {-16, 0}, {-15, -3}, {-14, -6}, {-13, -8},
            {-11, -11}, {-8, -13}, {-6, -14}, {-3, -15}};
    static final int[] arcTable = {20, 19, 19, 17, 16, 14, 11, 9, 6, 3, 0, -3, -6, -9, -11, -14, -16, -17, -19, -19,
            -19, -19, -19, -17, -16, -14, -11, -9, -6, -3, 0, 3, 6, 9, 11, 14, 16, 17, 19, 19};
    static final int[][] tileCoords = {{1, 1}, {1, 2}, {2, 1}, {2, 2}, {3, 0}, {4, 1}, {4, 2}, {5, 1}, {5, 2}, {6, 1}, {6, 2}};
    /**
     * Tile-sheet image number for each map group, reached by loadLevel through levelEventGroup.
     */
    static final int[] backgroundMap = {55, 57, 56, 58, 58, 1};
    /**
     * Map group for each segment type, indexed by the level's first segment type. loadLevel reads
     * cols, rows, the map and the background through this group.
     */
    static final int[] levelEventGroup = {0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, -1, -1, 5, 5};
    /**
     * Grid map index for each level number 0 to 10; levels that share an index share one cached
     * map.
     */
    static final int[] mapLookup = {0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4};
    /**
     * First segment type in each group. Subtracting it from a segment type gives that segment's
     * position inside its map, counted from the bottom.
     */
    static final int[] levelOffsetForGroup = {0, 1, 4, 11, 19};
    /**
     * Bytes skipped at the start of /grid_epB.dat before a map's header is read. Only map 3 starts
     * past a prefix, at 3595 bytes; the others read from the start.
     */
    static final short[] mapSkipBytes = {0, 0, 0, 3595};
    /**
     * Five per-stage flags, all cleared by initGame.
     */
    static final boolean[] stageFlags = new boolean[5];
    static int currentBg;
    /**
     * Per-map cache filled once by loadLevel from the grid file: tile count, column and row
     * counts, and the cells as [row][column] tile numbers.
     */
    static int[] tileCounts = new int[5];
    static short[][][] levelMaps = new short[5][][];
    static int[] levelCols = new int[5];
    static int[] levelRows = new int[5];
    /**
     * Size and cells of the map used for the current background.
     */
    static int cols;
    static int rows;
    static short[][] currentMap;
    /**
     * Cell width and height in pixels, read from the grid header. Together with mapCols, 32 sheet
     * columns, they turn a tile number into a source rectangle.
     */
    static int cellW;
    static int cellH;
    static int mapCols;
    /**
     * Image, width and height for scenery family 600, indexed by eventTable column 4. An index
     * past the end of the table gives the 256x96 region of image 6 instead.
     */
    static byte[] decorImages = {24, 21};
    static byte[] decorWidths = {32, 32};
    static byte[] decorHeights = {32, 32};
    /**
     * Resource holding every level's segment list and event table.
     */
    static String levelPath = "/level_editor.dat";
    static short levelHeader;
    /**
     * Capacity of segmentTypes; the level file may list at most this many segment types per level.
     */
    static short maxSegments = 50;
    static short segmentCount;
    static short[] segmentTypes = new short[GameCanvas.maxSegments];
    static short eventCount;
    /**
     * Events of the loaded level: at most 200 rows of 16 shorts. Columns used here are 0 segment
     * and 1 pixel row at which the row fires, 2 type, 3 repeat count, 4 subtype, 5 health, 6 and 7
     * position, 8 and 9 velocity, and 10 to 15 type-specific parameters.
     */
    static short[][] eventTable = new short[200][16];
    /**
     * Sprite pool sizes. A sprite's pool is its kind % 100: 0 enemies and turrets, 1 items, 2
     * wingmen, 3 the player, 4 enemy bullets, 5 player shots, 6 animations, 7 spawners, 8 shadows.
     */
    static final byte[] poolSizes = {50, 30, 2, 1, 50, 70, 20, 30, 20};
    /**
     * Preallocated sprites per pool, built once by loadLevel and reused; a slot is live while its
     * free flag is false.
     */
    static Sprite[][] registry;
    /**
     * Live sprite count per pool. acquireSprite adds one and removeSprite subtracts one, and each
     * pool updater stops scanning once it has seen that many live sprites.
     */
    static short[] poolCursor;
    /**
     * Per-depth sprite lists of ten depths with 80 slots each, filled by registerDepth and cleared
     * by removeSprite; activeCount holds the number of sprites at each depth.
     */
    static byte[] activeCount;
    static Sprite[][] activeSprites;
    /**
     * Running counter stamped into the serial field of each acquired sprite.
     */
    static int spriteSerial = 0;
    /**
     * Always the single sprite of pool 3, so it survives level reloads that free the other pools.
     */
    static Sprite player;
    /**
     * Horizontal velocity of the previous frame, and how many frames velocity has kept the same
     * sign; banking past frame 2 needs 11 such frames.
     */
    static short lastDx;
    static short sameDirFrames;
    /**
     * Milliseconds between the two latest run-loop passes. Some dead ground targets are freed at
     * once only when this exceeds 500.
     */
    static long frameMillis = 0L;
    // shot offsets per ship type and weapon level
    static final byte[][][][] shotPatterns = {{{{-2, -13}, {2, -13}}, {{-8, -6}, {8, -6}}, {{-9, -8}, {0, -21}, {9, -8}}},
            {{{-2, -16}, {2, -16}}, {{-5, -16}, {0, -16}, {5, -16}}, {{-9, -9}, {-4, -16}, {4, -16}, {9, -9}}},
            {{{-2, -16}, {2, -16}}, {{-9, -9}, {-4, -16}, {4, -16}, {9, -9}},
            {{-9, -9}, {-4, -16}, {0, -16}, {4, -16}, {9, -9}}}};
    /**
     * Enemy bullet speed in 1/42-pixel units per frame, before levelNumber is added. On level 0 a
     * bullet moves 98/42, about 2.3 pixels a frame, along its longer axis.
     */
    static byte bulletSpeed = 98;
    // min vx, max vx, min vy, max vy per ship type
    static final byte[][] moveLimits = {{-25, 25, -13, 20}, {-18, 18, -16, 20}, {-12, 12, -12, 18}};
    /**
     * Set by updatePlayer on each frame the ship fires and cleared at the start of its firing
     * step; wingmen read it.
     */
    static boolean shooting = false;
    /**
     * The continuous-fire setting and its per-level value. loadLevel copies autoFire into
     * autoFireActive except on level 4.
     */
    static boolean autoFire;
    static boolean autoFireActive;
    /**
     * Frames of fire left after a single fire press. A press sets 8, so a tap produces about three
     * volleys at the three-frame cadence.
     */
    static int shotCooldown;
    /**
     * Charge bookkeeping. chargeCount counts frames with fire held, up to 12; chargeFrames then
     * grows while fire stays held. On release chargeFrames, at most 19, moves into chargeLevel and
     * chargeSaved, and a nonzero chargeLevel lets updateTargets apply the beam.
     */
    static int chargeFrames;
    static int chargeCount;
    static int chargeLevel;
    static int chargeSaved;
    /**
     * Shared generator for randomRange, seeded from the clock.
     */
    static Random random = new Random(System.currentTimeMillis());
    /**
     * Ascending roll thresholds for dropPickup, replaced by level event 120. A roll below entry 0
     * drops nothing, and each higher entry selects a different item.
     */
    static byte[] dropThresholds = {70, 75, 80, 85, 90};
    /**
     * Player's ship (0 to 2) and weapon level (0 to 2). Both index shotPatterns, and shipType also
     * indexes moveLimits and hitLimits.
     */
    static byte shipType;
    static byte weaponLevel;
    static int score;
    static int bestScore;
    /**
     * Bombs held, capped at 4 by pickups. bombTimer counts down the 15 frames during which a bomb
     * keeps damaging enemies.
     */
    static int bombs;
    static int bombTimer;
    /**
     * Spare ships. Losing a ship with lives at 0 takes it to -1, which ends the game.
     */
    static int lives;
    /**
     * Medals collected this level; the level exit adds them to medalTotal.
     */
    static int medals;
    /**
     * Enemies acquired from pool 0, and enemies whose score was collected; both are reset per
     * level.
     */
    static int enemiesSpawned;
    static int kills;
    static short idleCounter;
    static short medalTotal;
    static short stepTimer;
    static short idleTimer;
    static short flipTimer;
    /**
     * Cadence of player volleys. A volley fires only when this is negative and then sets it to 1,
     * so it counts 1, 0, -1 and fires every third frame while shooting.
     */
    static short fireCooldown;
    /**
     * Hits each ship type survives, indexed by shipType and set by level event 110. The ship is
     * destroyed once player.timer exceeds its entry, so 0 means the first hit destroys it.
     */
    static short[] hitLimits = new short[3];
    /**
     * While nonzero, it replaces the player's horizontal input and moves one step toward zero per
     * frame.
     */
    static short knockbackVx;
    /**
     * Frames left in the post-respawn blink (63) or in the wait after an explosion (26).
     */
    static short respawnTimer;
    /**
     * Wingmen currently in pool 2. wingmenActive stays true until the last one leaves, and while
     * it is true a wingman pickup has no effect.
     */
    static int wingmenCount = 0;
    static boolean wingmenActive = false;
    /**
     * Image numbers of the two bitmap fonts drawText uses: font 0, then font 1.
     */
    static final int[] fontImages = {65, 12};
    static int nextState = 0;
    static int previousState = 0;
    static int menuSelection = 0;
    static int gameOverTimer;
    static final int[] menuItems = {1, 2, 11, 10, 4, 3, -1};
    static final int menuItemCount = GameCanvas.menuItems.length;
    static int menuCursor = 0;
    /**
     * Device family chosen by detectPlatform. Value 2 selects the clip path that first sets the
     * whole 176x208 area and then intersects it, and also a fixed gain for sound 9.
     */
    static int platform = 3;
    static boolean skipTitle = false;
    /**
     * Index into the key mask tables; 1 by default.
     */
    static int controlScheme = 1;
    static int optionIndex = 0;
    /**
     * Level loading flags. needsReload makes the run loop call loadLevel; loading and loadProgress
     * (0 to 100) report progress meanwhile.
     */
    static boolean loading = true;
    static boolean levelStarted = false;
    static boolean needsReload = false;
    static int loadProgress = 0;
    /**
     * Toggled by level events 200 and 201.
     */
    static boolean bossZone;
    static boolean showLevelTitle;
    static boolean warningZone;
    static int distance;
    /**
     * Distance in pixels between the first and last boss marker rows (type 200) of the level,
     * computed by loadLevel; 0 when the level has none.
     */
    static int checkpoint;
    static int bossProgress;
    /**
     * 160x24 off-screen image for the HUD.
     */
    static Image hudBuffer = Image.createImage(160, 24);
    /**
     * Set to 2 when the pause key is pressed during play. resumeState is set to 5 when the canvas
     * is hidden during gameState 1.
     */
    static int pauseState = 0;
    static int resumeState = 0;
    /**
     * Guards run against a second start: a second call shuts the application down.
     */
    static boolean started = false;
    /**
     * True between hideNotify and showNotify; the run loop then skips painting and frame timing.
     */
    static boolean hidden = false;
    /**
     * Set once loadAssets has tried every image file.
     */
    static boolean imagesLoaded = false;

    /**
     * Prepares a fresh start. It loads all images while redrawing progress, clears the stage flags
     * and menu placement, initialises Renderer once, and forgets the loaded level. Unless
     * gameState is 9, it then enters state 5 with nextState 11 when skipTitle is set, or 0
     * otherwise. It always returns 1.
     */
    public static final int initGame() {
        GameCanvas.loadProgress = 0;
        // loadAssets indexes images directly, so loadImage must already have allocated the array.
        GameCanvas.loadAssets();
        GameCanvas.loadProgress = 0;
        for (int i = 0; i < 5; i++) {
            GameCanvas.stageFlags[i] = false;
        }
        GameCanvas.loading = true;
        GameCanvas.menuTop = 24;
        GameCanvas.menuFrame = 8;
        GameCanvas.scrollOffset = 0;
        // The flag stays set after the first call, so Renderer.init runs once per process even if
        // initGame runs again.
        if (!Renderer.initialized) {
            Renderer.init();
        }
        Renderer.initialized = true;
        GameCanvas.loadedLevel = -1;
        GameCanvas.loadProgress = 0;
        // State 9 keeps its current state and nextState; every other state goes through the
        // state-5 transition.
        if (GameCanvas.gameState != 9) {
            GameCanvas.loadProgress = 0;
            Renderer.menuPage = 1;
            if (GameCanvas.skipTitle) {
                GameCanvas.nextState = 11;
            } else {
                GameCanvas.nextState = 0;
            }
            GameCanvas.gameState = 5;
        }
        return 1;
    }

    /* ---------- file I/O helpers ---------- */

    // little-endian 16-bit value
    private final short readShort(InputStream in) throws IOException {
        byte[] bytes = new byte[2];
        in.read(bytes);
        // Joins the two bytes low byte first: 0x34, 0x12 give 0x1234. The high byte is not masked,
        // so a high byte of 0x80 or more yields a negative short.
        return (short) (bytes[0] & 255 | bytes[1] << 8);
    }

    private final short readByte(InputStream in) throws IOException {
        byte[] bytes = new byte[1];
        in.read(bytes);
        // Returns the byte sign-extended, so 0xFF comes back as -1; callers mask with & 255 where
        // they need 0 to 255.
        return bytes[0];
    }

    /* ---------- level loading ---------- */

    private final void loadLevel() throws IOException {
        // Loads the level named by levelNumber. It shows a progress frame, builds or resets the
        // sprite pools, reads the level's segments and events from levelPath, caches its tile map,
        // paints the background into pictureBuffer, measures the boss span and resets per-level
        // state. It runs on the worker thread when needsReload is set, and an IOException reaches
        // run, which enters error state 3.
        GameCanvas.loading = true;
        GameCanvas.loadProgress = 0;
        // Paints synchronously so the loading screen appears before the blocking reads begin.
        this.repaint();
        this.serviceRepaints();
        // The first load builds every pool, ten depth lists of 80 slots, and the player, who
        // becomes the single sprite of pool 3.
        if (GameCanvas.registry == null) {
            GameCanvas.registry = new Sprite[GameCanvas.poolSizes.length][];
            for (int i = 0; i < GameCanvas.poolSizes.length; i++) {
                GameCanvas.registry[i] = new Sprite[GameCanvas.poolSizes[i]];
                for (int x = 0; x < GameCanvas.poolSizes[i]; x++) {
                    GameCanvas.registry[i][x] = new Sprite();
                }
            }
            GameCanvas.poolCursor = new short[GameCanvas.poolSizes.length];
            GameCanvas.activeSprites = new Sprite[10][];
            for (int i = 0; i < 10; i++) {
                GameCanvas.activeSprites[i] = new Sprite[80];
            }
            GameCanvas.activeCount = new byte[10];
            GameCanvas.player = GameCanvas.registry[3][0];
            // spawnPlayer acquires from pool 3, whose only slot is registry[3][0], and registers
            // the player at depth 8 with a shadow.
            GameCanvas.spawnPlayer(3);
        } else {
            // Later loads free every pool except pool 3 directly, without removeSprite, so live
            // counts restart at 0 while the player keeps its slot.
            for (int i = 0; i < GameCanvas.poolSizes.length; i++) {
                if (i != 3) {
                    GameCanvas.poolCursor[i] = 0;
                    for (int x = 0; x < GameCanvas.poolSizes[i]; x++) {
                        GameCanvas.registry[i][x].free = true;
                    }
                }
            }
            // Empties every depth list, including the entries for the player and its old shadow.
            for (int i = 0; i < 10; i++) {
                GameCanvas.activeCount[i] = 0;
                for (int x = 0; x < GameCanvas.activeSprites[i].length; x++) {
                    GameCanvas.activeSprites[i][x] = null;
                }
            }
            // The player keeps depth 8 from spawnPlayer. It is listed again and given a new shadow
            // because pool 8 was just freed.
            GameCanvas.registerDepth(GameCanvas.player);
            GameCanvas.player.shadow = GameCanvas.spawnShadow(GameCanvas.player, 16, 16, 54);
        }

        // updateWingmen reads the ship type from the player sprite
        GameCanvas.player.shipType = GameCanvas.shipType;

        // File layout: a header short, then for each level a segment count, that many segment
        // types, an event count and that many 17-short event records, all little-endian.
        InputStream is = this.getClass().getResourceAsStream(GameCanvas.levelPath);
        GameCanvas.levelHeader = this.readShort(is);
        // Reads or skips every level up to and including levelNumber, so segmentTypes and
        // eventCount end up holding the current level's values.
        for (int level = 0; level <= GameCanvas.levelNumber; level++) {
            GameCanvas.segmentCount = this.readShort(is);
            for (int y = 0; y < GameCanvas.segmentCount; y++) {
                GameCanvas.segmentTypes[y] = this.readShort(is);
            }
            GameCanvas.eventCount = this.readShort(is);
            int offset = 0;
            if (level == GameCanvas.levelNumber) {
                // The current level's events are read as one byte array of eventCount × 34 bytes
                // and decoded afterwards.
                byte[] bytes = new byte[GameCanvas.eventCount * 17 * 2];
                for (int y = 0; y < GameCanvas.eventCount * 17 * 2; y++) {
                    bytes[y] = (byte) this.readByte(is);
                }
                // each record is 17 shorts; the first one is skipped
                for (int y = 0; y < GameCanvas.eventCount; y++) {
                    offset += 2;
                    for (int z = 0; z < 16; z++) {
                        // Same low-byte-first join as readShort, into the next of the 16 kept
                        // columns.
                        GameCanvas.eventTable[y][z] = (short) (bytes[offset] & 255 | bytes[offset + 1] << 8);
                        offset += 2;
                    }
                }
            } else {
                // Events of earlier levels are skipped by byte count, 34 bytes per record.
                is.skip(GameCanvas.eventCount * 17 * 2);
            }
        }
        is.close();
        GameCanvas.loadProgress = 100;
        this.repaint();
        this.serviceRepaints();
        if (GameCanvas.levelNumber > 8) {
            GameCanvas.tiledStrip = false;
        } else {
            GameCanvas.tiledStrip = true;
        }

        // A map is read at most once per process; later levels with the same mapIndex reuse the
        // cached arrays.
        int mapIndex = GameCanvas.mapLookup[GameCanvas.levelNumber];
        if (GameCanvas.tiledStrip && GameCanvas.levelMaps[mapIndex] == null) {
            // Grid header: one ignored byte, cell width, cell height, a 16-bit tile count, one
            // ignored byte, then 16-bit column and row counts, all low byte first.
            InputStream grid = this.getClass().getResourceAsStream("/grid_epB.dat");
            if (GameCanvas.mapSkipBytes[mapIndex] > 0) {
                grid.skip(GameCanvas.mapSkipBytes[mapIndex]);
            }
            grid.skip(1L);
            GameCanvas.cellW = this.readByte(grid);
            GameCanvas.cellH = this.readByte(grid);
            // Low and high bytes are both masked before combining, so counts up to 65535 read
            // correctly.
            GameCanvas.tileCounts[mapIndex] = this.readByte(grid) & 255;
            GameCanvas.tileCounts[mapIndex] |= (this.readByte(grid) & 255) << 8;
            grid.skip(1L);
            GameCanvas.levelCols[mapIndex] = this.readByte(grid) & 255;
            GameCanvas.levelCols[mapIndex] |= (this.readByte(grid) & 255) << 8;
            GameCanvas.levelRows[mapIndex] = this.readByte(grid) & 255;
            GameCanvas.levelRows[mapIndex] |= (this.readByte(grid) & 255) << 8;
            // Tile sheets are taken to be 32 cells wide when tile numbers are turned into source
            // positions.
            GameCanvas.mapCols = 32;
            GameCanvas.levelMaps[mapIndex] = new short[GameCanvas.levelRows[mapIndex]][GameCanvas.levelCols[mapIndex]];
            int y = 0;
            // fewer than 256 tiles: one byte per cell, otherwise two
            if (GameCanvas.tileCounts[mapIndex] < 256) {
                // Cells follow row by row, and y walks the byte buffer across both loops.
                byte[] bytes = new byte[GameCanvas.levelRows[mapIndex] * GameCanvas.levelCols[mapIndex]];
                for (int z = 0; z < GameCanvas.levelRows[mapIndex] * GameCanvas.levelCols[mapIndex]; z++) {
                    bytes[z] = (byte) this.readByte(grid);
                }
                for (int z = 0; z < GameCanvas.levelRows[mapIndex]; z++) {
                    for (int x = 0; x < GameCanvas.levelCols[mapIndex]; x++) {
                        GameCanvas.levelMaps[mapIndex][z][x] = (short) (bytes[y] & 255);
                        y++;
                    }
                }
            } else {
                byte[] bytes = new byte[GameCanvas.levelRows[mapIndex] * GameCanvas.levelCols[mapIndex] * 2];
                for (int z = 0; z < GameCanvas.levelRows[mapIndex] * GameCanvas.levelCols[mapIndex] * 2; z++) {
                    bytes[z] = (byte) this.readByte(grid);
                }
                for (int z = 0; z < GameCanvas.levelRows[mapIndex]; z++) {
                    for (int x = 0; x < GameCanvas.levelCols[mapIndex]; x++) {
                        // Two-byte cells are joined low byte first.
                        GameCanvas.levelMaps[mapIndex][z][x] = (short) (bytes[y] & 255 | (bytes[y + 1] & 255) << 8);
                        y += 2;
                    }
                }
            }
            grid.close();
        }

        if (GameCanvas.tiledStrip) {
            // The map group comes from the level's first segment type; cols, rows, the cell array
            // and the tile-sheet image are all looked up through that group.
            int group = GameCanvas.levelEventGroup[GameCanvas.segmentTypes[0]];
            GameCanvas.currentBg = GameCanvas.backgroundMap[group];
            GameCanvas.status = String.valueOf(GameCanvas.currentBg);
            GameCanvas.cols = GameCanvas.levelCols[group];
            GameCanvas.rows = GameCanvas.levelRows[group];
            GameCanvas.currentMap = GameCanvas.levelMaps[group];
            Graphics g = GameCanvas.pictureBuffer.getGraphics();
            Image bg = GameCanvas.images[GameCanvas.currentBg];
            if (bg == null) {
                GameCanvas.status = GameCanvas.status + " is null";
            }
            // Only as many whole rows as fit in 160 pixels are drawn: 16-pixel cells give 10 rows.
            int visibleRows = 160 / GameCanvas.cellH;
            for (int y = 0; y < visibleRows; y++) {
                // Picks this segment's strip of the map, counting up from the bottom. With k =
                // segment type minus the group's first type, the strip starts at rows - (k + 1) ×
                // visibleRows. For example, 40 rows with 10 visible draw map rows 30 to 39 when k
                // = 0, and rows 20 to 29 when k = 1.
                int mapRow = y + GameCanvas.rows - (GameCanvas.segmentTypes[0] - GameCanvas.levelOffsetForGroup[group] + 1) * visibleRows;
                for (int x = 0; x < GameCanvas.cols; x++) {
                    // Both branches limit drawing to the destination cell; on platform 2 the clip
                    // is first reset to the full 176x208 area and then intersected.
                    if (GameCanvas.platform == 2) {
                        g.setClip(0, 0, 176, 208);
                        g.clipRect(x * GameCanvas.cellW, y * GameCanvas.cellH, GameCanvas.cellW, GameCanvas.cellH);
                    } else {
                        g.setClip(x * GameCanvas.cellW, y * GameCanvas.cellH, GameCanvas.cellW, GameCanvas.cellH);
                    }
                    short tile = GameCanvas.currentMap[mapRow][x];
                    // Tile number to sheet position: with 16-pixel cells, tile 35 lies at column
                    // 3, row 1, so sheetX is 48 and sheetY is 16.
                    int sheetX = tile % GameCanvas.mapCols * GameCanvas.cellW;
                    int sheetY = tile / GameCanvas.mapCols * GameCanvas.cellH;
                    // Drawing the whole sheet shifted by the tile's sheet position leaves only
                    // that tile inside the clipped cell.
                    g.drawImage(bg, x * GameCanvas.cellW - sheetX, y * GameCanvas.cellH - sheetY, 0);
                }
            }
        } else {
            // Levels 9 and 10 build the picture from image 1: the right half copied as is, the
            // left half mirrored.
            Graphics g = GameCanvas.pictureBuffer.getGraphics();
            g.setClip(0, 0, 176, 208);
            g.clipRect(0, 0, 80, 160);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.setClip(0, 0, 176, 208);
            g.clipRect(0, 0, 80, 160);
            // The left half is the mirror of the right half drawn below.
            dg.drawImage(GameCanvas.images[1], -80, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
            g.setClip(0, 0, 176, 208);
            g.clipRect(80, 0, 80, 160);
            // Right half: image 1 drawn unflipped at x 80 and clipped to columns 80 to 160.
            dg.drawImage(GameCanvas.images[1], 80, 0, 0, 0);
        }

        // Boss span: rows of type 200 mark boss zones. The distance from the first such row to the
        // last is (segment difference) × 160 plus the row difference, so rows at (2, 40) and (3,
        // 100) give 160 + 60 = 220.
        GameCanvas.checkpoint = 0;
        int firstBoss = -1;
        int lastBoss = -1;
        for (int y = 0; y < GameCanvas.eventCount; y++) {
            if (GameCanvas.eventTable[y][2] == 200) {
                if (firstBoss == -1) {
                    firstBoss = y;
                }
                lastBoss = y;
            }
        }
        if (firstBoss != -1 && lastBoss != -1) {
            GameCanvas.checkpoint = (GameCanvas.eventTable[lastBoss][0] - GameCanvas.eventTable[firstBoss][0]) * 160 + GameCanvas.eventTable[lastBoss][1] - GameCanvas.eventTable[firstBoss][1];
        }

        // Per-level reset. player.state 0 makes the next updatePlayer run its full reset and place
        // the ship at (80, 142).
        Renderer.frameCounter = 0;
        GameCanvas.eventIndex = 0;
        GameCanvas.segment = 0;
        GameCanvas.prevSegment = 0;
        GameCanvas.levelStart = GameCanvas.segmentTypes[0];
        GameCanvas.scrollPos = 0;
        GameCanvas.prevScrollTile = 0;
        GameCanvas.scrollDelta = 0;
        GameCanvas.wingmenCount = 0;
        GameCanvas.distance = 0;
        GameCanvas.bossProgress = 0;
        GameCanvas.wingmenActive = false;
        GameCanvas.pauseState = 0;
        // Shadows start on for every level; event 104 may switch them off.
        GameCanvas.shadowsEnabled = true;
        GameCanvas.loading = false;
        GameCanvas.bombTimer = 0;
        GameCanvas.player.state = 0;
        GameCanvas.bossZone = false;
        GameCanvas.warningZone = false;
        GameCanvas.showLevelTitle = true;
        GameCanvas.enemiesSpawned = 0;
        GameCanvas.kills = 0;
        GameCanvas.medals = 0;
        if (GameCanvas.levelNumber == 4) {
            GameCanvas.autoFireActive = false;
        } else {
            GameCanvas.autoFireActive = GameCanvas.autoFire;
        }

        // Adding 1 or 2 and taking modulo 3 guarantees the rival ship type differs from the
        // player's; type 2 gives 0 or 1.
        Renderer.rivalShip = (GameCanvas.shipType + GameCanvas.randomRange(1, 2)) % 3;
        GameCanvas.loadedLevel = GameCanvas.levelNumber;

        try {
            // Built only on level 10 and only once; any failure leaves waterTile null.
            if (GameCanvas.levelNumber == 10 && GameCanvas.waterTile == null) {
                GameCanvas.waterTile = Image.createImage(80, 160);
                DirectUtils.getDirectGraphics(GameCanvas.waterTile.getGraphics()).drawImage(GameCanvas.images[1], 0, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
            }
        } catch (Exception ignored) {
        }
    }

    /* ---------- gameplay logic ---------- */

    public static final void updateGame() {
        // Per-frame game step. It handles cheat input, advances the scroll, fires at most one due
        // level event, then runs the player and every pool updater in a fixed order. The
        // skip-level cheat here sends the player into the exit state while the star key is held.
        if (GameCanvas.skipLevelEnabled && (GameCanvas.keysHeld & 262144) != 0) {
            GameCanvas.player.state = 2;
        }

        if (GameCanvas.cheatsEnabled) {
            // Second frame of cheat input. Exactly one held key is acted on, checked in the order
            // below, and the rest of the update is skipped for this frame.
            if (GameCanvas.cheatInputActive) {
                GameCanvas.cheatInputActive = false;
                // Digit keys 1 to 6 (bits 256 to 8192) jump to levels 0, 2, 4, 5, 7 and 9 through
                // a reload and the state-5 transition.
                if ((GameCanvas.keysHeld & 256) != 0) {
                    GameCanvas.levelNumber = 0;
                    GameCanvas.needsReload = true;
                    GameCanvas.nextState = 5;
                    GameCanvas.levelStarted = true;
                    GameCanvas.gameState = 5;
                } else if ((GameCanvas.keysHeld & 512) != 0) {
                    GameCanvas.levelNumber = 2;
                    GameCanvas.needsReload = true;
                    GameCanvas.nextState = 5;
                    GameCanvas.levelStarted = true;
                    GameCanvas.gameState = 5;
                } else if ((GameCanvas.keysHeld & 1024) != 0) {
                    GameCanvas.levelNumber = 4;
                    GameCanvas.needsReload = true;
                    GameCanvas.nextState = 5;
                    GameCanvas.levelStarted = true;
                    GameCanvas.gameState = 5;
                } else if ((GameCanvas.keysHeld & 2048) != 0) {
                    GameCanvas.levelNumber = 5;
                    GameCanvas.needsReload = true;
                    GameCanvas.nextState = 5;
                    GameCanvas.levelStarted = true;
                    GameCanvas.gameState = 5;
                } else if ((GameCanvas.keysHeld & 4096) != 0) {
                    GameCanvas.levelNumber = 7;
                    GameCanvas.needsReload = true;
                    GameCanvas.nextState = 5;
                    GameCanvas.levelStarted = true;
                    GameCanvas.gameState = 5;
                } else if ((GameCanvas.keysHeld & 8192) != 0) {
                    GameCanvas.levelNumber = 9;
                    GameCanvas.needsReload = true;
                    GameCanvas.nextState = 5;
                    GameCanvas.levelStarted = true;
                    GameCanvas.gameState = 5;
                } else if ((GameCanvas.keysHeld & 16384) != 0) {
                    // KEY_NUM7 toggles invincibility.
                    GameCanvas.invincible = !GameCanvas.invincible;
                } else if ((GameCanvas.keysHeld & 32768) != 0) {
                    // KEY_NUM8 moves to level 6 through nextState 6, without setting needsReload.
                    GameCanvas.levelNumber = 6;
                    Renderer.transitionFrame = 0;
                    GameCanvas.gameState = 5;
                    GameCanvas.nextState = 6;
                } else if ((GameCanvas.keysHeld & 65536) != 0) {
                    // KEY_NUM9 starts the level exit.
                    GameCanvas.player.state = 2;
                } else if ((GameCanvas.keysHeld & 524288) != 0) {
                    // Pound cycles the weapon level 0, 1, 2, 0.
                    GameCanvas.weaponLevel = (byte) ((GameCanvas.weaponLevel + 1) % 3);
                } else if ((GameCanvas.keysHeld & 131072) != 0) {
                    // KEY_NUM0 raises the frame rate by 5 (20, 25, up to 60), then wraps back to
                    // 20.
                    GameCanvas.frameRate += 5;
                    if (GameCanvas.frameRate > 60) {
                        GameCanvas.frameRate = 20;
                    }
                } else if ((GameCanvas.keysHeld & 16) != 0) {
                    // Bit 16 (code -6) toggles the debug overlay, and bit 32 (code -7) refills
                    // bombs to 4.
                    GameCanvas.debugOverlay = !GameCanvas.debugOverlay;
                } else if ((GameCanvas.keysHeld & 32) != 0) {
                    GameCanvas.bombs = 4;
                } else {
                    // No listed key is held, for example only the star key is still down, so cheat
                    // input stays armed for the next frame.
                    GameCanvas.cheatInputActive = true;
                }
                return;
            }

            // First frame: the star key arms cheat input for the following call.
            if ((GameCanvas.keysHeld & 262144) != 0) {
                GameCanvas.cheatInputActive = true;
            }
        }

        // scroll position is kept in 1/8 pixel units
        GameCanvas.prevScrollTile = GameCanvas.scrollPos >> 3;
        // Worked step: with scrollSpeed 4, scrollPos 12 (pixel 1) becomes 16 (pixel 2), so
        // scrollDelta is 1 on every other frame.
        GameCanvas.scrollPos += GameCanvas.scrollSpeed;
        GameCanvas.scrollDelta = (GameCanvas.scrollPos >> 3) - GameCanvas.prevScrollTile;
        // Past pixel 160 the position drops by 1280 eighths and keeps the remainder, so 1290
        // becomes 10, and the segment count advances.
        if (GameCanvas.scrollPos >> 3 > 160) {
            GameCanvas.scrollPos -= 1280;
            GameCanvas.prevSegment = GameCanvas.segment;
            GameCanvas.segment++;
        }

        // A row is due when the scroll has reached its pixel row inside its segment, or has
        // already passed its segment. Only one row is handled per call, so rows due together fire
        // on consecutive frames.
        if (GameCanvas.eventIndex < GameCanvas.eventCount && (GameCanvas.segment == GameCanvas.eventTable[GameCanvas.eventIndex][0] && GameCanvas.scrollPos >> 3 >= GameCanvas.eventTable[GameCanvas.eventIndex][1] || GameCanvas.segment > GameCanvas.eventTable[GameCanvas.eventIndex][0])) {
            // Types below 100 become spawner sprites that updateSpawners runs from the next frame
            // on; types 100 and above take effect here at once.
            if (GameCanvas.eventTable[GameCanvas.eventIndex][2] < 100) {
                GameCanvas.spawnEvent(GameCanvas.eventTable[GameCanvas.eventIndex]);
            } else {
                switch (GameCanvas.eventTable[GameCanvas.eventIndex][2]) {
                    case 100:
                        // Type 100 sets the scroll speed from column 9, and type 101 adds column 9
                        // to it.
                        GameCanvas.scrollSpeed = GameCanvas.eventTable[GameCanvas.eventIndex][9];
                        break;
                    case 101:
                        GameCanvas.scrollSpeed += GameCanvas.eventTable[GameCanvas.eventIndex][9];
                        break;
                    case 104:
                        // Type 104 reads column 10: 0 hides shadows, 1 shows them at offsets from
                        // columns 8 and 9, and 2 shows them at the default 20, 20.
                        if (GameCanvas.eventTable[GameCanvas.eventIndex][10] == 0) {
                            GameCanvas.shadowsEnabled = false;
                            break;
                        }
                        if (GameCanvas.eventTable[GameCanvas.eventIndex][10] == 1) {
                            GameCanvas.shadowsEnabled = true;
                            GameCanvas.shadowOffsetX = GameCanvas.eventTable[GameCanvas.eventIndex][8];
                            GameCanvas.shadowOffsetY = GameCanvas.eventTable[GameCanvas.eventIndex][9];
                            break;
                        }
                        if (GameCanvas.eventTable[GameCanvas.eventIndex][10] == 2) {
                            GameCanvas.shadowsEnabled = true;
                            GameCanvas.shadowOffsetX = 20;
                            GameCanvas.shadowOffsetY = 20;
                        }
                        break;
                    case 110:
                        // Type 110 sets the per-ship hit limits from columns 10 to 12.
                        GameCanvas.hitLimits[0] = GameCanvas.eventTable[GameCanvas.eventIndex][10];
                        GameCanvas.hitLimits[1] = GameCanvas.eventTable[GameCanvas.eventIndex][11];
                        GameCanvas.hitLimits[2] = GameCanvas.eventTable[GameCanvas.eventIndex][12];
                        break;
                    case 120:
                        // Type 120 replaces the five drop thresholds with columns 10 to 14,
                        // truncated to bytes.
                        GameCanvas.dropThresholds[0] = (byte) GameCanvas.eventTable[GameCanvas.eventIndex][10];
                        GameCanvas.dropThresholds[1] = (byte) GameCanvas.eventTable[GameCanvas.eventIndex][11];
                        GameCanvas.dropThresholds[2] = (byte) GameCanvas.eventTable[GameCanvas.eventIndex][12];
                        GameCanvas.dropThresholds[3] = (byte) GameCanvas.eventTable[GameCanvas.eventIndex][13];
                        GameCanvas.dropThresholds[4] = (byte) GameCanvas.eventTable[GameCanvas.eventIndex][14];
                        break;
                    case 200:
                        // Types 200 and 201 toggle, so a pair of rows opens and closes a zone.
                        GameCanvas.bossZone = !GameCanvas.bossZone;
                        break;
                    case 201:
                        GameCanvas.warningZone = !GameCanvas.warningZone;
                        break;
                    case 999:
                        // level end: wait here until the player is flying again
                        if (GameCanvas.player.state == 1) {
                            GameCanvas.player.state = 2;
                            break;
                        }
                        // Undoing the increment below leaves the end row pending, so it is checked
                        // again each frame until the ship is flying in state 1.
                        GameCanvas.eventIndex--;
                        break;
                    default:
                        break;
                }
            }

            GameCanvas.eventIndex++;
        }

        // Fixed order: the player first, so shooting and fireCooldown are current when wingmen
        // read them; shots move before targets test them; bullets move after the targets that fire
        // them.
        GameCanvas.updatePlayer();
        GameCanvas.updateWingmen();
        GameCanvas.updateShots();
        GameCanvas.updateSpawners();
        GameCanvas.updateTargets();
        GameCanvas.updateAnimations();
        GameCanvas.updateBullets();
        GameCanvas.updateItems();
    }

    /**
     * Runs the player's state machine, then derives its sprite frame and shadow. States 0, 6 and 7
     * are successively lighter resets that fall through into a fresh start at (80, 142) in state
     * 1. State 1 is flying under player control, 2 flies out of the top and ends the level, 3
     * pulls the ship to its start point, 4 waits after an explosion and spends a life, and 5 rises
     * back in from below.
     */
    public static final void updatePlayer() {
        // Pause works in any player state, and the rest of the update still runs this frame.
        if ((GameCanvas.keysPressed & GameCanvas.pauseMask[GameCanvas.controlScheme]) != 0) {
            GameCanvas.hudDirty = true;
            GameCanvas.menuCursor = 0;
            GameCanvas.pauseState = 2;
        }

        switch (GameCanvas.player.state) {
            // State 0 falls through into 6 and 7. State 6 keeps charge and fire state but clears
            // the timers, medals and wingmenActive; state 7 only repositions the ship.
            case 0:
                GameCanvas.player.health = 3;
                GameCanvas.idleCounter = 0;
                GameCanvas.fireCooldown = 0;
                GameCanvas.sameDirFrames = 0;
                GameCanvas.knockbackVx = 0;
                GameCanvas.player.frame = 0;
                GameCanvas.shooting = false;
                GameCanvas.shotCooldown = 0;
                GameCanvas.chargeFrames = 0;
                GameCanvas.chargeCount = 0;
                GameCanvas.chargeLevel = 0;
            case 6:
                GameCanvas.stepTimer = 0;
                GameCanvas.idleTimer = 0;
                GameCanvas.medals = 0;
                GameCanvas.wingmenActive = false;
            case 7:
                GameCanvas.player.y = 142;
                GameCanvas.player.x = 80;
                GameCanvas.player.frame = 0;
                GameCanvas.player.vx = 0;
                GameCanvas.player.vy = 0;
                // Every fresh start is followed by 63 frames of blinking.
                GameCanvas.respawnTimer = 63;
                GameCanvas.player.timer = 0;
                GameCanvas.flipTimer = 0;
                GameCanvas.player.state = 1;
                break;
            case 1:
                // During the blink the hit counter is cleared every frame, so bullets and contacts
                // cannot destroy the ship.
                if (GameCanvas.respawnTimer > 0) {
                    GameCanvas.respawnTimer--;
                    GameCanvas.player.timer = 0;
                    // blink while invulnerable
                    if (GameCanvas.player.image != -1 && GameCanvas.respawnTimer != 0) {
                        // The ship is hidden and shown on alternate frames; the last blink frame
                        // always shows it.
                        GameCanvas.player.image = -1;
                    } else {
                        GameCanvas.player.image = 6;
                    }
                } else {
                    GameCanvas.player.image = 6;
                    // More hits than the ship type allows: explode, hide for 26 frames and go to
                    // state 4, skipping the rest of this frame's control.
                    if (GameCanvas.player.timer > GameCanvas.hitLimits[GameCanvas.shipType]) {
                        GameCanvas.spawnExplosion(GameCanvas.player.x, GameCanvas.player.y);
                        GameCanvas.respawnTimer = 26;
                        GameCanvas.player.image = -1;
                        GameCanvas.player.state = 4;
                        GameCanvas.playSound(7);
                        break;
                    }
                }

                // A bomb needs no bomb still running, a fresh press this frame and a bomb in
                // stock. With cheats on, a press that includes the star key is left to cheat
                // input.
                if (GameCanvas.bombTimer == 0 && (GameCanvas.keysPressed & GameCanvas.bombMask[GameCanvas.controlScheme]) != 0 && (!GameCanvas.cheatsEnabled || (GameCanvas.keysPressed & 262144) == 0) && GameCanvas.bombs != 0) {
                    // a bomb clears all bullets on screen
                    short bulletCount = GameCanvas.poolCursor[4];
                    int found = 0;
                    // Scans only until the pool's live count, taken before the loop, has been
                    // reached, since each removal lowers poolCursor while the loop runs.
                    for (int i = 0; i < GameCanvas.registry[4].length && found < bulletCount; i++) {
                        if (!GameCanvas.registry[4][i].free) {
                            GameCanvas.removeSprite(GameCanvas.registry[4][i]);
                            found++;
                        }
                    }
                    // Player shots in pool 5 are cleared the same way.
                    short shotCount = GameCanvas.poolCursor[5];
                    int shotsFound = 0;
                    for (int i = 0; i < GameCanvas.registry[5].length && shotsFound < shotCount; i++) {
                        if (!GameCanvas.registry[5][i].free) {
                            GameCanvas.removeSprite(GameCanvas.registry[5][i]);
                            shotsFound++;
                        }
                    }
                    GameCanvas.bombTimer = 15;
                    GameCanvas.bombs--;
                    GameCanvas.hudDirty = true;
                }

                // On each of the 15 bomb frames, every hittable enemy whose centre is within one
                // sprite size of the screen loses 3 health, up to 45 in all, and a random
                // explosion is added.
                if (GameCanvas.bombTimer > 0) {
                    int found = 0;
                    for (int i = 0; i < GameCanvas.registry[0].length && found < GameCanvas.poolCursor[0]; i++) {
                        if (!GameCanvas.registry[0][i].free) {
                            Sprite target = GameCanvas.registry[0][i];
                            if (target.x <= 160 + target.width && target.y <= 160 + target.height && target.x >= -target.width && target.y >= -target.height && target.hittable) {
                                target.health -= 3;
                            }
                            found++;
                        }
                    }
                    GameCanvas.spawnAt(GameCanvas.randomRange(0, 160), GameCanvas.randomRange(0, 160));
                }

                // While knockback lasts, input on both axes is ignored: vx is forced to the
                // knockback value, which steps toward zero each frame, and vy keeps its value.
                if (GameCanvas.knockbackVx != 0) {
                    GameCanvas.player.vx = GameCanvas.knockbackVx;
                    if (GameCanvas.knockbackVx > 0) {
                        GameCanvas.knockbackVx--;
                    } else if (GameCanvas.knockbackVx < 0) {
                        GameCanvas.knockbackVx++;
                    }
                } else {
                    // Holding a direction sets velocity to 5, or adds 5 each frame while already
                    // moving that way. Releasing scales it by 4/10 toward zero each frame: 20, 8,
                    // 3, 1, 0.
                    if ((GameCanvas.keysHeld & GameCanvas.leftMask[GameCanvas.controlScheme]) != 0) {
                        if (GameCanvas.player.vx < 0) {
                            GameCanvas.player.vx -= 5;
                        } else {
                            GameCanvas.player.vx = -5;
                        }
                    } else if ((GameCanvas.keysHeld & GameCanvas.rightMask[GameCanvas.controlScheme]) != 0) {
                        if (GameCanvas.player.vx > 0) {
                            GameCanvas.player.vx += 5;
                        } else {
                            GameCanvas.player.vx = 5;
                        }
                    } else {
                        GameCanvas.player.vx = (short) (GameCanvas.player.vx * 4 / 10);
                    }

                    if ((GameCanvas.keysHeld & GameCanvas.upMask[GameCanvas.controlScheme]) != 0) {
                        if (GameCanvas.player.vy < 0) {
                            GameCanvas.player.vy -= 5;
                        } else {
                            GameCanvas.player.vy = -5;
                        }
                    } else if ((GameCanvas.keysHeld & GameCanvas.downMask[GameCanvas.controlScheme]) != 0) {
                        if (GameCanvas.player.vy > 0) {
                            GameCanvas.player.vy += 5;
                        } else {
                            GameCanvas.player.vy = 5;
                        }
                    } else {
                        GameCanvas.player.vy = (short) (GameCanvas.player.vy * 4 / 10);
                    }
                }

                // Per-ship bounds keep velocity within moveLimits; for every ship the downward
                // range is wider than the upward one.
                GameCanvas.player.vx = (short) GameCanvas.clamp(GameCanvas.player.vx, GameCanvas.moveLimits[GameCanvas.shipType][0], GameCanvas.moveLimits[GameCanvas.shipType][1]);
                GameCanvas.player.vy = (short) GameCanvas.clamp(GameCanvas.player.vy, GameCanvas.moveLimits[GameCanvas.shipType][2], GameCanvas.moveLimits[GameCanvas.shipType][3]);
                GameCanvas.shooting = false;
                // Charging and shooting only run while no released beam is active (chargeLevel 0).
                if (GameCanvas.chargeLevel == 0) {
                    if (GameCanvas.chargeCount < 12) {
                        // Counts frames in which fire is held in both the previous and the current
                        // latch; a frame whose previous latch lacked fire restarts the count.
                        if ((GameCanvas.keysPrevious & GameCanvas.fireMask[GameCanvas.controlScheme]) != 0 && (GameCanvas.keysHeld & GameCanvas.fireMask[GameCanvas.controlScheme]) != 0) {
                            GameCanvas.chargeCount++;
                        }
                        if ((GameCanvas.keysPrevious & GameCanvas.fireMask[GameCanvas.controlScheme]) == 0) {
                            GameCanvas.chargeCount = 0;
                        }
                        // Reaching 12 held frames starts the charge at 6 and plays sound 6; from
                        // the next frame the branches below take over.
                        if (GameCanvas.chargeCount == 12) {
                            GameCanvas.chargeFrames = 6;
                        }
                        if (GameCanvas.chargeCount == 12) {
                            GameCanvas.playSound(6);
                        }
                        // Without auto fire, each fresh press grants 8 frames of shooting; with
                        // auto fire, shooting is on every frame.
                        if ((GameCanvas.keysPressed & GameCanvas.fireMask[GameCanvas.controlScheme]) != 0 && !GameCanvas.autoFireActive) {
                            GameCanvas.shotCooldown = 8;
                        }
                        if (GameCanvas.shotCooldown > 0 || GameCanvas.autoFireActive) {
                            GameCanvas.shooting = true;
                            GameCanvas.shotCooldown--;
                        }
                    } else if ((GameCanvas.keysPrevious & GameCanvas.fireMask[GameCanvas.controlScheme]) != 0 && (GameCanvas.keysHeld & GameCanvas.fireMask[GameCanvas.controlScheme]) != 0) {
                        // The charge grows by one per frame while fire stays held.
                        GameCanvas.chargeFrames++;
                    } else {
                        // release the charged beam
                        if (GameCanvas.chargeFrames > 19) {
                            // On release the charge is capped at 19 and stored as the beam level
                            // and width source, the counters are reset and sound 5 plays.
                            GameCanvas.chargeFrames = 19;
                        }
                        GameCanvas.chargeLevel = GameCanvas.chargeFrames;
                        GameCanvas.chargeSaved = GameCanvas.chargeFrames;
                        GameCanvas.chargeFrames = 0;
                        GameCanvas.chargeCount = 0;
                        GameCanvas.playSound(5);
                    }
                }

                GameCanvas.keysSnapshot = GameCanvas.keysPrevious;
                if (GameCanvas.fireCooldown < 0) {
                    if (GameCanvas.shooting) {
                        // Fires one shot per entry of the ship type's pattern for the weapon
                        // level; type 1 at level 2 fires four.
                        for (int i = 0; i < GameCanvas.shotPatterns[GameCanvas.shipType][GameCanvas.weaponLevel].length; i++) {
                            GameCanvas.spawnShot(GameCanvas.player, GameCanvas.shotPatterns[GameCanvas.shipType][GameCanvas.weaponLevel][i][0], GameCanvas.shotPatterns[GameCanvas.shipType][GameCanvas.weaponLevel][i][1], 0, 0);
                        }
                        GameCanvas.fireCooldown = 1;
                    }
                } else {
                    GameCanvas.fireCooldown--;
                }

                // Moves by about a third of the velocity: x 80 with vx 25 gives (240 + 26) / 3 =
                // 88.
                GameCanvas.player.x = (short) ((GameCanvas.player.x * 3 + GameCanvas.player.vx + 1) / 3);
                GameCanvas.player.y = (short) ((GameCanvas.player.y * 3 + GameCanvas.player.vy + 1) / 3);
                // Keeps the ship within 12..148 horizontally and 12..144 vertically for a
                // 32-pixel-wide sprite.
                GameCanvas.player.x = (short) GameCanvas.clamp(GameCanvas.player.x, 12, 148);
                GameCanvas.player.y = (short) GameCanvas.clamp(GameCanvas.player.y, 12, 160 - GameCanvas.player.width / 2);
                break;
            case 2:
                // Exit run, with no player control: the ship steers toward x 80 within ship type
                // 0's limits, while vy, forced negative, grows by 1 each frame.
                GameCanvas.chargeLevel = 0;
                GameCanvas.chargeFrames = 0;
                GameCanvas.chargeCount = 0;
                GameCanvas.player.image = 6;
                // Once the ship is above y -20 the level is over: levelNumber advances, state 5 is
                // entered with nextState 6, and this level's medals are added to the total.
                if (GameCanvas.player.y < -20) {
                    GameCanvas.levelNumber++;
                    GameCanvas.nextState = 6;
                    Renderer.transitionFrame = 0;
                    GameCanvas.gameState = 5;
                    GameCanvas.medalTotal += GameCanvas.medals;
                    break;
                }

                if (GameCanvas.player.x < 80) {
                    GameCanvas.player.vx += 2;
                } else if (GameCanvas.player.x > 80) {
                    GameCanvas.player.vx -= 2;
                } else {
                    GameCanvas.player.vx = 0;
                }

                GameCanvas.player.vx = (short) GameCanvas.clamp(GameCanvas.player.vx, GameCanvas.moveLimits[0][0], GameCanvas.moveLimits[0][1]);
                GameCanvas.player.x = (short) ((GameCanvas.player.x * 3 + GameCanvas.player.vx + 1) / 3);
                if (GameCanvas.player.vy > 0) {
                    GameCanvas.player.vy = -1;
                }
                GameCanvas.player.vy--;
                GameCanvas.player.y += GameCanvas.player.vy;
                break;
            // Pulls the ship to (80, 142), moving 3 and 4 pixels a frame while more than 8 away
            // and 1 pixel after that; updateBoss holds the player here while the boss dies.
            case 3:
                GameCanvas.player.image = 6;
                GameCanvas.fireCooldown = 0;
                GameCanvas.flipTimer = 0;
                GameCanvas.chargeLevel = 0;
                GameCanvas.chargeFrames = 0;
                GameCanvas.chargeCount = 0;
                if (Math.abs(80 - GameCanvas.player.x) > 8) {
                    if (GameCanvas.player.x < 80) {
                        GameCanvas.player.x += 3;
                    } else if (GameCanvas.player.x > 80) {
                        GameCanvas.player.x -= 3;
                    }
                    GameCanvas.player.vx = 0;
                } else {
                    if (GameCanvas.player.x < 80) {
                        GameCanvas.player.x++;
                    } else if (GameCanvas.player.x > 80) {
                        GameCanvas.player.x--;
                    }
                    GameCanvas.player.vx = 0;
                }

                if (Math.abs(142 - GameCanvas.player.y) > 8) {
                    if (GameCanvas.player.y < 142) {
                        GameCanvas.player.y += 4;
                    } else if (GameCanvas.player.y > 142) {
                        GameCanvas.player.y -= 4;
                    }
                    GameCanvas.player.vy = 0;
                    break;
                }

                if (GameCanvas.player.y < 142) {
                    GameCanvas.player.y++;
                } else if (GameCanvas.player.y > 142) {
                    GameCanvas.player.y--;
                }
                GameCanvas.player.vy = 0;
                break;
            case 4:
                GameCanvas.chargeFrames = 0;
                GameCanvas.chargeCount = 0;
                GameCanvas.chargeLevel = 0;
                // Waits out the 26 hidden frames set at the explosion.
                if (GameCanvas.respawnTimer > 0) {
                    GameCanvas.respawnTimer--;
                    GameCanvas.player.image = -1;
                    break;
                }

                // A life is spent unless invincible is set; from 0 lives this gives -1 and the
                // game ends.
                if (!GameCanvas.invincible) {
                    GameCanvas.lives--;
                }

                // Re-entry starts below the screen at (80, 172) in state 5.
                if (GameCanvas.lives >= 0) {
                    GameCanvas.player.x = 80;
                    GameCanvas.player.vy = 24;
                    GameCanvas.player.y = 172;
                    GameCanvas.player.state = 5;
                    break;
                }
                // Game over: gameState 7, its timer at 0, and sound 4.
                GameCanvas.gameState = 7;
                GameCanvas.gameOverTimer = 0;
                GameCanvas.playSound(4);
                break;
            case 5:
                GameCanvas.chargeFrames = 0;
                GameCanvas.chargeCount = 0;
                GameCanvas.chargeLevel = 0;
                // The ship rises 6 pixels a frame while blinking, from 172 past 142 to 136, then
                // settles at 142 on the next frame.
                if (GameCanvas.player.y >= 142) {
                    GameCanvas.player.y -= 6;
                    if (GameCanvas.player.image == -1) {
                        GameCanvas.player.image = 6;
                        break;
                    }
                    GameCanvas.player.image = -1;
                    break;
                }

                GameCanvas.player.y = 142;
                // A new ship gets exactly one bomb and loses one weapon level. State 7 then
                // repositions it and starts the 63-frame blink on the next call.
                GameCanvas.bombs = 1;
                GameCanvas.hudDirty = true;
                GameCanvas.player.image = 6;
                if (GameCanvas.weaponLevel > 0) {
                    GameCanvas.weaponLevel--;
                }
                GameCanvas.player.state = 7;
                // Returns before the banking step, so the frame and shadow keep their values this
                // frame.
                return;
            default:
                break;
        }

        // banking animation frame
        if (GameCanvas.player.state != 2) {
            // Counts frames whose velocity has the same sign as the previous frame's; a zero or
            // reversed velocity restarts the count.
            if (GameCanvas.player.vx * GameCanvas.lastDx > 0) {
                GameCanvas.sameDirFrames++;
            } else {
                GameCanvas.sameDirFrames = 0;
            }

            GameCanvas.lastDx = GameCanvas.player.vx;
            // The frame drifts back toward 0 when the ship is not moving sideways, and steps 1 per
            // frame in the direction of motion otherwise.
            if (GameCanvas.player.vx == 0) {
                if (GameCanvas.player.frame > 0) {
                    GameCanvas.player.frame--;
                } else if (GameCanvas.player.frame < 0) {
                    GameCanvas.player.frame++;
                }
            } else if (GameCanvas.player.vx < 0) {
                GameCanvas.player.frame--;
            } else {
                GameCanvas.player.frame++;
            }

            // Banking is limited to -2..2 until the ship has moved the same way for 11 frames.
            // After that the frame keeps stepping and wraps between 8 and -6, which gives a roll.
            if (GameCanvas.sameDirFrames < 11) {
                GameCanvas.player.frame = (short) GameCanvas.clamp(GameCanvas.player.frame, -2, 2);
            }
            if (GameCanvas.player.frame > 8) {
                GameCanvas.player.frame = -6;
            }
            if (GameCanvas.player.frame < -6) {
                GameCanvas.player.frame = 8;
            }
        } else {
            // During the exit run the frame keeps stepping and wraps from 8 to -6.
            GameCanvas.player.frame++;
            if (GameCanvas.player.frame > 8) {
                GameCanvas.player.frame = -6;
            }
        }

        // The sheet column is frame / 2 + 3, rounded toward zero: frames -2..2 give columns 2 to
        // 4, frame 8 gives 7 and frame -6 gives 0. The sheet row is the ship type.
        GameCanvas.player.srcX = (short) ((GameCanvas.player.frame / 2 + 3) * GameCanvas.player.width);
        GameCanvas.player.srcY = (short) (GameCanvas.shipType * GameCanvas.player.height);
        if (GameCanvas.bombTimer > 0) {
            GameCanvas.bombTimer--;
        }

        if (GameCanvas.player.image != -1 && GameCanvas.shadowsEnabled) {
            GameCanvas.player.shadow.image = 54;
            GameCanvas.player.shadow.x = (short) (GameCanvas.player.x + GameCanvas.shadowOffsetX);
            GameCanvas.player.shadow.y = (short) (GameCanvas.player.y + GameCanvas.shadowOffsetY);
            // The shadow sheet holds a block of columns per ship type, in reverse order to the
            // ship sheet, hence 7 minus the ship's column.
            GameCanvas.player.shadow.srcX = (short) (8 * GameCanvas.shipType * 16 + (7 - (GameCanvas.player.frame / 2 + 3)) * GameCanvas.player.shadow.width);
        } else {
            GameCanvas.player.shadow.image = -1;
        }
    }

    /* ---------- sprite update routines ---------- */

    // wingmen following the player
    public static final void updateWingmen() {
        // Moves each wingman through three states: 0 flies from off-screen to its slot beside the
        // player, 1 follows the slot for 80 frames, and 2 flies away and is freed off-screen. The
        // live count is read before the loop so that removals during the pass do not change how
        // many wingmen are visited.
        short count = GameCanvas.poolCursor[2];
        int found = 0;
        for (int i = 0; i < GameCanvas.registry[2].length && found < count; i++) {
            Sprite wingman = GameCanvas.registry[2][i];
            if (!wingman.free) {
                found++;
                switch (wingman.state) {
                    case 0:
                        // Any player state other than flying sends the wingman away.
                        if (GameCanvas.player.state != 1) {
                            wingman.state = 2;
                            break;
                        }
                        // Approach: timer starts at 11, where the tens digit means x is not yet
                        // settled and the units digit means y is not. Each axis clears its digit
                        // once inside its window, and timer 0 switches the wingman to following.
                        if (wingman.timer != 0) {
                            // The window around the slot is the player position plus the wingman's
                            // offset plus the velocity bounds of the player's ship type; outside
                            // it, velocity steps by 1 toward the slot.
                            if (wingman.x < GameCanvas.player.x + wingman.offX + GameCanvas.moveLimits[GameCanvas.player.shipType][0]) {
                                wingman.vx++;
                            } else if (wingman.x > GameCanvas.player.x + wingman.offX + GameCanvas.moveLimits[GameCanvas.player.shipType][1]) {
                                wingman.vx--;
                            } else {
                                // Inside the window, velocity decays to 4/5 each frame.
                                wingman.vx *= 4;
                                wingman.vx /= 5;
                                if (wingman.timer == 10 || wingman.timer == 11) {
                                    wingman.timer -= 10;
                                }
                            }
                            if (wingman.vx > 0) {
                                wingman.frame = 4;
                            } else {
                                wingman.frame = 2;
                            }
                            if (wingman.y < GameCanvas.player.y + wingman.offY + GameCanvas.moveLimits[GameCanvas.player.shipType][2]) {
                                wingman.vy++;
                            } else if (wingman.y > GameCanvas.player.y + wingman.offY + GameCanvas.moveLimits[GameCanvas.player.shipType][3]) {
                                wingman.vy--;
                            } else {
                                wingman.vy *= 4;
                                wingman.vy /= 5;
                                if (wingman.timer == 11) {
                                    wingman.timer = 10;
                                } else if (wingman.timer == 1) {
                                    wingman.timer = 0;
                                }
                            }
                            wingman.vx = (short) GameCanvas.clamp(wingman.vx, GameCanvas.moveLimits[GameCanvas.player.shipType][0], GameCanvas.moveLimits[GameCanvas.player.shipType][1]);
                            wingman.vy = (short) GameCanvas.clamp(wingman.vy, GameCanvas.moveLimits[GameCanvas.player.shipType][2], GameCanvas.moveLimits[GameCanvas.player.shipType][3]);
                            // Same third-of-velocity step as the player uses.
                            wingman.x = (short) ((wingman.x * 3 + wingman.vx + 1) / 3);
                            wingman.y = (short) ((wingman.y * 3 + wingman.vy + 1) / 3);
                            break;
                        }
                        // Both axes are settled: follow for 80 frames.
                        wingman.timer = 80;
                        wingman.state++;
                        break;
                    case 1:
                        if (wingman.timer > 0 && GameCanvas.player.state == 1) {
                            // Smooths velocity toward the slot with v = (3v + (slot - position)) /
                            // 4, so a 40-pixel gap from rest gives a first step of 10.
                            wingman.vx *= 3;
                            wingman.vx += GameCanvas.player.x + wingman.offX - wingman.x;
                            wingman.vx /= 4;
                            wingman.vy *= 3;
                            wingman.vy += GameCanvas.player.y + wingman.offY - wingman.y;
                            wingman.vy /= 4;
                            wingman.x += wingman.vx;
                            wingman.y += wingman.vy;
                            // The banking frame is copied from the player.
                            wingman.frame = GameCanvas.player.frame;
                            if (GameCanvas.shooting && GameCanvas.fireCooldown < 0) {
                                // Two shots with sideways speed aux, +1 or -1 depending on the
                                // side. updateShots moves them 10 pixels up each frame and does
                                // not use their vy.
                                GameCanvas.spawnShot(wingman, -2, -14, wingman.aux, -2);
                                GameCanvas.spawnShot(wingman, 2, -14, wingman.aux, -2);
                            }
                            wingman.timer--;
                            break;
                        }
                        wingman.vy = 0;
                        wingman.vx = 0;
                        wingman.state++;
                        break;
                    case 2:
                        // Leaving: accelerates upward, and sideways away from the player, each
                        // frame.
                        wingman.vy--;
                        wingman.y += wingman.vy;
                        if (wingman.x > GameCanvas.player.x) {
                            wingman.vx++;
                            wingman.frame = 4;
                        } else {
                            wingman.vx--;
                            wingman.frame = 2;
                        }
                        wingman.x += wingman.vx;
                        // A wingman is freed once outside -16..176. The last one to leave clears
                        // wingmenActive, so a new pickup can summon more.
                        if (wingman.x >= -16 && wingman.x <= 176 && wingman.y >= -16 && wingman.y <= 176) {
                            break;
                        }
                        GameCanvas.removeSprite(wingman);
                        GameCanvas.wingmenCount--;
                        if (GameCanvas.wingmenCount == 0) {
                            GameCanvas.wingmenActive = false;
                        }
                        break;
                    default:
                        break;
                }

                // Sheet column 3 when still, 2 when moving left, 4 when moving right; the shadow
                // uses the mirrored column 7 - column.
                int column = 3;
                wingman.srcX = (short) (3 * wingman.width);
                if (wingman.vx < 0) {
                    wingman.srcX -= wingman.width;
                    column--;
                } else if (wingman.vx > 0) {
                    wingman.srcX += wingman.width;
                    column++;
                }

                if (wingman.shadow != null) {
                    if (wingman.image != -1) {
                        wingman.shadow.image = 54;
                        wingman.shadow.x = (short) (wingman.x + GameCanvas.shadowOffsetX);
                        wingman.shadow.y = (short) (wingman.y + GameCanvas.shadowOffsetY);
                        wingman.shadow.srcX = (short) (8 * wingman.shipType * 16 + (7 - column) * wingman.shadow.width);
                    } else {
                        wingman.shadow.image = -1;
                    }
                }
            }
        }
    }

    // player shots
    public static final void updateShots() {
        // Moves every live player shot 10 pixels up and vx pixels sideways per frame, and frees
        // shots above the top or beyond either side.
        short count = GameCanvas.poolCursor[5];
        int found = 0;
        for (int i = 0; i < GameCanvas.registry[5].length && found < count; i++) {
            Sprite shot = GameCanvas.registry[5][i];
            if (!shot.free) {
                found++;
                if (shot.y < 0 || shot.x < 0 || shot.x > 160) {
                    GameCanvas.removeSprite(shot);
                }
                shot.y -= 10;
                shot.x += shot.vx;
            }
        }
    }

    // level events that spawn enemies at intervals
    public static final void updateSpawners() {
        // Runs the spawner sprites made from level events. Each holds its eventTable row in data;
        // when frame reaches 0 it spawns one object chosen by column 2, spends one repeat and
        // reloads frame from column 10. With column 3 at 5 and column 10 at 8, five enemies appear
        // 9 frames apart; a count of 0 or less still spawns once.
        short count = GameCanvas.poolCursor[7];
        int found = 0;
        for (int i = 0; i < GameCanvas.registry[7].length && found < count; i++) {
            Sprite event = GameCanvas.registry[7][i];
            if (!event.free) {
                found++;
                if (event.frame == 0) {
                    short eventType = event.data[2];
                    // Spawned sprites copy layerTag, so they record which event row produced them.
                    GameCanvas.layerTag = event.layer;
                    switch (eventType) {
                        case 0:
                            // Kind numbers encode pool and family: kind % 100 is the pool and kind
                            // % 10000 the family, so 10100 and 20100 are variants 1 and 2 of
                            // family 100 in pool 0.
                            GameCanvas.spawnFromData(10100, event.data);
                            break;
                        case 1:
                            GameCanvas.spawnFromData(20100, event.data);
                            break;
                        case 2:
                            GameCanvas.spawnFromData(30100, event.data);
                            break;
                        case 3:
                            GameCanvas.spawnFromData(40100, event.data);
                            break;
                        case 4:
                            GameCanvas.spawnFromData(50100, event.data);
                            break;
                        case 10:
                            GameCanvas.spawnFromData(800, event.data);
                            break;
                        case 20:
                            // Type 20 makes a standalone turret from the row.
                            GameCanvas.spawnChild(null, (short) 0, (short) 0, event.data);
                            break;
                        case 21:
                            GameCanvas.spawnMarker(event.data);
                            break;
                        case 22:
                            GameCanvas.spawnBurst(event.data);
                            break;
                        case 31:
                            GameCanvas.spawnFromData(500, event.data);
                            break;
                        case 32:
                            GameCanvas.spawnFromData(400, event.data);
                            break;
                        case 40:
                            GameCanvas.spawnFromData(60100, event.data);
                            break;
                        case 41:
                            GameCanvas.spawnFromData(900, event.data);
                            break;
                        case 51:
                            GameCanvas.spawnFromData(10200, event.data);
                            break;
                        case 52:
                            GameCanvas.spawnFromData(20200, event.data);
                            break;
                        case 53:
                            GameCanvas.spawnFromData(30200, event.data);
                            break;
                        case 54:
                            GameCanvas.spawnFromData(40200, event.data);
                            break;
                        case 55:
                            GameCanvas.spawnFromData(50200, event.data);
                            break;
                        case 60: {
                            // Type 60 places an item directly. Column 4 picks weapon, life,
                            // wingmen, bomb or medal, and column 9 gives its fall speed.
                            short itemType = event.data[4];
                            int kind = 0;
                            switch (itemType) {
                                case 0:
                                    kind = 401;
                                    break;
                                case 1:
                                    kind = 101;
                                    break;
                                case 2:
                                    kind = 301;
                                    break;
                                case 3:
                                    kind = 201;
                                    break;
                                case 4:
                                    kind = 501;
                                    break;
                                default:
                                    break;
                            }
                            GameCanvas.spawnPickup(kind, event.data[6], event.data[7], event.data[9]);
                            break;
                        }
                        case 70:
                            GameCanvas.spawnFromData(600, event.data);
                            break;
                        case 80:
                            GameCanvas.spawnFromData(700, event.data);
                            break;
                        default:
                            break;
                    }

                    event.timer--;
                    // The spawner is freed after its last repeat.
                    if (event.timer <= 0) {
                        GameCanvas.removeSprite(event);
                    }
                    event.frame = event.data[10];
                } else {
                    event.frame--;
                }
            }
        }
    }

    // enemies
    public static final void updateTargets() {
        // Updates every live pool-0 sprite: it dispatches movement by family, culls off-screen
        // sprites, applies contact with the player and shot and beam damage, scores kills, and
        // frees destroyed enemies that drop items.
        short count = GameCanvas.poolCursor[0];
        int found = 0;
        for (int i = 0; i < GameCanvas.registry[0].length && found < count; i++) {
            Sprite target = GameCanvas.registry[0][i];
            if (!target.free) {
                found++;
                // graceTimer shields freshly spawned sprites from off-screen culling during their
                // first frames.
                if (target.graceTimer > 0) {
                    target.graceTimer--;
                }

                short family = (short) (target.kind % 10000);
                if (family == 100) {
                    GameCanvas.updateMover(target);
                } else if (family == 300) {
                    GameCanvas.updateGunner(target);
                } else if (family == 500 || family == 400) {
                    GameCanvas.updateWalker(target);
                } else if (family == 800) {
                    GameCanvas.updateJumper(target);
                } else if (family == 600) {
                    // Family 600 scenery only moves with the scroll.
                    target.y += GameCanvas.scrollDelta;
                } else if (family == 900) {
                    GameCanvas.updateScroller(target);
                } else if (family == 200) {
                    // Of the boss family, variant 3 is moved by updateBoss and variants 4 and 5
                    // through Renderer; variants 1 and 2 are not moved in this method.
                    if (target.kind == 30200) {
                        GameCanvas.updateBoss(target);
                    }
                    if (target.kind == 40200) {
                        Renderer.updateLargeBoss(target);
                    }
                    if (target.kind == 50200) {
                        Renderer.updateFinalBoss(target);
                    }
                }

                // Off-screen means more than one sprite width or height past an edge. Sprites
                // whose removeOffscreen is false, such as turrets and bosses, are never culled
                // here.
                if (target.removeOffscreen && target.graceTimer <= 0 && (target.x > 160 + target.width || target.y > 160 + target.height || target.x < -target.width || target.y < -target.height)) {
                    GameCanvas.removeSprite(target);
                }

                // Contact counts only with sprites drawn above depth 1, so depth-0 ground objects
                // and depth-1 turrets never touch the player. Kind 700 is excluded too, and on
                // level 8, from event 55 on, contact is ignored while the player is above y 22.
                if (GameCanvas.player.state != 4 && GameCanvas.overlaps(target, GameCanvas.player) && target.depth > 1 && target.kind != 700 && (GameCanvas.levelNumber != 8 || GameCanvas.eventIndex < 55 || GameCanvas.player.y >= 22)) {
                    // The explosion is drawn halfway between the two centres.
                    GameCanvas.spawnAt((GameCanvas.player.x + target.x) / 2, (GameCanvas.player.y + target.y) / 2);
                    // A contact adds one hit while the ship flies and its count is not negative;
                    // while it blinks after a respawn, updatePlayer clears the count each frame.
                    if (GameCanvas.player.state == 1 && GameCanvas.player.timer >= 0) {
                        GameCanvas.player.timer++;
                    }
                    // Enemies removed on contact vanish without a drop or a score.
                    if (target.removeOnContact) {
                        GameCanvas.removeSprite(target);
                    }
                }

                boolean hitShown = false;
                // Shots are tested only against hittable enemies whose centre is on screen; a shot
                // hits when its point lies inside the enemy's half-extent box.
                if (!target.free && target.hittable && target.x >= 0 && target.x <= 160 && target.y >= 0 && target.y <= 160) {
                    short shotCount = GameCanvas.poolCursor[5];
                    int shotsFound = 0;
                    for (int j = 0; j < GameCanvas.registry[5].length && shotsFound < shotCount; j++) {
                        Sprite shot = GameCanvas.registry[5][j];
                        if (!shot.free) {
                            if (target.y + target.halfHeight >= shot.y && shot.y >= target.y - target.halfHeight && target.x + target.halfWidth >= shot.x && shot.x >= target.x - target.halfWidth) {
                                // Damage equals the shot's health, which is 1 for every shot
                                // spawnShot makes.
                                target.health -= shot.health;
                                int hitX = (shot.x + target.x) / 2;
                                int hitY = (shot.y + target.y) / 2;
                                // Only one explosion per enemy per frame, however many shots hit
                                // it.
                                if (!hitShown) {
                                    GameCanvas.spawnAt(hitX, hitY);
                                }
                                hitShown = true;
                                GameCanvas.removeSprite(shot);
                            }
                            shotsFound++;
                        }
                    }

                    // charged beam above the player
                    if (GameCanvas.chargeLevel > 0) {
                        // The beam's half-width is chargeSaved / 4, so a full charge of 19 gives 4
                        // pixels on each side of the player's x. Anything above the ship that
                        // overlaps that column takes 2 damage per frame.
                        int beamHalf = GameCanvas.chargeSaved / 2 / 2;
                        if (target.x + target.halfWidth >= GameCanvas.player.x - beamHalf && GameCanvas.player.x + beamHalf >= target.x - target.halfWidth && target.y < GameCanvas.player.y) {
                            if (!hitShown) {
                                GameCanvas.spawnAt(target.x, target.y);
                            }
                            target.health -= 2;
                        }
                    }
                }

                // Score is awarded only once: scoreValue is zeroed, so a dead enemy kept for later
                // frames does not score again.
                if (target.health <= 0 && target.scoreValue > 0) {
                    GameCanvas.score += target.scoreValue;
                    target.scoreValue = 0;
                    GameCanvas.kills++;
                }

                // Only enemies marked dropsItem are freed here. Bosses, turrets, kind 700 scenery
                // and family 500 vehicles are left to their own updaters.
                if (target.health <= 0 && target.dropsItem) {
                    // Family 600 scenery always offers a weapon item, which spawnPickup turns into
                    // a medal at full power.
                    if (target.kind == 600) {
                        GameCanvas.spawnPickup(401, target.x, target.y, 0);
                    } else {
                        GameCanvas.dropPickup(target.x, target.y);
                    }
                    GameCanvas.spawnExplosion(target.x, target.y);
                    GameCanvas.removeSprite(target);
                }
            }
        }
    }

    /**
     * Moves the variant-3 boss. In state 0 it bounces within x 53..106 and y 10..80, shifting
     * against the player's sideways motion, and is hittable only when timer, its count of living
     * turrets, is 0. At 0 health it enters state 10, which moves it up while drawing explosions
     * and drives the player into centring and then the exit run.
     */
    public static final void updateBoss(Sprite sh) {
        switch (sh.state) {
            case 0:
                if (sh.health > 0) {
                    if (GameCanvas.player.state == 1) {
                        // Shifting by an eighth of the player's vx, opposite to it, while the
                        // player flies.
                        sh.x += sh.vx - GameCanvas.player.vx / 8;
                    } else {
                        sh.x += sh.vx;
                    }
                    sh.y += sh.vy;
                    if (sh.timer == 0) {
                        sh.hittable = true;
                    } else {
                        sh.hittable = false;
                    }

                    // While the boss rises, on every y divisible by 11, the first 7 - y / 18
                    // turrets still alive (dir below 9) are armed: each fires once and is hittable
                    // for the next 60 frames. At y 44 that arms the first five.
                    if (sh.vy < 0 && sh.y % 11 == 0) {
                        for (int i = 0; i < 7 - sh.y / 18; i++) {
                            if (sh.children[i].dir < 9) {
                                sh.children[i].cooldown = 60;
                                sh.children[i].timer = -1;
                            }
                        }
                    }

                    if (sh.y > 80 && sh.vy > 0) {
                        sh.vy *= -1;
                    } else if (sh.y < 10 && sh.vy < 0) {
                        sh.vy *= -1;
                    }

                    if (sh.x > 106 && sh.vx > 0) {
                        sh.vx *= -1;
                        break;
                    }
                    if (sh.x < 53 && sh.vx < 0) {
                        sh.vx *= -1;
                    }
                    break;
                }
                // Destroyed: vertical motion stops and the death state begins.
                sh.vy = 0;
                sh.state = 10;
                break;
            case 10:
                sh.hittable = false;
                // Two explosions per frame at random points within 24 and 48 pixels of the centre.
                GameCanvas.spawnAt(sh.x + GameCanvas.randomRange(-24, 24), sh.y + GameCanvas.randomRange(-24, 24));
                GameCanvas.spawnAt(sh.x + GameCanvas.randomRange(-48, 48), sh.y + GameCanvas.randomRange(-48, 48));
                GameCanvas.player.y--;
                // The player is held in state 3, centring, until the boss has risen past y -70,
                // then put into the exit run, which ends the level.
                if (sh.y < -70) {
                    GameCanvas.player.state = 2;
                } else {
                    GameCanvas.player.state = 3;
                }
                sh.y--;
                break;
            default:
                break;
        }

        if (sh.shadow != null) {
            sh.shadow.x = (short) (sh.x + GameCanvas.shadowOffsetX);
            sh.shadow.y = (short) (sh.y + GameCanvas.shadowOffsetY);
        }
    }

    /**
     * Moves the flying enemies of family 100, one behaviour per variant, then sets their sheet
     * column and moves their shadow.
     */
    public static final void updateMover(Sprite sh) {
        switch (sh.kind) {
            case 10100:
                sh.x += sh.vx;
                sh.y += sh.vy;
                // Variant 1 flies straight, and its frame is looked up from the signs of its
                // velocity.
                sh.frame = GameCanvas.dirFrames[GameCanvas.sign(sh.vy)][GameCanvas.sign(sh.vx)];
                break;
            case 20100:
                // Variant 2: timer holds the y at which it turns, reached from either direction;
                // timer 0 means it has turned already, or turns at once when spawned with 0.
                if (sh.vy < 0 && sh.y <= sh.timer || sh.vy > 0 && sh.y >= sh.timer) {
                    sh.timer = 0;
                }
                if (sh.timer == 0) {
                    if (sh.homing) {
                        // Homing steps toward the player's x by at most vx pixels; dir becomes +1,
                        // 0 or -1 from the step's sign and offsets the frame.
                        int step = GameCanvas.clamp(GameCanvas.player.x - sh.x, -sh.vx, sh.vx);
                        sh.dir = (byte) (1 - GameCanvas.sign(step));
                        sh.x += step;
                    } else {
                        // Without homing it keeps to its side and accelerates by 1 each frame.
                        sh.x += sh.vx;
                        if (sh.vx > 0) {
                            sh.dir = 1;
                            sh.vx++;
                        } else if (sh.vx < 0) {
                            sh.dir = -1;
                            sh.vx--;
                        } else {
                            sh.dir = 0;
                        }
                    }
                }
                sh.y += sh.vy;
                // Base frame is 12 when descending and 9 otherwise.
                if (sh.vy > 0) {
                    sh.frame = 12;
                } else {
                    sh.frame = 9;
                }
                sh.frame += sh.dir;
                break;
            case 30100:
                // Variant 3: dir holds twice a compass direction. Every cycle + 2 frames it turns
                // by spinStep compass steps, wrapping within 0..15, and it moves along
                // dirOffsets[dir / 2] scaled by vx and vy.
                if (sh.timer > sh.cycle) {
                    sh.dir += sh.spinStep * 2;
                    if (sh.dir < 0) {
                        sh.dir += 16;
                    }
                    if (sh.dir > 15) {
                        sh.dir -= 16;
                    }
                    sh.timer = 0;
                } else {
                    sh.timer++;
                }
                sh.x += sh.vx * GameCanvas.dirOffsets[sh.dir / 2][0];
                sh.y += sh.vy * GameCanvas.dirOffsets[sh.dir / 2][1];
                sh.frame = (short) (sh.dir / 2);
                break;
            case 40100:
                if (sh.state == 0) {
                    // Variant 4 first flies in until y reaches its stop (column 11, or the
                    // player's y when column 11 was 0 or less). It then moves with the ground at
                    // twice the scroll, stepping its direction every cooldownMax + 1 frames.
                    if (sh.timer == 0) {
                        sh.y += GameCanvas.scrollDelta * 2;
                        if (sh.cooldown == 0) {
                            sh.dir++;
                            sh.cooldown = sh.cooldownMax;
                        } else {
                            sh.cooldown--;
                        }
                        // At direction 3 it leaves: it fires one bullet straight down if it
                        // stopped at a fixed y (aux -1), then flies back up in state 1.
                        if (sh.dir == 3) {
                            if (sh.aux < 0) {
                                GameCanvas.spawnBullet(sh.x, sh.y, 0, 1, 0);
                            }
                            sh.state++;
                        }
                    } else {
                        sh.x += sh.vx;
                        short stopY;
                        if (sh.timer == -1) {
                            stopY = GameCanvas.player.y;
                        } else {
                            stopY = sh.timer;
                            // A fixed stop sets aux, the bullet flag, to -1; a stop that tracks
                            // the player leaves aux at 0, so that enemy never fires.
                            sh.aux = -1;
                        }
                        if (sh.y >= stopY) {
                            sh.timer = 0;
                        }
                        sh.y += sh.vy;
                    }
                } else {
                    sh.x += sh.vx;
                    sh.y -= sh.vy;
                }
                if (sh.dir == 0) {
                    sh.frame = 12;
                    break;
                }
                // Frame 12 before turning, and frames 14 to 16 for directions 1 to 3.
                sh.frame = (short) (13 + sh.dir);
                break;
            case 50100:
                switch (sh.state) {
                    // Variant 5: state 0 bleeds vx down by 1 per frame while moving vertically,
                    // state 1 travels column 11's number of pixels vertically, and state 2 eases
                    // vx toward targetVx by 1 per frame.
                    case 0:
                        if (sh.vx != 0) {
                            sh.x += sh.vx;
                            if (sh.vx > 0) {
                                sh.vx--;
                            } else {
                                sh.vx++;
                            }
                        } else {
                            sh.state++;
                        }
                        sh.y += sh.vy;
                        break;
                    case 1:
                        sh.y += sh.vy;
                        if (sh.vy > 0) {
                            // remaining counts down by the vertical distance covered, whichever
                            // way the enemy moves.
                            sh.remaining -= sh.vy;
                        } else {
                            sh.remaining += sh.vy;
                        }
                        if (sh.remaining <= 0) {
                            sh.state++;
                        }
                        break;
                    case 2:
                        sh.x += sh.vx;
                        sh.y += sh.vy;
                        if (sh.vx < sh.targetVx) {
                            sh.vx++;
                        } else if (sh.vx > sh.targetVx) {
                            sh.vx--;
                        }
                        // vy is added twice in state 2, so the enemy moves at double vertical
                        // speed there.
                        sh.y += sh.vy;
                        break;
                    default:
                        break;
                }
                // Frame 9 rising or 12 descending, shifted by 1 toward the sideways motion except
                // while state 1 travels straight.
                if (sh.vy < 0) {
                    sh.frame = 9;
                    if (sh.state != 1) {
                        if (sh.vx > 0) {
                            sh.frame++;
                            break;
                        }
                        if (sh.vx < 0) {
                            sh.frame--;
                        }
                    }
                    break;
                }
                sh.frame = 12;
                if (sh.state != 1) {
                    if (sh.vx > 0) {
                        sh.frame++;
                        break;
                    }
                    if (sh.vx < 0) {
                        sh.frame--;
                    }
                }
                break;
            case 60100:
                switch (sh.state) {
                    case 0:
                        // Variant 6, the large gunship: until y reaches timer it moves by vy / 6
                        // plus the scroll, with vy growing. After that it moves by vy / 5 plus the
                        // scroll, with vy shrinking, while homing or accelerating sideways.
                        if (sh.vy < 0 && sh.y <= sh.timer || sh.vy > 0 && sh.y >= sh.timer) {
                            sh.timer = 0;
                        }
                        if (sh.timer == 0) {
                            sh.y += sh.vy / 5 + GameCanvas.scrollDelta;
                            sh.vy--;
                            if (sh.homing) {
                                sh.x += GameCanvas.clamp(GameCanvas.player.x - sh.x, -sh.vx, sh.vx);
                            } else {
                                if (sh.vx > 0) {
                                    sh.vx++;
                                } else if (sh.vx < 0) {
                                    sh.vx--;
                                }
                                sh.x += sh.vx;
                            }
                        } else {
                            sh.y += sh.vy / 6 + GameCanvas.scrollDelta;
                            sh.vy++;
                        }
                        // Every cooldown + 1 frames it fires a spread of three bullets with
                        // directions (-1, ±2), (0, ±2) and (1, ±2): upward when the player is
                        // above it, downward otherwise. animFrame -2 keeps them from moving with
                        // the scroll.
                        if (sh.aux <= 0) {
                            // three-way spread towards the player's side
                            if (GameCanvas.player.y < sh.y) {
                                short gunX = (short) (sh.x + sh.vx);
                                short gunY = (short) (sh.y + sh.vy / 5 + GameCanvas.scrollDelta);
                                GameCanvas.spawnBullet(gunX, gunY, -1, -2, -2);
                                GameCanvas.spawnBullet(gunX, gunY, 0, -2, -2);
                                GameCanvas.spawnBullet(gunX, gunY, 1, -2, -2);
                            } else {
                                short gunX = (short) (sh.x + sh.vx);
                                short gunY = (short) (sh.y + sh.vy / 5 + GameCanvas.scrollDelta);
                                GameCanvas.spawnBullet(gunX, gunY, -1, 2, -2);
                                GameCanvas.spawnBullet(gunX, gunY, 0, 2, -2);
                                GameCanvas.spawnBullet(gunX, gunY, 1, 2, -2);
                            }
                            sh.aux = sh.cooldown;
                            break;
                        }
                        sh.aux--;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // The gunship keeps source x 0; the other variants take frame × width.
        if (sh.kind != 60100) {
            sh.srcX = (short) (sh.frame * sh.width);
        }

        if (sh.shadow != null) {
            sh.shadow.x = (short) (sh.x + GameCanvas.shadowOffsetX);
            sh.shadow.y = (short) (sh.y + GameCanvas.shadowOffsetY);
            if (sh.kind != 60100) {
                sh.shadow.srcX = (short) (sh.frame * sh.shadow.width);
            } else {
                sh.shadow.srcX = 0;
            }
        }
    }

    /**
     * Family 900 moves with the scroll plus its own vy, and is hittable only once timer, its count
     * of living turrets, is 0. A turret's death sets cooldown to -1, which is cleared here.
     */
    public static final void updateScroller(Sprite sh) {
        if (sh.cooldown < 0) {
            sh.cooldown = 0;
        }
        sh.y += sh.vy + GameCanvas.scrollDelta;
        if (sh.timer == 0) {
            sh.hittable = true;
        } else {
            sh.hittable = false;
        }
    }

    /**
     * Updates the turret variants of pool 0. Each variant sets dir, and the sheet column at the
     * end is dir × width: directions 0 to 7 come from aimDirection, and higher values are
     * destroyed or closed frames.
     */
    public static final void updateGunner(Sprite sh) {
        if (sh.kind == 10300) {
            // Variant 1 rides its vehicle at the offset updateWalker writes into vx and vy.
            sh.x = (short) (sh.parent.x + sh.vx);
            sh.y = (short) (sh.parent.y + sh.vy);
            if (sh.health > 0) {
                // Aims at the player every frame, and every cooldown + 2 frames fires an aimed
                // bullet from the edge of the sprite in that direction.
                sh.dir = GameCanvas.aimDirection(GameCanvas.player.x - sh.x, GameCanvas.player.y - sh.y);
                if (sh.timer < 0) {
                    GameCanvas.spawnBullet(sh.x + GameCanvas.dirOffsets[sh.dir][0] * sh.halfWidth, sh.y + GameCanvas.dirOffsets[sh.dir][1] * sh.halfHeight, 0, 0, -2);
                    sh.timer = sh.cooldown;
                } else {
                    sh.timer--;
                }
            } else if (sh.dir < 8) {
                // First dead frame: tells the vehicle its turret is gone, which lets updateWalker
                // make the vehicle hittable; after that the turret alternates frames 8 and 9.
                sh.parent.timer--;
                sh.parent.cooldown = -1;
                sh.dir = 8;
            } else if (sh.dir == 8) {
                sh.dir = 9;
            } else {
                sh.dir = 8;
            }
        } else if (sh.kind == 20300) {
            switch (sh.state) {
                case 0:
                    // Variant 2 in state 0 is a standalone turret that moves with the ground.
                    sh.y += GameCanvas.scrollDelta;
                    if (sh.health > 0) {
                        if (sh.frame == 0) {
                            if (sh.vx == 0 && sh.vy == 0) {
                                // A stationary turret aims at the player, while a moving one keeps
                                // the dir given at spawn. Multiplying both offsets by 8 leaves the
                                // chosen direction unchanged.
                                sh.dir = GameCanvas.aimDirection((GameCanvas.player.x - sh.x) * 8, (GameCanvas.player.y - sh.y) * 8);
                            }
                            // With a positive limit the turret stays open for limit + 1 frames,
                            // then hides.
                            if (sh.limit > 0) {
                                if (sh.aux < sh.limit) {
                                    sh.aux++;
                                } else {
                                    sh.aux = 0;
                                    sh.frame = 8;
                                }
                            }
                            if (sh.timer <= 0) {
                                if (sh.vx == 0 && sh.vy == 0) {
                                    GameCanvas.spawnBullet(sh.x + GameCanvas.dirOffsets[sh.dir][0] * sh.halfWidth, sh.y + GameCanvas.dirOffsets[sh.dir][1] * sh.halfHeight, 0, 0, 1);
                                } else {
                                    GameCanvas.spawnBullet(sh.x + GameCanvas.dirOffsets[sh.dir][0] * sh.halfWidth, sh.y + GameCanvas.dirOffsets[sh.dir][1] * sh.halfHeight, sh.vx, sh.vy, 1);
                                }
                                sh.timer = sh.cooldown;
                            } else {
                                sh.timer--;
                            }
                            sh.image = 61;
                            sh.hittable = true;
                            break;
                        }
                        // hidden phase
                        if (sh.aux < sh.period) {
                            sh.aux++;
                            sh.frame = (short) (8 - sh.dir);
                        } else {
                            sh.aux = 0;
                            sh.frame = 0;
                        }
                        sh.image = -1;
                        sh.hittable = false;
                        break;
                    }
                    sh.hittable = false;
                    if (sh.dir == 10) {
                        sh.dir = 9;
                        break;
                    }
                    sh.dir = 10;
                    break;
                case 100:
                    if (sh.parent != null) {
                        sh.x = (short) (sh.parent.x + sh.vx);
                        sh.y = (short) (sh.parent.y + sh.vy);
                    }
                    if (sh.health > 0) {
                        if (sh.cooldown > 0) {
                            if (sh.aux == -1) {
                                sh.dir = GameCanvas.aimDirection(GameCanvas.player.x - sh.x, GameCanvas.player.y - sh.y);
                            } else if (sh.aux <= 16) {
                                sh.dir = (byte) (sh.aux / 4);
                            } else {
                                sh.dir = (byte) ((sh.aux + 2) / 4);
                            }
                            if (sh.timer < 0) {
                                if (sh.aux == -1) {
                                    GameCanvas.spawnBullet(sh.x + GameCanvas.dirOffsets[sh.dir][0] * sh.halfWidth, sh.y + GameCanvas.dirOffsets[sh.dir][1] * sh.halfHeight, 0, 0, -2);
                                } else {
                                    GameCanvas.spawnBullet(sh.x + GameCanvas.dirOffsets[sh.dir][0] * sh.halfWidth, sh.y + GameCanvas.dirOffsets[sh.dir][1] * sh.halfHeight, GameCanvas.arcOffsets[sh.aux][0], GameCanvas.arcOffsets[sh.aux][1], -2);
                                }
                                sh.timer = 1;
                            }
                            sh.cooldown--;
                            sh.hittable = true;
                            break;
                        }
                        sh.dir = 8;
                        sh.hittable = false;
                        break;
                    }
                    if (sh.hittable) {
                        sh.parent.timer--;
                        sh.hittable = false;
                    }
                    if (sh.dir == 10) {
                        sh.dir = 9;
                        break;
                    }
                    sh.dir = 10;
                    break;
                default:
                    break;
            }
        } else if (sh.kind == 30300) {
            sh.y += GameCanvas.scrollDelta;
            if (sh.health > 0) {
                sh.dir = GameCanvas.aimDirection(GameCanvas.player.x - sh.x, GameCanvas.player.y - sh.y);
                if (sh.timer <= 0) {
                    GameCanvas.spawnBullet(sh.x + GameCanvas.dirOffsets[sh.dir][0] * sh.halfWidth, sh.y + GameCanvas.dirOffsets[sh.dir][1] * sh.halfHeight, 0, 0, -2);
                    sh.timer = sh.cooldown;
                } else {
                    sh.timer--;
                }
            } else if (sh.hittable && GameCanvas.frameMillis > 500) {
                GameCanvas.removeSprite(sh);
            } else {
                sh.hittable = false;
                if (sh.dir == 9) {
                    sh.dir = 8;
                } else {
                    sh.dir = 9;
                }
            }
        } else if (sh.kind == 40300) {
            sh.y += GameCanvas.scrollDelta;
            if (sh.health > 0) {
                sh.dir = GameCanvas.aimDirection(GameCanvas.player.x - sh.x, GameCanvas.player.y - sh.y);
                if (sh.timer <= 0) {
                    GameCanvas.spawnBullet(sh.x + GameCanvas.dirOffsets[sh.dir][0] * sh.halfWidth, sh.y + GameCanvas.dirOffsets[sh.dir][1] * sh.halfHeight, 0, 0, -2);
                    sh.timer = sh.cooldown;
                } else {
                    sh.timer--;
                }
            } else if (sh.hittable && GameCanvas.frameMillis > 500) {
                GameCanvas.removeSprite(sh);
            } else {
                sh.hittable = false;
                if (sh.dir == 8) {
                    sh.dir = 9;
                } else {
                    sh.dir = 8;
                }
            }
        } else if (sh.kind == 50300) {
            switch (sh.state) {
                case 0:
                case 1:
                    if (sh.health > 0) {
                        if (sh.parent != null) {
                            sh.x = (short) (sh.parent.x + sh.vx);
                            sh.y = (short) (sh.parent.y + sh.vy);
                        } else {
                            sh.y += GameCanvas.scrollDelta;
                        }
                        if (sh.frame > 0) {
                            if (sh.timer <= 0) {
                                sh.aux += sh.frames;
                                while (sh.aux > 24) {
                                    sh.aux -= 24;
                                }
                                GameCanvas.spawnBullet(sh.x + GameCanvas.dirOffsets[sh.aux / 4][0] * sh.halfWidth, sh.y + GameCanvas.dirOffsets[sh.aux / 4][1] * sh.halfHeight, GameCanvas.arcOffsets[sh.aux][0], GameCanvas.arcOffsets[sh.aux][1], -2);
                                sh.timer = sh.cooldown;
                            } else {
                                sh.timer--;
                            }
                            if (sh.frame > sh.limit) {
                                sh.frame = (short) -sh.period;
                            } else {
                                sh.frame++;
                            }
                            sh.dir++;
                            if (sh.dir == 4) {
                                sh.dir = 2;
                            }
                            sh.hittable = true;
                            break;
                        }
                        sh.hittable = false;
                        if (sh.dir > 0) {
                            sh.dir--;
                        }
                        sh.frame++;
                        break;
                    }
                    if (sh.dir < 4) {
                        sh.parent.timer--;
                        sh.parent.cooldown = -1;
                        sh.hittable = false;
                        sh.image = -1;
                        sh.dir = 4;
                    }
                    break;
                case 100:
                    if (sh.health > 0) {
                        sh.x = (short) (sh.parent.x + sh.vx);
                        sh.y = (short) (sh.parent.y + sh.vy);
                        if (sh.cooldown >= 0) {
                            sh.hittable = true;
                            if (sh.timer < 0) {
                                sh.aux++;
                                if (sh.aux >= 32 * sh.frame) {
                                    sh.aux = 0;
                                }
                                GameCanvas.spawnBullet(sh.x + GameCanvas.dirOffsets[sh.aux / sh.frame / 4][0] * sh.halfWidth,
                                        sh.y + GameCanvas.dirOffsets[sh.aux / sh.frame / 4][1] * sh.halfHeight, GameCanvas.arcOffsets[sh.aux / sh.frame][0],
                                        GameCanvas.arcOffsets[sh.aux / sh.frame][1], -2);
                                sh.timer = 1;
                            }
                            sh.cooldown--;
                            sh.dir++;
                            if (sh.dir == 4) {
                                sh.dir = 2;
                            }
                            break;
                        }
                        sh.hittable = false;
                        if (sh.dir > 0) {
                            sh.dir--;
                        }
                        break;
                    }
                    if (sh.parent != null && sh.dir < 4) {
                        sh.parent.timer--;
                        sh.image = -1;
                        sh.dir = 4;
                        sh.hittable = false;
                    }
                    break;
                default:
                    break;
            }
        }
        sh.srcX = (short) (sh.width * sh.dir);
    }

    public static final void updateJumper(Sprite sh) {
        if (sh.y >= sh.timer) {
            if (sh.x > GameCanvas.player.x) {
                sh.vx -= 5;
            } else if (sh.x < GameCanvas.player.x) {
                sh.vx += 5;
            }
            if (sh.vx > sh.maxVx) {
                sh.vx = sh.maxVx;
            } else if (sh.vx < -sh.maxVx) {
                sh.vx = (short) -sh.maxVx;
            }
            sh.x += sh.vx / 3;
            sh.vy++;
            if (sh.vy > sh.maxVy) {
                sh.vy = sh.maxVy;
            }
            sh.y += sh.vy / 2;
            sh.frame = (short) (1 - sh.frame);
            if (sh.dir == 0) {
                sh.dir = 1;
            } else {
                sh.dir = 0;
            }
        } else {
            sh.dir = 2;
            sh.y += sh.vy / 2;
        }
        sh.srcX = (short) (sh.width * sh.dir);
    }

    public static final void updateWalker(Sprite sh) {
        if (sh.cooldown < 0) {
            sh.cooldown = 0;
        }
        if (sh.health > 0) {
            if (sh.frame > sh.cycle) {
                if (sh.spinStep != 0 && (sh.hasSpin && sh.spinOn || !sh.hasSpin)) {
                    sh.dir += sh.spinStep;
                    if (sh.dir < 0) {
                        sh.dir += 8;
                    }
                    if (sh.dir > 7) {
                        sh.dir -= 8;
                    }
                }
                if (!sh.hasSpin) {
                    sh.frame = 0;
                } else {
                    sh.spinStep = 0;
                }
            } else {
                sh.frame++;
            }

            if (sh.frame <= sh.cycle) {
                sh.x += sh.vx * GameCanvas.dirOffsets[sh.dir][0];
                sh.y += sh.vy * GameCanvas.dirOffsets[sh.dir][1] + GameCanvas.scrollDelta;
            } else {
                sh.y += GameCanvas.scrollDelta;
            }

            if (sh.timer <= 0) {
                sh.hittable = true;
            }

            // keep the turret on top aligned with the body direction
            Sprite turret = sh.children[0];
            switch (sh.dir) {
                case 0:
                    turret.vx = 0;
                    turret.vy = -5;
                    break;
                case 1:
                    turret.vx = -1;
                    turret.vy = -5;
                    break;
                case 2:
                    turret.vx = 0;
                    turret.vy = -5;
                    break;
                case 3:
                    turret.vx = 2;
                    turret.vy = -3;
                    break;
                case 4:
                    turret.vx = 0;
                    turret.vy = -1;
                    break;
                case 5:
                    turret.vx = -2;
                    turret.vy = -3;
                    break;
                case 6:
                    turret.vx = 0;
                    turret.vy = -5;
                    break;
                case 7:
                    turret.vx = 1;
                    turret.vy = -5;
                    break;
                default:
                    break;
            }
        } else {
            if (sh.hittable) {
                sh.hittable = false;
                sh.children[0].image = -1;
                sh.children[0].hittable = false;
                GameCanvas.dropPickup(sh.x, sh.y);
                if (GameCanvas.frameMillis > 500) {
                    GameCanvas.removeSprite(sh);
                }
            }
            sh.y += GameCanvas.scrollDelta;
            if (sh.dir == 8) {
                sh.dir = 9;
            } else {
                sh.dir = 8;
            }
        }
        sh.srcX = (short) (sh.width * sh.dir);
    }

    /* ---------- bonus and items ---------- */

    // enemy bullets
    public static final void updateBullets() {
        short count = GameCanvas.poolCursor[4];
        int found = 0;
        for (int i = 0; i < GameCanvas.registry[4].length && found < count; i++) {
            Sprite bullet = GameCanvas.registry[4][i];
            if (!bullet.free) {
                found++;
                if (GameCanvas.player.state == 1 && GameCanvas.respawnTimer <= 0 && GameCanvas.overlaps(bullet, GameCanvas.player)) {
                    GameCanvas.player.vx += (GameCanvas.player.x - bullet.x) * 4;
                    GameCanvas.player.vy += (GameCanvas.player.y - bullet.y) * 4;
                    GameCanvas.player.vx += bullet.vx * 4;
                    GameCanvas.player.vy += bullet.vy * 4;
                    GameCanvas.removeSprite(bullet);
                    if (GameCanvas.player.timer >= 0) {
                        GameCanvas.player.timer++;
                    }
                } else {
                    // position is kept in 1/42 pixel units
                    bullet.fx += bullet.dvx;
                    bullet.fy += bullet.dvy;
                    if (bullet.frame > -2) {
                        bullet.fy += GameCanvas.scrollDelta * 42;
                    }
                    bullet.x = (short) ((bullet.fx + 21) / 42);
                    bullet.y = (short) ((bullet.fy + 21) / 42);
                    if (bullet.y < 0 || bullet.y > 160 || bullet.x < 0 || bullet.x > 160) {
                        GameCanvas.removeSprite(bullet);
                    }
                    if (bullet.srcX == 0) {
                        bullet.srcX = bullet.width;
                    } else {
                        bullet.srcX = 0;
                    }
                }
            }
        }
    }

    // animations such as explosions
    public static final void updateAnimations() {
        short count = GameCanvas.poolCursor[6];
        int found = 0;
        for (int i = 0; i < GameCanvas.registry[6].length && found < count; i++) {
            Sprite anim = GameCanvas.registry[6][i];
            if (!anim.free) {
                found++;
                anim.frame++;
                if (anim.frame == anim.frames && !anim.persistent) {
                    GameCanvas.removeSprite(anim);
                } else {
                    if (anim.parent != null) {
                        anim.x = (short) (anim.offX + anim.parent.x);
                        anim.y = (short) (anim.offY + anim.parent.y);
                    }
                    anim.frame %= anim.frames;
                    if (anim.x <= 160 + anim.width && anim.y <= 160 + anim.height && anim.x >= -anim.width && anim.y >= -anim.height) {
                        anim.srcX = (short) (anim.frame * anim.width);
                    } else {
                        GameCanvas.removeSprite(anim);
                    }
                }
            }
        }
    }

    public static final void updateItems() {
        short count = GameCanvas.poolCursor[1];
        int found = 0;
        for (int i = 0; i < GameCanvas.registry[1].length && found < count; i++) {
            Sprite item = GameCanvas.registry[1][i];
            if (!item.free) {
                found++;
                if (item.frame % 2 == 0) {
                    item.frame++;
                } else {
                    item.frame--;
                }
                item.srcX = (short) (item.frame * item.width);
                if (item.timer == 1) {
                    // collected: fly towards the HUD
                    item.x += item.vx / 128;
                    item.y += item.vy / 128;
                } else {
                    item.y += GameCanvas.scrollDelta + item.vy;
                    if (item.timer != 1 && GameCanvas.player.state == 1 && GameCanvas.overlaps(item, GameCanvas.player)) {
                        switch (item.kind) {
                            case 101:
                                item.vx = (short) ((100 - item.x) * 128 / 5);
                                item.vy = (short) ((0 - item.y) * 128 / 5);
                                if (GameCanvas.lives >= 4) {
                                    GameCanvas.removeSprite(item);
                                    break;
                                }
                                if (item.vx > 0 && item.vy < 0 || GameCanvas.lives >= 4) {
                                    break;
                                }
                                GameCanvas.lives++;
                                GameCanvas.hudDirty = true;
                                GameCanvas.removeSprite(item);
                                break;
                            case 201:
                                item.vx = (short) ((140 - item.x) * 128 / 5);
                                item.vy = (short) ((160 - item.y) * 128 / 5);
                                if (GameCanvas.bombs >= 4) {
                                    GameCanvas.removeSprite(item);
                                    break;
                                }
                                if (item.vx > 0 && item.vy > 0 || GameCanvas.bombs >= 4) {
                                    break;
                                }
                                GameCanvas.bombs++;
                                GameCanvas.hudDirty = true;
                                GameCanvas.removeSprite(item);
                                break;
                            case 301:
                                if (!GameCanvas.wingmenActive) {
                                    GameCanvas.spawnWingman(true);
                                    GameCanvas.spawnWingman(false);
                                }
                                GameCanvas.removeSprite(item);
                                break;
                            case 401:
                                if (GameCanvas.weaponLevel < 2) {
                                    GameCanvas.weaponLevel++;
                                }
                                GameCanvas.removeSprite(item);
                                break;
                            case 501:
                                item.vx = -1280;
                                item.vy = -1280;
                                GameCanvas.score += 100;
                                GameCanvas.medals++;
                                break;
                            default:
                                break;
                        }
                        item.timer = 1;
                        GameCanvas.playSound(0);
                    }
                }

                if (!item.free && (item.y > 160 + item.height || item.y < -item.height || item.x > 160 + item.width || item.x < -item.width)) {
                    if (item.timer == 1) {
                        switch (item.kind) {
                            case 101:
                                if (GameCanvas.lives < 4) {
                                    GameCanvas.lives++;
                                    GameCanvas.hudDirty = true;
                                }
                                break;
                            case 201:
                                if (GameCanvas.bombs < 4) {
                                    GameCanvas.bombs++;
                                    GameCanvas.hudDirty = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    GameCanvas.removeSprite(item);
                }
            }
        }
    }

    /* ---------- object/spawn helpers ---------- */

    public static final void removeSprite(Sprite obj) {
        if (obj.parent != null && !obj.parent.free) {
            GameCanvas.gameState = 3;
            GameCanvas.errorMessage = "free_process";
        } else if (!obj.free) {
            obj.free = true;
            GameCanvas.poolCursor[obj.kind % 100]--;
            if (obj.depth != -1) {
                GameCanvas.activeSprites[obj.depth][obj.depthIndex] = null;
                GameCanvas.activeCount[obj.depth]--;
            }
            for (int i = 0; i < obj.childCount; i++) {
                GameCanvas.removeSprite(obj.children[i]);
            }
            if (obj.shadow != null) {
                GameCanvas.removeSprite(obj.shadow);
            }
        }
    }

    // the pool is selected by the last two digits of the type
    public static final Sprite acquireSprite(int type) {
        Sprite sprite = null;
        short pool = (short) (type % 100);
        for (int i = 0; i < GameCanvas.registry[pool].length && sprite == null; i++) {
            if (GameCanvas.registry[pool][i].free) {
                sprite = GameCanvas.registry[pool][i];
            }
        }

        if (sprite == null) {
            if (type != 106) {
                GameCanvas.gameState = 3;
                GameCanvas.errorMessage = "proc " + type;
            }
            return null;
        }
        if (pool == 0) {
            GameCanvas.enemiesSpawned++;
        }
        sprite.layer = -1;
        sprite.serial = GameCanvas.spriteSerial++;
        sprite.free = false;
        sprite.kind = type;
        sprite.parent = null;
        sprite.childCount = 0;
        sprite.depth = -1;
        sprite.graceTimer = 0;
        sprite.scoreValue = 0;
        sprite.shadow = null;
        GameCanvas.poolCursor[pool]++;
        return sprite;
    }

    public static final void registerDepth(Sprite sh) {
        int slot;
        for (slot = 0; slot < GameCanvas.activeSprites[sh.depth].length && GameCanvas.activeSprites[sh.depth][slot] != null; slot++) {
        }

        if (slot == GameCanvas.activeSprites[sh.depth].length) {
            GameCanvas.gameState = 3;
            GameCanvas.errorMessage = "no more depth proc for " + sh.depth;
            return;
        }
        GameCanvas.activeSprites[sh.depth][slot] = sh;
        sh.depthIndex = (byte) slot;
        GameCanvas.activeCount[sh.depth]++;
    }

    public static final void spawnPlayer(int kind) {
        Sprite ship = GameCanvas.acquireSprite(kind);
        ship.image = 6;
        ship.frame = -1;
        ship.srcY = 0;
        ship.width = 32;
        ship.height = 32;
        ship.halfWidth = 8;
        ship.halfHeight = 10;
        ship.state = 0;
        ship.shadow = GameCanvas.spawnShadow(ship, 16, 16, 54);
        ship.depth = 8;
        GameCanvas.registerDepth(ship);
    }

    public static final void spawnShot(Sprite sh, int xOffset, int yOffset, int vx, int vy) {
        Sprite shot = GameCanvas.acquireSprite(5);
        shot.x = (short) (xOffset + sh.x);
        shot.y = (short) (yOffset + sh.y);
        shot.vx = (short) vx;
        shot.vy = (short) vy;
        shot.image = 22;
        shot.health = 1;
        shot.halfWidth = 1;
        shot.halfHeight = 1;
        shot.srcX = 0;
        shot.srcY = 0;
        shot.width = 2;
        shot.height = 6;
        shot.depth = 9;
        GameCanvas.registerDepth(shot);
    }

    public static final void spawnFromData(int kind, short[] data) {
        Sprite enemy = GameCanvas.acquireSprite(kind);
        enemy.layer = GameCanvas.layerTag;
        short family = (short) (kind % 10000);
        enemy.hittable = true;
        enemy.dropsItem = true;
        enemy.removeOffscreen = true;
        enemy.removeOnContact = true;
        enemy.x = data[6];
        enemy.y = data[7];
        enemy.vx = data[8];
        enemy.vy = data[9];
        enemy.health = data[5];
        if (family == 100) {
            enemy.depth = 3;
            enemy.image = 2;
            enemy.data = data;
            enemy.width = 32;
            enemy.height = 32;
            enemy.halfWidth = 17;
            enemy.halfHeight = 17;
            enemy.dir = 0;
            enemy.hittable = true;
            enemy.graceTimer = 10;
            enemy.scoreValue = 10;
            enemy.frame = 0;
            enemy.timer = 0;
            enemy.state = 0;
            switch (kind) {
                case 20100:
                    enemy.timer = data[11];
                    enemy.homing = data[12] != 0;
                    break;
                case 30100:
                    enemy.cycle = data[11];
                    enemy.spinStep = data[12];
                    enemy.dir = (byte) (data[13] * 2);
                    enemy.reverse = data[14] != 0;
                    enemy.timer = 0;
                    break;
                case 40100:
                    enemy.timer = data[11];
                    enemy.cooldownMax = data[12];
                    enemy.cooldown = enemy.cooldownMax;
                    if (enemy.timer <= 0) {
                        enemy.timer = -1;
                    }
                    enemy.state = 0;
                    enemy.aux = 0;
                    break;
                case 50100:
                    enemy.remaining = data[11];
                    enemy.targetVx = data[12];
                    enemy.reverse = data[13] != 0;
                    break;
                case 60100:
                    enemy.scoreValue = 100;
                    enemy.timer = data[11];
                    enemy.homing = data[12] != 0;
                    enemy.cooldown = data[13];
                    if (enemy.cooldown == 0) {
                        enemy.cooldown = 20;
                    }
                    enemy.aux = enemy.cooldown;
                    enemy.image = 5;
                    enemy.state = 0;
                    enemy.srcX = 0;
                    enemy.srcY = 0;
                    enemy.width = 64;
                    enemy.height = 50;
                    enemy.halfWidth = 8;
                    enemy.halfHeight = 12;
                    enemy.removeOnContact = false;
                    break;
                default:
                    break;
            }

            if (GameCanvas.shadowsEnabled) {
                if (kind == 60100) {
                    enemy.shadow = GameCanvas.spawnShadow(enemy, 31, 24, 53);
                } else {
                    enemy.shadow = GameCanvas.spawnShadow(enemy, 17, 13, 51);
                }
            }
        } else if (family != 400 && family != 500) {
            if (family == 600) {
                short decor = data[4];
                enemy.scoreValue = 40;
                if (decor >= GameCanvas.decorImages.length) {
                    enemy.image = 6;
                    enemy.srcX = 0;
                    enemy.srcY = 100;
                    enemy.width = 256;
                    enemy.height = 96;
                    enemy.depth = 0;
                } else {
                    enemy.graceTimer = 15;
                    enemy.image = GameCanvas.decorImages[decor];
                    if (enemy.image == 21 && GameCanvas.levelNumber == 8 && GameCanvas.eventIndex >= 40) {
                        enemy.depth = 6;
                    } else {
                        enemy.depth = 0;
                    }
                    enemy.width = GameCanvas.decorWidths[decor];
                    enemy.height = GameCanvas.decorHeights[decor];
                    enemy.srcX = 0;
                    enemy.srcY = 0;
                }
                enemy.removeOnContact = false;
                enemy.halfWidth = (short) (enemy.width / 2);
                enemy.halfHeight = (short) (enemy.height / 2);
            } else if (family == 800) {
                enemy.scoreValue = 50;
                enemy.x = data[6];
                enemy.y = data[7];
                enemy.vx = 0;
                enemy.vy = (short) (GameCanvas.scrollDelta * 2);
                enemy.timer = data[10];
                enemy.maxVx = 30;
                enemy.maxVy = 30;
                enemy.health = data[5];
                enemy.image = 48;
                enemy.srcY = 0;
                enemy.width = 16;
                enemy.height = 48;
                enemy.halfWidth = 6;
                enemy.halfHeight = 12;
                enemy.depth = 8;
            } else if (family == 900) {
                enemy.scoreValue = 70;
                enemy.x = data[6];
                enemy.y = data[7];
                enemy.vx = data[8];
                enemy.vy = data[9];
                enemy.timer = 0;
                GameCanvas.spawnOrbit(enemy, (short) -1, (short) -1, data);
                enemy.health = 20;
                enemy.srcX = 0;
                enemy.srcY = 0;
                enemy.width = 32;
                enemy.height = 64;
                enemy.image = 63;
                enemy.halfWidth = 13;
                enemy.halfHeight = 29;
                enemy.hittable = false;
                enemy.depth = 0;
            } else if (family == 700) {
                enemy.graceTimer = 15;
                if (data[4] == 0) {
                    enemy.image = 33;
                    enemy.aux = 0;
                    enemy.frames = 0;
                    enemy.state = 1;
                    enemy.depth = 2;
                    enemy.width = 32;
                    enemy.height = 32;
                } else {
                    enemy.depth = 0;
                    enemy.state = 0;
                    // data[4] names the picture, and its size comes from the image itself.
                    enemy.image = data[4];
                    enemy.width = (short) GameCanvas.images[enemy.image].getWidth();
                    enemy.height = (short) GameCanvas.images[enemy.image].getHeight();
                }
                enemy.srcX = 0;
                enemy.srcY = 0;
                enemy.halfWidth = 12;
                enemy.halfHeight = 12;
                enemy.dropsItem = false;
                enemy.hittable = false;
            } else if (family == 200) {
                enemy.depth = 4;
                enemy.dropsItem = false;
                enemy.removeOnContact = false;
                if (kind == 10200) {
                    enemy.scoreValue = 1000;
                    enemy.frame = 0;
                    enemy.srcX = 0;
                    enemy.srcY = 0;
                    enemy.frames = 8;
                    enemy.aux = 5;
                    enemy.halfWidth = 26;
                    enemy.halfHeight = 40;
                    enemy.health = 40;
                    enemy.image = 4;
                    enemy.width = 120;
                    enemy.height = 78;
                    enemy.timer = 0;
                    enemy.childCount = 0;
                    GameCanvas.spawnChild(enemy, (short) 0, (short) 8, null);
                    GameCanvas.spawnChild(enemy, (short) 40, (short) -10, null);
                    GameCanvas.spawnChild(enemy, (short) -40, (short) -10, null);
                } else if (kind == 20200) {
                    enemy.depth = 0;
                    enemy.scoreValue = 1500;
                    enemy.x = 80;
                    enemy.y = data[7];
                    enemy.frame = 0;
                    enemy.vx = 16;
                    enemy.vy = 16;
                    enemy.aux = 1;
                    enemy.health = 40;
                    enemy.ringSize = 7;
                    enemy.ringCursor = enemy.ringSize;
                    enemy.image = 18;
                    enemy.srcX = 0;
                    enemy.srcY = 0;
                    enemy.width = 88;
                    enemy.height = 129;
                    enemy.state = 0;
                    enemy.timer = 0;
                    GameCanvas.spawnChild(enemy, (short) -24, (short) -34, null);
                    GameCanvas.spawnChild(enemy, (short) 24, (short) -34, null);
                    GameCanvas.spawnChild(enemy, (short) -30, (short) -22, null);
                    GameCanvas.spawnChild(enemy, (short) 30, (short) -22, null);
                    GameCanvas.spawnChild(enemy, (short) -24, (short) -10, null);
                    GameCanvas.spawnChild(enemy, (short) 24, (short) -10, null);
                    GameCanvas.spawnChild(enemy, (short) -30, (short) 2, null);
                    GameCanvas.spawnChild(enemy, (short) 30, (short) 2, null);
                    GameCanvas.spawnChild(enemy, (short) -24, (short) 13, null);
                    GameCanvas.spawnChild(enemy, (short) 24, (short) 13, null);
                    GameCanvas.spawnTrail(enemy, (short) 0, (short) 0);
                    GameCanvas.spawnTrail(enemy, (short) 0, (short) 26);
                    enemy.halfWidth = 26;
                    enemy.halfHeight = 40;
                    enemy.hittable = false;
                } else if (kind == 30200) {
                    enemy.scoreValue = 2000;
                    enemy.x = data[6];
                    enemy.y = data[7];
                    enemy.vx = data[8];
                    enemy.vy = data[9];
                    enemy.srcX = 0;
                    enemy.srcY = 0;
                    enemy.width = 120;
                    enemy.height = 80;
                    enemy.halfWidth = 20;
                    enemy.halfHeight = 29;
                    enemy.state = 0;
                    if (GameCanvas.shadowsEnabled) {
                        enemy.shadow = GameCanvas.spawnShadow(enemy, 63, 29, 52);
                    } else {
                        enemy.shadow = null;
                    }
                    enemy.health = 40;
                    enemy.image = 3;
                    enemy.timer = 0;
                    GameCanvas.spawnChild(enemy, (short) 24, (short) 28, null);
                    GameCanvas.spawnChild(enemy, (short) -24, (short) 28, null);
                    GameCanvas.spawnChild(enemy, (short) 16, (short) 4, null);
                    GameCanvas.spawnChild(enemy, (short) -16, (short) 4, null);
                    GameCanvas.spawnChild(enemy, (short) 50, (short) -18, null);
                    GameCanvas.spawnChild(enemy, (short) -50, (short) -18, null);
                    GameCanvas.spawnChild(enemy, (short) 0, (short) -18, null);
                    enemy.children[0].aux = 16;
                    enemy.children[1].aux = 16;
                    enemy.children[2].aux = 14;
                    enemy.children[3].aux = 18;
                    enemy.children[4].aux = 18;
                    enemy.children[5].aux = 14;
                    enemy.children[6].aux = 16;
                    enemy.hittable = false;
                } else if (kind == 40200) {
                    enemy.depth = 0;
                    enemy.x = 80;
                    enemy.y = data[7];
                    enemy.scoreValue = 2500;
                    enemy.vy = 16;
                    enemy.aux = 1;
                    enemy.health = 40;
                    enemy.ringSize = 7;
                    enemy.ringCursor = enemy.ringSize;
                    enemy.image = 15;
                    enemy.srcX = 0;
                    enemy.srcY = 0;
                    enemy.width = 88;
                    enemy.height = 95;
                    enemy.timer = 0;
                    GameCanvas.spawnChild(enemy, (short) -24, (short) -41, null);
                    GameCanvas.spawnChild(enemy, (short) 24, (short) -41, null);
                    GameCanvas.spawnChild(enemy, (short) -30, (short) -29, null);
                    GameCanvas.spawnChild(enemy, (short) 30, (short) -29, null);
                    GameCanvas.spawnChild(enemy, (short) -24, (short) -17, null);
                    GameCanvas.spawnChild(enemy, (short) 24, (short) -17, null);
                    GameCanvas.spawnChild(enemy, (short) -30, (short) -5, null);
                    GameCanvas.spawnChild(enemy, (short) 30, (short) -5, null);
                    GameCanvas.spawnChild(enemy, (short) -24, (short) 6, null);
                    GameCanvas.spawnChild(enemy, (short) 24, (short) 6, null);
                    GameCanvas.spawnTrail(enemy, (short) 0, (short) -8);
                    GameCanvas.spawnTrail(enemy, (short) 0, (short) 18);
                    enemy.state = 0;
                    enemy.halfWidth = 20;
                    enemy.halfHeight = 29;
                    enemy.hittable = false;
                } else if (kind == 50200) {
                    enemy.x = 80;
                    enemy.y = data[7];
                    enemy.depth = 0;
                    enemy.scoreValue = 3000;
                    enemy.vx = 0;
                    enemy.frames = 14;
                    enemy.aux = enemy.frames;
                    enemy.frame = 0;
                    enemy.health = 80;
                    enemy.image = 20;
                    enemy.timer = 0;
                    enemy.state = 0;
                    GameCanvas.spawnChild(enemy, (short) -60, (short) -25, null);
                    GameCanvas.spawnChild(enemy, (short) 60, (short) -25, null);
                    GameCanvas.spawnChild(enemy, (short) -48, (short) -25, null);
                    GameCanvas.spawnChild(enemy, (short) 48, (short) -25, null);
                    GameCanvas.spawnChild(enemy, (short) -64, (short) -13, null);
                    GameCanvas.spawnChild(enemy, (short) 64, (short) -13, null);
                    GameCanvas.spawnChild(enemy, (short) -52, (short) -13, null);
                    GameCanvas.spawnChild(enemy, (short) 52, (short) -13, null);
                    GameCanvas.spawnChild(enemy, (short) -60, (short) -1, null);
                    GameCanvas.spawnChild(enemy, (short) 60, (short) -1, null);
                    GameCanvas.spawnChild(enemy, (short) -48, (short) -1, null);
                    GameCanvas.spawnChild(enemy, (short) 48, (short) -1, null);
                    GameCanvas.spawnChild(enemy, (short) -64, (short) 11, null);
                    GameCanvas.spawnChild(enemy, (short) 64, (short) 11, null);
                    GameCanvas.spawnChild(enemy, (short) -52, (short) 11, null);
                    GameCanvas.spawnChild(enemy, (short) 52, (short) 11, null);
                    GameCanvas.spawnTrail(enemy, (short) -32, (short) 22);
                    GameCanvas.spawnTrail(enemy, (short) 32, (short) 22);
                    enemy.srcX = 0;
                    enemy.srcY = 0;
                    enemy.width = 32;
                    enemy.height = 32;
                    enemy.halfWidth = 16;
                    enemy.halfHeight = 16;
                    enemy.hittable = false;
                    enemy.removeOffscreen = false;
                }
            }
        } else {
            // ground vehicles with a turret on top
            enemy.scoreValue = 10;
            enemy.depth = 0;
            enemy.hittable = false;
            enemy.spinOn = data[4] != 0;
            enemy.cycle = data[11];
            enemy.spinStep = data[12];
            enemy.dir = (byte) data[13];
            enemy.hasSpin = data[15] == 1;
            enemy.timer = 0;
            enemy.frame = 0;
            Sprite turret = GameCanvas.spawnGunner(enemy);
            turret.cooldown = data[14];
            turret.health = data[5];
            enemy.health = (short) (turret.health / 2);
            enemy.srcY = 0;
            if (family == 500) {
                enemy.image = 11;
                enemy.width = 30;
                enemy.height = 30;
                enemy.dropsItem = false;
            } else {
                enemy.image = 14;
                enemy.width = 32;
                enemy.height = 32;
            }
            enemy.halfWidth = (short) (enemy.width / 2);
            enemy.halfHeight = (short) (enemy.height / 2);
        }

        GameCanvas.registerDepth(enemy);
    }

    public static final void spawnChild(Sprite parent, short xOffset, short yOffset, short[] data) {
        Sprite turret = GameCanvas.acquireSprite(20300);
        if (parent == null) {
            turret.layer = GameCanvas.layerTag;
            turret.x = data[6];
            turret.y = data[7];
            turret.vx = data[8];
            turret.vy = data[9];
            turret.health = data[5];
            turret.cooldown = data[10];
            turret.period = data[11];
            turret.limit = data[12];
            turret.dir = (byte) data[13];
            turret.frame = 0;
            turret.aux = 0;
            turret.timer = turret.cooldown;
            if ((turret.dir > 6 || turret.dir < 2) && turret.vy > 0) {
                turret.vy *= -1;
            }
            if (turret.dir > 2 && turret.dir < 6 && turret.vy < 0) {
                turret.vy *= -1;
            }
            if (turret.dir < 4 && turret.vx < 0) {
                turret.vx *= -1;
            }
            if (turret.dir > 4 && turret.vx > 0) {
                turret.vx *= -1;
            }
            turret.state = 0;
            turret.depth = 1;
        } else {
            GameCanvas.attachChild(parent, turret);
            turret.vx = xOffset;
            turret.vy = yOffset;
            parent.timer++;
            turret.dropsItem = false;
            turret.removeOffscreen = false;
            turret.state = 100;
            turret.timer = 1;
            turret.cooldown = -1;
            turret.health = 12;
            if (parent.depth == 4) {
                turret.depth = 5;
            } else {
                turret.depth = 1;
            }
            turret.frame = 1;
            turret.aux = 16;
        }

        turret.removeOnContact = false;
        turret.scoreValue = 10;
        turret.image = 61;
        turret.srcY = 0;
        turret.width = 10;
        turret.height = 10;
        turret.halfWidth = 9;
        turret.halfHeight = 9;
        GameCanvas.registerDepth(turret);
    }

    public static final void spawnMarker(short[] data) {
        Sprite turret = GameCanvas.acquireSprite(30300);
        turret.layer = GameCanvas.layerTag;
        turret.scoreValue = 20;
        turret.x = data[6];
        turret.y = data[7];
        turret.health = data[5];
        turret.cooldown = data[10];
        turret.timer = turret.cooldown;
        turret.image = 31;
        turret.srcY = 0;
        turret.width = 32;
        turret.height = 32;
        turret.halfWidth = (short) (turret.width / 2);
        turret.halfHeight = (short) (turret.height / 2);
        turret.hittable = true;
        turret.removeOffscreen = true;
        turret.dropsItem = false;
        turret.depth = 1;
        GameCanvas.registerDepth(turret);
    }

    public static final void spawnBurst(short[] data) {
        Sprite turret = GameCanvas.acquireSprite(40300);
        turret.layer = GameCanvas.layerTag;
        turret.scoreValue = 20;
        turret.x = data[6];
        turret.y = data[7];
        turret.health = data[5];
        turret.cooldown = data[10];
        turret.timer = turret.cooldown;
        turret.image = 62;
        turret.srcY = 0;
        turret.width = 20;
        turret.height = 20;
        turret.halfWidth = (short) (turret.width / 2);
        turret.halfHeight = (short) (turret.height / 2);
        turret.hittable = true;
        turret.removeOffscreen = true;
        turret.dropsItem = false;
        turret.depth = 1;
        GameCanvas.registerDepth(turret);
    }

    public static final void spawnOrbit(Sprite parent, short xOffset, short yOffset, short[] data) {
        Sprite turret = GameCanvas.acquireSprite(50300);
        GameCanvas.attachChild(parent, turret);
        turret.scoreValue = 20;
        parent.timer++;
        turret.image = 60;
        turret.srcY = 0;
        turret.width = 20;
        turret.height = 20;
        turret.halfWidth = (short) (turret.width / 2);
        turret.halfHeight = (short) (turret.height / 2);
        turret.hittable = false;
        turret.removeOffscreen = false;
        turret.dropsItem = false;
        turret.health = data[5];
        turret.cooldown = data[10];
        turret.period = data[11];
        turret.limit = data[12];
        turret.aux = data[13];
        turret.frames = data[14];
        if (turret.frames <= 0) {
            turret.frames = 2;
        }
        turret.timer = turret.cooldown;
        turret.frame = (short) -turret.period;
        turret.x = parent.x;
        turret.y = parent.y;
        turret.vx = xOffset;
        turret.vy = yOffset;
        turret.state = 0;
        turret.depth = 1;
        GameCanvas.registerDepth(turret);
    }

    public static final void spawnTrail(Sprite parent, short xOffset, short yOffset) {
        Sprite turret = GameCanvas.acquireSprite(50300);
        GameCanvas.attachChild(parent, turret);
        parent.timer++;
        turret.scoreValue = 20;
        turret.image = 60;
        turret.srcY = 0;
        turret.width = 20;
        turret.height = 20;
        turret.halfWidth = (short) (turret.width / 2);
        turret.halfHeight = (short) (turret.height / 2);
        turret.hittable = false;
        turret.removeOffscreen = false;
        turret.dropsItem = false;
        turret.timer = 0;
        turret.vx = xOffset;
        turret.vy = yOffset;
        turret.frame = 1;
        turret.health = 22;
        turret.aux = -1;
        turret.cooldown = -1;
        turret.state = 100;
        turret.depth = 1;
        GameCanvas.registerDepth(turret);
    }

    public static final Sprite spawnGunner(Sprite parent) {
        Sprite turret = GameCanvas.acquireSprite(10300);
        GameCanvas.attachChild(parent, turret);
        parent.timer++;
        turret.scoreValue = 10;
        turret.x = parent.x;
        turret.y = parent.y;
        turret.vx = 0;
        turret.vy = 0;
        turret.timer = 0;
        turret.image = 62;
        turret.width = 20;
        turret.height = 20;
        turret.halfWidth = (short) (turret.width / 2);
        turret.halfHeight = (short) (turret.height / 2);
        turret.dropsItem = false;
        turret.hittable = true;
        turret.removeOffscreen = false;
        turret.graceTimer = 10;
        turret.depth = 1;
        GameCanvas.registerDepth(turret);
        return turret;
    }

    /* ---------- pickups and effects ---------- */

    public static final void spawnAt(int x, int y) {
        GameCanvas.spawnExplosion(x, y);
    }

    public static final void spawnExplosion(int x, int y) {
        GameCanvas.playSound(3);
        GameCanvas.spawnAnimation(106, x, y, null, false);
    }

    public static final Sprite spawnShadow(Sprite parent, int width, int height, int image) {
        Sprite shadow = GameCanvas.acquireSprite(8);
        shadow.depth = 7;
        shadow.srcX = 0;
        shadow.srcY = 0;
        shadow.width = (short) width;
        shadow.height = (short) height;
        shadow.x = (short) (parent.x + GameCanvas.shadowOffsetX);
        shadow.y = (short) (parent.y + GameCanvas.shadowOffsetY);
        shadow.image = (short) image;
        GameCanvas.registerDepth(shadow);
        return shadow;
    }

    public static final void spawnAnimation(int kind, int xOffset, int yOffset, Sprite parent, boolean persistent) {
        Sprite anim = GameCanvas.acquireSprite(kind);
        if (anim == null) {
            return;
        }
        if (kind == 106) {
            anim.frames = 6;
            anim.image = 27;
        }
        anim.parent = parent;
        anim.persistent = persistent;
        if (parent != null) {
            anim.offX = (short) xOffset;
            anim.offY = (short) yOffset;
        } else {
            anim.x = (short) xOffset;
            anim.y = (short) yOffset;
        }
        anim.frame = -1;
        anim.srcY = 0;
        anim.width = (short) (GameCanvas.images[anim.image].getWidth() / anim.frames);
        anim.height = (short) GameCanvas.images[anim.image].getHeight();
        anim.depth = 9;
        GameCanvas.registerDepth(anim);
    }

    // a zero direction aims at the player
    public static final void spawnBullet(int x, int y, int vx, int vy, int animFrame) {
        Sprite bullet = GameCanvas.acquireSprite(4);
        bullet.x = (short) x;
        bullet.y = (short) y;
        bullet.frame = (short) animFrame;
        if (vx == 0 && vy == 0) {
            bullet.dvx = GameCanvas.player.x - bullet.x;
            bullet.dvy = GameCanvas.player.y - bullet.y;
        } else {
            bullet.dvx = vx;
            bullet.dvy = vy;
        }

        int longest = Math.abs(bullet.dvx);
        if (longest < Math.abs(bullet.dvy)) {
            longest = Math.abs(bullet.dvy);
        }
        int half = longest / 2;
        if (longest > 0) {
            bullet.dvx = (bullet.dvx * (GameCanvas.bulletSpeed + GameCanvas.levelNumber) + half) / longest;
            bullet.dvy = (bullet.dvy * (GameCanvas.bulletSpeed + GameCanvas.levelNumber) + half) / longest;
            bullet.vx = (short) (bullet.dvx / 42);
            bullet.vy = (short) (bullet.dvy / 42);
            bullet.fx = bullet.x * 42;
            bullet.fy = bullet.y * 42;
            bullet.halfWidth = 2;
            bullet.halfHeight = 2;
        }

        bullet.image = 28;
        bullet.srcX = 0;
        bullet.srcY = 0;
        bullet.width = 6;
        bullet.height = 6;
        bullet.depth = 9;
        GameCanvas.registerDepth(bullet);
    }

    public static final void spawnEvent(short[] data) {
        Sprite event = GameCanvas.acquireSprite(7);
        event.data = data;
        event.frame = 0;
        event.timer = data[3];
        event.layer = (short) (GameCanvas.eventIndex + 1);
    }

    // random drop, more generous when the player is short of lives, power or bombs
    public static final void dropPickup(int x, int y) {
        int needs = 0;
        int max = 100;
        if (GameCanvas.lives == 0) {
            needs++;
        }
        if (GameCanvas.weaponLevel == 0) {
            needs++;
            max -= 5;
        }
        if (GameCanvas.bombs == 0) {
            needs++;
        }

        int roll = GameCanvas.randomRange(needs * 40 / 3, max);
        int kind = -1;
        if (roll >= GameCanvas.dropThresholds[0]) {
            if (roll >= GameCanvas.dropThresholds[4]) {
                kind = 501;
            } else if (roll >= GameCanvas.dropThresholds[3]) {
                kind = 201;
            } else if (roll >= GameCanvas.dropThresholds[2]) {
                kind = 301;
            } else if (roll >= GameCanvas.dropThresholds[1]) {
                kind = 101;
            } else {
                kind = 401;
            }
        }

        if (kind != -1) {
            GameCanvas.spawnPickup(kind, x, y, GameCanvas.levelNumber / 3 + 1);
        }
    }

    public static final void spawnPickup(int kind, int x, int y, int speed) {
        if (kind == 401 && GameCanvas.weaponLevel == 2) {
            kind = 501;
        }
        if (kind == 101 && GameCanvas.lives >= 4) {
            kind = 501;
        }
        if (kind == 201 && GameCanvas.bombs >= 4) {
            kind = 501;
        }
        if (kind == 301 && GameCanvas.wingmenActive) {
            kind = 501;
        }

        Sprite item = GameCanvas.acquireSprite(kind);
        if (x < 8) {
            x = 8;
        } else if (x > 152) {
            x = 152;
        }
        if (y < 8) {
            y = 8;
        } else if (y > 152) {
            y = 152;
        }

        item.x = (short) x;
        item.y = (short) y;
        item.image = 17;
        item.srcY = 0;
        item.width = 16;
        item.height = 16;
        item.halfWidth = 8;
        item.halfHeight = 8;
        item.timer = 0;
        item.vy = (short) speed;
        item.frame = (short) ((kind / 100 - 1) * 2);
        item.depth = 6;
        GameCanvas.registerDepth(item);
    }

    public static final void spawnWingman(boolean fromLeft) {
        Sprite wingman = GameCanvas.acquireSprite(2);
        wingman.image = 6;
        wingman.timer = 11;
        if (!fromLeft) {
            wingman.x = (short) (160 + GameCanvas.player.width / 2);
            wingman.y = (short) (160 + GameCanvas.player.height / 2);
            wingman.offX = (short) -GameCanvas.player.width;
            wingman.aux = -1;
            wingman.shipType = (byte) ((GameCanvas.shipType + 1) % 3);
        } else {
            wingman.x = -12;
            wingman.y = (short) (160 + GameCanvas.player.height / 2);
            wingman.offX = GameCanvas.player.width;
            wingman.aux = 1;
            wingman.shipType = (byte) ((GameCanvas.shipType + 2) % 3);
        }

        wingman.state = 0;
        wingman.offY = 8;
        wingman.width = GameCanvas.player.width;
        wingman.height = GameCanvas.player.height;
        wingman.srcY = (short) (GameCanvas.player.height * wingman.shipType);
        wingman.removeOffscreen = false;
        GameCanvas.wingmenActive = true;
        GameCanvas.wingmenCount++;
        if (GameCanvas.shadowsEnabled) {
            wingman.shadow = GameCanvas.spawnShadow(wingman, 16, 16, 54);
        } else {
            wingman.shadow = null;
        }
        wingman.depth = 8;
        GameCanvas.registerDepth(wingman);
    }

    public static final void attachChild(Sprite parent, Sprite child) {
        if (parent.childCount > 18) {
            GameCanvas.gameState = 3;
            GameCanvas.errorMessage = "Trop de member dans un " + parent.kind + " pour un " + child.kind;
        }

        child.removeOffscreen = false;
        child.parent = parent;
        parent.children[parent.childCount] = child;
        parent.childCount++;
    }

    /* ---------- asset loading ---------- */

    public final void redraw() {
        this.repaint();
        this.serviceRepaints();
    }

    public static final void loadAssets() {
        if (!GameCanvas.imagesLoaded) {
            for (int num = 0; num < 67; num++) {
                if (GameCanvas.images[num] == null) {
                    try {
                        GameCanvas.images[num] = Image.createImage("/" + num + ".png");
                    } catch (Exception ignored) {
                    }
                }
                GameCanvas.loadProgress = num * 100 / 66;
                GameMidlet.canvas.redraw();
            }
            GameCanvas.imagesLoaded = true;
        }
    }

    public static final void loadImage(int num, int mode) {
        if (GameCanvas.images == null) {
            GameCanvas.images = new Image[67];
        }

        switch (mode) {
            case 0:
                if (GameCanvas.images[num] == null) {
                    try {
                        GameCanvas.images[num] = Image.createImage("/" + num + ".png");
                    } catch (Exception e) {
                        GameCanvas.gameState = 3;
                        GameCanvas.errorMessage = "lim: " + e.getMessage();
                        GameCanvas.status = String.valueOf(num);
                    }
                }
                break;
            case 1:
                GameCanvas.images[num] = null;
                break;
            default:
                break;
        }
    }

    /* ---------- lifecycle ---------- */

    GameCanvas() {
        // The thread started below redraws through GameMidlet.canvas while it loads the images.
        GameMidlet.canvas = this;
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void run() {
        if (GameCanvas.started) {
            GameMidlet.instance.destroyApp(true);
            return;
        }
        GameCanvas.started = true;
        if (GameCanvas.sounds == null) {
            GameCanvas.sounds = new Sound[10];
            GameCanvas.soundData = new byte[10][];
            GameCanvas.soundPlaying = new boolean[10];
            byte[] all = new byte[GameCanvas.soundOffsets[10]];
            try {
                InputStream is = this.getClass().getResourceAsStream("/ott.dat");
                for (int i = 0; i < GameCanvas.soundOffsets[10]; i++) {
                    all[i] = (byte) this.readByte(is);
                }
                is.close();
            } catch (Exception ignored) {
            }

            for (int i = 0; i < 10; i++) {
                GameCanvas.soundData[i] = new byte[GameCanvas.soundOffsets[i + 1] - GameCanvas.soundOffsets[i]];
                System.arraycopy(all, GameCanvas.soundOffsets[i], GameCanvas.soundData[i], 0, GameCanvas.soundOffsets[i + 1] - GameCanvas.soundOffsets[i]);
                GameCanvas.sounds[i] = new Sound(GameCanvas.soundData[i], 1);
                GameCanvas.soundPlaying[i] = false;
            }
        }

        long frameStart = 0L;
        long lastTick = 0L;
        int lastState = -1;
        int lastNextState = -1;
        this.repaint();
        this.serviceRepaints();
        GameCanvas.initGame();
        if (!GameCanvas.skipTitle) {
            GameCanvas.playSound(9);
        }

        while (GameCanvas.gameState != 2) {
            Thread.yield();
            if (GameCanvas.hidden) {
                continue;
            }
            this.repaint();
            this.serviceRepaints();

            try {
                // throttle only while the state is unchanged
                if (lastState == GameCanvas.gameState && lastNextState == GameCanvas.nextState) {
                    long delay = 1000 / GameCanvas.frameRate - (System.currentTimeMillis() - frameStart);
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                }
                frameStart = System.currentTimeMillis();
                lastState = GameCanvas.gameState;
                lastNextState = GameCanvas.nextState;
            } catch (Exception ignored) {
            }

            GameCanvas.frameMillis = System.currentTimeMillis() - lastTick;
            lastTick = System.currentTimeMillis();
            if (GameCanvas.needsReload) {
                try {
                    this.loadLevel();
                    GameCanvas.needsReload = false;
                } catch (Exception e) {
                    GameCanvas.gameState = 3;
                    GameCanvas.errorMessage = "ld: " + e.getMessage();
                }
            }
        }

        GameMidlet.instance.destroyApp(true);
    }

    /* ---------- input ---------- */

    protected final void keyPressed(int key) {
        GameCanvas.rawKeys = (int) (GameCanvas.rawKeys | this.keyMask(key));
        if (GameCanvas.gameState == 5) {
            this.repaint();
            this.serviceRepaints();
        }
    }

    protected final void keyRepeated(int key) {
        GameCanvas.rawKeys = (int) (GameCanvas.rawKeys | this.keyMask(key));
    }

    protected final void keyReleased(int key) {
        GameCanvas.rawKeys = (int) (GameCanvas.rawKeys & ~this.keyMask(key));
    }

    private long keyMask(int key) {
        switch (key) {
            case -7:
                return 32L;
            case -6:
                return 16L;
            case -5:
                return 1048576L;
            case -4:
                return 8L;
            case -3:
                return 4L;
            case -2:
                return 2L;
            case -1:
                return 1L;
            case 32:
                return 1048576L;
            case 35:
                return 524288L;
            case 42:
                return 262144L;
            case 48:
                return 131072L;
            case 49:
                return 256L;
            case 50:
                return 512L;
            case 51:
                return 1024L;
            case 52:
                return 2048L;
            case 53:
                return 4096L;
            case 54:
                return 8192L;
            case 55:
                return 16384L;
            case 56:
                return 32768L;
            case 57:
                return 65536L;
            default:
                return 0L;
        }
    }

    // latch the raw key bits into this frame's held/pressed/released sets
    public static final void updateKeys() {
        GameCanvas.keysPrevious = GameCanvas.keysHeld;
        GameCanvas.keysPressed = ~GameCanvas.keysHeld & GameCanvas.rawKeys;
        GameCanvas.keysReleased = GameCanvas.keysHeld & ~GameCanvas.rawKeys;
        GameCanvas.keysHeld = GameCanvas.rawKeys;
    }

    /* ---------- generic helpers ---------- */

    public final void restoreDisplay() {
        if (GameCanvas.hidden) {
            GameCanvas.hidden = false;
            Display.getDisplay(GameMidlet.instance).setCurrent(this);
        }
    }

    public final void pause() {
    }

    public static final void drawTile(Graphics g, int imageIndex, int x, int y, int srcX, int srcY, int w, int h) {
        GameCanvas.drawImageAt(g, GameCanvas.images[imageIndex], x, y, srcX, srcY, w, h);
    }

    public static final void drawImageAt(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        if (GameCanvas.gameState == 5) {
            if (GameCanvas.platform == 2) {
                g.setClip(0, 0, 176, 208);
                g.clipRect(x, y + GameCanvas.scrollOffset, w, h);
            } else {
                g.setClip(x, y + GameCanvas.scrollOffset, w, h);
            }
            g.drawImage(image, x - srcX, y - srcY + GameCanvas.scrollOffset, 0);
        } else {
            if (GameCanvas.platform == 2) {
                g.setClip(0, 0, 176, 208);
                g.clipRect(x, y, w, h);
            } else {
                g.setClip(x, y, w, h);
            }
            g.drawImage(image, x - srcX, y - srcY, 0);
        }
    }

    // font 0: fixed-width digits, font 1: proportional text
    public static final void drawText(Graphics g, String text, int x, int y, int font) {
        int penX = x;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            if (font == 0) {
                int digit = GameCanvas.clamp(ch, 48, 57) - 48;
                GameCanvas.drawTile(g, GameCanvas.fontImages[font], x + i * 8, y, 0, digit * 8, 8, 8);
            } else if (font == 1) {
                ch -= 32;
                GameCanvas.drawTile(g, GameCanvas.fontImages[font], penX, y, 0, ch * 12, 8, 12);
                penX += Renderer.fontWidths[ch];
            }
        }
    }

    public final void paint(Graphics g) {
        Renderer.paint(g);
    }

    public final void resume() {
    }

    /* ---------- miscellaneous ---------- */

    public static final int randomRange(int min, int max) {
        int value = GameCanvas.random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % (max - min + 1) + min;
    }

    // 0 for positive, 1 for zero, 2 for negative
    public static final int sign(int value) {
        if (value > 0) {
            return 0;
        }
        if (value == 0) {
            return 1;
        }
        return 2;
    }

    public static final int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    // one of the 8 compass directions, 0 being up
    public static final byte aimDirection(int dx, int dy) {
        byte dir;
        if (dx == 0) {
            dir = 0;
        } else {
            int ratio = Math.abs(dy) * 8 / Math.abs(dx);
            if (ratio >= 19) {
                dir = 0;
            } else if (ratio < 19 && ratio >= 3) {
                dir = 1;
            } else {
                dir = 2;
            }
        }

        int sx = 1 - GameCanvas.sign(dx);
        int sy = 1 - GameCanvas.sign(dy);
        if (sx < 0) {
            if (sy > 0) {
                dir += 4;
            } else {
                dir = (byte) ((8 - dir) % 8);
            }
        } else if (sy > 0) {
            dir = (byte) (4 - dir);
        }
        return dir;
    }

    public static final void playSound(int index) {
        if (GameCanvas.muted) {
            return;
        }
        // do not interrupt a sound that is still playing
        for (int i = 0; i < 10; i++) {
            if (GameCanvas.sounds[i].getState() == 0) {
                return;
            }
        }
        if (index == 9) {
            if (GameCanvas.platform == 2) {
                GameCanvas.sounds[index].setGain(96);
            } else {
                GameCanvas.sounds[index].setGain(GameCanvas.sounds[0].getGain());
            }
        }
        GameCanvas.sounds[index].play(1);
    }

    public static final void detectPlatform() {
        String platformName = System.getProperty("microedition.platform");
        if (platformName != null) {
            if (platformName.startsWith("Nokia7650")) {
                GameCanvas.platform = 3;
            } else if (platformName.startsWith("NokiaN-Gage")) {
                GameCanvas.platform = 4;
            } else if (platformName.startsWith("Nokia3650")) {
                try {
                    DeviceControl.startVibra(0, 0L);
                    GameCanvas.platform = 4;
                } catch (IllegalStateException e) {
                    GameCanvas.platform = 0;
                } catch (Exception e) {
                    GameCanvas.platform = 4;
                }
            } else if (platformName.startsWith("Nokia6600")) {
                GameCanvas.platform = 2;
            } else if (platformName.startsWith("Nokia3660")) {
                GameCanvas.platform = 1;
            }
        } else {
            GameCanvas.platform = 3;
        }
    }

    public static final boolean overlaps(Sprite a, Sprite b) {
        return a.y + a.halfHeight >= b.y - b.halfHeight && b.y + b.halfHeight >= a.y - a.halfHeight && a.x + a.halfWidth >= b.x - b.halfWidth
                && b.x + b.halfWidth >= a.x - a.halfWidth;
    }

    protected final void hideNotify() {
        GameCanvas.hidden = true;
        if (GameCanvas.gameState == 1) {
            GameCanvas.hudDirty = true;
            GameCanvas.menuCursor = 0;
            GameCanvas.resumeState = 5;
        }

        GameCanvas.keysPrevious = 0L;
        GameCanvas.keysPressed = 0L;
        GameCanvas.keysReleased = 0L;
        GameCanvas.keysHeld = 0L;
        GameCanvas.rawKeys = 0;

        for (int i = 0; i < 10; i++) {
            if (GameCanvas.sounds[i].getState() == 0) {
                GameCanvas.sounds[i].stop();
            }
        }
    }

    protected final void showNotify() {
        GameCanvas.hidden = false;
        GameCanvas.keysPrevious = 0L;
        GameCanvas.keysPressed = 0L;
        GameCanvas.keysReleased = 0L;
        GameCanvas.keysHeld = 0L;
        GameCanvas.rawKeys = 0;
    }
}

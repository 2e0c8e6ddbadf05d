/*
 * Runs the whole game from one canvas: run() is queued with callSerially, waits until about 40 ms
 * have passed since the last frame, and then advances whatever screenState selects. paint() calls
 * the game, menu, intro and fade painters in turn, and each of them draws only for the states it
 * recognises. keyPressed passes each key through the intro, menu, game and mini-game handlers,
 * which also filter on screenState, while held directions build up in controlBits for the platform
 * physics. Level entities live in fixed-size parallel static arrays, where the position entry also
 * serves as the free flag. Options, the running game and the state before a bonus level are kept
 * in record stores "A", "B" and "C". Images are either plain resources or palette-indexed pictures
 * turned into in-memory PNG data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: intro, menus, the platform levels and the two bonus mini-games.
 * Slots in the object pools are marked free with the value -1979.
 */
public final class PenguinCanvas extends GameCanvas implements Runnable {
    // image cache
    public static Image titleImage;
    /**
     * Shared scratch buffer for drawing numbers and loading text; callers clear it with
     * setLength(0) before appending, and readTextFile leaves the loaded text in it for paginate to
     * wrap.
     */
    public static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Indexed by resource number: the file "/N" loads into slot N, so every id used must be below
     * 48. Slots that become sprites are set back to null once the Sprite exists, because the
     * Sprite holds its own image reference.
     */
    public static Image[] resourceImages = new Image[48];

    // sprites
    public static Sprite[] sprites = null;
    /**
     * Three frames laid side by side: frame 0 is the left end of the loading bar, 1 a middle
     * segment and 2 the right end. It is dropped once the loading screen hands over to the main
     * menu.
     */
    public static Sprite loadBarSprite = null;
    public static int loadBarWidth;
    public static int loadBarHeight;
    /**
     * Drawn under the loading bar and again on top of each fade step, anchored just above the
     * bar's height from the bottom.
     */
    public static Image illustrationImage = null;
    /**
     * One column of six frames, one per main-menu entry; frame i is drawn for entry i, and the
     * instructions and high-score panels reuse frames 4 and 2 as their titles.
     */
    public static Sprite menuSprite = null;
    /**
     * Same layout as menuSprite, used only for the entry whose index equals menuSel.
     */
    public static Sprite menuHighlightSprite = null;
    public static int menuWidth;
    public static int menuHeight;
    /**
     * Ten frames in five columns and two rows; paintOptions adds 5 to a frame number to draw the
     * focused row, and frames 0 and 1 also serve as the left and right soft-key icons.
     */
    public static Sprite optionSprite = null;
    public static int optionWidth;
    public static int optionHeight;
    /**
     * Two frames: 0 points left and 1 points right; paintContinueHint draws both around hintImage,
     * and paintScrollArrow draws only frame 1.
     */
    public static Sprite arrowSprite = null;
    public static int arrowWidth;
    public static int arrowHeight;
    /**
     * Picture shown between the two arrows of the continue hint; hintWidth places the right arrow
     * past it.
     */
    public static Image hintImage = null;
    public static int hintWidth;
    /**
     * Loaded only when the congratulations screen opens, and dropped when that screen is left.
     */
    public static Image endImage = null;
    public static int endImageHeight;

    // loading
    public static int loadTotal = 0;
    /**
     * Index of the image currently loading; with loadTotal it drives the progress bar drawn in
     * state 16.
     */
    public static int loadIndex = 0;
    /**
     * Width of one glyph in resourceImages[10], a strip of 12 equal glyphs.
     */
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Height of the heart icon resourceImages[41]; paintLevel also uses it as the horizontal step
     * between hearts, which treats the icon as square.
     */
    public static int hudIconHeight;
    public static int hudIconWidth;

    // string cache
    public Hashtable stringCache = new Hashtable();

    // font
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Baseline position plus 2 pixels; most layouts add a further pixel per line.
     */
    public static int fontLineHeight = font.getBaselinePosition() + 2;

    // screen flow
    public static int screenState;
    /**
     * Milliseconds left on the splash, reduced by 40 each frame; the fire key zeroes it to skip
     * ahead. After the splash breaks apart it is left at 0, so the loading state does not wait a
     * second time.
     */
    public static int splashTimer = 3000;

    // input
    private static long lastFrameTime = 0L;
    /**
     * Game action of the last key, or 9999 when none applies. Soft keys -1 and -4 are never
     * converted, so they keep 9999.
     */
    public static int currentGameAction = 9999;
    /**
     * Held directions and fire as GameCanvas key-state bits. handleGameKey sets them, keyReleased
     * clears them, and updatePlayer reads them once per frame.
     */
    public static int controlBits = 0;
    /**
     * True from keyPressed until keyReleased; updateKeyFlags makes every *Pressed flag false while
     * it is false.
     */
    public static boolean keyHeld = false;
    public static int lastKeyCode = 0;
    /**
     * The flags below are recomputed by updateKeyFlags from the current key code and
     * currentGameAction; each handler recomputes them before reading, so all handlers see the same
     * key.
     */
    public static boolean softLeftPressed;
    public static boolean softRightPressed;
    public static boolean firePressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;

    // animation
    public static int wobble = 0;
    public int screenWidth = 240;
    /**
     * Five layers used by paintBar: background, top band, fill, fill highlight and the fill's
     * bottom line.
     */
    public int[] barColors = {16098769, 14703267, 8706045, 15399166, 1471663};
    /**
     * Used instead of barColors while flashTimer is above zero.
     */
    public int[] barFlashColors = {16098769, 14703267, 8706045, 15399166, 1471663};

    // screen fade
    public static int fadeState = 0;
    public static int fadeStep = 0;

    // record stores
    public static RecordStore optionsStore = null;
    /**
     * Reused for store "B" (the game in progress) and store "C" (the state saved just before
     * entering a bonus level).
     */
    public static RecordStore gameStore = null;

    // PNG builder
    public static int[] crcTable;
    /**
     * Write position inside pngBuffer while createIndexedPng assembles an image.
     */
    public static int pngPos;
    /**
     * Position where the current chunk's type bytes begin; each chunk's CRC covers chunkStart up
     * to pngPos.
     */
    public static int chunkStart;
    /**
     * Allocation size for pngBuffer: the palette, one filter byte plus width bytes per row, and 80
     * bytes of fixed overhead.
     */
    public static int pngLength;
    /**
     * Exists only while one image is being built; it is set back to null after Image.createImage
     * has read it.
     */
    public static byte[] pngBuffer;
    /**
     * Copied to the start of every generated image. Only the low bytes at offsets 19 and 23 are
     * replaced, with width and height, so generated images must be smaller than 256 pixels on each
     * side.
     */
    public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0,
            0, 8, 3, 0, 0, 0};
    /**
     * Fixed bytes appended unchanged after the data chunk to finish the file.
     */
    public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    // RNG
    public static final Random random;

    // sound
    public static boolean soundOn;
    /**
     * Steps of 20 between 0 and 100; it is passed straight to VolumeControl.setLevel and divided
     * by 20 to give the number of filled option bars.
     */
    public static byte volume;
    /**
     * The one music player; playMusic stops the previous one before creating a new one, and
     * stopMusic closes it and sets it to null.
     */
    private Player player = null;
    public static boolean vibrationOn;

    /**
     * High-score screen, created on demand by createMenu and set to null when it is not needed.
     */
    public MenuScreen menu = null;

    // collision grid
    public static int mapCols;
    public static int mapRows;
    /**
     * Collision values indexed [column][row] in 32-pixel cells; getTile treats anything outside
     * the grid as solid.
     */
    public static byte[][] tileGrid;
    public ScrollingTileMap map = null;

    // message pages
    public static Vector lines;
    /**
     * Text lines per message page, derived from the panel height in paginate.
     */
    public static int linesPerPage;
    public static int pageIndex;
    public static int pageCount;
    /**
     * While true, updateGame does nothing and the up, down and fire keys page through or close the
     * text.
     */
    public static boolean messageOpen;
    /**
     * Stays 0 until initPanel fixes the panel at seven 32-pixel columns.
     */
    public static int panelColumns;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelX;
    public static int panelRight;
    /**
     * panelY and panelBottom are recomputed by every paintPanel call, so code that reads them
     * after painting gets the last panel's values.
     */
    public static int panelY;
    public static int panelBottom;

    // player
    public static boolean onGround;
    /**
     * 0 idle, 1 walking or airborne, 2 turning round, 3 attacking, 4 attacking from the turning
     * pose (fires upward), 5 swimming; setPlayerState picks the sprite for each.
     */
    public static byte playerState;
    /**
     * 0 faces left, 1 faces right.
     */
    public static byte facing;
    /**
     * Counts frames spent pressing against the facing; at 5 the facing flips.
     */
    public static byte walkStep;
    /**
     * Position in 1/16 pixels; playerX and playerY are these values shifted right by 4. Velocities
     * use the same units per frame, so velY -160 rises 10 pixels a frame.
     */
    public static int fixedX;
    public static int fixedY;
    public static int velX;
    public static int velY;
    /**
     * Horizontal centre and foot line of the player; paintPlayer draws the sprite half a width to
     * the left and a full height up, plus 4.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Frame counter for the current animation; paintPlayer divides it by 3 or 2 to choose the
     * sprite frame.
     */
    public static int animTicks;
    public static int animFrames;
    public static boolean inWater;
    /**
     * Frames of protection after a hit, usually 40. hurtPlayer ignores hits while it runs, and odd
     * values skip drawing, so the sprite blinks.
     */
    public static int invulnTimer;
    /**
     * Hearts collected since the last hit or health gain; the third restores one point of health.
     */
    public static int heartCount;
    public static int health;
    public static int score;
    public static int lives;
    /**
     * Counts down from 5 after pressing down on land. While it runs, movePlayer does not land on
     * platform cells, so the player drops through them.
     */
    public static int attackCooldown;
    /**
     * Starts at 10 and drops while the player overlaps a usable exit; checkObjects puts it back to
     * 10 otherwise, and checkLevelEnd ends the level when it reaches 0.
     */
    public static int exitCountdown;
    /**
     * 1..7 asks for every item of that kind, 11..17 for every enemy of type goalIndex - 10, and 0
     * means no goal.
     */
    public static int goalIndex;
    /**
     * Indexed by enemy type 1..7; itemsCollected below is indexed by item type 1..7.
     */
    public static int[] enemiesKilled;
    public static int[] itemsCollected;
    public static int[] enemiesTotal;
    public static int[] itemsTotal;
    public static boolean hasGoal;
    /**
     * Set by paintLevelResults when the goal row is drawn with a full count, so it only becomes
     * true after that row has appeared.
     */
    public static boolean goalReached;
    public static Sprite playerSprite;
    public static int playerWidth;
    public static int playerHeight;
    public static int playerHalfWidth;
    /**
     * Player hit box: half the sprite width by two thirds of its height. For a 30×36 sprite,
     * (480/6)*3 >> 4 gives 15 and (576/9)*6 >> 4 gives 24.
     */
    public static int hitWidth;
    public static int hitHeight;
    public static int hitHalfWidth;
    /**
     * Extra vertical reach added below an enemy's height in the contact test.
     */
    public static int stompMargin;

    // enemies
    public static int[] enemyFixedX;
    /**
     * Enemy top edge in pixels, before the drop offset is added.
     */
    public static int[] enemyY;
    /**
     * Patrol limits taken from waypoints; the enemy turns when its left edge reaches enemyMinX or
     * its right edge reaches enemyMaxX.
     */
    public static int[] enemyMinX;
    public static int[] enemyMaxX;
    /**
     * y of the patrol's end waypoint; a type 3 enemy lowers itself until its shifted top gets
     * close to this line.
     */
    public static int[] enemyGroundY;
    public static int[] enemyX;
    /**
     * Animation ticks; the sprite frame is enemyFrame / 3.
     */
    public static int[] enemyFrame;
    /**
     * 0 moves left, 1 moves right.
     */
    public static byte[] enemyDir;
    public static byte[] enemyType;
    public static byte[] enemyMode;
    /**
     * Resource index of the item a type 1 enemy holds, or -1979 when it holds nothing.
     */
    public static int[] enemyHeldImage;
    /**
     * How far a type 3 enemy has lowered itself below enemyY.
     */
    public static int[] enemyDropOffset;
    /**
     * Frames before the enemy acts again, or before an empty slot respawns.
     */
    public static byte[] enemyDelay;
    public static byte[] enemyHealth;
    /**
     * Items still to drop when the enemy is stomped, set to 1..4 at spawn.
     */
    public static byte[] enemyDrops;
    /**
     * Marker index where this slot respawns; enemyRespawns counts how many more times it may come
     * back.
     */
    public static byte[] enemySpawner;
    public static byte[] enemyRespawns;
    /**
     * Added to enemyFixedX each frame: a patrol step, or a signed sideways throw once defeated.
     */
    public static byte[] enemySpeed;
    public static byte[] enemyVelY;
    public static byte[] enemyWidth;
    public static byte[] enemyHeight;
    public static Sprite[] enemySprites;

    // waypoints and markers
    public static int[] waypointX;
    public static int[] waypointY;
    /**
     * Door and spawn points; markerLevel of 10 or more makes a marker a door to that level, and
     * using the door sets it to 0.
     */
    public static int[] markerX;
    public static int[] markerY;
    public static byte[] markerLevel;
    public static int markerBob;

    // shots
    public static int[] shotX;
    public static int[] shotY;
    public static int[] shotFixedX;
    public static int[] shotFixedY;
    /**
     * Quarter pixels per frame: 24 moves 6 pixels, and water cuts it to 8 once.
     */
    public static byte[] shotSpeed;
    /**
     * Added to the x each frame; type 1 enemies throw with ±4, so their throws drift as they fall.
     */
    public static byte[] shotDrift;
    public static byte[] shotDir;
    public static byte[] shotOwner;
    /**
     * Frames left, starting at 30; a shot in open air bursts when this reaches zero.
     */
    public static byte[] shotLife;
    public static Image[] shotImages;
    public static byte[] shotWidth;
    public static byte[] shotHeight;

    // items
    public static int[] itemX;
    public static int[] itemY;
    /**
     * Pixels per frame, used only while itemFalling is 1.
     */
    public static byte[] itemVelX;
    public static byte[] itemVelY;
    /**
     * Frames until the item vanishes, or -1979 for an item that stays.
     */
    public static int[] itemLife;
    public static byte[] itemFalling;
    public static byte[] itemType;
    /**
     * Swings -6..6; its absolute value shifts the item down so it bobs.
     */
    public static byte[] itemBob;
    public static Image[] itemImages;
    public static byte[] itemWidth;
    public static byte[] itemHeight;
    /**
     * Slot indexes of extra-life items already taken, or -1979; after a life is lost
     * removeTakenItems deletes these again from the reloaded level.
     */
    public static int[] takenItems;
    /**
     * True while an item of type 10 exists; the exit object will not count down while it is set.
     */
    public static boolean keyItemPresent;

    // objects
    public static int[] objectX;
    public static int[] objectY;
    public static byte[] objectType;
    /**
     * Bob offset -12..12 for floating hazards, and a shown flag for signs and the exit message.
     */
    public static byte[] objectState;
    /**
     * Starts at 30 unless the level gives a value. Blocks lose 2 per stomp; at 0 or below
     * updateObjects counts it down to a per-type limit and then removes the object. Spikes with
     * 100 deal 5 damage.
     */
    public static byte[] objectEnergy;
    /**
     * Number N of the "/N.d" text a sign opens, or -1 for other objects.
     */
    public static byte[] objectMessage;
    public static Sprite[] objectSprites;
    public static byte[] objectWidth;
    public static byte[] objectHeight;
    /**
     * Index of the sign under the player at the last checkObjects call, or -1979; pressing down on
     * land reopens its text.
     */
    public static int touchedSign;
    /**
     * Sign indexes already shown once, so the text does not reopen on every touch.
     */
    public static int[] readSigns;

    // floating score texts
    public static int[] scoreTextX;
    public static int[] scoreTextY;
    public static int[] scoreTextValue;
    public static int[] scoreTextLife;

    // particles
    public static int[] particleX;
    /**
     * Particle position in whole pixels; particleLife counts frames until the slot is freed.
     */
    public static int[] particleY;
    public static int[] particleVelX;
    public static int[] particleVelY;
    public static int[] particleAccX;
    public static int[] particleAccY;
    public static int[] particleColor;
    public static int[] particleSize;
    public static int[] particleLife;
    /**
     * When set, the particle is drawn as this picture instead of a filled square; the splash
     * breakup uses it for screen pieces.
     */
    public static Image[] particleImages;

    // snow
    public static int[] flakeX;
    /**
     * Snowflake positions in world pixels; 150 slots, all filled by initSnow.
     */
    public static int[] flakeY;
    public static int[] flakeVelX;
    public static int[] flakeVelY;
    public static int[] flakeColor;
    public static int[] flakeSize;

    // memory mini-game
    public static int puzzleCursor;
    /**
     * First and second revealed cards, or -1979; the third fire press compares them.
     */
    public static int firstPick;
    public static int secondPick;
    /**
     * Seven rows of four cards, holding 14 pairs.
     */
    public static int puzzleSize;
    /**
     * Pair id 0..13 for each card, which also picks the frame of sprites[28]; -1979 once matched.
     */
    public static int[] puzzleCards;
    /**
     * Grid pitch in pixels: a 20-pixel card plus a 2-pixel gap.
     */
    public static int cellSize;
    public static int gridLeft;
    public static int gridTop;
    /**
     * True once all cards are matched and their bursts have finished, or when time runs out.
     */
    public static boolean puzzleDone;

    // mine mini-game
    public static int mineCellCount;
    public static int[] mineCells;
    public static int mineCellSize;
    public static int mineLeft;
    public static int mineTop;
    /**
     * Cell index 0..48 under the cursor.
     */
    public static int mineCursor;
    /**
     * Safe cells opened so far; while it is 0, the next opened cell is forced safe.
     */
    public static int minesOpened;
    public static boolean minesRevealed;
    /**
     * Frames since the reveal began; flagged mines pay out one every 10 ticks.
     */
    public static int revealTick;
    public static boolean mineDone;
    /**
     * Tile sheet cut into 8 columns and 4 rows; paintMineGame uses its frames for the background
     * rows.
     */
    public Sprite mineTileSprite = null;

    /**
     * Set after loadGameAssets, so the loading state loads only once.
     */
    public static boolean assetsLoaded;
    /**
     * Whether store "B" has a record, which decides if the first menu entry is shown.
     */
    public static boolean hasSave;
    /**
     * Copied from controlBits at the start of each updatePlayer call.
     */
    public static boolean holdLeft;
    public static boolean holdRight;
    public static boolean holdUp;
    public static boolean holdDown;
    public static boolean holdAttack;
    /**
     * True from the start of an attack animation until it wraps back to tick 0; movement input is
     * ignored meanwhile.
     */
    public static boolean attacking;
    /**
     * 0..9 are normal levels and 10..14 timed bonus levels entered through doors; leaving level 9
     * by its exit raises this to 10 and opens the congratulations screen.
     */
    public static int level;
    /**
     * Map size in 32-pixel blocks; mapPixelW and mapPixelH hold the same size in pixels.
     */
    public static int mapWidthBlocks;
    public static int mapHeightBlocks;
    public static int mapPixelW;
    public static int mapPixelH;
    /**
     * Milliseconds left in a bonus level or mini-game, reduced by 40 a frame.
     */
    public static int timeLeft;
    /**
     * Painted frames for which the time bar uses barFlashColors.
     */
    public static int flashTimer;
    /**
     * Top-left corner of the view in world pixels, set by movePlayer.
     */
    public static int cameraX;
    public static int cameraY;
    public static int bgColor;
    /**
     * Pixels reserved at the top of the screen; the view height is 320 minus this.
     */
    public static int topOffset;
    /**
     * Selected main-menu entry: 0 continue, 1 new game, 2 high scores, 3 options, 4 instructions,
     * 5 exit.
     */
    public static int menuSel;
    public static int optionSel;
    /**
     * Raised to 6 in the constructor; 5 is used only for the initial value.
     */
    public static int menuCount;
    /**
     * Milliseconds of the results screen, starting at 3000; rows appear as it falls and the
     * background darkens.
     */
    public int resultTimer;

    static {
        // CRC-32 lookup table for the generated PNG chunks
        crcTable = new int[256];
        // Each entry is the byte value shifted right eight times, with the reflected polynomial
        // XORed in whenever a 1 bit falls out.
        for (int n = 0; n < 256; n++) {
            int value = n;
            int bit = 8;
            while (--bit >= 0) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                    continue;
                }
                value >>>= 1;
            }
            crcTable[n] = value;
        }
        // Shared by every random helper: particles, drops, shuffles and goal choice.
        random = new Random();
        tileGrid = null;
        messageOpen = false;
        panelColumns = 0;
        panelWidth = 0;
        panelHeight = 0;
        panelX = 0;
        panelRight = 0;
        panelY = 0;
        panelBottom = 0;
        enemiesKilled = new int[8];
        itemsCollected = new int[8];
        enemiesTotal = new int[8];
        itemsTotal = new int[8];
        enemyFixedX = new int[30];
        enemyY = new int[30];
        enemyMinX = new int[30];
        enemyMaxX = new int[30];
        enemyGroundY = new int[30];
        enemyX = new int[30];
        enemyFrame = new int[30];
        enemyDir = new byte[30];
        enemyType = new byte[30];
        enemyMode = new byte[30];
        enemyHeldImage = new int[30];
        enemyDropOffset = new int[30];
        enemyDelay = new byte[30];
        enemyHealth = new byte[30];
        enemyDrops = new byte[30];
        enemySpawner = new byte[30];
        enemyRespawns = new byte[30];
        enemySpeed = new byte[30];
        enemyVelY = new byte[30];
        enemyWidth = new byte[30];
        enemyHeight = new byte[30];
        enemySprites = new Sprite[30];
        waypointX = new int[45];
        waypointY = new int[45];
        markerX = new int[10];
        markerY = new int[10];
        markerLevel = new byte[10];
        shotX = new int[30];
        shotY = new int[30];
        shotFixedX = new int[30];
        shotFixedY = new int[30];
        shotSpeed = new byte[30];
        shotDrift = new byte[30];
        shotDir = new byte[30];
        shotOwner = new byte[30];
        shotLife = new byte[30];
        shotImages = new Image[30];
        shotWidth = new byte[30];
        shotHeight = new byte[30];
        itemX = new int[100];
        itemY = new int[100];
        itemVelX = new byte[100];
        itemVelY = new byte[100];
        itemLife = new int[100];
        itemFalling = new byte[100];
        itemType = new byte[100];
        itemBob = new byte[100];
        itemImages = new Image[100];
        itemWidth = new byte[100];
        itemHeight = new byte[100];
        takenItems = new int[5];
        keyItemPresent = false;
        objectX = new int[80];
        objectY = new int[80];
        objectType = new byte[80];
        objectState = new byte[80];
        objectEnergy = new byte[80];
        objectMessage = new byte[80];
        objectSprites = new Sprite[80];
        objectWidth = new byte[80];
        objectHeight = new byte[80];
        // No sign is touched at start.
        touchedSign = -1979;
        readSigns = new int[10];
        scoreTextX = new int[20];
        scoreTextY = new int[20];
        scoreTextValue = new int[20];
        scoreTextLife = new int[20];
        particleX = new int[200];
        particleY = new int[200];
        particleVelX = new int[200];
        particleVelY = new int[200];
        particleAccX = new int[200];
        particleAccY = new int[200];
        particleColor = new int[200];
        particleSize = new int[200];
        particleLife = new int[200];
        particleImages = new Image[200];
        flakeX = new int[150];
        flakeY = new int[150];
        flakeVelX = new int[150];
        flakeVelY = new int[150];
        flakeColor = new int[150];
        flakeSize = new int[150];
        puzzleCursor = 0;
        firstPick = -1979;
        secondPick = -1979;
        // The card array is sized from this, so it must be set first.
        puzzleSize = 28;
        puzzleCards = new int[puzzleSize];
        cellSize = 22;
        // Centres the 4 by 7 grid: (240 - 88) / 2 gives 76, and (320 - 154) / 2 + 9 gives 92.
        gridLeft = (240 - 4 * cellSize) / 2;
        gridTop = (320 - 7 * cellSize) / 2 + 9;
        puzzleDone = false;
        mineCellCount = 49;
        mineCells = new int[mineCellCount];
        mineCellSize = 22;
        // Centres the 7 by 7 mine grid: (240 - 154) / 2 gives 43; mineTop is 92, as for the card
        // grid.
        mineLeft = (240 - 7 * mineCellSize) / 2;
        mineTop = (320 - 7 * mineCellSize) / 2 + 9;
        mineCursor = 0;
        minesOpened = 0;
        minesRevealed = false;
        revealTick = 0;
        mineDone = false;
        assetsLoaded = false;
        topOffset = 0;
        menuCount = 5;
    }

    /**
     * Loads each id from "/id" into its slot. Each load is preceded by a synchronous repaint, so
     * the progress bar moves even though the loop blocks the event thread. A failed load leaves
     * the slot null.
     */
    private void loadImages(byte[] ids) {
        int count = ids.length;
        loadTotal = count;
        for (int i = 0; i < count; i++) {
            loadIndex = i;
            repaint();
            serviceRepaints();
            resourceImages[ids[i]] = loadImage("/" + ids[i]);
        }
    }

    /**
     * Fills the listed slots, in order, from one packed file. Slot ids[i] gets the i-th picture of
     * the pack.
     */
    private void loadPackedImages(int[] ids, String path, byte[] palette) {
        int count = ids.length;
        // The first slot being filled is taken to mean the whole set is loaded; the sprite loaders
        // null these slots afterwards, so a later call unpacks the file again.
        if (resourceImages[ids[0]] != null) {
            return;
        }
        Image[] loaded = loadPackedImageSet(path, palette);
        if (loaded != null) {
            for (int i = 0; i < count; i++) {
                resourceImages[ids[i]] = loaded[i];
            }
        }
    }

    /**
     * Loads each sprite only if it is missing, then refreshes the cached frame sizes. It is called
     * both from the constructor and during asset loading.
     */
    private static void loadMenuSprites() {
        if (menuSprite == null) {
            menuSprite = loadSprite("/smi.png", 1, 6);
        }
        if (menuHighlightSprite == null) {
            menuHighlightSprite = loadSprite("/smis.png", 1, 6);
        }
        if (optionSprite == null) {
            optionSprite = loadSprite("/soi.png", 5, 2);
        }
        menuWidth = menuSprite.getWidth();
        menuHeight = menuSprite.getHeight();
        optionWidth = optionSprite.getWidth();
        optionHeight = optionSprite.getHeight();
    }

    /**
     * Releases the collision grid before the main menu or the high-score screen.
     */
    private static void resetCollision() {
        clearTileGrid();
    }

    /**
     * The 768-byte palette holds 256 three-byte colours for the packed pictures. Each strip is cut
     * into the given number of frames in one row, and the source slots are cleared because the
     * sprites now hold the images.
     */
    private void loadPlayerSprites() {
        byte[] palette = readResource("pal.b", 0, 768);
        loadPackedImages(new int[]{4, 6, 8, 7, 5}, "/p.p", palette);
        sprites[4] = createSprite(resourceImages[4], 6, 1);
        sprites[6] = createSprite(resourceImages[6], 2, 1);
        sprites[8] = createSprite(resourceImages[8], 4, 1);
        sprites[7] = createSprite(resourceImages[7], 5, 1);
        sprites[5] = createSprite(resourceImages[5], 4, 1);
        resourceImages[4] = null;
        resourceImages[6] = null;
        resourceImages[8] = null;
        resourceImages[7] = null;
        resourceImages[5] = null;
    }

    /**
     * Same steps as loadPlayerSprites for the seven enemy strips; assignEnemySprite picks from
     * these by enemy type.
     */
    private void loadEnemySprites() {
        byte[] palette = readResource("pal.b", 0, 768);
        loadPackedImages(new int[]{11, 13, 15, 17, 19, 21, 23}, "/e.p", palette);
        sprites[11] = createSprite(resourceImages[11], 2, 1);
        sprites[13] = createSprite(resourceImages[13], 4, 1);
        sprites[15] = createSprite(resourceImages[15], 4, 1);
        sprites[17] = createSprite(resourceImages[17], 4, 1);
        sprites[19] = createSprite(resourceImages[19], 4, 1);
        sprites[21] = createSprite(resourceImages[21], 2, 1);
        sprites[23] = createSprite(resourceImages[23], 4, 1);
        resourceImages[11] = null;
        resourceImages[13] = null;
        resourceImages[15] = null;
        resourceImages[17] = null;
        resourceImages[19] = null;
        resourceImages[21] = null;
        resourceImages[23] = null;
    }

    /**
     * Order matters: createSprites reads the images loaded just before it, resourceImages[10] must
     * exist before the digit size is measured, and slots 0 and 2 hold the map tiles that loadLevel
     * uses.
     */
    private void loadGameAssets() {
        playMenuMusic();
        loadImages(new byte[]{10, 20, 25, 28, 22, 24, 26, 3, 1, 9, 27, 29, 31, 33, 35, 37, 39, 41, 43, 32, 46, 47, 45, 44,
                42, 40, 34, 18, 30, 38, 36});
        createSprites();
        resourceImages[0] = loadImage("/0");
        resourceImages[2] = loadImage("/2");
        loadMenuSprites();
        loadPlayerSprites();
        loadEnemySprites();
        // The digit strip holds 12 glyphs, so one glyph is a twelfth of its width.
        digitWidth = resourceImages[10].getWidth() / 12;
        digitHeight = resourceImages[10].getHeight();
        arrowSprite = loadSprite("/sma.png", 2, 1);
        arrowWidth = arrowSprite.getWidth();
        arrowHeight = arrowSprite.getHeight();
        hintImage = loadImage("/imf.png");
        hintWidth = hintImage.getWidth();
        assetsLoaded = true;
    }

    /**
     * Cuts strips into frames and releases the source slots. Slots 41 and 43 are kept because they
     * are drawn as plain images, both in the HUD and as item pictures.
     */
    private static void createSprites() {
        sprites = new Sprite[48];
        sprites[20] = createSprite(resourceImages[20], 3, 2);
        sprites[46] = createSprite(resourceImages[46], 3, 1);
        sprites[47] = createSprite(resourceImages[47], 1, 1);
        sprites[45] = createSprite(resourceImages[45], 1, 1);
        sprites[44] = createSprite(resourceImages[44], 1, 1);
        sprites[42] = createSprite(resourceImages[42], 1, 1);
        sprites[40] = createSprite(resourceImages[40], 1, 1);
        sprites[34] = createSprite(resourceImages[34], 1, 1);
        sprites[18] = createSprite(resourceImages[18], 1, 1);
        sprites[28] = createSprite(resourceImages[28], 7, 2);
        sprites[26] = createSprite(resourceImages[26], 4, 1);
        resourceImages[20] = null;
        resourceImages[46] = null;
        resourceImages[47] = null;
        resourceImages[45] = null;
        resourceImages[44] = null;
        resourceImages[42] = null;
        resourceImages[40] = null;
        resourceImages[18] = null;
        resourceImages[34] = null;
        resourceImages[28] = null;
        resourceImages[26] = null;
        // Heart and extra-life icon sizes, used for the HUD layout in paintLevel.
        hudIconHeight = resourceImages[41].getHeight();
        hudIconWidth = resourceImages[43].getWidth();
    }

    // Looks a text up by key in the "/s.b" string table.
    private String readString(String key) {
        // Format: an int count followed by that many pairs of UTF strings, key then value. Every
        // call scans from the start and closes the stream in finally; any read error returns null.
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/s.b");
            DataInputStream data = new DataInputStream(stream);
            int count = data.readInt();
            while (count > 0) {
                String id = data.readUTF();
                String value = data.readUTF();
                if (id.equals(key)) {
                    return value.trim();
                }
                count--;
            }
            return null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable t) {}
            }
        }
    }

    /**
     * Returns the cached value when the key is present; otherwise it scans the resource once and
     * caches the result.
     */
    private String getString(String key) {
        if (stringCache.containsKey(key)) {
            return (String) stringCache.get(key);
        }
        String value = readString(key);
        stringCache.put(key, value);
        return value;
    }

    private void playLevelClearMusic() {
        // Loop count 1 plays once; -1, used for the menu and bonus tunes, repeats without end.
        playMusic("/mlc.mid", 1);
    }

    private void playCongratsMusic() {
        playMusic("/mgc.mid", -1);
    }

    private void playGameOverMusic() {
        playMusic("/mgo.mid", 1);
    }

    /**
     * Does not restart the tune when it is already playing, so menu music runs on across the menu
     * screens.
     */
    private void playMenuMusic() {
        if (!isPlaying()) {
            playMusic("/mm.mid", -1);
        }
    }

    /**
     * Stops any tune; only bonus levels (10 and up) get music, so normal levels play in silence.
     */
    private void playLevelMusic() {
        stopMusic();
        if (level >= 10) {
            playMusic("/mb.mid", -1);
        }
    }

    /**
     * Centres the text within the current clip rectangle, not within the whole screen.
     */
    private static void drawCentered(String text, int y, Graphics g) {
        g.drawString(text, g.getClipX() + (g.getClipWidth() - font.stringWidth(text)) / 2, y,
                Graphics.LEFT | Graphics.TOP);
    }

    // Draws digits, 'x' and '/' from the digit strip image.
    private static void drawDigits(String text, int x, int y, Graphics g) {
        // The strip order is "1234567890x/". Drawing the strip shifted left by index × width puts
        // the wanted glyph inside a one-glyph clip; for '0', index 9, the strip is drawn 9 glyphs
        // to the left.
        Image digits = resourceImages[10];
        int width = resourceImages[10].getWidth() / 12;
        int height = resourceImages[10].getHeight();
        for (int i = 0; i < text.length(); i++) {
            int index = "1234567890x/".indexOf(text.charAt(i));
            // Characters outside the strip leave a 3-pixel gap. The clip stays set to the last
            // glyph, so callers reset it before drawing more.
            if (index < 0) {
                x += 3;
            } else {
                g.setClip(x, y, width, height);
                g.drawImage(digits, x - width * index, y, Graphics.LEFT | Graphics.TOP);
                x += width + 1;
            }
        }
    }

    // UTF-8 decoder that skips byte order marks.
    private static String decodeUtf8(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        int count = 0;
        for (int i = 0; i < length; i++) {
            int c = bytes[i] & 0xff;
            // A lead byte below 224 joins its low five bits with one continuation byte: C3 A9
            // gives (3 << 6) | 41 = 233. Higher lead bytes are read as three-byte sequences.
            if (c >= 128) {
                if (c < 224) {
                    i++;
                    c = (c & 0x1f) << 6 | bytes[i] & 0x3f;
                } else {
                    i++;
                    int high = (c & 0xf) << 12 | (bytes[i] & 0x3f) << 6;
                    i++;
                    c = high | bytes[i] & 0x3f;
                    if (c == 65279) {
                        continue;
                    }
                }
            }
            chars[count++] = (char) c;
        }
        return new String(chars, 0, count);
    }

    /**
     * One frame of the serial loop. Each active state queues the next call with callSerially, so
     * the loop stops in any state that does not.
     */
    public final void run() {
        Thread.yield();
        // Less than 40 ms since the last frame: queue again and wait, which holds the loop to
        // about 25 frames a second.
        if (System.currentTimeMillis() - lastFrameTime < 40L) {
            Display.getDisplay(AdHostMidlet.instance).callSerially(this);
            return;
        }
        // Stops when another displayable has the screen, such as the high-score menu; showNotify
        // starts the loop again.
        if (Display.getDisplay(AdHostMidlet.instance).getCurrent() != this) {
            return;
        }
        switch (screenState) {
            case 1:
                if (splashTimer > 0) {
                    splashTimer -= 40;
                } else {
                    // break the splash screen into falling pieces
                    clearParticles();
                    // Paints the finished splash into an offscreen image, then cuts it into a grid
                    // of 24-pixel squares that become particles.
                    Image snapshot = Image.createImage(240, 320);
                    paint(snapshot.getGraphics());
                    for (int row = 0; row <= 13; row++) {
                        for (int col = 0; col <= 10; col++) {
                            // Each piece starts at its grid cell moving up 1 pixel a frame, with a
                            // sideways pull of -2..2 and a downward pull of 4..10 tenths a frame,
                            // so the pieces tumble off the bottom.
                            int index = spawnParticle(col * 24, row * 24, 0, -10, randomInt(3),
                                    (randomPositive(4) + 2) * 2, 24, 16777215);
                            particleImages[index] = Image.createImage(24, 24);
                            Graphics pieceGraphics = particleImages[index].getGraphics();
                            // Fills each piece with the splash background colour before the
                            // snapshot is copied in, so transparent areas keep that colour.
                            pieceGraphics.setColor(47871);
                            pieceGraphics.fillRect(0, 0, 24, 24);
                            pieceGraphics.drawImage(snapshot, -col * 24, -row * 24, Graphics.LEFT | Graphics.TOP);
                            // Overrides the random life spawnParticle gave, so every piece lasts
                            // 50 frames and has time to leave the screen.
                            particleLife[index] = 50;
                        }
                    }
                    screenState = 2;
                    titleImage = null;
                    // The image revealed behind the falling pieces, and the backdrop of the menus
                    // after this.
                    titleImage = loadImage("/s.png");
                    splashTimer = 0;
                    repaint();
                }
                Display.getDisplay(AdHostMidlet.instance).callSerially(this);
                break;
            case 2:
                updateParticles();
                // Loading starts only once the last piece has expired.
                if (countParticles() == 0) {
                    screenState = 16;
                }
                repaint();
                Display.getDisplay(AdHostMidlet.instance).callSerially(this);
                break;
            case 5:
                // Plays one frame, then shares the repaint and requeue with the static screens
                // below.
                updateGame();
                // falls through
            case 6:
            case 12:
            case 13:
            case 14:
            case 15:
                repaint();
                Display.getDisplay(AdHostMidlet.instance).callSerially(this);
                break;
            case 16:
                // First pass only: loadGameAssets blocks while it repaints the progress bar
                // itself.
                if (!assetsLoaded) {
                    playMenuMusic();
                    loadGameAssets();
                }
                if (splashTimer > 0) {
                    splashTimer -= 40;
                    Display.getDisplay(AdHostMidlet.instance).callSerially(this);
                    break;
                }
                // Returns without queuing another frame. From here the menus advance only through
                // key presses, whose handlers queue frames through refresh.
                loadBarSprite = null;
                showMainMenu();
                return;
            case 20:
                updateMemoryGame();
                repaint();
                Display.getDisplay(AdHostMidlet.instance).callSerially(this);
                break;
            case 21:
                updateMineGame();
                repaint();
                Display.getDisplay(AdHostMidlet.instance).callSerially(this);
                break;
            default:
                break;
        }
        // Taken after the frame's work, so the 40 ms gap is counted from the end of this frame.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * -1 and -4 are the soft keys; the numeric keys work as well as the matching game actions.
     * Passing 9999 makes every flag false.
     */
    private static void updateKeyFlags(int keyCode) {
        softLeftPressed = keyHeld && keyCode == -1;
        softRightPressed = keyHeld && keyCode == -4;
        firePressed = keyHeld && (keyCode == KEY_NUM5 || currentGameAction == FIRE);
        leftPressed = keyHeld && (keyCode == KEY_NUM4 || currentGameAction == LEFT);
        rightPressed = keyHeld && (keyCode == KEY_NUM6 || currentGameAction == RIGHT);
        upPressed = keyHeld && (keyCode == KEY_NUM2 || currentGameAction == UP);
        downPressed = keyHeld && (keyCode == KEY_NUM8 || currentGameAction == DOWN);
    }

    private static void clearKeys() {
        lastKeyCode = 9999;
        currentGameAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Resetting lastKeyCode matters: keyPressed passes lastKeyCode to each handler in turn, so the
     * handlers after this one see 9999 and one press is acted on only once. It then repaints and
     * queues a frame.
     */
    private void refresh() {
        clearKeys();
        repaint();
        Display.getDisplay(AdHostMidlet.instance).callSerially(this);
    }

    private void handleGameKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screenState) {
            case 5:
                // While a message is open, up and down page through it and fire closes it; no
                // movement bits change.
                if (messageOpen) {
                    if (downPressed) {
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                            refresh();
                            return;
                        }
                    } else if (upPressed) {
                        if (pageIndex > 0) {
                            pageIndex--;
                            refresh();
                            return;
                        }
                    } else if (firePressed) {
                        messageOpen = false;
                    }
                    return;
                }
                // control bits: GameCanvas's key states, FIRE_PRESSED for attack
                if (keyCode == KEY_NUM9) {
                    controlBits = controlBits | DOWN_PRESSED | RIGHT_PRESSED;
                    controlBits &= ~(UP_PRESSED | LEFT_PRESSED);
                } else if (keyCode == KEY_NUM3) {
                    controlBits = controlBits | UP_PRESSED | RIGHT_PRESSED;
                    controlBits &= ~(LEFT_PRESSED | DOWN_PRESSED);
                } else if (keyCode == KEY_NUM7) {
                    controlBits = controlBits | DOWN_PRESSED | LEFT_PRESSED;
                    controlBits &= ~(UP_PRESSED | RIGHT_PRESSED);
                } else if (keyCode == KEY_NUM1) {
                    controlBits = controlBits | UP_PRESSED | LEFT_PRESSED;
                    controlBits &= ~(RIGHT_PRESSED | DOWN_PRESSED);
                } else if (keyCode == KEY_NUM8 || currentGameAction == DOWN) {
                    controlBits |= DOWN_PRESSED;
                } else if (keyCode == KEY_NUM2 || currentGameAction == UP) {
                    controlBits |= UP_PRESSED;
                } else if (keyCode == KEY_NUM4 || currentGameAction == LEFT) {
                    controlBits |= LEFT_PRESSED;
                    controlBits &= ~RIGHT_PRESSED;
                } else if (keyCode == KEY_NUM6 || currentGameAction == RIGHT) {
                    controlBits |= RIGHT_PRESSED;
                    controlBits &= ~LEFT_PRESSED;
                } else if (keyCode == KEY_NUM5 || currentGameAction == FIRE) {
                    controlBits += FIRE_PRESSED;
                }
                // Either soft key leaves the level. A dead player loses the life instead, so
                // leaving is not a way to avoid the loss.
                if (!softLeftPressed && !softRightPressed) {
                    break;
                }
                if (health <= 0) {
                    loseLife();
                    return;
                }
                // The fade blocks until it has closed, then the level is saved to "B" so
                // "continue" resumes here.
                fadeOut();
                saveGame("B");
                showMainMenu();
                return;
            case 6:
                if (!softRightPressed && !firePressed) {
                    break;
                }
                // checkLevelEnd has already advanced level, so after a mini-game, or straight
                // away, restartLevel begins the next one.
                if (goalReached) {
                    // An item goal leads to the memory game and an enemy goal to the mine game;
                    // both end by calling restartLevel.
                    if (goalIndex > 0 && goalIndex < 8) {
                        fadeOut();
                        startMemoryGame();
                        refresh();
                        return;
                    }
                    if (goalIndex > 10 && goalIndex < 18) {
                        fadeOut();
                        startMineGame();
                        refresh();
                        return;
                    }
                }
                restartLevel();
                repaint();
                return;
            case 12:
                if (firePressed) {
                    // After a lost life the level is rebuilt from its file, but extra lives
                    // already taken are removed again.
                    startLevel();
                    removeTakenItems();
                    screenState = 13;
                    refresh();
                }
                break;
            case 13:
                if (firePressed) {
                    // Play resumes and the game is saved at once.
                    screenState = 5;
                    saveGame("B");
                    refresh();
                }
                break;
            case 14:
                // Up and down page the congratulations text; right soft or fire leaves it.
                if (downPressed) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        refresh();
                    }
                } else if (upPressed && pageIndex > 0) {
                    pageIndex--;
                    refresh();
                }
                if (!softRightPressed && !firePressed) {
                    break;
                }
                endImage = null;
                releaseMap();
                resetCollision();
                createMenu();
                // A score good enough for the table opens the high-score screen, and the main menu
                // is prepared behind it.
                if (menu.isHighScore(score)) {
                    menu.setScore(score);
                    Display.getDisplay(AdHostMidlet.instance).setCurrent(menu);
                    menu.show();
                    Thread.yield();
                } else {
                    menu = null;
                }
                showMainMenu();
                // Chooses "continue" when a save exists, otherwise "new game"; the saves were
                // deleted when the game ended, so normally this lands on "new game".
                menuSel = hasSave ? 0 : 1;
                return;
            case 15:
                if (firePressed) {
                    releaseMap();
                    resetCollision();
                    createMenu();
                    if (menu.isHighScore(score)) {
                        menu.setScore(score);
                        Display.getDisplay(AdHostMidlet.instance).setCurrent(menu);
                        menu.show();
                        Thread.yield();
                    } else {
                        menu = null;
                    }
                    showMainMenu();
                    menuSel = hasSave ? 0 : 1;
                    return;
                }
                break;
            default:
                break;
        }
        // Each mini-game handler returns at once outside its own state.
        handleMemoryKey(keyCode);
        handleMineKey(keyCode);
    }

    private static void releaseKeyFlags(int keyCode) {
        updateKeyFlags(keyCode);
    }

    /**
     * The base class call keeps GameCanvas key states up to date. The handlers run intro, menu,
     * game in that order, and a refresh in one clears the key for the rest.
     */
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        keyHeld = true;
        lastKeyCode = keyCode;
        currentGameAction = 9999;
        // Soft keys are left without a game action.
        if (lastKeyCode != -1 && lastKeyCode != -4) {
            currentGameAction = getGameAction(lastKeyCode);
        }
        handleIntroKey(lastKeyCode);
        handleMenuKey(lastKeyCode);
        handleGameKey(lastKeyCode);
    }

    private void handleIntroKey(int keyCode) {
        switch (screenState) {
            // Fire skips the splash or the rest of the loading wait.
            case 1:
            case 16:
                updateKeyFlags(keyCode);
                if (firePressed) {
                    splashTimer = 0;
                    return;
                }
                break;
            case 19:
                // Left soft turns sound on and right soft turns it off; either saves the choice
                // and starts the splash.
                if (keyCode == -1) {
                    soundOn = true;
                    saveOptions();
                    screenState = 1;
                    splashTimer = 3000;
                    playMenuMusic();
                }
                if (keyCode == -4) {
                    soundOn = false;
                    saveOptions();
                    screenState = 1;
                    splashTimer = 3000;
                }
                refresh();
                return;
            default:
                break;
        }
    }

    private void selectMenuItem() {
        // Continue loads store "B". readState puts screenState at 13 for a level, or back in the
        // saved mini-game.
        if (menuSel == 0) {
            fadeOut();
            loadGame("B");
        }
        if (menuSel == 1) {
            fadeOut();
            newGame();
            return;
        }
        // Wraps the instructions for a 240-pixel-tall panel.
        if (menuSel == 4) {
            loadMessage("/ins.d", 240);
            screenState = 11;
            return;
        }
        if (menuSel == 3) {
            screenState = 8;
            return;
        }
        // Hands the screen to the high-score menu; screenState 0 makes run() and the painters do
        // nothing meanwhile.
        if (menuSel == 2) {
            screenState = 0;
            createMenu();
            Display.getDisplay(AdHostMidlet.instance).setCurrent(menu);
            menu.show();
            Thread.yield();
            return;
        }
        // Exit: control passes to the MIDlet's showEndAd routine.
        if (menuSel == 5) {
            screenState = 0;
            AdHostMidlet.showEndAd();
        }
    }

    private void handleMenuKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screenState) {
            // Up and down wrap around; entry 0 is skipped without a save, so with hasSave false,
            // up from 1 jumps to 5.
            case 3:
                if (upPressed) {
                    if (menuSel > (hasSave ? 0 : 1)) {
                        menuSel--;
                    } else {
                        menuSel = menuCount - 1;
                    }
                    refresh();
                    return;
                }
                if (downPressed) {
                    menuSel = menuSel < menuCount - 1 ? menuSel + 1 : hasSave ? 0 : 1;
                    refresh();
                    return;
                }
                if (firePressed) {
                    selectMenuItem();
                    // After fire, a screenState of 0 means another displayable now has the screen,
                    // so the method returns without a refresh.
                    if (screenState != 0) {
                        break;
                    }
                }
                return;
            // States 8 and 18 share option handling; only state 8 returns to the main menu and
            // starts menu music.
            case 8:
            case 18:
                if (upPressed) {
                    if (optionSel > 0) {
                        optionSel--;
                    } else {
                        optionSel = 1;
                    }
                    refresh();
                }
                if (downPressed) {
                    if (optionSel < 1) {
                        optionSel++;
                    } else {
                        optionSel = 0;
                    }
                    refresh();
                }
                if (rightPressed) {
                    if (optionSel == 0) {
                        // Volume moves in steps of 20 and stays within 0..100.
                        if (volume < 100) {
                            volume += 20;
                        }
                        setVolume(volume);
                    }
                    if (optionSel == 1) {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibrate(200);
                        }
                    }
                    refresh();
                }
                if (leftPressed) {
                    if (optionSel == 0) {
                        if (volume > 0) {
                            volume -= 20;
                        }
                        setVolume(volume);
                    }
                    if (optionSel == 1) {
                        vibrationOn = !vibrationOn;
                    }
                    refresh();
                }
                // Fire toggles the focused option: on the vibration row a new vibration gives a
                // short buzz, and on the sound row sound is switched on or off.
                if (firePressed) {
                    if (optionSel == 1) {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibrate(200);
                        }
                    }
                    if (optionSel == 0) {
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopMusic();
                        } else if (screenState == 8) {
                            playMenuMusic();
                        }
                    }
                    refresh();
                }
                // Left soft keeps the changes, saving them to store "A".
                if (softLeftPressed) {
                    saveOptions();
                    if (screenState == 8) {
                        menuSel = 3;
                        showMainMenu();
                    }
                }
                // Right soft discards the changes by reloading the stored options.
                if (softRightPressed) {
                    stopMusic();
                    loadOptions();
                    if (screenState == 8) {
                        menuSel = 3;
                        showMainMenu();
                    }
                    break;
                }
                return;
            case 11:
                // Up and down change page through break and refresh; at either end nothing
                // happens.
                if (downPressed) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        break;
                    }
                    return;
                }
                if (upPressed) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        break;
                    }
                    return;
                }
                // Fire or left soft returns to the main menu with "instructions" still selected.
                if (!firePressed && !softLeftPressed) {
                    return;
                }
                menuSel = 4;
                showMainMenu();
                break;
            default:
                return;
        }
        refresh();
    }

    /**
     * Clears only the bits the released key set; for example, releasing 9 drops right and down.
     */
    public final void keyReleased(int keyCode) {
        currentGameAction = 9999;
        if (keyCode != -1 && keyCode != -4) {
            currentGameAction = getGameAction(keyCode);
        }
        if (keyCode == KEY_NUM9) {
            controlBits &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM3) {
            controlBits &= ~(UP_PRESSED | RIGHT_PRESSED);
        } else if (keyCode == KEY_NUM7) {
            controlBits &= ~(LEFT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM1) {
            controlBits &= ~(UP_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM8 || currentGameAction == DOWN) {
            controlBits &= ~DOWN_PRESSED;
        } else if (keyCode == KEY_NUM2 || currentGameAction == UP) {
            controlBits &= ~UP_PRESSED;
        } else if (keyCode == KEY_NUM4 || currentGameAction == LEFT) {
            controlBits &= ~LEFT_PRESSED;
        } else if (keyCode == KEY_NUM6 || currentGameAction == RIGHT) {
            controlBits &= ~RIGHT_PRESSED;
        } else if (keyCode == KEY_NUM5 || currentGameAction == FIRE) {
            controlBits &= ~FIRE_PRESSED;
        }
        // Clearing keyHeld makes every *Pressed flag false.
        keyHeld = false;
        releaseKeyFlags(keyCode);
    }

    private void paintIntro(Graphics g) {
        switch (screenState) {
            case 1:
                g.setColor(47871);
                g.fillRect(0, 0, 240, 320);
                if (titleImage != null) {
                    g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            case 2:
                g.setColor(47871);
                g.fillRect(0, 0, 240, 320);
                if (titleImage != null) {
                    g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                }
                paintParticles(g);
                return;
            case 16: {
                g.setColor(47871);
                g.fillRect(0, 0, 240, 320);
                if (titleImage != null) {
                    g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                }
                // slots is how many segments fit across the screen; left centres the run.
                int slots = 240 / loadBarWidth;
                int left = (240 - slots * loadBarWidth) / 2;
                if (loadTotal > 0 && loadIndex < loadTotal - 1) {
                    // Fraction loadIndex / (loadTotal - 1) of slots in 8.8 fixed point. With 15 of
                    // 31 and 15 slots: (15 << 16) / (30 << 8) = 128, times 15 << 8, shifted down
                    // 16, gives 7 pieces.
                    int filled = (loadIndex << 16) / (loadTotal - 1 << 8) * (slots << 8) >> 16;
                    int x = left;
                    loadBarSprite.setFrame(0);
                    loadBarSprite.setPosition(x, 320 - loadBarHeight - 5);
                    loadBarSprite.paint(g);
                    int next = x + loadBarWidth;
                    loadBarSprite.setFrame(1);
                    // The two ends take two of the filled pieces, so filled - 2 middle pieces are
                    // drawn between them.
                    for (int i = 0; i < filled - 2; i++) {
                        loadBarSprite.setPosition(next, 320 - loadBarHeight - 5);
                        loadBarSprite.paint(g);
                        next += loadBarWidth;
                    }
                    loadBarSprite.setFrame(2);
                    loadBarSprite.setPosition(next, 320 - loadBarHeight - 5);
                    loadBarSprite.paint(g);
                }
                g.drawImage(illustrationImage, 120, 320 - loadBarHeight, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            }
            case 19:
                g.setColor(47871);
                g.fillRect(0, 0, 240, 320);
                g.setColor(999303);
                // Reads the string resource directly on every paint of this screen, bypassing the
                // cache.
                drawCentered(readString("27"), (320 - fontLineHeight) / 2, g);
                paintLeftIcon(g);
                paintRightIcon(g);
                return;
            default:
                break;
        }
    }

    /**
     * Only states 3, 8 and 11 draw here; the other states are handled by the other painters.
     */
    private void paintMenus(Graphics g) {
        switch (screenState) {
            case 3:
                paintBackground(g);
                paintMainMenu(g);
                return;
            case 8:
                paintBackground(g);
                paintOptions(g);
                break;
            case 11:
                paintBackground(g);
                paintInstructions(g);
                return;
            default:
                break;
        }
    }

    /**
     * Draws a 102-pixel box at the bottom left, topped with sprites[20] edge tiles, and centres
     * the label in it. MenuScreen calls this through paintLeftSoftkey.
     */
    private static void drawLeftSoftkey(Graphics g, String label) {
        int boxHeight = fontLineHeight + 2;
        int total = 16 + boxHeight;
        g.setClip(0, 0, 240, 320);
        sprites[20].setFrame(2);
        int top = 320 - total;
        g.setColor(16777215);
        g.fillRect(-1, top + 16 - 1, 102, boxHeight + 2);
        g.setColor(476851);
        g.drawRect(-1, top + 16 - 1, 102, boxHeight + 2);
        sprites[20].setPosition(70, top);
        sprites[20].paint(g);
        sprites[20].setFrame(1);
        // Middle tiles every 32 pixels leftward from 38 cover the box's top, behind the end tile
        // placed at 70.
        for (int x = 38; x > -32; x -= 32) {
            sprites[20].setPosition(x, top);
            sprites[20].paint(g);
        }
        int width = font.stringWidth(label);
        g.setColor(999303);
        g.drawString(label, (102 - width) / 2, top + 16 - 1, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawRightSoftkey(Graphics g, String label) {
        int boxHeight = fontLineHeight + 2;
        int total = 16 + boxHeight;
        g.setClip(0, 0, 240, 320);
        sprites[20].setFrame(0);
        int top = 320 - total;
        g.setColor(16777215);
        g.fillRect(138, top + 16 - 1, 102, boxHeight + 2);
        g.setColor(476851);
        g.drawRect(138, top + 16 - 1, 102, boxHeight + 2);
        sprites[20].setPosition(138, top);
        sprites[20].paint(g);
        sprites[20].setFrame(1);
        // Mirror of the left soft key: the end tile at 138, with middle tiles every 32 pixels up
        // to the screen's right edge.
        for (int x = 170; x < 272; x += 32) {
            sprites[20].setPosition(x, top);
            sprites[20].paint(g);
        }
        int width = font.stringWidth(label);
        g.setColor(999303);
        g.drawString(label, 240 - (102 + width) / 2, top + 16 - 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Runs -3, -2, …, 3 and then back to -3, seven steps in each cycle.
     */
    private static void advanceWobble() {
        if (wobble < 3) {
            wobble++;
            return;
        }
        wobble = -3;
    }

    private static void paintScrollArrow(Graphics g) {
        arrowSprite.setFrame(1);
        arrowSprite.setPosition(arrowWidth, 320 - arrowHeight - 3);
        arrowSprite.paint(g);
    }

    private static void paintRightIcon(Graphics g) {
        optionSprite.setFrame(1);
        optionSprite.setPosition(240 - optionWidth, 320 - optionHeight);
        optionSprite.paint(g);
    }

    private static void paintLeftIcon(Graphics g) {
        optionSprite.setFrame(0);
        optionSprite.setPosition(0, 320 - optionHeight);
        optionSprite.paint(g);
    }

    /**
     * The arrows sit 3 to 6 pixels outside the hint picture, depending on |wobble|, so they pulse.
     * Each call advances the wobble, so the pulse speed follows the paint rate.
     */
    private static void paintContinueHint(Graphics g, int x, int y) {
        g.setClip(0, topOffset, 240, 320);
        advanceWobble();
        int left = x - (arrowWidth + 3);
        arrowSprite.setFrame(0);
        arrowSprite.setPosition(left - 3 - Math.abs(wobble), y);
        arrowSprite.paint(g);
        arrowSprite.setFrame(1);
        arrowSprite.setPosition(left + 3 + Math.abs(wobble) + arrowWidth + hintWidth, y);
        arrowSprite.paint(g);
        g.drawImage(hintImage, left + arrowWidth, y, Graphics.LEFT | Graphics.TOP);
    }

    private static void paintBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(47871);
        g.fillRect(0, 0, 240, 320);
        if (titleImage != null) {
            g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Entries start at y 120, right-aligned 10 pixels from the edge. Without a save, row 0 is
     * skipped and the rest move up one place.
     */
    private static void paintMainMenu(Graphics g) {
        int count = menuCount;
        int rowHeight = menuHeight;
        int y = 120;
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < count; i++) {
            if (i >= (hasSave ? 0 : 1)) {
                Sprite item = menuSprite;
                if (i == menuSel) {
                    item = menuHighlightSprite;
                }
                item.setFrame(i);
                item.setPosition(230 - menuWidth, y);
                item.paint(g);
                y += rowHeight;
            }
        }
    }

    private void paintInstructions(Graphics g) {
        paintMessage(g);
        g.setClip(0, 0, 240, 320);
        // Frame 4 of the menu strip sits over the panel's top edge as its title.
        menuSprite.setPosition(panelRight - menuWidth, panelY - 16 - menuHeight / 2);
        menuSprite.setFrame(4);
        menuSprite.paint(g);
        paintScrollArrow(g);
    }

    /**
     * The fill shows whether the bar is lit; the inner outline shows whether the volume row has
     * focus.
     */
    private static void paintVolumeBar(Graphics g, boolean focused, boolean filled, int x, int y, int width,
            int height) {
        if (filled) {
            g.setColor(16551986);
        } else {
            g.setColor(306668);
        }
        g.fillRect(x, y, width, height);
        if (focused) {
            g.setColor(16563545);
        } else {
            g.setColor(16777215);
        }
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(24994);
        g.drawRect(x, y, width, height);
    }

    private void paintOptions(Graphics g) {
        int rowHeight = optionHeight + 1;
        paintRightIcon(g);
        paintLeftIcon(g);
        g.setClip(0, 0, 240, 320);
        // Five bars share the room between the label and the on/off mark.
        int barWidth = (238 - optionWidth * 2 - 150) / 5;
        int step = (rowHeight - 4) / 5;
        g.setColor(61440);
        optionSprite.setFrame(2 + (optionSel == 0 ? 5 : 0));
        optionSprite.setPosition(150, 120);
        optionSprite.paint(g);
        if (soundOn) {
            optionSprite.setFrame(0 + (optionSel == 0 ? 5 : 0));
        } else {
            optionSprite.setFrame(1 + (optionSel == 0 ? 5 : 0));
        }
        optionSprite.setPosition(240 - optionWidth - 2, 120);
        optionSprite.paint(g);
        int volumeLevel = volume / 20;
        int x = 150 + optionWidth + 2;
        for (int i = 0; i < 5; i++) {
            // Bar i is step × (i + 1) tall with its top at 116 + step × (5 - i), so all bottoms
            // line up. With step 4, bar 0 spans 136..140 and bar 4 spans 120..140.
            paintVolumeBar(g, optionSel == 0, i < volumeLevel, x, 116 + step * (5 - i), barWidth, step * (i + 1));
            x += barWidth;
        }
        int y = 120 + rowHeight;
        optionSprite.setFrame(4 + (optionSel == 1 ? 5 : 0));
        optionSprite.setPosition(150, y);
        optionSprite.paint(g);
        if (vibrationOn) {
            optionSprite.setFrame(0 + (optionSel == 1 ? 5 : 0));
        } else {
            optionSprite.setFrame(1 + (optionSel == 1 ? 5 : 0));
        }
        optionSprite.setPosition(240 - optionWidth - 2, y);
        optionSprite.paint(g);
    }

    /**
     * States without a case here are drawn by paintMenus or paintIntro.
     */
    private void paintGame(Graphics g) {
        switch (screenState) {
            case 5:
                paintLevel(g);
                return;
            case 6:
                paintLevelResults(g);
                paintPlayer(g);
                return;
            case 12:
                paintLevel(g);
                paintLifeLost(g);
                return;
            case 13:
                paintLevel(g);
                g.setClip(0, topOffset, 240, 320);
                if (hasGoal) {
                    paintLevelGoal(g);
                }
                paintContinueHint(g, 120, 320 - arrowHeight - 2);
                return;
            case 14:
                paintCongratulations(g);
                return;
            case 15:
                paintLevel(g);
                paintGameOver(g);
                return;
            case 20:
                paintMemoryGame(g);
                return;
            case 21:
                paintMineGame(g);
                break;
            default:
                break;
        }
    }

    /**
     * Rectangle overlap against a fixed 240×320 view at the camera position, in world pixels.
     */
    private static boolean isVisible(int x, int y, int width, int height) {
        if (x > cameraX + 240) {
            return false;
        }
        if (x + width < cameraX) {
            return false;
        }
        if (y > cameraY + 320) {
            return false;
        }
        if (y + height < cameraY) {
            return false;
        }
        return true;
    }

    private void paintScore(Graphics g, int y) {
        textBuffer.setLength(0);
        textBuffer.append(score);
        // Right-aligns the score: each digit advances digitWidth + 1, the same step drawDigits
        // uses.
        int x = 240 - textBuffer.length() * (digitWidth + 1);
        drawDigits(textBuffer.toString(), x, y, g);
    }

    private void paintTimeBar(Graphics g) {
        int[] colors = barColors;
        if (flashTimer > 0) {
            colors = barFlashColors;
            // The count drops on each paint, so a flash lasts six painted frames.
            flashTimer--;
        }
        paintBar(g, colors, 11, 9, 180, timeLeft, maxTime());
        g.drawImage(resourceImages[25], 2, 2, Graphics.LEFT | Graphics.TOP);
    }

    private void paintLevelGoal(Graphics g) {
        int lineHeight = fontLineHeight + 1;
        int halfLine = lineHeight / 2;
        paintPanel(g, lineHeight * 4);
        textBuffer.setLength(0);
        textBuffer.append(getString("30"));
        int titleWidth = font.stringWidth(textBuffer.toString());
        g.drawString(textBuffer.toString(), panelX + (panelWidth - titleWidth) / 2, panelY + halfLine,
                Graphics.LEFT | Graphics.TOP);
        // Item goal: the caption is followed by the item picture in a 15-pixel space.
        if (goalIndex > 0 && goalIndex < 8) {
            int y = panelY + 2 * lineHeight;
            textBuffer.setLength(0);
            textBuffer.append(getString("31"));
            textBuffer.append("   ");
            int width = font.stringWidth(textBuffer.toString()) + 15;
            int x = panelX + (panelWidth - width) / 2;
            g.drawString(textBuffer.toString(), x, y, Graphics.LEFT | Graphics.TOP);
            g.drawImage(itemImage(goalIndex), x + width - 15, y + digitHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (goalIndex > 10 && goalIndex < 18) {
            int y = panelY + 2 * lineHeight;
            textBuffer.setLength(0);
            textBuffer.append(getString("32"));
            textBuffer.append("  ");
            int width = font.stringWidth(textBuffer.toString()) + 20;
            int x = panelX + (panelWidth - width) / 2;
            g.drawString(textBuffer.toString(), x, y, Graphics.LEFT | Graphics.TOP);
            // Enemy goal: goalIndex 11..17 maps to enemy-icon frames 0..6 in a 20-pixel space.
            sprites[28].setFrame(goalIndex - 11);
            sprites[28].setPosition(x + width - 20, y + (digitHeight - 20) / 2);
            sprites[28].paint(g);
        }
    }

    private void paintLevel(Graphics g) {
        // The map draws with a negative offset, so the world point at the camera lands at the
        // screen's top-left.
        map.offsetX = -cameraX;
        map.offsetY = -cameraY;
        g.setClip(0, topOffset, 240, 320);
        // Layer order, from back to front: map, objects, enemies, items, shots, player, particles,
        // snow, score texts, then the HUD.
        map.paint(g);
        paintObjects(g);
        paintEnemies(g);
        paintItems(g);
        paintShots(g);
        paintPlayer(g);
        paintParticles(g);
        paintSnow(g);
        paintScoreTexts(g);
        g.setClip(0, topOffset, 240, 320);
        int x = -hudIconHeight;
        // Normal levels show hearts, lives and score; bonus levels show the time bar instead.
        if (level < 10) {
            for (int i = 0; i < health; i++) {
                x += hudIconHeight;
                g.drawImage(resourceImages[41], x, 0, Graphics.LEFT | Graphics.TOP);
            }
            g.drawImage(resourceImages[43], 0, hudIconHeight, Graphics.LEFT | Graphics.TOP);
            textBuffer.setLength(0);
            textBuffer.append("x");
            textBuffer.append(lives);
            drawDigits(textBuffer.toString(), hudIconWidth, hudIconHeight + 2, g);
            paintScore(g, 0);
        } else {
            paintTimeBar(g);
            paintScore(g, 6);
        }
        if (messageOpen) {
            paintMessage(g);
            paintContinueHint(g, 120, 320 - arrowHeight - 2);
        }
    }

    private static void paintBar(Graphics g, int[] colors, int x, int y, int width, int value, int max) {
        // Both values drop to whole seconds first, then filled = value / max × width in 8.8 fixed
        // point. With 15000 of 30000 and width 180: (15 << 16) / (30 << 8) = 128, times 180 << 8,
        // shifted down 16, gives 90.
        int filled = (value / 1000 << 16) / (max / 1000 << 8) * (width << 8) >> 16;
        g.setColor(colors[0]);
        g.fillRect(x, y, width, 5);
        g.setColor(colors[1]);
        g.fillRect(x, y, width, 2);
        g.setColor(colors[2]);
        g.fillRect(x, y, filled, 4);
        g.setColor(colors[3]);
        g.fillRect(x, y, filled, 2);
        g.setColor(colors[4]);
        g.fillRect(x, y + 4, filled, 1);
        g.setColor(0);
        g.drawRect(x, y, width - 1, 5);
    }

    private void paintLevelResults(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Grey level 255 × (resultTimer - 2000) / 1000, kept at 0 or more. At 3000 it gives (100
        // << 6) / 800 = 8, times 2040, shifted down 6: 255. It reaches 0 at 2000.
        int shade = ((resultTimer - 2000) / 10 << 6) / 800 * 2040 >> 6;
        if (shade < 0) {
            shade = 0;
        }
        g.setColor(shade + (shade << 8) + (shade << 16));
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        textBuffer.setLength(0);
        textBuffer.append(getString("23"));
        textBuffer.append(" ");
        textBuffer.append(level);
        textBuffer.append(" ");
        textBuffer.append(getString("22"));
        drawCentered(textBuffer.toString(), 10, g);
        paintPlayer(g);
        // Each column is wide enough for an icon and about a dozen digits; gap splits what remains
        // of the screen.
        int columnWidth = 35 + 12 * digitWidth;
        int gap = (240 - columnWidth) / 3;
        if (gap < 0) {
            gap = 0;
        }
        int y = 10 + (fontLineHeight + 1) / 2 * 3;
        int x = gap;
        for (int i = 0; i < 8; i++) {
            // Item row i appears once resultTimer falls below 3000 - 200i, so rows are revealed
            // one after another; kinds with no items are skipped.
            if (resultTimer < 3000 - i * 200 && itemsTotal[i] > 0) {
                g.setClip(0, 0, 240, 320);
                if (goalIndex == i) {
                    if (itemsCollected[i] == itemsTotal[i]) {
                        g.setColor(65280);
                        // Marking the goal here ties goalReached to this row having been painted.
                        goalReached = true;
                    } else {
                        g.setColor(16711680);
                    }
                    g.fillRect(2, y - (20 - digitHeight) / 2, columnWidth / 2 + gap, 22);
                }
                g.drawImage(itemImage(i), x, y + digitHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                textBuffer.setLength(0);
                textBuffer.append("x");
                textBuffer.append(itemsCollected[i]);
                textBuffer.append("/");
                textBuffer.append(itemsTotal[i]);
                drawDigits(textBuffer.toString(), x + 15 + 2, y, g);
                y += 22;
            }
        }
        int enemyRowY = 10 + (fontLineHeight + 1) / 2 * 3;
        int enemyColumnX = 2 * gap + 6 * digitWidth + 15;
        for (int type = 1; type <= 7; type++) {
            // Enemy rows follow the eight item slots in the same schedule: type t appears below
            // 3000 - (8 + t) × 200.
            if (resultTimer < 3000 - (8 + type) * 200 && enemiesTotal[type] > 0) {
                g.setClip(0, 0, 240, 320);
                if (goalIndex == type + 10) {
                    if (enemiesKilled[type] == enemiesTotal[type]) {
                        g.setColor(65280);
                        goalReached = true;
                    } else {
                        g.setColor(16711680);
                    }
                    g.fillRect(enemyColumnX - gap + 2, enemyRowY - (20 - digitHeight) / 2, columnWidth / 2 + gap, 22);
                }
                sprites[28].setFrame(type - 1);
                sprites[28].setPosition(enemyColumnX, enemyRowY - (20 - digitHeight) / 2);
                sprites[28].paint(g);
                textBuffer.setLength(0);
                textBuffer.append("x");
                textBuffer.append(enemiesKilled[type]);
                textBuffer.append("/");
                textBuffer.append(enemiesTotal[type]);
                drawDigits(textBuffer.toString(), enemyColumnX + 20 + 4, enemyRowY, g);
                enemyRowY += 22;
            }
        }
        // The timer advances in paint, so the reveal runs at the frame rate that run() keeps up in
        // state 6.
        resultTimer -= 40;
    }

    private void paintCongratulations(Graphics g) {
        paintBackground(g);
        // The panel holds the end picture plus 128 pixels of text, which matches the height
        // paginate was given.
        paintPanel(g, 128 + endImageHeight + 8);
        g.drawImage(endImage, 120, panelY + 4, Graphics.HCENTER | Graphics.TOP);
        paintPageText(g, endImageHeight + 8);
        paintPageNumber(g);
        paintContinueHint(g, 120, 320 - arrowHeight - 2);
    }

    private void paintLifeLost(Graphics g) {
        int lineHeight = fontLineHeight + 1;
        paintPanel(g, 2 * lineHeight);
        String text = getString("24");
        g.drawString(text, (240 - font.stringWidth(text)) / 2, (320 - lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
        paintContinueHint(g, 120, 320 - arrowHeight - 2);
    }

    private void paintGameOver(Graphics g) {
        int lineHeight = fontLineHeight + 1;
        paintPanel(g, 2 * lineHeight);
        String text = getString("25");
        g.drawString(text, (240 - font.stringWidth(text)) / 2, (320 - lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
        paintContinueHint(g, 120, 320 - arrowHeight - 2);
    }

    private static void startFade() {
        fadeState = 1;
        fadeStep = 0;
    }

    /**
     * Blocks with synchronous repaints until paintFade has fully closed the screen; it relies on
     * the canvas being shown.
     */
    private void fadeOut() {
        startFade();
        do {
            repaint();
            serviceRepaints();
        } while (fadeState == 1);
    }

    /**
     * Only undoes a closed fade: it repaints until paintFade has run fadeStep back to 0.
     */
    private void fadeIn() {
        if (fadeState == 2) {
            do {
                repaint();
                serviceRepaints();
            } while (fadeState != 0);
        }
    }

    private static void paintFade(Graphics g) {
        if (fadeState != 0) {
            if (fadeState == 1) {
                if (fadeStep < 10) {
                    fadeStep++;
                } else {
                    fadeState = 2;
                }
            } else if (fadeStep > 0) {
                fadeStep--;
            } else {
                fadeState = 0;
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(47871);
            // side = fadeStep / 10 × 120 and band = fadeStep / 10 × 160. At step 5, (5 << 16) /
            // 2560 = 128 gives 60 and 80; at step 10 the four rectangles cover the whole screen.
            int side = (fadeStep << 16) / 2560 * 30720 >> 16;
            int band = (fadeStep << 16) / 2560 * 40960 >> 16;
            g.fillRect(0, 0, 240, band);
            g.fillRect(0, 320 - band, 240, band);
            g.fillRect(0, 0, side, 320);
            g.fillRect(240 - side, 0, side, 320);
            g.drawImage(illustrationImage, 120, 320 - loadBarHeight, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The fade is painted last, so it covers whatever the other painters drew.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        paintGame(g);
        paintMenus(g);
        paintIntro(g);
        paintFade(g);
    }

    private static void setDefaultOptions() {
        soundOn = true;
        volume = 40;
        vibrationOn = true;
    }

    /**
     * Writes the current option values as the single record only when the store is empty.
     */
    private static void createOptions() {
        try {
            optionsStore = RecordStore.openRecordStore("A", true);
            if (optionsStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(soundOn);
                out.writeByte(volume);
                out.writeBoolean(vibrationOn);
                optionsStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
            optionsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadOptions() {
        boolean loaded = true;
        try {
            optionsStore = RecordStore.openRecordStore("A", false);
            // Reads the first record found; any failure, such as a missing store, falls back to
            // defaults and creates the store.
            int recordId = optionsStore.enumerateRecords(null, null, false).nextRecordId();
            byte[] record = optionsStore.getRecord(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            soundOn = in.readBoolean();
            volume = in.readByte();
            vibrationOn = in.readBoolean();
            optionsStore.closeRecordStore();
        } catch (Exception e) {
            loaded = false;
        }
        if (!loaded) {
            setDefaultOptions();
            createOptions();
        }
    }

    private static void saveOptions() {
        try {
            optionsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundOn);
            out.writeByte(volume);
            out.writeBoolean(vibrationOn);
            // Overwrites record id 1, the first id a record store assigns, where createOptions put
            // the options.
            optionsStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            optionsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Record layout: state, level, and time; then the mini-game block with score and lives, or for
     * a level the full world snapshot. readState must read the fields in this same order.
     */
    private void writeState(DataOutputStream out) throws IOException {
        out.writeByte(screenState);
        out.writeByte(level);
        out.writeInt(timeLeft);
        if (screenState == 20) {
            writeMemoryGame(out);
        }
        if (screenState == 21) {
            writeMineGame(out);
        }
        if (screenState == 20 || screenState == 21) {
            out.writeInt(score);
            out.writeByte(lives);
        }
        // Only a running level saves the world. Enemy types, patrol limits and sprites are left
        // out, because readState rebuilds those from the level file before loading the saved
        // values.
        if (screenState == 5) {
            for (int i = takenItems.length - 1; i >= 0; i--) {
                out.writeShort(takenItems[i]);
            }
            out.writeByte(goalIndex);
            out.writeInt(fixedX);
            out.writeInt(fixedY);
            out.writeInt(velX);
            out.writeInt(velY);
            out.writeInt(playerX);
            out.writeInt(playerY);
            out.writeBoolean(inWater);
            out.writeInt(invulnTimer);
            out.writeByte(heartCount);
            out.writeByte(health);
            out.writeInt(score);
            out.writeByte(lives);
            for (int i = 0; i < 8; i++) {
                out.writeByte(enemiesKilled[i]);
                out.writeByte(enemiesTotal[i]);
                out.writeByte(itemsCollected[i]);
                out.writeByte(itemsTotal[i]);
            }
            writeEnemies(out);
            writeItems(out);
            writeObjects(out);
        }
    }

    private void saveGame(String name) {
        // The old store is deleted first, so the new record always gets the first id.
        deleteSave(name);
        try {
            gameStore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeState(new DataOutputStream(bytes));
            gameStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            gameStore.closeRecordStore();
        } catch (Exception e) {
            return;
        } finally {
            if (gameStore != null) {
                try {
                    gameStore.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    private static void deleteSave(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private void readState(DataInputStream in) throws IOException {
        // Must mirror writeState field by field.
        screenState = in.readByte();
        level = in.readByte();
        timeLeft = in.readInt();
        if (screenState == 20) {
            readMemoryGame(in);
        }
        if (screenState == 21) {
            readMineGame(in);
            // The tile sprite is normally built by startMineGame, which a resumed game skips.
            mineTileSprite = createSprite(resourceImages[2], 8, 4);
        }
        if (screenState == 20 || screenState == 21) {
            score = in.readInt();
            lives = in.readByte();
        }
        if (screenState == 5) {
            // Rebuilds the level from its file, which creates the enemy types, sprites and patrol
            // data the save leaves out. The saved values then overwrite the positions and
            // counters.
            startLevel();
            clearSlots(takenItems);
            clearSlots(readSigns);
            for (int i = takenItems.length - 1; i >= 0; i--) {
                takenItems[i] = in.readShort();
            }
            removeTakenItems();
            goalIndex = in.readByte();
            hasGoal = false;
            // A resumed level waits in state 13 for fire; with hasGoal false the goal panel is not
            // shown.
            screenState = 13;
            fixedX = in.readInt();
            fixedY = in.readInt();
            // Places the player without collision so the camera follows; the saved velocities and
            // positions are then set over it.
            movePlayer(fixedX, fixedY, false);
            velX = in.readInt();
            velY = in.readInt();
            playerX = in.readInt();
            playerY = in.readInt();
            inWater = in.readBoolean();
            invulnTimer = in.readInt();
            heartCount = in.readByte();
            health = in.readByte();
            score = in.readInt();
            lives = in.readByte();
            for (int i = 0; i < 8; i++) {
                enemiesKilled[i] = in.readByte();
                enemiesTotal[i] = in.readByte();
                itemsCollected[i] = in.readByte();
                itemsTotal[i] = in.readByte();
            }
            readEnemies(in);
            readItems(in);
            readObjects(in);
        }
    }

    private void loadGame(String name) {
        try {
            gameStore = RecordStore.openRecordStore(name, false);
            int recordId = gameStore.enumerateRecords(null, null, false).nextRecordId();
            byte[] record = gameStore.getRecord(recordId);
            readState(new DataInputStream(new ByteArrayInputStream(record)));
            gameStore.closeRecordStore();
        } catch (Exception e) {
            return;
        } finally {
            if (gameStore != null) {
                try {
                    gameStore.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Returns true only when the store opens and holds at least one record. gameStore is always
     * left null afterwards.
     */
    private static boolean saveExists(String name) {
        boolean exists;
        try {
            gameStore = RecordStore.openRecordStore(name, false);
            exists = gameStore.enumerateRecords(null, null, false).numRecords() > 0;
            gameStore.closeRecordStore();
            gameStore = null;
        } catch (Exception e) {
            exists = false;
        }
        if (gameStore != null) {
            try {
                gameStore.closeRecordStore();
            } catch (Exception e) {}
        }
        gameStore = null;
        return exists;
    }

    /**
     * Returns null rather than failing when the resource is missing or cannot be read.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Throwable t) {}
        return image;
    }

    /**
     * Frame size is the image divided into columns × rows; a missing image ends in the catch,
     * which returns null.
     */
    private static Sprite loadSprite(String path, int columns, int rows) {
        Sprite sprite;
        try {
            Image image = loadImage(path);
            int frameWidth = image.getWidth() / columns;
            int frameHeight = image.getHeight() / rows;
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception e) {
            sprite = null;
        }
        return sprite;
    }

    private static Sprite createSprite(Image image, int columns, int rows) {
        Sprite sprite;
        try {
            int frameWidth = image.getWidth() / columns;
            int frameHeight = image.getHeight() / rows;
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception e) {
            sprite = null;
        }
        return sprite;
    }

    // Splits text into lines that fit the width; a lone "\n" word forces a break.
    private static Vector wrapText(String text, int maxWidth) {
        // Works on a copy with a trailing space, so the last word also ends at a space.
        Vector result = new Vector();
        String padded = text.concat(" ");
        int lineWidth = 0;
        int wordStart = 0;
        int lineStart = 0;
        int space;
        while ((space = padded.indexOf(" ", wordStart)) != -1) {
            // Each word counts its own width plus 7 pixels for the gap; a line is closed before
            // the word that would push it past maxWidth.
            int wordWidth = font.stringWidth(padded.substring(wordStart, space));
            if (lineWidth + wordWidth > maxWidth || padded.substring(wordStart, space).equals("\n")) {
                if (!padded.substring(lineStart, wordStart).trim().equals("")) {
                    result.addElement(padded.substring(lineStart, wordStart));
                }
                if (padded.substring(wordStart, space).equals("\n")) {
                    // After a "\n" word the next line starts at the space after the marker, so the
                    // marker itself never appears in a line.
                    lineStart = space;
                } else {
                    lineStart = wordStart;
                }
                lineWidth = 0;
            }
            wordStart = space + 1;
            lineWidth += wordWidth + 7;
        }
        if (!padded.substring(lineStart, wordStart).trim().equals("")) {
            result.addElement(padded.substring(lineStart, wordStart));
        }
        return result;
    }

    /**
     * The reader decodes with the platform default encoding; the characters are turned back into
     * bytes and decoded as UTF-8 by decodeUtf8. Returns false on failure but keeps whatever was
     * read.
     */
    private boolean readTextFile(String path) {
        boolean loaded = false;
        textBuffer.setLength(0);
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(stream);
            for (int c = reader.read(); c != -1; c = reader.read()) {
                textBuffer.append((char) c);
            }
            reader.close();
            loaded = true;
        } catch (Exception e) {}
        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        return loaded;
    }

    // Builds an indexed-colour PNG in memory (stored deflate block) from raw palette indices.
    private static Image createIndexedPng(int width, int height, int colors, byte[] pixels, byte[] palette,
            int transparentCount, int transform, int offset, int paletteOffset) {
        // Transforms 4 and 5 turn the picture a quarter turn, so the output swaps width and
        // height.
        if (transform > 3) {
            int swap = width;
            width = height;
            height = swap;
        }
        pngLength = colors * 3 + (width + 1) * height + 80;
        // transparentCount -1 means no transparency chunk; otherwise entries 0..transparentCount -
        // 1 stay opaque and entry transparentCount becomes fully transparent, so the 0 passed by
        // loadPackedImageSet makes palette index 0 transparent.
        if (transparentCount > -1) {
            pngLength += 13 + transparentCount;
        }
        pngBuffer = new byte[pngLength];
        for (int i = 0; i < pngHeader.length; i++) {
            pngBuffer[i] = pngHeader[i];
        }
        pngBuffer[19] = (byte) width;
        pngBuffer[23] = (byte) height;
        pngPos = 29;
        // CRC over the 17 bytes starting at offset 12 of the copied header, after its size fields
        // were patched.
        writeInt32(crc32(pngBuffer, 12, 17));
        writeInt32(colors * 3);
        chunkStart = pngPos;
        // "PLTE"
        writeInt32(1347179589L);
        for (int i = 0; i < colors * 3; i++) {
            pngBuffer[pngPos++] = palette[i + paletteOffset * 3];
        }
        writeInt32(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        if (transparentCount > -1) {
            writeInt32(transparentCount + 1);
            chunkStart = pngPos;
            // "tRNS"
            writeInt32(1951551059L);
            for (int i = 0; i < transparentCount; i++) {
                pngBuffer[pngPos++] = -1;
            }
            pngBuffer[pngPos++] = 0;
            writeInt32(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        }
        int dataLength = (width + 1) * height;
        // Chunk length is the raw rows plus 11: two zlib header bytes, five bytes of stored-block
        // header and four bytes of Adler-32.
        writeInt32(dataLength + 11);
        chunkStart = pngPos;
        // "IDAT" with a zlib header and a single stored block
        writeInt32(1229209940L);
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        // A final stored block, followed by its length in little-endian order; stored blocks hold
        // at most 65535 bytes, so (width + 1) × height must stay within that.
        pngBuffer[pngPos++] = 1;
        pngBuffer[pngPos++] = (byte) (dataLength & 0xff);
        pngBuffer[pngPos++] = (byte) (dataLength >>> 8 & 0xff);
        // Each of the two complement bytes is the bitwise NOT of the length byte two places back;
        // with a length of 272 that gives 0x10, 0x01, then 0xEF, 0xFE.
        pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
        pngPos++;
        pngBuffer[pngPos] = (byte) ~pngBuffer[pngPos - 2];
        pngPos++;
        int dataStart = pngPos;
        // Each output row starts with filter byte 0 and then copies palette indexes: 0 as stored,
        // 1 mirrored left to right, 2 flipped top to bottom, 3 turned half a turn.
        switch (transform) {
            case 0: {
                int source = offset;
                for (int row = 0; row < height; row++) {
                    pngBuffer[pngPos++] = 0;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[pngPos++] = pixels[source++];
                    }
                }
                break;
            }
            case 1:
                for (int row = 0; row < height; row++) {
                    int source = (row + 1) * width - 1 + offset;
                    pngBuffer[pngPos++] = 0;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[pngPos++] = pixels[source--];
                    }
                }
                break;
            case 2:
                for (int row = 0; row < height; row++) {
                    int source = (height - row - 1) * width + offset;
                    pngBuffer[pngPos++] = 0;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[pngPos++] = pixels[source++];
                    }
                }
                break;
            case 3:
                for (int row = 0; row < height; row++) {
                    int source = (height - row) * width - 1 + offset;
                    pngBuffer[pngPos++] = 0;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[pngPos++] = pixels[source--];
                    }
                }
                break;
            // Output pixel (row, col) takes source row width - 1 - col and column row, which turns
            // the picture a quarter turn clockwise.
            case 4: {
                int base = (width - 1) * height + offset;
                for (int row = 0; row < height; row++) {
                    int source = base + row;
                    pngBuffer[pngPos++] = 0;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[pngPos++] = pixels[source];
                        source -= height;
                    }
                }
                break;
            }
            // Output pixel (row, col) takes source row col and column height - 1 - row, a quarter
            // turn anticlockwise.
            case 5: {
                int base = height + offset - 1;
                for (int row = 0; row < height; row++) {
                    int source = base - row;
                    pngBuffer[pngPos++] = 0;
                    for (int col = 0; col < width; col++) {
                        pngBuffer[pngPos++] = pixels[source];
                        source += height;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Adler-32 of the uncompressed data
        int sum1 = 1;
        int sum2 = 0;
        for (int i = 0; i < dataLength; i++) {
            sum1 = (sum1 + (pngBuffer[dataStart + i] & 0xff)) % 65521;
            sum2 = (sum2 + sum1) % 65521;
        }
        // The checksum is stored high sum first, after the data and inside the same chunk.
        writeInt32(sum2 << 16 | sum1);
        writeInt32(crc32(pngBuffer, chunkStart, pngPos - chunkStart));
        for (int i = 0; i < pngTrailer.length; i++) {
            pngBuffer[pngPos++] = pngTrailer[i];
        }
        Image image = Image.createImage(pngBuffer, 0, pngPos);
        pngBuffer = null;
        return image;
    }

    /**
     * Writes the low 32 bits in big-endian order at pngPos and moves it on by 4.
     */
    private static void writeInt32(long value) {
        pngBuffer[pngPos++] = (byte) (value >>> 24 & 0xffL);
        pngBuffer[pngPos++] = (byte) (value >>> 16 & 0xffL);
        pngBuffer[pngPos++] = (byte) (value >>> 8 & 0xffL);
        pngBuffer[pngPos++] = (byte) (value & 0xffL);
    }

    /**
     * Table-driven CRC-32: starts from all ones, folds in one byte per step, and returns the
     * complement as an unsigned value in a long.
     */
    private static long crc32(byte[] data, int start, int length) {
        int crc = -1;
        while (--length >= 0) {
            crc = crcTable[(crc ^ data[start++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xffffffffL;
    }

    // Reads a resource block; a length of 0 means the length is stored as the first int.
    private byte[] readResource(String name, int skip, int length) {
        try {
            InputStream stream = getClass().getResourceAsStream("/" + name);
            stream.skip(skip);
            if (length == 0) {
                // The stored length is a big-endian int built from four single-byte reads.
                length = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8
                        | stream.read() & 0xff;
            }
            byte[] data = new byte[length];
            stream.read(data, 0, data.length);
            stream.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Pack layout: a count byte, then for each picture a width byte, a height byte and width ×
     * height palette indexes. Each picture goes through createIndexedPng with a 256-colour palette
     * and index 0 transparent; one that fails becomes a null entry.
     */
    private Image[] loadPackedImageSet(String path, byte[] palette) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readUnsignedByte();
            Image[] images = new Image[count];
            for (int i = 0; i < count; i++) {
                int width = in.readUnsignedByte();
                int height = in.readUnsignedByte();
                byte[] pixels = new byte[width * height];
                in.read(pixels, 0, pixels.length);
                Image image = null;
                try {
                    image = createIndexedPng(width, height, 256, pixels, palette, 0, 0, 0, 0);
                } catch (Exception e) {}
                images[i] = image;
            }
            in.close();
            return images;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Java's % keeps the sign, so the result ranges from -(bound - 1) to bound - 1.
     */
    private static int randomInt(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * 0 to bound - 1.
     */
    private static int randomPositive(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    private static byte randomByte(int bound) {
        return (byte) Math.abs(randomInt(bound));
    }

    /**
     * Does nothing with sound off. Any earlier player is closed first, so at most one tune plays,
     * and failures are ignored.
     */
    private void playMusic(String path, int loopCount) {
        if (!soundOn) {
            return;
        }
        stopMusic();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            player.prefetch();
            // Applied once the player is prefetched, so the stored volume holds from the first
            // note.
            setVolume(volume);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
        }
    }

    private void setVolume(int level) {
        if (player != null) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        }
    }

    private boolean isPlaying() {
        if (player == null) {
            return false;
        }
        if (player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Only when the option is on; devices that cannot vibrate are ignored.
     */
    private static void vibrate(int duration) {
        if (vibrationOn) {
            try {
                Display.getDisplay(AdHostMidlet.instance).vibrate(duration);
            } catch (Exception e) {
            }
        }
    }

    public final void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception e) {
        }
    }

    private void createMenu() {
        // The largest multiple of the line height that fits in 202 pixels; with 15-pixel lines
        // that is 195. The list is then centred vertically.
        int listHeight = 202 / fontLineHeight * fontLineHeight;
        menu = new MenuScreen("AliThePenguin", this, font, -1, -4, 1, panelX + 5, (320 - listHeight) / 2,
                panelWidth - 10, listHeight);
        menu.textX += 5;
        menu.textWidth -= 10;
        menu.listX += 5;
        menu.listWidth -= 10;
        // Each row holds the font height, twice the margin and one more line of the font.
        menu.setItemHeight(menu.fontHeight + (getMargin() << 1) + font.getHeight());
        menu.textColor = 999303;
        menu.titleColor = 999303;
        menu.infoX = panelX + 10;
        menu.infoY = 320 - listHeight + 3 * font.getHeight();
        menu.infoWidth = panelWidth - 20;
        menu.infoBackground = 9097710;
    }

    /**
     * Called back by MenuScreen to draw its backdrop: the title image, a panel, and menu frame 2
     * as the heading.
     */
    public final void paintMenuBackground(Graphics g) {
        paintBackground(g);
        paintPanel(g, 212);
        menuSprite.setPosition(panelRight - menuWidth, panelY - 16 - menuHeight / 2);
        menuSprite.setFrame(2);
        menuSprite.paint(g);
    }

    /**
     * Leaves the text colour selected so the caller's text draws in it.
     */
    public final void paintMenuFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(9097710);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(999303);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(999303);
    }

    public final void paintLeftSoftkey(Graphics g, String label) {
        drawLeftSoftkey(g, label);
    }

    public final void paintRightSoftkey(Graphics g, String label) {
        drawRightSoftkey(g, label);
    }

    /**
     * Pressed, selected and plain rows get different fills; the colour left selected is the one
     * MenuScreen draws the row's text in.
     */
    public final void paintMenuItem(Graphics g, int x, int y, int width, int height, boolean selected,
            boolean pressed) {
        if (pressed) {
            g.setColor(4368080);
        } else if (selected) {
            g.setColor(9097710);
        } else {
            g.setColor(16777215);
        }
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        if (selected) {
            g.setColor(1388373);
            return;
        }
        g.setColor(999303);
    }

    public final int getMargin() {
        return 3;
    }

    public final int getPadding() {
        return 3;
    }

    public final int getSpacing() {
        return 3;
    }

    /**
     * Maps MenuScreen text indexes to keys in the string resource; unknown indexes give null.
     */
    public final String getMenuText(int index) {
        switch (index) {
            case 0:
                return getString("10");
            case 1:
                return getString("9");
            case 2:
                return getString("11");
            case 3:
                return getString("12");
            case 4:
                return getString("8");
            case 5:
                return getString("13");
            case 6:
                return getString("14");
            case 7:
                return getString("15");
            case 8:
                return getString("16");
            case 9:
                return getString("17");
            case 10:
                return getString("6");
            case 11:
                return getString("18");
            case 12:
                return getString("19");
            default:
                return null;
        }
    }

    /**
     * Back from the high-score screen: the canvas is shown again with "high scores" still
     * selected.
     */
    public final void closeMenu() {
        Display.getDisplay(AdHostMidlet.instance).setCurrent(this);
        menu = null;
        menuSel = 2;
        showMainMenu();
    }

    private static void clearTileGrid() {
        tileGrid = null;
    }

    private static void createTileGrid(int pixelWidth, int pixelHeight) {
        mapPixelW = pixelWidth;
        mapPixelH = pixelHeight;
        // Rounds pixels to the nearest 32-pixel block; for a map of 40 whole blocks, (1280 + 16) /
        // 32 = 40.
        mapCols = (mapPixelW + 16) / 32;
        mapRows = (mapPixelH + 16) / 32;
        clearTileGrid();
        tileGrid = new byte[mapCols][mapRows];
    }

    /**
     * Writes outside the grid are silently ignored.
     */
    private static void setTile(int col, int row, byte value) {
        if (col < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (col >= mapCols) {
            return;
        }
        if (row >= mapRows) {
            return;
        }
        tileGrid[col][row] = value;
    }

    // Collision value of a cell: 1 solid, 2 platform, 3 water; outside the map counts as solid.
    private static byte getTile(int col, int row) {
        if (col < 0) {
            return 1;
        }
        if (row < 0) {
            return 1;
        }
        if (col >= mapCols) {
            return 1;
        }
        if (row >= mapRows) {
            return 1;
        }
        return tileGrid[col][row];
    }

    private void releaseMap() {
        if (map != null) {
            map.reset(false);
        }
        map = null;
    }

    /**
     * Layout of "/N.b": a section count and the map size in blocks, then sections in a fixed
     * order, each preceded by a char: two tile layers, the collision grid and the entity lists;
     * last come the player's start coordinates in pixels. A read error stops loading silently,
     * leaving the level partly built.
     */
    private void loadLevel(int levelIndex) {
        try {
            releaseMap();
            InputStream stream = getClass().getResourceAsStream("/" + levelIndex + ".b");
            DataInputStream in = new DataInputStream(stream);
            char sectionCount = in.readChar();
            mapWidthBlocks = in.readChar();
            mapHeightBlocks = in.readChar();
            createTileGrid(mapWidthBlocks * 32, mapHeightBlocks * 32);
            map = new ScrollingTileMap();
            map.setTileImage(0, resourceImages[0], 32, 32);
            map.setTileImage(1, resourceImages[2], 32, 32);
            map.setGridSize(mapWidthBlocks, mapHeightBlocks);
            map.setViewport(240, 320 - topOffset, bgColor);
            for (int section = 0; section < sectionCount; section++) {
                in.readChar();
                switch (section) {
                    case 0: {
                        in.readChar();
                        // Tile layers are stored column by column; section 0 fills layer 1 and
                        // section 1 fills layer 0.
                        for (int col = 0; col < mapWidthBlocks; col++) {
                            for (int row = 0; row < mapHeightBlocks; row++) {
                                char tile = in.readChar();
                                map.setTile(1, col, row, tile);
                            }
                        }
                        break;
                    }
                    case 1: {
                        in.readChar();
                        for (int col = 0; col < mapWidthBlocks; col++) {
                            for (int row = 0; row < mapHeightBlocks; row++) {
                                char tile = in.readChar();
                                map.setTile(0, col, row, tile);
                            }
                        }
                        break;
                    }
                    case 2: {
                        int rows = mapHeightBlocks;
                        int cols = mapWidthBlocks;
                        // The collision grid is stored row by row, unlike the tile layers.
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                setTile(col, row, in.readByte());
                            }
                        }
                        break;
                    }
                    case 3: {
                        short markerCount = in.readShort();
                        for (int i = 0; i < markerCount; i++) {
                            char id = in.readChar();
                            // Markers are placed by their stored id, so ids must be below 10;
                            // waypoint ids must be below 45 and enemy ids below 30.
                            markerLevel[id] = (byte) in.readChar();
                            markerX[id] = in.readInt();
                            markerY[id] = in.readInt();
                        }
                        short waypointCount = in.readShort();
                        for (int i = 0; i < waypointCount; i++) {
                            char id = in.readChar();
                            waypointX[id] = in.readInt();
                            waypointY[id] = in.readInt();
                        }
                        short enemyCount = in.readShort();
                        for (int i = 0; i < enemyCount; i++) {
                            byte type = (byte) in.readChar();
                            int x = in.readInt();
                            int y = in.readInt();
                            char id = in.readChar();
                            spawnEnemy(id, x, y, type);
                            enemyFrame[id] = 0;
                            enemyMode[id] = 0;
                            enemySpawner[id] = (byte) in.readChar();
                            enemyRespawns[id] = (byte) in.readChar();
                            // Patrol runs from the x of the first waypoint to the x of the second;
                            // the second also gives the ground line a type 3 enemy drops toward.
                            enemyMinX[id] = waypointX[in.readChar()];
                            char end = in.readChar();
                            enemyMaxX[id] = waypointX[end];
                            enemyGroundY[id] = waypointY[end];
                        }
                        short itemCount = in.readShort();
                        for (int i = 0; i < itemCount; i++) {
                            char type = in.readChar();
                            spawnItem(in.readInt(), in.readInt(), type);
                        }
                        short objectCount = in.readShort();
                        for (int i = 0; i < objectCount; i++) {
                            char type = in.readChar();
                            int x = in.readInt();
                            int y = in.readInt();
                            // Signs carry a message number and keep the default energy; other
                            // objects carry their energy, where spawnObject turns 0 into 30.
                            char energy = 30;
                            int message = -1;
                            if (type == 6) {
                                message = in.readChar();
                            } else {
                                energy = in.readChar();
                            }
                            int index = spawnObject(x, y, type, energy);
                            objectMessage[index] = (byte) message;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Start coordinates are whole pixels, shifted into 1/16 units; collision is off, so
            // the player is placed exactly there.
            movePlayer(in.readInt() << 4, in.readInt() << 4, false);
            in.close();
        } catch (Exception e) {
        }
    }

    private static void initPanel() {
        if (panelColumns == 0) {
            // Seven 32-pixel columns make a 224-pixel panel starting 8 pixels from the left.
            panelColumns = 7;
            panelWidth = panelColumns * 32;
            panelX = (240 - panelWidth) / 2;
            panelRight = panelX + panelWidth;
        }
    }

    private static void paginate(int height) {
        lines = null;
        int lineHeight = fontLineHeight + 1;
        int margin = 240 - panelWidth;
        // One line is kept back; at height 192 with 16-pixel lines that is 11 lines per page.
        linesPerPage = height / lineHeight - 1;
        // Wraps to the panel width minus 6 pixels: with the 224 panel, 234 - 16 = 218.
        lines = wrapText(textBuffer.toString(), 234 - margin);
        // Rounds up: 25 lines at 11 per page gives 3 pages.
        pageCount = lines.size() / linesPerPage + (lines.size() % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
    }

    private void loadMessage(String path, int height) {
        readTextFile(path);
        paginate(height);
    }

    private static void paintPanel(Graphics g, int height) {
        panelHeight = height;
        // The panel is centred vertically; the framing tiles stick 16 pixels above and below it.
        panelY = (320 - panelHeight) / 2;
        panelBottom = panelY + panelHeight;
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(476851);
        g.drawRect(panelX, panelY - 1, panelWidth - 1, panelHeight + 2);
        // Each column gets a top tile and a bottom tile: left-end, middle or right-end frames 0..2
        // on top and 3..5 below.
        for (int i = 0; i < panelColumns; i++) {
            int x = panelX + i * 32;
            if (i == 0) {
                sprites[20].setFrame(0);
            } else if (i == panelColumns - 1) {
                sprites[20].setFrame(2);
            } else {
                sprites[20].setFrame(1);
            }
            sprites[20].setPosition(x, panelY - 16);
            sprites[20].paint(g);
            if (i == 0) {
                sprites[20].setFrame(3);
            } else if (i == panelColumns - 1) {
                sprites[20].setFrame(5);
            } else {
                sprites[20].setFrame(4);
            }
            sprites[20].setPosition(x, panelBottom);
            sprites[20].paint(g);
        }
    }

    private static void paintPageText(Graphics g, int top) {
        // Draws only the current page's lines, each centred in the panel and starting top pixels
        // below panelY.
        int first = pageIndex * linesPerPage;
        int count = lines.size();
        int lineHeight = fontLineHeight + 1;
        g.setClip(0, 0, 240, 320);
        g.setColor(999303);
        for (int i = first; i < count && i < first + linesPerPage; i++) {
            textBuffer.setLength(0);
            textBuffer.append((String) lines.elementAt(i));
            int width = font.stringWidth(textBuffer.toString());
            g.drawString(textBuffer.toString(), panelX + (panelWidth - width) / 2, panelY + top + (i - first) * lineHeight,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    private void paintPageNumber(Graphics g) {
        // The "page/total" counter appears only when there is more than one page.
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawDigits(textBuffer.toString(), panelRight - 3 * digitWidth - 3, panelBottom - digitHeight + 2, g);
        }
    }

    private void paintMessage(Graphics g) {
        int lineHeight = fontLineHeight + 1;
        // The panel is sized to a full page plus a margin, whatever the current page holds.
        paintPanel(g, linesPerPage * lineHeight + 2 + lineHeight / 2);
        paintPageText(g, 0);
        paintPageNumber(g);
    }

    /**
     * Clears the per-level tallies before setupLevel, because spawning enemies and items counts
     * them again.
     */
    private void resetPlayer() {
        facing = 1;
        health = 4;
        heartCount = 0;
        velX = 0;
        // A small downward speed, so the first move settles the player onto the ground.
        velY = 10;
        animTicks = 0;
        invulnTimer = 0;
        attackCooldown = 0;
        exitCountdown = 10;
        setPlayerState(0);
        for (int i = enemiesKilled.length - 1; i >= 0; i--) {
            enemiesKilled[i] = 0;
        }
        for (int i = itemsCollected.length - 1; i >= 0; i--) {
            itemsCollected[i] = 0;
        }
        for (int i = enemiesTotal.length - 1; i >= 0; i--) {
            enemiesTotal[i] = 0;
        }
        for (int i = itemsTotal.length - 1; i >= 0; i--) {
            itemsTotal[i] = 0;
        }
    }

    // Picks the level goal: 1..7 collect all items of a kind, 11..17 defeat all enemies of a kind.
    private static void chooseGoal() {
        hasGoal = false;
        goalReached = false;
        goalIndex = 0;
        // The first level and the bonus levels have no goal.
        if (level == 0) {
            return;
        }
        if (level > 8) {
            return;
        }
        boolean found = false;
        int tries = 0;
        // Up to three draws of 0..19; a draw outside both ranges, or a kind the level lacks,
        // counts as a miss. Enemy type 4 (goal 14) is never chosen.
        do {
            goalIndex = randomPositive(20);
            if (goalIndex > 0 && goalIndex < 8) {
                found = itemsTotal[goalIndex] > 0;
            }
            if (goalIndex > 10 && goalIndex < 18) {
                found = enemiesTotal[goalIndex - 10] > 0 && goalIndex != 14;
            }
            tries++;
        } while (!found && tries < 3);
        hasGoal = found;
        if (!found) {
            goalIndex = 0;
        }
    }

    private void loseLife() {
        lives--;
        if (lives > 0) {
            // With lives left, the level waits in state 12; otherwise both saves are deleted so a
            // finished game cannot be continued.
            screenState = 12;
        } else {
            screenState = 15;
            deleteSave("B");
            deleteSave("C");
            playGameOverMusic();
        }
        repaint();
    }

    // Moves the player to a fixed-point position (1/16 pixel), resolving collisions and the camera.
    private void movePlayer(int newFixedX, int newFixedY, boolean collide) {
        int px = newFixedX >> 4;
        int py = newFixedY >> 4;
        onGround = false;
        // The side cell is tested at the new x but the old y, and the floor cell at the old x but
        // the new y, so blocking one axis still lets the other move. Negative positions read as
        // cell -1, which counts as solid.
        byte sideTile = getTile(px > 0 ? px / 32 : -1, playerY / 32);
        byte belowTile = getTile(playerX / 32, py > 0 ? py / 32 : -1);
        if (health > 0 && collide) {
            // Solid ground always stops a fall. A platform stops it only while falling, outside
            // the drop-through window, and when the feet land in the top 8 pixels of the cell; for
            // example, a new foot at 100 gives 100 % 32 = 4 and lands.
            if (belowTile == 1 || belowTile == 2 && attackCooldown == 0 && py % 32 <= 8 && velY > 0) {
                velY = 0;
                if (newFixedY > fixedY) {
                    onGround = true;
                    // Lifts feet caught in the top half of a cell to 1 pixel above it: a foot at
                    // 97 has depth 1 and moves to 95.
                    int depth = playerY % 32;
                    if (depth < 16) {
                        playerY -= depth + 1;
                        fixedY = playerY << 4;
                    }
                }
                newFixedY = fixedY;
            }
            if (sideTile == 1) {
                velX = 0;
                newFixedX = fixedX;
            }
            // Solid objects are tested on the same split axes as the tiles; checkObjects also
            // applies damage and opens signs.
            if (checkObjects(playerX, py)) {
                velY = 0;
                newFixedY = fixedY;
                onGround = true;
            }
            if (checkObjects(px, playerY)) {
                velX = 0;
                newFixedX = fixedX;
            }
        }
        fixedX = newFixedX;
        fixedY = newFixedY;
        playerX = newFixedX >> 4;
        playerY = newFixedY >> 4;
        boolean wasInWater = inWater;
        // Leaving water gives a 4-pixel-a-frame upward kick and switches back to walking; entering
        // halves the speed and splashes.
        inWater = getTile(playerX / 32, playerY / 32) == 3;
        if (wasInWater && !inWater) {
            velY -= 64;
            setPlayerState(1);
            animTicks = 0;
            walkStep = 0;
        }
        if (!wasInWater && inWater) {
            velX /= 2;
            velY /= 2;
            spawnSplash(playerX, playerY + 16, 20);
            setPlayerState(5);
            attacking = false;
        }
        if (health > 0) {
            checkEnemyContact(playerX, playerY);
        } else {
            // Collision only runs while alive, so a dead player falls through the map until
            // leaving it, then loses a life.
            boolean fellOut = false;
            if (playerX + playerWidth < 0) {
                fellOut = true;
            } else if (playerX > mapPixelW + playerWidth) {
                fellOut = true;
            } else if (playerY > mapPixelH + playerHeight) {
                fellOut = true;
            }
            if (fellOut) {
                loseLife();
                return;
            }
        }
        // The camera centres the player horizontally and keeps them two thirds of the way down the
        // view, then clamps to the map. With a 320-pixel view the anchor is 214, so a foot at 500
        // gives cameraY 286.
        cameraX = playerX - 120;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + 240 > mapPixelW) {
            cameraX = mapPixelW - 240;
        }
        int viewHeight = 320 - topOffset;
        int anchor = viewHeight - viewHeight / 3;
        cameraY = playerY - anchor;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY + viewHeight > mapPixelH) {
            cameraY = mapPixelH - viewHeight;
        }
    }

    private void movePlayerTo(int newFixedX, int newFixedY) {
        movePlayer(newFixedX, newFixedY, true);
    }

    private static void spillHeart() {
        // Throws a heart from 60 pixels above the player, sideways at ±4 or ±6 and upward at 8 to
        // 16 pixels a frame.
        int index = spawnItem(playerX, playerY - 60, 8);
        if (index != -1) {
            itemVelX[index] = (byte) ((2 + randomPositive(2)) * 2 * (randomPositive(100) % 2 == 0 ? -1 : 1));
            itemVelY[index] = (byte) (-(randomPositive(3) + 2) * 4);
            itemFalling[index] = 1;
        }
    }

    private static void addScore(int points) {
        score += points;
    }

    private static void gainHealth() {
        // Health is capped at 4; the heart count restarts either way.
        if (health < 4) {
            health++;
        }
        heartCount = 0;
    }

    private static void hurtPlayer(int damage) {
        // Hits during invulnerability are ignored, so one contact cannot hurt on consecutive
        // frames.
        if (invulnTimer > 0) {
            return;
        }
        vibrate(damage * 100);
        // In bonus levels a hit costs 5 seconds instead of health.
        if (level >= 10) {
            timeLeft -= 5000;
            flashTimer = 6;
            invulnTimer = 40;
            return;
        }
        if (health > 0) {
            health -= damage;
            if (health < 0) {
                health = 0;
            }
            heartCount = 0;
            invulnTimer = 40;
        }
        if (inWater) {
            return;
        }
        // Scatters 3 hearts for each point of damage, so an explosion throws 15, as far as free
        // item slots allow; none are thrown in water.
        for (int i = 3 * damage - 1; i >= 0; i--) {
            spillHeart();
        }
    }

    private static void hit() {
        hurtPlayer(1);
    }

    private static void setPlayerState(int state) {
        playerState = (byte) state;
        switch (playerState) {
            case 0:
                playerSprite = sprites[6];
                break;
            case 1:
                playerSprite = sprites[4];
                break;
            case 2:
            case 4:
                playerSprite = sprites[5];
                break;
            case 3:
                playerSprite = sprites[7];
                break;
            case 5:
                playerSprite = sprites[8];
                break;
            default:
                break;
        }
        // The hit box is re-derived from each new sprite, because the strips differ in size.
        playerWidth = playerSprite.getWidth();
        playerHalfWidth = playerWidth / 2;
        playerHeight = playerSprite.getHeight();
        hitWidth = (playerWidth << 4) / 6 * 3 >> 4;
        hitHeight = (playerHeight << 4) / 9 * 6 >> 4;
        hitHalfWidth = hitWidth / 2;
    }

    private void updatePlayer() {
        // Runs only during play; speeds here are in 1/16 pixels per frame, so 80 is 5 pixels.
        if (screenState != 5) {
            return;
        }
        holdLeft = (controlBits & LEFT_PRESSED) != 0;
        holdRight = (controlBits & RIGHT_PRESSED) != 0;
        holdUp = (controlBits & UP_PRESSED) != 0;
        holdDown = (controlBits & DOWN_PRESSED) != 0;
        holdAttack = (controlBits & FIRE_PRESSED) != 0;
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        int maxSpeed = 80;
        int maxFall = 80;
        int accel = 16;
        // A dead player falls twice as fast; water lowers acceleration, top speed and sink rate.
        if (health <= 0) {
            maxFall = 160;
        } else if (inWater) {
            accel = 8;
            maxSpeed = 40;
            maxFall = 20;
        }
        if (health > 0 && !attacking) {
            if (inWater) {
                if (holdLeft) {
                    facing = 0;
                    if (velX > -maxSpeed) {
                        velX -= accel;
                    }
                } else if (holdRight) {
                    facing = 1;
                    if (velX < maxSpeed) {
                        velX += accel;
                    }
                }
            } else if (holdLeft) {
                // Pressing against the facing plays the turn for five frames without accelerating,
                // then flips the facing.
                if (facing == 1) {
                    if (walkStep < 5) {
                        walkStep++;
                        setPlayerState(2);
                    } else {
                        facing = 0;
                        walkStep = 0;
                        setPlayerState(1);
                    }
                } else if (facing == 0) {
                    if (velX > -maxSpeed) {
                        velX -= accel;
                    }
                    walkStep = 0;
                    setPlayerState(1);
                }
            } else if (holdRight) {
                if (facing == 0) {
                    if (walkStep < 5) {
                        walkStep++;
                        setPlayerState(2);
                    } else {
                        facing = 1;
                        walkStep = 0;
                        setPlayerState(1);
                    }
                } else if (facing == 1) {
                    if (velX < maxSpeed) {
                        velX += accel;
                    }
                    walkStep = 0;
                    setPlayerState(1);
                }
            } else if (velX < 0) {
                velX += accel;
                if (velX > 0) {
                    velX = 0;
                }
            } else if (velX > 0) {
                velX -= accel;
                if (velX < 0) {
                    velX = 0;
                }
            }
            if (holdUp) {
                if (inWater) {
                    if (velY > -maxFall) {
                        velY -= 32;
                    }
                } else if (onGround) {
                    // A jump needs ground under the feet.
                    velY = -160;
                    if (playerState == 0) {
                        setPlayerState(1);
                        animTicks = 0;
                    }
                }
            }
            if (holdDown) {
                if (inWater) {
                    if (velY < maxFall) {
                        velY += 32;
                    }
                } else {
                    // Pressing down on land reopens the sign's text, takes a door if one is near,
                    // or else starts the drop-through window.
                    if (touchedSign != -1979) {
                        loadMessage("/" + objectMessage[touchedSign] + ".d", 192);
                        messageOpen = true;
                    }
                    int door = findDoor(playerX, playerY);
                    if (door != -1) {
                        // The door is used up, and store "C" is saved first, so a bonus level that
                        // runs out of time returns here.
                        byte target = markerLevel[door];
                        markerLevel[door] = 0;
                        saveGame("C");
                        level = target;
                        fadeOut();
                        timeLeft = maxTime();
                        flashTimer = 0;
                        startLevel();
                        screenState = 13;
                        return;
                    }
                    if (attackCooldown == 0) {
                        attackCooldown = 5;
                        if (playerState == 0) {
                            setPlayerState(1);
                            animTicks = 0;
                        }
                    }
                }
            }
        }
        // In water the player sinks slowly, up to a third of maxFall; on land gravity adds 16 a
        // frame up to maxFall.
        if (inWater) {
            if (velY < maxFall / 3) {
                velY += 5;
            }
        } else if (velY < maxFall) {
            velY += 16;
        }
        movePlayerTo(fixedX + velX, fixedY + velY);
        animFrames = 1;
        switch (playerState) {
            case 0:
                animFrames = 6;
                break;
            case 1:
                animFrames = 12;
                break;
            case 3:
                animFrames = 10;
                break;
            case 4:
                animFrames = 8;
                break;
            case 5:
                animFrames = 8;
                break;
            default:
                break;
        }
        if (animTicks < animFrames - 1) {
            // The walk animation only advances while moving, so standing still in state 1 shows
            // one frame.
            if (playerState != 1 || velX != 0) {
                animTicks++;
            }
        } else {
            animTicks = 0;
        }
        if (inWater) {
            return;
        }
        if (attacking) {
            // Tick 6 is frame 3 of the attack; the shot starts 17 pixels ahead and 14 up, or, from
            // the turning pose, 7 ahead and 38 up, moving upward.
            if (animTicks == 6) {
                int reach = 17;
                int rise = 14;
                byte direction = facing;
                if (playerState == 4) {
                    direction = 2;
                    reach = 7;
                    rise = 38;
                }
                setShotImage(spawnShot(playerX + reach * (facing == 0 ? -1 : 1), playerY - rise, direction, 0),
                        resourceImages[38]);
            }
            // The attack ends when the animation wraps to tick 0.
            if (animTicks == 0) {
                attacking = false;
                if (playerState == 4) {
                    playerState = 2;
                }
                if (playerState == 3) {
                    setPlayerState(0);
                }
            }
        } else if (holdAttack) {
            if (playerState == 2) {
                setPlayerState(4);
                attacking = true;
                animTicks = 0;
                // Clearing the bits means the keys must be pressed again before moving after an
                // attack.
                controlBits = 0;
            } else {
                setPlayerState(3);
                attacking = true;
                animTicks = 0;
                controlBits = 0;
            }
        }
        // Returns to idle once the player is on the ground, not moving, not turning and not
        // attacking.
        if (playerState != 0 && velX == 0 && onGround && walkStep == 0 && !attacking) {
            setPlayerState(0);
            animTicks = 0;
        }
    }

    private static void paintPlayer(Graphics g) {
        // Skipping odd invulnerability frames makes the player blink after a hit.
        if (invulnTimer % 2 == 1) {
            return;
        }
        int frame = 0;
        switch (playerState) {
            case 0:
                frame = animTicks / 3;
                break;
            case 1:
            case 3:
            case 4:
            case 5:
                frame = animTicks / 2;
                break;
            default:
                break;
        }
        // The strips face right; facing left mirrors them.
        if (facing == 1) {
            playerSprite.setTransform(Sprite.TRANS_NONE);
        } else {
            playerSprite.setTransform(Sprite.TRANS_MIRROR);
        }
        int x = playerX - cameraX - playerHalfWidth;
        int y = playerY - cameraY - playerHeight + 4;
        playerSprite.setFrame(frame);
        playerSprite.setPosition(x, y);
        playerSprite.paint(g);
    }

    /**
     * 24 sixteenths, 1.5 pixels a frame, for every type.
     */
    private static byte enemySpeedFor(byte type) {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return 24;
            default:
                return 24;
        }
    }

    private static byte enemyPointsFor(byte type) {
        switch (type) {
            case 1:
                return 20;
            case 2:
            case 7:
                return 40;
            case 3:
                return 50;
            case 5:
            case 6:
                return 10;
            default:
                return 10;
        }
    }

    /**
     * Each player shot removes 10, so these are one or two hits.
     */
    private static byte enemyHealthFor(byte type) {
        switch (type) {
            case 1:
            case 5:
            case 6:
                return 10;
            case 2:
                return 20;
            case 3:
            case 4:
            case 7:
                return 20;
            default:
                return 10;
        }
    }

    private static int assignEnemySprite(int index) {
        switch (enemyType[index]) {
            case 1:
                enemySprites[index] = sprites[11];
                break;
            case 2:
                enemySprites[index] = sprites[13];
                break;
            case 3:
                enemySprites[index] = sprites[15];
                break;
            case 4:
                enemySprites[index] = sprites[17];
                break;
            case 5:
                enemySprites[index] = sprites[19];
                break;
            case 6:
                enemySprites[index] = sprites[21];
                break;
            case 7:
                enemySprites[index] = sprites[23];
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * The position is given in pixels; x is also kept in 1/16 units for smooth movement. Every
     * spawn adds to enemiesTotal, so respawned enemies count too.
     */
    private static void spawnEnemy(int index, int x, int y, byte type) {
        enemyFixedX[index] = x << 4;
        enemyX[index] = x;
        enemyY[index] = y;
        enemySpeed[index] = enemySpeedFor(type);
        enemyVelY[index] = 0;
        enemyType[index] = type;
        enemyHeldImage[index] = -1979;
        enemyDropOffset[index] = 0;
        enemyDelay[index] = 0;
        enemyDir[index] = 0;
        enemyDrops[index] = (byte) (randomByte(4) + 1);
        enemySpawner[index] = 0;
        enemyRespawns[index] = 0;
        switch (type) {
            case 1:
                // Type 1 waits 40..69 frames before its first action; type 6 never moves.
                enemyDelay[index] = (byte) (40 + randomByte(30));
                break;
            case 6:
                enemySpeed[index] = 0;
                break;
            default:
                break;
        }
        assignEnemySprite(index);
        enemyHealth[index] = enemyHealthFor(type);
        enemyWidth[index] = (byte) enemySprites[index].getWidth();
        enemyHeight[index] = (byte) enemySprites[index].getHeight();
        enemiesTotal[type]++;
    }

    /**
     * Called each frame for an empty slot. With respawns left and a spawner marker in place, it
     * waits out the delay and then puts the enemy back, standing on the marker.
     */
    private static void respawnEnemy(int index) {
        if (enemyRespawns[index] > 0) {
            byte marker = enemySpawner[index];
            if (markerX[marker] != -1979) {
                if (enemyDelay[index] > 0) {
                    enemyDelay[index]--;
                    return;
                }
                enemyRespawns[index]--;
                byte height = enemyHeight[index];
                enemyFixedX[index] = markerX[marker] << 4;
                enemyX[index] = markerX[marker];
                enemyY[index] = markerY[marker] - height;
                enemyHealth[index] = enemyHealthFor(enemyType[index]);
                enemyMode[index] = 0;
                enemyDrops[index] = (byte) (randomPositive(4) + 1);
                enemySpeed[index] = enemySpeedFor(enemyType[index]);
                enemyVelY[index] = 0;
                if (enemyType[index] == 1) {
                    enemyDelay[index] = (byte) (40 + randomByte(30));
                }
                spawnBurst(enemyX[index], enemyY[index] + height / 2, 15983453, 20);
                enemiesTotal[enemyType[index]]++;
            }
        }
    }

    /**
     * Fixed layout: 30 enemy slots followed by the 10 marker levels, so used doors stay used after
     * loading.
     */
    private static void writeEnemies(DataOutputStream out) {
        try {
            for (int i = 0; i < 30; i++) {
                out.writeInt(enemyFixedX[i]);
                out.writeInt(enemyY[i]);
                out.writeInt(enemyX[i]);
                out.writeByte(enemyFrame[i]);
                out.writeByte(enemyDir[i]);
                out.writeByte(enemyMode[i]);
                out.writeInt(enemyHeldImage[i]);
                out.writeInt(enemyDropOffset[i]);
                out.writeByte(enemyDelay[i]);
                out.writeByte(enemyHealth[i]);
                out.writeByte(enemyDrops[i]);
                out.writeByte(enemyRespawns[i]);
                out.writeByte(enemySpeed[i]);
                out.writeByte(enemyVelY[i]);
            }
            for (int i = 0; i < 10; i++) {
                out.writeByte(markerLevel[i]);
            }
        } catch (Exception e) {
        }
    }

    private static void readEnemies(DataInputStream in) {
        try {
            for (int i = 0; i < 30; i++) {
                enemyFixedX[i] = in.readInt();
                enemyY[i] = in.readInt();
                enemyX[i] = in.readInt();
                enemyFrame[i] = in.readByte();
                enemyDir[i] = in.readByte();
                enemyMode[i] = in.readByte();
                enemyHeldImage[i] = in.readInt();
                enemyDropOffset[i] = in.readInt();
                enemyDelay[i] = in.readByte();
                enemyHealth[i] = in.readByte();
                enemyDrops[i] = in.readByte();
                enemyRespawns[i] = in.readByte();
                enemySpeed[i] = in.readByte();
                enemyVelY[i] = in.readByte();
            }
            for (int i = 0; i < 10; i++) {
                markerLevel[i] = in.readByte();
            }
        } catch (Exception e) {
        }
    }

    // Enemy modes: 0 patrol/wait, 1 act on the player, 2 defeated and falling off screen.
    private void updateEnemies() {
        // Runs over every slot: empty ones tick their respawn, defeated ones fall away, and the
        // rest patrol and act.
        for (int i = enemyFixedX.length - 1; i >= 0; i--) {
            if (enemyFixedX[i] == -1979) {
                respawnEnemy(i);
            } else if (enemyMode[i] == 2) {
                // A defeated enemy arcs off sideways under gravity of 2, up to 20 pixels a frame;
                // once off screen its slot empties with a respawn delay of 10..29 frames.
                if (enemyVelY[i] < 20) {
                    enemyVelY[i] += 2;
                }
                enemyFixedX[i] += enemySpeed[i];
                enemyY[i] += enemyVelY[i];
                enemyX[i] = enemyFixedX[i] >> 4;
                int screenX = enemyX[i] - cameraX;
                if (screenX >= -enemyWidth[i] && screenX <= 240 + enemyWidth[i]) {
                    int screenY = enemyY[i] - cameraY;
                    if (screenY < -enemyHeight[i] || screenY > 320) {
                        enemyFixedX[i] = -1979;
                        enemyDelay[i] = (byte) (10 + randomPositive(20));
                    }
                } else {
                    enemyFixedX[i] = -1979;
                    enemyDelay[i] = (byte) (10 + randomPositive(20));
                }
            } else {
                byte type = enemyType[i];
                int frames = 0;
                switch (type) {
                    case 1:
                        frames = 6;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        frames = 12;
                        break;
                    default:
                        break;
                }
                // Enemies with no frame count listed, such as type 6, stay on frame 0.
                if (enemyFrame[i] < frames - 1) {
                    enemyFrame[i]++;
                } else {
                    enemyFrame[i] = 0;
                }
                // Turns when the right edge reaches enemyMaxX or the left edge reaches enemyMinX.
                if (enemyDir[i] == 1) {
                    if (enemyX[i] + enemyWidth[i] < enemyMaxX[i]) {
                        enemyFixedX[i] += enemySpeed[i];
                    } else {
                        enemyDir[i] = 0;
                    }
                } else if (enemyX[i] > enemyMinX[i]) {
                    enemyFixedX[i] -= enemySpeed[i];
                } else {
                    enemyDir[i] = 1;
                }
                enemyX[i] = enemyFixedX[i] >> 4;
                if (enemyMode[i] == 1) {
                    // dx runs from the enemy's centre to the player; facingPlayer requires dx's
                    // sign to match the heading.
                    int dx = playerX + playerHalfWidth - (enemyX[i] + enemyWidth[i] / 2);
                    int dy = playerY - enemyY[i];
                    boolean facingPlayer = enemyDir[i] == 0 ? dx < 0 : dx > 0;
                    switch (type) {
                        case 1: {
                            // Type 1 drops its held item onto a player up to 64 pixels to the side
                            // and up to 128 below. Out of range it stays in mode 1 and checks
                            // again next frame.
                            boolean inRange = facingPlayer && Math.abs(dx) < 64 && dy > 0 && dy < 128;
                            int handX = 20;
                            if (enemyDir[i] == 1) {
                                handX = 13;
                            }
                            if (inRange) {
                                int shot = spawnShot(enemyX[i] + handX, enemyY[i] + 19, 3, 1);
                                setShotImage(shot, resourceImages[enemyHeldImage[i]]);
                                shotDrift[shot] = (byte) (enemyDir[i] == 0 ? -4 : 4);
                                enemyDelay[i] = 60;
                                enemyHeldImage[i] = -1979;
                                enemyMode[i] = 0;
                            }
                            break;
                        }
                        case 2: {
                            // Types 2, 5 and 7 fire once sideways at a player level with them and
                            // up to 128 pixels ahead, then wait 30, 20 or 20 frames whether or not
                            // they fired.
                            boolean inRange = facingPlayer && Math.abs(dx) < 128
                                    && Math.abs(dy) < playerWidth + playerHalfWidth;
                            int offset = enemyWidth[i] / 2 * (enemyDir[i] == 0 ? -1 : 1);
                            enemyDelay[i] = 30;
                            enemyMode[i] = 0;
                            if (inRange) {
                                setShotImage(spawnShot(enemyX[i] + offset, enemyY[i] + 23, enemyDir[i], 1),
                                        resourceImages[36]);
                            }
                            break;
                        }
                        case 3: {
                            // Type 3 lowers itself toward its ground line while a player is below,
                            // speeding up to 8 a frame and slowing within 32 pixels of the line.
                            // Otherwise it climbs back at 2 or more a frame and patrols again.
                            boolean inRange = facingPlayer && Math.abs(dx) < 64 && dy > 0 && dy < 128;
                            if (inRange) {
                                int gap = enemyGroundY[i] - (enemyY[i] + enemyDropOffset[i]);
                                if (gap > 0) {
                                    if (gap > 32) {
                                        if (enemyVelY[i] < 8) {
                                            enemyVelY[i]++;
                                        }
                                    } else if (enemyVelY[i] > 1) {
                                        enemyVelY[i]--;
                                    }
                                    enemyDropOffset[i] += enemyVelY[i];
                                    enemyFrame[i] = 3;
                                }
                                break;
                            }
                            enemySpeed[i] = 32;
                            if (enemyDropOffset[i] > 0) {
                                if (enemyVelY[i] > 2) {
                                    enemyVelY[i]--;
                                }
                                enemyDropOffset[i] -= enemyVelY[i];
                                break;
                            }
                            enemyMode[i] = 0;
                            enemyVelY[i] = 0;
                            break;
                        }
                        case 5: {
                            boolean inRange = facingPlayer && Math.abs(dx) < 128
                                    && Math.abs(dy) < playerWidth + playerHalfWidth;
                            int offset = enemyWidth[i] / 2 * (enemyDir[i] == 0 ? -1 : 1);
                            enemyDelay[i] = 20;
                            enemyMode[i] = 0;
                            if (inRange) {
                                setShotImage(spawnShot(enemyX[i] + offset, enemyY[i] + 15, enemyDir[i], 1),
                                        resourceImages[36]);
                            }
                            break;
                        }
                        case 6: {
                            // Type 6 fires straight down at any player within 64 pixels sideways,
                            // without needing to face them.
                            boolean inRange = Math.abs(dx) < 64 && dy < 256;
                            enemyDelay[i] = (byte) (20 + randomPositive(10));
                            enemyMode[i] = 0;
                            if (inRange) {
                                setShotImage(spawnShot(enemyX[i] + 10, enemyY[i] + 23, 3, 1), resourceImages[36]);
                            }
                            break;
                        }
                        case 7: {
                            boolean inRange = facingPlayer && Math.abs(dx) < 128
                                    && Math.abs(dy) < playerWidth + playerHalfWidth;
                            int offset = enemyWidth[i] / 3 * (enemyDir[i] == 0 ? -1 : 1);
                            enemyDelay[i] = 20;
                            enemyMode[i] = 0;
                            if (inRange) {
                                setShotImage(spawnShot(enemyX[i] + offset, enemyY[i] + 27, enemyDir[i], 1),
                                        resourceImages[36]);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else if (enemyDelay[i] > 0) {
                    enemyDelay[i]--;
                    // With 30 frames left, a type 1 enemy picks one of the resource pictures 3, 1
                    // or 9 to hold and shows a burst at its hand.
                    if (enemyType[i] == 1 && enemyDelay[i] == 30) {
                        enemyHeldImage[i] = randomPositive(30) % 3;
                        switch (enemyHeldImage[i]) {
                            case 0:
                                enemyHeldImage[i] = 3;
                                break;
                            case 1:
                                enemyHeldImage[i] = 1;
                                break;
                            case 2:
                                enemyHeldImage[i] = 9;
                                break;
                            default:
                                break;
                        }
                        int handX = 20;
                        if (enemyDir[i] == 1) {
                            handX = 13;
                        }
                        spawnBurst(enemyX[i] + handX, enemyY[i] + 19, 15983453, 10);
                    }
                } else {
                    enemyMode[i] = 1;
                }
            }
        }
    }

    /**
     * Drops a random collectible, type 1..6, thrown out in the same way as spilled hearts.
     */
    private static void dropRandomItem(int x, int y) {
        int index = spawnItem(x, y, randomPositive(6) + 1);
        if (index == -1) {
            return;
        }
        itemVelX[index] = (byte) ((2 + randomPositive(2)) * 2 * (randomPositive(100) % 2 == 0 ? -1 : 1));
        itemVelY[index] = (byte) (-(randomPositive(3) + 2) * 4);
        itemFalling[index] = 1;
    }

    private static void checkEnemyContact(int x, int y) {
        for (int i = enemyFixedX.length - 1; i >= 0; i--) {
            // The player's hit box is tested against the enemy's box, including a type 3 enemy's
            // drop offset.
            int dx = x - enemyX[i] - hitHalfWidth;
            int dy = y - (enemyY[i] + enemyDropOffset[i]);
            if (enemyFixedX[i] != -1979 && enemyMode[i] != 2 && dx >= -hitWidth && dx <= enemyWidth[i] && dy >= 0
                    && dy <= enemyHeight[i] + stompMargin) {
                // Touching the top half while out of water is a stomp: the player bounces and may
                // knock out an item, but the enemy takes no damage. Any other contact hurts.
                if (!inWater && dy < enemyHeight[i] / 2) {
                    // stomped from above
                    velY = -160;
                    if (enemyDrops[i] > 0) {
                        enemyDrops[i]--;
                        dropRandomItem(enemyX[i] + enemyWidth[i] / 2, enemyY[i] + enemyHeight[i] / 2);
                    }
                } else {
                    if (!inWater) {
                        velY = -160;
                    }
                    hit();
                }
            }
        }
    }

    private static int findDoor(int x, int y) {
        for (int i = 0; i < 10; i++) {
            // A door is a marker whose level is 10 or more, within 32 pixels of the player on both
            // axes.
            if (markerLevel[i] >= 10 && Math.abs(markerX[i] - x) <= 32 && Math.abs(markerY[i] - y) <= 32) {
                return i;
            }
        }
        return -1;
    }

    private static void paintEnemies(Graphics g) {
        g.setColor(16711680);
        for (int i = enemyFixedX.length - 1; i >= 0; i--) {
            if (enemyFixedX[i] != -1979) {
                int x = enemyX[i];
                int y = enemyY[i];
                if (enemyDropOffset[i] > 0) {
                    y += enemyDropOffset[i];
                }
                if (isVisible(x, y, enemyWidth[i], enemyHeight[i])) {
                    int screenX = x - cameraX;
                    int screenY = y - cameraY;
                    if (enemyDir[i] == 1) {
                        enemySprites[i].setTransform(Sprite.TRANS_NONE);
                    } else {
                        enemySprites[i].setTransform(Sprite.TRANS_MIRROR);
                    }
                    if (enemyHeldImage[i] != -1979) {
                        // An enemy holding something bobs by |frame - 3| pixels, and the held
                        // picture is drawn at its hand.
                        screenY += Math.abs(enemyFrame[i] - 3);
                    }
                    enemySprites[i].setFrame(enemyFrame[i] / 3);
                    enemySprites[i].setPosition(screenX, screenY);
                    enemySprites[i].paint(g);
                    if (enemyHeldImage[i] != -1979) {
                        int handX = 20;
                        if (enemyDir[i] == 1) {
                            handX = 13;
                        }
                        g.drawImage(resourceImages[enemyHeldImage[i]], screenX + handX, screenY + 19,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
        if (markerBob < 6) {
            markerBob++;
        } else {
            markerBob = -6;
        }
        // Door icons float 64 to 70 pixels above their markers, bobbing.
        int lift = 64 + Math.abs(markerBob);
        for (int i = markerX.length - 1; i >= 0; i--) {
            if (markerX[i] != -1979 && markerLevel[i] >= 10) {
                g.drawImage(resourceImages[30], markerX[i] - cameraX, markerY[i] - cameraY - lift,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    // Shot directions: 0 left, 1 right, 2 up, 3 down. Owner 0 is the player, 1 an enemy.
    private static int spawnShot(int x, int y, int direction, int owner) {
        for (int i = shotFixedX.length - 1; i >= 0; i--) {
            if (shotFixedX[i] != -1979) {
                continue;
            }
            // Shot positions are kept in quarter pixels so slow drift still moves them.
            shotFixedX[i] = x << 2;
            shotFixedY[i] = y << 2;
            shotX[i] = x;
            shotY[i] = y;
            shotSpeed[i] = 24;
            shotDrift[i] = 0;
            shotDir[i] = (byte) direction;
            shotOwner[i] = (byte) owner;
            shotLife[i] = 30;
            shotImages[i] = null;
            return i;
        }
        return -1;
    }

    private static void setShotImage(int index, Image image) {
        shotImages[index] = image;
        shotWidth[index] = (byte) image.getWidth();
        shotHeight[index] = (byte) image.getHeight();
    }

    private static void updateShots() {
        shots: for (int i = shotFixedX.length - 1; i >= 0; i--) {
            if (shotFixedX[i] != -1979) {
                shotLife[i]--;
                if (shotDir[i] == 2) {
                    shotFixedY[i] -= shotSpeed[i];
                }
                if (shotDir[i] == 3) {
                    shotFixedY[i] += shotSpeed[i];
                }
                if (shotDir[i] == 0) {
                    shotFixedX[i] -= shotSpeed[i];
                }
                if (shotDir[i] == 1) {
                    shotFixedX[i] += shotSpeed[i];
                }
                shotFixedX[i] += shotDrift[i];
                shotX[i] = shotFixedX[i] >> 2;
                shotY[i] = shotFixedY[i] >> 2;
                byte owner = shotOwner[i];
                boolean expired = false;
                byte tile = getTile(shotX[i] / 32, shotY[i] / 32);
                // Solid cells stop shots. Platform cells stop them only in their top 8 pixels.
                // Water slows a shot once, from 24 to 8, with a splash; in open air the shot
                // expires when its life runs out.
                if (tile != 1 && (tile != 2 || shotY[i] % 32 > 8)) {
                    if (tile == 3) {
                        if (shotSpeed[i] == 24) {
                            shotSpeed[i] /= 3;
                            spawnSplash(shotX[i], shotY[i], 10);
                        }
                    } else if (shotLife[i] == 0) {
                        expired = true;
                    }
                } else {
                    expired = true;
                }
                if (expired) {
                    spawnBurst(shotX[i], shotY[i], 13430270, 10);
                    shotFixedX[i] = -1979;
                } else {
                    if (owner == 0) {
                        // A player shot hits the first live enemy whose box holds the shot's
                        // point: it takes 10 health, and points are scored on every hit, not only
                        // the kill.
                        for (int e = enemyFixedX.length - 1; e >= 0; e--) {
                            int dy = shotY[i] - (enemyY[e] + enemyDropOffset[e]);
                            int dx = shotX[i] - enemyX[e];
                            if (enemyFixedX[e] == -1979 || enemyMode[e] == 2 || dy < 0 || dy > enemyHeight[e] || dx < 0
                                    || dx > enemyWidth[e]) {
                                continue;
                            }
                            enemyHealth[e] -= 10;
                            byte points = enemyPointsFor(enemyType[e]);
                            addScore(points);
                            addScoreText(shotX[i], shotY[i], points);
                            if (enemyHealth[e] <= 0) {
                                enemiesKilled[enemyType[e]]++;
                                enemyMode[e] = 2;
                                enemyVelY[e] = -10;
                                // A killed enemy is knocked the way the shot was travelling, at 48
                                // sixteenths, which is 3 pixels a frame.
                                enemySpeed[e] = (byte) (48 * (shotDir[i] == 0 ? -1 : 1));
                            }
                            spawnBurst(shotX[i], shotY[i], 13430270, 10);
                            shotFixedX[i] = -1979;
                            // The shot is gone, so the remaining checks for it are skipped.
                            continue shots;
                        }
                    }
                    int dy = playerY - shotY[i];
                    // An enemy shot hurts when its point falls inside the player's hit box.
                    if (owner == 1 && dy >= 0 && dy <= hitHeight
                            && Math.abs(shotX[i] - playerX) <= hitHalfWidth) {
                        hit();
                        spawnBurst(shotX[i], shotY[i], 13430270, 10);
                        shotFixedX[i] = -1979;
                    }
                }
            }
        }
    }

    private static void paintShots(Graphics g) {
        g.setColor(16777215);
        for (int i = shotFixedX.length - 1; i >= 0; i--) {
            if (shotFixedX[i] != -1979) {
                byte width = shotWidth[i];
                byte height = shotHeight[i];
                int x = shotX[i];
                int y = shotY[i];
                if (isVisible(x - width / 2, y - height / 2, width, height)) {
                    g.drawImage(shotImages[i], x - cameraX, y - cameraY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Item types 1..7 map to the odd resources 27..39; heart and extra life reuse the HUD icons 41
     * and 43.
     */
    private static Image itemImage(int type) {
        switch (type) {
            case 1:
                return resourceImages[27];
            case 2:
                return resourceImages[29];
            case 3:
                return resourceImages[31];
            case 4:
                return resourceImages[33];
            case 5:
                return resourceImages[35];
            case 6:
                return resourceImages[37];
            case 7:
                return resourceImages[39];
            case 8:
                return resourceImages[41];
            case 9:
                return resourceImages[43];
            case 10:
                return resourceImages[32];
            default:
                return null;
        }
    }

    private static void updateItemImage(int index) {
        if (itemX[index] == -1979) {
            return;
        }
        itemImages[index] = itemImage(itemType[index]);
        itemWidth[index] = (byte) itemImages[index].getWidth();
        itemHeight[index] = (byte) itemImages[index].getHeight();
    }

    // Item types 1..7 are collectibles, 8 a heart, 9 an extra life, 10 the key item.
    private static int spawnItem(int x, int y, int type) {
        // Searches from the highest slot down; returns -1 when every slot is in use. Spawned
        // collectibles count toward itemsTotal, including those dropped by enemies.
        for (int i = itemX.length - 1; i >= 0; i--) {
            if (itemX[i] != -1979) {
                continue;
            }
            itemX[i] = x;
            itemY[i] = y;
            itemVelX[i] = 0;
            itemVelY[i] = 0;
            itemType[i] = (byte) type;
            itemFalling[i] = 0;
            itemLife[i] = -1979;
            itemBob[i] = randomByte(6);
            updateItemImage(i);
            if (type == 10) {
                keyItemPresent = true;
            }
            if (type < 8) {
                itemsTotal[type]++;
            }
            return i;
        }
        return -1;
    }

    private static void writeItems(DataOutputStream out) {
        try {
            for (int i = 0; i < 100; i++) {
                out.writeInt(itemX[i]);
                out.writeInt(itemY[i]);
                out.writeByte(itemVelX[i]);
                out.writeByte(itemVelY[i]);
                out.writeInt(itemLife[i]);
                out.writeByte(itemFalling[i]);
                out.writeByte(itemType[i]);
                out.writeByte(itemBob[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * keyItemPresent is rebuilt from the loaded slots.
     */
    private static void readItems(DataInputStream in) {
        keyItemPresent = false;
        try {
            for (int i = 0; i < 100; i++) {
                itemX[i] = in.readInt();
                itemY[i] = in.readInt();
                itemVelX[i] = in.readByte();
                itemVelY[i] = in.readByte();
                itemLife[i] = in.readInt();
                itemFalling[i] = in.readByte();
                itemType[i] = in.readByte();
                itemBob[i] = in.readByte();
                updateItemImage(i);
                keyItemPresent |= itemX[i] != -1979 && itemType[i] == 10;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Frees the item slots listed in takenItems.
     */
    private static void removeTakenItems() {
        for (int i = takenItems.length - 1; i >= 0; i--) {
            if (takenItems[i] != -1979) {
                itemX[takenItems[i]] = -1979;
            }
        }
    }

    private static void spawnSparkles(int x, int y, int color, int count) {
        for (int i = count - 1; i >= 0; i--) {
            // Sparkles drift at up to 1 pixel a frame and speed up in the direction they started.
            int vx = randomInt(3) * 5;
            int vy = randomInt(3) * 5;
            spawnParticle(x, y, vx, vy, vx <= 0 ? -1 : 1, vy <= 0 ? -1 : 1, 1 + randomPositive(2), color);
        }
    }

    private void updateItems() {
        for (int i = itemX.length - 1; i >= 0; i--) {
            if (itemX[i] != -1979) {
                if (itemLife[i] != -1979) {
                    itemLife[i]--;
                    if (itemLife[i] <= 0) {
                        itemX[i] = -1979;
                        continue;
                    }
                }
                if (itemFalling[i] == 1) {
                    int nextX = itemX[i] + itemVelX[i];
                    int nextY = itemY[i] + itemVelY[i];
                    byte sideTile = getTile(nextX / 32, itemY[i] / 32);
                    byte belowTile = getTile(itemX[i] / 32, nextY / 32);
                    // A falling item lands on solid ground, or on a platform's top 8 pixels, while
                    // moving down; above the top of the map it bounces instead.
                    if (belowTile == 1 && itemVelY[i] > 0
                            || belowTile == 2 && nextY % 32 <= 8 && itemVelY[i] > 0) {
                        if (nextY < 0) {
                            itemVelY[i] = (byte) -itemVelY[i];
                        } else {
                            itemFalling[i] = 0;
                        }
                    } else {
                        // Gravity adds 1 a frame up to 15; a wall stops sideways motion, and
                        // otherwise the item leaves a sparkle trail.
                        if (itemVelY[i] < 15) {
                            itemVelY[i]++;
                        }
                        itemY[i] = nextY;
                        if (sideTile == 1) {
                            itemVelX[i] = 0;
                        } else {
                            itemX[i] = nextX;
                            if (itemX[i] < 0) {
                                itemX[i] = 0;
                            }
                            spawnSparkles(nextX, nextY, 16777215, 3);
                        }
                    }
                } else {
                    if (itemBob[i] < 6) {
                        itemBob[i]++;
                    } else {
                        itemBob[i] = -6;
                    }
                    int dy = playerY - itemY[i];
                    // Picked up when the item is within the player's height above the feet and
                    // within its own width sideways.
                    if (health > 0 && dy >= 0 && dy <= playerHeight && Math.abs(itemX[i] - playerX) <= itemWidth[i]) {
                        if (itemType[i] == 8) {
                            heartCount++;
                            if (heartCount == 3) {
                                gainHealth();
                            }
                            spawnBurst(itemX[i], itemY[i], 15983453, 10);
                            itemX[i] = -1979;
                            // A heart or extra life ends this pass over the items, so lower slots
                            // wait until the next frame.
                            return;
                        }
                        if (itemType[i] == 9) {
                            lives++;
                            spawnBurst(itemX[i], itemY[i], 15983453, 10);
                            itemX[i] = -1979;
                            // Recorded so the same extra life is removed again if the level is
                            // rebuilt after a lost life.
                            addUnique(takenItems, i);
                            return;
                        }
                        if (itemType[i] == 10) {
                            keyItemPresent = false;
                        }
                        // Points are ten times the item type.
                        int points = itemType[i] * 10;
                        addScore(points);
                        if (itemType[i] < 8) {
                            itemsCollected[itemType[i]]++;
                        }
                        addScoreText(itemX[i], itemY[i], points);
                        spawnBurst(itemX[i], itemY[i], 15983453, 10);
                        itemX[i] = -1979;
                    }
                }
            }
        }
    }

    private static void paintItems(Graphics g) {
        for (int i = itemX.length - 1; i >= 0; i--) {
            int life = itemLife[i];
            // Items with a lifetime blink during their last 20 frames by skipping odd counts.
            if (itemX[i] != -1979 && (life == -1979 || life >= 20 || life % 2 != 1)) {
                int bob = Math.abs(itemBob[i]);
                int x = itemX[i];
                int y = itemY[i] + bob;
                if (isVisible(x, y, itemWidth[i], itemHeight[i])) {
                    g.drawImage(itemImages[i], x - cameraX, y - cameraY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    // Object types: 0 breakable block, 1 explosive, 2 floating hazard, 3..5 spikes, 6 sign, 7 level exit.
    private static int spawnObject(int x, int y, int type, int energy) {
        // An energy of 0 from the level file means the default of 30.
        if (energy == 0) {
            energy = 30;
        }
        for (int i = objectX.length - 1; i >= 0; i--) {
            if (objectX[i] != -1979) {
                continue;
            }
            objectX[i] = x;
            objectY[i] = y;
            objectType[i] = (byte) type;
            objectEnergy[i] = (byte) energy;
            objectState[i] = 0;
            switch (type) {
                case 0:
                    objectSprites[i] = sprites[46];
                    break;
                case 1:
                    objectSprites[i] = sprites[47];
                    break;
                case 2:
                    objectSprites[i] = sprites[45];
                    objectState[i] = (byte) randomInt(12);
                    break;
                case 3:
                    objectSprites[i] = sprites[44];
                    break;
                case 4:
                    objectSprites[i] = sprites[42];
                    break;
                case 5:
                    objectSprites[i] = sprites[40];
                    break;
                case 6:
                    objectSprites[i] = sprites[18];
                    break;
                case 7:
                    objectSprites[i] = sprites[34];
                    break;
                default:
                    break;
            }
            objectWidth[i] = (byte) objectSprites[i].getWidth();
            objectHeight[i] = (byte) objectSprites[i].getHeight();
            return i;
        }
        return -1;
    }

    /**
     * Fixed layout: 80 object slots, then the read-sign list in reverse order.
     */
    private static void writeObjects(DataOutputStream out) {
        try {
            for (int i = 0; i < 80; i++) {
                out.writeInt(objectX[i]);
                out.writeInt(objectY[i]);
                out.writeByte(objectType[i]);
                out.writeByte(objectState[i]);
                out.writeByte(objectEnergy[i]);
            }
            for (int i = readSigns.length - 1; i >= 0; i--) {
                out.writeShort(readSigns[i]);
            }
        } catch (Exception e) {
        }
    }

    private static void readObjects(DataInputStream in) {
        try {
            for (int i = 0; i < 80; i++) {
                objectX[i] = in.readInt();
                objectY[i] = in.readInt();
                objectType[i] = in.readByte();
                objectState[i] = in.readByte();
                objectEnergy[i] = in.readByte();
            }
            for (int i = readSigns.length - 1; i >= 0; i--) {
                readSigns[i] = in.readShort();
            }
        } catch (Exception e) {
        }
    }

    // Returns true when the player stands on a solid object.
    private boolean checkObjects(int x, int y) {
        touchedSign = -1979;
        for (int i = objectX.length - 1; i >= 0; i--) {
            // Overlap test between the player's hit box and the object shifted by its bob; the
            // object must still have energy.
            int dx = x - objectX[i] + hitHalfWidth;
            int dy = y - (objectY[i] + Math.abs(objectState[i]));
            if (objectX[i] != -1979 && objectEnergy[i] > 0 && dx >= 0 && dx <= objectWidth[i] + hitHalfWidth && dy >= 0
                    && dy <= objectHeight[i] + hitHeight) {
                switch (objectType[i]) {
                    case 0:
                        // A breakable block holds up a player on its top half and loses 2 energy
                        // per call, so an energy of 30 lasts 15 calls.
                        if (dy < objectHeight[i] / 2 && objectEnergy[i] > 0) {
                            objectEnergy[i] -= 2;
                            return true;
                        }
                        break;
                    case 1:
                        if (invulnTimer > 0) {
                            break;
                        }
                        // The explosive bursts: the sprite becomes the blast strip, shifted to
                        // centre on it, and the energy drops to 0 to start its removal countdown.
                        spawnFountain(objectX[i] + 9, objectY[i], 16777215, 40);
                        objectX[i] -= 11;
                        objectY[i] -= 31;
                        objectSprites[i] = sprites[26];
                        objectEnergy[i] = 0;
                        hurtPlayer(5);
                        return false;
                    case 2:
                        if (invulnTimer > 0) {
                            break;
                        }
                        hit();
                        return false;
                    case 3:
                    case 4:
                    case 5:
                        if (invulnTimer > 0) {
                            break;
                        }
                        // Spikes bounce the player up; 100 energy marks a 5-damage spike.
                        velY = -160;
                        hurtPlayer(objectEnergy[i] == 100 ? 5 : 1);
                        break;
                    case 6:
                        touchedSign = i;
                        // A sign opens its text by itself only the first time it is touched while
                        // standing; after that, pressing down opens it.
                        if (objectState[i] == 0 && onGround) {
                            if (contains(readSigns, i)) {
                                objectState[i] = 1;
                                break;
                            }
                            addUnique(readSigns, i);
                            objectState[i] = 1;
                            loadMessage("/" + objectMessage[i] + ".d", 192);
                            messageOpen = true;
                        }
                        break;
                    case 7:
                        // While the key item exists the exit shows a message once and does not
                        // count down.
                        if (keyItemPresent) {
                            if (objectState[i] == 0) {
                                objectState[i] = 1;
                                loadMessage("/11.d", 192);
                                messageOpen = true;
                            }
                            return false;
                        }
                        if (exitCountdown > 0) {
                            exitCountdown--;
                        }
                        return false;
                    default:
                        break;
                }
            }
        }
        // Reached only when no exit returned early, so leaving the exit restarts its countdown.
        exitCountdown = 10;
        return false;
    }

    private static void updateObjects() {
        for (int i = objectX.length - 1; i >= 0; i--) {
            if (objectX[i] != -1979) {
                int limit = 0;
                switch (objectType[i]) {
                    case 0:
                        limit = -5;
                        break;
                    case 1:
                        limit = -11;
                        break;
                    case 2:
                        // Floating hazards bob between -12 and 12.
                        if (objectState[i] < 12) {
                            objectState[i]++;
                            break;
                        }
                        objectState[i] = -12;
                        break;
                    default:
                        break;
                }
                // Depleted objects count down to their type's limit and then vanish: a block from
                // 0 to -5, and a blast from 0 to -11.
                if (objectEnergy[i] <= 0) {
                    if (objectEnergy[i] > limit) {
                        objectEnergy[i]--;
                    } else {
                        objectX[i] = -1979;
                    }
                }
            }
        }
    }

    private static void paintObjects(Graphics g) {
        for (int i = objectX.length - 1; i >= 0; i--) {
            if (objectX[i] != -1979) {
                int bob = Math.abs(objectState[i]);
                int x = objectX[i];
                int y = objectY[i] + bob;
                if (isVisible(x, y, objectWidth[i], objectHeight[i])) {
                    objectSprites[i].setPosition(x - cameraX, y - cameraY);
                    if (objectType[i] == 0) {
                        int frame = 0;
                        if (objectEnergy[i] <= 0) {
                            // Blocks show crumbling frames |energy / 2|, giving 0..2; blasts use
                            // |energy / 3|, giving 0..3.
                            frame = Math.abs(objectEnergy[i] / 2);
                        }
                        objectSprites[i].setFrame(frame);
                    } else if (objectType[i] == 1) {
                        int frame = 0;
                        if (objectEnergy[i] <= 0) {
                            frame = Math.abs(objectEnergy[i] / 3);
                        }
                        objectSprites[i].setFrame(frame);
                    }
                    objectSprites[i].paint(g);
                }
            }
        }
    }

    private static void clearScoreTexts() {
        clearSlots(scoreTextX);
    }

    /**
     * Skips the text when all 20 slots are in use.
     */
    private static void addScoreText(int x, int y, int value) {
        for (int i = scoreTextX.length - 1; i >= 0; i--) {
            if (scoreTextX[i] == -1979) {
                scoreTextX[i] = x;
                scoreTextY[i] = y;
                scoreTextValue[i] = value;
                scoreTextLife[i] = 10;
                return;
            }
        }
    }

    private void paintScoreTexts(Graphics g) {
        for (int i = scoreTextX.length - 1; i >= 0; i--) {
            if (scoreTextX[i] != -1979) {
                int x = scoreTextX[i] - cameraX;
                int y = scoreTextY[i] - cameraY;
                textBuffer.setLength(0);
                textBuffer.append(scoreTextValue[i]);
                drawDigits(textBuffer.toString(), x, y, g);
                // Moving and expiring happen while painting, so the texts advance with each paint.
                scoreTextY[i] -= 2;
                scoreTextLife[i]--;
                if (scoreTextLife[i] <= 0) {
                    scoreTextX[i] = -1979;
                }
            }
        }
    }

    /**
     * Frees every particle and drops the picture references left by the splash breakup.
     */
    private static void clearParticles() {
        clearSlots(particleX);
        clearObjects(particleImages);
    }

    // Velocities are in 1/10 pixel per frame.
    private static int spawnParticle(int x, int y, int velX, int velY, int accX, int accY, int size, int color) {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] == -1979) {
                particleX[i] = x;
                particleY[i] = y;
                particleVelX[i] = velX;
                particleVelY[i] = velY;
                particleAccX[i] = accX;
                particleAccY[i] = accY;
                particleSize[i] = size;
                particleColor[i] = color;
                // Random life of 5..9 frames; callers may replace it.
                particleLife[i] = 5 + randomPositive(5);
                particleImages[i] = null;
                return i;
            }
        }
        return -1;
    }

    private static void updateParticles() {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] != -1979) {
                if (particleLife[i] <= 0) {
                    particleX[i] = -1979;
                } else {
                    particleLife[i]--;
                    // Position moves by a tenth of the velocity, then the acceleration changes the
                    // velocity.
                    particleX[i] += particleVelX[i] / 10;
                    particleY[i] += particleVelY[i] / 10;
                    particleVelX[i] += particleAccX[i];
                    particleVelY[i] += particleAccY[i];
                }
            }
        }
    }

    private static void paintParticles(Graphics g) {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] != -1979) {
                int half = particleSize[i] / 2;
                int y = particleY[i] - cameraY;
                if (particleImages[i] != null) {
                    // Picture particles are centred half a size to the right and below their
                    // position; square particles are centred on it.
                    g.drawImage(particleImages[i], particleX[i] + half - cameraX, y + half,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(particleColor[i]);
                    g.fillRect(particleX[i] - half - cameraX, y - half, particleSize[i], particleSize[i]);
                }
            }
        }
    }

    private static int countParticles() {
        return countUsed(particleX);
    }

    private static void spawnBurst(int x, int y, int color, int count) {
        for (int i = count - 1; i >= 0; i--) {
            // Velocity -24..24 in steps of 8 on each axis, with acceleration in the same
            // direction, so the burst spreads faster as it goes.
            int vx = randomInt(4) * 8;
            int vy = randomInt(4) * 8;
            spawnParticle(x, y, vx, vy, vx <= 0 ? -1 : 1, vy <= 0 ? -1 : 1, 2 + randomPositive(3), color);
        }
    }

    private static void spawnFountain(int x, int y, int color, int count) {
        for (int i = count - 1; i >= 0; i--) {
            int vx = randomInt(4) * 8;
            // Launches particles upward at 32 to 96 tenths a frame with gravity of 10, living
            // 15..19 frames.
            int index = spawnParticle(x, y, vx, -((randomInt(3) + 4) * 16), vx == 0 ? -1 : 0, 10,
                    2 + randomPositive(3), color);
            if (index != -1) {
                particleLife[index] = 15 + randomPositive(5);
            }
        }
    }

    private static void spawnSplash(int x, int y, int count) {
        for (int i = count - 1; i >= 0; i--) {
            // Spray rises from up to 15 pixels above the point, with sideways speed growing with
            // height, and falls back.
            int spread = randomInt(5);
            int rise = randomPositive(16);
            int index = spawnParticle(x, y - rise, spread * (rise / 4), -80, spread <= 0 ? -1 : 1, 10,
                    2 + randomPositive(3), 4826603);
            if (index != -1) {
                particleLife[index] = 15 + randomPositive(5);
            }
        }
    }

    private static void initSnow() {
        clearSlots(flakeX);
        // Scatters 150 flakes over the whole map, falling at 1 or 2 pixels a frame.
        for (int i = 149; i >= 0; i--) {
            spawnFlake(randomPositive(mapPixelW), randomPositive(mapPixelH), 0, (randomPositive(2) + 1) * 10, 2,
                    16777215);
        }
    }

    private static int spawnFlake(int x, int y, int velX, int velY, int size, int color) {
        for (int i = flakeX.length - 1; i >= 0; i--) {
            if (flakeX[i] == -1979) {
                flakeX[i] = x;
                flakeY[i] = y;
                flakeVelX[i] = velX;
                flakeVelY[i] = velY;
                flakeSize[i] = size;
                flakeColor[i] = color;
                return i;
            }
        }
        return -1;
    }

    private static void updateSnow() {
        for (int i = flakeX.length - 1; i >= 0; i--) {
            if (flakeX[i] != -1979) {
                flakeX[i] += flakeVelX[i] / 10;
                flakeY[i] += flakeVelY[i] / 10;
                // A flake restarts at the map top when it passes the bottom or enters any
                // non-empty cell.
                if (flakeY[i] > mapPixelH) {
                    flakeY[i] = 0;
                } else if (getTile(flakeX[i] / 32, flakeY[i] / 32) != 0) {
                    flakeY[i] = 0;
                }
            }
        }
    }

    private static void paintSnow(Graphics g) {
        for (int i = flakeX.length - 1; i >= 0; i--) {
            if (flakeX[i] != -1979) {
                int half = flakeSize[i] / 2;
                g.setColor(flakeColor[i]);
                g.fillRect(flakeX[i] - half - cameraX, flakeY[i] - half - cameraY, flakeSize[i], flakeSize[i]);
            }
        }
    }

    /**
     * Fills 14 pairs and shuffles them by swapping each card with a random position. The rules
     * text opens first, which holds the timer until it is closed.
     */
    private void startMemoryGame() {
        screenState = 20;
        puzzleCursor = 0;
        puzzleDone = false;
        timeLeft = maxTime();
        for (int i = 0; i < 14; i++) {
            puzzleCards[i] = i;
            puzzleCards[i + 14] = i;
        }
        int count = puzzleCards.length;
        for (int i = 0; i < count; i++) {
            swap(puzzleCards, i, randomPositive(count));
        }
        cameraX = 0;
        cameraY = 0;
        clearScoreTexts();
        clearParticles();
        loadMessage("/mg1.d", 192);
        messageOpen = true;
    }

    private static void writeMemoryGame(DataOutputStream out) throws IOException {
        out.writeInt(timeLeft);
        out.writeInt(puzzleCursor);
        out.writeInt(firstPick);
        out.writeInt(secondPick);
        for (int i = puzzleCards.length - 1; i >= 0; i--) {
            out.writeInt(puzzleCards[i]);
        }
    }

    private static void readMemoryGame(DataInputStream in) throws IOException {
        timeLeft = in.readInt();
        puzzleCursor = in.readInt();
        firstPick = in.readInt();
        secondPick = in.readInt();
        for (int i = puzzleCards.length - 1; i >= 0; i--) {
            puzzleCards[i] = in.readInt();
        }
    }

    private static void updateMemoryGame() {
        // The game ends once every card is matched and the bursts have died away, or when time
        // runs out. The timer is held while the text is open.
        puzzleDone = memoryCleared();
        updateParticles();
        puzzleDone = puzzleDone && countParticles() == 0;
        if (!puzzleDone && !messageOpen) {
            if (timeLeft > 0) {
                timeLeft -= 40;
                return;
            }
            puzzleDone = true;
        }
    }

    private static boolean memoryCleared() {
        for (int i = puzzleCards.length - 1; i >= 0; i--) {
            if (puzzleCards[i] != -1979) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moving past either end of the grid wraps to the other end: left from 0 reaches 27, and up
     * from 1 reaches 25 in the same column.
     */
    private static void cursorLeft() {
        puzzleCursor--;
        if (puzzleCursor < 0) {
            puzzleCursor = puzzleSize + puzzleCursor;
        }
    }

    private static void cursorRight() {
        puzzleCursor++;
        if (puzzleCursor >= puzzleSize) {
            puzzleCursor -= puzzleSize;
        }
    }

    private static void cursorUp() {
        puzzleCursor -= 4;
        if (puzzleCursor < 0) {
            puzzleCursor = puzzleSize + puzzleCursor;
        }
    }

    private static void cursorDown() {
        puzzleCursor += 4;
        if (puzzleCursor >= puzzleSize) {
            puzzleCursor -= puzzleSize;
        }
    }

    private void handleMemoryKey(int keyCode) {
        if (screenState != 20) {
            return;
        }
        // Paging works as in the level text; fire closes the rules.
        if (messageOpen) {
            if (keyCode == KEY_NUM8 || currentGameAction == DOWN) {
                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                    refresh();
                    return;
                }
            } else if (keyCode == KEY_NUM2 || currentGameAction == UP) {
                if (pageIndex > 0) {
                    pageIndex--;
                    refresh();
                    return;
                }
            } else if (keyCode == KEY_NUM5 || currentGameAction == FIRE) {
                messageOpen = false;
            }
            return;
        }
        if (puzzleDone) {
            if (keyCode == KEY_NUM5 || currentGameAction == FIRE) {
                endMiniGame();
            }
            return;
        }
        if (memoryCleared()) {
            return;
        }
        if (keyCode == KEY_NUM8 || currentGameAction == DOWN) {
            cursorDown();
        } else if (keyCode == KEY_NUM2 || currentGameAction == UP) {
            cursorUp();
        } else if (keyCode == KEY_NUM4 || currentGameAction == LEFT) {
            cursorLeft();
        } else if (keyCode == KEY_NUM6 || currentGameAction == RIGHT) {
            cursorRight();
        } else if (keyCode == KEY_NUM5 || currentGameAction == FIRE) {
            // Matched cards cannot be picked.
            if (puzzleCards[puzzleCursor] == -1979) {
                return;
            }
            // The first and second fire presses reveal two different cards; the third compares
            // them and hides them again, so both stay visible until then.
            if (firstPick == -1979) {
                firstPick = puzzleCursor;
            } else if (secondPick == -1979) {
                if (puzzleCursor == firstPick) {
                    return;
                }
                secondPick = puzzleCursor;
            } else {
                // A match removes both cards, scores 20 and adds 5 seconds, up to the limit.
                if (puzzleCards[firstPick] == puzzleCards[secondPick]) {
                    puzzleCards[firstPick] = -1979;
                    puzzleCards[secondPick] = -1979;
                    addScore(20);
                    spawnBurst(firstPick % 4 * 20 + 10 + gridLeft, firstPick / 4 * 20 + 10 + gridTop, 15983453, 20);
                    int x = secondPick % 4 * 20 + 10 + gridLeft;
                    int y = secondPick / 4 * 20 + 10 + gridTop;
                    spawnBurst(x, y, 15983453, 20);
                    addScoreText(x, y, 20);
                    timeLeft += 5000;
                    if (timeLeft > maxTime()) {
                        timeLeft = maxTime();
                    }
                    flashTimer = 6;
                    if (memoryCleared()) {
                        puzzleCursor = -1979;
                    }
                }
                firstPick = -1979;
                secondPick = -1979;
            }
        }
        // Soft keys save the mini-game to "B" and go to the menu.
        if (!softLeftPressed && !softRightPressed) {
            return;
        }
        fadeOut();
        saveGame("B");
        showMainMenu();
    }

    private void paintMemoryGame(Graphics g) {
        g.setColor(47871);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0);
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 7; row++) {
                int x = gridLeft + col * cellSize;
                int y = gridTop + row * cellSize;
                int index = row * 4 + col;
                if (puzzleCards[index] != -1979) {
                    // Face-down cards use resource picture 22; the two picked cards show their
                    // pair frame.
                    if (index != firstPick && index != secondPick) {
                        g.drawImage(resourceImages[22], x, y, Graphics.LEFT | Graphics.TOP);
                    } else {
                        sprites[28].setFrame(puzzleCards[index]);
                        sprites[28].setPosition(x, y);
                        sprites[28].paint(g);
                    }
                }
                if (index == puzzleCursor) {
                    g.setColor(14703267);
                    g.drawRect(x - 1, y - 1, 21, 21);
                    g.drawRect(x, y, 19, 19);
                    g.setColor(0);
                }
            }
        }
        paintTimeBar(g);
        paintScore(g, 6);
        g.setClip(0, 0, 240, 320);
        paintParticles(g);
        paintScoreTexts(g);
        if (messageOpen) {
            paintMessage(g);
        }
        if (puzzleDone || messageOpen) {
            g.setClip(0, 0, 240, 320);
            paintContinueHint(g, 120, 320 - arrowHeight - 2);
        }
    }

    // Mine cells: 20 covered, 10 mine, 0..8 opened with the adjacent mine count, +100 flagged.
    private void startMineGame() {
        // Resets the timer, cursor and counters and starts with every cell covered.
        screenState = 21;
        mineDone = false;
        timeLeft = maxTime();
        mineCursor = 0;
        minesOpened = 0;
        minesRevealed = false;
        revealTick = 0;
        for (int i = mineCellCount - 1; i >= 0; i--) {
            mineCells[i] = 20;
        }
        // One cell in five is a mine: 49 / 5 gives 9 mines.
        int mines = mineCellCount / 5;
        for (int i = 0; i < mines; i++) {
            mineCells[i] = 10;
        }
        // Two shuffle passes mix the mines through the grid.
        for (int i = mineCells.length - 1; i >= 0; i--) {
            swap(mineCells, i, randomPositive(mineCells.length));
        }
        for (int i = mineCells.length - 1; i >= 0; i--) {
            swap(mineCells, i, randomPositive(mineCells.length));
        }
        cameraX = 0;
        cameraY = 0;
        clearScoreTexts();
        clearParticles();
        mineTileSprite = createSprite(resourceImages[2], 8, 4);
        loadMessage("/mg2.d", 192);
        messageOpen = true;
    }

    private static void writeMineGame(DataOutputStream out) throws IOException {
        out.writeInt(timeLeft);
        for (int i = mineCells.length - 1; i >= 0; i--) {
            out.writeInt(mineCells[i]);
        }
        out.writeInt(mineCursor);
        out.writeInt(minesOpened);
        out.writeBoolean(minesRevealed);
        out.writeInt(revealTick);
    }

    private static void readMineGame(DataInputStream in) throws IOException {
        timeLeft = in.readInt();
        for (int i = mineCells.length - 1; i >= 0; i--) {
            mineCells[i] = in.readInt();
        }
        mineCursor = in.readInt();
        minesOpened = in.readInt();
        minesRevealed = in.readBoolean();
        revealTick = in.readInt();
    }

    private static int countAdjacentMines(int cell) {
        int count = 0;
        // Neighbours outside the 7 by 7 grid are skipped; flagged mines (110) count as mines too.
        boolean hasLeft = cell % 7 > 0;
        boolean hasRight = cell % 7 < 6;
        boolean hasAbove = cell >= 7;
        boolean hasBelow = cell < mineCellCount - 7;
        if (hasLeft && (mineCells[cell - 1] == 10 || mineCells[cell - 1] == 110)) {
            count++;
        }
        if (hasRight && (mineCells[cell + 1] == 10 || mineCells[cell + 1] == 110)) {
            count++;
        }
        if (hasAbove && (mineCells[cell - 7] == 10 || mineCells[cell - 7] == 110)) {
            count++;
        }
        if (hasBelow && (mineCells[cell + 7] == 10 || mineCells[cell + 7] == 110)) {
            count++;
        }
        if (hasLeft && hasAbove && (mineCells[cell - 7 - 1] == 10 || mineCells[cell - 7 - 1] == 110)) {
            count++;
        }
        if (hasRight && hasAbove && (mineCells[cell - 7 + 1] == 10 || mineCells[cell - 7 + 1] == 110)) {
            count++;
        }
        if (hasLeft && hasBelow && (mineCells[cell + 7 - 1] == 10 || mineCells[cell + 7 - 1] == 110)) {
            count++;
        }
        if (hasRight && hasBelow && (mineCells[cell + 7 + 1] == 10 || mineCells[cell + 7 + 1] == 110)) {
            count++;
        }
        return count;
    }

    /**
     * True once no unflagged mine is left; flags on safe cells do not matter.
     */
    private static boolean allMinesFlagged() {
        for (int i = mineCellCount - 1; i >= 0; i--) {
            if (mineCells[i] == 10) {
                return false;
            }
        }
        return true;
    }

    private static void updateMineGame() {
        if (!mineDone && !messageOpen) {
            if (timeLeft > 0) {
                timeLeft -= 40;
            } else {
                // Time running out, or every mine flagged, starts the reveal; opening a mine
                // starts it from handleMineKey.
                minesRevealed = true;
            }
            if (allMinesFlagged()) {
                minesRevealed = true;
            }
            if (minesRevealed) {
                revealTick++;
                int flagged = 0;
                // Flagged mines pay out one at a time, every 10 frames, in cell order, the k-th
                // earning (k + 1) × 10. With 3 flagged mines, ticks 10, 20 and 30 give 20, 30 and
                // 40, and the game ends at tick 30.
                for (int i = 0; i < mineCellCount; i++) {
                    if (mineCells[i] == 110) {
                        flagged++;
                        if (revealTick == flagged * 10) {
                            int points = (flagged + 1) * 10;
                            addScore(points);
                            addScoreText(mineLeft + i % 7 * mineCellSize, mineTop + i / 7 * mineCellSize, points);
                        }
                    }
                }
                // With no flagged mines, 1 / 10 is 0, which equals the count, so the game ends on
                // the first reveal frame.
                if (revealTick / 10 == flagged) {
                    mineDone = true;
                }
            }
        }
        updateParticles();
    }

    private void handleMineKey(int keyCode) {
        if (screenState != 21) {
            return;
        }
        if (messageOpen) {
            if (keyCode == KEY_NUM8 || currentGameAction == DOWN) {
                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                    refresh();
                    return;
                }
            } else if (keyCode == KEY_NUM2 || currentGameAction == UP) {
                if (pageIndex > 0) {
                    pageIndex--;
                    refresh();
                    return;
                }
            } else if (keyCode == KEY_NUM5 || currentGameAction == FIRE) {
                messageOpen = false;
            }
            return;
        }
        if (!mineDone) {
            // The cursor moves a row with ±7 and a column with ±1, then wraps into 0..48.
            if (keyCode == KEY_NUM8 || currentGameAction == DOWN) {
                mineCursor += 7;
            } else if (keyCode == KEY_NUM2 || currentGameAction == UP) {
                mineCursor -= 7;
            } else if (keyCode == KEY_NUM4 || currentGameAction == LEFT) {
                mineCursor--;
            } else if (keyCode == KEY_NUM6 || currentGameAction == RIGHT) {
                mineCursor++;
            } else if (keyCode == KEY_NUM0) {
                // toggle the flag
                if (mineCells[mineCursor] < 100) {
                    mineCells[mineCursor] += 100;
                } else if (mineCells[mineCursor] >= 100) {
                    mineCells[mineCursor] -= 100;
                }
            } else if (keyCode == KEY_NUM5 || currentGameAction == FIRE) {
                // the first opened cell is never a mine
                if (minesOpened == 0) {
                    // Before any cell is open, the chosen cell is made safe, even if it held a
                    // mine.
                    mineCells[mineCursor] = 20;
                }
                // Opening a covered safe cell stores its neighbour count, scores 10 and adds 5
                // seconds, up to the limit. A flagged cell matches neither branch and stays shut.
                if (mineCells[mineCursor] == 20) {
                    mineCells[mineCursor] = countAdjacentMines(mineCursor);
                    minesOpened++;
                    addScore(10);
                    addScoreText(mineLeft + mineCursor % 7 * mineCellSize, mineTop + mineCursor / 7 * mineCellSize, 10);
                    timeLeft += 5000;
                    if (timeLeft > maxTime()) {
                        timeLeft = maxTime();
                    }
                    flashTimer = 6;
                } else if (mineCells[mineCursor] == 10) {
                    minesRevealed = true;
                }
            }
            if (mineCursor < 0) {
                mineCursor += mineCellCount;
            }
            if (mineCursor >= mineCellCount) {
                mineCursor -= mineCellCount;
            }
        } else if (keyCode == KEY_NUM5 || currentGameAction == FIRE) {
            endMiniGame();
            return;
        }
        if (!softLeftPressed && !softRightPressed) {
            return;
        }
        fadeOut();
        saveGame("B");
        showMainMenu();
    }

    private void paintMineGame(Graphics g) {
        g.setColor(bgColor);
        g.fillRect(0, 0, 240, 320);
        // Background rows of tile frames 13, 20, 21 and 22, then frame 23 down to the bottom.
        mineTileSprite.setFrame(13);
        for (int x = 0; x < 240; x += 32) {
            mineTileSprite.setPosition(x, 32);
            mineTileSprite.paint(g);
        }
        mineTileSprite.setFrame(20);
        for (int x = 0; x < 240; x += 32) {
            mineTileSprite.setPosition(x, 64);
            mineTileSprite.paint(g);
        }
        mineTileSprite.setFrame(21);
        for (int x = 0; x < 240; x += 32) {
            mineTileSprite.setPosition(x, 96);
            mineTileSprite.paint(g);
        }
        mineTileSprite.setFrame(22);
        for (int x = 0; x < 240; x += 32) {
            mineTileSprite.setPosition(x, 128);
            mineTileSprite.paint(g);
        }
        mineTileSprite.setFrame(23);
        for (int y = 160; y < 320; y += 32) {
            for (int x = 0; x < 240; x += 32) {
                mineTileSprite.setPosition(x, y);
                mineTileSprite.paint(g);
            }
        }
        g.setColor(0);
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                int x = mineLeft + col * mineCellSize;
                int y = mineTop + row * mineCellSize;
                int cell = mineCells[row * 7 + col];
                g.drawImage(resourceImages[22], x, y, Graphics.LEFT | Graphics.TOP);
                // A flag shows its marker while playing and a green square once revealed; the flag
                // is then stripped so the cell's own value is drawn.
                if (cell >= 100) {
                    if (minesRevealed) {
                        g.setColor(65280);
                        g.fillRect(x, y, 20, 20);
                    } else {
                        g.drawImage(resourceImages[24], x + 10, y + 10, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    cell -= 100;
                }
                if (cell == 10 && minesRevealed) {
                    sprites[45].setPosition(x, y);
                    sprites[45].paint(g);
                }
                // Opened cells draw their count centred; drawDigits narrows the clip, so it is
                // reset afterwards.
                if (cell >= 0 && cell < 10) {
                    textBuffer.setLength(0);
                    textBuffer.append(cell);
                    int length = textBuffer.length();
                    int offsetX = (20 - digitWidth * length) / 2;
                    int offsetY = (20 - digitHeight) / 2;
                    drawDigits(textBuffer.toString(), x + offsetX, y + offsetY, g);
                    g.setClip(0, 0, 240, 320);
                }
            }
        }
        int cursorX = mineLeft + mineCursor % 7 * mineCellSize;
        int cursorY = mineTop + mineCursor / 7 * mineCellSize;
        g.setColor(14703267);
        g.drawRect(cursorX - 1, cursorY - 1, 21, 21);
        g.drawRect(cursorX, cursorY, 19, 19);
        paintTimeBar(g);
        paintScore(g, 6);
        g.setClip(0, 0, 240, 320);
        paintParticles(g);
        paintScoreTexts(g);
        if (messageOpen) {
            paintMessage(g);
        }
        if (mineDone || messageOpen) {
            g.setClip(0, 0, 240, 320);
            paintContinueHint(g, 120, 320 - arrowHeight - 2);
        }
    }

    /**
     * false leaves normal key events on, so keyPressed and keyReleased are called. The canvas
     * starts in state 19 with stored options and the loading-screen images ready.
     */
    public PenguinCanvas() {
        super(false);
        setFullScreenMode(true);
        menuSel = 1;
        optionSel = 0;
        setDefaultOptions();
        loadOptions();
        // Adds the sixth menu entry, exit.
        menuCount++;
        loadBarSprite = loadSprite("/sls.png", 3, 1);
        loadBarWidth = loadBarSprite.getWidth();
        loadBarHeight = loadBarSprite.getHeight();
        illustrationImage = loadImage("/ill.png");
        loadMenuSprites();
        initPanel();
        screenState = 19;
    }

    /**
     * Restarts the serial loop, which stops whenever another screen is shown.
     */
    public final void showNotify() {
        repaint();
        serviceRepaints();
        Display.getDisplay(AdHostMidlet.instance).callSerially(this);
    }

    public final void hideNotify() {
        if (screenState == 5) {
            // a hidden canvas is not painted, so a fade still running would never end
            fadeState = 0;
            saveGame("B");
            showMainMenu();
        }
    }

    /**
     * Removes both saves so "continue" cannot resume the old game.
     */
    private void newGame() {
        deleteSave("B");
        deleteSave("C");
        resetGame();
    }

    private void resetGame() {
        stopMusic();
        level = 0;
        score = 0;
        // Three lives at the first level.
        lives = 3;
        restartLevel();
    }

    /**
     * Used after a lost life is not involved: it rebuilds the current level from scratch,
     * forgetting taken extra lives and read signs, and waits in state 13.
     */
    private void restartLevel() {
        stopMusic();
        startLevel();
        clearSlots(takenItems);
        clearSlots(readSigns);
        screenState = 13;
    }

    private void showMainMenu() {
        // Drops the level map and collision grid before returning to the menu.
        releaseMap();
        resetCollision();
        hasSave = saveExists("B");
        // back from high scores, options or instructions (2 to 4) the cursor stays on that item
        if (menuSel < 2) {
            menuSel = 0;
        }
        if (menuSel == 0 && !hasSave) {
            menuSel = 1;
        }
        playMenuMusic();
        screenState = 3;
        // Opens a fade that fadeOut left closed.
        fadeIn();
        repaint();
        serviceRepaints();
    }

    private static void clearObjects(Object[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = null;
        }
    }

    private static void clearSlots(int[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            values[i] = -1979;
        }
    }

    /**
     * Does nothing when no slot is free.
     */
    private static void addToFirstFree(int[] values, int value) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            if (values[i] == -1979) {
                values[i] = value;
                return;
            }
        }
    }

    private static int countUsed(int[] values) {
        int count = 0;
        for (int value : values) {
            if (value != -1979) {
                count++;
            }
        }
        return count;
    }

    private static boolean contains(int[] values, int value) {
        for (int entry : values) {
            if (entry == value) {
                return true;
            }
        }
        return false;
    }

    private static void addUnique(int[] values, int value) {
        if (!contains(values, value)) {
            addToFirstFree(values, value);
        }
    }

    private static void swap(int[] values, int first, int second) {
        int temp = values[first];
        values[first] = values[second];
        values[second] = temp;
    }

    /**
     * Time limits in milliseconds: bonus levels 10..14 have their own, the memory game 25 s, the
     * mine game 60 s, and anything else 25 s.
     */
    private static int maxTime() {
        if (screenState == 5 || screenState == 13) {
            if (level == 10) {
                return 30000;
            }
            if (level == 11) {
                return 35000;
            }
            if (level == 12) {
                return 45000;
            }
            if (level == 13) {
                return 60000;
            }
            if (level == 14) {
                return 45000;
            }
        }
        if (screenState == 20) {
            return 25000;
        }
        if (screenState == 21) {
            return 60000;
        }
        return 25000;
    }

    private void setupLevel() {
        // Empties every pool before loadLevel fills them from the file.
        clearSlots(shotFixedX);
        clearSlots(enemyFixedX);
        clearSlots(enemyHeldImage);
        clearSlots(markerX);
        clearSlots(itemX);
        clearSlots(objectX);
        clearScoreTexts();
        clearParticles();
        bgColor = 7522543;
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
                // Levels 0, 1, 2, 7, 8 and 9 use the other background colour and get snow.
                bgColor = 12509940;
                break;
            default:
                break;
        }
        loadLevel(level);
        // A first collision move settles the start position and sets the camera.
        movePlayerTo(fixedX, fixedY + velY);
        clearSlots(flakeX);
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 8:
            case 9:
                initSnow();
                break;
            default:
                break;
        }
    }

    /**
     * The order matters: tallies are cleared before spawning counts them, and chooseGoal needs
     * those totals.
     */
    private void startLevel() {
        resetPlayer();
        setupLevel();
        chooseGoal();
        playLevelMusic();
    }

    /**
     * The level number was raised before the mini-game, so this starts the next level.
     */
    private void endMiniGame() {
        fadeOut();
        restartLevel();
    }

    private void checkLevelEnd() {
        if (screenState != 5) {
            return;
        }
        // Bonus levels also lose 40 ms of time each frame.
        if (level >= 10) {
            if (timeLeft <= 0) {
                // bonus level timed out: go back to the level that led here, keeping the score
                fadeOut();
                int savedScore = score;
                loadGame("C");
                // The bonus score is kept over the saved one.
                score = savedScore;
                invulnTimer = 0;
                screenState = 13;
                return;
            }
            timeLeft -= 40;
        }
        if (exitCountdown <= 0) {
            // Leaving level 9 makes the level 10 and ends the game with the congratulations
            // screen; any other exit shows the results.
            level++;
            if (level == 10) {
                loadMessage("/cng.d", 128);
                endImage = loadImage("/ie.png");
                endImageHeight = endImage.getHeight();
                screenState = 14;
                deleteSave("B");
                deleteSave("C");
                playCongratsMusic();
            } else {
                screenState = 6;
                resultTimer = 3000;
                playLevelClearMusic();
            }
            repaint();
        }
    }

    private void updateGame() {
        // Open text pauses the world.
        if (messageOpen) {
            return;
        }
        // The player moves first, so shots, enemies, items and objects react to the new position,
        // and the level end is checked last.
        updatePlayer();
        updateShots();
        updateEnemies();
        updateItems();
        updateObjects();
        updateParticles();
        updateSnow();
        checkLevelEnd();
    }
}

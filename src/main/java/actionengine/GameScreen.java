/*
 * Runs one playable stage. load() is called once per step to read a map binary, build the hero,
 * object and NPC actors and the skill effect sprites, load images and the event script; after
 * that, update() and paint() run once per frame. update() advances hazards, shots, pickups, hero
 * input, NPC AI, scripted events and the camera. paint() draws the map, sprites and HUD, and also
 * reads keys for the pause screen, shop, settings, status and help panels, so menu navigation
 * happens while drawing. Most state is static and shared by these paths: the actors array (slot 0
 * the hero, then map objects, then NPCs), the effect and pickup vectors, mapType, gameMode,
 * screenState and the dialog flags. The two rage skills are split across methods: handleInput
 * counts their frames, and paint() plays their flashes, moves their effect sprites and applies
 * their damage.
 */
package actionengine;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.MapView;
import unnamed.Sprite;
import unnamed.TileLayer;
import unnamed.TileSet;
import unnamed.Tools;
import unnamed.Viewport;

public final class GameScreen implements Stage {
    /**
     * Selects per-map rules. On map 2 the hero deals and takes no damage, NPC attack is set to 0,
     * rage is refilled on every action change, the shop key is ignored and the tutorial step
     * counter runs. Maps 0 and 1 override the hero's hp on arrival, and maps above 2 recompute
     * level stats on arrival. Value 100, set in debug mode, skips saving. mapType also scales gold
     * pickups and picks the NPC level from levelTable.
     */
    public static byte mapType;
    /**
     * Every actor on the map, sized by loadMap as heroSlots + npcCount + extraActorCount. Slot 0
     * is the hero, the next npcCount slots hold map objects from actorSpawns, and the rest hold
     * NPCs from npcSpawns. This is why target scans start at heroSlots + npcCount.
     */
    static Sprite[] actors;
    /**
     * Holds one sprite only when an NPC of spec row 4 was placed on the map. While it is non-null,
     * update() moves and hit-tests the falling pieces in debris.
     */
    static Sprite[] guardians;
    /**
     * Holds one sprite only when an NPC of spec row 8 was placed. While it is non-null, update()
     * moves and hit-tests the shots in projectiles and paint() draws them.
     */
    static Sprite[] warpSprites;
    private static Sprite[] slashEffects;
    private static Sprite[] arrowProjectiles;
    private static Sprite[] dragonEffects;
    private static Sprite[] flyingSkills;
    private static Sprite[] phoenixEffects;
    private static Sprite[] fireEffects;
    static Sprite[] langSprites;
    static Sprite[] burstEffects;
    public static Sprite[] bloodPotionSmall;
    public static Sprite[] bloodPotionLarge;
    public static Sprite[] shieldItems;
    public static Sprite[] rageItems;
    public static Sprite[] moneyItems;
    static Sprite[] luojianItems;
    static Sprite[] treasureItems;
    /**
     * Ten hit-spark slots, each {x, y, inUse}. A hit claims the first slot whose inUse is 0 and
     * writes a random point inside the target's box 1. When all ten are taken, no spark is added.
     * An open dialog clears every slot.
     */
    private static int[][] hitSparks;
    /**
     * Slots reserved for the hero at the front of actors; every index offset into the object and
     * NPC ranges adds this value.
     */
    static int heroSlots = 1;
    /**
     * Count of NPC spawns whose type is not the placeholder 0, counted in loadMap; only these get
     * actor slots.
     */
    private static int extraActorCount;
    /**
     * Count of object spawns read from the map. Objects occupy actors[heroSlots] through
     * actors[heroSlots + npcCount - 1].
     */
    static int npcCount;
    public static boolean dialogOpen;
    static boolean scrollingTextOpen;
    static boolean helpOpen;
    /**
     * Effect sprite files as {data file, image}. Only column 0 is passed to ActorFactory.create.
     * Rows used by load: 0 the slash, 1 the falling arrows, 2 the dragon overlay, 3 the flying
     * skill, 4 the phoenix, 5 the fire, 7 the lang sprites, 8 the bursts, and 9 to 15 the item
     * sprites.
     */
    private static String[][] effectSpriteSpecs =
    {
        {"tx0.pak","bisha1.png"},
        {"tx1.pak","bisha3.png"},
        {"tx2.pak","qinglong.png"},
        {"tx3.pak","feizhua.png"},
        {"tx4.pak","zhuque.png"},
        {"tx5.pak","zhuquehuo.png"},
        {"tx6.pak","shoushang.png"},
        {"tx7.pak","lang.png"},
        {"tx8.pak","enemy7.png"},
        {"tx9.pak","dl_blood_1.png"},
        {"tx10.pak","dl_blood_2.png"},
        {"tx11.pak","dl_shanhu.png"},
        {"tx12.pak","dl_manao.png"},
        {"tx13.pak","dl_money.png"},
        {"tx14.pak","luojian.png"},
        {"tx15.pak","luojian.png"},
        {"tx16.pak",""},
    };

    /**
     * Per NPC type, indexed by the spawn type after loadMap decrements it. Row 0 has only two
     * columns and is never looked up, because type 0 spawns are skipped. Column 0 is the data file
     * and columns 2 and 3 go to ActorFactory.create. Column 5 holds the slot of the first actor
     * built for the type, or "-1". Columns 6 and 7 are the x and y offsets added when a later
     * spawn copies that first actor.
     */
    static String[][] npcSpecs =
        {
        {"",""},
        {"npc1.dat","guai1.png","0","1", "1", "-1","0","0"},
        {"npc2.dat","enemy3.png","0","1", "1", "-1","0","0"},
        {"npc3.dat","enemy4.png","0","1", "1", "-1","0","0"},
        {"npc4.dat","enemy6.png","0","2", "1", "-1","0","0"},
        {"npc5.dat","enemy7.png","0","6", "1", "-1","0","0"},
        {"npc6.dat","baoxiang.png","0","-1", "1", "-1","0","0"},
        {"npc7.dat","boss.png","0","4", "1", "-1","0","0"},
        {"npc8.dat","enemy2.png","0","3", "1", "-1","0","0"},
        {"npc9.dat","enemy5.png","0","7", "1", "-1","0","0"},
        {"npc10.dat","yan.png","3","-1", "1", "-1","0","0"},
        {"npc11.dat","gong.png","0","1", "1", "-1","0","0"},
        {"npc12.dat","lang.png","0","1","1","-1","0","0"},
        {"npc13.dat","luojian.png","0","1", "1", "-1","0","0"},
        {"npc14.dat","enemy2.png","4","1", "1", "-1","0","0"},
        {"npc15.dat","huo.png","7","-1","1","-1","0","0"},
        {"npc16.dat","huo.png","7","-1","1","-1","0","0"},
        {"npc17.dat","huo.png","1","-1","1","-1","0","0"},
        {"npc18.dat","huo.png","7","-1","1","-1","0","0"},
        {"npc19.dat","huo.png","7","-1","1","-1","0","0"},
        {"npc20.dat","huo.png","7","-1","1","-1","0","0"},
        };

    // per type: max hp, max rage, attack, defense, level
    private static int[][] levelStats =
        {
            {1000,100,60,10,1},
            {800,0,40,10,0},
            {500,0,80,0,0},
            {800,0,30,0,0},
            {2000,0,50,5,0},
            {8000,0,80,5,0},
            {1,1,0,0,0},
            {15000,0,200,5,0},
            {500,0,30,5,0},
            {8000,0,60,5,0},
            {5,5,5,5,0},
            {5,5,5,5,0},
            {5,5,5,5,0},
            {5,5,5,5,0},
            {5,5,5,5,0},
            {5,5,5,5,0},
            {5,5,5,5,0},
            {5,5,5,5,0},
            {5,5,5,5,0},
            {5,5,5,5,0},
            {5,5,5,5,0},
        };

    /**
     * Per map-object type. Column 0 is the data file and column 2 goes to ActorFactory.create.
     * Column 3 is the slot of the first actor built for the type, or "-1", and is rewritten at
     * runtime because final fixes only the array reference. Columns 4 and 5 are offsets for later
     * copies.
     */
    static final String[][] objectSpecs =
        {
        {"obj0.bin","wall2.png","0","-1","0","0"},
        {"obj1.bin","wall3.png","0","-1","0","0"},
        {"obj2.bin","wall4.png","0","-1","0","0"},
        {"obj3.bin","wll5.png","0","-1","0","0"},
        {"obj4.bin","wall6.png","0","-1","0","0"},
        {"obj5.bin","wall7.png","0","-1","0","0"},
        {"obj6.bin","wall8.png","0","-1","0","0"},
        {"obj7.bin","xue.png","0","-1","0","0"},
        {"obj8.bin","zhalan.png","0","-1","0","0"},
        {"obj9.bin","tree0.png","0","-1","0","0"},
        {"obj10.bin","cao.png","0","-1","0","0"},
        {"obj11.bin","cao1.png","0","-1","0","0"},
        {"obj12.bin","zhuzi.png","0","-1","0","0"},
        {"obj13.bin","qiang2.png","0","-1","0","0"},
        {"obj14.bin","shitou2.png","0","-1","0","0"},
        {"obj15.bin","shitou2.png","0","-1","0","0"},
        {"obj16.bin","shitou2.png","0","-1","0","0"},
        {"obj17.bin","shitou2.png","0","-1","0","0"},
        {"obj18.bin","shitou2.png","0","-1","0","0"},
        {"obj19.bin","shitou2.png","0","-1","0","0"},
        {"obj20.bin","shitou2.png","0","-1","0","0"},
        {"obj21.bin","shitou2.png","0","-1","0","0"},
        {"obj22.bin","shitou2.png","0","-1","0","0"},
        {"obj23.bin","shitou2.png","0","-1","0","0"},
        {"obj24.bin","shitou2.png","0","-1","0","0"},
        {"obj25.bin","xue1.png","0","-1","0","0"},
        {"obj26.bin","xue2.png","0","-1","0","0"},
        {"obj27.bin","xue3.png","0","-1","0","0"},
        {"obj28.bin","shitou2.png","0","-1","0","0"},
        {"obj29.bin","shitou2.png","0","-1","0","0"},
        {"obj30.bin","shitou2.png","0","-1","0","0"},
        {"obj31.bin","shitou2.png","0","-1","0","0"},
        {"obj32.bin","shitou2.png","0","-1","0","0"},
        {"obj33.bin","shitou2.png","0","-1","0","0"},
        {"obj34.bin","shitou2.png","0","-1","0","0"},
        {"obj35.bin","shitou2.png","0","-1","0","0"},
        {"obj36.bin","shitou2.png","0","-1","0","0"},
        {"obj37.bin","shitou2.png","0","-1","0","0"},
        {"obj38.bin","shitou2.png","0","-1","0","0"},
        {"obj39.bin","shitou2.png","0","-1","0","0"},
        };

    /**
     * Map view that scrolls, moves sprites against the map and draws them. It is rebuilt in load
     * step 4 from viewports, tileLayers and actors, so map-play code must not run before that
     * step.
     */
    static MapView camera;
    private int screenWidth;
    private int screenHeight;
    private int resetCounter;
    /**
     * Which part of the play screen has control: 1 normal play, 3 shop list, 5 buy confirmation, 6
     * status panel, 4 hero-only drawing. load() sets 1 and paint() moves between the others.
     */
    private static int screenState;
    static boolean settingsOpen = false;
    static boolean shopOpen = false;
    /**
     * Trigger zones from the map, each {tileX, tileY, eventId}. update() scales the tile
     * coordinates by 16 to test the hero against a 16 by 16 box.
     */
    private byte[][] triggerZones = null;
    private TileSet tileSet = null;
    private TileLayer[] tileLayers = null;
    private int viewWidth;
    private int viewHeight;
    private Viewport[] viewports = null;
    /**
     * Two presses of the same direction within this many milliseconds count as a double press in
     * handleInput.
     */
    private static int doublePressMs = 500;
    /**
     * Portrait for drawDialog: 0 draws headImages[0] on the left and indents the text, 1 to 5 draw
     * on the right, and any other value draws no portrait.
     */
    static int dialogSpeaker;
    /**
     * Text lines shown by drawDialog, drawHelp and drawScrolling. charCounts must have at least as
     * many entries when a dialog is drawn.
     */
    static String[] dialogLines;
    static Random random;
    static GameScreen instance;
    /**
     * UI frame pieces. Entry 0 sets the panel width, 1 is the panel corner, 3 the help dividers,
     * and 7 the price digits in the shop.
     */
    private Image[] panelImages;
    /**
     * HUD pieces: 0 the backdrop, 1 to 3 the hero's hp, rage and exp fills, 4/5 and 9/10 the
     * target bar fill and frame, 6 the portrait strip, 7 the skill icons, and 8 the small digits.
     */
    private Image[] hudImages;
    private Image[] shopImages;
    private Image[] effectImages;
    /**
     * Dialog portraits tou0 to tou5, indexed by dialogSpeaker.
     */
    Image[] headImages = new Image[6];
    private Image[] menuImages = new Image[2];
    private Image buyImage;
    private Image numberImage = null;
    private Image bigNumberImage = null;
    private Image zhanImage = null;
    private Image teachImage = null;
    private Image ziImage;
    private Image triangleImage = null;
    private Image[] statusPanelImages = null;
    private Image gangImage = null;
    private Image gogoImage = null;
    private Image[] wuImages = null;
    private Image gameOverImage;
    private Image[] jiaoImages;
    /**
     * Start second (elapsedMillis / 1000) of each timed slot, with 0 meaning ready or not running.
     * Slots 0 and 1 are the two rage skills and slot 2 the flying skill. Slot 3 doubles attack in
     * calcDamage, and slot 4 halves damage taken in takeDamage. paint() clears a slot once its
     * elapsed time reaches skillDurations.
     */
    private int[] skillCooldowns = new int[6];
    /**
     * Seconds since each slot started, refreshed by paint() while the slot runs; it drives the
     * shrinking cover on the HUD icons.
     */
    private int[] skillElapsed = new int[6];
    /**
     * Length in seconds of slots 0 to 4. Slot 5 of the two arrays above has no duration and is
     * never drawn.
     */
    private int[] skillDurations = {30,30,20,20,20};
    private static Image shadowImage = null;
    private SaveStore saveStore;
    static boolean killEffectVisible;
    private Image killEffectImage;
    /**
     * Saved hero stats in the order load step 4 writes them: level, hp, maxHp, rage, maxRage, exp,
     * expToNext, attack, defense, critical, money, and mapType at index 11.
     */
    private int[] savedStats = new int[12];
    private static boolean firstRun = true;
    /**
     * Game clock in milliseconds; every second-based timer in this class divides it by 1000.
     */
    static long elapsedMillis = 0L;
    static long lastFrameMillis = 0L;
    public static int mapHeight;
    /**
     * Counters for the four-frame black and white flashes. flashStep runs the flash before a
     * skill's effects and flashFrame the flash after them. resetLevel zeroes both.
     */
    private int flashStep;
    private int flashFrame;
    /**
     * Set by pause(). While true, paint() shows only the pause screen and update() does nothing in
     * state 1.
     */
    private boolean pausedByHost;
    /**
     * Raises the gogo indicator when the area is clear; paint() lowers it six seconds after
     * messageStartSec.
     */
    private boolean messageVisible;
    /**
     * Latch so the gogo indicator is raised once per clear area; cameraLocked sets it back to
     * true.
     */
    private boolean cameraFollow = true;
    private int messageStartSec = 0;
    private int menuCursor = 0;
    private int shopCursor = 0;
    /**
     * Top and height of the help panel, derived from screen height: on a 320-pixel screen they are
     * 26 and 213.
     */
    private int menuTop = GameInput.screenHeight / 12;
    private int menuHeight = (GameInput.screenHeight << 1) / 3;
    private TextPager scrollMenu = null;
    private boolean scrollMenuOpen;
    private int messageWidth = 0;
    /**
     * Y of the sliding message box: two text lines plus 6 pixels above the bottom edge.
     */
    private int messageY = GameInput.screenHeight - (Stage.LINE_HEIGHT << 1) - 6;
    private int messageTimeSec = 0;
    private String messageText = null;
    /**
     * NPC slot whose portrait and hp bar the HUD shows; every hit path sets it to the actor hit
     * last.
     */
    private int focusActorIndex;
    /**
     * Characters typed so far for each dialog line; drawDialog grows these by one per frame.
     */
    static int[] charCounts;
    /**
     * Dialog line currently being typed; a fire press completes this line.
     */
    static int activeLine = 0;
    /**
     * Pixels scrolled by drawScrolling, reset to 0 when the text closes.
     */
    private static int creditScroll;
    /**
     * Index of the first of the two dialog lines on screen; it moves in steps of 2.
     */
    public static int dialogScroll;
    /**
     * Screen shake request. update() then plays it for four frames; critical hits, the slash hit
     * frame, the kill effect and the arrow skill set it.
     */
    private boolean shakeActive;
    private int shakeTicker;
    /**
     * Copy of the hero taken before a new map is read, so stats carry over; load step 2 consumes
     * it.
     */
    private Sprite pendingHero;
    /**
     * Highlighted row among the visible shop rows; the item index is shopRow + shopPage.
     */
    private int shopRow;
    private int shopPage;
    private String[] shopItemNames;
    /**
     * Marquee offset in pixels for the selected item's description.
     */
    private int shopTick;
    private int[] shopPrices;
    /**
     * Buy-confirm choice. Only its parity matters: even confirms the purchase, odd returns to the
     * list.
     */
    private int shopSelect;
    /**
     * Raw tile records from the map file, 7 bytes each.
     */
    public static byte[] mapBytes;
    /**
     * Object spawns as {x, y, object type}, with the type already decremented by one.
     */
    private static short[][] actorSpawns;
    /**
     * NPC spawns as {x, y, NPC type, event id}, with the type decremented by one. Type 0 entries
     * are placeholders with no actor slot.
     */
    private static short[][] npcSpawns;
    private static byte[][] triggerData;
    private static Image backgroundImage;
    /**
     * Image slots shared by map resources. Load step 3 fills them using the slot numbers given in
     * the map file, and also fills slots 11, 77, 78 and 79 by fixed file name.
     */
    public static Image[] resourceImages = new Image[100];
    /**
     * Base name for /res/<name>.bin and for the event script file.
     */
    public static String mapName = "0";
    public static int mapVariant = 0;
    /**
     * 0 is map play with actors and camera, 1 a black screen with dialog or scrolling text, 2 a
     * black screen with help. Only mode 0 reads a map or builds actors.
     */
    static int gameMode = 0;
    /**
     * {file name, slot} pairs read by loadMap and loaded in step 3.
     */
    private String[][] mapResources;
    /**
     * npcSpecs row used to build the guardians sprite.
     */
    private static int guardianSpecIndex = 10;
    /**
     * Start of each falling arrow in skill two, as {x, starting y, landing y}.
     */
    private int[][] arrowSpawns;
    public static boolean soundEnabled = true;
    /**
     * Vertical bob of the hint cells, alternating between 1 and -1 each painted frame.
     */
    private int blinkDir;
    private int blinkTick;
    /**
     * Hero action before the current setActorAction call; the tutorial steps test it.
     */
    private static int lastActionType;
    /**
     * Tutorial pacing. cooldownBase counts steps whose event has played, and cooldownTicks counts
     * frames since the last step, so step events are not played back to back.
     */
    private static int cooldownBase;
    private static int cooldownTicks;
    private int shopNpcIndex;
    /**
     * Shots, moved and hit-tested by update() while warpSprites exists.
     */
    static Vector projectiles = new Vector();
    /**
     * Lang sprites in flight, moved and hit-tested by update().
     */
    public static Vector effects = new Vector();
    private boolean mapLoaded;
    /**
     * Pickups stored as Sprite[] entries; only element 0 of each is used, and its kind picks the
     * reward.
     */
    static Vector pickups = new Vector();
    /**
     * Falling Sprite objects handled by updateDrops.
     */
    public static Vector drops = new Vector();
    /**
     * Falling pieces handled by update() while guardians exists.
     */
    static Vector debris = new Vector();
    /**
     * True while the slash launched by doSkill is flying.
     */
    private boolean slashActive;
    /**
     * Hit counter, drawn when above 1; updateWorld clears it one second after lastHitMillis.
     */
    public static int comboHits = 0;
    public static int comboBarWidth = 0;
    public static long lastHitMillis = 0L;
    private static long comboStartMillis = 0L;
    /**
     * While set, the camera may not scroll right once viewports[0].x passes cameraMaxX.
     * updateWorld clears it when no enemies are near.
     */
    public static boolean cameraLocked;
    public static int cameraMaxX = 0;
    /**
     * Recomputed each frame by updateWorld: true when no live original enemy is active.
     */
    private static boolean noEnemiesNear;
    /**
     * Latch so a trigger zone fires its event once per entry.
     */
    private boolean touchingZone;
    /**
     * Source rectangles {x, y, w, h} in resourceImages[77] for the level-up rise. skipAnimIndex
     * picks the rectangle and skipAnimOffset lifts it.
     */
    private int[][] skipAnimFrames;
    private int skipAnimIndex;
    private int skipAnimOffset;
    /**
     * Last press time per key: 0 up, 1 down, 2 left, 3 right, and 4 a second copy of the down
     * time. The -99 start keeps the first press from ever counting as a double press.
     */
    private static long keyPressTimes[] = {
        -99L, -99L, -99L, -99L, -99L
    };
    private static byte[] keyStates = new byte[3];
    /**
     * Action-3 hits taken less than two seconds apart, wrapping back to 0 after 4.
     */
    public static int bossHitCount = 0;
    private static long hitWindowMillis = 0L;
    /**
     * Second at which the hero last entered action 0, or 0 while another action runs; used to
     * start the idle action after 10 seconds.
     */
    private static int lastDialogSec = 0;
    /**
     * Requests from handleInput that updateWorld turns into hero actions on the same frame.
     */
    private static boolean pendingAction;
    private static boolean pendingCancel;
    private static boolean pendingSkill;
    /**
     * While either skill flag is set, update() runs only hero input and paint() plays that skill's
     * sequence.
     */
    public static boolean skillOneActive;
    public static boolean skillTwoActive;
    /**
     * Start times of the 30-second effects, 0 when off. tempBuffMillis comes from skill two: it
     * adds bonusDamage to hits and turns actions 9 and 14 into 17. tempDebuffMillis comes from
     * skill one: it adds twice the level and turns 9 and 17 into 14. Each skill clears the other
     * effect.
     */
    private static long tempBuffMillis = 0L;
    private static long tempDebuffMillis = 0L;
    /**
     * Frames spent in skill actions 16 or 19; paint() waits for 10 before starting the flash.
     */
    private static int skillUseCount;
    /**
     * Hero spawn point on every map: x 32, y 256.
     */
    private static int cellWidth = 32;
    private static int cellHeight = 256;
    /**
     * Tutorial step, 0 to 8. Hints are drawn on map 2 for every step except 8.
     */
    private static int stageIndex = 0;
    private int choiceCursor;
    public static int expMultiplier = 1;
    /**
     * Permanent shop bonuses. levelUpStats adds them back, so they survive a level-up.
     */
    private int attackBonus;
    private int defenseBonus;
    /**
     * NPC level for each mapType, read in initNpcStats.
     */
    private int[] levelTable;
    /**
     * Set at level 4 or by fire in the shop menu. While set, pause() no longer raises the pause
     * screen.
     */
    public static boolean unlockedEnding = false;
    private Vector choices;
    private int choiceSelect;
    private boolean inChoice;
    /**
     * Side of each on-screen touch button in pixels.
     */
    private int buttonSize;

    /**
     * Sets up the tables and picks the starting map before any load step runs. Debug mode jumps to
     * AppFlags.debugMap with mapType 100. Continuing a saved game reads the saved stats and opens
     * map<n> using index 11. Otherwise the cut-scene cg0 starts in gameMode 1.
     */
    public GameScreen(){
        int[][] spriteBoxes = {{0, 0, 38, 41, 0, 0}, {38, 0, 36, 46, -5, -13}, {74, 0, 18, 19, 26, 9}};
        int[][] spriteBoxesAlt = {{92, 0, 75, 41, 0, 0}, {0, 46, 72, 61, -32, -14}, {74, 41, 110, 62, -36, -25}};
        focusActorIndex = 0;
        String[][] itemTable = {{"\u5927\u5305\u5b50", "150", "2"}, {"\u5c0f\u5305\u5b50", "100", "2"},
                {"\u91d1\u5e01", "100", "2"}, {"\u9752\u7389", "500", "2"}, {"\u7fe1\u7fe0", "100", "2"},
                {"\u73cd\u73e0", "100", "2"}, {"\u7d2b\u85e4\u82b1", "100", "1"}, {"\u96e8\u71d5", "100", "1"},
                {"\u9e3f\u96c1", "100", "1"}, {"\u91d1\u96d5", "100", "1"}, {"\u7687\u9e20", "100", "1"}};
        shopRow = 0;
        shopPage = 0;
        // Descriptions scrolled under the shop list, in the same order as shopPrices and the cases
        // of the buy switch.
        shopItemNames = new String[]{"\u6062\u590d\u5c11\u91cf\u751f\u547d\u503c", "\u6062\u590d\u5927\u91cf\u751f\u547d\u503c",
                "\u6301\u7eed\u63d0\u9ad8\u81ea\u8eab\u653b\u51fb\u529b\u4e00\u6bb5\u65f6\u95f4",
                "\u6301\u7eed\u63d0\u9ad8\u81ea\u8eab\u9632\u5fa1\u529b\u4e00\u6bb5\u65f6\u95f4",
                "\u6012\u6c14\u503c\u4e0a\u9650+5", "\u653b\u51fb\u529b\u6c38\u4e45+5",
                "\u9632\u5fa1\u529b\u6c38\u4e45+5", "\u66b4\u51fb+4", "\u7ecf\u9a8c\u7ffb\u500d"};
        shopTick = 0;
        // Prices for shop items 0 to 8.
        shopPrices = new int[]{200, 400, 2000, 2000, 10000, 10000, 10000, 30000, 50000};
        shopSelect = 0;
        // resetLevel copies these back into the three arrow sprites after every use of skill two.
        arrowSpawns = new int[][]{{52, -50, 222}, {141, -200, 123}, {183, -110, 217}};
        shopNpcIndex = 14;
        mapLoaded = false;
        touchingZone = false;
        skipAnimFrames = new int[][]{{0, 49, 30, 15}, {0, 27, 41, 21}, {0, 0, 50, 26}};
        skipAnimIndex = 2;
        choiceCursor = 0;
        attackBonus = 0;
        defenseBonus = 0;
        // Thirty-five entries; initNpcStats indexes them by mapType, or uses entry 1 in debug
        // mode.
        levelTable = new int[]{1, 1, 1, 1, 1, 2, 5, 5, 7, 8, 9, 10, 11, 12, 13, 14, 14, 14, 14, 14, 19, 20, 21, 22, 23, 23, 25,
                26, 27, 27, 28, 29, 30, 30, 30};
        choices = new Vector();
        choiceSelect = 0;
        inChoice = false;
        buttonSize = 33;
        GameInput.setScreen(GameInput.SCREEN_LOAD);
        // Static code elsewhere in the class reaches this screen through instance.
        instance = this;
        resetCounter = 0;
        random = new Random();
        new Random();
        Tools.init();
        saveStore = new SaveStore();
        jiaoImages = new Image[2];
        panelImages = new Image[10];
        hudImages = new Image[11];
        hitSparks = new int[10][3];
        wuImages = new Image[2];
        shopImages = new Image[9];
        elapsedMillis = 0L;
        cooldownBase = 0;
        cooldownTicks = 0;
        // Debug mode returns here, so the save check and the stage-counter reset below are
        // skipped.
        if (AppFlags.debugMode)
        {
            mapName = AppFlags.debugMap;
            mapType = 100;
            gameMode = 0;
            mapVariant = 0;
            return;
        }
        // savedStats[11] holds the map number; for example, 3 gives the map name map3 and mapType
        // 3.
        if (SaveStore.hasRecord("data", 1) && MainMenu.continueGame)
        {
            savedStats = SaveStore.loadInts(savedStats, "data", 1);
            mapName = new StringBuffer("map").append(savedStats[11]).toString();
            mapType = (byte)savedStats[11];
            gameMode = 0;
        }
        else
        {
            // New game: gameMode 1 makes the first load show cg0 as dialog or scrolling text over
            // black instead of reading a map.
            mapName = "cg0";
            gameMode = 1;
            mapType = 0;
            mapVariant = 0;
        }
        cooldownTicks = 0;
        stageIndex = 0;
        firstRun = true;
    }

    /**
     * Clears per-map caches before a new map. The first-actor slots in objectSpecs and npcSpecs go
     * back to "-1", so load step 2 builds fresh actors. The pickup, drop and debris vectors are
     * emptied, and the skill, shop, combo and buff flags are reset. backgroundImage is dropped so
     * loadMap picks the one for the new map.
     */
    private void resetState(){
        for (int j = 0; j < objectSpecs.length; j++)
        {
            objectSpecs[j][3] = "-1";
        }

        // Starts at 1 because row 0 of npcSpecs has only two columns.
        for (int k = 1; k < npcSpecs.length; k++)
            npcSpecs[k][5] = "-1";

        if (backgroundImage != null)
            backgroundImage = null;
        pickups.removeAllElements();
        drops.removeAllElements();
        debris.removeAllElements();
        noEnemiesNear = true;
        focusActorIndex = 0;
        skillTwoActive = false;
        skillOneActive = false;
        shakeActive = false;
        slashActive = false;
        shopOpen = false;
        settingsOpen = false;
        comboHits = 0;
        lastHitMillis = 0L;
        tempDebuffMillis = 0L;
        tempBuffMillis = 0L;
        GameInput.teachDone = 0;
        messageVisible = false;
        cameraFollow = true;
        if (camera != null)
            camera.reset();
    }

    /**
     * Per-frame game logic. In state 1 map play it runs, in order: following NPCs, trigger zones,
     * falling debris, shots, lang sprites, bursts, the slash, the flying skill and pickups. Then,
     * unless a dialog or skill freezes the world, it runs hero input, AI and combat through
     * updateWorld, the soft-key menus, levelling, scripted events and the camera. Modes 1 and 2
     * only advance events once their text is closed.
     */
    public final void update()
    {
        // GameInput.suspended stops all logic, including events.
        if (GameInput.suspended)
            return;
        try
        {
        // Only state 1 runs game logic; the shop list, buy confirmation, status panel and
        // hero-only states leave the world still.
        switch (screenState)
        {
        case 1:
            // The host pause and the two soft-key menus freeze the world; paint() still runs and
            // reads their keys.
            if (pausedByHost)
                return;
            if (settingsOpen || shopOpen)
                return;
            if (gameMode == 0)
            {
                if (actors != null)
                {
                    // Only slots in the NPC range can follow. Each following actor is moved toward
                    // the hero by ActorAi.
                    for (int k1 = heroSlots + npcCount; k1 < actors.length; k1++)
                        if (actors[k1].following)
                            ActorAi.follow(actors[k1], actors[0]);

                }
                // Zones are skipped in debug mode, where load step 5 loads no event script.
                if (!AppFlags.debugMode)
                {
                    Sprite hero = actors[0];
                    for (int k2 = 0; k2 < triggerZones.length; k2++)
                    {
                        // Zone tile coordinates are shifted left by 4 to get pixels, so zone (5,
                        // 10) covers x 80 to 95 and y 160 to 175, tested against the hero's box 1.
                        // The latch makes the event fire once rather than on every frame the hero
                        // stands there, and the scan stops at the first zone entered.
                        if (!touchingZone && Tools.intersects(hero.posX + hero.boxX[1], hero.posY + hero.boxY[1], hero.boxW[1], hero.boxH[1], triggerZones[k2][0] << 4, triggerZones[k2][1] << 4, 16, 16))
                        {
                            touchingZone = true;
                            EventPlayer.trigger(triggerZones[k2][2]);
                            break;
                        }
                        // While latched, the latch is released as soon as a zone in the scan does
                        // not overlap the hero.
                        if (touchingZone && !Tools.intersects(hero.posX + hero.boxX[1], hero.posY + hero.boxY[1], hero.boxW[1], hero.boxH[1], triggerZones[k2][0] << 4, triggerZones[k2][1] << 4, 16, 16))
                            touchingZone = false;
                    }

                }
                // Debris is processed only while a guardians sprite exists.
                if (guardians != null && debris.size() > 0)
                {
                    for (int j3 = 0; j3 < debris.size(); j3++)
                    {
                        Sprite piece = (Sprite)debris.elementAt(j3);
                        // Each piece counts its own frames, and the loop stops at the first piece
                        // still waiting, so delays add up. Piece 1 starts on the 3rd frame it is
                        // counted, and only then is piece 2 counted; piece 2 starts on its own
                        // 6th.
                        piece.timer++;
                        // pieces start falling one after another
                        if (piece.timer < j3 * 3)
                            break;
                        // Above groundY the piece is still falling by dx and dy. A hit needs box
                        // overlap and the hero's y within 8 pixels of the landing line. The piece
                        // then switches to its landed animation, and the hero is sent to action 3
                        // with the piece recorded as attacker for takeDamage.
                        if (piece.posY < piece.groundY)
                        {
                            piece.active = true;
                            if (!piece.landed)
                            {
                                piece.posY += piece.dy;
                                piece.posX += piece.dx;
                                if (Sprite.collides(actors[0], 1, piece, 1) && Math.abs(actors[0].posY - piece.groundY) < 8)
                                {
                                    setActorState(piece, Stage.STATE_LANDED[0]);
                                    piece.landed = true;
                                    // A piece moving left turns the hero to facing 0, toward where
                                    // the piece came from.
                                    if (piece.dx < 0 && actors[0].facing != 0)
                                    {
                                        actors[0].facing = 0;
                                        actors[0].flip();
                                    }
                                    setActorAction(actors[0], 3);
                                    actors[0].attackerIndex = piece.attackerIndex;
                                }
                            }
                            else
                            if (piece.animationDone())
                                piece.active = false;
                        }
                        else
                        if (!piece.landed)
                        {
                            // A piece that reached the ground without hitting switches to its
                            // landed animation once.
                            setActorState(piece, Stage.STATE_LANDED[0]);
                            piece.landed = true;
                        }
                        else
                        {
                            // A landed piece keeps hurting through the hero's box 2 until its
                            // animation finishes, then it is marked inactive.
                            if (Sprite.collides(actors[0], 2, piece, 1))
                            {
                                if (piece.dx < 0 && actors[0].facing != 0)
                                {
                                    actors[0].facing = 0;
                                    actors[0].flip();
                                }
                                setActorAction(actors[0], 3);
                                actors[0].attackerIndex = piece.attackerIndex;
                            }
                            if (piece.animationDone())
                                piece.active = false;
                        }
                        piece.update();
                        if (debris.size() > 0)
                            debris.setElementAt(piece, j3);
                        if (!piece.active)
                            debris.removeElementAt(j3);
                    }

                }
                if (warpSprites != null)
                {
                    // Shots fly horizontally by dx. A hit needs box 1 overlap and the hero's y
                    // within 8 pixels of the shot's groundY.
                    for (int k3 = 0; k3 < projectiles.size(); k3++)
                    {
                        Sprite shot = (Sprite)projectiles.elementAt(k3);
                        if (Sprite.collides(actors[0], 1, shot, 1) && Math.abs(actors[0].posY - shot.groundY) < 8)
                        {
                            // The hero reacts only when no skill runs and it is not already in
                            // action 3, 6 or 8. The shot's facing is set from its direction before
                            // the hero enters action 3. Either way the shot's owner slot info[3]
                            // becomes the attacker and the shot is removed.
                            if (!skillOneActive && !skillTwoActive && !isSpecialActor(actors[0]))
                            {
                                if (shot.dx < 0)
                                {
                                    if (shot.facing == 2)
                                    {
                                        shot.facing = 0;
                                        shot.flip();
                                    }
                                } else
                                if (shot.facing == 0)
                                {
                                    shot.facing = 2;
                                    shot.flip();
                                }
                                setActorAction(actors[0], 3);
                            }
                            actors[0].attackerIndex = shot.info[3];
                            shot.active = false;
                            projectiles.removeElementAt(k3);
                        }
                        // A shot is dropped once it is half its width past the camera's left edge
                        // while moving left, or past the right edge while moving right.
                        if ((shot.dx < 0 && shot.posX + shot.boxW[1] / 2 < camera.getX()) || (shot.dx > 0 && shot.posX - shot.boxW[1] / 2 > camera.getX() + GameInput.screenWidth))
                        {
                            shot.active = false;
                            if (projectiles.size() > 0)
                                projectiles.removeElementAt(k3);
                            shot.timer = 0;
                        }
                        shot.posX += shot.dx;
                    }

                }
                // Each lang sprite moves by dx, and its facing follows its direction: facing 2
                // while moving left, 0 otherwise.
                if (langSprites != null && effects.size() > 0)
                {
                    for (int l3 = 0; l3 < effects.size(); l3++)
                    {
                        Sprite wolf = (Sprite)effects.elementAt(l3);
                        wolf.active = true;
                        wolf.posX += wolf.dx;
                        if (wolf.dx < 0)
                        {
                            if (wolf.facing == 0)
                            {
                                wolf.facing = 2;
                                wolf.flip();
                            }
                        } else
                        if (wolf.facing == 2)
                        {
                            wolf.facing = 0;
                            wolf.flip();
                        }
                        // Contact within 16 pixels of y while no skill runs turns the hero against
                        // the sprite's facing and sends it to action 6, with the sprite's owner
                        // recorded as attacker.
                        if (Sprite.collides(actors[0], 1, wolf, 2) && Math.abs(actors[0].posY - wolf.posY) < 16 && !skillOneActive && !skillTwoActive)
                        {
                            if (!skillOneActive && !skillTwoActive)
                                if (actors[0].facing == 0)
                                {
                                    if (wolf.facing == 0)
                                    {
                                        actors[0].facing = 2;
                                        actors[0].flip();
                                    }
                                } else
                                if (wolf.facing == 2)
                                {
                                    actors[0].facing = 0;
                                    actors[0].flip();
                                }
                            setActorAction(actors[0], 6);
                            actors[0].attackerIndex = wolf.info[3];
                        }
                        // Leaving the view ends the sprite and clears ActorAi.attackInFlight.
                        if (camera.outOfView(wolf))
                        {
                            wolf.active = false;
                            ActorAi.attackInFlight = false;
                        }
                        wolf.update();
                        if (!wolf.active)
                            effects.removeElementAt(l3);
                    }

                }
                // Bursts are a fixed pool of 5 built in load, and only active ones move. They hit
                // with Sprite.touches on box 1 within 16 pixels of groundY, sending the hero to
                // action 3 unless a skill runs or the hero is already in action 3, 6 or 8. Out of
                // view they turn inactive.
                if (burstEffects != null)
                {
                    for (int i4 = 0; i4 < burstEffects.length; i4++)
                    {
                        if (!burstEffects[i4].active)
                            continue;
                        burstEffects[i4].posX += burstEffects[i4].dx;
                        if (burstEffects[i4].dx < 0)
                        {
                            if (burstEffects[i4].facing == 0)
                            {
                                burstEffects[i4].facing = 2;
                                burstEffects[i4].flip();
                            }
                        } else
                        if (burstEffects[i4].facing == 2)
                        {
                            burstEffects[i4].facing = 0;
                            burstEffects[i4].flip();
                        }
                        if (Sprite.touches(actors[0], 1, burstEffects[i4], 1) && Math.abs(actors[0].posY - burstEffects[i4].groundY) < 16 && !skillOneActive && !skillTwoActive && !isSpecialActor(actors[0]))
                        {
                            actors[0].attackerIndex = burstEffects[i4].info[3];
                            setActorAction(actors[0], 3);
                        }
                        if (camera.outOfViewAt(burstEffects, i4))
                            burstEffects[i4].active = false;
                        burstEffects[i4].update();
                    }

                }
                if (slashActive)
                {
                    for (int j4 = heroSlots + npcCount; j4 < actors.length; j4++)
                    {
                        // The slash from doSkill hits each NPC that is in view, has info[1] 0 and
                        // overlaps it on box 2.
                        if (camera.outOfView(actors[j4]) || actors[j4].info[1] != 0 || !Sprite.collides(actors[j4], 2, slashEffects[0], 2))
                            continue;
                        // Type 5 actors are not damaged. Instead the hero is pushed forward by
                        // turnHeroAround, the actor is removed, its event fires if set, and the
                        // scan stops for this frame.
                        if (actors[j4].info[0] == 5)
                        {
                            turnHeroAround();
                            actors[j4].active = false;
                            if (actors[j4].eventId != 0)
                                EventPlayer.trigger(actors[j4].eventId);
                            break;
                        }
                        // Only actors in their stand or move state are hurt. An actor already in
                        // its hurt state is therefore not hit again on the following frames of the
                        // same slash.
                        if (actors[j4].action[1] != Stage.STATE_STAND[actors[j4].info[0]] && actors[j4].action[1] != Stage.STATE_MOVE[actors[j4].info[0]])
                            continue;
                        setActorState(actors[j4], Stage.STATE_HURT[actors[j4].info[0]]);
                        // The hurt actor turns toward the hero: facing 0 when the hero is to its
                        // right.
                        if (actors[0].posX > actors[j4].posX)
                        {
                            if (actors[j4].facing != 0)
                            {
                                actors[j4].facing = 0;
                                actors[j4].flip();
                            }
                        } else
                        if (actors[j4].facing != 2)
                        {
                            actors[j4].facing = 2;
                            actors[j4].flip();
                        }
                        focusActorIndex = j4;
                        // Damage comes from calcDamage, so boosts, critical hits and the map 2
                        // rule apply. focusActorIndex makes this actor the HUD target.
                        actors[j4].damageTaken = calcDamage(actors[0].attack, actors[j4].defense);
                        actors[j4].hp -= actors[j4].damageTaken;
                        for (int j5 = 0; j5 < hitSparks.length; j5++)
                        {
                            if (hitSparks[j5][2] != 0)
                                continue;
                            // random.nextInt() % w can be negative, so the spark lands up to w - 1
                            // pixels either side of the actor's x: with w 30, a roll of -47 gives
                            // -17. The y offset uses abs and measures down from the top of box 1.
                            int sparkX = random.nextInt() % actors[j4].boxW[1];
                            int sparkY = Math.abs(random.nextInt()) % actors[j4].boxH[1];
                            hitSparks[j5][2] = 1;
                            hitSparks[j5][0] = actors[j4].drawOffsetX + actors[j4].posX + sparkX;
                            hitSparks[j5][1] = (actors[j4].drawOffsetY + actors[j4].posY) - actors[j4].boxH[1] + sparkY;
                            break;
                        }

                    }

                    slashEffects[0].update();
                    // The slash travels 15 pixels per frame in its facing direction. When it
                    // leaves the view it is rewound to frame 0, ready for the next doSkill.
                    if (slashEffects[0].facing == 0)
                        slashEffects[0].posX += 15;
                    else
                        slashEffects[0].posX -= 15;
                    if (camera.outOfViewAt(slashEffects, 0))
                    {
                        slashActive = false;
                        slashEffects[0].frameIndex = 0;
                    }
                }
                // The flying skill hits NPCs that are active, alive, have info[1] 0, are not
                // already knocked or dead, and are within 5 pixels of the hero's y. Damage is
                // twice the hero's attack without calcDamage, or 0 on map 2. Each hit adds to the
                // combo.
                if (flyingSkills != null)
                {
                    if (flyingSkills[0].active)
                    {
                        for (int k4 = heroSlots + npcCount; k4 < actors.length; k4++)
                        {
                            if (Sprite.collides(actors[k4], 1, flyingSkills[0], 2) && actors[k4].info[1] == 0 && actors[k4].active && Math.abs(actors[k4].posY - actors[0].posY) < 5
                                    && Sprite.collides(actors[k4], 1, flyingSkills[0], 2) && actors[k4].action[1] != Stage.STATE_KNOCKED[actors[k4].info[0]] && actors[k4].action[1] != Stage.STATE_DEAD[actors[k4].info[0]] && actors[k4].hp > 0)
                            {
                                if (mapType != 2)
                                    actors[k4].damageTaken = actors[0].attack << 1;
                                else
                                    actors[k4].damageTaken = 0;
                                focusActorIndex = k4;
                                actors[k4].hp -= actors[k4].damageTaken;
                                lastHitMillis = System.currentTimeMillis();
                                comboHits++;
                                setActorState(actors[k4], Stage.STATE_KNOCKED[actors[k4].info[0]]);
                                for (int k5 = 0; k5 < hitSparks.length; k5++)
                                {
                                    if (hitSparks[k5][2] != 0)
                                        continue;
                                    int sparkX = random.nextInt() % actors[k4].boxW[1];
                                    int sparkY = Math.abs(random.nextInt()) % actors[k4].boxH[1];
                                    hitSparks[k5][2] = 1;
                                    hitSparks[k5][0] = actors[k4].drawOffsetX + actors[k4].posX + sparkX;
                                    hitSparks[k5][1] = (actors[k4].drawOffsetY + actors[k4].posY) - actors[k4].boxH[1] + sparkY;
                                    break;
                                }
                            }
                        }

                        // It moves by the dx set at launch. It stops when it leaves the view, or
                        // when it is level with or behind the hero relative to the hero's facing.
                        flyingSkills[0].posX += flyingSkills[0].dx;
                        if (camera.outOfViewAt(flyingSkills, 0))
                            flyingSkills[0].active = false;
                        if (actors[0].facing == 0)
                        {
                            if (flyingSkills[0].posX <= actors[0].posX)
                                flyingSkills[0].active = false;
                        } else
                        if (flyingSkills[0].posX >= actors[0].posX)
                            flyingSkills[0].active = false;
                    }
                    flyingSkills[0].update();
                }
                if (pickups.size() > 0)
                {
                    for (int l4 = 0; l4 < pickups.size(); l4++)
                    {
                        // Each pickup entry is a Sprite[] whose element 0 carries the kind. A
                        // pickup is collected by box 2 overlap and removed at once.
                        Sprite pickup[] = (Sprite[])pickups.elementAt(l4);
                        switch (pickup[0].kind)
                        {
                        default:
                            break;

                        case 0:
                            if (pickup[0].active)
                            {
                                pickup[0].update();
                                if (Sprite.collides(actors[0], 2, pickup[0], 2))
                                {
                                    pickup[0].active = false;
                                    pickups.removeElementAt(l4);
                                    // Kinds 0 and 1 heal 60 and 30, capped at maxHp; for example,
                                    // hp 980 of 1000 becomes 1000.
                                    actors[0].hp += 60;
                                    if (actors[0].hp > actors[0].maxHp)
                                        actors[0].hp = actors[0].maxHp;
                                    showMessage("\u751f\u547d\u6062\u590d60\u70b9");
                                }
                            }
                            break;

                        case 1:
                            if (pickup[0].active)
                            {
                                pickup[0].update();
                                if (Sprite.collides(actors[0], 2, pickup[0], 2))
                                {
                                    pickup[0].active = false;
                                    pickups.removeElementAt(l4);
                                    actors[0].hp += 30;
                                    if (actors[0].hp > actors[0].maxHp)
                                        actors[0].hp = actors[0].maxHp;
                                    showMessage("\u751f\u547d\u6062\u590d30\u70b9");
                                }
                            }
                            break;

                        case 2:
                            if (pickup[0].active)
                            {
                                pickup[0].update();
                                if (Sprite.collides(actors[0], 2, pickup[0], 2))
                                {
                                    pickup[0].active = false;
                                    pickups.removeElementAt(l4);
                                    // Kinds 2 and 3 start timer slots 3 and 4 at the current
                                    // second, the same as buying shop items 2 and 3.
                                    skillCooldowns[3] = (int)elapsedMillis / 1000;
                                    skillElapsed[3] = 0;
                                    showMessage("\u4e00\u5b9a\u65f6\u95f4\u5185\u653b\u51fb\u63d0\u9ad8100%");
                                }
                            }
                            break;

                        case 3:
                            if (pickup[0].active)
                            {
                                pickup[0].update();
                                if (Sprite.collides(actors[0], 2, pickup[0], 2))
                                {
                                    pickup[0].active = false;
                                    pickups.removeElementAt(l4);
                                    skillCooldowns[4] = (int)elapsedMillis / 1000;
                                    skillElapsed[4] = 0;
                                    showMessage("\u4e00\u5b9a\u65f6\u95f4\u5185\u9632\u5fa1\u63d0\u9ad8100%");
                                }
                            }
                            break;

                        case 4:
                            if (pickup[0].active)
                            {
                                pickup[0].update();
                                if (Sprite.collides(actors[0], 2, pickup[0], 2))
                                {
                                    pickup[0].active = false;
                                    pickups.removeElementAt(l4);
                                    // Gold scales with mapType: 200 * mapType plus 0 to 19 times
                                    // mapType. On map 3 with a random part of 7 that is 600 + 21 =
                                    // 621; on map 0 it is always 0.
                                    int gold = 200 * mapType + Math.abs(random.nextInt() % 20) * mapType;
                                    actors[0].money += gold;
                                    showMessage(new StringBuffer("\u83b7\u5f97").append(gold).append("\u91d1\u5e01").toString());
                                }
                            }
                            break;
                        }
                    }
                }
                // While a dialog is open the world stops and only animations advance. Actors in a
                // non-zero action return to action 0 when their animation ends. While the hero is
                // in action 24, those actors only animate and skip update(). Sparks are cleared
                // and the frame ends.
                if (dialogOpen)
                {
                    if (actors != null && gameMode == 0)
                    {
                        for (int i5 = 0; i5 < actors.length; i5++)
                            if (actors[i5].active)
                            {
                                if (actors[i5].action[1] != 0)
                                {
                                    if (actors[i5].animationDone() && actors[0].action[1] != 24)
                                        setActorState(actors[i5], 0);
                                    if (actors[0].action[1] == 24)
                                    {
                                        actors[i5].animate();
                                        continue;
                                    }
                                }
                                actors[i5].update();
                            }

                    }
                    for (int j5 = 0; j5 < hitSparks.length; j5++)
                        if (hitSparks[j5][2] != 0)
                            hitSparks[j5][2] = 0;

                    return;
                }
                // During a skill only hero input runs; handleInput counts frames in actions 16 and
                // 19, and paint() plays the rest of the skill.
                if (skillOneActive || skillTwoActive)
                {
                    handleInput(0);
                    return;
                }
                // luojianItems exists only after a map-play load, so drops stay untouched in other
                // modes.
                if (luojianItems != null)
                    updateDrops();
                handleInput(0);
                updateWorld();
                // Right soft opens the shop menu except on map 2, and left soft opens settings.
                // Both are then drawn and driven by paint().
                if (GameInput.rightSoftPressed() && mapType != 2)
                {
                    shopOpen = true;
                    GameInput.clearKey();
                }
                else if (GameInput.leftSoftPressed())
                {
                    settingsOpen = true;
                    GameInput.clearKey();
                }
                // Extra experience carries over: exp 130 with expToNext 100 leaves 30 at the next
                // level. At most one level is gained per frame. levelUpStats then sets the new
                // expToNext and refills hp, and action 25 plays the level-up rise.
                if (actors[0].exp >= actors[0].expToNext)
                {
                    actors[0].exp = actors[0].exp - actors[0].expToNext;
                    actors[0].level++;
                    levelUpStats();
                    setActorAction(actors[0], 25);
                }
                // At level 4, unlockedEnding is set and the view is asked for its level prompt.
                if (actors[0].level == 4)
                {
                    unlockedEnding = true;
                    MIDlet1.instance.view.showPrompt(0, 2, MIDlet1.instance.view.levelPrompt);
                }
                // Map 2 runs the tutorial script. The first frame with a pending event plays it,
                // right soft skips to map3 through a fresh load, and events 8, 9 and 11 to 14 play
                // as soon as they are pending. Other events wait until setActorAction has moved
                // stageIndex one past cooldownBase and more than 5 frames have passed.
                if (mapType == 2)
                {
                    if (firstRun && EventPlayer.hasEvent())
                    {
                        EventPlayer.play();
                        firstRun = false;
                        return;
                    }
                    if (GameInput.rightSoftPressed())
                    {
                        gameMode = 0;
                        mapType = 3;
                        mapName = "map3";
                        GameInput.setScreen(GameInput.SCREEN_LOAD);
                        return;
                    }
                    if ((EventPlayer.currentEvent == 8 || EventPlayer.currentEvent == 9 || EventPlayer.currentEvent == 11 || EventPlayer.currentEvent == 12 || EventPlayer.currentEvent == 13 || EventPlayer.currentEvent == 14) && EventPlayer.hasEvent())
                    {
                        EventPlayer.play();
                        return;
                    }

                    // Example: if step 2 completes more than 5 frames after the previous step,
                    // stageIndex is 3 and cooldownBase stays 2. On the 6th frame after that,
                    // cooldownBase becomes 3 and the pending event plays.
                    cooldownTicks++;
                    if (stageIndex == cooldownBase + 1 && cooldownTicks > 5)
                    {
                        cooldownBase++;
                        cooldownTicks = 0;
                        if (EventPlayer.hasEvent())
                        {
                            EventPlayer.play();
                            return;
                        }
                    }
                }
                else
                if (EventPlayer.hasEvent())
                {
                    // On maps other than 2, a pending event plays and ends the frame, so the
                    // camera does not move that frame.
                    EventPlayer.play();
                    return;
                }
                // The shake lasts four frames after shakeActive is set, scrolling the camera 8
                // pixels back and forth on alternate frames.
                if (shakeActive)
                {
                    shakeTicker++;
                    if (shakeTicker > 3)
                    {
                        shakeActive = false;
                        shakeTicker = 0;
                    }
                    int shakeDir;
                    if (shakeTicker % 2 == 0)
                        shakeDir = 1;
                    else
                        shakeDir = -1;
                    camera.scroll(0, 0, shakeDir * -8, shakeDir * 8);
                }
                int cameraDx;
                // The camera aims 40 pixels ahead of the hero in its facing direction. Each frame
                // it closes a sixth of the horizontal gap and half the vertical gap. Example: hero
                // centre x 200 facing 0, viewport x 0 and width 240: the gap is 240 - 120 = 120,
                // so the camera scrolls 20.
                if (actors[0].facing == 0)
                    cameraDx = (actors[0].centerX() + 40) - (viewports[0].x + (viewports[0].width >> 1));
                else
                    cameraDx = (actors[0].centerX() - 40) - (viewports[0].x + (viewports[0].width >> 1));
                int cameraDy = actors[0].centerY() - (viewports[0].y + (viewports[0].height >> 1));
                if (cameraLocked)
                {
                    // While locked, the camera does not scroll right once the viewport's x passes
                    // cameraMaxX.
                    if (viewports[0].x > cameraMaxX && cameraDx > 0)
                        cameraDx = 0;
                    cameraFollow = true;
                } else
                if (messageStartSec == 0 && !dialogOpen && noEnemiesNear)
                {
                    // When no enemies are near and no dialog is open, the current second is
                    // recorded. cameraFollow lets this raise the gogo indicator only once until
                    // cameraLocked is set again.
                    messageStartSec = (int)elapsedMillis / 1000;
                    if (cameraFollow)
                    {
                        messageVisible = true;
                        cameraFollow = false;
                    }
                }
                camera.scroll(0, 0, cameraDx / 6, cameraDy / 2);
            }
            // Text modes hold events back until their dialog, help or scrolling text is closed.
            if (gameMode != 0)
            {
                if (scrollingTextOpen)
                    return;
                if (helpOpen)
                    return;
                if (dialogOpen)
                    return;
                if (EventPlayer.hasEvent())
                    EventPlayer.play();
            }
            return;

        default:
            return;
        }
        }
        catch (Exception ex)
        {
            // Errors in a frame are printed and swallowed, so update() returns normally and the
            // rest of that frame is skipped.
            ex.printStackTrace();
        }
    }

    /**
     * Draws the current screen. For overlays it also reads their keys, so the shop, settings,
     * help, status panel, buy confirmation and pause screen are driven from here rather than from
     * update(). It also runs the two skills' visual sequences and applies their damage, and it
     * draws the HUD, combo counter, hints, dialog and timed messages. States 1, 3, 5 and 6 share
     * the play view; state 4 draws only the hero.
     */
    public final void paint(Graphics graphics)
    {
        switch (screenState)
        {
        case 1:
        case 3:
        case 5:
        case 6:
            // The host pause replaces everything with a black screen and two strings.
            if (pausedByHost)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameInput.screenWidth, GameInput.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("\u6e38\u620f\u5df2\u6682\u505c", GameInput.screenWidth / 2, GameInput.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u7ee7\u7eed\u6e38\u620f", GameInput.screenWidth - 5, GameInput.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                // Right soft is read here because update() returns early while paused.
                if (GameInput.rightSoftPressed())
                {
                    pausedByHost = false;
                    GameInput.clearKey();
                }
                return;
            }
            GameInput.paintFrame(graphics, 0);
            if (gameMode == 0)
            {
                // The map and its background are not drawn while a skill sequence runs.
                if (!skillOneActive && !skillTwoActive)
                {
                    camera.paintMap(graphics, 0);
                    if (backgroundImage != null)
                        camera.paintBackground(graphics, 0, backgroundImage);
                }
                if (!dialogOpen)
                    if (skillOneActive)
                    {
                        // Skill one. After 10 frames in action 16 (counted by handleInput), the
                        // screen is filled in alternating black and white, one colour per frame,
                        // stepped by flashStep. Then the phoenix rises while the five fire sprites
                        // move 18 pixels right per frame. Once the last fire is 70 pixels past the
                        // right edge, a second four-frame flash runs on flashFrame and the damage
                        // is applied.
                        int flashColors[] = {0, 16777215, 0, 16777215};
                        if (skillUseCount >= 10)
                        {
                            if (flashStep >= flashColors.length)
                            {
                                for (int k1 = 0; k1 < phoenixEffects.length; k1++)
                                {
                                    phoenixEffects[k1].posX += 15;
                                    // screenHeight / (screenHeight / 15) is close to 15: on a
                                    // 320-pixel screen it is 320 / 21 = 15.
                                    phoenixEffects[k1].posY -= GameInput.screenHeight / (GameInput.screenHeight / 15);
                                    phoenixEffects[k1].update();
                                }

                                for (int i2 = 0; i2 < fireEffects.length; i2++)
                                {
                                    fireEffects[i2].posX += 18;
                                    fireEffects[i2].update();
                                    // Only the last fire sprite's position ends the flight phase.
                                    if (i2 == fireEffects.length - 1 && fireEffects[i2].posX > GameInput.screenWidth + 70)
                                    {
                                        int endColors[] = {0, 16777215, 0, 16777215};
                                        if (flashFrame >= endColors.length)
                                        {
                                            // Every target takes bonusDamage(level) * 3 +
                                            // skillDamage(level): level 1 gives 30 + 200 = 230,
                                            // and level 7 gives 123 + 460 = 583.
                                            int level = actors[0].level;
                                            int damage = bonusDamage(level) * 3 + skillDamage(level);
                                            // Skill one starts the 30-second tempDebuffMillis
                                            // effect, cancels tempBuffMillis, and starts cooldown
                                            // slot 0.
                                            tempDebuffMillis = System.currentTimeMillis();
                                            tempBuffMillis = 0L;
                                            skillCooldowns[0] = (int)elapsedMillis / 1000;
                                            skillElapsed[0] = 0;
                                            setActorAction(actors[0], 0);
                                            for (int i3 = heroSlots + npcCount; i3 < actors.length; i3++)
                                            {
                                                // Targets must be awake, alive, have info[1] 0, not
                                                // be role 1 or type 5, and not already be knocked or
                                                // dead. Being in view is not checked, so NPCs
                                                // anywhere on the map are hit.
                                                if (actors[i3].info[0] == 5 || actors[i3].info[1] != 0 || actors[i3].role == 1 || actors[i3].awake != 1 || actors[i3].hp <= 0 || actors[i3].action[1] == Stage.STATE_KNOCKED[actors[i3].info[0]] || actors[i3].action[1] == Stage.STATE_DEAD[actors[i3].info[0]])
                                                    continue;
                                                setActorState(actors[i3], Stage.STATE_KNOCKED[actors[i3].info[0]]);
                                                actors[i3].damageTaken = damage;
                                                focusActorIndex = i3;
                                                actors[i3].hp -= actors[i3].damageTaken;
                                                for (int l3 = 0; l3 < hitSparks.length; l3++)
                                                {
                                                    if (hitSparks[l3][2] != 0)
                                                        continue;
                                                    int sparkX = random.nextInt() % actors[i3].boxW[1];
                                                    int sparkY = Math.abs(random.nextInt()) % actors[i3].boxH[1];
                                                    hitSparks[l3][2] = 1;
                                                    hitSparks[l3][0] = actors[i3].drawOffsetX + actors[i3].posX + sparkX;
                                                    hitSparks[l3][1] = (actors[i3].drawOffsetY + actors[i3].posY) - actors[i3].boxH[1] + sparkY;
                                                    break;
                                                }

                                            }

                                            // resetLevel returns the effect sprites to their start
                                            // points and zeroes the counters for the next use.
                                            skillOneActive = false;
                                            resetLevel();
                                        } else
                                        {
                                            graphics.setColor(endColors[flashFrame]);
                                            graphics.fillRect(0, 0, GameInput.screenWidth, GameInput.screenHeight);
                                            flashFrame++;
                                        }
                                    }
                                }

                                camera.paintOverlay(graphics, 0, fireEffects);
                                camera.paintOverlay(graphics, 0, phoenixEffects);
                            } else
                            {
                                // Before the effects, each frame fills the screen with the next
                                // colour in flashColors and advances flashStep.
                                graphics.setColor(flashColors[flashStep]);
                                graphics.fillRect(0, 0, GameInput.screenWidth, GameInput.screenHeight);
                                flashStep++;
                            }
                        }
                    } else
                    if (skillTwoActive)
                    {
                        // Skill two. After the same 10-frame wait and flash, the three arrows fall
                        // with dy growing by 4 per frame until each reaches its landing y, where
                        // it plays its animation. When the last arrow's animation ends, a second
                        // flash runs. Then tempBuffMillis and cooldown slot 1 start, and
                        // skillDamage hits every eligible NPC.
                        int flashColors[] = {0, 16777215, 0, 16777215};
                        if (skillUseCount >= 10)
                            if (flashStep >= flashColors.length)
                            {
                                for (int j4 = 0; j4 < arrowProjectiles.length; j4++)
                                {
                                    // shakeActive is set throughout, but the shake itself plays in
                                    // update() only after the skill has ended.
                                    shakeActive = true;
                                    if (arrowProjectiles[j4].posY >= arrowProjectiles[j4].targetY)
                                    {
                                        arrowProjectiles[j4].posY = arrowProjectiles[j4].targetY;
                                        arrowProjectiles[j4].animate();
                                        if (j4 == arrowProjectiles.length - 1 && arrowProjectiles[j4].animationDone())
                                        {
                                            int endColors[] = {0, 16777215, 0, 16777215};
                                            if (flashFrame >= endColors.length)
                                            {
                                                tempBuffMillis = System.currentTimeMillis();
                                                tempDebuffMillis = 0L;
                                                skillCooldowns[1] = (int)elapsedMillis / 1000;
                                                skillElapsed[1] = 0;
                                                setActorAction(actors[0], 0);
                                                skillTwoActive = false;
                                                resetLevel();
                                                int damage = skillDamage(actors[0].level);
                                                for (int k4 = heroSlots + npcCount; k4 < actors.length; k4++)
                                                {
                                                    if (actors[k4].info[0] == 5 || actors[k4].info[1] != 0 || actors[k4].role == 1 || actors[k4].awake != 1 || actors[k4].hp <= 0 || actors[k4].action[1] == Stage.STATE_KNOCKED[actors[k4].info[0]] || actors[k4].action[1] == Stage.STATE_DEAD[actors[k4].info[0]])
                                                        continue;
                                                    setActorState(actors[k4], Stage.STATE_KNOCKED[actors[k4].info[0]]);
                                                    focusActorIndex = k4;
                                                    actors[k4].damageTaken = damage;
                                                    actors[k4].hp -= actors[k4].damageTaken;
                                                    for (int i5 = 0; i5 < hitSparks.length; i5++)
                                                    {
                                                        if (hitSparks[i5][2] != 0)
                                                            continue;
                                                        int sparkX = random.nextInt() % actors[k4].boxW[1];
                                                        int sparkY = Math.abs(random.nextInt()) % actors[k4].boxH[1];
                                                        hitSparks[i5][2] = 1;
                                                        hitSparks[i5][0] = actors[k4].drawOffsetX + actors[k4].posX + sparkX;
                                                        hitSparks[i5][1] = (actors[k4].drawOffsetY + actors[k4].posY) - actors[k4].boxH[1] + sparkY;
                                                        break;
                                                    }

                                                }

                                            } else
                                            {
                                                graphics.setColor(endColors[flashFrame]);
                                                graphics.fillRect(0, 0, GameInput.screenWidth, GameInput.screenHeight);
                                                flashFrame++;
                                            }
                                        }
                                    } else
                                    {
                                        // Example: the first arrow starts at y -50 with dy 10 and
                                        // passes -40, -26, -8 and 14 before stopping at 222.
                                        arrowProjectiles[j4].posY += arrowProjectiles[j4].dy;
                                        arrowProjectiles[j4].dy += 4;
                                    }
                                }

                                // The dragon overlay is pinned at (60, 116) on every frame of the
                                // arrow phase.
                                dragonEffects[0].posX = 60;
                                dragonEffects[0].posY = 116;
                                dragonEffects[0].update();
                                camera.paintOverlay(graphics, 0, arrowProjectiles);
                                camera.paintOverlay(graphics, 0, dragonEffects);
                            } else
                            {
                                graphics.setColor(flashColors[flashStep]);
                                graphics.fillRect(0, 0, GameInput.screenWidth, GameInput.screenHeight);
                                flashStep++;
                            }
                    }
                // Shots are drawn before the actors, and drawn again after them when their groundY
                // is below the hero's y. Shots lower on screen therefore overlap the hero.
                if (warpSprites != null && projectiles.size() > 0)
                {
                    Sprite shots[] = new Sprite[projectiles.size()];
                    for (int i1 = 0; i1 < projectiles.size(); i1++)
                        shots[i1] = (Sprite)projectiles.elementAt(i1);

                    camera.paintSprites(graphics, 0, shots);
                }
                // Pickups, drops and effects are merged with actors into one array so a single
                // paintSprites call draws them together. Pickups contribute element 0 of their
                // array, and drops and effects are passed as copies.
                if (pickups.size() <= 0 && drops.size() <= 0 && effects.size() <= 0)
                {
                    camera.paintSprites(graphics, 0, actors);
                } else
                {
                    Sprite all[] = new Sprite[actors.length + pickups.size() + drops.size() + effects.size()];
                    System.arraycopy(actors, 0, all, 0, actors.length);
                    if (pickups.size() > 0)
                    {
                        for (int l1 = 0; l1 < pickups.size(); l1++)
                        {
                            Sprite pickup[] = (Sprite[])pickups.elementAt(l1);
                            System.arraycopy(pickup, 0, all, actors.length + l1, 1);
                        }

                    }
                    if (drops.size() > 0)
                    {
                        for (int i2 = 0; i2 < drops.size(); i2++)
                        {
                            Sprite drop = (Sprite)drops.elementAt(i2);
                            all[actors.length + pickups.size() + i2] = drop.copy();
                        }

                    }
                    if (effects.size() > 0)
                    {
                        for (int j2 = 0; j2 < effects.size(); j2++)
                        {
                            Sprite effect = (Sprite)effects.elementAt(j2);
                            all[actors.length + pickups.size() + drops.size() + j2] = effect.copy();
                        }

                    }
                    camera.paintSprites(graphics, 0, all);
                }
                // level-up animation above the hero
                if (actors[0].action[1] == 25)
                {
                    if (skipAnimIndex < 2)
                        skipAnimIndex++;
                    // The rise climbs 2 pixels per frame and the frame index stops at 2;
                    // handleInput resets both when action 25 ends.
                    skipAnimOffset = skipAnimOffset + 2;
                    Tools.drawRegion(resourceImages[77], skipAnimFrames[skipAnimIndex][0], skipAnimFrames[skipAnimIndex][1], skipAnimFrames[skipAnimIndex][2], skipAnimFrames[skipAnimIndex][3], 0, actors[0].posX - camera.getX(), (actors[0].posY - camera.getY() - resourceImages[77].getHeight()) - skipAnimOffset, Graphics.HCENTER | Graphics.BOTTOM, graphics);
                }
                // During a skill nothing below is drawn: no HUD, menus or messages.
                if (skillOneActive || skillTwoActive)
                    return;
                if (slashEffects != null && slashActive)
                    camera.paintSprite(graphics, 0, slashEffects[0]);
                // Debris is drawn after the actors.
                if (guardians != null && debris.size() > 0)
                {
                    Sprite pieces[] = new Sprite[debris.size()];
                    for (int k2 = 0; k2 < pieces.length; k2++)
                        pieces[k2] = (Sprite)debris.elementAt(k2);

                    camera.paintSprites(graphics, 0, pieces);
                }
                if (warpSprites != null && projectiles.size() > 0)
                {
                    Sprite shots[] = new Sprite[projectiles.size()];
                    for (int l2 = 0; l2 < projectiles.size(); l2++)
                    {
                        shots[l2] = (Sprite)projectiles.elementAt(l2);
                        if (shots[l2].groundY > actors[0].posY)
                            camera.paintSprite(graphics, 0, shots[l2]);
                    }

                }
                if (burstEffects != null)
                {
                    for (int j3 = 0; j3 < burstEffects.length; j3++)
                        camera.paintSprite(graphics, 0, burstEffects[j3]);

                }
                if (flyingSkills != null)
                    camera.paintSprite(graphics, 0, flyingSkills[0]);
                // tutorial key hints
                if (mapType == 2 && stageIndex != 8 && GameInput.teachDone == 0)
                {
                    // hintFrames[stageIndex] lists cells of teachImage to draw above the hero,
                    // centred on its x and bobbing 1 pixel. Example: step 1 shows cell 5 five
                    // times, starting two and a half cells left of the hero.
                    int hintFrames[][] = {
                        { 5 },
                        { 5, 5, 5, 5, 5 },
                        { 15, 15 },
                        { 15, 15, 5 },
                        { 3 },
                        { 11 },
                        { 10 },
                        new int[1]
                    };

                    // Each hint cell is a sixteenth of teachImage's width.
                    int cellW = teachImage.getWidth() / 16;
                    int cellH = teachImage.getHeight();
                    blinkTick++;
                    if (blinkTick % 2 == 0)
                        blinkDir = 1;
                    else
                        blinkDir = -1;
                    for (int i4 = 0; i4 < hintFrames[stageIndex].length; i4++)
                        Tools.drawClipped(graphics, teachImage, actors[0].drawOffsetX + actors[0].posX - hintFrames[stageIndex].length * cellW / 2 + i4 * cellW, actors[0].drawOffsetY + actors[0].posY - 78 - cellH + blinkDir, hintFrames[stageIndex][i4] * cellW, 0, cellW, cellH);
                    graphics.setColor(16777215);
                    Tools.drawBorderedString(graphics, "\u8df3\u8fc7", GameInput.screenWidth, GameInput.screenHeight, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT);
                }
                // The kill effect keeps the screen shaking on every frame it is visible.
                if (killEffectVisible)
                {
                    shakeActive = true;
                    graphics.drawImage(killEffectImage, GameInput.screenWidth / 2, GameInput.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // HUD: hp, rage and exp bars filled by drawBar at fixed positions over
                // hudImages[0], plus the level number.
                if (!skillOneActive && !skillTwoActive)
                {
                    int barPos[][] = {
                        {25, 6}, {25, 20}, {25, 34}
                    };
                    int barValues[][] = {
                        {actors[0].hp, actors[0].maxHp}, {actors[0].rage, actors[0].maxRage}, {actors[0].exp, actors[0].expToNext}
                    };
                    int levelPos[] = {
                        26, 46
                    };

                    graphics.drawImage(hudImages[0], 0, 0, 0);
                    for (int l4 = 0; l4 < barPos.length; l4++)
                        drawBar(graphics, hudImages[l4 + 1], barValues[l4][0], barValues[l4][1], barPos[l4][0], barPos[l4][1]);

                    Tools.drawNumber(graphics, hudImages[8], actors[0].level, levelPos[0], levelPos[1]);
                    // The target bar shows while the last actor hit is still engaged.
                    if (actors != null && actors.length >= focusActorIndex && actors[focusActorIndex].engaged)
                    {
                        // The target bar sits one line plus its frame height above the bottom, to
                        // the right of a portrait that is an eighth of hudImages[6] wide.
                        int barY = GameInput.screenHeight - Stage.LINE_HEIGHT - hudImages[5].getHeight();
                        int barX = 8 + hudImages[6].getWidth() / 8;
                        int barOffset[] = {
                            7, 14
                        };
                        int nameOffset[] = {
                            29, 6
                        };
                        int portraitTypes[] = {
                            0, 1, 2, 3, 4, 6, 7, 8
                        };
                        int portrait = 0;
                        // portraitTypes maps info[0] to a column of the eight-portrait strip;
                        // types not listed use column 0.
                        for (int k8 = 0; k8 < portraitTypes.length; k8++)
                            if (actors[focusActorIndex].info[0] == portraitTypes[k8])
                                portrait = k8;

                        Tools.drawRegion(hudImages[6], portrait * (hudImages[6].getWidth() / 8), 0, hudImages[6].getWidth() / 8, hudImages[6].getHeight(), 0, 3, barY, 0, graphics);
                        int frameImage = 5;
                        int fillImage = 4;
                        // Types 3, 4, 6 and 8 use the alternate frame and fill images, 9 and 10.
                        if (actors[focusActorIndex].info[0] == 3 || actors[focusActorIndex].info[0] == 4 || actors[focusActorIndex].info[0] == 6 || actors[focusActorIndex].info[0] == 8)
                        {
                            frameImage = 9;
                            fillImage = 10;
                        }
                        graphics.drawImage(hudImages[frameImage], barX, barY, 0);
                        drawBar(graphics, hudImages[fillImage], actors[focusActorIndex].hp, actors[focusActorIndex].maxHp, barX + barOffset[0], barY + barOffset[1]);
                    }
                    // Five skill icons are drawn right to left from the right edge, each a fifth
                    // of hudImages[7].
                    for (int k6 = 0; k6 < 5; k6++)
                    {
                        Tools.drawRegion(hudImages[7], (hudImages[7].getWidth() / 5) * k6, 0, hudImages[7].getWidth() / 5, hudImages[7].getHeight(), 0, GameInput.screenWidth - (3 + hudImages[7].getWidth() / 5) * k6 - 3, 3, Graphics.TOP | Graphics.RIGHT, graphics);
                        if (skillCooldowns[k6] != 0)
                        {
                            // Elapsed time is updated until it reaches the duration, then the slot
                            // clears. That makes the skill usable again and, for slots 3 and 4,
                            // ends the boost.
                            if (skillElapsed[k6] < skillDurations[k6])
                                skillElapsed[k6] = (int)elapsedMillis / 1000 - skillCooldowns[k6];
                            else
                                skillCooldowns[k6] = 0;
                            // A black cover shrinks from the top as time passes. With icon height
                            // 30, duration 30 and 10 seconds gone, shade is 27 * 10000 / 30 / 1000
                            // = 9, and the cover is 24 - 9 = 15 pixels tall from y 15.
                            int shade = (hudImages[7].getHeight() - 3) * (skillElapsed[k6] * 1000) / skillDurations[k6] / 1000;
                            graphics.setColor(0);
                            graphics.fillRect((GameInput.screenWidth - (3 + hudImages[7].getWidth() / 5) * k6 - 3) - (hudImages[7].getWidth() / 5 - 3), shade + 6, hudImages[7].getWidth() / 5 - 6, (hudImages[7].getHeight() - 6) - shade);
                        }
                    }
                }

                // An open dialog is drawn over the HUD and ends the frame, so menus and messages
                // wait.
                if (dialogOpen)
                {
                    drawDialog(graphics);
                    return;
                }
                // The right-corner image is hidden on map 2, where the shop key is ignored. It
                // bobs 1 pixel on a six-tick cycle.
                if (mapType != 2)
                    graphics.drawImage(jiaoImages[1], GameInput.screenWidth - 5, (GameInput.screenHeight - 3) + (int)(MIDlet1.ticks % 6L) / 3, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(jiaoImages[0], 5, GameInput.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                if (comboHits > 1)
                {
                    graphics.setColor(16711680);
                    // digits right-aligns the counter against the zhan image; for example, 12 hits
                    // move it two digit widths left.
                    int digits = 1;
                    if (comboHits < 100 && comboHits >= 10)
                        digits = 2;
                    else
                    if (comboHits > 99)
                        digits = 3;
                    // The counter slides in 14 pixels per frame until comboBarWidth is 42.
                    // zhanImage shows its top half while the width is below 22 and its bottom half
                    // after.
                    if (comboBarWidth < 42)
                        comboBarWidth += 14;
                    Tools.drawNumber(graphics, bigNumberImage, comboHits, GameInput.screenWidth - comboBarWidth + 42 - zhanImage.getWidth() - (bigNumberImage.getWidth() / 10) * digits, GameInput.screenHeight / 4);
                    Tools.drawRegion(zhanImage, 0, (zhanImage.getHeight() / 2) * (comboBarWidth / 22), zhanImage.getWidth(), zhanImage.getHeight() / 2, 0, GameInput.screenWidth, GameInput.screenHeight / 4, Graphics.TOP | Graphics.RIGHT, graphics);
                }
                // The shop list (state 3) and buy confirmation (state 5) share this panel: a black
                // box, a list of up to 9 rows, a scrolling description below it, and the hero's
                // money at the bottom.
                if (screenState == 3 || screenState == 5)
                {
                    int top = GameInput.screenHeight / 24;
                    int width = panelImages[0].getWidth() << 1;
                    int height = (GameInput.screenHeight * 11) / 12;
                    // Height is eleven twelfths of the screen, capped at 12 lines plus 1 pixel.
                    if (height > Stage.LINE_HEIGHT * 12)
                        height = Stage.LINE_HEIGHT * 12 + 1;
                    int left = (GameInput.screenWidth - width) / 2;
                    panelImages[0].getHeight();
                    panelImages[1].getHeight();
                    panelImages[3].getHeight();
                    graphics.setClip(0, 0, GameInput.screenWidth, GameInput.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(left, top, width, height);
                    graphics.setColor(16777215);
                    graphics.drawString("\u4ef7\u683c", (left + width) - 10, top, Graphics.TOP | Graphics.RIGHT);
                    graphics.drawString("\u540d\u79f0", left + 10, top, Graphics.TOP | Graphics.LEFT);
                    // Rows are the lines left after the header, description and money lines: a
                    // height of 12 lines gives 9 rows, and 10 lines give 7.
                    int rows = height / Stage.LINE_HEIGHT - 3;
                    if (rows > 9)
                        rows = 9;
                    graphics.setColor(10053222);
                    graphics.fillRect(left + 9, top + Stage.LINE_HEIGHT, width - 18, Stage.LINE_HEIGHT * rows);
                    // Only state 3 moves the cursor; in state 5 the list stays still behind the
                    // confirm box.
                    if (screenState == 3)
                    {
                        if (GameInput.upPressed())
                        {
                            if (shopRow > 0)
                                shopRow--;
                            else if (shopPage > 0)
                                shopPage--;
                            shopTick = 0;
                            GameInput.clearKey();
                        } else if (GameInput.downPressed()) {
                            // Past the last visible row the list scrolls by page instead. shopPage
                            // goes up to shopImages.length - rows, so with 7 rows the page runs 0
                            // to 2 and the last item index is 8.
                            if (shopRow < rows - 1)
                                shopRow++;
                            else if (shopPage < shopImages.length - rows)
                                shopPage++;
                            shopTick = 0;
                            GameInput.clearKey();
                        } else if (GameInput.firePressed()) {
                            // Fire opens the confirmation for item shopRow + shopPage; right soft
                            // returns to play.
                            screenState = 5;
                            shopTick = 0;
                            GameInput.clearKey();
                        } else if (GameInput.rightSoftPressed()) {
                            screenState = 1;
                            shopTick = 0;
                            GameInput.clearKey();
                        }
                    }
                    // Short names for items 0 to 8, indexed by row + shopPage.
                    String itemNames[] = {
                        "\u5c0f\u8840", "\u5927\u8840", "\u73ca\u745a", "\u739b\u7459", "\u9752\u7389", "\u7fe1\u7fe0", "\u73cd\u73e0", "\u5170\u82b1", "\u83ca\u82b1"
                    };
                    for (int l15 = 0; l15 < rows; l15++)
                    {
                        int rowY = top + (l15 + 1) * Stage.LINE_HEIGHT;
                        if (l15 == shopRow)
                        {
                            graphics.setColor(6371641);
                            graphics.fillRect(left + 10, rowY, width - 20, Stage.LINE_HEIGHT);
                        }
                        graphics.setColor(16777215);
                        graphics.drawString(itemNames[l15 + shopPage], left + 10, rowY, Graphics.TOP | Graphics.LEFT);
                        // Prices are right-aligned in room for 6 digits, each digit one fourteenth
                        // of panelImages[7] wide.
                        Tools.drawNumber(graphics, panelImages[7], shopPrices[l15 + shopPage], (left + width) - 20 - (panelImages[7].getWidth() / 14) * 6, rowY + 3);
                    }

                    // scrolling description of the selected item
                    if (shopTick < width + Stage.FONT.stringWidth(shopItemNames[shopRow + shopPage]))
                        shopTick = shopTick + 4;
                    else
                        shopTick = 0;
                    // The selected description scrolls right to left by 4 pixels per frame,
                    // clipped to one line below the list. It restarts once it has travelled the
                    // box width plus its own width.
                    graphics.setColor(16777215);
                    graphics.setClip(left + 3, top + Stage.LINE_HEIGHT * (rows + 1), width - 6, Stage.LINE_HEIGHT);
                    graphics.drawString(shopItemNames[shopRow + shopPage], (left + width) - shopTick, top + Stage.LINE_HEIGHT * (rows + 1), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, GameInput.screenWidth, GameInput.screenHeight);
                    graphics.drawString(new StringBuffer("\u5269\u4f59\u91d1\u94b1:").append(actors[0].money).toString(), left + 4, top + height, Graphics.BOTTOM | Graphics.LEFT);
                    // Buy confirmation: up and down flip the choice. Fire with an even shopSelect
                    // buys; with an odd one it returns to the list, as right soft does.
                    if (screenState == 5)
                    {
                        int midY = GameInput.screenHeight / 3;
                        int halfHeight = buyImage.getHeight() / 2;
                        int buyWidth = buyImage.getWidth();
                        if (GameInput.upPressed())
                        {
                            shopSelect--;
                            GameInput.clearKey();
                        } else
                        if (GameInput.downPressed())
                        {
                            shopSelect++;
                            GameInput.clearKey();
                        } else
                        if (GameInput.firePressed())
                        {
                            if (shopSelect % 2 == 0)
                            {
                                // Money is checked against the price; the price is charged after
                                // the item's effect is applied.
                                if (actors[0].money >= shopPrices[shopRow + shopPage])
                                {
                                    // Items 0 and 1 heal 50 and 100, capped at maxHp. Items 2 and
                                    // 3 start timer slots 3 and 4, which last 20 seconds each.
                                    // Item 4 adds 5 max rage; items 5 and 6 add 5 attack or
                                    // defense permanently through the bonus fields; item 7 adds 4
                                    // critical; item 8 sets expMultiplier to 2.
                                    switch (shopRow + shopPage)
                                    {
                                    case 0:
                                        actors[0].hp += 50;
                                        if (actors[0].hp > actors[0].maxHp)
                                            actors[0].hp = actors[0].maxHp;
                                        showMessage("\u6062\u590d50\u70b9\u751f\u547d");
                                        break;

                                    case 1:
                                        actors[0].hp += 100;
                                        if (actors[0].hp > actors[0].maxHp)
                                            actors[0].hp = actors[0].maxHp;
                                        showMessage("\u6062\u590d100\u70b9\u751f\u547d");
                                        break;

                                    case 2:
                                        skillCooldowns[3] = (int)elapsedMillis / 1000;
                                        skillElapsed[3] = 0;
                                        showMessage("\u4e00\u5b9a\u65f6\u95f4\u5185\u653b\u51fb\u63d0\u9ad8100%");
                                        break;

                                    case 3:
                                        skillCooldowns[4] = (int)elapsedMillis / 1000;
                                        skillElapsed[4] = 0;
                                        showMessage("\u4e00\u5b9a\u65f6\u95f4\u5185\u9632\u5fa1\u63d0\u9ad8100%");
                                        break;

                                    case 4:
                                        actors[0].maxRage += 5;
                                        showMessage("\u6012\u6c14\u4e0a\u9650\u589e\u52a05\u70b9");
                                        break;

                                    case 5:
                                        attackBonus += 5;
                                        actors[0].attack += 5;
                                        showMessage("\u653b\u51fb\u589e\u52a05\u70b9");
                                        break;

                                    case 6:
                                        defenseBonus += 5;
                                        actors[0].defense += 5;
                                        showMessage("\u9632\u5fa1\u589e\u52a05\u70b9");
                                        break;

                                    case 7:
                                        actors[0].critical += 4;
                                        showMessage("\u66b4\u51fb\u63d0\u9ad84\u70b9");
                                        break;

                                    case 8:
                                        expMultiplier = 2;
                                        showMessage("\u7ecf\u9a8c\u52a0\u6210\u63d0\u9ad8100%");
                                        break;

                                    default:
                                        break;
                                    }
                                    actors[0].money -= shopPrices[shopRow + shopPage];
                                } else
                                {
                                    showMessage("\u91d1\u94b1\u4e0d\u8db3");
                                }
                            } else
                            {
                                screenState = 3;
                            }
                            GameInput.clearKey();
                        } else
                        if (GameInput.rightSoftPressed())
                        {
                            screenState = 3;
                            GameInput.clearKey();
                        }
                        graphics.setClip(0, 0, GameInput.screenWidth, GameInput.screenHeight);
                        graphics.setColor(0);
                        graphics.drawRect((GameInput.screenWidth / 2 - buyWidth / 2) - 4, (midY - halfHeight) - 6, buyWidth + 8, buyImage.getHeight() + 12);
                        graphics.setColor(16249799);
                        graphics.drawRect((GameInput.screenWidth / 2 - buyWidth / 2) - 3, (midY - halfHeight) - 5, buyWidth + 6, buyImage.getHeight() + 10);
                        graphics.setColor(0);
                        // The black bar marks the chosen half of buyImage: top for buying, bottom
                        // for going back.
                        if (shopSelect % 2 == 0)
                            graphics.fillRect((GameInput.screenWidth / 2 - buyWidth / 2) - 2, (midY - halfHeight) - 4, buyWidth + 5, halfHeight + 4);
                        else
                            graphics.fillRect((GameInput.screenWidth / 2 - buyWidth / 2) - 2, midY + 1, buyWidth + 5, halfHeight + 4);
                        Tools.drawRegion(buyImage, 0, 0, buyWidth, halfHeight, 0, GameInput.screenWidth / 2, midY - 2, Graphics.HCENTER | Graphics.BOTTOM, graphics);
                        Tools.drawRegion(buyImage, 0, halfHeight, buyWidth, halfHeight, 0, GameInput.screenWidth / 2, midY + 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    }
                } else
                if (screenState == 6)
                {
                    drawStatusPanel(graphics);
                }

                // Help overlay opened from settings. The first frame only builds the TextPager and
                // returns. Later frames draw the panel and text, scroll one line per key press
                // within lines.length - visibleLines, and close on left soft with the offset
                // reset.
                if (scrollMenuOpen)
                {
                    if (scrollMenu == null)
                    {
                        scrollMenu = new TextPager(GameInput.screenWidth / 2 - panelImages[1].getWidth() + Stage.MARGIN, menuTop + panelImages[0].getHeight() + panelImages[3].getHeight(), (panelImages[1].getWidth() << 1) - (Stage.MARGIN << 1), menuHeight - Stage.LINE_HEIGHT, 16777215, 16777215, Stage.FONT, MainMenu.helpText, true, 0);
                        return;
                    }
                    drawPanel(graphics, menuTop, menuHeight);
                    Tools.drawTransformed(graphics, panelImages[3], GameInput.screenWidth / 2, menuTop + panelImages[0].getHeight(), 3, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawImage(panelImages[3], GameInput.screenWidth / 2, menuTop + menuHeight + panelImages[0].getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                    scrollMenu.paint(graphics);
                    if (GameInput.downPressed())
                    {
                        if (scrollMenu.scrollOffset < scrollMenu.lines.length - scrollMenu.visibleLines)
                        {
                            scrollMenu.scrollOffset++;
                            return;
                        }
                    }
                    else
                    if (GameInput.upPressed())
                    {
                        if (scrollMenu.scrollOffset > 0)
                        {
                            scrollMenu.scrollOffset--;
                            return;
                        }
                    }
                    else
                    if (GameInput.leftSoftPressed())
                    {
                        scrollMenuOpen = false;
                        GameInput.clearKey();
                        scrollMenu.scrollOffset = 0;
                    }
                    return;
                }
                // Settings menu: cursor 0 resumes, 1 opens the help pager, and 2 clears debug mode
                // and goes to the main menu. The markers bob with ticks % 5 and step down a third
                // of the menu image per row.
                if (settingsOpen)
                {
                    drawPanel(graphics, GameInput.screenHeight / 2 - menuImages[0].getHeight() / 2 - panelImages[1].getHeight() - 6, menuImages[0].getHeight() + 12);
                    graphics.drawImage(triangleImage, (GameInput.screenWidth / 2 - menuImages[0].getWidth() / 2) - 6, (GameInput.screenHeight / 2 - menuImages[0].getHeight() / 2 + (int)MIDlet1.ticks % 5) + (menuCursor * menuImages[0].getHeight()) / 3, Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(triangleImage, GameInput.screenWidth / 2 + menuImages[0].getWidth() / 2 + 6, (GameInput.screenHeight / 2 - menuImages[0].getHeight() / 2 + (int)MIDlet1.ticks % 5) + (menuCursor * menuImages[0].getHeight()) / 3, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(menuImages[0], GameInput.screenWidth / 2, GameInput.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    if (GameInput.leftSoftPressed())
                    {
                        settingsOpen = false;
                        GameInput.clearKey();
                    } else
                    if (GameInput.firePressed())
                    {
                        switch (menuCursor)
                        {
                        case 0:
                            settingsOpen = false;
                            break;

                        case 1:
                            scrollMenuOpen = true;
                            break;

                        default:
                            settingsOpen = false;
                            AppFlags.debugMode = false;
                            GameInput.setScreen(GameInput.SCREEN_MENU);
                            break;
                        }
                        GameInput.clearKey();
                    } else
                    if (GameInput.upPressed())
                    {
                        if (menuCursor > 0)
                            menuCursor--;
                        GameInput.clearKey();
                    } else
                    if (GameInput.downPressed())
                    {
                        if (menuCursor < 2)
                            menuCursor++;
                        GameInput.clearKey();
                    }
                } else if (shopOpen) {
                    // Shop menu: cursor 0 opens the status panel (state 6), and 1 opens the shop
                    // list (state 3). Fire also sets unlockedEnding and, with under 5000 money,
                    // asks the view for its coin prompt. A failure there is printed and the menu
                    // still proceeds.
                    drawPanel(graphics, GameInput.screenHeight / 2 - menuImages[1].getHeight() / 2 - panelImages[1].getHeight() - 6, menuImages[1].getHeight() + 12);
                    graphics.drawImage(triangleImage, (GameInput.screenWidth / 2 - menuImages[1].getWidth() / 2) - 6, (GameInput.screenHeight / 2 - menuImages[1].getHeight() / 2 + (int)MIDlet1.ticks % 5) + (shopCursor * menuImages[1].getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(triangleImage, GameInput.screenWidth / 2 + menuImages[1].getWidth() / 2 + 6, (GameInput.screenHeight / 2 - menuImages[1].getHeight() / 2 + (int)MIDlet1.ticks % 5) + (shopCursor * menuImages[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(menuImages[1], GameInput.screenWidth / 2, GameInput.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    if (GameInput.rightSoftPressed()) {
                        shopOpen = false;
                        GameInput.clearKey();
                    } else
                    if (GameInput.firePressed()) {
                        try {
                            unlockedEnding = true;
                            if (actors[0].money < 5000) {
                                MIDlet1.instance.view.showPrompt(1, 2, MIDlet1.instance.view.coinPrompt);
                            }
                        } catch (Exception e) {
                            System.out.println("\u60a8\u91d1\u5e01\u8d2d\u4e70\u63d0\u793a\u51fa\u9519");
                        }
                        switch (shopCursor) {
                            case 0:
                                screenState = 6;
                                break;

                            case 1:
                                screenState = 3;
                                break;

                            default:
                                break;
                        }
                        shopOpen = false;
                        GameInput.clearKey();
                    } else
                    if (GameInput.upPressed())
                    {
                        if (shopCursor > 0)
                            shopCursor--;
                        GameInput.clearKey();
                    } else
                    if (GameInput.downPressed())
                    {
                        if (shopCursor < 1)
                            shopCursor++;
                        GameInput.clearKey();
                    }
                }
            } else
            {
                // Text modes draw on black: mode 1 shows the dialog and the scrolling text, mode 2
                // the help lines.
                if (gameMode == 1)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameInput.screenWidth, GameInput.screenHeight);
                    if (dialogOpen)
                        drawDialog(graphics);
                    if (scrollingTextOpen)
                    {
                        drawScrolling(graphics);
                        return;
                    }
                    return;
                }
                if (gameMode == 2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameInput.screenWidth, GameInput.screenHeight);
                    if (helpOpen)
                    {
                        drawHelp(graphics);
                        return;
                    }
                    return;
                }
            }
            // Timed message from showMessage. The box slides in from the right by Stage.MARGIN per
            // frame until it fits the text plus 6 pixels, and it disappears after more than 3
            // seconds.
            if (messageText != null)
            {
                int boxWidth = Stage.FONT.stringWidth(messageText) + 6;
                if (messageWidth < boxWidth)
                    messageWidth += Stage.MARGIN;
                if (messageWidth > boxWidth)
                    messageWidth = boxWidth;
                graphics.setColor(0);
                graphics.fillRect(GameInput.screenWidth - messageWidth, messageY, boxWidth, Stage.LINE_HEIGHT + 6);
                graphics.setColor(16777215);
                graphics.drawString(messageText, (GameInput.screenWidth + 3) - messageWidth, messageY + 3, 0);
                if (elapsedMillis / 1000L - messageTimeSec > 3L)
                    messageText = null;
            }

            // The gogo image shows on even seconds and is lowered 6 seconds after it was raised,
            // which also returns messageStartSec to 0.
            if (messageVisible)
            {
                if (elapsedMillis / 1000L % 2L == 0L)
                    graphics.drawImage(gogoImage, GameInput.screenWidth, GameInput.screenHeight / 2, 10);
                if (elapsedMillis / 1000L - messageStartSec >= 6L)
                {
                    messageStartSec = 0;
                    messageVisible = false;
                }
            }
            return;

        case 4:
            // State 4 draws only the hero through the camera.
            camera.paintSprite(graphics, 0, actors[0]);
            break;

        default:
            break;
        }
    }

    /**
     * Status panel for state 6: a framed box with the portrait, eight label strips, and bars for
     * hp, rage and exp. Current and maximum values are drawn with a slash image between them,
     * followed by level, attack, defense, critical and money. All positions are fixed offsets from
     * left and top. Fire or right soft returns to play.
     */
    private void drawStatusPanel(Graphics graphics)
    {
        int[] portraitOffset = {
            5, 5
        };
        int[][] labelPos = {
            {61, 3}, {61, 34}, {61, 65}, {5, 99}, {5, 125}, {5, 142}, {5, 159}, {5, 176}
        };
        int[][] barPos = {
            {61, 27}, {61, 58}, {61, 89}
        };
        int[][] valuePos = {
            {61, 18}, {61, 49}, {61, 80}, {49, 105}, {49, 131}, {49, 148}, {49, 165}, {49, 182}
        };
        int[] panelSize = {
            141, 195
        };
        // top centres the portrait and label images vertically; left starts one corner-image width
        // left of the screen centre, plus 12.
        int top = GameInput.screenHeight / 2 - (statusPanelImages[0].getHeight() + statusPanelImages[1].getHeight() + 14) / 2;
        int left = GameInput.screenWidth / 2 - panelImages[1].getWidth() + 12;
        drawPanel(graphics, top - 6 - panelImages[0].getHeight(), panelSize[1] + 12);
        graphics.setColor(8672083);
        graphics.fillRect(left, top - 3, panelSize[0], panelSize[1]);
        graphics.setColor(10053222);
        graphics.drawRect(left, top - 3, panelSize[0], panelSize[1]);
        graphics.drawImage(statusPanelImages[0], left + portraitOffset[0], top + portraitOffset[1], 0);
        // Labels are eight equal horizontal strips of statusPanelImages[1].
        int labelHeight = statusPanelImages[1].getHeight() / 8;
        for (int i = 0; i < 8; i++)
        {
            Tools.drawRegion(statusPanelImages[1], 0, i * labelHeight, statusPanelImages[1].getWidth(), labelHeight, 0, left + labelPos[i][0], top + labelPos[i][1], 0, graphics);
        }
        // Each bar shows value * width / max of its third of statusPanelImages[2]; for example, hp
        // 250 of 500 on an 80-pixel bar fills 40. maxHp, maxRage and expToNext must be non-zero
        // here.
        int[] fillWidth = {
            actors[0].hp * statusPanelImages[2].getWidth() / actors[0].maxHp, actors[0].rage * statusPanelImages[2].getWidth() / actors[0].maxRage,
            actors[0].exp * statusPanelImages[2].getWidth() / actors[0].expToNext
        };
        for (int i = 0; i < 3; i++)
        {
            graphics.setColor(3342336);
            graphics.fillRect(left + barPos[i][0] - 1, top + barPos[i][1] - 1, statusPanelImages[2].getWidth() + 2, statusPanelImages[2].getHeight() / 3 + 2);
            Tools.drawRegion(statusPanelImages[2], 0, statusPanelImages[2].getHeight() * i / 3, fillWidth[i], statusPanelImages[2].getHeight() / 3, 0, left + barPos[i][0], top + barPos[i][1], 0, graphics);
        }
        Tools.drawNumber(graphics, hudImages[8], actors[0].hp, left + valuePos[0][0], top + valuePos[0][1]);
        // The slash goes after the value's digits, each a tenth of hudImages[8] wide: hp 250 with
        // 7-pixel digits puts it 21 pixels in.
        int hpSlashX = left + valuePos[0][0] + String.valueOf(actors[0].hp).length() * (hudImages[8].getWidth() / 10);
        graphics.drawImage(gangImage, hpSlashX, top + valuePos[0][1], 0);
        Tools.drawNumber(graphics, hudImages[8], actors[0].maxHp, hpSlashX + gangImage.getWidth(), top + valuePos[0][1]);
        int rageSlashX = left + valuePos[1][0] + String.valueOf(actors[0].rage).length() * (hudImages[8].getWidth() / 10);
        Tools.drawNumber(graphics, hudImages[8], actors[0].rage, left + valuePos[1][0], top + valuePos[1][1]);
        graphics.drawImage(gangImage, rageSlashX, top + valuePos[1][1], 0);
        Tools.drawNumber(graphics, hudImages[8], actors[0].maxRage, rageSlashX + gangImage.getWidth(), top + valuePos[1][1]);
        int expSlashX = left + valuePos[2][0] + String.valueOf(actors[0].exp).length() * (hudImages[8].getWidth() / 10);
        Tools.drawNumber(graphics, hudImages[8], actors[0].exp, left + valuePos[2][0], top + valuePos[2][1]);
        graphics.drawImage(gangImage, expSlashX, top + valuePos[2][1], 0);
        Tools.drawNumber(graphics, hudImages[8], actors[0].expToNext, expSlashX + gangImage.getWidth(), top + valuePos[2][1]);
        int stats[] =
            {
                actors[0].level, actors[0].attack, actors[0].defense, actors[0].critical, actors[0].money
            };

        for (int index = 0; index < stats.length; index++)
        {
            Tools.drawNumber(graphics, hudImages[8], stats[index], left + valuePos[index + 3][0], top + valuePos[index + 3][1]);
        }

        if (GameInput.firePressed() || GameInput.rightSoftPressed())
        {
            GameInput.clearKey();
            screenState = 1;
        }
    }

    /**
     * Starts a timed message. It resets the slide width so paint() animates the box in, and
     * records the second for the 3-second timeout. A new message replaces any current one.
     */
    private void showMessage(String text)
    {
        messageText = text;
        messageWidth = 0;
        messageTimeSec = (int)elapsedMillis / 1000;
    }

    /**
     * Shows the left part of a bar image in proportion to percentage (the current value) over
     * totalWidth (the maximum), by clipping to width * value * 10 / (max * 10); the factors of 10
     * cancel. Example: a 60-pixel image at 300 of 1000 shows 18 pixels. A negative value shows
     * nothing, and a non-positive maximum is replaced by the value, so the bar shows full.
     */
    private static void drawBar(Graphics graphics, Image background, int percentage, int totalWidth, int x, int y)
    {
        if (percentage < 0)
            percentage = 0;
        if (totalWidth <= 0)
            totalWidth = percentage;
        graphics.setClip(x, y, (background.getWidth() * percentage * 10) / (totalWidth * 10), background.getHeight());
        graphics.drawImage(background, x, y, 0);
        // The clip is reset to the full screen for later drawing.
        graphics.setClip(0, 0, GameInput.screenWidth, GameInput.screenHeight);
    }

    /**
     * Help text for gameMode 2. Lines are centred as a block, each LINE_HEIGHT + 2 apart; the half
     * count is an integer, so 5 lines start two line-steps above the centre. Fire closes it so
     * update() can play the next event.
     */
    private static void drawHelp(Graphics graphics)
    {
        for (int j = 0; j < dialogLines.length; j++)
        {
            Tools.drawBorderedString(graphics, dialogLines[j], GameInput.screenWidth / 2, GameInput.screenHeight / 2 - dialogLines.length / 2 * (Stage.LINE_HEIGHT + 2) + j * (Stage.LINE_HEIGHT + 2), 16777215, 16777215, Graphics.HCENTER | Graphics.TOP);
        }

        if (GameInput.firePressed())
        {
            helpOpen = false;
            GameInput.clearKey();
        }
    }

    private static void drawScrolling(Graphics graphics)
    {
        // Scrolling text for gameMode 1, clipped to the lower four fifths of the screen. The lines
        // start at the bottom and rise one pixel per frame.
        int j = Stage.LINE_HEIGHT + 4;
        int k = (GameInput.screenHeight << 2) / 5;
        graphics.setColor(16777215);
        graphics.setClip(0, GameInput.screenHeight / 5, GameInput.screenWidth, k);
        for (int l = 0; l < dialogLines.length; l++)
        {
            Tools.drawBorderedString(graphics, dialogLines[l], GameInput.screenWidth / 2, GameInput.screenHeight - Stage.LINE_HEIGHT + l * j - creditScroll, 16777215, 16777215, Graphics.HCENTER | Graphics.TOP);
        }

        // It closes once the text has scrolled its full height plus the clip height, or on fire;
        // keyCode -99 discards the press.
        if (++creditScroll > j * dialogLines.length + k || GameInput.firePressed())
        {
            scrollingTextOpen = false;
            creditScroll = 0;
            GameInput.keyCode = -99;
        }
    }

    /**
     * Dialog box at the bottom of the screen. Two lines are visible from dialogScroll, and each is
     * typed one character per frame once the line before it is complete. Fire while typing
     * completes the active line and, if that was the second line of a pair, moves on to the next
     * pair. Once the last line is complete, fire closes the dialog.
     */
    private void drawDialog(Graphics graphics)
    {
        int textLeft = 0;
        int screenBottom = GameInput.screenHeight;
        // The box fits two lines plus the arrow image and 10 pixels.
        int boxHeight = (Stage.LINE_HEIGHT << 1) + triangleImage.getHeight() + 10;
        int boxTop = GameInput.screenHeight - boxHeight;
        graphics.setColor(0);
        graphics.fillRect(0, boxTop, GameInput.screenWidth, boxHeight);
        graphics.setColor(16777215);
        // Speaker 0 is drawn on the left and pushes the text right by its portrait width; speakers
        // 1 to 5 are drawn on the right.
        if (dialogSpeaker == 0)
        {
            textLeft = headImages[dialogSpeaker].getWidth();
            graphics.drawImage(headImages[dialogSpeaker], 0, screenBottom, Graphics.BOTTOM | Graphics.LEFT);
        } else
        if (dialogSpeaker < 6)
            graphics.drawImage(headImages[dialogSpeaker], GameInput.screenWidth, screenBottom, Graphics.BOTTOM | Graphics.RIGHT);

        // two lines are shown at a time, typed out one character per frame
        for (int k2 = dialogScroll; k2 < dialogScroll + (dialogLines.length > 1 ? dialogScroll + 1 < dialogLines.length ? 2 : dialogLines.length % 2 : dialogLines.length % 2) && k2 <= dialogLines.length; k2++)
        {
            if (k2 == 0)
            {
                if (charCounts[k2] < dialogLines[k2].length())
                {
                    charCounts[k2]++;
                    activeLine = k2;
                }
            } else
            if (charCounts[k2 - 1] >= dialogLines[k2 - 1].length() && charCounts[k2] < dialogLines[k2].length())
            {
                // A later line types only once the line before it is complete.
                charCounts[k2]++;
                activeLine = k2;
            }
            if (charCounts[k2] != 0)
                Tools.drawBorderedString(graphics, dialogLines[k2].substring(0, charCounts[k2]), textLeft + 5, GameInput.screenHeight - boxHeight + 5 + Stage.LINE_HEIGHT * (k2 % 2), 0, 16777215, 0);
            // The arrow bobs on the side opposite the portrait.
            graphics.drawImage(triangleImage, dialogSpeaker == 0 ? GameInput.screenWidth - 5 : 5, GameInput.screenHeight - 5 + (int)MIDlet1.ticks % 5, dialogSpeaker == 0 ? Graphics.BOTTOM | Graphics.RIGHT : Graphics.BOTTOM | Graphics.LEFT);
        }
        // While the last line is still incomplete, fire skips typing instead of closing.
        if (charCounts[dialogLines.length - 1] <= dialogLines[dialogLines.length - 1].length() - 1)
        {
            if (GameInput.firePressed())
            {
                // Fire completes the active line at once.
                charCounts[activeLine] = dialogLines[activeLine].length();
                if (activeLine < dialogLines.length && (activeLine + 1) % 2 == 0 && (dialogScroll += 2) > dialogLines.length)
                    dialogScroll = dialogLines.length;
                if (charCounts[dialogLines.length - 1] >= dialogLines[dialogLines.length - 1].length())
                {
                    GameInput.keyCode = -99;
                }
                GameInput.keyCode = -99;
                return;
            }
        } else
        {
            // After the last line is complete, fire closes the dialog; the key code is cleared on
            // every such frame.
            if (GameInput.firePressed())
                dialogOpen = false;
            GameInput.keyCode = -99;
        }
    }

    /**
     * One step of the load sequence, chosen by GameInput.loadStep; every step sets state 1. Steps
     * 0 and 1 fall through to the map read at the end. Step 2 builds the hero, objects, NPCs and
     * effect sprites and restores a saved game; step 3 loads the map's images; step 4 saves stats,
     * builds the camera and loads UI images; step 5 loads and starts the event script. Each step
     * uses data from earlier ones, so the steps must run in increasing order.
     */
    public final void load()
    {
        screenState = 1;
        viewWidth = GameInput.screenWidth;
        viewHeight = GameInput.screenHeight;
        switch (GameInput.loadStep)
        {
        case 0:
            resetState();
            break;

        case 1:
            break;

        case 2:
            if (gameMode == 0)
            {
                screenWidth = cellWidth;
                screenHeight = cellHeight;
                // A hero carried from the previous map keeps its stats and is reset to face 0 with
                // no attacker. Map 0 sets hp to 500, map 1 sets hp and maxHp to 1000, and maps
                // above 2 recompute level stats, which also refills hp.
                if (pendingHero != null)
                {
                    actors[0] = pendingHero.copy();
                    pendingHero = null;
                    actors[0].setPosition(screenWidth, screenHeight);
                    if (actors[0].facing != 0)
                    {
                        actors[0].facing = 0;
                        actors[0].flip();
                    }
                    actors[0].attackerIndex = 0;
                    if (mapType == 0)
                        actors[0].hp = 500;
                    if (mapType == 1)
                        actors[0].hp = actors[0].maxHp = 1000;
                    if (mapType > 2)
                        levelUpStats();
                    setActorAction(actors[0], 0);
                } else
                {
                    // A fresh hero takes base stats from levelStats row 0, then levelUpStats
                    // recomputes them for its level. On map 0, hp and maxHp become 500.
                    actors[0] = ActorFactory.create("player.dat", screenWidth, screenHeight, 0, "0", "0");
                    actors[0].role = 0;
                    actors[0].hp = levelStats[0][0];
                    actors[0].maxHp = levelStats[0][0];
                    actors[0].maxHp = levelStats[0][0];
                    actors[0].attack = levelStats[0][2];
                    actors[0].baseAttack = levelStats[0][2];
                    actors[0].stamina = 650;
                    actors[0].defense = levelStats[0][3];
                    actors[0].rage = 0;
                    actors[0].maxRage = levelStats[0][1];
                    actors[0].level = levelStats[0][4];
                    actors[0].dodge = 50;
                    actors[0].attackerIndex = 0;
                    levelUpStats();
                    if (mapType == 0)
                    {
                        actors[0].hp = 500;
                        actors[0].maxHp = 500;
                    }
                }
            }
            if (gameMode == 0)
            {
                // Each object type is built from its data file only once; later spawns of the same
                // type copy that first actor and add the type's offsets. Example: two spawns of
                // type 9 fill slot 1 from obj9.bin, and slot 2 as a copy of slot 1.
                for (int j = 0; j < actorSpawns.length; j++)
                {
                    if (objectSpecs[actorSpawns[j][2]][3].equals("-1"))
                    {
                        objectSpecs[actorSpawns[j][2]][3] = String.valueOf(heroSlots + j);
                        actors[heroSlots + j] = ActorFactory.create(objectSpecs[actorSpawns[j][2]][0], actorSpawns[j][0], actorSpawns[j][1], actorSpawns[j][2], objectSpecs[actorSpawns[j][2]][2], "-1");
                        actors[heroSlots + j].role = 1;
                    } else
                    {
                        actors[heroSlots + j] = actors[Integer.parseInt(objectSpecs[actorSpawns[j][2]][3])].copy();
                        // The offset row is taken from the copy's info[0], and is skipped when
                        // info[0] is negative.
                        if (actors[heroSlots + j].info[0] >= 0)
                            actors[heroSlots + j].setPosition(actorSpawns[j][0] + Integer.parseInt(objectSpecs[actors[heroSlots + j].info[0]][4]), actorSpawns[j][1] + Integer.parseInt(objectSpecs[actors[heroSlots + j].info[0]][5]));
                    }
                }

            }
            if (gameMode == 0)
            {
                // placed counts only non-placeholder spawns, so NPC slots run on without gaps
                // after the objects and match the size loadMap gave actors.
                int placed = 0;
                for (int k = 0; k < npcSpawns.length; k++)
                {
                    if (npcSpawns[k][2] == 0)
                        continue;
                    int slot = heroSlots + npcCount + placed;
                    // As with objects, the first spawn of a type creates the actor and turns it to
                    // facing 2. Later spawns copy it and add the offsets in columns 6 and 7.
                    if (npcSpecs[npcSpawns[k][2]][5].equals("-1"))
                    {
                        npcSpecs[npcSpawns[k][2]][5] = String.valueOf(slot);
                        // create receives the type minus one; elsewhere npcSpecs and levelStats
                        // are read at info[0] + 1.
                        actors[slot] = ActorFactory.create(npcSpecs[npcSpawns[k][2]][0], npcSpawns[k][0], npcSpawns[k][1], npcSpawns[k][2] - 1, npcSpecs[npcSpawns[k][2]][2], npcSpecs[npcSpawns[k][2]][3]);
                        if (actors[slot].facing == 0)
                        {
                            actors[slot].facing = 2;
                            actors[slot].flip();
                        }
                    } else
                    {
                        actors[slot] = actors[Integer.parseInt(npcSpecs[npcSpawns[k][2]][5])].copy();
                        actors[slot].setPosition(npcSpawns[k][0] + Integer.parseInt(npcSpecs[actors[slot].info[0] + 1][6]), npcSpawns[k][1] + Integer.parseInt(npcSpecs[actors[slot].info[0] + 1][7]));
                    }
                    // eventId fires when a type 5 actor is struck, or, on map 0, when the hero's
                    // death animation ends.
                    actors[slot].eventId = npcSpawns[k][3];
                    actors[slot].role = 2;
                    // Stats start from the type's levelStats row; initNpcStats then scales them by
                    // map level, except for types 3, 4, 6 and 8.
                    actors[slot].maxHp = levelStats[npcSpawns[k][2]][0];
                    actors[slot].hp = levelStats[npcSpawns[k][2]][0];
                    actors[slot].attack = levelStats[npcSpawns[k][2]][2];
                    actors[slot].defense = levelStats[npcSpawns[k][2]][3];
                    actors[slot].level = levelStats[npcSpawns[k][2]][4];
                    initNpcStats(slot);
                    // Behaviour values 1, 2, 5 and 7 give role 1, which melee hits and both rage
                    // skills skip.
                    if (npcSpecs[npcSpawns[k][2]][2].equals("2") || npcSpecs[npcSpawns[k][2]][2].equals("5") || npcSpecs[npcSpawns[k][2]][2].equals("7") || npcSpecs[npcSpawns[k][2]][2].equals("1"))
                        actors[slot].role = 1;
                    // Role 2 actors start inactive, and actors with info[1] 0 also start asleep in
                    // their spawn state. updateWorld activates actors whose awake flag is 1.
                    if (actors[slot].role == 2)
                        actors[slot].active = false;
                    if (actors[slot].info[1] == 0)
                    {
                        setActorState(actors[slot], Stage.STATE_SPAWN[npcSpawns[k][2] - 1]);
                        actors[slot].active = false;
                        actors[slot].awake = 0;
                    }
                    // Types 17 to 19 stay inactive; updateWorld never activates them either.
                    if (actors[slot].info[0] == 17 || actors[slot].info[0] == 18 || actors[slot].info[0] == 19)
                        actors[slot].active = false;
                    // Type 8 on map 1 and type 3 everywhere start in their move state. Type 8 on
                    // map 1 and type 5 start active.
                    if (mapType == 1 && actors[slot].info[0] == 8)
                    {
                        setActorState(actors[slot], Stage.STATE_MOVE[npcSpawns[k][2] - 1]);
                        actors[slot].active = true;
                    }
                    if (actors[slot].info[0] == 5)
                    {
                        actors[slot].active = true;
                    }
                    if (actors[slot].info[0] == 3)
                    {
                        setActorState(actors[slot], Stage.STATE_MOVE[npcSpawns[k][2] - 1]);
                    }
                    // Type 4 attack is fixed per map: 250 on map 0 and 85 elsewhere. On map 2
                    // every NPC's attack is 0.
                    if (mapType == 0)
                    {
                        if (actors[slot].info[0] == 4)
                            actors[slot].attack = 250;
                    } else
                    if (actors[slot].info[0] == 4)
                        actors[slot].attack = 85;
                    if (mapType == 2)
                        actors[slot].attack = 0;
                    // info[3] holds the actor's own slot. Shots and effects copy it into the
                    // hero's attackerIndex, so takeDamage reads this actor's attack.
                    actors[slot].info[3] = slot;
                    placed++;
                }

                // A slot in spec row 4 or 8 means that NPC type is on this map. Only then are
                // guardians and warpSprites built, which enables debris and shot handling in
                // update().
                if (!npcSpecs[4][5].equals("-1"))
                {
                    guardians = new Sprite[1];
                    guardians[0] = ActorFactory.create(npcSpecs[guardianSpecIndex][0], 0, 0, guardianSpecIndex, npcSpecs[guardianSpecIndex][2], npcSpecs[guardianSpecIndex][3]);
                    guardians[0].role = 1;
                    setActorState(guardians[0], Stage.STATE_GUARD[0]);
                }
                if (!npcSpecs[8][5].equals("-1"))
                {
                    warpSprites = new Sprite[1];
                    warpSprites[0] = ActorFactory.create(npcSpecs[shopNpcIndex][0], 0, 0, shopNpcIndex, npcSpecs[shopNpcIndex][2], npcSpecs[shopNpcIndex][3]);
                }
            }
            skillOneActive = false;
            skillTwoActive = false;
            if (gameMode == 0)
            {
                // Skill and item sprites are built fresh on every map-play load.
                slashEffects = new Sprite[1];
                arrowProjectiles = new Sprite[3];
                dragonEffects = new Sprite[1];
                flyingSkills = new Sprite[1];
                phoenixEffects = new Sprite[1];
                fireEffects = new Sprite[5];
                langSprites = new Sprite[2];
                burstEffects = new Sprite[5];
                bloodPotionSmall = new Sprite[1];
                bloodPotionLarge = new Sprite[1];
                shieldItems = new Sprite[1];
                rageItems = new Sprite[1];
                moneyItems = new Sprite[1];
                luojianItems = new Sprite[1];
                treasureItems = new Sprite[1];
                slashEffects[0] = ActorFactory.create(effectSpriteSpecs[0][0], 0, 0, 0, "2", npcSpecs[shopNpcIndex][3]);
                slashEffects[0].setBox(1, -29, -46, 58, 46);

                dragonEffects[0] = ActorFactory.create(effectSpriteSpecs[2][0], 0, 0, 0, "2", "0");

                flyingSkills[0] = ActorFactory.create(effectSpriteSpecs[3][0], 0, 0, 0, "2", "0");
                flyingSkills[0].setBox(1, -33, -9, 66, 18);
                flyingSkills[0].active = false;

                phoenixEffects[0] = ActorFactory.create(effectSpriteSpecs[4][0], 0, 0, 0, "2", "0");
                phoenixEffects[0].posX = -110;
                phoenixEffects[0].posY = GameInput.screenHeight + 50;

                // The loop body runs once and builds element 0 of each pool; the loop below fills
                // the remaining elements by copying.
                for (int l3 = 0; l3 < 1; l3++)
                {
                    fireEffects[0] = ActorFactory.create(effectSpriteSpecs[5][0], 0, 0, 0, "2", "0");
                    fireEffects[0].posX = -200;
                    fireEffects[0].posY = GameInput.screenHeight;
                    burstEffects[0] = ActorFactory.create(effectSpriteSpecs[8][0], 0, 0, 0, "2", "0");
                    burstEffects[0].active = false;
                    burstEffects[0].setBox(1, -14, -12, 28, 24);
                    arrowProjectiles[0] = ActorFactory.create(effectSpriteSpecs[1][0], 0, 0, 0, "2", "0");
                    arrowProjectiles[0].posX = arrowSpawns[0][0];
                    arrowProjectiles[0].posY = arrowSpawns[0][1];
                    arrowProjectiles[0].targetY = arrowSpawns[0][2];
                    arrowProjectiles[0].dy = 10;

                    bloodPotionSmall[0] = ActorFactory.create(effectSpriteSpecs[9][0], 0, 0, 0, "2", "0");
                    bloodPotionSmall[0].active = false;
                    bloodPotionSmall[0].setBox(1, -12, -12, 24, 24);
                    bloodPotionLarge[0] = ActorFactory.create(effectSpriteSpecs[10][0], 0, 0, 0, "2", "0");
                    bloodPotionLarge[0].active = false;
                    bloodPotionLarge[0].setBox(1, -12, -12, 24, 24);
                    shieldItems[0] = ActorFactory.create(effectSpriteSpecs[11][0], 0, 0, 0, "2", "0");
                    shieldItems[0].active = false;
                    shieldItems[0].setBox(1, -12, -12, 24, 24);
                    rageItems[0] = ActorFactory.create(effectSpriteSpecs[12][0], 0, 0, 0, "2", "0");
                    rageItems[0].active = false;
                    rageItems[0].setBox(1, -12, -12, 24, 24);
                    moneyItems[0] = ActorFactory.create(effectSpriteSpecs[13][0], 0, 0, 0, "2", "0");
                    moneyItems[0].active = false;
                    moneyItems[0].setBox(1, -12, -12, 24, 24);
                    luojianItems[0] = ActorFactory.create(effectSpriteSpecs[14][0], 0, 0, 0, "2", "0");
                    luojianItems[0].active = false;
                    luojianItems[0].setBox(1, -10, 0, 20, 24);
                    treasureItems[0] = ActorFactory.create(effectSpriteSpecs[15][0], 0, 0, 0, "2", "0");
                    treasureItems[0].active = false;
                    treasureItems[0].setBox(1, -27, 16, 54, 32);
                }

                // The fire and burst pools end up with 5 sprites each, and the arrows with 3.
                for (int i4 = 1; i4 < 5; i4++)
                {
                    fireEffects[i4] = fireEffects[0].copy();
                    burstEffects[i4] = burstEffects[0].copy();
                    if (i4 < 3)
                        arrowProjectiles[i4] = arrowProjectiles[0].copy();
                }

                for (int j4 = 0; j4 < 2; j4++)
                {
                    langSprites[j4] = ActorFactory.create(effectSpriteSpecs[7][0], 0, 0, 0, "2", "0");
                    langSprites[j4].active = false;
                    langSprites[j4].setBox(1, 0, -50, 30, 50);
                }

                // resetLevel places the fire, arrow and phoenix sprites at their start points.
                resetLevel();
            }
            // A save is restored only on the first load after continuing, because the flag is
            // cleared here. Maps 0 and 1 restart the hero at level 1; later maps copy the saved
            // stats back in savedStats order.
            if (SaveStore.hasRecord("data", 1) && MainMenu.continueGame && !AppFlags.debugMode)
            {
                MainMenu.continueGame = false;
                if (mapType < 2)
                {
                    actors[0].level = 1;
                    levelUpStats();
                    return;
                }
                actors[0].level = savedStats[0];
                actors[0].hp = savedStats[1];
                actors[0].maxHp = savedStats[2];
                actors[0].rage = savedStats[3];
                actors[0].maxRage = savedStats[4];
                actors[0].exp = savedStats[5];
                actors[0].expToNext = savedStats[6];
                actors[0].attack = savedStats[7];
                actors[0].defense = savedStats[8];
                actors[0].critical = savedStats[9];
                actors[0].money = savedStats[10];
                System.out.println("sdsajfhiuj");
                return;
            }
            return;

        case 3:
            if (gameMode == 0)
            {
                // Each map image is loaded once into its resourceImages slot. A slot already
                // filled by an earlier map is kept, even if the new map names a different file for
                // it.
                for (int k1 = 0; k1 < mapResources.length; k1++)
                {
                    String s = mapResources[k1][0];
                    int j3 = Integer.parseInt(mapResources[k1][1]);
                    if (resourceImages[j3] == null)
                        resourceImages[j3] = Tools.loadImage(new StringBuffer("/res/").append(s).toString());
                }
                // Fixed slot 77 holds the level-up rise that paint() draws above the hero.
                if (resourceImages[77] == null)
                    resourceImages[77] = Tools.loadImage("/res/shengji.png");
                if (resourceImages[78] == null)
                    resourceImages[78] = Tools.loadImage("/res/shengjitx.png");
                if (resourceImages[79] == null)
                    resourceImages[79] = Tools.loadImage("/res/jian2.png");
                if (resourceImages[11] == null)
                    resourceImages[11] = Tools.loadImage("/res/enemy6.png");
            }
            return;

        case 4:
            // Autosave on every map-play load outside debug mode. The twelve values match
            // savedStats, so the constructor can restore them.
            if (gameMode == 0 && !AppFlags.debugMode && mapType != 100)
            {
                int[] stats = {actors[0].level, actors[0].hp, actors[0].maxHp, actors[0].rage, actors[0].maxRage, actors[0].exp, actors[0].expToNext, actors[0].attack, actors[0].defense, actors[0].critical, actors[0].money, mapType};
                SaveStore.saveInts(stats, "data", 1);
            }
            if (gameMode == 0)
            {
                viewports = new Viewport[1];
                TileLayer.tileWidth = 16;
                TileLayer.tileHeight = 16;
                // The viewport is the screen or the map, whichever is smaller on each axis, and is
                // centred when the map is smaller. A 240-pixel screen with a 10-column map gives x
                // 40 and width 160; a 100-column map gives x 0 and width 240.
                viewports[0] = new Viewport((viewWidth < TileLayer.columns * TileLayer.tileWidth ? 0 : 0 + ((viewWidth - TileLayer.columns * TileLayer.tileWidth) >> 1)), (viewHeight < TileLayer.rows * TileLayer.tileHeight ? 0 : 0 + ((viewHeight - TileLayer.rows * TileLayer.tileHeight) >> 1)), (viewWidth < TileLayer.columns * TileLayer.tileWidth ? viewWidth : TileLayer.columns * TileLayer.tileWidth), (viewHeight < TileLayer.rows * TileLayer.tileHeight ? viewHeight : TileLayer.rows * TileLayer.tileHeight), 16, 16, 0, soundEnabled);
                camera = new MapView();
                camera.setViewports(viewports);
                camera.setLayers(tileLayers);
                camera.setSprites(actors);
                camera.build();
                camera.needsRedraw = false;
            }
            // UI images load in every mode, so text modes have the dialog arrow and portraits.
            loadImages();
            return;

        case 5:
            if (!AppFlags.debugMode)
            {
                // The map's event script is loaded and event 999 is triggered; debug mode runs
                // without events.
                new EventPlayer();
                EventPlayer.load(new StringBuffer("/res/event/event_").append(mapName).append(".bin").toString());
                EventPlayer.trigger(999);
            }
            return;

        default:
            return;
        }
        // Reached only by steps 0 and 1. Step 0 copies the old map's hero into pendingHero before
        // loadMap replaces actors. In step 1 the new array's slot 0 is still empty, so that copy
        // is kept and the map is read again.
        if (actors != null && actors[0] != null)
            pendingHero = actors[0].copy();
        loadMap();
    }

    /**
     * Loads UI images. Most are loaded only while null, so they persist across maps until
     * release(). statusPanelImages, effectImages, menuImages and shopImages are reloaded on every
     * call.
     */
    private void loadImages()
    {
        for (int i = 0; i < wuImages.length; i++) {
            if (wuImages[i] == null) {
                wuImages[i] = Tools.loadImage(new StringBuffer("/res/wu").append(i).append(".png").toString());
            }
        }

        if (buyImage == null)
            buyImage = Tools.loadImage("/res/buy.png");
        if (triangleImage == null)
            triangleImage = Tools.loadImage("/res/sanjiao.png");
        // The two digit images load together, keyed on numberImage alone.
        if (numberImage == null) {
            numberImage = Tools.loadImage("/res/number.png");
            bigNumberImage = Tools.loadImage("/res/number_big.png");
        }
        if (zhanImage == null)
            zhanImage = Tools.loadImage("/res/zhan.png");
        if (gogoImage == null) {
            gogoImage = Tools.loadImage("/res/gogo.png");
        }
        if (gangImage == null)
            gangImage = Tools.loadImage("/res/gang.png");
        if (ziImage == null)
            ziImage = Tools.loadImage("/res/texiao/zi.png");
        statusPanelImages = new Image[3];
        for (int j = 0; j < statusPanelImages.length; j++)
        {
            if (statusPanelImages[j] == null)
                statusPanelImages[j] = Tools.loadImage(new StringBuffer("/res/ui/ui_player").append(j).append(".png").toString());
        }

        effectImages = new Image[4];
        for (int k = 0; k < effectImages.length; k++)
            effectImages[k] = Tools.loadImage(new StringBuffer("/res/texiao/").append(k).append(".png").toString());

        for (int l = 0; l < panelImages.length; l++)
        {
            if (panelImages[l] == null)
                panelImages[l] = Tools.loadImage(new StringBuffer("/res/ui/").append(l).append(".png").toString());
        }

        for (int i = 0; i < hudImages.length; i++)
        {
            if (hudImages[i] == null)
                hudImages[i] = Tools.loadImage(new StringBuffer("/res/ui_spr/ui_spr_").append(i).append(".png").toString());
        }
        for (int i = 0; i < menuImages.length; i++)
        {
            menuImages[i] = Tools.loadImage(new StringBuffer("/res/menu/menu_").append(i).append(".png").toString());
        }

        if (shadowImage == null)
            shadowImage = Tools.loadImage("/res/yingzi.png");
        for (int i = 0; i < headImages.length; i++)
        {
            if (headImages[i] == null)
                headImages[i] = Tools.loadImage(new StringBuffer("/res/tou").append(i).append(".png").toString());
        }

        for (int i = 0; i < shopImages.length; i++)
            shopImages[i] = Tools.loadImage(new StringBuffer("/res/ui/shop_").append(i).append(".png").toString());

        if (teachImage == null)
            teachImage = Tools.loadImage("/res/teach.png");
        if (gameOverImage == null)
            gameOverImage = Tools.loadImage("/res/gameover.png");
        for (int i = 0; i < jiaoImages.length; i++)
        {
            if (jiaoImages[i] == null)
                jiaoImages[i] = Tools.loadImage(new StringBuffer("/res/jiao").append(i).append(".png").toString());
        }

        if (killEffectImage == null)
            killEffectImage = Tools.loadImage("/res/jisha.png");
    }

    /**
     * Returns a new array of count null entries. release uses it to drop images while keeping each
     * array's length, so later loops and fixed indexes still fit.
     */
    private static Image[] newImageArray(int count)
    {
        Image images[] = new Image[count];
        for (int j = 0; j < images.length; j++)
            images[j] = null;

        return images;
    }

    /**
     * Frees the stage. It resets per-map state, disposes and clears every actor, and replaces the
     * image arrays and fields with empty ones, so the next load reloads them. resourceImages is
     * cleared too, so map images load again in step 3.
     */
    public final void release()
    {
        resetState();
        if (actors != null)
        {
            // dispose is called on each slot, so every slot must hold an actor at this point.
            for (int i = 0; i < actors.length; i++)
            {
                actors[i].dispose();
                actors[i] = null;
            }

            actors = null;
            System.gc();
        }
        panelImages = newImageArray(panelImages.length);
        hudImages = newImageArray(hudImages.length);
        shopImages = newImageArray(shopImages.length);
        effectImages = newImageArray(effectImages.length);
        headImages = newImageArray(headImages.length);
        menuImages = newImageArray(menuImages.length);
        ziImage = null;
        resourceImages = newImageArray(resourceImages.length);
        triangleImage = null;
        statusPanelImages = newImageArray(statusPanelImages.length);
        gangImage = null;
        gogoImage = null;
        wuImages = newImageArray(wuImages.length);
        gameOverImage = null;
        buyImage = null;
        numberImage = null;
        bigNumberImage = null;
        zhanImage = null;
        teachImage = null;
        triangleImage = null;
        killEffectImage = null;
    }

    /**
     * Draws a panel whose top edge starts at y = top, with a body of the given height. The corner images
     * are mirrored around the screen centre, and three coloured lines form each side border.
     */
    private void drawPanel(Graphics graphics, int top, int height)
    {
        // The panel is two corner images wide and centred: a 60-pixel corner gives 120 pixels
        // starting at x 60 on a 240-pixel screen.
        int width = panelImages[0].getWidth() << 1;
        int left = (GameInput.screenWidth - width) / 2;

        // The top corners are the same image drawn with transforms 1 and 3 on each side of the
        // centre; the bottom pair uses transforms 0 and 2 below the body.
        Tools.drawTransformed(graphics, panelImages[1], GameInput.screenWidth / 2, top, 1, Graphics.TOP | Graphics.RIGHT);
        Tools.drawTransformed(graphics, panelImages[1], GameInput.screenWidth / 2, top, 3, Graphics.TOP | Graphics.LEFT);

        // The black body starts below the corner height and is height pixels tall.
        int cornerHeight = panelImages[1].getHeight();
        graphics.setColor(0);
        graphics.fillRect(left, top + cornerHeight, width, height);

        Tools.drawTransformed(graphics, panelImages[1], GameInput.screenWidth / 2, top + height + cornerHeight, 0, Graphics.TOP | Graphics.RIGHT);
        Tools.drawTransformed(graphics, panelImages[1], GameInput.screenWidth / 2, top + height + cornerHeight, 2, Graphics.TOP | Graphics.LEFT);
        // Three one-pixel lines in different colours form each side border, mirrored inward from
        // both edges.
        graphics.setColor(3617559);
        graphics.drawLine(left, top + cornerHeight, left, top + cornerHeight + height);
        graphics.setColor(16249799);
        graphics.drawLine(left + 1, top + cornerHeight, left + 1, top + cornerHeight + height);
        graphics.setColor(7301439);
        graphics.drawLine(left + 2, top + cornerHeight, left + 2, top + cornerHeight + height);
        graphics.setColor(3617559);
        graphics.drawLine(left + width - 1, top + cornerHeight, left + width - 1, top + cornerHeight + height);
        graphics.setColor(16249799);
        graphics.drawLine(left + width - 2, top + cornerHeight, left + width - 2, top + cornerHeight + height);
        graphics.setColor(7301439);
        graphics.drawLine(left + width - 3, top + cornerHeight, left + width - 3, top + cornerHeight + height);
    }

    /**
     * Reads /res/<mapName>.bin for map play. The file is read strictly in order: resource count
     * and (slot, name) pairs; tile count and 7-byte tile records; a grid whose rows each carry
     * their own length; then object spawns, NPC spawns and trigger zones, each list prefixed by a
     * short count. It fills mapResources, tileSet, tileLayers, actorSpawns, npcSpawns and
     * triggerZones, and sizes actors. On a read error the trace is printed, and fields assigned
     * before the error keep their new values.
     */
    private void loadMap()
    {
        if (gameMode == 0)
        {
            String fname = new StringBuffer("/res/").append(mapName).append(".bin").toString();
            int backgroundKind = 0;
            try
            {
                // The loop body runs once.
                for (int pass = 0; pass < 1; pass = 1)
                {
                    // Both counts restart at 0, since loadMap runs again in load step 1.
                    npcCount = 0;
                    extraActorCount = 0;
                    DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(fname));
                    byte resCount = dataInputStream.readByte();
                    mapResources = new String[resCount][2];
                    for (int resIndex = 0; resIndex < resCount; resIndex++)
                    {
                        // Slot and name are both stored as UTF strings; the slot is parsed as an
                        // int and kept as text in mapResources.
                        int slot = Integer.parseInt(dataInputStream.readUTF());
                        String resName = dataInputStream.readUTF();
                        // Resource names pick a background: dituqietu.png loads bg0.png and
                        // cheng3.png loads bg1.png, each only if no background is loaded yet.
                        // mapHeight takes that image's height.
                        if (resName.equals("dituqietu.png"))
                        {
                            backgroundKind = 1;
                        }
                        else if (!resName.equals("map2.png") && !resName.equals("map4.png") && !resName.equals("map3.png") && resName.equals("cheng3.png"))
                        {
                            backgroundKind = 2;
                        }
                        mapResources[resIndex][0] = resName;
                        mapResources[resIndex][1] = String.valueOf(slot);
                    }
                    short tileCount = dataInputStream.readShort();
                    if (backgroundImage == null && backgroundKind == 1)
                    {
                        backgroundImage = Tools.loadImage("/res/bg0.png");
                        mapHeight = backgroundImage.getHeight();
                    }
                    else if (backgroundImage == null && backgroundKind == 2)
                    {
                        backgroundImage = Tools.loadImage("/res/bg1.png");
                        mapHeight = backgroundImage.getHeight();
                    }
                    // In each 7-byte record, byte 0 is passed as addTile's last argument, and
                    // bytes 1-2 and 3-4 are combined into x and y. Bytes 5 and 6 are not read
                    // here. Every tile is 16 by 16.
                    tileSet = new TileSet(tileCount);
                    // 7 bytes per tile record
                    mapBytes = new byte[tileCount * 7];
                    for (int i = 0; i < mapBytes.length; i++)
                    {
                        mapBytes[i] = dataInputStream.readByte();
                    }

                    int records = mapBytes.length / 7;
                    for (int i = 0; i < records; i++)
                    {
                        int tileX = Tools.combineBytes(mapBytes[i * 7 + 1], mapBytes[i * 7 + 2]);
                        int tileY = Tools.combineBytes(mapBytes[i * 7 + 3], mapBytes[i * 7 + 4]);
                        tileSet.addTile(tileX, tileY, 16, 16, mapBytes[i * 7]);
                    }

                    // The grid may be ragged, since each row has its own length.
                    byte grid[][] = new byte[dataInputStream.readShort()][];
                    for (int row = 0; row < grid.length; row++)
                    {
                        grid[row] = new byte[dataInputStream.readShort()];
                        for (int col = 0; col < grid[row].length; col++)
                        {
                            grid[row][col] = dataInputStream.readByte();
                        }
                    }

                    actorSpawns = new short[dataInputStream.readShort()][3];
                    for (int i = 0; i < actorSpawns.length; i++)
                    {
                        actorSpawns[i][0] = dataInputStream.readShort();
                        actorSpawns[i][1] = dataInputStream.readShort();
                        actorSpawns[i][2] = dataInputStream.readShort();
                        // Object types are decremented by one on read.
                        actorSpawns[i][2]--;
                        npcCount++;
                    }

                    npcSpawns = new short[dataInputStream.readShort()][4];
                    for (int i = 0; i < npcSpawns.length; i++)
                    {
                        npcSpawns[i][0] = dataInputStream.readShort();
                        npcSpawns[i][1] = dataInputStream.readShort();
                        npcSpawns[i][2] = dataInputStream.readShort();
                        npcSpawns[i][3] = dataInputStream.readShort();
                        // After the decrement, NPC type 0 marks a placeholder. It gets no actor
                        // slot and is skipped in load step 2 and in the respawn lookup.
                        npcSpawns[i][2]--;
                        if (npcSpawns[i][2] != 0)
                            extraActorCount++;
                    }

                    // Total slots: the hero, every object, and every non-placeholder NPC; load
                    // step 2 fills them in that order.
                    actors = new Sprite[heroSlots + npcCount + extraActorCount];
                    triggerData = new byte[dataInputStream.readShort()][3];
                    int zoneCount = 0;
                    for (int i = 0; i < triggerData.length; i++)
                    {
                        triggerData[i][0] = dataInputStream.readByte();
                        triggerData[i][1] = dataInputStream.readByte();
                        triggerData[i][2] = dataInputStream.readByte();
                        zoneCount++;
                    }

                    dataInputStream.close();
                    // Trigger records are copied into triggerZones one for one.
                    triggerZones = new byte[zoneCount][3];
                    for (int i = 0; i < triggerZones.length; i++)
                    {
                        triggerZones[i][0] = triggerData[i][0];
                        triggerZones[i][1] = triggerData[i][1];
                        triggerZones[i][2] = triggerData[i][2];
                    }

                    tileLayers = new TileLayer[1];
                    tileLayers[0] = new TileLayer(tileSet, grid, 16, 16, 0, 14, 16, 4, 0);
                }
                return;
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Returns the skill effect sprites to their start positions and zeroes the flash and frame
     * counters; it runs at load and after each rage skill.
     */
    private void resetLevel()
    {
        flashFrame = 0;
        flashStep = 0;
        for (int k = 0; k < 5; k++)
        {
            // The fire sprites start off-screen, staggered 70 pixels further left and 70 further
            // up each: fire 2 starts at (-340, screenHeight - 140).
            fireEffects[k].posX = -200 - k * 70;
            fireEffects[k].posY = GameInput.screenHeight - k * 70;
            if (k < 3)
            {
                arrowProjectiles[k].posX = arrowSpawns[k][0];
                arrowProjectiles[k].posY = arrowSpawns[k][1];
                arrowProjectiles[k].targetY = arrowSpawns[k][2];
                arrowProjectiles[k].dy = 10;
                arrowProjectiles[k].frameIndex = 0;
            }
        }

        phoenixEffects[0].posX = -110;
        phoenixEffects[0].posY = GameInput.screenHeight + 50;
        flashStep = 0;
        // With skillUseCount back at 0, the next skill waits its 10 frames again.
        skillUseCount = 0;
    }

    /**
     * Puts any sprite into an animation state from its first frame and stops its motion. Negative
     * states become 0. Unlike setActorAction, it ignores dialogs and the tutorial, and it zeroes
     * dx as well as dy.
     */
    public static void setActorState(Sprite sprite, int action)
    {
        if (action < 0)
            action = 0;
        sprite.actionFrame[1] = 0;
        sprite.action[1] = action;
        sprite.setAnimation(action, 0);
        sprite.dy = 0;
        sprite.dx = 0;
    }

    /**
     * Changes the hero's action. While a dialog is open it forces action 0, and during the
     * level-up action 25 it ignores hits 3 and 6. It starts the idle clock on action 0, drives the
     * tutorial steps on map 2, and swaps attack animations while a 30-second effect runs. The
     * animation comes from actors[0].action[1], so the sprite passed must be the hero, as in every
     * call here. Only dy is zeroed.
     */
    public static void setActorAction(Sprite sprite, int action)
    {
        if (dialogOpen)
            action = 0;
        if (actors[0].action[1] == 25 && (action == 3 || action == 6))
            return;
        // Action 0 stops the hero and starts the idle clock; handleInput switches to action 7
        // after more than 10 seconds of idling.
        if (action == 0)
        {
            lastDialogSec = (int)(elapsedMillis / 1000L);
            actors[0].dy = 0;
            actors[0].dx = 0;
        } else
        {
            lastDialogSec = 0;
        }
        lastActionType = sprite.action[1];
        // On map 2 rage is refilled on every action change, so the tutorial never runs short.
        if (mapType == 2)
            actors[0].rage = actors[0].maxRage;
        // tutorial map: advance a step when the expected move was performed
        if (mapType == 2)
        {
            // Each tutorial step advances when the hero leaves the action it asks for: step 0 on
            // 9, 14 or 17, then 11, 2, 13, 12, 19, 16 and 4 for steps 1 to 7. If the step comes
            // within 5 frames of the last one, cooldownBase is bumped and a pending event plays at
            // once, returning before the new action is applied. Otherwise the frame counter
            // restarts and update() plays the event later.
            if (stageIndex == 0 && (lastActionType == 9 || lastActionType == 14 || lastActionType == 17))
            {
                cooldownBase = stageIndex;
                stageIndex = 1;
                if (cooldownTicks <= 5)
                {
                    cooldownBase++;
                    if (EventPlayer.hasEvent())
                    {
                        EventPlayer.play();
                        return;
                    }
                }
                cooldownTicks = 0;
            }
            if (stageIndex == 1 && lastActionType == 11)
            {
                stageIndex = 2;
                if (cooldownTicks <= 5)
                {
                    cooldownBase++;
                    if (EventPlayer.hasEvent())
                    {
                        EventPlayer.play();
                        return;
                    }
                }
                cooldownTicks = 0;
            }
            if (stageIndex == 2 && lastActionType == 2)
            {
                stageIndex = 3;
                if (cooldownTicks <= 5)
                {
                    cooldownBase++;
                    if (EventPlayer.hasEvent())
                    {
                        EventPlayer.play();
                        return;
                    }
                }
                cooldownTicks = 0;
            }
            if (stageIndex == 3 && lastActionType == 13)
            {
                stageIndex = 4;
                if (cooldownTicks <= 5)
                {
                    cooldownBase++;
                    if (EventPlayer.hasEvent())
                    {
                        EventPlayer.play();
                        return;
                    }
                }
                cooldownTicks = 0;
            }
            if (stageIndex == 4 && lastActionType == 12)
            {
                stageIndex = 5;
                if (cooldownTicks <= 5)
                {
                    cooldownBase++;
                    if (EventPlayer.hasEvent())
                    {
                        EventPlayer.play();
                        return;
                    }
                }
                cooldownTicks = 0;
            }
            if (stageIndex == 5 && lastActionType == 19)
            {
                stageIndex = 6;
                if (cooldownTicks <= 5)
                {
                    cooldownBase++;
                    if (EventPlayer.hasEvent())
                    {
                        EventPlayer.play();
                        return;
                    }
                }
                cooldownTicks = 0;
            }
            if (stageIndex == 6 && lastActionType == 16)
            {
                stageIndex = 7;
                if (cooldownTicks <= 5)
                {
                    cooldownBase++;
                    if (EventPlayer.hasEvent())
                    {
                        EventPlayer.play();
                        return;
                    }
                }
                cooldownTicks = 0;
            }
            if (stageIndex == 7 && lastActionType == 4)
            {
                stageIndex = 8;
                if (cooldownTicks <= 5)
                {
                    cooldownBase++;
                    if (EventPlayer.hasEvent())
                    {
                        EventPlayer.play();
                        return;
                    }
                }
                cooldownTicks = 0;
            }
        }
        // The action starts at frame 0; the substitutions below then change which attack animation
        // plays.
        sprite.actionFrame[1] = 0;
        sprite.action[1] = action;
        // With tempBuffMillis running, actions 9 and 14 become 17; with tempDebuffMillis running,
        // 9 and 17 become 14. Each skill clears the other effect, so at most one applies.
        if (tempBuffMillis != 0L && (actors[0].action[1] == 9 || actors[0].action[1] == 14))
        {
            actors[0].action[1] = 17;
        }
        if (tempDebuffMillis != 0L && (actors[0].action[1] == 9 || actors[0].action[1] == 17))
        {
            actors[0].action[1] = 14;
        }
        sprite.setAnimation(actors[0].action[1], 0);
        sprite.dy = 0;
    }

    /**
     * Extra damage that grows with level: 10 plus, for each level from 2 upward, 5 and one more
     * per full 6 levels passed. Level 1 gives 10, level 3 gives 20, and level 7 gives 41.
     */
    private static int bonusDamage(int level)
    {
        int damage = 10;
        for (int k = 2; k < level + 1; k++)
            damage += (k - 1) / 6 + 5;

        return damage;
    }

    /**
     * 200 plus, for each level from 2 upward, 40 and 20 more per full 6 levels passed: level 2
     * gives 240 and level 7 gives 460.
     */
    private static int skillDamage(int level)
    {
        int damage = 200;
        for (int k = 2; k < level + 1; k++)
            damage += (k - 1) / 6 * 20 + 40;

        return damage;
    }

    /**
     * Moves falling drops and applies their hit once. A drop falls by dy until its y reaches
     * groundY minus twice its box 2 height plus the hero's box 2 height. After that, touching the
     * hero sends it to action 3 once (unless it is already in action 3 or has no hp left) and
     * clears engaged. After 30 landed frames the drop is marked inactive.
     */
    private static void updateDrops()
    {
        if (drops.size() != 0)
        {
            for (int i = 0; i < drops.size(); i++)
            {
                Sprite drop = (Sprite)drops.elementAt(i);
                if (drop.posY < drop.groundY - (drop.boxH[2] << 1) + actors[0].boxH[2])
                    drop.posY += drop.dy;
                else
                {
                    if (drop.engaged && Sprite.collides(actors[0], 2, drop, 2) && actors[0].action[1] != 3 && actors[0].hp > 0)
                    {
                        setActorAction(actors[0], 3);
                        drop.engaged = false;
                    }
                    drop.timer++;
                    if (drop.timer > 30)
                    {
                        drop.active = false;
                    }
                }
                drop.animate();
                if (drops.size() > 0)
                    drops.setElementAt(drop, i);
            }
        }
    }

    /**
     * Gives the hero a push of ActorAi.moveSpeed in its facing direction, positive for facing 0.
     * It is used when attacks start and when a type 5 actor is struck. Any exception leaves dx
     * unchanged.
     */
    private static void turnHeroAround(){
        try{
            if(actors[0].facing == 0){
                actors[0].dx = ActorAi.moveSpeed;
                return;
            }
            actors[0].dx = -ActorAi.moveSpeed;
        } catch (Exception e){
            return;
        }
    }

    /**
     * Per-frame combat and AI for map play. It ages the combo, recomputes noEnemiesNear, respawns
     * dead NPCs out of sight, and runs ActorAi and movement for active NPCs. It then turns queued
     * input into hero attacks and, on the hero's hit frame, applies melee damage to NPCs in reach.
     */
    private void updateWorld()
    {
        // The combo ends one second after the last hit.
        if (comboHits > 0 && System.currentTimeMillis() - lastHitMillis > 1000L)
            comboHits = 0;
        noEnemiesNear = true;
        for (int j = heroSlots + npcCount; j < actors.length; j++)
        {
            // Any active, never-respawned actor of type 0 to 4, 6, 7 or 8 counts as an enemy
            // nearby. Respawned actors do not count, so an area is clear once its original enemies
            // are gone.
            if (!actors[j].respawned && actors[j].active && (actors[j].info[0] < 5 || actors[j].info[0] == 6 || actors[j].info[0] == 7 || actors[j].info[0] == 8))
                noEnemiesNear = false;
            if (actors[j].hp > 0)
            {
                // Living actors whose awake flag is 1 become active, except types 5 and 17 to 19.
                if (actors[j].awake == 1 && actors[j].info[0] != 17 && actors[j].info[0] != 18 && actors[j].info[0] != 19 && actors[j].info[0] != 5)
                    actors[j].active = true;
            } else
            if (actors[j].action[1] == Stage.STATE_DEAD[actors[j].info[0]] && noEnemiesNear && (actors[j].info[2] == 0 || actors[j].info[2] == 1 || actors[j].info[2] == 2 || actors[j].info[2] == 3))
            {
                // respawn a dead enemy once the hero is far enough from its spawn point
                int k = j - heroSlots - npcCount;
                // Only dead actors with info[2] 0 to 3 respawn, and only while no enemies are
                // near. Example: with heroSlots 1 and npcCount 2, slot 4 gives k = 1; if
                // npcSpawns[0] is a placeholder, k becomes 2.
                for (int e = 0; e <= k; e++)
                    if (npcSpawns[e][2] == 0)
                        k++;
                // Respawn only when the hero is at least 1.5 viewport widths away horizontally, so
                // the enemy never reappears on screen. The spawn row is found by the actor's
                // offset from the first enemy slot, passing over the empty entries that the
                // spawn loop skipped.
                if (Math.abs(actors[0].posX - npcSpawns[k][0]) >= (viewports[0].width * 3) / 2)
                {
                    // The respawned actor is asleep in its spawn state with fresh stats. respawned
                    // is set, so noEnemiesNear no longer counts it.
                    actors[j].setPosition(npcSpawns[k][0] + Integer.parseInt(npcSpecs[actors[j].info[0] + 1][6]), npcSpawns[k][1] + Integer.parseInt(npcSpecs[actors[j].info[0] + 1][7]));
                    actors[j].eventId = npcSpawns[k][3];
                    actors[j].role = 2;
                    initNpcStats(j);
                    actors[j].knockedBack = false;
                    actors[j].engaged = false;
                    actors[j].awake = 0;
                    actors[j].respawned = true;
                    setActorState(actors[j], Stage.STATE_SPAWN[actors[j].info[0]]);
                }
            }
            // Active NPCs run ActorAi.think and their own update, face their motion when autoFace
            // is set, then move on x and on y in two separate camera calls.
            if (actors[j].active)
            {
                ActorAi.think(actors[0], actors[j], j);
                actors[j].update();
                if (actors[j].autoFace)
                    if (actors[j].dx > 0)
                    {
                        if (actors[j].facing != 0)
                        {
                            actors[j].facing = 0;
                            actors[j].flip();
                        }
                    }
                    else if (actors[j].dx < 0 && actors[j].facing != 2) {
                        actors[j].facing = 2;
                        actors[j].flip();
                    }
                int oldX = actors[j].posX;
                int oldY = actors[j].posY;
                camera.moveSprite(j, 0, actors[j].dx, 0);
                camera.moveSprite(j, 0, 0, actors[j].dy);
                // An info[1] 0 actor other than type 5 that did not move, is in its stand state
                // and has finished its animation is sent to its move state; type 3 uses its
                // alternate move state.
                if (actors[j].info[1] == 0 && actors[j].info[0] != 5 && oldX == actors[j].posX && oldY == actors[j].posY && actors[j].action[1] == Stage.STATE_STAND[actors[j].info[0]] && actors[j].animationDone()){
                    if(actors[j].info[0] == 3 ){
                        setActorState(actors[j], Stage.STATE_ALT_MOVE[actors[j].info[0]]);
                    }
                    else{
                        setActorState(actors[j], Stage.STATE_MOVE[actors[j].info[0]]);
                    }
                }
                // Horizontal speed is dropped once an animation other than knock-back ends.
                // Vertical speed is dropped every frame, so each dy set by ActorAi moves the actor
                // for one frame.
                if (actors[j].action[1] != Stage.STATE_KNOCKED[actors[j].info[0]] && actors[j].animationDone())
                    actors[j].dx = 0;
                actors[j].dy = 0;
            }
            // Actors with info[1] 1 enter their attack state from state 0 every 30 ticks. While in
            // state 1, they send the hero to action 6 on contact within 8 pixels of its y.
            if (actors[j].info[1] == 1 && actors[j].action[1] == 0 && MIDlet1.ticks % 30L == 0L)
                setActorState(actors[j], Stage.STATE_ATTACK[actors[j].info[0]]);
            if (actors[j].action[1] == 1 && actors[0].action[1] != 6 && Sprite.collides(actors[0], 1, actors[j], 1) && actors[j].info[1] == 1 && Math.abs(actors[j].posY - actors[0].posY) < 8){
                setActorAction(actors[0], 6);
            }
        }

        // cameraLocked is released once no enemies are near.
        if (noEnemiesNear)
            cameraLocked = false;
        boolean targetFound = false;
        // A fire press from handleInput scans NPCs in view. Outside map 2, an NPC that is not
        // info[1] 0 or is out of reach zeroes the hero's dx, and any reachable one counts as a
        // target. On map 2 every active NPC in view counts as a target.
        if (pendingAction)
        {
            for (int i1 = heroSlots + npcCount; i1 < actors.length; i1++)
            {
                if (actors[i1].active && !camera.outOfViewAt(actors, i1))
                {
                    if (mapType != 2 && (actors[i1].info[1] != 0 || !Sprite.collides(actors[0], 3, actors[i1], 1) || !Sprite.inReach(actors[0], 2, actors[i1], 2)))
                    {
                        actors[0].dx = 0;
                    }
                    else
                    {
                        targetFound = true;
                        if (actors[i1].info[1] != 0)
                            break;
                    }
                }
            }

            // combo chain resets after 5 seconds or after the fifth hit
            if (!targetFound){
                ActorAi.comboStep = 0;
            }
            else
            {
                // With a target, each press within 5 seconds of the last advances the step:
                // presses give actions 26, 10, 10 and then 11, after which the step resets.
                // Without a target, or after 5 seconds, the step resets and the press gives action
                // 9.
                if (System.currentTimeMillis() - comboStartMillis >= 5000L || ++ActorAi.comboStep > 4)
                    ActorAi.comboStep = 0;
                comboStartMillis = System.currentTimeMillis();
            }
            GameInput.keyCode = -99;
            if (ActorAi.comboStep == 0)
            {
                setActorAction(actors[0], 9);
            } else
            if (ActorAi.comboStep == 1)
            {
                setActorAction(actors[0], 26);
            } else
            if (ActorAi.comboStep == 2)
            {
                setActorAction(actors[0], 10);
            } else
            if (ActorAi.comboStep == 3)
            {
                setActorAction(actors[0], 10);
            } else
            if (ActorAi.comboStep == 4)
            {
                setActorAction(actors[0], 11);
                ActorAi.comboStep = 0;
            }
            pendingAction = false;
        } else
        if (pendingSkill || pendingCancel)
        {
            if (pendingSkill)
                setActorAction(actors[0], 12);
            else
            if (pendingCancel)
                setActorAction(actors[0], 13);
            pendingCancel = false;
            pendingSkill = false;
        }
        // Melee damage is applied only on the hero's hit frame.
        if (!actors[0].onHitFrame())
            return;
        for (int j1 = heroSlots + npcCount; j1 < actors.length; j1++)
        {
            if (camera.outOfViewAt(actors, j1))
                continue;
            // Only these hero actions deal melee damage.
            if (!(actors[0].action[1] == 26 || actors[0].action[1] == 9 || actors[0].action[1] == 11 || actors[0].action[1] == 12 || actors[0].action[1] == 10 || actors[0].action[1] == 13 || actors[0].action[1] == 14 || actors[0].action[1] == 15 || actors[0].action[1] == 20 || actors[0].action[1] == 17 || actors[0].action[1] == 18 || actors[0].action[1] == 21))
                continue;
            // A target must have info[1] 0, be in reach, and overlap the hero's attack box 3.
            if (actors[j1].info[1] != 0 || !Sprite.inReach(actors[0], 2, actors[j1], 2) || !Sprite.collides(actors[0], 3, actors[j1], 1))
                continue;
            // light attacks stagger the enemy, heavy ones knock it back
            if (actors[0].action[1] != 13 && actors[0].action[1] != 11 && actors[0].action[1] != 12 && actors[0].action[1] != 21 && actors[0].action[1] != 18 && actors[0].action[1] != 20 && actors[0].action[1] != 15)
            {
                // Light attacks are 9, 10, 14, 17 and 26; actions 11, 12, 13, 15, 18, 20 and 21
                // knock back. A type 5 actor is removed instead of hurt, its event fires if set,
                // and the scan ends.
                if (actors[j1].info[0] == 5)
                {
                    turnHeroAround();
                    actors[j1].active = false;
                    if (actors[j1].eventId != 0)
                    {
                        EventPlayer.trigger(actors[j1].eventId);
                        return;
                    }
                    return;
                }
                // Only hurt, moving or standing actors outside role 1 take damage; each turns to
                // face the hero and enters its hurt state.
                if ((actors[j1].action[1] == Stage.STATE_HURT[actors[j1].info[0]] || actors[j1].action[1] == Stage.STATE_MOVE[actors[j1].info[0]] || actors[j1].action[1] == Stage.STATE_STAND[actors[j1].info[0]]) && actors[j1].role != 1)
                {
                    if (actors[0].facing == 0)
                    {
                        if (actors[j1].facing != 2)
                        {
                            actors[j1].facing = 2;
                            actors[j1].flip();
                        }
                    } else
                    if (actors[j1].facing != 0)
                    {
                        actors[j1].facing = 0;
                        actors[j1].flip();
                    }
                    actors[j1].dx = 0;
                    setActorState(actors[j1], Stage.STATE_HURT[actors[j1].info[0]]);
                    focusActorIndex = j1;
                    actors[j1].damageTaken = calcDamage(actors[0].attack, actors[j1].defense);
                    actors[j1].hp -= actors[j1].damageTaken;
                    for (int k1 = 0; k1 < hitSparks.length; k1++)
                    {
                        if (hitSparks[k1][2] != 0)
                            continue;
                        int sparkX = random.nextInt() % actors[j1].boxW[1];
                        int sparkY = Math.abs(random.nextInt()) % actors[j1].boxH[1];
                        hitSparks[k1][2] = 1;
                        hitSparks[k1][0] = actors[j1].drawOffsetX + actors[j1].posX + sparkX;
                        hitSparks[k1][1] = (actors[j1].drawOffsetY + actors[j1].posY) - actors[j1].boxH[1] + sparkY;
                        break;
                    }

                }
            } else
            {
                if (actors[j1].info[0] == 5)
                {
                    turnHeroAround();
                    actors[j1].active = false;
                    if (actors[j1].eventId != 0)
                    {
                        EventPlayer.trigger(actors[j1].eventId);
                        return;
                    }
                    return;
                }
                if ((actors[j1].action[1] == Stage.STATE_HURT[actors[j1].info[0]] || actors[j1].action[1] == Stage.STATE_MOVE[actors[j1].info[0]] || actors[j1].action[1] == Stage.STATE_STAND[actors[j1].info[0]]) && actors[j1].role != 1)
                {
                    // Knock-back flags the actor and pushes it away from the hero at four times
                    // moveSpeed.
                    actors[j1].knockedBack = true;
                    if (actors[0].facing == 0)
                    {
                        if (actors[j1].facing != 2)
                        {
                            actors[j1].facing = 2;
                            actors[j1].flip();
                        }
                    } else
                    if (actors[j1].facing != 0)
                    {
                        actors[j1].facing = 0;
                        actors[j1].flip();
                    }
                    setActorState(actors[j1], Stage.STATE_KNOCKED[actors[j1].info[0]]);
                    if(actors[j1].facing == 0){
                        actors[j1].dx = -ActorAi.moveSpeed << 2;
                    }
                    else if(actors[j1].facing == 2){
                        actors[j1].dx = ActorAi.moveSpeed << 2;
                    }
                    focusActorIndex = j1;
                    actors[j1].damageTaken = calcDamage(actors[0].attack, actors[j1].defense);
                    actors[j1].hp -= actors[j1].damageTaken;
                    for (int k1 = 0; k1 < hitSparks.length; k1++)
                    {
                        if (hitSparks[k1][2] != 0)
                            continue;
                        int sparkX = random.nextInt() % actors[j1].boxW[1];
                        int sparkY = Math.abs(random.nextInt()) % actors[j1].boxH[1];
                        hitSparks[k1][2] = 1;
                        hitSparks[k1][0] = actors[j1].drawOffsetX + actors[j1].posX + sparkX;
                        hitSparks[k1][1] = (actors[j1].drawOffsetY + actors[j1].posY) - actors[j1].boxH[1] + sparkY;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Damage for the hero's hits: attack minus defense plus a random -4 to 4, plus bonusDamage
     * while tempBuffMillis runs and twice the hero's level while tempDebuffMillis runs. Attack is
     * doubled first while timer slot 3 runs. Example: attack 80, defense 10 and a roll of 2 give
     * 72, or 162 with slot 3.
     */
    private int calcDamage(int attack, int defense) {
        int buff = 0;
        int temp = 0;
        if (tempBuffMillis != 0L) {
            buff = bonusDamage(actors[0].level);
        }

        if (tempDebuffMillis != 0L) {
            temp = actors[0].level << 1;
        }

        if (skillCooldowns[3] != 0) {
            attack = attack << 1;
        }

        int dmg = attack - defense + (random.nextInt() % 5) + buff + temp;
        // The critical chance is critical / 2 percent; a critical hit doubles the result and
        // shakes the screen.
        if (Math.abs(random.nextInt() % 100) < actors[0].critical / 2) {
            dmg = dmg << 1;
            shakeActive = true;
        }

        // Negative results become 1 while 0 stays 0, and map 2 always gives 0.
        if (dmg < 0) {
            dmg = 1;
        }
        if (mapType == 2) {
            dmg = 0;
        }

        return dmg;
    }

    /**
     * Hero control, chosen by the hero's current action. Action 0 reads keys to start moves,
     * dashes, skills and attacks, and actions 1 and 2 move the hero through the camera. The hit
     * actions 3 and 6 call takeDamage, and attack and skill actions run until their animation
     * ends, then return to 0. After the switch, it expires the 30-second effects and updates the
     * hero, or only animates it in action 24.
     */
    private void handleInput(int index)
    {
        if (actors == null || actors.length < 0)
            return;
        if (actors[0] == null)
            return;
        switch (actors[0].action[1])
        {
        case 0:
            // a second press within the window turns a step into a dash
            if (GameInput.upPressed())
            {
                // A press more than doublePressMs after the last press of the same key gives
                // action 1. A quicker one gives action 2 with a speed of 12 in that direction.
                long now = System.currentTimeMillis();
                if (now - keyPressTimes[0] > doublePressMs)
                {
                    setActorAction(actors[0], 1);
                } else
                {
                    actors[0].dy = -12;
                    setActorAction(actors[0], 2);
                }
                keyPressTimes[0] = now;
                if (now - keyPressTimes[4] < doublePressMs)
                {
                    keyStates[1] = 1;
                } else
                {
                    keyStates[0] = 0;
                }
            } else
            if (GameInput.leftPressed())
            {
                // Left or right first turns the hero, then applies the same single or double press
                // rule.
                if (actors[0].facing == 0)
                {
                    actors[0].facing = 2;
                    actors[0].flip();
                }
                long now = System.currentTimeMillis();
                if (now - keyPressTimes[2] > doublePressMs)
                    setActorAction(actors[0], 1);
                else
                {
                    actors[0].dx = -12;
                    setActorAction(actors[0], 2);
                }
                keyPressTimes[2] = now;
            } else
            if (GameInput.rightPressed())
            {
                if (actors[0].facing == 2)
                {
                    actors[0].facing = 0;
                    actors[0].flip();
                }
                long now = System.currentTimeMillis();
                if (now - keyPressTimes[3] > doublePressMs)
                    setActorAction(actors[0], 1);
                else
                {
                    actors[0].dx = 12;
                    setActorAction(actors[0], 2);
                }
                keyPressTimes[3] = now;
            } else
            if (GameInput.downPressed())
            {
                long now = System.currentTimeMillis();
                if (now - keyPressTimes[1] > doublePressMs)
                {
                    setActorAction(actors[0], 1);
                } else
                {
                    actors[0].dy = 12;
                    setActorAction(actors[0], 2);
                }
                keyPressTimes[1] = now;
                keyPressTimes[4] = now;
                keyStates[0] = 1;
            } else
            if (GameInput.keyCode == 117)
            {
                if (actors[0].rage > 50)
                {
                    if (skillCooldowns[0] == 0)
                    {
                        actors[0].rage -= 50;
                        setActorAction(actors[0], 16);
                        skillOneActive = true;
                    } else
                    {
                        showMessage("\u6280\u80fd\u51b7\u5374\u4e2d");
                    }
                } else
                {
                    showMessage("\u6012\u6c14\u4e0d\u8db3");
                }
            } else
            if (GameInput.keyCode == 106)
            {
                if (actors[0].rage > 50)
                {
                    if (skillCooldowns[1] == 0)
                    {
                        actors[0].rage -= 50;
                        setActorAction(actors[0], 19);
                        skillTwoActive = true;
                    } else
                    {
                        showMessage("\u6280\u80fd\u51b7\u5374\u4e2d");
                    }
                }
                else
                {
                    showMessage("\u6012\u6c14\u4e0d\u8db3");
                }
            } else
            if (GameInput.keyCode == 109 && !flyingSkills[0].active)
            {
                if (skillCooldowns[2] == 0) {
                    if (actors[0].facing == 0) {
                        flyingSkills[0].posX = actors[0].posX + 60;
                        flyingSkills[0].posY = (actors[0].posY - actors[0].boxH[1]) + 20;
                        flyingSkills[0].facing = 0;
                        flyingSkills[0].flip();
                        flyingSkills[0].dx = 15;
                        setActorAction(actors[0], 4);
                    } else {
                        flyingSkills[0].posX = actors[0].posX - 60;
                        flyingSkills[0].posY = (actors[0].posY - actors[0].boxH[1]) + 20;
                        flyingSkills[0].facing = 2;
                        flyingSkills[0].flip();
                        flyingSkills[0].dx = -15;
                        setActorAction(actors[0], 4);
                    }
                    flyingSkills[0].active = true;
                    skillCooldowns[2] = (int)elapsedMillis / 1000;
                    skillElapsed[2] = 0;
                } else {
                    showMessage("\u6280\u80fd\u51b7\u5374\u4e2d");
                }
            } else
            if (GameInput.firePressed())
            {
                turnHeroAround();
                keyStates[2] = 0;
                keyStates[1] = 0;
                keyStates[0] = 0;
                pendingAction = true;
            } else
            if (GameInput.keyCode == 121)
            {
                if (actors[0].rage >= 20)
                {
                    keyStates[2] = 1;
                    pendingSkill = true;
                    keyStates[2] = 0;
                    keyStates[1] = 0;
                    keyStates[0] = 0;
                    actors[0].rage -= 20;
                }
                else
                {
                    showMessage("\u6012\u6c14\u4e0d\u8db3");
                    keyStates[0] = 0;
                    keyStates[1] = 0;
                }
            } else
            {
                // With no key the hero stops; more than 10 seconds after entering action 0, it
                // plays the idle action 7.
                actors[0].dx = 0;
                actors[0].dy = 0;
                if (lastDialogSec != 0 && elapsedMillis / 1000L - lastDialogSec > 10L)
                    setActorAction(actors[0], 7);
            }
            break;

        case 1:
            // Action 1 lasts while a direction is held. keyCode -99 means no key and returns the
            // hero to action 0. Each frame moves 6 pixels.
            if (GameInput.keyCode == -99)
            {
                setActorAction(actors[0], 0);
                break;
            }
            if (GameInput.leftPressed())
            {
                if (actors[0].facing == 0)
                {
                    actors[0].facing = 2;
                    actors[0].flip();
                }
                actors[0].dx = -6;
                actors[0].dy = 0;
                camera.moveSprite(0, 0, actors[0].dx, actors[0].dy);
                break;
            }
            if (GameInput.rightPressed())
            {
                if (actors[0].facing == 2)
                {
                    actors[0].facing = 0;
                    actors[0].flip();
                }
                actors[0].dx = 6;
                actors[0].dy = 0;
                camera.moveSprite(0, 0, actors[0].dx, actors[0].dy);
                break;
            }
            if (GameInput.upPressed())
            {
                actors[0].dx = 0;
                actors[0].dy = -6;
                camera.moveSprite(0, 0, actors[0].dx, actors[0].dy);
                break;
            }
            if (GameInput.downPressed())
            {
                actors[0].dx = 0;
                actors[0].dy = 6;
                camera.moveSprite(0, 0, actors[0].dx, actors[0].dy);
            }
            break;

        case 2:
            // Dash: pressing the opposite horizontal or vertical direction ends it. Pressing the
            // same direction keeps a speed of 10 horizontally or 9 vertically. Fire turns it into
            // action 13 through pendingCancel, and the skill keys are handled here as well.
            if (GameInput.leftPressed())
            {
                if (actors[0].facing == 0)
                {
                    setActorAction(actors[0], 0);
                } else
                {
                    if (actors[0].facing == 0)
                    {
                        actors[0].facing = 2;
                        actors[0].flip();
                    }
                    actors[0].dx = -10;
                }
            } else
            if (GameInput.rightPressed())
            {
                if (actors[0].facing == 2)
                {
                    setActorAction(actors[0], 0);
                } else
                {
                    if (actors[0].facing == 2)
                    {
                        actors[0].facing = 0;
                        actors[0].flip();
                    }
                    actors[0].dx = 10;
                }
            } else
            if (GameInput.upPressed())
            {
                if (actors[0].dy > 0)
                {
                    actors[0].dy = 0;
                    actors[0].dx = 0;
                    setActorAction(actors[0], 0);
                } else
                {
                    actors[0].dy = -9;
                }
            } else
            if (GameInput.downPressed())
            {
                if (actors[0].dy < 0)
                {
                    actors[0].dy = 0;
                    actors[0].dx = 0;
                    setActorAction(actors[0], 0);
                } else
                {
                    actors[0].dy = 9;
                }
            } else
            if (GameInput.firePressed())
            {
                turnHeroAround();
                pendingCancel = true;
            } else
            if (GameInput.keyCode == 117)
            {
                if (skillCooldowns[0] == 0)
                {
                    setActorAction(actors[0], 16);
                    skillOneActive = true;
                } else
                {
                    showMessage("\u6280\u80fd\u51b7\u5374\u4e2d");
                }
            } else
            if (GameInput.keyCode == 106)
            {
                if (skillCooldowns[1] == 0)
                {
                    setActorAction(actors[0], 19);
                    skillTwoActive = true;
                }
                else
                {
                    showMessage("\u6280\u80fd\u51b7\u5374\u4e2d");
                }
            } else
            if (GameInput.keyCode == 109 && !flyingSkills[0].active)
            {
                if (skillCooldowns[2] == 0) {
                    if (actors[0].facing == 0) {
                        flyingSkills[0].posX = actors[0].posX + 60;
                        flyingSkills[0].posY = (actors[0].posY - actors[0].boxH[1]) + 20;
                        flyingSkills[0].facing = 0;
                        flyingSkills[0].flip();
                        flyingSkills[0].dx = 15;
                        setActorAction(actors[0], 4);
                    } else {
                        flyingSkills[0].posX = actors[0].posX - 60;
                        flyingSkills[0].posY = (actors[0].posY - actors[0].boxH[1]) + 20;
                        flyingSkills[0].facing = 2;
                        flyingSkills[0].flip();
                        flyingSkills[0].dx = -15;
                        setActorAction(actors[0], 4);
                    }
                    flyingSkills[0].active = true;
                    skillCooldowns[2] = (int)elapsedMillis / 1000;
                    skillElapsed[2] = 0;
                } else {
                    showMessage("\u6280\u80fd\u51b7\u5374\u4e2d");
                }
            } else
            if (GameInput.firePressed())
            {
                actors[0].dx = 0;
                actors[0].dy = 0;
                turnHeroAround();
                keyStates[2] = 0;
                keyStates[1] = 0;
                keyStates[0] = 0;
                pendingAction = true;
            } else
            if (GameInput.keyCode == 121)
            {
                if (actors[0].rage >= 20)
                {
                    keyStates[2] = 1;
                    pendingSkill = true;
                    keyStates[2] = 0;
                    keyStates[1] = 0;
                    keyStates[0] = 0;
                    actors[0].rage -= 20;
                }
                else
                {
                    showMessage("\u6012\u6c14\u4e0d\u8db3");
                    keyStates[0] = 0;
                    keyStates[1] = 0;
                }
            }
            // The dash moves on x and y in separate camera calls.
            camera.moveSprite(0, 0, actors[0].dx, 0);
            camera.moveSprite(0, 0, 0, actors[0].dy);
            break;

        case 3:
            // Hit recoil: the hero slides backward at half moveSpeed while takeDamage waits for
            // the animation to end.
            if (actors[0].facing == 0)
                actors[0].dx = -ActorAi.moveSpeed / 2;
            else
                actors[0].dx = ActorAi.moveSpeed / 2;
            takeDamage(0);
            break;

        case 4:
            if (actors[0].animationDone())
                setActorAction(actors[0], 0);
            break;

        case 6:
            // Knocked down: the hero slides backward at twice moveSpeed unless blocked.
            if (!actors[0].blocked()) {
                if (actors[0].facing == 0) {
                    actors[0].dx = -ActorAi.moveSpeed << 1;
                } else {
                    actors[0].dx = ActorAi.moveSpeed << 1;
                }
            }
            else {
                actors[0].dx = 0;
            }
            takeDamage(0);
            break;

        case 7:
            if (actors[0].animationDone())
                setActorAction(actors[0], 0);
            break;

        case 8:
            // At the end of the death animation on map 0, the first NPC with an event fires it; on
            // other maps teachDone is set to 1.
            if (actors[0].animationDone()) {
                if (mapType == 0){
                    for (int i2 = heroSlots + npcCount; i2 < actors.length; i2++) {
                        if (actors[i2].eventId != 0) {
                            EventPlayer.trigger(actors[i2].eventId);
                            break;
                        }
                    }
                    break;
                }
                GameInput.teachDone = 1;
            }
            break;

        case 9:
        case 14:
        case 17:
            // Basic attacks creep 1 pixel per frame in the facing direction, action 10 moves 2 and
            // actions 13, 20 and 21 lunge 12; each returns to action 0 when its animation ends.
            if (actors[0].facing == 0)
                actors[0].dx = 1;
            else
                actors[0].dx = -1;
            if (actors[0].animationDone())
                setActorAction(actors[0], 0);
            camera.moveSprite(0, 0, actors[0].dx, 0);
            break;

        case 10:
            if (actors[0].facing == 0)
                actors[0].dx = 2;
            else
                actors[0].dx = -2;
            if (actors[0].animationDone()) {
                setActorAction(actors[0], 0);
            }
            camera.moveSprite(0, 0, actors[0].dx, 0);
            break;

        case 11:
        case 15:
        case 18:
            // Actions 11, 12, 15 and 18 launch the slash through doSkill.
            doSkill(0);
            break;

        case 12:
            doSkill(0);
            break;

        case 13:
        case 20:
        case 21:
            if (actors[0].animationDone())
                setActorAction(actors[0], 0);
            if (actors[0].facing == 0)
                actors[0].dx = 12;
            else
                actors[0].dx = -12;
            camera.moveSprite(0, 0, actors[0].dx, 0);
            break;

        case 16:
            // Skill actions only count frames here; paint() starts the sequence after 10.
            skillUseCount++;
            break;

        case 19:
            skillUseCount++;
            break;

        case 25:
            // Level-up: the hero is held still, and the rise animation is reset when it ends.
            actors[0].dx = 0;
            actors[0].dy = 0;
            if (actors[0].animationDone())
            {
                skipAnimIndex = 0;
                skipAnimOffset = 0;
                setActorAction(actors[0], 0);
            }
            break;

        case 26:
            if (actors[0].facing == 0) {
                actors[0].dx = 1;
            } else {
                actors[0].dx = -1;
            }
            if (actors[0].animationDone()) {
                setActorAction(actors[0], 0);
            }
            camera.moveSprite(0, 0, actors[0].dx, 0);
            break;

        default:
            break;
        }
        // The two attack effects end 30 seconds after they started.
        if (tempDebuffMillis != 0L && System.currentTimeMillis() - tempDebuffMillis > 30000L)
            tempDebuffMillis = 0L;
        if (tempBuffMillis != 0L && System.currentTimeMillis() - tempBuffMillis > 30000L)
            tempBuffMillis = 0L;
        // In action 24 the hero does not move; only its animation advances.
        if (actors[0].action[1] != 24)
        {
            actors[0].update();
            return;
        }
        actors[0].animate();
    }

    /**
     * Resolves a hit once the hero's hurt animation ends. Meanwhile the hero slides by dx and is
     * clamped at x 0 at the left edge. Damage is the attacker's attack minus 0 to defense - 1. It
     * is halved while slot 4 runs, becomes 1 if negative, and is 0 on map 2. defense must be
     * non-zero because it is used as a modulus. Example: attack 60, defense 10 and a roll of 7
     * give 53, or 26 halved.
     */
    private void takeDamage(int index)
    {
        Math.abs(random.nextInt());
        camera.moveSprite(index, 0, actors[index].dx, 0);
        if (actors[index].left() < actors[index].minLeft() - 3 && actors[index].posX < 0)
            actors[index].posX = 0;
        if (actors[index].animationDone())
        {
            // attackerIndex must hold the slot of the actor that struck last; hazards and shots
            // set it from their info[3].
            int damage = actors[actors[0].attackerIndex].attack - Math.abs(random.nextInt() % actors[0].defense);
            System.out.println(actors[actors[0].attackerIndex].attack);
            if (skillCooldowns[4] != 0)
                damage /= 2;
            if (damage < 0)
                damage = 1;
            if (mapType == 2)
                damage = 0;
            // In action 3 a fatal hit turns into action 6 rather than death. The hero is knocked
            // down first and dies only if the knock-down's own hit leaves hp at 0 or below.
            if (actors[0].action[1] == 3)
            {
                actors[0].hp -= damage;
                if (actors[0].hp <= 0)
                {
                    setActorAction(actors[0], 6);
                    return;
                }
                // bossHitCount counts action-3 hits less than 2 seconds apart, wrapping from 5
                // back to 0; a longer gap resets it.
                if (System.currentTimeMillis() - hitWindowMillis < 2000L)
                {
                    hitWindowMillis = System.currentTimeMillis();
                    bossHitCount++;
                    if (bossHitCount > 4)
                        bossHitCount = 0;
                } else
                {
                    hitWindowMillis = System.currentTimeMillis();
                    bossHitCount = 0;
                }
            } else
            if (actors[0].action[1] == 6)
                actors[0].hp -= damage;
            if (actors[0].hp <= 0)
            {
                setActorAction(actors[0], 8);
                return;
            }
            // A hero that survives returns to action 0.
            setActorAction(actors[index], 0);
        }
    }

    /**
     * True while the sprite is in action 3, 6 or 8. Callers use it so a new hit does not restart
     * one already in progress.
     */
    public static boolean isSpecialActor(Sprite sprite)
    {
        if (sprite.action[1] != 3 && sprite.action[1] != 6 && sprite.action[1] != 8)
            return false;
        return true;
    }

    /**
     * Runs during slash actions. When the animation ends, it places the slash 10 pixels ahead of
     * the hero facing the same way and returns the hero to action 0; update() then moves the slash
     * and applies its damage. The hero's hit frame also shakes the screen.
     */
    private void doSkill(int index)
    {
        if (actors[index].animationDone())
        {
            slashActive = true;
            if (actors[0].facing == 0)
            {
                slashEffects[0].facing = 0;
                slashEffects[0].flip();
                slashEffects[0].posX = actors[0].posX + 10;
                slashEffects[0].posY = actors[0].posY;
            } else
            {
                slashEffects[0].facing = 2;
                slashEffects[0].flip();
                slashEffects[0].posX = actors[0].posX - 10;
                slashEffects[0].posY = actors[0].posY;
            }
            setActorAction(actors[index], 0);
        }
        if (actors[0].onHitFrame())
            shakeActive = true;
        camera.moveSprite(index, 0, actors[index].dx, 0);
    }

    /**
     * Recomputes the hero's stats from its level plus the permanent shop bonuses, and refills hp.
     * Each sum runs over levels 2 up to the current level, so level 1 gets the base values.
     */
    private void levelUpStats()
    {
        int level = actors[0].level;
        // Experience needed: 100 plus k * 100 for each level k from 2, with 50 more per full 6
        // levels passed. Level 2 needs 300 and level 3 needs 600.
        int exp = 100;
        for (int k = 2; k < level + 1; k++)
            exp += k * ((k - 1) / 6 * 50 + 100);

        actors[0].expToNext = exp;

        // Attack: 60 plus 10 per level, with 3 more per full 6 levels; level 2 gives 70 before
        // attackBonus.
        int attack = levelStats[0][2];
        for (int k = 2; k < level + 1; k++)
            attack += (k - 1) / 6 * 3 + 10;

        actors[0].attack = attack + attackBonus;
        actors[0].baseAttack = actors[0].attack;

        // Max hp: 1000 plus 25 per level, with 5 more per full 10 levels; level 2 gives 1025.
        int maxHp = levelStats[0][0];
        for (int k = 2; k < level + 1; k++)
            maxHp += (k - 1) / 10 * 5 + 25;

        actors[0].maxHp = maxHp;
        actors[0].hp = actors[0].maxHp;

        // Defense: 10 plus 1 per level, with 5 more per full 10 levels; level 2 gives 11 before
        // defenseBonus.
        int defense = levelStats[0][3];
        for (int k = 2; k < level + 1; k++)
            defense += (k - 1) / 10 * 5 + 1;

        actors[0].defense = defense + defenseBonus;
        // maxRage is reset to 100 on every recompute.
        actors[0].maxRage = 100;
    }

    /**
     * Scales an NPC's stats to the map level taken from levelTable[mapType]. Types 3, 4, 6 and 8
     * keep the values set at spawn.
     */
    private void initNpcStats(int index)
    {
        if (actors[index].info[0] == 3 || actors[index].info[0] == 6 || actors[index].info[0] == 8 || actors[index].info[0] == 4)
            return;
        int entry;
        if (mapType > levelTable.length)
            entry = levelTable.length - 1;
        else
            entry = mapType;
        if (AppFlags.debugMode)
            entry = 1;
        int level = levelTable[entry];
        actors[index].level = level;
        // Per level from 2: +40 hp (40 more per full 10 levels), +2 defense (1 more per 10), and
        // +5 attack (1 more per 5). Map 6 gives level 5, so base hp + 160, defense + 8 and attack
        // + 20.
        actors[index].maxHp = levelStats[actors[index].info[0] + 1][0];
        for(int l = 2; l < level + 1; l++){
            actors[index].maxHp += (l - 1) / 10 * 40 + 40;
        }
        System.out.println(actors[index].maxHp);
        actors[index].hp = actors[index].maxHp;
        actors[index].defense = levelStats[actors[index].info[0] + 1][3];
        for(int l = 2; l < level + 1; l++){
            actors[index].defense += (l - 1) / 10 + 2;
        }

        actors[index].attack = levelStats[actors[index].info[0] + 1][2];
        for(int l = 2; l < level + 1; l++){
            actors[index].attack += (l - 1) / 5 + 5;
        }

        // The experience reward is the hero's current expToNext divided by the NPC's level and by
        // 5: 600 at level 5 gives 24. It is fixed at spawn or respawn time.
        actors[index].exp = actors[0].expToNext / level / 5;
    }

    /**
     * Called when the host pauses. A dash is stopped, and unless unlockedEnding is set, the pause
     * screen is raised for paint().
     */
    public final void pause()
    {
        if (actors[0].action[1] == 2)
        {
            setActorAction(actors[0], 0);
        }
        if (!unlockedEnding) {
            pausedByHost = true;
        }
    }

    /**
     * Nothing resumes here; the player leaves the pause screen with right soft in paint().
     */
    public final void resume()
    {
    }

    // maps a touch on the on-screen pad to a key code
    public final void pointerPressed(int x, int y)
    {
        // Buttons are checked in order and the first match wins. The bottom row holds four buttons
        // starting two button widths left of centre, at y screenHeight - 5 - buttonSize. On a 240
        // by 320 screen with size 33, the row spans y 282 to 315 starting at x 54.
        if (inRect(x, y, GameInput.screenWidth / 2 - (buttonSize << 1), GameInput.screenHeight - 5 - buttonSize, buttonSize, buttonSize)) {
            GameInput.keyCode = 48;
            return;
        }
        if (inRect(x, y, GameInput.screenWidth / 2 - buttonSize, GameInput.screenHeight - 5 - buttonSize, buttonSize, buttonSize)) {
            GameInput.keyCode = 51;
            return;
        }
        if (inRect(x, y, GameInput.screenWidth / 2, GameInput.screenHeight - 5 - buttonSize, buttonSize, buttonSize)) {
            GameInput.keyCode = 42;
            return;
        }
        if (inRect(x, y, GameInput.screenWidth / 2 + buttonSize, GameInput.screenHeight - 5 - buttonSize, buttonSize, buttonSize)) {
            GameInput.keyCode = 35;
            return;
        }
        // Above the row, a centred column stacks down, fire and up one button apart; on a
        // 320-pixel screen they start at y 249, 216 and 183.
        if (inRect(x, y, GameInput.screenWidth / 2 - buttonSize / 2, GameInput.screenHeight - 5 - (buttonSize << 1), buttonSize, buttonSize)) {
            GameInput.keyCode = GameInput.keyDown;
            return;
        }
        if (inRect(x, y, GameInput.screenWidth / 2 - buttonSize / 2, GameInput.screenHeight - 5 - buttonSize * 3, buttonSize, buttonSize)) {
            GameInput.keyCode = GameInput.keyFire;
            return;
        }
        if (inRect(x, y, GameInput.screenWidth / 2 - buttonSize / 2, GameInput.screenHeight - 5 - (buttonSize << 2), buttonSize, buttonSize)) {
            GameInput.keyCode = GameInput.keyUp;
            return;
        }
        // Left and right sit on either side of the fire button.
        if (inRect(x, y, GameInput.screenWidth / 2 - buttonSize / 2 - buttonSize, GameInput.screenHeight - 5 - buttonSize * 3, buttonSize, buttonSize)) {
            GameInput.keyCode = GameInput.keyLeft;
            return;
        }
        if (inRect(x, y, GameInput.screenWidth / 2 + buttonSize / 2, GameInput.screenHeight - 5 - buttonSize * 3, buttonSize, buttonSize)) {
            GameInput.keyCode = GameInput.keyRight;
            return;
        }
        // The soft keys sit in the two bottom corners.
        if (inRect(x, y, 0, GameInput.screenHeight - buttonSize - 5, buttonSize, buttonSize)) {
            GameInput.keyCode = GameInput.keySoftLeft;
            return;
        }
        if (inRect(x, y, GameInput.screenWidth - buttonSize, GameInput.screenHeight - buttonSize - 5, buttonSize, buttonSize)) {
            GameInput.keyCode = GameInput.keySoftRight;
        }
    }

    /**
     * Inclusive on all four edges, so a button covers w + 1 by h + 1 pixels and neighbours share
     * their border line; the earlier check in pointerPressed wins there.
     */
    private static boolean inRect(int ix, int iy, int ax, int ay, int aw, int ah)
    {
        if (ix >= ax && iy >= ay && ix <= ax + aw && iy <= ay + ah)
            return true;
        return false;
    }
}

/*
 * Runs a turn-based tile strategy game on a 128 by 118 pixel canvas, dispatching on the integer
 * field screen. The thread started by start() calls updateScreen, then handleInput, then a
 * synchronous repaint every 62 ms, and each of these switches on screen. Most screen moves go
 * through changeScreen, which runs an exit step for the screen being left and then an entry step
 * for the new one, and which may redirect to another screen. Images are streamed from one resource
 * pak: interface images at start-up, tile images before the first briefing. Levels are read into a
 * tile grid, a shared Unit array and two Army objects. A per-tile reach map built by flood fill
 * drives movement outlines and path recovery, win and lose rules are tested at each end of turn,
 * and options and save records are written to record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The game's single Canvas: screens, input, rendering, loading and saving.
public final class GameCanvas
   extends Canvas
   implements Runnable {

    // Index of the first tile image; images below it are UI graphics.
    public static int tileImageBase;
    /**
     * Number of tile columns drawMap tries to draw, 128 / tileWidth + 1 so that a partly scrolled
     * column still fits; 9 for 16-pixel tiles.
     */
    public int visibleCols;
    /**
     * Rows drawMap tries to draw, 118 / tileHeight + 1, which is 8 for 16-pixel tiles.
     */
    public int visibleRows;
    /**
     * Left badge state used on screen 32; set to 11 on entry there, which drawLeftBadge maps to
     * images[6].
     */
    public int minimapBadge;
    /**
     * MIDI players indexed by track number, created by stepLoader from /0.mid to /7.mid; entry 0
     * is closed and set to null the first time screen 33 has to stream tile images.
     */
    public Player[] sounds;
    /**
     * All units of the level in one array: side 0 from index 0, side 1 right after it, then side 2
     * up to unitCount; each Army refers to its block through firstUnit and unitCount.
     */
    public Unit[] units;
    /**
     * Number of used entries in units, read from the level file; the array has room for 20.
     */
    public int unitCount;
    /**
     * Thread that run() loops for; run keeps going only while this equals the executing thread, so
     * setting it to null ends the loop.
     */
    public Thread gameThread;
    /**
     * Toggles between 0 and 1 every 100 ms in updateCursor; it pushes the cursor's corner strokes
     * out by one pixel, blinks the selected unit's mark and enlarges its minimap dot.
     */
    public int cursorPhase;
    /**
     * Used rows of levelScript: the entry count from the level file plus the fixed row 0.
     */
    public int scriptLength;
    /**
     * Script rows of three ints: a trigger compared with the round number turnCount >> 1, a
     * speaker flag (1 puts the portrait on the left) and a text offset shown as string id offset +
     * 111. Trigger 0 continues the previous message, and -2 marks the row from which screen 40
     * starts.
     */
    public int[][] levelScript;
    /**
     * Tile height in pixels, set by loadLevel; every load in this class passes 16.
     */
    public byte tileHeight;
    /**
     * Length of the vertical cursor corner strokes, a quarter tile.
     */
    public int quarterTileH;
    /**
     * Tile width in pixels; margins, scroll limits, minimap scaling and the attack-range circle
     * all scale from it.
     */
    public byte tileWidth;
    /**
     * Half a tile width, used to centre special-action icons on their tile.
     */
    public int halfTileW;
    /**
     * Length of the horizontal cursor corner strokes, a quarter tile.
     */
    public int quarterTileW;
    /**
     * newDown values that must arrive in this order on screen 34 to clear the current side's fog;
     * each is compared as an exact bit mask built by keyPressed.
     */
    public int[] revealCheatKeys;
    /**
     * newDown sequence that, completed on screen 34 in single player, jumps straight to screen 40.
     */
    public int[] winCheatKeys;
    /**
     * Map size in tiles from the level file; tiles and distanceMap are allocated 20 by 22 on
     * screen 2, which bounds it.
     */
    public int mapWidth;
    /**
     * Index picked in helpMenu on screen 36; screen 44 draws string 78 plus this value, and it is
     * written into save records.
     */
    public int campaignChoice;
    public Menu helpMenu;
    /**
     * Scratch list for the unit ids named by the win rule and then by the lose rule, before they
     * are resolved to Unit references; 20 entries.
     */
    public byte[] idBuf;
    /**
     * Phase of stepLoader while screen 2 is shown, 0 to 4.
     */
    public int loadState;
    /**
     * Cursor position in map pixels, not tiles; cursorTileX and cursorTileY divide it by the tile
     * size.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Row of levelScript shown now or next to trigger; loadLevelData sets it to 1 so the fixed row
     * 0 is skipped.
     */
    private int scriptPos;
    /**
     * Index of the last filled row of pathBuf after findPath, -1 when nothing was recorded.
     */
    public int pathLen;
    /**
     * Which of the three specials (0 to 2) was picked in targetMenu; passed to launchSpecial from
     * screen 32.
     */
    public int chosenSpecial;
    /**
     * Index into sides of the army whose turn it is; endTurn flips it between 0 and 1.
     */
    public int currentSide;
    /**
     * Side whose view is drawn and whose win or loss is tested: fog, markers and the local-turn
     * checks all use it. It stays 0 in single player; in multiplayer endTurn sets it to the
     * playerIndex of the side now moving.
     */
    public int flashFrame;
    /**
     * Offset added to a busy unit's frame index; drawMap cycles it through 9, 10, 9, 0 with the
     * help of frameToggle.
     */
    public int currentSound;
    /**
     * During loading, the next track to create; afterwards, the track playSound last started.
     */
    public static long currentTime;
    /**
     * Time read at the start of each pass of run and refreshed inside the streaming loops; every
     * timer check compares against it.
     */
    public int spinAngle;
    /**
     * Step 0 to 11 of the spinning cursor in mode 3; every two steps turn its arcs by 15 degrees.
     */
    public byte cursorMode;
    /**
     * Cursor style drawn by drawMap: 0 none, 1 corner brackets, 2 red marker, 3 spinning arcs;
     * updateCursorInfo picks it from what lies under the cursor.
     */
    public boolean newGame;
    /**
     * Tile grid indexed [x][y]; each value is the level byte plus tileImageBase, so it doubles as
     * an images index and is grouped into terrain categories by getTileCategory.
     */
    public byte[][] tiles;
    /**
     * Byte total of pak entries 1 to tileImageBase - 1, the interface images streamed by
     * stepLoader; it sizes the first loading bar and is subtracted again for the tile-image bar.
     */
    public int loadBase;
    public TextPager textRenderer;
    /**
     * Per tile, the move points the selected unit would still have on arrival, or -1 when
     * unreachable; filled by selectUnit, read by drawMap, updateCursorInfo and pathStep.
     */
    public byte[][] distanceMap;
    public boolean isMultiplayer;
    /**
     * True while no level is in progress; it hides title entry 26, shows entry 28 when a level was
     * saved, and makes screen 38 save only the options.
     */
    public boolean noActiveGame;
    public Menu actionMenu;
    /**
     * Set when screen 27 routes to the mode menu, so that choosing single player resumes
     * savedLevel instead of starting over.
     */
    public boolean continueCampaign = false;
    /**
     * Unit whose command menu (screen 20) is open.
     */
    public Unit selectedUnit;
    /**
     * String id of the briefing shown on screen 33: 100 + levelNo - 1 for the campaign, 99 for
     * multiplayer; nextLevel advances it with levelNo.
     */
    public int levelId;
    /**
     * 200 by 220 pixel minimap painted once per level at 10 pixels per tile.
     */
    public Image mapImage;
    public Image[] images;
    public static GameCanvas instance;
    /**
     * Direction bits, laid out like keysDown, that the cursor should keep moving in; updateCursor
     * compares it with scrollKeys to tell a held direction from one that was let go.
     */
    public short keyState;
    /**
     * Bits of keys now held, set in keyPressed and cleared in keyReleased: 1 left, 2 right, 4 up,
     * 8 down, 16 fire, 32 and 64 for key codes -22 and -21, 128 '#', 256 '*', 512 '0'. Keys 1, 3,
     * 7 and 9 set two direction bits at once.
     */
    public short keysDown;
    public long nextFpsTime;
    /**
     * Screen left by the last changeScreen, and the screen resumeGame goes back to.
     */
    public int prevScreen;
    /**
     * State passed to drawLeftBadge or drawRightBadge on several screens to pick a key icon.
     */
    public int softKeyBadge;
    /**
     * Campaign level from 1 to 10; the resource read is /level(11 - levelNo), so level 1 loads
     * /level10.
     */
    public int levelNo;
    /**
     * Map size in pixels, mapHeight or mapWidth times the tile size.
     */
    public int mapPixelH;
    public int mapPixelW;
    public long nextGcTime;
    /**
     * Progress counted by the current loading screen, in bytes plus fixed steps; bars draw
     * loadProgress / loadTotal. Starting it at 1 keeps the first bar just above empty.
     */
    public int loadProgress;
    /**
     * Inclusive tile rectangle, count and units of the lose rule, used like the win fields but
     * only by checkLoseCondition in single player.
     */
    public byte loseMinCol;
    public byte loseMaxCol;
    public byte loseType;
    public Unit[] loseUnits;
    public byte loseNeeded;
    public byte loseUnitCount;
    public byte loseMinRow;
    public byte loseMaxRow;
    public Menu titleMenu;
    /**
     * 128 - 10 * mapWidth: room left beside the 10-pixel-per-tile minimap, negative when the
     * minimap is wider than the screen.
     */
    public int miniMapOffX;
    public int miniMapOffY;
    /**
     * On-screen origin of the minimap, computed by centerMap.
     */
    public int miniMapX;
    public int miniMapY;
    /**
     * Frames counted in the current second; run resets it once per second.
     */
    public int fpsCount;
    public Menu modeMenu;
    public long nextBlinkTime;
    /**
     * Index of the pak entry the stream is positioned at; loadResourceImages uses it to skip
     * forward or to reopen the pak.
     */
    public int loadedIndex;
    /**
     * When a held up or down key next scrolls text; a fresh press sets it to 0, so the first
     * repeat comes on the next frame and later ones every 150 ms.
     */
    public long nextRepeatTime;
    /**
     * Start of the next frame, 62 ms after the last; the streaming loops in stepLoader and
     * updateScreen stop when currentTime reaches it.
     */
    public long nextFrameTime;
    public short resourceCount;
    /**
     * keysDown as of the last handleInput; XOR with keysDown gives the keys pressed or released
     * since.
     */
    public short prevKeysDown;
    public Menu optionsMenu;
    /**
     * Per pak entry, the {offset, length} pair read from the pak header.
     */
    private long[][] resourceIndex;
    private InputStream resourceStream;
    public String resourcePath;
    /**
     * Route written by findPath as rows of {x, y, unused}, from the goal tile at index 0 towards
     * the unit; seven rows, allocated when a level starts.
     */
    public int[][] pathBuf;
    public Menu targetMenu;
    /**
     * The two armies whose turns alternate; sides[1] becomes aiArmy in single player or secondArmy
     * in multiplayer when loadLevelData runs.
     */
    public Army[] sides;
    /**
     * Count of side 0 and side 1 units; units from here to unitCount are side 2 and are skipped by
     * targeting and the cursor lookup.
     */
    public int activeUnits;
    public int frameToggle;
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Mode number shared by several screens: on screen 5 it selects what key -21 does (2 cancel, 3
     * start targeting, 4 end turn), elsewhere it is passed to a badge drawer.
     */
    public int subState;
    public int mapHeight;
    /**
     * Progress through the key sequences on screen 34; one counter serves both sequences.
     */
    public int cheatIdx;
    /**
     * Script position saved while the briefing is replayed from the action menu, -1 when no replay
     * is running.
     */
    private int savedScriptPos;
    /**
     * Furthest campaign level, stored with the options; -1 means none, and 100, set by a
     * multiplayer save, is treated as level 1 when continuing.
     */
    public int savedLevel = -1;
    /**
     * Direction bits the cursor is moving in this frame; a bit can outlast its released key until
     * updateCursor stops the cursor at a tile edge.
     */
    public short scrollKeys;
    public int maxScrollY;
    /**
     * Pixels moved per frame on the x axis; grows by one each moving frame and is capped by
     * updateCursor.
     */
    public int panSpeedX;
    public int panSpeedY;
    /**
     * Largest scroll offset, the map width in pixels minus the 128-pixel view.
     */
    public int maxScrollX;
    /**
     * Left edge of the view in map pixels, kept in 0..maxScrollX by clampScrollX.
     */
    public int scrollX;
    /**
     * Closest the cursor may come to the view's left or top edge before centerCamera scrolls;
     * marginRight and marginBottom limit how far the cursor's corner may sit from the view's left
     * or top.
     */
    public int marginLeft;
    public int marginRight;
    public int scrollY;
    public int marginTop;
    public int marginBottom;
    public boolean soundOn;
    public long splashEndTime;
    /**
     * Number of the current screen; paint, updateScreen and handleInput each switch on it.
     */
    public int screen;
    public boolean quitFlag;
    /**
     * True when distanceMap holds no flood fill; findPath records nothing then.
     */
    public boolean distanceMapCleared;
    /**
     * Pool of {x, y, done} frontier nodes for selectUnit's flood fill; nodes with done == 1 are
     * free for getOrAddNode to reuse.
     */
    public Vector pathNodes;
    public AiArmy aiArmy;
    public Army secondArmy;
    /**
     * Sum of all entry lengths in the pak, used to size the tile-image loading bar.
     */
    public int totalBytes;
    public int loadTotal;
    /**
     * Half-turns played since the level started; turnCount >> 1 is the round number matched
     * against script triggers.
     */
    public int turnCount;
    /**
     * Eight values shown on screen 34, copied from the unit on entry.
     */
    public int[] unitStats;
    /**
     * First stat row shown on screen 34, from 0 to 5; four rows fit on screen.
     */
    public byte statsScroll;
    public Menu commandMenu;
    /**
     * Unit index of the current target candidate, -1 when none.
     */
    public int targetIdx;
    /**
     * Index of the living, unfogged side 0 or 1 unit under the cursor, -1 when none; set by
     * updateCursorInfo.
     */
    public int selectedUnitIdx;
    /**
     * Number of units the selected unit can attack, drawn in the lower right corner of the map.
     */
    public int targetCount;
    public boolean vibrateOn;
    public int activeSide;
    /**
     * Inclusive tile rectangle of win rules 2 and 3.
     */
    public byte winMinCol;
    public byte winMaxCol;
    /**
     * Win rule from the level: 0 every enemy unit dead, 1 enough listed units dead, 2 enough
     * listed units inside the rectangle, 3 a marker position inside it.
     */
    public byte winType;
    /**
     * Units listed by win rule 1 or 2, resolved from ids; only the first winUnitCount entries are
     * set for the current level.
     */
    public Unit[] winUnits;
    public byte winNeeded;
    public byte winUnitCount;
    /**
     * String id of the end message on screen 43: 68 when side 0 is current, else 67.
     */
    public int dialogId;
    public byte winMinRow;
    public byte winMaxRow;

    static {
        // Entries 0 to 8 are interface graphics streamed during start-up; level bytes are shifted
        // by this amount so tile values index images directly.
        tileImageBase = 9;
    }

    /**
     * Sets defaults only; the pak, menus, text renderer and level buffers are created later by
     * screens 19 and 2, and instance is published here for getInstance.
     */
    public GameCanvas() {
        this.levelNo = 1;
        this.levelId = 0;
        this.gameThread = null;
        this.loadProgress = 1;
        this.soundOn = true;
        this.vibrateOn = true;
        this.chosenSpecial = 0;
        this.scrollKeys = 0;
        this.keyState = 0;
        this.panSpeedX = 6;
        this.panSpeedY = 6;
        this.distanceMapCleared = true;
        this.nextRepeatTime = 0L;
        this.cursorMode = 1;
        this.cursorPhase = 0;
        this.nextBlinkTime = 0L;
        this.spinAngle = 0;
        this.statsScroll = 0;
        this.unitStats = new int[8];
        this.units = null;
        // Rows stay null until changeScreen allocates three ints for each when screen 4 is left.
        this.pathBuf = new int[7][];
        this.pathLen = -1;
        this.pathNodes = new Vector(10);
        // Room for the fixed row 0 plus up to 24 script rows from the level file.
        this.levelScript = new int[25][3];
        this.newGame = true;
        this.winCheatKeys = new int[]{
            2, 6, 10, 8
        };
        this.revealCheatKeys = new int[]{
            10, 5, 5
        };
        this.campaignChoice = 0;
        this.loadState = 0;
        this.dialogId = 0;
        // Win and lose unit lists and idBuf each hold 20 entries, the same as units.
        this.winUnits = new Unit[20];
        this.loseUnits = new Unit[20];
        this.idBuf = new byte[20];
        this.selectedUnitIdx = -1;
        this.targetIdx = -1;
        this.targetCount = 0;
        this.currentSound = 0;
        this.sounds = new Player[8];
        instance = this;
        this.prevScreen = 0;
        this.screen = 0;
    }

    /**
     * Reads the first options record. On a first run the store is empty, so nextRecord throws, the
     * store is closed and the constructor defaults stay. This call also creates the store.
     */
    private void loadOptions() {
        RecordStore rs = null;
        try {
            RecordEnumeration re = (rs = RecordStore.openRecordStore("options", true)).enumerateRecords(null, null, false);

            ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());

            DataInputStream dis = new DataInputStream(bais);

            this.soundOn = dis.readBoolean();
            this.vibrateOn = dis.readBoolean();
            // A value of 0 or more makes the title menu offer entry 28 while no game is running.
            this.savedLevel = dis.readInt();

            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {}
        }
    }

    /**
     * Replaces the options record with the sound flag, the vibrate flag and savedLevel, in the
     * order loadOptions reads them. The store is opened without create, so it depends on
     * loadOptions having created it at start-up; any exception is swallowed.
     */
    private void saveOptions() {
        try {
            RecordStore rs;
            RecordEnumeration re = (rs = RecordStore.openRecordStore("options", false)).enumerateRecords(null, null, false);
            // Every old record is deleted so the one record loadOptions reads is the new one.
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutputStream mydata = new DataOutputStream(baos);
            mydata.writeBoolean(this.soundOn);
            mydata.writeBoolean(this.vibrateOn);
            mydata.writeInt(this.savedLevel);
            rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    // Turns connected drained tiles (12..14) back into water tiles (9..11).
    private void floodTile(int x, int y) {
        // Recursion ends at any tile not in category 4, off-map ones included since
        // getTileCategory reports 6 there; a converted tile leaves category 4, so no tile is
        // converted twice.
        if (getTileCategory(x, y) != 4) {
            return;
        }
        switch (this.tiles[x][y]) {
            case 12:
                this.tiles[x][y] = 9;
                break;
            case 13:
                this.tiles[x][y] = 10;
                break;
            case 14:
                this.tiles[x][y] = 11;
                break;
            default:
                break;
        }
        // Recursion depth can reach the number of connected tiles, up to 440 on a 20 by 22 map.
        floodTile(x - 1, y);
        floodTile(x + 1, y);
        floodTile(x, y - 1);
        floodTile(x, y + 1);
    }

    /**
     * Sizes a menu from its visible items: width is the longest visible label at charWidth + 1
     * pixels per character plus 10, height is 15 pixels per row plus 5, with at most visibleRows
     * rows. With charWidth 5, a 6-character widest label and 4 rows this gives 46 by 65.
     */
    private static void layoutMenu(Menu menu) {
        int rows;
        if ((rows = menu.countVisible(0, menu.count - 1)) > menu.visibleRows) {
            rows = menu.visibleRows;
        }
        int w = 0;
        for (int i = 0; i < menu.count; i++) {
            int chars;
            if (!menu.hidden[i]
                    && (chars = (TextPager.charWidth + 1) * GameStrings.texts[menu.firstId + i].length()) > w) {
                w = chars;
            }
        }
        menu.width = w + 10;
        menu.height = rows * 15 + 5;
    }

    /**
     * Time a step costs: 10 plus the terrain cost minus the unit's moveBonus, never less than 10.
     * tileCost 20 with moveBonus 5 gives 25; tileCost 0 gives 10 whatever the bonus; tileCost 1000
     * gives 1010 minus the bonus.
     */
    public static int unitTimeCost(Unit unit, int tileCost) {
        int cost;
        if ((cost = 10 + tileCost - unit.moveBonus) < 10) {
            return 10;
        }
        return cost;
    }

    /**
     * Goes through terrainCostAt, so tiles under living units count as cost 1000.
     */
    private int moveCost(Unit unit, int x, int y) {
        return unitTimeCost(unit, terrainCostAt(x, y));
    }

    /**
     * ORs the low four direction bits into scrollKeys; a newly given direction clears its
     * opposite, so left and right, or up and down, do not stay set together. Bits already present
     * stay until updateCursor clears them.
     */
    private void applyScrollKeys(short newKeys) {
        this.scrollKeys |= newKeys & 15;
        if ((newKeys & 1) != 0) {
            this.scrollKeys &= ~2;
        }
        if ((newKeys & 2) != 0) {
            this.scrollKeys &= ~1;
        }
        if ((newKeys & 4) != 0) {
            this.scrollKeys &= ~8;
        }
        if ((newKeys & 8) != 0) {
            this.scrollKeys &= ~4;
        }
    }

    /**
     * Runs the exit step of the screen being left, then the entry step of newScreen, records both
     * in prevScreen and screen, and returns the screen actually entered. Entry steps may redirect:
     * 27 becomes 24, 33 becomes 11 while tile images are missing, and leaving 4 in multiplayer
     * forces 35.
     */
    private int changeScreen(int newScreen) {
        switch (this.screen) {
            case 3:
                // The splash images serve only screen 3 and are dropped once it is left.
                this.images[0] = null;
                this.images[1] = null;
                break;
            case 4:
                // Leaving screen 4 is where a level is loaded, so the label painted on screen 4
                // stays up during the load.
                this.noActiveGame = false;
                // pathBuf rows are allocated here, before any path search can use them.
                for (int i = 0; i < this.pathBuf.length; i++) {
                    this.pathBuf[i] = new int[3];
                }

                if (this.isMultiplayer) {
                    loadLevel("/levelm", (byte) 16, (byte) 16);
                } else {
                    // Levels are stored in reverse: levelNo 1 reads /level10, levelNo 10 reads
                    // /level1.
                    loadLevel("/level" + (11 - this.levelNo),
                            (byte) 16, (byte) 16);
                }

                this.newGame = false;
                // Recomputed after loadLevel because it sets tileWidth and tileHeight.
                this.visibleCols = 128 / this.tileWidth + 1;
                this.visibleRows = 118 / this.tileHeight + 1;
                this.currentSide = 0;
                this.activeSide = 0;
                this.turnCount = 0;
                // The first side's turn starts before any map screen is shown.
                this.sides[this.currentSide].startTurn();

                if (!this.isMultiplayer) {
                    // Single player goes on to the requested screen 29 with the current script
                    // row's text; multiplayer redirects to 35 to announce the player.
                    this.textRenderer.setText(this.levelScript[this.scriptPos][2] + 111, 118, 30);
                    this.textRenderer.scrollTo(0);
                    break;
                }
                newScreen = 35;
                break;

            case 6:
                try {
                    // Frees the help text shown on screen 6; errors from release are ignored.
                    this.textRenderer.release(82, 1);
                } catch (Exception e) {
                }
                break;

            case 7:
                try {
                    this.textRenderer.release(82, 1);
                } catch (Exception e) {
                }
                break;

            case 26:
                // Leaving screen 26 is what saves: screen 26 is painted for one frame, and the
                // next updateScreen moves to 5, which runs this step.
                saveProgress();
                break;

            case 29:
                // Back from the script panel, the map badge is restored and the cursor state
                // refreshed.
                this.softKeyBadge = 5;
                updateCursorInfo();
                break;

            case 33:
                try {
                    // Frees the briefing text that screen 33 showed.
                    this.textRenderer.release(this.levelId, 1);
                } catch (Exception e) {
                }
                break;

            case 39:
            case 40:
                // Screens 39 and 40 start music; leaving them stops the current track.
                stopSound(this.currentSound);
                break;

            default:
                break;
        }

        switch (newScreen) {
            case 1:
                // Entry 26 appears only while a game is running, entry 28 only when none is and
                // savedLevel is 0 or more.
                if (!this.noActiveGame) {
                    this.titleMenu.setHidden(26, false);
                } else {
                    this.titleMenu.setHidden(26, true);
                }

                if (this.noActiveGame && (this.savedLevel >= 0)) {
                    this.titleMenu.setHidden(28, false);
                } else {
                    this.titleMenu.setHidden(28, true);
                }

                layoutMenu(this.titleMenu);
                this.titleMenu.resetSelection();
                break;

            case 2:
                this.loadState = 0;
                // Buffers are fixed in size: a minimap at 10 pixels per tile and grids of 20 by 22
                // tiles, so levels cannot be larger.
                this.mapImage = Image.createImage(200, 220);
                this.tiles = new byte[20][22];
                this.distanceMap = new byte[20][22];
                this.units = new Unit[20];
                for (int i = 0; i < 20; i++) {
                    this.units[i] = new Unit();
                }

                // sides[1] is assigned later in loadLevelData, to secondArmy or aiArmy by mode.
                this.sides = new Army[2];
                for (int i = 0; i < 2; i++) {
                    this.sides[0] = new Army();
                }

                this.secondArmy = new Army();
                this.aiArmy = new AiArmy();
                break;

            case 3:
                // The splash stays up to 10 seconds unless a key is pressed first.
                this.splashEndTime = System.currentTimeMillis() + 10000L;
                break;

            case 5:
                this.visibleCols = 128 / this.tileWidth + 1;
                this.visibleRows = 118 / this.tileHeight + 1;
                // Badge 5 only on the local side's turn; none otherwise.
                if (this.currentSide == this.activeSide) {
                    this.softKeyBadge = 5;
                } else {
                    this.softKeyBadge = 0;
                }
                updateCursorInfo();
                break;

            case 6:
                this.textRenderer.setText(82, 124, 86);
                this.textRenderer.scrollTo(0);
                this.subState = 6;
                break;

            case 7:
                this.textRenderer.setText(83, 124, 86);
                this.textRenderer.scrollTo(0);
                this.subState = 6;
                break;

            case 19:
                try {
                    openResourcePak("/resources.pak");
                    this.images = new Image[this.resourceCount];
                    loadResourceImages(0, 1);
                } catch (Exception e) {
                }

                // First-bar units: bytes of interface entries 1 to 8, plus 3600 for stepLoader's
                // fixed steps, 300 each at the end of phases 0 to 3 and 300 per track for eight
                // tracks (4 × 300 + 8 × 300 = 3600).
                this.loadBase = 0;
                for (int i = 1; i < tileImageBase; i++) {
                    this.loadBase = (int) (this.loadBase + this.resourceIndex[i][1]);
                }
                this.loadTotal = this.loadBase + 3600;
                break;

            case 22:
                // Every item is hidden first and only the valid ones are shown again; on the other
                // side's turn the menu stays empty and the badge is left as it was.
                for (int i = 0; i < this.actionMenu.count; i++) {
                    this.actionMenu.hidden[i] = true;
                }

                if (this.activeSide != this.currentSide) {
                    break;
                }

                // With no unit under the cursor, the side's selected unit stands in so that entry
                // 20 can still appear.
                if (this.selectedUnitIdx < 0 && this.sides[this.activeSide].selected >= 0) {
                    this.selectedUnitIdx = this.sides[this.activeSide].selected;
                }

                this.actionMenu.setHidden(16, false);
                this.actionMenu.setHidden(17, false);
                if (!this.isMultiplayer) {
                    this.actionMenu.setHidden(19, false);
                }
                this.actionMenu.setHidden(22, false);
                this.actionMenu.setHidden(23, false);
                this.actionMenu.setHidden(15, false);
                if (!this.isMultiplayer) {
                    this.actionMenu.setHidden(21, false);
                }
                this.actionMenu.setHidden(24, false);
                if (this.selectedUnitIdx >= 0) {
                    this.actionMenu.setHidden(20, false);
                }
                this.actionMenu.setHidden(25, false);

                // The special entry needs no special in flight, a finished cooldown and at least
                // one of the three specials; targetMenu is prepared here to list only those
                // available.
                if (this.sides[this.currentSide].specialType < 0
                        && this.sides[this.currentSide].specialCooldown <= 0
                        && (this.sides[this.currentSide].specials[0]
                            || this.sides[this.currentSide].specials[1]
                            || this.sides[this.currentSide].specials[2])) {
                    this.actionMenu.setHidden(18, false);
                    this.targetMenu.setHidden(38, !this.sides[this.currentSide].specials[0]);
                    this.targetMenu.setHidden(39, !this.sides[this.currentSide].specials[1]);
                    this.targetMenu.setHidden(40, !this.sides[this.currentSide].specials[2]);
                    layoutMenu(this.targetMenu);
                    this.targetMenu.resetSelection();
                }

                this.actionMenu.resetSelection();
                layoutMenu(this.actionMenu);
                this.softKeyBadge = 6;
                break;

            case 25:
                this.softKeyBadge = 7;
                this.subState = 8;
                this.textRenderer.setText(85, 85, 0);
                break;

            case 27:
                // Screen 27 is a pass-through that flags the continue path and shows the mode menu
                // instead.
                this.continueCampaign = true;
                newScreen = 24;
                break;

            case 28:
                // Minimap placement is worked out from how much it overflows the screen; see
                // centerMap.
                this.miniMapOffX = 128 - 10 * this.mapWidth;
                this.miniMapOffY = 118 - 10 * this.mapHeight;
                centerMap();
                this.softKeyBadge = 6;
                break;

            case 29:
                this.softKeyBadge = 1;
                this.subState = 9;
                break;

            case 42:
                // Screen 42 shows a popup text and then uses the same badges as screen 31.
                this.textRenderer.setText(63, 106, 0);
                // fall through
            case 31:
                this.softKeyBadge = 7;
                this.subState = 8;
                break;

            case 32:
                this.miniMapOffX = 128 - 10 * this.mapWidth;
                this.miniMapOffY = 118 - 10 * this.mapHeight;
                centerMap();
                this.softKeyBadge = 10;
                this.subState = 11;
                this.minimapBadge = 11;
                break;

            case 33:
                // Tile images are streamed before the first briefing only: while
                // images[tileImageBase] is null, the briefing is shown on loading screen 11, which
                // comes back here when the pak is exhausted.
                if (this.images[tileImageBase] == null) {
                    this.textRenderer.setText(this.levelId, 118, 78);
                    this.textRenderer.scrollTo(0);
                    newScreen = 11;
                    // The tile-image bar counts bytes from the end of the interface images to the
                    // end of the pak.
                    this.loadTotal = this.totalBytes - this.loadBase;
                    this.loadProgress = 1;
                    // Track 0 is closed and currentSound moved off it, so later playSound calls
                    // stop and deallocate other tracks, not the null entry.
                    this.currentSound = 1;
                    this.sounds[0].close();
                    this.sounds[0] = null;
                    break;
                }
                this.textRenderer.setText(this.levelId, 118, 82);
                this.textRenderer.scrollTo(0);
                break;

            case 34: {
                // The unit's values are copied once; screen 34 only scrolls over the copy.
                Unit unit = this.units[this.selectedUnitIdx];
                this.statsScroll = 0;
                this.unitStats[0] = unit.movePoints;
                this.unitStats[1] = unit.sightRange;
                this.unitStats[2] = unit.power;
                this.unitStats[3] = unit.attackRange;
                this.unitStats[4] = unit.bonuses[0];
                this.unitStats[5] = unit.bonuses[1];
                this.unitStats[6] = unit.bonuses[2];
                this.unitStats[7] = unit.moveBonus;
                // String 86 + unit.type is the unit's description shown above the stats.
                this.textRenderer.setText(86 + unit.type, 108, 40);
                this.textRenderer.scrollTo(0);
                this.softKeyBadge = 6;
                break;
            }

            case 35:
                // Names the player about to move, by the side's playerIndex.
                if (this.sides[this.currentSide].playerIndex == 0) {
                    this.textRenderer.setText(65, 106, 1);
                    break;
                }
                this.textRenderer.setText(66, 106, 1);
                break;

            case 37:
                this.softKeyBadge = 6;
                break;

            case 38:
                // A running game saves progress, which also saves the options; otherwise only
                // options are saved, and the application is then destroyed.
                if (!this.noActiveGame) {
                    saveProgress();
                } else {
                    saveOptions();
                }
                this.quitFlag = true;
                AppHost.getInstance().destroyApp(true);
                AppHost.getInstance().notifyDestroyed();
                // Clearing gameThread makes run() leave its loop as well.
                this.gameThread = null;
                break;

            case 39:
                this.textRenderer.setText(64, 106, 0);
                this.softKeyBadge = 7;
                this.subState = 8;
                break;

            case 40:
                playSound(1);
                // Jumps to the row whose trigger is -2; screen 40 then shows the rows after it one
                // by one.
                while (this.levelScript[this.scriptPos][0] != -2) {
                    this.scriptPos++;
                }
                this.textRenderer.setText(this.levelScript[this.scriptPos][2] + 111, 118, 30);
                this.textRenderer.scrollTo(0);
                this.softKeyBadge = 1;
                this.subState = 9;
                break;

            case 41:
                playSound(2);
                // Defeat restarts script reading at row 0 and shows text 110.
                this.scriptPos = 0;
                this.textRenderer.setText(110, 118, 30);
                this.textRenderer.scrollTo(0);
                this.subState = 15;
                break;

            case 43:
                // The message depends on which side is current when the game ends.
                if (this.currentSide == 0) {
                    this.dialogId = 68;
                } else {
                    this.dialogId = 67;
                }
                this.noActiveGame = true;
                this.subState = 9;
                try {
                    this.textRenderer.setText(this.dialogId, 84, 0);
                    this.textRenderer.scrollTo(0);
                } catch (Exception e) {
                }
                break;

            default:
                break;
        }

        this.prevScreen = this.screen;
        this.screen = newScreen;
        return newScreen;
    }

    public final boolean inBounds(int x, int y) {
        if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight) {
            return true;
        }
        return false;
    }

    /**
     * Tests the level's win rule for activeSide against its opponent; a rule number outside 0 to 3
     * never wins. In single player activeSide stays 0, so only side 0 can win by rule.
     */
    private boolean checkWinCondition() {
        Army enemy = this.sides[this.activeSide].opponent();
        int count = 0;
        switch (this.winType) {
            case 0:
                // Rule 0: one living unit in the opponent's block is enough to deny the win.
                for (int i = enemy.firstUnit; i < enemy.firstUnit + enemy.unitCount; i++) {
                    if (!this.units[i].dead) {
                        return false;
                    }
                }
                return true;
            case 1:
                // Rule 1: with winNeeded 2 of 3 listed units, two dead ones win even while the
                // third lives.
                for (int i = 0; i < this.winUnitCount; i++) {
                    if (this.winUnits[i].dead) {
                        count++;
                    }
                }
                if (count >= this.winNeeded) {
                    return true;
                }
                break;
            case 2:
                for (int i = 0; i < this.winUnitCount; i++) {
                    // Rule 2 bounds are inclusive: with columns 3 to 5, a unit on column 5 counts.
                    if (this.winUnits[i].tileX >= this.winMinCol && this.winUnits[i].tileX <= this.winMaxCol
                            && this.winUnits[i].tileY >= this.winMinRow && this.winUnits[i].tileY <= this.winMaxRow) {
                        count++;
                    }
                }
                if (count >= this.winNeeded) {
                    return true;
                }
                break;
            case 3:
                // Rule 3 wins at the first index whose marker the opponent has not removed while
                // the active side's marker position at that index lies inside the rectangle.
                for (int i = 0; i < 15; i++) {
                    if (!enemy.markerRemoved[i]
                            && this.sides[this.activeSide].markerPos[i][0] >= this.winMinCol
                            && this.sides[this.activeSide].markerPos[i][0] <= this.winMaxCol
                            && this.sides[this.activeSide].markerPos[i][1] >= this.winMinRow
                            && this.sides[this.activeSide].markerPos[i][1] <= this.winMaxRow) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * In single player, loseType 1 or 2 is checked against loseUnits, the same way as win rules 1
     * and 2. In every mode it is also true once every unit of the active side is dead.
     */
    private boolean checkLoseCondition() {
        int count = 0;
        if (!this.isMultiplayer) {
            switch (this.loseType) {
                case 1:
                    for (int i = 0; i < this.loseUnitCount; i++) {
                        if (this.loseUnits[i].dead) {
                            count++;
                        }
                    }
                    if (count >= this.loseNeeded) {
                        return true;
                    }
                    break;
                case 2:
                    for (int i = 0; i < this.loseUnitCount; i++) {
                        if (this.loseUnits[i].tileX >= this.loseMinCol && this.loseUnits[i].tileX <= this.loseMaxCol
                                && this.loseUnits[i].tileY >= this.loseMinRow && this.loseUnits[i].tileY <= this.loseMaxRow) {
                            count++;
                        }
                    }
                    if (count >= this.loseNeeded) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }

        // Whatever the mode, a side with no living unit in its block loses.
        Army own = this.sides[this.activeSide];
        for (int i = own.firstUnit; i < own.firstUnit + own.unitCount; i++) {
            if (!this.units[i].dead) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the pak and forgets its index; loadedIndex 0 matches the position of a freshly opened
     * pak.
     */
    private void closeResource()
        throws Exception {
        this.resourceStream.close();
        this.resourceStream = null;
        this.resourceIndex = null;
        this.resourceCount = 0;
        this.loadedIndex = 0;
    }

    /**
     * Marks every tile unreachable and frees every pooled node, so drawMap stops outlining and
     * findPath records nothing until the next fill.
     */
    public final void clearDistanceMap() {
        this.distanceMapCleared = true;
        for (int x = this.mapWidth - 1; x >= 0; x--) {
            for (int y = this.mapHeight - 1; y >= 0; y--) {
                this.distanceMap[x][y] = -1;
            }
        }

        for (int i = this.pathNodes.size() - 1; i >= 0; i--) {
            ((int[]) this.pathNodes.elementAt(i))[2] = 1;
        }
    }

    /**
     * Sets the tile size, reads the level, then derives pixel sizes, scroll limits and margins,
     * which need mapWidth and mapHeight and so must follow loadLevelData. With 16-pixel tiles and
     * a 20 by 22 map, maxScrollX is 320 - 128 = 192 and maxScrollY 352 - 118 = 234.
     */
    private void loadLevel(String resName, byte width, byte height) {
        this.tileWidth = width;
        this.tileHeight = height;
        loadLevelData(resName);
        this.halfTileW = width >> 1;
        this.quarterTileW = width / 4;
        this.quarterTileH = height / 4;
        this.mapPixelW = this.mapWidth * width;
        this.mapPixelH = this.mapHeight * height;
        this.maxScrollX = this.mapPixelW - 128;
        this.maxScrollY = this.mapPixelH - 118;
        // Left and top margins are two tiles, right and bottom five, all from the width; the
        // cursor then starts on tile (5, 5).
        this.marginLeft = this.marginTop = 2 * width;
        this.marginRight = 5 * width;
        this.marginBottom = 5 * width;
        this.cursorX = 5 * width;
        this.cursorY = 5 * height;
    }

    /**
     * Frames the current text centred on (x, y), 14 pixels wider and 24 taller than the text, then
     * draws it from the frame's top half.
     */
    public final void drawPopup(Graphics g, int x, int y) {
        int w = this.textRenderer.width;
        int h = this.textRenderer.height();
        drawPanelFrame(g, x - w / 2 - 7, y - h / 2 - 12, w + 14, h + 24);
        this.textRenderer.drawFrom(g, x, y - h / 2, 0, Graphics.HCENTER);
    }

    /**
     * Frames one string centred on (cx, cy); its width is estimated at charWidth + 1 pixels per
     * character.
     */
    private void drawLabelBox(Graphics g, int strId, int cx, int cy) {
        int w = (TextPager.charWidth + 1) * GameStrings.texts[strId].length();
        int h = TextPager.lineHeight();
        drawPanelFrame(g, cx - w / 2 - 5, cy - h / 2 - 12, w + 14, h + 18);
        TextPager.drawText(g, strId, cx - w / 2, cy - h / 2, Graphics.LEFT);
    }

    /**
     * Draws the script panel across the top, 5 pixels past both screen edges, with the portrait
     * left when the row's speaker flag is 1 and right otherwise.
     */
    private void drawOverlayPanel(Graphics g) {
        drawScrollPanel(g, -5, 38, 138, 60, Graphics.LEFT);

        if (this.levelScript[this.scriptPos][1] == 1) {
            g.drawImage(this.images[2], 5, 38, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            g.drawImage(this.images[3], 123, 38, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Draws the view in layers: tiles with reach outlines, fog, dead units, markers, living units
     * with status marks, health bars, specials, the attack overlay, the target count and last the
     * cursor. Fog and visibility come from the activeSide's army, selection and reach from the
     * side whose turn it is, and reach outlines appear only when both are the same side.
     */
    private void drawMap(Graphics g) {
        int firstCol = this.scrollX / this.tileWidth;
        int firstRow = this.scrollY / this.tileHeight;
        int cols = this.visibleCols;
        int rows = this.visibleRows;
        // Sub-tile offset: with scrollX 37 and 16-pixel tiles, drawing starts at column 2 shifted
        // 5 pixels left.
        int offX = this.scrollX % this.tileWidth;
        int offY = this.scrollY % this.tileHeight;
        // Near the right or bottom edge fewer columns or rows remain than visibleCols or
        // visibleRows; this keeps indices on the map.
        if (firstCol + cols >= this.mapWidth) {
            cols = this.mapWidth - firstCol;
        }
        if (firstRow + rows >= this.mapHeight) {
            rows = this.mapHeight - firstRow;
        }
        int py = 0;
        Army viewer = this.sides[this.activeSide];
        Army current = this.sides[this.currentSide];
        int px = 0;
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                g.drawImage(this.images[this.tiles[firstCol + c][firstRow + r]], px - offX, py - offY, 0);
                // Tiles reached with less than actionCost left get red edges against unreachable
                // neighbours (-1 < 0), tracing the outer limit of movement; tiles with at least
                // actionCost left get green edges against neighbours below actionCost, tracing
                // where the unit can still act after moving. With actionCost 20, a tile at 25
                // beside one at 15 gets a green edge between them.
                if (current.selected >= 0 && this.distanceMap[firstCol + c][firstRow + r] > -1
                        && this.currentSide == this.activeSide) {
                    int limit;
                    if (this.distanceMap[firstCol + c][firstRow + r]
                            < this.units[this.sides[this.currentSide].selected].actionCost) {
                        g.setColor(16711680);
                        limit = 0;
                    } else {
                        g.setColor(65280);
                        limit = this.units[this.sides[this.currentSide].selected].actionCost;
                    }
                    if (getDistanceAt(firstCol + c - 1, firstRow + r) < limit) {
                        g.drawLine(px - offX, py - offY, px - offX, py - offY + this.tileHeight - 1);
                    }
                    if (getDistanceAt(firstCol + c + 1, firstRow + r) < limit) {
                        g.drawLine(px + this.tileWidth - offX - 1, py - offY,
                                px + this.tileWidth - offX - 1, py - offY + this.tileHeight - 1);
                    }
                    if (getDistanceAt(firstCol + c, firstRow + r - 1) < limit) {
                        g.drawLine(px - offX, py - offY, px + this.tileWidth - offX - 1, py - offY);
                    }
                    if (getDistanceAt(firstCol + c, firstRow + r + 1) < limit) {
                        g.drawLine(px - offX, py - offY + this.tileHeight - 1,
                                px - offX + this.tileWidth - 1, py - offY + this.tileHeight - 1);
                    }
                }
                py += this.tileHeight;
            }
            py = 0;
            px += this.tileWidth;
        }

        // Fog is a separate pass so its images, drawn 4 pixels up and left of each tile, overlap
        // tiles already drawn.
        int fogX = 0;
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                if (viewer.fog[firstCol + c][firstRow + r]) {
                    g.drawImage(this.images[166], fogX - offX - 4, py - offY - 4, 0);
                }
                py += this.tileHeight;
            }
            py = 0;
            fogX += this.tileWidth;
        }

        // dead units first, so living ones are drawn on top
        for (int k = this.unitCount - 1; k >= 0; k--) {
            Unit u;
            // The side's selected index is skipped even when that unit is dead.
            if (k != current.selected && (u = this.units[k]).dead && !viewer.fog[u.tileX][u.tileY]) {
                g.drawImage(this.images[u.imageBase + u.facing], u.pixelX - this.scrollX, u.pixelY - this.scrollY, 0);
            }
        }

        // The viewer's markers are drawn; the opponent's only for indices where markerSeen is set.
        Army opponent = viewer.opponent();
        for (int k = 14; k >= 0; k--) {
            drawSquadMarker(g, viewer, k, firstCol, firstRow, cols, rows);
            if (opponent.markerSeen[k]) {
                drawSquadMarker(g, opponent, k, firstCol, firstRow, cols, rows);
            }
        }

        for (int k = this.unitCount - 1; k >= 0; k--) {
            Unit u = this.units[k];
            if (!this.units[k].dead && !viewer.fog[u.tileX][u.tileY]) {
                // A busy unit with busyTimer 0 flashes; flashFrame and frameToggle are shared, so
                // successive draws cycle 9, 10, 9, 0. From 0 the else branch stores 0 in
                // frameToggle and picks 9; 9 with frameToggle 0 picks 10; 10 stores 10 and picks
                // 9; 9 with frameToggle 10 picks 0.
                if (u.busy && u.busyTimer == 0) {
                    if (this.flashFrame != 0 && this.flashFrame != 10) {
                        if (this.frameToggle == 0) {
                            this.flashFrame = 10;
                        } else {
                            this.flashFrame = 0;
                        }
                    } else {
                        this.frameToggle = this.flashFrame;
                        this.flashFrame = 9;
                    }
                    g.drawImage(this.images[u.imageBase + u.facing + this.flashFrame],
                            u.pixelX - this.scrollX, u.pixelY - this.scrollY, 0);
                } else {
                    g.drawImage(this.images[u.imageBase + u.facing],
                            u.pixelX - this.scrollX, u.pixelY - this.scrollY, 0);
                }
                // Status marks only for the local side's idle units: images[82] on units that have
                // not acted, and images[81] on the selected one, blinking with cursorPhase.
                if (this.currentSide == this.activeSide && u.side == this.activeSide && !u.busy) {
                    if (!u.hasActed && k != viewer.selected) {
                        g.drawImage(this.images[82], u.pixelX - this.scrollX + this.tileWidth, u.pixelY - this.scrollY, Graphics.RIGHT | Graphics.TOP);
                    }
                    if (k == viewer.selected && this.cursorPhase % 2 == 0) {
                        g.drawImage(this.images[81], u.pixelX - this.scrollX + this.tileWidth, u.pixelY - this.scrollY, Graphics.RIGHT | Graphics.TOP);
                    }
                }
            }
        }

        // Health bars in two passes: a black full-width bar for every living visible unit, then a
        // coloured bar whose width follows hp.
        g.setColor(0);
        for (int k = this.unitCount - 1; k >= 0; k--) {
            drawHealthBar(g, viewer, k, this.tileWidth - 1);
        }

        g.setColor(172);
        // Side 0's units are indices 0 to its unitCount - 1, as loadLevelData lays them out.
        for (int k = this.sides[0].unitCount - 1; k >= 0; k--) {
            drawHealthBar(g, viewer, k, -1);
        }

        g.setColor(11272192);
        for (int k = this.sides[1].firstUnit; k < this.sides[1].firstUnit + this.sides[1].unitCount; k++) {
            drawHealthBar(g, viewer, k, -1);
        }

        // Side 2 units, from activeUnits to unitCount, get a grey bar.
        g.setColor(11184810);
        for (int k = this.activeUnits; k < this.unitCount; k++) {
            drawHealthBar(g, viewer, k, -1);
        }

        // A side's special is drawn while one is in flight and either that side is viewing or its
        // tile is unfogged: images 108 and 109 once specialStage is above 0, 155 and 156 before
        // that, with type 1 one pixel further right.
        for (int k = 0; k <= 1; k++) {
            Army sideObj;
            if ((sideObj = this.sides[k]).specialType >= 0
                    && (this.activeSide == k || !viewer.fog[sideObj.specialTileX][sideObj.specialTileY])) {
                if (sideObj.specialStage > 0) {
                    if (sideObj.specialType == 1) {
                        g.drawImage(this.images[109], sideObj.specialPixelX + this.halfTileW + 1 - this.scrollX,
                                sideObj.specialPixelY + this.tileHeight / 2 - this.scrollY, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        g.drawImage(this.images[108], sideObj.specialPixelX + this.halfTileW - this.scrollX,
                                sideObj.specialPixelY + this.tileHeight / 2 - this.scrollY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (sideObj.specialType == 1) {
                    g.drawImage(this.images[156], sideObj.specialPixelX + this.halfTileW + 1 - this.scrollX,
                            sideObj.specialPixelY + this.tileHeight / 2 - this.scrollY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(this.images[155], this.sides[k].specialPixelX + this.halfTileW - this.scrollX,
                            this.sides[k].specialPixelY + this.tileHeight / 2 - this.scrollY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // '#' held: show the attack range of the hovered or selected unit
        if ((this.keysDown & 0x80) != 0 && this.currentSide == this.activeSide) {
            // Uses the unit under the cursor, or the side's selected unit when the cursor is on
            // none.
            int unitIndex;
            if ((unitIndex = this.selectedUnitIdx) < 0) {
                unitIndex = this.sides[this.currentSide].selected;
            }
            Unit u;
            if (unitIndex >= 0 && !(u = this.units[unitIndex]).dead && !viewer.fog[u.tileX][u.tileY]) {
                int range = u.attackRange;
                g.setColor(16711680);
                // Only side 0 and 1 units, below activeUnits, are checked as targets.
                for (int k = 0; k < this.activeUnits; k++) {
                    Unit other;
                    if (k != unitIndex && !(other = this.units[k]).dead && u.side != other.side
                            && !viewer.fog[other.tileX][other.tileY] && u.canAttack(other)) {
                        drawMarkerAt(g, other.pixelX, other.pixelY);
                    }
                }
                // Circle of attackRange tiles around the unit's centre; attackRange 3 with
                // 16-pixel tiles gives a 48-pixel radius.
                int radius = range * this.tileWidth;
                g.drawArc(u.pixelX - this.scrollX + (this.tileWidth >> 1) - radius,
                        u.pixelY - this.scrollY + (this.tileHeight >> 1) - radius,
                        radius + radius, radius + radius, 0, 360);
            }
        }

        // Number of available targets in a black box near the lower right corner.
        if (this.targetIdx >= 0 && this.currentSide == this.activeSide) {
            g.setColor(0);
            g.fillRect(113, 78, 16, 16);
            g.setColor(16711680);
            g.drawString("" + this.targetCount, 114, 79, 0);
        }

        g.setColor(16777215);
        // Mode 2 is drawn even on the other side's turn; the other modes only on the local side's
        // turn.
        if (this.currentSide == this.activeSide || this.cursorMode == 2) {
            switch (this.cursorMode) {
                case 0:
                    return;
                case 2:
                    g.setColor(16711680);
                    drawMarkerAt(g, this.cursorX, this.cursorY);
                    return;
                case 3: {
                    // spinAngle steps 0 to 11 and start = spinAngle / 2 * 15 gives 0, 15, ... 75
                    // degrees, so the four 25-degree arcs, 90 degrees apart, advance 15 degrees
                    // every two frames and repeat after 90.
                    this.spinAngle = (this.spinAngle + 1) % 12;
                    int start = this.spinAngle / 2 * 15;
                    // A black copy one pixel down and right sits under the white arcs as a shadow.
                    g.setColor(0);
                    for (int a = 0; a < 360; a += 90) {
                        g.drawArc(this.cursorX - this.scrollX + 1, this.cursorY - this.scrollY + 1,
                                this.tileWidth, this.tileHeight, a + start, 25);
                    }
                    g.setColor(16777215);
                    for (int a = 0; a < 360; a += 90) {
                        g.drawArc(this.cursorX - this.scrollX, this.cursorY - this.scrollY,
                                this.tileWidth, this.tileHeight, a + start, 25);
                    }
                    return;
                }
                // Default cursor: eight strokes a quarter tile long forming brackets at the tile's
                // corners; cursorPhase shifts each corner one pixel outward on alternate blinks.
                default:
                    g.drawLine(this.cursorX - this.scrollX - this.cursorPhase,
                            this.cursorY - this.scrollY - this.cursorPhase, this.cursorX - this.scrollX + this.quarterTileW - this.cursorPhase,
                            this.cursorY - this.scrollY - this.cursorPhase);

                    g.drawLine(this.cursorX - this.scrollX - this.cursorPhase,
                            this.cursorY - this.scrollY - this.cursorPhase, this.cursorX - this.scrollX - this.cursorPhase,
                            this.cursorY - this.scrollY + this.quarterTileH - this.cursorPhase);

                    g.drawLine(this.cursorX - this.scrollX - this.cursorPhase,
                            this.cursorY - this.scrollY + this.cursorPhase + this.tileHeight,
                            this.cursorX - this.scrollX + this.quarterTileW - this.cursorPhase,
                            this.cursorY - this.scrollY + this.cursorPhase + this.tileHeight);

                    g.drawLine(this.cursorX - this.scrollX - this.cursorPhase,
                            this.cursorY - this.scrollY + this.cursorPhase + this.tileHeight, this.cursorX - this.scrollX - this.cursorPhase,
                            this.cursorY - this.scrollY + this.cursorPhase - this.quarterTileH + this.tileHeight);

                    g.drawLine(this.cursorX - this.scrollX + this.cursorPhase + this.tileWidth,
                            this.cursorY - this.scrollY - this.cursorPhase, this.cursorX - this.scrollX + this.tileWidth - this.quarterTileW + this.cursorPhase,
                            this.cursorY - this.scrollY - this.cursorPhase);

                    g.drawLine(this.cursorX - this.scrollX + this.cursorPhase + this.tileWidth,
                            this.cursorY - this.scrollY - this.cursorPhase, this.cursorX - this.scrollX + this.tileWidth + this.cursorPhase,
                            this.cursorY - this.scrollY - this.cursorPhase + this.quarterTileH);

                    g.drawLine(this.cursorX - this.scrollX + this.cursorPhase + this.tileWidth,
                            this.cursorY - this.scrollY + this.cursorPhase + this.tileHeight,
                            this.cursorX - this.scrollX + this.tileWidth - this.quarterTileW + this.cursorPhase,
                            this.cursorY - this.scrollY + this.tileHeight + this.cursorPhase);

                    g.drawLine(this.cursorX - this.scrollX + this.cursorPhase + this.tileWidth,
                            this.cursorY - this.scrollY + this.cursorPhase + this.tileHeight, this.cursorX - this.scrollX + this.tileWidth + this.cursorPhase,
                            this.cursorY - this.scrollY + this.cursorPhase + this.tileHeight - this.quarterTileH);
                    break;
            }
        }
    }

    /**
     * Draws the left key icon for state: images[5] for 2, 3 and 9, images[6] for 4, 8 and 11,
     * images[4] for 5 and 6, and nothing for other values. The clip is reset first because earlier
     * drawing may leave a smaller one.
     */
    public final void drawLeftBadge(Graphics g, int state) {
        g.setClip(0, 0, 128, 118);
        switch (state) {
            case 0:
                return;
            case 2:
            case 3:
            case 9:
                g.drawImage(this.images[5], 2, 118 - 2, Graphics.LEFT | Graphics.BOTTOM);
                return;
            case 4:
            case 8:
            case 11:
                g.drawImage(this.images[6], 2, 118 - 2, Graphics.LEFT | Graphics.BOTTOM);
                return;
            case 5:
            case 6:
                g.drawImage(this.images[4], 2, 118 - 2, Graphics.LEFT | Graphics.BOTTOM);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the prebuilt minimap at (offX, offY), then specials and units at cellSize pixels per
     * tile, leaving out what the active side's fog covers. Units are blue for side 0, red for side
     * 1 and grey for side 2; the current side's selected unit grows with cursorPhase.
     */
    private void drawMinimap(Graphics g, int cellSize, int offX, int offY) {
        g.setColor(6973010);
        g.fillRect(0, 0, 128, 118);

        g.drawImage(this.mapImage, offX, offY, 0);

        for (int side = 0; side <= 1; side++) {
            if (this.sides[side].specialType >= 0
                    && (side == this.activeSide
                        || !this.sides[this.activeSide].fog[this.sides[side].specialTileX][this.sides[side].specialTileY])) {
                // Icon index 75 + specialStage + side; for the active side a cross also marks its
                // target tile.
                g.drawImage(this.images[75 + this.sides[side].specialStage + side],
                        offX + cellSize * this.sides[side].specialTileX,
                        offY + cellSize * this.sides[side].specialTileY, 0);

                if (side == this.activeSide) {
                    if (side == 0) {
                        g.setColor(255);
                    } else {
                        g.setColor(16711680);
                    }
                    int markerX = offX + cellSize * toTileX(this.sides[this.activeSide].targetPixelX);
                    int markerY = offY + cellSize * toTileY(this.sides[this.activeSide].targetPixelY);
                    g.drawLine(markerX, markerY, markerX + cellSize, markerY + cellSize);
                    g.drawLine(markerX + cellSize, markerY, markerX, markerY + cellSize);
                }
            }
        }

        for (int i = 0; i < this.unitCount; i++) {
            if (!this.sides[this.activeSide].fog[this.units[i].tileX][this.units[i].tileY] && !this.units[i].dead) {
                if (this.units[i].side == 0) {
                    g.setColor(255);
                } else if (this.units[i].side == 1) {
                    g.setColor(16711680);
                } else {
                    g.setColor(12303291);
                }

                if (i == this.sides[this.currentSide].selected) {
                    g.fillArc(offX + cellSize * this.units[i].tileX - this.cursorPhase,
                            offY + cellSize * this.units[i].tileY - this.cursorPhase,
                            cellSize - 1 + this.cursorPhase + this.cursorPhase,
                            cellSize - 1 + this.cursorPhase + this.cursorPhase, 0, 360);
                } else {
                    g.fillArc(offX + cellSize * this.units[i].tileX, offY + cellSize * this.units[i].tileY,
                            cellSize - 1, cellSize - 1, 0, 360);
                }
            }
        }
    }

    /**
     * Frames the menu and walks items from menu.top, drawing the first visibleRows visible ones 15
     * pixels apart, the selected one on a yellow bar; hidden items take no row. Arrows appear when
     * more visible items remain than fit.
     */
    private void drawMenu(Graphics g, Menu menu, int x, int y, int w, int h) {
        g.setClip(0, 0, 128, 118);
        drawPanelFrame(g, x, y, w, h);
        x += 10;
        y += 10;
        w -= 20;
        h -= 20;
        int rowY = y + 5;
        int i = menu.top;
        int drawn = 0;
        do {
            if (!menu.hidden[i]) {
                if (i == menu.selected) {
                    g.setColor(16776960);
                    g.setClip(0, 0, 128, 118);
                    g.fillRect(x + 5, rowY, w - 10, 16);
                }

                if (drawn < menu.visibleRows) {
                    // Command menu labels sit 6 pixels further right than those of other menus.
                    if (menu == this.commandMenu) {
                        TextPager.drawText(g, menu.firstId + i, x + w / 2 - 4, rowY, Graphics.HCENTER);
                    } else {
                        TextPager.drawText(g, menu.firstId + i, x + w / 2 - 10, rowY, Graphics.HCENTER);
                    }
                    rowY += 15;
                }
                drawn++;
            }
            i++;
        } while (i < menu.count);

        // drawn counts every visible item from top on, so with top 0, visibleRows 6 and 8 visible
        // items, 8 > 6 shows the arrows.
        if (drawn + menu.top > menu.visibleRows) {
            g.setClip(0, 0, 128, 118);
            g.drawImage(this.images[7], x + w, y, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(this.images[4], x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Places a menu sized by layoutMenu with 10 pixels of space around it; drawMenu then insets 10
     * more for the labels.
     */
    private void drawMenuAt(Graphics g, Menu menu, int x, int y) {
        drawMenu(g, menu, x + 10, y + 10, menu.width + 20, menu.height + 20);
    }

    /**
     * Panel of three rounded rectangles: a black shadow shifted 5 pixels, a dark border, and a
     * light face inset 4 pixels; drawn within whatever clip is set.
     */
    private static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRoundRect(x + 5, y + 5, w, h, 4, 4);

        g.setColor(4341034);
        g.fillRoundRect(x, y, w, h, 4, 4);

        g.setColor(233, 210, 169);
        g.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 4, 4);
    }

    /**
     * Draws the right key icon for state: images[6] for 1, 4, 8 and 11, images[5] for 2, 3 and 9,
     * images[4] for 5, images[8] for 7 and 10, nothing otherwise.
     */
    public final void drawRightBadge(Graphics g, int state) {
        g.setClip(0, 0, 128, 118);
        switch (state) {
            case 0:
                return;
            case 1:
            case 4:
            case 8:
            case 11:
                g.drawImage(this.images[6], 126, 118 - 2, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            case 2:
            case 3:
            case 9:
                g.drawImage(this.images[5], 126, 118 - 2, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            case 5:
                g.drawImage(this.images[4], 126, 118 - 2, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            case 7:
            case 10:
                g.drawImage(this.images[8], 126, 118 - 2, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the text renderer inside a panel, clipped to the inner face, then restores the full
     * clip and adds an up arrow while scrollOffset is above 0 and a down arrow while it is below
     * maxScroll.
     */
    private void drawScrollPanel(Graphics g, int x, int y, int w, int h, int alignMode) {
        drawPanelFrame(g, x, y, w, h);

        g.setClip(x + 4, y + 4, w - 8, h - 8);
        if (alignMode == Graphics.HCENTER) {
            this.textRenderer.draw(g, x + w / 2, y + 10, Graphics.HCENTER);
        } else {
            this.textRenderer.draw(g, x + 10, y + 10, Graphics.LEFT);
        }

        g.setClip(0, 0, 128, 118);
        if (this.textRenderer.scrollOffset > 0) {
            g.drawImage(this.images[7], x + w - 10, y + 10, Graphics.RIGHT | Graphics.TOP);
        }

        if (this.textRenderer.scrollOffset < this.textRenderer.maxScroll) {
            g.drawImage(this.images[4], x + w - 10, y + h - 10, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Draws images[92] at a map pixel position converted to screen space.
     */
    private void drawMarkerAt(Graphics g, int worldX, int worldY) {
        g.drawImage(this.images[92], worldX - this.scrollX, worldY - this.scrollY, 0);
    }

    // Scans backwards (wrapping) for the next visible enemy the selected unit can attack.
    private int findNextTarget(int startIdx) {
        int attackerIdx;
        // No selected unit means no target search at all.
        if ((attackerIdx = this.sides[this.currentSide].selected) < 0) {
            return -1;
        }

        int scanned = 0;
        do {
            // A negative start wraps to the last side 0 or 1 unit, so the scan continues from the
            // end.
            if (startIdx < 0) {
                startIdx = this.activeUnits - 1;
            }

            if (this.units[attackerIdx].side != this.units[startIdx].side
                    && !this.units[startIdx].dead
                    && !this.sides[this.activeSide].fog[this.units[startIdx].tileX][this.units[startIdx].tileY]
                    && this.units[attackerIdx].canAttack(this.units[startIdx])) {
                return startIdx;
            }

            startIdx--;
            // At most activeUnits indices are tried, one full lap.
            scanned++;
        } while (scanned < this.activeUnits);
        return -1;
    }

    /**
     * Records a route to (tileX, tileY) from the last flood fill: the goal goes into pathBuf[0]
     * and pathStep appends neighbours of rising value up to the unit's start tile, which holds the
     * highest. Nothing is recorded when the map is cleared or the tile was not reached.
     */
    public final boolean findPath(int tileX, int tileY) {
        this.pathLen = -1;
        if (!this.distanceMapCleared && this.distanceMap[tileX][tileY] != -1) {
            this.pathLen++;
            this.pathBuf[this.pathLen][0] = tileX;
            this.pathBuf[this.pathLen][1] = tileY;
            return pathStep(this.pathBuf[this.pathLen]);
        }
        return false;
    }

    /**
     * Off-map tiles read as -1, like unreachable ones, so drawMap can test neighbours at the map
     * edge.
     */
    public final byte getDistanceAt(int tileX, int tileY) {
        if (inBounds(tileX, tileY)) {
            return this.distanceMap[tileX][tileY];
        }
        return -1;
    }

    /**
     * Pixel to tile by integer division; 35 with 16-pixel tiles gives 2.
     */
    public final int toTileX(int pixelX) {
        return pixelX / this.tileWidth;
    }

    public final int cursorTileX() {
        return this.cursorX / this.tileWidth;
    }

    public final int cursorTileY() {
        return this.cursorY / this.tileHeight;
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Cost table over getTerrainCode: category 1 costs 0, 4 costs 5, 0 costs 10, 2 costs 20, 3 and
     * 5 cost 100, and 6 to 9, which include off-map, blocked and occupied tiles, cost 1000.
     * unitTimeCost then adds 10 and subtracts the unit's bonus, so category 0 costs a unit without
     * bonus 20.
     */
    public final int terrainCost(int tileX, int tileY, boolean allowUnits) {
        int cost = 10;
        switch (getTerrainCode(tileX, tileY, allowUnits)) {
            case 3:
            case 5:
                cost = 100;
                break;
            case 1:
                cost = 0;
                break;
            case 2:
                cost = 20;
                break;
            case 4:
                cost = 5;
                break;
            case 0:
                cost = 10;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                cost = 1000;
                break;
        }

        return cost;
    }

    /**
     * Occupied tiles count as blocked here.
     */
    public final int terrainCostAt(int tileX, int tileY) {
        return terrainCost(tileX, tileY, true);
    }

    public final byte terrainTypeAt(int tileX, int tileY) {
        return getTerrainCode(tileX, tileY, true);
    }

    /**
     * Returns 6 for off-map tiles, tiles the current side's army blocks, tiles the opponent blocks
     * for the current side's player, and, when allowUnits is set, tiles under any living unit;
     * otherwise the tile's own category.
     */
    private byte getTerrainCode(int tileX, int tileY, boolean allowUnits) {
        if (inBounds(tileX, tileY)) {
            if (this.sides[this.currentSide].isBlocked(tileX, tileY)) {
                return 6;
            }

            if (this.sides[this.currentSide].opponent().blocks(tileX, tileY, this.sides[this.currentSide].playerIndex)) {
                return 6;
            }

            if (allowUnits) {
                for (int i = 0; i < this.unitCount; i++) {
                    Unit u;
                    if (!(u = this.units[i]).dead && tileX == u.tileX && tileY == u.tileY) {
                        return 6;
                    }
                }
            }

            return getTileCategory(tileX, tileY);
        }
        return 6;
    }

    /**
     * Groups tile values by range: 9 to 11 give 5, 12 to 14 give 4, 15 to 27 give 0, 28 to 31 give
     * 7, 32 to 42 give 1, 43 to 55 give 3, 56 to 66 give 2, 68 gives 8, 67 gives 9, and anything
     * else, off-map included, gives 6. A level byte of 0 becomes tile 9 and category 5.
     */
    private byte getTileCategory(int tileX, int tileY) {
        if (!inBounds(tileX, tileY)) {
            return 6;
        }

        if (this.tiles[tileX][tileY] >= 9 && this.tiles[tileX][tileY] <= 11) {
            return 5;
        }

        if (this.tiles[tileX][tileY] >= 12 && this.tiles[tileX][tileY] <= 14) {
            return 4;
        }

        if (this.tiles[tileX][tileY] >= 15 && this.tiles[tileX][tileY] <= 25) {
            return 0;
        }

        if (this.tiles[tileX][tileY] >= 26 && this.tiles[tileX][tileY] <= 27) {
            return 0;
        }

        if (this.tiles[tileX][tileY] >= 28 && this.tiles[tileX][tileY] <= 31) {
            return 7;
        }

        if (this.tiles[tileX][tileY] >= 32 && this.tiles[tileX][tileY] <= 42) {
            return 1;
        }

        if (this.tiles[tileX][tileY] >= 43 && this.tiles[tileX][tileY] <= 55) {
            return 3;
        }

        if (this.tiles[tileX][tileY] >= 56 && this.tiles[tileX][tileY] <= 66) {
            return 2;
        }

        if (this.tiles[tileX][tileY] >= 68 && this.tiles[tileX][tileY] <= 68) {
            return 8;
        }

        if (this.tiles[tileX][tileY] == 67) {
            return 9;
        }

        return 6;
    }

    public final int toTileY(int pixelY) {
        return pixelY / this.tileHeight;
    }

    /**
     * First living unit on the tile in index order, side 2 included; null when none.
     */
    public final Unit unitAt(int tileX, int tileY) {
        for (int i = 0; i < this.unitCount; i++) {
            Unit u;
            if (!(u = this.units[i]).dead && tileX == u.tileX && tileY == u.tileY) {
                return u;
            }
        }

        return null;
    }

    /**
     * Scans from the end, so with duplicate ids the highest index wins; -1 when absent.
     */
    public final int unitIndexById(int id) {
        for (int i = this.unitCount - 1; i >= 0; i--) {
            if (this.units[i].id == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Tile to screen pixel, subtracting the scroll offset.
     */
    public final int toScreenX(int tileX) {
        return tileX * this.tileWidth - this.scrollX;
    }

    public final int toScreenY(int tileY) {
        return tileY * this.tileHeight - this.scrollY;
    }

    public final int tileToPixelX(int tileX) {
        return tileX * this.tileWidth;
    }

    public final int tileToPixelY(int tileY) {
        return tileY * this.tileHeight;
    }

    /**
     * Maps a key to keysDown bits; handleInput reads them once per frame, so a press and release
     * both within one frame leave no trace.
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        if (LEFT == action) {
            this.keysDown |= 1;
        }

        if (RIGHT == action) {
            this.keysDown |= 2;
        }

        if (UP == action) {
            this.keysDown |= 4;
        }

        if (DOWN == action) {
            this.keysDown |= 8;
        }

        if (FIRE == action) {
            this.keysDown |= 16;
        }

        // Keys 1, 3, 7 and 9 act as diagonals: 1 sets left and up (1 | 4), 9 sets right and down
        // (2 | 8).
        if ('1' == keyCode) {
            this.keysDown |= 5;
        }

        if ('3' == keyCode) {
            this.keysDown |= 6;
        }

        if ('7' == keyCode) {
            this.keysDown |= 9;
        }

        if ('9' == keyCode) {
            this.keysDown |= 10;
        }

        if (-22 == keyCode) {
            this.keysDown |= 32;
        }

        if (-21 == keyCode) {
            this.keysDown |= 64;
        }

        if ('#' == keyCode) {
            this.keysDown |= 128;
        }

        if ('*' == keyCode) {
            this.keysDown |= 256;
        }

        if ('0' == keyCode) {
            this.keysDown |= 512;
        }
    }

    /**
     * Feeds the direction bits that changed into scrollKeys, then stores newKeys. Bits that just
     * went off are ORed in as well, so a released direction keeps the cursor moving until
     * updateCursor stops it at a tile edge. A value of 15 or less holds only direction bits and
     * resets the cursor to mode 1.
     */
    public final void setKeyState(short newKeys) {
        short deltaKeys = (short) (this.keyState ^ newKeys);
        applyScrollKeys(deltaKeys);

        if (newKeys <= 15) {
            this.cursorMode = 1;
        }

        this.keyState = newKeys;
    }

    /**
     * Clears the bits keyPressed set for the same key; a diagonal key clears both of its direction
     * bits.
     */
    public final void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);

        if (LEFT == action) {
            this.keysDown &= ~1;
        }

        if (RIGHT == action) {
            this.keysDown &= ~2;
        }

        if (UP == action) {
            this.keysDown &= ~4;
        }

        if (DOWN == action) {
            this.keysDown &= ~8;
        }

        if (FIRE == action) {
            this.keysDown &= ~16;
        }

        if ('1' == keyCode) {
            this.keysDown &= ~5;
        }

        if ('3' == keyCode) {
            this.keysDown &= ~6;
        }

        if ('7' == keyCode) {
            this.keysDown &= ~9;
        }

        if ('9' == keyCode) {
            this.keysDown &= ~10;
        }

        if (-22 == keyCode) {
            this.keysDown &= ~32;
        }

        if (-21 == keyCode) {
            this.keysDown &= ~64;
        }

        if ('#' == keyCode) {
            this.keysDown &= ~128;
        }

        if ('*' == keyCode) {
            this.keysDown &= ~256;
        }

        if ('0' == keyCode) {
            this.keysDown &= ~512;
        }
    }

    /**
     * Decodes count pak entries from first into images and returns the next index. A forward move
     * skips the gap between the two entries' offsets; a backward one reopens the resource and
     * skips the entry's offset from the start. One buffer, sized for the first entry and grown for
     * larger ones, is reused.
     */
    private int loadResourceImages(int first, int count)
        throws Exception {
        if (this.loadedIndex != first) {
            if (this.loadedIndex > first) {
                if (this.resourceStream != null) {
                    this.resourceStream.close();
                }
                this.resourceStream = getClass().getResourceAsStream(this.resourcePath);

                this.resourceStream.skip(this.resourceIndex[first][0]);
            } else {
                this.resourceStream.skip(this.resourceIndex[first][0] - this.resourceIndex[this.loadedIndex][0]);
            }
        }

        byte[] buffer = new byte[(int) this.resourceIndex[first][1]];

        // count is cut so the loop stops at the last entry.
        if (first + count > this.resourceCount) {
            count = this.resourceCount - first;
        }

        // Entries are read back to back, so afterwards the stream sits at entry first + count.
        this.loadedIndex = first + count;
        for (int i = first; i < this.loadedIndex; i++) {
            if (buffer.length < (int) this.resourceIndex[i][1]) {
                buffer = new byte[(int) this.resourceIndex[i][1]];
            }

            new DataInputStream(this.resourceStream).readFully(buffer, 0, (int) this.resourceIndex[i][1]);

            this.images[i] = Image.createImage(buffer, 0, (int) this.resourceIndex[i][1]);
        }

        return this.loadedIndex;
    }

    /**
     * Creates and realizes a MIDI player for a resource, set to play once; on an exception the
     * trace is printed and null is returned.
     */
    private Player createMusicPlayer(String res) {
        Player p = null;
        try {
            InputStream in = getClass().getResourceAsStream(res);
            p = Manager.createPlayer(in, "audio/midi");
            p.realize();
            p.setLoopCount(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Reads the pak header, a short entry count and then an offset and a length as longs per
     * entry; the stream is left right after the header, where entry 0 is read without skipping.
     */
    private void openResourcePak(String pakPath)
        throws Exception {
        if (this.resourceStream != null) {
            closeResource();
        }
        this.resourcePath = pakPath;
        this.resourceStream = getClass().getResourceAsStream(pakPath);

        DataInputStream data = new DataInputStream(this.resourceStream);
        this.resourceCount = data.readShort();
        this.totalBytes = 0;
        this.resourceIndex = new long[this.resourceCount][2];
        for (int i = 0; i < this.resourceCount; i++) {
            this.resourceIndex[i][0] = data.readLong();
            this.resourceIndex[i][1] = data.readLong();
            this.totalBytes = (int) (this.totalBytes + this.resourceIndex[i][1]);
        }
    }

    /**
     * Reads a level file in this order: width and height bytes; one tile byte per cell, row by
     * row; the unit count, the side-0 count, the side-1 count and one unused byte; five bytes per
     * unit (id, column, row, type, level), where side-1 units add a behaviour byte and its extras;
     * side-1 marker positions; three special flags per side; the AI special target; the win rule;
     * the lose rule; and the script. Any read failure is swallowed, and whatever was filled
     * in before it stays.
     */
    private void loadLevelData(String resPath) {
        try {
            InputStream resIn = getClass().getResourceAsStream(resPath);
            DataInputStream data = new DataInputStream(resIn);
            this.mapWidth = data.readByte();
            this.mapHeight = data.readByte();
            // The minimap is painted while tiles are read, one 10-pixel icon per tile chosen by
            // category.
            Graphics g = this.mapImage.getGraphics();
            g.setColor(6973010);
            g.fillRect(0, 0, 200, 220);

            for (int y = 0; y < this.mapHeight; y++) {
                for (int x = 0; x < this.mapWidth; x++) {
                    // Shifted by tileImageBase so the value indexes images directly.
                    this.tiles[x][y] = (byte) (data.readByte() + tileImageBase);
                    // Every tile of the new map starts unreachable.
                    this.distanceMap[x][y] = -1;

                    int imgIdx;
                    switch (getTileCategory(x, y)) {
                        case 0:
                            imgIdx = 72;
                            break;
                        case 1:
                            imgIdx = 78;
                            break;
                        case 2:
                            imgIdx = 71;
                            break;
                        case 3:
                            imgIdx = 79;
                            break;
                        case 4:
                            imgIdx = 70;
                            break;
                        case 5:
                            imgIdx = 80;
                            break;
                        case 7:
                            imgIdx = 73;
                            break;
                        default:
                            imgIdx = 72;
                            break;
                    }
                    g.drawImage(this.images[imgIdx], x * 10, y * 10, 0);
                }
            }

            this.unitCount = data.readByte();
            byte firstCount = data.readByte();
            byte secondCount = data.readByte();
            data.readByte();
            // Side 0 owns units 0 to firstCount - 1, side 1 the next secondCount.
            this.sides[0].init(0, firstCount, (short) 0, this.newGame);

            if (this.isMultiplayer) {
                this.secondArmy.init(firstCount, secondCount, (short) 1, this.newGame);
                this.sides[1] = this.secondArmy;
            } else {
                this.aiArmy.init(firstCount, secondCount, (short) 1);
                this.sides[1] = this.aiArmy;
            }

            int i;
            for (i = 0; i < firstCount; i++) {
                byte unitId = data.readByte();
                byte col = data.readByte();
                byte row = data.readByte();
                byte unitType = data.readByte();
                byte unitLevel = data.readByte();
                this.units[i].init(col, row, unitId, unitType, (byte) 0, unitLevel);
                // Each side's fog opens around its own units as they are placed.
                this.sides[0].reveal(this.units[i].tileX, this.units[i].tileY, this.units[i].sightRange);
            }

            AiArmy ai = null;
            if (!this.isMultiplayer) {
                ai = (AiArmy) this.sides[1];
            }

            for (; i < firstCount + secondCount; i++) {
                byte unitId = data.readByte();
                byte col = data.readByte();
                byte row = data.readByte();
                byte unitType = data.readByte();
                byte unitLevel = data.readByte();
                this.units[i].init(col, row, unitId, unitType, (byte) 1, unitLevel);

                // slot is the unit's position within side 1, the index of the AI arrays.
                int slot = i - this.sides[1].firstUnit;
                if (!this.isMultiplayer) {
                    ai.aiUnits[slot] = this.units[i];
                }

                byte behaviour = data.readByte();
                if (!this.isMultiplayer) {
                    ai.behaviour[slot] = behaviour;
                }

                // Behaviours 5 and 6 carry a target and a trigger range, read before the waypoint
                // bytes.
                switch (behaviour) {
                    case 5: {
                        byte target = data.readByte();
                        byte range = data.readByte();
                        if (!this.isMultiplayer) {
                            ai.followTarget[slot] = target;
                            ai.triggerRange[slot] = range;
                        }
                        break;
                    }
                    case 6: {
                        byte target = data.readByte();
                        byte range = data.readByte();
                        if (!this.isMultiplayer) {
                            ai.guardTarget[slot] = target;
                            ai.triggerRange[slot] = range;
                        }
                        break;
                    }
                    default:
                        break;
                }

                // behaviours 3..6 carry a waypoint; in multiplayer the orders are read and unused
                if (behaviour >= 3 && behaviour <= 6) {
                    byte wayX = data.readByte();
                    byte wayY = data.readByte();
                    if (!this.isMultiplayer) {
                        ai.waypoints[slot][0] = wayX;
                        ai.waypoints[slot][1] = wayY;
                    }
                }

                this.sides[1].reveal(this.units[i].tileX, this.units[i].tileY, this.units[i].sightRange);
            }

            // Units below this index belong to sides 0 and 1; the rest are side 2.
            this.activeUnits = i;

            if (!this.isMultiplayer) {
                // The AI is prepared once all its units and orders are known.
                ai.prepare();
            }

            for (; i < this.unitCount; i++) {
                byte unitId = data.readByte();
                byte col = data.readByte();
                byte row = data.readByte();
                byte unitType = data.readByte();
                byte unitLevel = data.readByte();
                // Side 2 units carry no behaviour bytes and open no fog.
                this.units[i].init(col, row, unitId, unitType, (byte) 2, unitLevel);
            }

            // Only side 1's markers come from the file; indices from markerCount on keep earlier
            // values.
            byte markerCount = data.readByte();
            for (int j = 0; j < markerCount; j++) {
                this.sides[1].markerPos[j][0] = data.readByte();
                this.sides[1].markerPos[j][1] = data.readByte();
                this.sides[1].markerRemoved[j] = false;
            }

            for (int j = 0; j < 3; j++) {
                if (data.readByte() != 0) {
                    this.sides[0].specials[j] = true;
                } else {
                    this.sides[0].specials[j] = false;
                }
            }

            for (int j = 0; j < 3; j++) {
                if (data.readByte() != 0) {
                    this.sides[1].specials[j] = true;
                } else {
                    this.sides[1].specials[j] = false;
                }
            }

            // These two bytes are read only in single player and only when side 1 has special 1 or
            // 2; a multiplayer read does not consume them.
            if (!this.isMultiplayer && (this.sides[1].specials[1] || this.sides[1].specials[2])) {
                ai.specialX = data.readByte();
                ai.specialY = data.readByte();
            }

            this.winType = data.readByte();
            this.winUnitCount = 0;
            this.winNeeded = 0;
            // Rule 1 lists units, rule 2 lists units and falls through to read the rectangle, rule
            // 3 reads only the rectangle.
            switch (this.winType) {
                case 1:
                    this.winNeeded = data.readByte();
                    this.winUnitCount = data.readByte();
                    for (int j = 0; j < this.winUnitCount; j++) {
                        this.idBuf[j] = data.readByte();
                    }
                    break;
                case 2:
                    this.winNeeded = data.readByte();
                    this.winUnitCount = data.readByte();
                    for (int j = 0; j < this.winUnitCount; j++) {
                        this.idBuf[j] = data.readByte();
                    }
                    // fall through
                case 3:
                    this.winMinCol = data.readByte();
                    this.winMinRow = data.readByte();
                    this.winMaxCol = data.readByte();
                    this.winMaxRow = data.readByte();
                    break;
                default:
                    break;
            }

            // Ids are resolved once all units exist; an unknown id gives index -1, whose exception
            // ends loading in the catch below.
            for (int j = 0; j < this.winUnitCount; j++) {
                this.winUnits[j] = this.units[unitIndexById(this.idBuf[j])];
            }

            this.loseType = data.readByte();
            this.loseUnitCount = 0;
            this.loseNeeded = 0;
            switch (this.loseType) {
                case 1:
                    this.loseNeeded = data.readByte();
                    this.loseUnitCount = data.readByte();
                    for (int j = 0; j < this.loseUnitCount; j++) {
                        this.idBuf[j] = data.readByte();
                    }
                    break;
                case 2:
                    this.loseNeeded = data.readByte();
                    this.loseUnitCount = data.readByte();
                    for (int j = 0; j < this.loseUnitCount; j++) {
                        this.idBuf[j] = data.readByte();
                    }
                    this.loseMinCol = data.readByte();
                    this.loseMinRow = data.readByte();
                    this.loseMaxCol = data.readByte();
                    this.loseMaxRow = data.readByte();
                    break;
                default:
                    break;
            }

            for (int j = 0; j < this.loseUnitCount; j++) {
                this.loseUnits[j] = this.units[unitIndexById(this.idBuf[j])];
            }

            // Row 0 is fixed as trigger -1, speaker 1, text 110, so file rows start at 1 and
            // scriptLength is the file count plus one.
            this.scriptLength = data.readByte() + 1;
            this.levelScript[0][0] = -1;
            this.levelScript[0][1] = 1;
            this.levelScript[0][2] = 110;
            for (int j = 1; j < this.scriptLength; j++) {
                this.levelScript[j][0] = data.readByte();
                this.levelScript[j][1] = data.readByte();
                this.levelScript[j][2] = data.readByte();
            }

            // Play starts on row 1 with no replay pending.
            this.scriptPos = 1;
            this.savedScriptPos = -1;
            resIn.close();
        } catch (Exception e) {}
    }

    /**
     * Sets the cursor to a pixel position clamped to the map, then scrolls no more than needed to
     * keep it inside the margins: with 16-pixel tiles its left edge stays 32 to 80 pixels from the
     * view's left unless a map edge prevents it. From scrollX 0, a cursor at 100 exceeds 0 + 80,
     * so scrollX becomes 20.
     */
    public final void centerCamera(int cursorPixX, int cursorPixY) {
        this.cursorX = cursorPixX;
        this.cursorY = cursorPixY;

        this.cursorX = clampCursorX(this.cursorX);
        this.cursorY = clampCursorY(this.cursorY);

        if (this.cursorX - this.scrollX < this.marginLeft) {
            this.scrollX = this.cursorX - this.marginLeft;
        }

        if (this.cursorX > this.scrollX + this.marginRight) {
            this.scrollX = this.cursorX - this.marginRight;
        }

        if (this.cursorY - this.scrollY < this.marginTop) {
            this.scrollY = this.cursorY - this.marginTop;
        }

        if (this.cursorY > this.scrollY + this.marginBottom) {
            this.scrollY = this.cursorY - this.marginBottom;
        }

        this.scrollX = clampScrollX(this.scrollX);
        this.scrollY = clampScrollY(this.scrollY);
    }

    // Reuses a finished node (marked with [2] == 1) or adds a new one.
    private static int[] getOrAddNode(Vector vector, int size) {
        int[] node = null;
        for (int i = vector.size() - 1; i >= 0; i--) {
            int[] t;
            if ((t = (int[]) vector.elementAt(i))[2] == 1) {
                node = t;
                break;
            }
        }

        if (node == null) {
            node = new int[size];
            vector.addElement(node);
        }
        // The node is marked live before return; callers fill in x and y.
        node[2] = 0;
        return node;
    }

    /**
     * Does one frame's share of start-up loading and returns the next phase: 0 streams interface
     * images while frame time lasts, 1 reads options and creates the text renderer, 2 builds the
     * title menu, 3 the other menus, 4 creates one track per frame and then plays track 0 and
     * shows screen 3. Each phase adds progress in the units set up on screen 19.
     */
    private int stepLoader(int loadPhase) {
        switch (loadPhase) {
            case 0:
                while (true) {
                    // Yields when the frame's time is used up; phase 0 resumes on the next frame.
                    if (currentTime >= this.nextFrameTime) {
                        return loadPhase;
                    }
                    if (this.loadedIndex >= tileImageBase) {
                        break;
                    }
                    this.loadProgress = (int) (this.loadProgress + this.resourceIndex[this.loadedIndex][1]);
                    try {
                        loadResourceImages(this.loadedIndex, 1);
                    } catch (Exception e) {}
                    // Time is read again after each image so the check above sees how long
                    // decoding took.
                    currentTime = System.currentTimeMillis();
                }

                loadPhase = 1;
                this.loadProgress += 300;
                break;
            case 1:
                loadOptions();

                // No level exists yet, so the title menu starts without entry 26.
                this.noActiveGame = true;

                try {
                    this.textRenderer = new TextPager();
                } catch (Exception e) {}

                loadPhase = 2;
                this.loadProgress += 300;
                break;
            case 2:
                this.titleMenu = new Menu(7, 26);
                // Entry 26 starts hidden, and entry 28 too when no level was saved; selection
                // starts on entry 27.
                this.titleMenu.setHidden(26, true);

                if (this.savedLevel < 0) {
                    this.titleMenu.setHidden(28, true);
                }

                this.titleMenu.selectItem(27);
                this.titleMenu.visibleRows = 6;

                layoutMenu(this.titleMenu);
                loadPhase = 3;
                this.loadProgress += 300;
                break;
            case 3:
                this.commandMenu = new Menu(5, 33);
                this.targetMenu = new Menu(4, 38);
                layoutMenu(this.targetMenu);
                this.modeMenu = new Menu(3, 42);
                layoutMenu(this.modeMenu);
                this.optionsMenu = new Menu(5, 48);
                // Each pair shows one label at a time: 48 while sound is on, 49 while off; 50
                // while vibration is on, 51 while off.
                this.optionsMenu.setHidden(50, !this.vibrateOn);
                this.optionsMenu.setHidden(51, this.vibrateOn);
                this.optionsMenu.setHidden(48, !this.soundOn);
                this.optionsMenu.setHidden(49, this.soundOn);

                layoutMenu(this.optionsMenu);
                // Selection starts on the last item.
                this.optionsMenu.selected = this.optionsMenu.count - 1;
                this.helpMenu = new Menu(3, 45);
                layoutMenu(this.helpMenu);

                this.actionMenu = new Menu(11, 15);
                this.actionMenu.visibleRows = 6;
                layoutMenu(this.actionMenu);

                loadPhase = 4;
                this.loadProgress += 300;
                break;
            case 4:
                // Tracks /0.mid to /7.mid, one per frame, each worth 300 progress units.
                if (this.currentSound < 8) {
                    this.sounds[this.currentSound] = createMusicPlayer("/" + this.currentSound + ".mid");

                    this.currentSound++;
                    this.loadProgress += 300;
                    break;
                }
                this.currentSound = 0;
                playSound(0);
                changeScreen(3);
                break;
            default:
                break;
        }
        return loadPhase;
    }

    /**
     * Advances levelNo and the briefing id together; up to level 10 the next briefing follows and
     * savedLevel records the new level, after level 10 the game ends on screen 44 with no game
     * running.
     */
    private void nextLevel() {
        this.levelNo++;
        this.levelId++;
        if (this.levelNo <= 10) {
            changeScreen(33);
            this.savedLevel = this.levelNo;
            return;
        }
        this.noActiveGame = true;
        changeScreen(44);
    }

    /**
     * winType is checked first, then the lose rule. Only when neither holds does
     * play pass to the other side. Single player goes to 40 or 41; multiplayer goes to 43 in both
     * cases.
     */
    public final void endTurn() {
        if (checkWinCondition()) {
            if (!this.isMultiplayer) {
                changeScreen(40);
                return;
            }
            changeScreen(43);
        } else if (checkLoseCondition()) {
            if (!this.isMultiplayer) {
                changeScreen(41);
                return;
            }
            changeScreen(43);
        } else {
            // Play passes to the other side after the previous side's reach map is cleared.
            this.currentSide = (this.currentSide + 1) % 2;

            clearDistanceMap();

            if (this.isMultiplayer) {
                this.activeSide = this.sides[this.currentSide].playerIndex;
            } else {
                this.activeSide = 0;
            }

            // turnCount counts half-turns: after both sides moved once it is 2, round 1.
            this.turnCount++;
            int idx;
            // startTurn may name a unit to select; its reach map is built now, and any screen
            // selectUnit switches to is replaced by the one chosen below.
            if ((idx = this.sides[this.currentSide].startTurn()) >= 0) {
                selectUnit(idx, true);
            }
            if (!this.isMultiplayer) {
                // A script row fires when its trigger equals the round number; negative triggers
                // never match here. A trigger of 2 fires when turnCount reaches 4.
                if ((this.turnCount >> 1 != this.levelScript[this.scriptPos][0]) || (this.levelScript[this.scriptPos][0] < 0)) {
                    changeScreen(5);
                    return;
                }

                this.textRenderer.setText(this.levelScript[this.scriptPos][2] + 111, 118, 30);
                this.textRenderer.scrollTo(0);

                changeScreen(29);
            } else {
                // Multiplayer announces the next player on screen 35 instead of running the
                // script.
                changeScreen(35);
            }
        }
    }

    /**
     * Clamps a tile column to the map.
     */
    public final int clampX(int mx) {
        if (mx < 0) {
            return 0;
        }
        if (mx >= this.mapWidth) {
            return this.mapWidth - 1;
        }

        return mx;
    }

    public final int clampY(int my) {
        if (my < 0) {
            return 0;
        }
        if (my >= this.mapHeight) {
            return this.mapHeight - 1;
        }

        return my;
    }

    /**
     * Clamps to 0..maxScrollX and rounds an odd value inside that range up to even, so 37 becomes
     * 38; maxScrollX itself is returned as it is.
     */
    private int clampScrollX(int sx) {
        if (sx < 0) {
            return 0;
        }
        if (sx > this.maxScrollX) {
            return this.maxScrollX;
        }
        return sx + sx % 2;
    }

    private int clampScrollY(int sy) {
        if (sy < 0) {
            return 0;
        }
        if (sy > this.maxScrollY) {
            return this.maxScrollY;
        }
        return sy + sy % 2;
    }

    /**
     * Keeps the cursor's corner so its whole tile stays on the map: with a 320-pixel map and
     * 16-pixel tiles, at most 304.
     */
    private int clampCursorX(int cx) {
        if (cx < 0) {
            return 0;
        }
        if (cx > this.mapPixelW - this.tileWidth) {
            return this.mapPixelW - this.tileWidth;
        }

        return cx;
    }

    private int clampCursorY(int cy) {
        if (cy < 0) {
            return 0;
        }
        if (cy > this.mapPixelH - this.tileHeight) {
            return this.mapPixelH - this.tileHeight;
        }

        return cy;
    }

    /**
     * Draws the current screen over the 128 by 118 view. Screens with no case here, such as 15
     * while paused, draw nothing.
     */
    public final void paint(Graphics g) {
        switch (this.screen) {
            case 1:
                drawMenu(g, this.titleMenu, 0, 0, 128, 118);
                return;
            case 2:
            case 19:
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 118);

                // Screen 19 only clears to white; screen 2 adds the percentage and bar.
                if (this.screen != 2) {
                    return;
                }

                g.setColor(0);
                // With loadProgress 1801 of loadTotal 3600 this prints 50% and fills 64 * 1801 /
                // 3600 = 32 of 64 pixels.
                g.drawString(this.loadProgress * 100 / this.loadTotal + "%", 51, 78, 0);
                g.drawRect(30, 68, 67, 7);
                g.setColor(187);
                g.fillRect(32, 70, 64 * this.loadProgress / this.loadTotal, 4);
                return;
            case 3:
                g.drawImage(this.images[1], 0, 0, 0);
                return;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, 128, 118);
                // Label 62 stays up while leaving screen 4 loads the level.
                drawLabelBox(g, 62, 64, 64);
                return;
            case 5:
                drawMap(g);
                this.sides[this.currentSide].drawHud(g, this.images);
                return;
            case 6:
            case 7:
                drawScrollPanel(g, 0, 0, 128, 118, Graphics.HCENTER);
                return;
            case 11:
                g.setColor(0);
                g.fillRect(0, 0, 128, 118);
                // Briefing text above, tile-image bar 108 pixels wide below.
                drawScrollPanel(g, 0, 0, 128, 108, Graphics.LEFT);
                g.setColor(16777215);
                g.drawRect(8, 110, 111, 7);
                g.setColor(187);
                g.fillRect(10, 112, 108 * this.loadProgress / this.loadTotal, 4);
                return;
            case 20:
                drawMenuAt(g, this.commandMenu, 10, 10);
                drawRightBadge(g, 2);
                return;
            case 21:
                drawMenu(g, this.titleMenu, 0, 0, 128, 118);
                drawMenuAt(g, this.optionsMenu, 10, 32);
                return;
            case 22:
                drawMap(g);
                drawLeftBadge(g, this.softKeyBadge);
                drawMenuAt(g, this.actionMenu, -10, -10);
                return;
            case 23:
                drawMap(g);
                g.setColor(10526880);
                drawMenuAt(g, this.actionMenu, 0, 0);
                drawMenuAt(g, this.targetMenu, 10, 20);
                return;
            case 24:
                drawMenu(g, this.titleMenu, 0, 0, 128, 118);
                drawMenuAt(g, this.modeMenu, 10, 32);
                return;
            case 25:
                drawMenu(g, this.titleMenu, 0, 0, 128, 118);
                g.setClip(0, 0, 128, 118);
                drawPopup(g, 64, 64);
                g.setClip(0, 0, 128, 118);
                drawRightBadge(g, this.softKeyBadge);
                drawLeftBadge(g, this.subState);
                return;
            case 26:
                drawMap(g);
                drawLabelBox(g, 61, 64, 64);
                return;
            case 28:
                drawMinimap(g, 10, this.miniMapX, this.miniMapY);
                g.setColor(16777215);
                // View outline: scroll offsets scaled by 10 / tileWidth onto the minimap, 1280 /
                // 16 - 1 = 79 by 1180 / 16 - 1 = 72 pixels for 16-pixel tiles.
                g.drawRect(this.miniMapX + this.scrollX * 10 / this.tileWidth,
                        this.miniMapY + this.scrollY * 10 / this.tileHeight,
                        1280 / this.tileWidth - 1, 1180 / this.tileHeight - 1);
                drawLeftBadge(g, this.softKeyBadge);
                return;
            case 29:
                drawMap(g);
                drawOverlayPanel(g);
                drawLeftBadge(g, this.softKeyBadge);
                drawRightBadge(g, this.subState);
                return;
            case 31:
                drawMap(g);
                drawLabelBox(g, 84, 64, 64);
                g.setClip(0, 0, 128, 118);
                drawLeftBadge(g, this.subState);
                drawRightBadge(g, this.softKeyBadge);
                return;
            case 32:
                drawMinimap(g, 10, this.miniMapX, this.miniMapY);
                g.setColor(16777215);
                // The cursor tile is outlined on the minimap as a 10-pixel box.
                g.drawRect(this.miniMapX + this.cursorX * 10 / this.tileWidth,
                        this.miniMapY + this.cursorY * 10 / this.tileHeight, 9, 9);
                drawRightBadge(g, this.softKeyBadge);
                drawLeftBadge(g, this.minimapBadge);
                return;
            case 33:
                drawScrollPanel(g, 0, 0, 128, 118, Graphics.LEFT);
                drawLeftBadge(g, 2);
                return;
            case 34: {
                drawPanelFrame(g, 0, 0, 128, 118);
                this.textRenderer.draw(g, 64, 7, Graphics.HCENTER);
                // Stat rows begin below the description text and a separator line.
                int top = 7 + this.textRenderer.height() + 2;
                g.setColor(0);
                g.setClip(0, 0, 128, 118);
                g.fillRect(15, top, 98, 1);
                int row = this.statsScroll;
                int end;
                // Four rows from statsScroll, cut at row 8: at statsScroll 5 only rows 5 to 7
                // appear.
                if ((end = this.statsScroll + 4) > 8) {
                    end = 8;
                }
                for (; row < end; row++) {
                    TextPager.drawText(g, 53 + row, 68, top + 14 + (row - this.statsScroll) * 16, Graphics.RIGHT);
                    TextPager.drawNumber(g, this.unitStats[row], 93, top + 14 + (row - this.statsScroll) * 16, Graphics.LEFT);
                }
                g.setClip(0, 0, 128, 118);
                // Up arrow once scrolled; down arrow while statsScroll is below 5.
                if (this.statsScroll > 0) {
                    g.drawLine(64, top + 12, 64, top + 5);
                    g.drawLine(64, top + 3, 61, top + 8);
                    g.drawLine(64, top + 3, 67, top + 8);
                }
                if (this.statsScroll < 5) {
                    g.drawLine(64, top + 14 + 64, 64, top + 21 + 64);
                    g.drawLine(64, top + 23 + 64, 61, top + 18 + 64);
                    g.drawLine(64, top + 23 + 64, 67, top + 18 + 64);
                }
                drawLeftBadge(g, this.softKeyBadge);
                return;
            }
            case 35:
                g.setColor(0);
                g.fillRect(0, 0, 128, 118);
                drawPopup(g, 64, 64);
                return;
            case 36:
                drawMenu(g, this.titleMenu, 0, 0, 128, 118);
                drawMenuAt(g, this.helpMenu, 10, 32);
                return;
            case 37:
                drawPanelFrame(g, 0, 0, 128, 118);
                g.setColor(0);
                TextPager.drawText(g, 9, 64, 7, Graphics.HCENTER);
                for (int i = 0; i < 4; i++) {
                    TextPager.drawText(g, 10 + i, 10, 27 + i * 21, Graphics.LEFT);
                    // Progress of upgrades below level 5: points over the cost of the next level
                    // in thousandths. 30 of 120 gives 250, filling 106 * 250 / 1000 = 26 pixels.
                    if (this.sides[this.currentSide].upgradeLevels[i] < 5) {
                        int permille = this.sides[this.currentSide].upgradePoints[i] * 1000
                                / Army.upgradeCosts[i][this.sides[this.currentSide].upgradeLevels[i]];
                        g.setClip(0, 0, 128, 118);
                        g.setColor(0, 0, 0);
                        g.fillRect(10, 42 + i * 21, 108, 6);
                        g.setColor(233, 210, 169);
                        g.fillRect(11, 43 + i * 21, 106, 4);
                        g.setColor(0, 255, 0);
                        g.fillRect(11, 43 + i * 21, 106 * permille / 1000, 4);
                    }
                }
                drawLeftBadge(g, this.softKeyBadge);
                return;
            case 39:
            case 42:
                drawMap(g);
                drawPopup(g, 64, 64);
                g.setClip(0, 0, 128, 118);
                drawLeftBadge(g, this.subState);
                drawRightBadge(g, this.softKeyBadge);
                return;
            case 40:
            case 41:
                drawMap(g);
                drawOverlayPanel(g);
                drawLeftBadge(g, 1);
                return;
            case 43:
                drawMap(g);
                drawPopup(g, 64, 59);
                drawLeftBadge(g, 1);
                return;
            case 44:
                // End screen: two fixed strings on a yellow background, then string 77 and string
                // 78 + campaignChoice.
                g.setColor(16776960);
                g.fillRect(0, 0, 128, 118);
                g.setColor(16711680);
                g.drawString("\u6211 \u4eec \u80dc \u5229 \u4e86\uff0c", 64, 24, Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u4e07 \u5c81\uff01\uff01\uff01", 64, 44, Graphics.HCENTER | Graphics.TOP);
                TextPager.drawText(g, 77, 64, 82, Graphics.HCENTER);
                TextPager.drawText(g, 78 + this.campaignChoice, 64, 100, Graphics.HCENTER);
                return;
            default:
                return;
        }
    }

    // Walks from a tile towards the highest neighbouring remaining-move value.
    private boolean pathStep(int[] node) {
        byte best = -1;
        int bestMove = 0;
        byte curDist = this.distanceMap[node[0]][node[1]];

        // Checks every second entry of Unit.neighbourOffsets, from the end.
        for (int i = Unit.neighbourOffsets.length - 2; i >= 0; i -= 2) {
            int tileX = node[0] + Unit.neighbourOffsets[i][0];
            int tileY = node[1] + Unit.neighbourOffsets[i][1];

            // Takes the neighbour with the highest value that also exceeds the current tile's;
            // values rise towards the start tile, seeded with movesLeft, so the walk ends there.
            if (inBounds(tileX, tileY) && this.distanceMap[tileX][tileY] > best
                    && this.distanceMap[tileX][tileY] > curDist) {
                best = this.distanceMap[tileX][tileY];
                bestMove = i;
            }
        }

        // Each step adds a row to pathBuf and continues from that row.
        if (best != -1) {
            this.pathLen++;
            this.pathBuf[this.pathLen][0] = node[0] + Unit.neighbourOffsets[bestMove][0];
            this.pathBuf[this.pathLen][1] = node[1] + Unit.neighbourOffsets[bestMove][1];
            return pathStep(this.pathBuf[this.pathLen]);
        }

        return false;
    }

    /**
     * Switching tracks stops and deallocates the old player before prefetching the new one, so
     * only one player is held ready. Track 3 also vibrates for 300 ms while vibration is on, with
     * or without sound.
     */
    public final void playSound(int id) {
        try {
            if (this.soundOn) {
                this.sounds[this.currentSound].stop();

                if (this.currentSound != id) {
                    this.sounds[this.currentSound].deallocate();
                    this.currentSound = id;

                    this.sounds[this.currentSound].prefetch();
                }

                this.sounds[this.currentSound].start();
            }

            if (this.vibrateOn && id == 3) {
                Display.getDisplay(AppHost.getInstance()).vibrate(300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts once per frame: keys that went down since the last frame are dispatched by screen,
     * released keys separately. When no key changed, held up or down repeats text scrolling every
     * 150 ms, and screens 28 and 32 pan or refresh the minimap.
     */
    private void handleInput() {
        if (this.prevKeysDown != this.keysDown) {
            short newDown;
            // Bits set now but not before: pressing fire while left is held gives newDown 16.
            if ((newDown = (short) ((this.prevKeysDown ^ this.keysDown) & this.keysDown)) != 0) {
                switch (this.screen) {
                    case 1:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 36:
                        handleMenuKey(newDown);
                        break;

                    case 3:
                        changeScreen(1);
                        break;

                    case 5:
                        // The army sees the whole held set; the keys below act only on the local
                        // side's turn while the army is in state 10.
                        this.sides[this.currentSide].onKeyPressed(this.keysDown);
                        if ((newDown & 0x20) != 0 && this.currentSide == this.activeSide
                                && this.sides[this.currentSide].state == 10) {
                            changeScreen(22);
                            break;
                        }
                        if ((newDown & 0x40) != 0 && this.currentSide == this.activeSide
                                && this.sides[this.currentSide].state == 10) {
                            switch (this.subState) {
                                case 2:
                                    this.sides[this.currentSide].cancelAction();
                                    break;
                                case 3:
                                    // Targeting starts at the next target below the current one,
                                    // wrapping.
                                    this.targetIdx = findNextTarget(this.targetIdx - 1);
                                    this.cursorMode = 2;
                                    this.sides[this.currentSide].targeting = true;
                                    this.sides[this.currentSide].state = 25;
                                    break;
                                case 4:
                                    endTurn();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if ((newDown & 0x100) != 0 && this.activeSide == this.currentSide) {
                            changeScreen(28);
                            break;
                        }
                        if ((newDown & 0x200) != 0 && this.activeSide == this.currentSide && this.selectedUnitIdx >= 0) {
                            changeScreen(34);
                        }
                        break;

                    case 6:
                    case 7:
                        // Up and down scroll the help text; fire or key 64 closes it and returns
                        // to the title.
                        if ((newDown & 0x10) == 0 && (newDown & 0x40) == 0) {
                            if ((newDown & 8) != 0) {
                                this.textRenderer.scrollDown(1);
                            } else if ((newDown & 4) != 0) {
                                this.textRenderer.scrollUp(1);
                            }
                            // Resets the repeat timer so holding the key keeps scrolling from the
                            // next frame.
                            this.nextRepeatTime = 0L;
                            break;
                        }
                        try {
                            if (this.screen == 6) {
                                this.textRenderer.release(82, 1);
                            } else {
                                this.textRenderer.release(83, 1);
                            }
                        } catch (Exception e) {}
                        changeScreen(1);
                        break;

                    case 11:
                        if ((newDown & 8) != 0) {
                            this.textRenderer.scrollDown(2);
                        } else if ((newDown & 4) != 0) {
                            this.textRenderer.scrollUp(2);
                        }
                        this.nextRepeatTime = 0L;
                        break;

                    case 20:
                        if ((newDown & 0x40) != 0) {
                            changeScreen(5);
                            this.sides[this.currentSide].cancelAction();
                            break;
                        }
                        handleMenuKey(newDown);
                        break;

                    case 25:
                        if ((newDown & 0x40) != 0) {
                            changeScreen(1);
                            break;
                        }
                        if ((newDown & 0x20) != 0) {
                            this.levelNo = 1;
                            changeScreen(36);
                        }
                        break;

                    case 28:
                    case 37:
                        // Fire, '*' or key 64 returns to the map.
                        if ((newDown & 0x10) == 0 && (newDown & 0x100) == 0 && (newDown & 0x40) == 0) {
                            break;
                        }
                        changeScreen(5);
                        break;

                    case 41:
                        if ((newDown & 0x40) != 0) {
                            this.noActiveGame = true;
                            this.newGame = true;
                            changeScreen(39);
                            break;
                        }
                        // Only up or down carries on into screen 29's text handling.
                        if ((newDown & 8) == 0 && (newDown & 4) == 0) {
                            break;
                        }
                        // fall through
                    case 29:
                        if ((newDown & 8) != 0) {
                            this.textRenderer.scrollDown(1);
                        } else if ((newDown & 4) != 0) {
                            this.textRenderer.scrollUp(1);
                        }
                        this.nextRepeatTime = 0L;
                        // Without fire or key 32, key 64 skips the rest of the message: with no
                        // replay it moves past rows with trigger 0 or the current round, with a
                        // replay it returns to where the replay began.
                        if ((newDown & 0x10) == 0 && (newDown & 0x20) == 0) {
                            if ((newDown & 0x40) != 0) {
                                if (this.savedScriptPos < 0) {
                                    while (this.levelScript[this.scriptPos][0] == 0
                                            || this.turnCount >> 1 == this.levelScript[this.scriptPos][0]) {
                                        this.scriptPos++;
                                    }
                                } else {
                                    this.scriptPos = this.savedScriptPos;
                                    this.savedScriptPos = -1;
                                }
                                changeScreen(5);
                            }
                            break;
                        }
                        // Fire or key 32 goes to the next row. A row with trigger 0 continues the
                        // message, and one matching the current round does too when not replaying;
                        // any other row closes the panel.
                        this.scriptPos++;
                        if (this.levelScript[this.scriptPos][0] != 0
                                && (this.savedScriptPos >= 0 || this.turnCount >> 1 != this.levelScript[this.scriptPos][0])) {
                            if (this.savedScriptPos >= 0) {
                                this.scriptPos = this.savedScriptPos;
                                this.savedScriptPos = -1;
                            }
                            changeScreen(5);
                            break;
                        }
                        this.textRenderer.setText(this.levelScript[this.scriptPos][2] + 111, 118, 30);
                        this.textRenderer.scrollTo(0);
                        break;

                    case 31:
                        if ((newDown & 0x40) != 0) {
                            changeScreen(5);
                            break;
                        }
                        if ((newDown & 0x20) != 0) {
                            changeScreen(38);
                        }
                        break;

                    case 32:
                        // Direction keys steer the special's aim on the minimap through
                        // setKeyState.
                        setKeyState(this.keysDown);
                        if ((newDown & 0x40) != 0) {
                            changeScreen(22);
                            break;
                        }
                        if ((newDown & 0x20) != 0) {
                            // A special is launched only when none is in flight; the screen
                            // returns to the map either way.
                            if (this.sides[this.currentSide].specialType < 0) {
                                this.sides[this.currentSide].launchSpecial(this.cursorX, this.cursorY, this.chosenSpecial);
                            }
                            changeScreen(5);
                        }
                        break;

                    case 33:
                        // Up and down scroll the briefing; fire, key 32 or key 64 moves on to
                        // screen 4, which loads the level.
                        if ((newDown & 0x10) == 0 && (newDown & 0x20) == 0 && (newDown & 0x40) == 0) {
                            if ((newDown & 8) != 0) {
                                this.textRenderer.scrollDown(2);
                            } else if ((newDown & 4) != 0) {
                                this.textRenderer.scrollUp(2);
                            }
                            this.nextRepeatTime = 0L;
                            break;
                        }
                        changeScreen(4);
                        break;

                    case 34:
                        if ((newDown & 0x200) != 0 && this.activeSide == this.currentSide) {
                            changeScreen(5);
                            break;
                        }
                        if ((newDown & 0x40) != 0) {
                            this.cheatIdx = 0;
                            changeScreen(5);
                            break;
                        }
                        if ((newDown & 8) != 0) {
                            if (++this.statsScroll > 5) {
                                this.statsScroll = 5;
                            }
                        } else if ((newDown & 4) != 0 && --this.statsScroll < 0) {
                            this.statsScroll = 0;
                        }
                        // key sequences entered on the stats screen
                        if (!this.isMultiplayer && this.cheatIdx < this.winCheatKeys.length && newDown == this.winCheatKeys[this.cheatIdx]) {
                            // newDown must equal the next entry exactly; the stats scrolling above
                            // still runs for these keys, and any key matching neither sequence
                            // resets the counter.
                            this.cheatIdx++;
                            if (this.cheatIdx == this.winCheatKeys.length) {
                                changeScreen(40);
                            }
                            break;
                        }
                        if (!this.isMultiplayer && this.cheatIdx < this.revealCheatKeys.length && newDown == this.revealCheatKeys[this.cheatIdx]) {
                            this.cheatIdx++;
                            if (this.revealCheatKeys.length == this.cheatIdx) {
                                // Completing revealCheatKeys clears the current side's fog and marks
                                // every opponent marker as seen.
                                for (int x = 0; x < this.mapWidth; x++) {
                                    for (int y = 0; y < this.mapHeight; y++) {
                                        this.sides[this.currentSide].fog[x][y] = false;
                                    }
                                }
                                Army opponent = this.sides[this.currentSide].opponent();
                                for (int i = 0; i < 15; i++) {
                                    opponent.markerSeen[i] = true;
                                }
                                changeScreen(5);
                            }
                            break;
                        }
                        // A key outside both sequences starts them over.
                        this.cheatIdx = 0;
                        break;

                    case 35:
                        if ((newDown & 0x10) != 0) {
                            changeScreen(5);
                        }
                        break;

                    case 39:
                        // Key 32 shows the same level's briefing again, since levelNo was not
                        // changed.
                        if ((newDown & 0x20) != 0) {
                            changeScreen(33);
                            break;
                        }
                        if ((newDown & 0x40) != 0) {
                            this.noActiveGame = true;
                            changeScreen(1);
                        }
                        break;

                    case 40:
                        if ((newDown & 8) != 0) {
                            this.textRenderer.scrollDown(1);
                        } else if ((newDown & 4) != 0) {
                            this.textRenderer.scrollUp(1);
                        }
                        this.nextRepeatTime = 0L;
                        // Key 32 skips to the next level; fire or key 64 advances the victory text
                        // and, after the last row, goes to the next level.
                        if ((newDown & 0x10) == 0 && (newDown & 0x40) == 0) {
                            if ((newDown & 0x20) != 0) {
                                nextLevel();
                            }
                            break;
                        }
                        this.scriptPos++;
                        if (this.scriptPos < this.scriptLength) {
                            this.textRenderer.setText(this.levelScript[this.scriptPos][2] + 111, 118, 30);
                            this.textRenderer.scrollTo(0);
                            break;
                        }
                        nextLevel();
                        break;

                    case 42:
                        if ((newDown & 0x20) != 0) {
                            // Saves first, then shows screen 41 in single player or the end
                            // message in multiplayer.
                            saveProgress();
                            if (this.isMultiplayer) {
                                changeScreen(43);
                                break;
                            }
                            changeScreen(41);
                            break;
                        }
                        if ((newDown & 0x40) != 0) {
                            // Cancelling restores the running-game flag the action menu cleared.
                            this.noActiveGame = false;
                            changeScreen(5);
                        }
                        break;

                    case 43:
                        if ((newDown & 0x40) != 0) {
                            changeScreen(1);
                        }
                        break;

                    case 44:
                        if ((newDown & 0x10) != 0) {
                            changeScreen(1);
                        }
                        break;

                    default:
                        break;
                }
            }

            short released;
            // The byte cast keeps only the low eight bits, so releasing just '*' or '0' does not
            // reach this switch.
            if ((released = (short) (byte) ((this.prevKeysDown ^ this.keysDown) & this.prevKeysDown)) != 0) {
                switch (this.screen) {
                    case 5:
                        this.sides[this.currentSide].onKeyReleased(this.keysDown);
                        break;
                    case 32:
                        // On screen 32, letting go stores the held set as keyState, so
                        // updateCursor finishes the move to a tile edge.
                        this.keyState = this.keysDown;
                        break;
                    default:
                        break;
                }
            }
            // Kept for the next frame's comparison.
            this.prevKeysDown = this.keysDown;
            return;
        }

        switch (this.screen) {
            case 6:
            case 7:
            case 29:
            case 40:
            case 41:
                // Held up or down repeats every 150 ms.
                if (currentTime >= this.nextRepeatTime) {
                    this.nextRepeatTime = currentTime + 150L;

                    if ((this.keysDown & 0x8) != 0) {
                        this.textRenderer.scrollDown(1);
                    } else if ((this.keysDown & 0x4) != 0) {
                        this.textRenderer.scrollUp(1);
                    }
                }
                break;
            case 11:
            case 33:
                if (currentTime >= this.nextRepeatTime) {
                    this.nextRepeatTime = currentTime + 150L;

                    if ((this.keysDown & 0x8) != 0) {
                        this.textRenderer.scrollDown(2);
                    } else if ((this.keysDown & 0x4) != 0) {
                        this.textRenderer.scrollUp(2);
                    }
                }
                break;
            case 28:
                // Panning moves the view 10 pixels a frame, then puts the cursor on the tile at
                // the middle of the margin band: with margins 32 and 80 that is scrollX + 56,
                // rounded down to a tile.
                if ((this.keysDown & 0x1) != 0) {
                    this.scrollX -= 10;
                } else if ((this.keysDown & 0x2) != 0) {
                    this.scrollX += 10;
                }
                if ((this.keysDown & 4) != 0) {
                    this.scrollY -= 10;
                } else if ((this.keysDown & 0x8) != 0) {
                    this.scrollY += 10;
                }

                this.scrollX = clampScrollX(this.scrollX);
                this.scrollY = clampScrollY(this.scrollY);
                this.cursorX = tileToPixelX(toTileX(this.scrollX + (this.marginLeft + this.marginRight >> 1)));
                this.cursorY = tileToPixelY(toTileY(this.scrollY + (this.marginTop + this.marginBottom >> 1)));
                // fall through
            case 32:
                // The minimap position follows the view on every frame.
                centerMap();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the cursor along scrollKeys by panSpeed pixels a frame, speed growing by one per frame
     * up to maxPanSpeed, and scrolls the view after it. A direction no longer held keeps going to
     * the next tile edge, slowing for the last stretch; once every direction has stopped,
     * updateCursorInfo refreshes what is under the cursor.
     */
    private void updateCursor(int maxPanSpeed) {
        if (currentTime > this.nextBlinkTime) {
            this.cursorPhase = (this.cursorPhase + 1) % 2;
            this.nextBlinkTime = currentTime + 100L;
        }

        if ((this.scrollKeys & 0xF) == 0) {
            return;
        }

        if ((this.scrollKeys & 0x1) != 0) {
            this.cursorX -= this.panSpeedX++;
        } else if ((this.scrollKeys & 0x2) != 0) {
            this.cursorX += this.panSpeedX++;
        }

        if ((this.scrollKeys & 0x4) != 0) {
            this.cursorY -= this.panSpeedY++;
        } else if ((this.scrollKeys & 0x8) != 0) {
            this.cursorY += this.panSpeedY++;
        }

        centerCamera(this.cursorX, this.cursorY);

        // scrollKeys differs from keyState when some direction moves without being held.
        if (this.scrollKeys != this.keyState) {
            // On a column boundary horizontal motion ends.
            if (this.cursorX % this.tileWidth == 0 && this.scrollKeys != 0) {
                this.scrollKeys &= ~1;
                this.scrollKeys &= ~2;

                if (this.scrollKeys == 0) {
                    updateCursorInfo();
                }
            } else if ((this.keyState & 0x1) == 0 && (this.keyState & 0x2) == 0) {
                // Horizontal keys not held: speed comes from the distance to the next edge. Moving
                // right with cursorX % 16 = 5 leaves 11 pixels, giving 11 / 3 + 1 = 4; moving left
                // from there gives 5 / 3 + 1 = 2.
                if ((this.scrollKeys & 0x2) != 0) {
                    this.panSpeedX = (this.tileWidth - this.cursorX % this.tileWidth) / 3 + 1;
                } else if ((this.scrollKeys & 0x1) != 0) {
                    this.panSpeedX = this.cursorX % this.tileWidth / 3 + 1;
                }
            }

            if (this.cursorY % this.tileHeight == 0 && this.scrollKeys != 0) {
                this.scrollKeys &= ~4;
                this.scrollKeys &= ~8;

                if (this.scrollKeys == 0) {
                    updateCursorInfo();
                }
            } else if ((this.keyState & 0x4) == 0 && (this.keyState & 0x8) == 0) {
                if ((this.scrollKeys & 0x8) != 0) {
                    this.panSpeedY = (this.tileHeight - this.cursorY % this.tileHeight) / 3 + 1;
                } else if ((this.scrollKeys & 0x4) != 0) {
                    this.panSpeedY = this.cursorY % this.tileHeight / 3 + 1;
                }
            }
        }

        // Caps speed at maxPanSpeed, which callers pass as 6, or 12 while the side is targeting.
        if (this.panSpeedX > maxPanSpeed) {
            this.panSpeedX = maxPanSpeed;
        }

        if (this.panSpeedY > maxPanSpeed) {
            this.panSpeedY = maxPanSpeed;
        }
    }

    /**
     * Applies one key to the current screen's menu: up and down move the selection, fire or key 32
     * acts on the selected item by its string id (firstId + selected), and key 64 steps back from
     * the action and target menus. newDown must be exactly one of these bits; combinations do
     * nothing.
     */
    private void handleMenuKey(short newDown) {
        Menu menu = this.titleMenu;
        switch (this.screen) {
            case 1:
                break;
            case 20:
                menu = this.commandMenu;
                break;
            case 21:
                menu = this.optionsMenu;
                break;
            case 22:
                menu = this.actionMenu;
                break;
            case 23:
                menu = this.targetMenu;
                break;
            case 24:
                menu = this.modeMenu;
                break;
            case 36:
                menu = this.helpMenu;
                break;
            default:
                return;
        }

        switch (newDown) {
            case 4:
                menu.moveSelection(true);
                return;

            case 8:
                menu.moveSelection(false);
                return;

            case 16:
            case 32:
                // Track 7 is not played while track 0 is current, so that track is not stopped.
                if (this.currentSound != 0) {
                    playSound(7);
                }

                switch (this.screen) {
                    case 1:
                        switch (this.titleMenu.firstId + this.titleMenu.selected) {
                            case 26:
                                changeScreen(5);
                                break;
                            case 27:
                                changeScreen(24);
                                break;
                            case 28:
                                changeScreen(27);
                                break;
                            case 29:
                                changeScreen(6);
                                break;
                            case 30:
                                changeScreen(21);
                                break;
                            case 31:
                                changeScreen(7);
                                break;
                            case 32:
                                changeScreen(38);
                                break;
                            default:
                                break;
                        }
                        return;

                    case 20: {
                        boolean hasOptions = false;
                        int action = 0;
                        if (this.commandMenu.firstId + this.commandMenu.selected != 33) {
                            // Any command but 33 first clears the reach map around the unit; the
                            // loops below mark only adjacent tiles where the command applies, with
                            // the unit's actionCost so drawMap outlines them.
                            selectUnit(this.selectedUnit, false);
                        }

                        switch (this.commandMenu.firstId + this.commandMenu.selected) {
                            case 34:
                                for (int i = Unit.neighbourOffsets.length - 2; i >= 0; i -= 2) {
                                    int tx = this.selectedUnit.tileX + Unit.neighbourOffsets[i][0];
                                    int ty = this.selectedUnit.tileY + Unit.neighbourOffsets[i][1];
                                    if (this.selectedUnit.canRepairAt(tx, ty)) {
                                        hasOptions = true;
                                        setDistance(tx, ty, (byte) this.selectedUnit.actionCost);
                                    }
                                }
                                action = 20;
                                break;

                            case 35:
                                for (int i = Unit.neighbourOffsets.length - 2; i >= 0; i -= 2) {
                                    int tx = this.selectedUnit.tileX + Unit.neighbourOffsets[i][0];
                                    int ty = this.selectedUnit.tileY + Unit.neighbourOffsets[i][1];
                                    if (this.selectedUnit.canHealAt(tx, ty)) {
                                        hasOptions = true;
                                        setDistance(tx, ty, (byte) this.selectedUnit.actionCost);
                                    }
                                }
                                action = 19;
                                break;

                            case 36:
                                for (int i = Unit.neighbourOffsets.length - 2; i >= 0; i -= 2) {
                                    int tx = this.selectedUnit.tileX + Unit.neighbourOffsets[i][0];
                                    int ty = this.selectedUnit.tileY + Unit.neighbourOffsets[i][1];
                                    if (this.selectedUnit.canBuildAt(tx, ty)) {
                                        hasOptions = true;
                                        setDistance(tx, ty, (byte) this.selectedUnit.actionCost);
                                    }
                                }
                                action = 17;
                                break;

                            case 37:
                                for (int i = Unit.neighbourOffsets.length - 2; i >= 0; i -= 2) {
                                    int tx = this.selectedUnit.tileX + Unit.neighbourOffsets[i][0];
                                    int ty = this.selectedUnit.tileY + Unit.neighbourOffsets[i][1];
                                    if (this.selectedUnit.canDemolishAt(tx, ty)) {
                                        hasOptions = true;
                                        setDistance(tx, ty, (byte) this.selectedUnit.actionCost);
                                    }
                                }
                                action = 18;
                                break;

                            default:
                                break;
                        }

                        // The action is issued only when at least one adjacent tile qualified.
                        if (hasOptions) {
                            this.sides[this.currentSide].performAction(this.selectedUnit, action);
                        }

                        // screen is set directly, so no exit or entry step of changeScreen runs
                        // and prevScreen stays as it was.
                        this.screen = 5;
                        return;
                    }

                    case 21:
                        switch (this.optionsMenu.firstId + this.optionsMenu.selected) {
                            case 48:
                            case 49:
                                // Hides the label for the current state and shows its twin, then
                                // moves the selection by one so it stays on the visible twin:
                                // turning sound on selects the item above, off the item below.
                                this.optionsMenu.setHidden(48, this.soundOn);
                                this.soundOn = !this.soundOn;
                                stopSound(this.currentSound);
                                this.optionsMenu.setHidden(49, this.soundOn);

                                if (this.soundOn) {
                                    this.optionsMenu.selected -= 1;
                                } else {
                                    this.optionsMenu.selected += 1;
                                }

                                layoutMenu(this.optionsMenu);
                                break;

                            case 50:
                            case 51:
                                this.optionsMenu.setHidden(50, this.vibrateOn);
                                this.vibrateOn = !this.vibrateOn;
                                this.optionsMenu.setHidden(51, this.vibrateOn);

                                if (this.vibrateOn) {
                                    this.optionsMenu.selected -= 1;
                                } else {
                                    this.optionsMenu.selected += 1;
                                }

                                layoutMenu(this.optionsMenu);
                                break;

                            case 52:
                                changeScreen(1);
                                break;

                            default:
                                break;
                        }
                        return;

                    case 22:
                        switch (this.actionMenu.firstId + this.actionMenu.selected) {
                            case 15:
                                changeScreen(5);
                                break;
                            case 16:
                                endTurn();
                                break;
                            case 17:
                                changeScreen(28);
                                break;
                            case 18:
                                changeScreen(23);
                                break;
                            case 19:
                                // Replays the script from row 1, remembering where to return.
                                this.savedScriptPos = this.scriptPos;
                                this.scriptPos = 1;
                                this.textRenderer.setText(this.levelScript[this.scriptPos][2] + 111, 118, 30);
                                this.textRenderer.scrollTo(0);
                                changeScreen(29);
                                break;
                            case 20:
                                changeScreen(34);
                                break;
                            case 21:
                                changeScreen(37);
                                break;
                            case 22:
                                changeScreen(26);
                                break;
                            case 23:
                                changeScreen(1);
                                break;
                            case 24:
                                // Cleared before confirmation screen 42; cancelling there sets it
                                // back.
                                this.noActiveGame = true;
                                changeScreen(42);
                                break;
                            case 25:
                                changeScreen(31);
                                break;
                            default:
                                break;
                        }
                        return;

                    case 23:
                        switch (this.targetMenu.firstId + this.targetMenu.selected) {
                            case 38:
                                this.chosenSpecial = 0;
                                changeScreen(32);
                                break;
                            case 39:
                                this.chosenSpecial = 1;
                                changeScreen(32);
                                break;
                            case 40:
                                this.chosenSpecial = 2;
                                changeScreen(32);
                                break;
                            case 41:
                                changeScreen(22);
                                break;
                            default:
                                break;
                        }
                        return;

                    case 24:
                        switch (this.modeMenu.firstId + this.modeMenu.selected) {
                            case 42:
                                this.isMultiplayer = false;
                                // Continuing: savedLevel below 0, or 100 from a multiplayer save,
                                // restarts at level 1; the briefing id follows the level, so level
                                // 4 uses 103.
                                if (this.continueCampaign) {
                                    this.continueCampaign = false;
                                    if (this.savedLevel < 0 || this.savedLevel == 100) {
                                        this.savedLevel = 1;
                                    }
                                    this.levelNo = this.savedLevel;
                                    this.levelId = 100 + this.levelNo - 1;
                                    changeScreen(33);
                                    break;
                                }
                                this.levelNo = 1;
                                this.newGame = true;
                                // A new campaign over an existing save asks for confirmation on
                                // screen 25 first.
                                if (this.savedLevel >= 1) {
                                    changeScreen(25);
                                    break;
                                }
                                changeScreen(36);
                                break;

                            case 43:
                                this.isMultiplayer = true;
                                this.levelId = 99;
                                changeScreen(33);
                                break;

                            case 44:
                                this.continueCampaign = false;
                                changeScreen(1);
                                break;

                            default:
                                break;
                        }
                        return;

                    case 36:
                        // Level 1 and its briefing are set before the choice from helpMenu is
                        // recorded.
                        this.savedLevel = 1;
                        this.levelId = 100;
                        changeScreen(33);
                        this.campaignChoice = this.helpMenu.selected;
                        return;

                    default:
                        break;
                }
                break;

            case 64:
                if (this.screen == 22) {
                    changeScreen(5);
                    return;
                }
                if (this.screen == 23) {
                    changeScreen(22);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Per-frame work for the current screen, run before input: time-sliced loading, the splash
     * timeout, pass-through screens 4, 19 and 26 that move on after one painted frame, and the
     * map's cursor and army updates.
     */
    private void updateScreen() {
        switch (this.screen) {
            case 2:
                this.loadState = stepLoader(this.loadState);
                return;
            case 3:
                if (this.splashEndTime < currentTime) {
                    changeScreen(1);
                    return;
                }
                break;
            case 4:
                changeScreen(29);
                return;
            case 5:
                updateCursor(this.sides[this.currentSide].targeting ? 12 : 6);
                // The army updates twice a frame while the map stays up; if the first update
                // leaves screen 5, the second is skipped.
                this.sides[this.currentSide].update();
                if (this.screen == 5) {
                    this.sides[this.currentSide].update();
                    return;
                }
                break;
            case 11:
                // Tile images are streamed while frame time remains. Once all are read, the pak
                // is closed and the briefing on screen 33 is shown.
                while (currentTime < this.nextFrameTime) {
                    // Past the last entry the pak is closed and the briefing is entered again, now
                    // with tiles loaded.
                    if (this.loadedIndex >= this.resourceCount) {
                        try {
                            this.resourceStream.close();
                        } catch (Exception e) {}
                        this.resourceStream = null;
                        changeScreen(33);
                        return;
                    }
                    this.loadProgress = (int) (this.loadProgress + this.resourceIndex[this.loadedIndex][1]);
                    try {
                        loadResourceImages(this.loadedIndex, 1);
                    } catch (Exception e) {}
                    currentTime = System.currentTimeMillis();
                }
                return;
            case 19:
                changeScreen(2);
                return;
            case 26:
                changeScreen(5);
                return;
            case 28:
            case 32:
                updateCursor(this.sides[this.currentSide].targeting ? 12 : 6);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a value from 0 to n inclusive: nextInt over the whole int range divided by
     * Integer.MAX_VALUE / n, made positive. For n = 4 the divisor is 536870911, and only nextInt
     * values at the very ends of the range give 4; n of 0 or less returns 0.
     */
    public static final int randomInt(int n) {
        if (n > 0) {
            return Math.abs(random.nextInt() / (Integer.MAX_VALUE / n));
        }
        return 0;
    }

    // Turns connected water tiles (9..11) into drained tiles (12..14).
    public final void floodMarked(int startX, int startY) {
        // Ends at anything not in category 5, off-map included; each converted tile leaves
        // category 5, so it is not visited again.
        if (getTileCategory(startX, startY) != 5) {
            return;
        }
        switch (this.tiles[startX][startY]) {
            case 9:
                this.tiles[startX][startY] = 12;
                break;
            case 10:
                this.tiles[startX][startY] = 13;
                break;
            case 11:
                this.tiles[startX][startY] = 14;
                break;
            default:
                break;
        }
        floodMarked(startX + 1, startY);
        floodMarked(startX - 1, startY);
        floodMarked(startX, startY - 1);
        floodMarked(startX, startY + 1);
    }

    /**
     * Game loop: every 62 ms it runs updateScreen, handleInput, then repaint with serviceRepaints
     * so the frame is painted before the next pass, sleeping 10 ms between checks. It exits once
     * quitFlag is set or gameThread stops referring to this thread.
     */
    public final void run() {
        Thread thisThread = Thread.currentThread();
        this.quitFlag = false;
        while ((thisThread == this.gameThread) && (!this.quitFlag)) {
            currentTime = System.currentTimeMillis();
            // fpsCount restarts each second.
            if (currentTime >= this.nextFpsTime) {
                this.nextFpsTime = currentTime + 1000L;
                this.fpsCount = 0;
            }

            if (currentTime >= this.nextFrameTime) {
                this.nextFrameTime = currentTime + 62L;

                if (currentTime > this.nextGcTime) {
                    this.nextGcTime = currentTime + 10000L;
                }

                this.fpsCount++;
                updateScreen();
                handleInput();

                repaint();
                serviceRepaints();
            }

            try {
                Thread.sleep(10L);
            } catch (Exception e) {}
        }
    }

    /**
     * Writes the game state to a record store named by mode, then the options, so any savedLevel
     * change made while saving is stored too.
     */
    private void saveProgress() {
        String recordName;
        if (this.isMultiplayer) {
            recordName = "MultiPlLevel";
        } else {
            recordName = "CompanyLevel";
        }

        writeSaveRecord(recordName);
        saveOptions();
    }

    /**
     * Replaces the named store's contents with one record: turnCount, scriptPos, currentSide,
     * campaignChoice, the category 4 and 5 tiles ended by -666, every unit, both armies, in single
     * player the upgrades and AI orders, and the cursor. An exception sets savedLevel to -1, which
     * saveProgress then stores.
     */
    private void writeSaveRecord(String recordName) {
        try {
            RecordStore rs;
            RecordEnumeration re = (rs = RecordStore.openRecordStore(recordName, true)).enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutputStream mydata = new DataOutputStream(baos);
            mydata.writeInt(this.turnCount);
            mydata.writeInt(this.scriptPos);
            mydata.writeInt(this.currentSide);
            mydata.writeInt(this.campaignChoice);

            // only water and drained tiles can change during play
            for (int y = 0; y < this.mapHeight; y++) {
                for (int x = 0; x < this.mapWidth; x++) {
                    int cat = getTileCategory(x, y);
                    // Categories 4 and 5 are written alike: x and y as ints, the tile value as a
                    // byte, in row order.
                    if (cat == 4) {
                        mydata.writeInt(x);
                        mydata.writeInt(y);
                        mydata.writeByte(this.tiles[x][y]);
                    } else if (cat == 5) {
                        mydata.writeInt(x);
                        mydata.writeInt(y);
                        mydata.writeByte(this.tiles[x][y]);
                    }
                }
            }

            // -666 ends the tile list; tile coordinates are never negative, so it cannot be read
            // as one.
            mydata.writeInt(-666);

            for (int i = 0; i < this.unitCount; i++) {
                mydata.writeInt(this.units[i].id);
                mydata.writeInt(this.units[i].tileX);
                mydata.writeInt(this.units[i].tileY);
                mydata.writeInt(this.units[i].type);
                mydata.writeInt(this.units[i].facing);
                mydata.writeInt(this.units[i].status);
                mydata.writeInt(this.units[i].hp);
                mydata.writeInt(this.units[i].movesLeft);
                mydata.writeBoolean(this.units[i].dead);
                mydata.writeByte(this.units[i].side);
                mydata.writeBoolean(this.units[i].hasActed);
            }

            // Per side: block bounds, selection, targeting, fog in column order (x outer, unlike
            // the tile list), 15 markers, then supply, special and state fields.
            for (int i = 0; i < 2; i++) {
                mydata.writeInt(this.sides[i].firstUnit);
                mydata.writeInt(this.sides[i].unitCount);
                mydata.writeInt(this.sides[i].selected);
                mydata.writeBoolean(this.sides[i].targeting);

                for (int x = 0; x < this.mapWidth; x++) {
                    for (int y = 0; y < this.mapHeight; y++) {
                        mydata.writeBoolean(this.sides[i].fog[x][y]);
                    }
                }

                for (int k = 0; k < 15; k++) {
                    mydata.writeInt(this.sides[i].markerPos[k][0]);
                    mydata.writeInt(this.sides[i].markerPos[k][1]);
                    mydata.writeBoolean(this.sides[i].markerRemoved[k]);
                    mydata.writeBoolean(this.sides[i].markerSeen[k]);
                }

                mydata.writeInt(this.sides[i].supply);
                mydata.writeInt(this.sides[i].specialType);
                mydata.writeInt(this.sides[i].specialTileX);
                mydata.writeInt(this.sides[i].specialTileY);
                mydata.writeInt(this.sides[i].specialPixelX);
                mydata.writeInt(this.sides[i].specialPixelY);
                mydata.writeInt(this.sides[i].targetPixelX);
                mydata.writeInt(this.sides[i].targetPixelY);
                mydata.writeInt(this.sides[i].specialStage);
                mydata.writeInt(this.sides[i].specialCooldown);
                mydata.writeInt(this.sides[i].state);
                mydata.writeInt(this.sides[i].mode);
            }

            if (!this.isMultiplayer) {
                // Upgrade points and levels are written for side 0 only.
                for (int i = 0; i < this.sides[0].upgradePoints.length; i++) {
                    mydata.writeInt(this.sides[0].upgradePoints[i]);
                    mydata.writeByte(this.sides[0].upgradeLevels[i]);
                }

                // The AI is synced before its per-unit orders are written, one block per AI unit.
                AiArmy ai;
                (ai = (AiArmy) this.sides[1]).sync();
                for (int i = 0; i < ai.unitCount; i++) {
                    mydata.writeInt(ai.behaviour[i]);
                    mydata.writeInt(ai.followTarget[i]);
                    mydata.writeInt(ai.waypoints[i][0]);
                    mydata.writeInt(ai.waypoints[i][1]);
                    mydata.writeInt(ai.guardTarget[i]);
                }
            } else if (this.savedLevel < 0) {
                // A multiplayer save with no campaign progress records 100, which continuing a
                // campaign treats as level 1.
                this.savedLevel = 100;
            }

            mydata.writeInt(this.cursorX);
            mydata.writeInt(this.cursorY);
            rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            rs.closeRecordStore();
        } catch (Exception e) {
            this.savedLevel = -1;
        }
    }

    /**
     * Places the minimap: on an axis where it fits on screen it is centred, otherwise it slides
     * with the view so that scroll 0 shows its near edge and the maximum scroll its far edge.
     * mapWidth 20 gives offX -72 and maxScrollX 192, so at scrollX 96 the minimap sits at -36.
     */
    private void centerMap() {
        if (this.miniMapOffX > 0) {
            this.miniMapX = (128 - 10 * this.mapWidth >> 1);

        } else {
            this.miniMapX = (this.scrollX * this.miniMapOffX / this.maxScrollX);
        }

        if (this.miniMapOffY > 0) {
            this.miniMapY = (118 - 10 * this.mapHeight >> 1);

        } else {
            this.miniMapY = (this.scrollY * this.miniMapOffY / this.maxScrollY);
        }

    }

    /**
     * Steers the cursor one step toward tile (startX, startY) and returns the direction bits now
     * in scrollKeys, 0 once it is there. A move already heading right or down counts the cursor as
     * on the next tile, where it will stop, and speed is capped at 3 when less than two tiles
     * remain on an axis.
     */
    public final short updateScroll(int startX, int startY) {
        int tileOffX = startX - this.cursorTileX();
        int tileOffY = startY - this.cursorTileY();

        if ((this.scrollKeys & 0x2) != 0) {
            tileOffX--;
        }
        if ((this.scrollKeys & 0x8) != 0) {
            tileOffY--;
        }

        if (Math.abs(tileOffX) < 2 && this.panSpeedX > 3) {
            this.panSpeedX = 3;
        }

        if (Math.abs(tileOffY) < 2 && this.panSpeedY > 3) {
            this.panSpeedY = 3;
        }

        if (tileOffX > 0) {
            this.keyState |= 0x2;
        } else if (tileOffX < 0) {
            this.keyState |= 0x1;
        } else {
            this.keyState &= ~3;
        }

        // Above the cursor gives up (4), below gives down (8), level clears both.
        if (tileOffY < 0) {
            this.keyState |= 0x4;
        } else if (tileOffY > 0) {
            this.keyState |= 0x8;
        } else {
            this.keyState &= ~12;
        }

        applyScrollKeys(this.keyState);
        return this.scrollKeys;
    }

    /**
     * Writes one reach value, ignoring off-map tiles.
     */
    private void setDistance(int tileX, int tileY, byte distance) {
        if (inBounds(tileX, tileY)) {
            this.distanceMap[tileX][tileY] = distance;
        }
    }

    /**
     * Enters screen 19 before the thread starts, so the first frame opens the pak; exceptions
     * during start are swallowed.
     */
    public final void start() {
        try {
            changeScreen(19);
            this.gameThread = new Thread(this);
            this.gameThread.start();
            setFullScreenMode(true);
            this.quitFlag = false;
            AppHost.show(this);
        } catch (Exception e) {}
    }

    /**
     * Stops one track, printing any exception.
     */
    private void stopSound(int id) {
        try {
            this.sounds[id].stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // With showMenu, offers the unit's commands and floods the reachable-distance map;
    // without it, clears the distance map around the unit.
    private void selectUnit(Unit unit, boolean showMenu) {
        // The command menu is offered only on the local side's turn and only when the unit has at
        // least one of the four commands.
        if (showMenu && this.currentSide == this.activeSide) {
            boolean canUseMenu = false;
            if (unit.cannotDemolish()) {
                this.commandMenu.setHidden(37, true);
            } else {
                canUseMenu = true;
                this.commandMenu.setHidden(37, false);
            }

            if (unit.cannotBuild()) {
                this.commandMenu.setHidden(36, true);
            } else {
                canUseMenu = true;
                this.commandMenu.setHidden(36, false);
            }

            if (unit.cannotRepair()) {
                this.commandMenu.setHidden(34, true);
            } else {
                canUseMenu = true;
                this.commandMenu.setHidden(34, false);
            }

            if (unit.cannotHeal()) {
                this.commandMenu.setHidden(35, true);
            } else {
                canUseMenu = true;
                this.commandMenu.setHidden(35, false);
            }

            if (canUseMenu) {
                this.selectedUnit = unit;
                this.commandMenu.resetSelection();
                layoutMenu(this.commandMenu);
                changeScreen(20);
            }
        }

        // Start tile from the unit's pixel position.
        int x = toTileX(unit.pixelX);
        int y = toTileY(unit.pixelY);
        // Clearing covers a square of movePoints / 10 tiles each way, so 35 points clear 7 by 7
        // tiles.
        int maxRange = unit.movePoints / 10;

        if (!showMenu) {
            this.distanceMapCleared = true;
            for (int tx = x - maxRange; tx <= x + maxRange; tx++) {
                for (int ty = y - maxRange; ty <= y + maxRange; ty++) {
                    setDistance(tx, ty, (byte) -1);
                }
            }
            return;
        }

        // All pooled nodes are freed, then the start tile seeds the fill with the unit's
        // movesLeft.
        for (int i = this.pathNodes.size() - 1; i >= 0; i--) {
            ((int[]) this.pathNodes.elementAt(i))[2] = 1;
        }

        int[] node = getOrAddNode(this.pathNodes, 3);
        node[0] = x;
        node[1] = y;

        this.distanceMapCleared = false;
        this.distanceMap[x][y] = (byte) unit.movesLeft;

        boolean anyExpanded;
        // Relaxation: each live node offers each neighbour its value minus the step cost, and the
        // neighbour takes it when unreached or lower and the result is not negative. A node that
        // improves nothing is retired; the loop ends after a pass with no change. With movesLeft
        // 30 over category 1 tiles (step cost 10), the next tiles get 20, 10 and 0, and the fourth
        // would get -10 and is refused.
        do {
            anyExpanded = false;
            for (int i = this.pathNodes.size() - 1; i >= 0; i--) {
                int[] t;
                if ((t = (int[]) this.pathNodes.elementAt(i))[2] != 1) {
                    boolean expanded = false;

                    for (int k = Unit.neighbourOffsets.length - 2; k >= 0; k -= 2) {
                        int tx2 = t[0] + Unit.neighbourOffsets[k][0];
                        int ty2 = t[1] + Unit.neighbourOffsets[k][1];
                        if (inBounds(tx2, ty2)) {
                            int costAfter = this.distanceMap[t[0]][t[1]] - moveCost(unit, tx2, ty2);

                            // Steps costing 1000 or more give a negative result, so blocked and
                            // occupied tiles are never entered.
                            if ((this.distanceMap[tx2][ty2] == -1 || this.distanceMap[tx2][ty2] < costAfter)
                                    && costAfter >= 0) {
                                anyExpanded = true;
                                expanded = true;

                                this.distanceMap[tx2][ty2] = (byte) costAfter;

                                int[] neighbor = getOrAddNode(this.pathNodes, 3);
                                neighbor[0] = tx2;
                                neighbor[1] = ty2;
                            }
                        }
                    }

                    if (!expanded) {
                        t[2] = 1;
                    }
                }
            }
        } while (anyExpanded);
    }

    /**
     * Selects by index into units.
     */
    public final void selectUnit(int i, boolean showMenu) {
        selectUnit(this.units[i], showMenu);
    }

    /**
     * Switches to screen 15, which no paint, update or input case handles, so the game stands
     * still until resumeGame puts back the earlier screen.
     */
    public final void pauseGame() {
        this.prevScreen = this.screen;
        System.currentTimeMillis();
        this.screen = 15;
    }

    public final void resumeGame() {
        this.screen = this.prevScreen;
    }

    /**
     * Draws one marker centred on its tile, skipping removed markers and those outside the visible
     * tile window.
     */
    private void drawSquadMarker(Graphics g, Army sideObj, int squadIndex, int tx, int ty, int sw, int sh) {
        if (sideObj.markerRemoved[squadIndex]) {
            return;
        }
        int squadX = sideObj.markerPos[squadIndex][0];
        int squadY = sideObj.markerPos[squadIndex][1];
        if ((squadX < tx) || (squadX >= tx + sw) || (squadY < ty) || (squadY >= ty + sh)) {
            return;
        }
        g.drawImage(this.images[145], tileToPixelX(squadX) - this.scrollX + (this.tileWidth >> 1), tileToPixelY(squadY) - this.scrollY + (this.tileHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Bar above a living unit the viewer's fog does not hide; a negative width means scale by hp,
     * so with 16-pixel tiles hp 5 of maxHp 10 gives 15 * 5 / 10 = 7 pixels.
     */
    private void drawHealthBar(Graphics g, Army sideObj, int unitIndex, int currentWidth) {
        Unit u = this.units[unitIndex];
        if (u.dead || sideObj.fog[u.tileX][u.tileY]) {
            return;
        }
        int barWidth = currentWidth;
        if (barWidth < 0) {
            barWidth = (this.tileWidth - 1) * u.hp / u.maxHp;
        }
        g.fillRect(u.pixelX - this.scrollX + 1, u.pixelY - this.scrollY - 3, barWidth, 3);
    }

    /**
     * Refreshes cursor-dependent state: the unit under the cursor, the cursor style, the key mode
     * in subState and the number of attack targets. subState ends as 3 when targets exist,
     * otherwise 4 when the side has no ready unit after the selected one, otherwise 2.
     */
    public final void updateCursorInfo() {
        int tx = toTileX(this.cursorX);
        int ty = toTileY(this.cursorY);
        int selectedIdx = this.sides[this.currentSide].selected;
        this.selectedUnitIdx = -1;
        this.subState = 2;
        // Only side 0 and 1 units on unfogged tiles count, and the lowest index wins.
        for (int i = 0; i < this.activeUnits; i++) {
            if (this.selectedUnitIdx < 0 && !this.units[i].dead && this.units[i].tileX == tx
                    && this.units[i].tileY == ty && !this.sides[this.activeSide].fog[tx][ty]) {
                this.selectedUnitIdx = i;
                break;
            }
        }

        // With a selection, an enemy under the cursor gives the marker (2) if attackable and the
        // arcs (3) if not, an own unit gives brackets, an empty unreachable tile gives arcs, and
        // an empty reachable tile keeps the previous style.
        if (selectedIdx >= 0) {
            if (this.selectedUnitIdx >= 0) {
                if (this.units[this.selectedUnitIdx].side != this.currentSide) {
                    if (this.units[selectedIdx].canAttack(this.units[this.selectedUnitIdx])) {
                        this.cursorMode = 2;
                    } else {
                        this.cursorMode = 3;
                    }
                } else {
                    this.cursorMode = 1;
                }
            } else if (getDistanceAt(tx, ty) == -1) {
                this.cursorMode = 3;
            }
        } else {
            this.cursorMode = 1;
        }

        if (this.sides[this.currentSide].nextReadyUnit(selectedIdx) < 0) {
            this.subState = 4;
        }
        // Counting goes once round the target ring: with targets at 7 and 3 and the scan starting
        // above 7, it finds 7, then 3, then 7 again and stops with targetCount 2.
        this.targetIdx = findNextTarget(this.targetIdx);
        this.targetCount = 0;
        int idx = this.targetIdx;

        if (this.targetIdx >= 0) {
            do {
                this.targetCount++;
                idx = findNextTarget(idx - 1);
            } while (this.targetIdx != idx);

            this.subState = 3;
        }
    }

    // Floods from the given tile, then drowns units and removes markers now under water.
    public final void floodFrom(int tileX, int tileY) {
        floodTile(tileX, tileY);

        // Every unit on a category 5 tile, dead or alive, is passed to the current side's
        // drownUnit.
        for (int i = 0; i < this.unitCount; i++) {
            if (getTileCategory(this.units[i].tileX, this.units[i].tileY) == 5) {
                this.sides[this.currentSide].drownUnit(this.units[i]);
            }
        }

        // Markers of both sides standing on such tiles are removed.
        for (int i = 0; i < this.sides.length; i++) {
            for (int j = 0; j < 15; j++) {
                if (!this.sides[i].markerRemoved[j]
                        && getTileCategory(this.sides[i].markerPos[j][0], this.sides[i].markerPos[j][1]) == 5) {
                    this.sides[i].markerRemoved[j] = true;
                }
            }
        }
    }
}

/*
 * Runs a game's screens on a 101×80 display: the run loop calls update, paintState and
 * flushGraphics once per frame, and update advances a state machine held in the static byte state.
 * Loading is split into small steps, one per frame, so the progress bar can repaint. Data comes
 * from resources (/config, /proto, /common, one file per stage, /sound.bin, /util.bin). Images are
 * stored in a compact form and rebuilt into PNG bytes before decoding. Nearly all state is static
 * and shared with GameMap, Actor, Unit and Enemy, which state 17 drives, while scores, unlock
 * flags and the sound setting persist in record stores.
 */
import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.MediaException;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost every field is static, so GameMap and the loaders reach this state without a reference to
 * the canvas; a second instance would share and overwrite the same fields.
 */
public class Effects extends GameCanvas implements Runnable {

    /**
     * Screen number that selects both the update branch and the paintState branch: 0 start image,
     * 30 text pages, 1 resource loading, 2 press a key, 3 main menu, 4 level choice, 6 and 8 paged
     * text, 7 score table, 15 stage briefing, 16 stage loading, 17 play, 18 results, 19 name
     * entry, 20 pause menu, 21 final text. States 5 and 9 are only set briefly inside the
     * main-menu handler.
     */
    static byte state;
    /**
     * Frame countdown for timed screens: 20 frames on state 0 and 16 frames per page in state 30.
     */
    static int countdown;
    static Image backgroundImage;
    static Image crosshairImage;
    static Image indicatorImage;
    /**
     * High-score table flattened over every stage of every level, ten entries per stage sorted
     * highest first; a stage's block starts at (stages in all earlier levels + stage index) × 10.
     * scoreNames runs parallel and holds three-letter names.
     */
    static int[] scores;
    static String[] scoreNames;
    /**
     * Cursor shared by several screens and reset on entry to each: main-menu entry 0–5, pause-menu
     * entry 0–4, results page 0 or 1, and letter position 0–2 during name entry.
     */
    static int menuIndex;
    static byte levelIndex;
    static byte stageIndex;
    /**
     * Score-table row the latest result went into, or -1. While it is 0–2, the score screen blinks
     * that row and select continues to the next stage instead of returning to the menu.
     */
    static int scoreSlot = -1;
    /**
     * With unlockedLevel, marks the furthest point the player may pick: unlockedLevel is the
     * highest choosable level and maxStageIndex the last choosable stage inside it. All stages of
     * earlier levels stay open.
     */
    static byte maxStageIndex;
    static byte unlockedLevel;
    /**
     * Always exactly three characters, edited in place; saveScores reads characters 0–2 of every
     * name. Each entry starts from the name typed last time.
     */
    static StringBuffer nameBuffer = new StringBuffer("AAA");
    static boolean levelPassed;
    static boolean gameOver;
    static int frameCounter = 0;
    static boolean paused;
    static int splashPhase = 0;
    static Image sideBarImage;
    static Graphics sideBarGraphics;
    /**
     * Paged text: textLines[textScroll] through textLines[textScroll + linesPerPage − 1] are
     * shown, and scrolling moves by a whole page.
     */
    static String[] textLines;
    static int textScroll;
    static int linesPerPage = 3;
    boolean showCursor;
    boolean showHint;
    int cursorX;
    /**
     * World coordinates of the view's top-left pixel, refreshed from mapInfo[0] and mapInfo[1] on
     * each world paint; every world-space draw subtracts them.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Array from GameMap.getInfo; drawSprites treats each positive slot as a switch for one
     * overlay.
     */
    static int[] mapInfo;
    static int popupHeight = 27;
    /**
     * drawDialog paints its background only while this is set, and then clears it. A screen whose
     * dialog text changes must set it, or the old pixels stay on screen.
     */
    static boolean needRepaint = true;
    static int fpsCounter = 0;
    long lastFpsTime = java.lang.System.currentTimeMillis();
    int fps = 0;
    boolean showDebug = false;
    long freeMemory = 0;
    long peakMemory = 0;
    long totalMemory = Runtime.getRuntime().totalMemory() / 1024;
    static Font fontSmall = Font.getFont(0, 0, 8);
    static Font fontBold = Font.getFont(0, 1, 8);
    static Font fontLarge = Font.getFont(0, 1, 16);
    /**
     * Alternates between 2 and 5 on each drawSprites call and sets how far along the target
     * direction the unit lines start.
     */
    byte animFrame;
    static String[] messageLines = null;
    /**
     * Key sequences for tickTimers. Element 0 of each row holds the index of the next expected
     * entry (starting at 1). The remaining entries are key bits as produced by mapKeyCode. Only
     * completing row 3 changes anything.
     */
    int[][] animTable = {
            {1, 256, 1024, 128, 1024, 1024, 128, 128},
            {1, 2048, 2048, 1024, 4096, 128, 64, 4096},
            {1, 64, 64, 256, 2048, 2048, 1024, 1024},
            {1, 1, 1, 2, 2, 4, 8, 4}
    };
    /**
     * Maps an item id from itemIds to an index into uiStrings. Entries 27 and 28 are the texts
     * used when a count equals 1.
     */
    short[] textIndexTable = {
            62, 63, 64, 65, 66, 67, 69, 70,
            71, 73, 74, 75, 77, 78, 79, 80,
            81, 82, 83, 84, 85, 87, 88, 89,
            100, 116, 117, 105, 106
    };
    /**
     * Five message slots filled by playItemEffect: slot 4 is the centred panel, slots 0–3 are
     * stacked lines at the lower left. A timer starts at 20 plus a duration and drops by one per
     * painted frame.
     */
    static byte[] itemTimers = new byte[5];
    static short[] itemIds = new short[5];
    /**
     * Colour per slot. The stacked lines are drawn in these colours; the centred panel sets slot
     * 4's colour but draws its text white.
     */
    static int[] itemColors = {16711680, 65280, 65280, 16776960, 16777215};
    static boolean itemActive = false;
    /**
     * Tile column and row range currently held in bufferImage. drawMap compares it with the range
     * the camera needs so that only newly exposed strips get redrawn.
     */
    int cachedLeft;
    int cachedRight;
    int cachedTop;
    int cachedBottom;
    static boolean needFullRedraw;
    /**
     * Wrap-around tile cache of bufferWidth × bufferHeight pixels. World pixel (x, y) sits at (x
     * mod bufferWidth, y mod bufferHeight), so scrolling never copies the cache.
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    /**
     * 1 while spriteSheet is flipped horizontally in place. drawTiles flips the sheet only when a
     * tile needs the other orientation, and setFrameImage resets this to 0 for a freshly decoded
     * sheet.
     */
    static byte mirrorState = 0;
    boolean hidden = false;
    private boolean running = true;
    long lastFrameTime;
    static Graphics screenGraphics;
    /**
     * Key bit sets in mapKeyCode values. heldKeys and releasedKeys collect callback events between
     * frames. pollKeys folds them into pressedKeys once per frame, where a bit stays set until a
     * handler consumes it or the key is released.
     */
    static int pressedKeys = 0;
    static int heldKeys = 0;
    static int releasedKeys = 0;
    static int extraKeys = 0;
    static byte headSprite = 0;
    static boolean soundOn = true;
    /**
     * One realised MIDI player per sound in /sound.bin, indexed by sound id. currentSound is the
     * last one started, or -1 once stopped.
     */
    static Player[] players = null;
    static int currentSound = -1;
    /**
     * Level tables filled by loadConfig, one row per level. stageWidths, stageIds and stats hold
     * one value per level; stageCells, levelCounts, stageTexts and unlockFlags hold one value per
     * stage. stageWidths.length serves as the level count, stageIds picks the level title in
     * levelNames, and stageTexts holds each stage's resource path.
     */
    static byte totalStageCount;
    static short[] stageWidths;
    static short[][] stageCells;
    static String[][] stageTexts;
    static byte[][] unlockFlags;
    static short[] stageIds;
    static short[] stats;
    static short[][] levelCounts;
    static String[] uiStrings;
    static String[] levelNames;
    /**
     * Actor templates from /proto. Slots 0–6 give behaviour flags, sprite, animation and four box
     * values; the rest are default parameters that readActor copies into every actor.
     */
    public static short[][] protoTable;
    static Image spriteSheet;
    /**
     * Stage geometry set by loadSequenceStep. tileShift is log2 of tileSize. The buffer sizes are
     * the view size plus two tiles, rounded down to a multiple of the tile size.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static int tileShift;
    public static int tilesPerRow;
    public static int bufferWidth;
    public static int bufferHeight;
    public static byte[] mapTiles;
    /**
     * Left open between calls of the stepped loaders, so each frame continues reading the same
     * file where the previous step stopped.
     */
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    /**
     * Both the percentage on the loading screens and the loaders' position: each range of values
     * selects the next step. loadIndex counts sprites or image sets inside a step that spans many
     * frames.
     */
    public static int loadProgress = 0;
    public static int loadIndex = 0;
    static Image uiImage;
    /**
     * Per image set: imageTable holds the decoded images, mirrorFlags records whether each image
     * is currently flipped horizontally in place, and imageRects holds the sheet rectangle each
     * image covers (for a single-image set, just its size).
     */
    static Image[][] imageTable;
    static byte[][] mirrorFlags;
    static short[][][] imageRects;
    private static String pendingText;
    private static String pendingText2;

    /**
     * Order matters here. loadUtilOffsets must run before any loadUtilImage call and before any
     * text is drawn, because it fills utilOffsets and builds the font PNG in utilData. Any
     * exception from loadConfig is swallowed, which leaves the level and string tables null.
     */
    public Effects() {
        // False leaves key events enabled, so keyPressed, keyRepeated and keyReleased receive
        // input.
        super(false);
        state = 0;
        countdown = 20;
        // A missing store or record yields null and sound defaults to on; otherwise byte value 1
        // means on.
        byte[] soundSetting = loadRecord("SOUND", 1);
        if (soundSetting == null) {
            soundOn = true;
        } else {
            soundOn = soundSetting[0] == 1;
        }
        loadUtilOffsets();
        indicatorImage = loadUtilImage((byte) 5);
        loadSounds();
        noop(state);
        backgroundImage = loadUtilImage((byte) 0);
        try {
            loadConfig();
        } catch (Exception e) {
        }
    }

    /**
     * Two-page results dialog chosen by menuIndex. drawDialog repaints the frame only when
     * needRepaint is set, while the rows are redrawn every frame over it. Labels are left-aligned
     * at x 10 (anchor 20), and values are right-aligned at x 91 (anchor 24) from GameMap.stats.
     */
    public void paintResults(Graphics g) {
        if (-1 == clipRect(g, 0, 0, 101, 80)) return;
        drawDialog(g, uiStrings[29], false);
        g.setColor(16777215);
        if (menuIndex == 0) {
            g.setColor(16777215);
            g.drawLine(10, 42, 90, 42);
            drawText(g, uiStrings[30], 10, 21, 10600692, 20, 101);
            // Formats stats[1] seconds as m:ss with the seconds padded to two digits: 125 gives
            // "2:" plus "05", so "2:05"; 754 gives "12:34".
            String minutePrefix = new StringBuffer().append(GameMap.stats[1] / 60).append(":").toString();
            int seconds = GameMap.stats[1] % 60;
            String timeDisplay;
            if (seconds < 10) {
                String padded = new StringBuffer().append(minutePrefix).append(0).toString();
                timeDisplay = new StringBuffer().append(padded).append(seconds).toString();
            } else {
                timeDisplay = new StringBuffer().append(minutePrefix).append(seconds).toString();
            }
            drawText(g, timeDisplay, 91, 22, 10600692, 24, 101);
            drawText(g, uiStrings[31], 10, 34, 10600692, 20, 101);
            drawText(g, new StringBuffer().append("").append(GameMap.stats[2]).toString(), 91, 35, 10600692, 24, 101);
            drawText(g, uiStrings[33], 10, 48, 14011600, 20, 101);
            drawText(g, uiStrings[34], 10, 56, 14011600, 20, 101);
            drawText(g, uiStrings[35], 10, 64, 14011600, 20, 101);
            // The first detail row shows stats[2] minus stats[3] and stats[4]; for example, 10, 3
            // and 2 show 5.
            drawText(g, new StringBuffer().append("").append(GameMap.stats[2] - GameMap.stats[3] - GameMap.stats[4]).toString(), 91, 48, 12632256, 24, 101);
            drawText(g, new StringBuffer().append("").append(GameMap.stats[3]).toString(), 91, 56, 12632256, 24, 101);
            drawText(g, new StringBuffer().append("").append(GameMap.stats[4]).toString(), 91, 64, 12632256, 24, 101);
        } else {
            drawText(g, uiStrings[77], 10, 21, 10600692, 20, 101);
            drawText(g, new StringBuffer().append("").append(GameMap.stats[8]).toString(), 91, 22, 10600692, 24, 101);
            drawText(g, uiStrings[32], 10, 33, 10600692, 20, 101);
            if (-1 == clipRect(g, 0, 0, 101, 80)) return;
            g.setColor(16777215);
            g.drawLine(10, 41, 90, 41);
            drawText(g, uiStrings[36], 10, 44, 12632256, 20, 101);
            drawText(g, new StringBuffer().append("").append(GameMap.stats[9]).toString(), 91, 44, 12632256, 24, 101);
            drawText(g, uiStrings[37], 10, 52, 12632256, 20, 101);
            drawText(g, new StringBuffer().append("").append(GameMap.stats[10]).toString(), 91, 52, 12632256, 24, 101);
            drawText(g, uiStrings[91], 10, 62, 16764763, 20, 101);
            drawText(g, new StringBuffer().append("").append(GameMap.stats[0]).toString(), 93, 63, 16764763, 24, 101);
        }
    }

    /**
     * Tears down the running stage: clears GameMap and drops the sprite sheet, tile cache and tile
     * map so they can be collected, then chooses the next screen. A win goes to results (18), or
     * to the final text (21) after the last stage of the last level. firstDeath goes straight to
     * stage loading (16). Anything else returns to the main menu with the menu background
     * reloaded.
     */
    public static void endLevel(boolean won, boolean firstDeath) {
        levelPassed = won;
        gameOver = firstDeath;
        GameMap.clear();
        GameMap.setInfo(0, 2);
        spriteSheet = null;
        bufferImage = null;
        bufferGraphics = null;
        mapTiles = null;
        GameMap.setInfo(0, 2);
        if (won) {
            // reloadUiImages(false) keeps only backgroundImage, which the menu and results screens
            // need.
            reloadUiImages(false);
            GameMap.levelComplete();
            menuIndex = 0;
            // The last stage is detected through stageCells for the stage count of the level and
            // stageWidths.length for the number of levels.
            if (stageIndex == stageCells[levelIndex].length - 1 && levelIndex == stageWidths.length - 1) {
                state = 21;
                needRepaint = true;
                messageLines = splitString(uiStrings[123], "#");
            } else {
                state = 18;
                needRepaint = true;
            }
        } else if (firstDeath) {
            // levelIndex and stageIndex are untouched, so the same stage loads again; loadProgress
            // is already back at 0 from the previous load.
            state = 16;
            needRepaint = true;
            linesPerPage = 3;
        } else {
            reloadUiImages(false);
            menuIndex = 0;
            state = 3;
        }
        noop(state);
    }

    /**
     * Opens the briefing for the current levelIndex and stageIndex. The level text from levelNames
     * is split on '#' into pages of three lines.
     */
    static void startLevel() {
        state = 15;
        textScroll = 0;
        linesPerPage = 3;
        needRepaint = true;
        textLines = splitString(levelNames[stageIds[levelIndex]], "#");
    }

    /**
     * One logic tick per frame: poll keys, then run the branch for state. Handlers use
     * isKeyPressed(mask, true), which clears the bits it matches, so one press acts once.
     * Exceptions are printed and swallowed, so a failing branch is simply tried again on the next
     * frame.
     */
    public void update() {
        // Wraps at 10000. Blink effects test bit 2 of this counter, and the wrap keeps it from
        // overflowing.
        if (++frameCounter > 10000) {
            frameCounter = 0;
        }
        try {
            pollKeys();
            switch (state) {
                case 0:
                    // Holds for 20 frames or until select. 393728 is the union of the bits
                    // mapKeyCode gives key codes 53, -4 and -5, and it is used as select on every
                    // screen.
                    if (--countdown > 0 && !isKeyPressed(393728, true)) break;
                    countdown = 16;
                    // Switches to two text pages, each split on '^' into centred lines and shown
                    // for 16 frames.
                    messageLines = splitString("(c) 2004 Acmesoft. All^Rights Reserved.^Acmesoft and the^Acmesoft logo are^trademarks of Acmesoft^in the US and/or other^countries. Under license^by Bluefield Media Group.", "^");
                    splashPhase = 0;
                    state = 30;
                    break;
                case 1:
                    // Performs one loading step per frame, so the progress bar repaints between
                    // steps.
                    loadResourceStep();
                    if (loadProgress == 100) {
                        loadProgress = 0;
                        // After loading, each sprite's cell data is rewritten in place relative to
                        // its image set's sub-images. The rewrite cannot be undone, so it must run
                        // only once per load.
                        for (int i = 0; i < Actor.cellData.length; i++) {
                            if (Actor.cellData[i] != null) {
                                packSpriteData(Actor.tileIndex[i], Actor.cellData[i]);
                            }
                        }
                        loadProgress = 0;
                        state = 2;
                        playSound((byte) 2, 1);
                        noop(state);
                    }
                    break;
                case 2:
                    // Any key at all leaves the prompt.
                    if (consumeKeys()) {
                        paused = false;
                        menuIndex = 0;
                        state = 3;
                        noop(state);
                    }
                    break;
                case 3:
                    // While paused, the main menu shows the exit box: key code -1 (bit 65536)
                    // cancels, and select stops the run loop, which then destroys the app.
                    if (paused) {
                        if (isKeyPressed(65536, true)) {
                            paused = false;
                        } else if (isKeyPressed(393728, true)) {
                            running = false;
                        }
                        break;
                    }
                    // Feeds this frame's key bits to the sequence detector before the handlers
                    // below consume any of them.
                    tickTimers(pressedKeys);
                    if (isKeyPressed(393728, true)) {
                        // Entry n maps to state 4 + n. States 5 and 9 are handled here and fall
                        // back to 3: 5 toggles, saves and stops sound; 9 opens the exit box.
                        // Example: menuIndex 4 gives state 8, which fills textLines from
                        // readVersionName.
                        state = (byte) (3 + menuIndex + 1);
                        countdown = 0;
                        if (state == 5) {
                            soundOn = !soundOn;
                            saveSoundSetting(soundOn);
                            stopSound();
                            state = 3;
                        } else if (state == 9) {
                            paused = true;
                            state = 3;
                        } else if (state == 4) {
                            levelIndex = 0;
                        } else if (state == 8) {
                            textScroll = 0;
                            linesPerPage = 6;
                            String version = readVersionName();
                            needRepaint = true;
                            textLines = splitString(version, "#");
                        } else if (state == 6) {
                            textScroll = 0;
                            linesPerPage = 6;
                            needRepaint = true;
                            textLines = splitString(uiStrings[122], "#");
                        } else if (state == 7) {
                            levelIndex = 0;
                            scoreSlot = -1;
                            needRepaint = true;
                        }
                        playSound((byte) 9, 1);
                        noop(state);
                    } else if (isKeyPressed(260, true) || isKeyPressed(65, true)) {
                        playSound((byte) 8, 1);
                        if (--menuIndex < 0) {
                            menuIndex = 5;
                        }
                    } else if (isKeyPressed(1032, true) || isKeyPressed(4098, true)) {
                        playSound((byte) 8, 1);
                        if (++menuIndex > 5) {
                            menuIndex = 0;
                        }
                    }
                    // Drops every bit not consumed above, so an unhandled key does not carry into
                    // the next frame.
                    pressedKeys = 0;
                    break;
                case 4:
                    if (isKeyPressed(393728, true)) {
                        noop(state);
                        stageIndex = 0;
                        startLevel();
                        textScroll = 0;
                        playSound((byte) 9, 1);
                    } else if (isKeyPressed(65536, true)) {
                        menuIndex = 0;
                        state = 3;
                        noop(state);
                        playSound((byte) 9, 1);
                    } else if (isKeyPressed(260, true) || isKeyPressed(65, true)) {
                        // Wrapping below 0 lands on the highest choosable level: unlockedLevel
                        // capped at the last level index. Example: unlockedLevel 2 with 5 levels
                        // gives 2.
                        if (--levelIndex < 0) {
                            levelIndex = unlockedLevel < stageIds.length - 1 ? unlockedLevel : (byte) (stageIds.length - 1);
                        }
                        playSound((byte) 8, 1);
                    } else if (isKeyPressed(1032, true) || isKeyPressed(4098, true)) {
                        // Steps right until the unlocked level or the last level, then wraps to 0.
                        if (levelIndex != unlockedLevel && levelIndex < stageIds.length - 1) {
                            levelIndex++;
                        } else {
                            levelIndex = 0;
                        }
                        playSound((byte) 8, 1);
                    }
                    break;
                case 6:
                case 8:
                    if (isKeyPressed(393728, true)) {
                        state = 3;
                        noop(state);
                        playSound((byte) 9, 1);
                    } else if (isKeyPressed(65, true)) {
                        if (textScroll > 0) {
                            textScroll -= linesPerPage;
                            needRepaint = true;
                        }
                        playSound((byte) 8, 1);
                    } else if (isKeyPressed(4098, true)) {
                        if (textScroll + linesPerPage < textLines.length) {
                            textScroll += linesPerPage;
                            needRepaint = true;
                        }
                        playSound((byte) 8, 1);
                    }
                    break;
                case 7:
                    // With no fresh entry (scoreSlot < 0), left and right browse every stage of
                    // every level, crossing level boundaries and wrapping at both ends. After a
                    // name entry, select continues the campaign through advanceStage.
                    if (scoreSlot < 0) {
                        if (isKeyPressed(393728, true)) {
                            state = 3;
                            noop(state);
                            playSound((byte) 9, 1);
                        } else if (isKeyPressed(260, true)) {
                            if (stageIndex > 0) {
                                stageIndex--;
                            } else if (levelIndex > 0) {
                                levelIndex--;
                                stageIndex = (byte) (stageCells[levelIndex].length - 1);
                            } else {
                                levelIndex = (byte) (stageWidths.length - 1);
                                stageIndex = (byte) (stageCells[levelIndex].length - 1);
                            }
                            needRepaint = true;
                            playSound((byte) 8, 1);
                        } else if (isKeyPressed(1032, true)) {
                            if (stageIndex < stageCells[levelIndex].length - 1) {
                                stageIndex++;
                            } else if (levelIndex < stageWidths.length - 1) {
                                levelIndex++;
                                stageIndex = 0;
                            } else {
                                levelIndex = 0;
                                stageIndex = 0;
                            }
                            needRepaint = true;
                            playSound((byte) 8, 1);
                        }
                    } else if (isKeyPressed(393728, true)) {
                        advanceStage();
                        playSound((byte) 9, 1);
                    }
                    break;
                case 15:
                    // Select starts loading this stage. resourceName takes the stage path from
                    // stageTexts, and gameOver is cleared so loadSequenceStep hands false to
                    // GameMap.init.
                    if (isKeyPressed(393728, true)) {
                        state = 16;
                        needRepaint = true;
                        linesPerPage = 3;
                        countdown = 0;
                        gameOver = false;
                        stopSound();
                        resourceName = new String(stageTexts[levelIndex][stageIndex]);
                        System.gc();
                        noop(state);
                    } else if (isKeyPressed(65536, true)) {
                        state = 4;
                        noop(state);
                        playSound((byte) 9, 1);
                        levelIndex = 0;
                    } else if (isKeyPressed(260, true)) {
                        // In the furthest unlocked level, choice stops at maxStageIndex; other
                        // levels offer every stage. Example: at stage 0 of the unlocked level with
                        // maxStageIndex 2, left wraps to 2.
                        if (--stageIndex < 0) {
                            if (levelIndex == unlockedLevel) {
                                stageIndex = maxStageIndex;
                            } else {
                                stageIndex = (byte) (levelCounts[levelIndex].length - 1);
                            }
                        }
                        needRepaint = true;
                        playSound((byte) 8, 1);
                    } else if (isKeyPressed(1032, true)) {
                        if (levelIndex == unlockedLevel) {
                            if (++stageIndex > maxStageIndex) {
                                stageIndex = 0;
                            }
                        } else {
                            if (++stageIndex <= levelCounts[levelIndex].length - 1) {
                            } else {
                                stageIndex = 0;
                            }
                        }
                        needRepaint = true;
                        playSound((byte) 8, 1);
                    } else if (isKeyPressed(65, true)) {
                        if (textScroll > 0) {
                            textScroll -= linesPerPage;
                            needRepaint = true;
                        }
                        playSound((byte) 8, 1);
                    } else if (isKeyPressed(4098, true)) {
                        if (textScroll + linesPerPage < textLines.length) {
                            textScroll += linesPerPage;
                            needRepaint = true;
                        }
                        playSound((byte) 8, 1);
                    }
                    break;
                case 16:
                    // One step per frame, as in state 1. When loading completes, the message slots
                    // are reset, GameMap gets a first update, and needFullRedraw forces the tile
                    // cache to be rebuilt before play starts.
                    loadSequenceStep(levelIndex, stageIndex, gameOver);
                    if (loadProgress == 100) {
                        loadProgress = 0;
                        itemActive = false;
                        for (int i = 0; i < 5; i++) {
                            itemTimers[i] = 0;
                        }
                        GameMap.update();
                        needFullRedraw = true;
                        state = 17;
                        noop(state);
                    }
                    break;
                case 17:
                    GameMap.update();
                    // Key code -4 (bit 131072) opens the pause menu. Its message lines come from
                    // the level name indexed by params[10] of GameMap.levelActor.
                    if (isKeyPressed(131072, true)) {
                        state = 20;
                        menuIndex = 0;
                        paused = false;
                        messageLines = splitString(levelNames[GameMap.levelActor.params[10]], "#");
                        GameMap.setInfo(0, 2);
                        noop(state);
                    }
                    break;
                case 18:
                    // The first select flips the results to page 1, and the second files the
                    // score. Only places 0–2 lead to name entry; lower places, or a score below
                    // all ten, go straight to the next stage.
                    if (isKeyPressed(393728, true)) {
                        if (menuIndex == 0) {
                            needRepaint = true;
                            menuIndex = 1;
                        } else {
                            scoreSlot = insertScore(GameMap.stats[0], levelIndex, stageIndex);
                            if (scoreSlot < 0 || scoreSlot > 2) {
                                advanceStage();
                            } else {
                                state = 19;
                                needRepaint = true;
                                menuIndex = 0;
                            }
                        }
                        noop(state);
                    }
                    break;
                case 19:
                    if (isKeyPressed(393728, true)) {
                        setScoreName(levelIndex, stageIndex, scoreSlot, nameBuffer.toString());
                        saveScores();
                        state = 7;
                        needRepaint = true;
                        menuIndex = 0;
                        noop(state);
                    } else if (isKeyPressed(260, true)) {
                        if (menuIndex > 0) {
                            needRepaint = true;
                            menuIndex--;
                        }
                    } else if (isKeyPressed(1032, true)) {
                        if (menuIndex < 2) {
                            needRepaint = true;
                            menuIndex++;
                        }
                    } else if (isKeyPressed(65, true)) {
                        // Up steps the letter back, wrapping 'A' to 'Z'; down steps it forward,
                        // wrapping 'Z' to 'A'.
                        char oldChar = nameBuffer.charAt(menuIndex);
                        char newChar = (char) (oldChar - 1);
                        if (newChar < 'A') {
                            newChar = 'Z';
                        }
                        needRepaint = true;
                        nameBuffer.setCharAt(menuIndex, newChar);
                    } else if (isKeyPressed(4098, true)) {
                        char oldChar = nameBuffer.charAt(menuIndex);
                        char newChar = (char) (oldChar + 1);
                        if (newChar > 'Z') {
                            newChar = 'A';
                        }
                        needRepaint = true;
                        nameBuffer.setCharAt(menuIndex, newChar);
                    }
                    break;
                case 20:
                    if (paused) {
                        if (isKeyPressed(65536, true)) {
                            paused = false;
                        } else if (isKeyPressed(393728, true)) {
                            running = false;
                        }
                        break;
                    }
                    tickTimers(pressedKeys);
                    if (isKeyPressed(393728, true)) {
                        // Entry 0 resumes play. Entry 1 restarts the same stage through
                        // endLevel(false, true). Entry 2 quits to the main menu. Entry 3 toggles
                        // and saves sound. Entry 4 opens the exit box.
                        switch (menuIndex) {
                            case 0:
                                state = 17;
                                GameMap.setInfo(1, 7);
                                break;
                            case 1:
                                GameMap.focusUnit(null, 0);
                                endLevel(false, true);
                                break;
                            case 2:
                                GameMap.focusUnit(null, 0);
                                endLevel(false, false);
                                menuIndex = 0;
                                state = 3;
                                break;
                            case 3:
                                soundOn = !soundOn;
                                saveSoundSetting(soundOn);
                                break;
                            case 4:
                                paused = true;
                                break;
                        }
                        playSound((byte) 9, 1);
                        noop(state);
                    } else if (isKeyPressed(65536, true)) {
                        playSound((byte) 9, 1);
                        state = 17;
                        GameMap.setInfo(1, 7);
                        noop(state);
                    } else if (isKeyPressed(260, true) || isKeyPressed(65, true)) {
                        if (--menuIndex < 0) {
                            menuIndex = 4;
                        }
                        playSound((byte) 8, 1);
                    } else if (isKeyPressed(1032, true) || isKeyPressed(4098, true)) {
                        if (++menuIndex > 4) {
                            menuIndex = 0;
                        }
                        playSound((byte) 8, 1);
                    }
                    pressedKeys = 0;
                    break;
                case 21:
                    if (isKeyPressed(393728, true)) {
                        // The final text leads on to the results of the last stage.
                        textLines = splitString(uiStrings[123], "#");
                        needRepaint = true;
                        state = 18;
                    }
                    break;
                case 30:
                    // After the second page, endLevel(false, false) loads the menu background; its
                    // switch to state 3 is then replaced by state 1 to begin loading.
                    if (--countdown <= 0) {
                        if (splashPhase == 1) {
                            countdown = 0;
                            endLevel(false, false);
                            state = 1;
                            java.lang.System.gc();
                        } else {
                            countdown = 16;
                            splashPhase = 1;
                            messageLines = splitString("Rainbow Six is a^trademark of Grey^Harbor Studios^Inc. in the US and/or^other countries. Grey^Harbor Studios^Inc. is a Bluefield^Media Group company.", "^");
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            java.lang.System.out.println(new StringBuffer().append("Exception:").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * Draws into the 10×80 side-bar image, not the screen; drawSprites copies the bar out while
     * mapInfo[7] is positive. Slots are 13 px apart from y 28. Type 0 redraws the whole strip.
     * Type 3 draws a slot's background and then falls through into type 1's gauge. Type 2 draws a
     * small arrow.
     */
    public static void drawArrow(int type, int index, int charges) {
        switch (type) {
            case 0:
                sideBarGraphics.setClip(0, 0, 10, 80);
                sideBarGraphics.drawImage(uiImage, 0, 0, 20);
                break;
            case 3:
                sideBarGraphics.setClip(0, 28 + index * 13, 10, 13);
                sideBarGraphics.drawImage(uiImage, -10, 28 + index * 13 - 50, 20);
                sideBarGraphics.setClip(2, 29 + index * 13, 3, 7);
                sideBarGraphics.drawImage(uiImage, -11, 29 + index * 13 - index * 7, 20);
            case 1:
                sideBarGraphics.setClip(6, 28 + 13 * index, 3, 10);
                sideBarGraphics.drawImage(uiImage, 0, 0, 20);
                int barY = 29 + 13 * index;
                // charges packs a value in its upper 16 bits and four times a segment size in its
                // low byte, and fillCount rounds value / size up. Example: value 10 with low byte
                // 20 gives size 5 and (10 + 5 − 1) / 5 = 2 segments of 2 px. The low byte must be
                // at least 4 so the size is not 0.
                int barH = (charges & 255) >> 2;
                int bars = (charges >> 16) + barH - 1;
                int fillCount = bars / barH;
                for (int i = 0; i < fillCount; i++) {
                    sideBarGraphics.setClip(6, barY, 3, 2);
                    // With fewer than 3 segments, the pixels come from row 30 of uiImage;
                    // otherwise from row 28.
                    if (fillCount < 3) {
                        sideBarGraphics.drawImage(uiImage, -7, barY - 30, 20);
                    } else {
                        sideBarGraphics.drawImage(uiImage, -7, barY - 28, 20);
                    }
                    barY += 2;
                }
                break;
            case 2:
                int arrowY;
                // Index 2 uses the arrow at y 6, any other index the one at y 18. charges selects
                // a 5-px frame further down the sheet.
                if (index == 2) {
                    arrowY = 6;
                } else {
                    arrowY = 18;
                }
                sideBarGraphics.setClip(3, arrowY, 3, 5);
                sideBarGraphics.drawImage(uiImage, -7, arrowY - 5 * charges, 20);
                break;
        }
        GameMap.setInfo(1, 7);
    }

    /**
     * Draws a 5-px-wide arrowhead centred on (x, y), pointing up (0), right (1), down (2) or left
     * (3); any other direction draws nothing. The clip is first reset to the whole screen.
     */
    public void drawTriangle(Graphics g, int x, int y, int direction, int color) {
        if (-1 == clipRect(g, 0, 0, 101, 80)) return;
        g.setColor(color);
        switch (direction) {
            case 0:
                g.drawLine(x, y - 2, x, y - 2);
                g.drawLine(x - 1, y - 1, x + 1, y - 1);
                g.drawLine(x - 2, y, x + 2, y);
                break;
            case 1:
                g.drawLine(x, y - 2, x, y + 2);
                g.drawLine(x + 1, y - 1, x + 1, y + 1);
                g.drawLine(x + 2, y, x + 2, y);
                break;
            case 2:
                g.drawLine(x, y + 2, x, y + 2);
                g.drawLine(x - 1, y + 1, x + 1, y + 1);
                g.drawLine(x - 2, y, x + 2, y);
                break;
            case 3:
                g.drawLine(x, y - 2, x, y + 2);
                g.drawLine(x - 1, y - 1, x - 1, y + 1);
                g.drawLine(x - 2, y, x - 2, y);
                break;
        }
    }

    /**
     * Draws one page of textLines, 7 px per line from startY + 5, with scroll arrows at the top
     * and bottom when more text lies in that direction. The value passed as color reaches
     * drawText's flags parameter, so 17 centres each line on x and 20 left-aligns it.
     */
    void drawDialogLines(Graphics g, int x, int startY, int charSpacing, int lineHeight, int color, boolean drawArrows) {
        g.setColor(16777215);
        int upperArrowY = startY;
        int lowerArrowY = startY + lineHeight - 2;
        if (-1 == clipRect(g, 0, 0, 101, 80)) return;
        if (drawArrows) {
            if (textScroll != 0) {
                drawTriangle(g, 50, upperArrowY, 0, 16777215);
            }
            if (textScroll + linesPerPage < textLines.length) {
                drawTriangle(g, 50, lowerArrowY, 2, 16777215);
            }
        }
        for (int line = 0; line < linesPerPage && textScroll + line < textLines.length; line++) {
            drawText(g, textLines[textScroll + line], x, startY + 5 + line * 7, 16777215, color, 101);
        }
    }

    /**
     * Draws the current state, then two optional overlays: a red down-arrow at (cursorX, 75) and
     * indicatorImage at the lower left. Each case may change showCursor and showHint, which start
     * as cursor on and hint off. Several cases return early when clipRect rejects the screen.
     */
    public synchronized void paintState(Graphics g) {
        if (-1 == clipRect(g, 0, 0, 101, 80)) return;
        cursorX = 96;
        showCursor = true;
        showHint = false;
        switch (state) {
            case 0:
                fillScreen(g, 0, false);
                g.drawImage(backgroundImage, 50, 40, 3);
                showCursor = false;
                break;
            case 1:
                g.drawImage(backgroundImage, 0, 0, 20);
                g.setColor(16711680);
                g.drawRect(10, 58, 80, 10);
                // Fill width is loadProgress · 3 / 5 − 2, so 100 gives 58 px ending at x 90; at 0
                // the width is −2 and nothing is filled.
                g.fillRect(32, 61, loadProgress * 3 / 5 - 2, 5);
                g.setFont(fontSmall);
                g.drawString(new StringBuffer().append(loadProgress).append("%").toString(), 12, 60, 20);
                showCursor = false;
                break;
            case 2:
                g.drawImage(backgroundImage, 0, 0, 20);
                // The prompt blinks: it is drawn only on frames where bit 2 of frameCounter is
                // clear, so four frames on and four off.
                if ((frameCounter & 4) != 0) break;
                g.setColor(16777215);
                g.setFont(fontSmall);
                if (uiStrings[23] != null) {
                    drawText(g, uiStrings[23], 50, 61, 16777215, 17, 101);
                }
                break;
            case 3:
                g.drawImage(backgroundImage, 0, 0, 20);
                g.setColor(16777215);
                String menuLabel = uiStrings[menuIndex + 12];
                // Entry 1 maps to state 5, the sound toggle, so its label gets the on or off
                // suffix.
                if (menuIndex + 3 + 1 == 5) {
                    if (soundOn) {
                        menuLabel = new StringBuffer().append(menuLabel).append(uiStrings[24]).toString();
                    } else {
                        menuLabel = new StringBuffer().append(menuLabel).append(uiStrings[25]).toString();
                    }
                }
                // The side arrows sit 40 px either side of centre and move out by 2 px whenever
                // bit 2 of frameCounter is set, which makes them pulse.
                drawTriangle(g, 50 - (80 + (frameCounter & 4)) / 2, 62, 3, 16777215);
                drawTriangle(g, 50 + (80 + (frameCounter & 4)) / 2, 62, 1, 16777215);
                g.setFont(fontBold);
                g.drawString(menuLabel, 50, 59, 17);
                if (paused) {
                    drawHintBox(g);
                    showHint = false;
                    showCursor = false;
                }
                break;
            case 4:
                g.drawImage(backgroundImage, 0, 0, 20);
                showHint = true;
                g.setColor(16777215);
                g.setFont(fontBold);
                g.drawString(levelNames[stageIds[levelIndex]], 50, 59, 17);
                drawTriangle(g, 50 - (80 + (frameCounter & 4)) / 2, 62, 3, 16777215);
                drawTriangle(g, 50 + (80 + (frameCounter & 4)) / 2, 62, 1, 16777215);
                break;
            case 6:
                linesPerPage = 6;
                drawDialog(g, uiStrings[14], false);
                drawDialogLines(g, 50, 20, 100, 50, 17, true);
                break;
            case 7:
                drawDialog(g, uiStrings[15], false);
                // Flattens level and stage into one stage number. Example: level 1 stage 2, when
                // level 0 has 4 stages, gives 6, so rows come from entries 60–62.
                int stageFlat = stageIndex;
                for (int li = 0; li < levelIndex; li++) {
                    stageFlat += stageCells[li].length;
                }
                int scoreOffset = stageFlat * 10;
                int yPos = 40;
                for (int row = 0; row < 3; row++) {
                    int rowColor;
                    // A freshly entered row blinks in a different colour every four frames.
                    if (scoreSlot == row && (frameCounter & 4) == 0) {
                        rowColor = 6514282;
                    } else {
                        rowColor = 16777215;
                    }
                    drawText(g, new StringBuffer().append(row + 1).append("").toString(), 15, yPos, rowColor, 20, 101);
                    drawText(g, scoreNames[row + scoreOffset], 40, yPos, rowColor, 20, 101);
                    drawText(g, new StringBuffer().append(scores[row + scoreOffset]).append("").toString(), 70, yPos, rowColor, 20, 101);
                    yPos += 10;
                }
                g.setColor(-1);
                if (scoreSlot < 0) {
                    drawTriangle(g, 14, 25, 3, 16777215);
                    drawTriangle(g, 87, 25, 1, 16777215);
                }
                drawText(g, levelNames[stageIds[levelIndex]], 50, 18, 16777215, 17, 101);
                drawText(g, new StringBuffer().append(uiStrings[26]).append(" ").append(stageIndex + 1).toString(), 50, 28, 16777215, 17, 101);
                break;
            case 8:
                linesPerPage = 6;
                drawDialog(g, uiStrings[16], false);
                drawDialogLines(g, 50, 20, 100, 50, 17, true);
                break;
            case 15:
                showHint = true;
                // True for 5 of every 8 frames (frameCounter & 7 from 0 to 4), so the dialog
                // background keeps being repainted under the moving arrows.
                if ((frameCounter & 7) == 4 || (frameCounter & 4) == 0) {
                    needRepaint = true;
                }
                drawDialog(g, levelNames[stageIds[levelIndex]], true);
                g.setColor(16777215);
                g.setFont(fontSmall);
                linesPerPage = 3;
                drawDialogLines(g, 10, 20, 100, 30, 20, true);
                if (-1 == clipRect(g, 0, 0, 101, 80)) return;
                // (15 − font height) / 2 centres the stage line inside the 15-px strip below y 61.
                g.drawString(new StringBuffer().append(uiStrings[26]).append(" ").append(stageIndex + 1).toString(), 50, 61 + (15 - fontSmall.getHeight()) / 2, 17);
                drawTriangle(g, 50 - (70 + (frameCounter & 4)) / 2, 65 + (15 - fontSmall.getHeight()) / 2, 3, 16777215);
                drawTriangle(g, 50 + (70 + (frameCounter & 4)) / 2, 65 + (15 - fontSmall.getHeight()) / 2, 1, 16777215);
                break;
            case 16:
                needRepaint = true;
                showCursor = false;
                drawDialog(g, levelNames[stageIds[levelIndex]], true);
                g.setColor(16777215);
                g.setFont(fontSmall);
                linesPerPage = 3;
                drawDialogLines(g, 10, 20, 100, 30, 20, true);
                if (-1 == clipRect(g, 0, 0, 101, 80)) return;
                g.setColor(6783386);
                g.drawRect(10, 63, 81, 10);
                g.fillRect(32, 66, loadProgress * 3 / 5 - 2, 5);
                g.setFont(fontSmall);
                g.drawString(new StringBuffer().append(loadProgress).append("%").toString(), 12, 65, 20);
                break;
            case 17:
                cursorX = 86;
                paintWorld(g);
                drawDebugInfo(g);
                break;
            case 18:
                paintResults(g);
                break;
            case 19:
                drawDialog(g, uiStrings[92], false);
                drawText(g, uiStrings[93], 50, 20, 8947848, 17, 101);
                drawText(g, new StringBuffer().append(uiStrings[94]).append(" ").append(scoreSlot + 1).toString(), 52, 32, 8947848, 17, 101);
                drawText(g, new StringBuffer().append(uiStrings[95]).append(": ").toString(), 50, 46, 8947848, 17, 101);
                g.setFont(fontBold);
                g.setColor(8947848);
                if (-1 == clipRect(g, 0, 0, 101, 80)) return;
                g.drawString(nameBuffer.toString(), 50, 60, 17);
                g.setColor(16777215);
                int underlineY = 60 + fontBold.getHeight();
                // Subtraction binds before the shift, so this is (101 − text width) / 2, the left
                // edge of the centred name. The widths of the letters before menuIndex are then
                // added to reach the selected one.
                int startX = 101 - fontBold.stringWidth(nameBuffer.toString()) >> 1;
                for (int ch = 0; ch < menuIndex; ch++) {
                    startX += fontBold.charWidth(nameBuffer.charAt(ch));
                }
                g.drawLine(startX, underlineY, startX + fontBold.charWidth(nameBuffer.charAt(menuIndex)), underlineY);
                break;
            case 20:
                paintWorld(g);
                showHint = true;
                if (-1 == clipRect(g, 0, 0, 101, 80)) return;
                // Pause labels start at uiStrings[18]. Entry 3 is the sound toggle and gets the on
                // or off suffix.
                String pauseMenuLabel = uiStrings[menuIndex + 18];
                if (menuIndex == 3) {
                    if (soundOn) {
                        pauseMenuLabel = new StringBuffer().append(pauseMenuLabel).append(uiStrings[24]).toString();
                    } else {
                        pauseMenuLabel = new StringBuffer().append(pauseMenuLabel).append(uiStrings[25]).toString();
                    }
                }
                g.setFont(fontBold);
                fillPanel(g, 0, 32, 101, 16);
                drawTriangle(g, 50 - (80 + (frameCounter & 4)) / 2, 40, 3, 16777215);
                drawTriangle(g, 50 + (80 + (frameCounter & 4)) / 2, 40, 1, 16777215);
                g.drawString(pauseMenuLabel, 50, 41 - (g.getFont().getHeight() >> 1), 17);
                if (paused) {
                    drawHintBox(g);
                    showHint = false;
                    showCursor = false;
                }
                int panelHeight = 22;
                if (messageLines.length > 2) {
                    panelHeight = 26;
                }
                drawTitleBar(g, panelHeight);
                // Spreads the lines evenly in the bottom panel. Two lines in a 22-px panel give
                // (22 − 2 − 10) / 3 = 3, so text starts at y 63 and the second line at y 71.
                int lineSpacing = (panelHeight - 2 - 5 * messageLines.length) / (messageLines.length + 1);
                int textY = 80 - panelHeight + 2 + lineSpacing;
                for (int ln = 0; ln < messageLines.length; ln++) {
                    drawText(g, messageLines[ln], 50, textY, 16777215, 17, 101);
                    textY += lineSpacing + 5;
                }
                break;
            case 21:
                drawDialog(g, uiStrings[93], false);
                // Re-split on every paint, so textLines always holds the final text here.
                textLines = splitString(uiStrings[123], "#");
                linesPerPage = 6;
                drawDialogLines(g, 50, 20, 100, 60, 17, false);
                break;
            case 30:
                g.setColor(0);
                g.setClip(0, 0, 101, 80);
                g.fillRect(0, 0, 101, 80);
                int totalLines = messageLines.length;
                // Spaces n lines of 5 px evenly over 80 px. Eight lines give (80 − 40) / 9 = 4, so
                // lines sit at y 4, 13, …, 67.
                int lineGap = (80 - totalLines * 5) / (totalLines + 1);
                int curY = lineGap;
                showCursor = false;
                for (int ln = 0; ln < messageLines.length; ln++) {
                    drawText(g, messageLines[ln], 50, curY, 16777215, 17, 101);
                    curY += 5 + lineGap;
                }
                break;
        }
        if (showCursor) {
            drawTriangle(g, cursorX, 75, 2, 16711680);
        }
        if (showHint) {
            g.drawImage(indicatorImage, 3, 73, 20);
        }
    }

    /**
     * Paints the play area in layers: cached tiles, then actors in draw-list order, then black
     * masks over the bounds of the actors listed in maskIndices, then the player and anything
     * carried, then drawSprites' overlays. Later layers cover earlier ones. The camera is taken
     * from GameMap.getInfo first so every layer uses the same view.
     */
    public void paintWorld(Graphics g) {
        mapInfo = GameMap.getInfo();
        cameraX = mapInfo[0];
        cameraY = mapInfo[1];
        drawMap(g);
        // drawHead starts a list chained through drawNext; a negative index ends it.
        for (short element = GameMap.drawHead; element >= 0; element = GameMap.drawNext[element]) {
            Actor actor = GameMap.drawList[element];
            actor.paint(g);
        }
        if (-1 == clipRect(g, 0, 0, 91, 80)) return;
        g.setColor(0);
        for (int gi = 0; gi < GameMap.maskCount; gi++) {
            short[] box = GameMap.actors[GameMap.maskIndices[gi]].getBounds();
            // Bounds are inclusive, so the width is right − left + 1.
            g.fillRect(box[0] - cameraX, box[1] - cameraY, box[2] - box[0] + 1, box[3] - box[1] + 1);
        }
        // The player is drawn after the masks, so masks never hide it; it is left out while the
        // pause menu is open.
        if (Unit.showPlayer && state != 20) {
            if (Unit.carried != null) {
                drawActor(g, Unit.carried);
            }
            drawActor(g, Unit.player);
        }
        drawSprites(g);
        GameMap.afterPaint();
    }

    /**
     * Blacks out an 18-px strip at the top and a panel of the given height at the bottom, each
     * edged with a coloured line.
     */
    void drawTitleBar(Graphics g, int height) {
        if (-1 == clipRect(g, 0, 0, 101, 80)) return;
        g.setColor(0);
        g.fillRect(0, 0, 101, 18);
        g.fillRect(0, 80 - height, 101, height);
        g.setColor(6783386);
        g.drawLine(0, 16, 101, 16);
        g.drawLine(0, 80 - height, 101, 80 - height);
    }

    /**
     * Paints a dialog frame only when needRepaint is set, and clears it. The frame has a striped
     * backdrop, a main panel down to 80 − height, an optional lower panel of popupHeight when
     * isGrid, and a title tab sized to the title.
     */
    public void drawDialog(Graphics g, String title, boolean isGrid) {
        if (!needRepaint) return;
        needRepaint = false;
        int height = 5;
        if (isGrid) {
            height = popupHeight;
        }
        if (-1 == clipRect(g, 0, 0, 101, 80)) return;
        g.setColor(743021);
        g.fillRect(0, 0, 101, 80);
        g.setColor(15954);
        for (int y = 0; y < 80; y += 2) {
            g.drawLine(0, y, 101, y);
        }
        g.setColor(31, 32, 54);
        g.fillRect(3, 8, 95, 80 - height - 8);
        g.setColor(88, 89, 115);
        g.drawRect(3, 8, 95, 80 - height - 8);
        for (int y = 9; y < 80 - height - 1; y += 2) {
            g.drawLine(4, y, 97, y);
        }
        g.setColor(0);
        g.drawRect(4, 9, 93, 80 - height - 10);
        if (isGrid) {
            g.setColor(31, 32, 54);
            g.fillRect(3, 80 - height + 5, 95, height - 10);
            g.setColor(88, 89, 115);
            g.drawRect(3, 80 - height + 5, 95, height - 10);
            for (int y = 80 - height + 6; y <= 75; y += 2) {
                g.drawLine(4, y, 97, y);
            }
            g.setColor(0);
            g.drawRect(4, 80 - height + 6, 93, height - 12);
        }
        // The tab is the title width plus 6, rounded up to an even number. Width 30 gives 36 (x
        // 32–68); width 31 gives 38 (x 31–69).
        int textW = fontSmall.stringWidth(title);
        if (textW % 2 != 0) {
            textW += 7;
        } else {
            textW += 6;
        }
        int halfW = textW / 2;
        g.setColor(31, 32, 54);
        g.fillRect(50 - halfW, 3, textW, 13);
        g.setColor(88, 89, 115);
        for (int y = 4; y < 15; y += 2) {
            g.drawLine(50 - halfW, y, 50 + halfW, y);
        }
        g.drawRect(50 - halfW - 1, 2, textW + 2, 14);
        g.setColor(0);
        g.drawRect(50 - halfW, 3, textW, 12);
        g.setColor(16777215);
        if (title != null) {
            g.setFont(fontSmall);
            g.drawString(title, 50, 5, 17);
        }
    }

    /**
     * isGameRegion limits the fill to the 91-px play area, leaving the 10-px side bar alone.
     */
    void fillScreen(Graphics g, int color, boolean isGameRegion) {
        g.setColor(color);
        if (isGameRegion) {
            if (-1 == clipRect(g, 0, 0, 91, 80)) return;
            g.fillRect(0, 0, 91, 80);
        } else {
            if (-1 == clipRect(g, 0, 0, 101, 80)) return;
            g.fillRect(0, 0, 101, 80);
        }
    }

    /**
     * Draws the confirmation box with its two footer labels, which sit on the box's lower edge at
     * y 55.
     */
    void drawHintBox(Graphics g) {
        if (-1 == clipRect(g, 0, 20, 101, 40)) return;
        g.setColor(0);
        g.fillRect(0, 20, 101, 40);
        g.setColor(6783386);
        g.drawLine(0, 22, 101, 22);
        g.drawLine(0, 58, 101, 58);
        g.setColor(16777215);
        g.setFont(fontBold);
        g.drawString(uiStrings[54], 50, 28, 17);
        drawFooter(g, uiStrings[56], uiStrings[55], 55);
    }

    /**
     * Clamps the outline to the 91-px play area. Example: x −5 with width 30 becomes x 0 with
     * width 25. The fill width is drawn as given, and clipping keeps it inside the outline.
     */
    static void drawBar(Graphics g, int x, int y, int width, int fill) {
        if (x > 90 || y > 80) return;
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (x + width > 90) {
            width = 90 - x;
        }
        if (-1 == clipRect(g, x, y, width + 1, 5)) return;
        g.setColor(65280);
        g.fillRect(x, y, fill, 4);
        g.setColor(8947848);
        g.drawRect(x, y, width, 4);
    }

    /**
     * Besides the optional memory and frame-rate readout, this drives the per-second game clock.
     * It runs only from the state 17 paint, so play time and the level timer stand still in the
     * pause menu and while the canvas is hidden.
     */
    void drawDebugInfo(Graphics g) {
        fpsCounter++;
        if (java.lang.System.currentTimeMillis() - lastFpsTime > 1000) {
            fps = fpsCounter;
            fpsCounter = 0;
            lastFpsTime = java.lang.System.currentTimeMillis();
            // Play seconds in GameMap.stats[1] count only while GameMap.delay is not positive.
            if (state == 17 && GameMap.delay <= 0) {
                GameMap.stats[1]++;
            }
            // When the level timer reaches 0, index 17 is passed to GameMap.setInfo and focus
            // moves to Unit.first.
            if (GameMap.timeLeft > 0 && --GameMap.timeLeft == 0) {
                GameMap.setInfo(0, 17);
                GameMap.focusUnit(Unit.first, -1);
            }
        }
        if (showDebug) {
            freeMemory = Runtime.getRuntime().freeMemory() / 1024;
            if (freeMemory > peakMemory) {
                peakMemory = freeMemory;
            }
            if (-1 == clipRect(g, 0, 0, 101, 80)) return;
            g.setColor(65280);
            g.setFont(fontSmall);
            drawText(g, new StringBuffer().append("MEM:").append(peakMemory).append(":").append(totalMemory).toString(), 10, 4, 65280, 20, 91);
            drawText(g, new StringBuffer().append("FPS:").append(fps).toString(), 65, 4, 65280, 20, 91);
        }
    }

    /**
     * Draws the play-area overlays in a fixed order, each switched on by a positive mapInfo slot:
     * marks (14), enemy radii, alarm (8), unit count (18), unit lines, progress bar (10), timer
     * (17), cursor (12), red fill (3), scope (6), item messages (4), side bar (7), white fill (2),
     * end panel (15) and message panel (5 or 16). Any exception is printed and ends this frame's
     * overlays.
     */
    public void drawSprites(Graphics g) {
        try {
            int renderTile = mapInfo[14];
            if (renderTile > 0) {
                // One markActor is moved to each mark position in turn. Once its animation
                // finishes, the marks are cleared and the actor is reset to animation 0.
                for (int i = 0; i < GameMap.markCount; i++) {
                    GameMap.markActor.x = GameMap.markX[i];
                    GameMap.markActor.y = GameMap.markY[i];
                    drawActor(g, GameMap.markActor);
                }
                if (GameMap.markActor.finished) {
                    GameMap.markCount = 0;
                    GameMap.markActor.setAnim((byte) 0);
                    GameMap.setInfo(0, 14);
                }
                GameMap.markActor.tick();
            }
            if (-1 == clipRect(g, 0, 0, 91, 80)) return;
            for (int ei = 0; ei < Enemy.count; ei++) {
                short visRange = Enemy.radius[ei];
                if (visRange > 0) {
                    short rad = Enemy.radius[ei];
                    int screenX = Enemy.posX[ei] - cameraX - rad;
                    int screenY = Enemy.posY[ei] - cameraY - rad;
                    // A radius over 12 draws a green circle with a cross spanning its diameter; a
                    // smaller one draws a red circle with a fixed 24-px cross.
                    if (visRange > 12) {
                        g.setColor(65280);
                        g.drawArc(screenX, screenY, rad + rad, rad + rad, 0, 360);
                        g.drawLine(screenX, screenY + rad, screenX + rad + rad, screenY + rad);
                        g.drawLine(screenX + rad, screenY, screenX + rad, screenY + rad + rad);
                    } else {
                        g.setColor(16711680);
                        g.drawArc(screenX, screenY, rad + rad, rad + rad, 0, 360);
                        int dia = 12;
                        int crossX = Enemy.posX[ei] - cameraX - dia;
                        int crossY = Enemy.posY[ei] - cameraY - dia;
                        g.drawLine(crossX, crossY + dia, crossX + dia + dia, crossY + dia);
                        g.drawLine(crossX + dia, crossY, crossX + dia, crossY + dia + dia);
                    }
                }
            }
            int enemyTimer = mapInfo[8];
            if (enemyTimer > 0) {
                if (Enemy.alarmTimer >= 0) {
                    Enemy.setPosition(GameMap.timerActor, 0, (byte) Enemy.alarmTimer, cameraX + 5, cameraY + 16);
                    GameMap.timerActor.paint(g);
                    // The bar fills as the timer falls from 60 to 0: 16 · (60 − t) / 60, so t = 45
                    // gives 4 px.
                    drawBar(g, 8, 10, 16, 16 * (60 - Enemy.alarmTimer) / 60);
                } else if (Enemy.alarmTimer == Enemy.alarmDone && state != 20 && (frameCounter & 4) == 0) {
                    if (-1 == clipRect(g, 0, 0, 91, 80)) return;
                    g.setColor(16711680);
                    g.drawString(uiStrings[102], 6, 4, 20);
                }
                // alarmTimer is reloaded from spawnDelay on every frame this overlay is active.
                Enemy.alarmTimer = Enemy.spawnDelay;
            }
            int enemyCount = mapInfo[18];
            if (enemyCount > 0 && state != 20) {
                if (-1 == clipRect(g, 0, 0, 91, 80)) return;
                g.setColor(65280);
                g.setFont(fontBold);
                if (Actor.type1Count > 0) {
                    // A count of 1 uses the singular text uiStrings[127]; more uses
                    // uiStrings[101].
                    if (Actor.type1Count > 1) {
                        drawText(g, new StringBuffer().append(Actor.type1Count).append(" ").append(uiStrings[101]).toString(), 6, 4, 16711680, 20, 91);
                    } else {
                        drawText(g, new StringBuffer().append(Actor.type1Count).append(" ").append(uiStrings[127]).toString(), 6, 4, 16711680, 20, 91);
                    }
                }
            }
            if (-1 == clipRect(g, 0, 0, 91, 80)) return;
            g.setColor(11193548);
            if (animFrame == 2) {
                animFrame = 5;
            } else {
                animFrame = 2;
            }
            for (Unit unit = Unit.first; unit != null; unit = unit.next) {
                if (unit.mode == 16 && (fpsCounter & 3) == unit.phase && Unit.target != null) {
                    int dx = Unit.target.x - unit.x;
                    int dy = Unit.target.y - unit.y;
                    int len = Math.abs(dx) + Math.abs(dy);
                    if (len != 0) {
                        dx *= 20;
                        dy *= 20;
                        int px = dx * animFrame;
                        int cx = unit.x + px / len - cameraX;
                        int cx2 = cx + dx / len;
                        int py = dy * animFrame;
                        int cy = unit.y + py / len - cameraY - 22;
                        g.drawLine(cx, cy, cx2, cy + dy / len);
                    }
                }
            }
            int boxTimer = mapInfo[10];
            if (boxTimer > 0) {
                if (Unit.progressActor == null) {
                    GameMap.setInfo(0, 10);
                } else {
                    int barX = Unit.progressActor.x - cameraX - 15;
                    int barY = Unit.progressActor.y - cameraY - 20;
                    // The bar is 30 px wide and centred 15 px left of the actor; progress 5 of 10
                    // fills 15 px.
                    drawBar(g, barX, barY, 30, 30 * Unit.progress / Unit.progressMax);
                }
            }
            int levelTimer = mapInfo[17];
            if (levelTimer > 0 && state != 20) {
                // Always two-digit minutes and seconds: 125 s gives "02:05", 600 gives "10:00", 0
                // gives "00:00".
                int mins = GameMap.timeLeft / 60;
                String timeStr;
                if (mins > 9) {
                    timeStr = new StringBuffer().append(mins).append(":").toString();
                } else {
                    if (mins > 0) {
                        timeStr = new StringBuffer().append("0").append(mins).append(":").toString();
                    } else {
                        timeStr = "00:";
                    }
                }
                int secs = GameMap.timeLeft % 60;
                if (secs > 9) {
                    timeStr = new StringBuffer().append(timeStr).append(secs).toString();
                } else {
                    if (secs > 0) {
                        timeStr = new StringBuffer().append(timeStr).append("0").append(secs).toString();
                    } else {
                        timeStr = new StringBuffer().append(timeStr).append("00").toString();
                    }
                }
                if (-1 == clipRect(g, 0, 0, 101, 80)) return;
                g.drawString(timeStr, 50, 10, 17);
            }
            int hintTimer = mapInfo[12];
            if (hintTimer > 0 && state != 20) {
                // The cursor is kept at a fixed view position (45, 40) relative to GameMap.viewX
                // and viewY.
                GameMap.cursorActor.x = (short) (GameMap.viewX + 45);
                GameMap.cursorActor.y = (short) (GameMap.viewY + 40);
                drawActor(g, GameMap.cursorActor);
            }
            int flashTimer = mapInfo[3];
            if (flashTimer > 0) {
                fillScreen(g, 16711680, true);
            }
            int scopeTimer = mapInfo[6];
            if (scopeTimer > 0 && GameMap.delay <= 0) {
                if (-1 == clipRect(g, 0, 0, 91, 80)) return;
                g.setColor(0);
                int halfW = crosshairImage.getWidth() / 2;
                int halfH = crosshairImage.getHeight() / 2;
                int centerX = Unit.player.x - cameraX;
                int centerY = Unit.player.y - cameraY;
                g.drawImage(crosshairImage, centerX - halfW, centerY - halfH, 20);
                // Four black rectangles (above, left, right and below the crosshair image) cover
                // everything outside it.
                g.fillRect(0, 0, 91, centerY - halfH);
                g.fillRect(0, centerY - halfH, centerX - halfW, halfH << 1);
                g.fillRect(centerX + halfW, centerY - halfH, 91 - centerX - halfW, halfH << 1);
                g.fillRect(0, centerY + halfH, 91, 80 - centerY - halfH);
            }
            int itemTimer = mapInfo[4];
            if (itemTimer > 0 && state != 20) {
                if (-1 == clipRect(g, 0, 0, 91, 80)) return;
                String itemMsg = "";
                // Item ids 17 and 16 put a count in front of the text and switch to the singular
                // text (textIndexTable 28 or 27) when the count is 1. A count of 0 leaves an empty
                // string, which splits into no lines, so no panel appears.
                if (itemIds[4] == 17) {
                    if (Actor.type3Count > 0) {
                        if (Actor.type3Count > 1) {
                            itemMsg = new StringBuffer().append(Actor.type3Count).append(uiStrings[textIndexTable[itemIds[4]]]).toString();
                        } else {
                            itemMsg = new StringBuffer().append(Actor.type3Count).append(uiStrings[textIndexTable[28]]).toString();
                        }
                    }
                } else if (itemIds[4] == 16) {
                    if (Actor.type5Count > 0) {
                        if (Actor.type5Count > 1) {
                            itemMsg = new StringBuffer().append(Actor.type5Count).append(uiStrings[textIndexTable[itemIds[4]]]).toString();
                        } else {
                            itemMsg = new StringBuffer().append(Actor.type5Count).append(uiStrings[textIndexTable[27]]).toString();
                        }
                    }
                } else {
                    itemMsg = uiStrings[textIndexTable[itemIds[4]]];
                }
                String[] msgLines = splitString(itemMsg, "#");
                if (msgLines.length > 0) {
                    // Each line takes 5 px plus 3-px gaps. Two lines give 10 + 9 = 19 px, so the
                    // panel starts at y 31.
                    int totalH = 5 * msgLines.length + (msgLines.length + 1) * 3;
                    int absoluteY = 40 - (totalH >> 1);
                    fillPanel(g, 0, absoluteY, 91, totalH);
                    absoluteY += 3;
                    g.setColor(itemColors[4]);
                    for (int m = 0; m < msgLines.length; m++) {
                        drawText(g, msgLines[m], 45, absoluteY, 16777215, 17, 91);
                        absoluteY += 8;
                    }
                }
            }
            if (itemActive && state != 20) {
                if (-1 == clipRect(g, 0, 0, 91, 80)) return;
                int msgY = 60;
                itemActive = false;
                // Only active slots 0–3 get a line, 8 px apart from y 60. itemActive stays true
                // while any of them is still counting.
                for (int ti = 0; ti < 5; ti++) {
                    if (itemTimers[ti] > 0 && ti != 4) {
                        int msgX = 10;
                        itemActive = true;
                        itemTimers[ti]--;
                        // A message stays hidden for its duration and shows for its last 20
                        // frames. It slides right 2 px per frame up to 8 px: timer 18 gives offset
                        // 4.
                        if (itemTimers[ti] < 20) {
                            int slideOff = 20 - itemTimers[ti];
                            if (slideOff > 4) slideOff = 4;
                            drawText(g, uiStrings[textIndexTable[itemIds[ti]]], msgX + (slideOff << 1), msgY, itemColors[ti], 20, 91);
                        }
                        msgY += 8;
                    }
                }
            }
            int sideBarTimer = mapInfo[7];
            if (sideBarTimer > 0) {
                if (-1 == clipRect(g, 91, 0, 10, 80)) return;
                g.drawImage(sideBarImage, 91, 0, 20);
            }
            int freezeTimer = mapInfo[2];
            if (freezeTimer > 0 && state != 20) {
                fillScreen(g, 16777215, true);
            }
            int endOfLevel = mapInfo[15];
            if (endOfLevel > 0 && state != 20) {
                g.setFont(fontBold);
                String endMsg;
                int yOffset;
                int panelH;
                // Value 1 shows a single line in an 18-px panel at y 30. Any other value shows a
                // 36-px panel at y 20 with a second line and footer labels.
                if (mapInfo[15] == 1) {
                    endMsg = uiStrings[59];
                    yOffset = 30;
                    panelH = 18;
                } else {
                    endMsg = uiStrings[58];
                    yOffset = 20;
                    panelH = 36;
                }
                if (GameMap.endTimer <= 0) {
                    fillPanel(g, 0, yOffset, 101, panelH);
                    g.setColor(16777215);
                    g.drawString(endMsg, 50, yOffset + 4, 17);
                    if (yOffset < 30) {
                        g.drawString(uiStrings[60], 50, yOffset + 22, 17);
                        drawFooter(g, uiStrings[56], uiStrings[55], 77);
                        showCursor = false;
                    } else {
                        clearPending();
                    }
                } else if (GameMap.endTimer < 20) {
                    if (-1 == clipRect(g, 0, 0, 101, 80)) return;
                    // While endTimer counts 19 down to 1, stripes grow 15 px per frame from both
                    // sides and the text drops into place: timer 10 with y offset 30 puts the text
                    // at y 15.
                    int wipeW = (20 - GameMap.endTimer) * 15;
                    for (int ly = 0; ly < panelH; ly += 2) {
                        g.setColor(55, 52, 73);
                        g.drawLine(0, yOffset + ly, wipeW + ly, yOffset + ly);
                        g.setColor(31, 31, 54);
                        g.drawLine(101 - wipeW - 18 + ly, yOffset + ly + 1, 101, yOffset + ly + 1);
                    }
                    g.setColor(16777215);
                    if (-1 == clipRect(g, 0, 0, 91, 80)) return;
                    g.drawString(endMsg, 45, yOffset - GameMap.endTimer * yOffset / 20, 17);
                }
            }
            int messageTimer = mapInfo[5];
            // The message panel is driven by slot 5, or by slot 16 when slot 5 is not positive.
            if (messageTimer <= 0) {
                messageTimer = mapInfo[16];
            }
            if (messageTimer > 0) {
                int panelH = 22;
                if (GameMap.messageLines.length > 2) {
                    panelH = 26;
                }
                drawTitleBar(g, panelH);
                if (GameMap.messageLines != null) {
                    int lineSpacing = (panelH - 2 - 5 * GameMap.messageLines.length) / (GameMap.messageLines.length + 1);
                    int textY = 80 - panelH + 2 + lineSpacing;
                    for (int ln = 0; ln < GameMap.messageLines.length; ln++) {
                        drawText(g, GameMap.messageLines[ln], 50, textY, 11335420, 17, 101);
                        textY += lineSpacing + 5;
                    }
                }
                drawText(g, uiStrings[107], 50, 5, 11335420, 17, 101);
                cursorX = 96;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances each key sequence in animTable. If any expected key bit is among keyBits, the row
     * moves one step; anything else sends it back to step 1. A frame with no keys leaves every row
     * unchanged. Example: row 3 needs bit 1, 1, 2, 2, 4, 8, 4 on seven frames with keys, in that
     * order.
     */
    public void tickTimers(int keyBits) {
        if (keyBits == 0) return;
        for (int ti = 0; ti < animTable.length; ti++) {
            int step = animTable[ti][0];
            if ((keyBits & animTable[ti][step]) != 0) {
                step++;
                if (step == animTable[ti].length) {
                    if (ti == 3) {
                        // Completing row 3 sets unlockedLevel to the number of levels, one past
                        // the last index. Level choice can then reach every level, and every stage
                        // in it.
                        unlockedLevel = (byte) unlockFlags.length;
                        playSound((byte) 9, 1);
                    }
                    step = 1;
                }
            } else {
                step = 1;
            }
            animTable[ti][0] = step;
        }
    }

    /**
     * Starts a message in one slot with 20 + duration frames. Slot 4 also turns on the centred
     * panel and plays a sound, and refuses to restart while its panel is still showing. Slots 0–3
     * refuse while their own timer runs and the list is active.
     */
    public static void playItemEffect(short pickupType, byte slot, int duration) {
        if (slot == 4) {
            mapInfo = GameMap.getInfo();
            if (mapInfo[4] > 0 && itemTimers[slot] > 0) return;
            GameMap.setInfo(1, 4);
            GameMap.startEffect((byte) 2, 100);
            playSound((byte) 9, 1);
        } else {
            if (itemActive && itemTimers[slot] > 0) return;
            itemActive = true;
        }
        itemTimers[slot] = (byte) (20 + duration);
        itemIds[slot] = pickupType;
    }

    /**
     * Builds the table with totalSlots entries. Stored values are used only if both records exist
     * and are long enough (4 bytes per score, 3 per name); otherwise every entry becomes 5000 and
     * "AAA". Example: 120 slots need 480 and 360 bytes.
     */
    static void loadScores(int totalSlots) {
        byte[] scoreData = loadRecord("SCORE", 1);
        byte[] nameData = loadRecord("SCORE", 2);
        scores = new int[totalSlots];
        scoreNames = new String[totalSlots];
        int sOff = 0;
        int nOff = 0;
        byte[] nameBuf = new byte[3];
        boolean skipLoad = scoreData == null || nameData == null || scoreData.length < totalSlots * 4 || nameData.length < totalSlots * 3;
        for (int i = 0; i < scores.length; i++) {
            if (skipLoad) {
                scores[i] = 5000;
                scoreNames[i] = "AAA";
            } else {
                // Scores are stored little-endian, matching saveScores.
                scores[i] = readInt32(scoreData, sOff);
                sOff += 4;
                System.arraycopy(nameData, nOff, nameBuf, 0, 3);
                scoreNames[i] = new String(nameBuf);
                nOff += 3;
            }
        }
    }

    /**
     * Stores a single byte, 1 for on and 0 for off, in record 1 of the SOUND store.
     */
    void saveSoundSetting(boolean on) {
        byte[] flag = new byte[1];
        if (on) {
            flag[0] = 1;
        } else {
            flag[0] = 0;
        }
        saveRecord("SOUND", 1, flag, 0, 1);
    }

    /**
     * Writes each score as four little-endian bytes to SCORE record 1, and three name characters,
     * each cut to its low byte, to record 2. A size mismatch between the two arrays saves nothing.
     */
    void saveScores() {
        if (scores == null || scoreNames == null || scores.length != scoreNames.length) return;
        byte[] scoreBuf = new byte[scores.length * 4];
        byte[] nameBuf = new byte[scoreNames.length * 3];
        for (int i = 0; i < scores.length; i++) {
            int o = i << 2;
            scoreBuf[o] = (byte) (scores[i] & 255);
            scoreBuf[o + 1] = (byte) ((scores[i] & 65280) >> 8);
            scoreBuf[o + 2] = (byte) ((scores[i] & 16711680) >> 16);
            scoreBuf[o + 3] = (byte) ((scores[i] & -16777216) >> 24);
            nameBuf[i * 3] = (byte) scoreNames[i].charAt(0);
            nameBuf[i * 3 + 1] = (byte) scoreNames[i].charAt(1);
            nameBuf[i * 3 + 2] = (byte) scoreNames[i].charAt(2);
        }
        saveRecord("SCORE", 1, scoreBuf, 0, scoreBuf.length);
        saveRecord("SCORE", 2, nameBuf, 0, nameBuf.length);
    }

    /**
     * Inserts newScore into the ten-entry block for the stage and returns its place, or -1.
     * Scanning from the bottom, each entry not above newScore moves down one. Example: a block of
     * 1000, 900 … 100 and score 850 shifts entries 2–9 and stops at 900, so it lands at place 2.
     * Ties go above the existing score. The moved-into place keeps the name copied from above
     * until setScoreName replaces it.
     */
    int insertScore(int newScore, int lvl, int stage) {
        for (int li = 0; li < lvl; li++) {
            stage += stageCells[li].length;
        }
        int off = stage * 10;
        int ins = 9;
        while (ins > -1 && scores[off + ins] <= newScore) {
            if (ins > 0) {
                scores[off + ins] = scores[off + ins - 1];
                scoreNames[off + ins] = scoreNames[off + ins - 1];
            }
            ins--;
        }
        // Stopping at 9 means the bottom entry beats newScore, so nothing was inserted.
        if (ins == 9) {
            ins = -1;
        } else {
            if (ins < 9) {
                ins++;
                scores[off + ins] = newScore;
            }
        }
        return ins;
    }

    /**
     * Uses the same flat stage numbering as insertScore to write the name into that block.
     */
    void setScoreName(int lvl, int stage, int slot, String name) {
        for (int li = 0; li < lvl; li++) {
            stage += stageCells[li].length;
        }
        scoreNames[stage * 10 + slot] = name;
    }

    /**
     * Reads FLAG record 1 into unlockFlags (missing bytes read as 0), then finds the first 0 flag
     * to set unlockedLevel and maxStageIndex. Example: level 0 flags 1, 1, 0 give level 0, stage
     * 1. A first 0 at stage 0 of level 2 gives level 1 with its last stage. With no data, only
     * stage 0 of level 0 opens, and its flag becomes 1.
     */
    static void clearFlags() {
        byte[] flagData = loadRecord("FLAG", 1);
        int idx = 0;
        boolean skip = flagData == null;
        maxStageIndex = -1;
        for (int li = 0; li < unlockFlags.length; li++) {
            for (int si = 0; si < unlockFlags[li].length; si++) {
                if (skip || idx >= flagData.length) {
                    unlockFlags[li][si] = 0;
                } else {
                    unlockFlags[li][si] = flagData[idx++];
                }
                if (maxStageIndex < 0 && unlockFlags[li][si] == 0) {
                    if (si > 0) {
                        maxStageIndex = (byte) (si - 1);
                        unlockedLevel = (byte) li;
                    } else if (li > 0) {
                        unlockedLevel = (byte) (li - 1);
                        maxStageIndex = (byte) (unlockFlags[unlockedLevel].length - 1);
                    } else {
                        maxStageIndex = 0;
                        unlockedLevel = 0;
                        unlockFlags[0][0] = 1;
                    }
                }
            }
        }
        // No 0 flag anywhere means everything is open, up to the last stage of the last level.
        if (maxStageIndex < 0) {
            unlockedLevel = (byte) (unlockFlags.length - 1);
            maxStageIndex = (byte) (unlockFlags[unlockedLevel].length - 1);
        }
    }

    /**
     * Packs all flags level by level into one buffer of 40 bytes and saves only the bytes filled.
     */
    void saveFlags() {
        if (unlockFlags == null) return;
        byte[] flagBuf = new byte[40];
        int cnt = 0;
        for (int li = 0; li < unlockFlags.length; li++) {
            for (int si = 0; si < unlockFlags[li].length; si++) {
                flagBuf[cnt++] = unlockFlags[li][si];
            }
        }
        saveRecord("FLAG", 1, flagBuf, 0, cnt);
    }

    /**
     * Opens or creates the store. Because record IDs start at 1 and addRecord returns each new ID,
     * empty records are added until recordId exists, and then it is overwritten. Failures are
     * printed, not thrown.
     */
    void saveRecord(String storeName, int recordId, byte[] data, int offset, int length) {
        if (storeName == null || recordId <= 0) return;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() < recordId) {
                while (rs.addRecord(null, 0, 0) < recordId) {
                }
            }
            rs.setRecord(recordId, data, offset, length);
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            java.lang.System.out.println(new StringBuffer().append("saveData failed: ").append(storeName).append(" :").append(e).toString());
            try { rs.closeRecordStore(); } catch (Exception e2) { }
        }
    }

    /**
     * Returns the record's bytes, or null if the name or ID is invalid, the store is absent, or
     * reading fails. The store list is checked first so a missing store is never created.
     */
    static byte[] loadRecord(String storeName, int recordId) {
        if (storeName == null || recordId <= 0) return null;
        String[] allStores = RecordStore.listRecordStores();
        boolean found = false;
        if (allStores != null) {
            for (int si = 0; si < allStores.length; si++) {
                if (allStores[si].compareTo(storeName) == 0) {
                    found = true;
                    break;
                }
            }
        }
        if (found == false) return null;
        byte[] result = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            result = rs.getRecord(recordId);
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            java.lang.System.out.println(new StringBuffer().append("loadData failed: ").append(storeName).append(" :").append(e).toString());
        }
        return result;
    }

    /**
     * Keeps bufferImage filled with the tiles around the camera and copies the visible 91×80 part
     * to the screen. After a full rebuild, only strips that scrolling newly exposes are drawn.
     * needFullRedraw must be set whenever the buffer is new, as it is after loading.
     */
    void drawMap(Graphics g) {
        int offX = cameraX;
        int offY = cameraY;
        // Visible tile ranges with one extra tile. Example: tile size 8 and camera x 20 give
        // columns 2–14.
        int colLeft = offX / tileSize;
        int colRight = colLeft + 91 / tileSize + 1;
        int rowTop = offY / tileSize;
        int rowBot = rowTop + 80 / tileSize + 1;
        if (needFullRedraw) {
            needFullRedraw = false;
            drawTiles(bufferGraphics, colLeft, rowTop, colRight, rowBot);
            cachedLeft = colLeft;
            cachedTop = rowTop;
            cachedRight = colRight;
            cachedBottom = rowBot;
        }
        // refresh cached columns when camera moves horizontally
        if (cachedLeft != colLeft) {
            int fromCol;
            int toCol;
            // Moving right draws the columns from one past the old right edge to the new one;
            // moving left draws from the new left edge to one before the old left edge.
            if (cachedLeft < colLeft) {
                fromCol = cachedRight + 1;
                toCol = colRight;
            } else {
                fromCol = colLeft;
                toCol = cachedLeft - 1;
            }
            drawTiles(bufferGraphics, fromCol, rowTop, toCol, rowBot);
            cachedLeft = colLeft;
            cachedRight = colRight;
        }
        // refresh cached rows when camera moves vertically
        if (cachedTop != rowTop) {
            int fromRow;
            int toRow;
            if (cachedTop < rowTop) {
                fromRow = cachedBottom + 1;
                toRow = rowBot;
            } else {
                fromRow = rowTop;
                toRow = cachedTop - 1;
            }
            drawTiles(bufferGraphics, colLeft, fromRow, colRight, toRow);
            cachedTop = rowTop;
            cachedBottom = rowBot;
        }
        // blit the cached buffer into the screen graphics using modular placement
        int bufX = offX % bufferWidth;
        int bufY = offY % bufferHeight;
        int bufRight = (offX + 91) % bufferWidth;
        int bufBot = (offY + 80) % bufferHeight;
        if (bufRight > bufX) {
            if (bufBot > bufY) {
                drawImageRegion(g, bufX, bufY, 91, 80, 0, 0);
            } else {
                drawImageRegion(g, bufX, bufY, 91, 80 - bufBot, 0, 0);
                drawImageRegion(g, bufX, 0, 91, bufBot, 0, 80 - bufBot);
            }
        } else {
            if (bufBot > bufY) {
                drawImageRegion(g, bufX, bufY, 91 - bufRight, 80, 0, 0);
                drawImageRegion(g, 0, bufY, bufRight, 80, 91 - bufRight, 0);
            } else {
                drawImageRegion(g, bufX, bufY, 91 - bufRight, 80 - bufBot, 0, 0);
                drawImageRegion(g, bufX, 0, 91 - bufRight, bufBot, 0, 80 - bufBot);
                drawImageRegion(g, 0, bufY, bufRight, 80 - bufBot, 91 - bufRight, 0);
                drawImageRegion(g, 0, 0, bufRight, bufBot, 91 - bufRight, 80 - bufBot);
            }
        }
    }

    /**
     * Draws the tiles of an inclusive column and row range into g at cache positions that wrap at
     * the buffer edges. Cells outside the map, and tiles with id 127, are filled black.
     */
    void drawTiles(Graphics g, int colStart, int rowStart, int colEnd, int rowEnd) {
        int destX = colStart * tileSize % bufferWidth;
        int destY = rowStart * tileSize % bufferHeight;
        byte[] tileKinds = GameMap.tileKinds;
        for (int row = rowStart; row <= rowEnd; row++) {
            int dx = destX;
            for (int col = colStart; col <= colEnd; col++) {
                int idx;
                if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
                    idx = col + row * mapWidth;
                } else {
                    idx = -1;
                }
                if (-1 != clipRectBounded(g, dx, destY, tileSize, tileSize, bufferImage.getWidth(), bufferImage.getHeight())) {
                    int tileId;
                    if (idx >= 0 && (tileId = mapTiles[idx] & 127) != 127) {
                        byte mapRef = mapTiles[idx];
                        // Locates the tile on the sheet. Example: id 13 with 8 tiles per row and
                        // size 8 gives column 5, row 1, so (40, 8).
                        int srcY = (tileId & 255) / tilesPerRow * tileSize;
                        int srcX = (tileId & 255) % tilesPerRow * tileSize;
                        // bit 7 selects the horizontally mirrored tile sheet
                        if ((mapRef & 128) != 0) {
                            if (0 == mirrorState) {
                                com.siemens.mp.ui.Image.mirrorImageHorizontally(spriteSheet);
                                mirrorState = 1;
                            }
                            // On the flipped sheet the same tile sits mirrored: a 64-px-wide sheet
                            // turns x 40 into 64 − 40 − 8 = 16.
                            srcX = spriteSheet.getWidth() - srcX - tileSize;
                        } else {
                            if (1 == mirrorState) {
                                com.siemens.mp.ui.Image.mirrorImageHorizontally(spriteSheet);
                                mirrorState = 0;
                            }
                        }
                        g.drawImage(spriteSheet, dx - srcX, destY - srcY, 20);
                    } else {
                        g.setColor(0);
                        g.fillRect(dx, destY, tileSize, tileSize);
                    }
                    dx += tileSize;
                    if (dx >= bufferWidth) {
                        dx -= bufferWidth;
                    }
                }
            }
            destY += tileSize;
            if (destY >= bufferHeight) {
                destY -= bufferHeight;
            }
        }
    }

    /**
     * Copies a w×h block from (cacheX, cacheY) of bufferImage to (dx, dy) by drawing the whole
     * image offset and letting the clip keep the block. 4 | 16 is LEFT | TOP.
     */
    void drawImageRegion(Graphics g, int cacheX, int cacheY, int w, int h, int dx, int dy) {
        if (-1 == clipRect(g, dx, dy, w, h)) return;
        g.drawImage(bufferImage, dx - cacheX, dy - cacheY, 4 | 16);
    }

    /**
     * If the canvas is hidden during play, the game switches to the pause menu so it does not
     * resume running on return. The run loop idles while hidden is set.
     */
    protected void hideNotify() {
        hidden = true;
        if (state == 17) {
            messageLines = splitString(levelNames[GameMap.levelActor.params[10]], "#");
            state = 20;
        }
    }

    /**
     * Marks the screen for a full repaint and, with index 7, has GameMap set up the side bar
     * again.
     */
    protected void showNotify() {
        GameMap.setInfo(1, 7);
        needRepaint = true;
        hidden = false;
    }

    /**
     * Must be called to begin. It shows the canvas, takes the canvas graphics that the loop paints
     * into, and starts the loop thread.
     */
    void startGame() {
        java.lang.System.gc();
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        screenGraphics = getGraphics();
        new Thread(this).start();
    }

    /**
     * Saves scores and unlock flags, then drops image references so they can be collected. The
     * frame images are released only after loading has created imageTable.
     */
    void releaseResources() {
        saveScores();
        saveFlags();
        screenGraphics = null;
        uiImage = null;
        sideBarGraphics = null;
        sideBarImage = null;
        spriteSheet = null;
        backgroundImage = null;
        crosshairImage = null;
        for (int i = 0; i < imageTable.length; i++) {
            imageTable[i] = null;
        }
        imageTable = null;
        java.lang.System.gc();
    }

    /**
     * Repeats update, paint and flush until running is cleared by the exit box. It then calls
     * destroyApp(true) on CMIDlet.instance.
     */
    public void run() {
        try {
            while (running) {
                if (hidden) {
                    Thread.yield();
                } else {
                    update();
                    paintState(screenGraphics);
                    flushGraphics();
                    long now = java.lang.System.currentTimeMillis();
                    // frames shorter than 80 ms sleep for the elapsed time once more
                    if (now - lastFrameTime < 80) {
                        Thread.sleep(now - lastFrameTime);
                    }
                    lastFrameTime = now;
                }
            }
            CMIDlet.instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one direction key counts at a time (mask 5455). Pressing one marks every other
     * direction as released and drops it from heldKeys. Example: holding 4 (bit 256) and pressing
     * 6 (bit 1024) releases bit 256.
     */
    protected synchronized void keyPressed(int keyCode) {
        int key = mapKeyCode(keyCode);
        if ((key & 5455) != 0) {
            int released = 5455 & ~key;
            releasedKeys |= released;
            heldKeys &= ~released;
        }
        heldKeys |= key;
    }

    protected synchronized void keyRepeated(int keyCode) {
        heldKeys |= mapKeyCode(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        releasedKeys |= mapKeyCode(keyCode);
    }

    /**
     * Merges callback events into pressedKeys once per frame. A key pressed and released between
     * two frames is in both heldKeys and releasedKeys: it still counts as pressed this frame, and
     * its release carries over to clear it on the next poll. Example: a quick tap of 5 sets bit
     * 512 for exactly one frame.
     */
    synchronized void pollKeys() {
        int toggleReleased = heldKeys & releasedKeys;
        pressedKeys |= heldKeys | extraKeys;
        pressedKeys &= ~releasedKeys;
        pressedKeys |= toggleReleased;
        heldKeys = 0;
        releasedKeys = toggleReleased;
    }

    /**
     * Tests any bit of keyMask. With consume set, a match clears all bits of the mask, so one
     * press acts once even when several screens test it.
     */
    public static boolean isKeyPressed(int keyMask, boolean consume) {
        boolean hit = (pressedKeys & keyMask) != 0;
        if (hit && consume) {
            pressedKeys &= ~keyMask;
        }
        return hit;
    }

    /**
     * True if any key bit is set; clears them all.
     */
    public static boolean consumeKeys() {
        if (pressedKeys != 0) {
            pressedKeys = 0;
            return true;
        }
        return false;
    }

    /**
     * Maps key codes to single bits. Digits use their character codes ('0' is 48), '#' is 35 and
     * '*' is 42, while the negative codes come from the device's other keys. Unknown codes give 0
     * and are ignored.
     */
    int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -59:
                return 1;
            case -60:
                return 2;
            case -61:
                return 4;
            case -62:
                return 8;
            case -1:
                return 65536;
            case -4:
                return 131072;
            case -5:
                return 262144;
            case 35:
                return 32768;
            case 42:
                return 16384;
            case 48:
                return 16;
            case 49:
                return 32;
            case 50:
                return 64;
            case 51:
                return 128;
            case 52:
                return 256;
            case 53:
                return 512;
            case 54:
                return 1024;
            case 55:
                return 2048;
            case 56:
                return 4096;
            case 57:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Reads /sound.bin (an int count, then for each sound an int length and that many MIDI bytes)
     * and realises one player per sound. Earlier players are stopped and dropped first. Any
     * failure is printed and leaves the remaining entries unset.
     */
    static void loadSounds() {
        stopSound();
        players = null;
        java.lang.System.gc();
        java.lang.System.out.println(new StringBuffer().append("before load sound, Free memory ").append(Runtime.getRuntime().freeMemory()).toString());
        try {
            InputStream sndIn = "a".getClass().getResourceAsStream("/sound.bin");
            DataInputStream dis2 = new DataInputStream(sndIn);
            int numMidis = dis2.readInt();
            if (players == null) {
                players = new Player[numMidis];
            }
            for (int i = 0; i < numMidis; i++) {
                byte[] midiData = readByteArray(dis2, dis2.readInt());
                ByteArrayInputStream bais = new ByteArrayInputStream(midiData);
                players[i] = Manager.createPlayer(bais, "audio/x-mid");
                players[i].realize();
                bais = null;
            }
            java.lang.System.gc();
            sndIn.close();
            sndIn = null;
            dis2 = null;
            java.lang.System.out.println(new StringBuffer().append("After load sound, Free memory ").append(Runtime.getRuntime().freeMemory()).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the previous sound so only one plays, then starts the requested one. Does nothing
     * while sound is off, and prints any failure.
     */
    static void playSound(byte soundId, int loop) {
        if (!soundOn) return;
        try {
            stopSound();
            currentSound = soundId;
            if (players[currentSound] != null) {
                players[currentSound].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            java.lang.System.out.println(new StringBuffer().append("play sound error ").append(soundId).toString());
        }
    }

    /**
     * Stops only when a sound is recorded as current, then forgets it; stop failures are ignored.
     */
    public static void stopSound() {
        if (currentSound != -1 && players != null && players[currentSound] != null) {
            try {
                players[currentSound].stop();
            } catch (MediaException e) {
            }
            currentSound = -1;
        }
    }

    /**
     * Reads one big-endian value: type 0 signed byte, 1 signed short, 2 int, 3 unsigned byte, any
     * other unsigned short.
     */
    public static int readValue(DataInputStream stream, int type) throws Exception {
        if (type == 0) return stream.readByte();
        if (type == 1) return stream.readShort();
        if (type == 2) return stream.readInt();
        if (type == 3) return stream.readUnsignedByte();
        return stream.readUnsignedShort();
    }

    /**
     * Reads a length in the given readValue type, then that many bytes.
     */
    public static byte[] readSizedBytes(DataInputStream stream, int type) throws Exception {
        int size = readValue(stream, type);
        return readByteArray(stream, size);
    }

    /**
     * Allocates sz bytes and fills them all.
     */
    public static byte[] readByteArray(DataInputStream stream, int sz) throws Exception {
        byte[] buf = new byte[sz];
        stream.readFully(buf);
        return buf;
    }

    /**
     * Reads a length-prefixed byte block and turns all but its first two bytes into a String with
     * the platform's default encoding.
     */
    public static String readString(DataInputStream stream, int lenType) throws Exception {
        byte[] buf = readSizedBytes(stream, lenType);
        return new String(buf, 2, buf.length - 2);
    }

    /**
     * Splits src on delim, returning null if either is null. A leading delimiter gives an empty
     * first element, a trailing one adds no empty last element, and an empty src gives an empty
     * array. Examples: "A#B" gives ["A", "B"], "#A" gives ["", "A"], "A#" gives ["A"].
     */
    static String[] splitString(String src, String delim) {
        if (src == null || delim == null) return null;
        int count = -1;
        int len = src.length();
        int dlen = delim.length();
        int pos = 0;
        while (pos < len) {
            int idx = src.indexOf(delim, pos);
            count++;
            if (idx == -1) break;
            pos = idx + dlen;
        }
        String[] result = new String[count + 1];
        int start = 0;
        int end = 0;
        int ti = 0;
        while (end < len) {
            int tok = src.indexOf(delim, end);
            if (tok == -1) {
                result[ti] = src.substring(start);
                break;
            }
            result[ti] = src.substring(start, tok);
            end = tok + dlen;
            start = end;
            ti++;
        }
        return result;
    }

    /**
     * Parses /config: a skipped value, the level count, then per level three values and a stage
     * count followed by per-stage values and a path. Then come two text blocks, each after a
     * skipped value. Scores and flags are set up between the two parts because both need the stage
     * counts. Each text byte becomes a char 0–255, and the blocks are split on '~' into uiStrings
     * and levelNames.
     */
    public static void loadConfig() throws Exception {
        InputStream in = "/config".getClass().getResourceAsStream("/config");
        DataInputStream dis = new DataInputStream(in);
        readValue(dis, 1);
        int rows = readValue(dis, 1);
        stageWidths = new short[rows];
        stageIds = new short[rows];
        stats = new short[rows];
        stageCells = new short[rows][];
        unlockFlags = new byte[rows][];
        levelCounts = new short[rows][];
        stageTexts = new String[rows][];
        totalStageCount = 0;
        for (int r = 0; r < rows; r++) {
            java.lang.System.gc();
            stageWidths[r] = (short) readValue(dis, 1);
            stageIds[r] = (short) readValue(dis, 1);
            stats[r] = (short) readValue(dis, 1);
            int cols = readValue(dis, 1);
            // totalStageCount is a byte, so the stage total must stay below 128.
            totalStageCount += cols;
            stageCells[r] = new short[cols];
            levelCounts[r] = new short[cols];
            stageTexts[r] = new String[cols];
            unlockFlags[r] = new byte[cols];
            for (int c = 0; c < cols; c++) {
                stageCells[r][c] = (short) readValue(dis, 1);
                levelCounts[r][c] = (short) readValue(dis, 1);
                String path = readString(dis, 1);
                stageTexts[r][c] = new StringBuffer().append("/").append(path).toString();
            }
        }
        loadScores(totalStageCount * 10);
        clearFlags();
        readValue(dis, 1);
        byte[] uiBytes1 = readSizedBytes(dis, 1);
        int uiLen = uiBytes1.length;
        readValue(dis, 1);
        byte[] uiBytes2 = readSizedBytes(dis, 1);
        int totalLen = uiBytes1.length + uiBytes2.length;
        char[] textChars = new char[totalLen];
        for (int ci = 0; ci < textChars.length; ci++) {
            if (ci < uiLen) {
                textChars[ci] = (char) (uiBytes1[ci] & 255);
            } else {
                textChars[ci] = (char) (uiBytes2[ci - uiLen] & 255);
            }
        }
        uiBytes1 = null;
        uiBytes2 = null;
        uiStrings = splitString(new String(textChars, 0, uiLen), "~");
        levelNames = splitString(new String(textChars, uiLen, totalLen - uiLen), "~");
        textChars = null;
        java.lang.System.gc();
    }

    /**
     * Parses /proto: a signed byte count, then per entry a byte length and that many shorts. Both
     * are signed bytes, so at most 127 entries of at most 127 values.
     */
    public static void loadProtoTable() throws Exception {
        InputStream in = "/proto".getClass().getResourceAsStream("/proto");
        DataInputStream dis = new DataInputStream(in);
        int entries = readValue(dis, 0);
        protoTable = new short[entries][];
        for (int i = 0; i < entries; i++) {
            java.lang.System.gc();
            int dataLen = readValue(dis, 0);
            protoTable[i] = new short[dataLen];
            for (int j = 0; j < dataLen; j++) {
                protoTable[i][j] = (short) readValue(dis, 1);
            }
        }
    }

    static String resourceName;

    /**
     * Loads shared resources one piece per call, with loadProgress as the position: 0–6 only tick;
     * 7–9 read /proto and the shared actors of /common; 10–11 allocate sprite tables; 12–39 read
     * one sprite per call; 40 allocates image sets; 41–98 decode one image set per call; 99 closes
     * the stream and reports 100.
     */
    public static void loadResourceStep() throws Exception {
        java.lang.System.gc();
        if (loadProgress < 7) {
            loadProgress++;
        } else if (loadProgress < 10) {
            loadProtoTable();
            resourceStream = "/common".getClass().getResourceAsStream("/common");
            dataStream = new DataInputStream(resourceStream);
            java.lang.System.gc();
            GameMap.teamActors = new Actor[4];
            int actorCount = readValue(dataStream, 1);
            for (int i = 0; i < actorCount; i++) {
                java.lang.System.gc();
                int protoIdx = readValue(dataStream, 0);
                // Shared actors are recognised by type: fixed types go to the matching GameMap,
                // Unit or sprite fields, and type 15 fills teamActors by its params[1] when that
                // is 0–3.
                Actor actor = readActor(-1, dataStream, protoIdx);
                short type = actor.type;
                if (type == 14) {
                    GameMap.markActor = actor;
                } else if (type == 16) {
                    Unit.player = actor;
                } else if (type == 17) {
                    GameMap.exitActor = actor;
                } else if (type == 19) {
                    GameMap.cursorActor = actor;
                } else if (type == 18) {
                    GameMap.timerActor = actor;
                } else if (type == 20) {
                    GameMap.goalActor = actor;
                } else if (type == 21) {
                    GameMap.effectSprite = actor.sprite;
                } else if (type == 15) {
                    short kind = actor.params[1];
                    if (kind < 4) {
                        GameMap.teamActors[kind] = actor;
                    }
                }
            }
            java.lang.System.gc();
            loadProgress = 10;
        } else if (loadProgress < 12) {
            java.lang.System.gc();
            int count = readValue(dataStream, 1);
            Actor.tileIndex = new int[count];
            Actor.cellData = new byte[count][];
            Actor.frameTable = new byte[count][][];
            Actor.animFrames = new byte[count][][];
            loadProgress = 12;
            loadIndex = 0;
        } else if (loadProgress < 40) {
            readValue(dataStream, 1);
            Actor.tileIndex[loadIndex] = readValue(dataStream, 1);
            int cellCount = readValue(dataStream, 0);
            Actor.cellData[loadIndex] = readByteArray(dataStream, cellCount * 4);
            int frameCount = readValue(dataStream, 0);
            Actor.frameTable[loadIndex] = new byte[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                int len = readValue(dataStream, 0);
                Actor.frameTable[loadIndex][i] = readByteArray(dataStream, len * 4);
            }
            int animCount = readValue(dataStream, 0);
            Actor.animFrames[loadIndex] = new byte[animCount][];
            for (int i = 0; i < animCount; i++) {
                Actor.animFrames[loadIndex][i] = readSizedBytes(dataStream, 0);
            }
            java.lang.System.gc();
            loadIndex++;
            // Progress moves from 12 to 40 across the sprites. Example: the 7th of 14 gives 12 +
            // 28 · 7 / 14 = 26. Reaching the count yields exactly 40 and resets loadIndex for the
            // image step.
            loadProgress = 12 + 28 * loadIndex / Actor.tileIndex.length;
            if (loadIndex == Actor.tileIndex.length) {
                loadIndex = 0;
            }
        } else if (loadProgress < 41) {
            java.lang.System.gc();
            int imgCount = readValue(dataStream, 1);
            allocImageTables(imgCount);
            loadProgress = 41;
        } else if (loadProgress < 99) {
            loadImageSet(loadIndex, dataStream);
            java.lang.System.gc();
            loadIndex++;
            // Likewise from 41 to 99 across the image sets, ending exactly at 99.
            loadProgress = 41 + 58 * loadIndex / imageTable.length;
            if (loadIndex == imageTable.length) {
                loadIndex = 0;
            }
        } else {
            loadProgress = 100;
            resourceStream = null;
            dataStream = null;
        }
        java.lang.System.gc();
        java.lang.System.out.println(new StringBuffer().append("0> : ").append(Runtime.getRuntime().freeMemory()).toString());
    }

    /**
     * Loads the stage at resourceName one piece per call: 0–5 tick; 6–7 load play images; 8–9 open
     * the file; 10–19 decode the tile sheet; 20–26 tick; 27–34 read map size and build the cache;
     * 35–49 read tiles; 50–79 read actors, areas and links; 80–84 read texts; 85–89 tick; 90–98
     * create the side bar; then GameMap.init and 100.
     */
    public static void loadSequenceStep(int levelIdx, int stageNum, boolean weaponMode) throws Exception {
        java.lang.System.gc();
        if (loadProgress < 6) {
            loadProgress++;
        } else if (loadProgress < 8) {
            reloadUiImages(true);
            loadProgress = 8;
        } else if (loadProgress < 10) {
            java.lang.System.gc();
            resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            dataStream = new DataInputStream(resourceStream);
            resourceStream = null;
            loadProgress = 10;
        } else if (loadProgress < 20) {
            java.lang.System.gc();
            byte[] imgData;
            // A leading 1 means the sheet is embedded with an int length. Otherwise a path
            // follows, and the sheet is read from that resource.
            if (readValue(dataStream, 0) == 1) {
                imgData = readSizedBytes(dataStream, 2);
            } else {
                String path = new StringBuffer().append("/").append(readString(dataStream, 1)).toString();
                InputStream imgIn = path.getClass().getResourceAsStream(path);
                imgData = readSizedBytes(new DataInputStream(imgIn), 2);
                imgIn.close();
                imgIn = null;
            }
            setFrameImage(imgData);
            imgData = null;
            loadProgress = 20;
        } else if (loadProgress < 27) {
            java.lang.System.gc();
            loadProgress++;
        } else if (loadProgress < 35) {
            java.lang.System.gc();
            mapWidth = readValue(dataStream, 1);
            mapHeight = readValue(dataStream, 1);
            int ts = readValue(dataStream, 1);
            readValue(dataStream, 1);
            tileSize = ts;
            tileShift = 0;
            int b = 1;
            // tileSize must be a power of two, or b never equals it. Example: 8 gives shift 3.
            while (b != tileSize) {
                b <<= 1;
                tileShift++;
            }
            java.lang.System.gc();
            int buf1 = 91;
            int buf2 = tileSize * 2;
            int p1 = buf1 + buf2;
            // Example: tile size 8 gives (91 + 16) & ~7 = 104 wide and (80 + 16) & ~7 = 96 high.
            // Tile size 16 gives 112 by 112.
            bufferWidth = p1 & ~(tileSize - 1);
            int buf3 = 80;
            int buf4 = tileSize * 2;
            int p2 = buf3 + buf4;
            int p3 = tileSize - 1;
            bufferHeight = p2 & ~p3;
            java.lang.System.gc();
            java.lang.System.out.println(new StringBuffer().append("3> : ").append(Runtime.getRuntime().freeMemory()).toString());
            int txt1 = 2;
            int txt2 = bufferHeight;
            int ref1 = txt2 * bufferWidth;
            int ref2 = ref1 * txt1;
            String msg2 = new StringBuffer().append("3> need memory: ").append(ref2).toString();
            java.lang.System.out.println(msg2);
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
            java.lang.System.gc();
            tilesPerRow = spriteSheet.getWidth() >> tileShift;
            // The scroll limit is the map's pixel size minus the view. Example: 40 tiles of 8 px
            // give 320 − 91 = 229.
            GameMap.maxScrollX = (short) (mapWidth << tileShift);
            GameMap.maxScrollX = (short) (GameMap.maxScrollX - 91);
            GameMap.maxScrollY = (short) (mapHeight << tileShift);
            GameMap.maxScrollY = (short) (GameMap.maxScrollY - 80);
            GameMap.mapWidth = mapWidth;
            GameMap.mapHeight = mapHeight;
            GameMap.tileSize = tileSize;
            GameMap.tileShift = tileShift;
            loadProgress = 35;
        } else if (loadProgress < 50) {
            java.lang.System.gc();
            int tileCount = mapWidth * mapHeight;
            mapTiles = readByteArray(dataStream, tileCount);
            java.lang.System.gc();
            // With flag 1, tile kinds come from a table indexed by tile id, and empty tiles (id
            // 127) get kind 7. Otherwise one kind byte per cell is read directly.
            byte bg = (byte) readValue(dataStream, 0);
            if (bg == 1) {
                GameMap.tileKinds = new byte[tileCount];
                byte[] bgData = readSizedBytes(dataStream, 1);
                for (int i = 0; i < mapTiles.length; i++) {
                    if ((mapTiles[i] & 127) == 127) {
                        GameMap.tileKinds[i] = 7;
                    } else {
                        GameMap.tileKinds[i] = bgData[mapTiles[i] & 127];
                    }
                }
                bgData = null;
            } else {
                GameMap.tileKinds = readByteArray(dataStream, tileCount);
            }
            loadProgress = 50;
            java.lang.System.gc();
        } else if (loadProgress < 80) {
            java.lang.System.gc();
            java.lang.System.gc();
            int actorCount = readValue(dataStream, 1);
            GameMap.actors = new Actor[actorCount];
            int spriteCount = readValue(dataStream, 1);
            int linkCount = readValue(dataStream, 1);
            readValue(dataStream, 1);
            int connCount = readValue(dataStream, 1);
            GameMap.areaBounds = new short[spriteCount][4];
            GameMap.areaLinkCount = new byte[spriteCount];
            GameMap.areaLinks = new byte[spriteCount][];
            GameMap.linkFlags = new boolean[linkCount];
            GameMap.linkX = new short[linkCount];
            GameMap.linkY = new short[linkCount];
            GameMap.linkFrom = new byte[linkCount];
            GameMap.linkTo = new byte[linkCount];
            GameMap.actorLink = new byte[connCount + 1];
            byte spriteIdx = 0;
            byte linkIdx = 0;
            for (int ei = 0; ei < actorCount; ei++) {
                // Each record starts with a signed byte. -128 is an area (a link count and four
                // bounds), another negative value is a link (-127 also sets its flag), and a
                // non-negative value is an actor record of that many bytes. Non-actor records
                // leave a null in GameMap.actors so the indices stay aligned with the records.
                int presence = readValue(dataStream, 0);
                if (presence < 0) {
                    if (presence == -128) {
                        int c2 = readValue(dataStream, 0);
                        GameMap.areaLinks[spriteIdx] = new byte[c2];
                        GameMap.areaBounds[spriteIdx][0] = (short) readValue(dataStream, 1);
                        GameMap.areaBounds[spriteIdx][1] = (short) readValue(dataStream, 1);
                        GameMap.areaBounds[spriteIdx][2] = (short) readValue(dataStream, 1);
                        GameMap.areaBounds[spriteIdx][3] = (short) readValue(dataStream, 1);
                        spriteIdx++;
                    } else {
                        GameMap.linkX[linkIdx] = (short) readValue(dataStream, 1);
                        GameMap.linkY[linkIdx] = (short) readValue(dataStream, 1);
                        GameMap.linkFrom[linkIdx] = (byte) readValue(dataStream, 0);
                        GameMap.linkTo[linkIdx] = (byte) readValue(dataStream, 0);
                        if (presence == -127) {
                            GameMap.linkFlags[linkIdx] = true;
                        }
                        GameMap.actorLink[ei] = linkIdx;
                        linkIdx++;
                    }
                    GameMap.actors[ei] = null;
                } else {
                    GameMap.actors[ei] = readActor(ei, dataStream, presence);
                }
            }
            // register every link with both of the areas it joins
            for (int li = 0; li < linkCount; li++) {
                // Each area's link array was sized from its own count, which must cover every link
                // naming it.
                byte first = GameMap.linkFrom[li];
                byte slot = GameMap.areaLinkCount[first];
                GameMap.areaLinks[first][slot] = (byte) li;
                int n = GameMap.areaLinkCount[first];
                GameMap.areaLinkCount[first] = (byte) (n + 1);
                first = GameMap.linkTo[li];
                slot = GameMap.areaLinkCount[first];
                GameMap.areaLinks[first][slot] = (byte) li;
                n = GameMap.areaLinkCount[first];
                GameMap.areaLinkCount[first] = (byte) (n + 1);
            }
            loadProgress = 80;
        } else if (loadProgress < 85) {
            int msgIdx = readValue(dataStream, 1);
            GameMap.texts = new String[msgIdx];
            for (int i = 0; i < msgIdx; i++) {
                GameMap.texts[i] = readString(dataStream, 1);
            }
            // The stage file is finished after the texts, so the stream is closed here.
            dataStream.close();
            dataStream = null;
            loadProgress = 85;
        } else if (loadProgress < 90) {
            loadProgress = 90;
        } else if (loadProgress < 99) {
            sideBarImage = Image.createImage(10, 80);
            sideBarGraphics = sideBarImage.getGraphics();
            loadProgress = 99;
        } else {
            GameMap.init(weaponMode);
            loadProgress = 100;
        }
        java.lang.System.gc();
        java.lang.System.out.println(new StringBuffer().append("1> : ").append(Runtime.getRuntime().freeMemory()).toString());
    }

    /**
     * Builds one actor from a record whose byte length is flags. Bits 128, 64 and 32 of the type
     * byte mark an explicit behaviour, animation and box; otherwise the proto values are used.
     * Flags 4096 make a Unit and 256 an Enemy. The bytes left after position and options, halved,
     * give the number of parameter overrides. Example: length 10 with no options leaves 10 − 2 − 4
     * = 4, so two overrides.
     */
    public static Actor readActor(int idx, DataInputStream stream, int flags) throws Exception {
        int protoIdx = readValue(stream, 0);
        int typeByte = readValue(stream, 0);
        flags -= 2;
        short behaviorFlags;
        if ((typeByte & -128) != 0) {
            behaviorFlags = (short) readValue(stream, 1);
            flags -= 2;
        } else {
            behaviorFlags = protoTable[protoIdx][0];
        }
        Actor actor;
        if ((behaviorFlags & 4096) != 0) {
            actor = new Unit();
        } else if ((behaviorFlags & 256) != 0) {
            actor = new Enemy();
        } else {
            actor = new Actor();
        }
        actor.id = (short) idx;
        actor.flags = behaviorFlags;
        actor.sprite = (byte) protoTable[protoIdx][1];
        if ((typeByte & 64) != 0) {
            actor.anim = (byte) readValue(stream, 0);
            flags--;
        } else {
            actor.anim = (byte) protoTable[protoIdx][2];
        }
        actor.box = new short[4];
        if ((typeByte & 32) != 0) {
            actor.box[0] = (short) readValue(stream, 1);
            actor.box[1] = (short) readValue(stream, 1);
            actor.box[2] = (short) readValue(stream, 1);
            actor.box[3] = (short) readValue(stream, 1);
            flags -= 8;
        } else {
            actor.box[0] = protoTable[protoIdx][3];
            actor.box[1] = protoTable[protoIdx][4];
            actor.box[2] = protoTable[protoIdx][5];
            actor.box[3] = protoTable[protoIdx][6];
        }
        actor.x = (short) readValue(stream, 1);
        actor.y = (short) readValue(stream, 1);
        flags -= 4;
        int end = protoTable[protoIdx].length - 7;
        actor.params = new short[end];
        System.arraycopy(protoTable[protoIdx], 7, actor.params, 0, end);
        flags >>= 1;
        // each override holds a parameter slot in bits 11-14 and a signed 11-bit value
        for (int ai = 0; ai < flags; ai++) {
            short value = (short) readValue(stream, 1);
            int slot = (value & 30720) >> 11;
            // Example: 2053 sets parameter 1 to 5; with bit 15 also set it becomes −5.
            actor.params[slot] = (short) ((value & 2047) >> 0);
            if ((value & -32768) != 0) {
                actor.params[slot] = (short) (-actor.params[slot]);
            }
        }
        // The actor's type is always its parameter 0, after overrides.
        actor.type = actor.params[0];
        return actor;
    }

    /**
     * Drops all screen images, then reloads either the play images (true: images 1 and 2) or only
     * the menu background (false: image 3).
     */
    public static void reloadUiImages(boolean full) {
        backgroundImage = null;
        uiImage = null;
        crosshairImage = null;
        sideBarImage = null;
        sideBarGraphics = null;
        if (full) {
            uiImage = loadUtilImage((byte) 1);
            crosshairImage = loadUtilImage((byte) 2);
        } else {
            backgroundImage = loadUtilImage((byte) 3);
        }
        java.lang.System.gc();
    }

    /**
     * Decodes a new tile sheet, which starts unflipped; a decode failure is ignored.
     */
    public static void setFrameImage(byte[] imgData) {
        try {
            mirrorState = 0;
            spriteSheet = decodeImage(imgData);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the image-set tables with empty ones of the given size, freeing the old images
     * first.
     */
    public static void allocImageTables(int slots) {
        imageTable = null;
        mirrorFlags = null;
        java.lang.System.gc();
        imageTable = new Image[slots][];
        mirrorFlags = new byte[slots][];
        imageRects = new short[slots][][];
    }

    /**
     * Reads one image set: a skipped int, the image count, each image's byte length, four rect
     * shorts per image when there are several, then the compact image data, each decoded to an
     * Image. A single image's rect is set to its own size. Failures are printed and leave the slot
     * partly filled.
     */
    public static void loadImageSet(int slot, InputStream in) {
        try {
            java.lang.System.gc();
            DataInputStream dis = new DataInputStream(in);
            dis.readInt();
            int frameCount = dis.readInt();
            if (frameCount == 2) {
                int dummy = slot;
            }
            int[] frameLens = new int[frameCount];
            for (int fi = 0; fi < frameCount; fi++) {
                frameLens[fi] = dis.readInt();
            }
            imageRects[slot] = new short[frameCount][4];
            if (frameCount > 1) {
                for (int fi = 0; fi < frameCount; fi++) {
                    for (int ri = 0; ri < 4; ri++) {
                        imageRects[slot][fi][ri] = dis.readShort();
                    }
                }
            }
            java.lang.System.out.println(new StringBuffer().append("Image ID: ").append(slot).append("; Image len: ").append(frameLens[0]).toString());
            imageTable[slot] = new Image[frameCount];
            mirrorFlags[slot] = new byte[frameCount];
            for (int fi = 0; fi < frameCount; fi++) {
                byte[] buf = readByteArray(dis, frameLens[fi]);
                imageTable[slot][fi] = decodeImage(buf);
            }
            if (frameCount == 1) {
                imageRects[slot][0][2] = (short) imageTable[slot][0].getWidth();
                imageRects[slot][0][3] = (short) imageTable[slot][0].getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites one sprite's cell table in place when its image set has several images. Each cell
     * is assigned to the image whose rect contains its centre (image 0 if none), its position is
     * made relative to that image and clamped at 0, width and height are capped at 63, and the
     * image index goes into the top two bits of each.
     */
    public static void packSpriteData(int slot, byte[] data) {
        try {
            short[][] rects = null;
            if (imageRects[slot] != null && imageRects[slot].length > 1) {
                rects = imageRects[slot];
            }
            if (rects == null) return;
            int count = data.length / 4;
            for (int i = 0; i < count; i++) {
                int base = i << 2;
                int sx = data[base] & 255;
                int sy = data[base + 1] & 255;
                if (sx < 0) sx += 256;
                if (sy < 0) sy += 256;
                int w = data[base + 2];
                int h = data[base + 3];
                int cx = sx + (w >> 1);
                int cy = sy + (h >> 1);
                int ri = 0;
                while (ri < rects.length) {
                    if (cx >= rects[ri][0] && cy >= rects[ri][1] &&
                            cx <= rects[ri][0] + rects[ri][2] && cy <= rects[ri][1] + rects[ri][3]) break;
                    ri++;
                }
                if (ri >= rects.length) ri = 0;
                int rx = sx - rects[ri][0];
                int ry = sy - rects[ri][1];
                if (rx < 0) {
                    w = w + rx;
                    rx = 0;
                }
                if (ry < 0) {
                    h = h + ry;
                    ry = 0;
                }
                data[base] = (byte) rx;
                data[base + 1] = (byte) ry;
                if (w > 63) w = 63;
                if (h > 63) h = 63;
                // the sub-image index goes into the two top bits of width and height
                byte b2 = (byte) ((w & 63) | ((ri & 12) << 4));
                byte b3 = (byte) ((h & 63) | ((ri & 3) << 6));
                data[base + 2] = b2;
                data[base + 3] = b3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws an actor's current frame, part by part, in the 91×80 play area. Each 4-byte part gives
     * a cell index, flip bits (1 horizontal, 2 vertical, 4 swap width and height) and signed x and
     * y offsets. Each cell picks a rectangle from the image set. A bad sprite or frame index
     * prints the actor and draws nothing.
     */
    public static void drawActor(Graphics g, Actor actor) {
        int drawX = actor.x - cameraX;
        int drawY = actor.y - cameraY;
        byte[] frameData;
        try {
            frameData = Actor.frameTable[actor.sprite][actor.frame];
        } catch (Exception e) {
            java.lang.System.out.println(e.toString());
            java.lang.System.out.println(new StringBuffer().append(actor.id).append(":").append(actor.frame).append(":").append(actor.anim).toString());
            return;
        }
        byte[] sprData = Actor.cellData[actor.sprite];
        Image[] imgs = imageTable[Actor.tileIndex[actor.sprite]];
        for (int fi = 0; fi < frameData.length; fi += 4) {
            if (imgs == null) {
                java.lang.System.out.println(new StringBuffer().append("Actor ID").append(actor.id).toString());
                return;
            }
            int cellIdx = (frameData[fi] & 255) << 2;
            int mirrorBits = frameData[fi + 1] & 255;
            int srcX = sprData[cellIdx] & 255;
            int srcY = sprData[cellIdx + 1] & 255;
            int srcW = sprData[cellIdx + 2] & 255;
            int srcH = sprData[cellIdx + 3] & 255;
            Image frameImg = null;
            byte imgIdx = 0;
            // Only multi-image sets carry the image index in the top bits; single-image sets use
            // the full bytes as width and height.
            if (imageRects[Actor.tileIndex[actor.sprite]].length > 1) {
                srcW = srcW & 63;
                srcH = srcH & 63;
                imgIdx = (byte) (((sprData[cellIdx + 2] & 192) >> 4) | ((sprData[cellIdx + 3] & 192) >> 6));
            }
            frameImg = imgs[imgIdx];
            int imgW = frameImg.getWidth();
            int imgH = frameImg.getHeight();
            int baseX = drawX;
            int baseY = drawY;
            // Actor flags 1 and 2 mirror the part offsets and invert the part's own flips, so the
            // whole figure turns around.
            if ((actor.flags & 1) != 0) {
                baseX = baseX - frameData[fi + 2];
                mirrorBits ^= 1;
            } else {
                baseX = baseX + frameData[fi + 2];
            }
            if ((actor.flags & 2) != 0) {
                baseY = baseY - frameData[fi + 3];
                mirrorBits ^= 2;
            } else {
                baseY = baseY + frameData[fi + 3];
            }
            int outW;
            int outH;
            // With bit 4 the drawn box swaps width and height, and the anchor shifts by the
            // swapped size for each flip.
            if ((mirrorBits & 4) != 0) {
                if ((mirrorBits & 1) == 0) {
                    baseX = baseX - srcH;
                }
                if ((mirrorBits & 2) != 0) {
                    baseY = baseY - srcW;
                }
                outW = srcH;
                outH = srcW;
            } else {
                if ((mirrorBits & 1) != 0) {
                    baseX = baseX - srcW;
                }
                if ((mirrorBits & 2) != 0) {
                    baseY = baseY - srcH;
                }
                outW = srcW;
                outH = srcH;
            }
            // Cuts the source rectangle to the image, and skips parts that end up empty.
            if (srcX + srcW > imgW) {
                srcW = imgW - srcX;
            }
            if (srcY + srcH > imgH) {
                srcH = imgH - srcY;
            }
            if (srcW <= 0 || srcH <= 0) continue;
            // Parts wholly outside the 91×80 area are skipped; the rest are cut to its edges
            // before the clip is set.
            if (baseY + outH < 0 || baseY >= 80) continue;
            if (baseX + outW < 0 || baseX >= 91) continue;
            if (baseY + outH > 80) {
                outH = 80 - baseY;
            }
            if (baseX + outW > 91) {
                outW = 91 - baseX;
            }
            if (baseY < 0) {
                if (baseX < 0) {
                    if (-1 == clipRect(g, 0, 0, baseX + outW, baseY + outH)) return;
                } else {
                    if (-1 == clipRect(g, baseX, 0, outW, outH + baseY)) return;
                }
            } else {
                if (baseX < 0) {
                    if (-1 == clipRect(g, 0, baseY, baseX + outW, outH)) return;
                } else {
                    if (-1 == clipRect(g, baseX, baseY, outW, outH)) return;
                }
            }
            int cx = g.getClipX();
            if (cx < 0) {
                java.lang.System.out.println(new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!: ").append(cx).toString());
            }
            cx = g.getClipWidth();
            if (cx > 101) {
                java.lang.System.out.println(new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!: ").append(cx).toString());
            }
            cx = g.getClipY();
            if (cx > 101) {
                java.lang.System.out.println(new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!: ").append(cx).toString());
            }
            cx = g.getClipHeight();
            if (cx > 101) {
                java.lang.System.out.println(new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!: ").append(cx).toString());
            }
            // the image stays mirrored horizontally between calls; mirrorFlags tracks its current state
            if (mirrorBits == 1) {
                if (mirrorFlags[Actor.tileIndex[actor.sprite]][imgIdx] == 0) {
                    com.siemens.mp.ui.Image.mirrorImageHorizontally(frameImg);
                    mirrorFlags[Actor.tileIndex[actor.sprite]][imgIdx] = 1;
                }
                // The cell now lies mirrored in the image. Example: width 64, cell x 10, width 8
                // lands at 46, so srcX becomes −46 and the image is drawn at baseX − 46.
                srcX = srcX + srcW - imgW;
                g.drawImage(frameImg, baseX + srcX, baseY - srcY, 20);
            } else if (mirrorBits == 2) {
                // Vertical flips are applied only for this draw and undone straight after. The
                // horizontal flip is first reset to unflipped so the vertical case sees the plain
                // image.
                if (mirrorFlags[Actor.tileIndex[actor.sprite]][imgIdx] == 0) {
                    com.siemens.mp.ui.Image.mirrorImageVertically(frameImg);
                    srcY = srcY + srcH - imgH;
                    g.drawImage(frameImg, baseX - srcX, baseY + srcY, 20);
                    com.siemens.mp.ui.Image.mirrorImageVertically(frameImg);
                } else {
                    com.siemens.mp.ui.Image.mirrorImageHorizontally(frameImg);
                    mirrorFlags[Actor.tileIndex[actor.sprite]][imgIdx] = 0;
                    com.siemens.mp.ui.Image.mirrorImageVertically(frameImg);
                    srcY = srcY + srcH - imgH;
                    g.drawImage(frameImg, baseX - srcX, baseY + srcY, 20);
                    com.siemens.mp.ui.Image.mirrorImageVertically(frameImg);
                }
            } else if (mirrorBits == 3) {
                if (mirrorFlags[Actor.tileIndex[actor.sprite]][imgIdx] == 0) {
                    com.siemens.mp.ui.Image.mirrorImageHorizontally(frameImg);
                    mirrorFlags[Actor.tileIndex[actor.sprite]][imgIdx] = 1;
                    com.siemens.mp.ui.Image.mirrorImageVertically(frameImg);
                    srcX = srcX + srcW - imgW;
                    srcY = srcY + srcH - imgH;
                    g.drawImage(frameImg, baseX + srcX, baseY + srcY, 20);
                    com.siemens.mp.ui.Image.mirrorImageVertically(frameImg);
                } else {
                    com.siemens.mp.ui.Image.mirrorImageVertically(frameImg);
                    srcX = srcX + srcW - imgW;
                    srcY = srcY + srcH - imgH;
                    g.drawImage(frameImg, baseX + srcX, baseY + srcY, 20);
                    com.siemens.mp.ui.Image.mirrorImageVertically(frameImg);
                }
            } else {
                if (mirrorFlags[Actor.tileIndex[actor.sprite]][imgIdx] == 1) {
                    com.siemens.mp.ui.Image.mirrorImageHorizontally(frameImg);
                    mirrorFlags[Actor.tileIndex[actor.sprite]][imgIdx] = 0;
                }
                g.drawImage(frameImg, baseX - srcX, baseY - srcY, 20);
            }
        }
    }

    /**
     * Draws two labels on a baseline at y: left-aligned at x 5 (36 = BOTTOM | LEFT) and
     * right-aligned at x 96 (40 = BOTTOM | RIGHT).
     */
    private static void drawFooter(Graphics g, String leftText, String rightText, int y) {
        g.setFont(fontBold);
        clipRect(g, 0, 0, 101, 80);
        g.setColor(16777215);
        g.drawString(leftText, 5, y, 36);
        g.drawString(rightText, 96, y, 40);
    }

    private static void clearPending() {
        pendingText = null;
        pendingText2 = null;
    }

    public static void noop(int s) {
    }

    /**
     * Reopens /util.bin, skips to entry index and decodes the bytes up to the next offset; entries
     * 0–5 exist. An IOException is printed and yields null.
     */
    public static Image loadUtilImage(byte index) {
        try {
            InputStream in = "a".getClass().getResourceAsStream("/util.bin");
            in.skip(utilOffsets[index]);
            byte[] data = new byte[utilOffsets[index + 1] - utilOffsets[index]];
            new DataInputStream(in).readFully(data);
            Image img = decodeImage(data);
            in.close();
            in = null;
            return img;
        } catch (IOException e) {
            e.printStackTrace();
            java.lang.System.out.println(new StringBuffer().append("Error create Util image: ").append(index).toString());
            return null;
        }
    }

    /**
     * Seven offsets from the start of /util.bin; entry i spans offsets i to i + 1.
     */
    public static int[] utilOffsets = new int[7];
    public static byte[] utilData = null;

    /**
     * Reads the offset table, then builds the PNG form of entry 4 (the font) into utilData for
     * createFontImage to recolour. The skip after the 28-byte table reaches entry 4 only when
     * utilOffsets[0] is 28, the table's own size. Failures are ignored and leave utilData null.
     */
    public static void loadUtilOffsets() {
        try {
            InputStream in = "a".getClass().getResourceAsStream("/util.bin");
            DataInputStream dis = new DataInputStream(in);
            for (int i = 0; i < 7; i++) {
                utilOffsets[i] = dis.readInt();
            }
            in.skip(utilOffsets[4] - utilOffsets[0]);
            byte[] chunk = new byte[utilOffsets[5] - utilOffsets[4]];
            dis.readFully(chunk);
            encodeImage(chunk, 1);
            int pngLen = pngBuffer.length;
            utilData = new byte[pngLen];
            System.arraycopy(pngBuffer, 0, utilData, 0, pngLen);
            pngBuffer = null;
            in = null;
        } catch (IOException e) {
        }
    }

    /**
     * drawText rebuilds fontImage only when the colour changes, so alternating colours costs a PNG
     * decode on each call.
     */
    static int lastFontColor;
    static Image fontImage = null;

    public static Image createFontImage(int color) {
        try {
            // recolours the font PNG by patching its palette entry and the PLTE checksum
            utilData[44] = (byte) (color >> 16);
            utilData[45] = (byte) ((color >> 8) & 255);
            utilData[46] = (byte) (color & 255);
            int crc = crc32(-1, utilData, 37, 10);
            utilData[47] = (byte) ((crc >> 24) & 255);
            utilData[48] = (byte) ((crc >> 16) & 255);
            utilData[49] = (byte) ((crc >> 8) & 255);
            utilData[50] = (byte) (crc & 255);
            return Image.createImage(utilData, 0, utilData.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * X position of each glyph in the font image, read with & 255 to get 0–255. Same index order
     * as glyphWidths and glyphCharMap. Indices 51–53 are remapped in drawText before any lookup.
     */
    static final byte[] glyphOffsets = {0, 4, 8, 12, 16, 20, 24, 28, 32, 34, 38, 42, 46, 52, 57, 61,
            65, 70, 74, 78, 82, 86, 90, 96, 100, 104, 108, 112, 116, 120, 124, (byte) 128,
            (byte) 132, (byte) 136, (byte) 140, (byte) 144, (byte) 148, (byte) 150, (byte) 152, (byte) 154, (byte) 156, (byte) 158,
            (byte) 164, (byte) 170, (byte) 172, (byte) 175, (byte) 181, (byte) 184, (byte) 187, (byte) 194, (byte) 198, (byte) 255,
            (byte) 255, (byte) 255, (byte) 203
    };
    /**
     * Horizontal advance of each glyph in pixels; every glyph is 5 px high.
     */
    public static final byte[] glyphWidths = {4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 4, 4, 6, 5, 4, 4,
            5, 4, 4, 4, 4, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 4, 4, 2, 2, 2, 2, 2, 5, 5, 2, 3, 5,
            2, 2, 6, 3, 5, 3, 3, 3, 5
    };
    /**
     * Character code for each glyph index. drawText searches it only from index 35, because
     * letters and the digits 1–9 are found arithmetically.
     */
    public static final byte[] glyphCharMap = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
            81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 49, 50, 51, 52, 53, 54,
            55, 56, 57, 48, 58, 44, 46, 33, 39, 37, 45, (byte) 161, (byte) 191, 64,
            40, 41, 38, 63, 42, (byte) 220, (byte) 214, (byte) 196, 47
    };

    /**
     * Draws text with the bitmap font, uppercased. Letters map to glyphs 0–25 and the digits 1–9
     * to 26–34; other characters are looked up, and unknown ones and spaces advance 2 px. Flags 17
     * centres on x, 24 right-aligns, anything else left-aligns. Text with y below 0, or that would
     * start left of 0 or end past clipW, is skipped whole. Example: centred "AB" (8 px) at x 50
     * starts at 46.
     */
    static void drawText(Graphics g, String text, int x, int y, int color, int flags, int clipW) {
        if (y < 0) {
            return;
        }
        if (color != lastFontColor || fontImage == null) {
            fontImage = createFontImage(color);
            lastFontColor = color;
        }
        String upper = text.toUpperCase();
        int textLen = upper.length();
        byte[] styles = new byte[textLen];
        int totalW = 0;
        for (int i = 0; i < textLen; i++) {
            char ch = upper.charAt(i);
            if (ch == ' ') {
                totalW += 2;
                styles[i] = -1;
            } else {
                int baseIdx = 0;
                // These three lowercase characters are shifted down by 32 to their uppercase forms
                // before lookup.
                if (ch == '\u00fc' || ch == '\u00f6' || ch == '\u00e4') {
                    ch -= 32;
                }
                if (ch >= 'A' && ch <= 'Z') {
                    baseIdx = 0 + (ch - 65);
                } else if (ch >= '1' && ch <= '9') {
                    baseIdx = 0 + 26 + (ch - 49);
                } else {
                    baseIdx = 35;
                    while (baseIdx < glyphCharMap.length) {
                        if (ch == (char) (glyphCharMap[baseIdx] & 255)) {
                            break;
                        }
                        baseIdx++;
                    }
                }
                if (baseIdx >= glyphCharMap.length) {
                    java.lang.System.out.println(new StringBuffer().append("charactor is not in the image:").append(ch).toString());
                    totalW += 2;
                    styles[i] = -1;
                } else {
                    int gw = glyphWidths[baseIdx] & 255;
                    totalW += gw;
                    styles[i] = (byte) baseIdx;
                }
            }
        }
        int drawX = x;
        if (flags == 17) {
            drawX = x - (totalW >> 1);
        } else if (flags == 24) {
            drawX -= totalW;
        }
        if (drawX < 0 || (drawX + totalW) > clipW) {
            java.lang.System.out.println(new StringBuffer().append("'").append(upper).append("' is too long to display").toString());
            return;
        }
        for (int i = 0; i < textLen; i++) {
            byte si = styles[i];
            int xOff = 0;
            if (si == -1) {
                drawX += 2;
            } else {
                // umlauts are drawn as their base letter plus the dots glyph above it
                if (si == 51) {
                    si = 20;
                    xOff = 1;
                } else if (si == 52) {
                    si = 14;
                    xOff = 1;
                } else if (si == 53) {
                    si = 0;
                    xOff = 1;
                }
                // Each glyph is cut out of the font image by clipping to its width and 5 rows and
                // drawing the image shifted left by the glyph's offset.
                if (-1 == clipRect(g, drawX, y, glyphWidths[si], 5)) return;
                g.drawImage(fontImage, drawX - (glyphOffsets[si] & 255), y, 20);
                if (xOff != 0) {
                    if (-1 == clipRect(g, drawX, y - 2, glyphWidths[si], 1)) return;
                    g.drawImage(fontImage, drawX - 152, y - 2 - 4, 20);
                }
                drawX += glyphWidths[si];
            }
        }
    }

    /**
     * Little-endian int: bytes 0x88, 0x13, 0, 0 give 5000.
     */
    private static int readInt32(byte[] buf, int off) {
        return (buf[off + 3] & 255) << 24 | (buf[off + 2] & 255) << 16 | (buf[off + 1] & 255) << 8 | buf[off] & 255;
    }

    /**
     * Rebuilds a compact image into PNG bytes in pngBuffer, decodes it and frees the buffer.
     */
    public static Image decodeImage(byte[] imgData) {
        java.lang.System.gc();
        encodeImage(imgData, 1);
        java.lang.System.gc();
        Image result = Image.createImage(pngBuffer, 0, pngBuffer.length);
        pngBuffer = null;
        java.lang.System.gc();
        return result;
    }

    /**
     * Writes the low width bytes of value big-endian at writePos and advances it; widths other
     * than 1–4 write nothing.
     */
    private static void writeInt(int value, int width) {
        switch (width) {
            case 1:
                pngBuffer[writePos++] = (byte) value;
                break;
            case 2:
                pngBuffer[writePos++] = (byte) (value >> 8);
                pngBuffer[writePos++] = (byte) value;
                break;
            case 3:
                pngBuffer[writePos++] = (byte) (value >> 16);
                pngBuffer[writePos++] = (byte) (value >> 8);
                pngBuffer[writePos++] = (byte) value;
                break;
            case 4:
                pngBuffer[writePos++] = (byte) (value >> 24);
                pngBuffer[writePos++] = (byte) (value >> 16);
                pngBuffer[writePos++] = (byte) (value >> 8);
                pngBuffer[writePos++] = (byte) value;
                break;
        }
    }

    private static int readInt32BigEndian(byte[] buf, int off) {
        return (buf[off++] & 255) << 24 | (buf[off++] & 255) << 16 | (buf[off++] & 255) << 8 | buf[off++] & 255;
    }

    /**
     * CRC table built lazily on the first crc32 call.
     */
    static int[] crcTable = new int[256];
    static boolean crcTableBuilt = false;
    static boolean pngFlag = true;

    /**
     * Builds the standard reflected CRC-32 table used by PNG. Java has only a signed >> here, so
     * clearing the sign bit after the shift turns it into an unsigned shift.
     */
    private static void buildCrcTable() {
        crcTableBuilt = true;
        for (int i = 0; i < 256; i++) {
            int val = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((val & 1) != 0) {
                    int ref = val >> 1;
                    if (ref < 0) {
                        ref = (ref ^ Integer.MIN_VALUE);
                    }
                    val = -306674912 ^ ref;
                } else {
                    int ref2 = val >> 1;
                    if (ref2 < 0) {
                        ref2 = (ref2 ^ Integer.MIN_VALUE);
                    }
                    val = ref2;
                }
            }
            crcTable[i] = val;
        }
    }

    /**
     * CRC-32 over len bytes from off. The running value is inverted on return, and callers start
     * from -1, so each call is a fresh CRC of one range. The negative branch is an unsigned shift
     * by 8: it clears the sign bit, shifts, and puts the bit back at bit 23.
     */
    private static int crc32(int crc, byte[] buf, int off, int len) {
        int c = crc;
        if (!crcTableBuilt) {
            buildCrcTable();
        }
        for (int i = 0; i < len; i++) {
            int shifted;
            if (c >= 0) {
                shifted = c >> 8;
            } else {
                c = c ^ Integer.MIN_VALUE;
                shifted = c >> 8;
                shifted = shifted | 8388608;
            }
            int idx = (c ^ buf[off + i]) & 255;
            c = crcTable[idx] ^ shifted;
        }
        return ~c;
    }

    /**
     * zlib's Adler-32 over len bytes: two sums modulo 65521 with s1 starting at 1. Example: bytes
     * 1, 2 give s1 4 and s2 6, so 0x00060004.
     */
    private static int adler32(byte[] buf, int off, int len) {
        int s1 = 1;
        int s2 = 0;
        for (int i = 0; i < len; i++) {
            int bval = buf[i + off];
            if (bval < 0) {
                bval += 256;
            }
            s1 = (s1 + bval) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) + s1;
    }

    // tRNS chunk: palette entries opaque except the last one
    private static void writeEmptyChunk(int chunkLen) {
        // Called with 1, this writes one alpha byte of 0, making palette entry 0 transparent. The
        // CRC covers the type and the data.
        writeInt(chunkLen, 4);
        int off = writePos;
        writeInt(1951551059, 4);
        for (int i = 0; i < chunkLen - 1; i++) {
            writeInt(255, 1);
        }
        writeInt(0, 1);
        writeInt(crc32(-1, pngBuffer, off, chunkLen + 4), 4);
    }

    /**
     * Unpacks the first big-endian int of a compact image: bit 30 into interlace (which actually
     * controls the transparency chunk), bits 26–29 bit depth, bits 17–25 width, bits 8–16 height,
     * and the low byte palette entries minus one. Example: low byte 15 gives 16 entries of 3
     * bytes, 48 in all.
     */
    private static void readHeader(byte[] hdr, int offset) {
        int hdrVal = readInt32BigEndian(hdr, offset);
        interlace = (hdrVal >> 30) & 1;
        bitDepth = (hdrVal >> 26) & 15;
        paletteSize = (hdrVal & 255) + 1;
        paletteSize *= 3;
        imageH = (hdrVal >> 8) & 511;
        imageW = (hdrVal >> 17) & 511;
    }

    /**
     * Results of readHeader and computeSizes, shared by the PNG writers of one encodeImage call.
     */
    static int imageW = 0;
    static int imageH = 0;
    static int bitDepth = 0;
    static int paletteSize = 0;
    static int chunkExtra = 0;
    static int rawSize = 0;
    static int interlace = 0;
    static int bufferSize = 0;
    static int outputSize = 0;

    /**
     * Sizes one PNG. Each row holds ceil(width × bpp / 8) bytes plus a filter byte: width 10 at 4
     * bits gives 5 + 1, and 8 rows give rawSize 48. bufferSize adds signature and IHDR (33), PLTE,
     * the optional 13-byte tRNS, IDAT with 11 bytes of zlib and block framing, and IEND.
     * outputSize is where IDAT's type begins.
     */
    private static int computeSizes(int width, int height, int bpp, int palLen, int filter) {
        int rowBytes = (width * bpp + 7) / 8;
        chunkExtra = filter == 0 ? 0 : 13;
        rawSize = (rowBytes + 1) * height;
        bufferSize = 33 + (palLen + 12) + chunkExtra + (rawSize + 11 + 12) + 12;
        outputSize = (33 + palLen) + 12 + chunkExtra + 4;
        return rowBytes;
    }

    // PNG signature, IHDR and PLTE chunks, optional tRNS, then the IDAT header with a stored zlib block
    private static void writeHeaders(byte[] palData, int width, int height, int bpp, int palLen, int filter, int interlaced, int idatLen) {
        // palData is read from index filter (4 here), just past the compact header.
        pngBuffer = new byte[bufferSize];
        writePos = 0;
        writeInt(-1991225785, 4);
        writeInt(218765834, 4);
        writeInt(13, 4);
        writeInt(1229472850, 4);
        writeInt(width, 4);
        writeInt(height, 4);
        writeInt(bpp, 1);
        writeInt(50331648, 4);
        // The IHDR CRC covers its type and 13 data bytes, 17 bytes from offset 12.
        int c = crc32(-1, pngBuffer, 12, 17);
        writeInt(c, 4);
        writeInt(palLen, 4);
        writeInt(1347179589, 4);
        System.arraycopy(palData, filter, pngBuffer, writePos, palLen);
        writePos += palLen;
        c = crc32(-1, pngBuffer, 37, palLen + 4);
        writeInt(c, 4);
        if (interlaced != 0) {
            writeEmptyChunk(1);
        }
        int chunkLen = 11 + idatLen;
        writeInt(chunkLen, 4);
        writeInt(1229209940, 4);
        writeInt(7904257, 3);
        // The stored block's length is written little-endian, followed by its ones' complement.
        // Example: 0x0130 becomes bytes 0x30, 0x01. The field holds 16 bits, so rawSize must stay
        // below 65536.
        int lenVal = idatLen << 8 | idatLen >> 8 & 255;
        lenVal = lenVal & 65535;
        writeInt(lenVal, 2);
        writeInt(~lenVal, 2);
    }

    // closes the IDAT chunk (Adler-32 and CRC) and appends IEND
    private static void writeChunk(int offset, int len) {
        // offset is IDAT's type position, so the CRC spans the type, zlib header, stored block and
        // Adler sum. The Adler sum is taken over the raw rows only.
        int a32 = adler32(pngBuffer, writePos, len);
        writePos += len;
        writeInt(a32, 4);
        int crcLen = writePos - offset;
        int c = crc32(-1, pngBuffer, offset, crcLen);
        writeInt(c, 4);
        writeInt(0, 4);
        writeInt(1229278788, 4);
        writeInt(-1371381630, 4);
    }

    /**
     * Output of encodeImage. It is replaced on every call, so callers must use or copy it before
     * the next encode.
     */
    static byte[] pngBuffer = null;
    static int writePos = 0;

    /**
     * Turns a compact image (header int, palette, then raw rows that already include filter bytes)
     * into PNG bytes. The rows are copied unchanged into one uncompressed deflate block, which is
     * why the total size is known in advance.
     */
    private static void encodeImage(byte[] data, int flag) {
        int off = 0;
        readHeader(data, off);
        int width = imageW;
        int height = imageH;
        computeSizes(width, height, bitDepth, paletteSize, interlace);
        off = off + 4;
        writeHeaders(data, width, height, bitDepth, paletteSize, off, interlace, rawSize);
        System.arraycopy(data, off + paletteSize, pngBuffer, writePos, rawSize);
        writeChunk(outputSize, rawSize);
    }

    /**
     * Type 0 draws the levelNames label index radius at a world position. Other types draw a red
     * circle in a radius-sized box whose top-left corner is (x, y), and nothing when radius is not
     * positive.
     */
    public static void drawCircle(Graphics g, int x, int y, int radius, int type) {
        if (type == 0) {
            drawLabel(g, x, y, radius);
        } else {
            if (-1 == clipRect(g, 0, 0, 91, 80)) return;
            g.setColor(16711680);
            if (radius > 0) {
                g.drawArc(x, y, radius, radius, 0, 360);
            }
        }
    }

    /**
     * Draws a level name above a world point when its x is in view. The name is centred, but
     * pinned left-aligned at x 4 or right-aligned at x 97 when it would cross an edge. The fit
     * test uses the system font's width while drawText uses the bitmap font.
     */
    public static void drawLabel(Graphics g, int x, int y, int index) {
        int cx = x - cameraX;
        if (cx >= 0 && cx <= 91) {
            if (-1 == clipRect(g, 0, 0, 91, 80)) return;
            g.setFont(fontSmall);
            g.setColor(11335420);
            int flags = 17;
            if (cx - (fontSmall.stringWidth(levelNames[index]) >> 1) < 4) {
                cx = 4;
                flags = 20;
            }
            if (cx + (fontSmall.stringWidth(levelNames[index]) >> 1) > 97) {
                cx = 97;
                flags = 24;
            }
            drawText(g, levelNames[index], cx, y - cameraY - 4, 16711680, flags, 91);
            return;
        }
    }

    /**
     * Fills a rectangle and stripes it every 2 px from the bottom edge up, in a darker shade.
     */
    public static void fillPanel(Graphics g, int x, int y, int w, int h) {
        if (clipRect(g, x, y, w, h) == -1) return;
        g.setColor(88, 89, 115);
        g.fillRect(x, y, w, h);
        g.setColor(40, 41, 67);
        for (int py = y + h; py > y; py -= 2) {
            g.drawLine(x, py, x + w, py);
        }
    }

    /**
     * Reads up to 1024 bytes of the jar manifest and takes the MIDlet-Version value: 15 characters
     * for the key plus one space are skipped, and it stops one character before the newline. That
     * value goes into uiStrings[121] in place of its first "0.0.1"; the five characters after that
     * point are skipped. Any failure prints and returns uiStrings[121] unchanged.
     */
    public String readVersionName() {
        try {
            InputStream in = null;
            in = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
            byte[] manifestData = new byte[1024];
            in.read(manifestData);
            in.close();
            String manifest = new String(manifestData);
            int pos = manifest.indexOf("MIDlet-Version:");
            String version = manifest.substring(pos + 15 + 1, manifest.indexOf("\n", pos) - 1);
            manifestData = null;
            in = null;
            // replaces the "0.0.1" placeholder in the about text with the manifest version
            int verStart = uiStrings[121].indexOf("0.0.1");
            String result = uiStrings[121].substring(0, verStart);
            result = new StringBuffer().append(result).append(version).toString();
            result = new StringBuffer().append(result).append(uiStrings[121].substring((verStart + 4) + 1)).toString();
            return result;
        } catch (Exception e) {
            java.lang.System.out.println("err manifest");
        }
        return uiStrings[121];
    }

    /**
     * Moves to the next stage, or to stage 0 of the next level. Past the last level it returns to
     * the main menu. Otherwise it opens the briefing, marks the stage unlocked and raises
     * unlockedLevel or maxStageIndex if this stage is further on. Flags are saved in every case.
     */
    void advanceStage() {
        if (stageIndex < stageCells[levelIndex].length - 1) {
            stageIndex++;
        } else {
            levelIndex++;
            stageIndex = 0;
        }
        if (levelIndex >= stageWidths.length) {
            state = 3;
            levelIndex = 0;
        } else {
            startLevel();
            unlockFlags[levelIndex][stageIndex] = 1;
            if (unlockedLevel < levelIndex) {
                unlockedLevel = (byte) levelIndex;
                maxStageIndex = 0;
            } else if (unlockedLevel == levelIndex && maxStageIndex < stageIndex) {
                maxStageIndex = (byte) stageIndex;
            }
        }
        saveFlags();
    }

    /**
     * Clips g to a rectangle cut to the 101×80 screen and returns 1, or -1 when the rectangle lies
     * wholly outside. Example: (−5, 10, 20, 5) becomes (0, 10, 15, 5). Edges exactly on the screen
     * border still count as inside, with a size of 0.
     */
    static int clipRect(Graphics g, int x, int y, int w, int h) {
        if (x + w >= 0 && y + h >= 0 && x <= 101 && y <= 80) {
            if (x < 0) {
                w += x;
                x = 0;
            }
            if (y < 0) {
                h += y;
                y = 0;
            }
            if (x + w > 101) {
                w = 101 - x;
            }
            if (y + h > 80) {
                h = 80 - y;
            }
            g.setClip(x, y, w, h);
            return 1;
        }
        return -1;
    }

    /**
     * Same clipping, but against maxW × maxH instead of the screen; drawTiles uses it with the
     * tile cache's size.
     */
    static int clipRectBounded(Graphics g, int x, int y, int w, int h, int maxW, int maxH) {
        if (x + w >= 0 && y + h >= 0 && x <= maxW && y <= maxH) {
            if (x < 0) {
                w += x;
                x = 0;
            }
            if (y < 0) {
                h += y;
                y = 0;
            }
            if (x + w > maxW) {
                w = maxW - x;
            }
            if (y + h > maxH) {
                h = maxH - y;
            }
            g.setClip(x, y, w, h);
            return 1;
        }
        return -1;
    }
}

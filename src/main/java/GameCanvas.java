/*
 * Drives a small-screen game from one full-screen canvas. run calls tick, repaint and
 * serviceRepaints at intervals of at least 80 ms. tick advances a state machine chosen by
 * gameState (and by subState during play), and paint draws the screen that the same state picks.
 * Key events become bit masks, which updateInput merges into inputState once per tick and which
 * consumeKey takes away as each screen reacts. Loading is spread over many ticks through loadStep,
 * which loadCommon and loadLevel raise to 100 while a bar is drawn from it. Static fields share
 * the camera, map, sprite tables and key state with World, Player and Actor, and record stores
 * keep progress, the sound setting and high scores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * As a FullCanvas it draws over the whole display. Every drawing routine assumes a 96-by-65
 * screen: the left 87 columns show the world and the right 9 columns hold the HUD strip.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * When true, drawWorld covers the 87-by-65 play area with white after everything else has been
     * drawn. Finishing a level load sets it back to false.
     */
    public static boolean whiteFlash = false;

    /**
     * Action picked in the in-play action menu (subState 1): 1 OPEN, 2 FLASH, 3 FRAG, 4 CANCEL,
     * matching actionNames[pauseChoice - 1]. It is 0 while nothing has been picked, and tick
     * restores 0 once the blink ends.
     */
    int pauseChoice = 0;

    /**
     * Frames remaining for screen blink effects.
     */
    public static int blinkTimer = 0;

    /**
     * Global frame counter incremented every tick (mod 20000).
     */
    public static int frameCounter = 0;

    /**
     * Toggle showing FPS and memory stats (debug).
     */
    static boolean showStats = false;

    /**
     * Source sheet for the HUD; drawHudIcon copies clipped pieces of it into hudBuffer.
     */
    static Image hudImage;
    /**
     * Off-screen 9-by-65 strip that drawHudIcon composes and paint copies to x 87 during play and
     * pause.
     */
    static Image hudBuffer;
    static Graphics hudGraphics;
    /**
     * False until the first drawHudIcon call. paint copies hudBuffer to the screen only after
     * that, so a strip that has not been built is never shown.
     */
    static boolean hudReady = false;

    /**
     * Main menu cursor. The arrow keys cycle it through 0 to 5 only, so entry 6 is never reached
     * from them. The screens it opens (7, 8, 9) also use it to pick their title from
     * mainMenuItems.
     */
    int menuIndex;
    /**
     * Pause menu cursor over pauseMenuItems, 0 to 4; it is reset to 0 each time the pause menu
     * opens.
     */
    int subMenuIndex;

    /**
     * Mission chosen on screen 4, limited to 0..saveData[0]. It selects the config tables, the
     * high scores and the level to load.
     */
    int missionIndex;
    /**
     * Level inside missionIndex, limited on screen 5 to 0..saveData[missionIndex + 1].
     */
    int levelIndex;
    /**
     * Three progress bytes stored as record 1 of "LEVEL". Entry 0 is the highest mission that may
     * be picked, and entry m + 1 is the highest level that may be picked in mission m.
     */
    public static byte[] saveData;

    /**
     * Lines of the current mission text, rebuilt by paint on screens 5 and 11. tick reads its
     * length when paging on screen 5, so that screen must have been painted at least once.
     */
    String[] textLines;
    /**
     * Index of the first line drawList shows. Paging moves it by pageSize, and screens reset it to
     * 0 on entry.
     */
    static int scrollOffset = 0;
    /**
     * Lines per page from the most recent drawList call, so tick's paging steps always match the
     * list that was last drawn.
     */
    static int pageSize = 0;
    /**
     * Screen to go back to from the quit confirmation. The value 14 also tells screen 8 that it
     * was reached from the level statistics, so confirming there moves on to the next level.
     */
    public static int returnState = 0;
    /**
     * Top-level screen: 0 splash, 1 loading, 2 title, 3 main menu, 4 mission choice, 5 level
     * choice, 6 pause, 7 controls, 8 high scores, 9 credits, 10 quit confirmation, 11 level
     * loading, 12 play, 14 level statistics. Both tick and paint switch on it.
     */
    public static int gameState = 0;

    /**
     * Phase inside screen 12: 0 world running, 1 action menu, 2 progress bar, 3 result banner, 4
     * briefing, 5 retry prompt, 6 ending text.
     */
    public static int subState = 0;
    /**
     * Set when the saved progress bytes are 1, 4, 3 at start-up, or when mission 1 level 3 is
     * completed. While it is set, finishing a level no longer raises saveData.
     */
    public static boolean bonusUnlocked = false;
    /**
     * Screen position where drawProgressBar draws the action bar, set by showMessage from the
     * actor's position and the camera.
     */
    public static int progressX = 0;
    public static int progressY;
    /**
     * Remaining bar width, counting from 15 down to 0, decreased by one on each painted frame in
     * subState 2. A value below 0 means the bar has run out and tick moves on.
     */
    public static int progressFill;
    /**
     * Selection on the data screens: the mission row on screen 8 and the statistics page (0 to 2)
     * on screen 14. It is also reset when a level starts.
     */
    int selectedIndex;
    /**
     * Which notice drawWorld shows at the bottom while blinkTimer is positive: 0 shows
     * messages[8], 1 messages[11] and 2 messages[12]; -1 shows none.
     */
    public static byte messageType = -1;
    /**
     * Image reloaded from /imgres by paint on the menu screens. It is set to null when the splash
     * ends and before a level loads, so its memory can be collected.
     */
    static Image menuImage = null;
    /**
     * Index into missionMessages for the banner of subState 3, set by showMessage. -1 means no
     * banner, so the bar only returns to play. Kinds 4 and 5 are the level complete and failed
     * banners.
     */
    public static byte pendingKind = 0;
    /**
     * Briefing shown in subState 4 while World.state is 1. A '#' and then a '+' split it into up
     * to three lines.
     */
    public static String briefingText;
    /**
     * Camera copied from World at the start of drawWorld; every world-to-screen conversion in this
     * class subtracts it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Quarter of the action-menu panel; drawActionButtons draws it four times with mirroring to
     * make the whole panel.
     */
    static Image compassImage;
    /**
     * Debug counter for drawDebugInfo: frames painted since the current second began.
     */
    static int framesThisSecond = 0;
    long fpsStartTime = System.currentTimeMillis();
    int fps = 0;
    boolean showFps = true;
    long freeMemory = 0;
    long peakFree = 0;
    /**
     * Total heap in kilobytes, read once when the canvas is created.
     */
    long totalMemory = Runtime.getRuntime().totalMemory() / 1024;
    /**
     * Font.getFont(face, style, size): 0, 0, 8 is the system face, plain, small. The fonts below
     * use bold (1) with small, large (16) or medium (0) sizes. Menu entries use these fonts; most
     * other text uses the bitmap font of drawText.
     */
    static Font smallFont = Font.getFont(0, 0, 8);

    static Font boldSmallFont = Font.getFont(0, 1, 8);

    static Font titleFont = Font.getFont(0, 1, 16);

    static Font boldMediumFont = Font.getFont(0, 1, 0);

    static Font plainFont = Font.getFont(0, 0, 0);
    /**
     * Tile columns and rows currently held in mapBuffer, inclusive. drawMap compares them with the
     * camera's range and draws only the tiles that came into view.
     */
    int lastTileLeft;
    int lastTileRight;
    int lastTileTop;
    int lastTileBottom;
    /**
     * Makes drawMap fill mapBuffer with the whole visible range on its next call; set when a level
     * has finished loading.
     */
    boolean redrawAll = true;

    /**
     * Tile cache of viewWrapWidth by viewWrapHeight pixels, used as a ring in both directions, so
     * scrolling only draws the newly exposed row or column.
     */
    static Image mapBuffer;
    /**
     * Graphics of mapBuffer, also drawn into by drawTile.
     */
    static Graphics mapGraphics;

    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run neither ticks nor paints.
     */
    boolean hidden = false;

    /**
     * The game loop in run continues while this is true. When the loop ends normally, shutdown
     * saves the settings.
     */
    private boolean running = true;
    long lastFrameTime;
    /**
     * Key bits the game logic sees this tick, built by updateInput; consumeKey reads and clears
     * them.
     */
    static int inputState = 0;
    /**
     * Bits from keyPressed and keyRepeated since the last tick.
     */
    static int pressedKeys = 0;
    /**
     * Bits from keyReleased since the last tick. It also keeps keys that were both pressed and
     * released in the previous tick, so those are cleared one tick late.
     */
    static int releasedKeys = 0;
    static int heldKeys = 0;

    static byte unusedFlag = 0;

    /**
     * 1 plays sounds and 0 mutes them. It is loaded from record "SOUND" and written back by
     * shutdown.
     */
    private static byte soundSetting = 1;

    /**
     * Raw clip data from /sound.bin, one array per sound id, filled by loadSounds. playSound skips
     * ids whose entry is null.
     */
    static byte[][] soundClips = (byte[][]) null;
    static int soundCount;

    /**
     * The one Sound object in use; playSound re-initialises it for each new clip instead of
     * creating another.
     */
    static Sound currentSound = null;
    /**
     * Number of levels over all missions, counted by loadConfig and used as the length of
     * highScores.
     */
    static byte totalLevels;
    /**
     * Per-mission tables read from /config and indexed by mission number. unloadConfig clears them
     * once a level has loaded, and loadConfig(false) rebuilds them when a menu needs them again.
     */
    static short[] missionIds;
    static String[] missionNames;
    static String[] missionTexts;
    /**
     * One short per level in each mission. This class reads only each row's length, which is the
     * mission's level count.
     */
    static short[][] levelCounts;
    static String[][] levelNames;
    /**
     * Resource path of each level, with a leading '/' added by loadConfig.
     */
    static String[][] levelPaths;
    static byte[][] missionData;
    /**
     * Images read from /common. Actor.tileIndex maps an animation set to the image that drawSprite
     * cuts its parts from.
     */
    static Image[] sprites;
    /**
     * Tile image of the current level; tile i is cut from column i % tilesPerRow and row i /
     * tilesPerRow.
     */
    static Image tileSheet;
    /**
     * Stream kept open across loadStep calls, so each stage of loadCommon or loadLevel continues
     * where the previous tick stopped.
     */
    public static InputStream resourceStream;
    /**
     * Count read before each repeated block of /common; it is reused, first for animation sections
     * and then for images.
     */
    public static int sectionCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    /**
     * Base-2 logarithm of tileSize, e.g. 4 for 16-pixel tiles, used to turn tile counts into
     * pixels with shifts.
     */
    public static int tileShift;
    /**
     * Number of tiles in one row of tileSheet: its width shifted right by tileShift.
     */
    public static int tilesPerRow;
    /**
     * Size of mapBuffer: the view plus two tiles, rounded down to whole tiles, e.g. 112 by 96 for
     * 16-pixel tiles.
     */
    public static int viewWrapWidth;
    public static int viewWrapHeight;
    /**
     * One byte per tile, row by row. The low 6 bits pick the tile, 0x40 mirrors it horizontally
     * and 0x80 vertically, and -1 marks an empty black square.
     */
    public static byte[] mapTiles;
    static boolean mapLoaded = false;
    /**
     * Loading progress from 0 to 100. loadCommon and loadLevel each perform the stage it points at
     * and then jump it to the next stage's value; the loading screens draw their bar from it.
     */
    public static int loadStep = 0;
    public static int loadSubStep = 0;
    static int scriptLength;
    /**
     * For each entity whose flags have 0x2000: flags, prototype, the raw flags byte, offset into
     * scriptBytes and byte count. The other rows stay zero.
     */
    public static short[][] entityData;
    /**
     * Bytes of all deferred entities, joined in record order and trimmed to scriptLength.
     */
    public static byte[] scriptBytes;
    /**
     * 5000-byte scratch buffer filled while a level loads, then copied to scriptBytes and dropped.
     */
    static byte[] scriptBuffer;
    /**
     * Number of weather particles; the particle arrays below are sized from it when the canvas is
     * created.
     */
    static int particleCount = 40;
    /**
     * Particle state in world coordinates: position, a horizontal step of -1, 0 or 1, and a draw
     * mode where non-zero draws a single dot and 0 a 2-by-2 square.
     */
    private int[] particleX = new int[particleCount];
    private int[] particleY = new int[particleCount];
    private int[] particleSeed = new int[particleCount];
    private int[] particleDx = new int[particleCount];
    private byte[] particleIsLine = new byte[particleCount];
    /**
     * Current wind step, -1 or 1, and the drawWeather calls left before a new one is picked.
     */
    private int windDirection;
    private int windTimer;
    private boolean particlesInit = false;
    private boolean idleFlag = false;
    /**
     * When false, weather particles stay still and the wind does not change.
     */
    static boolean windEnabled = true;
    /**
     * animFrame returns to 0 whenever it is a multiple of animStep; with the value 1 it stays 0.
     */
    static int animStep = 1;
    int animFrame = 0;
    int speedLimit = 5;
    int burstLength = 3;
    /**
     * Base number of weather updates between wind changes; each change adds -7 to 7 more.
     */
    int windPeriod = 20;
    /**
     * X position of each glyph in fontImage, in glyphChars order. The last five entries repeat the
     * offsets of A, O, U, ! and ?, so the umlauts and the inverted marks reuse those glyphs.
     */
    public static final int[] glyphOffsets = {
          0, 4, 8, 12, 16, 20, 24, 28, 32, 34, 38, 42, 46, 52,
         57, 61, 65, 70, 74, 78, 82, 86, 90, 96, 100, 104, 108,
        112, 116, 120, 124, 128, 132, 136, 140, 144, 148, 150,
        152, 154, 156, 158, 164, 170, 176, 180, 0, 57, 82, 154, 176
    };

    /**
     * Pixel width of each glyph, in the same order as glyphChars and glyphOffsets.
     */
    public static final int[] glyphWidths = {
        4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 4, 4, 6, 5, 4,
        4, 5, 4, 4, 4, 4, 4, 6, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4, 4, 4, 2, 2, 2, 2, 2, 5, 5, 6, 4,
        6, 4, 4, 4, 2, 4
    };

    /**
     * Characters of the font image in order. drawText finds A to Z and 1 to 9 by arithmetic, so
     * those must stay at indices 0 to 34. '0' and the rest are found by a search from index 35.
     */
    public static final char[] glyphChars = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
        'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', ':', ',',
        '.', '!', '\'', '%', '-', '/', '?', '@', 'Ä', 'Ö', 'Ü', '¡', '¿'
    };
    /**
     * Bitmap font strip holding three colour rows, each 5 pixels high, at y 0, 5 and 10.
     */
    static Image fontImage;
    /**
     * Best score of every level across all missions. Level l of mission m sits at the sum of the
     * level counts of the missions before m, plus l.
     */
    static int[] highScores;
    /**
     * Four key sequences checked by checkCombos. Column 0 of each row is the current position and
     * starts at 1. Each other value is a keyToMask bit, e.g. 256 is key 4 and 1024 is key 6.
     */
    int[][] comboCounters = {
        {1, 256, 1024, 128, 1024, 1024, 128, 128}, 
        {1, 2048, 2048, 1024, 4096, 128, 64, 4096}, 
        {1, 64, 64, 256, 2048, 2048, 1024, 1024}, 
        {1, 64, 64, 4096, 4096, 256, 1024, 256}
    };

    /**
     * Main menu entries; tick cycles the cursor over the first six only.
     */
    public static final String[] mainMenuItems = {
        "CAMPAIGN", "SOUND", "CONTROLS", "HIGHSCORES", "ABOUT", "QUIT", "EXTRA"
    };

    /**
     * Pause menu entries; index 3 shows the sound setting after its name.
     */
    public static final String[] pauseMenuItems = {"RESUME", "RESTART", "MAIN MENU", "SOUND", "QUIT"};

    /**
     * Shared strings looked up by index: 0 and 1 give the sound state, 2 the quit question, 5 to 7
     * the retry prompt, 8, 11 and 12 the notices, and 9, 10, 14 and 15 the remaining counts.
     */
    public static final String[] messages = {
        "ON", "OFF", "ARE YOU SURE?", "MISSION", "Press 5 to skip", "RETRY?", "YES", "NO", "Negative sir!", 
        "HOSTAGES REMAINING", "HOSTAGE REMAINING", "Head shot!", "Door is locked!", "press any key", 
        "BOMBS REMAINING", "BOMB REMAINING"
    };

    /**
     * Text of the ending screen; entry 0 is drawn as its title and the whole array is paged below
     * it.
     */
    public static final String[] endingLines = {
        "congratulations!", "Thanks team,", "your bravery and", "skill led to", "the elimination", 
        "of the terrorist", "threat."
    };
    /**
     * Lines of the credits screen, paged five at a time. The version line is built from the
     * MIDlet-Version property when the canvas is created.
     */
    String[] creditLines = {
        "Info and support:", "www.northwind.example", "support@northwind.example", "Rainbow Six 3", 
        (new StringBuffer()).append("version ").append(CMIDlet.instance.getAppProperty("MIDlet-Version")).toString(), 
        "Programming", "Alan Brook", "Ben Carter", "", "", "Engine Dev.", "Chris Dale", "Dan Evans", 
        "", "", "Artist", "Eli Ford", "Fay Grant", "gus hale", "", "Game Design", "Hal Irving", 
        "ivy jones kerr", "", "", "Art Director", "Jack Lowe", "", "Design Director", 
        "Kurt Mason", "Exec. Producer", "Hal Irving", "Leo Nash", "", "", 
        "Producer", "Max Olsen", "", "Studio Manager", "ned price", "QA Manager", 
        "Oscar Quinn", "", "QA Assurance", "Paul Ross", "Ray Stone", 
        "Sam Tate", "Tom Upton"
    };

    /**
     * Labels for the statistics screen: 0 is the title, 1 to 5 belong to page 0, 6 to 9 to page 1,
     * and 10 and 11 to page 2.
     */
    public static final String[] statLabels = {
        "level stat.", "clear time", "enemies killed", "normal", "silent kill", "headshot", "hostage saved", 
        "team", "men alive", "hp left", "best score", "your score"
    };

    /**
     * Labels of the action menu, drawn at the top, left, right and bottom by drawActionButtons.
     */
    public static final String[] actionNames = {"OPEN", "FLASH", "FRAG", "CANCEL"};

    /**
     * Control help drawn five lines per page, in groups of a description, its keys and an empty
     * spacer line.
     */
    public static final String[] controlHints = {
        "move the cursor", "2, 4, 6, 8", "", "open fire and action", "5", 
        "throw grenade", "3 or 9", "", "throw flashbang", "1 or 7", 
        "use knife", "press 0"
    };

    /**
     * Banners indexed by pendingKind. 0 to 3 follow an action, 4 ends a level successfully and 5
     * marks a failed one.
     */
    String[] missionMessages = {
        "HOSTAGE SAVED", "BOMB DEFUSED", "YOU GOT 2 GRENADES", "CT JOINS YOUR TEAM", 
        "MISSION COMPLETE", "MISSION FAILED"
    };

    /**
     * Draws the pause menu as a 20-pixel band across the middle of the screen, showing only the
     * entry under subMenuIndex between blinking arrows.
     */
    void drawPauseMenu(Graphics graphics)
    {
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(88, 89, 115);
        graphics.fillRect(0, 23, 96, 20);
        graphics.setColor(40, 41, 67);

        // Darker lines on every second row, from 43 up to 25, stripe the band.
        for(int i = 43; i > 23; i -= 2)
        {
            graphics.drawLine(0, i, 96, i);
        }

        graphics.setColor(0xffffff);
        graphics.setFont(boldSmallFont);
        String s;

        // Entry 3 is SOUND, so it shows ON or OFF from soundSetting.
        if(subMenuIndex == 3)
        {
            String s1;

            if(soundSetting == 1)
                s1 = new String(messages[0]);
            else
                s1 = new String(messages[1]);

            s = (new StringBuffer()).append(pauseMenuItems[subMenuIndex]).append(": ").append(s1).toString();
        } else
        {
            s = pauseMenuItems[subMenuIndex];
        }

        // Anchor 17 is TOP | HCENTER, which centres the text on x 48.
        graphics.drawString(s, 48, 30, 17);
        drawCursor(graphics, 0, 32, s);
    }

    /**
     * Draws the main menu entry under menuIndex, centred at y 50 under the title image, with
     * blinking arrows on either side.
     */
    void drawMainMenu(Graphics graphics)
    {
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(0xffffff);
        graphics.setFont(boldSmallFont);
        String s;

        // Entry 1 is SOUND, which shows its current state.
        if(menuIndex == 1)
        {
            String s1;

            if(soundSetting == 1)
                s1 = new String(messages[0]);
            else
                s1 = new String(messages[1]);

            s = (new StringBuffer()).append(mainMenuItems[menuIndex]).append(": ").append(s1).toString();
        } else
        {
            s = mainMenuItems[menuIndex];
        }

        graphics.drawString(s, 48, 50, 17);
        drawCursor(graphics, 0, 52, s);
    }

    /**
     * Draws two small triangles pointing outward at baseX and 93 - baseX, so they mirror each
     * other about the screen centre. They show for 3 of every 6 frames, which makes them blink.
     */
    void drawCursor(Graphics graphics, int baseX, int baseY, String text)
    {
        graphics.setClip(0, 0, 96, 65);
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        if(frameCounter % 6 < 3)
        {
            // 0xffffffff is opaque white in the ARGB colour that DirectGraphics takes.
            directgraphics.fillTriangle(baseX, baseY + 2, baseX + 3, baseY, baseX + 3, baseY + 4, 0xffffffff);
            directgraphics.fillTriangle(93 - baseX, baseY + 2, 90 - baseX, baseY + 4, 90 - baseX, baseY, 0xffffffff);
        }
    }

    // Red marker at the bottom left corner for the left soft key.
    void drawSelectHint(Graphics graphics)
    {
        graphics.setClip(0, 0, 96, 65);
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        directgraphics.fillTriangle(0, 59, 6, 59, 3, 65, 0xffff0000);
    }

    // Icon at the bottom right corner for the right soft key.
    void drawBackHint(Graphics graphics)
    {
        // The 6-by-6 clip shows the part of sprites[5] that starts at 33, 41 in that image,
        // because the image is placed at 57, 18.
        graphics.setClip(90, 59, 6, 6);
        graphics.drawImage(sprites[5], 57, 18, 20);
    }

    /**
     * Draws up to pageNum strings from scrollOffset, 9 pixels apart from y 15, and records pageNum
     * in pageSize for tick's paging. With drawIndicator set, an up arrow appears when earlier
     * lines exist, and a down arrow at 15 + topY when more lines follow, e.g. at y 60 for the
     * controls list.
     */
    void drawList(Graphics graphics, String items[], int pageNum, int topY, boolean drawIndicator)
    {
        pageSize = pageNum;
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 96, 65);

        if(drawIndicator)
        {
            if(scrollOffset != 0)
            {
                directgraphics.fillTriangle(48, 11, 46, 13, 50, 13, 0xffffffff);
            }

            if(scrollOffset + pageNum < items.length)
            {
                directgraphics.fillTriangle(48, 15 + topY, 46, 15 + topY - 2, 50, 15 + topY - 2, 0xffffffff);
            }
        }

        for(int i = 0; i < pageNum; i++)
        {
            int j = scrollOffset + i;
            // The last page may be short, so drawing stops at the end of the array.
            if(j >= items.length)
            {
                break;
            }

            drawText(graphics, items[j], 5, 15 + i * 9, 10, 20);
        }
    }

    /**
     * Paints the standard menu backdrop: a striped screen, a dark panel from y 12 and an optional
     * title centred at the top. trim leaves 12 pixels under the panel for a line of text instead
     * of 3, so the panel is 41 pixels tall rather than 50.
     */
    public void drawMenuBackground(Graphics graphics, String title, boolean trim)
    {
        int footer = 3;
        if(trim)
        {
            footer = 12;
        }

        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(743021);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setColor(15954);

        for(int i = 0; i < 65; i += 2)
        {
            graphics.drawLine(0, i, 96, i);
        }

        graphics.setColor(31, 32, 54);
        graphics.fillRect(3, 12, 90, 65 - footer - 12);
        graphics.setColor(0xffffff);

        if(title != null)
        {
            drawText(graphics, title, 48, 4, 0, 17);
        }
    }

    /**
     * Advances one frame of logic for the current screen, then counts frameCounter. Keys are taken
     * with consumeKey so each press acts once, and screens change by setting gameState (and
     * subState in play) for the next paint. Most masks combine an arrow with its number key: 65 is
     * up or 2, 4098 down or 8, 260 left or 4, 1032 right or 6, 328192 select, left soft key or 5,
     * and 131072 the right soft key.
     */
    public void tick() {
        try {
            // Key events that arrived since the last tick are merged first, so every check below
            // sees the same input.
            updateInput();
            switch (gameState) {
                case 0: // 开机画面
                    // 71 ticks of at least 80 ms each keep the splash up for at least about 5.7
                    // seconds; paint changes its page at frames 40 and 55.
                    if (frameCounter > 70) {
                        gameState = 1; // 进入载入
                        loadStep = 0; // 初始化载入进度
                        menuImage = null; // 释放内存
                    }
                    break;

                case 1: // 载入画面
                    // One loading stage runs per tick, so paint can draw the bar between stages.
                    loadCommon();
                    if (loadStep == 100) {
                        loadStep = 0;
                        loadSounds(); // 载入声音
                        playSound(2, 0); // 播放音效
                        // Reads the mission tables and, because the flag is true, the saved high
                        // scores, sized by the level total.
                        loadConfig(true);
                        gameState = 2; // 进入logo画面
                    }
                    break;

                case 2: // logo画面
                    // 524275 has every key bit from keyToMask except 4 (left) and 8 (right), so
                    // any other key leaves the title.
                    if (consumeKey(524275, true)) {
                        gameState = 3; // 进入主菜单
                    }
                    break;

                case 3: // 主菜单
                    // Gets the raw input before consumeKey clears any bits, so combo keys also
                    // move the cursor.
                    checkCombos(inputState);
                    // After combo row 3 completes, progress is set to 1, 4, 3, the pattern the
                    // constructor recognises as unlocked. shutdown or the next level completion
                    // writes it to the store.
                    if (World.hasStatusFlag(3)) {
                        saveData[0] = 1;
                        saveData[1] = 4;
                        saveData[2] = 3;
                    }
                    if (consumeKey(328192, true)) { // 按下5、确认键或左软键
                        playSound(9, 1);
                        // Entry 6 shares the campaign path; frameCounter restarts for the mission
                        // screen.
                        switch (menuIndex) {
                            case 0:
                            case 6:
                                gameState = 4; // 任务选择界面
                                missionIndex = 0;
                                frameCounter = 0;
                                break;
                            case 1:
                                toggleSound();
                                break;
                            case 2:
                                scrollOffset = 0;
                                gameState = 7; // 帮助界面
                                break;
                            case 3:
                                gameState = 8; // 排行榜
                                selectedIndex = 0;
                                returnState = 3;
                                break;
                            case 4:
                                gameState = 9; // 制作人员名单
                                scrollOffset = 0;
                                break;
                            case 5:
                                returnState = gameState; // 退出确认
                                gameState = 10;
                                break;
                        }
                    } else {
                            // 325 also includes keys 4 and 2, just as 5130 below also includes
                            // keys 6 and 8.
                            if (consumeKey(325, true)) { // 上或左
                                menuIndex--;
                                if (menuIndex < 0) {
                                    // Wraps to length - 2, index 5, so the cursor never lands on
                                    // the last entry.
                                    menuIndex = mainMenuItems.length - 2;
                                }
                            } else if (consumeKey(5130, true)) { // 下或右
                                menuIndex++;
                                if (menuIndex > mainMenuItems.length - 2) {
                                    menuIndex = 0;
                                }
                            }
                        }
                    break;

                case 4: // 任务选择
                    if (consumeKey(328192, true)) {
                        playSound(9, 1);
                        levelIndex = 0;
                        scrollOffset = 0;
                        gameState = 5; // 关卡选择
                    } else if (consumeKey(260, true)) {
                        playSound(8, 1);
                        // Moving past either end wraps between 0 and the highest unlocked mission
                        // in saveData[0].
                        if (missionIndex == 0) {
                            missionIndex = saveData[0];
                        } else {
                            missionIndex--;
                        }
                    } else if (consumeKey(1032, true)) {
                        playSound(8, 1);
                        if (missionIndex == saveData[0]) {
                            missionIndex = 0;
                        } else {
                            missionIndex++;
                        }
                    } else if (consumeKey(131072, true)) {
                        playSound(9, 1);
                        gameState = 3; // 返回主菜单
                    }
                    break;

                case 5: // 关卡选择
                    if (consumeKey(328192, true)) {
                        playSound(9, 1);
                        gameState = 11; // 准备关卡加载
                        // Frees the menu image before level data takes up memory.
                        menuImage = null;
                    } else if (consumeKey(260, true)) {
                        playSound(8, 1);
                        // Same wrap as on the mission screen, bounded by the highest unlocked
                        // level of this mission.
                        if (levelIndex == 0) {
                            levelIndex = saveData[missionIndex + 1];
                        } else {
                            levelIndex--;
                        }
                    } else if (consumeKey(1032, true)) {
                        playSound(8, 1);
                        if (levelIndex == saveData[missionIndex + 1]) {
                            levelIndex = 0;
                        } else {
                            levelIndex++;
                        }
                    } else if (consumeKey(65, true)) {
                        playSound(8, 1);
                        // Mission text pages by pageSize lines, the 4 that drawList set on this
                        // screen; the bounds use textLines from the last paint.
                        if (scrollOffset > 0) {
                            scrollOffset -= pageSize;
                        }
                    } else if (consumeKey(4098, true)) {
                        playSound(8, 1);
                        if (scrollOffset + pageSize < textLines.length) {
                            scrollOffset += pageSize;
                        }
                    } else if (consumeKey(131072, true)) {
                        playSound(9, 1);
                        gameState = 4; // 返回任务选择
                    }
                    break;

                case 6: // 暂停
                    // The pause menu also watches for combos.
                    checkCombos(inputState);
                    if (consumeKey(328192, true)) {
                        switch (subMenuIndex) {
                            case 0:
                                gameState = 12; // 继续
                                World.startTime = System.currentTimeMillis();
                                break;
                            case 1:
                                // Restart frees the world and reloads the mission tables.
                                // unloadConfig dropped them when the level finished loading, and
                                // loadLevel and paint need them again. High scores are not
                                // reloaded.
                                World.release();
                                System.gc();
                                loadConfig(false);
                                scrollOffset = 0;
                                gameState = 11; // 重新开始
                                break;
                            case 2:
                                World.release();
                                System.gc();
                                // The same release and reload run before returning to the menu.
                                loadConfig(false);
                                gameState = 3; // 返回主菜单
                                menuIndex = 0;
                                break;
                            case 3:
                                toggleSound();
                                break;
                            case 4:
                                returnState = gameState;
                                gameState = 10; // 退出确认
                                break;
                        }
                    } else if (consumeKey(325, true)) {
                        subMenuIndex--;
                        if (subMenuIndex < 0) {
                            subMenuIndex = pauseMenuItems.length - 1;
                        }
                    } else if (consumeKey(5130, true)) {
                        subMenuIndex++;
                        if (subMenuIndex > pauseMenuItems.length - 1) {
                            subMenuIndex = 0;
                        }
                    } else if (consumeKey(131072, true)) {
                        gameState = 12; // 继续
                        World.startTime = System.currentTimeMillis();
                    }
                    // Any input left unconsumed is dropped, so it cannot act in play after the
                    // menu closes.
                    inputState = 0;
                    break;

                case 7: // 帮助
                    if (consumeKey(131072, true)) {
                        gameState = 3; // 返回主菜单
                    } else if (consumeKey(65, true)) {
                        if (scrollOffset > 0) {
                            scrollOffset -= pageSize;
                        }
                    } else if (consumeKey(4098, true) && scrollOffset + pageSize < controlHints.length) {
                        scrollOffset += pageSize;
                    }
                    break;

                case 8: // 排行榜
                    // 459264 is select, either soft key, or 5.
                    if (consumeKey(459264, true)) {
                        // When this screen was reached from the statistics of a finished level,
                        // confirming moves to the next level or mission. When it was opened from
                        // the main menu, confirming just goes back.
                        if (World.state == 2 && returnState == 14) {
                            levelIndex++;
                            // After the last level of the last mission, both indices go back to 0
                            // and the main menu opens.
                            if (levelIndex < levelCounts[missionIndex].length) {
                                scrollOffset = 0;
                                gameState = 5; // 下一关
                            } else {
                                missionIndex++;
                                if (missionIndex < levelCounts.length) {
                                    levelIndex = 0;
                                    gameState = 4; // 下一任务
                                } else {
                                    missionIndex = 0;
                                    levelIndex = 0;
                                    gameState = 3; // 主菜单
                                }
                            }
                        } else {
                            gameState = 3; // 返回主菜单
                        }
                    } else if (consumeKey(65, true)) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    } else if (consumeKey(4098, true)) {
                        // Mission rows are clamped to 0 .. missionNames.length - 1 without
                        // wrapping.
                        selectedIndex++;
                        if (selectedIndex > missionNames.length - 1) {
                            selectedIndex = missionNames.length - 1;
                        }
                    }
                    break;

                case 9: // 制作人员名单
                    if (consumeKey(131072, true)) {
                        gameState = 3; // 返回主菜单
                    } else if (consumeKey(65, true)) {
                        if (scrollOffset > 0) {
                            scrollOffset -= pageSize;
                        }
                    } else if (consumeKey(4098, true) && scrollOffset + pageSize < creditLines.length) {
                        scrollOffset += pageSize;
                    }
                    break;

                case 10: // 退出确认
                    if (consumeKey(328192, true)) {
                        // Hands control to the MIDlet to end the application.
                        CMIDlet.instance.destroyApp(true);
                    } else if (consumeKey(131072, true)) {
                        gameState = returnState; // 返回上一界面
                    }
                    break;

                case 11: // 关卡加载
                    // One loading stage runs per tick, with the mission text and the bar shown
                    // meanwhile.
                    loadLevel(missionIndex, levelIndex);
                    if (loadStep == 100) {
                        loadStep = 0;
                        // The mission tables are dropped to save memory during play. Each way out
                        // of play in this method reloads them with loadConfig(false).
                        unloadConfig(); // 卸载
                        whiteFlash = false;
                        // Resets per-level display state: no bar, no notice, the first statistics
                        // page and a full map redraw.
                        progressFill = -1;
                        redrawAll = true;
                        blinkTimer = 0;
                        messageType = -1;
                        selectedIndex = 0;
                        // One world update runs before the first play frame is painted.
                        World.update();
                        // mapBuffer is created on the first level and kept for later ones.
                        if (mapBuffer == null) {
                            mapBuffer = Image.createImage(viewWrapWidth, viewWrapHeight);
                            mapGraphics = mapBuffer.getGraphics();
                        }
                        gameState = 12; // 游戏中
                    }
                    break;

                case 12: // 游戏中
                    if (subState == 0) { // 游戏世界更新
                        World.update();
                    } else if (subState == 1) { // 世界菜单
                        // A chosen action blinks for 5 ticks before play resumes; Player.beginSelection
                        // has already been called when the choice was made.
                        if (pauseChoice > 0 && blinkTimer > 0) {
                            blinkTimer--;
                            if (blinkTimer == 0) {
                                subState = 0;
                                pauseChoice = 0;
                            }
                        } else {
                            // 66 is the base value passed to Player.beginSelection. 4 is added for
                            // a flashbang and 8 for a frag, giving 70 or 74.
                            int keys = 66;
                            int keyFlags = 0;
                            if (consumeKey(65, true)) {
                                pauseChoice = 1;
                            } else if (consumeKey(260, true) && Player.flashbangs > 0) {
                                pauseChoice = 2;
                                keyFlags |= 4;
                            } else if (consumeKey(1032, true) && Player.grenades > 0) {
                                pauseChoice = 3;
                                keyFlags |= 8;
                            } else if (consumeKey(4098, true)) {
                                pauseChoice = 4;
                            } else if (consumeKey(328192, true)) {
                                // Select, the left soft key or 5 also picks OPEN.
                                pauseChoice = 1;
                            }
                            if (pauseChoice > 0) {
                                // The chosen label blinks for 5 ticks; CANCEL (4) starts no
                                // selection.
                                blinkTimer = 5;
                                if (pauseChoice < 4) {
                                    Player.beginSelection(keys | keyFlags, Player.hovered, 0, 0);
                                }
                            }
                        }
                    } else if (subState == 2) { // 进度条
                        // drawProgressBar empties progressFill during paint. Once it is negative,
                        // a pending banner is shown, or play resumes when there is none.
                        if (progressFill < 0) {
                            if (pendingKind >= 0) {
                                if (pendingKind > 3) {
                                    // The level complete and failed banners restart frameCounter,
                                    // so drawMessage slides them in from frame 0.
                                    frameCounter = 0;
                                }
                                subState = 3; // 显示结算或消息
                            } else {
                                subState = 0;
                            }
                            World.checkProgress();
                        }
                    } else if (subState == 3) { // 关卡结果消息
                        // The break leaves the switch at once, so the left soft key cannot open
                        // the pause menu while the failure banner shows. After 15 ticks, sound 0
                        // plays and the retry prompt follows.
                        if (World.state == 3) { // 主游戏失败
                            if (frameCounter > 15) {
                                playSound(0, 0);
                                subState = 5; // 等待重试
                            }
                            break;
                        } else {
                            if (consumeKey(328192, true)) {
                                // On level completion, a press without World.isTalking sets it and
                                // resumes play. A press with it set closes the level, records the
                                // score and opens the statistics, or the ending after mission 1
                                // level 3.
                                if (World.state == 2) {
                                    if (World.isTalking) {
                                        World.release();
                                        // loadConfig must run before recordScore, which reads
                                        // levelCounts.
                                        loadConfig(false);
                                        recordScore(World.currentScore[2], missionIndex, levelIndex);
                                        if (missionIndex == 1 && levelIndex == 3) {
                                            scrollOffset = 0;
                                            subState = 6;
                                            bonusUnlocked = true;
                                        } else {
                                            gameState = 14; // 关卡完成画面
                                        }
                                    } else {
                                        World.isTalking = true;
                                        subState = 0;
                                    }
                                } else if (pendingKind <= 1) {
                                    if (World.isTalking) {
                                        World.isTalking = false;
                                        pendingKind = -1;
                                        subState = 0;
                                        World.state = 0;
                                    } else {
                                        World.isTalking = true;
                                    }
                                } else {
                                    // Other banners close with one press.
                                    pendingKind = -1;
                                    subState = 0;
                                }
                            }
                        }
                    } else if (subState == 4) { // 显示简报
                        World.update();
                    } else if (subState == 5) { // 重试/退出选择
                        // Retrying reloads the same level, and the right soft key returns to level
                        // selection. Both free the world and reload the mission tables that the
                        // next screen reads.
                        if (consumeKey(328192, true)) {
                            stopSound();
                            World.release();
                            System.gc();
                            loadConfig(false);
                            scrollOffset = 0;
                            gameState = 11; // 重新加载
                        } else if (consumeKey(131072, true)) {
                            World.release();
                            System.gc();
                            loadConfig(false);
                            scrollOffset = 0;
                            gameState = 5; // 关卡选择
                        }
                    } else if (subState == 6) { // 结局文字
                        if (consumeKey(328192, true)) {
                            gameState = 14; // 完成关卡
                        } else if (consumeKey(65, true)) {
                            if (scrollOffset > 0) {
                                scrollOffset -= pageSize;
                            }
                        } else if (consumeKey(4098, true) && scrollOffset + pageSize < endingLines.length) {
                            scrollOffset += pageSize;
                        }
                    }
                    if (consumeKey(65536, true)) { // 左软键
                        // Time played so far is added to elapsedSecond. Resuming from the pause
                        // menu resets World.startTime, so paused time is not counted.
                        World.elapsedSecond += (System.currentTimeMillis() - World.startTime) / 1000L;
                        gameState = 6; // 进入暂停菜单
                        subMenuIndex = 0;
                    }
                    break;

                case 14: // 关卡完成画面
                    if (consumeKey(328192, true)) {
                        // Scores are saved before progress changes, so both records are written on
                        // this screen.
                        saveHighScores();
                        stopSound();
                        System.gc();
                        // Progress rises only when the finished level is the highest unlocked one.
                        // With saveData[1] at 2, finishing level 2 of mission 0 raises it to 3,
                        // while replaying level 1 changes nothing. The last level of a mission
                        // unlocks the next mission instead.
                        if (!bonusUnlocked) {
                            if (levelIndex + 1 < levelCounts[missionIndex].length) {
                                if (saveData[missionIndex + 1] == levelIndex) {
                                    saveData[missionIndex + 1]++;
                                }
                            } else if (saveData[0] == missionIndex) {
                                saveData[0]++;
                            }
                        }
                        saveRecord("LEVEL", 1, saveData, 0, 3);
                        // recordScore stores the score when it is at least the old best, then
                        // returns true. That shows the high score table with returnState 14, so
                        // the table can continue to the next level. Otherwise the next level or
                        // mission is chosen here directly.
                        if (recordScore(World.currentScore[2], missionIndex, levelIndex)) {
                            gameState = 8; // 高分榜
                            returnState = 14;
                            selectedIndex = missionIndex;
                        } else {
                            levelIndex++;
                            if (levelIndex < levelCounts[missionIndex].length) {
                                scrollOffset = 0;
                                gameState = 5; // 下一关
                            } else {
                                missionIndex++;
                                if (missionIndex < levelCounts.length) {
                                    levelIndex = 0;
                                    gameState = 4; // 下一任务
                                } else {
                                    menuIndex = 0;
                                    gameState = 3; // 主菜单
                                }
                            }
                        }
                    } else if (consumeKey(65, true)) {
                        // Up and down move between the three statistics pages, 0 to 2.
                        selectedIndex--;
                        if (selectedIndex <= 0) {
                            selectedIndex = 0;
                        }
                    } else if (consumeKey(4098, true)) {
                        selectedIndex++;
                        if (selectedIndex >= 2) {
                            selectedIndex = 2;
                        }
                    }
                    break;
            }
            // frameCounter wraps after 20000 so it stays within a small range.
            frameCounter++;
            if (frameCounter > 20000) {
                frameCounter = 0;
            }
        } catch (Exception e) {
            // An exception in any screen's logic is printed and this tick ends; run calls tick
            // again on the next frame.
            e.printStackTrace();
        }
    }
    /**
     * Builds part of the HUD strip in hudBuffer. Type 0 copies the whole 9-by-65 panel, type 1
     * draws the row for unit idx with a bar of 2-pixel segments, type 2 draws one 3-by-5 cell, and
     * type 3 draws a 2-pixel-wide piece before continuing into type 1. Any call marks the strip as
     * ready for paint.
     */
    public static void drawHudIcon(int type, int idx, int val)
    {
        switch(type)
        {
        case 3: // '\003'
            int j1 = 71 + (idx + 1) * 25;
            hudGraphics.setClip(j1, 0, 2, 15);
            hudGraphics.drawImage(hudImage, j1 - 25, -15, 20);
            // fall through

        case 1: // '\001'
            // Each unit row is 11 pixels tall, starting at y 19 for idx 0.
            int k1 = 19 + idx * 11;
            hudGraphics.setClip(1, k1, 7, 11);
            hudGraphics.drawImage(hudImage, -8, k1, 20);
            k1++;
            hudGraphics.setClip(1, k1, 3, 6);
            // The 3-by-6 clip shows the source area at x 12, y 11 + 7 * idx of hudImage, so each
            // unit gets its own picture.
            hudGraphics.drawImage(hudImage, -11, k1 - 11 - idx * 7, 20);
            k1 = 19 + idx * 11 + 1;
            // The number of segments is the ceiling of (val >> 16) divided by ((val & 0xff) >> 2).
            // For example, val = (10 << 16) | 16 gives a divisor of 4 and (10 + 3) / 4 = 3
            // segments, drawn downward from the row's top.
            int l1 = (val & 0xff) >> 2;
            int i2 = ((val >> 16) + l1) - 1;
            i2 /= l1;
            for(int j = 0; j < i2; j++)
            {
                hudGraphics.setClip(5, k1, 3, 2);
                // With fewer than 3 segments, each 3-by-2 piece comes from sheet row 41 rather
                // than 39, both at x 12.
                if(i2 < 3)
                    hudGraphics.drawImage(hudImage, -7, k1 - 41, 20);
                else
                    hudGraphics.drawImage(hudImage, -7, k1 - 39, 20);
                k1 += 2;
            }

            break;

        case 2: // '\002'
            // Both branches copy the cell at x 9, y 11 + 5 * val of hudImage. idx 2 places it at
            // 3, 3 and any other idx at 2, 12.
            if(idx == 2)
            {
                int l = 3;
                hudGraphics.setClip(3, l, 3, 5);
                hudGraphics.drawImage(hudImage, -6, (l - 11) - 5 * val, 20);
            } else
            {
                int i1 = 12;
                hudGraphics.setClip(2, i1, 3, 5);
                hudGraphics.drawImage(hudImage, -7, (i1 - 11) - 5 * val, 20);
            }
            break;

        case 0: // '\0'
            hudGraphics.setClip(0, 0, 9, 65);
            // Anchor 20 is TOP | LEFT, the anchor used for image copies throughout.
            hudGraphics.drawImage(hudImage, 0, 0, 20);
            break;
        }
        hudReady = true;
    }

    /**
     * Starts the action progress bar over the actor; once it has emptied, subState 3 shows
     * missionMessages[kind] (0 hostage saved, 1 bomb defused, 2 grenades, 3 a unit joins), or
     * play goes on for kind -1.
     */
    public static void showMessage(int kind, Actor actor)
    {
        pendingKind = (byte)kind;
        // The bar is placed 8 pixels left of and 22 pixels above the actor's screen position.
        progressX = actor.posX - cameraX - 8;
        progressY = actor.posY - cameraY - 22;
        // 15 equals the inner width of the bar, so the bar starts full.
        progressFill = 15;
        subState = 2;
    }

    /**
     * Draws a 16-by-3 rounded frame with a 15-pixel grey interior at x, y (y comes first in the
     * parameters). With tick, the fill is progressFill pixels wide and progressFill drops by one
     * per call, so the bar empties over 16 frames. Otherwise pct percent of 15 pixels is filled,
     * e.g. 40 gives 6.
     */
    public static void drawProgressBar(Graphics g, int y, int x, int pct, boolean tick)
    {
        g.setColor(13750747);
        g.drawRoundRect(x, y, 16, 3, 4, 4);
        g.setColor(8947848);
        g.fillRect(x + 1, y + 1, 15, 2);
        if(tick)
        {
            g.setColor(65329);
            if(progressFill >= 0)
                g.fillRect(x + 1, y + 1, progressFill--, 2);
        } else
        {
            g.setColor(65280);
            g.fillRect(x + 1, y + 1, (pct * 15) / 100, 2);
        }
    }

    /**
     * Draws one of three statistics pages for the finished level, with arrows at the top and
     * bottom showing where the other pages lie. Page 0 lists time and kills, page 1 hostage and
     * team values, and page 2 the stored best against the current score.
     */
    public void drawStats(Graphics graphics, int page)
    {
        drawMenuBackground(graphics, "", false);
        drawText(graphics, statLabels[0], 48, 4, 10, 17);
        if(page == 0)
        {
            graphics.setColor(64767);
            drawText(graphics, statLabels[1], 6, 14, 0, 20);
            // elapsedSecond is split into minutes and seconds, e.g. 135 becomes 2 and 15.
            drawText(graphics, (new StringBuffer()).append(World.elapsedSecond / 60L).append(":").append(World.elapsedSecond % 60L).toString(), 90, 14, 10, 24);
            drawText(graphics, statLabels[2], 6, 24, 0, 20);
            // Total kills is the sum of the three kill categories listed under it.
            drawText(graphics, (new StringBuffer()).append(World.killCounts[0] + World.killCounts[1] + World.killCounts[2]).append("").toString(), 90, 24, 10, 24);
            graphics.setColor(0xffffff);
            graphics.drawLine(6, 31, 89, 31);
            drawText(graphics, statLabels[3], 9, 34, 10, 20);
            drawText(graphics, (new StringBuffer()).append(World.killCounts[0]).append("").toString(), 90, 34, 10, 24);
            drawText(graphics, statLabels[4], 9, 42, 10, 20);
            drawText(graphics, (new StringBuffer()).append(World.killCounts[1]).append("").toString(), 90, 42, 10, 24);
            drawText(graphics, statLabels[5], 9, 50, 10, 20);
            drawText(graphics, (new StringBuffer()).append(World.killCounts[2]).append("").toString(), 90, 50, 10, 24);
            graphics.setClip(0, 0, 96, 65);
            DirectUtils.getDirectGraphics(graphics).fillTriangle(48, 63, 46, 61, 50, 61, 0xffffffff);
        } else
        if(page == 1)
        {
            graphics.setClip(0, 0, 96, 65);
            DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
            directgraphics.fillTriangle(48, 10, 46, 12, 50, 12, 0xffffffff);
            drawText(graphics, statLabels[6], 7, 19, 0, 20);
            drawText(graphics, (new StringBuffer()).append(World.currentScore[0]).append("").toString(), 90, 19, 10, 24);
            drawText(graphics, statLabels[7], 7, 27, 0, 20);
            graphics.setColor(0xffffff);
            graphics.drawLine(7, 35, 87, 35);
            drawText(graphics, statLabels[8], 10, 37, 10, 20);
            drawText(graphics, (new StringBuffer()).append(Player.unitCount).append("").toString(), 90, 37, 10, 24);
            drawText(graphics, statLabels[9], 10, 46, 10, 20);
            drawText(graphics, (new StringBuffer()).append(World.totalScore).append("").toString(), 90, 46, 10, 24);
            graphics.setClip(0, 0, 96, 65);
            directgraphics.fillTriangle(48, 63, 46, 61, 50, 61, 0xffffffff);
        } else
        if(page == 2)
        {
            graphics.setClip(0, 0, 96, 65);
            DirectUtils.getDirectGraphics(graphics).fillTriangle(48, 10, 46, 12, 50, 12, 0xffffffff);
            // Uses the same flat index as highScores: the level counts of earlier missions plus
            // levelIndex.
            int flatIndex = 0;
            for(int mission = 0; mission < missionIndex; mission++)
                flatIndex += levelCounts[mission].length;

            flatIndex += levelIndex;
            drawText(graphics, statLabels[10], 7, 19, 0, 20);
            drawText(graphics, (new StringBuffer()).append("").append(highScores[flatIndex]).toString(), 90, 19, 10, 24);
            drawText(graphics, statLabels[11], 7, 29, 0, 20);
            drawText(graphics, (new StringBuffer()).append("").append(World.currentScore[2]).toString(), 90, 29, 10, 24);
        }
    }

    /**
     * Draws the screen for gameState. On screen 12, subState picks what is drawn over, or instead
     * of, the world. Several menu screens reload their background image from /imgres on every
     * paint.
     */
    public void paint(Graphics graphics)
    {
        switch(gameState)
        {
        case 0: // '\0'
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 65);
            if(frameCounter < 40)
            {
                // Up to frame 40 the splash image is drawn centred (anchor 3 is HCENTER |
                // VCENTER). Two pages of notice text follow until tick leaves after frame 70.
                menuImage = loadImage("/imgres", 0);
                graphics.drawImage(menuImage, 48, 32, 3);
            } else
            if(frameCounter < 55 && frameCounter >= 40)
            {
                graphics.setClip(0, 0, 96, 65);
                graphics.setColor(0xffffff);
                graphics.drawString("© Northwind", 48, 1, 17);
                drawText(graphics, "All Rights Reserved.", 48, 11, 10, 17);
                drawText(graphics, "Northwind and", 48, 17, 10, 17);
                drawText(graphics, "the Northwind logo", 48, 23, 10, 17);
                drawText(graphics, "are trademarks", 48, 29, 10, 17);
                drawText(graphics, "of Northwind", 48, 35, 10, 17);
                drawText(graphics, "in the US and/or", 48, 41, 10, 17);
                drawText(graphics, "other countries.", 48, 47, 10, 17);
                drawText(graphics, "Under license by", 48, 53, 10, 17);
                drawText(graphics, "Bluecrest Media.", 48, 59, 10, 17);
            } else
            {
                drawText(graphics, "Rainbow Six", 48, 3, 10, 17);
                drawText(graphics, "is a trademark of", 48, 9, 10, 17);
                drawText(graphics, "Grey Harbor", 48, 15, 10, 17);
                drawText(graphics, "Studios Co.", 48, 21, 10, 17);
                drawText(graphics, "in the US and/or", 48, 27, 10, 17);
                drawText(graphics, "other countries.", 48, 33, 10, 17);
                drawText(graphics, "Grey Harbor", 48, 39, 10, 17);
                drawText(graphics, "Studios Co.", 48, 45, 10, 17);
                drawText(graphics, "is a Bluecrest", 48, 51, 10, 17);
                drawText(graphics, "Media company.", 48, 57, 10, 17);
            }
            break;

        case 1: // '\001'
            menuImage = loadImage("/imgres", 3);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 96);
            graphics.setClip(0, 0, 96, 65);
            graphics.drawImage(menuImage, 5, 8, 20);
            graphics.setColor(689829);
            graphics.drawRect(17, 55, 59, 10);
            // The bar width grows from 5 to 55 pixels as loadStep goes from 0 to 100, e.g.
            // loadStep 40 gives 25.
            graphics.fillRect(19, 57, loadStep / 2 + 5, 7);
            break;

        case 2: // '\002'
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 96);
            graphics.setClip(0, 0, 96, 65);
            graphics.drawImage(menuImage, 5, 8, 20);
            graphics.setColor(0xffffff);
            graphics.setFont(smallFont);
            graphics.drawString("© 2004 Northwind", 48, 54, 17);
            // The prompt shows for 4 of every 8 frames.
            if(frameCounter % 8 < 4)
                drawText(graphics, messages[13], 48, 44, 10, 17);
            break;

        case 3: // '\003'
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 96);
            graphics.setClip(0, 0, 96, 65);
            menuImage = loadImage("/imgres", 3);
            graphics.drawImage(menuImage, 5, 8, 20);
            drawMainMenu(graphics);
            drawSelectHint(graphics);
            break;

        case 4: // '\004'
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 65);
            menuImage = loadImage("/imgres", 3);
            graphics.setClip(0, 0, 96, 65);
            graphics.drawImage(menuImage, 5, 8, 20);
            graphics.setColor(0xffffff);
            graphics.setFont(boldSmallFont);
            graphics.setClip(0, 0, 96, 65);
            graphics.drawString(missionNames[missionIndex], 48, 50, 17);
            drawCursor(graphics, 0, 52, missionNames[missionIndex]);
            drawSelectHint(graphics);
            drawBackHint(graphics);
            break;

        case 5: // '\005'
            String s1;
            drawMenuBackground(graphics, missionNames[missionIndex], true);
            // textLines is rebuilt on every paint of this screen, and tick uses it for the paging
            // bounds.
            textLines = splitMissionText(missionIndex);
            drawList(graphics, textLines, 4, 39, true);
            s1 = (new StringBuffer()).append(messages[3]).append(" ").append(levelIndex + 1).toString();
            drawText(graphics, s1, 48, 56, 10, 17);
            // Arrows at x 8 and 85 frame the level number.
            drawCursor(graphics, 8, 56, s1);
            drawSelectHint(graphics);
            drawBackHint(graphics);
            break;

        case 6: // '\006'
            // Pause keeps drawing the world and the HUD underneath; drawWorld also keeps counting
            // down blinkTimer.
            drawWorld(graphics);
            if(hudReady)
            {
                graphics.setClip(87, 0, 9, 65);
                graphics.drawImage(hudBuffer, 87, 0, 20);
            }
            drawPauseMenu(graphics);
            drawSelectHint(graphics);
            drawBackHint(graphics);
            break;

        case 7: // '\007'
            drawMenuBackground(graphics, mainMenuItems[menuIndex], false);
            drawList(graphics, controlHints, 5, 45, true);
            drawBackHint(graphics);
            break;

        case 8: // '\b'
            drawMenuBackground(graphics, mainMenuItems[menuIndex], false);
            graphics.setClip(0, 0, 96, 65);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // An up arrow is drawn when an earlier mission exists. On the first mission, a down
            // arrow is drawn instead.
            if(selectedIndex != 0)
            {
                directGraphics.fillTriangle(48, 10, 46, 13, 50, 13, 0xffffffff);
            } else
            if(selectedIndex < missionNames.length)
            {
                directGraphics.fillTriangle(48, 63, 46, 61, 50, 61, 0xffffffff);
            }
            drawText(graphics, missionNames[selectedIndex], 48, 15, 0, 17);
            // j3 becomes the flat highScores index of the mission's first level; its levels are
            // then listed 7 pixels apart.
            int j3 = 0;
            for(int i = 0; i < selectedIndex; i++)
                j3 += levelCounts[i].length;

            for(int i1 = 0; i1 < levelCounts[selectedIndex].length; i1++)
            {
                drawText(graphics, (new StringBuffer()).append(messages[3]).append(i1 + 1).toString(), 5, 25 + i1 * 7, 10, 20);
                drawText(graphics, (new StringBuffer()).append("").append(highScores[j3 + i1]).toString(), 90, 25 + i1 * 7, 10, 24);
            }

            drawBackHint(graphics);
            break;

        case 9: // '\t'
            drawMenuBackground(graphics, mainMenuItems[menuIndex], false);
            drawList(graphics, creditLines, 5, 45, true);
            drawBackHint(graphics);
            break;

        case 10: // '\n'
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 65);
            graphics.setClip(0, 0, 96, 65);
            // Alternating light and dark rows fill a 30-pixel band behind the question.
            for(int j = 0; j < 30; j += 2)
            {
                graphics.setColor(55, 52, 73);
                graphics.drawLine(0, 18 + j, 96 + j, 18 + j);
                graphics.setColor(31, 31, 54);
                graphics.drawLine(0, 18 + j + 1, 96, 18 + j + 1);
            }

            drawText(graphics, messages[2], 48, 27, 10, 17);
            // YES sits left-aligned over the left soft key and NO right-aligned at x 96 over the
            // right soft key, matching the keys tick accepts here.
            drawText(graphics, messages[6], 1, 36, 10, 20);
            drawText(graphics, messages[7], 96, 36, 10, 24);
            break;

        case 11: // '\013'
            drawMenuBackground(graphics, missionNames[missionIndex], true);
            textLines = splitMissionText(missionIndex);
            // Loading shows the mission text without page arrows, plus the same progress bar as
            // screen 1.
            drawList(graphics, textLines, 4, 39, false);
            graphics.setClip(0, 0, 96, 65);
            graphics.setColor(689829);
            graphics.drawRect(17, 55, 59, 10);
            graphics.fillRect(19, 57, loadStep / 2 + 5, 7);
            break;

        case 12: // '\f'
            if(subState == 0)
            {
                // Normal play draws the world, then the HUD strip at x 87 once it has been built.
                drawWorld(graphics);
                if(hudReady)
                {
                    graphics.setClip(87, 0, 9, 65);
                    graphics.drawImage(hudBuffer, 87, 0, 20);
                }
                drawSelectHint(graphics);
            }
            if(subState == 1)
            {
                // The action menu is drawn alone within the play area, with the chosen label
                // blinking.
                graphics.setClip(0, 0, 87, 65);
                drawActionButtons(graphics, pauseChoice);
            } else
            if(subState == 2)
                drawProgressBar(graphics, progressY, progressX, 0, true);
            else
            if(subState == 3)
            {
                // Banners are drawn over the world. Every kind uses a 14-line banner except kind
                // 5, which uses 30 lines.
                drawWorld(graphics);
                // For hostages, after the first confirmation sets isTalking, a striped band with
                // the remaining count replaces the sliding banner. The singular string is used for
                // 1 or fewer.
                if(pendingKind == 0)
                {
                    if(World.isTalking)
                    {
                        graphics.setClip(0, 0, 96, 65);
                        for(int i1 = 24; i1 < 38; i1++)
                        {
                            if(i1 % 2 == 0)
                                graphics.setColor(55, 52, 73);
                            else
                                graphics.setColor(31, 31, 54);
                            graphics.drawLine(0, i1, 128, i1);
                        }

                        if(World.hostagesLeft > 1)
                            drawText(graphics, (new StringBuffer()).append(World.hostagesLeft).append(" ").append(messages[9]).toString(), 48, 28, 10, 17);
                        else
                            drawText(graphics, (new StringBuffer()).append(World.hostagesLeft).append(" ").append(messages[10]).toString(), 48, 28, 10, 17);
                    } else
                    {
                        drawMessage(graphics, frameCounter, pendingKind, 14);
                    }
                } else
                if(pendingKind == 1)
                {
                    // Bombs follow the same two-step display with their own strings.
                    if(World.isTalking)
                    {
                        graphics.setClip(0, 0, 96, 65);
                        for(int i1 = 24; i1 < 38; i1++)
                        {
                            if(i1 % 2 == 0)
                                graphics.setColor(55, 52, 73);
                            else
                                graphics.setColor(31, 31, 54);
                            graphics.drawLine(0, i1, 128, i1);
                        }

                        if(World.bombsLeft > 1)
                            drawText(graphics, (new StringBuffer()).append(World.bombsLeft).append(" ").append(messages[14]).toString(), 48, 28, 10, 17);
                        else
                            drawText(graphics, (new StringBuffer()).append(World.bombsLeft).append(" ").append(messages[15]).toString(), 48, 28, 10, 17);
                    } else
                    {
                        drawMessage(graphics, frameCounter, pendingKind, 14);
                    }
                } else
                if(pendingKind <= 4)
                    drawMessage(graphics, frameCounter, pendingKind, 14);
                else
                    drawMessage(graphics, frameCounter, pendingKind, 30);
                drawSelectHint(graphics);
            } else
            if(subState == 4)
            {
                drawWorld(graphics);
                if(hudReady)
                {
                    graphics.setClip(87, 0, 9, 65);
                    graphics.drawImage(hudBuffer, 87, 0, 20);
                }
                graphics.setClip(0, 0, 96, 65);
                graphics.setColor(0);
                // Black bars at the top and bottom frame the briefing; the top one carries the
                // skip hint.
                graphics.fillRect(0, 0, 96, 10);
                graphics.fillRect(0, 45, 96, 20);
                graphics.setColor(6783386);
                graphics.drawLine(0, 8, 96, 8);
                graphics.drawLine(0, 47, 96, 47);
                drawText(graphics, messages[4], 48, 2, 10, 17);
                if(World.state == 1)
                {
                    // Without a '#', the text is one line at y 53, and a trailing '#' is dropped.
                    // One '#' gives two lines at 51 and 59. With a '+' as well, the bottom box
                    // grows and three lines are drawn, e.g. "A#B+C" shows A, B and C at 43, 51 and
                    // 59.
                    int j2 = briefingText.indexOf('#');
                    if(j2 == -1)
                        drawText(graphics, briefingText, 48, 53, 10, 17);
                    else
                    if(j2 == briefingText.length() - 1)
                        drawText(graphics, briefingText.substring(0, j2), 48, 53, 10, 17);
                    else
                    {
                        int k2 = briefingText.indexOf('+');
                        if(k2 == -1)
                        {
                            drawText(graphics, briefingText.substring(0, j2), 48, 51, 10, 17);
                            drawText(graphics, briefingText.substring(j2 + 1, briefingText.length()), 48, 59, 10, 17);
                        } else
                        {
                            graphics.setClip(0, 0, 96, 65);
                            graphics.setColor(0);
                            graphics.fillRect(0, 37, 96, 28);
                            graphics.setColor(6783386);
                            graphics.drawLine(0, 39, 96, 39);
                            drawText(graphics, briefingText.substring(0, j2), 48, 43, 10, 17);
                            drawText(graphics, briefingText.substring(j2 + 1, k2), 48, 51, 10, 17);
                            drawText(graphics, briefingText.substring(k2 + 1, briefingText.length()), 48, 59, 10, 17);
                        }
                    }
                }
            } else
            if(subState == 5)
            {
                // Retry prompt with YES on the left and NO on the right, matching the select and
                // right soft key handling in tick.
                drawText(graphics, messages[5], 48, 37, 10, 17);
                drawText(graphics, messages[6], 1, 44, 10, 20);
                drawText(graphics, messages[7], 96, 44, 10, 24);
            } else
            if(subState == 6)
                drawEnding(graphics);
            // Debug overlay, shown only when showStats is set.
            if(showStats)
                drawDebugInfo(graphics);
            break;

        case 14: // '\016'
            // selectedIndex also serves as the statistics page.
            drawStats(graphics, selectedIndex);
            drawSelectHint(graphics);
            break;
        }
    }

    /**
     * Draws world objects from two lists. Entities with flag 0x200 paint themselves. Obstacles
     * with no bit of 0xffff8000 set are drawn when World.overlapsView accepts their box: as a
     * filled rectangle, unless both 0x1000 and 0x10 are set, in which case weather particles fill
     * the box. Obstacles with any of those bits set are taken off the grid instead.
     */
    void drawSprites(Graphics graphics)
    {
        for(Actor actor = World.entityHead; actor != null; actor = actor.nextLink)
        {
            if((actor.flags & 0x200) != 0)
                actor.paint(graphics);
        }

        for(Actor actor1 = World.obstacleHead; actor1 != null;)
            if((actor1.flags & 0xffff8000) == 0)
            {
                // hitBox holds left, top, right and bottom in world pixels.
                short as[] = actor1.hitBox;
                if(World.overlapsView(as))
                {
                    if((actor1.flags & 0x1000) == 0)
                    {
                        graphics.setClip(0, 0, 87, 65);
                        graphics.setColor(68, 15, 0);
                        graphics.fillRect(as[0] - cameraX, as[1] - cameraY, as[2] - as[0], as[3] - as[1]);
                    } else
                    if((actor1.flags & 0x10) == 0)
                    {
                        graphics.setClip(0, 0, 87, 65);
                        graphics.setColor(68, 15, 0);
                        graphics.fillRect(as[0] - cameraX, as[1] - cameraY, as[2] - as[0], as[3] - as[1]);
                    } else
                    {
                        // The clip limits drawWeather's particles to the obstacle's box on screen.
                        graphics.setClip(as[0] - cameraX, as[1] - cameraY, as[2] - as[0], as[3] - as[1]);
                        drawWeather(graphics);
                        animFrame++;
                        if(animFrame % animStep == 0)
                            animFrame = 0;
                    }
                }
                actor1 = actor1.nextLink;
            } else
            {
                Actor actor3 = actor1;
                // nextLink is read before removeFromGrid, so the walk can continue.
                actor1 = actor3.nextLink;
                actor3.removeFromGrid();
                actor3 = null;
            }

    }

    /**
     * Builds the action menu panel from one quarter image, then places the four labels at the top,
     * left, right and bottom. The quarter is drawn as is at 12, 3, mirrored horizontally to its
     * right, mirrored vertically below, and rotated 180 degrees in the last corner.
     */
    public static void drawActionButtons(Graphics graphics, int choice)
    {
        byte labelX[] = {
            47, 29, 66, 47
        };
        byte labelY[] = {
            14, 29, 29, 44
        };
        int height = compassImage.getHeight();
        int width = compassImage.getWidth();
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setClip(0, 0, 96, 65);
        // In DirectGraphics, manipulation 0x2000 is FLIP_HORIZONTAL, 0x4000 is FLIP_VERTICAL and
        // 180 is ROTATE_180.
        directgraphics.drawImage(compassImage, 12, 3, 4 | 0x10, 0);
        directgraphics.drawImage(compassImage, 12 + width, 3, 4 | 0x10, 0x2000);
        directgraphics.drawImage(compassImage, 12, 3 + height, 4 | 0x10, 0x4000);
        directgraphics.drawImage(compassImage, 12 + width, 3 + height, 4 | 0x10, 180);
        // Choice n is label n - 1; that label is skipped on even blinkTimer values so it blinks.
        for(int label = 0; label < 4; label++)
            if(choice > 0 && label + 1 == choice && blinkTimer > 0 && blinkTimer % 2 == 0);
            else
                drawText(graphics, actionNames[label], labelX[label], labelY[label], 10, 17);

    }

    /**
     * Draws every queued position in World.queueX and queueY with the single spare actor, moving
     * it to each position before drawing, so all the markers share its current frame.
     */
    void drawEntities(Graphics graphics)
    {
        graphics.setClip(0, 0, 87, 65);
        for(int i = 0; i < World.queueLen; i++)
        {
            World.spareEntity.posX = World.queueX[i];
            World.spareEntity.posY = World.queueY[i];
            drawSprite(graphics, World.spareEntity);
        }

    }

    /**
     * Composes the play view in layers, each drawn over the last: tiles, objects, the Player list,
     * queued markers, the main player and the cursor effect, then notices, the white flash and the
     * countdown. It also counts down blinkTimer and the countdown, so both advance only while the
     * world is painted.
     */
    public void drawWorld(Graphics graphics)
    {
        // The camera is copied once, so everything in this frame uses the same offset.
        cameraX = World.cameraX;
        cameraY = World.cameraY;
        drawMap(graphics);
        drawSprites(graphics);
        for(Player player = Player.head; player != null; player = player.next)
            player.paint(graphics);

        drawEntities(graphics);
        Player.player.paint(graphics);
        if(Player.cursorEffect != null)
            drawSprite(graphics, Player.cursorEffect);
        if(blinkTimer > 0)
        {
            blinkTimer--;
            switch(messageType)
            {
            case 0: // '\0'
                drawText(graphics, messages[8], 1, 55, 5, 20);
                break;

            case 1: // '\001'
                drawText(graphics, messages[11], 1, 55, 5, 20);
                break;

            case 2: // '\002'
                drawText(graphics, messages[12], 1, 55, 5, 20);
                break;
            }
        }
        if(whiteFlash)
        {
            graphics.setClip(0, 0, 87, 65);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 87, 65);
        }
        // chainCount is shown as minutes and seconds at the bottom right, e.g. 75 as 1:15 and 65
        // as 1:05. It drops by one when more than a second of wall time has passed since
        // chainStartTime.
        if(World.chainCount > 0 && gameState == 12)
        {
            graphics.setClip(0, 0, 87, 65);
            graphics.setColor(0xffffff);
            graphics.setFont(smallFont);
            if(World.chainCount % 60 >= 10)
                drawText(graphics, (new StringBuffer()).append(World.chainCount / 60).append(":").append(World.chainCount % 60).toString(), 87, 59, 10, 24);
            else
                drawText(graphics, (new StringBuffer()).append(World.chainCount / 60).append(":0").append(World.chainCount % 60).toString(), 87, 59, 10, 24);
            if(System.currentTimeMillis() - World.chainStartTime > 1000L)
            {
                World.chainCount--;
                World.chainStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Slide-in banner: frame is the frame count capped at 9, so the stripes grow 11 pixels per
     * frame up to 99 and the text drops from y 1 to y 28. height is the banner height in lines;
     * kind indexes missionMessages.
     */
    public void drawMessage(Graphics graphics, int frame, byte kind, int height)
    {
        if(frame > 9)
            frame = 9;
        frame *= 11;
        graphics.setClip(0, 0, 96, 65);
        for(int row = 0; row < height; row += 2)
        {
            graphics.setColor(55, 52, 73);
            // Dark rows grow from the left edge. The lighter rows between them start at 96 - frame
            // - height + row, so they slide in from the right.
            graphics.drawLine(0, 24 + row, frame + row, 24 + row);
            graphics.setColor(31, 31, 54);
            graphics.drawLine(96 - frame - height + row, 24 + row + 1, 96, 24 + row + 1);
        }

        // frame / 11 undoes the scaling, so the text moves 3 pixels per frame.
        drawText(graphics, missionMessages[kind], 48, frame / 11 * 3 + 1, 10, 17);
    }

    /**
     * Counts paints per wall-clock second for the FPS figure, and shows the highest free memory
     * seen against the total, both in kilobytes, at the top left.
     */
    void drawDebugInfo(Graphics graphics)
    {
        framesThisSecond++;
        if(System.currentTimeMillis() - fpsStartTime > 1000L)
        {
            fps = framesThisSecond;
            framesThisSecond = 0;
            fpsStartTime = System.currentTimeMillis();
        }
        if(showFps)
        {
            freeMemory = Runtime.getRuntime().freeMemory() / 1024L;
            if(freeMemory > peakFree)
                peakFree = freeMemory;
            graphics.setClip(0, 0, 96, 65);
            graphics.setColor(65280);
            graphics.setFont(smallFont);
            graphics.drawString((new StringBuffer()).append("MEM:").append(peakFree).append("/").append(totalMemory).toString(), 4, 5, 20);
            graphics.drawString((new StringBuffer()).append("FPS:").append(fps).toString(), 4, 15, 20);
        }
    }

    /**
     * A frame is a list of 4-byte pieces: part index, transform bits, x offset, y offset. Each
     * part has 4 bytes in cellData: source x, source y, width and height inside the kind's
     * sprite image.
     */
    public static void drawSprite(Graphics graphics, Actor actor)
    {
        int screenX = actor.posX - cameraX;
        int screenY = actor.posY - cameraY;
        // frameCode picks the frame within the actor's animation set; cellData of the same set
        // gives the part rectangles.
        byte frame[] = Actor.frameTable[actor.animSet][actor.frameCode];
        byte cells[] = Actor.cellData[actor.animSet];
        Image image = sprites[Actor.tileIndex[actor.animSet]];
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        for(int piece = 0; piece < frame.length; piece += 4)
        {
            // Part indices are read as unsigned and multiplied by 4, the size of one cellData
            // entry.
            int cellOffset = (frame[piece] & 0xff) << 2;
            int transform = frame[piece + 1] & 0xff;
            int srcX = cells[cellOffset] & 0xff;
            int srcY = cells[cellOffset + 1] & 0xff;
            int width = cells[cellOffset + 2] & 0xff;
            int height = cells[cellOffset + 3] & 0xff;
            int x = screenX;
            int y = screenY;
            // Actor flag 1 mirrors the whole sprite horizontally: offsets are negated and each
            // part's horizontal flip bit is toggled. Flag 2 does the same vertically.
            if((actor.flags & 1) != 0)
            {
                x -= frame[piece + 2];
                transform ^= 1;
            } else
            {
                x += frame[piece + 2];
            }
            if((actor.flags & 2) != 0)
            {
                y -= frame[piece + 3];
                transform ^= 2;
            } else
            {
                y += frame[piece + 3];
            }
            int drawWidth;
            int drawHeight;
            // Transform bit 4 swaps the part's drawn width and height.
            if((transform & 4) != 0)
            {
                if((transform & 1) == 0)
                    x -= height;
                if((transform & 2) != 0)
                    y -= width;
                drawWidth = height;
                drawHeight = width;
            } else
            {
                // A mirrored part is anchored at its far edge, so it moves left by its width. For
                // example, offset 3 and width 10 under actor flag 1 cover screenX - 13 to screenX
                // - 4.
                if((transform & 1) != 0)
                    x -= width;
                if((transform & 2) != 0)
                    y -= height;
                drawWidth = width;
                drawHeight = height;
            }
            DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
            int manipulation;
            switch(transform)
            {
            case 1:
                manipulation = 0x2000;
                break;

            case 2:
                manipulation = 0x4000;
                break;

            case 3:
                manipulation = 0x4000 | 0x2000;
                break;

            default:
                manipulation = 0;
                break;
            }
            // Parts reaching past the image edge are cut to it.
            if(srcX + width > imageWidth)
                width = imageWidth - srcX;
            if(srcY + height > imageHeight)
                height = imageHeight - srcY;
            // Parts wholly outside the 87-by-65 play area are skipped, and the drawn height is cut
            // at the bottom edge.
            if(width > 0 && height > 0 && y + drawHeight >= 0 && y < 65 && x + drawWidth >= 0 && x < 87)
            {
                if(y + drawHeight > 65)
                    drawHeight = 65 - y;
                // In a mirrored image the part sits at the mirrored spot. With image width 64,
                // srcX 8 and width 16, it is found at 64 - 8 - 16 = 40.
                if((manipulation & 0x2000) != 0)
                    srcX = imageWidth - srcX - width;
                if((manipulation & 0x4000) != 0)
                    srcY = imageHeight - srcY - height;
                // The clip isolates one part of the sheet, and the image is drawn so that part
                // lands at (x, y).
                graphics.setClip(x, y, drawWidth, drawHeight);
                directgraphics.drawImage(image, x - srcX, y - srcY, 20, manipulation);
            }
        }

    }

    /**
     * Brings mapBuffer up to date for the camera and copies it to the play area. The visible tile
     * range runs from left = cameraX / tileSize to left + 87 / tileSize + 1, e.g. 2 to 8 for
     * cameraX 40 and 16-pixel tiles. Only columns or rows that entered the range are drawn, and
     * then the ring buffer is copied in up to four pieces.
     */
    void drawMap(Graphics graphics)
    {
        int left = cameraX / tileSize;
        int right = left + 87 / tileSize + 1;
        int top = cameraY / tileSize;
        int bottom = top + 65 / tileSize + 1;
        if(redrawAll)
        {
            redrawAll = false;
            drawTileRange(mapGraphics, left, top, right, bottom);
            lastTileLeft = left;
            lastTileTop = top;
            lastTileRight = right;
            lastTileBottom = bottom;
        }
        if(lastTileLeft != left)
        {
            int fromX;
            int toX;
            // Moving right draws the columns past the old right edge; moving left draws the
            // columns before the old left edge. Each new column covers the current rows.
            if(lastTileLeft < left)
            {
                fromX = lastTileRight + 1;
                toX = right;
            } else
            {
                fromX = left;
                toX = lastTileLeft - 1;
            }
            drawTileRange(mapGraphics, fromX, top, toX, bottom);
            lastTileLeft = left;
            lastTileRight = right;
        }
        if(lastTileTop != top)
        {
            int fromY;
            int toY;
            // Rows are filled the same way, across the current columns.
            if(lastTileTop < top)
            {
                fromY = lastTileBottom + 1;
                toY = bottom;
            } else
            {
                fromY = top;
                toY = lastTileTop - 1;
            }
            drawTileRange(mapGraphics, left, fromY, right, toY);
            lastTileTop = top;
            lastTileBottom = bottom;
        }
        // Camera position inside the ring buffer; the view's right and bottom edges may wrap past
        // the buffer's end.
        int wrapX = cameraX % viewWrapWidth;
        int wrapY = cameraY % viewWrapHeight;
        int wrapRight = (cameraX + 87) % viewWrapWidth;
        int wrapBottom = (cameraY + 65) % viewWrapHeight;
        // wrapRight > wrapX means the right edge does not wrap. With width 96 and cameraX 50,
        // wrapX is 50 and wrapRight is 137 mod 96 = 41, so 46 pixels come from 50..95 and 41 from
        // 0..40.
        if(wrapRight > wrapX)
        {
            if(wrapBottom > wrapY)
            {
                drawImageAt(graphics, wrapX, wrapY, 87, 65, 0, 0);
            } else
            {
                // Only the bottom wraps: rows from wrapY to the buffer's end fill the top of the
                // view, and rows from 0 fill the last wrapBottom lines.
                drawImageAt(graphics, wrapX, wrapY, 87, 65 - wrapBottom, 0, 0);
                drawImageAt(graphics, wrapX, 0, 87, wrapBottom, 0, 65 - wrapBottom);
            }
        } else
        if(wrapBottom > wrapY)
        {
            // Only the right edge wraps: columns from wrapX fill the left part, and columns from 0
            // fill the last wrapRight pixels.
            drawImageAt(graphics, wrapX, wrapY, 87 - wrapRight, 65, 0, 0);
            drawImageAt(graphics, 0, wrapY, wrapRight, 65, 87 - wrapRight, 0);
        } else
        {
            // Both edges wrap, so the four corners of the buffer fill the four quarters of the
            // view.
            drawImageAt(graphics, wrapX, wrapY, 87 - wrapRight, 65 - wrapBottom, 0, 0);
            drawImageAt(graphics, wrapX, 0, 87 - wrapRight, wrapBottom, 0, 65 - wrapBottom);
            drawImageAt(graphics, 0, wrapY, wrapRight, 65 - wrapBottom, 87 - wrapRight, 0);
            drawImageAt(graphics, 0, 0, wrapRight, wrapBottom, 87 - wrapRight, 65 - wrapBottom);
        }
    }

    /**
     * Redraws the tile at map cell x, y into its wrapped place in mapBuffer. Despite their names,
     * srcX holds the tile's row times tileSize and srcY its column times tileSize; e.g. with 4
     * tiles per row, tile 6 comes from column 2, row 1. For flips the whole sheet is mirrored, so
     * the column offset becomes sheet width - tileSize - column, and likewise for rows.
     */
    public static void drawTile(int x, int y, int tileData)
    {
        int xPos = x * tileSize % viewWrapWidth;
        int yPos = y * tileSize % viewWrapHeight;
        int idx = tileData & 0x3f;
        int srcX = idx / tilesPerRow;
        srcX *= tileSize;
        int srcY = idx % tilesPerRow;
        srcY *= tileSize;
        int transX = srcY;
        int transY = srcX;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(mapGraphics);
        int trans = 0;
        if((tileData & 0x40) != 0)
        {
            trans |= 0x2000;
            transX = tileSheet.getWidth() - tileSize - srcY;
        }
        if((tileData & 0x80) != 0)
        {
            trans |= 0x4000;
            transY = tileSheet.getHeight() - tileSize - srcX;
        }
        mapGraphics.setClip(xPos, yPos, tileSize, tileSize);
        directGraphics.drawImage(tileSheet, xPos - transX, yPos - transY, 4 | 0x10, trans);
    }

    /**
     * Draws tiles startX..endX by startY..endY, inclusive, into g. It walks their wrapped
     * positions in the ring buffer, so a range crossing the buffer edge continues at 0. Cells
     * outside the map and bytes of -1 are filled black; other cells are cut from tileSheet as in
     * drawTile.
     */
    void drawTileRange(Graphics g, int startX, int startY, int endX, int endY)
    {
        int px = startX * tileSize % viewWrapWidth;
        int py = startY * tileSize % viewWrapHeight;
        for(int yi = startY; yi <= endY; yi++)
        {
            int tx = px;
            for(int xi = startX; xi <= endX; xi++)
            {
                int index;
                if(xi >= 0 && xi < mapWidth && yi >= 0 && yi < mapHeight)
                    index = yi * mapWidth + xi;
                else
                    index = -1;
                g.setClip(tx, py, tileSize, tileSize);
                byte tileData;
                // -1 is the byte 0xff, so tile 63 with both flips is never drawn and means an
                // empty cell.
                if(index < 0 || (tileData = mapTiles[index]) == -1)
                {
                    g.setColor(0);
                    g.fillRect(tx, py, tileSize, tileSize);
                } else
                {
                    byte tileFlags = tileData;
                    tileData &= 0x3f;
                    int srcX = tileData / tilesPerRow;
                    srcX *= tileSize;
                    int srcY = tileData % tilesPerRow;
                    srcY *= tileSize;
                    int transX = srcY;
                    int transY = srcX;
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                    int trans = 0;
                    if((tileFlags & 0x40) != 0)
                    {
                        trans |= 0x2000;
                        transX = tileSheet.getWidth() - tileSize - srcY;
                    }
                    if((tileFlags & 0x80) != 0)
                    {
                        trans |= 0x4000;
                        transY = tileSheet.getHeight() - tileSize - srcX;
                    }
                    g.setClip(tx, py, tileSize, tileSize);
                    directGraphics.drawImage(tileSheet, tx - transX, py - transY, 4 | 0x10, trans);
                }
                tx += tileSize;
                // Wrapping by subtraction works because both buffer sizes are whole multiples of
                // tileSize.
                if(tx >= viewWrapWidth)
                    tx -= viewWrapWidth;
            }

            py += tileSize;
            if(py >= viewWrapHeight)
                py -= viewWrapHeight;
        }

    }

    /**
     * Copies a width-by-height block of mapBuffer from srcX, srcY to destX, destY on screen, by
     * clipping to the target and offsetting the whole buffer.
     */
    void drawImageAt(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY)
    {
        g.setClip(destX, destY, width, height);
        g.drawImage(mapBuffer, destX - srcX, destY - srcY, 4 | 0x10);
    }

    /**
     * Loads the font, HUD and action-menu images (entries 1, 2 and 4 of /imgres) and creates the
     * HUD strip. It reads the sound setting and progress from record 1 of their stores; when a
     * store is missing, sound is on and all progress is zero.
     */
    public GameCanvas()
    {
        fontImage = loadImage("/imgres", 1);
        hudImage = loadImage("/imgres", 2);
        compassImage = loadImage("/imgres", 4);
        hudBuffer = Image.createImage(9, 65);
        hudGraphics = hudBuffer.getGraphics();
        frameCounter = 0;
        gameState = 0;
        byte abyte0[] = loadRecord("SOUND", 1);
        if(abyte0 == null)
        {
            soundSetting = 1;
        } else
        {
            soundSetting = abyte0[0];
        }
        saveData = loadRecord("LEVEL", 1);
        if(saveData == null)
        {
            saveData = new byte[3];
            for(int i = 0; i < 3; i++)
                saveData[i] = 0;

            bonusUnlocked = false;
        } else
        if(saveData[1] == 4 && saveData[2] == 3 && saveData[0] == 1)
        {
            // Progress bytes 1, 4, 3, the values set after combo row 3, unlock the bonus.
            bonusUnlocked = true;
        } else
        {
            bonusUnlocked = false;
        }
    }

    /**
     * run only yields while hidden, so no ticks run. During play the time played so far is added
     * to elapsedSecond.
     */
    protected void hideNotify()
    {
        hidden = true;
        // At the retry prompt, no play time is added.
        if(gameState == 12 && subState != 5)
        {
            World.elapsedSecond += (System.currentTimeMillis() - World.startTime) / 1000L;
            World.startTime = System.currentTimeMillis();
        }
    }

    /**
     * Coming back during play opens the pause menu, except at the retry prompt and the ending.
     */
    protected void showNotify()
    {
        hidden = false;
        if(gameState == 12 && subState != 5 && subState != 6)
        {
            gameState = 6;
            subMenuIndex = 0;
        }
    }

    /**
     * Collects garbage, shows this canvas and starts the thread that executes run.
     */
    void startGame()
    {
        System.gc();
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * Releases the sound and writes the sound setting, high scores and progress, each to record 1
     * of its store.
     */
    void shutdown()
    {
        releaseSound(-1);
        byte abyte0[] = new byte[1];
        abyte0[0] = soundSetting;
        saveHighScores();
        saveRecord("SOUND", 1, abyte0, 0, 1);
        saveRecord("LEVEL", 1, saveData, 0, 3);
    }

    /**
     * Frame loop. Each frame gets an 80 ms deadline: it runs tick, requests a paint and waits for
     * it with serviceRepaints so logic and drawing never overlap, then sleeps for what is left.
     * For example, 30 ms of work sleeps 50 ms, and more than 80 ms sleeps not at all. While
     * hidden, the loop only yields. An exception ends the loop without calling shutdown.
     */
    public void run()
    {
        try
        {
            while(running) 
            {
                long l = System.currentTimeMillis() + 80L;
                if(hidden)
                {
                    Thread.yield();
                } else
                {
                    tick();
                    repaint();
                    serviceRepaints();
                    long l1 = System.currentTimeMillis();
                    if(l1 < l)
                        Thread.sleep(l - l1);

                    lastFrameTime = l1;
                }
            }
            shutdown();
        }
        catch(Exception exception) { }
    }

    /**
     * Key callbacks only set bits. Synchronizing with updateInput keeps a bit from being lost
     * while the tick copies and clears them.
     */
    protected synchronized void keyPressed(int keycode)
    {
        pressedKeys |= keyToMask(keycode);
    }

    /**
     * Repeats count as fresh presses, so holding a key acts again at the repeat rate even after
     * consumeKey has cleared it.
     */
    protected synchronized void keyRepeated(int keycode)
    {
        pressedKeys |= keyToMask(keycode);
    }

    protected synchronized void keyReleased(int keycode)
    {
        // Releases are recorded separately, so updateInput can tell a quick tap from a held key.
        releasedKeys |= keyToMask(keycode);
    }

    /**
     * Folds the last frame's key events into inputState. A key pressed and released within the
     * same frame is still seen for one tick. For example, tapping 5 sets 512 in both masks: the
     * release clears it, one_shot sets it again, and keeping 512 in releasedKeys clears it on the
     * following tick. A held key stays set until it is released or consumed.
     */
    synchronized void updateInput()
    {
        int one_shot = pressedKeys & releasedKeys;
        inputState |= pressedKeys | heldKeys;
        inputState &= ~releasedKeys;
        inputState |= one_shot;
        pressedKeys = 0;
        releasedKeys = one_shot;
    }

    /**
     * Tests whether any bit of mask is active this tick. With one_shot set, those bits are
     * cleared, so later checks in this tick and in later ticks see the key only after a new press
     * or repeat.
     */
    public static boolean consumeKey(int mask, boolean one_shot)
    {
        boolean pressed = (inputState & mask) != 0;
        if(pressed && one_shot)
            inputState &= ~mask;
        return pressed;
    }

    /**
     * Maps device key codes to one bit each. The negative codes are the arrow, select and soft
     * keys named in the comments; the digits, '*' and '#' use their character codes. Any other key
     * gives 0, so it is ignored.
     */
    int keyToMask(int keycode)
    {
        switch(keycode)
        {
        case -7: // right soft key
            return 131072;

        case -6: // left soft key
            return 65536;

        case -5: // select
            return 262144;

        case -4: // right
            return 8;

        case -3: // left
            return 4;

        case -2: // down
            return 2;

        case -1: // up
            return 1;

        case 35: // '#'
            return 32768;

        case 42: // '*'
            return 16384;

        case 48: // '0'
            return 16;

        case 49: // '1'
            return 32;

        case 50: // '2'
            return 64;

        case 51: // '3'
            return 128;

        case 52: // '4'
            return 256;

        case 53: // '5'
            return 512;

        case 54: // '6'
            return 1024;

        case 55: // '7'
            return 2048;

        case 56: // '8'
            return 4096;

        case 57: // '9'
            return 8192;

        default:
            return 0;
        }
    }

    /**
     * Reads len bytes at offset as an unsigned little-endian number, starting from the last (most
     * significant) byte. Negative bytes get 256 added so they count as unsigned. For example,
     * bytes 0x10, 0x02 with len 2 give 0x0210, which is 528.
     */
    static int readIntLittleEndian(byte data[], int offset, int len)
    {
        int val = 0;
        for(int i = len - 1; i >= 0; i--)
        {
            val = (val << 8) + data[i + offset];
            if(data[i + offset] < 0)
                val += 256;
        }

        return val;
    }

    /**
     * Reads entry index of a packed resource. The layout is a little-endian 4-byte count, that
     * many little-endian 4-byte offsets, then the data, with offsets counted from the end of the
     * offset table. The entry runs from offset index to offset index + 1. It is read into data at
     * offset (a new array when data is null) and returned only when fully read; any exception or
     * short read gives null.
     */
    public static byte[] loadResource(String name, int index, byte data[], int offset, int length)
    {
        try
        {
            byte header[] = new byte[4];
            byte index_data[] = new byte[80];
            InputStream input = name.getClass().getResourceAsStream(name);
            input.read(header);
            int index_size = readIntLittleEndian(header, 0, 4);
            input.read(index_data, 0, index_size * 4);
            int d_start = readIntLittleEndian(index_data, index * 4, 4);
            input.skip(d_start);
            int d_end = readIntLittleEndian(index_data, (index + 1) * 4, 4);
            int d_size = d_end - d_start;
            if(data == null)
                data = new byte[d_size];
            int rt = input.read(data, offset, d_size);
            input.close();
            input = null;
            if(rt == d_size)
                return data;
        }
        catch(Exception exception) { }
        return null;
    }

    /**
     * Loads sound ids 0 to 10 from /sound.bin. An entry that fails to load stays null, and
     * playSound ignores it.
     */
    static void loadSounds()
    {
        byte buf[] = new byte[2];
        soundCount = 11;
        soundClips = new byte[soundCount][];
        for(int i = 0; i < soundCount; i++)
            soundClips[i] = loadResource("/sound.bin", i, null, 0, 1);

    }

    /**
     * Flips between on and off, stopping the current clip when muted; shutdown saves the choice.
     */
    void toggleSound()
    {
        soundSetting = soundSetting == 0 ? (byte)1 : (byte)0;
        if(soundSetting == 0)
            stopSound();
    }

    /**
     * Releases the shared Sound and clears the field, so the next playSound creates a new one.
     */
    void releaseSound(int i)
    {
        if(currentSound != null)
        {
            currentSound.release();
            currentSound = null;
        }
    }

    /**
     * Plays clip id through the one shared Sound (format 1, Sound.FORMAT_TONE), stopping whatever
     * is playing first; j is passed to Sound.play as the loop count. id -1 only stops playback.
     * Nothing happens while muted or when the clip was not loaded.
     */
    public static void playSound(int id, int j)
    {
        if(soundSetting == 0)
            return;
        if(id == -1)
        {
            if(currentSound != null)
            {
                if(currentSound.getState() == Sound.SOUND_PLAYING)
                    currentSound.stop();
            }
        } else
        if(soundClips != null && soundClips[id] != null)
        {
            if(currentSound == null)
            {
                currentSound = new Sound(soundClips[id], 1);
                currentSound.setGain(0xff);
                currentSound.play(j);
            } else
            {
                if(currentSound.getState() == Sound.SOUND_PLAYING)
                    currentSound.stop();
                currentSound.init(soundClips[id], 1);
                currentSound.play(j);
            }
        }
    }

    /**
     * Stops the shared Sound if it is playing; the object is kept for reuse.
     */
    public static void stopSound()
    {
        if(currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING)
            currentSound.stop();
    }

    /**
     * Reads a big-endian number whose width code is 0 for a signed byte, 1 for a signed short, 2
     * for an int, 3 for an unsigned byte, or any other value for an unsigned short. Wrapping input
     * anew on each call loses no bytes, because DataInputStream reads directly from the stream it
     * wraps.
     */
    public static int readNumber(InputStream input, int width)
        throws Exception
    {
        DataInputStream dataInput = new DataInputStream(input);
        if(width == 0)
            return dataInput.readByte();
        if(width == 1)
            return dataInput.readShort();
        if(width == 2)
            return dataInput.readInt();
        if(width == 3)
            return dataInput.readUnsignedByte();
        else
            return dataInput.readUnsignedShort();
    }

    /**
     * Reads a length with the given width code, then that many bytes.
     */
    public static byte[] readSizedBytes(InputStream input, int width)
        throws Exception
    {
        return readBytes(input, readNumber(input, width));
    }

    /**
     * Reads exactly length bytes, failing with an EOFException if the stream ends first.
     */
    public static byte[] readBytes(InputStream input, int length)
        throws Exception
    {
        byte data[] = new byte[length];
        new DataInputStream(input).readFully(data);
        return data;
    }

    /**
     * Reads a length-prefixed block and turns it into a String, skipping the block's first two
     * bytes. A byte below 0x80 is copied as it is. A byte with the high bit set is combined with
     * the next one as (b0 << 6) | (b1 & 0x3f) and cut to one byte, so two-byte UTF-8 for
     * characters up to 0xFF folds into one byte, e.g. 0xC3 0x84 gives 0xC4. The String is then
     * built with the platform's default encoding.
     */
    public static String readString(InputStream input, int width)
        throws Exception
    {
        byte raw[] = readSizedBytes(input, width);
        byte decoded[] = new byte[raw.length];
        int length = 0;
        int index = 2;
        while(index < raw.length) 
            if(raw[index] >> 7 == 0)
            {
                decoded[length++] = raw[index];
                index++;
            } else
            {
                decoded[length++] = (byte)(raw[index] << 6 | raw[index + 1] & 0x3f);
                index += 2;
            }
        return new String(decoded, 0, length);
    }

    /**
     * Rebuilds the mission tables from /config. The file holds a short that is skipped and the
     * mission count, then per mission its id, name, text and level count, and per level a short, a
     * name and a path. Numbers are big-endian shorts and strings use readString. With flag true,
     * the high scores are loaded too, sized by the level total.
     */
    public void loadConfig(boolean flag)
        throws Exception
    {
        InputStream inputstream = "/config".getClass().getResourceAsStream("/config");
        readNumber(inputstream, 1);
        int i = readNumber(inputstream, 1);
        missionIds = new short[i];
        missionNames = new String[i];
        missionTexts = new String[i];
        levelCounts = new short[i][];
        missionData = new byte[i][];
        levelNames = new String[i][];
        levelPaths = new String[i][];
        totalLevels = 0;
        for(int j = 0; j < i; j++)
        {
            missionIds[j] = (short)readNumber(inputstream, 1);
            missionNames[j] = readString(inputstream, 1);
            missionTexts[j] = readString(inputstream, 1);
            int k = readNumber(inputstream, 1);
            totalLevels += k;
            levelCounts[j] = new short[k];
            levelNames[j] = new String[k];
            levelPaths[j] = new String[k];
            for(int l = 0; l < k; l++)
            {
                levelCounts[j][l] = (short)readNumber(inputstream, 1);
                levelNames[j][l] = readString(inputstream, 1);
                levelPaths[j][l] = (new StringBuffer()).append("/").append(readString(inputstream, 1)).toString();
            }

        }

        inputstream.close();
        if(flag)
            loadHighScores(totalLevels);
    }

    /**
     * Reads actor prototypes from /proto: a byte count of prototypes, then for each a byte length
     * followed by that many shorts. Entry 0 of a prototype supplies default flags, and entry 7
     * chooses the class that loadLevel creates.
     */
    public static void loadProtos()
        throws Exception
    {
        InputStream inputstream = "/proto".getClass().getResourceAsStream("/proto");
        int i = readNumber(inputstream, 0);
        Actor.protos = new short[i][];
        for(int j = 0; j < i; j++)
        {
            int k = readNumber(inputstream, 0);
            Actor.protos[j] = new short[k];
            for(int l = 0; l < k; l++)
                Actor.protos[j][l] = (short)readNumber(inputstream, 1);

        }
        inputstream.close();

    }

    /**
     * Drops the mission tables so their memory can be collected during play; highScores is kept.
     */
    public static void unloadConfig()
        throws Exception
    {
        missionIds = null;
        missionNames = null;
        missionTexts = null;
        levelCounts = null;
        levelNames = null;
        levelPaths = null;
        missionData = null;
        System.gc();
    }

    /**
     * Loads shared game data in stages, one per call, moving loadStep from 0 to 100 so the loading
     * bar advances. The first 7 calls only count up; then come prototypes and shared actors,
     * animation tables and sprite images, and finally the stream is closed. The stream stays in
     * resourceStream between calls, so the stages must run in this order.
     */
    public static void loadCommon()
        throws Exception
    {
        if(loadStep < 7)
        {
            loadStep++;
            return;
        }
        if(loadStep < 10)
        {
            loadProtos();
            resourceStream = "/common".getClass().getResourceAsStream("/common");
            World.actorPool = new Actor[4];
            int i = readNumber(resourceStream, 1);
            for(int j = 0; j < i; j++)
            {
                // Each actor record starts with its size, prototype and a flags byte. The size
                // counts those two bytes, and two more when a flags short follows, so what is left
                // is passed to Actor.load.
                int i1 = readNumber(resourceStream, 0);
                int k1 = readNumber(resourceStream, 0);
                int j2 = readNumber(resourceStream, 0);
                short word0 = 0;
                i1 -= 2;
                // A negative flags byte (bit 7 set) means an explicit flags short follows;
                // otherwise the prototype's entry 0 gives the flags.
                if((j2 & 0xffffff80) != 0)
                {
                    word0 = (short)readNumber(resourceStream, 1);
                    i1 -= 2;
                } else
                {
                    word0 = Actor.protos[k1][0];
                }
                byte abyte0[] = readBytes(resourceStream, i1);
                Actor actor = new Actor();
                actor.ownerId = -1;
                actor.flags = word0;
                actor.load(abyte0, 0, i1, k1, j2);
                abyte0 = null;
                // The kind decides which global slot keeps the actor: the spare, player,
                // temporary, hover or locked-on entity, the default sprite set, or, for kind 15,
                // one of four pool slots picked by attrs[1].
                short k = actor.kind;
                if(k == 14)
                    World.spareEntity = actor;
                else
                if(k == 16)
                    Player.player = actor;
                else
                if(k == 17)
                    World.tempEntity = actor;
                else
                if(k == 18)
                    World.hoverEntity = actor;
                else
                if(k == 20)
                    World.lockedOnEntity = actor;
                else
                if(k == 21)
                    World.defaultSpriteSet = actor.animSet;
                else
                if(k == 15)
                {
                    short word1 = actor.attrs[1];
                    if(word1 < 4)
                        World.actorPool[word1] = actor;
                }
            }

            // Prototypes are needed only while the actors are built here, so they are released.
            Actor.protos = null;
            System.gc();
            loadStep = 10;
        } else
        if(loadStep < 12)
        {
            System.gc();
            // Allocates the per-section tables for the animation data read in the next stage.
            sectionCount = readNumber(resourceStream, 1);
            Actor.tileIndex = new int[sectionCount];
            Actor.cellData = new byte[sectionCount][];
            Actor.frameTable = new byte[sectionCount][][];
            Actor.animFrames = new byte[sectionCount][][];
            loadStep = 12;
            loadSubStep = 0;
        } else
        if(loadStep < 40)
        {
            for(int k = 0; k < sectionCount; k++)
            {
                // Per section: a skipped short, the image index, cells of 4 bytes each, frames
                // that are each a list of 4-byte pieces, and animations stored as
                // byte-length-prefixed arrays.
                readNumber(resourceStream, 1);
                Actor.tileIndex[k] = readNumber(resourceStream, 1);
                int l = readNumber(resourceStream, 0);
                Actor.cellData[k] = readBytes(resourceStream, l * 4);
                int l1 = readNumber(resourceStream, 0);
                Actor.frameTable[k] = new byte[l1][];
                for(int k2 = 0; k2 < l1; k2++)
                {
                    int l2 = readNumber(resourceStream, 0);
                    Actor.frameTable[k][k2] = readBytes(resourceStream, l2 * 4);
                }

                int i3 = readNumber(resourceStream, 0);
                Actor.animFrames[k] = new byte[i3][];
                for(int i4 = 0; i4 < i3; i4++)
                    Actor.animFrames[k][i4] = readSizedBytes(resourceStream, 0);

            }

            loadStep = 40;
        } else
        if(loadStep < 41)
        {
            System.gc();
            // The image stage reads a new count; each image is an int length followed by its
            // encoded bytes.
            sectionCount = readNumber(resourceStream, 1);
            sprites = new Image[sectionCount];
            loadStep = 41;
        } else
        if(loadStep < 99)
        {
            for(int l1 = 0; l1 < sectionCount; l1++)
            {
                byte abyte1[] = readSizedBytes(resourceStream, 2);
                sprites[l1] = Image.createImage(abyte1, 0, abyte1.length);
                abyte1 = null;
            }

            loadStep = 99;
        } else
        {
            // The final call closes the shared stream and reports completion.
            loadStep = 100;
            resourceStream.close();
            resourceStream = null;
        }
    }

    // Splits the mission text into the parts that end with '#'.
    String[] splitMissionText(int sel)
    {
        String formatstr = missionTexts[sel];
        int itemcount = 0;
        int first = 0;
        int formatLen = formatstr.length();
        // The first pass counts the '#' marks to size the array; the second cuts the text between
        // them, e.g. "A#B#" gives A and B.
        while(first < formatLen)
        {
            first = formatstr.indexOf('#', first);
            if(first != -1)
            {
                itemcount++;
                first++;
            }
        }

        String items[] = new String[itemcount];
        int lastindex = 0;
        int pos = 0;
        int j = 0;
        while(pos < formatLen)
        {
            pos = formatstr.indexOf('#', pos);
            if(pos != -1)
            {
                items[j] = formatstr.substring(lastindex, pos);
                pos++;
                lastindex = pos;
                j++;
            }
        }

        return items;
    }

    /**
     * Loads level number level of mission sel in stages, one per call, like loadCommon. The first
     * 8 calls only count; then it finds the level in /levels and reads the tile sheet, map header,
     * tile bytes, entities and links, and labels, and finally starts the world. It needs the
     * mission tables from loadConfig to compute the level's position.
     */
    public static void loadLevel(int sel, int level)
        throws Exception
    {
        if(loadStep < 8)
        {
            loadStep++;
            return;
        }
        if(loadStep < 10)
        {
            System.gc();
            World.terrainIndex = sel;
            resourceStream = "/levels".getClass().getResourceAsStream("/levels");
            int flatIndex = 0;
            for(int mission = 0; mission < sel; mission++)
                flatIndex += levelCounts[mission].length;

            flatIndex += level;
            // /levels starts with a big-endian int count that is not used, followed by each level
            // as a big-endian int size and its bytes. The levels before the flat index are
            // skipped.
            int count = (resourceStream.read() << 24) + (resourceStream.read() << 16) + (resourceStream.read() << 8) + resourceStream.read();
            // Skip the data of all levels before the selected one.
            for(int i = 0; i < flatIndex; i++)
            {
                int levelSize = (resourceStream.read() << 24) + (resourceStream.read() << 16) + (resourceStream.read() << 8) + resourceStream.read();
                resourceStream.skip(levelSize);
            }

            // The selected level's size is read to reach its data.
            int levelSize = (resourceStream.read() << 24) + (resourceStream.read() << 16) + (resourceStream.read() << 8) + resourceStream.read();
            loadStep = 10;
        } else
        if(loadStep < 15)
        {
            System.gc();
            // A first byte of 1 means the tile sheet image is stored here with an int length.
            // Otherwise a path follows, naming a separate resource with the same layout.
            boolean inlineSheet = readNumber(resourceStream, 0) == 1;
            byte imageData[] = null;
            if(inlineSheet)
            {
                imageData = readSizedBytes(resourceStream, 2);
            } else
            {
                String path = (new StringBuffer()).append("/").append(readString(resourceStream, 1)).toString();
                InputStream input = path.getClass().getResourceAsStream(path);
                imageData = readSizedBytes(input, 2);
                input.close();
                input = null;
            }
            tileSheet = Image.createImage(imageData, 0, imageData.length);
            imageData = null;
            loadStep = 15;
        } else
        if(loadStep < 32)
        {
            System.gc();
            // Map header: width and height in tiles, tile size in pixels, and one short that is
            // skipped.
            mapWidth = readNumber(resourceStream, 1);
            mapHeight = readNumber(resourceStream, 1);
            tileSize = readNumber(resourceStream, 1);
            readNumber(resourceStream, 1);
            // tileShift counts up until 1 << tileShift equals tileSize, so tileSize is taken to be
            // a power of two; 16 gives 4.
            for(tileShift = 0; tileSize != 1 << tileShift; tileShift++);
            // Two extra tiles, rounded down to a tile multiple, leave room for the full range
            // drawMap keeps. For 16-pixel tiles, 87 / 16 + 2 = 7 columns fit in 112 pixels.
            viewWrapWidth = (87 + tileSize * 2) & ~(tileSize - 1);
            viewWrapHeight = (65 + tileSize * 2) & ~(tileSize - 1);
            System.gc();
            tilesPerRow = tileSheet.getWidth() >> tileShift;
            // Largest camera position that keeps the view inside the map: the map size in pixels
            // minus the view size.
            World.maxScrollX = (short)((mapWidth << tileShift) - 87);
            World.maxScrollY = (short)((mapHeight << tileShift) - 65);
            World.mapWidth = mapWidth;
            World.mapHeight = mapHeight;
            World.tileSize = tileSize;
            World.tileShift = tileShift;
            loadStep = 32;
        } else
        if(loadStep < 50)
        {
            System.gc();
            int tileCount = mapWidth * mapHeight;
            // Tile bytes are stored row by row, mapWidth * mapHeight of them.
            mapTiles = readBytes(resourceStream, tileCount);
            loadStep = 50;
            System.gc();
        } else
        if(loadStep < 86)
        {
            loadProtos();
            // Entity section header: record count, area count, link count, a skipped short, and
            // the size of linkData.
            int entityCount = readNumber(resourceStream, 1);
            World.entities = new Actor[entityCount];
            int areaCount = readNumber(resourceStream, 1);
            int linkCount = readNumber(resourceStream, 1);
            readNumber(resourceStream, 1);
            int linkDataSize = readNumber(resourceStream, 1);
            World.courseCells = new short[areaCount][4];
            World.linkCounts = new byte[areaCount];
            World.areaLinks = new byte[areaCount][];
            World.costAhead = new boolean[linkCount];
            World.pointX = new short[linkCount];
            World.pointY = new short[linkCount];
            World.linkFrom = new byte[linkCount];
            World.linkTo = new byte[linkCount];
            World.linkData = new byte[linkDataSize + 1];
            byte areaIndex = 0;
            byte linkIndex = 0;
            entityData = new short[entityCount][5];
            scriptBuffer = new byte[5000];
            scriptLength = 0;
            for(int index = 0; index < entityCount; index++)
            {
                int size = readNumber(resourceStream, 0);
                // Negative sizes are not entities. -128 begins an area with its link slot count
                // and four shorts. Any other negative value is a link with a point, a from-area
                // and a to-area, and -127 also marks costAhead. Both leave a null in
                // World.entities, and a link stores its number in linkData under the record's
                // index.
                if(size < 0)
                {
                    if(size == -128)
                    {
                        int slotCount = readNumber(resourceStream, 0);
                        World.areaLinks[areaIndex] = new byte[slotCount];
                        World.courseCells[areaIndex][0] = (short)readNumber(resourceStream, 1);
                        World.courseCells[areaIndex][1] = (short)readNumber(resourceStream, 1);
                        World.courseCells[areaIndex][2] = (short)readNumber(resourceStream, 1);
                        World.courseCells[areaIndex][3] = (short)readNumber(resourceStream, 1);
                        areaIndex++;
                    } else
                    {
                        World.pointX[linkIndex] = (short)readNumber(resourceStream, 1);
                        World.pointY[linkIndex] = (short)readNumber(resourceStream, 1);
                        World.linkFrom[linkIndex] = (byte)readNumber(resourceStream, 0);
                        World.linkTo[linkIndex] = (byte)readNumber(resourceStream, 0);
                        if(size == -127)
                            World.costAhead[linkIndex] = true;
                        World.linkData[index] = linkIndex;
                        linkIndex++;
                    }
                    World.entities[index] = null;
                    continue;
                }
                int proto = readNumber(resourceStream, 0);
                int flagsByte = readNumber(resourceStream, 0);
                size -= 2;
                short flags = 0;
                if((flagsByte & 0xffffff80) != 0)
                {
                    flags = (short)readNumber(resourceStream, 1);
                    size -= 2;
                } else
                {
                    flags = Actor.protos[proto][0];
                }
                // Entities with flag 0x2000 are not built now. Their bytes are appended to
                // scriptBuffer, and entityData records where to find them.
                if((flags & 0x2000) != 0)
                {
                    entityData[index][0] = flags;
                    entityData[index][1] = (short)proto;
                    entityData[index][2] = (short)flagsByte;
                    entityData[index][3] = (short)scriptLength;
                    entityData[index][4] = (short)size;
                    new DataInputStream(resourceStream).readFully(scriptBuffer, scriptLength, size);
                    scriptLength += size;
                    continue;
                }
                byte data[] = readBytes(resourceStream, size);
                // Prototype entry 7 picks the class: 0 Player, 1 Bot, anything else Actor.
                if(Actor.protos[proto][7] == 0)
                    World.entities[index] = new Player();
                else
                if(Actor.protos[proto][7] == 1)
                    World.entities[index] = new Bot();
                else
                    World.entities[index] = new Actor();
                // ownerId holds the record index, while the shared actors from loadCommon use -1.
                World.entities[index].ownerId = (short)index;
                World.entities[index].flags = flags;
                World.entities[index].load(data, 0, size, proto, flagsByte);
                data = null;
                // The objective with flag 0x1000 becomes World.currentEntity; if several match,
                // the last one wins.
                if(World.entities[index].kind == Actor.KIND_OBJECTIVE && (World.entities[index].flags & 0x1000) != 0)
                    World.currentEntity = World.entities[index];
            }

            // Copies the used part of the 5000-byte buffer so the scratch buffer can be dropped.
            scriptBytes = new byte[scriptLength];
            System.arraycopy(scriptBuffer, 0, scriptBytes, 0, scriptLength);
            scriptBuffer = null;
            System.gc();
            // Each link is listed under both regions it joins, so areaLinks[r] must have been
            // sized for every link touching r.
            for(byte link = 0; link < linkCount; link++)
            {
                byte area = World.linkFrom[link];
                World.areaLinks[area][World.linkCounts[area]] = link;
                World.linkCounts[area]++;
                area = World.linkTo[link];
                World.areaLinks[area][World.linkCounts[area]] = link;
                World.linkCounts[area]++;
            }

            loadStep = 86;
        } else
        if(loadStep < 95)
        {
            // Last section: a count of strings kept in World.labels, after which the stream is
            // done.
            int labelCount = readNumber(resourceStream, 1);
            World.labels = new String[labelCount];
            for(int label = 0; label < labelCount; label++)
                World.labels[label] = readString(resourceStream, 1);

            resourceStream.close();
            resourceStream = null;
            System.gc();
            loadStep = 95;
        } else
        if(loadStep < 99)
        {
            // loadStep is set to 100 right after the world starts, which tick takes as the signal
            // to enter play.
            World.start();
            loadStep = 100;
        }
    }

    /**
     * Draws falling particles inside the current clip, except in mission 1. Positions are in world
     * coordinates but kept within an 87-by-65 window at the camera, so the particles stay on
     * screen as the view scrolls. Each call moves every particle one pixel down and by its
     * horizontal step. The wind direction, -1 or 1, is chosen again every windPeriod - 7 to
     * windPeriod + 7 calls.
     */
    private void drawWeather(Graphics g)
    {
        if(missionIndex == 1)
            return;
        Random rand = new Random();
        if(!particlesInit)
        {
            for(int i = 0; i < particleCount; i++)
            {
                // rand.nextInt() % 100 ranges from -99 to 99, so a particle may start left of or
                // above the window; the wrap below brings it back.
                particleX[i] = World.cameraX + (rand.nextInt() % 100 * 87) / 100;
                particleY[i] = World.cameraY + (rand.nextInt() % 100 * 65) / 100;
                particleDx[i] = rand.nextInt() % 2;
                particleIsLine[i] = (byte)(rand.nextInt() % 2);
            }

            particlesInit = true;
        }
        g.setColor(255, 255, 255);
        if(windEnabled)
        {
            if(windTimer <= 1)
            {
                windTimer = windPeriod + rand.nextInt() % 8;
                windDirection = rand.nextInt() % 2;
                // Draws again until the step is non-zero, leaving -1 or 1.
                for(; windDirection == 0; windDirection = rand.nextInt() % 2);
            } else
            {
                windTimer--;
            }
        }
        for(int j = 0; j < particleCount; j++)
        {
            if(windEnabled)
            {
                particleX[j] += particleDx[j];
                particleY[j]++;
                // Adding 87 before the modulo keeps the offset from the camera within 0 to 86 when
                // a particle has stepped just past either edge; e.g. an offset of 87 becomes 0 and
                // -1 becomes 86.
                particleX[j] = (particleX[j] - World.cameraX + 87) % 87 + World.cameraX;
                particleY[j] = (particleY[j] - World.cameraY + 65) % 65 + World.cameraY;
                // When the wind changes, a remainder below -6 (-9 to -7, 3 of 19 values) gives the
                // particle its own random step; the others follow the wind.
                if(windTimer <= 1)
                    if(rand.nextInt() % 10 < -6)
                    {
                        particleDx[j] = rand.nextInt() % 2;
                        for(; particleDx[j] == 0; particleDx[j] = rand.nextInt() % 2);
                    } else
                    {
                        particleDx[j] = windDirection;
                    }
            }
            if(particleIsLine[j] != 0)
                g.drawLine(particleX[j] - World.cameraX, particleY[j] - World.cameraY, particleX[j] - World.cameraX, particleY[j] - World.cameraY);
            else
                g.drawRect(particleX[j] - World.cameraX, particleY[j] - World.cameraY, 1, 1);
        }

    }

    /**
     * Bitmap font 5 pixels high. color picks one of three colour rows at 0, 5 or 10 pixels down
     * the font image. anchor is 17 to centre on x, 24 to right-align, anything else left-aligns.
     * Text is upper-cased first; spaces and missing glyphs advance 2 pixels.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int color, int anchor)
    {
        text = text.toUpperCase();
        int length = text.length();
        byte glyphs[] = new byte[length];
        int textWidth = 0;
        for(int index = 0; index < length; index++)
        {
            char ch = text.charAt(index);
            if(ch == ' ')
            {
                textWidth += 2;
                glyphs[index] = -1;
            } else
            {
                // Letters map to 0 to 25 and the digits 1 to 9 to 26 to 34, e.g. 'C' is 2 and '7'
                // is 32. Anything else is looked up from index 35, where '0' sits.
                int glyph = 0;
                if(ch >= 'A' && ch <= 'Z')
                    glyph = ch - 65;
                else
                if(ch >= '1' && ch <= '9')
                    glyph = 26 + ch - 49;
                else
                    for(glyph = 35; glyph < glyphChars.length; glyph++)
                        if(ch == (glyphChars[glyph] & 0xff))
                            break;

                // A character missing from the font prints a console message and takes 2 pixels,
                // like a space.
                if(glyph >= glyphChars.length)
                {
                    System.out.println((new StringBuffer()).append("charactor is not in the image:").append(ch).toString());
                    textWidth += 2;
                    glyphs[index] = -1;
                } else
                {
                    textWidth += glyphWidths[glyph] & 0xff;
                    glyphs[index] = (byte)glyph;
                }
            }
        }

        // Anchor 17 centres the text on x and 24 ends it at x; for any other anchor, x is the left
        // edge.
        int drawX = x;
        if(anchor == 17)
            drawX -= textWidth >> 1;
        else
        if(anchor == 24)
            drawX -= textWidth;
        if(x < 0)
        {
            System.out.println((new StringBuffer()).append("'").append(text).append("' is too long to display").toString());
        }
        for(int index = 0; index < length; index++)
        {
            boolean umlaut = false;
            boolean inverted = false;
            if(glyphs[index] == -1)
            {
                drawX += 2;
                continue;
            }
            char ch = text.charAt(index);
            // For an umlaut, the base letter is drawn, then a one-pixel row 2 pixels above it is
            // copied from the bottom row of the colour row's cells starting at x 152, the offset
            // glyphOffsets gives '.'.
            if(ch == 'Ä' || ch == 'Ö' || ch == 'Ü')
                umlaut = true;
            // '¡' and '¿' draw '!' and '?' flipped vertically. The flip mirrors the whole image,
            // so colour row color then starts fontImage height - 5 - color from the top.
            if(ch == '¡' || ch == '¿')
                inverted = true;
            graphics.setClip(drawX, y, glyphWidths[glyphs[index]], 5);
            // An unsupported colour prints a message and draws nothing for the glyph, but x still
            // advances.
            if(color != 0 && color != 5 && color != 10)
            {
                System.out.println("This kind of color is not supported.");
            } else
            if(umlaut)
            {
                graphics.setClip(drawX, y, glyphWidths[glyphs[index]], 5);
                graphics.drawImage(fontImage, drawX - (glyphOffsets[glyphs[index]] & 0xff), y - color, 20);
                graphics.setClip(drawX, y - 2, glyphWidths[glyphs[index]], 1);
                graphics.drawImage(fontImage, drawX - 152, (y - color) - 2 - 4, 20);
            } else
            if(inverted)
                DirectUtils.getDirectGraphics(graphics).drawImage(fontImage, drawX - glyphOffsets[glyphs[index]], y - (fontImage.getHeight() - 5 - color), 4 | 0x10, 0x4000);
            else
                graphics.drawImage(fontImage, drawX - glyphOffsets[glyphs[index]], y - color, 20);
            drawX += glyphWidths[glyphs[index]];
        }

    }

    /**
     * Little-endian int at offset, the byte order saveHighScores writes.
     */
    static int readIntAt(byte data[], int offset)
    {
        return (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
    }

    /**
     * Creates i high scores from record 1 of "SCORE", four little-endian bytes each. If the record
     * is missing or shorter than i * 4 bytes, every entry starts at 1000 instead.
     */
    void loadHighScores(int i)
    {
        byte abyte0[] = loadRecord("SCORE", 1);
        highScores = new int[i];
        int j = 0;
        int k = 0;
        byte abyte1[] = new byte[3];
        boolean flag = false;
        if(abyte0 == null || abyte0.length < i * 4)
            flag = true;
        for(int l = 0; l < highScores.length; l++)
        {
            if(flag)
            {
                highScores[l] = 1000;
                continue;
            }
            highScores[l] = readIntAt(abyte0, j);
            j += 4;
        }

    }

    /**
     * Writes all high scores to record 1 of "SCORE" as four little-endian bytes each. Does nothing
     * before loadConfig(true) has created them.
     */
    void saveHighScores()
    {
        if(highScores == null)
            return;
        byte abyte0[] = new byte[highScores.length * 4];
        for(int i = 0; i < highScores.length; i++)
        {
            int j = i << 2;
            abyte0[j] = (byte)(highScores[i] & 0xff);
            abyte0[j + 1] = (byte)((highScores[i] & 0xff00) >> 8);
            abyte0[j + 2] = (byte)((highScores[i] & 0xff0000) >> 16);
            abyte0[j + 3] = (byte)((highScores[i] & 0xff000000) >> 24);
        }

        saveRecord("SCORE", 1, abyte0, 0, abyte0.length);
    }

    /**
     * Stores score as the best for level stage of mission type when it is at least the old best,
     * and returns true; otherwise returns false. The flat index adds the earlier missions' level
     * counts, e.g. mission 1 level 2 is index 6 when mission 0 has 4 levels.
     */
    boolean recordScore(int score, int type, int stage)
    {
        int i2 = 0;
        for(int i = 0; i < type; i++)
            stage += levelCounts[i].length;

        i2 = stage;
        if(highScores[i2] > score)
        {
            return false;
        } else
        {
            highScores[i2] = score;
            return true;
        }
    }

    /**
     * Record ids start at 1. Empty records are added until id i exists so that setRecord can write
     * it. Errors are swallowed, and a store left open by one is closed.
     */
    void saveRecord(String recordName, int i, byte abyte0[], int j, int k)
    {
        if(recordName == null || i <= 0)
            return;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(recordName, true);
            if(recordstore.getNumRecords() < i)
            {
                // addRecord returns the new record's id, so empty records are added until one with
                // id i or higher exists.
                while(recordstore.addRecord(null, 0, 0) < i) { }
            }
            recordstore.setRecord(i, abyte0, j, k);
            recordstore.closeRecordStore();
            recordstore = null;
        }
        catch(Exception exception)
        {
            // The store is still null if opening failed; the inner catch absorbs the resulting
            // exception.
            try { recordstore.closeRecordStore(); } catch(Exception exception1) { }
        }
    }

    /**
     * Returns record i of the named store. It returns null when the name or id is invalid, when
     * the store does not exist, or when reading fails. The store list is checked first, so a
     * missing store returns null without an open attempt.
     */
    byte[] loadRecord(String recordName, int i)
    {
        if(recordName == null || i <= 0)
            return null;
        String as[] = RecordStore.listRecordStores();
        boolean flag = false;
        if(as != null)
        {
            for(int j = 0; j < as.length; j++)
                if(as[j].compareTo(recordName) == 0)
                {
                    flag = true;
                    break;
                }

        }
        byte abyte0[] = null;
        if(flag)
            try
            {
                RecordStore recordstore = RecordStore.openRecordStore(recordName, false);
                abyte0 = recordstore.getRecord(i);
                recordstore.closeRecordStore();
                recordstore = null;
            }
            catch(Exception exception) { }
        return abyte0;
    }

    /**
     * In row j, entry 0 is the position of the next expected mask (1 to 7), followed by seven key
     * masks. A tick with the expected key advances; any other input restarts at 1. After the
     * seventh match World.setStatusFlag(j) is called and the row restarts. Ticks without input
     * leave progress as it is.
     */
    public void checkCombos(int i)
    {
        if(i == 0)
            return;
        for(int j = 0; j < comboCounters.length; j++)
        {
            int k = comboCounters[j][0];
            // A tick counts as a match when any of its key bits is in the expected mask.
            if((i & comboCounters[j][k]) != 0)
            {
                k++;
                if(k == comboCounters[j].length)
                {
                    k = 1;
                    World.setStatusFlag(j);
                }
            } else
            {
                k = 1;
            }
            comboCounters[j][0] = k;
        }

    }

    /**
     * Draws the ending: endingLines[0] as a title at the top, and the whole array paged five lines
     * at a time below it.
     */
    void drawEnding(Graphics graphics)
    {
        drawMenuBackground(graphics, "", false);
        drawText(graphics, endingLines[0], 48, 5, 10, 17);
        drawList(graphics, endingLines, 5, 45, true);
    }

    /**
     * Returns image imgid of a packed file. The file holds a big-endian int count that is not
     * used, then each image as a big-endian int size and its bytes; the earlier images are
     * skipped. An IOException is printed and gives null.
     */
    public Image loadImage(String name, int imgid)
    {
        try
        {
            InputStream resourcestream = name.getClass().getResourceAsStream(name);
            int i = (resourcestream.read() << 24) + (resourcestream.read() << 16) + (resourcestream.read() << 8) + resourcestream.read();
            for(int j = 0; j < imgid; j++)
                resourcestream.skip((resourcestream.read() << 24) + (resourcestream.read() << 16) + (resourcestream.read() << 8) + resourcestream.read());

            byte abyte0[] = new byte[(resourcestream.read() << 24) + (resourcestream.read() << 16) + (resourcestream.read() << 8) + resourcestream.read()];
            new DataInputStream(resourcestream).readFully(abyte0);
            resourcestream.close();
            resourcestream = null;
            return Image.createImage(abyte0, 0, abyte0.length);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        return null;
    }
}

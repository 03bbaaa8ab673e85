/*
 * Tests that drive the running game through reflective helpers. A one-time setup opens level index
 * 1 with everything unlocked and the canvas hidden. Each test then sets fields and calls methods
 * by name, and asserts on the state that results. All tests share the World type and the player's
 * head object, both read once. JUnit fixes no test order, so each test sets the fields it relies
 * on and undoes changes (door links, a tile, player mode, camera counters) that would leak into
 * the others.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the second level (two regions joined under a door), with the
 * game thread held so that each call sees the state it sets up.
 */
public class RulesTest {
    /**
     * The World class, passed as the call target for World's members.
     */
    static Class<?> world;
    /**
     * The player's head, used as the pathing subject, the damage source and the actor advanced by
     * the link test.
     */
    static Object head;

    @BeforeClass
    public static void loadLevel() throws Exception {
        Emu.toMenu();
        GameTest.unlockAll();
        Emu.playLevel(1);
        Emu.set("GameCanvas.hidden", true);
        // Gives the game thread time to start the level before World and Player fields are read.
        Thread.sleep(300);
        world = Emu.type("World");
        head = Emu.get("Player.head");
    }

    /**
     * Shorthand so tests name level entities by their index.
     */
    static Object entity(int index) throws Exception {
        return GameTest.entity(index);
    }

    @Test
    public void loadersBuildTheLevelFromTheShippedData() throws Exception {
        assertEquals(2, ((short[][]) Emu.get("World.courseCells")).length);
        assertEquals(16, ((short[][]) Emu.get("Actor.protos")).length);
        assertEquals(16, Emu.num(Emu.get("Player.player"), "kind"));
        // Slot 2 of the actor pool is the grenade checked here, with attribute 2 equal to 100.
        Object grenade = ((Object[]) Emu.get("World.actorPool"))[2];
        assertEquals(100, ((short[]) Emu.get(grenade, "attrs"))[2]);
        Object bomb = entity(7);
        assertEquals(5, Emu.num(bomb, "kind"));
        assertEquals(4, ((short[]) Emu.get(bomb, "attrs"))[5]);
        // a box without flag 0x20 is made absolute at the start of the level
        assertArrayEquals(new short[] {64, 32, 72, 48}, (short[]) Emu.get(entity(9), "hitBox"));
        assertEquals("DEFUSE THE BOMB#BEFORE IT BLOWS", ((String[]) Emu.get("World.labels"))[0]);
    }

    @Test
    public void lineOfSightStopsAtWallsAndPassesTheGap() throws Exception {
        // The first line at y=20 hits a wall and the second at y=44 runs through the gap; the
        // fifth argument stays 2 in both calls.
        assertTrue((Boolean) Emu.call(world, "lineBlocked", 20, 20, 100, 20, 2));
        assertFalse((Boolean) Emu.call(world, "lineBlocked", 20, 44, 100, 44, 2));
    }

    @Test
    public void routesCrossOnlyOpenLinksAndStepsAvoidBlockedTiles() throws Exception {
        Emu.set(head, "animDone", true);
        // Cloning keeps the two area bytes fixed even if the array returned by findAreas is reused
        // later.
        byte[] areas = ((byte[]) Emu.call(world, "findAreas", 100, 20)).clone();
        // the closed door keeps the other region out of reach
        assertEquals(-1, ((Number) Emu.call(world, "findBestStep", head, 100, 20, areas[0], areas[1], true)).intValue());
        // Opening the links under the door's box only queues work; four queue passes let it take
        // effect before the next route query.
        Emu.call(world, "openLinks", Emu.get(entity(9), "hitBox"), true);
        for (int i = 0; i < 4; i++) {
            Emu.call(world, "processUpdateQueue");
        }
        // toward the link point (68,44): down-right, the diagonal taken while both tiles are free
        assertEquals(3, ((Number) Emu.call(world, "findBestStep", head, 100, 20, areas[0], areas[1], true)).intValue());
        byte[] tiles = (byte[]) Emu.get("GameCanvas.mapTiles");
        int width = Emu.num("World.mapWidth");
        // The tile at column 3, row 3 is saved here, so the finally block can put it back.
        byte free = tiles[3 * width + 3];
        // Blocking this tile rules out the diagonal, so the best step falls back from 3 to 2.
        tiles[3 * width + 3] = 0;
        try {
            assertEquals(2, ((Number) Emu.call(world, "findBestStep", head, 100, 20, areas[0], areas[1], true)).intValue());
        } finally {
            // Restoring the tile and closing the door leaves later tests with the level as loaded.
            tiles[3 * width + 3] = free;
            Emu.call(world, "openLinks", Emu.get(entity(9), "hitBox"), false);
        }
    }

    @Test
    public void botDamageCountsKillsByKindAndDoublesOnUnawareBots() throws Exception {
        Object bot = entity(8);
        short[] kills = (short[]) Emu.get("World.killCounts");
        int[] before = {kills[0], kills[1], kills[2]};
        // 0x100|100 is 356; the low byte deals 100, enough to kill a bot at full health, and bit
        // 0x100 marks a head shot.
        Emu.call(bot, "applyDamage", head, 0x100 | 100);
        // a head shot also counts as a normal kill
        assertEquals(before[2] + 1, kills[2]);
        assertEquals(before[0] + 1, kills[0]);
        assertEquals(1, Emu.num("GameCanvas.messageType"));
        // The bot is revived and returned to mode 0 before each hit, so every shot starts from the
        // same state.
        Emu.set(bot, "health", (byte) 100);
        Emu.set(bot, "mode", (byte) 0);
        // Bit 0x200 with a lethal 100 is counted in slot 1.
        Emu.call(bot, "applyDamage", head, 0x200 | 100);
        assertEquals(before[1] + 1, kills[1]);
        Emu.set(bot, "health", (byte) 100);
        Emu.set(bot, "mode", (byte) 0);
        Emu.call(bot, "applyDamage", head, 30);
        // 30 damage is doubled on a bot in mode 0: 100 - 60 = 40.
        assertEquals(40, Emu.num(bot, "health"));
        assertEquals(before[0] + 1, kills[0]);
        // 20 alone would leave 20, so the kill proves this hit was doubled to 40 as well.
        Emu.call(bot, "applyDamage", head, 20);
        assertEquals(before[0] + 2, kills[0]);
    }

    @Test
    public void aWanderingBotStandsThenTurnsByItsPattern() throws Exception {
        Object bot = entity(8);
        ((short[]) Emu.get(bot, "attrs"))[7] = 0x03;
        Emu.set(bot, "health", (byte) 100);
        Emu.set(bot, "mode", (byte) 0);
        Emu.set(bot, "lastDir", (byte) -1);
        Emu.set(bot, "actionTimer", (byte) 60);
        Emu.set(bot, "patrolIndex", (byte) 0);
        Emu.set(bot, "dir", (byte) 2);
        // the count goes on up to 61, then the bot turns right and counts again
        Emu.call(bot, "advance");
        assertEquals(2, Emu.num(bot, "dir"));
        Emu.call(bot, "advance");
        assertEquals(4, Emu.num(bot, "dir"));
        // The turn restarts the action timer at zero.
        assertEquals(0, Emu.num(bot, "actionTimer"));
    }

    @Test
    public void aLinkedHeadReleasesItsTargetWithoutLosingItself() throws Exception {
        Object bot = entity(8);
        Emu.set(bot, "health", (byte) 100);
        Emu.set(bot, "mode", (byte) 0);
        // Player mode 1, a link and a locked target, with no delay left, set up the release that
        // one advance of the head should make.
        Emu.set("Player.mode", (byte) 1);
        Emu.set("Player.linked", true);
        Emu.set("Player.lockedTarget", bot);
        Emu.set("Player.delayTimer", (short) 0);
        Emu.set(head, "pathState", (byte) 3);
        Emu.set(head, "inputBits", 1);
        Emu.set(head, "lastDir", (byte) -1);
        Emu.set(head, "phase", (byte) 8);
        Emu.call(head, "advance");
        assertFalse((Boolean) Emu.get("Player.linked"));
        assertNull(Emu.get("Player.lockedTarget"));
        // Mode 0 is restored so later tests see the player unlinked.
        Emu.set("Player.mode", (byte) 0);
    }

    @Test
    public void theCameraReachesALastPointUpAndLeftOfIt() throws Exception {
        Emu.set("World.cameraX", (short) 41);
        Emu.set("World.cameraY", (short) 31);
        Emu.call(world, "addTouchPoint", 53, 37);
        Emu.call(world, "update");
        Emu.call(world, "update");
        // After two updates the camera has moved from (41,31) to within 2 of (10,5).
        assertTrue(Math.abs(Emu.num("World.cameraX") - 10) <= 2 && Math.abs(Emu.num("World.cameraY") - 5) <= 2);
        // Clearing the path count, wait timer and sub-state stops the added touch point from
        // carrying into later tests.
        Emu.set("World.pathCount", 0);
        Emu.set("World.waitTimer", -1);
        Emu.set("GameCanvas.subState", 0);
    }

    @Test
    public void scoreSumsTimeKillsUnitsHealthAndHostages() throws Exception {
        Emu.set("World.elapsedSecond", 120L);
        short[] kills = (short[]) Emu.get("World.killCounts");
        kills[0] = 2;
        kills[1] = 1;
        kills[2] = 0;
        ((short[]) Emu.get("World.currentScore"))[0] = 1;
        Emu.call(world, "computeScore");
        // 2 units of 200 health: -120 + 250 + 2000 + 4000 + 1000
        assertEquals(7130, ((short[]) Emu.get("World.currentScore"))[2]);
    }

    @Test
    public void aBestScoreIsReplacedOnlyByOneAsHigh() throws Exception {
        // mission 1, level 2 is the eighth score slot, 1000 while none is saved; the mission
        // tables the slot is found by are loaded again as a level ends
        Emu.call(Emu.game, "loadConfig", false);
        // 999 is below the empty-slot value of 1000, so it is rejected, while 1500 is stored.
        assertFalse((Boolean) Emu.call(Emu.game, "recordScore", 999, 1, 2));
        assertTrue((Boolean) Emu.call(Emu.game, "recordScore", 1500, 1, 2));
        assertEquals(1500, ((int[]) Emu.get("GameCanvas.highScores"))[7]);
    }

    @Test
    public void aTapIsSeenForOneTickAndAHeldKeyUntilConsumed() throws Exception {
        Class<?> canvas = Emu.type("GameCanvas");
        Emu.call(Emu.game, "keyPressed", (int) '5');
        Emu.call(Emu.game, "keyReleased", (int) '5');
        // A press and a release within one tick still register: the key is seen on this tick and
        // gone after the next.
        Emu.call(Emu.game, "updateInput");
        assertTrue((Boolean) Emu.call(canvas, "consumeKey", 512, false));
        Emu.call(Emu.game, "updateInput");
        assertFalse((Boolean) Emu.call(canvas, "consumeKey", 512, false));
        Emu.call(Emu.game, "keyPressed", (int) '4');
        Emu.call(Emu.game, "updateInput");
        Emu.call(Emu.game, "updateInput");
        // Key '4' is held across two ticks; 260 is 256|4, and consuming with true clears it, so a
        // second check on 256 fails.
        assertTrue((Boolean) Emu.call(canvas, "consumeKey", 260, true));
        assertFalse((Boolean) Emu.call(canvas, "consumeKey", 256, true));
        // Releasing the key and running one more tick keeps a held '4' from leaking into later
        // input.
        Emu.call(Emu.game, "keyReleased", (int) '4');
        Emu.call(Emu.game, "updateInput");
    }
}

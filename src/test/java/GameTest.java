/*
 * Drives the real game through Emu: each test starts or restarts the MIDlet, reaches a menu or a
 * level, then moves units, the cursor or entities by writing fields and pressing keys, and waits
 * on fields such as gameState, subState and World.state. The levels are the ones MakeData writes:
 * level 0 is the standing-bot hostage map, 1 the 120 s bomb map, 2 the two-hostage map and 4 the
 * 90 s bomb map. The entity indexes used below equal those records' positions there, such as 6 for
 * level 0's bot. Tests that need later levels first write saveData.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, through CMIDlet as the emulator starts it, with the shipped data. */
public class GameTest {
    static void cursor(int x, int y) throws Exception {
        Object cursor = Emu.get("Player.player");
        // Values are map pixels, written as shorts.
        Emu.set(cursor, "posX", (short) x);
        Emu.set(cursor, "posY", (short) y);
    }

    static Object entity(int index) throws Exception {
        return ((Object[]) Emu.get("World.entities"))[index];
    }

    /** The bot of level 0, moved into view at (60, 40), facing away from the squad. */
    static Object botInViewFacingAway() throws Exception {
        // Index 6 is the bot record of hostage level 0, first placed at (108, 76). Direction 2 is
        // right in MakeData's DX and DY tables, which points away from the squad at x 20.
        Object bot = entity(6);
        Emu.set(bot, "posX", (short) 60);
        Emu.set(bot, "posY", (short) 40);
        Emu.set(bot, "dir", (byte) 2);
        return bot;
    }

    /** Orders the squad to the door at the gap (68, 44) and waits for its action menu. */
    static void openDoorMenu() throws Exception {
        // Four pixels above the door's anchor, inside its 16 px tall box.
        cursor(68, 40);
        Emu.key('5');
        Emu.until("door menu", 3000, () -> Emu.num("GameCanvas.subState") == 1);
    }

    static void unlockAll() throws Exception {
        // Written in memory after toMenu and before a level is chosen.
        Emu.set("GameCanvas.saveData", new byte[] {1, 4, 3});
    }

    @Test
    public void campaignOpensMissionSelectAndBackReturns() throws Exception {
        Emu.toMenu();
        Emu.key(Emu.SELECT);
        Emu.state(4, 3000);
        assertEquals(0, Emu.num("GameCanvas.missionIndex"));
        // The right soft key leads back from mission select to the main menu.
        Emu.key(Emu.RSK);
        Emu.state(3, 3000);
    }

    @Test
    public void soundToggleIsSavedOnQuit() throws Exception {
        Emu.toMenu();
        // The second menu item is SOUND. Selecting it flips soundSetting between 0 and 1.
        Emu.key(Emu.DOWN);
        Emu.until("SOUND item", 3000, () -> Emu.num("GameCanvas.menuIndex") == 1);
        Emu.key(Emu.SELECT);
        Emu.until("sound off", 3000, () -> Emu.num("GameCanvas.soundSetting") == 0);
        Emu.stop();
        // A restart that still reads 0 shows the setting was stored on quit. Turning it back on
        // leaves sound on for the tests that follow.
        Emu.toMenu();
        assertEquals(0, Emu.num("GameCanvas.soundSetting"));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.SELECT);
        Emu.until("sound on", 3000, () -> Emu.num("GameCanvas.soundSetting") == 1);
        Emu.stop();
    }

    @Test
    public void fireOnFreeGroundMovesTheSquad() throws Exception {
        Emu.toMenu();
        Emu.playLevel(0);
        Object head = Emu.get("Player.head");
        // (60, 60) is tile (7, 7), free floor inside the single region. The squad head must come
        // within 6 px of it.
        cursor(60, 60);
        Emu.key('5');
        Emu.until("squad at the point", 10000, () -> Math.abs(Emu.num(head, "posX") - 60) <= 6 && Math.abs(Emu.num(head, "posY") - 60) <= 6);
    }

    @Test
    public void orderOntoAWallAnswersNegative() throws Exception {
        Emu.toMenu();
        Emu.playLevel(0);
        Object head = Emu.get("Player.head");
        // x = 3 lies in the border wall column, so the order is refused and no path is started.
        cursor(3, 40);
        Emu.key('5');
        Emu.until("Negative sir!", 3000, () -> Emu.num("GameCanvas.messageType") == 0);
        assertEquals(0, Emu.num(head, "pathState"));
    }

    @Test
    public void rescuingTheLastHostageWinsRecordsTheScoreAndUnlocksTheNextLevel() throws Exception {
        Emu.toMenu();
        // Cleared saves and bonus flag, so the unlock and the stored record below come only from
        // this win.
        Emu.set("GameCanvas.saveData", new byte[3]);
        Emu.set("GameCanvas.bonusUnlocked", false);
        Emu.playLevel(0);
        // The hostage stands at (100, 36), so y 30 is inside its feet box.
        cursor(100, 30);
        Emu.key('5');
        Emu.until("mission complete", 20000, () -> Emu.num("World.state") == 2 && Emu.num("GameCanvas.subState") == 3);
        assertEquals(1, ((short[]) Emu.get("World.currentScore"))[0]);
        assertEquals(0, Emu.num("World.hostagesLeft"));
        assertEquals(4, Emu.num("GameCanvas.pendingKind"));
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT);
        // Two SELECTs step through the end-of-level messages to results state 14. The score is
        // read there, before state 8.
        Emu.state(14, 5000);
        int score = ((short[]) Emu.get("World.currentScore"))[2];
        assertTrue(score > 0);
        Emu.key(Emu.SELECT);
        Emu.state(8, 5000);
        assertEquals(1, ((byte[]) Emu.get("GameCanvas.saveData"))[1]);
        // the unlock is stored at once, not only on quit
        assertEquals(1, ((byte[]) Emu.call(Emu.game, "loadRecord", "LEVEL", 1))[1]);
        Emu.stop();
        // the high score survives a restart of the MIDlet
        Emu.toMenu();
        assertEquals(score, ((int[]) Emu.get("GameCanvas.highScores"))[0]);
        assertEquals(1, ((byte[]) Emu.get("GameCanvas.saveData"))[1]);
    }

    @Test
    public void hostageDoorAndPickups() throws Exception {
        Emu.toMenu();
        unlockAll();
        Emu.playLevel(2);
        // the door stays locked while its hostage waits
        cursor(68, 40);
        Emu.key('5');
        Emu.until("Door is locked!", 3000, () -> Emu.num("GameCanvas.messageType") == 2);
        // the first hostage: HOSTAGE SAVED, then one remaining
        cursor(52, 72);
        Emu.key('5');
        Emu.until("HOSTAGE SAVED", 20000, () -> Emu.num("GameCanvas.subState") == 3 && Emu.num("GameCanvas.pendingKind") == 0);
        assertEquals(1, Emu.num("World.hostagesLeft"));
        Emu.key(Emu.SELECT);
        Emu.until("remaining count", 3000, () -> (Boolean) Emu.get("World.isTalking"));
        Emu.key(Emu.SELECT);
        Emu.until("play", 3000, () -> Emu.num("GameCanvas.subState") == 0);
        // the open door sends a CT to the squad
        openDoorMenu();
        Emu.key(Emu.SELECT);
        Emu.until("CT JOINS YOUR TEAM", 20000, () -> Emu.num("GameCanvas.subState") == 3 && Emu.num("GameCanvas.pendingKind") == 3);
        // Two squad units plus the CT that the door releases.
        assertEquals(3, Emu.num("Player.unitCount"));
        assertEquals(1, Emu.num(entity(10), "phase"));
        Emu.key(Emu.SELECT);
        Emu.until("the camera tour ends", 10000, () -> Emu.num("World.pathCount") == 0 && Emu.num("GameCanvas.subState") == 0);
        // the pickup
        int grenades = Emu.num("Player.grenades");
        // The pickup sits at (20, 76).
        cursor(20, 72);
        Emu.key('5');
        Emu.until("YOU GOT 2 GRENADES", 20000, () -> Emu.num("GameCanvas.subState") == 3 && Emu.num("GameCanvas.pendingKind") == 2);
        assertEquals(grenades + 2, Emu.num("Player.grenades"));
    }

    @Test
    public void countdownAtZeroLosesAndRetryReloads() throws Exception {
        Emu.toMenu();
        Emu.playLevel(0);
        // Level 0 has no timer (its seconds are -1), so the test starts a countdown by writing the
        // chain fields itself.
        Emu.set("World.chainStartTime", System.currentTimeMillis());
        Emu.set("World.chainCount", 1);
        Emu.until("retry prompt", 10000, () -> Emu.num("World.state") == 3 && Emu.num("GameCanvas.subState") == 5);
        Emu.key(Emu.SELECT);
        // Retry goes through reload state 11 back to play state 12.
        Emu.until("reload", 3000, () -> Emu.num("GameCanvas.gameState") == 11);
        Emu.state(12, 30000);
    }

    @Test
    public void finishingTheLastLevelOfAnOpenMissionAgainUnlocksNoMore() throws Exception {
        Emu.toMenu();
        // Level 4 is the last of mission 0's five levels, already open in this save.
        Emu.set("GameCanvas.saveData", new byte[] {1, 4, 0});
        Emu.set("GameCanvas.bonusUnlocked", false);
        Emu.playLevel(4);
        ((short[]) Emu.get(entity(8), "attrs"))[7] = 4;         // the bot looks for no one
        openDoorMenu();
        Emu.key(Emu.SELECT);
        Emu.until("the door opens", 20000, () -> Emu.num(entity(9), "phase") == 1);
        Emu.until("play", 5000, () -> Emu.num("GameCanvas.subState") == 0);
        // Level 4's bomb stands at (108, 76), behind the door in region B.
        cursor(108, 76);
        Emu.key('5');
        Emu.until("mission complete", 30000, () -> Emu.num("World.state") == 2 && Emu.num("GameCanvas.subState") == 3);
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT);
        Emu.state(14, 5000);
        Emu.key(Emu.SELECT);
        Emu.until("the results are left", 5000, () -> Emu.num("GameCanvas.gameState") != 14);
        assertArrayEquals(new byte[] {1, 4, 0}, (byte[]) Emu.get("GameCanvas.saveData"));
    }

    @Test
    public void aPlatformPauseStopsPlayAndResumesInThePauseMenuKeepingThePlayedTime() throws Exception {
        Emu.toMenu();
        Emu.playLevel(0);
        long elapsed = ((Number) Emu.get("World.elapsedSecond")).longValue();
        // Moving startTime 10 s back adds 10 s of play that the pause must fold into
        // elapsedSecond.
        Emu.set("World.startTime", System.currentTimeMillis() - 10000);
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(200);
        int frame = Emu.num("GameCanvas.frameCounter");
        Thread.sleep(400);
        // An unchanged frame counter over 400 ms shows the game loop stopped while paused.
        assertEquals(frame, Emu.num("GameCanvas.frameCounter"));
        assertEquals(elapsed + 10, ((Number) Emu.get("World.elapsedSecond")).longValue());
        MIDletBridge.getMIDletAccess().startApp();
        // Resuming opens the pause menu, state 6, rather than play.
        Emu.state(6, 3000);
        // back to play: the clock starts again, so the time already counted is not counted twice
        Emu.key(Emu.RSK);
        Emu.state(12, 3000);
        assertTrue(System.currentTimeMillis() - ((Number) Emu.get("World.startTime")).longValue() < 3000);
    }

    @Test
    public void pauseMenuRestartReloadsTheLevel() throws Exception {
        Emu.toMenu();
        Emu.playLevel(0);
        cursor(60, 60);
        Emu.key('5');
        // The left soft key opens the pause menu while the squad is still walking to (60, 60).
        Emu.key(Emu.LSK);
        Emu.state(6, 3000);
        Emu.key(Emu.DOWN);
        Emu.until("RESTART", 3000, () -> Emu.num("GameCanvas.subMenuIndex") == 1);
        Emu.key(Emu.SELECT);
        Emu.state(11, 3000);
        Emu.state(12, 30000);
        Object head = Emu.get("Player.head");
        // After reload the squad head is back at its spawn, (20, 20).
        assertEquals(20, Emu.num(head, "posX"));
        assertEquals(20, Emu.num(head, "posY"));
    }

    @Test
    public void grenadeHurtsABotInRangeAndNotOneBehindAWall() throws Exception {
        Emu.toMenu();
        unlockAll();
        Emu.playLevel(1);
        Object bot = entity(8);
        short[] attrs = (short[]) Emu.get(bot, "attrs");
        // Mode 0 keeps the bot still while it is moved.
        attrs[7] = 0;
        // behind the wall column at x 64..71, 16 px from where the grenade lands
        Emu.set(bot, "posX", (short) 76);
        Emu.set(bot, "posY", (short) 24);
        cursor(60, 24);
        Emu.key('3');
        Emu.until("the grenade", 5000, () -> Emu.num("Player.grenades") == 1);
        // Waits for the grenade to go off. Health still at 100 shows the wall column blocked it.
        Thread.sleep(2500);
        assertEquals(100, Emu.num(bot, "health"));
        // in the open, 16 px away
        Emu.set(bot, "posX", (short) 44);
        Emu.key('9');
        Emu.until("the bot is killed", 5000, () -> Emu.num(bot, "health") <= 0);
        assertEquals(1, ((short[]) Emu.get("World.killCounts"))[0]);
    }

    @Test
    public void frontEndScreensOpenAndClose() throws Exception {
        Emu.toMenu();
        // Menu items 2 to 5 open states 7 to 10. The first DOWN moves to item 1, so each loop pass
        // steps one item further.
        int[] states = {7, 8, 9, 10};
        Emu.key(Emu.DOWN);
        for (int item = 2; item <= 5; item++) {
            Emu.key(Emu.DOWN);
            int wanted = item;
            Emu.until("menu item " + item, 3000, () -> Emu.num("GameCanvas.menuIndex") == wanted);
            Emu.key(Emu.SELECT);
            Emu.state(states[item - 2], 3000);
            Emu.key(Emu.RSK);
            Emu.state(3, 3000);
        }
    }

    @Test
    public void flashbangThroughTheDoorThenTheBombIsDefused() throws Exception {
        Emu.toMenu();
        unlockAll();
        Emu.playLevel(1);
        assertEquals(1, Emu.num("World.bombsLeft"));
        // a message still showing leaves the door menu open to a choice
        cursor(3, 40);
        Emu.key('5');
        // A nonzero blinkTimer shows the message is still on screen when the door is ordered.
        Emu.until("Negative sir!", 3000, () -> Emu.num("GameCanvas.messageType") == 0 && Emu.num("GameCanvas.blinkTimer") > 0);
        openDoorMenu();
        // LEFT picks the flashbang in the door menu. The count dropping to 1 shows one was thrown.
        Emu.key(Emu.LEFT);
        Emu.until("the flashbang", 20000, () -> Emu.num("Player.flashbangs") == 1);
        Emu.until("the door opens", 20000, () -> Emu.num(entity(9), "phase") == 1);
        Emu.until("play", 5000, () -> Emu.num("GameCanvas.subState") == 0);
        cursor(100, 20);
        Emu.key('5');
        Emu.until("BOMB DEFUSED and the win", 30000, () -> Emu.num("World.state") == 2);
        assertEquals(0, Emu.num("World.bombsLeft"));
        // Index 7 is the bomb record of level 1.
        assertEquals(1, Emu.num(entity(7), "phase"));
    }

    @Test
    public void botsSpotTheSquadAndShoot() throws Exception {
        Emu.toMenu();
        Emu.playLevel(0);
        Object bot = entity(6);
        Object head = Emu.get("Player.head");
        // in front of the bot, which faces left
        Emu.set(head, "posX", (short) 80);
        Emu.set(head, "posY", (short) 76);
        Emu.until("the bot is alerted", 5000, () -> Emu.num(bot, "mode") != 0);
        // Unit health is read as starting at 200.
        Emu.until("the unit is hit", 10000, () -> Emu.num(head, "health") < 200);
    }

    @Test
    public void theKnifeKillsSilently() throws Exception {
        Emu.toMenu();
        Emu.playLevel(0);
        Object bot = botInViewFacingAway();
        // '0' switches the player to knife mode 1.
        Emu.key('0');
        Emu.until("knife mode", 3000, () -> Emu.num("Player.mode") == 1);
        cursor(60, 34);
        Emu.until("the bot under the cursor", 3000, () -> Emu.get("Player.hovered") == bot);
        Emu.key('5');
        Emu.until("the bot is killed", 20000, () -> Emu.num(bot, "health") <= 0);
        assertEquals(1, ((short[]) Emu.get("World.killCounts"))[1]);
    }

    @Test
    public void winningTheLastLevelShowsTheEnding() throws Exception {
        Emu.toMenu();
        unlockAll();
        Emu.key(Emu.SELECT);
        Emu.state(4, 3000);
        Emu.key(Emu.RIGHT);
        Emu.until("mission 2", 3000, () -> Emu.num("GameCanvas.missionIndex") == 1);
        Emu.key(Emu.SELECT);
        Emu.state(5, 3000);
        // Writing levelIndex directly picks mission 1's fourth level, the patrolling-bot hostage
        // map, whose hostage stands at (100, 68).
        Emu.set(Emu.game, "levelIndex", 3);
        Emu.key(Emu.SELECT);
        Emu.state(12, 60000);
        Emu.until("briefing", 10000, () -> Emu.num("World.state") == 1);
        Emu.key('5');
        Emu.until("play", 5000, () -> Emu.num("World.state") == 0);
        cursor(100, 62);
        Emu.key('5');
        Emu.until("mission complete", 20000, () -> Emu.num("World.state") == 2 && Emu.num("GameCanvas.subState") == 3);
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SELECT);
        Emu.until("the ending", 5000, () -> Emu.num("GameCanvas.subState") == 6);
        assertTrue((Boolean) Emu.get("GameCanvas.bonusUnlocked"));
        // a platform pause over the ending comes back to the ending, not to a pause menu
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        // After the pause and resume the game stays in state 12 with no pause menu opened.
        assertEquals(12, Emu.num("GameCanvas.gameState"));
    }

    @Test
    public void aimingAtABotsHeadKillsWithAHeadShot() throws Exception {
        Emu.toMenu();
        Emu.playLevel(0);
        Object bot = botInViewFacingAway();
        // The bot's box reaches 20 px above its anchor, so y 22 is near its top. attackType 3
        // marks the head shot.
        cursor(60, 22);
        Emu.until("the head under the cursor", 3000, () -> Emu.get("Player.hovered") == bot && Emu.num("Player.attackType") == 3);
        Emu.key('5');
        Emu.until("Head shot!", 10000, () -> Emu.num(bot, "health") <= 0 && Emu.num("GameCanvas.messageType") == 1);
        // The win counts one kill, no knife kills and one head shot.
        assertArrayEquals(new short[] {1, 0, 1}, (short[]) Emu.get("World.killCounts"));
    }

    @Test
    public void openingTheDoorToursTheCameraAndFireSkipsIt() throws Exception {
        Emu.toMenu();
        unlockAll();
        Emu.playLevel(2);
        // Phase 1 on the first hostage (index 7) marks it saved, which the door waits for.
        Emu.set(entity(7), "phase", (byte) 1);                   // hostage 1 saved: the door opens
        openDoorMenu();
        Emu.key(Emu.SELECT);
        Emu.until("CT JOINS YOUR TEAM", 20000, () -> Emu.num("GameCanvas.subState") == 3);
        // The camera position when the message shows, for comparison after the tour.
        int x = Emu.num("World.cameraX"), y = Emu.num("World.cameraY");
        Emu.key(Emu.SELECT);
        // the camera pans to hostage 2, on the right
        Emu.until("the tour", 3000, () -> Emu.num("GameCanvas.subState") == 4 && Emu.num("World.cameraX") >= x + 10);
        Emu.key('5');
        Emu.until("play", 3000, () -> Emu.num("GameCanvas.subState") == 0);
        // Skipping the tour with '5' returns the camera to within 5 px of where it started.
        assertTrue(Math.abs(Emu.num("World.cameraX") - x) <= 5 && Math.abs(Emu.num("World.cameraY") - y) <= 5);
    }
}

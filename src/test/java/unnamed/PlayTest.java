package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.call;
import static unnamed.Emulator.set;

import java.lang.reflect.Array;
import org.junit.Test;

/** Issue 4: the jobs of play, from the level list to the level's end, through the real MIDlet and its keys. */
public class PlayTest extends PlayHarness {
    /** Where the first group's front ball is along the route: path, then distance. */
    long ahead() throws Exception {
        // The path fills the bits above 40 and an int distance never reaches them, so a later path
        // ranks ahead for any non-negative distance. For example, path 1 at distance 5 gives 2^40
        // + 5.
        return ((long) num(front(), "path") << 40) + num(front(), "distance");
    }

    /** Paused: the colour bomb for every colour and no ball left to feed in; resumed, the level is cleared. */
    void clearTheBoard() throws Exception {
        set(game, "ballsToSpawn", 0);
        // Colours 0 to 5 are the ball colours; 6 and 7 are the wild ball and the fireball.
        for (int colour = 0; colour < 6; colour++) {
            call(g("bubbles"), "removeGroups", colour);
        }
        resume();
        until(() -> state() == 11 && num(game, "menuId") == 27); // through state 17, where the score is recorded
    }

    @Test
    public void aLevelLoadsThenTheChainsRollAndTheShooterMovesSwapsAndFires() throws Exception {
        play(0);
        assertEquals("Level 1 of 20", new String(((char[][]) g("infoLines"))[0]).trim());
        assertEquals(60 - 7, g("ballsToSpawn")); // the level's 60 balls, less the first group fed in
        long before = ahead();
        // Half a second of play must carry the front ball forward.
        Thread.sleep(500);
        assertTrue(ahead() > before);
        Object player = g("player");
        int x = num(player, "posX");
        hold(Emulator.RIGHT, 400);
        assertTrue(num(player, "posX") > x);
        // Holding left twice as long as right takes the shooter past where it started.
        hold(Emulator.LEFT, 800);
        assertTrue(num(player, "posX") < x);
        pause();
        set(g("level"), "currentType", 0);
        set(g("level"), "nextType", 1);
        resume();
        // Up swaps the current and next colours.
        hold(Emulator.UP, 300);
        assertEquals(1, g("level.currentType"));
        assertEquals(0, g("level.nextType"));
        key(Emulator.FIRE);
        assertEquals(1, ((int[]) g("stats"))[2]); // shots
        until(() -> !(Boolean) g("level.placed")); // it hit a ball or the top
        // The old next colour, 0, has come up as current.
        assertEquals(0, g("level.currentType")); // the next ball came up
        assertEquals("", Emulator.errors());
    }

    @Test
    public void aCaughtPowerUpActsAndACaughtTreasureScores() throws Exception {
        play(0);
        pause();
        Object player = g("player");
        for (int mode = 1; mode <= 2; mode++) { // treasure 1, then power-up 1 (slow), falling onto the shooter
            Object item = call(g("effects"), "obtainItem");
            // The items start 30 and 60 units (16.16) above the shooter, so the treasure is caught
            // first.
            call(item, "setupAnimated", num(player, "posX"), num(player, "posY") - (30 << 16) * mode, 3 << 16, 3 << 16, 0, 2 << 16, 0, 0, mode, 1);
        }
        resume();
        until(() -> num(game, "score") > 0);
        until(() -> (Boolean) g("bubbles.boosted"));
        // Both items are used up once caught.
        assertEquals(0, g("effects.itemCount"));
        assertEquals("", Emulator.errors());
    }

    @Test
    public void pauseFreezesPlayUntilResumedAndRestartsTheLevel() throws Exception {
        play(0);
        pause();
        // 53 is the pause menu.
        assertEquals(53, g("menuId"));
        long before = ahead();
        Thread.sleep(500);
        // While paused, the front ball must not move.
        assertEquals(before, ahead());
        resume();
        Thread.sleep(500);
        assertTrue(ahead() > before);
        pause();
        key(Emulator.DOWN);
        key(Emulator.DOWN);
        key(Emulator.FIRE); // restart the level
        until(() -> state() == 18);
        // A restart feeds the level in again: 53 balls left, as on the first load.
        assertEquals(53, g("ballsToSpawn"));
        assertEquals("", Emulator.errors());
    }

    /** A call comes in while the game unloads after "Quit": the unload waits, and a key or the next call takes the pause text away. */
    @Test
    public void aCallWhileQuittingHoldsTheUnload() throws Exception {
        play(0);
        pause();
        Object lines;
        synchronized (game) { // holds the next frame, which would end the unload
            call(game, "replaceState", 2); // the pause menu's "Quit"
            lines = call(g("currentMenu"), "getLines");
            call(game, "hideNotify");
        }
        // hideNotify replaces the Quit menu's lines with the pause text.
        assertNotSame(lines, call(g("currentMenu"), "getLines")); // "Paused"
        call(game, "showNotify");
        Thread.sleep(500);
        // After the call ends, a key press answers the pause text.
        Emulator.press(Emulator.FIRE);
        until(() -> !(Boolean) g("awaitingReply"));
        synchronized (game) {
            // The unload has not gone on, and the Quit lines are back.
            assertEquals(2, state());
            assertSame(lines, call(g("currentMenu"), "getLines"));
            call(game, "hideNotify");
            call(game, "showNotify");
        }
        Thread.sleep(500);
        // After a second call the game is still in state 2. Another hideNotify leaves the Quit
        // lines in place.
        assertEquals(2, state());
        call(game, "hideNotify");
        assertSame(lines, call(g("currentMenu"), "getLines"));
        call(game, "showNotify");
        // With no call left, the unload finishes at state 6, menu 6.
        until(() -> state() == 6 && num(game, "menuId") == 6);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void aChainAtTheExitLosesTheLevel() throws Exception {
        play(0);
        pause();
        // The first edge slot serves as the exit path for the front group.
        int exit = ((byte[]) g("bubbles.edgeSlots"))[0];
        set(front(), "path", exit);
        set(front(), "distance", (Integer) call(g("bubbles"), "getPathLength", exit) - (4 << 16));
        resume();
        until(() -> state() == 12 && num(game, "menuId") == 28); // every ball rushes out, then the level is lost
        // A lost level opens no further level.
        assertEquals(0, g("maxLevel"));
        key(Emulator.FIRE); // retry
        until(() -> state() == 18);
        // A retry starts again from a score of 0.
        assertEquals(0, g("score"));
        assertEquals("", Emulator.errors());
    }

    @Test
    public void clearingTheLevelWinsItAndOpensTheNextForGood() throws Exception {
        play(1); // level 2 has two entries, level 3 one
        pause();
        clearTheBoard();
        // Winning level 2 (index 1) opens index 2.
        assertEquals(2, g("maxLevel"));
        set(game, "maxLevel", 0);
        call(game, "loadRecords");
        call(game, "loadSaved");
        assertEquals(2, g("maxLevel")); // saved
        key(Emulator.FIRE); // next level
        until(() -> state() == 18);
        assertEquals("Level 3 of 20", new String(((char[][]) g("infoLines"))[0]).trim());
        key(Emulator.FIRE);
        until(() -> num(g("bubbles"), "itemCount") > 0);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void aTimedLevelEndsWithTheTime() throws Exception {
        play(4);
        // Level 5 (index 4) runs on time.
        assertTrue((Boolean) call(g("rules"), "isFixed"));
        int left = num(game, "timeLeft");
        Thread.sleep(500);
        assertTrue(num(game, "timeLeft") < left);
        pause();
        set(game, "timeLeft", 1000);
        resume();
        until(() -> state() == 11 && num(game, "menuId") == 27);
        assertEquals(5, g("maxLevel"));
        assertEquals("", Emulator.errors());
    }

    @Test
    public void theLastLevelEndsTheGameWithThePlayersRowInTheHighScores() throws Exception {
        play(19);
        pause();
        set(game, "score", 123400);
        clearTheBoard();
        key(Emulator.FIRE);
        until(() -> state() == 6 && num(game, "menuId") == 30); // the end of the game
        key(Emulator.FIRE);
        until(() -> state() == 8 && num(game, "menuId") == 14);
        int rank = num(game, "highlightedRank");
        assertEquals(7, rank); // between FOXTROT 200000 and GOLF 100000
        // rank is 1-based and the arrays are 0-based; the entered name starts as "A".
        assertEquals("A", new String((char[]) Array.get(g("highScoreNames"), rank - 1)));
        assertEquals(g("score"), Array.get(g("highScores"), rank - 1));
        assertEquals("", Emulator.errors());
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.call;
import static unnamed.Emulator.set;

import org.junit.Test;

/** Issue 4: the rules play rests on, set up on the live chains of level 1 and played by the game's loop. */
public class PlayRulesTest extends PlayHarness {
    /**
     * Two shots that make no run of three: the first, aimed between the target and its prev, must
     * sit between them; the second must sit between the target and its next.
     */
    @Test
    public void aShotJoinsTheChainOnTheSideItComesFrom() throws Exception {
        play(0);
        Object t = paint(0, 0, 0, 0, 0);
        Object ahead = Emulator.get(t, "prev");
        int before = balls().length;
        shoot(1, t, (num(t, "posX") + num(ahead, "posX")) / 2); // between the target and the ball ahead
        assertEquals(before + 1, balls().length);
        Object shot = Emulator.get(t, "prev");
        assertEquals(1, num(shot, "color"));
        assertEquals(ahead, Emulator.get(shot, "prev"));
        // A 3 among five 2s matches nothing, so the score must still be 0 at the end.
        t = paint(2, 2, 2, 2, 2);
        Object behind = Emulator.get(t, "next");
        shoot(3, t, (num(t, "posX") + num(behind, "posX")) / 2);
        shot = Emulator.get(t, "next");
        assertEquals(3, num(shot, "color"));
        assertEquals(behind, Emulator.get(shot, "next"));
        assertEquals(0, g("score"));
        assertEquals("", Emulator.errors());
    }

    /**
     * Each vanished ball scores 100, so three balls give 300.
     */
    @Test
    public void threeOfAColourOrWithAWildBallVanishAndScore() throws Exception {
        play(0);
        Object t = paint(1, 2, 2, 1, 3);
        String before = chain();
        shoot(2, t, num(t, "posX"));
        // The shot 2 makes three 2s, which vanish; the two 1s that meet are only two and stay.
        assertEquals(before.replace("12213", "113"), chain());
        assertEquals(300, g("score"));
        assertEquals(3, ((int[]) g("stats"))[0]); // balls destroyed
        // Colour 6 is the wild ball; the wild power-up below sets the current colour to 6.
        t = paint(2, 1, 1, 3, 0);
        before = chain();
        shoot(6, t, (num(t, "posX") + num(Emulator.get(t, "prev"), "posX")) / 2); // a wild shot between the two
        // With the two 1s, the wild ball makes a run of three, so 3 more balls score 300 more, for
        // 600.
        assertEquals(before.replace("21130", "230"), chain());
        assertEquals(600, g("score"));
        assertEquals("", Emulator.errors());
    }

    /**
     * The board loses 1 1 and then three 0s, 5 balls. The shot was not counted in before, so the
     * count drops by 5.
     */
    @Test
    public void theGapClosesIntoAChainReactionWithACombo() throws Exception {
        play(0);
        Object t = paint(0, 0, 1, 1, 0); // red red green green red: green brings red together
        int before = balls().length, reds = count(0);
        shoot(1, t, num(t, "posX"));
        // This waits for the closing gap to bring the reds together; the board then has 3 fewer
        // reds.
        until(() -> count(0) == reds - 3);
        assertEquals(before - 5, balls().length);
        // The closing gap counts as one combo; with the first run's 300 that gives 900.
        assertEquals(1, g("comboCount"));
        assertEquals(300 + 2 * 300, g("score")); // the reaction counts twice
        assertEquals("", Emulator.errors());
    }

    @Test
    public void theQueueOffersColoursOnTheBoard() throws Exception {
        play(0);
        // Paused, the board keeps the colours the draws are checked against.
        pause();
        Object level = g("level");
        for (int i = 0; i < 12; i++) { // (more reflective calls than 15 would fail in this class loader)
            int colour = (Integer) call(level, "chooseType");
            // Every colour drawn must still have a ball on the board.
            assertTrue(colour + " in " + chain(), count(colour) > 0);
        }
        int colour = num(front(), "color"); // the colour bomb takes it off the board, and so out of the queue
        set(level, "currentType", colour);
        set(level, "nextType", colour);
        call(g("bubbles"), "removeGroups", colour);
        assertEquals(0, count(colour));
        // Both queued slots held the removed colour, so both must have been replaced.
        assertTrue(num(level, "currentType") != colour && num(level, "nextType") != colour);
        colour = ((int[]) Emulator.get(level, "enabledTypes"))[0]; // a level of one colour, at the repeat limit
        set(level, "enabledCount", 1);
        set(level, "lastType", colour);
        set(level, "repeatCount", num(level, "maxRepeat"));
        // The repeat limit cannot exclude the only colour left, so that colour must still come
        // back.
        assertEquals(colour, call(level, "pickRandomType", false));
        assertEquals("", Emulator.errors());
    }

    /** Level 2 has two tracks: the group nearest its exit is the target, though another came in first. */
    @Test
    public void theGroupNearestAnExitIsTheTarget() throws Exception {
        play(1);
        pause();
        Object bubbles = g("bubbles"), second = call(bubbles, "spawnBall", 2, 16, 1); // on the right entry
        set(front(), "path", 0); // the first group on the left entry, two paths from its exit
        set(second, "path", 4); // the second one path from the right exit
        // findSettleTarget gives a group id. The second group, one path from its exit, beats the
        // first, which is two paths from its exit.
        assertEquals(num(second, "groupId"), call(bubbles, "findSettleTarget", false));
        assertEquals("", Emulator.errors());
    }

    /** A group catches the scarab of the group ahead after a gap opened before it: it takes the scarab's place. */
    @Test
    public void aGroupCatchingAScarabAfterAGapTakesItsPlace() throws Exception {
        play(0);
        pause();
        // Unlinking the first ball from the ball ahead opens the gap.
        Object scarab = ((Object[]) g("bubbles.balls"))[0], ahead = Emulator.get(scarab, "prev");
        set(ahead, "next", null);
        set(scarab, "prev", null);
        Object second = call(g("bubbles"), "spawnBall", 2, 16, 1);
        // Once attached, the new group must be linked to the ball ahead through nextLink and
        // prevLink.
        call(second, "attach", scarab);
        assertEquals(second, Emulator.get(ahead, "nextLink"));
        assertEquals(ahead, Emulator.get(second, "prevLink"));
        assertEquals("", Emulator.errors());
    }

    /** A fireball shot blasts the balls around it; then each power-up as the shooter catches it (hit code 2). */
    @Test
    public void powerUpEffects() throws Exception {
        play(0);
        Object t = paint(0, 1, 2, 3, 0);
        int before = balls().length;
        // Colour 7 is the fireball; the fireball power-up below sets the current colour to 7.
        shoot(7, t, num(t, "posX"));
        int blasted = before - balls().length;
        assertTrue(blasted >= 3);
        // Each blasted ball scores 100, with no combo bonus.
        assertEquals(blasted * 100, g("score"));
        pause();
        Object effects = g("effects"), level = g("level"), bubbles = g("bubbles");
        // Code 2 on the hit stands for the shooter catching the item.
        Object hit = ((Object[]) g("hits"))[0];
        set(hit, "posX", 2);
        // Types 0 to 6 are single effects. Types 7 to 9 are colour bombs for colours 0 to 2.
        for (int type = 0; type <= 9; type++) {
            Object item = call(effects, "obtainItem");
            // Coordinates are 16.16 fixed point (64 << 16 is 64.0). Mode 2 makes a power-up, and
            // the last argument gives its type.
            call(item, "setupAnimated", 64 << 16, 100 << 16, 1 << 16, 1 << 16, 0, 0, 0, 0, 2, type);
            set(hit, "parent", item);
            call(item, "onCollide", hit);
            assertEquals(type, g("modeShown"));
            switch (type) {
                case 0: // wild
                case 2: // fireball
                    assertEquals(type == 0 ? 6 : 7, num(level, "currentType"));
                    break;
                case 1: // slow: speeds halved
                    assertTrue((Boolean) Emulator.get(bubbles, "boosted"));
                    break;
                case 3: // the catch line rises
                    assertEquals(1, num(g("chargeMeter"), "phase"));
                    break;
                case 4: // reverse: the chains run back
                    assertTrue((Boolean) Emulator.get(bubbles, "stopped"));
                    assertTrue(num(front(), "speed") < 0);
                    break;
                case 5: // scorpions run back from the exit
                    assertEquals(1, num(((Object[]) g("scorpions"))[0], "state"));
                    break;
                case 6: // the pyramid blocker runs back from the exit
                    assertEquals(1, num(g("blocker"), "state"));
                    break;
                default: // colour bomb, 7 + colour
                    assertEquals(0, count(type - 7));
            }
        }
        resume();
        // Once play resumes, the raised catch line reaches phase 2, and the slow and reverse
        // effects wear off.
        until(() -> num(g("chargeMeter"), "phase") == 2);
        until(() -> !(Boolean) Emulator.get(bubbles, "boosted") && !(Boolean) Emulator.get(bubbles, "stopped"));
        assertEquals("", Emulator.errors());
    }
}

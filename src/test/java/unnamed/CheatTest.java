package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Before;
import org.junit.Test;

/** Issue 6: cheat codes typed on the keypad ('#' and digits) through the real MIDlet. */
public class CheatTest {
    /**
     * The Displayable shown after start(); its fields are read by reflection, never through its
     * own type.
     */
    private Object game;

    @Before
    public void startToMainMenu() throws Exception {
        Emulator.start("unnamed.AppContext", "target/bubblegame.jad");
        game = Emulator.current();
        // boot: sound prompt, licensor and splash are passed with fire
        for (int i = 0; i < 60 && !(state() == 6 && menu() == 6); i++) {
            key(Emulator.FIRE);
        }
        assertEquals(0, Emulator.get(game, "maxLevel")); // a fresh record store
    }

    private int state() {
        // The current state is the entry of stateStack at index stateStackTop, not the last array
        // element.
        return Array.getInt(field(game, "stateStack"), (Integer) field(game, "stateStackTop"));
    }

    private int menu() {
        return (Integer) field(game, "menuId");
    }

    /**
     * Rethrows unchecked so state() and menu() can run inside the BooleanSupplier lambdas given to
     * waitFor.
     */
    private static Object field(Object o, String name) {
        try {
            return Emulator.get(o, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private int level(int index) throws Exception {
        return ((int[]) Emulator.get(Emulator.get(game, "progress"), "levels"))[index];
    }

    private boolean flag(int index) throws Exception {
        return ((boolean[]) Emulator.get(Emulator.get(game, "progress"), "flags"))[index];
    }

    private void type(String code) throws Exception {
        // Each press is synced before the next, so the keys are queued in order; only the final
        // sleep waits for a frame.
        for (char key : code.toCharArray()) {
            Emulator.press(key);
        }
        Thread.sleep(300); // the game thread reads the keys on its next frame
    }

    private void key(int code) throws Exception {
        Emulator.press(code);
        Thread.sleep(250); // one key a frame: the game reads pressed keys as bits
    }

    /** From the main menu: Continue, the first level, start it, and play (state 10). */
    private void play() throws Exception {
        key(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> menu() == 29, 3000));
        key(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> state() == 18, 5000));
        key(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> state() == 10, 3000));
    }

    @Test
    public void frontEndCodes() throws Exception {
        type("#993479"); // bonus 1
        assertEquals(31, menu());
        assertTrue(flag(1));
        key(Emulator.SOFT_LEFT);
        type("#993479");
        // The same code typed a second time is expected to land on a different menu, 32 rather
        // than 31.
        assertEquals(32, menu());
        key(Emulator.SOFT_LEFT);
        type("#749761");
        assertEquals(33, menu());
        assertEquals(3, level(4));
        assertTrue(flag(0)); // the in-game codes are on
        key(Emulator.SOFT_LEFT);
        type("#6736");
        assertEquals(20, Emulator.get(game, "maxLevel"));
        assertEquals(2, level(6));
        type("#3939");
        assertTrue(((boolean[][]) Emulator.get(game, "awards"))[2][11]);
        type("#3000");
        assertEquals(null, Emulator.get(game, "savedName"));
        key(Emulator.SOFT_RIGHT); // exit confirmation
        assertEquals(21, menu());
        type("#117751"); // world 5 to state 0; its 5 is part of the code and must not confirm the exit
        assertEquals(0, level(5));
        assertTrue((Boolean) field(game, "running"));
        assertEquals("", Emulator.errors());
    }

    @Test
    public void inGameCodes() throws Exception {
        type("#6736");
        type("#749761"); // turns the in-game codes on
        key(Emulator.SOFT_LEFT);
        play();
        int score = (Integer) Emulator.get(game, "score");
        type("#9111");
        // At least, not exactly: play may add to the score while the code is handled.
        assertTrue((Integer) Emulator.get(game, "score") >= score + 1000);
        type("#3333");
        assertTrue((Boolean) Emulator.get(Emulator.get(game, "bubbles"), "boosted"));
        type("#7133"); // win the level
        // Only checks that play ended, not which state follows.
        assertTrue(Emulator.waitFor(() -> state() != 10, 3000));
        assertEquals("", Emulator.errors());
    }

    @Test
    public void codesWhereTheyAreNotAccepted() throws Exception {
        // None of the codes below may have an effect; the assertions at the end cover all of them.
        type("#117753"); // level codes only in the exit confirmation
        assertEquals(0, level(5));
        type("#9111"); // in-game code in a menu
        type("#6736");
        play();
        int score = (Integer) Emulator.get(game, "score");
        type("#9111"); // in play, but the codes are off
        type("#7133");
        type("#749761"); // main menu only
        // Still false, because this test never typed #749761 on the main menu.
        assertFalse(flag(0));
        // Still in play, so #7133 did not end the level while the codes were off.
        assertEquals(10, state());
        assertEquals(score, Emulator.get(game, "score"));
        assertEquals("", Emulator.errors());
    }
}

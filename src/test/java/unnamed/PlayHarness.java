package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.call;
import static unnamed.Emulator.set;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Issue 4: drives the real MIDlet into a level and sets scenes up while the game is paused (state 9). */
abstract class PlayHarness {
    /**
     * Milliseconds for each until() wait.
     */
    static final int WAIT = 15000;
    Object game;

    /** Boots, enters a name and starts level index from the level list: play (state 10) when it returns. */
    void play(int level) throws Exception {
        Emulator.start("unnamed.AppContext", "target/bubblegame.jad");
        game = Emulator.current();
        // Fire every 200 ms through the prompt, licensor and splash until the main menu comes up.
        until(() -> {
            if (state() == 6 && num(game, "menuId") == 6) {
                return true;
            }
            Emulator.press(Emulator.FIRE);
            Thread.sleep(200);
            return false;
        });
        set(game, "maxLevel", level);
        set(game, "currentLevel", level);
        key(Emulator.FIRE); // New game
        key('2');
        // Waits out the multi-tap pause so the A is taken before the list is asked for.
        Thread.sleep(1100);
        key(Emulator.SOFT_LEFT); // the name is "A": the level list, on the level
        key(Emulator.FIRE);
        until(() -> state() == 18); // "press any key"
        key(Emulator.FIRE);
        // Play has begun once the first balls are on the board.
        until(() -> state() == 10 && num(g("bubbles"), "itemCount") > 0);
    }

    void pause() throws Exception {
        key(Emulator.SOFT_RIGHT);
        until(() -> state() == 9);
    }

    void resume() throws Exception {
        key(Emulator.FIRE); // menu 53's first item
        until(() -> state() != 9);
    }

    /** The balls of the first group (the first chain fed in), its scarab (colour 8) included. */
    Object[] balls() throws Exception {
        Object b = g("bubbles");
        java.util.List<Object> group = new java.util.ArrayList<>();
        // Only the first itemCount entries are balls; the array may be longer.
        for (Object ball : Arrays.copyOf((Object[]) Emulator.get(b, "items"), num(b, "itemCount"))) {
            if (num(ball, "groupId") == 0) {
                group.add(ball);
            }
        }
        return group.toArray();
    }

    /** A visible ball with two balls ahead (prev) and two behind (next), none of them a scarab. */
    Object target() throws Exception {
        for (Object ball : balls()) {
            Object ahead = Emulator.get(ball, "prev"), behind = Emulator.get(ball, "next");
            if (ahead != null && behind != null && num(ball, "color") != 8 && num(behind, "color") != 8) {
                Object first = Emulator.get(ahead, "prev"), last = Emulator.get(behind, "next");
                if (first != null && last != null && num(last, "color") != 8 && (Boolean) Emulator.get(last, "visible")) {
                    return ball;
                }
            }
        }
        return null;
    }

    /**
     * Waits for a target, pauses, and paints it and its two neighbours each side, front first (5 colours);
     * the rest of its group alternates purple and black, so that only the painted balls can match.
     */
    Object paint(int... colours) throws Exception {
        pause();
        Object bubbles = g("bubbles");
        // freeSlots[0] is the entry path; balls moved off it start at distance 70.
        int entry = ((byte[]) Emulator.get(bubbles, "freeSlots"))[0], d = 70;
        boolean rolling = false; // the first group still rolls in: put it on the board at once
        for (Object n : balls()) {
            rolling |= num(n, "path") == entry;
        }
        // Each ball goes to the next slot after the entry, 8 apart: 70, 62, 54, in 16.16 (70 << 16
        // = 4587520).
        for (Object n = front(); rolling && n != null; n = Emulator.get(n, "nextLink"), d -= 8) {
            set(n, "path", call(bubbles, "nextSlot", entry));
            set(n, "distance", d << 16);
        }
        // At most 30 runs of 300 ms for the chain to bring up a target.
        for (int i = 0; target() == null; i++) {
            assertTrue(i < 30);
            resume();
            Thread.sleep(300);
            pause();
        }
        call(g("effects"), "setPaused", false); // no power-up drops: they would act on the scene
        Object t = target(), first = Emulator.get(Emulator.get(t, "prev"), "prev");
        int k = 0, painted = -1;
        for (Object n = front(); n != null; n = Emulator.get(n, "nextLink"), k++) {
            // Counting from two balls ahead of the target, positions 0 to 4 take the five colours;
            // scarabs keep colour 8.
            painted = n == first ? 0 : painted >= 0 ? painted + 1 : -1;
            if (num(n, "color") != 8) {
                set(n, "color", painted >= 0 && painted < 5 ? colours[painted] : 4 + k % 2);
            }
        }
        return t;
    }

    /** Paused: loads colour and fires it with the key; puts the shot just under x (16.16) near the target, so that it hits it. */
    void shoot(int colour, Object t, int x) throws Exception {
        set(g("level"), "currentType", colour);
        resume();
        key(Emulator.FIRE);
        pause();
        // The shot just fired is the first item of the level.
        Object shot = ((Object[]) g("level.items"))[0];
        // 14 pixels below the target, in 16.16.
        int y = num(t, "posY") + (14 << 16);
        for (String f : new String[] {"pos", "prev"}) {
            set(shot, f + "X", x);
            set(shot, f + "Y", y);
        }
        resume();
        // The shot is done once nothing moves, nothing is selected and nothing is being placed;
        // the extra 300 ms lets matches clear.
        until(() -> !(Boolean) g("level.pathActive") && g("bubbles.selected") == null && !(Boolean) g("level.placed"));
        Thread.sleep(300);
    }

    Object front() throws Exception {
        Object n = null;
        for (Object ball : balls()) {
            // The front ball has no prevLink; null for an empty group.
            n = Emulator.get(ball, "prevLink") == null ? ball : n;
        }
        return n;
    }

    /** The first group's colours, front to back ("8" the scarab). */
    String chain() throws Exception {
        StringBuilder colours = new StringBuilder();
        for (Object n = front(); n != null; n = Emulator.get(n, "nextLink")) {
            colours.append(num(n, "color"));
        }
        return colours.toString();
    }

    int count(int colour) throws Exception {
        int n = 0;
        for (Object ball : balls()) {
            n += num(ball, "color") == colour ? 1 : 0;
        }
        return n;
    }

    int state() throws Exception {
        return Array.getInt(Emulator.get(game, "stateStack"), (Integer) Emulator.get(game, "stateStackTop"));
    }

    void key(int code) throws Exception {
        Emulator.press(code);
        Thread.sleep(250); // the loop reads pressed keys once a frame
    }

    /** Holds a key over a few frames: moves and swaps read held keys. */
    void hold(int code, int millis) throws Exception {
        // Pressed and released on the display itself so the key stays held for the whole time
        // given.
        Emulator.display().keyPressed(code);
        Thread.sleep(millis);
        Emulator.display().keyReleased(code);
        Emulator.sync();
    }

    void until(Callable<Boolean> condition) throws Exception {
        assertTrue(Emulator.waitFor(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, WAIT));
    }

    /** A field of the game by a dotted path, as "level.currentType". */
    Object g(String path) throws Exception {
        Object o = game;
        // The dot is escaped, as split takes a regular expression.
        for (String name : path.split("\\.")) {
            o = Emulator.get(o, name);
        }
        return o;
    }

    /**
     * The field must hold an int; the cast fails otherwise.
     */
    static int num(Object o, String field) throws Exception {
        return (Integer) Emulator.get(o, field);
    }
}

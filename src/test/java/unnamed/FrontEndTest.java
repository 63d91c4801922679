/*
 * Drives the game MIDlet inside MicroEmulator by pressing its keys and reading its private fields
 * and methods by reflection through Emulator. It covers the boot sequence, each main-menu job,
 * name entry, the saved records and what survives a restart. Each test starts a fresh MIDlet with
 * start() and usually walks to the main menu with toMainMenu(). It then presses keys with key(),
 * which waits for the game's tickTime to advance before the next press, and asserts on state(),
 * menu(), row() and the menu text from screen(). Reflection failures are rethrown unchecked so the
 * helpers can run inside waitFor lambdas.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.LEFT;
import static unnamed.Emulator.SOFT_LEFT;
import static unnamed.Emulator.SOFT_RIGHT;
import static unnamed.Emulator.UP;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.ui.Message;

/** Issue 3: from the start to the main menu and every menu job, through the real MIDlet, driven by its keys. */
public class FrontEndTest {
    /**
     * The JAD built into target supplies the MIDlet's properties; a test that needs another
     * property writes a copy with an extra line.
     */
    private static final String JAD = "target/bubblegame.jad";
    /**
     * The Displayable the MIDlet made current, which is the game screen whose fields the tests
     * read; replaced on every start().
     */
    private Object game;

    /**
     * Options go after the JAD, so "--rms", "file" here overrides Emulator's default memory record
     * store.
     */
    private void start(String jad, String... options) throws Exception {
        Emulator.start("unnamed.AppContext", jad, options);
        game = Emulator.current();
    }

    @After
    public void stop() {
        // JUnit runs this after every test, passed or failed.
        call("stop"); // ends the game loop
    }

    /**
     * Emulator.get throws checked exceptions; wrapping them lets this be called inside the
     * BooleanSupplier lambdas given to waitFor.
     */
    private Object get(Object o, String field) {
        try {
            return Emulator.get(o, field);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Object get(String field) {
        return get(game, field);
    }

    private void set(String name, Object value) throws Exception {
        Emulator.set(game, name, value);
    }

    /**
     * Emulator.call takes the first declared method with that name and argument count, walking up
     * from the target's class.
     */
    private Object call(Object target, String name, Object... args) {
        try {
            return Emulator.call(target, name, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Object call(String name, Object... args) {
        return call(game, name, args);
    }

    /**
     * The current state is the top of the game's state stack: stateStack indexed by stateStackTop.
     */
    private int state() {
        return Array.getInt(get("stateStack"), (Integer) get("stateStackTop"));
    }

    private int menu() {
        return (Integer) get("menuId");
    }

    /**
     * Asks the currentMenu object for its selected row.
     */
    private int row() {
        return (Integer) call(get("currentMenu"), "getCurrentRow");
    }

    /**
     * Unlike Emulator.waitFor, which returns false after the timeout, this fails the test once 5
     * seconds pass.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        assertTrue(Emulator.waitFor(condition, 5000));
    }

    /** Presses the keys one by one, each handled by the game loop (three frames) before the next. */
    private void key(int... codes) throws Exception {
        for (int code : codes) {
            // Reads tickTime before the press and waits until it has grown by 300, so UP then FIRE
            // are read in separate frames: a press at tickTime 1200 lets the next key go only once
            // it reaches 1500.
            int now = (Integer) get("tickTime");
            Emulator.press(code);
            waitFor(() -> (Integer) get("tickTime") >= now + 300);
        }
    }

    /**
     * Each char is passed as its key code, so '2' and '#' press the emulator's digit and hash
     * keys.
     */
    private void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            key(c);
        }
    }

    /** The text on the screen: the current menu's title, subtitle and items, a line each. */
    private String screen() {
        // Reads the menu's title lines, summaries and item glyphs in that order; each element is
        // one line as char[] or a wrapped block as char[][], and a null array is skipped.
        Object menu = get("currentMenu");
        StringBuilder text = new StringBuilder();
        for (String part : new String[] {"getLines", "getSummaries", "getGlyphTable"}) {
            Object lines = call(menu, part);
            for (int i = 0; lines != null && i < Array.getLength(lines); i++) {
                Object line = Array.get(lines, i);
                text.append(line instanceof char[] ? new String((char[]) line) : String.join("\n", lines((char[][]) line))).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Turns a wrapped block into one string per row, for joining into the screen text and for
     * array comparison.
     */
    private static String[] lines(char[][] lines) {
        String[] text = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            text[i] = new String(lines[i]);
        }
        return text;
    }

    private void assertScreen(String... parts) {
        String text = screen();
        for (String part : parts) {
            assertTrue(part + " not in\n" + text, text.contains(part));
        }
        // (?s) lets the dot cross newlines, so a '?' followed by a digit anywhere in the
        // multi-line text fails the check.
        assertFalse("a missing text in\n" + text, text.matches("(?s).*\\?\\d.*"));
    }

    /**
     * Expects boot to have reached state 6 on menu 1; each FIRE then moves 1 to 3 to 5 to 6,
     * checked at once because key() waits out three frames.
     */
    private void toMainMenu() throws Exception {
        waitFor(() -> state() == 6 && menu() == 1);
        key(FIRE);
        assertEquals(3, menu());
        key(FIRE);
        assertEquals(5, menu());
        key(FIRE);
        assertEquals(6, menu());
    }

    @Test
    public void bootGoesThroughTheSoundPromptLicensorAndSplashToTheMainMenu() throws Exception {
        start(JAD);
        // Checked right after start, before any wait, so only the first two states are possible.
        assertTrue(state() <= 1); // the logo, then loading
        waitFor(() -> state() == 6 && menu() == 1);
        assertScreen("Enable sound?", "Sound stays off in 10", "Yes", "No");
        // Seeing 10 turn into 9 shows the countdown is ticking.
        waitFor(() -> screen().contains("Sound stays off in 9")); // the countdown
        // Called directly as the platform would on an interruption; the game switches to state 16.
        call("hideNotify"); // a call comes in
        assertEquals(16, state());
        assertScreen("Paused", "Press any key");
        call("showNotify");
        // Any key leaves the pause, here '0', and returns to the sound prompt in state 6 on menu
        // 1.
        key('0');
        assertEquals(6, state());
        assertEquals(1, menu());
        // UP then FIRE picks Yes, the first item of the prompt.
        key(UP, FIRE); // "Yes"
        assertTrue((Boolean) call("isSoundOn"));
        assertEquals(3, menu());
        // No key is pressed on menu 3; the game moves to menu 5 by itself.
        waitFor(() -> menu() == 5); // the licensor times out
        key(LEFT);
        assertEquals(6, menu());
        assertScreen("Main menu\nNew game\nAwards\nOptions\nHigh scores\nHelp\nExit\n");
        assertEquals("", Emulator.errors());
    }

    @Test
    public void newGameAsksTheNameThenOffersTheOpenLevels() throws Exception {
        start(JAD);
        toMainMenu();
        key(FIRE);
        assertEquals(25, menu());
        assertScreen("New game", "Enter your name:");
        type("22666225"); // multi-tap: B, O, B; then J
        assertEquals("BOBJ", new String((char[]) get("nameBuffer")));
        // Clear removes only the last letter: BOBJ becomes BOB before FIRE confirms it.
        key(SOFT_RIGHT); // clear
        key(FIRE);
        assertEquals("BOB", new String((char[]) get("playerName")));
        // Confirming the name moves to state 7 with the level list, menu 29.
        assertEquals(7, state());
        assertEquals(29, menu());
        assertScreen("Select level", "Level 1", "Level 20");
        // With a fresh record store only level 1 is open, so row 1 offers no select soft key.
        key(DOWN); // level 2 is locked: no select key, fire does nothing
        assertNull(get("leftSoftkeyText"));
        key(FIRE);
        assertEquals(7, state());
        key(SOFT_RIGHT); // cancel goes back to the name
        assertEquals(25, menu());
        key(SOFT_LEFT);
        assertEquals(29, menu());
        assertEquals(0, row());
        key(FIRE);
        // Starting the level may pass through either of these two states.
        waitFor(() -> state() == 13 || state() == 18);
    }

    @Test
    public void continueAndNewGameWithASavedCareer() throws Exception {
        start(JAD);
        toMainMenu();
        set("maxLevel", 3);
        set("currentLevel", 3);
        // Opening and leaving the exit confirmation shows the main menu again, now built with the
        // maxLevel 3 set by reflection.
        key(SOFT_RIGHT); // exit?
        assertEquals(21, menu());
        key(SOFT_RIGHT); // no: the main menu, now with Continue
        assertScreen("Main menu\nContinue\nNew game\n");
        key(FIRE);
        assertEquals(29, menu());
        // Continue opens the level list on row 3, the currentLevel set above.
        assertEquals(3, row());
        assertTrue(get("leftSoftkeyText") != null);
        key(DOWN);
        assertNull(get("leftSoftkeyText"));
        // Cancel back to the main menu, then DOWN to New game and FIRE, which with a saved career
        // asks for confirmation on menu 24.
        key(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(24, menu());
        assertScreen("Start a new game? Your", "progress will be lost.");
        // Declining keeps the career: maxLevel is still 3 afterwards.
        key(SOFT_RIGHT);
        assertEquals(6, menu());
        assertEquals(3, get("maxLevel"));
        // DOWN to New game, FIRE, then SOFT_LEFT accepts: maxLevel drops to 0 and the name entry,
        // menu 25, opens.
        key(DOWN, FIRE, SOFT_LEFT);
        assertEquals(25, menu());
        assertEquals(0, get("maxLevel"));
    }

    @Test
    public void optionsToggleTheSoundAndResetTheGame() throws Exception {
        start(JAD);
        toMainMenu();
        // Two DOWNs from New game reach Options, the third main-menu item.
        key(DOWN, DOWN, FIRE);
        assertEquals(7, menu());
        assertScreen("Options\nSound: off\nReset game\n"); // one language: no language item
        key(FIRE);
        assertTrue((Boolean) call("isSoundOn"));
        assertScreen("Sound: on");
        // Toggling the sound leaves the selection on row 0.
        assertEquals(0, row());
        set("maxLevel", 2);
        set("playerName", "BOB".toCharArray());
        key(DOWN, FIRE);
        assertEquals(11, menu());
        assertScreen("Reset game", "Erase your progress");
        key(SOFT_RIGHT);
        assertEquals(7, menu());
        // DOWN to Reset game, FIRE opens the confirmation, the second FIRE confirms and returns to
        // the main menu with maxLevel and name cleared.
        key(DOWN, FIRE, FIRE);
        assertEquals(6, menu());
        assertEquals(0, get("maxLevel"));
        assertEquals(0, ((char[]) get("playerName")).length);
    }

    @Test
    public void highScoresScrollPageByPage() throws Exception {
        start(JAD);
        toMainMenu();
        // Three DOWNs from New game reach High scores.
        key(DOWN, DOWN, DOWN, FIRE);
        assertEquals(13, menu());
        assertScreen("High scores", "1. ALP\u2026 - 700000", "10. JUL\u2026 - 50000");
        assertFalse((Boolean) call("isAtEnd"));
        int pages = 0;
        // pages++ < 10 allows at most ten presses, so a list that never reports its end cannot
        // keep the test looping.
        while (!(Boolean) call("isAtEnd") && pages++ < 10) {
            key(FIRE); // "more"
        }
        assertTrue((Integer) call("firstVisibleRow") > 0);
        assertNull(get("leftSoftkeyText"));
        int first = (Integer) call("firstVisibleRow");
        // At the end the left soft key is gone; one UP scrolls back one row and brings it back.
        key(UP);
        assertEquals(first - 1, call("firstVisibleRow"));
        assertTrue(get("leftSoftkeyText") != null);
        key(SOFT_RIGHT);
        assertEquals(6, menu());
    }

    @Test
    public void awardsListAndDetail() throws Exception {
        start(JAD);
        toMainMenu();
        // Set by reflection before the list opens, so Ball buster is shown with a different mark
        // from the other awards.
        call("setAward", 1, 1, true);
        key(DOWN, FIRE);
        assertEquals(8, menu());
        assertScreen("Awards", "\u2565 First steps", "\u2564 Ball buster", "\u2565 Champion");
        key(DOWN, FIRE);
        assertEquals(9, menu());
        assertScreen("Ball buster", "Destroy 100 balls.");
        key(SOFT_RIGHT);
        assertEquals(8, menu());
    }

    @Test
    public void helpPagesAndAbout() throws Exception {
        start(JAD);
        toMainMenu();
        key(UP, UP, FIRE); // the list wraps: Exit, then Help
        assertEquals(15, menu());
        // Each entry holds the title and some text of help page i, which is opened from row i and
        // shown as menu 16 + i.
        String[][] pages = {{"How to play", "Chains of coloured"}, {"Controls", "The \u2566 key"}, {"Power-ups", "Slow"},
            {"Scoring", "Combos"}, {"About", "BubbleGame\nVersion 1.0.0\n\u00a9 unnamed\n"}};
        for (int page = 0; page < pages.length; page++) {
            assertEquals(page, row());
            key(FIRE);
            assertEquals(16 + page, menu());
            assertScreen(pages[page]);
            // FIRE scrolls while the page has more text.
            while (!(Boolean) call("isAtEnd")) {
                assertTrue(get("leftSoftkeyText") != null); // "more"
                key(FIRE);
            }
            assertNull(get("leftSoftkeyText"));
            key(SOFT_RIGHT);
            assertEquals(15, menu());
            // Coming back puts the selection on row 0, so page + 1 DOWNs reach the next page's
            // row: after page 1, two DOWNs give row 2.
            for (int down = 0; down <= page; down++) {
                key(DOWN);
            }
        }
    }

    @Test
    public void moreGamesOnlyWithACatalogAndExit() throws Exception {
        StringBuffer requests = new StringBuffer();
        // Collects the text of the messages MicroEmulator shows; the catalogue URL is looked for
        // there after the request.
        Message.addListener((level, title, text, thrown) -> requests.append(text));
        String jad = "target/catalog.jad";
        // The JAD copy adds a catalogue URL, and with it the main menu gains More games between
        // Options and High scores.
        Files.write(Paths.get(jad), (new String(Files.readAllBytes(Paths.get(JAD)), "UTF-8")
            + "UNITYGAMECATALOGURL: http://localhost/games\n").getBytes("UTF-8"));
        start(jad);
        toMainMenu();
        assertScreen("Options\nMore games\nHigh scores\n");
        key(DOWN, DOWN, DOWN, FIRE);
        assertEquals(12, menu());
        assertScreen("More games", "Visit the games catalogue?");
        key(SOFT_LEFT);
        waitFor(() -> requests.toString().contains("http://localhost/games"));
        // The first SOFT_RIGHT leaves the dialog, the second opens the exit confirmation from the
        // main menu.
        key(SOFT_RIGHT, SOFT_RIGHT); // no; then exit
        assertEquals(21, menu());
        assertScreen("Exit", "Do you really want to quit?");
        // key() would wait for tickTime to advance, which a stopped loop may never do, so the
        // plain press is used.
        Emulator.press(FIRE); // yes: the loop stops and the MIDlet ends
        waitFor(() -> !(Boolean) get("running"));
    }

    @Test
    public void nameAndSoundSurviveARestart() throws Exception {
        // Points MicroEmulator's home at a fresh temporary directory so the file record store
        // starts empty; the finally block restores the old value.
        Field home = Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        Object before = home.get(null);
        File dir = Files.createTempDirectory("rms").toFile();
        home.set(null, dir);
        try {
            start(JAD, "--rms", "file");
            waitFor(() -> state() == 6 && menu() == 1);
            // UP moves to Yes on the sound prompt; the first FIRE in toMainMenu confirms it.
            key(UP); // sound on
            toMainMenu();
            key(FIRE);
            type("22666");
            Thread.sleep(1000); // the next 2 starts a new letter
            type("22");
            key(FIRE);
            assertEquals(29, menu());
            // Ends the first MIDlet; AppContext's destroyApp stops its game screen.
            MIDletBridge.getMIDletAccess().destroyApp(true);
            start(JAD, "--rms", "file");
            waitFor(() -> state() == 6 && menu() == 1);
            // On the second start the saved option shows in the countdown text and puts the
            // selection on Yes.
            assertScreen("Sound stays on in");
            assertEquals(0, row()); // "Yes"
            assertEquals("BOB", new String((char[]) get("playerName")));
            assertEquals(0, call("getLanguage"));
            toMainMenu();
            key(FIRE);
            // The saved name is put into the name entry for the new game.
            assertEquals("BOB", new String((char[]) get("nameBuffer"))); // offered for the new game
        } finally {
            home.set(null, before);
        }
    }

    @Test
    public void placeholdersAndTheSavedRecords() throws Exception {
        start(JAD);
        toMainMenu();
        // Ten one-letter arguments, A to J, for the placeholders $0 to $9.
        char[][] args = new char[10][];
        for (int i = 0; i < 10; i++) {
            args[i] = new char[] {(char) ('A' + i)};
        }
        // $0 gives A, $9 gives J, $$ gives a single $ and the newline splits the result, so the
        // two lines are "A and J cost $1" and "F".
        char[][] wrapped = (char[][]) call("wrapText", "$0 and $9 cost $$1\n$5".toCharArray(), args);
        assertArrayEquals(new String[] {"A and J cost $1", "F"}, lines(wrapped));
        Object font = get("font");
        // Text 64 wrapped without arguments; every line's width, measured with the game's font,
        // must fit the 128 pixel display.
        for (char[] line : (char[][]) call("wrapText", ((char[]) call("text", 64)), null)) {
            assertTrue((Integer) call(font, "measureChars", line, 0, line.length) <= 128);
        }
        // With ',' as separator 1234567 is grouped in threes: 1,234,567.
        assertEquals("1,234,567", call("formatNumber", 1234567L, new char[0], "", new char[] {'+'}, new char[] {'-'}, ',', '.'));

        set("playerName", "ZED".toCharArray());
        // 800000 beats the top default score of 700000, so the call returns 1 and the name later
        // sits at index 0 with 700000 moved to index 1.
        assertEquals(1, call("submitScoreSlot", "ZED".toCharArray(), 800000));
        set("maxLevel", 5);
        call(get("progress"), "setLevel", 2, 2);
        call("setAward", 3, 1, true);
        call("setScores", 1234, 1000);
        call("setSoundOn", true);
        // Both saves report success before the in-memory values are overwritten below.
        assertTrue((Boolean) call("saveRecords", -1));
        assertTrue((Boolean) call("saveOptions", -1));
        // Resets the scores, the award and the sound so the loads that follow must bring back the
        // saved values.
        call("initDefaultScores");
        call("setAward", 3, 1, false);
        call("setSoundOn", false);
        call("loadRecords");
        call("loadOptions");
        call("loadSaved");
        assertEquals("ZED", new String((char[]) get("playerName")));
        assertEquals("ZED", new String(((char[][]) get("highScoreNames"))[0]));
        assertEquals(800000, Array.getInt(get("highScores"), 0));
        assertEquals(700000, Array.getInt(get("highScores"), 1));
        assertEquals(5, get("currentLevel"));
        assertEquals(2, call(get("progress"), "getLevel", 2));
        assertTrue((Boolean) call("hasAward", 3, 1));
        // getScore(true) gives the first value set, 1234.
        assertEquals(1234, call("getScore", true));
        // getScore(false) gives 234, which is 1234 - 1000 of the two values set.
        assertEquals(234, call("getScore", false));
        assertTrue((Boolean) call("isSoundOn"));
    }
}

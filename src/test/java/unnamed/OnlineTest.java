/*
 * Runs the game's online jobs — registering a name, looking it up on a later start, submitting a
 * score, reading the two online tables and rating the game — against the stub score server, plus
 * one test with nothing listening on the port. The server runs as a separate java process on a
 * free port for the whole class, and a background thread copies its output into log so tests can
 * check which requests arrived. Each test writes a JAD from stubs/online.jad with that port,
 * starts the MIDlet and moves through menus with select() and waitMenu(). Fields are read by
 * reflection, and onlineText is compared with the numbers the game sets there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online jobs against stubs/ScoreServer.java, started on a free port, and with no server at all. */
public class OnlineTest {
    /**
     * One server process shared by all tests of the class.
     */
    private static Process server;
    private static int port;
    /**
     * A StringBuffer because the reader thread appends while the test thread reads it.
     */
    private static final StringBuffer log = new StringBuffer();
    private Object screen;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port comes from binding and closing a ServerSocket on port 0, then is handed to the
        // server.
        port = freePort();
        // Runs the server's source file with the java launcher; stderr is merged so both streams
        // reach the reader.
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the first line, so no test connects before the server listens.
        assertEquals("listening on " + port, out.readLine());
        // Drains the remaining output so the server can keep writing, and keeps each line for the
        // request checks.
        new Thread(() -> out.lines().forEach(line -> log.append(line).append('\n'))).start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the game with stubs/online.jad pointed at the port, up to the sound prompt. */
    private void start(int port) throws Exception {
        // Rewrites the address in the template so the game contacts this test's port.
        String jad = new String(Files.readAllBytes(Paths.get("stubs/online.jad")))
            .replace("127.0.0.1:8642", "127.0.0.1:" + port);
        // The file name carries the port, so a start with another port writes its own JAD.
        File file = new File("target/online-" + port + ".jad");
        Files.write(file.toPath(), jad.getBytes());
        Emulator.start("unnamed.AppContext", file.getPath());
        screen = Emulator.current();
        // Waits for the sound prompt, menu 1.
        waitMenu(1);
    }

    /** Starts the game, answers the sound prompt and registers the online name. */
    private void boot(int port, String digits) throws Exception {
        start(port);
        // FIRE answers the sound prompt; register then expects the name dialog.
        key(Emulator.FIRE);
        register(digits);
    }

    /** On the online name dialog: types the name (multi-tap digits), confirms it and waits for the answer. */
    private void register(String digits) throws Exception {
        waitMenu(38);
        for (char c : digits.toCharArray()) {
            // Pressed back to back without a frame's pause, so repeated digits stay one multi-tap
            // letter: 22 666 22 gives BOB.
            Emulator.press(c);
        }
        key(Emulator.SOFT_LEFT);
        waitMenu(37);
        // Once the name is sent, onlineText leaves 72; callers then check which value it took.
        assertTrue(Emulator.waitFor(() -> num("onlineText") != 72, 5000));
    }

    /** Presses a key and gives the game a frame to read it: it reads the keys of a frame as bits. */
    private static void key(int code) throws Exception {
        Emulator.press(code);
        // 250 ms lets the game thread read this key in its own frame before the next one.
        Thread.sleep(250);
    }

    private int num(String field) {
        try {
            return (Integer) Emulator.get(screen, field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void waitMenu(int id) throws Exception {
        // The message shows the menu actually on screen; 15 s leaves room for server round trips
        // and the licensor timing out.
        assertTrue("menu " + id + ", not " + num("menuId"), Emulator.waitFor(() -> num("menuId") == id, 15000));
    }

    /** The lines of the menu on screen. */
    private String shown() throws Exception {
        StringBuilder text = new StringBuilder();
        // slots[1] holds each item as an array of lines.
        for (char[][] item : (char[][][]) ((Object[]) Emulator.get(Emulator.get(screen, "currentMenu"), "slots"))[1]) {
            for (char[] line : item) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    /** The selected item of the menu on screen; -1 after the last press moved to another menu. */
    private int selected(int menuId) {
        Object[] slots = (Object[]) get(get("currentMenu"), "slots");
        // slots[0][2] is the selected row and slots[2] maps rows to item numbers, so select()
        // matches items by number rather than by position.
        return num("menuId") == menuId ? ((int[]) slots[2])[((int[]) slots[0])[2]] : -1;
    }

    /** Moves the selection of the menu to the item, one key a frame, and selects it. */
    private void select(int menuId, int item) throws Exception {
        waitMenu(menuId);
        // Gives up after ten DOWNs; each waits up to 2 s for the selection to change.
        for (int i = 0; selected(menuId) != item; i++) {
            int was = selected(menuId);
            assertTrue("no item " + item, i < 10);
            key(Emulator.DOWN);
            Emulator.waitFor(() -> selected(menuId) != was, 2000);
        }
        key(Emulator.FIRE);
    }

    /** From the answer on menu 37: OK, the licensor goes on by itself, a key on the splash. */
    private void toMainMenu() throws Exception {
        // SOFT_LEFT dismisses the answer, the licensor moves on to menu 5 by itself, and FIRE
        // leaves the splash for the main menu.
        key(Emulator.SOFT_LEFT);
        waitMenu(5);
        key(Emulator.FIRE);
        waitMenu(6);
    }

    @Test
    public void setsTheOnlineName() throws Exception {
        // 22 666 22 types BOB.
        boot(port, "2266622");
        assertEquals("BOB", new String((char[]) Emulator.get(screen, "savedName")));
        assertEquals("BOB", shown().trim());
        assertTrue(log.toString().contains("player1 REGISTERUSER"));
        // next start, with a name saved: the server's name for this user wins
        start(port);
        // Set between the start and the prompt's FIRE, so a different name is saved when the
        // lookup runs; afterwards savedName is BOB again.
        Emulator.set(screen, "savedName", "OLD".toCharArray());
        key(Emulator.FIRE);
        waitMenu(37);
        assertTrue(Emulator.waitFor(() -> num("onlineText") == 0, 5000));
        assertTrue(log.toString().contains("player1 LookupUserProp"));
        assertEquals("BOB", new String((char[]) Emulator.get(screen, "savedName")));
        toMainMenu();
        select(6, 49);
        select(49, 2);
        waitMenu(38);
        // SOFT_RIGHT deletes the last B and '8' types T, so BOB becomes BOT.
        key(Emulator.SOFT_RIGHT);
        Emulator.press('8');
        key(Emulator.SOFT_LEFT);
        waitMenu(37);
        assertTrue(Emulator.waitFor(() -> num("onlineText") == 0, 5000));
        assertEquals("BOT", new String((char[]) Emulator.get(screen, "savedName")));
        key(Emulator.SOFT_LEFT);
        waitMenu(49);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void asksTheNameWhenTheSoundPromptRunsOut() throws Exception {
        // No key answers the sound prompt; register still waits for the name dialog.
        start(port);
        register("84446");
        assertEquals("TIM", new String((char[]) Emulator.get(screen, "savedName")));
        assertEquals("", Emulator.errors());
    }

    /** From the main menu: New game, the first level, and the in-game code #3993 wins it (playMode 1). */
    private void winLevel(int score) throws Exception {
        select(6, 1);
        waitMenu(29);
        key(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> state() == 18, 15000));
        key(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> state() == 10, 5000));
        // Set before the code is typed so the won level carries this play mode and score.
        Emulator.set(screen, "playMode", 1);
        Emulator.set(screen, "score", score);
        for (char c : "#3993".toCharArray()) {
            Emulator.press(c);
        }
        // Menu 57 is what follows the win.
        waitMenu(57);
    }

    @Test
    public void submitsTheScoreAndReadsTheTables() throws Exception {
        // 555 and 2 type L and A, the name later seen as "LA - 4321".
        boot(port, "5552");
        toMainMenu();
        winLevel(4321);
        assertTrue(shown().contains("4321"));
        key(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitFor(() -> num("onlineText") == 74, 5000));
        assertTrue(shown(), shown().contains("rank"));
        key(Emulator.SOFT_LEFT);
        select(27, 1);
        waitMenu(29);
        key(Emulator.SOFT_RIGHT);
        select(6, 49);
        select(49, 0);
        waitMenu(39);
        // onlineTableText has one entry per table; index 0 is the first, and RIGHT moves to the
        // second, index 1.
        assertTrue(Emulator.waitFor(() -> ((int[]) get("onlineTableText"))[0] == 0, 5000));
        assertTrue(shown(), shown().contains("LA - 4321"));
        key(Emulator.RIGHT);
        waitMenu(40);
        assertTrue(Emulator.waitFor(() -> ((int[]) get("onlineTableText"))[1] == 0, 5000));
        assertTrue(shown(), shown().contains("LA - 4321"));
        Emulator.screenshot(new File("target/online-table.png"));
        assertEquals("", Emulator.errors());
    }

    @Test
    public void ratesTheGame() throws Exception {
        boot(port, "777");
        toMainMenu();
        select(6, 49);
        select(49, 3);
        select(58, 4);
        waitMenu(59);
        assertTrue(Emulator.waitFor(() -> num("onlineText") == 76, 5000));
        assertTrue(log.toString().contains("RATEGAME 4"));
        key(Emulator.SOFT_LEFT);
        waitMenu(49);
        assertEquals("", Emulator.errors());
    }

    @Test
    public void goesOnWithTheServerDown() throws Exception {
        // A freshly closed port has no listener, so every request fails.
        boot(freePort(), "222");
        // Registration fails with 73 and no name is saved.
        assertEquals(73, num("onlineText"));
        assertEquals(null, get("savedName"));
        toMainMenu();
        select(6, 49);
        select(49, 0);
        waitMenu(39);
        assertTrue(Emulator.waitFor(() -> ((int[]) get("onlineTableText"))[0] == 73, 5000));
        key(Emulator.SOFT_RIGHT);
        key(Emulator.SOFT_RIGHT);
        winLevel(100);
        key(Emulator.SOFT_LEFT);
        // The score submission fails the same way, yet the game goes on to menu 27 in state 11.
        assertTrue(Emulator.waitFor(() -> num("onlineText") == 73, 5000));
        key(Emulator.SOFT_LEFT);
        waitMenu(27);
        assertEquals(11, state());
        assertEquals("", Emulator.errors());
    }

    /**
     * Same as the top of the state stack, read with a direct int[] cast.
     */
    private int state() {
        return ((int[]) get("stateStack"))[num("stateStackTop")];
    }

    private Object get(String name) {
        return get(screen, name);
    }

    private static Object get(Object o, String name) {
        try {
            return Emulator.get(o, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

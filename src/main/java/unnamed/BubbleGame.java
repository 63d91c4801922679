/*
 * Moves chains of balls along polyline paths read from a per-level resource, finds and removes
 * colour matches, and sends score requests to a server over HTTP. Balls are pooled Node entities
 * in the inherited items array; balls keeps one node per group, the one set up with colour 8.
 * Nodes are joined two ways: next/prev for touching neighbours and nextLink/prevLink across the
 * whole group, gaps included. updateAll runs gate moves, advances nodes, drains mergeQueue into
 * match scans and removes one queued bridge; releaseImage handles timers, lane speeds, exits and
 * hints. The static network methods use one request layout: openConnection, then openPostStream's
 * header, then action fields, then openResponseStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Ball chains moving along the level paths: path geometry, chain
// bookkeeping, matching, and the score server requests.
public final class BubbleGame extends EntityList {

    public static final int GAME_KEY = 8591;

    /**
     * Resource prefixes indexed by ball colour. initialize appends the frame number and ".png" to
     * entries 0 to 6 only; colour 8 is drawn with scarabImage instead.
     */
    public static String[] ballImagePaths;
    /**
     * Must be set by initWithLanguage or initLanguage before any server call, since openConnection
     * and openPostStream read application properties through it.
     */
    public static MIDlet midlet;
    public static EntityList softkeyImage;
    /**
     * Written into the header of every request by openPostStream.
     */
    public static String language = "";
    public static int[] colorRgb;

    static {
        ballImagePaths = new String[] {
            "/red",
            "/green",
            "/yellow",
            "/blue",
            "/purple",
            "/black",
            "/wild",
            "/fireball"
        };
        // red / green / yellow / blue / purple / nearly-black / white
        colorRgb = new int[] { 0xFF0000, 0x008000, 0xFFFF00, 0x0000FF, 0x800080, 0x000001, 0xFFFFFF };
    }

    /**
     * As a signed int this is -131072, which is -2.0 in the 16.16 fixed point the speeds use. It
     * is the backward speed while stopped is set.
     */
    private static final int SPEED_DOWN = 0xFFFE0000;

    /**
     * Set by requestRefresh. While it is set, releaseImage in state 2 checks each group origin: it
     * clears the flag if anyColorMatched holds, and otherwise calls removeOffscreen.
     */
    private boolean refreshPending;
    /**
     * Per-path 4-bit value from bits 5 to 8 of the path flags; getLaneOffset turns it into a
     * fixed-point speed.
     */
    private byte[] lanes;
    /**
     * Per-path 2-bit value from bits 9 and 10. Values 1 and 2 mark the paths tracked by colorLocks
     * and bonusIds slots 0 and 1.
     */
    private byte[] colorIndexes;
    /**
     * True only when the 2-bit field at bits 11 and 12 equals exactly 1. releaseImage uses it to
     * decide where a colour-8 node can end the level.
     */
    private boolean specialFlags[];

    // per-path tables filled by loadPaths from "/bg<N>paths.dat".
    // pathX / pathY hold the polyline shape; pathD holds cumulative
    // length (last entry = total path length).
    private int pathX[][];
    private int pathY[][];
    private int pathD[][];
    /**
     * Read as the first byte of the level file; it sizes every per-path array, and path indices
     * are stored as bytes in the link tables.
     */
    private int pathCount;
    /**
     * Group ids are handed out in increasing order from 0 after resetFlags. spawnBall also checks
     * whether it is still 0 when choosing the first ball's colour.
     */
    private int nextBallId;
    /**
     * Set to 6 in initialize; it sizes balls and the scratch array in resetChains.
     */
    private int maxBalls;
    /**
     * Index into freeSlots for the entry path the next spawnBall uses. It goes round-robin and
     * wraps to 0 at the end or at a -1 slot.
     */
    private int colorCursor;
    /**
     * pickShootColor stores here the distinct colours 0 to 5 it finds; only the first matchCount
     * entries are valid.
     */
    private int matchBuffer[];
    private int matchCount;
    /**
     * Number of occupied rows in mergeQueue. The drain loop in updateAll scans for an occupied row
     * only while this is positive, so it must match the queue.
     */
    private int pendingMerges;
    /**
     * Number of occupied rows in bridgeQueue; updateAll removes at most one bridge per call.
     */
    private int pendingBridges;
    /**
     * Distance along launchSegment where launchBall places the new ball. It is computed before the
     * ball exists.
     */
    private int launchOffset;
    private int launchSegment;

    /**
     * Copy of launchBall's side argument. It is forced to 0 when inserting behind a caught ball
     * whose predecessor starts its run.
     */
    private int launchMode;

    /**
     * One slot each for bonus colour indexes 1 and 2. updateColorLocks stores the group id of the
     * last group whose origin is on such a path, or -1; hasColor tests it.
     */
    private int colorLocks[];
    /**
     * Group the hint arrow should point at, or -1. releaseImage resets it once that group's origin
     * is on screen.
     */
    public int targetId;
    public int activeCount;
    /**
     * Recomputed in updateAll on every state 2 or 7 pass: for each slot whose lock is -1, it holds
     * the last group seen on a path with the matching colour index.
     */
    public int bonusIds[];

    /**
     * Exit path reached by the group picked in findSettleTarget.
     */
    public int lastCell;
    /**
     * Read at the end of updateAll: it moves the game to state 7 if groups remain or to state 8 if
     * none do, then clears itself.
     */
    public boolean needsResume;
    /**
     * Bit 0 of each path's flags. releaseImage copies it into node.visible, so true means nodes on
     * that path are drawn.
     */
    public boolean[] blocked;
    /**
     * Bits 1 to 4 of each path's flags. They are copied into node.layer, and paintBalls draws only
     * the layer it is asked for.
     */
    public byte colorTypes[];
    /**
     * Bits 13 to 15 of each path's flags. 0 means a plain path; any other value is a 1-based index
     * into game.gates.branches.
     */
    public byte kinds[];
    /**
     * Static predecessor path of each path, or -1 when no path ends near its start.
     */
    public byte prevLinks[];
    /**
     * Static successor path of each path. A path with nothing after it points to itself, so
     * walking nextSlot stops there.
     */
    public byte nextLinks[];
    /**
     * Output of setLevel together with cellY; callers read both right after the call.
     */
    public int cellX;
    public int cellY;
    public int groupId;
    /**
     * Set by slowDown. While it holds, adjustSpeed halves speeds above one unit; releaseImage ends
     * it through clearBoost after the slow time.
     */
    public boolean boosted;
    /**
     * Set by startReverse; chains run at SPEED_DOWN until endReverse. boosted and stopped are
     * never set together, because each start call clears the other mode.
     */
    public boolean stopped;
    /**
     * Up to three entry paths (paths with no predecessor), padded with -1 by loadPaths.
     */
    public byte[] freeSlots;
    /**
     * Up to two exit paths (paths with no successor), padded with -1.
     */
    public byte[] edgeSlots;
    public EntityList scarabImage;
    /**
     * Indexed [colour][frame]; only one frame per colour is loaded.
     */
    public EntityList images[][];
    /**
     * One node per live group, kept in the first ballCount slots. setBallRemoved fills a gap with
     * the last entry, so the order is not stable.
     */
    public Node[] balls;
    public int ballCount;
    /**
     * Group id of the last match scored by a released shot. A later match in the same group
     * without a release raises the combo counter.
     */
    public int lastId;
    /**
     * Node the pending shot was inserted next to. updateAll ends the insertion when it meets this
     * node while level.pathStep is -1.
     */
    public Node selected;
    /**
     * Most recently inserted ball; its touching run stays locked until the insertion is released
     * or removed.
     */
    public Node launched;
    /**
     * Thirty rows of (shot, neighbour) pairs. A row is free when its first entry is null, and
     * queueMerge takes the first free row.
     */
    public Node mergeQueue[][];
    /**
     * Thirty rows of (first, last) node spans waiting to be cut out of their chains; a row is free
     * when its first entry is null.
     */
    public Node bridgeQueue[][];
    /**
     * Front bound of the run found by the current match scan, with chainEnd as the back bound.
     * pickShootColor skips the nodes between them.
     */
    public Node chainStart;
    public Node chainEnd;
    /**
     * Holds the caught ball's speed after launchBall, or 10 after removeOffscreen. updateAll gives
     * this speed to the selected run on release.
     */
    public int timer;

    public BubbleGame(GameScreen2 screen, int capacity) {
        super(screen, capacity);
    }

    /**
     * A failed read is swallowed and leaves that entry unchanged, so reading past the end of the
     * stream leaves the rest of a fresh array at 0.
     */
    private static void readInts(DataInputStream dataInputStream, int ai[]) {
        int length = ai.length;
        for (int i = 0; i < length; i++)
            try {
                ai[i] = dataInputStream.readInt();
            } catch (Exception exception) {
            }

    }

    /**
     * Lets a checked Throwable escape a method that does not declare it: T is inferred as
     * RuntimeException, so the cast is unchecked and the compiler accepts the throw. Callers write
     * "throw rethrow(t)" only to satisfy flow analysis; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Reads the response header fields (long / int / UTF / int) when the
     * server answered 200.
     *
     * @param conn established HTTP connection
     * @return input stream positioned after the header fields, or null
     *         when the response code is not 200
     */
    public static DataInputStream openResponseStream(HttpConnection conn) {
        try {
            int code;

            // An IOException while reading the status is treated as code 0, so the method returns
            // null instead of throwing.
            try {
                code = conn.getResponseCode();
            } catch (IOException e) {
                code = 0;
            }

            if (code == 200) {
                DataInputStream in = conn.openDataInputStream();
                // The four header fields are read and discarded, so callers start reading at the
                // action's own reply fields.
                in.readLong();
                in.readInt();
                in.readUTF();
                in.readInt();
                return in;
            } else {
                return null;
            }
        } catch (Throwable throwable) {
            // Any failure after the status check, such as a short header, escapes unchecked
            // through rethrow.
            throw BubbleGame.<RuntimeException>rethrow(throwable);
        }
    }

    public final void endReverse() {
        // stopped is cleared before refreshGroups, so the setChainSpeed calls reached through
        // resetChains take the forward-moving branch.
        stopped = false;
        refreshGroups();
    }

    private void clearBoost() {
        // The refresh runs while boosted is still true, so the setChainSpeed calls inside it still
        // halve their speeds.
        refreshGroups();
        boosted = false;
    }

    public final void requestRefresh() {
        refreshPending = true;
    }

    public final int getLaneOffset(int laneIdx) {
        // The lane value is shifted into 16.16 and divided by Tuning.seed with the fixed-point
        // divide; a lane value of 0 gives speed 0.
        return MovingBody.fixedDivide(lanes[laneIdx] << 16, Tuning.seed);
    }

    public final int getLane(int laneIdx) {
        return lanes[laneIdx];
    }

    public final int getEdgeSlot(int index) {
        return edgeSlots[index];
    }

    // vertical offset derived from the device size table
    public static int getDeviceHeightCorrection() {
        // Shifting by 15 instead of 16 gives half of the table entry in 16.16: an entry of 20
        // yields 10.0, which is 655360.
        return Tuning.sizes[1] << 15;
    }

    public static HttpConnection openConnection() throws IOException {
        // The UNITYENTRYPOINT application property must be present; it is trimmed and used as the
        // connection URL.
        return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    public static char[] getSymbol(int i) {
        // The index must be 0 to 7, or charAt throws StringIndexOutOfBoundsException; the result
        // is a one-char array holding that table entry.
        String string = "\u2564\u2565\u2190\u2563\u2566\u2567\u2191\u2193";
        return new char[] {
                string.charAt(i)
        };
    }

    public static void initWithLanguage(MIDlet midlet, String language) {
        BubbleGame.midlet = midlet;
        BubbleGame.language = language;
    }

    public static void initLanguage(MIDlet midlet) {
        BubbleGame.midlet = midlet;
        // A missing UNITYLANGUAGE property leaves language as "", so the request header always has
        // a string to write.
        language = BubbleGame.midlet.getAppProperty("UNITYLANGUAGE");
        if (language != null) {
            language = language.trim();
            return;
        }
        language = "";
    }

    public final boolean hasColor(int targetColor) {
        // targetColor must be 1 or 2, since colorLocks has two slots; the answer reflects the last
        // updateColorLocks pass.
        return colorLocks[targetColor - 1] != -1;
    }

    public static boolean containsFlags(int ax, int bx) {
        // True when every bit of ax is also set in bx. For example, ax = 5 and bx = 7 give true,
        // ax = 5 and bx = 6 give false, and ax = 0 always gives true.
        return (ax & bx) == ax;
    }

    // total path length: the last entry of the cumulative-distance table
    public final int getPathLength(int which) {
        // A negative index gives length 0, so callers may pass an unset path.
        return which < 0 ? 0 : pathD[which][pathD[which].length - 1];
    }

    /**
     * Computes the point at the given distance along a path into
     * cellX / cellY. Wraps the distance into the path length and
     * interpolates linearly within the bracketing polyline segment.
     *
     * @param objectDistance distance along path (may be negative or
     *                       exceed the path length)
     * @param pathIdx        path index into pathX / pathY / pathD arrays
     */
    public final void setLevel(int objectDistance, int pathIdx) {
        int phaseOfs;
        phaseOfs = pathD[pathIdx][pathD[pathIdx].length - 1];
        // Negative distances are wrapped in two steps because Java's % keeps the sign. With length
        // 100, -30 becomes -30 + 100 = 70 and then 70 % 100 = 70, while 250 becomes 50.
        if (objectDistance < 0) {
            objectDistance = objectDistance % phaseOfs + phaseOfs;
            objectDistance %= phaseOfs;
        } else if (objectDistance >= phaseOfs) {
            objectDistance %= phaseOfs;
        }
        // Finds the segment whose start distance lies at or below the wrapped distance; the search
        // bounds start at 1 and end at the table length.
        int segment = GameScreen2.findSegment(pathD[pathIdx], objectDistance, 1, pathD[pathIdx].length);
        // phaseOfs is reused here to hold the index of the segment's end point.
        phaseOfs = segment + 1;
        // Fraction of the segment covered. With pathD entries 40 and 60 and distance 50, the
        // fraction is 0.5, so an x that runs from 10 to 30 gives cellX 20.
        int fraction = MovingBody.fixedDivide(objectDistance - pathD[pathIdx][segment],
                pathD[pathIdx][phaseOfs] - pathD[pathIdx][segment]);
        cellX = pathX[pathIdx][segment] + MovingBody.fixedMultiply(
                pathX[pathIdx][phaseOfs] - pathX[pathIdx][segment], fraction);
        cellY = pathY[pathIdx][segment] + MovingBody.fixedMultiply(
                pathY[pathIdx][phaseOfs] - pathY[pathIdx][segment], fraction);
    }

    // stamp a backward speed derived from the given speed onto a chain
    private void setChainOffset(Node startChain, int m) {
        // Uses twice the magnitude, negated: m = 2.0 gives -4.0, or -2.0 while boosted. The speed
        // is written from startChain backward through prev, so only that touching run changes.
        int i = -adjustSpeed(Math.abs(m) << 1);
        while (startChain != null) {
            startChain.speed = i;
            startChain = startChain.prev;
        }
    }

    public static void linkGroup(Node target, Node current) {
        // Points origin at target for current and every node reached through nextLink after it.
        while (current != null) {
            current.origin = target;
            current = current.nextLink;
        }

    }

    private Node findHead(Node current) {
        // Walks next to the last touching node; returns null only when the list holds no items.
        if (0 < itemCount) {
            while (current.next != null)
                current = current.next;

            if (current.next == null)
                return current;
        }
        return null;
    }

    public final Node findTail(Node current) {
        // Walks prev to the first node of the touching run; returns null when the list is empty.
        if (0 < itemCount) {
            while (current.prev != null)
                current = current.prev;

            if (current.prev == null)
                return current;
        }
        return null;
    }

    private Node obtainBall() {
        // A pooled entity is reused when one is available, otherwise a new Node is made. Either
        // way it is appended to items, so the caller must leave room below the array's length.
        Node ball = (Node) takeFromPool();
        if (ball == null) {
            ball = new Node(this);
        }
        items[itemCount++] = ball;
        return ball;
    }

    // speed a chain should hold: the per-lane speed normally, a fixed
    // speed in state 7, and backward while stopped.
    private int computeSpeed(int laneIndex) {
        // The lane speed is the default. State 7 overrides it with 10.0 (655360), and stopped
        // overrides both with SPEED_DOWN.
        int speed = getLaneOffset(laneIndex);
        if (game.state == 7)
            speed = 655360;
        if (!stopped)
            return speed;
        else
            return SPEED_DOWN;
    }

    // halves speeds above one unit while boosted
    public final int adjustSpeed(int ia) {
        // Only speeds whose integer part has magnitude above 1 are halved: 3.0 becomes 1.5, 1.5
        // stays 1.5, and -3.0 becomes -1.5 because >> keeps the sign.
        if (boosted && Math.abs(ia >> 16) > 1)
            return ia >> 1;
        else
            return ia;
    }

    /**
     * Constructs a contiguous bit mask of the given width starting at the
     * specified bit position.
     *
     * @param count number of consecutive bits to set
     * @param base  index of the least significant bit in the mask
     * @return integer mask with {@code count} bits set starting
     *         at {@code base}
     */
    private static int bitMask(int count, int base) {
        // Sets count bits starting at base. bitMask(4, 5) is 0x1E0, and a count of 0 gives 0.
        int mask = 0;
        for (int i = 0; i < count; i++) {
            mask |= 1 << base + i;
        }
        return mask;
    }

    public final boolean hasFreeSlot(int v) {
        // The -1 padding counts as a slot value, so hasFreeSlot(-1) is true whenever fewer than
        // three entry paths exist.
        for (int j = 0; j < freeSlots.length; j++) {
            if (freeSlots[j] == v) {
                return true;
            }
        }

        return false;
    }

    public final boolean hasEdgeSlot(int i) {
        for (int j = 0; j < edgeSlots.length; j++) {
            if (edgeSlots[j] == i) {
                return true;
            }
        }

        return false;
    }

    public final int countEdgeSlots() {
        // Counts the exit paths found by loadPaths, ignoring -1 padding.
        int i = 0;
        for (int j = 0; j < edgeSlots.length; j++) {
            if (edgeSlots[j] != -1) {
                i++;
            }
        }
        return i;
    }

    public final Node[] collectBalls() {
        // Returns each group's origin node, not the balls entries themselves, and sets activeCount
        // equal to ballCount as a side effect.
        Node[] objects = new Node[ballCount];
        activeCount = 0;
        for (int i = 0; i < ballCount; i++) {
            objects[i] = balls[i].origin;
            activeCount++;
        }
        return objects;
    }

    public final boolean anyColorMatched() {
        for (int i = 0; i < ballCount; i++) {
            // True when any group's origin is on a path with a nonzero colour index.
            if (colorIndexes[balls[i].origin.path] != 0) {
                return true;
            }
        }
        return false;
    }

    private void updateColorLocks(int bonusColor) {
        // Reset first, so the lock stays -1 when no group qualifies; when several do, the last in
        // balls order wins.
        colorLocks[bonusColor - 1] = -1;
        for (int i = 0; i < ballCount; i++) {
            if (colorIndexes[balls[i].origin.path] == bonusColor) {
                colorLocks[bonusColor - 1] = balls[i].groupId;
            }
        }
    }

    private void settleBall(int laneIdx, boolean launch, int termBallId) {
        // Follows nextSlot from laneIdx until it reaches an exit path; when launch is true, each
        // gate on the way is asked to move. This ends only if the path graph leads to an exit.
        while (!hasEdgeSlot(laneIdx)) {
            laneIdx = nextSlot(laneIdx);
            if (launch) {
                game.gates.tryMove(laneIdx, kinds[laneIdx], false, true, false);
            }
        }
    }

    public final int nextSlot(int laneIdx) {
        // An exit path returns itself. A gated path uses the gate's current counter when that gate
        // has selected 1 and its row is this path; otherwise the static successor applies.
        if (!hasEdgeSlot(laneIdx))
            if (kinds[laneIdx] != 0) {
                LevelMenu gate = game.gates.branches[kinds[laneIdx] - 1];
                if (gate.selected == 1 && laneIdx == gate.row)
                    return gate.currentCounter();
                else
                    return nextLinks[laneIdx];
            } else {
                return nextLinks[laneIdx];
            }
        else
            return laneIdx;
    }

    public final int getLevel(int laneIdx) {
        // Mirror of nextSlot for predecessors: a gate overrides the static link only when its
        // selected value is 2 and its row is this path.
        if (kinds[laneIdx] == 0)
            return prevLinks[laneIdx];
        LevelMenu gate = game.gates.branches[kinds[laneIdx] - 1];
        if (gate.selected == 2 && laneIdx == gate.row)
            return gate.currentCounter();
        else
            return prevLinks[laneIdx];
    }

    // queue a pair of balls for the match pass in the next update
    public final void queueMerge(Node ball0, Node ball1) {
        int i = 0;
        // Scans for the first row with a null first entry; pendingMerges counts the rows in use.
        while (mergeQueue[i][0] != null)
            i++;
        mergeQueue[i][0] = ball0;
        mergeQueue[i][1] = ball1;
        pendingMerges++;
    }

    // moves every link behind ball0 into ball1's group
    public final void mergeChain(Node ball1, Node ball0) {
        // Starts behind ball0, so ball0 itself keeps its group. Every node reached through
        // prevLink takes ball1 as leader and ball1's group id.
        Node link = ball0.prevLink;
        int oldId = ball0.groupId;
        int newId = ball1.groupId;
        while (link != null) {
            link.leader = ball1;
            link.groupId = newId;
            link = link.prevLink;
        }
        // Keeps the combo tracking pointed at the group that absorbed the old one.
        if (lastId == oldId) {
            lastId = ball1.groupId;
        }
    }

    private void initMotion(int line, int b) {
        int i = 0;
        // Finds the first balls entry with the given group id and sets speed b on that group's
        // origin and each node after it through next. Later runs of the group, beyond a gap, keep
        // their speed.
        do {
            if (i >= ballCount)
                break;
            Node ball = balls[i];
            if (ball.groupId != line) {
                i++;
            } else {
                for (Node node = ball.origin; node != null; node = node.next)
                    node.speed = b;

                break;
            }
        } while (true);
    }

    /**
     * For each group other than targetChain, walks predecessor paths from its origin's path. It
     * stops at an entry path or at the group's own path. Meeting targetLane first settles the
     * answer: 1 if targetLane is neither that group's path nor targetChain's path, else 0. With no
     * such meeting the result is 0.
     */
    private int isBlocked(Node targetChain, int targetLane) {
        int i = 0;
        do {
            if (i >= ballCount) {
                break;
            }

            Node ball = balls[i];
            Node ch = ball.origin;
            int lane = ch.path;

            if (ch != targetChain) {
                while (lane != ball.path) {
                    if (hasFreeSlot(lane)) {
                        break;
                    }
                    if (lane != targetLane) {
                        lane = getLevel(lane);
                    } else {
                        if (targetLane != ball.path && ball.path != targetChain.path) {
                            return 1;
                        }
                        return 0;
                    }
                }
            }
            i++;
        } while (true);

        return 0;
    }

    // re-applies speeds to every chain that still has links and drops the
    // groups that have none left
    private void resetChains() {
        int i = 0;
        // Groups reduced to their balls entry alone are collected here and dropped after the loop,
        // because dropBall compacts balls and would shift entries under the running index.
        Node[] detached = new Node[maxBalls];
        for (int j = 0; j < ballCount; j++) {
            if (balls[j].prevLink != null) {
                Node current = balls[j].origin;
                int lineSpeed;
                // The group keeps its own speed when its integer part is positive; otherwise it
                // uses its lane's speed.
                if (balls[j].speed >> 16 > 0) {
                    lineSpeed = balls[j].speed;
                } else {
                    lineSpeed = getLaneOffset(balls[j].path);
                }
                Node node;
                // Walks from the origin through next. At the end of each touching run it sets that
                // run's speed with setChainSpeed and jumps across the gap by nextLink, stopping on
                // reaching the balls entry itself.
                while (true) {
                    node = current;
                    if (node == balls[j]) {
                        break;
                    }
                    current = node.next;
                    if (current == null) {
                        setChainSpeed(node, lineSpeed);
                        current = node.nextLink;
                    }
                }

                // If the balls node starts its own run, the chain behind it is pushed backward at
                // twice its speed.
                if (node.prev == null) {
                    setChainOffset(node.prevLink, node.speed);
                }
            } else {
                detached[i] = balls[j];
                i++;
            }
        }

        for (int j = 0; j < i; j++) {
            dropBall(detached[j]);
        }
    }

    // halves the speed of every ball and starts the boost timer
    public final void slowDown() {
        // A repeated call only restarts boost timer 0; the speeds are already halved.
        if (boosted) {
            LevelMenu.markStart(0);
        } else {
            if (stopped) {
                endReverse();
            }
            // Reverse mode is ended first, so the two modes never overlap. Current speeds are
            // halved once here, and later writes go through adjustSpeed.
            int i = 0;
            boosted = true;

            LevelMenu.markStart(0);
            while (i < itemCount) {
                Node node = (Node) (items[i]);
                int b1 = node.speed;
                if (Math.abs(b1 >> 16) > 1) {
                    node.speed = b1 >> 1;
                }
                i++;
            }
        }
    }

    public final void removeOffscreen() {
        // Ends both modes and sets timer to 10. Every node whose group is not held at a gate gets
        // the fixed forward speed 10.0 (655360).
        boosted = false;
        stopped = false;
        timer = 10;
        for (int j = 0; j < itemCount; j++) {
            Node node = (Node) (items[j]);
            if (!game.gates.hasBranchCount(node.groupId)) {
                node.speed = 655360;
            }
        }
    }

    public final void clearBalls() {
        // Removal is only scheduled inside the loop; flushRemovals runs once after both loops, so
        // items is not changed while it is being walked.
        for (int j = 0; j < itemCount; j++) {
            Node node = (Node) (items[j]);
            node.clear();
            scheduleRemoval(node);
        }

        for (int j = 0; j < ballCount; j++) {
            balls[j] = null;
        }

        ballCount = 0;
        flushRemovals();
    }

    public final void resetFlags() {
        // Needs the arrays built by initialize; colorLocks and bonusIds go to -1, meaning no group
        // holds either bonus colour.
        for (int i = 0; i < 6; i++)
            matchBuffer[i] = 0;

        for (int j = 0; j < colorLocks.length; j++) {
            colorLocks[j] = -1;
            bonusIds[j] = -1;
        }

        matchCount = 0;
        lastId = -1;
        ballCount = 0;
        refreshPending = false;
        boosted = false;
        stopped = false;
        nextBallId = 0;
        colorCursor = 0; // a level with fewer entries than the last one starts on its first
        chainEnd = null;
        chainStart = null;
        needsResume = false;
    }

    public final void initialize() {
        // Must run before resetFlags, spawnBall or launchBall, since it builds every array they
        // index.
        super.allocateArrays();
        matchBuffer = new int[6];
        targetId = -1;
        images = new EntityList[7][];
        for (int i = 0; i < 7; i++) {
            images[i] = new EntityList[1];
            for (int j = 0; j < 1; j++) {
                images[i][j] = new EntityList(ballImagePaths[i] + (j + 1) + ".png");
            }
        }

        maxBalls = 6;
        balls = new Node[maxBalls];
        scarabImage = new EntityList("/scarab.png");

        mergeQueue = new Node[30][2];
        bridgeQueue = new Node[30][2];
        colorLocks = new int[2];
        bonusIds = new int[2];

        // Creates capacity nodes through obtainBall and then schedules all of them for removal, so
        // the nodes exist before play while the list ends up empty.
        for (int i = 0; i < capacity; i++) {
            obtainBall();
        }

        for (int j = 0; j < itemCount; j++) {
            scheduleRemoval(items[j]);
        }

        flushRemovals();
    }

    /**
     * Loads per-level path geometry from "/bg&lt;level&gt;paths.dat",
     * the gate settings, and links the paths end to start.
     */
    public final void loadPaths(int level) {
        try {
            // File layout: a byte path count; per path a byte point count, an int of flags, then
            // point-count ints each of x, y and cumulative distance; then two gate records; then
            // an int count of balls to spawn.
            String s = "/bg" + level + "paths" + ".dat";
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(s));
            pathCount = dataInputStream.readByte();
            pathX = new int[pathCount][];
            pathY = new int[pathCount][];
            pathD = new int[pathCount][];
            blocked = new boolean[pathCount];
            colorTypes = new byte[pathCount];
            lanes = new byte[pathCount];
            colorIndexes = new byte[pathCount];
            specialFlags = new boolean[pathCount];
            kinds = new byte[pathCount];
            nextLinks = new byte[pathCount];
            prevLinks = new byte[pathCount];
            freeSlots = new byte[3];
            edgeSlots = new byte[2];
            for (int n = 0; n < freeSlots.length; n++) freeSlots[n] = -1;
            for (int n = 0; n < edgeSlots.length; n++) edgeSlots[n] = -1;
            // Every y is shifted by the screen offset in 16.16, the same units as the stored
            // coordinates.
            int i = game.getOffsetY() << 16;
            for (int k = 0; k < pathCount; k++) {
                byte byte0 = dataInputStream.readByte();
                int i1 = dataInputStream.readInt();
                // Flags 0x2023 unpack as blocked true, colorTypes 1, lanes 1, colorIndexes 0,
                // specialFlags false and kinds 1.
                blocked[k] = (i1 & 1) != 1 ? false : true;
                colorTypes[k] = (byte) ((i1 & 0x1e) >> 1);
                lanes[k] = (byte) ((i1 & bitMask(4, 5)) >> 5);
                colorIndexes[k] = (byte) ((i1 & bitMask(2, 9)) >> 9);

                specialFlags[k] = (i1 & bitMask(2, 11)) >> 11 != 1 ? false : true;
                kinds[k] = (byte) ((i1 & bitMask(3, 13)) >> 13);

                pathX[k] = new int[byte0];
                pathY[k] = new int[byte0];
                pathD[k] = new int[byte0];

                readInts(dataInputStream, pathX[k]);
                readInts(dataInputStream, pathY[k]);
                // shift every y by the screen offset
                int length = pathY[k].length;
                for (int n = 0; n < length; n++) {
                    try {
                        pathY[k][n] += i;
                    } catch (Exception ignore) {}
                }
                readInts(dataInputStream, pathD[k]);
            }

            for (int l = 0; l < 2; l++) {
                // Each gate record has int, int, boolean, a packed int, then three bytes. The
                // packed int yields fields from bits 1–2, 3–4, 5–7 and 8–10, and configure takes
                // the third byte before the first two.
                int j1 = dataInputStream.readInt();
                int l1 = dataInputStream.readInt();
                boolean flag = dataInputStream.readBoolean();
                int i2 = dataInputStream.readInt();
                byte j2 = dataInputStream.readByte();
                byte byte2 = dataInputStream.readByte();
                byte byte3 = dataInputStream.readByte();
                game.gates.branches[l].configure(j1, l1, flag, (i2 & 6) >> 1, (i2 & 0x18) >> 3, (i2 & 0xe0) >> 5,
                        (i2 & 0x700) >> 8, byte3, j2, byte2);
            }

            game.setBallsToSpawn(dataInputStream.readInt());
            dataInputStream.close();
            System.gc();
            int j = 0;
            int freeCount = 0;
            for (int k1 = 0; k1 < pathCount; k1++) {
                prevLinks[k1] = -1;
                nextLinks[k1] = -1;
                int k2 = 0;
                // Two paths link when one's end and the other's start lie within 2.0 (131072) in
                // both x and y. The first match wins, and the inner scan stops once both links are
                // found.
                while (k2 < pathCount && (prevLinks[k1] == -1 || nextLinks[k1] == -1)) {
                    if (k1 != k2) {
                        if (prevLinks[k1] == -1 && Math.abs(pathX[k1][0] - pathX[k2][pathX[k2].length - 1]) <= 131072 &&
                            Math.abs(pathY[k1][0] - pathY[k2][pathY[k2].length - 1]) <= 131072)
                            prevLinks[k1] = (byte) k2;
                        if (nextLinks[k1] == -1 && Math.abs(pathX[k1][pathX[k1].length - 1] - pathX[k2][0]) <= 131072 &&
                            Math.abs(pathY[k1][pathY[k1].length - 1] - pathY[k2][0]) <= 131072)
                            nextLinks[k1] = (byte) k2;
                    }
                    k2++;
                }

                // A path with no successor becomes an exit and links to itself; a path with no
                // predecessor becomes an entry. Indices are assigned in path order.
                if (nextLinks[k1] == -1) {
                    edgeSlots[j++] = (byte) k1;
                    nextLinks[k1] = (byte) k1;
                }
                if (prevLinks[k1] == -1)
                    freeSlots[freeCount++] = (byte) k1;
            }

        } catch (Exception exception) {
        }
    }

    // removes every linked ball of the given color (and wild balls)
    public final void removeGroups(int i) {
        int cnt = 0;
        // Walks each group backward from the node behind its balls entry, so the balls node is
        // never removed here. prevLink is read before detachBall clears the node.
        for (int l = 0; l < ballCount; l++) {
            Node link = balls[l].prevLink;
            if (link != null) {
                while (link != null) {
                    Node current = link;
                    int j = current.color;
                    link = current.prevLink;
                    // Wild balls (colour 6) go with the chosen colour.
                    if (j == i || j == 6) {
                        cnt++;
                        detachBall(current);
                    }
                }
            }
        }

        flushRemovals();
        // Scores 100 per removed ball at the screen centre; resetChains then drops groups left
        // with no links.
        if (cnt > 0) {
            game.addStat(0, cnt);
            game.spawnEffect(cnt * 100, 1, 0, 0, game.view.centerX() << 16, game.view.centerY() << 16, true, 1);
        }

        resetChains();
    }

    public final void dropBall(Node node) {
        // The effect's flag is true only when this is the last group, the rules are not fixed, and
        // no overlay is showing.
        game.effects.spawnRepeated(node.posX, node.posY, ballCount == 1 &&
                !game.rules.isFixed() && game.overlayState == 0);
        // The group's balls entry is removed first, which may settle the exit path if it was the
        // last group.
        setBallRemoved(node);
        node.clear();
        scheduleRemoval(node);
    }

    // frees a single ball, relinking its neighbours across the gap
    public final void detachBall(Node node) {
        // A group held at a gate is restarted from its origin at computeSpeed's speed.
        if (game.gates.hasBranchCount(node.groupId))
            initMotion(node.groupId, computeSpeed(node.path));
        if (node.equals(selected)) {
            selected = null;
        }

        // Cuts the touching neighbours apart and bridges the link list over the node. nextLink is
        // used unchecked, so callers pass only nodes that have a follower in the group.
        if (node.prev != null)
            node.prev.next = null;
        if (node.next != null)
            node.next.prev = null;
        if (node.prevLink != null)
            node.prevLink.nextLink = node.nextLink;
        node.nextLink.prevLink = node.prevLink;
        // If the node was the group's origin, the next link and everything after it take that link
        // as their origin.
        if (node.origin == node)
            linkGroup(node.nextLink, node);
        node.clear();
        int type = node.color;
        // The level colour count drops only for ordinary colours, not for scarab (8) or wild (6)
        // balls.
        if (type != 8 && type != 6) {
            game.level.setLevel(node.color, -1);
        }

        scheduleRemoval(node);
    }

    // removes the group's entry from the ball list without touching its chain
    public final void setBallRemoved(Node node) {
        // Removes the first entry with the node's group id by moving the last entry into its slot;
        // the chain's nodes are left alone.
        for (int j = 0; j < ballCount; j++) {
            if (balls[j].groupId != node.groupId) {
                continue;

            }
            ballCount--;
            // When the last group leaves, the exit route from the node's path is settled, and
            // gates along it are moved.
            if (ballCount == 0) {
                settleBall(node.path, true, node.groupId);
            }
            if (j != ballCount) {
                balls[j] = balls[ballCount];
            }
            balls[ballCount] = null;
            break;
        }
    }

    // re-paces every chain with links to its lane speed
    private void refreshGroups() {
        // Resets each run from the tail to the lane speed of the tail's path, then lets
        // resetChains redo the runs behind gaps and drop emptied groups.
        for (int i = 0; i < ballCount; i++) {
            if (balls[i].prevLink != null) {
                Node node = findTail(balls[i]);
                int speed = getLaneOffset(node.path);

                while (node != null) {
                    node.speed = speed;
                    node = node.next;
                }
            }
        }

        resetChains();
    }

    // stops the chains and pushes the leading ones backward
    public final void startReverse() {
        // A repeated call only restarts timer 2.
        if (stopped) {
            LevelMenu.markStart(2);
        } else {
            if (boosted) {
                clearBoost();
            }
            // Boost is cleared first, so the modes do not overlap. In each group whose origin is
            // not its balls node, the first touching run moves back at SPEED_DOWN and each later
            // run, reached through nextLink, is set to 0.
            stopped = true;
            LevelMenu.markStart(2);
            int i = 0;
            while (i < ballCount) {
                Node node = balls[i].origin;
                if (node != balls[i]) {
                    int speed = SPEED_DOWN;
                    while (node != null) {
                        node.speed = speed;
                        if (node.next == null) {
                            speed = 0;
                        }
                        node = node.nextLink;
                    }
                }
                i++;
            }
        }
    }

    // picks a random color among those still present in the leading group,
    // or -1 if there is none
    public final int pickShootColor() {
        matchCount = 0;
        // Runs findSettleTarget without gate moves to choose the group closest to an exit.
        int ans = findSettleTarget(false);
        if (ans != -1) {
            Node ball = null;
            if (ans >= 0) {
                for (int i = 0; i < ballCount; i++) {
                    if (balls[i].groupId == ans) {
                        ball = balls[i];
                        break;
                    }
                }
            }
            Node cand = null;
            if (chainStart != null && chainStart.groupId == ans) {
                cand = chainStart;
            }
            // Collects colours from the node behind the group's balls node backward. On reaching
            // chainStart it jumps to chainEnd, so the pending match span is skipped.
            if (ball != null) {
                int buf = 0;
                Node m = ball.prevLink;
                while (m != null) {
                    if (m == cand) {
                        if (cand != null) {
                            while (cand != chainEnd) {
                                cand = cand.prevLink;
                            }

                            m = cand;
                        }
                    } else {
                        buf |= 1 << m.color;
                    }
                    m = m.prevLink;
                }

                // Only colours 0 to 5 are offered; the bits for wild (6) and scarab (8) are never
                // read.
                for (int j = 0; j < 6; j++) {
                    if ((buf & 1 << j) != 0) {
                        matchBuffer[matchCount++] = j;
                    }
                }

            }
        }
        if (matchCount != 0) {
            // Picks an index by taking a draw of 0 to 99 modulo the colour count: three colours
            // and a draw of 47 pick index 2.
            int index = game.random.nextInt(100) % matchCount;
            return matchBuffer[index];
        } else {
            return -1;
        }
    }

    // checks whether two chain ends touch along the paths; joins them
    // directly or through attach() when they do
    private boolean canMerge(Node end, Node head, boolean bodyEnd) {
        // toOffset gathers the path lengths between end's path and head's path, so the two
        // distances can be compared on one scale.
        int toOffset = head.distance;
        int toPath = head.path;
        int fromOffset = end.distance;
        int h = -1;
        int fromPath = end.path;
        int stepCount = 0;
        // Steps from end's path toward head's path. Meeting an exit path, or going more than three
        // steps, swaps the roles once; a second failure means the ends cannot meet.
        while (fromPath != toPath) {
            toOffset += getPathLength(fromPath);
            fromPath = nextSlot(fromPath);
            if (hasEdgeSlot(fromPath)
                    && hasEdgeSlot(toPath)) {
                break;
            }

            // retry once with the roles swapped
            if (hasEdgeSlot(fromPath) || stepCount > 2) {
                toOffset = end.distance;
                toPath = end.path;
                fromOffset = head.distance;
                fromPath = head.path;
                stepCount = 0;
                h++;
            }
            if (h == 1) {
                return false;
            }
            stepCount++;
        }

        // The ends touch when their gap is at most the sum of the half widths. With end at 95 on a
        // 100-long path, head at 3 on the next path and half widths of 5 each, the gap is 103 - 95
        // = 8, so they touch.
        if (toOffset - fromOffset <= end.halfWidth + head.halfWidth && toOffset - fromOffset >= -(end.halfWidth + head.halfWidth)) {
            if (bodyEnd) {
                // A scarab facing a node of another group takes priority in deciding which side
                // calls attach. Otherwise end attaches to head only when head is end's link
                // predecessor.
                int swap;
                if (head.color == 8 && end.leader != head || end.color == 8 && head.leader != end) {
                    if (end.color == 8) {
                        swap = 0;
                    } else {
                        swap = 1;
                    }
                } else if (end.prevLink == head) {
                    swap = 1;
                } else {
                    swap = 0;
                }
                Node other;
                if (swap != 0) {
                    other = head;
                    head = end;
                } else {
                    other = end;
                }
                head.attach(other);
                return true;
            }
            // Without bodyEnd the two nodes become direct neighbours both ways, so their runs
            // join.
            end.prev = head;
            end.prevLink = head;
            head.next = end;
            head.nextLink = end;
            return true;
        }
        return false;
    }

    // finds the group closest to an exit path and returns its id
    public final int findSettleTarget(boolean doFlip) {
        // Works on group origins. Groups are sorted by id, each group's remaining distance to an
        // exit is summed, and the nearest group's id is returned, or -1 when there are none.
        Node ch[] = collectBalls();
        int target = 0;
        try {
            if (activeCount == 0) {
                return -1;
            }
            int nearest = -1;
            // An in-place exchange sort that orders origins by ascending group id.
            for (int i = 0; i < activeCount; i++) {
                for (int j = i + 1; j < activeCount; j++) {
                    if (ch[i].groupId > ch[j].groupId) {
                        Node tmp = ch[i];
                        ch[i] = ch[j];
                        ch[j] = tmp;
                    }
                }

            }

            for (int k = 0; k < activeCount; k++) {
                int distance = 0;
                int path = ch[k].path;
                // Adds up the lengths of the paths after the origin's path until an exit is
                // reached; with doFlip, gates on the way are moved unless the rules are centred.
                while (!hasEdgeSlot(path)) {
                    path = nextSlot(path);
                    distance += getPathLength(path);
                    if (!game.rules.isCentered() && doFlip) {
                        game.gates.tryMove(path, kinds[path], false, isBlocked(ch[k], path) != 1, false);
                    }
                }
                int best;
                if (nearest != -1) {
                    best = nearest;
                } else {
                    best = distance;
                }
                nearest = best;
                // Ties go to the later, higher-id group, because the test is <=.
                if (distance <= nearest) {
                    lastCell = path;
                    target = k;
                    nearest = distance;
                }
            }

            // Settling runs only when the chosen index and the group count have the same parity,
            // for example index 1 of 3 groups.
            if ((target & 1) == (activeCount & 1)) {
                int path = ch[target].path;
                if (!game.rules.isCentered()) {
                    settleBall(path, doFlip, ch[target].groupId);
                }
            }

        } catch (Exception e) {
            // Any exception during the search makes the method report group 0.
            return 0;
        }
        return ch[target].groupId;
    }

    public final void paintBalls(Graphics g, int i) {
        int j = game.viewOffsetX();
        for (int k = 0; k < itemCount; k++) {
            MovingBody entity = items[k];

            Node node = (Node) (entity);

            boolean flag;
            // Draws only nodes on the requested layer that are visible and not still being
            // inserted.
            if (node.layer == i && node.visible && !node.inserted) {
                flag = true;
            } else {
                flag = false;
            }
            if (!flag) {
                continue;
            }

            // Positions are 16.16 centres; subtracting the half sizes and shifting gives the
            // top-left pixel, moved by the view's x offset.
            int x = (entity.posX - entity.halfWidth >> 16) + j;
            int y = (entity.posY - entity.halfHeight >> 16);
            int l = node.color;
            EntityList image;
            if (0 <= l && l < 7) {
                image = images[l][0];
            } else if (l == 8) {
                image = scarabImage;
            } else {
                // Colours outside 0 to 6, other than the scarab, are not drawn.
                continue;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT in MIDP.
            image.drawImage(g, x, y, 20);
        }
    }

    // tries to join each chain tail with the head of another chain
    public final boolean resolveMatches() {
        // Collects each node that starts a touching run, then tries to join each run start to the
        // last node of every other run.
        Node ends[] = new Node[itemCount];
        int stop = 0;
        for (int k = 0; k < itemCount; k++) {
            Node node = (Node) (items[k]);
            if (node.prev == null) {
                ends[stop++] = node;
            }
        }
        boolean flag = false;
        for (int k = 0; k < stop; k++) {
            for (int l = 0; l < stop; l++) {
                if (ends[k] == ends[l]) {
                    continue;

                }
                Node head = findHead(ends[l]);
                // Groups held at a gate are not joined; the first successful join ends the search.
                boolean holding = game.gates.hasBranchCount(ends[k].groupId);
                if (!holding) {
                    flag = canMerge(ends[k], head, true);
                }
                if (!flag) {
                    continue;
                }
                return flag;
            }
        }

        return flag;
    }

    // per-frame update: gates, movement, queued matches and bridges
    public final void updateAll(int direction) {
        int state = game.state;
        Level level = game.level;
        int matched = -1;
        boolean released = false;
        // Gate handling, movement and release of a pending shot happen only in states 2 and 7.
        if (state == 2 || state == 7) {
            boolean flag = false;
            Node selCh = null;
            // Locks are refreshed before the scan so the bonusIds tests below see current values.
            updateColorLocks(1);
            updateColorLocks(2);
            bonusIds[0] = -1;
            bonusIds[1] = -1;
            for (int i4 = 0; i4 < itemCount; i4++) {
                if (!game.rules.isCentered()) {
                    int result = 0;
                    Node sp = (Node) (items[i4]);
                    int lane = sp.path;
                    // A group origin asks the gate on its path, or on the next path when moving
                    // backward. A colour-8 node asks the gate on its predecessor path when moving
                    // forward.
                    if (sp.origin == sp) {
                        if (sp.speed < 0) {
                            lane = nextSlot(sp.path);
                        }
                        result = game.gates.tryMove(lane, kinds[lane], sp.speed < 0,
                                isBlocked(sp, nextSlot(lane)) != 1, flag);
                        if (result == 1) {
                            flag = true;
                        }
                    } else if (sp.color == 8) {
                        if (sp.speed >= 0) {
                            lane = getLevel(sp.path);
                        }
                        if (lane >= 0 && lane < pathCount) {
                            result = game.gates.tryMoveAlt(lane, kinds[lane], sp.speed <= 0);
                        }
                    }
                    // Result -1 halts the group and records it as the gate's held group. Result 1
                    // for the held group restarts it and clears the record.
                    if (result != -1) {
                        if (result == 1 && sp.groupId == game.gates.branchCount(kinds[lane])) {
                            initMotion(sp.groupId, computeSpeed(sp.path));
                            game.gates.setBranchCount(kinds[lane], -1);
                        }
                    } else {
                        initMotion(sp.groupId, 0);
                        game.gates.setBranchCount(kinds[lane], sp.groupId);
                    }
                }
                // Each node moves after its gate decision so a halt takes effect this frame.
                items[i4].advance(direction);
                Node current = (Node) (items[i4]);

                // Any node whose next path is an exit sets game flag 2.
                if (hasEdgeSlot(nextSlot(current.path)))
                    game.setFlag(2, true);

                if (colorLocks[0] == -1 && colorIndexes[current.path] == 1)
                    bonusIds[0] = current.groupId;

                if (colorLocks[1] == -1 && colorIndexes[current.path] == 2)
                    bonusIds[1] = current.groupId;

                // With level.pathStep at -1, reaching the selected node releases the pending shot;
                // a locked launched ball with no selection just stops being inserted.
                if (level.pathStep == -1) {
                    if (!items[i4].equals(selected)) {
                        if (selected == null && launched != null && launched.locked)
                            launched.inserted = false;
                    } else {
                        selCh = current;
                    }
                }
            }

            if (selCh != null) {
                Node tail = findTail(selCh);
                int rdy = timer;
                // The released run normally takes timer. If the run starts at its group origin and
                // ends at a scarab, it takes SPEED_DOWN in an untimed reverse, otherwise the speed
                // of the link after launched.
                if (tail == tail.origin && findHead(tail).color == 8) {
                    if (stopped && timer == 0) {
                        rdy = SPEED_DOWN;
                    } else {
                        rdy = launched.nextLink.speed;
                    }
                }
                int spd = adjustSpeed(rdy);
                while (tail != null) {
                    tail.speed = spd;
                    tail = tail.next;
                }

                released = true;
                // The launched run is unlocked and queued with no neighbour, so the scan below
                // checks it for a match.
                for (Node node = findTail(launched); node != null; node = node.next) {
                    node.locked = false;
                }
                launched.inserted = false;
                queueMerge(launched, null);
                selected = null;
            }
        }
        // Queued matches and bridges are not processed in state 7.
        if (state != 7) {
            Node pair[] = null;
            while (pendingMerges > 0) {
                int slot;
                // Finds the first occupied row; pendingMerges guarantees one exists.
                for (slot = 0; mergeQueue[slot][0] == null; slot++) {
                }
                pair = new Node[2];
                for (int i = 0; i < 2; i++) {
                    pair[i] = mergeQueue[slot][i];
                    mergeQueue[slot][i] = null;
                }
                pendingMerges--;
                Node shot = pair[0];
                Node other = pair[1];
                int color = shot.color;
                int otherColor;
                if (other != null) {
                    otherColor = other.color;
                } else {
                    otherColor = -1;
                }
                // Two different colours can still match when one is wild (6), but never when a
                // scarab (8) is involved.
                if (other != null && color != otherColor
                        && (color == 8 || otherColor == 8 || color != 6 && otherColor != 6)) {
                    chainStart = null;
                    chainEnd = null;
                    matched = -1;
                    continue;
                }
                // count same-colored, other-colored and wild balls around the shot
                int sameCount = 0;
                int otherCount = 0;
                int wildCount = 0;
                // The labelled blocks choose a scan by what touches the shot. A wild ball behind
                // or in front can bridge to a run of another colour, counted in otherCount. Every
                // branch leaves chainStart on the front bound and chainEnd on the back bound.
                scan: {
                    Node back;
                    backward: {
                        if (color < 6) {
                            sameCount = 1;
                            // This test fails only when the ball behind is wild, a ball in front
                            // exists and is compatible or wild, and the scan below handles that
                            // case.
                            if (shot.next != null && shot.next.color != 8 && shot.next.color != 6 && shot.next.color != color
                                    || shot.prev == null || shot.prev.color != 6) {
                                // This test fails only when the ball in front is wild and the ball
                                // behind is missing, wild or the same colour.
                                if (shot.prev != null && shot.prev.color != 6 && shot.prev.color != color
                                        || shot.next == null || shot.next.color != 6) {
                                    Node front;
                                    if (shot.prev != null) {
                                        // With a wild ball behind and an incompatible ball in
                                        // front, only same-coloured balls ahead count; behind, the
                                        // wild run and then one run of another colour count.
                                        if (shot.prev.color == 6) {
                                            Node ahead = shot;
                                            while (ahead.next != null && ahead.next.color == color) {
                                                ahead = ahead.next;
                                                sameCount++;
                                            }
                                            chainStart = ahead;
                                            back = shot;
                                            while (back.prev != null && back.prev.color == 6) {
                                                back = back.prev;
                                                wildCount++;
                                            }
                                            if (back.prev != null) {
                                                otherColor = back.prev.color;
                                                for (; back.prev != null && back.prev.color == otherColor; back = back.prev) {
                                                    otherCount++;
                                                }
                                            }
                                            break backward;
                                        }
                                        front = shot;
                                    } else {
                                        front = shot;
                                    }
                                    // Without wilds, the run grows both ways over same-colour and
                                    // wild balls. A red shot between two reds gives sameCount 3.
                                    while (front.next != null) {
                                        int nextColor = front.next.color;
                                        if (nextColor == color) {
                                            front = front.next;
                                            sameCount++;
                                            continue;
                                        }
                                        if (nextColor != 6) {
                                            break;
                                        }
                                        wildCount++;
                                        front = front.next;
                                    }
                                    back = shot;
                                    chainStart = front;
                                    while (true) {
                                        if (back.prev == null) {
                                            break;
                                        }
                                        int prevColor = back.prev.color;
                                        if (prevColor != color) {
                                            if (prevColor == 6) {
                                                back = back.prev;
                                                wildCount++;
                                                continue;
                                            }
                                            break;
                                        }
                                        back = back.prev;
                                        sameCount++;
                                    }
                                    break backward;
                                }
                                Node front;
                                // Behind, same-colour and wild balls count. In front, the wild run
                                // and then one run of another colour count, unless that colour is
                                // a scarab.
                                for (front = shot; front.prev != null; front = front.prev) {
                                    int prevColor = front.prev.color;
                                    if (prevColor != 6 && prevColor != color) {
                                        break;
                                    }
                                    if (prevColor == 6) {
                                        wildCount++;
                                    } else {
                                        sameCount++;
                                    }
                                }
                                chainEnd = front;
                                Node ahead = shot;
                                while (ahead.next != null && ahead.next.color == 6) {
                                    ahead = ahead.next;
                                    wildCount++;
                                }
                                if (ahead.next != null) {
                                    otherColor = ahead.next.color;
                                }
                                if (otherColor != 8) {
                                    while (ahead.next != null) {
                                        int nextColor = ahead.next.color;
                                        if (nextColor != otherColor) {
                                            if (nextColor == 6) {
                                                ahead = ahead.next;
                                                wildCount++;
                                                continue;
                                            }
                                            break;
                                        }
                                        ahead = ahead.next;
                                        otherCount++;
                                    }
                                }
                                chainStart = ahead;
                                break scan;
                            }
                            Node front;
                            // In front, same-colour and wild balls count. Behind, the wild run and
                            // then a run of another colour count.
                            for (front = shot; front.next != null; front = front.next) {
                                int nextColor = front.next.color;
                                if (nextColor != 6 && nextColor != color) {
                                    break;
                                }
                                if (nextColor == 6) {
                                    wildCount++;
                                } else {
                                    sameCount++;
                                }
                            }
                            back = shot;
                            chainStart = front;
                            while (back.prev != null && back.prev.color == 6) {
                                back = back.prev;
                                wildCount++;
                            }
                            if (back.prev != null) {
                                otherColor = back.prev.color;
                            }
                            while (back.prev != null) {
                                int prevColor = back.prev.color;
                                if (prevColor != otherColor) {
                                    if (prevColor == 6) {
                                        wildCount++;
                                        back = back.prev;
                                        continue;
                                    }
                                    break;
                                }
                                otherCount++;
                                back = back.prev;
                            }
                        } else {
                            // A shot of colour 7 or 8 counts nothing, so it can never match.
                            if (color != 6) {
                                break scan;
                            }
                            // A wild shot takes the colour of the first non-wild, non-scarab run
                            // in front, so the level count update below uses that colour.
                            wildCount = 1;
                            Node front;
                            for (front = shot; front.next != null && front.next.color == 6; front = front.next) {
                                wildCount++;
                            }
                            if (front.next != null) {
                                int firstColor = front.next.color;
                                if (firstColor != 8) {
                                    while (true) {
                                        if (front.next == null) {
                                            color = firstColor;
                                            break;
                                        }
                                        int nextColor = front.next.color;
                                        if (nextColor != firstColor) {
                                            if (nextColor == 6) {
                                                front = front.next;
                                                wildCount++;
                                                continue;
                                            }
                                            color = firstColor;
                                            break;
                                        }
                                        front = front.next;
                                        sameCount++;
                                    }
                                }
                            }
                            chainStart = front;
                            back = shot;
                            while (back.prev != null && back.prev.color == 6) {
                                back = back.prev;
                                wildCount++;
                            }
                            if (back.prev != null) {
                                otherColor = back.prev.color;
                                while (back.prev != null) {
                                    int prevColor = back.prev.color;
                                    if (prevColor != otherColor) {
                                        if (prevColor == 6) {
                                            back = back.prev;
                                            wildCount++;
                                            continue;
                                        }
                                        break;
                                    }
                                    otherCount++;
                                    back = back.prev;
                                }
                            }
                        }
                    }
                    chainEnd = back;
                }
                // Three or more balls in total count as a match, for example one red, one wild and
                // one blue.
                matched = sameCount + wildCount + otherCount;
                if (matched >= 3) {
                    if (sameCount > 0) {
                        // The level colour counts go down by the number of each colour removed.
                        game.level.setLevel(color, -sameCount);
                    }
                    if (otherCount > 0) {
                        game.level.setLevel(otherColor, -otherCount);
                    }
                    if (game.checkOption(0, 2)) {
                        game.effects.spawnByType(shot.prevX, shot.prevY, shot.color);
                    }
                    // widen an overlapping queued bridge, or queue a new one
                    Node first = chainEnd;
                    boolean joined = false;
                    Node last = chainStart;
                    // If the new span overlaps a queued bridge, that bridge's ends are widened
                    // instead, so a node is never queued for removal twice.
                    bridges: for (int i9 = 0; i9 < bridgeQueue.length; i9++) {
                        if (bridgeQueue[i9][0] != null) {
                            Node from = bridgeQueue[i9][0];
                            Node to = bridgeQueue[i9][1];
                            Node cursor = from;
                            for (Node node = first; node != last.next; node = node.next) {
                                while (cursor != to.next) {
                                    if (node != cursor) {
                                        cursor = cursor.next;
                                        continue;
                                    }
                                    Node behind = cursor;
                                    for (Node walk = node; walk != first && behind != from; walk = walk.prev, behind = behind.prev) {
                                    }
                                    if (behind == from) {
                                        bridgeQueue[i9][0] = first;
                                    }
                                    for (; node != last && cursor != to; node = node.next, cursor = cursor.next) {
                                    }
                                    if (cursor == to) {
                                        bridgeQueue[i9][1] = last;
                                    }
                                    joined = true;
                                    continue bridges;
                                }
                            }
                            joined = false;
                        }
                    }
                    // No overlap was found, so the span takes the first free row.
                    if (!joined) {
                        int free;
                        for (free = 0; bridgeQueue[free][0] != null; free++) {
                        }
                        bridgeQueue[free][0] = first;
                        bridgeQueue[free][1] = last;
                        pendingBridges++;
                    }
                    findTail(chainEnd).shiftPrevious();
                    chainStart.shiftPrevious();
                    chainStart = null;
                    chainEnd = null;
                    continue;
                }
                findTail(chainEnd).shiftPrevious();
                matched = -1;
                chainStart.shiftPrevious();
                chainStart = null;
                chainEnd = null;
            }

            if (matched == -1) {
                // A released shot that matched nothing ends the combo. Stat 3 is added when
                // neither neighbour is compatible, and the chains around the shot resume moving.
                if (released && pair[0] == launched) {
                    Node bm = pair[0];
                    game.resetCombo();
                    lastId = -1;
                    if (!bm.isCompatible(bm.prev) && !bm.isCompatible(bm.next))
                        game.addStat(3, 1);
                    int newSpeed;
                    if (bm.leader.speed >> 16 > 0) {
                        newSpeed = bm.leader.speed;
                    } else {
                        newSpeed = getLaneOffset(bm.leader.path);
                    }
                    if (bm.prev == null && bm.prevLink != null) {
                        setChainSpeed(bm.prevLink, newSpeed);
                    }
                    if (bm.next == null) {
                        setChainSpeed(bm, newSpeed);
                    }
                }
            } else {
                Node bm = pair[0];
                game.addStat(0, matched);
                // Scoring is 100 per ball plus 100 for each step of counter 1 beyond 2. Matching 4
                // balls with the counter at 4 gives 400 points and a bonus of 200.
                int streak = game.getCounter(1) - 2;
                int bonus = 0;
                int points = matched * 100;
                if (streak > 0) {
                    bonus = 0 + streak * 100;
                }
                int scoreY = bm.posY - (bm.halfHeight << 1);
                // A match without a release is a chain reaction: repeating the last scored group
                // raises counter 2 and the multiplier with it. A released shot resets counter 2
                // and raises counter 1.
                if (!released) {
                    int multiplier;
                    GameScreen2 screen;
                    if (lastId == bm.groupId) {
                        game.incrementCounter(2);
                        multiplier = game.getCounter(2) + 1;
                        game.setRecord(6, multiplier);
                        screen = game;
                    } else {
                        screen = game;
                        multiplier = 1;
                    }
                    screen.spawnEffect(points, multiplier, bonus, 0, bm.posX, scoreY, true, 1);
                } else {
                    game.resetCounter(2);
                    game.spawnEffect(points, 1, bonus, 0, bm.posX, scoreY, true, 1);
                    game.incrementCounter(1);
                    game.setRecord(5, game.getCounter(1));
                    lastId = bm.groupId;
                }
                game.effects.spawnRandom(matched, bm.posX, bm.posY);
            }
            // Only the first queued bridge is cut this call; the rest wait for later calls.
            if (pendingBridges > 0) {
                int k = 0;
                // pick the first non-empty bridge
                do {
                    if (bridgeQueue[k][0] != null) {
                        break;
                    }
                    k++;
                } while (true);
                Node bridge[] = new Node[2];
                for (int i = 0; i < 2; i++) {
                    bridge[i] = bridgeQueue[k][i];
                    bridgeQueue[k][i] = null;
                }
                pendingBridges--;
                Node lb = bridge[0];
                Node rb = bridge[1];
                int endlft;
                // The speed for the parts left on both sides is chosen from the left leader's
                // direction and whether the right side is already stopped or moving back.
                if (lb.leader.speed >> 16 >= 0) {
                    if (rb.speed <= 0) {
                        endlft = rb.speed;
                        for (Node sight = rb; sight != null; sight = sight.next) {
                            if (sight.leader == sight) {
                                endlft = lb.leader.speed;
                            }
                        }
                    } else {
                        endlft = lb.leader.speed;
                    }
                } else if (lb.origin == lb) {
                    endlft = lb.leader.speed;
                } else {
                    endlft = 0;
                }
                // The nodes before lb are detached from the span and linked across it to whatever
                // followed rb, then re-paced by setChainSpeed.
                Node before = lb.prev;
                if (before == null) {
                    if (lb.prevLink != null) {
                        lb.prevLink.nextLink = rb.nextLink;
                        setChainSpeed(lb.prevLink, endlft);
                    } else {
                        linkGroup(rb.nextLink, rb.nextLink);
                    }
                } else {
                    before.next = null;
                    before.nextLink = rb.nextLink;
                    setChainSpeed(before, endlft);
                }
                // The nodes after rb lose their link to the span. They stop if they are not led by
                // their own run's end while that end moves forward.
                Node after = rb.next;
                if (after != null) {
                    after.prev = null;
                    after.prevLink = lb.prevLink;
                    Node right = findHead(after);
                    if (after.leader != right && right.speed > 0) {
                        endlft = 0;
                    }
                    int adjusted = adjustSpeed(endlft);
                    for (; after != null; after = after.next) {
                        after.speed = adjusted;
                    }
                } else {
                    rb.nextLink.prevLink = lb.prevLink;
                }
                Node leftTail = rb.leader;
                boolean selAtNow = false;
                // Every node from rb back to lb is cleared and scheduled for removal; a selected
                // node among them is cleared from selected.
                while (true) {
                    Node current = rb;
                    if (current == lb) {
                        break;
                    }
                    if (current.inserted) {
                        selAtNow = true;
                    }
                    rb = current.prev;
                    current.clear();
                    if (current.equals(selected)) {
                        selected = null;
                    }
                    scheduleRemoval(current);
                }

                if (lb.inserted) {
                    selAtNow = true;
                }
                // If the pending shot was inside the span, the insertion is abandoned and the
                // launched run is unlocked.
                if (selAtNow) {
                    game.level.stopPath(false);
                    for (Node node = findTail(launched); node != null; node = node.nextLink) {
                        node.locked = false;
                    }
                    launched = null;
                    selected = null;
                }
                lb.clear();
                if (lb.equals(selected)) {
                    selected = null;
                }
                scheduleRemoval(lb);
                // The group's leader pulls back the chain behind it unless reversing; a leader
                // left with no links drops the whole group.
                if (leftTail.prevLink != null) {
                    if (leftTail.prev == null && !stopped) {
                        setChainOffset(leftTail.prevLink, leftTail.speed);
                    }
                } else {
                    dropBall(leftTail);
                }
            }
        }
        // Handled after the match pass, so the state change sees the groups as they are after this
        // frame's removals.
        if (needsResume) {
            if (ballCount != 0) {
                if (game.state != 7) {
                    groupId = 0;
                    game.setState(7);
                }
            } else {
                game.setState(8);
            }
            needsResume = false;
        }

        flushRemovals();
    }

    // per-frame housekeeping: timers, lane speeds, fireball exits and the
    // on-screen hint for the target group
    public final void releaseImage() {
        if (stopped) {
            // Reverse ends after the time for effect level 4, but not while the launched ball is
            // still locked.
            long limit = LookupTables.reverseTimes[game.effects.getLevel(4)];
            if (LevelMenu.elapsed(2) > limit && (launched == null || launched != null && !launched.locked)) {
                endReverse();
            }
        }
        if (boosted) {
            long limit = LookupTables.slowTimes[game.effects.getLevel(1)];
            if (LevelMenu.elapsed(0) > limit)
                clearBoost();
        }

        int state = game.state;
        for (int k = 0; k < itemCount; k++) {
            Node node = (Node) (items[k]);
            // In states 2 and 7, each unlocked node that starts its run is shifted.
            if ((state == 7 || state == 2) &&
                    node.prev == null && !node.locked) {
                node.shiftPrevious();
            }
            if (state == 2) {
                if (node.origin == node) {
                    // Forward-moving, unlocked origins whose speed differs from their lane speed
                    // are snapped back to it, halved when boosted.
                    if (!refreshPending) {
                        int sp = getLaneOffset(node.path);
                        if (node.speed > 0 && node.speed != sp && !node.locked) {
                            int adjusted = adjustSpeed(sp);
                            for (Node sight = node; sight != null; sight = sight.next) {
                                sight.speed = adjusted;
                            }
                        }

                    } else if (anyColorMatched()) {
                        refreshPending = false;
                    } else {
                        removeOffscreen();
                    }
                }

                // A colour-8 node on a special path ends the level once, with escaped guarding
                // against repeats. That happens only if no balls node is on the last entry path or
                // that path's successor.
                if (node.color == 8 && specialFlags[node.path] && !node.escaped) {
                    boolean occupied = false;
                    byte entry = 0;
                    int exit = 0;
                    for (int l7 = 0; l7 < freeSlots.length; l7++) {
                        if (freeSlots[l7] != -1) {
                            entry = freeSlots[l7];
                            exit = nextSlot(entry);
                        }
                    }

                    for (int i8 = 0; i8 < ballCount; i8++) {
                        if (balls[i8].path == entry || balls[i8].path == exit) {
                            occupied = true;
                        }
                    }

                    if (!occupied) {
                        node.escaped = true;
                        game.triggerEnd(false);
                    }
                }
            }
            // Visibility and layer follow the node's current path each call, so a node changes
            // layer as it moves between paths.
            node.visible = blocked[node.path];

            node.layer = colorTypes[node.path];
            if (targetId != -1 && node.groupId == targetId) {
                Node o = node.origin;
                int l3 = o.posX >> 16;
                // The hint shows once the target origin's previous position is on screen. The
                // arrow points right or left depending on whether the origin lies past the view
                // window's right edge or before its left edge.
                if (o.prevX > 0 && o.prevX < game.getScreenWidth() << 16 &&
                        o.prevY > 0 && o.prevY < game.view.extraCount << 16 && o.visible) {
                    targetId = -1;
                    int l4 = Math.max(game.view.state + 3,
                            (o.posY >> 16) - (game.rowHeight >> 1));
                    int i5 = game.view.scrollX + game.view.cursor;
                    int k5 = i5 + game.view.selected;
                    if (i5 <= l3 + (o.halfWidth >> 16)) {
                        if (k5 < l3 - (o.halfWidth >> 16)) {
                            game.showArrow(3);
                            game.showHint(3, ((game.view.selected -
                                    game.hintWidth)), l4);
                        }
                    } else {
                        game.showArrow(2);
                        game.showHint(2, game.view.scrollX, l4);
                    }
                }
            }
        }
        flushRemovals();
    }

    // removes the non-scarab balls within the area around the given point
    public final void spawnRandom(int leftGrow, int rev, int fightTask) {
        int count = 0;
        boolean hit = false;
        // The box half-size comes from Tuning.steps at effect level 2 for a negative fightTask,
        // and from steps[0] otherwise.
        int w = fightTask < 0 ? game.effects.getLevel(2) : 0;
        int area = Tuning.steps[w];

        int bot = rev + area;
        int top = rev - area;
        int right = leftGrow + area;
        int left = leftGrow - area;

        for (int i4 = 0; i4 < itemCount; i4++) {
            Node spx = (Node) (items[i4]);
            // Scarabs are never removed. A box that catches nothing, with a negative fightTask,
            // counts as stat 3 instead of an explosion.
            if (spx.color != 8 &&
                    spx.posX > left && spx.posX < right &&
                    spx.posY > top && spx.posY < bot) {
                hit = true;
                detachBall(spx);
                count++;
            }
        }

        flushRemovals();
        if (hit || fightTask >= 0) {
            game.addExplosion(count, fightTask);
        } else {
            game.addStat(3, 1);
        }

        resetChains();
    }

    // creates a new group (first ball plus scarab) on the next entry path
    // and grows it to the requested length
    public final Node spawnBall(int count, int start, int speed) {
        Level level = game.level;
        // A random colour is used unless an earlier group existed and none remain. In that case
        // the level's next type, its current type, an active type or a random one is taken, in
        // that order of preference.
        int type = (((nextBallId <= 0) || (ballCount != 0)) ?
                level.pickRandomType(true)
                : ((level.nextType >= 6) ?
                    (level.currentType < 6 ? level.currentType : (level.activeCount > 0 ? level.pickActiveType() :
                        level.pickRandomType(true))) :
                    level.nextType));

        byte entry = freeSlots[colorCursor];
        Node front = obtainBall();
        front.groupId = nextBallId++;
        Node scarab = obtainBall();
        scarab.groupId = front.groupId;

        int velocity = speed << 16;
        // The scarab is the group's balls entry, and the first ball is the group origin.
        balls[ballCount++] = scarab;
        front.next = scarab;
        front.nextLink = scarab;
        front.prev = null;
        front.prevLink = null;
        front.leader = scarab;
        front.origin = front;
        scarab.next = null;
        scarab.nextLink = null;
        scarab.prev = front;
        scarab.prevLink = front;
        scarab.leader = scarab;
        scarab.origin = front;

        int offset = start << 16;
        setLevel(offset, entry);
        front.setup(offset, velocity, cellX, cellY, entry, type);

        // The scarab starts one ball width (twice the half width) behind the first ball's
        // distance.
        int scarabOffset = offset - (front.halfWidth << 1);

        setLevel(scarabOffset, entry);
        scarab.setup(scarabOffset, velocity, cellX, cellY, entry, 8);
        // With entries [2, 5, -1], the cursor goes 0, 1, then hits -1 at 2 and wraps to 0.
        colorCursor = (colorCursor +
                1) % freeSlots.length;
        if (freeSlots[colorCursor] == -1) {
            colorCursor = 0;
        }

        for (int w = 0; w < count - 1; w++) {
            int col = level.pickRandomType(false);
            Node leader = findHead(front);
            // Each extra ball is inserted just before the scarab at its distance, and the scarab
            // moves back a width. With count 3 and width w, balls sit at d, d - w and d - 2w, and
            // the scarab at d - 3w.
            if (leader.color == 8) {
                Node member = obtainBall();
                member.groupId = leader.groupId;
                member.next = leader;
                member.nextLink = leader;
                member.prev = leader.prev;
                member.prevLink = leader.prevLink;
                leader.prev.next = member;
                leader.prevLink.nextLink = member;
                leader.prev = member;
                leader.prevLink = member;
                int dist = leader.distance;
                member.setup(dist, front.speed, cellX, cellY, leader.path, col);
                member.leader = leader;
                member.origin = front;
                leader.distance = dist - (leader.halfWidth << 1);
            }
        }

        return front;
    }

    // inserts a new ball of the current color next to the caught ball and
    // returns the insertion time in whole units
    public final int launchBall(Node caught_ball, int side) {
        int dist;
        int travel;
        int width;
        launchMode = side;

        width = caught_ball.halfWidth << 1;
        // The caught ball's speed is kept in timer; the run that opens the gap moves 3.0 (196608)
        // faster.
        timer = caught_ball.speed;
        int newSpeed = timer + 196608;
        // A lone ball with side 1 places the shot one width ahead, carrying the excess onto
        // following paths. With side 0, the shot goes at the ball's own spot.
        if (caught_ball.next == null && caught_ball.prev == null) {
            if (side != 0) {
                dist = caught_ball.distance + (caught_ball.halfWidth << 1);
                launchSegment = caught_ball.path;
                while (dist > getPathLength(launchSegment)) {
                    dist = dist - getPathLength(launchSegment);
                    launchSegment = nextSlot(launchSegment);
                }

                launchOffset = dist;
                selected = caught_ball;
            } else {
                dist = caught_ball.distance;
                launchOffset = dist;
                launchSegment = caught_ball.path;
                selected = caught_ball;
                caught_ball.speed = newSpeed;
            }
        } else if (side == 0 && caught_ball.next == null) {
            dist = caught_ball.distance;
            launchOffset = dist;
            launchSegment = caught_ball.path;
            selected = caught_ball;
            Node node = caught_ball;
            do {
                if (node == null) {
                    break;
                }
                node.speed = newSpeed;
                node = node.prev;
            } while (true);
        } else if (side == 1 && caught_ball.prev == null) {
            dist = caught_ball.distance + (caught_ball.halfWidth << 1);
            launchSegment = caught_ball.path;

            while (dist > getPathLength(launchSegment)) {
                dist = dist - getPathLength(launchSegment);
                launchSegment = nextSlot(launchSegment);
            }

            launchOffset = dist;
            selected = caught_ball;
        } else {
            // Inside a run, side 1 anchors on the ball before the caught one, falling back to mode
            // 0 if that ball starts its run. The anchor and every node before it speed up.
            Node anchor;
            if (side != 0) {
                dist = caught_ball.prev.distance;
                launchOffset = dist;
                launchSegment = caught_ball.prev.path;
                selected = caught_ball.prev;
                anchor = caught_ball.prev;
                if (caught_ball.prev.prev == null) {
                    launchMode = 0;
                }
            } else {
                dist = caught_ball.distance;
                launchOffset = dist;
                launchSegment = caught_ball.path;
                selected = caught_ball;
                anchor = caught_ball;
            }
            do {
                if (anchor == null) {
                    break;
                }
                anchor.speed = newSpeed;
                anchor = anchor.prev;
            } while (true);
        }
        int segment = launchSegment;
        // Time to open a gap of one width at a 3.0 lead, at least 1.0. A width of 12.0 gives
        // duration 4.0 and travel 4 × (s + 3) - 12 = 4s, so speed 1.0 moves the target 4.0.
        int duration = Math.max(MovingBody.fixedDivide(width, newSpeed - timer),
                0x10000);
        travel = MovingBody.fixedMultiply(duration, newSpeed) - width;
        dist += travel;
        if (travel > 0) {
            // The predicted distance is carried forward or back across paths so setLevel gets a
            // value on a real path.
            for (; dist >= getPathLength(segment); ) {
                dist -= getPathLength(segment);
                segment = nextSlot(segment);
            }

        } else {
            for (; dist < 0; ) {
                segment = getLevel(segment);
                dist += getPathLength(segment);
            }

        }
        setLevel(dist, segment);

        Node anchor = selected;
        Node ball = obtainBall();
        ball.groupId = anchor.groupId;

        ball.leader = anchor.leader;
        // The ball starts at launchOffset with the caught ball's speed, but its cell is the
        // predicted spot computed above.
        ball.setup(launchOffset, timer, cellX, cellY, launchSegment, game.level.currentType);
        // Appending after a run end takes the anchor's next link and tries to join it at once.
        if (launchMode == 0 && anchor.next == null) {
            ball.nextLink = anchor.nextLink;
            if (ball.nextLink != null) {
                ball.nextLink.prevLink = ball;
            }

            anchor.next = ball;
            anchor.nextLink = ball;
            ball.prev = anchor;
            ball.prevLink = anchor;
            ball.next = null;
            ball.origin = anchor.origin;
            if (ball.nextLink != null) {
                canMerge(ball.nextLink, ball, false);
            }
        } else if (launchMode == 1 && anchor.prev == null) {
            ball.prev = null;
            ball.next = anchor;
            ball.nextLink = anchor;
            anchor.prev = ball;
            ball.prevLink = anchor.prevLink;
            anchor.prevLink = ball;
            if (ball.prevLink == null) {
                Node node = ball;
                do {
                    if (node == null) {
                        break;
                    }

                    node.origin = ball;
                    node = node.nextLink;
                } while (true);
            } else {
                ball.prevLink.nextLink = ball;
                ball.origin = ball.prevLink.origin;
            }

            if (ball.prevLink != null) {
                canMerge(ball, ball.prevLink, false);
            }
        } else {
            anchor.next.prev = ball;
            anchor.nextLink.prevLink = ball;
            ball.next = anchor.next;
            ball.nextLink = anchor.nextLink;
            ball.prev = anchor;
            ball.prevLink = anchor;
            anchor.next = ball;
            anchor.nextLink = ball;
            ball.origin = anchor.origin;
        }
        launched = ball;
        launched.inserted = true;
        // The whole touching run of the new ball is locked until updateAll releases it.
        Node node = findTail(launched);
        do {
            if (node == null) {
                break;
            }
            node.locked = true;
            node = node.next;
        } while (true);
        // Returns the gap-opening time in whole units, for example 4 for the trace above.
        return duration >> 16;
    }

    // sets the speed of the chain behind the given ball, pulling it back
    // when it touches a matching neighbour
    public final void setChainSpeed(Node active, int speed) {
        if (!stopped) {
            int color = active.color;
            int linkColor = active.nextLink.color;
            int stat;
            // Different, non-wild colours across the gap halt the run, unless a scarab sits across
            // a gap. Otherwise the run is pulled back at twice the speed, for example 1.5 gives
            // -3.0, or at the lane speed when speed is not positive.
            if (color != linkColor && color != 6 && linkColor != 6 && (linkColor != 8 || active.next != null)) {
                stat = 0;
            } else {
                int base;
                if (speed > 0) {
                    base = Math.abs(speed) << 1;
                } else {
                    base = getLaneOffset(active.path);
                }
                stat = -base;
            }
            stat = adjustSpeed(stat);
            Node s = active;
            do {
                if (s == null) {
                    break;
                }
                s.speed = stat;
                s = s.prev;
            } while (true);
        } else {
            // In reverse, the run moves back at SPEED_DOWN only when its tail is the group origin,
            // otherwise it waits at 0. The run after the gap waits as well.
            Node s;
            s = findTail(active);
            int b =
                    (s == active.origin) ?
                            SPEED_DOWN : 0;
            Node ahead = s;
            while (ahead != null) {
                ahead.speed = b;
                ahead = ahead.prev;
            }

            for (Node behind = active.nextLink;
                 behind != null;
                 behind = behind.next) {
                behind.speed = 0;
            }
        }
    }

    public static int rateGame(int score, String comment) {
        HttpConnection conn = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream in = null;
        try {
            // Any failure, a non-200 reply included, returns 0; every opened resource is closed in
            // the finally block.
            conn = openConnection();
            dataOutputStream = openPostStream(conn, 1);
            dataOutputStream.writeUTF("RATEGAME");
            dataOutputStream.writeInt(score);
            if (comment != null) {
                dataOutputStream.writeUTF(comment);
            }
            in = openResponseStream(conn);
            // The first int of the reply is the server's status.
            int status = in.readInt();
            return status;
        } catch (Exception exception) {
        } finally {
            closeQuietly(in, dataOutputStream, conn);
        }
        return 0;
    }

    public static DataInputStream fetchHighScores(int category, int count, String
            keyword) {
        HttpConnection conn = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        try {
            conn = openConnection();
            dataOutputStream = openPostStream(conn, 1);
            dataOutputStream.writeUTF("getHighScore");
            dataOutputStream.writeInt(category);
            dataOutputStream.writeInt(count);
            if (keyword == null) {
                keyword = "";
            }
            dataOutputStream.writeUTF(keyword);
            dataInputStream = openResponseStream(conn);
            // A negative status yields null; otherwise the stream is returned positioned just
            // after the status.
            if (dataInputStream.readInt() < 0) {
                dataInputStream.close();
                dataInputStream = null;
            }
        } catch (Exception exception) {
            closeQuietly(dataInputStream, dataOutputStream, conn);
            return null;
        } catch (Error error) {
            closeQuietly(null, dataOutputStream, conn);
            throw error;
        }
        // the input stream stays open for the caller
        closeQuietly(null, dataOutputStream, dataInputStream == null ? conn : null); // MicroEmulator's close() would close the stream too
        return dataInputStream;
    }

    // submit a high score, returning the server's status code.
    public static int submitHighScore(int score, String id, String data, StringBuffer
            reply) {
        // Stays -1 if the request fails; on success the server's message text is appended to
        // reply.
        int result = -1;
        HttpConnection conn = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            conn = openConnection();
            dataOutputStream = openPostStream(conn, 1);
            dataOutputStream.writeUTF("addHighScore");
            dataOutputStream.writeInt(score);
            dataOutputStream.writeUTF(id != null ? id : "");
            dataOutputStream.writeUTF(data != null ? data : "");
            dataInputStream = openResponseStream(conn);
            result = dataInputStream.readInt();
            reply.append(dataInputStream.readUTF());
        } catch (Exception exception) {
        } finally {
            closeQuietly(dataInputStream, dataOutputStream, conn);
        }
        return result;
    }

    // register a user, returning the server's status code.
    public static int registerUser(String userName, String password, StringBuffer
            reply) {
        int result = 0;
        HttpConnection conn = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            conn = openConnection();
            dataOutputStream = openPostStream(conn, 1);
            dataOutputStream.writeUTF("REGISTERUSER");
            dataOutputStream.writeUTF(userName);
            // The password field is sent only when given, so the request is shorter without it.
            if (password != null)
                dataOutputStream.writeUTF(password);
            dataInputStream = openResponseStream(conn);
            result = dataInputStream.readInt();
            reply.append(dataInputStream.readUTF());
        } catch (Exception exception) {
        } finally {
            closeQuietly(dataInputStream, dataOutputStream, conn);
        }
        return result;
    }


    public static int lookupUserProp(String propName, StringBuffer reply) {
        int result = 0;
        HttpConnection conn = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            conn = openConnection();
            dataOutputStream = openPostStream(conn, 1);
            // Sends the property name and returns the status, appending the value text to reply.
            dataOutputStream.writeUTF("LookupUserProp");
            dataOutputStream.writeUTF(propName);
            dataInputStream = openResponseStream(conn);
            result = dataInputStream.readInt();
            reply.append(dataInputStream.readUTF());
        } catch (Exception exception) {
        } finally {
            closeQuietly(dataInputStream, dataOutputStream, conn);
        }
        return result;
    }

    /**
     * Closes whichever of the given streams and connection are not null,
     * ignoring IO errors.
     *
     * @param dataInputStream  the input stream to close
     * @param dataOutputStream the output stream to close
     * @param conn             the connection to close
     */
    public static void closeQuietly(DataInputStream dataInputStream,
                                    DataOutputStream dataOutputStream, HttpConnection conn) {
        // The request stream is closed first, then the response stream, then the connection; close
        // errors are ignored.
        if (dataOutputStream != null) {
            try {
                dataOutputStream.close();
            } catch (IOException exception) {}
        }

        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            } catch (IOException exception) {}
        }

        if (conn != null) {
            try {
                conn.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Prepares a POST request and writes the common request header
     * (protocol version, user, device, game id, language, action).
     *
     * @param conn       connection to the server
     * @param gameAction action code written last in the header
     * @return the open request stream
     */
    public static DataOutputStream openPostStream(HttpConnection conn, int gameAction) {
        try {
            conn.setRequestMethod(HttpConnection.POST);
            String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
            if (contentType != null) {
                contentType = contentType.trim();
                if ("NONE".equals(contentType)) {
                    contentType = null;
                }
            } else {
                contentType = "*/*";
            }
            if (contentType != null)
                conn.setRequestProperty("content-type", contentType);

            conn.setRequestProperty("accept", "*/*");
            DataOutputStream dataOutputStream =
                    new DataOutputStream(((OutputConnection) conn).openOutputStream());
            // UNITYUSERTAG names the property that holds the user id and defaults to UNITYUSERID.
            // That property and UNITYDEVICEID must be present, and the device id must parse as an
            // int.
            String userIdentifierKey = midlet.getAppProperty("UNITYUSERTAG") !=
                    null ? midlet.getAppProperty("UNITYUSERTAG").trim() :
                    "UNITYUSERID";
            dataOutputStream.writeInt(90001);

            dataOutputStream.writeUTF(midlet.getAppProperty(userIdentifierKey).trim());
            dataOutputStream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID")
                    .trim()));
            int gameIdentifier;
            try {
                String idStr = midlet.getAppProperty("UNITYGAMEID");
                // A missing or non-numeric game id is sent as -1 instead of failing the request.
                gameIdentifier = idStr != null ? Integer.parseInt(idStr.trim()) : -1;
            } catch (Exception exception1) {
                gameIdentifier = -1;
            }
            dataOutputStream.writeInt(gameIdentifier);
            dataOutputStream.writeUTF(language);
            dataOutputStream.writeInt(0);
            // Every caller shown here passes 1.
            dataOutputStream.writeInt(gameAction);
            return dataOutputStream;
        } catch (Throwable throwable) {
            // Failures, a missing property included, escape unchecked through rethrow.
            throw BubbleGame.<RuntimeException>rethrow(throwable);
        }
    }
}

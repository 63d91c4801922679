/*
 * Combines several jobs in one class, and each instance uses only the fields its constructor
 * prepared. The send methods fill a thread-shared message queue, and replay drains it into a
 * GameListener. Slot 0 can hold a bitmap-font entry made by registerFont, used to draw and measure
 * text. load and loadGlyphs fill a glyph sheet with composite records and frame animations. The
 * slots can also hold int state and glyph tables for a paged text view, and the seed field drives
 * a 48-bit random generator. Static fields hold language codes, localized string tables, font
 * entries and timers, so loadLangs, loadCharTable and registerFont must run before text or fonts
 * are looked up.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMenu implements GameListener {
    /**
     * Single object that loadLevel reuses, so each level it loads overwrites the fields of the
     * previously returned one.
     */
    private static LevelMenu instance;
    /**
     * Receives the characters above Tuning.baseValue in drawChars; setScreen stores it only while
     * Tuning.baseValue is not -1.
     */
    private static GameScreen softkeyScreen;

    /**
     * Maps a flag index 0..5 to a bit of row for hasFlag: index 0 reads bit 5 and index 5 reads
     * bit 0.
     */
    private static int[] bitShifts;

    /**
     * One display name per language, filled by loadLangs; glyphCount reports 1 while this is null.
     */
    private static char[][] languageNames;
    /**
     * Two characters per language packed back to back, language i at positions 2i and 2i+1, as
     * getCharPair reads them.
     */
    private static char[] languageCodes;
    /**
     * Localized strings indexed as charTable[table][entry], filled by loadCharTable and read by
     * lookupText.
     */
    private static char[][][] charTable;
    /**
     * Running totals of entry counts from the last loaded string file: table t covers global
     * indices charOffsets[t] up to, but not including, charOffsets[t+1].
     */
    private static int[] charOffsets;

    /**
     * Registered fonts as Object[6] entries, in registration order, laid out as described at
     * registerFont; the font-id constructor searches them front to back.
     */
    private static Vector fontEntries;

    /**
     * Per-timer reference times; elapsed subtracts them from the current time, or from the pause
     * time while paused.
     */
    private static long[] timers;
    /**
     * A nonzero entry marks a paused timer and holds the moment it paused; 0 means running.
     */
    private static long[] startTimes;

    private static int fontOverride;

    public static char[] plusSign = { '+' };
    public static char[] minusSign = { '-' };

    public static void setFontOverride(int n) { fontOverride = n; }
    public static int getFontOverride() { return fontOverride; }

    static
    {
        // -1 makes loadCharTable pick language 0's code until setFontOverride chooses another.
        fontOverride = -1;

        bitShifts = new int[] { 5, 4, 3, 2, 1, 0 };
    }

    /**
     * Glyph sheet image loaded by load; drawGlyph cuts glyph regions out of it.
     */
    public EntityList font;
    /**
     * Per-glyph pen offset (glyphX, glyphY), size (glyphW, glyphH) and source corner in the sheet
     * (srcX, srcY); loadGlyphs sizes all six arrays to count.
     */
    public short[] glyphX;
    public short[] glyphY;
    public short[] glyphW;
    public short[] glyphH;
    public short[] srcX;
    public short[] srcY;
    /**
     * Number of plain glyphs after loadGlyphs, of records after readRecords, the animation to
     * switch to when a mode 0 animation ends for an animator, or the largest cursor value after
     * layout.
     */
    public int count;
    /**
     * Number of composite records after loadGlyphs, an animator's queued next animation (-1 for
     * none), or a branch item's y offset.
     */
    public int extraCount;
    /**
     * Frame list of glyph indices for an animation, or the two values a branch item alternates
     * between, indexed by state.
     */
    public int[] counters;
    public int[] ids;
    /**
     * An animator's current animation index (-1 for none), the starting left bound for widthOf in
     * a glyph sheet, the branch rule type in tryMove and tryMoveAlt, or the visible width after
     * layout.
     */
    public int selected;
    /**
     * An animator's frame position (-1 before the first step), the starting top bound for heightOf
     * in a glyph sheet, or a loaded level's flag word read by hasFlag.
     */
    public int row;
    /**
     * Milliseconds between frames for an animator, or a branch item's x offset in drawBranches.
     */
    public int delay;
    /**
     * Generator state for the seed constructor, or the earliest time of an animator's next frame;
     * -1 lets the first advanceFrame step at once.
     */
    private long seed;
    /**
     * An animation's play mode read by advanceFrame (0 switch, 1 loop, 2 hold, 4 frozen), or a
     * branch item's 0/1 position flipped by toggle.
     */
    public int state;
    /**
     * An animation's frame delay copied into delay by selectByName, or the scroll position kept by
     * layout and scroll.
     */
    public int cursor;
    /**
     * Named animations read by load; animators reach them through their parent.
     */
    private LevelMenu[] animations;
    public String[] names;
    /**
     * Composite glyphs: record r is drawn at index count + r and lists plain glyph indices as
     * signed bytes.
     */
    private byte[][] records;
    /**
     * Untyped storage. A text view uses slot 0 for its int state, 1 for the glyph table, 2 for
     * per-row entry counts, 3 for level counts, 4 and 5 for labels, 6 for lines and 7 for
     * summaries; a font-bound renderer keeps its font entry in slot 0.
     */
    public Object[] slots;
    /**
     * The sheet that holds glyphs and animations for an animator, or the branch sheet built by
     * createBranches.
     */
    private LevelMenu parent;
    public GameScreen2 view;
    public String[] labels;
    /**
     * Queued messages, each an Object[] with its type code at element 0; only the no-argument
     * constructor creates it, and enqueue and replay both lock on it.
     */
    private Vector messages;
    /**
     * The two branch items made by createBranches.
     */
    public LevelMenu[] branches;
    public LevelMenu currentLevel;
    /**
     * When false, adjustX ignores the glyph x offsets; for a branch item, it decides whether
     * drawBranches draws it.
     */
    public boolean wrapping;
    public String title;
    public int scrollX;

    /**
     * Each send method queues an Object[] whose first element is a type code; replay's switch maps
     * the same code back to the listener method of the same name, so the codes here and in replay
     * must stay in step.
     */
    public void sendSetFocus(int n)
    {
        enqueue(new Object[] { new Integer(8), new Integer(n) });
    }

    public void sendSetTitle(int n)
    {
        enqueue(new Object[] { new Integer(10), new Integer(n) });
    }

    public void sendRemove(int n)
    {
        enqueue(new Object[] { new Integer(2), new Integer(n) });
    }

    public void sendClear(int n)
    {
        enqueue(new Object[] { new Integer(4), new Integer(n) });
    }

    public void sendSpan(int r, int v4)
    {
        enqueue(new Object[] { new Integer(7), new Integer(r), new Integer(v4) });
    }

    public void sendOffset(int x, int y)
    {
        enqueue(new Object[] { new Integer(6), new Integer(x), new Integer(y) });
    }

    public void sendChoices(int id, String[] choices)
    {
        enqueue(new Object[] { new Integer(9), new Integer(id), choices });
    }

    public void sendText(int id, String text)
    {
        enqueue(new Object[] { new Integer(5), new Integer(id), text });
    }

    public void sendTitled(int id, String name, String text)
    {
        enqueue(new Object[] { new Integer(11), new Integer(id), name, text });
    }

    public void sendNumbered(int id, String text, int value)
    {
        enqueue(new Object[] { new Integer(12), new Integer(id), text, new Integer(value) });
    }

    public void sendRecord(int id, int b, String text)
    {
        enqueue(new Object[] { new Integer(1), new Integer(id), new Integer(b), text });
    }

    public void sendItem(int id, int b, String text)
    {
        enqueue(new Object[] { new Integer(0), new Integer(id), new Integer(b), text });
    }

    public void sendEntry(int id, LevelMenu level, String text, int b)
    {
        enqueue(new Object[] { new Integer(3), new Integer(id), level, text, new Integer(b) });
    }

    public void sendCaption(String name)
    {
        enqueue(new Object[] { new Integer(13), name });
    }

    /**
     * Forwards every queued message to the listener, oldest first.
     */
    public void replay(GameListener listener)
    {
        // type starts at -1, so the first pass through the switch dispatches nothing and only
        // takes the oldest message off the queue.
        int type = -1;
        Object[] args = null;

        do
        {
            switch (type)
            {
                case 0:
                    listener.sendItem(((Integer)args[1]).intValue(), ((Integer)args[2]).intValue(), (String)args[3]);
                    break;
                case 1:
                    listener.sendRecord(((Integer)args[1]).intValue(), ((Integer)args[2]).intValue(), (String)args[3]);
                    break;
                case 2:
                    listener.sendRemove(((Integer)args[1]).intValue());
                    break;
                case 3:
                    listener.sendEntry(((Integer)args[1]).intValue(), (LevelMenu)args[2], (String)args[3], ((Integer)args[4]).intValue());
                    break;
                case 4:
                    listener.sendClear(((Integer)args[1]).intValue());
                    break;
                case 5:
                    listener.sendText(((Integer)args[1]).intValue(), (String)args[2]);
                    break;
                case 6:
                    listener.sendOffset(((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
                    break;
                case 7:
                    listener.sendSpan(((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
                    break;
                case 8:
                    listener.sendSetFocus(((Integer)args[1]).intValue());
                    break;
                case 9:
                    listener.sendChoices(((Integer)args[1]).intValue(), (String[])args[2]);
                    break;
                case 10:
                    listener.sendSetTitle(((Integer)args[1]).intValue());
                    break;
                case 11:
                    listener.sendTitled(((Integer)args[1]).intValue(), (String)args[2], (String)args[3]);
                    break;
                case 12:
                    listener.sendNumbered(((Integer)args[1]).intValue(), (String)args[2], ((Integer)args[3]).intValue());
                    break;
                case 13:
                    listener.sendCaption((String)args[1]);
                    break;
                default:
                    break;
            }

            // The listener call above runs outside this lock, so a listener may enqueue new
            // messages without blocking. The loop ends as soon as it finds the queue empty, so
            // messages added later wait for the next replay.
            synchronized (messages)
            {
                if (messages.size() > 0)
                {
                    args = (Object[])messages.elementAt(0);
                    messages.removeElementAt(0);
                    type = ((Integer)args[0]).intValue();
                }
                else
                {
                    type = -1;
                }
            }
        }
        while (type != -1);
    }

    /**
     * Used only by loadLevel for the shared instance; every field keeps its default.
     */
    private LevelMenu(boolean first, boolean second)
    {
    }

    /**
     * Empty overloads; createBranches uses the three-boolean form for branch items and then
     * allocates their counters and ids.
     */
    public LevelMenu(boolean first, boolean second, boolean third)
    {
    }

    public LevelMenu(boolean first, boolean second, boolean third, boolean fourth)
    {
    }

    public LevelMenu(boolean first)
    {
    }

    public LevelMenu(boolean first, boolean second, boolean third, boolean fourth, boolean fifth)
    {
    }

    /**
     * Builds a text view: nine slots, with slot 0 a ten-int state array. Its entries are 0 base
     * row, 1 kind, 2 current row, 3 and 4 label values, 5 width, 6 selection, 7 max row, 8 timeout
     * and 9 focus.
     */
    public LevelMenu(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth)
    {
        this(9);
        setSlot(0, new int[10]);
    }

    public LevelMenu(int slotCount)
    {
        slots = new Object[slotCount];
    }

    /**
     * Only this constructor creates the message queue, so the send methods and replay need an
     * instance built this way.
     */
    public LevelMenu()
    {
        messages = new Vector();
    }

    public LevelMenu(long seed)
    {
        // Mixes the seed with a constant and keeps the low 48 bits, the width of the generator
        // state; a seed of 0 starts the state at 0x5deece66d.
        this.seed = (seed ^ 0x5deece66dL) & 0xffffffffffffL;
    }

    public LevelMenu(GameScreen2 view)
    {
        this.view = view;
    }

    public LevelMenu(GameScreen2 view, boolean first, boolean second)
    {
        // With no records and wrapping on, glyph x offsets apply as soon as loadGlyphs fills the
        // sheet.
        records = null;
        wrapping = true;
        this.view = view;
    }

    public LevelMenu(GameScreen2 view, boolean first)
    {
        this(view, false, false);
    }

    /**
     * Binds this text renderer to the registered font that lists the given id.
     */
    public LevelMenu(int fontId, boolean first)
    {
        // The first registered entry whose id list contains fontId wins, so a font registered
        // later under the same id is not reached. If no entry matches, the exception message names
        // the id.
        this(1);
        int size = fontEntries.size();

        for (int i = 0; i < size; i++)
        {
            Object[] entry = (Object[])fontEntries.elementAt(i);
            int[] fontIds = (int[])entry[3];

            for (int k = 0; k < fontIds.length; k++)
            {
                if (fontIds[k] == fontId)
                {
                    setSlot(0, entry);
                    return;
                }
            }
        }

        throw new IllegalArgumentException(new StringBuffer().append("No overloaded graphical font found with id = ")
                .append(fontId).toString());
    }

    /**
     * scrollX 1 marks a level whose cursor loadLevel multiplies by 10000; isCentered tests for 2.
     */
    public boolean isFixed()
    {
        return scrollX == 1;
    }

    public boolean isCentered()
    {
        return scrollX == 2;
    }

    /**
     * Reads state[5] set by setWidthValue, not the scrollX field.
     */
    public int getScrollX()
    {
        return getState()[5];
    }

    /**
     * Sums the line counts of the first upTo tables, which is the flat index of table upTo's first
     * line; for tables of 3, 2 and 4 lines, countGlyphs(2) is 5.
     */
    private int countGlyphs(int upTo)
    {
        char[][][] arr = getGlyphTable();
        int total = 0;

        for (int i = 0; i < upTo; i++)
        {
            total += arr[i].length;
        }

        return total;
    }

    /**
     * Sizes the per-row arrays for n rows and must run before rows are stored or navigated; level
     * counts start at -1 to mark them unset.
     */
    public void initArrays(int n)
    {
        setSlot(1, new char[n][0][0]);
        setSlot(2, new int[n]);
        int[] arr = new int[n];

        for (int i = 0; i < n; i++)
        {
            arr[i] = -1;
        }

        setSlot(3, arr);
    }

    public void resetRows()
    {
        int[] state = getState();
        state[2] = 0;
        state[7] = 0;
    }

    /**
     * Outside kind 2 it moves the current row back one, wrapping from 0 to the last row, and
     * stores that row's first flat line in state[7]. With 3 rows of 2, 2 and 1 lines at row 0, the
     * row becomes 2 and state[7] becomes 4. In kind 2 only state[7] changes, to max(0, current row
     * - 1).
     */
    public void nextRow()
    {
        char[][][] glyphs = getGlyphTable();
        int[] state = getState();
        int firstRow = state[2];

        int result;

        if (state[1] != 2)
        {
            if (firstRow - 1 < 0)
            {
                firstRow = glyphs.length;
            }

            state[2] = firstRow - 1;
            result = countGlyphs(state[2]);
        }
        else
        {
            result = Math.max(0, firstRow - 1);
        }

        state[7] = result;
    }

    /**
     * Outside kind 2 it moves the current row forward, wrapping from the last row to 0, and
     * recomputes state[7]. From row 2 of 3 it goes to row 0 with state[7] = 0. Kind 2 sets
     * state[7] to current row + 1, capped at total lines - 1.
     */
    public void prevRow()
    {
        char[][][] glyphs = getGlyphTable();
        int[] state = getState();
        int firstRow = state[2];

        int result;

        if (state[1] != 2)
        {
            int i = firstRow + 1;

            if (i < glyphs.length)
            {
                state[2] = i;
            }
            else
            {
                state[2] = 0;
            }

            result = countGlyphs(state[2]);
        }
        else
        {
            result = Math.min(getTotalWidth() - 1, firstRow + 1);
        }

        state[7] = result;
    }

    /**
     * In kind 2 state[7] keeps its old value; the other kinds resync it to the new row's first
     * line.
     */
    public void setCurrentRow(int value)
    {
        int[] state = getState();
        state[2] = value;

        if (state[1] != 2)
        {
            state[7] = countGlyphs(state[2]);
        }
    }

    public void setWidthValue(int n)
    {
        getState()[5] = n;
    }
    public void setBase(int n) { getState()[0] = n; }
    public void setKind(int n) { getState()[1] = n; }
    public void setSelection(int n) { getState()[6] = n; }
    public void setFocusIndex(int n) { getState()[9] = n; }

    /**
     * Matches the check in drawChars, which hands characters above Tuning.baseValue to this screen
     * only while baseValue is not -1.
     */
    public static void setScreen(GameScreen value)
    {
        if (Tuning.baseValue != -1)
        {
            softkeyScreen = value;
        }
    }

    /**
     * Frees one table's strings; loadCharTable can load it again.
     */
    public static void clearGlyphs(int index)
    {
        boolean flag = charTable != null && charTable[index] != null;

        if (flag)
        {
            charTable[index] = null;
        }
    }

    /**
     * Baseline from the font metrics; drawChars uses it for the baseline anchor, the underline and
     * the strike line.
     */
    private int getBaseY()
    {
        return ((int[])((Object[])slots[0])[0])[1];
    }

    public int getFontHeight()
    {
        return ((int[])((Object[])slots[0])[0])[0];
    }

    /**
     * Total number of lines across all tables, that is, countGlyphs over every table.
     */
    public int getTotalWidth()
    {
        return countGlyphs(getGlyphTable().length);
    }
    public int getRow() { return getState()[0]; }
    public int getFirstRow() { return getState()[1]; }
    public int getCurrentRow() { return getState()[2]; }
    /**
     * The entry count that setLevelLines stored for the current row.
     */
    public int currentCount() { return ((int[])slot(2))[getCurrentRow()]; }
    public int getMaxRow() { return getState()[7]; }
    public int getPendingCount() { return getState()[6]; }
    /**
     * A branch item's value for its present position; getOtherCounter gives the value it would
     * hold after toggle.
     */
    public int currentCounter() { return counters[state]; }
    public int getOtherCounter() { return counters[(state + 1) % 2]; }

    public char[] getLeftLabel() { return (char[])slot(5); }
    public char[] getRightLabel() { return (char[])slot(4); }
    public char[][] getLines() { return (char[][])slot(6); }

    public int getEndX() { return delay + extraCount; }
    public int bottom() { return state + extraCount; }
    public void setDelay(int n) { delay = n; }
    public void setTimeout(int n) { getState()[8] = n; }

    /**
     * The label array is kept by reference; labelValue later finds it by identity.
     */
    public void setLabel(char[] label, int n)
    {
        getState()[3] = n;
        setSlot(4, label);
    }

    public void setLabelAlt(char[] label, int n)
    {
        getState()[4] = n;
        setSlot(5, label);
    }

    /**
     * Returns the value stored with the given label, or -3 if it is neither label.
     */
    public int labelValue(char[] label)
    {
        int[] state = getState();
        Object right = slot(4);
        Object left = slot(5);
        int index;

        // Compares references, not contents, so an equal copy of a label yields -3.
        if (right != label)
        {
            if (left != label)
            {
                return -3;
            }

            index = 4;
        }
        else
        {
            index = 3;
        }

        return state[index];
    }

    /**
     * sendObject and sendSummaries share slot 7; the later call replaces the earlier value.
     */
    public void sendObject(Object value)
    {
        setSlot(7, value);
    }

    public void sendSummaries(char[][] summaries)
    {
        setSlot(7, summaries);
    }

    public void sendLines(char[][] lines)
    {
        setSlot(6, lines);
    }

    public void setSlot(int index, Object value) { slots[index] = value; }

    public boolean hasDelay() { return delay > 0; }
    public void setBranchCount(int index, int value) { branches[index - 1].count = value; }
    public int branchCount(int index) { return branches[index - 1].count; }
    public boolean isSeparator(int index) { return false; }

    /**
     * Keeps the low 11 bits of state[1].
     */
    public int getMaskedRow() { return getState()[1] & 2047; }

    /**
     * Checks only the first two branches, the number createBranches makes.
     */
    public boolean hasBranchCount(int value)
    {
        for (int i = 0; i < 2; i++)
        {
            if (value == branches[i].count)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores a row's lines and entry count; index must be below the size given to initArrays.
     */
    public void setLevelLines(int index, char[][] lines, int levelEntries)
    {
        getGlyphTable()[index] = lines;
        ((int[])slot(2))[index] = levelEntries;
    }

    public void setLevelValue(int index, int value)
    {
        getLevelCounts()[index] = value;
    }

    public int[] getState() { return (int[])slot(0); }
    public int[] getLevelCounts() { return (int[])slot(3); }

    public LevelMenu(String title)
    {
        this.title = title;
        cursor = 100;
    }

    public char[][][] getGlyphTable() { return (char[][][])slot(1); }
    public char[][] getSummaries() { return (char[][])slot(7); }

    /**
     * Sets up a branch item. ids and counters must already exist (createBranches allocates them).
     * state restarts at 0 so ids[0] and counters[0] apply first, count becomes -1, and the unused
     * argument is ignored.
     */
    public void configure(int delay, int extraCount, boolean wrapping, int unused, int selected, int id0, int id1, int row, int count1, int count2)
    {
        this.wrapping = wrapping;
        this.delay = delay;
        this.extraCount = extraCount;
        state = 0;
        ids[0] = id0;
        ids[1] = id1;
        this.selected = selected;
        this.row = row;
        counters[0] = count1;
        counters[1] = count2;
        count = -1;
    }

    /**
     * Midpoint of the laid-out area. For a 176-pixel screen, layout gives scrollX 0, cursor 24 and
     * selected 128, so centerX is 24 + 64 = 88, the screen's middle.
     */
    public int centerX() { return scrollX + cursor + (selected >> 1); }

    /**
     * Vertical midpoint, using state as the top and extraCount as the height.
     */
    public int centerY() { return state + (extraCount >> 1); }

    /**
     * When flipped, the glyph is mirrored around x, so its right edge lands where its left edge
     * would be. With glyphX 3, glyphW 10 and x 50, the unflipped result is 53 and the flipped one
     * is 37.
     */
    private int adjustX(int x, int glyphIndex, boolean flipped)
    {
        if (wrapping)
        {
            return flipped ? x - glyphX[glyphIndex] - glyphW[glyphIndex] : x + glyphX[glyphIndex];
        }
        else
        {
            return x;
        }
    }

    private int offsetY(int baseY, int glyphIndex) { return baseY + glyphY[glyphIndex]; }

    /**
     * Number of loaded languages, or 1 before loadLangs fills the names.
     */
    public static int glyphCount() { return languageNames != null ? languageNames.length : 1; }

    /**
     * Plain glyphs are indices below count. Indices from count up to count + extraCount - 1 are
     * records, whose parts are all drawn from the same pen position so their own offsets place
     * them.
     */
    public void drawRow(Graphics graphics, int index, int x, int y, boolean flipped)
    {
        if (index >= 0 && index < count)
        {
            drawGlyph(graphics, index, x, y, flipped);
        }
        else if (index < count + extraCount)
        {
            for (int i = 0; i < records[index - count].length; i++)
            {
                drawGlyph(graphics, records[index - count][i], x, y, flipped);
            }
        }
    }

    /**
     * Draws a single glyph; separator glyphs are repeated to fill their span.
     */
    private void drawGlyph(Graphics graphics, int index, int x, int y, boolean flipped)
    {
        // Record parts are signed bytes, so a negative part is skipped here instead of indexing
        // the arrays.
        if (index >= 0)
        {
            short sx = srcX[index];
            short sy = srcY[index];
            short w = glyphW[index];
            short h = glyphH[index];
            // A plain index gets only its own x and y offsets, flipped when asked.
            int drawX = minPos(x, index, flipped);
            int drawY = minOffset(y, index);

            if (isSeparator(index - 1))
            {
                drawX = 0 - widthOf(index);
            }

            font.drawRegion(graphics, sx, sy, w, h, drawX, drawY);

            if (isSeparator(index))
            {
                int span = widthOf(index - 1) << 1;
                int step = widthOf(index);
                boolean more = 0 - span > step;

                while (more)
                {
                    drawX += step;
                    font.drawRegion(graphics, sx, sy, w, h, drawX, drawY);
                    more = drawX <= 0 - (span >> 1);
                }
            }
        }
    }

    /**
     * A plain glyph gives its width; a record gives the span from its leftmost part to its
     * furthest right edge. minX starts at selected and maxX at 0. With selected 16 and parts at x
     * 2 (width 5) and x 6 (width 4), minX is 2, maxX is 10 and the width is 8.
     */
    public int widthOf(int index)
    {
        int val = 0;

        if (index >= 0 && index < count)
        {
            val = glyphW[index];
        }
        else if (index < count + extraCount)
        {
            int minX = selected;
            int maxX = 0;

            for (int i = 0; i < records[index - count].length; i++)
            {
                int x1 = glyphX[records[index - count][i]];

                if (x1 < minX)
                {
                    minX = x1;
                }

                int x2 = x1 + glyphW[records[index - count][i]];

                if (x2 > maxX)
                {
                    maxX = x2;
                }
            }

            val = maxX - minX;
        }

        return val;
    }

    /**
     * Vertical counterpart of widthOf: minY starts at row, read from the glyph file, and the
     * result runs from the highest part's top to the lowest part's bottom.
     */
    public int heightOf(int index)
    {
        int result = 0;

        if (index >= 0 && index < count)
        {
            result = glyphH[index];
        }
        else if (index < count + extraCount)
        {
            int maxY = 0;
            int minY = row;

            for (int i = 0; i < records[index - count].length; i++)
            {
                int y1 = glyphY[records[index - count][i]];

                if (y1 < minY)
                {
                    minY = y1;
                }

                int y2 = y1 + glyphH[records[index - count][i]];

                if (y2 > maxY)
                {
                    maxY = y2;
                }
            }

            result = maxY - minY;
        }

        return result;
    }

    /**
     * Needs createBranches first. Each enabled item draws, from the branch sheet in parent, the
     * glyph chosen by its current state, at the view origin shifted by its delay (x) and
     * extraCount (y).
     */
    public void drawBranches(Graphics graphics)
    {
        int originX = view.viewOffsetX();
        int originY = view.getOffsetY();

        for (int i = 0; i < branches.length; i++)
        {
            if (branches[i].wrapping)
            {
                LevelMenu source = parent;
                LevelMenu branch = branches[i];
                source.drawRow(graphics, branch.ids[branch.state], originX + branches[i].delay, originY + branches[i].extraCount, false);
            }
        }
    }

    public void drawSelected(Graphics graphics, int x, int y)
    {
        if (selected >= 0)
        {
            // row is -1 right after a selection; writing 0 back shows frame 0 and means the next
            // advanceFrame moves on to frame 1.
            if (row < 0)
            {
                row = 0;
            }

            int frame = row >= 0 ? row : 0;
            int glyph = currentAnimation().counters[frame];

            if (glyph >= 0)
            {
                parent.drawRow(graphics, glyph, x, y, false);
            }
        }
    }

    /**
     * For a record, returns the leftmost adjusted x among its parts, starting from the first part;
     * indices past all records give 0.
     */
    public int minPos(int top, int glyphIndex, boolean flipped)
    {
        int result;

        if (glyphIndex >= 0 && glyphIndex < count)
        {
            result = adjustX(top, glyphIndex, flipped);
        }
        else if (glyphIndex < count + extraCount)
        {
            int minX = adjustX(top, records[glyphIndex - count][0], flipped);

            for (int i = 1; i < records[glyphIndex - count].length; i++)
            {
                int x = adjustX(top, records[glyphIndex - count][i], flipped);

                if (minX > x)
                {
                    minX = x;
                }
            }

            result = minX;
        }
        else
        {
            result = 0;
        }

        return result;
    }

    /**
     * Same as minPos on the vertical axis: the topmost part of a record, or 0 past all records.
     */
    public int minOffset(int top, int glyphIndex)
    {
        int result;

        if (glyphIndex >= 0 && glyphIndex < count)
        {
            result = offsetY(top, glyphIndex);
        }
        else if (glyphIndex < count + extraCount)
        {
            int minY = offsetY(top, records[glyphIndex - count][0]);

            for (int i = 1; i < records[glyphIndex - count].length; i++)
            {
                int y = offsetY(top, records[glyphIndex - count][i]);

                if (minY > y)
                {
                    minY = y;
                }
            }

            result = minY;
        }
        else
        {
            result = 0;
        }

        return result;
    }

    /**
     * branch is 1-based and applies only to items of type 2 whose counter matches the direction.
     * The result is 0 when the rule does not apply and -1 when the move is refused. It is 1 after
     * toggling, which a forward move gets only if the checked slot is open, while a reverse move
     * is allowed unless blocked. A forward move with checkOpen false returns -1.
     */
    public int tryMove(int counter, int branch, boolean reverse, boolean checkOpen, boolean blocked)
    {
        branch--;

        if (branch >= 0 && branch < branches.length && branches[branch].selected == 2 && (counter == branches[branch].currentCounter() && !reverse || reverse && counter == branches[branch].getOtherCounter()))
        {
            boolean open = false;

            if (checkOpen)
            {
                open = view.bubbles.blocked[view.bubbles.nextSlot(counter)];
            }

            if (!open && !reverse || blocked)
            {
                return -1;
            }

            branches[branch].toggle();
            return 1;
        }

        return 0;
    }

    /**
     * Type 1 items match the opposite counters to tryMove. A forward move toggles at once; a
     * reverse move toggles only when blocked is set for counter's level, and otherwise returns -1.
     */
    public int tryMoveAlt(int counter, int branch, boolean reverse)
    {
        branch--;

        if (branch >= 0 && branch < branches.length && branches[branch].selected == 1 && (counter == branches[branch].getOtherCounter() && !reverse || reverse && counter == branches[branch].currentCounter()))
        {
            if (view.bubbles.blocked[view.bubbles.getLevel(counter)] || !reverse)
            {
                branches[branch].toggle();
                return 1;
            }

            return -1;
        }

        return 0;
    }

    /**
     * Flips between 0 and 1, which selects the entry of ids and counters in use.
     */
    public void toggle()
    {
        state++;
        state %= 2;
    }

    /**
     * Reads a short giving twice the language count, then a name string and a code string for each
     * language. Failures are swallowed, and whatever was read before the failure stays in place.
     */
    public static void loadLangs()
    {
        int start = 0;

        try
        {
            DataInputStream in = openStream("/langs.utf8");

            try
            {
                short total = in.readShort();
                // Example: a total of 6 gives 3 names and 6 code characters.
                languageNames = new char[total / 2][];
                languageCodes = new char[total];

                for (int i = 0; i < languageNames.length; i++)
                {
                    languageNames[i] = in.readUTF().toCharArray();
                    char[] code = in.readUTF().toCharArray();
                    // Keeps the first two characters of the code in the pair slot for language i.
                    System.arraycopy(code, start, languageCodes, i * 2, 2);
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Wraps text to the given width, breaking at spaces, soft hyphens and
     * zero-width break marks, or inside a word when nothing else fits.
     */
    public static char[][] splitLines(LevelMenu measurer, char[] text, int maxWidth)
    {
        // breakPos and breakLength remember the last space where the line still fitted; 0 means no
        // such space yet.
        int breakLength = 0;
        int lineStart = 0;
        int length = text.length;
        StringBuffer buffer = new StringBuffer();
        Vector lines = new Vector();
        int breakPos = 0;

        // Empty text gives exactly one empty line.
        if (length == 0)
        {
            lines.addElement(text);
        }
        else
        {
            for (int pos = 0; pos < length; pos++)
            {
                char ch = text[pos];
                boolean flush = false;

                // Newline and the break characters 130, 173 and 8203 are not copied into the line;
                // a soft hyphen only shows up as the '-' added when the line breaks there.
                switch (ch)
                {
                    case 10:
                    case 130:
                    case 173:
                    case 8203:
                        break;

                    default:
                        buffer.append(ch);
                }

                // Width is tested only at a space, a newline or the last character, so whole words
                // are measured at once.
                if (ch == 32 || pos == length - 1 || ch == 10)
                {
                    int lineLength = buffer.length();

                    // The buffer ends with this space, which must not count toward the width.
                    if (ch == 32)
                    {
                        --lineLength;
                    }

                    char[] line = new char[lineLength];

                    if (lineLength != 0)
                    {
                        buffer.getChars(0, lineLength, line, 0);
                    }

                    if (measurer.measureChars(line, 0, lineLength) > maxWidth)
                    {
                        // No earlier space fitted, so the search looks inside the current word for
                        // a break mark.
                        if (breakPos == 0)
                        {
                            boolean found = false;
                            int skipped = 0;

                            // Walks back from pos; skipped counts the characters after the mark
                            // that will move to the next line.
                            for (int back = pos; back >= lineStart; back--)
                            {
                                if (text[back] != 130 && text[back] != 8203 && text[back] != 173)
                                {
                                    ++skipped;
                                }
                                else
                                {
                                    boolean hyphen = text[back] == 173;
                                    int limit;

                                    // A soft-hyphen break must leave room for the '-' appended to
                                    // the line.
                                    if (hyphen)
                                    {
                                        char[] dash = { '-' };
                                        limit = maxWidth - measurer.measureChars(dash, 0, dash.length);
                                    }
                                    else
                                    {
                                        limit = maxWidth;
                                    }

                                    if (measurer.measureChars(line, 0, buffer.length() - skipped) <= limit)
                                    {
                                        buffer.setLength(buffer.length() - skipped);

                                        if (hyphen)
                                        {
                                            buffer.append('-');
                                        }

                                        // The next iteration resumes just after the mark, so the
                                        // rest of the word starts the next line.
                                        pos = back;
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            // With no usable mark, the word is cut where its prefix first grows
                            // too wide. If four characters fit, cut 5 overflows, four are kept and
                            // pos becomes lineStart + 3. Because cut starts at 2, at least one
                            // character stays on the line even when it is wider than maxWidth.
                            if (!found)
                            {
                                for (int cut = 2; cut <= buffer.length(); ++cut)
                                {
                                    if (measurer.measureChars(line, 0, cut) > maxWidth)
                                    {
                                        pos = lineStart + (cut - 1) - 1;
                                        buffer.setLength(cut - 1);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Returns to the last space that fitted and rescans from there. At one
                            // unit per character and width 5, "aa bb cc" records the break at pos
                            // 5 with length 5, so the first line is "aa bb" and the next one
                            // begins at "cc".
                            buffer.setLength(breakLength);
                            pos = breakPos;
                        }

                        flush = true;
                    }
                    else if (pos != length - 1 && ch != 10)
                    {
                        // Remembers this space with the length before it, since the buffer's last
                        // character is the space itself.
                        breakLength = buffer.length() - 1;
                        breakPos = pos;
                    }
                    else
                    {
                        flush = true;
                    }
                }

                if (flush)
                {
                    int lineLength = buffer.length();
                    char[] line = new char[lineLength];

                    if (lineLength != 0)
                    {
                        buffer.getChars(0, lineLength, line, 0);
                    }

                    // The next line starts right after the position where this one was cut.
                    lineStart = pos + 1;
                    buffer = new StringBuffer();
                    breakLength = 0;
                    breakPos = 0;
                    lines.addElement(line);
                }
            }
        }

        int size = lines.size();
        char[][] result = new char[size][];

        for (int i = 0; i < size; i++)
        {
            result[i] = (char[])lines.elementAt(i);
        }

        return result;
    }

    /**
     * Sets up an animator over parentLevel's animations. The -1 values mean no animation, no frame
     * yet and no follow-up, and seed -1 lets the first advanceFrame step at once.
     */
    public LevelMenu(LevelMenu parentLevel)
    {
        parent = parentLevel;
        selected = -1;
        row = -1;
        count = -1;
        extraCount = -1;
        seed = -1;
    }

    /**
     * Searches the parent's animations by title. Choosing the animation already running keeps its
     * frame. A different one resets the frame to -1, drops any queued follow-up and resets the
     * frame timer.
     */
    public boolean selectByName(String name)
    {
        int index = -1;
        LevelMenu source = parent;

        if (source.animations != null)
        {
            int i = 0;
            int total = source.animations.length;

            while (i < total)
            {
                if (source.animations[i].title.equals(name))
                {
                    index = i;
                    break;
                }

                ++i;
            }
        }

        if (index >= 0)
        {
            if (index != selected)
            {
                selected = index;
                row = -1;
                extraCount = -1;
                seed = -1;
                LevelMenu level = currentAnimation();

                if (level != null && 0 == 0)
                {
                    // An animation's cursor holds the frame delay that load read for it.
                    delay = level.cursor;
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Steps the running animation by one frame. Returns true when the animation
     * finished in mode 0 (switch to animation {@code count}) or mode 2 (hold).
     */
    public boolean advanceFrame(boolean force)
    {
        if (selected >= 0)
        {
            LevelMenu animation = parent.animationAt(selected);
            int mode = animation.state;
            int length = animation.counters.length;

            // Unforced steps do nothing in mode 4, before the scheduled time, or when delay is
            // below 1. A forced step skips these checks and does not reschedule.
            if (!force)
            {
                if (mode == 4)
                {
                    return false;
                }

                long currentTime = System.currentTimeMillis();

                if (currentTime < seed || delay < 1)
                {
                    return false;
                }

                // Schedules the following frame delay milliseconds from now.
                seed = currentTime + delay;
            }

            int next;

            if (0 == 0)
            {
                next = row + 1;
            }
            else
            {
                next = row - 1;
            }

            row = next;
            boolean ended = row >= length;
            int restart;

            if (0 == 0 && ended)
            {
                // A queued follow-up animation wins over the mode: it starts at frame 0 and the
                // call returns false.
                if (extraCount != -1)
                {
                    selected = extraCount;
                    row = 0;
                    extraCount = -1;
                    return false;
                }

                // Mode 0 hands over to the animation index in this animator's count and reports
                // the end.
                if (mode == 0)
                {
                    selected = count;
                    row = 0;
                    return true;
                }

                if (mode != 1)
                {
                    // Mode 2 stays on the last frame and reports the end. Modes other than 0, 1
                    // and 2 leave row past the last frame.
                    if (mode == 2)
                    {
                        row--;
                        return true;
                    }

                    return false;
                }

                // Mode 1 loops: with 3 frames, row goes from 2 to 3, is caught as ended and
                // restarts at 0.
                restart = 0;
            }
            else
            {
                // A step that stays inside the animation returns false.
                if (0 == 0 || row > 0)
                {
                    return false;
                }

                restart = length - 1;
            }

            row = restart;
            return false;
        }

        return false;
    }

    public static void loadCharTable(int table, String name)
    {
        if (languageCodes != null)
        {
            // Inserts the two-character language code before the last '.' of the name, so
            // "/strings.bin" with code "ab" opens "/stringsab.bin".
            char[] suffix = getCharPair(fontOverride == -1 ? 0 : fontOverride);
            name = (new StringBuffer(name)).insert(name.lastIndexOf(46), suffix).toString();
        }

        char[][] lines = null;

        try
        {
            DataInputStream in = openStream(name);

            try
            {
                // The header is a table count followed by one entry count per table, summed into
                // charOffsets. Counts 4 and 3 give offsets 0, 4 and 7, so table 1 holds global
                // entries 4 to 6.
                int tables = in.readUnsignedByte();
                charOffsets = new int[tables + 1];
                int offset = 0;

                for (int i = 0; i < tables; i++)
                {
                    offset += in.readShort();
                    charOffsets[i + 1] = offset;
                }

                int first = charOffsets[table];
                int last = charOffsets[table + 1];
                lines = new char[last - first][];
                int filled = 0;

                // Strings are read in order up to the end of the wanted table, and only those from
                // its first entry on are kept; later tables are not read.
                for (int i = 0; i < last; i++)
                {
                    String text = in.readUTF();

                    if (text == null)
                    {
                        break;
                    }

                    if (i >= first)
                    {
                        lines[filled] = text.toCharArray();
                        filled++;
                    }
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
        }

        // The table array is created on the first load and sized to the table count of that file.
        if (charTable == null)
        {
            charTable = new char[charOffsets != null ? charOffsets.length - 1 : 0][][];
        }

        charTable[table] = lines;
    }

    /**
     * Looks up a text by id: the high 16 bits select the table, the low 16 bits the entry.
     */
    public static char[] lookupText(int id)
    {
        // The high 16 bits choose the table, and the low 16 bits give a global entry index that is
        // made table-local with charOffsets. With offsets 0, 4 and 7, id 0x00010005 gives table 1
        // and local entry 1. Negative ids return null.
        if (id >= 0)
        {
            int table = id >>> 16;
            int index = (id & 0xffff) - charOffsets[table];
            char[][] lines = charTable[table];

            if (index >= 0 && index < lines.length)
            {
                return lines[index];
            }
        }

        return null;
    }

    public static char[] getCharPair(int index)
    {
        // Returns null until loadLangs has filled the codes.
        return languageCodes != null ? new char[] {languageCodes[index * 2], languageCodes[index * 2 + 1]} : null;
    }

    public static char[] glyphOf(int ms)
    {
        return languageNames[ms];
    }

    /**
     * Adds the pause length to the reference time so elapsed leaves the pause out. Started at
     * 1000, paused at 3000 and resumed at 5000, the reference becomes 3000, so elapsed at 6000 is
     * 3000.
     */
    public static void resumeTimer(int timer)
    {
        if (startTimes != null && startTimes[timer] != 0)
        {
            long span = now() - startTimes[timer];
            timers[timer] += span;
            startTimes[timer] = 0;
        }
    }

    public static void pauseTimer(int timer)
    {
        // Pausing an already paused timer keeps the first pause time; before initTimers both calls
        // do nothing.
        if (startTimes != null && startTimes[timer] == 0L)
        {
            startTimes[timer] = now();
        }
    }

    public static long elapsed(int timer)
    {
        // While paused, elapsed is frozen at the pause moment. In the resumeTimer example it reads
        // 2000 throughout the pause.
        return startTimes[timer] == 0 ? now() - timers[timer] : startTimes[timer] - timers[timer];
    }

    private static long now()
    {
        // A frozenTime other than -1 replaces the system clock for every timer.
        long time = AppContext.getInstance().frozenTime;

        if (time == -1)
        {
            time = System.currentTimeMillis();
        }

        return time;
    }

    public static void initTimers(int size)
    {
        timers = new long[size];
        startTimes = new long[size];
    }

    public static void markStart(int timer)
    {
        // Restarts the timer from now in the running state.
        timers[timer] = now();
        startTimes[timer] = 0;
    }

    /**
     * Moves every reference time by shift. A paused timer's pause start also moves, but one that
     * paused after pausedAt is set to pausedAt + shift instead. With pausedAt 4000 and shift 1000,
     * a pause start of 3000 becomes 4000 and one of 5000 becomes 5000.
     */
    public static void shiftTimers(long pausedAt, long shift)
    {
        if (timers != null)
        {
            for (int i = 0; i < timers.length; i++)
            {
                timers[i] += shift;

                if (startTimes[i] != 0)
                {
                    startTimes[i] = pausedAt >= startTimes[i] ? startTimes[i] + shift : pausedAt + shift;
                }
            }
        }
    }

    private void enqueue(Object value)
    {
        // Same lock as replay, so producers and the draining thread do not interleave on the
        // vector.
        synchronized (messages)
        {
            messages.addElement(value);
        }
    }

    public static boolean checkName(String name)
    {
        name.length();
        return false;
    }

    public Object slot(int ms) { return slots[ms]; }

    private LevelMenu currentAnimation() { return selected >= 0 ? parent.animationAt(selected) : null; }
    /**
     * Returns null when no animations are loaded or the index is negative.
     */
    public LevelMenu animationAt(int index) { return animations != null && index >= 0 ? animations[index] : null; }
    /**
     * row = 32 has only bit 5 set, so hasFlag(0) is true and hasFlag(1) through hasFlag(5) are
     * false.
     */
    public boolean hasFlag(int index) { return (row >> bitShifts[index] & 1) != 1 ? false : true; }

    public LevelMenu loadLevel(int levelIndex)
    {
        // The cached level is returned without reading files when the same index is asked for
        // again.
        if (currentLevel == null || row != levelIndex)
        {
            row = levelIndex;

            try
            {
                InputStream flowStream = "/levelflow.dat".getClass().getResourceAsStream("/levelflow.dat");
                DataInputStream flow = new DataInputStream(flowStream);

                try
                {
                    // After two header bytes, it skips the first header byte's value plus 4 bytes
                    // per earlier level, then reads that level's four bytes. With a first byte of
                    // 3, level 2 skips 3 + 8 = 11 bytes.
                    int skip = 1 * flow.readByte() + 4 * levelIndex;
                    flow.readByte();

                    for (int i = 0; i < skip; i++)
                    {
                        flow.read();
                    }

                    int pack = flow.read();
                    int levelScroll = flow.read();
                    int levelSelected = flow.read();
                    int levelDelay = flow.read();

                    try
                    {
                        InputStream packStream = "/levelpacks.dat".getClass().getResourceAsStream("/levelpacks.dat");
                        DataInputStream packs = new DataInputStream(packStream);

                        try
                        {
                            for (int i = 0; i < pack; i++)
                            {
                                packs.readShort();
                            }

                            packs.readByte();
                            // The two skips total 2*pack + 1 + 5*pack bytes, which is one header
                            // byte followed by one 7-byte record per earlier pack. The 7-byte
                            // record read here is four bytes, one skipped byte and a short.
                            int packSkip = 5 * pack;

                            for (int i = 0; i < packSkip; i++)
                            {
                                packs.read();
                            }

                            int packState = packs.read();
                            int packCursor = packs.read();
                            int packExtra = packs.read();
                            int packCount = packs.read();
                            packs.read();
                            short packRow = packs.readShort();

                            // All levels share this object, so a reference returned earlier sees
                            // the new values.
                            if (instance == null)
                            {
                                instance = new LevelMenu(false, false);
                            }

                            LevelMenu level = instance;
                            level.selected = levelSelected;
                            level.scrollX = levelScroll;
                            level.cursor = packCursor;

                            // Fixed levels scale the cursor by 10000 and subtract one; a cursor
                            // byte of 3 becomes 29999.
                            if (level.isFixed())
                            {
                                level.cursor *= 10000;
                                level.cursor--;
                                level.cursor += 0;
                            }

                            level.state = packState;
                            level.extraCount = packExtra;
                            level.count = packCount;
                            level.row = packRow;
                            level.delay = levelDelay;
                            // currentLevel is set only after both files are read; read errors are
                            // swallowed.
                            currentLevel = instance;
                        }
                        finally
                        {
                            packStream.close();
                            System.gc();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                finally
                {
                    flowStream.close();
                    System.gc();
                }
            }
            catch (Exception e)
            {
            }
        }

        return currentLevel;
    }

    /**
     * Registers a bitmap font made of {@code name}.png and {@code name}.font.
     * The entry holds: [0] metrics {height, baseline, spacing, space width},
     * [1] characters, [2] glyph offsets, [3] font ids, [4] image, [5] row padding.
     */
    public static void registerFont(int[] fontIds, String name)
    {
        if (fontEntries == null)
        {
            fontEntries = new Vector();
        }

        String fontName = (new StringBuffer()).append(name).append(".font").toString();
        String imageName = (new StringBuffer()).append(name).append(".png").toString();
        System.gc();
        Object[] entry = null;
        EntityList image = new EntityList(imageName);

        try
        {
            DataInputStream in = openStream(fontName);
            short[] rowPadding;
            int lineHeight;
            int baseline;
            byte spacing;
            int spaceWidth;
            String chars;
            short[] offsets;

            try
            {
                in.readUnsignedByte();
                lineHeight = in.readUnsignedByte();
                baseline = in.readUnsignedByte();
                spaceWidth = in.readUnsignedByte();
                spacing = in.readByte();
                chars = in.readUTF();
                offsets = new short[chars.length() + 1];
                // One padding value per row of glyphs; rowEnd marks where the current row of the
                // image strip ends.
                rowPadding = new short[image.getWidth() / lineHeight];
                int rowEnd = image.getHeight();

                for (int i = 1; i < offsets.length; i++)
                {
                    offsets[i] = (short)(in.readUnsignedByte() + offsets[i - 1]);

                    // a glyph that would cross the end of an image row starts on the next row
                    if (offsets[i] > rowEnd)
                    {
                        // Both offsets move by the gap, so the previous glyph starts the next row
                        // and the glyph before it seems to end at the row boundary; drawChars
                        // subtracts the stored pad to restore that glyph's width. For example,
                        // with rowEnd 100 and a start at 95 whose width is 8, the pad is 5 and the
                        // glyph spans 100 to 108.
                        short pad = (short)(rowEnd - offsets[i - 1]);
                        rowPadding[(rowEnd - 1) / image.getHeight()] = pad;
                        rowEnd += image.getHeight();
                        offsets[i] += pad;
                        offsets[i - 1] += pad;
                    }
                }
            }
            finally
            {
                in.close();
            }

            entry = new Object[6];
            entry[5] = rowPadding;
            // Metrics order must match drawChars: height, baseline, spacing, space width.
            entry[0] = new int[] { lineHeight, baseline, spacing, spaceWidth };
            entry[1] = chars;
            entry[2] = offsets;
            entry[4] = image;
        }
        catch (Exception e)
        {
        }

        // The ids are attached last, and the entry is registered for the font-id constructor to
        // find.
        entry[3] = fontIds;
        fontEntries.addElement(entry);
    }

    public static byte[] readAll(String name)
    {
        byte[] data = null;

        try
        {
            InputStream in = openStream(name);

            try
            {
                // Reads into 1 KB chunks. Each full chunk is set aside before the next read, and
                // the loop stops when read returns 0 or -1.
                int filled = 0;
                int read = 0;
                Vector chunks = new Vector();
                byte[] chunk = new byte[1024];

                do
                {
                    filled += read;

                    if (filled == 1024)
                    {
                        chunks.addElement(chunk);
                        chunk = new byte[1024];
                        filled = 0;
                    }

                    read = in.read(chunk, filled, 1024 - filled);
                }
                while (read > 0);

                int size = chunks.size();
                // 2500 bytes give two full chunks and 452 bytes in the last one; 2048 bytes give
                // two chunks and nothing left over.
                byte[] result = new byte[size * 1024 + filled];

                for (int i = 0; i < size; i++)
                {
                    System.arraycopy((byte[])chunks.elementAt(i), 0, result, i * 1024, 1024);
                }

                if (filled > 0)
                {
                    System.arraycopy(chunk, 0, result, size * 1024, filled);
                }

                data = result;
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
        }

        // null if the resource could not be read.
        return data;
    }

    public static Image loadImage(String name)
    {
        try
        {
            byte[] bytes = readAll(name);
            System.gc();
            // Failures are caught, and the method returns null instead of an image.
            Image image = Image.createImage(bytes, 0, bytes.length);
            return image;
        }
        catch (Exception e) { }

        return null;
    }

    public static boolean removeEntry(LevelMenu level)
    {
        // level must be font-bound with its entry in slot 0. Its references are cleared, its image
        // released and GameScreen.storyLoaded reset, and the result tells whether the entry was
        // registered.
        Object[] entry = (Object[])level.slot(0);
        entry[5] = null;
        entry[0] = null;
        entry[1] = null;
        entry[2] = null;
        ((EntityList)entry[4]).releaseImage();
        GameScreen.storyLoaded = false;
        return fontEntries.removeElement(entry);
    }

    /**
     * Replaces "$n" with args[n]; "$$" stands for a single '$'.
     */
    public static char[] fillPlaceholders(char[] text, char[][] args)
    {
        // With no args the input array is returned as it is.
        if (args == null || args.length <= 0)
        {
            return text;
        }

        int length = text.length;
        StringBuffer sb = new StringBuffer();
        int copied = 0;
        int j = 0;
        boolean seenDollar = false;

        for (j = 0; j < length; j++)
        {
            char c = text[j];

            if (c == 36)
            {
                // A second '$' copies the text up to the first one, so "$$" becomes a single "$".
                if (seenDollar)
                {
                    int pending = j - copied;

                    if (pending != 0)
                    {
                        sb.append(text, copied, pending);
                    }

                    copied = j + 1;
                }

                seenDollar = !seenDollar;
            }
            else
            {
                // A digit after a single '$' inserts args at that digit, so "a$1b" with args[1] =
                // "X" becomes "aXb"; a '$' before anything else is kept as written.
                if (seenDollar && c >= 48 && c <= 57)
                {
                    int pending = j - 1 - copied;

                    if (pending != 0)
                    {
                        sb.append(text, copied, pending);
                    }

                    sb.append(args[c - 48]);
                    copied = j + 1;
                }

                seenDollar = false;
            }
        }

        // copied stays 0 when nothing was replaced, and then the input array is returned
        // unchanged.
        if (copied != 0)
        {
            length -= copied;

            if (length != 0)
            {
                sb.append(text, copied, length);
            }

            text = new char[sb.length()];
            sb.getChars(0, sb.length(), text, 0);
        }

        return text;
    }

    /**
     * Loads the glyph image, the glyph table and the named animations.
     */
    public boolean load(String imagePath, String glyphPath, String animationPath)
    {
        try
        {
            font = new EntityList(imagePath);
            // Fails with false if the image or the glyph table cannot be loaded, before any
            // animation is read.
            loadGlyphs(glyphPath);
        }
        catch (Throwable e)
        {
            return false;
        }

        try
        {
            DataInputStream in = openStream(animationPath);

            try
            {
                byte total = in.readByte();
                animations = new LevelMenu[total];

                for (int i = 0; i < total; i++)
                {
                    String name = in.readUTF();
                    LevelMenu level = new LevelMenu(name);
                    // Each animation gives, as unsigned bytes, its frame delay (cursor), play mode
                    // (state), frame count and frame glyph indices.
                    level.cursor = in.readByte() & 0xff;
                    level.state = in.readByte() & 0xff;
                    int frames = in.readByte() & 0xff;
                    level.counters = new int[frames];

                    for (int k = 0; k < frames; k++)
                    {
                        level.counters[k] = in.readByte() & 0xff;
                    }

                    animations[i] = level;
                }
            }
            finally
            {
                in.close();
            }

            return true;
        }
        catch (Throwable e)
        {
        }

        return false;
    }

    public boolean load(String imagePath, String glyphPath)
    {
        font = new EntityList(imagePath);
        return loadGlyphs(glyphPath);
    }

    public boolean loadGlyphs(String path)
    {
        boolean loaded = false;

        try
        {
            DataInputStream in = openStream(path);

            try
            {
                count = in.readShort();
                // The second short is read only to move past it.
                in.readShort();
                // These become the starting bounds that widthOf and heightOf use for records.
                selected = in.readByte() & 0xff;
                row = in.readByte() & 0xff;
                glyphX = new short[count];
                glyphY = new short[count];
                glyphW = new short[count];
                glyphH = new short[count];
                srcX = new short[count];
                srcY = new short[count];

                for (int i = 0; i < count; i++)
                {
                    glyphX[i] = in.readShort();
                    glyphY[i] = in.readShort();
                    glyphW[i] = in.readShort();
                    glyphH[i] = in.readShort();
                    srcX[i] = in.readShort();
                    srcY[i] = in.readShort();
                }

                extraCount = in.readShort();
                records = new byte[extraCount][];

                for (int i = 0; i < extraCount; i++)
                {
                    int parts = in.readByte() & 0xff;
                    records[i] = new byte[parts];

                    for (int k = 0; k < parts; k++)
                    {
                        // Record parts stay signed, so values above 127 come back negative and
                        // drawGlyph skips them.
                        records[i][k] = in.readByte();
                    }
                }

                loaded = true;
            }
            finally
            {
                in.close();
            }
        }
        catch (Throwable e)
        {
        }

        return loaded;
    }

    public int readRecords(DataInputStream in)
    {
        int total;

        try
        {
            in.readUTF();
            in.readInt();
            extraCount = in.readInt();
            in.readInt();
            total = in.readInt();

            // The arrays grow only when more records arrive than last time, otherwise they are
            // reused; count must not be above the current array lengths.
            if (total > count)
            {
                counters = new int[total];
                names = new String[total];
                ids = new int[total];
                labels = new String[total];
            }

            count = total;

            for (int i = 0; i < count; i++)
            {
                counters[i] = in.readInt();
                names[i] = in.readUTF();
                ids[i] = in.readInt();
                // Clearing the label first leaves null if the read below fails.
                labels[i] = null;
                labels[i] = in.readUTF();
            }
        }
        catch (IOException e)
        {
            // -1 reports a read error; the stream is closed in every case.
            total = -1;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }

        return total;
    }

    public void createBranches()
    {
        // view must be set first, since the branch sheet shares it; the branch items then need
        // configure before drawBranches uses them.
        parent = new LevelMenu(view, false, false);
        parent.load("/branch.png", "/branch.dat");
        branches = new LevelMenu[2];

        for (int i = 0; i < 2; i++)
        {
            branches[i] = new LevelMenu(false, false, false);
            LevelMenu branch = branches[i];
            branch.counters = new int[2];
            branch.ids = new int[2];
        }
    }

    /**
     * Centers a 128 pixel wide area on the screen, or lets it scroll when the screen is narrower.
     */
    public void layout(GameScreen2 screen)
    {
        int width = screen.getScreenWidth();
        int offset;

        // A screen narrower than 128 pixels scrolls: 96 pixels give scrollX 16, a visible width of
        // 96, no slack and cursor 0.
        if (128 > width)
        {
            scrollX = 128 - width >> 1;
            offset = 0;
            selected = width;
            count = 0;
        }
        else
        {
            // A wider screen centers the area: 176 pixels give 48 of slack, and cursor 24 splits
            // it evenly.
            scrollX = 0;
            selected = 128;
            count = width - selected;
            offset = count >> 1;
        }

        cursor = offset;
    }

    /**
     * Keeps cursor between 0 and count and returns true only when the whole move fits; with count
     * 48 and cursor 40, a move of 10 stops at 48 and returns false.
     */
    public boolean scroll(int delta)
    {
        int next = cursor + delta;

        if (next >= 0)
        {
            if (count < next)
            {
                cursor = count;
                return false;
            }

            cursor = next;
            return true;
        }

        cursor = 0;
        return false;
    }

    /**
     * Draws or, without graphics, only measures a run of characters. Flag 0x80
     * underlines, 0x100 adds a shadow to the underline, 0x200 strikes through.
     */
    public int drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int flags)
    {
        boolean underline = (flags & 0x80) != 0;
        boolean shadow = (flags & 0x100) != 0;
        boolean strike = (flags & 0x200) != 0;
        int lineHeight = 0;
        Object[] entry = (Object[])slots[0];
        int[] metrics = (int[])entry[0];
        int spacing = metrics[2];
        int spaceWidth = metrics[3];
        String charset = (String)entry[1];
        short[] offsets = (short[])entry[2];
        int clipY = 0;
        // The underline, shadow and strike bits are removed so the rest can be read as Graphics
        // anchor bits.
        int anchor = flags & ~0x380;
        EntityList image = (EntityList)entry[4];
        int rowLength = image.getHeight();
        int clipW = 0;
        int width = 0;
        int clipH = 0;
        int clipX = 0;

        if (graphics != null)
        {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipW = graphics.getClipWidth();
            clipH = graphics.getClipHeight();
            lineHeight = metrics[0];

            // A BOTTOM anchor lifts the text by its line height and a BASELINE anchor by its
            // baseline; TOP leaves y as given.
            if ((anchor & 0x20) == 0)
            {
                if ((anchor & 0x40) != 0)
                {
                    y -= getBaseY();
                }
            }
            else
            {
                y -= lineHeight;
            }

            int horizontal = anchor & 0xd;
            int textWidth;

            // Left-aligned text without an underline needs no width, so the measuring pass is
            // skipped.
            if (horizontal == 4 && !underline)
            {
                textWidth = -1;
            }
            else
            {
                // Measures with no graphics and a TOP|LEFT anchor, so no clipping or drawing
                // happens in that pass.
                textWidth = drawChars(null, chars, offset, length, x, y, 20);
            }

            if (horizontal != 1)
            {
                if (horizontal == 8)
                {
                    x -= textWidth;
                }
            }
            else
            {
                x -= textWidth >> 1;
            }

            if (underline)
            {
                int color = graphics.getColor();
                int lineY = y + getBaseY() + 1;

                if (shadow)
                {
                    // The shadow uses the inverted colour one pixel down and right, and the
                    // original colour is then restored for the main line.
                    graphics.setColor(color ^ 0xffffff);
                    graphics.fillRect(x + 1, lineY + 1, textWidth, 1);
                    graphics.setColor(color);
                }

                graphics.fillRect(x, lineY, textWidth, 1);
            }
        }

        int end = offset + length;

        while (offset < end)
        {
            int advance;

            if (Tuning.baseValue != -1 && chars[offset] > Tuning.baseValue)
            {
                if (graphics != null) graphics.setClip(clipX, clipY, clipW, clipH); // drop the clip of the letter before
                advance = softkeyScreen.drawSoftkeyGlyph(graphics, chars[offset], x + width, y);
            }
            else
            {
                int index = charset.indexOf(chars[offset], 0);

                if (index >= 0)
                {
                    int next = offsets[index + 1];

                    // A glyph ending exactly on a row boundary had row padding added by
                    // registerFont; subtracting it restores the real width.
                    if (next % rowLength == 0)
                    {
                        next -= ((short[])entry[5])[(next - 1) / rowLength];
                    }

                    // The difference is masked to 16 bits.
                    advance = next - offsets[index] & 0xffff;

                    if (graphics != null)
                    {
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        int drawX = x + width;
                        // Clipping to the glyph cell keeps neighbouring glyphs of the image out of
                        // view, and the reset just before removes the previous glyph's cell.
                        graphics.clipRect(drawX, y, advance, lineHeight);
                        // Shifts the whole image so the glyph's strip position falls on drawX; the
                        // row index times lineHeight gives the vertical shift.
                        image.drawImage(graphics, drawX - offsets[index] % rowLength, y - offsets[index] / rowLength * lineHeight, 20);
                    }
                }
                else
                {
                    // A character missing from the charset is drawn as blank space of the space
                    // width.
                    advance = spaceWidth;
                }
            }

            offset++;
            width += advance + spacing;
        }

        if (length > 0)
        {
            // Spacing follows each character and is removed after the last. Widths 5, 6 and 5 with
            // spacing 1 give 5+1+6+1+5 = 18.
            width -= spacing;
        }

        if (graphics != null)
        {
            graphics.setClip(clipX, clipY, clipW, clipH);

            if (strike)
            {
                // The strike line sits halfway down to the baseline.
                graphics.fillRect(x, y + (getBaseY() >> 1), width, 1);
            }
        }

        return width;
    }

    public void drawText(Graphics graphics, char[] chars, int offset, int length, int x, int y, int flags)
    {
        drawChars(graphics, chars, offset, length, x, y, flags);
    }

    public int measureChars(char[] chars, int offset, int length)
    {
        return drawChars(null, chars, offset, length, 0, 0, 0);
    }

    public final int nextInt(int bound)
    {
        // For a power of two the result is the top bits of a 31-bit draw; a bound of 8 keeps the
        // top 3 bits.
        if ((bound & -bound) == bound)
        {
            return (int)((long)bound * next(31) >> 31);
        }

        int bits;
        int value;

        do
        {
            bits = next(31);
            value = bits % bound;
        }
        while (bits - value + (bound - 1) < 0);

        return value;
    }

    public final int nextRandom()
    {
        // Advances the 48-bit state and returns its top 31 bits, so the result is not negative.
        seed = seed * 25214903917L + 11 & 0xffffffffffffL;
        return (int)(seed >>> 17);
    }

    private int next(int bits)
    {
        seed = seed * 25214903917L + 11 & 0xffffffffffffL;
        // Returns the top bits of the 48-bit state, as many as asked for.
        return (int)(seed >>> 48 - bits);
    }

    public static DataInputStream openStream(String name)
    {
        // name.getClass() is String, so a name starting with '/' resolves from the classpath root.
        InputStream stream = name.getClass().getResourceAsStream(name);
        return new DataInputStream(stream);
    }
}

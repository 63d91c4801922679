package unnamed;

public class LookupTables {
    public static int[] steerSpeeds;
    public static int[] tableB;
    public static int unitShift;
    public static int halfUnit;
    public static int quarterUnit;
    public static int[] reverseTimes;
    public static int[] catchLineTimes;
    public static int[] slowTimes;
    public static int minusTenUnits;
    public static int minusTwoUnits;
    public static int[] scorpionHits;
    public static int minusFourUnits;
    public static int[] blockerHits;

    // Table data for readTable(offset, DATA): at each offset one char is the count,
    // followed by that many values. Filler chars are never read.
    private static final String DATA =
        "\0" + "\0\0\0\0\0\0\0\0"           // @0  unused (pairA): empty; 1-8 filler
        + "\2\5\10" + "\0\0"               // @9  tableB = {5, 8} (= Tuning.sizes); 12-13 filler
        + "\0" + "\0\0\0\0\0\0\0\0"         // @14 unused (pairD): empty; 15-22 filler
        + "\0" + "\0\0\0\0\0\0\0\0\0"       // @23 unused (pairE[0]): empty; 24-32 filler
        + "\6\3\4\5\6"                     // @33 scorpionHits (6 used) = blockerHits (5 used) = {3,4,5,6,5,2}:
                                            //     the last two are steerSpeeds' count and steerSpeeds[0]
        + "\5\2\3\4\5\6"                   // @38 steerSpeeds = {2,3,4,5,6} px per step
        + "\0" + "\0\0\0\0\0\0\0\0"         // @44 unused (pairC): empty; 45-52 filler
        + "\0" + "\0\0\0\0\0\0\0\0"         // @53 unused (pairB): empty; 54-61 filler
        + "\0" + "\0\0\0\0\0\0\0\0\0"       // @62 unused (pairE[1]): empty; 63-71 filler
        + "\0" + "\0\0\0\0"                 // @72 unused: empty; 73-76 filler
        + "\0" + "\0\0\0\0"                 // @77 unused: empty; 78-81 filler
        + "\3\u1388\u1f40\u2ee0" + "\0"     // @82 slowTimes (the Slow power-up) by level 0..2: 5000, 8000, 12000 ms
        + "\3\u0fa0\u1770\u1f40" + "\0"     // @87 catchLineTimes by level: 4000, 6000, 8000 ms
        + "\3\u0bb8\u0fa0\u1388";           // @92 reverseTimes (the Reverse power-up) by level: 3000, 4000, 5000 ms

    static {
        int[] emptyA = {};
        int[] emptyB = {};
        LookupTables.steerSpeeds = LookupTables.readTable(38, DATA);
        LookupTables.tableB = LookupTables.readTable(9, DATA);
        LookupTables.unitShift = LookupTables.tableB[1] << 16;
        LookupTables.halfUnit = LookupTables.unitShift >> 1;
        int[][] pairA = new int[][]{LookupTables.readTable(0, DATA), new int[0]};
        int[][] pairB = new int[][]{LookupTables.readTable(53, DATA), new int[0]};
        int[][] pairC = new int[][]{LookupTables.readTable(44, DATA), new int[0]};
        int[][] pairD = new int[][]{LookupTables.readTable(14, DATA), new int[0]};
        LookupTables.readTable(77, DATA);
        LookupTables.readTable(72, DATA);
        int[][] pairE = new int[][]{LookupTables.readTable(23, DATA), LookupTables.readTable(62, DATA)};
        LookupTables.quarterUnit = 4 * LookupTables.halfUnit;
        int[] multiples = new int[]{LookupTables.quarterUnit, 5 * LookupTables.halfUnit, 6 * LookupTables.halfUnit, 7 * LookupTables.halfUnit};
        LookupTables.reverseTimes = LookupTables.readTable(92, DATA);
        LookupTables.catchLineTimes = LookupTables.readTable(87, DATA);
        LookupTables.slowTimes = LookupTables.readTable(82, DATA);
        LookupTables.minusTenUnits = -1310720;
        LookupTables.minusTwoUnits = -131072;
        LookupTables.scorpionHits = LookupTables.readTable(33, DATA);
        LookupTables.minusFourUnits = -262144;
        LookupTables.blockerHits = LookupTables.readTable(33, DATA);
    }

    // Reads a length-prefixed table of chars starting at offset.
    public static int[] readTable(int offset, String s) {
        int count = s.charAt(offset);
        int[] table = new int[count];
        int src = offset + 1;
        for (int i = 0; i < count; ++i) {
            table[i] = s.charAt(src);
            ++src;
        }
        return table;
    }
}

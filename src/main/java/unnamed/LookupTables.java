package unnamed;

public class LookupTables {
    public static int[] tableA;
    public static int[] tableB;
    public static int unitShift;
    public static int halfUnit;
    public static int quarterUnit;
    public static int[] tableC;
    public static int[] tableD;
    public static int[] tableE;
    public static int minusTenUnits;
    public static int minusTwoUnits;
    public static int[] tableF;
    public static int minusFourUnits;
    public static int[] tableG;

    static {
        int[] emptyA = {};
        int[] emptyB = {};
        LookupTables.tableA = LookupTables.readTable(38, "");
        LookupTables.tableB = LookupTables.readTable(9, "");
        LookupTables.unitShift = LookupTables.tableB[1] << 16;
        LookupTables.halfUnit = LookupTables.unitShift >> 1;
        int[][] pairA = new int[][]{LookupTables.readTable(0, ""), new int[0]};
        int[][] pairB = new int[][]{LookupTables.readTable(53, ""), new int[0]};
        int[][] pairC = new int[][]{LookupTables.readTable(44, ""), new int[0]};
        int[][] pairD = new int[][]{LookupTables.readTable(14, ""), new int[0]};
        LookupTables.readTable(77, "");
        LookupTables.readTable(72, "");
        int[][] pairE = new int[][]{LookupTables.readTable(23, ""), LookupTables.readTable(62, "")};
        LookupTables.quarterUnit = 4 * LookupTables.halfUnit;
        int[] multiples = new int[]{LookupTables.quarterUnit, 5 * LookupTables.halfUnit, 6 * LookupTables.halfUnit, 7 * LookupTables.halfUnit};
        LookupTables.tableC = LookupTables.readTable(92, "");
        LookupTables.tableD = LookupTables.readTable(87, "");
        LookupTables.tableE = LookupTables.readTable(82, "");
        LookupTables.minusTenUnits = -1310720;
        LookupTables.minusTwoUnits = -131072;
        LookupTables.tableF = LookupTables.readTable(33, "");
        LookupTables.minusFourUnits = -262144;
        LookupTables.tableG = LookupTables.readTable(33, "");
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

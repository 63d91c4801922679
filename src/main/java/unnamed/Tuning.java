/*
 * Derives 16.16 constants from sizes[1] (8): scaledEight is 8.0, halfScaled is 4.0 and
 * quarterScaled is 16.0.
 */
package unnamed;

public final class Tuning extends LookupTables {
    public static final int baseValue = BubbleGame.GAME_KEY;
    public static final int maxValue;
    public static int[] sizes = new int[]{5, 8};
    public static int seed = 271318;
    public static int scaledEight = Tuning.sizes[1] << 16;
    public static int halfScaled = Tuning.scaledEight >> 1;
    public static int quarterScaled = 4 * Tuning.halfScaled;
    /**
     * Holds 16, 20, 24 and 28 in 16.16 (1048576 to 1835008).
     */
    public static int[] steps = new int[]{Tuning.quarterScaled, 5 * Tuning.halfScaled, 6 * Tuning.halfScaled, 7 * Tuning.halfScaled};

    static {
        // 524287, one raw unit below 8.0.
        maxValue = (sizes[1] << 16) - 1;
    }
}

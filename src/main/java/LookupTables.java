/**
 * Tables hold pairs of values. keyActions pairs a key code with the action it stands for.
 */
public final class LookupTables {
    // 32 entries / 16 pairs
    public static final int[] tableA = {
        1, 0, -1, 0, 6, 1, -6, 1, 2, 2,
        -2, 2, 5, 3, -5, 3, 20, 4, -20, 4,
        21, 4, -21, 4, 22, 5, -22, 5, 23, 5, -23, 5
    };

    // 14 entries / 7 pairs
    public static final int[] tableB = {
        -1, 0, -2, 1, -3, 2, -4, 3, -5, 4,
        -6, 4, -7, 5
    };

    // 14 entries / 7 pairs
    public static final int[] keyActions = {
        -59, 0, -60, 1, -61, 2, -62, 3, -1, 4,
        -26, 4, -4, 5
    };

    private LookupTables() {
        // no instances
    }
}

/** How each creature type fights, one entry a type as in ItemTable. Ranges are in pixels. */
public final class CreatureData {
    /** ms of a random walk before the next chase. */
    static final int[] idleTimes = {0, 600, 500, 700, 300, 800, 300, 600, 500, 900, 1000, 800, 600, 500, 900, 600, 300, 600, 700, 600, 800};
    /** Twice the chance in percent that a random walk is a chase. */
    static final int[] walkChances = {0, 100, 120, 100, 160, 140, 160, 120, 120, 80, 60, 140, 100, 120, 80, 120, 160, 120, 140, 160, 140};
    /**
     * Entries follow ItemTable's types, 21 of them with the player at 0, and the player's entry is
     * 0 in every range table here.
     */
    static final int[] verticalRanges = {0, 12, 12, 12, 10, 16, 10, 12, 12, 12, 12, 16, 12, 12, 12, 12, 10, 12, 16, 16, 16};
    /**
     * Types 5, 11, 18, 19 and 20 stand apart in every table here: the widest reach, vulnerable
     * mask 1 (only sequences with flag bit 1 hurt them) and a vibration on their hits.
     */
    static final int[] attackRanges = {0, 40, 40, 44, 36, 48, 32, 40, 40, 40, 40, 48, 40, 44, 40, 40, 36, 40, 48, 48, 48};
    /**
     * A 0 means no special range; the others reach more than twice the attack range, e.g. type 3
     * with 100 against 44.
     */
    static final int[] specialRanges = {0, 0, 0, 100, 0, 110, 0, 100, 0, 0, 0, 110, 100, 0, 0, 100, 0, 100, 110, 110, 110};
    /**
     * The same 8 pixels for every type but the player.
     */
    static final int[] attackStopRanges = {0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
    static final int[] specialStopRanges = {0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
    /** Which bits of sequenceFlags hurt the type. */
    static final int[] vulnerableMasks = {0, 3, 3, 3, 3, 1, 3, 3, 3, 3, 3, 1, 3, 3, 3, 3, 3, 3, 1, 1, 1};
    /**
     * One a sequence: bit 1 marks an attack that hits boxes and creatures and knocks back, bit 2 a
     * special that only hurts.
     */
    static final int[] sequenceFlags = {0, 0, 1, 2, 2, 1, 0, 0, 0, 1};
    /** [type][weapon state]: what one hit of the type takes. */
    static final int[][] damages = {
            {4, 6, 8, 6, 12}, {1}, {1}, {1}, {1}, {3}, {1}, {2}, {1}, {1}, {1},
            {4}, {2}, {1}, {1}, {2}, {1}, {2}, {4}, {4}, {5}
    };
    /**
     * True for exactly the five types whose vulnerable mask is 1.
     */
    static final boolean[] vibrateOnHit = {
            false, false, false, false, false, true, false, false, false, false, false,
            true, false, false, false, false, false, false, true, true, true
    };
}

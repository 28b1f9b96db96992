/**
 * The creature types, one entry a type; type 0 is the player. Each type's atlas list is
 * lsts/<atlasNames[t]>.tra and its sprite sets are in sprs/<atlasNames[t]>.spr.
 */
public interface ItemTable {
    /**
     * Index is the creature type, 0 the player. Only the player has several weapon states in
     * animations, and they differ only in the attack set (2, 9, 10, 11, 12).
     */
    String[] atlasNames = {
            "hero", "punk", "thug", "biker", "dog", "butcher", "rat", "cop", "skinhead", "junkie", "zombie",
            "mutant", "sniper", "brawler", "ghoul", "rocker", "hound", "trooper", "warlord", "cyborg", "mayor"
    };

    /**
     * [type][weapon state][sequence] to a sprite set, -1 for none. Sequences: 0 stand, 1 walk,
     * 2 attack, 3 down, 4 up and 5 side special, 6 hurt, 7 knocked back, 8 dying, 9 special attack.
     */
    byte[][][] animations = {
            {{0, 1, 2, 3, 4, 5, 6, 7, 8, -1}, {0, 1, 9, 3, 4, 5, 6, 7, 8, -1}, {0, 1, 10, 3, 4, 5, 6, 7, 8, -1},
                    {0, 1, 11, 3, 4, 5, 6, 7, 8, -1}, {0, 1, 12, 3, 4, 5, 6, 7, 8, -1}},
            {{0, 1, 2, -1, -1, -1, 3, 4, 5, -1}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, -1}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, 6}},
            {{0, 1, 2, -1, -1, -1, 3, 4, 5, -1}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, 6}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, -1}},
            {{0, 1, 2, -1, -1, -1, 3, 4, 5, 6}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, -1}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, -1}},
            {{0, 1, 2, -1, -1, -1, 3, 4, 5, -1}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, 6}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, 6}},
            {{0, 1, 2, -1, -1, -1, 3, 4, 5, -1}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, -1}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, 6}},
            {{0, 1, 2, -1, -1, -1, 3, 4, 5, -1}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, 6}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, -1}},
            {{0, 1, 2, -1, -1, -1, 3, 4, 5, 6}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, 6}}, {{0, 1, 2, -1, -1, -1, 3, 4, 5, 6}}
    };

    /** Twice the horizontal speed. */
    int[] speeds = {20, 24, 24, 28, 32, 20, 32, 24, 24, 20, 16, 20, 24, 24, 16, 28, 32, 24, 20, 24, 20};
    /** Twice the body's half-width for collisions. */
    int[] heights = {16, 16, 16, 20, 16, 24, 12, 16, 16, 16, 16, 24, 16, 20, 16, 16, 16, 16, 24, 24, 24};
    /** Twice the body's half-depth for collisions. */
    int[] depths = {8, 8, 8, 8, 8, 12, 8, 8, 8, 8, 8, 12, 8, 8, 8, 8, 8, 8, 12, 12, 12};
    /**
     * Held as is, unlike the doubled speeds, heights and depths. BoxTest expects first aid to
     * bring the player back to 50.
     */
    short[] maxHealth = {50, 10, 14, 16, 8, 60, 6, 16, 14, 10, 12, 70, 12, 20, 14, 18, 10, 20, 80, 90, 100};
}

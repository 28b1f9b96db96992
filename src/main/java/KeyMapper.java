/**
 * Turns the device's key codes into the bits that the game's key masks test: Up 1, Down 2,
 * Left 4, Right 8, left soft key 16, right soft key 32, Fire 128, digit d (1..9) 1 << (7 + d),
 * '0' 1 << 17, '*' 1 << 18 and '#' 1 << 19.
 */
public final class KeyMapper {
    static int mapKey(int keyCode) {
        switch (keyCode) {
            // The negative codes are device codes for the arrows, Fire and the soft keys.
            case -1: return 1;
            case -2: return 2;
            case -3: return 4;
            case -4: return 8;
            case -6: return 16;
            case -7: return 32;
            case -5: return 128;
            case '0': return 1 << 17;
            case '*': return 1 << 18;
            case '#': return 1 << 19;
            default:
                // '5' gives 1 << 12; any other code gives 0, no bit at all.
                return keyCode >= '1' && keyCode <= '9' ? 1 << (7 + keyCode - '0') : 0;
        }
    }
}

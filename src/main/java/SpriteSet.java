import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One animation of a creature or a box. A sprite file, sprs/<name>.spr, holds a count byte and
 * that many sets; a set holds a frame count byte and, a frame, its duration (short, ms), its x
 * offset, its body box and its attack box (left and right edge bytes from the foot point, facing
 * right; equal edges for none) and a part count byte, then a part: atlas, entry, x and y bytes
 * from the foot point.
 */
public final class SpriteSet {
    /**
     * Parallel lists: the name at index i goes with the sets at i. A failed load is cached too, as
     * null or partly filled, and isn't read again until init.
     */
    private static Vector cacheNames = new Vector();
    private static Vector cacheSets = new Vector();

    private Atlas[] atlases;
    private short[] durations;
    private byte[] offsets;
    private byte[][] boxes;
    private byte[][] parts;

    /** Clears the cache of loaded sprite files. */
    public static void init() {
        cacheNames.removeAllElements();
        cacheSets.removeAllElements();
    }

    /** The sets of the sprite file that the table names, at their indices, drawn from atlases. */
    public static SpriteSet[] load(String name, byte[][] table, Atlas[] atlases) {
        int cached = cacheNames.indexOf(name);
        if (cached != -1) {
            return (SpriteSet[]) cacheSets.elementAt(cached);
        }

        SpriteSet[] sets = null;
        try {
            // loadBytes gives null for a missing file; the stream then throws and ends in the
            // catch.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadBytes("sprs/" + name + ".spr", 0)));
            // Counts are signed bytes, so a file holds at most 127 sets and a set at most 127
            // frames.
            sets = new SpriteSet[dis.readByte()];
            for (int i = 0; i < sets.length; i++) {
                SpriteSet set = new SpriteSet();
                int frames = dis.readByte();
                set.atlases = atlases;
                set.durations = new short[frames];
                set.offsets = new byte[frames];
                set.boxes = new byte[frames][4];
                set.parts = new byte[frames][];
                for (int f = 0; f < frames; f++) {
                    set.durations[f] = dis.readShort();
                    set.offsets[f] = dis.readByte();
                    dis.readFully(set.boxes[f]);
                    // Four bytes a part: atlas, entry, x, y.
                    set.parts[f] = new byte[dis.readByte() * 4];
                    dis.readFully(set.parts[f]);
                }

                // Every set is read to keep the stream in step, but only sets the table names are
                // kept; the others stay null.
                if (names(table, i)) {
                    sets[i] = set;
                }
            }

            dis.close();
        } catch (Exception e) {
            DoomCity.log("Can't to load sprites: " + name);
            e.printStackTrace();
        }

        cacheNames.addElement(name);
        cacheSets.addElement(sets);
        return sets;
    }

    private static boolean names(byte[][] table, int index) {
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i].length; j++) {
                if (table[i][j] == index) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getFrameCount() {
        return durations.length;
    }

    public int getDuration(int frame) {
        return durations[frame];
    }

    /** Draws the frame with its foot point at (x, y), mirrored when facing left. */
    public void draw(Graphics g, int frame, int x, int y, boolean facingRight) {
        byte[] part = parts[frame];
        for (int i = 0; i < part.length; i += 4) {
            // Mirroring negates the part's x offset from the foot point; y is kept.
            atlases[part[i]].draw(g, part[i + 1], facingRight ? x + part[i + 2] : x - part[i + 2], y + part[i + 3], 0, facingRight);
        }
    }

    public int getOffsetX(int frame, boolean facingRight) {
        return facingRight ? offsets[frame] : -offsets[frame];
    }

    /** The left or right edge of the frame's attack box or body box, from the foot point. */
    public int getBoxEdge(int frame, boolean attack, boolean left, boolean facingRight) {
        // Bytes 0 and 1 of a frame's box are the body edges, 2 and 3 the attack edges.
        int first = attack ? 2 : 0;
        int edgeLeft = boxes[frame][first];
        int edgeRight = boxes[frame][first + 1];
        if (facingRight) {
            return left ? edgeLeft : edgeRight;
        }
        // Facing left the box flips about the foot point: edges -4..10 become -10..4.
        return left ? -edgeRight : -edgeLeft;
    }

    /** The width of the frame's part. */
    public int getSize(int frame, int part) {
        // part counts parts, not bytes: part 2 starts at byte 8.
        return atlases[parts[frame][part * 4]].getWidth(parts[frame][part * 4 + 1]);
    }
}

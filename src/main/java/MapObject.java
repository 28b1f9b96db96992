/**
 * One record of a map file, as CityScene.readObjects fills it: x only for checkpoints and
 * features, otherwise an id with either a flag (scenery) or a variant and a wave (creatures and
 * boxes).
 */
public final class MapObject {
    /**
     * Checkpoints and features set only x, so their other fields keep the defaults.
     */
    public int x;
    public int y;
    /** Packed entry: tileset or kind in the high byte, frame or type in the low byte. */
    public short id;
    /** Scenery only: the image is mirrored. */
    public boolean flag;
    /** Creatures: the wait before the first walk, in ms. */
    public int variant;
    /** Creatures: the wave of its checkpoint that brings it in. */
    public byte wave;
}

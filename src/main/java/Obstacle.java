import javax.microedition.lcdui.Graphics;

/**
 * A static map element drawn from an atlas entry.
 *
 * The {@code kind} field indexes into {@link CityScene#tilesets}; the {@code variant}
 * field is the entry index within that atlas.
 *
 * Variant 4 of kind 2 gets a modified collision anchor in the constructor.
 */
public final class Obstacle extends GameObject
{
    /** The atlas index in {@link CityScene#tilesets}. */
    public short kind;

    /** The entry within {@code kind}'s atlas used to draw this obstacle. */
    public short variant;

    /** If true the image is mirrored when drawn. Set from the spawn data. */
    private boolean mirrored = false;

    /** Pre-calculated collision y returned by {@link #getCollisionY}. */
    private int anchorY;

    /**
     * Creates an obstacle from a spawn point.
     * Reads {@code kind} and {@code variant} from the spawn's packed value
     * and computes the size from the atlas entry's width and height.
     *
     * @param spawnPoint spawn point from map data
     */
    public Obstacle(MapObject spawnPoint) {
        // Tile coordinates become fixed point with 8 fractional bits, as used by all positions.
        x       = spawnPoint.x << 8;
        y       = spawnPoint.y << 8;
        kind    = (short) CityScene.highByte(spawnPoint.id);
        variant = (short) CityScene.lowByte(spawnPoint.id);
        mirrored = spawnPoint.flag;

        // The atlas width becomes the horizontal collision half-extent source (height). Half the
        // atlas height becomes depth.
        height = (short) CityScene.tilesets[kind].getWidth(variant);
        depth  = (short) (CityScene.tilesets[kind].getHeight(variant) / 2);
        // For example, tileY 10 gives y = 2560; with depth 8 the anchor is 2560 + 2048 = 4608.
        anchorY = y + (depth << 8);
        if ((variant == 4) && (kind == 2)) {
            // this entry uses a lower collision anchor
            anchorY = (y) + (depth << 8) / 2 + 512;
        }
        // width mirrors height, so getSize() returns the atlas width of the entry.
        width = height;
    }

    /**
     * Draws this obstacle's image.
     *
     * @param graphics graphics context
     * @param shift    horizontal scroll offset
     * @return true if the image was entirely off the left edge
     */
    public final boolean drawFront(Graphics graphics, int shift) {
        int screenX = x >> 8;
        boolean offScreen;

        screenX -= shift;
        // The vertical offset of 30 matches the offset Creature uses when drawing, so obstacles
        // and creatures line up.
        offScreen = CityScene.tilesets[kind].drawClipped(graphics, variant, screenX, (y >> 8) - 30, mirrored);

        return offScreen;
    }

    /**
     * Obstacles have no back half so nothing is drawn here.
     *
     * @param graphics graphics context
     * @param shift    horizontal scroll offset (unused)
     */
    public final void drawBack(Graphics graphics, int shift) {
        // no back half for obstacles
    }

    /**
     * @return {@link #width}
     */
    public final int getSize() {
        return width;
    }

    /**
     * Returns the draw priority: {@code (y >> 8) + depth}.
     *
     * @return integer priority value
     */
    public final int getPriority() {
        return (y >> 8) + depth;
    }

    /**
     * Returns the y coordinate used in collision tests.
     *
     * @return collision y in logical units
     */
    public final int getCollisionY() {
        return anchorY;
    }

    /**
     * Returns the x coordinate used in collision tests.
     *
     * @return {@code GameObject.x}
     */
    public final int getCollisionX() {
        return x;
    }
}

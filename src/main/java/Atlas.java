import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a collection of sub-images sourced from one large tile-map texture.
 * Each entry is described by a source rectangle inside the combined
 * {@link javax.microedition.lcdui.Image}.
 *
 * Tile maps are loaded from image files paired with companion {@code .atl} data
 * files. A static cache avoids re-loading the same atlas more than once while
 * it is in use.
 */
public final class Atlas {

    /** The original name (without extension) used to identify this atlas in the cache. */
    private String name;

    /** The combined image containing all sub-images. */
    private Image tileImage;

    /** The number of individual sub-images (entries) in this tile map. */
    public int count;

    /** Source x and y of each sub-image in the combined tile image. */
    private short[] srcX;
    private short[] srcY;

    /** Width and height of each sub-image in the combined tile image. */
    public short[] srcW;
    private short[] srcH;

    /** Static cache: list of atlases already loaded to avoid duplicate loads. */
    private static Vector atlasCache = null;

    /**
     * Loads the image for the given name by appending a resource prefix,
     * then calls {@code loadCoords} to populate the coordinate arrays.
     * Throws a {@code Throwable} if either the image or coordinate data is missing.
     *
     * @param mapName resource name of the tile map (without path or extension)
     * @throws Throwable if the texture or coordinate files cannot be loaded
     */
    private Atlas(String mapName) throws Throwable {
        // The name must be set first because both the image path and the coordinate path are built
        // from it.
        name = mapName;
        tileImage = ResourceLoader.loadImage("atls/" + name);
        // Coordinates are read before the image is checked, so a missing .atl file is reported
        // even when the image is also missing; either failure aborts construction.
        if (!loadCoords()) throw new Throwable();
        if (tileImage == null)  throw new Throwable();
    }

    /**
     * Reads sub-image positions from a companion {@code .atl} data file.
     * The format is: a 2-byte count, followed by (srcX, srcY, srcW, srcH)
     * byte quads for each entry. Returns false if the file is missing or truncated.
     *
     * @return true if the coordinate file was loaded successfully
     */
    private boolean loadCoords() {
        DataInputStream dis;
        byte data[] = ResourceLoader.loadBytes("atls/" + name + ".atl", 0);

        if (data == null) {
            System.out.println("ERROR!!! Can't to load file: " + name + ".atl");
            return false;
        }

        dis = new DataInputStream(new ByteArrayInputStream(data));

        try {
            // The count is read as an unsigned 16-bit value, so it ranges from 0 to 65535; a count
            // of 0 yields empty arrays and every index is out of range.
            count = dis.readShort() & 0xFFFF;
            srcX = new short[count];
            srcY = new short[count];
            srcW = new short[count];
            srcH = new short[count];

            for (int i = 0; i < count; i++) {
                // Each value is one unsigned byte, so positions and sizes are limited to 0..255
                // and the combined image is only addressable up to 255 pixels per axis. A file
                // shorter than 2 + 4 × count bytes throws, which returns false.
                srcX[i] = (short) (dis.readByte() & 0xFF);
                srcY[i] = (short) (dis.readByte() & 0xFF);
                srcW[i] = (short) (dis.readByte() & 0xFF);
                srcH[i] = (short) (dis.readByte() & 0xFF);
            }
        } catch (Exception e) {
            System.out.println("ERROR!!! durring loading data tileset sprites coords: " + name + ".atl");
            return false;
        }

        return true;
    }

    /**
     * Blits the indexed sub-image onto {@code graphics} at the given position,
     * applying the requested sprite transform.
     *
     * When {@code isLocalSpace} is false the transform is swapped for its horizontally
     * mirrored counterpart and {@code x} is moved left by the sub-image extent.
     * Transform 0 uses a clip plus image offset; all other transforms use
     * {@code drawRegion} with the clip reset to the full 128x128 area.
     *
     * @param graphics     the drawing target
     * @param index        which sub-image to draw
     * @param x            x position (left edge)
     * @param y            y position (top edge)
     * @param transform    sprite transform value passed to {@code drawRegion}
     * @param isLocalSpace when false the image is mirrored horizontally
     */
    public final void draw(Graphics graphics, int index, int x, int y, int transform, boolean isLocalSpace) {
        // Indices at or above count are silently ignored; a released atlas has count -1, so all
        // its draws become no-ops.
        if (index >= count) return;
        if (!isLocalSpace) {
            // Mirroring swaps each transform with its horizontally flipped partner. The x position
            // moves left by the drawn width, so the image grows leftward from the given x.
            // Transforms 4..7 rotate the region, so the drawn width is the source height.
            switch (transform) {
                case 0: transform = 2; x -= srcW[index]; break;
                case 1: transform = 3; x -= srcW[index]; break;
                case 2: transform = 0; x -= srcW[index]; break;
                case 3: transform = 1; x -= srcW[index]; break;
                case 4: transform = 5; x -= srcH[index]; break;
                case 5: transform = 4; x -= srcH[index]; break;
                case 6: transform = 7; x -= srcH[index]; break;
                case 7: transform = 6; x -= srcH[index]; break;
                default: break;
            }
        }
        // The untransformed case draws the whole combined image offset by the source position and
        // clips it to the entry. For example, an entry at (40, 8) drawn at (10, 20) places the
        // image at (-30, 12) with a clip of (10, 20, w, h). The anchor 20 is TOP|LEFT.
        if (transform == 0) {
            graphics.setClip(x, y, (int) srcW[index], (int) srcH[index]);
            graphics.drawImage(tileImage, (int) (x - srcX[index]), (int) (y - srcY[index]), 20);
        } else {
            // drawRegion clips the region itself, so the clip is opened to the full 128×128 area
            // and any earlier clip is discarded.
            graphics.setClip(0, 0, 128, 128);
            graphics.drawRegion(tileImage, (int) srcX[index], (int) srcY[index], (int) srcW[index], (int) srcH[index], transform, x, y, 20);
        }
    }

    /**
     * Blits a sub-image onto {@code graphics} with optional horizontal mirroring,
     * intersecting the current clip with the sub-image bounds.
     * Returns true when the sub-image lies entirely left of the 128-pixel-wide area.
     *
     * @param graphics the drawing target
     * @param index    which sub-image to draw
     * @param x        x position to draw at
     * @param y        y position to draw at
     * @param mirror   if true, the sub-image is flipped horizontally
     * @return true if the sub-image was entirely off the left edge; false otherwise
     */
    public final boolean drawClipped(Graphics graphics, int index, int x, int y, boolean mirror) {
        if (index >= count) return false;
        // This tests whether the entry ends left of the screen. For example, with width 16, x =
        // -17 returns true, but x = -16 still draws.
        if ((x < 0) && (x < -(srcW[index]))) {
            return true;
        } else if (x >= 128) {
            return false;
        }
        // clipRect intersects with the current clip rather than replacing it, so the caller must
        // reset the clip before the next unrelated draw.
        graphics.clipRect(x, y, (int) srcW[index], (int) srcH[index]);
        if (!mirror) {
            graphics.drawImage(tileImage, (int) (x - srcX[index]), (int) (y - srcY[index]), 20);
        } else {
            // Transform 2 is the MIDP horizontal mirror; unlike draw(), x is not shifted here.
            graphics.drawRegion(tileImage, (int) srcX[index], (int) srcY[index], (int) srcW[index], (int) srcH[index], 2, x, y, 20);
        }
        return false;
    }

    /**
     * Blits a sub-image at the given position without mirroring.
     *
     * @param graphics the drawing target
     * @param index    which sub-image to draw
     * @param x        x position to draw at
     * @param y        y position to draw at
     * @return true if the sub-image was entirely off the left edge
     */
    public final boolean drawAt(Graphics graphics, int index, int x, int y) {
        return drawClipped(graphics, index, x, y, false);
    }

    /**
     * Returns the width of the entry at {@code index}.
     * Returns 0 for out-of-range indices.
     *
     * @param index which sub-image to query
     * @return width, or 0 if index is out of range
     */
    public final int getWidth(int index) {
        if (index >= count) return 0;
        return (int) srcW[index];
    }

    /**
     * Returns the height of the entry at {@code index}.
     * Returns 0 for out-of-range indices.
     *
     * @param index which sub-image to query
     * @return height, or 0 if index is out of range
     */
    public final int getHeight(int index) {
        if (index >= count) return 0;
        return (int) srcH[index];
    }

    /**
     * Returns a cached Atlas by name, loading it if not already present in the
     * static cache. Returns null and prints a warning if loading fails.
     *
     * @param mapName resource name without path or extension
     * @return the loaded or cached Atlas, or null if loading failed
     */
    public static Atlas load(String mapName) {
        Atlas result;
        int i;
        // The cache is created on first use with an initial capacity of 12 that grows by 3.
        if (atlasCache == null) atlasCache = new Vector(12, 3);
        for (i = 0; i < atlasCache.size(); i++) {
            result = (Atlas) atlasCache.elementAt(i);
            // The lookup matches by name only, and the first match wins; each name is loaded at
            // most once while it stays cached.
            if (result.name.equals(mapName)) {
                return result;
            }
        }

        result = null;

        try {
            result = new Atlas(mapName);
        } catch (Throwable e) {
            System.out.println("!!! WARNING !!! Can't to load Atlas. Name: " + mapName);
            e.printStackTrace();
        }

        // Failed loads are not cached, so a later call retries the load and logs the failure
        // again.
        if (result != null)  atlasCache.addElement(result);

        return result;
    }

    /**
     * Reads a {@code .tra} file listing atlas names: a count byte followed by
     * that many UTF strings. Returns null on error (logs the exception).
     *
     * @param typeName resource name (without path or extension) of the list
     * @return string array of tile map names, or null on failure
     */
    public static String[] loadNames(String typeName) {
        String[] result = null;
        try {
            byte[]                data = ResourceLoader.loadBytes("lsts/" + typeName + ".tra", 0);
            ByteArrayInputStream  bin  = new ByteArrayInputStream(data);
            DataInputStream       dis  = new DataInputStream(bin);
            byte len;
            int k;

            // The count is a signed byte, so only 0..127 gives a valid array. Any read error,
            // including missing data, is caught and yields null.
            String[] names = new String[len = dis.readByte()];

            for (k = 0; k < len; k++) {
                names[k] = dis.readUTF();
            }
            result = names;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Releases any atlas in {@code oldSeq} that is not also listed in {@code neededTiles},
     * loads all entries in {@code neededTiles} if not already loaded,
     * and returns the new array.
     *
     * Released atlases are removed from the cache and have all their fields cleared.
     *
     * @param neededTiles atlas names required next
     * @param oldSeq      previous set returned by this method (or null if none)
     * @return new array of loaded Atlas objects corresponding to {@code neededTiles}
     */
    public static Atlas[] releaseUnused(String[] neededTiles, Atlas[] oldSeq) {
        int Sequence;
        int l, n, n2;
        boolean inUse;

        if (oldSeq != null) {
            for (n2 = 0; n2 < oldSeq.length; n2++) {
                inUse = false;

                for (n = 0; n < neededTiles.length; n++) {
                    // Entries compare by name, so an atlas stays in use if any needed name matches
                    // it. Null entries on either side never match.
                    if ((oldSeq[n2] != null) && (neededTiles[n] != null) &&
                        (oldSeq[n2] != null) && (oldSeq[n2].name != null) && (oldSeq[n2].name.equals(neededTiles[n]))) {
                        inUse = true;
                        break;
                    }
                }

                if ((oldSeq[n2] != null) && (oldSeq[n2].name != null) && (!inUse)) {
                    // Removing it from the cache means a later load() of this name reads the files
                    // again instead of returning this cleared object.
                    atlasCache.removeElement(oldSeq[n2]);
                    Atlas temp;

                    temp = oldSeq[n2];
                    // Clearing the fields drops the image reference for collection. The count of
                    // -1 makes every draw and size query on any stale reference do nothing or
                    // return 0.
                    temp.name      = null;
                    temp.tileImage = null;
                    temp.srcX      = null;
                    temp.srcY      = null;
                    temp.srcW      = null;
                    temp.srcH      = null;
                    temp.count     = -1;
                    // The caller's array is modified in place: released slots become null.
                    oldSeq[n2]     = null;
                }
            }
            // The collector runs only when an old set was passed, after all releases, so the freed
            // images can be reclaimed before the new loads.
            System.gc();
        }

        Sequence = 0;
        Atlas[] result = new Atlas[neededTiles.length];

        for (l = 0; l < neededTiles.length; l++) {
            // The result keeps the order of neededTiles. A name that fails to load leaves a null
            // slot, and still-cached atlases are reused from the cache.
            result[Sequence++] = load(neededTiles[l]);
        }
        return result;
    }
}

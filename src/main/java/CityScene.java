/*
 * Runs one side-scrolling level as static state: enterLevel restores saved progress into the
 * player, loads atlases and the map file, and sets up the camera and the first story trigger.
 * update then steps every active creature and pickup, spawns enemy waves when the player reaches a
 * checkpoint, locks the camera around that fight, and advances the level once the last checkpoint
 * is cleared. removeEntity feeds the same wave logic when only the player is left. render draws
 * parallax background columns, ground, map objects, creatures and the HUD onto a 128 by 128
 * screen, and saveGame writes the record that enterLevel reads. Creature and foreground sprite
 * positions are 8.8 fixed point, while camera values and map object x are whole pixels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class CityScene {
    /**
     * Left edge of the visible 128 pixel window, in world pixels; followCamera sets it from the
     * player's fixed-point x.
     */
    public static int cameraX = 0;

    /**
     * One row per level, 16 rows for levels 0 to 15, giving the x and y offset at which tile
     * featureTile + 1 is drawn beside each feature point; an empty row means only the base feature
     * tile is drawn.
     */
    private static int[][] featureOffsets = {
            new int[0],
            {14, -45}, {14, -45}, {14, -45},
            new int[0], new int[0], new int[0],
            {11, 37}, {11, 37}, {11, 37},
            new int[0], new int[0], new int[0],
            {3, 3}, {3, 3}, {3, 3}
    };
    static Atlas fallbackTiles = null;

    /**
     * Four parallel tables describe the story triggers, one index per trigger: x is compared after
     * halving, so 505 fires at pixel 252; level limits it to one level; avatar and text pick the
     * portrait and the SpriteConfig.texts entry shown.
     */
    private static int[] triggerX = {30, 505, 726, 1189, 1530, 1743, 2743, 2390, 3127, 3127, 3127};
    private static int[] triggerLevel = {0, 0, 0, 0, 0, 0, 3, 6, 9, 12, 15};
    private static int[] triggerAvatar = {-1, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4};
    private static int[] triggerText = {67, 68, 69, 70, 71, 72, 75, 76, 77, 78, 79};
    /**
     * Index of the next trigger that can fire, or -1 when the level has none left.
     */
    private static int activeTrigger = 0;

    /**
     * Pixel bounds of the view; followCamera keeps cameraX between cameraMinX and cameraMaxX -
     * 128.
     */
    public static int cameraMinX = 0;
    public static int cameraMaxX = 0;
    /**
     * Extra shift added to the camera target, held within -64..64 by setMaxCameraX and eased back
     * to zero by update, so the view glides instead of jumping when a fight lock is released.
     */
    private static int cameraOffset = 0;
    /**
     * Fixed pool of ten creatures; slot 0 holds the player and only the first entityCount slots
     * are active, so removal swaps a slot to the end instead of freeing it.
     */
    static Creature[] entities = null;
    private static int entityCount = 0;
    static Creature player = null;

    public static Atlas[] tilesets = null;

    /**
     * Level width in 8.8 fixed point; shifting right by 8 gives pixels.
     */
    private static int worldWidth;
    private static int mapWidth;
    private static int startTile;
    private static int startTileset;

    /**
     * Width of the ground tile, which also sets the column width of the background and ground
     * passes.
     */
    public static int tileSize;
    /**
     * Packed entries with the tileset in the high byte and the tile in the low byte, repeated
     * across the level by index modulo their count.
     */
    private static int[] backgroundColumns;

    public static Obstacle[] foregroundSprites;

    public static Obstacle[] walls;
    private static Pickup[] bonuses;

    public static MapObject[] mapObjects;
    private static MapObject[] backgroundObjects;
    private static MapObject[] frontObjects;
    private static int[] featureX;
    private static int featureTile;
    private static int featureTileset;

    private static int featureY = 0;

    /**
     * Checkpoint x values in pixels; index 0 holds the level's right edge and the rest follow in
     * file order. They are consumed from the end, so index checkpointCount - 1 is the current one.
     */
    private static int[] checkpoints;
    private static int checkpointCount = 0;

    static Atlas hud = null;
    static Atlas avatars = null;
    /** Half the size of the shadow under a creature, HUD entry 11. */
    public static int shadowHalfWidth;
    public static int shadowHalfHeight;
    public static TextRenderer popup = null;
    /**
     * Ammo for five weapon slots, saved and restored with the game.
     */
    static int[] ammo = new int[5];
    static final int[] boxAmmo = {0, 100, 12, 32, 16};
    /**
     * Wave number being fought at the current checkpoint; map objects whose wave matches it spawn
     * together.
     */
    static byte spawnWave = 0;

    static TextRenderer dialog = null;

    private static Oscillator windWobble = null;

    private static boolean showGoArrow;
    static Oscillator fogWobble;
    static Oscillator cameraWobble;

    /**
     * Progress marker stepped from 0 to 5 as enterLevel moves through loading.
     */
    public static int loadStage;
    public static Atlas[] tileBanks;

    static {
        fogWobble = null;
        int[] fogOffsets = {0, 10, 0};
        int[] fogDelays = {500, 1};
        // The go arrow bobs by this looping oscillator's value, offsets 0, 10, 0.
        fogWobble = new Oscillator(fogOffsets, fogDelays, true);
        cameraWobble = null;
        loadStage = 0;
    }

    public static void enterLevel(String levelName) {
        popup = null;
        loadStage = 0;
        cameraX = 30;
        // The player must exist before the save is read, since the restored fields are written
        // straight into it; on the first call this also allocates the pool.
        spawnEntity(0, cameraX, 25, (byte) 0, 0);

        // Restore the saved progress, if any
        try {
            Object unused = null;
            // Opening without create throws when no save exists, which lands in the catch and
            // clears the saved-game flag; fields read before a failure partway through the record
            // stay applied.
            RecordStore recordStore = RecordStore.openRecordStore("DoomCity", false);
            byte[] record;
            // Save record layout, read in this order: hasSavedGame flag, layer byte, armour short,
            // health short, five ammo ints, then the player state int. It must match the
            // write order in saveGame field for field.
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record = recordStore.getRecord(1)));
            KeyInput.setHasSavedGame(KeyInput.hasSavedGame = dataInputStream.readBoolean());
            player.layer = dataInputStream.readByte();
            player.armour = dataInputStream.readShort();
            player.health = dataInputStream.readShort();

            for (int i = 0; i < 5; i++) {
                ammo[i] = dataInputStream.readInt();
            }

            int savedState = dataInputStream.readInt();
            // The stored state goes back through setFrame rather than a plain field write.
            player.setFrame(1, 0, savedState, true);
            dataInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            KeyInput.hasSavedGame = false;
            KeyInput.setHasSavedGame(false);
        }

        // Reads mapObjects as left by the previous loadMap, since this level's map is loaded only
        // later; on the first entry mapObjects is null and the result is empty.
        tileBanks = loadTilesets();
        loadStage = 1;
        // Shadow half sizes come from HUD entry 11 halved by a shift, e.g. width 14 gives 7.
        shadowHalfWidth = (hud = Atlas.load("gui")).getWidth(11) >> 1;
        shadowHalfHeight = hud.getHeight(11) >> 1;
        loadStage = 2;
        // The current tileset array is passed to Atlas.releaseUnused when one exists, otherwise null is
        // passed.
        if (tilesets != null) {
            tilesets = Atlas.releaseUnused(Atlas.loadNames(levelName), tilesets);
        } else {
            tilesets = Atlas.releaseUnused(Atlas.loadNames(levelName), null);
        }

        loadStage = 3;
        // loadMap needs tilesets in place, as it reads the ground and feature tile sizes from
        // them.
        loadMap(levelName);
        loadStage = 4;
        cameraMinX = 0;
        // The camera may roam the whole level, in pixels, until a wave locks it.
        cameraMaxX = worldWidth >> 8;
        // Must follow loadMap, since it walks this level's spawnable objects.
        initEntityGraphics();
        loadStage = 5;
        player.onMoved();
        // Built once and kept across levels: twelve offsets swinging between -10 and 10 and
        // settling at 0, eleven steps of 60, created inactive so it moves only once something
        // switches it on.
        if (cameraWobble == null) {
            int[] shakeOffsets = {
                    0, -10, 10, -8, 8, -6, 6, -4, 4, -2, 2, 0
            };
            int[] shakeDelays = {
                    60, 60, 60, 60, 60, 60, 60,
                    60, 60, 60, 60
            };
            (cameraWobble = new Oscillator(shakeOffsets, shakeDelays, false)).active = false;
        }

        // Built once like the shake; its first offset comes from TextRenderer.spaceWidths[6].
        if (windWobble == null) {
            int[] windOffsets = {
                    -TextRenderer.spaceWidths[6], 64, 64, 128, 128, 64, 64, 128, 128, 64,
                    64, 128, 128, 64, 64, 128
            };
            int[] windDelays = {300, 200, 1, 100, 1, 200, 1, 100, 1, 200, 1, 100, 1, 200, 300};
            windWobble = new Oscillator(windOffsets, windDelays, false);
        }

        showGoArrow = true;
        // Picks the current level's first story trigger; the first one of level 1 lies behind the
        // player's start and shows at once.
        activeTrigger = findTrigger(KeyInput.currentLevel, 0, -1);
    }

    /**
     * Gathers the atlas names listed for each object kind of at least 1, skipping repeats with a
     * linear search, then loads each distinct name once in first-seen order.
     */
    private static Atlas[] loadTilesets() {
        Vector<String> atlasNames = new Vector<String>();
        if (mapObjects != null) {
            for (int i = 0; i < mapObjects.length; i++) {
                short id = mapObjects[i].id;
                int kind;
                if ((kind = id & 255) >= 1) {
                    String[] names = Atlas.loadNames(ItemTable.atlasNames[kind]);

                    for (int j = 0; j < names.length; j++) {
                        boolean duplicate = false;
                        for (int k = 0; k < atlasNames.size(); k++) {
                            if (atlasNames.elementAt(k).equals(names[j])) {
                                duplicate = true;
                                break;
                            }
                        }

                        if (!duplicate) {
                            atlasNames.addElement(names[j]);
                        }
                    }
                }
            }
        }

        Atlas[] atlases = new Atlas[atlasNames.size()];

        for (int i = 0; i < atlases.length; i++) {
            atlases[i] = Atlas.load((String) atlasNames.elementAt(i));
        }

        return atlases;
    }

    /**
     * Loads creature atlases for kind 0 and for every spawnable kind on the map; a kind used by
     * several objects is requested once per object.
     */
    private static void initEntityGraphics() {
        Creature.loadAtlases(0);
        for (int i = 0; i < mapObjects.length; i++) {
            short id = mapObjects[i].id;
            int kind;
            if ((kind = id & 255) >= 1) {
                Creature.loadAtlases(kind);
            }
        }
    }

    /**
     * Allocates the pool on first use with a Player in slot 0 and Monsters elsewhere; returns true
     * only on that allocating call.
     */
    private static boolean initEntitiesIfNeeded() {
        if (entities == null) {
            player = (entities = new Creature[10])[0] = new Player();

            for (int i = 1; i < entities.length; i++) {
                entities[i] = new Monster();
            }

            entityCount = 0;
            return true;
        }
        return false;
    }

    private static void spawnEntity(int type, int x, int y, byte layer, int variant) {
        // On the allocating call only type 0 goes on to initialise a slot, so the player, type 0,
        // takes slot 0 then.
        if (initEntitiesIfNeeded() && type != 0) return;
        // Past ten creatures further spawns are dropped silently.
        if (entityCount >= 10) return;
        entities[entityCount++].init(type, x, y, layer, variant);
    }

    /**
     * Swaps the removed creature with the last active one and shrinks the count; when only the
     * player remains, the fight at the current checkpoint moves on to its next wave.
     */
    public static void removeEntity(Creature entity) {
        if (initEntitiesIfNeeded()) return;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == entity) {
                int index = i;
                if (initEntitiesIfNeeded()) {
                    return;
                }

                // Move the removed entity behind the active ones
                if (index != entityCount - 1) {
                    Creature swapped = entities[index];
                    entities[index] = entities[entityCount - 1];
                    entities[entityCount - 1] = swapped;
                }

                entityCount--;
                if (entityCount == 1) {
                    setMaxCameraX(worldWidth >> 8);
                    // Chosen so followCamera's target, player pixel x - 64 + offset, equals the
                    // current cameraX: the view stays put and update eases it back toward the
                    // player. Example: cameraX 400 and player at 420 give offset 44 and target
                    // 400.
                    cameraOffset = cameraX - (player.x >> 8) + 64;
                    // Tries the next wave at the same checkpoint; a true result means the
                    // checkpoint was used up or the level changed, so the go arrow returns and the
                    // wave count restarts.
                    spawnWave++;
                    if (updateSpawns()) {
                        showGoArrow = true;
                        spawnWave = 0;
                        return;
                    }

                    dialog = null;
                }
                break;
            }
        }
    }

    /**
     * Reads the level's map file in two blocks: layout and ground tile first, then objects,
     * feature points and checkpoints. Returns false when the file is missing or a read fails,
     * keeping any fields already set by the partial read.
     */
    private static boolean loadMap(String levelName) {
        byte[] data;
        if ((data = ResourceLoader.loadBytes("maps/" + levelName + ".map", 0)) == null) {
            return false;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            // Leading byte is skipped.
            dis.readByte();
            mapWidth = dis.readShort();
            int columnCount = dis.readShort();
            backgroundColumns = new int[columnCount];

            int i;
            for (i = 0; i < columnCount; i++) {
                backgroundColumns[i] = dis.readShort();
            }

            boolean hasBackRow = dis.readBoolean();
            short groundEntry = dis.readShort();
            // The ground entry packs the tileset in the high byte and the tile in the low byte,
            // e.g. 0x0203 is tile 3 of tileset 2.
            startTile = groundEntry & 255;
            startTileset = groundEntry >> 8 & 255;
            tileSize = tilesets[startTileset].srcW[startTile];

            // A row of mapWidth - 1 shorts follows only when the flag is set; its values are read
            // and dropped.
            for (i = 1; i < mapWidth; i++) {
                if (hasBackRow) {
                    dis.readShort();
                }
            }

            // Optional row of mapWidth shorts, also read and dropped.
            if (dis.readBoolean()) {
                for (i = 0; i < mapWidth; i++) {
                    dis.readShort();
                }
            }
        } catch (IOException e) {
            IOException error = e;
            e.printStackTrace();
            return false;
        }

        try {
            // Unsigned multiplier applied to the variant of each non-pickup object, e.g. byte 3
            // turns variant 5 into 15.
            byte multiplierByte = dis.readByte();
            int multiplier = multiplierByte & 255;
            mapObjects = readObjects(dis, (byte) 1);
            int pickupCount = 0;

            int i;
            for (i = 0; i < mapObjects.length; i++) {
                // A low byte of 8 or below marks a pickup; this count sizes both split arrays, so
                // the test must match the one in the next loop.
                if ((mapObjects[i].id & 255) <= 8) {
                    pickupCount++;
                } else {
                    mapObjects[i].variant *= multiplier;
                }
            }

            // Split the objects into pickups and spawnable entities
            bonuses = new Pickup[pickupCount];
            MapObject[] spawnables = new MapObject[mapObjects.length - pickupCount];
            int spawnableIndex = 0;
            pickupCount = 0;

            for (i = 0; i < mapObjects.length; i++) {
                MapObject object = mapObjects[i];
                if ((object.id & 255) <= 8) {
                    // Ids are rebased per group: pickup id 5 becomes 2, and spawnable id 10
                    // becomes kind 2.
                    object.id = (short) ((object.id & 255) - 3);
                    bonuses[pickupCount++] = new Pickup(object);
                } else {
                    object.id = (short) ((object.id & 255) - 8);
                    spawnables[spawnableIndex++] = object;
                }
            }

            // From here mapObjects holds only spawnables, keyed by kind.
            mapObjects = spawnables;
            // Walls come next, then foreground sprites, each wrapped as an Obstacle in file order.
            MapObject[] obstacleObjects = readObjects(dis, (byte) 0);
            walls = new Obstacle[obstacleObjects.length];

            int j;
            for (j = 0; j < obstacleObjects.length; j++) {
                walls[j] = new Obstacle(obstacleObjects[j]);
            }

            obstacleObjects = readObjects(dis, (byte) 0);
            foregroundSprites = new Obstacle[obstacleObjects.length];

            for (j = 0; j < obstacleObjects.length; j++) {
                foregroundSprites[j] = new Obstacle(obstacleObjects[j]);
            }

            backgroundObjects = readObjects(dis, (byte) 0);
            frontObjects = readObjects(dis, (byte) 0);
            short featureEntry = dis.readShort();
            featureTile = featureEntry & 255;
            featureTileset = featureEntry >> 8 & 255;
            MapObject[] featurePoints = null;
            // Feature points carry only an x.
            featurePoints = readObjects(dis, (byte) 2);
            featureX = new int[featurePoints.length];

            for (i = 0; i < featurePoints.length; i++) {
                featureX[i] = (short) featurePoints[i].x;
            }

            // Features stand on a line at y 98, so the tile's top is 98 minus its height; e.g.
            // height 40 puts it at 58.
            featureY = 98 - tilesets[featureTileset].getHeight(featureTile);
            // World width in 8.8 fixed point
            worldWidth = tileSize * mapWidth << 8;
            MapObject[] checkpointObjects = null;
            checkpointObjects = readObjects(dis, (byte) 2);
            // One extra slot lets the level's right edge act as the final checkpoint, reached only
            // after every map checkpoint is used up.
            checkpoints = new int[checkpointObjects.length + 1];
            checkpoints[0] = worldWidth >> 8;

            for (i = 0; i < checkpointObjects.length; i++) {
                checkpoints[i + 1] = (short) checkpointObjects[i].x;
            }

            checkpointCount = checkpoints.length;
            return true;
        } catch (IOException e) {
            IOException error = e;
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads a short count, then that many records whose layout depends on type: 2 is x only; 1 is
     * an unsigned variant byte, id, wave byte, x, y; 0 is id, flag boolean, x, y.
     */
    private static MapObject[] readObjects(DataInputStream dis, byte type) throws IOException {
        MapObject[] objects = new MapObject[dis.readShort()];

        for (int i = 0; i < objects.length; i++) {
            MapObject object = new MapObject();
            if (type == 2) {
                object.x = dis.readShort();
            } else {
                if (type == 1) {
                    object.variant = dis.readByte() & 255;
                }

                object.id = dis.readShort();
                if (type == 1) {
                    object.wave = dis.readByte();
                } else {
                    object.flag = dis.readBoolean();
                }

                object.x = dis.readShort();
                object.y = dis.readShort();
            }

            objects[i] = object;
        }

        return objects;
    }

    /**
     * Low byte of a packed tile entry, e.g. 773 gives 5.
     */
    public static int lowByte(int value) {
        return value & 255;
    }

    /**
     * High byte of a packed tile entry, e.g. 773 gives 3.
     */
    public static int highByte(int value) {
        return value >> 8 & 255;
    }

    /**
     * Draws back to front: background columns at 1/8 camera speed, half-speed background objects,
     * the ground row, foreground sprites, front objects and features, then creatures unless layer
     * is 2, and the HUD only for layer 0. Each pass resets the clip to the full 128 by 128 screen
     * before drawing and subtracts 30 from world y.
     */
    public static void render(Graphics graphics, byte layer) {
        Graphics tileGraphics = graphics;
        int scroll = cameraX >> 3;

        // Example: cameraX 800 and tileSize 32 give scroll 100, start x -4 and tiles 3 to 7,
        // covering the screen with a partial column at each side.
        int x = 0 - scroll % tileSize;
        for (int tile = scroll / tileSize; tile < 1 + (scroll + 128) / tileSize; tile++) {
            tileGraphics.setClip(0, 0, 128, 128);
            int bgEntry = backgroundColumns[tile % backgroundColumns.length];
            tilesets[bgEntry >> 8 & 255].drawAt(tileGraphics, bgEntry & 255, x, -30);
            x += tileSize;
        }

        Graphics backGraphics = graphics;
        int backLength = backgroundObjects.length;
        Object unusedBack = null;
        int backIndex = -1;

        // Objects right of the screen are skipped; the pass ends at the first object whose drawAt
        // returns true.
        while (++backIndex < backLength) {
            MapObject object;
            if ((x = (object = backgroundObjects[backIndex]).x - (cameraX >> 1)) >= 128) {
                continue;
            }

            backGraphics.setClip(0, 0, 128, 128);
            Atlas atlas;
            if ((atlas = tilesets[object.id >> 8 & 255]).drawAt(backGraphics, object.id & 255, x, object.y - 30)) {
                break;
            }
        }

        Graphics wallGraphics = graphics;
        // Ground tiles scroll at full camera speed plus the shake offset; one tile beyond 128
        // covers the partial column.
        x = 0 - cameraX % tileSize + cameraWobble.value;

        for (int i = 0; i < 128 + tileSize; i += tileSize) {
            wallGraphics.setClip(0, 0, 128, 128);
            tilesets[startTileset].drawAt(wallGraphics, startTile, x + i, 30);
        }

        Graphics fgGraphics = graphics;
        int fgLength = foregroundSprites.length;
        Object unusedFg = null;
        int fgIndex = -1;

        while (++fgIndex < fgLength) {
            Obstacle sprite;
            // Foreground sprite positions are 8.8 fixed point, so they shift right by 8 before the
            // camera is subtracted.
            if ((x = ((sprite = foregroundSprites[fgIndex]).x >> 8) - cameraX + cameraWobble.value) >= 128) {
                continue;
            }

            fgGraphics.setClip(0, 0, 128, 128);
            if (tilesets[sprite.kind].drawAt(fgGraphics, sprite.variant, x, (sprite.y >> 8) - 30)) {
                break;
            }
        }

        Graphics frontGraphics = graphics;
        int frontLength = frontObjects.length;
        Object unusedFront = null;
        int frontIndex = -1;

        while (++frontIndex < frontLength) {
            MapObject object;
            if ((x = (object = frontObjects[frontIndex]).x - cameraX + cameraWobble.value) >= 128) {
                continue;
            }

            frontGraphics.setClip(0, 0, 128, 128);
            Atlas atlas;
            if ((atlas = tilesets[object.id >> 8 & 255]).drawAt(frontGraphics, object.id & 255, x, object.y - 30)) {
                break;
            }
        }

        Graphics featureGraphics = graphics;
        int featureIndex = -1;

        while (++featureIndex < featureX.length) {
            if ((x = featureX[featureIndex] - cameraX + cameraWobble.value) >= 128) {
                continue;
            }

            featureGraphics.setClip(0, 0, 128, 128);
            // The offset tile is drawn first so the base tile lands on top of it.
            if (featureOffsets[KeyInput.currentLevel].length > 0) {
                tilesets[featureTileset].drawAt(featureGraphics, featureTile + 1, x + featureOffsets[KeyInput.currentLevel][0], featureY + featureOffsets[KeyInput.currentLevel][1] - 30);
            }

            featureGraphics.setClip(0, 0, 128, 128);
            if (tilesets[featureTileset].drawAt(featureGraphics, featureTile, x, featureY - 30)) {
                break;
            }
        }

        if (layer != 2) {
            GameObject.drawAll(graphics, 0, 0, 128, 128, cameraX + cameraWobble.value);
        }

        if (layer == 0) {
            Graphics hudGraphics = graphics;
            graphics.setClip(0, 0, 128, 128);
            drawHudItem(hudGraphics, 125, 2, 1, false);
            hudGraphics.setClip(0, 0, 128, 128);
            // The weapon icon is entry 6 plus the player's state, nudged by per-state offsets from
            // Palette.
            drawHudItem(hudGraphics, 126 + Palette.WEAPON_ICON_DX[player.state], 2 + Palette.WEAPON_ICON_DY[player.state], 6 + player.state, false);
            if (popup != null) {
                hudGraphics.setClip(0, 0, 128, 128);
                popup.drawLine(hudGraphics, 92, 1, 0, 4);
            }

            drawHudItem(hudGraphics, 2, 2, 0, true);
            int fill;
            // Health fill scales to 25 pixels at the type's max health and is capped at 22 for the
            // clip; e.g. 60 of 100 gives 15. The marker, entry 3, is drawn right-aligned so its
            // right edge sits at the fill end, clipped to the bar.
            x = (fill = 25 * player.health / ItemTable.maxHealth[player.type]) < 22 ? fill : 22;
            hudGraphics.setClip(0, 0, 128, 128);
            hudGraphics.clipRect(41, 5, x, 3);
            drawHudItem(hudGraphics, 41, 5, 2, true);
            // drawHudItem resets the clip after each draw, so the bar clip must be set again
            // before the marker.
            hudGraphics.setClip(41, 5, x, 3);
            drawHudItem(hudGraphics, fill + 41, 5, 3, false);
            // The armour bar is full at 20. For example, an armour of 8 gives a fill of 10.
            x = (fill = 25 * player.armour / 20) < 22 ? fill : 22;
            hudGraphics.setClip(41, 14, x, 3);
            drawHudItem(hudGraphics, 41, 14, 5, true);
            hudGraphics.setClip(41, 14, x, 3);
            drawHudItem(hudGraphics, fill + 41, 14, 3, false);
            if (showGoArrow) {
                drawHudItem(hudGraphics, fogWobble.value + 118, 72, 4, false);
            }
        }
    }

    /**
     * Draws one HUD atlas entry either left-aligned at x or right-aligned so its right edge is x,
     * then restores the full-screen clip for the next caller.
     */
    static void drawHudItem(Graphics graphics, int x, int y, int index, boolean isLeft) {
        Graphics target = graphics;
        if (isLeft) {
            hud.drawAt(graphics, index, x, y);
        } else {
            hud.drawAt(graphics, index, x - hud.getWidth(index), y);
        }

        target.setClip(0, 0, 128, 128);
    }

    /**
     * Steps every active creature and pickup, then the spawn logic; when that moves to a next
     * level or pops a checkpoint it returns false at once, without collecting visible objects.
     * Otherwise it eases the camera, animates the arrow and shake, and may open a story screen,
     * returning true when a redraw is needed.
     */
    public static boolean update(int dt) {
        boolean needsRedraw = false;

        for (int i = 0; i < entityCount; i++) {
            needsRedraw |= entities[i].update(dt);
        }

        for (int i = 0; i < bonuses.length; i++) {
            needsRedraw |= bonuses[i].update(dt);
        }

        if (updateSpawns()) {
            return false;
        } else {
            GameObject.collectVisible(cameraX, cameraX + 128, walls, bonuses, entities, entityCount);
            // Ease the camera offset back to zero
            if (cameraOffset != 0) {
                if (cameraOffset > 0) {
                    // The offset moves toward zero by dt / 10 per call and stops at zero; e.g. 40
                    // with dt 100 becomes 30, and a dt below 10 leaves it unchanged.
                    if ((cameraOffset -= dt / 10) < 0) {
                        cameraOffset = 0;
                    }
                } else if ((cameraOffset += dt / 10) > 0) {
                    cameraOffset = 0;
                }

                followCamera(player.x);
                needsRedraw = true;
            }

            if (showGoArrow) {
                // The value before advance is compared with what advance returns; a change asks
                // for a redraw.
                needsRedraw |= fogWobble.value != fogWobble.advance(dt);
            }

            // Trigger x values are halved before comparing with the player's pixel x. Once a
            // trigger fires, the next one is searched for excluding it.
            // Only play opens a story line: the interruption and game-over screens update the scene too.
            if (activeTrigger != -1 && KeyInput.gameState == 10
                    && player.x >> 8 >= triggerX[activeTrigger] / 2
                    && KeyInput.currentLevel == triggerLevel[activeTrigger]) {
                KeyInput.headerText = SpriteConfig.texts[triggerText[activeTrigger]];
                KeyInput.avatarIndex = triggerAvatar[activeTrigger];
                // After switching to state 29 with the trigger's header and avatar, the next
                // trigger is searched from the player's pixel x, skipping the one that fired.
                KeyInput.changeState((byte) 29);
                activeTrigger = findTrigger(KeyInput.currentLevel, player.x >> 8, activeTrigger);
                return true;
            } else {
                if (cameraWobble != null) {
                    needsRedraw |= cameraWobble.value != cameraWobble.advance(dt);
                }

                return needsRedraw;
            }
        }
    }

    /**
     * Returns the index of the trigger with the smallest halved x that is at least minX on the
     * level, or -1 if there is none. On ties the later index wins because of the <= comparison.
     */
    private static int findTrigger(int level, int minX, int exclude) {
        int result = -1;
        int best = Integer.MAX_VALUE;

        for (int i = 0; i < triggerX.length; i++) {
            if (exclude != i
                    && level == triggerLevel[i]
                    && triggerX[i] / 2 >= minX
                    && triggerX[i] / 2 <= best) {
                best = triggerX[i] / 2;
                result = i;
            }
        }

        return result;
    }

    /**
     * Picks the spawn point from the current checkpoint and acts on it: past the level end it
     * advances the level and saves; at a reached checkpoint with only the player alive it spawns
     * that wave or pops the checkpoint. Returns true when it popped a checkpoint with more
     * remaining or moved to a level of 15 or below.
     */
    private static boolean updateSpawns() {
        // MAX_VALUE: level finished, MIN_VALUE: next checkpoint not reached yet
        int spawnX;
        if (checkpointCount <= 0) {
            spawnX = Integer.MAX_VALUE;
        } else {
            int playerX = player.x >> 8;
            int last = checkpointCount - 1;
            int checkpoint;
            // MIN_VALUE only while spawnWave is 0, so later waves of a started fight spawn
            // wherever the player stands; the repeated checkpointCount test is already known true
            // here.
            spawnX = (checkpoint = checkpoints[last]) > playerX && spawnWave == 0 ? Integer.MIN_VALUE : (checkpointCount > 0 ? checkpoints[checkpointCount - 1] : Integer.MAX_VALUE);
        }

        if (spawnX == Integer.MAX_VALUE) {
            KeyInput.currentLevel++;
            if (KeyInput.currentLevel > KeyInput.maxUnlocked) {
                KeyInput.maxUnlocked = KeyInput.currentLevel;
            }

            // Past level 15 the game wraps to level 0 with the saved flag cleared and state 25,
            // and this path returns false; lower levels save and switch to state 15.
            if (KeyInput.currentLevel > 15) {
                KeyInput.currentLevel = 0;
                KeyInput.setHasSavedGame(false);
                saveGame();
                KeyInput.clearKeys();
                KeyInput.pressedKeys = 0;
                KeyInput.changeState((byte) 25);
            } else {
                saveGame();
                KeyInput.clearKeys();
                KeyInput.pressedKeys = 0;
                KeyInput.changeState((byte) 15);
                return true;
            }
        } else if (spawnX != Integer.MIN_VALUE) {
            boolean spawned = false;
            if (entityCount == 1) {
                for (int i = 0; i < mapObjects.length; i++) {
                    MapObject object;
                    // Objects of the current wave within 90 pixels either side of the checkpoint
                    // spawn 90 pixels further out on their own side at y minus 102, e.g.
                    // checkpoint 1000 and object x 1050 spawn at 1140. The checkpointCount > 1
                    // test keeps the level edge in slot 0 from spawning anything.
                    if ((object = mapObjects[i]).x >= spawnX - 90
                            && object.x <= spawnX + 90
                            && object.wave == spawnWave
                            && checkpointCount > 1) {
                        // Set for kind 0 objects too, which still lock the camera though no
                        // creature is created.
                        spawned = true;
                        short id;
                        int kind;
                        if ((kind = (id = mapObjects[i].id) & 255) >= 1) {
                            spawnEntity(kind, object.x + (object.x >= spawnX ? 90 : -90), object.y - 102, object.wave, object.variant);
                        }
                    }
                }

                // With no object for this wave the checkpoint is popped; once none are left the
                // arrow shows and the next call ends the level.
                if (!spawned) {
                    if (--checkpointCount <= 0) {
                        showGoArrow = true;
                        spawnWave = 0;
                        return false;
                    }

                    return true;
                }

                // Locks the camera to a 180 pixel window centred on the checkpoint, e.g.
                // checkpoint 1000 gives 910 to 1090.
                setMinCameraX(spawnX - 90);
                setMaxCameraX(spawnX + 90);
                showGoArrow = false;
            }
        }

        return false;
    }

    /**
     * Lower camera bound, never below 0.
     */
    private static void setMinCameraX(int minX) {
        cameraMinX = minX;
        if (minX < 0) {
            cameraMinX = 0;
        }
    }

    /**
     * Also clamps cameraOffset to -64..64; a bound past the level's right edge is pulled back to
     * it and the lower bound is moved to 180 pixels left of it.
     */
    private static void setMaxCameraX(int maxX) {
        if (cameraOffset < 0) {
            if (cameraOffset < -64) {
                cameraOffset = -64;
            }
        } else if (cameraOffset > 0) {
            if (cameraOffset > 64) {
                cameraOffset = 64;
            }
        }

        cameraMaxX = maxX;
        if (maxX > worldWidth >> 8) {
            setMinCameraX((cameraMaxX = worldWidth >> 8) - 180);
        }
    }

    /**
     * Aims to put the player 64 pixels from the left of the 128 pixel screen, shifted by
     * cameraOffset, then clamps to the bounds. Example: player at 300 pixels, offset 0 and bounds
     * 0 and 1000 give cameraX 236.
     */
    public static void followCamera(int playerX) {
        int target;
        if ((target = (playerX >> 8) - 64 + cameraOffset) < cameraMinX) {
            cameraX = cameraMinX;
        } else {
            if (target > cameraMaxX - 128) {
                cameraX = cameraMaxX - 128;
                return;
            }

            cameraX = target;
        }
    }

    /**
     * Writes the save record in the order enterLevel reads it, overwriting record 1 when the store
     * holds any record and adding one otherwise; any exception is swallowed without notice.
     */
    public static void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("DoomCity", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(buffer);
            dout.writeBoolean(KeyInput.hasSavedGame);
            dout.writeByte(player.layer);
            dout.writeShort(player.armour);
            // Health is read through a cast, so player must be a Player, which
            // initEntitiesIfNeeded places in slot 0.
            dout.writeShort(((Player) player).health);

            for (int i = 0; i < 5; i++) {
                dout.writeInt(ammo[i]);
            }

            dout.writeInt(player.state);
            dout.close();
            byte[] data = buffer.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
            buffer.close();
        } catch (Exception e) {
        }
    }
}

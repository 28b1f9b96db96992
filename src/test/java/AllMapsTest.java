/*
 * Loads the 16 maps map00 to map15 in turn and drives each one's spawns without the game loop, by
 * putting the player on each stored checkpoint from the last entry down and removing every
 * creature the wave brings. For each level it checks that the map file exists, that the level's
 * trigger positions lie inside its width, that each checkpoint brings a creature whose current
 * animation has a sprite set, and that reaching the right edge leaves no checkpoint. Across all
 * maps it expects every non-player creature type to appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class AllMapsTest {
    /**
     * The loops below read a count of 1 as no monster left and take monsters from index 1.
     */
    private static int count() {
        return (Integer) Phone.scene("entityCount");
    }

    @Test
    public void everyMapLoadsAndIsFinishedThroughItsCheckpoints() throws Exception {
        Phone.toMainMenu();
        // The private method is called by reflection, so a spawn check runs at once, without
        // walking or frames.
        Method updateSpawns = CityScene.class.getDeclaredMethod("updateSpawns");
        updateSpawns.setAccessible(true);
        int[] triggerX = (int[]) Phone.scene("triggerX");
        int[] triggerLevel = (int[]) Phone.scene("triggerLevel");
        Set<Integer> types = new HashSet<>();
        for (int level = 0; level < 16; level++) {
            // as the level's intro loads it
            KeyInput.currentLevel = level;
            // Reset as the intro does it; clearing the sprite cache makes sets load against this
            // level's atlases instead of coming back by file name.
            CityScene.entities = null;
            CityScene.mapObjects = null;
            CityScene.spawnWave = 0;
            SpriteSet.init();
            // Two digits: level 7 gives "map07", level 12 "map12".
            String name = "map" + (level < 10 ? "0" : "") + level;
            assertNotNull(name, ResourceLoader.loadBytes("maps/" + name + ".map", 0));
            CityScene.enterLevel(name);
            int width = CityScene.cameraMaxX;
            for (int i = 0; i < triggerX.length; i++) {
                // Trigger positions are halved before the test, so a trigger of 600 must fall
                // below a width of 300.
                assertTrue("level " + level + " holds its story line", triggerLevel[i] != level || triggerX[i] / 2 < width);
            }

            int[] checkpoints = (int[]) Phone.scene("checkpoints");
            while ((Integer) Phone.scene("checkpointCount") > 1) {
                // Positions are 8.8 fixed point: pixel 330 becomes 84480.
                CityScene.player.x = checkpoints[(Integer) Phone.scene("checkpointCount") - 1] << 8;
                updateSpawns.invoke(null);
                assertTrue("level " + level + ": a checkpoint brings a wave", count() > 1);
                while (count() > 1) {
                    Creature monster = CityScene.entities[1];
                    types.add(monster.type);
                    assertNotNull(monster.sprites[monster.animIndex]);
                    CityScene.removeEntity(monster);
                }
            }
            CityScene.player.x = width << 8;
            updateSpawns.invoke(null);
            assertEquals("level " + level + " is finished", 0, Phone.scene("checkpointCount"));
        }
        // atlasNames holds 21 names with the player at 0, so 20 types must have been seen.
        assertEquals("every creature type of the tables", ItemTable.atlasNames.length - 1, types.size());
    }
}

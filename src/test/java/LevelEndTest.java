/*
 * Starts from the first level's edge with one checkpoint left and armour 7; walking right saves
 * the game with that armour and sets currentLevel and maxUnlocked to 1, and Fire then loads map01.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void theWorldsEdgeAfterTheLastCheckpointSavesAndLoadsTheNextLevel() throws Exception {
        Phone.toPlay();
        // every checkpoint of level 1 is behind: only the world's edge is left
        Phone.setScene("checkpointCount", 1);
        CityScene.player.armour = 7;
        CityScene.player.x = 1150 << 8;
        Phone.walkRightUntil(15);
        assertEquals(1, KeyInput.currentLevel);
        assertEquals(1, KeyInput.maxUnlocked);
        RecordStore store = RecordStore.openRecordStore("DoomCity", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals("a saved game", true, saved.readBoolean());
        // The byte between the saved flag and the armour is skipped.
        saved.readByte();
        assertEquals("with the armour", 7, saved.readShort());
        store.closeRecordStore();

        Phone.pressUntil(Phone.FIRE, 10);
        // 44 tiles of 40 pixels give 1760.
        assertEquals("map01 is as wide as its 44 tiles", 44 * 40, CityScene.cameraMaxX);
    }
}

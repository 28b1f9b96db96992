/*
 * Writes the settings store and the game store as an earlier run would leave them, then drives the
 * screens to the new-game menu's second entry. It checks that the resumed game has the saved
 * level, health, armour, weapon and ammo.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {
    /**
     * The record is added to whatever the store already holds; the game reads record 1.
     */
    private static void write(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    @Test
    public void continueResumesTheGameSavedByAnEarlierRun() throws Exception {
        Phone.start();
        // what an earlier run left: level 8 with a gun and 5 rounds
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream settings = new DataOutputStream(bytes);
        // Settings: two bytes, then three booleans; ExitTest reads the second byte as the highest
        // level reached.
        settings.writeByte(7);
        settings.writeByte(7);
        settings.writeBoolean(false);
        settings.writeBoolean(true);
        settings.writeBoolean(true);
        write("DoomCityStatic", bytes.toByteArray());
        bytes.reset();
        DataOutputStream game = new DataOutputStream(bytes);
        // Game: the saved flag, a byte, armour 9 and health 33 as shorts, one int of ammo per
        // weapon state 0..4, then an int that the asserts below expect back as weapon state 2.
        game.writeBoolean(true);
        game.writeByte(1);
        game.writeShort(9);
        game.writeShort(33);
        for (int ammo : new int[]{0, 0, 5, 0, 0}) {
            game.writeInt(ammo);
        }
        game.writeInt(2);
        write("DoomCity", bytes.toByteArray());

        Phone.pressUntil(Phone.FIRE, 15);
        Phone.pressUntil(Phone.FIRE, 26);
        Phone.pressUntil(Phone.RIGHT_SOFT, 11);
        Phone.select("mainMenu", 0);
        Phone.pressUntil(Phone.FIRE, 12);
        Phone.select("newGameMenu", 1);
        Phone.pressUntil(Phone.FIRE, 15);
        Phone.pressWhile(Phone.FIRE, 15);
        // Levels count from 0, so 7 is the eighth.
        assertEquals(7, KeyInput.currentLevel);
        assertEquals(33, CityScene.player.health);
        assertEquals(9, CityScene.player.armour);
        assertEquals("the gun", 2, CityScene.player.state);
        assertEquals(5, CityScene.ammo[2]);
    }
}

/*
 * Chooses main-menu entry 5, backs out of the state-24 prompt once with the right soft key, sets
 * maxUnlocked to 6, then confirms and waits until the game loop stops. It then checks that the
 * settings record holds 6 and that the game store has one record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
    /**
     * The loop's thread isn't held by the test, so every thread's stack is scanned for a
     * KeyInput.run frame.
     */
    private static boolean loopRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("KeyInput") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exitAsksThenSavesTheSettingsAndCloses() throws Exception {
        Phone.toMainMenu();
        Phone.select("mainMenu", 5);
        Phone.pressUntil(Phone.FIRE, 24);
        Phone.pressUntil(Phone.RIGHT_SOFT, 11);
        KeyInput.maxUnlocked = 6;
        Phone.pressUntil(Phone.FIRE, 24);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil(() -> !loopRuns(), 5000);

        RecordStore store = RecordStore.openRecordStore("DoomCityStatic", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The first byte is skipped; the second is the highest level.
        saved.readByte();
        assertEquals("the highest level reached", 6, saved.readByte());
        assertEquals(1, RecordStore.openRecordStore("DoomCity", false).getNumRecords());
        assertFalse(loopRuns());
    }
}

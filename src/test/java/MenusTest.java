/*
 * Walks the main menu, settings, help, an interruption by another screen and the pause menu by key
 * presses, checking menu markers, saved settings and the help scroll offset. The class setup
 * reaches the main menu once, and each test returns to it (state 11), so all the tests share one
 * running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens around play, each test starting and ending on the main menu. */
public class MenusTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu();
    }

    /**
     * Reads KeyInput's private mainMenu field by reflection to check its marker.
     */
    private static ListMenu mainMenu() {
        return (ListMenu) Phone.get(KeyInput.class, "mainMenu");
    }

    @Test
    public void theMainMenuWrapsAtBothEnds() {
        // Down from the last entry, 5, wraps to 0, and Up wraps back to 5.
        Phone.select("mainMenu", 5);
        Phone.press(Phone.DOWN);
        Phone.sleep(100);
        assertEquals(0, mainMenu().getSelected());
        Phone.press(Phone.UP);
        Phone.sleep(100);
        assertEquals(5, mainMenu().getSelected());
    }

    @Test
    public void settingsToggleSoundAndMusicAndAreSavedOnLeaving() throws Exception {
        Phone.select("mainMenu", 2);
        Phone.pressUntil(Phone.FIRE, 13);
        boolean sound = KeyInput.soundEnabled;
        Phone.select("settingsMenu", 0);
        Phone.press(Phone.FIRE);
        Phone.sleep(200);
        assertEquals(!sound, KeyInput.soundEnabled);
        Phone.select("settingsMenu", 1);
        Phone.press(Phone.FIRE);
        Phone.sleep(200);
        assertFalse(KeyInput.musicEnabled);
        Phone.select("settingsMenu", 2);
        // Leaving the settings writes them: record 1 of the DoomCityStatic store holds two leading
        // bytes, then the sound flag, then the music flag.
        Phone.pressUntil(Phone.FIRE, 11);

        RecordStore store = RecordStore.openRecordStore("DoomCityStatic", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        saved.readByte();
        saved.readByte();
        assertEquals(!sound, saved.readBoolean());
        assertFalse(saved.readBoolean());
        // Music is switched back on for the tests that follow.
        KeyInput.musicEnabled = true;
    }

    @Test
    public void helpScrollsWhileLinesRemainAndGoesBack() {
        Phone.select("mainMenu", 3);
        Phone.pressUntil(Phone.FIRE, 16);
        // Forty long holds of Down scroll past the end, so the offset must stop at lineCount minus
        // the lines that fit.
        for (int i = 0; i < 40; i++) {
            Phone.hold(Phone.DOWN, 60);
        }
        int lines = ((TextRenderer) Phone.get(KeyInput.class, "helpText")).lineCount;
        int visible = 78 / TextRenderer.fontHeights[5] - 1;
        assertEquals("the last line shows at the bottom", lines - visible, Phone.get(KeyInput.class, "scrollOffset"));
        for (int i = 0; i < 40; i++) {
            Phone.hold(Phone.UP, 60);
        }
        // Scrolled back to the top, the offset rests at -1.
        assertEquals(-1, Phone.get(KeyInput.class, "scrollOffset"));
        Phone.pressUntil(Phone.RIGHT_SOFT, 11);
    }

    @Test
    public void anotherScreenOfThePhoneInterruptsAndAnyKeyComesBack() {
        Phone.select("mainMenu", 2);
        Phone.pressUntil(Phone.FIRE, 13);
        // Showing a Form in place of the canvas interrupts the game (state 32); once the canvas is
        // back, a key such as 0 returns it to the settings screen, state 13.
        Display display = Display.getDisplay(KeyInput.midlet);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Phone.waitFor(32);
        display.setCurrent(canvas);
        Phone.sleep(500);
        Phone.pressUntil('0', 13);
        Phone.select("settingsMenu", 2);
        Phone.pressUntil(Phone.FIRE, 11);
    }

    @Test
    public void pauseResumesPlayAndQuitAsksFirst() {
        Phone.select("mainMenu", 0);
        Phone.pressUntil(Phone.FIRE, 12);
        Phone.select("newGameMenu", 0);
        Phone.pressUntil(Phone.FIRE, 20);
        Phone.pressUntil(Phone.FIRE, 15);
        Phone.pressWhile(Phone.FIRE, 15);
        Phone.sleep(300);
        // Any story panel open at the start of play is read first, so that RIGHT_SOFT reaches the
        // pause menu.
        Phone.closePanels();
        Phone.pressUntil(Phone.RIGHT_SOFT, 14);
        Phone.select("pauseMenu", 0);
        Phone.pressUntil(Phone.FIRE, 10);
        // From play, * opens the pause menu as RIGHT_SOFT does.
        Phone.pressUntil('*', 14);
        Phone.select("pauseMenu", 2);
        Phone.pressUntil(Phone.FIRE, 22);
        // Quit asks first: RIGHT_SOFT at the question goes back to the pause menu, and LEFT_SOFT
        // confirms and returns to the main menu.
        Phone.pressUntil(Phone.RIGHT_SOFT, 14);
        Phone.pressUntil(Phone.FIRE, 22);
        Phone.pressUntil(Phone.LEFT_SOFT, 11);
        assertTrue(KeyInput.previousState == 22);
    }
}

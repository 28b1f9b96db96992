/*
 * Checks by key presses which level select entries open: an entry stays closed until
 * KeyInput.maxUnlocked reaches it, and once a game is saved, picking a level asks first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
    /**
     * From the main menu through New game's first entry to the level select list, state 20.
     */
    private static void toLevelSelect() {
        Phone.select("mainMenu", 0);
        Phone.pressUntil(Phone.FIRE, 12);
        Phone.select("newGameMenu", 0);
        Phone.pressUntil(Phone.FIRE, 20);
    }

    /** Selects the entry of a closed level: nothing happens. */
    private static void assertClosed(String level, int entry) {
        Phone.select("levelSelectMenu", entry);
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertEquals(level + " is closed", 20, KeyInput.gameState);
    }

    @Test
    public void entriesOpenWithProgressAndASavedGameAsksFirst() {
        Phone.toMainMenu();
        toLevelSelect();
        assertClosed("level 2", 1);
        Phone.select("levelSelectMenu", 6);
        Phone.pressUntil(Phone.FIRE, 12);

        // level 5 reached: the entries of levels 2 and 5 open
        KeyInput.maxUnlocked = 4;
        Phone.select("newGameMenu", 0);
        Phone.pressUntil(Phone.FIRE, 20);
        assertClosed("level 8", 3);
        // Entry 2 starts level index 4, which is open once maxUnlocked is 4.
        Phone.select("levelSelectMenu", 2);
        Phone.pressUntil(Phone.FIRE, 15);
        assertEquals(4, KeyInput.currentLevel);
        Phone.pressWhile(Phone.FIRE, 15);

        // Quits play through the pause menu and its question, back to the main menu.
        Phone.pressUntil(Phone.RIGHT_SOFT, 14);
        Phone.select("pauseMenu", 2);
        Phone.pressUntil(Phone.FIRE, 22);
        Phone.pressUntil(Phone.LEFT_SOFT, 11);
        toLevelSelect();
        Phone.select("levelSelectMenu", 0);
        // Entry 0 now asks first (state 23): RIGHT_SOFT goes back to the list, and LEFT_SOFT at
        // the question starts level index 0.
        Phone.pressUntil(Phone.FIRE, 23);
        Phone.pressUntil(Phone.RIGHT_SOFT, 20);
        Phone.pressUntil(Phone.FIRE, 23);
        Phone.pressUntil(Phone.LEFT_SOFT, 15);
        assertEquals(0, KeyInput.currentLevel);
    }
}

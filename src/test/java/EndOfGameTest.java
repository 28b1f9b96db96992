/*
 * Places the player at the last level's edge with one checkpoint left; walking on wraps the level
 * to 0 and clears the saved game. The left soft key then makes the game print an address, caught
 * by swapping System.out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class EndOfGameTest {
    @Test
    public void finishingLevel16WrapsToLevel1AndOffersTheSite() {
        Phone.toPlay();
        // the last level, with only the world's edge left
        KeyInput.currentLevel = 15;
        Phone.setScene("checkpointCount", 1);
        CityScene.player.x = 1150 << 8;
        Phone.walkRightUntil(25);
        assertEquals(0, KeyInput.currentLevel);
        assertFalse("the saved game is cleared", KeyInput.hasSavedGame);

        // DoomCity.log prints through System.out; the finally block restores it so later tests
        // print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Phone.pressUntil(Phone.LEFT_SOFT, 27);
            Phone.sleep(500);
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitUntil(() -> printed.toString().contains("http://localhost/doomcity"), 5000);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("http://localhost/doomcity"));
    }
}

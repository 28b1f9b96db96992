/*
 * Plays level 1 by holding keys: the player walks right with the camera, stays inside a vertical
 * band, and is stopped by a crate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void walksInsideItsBandWithTheCameraAndStopsAtAWall() {
        Phone.toPlay();
        Creature player = CityScene.player;
        int x = player.x >> 8;
        Phone.hold(Phone.RIGHT, 1500);
        assertTrue("walked right", (player.x >> 8) > x + 30);
        // The camera keeps the player 64 pixels from its left edge, as followCamera does.
        assertEquals("the camera follows", (player.x >> 8) - 64, CityScene.cameraX);

        Phone.hold('8', 3000);
        assertEquals("the band's lower edge", 50, player.y >> 8);
        Phone.hold(Phone.UP, 2000);
        // Goes up to the band's top edge, then presses Down in short steps until y is at least 12.
        while ((player.y >> 8) < 12) {
            Phone.hold(Phone.DOWN, 100);
            Phone.sleep(300);
        }
        assertTrue("in the crate row: " + (player.y >> 8), (player.y >> 8) > 8 && (player.y >> 8) < 20);

        // on the way, the story line at 252 stops the walk
        Phone.hold(Phone.RIGHT, 6000);
        Phone.closePanels();
        Phone.hold(Phone.RIGHT, 3000);
        assertEquals("held up by the crate at 300", 296, player.x >> 8);
    }
}

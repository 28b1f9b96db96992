/*
 * With one health point at pixel 320, the walk ends in state 21, Continue is off, and Fire returns
 * to state 11.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DeathTest {
    @Test
    public void deathSlidesInGameOverAndGoesBackToTheMainMenuWithoutContinue() {
        Phone.toPlay();
        CityScene.player.health = 1;
        CityScene.player.x = 320 << 8;
        Phone.walkRightUntil(21);
        assertFalse("Continue is disabled", KeyInput.hasSavedGame);
        Phone.pressUntil(Phone.FIRE, 11);
    }
}

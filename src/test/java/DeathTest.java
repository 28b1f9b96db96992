import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DeathTest {
    @Test
    public void deathSlidesInGameOverAndGoesBackToTheMainMenuWithoutContinue() {
        Phone.toPlay();
        CityScene.player.health = 1;
        CityScene.player.x = 320 << 8;
        for (int i = 0; i < 30 && KeyInput.gameState != 21; i++) {
            Phone.hold(Phone.RIGHT, 1000);
            Phone.closePanels();
        }
        Phone.waitFor(21);
        assertFalse("Continue is disabled", KeyInput.confirmExit);
        Phone.pressUntil(Phone.FIRE, 11);
    }
}

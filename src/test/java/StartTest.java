/*
 * Goes from a fresh start to the main menu by key presses, checking that sound is left on and that
 * the camera keeps moving over the level behind the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughIntroAndSoundPromptToTheMainMenuOverTheLevel() {
        Phone.start();
        Phone.pressUntil(Phone.FIRE, 15);
        Phone.waitUntil(() -> KeyInput.headerText == SpriteConfig.texts[45], 5000);
        Phone.pressUntil(Phone.FIRE, 26);
        Phone.pressUntil(Phone.LEFT_SOFT, 11);
        assertEquals(true, KeyInput.soundEnabled);
        int camera = CityScene.cameraX;
        Phone.sleep(500);
        assertNotEquals(camera, CityScene.cameraX);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
    /** The nearest monster that is on the field and still fighting, or null. */
    private static Creature nearestMonster() {
        Creature nearest = null;
        int count = (Integer) Phone.scene("entityCount");
        for (int i = 1; i < count; i++) {
            Creature c = CityScene.entities[i];
            // Actions 0, 6 and 7 count as not fighting here.
            boolean fighting = c.action != 0 && c.action != 6 && c.action != 7;
            if (fighting && (nearest == null || Math.abs(c.x - CityScene.player.x) < Math.abs(nearest.x - CityScene.player.x))) {
                nearest = c;
            }
        }
        return nearest;
    }

    /** Lines up with the nearest monster and shoots it, as a player with a gun would. */
    private static void fight() {
        Creature player = CityScene.player;
        Creature monster = nearestMonster();
        if (monster == null) {
            Phone.sleep(200);
            return;
        }
        // Entity coordinates are in 1/256 pixel; >> 8 gives pixels.
        int dx = (monster.x - player.x) >> 8;
        int dy = (monster.y - player.y) >> 8;
        // Lines up in depth first, 50 ms of holding a pixel, then turns or closes in past 80
        // pixels, and fires only when both hold.
        if (Math.abs(dy) > 3) {
            Phone.hold(dy > 0 ? Phone.DOWN : Phone.UP, 50 * Math.abs(dy));
        } else if (Math.abs(dx) > 80 || (dx > 0) != player.facingRight) {
            Phone.hold(dx > 0 ? Phone.RIGHT : Phone.LEFT, Math.abs(dx) > 80 ? 300 : 60);
        } else {
            Phone.press(Phone.FIRE);
        }
        Phone.sleep(150);
    }

    @Test
    public void aCheckpointLocksTheArenaUntilItsWavesAreBeaten() {
        Phone.toPlay();
        Creature player = CityScene.player;
        // High enough that the fight can't end in death.
        player.health = 30000;
        // hits use up the armour first, then health
        player.armour = 1;
        // armed as by the gun box, whose shots reach 90 pixels
        CityScene.ammo[2] = 99;
        player.setWeapon(2, false);
        player.x = 300 << 8;
        Phone.sleep(300);
        Phone.closePanels();
        Phone.hold(Phone.RIGHT, 1000);
        // The camera is locked 90 pixels either side of the checkpoint at 330.
        assertEquals("the arena around the checkpoint at 330", 240, CityScene.cameraMinX);
        assertEquals(420, CityScene.cameraMaxX);
        assertEquals(false, Phone.scene("showGoArrow"));
        // The player and two creatures.
        assertEquals("wave 0 comes in", 3, Phone.scene("entityCount"));

        int damaged = 0;
        // One two-minute budget for both waves.
        long end = System.currentTimeMillis() + 120000;
        // a gang may hit for one point: stand until the hits have spent the armour and reached health
        Phone.waitUntil(() -> player.health < 30000, 60000);
        while (CityScene.spawnWave == 0 && System.currentTimeMillis() < end) {
            fight();
            Phone.closePanels();
        }
        assertEquals("wave 1 follows", 1, CityScene.spawnWave);
        assertEquals(420, CityScene.cameraMaxX);
        while (CityScene.cameraMaxX == 420 && System.currentTimeMillis() < end) {
            fight();
            Phone.closePanels();
        }
        // 1200 is the level's full width once the arena opens.
        assertEquals("the arena opens", 1200, CityScene.cameraMaxX);
        assertEquals(true, Phone.scene("showGoArrow"));
        assertEquals("hits use up the armour first", 0, player.armour);
        assertTrue("then health", player.health < 30000);
    }
}

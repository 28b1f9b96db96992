/*
 * Places the player 20 pixels left of each of three boxes, strikes and walks over it, then checks
 * armour, health, and the gun with its 12 rounds and popup. It then checks that # cycles between
 * weapons that have ammo and that firing the last round drops the gun and clears the popup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BoxTest {
    /** Puts the player left of a box, hits it open and walks onto it. */
    private static void take(int boxX) {
        // 8.8 fixed point: a box at 120 puts the player at pixel 100.
        CityScene.player.x = (boxX - 20) << 8;
        Phone.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.sleep(400);
        Phone.hold(Phone.RIGHT, 500);
        Phone.sleep(200);
    }

    @Test
    public void boxesGiveDefenceFirstAidAndWeaponsWhoseAmmoIsSpent() {
        Phone.toPlay();
        Creature player = CityScene.player;
        take(120);
        assertEquals("defence fills the armour", 20, player.armour);

        player.health = 10;
        take(200);
        assertEquals("first aid", 50, player.health);

        take(160);
        assertEquals("the gun", 2, player.state);
        assertEquals(12, CityScene.ammo[2]);
        assertNotNull("the ammo popup", CityScene.popup);
        Phone.press(Phone.FIRE);
        Phone.sleep(400);
        assertEquals("a shot spends a round", 11, CityScene.ammo[2]);

        Phone.press('#');
        Phone.sleep(300);
        assertEquals("no higher weapon has ammo", 0, player.state);
        Phone.press('#');
        Phone.sleep(300);
        assertEquals("# steps to the gun again", 2, player.state);

        // With one round left, the next shot empties the gun.
        CityScene.ammo[2] = 1;
        Phone.press(Phone.FIRE);
        Phone.sleep(600);
        assertEquals("an empty gun is dropped", 0, player.state);
        assertNull(CityScene.popup);
    }
}

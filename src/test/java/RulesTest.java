/*
 * Checks the game's rules by calling KeyMapper, CityScene, Creature, ListMenu and TextRenderer
 * directly while the game runs, after the class setup has brought it to the main menu. The tests
 * write shared static state such as CityScene's camera limits and ammo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under play and the menus, run on the level that the main menu shows. */
public class RulesTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu();
    }

    @Test
    public void keysMapToTheBitsOfTheGamesMasks() {
        // Each mapped key gives one bit of the mask, so the OR of several keys is the sum of their
        // bits; a key with no mapping, such as a, gives 0.
        assertEquals(128 | 4096 | 16, KeyMapper.mapKey(-5) | KeyMapper.mapKey('5') | KeyMapper.mapKey(-6));
        assertEquals(512 | 1, KeyMapper.mapKey('2') | KeyMapper.mapKey(-1));
        assertEquals(32768, KeyMapper.mapKey('8'));
        assertEquals(262144 | 32, KeyMapper.mapKey('*') | KeyMapper.mapKey(-7));
        assertEquals(524288, KeyMapper.mapKey('#'));
        assertEquals(1 << 17, KeyMapper.mapKey('0'));
        assertEquals(0, KeyMapper.mapKey('a'));
    }

    @Test
    public void theCameraCentresThePlayerInsideItsLimits() throws Exception {
        // followCamera puts the camera 64 pixels left of the fixed-point x (shifted by 8), clamped
        // between cameraMinX and cameraMaxX minus 128: 330 gives 266; 250 gives 186, raised to
        // 240; 410 gives 346, cut to 420 - 128 = 292.
        CityScene.cameraMinX = 240;
        CityScene.cameraMaxX = 420;
        CityScene.followCamera(330 << 8);
        assertEquals(266, CityScene.cameraX);
        CityScene.followCamera(250 << 8);
        assertEquals(240, CityScene.cameraX);
        CityScene.followCamera(410 << 8);
        assertEquals(292, CityScene.cameraX);

        // setMaxCameraX is private, so it is called by reflection; 5000 is cut to 1200, and
        // cameraMinX moves to 1020, 180 below it, the same gap as the 240 to 420 band above.
        Method setMaxCameraX = CityScene.class.getDeclaredMethod("setMaxCameraX", int.class);
        setMaxCameraX.setAccessible(true);
        setMaxCameraX.invoke(null, 5000);
        assertEquals("clamped to the world's edge", 1200, CityScene.cameraMaxX);
        assertEquals(1020, CityScene.cameraMinX);
    }

    @Test
    public void boxesAddAmmoAndSwitchOnlyToAnEmptyHigherWeapon() {
        Creature player = CityScene.player;
        java.util.Arrays.fill(CityScene.ammo, 0);
        player.setWeapon(3, false);
        CityScene.ammo[3] = 10;
        CityScene.ammo[2] = 95;
        // Box 3 fills ammo slot 2 from 95 to the cap of 99 without a switch, since weapon 2 is
        // lower than the one held, 3; box 5 adds 16 to slot 4 and, as slot 4 was empty, switches
        // to weapon 4.
        player.collect(3);
        assertEquals("the gun is lower than the auto", 3, player.state);
        assertEquals("capped at 99", 99, CityScene.ammo[2]);
        player.collect(5);
        assertEquals("the pump gun was empty", 4, player.state);
        assertEquals(16, CityScene.ammo[4]);
        player.collect(5);
        assertEquals(32, CityScene.ammo[4]);

        // consumeCharge takes one from the held weapon's slot, but three for weapon 1: 9 becomes
        // 6.
        player.consumeCharge();
        assertEquals(31, CityScene.ammo[4]);
        player.setWeapon(1, false);
        CityScene.ammo[1] = 9;
        player.consumeCharge();
        assertEquals("a knife hit takes three", 6, CityScene.ammo[1]);
    }

    @Test
    public void menusSkipDisabledEntriesAndToggleTheirCheckBoxes() throws Exception {
        // Without a saved game, Continue (entry 1) is disabled, so Down goes from 0 to 2 and wraps
        // to 0.
        KeyInput.setHasSavedGame(false);
        Phone.select("mainMenu", 0);
        Phone.pressUntil(Phone.FIRE, 12);
        ListMenu confirm = (ListMenu) Phone.get(KeyInput.class, "newGameMenu");
        assertEquals(0, confirm.getSelected());
        Phone.press(Phone.DOWN);
        Phone.sleep(100);
        assertEquals("Continue is skipped", 2, confirm.getSelected());
        Phone.press(Phone.DOWN);
        Phone.sleep(100);
        assertEquals(0, confirm.getSelected());

        KeyInput.setHasSavedGame(true);
        // bind is called again after setEnabled so that the menu picks up the change; with only
        // entries 1 and 2 open, Down reaches 2 and then wraps to 1.
        confirm.setEnabled((byte) 0, false);
        confirm.bind(confirm);
        Phone.press(Phone.DOWN);
        Phone.sleep(100);
        assertEquals("the second open entry", 2, confirm.getSelected());
        Phone.press(Phone.DOWN);
        Phone.sleep(100);
        assertEquals("back to the first open entry", 1, confirm.getSelected());
        confirm.setEnabled((byte) 1, false);
        confirm.bind(confirm);
        Phone.press(Phone.UP);
        Phone.sleep(100);
        assertEquals(2, confirm.getSelected());
        // cursor, read by reflection, is the marker's row, which stays 0 when entry 2 is the only
        // open one.
        Field cursor = ListMenu.class.getDeclaredField("cursor");
        cursor.setAccessible(true);
        assertEquals("the marker stays on the one open row", 0, cursor.getByte(confirm));
        confirm.setEnabled((byte) 0, true);
        KeyInput.setHasSavedGame(false);
        Phone.select("newGameMenu", 2);
        Phone.pressUntil(Phone.FIRE, 11);

        ListMenu settings = (ListMenu) Phone.get(KeyInput.class, "settingsMenu");
        settings.setChecked(0, true);
        assertTrue(settings.isChecked());
        settings.setChecked(0, false);
        assertFalse(settings.isChecked());
    }

    @Test
    public void aLongWordIsSplitWithoutLosingALetterAndTextIsDrawnWhereAsked() {
        // Forty A's of 6 pixels in a 128-pixel width: 21 fit on the first line (126 pixels, since
        // 22 would need 132), and the other 19 (114) go to the second.
        TextRenderer word = new TextRenderer("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", 6, 128, (byte) 0);
        assertEquals(2, word.lineCount);
        assertEquals("21 letters of 6 pixels", 126, word.getLineWidth(0));
        assertEquals("the other 19", 114, word.getLineWidth(1));

        // On a black image, a lit pixel at (2,2) and at (99,2) shows where each call drew its
        // letter.
        Image image = Image.createImage(128, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 20);
        TextRenderer twoLines = new TextRenderer("A\nB", 6, 128, (byte) 0);
        twoLines.drawText(g, 0, 0, 4);
        twoLines.drawTextRange(g, 100, 0, 1, 1);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        assertTrue("left aligned at x 0", (pixel[0] & 0xffffff) != 0);
        image.getRGB(pixel, 0, 1, 99, 2, 1, 1);
        assertTrue("the second line centred on x 100", (pixel[0] & 0xffffff) != 0);
    }
}

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless device and presses its keys, as a player would. */
final class Phone {
    /**
     * The negative codes are the device's arrows, Select and soft keys. Digits, * and # are sent
     * as their characters, as MIDP defines.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet and waits for the language menu. */
    static void start() {
        // Record stores are held in memory, and the JAD file supplies the MIDlet's properties.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "DoomCity.jad", "DoomCity"});
        waitFor(31);
        // the canvas takes keys once the host has shown it
        sleep(500);
    }

    /** From a fresh start through language, loading, intro panel and sound prompt to the main menu. */
    static void toMainMenu() {
        start();
        pressUntil(FIRE, 15);
        // the intro takes Select once the level is loaded and the loading indicator wraps
        pressUntil(FIRE, 26);
        pressUntil(LEFT_SOFT, 11);
    }

    /** From a fresh start through New game and level 1's intro into play, past its first story line. */
    static void toPlay() {
        toMainMenu();
        pressUntil(FIRE, 12);
        pressUntil(FIRE, 20);
        pressUntil(FIRE, 15);
        pressWhile(FIRE, 15);
        // level 1's first story line shows at once
        waitFor(29);
        closePanels();
    }

    /** Walks right, reading the story lines on the way, until the game is in the state. */
    static void walkRightUntil(int state) {
        // At most 30 steps of 800 ms. If the state is never reached, waitFor then fails after 20
        // s.
        for (int i = 0; i < 30 && KeyInput.gameState != state; i++) {
            hold(RIGHT, 800);
            closePanels();
        }
        waitFor(state);
    }

    /** Reads the story panels that are open until play goes on. */
    static void closePanels() {
        // Each press closes one panel, but another may open behind it, so this loops until the
        // state changes.
        while (KeyInput.gameState == 29) {
            pressUntil(FIRE, 10);
            sleep(100);
        }
    }

    /** Sets a private field of the scene, to put a test where it starts. */
    static void setScene(String name, Object value) {
        set(CityScene.class, name, value);
    }

    static Object scene(String name) {
        return get(CityScene.class, name);
    }

    static void set(Class<?> owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null, so only static fields can be set or read this way.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the marker of the menu on screen to the entry. */
    static void select(String menu, int entry) {
        ListMenu list = (ListMenu) get(KeyInput.class, menu);
        // At most 20 Down presses, relying on the menu wrapping. If the entry is never reached,
        // this returns quietly and the next wait fails.
        for (int i = 0; i < 20 && list.getSelected() != entry; i++) {
            press(DOWN);
            sleep(100);
        }
    }

    /**
     * Presses the key until the game is in the state. The game drops a press that comes while a
     * frame is being drawn, so a player sometimes presses twice too.
     */
    static void pressUntil(int keyCode, int state) {
        for (int i = 0; i < 100 && KeyInput.gameState != state; i++) {
            // Waits for the state it started from to change, not for the target, so passing
            // through an in-between state still counts as the press being taken.
            int before = KeyInput.gameState;
            press(keyCode);
            leave(before);
        }
        waitFor(state);
    }

    /** Presses the key until the game leaves the state. */
    static void pressWhile(int keyCode, int state) {
        for (int i = 0; i < 100 && KeyInput.gameState == state; i++) {
            press(keyCode);
            leave(state);
        }
        // Fails after 20 s if the last press left the game in the state.
        waitUntil(() -> KeyInput.gameState != state, 20000);
    }

    /**
     * Gives the game up to a second to leave the state before the next press: it may act on a press
     * after the key is up, as when it starts a tune on a phone without sound.
     */
    static void leave(int state) {
        // 50 polls of 20 ms, so one second at most.
        for (int i = 0; i < 50 && KeyInput.gameState == state; i++) {
            sleep(20);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int keyCode) {
        // in play, a press of the same key within 250 ms of the last one is only a double tap
        sleep(KeyInput.gameState == 10 ? 100 : 0);
        down(keyCode);
        sleep(100);
        up(keyCode);
        sleep(100);
    }

    static void down(int keyCode) {
        display().keyPressed(keyCode);
    }

    static void up(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Holds the key for ms. */
    static void hold(int keyCode, int ms) {
        down(keyCode);
        sleep(ms);
        up(keyCode);
        sleep(60);
    }

    static void waitFor(int state) {
        waitUntil(() -> KeyInput.gameState == state, 20000);
    }

    /**
     * Polls every 20 ms and fails with the state the game was stuck in.
     */
    static void waitUntil(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + KeyInput.gameState);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

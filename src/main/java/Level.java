/** Loads a level off the game loop's thread, so the loading screen keeps moving. */
public final class Level implements Runnable {
    private String name;
    /**
     * Volatile: the loading thread writes it and the game loop reads it through getStage.
     */
    private volatile int stage = 0;

    public void load(String mapName) {
        name = mapName;
        new Thread(this).start();
    }

    public void run() {
        CityScene.enterLevel(name);
        stage = 10;
    }

    /** 10 once the level is loaded. */
    public int getStage() {
        return stage;
    }
}

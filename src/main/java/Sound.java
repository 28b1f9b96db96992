import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's tunes, /snd/0.mid (title and menus) and /snd/1.mid (play), looped through the
 * phone's media players. With music switched off a tune plays silently. A phone without sound
 * keeps the game running.
 */
public final class Sound implements Runnable {
    private static Player[] players = new Player[2];
    private static Player current = null;
    private static int fadeTime;

    static void play(int track) {
        // Only one tune plays at a time: the current one stops before another starts.
        stop();
        try {
            // A track's player is made once and kept until reset; later plays reuse it.
            if (players[track] == null) {
                InputStream in = Sound.class.getResourceAsStream("/snd/" + track + ".mid");
                players[track] = Manager.createPlayer(in, "audio/midi");
                players[track].realize();
                players[track].setLoopCount(-1);
            }

            current = players[track];
            // With music off the player still starts, only at volume 0.
            setVolume(KeyInput.musicEnabled ? 100 : 0);
            current.start();
        } catch (Throwable e) {
            DoomCity.log("sound " + e);
        }
    }

    static void stop() {
        try {
            if (current != null) {
                current.stop();
            }
        } catch (Throwable e) {
        }

        // Cleared even when stop fails, so fades and volume changes then leave that player alone.
        current = null;
    }

    /** Brings the playing tune in over ms, when music is on. */
    static void fade(int ms) {
        if (KeyInput.musicEnabled && current != null) {
            fadeTime = ms;
            // Each fade runs on its own thread; setVolume reads current at every step, so a stop
            // during the fade leaves it nothing to change.
            new Thread(new Sound()).start();
        }
    }

    public void run() {
        // Eleven steps from 0 to 100, fadeTime / 10 apart: fade(1000) takes about 1.1 s.
        for (int level = 0; level <= 100; level += 10) {
            setVolume(level);
            try {
                Thread.sleep(fadeTime / 10);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void setVolume(int level) {
        // Read once, so a stop on another thread can't null it between the test and the call.
        Player player = current;
        VolumeControl volume = player == null ? null : (VolumeControl) player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(level);
        }
    }

    /** Releases the players. */
    static void reset() {
        stop();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    static void vibrate(int ms) {
        Display.getDisplay(KeyInput.midlet).vibrate(ms);
    }
}

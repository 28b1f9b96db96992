/**
 * A piecewise-linear value over time: it moves from points[i] to points[i + 1] in durations[i]
 * ms. A looping one starts over after the last point; a one-shot one stops on it and is no longer
 * active.
 */
public final class Oscillator {
    /** The current value, as the last advance left it. */
    int value;
    /** True while the value still moves. */
    boolean active;
    private int[] points;
    private int[] durations;
    private boolean loop;
    private int time;
    private int total;

    /**
     * points needs one entry more than durations; points[0] is the start value.
     */
    public Oscillator(int[] points, int[] durations, boolean loop) {
        this.points = points;
        this.durations = durations;
        this.loop = loop;
        for (int i = 0; i < durations.length; i++) {
            total += durations[i];
        }
        restart();
    }

    public void restart() {
        time = 0;
        value = points[0];
        active = true;
    }

    public int advance(int ms) {
        if (active) {
            time += ms;
            if (time >= total) {
                if (loop) {
                    // Keeps the remainder, so a long step lands where a continuous loop would: 150
                    // + 100 in a 200 ms cycle resumes at 50.
                    time %= total;
                } else {
                    time = total;
                    active = false;
                }
            }

            int t = time;
            int i = 0;
            // Finds the segment holding the time and the offset t into it; at time == total it
            // runs past the last segment.
            while (i < durations.length && t >= durations[i]) {
                t -= durations[i++];
            }

            // Multiplies before dividing: 0 to 10 over 100 ms gives 3 at t = 35. Past the end it
            // holds the last point.
            value = i < durations.length ? points[i] + (points[i + 1] - points[i]) * t / durations[i] : points[points.length - 1];
        }

        return value;
    }
}

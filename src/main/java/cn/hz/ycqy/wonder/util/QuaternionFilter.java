/*
 * Keeps the previous reading and a smoothed turn angle between calls, so one instance must see
 * every reading of one sensor stream, in order.
 */
package cn.hz.ycqy.wonder.util;

/**
 * Tells stillness from successive rotation quaternions (x, y, z, w): the angle turned between two
 * readings is smoothed, and the device counts as still while it stays under about 6 degrees a
 * second at one reading every 50 ms.
 */
public class QuaternionFilter {

    private static final double STILL_ANGLE = Math.toRadians(0.3);
    private static final double SMOOTHING = 0.3;

    private float[] last;
    private double angle = Math.PI;

    /**
     * Returns true when the device is still.
     */
    public boolean filter(float[] q) {
        if (last == null) {
            // The first reading is cloned and later ones are copied into that array, so the caller
            // may reuse its own array between calls.
            last = q.clone();
            return false;
        }
        double dot = 0;
        for (int i = 0; i < 4; i++) {
            dot += last[i] * q[i];
        }
        // abs(dot) treats q and -q, which stand for the same rotation, alike; min(1, ...) keeps
        // rounding above 1 from making acos return NaN.
        double turned = 2 * Math.acos(Math.min(1, Math.abs(dot)));
        System.arraycopy(q, 0, last, 0, 4);
        // The angle starts at PI, so stillness is never reported at once: with no turning each
        // reading keeps 0.7 of the angle, and 18 readings after the first bring it below 0.3
        // degrees (about 0.0052 rad), roughly 0.9 s at 50 ms.
        angle += (turned - angle) * SMOOTHING;
        return angle < STILL_ANGLE;
    }
}

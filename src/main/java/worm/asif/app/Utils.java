/*
 * Static helpers: stack traces as text, inclusive rectangle tests, angle normalising and cyclic
 * wrapping of integers.
 */
package worm.asif.app;

import com.badlogic.gdx.math.MathUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Utils {

    private Utils() {
    }

    /**
     * Prints the full trace, causes included, into an in-memory writer and returns that text.
     */
    public static String traceStack(final Throwable throwable) {
        final StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Bounds are inclusive.
     */
    public static boolean isInside(final float x, final float y,
                                   final float xFr, final float xTo, final float yFr, final float yTo) {
        return x >= xFr && x <= xTo && y >= yFr && y <= yTo;
    }

    public static boolean isBothInside(final float x1, final float y1, final float x2, final float y2,
                                       final float xFr, final float xTo, final float yFr, final float yTo) {
        return isInside(x1, y1, xFr, xTo, yFr, yTo) && isInside(x2, y2, xFr, xTo, yFr, yTo);
    }

    /**
     * Any angle in radians, brought into [0, 2*pi).
     */
    public static float normDir(final float dir) {
        final float norm = dir % MathUtils.PI2;
        // Java's % keeps the sign of dir, so negatives are shifted up; the second % turns a tiny
        // negative that rounds up to exactly 2*pi into 0.
        return norm < 0 ? (norm + MathUtils.PI2) % MathUtils.PI2 : norm;
    }

    /**
     * Wraps value into [from, to): to itself becomes from, from - 1 becomes to - 1.
     */
    public static int fixNumberCyclic(final int value, final int from, final int to) {
        final int range = to - from;
        // The range must be positive, or the % divides by zero. Adding range before the second %
        // handles negatives: value -1 in [0, 8) gives (-1 % 8 + 8) % 8 = 7.
        return from + ((value - from) % range + range) % range;
    }
}

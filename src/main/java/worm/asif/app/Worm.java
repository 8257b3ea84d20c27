package worm.asif.app;

import com.badlogic.gdx.math.MathUtils;

import java.util.HashMap;
import java.util.Map;

import worm.asif.app.jdk8.FloatSupplier;

/**
 * A worm's body is a chain of points (x, y), head first, each pulled to within one radius of the
 * point before it. The server moves the head; the drawn points ease toward the body so that they
 * reach it at the remote time of the step.
 */
public class Worm {

    public static final int MAX_POINTS = 400;

    private short id;
    private String name = "";
    private int skin;
    private boolean alive = true;
    private boolean visible;
    private float weight;
    private boolean haste;
    private final Map<Byte, Ability> abilities = new HashMap<>();

    private float[] points = new float[0];
    private float[] pointsDrawen = new float[0];
    private int pointsCount;
    private long targetTimeMs;
    private float opacityDrawen;
    private float glowDrawen;

    /**
     * (x, y, angle in radians) of each display point, head first: four display points per body
     * interval and one for the tail, so getPointsCount()*4 - 3 of them.
     */
    public float[] drawPoints3d = new float[0];

    public Worm() {
        this((short) -1);
    }

    public Worm(final short id) {
        this.id = id;
        pointsCount = pointsCountFor(weight);
        resize(pointsCount);
        fillDrawPoints();
    }

    public static float radiusFor(final float weight) {
        return 0.5f + 0.5f * (float) Math.sqrt(Math.max(0f, weight));
    }

    public static int pointsCountFor(final float weight) {
        return Math.min(MAX_POINTS, 4 + (int) (Math.max(0f, weight) * 40));
    }

    public float getRadius() {
        return radiusFor(weight);
    }

    public float getScore() {
        return weight * 100f;
    }

    public void setWeight(final float weight) {
        this.weight = weight;
    }

    public int getPointsCount() {
        return pointsCount;
    }

    /**
     * Reads count points, x then y each, from the supplier and places the body there at once.
     */
    public void setPoints(final long remoteTimeMs, final FloatSupplier supplier, final int count) {
        resize(count);
        for (int i = 0; i < count * 2; i++) {
            points[i] = supplier.get();
        }
        pointsCount = count;
        System.arraycopy(points, 0, pointsDrawen, 0, count * 2);
        targetTimeMs = remoteTimeMs;
        fillDrawPoints();
    }

    /**
     * Moves the head to (x, y); every further point is pulled after the one before it. The body
     * grows or shrinks by one tail point per step toward the length its weight gives.
     */
    public void step(final long remoteTimeMs, final float x, final float y, final boolean haste) {
        this.haste = haste;
        this.targetTimeMs = remoteTimeMs;
        final int targetCount = pointsCountFor(weight);
        if (pointsCount < targetCount) {
            resize(pointsCount + 1);
            final int tail = pointsCount * 2;
            points[tail] = points[tail - 2];
            points[tail + 1] = points[tail - 1];
            pointsDrawen[tail] = pointsDrawen[tail - 2];
            pointsDrawen[tail + 1] = pointsDrawen[tail - 1];
            pointsCount++;
        } else if (pointsCount > targetCount && pointsCount > 1) {
            pointsCount--;
        }
        points[0] = x;
        points[1] = y;
        final float spacing = getRadius();
        for (int i = 2; i < pointsCount * 2; i += 2) {
            final float dx = points[i] - points[i - 2];
            final float dy = points[i + 1] - points[i - 1];
            final float dist = (float) Math.hypot(dx, dy);
            if (dist > spacing) {
                points[i] = points[i - 2] + dx / dist * spacing;
                points[i + 1] = points[i - 1] + dy / dist * spacing;
            }
        }
    }

    /**
     * Eases the drawn opacity toward 1 while visible and alive (else 0), the glow toward 1 while
     * hasting, and the drawn points toward the body so that they arrive at the step's remote time.
     */
    public void move(final long currTimeMs, final int deltaMs) {
        final float k = Math.min(1f, deltaMs / 300f);
        opacityDrawen += ((visible && alive ? 1f : 0f) - opacityDrawen) * k;
        glowDrawen += ((haste ? 1f : 0f) - glowDrawen) * k;
        final long leftMs = targetTimeMs - currTimeMs;
        final float frac = leftMs <= deltaMs ? 1f : (float) deltaMs / leftMs;
        for (int i = 0; i < pointsCount * 2; i++) {
            pointsDrawen[i] += (points[i] - pointsDrawen[i]) * frac;
        }
        fillDrawPoints();
    }

    private void resize(final int count) {
        if (points.length < count * 2) {
            final float[] newPoints = new float[count * 2];
            final float[] newDrawen = new float[count * 2];
            System.arraycopy(points, 0, newPoints, 0, points.length);
            System.arraycopy(pointsDrawen, 0, newDrawen, 0, pointsDrawen.length);
            points = newPoints;
            pointsDrawen = newDrawen;
        }
    }

    private void fillDrawPoints() {
        final int cnt3d = pointsCount * 4 - 3;
        if (drawPoints3d.length < cnt3d * 3) {
            drawPoints3d = new float[cnt3d * 3];
        }
        float angle = 0;
        for (int i = 0; i < pointsCount - 1; i++) {
            final float x0 = pointsDrawen[i * 2], y0 = pointsDrawen[i * 2 + 1];
            final float x1 = pointsDrawen[i * 2 + 2], y1 = pointsDrawen[i * 2 + 3];
            // Each point faces the one before it, toward the head.
            angle = MathUtils.atan2(y0 - y1, x0 - x1);
            for (int s = 0; s < 4; s++) {
                final int index = (i * 4 + s) * 3;
                drawPoints3d[index] = x0 + (x1 - x0) * s / 4f;
                drawPoints3d[index + 1] = y0 + (y1 - y0) * s / 4f;
                drawPoints3d[index + 2] = angle;
            }
        }
        final int tail = (cnt3d - 1) * 3;
        drawPoints3d[tail] = pointsDrawen[pointsCount * 2 - 2];
        drawPoints3d[tail + 1] = pointsDrawen[pointsCount * 2 - 1];
        drawPoints3d[tail + 2] = angle;
    }

    public Map<Byte, Ability> getAbilities() {
        return abilities;
    }

    public float getOpacityDrawen() {
        return opacityDrawen;
    }

    public float getGlowDrawen() {
        return glowDrawen;
    }

    public short getId() {
        return id;
    }

    public void setId(final short id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getSkin() {
        return skin;
    }

    public void setSkin(final int skin) {
        this.skin = skin;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(final boolean alive) {
        this.alive = alive;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }
}

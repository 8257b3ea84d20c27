/*
 * Exercises Worm on its own, feeding it head positions through step, move and setPoints and
 * checking its point count, radius, score, opacity and the flattened drawPoints3d array. In that
 * array three floats make a vertex, the head comes first, and point p's first vertex starts at
 * index p * 12.
 */
package worm.asif.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import worm.asif.app.jdk8.FloatSupplier;

public class WormTest {

    @Test
    public void bodyFollowsTheHeadOneRadiusApartAndGrowsToItsWeight() {
        final Worm worm = new Worm((short) 1);
        worm.setWeight(0.25f);
        final int target = Worm.pointsCountFor(0.25f);
        for (int i = 1; i <= 40; i++) {
            // The head moves 0.5 along +x on each step, so after 40 steps it is at x = 20.
            worm.step(0, i * 0.5f, 0, false);
            worm.move(0, 16);
            // Starting from 4 points the body should gain one per step; the check stops once i
            // reaches target - 4, where the count would hit target and stop growing.
            if (i < target - 4) {
                assertEquals(4 + i, worm.getPointsCount());
            }
        }
        assertEquals(target, worm.getPointsCount());
        assertEquals(target * 4 - 3, worm.drawPoints3d.length / 3);
        assertEquals(20f, worm.drawPoints3d[0], 0.001f);
        final float radius = worm.getRadius();
        for (int p = 1; p < target; p++) {
            // With the body laid out along +x, each point should sit exactly one radius behind the
            // one before it.
            final float gap = worm.drawPoints3d[(p - 1) * 12] - worm.drawPoints3d[p * 12];
            assertEquals(radius, gap, 0.001f);
            assertEquals(0f, worm.drawPoints3d[p * 12 + 2], 0.001f);
        }

        worm.setWeight(0.01f);
        // A lighter weight makes the next step drop a single point rather than jump straight to
        // the new, smaller target.
        worm.step(0, 20.5f, 0, false);
        assertEquals(target - 1, worm.getPointsCount());
    }

    @Test
    public void heavierWormIsBiggerAndScoresMore() {
        final Worm worm = new Worm();
        worm.setWeight(0.25f);
        final float radius = worm.getRadius();
        final float score = worm.getScore();
        worm.setWeight(1f);
        assertTrue(worm.getRadius() > radius);
        assertTrue(worm.getScore() > score);
        assertTrue(Worm.pointsCountFor(1f) > Worm.pointsCountFor(0.25f));
    }

    @Test
    public void setPointsReadsExactlyTwoCoordinatesPerPointHeadFirst() {
        final Worm worm = new Worm((short) 2);
        final int[] read = {0};
        worm.setPoints(0, new FloatSupplier() {
            @Override
            public float get() {
                read[0]++;
                // x falls by 1 per point, y stays 7: the head is at (0, 7) facing +x
                return read[0] % 2 == 1 ? -(read[0] / 2) : 7f;
            }
        }, 5);
        // Five points at two reads each: nothing beyond the requested count may be read from the
        // supplier.
        assertEquals(10, read[0]);
        assertEquals(5, worm.getPointsCount());
        assertEquals(0f, worm.drawPoints3d[0], 0f);
        assertEquals(7f, worm.drawPoints3d[1], 0f);
        assertEquals(0f, worm.drawPoints3d[2], 0.001f);
        assertEquals(-0.25f, worm.drawPoints3d[3], 0.001f);
        // (5 * 4 - 4) * 3 = 48 = 4 * 12, the first x of the fifth point, which the supplier placed
        // at -4.
        assertEquals(-4f, worm.drawPoints3d[(5 * 4 - 4) * 3], 0f);
    }

    @Test
    public void drawnWormReachesTheStepAtItsRemoteTimeAndFadesWhenDead() {
        final Worm worm = new Worm((short) 3);
        worm.setVisible(true);
        worm.step(1100, 4f, 0, true);
        worm.move(1000, 50);
        assertEquals(2f, worm.drawPoints3d[0], 0.001f);
        worm.move(1050, 50);
        assertEquals(4f, worm.drawPoints3d[0], 0.001f);
        for (int i = 0; i < 20; i++) {
            worm.move(1100 + i * 100, 100);
        }
        assertEquals(1f, worm.getOpacityDrawen(), 0.01f);
        assertEquals(1f, worm.getGlowDrawen(), 0.01f);
        worm.setAlive(false);
        for (int i = 0; i < 20; i++) {
            worm.move(3100 + i * 100, 100);
        }
        assertEquals(0f, worm.getOpacityDrawen(), 0.01f);
    }
}

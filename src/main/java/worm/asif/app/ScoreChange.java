/*
 * Turns weight gains into floating score popups and ages them until they expire. The nested
 * Manager adds up fractional gains in weightChanged and emits an integer entry each time the
 * running total reaches one. Its tick method then advances each entry's progress parameter and
 * removes entries that go past 1.
 */
package worm.asif.app;

import com.badlogic.gdx.math.MathUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ScoreChange {

    public static class Manager {

        private float acc;

        private final List<ScoreChange> entries = new LinkedList<>();

        public void weightChanged(float change) {
            // Fractions carry over between calls; e.g. three gains of 0.4 yield one +1 entry and
            // leave 0.2 in the accumulator.
            acc += change;
            if (acc >= 1f) {
                int val = (int) acc;
                acc -= val;
                entries.add(new ScoreChange(val));
            }
        }

        public List<ScoreChange> getEntries() {
            return entries;
        }

        public void tick(long currTimeMs, int deltaTimeMs) {
            Iterator<ScoreChange> iterator = entries.iterator();
            while (iterator.hasNext()) {
                ScoreChange change = iterator.next();
                // Progress grows by deltaTimeMs/2000 times the entry's velocity, so an entry lives
                // from about 1333 ms at velocity 1.5 up to 2000 ms at velocity 1.
                change.param += deltaTimeMs / 2000. * change.moveVelocity;
                if (change.param > 1f) {
                    iterator.remove();
                }
            }
        }

    }

    private final int changeVal;
    private final String changeStr;
    private float param;

    /**
     * Randomised per entry, so popups created together expire at different times.
     */
    private final double moveVelocity = MathUtils.random(1f, 1.5f);

    private final float rand = MathUtils.random();

    private ScoreChange(int changeVal) {
        this.changeVal = changeVal;
        // Entries from weightChanged are always at least 1, so they take the "+" branch.
        if (changeVal > 0) {
            this.changeStr = "+" + changeVal;
        } else if (changeVal < 0) {
            this.changeStr = "-" + changeVal;
        } else {
            this.changeStr = "0";
        }
        this.param = 0f;
    }

    public float getRand() {
        return rand;
    }

    public int getChangeVal() {
        return changeVal;
    }

    public String getChangeStr() {
        return changeStr;
    }

    public float getParam() {
        return param;
    }
}

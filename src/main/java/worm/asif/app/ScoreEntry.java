/*
 * One scoreboard slot, overwritten and flagged absent by the scoreboard message handler.
 */
package worm.asif.app;

public class ScoreEntry {

    public boolean exists;

    public float score;

    public short wormId;

}

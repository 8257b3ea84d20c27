/*
 * Holds one ability's display state: a fixed type code and texture, plus an enabled flag and a
 * remaining percentage that the setters overwrite freely.
 */
package worm.asif.app;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class Ability {

    private boolean enabled;
    /**
     * Starts full at 100; setPercentLeft does no clamping, so keeping the value inside 0..100 is
     * up to the caller.
     */
    private float percentLeft = 100;
    private final int type;
    private TextureRegion textureRegion;

    public Ability(final int type, final TextureRegion textureRegion) {
        this.type = type;
        this.textureRegion = textureRegion;
    }

    public int getType() {
        return type;
    }

    public TextureRegion getTextureRegion() {
        return textureRegion;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean val) {
        enabled = val;
    }

    public float getPercentLeft() {
        return percentLeft;
    }

    public void setPercentLeft(final float percentLeft) {
        this.percentLeft = percentLeft;
    }
}

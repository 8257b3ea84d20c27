/*
 * Holds one food portion's target state from the server and eases drawn copies of radius, glow,
 * opacity and position toward it on each move(), so the renderer sees smooth changes. Game removes
 * a portion once it is eaten and its drawn opacity is near zero.
 */
package worm.asif.app;

import com.badlogic.gdx.math.MathUtils;

public class Portion {

    private final int id;

    private float pointX;
    private float pointY;

    private float radius = 0f;
    private float opacity = 0f;

    private int skin = 0;
    private boolean eaten = false;

    /**
     * Read by the renderer directly; setPoint with update=true snaps it, otherwise move() glides
     * it.
     */
    public float pointDrawenX;
    public float pointDrawenY;

    private float radiusDrawen = 0f;
    private float glowRadiusDrawen = 0f;
    private float angle = MathUtils.random(MathUtils.PI2);
    private float opacityDrawen = 1f;
    /**
     * A random phase keeps the glow pulses of portions out of step with each other.
     */
    private float phase = MathUtils.random(MathUtils.PI2);

    public Portion(int id){
        this.id = id;
    }

    public int getId(){
        return id;
    }

    public void setPoint(float x, float y, boolean update) {
        this.pointX = x;
        this.pointY = y;

        if (update) {
            this.pointDrawenX = x;
            this.pointDrawenY = y;
        }
    }

    public void setOpacity(float value) {
        this.opacity = value;
    }

    public void setSkin(int skin) {
        this.skin = skin;
    }

    public void setEaten(boolean b) {
        this.eaten = b;
    }

    public boolean isEaten() {
        return eaten;
    }

    public void move(long currTimeMs, int timeDeltaMs) {
        // Each drawn value closes 2*delta/400 of its gap, which is 10% at 20 ms; the glow target
        // swings between 1.2 and 1.8 times the radius.
        float speedMod = timeDeltaMs/400f;

        radiusDrawen = radiusDrawen+2f*speedMod*(radius-radiusDrawen);
        float newGlowRad = (float)((1.5+0.3*Math.cos(phase+(currTimeMs/200.0)))*radius);
        glowRadiusDrawen = glowRadiusDrawen+2f*speedMod*(newGlowRad-glowRadiusDrawen);
        opacityDrawen = MathUtils.clamp(opacityDrawen+2f*speedMod*(this.opacity-opacityDrawen), 0f, 1f);

        // Position closes 2*delta/1000 of its gap, 4% at 20 ms.
        float speedModCoords = (timeDeltaMs*2)/1000f;
        pointDrawenX = pointDrawenX*(1f-speedModCoords)+pointX*speedModCoords;
        pointDrawenY = pointDrawenY*(1f-speedModCoords)+pointY*speedModCoords;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return radius;
    }

    public float getRadiusDrawen() {
        return radiusDrawen;
    }

    public float getGlowRadiusDrawen() {
        return glowRadiusDrawen;
    }

    public float getOpacityDrawen() {
        return opacityDrawen;
    }

    public float getAngle() {
        return angle;
    }

    public int getSkin() {
        return skin;
    }
}

package worm.asif.app;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;

import worm.asif.app.jdk8.IntSupplier;

/**
 * A short straight worm of the skin that the supplier names, head on the right. The supplier is
 * read at every draw.
 */
public class WormSkinDrawable extends BaseDrawable {

    private static final int DISPLAY_POINTS = 24;

    private final Textures textures;
    private final IntSupplier skinSupplier;

    public WormSkinDrawable(final Textures textures, final IntSupplier skinSupplier) {
        this.textures = textures;
        this.skinSupplier = skinSupplier;
    }

    @Override
    public void draw(final Batch batch, final float x, final float y, final float width, final float height) {
        final Textures.WormSkin skin = textures.wormSkins[
                Utils.fixNumberCyclic(skinSupplier.get(), 0, textures.wormSkins.length)];
        final float alpha = batch.getColor().a;
        final float rad = height / 2;
        final float step = (width - 2 * rad) / (DISPLAY_POINTS - 1);
        final float cy = y + rad;
        // Tail first, so nearer points cover farther ones, as in the game.
        for (int i = DISPLAY_POINTS - 1; i >= 0; i--) {
            final float cx = x + width - rad - i * step;
            final float[] glowColor = skin.getGlowColor(i);
            batch.setColor(glowColor[0], glowColor[1], glowColor[2], alpha);
            batch.draw(skin.getGlow(i), cx - rad * 1.4f, cy - rad * 1.4f, rad * 2.8f, rad * 2.8f);
            final float[] segmColor = skin.getSegmColor(i);
            batch.setColor(segmColor[0], segmColor[1], segmColor[2], alpha);
            batch.draw(skin.getSegm(i), cx - rad, cy - rad, 2 * rad, 2 * rad);
        }
        batch.setColor(1, 1, 1, alpha);
    }
}

/*
 * Loads every image and font once, at construction, and keeps each disposable resource in one list
 * so that dispose frees them together. Images become texture regions with linear filtering. Worm
 * skins share one segment image and one glow image and differ only in tint colours computed from
 * evenly spaced hues. Portion and power-up images are indexed by number and picked by skin or
 * ability type through cyclic wrapping. All fonts come from one FreeType generator, which is freed
 * as soon as the last font is built.
 */
package worm.asif.app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Every image and font of the game. Images are plain placeholders under images/, fonts are made
 * by FreeType from fonts/DejaVuSans.ttf with the characters of FONT_CHARS.
 */
public class Textures {

    /**
     * Base FreeType characters plus a space and the Russian alphabet; every font is built with
     * exactly these glyphs.
     */
    public static final String FONT_CHARS = FreeTypeFontGenerator.DEFAULT_CHARS + " "
            + "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    /**
     * The same characters as an unmodifiable set, for quick checks of text against what the fonts
     * can draw.
     */
    public static final Set<Character> FONT_CHARS_SET = charsSet(FONT_CHARS);

    private static final int SKINS_COUNT = 8;
    private static final int PORTION_COLORS_COUNT = 8;
    /**
     * Skin numbers at or above this select a power-up image instead of a portion colour.
     */
    private static final int POWER_UP_SKIN_FROM = 80;
    private static final int POWER_UP_TYPES_COUNT = 3;

    /**
     * Every texture, font and pixmap that this class creates, in creation order; dispose walks
     * this list and clears it.
     */
    private final Array<Disposable> disposables = new Array<>();

    public final Texture background;
    public final TextureRegion logoRegion;
    public final TextureRegion obstacleGlow;

    public final TextureRegion controlsCursor;
    public final TextureRegion controlsSelection;
    public final TextureRegion controlsNicknameBg;
    public final TextureRegion controlsPlayUp;
    public final TextureRegion controlsPlayDw;
    public final TextureRegion controlsPlayHv;
    public final TextureRegion controlsNextUp;
    public final TextureRegion controlsNextDw;
    public final TextureRegion controlsNextHv;
    public final TextureRegion controlsCongratsCap;
    public final TextureRegion controlsWhiteBg;
    public final TextureRegion spinnerA;
    public final TextureRegion spinnerB;

    public final TextureRegion portionGlow;
    public final TextureRegion powerUpGlow;
    public final TextureRegion faceWORegionMirror;
    public final TextureRegion faceWTRegionMirror;
    public final TextureRegion faceEYRegionMirror;

    public final TextureRegion gameControlsMiniMapSector;
    public final TextureRegion gameControlsModeFinger;
    public final TextureRegion gameControlsModeGamePadDir;
    public final TextureRegion gameControlsMoveSector;
    public final TextureRegion gameControlsMoveArrow;
    public final TextureRegion gameControlsAccSector;
    public final TextureRegion gameControlsAccArrow;
    public final TextureRegion gameControlsTarget;

    public final Pixmap miniMapPixmap;
    public final Texture miniMapTexture;
    public final TextureRegion miniMapTextureRegion;

    public final WormSkin[] wormSkins = new WormSkin[SKINS_COUNT];
    private final TextureRegion[] portions = new TextureRegion[PORTION_COLORS_COUNT];
    private final TextureRegion[] powerUps = new TextureRegion[POWER_UP_TYPES_COUNT];

    public final BitmapFont uiAdviseFont;
    public final BitmapFont uiNicknameFont;
    public final BitmapFont uiPlayFont;
    public final BitmapFont uiCongratsCaptionFont;
    public final BitmapFont uiCongratsTextFont;
    public final BitmapFont uiCongratsScorFont;
    public final BitmapFont uiCongratsPlacFont;
    public final BitmapFont uiCongratsContFont;
    public final BitmapFont gameWormNameFont;
    public final BitmapFont gameLeaderboardFont;
    public final BitmapFont gameScoreChangeFont;

    public Textures() {
        background = texture("background");
        // Repeat wrap lets a source area larger than the image tile it, so the background can
        // cover any view.
        background.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        logoRegion = region("logo");
        obstacleGlow = region("cloud");

        controlsCursor = region("cursor");
        controlsSelection = region("selection");
        controlsNicknameBg = region("nickname_bg");
        controlsPlayUp = region("play_up");
        controlsPlayDw = region("play_dw");
        controlsPlayHv = region("play_hv");
        controlsNextUp = region("next_up");
        controlsNextDw = region("next_dw");
        controlsNextHv = region("next_hv");
        controlsCongratsCap = region("congrats_cap");
        controlsWhiteBg = region("white_bg");
        spinnerA = region("spinner_a");
        spinnerB = region("spinner_b");

        portionGlow = region("portion_glow");
        powerUpGlow = region("power_up_glow");
        // The game camera is y-down, so the face images are flipped to stay upright.
        faceWORegionMirror = mirror(region("face_wo"));
        faceWTRegionMirror = mirror(region("face_wt"));
        faceEYRegionMirror = mirror(region("eye"));

        gameControlsMiniMapSector = region("mini_map_sector");
        gameControlsModeFinger = region("mode_finger");
        gameControlsModeGamePadDir = region("mode_game_pad_dir");
        gameControlsMoveSector = region("move_sector");
        gameControlsMoveArrow = region("move_arrow");
        gameControlsAccSector = region("acc_sector");
        gameControlsAccArrow = region("acc_arrow");
        gameControlsTarget = region("target");

        // An 80x80 RGBA pixmap for the mini-map; the texture is made from its pixels here, and the
        // region shows that whole texture.
        miniMapPixmap = new Pixmap(80, 80, Pixmap.Format.RGBA8888);
        disposables.add(miniMapPixmap);
        miniMapTexture = new Texture(miniMapPixmap);
        disposables.add(miniMapTexture);
        miniMapTextureRegion = new TextureRegion(miniMapTexture);

        // One segment image and one glow image are shared by all skins; WormSkin changes only the
        // tint.
        final TextureRegion segment = region("segment");
        final TextureRegion glow = region("glow");
        for (int i = 0; i < SKINS_COUNT; i++) {
            // Hues spread evenly round the wheel: with 8 skins, skin 3 gets 135 degrees and its
            // stripe colour gets 175.
            final float hue = i * 360f / SKINS_COUNT;
            wormSkins[i] = new WormSkin(segment, glow,
                    rgb(Color.hsb(hue, 0.75f, 1f)), rgb(Color.hsb(hue + 40f, 0.9f, 0.8f)));
        }
        // Portion images load as portion_0 to portion_7, and power-ups as power_up_0 to
        // power_up_2.
        for (int i = 0; i < portions.length; i++) {
            portions[i] = region("portion_" + i);
        }
        for (int i = 0; i < powerUps.length; i++) {
            powerUps[i] = region("power_up_" + i);
        }

        // The generator is needed only while fonts are built; finally frees it even if one size
        // fails.
        final FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/DejaVuSans.ttf"));
        try {
            uiAdviseFont = font(generator, 56, false);
            uiNicknameFont = font(generator, 72, false);
            uiPlayFont = font(generator, 80, false);
            uiCongratsCaptionFont = font(generator, 80, false);
            uiCongratsTextFont = font(generator, 56, false);
            uiCongratsScorFont = font(generator, 110, false);
            uiCongratsPlacFont = font(generator, 80, false);
            uiCongratsContFont = font(generator, 72, false);
            // The in-game fonts are flipped for the y-down camera; the UI fonts are not.
            gameWormNameFont = font(generator, 18, true);
            gameLeaderboardFont = font(generator, 15, true);
            gameScoreChangeFont = font(generator, 48, true);
        } finally {
            generator.dispose();
        }
    }

    /**
     * Skins from 80 on are power-ups, one image per type; others cycle through the portion colours.
     */
    public TextureRegion getPortionTextureBySkin(final int skin) {
        // Example: skin 83 gives power-up (83 - 80) % 3 = 0; skin 10 gives portion 10 wrapped into
        // [0, 8), which is 2, and skin -1 gives 7.
        if (skin >= POWER_UP_SKIN_FROM) {
            return powerUps[(skin - POWER_UP_SKIN_FROM) % powerUps.length];
        }
        return portions[Utils.fixNumberCyclic(skin, 0, portions.length)];
    }

    /**
     * An ability shows the image of the power-up that gives it.
     */
    public TextureRegion getAbilityTextureByType(final byte type) {
        // A type outside [0, 3) wraps, so type 4 shows power_up_1 and type -1 shows power_up_2.
        return powerUps[Utils.fixNumberCyclic(type, 0, powerUps.length)];
    }

    /**
     * Frees every collected resource; clearing the list makes a second call do nothing. Regions
     * need no freeing, as their textures are in the list.
     */
    public void dispose() {
        for (final Disposable disposable : disposables) {
            disposable.dispose();
        }
        disposables.clear();
    }

    private Texture texture(final String name) {
        // Each call loads its own texture from images/<name>.png, with linear filtering for smooth
        // scaling, and registers it for disposal.
        final Texture texture = new Texture(Gdx.files.internal("images/" + name + ".png"));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        disposables.add(texture);
        return texture;
    }

    private TextureRegion region(final String name) {
        // The region covers the whole new texture.
        return new TextureRegion(texture(name));
    }

    private static TextureRegion mirror(final TextureRegion region) {
        // Flips the region vertically in place and returns the same object.
        region.flip(false, true);
        return region;
    }

    /**
     * Sets the size in pixels, the optional vertical flip, the fixed glyph set and linear
     * filtering, then registers the font for disposal.
     */
    private BitmapFont font(final FreeTypeFontGenerator generator, final int size, final boolean flip) {
        final FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = size;
        parameter.flip = flip;
        parameter.characters = FONT_CHARS;
        parameter.minFilter = Texture.TextureFilter.Linear;
        parameter.magFilter = Texture.TextureFilter.Linear;
        final BitmapFont font = generator.generateFont(parameter);
        disposables.add(font);
        return font;
    }

    private static float[] rgb(final Color color) {
        // Keeps only red, green and blue; whoever draws the skin supplies the alpha.
        return new float[]{color.getRed(), color.getGreen(), color.getBlue()};
    }

    private static Set<Character> charsSet(final String chars) {
        final Set<Character> set = new HashSet<>();
        for (int i = 0; i < chars.length(); i++) {
            set.add(chars.charAt(i));
        }
        // Duplicate characters in the string collapse into one entry, and callers cannot change
        // the set.
        return Collections.unmodifiableSet(set);
    }

    /**
     * A worm's look: white segment and glow images tinted per display point, in bands of four
     * points (one body point) that alternate between the main and the stripe colour.
     */
    public static class WormSkin {

        /**
         * The images and colour arrays are returned as they are, not copied, so a caller that
         * changes an array changes the skin.
         */
        private final TextureRegion segm;
        private final TextureRegion glow;
        private final float[] baseColor;
        private final float[] stripeColor;

        public WormSkin(final TextureRegion segm, final TextureRegion glow,
                        final float[] baseColor, final float[] stripeColor) {
            this.segm = segm;
            this.glow = glow;
            this.baseColor = baseColor;
            this.stripeColor = stripeColor;
        }

        /**
         * The index is ignored: every display point uses the same segment image.
         */
        public TextureRegion getSegm(final int index) {
            return segm;
        }

        public float[] getSegmColor(final int index) {
            // Colours come in bands of four: indices 0 to 3 take the base colour, 4 to 7 the
            // stripe colour, and 8 to 11 the base colour again.
            return (index / 4) % 2 == 0 ? baseColor : stripeColor;
        }

        /**
         * Likewise, every index gets the same glow image.
         */
        public TextureRegion getGlow(final int index) {
            return glow;
        }

        public float[] getGlowColor(final int index) {
            // The glow is always tinted with the base colour, whatever the index.
            return baseColor;
        }

        public float[] getBaseColor() {
            return baseColor;
        }
    }
}

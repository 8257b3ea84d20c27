/*
 * Mutable RGB colour whose three components live in one float array. They can be set directly or
 * from hue, saturation and brightness through the six-sector HSB conversion. hsb builds a new
 * colour and setHSB overwrites this one in place; both use HSBtoRGB.
 */
package worm.asif.app;

import com.badlogic.gdx.math.MathUtils;

public class Color {

    private float[] rgb = new float[3];

    public Color(final float red, final float green, final float blue) {
        this.rgb[0] = red;
        this.rgb[1] = green;
        this.rgb[2] = blue;
    }

    public float getRed() {
        return rgb[0];
    }

    public float getGreen() {
        return rgb[1];
    }

    public float getBlue() {
        return rgb[2];
    }

    public void setHSB(final float h, final float s, final float b) {
        HSBtoRGB(rgb, h, s, b);
    }

    public static Color hsb(final float h, final float s, final float b) {
        final Color color = new Color(0, 0, 0);
        HSBtoRGB(color.rgb, h, s, b);
        return color;
    }

    private static void HSBtoRGB(final float[] result, final float h, final float s, final float b) {
        // Hue in degrees, wrapped into 0..360 even when negative: -30 becomes 330 and 450 becomes
        // 90.
        final float normHue = ((h % 360) + 360) % 360;
        final float hueFrac = normHue / 360f;
        float red = 0, green = 0, blue = 0;
        // Zero saturation gives a grey with every channel equal to b; with s and b in 0..1, each
        // channel otherwise stays within 0..b.
        if (s == 0)
        {
            red = blue = green = b;
        }
        else
        {
            // sector6 selects one of six 60-degree sectors, and frac is the position inside it.
            // Example: h=90 gives hueFrac 0.25, sector6 1.5 and frac 0.5, so case 1 sets red to
            // q=b(1-s/2), green to b and blue to p.
            final float sector6 = (hueFrac - MathUtils.floor(hueFrac)) * 6.0f;
            final float frac = sector6 - MathUtils.floor(sector6);
            final float p = b * (1.0f - s);
            final float q = b * (1.0f - s * frac);
            final float t = b * (1.0f - (s * (1.0f - frac)));
            switch (((int) sector6)) {
                case 0: {
                    red = b;
                    green = t;
                    blue = p;
                    break;
                }
                case 1: {
                    red = q;
                    green = b;
                    blue = p;
                    break;
                }
                case 2: {
                    red = p;
                    green = b;
                    blue = t;
                    break;
                }
                case 3: {
                    red = p;
                    green = q;
                    blue = b;
                    break;
                }
                case 4: {
                    red = t;
                    green = p;
                    blue = b;
                    break;
                }
                case 5: {
                    red = b;
                    green = p;
                    blue = q;
                    break;
                }
            }
        }
        result[0] = red;
        result[1] = green;
        result[2] = blue;
    }

}

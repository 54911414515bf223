/*
 * Helpers on packed ARGB color ints: one blends two colors channel by channel with a linear ratio,
 * the other swaps in a new alpha byte.
 */
package android.support.v4.a;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;

public final class a_2
{
    @ColorInt
    public static int a(@ColorInt int color1, @ColorInt int color2, @FloatRange(from=0.0D, to=1.0D) float ratio)
    {
        float inverseRatio = 1.0F - ratio;
        // Each channel is weighted, then truncated; e.g. ratio 0.25 with red 200 and 40 gives
        // 150+10 = 160.
        return Color.argb((int)(Color.alpha(color1) * inverseRatio + Color.alpha(color2) * ratio), (int)(Color.red(color1) * inverseRatio + Color.red(color2) * ratio), (int)(Color.green(color1) * inverseRatio + Color.green(color2) * ratio), (int)(Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio));
    }

    private static final ThreadLocal<double[]> a;

    @ColorInt
    public static int a(@ColorInt int color, @IntRange(from=0L, to=255L) int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Keeps the low 24 RGB bits and puts alpha in the top byte; e.g. alpha 128 on 0xFF336699
        // gives 0x80336699.
        return (0xFFFFFF & color) | alpha << 24;
    }

    static {
        a = new ThreadLocal<double[]>();
    }
}

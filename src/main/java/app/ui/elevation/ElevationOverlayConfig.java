/*
 * Reads the theme's elevation-overlay settings and the display density once, at construction, into
 * final fields. Each theme lookup passes false or 0 as its default, and later code reads these
 * values without touching the theme again.
 */
package app.ui.elevation;

import android.content.Context;

import org.brasalor.R;

import theme.ThemeUtils;

public final class ElevationOverlayConfig {
    /**
     * Rounds to 5.
     */
    public static final int DEFAULT_ELEVATION = (int) Math.round(5.1000000000000005d);
    public final boolean elevationOverlayEnabled;
    public final int elevationOverlayAccentColor;
    public final int colorSurface;
    public final float density;
    public final int elevationOverlayColor;

    public ElevationOverlayConfig(Context context) {
        this.elevationOverlayEnabled = ThemeUtils.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.elevationOverlayColor = ThemeUtils.resolveColor(context, R.attr.elevationOverlayColor, 0);
        this.elevationOverlayAccentColor = ThemeUtils.resolveColor(context, R.attr.elevationOverlayAccentColor, 0);
        this.colorSurface = ThemeUtils.resolveColor(context, R.attr.colorSurface, 0);
        // Converts dp to pixels; for example, 2.0 means one dp is two pixels.
        this.density = context.getResources().getDisplayMetrics().density;
    }
}

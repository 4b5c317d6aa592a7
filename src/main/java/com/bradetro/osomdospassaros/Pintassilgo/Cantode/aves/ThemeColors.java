package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.content.Context;

/**
 * The app's accent colour and the name it shares under.
 */
public class ThemeColors {
    /** The theme's accent colour, or -1 when the theme has none. */
    public static int getAccentColor(Context context) {
        // Checked first so a theme without colorAccent gives -1 rather than resolveColor's black.
        return ThemeAttrs.resolveResourceId(context, R.attr.colorAccent) == 0 ? -1 : ThemeAttrs.resolveColor(context, R.attr.colorAccent);
    }

    /** What a share says is playing when no track is: the app's name. */
    public static String getLabel(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

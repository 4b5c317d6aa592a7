package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme, for the screens' music controls.
 */
public class ThemeAttrs {
    /** The resource an attribute of the theme names, or 0 when the theme lacks it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so resourceId is the final resource, not an attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** A colour attribute of the theme. */
    public static int resolveColor(Context context, int attr) {
        // Reads from the context's own theme; black when the attribute is unset.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            // The array goes back to a shared pool and must not be read after this.
            a.recycle();
        }
    }

    /** The colour of active icons and text in a (toolbar) theme. */
    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour, half as strong, for icons of modes that are off. */
    public static int getInactiveColor(Context themed, int activeColor) {
        // Halves only the alpha, e.g. 0xFF202020 gives 0x7F202020; the result stays below 0x80 in
        // the top byte.
        return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
    }
}

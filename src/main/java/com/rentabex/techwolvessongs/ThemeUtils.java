/*
 * Static helpers: one looks up a theme attribute, one wraps a context in another theme, and one
 * reads the primary text colour of a context's theme. None of them keep state.
 */
package com.rentabex.techwolvessongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from themes, for example the colour of the toolbar theme's text.
 */
public class ThemeUtils {

    /** The resource a theme attribute of the context points to, or 0 when the theme lacks it. */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId names the final resource.
        // A missing attribute yields 0, which callers must read as no resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context with theme themeRes laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The default colour of the context theme's textColorPrimary. */
    public static int resolveTextColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = array.getColor(0, 0);
        // The styled-attribute array must be recycled once read. The result is 0 when the theme
        // sets no textColorPrimary.
        array.recycle();
        return color;
    }
}

/*
 * Reads colours and styles out of Android themes for use by UI code. getThemeById builds a copy of
 * a context's theme with a style laid over it. getContrastColor and getDimmedColor then read that
 * copy, so a control's active and inactive colours come from the same overlaid theme. Lookups that
 * find nothing give a fixed fallback rather than throwing.
 */
package com.evvelin.mobilelegendsringtone;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours and themes read from theme attributes.
 */
public final class ThemeUtil
{
    private ThemeUtil()
    {
    }

    /**
     * The colour a theme attribute names; -1 when it names none.
     */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute is followed to its
        // final value.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return -1;
        // An inline colour literal is returned as is; otherwise the value names a colour resource
        // that must be loaded.
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT))
            return value.data;
        try
        {
            return ContextCompat.getColor(context, value.resourceId);
        }
        catch (Resources.NotFoundException e)
        {
            return -1;
        }
    }

    /**
     * The style a reference attribute names; 0 when none.
     */
    public static int resolveToolbarTheme(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so the value stays a reference and data holds the style's resource
        // id.
        if (context.getTheme().resolveAttribute(attr, value, false) && (value.type == TypedValue.TYPE_REFERENCE))
            return value.data;
        return 0;
    }

    /**
     * The context's theme with the given style applied over it.
     */
    public static Resources.Theme getThemeById(Context context, int themeResId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts as a copy of the context's own, so applyStyle changes only the
        // copy.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, used for active controls.
     */
    public static int getContrastColor(Resources.Theme theme)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /**
     * color at the theme's disabled alpha, used for inactive controls.
     */
    public static int getDimmedColor(Resources.Theme theme, int color)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only the alpha byte is scaled. For example, 0xFF336699 with alpha 0.5 gives round(255 ×
        // 0.5) = 128, which yields 0x80336699.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00ffffff);
    }
}

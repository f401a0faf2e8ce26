/*
 * Looks up a screen's theme resource, falling back to the app's theme, and the title to show with
 * it, falling back to the app's label.
 */
package com.evvelin.mobilelegendsringtone;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The screens' theme and the title that goes with it.
 */
public final class ColorResolver
{
    private ColorResolver()
    {
    }

    /**
     * The resource id of the screen's theme, or of the app's; -1 when there is none.
     */
    public static int getDefaultTheme(Context context)
    {
        int theme = context.getApplicationInfo().theme;
        if (context instanceof Activity)
        {
            try
            {
                // An Activity's own entry overrides the app theme; getThemeResource already falls
                // back to the app theme when the activity sets none.
                theme = context.getPackageManager().getActivityInfo(((Activity)context).getComponentName(), 0).getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // the app's theme stands
            }
        }
        // 0 is not a valid resource id, so it is reported as -1.
        return (theme != 0) ? theme : -1;
    }

    /**
     * The title shown under the theme: the screen's title, or the app's name.
     */
    public static String getAppTitle(Context context, int theme)
    {
        // The app label is used for any context that is not an Activity, and for an Activity whose
        // title is null.
        if ((context instanceof Activity) && (((Activity)context).getTitle() != null))
            return ((Activity)context).getTitle().toString();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

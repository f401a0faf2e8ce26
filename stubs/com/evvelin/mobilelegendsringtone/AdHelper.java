package com.evvelin.mobilelegendsringtone;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not part of this build: it shows no ad. The screens' ad
 * space stays hidden.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout container)
    {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    public static void refreshAds()
    {
    }
}

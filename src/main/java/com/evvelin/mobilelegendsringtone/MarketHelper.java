/*
 * Builds and starts ACTION_VIEW intents for store links, trying the store URI first and the web
 * URL second; the store flags are compile-time constants.
 */
package com.evvelin.mobilelegendsringtone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. Which store the build targets is fixed here: Play, with the Amazon and
 * custom-store branches off.
 */
public final class MarketHelper
{
    /**
     * Constant false, so isAmazonMarket always returns false.
     */
    private static final boolean AMAZON_MARKET = false;
    /** Base URL of a custom store; empty while the custom store is off. */
    private static final String CUSTOM_MARKET_URL = "";

    private MarketHelper()
    {
    }

    public static boolean isAmazonMarket()
    {
        return AMAZON_MARKET;
    }

    public static boolean isCustomMarket()
    {
        return CUSTOM_MARKET_URL.length() > 0;
    }

    /**
     * "details?id=com.x.y&amp;..." gives "com.x.y"; "" when the link names no package.
     */
    public static String extractPackageName(String sublink)
    {
        if (sublink == null)
            return "";
        Uri uri = Uri.parse("market://" + sublink);
        String packageName = uri.getQueryParameter("id");
        return (packageName != null) ? packageName : "";
    }

    public static String getCustomMarketUrl(Context context, String sublink)
    {
        // Null whenever isCustomMarket is false; otherwise the sublink is appended to the base URL
        // as it stands.
        return isCustomMarket() ? CUSTOM_MARKET_URL + sublink : null;
    }

    /**
     * Views marketUri, or webUrl when no app handles the store link.
     */
    public static void openMarketLink(Context context, String marketUri, String webUrl)
    {
        try
        {
            context.startActivity(viewIntent(context, marketUri));
        }
        catch (ActivityNotFoundException e)
        {
            // If nothing handles webUrl either, this ActivityNotFoundException reaches the caller.
            context.startActivity(viewIntent(context, webUrl));
        }
    }

    private static Intent viewIntent(Context context, String uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}

/*
 * Reads the stored player type from private shared preferences and falls back to streaming
 * whenever the network is metered or unknown.
 */
package com.evvelin.mobilelegendsringtone;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences
{
    static final String PREFERENCES_NAME = "com.evvelin.mobilelegendsringtone.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    /**
     * The player the user prefers (STREAM unless set), but only streaming on a metered network.
     */
    public static PlayerType getPlayerType(Context context)
    {
        // A stored string that names no PlayerType makes valueOf throw IllegalArgumentException.
        PlayerType preferred = PlayerType.valueOf(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // DOWNLOAD is returned only when a ConnectivityManager exists and reports an unmetered
        // active network.
        if ((connectivity == null) || connectivity.isActiveNetworkMetered())
            return PlayerType.STREAM;
        return preferred;
    }
}

/*
 * Runs each save request on the IntentService worker thread. It looks up the map that
 * AudioCacheService has registered under the file name, writes it with AudioCacheMap.save and
 * broadcasts the outcome locally with the file name attached. The service enters the foreground in
 * onCreate, before any request is handled, and AudioCacheUpdater uses the same helper.
 */
package com.evvelin.mobilelegendsringtone;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file, as a foreground service, and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.evvelin.mobilelegendsringtone.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache service in the foreground, as a service started with startForegroundService
     * must be, on AudioCacheService's channel.
     */
    static void startForeground(Service service, int id)
    {
        // Only the notification is built here; this method does not create the audio_cache
        // channel.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String reply = "ERROR";
        // With no registered map the reply is ERROR and no file is written.
        if (map != null)
        {
            try
            {
                map.save(this, filename);
                reply = "SAVED";
            }
            catch (IOException e)
            {
                reply = "ERROR";
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + reply);
        // Receivers must list CATEGORY_DEFAULT in their filters to match this reply.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

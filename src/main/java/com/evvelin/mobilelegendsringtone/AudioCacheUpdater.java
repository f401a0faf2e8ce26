/*
 * Handles only the SET_DOWNLOADED action, on the IntentService worker thread. It takes the cache
 * file name, track key and downloaded file path from the extras, marks the key downloaded in that
 * file's map and saves the map. It then answers with a local broadcast. The service enters the
 * foreground from onCreate, the same way AudioCacheSaver does.
 */
package com.evvelin.mobilelegendsringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is not the
 * current one, and answers SAVED (with the request's extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.evvelin.mobilelegendsringtone.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        try
        {
            // A map registered with AudioCacheService is changed in memory as well as on disk.
            // Otherwise the file is loaded without being registered, and a missing file starts an
            // empty map, so the first record creates the file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, filename, null);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(null);
                }
            }
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Only the path's last segment is kept, because getPath joins a file name to the cache
            // directory.
            map.setFileName(key, new File(path).getName());
            map.save(this, filename);
            // On success the reply repeats every extra of the request; on failure it carries only
            // the key.
            answer.putExtras(intent);
        }
        catch (IOException e)
        {
            answer.setAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

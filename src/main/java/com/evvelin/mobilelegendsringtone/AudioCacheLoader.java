/*
 * Runs each load request on the IntentService worker thread, one at a time. It reads the named
 * file with AudioCacheMap.load, hands the map to AudioCacheService.registerCache and reports the
 * outcome in a local broadcast whose action ends in the reply word. A load that fails registers
 * nothing.
 */
package com.evvelin.mobilelegendsringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers it with AudioCacheService under the file's name and
 * answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.evvelin.mobilelegendsringtone.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String reply = "ERROR";
        // A missing or empty name skips all file work and answers ERROR.
        if ((filename != null) && (filename.length() > 0))
        {
            try
            {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename, null));
                reply = "LOADED";
            }
            catch (FileNotFoundException e)
            {
                reply = "FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                reply = "ERROR";
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheLoader.broadcast." + reply);
        // Every reply carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        // This service does nothing with the merge-and-delete flag except copy it from the request
        // into the reply, as false when it is absent.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

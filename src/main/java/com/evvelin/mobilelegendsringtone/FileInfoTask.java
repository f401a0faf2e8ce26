/*
 * Reads the tags of a file or URL with MediaMetadataRetriever in the background, then passes the
 * MediaInfo, or null on failure, to the listener on the main thread.
 */
package com.evvelin.mobilelegendsringtone;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote URL.
 */
public class FileInfoTask extends TrackInfoTask<String>
{
    private final InfoListener listener;

    public FileInfoTask(InfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Web URLs go through the header-map overload, here with no extra headers; anything
            // else is treated as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            else
                retriever.setDataSource(uris[0]);
            return MediaInfo.from(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                // The retriever is released on every path; release is declared to throw
                // IOException, which is ignored here.
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(Object info)
    {
        listener.onInfo((MediaInfo)info);
    }
}

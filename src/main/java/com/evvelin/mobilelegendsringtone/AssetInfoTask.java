package com.evvelin.mobilelegendsringtone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an opened asset and closes it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    private final InfoListener listener;

    public AssetInfoTask(InfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors)
    {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
                retriever.release();
                descriptor.close();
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

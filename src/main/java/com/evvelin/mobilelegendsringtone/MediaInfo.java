/*
 * Carries the four tags read from a MediaMetadataRetriever whose data source has already been set.
 */
package com.evvelin.mobilelegendsringtone;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; any of them may be null.
 */
public class MediaInfo
{
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * The tags the retriever found in its data source.
     */
    static MediaInfo from(MediaMetadataRetriever retriever)
    {
        MediaInfo info = new MediaInfo();
        // extractMetadata returns null for a tag the source lacks, so each field may be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A missing year is filled from the date tag, so year may hold that tag's text instead.
        if (info.year == null)
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        return info;
    }
}

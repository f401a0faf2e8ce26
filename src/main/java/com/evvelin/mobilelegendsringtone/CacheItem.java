/*
 * Holds one track's cache record, which starts as NONE with no file and position 0; copy makes a
 * separate record with the same values.
 */
package com.evvelin.mobilelegendsringtone;

/**
 * What the audio cache knows of one track, keyed by the track's uri.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE,
        QUEUED,
        READY,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /** The track's file is downloaded. */
    public boolean saved;
    /** The cached file's name in the cache directory. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** The track's stored play position. */
    public int value;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Copies each of the four fields; a field added to the class must also be copied here, or
     * copies will lose it.
     */
    CacheItem copy()
    {
        CacheItem copy = new CacheItem();
        copy.saved = saved;
        copy.fileName = fileName;
        copy.state = state;
        copy.value = value;
        return copy;
    }
}

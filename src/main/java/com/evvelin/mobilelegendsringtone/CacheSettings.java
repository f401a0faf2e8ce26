/*
 * Keeps the cache directory in one shared static field that setDirectory fills and isEnabled
 * checks, creating the directory when it is missing.
 */
package com.evvelin.mobilelegendsringtone;

import java.io.File;

/**
 * Where the audio cache keeps its files. Caching is on once AudioCacheService has set a
 * directory that can be written.
 */
public final class CacheSettings
{
    /**
     * Volatile, so a directory set on one thread is seen by readers on other threads.
     */
    private static volatile File directory;

    private CacheSettings()
    {
    }

    static void setDirectory(File cacheDirectory)
    {
        directory = cacheDirectory;
    }

    static File getDirectory()
    {
        return directory;
    }

    /**
     * Downloads, saves and deletes are possible.
     */
    public static boolean isEnabled()
    {
        // Read once, so the null check and mkdirs use the same file even if setDirectory runs in
        // the meantime.
        File cacheDirectory = directory;
        return (cacheDirectory != null) && (cacheDirectory.isDirectory() || cacheDirectory.mkdirs());
    }

    /**
     * Queued tracks are downloaded again when a screen syncs the cache.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return isEnabled();
    }
}

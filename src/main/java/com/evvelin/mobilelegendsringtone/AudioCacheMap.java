/*
 * Keeps one CacheItem per key in a HashMap guarded by the object's own lock, and stores the whole
 * map as a single JSON object. Each member is named by its key and holds saved, fileName, state
 * and value. Setters create an item on first use, while readers return defaults for unknown keys.
 * The loader, saver and updater services use save and load for the file round trip, and setState
 * also reports each change to statusListener.
 */
package com.evvelin.mobilelegendsringtone;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache index: a CacheItem per track uri, kept in a file of the app's private files.
 * Safe to use from any thread.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    /** Stands for "no map"; never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Shared by all maps, so two names made in the same millisecond still differ.
     */
    private static final AtomicInteger sequence = new AtomicInteger();

    /**
     * Volatile because setState reads it outside the lock.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener listener)
    {
        deleteListener = listener;
    }

    /**
     * Finds or creates the key's item. Every caller holds the lock, since the HashMap itself is
     * not synchronized.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.saved;
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        item(key).saved = downloaded;
    }

    /**
     * The cache directory.
     */
    public String getDirectory()
    {
        File directory = CacheSettings.getDirectory();
        return (directory != null) ? directory.getAbsolutePath() : "";
    }

    /**
     * The path of a key's file, or of a file name in the cache directory; "" for none.
     */
    public synchronized String getPath(String keyOrFileName)
    {
        if ((keyOrFileName == null) || (keyOrFileName.length() == 0))
            return "";
        // A known key gives its stored file name, and any other string is taken as a file name
        // itself. For example, a key whose item holds "audio_5_1.mp3" gives the cache directory
        // plus "/audio_5_1.mp3", while a known key with a null file name gives "".
        CacheItem item = items.get(keyOrFileName);
        String fileName = (item == null) ? keyOrFileName : item.fileName;
        return ((fileName != null) && (fileName.length() > 0)) ? getDirectory() + "/" + fileName : "";
    }

    /**
     * A file name not given before, with the extension of the key's last path segment.
     */
    public String createFileName(String key)
    {
        // Example: the key "music/song.mp3" gives the segment "song.mp3" and the extension ".mp3".
        // "notes.backup" gets no extension because "backup" has six characters, and ".hidden" gets
        // none because the dot must come after index 0. With no slash, lastIndexOf returns -1 and
        // the whole key becomes the segment.
        String last = key.substring(key.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = ((dot > 0) && last.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) ? last.substring(dot) : "";
        return "audio_" + System.currentTimeMillis() + "_" + sequence.incrementAndGet() + extension;
    }

    public synchronized void setFileName(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    public void setState(String key, CacheItem.CacheState state)
    {
        // The item changes under the lock, but the listener is called after the lock is released,
        // so other threads are not blocked while it runs. Reading the field once into a local
        // means a listener cleared meanwhile is never called as null.
        synchronized (this)
        {
            item(key).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setValue(String key, int value)
    {
        item(key).value = value;
    }

    /**
     * A copy of the key's item, which later changes leave alone.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * Takes in other's items; where both hold a key, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Copies are taken under other's lock and added under this one, and the two locks are
        // never held together. Two maps merging into each other at the same moment therefore
        // cannot deadlock.
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this)
        {
            items.putAll(copies);
        }
    }

    /**
     * Writes the items to a file of the app's private files.
     */
    public void save(Context context, String filename) throws IOException
    {
        JSONObject json = new JSONObject();
        try
        {
            // Only building the JSON holds the lock; the slower file write below runs without it.
            synchronized (this)
            {
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    CacheItem item = entry.getValue();
                    // Putting a null fileName leaves the member out, and load reads it back as
                    // null through isNull.
                    json.put(entry.getKey(), new JSONObject().put("saved", item.saved).put("fileName", item.fileName)
                            .put("state", item.state.name()).put("value", item.value));
                }
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e.getMessage());
        }
        // MODE_PRIVATE replaces any existing file, so every save writes the whole map.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Reads a map written by save; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename, DeleteListener listener) throws IOException
    {
        StringBuilder text = new StringBuilder();
        InputStream in = context.openFileInput(filename);
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            // Lines are joined without separators. save writes a single line, so nothing is lost.
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                text.append(line);
        }
        finally
        {
            in.close();
        }
        // Items go straight into the new map without the lock, since no other thread can see it
        // yet.
        AudioCacheMap map = new AudioCacheMap(listener);
        try
        {
            JSONObject json = new JSONObject(text.toString());
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.saved = value.getBoolean("saved");
                item.fileName = value.isNull("fileName") ? null : value.getString("fileName");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // reported the same way as a JSON error.
                item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                item.value = value.getInt("value");
                map.items.put(key, item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Malformed content surfaces as an IOException that names the file, so callers handle
            // it like any other read failure.
            throw new IOException(filename + ": " + e.getMessage());
        }
        return map;
    }
}

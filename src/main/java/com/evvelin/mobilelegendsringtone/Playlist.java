package com.evvelin.mobilelegendsringtone;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one section with a cursor and the play modes. Rows and getItem keep the order of
 * the track arrays; shuffling changes only the order in which next and previous move.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadMode
    {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Why the cursor moves: the user's Next, or the end of a track.
     */
    public enum TrackAdvance
    {
        MANUAL,
        AUTOMATIC
    }

    /** The track type string of an entry that the playlist manager expands. */
    static final String EXPANDABLE_TYPE = "playlist";

    private static final Random random = new Random();

    /** The logical list id, the owning activity's class name; kept across loading and expansion. */
    public String id;
    public String title;
    /** The asset folder that asset uris are relative to. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's play state, shown in the rows. */
    public AudioService.PlayState state = AudioService.PlayState.Stopped;
    /**
     * Where the columns of the track arrays are keyed. filesKey is the folder the file entries
     * are relative to, so the folder travels with it from a seed to its expanded list.
     */
    public String filesKey;
    public String titlesKey;
    public String descriptionsKey;
    public String typesKey;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in play order. */
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    void add(AudioItem item)
    {
        order.add(items.size());
        items.add(item);
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index outside the list clears the cursor (-1).
     */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * The same logical list, though not necessarily the same object.
     */
    public boolean isSameList(Playlist other)
    {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public boolean isIdentical(Object other)
    {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other)
    {
        return (other != null) && order.equals(other.order);
    }

    /**
     * A new random play order that starts with the current track.
     */
    public void shuffle()
    {
        Collections.shuffle(order, random);
        if (currentIndex != -1)
        {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it; past
     * the last track the cursor wraps when repeating all tracks or when the user asked, and
     * otherwise clears.
     */
    public void next(TrackAdvance how)
    {
        if (items.isEmpty())
            return;
        if ((how == TrackAdvance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1))
            return;
        int position = order.indexOf(currentIndex) + 1;
        if (position < order.size())
            currentIndex = order.get(position);
        else if ((how == TrackAdvance.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS))
            currentIndex = order.get(0);
        else
            currentIndex = -1;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public void previous()
    {
        if (items.isEmpty())
            return;
        int position = order.indexOf(currentIndex);
        if (position == -1)
            currentIndex = order.get(0);
        else
            currentIndex = order.get((position + order.size() - 1) % order.size());
    }

    /**
     * The first position of the same track; -1 when absent.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
            if (AudioItem.areSameTrack(item, items.get(i)))
                return i;
        return -1;
    }

    public int indexOfUri(String uri)
    {
        if (uri != null)
            for (int i = 0; i < items.size(); i++)
                if (uri.equals(items.get(i).uri))
                    return i;
        return -1;
    }

    /**
     * The key under which the cache keeps the track's play position: its uri.
     */
    public String getCacheKey(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public static boolean isDebugEnabled()
    {
        return false;
    }

    /**
     * Whether an entry of the arrays is a playlist the manager must expand.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; (i < types.length) && (i < files.length); i++)
            if (EXPANDABLE_TYPE.equals(types[i]) && (files[i].length() > 0))
                return true;
        return false;
    }

    /**
     * Builds a playlist from the parallel track arrays.
     */
    public static class PlaylistBuilder
    {
        public String folderPath;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The owning activity's class name; it becomes the playlist's id. */
        public String ownerClassName;
        public String filesKey;
        public String titlesKey;
        public String descriptionsKey;
        public String typesKey;

        private final String id;
        private final String title;
        private final List<String[]> entries = new ArrayList<String[]>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context)
        {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one entry per file; a missing title, description or type is empty.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            for (int i = 0; i < files.length; i++)
                entries.add(new String[] {files[i], entry(titles, i), entry(descriptions, i), entry(types, i)});
            return this;
        }

        private static String entry(String[] values, int index)
        {
            return ((values != null) && (index < values.length)) ? values[index] : "";
        }

        public Playlist build()
        {
            started = true;
            running = true;
            try
            {
                Playlist playlist = new Playlist();
                playlist.id = (id != null) ? id : ownerClassName;
                playlist.title = title;
                playlist.folder = (folderPath != null) ? folderPath : filesKey;
                playlist.filesKey = playlist.folder;
                playlist.titlesKey = titlesKey;
                playlist.descriptionsKey = descriptionsKey;
                playlist.typesKey = typesKey;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (String[] entry : entries)
                {
                    if (cancelled)
                        return null;
                    playlist.add(new AudioItem(entry[0], entry[1], entry[2], AudioItem.Type.valueOf(entry[3].toUpperCase(Locale.US))));
                }
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    playlist.shuffle();
                return playlist;
            }
            finally
            {
                running = false;
            }
        }

        public boolean isPending()
        {
            return !started;
        }

        public boolean isRunning()
        {
            return running;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }
    }
}

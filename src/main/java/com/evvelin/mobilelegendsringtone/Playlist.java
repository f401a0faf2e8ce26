/*
 * Holds one section's tracks with a cursor and play modes, and builds them from parallel string
 * arrays or from M3U playlists fetched over HTTP. It also saves them to and restores them from
 * JSON. PlaylistBuilder gathers file, title, description and type columns into entries, and build
 * turns them into AudioItems, downloading and parsing entries of the playlist type. PlaylistLoader
 * writes the whole playlist to a private file and reads it back through load and then
 * createPlaylist, which must come in that order. Both helpers expose volatile flags or states, so
 * another thread can watch or cancel the work.
 */
package com.evvelin.mobilelegendsringtone;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
    /**
     * Whether next and previous follow the array order or a shuffled order. build and
     * createPlaylist shuffle once when it is SHUFFLE; changing the field later reorders nothing by
     * itself.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * OFF clears the cursor after the last track ends, ONE_TRACK keeps the current track on
     * automatic advances, and ALL_TRACKS wraps to the start of the play order.
     */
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

    /**
     * Shared by every playlist, so all shuffles draw from one sequence.
     */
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
    /**
     * An index into items, not into order; -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * The new item's index is items.size() before the add, so order records that index first. The
     * item goes to the end of the play order even when the list was shuffled.
     */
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
        // -1 never counts as current, so no row is marked while the cursor is clear.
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
        // Lists without an id never match, not even themselves.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Compares object identity, unlike isSameList, which compares ids.
     */
    public boolean isIdentical(Object other)
    {
        return this == other;
    }

    /**
     * Compares the play orders as item indexes only, so two lists in the same sequential order
     * match whatever their tracks.
     */
    public boolean hasSameOrder(Playlist other)
    {
        return (other != null) && order.equals(other.order);
    }

    /**
     * A new random play order that starts with the current track.
     */
    public void shuffle()
    {
        // Example: order [0, 1, 2] shuffled to [2, 0, 1] with currentIndex 1; the value 1 is taken
        // out and put first, giving [1, 2, 0].
        Collections.shuffle(order, random);
        if (currentIndex != -1)
        {
            // Integer.valueOf makes this remove the element equal to currentIndex; an int argument
            // would remove by position instead.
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
        // With no current track, ONE_TRACK falls through and starts at the first track in play
        // order.
        if ((how == TrackAdvance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1))
            return;
        // A cleared cursor gives indexOf -1 and so position 0, the first track in play order.
        // Otherwise, for example, currentIndex 0 sits at position 1 of [2, 0, 1], so position 2
        // selects track 1.
        int position = order.indexOf(currentIndex) + 1;
        // Past the end of the order, for example currentIndex 1 in [2, 0, 1], a MANUAL advance or
        // ALL_TRACKS wraps to 2, and an automatic advance under OFF clears the cursor.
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
        // A cursor that is not in the order (-1) selects the first track in play order. Otherwise,
        // for example, currentIndex 2 at position 0 of [2, 0, 1] gives (0 + 3 - 1) % 3 = 2, which
        // is track 1; adding size keeps the left operand non-negative.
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
        // AudioItem.areSameTrack decides the match; duplicates resolve to the lowest index.
        for (int i = 0; i < items.size(); i++)
            if (AudioItem.areSameTrack(item, items.get(i)))
                return i;
        return -1;
    }

    public int indexOfUri(String uri)
    {
        // Uses exact string comparison; a null uri always gives -1.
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
        // Null for an index outside the list.
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Whether an entry of the arrays is a playlist the manager must expand.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Walks only as far as the shorter array, and an entry of the playlist type with an empty
        // file does not count.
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

        /**
         * Set by the two-string constructor; when it is null, build takes ownerClassName as the
         * id.
         */
        private final String id;
        private final String title;
        /**
         * Each entry is {file, title, description, type}, kept in the order added until build.
         */
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * Volatile, so a thread watching the build sees started, running and cancelled without
         * locking; started stays true once build begins.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context)
        {
            // Leaves id and title null; ownerClassName then supplies the id and the title stays
            // null.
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
            // Makes one entry per file: extra titles, descriptions or types are ignored, and a
            // null files array throws NullPointerException.
            for (int i = 0; i < files.length; i++)
                entries.add(new String[] {files[i], entry(titles, i), entry(descriptions, i), entry(types, i)});
            return this;
        }

        private static String entry(String[] values, int index)
        {
            // A null or short array gives an empty string for that column.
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
                // The folder comes from folderPath when set, else from filesKey; filesKey is then
                // given the same folder, so the two fields agree.
                playlist.folder = (folderPath != null) ? folderPath : filesKey;
                playlist.filesKey = playlist.folder;
                playlist.titlesKey = titlesKey;
                playlist.descriptionsKey = descriptionsKey;
                playlist.typesKey = typesKey;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (String[] entry : entries)
                {
                    // Cancellation is checked before each entry, so a cancelled build returns null
                    // without adding the rest.
                    if (cancelled)
                        return null;
                    // A playlist entry is replaced in place by the tracks it lists, each with the
                    // entry's description. Any other type string is upper-cased and matched to
                    // AudioItem.Type by name; for example "stream" becomes STREAM. A name with no
                    // match makes valueOf throw IllegalArgumentException, which propagates out of
                    // build.
                    if (EXPANDABLE_TYPE.equals(entry[3]))
                        expand(playlist, entry[0], entry[2]);
                    else
                        playlist.add(new AudioItem(entry[0], entry[1], entry[2], AudioItem.Type.valueOf(entry[3].toUpperCase(Locale.US))));
                }
                // Shuffling after every item is added includes the expanded tracks; no track is
                // current yet, so none is moved to the front.
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    playlist.shuffle();
                // A cancel that arrives during expansion or shuffling still yields null.
                return cancelled ? null : playlist;
            }
            catch (IOException e)
            {
                // A failed fetch of any expandable entry discards the whole playlist.
                return null;
            }
            finally
            {
                // Cleared however build ends, exceptions included, so isRunning turns false.
                running = false;
            }
        }

        /**
         * Adds the tracks of the M3U playlist at url: each "#EXTINF:seconds,title" line names the
         * track on the line after it, and -1 seconds marks a live stream. Runs on the manager's
         * worker thread.
         */
        private void expand(Playlist playlist, String url, String description) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            // Connecting and reading each wait up to 15 seconds before throwing an IOException,
            // which build turns into null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try
            {
                // Only 2xx codes pass; for example 404 / 100 is 4, so a missing playlist throws.
                if (connection.getResponseCode() / 100 != 2)
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                // A cancel stops the reading between lines; tracks already added stay in the
                // playlist, and build then returns null.
                for (String line = reader.readLine(); (line != null) && !cancelled; line = reader.readLine())
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        // 8 is the length of "#EXTINF:", and the duration runs up to the comma.
                        // Example: "#EXTINF:-1,Radio One" gives "-1", a live stream titled "Radio
                        // One"; "#EXTINF:215,Song" gives a link titled "Song".
                        live = line.substring(8, (comma != -1) ? comma : line.length()).trim().startsWith("-");
                        title = (comma != -1) ? line.substring(comma + 1).trim() : null;
                    }
                    else if ((line.length() > 0) && !line.startsWith("#"))
                    {
                        // Other lines starting with # are skipped, and any remaining non-empty
                        // line is a track. Relative lines resolve against the playlist's own URL,
                        // so "b.mp3" inside .../list/a.m3u becomes .../list/b.mp3; absolute URLs
                        // stay as they are.
                        String uri = new URL(new URL(url), line).toString();
                        // Without an #EXTINF title, the text after the uri's last slash becomes
                        // the title.
                        playlist.add(new AudioItem(uri, (title != null) ? title : uri.substring(uri.lastIndexOf('/') + 1),
                                description, live ? AudioItem.Type.STREAM : AudioItem.Type.LINK));
                        // Reset so the next track does not inherit this track's title or live
                        // flag.
                        title = null;
                        live = false;
                    }
                }
            }
            finally
            {
                // Releases the connection however the read ends.
                connection.disconnect();
            }
        }

        /**
         * True until build is first called.
         */
        public boolean isPending()
        {
            return !started;
        }

        public boolean isRunning()
        {
            return running;
        }

        /**
         * Only sets a flag. build and expand notice it at their next check, so a fetch already
         * waiting on the network runs until it returns or times out.
         */
        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from the main thread to stop a running load or save. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in epoch milliseconds. */
        public long savedTimeMillis;

        /**
         * The playlist that save writes; null with the no-argument constructor, which is meant for
         * loading.
         */
        private final Playlist playlist;
        /**
         * Tells isLoading from isSaving while state is RUNNING.
         */
        private volatile boolean saving;
        /**
         * The parsed file, kept by load for createPlaylist; null until a load succeeds.
         */
        private JSONObject loaded;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads filename; a missing file throws FileNotFoundException, unreadable content an
         * IOException.
         */
        public void load(Context context, String filename) throws IOException
        {
            // Marks this as a load before state turns RUNNING, so isLoading is correct as soon as
            // the run starts.
            saving = false;
            state = LoaderState.RUNNING;
            try
            {
                InputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    // Lines are rejoined with newlines, and the check between lines lets a cancel
                    // cut a long read short.
                    for (String line = reader.readLine(); (line != null) && !isCancelled(); line = reader.readLine())
                        text.append(line).append('\n');
                }
                finally
                {
                    in.close();
                }
                // A cancelled load returns without an exception; loaded keeps its old value and
                // state stays CANCELLED.
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(text.toString());
                // savedTime and an items array must both be present, or a JSONException marks the
                // file unreadable; the items themselves are parsed only by createPlaylist.
                savedTimeMillis = json.getLong("savedTime");
                json.getJSONArray("items");
                loaded = json;
                finish(LoaderState.FINISHED);
            }
            catch (JSONException | IOException e)
            {
                finish(LoaderState.FAILED);
                // IOExceptions, FileNotFoundException included, pass through unchanged; JSON
                // errors are wrapped with the file name.
                throw (e instanceof IOException) ? (IOException)e : new IOException(filename + ": " + e.getMessage());
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException
        {
            // Marks this as a save before state turns RUNNING, for isSaving.
            saving = true;
            state = LoaderState.RUNNING;
            try
            {
                JSONObject json = new JSONObject();
                // Stamped at save time; load reads it back into savedTimeMillis.
                json.put("savedTime", System.currentTimeMillis());
                // org.json drops a key whose value is null, and string() reads a missing key as
                // null, so null fields come back as null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("filesKey", playlist.filesKey);
                json.put("titlesKey", playlist.titlesKey);
                json.put("descriptionsKey", playlist.descriptionsKey);
                json.put("typesKey", playlist.typesKey);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Only the cursor is saved, not the shuffled play order; createPlaylist shuffles
                // again.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                // Reads the outer playlist's private items directly, in array order.
                for (AudioItem item : playlist.items)
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                json.put("items", items);
                // Checked before the file is opened, so a cancelled save leaves any existing file
                // untouched.
                if (isCancelled())
                    return;
                // MODE_PRIVATE replaces an existing file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                finish(LoaderState.FINISHED);
            }
            catch (JSONException | IOException e)
            {
                finish(LoaderState.FAILED);
                throw (e instanceof IOException) ? (IOException)e : new IOException(filename + ": " + e.getMessage());
            }
        }

        private void finish(LoaderState end)
        {
            // A cancel set from another thread wins over the outcome, so isCancelled stays true
            // even when the work completed.
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        /**
         * The playlist read by load(); null when nothing was read.
         */
        public Playlist createPlaylist(Context context)
        {
            // Needs a successful load first.
            if (loaded == null)
                return null;
            try
            {
                Playlist result = new Playlist();
                result.id = string(loaded, "id");
                result.title = string(loaded, "title");
                result.folder = string(loaded, "folder");
                result.filesKey = string(loaded, "filesKey");
                result.titlesKey = string(loaded, "titlesKey");
                result.descriptionsKey = string(loaded, "descriptionsKey");
                result.typesKey = string(loaded, "typesKey");
                // The names must match what name() wrote; an unknown one throws
                // IllegalArgumentException, and the method returns null.
                result.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
                JSONArray items = loaded.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject json = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(json, "uri"), string(json, "title"), string(json, "description"),
                            AudioItem.Type.valueOf(json.getString("type")));
                    item.artist = string(json, "artist");
                    item.album = string(json, "album");
                    item.year = string(json, "year");
                    result.add(item);
                }
                // Set after all items exist, so the saved index is checked against the restored
                // list; an out-of-range value becomes -1.
                result.setCurrentIndex(loaded.getInt("currentIndex"));
                // Shuffling after the cursor is restored puts the saved current track first in the
                // new play order.
                if (result.shuffleMode == ShuffleMode.SHUFFLE)
                    result.shuffle();
                return result;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                return null;
            }
        }

        private static String string(JSONObject json, String key) throws JSONException
        {
            // A missing key and a JSON null both give null, rather than the string "null" that
            // getString returns for a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isLoading()
        {
            // Tells the two apart by the saving flag set at the start of load or save.
            return isRunning() && !saving;
        }

        public boolean isSaving()
        {
            return isRunning() && saving;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        /**
         * The last load or save failed.
         */
        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readStatus helpers can report
 * progress from any component. A loaded or expanded playlist becomes the static currentPlaylist,
 * which expand and save then take as their input; both report an error when it is null. Cancel
 * requests are acted on in onStartCommand on the main thread, setting flags and cancelling the
 * loader or builder that the worker thread checks.
 */
package com.evvelin.mobilelegendsringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio372122_PlaylistManager extends IntentService
{

    // Action names defined for our Intent requests / Broadcasts
    private static final String ACTION_PREFIX = "com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.";
    /**
     * Requests and broadcasts share ACTION_PREFIX but use different sub-prefixes, so a request
     * name never equals a broadcast name.
     */
    private static final String REQUEST_ACTION_PREFIX = ACTION_PREFIX + "action.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.evvelin.mobilelegendsringtone.PlaylistManager.extra.";

    /**
     * Action names for Broadcast Intents sent by the PlaylistManager
     */
    public static final String BROADCAST_ERROR_ACTION = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Names for extras sent by the PlaylistManager
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A long; zero or less turns off the staleness check, and a load intent without it uses one
     * day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Only honoured when EXTRA_FILENAME is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into the enum.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Action names for Intent requests sent to the PlaylistManager
     */
    public static final String LOAD_PLAYLIST_ACTION = REQUEST_ACTION_PREFIX + "LOAD";
    public static final String EXPAND_PLAYLIST_ACTION = REQUEST_ACTION_PREFIX + "EXPAND";
    public static final String SAVE_PLAYLIST_ACTION = REQUEST_ACTION_PREFIX + "SAVE";
    /**
     * The cancel work is done in onStartCommand; the queued intent itself does nothing in
     * onHandleIntent.
     */
    public static final String CANCEL_LOADING_ACTION = REQUEST_ACTION_PREFIX + "CANCEL";

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read in onDestroy and onStartCommand on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so a cancel always reaches the most recent store.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Once set it is never cleared in this instance, so any load or expand still queued behind the
     * cancel also reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance and is shared with other classes through the
     * accessors below.
     */
    static private Playlist currentPlaylist;

    public Audio372122_PlaylistManager()
    {
        super("Audio372122_PlaylistManager");
    } // Audio372122_PlaylistManager()

    /**
     * Both request and broadcast names start with this prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    } // getActionPrefix()

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    } // getCurrentPlaylist()

    static void setCurrentPlaylist(Playlist current)
    {
        currentPlaylist = current;
    } // setCurrentPlaylist()

    /**
     * These helpers read the persisted status, so they answer even when the service is not
     * running; the last status written, such as SAVED, stays until the next request changes it.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    } // isSavingOrExpanding()

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    } // isLoadingOrExpanding()

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    } // isExpanding()

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Default to UNKNOWN
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and key that setStatus writes, and the stored string is always a
        // PlaylistStatus name from setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    } // readStatus()

    static Intent createLoadIntent(Context context, String filename)
    {
        // Maximum age 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted.
        Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio372122_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    } // createLoadIntent()

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate()

    @Override
    public void onDestroy()
    {
        // While status is SAVING the store is not marked cancelled; otherwise a store that is
        // still loading or saving is.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    } // onDestroy()

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action))
            {
                // LOADING is recorded before the filename is checked, so even a missing filename
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result; the check also covers a builder left from
                    // an earlier expand in this service instance.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist is stored before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist get it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so the receiver can tell why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } // if ()
                }
                else
                {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } // if ()
            }
            else if (EXPAND_PLAYLIST_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, and the rest of the expand uses this local copy.
                Playlist containerPlaylist = currentPlaylist;
                if (containerPlaylist != null)
                {
                    Playlist playlist = null;
                    String currentPlaylistId = containerPlaylist.id;
                    // Each id defaults to 0 when absent; all four must name string-array resources
                    // for getStringArray to succeed.
                    int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist runs and
                    // reports ERROR_SAVING; only an empty string turns the save off.
                    boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, containerPlaylist.id);
                        return;
                    }
                    else if (containerPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in a field so onStartCommand can cancel it from the main thread
                            // while addTracks or build runs.
                            playlistExpander = new Playlist.PlaylistBuilder(containerPlaylist.id, containerPlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] fileNames = resources.getStringArray(filesResourceID);
                                String[] titles = resources.getStringArray(titlesResourceID);
                                String[] descriptions = resources.getStringArray(descriptionsResourceID);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceID);
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                // The container's keys are copied so the expanded playlist keeps
                                // the same keys.
                                expander.filesKey = containerPlaylist.filesKey;
                                expander.titlesKey = containerPlaylist.titlesKey;
                                expander.descriptionsKey = containerPlaylist.descriptionsKey;
                                expander.typesKey = containerPlaylist.typesKey;
                                playlist = expander
                                    .addTracks(fileNames, titles, descriptions, trackTypes)
                                    .build();
                            } // if ()
                        } // if ()
                    } // if ()
                    // A cancel during building takes precedence over any playlist build returned.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // Status becomes EXPANDED before AudioService is told and before the
                        // broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs after the expanded broadcast, so a save failure arrives as
                        // a separate error broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } // if ()
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } // if ()
            }
            else if (SAVE_PLAYLIST_ACTION.equals(action))
            {
                // The save uses whatever currentPlaylist holds when this request is handled.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_LOADING_ACTION.equals(action))
                ;
        } // if ()
    } // onHandleIntent()

    @Override
    public int onStartCommand(Intent cancelRequest, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so the flags take effect while
        // the worker may still be busy with an earlier request.
        if (cancelRequest != null && CANCEL_LOADING_ACTION.equals(cancelRequest.getAction()))
        {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Asks the service to stop; onDestroy then cancels any loader or builder still
            // running.
            stopSelf();
        } // if ()
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(cancelRequest, flags, startId);
    } // onStartCommand()

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // A fresh loader per load, stored in the field so a cancel can mark it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            try
            {
                // The time is taken before reading, and the playlist's age is measured against it.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // If the read was cancelled, status stays LOADING for the caller to report; one
                // that failed without an exception is ERROR_LOADING. Either returns null.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // For example, saved two days ago with a one-day maximum gives 172800000 >
                    // 86400000, so STALE; a negative age, from a saved time after now, is also
                    // STALE.
                    long actualMaxAgeMillis = now - playlistStore.savedTimeMillis;
                    if (maxAgeMillis > 0 && (actualMaxAgeMillis < 0 || actualMaxAgeMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        // The playlist is built first, then FRESH is recorded, then AudioService
                        // is given it.
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } // if ()
                } // if ()
                else if (playlistStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException ex)
            {
                // Caught before IOException, of which it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // try
        } // if ()

        return playlist;
    } // loadPlaylist()

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching storage.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any load store, so a cancel during the save marks this loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;

            try
            {
                playlistStore.save(this, filename);
                // SAVED is recorded only after save returns without an exception.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist is saved, with the filename in an Extra
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } // try
        } // if ()
    } // savePlaylist()

    /**
     * The field is set first, then the preferences; commit writes synchronously, so readStatus
     * sees the new value once setStatus returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            } // if ()
        } // if ()
    } // setStatus()

    /**
     * The status extra comes from the current field, so each caller sets the error status before
     * calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    } // broadcastError()

}

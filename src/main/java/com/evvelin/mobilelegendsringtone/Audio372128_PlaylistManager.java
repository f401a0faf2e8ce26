/*
 * Runs playlist load, expand and save jobs as a background IntentService, one queued intent at a
 * time on its worker thread, and reports each outcome through local broadcasts. A load reads a
 * saved playlist file, rejects it as stale when it is older than a given age, and hands the result
 * to AudioService. An expand rebuilds the currently held playlist with tracks from four
 * string-array resources named by extras, and may then save it. The current playlist lives in one
 * static field that load and expand replace and save reads. Each step writes a status name to
 * private shared preferences, which other components poll through the static checks, and error
 * broadcasts carry that same status.
 */
package com.evvelin.mobilelegendsringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio372128_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.evvelin.mobilelegendsringtone.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MSECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PREF_NAME = "com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager";
    private static final String PREF_VALUE_STATUS = "STATUS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static, so it outlives each service instance and is the same object the static getter and
     * setter touch; only one playlist is held at a time.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns loader and builder while onStartCommand and
     * onDestroy read them and flag cancellation from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Mirrors the value written to preferences by setStatus; broadcastError and the not-loaded
     * broadcast read this field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    public Audio372128_PlaylistManager() {
        super("Audio372128_PlaylistManager");
    }

    /**
     * The intent is meant for startService; onHandleIntent later reads the file name and the age
     * limit back out of it.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio372128_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 means load regardless of age
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is stale, still running, cancelled,
     * missing or failed; every null path except running or cancelled also records a status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.load(this, fileName);
                // A loader that is still running or was cancelled from the main thread yields null
                // without touching the status, leaving it at LOADING.
                if (loader.isRunning() || loader.isCancelled()) {
                    return result;
                }
                // Age is measured from the saved timestamp to the start of this load. Example:
                // maxAge 86,400,000 and a file saved two days earlier gives 172,800,000, which is
                // over the limit, so it is STALE; a save time later than the load start gives a
                // negative age and also counts as stale.
                long loadTimeMillis = loadStart - loader.savedTimeMillis;
                // With a max age given, a playlist older than that is reported as stale
                if (maxAge > 0 && (loadTimeMillis < 0 || loadTimeMillis > maxAge)) {
                    // Set a feedback value in preferences that the activity can check
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                else {
                    // Status is set to FRESH and AudioService told only after createPlaylist
                    // returns, so an IOException from it lands in the ERROR_LOADING branch
                    // instead.
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status from preferences, so it works from any context without a running service;
     * UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string matches no
            // PlaylistStatus constant.
            if (prefs.contains(PREF_VALUE_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(PREF_VALUE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the given playlist on the calling thread; a null playlist or a null or empty file name
     * goes straight to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = (playlist == null || fileName == null || "".equals(fileName));
        if (!error) {
            // SAVING here also keeps onDestroy from cancelling this loader while the write is in
            // progress.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader kept from an earlier load, so later cancel requests reach the
            // saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                // Returning here skips the shared error path below, which both the input check and
                // an IOException from save fall through to.
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A null file name is passed on as is; broadcastError leaves out the extra in that case.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver that calls getStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_VALUE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sends the current status field as an extra, plus whichever of the file name or playlist id
     * is non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too, so an expand in progress reports true here and in
        // isExpanding.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Kill a loading loader if it's still running when the manager closes
        // Don't cancel it if it's currently saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can flag
     * work the worker thread is busy with right now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to a maximum age of one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 1000 * 60 * 60 * 24);
                // A null or empty file name skips loading and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // Success is reported only if no cancel arrived, the loader finished and no
                    // builder from an earlier expand was cancelled; otherwise the result is
                    // dropped as CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isRunning()) && (builder == null || !builder.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastLoadedIntent = new Intent();
                                broadcastLoadedIntent.setAction(ACTION_LOADED);
                                broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Only one playlist is kept at a time
                                Audio372128_PlaylistManager.loadedPlaylist = loadedPlaylist;

                                broadcastLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastLoadedIntent);
                            }
                        } else {
                            // Not cancelled, but nothing was loaded
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction(ACTION_NOT_LOADED);
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Put the feedback value in as an extra for good measure
                            intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(intentNotLoaded);
                        }
                    } else {
                        // Overwrites whatever status loadPlaylist set, such as FRESH or STALE,
                        // before the error broadcast reads it.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the static playlist from a previous load; with none held it
                // ends as ERROR_EXPANDING with no ids in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                boolean error = false;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;

                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when the extra is absent, so callers need to
                    // pass all four for getStringArray to find the arrays.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off here; a null name passes this test and
                    // is then rejected inside savePlaylist as ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            final String[] titles;
                            final String[] files;
                            final String[] descriptions;
                            final String[] types;
                            // The new builder is assigned to the field before its work starts, so
                            // a cancel arriving mid-build can reach it through onStartCommand or
                            // onDestroy.
                            builder = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);
                            if (builder == null) {
                                error = true;
                            } else {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                types = resources.getStringArray(typesResId);
                                // The four keys are copied over from the held playlist so the
                                // expanded playlist keeps them.
                                builder.filesKey = playlist.filesKey;
                                builder.typesKey = playlist.typesKey;
                                builder.titlesKey = playlist.titlesKey;
                                builder.descriptionsKey = playlist.descriptionsKey;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        } else {
                            error = true;
                        }
                    } else {
                        error = true;
                    }
                    // If it's cancelled, the playlist is disposable; don't pass it back to the player
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (!error && expandedPlaylist != null) {
                        // AudioService gets the expanded playlist before the static field is
                        // replaced and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Update the playlist in the service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastLoadedIntent = new Intent();
                            broadcastLoadedIntent.setAction(ACTION_EXPANDED);
                            broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Only one playlist is kept at a time
                            loadedPlaylist = expandedPlaylist;

                            broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastLoadedIntent);
                        }

                        // When saving follows, the status moves on from EXPANDED to SAVING and
                        // then SAVED or ERROR_SAVING, so the stored status reflects the save
                        // result.
                        if (saveAfterExpanding) {
                            // Save directly on this worker thread
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last successful load or expand left in the static
                // field; a null there is reported as ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}

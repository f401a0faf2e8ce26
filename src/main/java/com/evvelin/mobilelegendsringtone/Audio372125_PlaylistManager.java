/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. A load reads a saved playlist file and, if it is recent
 * enough, makes it the static current playlist. An expand builds a new playlist from the current
 * one plus string-array resources and replaces it, and a save writes the current playlist to a
 * file. Expand and save both start from the current playlist, so a load, an earlier expand or
 * setCurrentPlaylist must have set it first. Progress is a PlaylistStatus that setStatus keeps in
 * memory and in shared preferences, where the static queries read it.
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

    /**
     * Queued intents run one at a time on a single worker thread in arrival order; only a cancel
     * takes effect early, through onStartCommand.
     */
    public class Audio372125_PlaylistManager extends IntentService {
        private static final String ACTION_PREFIX = "com.evvelin.mobilelegendsringtone.Audio372125.PlaylistManager.";
        private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
        private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
        private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
        private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

        // Extras use a prefix without the activity name
        private static final String EXTRA_PREFIX = "com.evvelin.mobilelegendsringtone.PlaylistManager.";
        private static final String EXTRA_FILENAME =
                EXTRA_PREFIX + "extra.FILENAME";
        private static final String EXTRA_FILES_RES_ID =
                EXTRA_PREFIX + "extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID =
                EXTRA_PREFIX + "extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID =
                EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID =
                EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING =
                EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
        private static final String EXTRA_MAX_AGE_MILLISECS =
                EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        /**
         * Holds status.name() in PLAYLIST_NOT_LOADED and ERROR broadcasts.
         */
        private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
        private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
        private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
        private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_EXPANDED =
                BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
        private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
        private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
        /**
         * The status is stored under one key in this private preferences file, so getStatus can
         * read it from any context without a service instance.
         */
        private static final String PREFS_NAME =
                "com.evvelin.mobilelegendsringtone.Audio372125." +
                        "PlaylistManager";
        private static final String PREFS_NAME_STATUS = "STATUS";

        /**
         * These fields are volatile because onStartCommand and onDestroy read or change them on
         * the main thread while onHandleIntent replaces them on the worker thread.
         */
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistBuilder expander;
        private volatile boolean cancelled;
        private LocalBroadcastManager localBroadcastManager;
        /**
         * In-memory copy of the last setStatus value, used for broadcast extras and by onDestroy;
         * the constructor's UNKNOWN is not written to preferences.
         */
        private volatile PlaylistStatus status;
        /**
         * Static, so it is shared by every instance and by the static accessors; a successful load
         * or expand replaces it.
         */
        private static Playlist currentPlaylist;

        public Audio372125_PlaylistManager() {
            super("Audio372125_PlaylistManager");
            status = PlaylistStatus.UNKNOWN;
        }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit load intent for this service. Without the max-age extra, onHandleIntent
     * would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filePath) {
            Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                    Audio372125_PlaylistManager.class);
            i.putExtra(EXTRA_FILENAME, filePath);
            // 0 disables the age check
            i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            return i;
        }

        /**
         * Reads the file through a new loader kept in the field so a cancel can reach it, and
         * returns a playlist only when the load succeeded and the file is fresh enough. Otherwise
         * it returns null with status STALE, ERROR_LOADING or NOT_FOUND, except after a cancel,
         * where the status is left unchanged.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
            Playlist playlist = null;
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                try {
                    long lastModified;
                    // The current time is taken before reading, so the age is measured from when
                    // the request started.
                    long nowMilliSecs = System.currentTimeMillis();
                    loader.load(this, filename);
                    if (!loader.isCancelled() && !loader.hasFailed()) {
                        lastModified = loader.savedTimeMillis;
                        long ageMilliSecs = nowMilliSecs - lastModified;
                        // Example: with maxAge 86,400,000 and a file saved two hours earlier, age
                        // is 7,200,000, so the playlist is FRESH. A saved time in the future gives
                        // a negative age, which is STALE unless maxAge is 0 or less.
                        if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) &&
                                (ageMilliSecs <= maxAgeMilliSecs))) {
                            playlist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // The audio service receives the playlist here, before onHandleIntent
                            // broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch (FileNotFoundException ex) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            return playlist;
        }

        /**
         * Writes pl through a new loader and broadcasts PLAYLIST_SAVED with the filename. A null
         * playlist, a null or empty filename, or an IOException leaves error true, which sets
         * ERROR_SAVING and sends an error broadcast.
         */
        private void savePlaylist(Playlist pl, String filename) {
            boolean error = true;
            if ((pl != null) && (filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The loader field now holds the saving loader; onDestroy leaves it alone while
                // the status is SAVING.
                loader = new Playlist.PlaylistLoader(pl);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        error = false;
                        // SAVED is committed before the broadcast, so receivers that call
                        // getStatus already see it.
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intent);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        error = true;
                    }
                }
            }
            if (error) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

        /**
         * Sends the current in-memory status name with an optional filename and playlist id.
         * Callers set the status first, so the extra names the failure.
         */
        private void broadcastError(String filename, String playlistId) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            localBroadcastManager.sendBroadcast(intent);
        }

        static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist;
        }

        static Playlist getCurrentPlaylist() {
            return currentPlaylist;
        }

        /**
         * Returns UNKNOWN when nothing has been stored yet. A stored name that no longer matches
         * an enum constant makes valueOf throw IllegalArgumentException.
         */
        static PlaylistStatus getStatus(ContextWrapper context) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                    MODE_PRIVATE);
            if (settings != null) {
                if (settings.contains(PREFS_NAME_STATUS)) {
                    String statusName = settings.getString(PREFS_NAME_STATUS, status.name());
                    status = PlaylistStatus.valueOf(statusName);
                }
            }
            return status;
        }

        /**
         * Uses commit(), which writes synchronously on the calling thread, so the new value is
         * stored before this method returns.
         */
        private void setStatus(PlaylistStatus status) {
            this.status = status;
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putString(PREFS_NAME_STATUS, status.name());
                    editor.commit();
                }
            }
        }

        /**
         * These read the stored value, so a run that stops before its final setStatus leaves
         * LOADING, EXPANDING or SAVING in place until the next setStatus.
         */
        static boolean isLoadingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = getStatus(context);
            return ((status == PlaylistStatus.LOADING) ||
                    (status == PlaylistStatus.EXPANDING));
        }

        static boolean isExpanding(ContextWrapper context) {
            PlaylistStatus status = getStatus(context);
            return (status == PlaylistStatus.EXPANDING);
        }

        static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = getStatus(context);
            return ((status == PlaylistStatus.SAVING) ||
                    (status == PlaylistStatus.EXPANDING));
        }

        /**
         * IntentService delivers intents only after onCreate, so the broadcast manager is set
         * before any branch of onHandleIntent uses it.
         */
        public void onCreate() {
            super.onCreate();
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        /**
         * Cancels a loader that is still loading or saving unless the status is SAVING, which lets
         * a save in progress go on untouched. It also cancels an expander that is running or
         * pending.
         */
        public void onDestroy() {
            if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                    (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ((expander != null) && (expander.isRunning() || expander.isPending())) {
                expander.cancel();
            }
            super.onDestroy();
        }

        /**
         * Runs on the main thread as each intent arrives and before it is queued, so a cancel
         * reaches work already running on the worker thread. The cancel intent is still passed on
         * to the queue, where onHandleIntent ignores it.
         */
        public int onStartCommand(Intent intent, int flags, int startId) {
            String action;

            if (intent != null) {
                action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    stopSelf();
                }
            }
            return super.onStartCommand(intent, flags, startId);
        }

        /**
         * Each of the load, expand and save branches sets a starting status first and ends with a
         * success or error broadcast.
         */
        protected void onHandleIntent(Intent intent) {
            String action;
            Playlist pl;
            String filename;
            long maxAgeMilliSecs;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String playlistId;
            boolean saveAfterExpanding;
            Playlist expanded;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] types;
            Resources res;
            Intent broadcastIntent;

            if (intent != null) {
                action = intent.getAction();
                if (ACTION_LOAD_PLAYLIST.equals(action)) {
                    setStatus(PlaylistStatus.LOADING);
                    pl = null;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An intent without the extra gets a one-day limit.
                    maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DateUtils.DAY_IN_MILLIS);
                    if ((filename != null) && !"".equals(filename)) {
                        pl = loadPlaylist(filename, maxAgeMilliSecs);
                        // The service flag, the loader's state or a leftover expander's cancelled
                        // state each makes this a cancelled load, even if a playlist was built.
                        if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                                ((expander == null) || !expander.isCancelled())) {
                            if (pl != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = pl;
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        pl.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            } else {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                                broadcastIntent.putExtra(EXTRA_STATUS,
                                        status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        // A null or empty filename counts as a load error, not as a missing file.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    expanded = null;
                    pl = currentPlaylist;
                    if (pl != null) {
                        playlistId = pl.id;
                        // All four array ids are required; 0 is not a valid resource id, so
                        // getStringArray would throw Resources.NotFoundException.
                        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename turns saving off. A null filename with the flag set
                        // still saves, and savePlaylist then reports ERROR_SAVING.
                        saveAfterExpanding = ("".equals(filename))
                                ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // A cancel that arrived before building stops the expand here, with an
                        // error broadcast carrying the playlist id.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, pl.id);
                            return;
                        } else if (pl != null) {
                            res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
                                if (expander != null) {
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    types = res.getStringArray(trackTypesResId);
                                    // The resource keys are copied from the source playlist so the
                                    // expanded one keeps them.
                                    expander.filesKey = pl.filesKey;
                                    expander.titlesKey = pl.titlesKey;
                                    expander.descriptionsKey = pl.descriptionsKey;
                                    expander.typesKey = pl.typesKey;
                                    expanded = expander.addTracks(files, titles, descriptions,
                                            types).build();
                                }
                            }
                        }
                        // The cancelled check comes first, so a cancel takes effect even when
                        // build() still returned a playlist.
                        if ((expander != null) && expander.isCancelled()) {
                            // Cancelled while building
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expanded.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs inside the same call, so EXPANDED is soon replaced by
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding ) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // No current playlist exists, so the error broadcast carries no id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                    // With no current playlist or filename, savePlaylist moves this status on to
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    pl = currentPlaylist;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(pl, filename);
                } else if (ACTION_CANCEL.equals(action)) {
                    // Handled in onStartCommand
                }
            }
        }
    }

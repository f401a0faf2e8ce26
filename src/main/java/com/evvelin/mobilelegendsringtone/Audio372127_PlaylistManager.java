/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, while a cancel request reaches the running job from the main thread through volatile
 * fields. Each handler moves through statuses with setStatus, which keeps the status in a field
 * and also in private SharedPreferences, so the static getStatus helpers can report progress to
 * other components. Results go out as local broadcasts whose actions begin with ACTION_PREFIX. The
 * static currentPlaylist carries a loaded or expanded playlist forward to later expand and save
 * requests, and AudioService is told directly when a playlist is loaded or expanded.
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

public class Audio372127_PlaylistManager extends IntentService {

	private static final String LOG_TAG = Audio372127_PlaylistManager.class.getSimpleName();
	/**
	 * Shared by the request actions and by the outgoing broadcasts, which append
	 * broadcast.PLAYLIST_LOADED, broadcast.ERROR and similar suffixes.
	 */
	private static final String ACTION_PREFIX = "com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.evvelin.mobilelegendsringtone.PlaylistManager.extra.";
	
	private static final String PREFS = "com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name() of the latest status, so getStatus can turn it back into the
	 * enum with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, so any file that loads
	 * without failing is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio372127_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is young
	 * enough; in that case status is FRESH and AudioService is notified. Otherwise it returns null
	 * and records STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus status = null;
			try {
				// The clock is read before the load, so time spent loading does not count toward
				// the file's age.
				long system_currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					long fileAgeMills = system_currentTimeMillis - playlistLoader.savedTimeMillis;
					// Example: maxAge 86400000 (one day) with a file saved two days earlier gives
					// an age of 172800000, which is over the limit, so the status is STALE. A
					// saved time later than now gives a negative age and is also STALE when maxAge
					// is above 0.
					if (maxAgeMillisecs <= 0
							|| (fileAgeMills >= 0 && fileAgeMills <= maxAgeMillisecs)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else 
						status = PlaylistStatus.STALE;
				} else if (playlistLoader.hasFailed())
					status = PlaylistStatus.ERROR_LOADING;
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// A loader that is cancelled without throwing leaves status null, so the stored status
			// stays LOADING until the caller reports CANCELLED_LOADING.
			if (status != null)
				setStatus(status);
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast.
	 * Otherwise status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if
	 * the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null 
				|| filename == null 
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist. A later cancel therefore
			// marks this save loader, but onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written from the main thread in onStartCommand and onDestroy and
	 * read by the worker thread in onHandleIntent.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Sets the field before persisting it, because broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read this field. Each setStatus therefore has to come before the broadcast that
	 * reports it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) return;
		edit.putString(PREF_STATUS, status.name());
		// commit writes synchronously, so a getStatus call made right after this returns sees the
		// new value.
		edit.commit();
	}
	
	/**
	 * Sends the current status name with the filename and playlist id; either of those is left out
	 * when it is null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast" + ".ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum name
	 * would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so any component with a Context can
	 * query progress without holding the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	public Audio372127_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(LOG_TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so it has to exist before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // don't hurt a save operation
			if (playlistLoader != null
					&& (playlistLoader.isPending()
					|| playlistLoader.isRunning())) {
				// The cancel is signalled by writing the loader state directly, and only a loader
				// that is pending or running is marked.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (playlistExpander != null
				&& (playlistExpander.isPending() 
				|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		Playlist playlist;
		if (ACTION_LOAD.equals(action)) { // == load playlist ==
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, the max age defaults to one day; createLoadIntent always
			// sets it to 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null
					|| "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading finishes, so a cancel that arrives during a successful
				// load still reports CANCELLED_LOADING. AudioService has already been notified at
				// that point, and currentPlaylist is left unchanged.
				if (cancelled 
						|| (playlistLoader != null 
						&& playlistLoader.isCancelled()) 
						|| (playlistExpander != null 
						&& playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful, uncancelled load replaces the shared playlist that
						// later EXPAND and SAVE requests use.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) { // == expand playlist ==
			setStatus(PlaylistStatus.EXPANDING);
			playlist = null;
			String playlistId = null;
			// Reading the static field into a local once means this run keeps working on one
			// playlist even if currentPlaylist is replaced meanwhile.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlistId = sourcePlaylist.id;
				// The four array resource ids default to 0 when an extra is missing, and each one
				// is passed to getStringArray, so callers supply all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A missing filename gives true here, provided
				// the flag is set, and savePlaylist then ends with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources r = getResources();
					if (r != null) {
						final String[] files;
						final String[] titles;
						final String[] descriptions;
						final String[] trackTypes;
						// The new playlist keeps the source's id, title and four keys, and gets
						// its tracks from the resource arrays.
						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							files = r.getStringArray(filesResId);
							titles = r.getStringArray(titlesResId);
							descriptions = r.getStringArray(descriptionsResId);
							trackTypes = r.getStringArray(trackTypesResId);
							playlistExpander.filesKey = sourcePlaylist.filesKey;
							playlistExpander.titlesKey = sourcePlaylist.titlesKey;
							playlistExpander.descriptionsKey = sourcePlaylist.descriptionsKey;
							playlistExpander.typesKey = sourcePlaylist.typesKey;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancel that arrives during the build ends the expansion here
				if (playlistExpander != null 
						&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. currentPlaylist switches to it
					// only below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves on from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) { // == save playlist ==
			// Saves the shared currentPlaylist, so a SAVE request before any load or expansion
			// ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			playlist = getCurrentPlaylist();
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) { // == cancel ==
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// works through the queue one intent at a time. Handling CANCEL here lets it reach a job
		// that is already running.
		if (intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// This flag is never cleared, so on this instance later LOAD requests report
			// CANCELLED_LOADING and EXPAND requests report CANCELLED_EXPANDING.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here, and when onHandleIntent reaches it, it matches
		// no branch that does any work.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Shows an audio playlist, plays it through a bound AudioService and tracks downloads through a
 * bound AudioCacheService. Playlists defined as plain resource arrays are built at once in
 * onCreate. Expandable ones are loaded, expanded and saved by Audio372128_PlaylistManager: each
 * request is an intent, the answer comes back as a local broadcast, and the playlist itself passes
 * both ways through that manager's static loaded-playlist holder. Binding and receiver
 * registration happen in onStart and are undone in onStop, so every service and broadcast handler
 * must cope with audioService being null. Shuffle and repeat modes live in a named preferences
 * file and are reapplied to each new playlist. Ringtone, notification and alarm requests go
 * through write-settings access, then storage permission, then SetRingtoneService.
 */
package com.evvelin.mobilelegendsringtone;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio372128 extends AndromoActivity implements View.OnClickListener,
                                                              PlaylistAdapter.ItemClickListener,
                                                              PlaylistAdapter.ContextMenuListener {
    private static boolean debugMode = true;

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions and unregistered in
     * onStop; both actions are matched here but neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evvelin.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evvelin.mobilelegendsringtone.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded list replaces the shown
     * one and may be handed to the player, a list that was not loaded triggers expansion, and an
     * error status only matters for stopping the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned below, because it compares against the
                // list shown until now. It is true when the service has no list at all or is on
                // this same list, so only then does the new object replace the service's list.
                boolean isCurrentList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameList(playlist));

                // Modes come from the player preferences, not from the loaded file, so whatever
                // shuffle and repeat choice the user last made overrides what was stored with the
                // playlist.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                // The manager leaves its result in a static holder rather than in the intent; when
                // the holder is null the broadcast changes nothing.
                Playlist newPlaylist = Audio372128_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Set loaded playlist
                    playlist = newPlaylist;

                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // Keeps the service's current track selected in the new object before the
                    // service is given it, so playback does not jump to another index.
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    updatePlaylistView();

                    // Update shuffle and repeat indicators
                    updateModeIndicators();

                    // Save the loaded playlist
                    savePlaylistToFile();

                    // Player type 0 is the value this screen gives the service each time it hands
                    // over a list.
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Update player if showing
                    refreshPlaybackControls();

                    // refreshPlaybackControls does not start blinking on its own, so a list loaded
                    // while our track is paused needs it started here.
                    if (audioService != null && isPlayingOurPlaylist() &&
                         audioService.getPlayState() == AudioService.PlayState.Paused) {
                        // Blink the time when paused
                        startBlinkingTime();
                    }
                }
            } else if ("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or refused load falls back to expanding the playlist from the resource
                // arrays, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that nothing is saved here (the expand
                // request already asked the manager to save after expanding) and the playback
                // controls are not refreshed.
                boolean isCurrentList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameList(playlist));

                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio372128_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateModeIndicators();

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner never keeps spinning after
                // an expansion finishes.
                stopRefreshAnimation();
            } else if ("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum name; a value that is not a PlaylistStatus name
                // makes valueOf throw, while a missing extra is simply skipped.
                String message = intent.getStringExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                    // Only an expansion failure needs the spinner stopped; save and load failures
                    // leave the screen as it is.
                    case ERROR_EXPANDING:
                        // Turn off the app bar animation
                        stopRefreshAnimation();

                        break;

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Has no handling of its own.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with the player. Every broadcast is dropped unless the service is
     * bound and playing this screen's list, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure we're still playing our playlist
            if (!isPlayingOurPlaylist())
                return;

            // Actions are compared by exact string, matching the filter built in onStart.
            if ("com.evvelin.mobilelegendsringtone.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must carry a PlayState name; a missing or unknown value makes
                // valueOf below throw.
                String s = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.STATE");
                intent.getIntExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayState.valueOf(s)) {
                // A new track is starting: the title comes from the service, the pause button
                // shows, and position and time are reset to zero.
                case Preparing:
                    if (audioService != null)
                        setTrackTitleText(audioService.getNowPlayingText());

                    // Update the playing/pausing state
                    updatePlayPauseButtons(true);

                    stopBlinkingTime();

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    break;

                // Playback ended: seek bar and time go back to zero and the play button returns.
                case Stopped:
                    // Reset the time
                    resetSeekBar();

                    updatePlayPauseButtons(false);

                    stopBlinkingTime();

                    // The "no track" placeholder is kept, but any other title is cleared, so a
                    // stopped player shows an empty title line.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }

                    break;

                // refreshPlaybackControls reads duration and position again and restarts the
                // once-a-second progress updater while playing.
                case Playing:
                    // Setup the progress bar
                    refreshPlaybackControls();

                    // Update the playing/pausing state
                    updatePlayPauseButtons(true);

                    stopBlinkingTime();

                    break;

                // Pausing swaps the buttons back and makes the current time blink until the next
                // state change stops it.
                case Paused:
                    updatePlayPauseButtons(false);

                    // Blink the time when paused
                    startBlinkingTime();

                    break;

                default:
                    break;
                }

                // Every state change rebinds all rows, so rows whose look depends on the play
                // state are drawn again.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.evvelin.mobilelegendsringtone.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions are in the same unit as the seek bar maximum, which
                    // refreshPlaybackControls sets from getDuration.
                    int position = intent.getIntExtra("com.evvelin.mobilelegendsringtone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evvelin.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the text
                String text = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.NOW_PLAYING_TEXT");

                // Null or empty text shows the placeholder. Non-empty text sent while the player
                // is stopped is cleared, unless the placeholder is shown, which is kept; for
                // example, a stopped player showing "Intro" that receives "Outro" ends with an
                // empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlayState() == AudioService.PlayState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitleText(text);
            } else if ("com.evvelin.mobilelegendsringtone.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evvelin.mobilelegendsringtone.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the title; a missing message leaves the
                // title untouched.
                String s = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitleText(s);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entry for every playlist row with the files on storage and
     * with what the player is doing, off the main thread. It returns true when any entry changed,
     * so the rows are rebound only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio372128 activity;

        @Override
        protected Boolean doInBackground(Object[] objects) {
            boolean needUpdate = false;

            // Check our current playlist's items versus what's in the cache
            if (activity.playlist == null ||
                activity.audioCacheService == null) {
                // Without a playlist or a bound cache service nothing is checked and false is
                // returned.
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingOurList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, currentTrack is never acted on, because
                    // each use below is paired with playingOurList.
                    AudioItem currentItem = playingOurList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop stops early on cancellation; whatever it returns then is ignored by
                    // onPostExecute.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean currentTrack = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A saved entry whose file is gone, or whose storage is disabled, is
                            // marked unsaved.
                            if (cacheItem.saved) {
                                // Make sure there's an actual file to match this cache item
                                if (!(storageAvailable && activity.savedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemSaved(uri, false);

                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Reset any downloaded items
                                if (storageAvailable && activity.savedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                needUpdate = true;
                            }

                            // Look for downloads that need to be started
                            CacheItem.CacheState status = cacheItem.state;

                            // Queued entries are handed to the download queue only when auto
                            // download is on, and never for live streams or items that cannot be
                            // downloaded.
                            if (autoDownload &&
                                status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                    (!playingOurList || !currentTrack)) {
                                // Reset items marked as playing or streaming that are not the current track
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                needUpdate = true;
                            }
                        }

                        // Runs for cached and uncached rows alike. The current track's entry
                        // mirrors the player: STREAMING or PLAYING while it plays, PAUSED while
                        // paused, and untouched when stopped.
                        if (playingOurList && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                needUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                needUpdate = true;
                            }
                        }
                    }
                } else { // Audio Service not running
                    // Without a player only the saved and downloaded flags are reconciled; play
                    // state marks are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A saved entry with its file present needs no change, so continue
                            // skips the needUpdate below.
                            if (cacheItem.saved) {
                                // Make sure there's an actual file to match this cache item
                                if (storageAvailable && activity.savedFileExists(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setItemSaved(uri, false);
                            } else {
                                // Reset any downloaded items
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (storageAvailable && activity.savedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            needUpdate = true;
                        }
                    }
                }
            }

            return new Boolean(needUpdate);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; rows are rebound only when the task finished, something
            // changed and the list view still exists.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    // Resource id handed to ColorResolver for the share fallback text
    int themeColor = -1;
    /**
     * Background colour taken from the toolbar swatch and painted onto the music controls.
     */
    private int toolbarColor;
    /**
     * These two fields remember which sound type (1 ringtone, 2 notification, 3 alarm) and which
     * row a set request is for while permission dialogs or the settings screen are open. -1 means
     * nothing is pending, and every exit path of that flow puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Tint for the playback buttons and for mode indicators that are on; applyThemeColors replaces
     * it.
     */
    private int activeColor = -536870913;
    /**
     * Dimmed tint for mode indicators that are off.
     */
    private int inactiveColor = -536870913;

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioService audioService;
    /**
     * serviceBound is set once connected, serviceBinding once bindService has been called; onStart
     * checks both so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries the context menu offers and whether their handlers act.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every tick of blinkTimer, so the current time shows and hides in turn while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * A Handler built with no arguments posts to the looper of the thread creating the activity,
     * so task callbacks use it to touch dialogs on the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Last title text set through setTrackTitleText; it is saved in the instance state and
     * compared with the "no track" placeholder in several places.
     */
    private String statusText;
    private int rotation = -1;
    /**
     * Track index from the launching intent to start once both the list and the service are ready;
     * -1 means none.
     */
    private int autoPlayTrack = -1;

    private boolean retainingInstance;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the playlist comes from the manager rather than straight from the resource arrays;
     * only then are the refresh item, file saves and reloads used.
     */
    private boolean playlistExpandable;
    /**
     * Asks that track 0 be started once the service and list are ready; onCreate turns it off.
     */
    private boolean pendingPlaylistRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is asked for before the menu exists, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Links the screen to the player once bound: controls are refreshed, the two sides agree on
     * one playlist object, and any pending auto-play is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result can be null, and the code
            // below checks for that.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackControls();

            if (audioService != null && isPlayingOurPlaylist() &&
                    audioService.getPlayState() == AudioService.PlayState.Paused) {
                // Blink the time when paused
                startBlinkingTime();
            }

            // Update the playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, is simply given ours, starting from the
                // beginning rather than a remembered position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setRestorePosition(false);
                } else {
                    // Check if the lists are equal
                    if (playlist.isSameList(servicePlaylist)) {
                        // Switch lists
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setRestorePosition(false);

                        // Update our shown list too
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // See if we want to start playing a track
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Update shuffle and repeat indicators
            updateModeIndicators();
        }

        // Only the bound flag is cleared here; serviceBinding is cleared by onStop.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheHolder;
    private boolean cacheServiceBound;
    /**
     * Tracks the cache service binding; once connected, the service is given two cache file names,
     * first through switchCache and then through loadCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Load from the cache
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audio372128_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped together with the connection.
            cacheHolder = null;
        }
    };

    private TrackInfoTask trackInfoTask;
    /**
     * The track info fields survive recreation through onSaveInstanceState and onCreate, so an
     * open info dialog can be filled again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; the progress dialog's prepare step reads it to start the
     * right task.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI of the last live stream whose metadata fetch failed. It is written from a task callback,
     * and a later info request for the same URI skips the fetch.
     */
    volatile String lastBadHtml;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372128_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // Color music_controls background color
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        // The title colour from the swatch becomes the active tint; -1 makes applyThemeColors fall
        // back to the toolbar theme.
        applyThemeColors(titleColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372128_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout. That is the id
            // used to find it again in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not set yet, and each listener is attached only if the
        // layout has that button.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list view is used without a null check here and in several later methods, so the
        // layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ColorResolver.getDefaultTheme(this);

        // True when the info dialog was open or an info fetch was running before recreation; it
        // then stops the playlist from being reloaded with a one-day age limit.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown straight away, before the service reconnects and sets the
            // real one.
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // A recreated screen has already started the auto-play track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;

        if (!Audio372128_PlaylistManager.isLoading(this)) {
            // Only when the manager is idle is a new request made; otherwise its pending broadcast
            // will deliver the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio372128_track_types, R.array.Audio372128_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload a day-old playlist unless track info is being restored
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built here without the manager, using the saved modes and this
                // class's name as owner, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folderPath = "Audio372128/playlist_839988_633959_372128";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio372128_track_files,
                        R.array.Audio372128_track_titles,
                        R.array.Audio372128_track_descriptions,
                        R.array.Audio372128_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                updatePlaylistView();
            }
        } else {
            // On first creation the flags are worked out again; after recreation the saved ones
            // stay, since the manager is still busy with the earlier request.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio372128_track_types, R.array.Audio372128_track_files);
            }

            if (Audio372128_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the volume keys change the media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current screen rotation is recorded when the screen is created.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
        // may replace them later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // See which player we should use based on the network and the user's preference
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bind the audio service
            Intent serviceIntent = new Intent("com.evvelin.mobilelegendsringtone.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop nulls the fields, so
        // every start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvelin.mobilelegendsringtone.broadcast.STATE_CHANGED");
            filter.addAction("com.evvelin.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvelin.mobilelegendsringtone.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvelin.mobilelegendsringtone.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvelin.mobilelegendsringtone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvelin.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvelin.mobilelegendsringtone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // onStop dropped the seek bar reference, so the controls are looked up and filled again
        // here.
        refreshPlaybackControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list either expands again when the manager's last status was
        // EXPANDED, or reloads the saved file no older than one day when it was SAVED.
        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio372128_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, play state and current index are stored each time the screen leaves the
        // foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist state
        if (playlistExpandable && !Audio372128_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // A cache sync still running is cancelled; its result is then discarded in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service, also when its connection is still pending
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are dropped so the next refreshPlaybackControls finds them again and rewrites
        // the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner; a new request is made on the next start if the manager is still
        // busy.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback cannot show a dialog on a destroyed
        // screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound type requests made in requestStoragePermissionAndSet; other
        // codes go to the superclass.
        switch (requestCode) {
        case 1:
        case 2:
        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Maps the request code to the RingtoneManager type, for example code 2 to
                // TYPE_NOTIFICATION; default falls into the ringtone case.
                int type = RingtoneManager.TYPE_RINGTONE;
                switch (requestCode) {
                default:
                case 1: type = RingtoneManager.TYPE_RINGTONE; break;
                case 2: type = RingtoneManager.TYPE_NOTIFICATION; break;
                case 3: type = RingtoneManager.TYPE_ALARM; break;
                }
                setRingtoneOrSound(pendingTrackPosition, type);
            }

            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared on every path, whether permission was granted, refused or belonged to another
        // code.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsAndSet; access is checked again rather than read from the result
        // code.
        if (requestCode == 50) { // Handle write settings
            if (canWriteSettings()) {
                // Got write settings
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    // With write access granted, the flow continues to the storage permission step
                    // for the same row and type.
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                // Didn't get write settings
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no per-app write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(this);
    }

    /**
     * Asks the user to allow changing system settings, which setting a ringtone needs. OK opens
     * the system screen for this package with request code 50; cancel, back or any other button
     * clears the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.evvelin.mobilelegendsringtone"));

                    startActivityForResult(intent, 50);
                } break;

                default:
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Second step of the set flow. Without storage permission the system prompt is shown, first
     * explaining why when the platform asks for it; with permission already granted the sound is
     * set at once.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code stored in pendingRequestCode is reused so
                            // onRequestPermissionsResult can tell which sound type to set.
                            ActivityCompat.requestPermissions(Audio372128.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
            // Permission was already there, so no callback will come and the pending fields are
            // cleared right here.
            case 1: setRingtoneOrSound(trackPosition, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtoneOrSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtoneOrSound(trackPosition, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }

            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards, then shows the spinner until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio372128_PlaylistManager.class);
        {
            // An empty list carrying the folder, modes and owner is put in the manager's static
            // holder before the service is started.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.folderPath = "Audio372128/playlist_839988_633959_372128";
            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = this.getClass().getName();

            Audio372128_PlaylistManager.setLoadedPlaylist(builder.build());
        }
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372128_track_files);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372128_track_titles);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372128_track_descriptions);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372128_track_types);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio372128_playlist.json");
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh animation
        startRefreshAnimation();
    }

    /**
     * The playlist goes to the manager through its static holder; the intent only carries the file
     * name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.action.SAVE", null, this, Audio372128_PlaylistManager.class);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio372128_playlist.json");
        Audio372128_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
     * manager counts as telephony.
     */
    private boolean hasTelephony() {
        boolean has = true;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            has = false;

        return has;
    }

    /**
     * Works out the active and dimmed tints and paints the controls. With -1 the active tint is
     * the contrast colour of the toolbar theme, or the previous value when no theme resolves; the
     * dimmed tint is derived from the active one, or equals it without a theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtil.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtil.getContrastColor(ThemeUtil.getThemeById(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtil.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtil.getDimmedColor(ThemeUtil.getThemeById(this, toolbarThemeId), activeColor);
        }

        // Active color is used for the playing buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Inactive color is used for the mode indicators
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age is passed
     * on unchanged in milliseconds.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.evvelin.mobilelegendsringtone.Audio372128.PlaylistManager.action.LOAD", null, this, Audio372128_PlaylistManager.class);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio372128_playlist.json");
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies a repeat mode to the player, the shown list, the indicator and the preferences;
     * commit writes synchronously, so getRepeatMode sees the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        if (audioService != null)
            audioService.setRepeatMode(value);
        if (playlist != null)
            playlist.repeatMode = value;

        // Update repeat indicator
        updateRepeatIndicator(value);

        SharedPreferences prefs = getPlayerPreferences();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", value.name());
            editor.commit();
        }

        // Menu choices pass null and stay silent; indicator taps pass a message and show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both lists, redraws the indicator and stores the choice. The shown
     * list is reshuffled each time SHUFFLE is applied.
     */
    private void setPlaylistMode(Playlist.ShuffleMode value, String message) {
        if (playlist != null) {
            playlist.shuffleMode = value;

            if (value == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;

            if (value == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports an order
                // different from ours; with no list of our own it is treated as the same and left
                // alone.
                boolean same = playlist != null ? servicePlaylist.hasSameOrder(playlist) : true;

                if (!same)
                    servicePlaylist.shuffle();
            }
        }

        // Update shuffle indicator
        updateShuffleIndicator(value);

        SharedPreferences prefs = getPlayerPreferences();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", value.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Fills the track info fields from the item and, for streams, from the Shoutcast metadata
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String status;

        // Identity check against the empty metadata instance. With real metadata the title gets
        // the song title after a blank line, and the status lists online state, listeners, peak,
        // maximum and bitrate, one per line.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String br = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + br + br + metadata.getSongTitle() : item.title;

            int statusId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            status = getString(statusId) + br +
                     getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
                     getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                     getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                     getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        // Artist, album and year are always empty here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from task callbacks. The task and pending item are cleared first so the
     * progress dialog cannot start another fetch; the dialog switch is then posted to the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed, not just dismissed, so its next
                    // showDialog builds a fresh one.
                    removeDialog(3);

                    fillTrackInfo(item, metadata);

                    // Reset the scrollY
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing a different list keeps it and is not given the new one.
                    if (!servicePlaylist.isSameList(newPlaylist))
                        return;

                    // The service's own index is kept when it still points at the current item;
                    // otherwise the item is looked up in the new list, first as the same item and
                    // then by URI. For example, a track at index 4 that is index 6 after expansion
                    // is found by URI and index 6 is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The play state is copied whenever the service has a list, so rows show the right
                // state.
                newPlaylist.state = audioService.getPlayState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks the cache
     * service's path for the name on disk.
     */
    private boolean savedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;

        switch (id) {
        // Id 2 is the info dialog. Its view is kept in trackInfoView so onPrepareDialog can fill
        // it and onSaveInstanceState can read its scroll position.
        case 2: // Track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            ret = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        // Id 3 is the progress dialog shown while info loads; cancelling it stops the task and
        // removes the dialog so the next request builds a new one.
        case 3: // Track info progress
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only acts while a task is recorded; after showTrackInfo has cleared it,
                    // cancelling does nothing.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;

                        pendingTrackInfoItem = null;

                        removeDialog(3);
                    }
                }
            });

            ret = progress;

            break;

        default:
            ret = super.onCreateDialog(id);
            break;
        }

        return ret;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2: // Track info
            // Runs on every show; nothing is filled while the flag is off or the view does not
            // exist yet.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows the "no title" string instead.
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            // Description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it runs after layout, when the restored offset can
                    // take effect; it is only restored when a description is shown.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            break;

        // Preparing the progress dialog is what starts the info fetch for pendingTrackInfoItem;
        // with no pending item the dialog is removed again.
        case 3: // Track info progress
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;

                if (item.type.isLiveStream()) {
                    // Streams whose metadata failed before are shown without it
                    if (!differsFromLastBadHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;

                    MetadataTask task = new MetadataTask(new MetadataTask.ResultCallback() {
                        @Override
                        public void onLoaded(ShoutcastInfo result) {
                            showTrackInfo(item, result);
                        }
                        // The failing stream is remembered, so the next request for it skips
                        // the lookup.
                        @Override public void onFailed(String html, int kind) { lastBadHtml = item.uri; showTrackInfo(item, ShoutcastInfo.empty()); }
                    });
                    trackInfoTask = task;
                    // MetadataTask fetches using the item's URI; on failure the URI is remembered
                    // in lastBadHtml and the dialog still shows the item's own fields.
                    task.execute(item.uri);
                } else {
                    pendingTrackInfoItem = item;

                    // Files and assets report through the same listener, which receives the item
                    // whose info is being read.
                    InfoListener listener = new Audio372128InfoListener(this, item);

                    if (item.isAsset()) {
                        // Load the info
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder, so folder "a/b" and
                            // URI "x.mp3" open "a/b/x.mp3"; a null or empty folder uses the URI
                            // alone.
                            String folder = playlist.folder;
                            if (folder != null && !("".equals(folder))) {
                                assetPath = folder + "/" + item.uri;
                            }

                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // If opening the file fails, just don't display the metadata
                            e.printStackTrace();

                            // When the asset cannot be opened the item's own fields are shown
                            // without extra info, after the progress dialog is removed on the main
                            // thread.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // Just use the item info.
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are read from their URI.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            trackInfoTask = null;
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Stores scroll position, play state and current index in this screen's own preferences;
     * updatePlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save the list position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Default to index 0 when scrolled to the top
            if (position == -1)
                position = 0;

            // getPreferences is keyed by this activity's class name, unlike getPlayerPreferences,
            // which uses a named file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if (editor != null) {
                editor.putInt("listIndex", position);

                if (playlist != null) {
                    // Save the state of the playlist
                    editor.putString("playerState", playlist.state.name());

                    // Save state of current track
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated with a retained instance; onPause clears the
        // mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch still in progress is saved, so onCreate knows info was being loaded.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is read only while the info dialog is showing; otherwise the last stored offset
        // is saved again.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress spinner status
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Puts the current list into the adapter, restores the saved scroll position and, when the
     * service is already bound, starts any requested auto-play.
     */
    void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is made once and later only given the new list, so the list view keeps
            // its state.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio372128));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Update the player
        if (playlist != null && audioService != null) { // If not, onServiceConnected() will handle it
            if (autoPlayTrack >= 0) {
                // A track is started only when the service is stopped, or paused on another list,
                // so playback already running from this list is not interrupted. The auto-play
                // index is used up either way; for example, a service playing another list ignores
                // it.
                boolean sameList = playlist.isSameList(audioService.getPlaylist());

                // Start playing if the service is stopped or paused on a different list
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                boolean sameList = playlist.isSameList(audioService.getPlaylist());

                // Start playing if the service is stopped or paused on a different list
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(0);
            } else {
                // Nothing was requested, so the pending-refresh flag needs no clearing.
                return;
            }

            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat choices.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.evvelin.mobilelegendsringtone.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * False for a null URI or for the URI of the stream whose metadata last failed.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Selects a row, gives the list to the service and sends the play action with the index. The
     * list view must exist because the item is taken from its adapter; nothing is played when that
     * returns no item or the service is not bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so refreshPlaybackControls writes the new track's title into a freshly found
            // view.
            trackTitleView = null;

            // With no connection yet, the same intent is used to bind; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;

                // Bind the audio service
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackControls();
        }
    }

    private void startBlinkingTime() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Also makes the time visible again, since blinking may have stopped while it was hidden;
     * without the time view nothing changes.
     */
    void stopBlinkingTime() {
        if (blinkTimer != null &&
                currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button only shows while the player plays this screen's list; exactly one of
        // the two buttons is visible.
        boolean showPause = playing && isPlayingOurPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the seek bar, times and title from the service when it plays our list, or turns the
     * controls off otherwise. The seek bar is looked up each time because onStop drops it; without
     * it nothing is changed.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the view was dropped, no title is
                    // recorded, or the placeholder is shown, so a title or error set by a
                    // broadcast is otherwise kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means the player has no position yet, shown as 0:00; the duration check
                    // below treats -1 the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the updater, which posts itself again every 1000 ms while the
                        // player plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        // Only drags by the user move the player, and only on this screen's list;
                        // the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(value);
                            }

                            setCurrentTimeText(TimeFormatter.format(value));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Turn off the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopBlinkingTime();

                // Rows are rebound so none still looks like it is playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False when there is no service, no list, or the service plays a different list.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSameList(audioService.getPlaylist());
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            // SHUFFLE keeps the current icon and only switches the tint to active.
            case SHUFFLE:
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads the saved mode, with SEQUENTIAL when nothing is stored. A stored value that is not a
     * ShuffleMode name makes valueOf throw; the fallbacks below apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode mode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            // Repeat-one uses its own icon; both repeating modes get the active tint and OFF gets
            // the dimmed one.
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, with OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode mode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Advances seek bar and time once a second while playing. It stops rescheduling when playback
     * stops, and does nothing without a service or once onStop has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The view is found once and cached; the text is dropped when the layout has no such view.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    /**
     * statusText is updated even when no view exists, so the saved state always has the latest
     * title.
     */
    private void setTrackTitleText(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text: the title plus album, year and artist in parentheses, then the URI
     * when it can be shared, all wrapped in the listening_to format. For example, title "Intro"
     * with only artist "Band" gives "Intro (Band)"; with no title the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;
                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;

                // Add album, year and artist to the title
                if (hasAlbum || hasYear || hasArtist) {
                    String titleEx = title + " (";

                    if (hasAlbum) {
                        titleEx += album;
                        if (hasYear) {
                            titleEx += ", " + year;
                            if (hasArtist)
                                titleEx += ", " + artist;
                        } else if (hasArtist) {
                            titleEx += ", " + artist;
                        }
                    } else {
                        if (hasYear) {
                            titleEx += year;
                            if (hasArtist)
                                titleEx += ", " + artist;
                        } else if (hasArtist) {
                            titleEx += artist;
                        }
                    }

                    titleEx += ")";

                    title = titleEx;
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items use the track position as item id and the action as group id, as set in
        // onCreateItemContextMenu; -1 belongs to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
        case 1: // Set as ringtone
            if (showRingtoneOption) {
                // Make sure all of our permissions are in order to actually carry out setting the ringtone
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, position);
                } else {
                    requestWriteSettingsAndSet(1, position);
                }
            }

            return true;

        case 2: // Set as notification sound
            if (showNotificationOption) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, position);
                } else {
                    requestWriteSettingsAndSet(2, position);
                }
            }

            return true;

        case 3: // Set as alarm sound
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, position);
                } else {
                    requestWriteSettingsAndSet(3, position);
                }
            }

            return true;

        case 4: // Share
            if (showShareOption) {
                Intent intent = null;

                // Shares the row's now-playing text as plain text; the app title is used if that
                // text is empty.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String subject = buildNowPlayingText(audioItem);
                        if (subject.length() == 0)
                            subject = getString(R.string.listening_to, ColorResolver.getAppTitle(this, themeColor));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, subject);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }

            return true;

        case 6: // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    // Showing dialog 3 runs onPrepareDialog, which starts fetching info for this
                    // item.
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;

        case 11: // Download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator, so intents
                    // that are otherwise equal are not merged into one.
                    int downloadRequestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String trackTitle = audioItem.title;

                    Intent playIntent = new Intent("com.evvelin.mobilelegendsringtone.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null)
                        playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYLIST_ID", currentPlaylist.id);

                    playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYLIST_MANAGER_PREFIX", Audio372128_PlaylistManager.getActionPrefix());

                    if (trackTitle != null && !trackTitle.isEmpty())
                        playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.TITLE", trackTitle);

                    // A second PendingIntent that reloads the saved playlist rides along, so
                    // whatever starts playback after the download can restore the list.
                    Intent playlistLoadIntent = Audio372128_PlaylistManager.createLoadIntent(this,
                            "Audio372128_playlist.json");
                    playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    playlistLoadIntent, 0));

                    PendingIntent playPendingIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Download, then start the player
                    if (audioCacheService != null) {
                        // When bound, the cache service gets the play PendingIntent directly;
                        // otherwise a DOWNLOAD intent with autoplay set carries it.
                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                    } else {
                        Intent intent = new Intent("com.evvelin.mobilelegendsringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", true);
                        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY_INTENT", playPendingIntent);

                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            return true;

        case 12: // Download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // A bound cache service queues the download; otherwise a DOWNLOAD intent
                    // without autoplay is sent.
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);

                        return true;
                    }

                    Intent intent = new Intent("com.evvelin.mobilelegendsringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", false);

                    startService(intent);

                    return true;
                }
            }

            return true;

        case 13: // Cancel download
            // Cancelling needs a bound cache service; otherwise nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);

                    return true;
                }
            }

            return true;

        case 14:
        case 15: // Play
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();

            return true;

        case 16: // Pause
            // Pause and stop only act when the row is the current track of the list the player is
            // playing.
            if (audioService != null && playlist != null &&
                    playlist.isSameList(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.playerType = 0;
                audioService.setRestorePosition(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);

                return true;
            }

            return true;

        case 17: // Stop
            if (audioService != null && playlist != null &&
                    playlist.isSameList(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                audioService.playerType = 0;
                audioService.setRestorePosition(false);

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);

                return true;
            }

            return true;

        case 18: // Rewind to the start
            if (audioService != null && playlist != null) {
                boolean changed = false;

                // For the track now playing the player is seeked to 0; for any other row only its
                // stored value in the cache is reset to 0, which needs a bound cache service.
                if (playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setRestorePosition(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setCacheValue(playlist.getCacheKey(position), 0);
                    }

                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setCacheValue(playlist.getCacheKey(position), 0);

                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

            return true;

        // Deletes the row's cached copy, through the bound service or through a DELETE intent.
        case 19: // Delete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);

                        return true;
                    }

                    Intent intent = new Intent("com.evvelin.mobilelegendsringtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", audioItem.uri);

                    startService(intent);

                    return true;
                }
            }

            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Special handling for the share item
        if (showShareMenu) {
            // Keeps the share item always in the action bar with the share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Set icon in ActionBar
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Special handling for the refresh item if we support expanding a playlist
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Update the state of the progress indicator
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu exists; otherwise
     * remembers the request for onCreateOptionsMenu.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also cancels a request made before the menu existed.
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry for the saved mode; an unknown mode falls through to
                // the "off" entry.
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem modeItem = null;

                switch (mode) {
                default:
                case SEQUENTIAL:
                    modeItem = subMenu.findItem(R.id.shuffle_mode_off);
                    break;

                case SHUFFLE:
                    modeItem = subMenu.findItem(R.id.shuffle_mode_on);
                    break;
                }

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                MenuItem modeItem = null;

                switch (mode) {
                default:
                case OFF:
                    modeItem = subMenu.findItem(R.id.repeat_mode_off);
                    break;

                case ONE_TRACK:
                    modeItem = subMenu.findItem(R.id.repeat_mode_single);
                    break;

                case ALL_TRACKS:
                    modeItem = subMenu.findItem(R.id.repeat_mode_all);
                    break;
                }

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
        case R.id.goto_current_track:
            // Always shows the "no current track" message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;

        case R.id.refresh:
            // Scroll position is saved first so updatePlaylistView can restore it after the
            // expanded list arrives.
            savePlaylistState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            return true;

        case R.id.shuffle_mode_on:
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = id == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;

            setPlaylistMode(mode, null);

            // break, not return, so this choice also reaches the superclass handler.
            break;
        }

        case R.id.repeat_mode_off:
        case R.id.repeat_mode_single:
        case R.id.repeat_mode_all: {
            // Repeat choices are ignored while no playlist exists.
            if (playlist == null)
                break;

            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

            switch (id) {
            case R.id.repeat_mode_all:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                break;

            case R.id.repeat_mode_single:
                mode = Playlist.RepeatMode.ONE_TRACK;
                break;
            }

            setRepeatMode(mode, null);

            return true;
        }

        case R.id.stop:
            // Stop playing
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;

        case R.id.share: {
            // If a track is currently playing, share it
            String subject = "";

            // Prefers the player's now-playing text and the current item's shareable URI; the "no
            // track" placeholder is never shared.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlayingTitle = audioService.getNowPlayingText();
                if (nowPlayingTitle != null &&
                        nowPlayingTitle.length() > 0 &&
                        !nowPlayingTitle.equals(getString(R.string.no_track))) {
                    subject = getString(R.string.listening_to, nowPlayingTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (subject.length() > 0)
                        subject += " ";
                    subject += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Use the playlist's current item
                subject = buildNowPlayingText(playlist.getCurrentItem());
            }

            // Empty text falls back to a "listening to" line built from the app title.
            if (subject.length() == 0)
                subject = getString(R.string.listening_to, ColorResolver.getAppTitle(this, themeColor));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(intent);

            return true;
        }

        default:
            break;
        }

        return super.onOptionsItemSelected(item) ? true : false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows without a valid position and are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == null)
            return;

        int id = clickedView.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or 0 when there is no list; the player type
                // rides along as for the binding intent.
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the player has our list it moves tracks itself; otherwise only the shown
            // selection moves and the rows are rebound.
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle on the indicator and confirms with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles repeat modes: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Menus appear only for valid rows. Track info needs an item; the ringtone entry also
            // needs telephony.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Group id selects the action, item id is the track position
                if (showRingtoneOption && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (showAlarmOption)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (showShareOption)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Label for a RingtoneManager type; any other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int id = R.string.ringtone;

        switch (ringtoneType) {
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        }

        return getString(id);
    }

    /**
     * Last step of the set flow: needs mounted external storage and a valid row, rejects live
     * streams, and rejects ringtones on devices without telephony. Otherwise SetRingtoneService
     * gets the item, its folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int trackPosition, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;

            if (playlist != null) {
                // An invalid position leaves item null, which ends in the "could not get item"
                // toast below.
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String name = getTypeLabel(ringtoneType);

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();

                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.evvelin.mobilelegendsringtone.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.evvelin.mobilelegendsringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.evvelin.mobilelegendsringtone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getTypeLabel(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
        }
    }
}

package com.evvelin.mobilelegendsringtone;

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
import com.evvelin.mobilelegendsringtone.CacheItem.CacheState;

public class Audio372127 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. updatePlayerUi
     * and the receivers compare it with the no_track string to decide whether to replace the
     * title, and it is saved under "StatusText" so a recreated screen shows the same title.
     */
    private String statusText;
    /**
     * Set by playerConnection when the service connects and cleared only in onDestroy. Almost
     * every method checks it for null, because the screen can run before binding finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection. CacheSyncTask and the download, cancel, restart and
     * delete menu cases use audioCacheService directly when it is set, and otherwise start
     * AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of track info dialog 2, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of track info dialog 2. showTrackInfo or the MediaInfo callback fills them,
     * onPrepareDialog shows them, and they are saved and restored through the instance state
     * bundle so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. onPrepareDialog(3) reads it
     * to start the fetch, and it is saved as "GettingTrackInfo" so a recreated screen can fetch
     * again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch. Cancelling dialog 3 and onDestroy both cancel it, and showTrackInfo
     * clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed; hasNewTrackHtml returns false for
     * it, so the info dialog opens at once without another fetch. Volatile because the failure
     * callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that needs expanding through the
     * playlist manager; it turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or when there is no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu starts
     * the animation once the item can be found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is only needed for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be visible; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no colour has been chosen yet; onCreate replaces it with the default theme colour,
     * which sharing uses to get the app title.
     */
    int accentColor = -1;
    /**
     * Ringtone request waiting on a dialog, the settings screen or the permission prompt; -1 in
     * either field means nothing is pending, and onActivityResult only continues when both are
     * set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colours for active and inactive control icons; applyThemeColors replaces both from the
     * toolbar theme or swatch.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds when either is set,
     * so both must be cleared together there.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean contextTrackRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-position blink; the blink runnable flips it on each tick.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, or -1 when the display is unavailable.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launch intent's "AutoPlayTrack" extra, or -1. Whichever of
     * playerConnection and refreshPlaylistAdapter finds both the playlist and the service ready
     * plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciles the playlist with the service each time the player service connects, so the same
     * playlist and current track show in the list and in the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef; it must be stored before
            // updatePlayerUi and isPlayingCurrentPlaylist run, because both read it.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service already paused on this playlist makes the elapsed time blink right away,
            // as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused && titleBlinkTimer != null) {
                titleBlinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same list, the activity takes the
                    // service's instance, so the current index and play state the service keeps
                    // show in the list.
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setRestorePosition(false);
                }

                // Autoplay is handled here when the playlist was ready before the service
                // connected; refreshPlaylistAdapter handles the other order, and each clears the
                // request so the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators read the stored preferences, not the service, so they match what the menu
            // shows.
            updateShuffleIndicator(getPlaylistModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service is switched to "audio_cache.dat" and then loads
     * "Audio372127_cache.dat"; these two calls run in this order. A disconnect clears the bound
     * flag and cacheHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audio372127_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHolder = null;
        }
    };
    /**
     * Runs on each tick of the blink timer while playback is paused, hiding and showing the
     * elapsed time view in turn.
     */
    private BlinkHandler titleBlinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The view is set from the flag before the flag flips, so consecutive ticks
                // alternate between visible and invisible.
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time once a second. It posts itself again only while the
     * service reports playing, so the loop ends on pause or stop, or when the service or seek bar
     * is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, so the text shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Builds the share text for one item. The title comes first, followed by whatever artist,
     * album and year exist in parentheses with ", " between them, then the URI when it is
     * shareable; the result is wrapped in the listening_to string. Example: title "Intro", artist
     * "Band", no album, year "2001" gives "Intro (Band, 2001)", plus " " and the URI when
     * hasShareableUri is true.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String name = item.title;
            String artist = item.artist;
            String album = item.album;
            String releaseYear = item.year;
            boolean hasName = name != null && name.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasReleaseYear = releaseYear != null && releaseYear.length() > 0;
            if (hasName) {
                nowPlayingText = name;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays "Intro".
                if (hasArtist || hasAlbum || hasReleaseYear) {
                    String details = name + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasReleaseYear) {
                            details = details + ", " + releaseYear;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasReleaseYear) {
                            details = details + ", " + releaseYear;
                        }
                    } else if (hasReleaseYear) {
                        details = details + releaseYear;
                    }

                    nowPlayingText = details + ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                // With no title the URI is used on its own, whether or not it is shareable; a null
                // item leaves the inner text empty.
                nowPlayingText = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Request codes 1, 2 and 3 (ringtone, notification, alarm) map to the RingtoneManager types
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; onRequestPermissionsResult uses the same
     * mapping. The code and track are stored first because the answer can arrive later in a
     * dialog callback or in onRequestPermissionsResult.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int ringtoneType;

        // WRITE_EXTERNAL_STORAGE is needed to set a sound; when it is missing the method returns
        // early, and the ringtone is set later from onRequestPermissionsResult or not at all.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The user declined before, so a rationale dialog comes first. Only its positive
            // button goes on to the system prompt; the negative button, any other button and
            // cancelling all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio372127.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code is passed to the prompt so onRequestPermissionsResult can tell
            // ringtone, notification and alarm apart; the pending fields stay set until that
            // callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission already granted: the sound is set at once. Any code other than 1, 2 or 3 sets
        // nothing, but still clears the pending request below.
        switch (requestCode) {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setRingtoneForItem(trackIndex, ringtoneType);
                break;

            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneForItem(trackIndex, ringtoneType);
                break;

            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtoneForItem(trackIndex, ringtoneType);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved "Audio372127_playlist.json" if it is no
     * older than maxMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one makes PlaylistManagerReceiver expand the playlist from
     * resources.
     */
    private void loadPlaylistFromCache(long maxMillis) {
        Intent intent = new Intent("com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.action.LOAD", null, this, Audio372127_PlaylistManager.class);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio372127_playlist.json");
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
        this.startService(intent);
    }

    /**
     * Finishes a track info fetch, possibly from a task callback: it clears the task and pending
     * item, then does all dialog work in a runnable posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null)
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed before dialog 2 is shown, so the two never
                    // stack.
                    Audio372127.this.removeDialog(3);
                    String separator;
                    // Compares by reference with ShoutcastInfo.empty(); the failure path passes
                    // that exact object, so no station details are shown. With song title "Now"
                    // for a stream titled "Radio", the title becomes "Radio", two line separators,
                    // then "Now".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        separator = System.getProperty("line.separator");
                        Audio372127.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // Station summary: online or offline depending on whether status is
                        // non-zero, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        Audio372127.this.trackInfoShoutcast = Audio372127.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio372127.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + Audio372127.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + Audio372127.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator + Audio372127.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio372127.this.trackInfoTitle = item.title;
                        Audio372127.this.trackInfoShoutcast = "";
                    }

                    // This path carries no tag metadata, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    Audio372127.this.trackInfoArtist = "";
                    Audio372127.this.trackInfoAlbum = "";
                    Audio372127.this.trackInfoYear = "";
                    Audio372127.this.trackInfoDescription = item.description;

                    // A new result always starts the dialog at the top; only a restored dialog
                    // reuses a saved scroll offset.
                    Audio372127.this.trackInfoScrollY = 0;
                    Audio372127.this.showingTrackInfo = true;
                    Audio372127.this.showDialog(2);
                    Audio372127.this.hasNewTrackHtml(item.uri);
                }
            });

    }

    /**
     * Colours the shuffle button: SEQUENTIAL resets the icon and uses the inactive colour, SHUFFLE
     * keeps the current icon and uses the active colour. The lookup returns null when the music
     * controls are absent, and then nothing changes.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton modeIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (modeIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    modeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = this.activeIconColor;
                    break;
                default:
                    modeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            modeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, updates
     * the indicator, stores the mode under "PLAYLIST_MODE" and shows msg if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // The service's list may be the same instance that was just shuffled (playerConnection
        // adopts it), and hasSameOrder then holds, so it is shuffled again only when its order
        // differs from this screen's list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistModeSetting call right after this
                // sees the new value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Shows the repeat mode: OFF uses the plain icon and inactive colour, ONE_TRACK the repeat-one
     * icon, ALL_TRACKS the plain icon, both of the last two in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView modeIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (modeIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    modeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case ONE_TRACK:
                    modeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ALL_TRACKS:
                    modeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeIconColor;
                    break;
                default:
                    modeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            modeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Overrides the inherited hook with an empty body, so nothing runs here when the user leaves
     * the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Repeat mode goes to the service first so playback uses it at once, then to the local
     * playlist, the indicator, the "REPEAT_MODE" preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Both buttons share one listener, so each caller switches on whichButton; the cancel listener
     * covers Back and touches outside the dialog, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ynListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ynListener).setNegativeButton(android.R.string.cancel, ynListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when something is playing and the service's list is this screen's list;
     * otherwise play shows, even while another playlist plays. Button views are looked up lazily
     * because onStop can leave them unset.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingThis) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingThis) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's cached path exists on disk.
     */
    private boolean isCachedFilePresent(String cachedName) {
        return this.audioCacheService != null && cachedName != null && cachedName.length() > 0 && new File(this.audioCacheService.getCachedPath(cachedName)).exists();
    }

    /**
     * False for a null URI and for the stream whose last metadata fetch failed, so that stream is
     * not fetched again.
     */
    private boolean hasNewTrackHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Stores the request, then on OK opens the system screen for changing system settings for this
     * package with request code 50. onActivityResult picks up the stored request when the user
     * returns, while Cancel, any other button or cancelling clears it.
     */
    private void requestWriteSettingsFor(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.evvelin.mobilelegendsringtone"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Merges the service's playlist state into a freshly loaded playlist and hands it to the service
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this exact playlist object, no index needs
                // mapping. When it holds a different list than the one just loaded, the method
                // returns without handing anything to the service, so its list stays in place.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only when its item is the track the
                    // service is playing. Otherwise the track is looked up in the new list, first
                    // as an item and then by URI. Example: the service plays "b.mp3" but its index
                    // points at "a.mp3"; indexOf fails, indexOfUri finds "b.mp3" at 4, and the new
                    // list's current index becomes 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The play state is copied whenever the service has a playlist, so rows show
                // playing or paused before any state broadcast arrives.
                newPlaylist.state = this.audioService.getPlayState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick messages such as repeated shuffle taps
     * replace each other instead of queuing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * swatchColor of -1 means no swatch, so the active colour comes from the contrast colour of
     * the toolbar theme, if one resolves. The inactive colour is the active one dimmed against
     * that theme, or the same as active without a theme. Transport buttons, title and times get
     * the active colour; the shuffle and repeat indicators start inactive.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme;
            if ((toolbarTheme = ThemeUtil.resolveToolbarTheme(this, R.attr.toolbar_theme)) != 0) {
                this.activeIconColor = ThemeUtil.getContrastColor(ThemeUtil.getThemeById(this, toolbarTheme));
            }
        } else {
            this.activeIconColor = swatchColor;
        }

        this.inactiveIconColor = this.activeIconColor;
        int toolbarTheme;
        if ((toolbarTheme = ThemeUtil.resolveToolbarTheme(this, R.attr.toolbar_theme)) != 0) {
            this.inactiveIconColor = ThemeUtil.getDimmedColor(ThemeUtil.getThemeById(this, toolbarTheme), this.activeIconColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

    }

    /**
     * Needs external storage in the "mounted" state. Live streams are refused. TYPE_RINGTONE
     * is refused on devices without telephony, while notification and alarm sounds are still
     * allowed there.
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;

                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if (audioItem != null) {
                    Intent intent;
                    // The live-stream check comes before the telephony check, so a stream is
                    // refused for every sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Item, playlist folder and RingtoneManager type go to SetRingtoneService,
                        // which answers with a RINGTONE_SET or ERROR broadcast that
                        // SetRingtoneReceiver receives.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evvelin.mobilelegendsringtone.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.evvelin.mobilelegendsringtone.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.evvelin.mobilelegendsringtone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            return;
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily because onStop and recreation can leave the field unset; a missing
     * view drops the text silently.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Plays a row: sets the playlist's current index, hands the playlist to the service and sends
     * the play action with TRACK_INDEX. The adapter's item only checks that the row exists.
     * Without a service, only the index moves.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setRestorePosition(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the title view makes the next updatePlayerUi take the title from the
            // service, replacing the previous track's name.
            this.trackTitleView = null;
            // Not yet bound: bind now and let playerConnection refresh the UI when it connects;
            // otherwise refresh at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }

    }

    /**
     * Same lazy lookup as setTotalTimeText; the blink and stopTitleBlink also rely on this field
     * being set.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * TYPE_ALARM is checked first, then TYPE_RINGTONE and TYPE_NOTIFICATION. Any other value throws
     * IllegalArgumentException, so callers may pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    /**
     * statusText is stored even when the view is missing, so the title survives into the saved
     * instance state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. The builder's empty playlist, carrying folder, modes and owner class, is
     * published first through setCurrentPlaylist, before the intent is sent. The result arrives as
     * PLAYLIST_EXPANDED, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio372127_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folderPath = "Audio372127/playlist_839988_633959_372127";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistModeSetting();
        builder.repeatMode = this.getRepeatModeSetting();
        builder.ownerClassName = this.getClass().getName();
        Audio372127_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372127_track_files);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372127_track_titles);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372127_track_descriptions);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372127_track_types);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio372127_playlist.json");
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist, then scrolls
     * to the "listIndex" row that savePlaybackState stored. Autoplay runs only when the service is
     * stopped, or paused on a different list, so it never interrupts this list's paused track.
     * Example: autoPlayTrack 3 with the service stopped plays row 3.
     */
    void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio372127);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean sameAsService;
                if (this.autoPlayTrack >= 0) {
                    sameAsService = this.playlist.isSameList(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    // The requested track is cleared even when playback was not started, so it
                    // never fires later.
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    sameAsService = this.playlist.isSameList(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                        this.playTrackAt(0);
                    }
                } else {
                    // Nothing requested: returns without touching autoPlayPending.
                    return;
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * Repeat and shuffle modes live in this named file; scroll row, player state and current track
     * go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.evvelin.mobilelegendsringtone.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored mode, defaulting to OFF. valueOf throws IllegalArgumentException for a string that
     * names no constant. mode stays null only when the preferences are null, and only then do the
     * playlist, the service and finally OFF supply it.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatModeSetting, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, as "listIndex", plus
     * the playlist's state name and current index; refreshPlaylistAdapter reads "listIndex" back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = 0;
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem != -1) {
                listIndex = firstItem;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Gate for most player UI: true only when the service's playlist is the same list as this
     * screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime check applies, so writing system settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without telephony; a missing TelephonyManager is
     * treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view to show progress. Before the menu exists the request is kept
     * in progressWhenReady, and onCreateOptionsMenu starts it later.
     */
    void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.progressWhenReady = pending;
    }

    /**
     * Also clears the deferred request, so a later onCreateOptionsMenu won't start the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Brings the player controls in line with the service. When the service plays this list, it
     * sets range, position, times and title and starts the progress loop. Otherwise it disables
     * and resets everything to "0:00" and no_track.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when it is unknown or shows no_track, so a title
                    // set by a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String timeText;
                    int pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int dur = this.audioService.getDuration();
                    if (dur != -1) {
                        timeText = TimeFormatter.format(dur);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTimeText(timeText);
                    // Only a playing service starts the one-second loop; progressRunnable stops
                    // itself once playing ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only changes made by the user's drag seek,
                // and only while the service plays this list; the time text follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // The rows are redrawn so no row keeps a playing mark once the service plays
                // another list.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Publishes the playlist through the static setter, then sends SAVE. The setter must run
     * first, since the manager service reads the current playlist when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.action.SAVE", null, this, Audio372127_PlaylistManager.class);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILENAME", "Audio372127_playlist.json");
        Audio372127_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The view is left visible, so stopping during the hidden phase doesn't leave the time hidden.
     */
    void stopTitleBlink() {
        if (this.titleBlinkTimer != null && this.currentTimeView != null) {
            this.titleBlinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Negative positions, which a click outside any row could report, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id tells onContextItemSelected which action was
     * picked: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. The item id is the
     * row position. The ringtone entry also needs telephony, and an invalid position leaves the
     * menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.contextTrackRingtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.contextNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.contextAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio372127_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens this activity may treat as parents, from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsFor. If the permission
     * is granted now and a request is pending, it continues to the storage-permission step; if
     * not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.checkPermissionAndSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 when there is no playlist. Pause and stop go straight to the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }

                return;
            }

            if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

                return;
            }

            if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                return;
            }

            if (id == R.id.prev) {
                // While the service plays this list, prev and next are sent to the service.
                // Otherwise only the local current index moves and the rows are redrawn to show
                // the new selection, without starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            Playlist.RepeatMode repeatMode;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored setting.
            if (id == R.id.indicator_shuffle) {
                if (this.getPlaylistModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

                return;
            }

            if (id == R.id.indicator_repeat) {
                repeatMode = this.getRepeatModeSetting();
                // Each tap moves repeat one step round the cycle OFF → ONE_TRACK → ALL_TRACKS →
                // OFF, with a toast for each.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a context menu item: the group id picks the action and the item id is the row
     * position; an id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                switch (groupId) {
                    case 1:
                        // Ringtone, notification and alarm share one path. Without write-settings
                        // permission the settings screen is asked for first, and with it the
                        // storage permission step runs.
                        if (this.contextTrackRingtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkPermissionAndSetRingtone(1, id);
                            } else {
                                this.requestWriteSettingsFor(1, id);
                            }

                            return true;
                        }
                        break;

                    case 2:
                        if (this.contextNotificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkPermissionAndSetRingtone(2, id);
                            } else {
                                this.requestWriteSettingsFor(2, id);
                            }

                            return true;
                        }
                        break;

                    case 3:
                        if (this.contextAlarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.checkPermissionAndSetRingtone(3, id);
                            } else {
                                this.requestWriteSettingsFor(3, id);
                            }

                            return true;
                        }
                        break;

                    case 4:
                        if (this.contextShareEnabled) {
                            int errorId;
                            if (this.playlist != null) {
                                AudioItem sharedItem = this.playlist.getItem(id);
                                if (sharedItem != null) {
                                    // Share text comes from buildNowPlayingText, falling back to
                                    // the app title when empty, and is sent as a plain-text
                                    // ACTION_SEND chooser.
                                    String nowPlayingText = this.buildNowPlayingText(sharedItem);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = this.getString(R.string.listening_to, ColorResolver.getAppTitle(this, this.accentColor));
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                                } else {
                                    errorId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorId = R.string.error_no_playlist;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    // Download-then-play. A PLAY intent for this row, its playlist id, the manager
                    // prefix and a pending playlist-load intent are wrapped in a PendingIntent
                    // that the cache service fires when the download finishes. Each PendingIntent
                    // gets a new request code from IdGenerator, so one with the same intent and
                    // code can't be reused in its place.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int playFileCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.evvelin.mobilelegendsringtone.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYLIST_MANAGER_PREFIX", Audio372127_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.TITLE", title);
                                }

                                Intent playlistLoadIntent = Audio372127_PlaylistManager.createLoadIntent(this, "Audio372127_playlist.json");
                                playIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                                PendingIntent playFilePending = PendingIntent.getService(this, playFileCode, playIntent, 0);
                                // A null PendingIntent means no play intent could be prepared, so
                                // an error toast is shown instead of downloading.
                                if (playFilePending != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes to AudioCacheService as a DOWNLOAD intent with
                                    // AUTOPLAY set.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri, false, true, playFilePending);
                                    } else {
                                        Intent downloadIntent = new Intent("com.evvelin.mobilelegendsringtone.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY_INTENT", playFilePending);
                                        this.startService(downloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;

                    // Queues a download without playing; the intent path sends AUTOPLAY false.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem downloadItem = this.playlist.getItem(id);
                            if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(downloadItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.evvelin.mobilelegendsringtone.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }

                                return true;
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; there is no intent fallback.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem cancelItem = this.playlist.getItem(id);
                            if (cancelItem != null) {
                                this.audioCacheService.cancelDownload(cancelItem.uri);
                                return true;
                            }
                        }
                        break;

                    // Both groups play the row.
                    case 14:
                    case 15:
                        this.playTrackAt(id);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;

                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; otherwise the case falls through to the shared return.
                    case 16:
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrent = this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                            if (isCurrent) {
                                this.audioService.playerType = 0;
                                this.audioService.setRestorePosition(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                        }
                        break;

                    case 17:
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrent = this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                            if (isCurrent) {
                                this.audioService.playerType = 0;
                                this.audioService.setRestorePosition(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                        }
                        break;

                    // Restart resets the row's stored cache value to 0. When the row is the
                    // service's current track it also seeks to 0. Rows are redrawn only if
                    // something changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean positionReset = false;
                            if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                                this.audioService.playerType = 0;
                                this.audioService.setRestorePosition(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setCacheValue(this.playlist.getCacheKey(id), 0);
                                }
                                positionReset = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setCacheValue(this.playlist.getCacheKey(id), 0);
                                positionReset = true;
                            }

                            if (positionReset) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    // Deletes the row's cached copy, through the bound cache service or a DELETE
                    // intent.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem deleteItem = this.playlist.getItem(id);
                            if (deleteItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteItem(deleteItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.evvelin.mobilelegendsringtone.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", deleteItem.uri);
                                    this.startService(deleteIntent);
                                }

                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(id);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    this.pendingTrackInfoItem = infoItem;
                    this.showDialog(3);
                }
            }

            // Every case that leaves the switch by break also ends here reporting the item
            // handled, so super doesn't see it.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the music controls, wires the buttons and list, restores saved state and reads the
     * autoplay extra, then gets the playlist. A busy playlist manager is left to report through
     * its broadcast; an expandable playlist is loaded from the saved copy; any other is built from
     * resources at once. Volume, ad, rotation and theme colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio372127_activity_title);
        // Stub inflation must happen before the control buttons are looked up, since they live in
        // the inflated layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id set on the inflated layout's root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // findViewById returns null when the layout has no recycler, and the calls below then
        // throw.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ColorResolver.getDefaultTheme(this);
        }

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title before the service connects keeps the last text on screen
            // instead of a blank.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // A track position to play once both the playlist and the service are ready; -1 means
            // none. A recreated screen has already started it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // Only when the manager isn't already loading or expanding does this screen start its own
        // load.
        if (!Audio372127_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio372127_track_types, R.array.Audio372127_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A track info dialog that is showing or pending gets a maximum age of 0 instead
                // of one day.
                long expiryMillis = this.showingTrackInfo || this.pendingTrackInfoItem != null ? 0L : DateUtils.DAY_IN_MILLIS;
                this.loadPlaylistFromCache(expiryMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folderPath = "Audio372127/playlist_839988_633959_372127";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio372127_track_files, R.array.Audio372127_track_titles, R.array.Audio372127_track_descriptions, R.array.Audio372127_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistModeSetting();
                resourceBuilder.repeatMode = this.getRepeatModeSetting();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // Manager busy: the flags are computed only on a fresh start, since a restored bundle
            // already holds them, and the refresh animation resumes if expanding is in progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio372127_track_types, R.array.Audio372127_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio372127_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys then change media volume while this screen is visible.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from a layout kept in trackInfoView; dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running fetch and removes the dialog so the next
     * showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio372127.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item stays always visible unless sharing is off. The refresh item is kept only for
     * an expandable playlist, and an animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // super receives the inflater and false in place of the usual single-argument call.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch so its callback won't show dialogs on a destroyed screen, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Share builds text from the service's current track when there is one,
     * else from the playlist's current item, else from the app title. The repeat items need a
     * playlist. The shuffle items leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";
                AudioItem currentItem;
                String trackTitle;
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }

                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentItem = this.playlist.getCurrentItem();
                    nowPlayingText = this.buildNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, ColorResolver.getAppTitle(this, this.accentColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2: each of artist, album, year, station and description shows its heading, line and
     * text only when non-empty, and an empty title shows track_has_no_title. Dialog 3: starts the
     * fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling before layout would have no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams get station metadata from MetadataTask, unless this stream failed
                // before.
                if (item.type.isLiveStream()) {
                    if (this.hasNewTrackHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataTask.ResultCallback metadataCallback = new MetadataTask.ResultCallback() {
                            @Override
                            public final void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onFailed(String source, int kind) {
                                // The failure is remembered first, so reopening info for this
                                // stream skips the fetch and shows the dialog at once.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Stream failed before: shows title and description with no station details.
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                } else {
                    this.pendingTrackInfoItem = item;
                    // For files and assets the callback receives tag metadata, clears the pending
                    // state, and posts a runnable that removes dialog 3 and fills dialog 2. A
                    // missing title falls back to the item's title; missing artist, album or year
                    // become empty and are hidden.
                    InfoListener infoCallback = new InfoListener() {
                        @Override
                        public final void onInfo(final MediaInfo info) {
                            // A null info falls back to the title and description already
                            // on the item.
                            if (info == null) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                                return;
                            }

                            pendingTrackInfoItem = null;
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio372127.this.removeDialog(3);
                                        Object title = info.title;
                                        Object artist = info.artist;
                                        Object album = info.album;
                                        Object year = info.year;
                                        trackInfoTitle = title != null ? title.toString() : item.title;
                                        trackInfoArtist = artist != null ? artist.toString() : "";
                                        trackInfoAlbum = album != null ? album.toString() : "";
                                        trackInfoYear = year != null ? year.toString() : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio372127.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the AssetManager under the playlist folder.
                    // Example: folder "Audio372127/playlist_839988_633959_372127" and URI "a.mp3"
                    // open "Audio372127/playlist_839988_633959_372127/a.mp3"; an empty folder
                    // opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTitleTask = new AssetInfoTask(infoCallback);
                        this.trackInfoTask = assetTitleTask;

                        try {
                            String assetName = item.uri;
                            String relativePath = this.playlist.folder;
                            if (relativePath != null && !"".equals(relativePath)) {
                                assetName = relativePath + "/" + assetName;
                            }

                            assetTitleTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio372127.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read as a file path from its URI.
                        FileInfoTask fileTitleTask = new FileInfoTask(infoCallback);
                        this.trackInfoTask = fileTitleTask;
                        fileTitleTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio372127.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; a repeat mode with no matching case checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuItemId = R.id.shuffle_mode;
        MenuItem item = menu.findItem(menuItemId);
        SubMenu subMenu;
        if (item != null && (subMenu = item.getSubMenu()) != null) {
            Playlist.ShuffleMode mode = this.getPlaylistModeSetting();
            int shuffleMode = R.id.shuffle_mode_off;
            if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = R.id.shuffle_mode_on;
            }

            MenuItem shuffle = subMenu.findItem(shuffleMode);
            if (shuffle != null) {
                shuffle.setChecked(true);
            }
        }

        menuItemId = R.id.repeat_mode;
        item = menu.findItem(menuItemId);
        if (item != null && (subMenu = item.getSubMenu()) != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatModeSetting();
            int repeatModeMenuId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatModeMenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeMenuId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }

            MenuItem repeat = subMenu.findItem(repeatModeMenuId);
            if (repeat != null) {
                repeat.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the storage-permission answer back to a sound type using the same codes as
     * checkPermissionAndSetRingtone, and sets the sound for pendingTrackIndex only if the first
     * result was granted. Any other code goes to super. The pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    this.setRingtoneForItem(this.pendingTrackIndex, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    this.setRingtoneForItem(this.pendingTrackIndex, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    this.setRingtoneForItem(this.pendingTrackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background, an expanded playlist is expanded again, and a saved one is
     * reloaded if less than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio372127_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping this instance's data; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info fields, title and menu flags under the keys onCreate reads. The scroll
     * offset is read from the live view only while dialog 2 is showing; otherwise no
     * TrackInfoScrollY is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with the START action unless a bind is already done or in progress,
     * registers the three local receivers if they aren't registered yet, then refreshes the
     * controls. Each receiver reference is nulled in onStop, so these null checks stop double
     * registration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.evvelin.mobilelegendsringtone.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvelin.mobilelegendsringtone.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvelin.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds, unregisters the receivers, drops the cached views so
     * onStart looks them up again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio372127_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A real swatch colours the music controls' background; the content text colour goes through
     * applyThemeColors, where -1 means deriving from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(contentTextColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.evvelin.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.evvelin.mobilelegendsringtone.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into screen state. LOADED and EXPANDED adopt the manager's
     * current playlist, apply the stored modes, merge it with the service and redraw. NOT_LOADED
     * starts an expansion from resources. ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean attachToService = true;

            if ("com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before the playlist is replaced: it is handed to the service only if the
                // service has no list or the same list as the old one, so another list already
                // playing is kept.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                Playlist loadedPlaylist = Audio372127_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // A freshly loaded playlist is saved back at once; the expanded branch skips
                    // this because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();
                    // A service paused on this list makes the time blink, as after connecting.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused && titleBlinkTimer != null) {
                        titleBlinkTimer.start();
                    }
                }
                return;
            }

            if ("com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
                return;
            }

            // After expansion the list is adopted as after a load, and the refresh animation ends
            // whether or not a playlist was produced.
            if ("com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                Playlist expandedPlaylist = Audio372127_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // SAVED needs nothing; for ERROR only ERROR_EXPANDING changes the screen. valueOf
            // throws IllegalArgumentException for a status string that names no constant.
            if (!"com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.evvelin.mobilelegendsringtone.Audio372127.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusStr = intent.getStringExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service plays this screen's
     * list. STATE_CHANGED sets buttons, blink, title and position, POSITION_CHANGED moves the seek
     * bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evvelin.mobilelegendsringtone.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.STATE");
                intent.getIntExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                // Preparing resets position and shows pause; Stopped resets position and blanks a
                // real title; Playing runs a full updatePlayerUi, which also restarts the progress
                // loop; Paused starts the blink. valueOf throws for a null or unknown state.
                switch (AudioService.PlayState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing mark follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evvelin.mobilelegendsringtone.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evvelin.mobilelegendsringtone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evvelin.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.NOW_PLAYING_TEXT");
                // Text arriving after a stop is blanked if a real title was showing; empty or
                // missing text shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.evvelin.mobilelegendsringtone.broadcast.TRACK_CHANGED".equals(intentAction) && "com.evvelin.mobilelegendsringtone.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * In the background, brings cache entries for this screen's playlist in line with the files on
     * disk and the player state, and returns whether any entry changed; onPostExecute then redraws
     * the rows unless cancelled. The activity field must be set before execute, because
     * doInBackground reads the activity's fields.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio372127 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatePlaylist = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsSame = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, the playing item is AudioItem.empty(),
                    // and the per-track player checks below run only when the lists match.
                    AudioItem playingItem = playlistIsSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackKey = trackItem.uri;
                            boolean isPlayingItem = trackItem.isSameTrack(playingItem);
                            if (activity.audioCacheService.isCached(trackKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackKey);
                                // Saved entries whose file is gone, or whose caching is off,
                                // become unsaved. DOWNLOADED entries become saved when the file
                                // exists and revert to NONE when it doesn't.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(trackKey, false);
                                        updatePlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(trackKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackKey, CacheState.NONE);
                                    }
                                    updatePlaylist = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // With auto download on, QUEUED downloadable non-stream tracks are
                                // queued again. A PLAYING or STREAMING mark on any track other
                                // than the one now playing becomes STOPPED.
                                if (downloadEnabled && cacheState == CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playlistIsSame || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(trackKey, CacheState.STOPPED);
                                    updatePlaylist = true;
                                }
                            }

                            // The playing track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it as it
                            // is.
                            if (playlistIsSame && isPlayingItem) {
                                AudioCacheService cacheService;
                                CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(trackKey, newState);
                                updatePlaylist = true;
                            }
                        }
                    }
                } else {
                    // With no player service, only the saved and downloaded file checks apply;
                    // entries in any other state are skipped.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackKey = trackItem.uri;
                            if (activity.audioCacheService.isCached(trackKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackKey);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(trackKey, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(trackKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackKey, CacheState.NONE);
                                    }
                                }
                                updatePlaylist = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(updatePlaylist);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatePlaylist = (Boolean) result;
            // Skips the redraw when cancelled, when nothing changed, or when the activity has no
            // list view.
            if (!this.isCancelled() && updatePlaylist && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

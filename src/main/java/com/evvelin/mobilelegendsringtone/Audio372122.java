/*
 * Runs a screen that lists one set of audio tracks, plays them through a bound AudioService, and
 * lets the user set a track as ringtone, notification or alarm sound, share it, cache it, or view
 * its metadata. The playlist is either built directly from resource arrays in onCreate or
 * requested from Audio372122_PlaylistManager, whose local broadcasts, caught by
 * PlaylistManagerReceiver, install it and hand it to the service. onStart binds the service and
 * registers three local receivers, and onStop undoes both, so service and manager updates reach
 * the UI only while the screen is started. The seek bar, title and play/pause buttons reflect the
 * service only while isSameList shows that it holds this screen's list. Shuffle and repeat modes
 * live in shared preferences and are copied into both playlists whenever they change or a new list
 * arrives.
 */
package com.evvelin.mobilelegendsringtone;

import android.Manifest;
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

/**
 * Serves as the control bar's click listener and as the playlist adapter's item-click and
 * context-menu listener. refreshAdapter passes this activity to the adapter in all three roles, so
 * row taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
@SuppressWarnings("Convert2Lambda")
public class Audio372122 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs of the track-info flow. PROGRESS_DIALOG is shown first, and its
     * onPrepareDialog starts the metadata fetch. When the fetch succeeds, showTrackInfo removes it
     * and shows TRACK_INFO_DIALOG, which onPrepareDialog fills from the track* fields.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the track's playlist index as its item id. onContextItemSelected switches on the
     * group and reads the index back from the item id.
     */
    private static final int ITEM_RINGTONE = 1;
    private static final int ITEM_NOTIFICATION_SOUND = 2;
    private static final int ITEM_ALARM_SOUND = 3;
    private static final int ITEM_SHARE = 4;
    private static final int ITEM_TRACK_INFO = 6;
    private static final int ITEM_CACHE_PLAY = 11;
    private static final int ITEM_CACHE_ADD = 12;
    private static final int ITEM_CACHE_REMOVE = 13;
    private static final int ITEM_PLAY = 14;
    private static final int ITEM_RESUME = 15;
    private static final int ITEM_PAUSE = 16;
    private static final int ITEM_STOP = 17;
    private static final int ITEM_RESET = 18;
    private static final int ITEM_CACHE_DELETE = 19;

    /**
     * REQUEST_SETTINGS_PERMISSION is the request code for the system write-settings screen opened
     * from requestWriteSettingsPermission. The other three serve both as runtime permission
     * request codes and as the key that requestPermissionAndSet and onRequestPermissionsResult map
     * to a RingtoneManager type.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    private static boolean playerControlsEnabled = true;

    /**
     * Theme id handed to ColorResolver when the app title is needed for share text. -1 means not
     * yet resolved, and onCreate replaces it with the default theme.
     */
    int accentTheme = -1;
    private int toolbarColor;
    /**
     * Describes a permission request in flight: pendingRequestCode holds one of the
     * REQUEST_*_PERMISSION codes and pendingRequestValue the track index it is for. Both are -1
     * when nothing is pending, and every path that completes, denies or cancels a request resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Last text passed to setTitleText, kept even when the title view is not found. Several
     * handlers compare it with the no_track string to decide whether the title may be overwritten,
     * and it is saved and restored across recreation.
     */
    private String statusText;
    private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * When true, the first point at which both the playlist and the service are available starts
     * track 0, with autoPlayTrack taking priority over it. onServiceConnected and refreshAdapter
     * clear it once they have acted on it.
     */
    private boolean pendingRefresh;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast. Later messages replace the text of this one instead of
     * creating a new toast each time.
     */
    private Toast toast = null;

    /**
     * Tints for the control bar. applyThemeColors recomputes both from the toolbar theme or the
     * palette accent color. activeColor marks the transport controls and the on states;
     * inactiveColor marks the off state of shuffle and repeat.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own Playlist
     * object when both hold the same list; after that, index and state changes made by either side
     * are shared.
     */
    private Playlist playlist;
    /**
     * bindRequested turns true as soon as bindService is called, and serviceBound turns true when
     * the connection arrives. onStart binds only when both are false, so a pending bind is not
     * repeated, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Service obtained through the binder in playbackConnection. It is null until the connection
     * arrives and is set back to null in onDestroy, and most controls check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service reference and flag, set by cacheConnection. The cache actions in
     * onContextItemSelected call the service directly when it is set and otherwise start
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Local broadcast receivers registered in onStart and unregistered in onStop; each field is
     * null while its receiver is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Switches for the ringtone, notification, alarm and share actions. Each one gates both the
     * context-menu entry and the handler for that entry.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the action bar or
     * removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Row list and its layout manager, created in onCreate. savePlaylistState and refreshAdapter
     * use the layout manager to save and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track arrays need expanding by Audio372122_PlaylistManager instead of being
     * built in onCreate. It turns on saving the playlist in onStop and reloading it in onRestart,
     * and it is saved across recreation.
     */
    private boolean expandable;
    private AudioCacheApi cacheHolder;
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    /**
     * needRefresh keeps the refresh action in the options menu. progressPending remembers that the
     * refresh spinner should appear once refreshItem exists. refreshItem is that menu item, or
     * null when the menu is not built or has no refresh action.
     */
    private boolean needRefresh;
    private boolean progressPending;
    private MenuItem refreshItem;

    /**
     * Next visibility for the current-time label in the blink runnable; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it from
     * background task callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * shuffle button, and persists the mode under PLAYLIST_MODE for getShuffleMode. The toast is
     * skipped when message is null or empty. Switching to SEQUENTIAL only sets the mode field on
     * the two playlists.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            // When both references point at one Playlist object, it was already shuffled above and
            // hasSameOrder holds, so it is not shuffled twice. A separate service copy whose order
            // now differs gets its own shuffle.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so getShuffleMode called right afterwards, for
                // example by onPrepareOptionsMenu, already returns the new mode.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Tints the shuffle button with activeColor while shuffling and with inactiveColor otherwise.
     * The SHUFFLE case keeps the button's current drawable; the other cases reset it to the
     * standard shuffle icon first.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon for every other mode.
     * ONE_TRACK and ALL_TRACKS end up tinted with activeColor through the filter at the bottom;
     * OFF and unknown modes end up with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color;
            switch (mode)
            {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, redraws the repeat button
     * and persists the mode under REPEAT_MODE. Menu selections pass a null message, so only the
     * button cycle in onClick shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Tells whether the device reports a phone type. If no TelephonyManager is returned, the
     * answer is true and the ringtone entry is still offered. The result hides the ringtone
     * context-menu entry and makes startSetRingtone refuse TYPE_RINGTONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        //noinspection SimplifiableIfStatement
        if (manager != null)
            return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return true;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before
     * onCreateOptionsMenu has created refreshItem, it only sets progressPending, and
     * onCreateOptionsMenu calls this again once the item exists.
     */
    void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Collapses the refresh action view if present and clears any pending request to show it.
     * Called after PLAYLIST_EXPANDED, on ERROR_EXPANDING and from onStop.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Redraws the seek bar, both time labels, the title and the play/pause buttons from the
     * service. The live branch runs only when the service holds this screen's list. Otherwise the
     * bar is disabled, both times show 0:00, the title shows no_track, any pause blink stops and
     * the rows are redrawn.
     */
    private void refreshPlayerState()
    {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it has no real content yet: no cached title
                    // view, no status text, or the no_track placeholder. A title set earlier by a
                    // broadcast, such as an error message, is kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());
                    String text;
                    int time = audioService.getCurrentPosition();
                    // getCurrentPosition and getDuration return -1 when the value is unknown,
                    // which shows as 0:00.
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        text = TimeFormatter.format(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    time = audioService.getDuration();
                    if (time != -1)
                        text = TimeFormatter.format(time);
                    else
                        text = "0:00";
                    setTotalTimeText(text);

                    // Starts the seekUpdater loop one second out, and only while playing. The loop
                    // reposts itself and ends when playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener is installed on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act. The service seeks only if it still holds this list,
                        // but the label follows the thumb either way.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause is visible only when isPlaying is true and the
     * service holds this screen's list, so playback started by another screen leaves play showing
     * here. Both buttons are looked up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playlistPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playlistPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playlistPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks Audio372122_PlaylistManager to load the saved playlist file. maxAge travels as the
     * MAX_AGE_MILLISECS extra: onCreate passes 0 while track info is being restored and
     * 24*60*60*1000 = 86,400,000 otherwise, and onRestart passes the same day value. The manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.action.LOAD", null,
                this, Audio372122_PlaylistManager.class);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILENAME",
                "Audio372122_playlist.json");
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks Audio372122_PlaylistManager to rebuild the playlist from the four track resource arrays
     * and to save it afterwards. A track-less playlist carrying the folder, modes and owner class
     * is stored with setCurrentPlaylist before the service starts. PLAYLIST_EXPANDED later reads
     * the result back with getCurrentPlaylist, and the refresh spinner runs until that broadcast
     * or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio372122_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folderPath = "Audio372122/playlist_839988_633959_372122";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio372122_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio372122_track_files);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio372122_track_titles);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio372122_track_descriptions);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio372122_track_types);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILENAME",
                "Audio372122_playlist.json");
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Shows a two-button alert in which OK and Cancel share one listener, which is why callers
     * switch on the which argument. A back press or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ignores null and empty text. The toast is created once, and after that only its text is
     * changed before each show.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Write-settings access is a runtime grant only from Android M (API 23) on. On older releases
     * this returns true and the settings dialog is skipped.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A newColor of -1 means derive: activeColor becomes the contrast color of the toolbar theme,
     * or keeps its current value when no toolbar theme resolves. inactiveColor starts as
     * activeColor and is dimmed against the toolbar theme when one exists. Transport buttons and
     * text take activeColor; shuffle and repeat start at inactiveColor until
     * updateShuffleIndicator and updateRepeatIndicator retint them.
     */
    private void applyThemeColors(int newColor)
    {
        if (newColor == -1)
        {
            int configuration = ThemeUtil.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (configuration != 0)
                activeColor = ThemeUtil.getContrastColor(ThemeUtil.getThemeById(this, configuration));
        }
        else
            activeColor = newColor;
        inactiveColor = activeColor;
        int configuration = ThemeUtil.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (configuration != 0)
            inactiveColor = ThemeUtil.getDimmedColor(ThemeUtil.getThemeById(this, configuration), activeColor);

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(activeColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(activeColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(activeColor);
    }

    /**
     * True when a service is bound and holds the same list as this screen, in any play state. Most
     * UI paths use it to decide whether the service's state belongs to this screen.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Connection for AudioService. On connect it redraws the player, restarts the pause blink when
     * this list is paused, reconciles the two playlists, consumes autoPlayTrack or pendingRefresh,
     * and redraws the indicators from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder)service;
            AudioService streamService = (AudioService)binder.serviceRef.get();
            audioService = streamService;
            serviceBound = true;

            refreshPlayerState();

            if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlayState() == AudioService.PlayState.Paused))
                if (blinkHandler != null)
                    blinkHandler.start();
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list keeps that list. If it is the same list, this
                // screen adopts the service's object and gives it to the adapter, so both sides
                // share one current index and state; a different list is left playing. A service
                // with no list or an empty one is given this screen's list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameList(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setRestorePosition(false);
                }
                // A track requested through the AutoPlayTrack extra wins over pendingRefresh. Both
                // are consumed here so refreshAdapter does not start playback again. This runs
                // only when a playlist already exists; otherwise refreshAdapter handles it once
                // the playlist arrives.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators come from preferences rather than from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Supplies cacheService, which the cache actions in onContextItemSelected and CacheSyncTask
     * use directly. While it is null, those actions fall back to AudioCacheService intents or do
     * nothing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder)service;
            AudioCacheService mediaCache = (AudioCacheService)binder.serviceRef.get();
            cacheService = mediaCache;
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCache("Audio372122_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Runs on the UI thread through seekBar.postDelayed. Each run copies the service position to
     * the bar and label, and schedules itself one second later while the service is still playing;
     * a -1 position shows 0:00. It stops once seekBar is null, as after onStop, or once the
     * service is gone.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int time = audioService.getCurrentPosition();
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    }
                    else
                    {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Blinks the current-time label while playback is paused: each tick toggles it between visible
     * and invisible. onServiceConnected, PLAYLIST_LOADED and the Paused broadcast start it;
     * stopTitleBlink stops it and leaves the label visible.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Consumed by onServiceConnected or by refreshAdapter, whichever first finds both the playlist
     * and the service, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * Plays a track of this screen's list. The index becomes the playlist's current one even when
     * nothing can be played yet. Playback needs an adapter item at that index and a bound service;
     * the service is then given the list and a play-action intent carrying TRACK_INDEX. With
     * serviceBound false, the same intent is used to bind, and the redraw then comes from
     * onServiceConnected.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(track);
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing titleView makes refreshPlayerState treat the title as unset and show the
            // service's now-playing text for the new track.
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerState();
        }
    }

    /**
     * Track-info dialog state. The track* strings are set by showTrackInfo, drawn by
     * onPrepareDialog and saved in onSaveInstanceState. trackInfoItem is the item whose info is
     * being fetched and infoTask the task fetching it; both are cleared when a result arrives.
     */
    private View infoView;
    int infoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed or came back blank. hasNewHtml
     * refuses to fetch it again, so asking a second time opens the dialog at once without stream
     * statistics. It is written from posted main-thread runnables and read in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * True while TRACK_INFO_DIALOG should show content. It is cleared by the dialog's OK and
     * cancel handlers and saved so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Views cached by the setters and updatePlayPauseButtons. titleView and seekBar are cleared in
     * onStop and looked up again on demand.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton pauseButton;
    private ImageButton playButton;


    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Called from task callbacks on any thread. It clears the task fields at once and posts the
     * rest to the main thread, where the progress dialog is removed, the fields for
     * TRACK_INFO_DIALOG are filled and the dialog is shown. Artist, album and year are always
     * blanked here, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        infoTask = null;
        trackInfoItem = null;

        if (mainHandler != null)
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcast;
                    // ShoutcastInfo.empty() is compared by reference, so only that shared instance
                    // counts as having no stream data. With data, the title gains the live song
                    // after a blank line: an item titled Theme with the song Intro gives Theme, an
                    // empty line, then Intro.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackTitle = item.title;
                        StringBuilder builder = new StringBuilder();
                        // The status line reads online for any non-zero status and offline for
                        // zero.
                        builder.append(getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine).append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        builder.append(newLine).append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        builder.append(newLine).append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        builder.append(newLine).append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        shoutcast = builder.toString();
                    }
                    else
                    {
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus from the saved modes each time
     * the menu opens. SEQUENTIAL checks shuffle off and any other shuffle mode checks it on;
     * ONE_TRACK checks single, ALL_TRACKS checks all, and other modes check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int item = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(item);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int item = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(item);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds share text from the title, then the non-empty values among album, artist and the
     * item's year field in parentheses separated by commas, then a space and the uri when
     * hasShareableUri is true. Example: title Song, empty album, artist Band and year Y give Song
     * (Band, Y). Without a title, only the uri is used. The result is always formatted through
     * listening_to, including for a null item.
     */
    private String describeItem(AudioItem item)
    {
        String itemDescription;
        itemDescription = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String shoutcastTitle = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasShoutcast = (shoutcastTitle != null) && (shoutcastTitle.length() > 0);
                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    itemDescription = title + " (";
                    if (hasAlbum)
                    {
                        itemDescription += album;
                        if (hasArtist)
                            itemDescription += ", " + artist;
                        if (hasShoutcast)
                            itemDescription += ", " + shoutcastTitle;
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            itemDescription += artist;
                            if (hasShoutcast)
                                itemDescription += ", " + shoutcastTitle;
                        }
                        else
                        {
                            if (hasShoutcast)
                                itemDescription += shoutcastTitle;
                        }
                    }
                    itemDescription += ")";
                }
                else
                    itemDescription = title;

                if (item.hasShareableUri())
                {
                    if (itemDescription.length() > 0)
                        itemDescription += " ";
                    itemDescription += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    itemDescription = item.uri;
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * First stage of setting a sound on Android M and later: asks the user to open the
     * write-settings screen. OK starts that screen for this package with
     * REQUEST_SETTINGS_PERMISSION, and onActivityResult continues from the stored pending pair.
     * Cancel, any other button, or dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = type;
        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evvelin.mobilelegendsringtone"));
                                startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                }
        );
    }

    /**
     * Second stage: requires WRITE_EXTERNAL_STORAGE before calling startSetRingtone. Here type
     * carries the track index and is passed on as startSetRingtone's position. If the permission
     * is not granted, a rationale dialog or a direct request is shown and
     * onRequestPermissionsResult continues with pendingRequestValue. If it is granted, the sound
     * is set now.
     */
    private void requestPermissionAndSet(final int requestCode, final int type)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the platform reports that one is due, and its
            // OK issues the request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio372122.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Maps the request code to its RingtoneManager type, for example
            // REQUEST_ALARM_PERMISSION to TYPE_ALARM. Any other code starts nothing, and the
            // pending pair is cleared either way.
            switch (requestCode)
            {
                case REQUEST_RINGTONE_PERMISSION:
                    startSetRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    startSetRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    startSetRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Runs the action chosen from a row's context menu. The group id picks the action and the item
     * id is the track index; an item id of -1 or an unknown group goes to the superclass. Any
     * handled group returns true even when its action was skipped, for example when there is no
     * playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            boolean trackEvent = false;
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Stores the item and shows the progress dialog; onPrepareDialog for
                // PROGRESS_DIALOG reads trackInfoItem and starts the fetch.
                case ITEM_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null)
                        {
                            playlistItem.type.isLiveStream();

                            trackInfoItem = playlistItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Ringtone, notification and alarm follow the same two stages: write-settings
                // access first where it is required, then the storage permission.
                case ITEM_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestPermissionAndSet(REQUEST_RINGTONE_PERMISSION, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                    }
                    break;
                case ITEM_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestPermissionAndSet(REQUEST_NOTIFICATION_PERMISSION, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                    }
                    break;
                case ITEM_ALARM_SOUND:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestPermissionAndSet(REQUEST_ALARM_PERMISSION, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemId);
                    }
                    break;
                // Shares describeItem's text as a plain-text send intent. With no playlist or no
                // item, an error toast is shown and no intent is sent.
                case ITEM_SHARE:
                    if (shareAllowed)
                    {
                        intent = null;
                        String text;
                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getItem(itemId);
                            if (playlistItem != null)
                            {
                                text = describeItem(playlistItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            ColorResolver.getAppTitle(this, accentTheme));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Downloads the track and plays it when done. A play intent for AudioService is
                // wrapped in a PendingIntent, along with a second PendingIntent that reloads the
                // saved playlist, and both are handed to the cache service. Live streams and
                // non-downloadable items are skipped.
                case ITEM_CACHE_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if ((playlistItem != null) && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                        {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct, because PendingIntent.getService returns the existing one
                            // for an equal intent and the same request code, ignoring extras.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = playlistItem.title;
                            intent = new Intent("com.evvelin.mobilelegendsringtone.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio372122_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TITLE", title);
                            Intent loadIntent = Audio372122_PlaylistManager.createLoadIntent(this,
                                    "Audio372122_playlist.json");
                            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestId, intent, 0);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // PendingIntent starts the service.
                                if (cacheService != null)
                                {
                                    cacheService.download(playlistItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.evvelin.mobilelegendsringtone.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI",
                                            playlistItem.uri);
                                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                trackEvent = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without playing it afterwards; the unbound fallback sends
                // AUTOPLAY false and no play intent.
                case ITEM_CACHE_ADD:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if ((playlistItem != null) && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(playlistItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.evvelin.mobilelegendsringtone.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI",
                                        playlistItem.uri);
                                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one, nothing happens.
                case ITEM_CACHE_REMOVE:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null)
                            cacheService.cancelDownload(playlistItem.uri);
                    }
                    break;
                // Play and resume both call playTrack, which starts playback at the given index.
                case ITEM_PLAY:
                case ITEM_RESUME:
                    playTrack(itemId);
                    trackEvent = true;
                    break;
                // Pause and stop act only when the service holds this list and the row is its
                // current track; other rows leave playback untouched.
                case ITEM_PAUSE:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 0;
                        audioService.setRestorePosition(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case ITEM_STOP:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 0;
                        audioService.setRestorePosition(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinds the track. If it is the current track of this list in the service, the
                // service seeks to 0. In either case, with a bound cache service, the track's
                // stored cache value is set to 0. The rows are redrawn only when one of these
                // happened.
                case ITEM_RESET:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean processed = false;
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setCacheValue(playlist.getCacheKey(itemId), 0);
                            processed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setCacheValue(playlist.getCacheKey(itemId), 0);
                            processed = true;
                        }
                        if (processed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy of the track, directly or through a DELETE intent when
                // the cache service is not bound.
                case ITEM_CACHE_DELETE:
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(playlistItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.evvelin.mobilelegendsringtone.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI",
                                        playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (trackEvent)
            {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The file name is not specific to this class, so every screen that opens the same name shares
     * the REPEAT_MODE and PLAYLIST_MODE values stored here.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.evvelin.mobilelegendsringtone.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Enum valueOf throws IllegalArgumentException for
     * a name that is not a RepeatMode constant and never returns null, so the fallbacks below
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Follows the same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the list scroll position and player state into the activity's own file from
     * getPreferences, not into getPrefs. listIndex is the first fully visible row, or 0 when none
     * is, and refreshAdapter scrolls back to it. Skipped entirely until onCreate has created the
     * layout manager.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION)
                itemIndex = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Connects the list to the current playlist: creates the adapter on the first call, with this
     * activity as all three listeners, and swaps the playlist in on later calls. It then scrolls
     * to the saved row and, with a playlist and a bound service, consumes autoPlayTrack or
     * pendingRefresh.
     */
    void refreshAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio372122));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                    // Playback starts only when the service is stopped, or paused on a different
                    // list, so nothing playing or paused on this list is interrupted.
                    // autoPlayTrack is cleared even when nothing starts.
                    boolean autoPlay = (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist));
                    if (autoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    // pendingRefresh follows the same rule and starts track 0.
                    pendingRefresh = false;
                    boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                    boolean autoPlay = (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist));
                    if (autoPlay)
                        playTrack(0);
                }
            }
        }
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row tap plays the tapped track. Negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Display name for one of the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        int typeID;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeID);
    }

    /**
     * Starts SetRingtoneService for the track at position with the given RingtoneManager type.
     * Checks run in order: external storage mounted, playlist present, valid index and item, not a
     * live stream, and for TYPE_RINGTONE a phone-capable device. Each failure shows a toast and
     * stops. Results arrive as SetRingtoneService broadcasts to SetRingtoneReceiver.
     */
    private void startSetRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evvelin.mobilelegendsringtone.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evvelin.mobilelegendsringtone.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.evvelin.mobilelegendsringtone.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Control bar buttons. Play hands this screen's list to the service and starts at its current
     * index, or 0 without a playlist, even if the service was playing another list.
     */
    @Override
    public void onClick(View v)
    {
        int id;

        if (v == null)
            return;

        id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // With this list in the service, previous and next go to the service. Otherwise only
            // the playlist's current index moves and the rows are redrawn; nothing starts playing.
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evvelin.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evvelin.mobilelegendsringtone.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Stops the pause blink and forces the time label visible, so the label never stays hidden at
     * the invisible half of a blink. Does nothing before the label has been looked up.
     */
    void stopTitleBlink()
    {
        if (blinkHandler != null)
        {
            if (currentTimeView != null)
            {
                blinkHandler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text survives for
     * onSaveInstanceState and for later checks.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * The time label setters look their view up once and cache it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Continues a storage permission request for the sound types, with pendingRequestValue holding
     * the track index. An empty grantResults, as when the request is interrupted, or a denial sets
     * nothing. The pending pair is cleared afterwards in every case, including unknown codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
            {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_NOTIFICATION_PERMISSION:
            {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_ALARM_PERMISSION:
            {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Return from the write-settings screen. Its result code is not used; canWriteSettings is
     * checked again instead. With access granted and a complete pending pair, the flow moves on to
     * the storage permission; otherwise the pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_SETTINGS_PERMISSION:
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingRequestValue != -1))
                        requestPermissionAndSet(pendingRequestCode, pendingRequestValue);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Applies AudioService broadcasts to the player UI. Every broadcast is ignored while the
     * service holds a different list, so another screen's playback does not touch this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;
            if ("com.evvelin.mobilelegendsringtone.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.STATE");
                intent.getIntExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayState constant; valueOf throws for any other
                // value, including an absent extra.
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateName);
                switch (state)
                {
                    case Stopped:
                        // Stopped resets the position and buttons, ends the blink, and blanks the
                        // title unless it already shows no_track.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;
                    case Preparing:
                        // Preparing shows pause at once, before audio plays, and resets the
                        // position for the new track.
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.evvelin.mobilelegendsringtone.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position updates take effect only while a seek bar is cached; before
                    // refreshPlayerState or after onStop they are dropped.
                    int position = intent.getIntExtra("com.evvelin.mobilelegendsringtone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.evvelin.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. Text that arrives while the service is stopped
                // blanks the title instead, unless the title currently shows no_track.
                String nowPlayingText = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getPlayState() == AudioService.PlayState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.evvelin.mobilelegendsringtone.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evvelin.mobilelegendsringtone.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title until the next now-playing text or state
                // change replaces it again.
                String message = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where it matches.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service's list is not identical to this screen's but holds the same
                // tracks as the loaded list, the current track is carried over. The service's
                // index is kept when its item still matches the service's current item; otherwise
                // the current item is searched for in the loaded list by item, then by uri.
                // Example: index 3 now holds a different track and the playing item is found at 5,
                // so the loaded list's current index becomes 5.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // A service playing an unrelated list keeps that list, and the new list is not
                    // handed over.
                    if (!servicePlaylist.isSameList(loadedPlaylist))
                        return;
                    int oldTrack = servicePlaylist.getCurrentIndex();
                    if ((oldTrack == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(oldTrack),
                            audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            oldTrack = loadedPlaylist.indexOf(item);
                            if (oldTrack == -1)
                                oldTrack = loadedPlaylist.indexOfUri(item.uri);
                        }
                        else
                            oldTrack = -1;
                    }
                    if (loadedPlaylist.isValidIndex(oldTrack))
                        loadedPlaylist.setCurrentIndex(oldTrack);
                }
                // The loaded list takes over the service's play state.
                loadedPlaylist.state = audioService.getPlayState();
            }
            // A service without a list is given the loaded one as well.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Handles Audio372122_PlaylistManager results. LOADED and EXPANDED install the manager's
     * current playlist with the saved modes, sync it into the service and redraw. NOT_LOADED falls
     * through to expanding, and ERROR matters only for expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when a service is bound and it either
                // has no list or holds the same list as the outgoing playlist, so the service
                // follows this screen to the new copy. A null service gives false, so the
                // samePlaylist block below runs only with a service.
                boolean samePlaylist = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameList(playlist)));
                // Modes are read from preferences and override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio372122_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back with the modes just applied.
                    savePlaylist();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerState();

                    // Resumes the pause blink if this list is paused in the service.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlayState() == AudioService.PlayState.Paused))
                        if (blinkHandler != null)
                            blinkHandler.start();
                }
            }
            else if ("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Installs the list the same way as for LOADED but without saving here, because
                // expandPlaylist asked the manager to save after expanding.
                boolean samePlaylist = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio372122_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Ends the spinner started by expandPlaylist.
                hideRefreshProgress();
            }
            else if ("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Only ERROR_EXPANDING changes the UI, by ending the refresh
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the current playlist with setCurrentPlaylist, then starts the manager's SAVE action
     * for the same JSON file that the load and expand actions use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.action.SAVE", null,
                this, Audio372122_PlaylistManager.class);
        intent.putExtra("com.evvelin.mobilelegendsringtone.PlaylistManager.extra.FILENAME",
                "Audio372122_playlist.json");
        Audio372122_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * A primaryColor of -1 leaves the control bar background alone. accentColor goes to
     * applyThemeColors, where -1 means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio372122_activity_title);
        return title;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activities are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability of the parent is checked through the static ParentChecker with the material
     * key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Builds the screen in order: control bar stub, button listeners, list, restored dialog and
     * status state, the AutoPlayTrack extra, then the playlist. The playlist comes one of three
     * ways: wait for a load or expansion already running in the manager, ask the manager to load
     * an expandable list, or build it directly from the resource arrays and show it at once. Theme
     * colors are derived last and replaced when the toolbar palette arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts only; onStart registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372122_activity_title);
        // The stub becomes the music_controls layout. NO_ID leaves the inflated root with the id
        // from its own layout instead of an id set on the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // recyclerView is used without null checks in several places, so the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentTheme == -1)
            accentTheme = ColorResolver.getDefaultTheme(this);

        boolean autoCreateService = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored trackInfoItem means a fetch was under way at recreation. It sets
            // autoCreateService, which forces a fresh playlist load with maxAge 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                autoCreateService = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown before any service state arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null))
        {
            // Track to start as soon as playlist and service are both available; -1 for none. A
            // recreated screen has already started it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // No second load starts while the manager is already loading or expanding; its broadcast
        // will install the playlist.
        if (!Audio372122_PlaylistManager.isLoadingOrExpanding(this))
        {
            expandable = Playlist.isExpandable(this, R.array.Audio372122_track_types, R.array.Audio372122_track_files);
            if (expandable)
            {
                needRefresh = true;
                // maxAge is 0 when the info dialog is showing or a fetch was under way, and one
                // day otherwise: 24*60*60*1000 = 86,400,000.
                long maxAge = ((showingTrackInfo ||
                        autoCreateService) ? 0 : 24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            }
            else
            {
                // For non-expandable tracks, the playlist is built synchronously from the four
                // arrays with the saved modes, and refreshAdapter shows it and may auto-play.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folderPath = "Audio372122/playlist_839988_633959_372122";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio372122_track_files,
                        R.array.Audio372122_track_titles,
                        R.array.Audio372122_track_descriptions,
                        R.array.Audio372122_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // expandable and needRefresh are recomputed only on a fresh start; after recreation
            // the restored values stand. A running expansion shows the spinner again.
            if (savedInstanceState == null)
            {
                expandable = Playlist.isExpandable(this, R.array.Audio372122_track_types,
                        R.array.Audio372122_track_files);
                needRefresh = expandable;
            }
            if (Audio372122_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Colors are derived from the theme now, and onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    /**
     * Cancels a running metadata fetch and drops the service reference. Unbinding and receiver
     * removal already happened in onStop, which the lifecycle runs before onDestroy.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Creates the managed dialogs. TRACK_INFO_DIALOG inflates the info layout into infoView, which
     * onPrepareDialog fills each time; both OK and cancel clear showingTrackInfo so it is not
     * restored. The progress dialog's cancel aborts a running fetch and removes the dialog, so the
     * next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog returnValue;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                infoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                dialogBuilder.setView(infoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                returnValue = dialogBuilder.create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                returnValue = progressDialog;
                break;
            default:
                returnValue = super.onCreateDialog(id);
                break;
        }
        return returnValue;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the list scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Fills TRACK_INFO_DIALOG, or starts the fetch for PROGRESS_DIALOG. Each info section is a
     * heading, a divider line and a text view. Null or empty text hides all three and non-empty
     * text shows them, so a reused dialog carries no stale section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && (infoView != null))
            {
                String text;
                TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                        text = trackTitle;
                    else
                        text = getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                textView = (TextView)infoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView)infoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView)infoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView)infoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restores the saved scroll offset by posting, so the scroll runs after
                        // layout, when the text has a height to scroll within.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG)
        {
            // For PROGRESS_DIALOG, picks a fetch by item kind. Live streams use MetadataTask
            // unless their uri already failed, assets use AssetInfoTask with a file descriptor,
            // and other items use FileInfoTask. Every result comes back through showTrackInfo or
            // through an alert on the main thread.
            AudioItem newItem = trackInfoItem;
            if (newItem != null)
            {
                if (newItem.type.isLiveStream())
                {
                    // A uri recorded in lastBadHtml is not fetched again, and the dialog opens
                    // without stream statistics.
                    if (hasNewHtml(newItem.uri))
                    {
                        trackInfoItem = newItem;
                        MetadataTask metadataTask = new MetadataTask(new MetadataTask.ResultCallback()
                        {
                            private void showInfoDialog(String title, String message)
                            {
                                android.app.AlertDialog.Builder errorBuilder = new android.app.AlertDialog.Builder(Audio372122.this);
                                errorBuilder.setTitle(title);
                                errorBuilder.setMessage(message);
                                errorBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                                errorBuilder.show();
                            }

                            // Both outcomes go through done, and a failure passes the returned
                            // html along.
                            @Override public void onLoaded(ShoutcastInfo info) { done(info, null); }
                            @Override public void onFailed(String failedHtml, int kind) { done(null, failedHtml); }
                            // Clears the task fields immediately, then on the main thread shows
                            // the info on success. On failure, null html gives the generic error,
                            // blank html gives the notice that the track is live, and any other
                            // html gives the generic error. The last two cases record the uri in
                            // lastBadHtml.
                            public void done(final ShoutcastInfo newInfo, final String html)
                            {
                                infoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null)
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (newInfo != null)
                                                showTrackInfo(newItem, newInfo);
                                            else
                                            {
                                                removeDialog(PROGRESS_DIALOG);
                                                if (html == null)
                                                    showInfoDialog(getString(R.string.error), getString(R.string.error_getting_track_info));
                                                else if (html.trim().length() == 0)
                                                {
                                                    showInfoDialog(getString(R.string.information),
                                                            getString(R.string.current_track_is_live));
                                                    lastBadHtml = newItem.uri;
                                                }
                                                else
                                                {
                                                    showInfoDialog(getString(R.string.error),
                                                            getString(R.string.error_getting_track_info));
                                                    lastBadHtml = newItem.uri;
                                                }
                                            }
                                        }
                                    });
                            }
                        });
                        infoTask = metadataTask;
                        metadataTask.execute(newItem.uri);
                    }
                    else
                    {
                        showTrackInfo(newItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Local and asset files share one callback, which reports through the same
                    // done rules.
                    trackInfoItem = newItem;
                    InfoListener infoCallback = new InfoListener()
                    {
                        private ShoutcastInfo shoutcastInfo;

                        private void showInfoDialog(String title, String message)
                        {
                            android.app.AlertDialog.Builder errorBuilder = new android.app.AlertDialog.Builder(Audio372122.this);
                            errorBuilder.setTitle(title);
                            errorBuilder.setMessage(message);
                            errorBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            errorBuilder.show();
                        }

                        // A non-null MediaInfo goes to a new Audio372122InfoListener for this
                        // item. A null one ends in done with no html, which shows the generic
                        // error.
                        @Override public void onInfo(MediaInfo info) { if (info != null) new Audio372122InfoListener(Audio372122.this, newItem).onInfo(info); else done(null, null); }
                        public void done(final ShoutcastInfo newInfo, final String html)
                        {
                            shoutcastInfo = newInfo;
                            infoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (shoutcastInfo != null)
                                            showTrackInfo(newItem, shoutcastInfo);
                                        else
                                        {
                                            removeDialog(PROGRESS_DIALOG);
                                            if (html == null)
                                                showInfoDialog(getString(R.string.error),
                                                        getString(R.string.error_getting_track_info));
                                            else if (html.trim().length() == 0)
                                            {
                                                showInfoDialog(getString(R.string.information),
                                                        getString(R.string.current_track_is_live));
                                                lastBadHtml = newItem.uri;
                                            }
                                            else
                                            {
                                                showInfoDialog(getString(R.string.error),
                                                        getString(R.string.error_getting_track_info));
                                                lastBadHtml = newItem.uri;
                                            }
                                        }
                                    }
                                });
                        }
                    };
                    if (newItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        infoTask = assetTask;
                        try
                        {
                            // The asset path is folder/uri when the playlist has a folder: folder
                            // F and uri a.mp3 give F/a.mp3.
                            String path = newItem.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder))
                                path = folder + "/" + path;
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(descriptor);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog still appears with the
                            // title and description but no metadata.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(PROGRESS_DIALOG);
                                        showTrackInfo(newItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other items are passed to FileInfoTask by their uri.
                        FileInfoTask fileTask = new FileInfoTask(infoCallback);
                        infoTask = fileTask;
                        fileTask.execute(newItem.uri);
                    }
                }
            }
            else
            {
                // With no item to fetch, for example after recreation once a fetch had ended, the
                // progress dialog is removed on the next main-loop turn rather than while it is
                // being prepared.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist track's cache entry with the files on disk and
     * with the service's current track. It returns Boolean true when any entry changed, so
     * onPostExecute redraws the rows, and it stops early when cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio372122 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.cacheService != null))
            {
                // The global cache switches are read once per pass.
                boolean saveCacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // With this list in the service, tracks are compared against the service's
                    // current item; with another list they are compared against AudioItem.empty().
                    boolean playlistPlaying = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                        if (isCancelled())
                            break;
                        else
                        {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.uri;
                                boolean isCurrentItem = item.isSameTrack(currentItem);
                                if (activity.cacheService.isCached(uri))
                                {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    // A saved entry stays saved only when caching is enabled and
                                    // its file still exists; otherwise it is marked unsaved.
                                    if (cacheItem.saved)
                                    {
                                        boolean remove = true;
                                        if (saveCacheEnabled)
                                        {
                                            if (activity.cacheService != null)
                                            {
                                                if ((cacheItem.fileName != null) &&
                                                        (cacheItem.fileName.length() > 0))
                                                {
                                                    String cachePath = activity.cacheService.getCachedPath(cacheItem.fileName);
                                                    File file = new File(cachePath);
                                                    boolean exists = file.exists();
                                                    if (exists)
                                                        remove = false;
                                                }
                                            }
                                        }
                                        if (remove)
                                        {
                                            activity.cacheService.setItemSaved(uri, false);
                                            result = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // A DOWNLOADED entry becomes saved when caching is enabled
                                        // and its file exists, and is reset to NONE otherwise;
                                        // either way the rows need redrawing.
                                        boolean keep = false;
                                        if (saveCacheEnabled)
                                        {
                                            if (activity.cacheService != null)
                                            {
                                                if ((cacheItem.fileName != null) &&
                                                        (cacheItem.fileName.length() > 0))
                                                {
                                                    String cachedPath = activity.cacheService.getCachedPath(cacheItem.fileName);
                                                    File file = new File(cachedPath);
                                                    boolean exists = file.exists();
                                                    if (exists)
                                                        keep = true;
                                                }
                                            }
                                        }
                                        if (keep)
                                            activity.cacheService.setItemSaved(uri, true);
                                        else
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        result = true;
                                    }
                                    // Queued entries are queued again when auto-download is on,
                                    // for downloadable tracks that are not live streams. Entries
                                    // marked PLAYING or STREAMING are set to STOPPED unless they
                                    // are the current track of this list.
                                    CacheItem.CacheState status = cacheItem.state;
                                    if (queueEnabled &&
                                            (status == CacheItem.CacheState.QUEUED))
                                    {
                                        if (item.isDownloadable())
                                        {
                                            if (!item.type.isLiveStream())
                                                activity.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                    else if ((status == CacheItem.CacheState.PLAYING) ||
                                            (status == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!playlistPlaying || !isCurrentItem)
                                        {
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                                // The current track is then marked STREAMING or PLAYING while the
                                // service plays, or PAUSED while it is paused; a stopped service
                                // leaves the entry as it is.
                                if (playlistPlaying)
                                {
                                    if (isCurrentItem)
                                    {
                                        if (activity.audioService.isPlaying())
                                        {
                                            if (activity.audioService.isStreaming())
                                                activity.cacheService.setItemStatus(uri,
                                                        CacheItem.CacheState.STREAMING);
                                            else
                                                activity.cacheService.setItemStatus(uri,
                                                        CacheItem.CacheState.PLAYING);
                                            result = true;
                                        }
                                        else if (activity.audioService.isPaused())
                                        {
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.PAUSED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                }
                else
                {
                    // Without a service, only the saved and DOWNLOADED rules apply, and play
                    // states are not touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                        if (isCancelled())
                            break;
                        else
                        {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.uri;
                                if (activity.cacheService.isCached(uri))
                                {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    if (cacheItem.saved)
                                    {
                                        boolean remove = true;
                                        if (saveCacheEnabled)
                                        {
                                            if (activity.cacheService != null)
                                            {
                                                if ((cacheItem.fileName != null) &&
                                                        (cacheItem.fileName.length() > 0))
                                                {
                                                    String cachePath = activity.cacheService.getCachedPath(cacheItem.fileName);
                                                    File file = new File(cachePath);
                                                    boolean exists = file.exists();
                                                    if (exists)
                                                        remove = false;
                                                }
                                            }
                                        }
                                        if (remove)
                                        {
                                            activity.cacheService.setItemSaved(uri, false);
                                            result = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean keep = false;
                                        if (saveCacheEnabled)
                                        {
                                            if (activity.cacheService != null)
                                            {
                                                if ((cacheItem.fileName != null) &&
                                                        (cacheItem.fileName.length() > 0))
                                                {
                                                    String cachePath = activity.cacheService.getCachedPath(cacheItem.fileName);
                                                    File file = new File(cachePath);
                                                    boolean exists = file.exists();
                                                    if (exists)
                                                        keep = true;
                                                }
                                            }
                                        }
                                        if (keep)
                                            activity.cacheService.setItemSaved(uri, true);
                                        else
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        result = true;
                                    }
                                }
                            }
                        }
                }
            }
            return new Boolean(result);
        }

        /**
         * Redraws the rows when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean updateList = (Boolean)result;
            if (!isCancelled() && updateList)
                if ((activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * The running cache pass, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Binds AudioService with a START intent unless a bind is done or pending, registers the three
     * local receivers once each, and redraws the player from whatever service state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.evvelin.mobilelegendsringtone.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers exist only between onStart and onStop, so broadcasts sent while the screen is
        // stopped are not seen; refreshPlayerState on the next start catches up.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evvelin.mobilelegendsringtone.broadcast.STATE_CHANGED");
            filter.addAction("com.evvelin.mobilelegendsringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvelin.mobilelegendsringtone.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvelin.mobilelegendsringtone.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvelin.mobilelegendsringtone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evvelin.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvelin.mobilelegendsringtone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvelin.mobilelegendsringtone.Audio372122.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlayerState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds,
     * removes the receivers, drops the cached title and seek views, and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (expandable)
        {
            if (!Audio372122_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a completed connection or one still pending. bindRequested is cleared together
        // with serviceBound so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next onStart and later broadcasts look them up again; a null seekBar also
        // ends the seekUpdater loop.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On returning to a stopped screen with an expandable list, the list is expanded again after
     * EXPANDED or reloaded with a one-day limit after SAVED; any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (expandable)
        {
            AdHelper.refreshAds();
            PlaylistStatus playlistStatus = Audio372122_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Builds a row's context menu. An invalid index or no playlist gives no entries. Each entry
     * uses its ITEM_* group and the index as its item id, and the ringtone entry also requires a
     * phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed)
        {
            if (hasTelephony())
                menu.add(ITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
            menu.add(ITEM_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(ITEM_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Inflates the options menu. The refresh item is kept only when needRefresh is set, and a
     * spinner requested before the menu existed is shown now through progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                updateRefreshItem();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(menuInflater, menu, false);

        return (result);
    }

    /**
     * Handles the options menu. Entries that leave performed false are passed to the superclass,
     * and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean performed;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        performed = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                performed = true;
                break;
            // Share text prefers the service: its now-playing text, unless empty or no_track, plus
            // the current uri when it is shareable. Without a current service track it describes
            // the playlist's current item, and with nothing at all it names the app.
            case R.id.share:
                String itemDescription, title;
                itemDescription = "";
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        itemDescription = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        if (itemDescription.length() > 0)
                            itemDescription += " ";
                        itemDescription += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    itemDescription = describeItem(playlist.getCurrentItem());
                }
                if (itemDescription.length() == 0)
                    itemDescription = getString(R.string.listening_to, ColorResolver.getAppTitle(this, accentTheme));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                startActivity(intent);
                performed = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    performed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    performed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    performed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                performed = true;
                break;
            // Saves the scroll position before expanding, so refreshAdapter returns to the same
            // row afterwards.
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                performed = true;
                break;
        }

        if (!performed)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Saves the info dialog and status state that onCreate restores under the same keys. The
     * dialog scroll offset is captured and written only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null))
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // The refresh spinner, the refresh action and the expandable flag are kept so the menu and
        // the reload behave the same after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

}

/*
 * Drives one MediaPlayer through a playlist. Commands arrive as intents in onStartCommand, and a
 * play request passes through play and playTrack to an asynchronous prepare. onPrepared,
 * onCompletion and onError then move the state on. Each state change is copied into the playlist,
 * broadcast locally and shown in the foreground notification. Lists owned by other managers reach
 * the service through the static onPlaylistLoaded and onPlaylistExpanded, which post to the main
 * thread and act on the static instance. Positions of tracks left before their end are kept by
 * uri, so a later play can resume them when restorePosition is on.
 */
package com.evvelin.mobilelegendsringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the items of a playlist with the platform's MediaPlayer. Screens bind to it for its state
 * and send it commands with startService; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.evvelin.mobilelegendsringtone.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Bound to the main looper, so the static callbacks below run on the thread where the
     * lifecycle callbacks run, whatever thread calls them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running instance; read and written on the main thread only. */
    private static AudioService instance;

    /** The player type of the last command; 0 is the only one the screens send. */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlayState state = PlayState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release or completion. Every use of the player's
     * duration, position, start, pause and seek checks it first.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private String nowPlayingText;
    private boolean restorePosition;
    /** Play positions of the tracks left before their end, by uri. */
    private final Map<String, Integer> positions = new HashMap<String, Integer>();
    /** A play request waiting for its playlist to be loaded; null for none. */
    private String pendingPlaylistId;
    /**
     * Index to play once the pending list arrives; -1 plays that list's current track.
     */
    private int pendingTrack;

    /**
     * A manager has read a fresh copy of a list. The service takes it when a play request waits
     * for that list; a list that is playing is left alone.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if ((service != null) && (loaded != null) && loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
                {
                    // The pending id is cleared first, so a second load of the same list does not
                    // restart play.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrack);
                }
            }
        });
    }

    /**
     * A manager has expanded the list with expanded's id. A service that holds that list takes the
     * expanded one, on the track it is playing where the new list has it.
     */
    static void onPlaylistExpanded(final Playlist expanded)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if ((service != null) && (expanded != null) && expanded.isSameList(service.playlist))
                {
                    // The playing track's uri is looked up in the new list, or -1 is used when no
                    // item is current.
                    int track = (service.currentItem != null) ? expanded.indexOfUri(service.currentItem.uri) : -1;
                    // When the uri is found, the expanded list moves to it; otherwise the list
                    // keeps its own current index. Playback is not restarted either way.
                    if (expanded.isValidIndex(track))
                        expanded.setCurrentIndex(track);
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Cleared only if it still points to this object, so a newer instance created meanwhile is
        // not dropped.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients receive this service wrapped in a LocalBinder and call its public methods
        // directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        // The extra defaults to the current value, so a command without it keeps the last player
        // type.
        if (intent != null)
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action))
            onPlayRequest(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if ((ACTION_NEXT.equals(action) || ACTION_PREV.equals(action)) && (playlist != null))
        {
            // Next and previous do nothing without a playlist. playTrack, not play, follows the
            // move, so the track at the new index always restarts, even when it is the one already
            // playing.
            if (ACTION_NEXT.equals(action))
                playlist.next(Playlist.TrackAdvance.MANUAL);
            else
                playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // resend anything.
        return START_NOT_STICKY;
    }

    private void onPlayRequest(Intent intent)
    {
        int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request that names a list other than the one held must wait for that list, while a
        // request without a list id plays on the current list.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
        {
            // The list is not here: its manager loads it, and onPlaylistLoaded plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null)
            {
                // The pending request is stored before send, so a later onPlaylistLoaded finds it.
                // A canceled intent clears it again, and a request without a load intent is
                // dropped.
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(track);
    }

    /**
     * Plays track, or the current track for -1. The track already playing goes on, and a paused
     * one resumes.
     */
    private void play(int track)
    {
        if (playlist == null)
            return;
        // Example: with current index 4, -1 plays track 4; with a current index of -1, it plays
        // track 0.
        if (track == -1)
            track = Math.max(playlist.getCurrentIndex(), 0);
        // A stopped service always starts the track fresh. Otherwise, when the requested track is
        // the one already loaded, only the index moves: a Preparing track keeps preparing, a
        // Playing one goes on and a Paused one resumes.
        if ((state != PlayState.Stopped) && AudioItem.areSameTrack(currentItem, playlist.getItem(track)))
        {
            playlist.setCurrentIndex(track);
            if ((state == PlayState.Paused) && prepared)
            {
                player.start();
                setState(PlayState.Playing);
            }
            return;
        }
        playTrack(track);
    }

    private void playTrack(int track)
    {
        AudioItem item = (playlist != null) ? playlist.getItem(track) : null;
        // An index with no item stops the service, and stop also calls stopSelf.
        if (item == null)
        {
            stop();
            return;
        }
        // Releasing the old player first saves the outgoing track's position, keyed by the old
        // currentItem, before currentItem is replaced.
        releasePlayer();
        playlist.setCurrentIndex(track);
        currentItem = item;
        // An empty or missing title falls back to the uri, both in the notification and in the
        // error text.
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlayState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            if (item.isAsset())
            {
                // Asset uris are relative to the playlist folder. Example: folder "tracks" and uri
                // "intro.mp3" open the asset "tracks/intro.mp3", and with no folder the uri is
                // used as is.
                String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer holds what it needs once setDataSource returns, so the descriptor is
                // closed right away.
                descriptor.close();
            }
            else
                player.setDataSource(item.uri);
            // Prepares off the main thread; onPrepared or onError follows.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        Integer position = positions.get(currentItem.uri);
        // The saved position applies only when restorePosition is on; otherwise the track starts
        // at 0.
        if (restorePosition && (position != null))
            mediaPlayer.seekTo(position);
        mediaPlayer.start();
        setState(PlayState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // A finished track forgets its position, so it starts from 0 next time. Clearing prepared
        // stops releasePlayer, which runs in playTrack or stop, from saving the end position
        // again.
        positions.remove(currentItem.uri);
        prepared = false;
        // The playlist picks the next index by its own rules. An invalid index means the list has
        // ended, and the service stops.
        playlist.next(Playlist.TrackAdvance.AUTOMATIC);
        if (playlist.isValidIndex(playlist.getCurrentIndex()))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the list.
        return true;
    }

    /**
     * Unlike stop, a failure leaves the service running and does not advance the playlist.
     */
    private void fail()
    {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, nowPlayingText)));
        releasePlayer();
        setState(PlayState.Stopped);
    }

    private void pause()
    {
        // Applies only to a prepared, playing track; while Preparing or in any other state the
        // command is ignored.
        if ((state == PlayState.Playing) && prepared)
        {
            player.pause();
            setState(PlayState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        // setState runs only on a real change, so listeners get no repeated Stopped broadcast.
        if (state != PlayState.Stopped)
            setState(PlayState.Stopped);
        // stopSelf ends the started service, but while screens are bound it stays alive until they
        // unbind.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            // Only a prepared player has a position worth keeping.
            if (prepared)
                positions.put(currentItem.uri, player.getCurrentPosition());
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.state = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Playing keeps the service in the foreground with an ongoing notification, and Stopped
        // removes the notification. Preparing and Paused leave the foreground but keep a
        // dismissable notification, which notify updates.
        if (newState == PlayState.Stopped)
            stopForeground(true);
        else if (newState == PlayState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
        {
            stopForeground(false);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Shows the track; a tap reopens the screen that owns the playlist.
     */
    private Notification buildNotification()
    {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and creation is skipped once the channel is registered.
        if ((Build.VERSION.SDK_INT >= 26) && (manager.getNotificationChannel(CHANNEL_ID) == null))
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon((state == PlayState.Playing) ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setOngoing(state == PlayState.Playing);
        if ((playlist != null) && (playlist.id != null))
        {
            // The playlist id is used as the class name of the activity to reopen, and SINGLE_TOP
            // reuses that activity when it is already on top.
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Takes this list object, which the next play command plays from.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        // A different list loses its playing state when it is replaced, while the same object or
        // the same list keeps it. The new list then takes the service's current state.
        if ((playlist != null) && (playlist != newPlaylist) && !playlist.isSameList(newPlaylist))
            playlist.state = PlayState.Stopped;
        playlist = newPlaylist;
        if (playlist != null)
            playlist.state = state;
    }

    /**
     * Whether the next track starts where it was left rather than at 0.
     */
    public void setRestorePosition(boolean restore)
    {
        restorePosition = restore;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Stored on the service as well, so the mode holds while no playlist is set.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A track is prepared, so its duration and position are known.
     */
    public boolean hasCurrentTrack()
    {
        return prepared;
    }

    /**
     * Duration and position both read -1 until a track is prepared.
     */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public boolean isPlaying()
    {
        return state == PlayState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayState.Stopped;
    }

    /**
     * The current track comes from the network.
     */
    public boolean isStreaming()
    {
        // Both remote files and live streams count, and a stopped service never counts as
        // streaming.
        return (currentItem != null) && (state != PlayState.Stopped)
                && ((currentItem.type == AudioItem.Type.LINK) || currentItem.type.isLiveStream());
    }

    public void seekTo(int position)
    {
        // Seeks are ignored for live streams and before preparation. Each accepted seek is
        // broadcast with its position.
        if (prepared && !currentItem.type.isLiveStream())
        {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public PlayState getPlayState()
    {
        return state;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getPlayAction()
    {
        // These getters let bound clients build command intents without the constants.
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }
}

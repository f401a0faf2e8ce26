/*
 * Tests AudioService's commands against three bundled tracks played by Robolectric's
 * ShadowMediaPlayer. Every source there reports a 1000 ms duration, so advancing main-looper time
 * drives playback position and track completion. A local-broadcast receiver records state,
 * now-playing and error broadcasts as "ACTION:extra". setUp binds the service the way a screen
 * does, keeps the instance the binder refers to, and gives it the playlist. Each command goes
 * through onStartCommand with a rising start id and then idles the looper so its broadcasts arrive
 * before the assertions.
 */
package com.evvelin.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    static final String FOLDER = "Audio372122/playlist_839988_633959_372122";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;
    private int startId;

    /** A section's list as a screen builds it, over three bundled tracks (one second each). */
    static Playlist threeTracks(String... types)
    {
        // ownerClassName is the screen the playback notification reopens, as the first test
        // checks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.folderPath = FOLDER;
        builder.ownerClassName = "com.evvelin.mobilelegendsringtone.Audio372122";
        return builder.addTracks(new String[] {"classic_ring.ogg", "digital_ring.ogg", "soft_ring.ogg"},
                new String[] {"Classic Ring", "Digital Ring", "Soft Ring"}, new String[] {"a", "b", "c"},
                (types.length > 0) ? types : new String[] {"asset", "asset", "asset"}).build();
    }

    @Before
    public void setUp()
    {
        // Each source reports a 1000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The recorded extra is the state if present, else the error message, else the
                // now-playing text.
                String extra = intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
                        : intent.hasExtra(AudioService.EXTRA_ERROR_MESSAGE) ? intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)
                        : intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Everything up to the last dot is dropped, so an action ending in STATE_CHANGED
                // with state Playing is recorded as "STATE_CHANGED:Playing".
                events.add(intent.getAction().replaceAll(".*\\.", "") + ":" + extra);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Bound as a screen binds it, then handed the screen's list.
        LocalBinder binder = (LocalBinder)service.onBind(new Intent("com.evvelin.mobilelegendsringtone.audio.action.START"));
        service = (AudioService)binder.serviceRef.get();
        playlist = threeTracks();
        service.setPlaylist(playlist);
        service.playerType = 0;
        service.setRestorePosition(false);
    }

    private void command(String action, int track)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 means no TRACK_INDEX extra at all, which leaves -1 free to be sent as an index.
        if (track != -2)
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TRACK_INDEX", track);
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(int millis)
    {
        // Moves the looper clock forward; the shadow player ties position and completion to that
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesAndStopsATrack()
    {
        command(service.getPlayAction(), 0);
        assertEquals("[NOW_PLAYING_TEXT_CHANGED:Classic Ring, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", events.toString());
        assertEquals("Classic Ring", service.getNowPlayingText());
        assertTrue(service.hasCurrentTrack());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlayState.Playing, playlist.state);
        assertTrue(playlist.isCurrentIndex(0));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.evvelin.mobilelegendsringtone.Audio372122", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        playFor(400);
        command(service.getPauseAction(), -2);
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        int position = service.getCurrentPosition();
        playFor(300);
        assertEquals(position, service.getCurrentPosition());

        // The Play button sends the current index: the paused track goes on from where it was.
        events.clear();
        command(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("[STATE_CHANGED:Playing]", events.toString());
        // Resumes within 100 ms of the paused position instead of starting over.
        assertTrue(service.getCurrentPosition() >= position && service.getCurrentPosition() < position + 100);

        command(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        // Position reads -1 once stopped.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlayState.Stopped, playlist.state);
    }

    @Test
    public void nextAndPreviousChangeTheTrack()
    {
        command(service.getPlayAction(), 1);
        // From index 1, next gives 2, and two steps back give 0.
        command(service.getNextAction(), -2);
        assertEquals("Soft Ring", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        command(service.getPrevAction(), -2);
        command(service.getPrevAction(), -2);
        assertEquals("Classic Ring", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void completionFollowsTheRepeatMode()
    {
        command(service.getPlayAction(), 1);
        // 1100 ms runs past the 1000 ms track, so it completes and play moves on from index 1 to
        // Soft Ring.
        playFor(1100);
        assertEquals("Soft Ring", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playFor(1100);
        assertEquals("Soft Ring", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(1100);
        // ALL_TRACKS wraps from the last track, Soft Ring, back to the first.
        assertEquals("Classic Ring", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // 3300 ms lets all three one-second tracks finish from Classic Ring, after which playback
        // stops and the current index becomes -1.
        playFor(3300);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aMissingAssetGivesAnErrorBroadcast()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("missing", null);
        builder.folderPath = FOLDER;
        // One asset that does not exist, with no descriptions.
        Playlist broken = builder.addTracks(new String[] {"gone.ogg"}, new String[] {"Gone"}, null, new String[] {"asset"}).build();
        service.setPlaylist(broken);
        command(service.getPlayAction(), 0);
        // The error is the second-to-last broadcast and names the track's title.
        assertEquals("ERROR:" + app.getString(R.string.error_playing_track, "Gone"), events.get(events.size() - 2));
        assertTrue(service.isStopped());
        // The failing playlist stays set on the service after the stop.
        assertSame(broken, service.getPlaylist());
    }
}

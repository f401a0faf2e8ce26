/*
 * Parameterized Robolectric tests that run the same checks against each section screen class. Each
 * test opens the screen through a fresh AndroidHost, then drives it through row taps, control
 * buttons, menus, dialogs and permission results. The constructor resolves the screen class from
 * its name. The @Before step opens it and loads that section's track title and description arrays,
 * which most assertions compare against. After each user action the tests call
 * host.runStartedServices() and advance the main looper with later(), so the views and the
 * playback state on host.audioService can be checked together. Helper methods build the options
 * and context menus the way the framework does and pick items by their shown title.
 */
package com.evvelin.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of each section's screen, opened from the launcher as a user opens it. Each section
 * runs its own copy of the screen code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionScreenTest
{
    /**
     * Each row holds the launcher entry index, the simple name of the section's activity class,
     * and the order in which that section's shared text lists album, artist and year. The name
     * also becomes the test name through {1}.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Object[][] sections()
    {
        return new Object[][] {
                {0, "Audio372122", "Album, Artist, 2026"},
                {1, "Audio372125", "Artist, Album, 2026"},
                {2, "Audio372127", "Artist, Album, 2026"},
                {3, "Audio372128", "Album, 2026, Artist"}};
    }

    /**
     * Launcher position of the section, handed to host.open.
     */
    private final int entry;
    /**
     * Resolved once per parameter row; the rest of the tests never change it.
     */
    private final Class<? extends AndromoActivity> type;
    /** How the section's shared text lists album "Album", artist "Artist" and year 2026. */
    private final String details;
    /**
     * Created anew before every test in openFromTheLauncher.
     */
    private AndroidHost host;
    /**
     * Lifecycle handle for the opened screen, used to pause, stop, destroy or recreate it.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    /**
     * Indexed like the list rows and the playlist items, so titles[1] belongs to row 1.
     */
    private String[] titles;
    private String[] descriptions;

    /**
     * A name that does not resolve to a class in this package fails the whole parameter row with
     * ClassNotFoundException.
     */
    public SectionScreenTest(int entry, String name, String details) throws ClassNotFoundException
    {
        this.entry = entry;
        // asSubclass throws ClassCastException if the named class does not extend AndromoActivity.
        this.type = Class.forName("com.evvelin.mobilelegendsringtone." + name).asSubclass(AndromoActivity.class);
        this.details = details;
    }

    @Before
    public void openFromTheLauncher()
    {
        // Every media source reports a duration of 3000 ms. That is why the playback test expects
        // a seek bar maximum of 3000 and a total time of 0:03. It is set before the screen opens
        // so the first track loaded already sees it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new AndroidHost();
        controller = host.open(entry, type);
        screen = controller.get();
        String section = type.getSimpleName();
        // Array names are built from the section's class name plus a suffix, for example
        // Audio372122_track_titles. getIdentifier returns 0 for an unknown name, and
        // getStringArray(0) throws Resources.NotFoundException.
        titles = screen.getResources().getStringArray(screen.getResources().getIdentifier(section + "_track_titles", "array", screen.getPackageName()));
        descriptions = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(section + "_track_descriptions", "array", screen.getPackageName()));
    }

    /** The user's answer on the system's "modify system settings" page. */
    private void canWriteSettings(boolean allowed)
    {
        // Writes the WRITE_SETTINGS app-op for this process's uid and package: MODE_ALLOWED when
        // the user agreed, MODE_ERRORED when they refused.
        shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private TextView text(int id)
    {
        return (TextView)screen.findViewById(id);
    }

    private View row(int position)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this throws for a row off screen. The tests only use positions 0 to 2.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        // Runs the services the click started, so that commands reach host.audioService before the
        // test asserts on it.
        host.runStartedServices();
    }

    private void later(int millis)
    {
        // Moves the main looper clock forward by millis and runs everything that came due. This is
        // what drives the periodic seek bar updates and the blinking time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The options menu as the action bar builds and prepares it. */
    private Menu optionsMenu()
    {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // Prepare runs after create, as the action bar does. The shuffle test calls
        // onPrepareOptionsMenu again on the same menu to refresh the checked sub-items.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private Menu contextMenu(int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Goes through the row's own context menu creation, so the items are exactly those the
        // screen adds for that row.
        row(position).createContextMenu(menu);
        return menu;
    }

    private void choose(Menu menu, int title)
    {
        // Matches on the shown title rather than the id, then hands the item straight to
        // onContextItemSelected. Throws AssertionError when no item has that title.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title)))
            {
                screen.onContextItemSelected(menu.getItem(i));
                host.runStartedServices();
                return;
            }
        throw new AssertionError("no " + screen.getString(title));
    }

    @Test
    public void theListShowsEachTracksTitleAndDescription()
    {
        // Every section lists three tracks. Row 1 is checked against titles[1] and
        // descriptions[1]. Before anything plays, the track title shows the no_track string.
        assertEquals(3, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView)row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(descriptions[1], ((TextView)row(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title).getText().toString());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsBarDrivesIt()
    {
        // Tapping the row only starts a service; the services run on the next line so that
        // playback actually begins.
        row(0).performClick();
        host.runStartedServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles[0], text(R.id.track_title).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // 3000 comes from the media info provider set in @Before, and 3000 ms shows as 0:03.
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total).getText().toString());
        // After 1000 ms of looper time the seek bar has moved at least 1000 and the current time
        // reads 0:01.
        later(1000);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current).getText().toString());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The time blinks while paused.
        later(10);
        // Visibility is taken 10 ms after pausing and again 500 ms later. The two readings must
        // differ.
        int first = text(R.id.time_current).getVisibility();
        later(500);
        assertNotEquals(first, text(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, text(R.id.time_current).getVisibility());
        // next from track 0 goes to track 1. Two prev steps then go to 0 and wrap round to 2, the
        // last of the three.
        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title).getText().toString());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(titles[2], text(R.id.track_title).getText().toString());

        // Stop is reached through the options menu item rather than a button. Afterwards the pause
        // button is gone.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(host.audioService.isStopped());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreShownToldAndKept()
    {
        ImageButton shuffle = (ImageButton)screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton)screen.findViewById(R.id.indicator_repeat);
        // The colour filter object stands for the indicator's look. It is compared by equals
        // before and after a change.
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        // Starting from off, repeat cycles through the current song, all songs, and back to off.
        // After the full cycle the filter equals the starting one.
        String[] toasts = {screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
                screen.getString(R.string.repeat_is_off)};
        Object repeatOff = repeat.getColorFilter();
        for (String toast : toasts)
        {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(repeatOff, repeat.getColorFilter());
        // A fourth click leaves repeat on the current song. That is the state the reopened
        // screen's menu is expected to check.
        click(R.id.indicator_repeat);

        // Kept when the screen opens again; the menu checks the same entries.
        controller.pause().stop().destroy();
        // The first screen is destroyed and a new one is opened through the host. Only the kept
        // modes can carry over.
        screen = host.open(entry, type).get();
        shuffle = (ImageButton)screen.findViewById(R.id.indicator_shuffle);
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        Menu menu = optionsMenu();
        // Both the indicator and the menu must reflect the kept modes: shuffle on and repeat
        // single.
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The checks only change after prepare runs again on the same menu object.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(shuffleOff, shuffle.getColorFilter());
        // Choosing repeat_mode_all in the menu reaches the service as ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void theOptionsMenuSharesStopsAndFindsTheCurrentTrack()
    {
        // These screens have no refresh item, so findItem returns null.
        assertNull(optionsMenu().findItem(R.id.refresh));
        row(2).performClick();
        host.runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text for this track has no bracketed details after the title.
        assertEquals("Listening to " + titles[2], share.getStringExtra(Intent.EXTRA_TEXT));
        // Even after row 2 was tapped, goto_current_track answers with the no_current_track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContextMenuShowsTrackInfoReadFromTheFileAndShares() throws InterruptedException
    {
        Menu menu = contextMenu(0);
        // Five items in this fixed order. choose() finds items by these titles.
        String[] expected = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        assertEquals(expected.length, menu.size());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], menu.getItem(i).getTitle().toString());

        // The host's retriever reads the tags the bundled file carries.
        DataSource.setFileDescriptorTransform((fd, offset) -> "first track");
        DataSource asset = DataSource.toDataSource("first track");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[0]);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringtones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, screen.getTitle().toString());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "2026");
        choose(menu, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // The tags are read on a background thread.
        for (int i = 0; (i < 500) && !(info instanceof AlertDialog); i++)
        {
            Thread.sleep(10);
            later(10);
            info = ShadowDialog.getLatestDialog();
        }
        assertTrue(info.isShowing());
        assertEquals(titles[0], ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ringtones", ((TextView)info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(screen.getTitle().toString(), ((TextView)info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView)info.findViewById(R.id.year_text)).getText().toString());
        // The description comes from the section's descriptions array, not from the file's tags.
        assertEquals(descriptions[0], ((TextView)info.findViewById(R.id.description_text)).getText().toString());
        // The shoutcast heading stays hidden for a bundled track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        choose(contextMenu(1), R.string.audio_context_menu_share);
        assertEquals("Listening to " + titles[1], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedTextNamesAlbumArtistAndYearThenTheLink()
    {
        // Takes the screen's private playlist so the test can set the item's tags directly.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        AudioItem item = playlist.getItem(0);
        // Each case holds album, artist, year and the expected text. With all three tags present,
        // their order follows the details parameter. With only one present, just that value sits
        // in the brackets: artist alone gives " (Artist)".
        String[][] cases = {{"Album", "Artist", "2026", "Listening to " + titles[0] + " (" + details + ")"},
                {null, "Artist", null, "Listening to " + titles[0] + " (Artist)"}, {null, null, "2026", "Listening to " + titles[0] + " (2026)"}};
        for (String[] expected : cases)
        {
            item.album = expected[0];
            item.artist = expected[1];
            item.year = expected[2];
            choose(contextMenu(0), R.string.audio_context_menu_share);
            assertEquals(expected[3], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
        // The year is still left over from the last case, so the brackets hold only the year. A
        // LINK item then appends its uri after a space.
        item.type = AudioItem.Type.LINK;
        item.uri = "https://example.org/ring.ogg";
        choose(contextMenu(0), R.string.audio_context_menu_share);
        assertEquals("Listening to " + titles[0] + " (2026) https://example.org/ring.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSoundIsSetAfterThePermissionSteps()
    {
        // Storage is mounted, but the settings write is refused and the storage permission denied,
        // so both permission steps have to happen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(contextMenu(2), R.string.audio_context_menu_notification_sound);
        // First the system settings screen, after the user agrees.
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.evvelin.mobilelegendsringtone", settings.getDataString());
        // The grant is in place before the result arrives, so the screen sees it allowed when it
        // carries on.
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED; the -1 further down is PERMISSION_DENIED.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.runStartedServices();
        assertEquals(titles[2] + " is now your notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // A refusal sets nothing.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(contextMenu(0), R.string.audio_context_menu_alarm_sound);
        // Denied, so no alarm default is written and the lookup stays null.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        host.runStartedServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void harmlessMistakesOnlyGiveTheirToast()
    {
        // Settings write and storage permission are both allowed, so only the unmounted storage
        // can stop the ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(contextMenu(0), R.string.audio_context_menu_ringtone);
        assertEquals("No storage to save the ringtone", ShadowToast.getTextOfLatestToast());
        // No service was started, so runStartedServices hands back an empty collection.
        assertTrue(host.runStartedServices().isEmpty());

        Menu menu = contextMenu(1);
        MenuItem share = menu.getItem(menu.size() - 1);
        // A Share item with the row menu's group id but item id 7, built outside the row's context
        // menu. The screen cannot find the selected item, shows a toast and starts nothing.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(share.getGroupId(), 7, 0, "Share"));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // With the playlist field cleared, next only shows error_no_playlist and the service stays
        // stopped.
        ReflectionHelpers.setField(screen, "playlist", null);
        click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndARotationDoesNotPlayItAgain()
    {
        controller.pause().stop().destroy();
        // The AutoPlayTrack extra picks track 1 when the screen is built.
        controller = org.robolectric.Robolectric.buildActivity(type, new Intent(host.app, type).putExtra("AutoPlayTrack", 1)).setup();
        host.runStartedServices();
        screen = controller.get();
        assertEquals(titles[1], text(R.id.track_title).getText().toString());
        // Next moves to track 2 and 1500 ms pass before the recreate. The title stays on track 2
        // and the position is still at least 1500, so the extra did not start track 1 again.
        click(R.id.next);
        later(1500);
        controller.recreate();
        host.runStartedServices();
        screen = controller.get();
        assertEquals(titles[2], text(R.id.track_title).getText().toString());
        assertTrue(host.audioService.getCurrentPosition() >= 1500);
    }

    @Test
    public void aReopenedScreenIsInStepWithThePlayingService()
    {
        row(1).performClick();
        host.runStartedServices();
        controller.pause().stop().destroy();
        // Takes the intent saved in the content PendingIntent of the service's last foreground
        // notification, as a tap on that notification would send it.
        Intent fromNotification = shadowOf(shadowOf(host.audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
        ActivityController<? extends AndromoActivity> reopened = org.robolectric.Robolectric.buildActivity(type, fromNotification).setup();
        host.runStartedServices();
        screen = reopened.get();
        assertEquals(titles[1], text(R.id.track_title).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The seek bar is enabled because the reopened screen caught up with a playing track.
        assertTrue(((SeekBar)screen.findViewById(R.id.seekbar)).isEnabled());
        assertTrue(host.audioService.isPlaying());
    }
}

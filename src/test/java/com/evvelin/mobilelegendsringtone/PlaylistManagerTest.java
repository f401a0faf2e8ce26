/*
 * Tests the per-section playlist manager services by calling onHandleIntent directly with EXPAND,
 * LOAD, SAVE and CANCEL intents and recording what the managers report. Results arrive in two
 * ways. Local broadcasts are captured into events as the last segment of the action plus any
 * STATUS extra. Status strings written to section 372122's shared preferences are captured into
 * statuses. A local HTTP server supplies remote m3u lists for the expansion tests, and it can drip
 * them out slowly so a cancel lands mid-download. Each manager class sets and reads its current
 * playlist through static methods, so every test seeds that playlist before expanding and clears
 * it before loading.
 */
package com.evvelin.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Every action name is built from this package prefix. X is the prefix of every extra key the
     * managers read or write, including STATUS.
     */
    private static final String P = "com.evvelin.mobilelegendsringtone.";
    private static final String X = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio372122_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one entry per broadcast, such as PLAYLIST_NOT_LOADED:STALE. Tests compare the whole
     * list as a string, so both order and count matter.
     */
    private final List<String> events = new ArrayList<String>();
    private final List<String> statuses = new ArrayList<String>();
    private HttpServer server;
    /**
     * Counted down on the first request for the served list, which lets the cancel test wait until
     * the download has begun. It has a count of one, so later requests change nothing.
     */
    private final CountDownLatch requested = new CountDownLatch(1);

    @Before
    public void listen()
    {
        // Receivers are registered for all four sections, so a broadcast sent under the wrong
        // section still shows up in events.
        for (String section : new String[] {"372122", "372125", "372127", "372128"})
        {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(P + "Audio" + section + ".PlaylistManager.broadcast." + action);
            // A filter rejects an intent carrying a category the filter lacks, so DEFAULT is added
            // to let broadcasts sent with that category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String status = intent.getStringExtra(X + "STATUS");
                    // The pattern strips everything up to the last dot. For example, an action
                    // ending in .broadcast.ERROR with STATUS ERROR_SAVING becomes
                    // ERROR:ERROR_SAVING.
                    events.add(intent.getAction().replaceAll(".*\\.", "") + ((status != null) ? ":" + status : ""));
                }
            }, filter);
        }
        // Only section 372122's preferences are watched, so statuses stays empty when other
        // sections run.
        app.getSharedPreferences(P + "Audio372122.PlaylistManager", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(statusListener);
    }

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly. It records the
     * new string value of whichever key changed, in the order the changes happen.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener = (prefs, key) -> statuses.add(prefs.getString(key, null));

    @After
    public void stopServer()
    {
        // Not every test starts a server, hence the null check. stop(0) closes the server without
        // waiting for open exchanges.
        if (server != null)
            server.stop(0);
    }

    /** Serves body at /list.m3u on 127.0.0.1, one line every delay ms. */
    private String serve(String body, long delay) throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Counted before any bytes are sent, so a waiting test wakes as soon as the request
            // arrives.
            requested.countDown();
            // A length of 0 selects chunked transfer of unknown length, which allows lines to be
            // streamed with pauses between them.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                for (String line : body.split("\n"))
                {
                    out.write((line + "\n").getBytes("UTF-8"));
                    // Each line is flushed before the sleep, so the client receives it at that
                    // moment rather than all at once at the end.
                    out.flush();
                    Thread.sleep(delay);
                }
            }
            catch (Exception e)
            {
                // the client went away
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
    }

    private static <T extends IntentService> T manager(Class<T> type)
    {
        // create() runs onCreate, which gives a service ready for onHandleIntent without going
        // through a start command or the service's own worker thread.
        return Robolectric.buildIntentService(type).create().get();
    }

    private void handle(IntentService manager, Intent intent)
    {
        // onHandleIntent is protected, so it is called reflectively, and the job runs
        // synchronously on the test thread.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // Idling the main looper delivers the queued local broadcasts before any assertion reads
        // events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The seed a screen parks before EXPAND. */
    private static Playlist seed(String section)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The folder and owner class name given here are the values the expanded and loaded
        // playlists are checked against later.
        builder.folderPath = "Audio" + section + "/playlist_839988_633959_" + section;
        builder.ownerClassName = P + "Audio" + section;
        return builder.build();
    }

    private static Intent expand(String section, String file)
    {
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        Intent intent = new Intent(P + "Audio" + section + ".PlaylistManager.action.EXPAND");
        // Array ids are looked up by name at run time, so one helper serves every section. A
        // missing array yields id 0.
        intent.putExtra(X + "FILES_RES_ID", res.getIdentifier("Audio" + section + "_track_files", "array", app.getPackageName()));
        intent.putExtra(X + "TITLES_RES_ID", res.getIdentifier("Audio" + section + "_track_titles", "array", app.getPackageName()));
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", res.getIdentifier("Audio" + section + "_track_descriptions", "array", app.getPackageName()));
        intent.putExtra(X + "TRACK_TYPES_RES_ID", res.getIdentifier("Audio" + section + "_track_types", "array", app.getPackageName()));
        intent.putExtra(X + "FILENAME", file);
        // Makes the manager save straight after expanding, which produces the PLAYLIST_SAVED event
        // and the file on disk.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Intent load(String section, String file, long maxAge)
    {
        // In the load test, an age of 0 loads a file saved moments earlier, while 1 reports STALE
        // after a 5 ms sleep. So 0 works as no age limit.
        return new Intent(P + "Audio" + section + ".PlaylistManager.action.LOAD").putExtra(X + "FILENAME", file)
                .putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private void expandAndSave()
    {
        // EXPAND works on the playlist already set as current, so the seed must be set before the
        // job runs.
        Audio372122_PlaylistManager.setCurrentPlaylist(seed("372122"));
        handle(manager(Audio372122_PlaylistManager.class), expand("372122", FILE));
    }

    @Test
    public void expandsASectionAndSavesIt()
    {
        expandAndSave();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        // The preference status passes through EXPANDING and EXPANDED before SAVING and SAVED, in
        // that order.
        assertEquals("[EXPANDING, EXPANDED, SAVING, SAVED]", statuses.toString());
        Playlist expanded = Audio372122_PlaylistManager.getCurrentPlaylist();
        // The three tracks come from the section's shipped arrays, and the item at index 1 is an
        // asset.
        assertEquals(3, expanded.size());
        assertEquals("Digital Ring", expanded.getItem(1).title);
        assertEquals("A bright square-wave ring at 880 Hz.", expanded.getItem(1).description);
        assertEquals("digital_ring.ogg", expanded.getItem(1).uri);
        assertTrue(expanded.getItem(1).isAsset());
        // The expanded playlist's id is the owner class name that was given to the seed.
        assertEquals(P + "Audio372122", expanded.id);
        assertEquals("Audio372122/playlist_839988_633959_372122", expanded.folder);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aRunningServiceTakesTheExpandedList()
    {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(AudioServiceTest.threeTracks());
        expandAndSave();
        // The service created before the expansion ends up holding the very Playlist object the
        // manager made current, not an equal copy.
        assertSame(Audio372122_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }

    @Test
    public void anExpandableEntryIsReplacedByTheTracksItLists() throws Exception
    {
        // The list has three entries: a titled relative file, a titled entry with duration -1 and
        // an absolute URL, and a bare relative name with no #EXTINF line.
        String url = serve("#EXTM3U\n#EXTINF:12,First Song\nfirst.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\nthird.ogg", 0);
        Playlist source = seed("372122");
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(source.id, source.title);
        expander.filesKey = source.filesKey;
        // There are two source rows: an asset, and a playlist-type row whose file is the served
        // URL. The playlist row is replaced by the three tracks it lists, giving 1 + 3 = 4 items.
        Playlist expanded = expander.addTracks(new String[] {"intro.ogg", url}, new String[] {"Intro", "Remote"},
                new String[] {"d1", "From the server"}, new String[] {"asset", "playlist"}).build();
        assertEquals(4, expanded.size());
        assertEquals("Intro", expanded.getItem(0).title);
        // Relative names resolve against the list's own URL, so first.mp3 is looked up beside
        // list.m3u on the same server.
        assertEquals(url.replace("list.m3u", "first.mp3"), expanded.getItem(1).uri);
        assertEquals("First Song", expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).isDownloadable());
        // The entry with duration -1 and an absolute URL comes out as a live stream.
        assertTrue(expanded.getItem(2).type.isLiveStream());
        // With no #EXTINF line, the file name becomes the title, and the description is taken from
        // the playlist row that listed the file.
        assertEquals("third.ogg", expanded.getItem(3).title);
        assertEquals("From the server", expanded.getItem(3).description);
        // Only the id, the title and filesKey were copied from the source, yet the folder still
        // matches the source's.
        assertEquals(source.folder, expanded.folder);

        // The shipped arrays are not expandable, so this context supplies resources whose arrays
        // hold a single playlist entry.
        Context withPlaylistEntry = new ContextWrapper(app)
        {
            @Override
            public Resources getResources()
            {
                return playlistEntry(super.getResources(), url);
            }
        };
        assertTrue(Playlist.isExpandable(withPlaylistEntry, R.array.Audio372122_track_types, R.array.Audio372122_track_files));
    }

    @Test
    public void aFailingDownloadOfTheListEndsInAnExpansionError() throws Exception
    {
        String url = serve("x", 0).replace("list.m3u", "missing.m3u");
        // The server has no handler for missing.m3u, so the download of the list fails and build
        // returns null rather than a playlist. Null titles and descriptions are accepted for the
        // row.
        assertNull(new Playlist.PlaylistBuilder("id", null).addTracks(new String[] {url}, null, null, new String[] {"playlist"}).build());
    }

    @Test
    public void loadsTheSavedFileFreshStaleMissingOrBroken() throws Exception
    {
        expandAndSave();
        // The events from expanding and saving are dropped, so the assertion sees only the loads.
        events.clear();
        // Clearing the current playlist means the read below shows that the load itself set it.
        Audio372122_PlaylistManager.setCurrentPlaylist(null);
        Audio372122_PlaylistManager manager = manager(Audio372122_PlaylistManager.class);
        handle(manager, load("372122", FILE, 0));
        assertEquals("[PLAYLIST_LOADED]", events.toString());
        Playlist loaded = Audio372122_PlaylistManager.getCurrentPlaylist();
        assertEquals("Soft Ring", loaded.getItem(2).title);
        assertTrue(loaded.getItem(2).isAsset());
        // The loaded list is a different object from a fresh seed but still counts as the same
        // list.
        assertTrue(loaded.isSameList(seed("372122")));
        assertEquals("Audio372122/playlist_839988_633959_372122", loaded.folder);

        // The 5 ms pause makes the saved file older than the 1 ms maximum age used next.
        Thread.sleep(5);
        handle(manager, load("372122", FILE, 1));
        handle(manager, load("372122", "nothing.json", 0));
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE))
        {
            // Writes truncated JSON that cannot be parsed. It is reported as ERROR_LOADING, which
            // is distinct from NOT_FOUND for an absent file.
            out.write("{\"savedTime\": 1, \"items\": [".getBytes("UTF-8"));
        }
        handle(manager, load("372122", "broken.json", 0));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:STALE, PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_NOT_LOADED:ERROR_LOADING]",
                events.toString());
    }

    @Test
    public void savesTheCurrentPlaylistAndNeedsAFileName()
    {
        Audio372122_PlaylistManager.setCurrentPlaylist(AudioServiceTest.threeTracks());
        Audio372122_PlaylistManager manager = manager(Audio372122_PlaylistManager.class);
        handle(manager, new Intent(P + "Audio372122.PlaylistManager.action.SAVE").putExtra(X + "FILENAME", "saved.json"));
        // This second SAVE has no FILENAME, so it fails and broadcasts ERROR with status
        // ERROR_SAVING instead of PLAYLIST_SAVED.
        handle(manager, new Intent(P + "Audio372122.PlaylistManager.action.SAVE"));
        assertEquals("[PLAYLIST_SAVED, ERROR:ERROR_SAVING]", events.toString());
        assertTrue(new File(app.getFilesDir(), "saved.json").length() > 0);
    }

    /** The section's arrays with one entry, a playlist at url. */
    private static Resources playlistEntry(Resources base, String url)
    {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
        {
            @Override
            public String[] getStringArray(int id)
            {
                // Every array, whatever its id, has exactly one element: the URL for files,
                // "playlist" for types, and "Remote" for titles, descriptions and any other array.
                return new String[] {(id == R.array.Audio372122_track_files) ? url
                        : (id == R.array.Audio372122_track_types) ? "playlist" : "Remote"};
            }
        };
    }

    @Test
    public void cancelEndsARunningExpansionAndTheQueuedJobs() throws Exception
    {
        StringBuilder slowList = new StringBuilder();
        // Forty lines at 50 ms each take about two seconds to serve, which is long enough for the
        // cancel to arrive during the download.
        for (int i = 0; i < 40; i++)
            slowList.append("track").append(i).append(".mp3\n");
        String url = serve(slowList.toString(), 50);
        // Wrapping an anonymous subclass in ServiceController runs onCreate on that subclass while
        // it sees the one-entry playlist resources.
        Audio372122_PlaylistManager manager = ServiceController.of(new Audio372122_PlaylistManager()
        {
            @Override
            public Resources getResources()
            {
                return playlistEntry(super.getResources(), url);
            }
        }, null).create().get();
        Audio372122_PlaylistManager.setCurrentPlaylist(seed("372122"));
        Intent expand = expand("372122", FILE);
        // The manager's worker thread runs the expansion while the main thread cancels.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, expand)));
        worker.start();
        // The cancel is sent only once the server has seen the request, so it reaches an expansion
        // that is already running. The timeout keeps a broken run from hanging.
        requested.await(5, TimeUnit.SECONDS);
        // CANCEL arrives through onStartCommand on this thread while EXPAND is still inside
        // onHandleIntent on the worker thread. The status read after join shows that the running
        // job was stopped.
        manager.onStartCommand(new Intent(P + "Audio372122.PlaylistManager.action.CANCEL"), 0, 2);
        // The join has a limit, so a missed cancel shows up as a failed assertion rather than a
        // hung test.
        worker.join(5000);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio372122_PlaylistManager.readStatus(manager));

        // Jobs queued behind the cancel end cancelled too.
        handle(manager, expand);
        // After a cancel, jobs handled later also end cancelled, and the status names the kind of
        // job: CANCELLED_EXPANDING for EXPAND and CANCELLED_LOADING for LOAD.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio372122_PlaylistManager.readStatus(manager));
        handle(manager, load("372122", FILE, 0));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio372122_PlaylistManager.readStatus(manager));
        assertEquals("[ERROR:CANCELLED_EXPANDING, ERROR:CANCELLED_EXPANDING, ERROR:CANCELLED_LOADING]", events.toString());

        // Audio372127's manager ends a cancelled expansion the same way.
        Audio372127_PlaylistManager other = manager(Audio372127_PlaylistManager.class);
        Audio372127_PlaylistManager.setCurrentPlaylist(seed("372127"));
        // Here the cancel arrives before any job has started, yet the expansion handled next still
        // ends cancelled.
        other.onStartCommand(new Intent(P + "Audio372127.PlaylistManager.action.CANCEL"), 0, 1);
        handle(other, expand("372127", "Audio372127_playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio372127_PlaylistManager.getStatus(other));
    }

    @Test
    public void theStatusQueriesFollowTheStoredStatus()
    {
        SharedPreferences prefs = app.getSharedPreferences(P + "Audio372122.PlaylistManager", Context.MODE_PRIVATE);
        ContextWrapper context = new ContextWrapper(app);
        // With no STATUS stored, readStatus returns UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio372122_PlaylistManager.readStatus(context));
        // commit writes synchronously, so the queries that follow see the new value at once.
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio372122_PlaylistManager.isExpanding(context));
        assertTrue(Audio372122_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(Audio372122_PlaylistManager.isSavingOrExpanding(context));
        prefs.edit().putString("STATUS", "SAVING").commit();
        // SAVING counts only toward saving-or-expanding, and LOADING only toward
        // loading-or-expanding. EXPANDING counts toward both.
        assertFalse(Audio372122_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(Audio372122_PlaylistManager.isSavingOrExpanding(context));
        prefs.edit().putString("STATUS", "LOADING").commit();
        assertFalse(Audio372122_PlaylistManager.isSavingOrExpanding(context));
        assertTrue(Audio372122_PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void theOtherManagersExpandAndLoadTheirSections()
    {
        // One service is reused for three sections. After each expansion, the service must hold
        // the exact playlist that section's manager made current.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(seed("372125"));
        Audio372125_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        handle(manager(Audio372125_PlaylistManager.class), expand("372125", "Audio372125_playlist.json"));
        assertSame(Audio372125_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        Audio372125_PlaylistManager.setCurrentPlaylist(null);
        handle(manager(Audio372125_PlaylistManager.class), load("372125", "Audio372125_playlist.json", 0));
        assertEquals("Ping", Audio372125_PlaylistManager.getCurrentPlaylist().getItem(2).title);
        // After a successful load, the stored status is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio372125_PlaylistManager.getStatus(new ContextWrapper(app)));

        service.setPlaylist(seed("372127"));
        Audio372127_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        handle(manager(Audio372127_PlaylistManager.class), expand("372127", "Audio372127_playlist.json"));
        assertSame(Audio372127_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        Audio372127_PlaylistManager.setCurrentPlaylist(null);
        handle(manager(Audio372127_PlaylistManager.class), load("372127", "Audio372127_playlist.json", 0));
        assertEquals("Bell", Audio372127_PlaylistManager.getCurrentPlaylist().getItem(1).title);

        service.setPlaylist(seed("372128"));
        // Audio372128's manager uses setLoadedPlaylist and getLoadedPlaylist where the other
        // managers use the current-playlist pair.
        Audio372128_PlaylistManager.setLoadedPlaylist(service.getPlaylist());
        handle(manager(Audio372128_PlaylistManager.class), expand("372128", "Audio372128_playlist.json"));
        assertSame(Audio372128_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        Audio372128_PlaylistManager.setLoadedPlaylist(null);
        handle(manager(Audio372128_PlaylistManager.class), load("372128", "Audio372128_playlist.json", 0));
        Playlist loaded = Audio372128_PlaylistManager.getLoadedPlaylist();
        assertEquals("Lullaby", loaded.getItem(2).title);
        assertEquals("Audio372128/playlist_839988_633959_372128", loaded.folder);

        // Each section adds expanded, saved and loaded in turn. Section 372122 adds nothing in
        // this test.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, "
                + "PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", events.toString());
    }
}

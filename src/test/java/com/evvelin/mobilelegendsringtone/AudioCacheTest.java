/*
 * Tests FileDownloader, AudioCacheService and AudioCacheMap against a local HTTP server that is
 * started for each test on a free loopback port. The server redirects /moved.mp3 to /song.mp3,
 * answers paths starting with /missing with 404, and sends SONG in 64 KiB chunks for everything
 * else, pausing between chunks on /slow paths. A local-broadcast receiver records every downloader
 * and cache broadcast. It stores a short name, with any status extra appended, in events, and the
 * whole intent in received, so tests can check both order and extras. Services are driven by
 * calling onHandleIntent or onStartCommand directly, and AndroidHost delivers whatever they start.
 */
package com.evvelin.mobilelegendsringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix shared by the app's action and extra names.
     */
    private static final String P = "com.evvelin.mobilelegendsringtone.";
    /** 3 MiB, so that the 2 MiB threshold reports once on the way and once at the end. */
    private static final byte[] SONG = new byte[3 * 1024 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Released once the server starts streaming a slow path, so the cancel test knows the download
     * is underway.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private HttpServer server;
    private AndroidHost host;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        // Created first so that AudioService binding is set up before any service runs.
        host = new AndroidHost();
        // A non-zero byte, so a file full of zeros would fail the comparison.
        Arrays.fill(SONG, (byte)7);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The content type follows the extension; .html paths get the type that the request
            // helper lists as unacceptable.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/moved.mp3"))
            {
                exchange.getResponseHeaders().add("Location", "/song.mp3");
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(302, -1);
            }
            else if (path.startsWith("/missing"))
                exchange.sendResponseHeaders(404, -1);
            else
            {
                // The full length is declared up front, so the client can report TOTAL_BYTES as
                // 3145728.
                exchange.sendResponseHeaders(200, SONG.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    for (int i = 0; i < SONG.length; i += 65536)
                    {
                        // 48 chunks × 100 ms gives roughly 4.8 s of streaming, a window in which a
                        // cancel can land.
                        if (path.startsWith("/slow"))
                        {
                            slowRequested.countDown();
                            Thread.sleep(100);
                        }
                        out.write(SONG, i, 65536);
                    }
                }
                catch (Exception e)
                {
                    // the client went away
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"})
            filter.addAction(P + action);
        // Lets broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // For example, P + "AudioCache.broadcast.STATUS_CHANGE" with STATUS "QUEUED" is
                // recorded as "AudioCache.STATUS_CHANGE:QUEUED".
                String name = intent.getAction().substring(P.length()).replace(".broadcast", "");
                if (intent.hasExtra(P + "extra.STATUS"))
                    name += ":" + intent.getStringExtra(P + "extra.STATUS");
                events.add(name);
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private static Intent request(String uri, String toPath)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        if (toPath != null)
            intent.putExtra(P + "extra.TO_PATH", toPath);
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html")));
        return intent;
    }

    /**
     * Newest received intent with the given action, or null when none came.
     */
    private Intent last(String action)
    {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().equals(P + action))
                return received.get(i);
        return null;
    }

    @Test
    public void fileDownloaderDownloadsAndReportsProgress() throws Exception
    {
        File target = new File(app.getCacheDir(), "song.mp3");
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // onHandleIntent runs synchronously on the test thread, so the download has finished when
        // it returns.
        downloader.onHandleIntent(request(base + "/moved.mp3", target.getPath()));
        // Local broadcasts are posted to the main looper, so they only reach the receiver after
        // this idle.
        AndroidHost.idle();
        // Two PROGRESS events come in: one on crossing the threshold and one at the end.
        assertEquals("[FileDownloader.DOWNLOADING, FileDownloader.PROGRESS, FileDownloader.PROGRESS, FileDownloader.DOWNLOADED]",
                events.toString());
        assertArrayEquals(SONG, Files.readAllBytes(target.toPath()));
        // Index 1 is the first PROGRESS, the one sent partway through.
        Intent progress = received.get(1);
        // Reported once 2 MB have come in; the reads the network hands over may pass that mark.
        long progressBytes = progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0);
        assertTrue((progressBytes >= 2 * 1024 * 1024) && (progressBytes < SONG.length));
        assertEquals(SONG.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(target.getAbsolutePath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // FROM_URI keeps the requested URI, not the address of the redirect.
        assertEquals(base + "/moved.mp3", last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void refusedAnswersAndBadRequestsEndInErrors()
    {
        File target = new File(app.getCacheDir(), "x.mp3");
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The 404 fails after DOWNLOADING. The HTML page is refused by its type after DOWNLOADING.
        // The request without a target fails before any DOWNLOADING, which matches the single
        // ERROR at the end of the expected list.
        downloader.onHandleIntent(request(base + "/missing.mp3", target.getPath()));
        downloader.onHandleIntent(request(base + "/page.html", target.getPath()));
        downloader.onHandleIntent(request(base + "/song.mp3", null));
        AndroidHost.idle();
        assertEquals("[FileDownloader.DOWNLOADING, FileDownloader.ERROR, FileDownloader.DOWNLOADING, FileDownloader.ERROR, "
                + "FileDownloader.ERROR]", events.toString());
        assertTrue(received.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(received.get(3).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(app.getString(R.string.error_invalid_parameters), received.get(4).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // No failed request leaves a target file behind.
        assertFalse(target.exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception
    {
        File target = new File(app.getCacheDir(), "slow.mp3");
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // onHandleIntent blocks until the download ends, so it runs on its own thread while
        // cancels arrive on the test thread.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request(base + "/slow.mp3", target.getPath())));
        worker.start();
        // Waits up to 5 s for the server to begin streaming.
        slowRequested.await(5, TimeUnit.SECONDS);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // A cancel naming another URI is sent first. events.get(1) being CANCELLED shows that it
        // added no event of its own.
        cancel.putExtra(P + "extra.FROM_URI", base + "/other.mp3");
        downloader.onStartCommand(cancel, 0, 2);
        cancel.putExtra(P + "extra.FROM_URI", base + "/slow.mp3");
        downloader.onStartCommand(cancel, 0, 3);
        // Waits up to 10 s for the worker before idling to deliver what it broadcast.
        worker.join(10000);
        Thread.sleep(200);
        AndroidHost.idle();
        assertEquals("FileDownloader.CANCELLED", events.get(1));
        assertFalse(events.contains("FileDownloader.DOWNLOADED"));
        assertFalse(events.contains("FileDownloader.ERROR"));
        assertFalse(target.exists());

        // A cancel with no extras stops whatever is running.
        events.clear();
        FileDownloader next = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Thread again = new Thread(() -> next.onHandleIntent(request(base + "/slow.mp3", target.getPath())));
        again.start();
        // Polls up to 100 × 20 ms = 2 s until the first broadcast shows that the download has
        // begun.
        for (int i = 0; (i < 100) && events.isEmpty(); i++)
        {
            Thread.sleep(20);
            AndroidHost.idle();
        }
        // Sent without any FROM_URI extra.
        next.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 2);
        again.join(10000);
        AndroidHost.idle();
        assertTrue(events.contains("FileDownloader.CANCELLED"));
        assertFalse(events.contains("FileDownloader.DOWNLOADED"));
        assertFalse(target.exists());
    }

    @Test
    public void theCacheServiceDownloadsOnceAndDeletes() throws Exception
    {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/song.mp3";
        Intent play = new Intent("com.evvelin.mobilelegendsringtone.audio.action.PLAY", null, app, AudioService.class);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        cache.onStartCommand(download, 0, 1);
        AndroidHost.idle();
        // Runs the work the cache service started; the assertions below show the file being
        // fetched and the play intent reaching AudioService.
        host.runStartedServices();
        List<Intent> autoplay = host.playerIntents;
        List<String> cacheEvents = new ArrayList<String>();
        // Keeps only the cache service's own broadcasts, dropping the downloader's.
        for (String event : events)
            if (event.startsWith("AudioCache."))
                cacheEvents.add(event);
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE:QUEUED", "AudioCache.STATUS_CHANGE:DOWNLOADING",
                "AudioCache.STATUS_CHANGE:DOWNLOADED", "AudioCache.DOWNLOADED"), cacheEvents);
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // Cached files go into the audio_cache folder under the app's files directory.
        assertEquals(new File(app.getFilesDir(), "audio_cache").getAbsolutePath(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(1, autoplay.size());
        assertEquals(play.getAction(), autoplay.get(0).getAction());
        assertTrue(cache.isInCache(uri));
        // The service has left the foreground once the download is done.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The first switch to a cache file keeps what was gathered before it.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
        cache.switchCache("Audio372122_cache.dat");
        host.runStartedServices();
        assertTrue(cache.isInCache(uri));

        events.clear();
        // The same request again finds the file cached: no new download, no second play intent,
        // and nothing unhandled from runStartedServices.
        cache.onStartCommand(download, 0, 2);
        AndroidHost.idle();
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE:READY", "AudioCache.ALREADY_IN_CACHE"), events);
        assertTrue(host.runStartedServices().isEmpty());
        assertEquals(1, autoplay.size());
        assertTrue(shadowOf(cache).isForegroundStopped());

        events.clear();
        // Deletion is reported asynchronously, so this polls up to 2 s for DELETED.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 3);
        for (int i = 0; (i < 100) && !events.contains("AudioCache.DELETED"); i++)
        {
            Thread.sleep(20);
            AndroidHost.idle();
        }
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE:READY", "AudioCache.DELETED"), events);
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void aSavedCacheIsKnownToANewServiceAfterLoading()
    {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/song.mp3";
        // A download with no autoplay extras.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        AndroidHost.idle();
        host.runStartedServices();
        // The generated file name is kept, to check that it survives the save and reload.
        String fileName = cache.getItem(uri).fileName;
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"), 0, 2);
        host.runStartedServices();
        assertTrue(events.contains("AudioCache.SAVED"));

        // A new process: nothing is registered any more.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        // The new service knows nothing of the URI until the file is loaded.
        assertFalse(next.isCached(uri));
        next.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"), 0, 1);
        host.runStartedServices();
        // The loaded map is found through the static getCache by its file name.
        assertEquals(fileName, AudioCacheService.getCache("audio_cache.dat").getItem(uri).fileName);
        // A screen bound to the service makes that file its cache.
        next.switchCache("audio_cache.dat");
        assertTrue(next.isInCache(uri));
        assertEquals(fileName, next.getItem(uri).fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.getItem(uri).state);
    }

    @Test
    public void theCacheMapKeepsStatesAndNamesAcrossAFile() throws Exception
    {
        List<String> changes = new ArrayList<String>();
        // A bare map, with a listener that records each change as key=state.
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (key, state) -> changes.add(key + "=" + state);
        // A key never set reads as NONE and is not contained.
        assertEquals(CacheItem.CacheState.NONE, map.getState("a"));
        assertFalse(map.contains("a"));
        map.setState("a", CacheItem.CacheState.QUEUED);
        CacheItem before = map.getItem("a");
        map.setState("a", CacheItem.CacheState.DOWNLOADED);
        // setState installs a new item instead of changing the old one, so the earlier reference
        // still shows QUEUED.
        assertEquals(CacheItem.CacheState.QUEUED, before.state);
        assertEquals("[a=QUEUED, a=DOWNLOADED]", changes.toString());

        String name = map.createFileName("http://h/dir/Song.MP3?x=1");
        // Two calls for the same URL give different names.
        assertNotEquals(name, map.createFileName("http://h/dir/Song.MP3?x=1"));
        map.setFileName("a", name);
        map.setDownloaded("a", true);
        map.setValue("a", 1234);
        // A registered key maps to directory/fileName; an unregistered key is taken as a plain
        // file name in that directory, and "" stays "".
        assertEquals(map.getDirectory() + "/" + name, map.getPath("a"));
        assertEquals(map.getDirectory() + "/plain.ogg", map.getPath("plain.ogg"));
        assertEquals("", map.getPath(""));

        map.save(app, "map.dat");
        // Loading from the saved file gives an item marked saved, with its name, value and state
        // kept.
        CacheItem item = AudioCacheMap.load(app, "map.dat", null).getItem("a");
        assertTrue(item.saved);
        assertEquals(name, item.fileName);
        assertEquals(1234, item.value);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);

        // Merging takes the other map's items, which win over this one's.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("a", CacheItem.CacheState.ERROR);
        other.setState("b", CacheItem.CacheState.READY);
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.ERROR, map.getState("a"));
        // The merged item for "a" comes from the other map, so the downloaded flag set here is
        // gone.
        assertFalse(map.isDownloaded("a"));
        assertEquals(CacheItem.CacheState.READY, map.getState("b"));
    }
}

/*
 * Tests the background lookups behind the track info dialog: MetadataTask fetching a stream
 * server's status page, ShoutcastInfo parsing its comma list, and the asset and file tag readers.
 * A local HttpServer on a free port serves whatever statusPage holds at /7.html, so each test
 * chooses the answer by setting that field before starting a task. Both callbacks append one
 * string per result to results, prefixed when it arrives off the main thread. await() alternates
 * sleeping and idling the main looper until the expected count appears.
 */
package com.evvelin.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final List<String> results = new ArrayList<String>();
    private HttpServer server;
    private String base;
    /**
     * volatile because the server's handler thread reads it while the test thread writes it.
     */
    private volatile String statusPage = "";

    /** Records what a task hands back, and that it arrives on the main thread. */
    private final MetadataTask.ResultCallback callback = new MetadataTask.ResultCallback()
    {
        @Override
        public void onLoaded(ShoutcastInfo info)
        {
            // Flattens every parsed field into one string, so a single assertEquals checks them
            // all along with the thread.
            results.add(onMain() + "loaded " + info.status + " " + info.currentListeners + "/" + info.uniqueListeners + " peak "
                    + info.peakListeners + " max " + info.maxListeners + " " + info.bitrate + "kbps " + info.getSongTitle());
        }

        @Override
        public void onFailed(String html, int kind)
        {
            // kind is the failure code. The tests expect -1 for a blank page, -2 when the server
            // cannot be reached and -3 for a page with no status line.
            results.add(onMain() + "failed " + kind + " " + html);
        }
    };

    private final InfoListener listener = info -> results.add(onMain()
            + ((info == null) ? "unreadable" : info.title + " / " + info.artist + " / " + info.album + " / " + info.year));

    private static String onMain()
    {
        return (Looper.myLooper() == Looper.getMainLooper()) ? "" : "OFF MAIN THREAD ";
    }

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                // A "slow" page waits 500 ms after the headers before sending the body, long
                // enough for the cancel test to cancel in the middle of the request.
                if (statusPage.equals("slow"))
                    Thread.sleep(500);
                out.write(body);
            }
            catch (InterruptedException e)
            {
                // stopped
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /**
     * Up to 500 rounds of 10 ms, about 5 s. On timeout it returns quietly and leaves the assertion
     * to fail.
     */
    private void await(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; (i < 500) && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String metadata(String page) throws InterruptedException
    {
        statusPage = page;
        results.clear();
        // The task is handed a stream URL, but the server only answers /7.html, so any "loaded"
        // result shows that the task asked the same host for that page.
        new MetadataTask(callback).execute(base + "/;stream.mp3");
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void aLiveStreamsServerGivesItsStatistics() throws Exception
    {
        // The body 12,1,40,100,9,128,title becomes current 12, status 1, peak 40, max 100, unique
        // 9, bitrate 128 and the song title. Commas inside the title are kept.
        assertEquals("loaded 1 12/9 peak 40 max 100 128kbps Artist - Song, Live",
                metadata("<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>"));
    }

    @Test
    public void blankMissingAndUnreadableAnswersAreToldApart() throws Exception
    {
        // A blank body fails with -1, and the body is passed through unchanged.
        assertEquals("failed -1  \n", metadata(" \n"));
        assertEquals("failed -3 <html>Not a status line</html>", metadata("<html>Not a status line</html>"));
        // With the server stopped the connection fails, giving -2 and a null page.
        server.stop(0);
        assertEquals("failed -2 null", metadata("gone"));
    }

    @Test
    public void theStatusLineKeepsEveryFieldInItsPlace()
    {
        // Six fields and no title parse with an empty song title. A field that is not a number, or
        // fewer than six fields, gives null.
        ShoutcastInfo info = ShoutcastInfo.parse("3,0,7,50,2,64");
        assertEquals(0, info.status);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("", info.getSongTitle());
        assertNull(ShoutcastInfo.parse("3,0,seven,50,2,64,x"));
        assertNull(ShoutcastInfo.parse("3,0,7"));
        // empty() returns one shared instance each time.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.empty());
    }

    @Test
    public void aCancelledLookupNeverAnswers() throws Exception
    {
        statusPage = "slow";
        MetadataTask task = new MetadataTask(callback);
        task.execute(base + "/stream");
        // Cancelled while the server is still sleeping. After 800 ms and an idle, neither callback
        // has run.
        task.cancel(true);
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void assetsAndFilesGiveTheirTagsOrNull() throws Exception
    {
        // The host's retriever answers with the tags the bundled file carries.
        DataSource.setFileDescriptorTransform((fd, offset) -> "classic_ring.ogg");
        // The file descriptor transform maps the opened asset to this key, so the tags added here
        // are what the asset task reads.
        DataSource asset = DataSource.toDataSource("classic_ring.ogg");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Classic Ring");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringtones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ringtone Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "2026");
        new AssetInfoTask(listener).execute(RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio372122/playlist_839988_633959_372122/classic_ring.ogg"));
        await(() -> results.size() == 1);

        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tone.ogg").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        // The file's year comes from METADATA_KEY_YEAR, while the asset's comes from
        // METADATA_KEY_DATE; both end up in the year field.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new FileInfoTask(listener).execute(path);
        await(() -> results.size() == 2);

        // A retriever that throws for this path makes the task hand back null, which the listener
        // records as unreadable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/broken.ogg"), new IllegalArgumentException("broken"));
        new FileInfoTask(listener).execute("/broken.ogg");
        await(() -> results.size() == 3);
        assertEquals("[Classic Ring / Ringtones / Ringtone Tones / 2026, Tone / null / null / 1999, unreadable]", results.toString());
    }
}

/*
 * Tests the background info tasks as a screen runs them. MetadataTask looks up a stream's status
 * page and hands the listener either the parsed fields or the URI with an error code followed by
 * an empty result. FileInfoTask and AssetInfoTask read tags through MediaMetadataRetriever and
 * hand over a TagInfo, or null when the source is unreadable. A local server answers "/7.html"
 * with whatever `page` holds at request time, so a test sets `page` before each lookup. Tags are
 * registered with ShadowMediaMetadataRetriever per data source, so no media is decoded.
 */
package com.torlaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The track-info tasks as a screen runs them: execute, then the listener on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Started fresh for each test; the unreachable-stream case stops it early.
     */
    private HttpServer server;
    /**
     * The status page body; null makes "/7.html" answer 404.
     */
    private String page;
    /**
     * The server has no "/stream" context, yet the lookups get `page`'s content, so the task
     * reaches "/7.html" on the stream's host and port.
     */
    private String stream;
    /** What the listeners were handed, in order. */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = (page == null ? new byte[0] : page.getBytes("UTF-8"));
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body; an empty array writes nothing.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * An error adds two entries, the URI and then the code, so an error lookup leaves three
     * entries once its empty result follows.
     */
    private final LookupListener lookupListener = new LookupListener() {
        @Override
        public void onLookupResult(LookupResult result) {
            calls.add(result);
        }

        @Override
        public void onLookupError(String uri, int code) {
            calls.add(uri);
            calls.add(code);
        }
    };

    /**
     * A null info is recorded too, which is how the unreadable source shows up.
     */
    private final TrackInfoListener tagListener = info -> calls.add(info);

    /** Runs the task to its end: the background part, then its result on the main looper. */
    @SafeVarargs
    private final <P> void run(InfoTask<P, ?> task, P... params) throws Exception {
        // get() waits only for the background part; the listener call is posted to the main
        // looper, and idle() delivers it.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clearing first makes the indexes refer to this lookup alone; the last entry is the result on
     * both the success and the error path.
     */
    private LookupResult lookup(String statusPage) throws Exception {
        page = statusPage;
        calls.clear();
        run(new MetadataTask(lookupListener), stream);
        return (LookupResult) calls.get(calls.size() - 1);
    }

    @Test
    public void liveStreamInfoComesFromTheStatusPage() throws Exception {
        // This is the same file that StartScreen.serveStubs serves, read relative to the working
        // directory.
        LookupResult result = lookup(new String(Files.readAllBytes(Paths.get("stubs/www/7.html")), "UTF-8"));
        // A single call means that no error came before the result.
        assertEquals(1, calls.size());
        assertEquals("Stand-in Radio - Test Tone", result.getSongTitle());
        assertEquals(1, result.status);
        assertEquals(3, result.currentListeners);
        assertEquals(12, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(7, result.uniqueListeners);
        assertEquals(128, result.bitrate);
    }

    @Test
    public void statusPageParsingRules() throws Exception {
        // The song title keeps its commas; fields missing from the end read as 0.
        LookupResult result = lookup("<html><body>5,0,9,50,4,64,Artist, Song, Live</body></html>");
        // The fields run current, status, peak, max, unique, bitrate, title; the title takes
        // everything after the sixth comma, commas included.
        assertEquals("Artist, Song, Live", result.getSongTitle());
        // With only "5,1", current is 5, status is 1, and the five fields that are missing read as
        // 0 or an empty title.
        result = lookup("<html><body>5,1</body></html>");
        assertEquals(5, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(0, result.bitrate);
        assertEquals("", result.getSongTitle());
        // A non-numeric value reads as 0.
        result = lookup("<html><body>5,x,9,,4,n/a,Song</body></html>");
        // Here "x" gives 0 for status, the empty fourth field gives 0 for max, and "n/a" gives 0
        // for bitrate.
        assertEquals(0, result.status);
        assertEquals(9, result.peakListeners);
        assertEquals(0, result.maxListeners);
        assertEquals(0, result.bitrate);
        assertEquals("Song", result.getSongTitle());
    }

    @Test
    public void streamWithoutStatusPageEndsInErrorThenEmptyResult() throws Exception {
        // No page (404) and a page that is not a status page mark the stream bad: -1 and -3.
        lookup(null);
        // The error path hands over the stream URI first and the code second.
        assertEquals(stream, calls.get(0));
        assertEquals(LookupListener.ERROR_NO_STATUS_PAGE, calls.get(1));
        // The empty result is one shared instance, delivered after the error.
        assertSame(LookupResult.empty(), calls.get(2));
        // A 200 answer whose body holds no comma-separated fields counts as not being a status
        // page.
        lookup("<html><body>Not found</body></html>");
        assertEquals(LookupListener.ERROR_NOT_STATUS_PAGE, calls.get(1));
        assertSame(LookupResult.empty(), calls.get(2));
        // A server that cannot be reached may answer later: -2.
        server.stop(0);
        // The page is never served because nothing listens on the port any more, so the connection
        // fails.
        lookup("0");
        assertEquals(LookupListener.ERROR_UNREACHABLE, calls.get(1));
        assertSame(LookupResult.empty(), calls.get(2));
    }

    @Test
    public void assetAndFileTagsOrNullWhenUnreadable() throws Exception {
        // The shadow only matches data sources, so an empty temp file will do.
        File file = File.createTempFile("track", ".mp3");
        String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        // The descriptor spans the whole file; the asset's tags are keyed on this descriptor with
        // offset 0 and the file's length.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        addTags(DataSource.toDataSource(file.getPath()), "File title", "2001");
        addTags(DataSource.toDataSource(remote), "Remote title", "2002");
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()), "Asset title", "2003");
        // The registered exception makes setDataSource throw for this path, and the task then
        // hands over null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"),
                                                  new IllegalArgumentException());

        run(new FileInfoTask(tagListener), file.getPath());
        run(new FileInfoTask(tagListener), remote);
        run(new AssetInfoTask(tagListener), asset);
        run(new FileInfoTask(tagListener), "/no/such.mp3");
        assertTags((TagInfo) calls.get(0), "File title", "2001");
        assertTags((TagInfo) calls.get(1), "Remote title", "2002");
        assertTags((TagInfo) calls.get(2), "Asset title", "2003");
        assertNull(calls.get(3));
        // Exactly one call per task, with nothing extra.
        assertEquals(4, calls.size());
    }

    /**
     * Artist and album are the same for every source, so the title and year are what tell the
     * sources apart.
     */
    private static void addTags(DataSource source, String title, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertTags(TagInfo info, String title, String year) {
        assertEquals(title, info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals(year, info.year);
    }
}

/*
 * Robolectric tests that start the Audio487803 screen through StartScreen and work its shipped
 * playlist through the ScreenActions helpers. Row 0 is the live stream and row 1 the remote file.
 * The tests cover the track-info dialog, the managed dialog with id 3, playback, sharing and the
 * alarm-sound action. One test swaps the stub server for a local HttpServer that answers 404 and
 * sends every connection there through proxyAllTo. tearDown puts back the ProxySelector that was
 * captured when the test instance was built, so a proxy set by one test does not carry into the
 * next.
 */
package com.torlaVio;

import static com.torlaVio.ScreenActions.contextAction;
import static com.torlaVio.ScreenActions.proxyAllTo;
import static com.torlaVio.ScreenActions.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio487803 from its launcher start, with its shipped playlist of a live stream and a remote
 * file, where its paths differ from Audio487714's: the live stream's track info from its server's
 * status page (MetadataTask, Audio487803_TrackLookupListener), the basic info when that page
 * cannot be read, the tags of a remote file (FileInfoTask, Audio487803_TrackInfoCallback), the
 * toast of Audio487803_LookupFailureToast, and the live stream played, shared and refused as a
 * sound.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio487803Test {
    /**
     * The addresses of the playlist's two entries: STREAM must appear in the share text, and NEWS
     * is the data source whose tags the retriever shadow is given.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private static final String NEWS = "http://127.0.0.1:8765/news.wav";

    /**
     * Read when the instance is built, which is before any test calls proxyAllTo, so it holds the
     * selector that tearDown must restore.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        StartScreen.shutDown();
    }

    /**
     * The dialog title is the playlist title; when a status page was read, a blank line and the
     * current song follow it, as the first test expects.
     */
    private static String title(Dialog info) {
        return ((TextView) info.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
        // Without the stubs the status page cannot be fetched and the dialog falls back to the
        // basic info, as the next test shows.
        StartScreen.serveStubs();
        Activity screen = StartScreen.launch("Audio487803");

        contextAction(screen, 0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // stubs/www/7.html: 3 listeners (7 unique), online, peak 12, max 100, 128 kbps, the song.
        assertEquals("Live radio\n\nStand-in Radio - Test Tone", title(info));
        // Every figure here comes from the stub status page named in the comment above; the artist
        // section stays empty because a live stream carries no tags.
        assertEquals("Stream is online\nListeners: 3 (unique 7)\nPeak listeners: 12\nMaximum listeners: 100\n"
                     + "Bitrate: 128 kbps", section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
        assertNull(section(info, R.id.artist_heading, R.id.artist_text));
        assertEquals("The live stream", section(info, R.id.description_heading, R.id.description_text));
        // Once the lookup has finished, no managed dialog with id 3 may be left behind.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void streamWithoutAStatusPageShowsTheBasicInfoAndIsNotAskedAgain() throws IOException {
        // The stream's server answers 404 for its status page: a proxy stands in for it.
        AtomicInteger asked = new AtomicInteger();
        // Port 0 makes the system pick a free port, which proxyAllTo then receives through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counting the requests lets the test prove that the status page is fetched once and
            // then never again.
            asked.incrementAndGet();
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        proxyAllTo(server.getAddress());
        try {
            Activity screen = StartScreen.launch("Audio487803");
            contextAction(screen, 0, R.string.audio_context_menu_track_info);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Live radio", title(info));
            assertNull(section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
            assertEquals("The live stream", section(info, R.id.description_heading, R.id.description_text));
            // The 404 came from exactly one request, and the dialog still showed the title and
            // description without a status section.
            assertEquals(1, asked.get());

            // A stream known to have no status page shows the basic info at once.
            info.findViewById(android.R.id.button1).performClick();
            StartScreen.runUntilQuiet();
            assertFalse(info.isShowing());
            contextAction(screen, 0, R.string.audio_context_menu_track_info);
            // The same Dialog instance shows again, so the managed dialog is reused rather than
            // rebuilt.
            assertTrue(info.isShowing());
            assertNull(shadowOf(screen).getDialogById(3));
            // Still one request: the stream is now known to have no status page, so it is not
            // asked again and no progress dialog appears.
            assertEquals(1, asked.get());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfTheRemoteFileShowsItsTagsUnderThePlaylistTitle() {
        // The metadata is keyed by this data source, so the retriever shadow returns these tags
        // only when the app opens exactly the NEWS address.
        DataSource tagged = DataSource.toDataSource(NEWS);
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Activity screen = StartScreen.launch("Audio487803");

        contextAction(screen, 1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // The tag title is ignored: the dialog keeps the playlist title and shows only the artist,
        // album and year sections from the tags.
        assertEquals("News", title(info));
        assertEquals("The Artist", section(info, R.id.artist_heading, R.id.artist_text));
        assertEquals("The Album", section(info, R.id.album_heading, R.id.album_text));
        assertEquals("2001", section(info, R.id.year_heading, R.id.year_text));
        assertNull(section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
        assertEquals("The latest news", section(info, R.id.description_heading, R.id.description_text));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void progressDialogWithNoItemShowsTheToast() {
        Activity screen = StartScreen.launch("Audio487803");
        // After a recreation the framework shows the managed progress dialog again, here with no
        // lookup pending; Robolectric restores no managed dialog, so the test shows it.
        screen.showDialog(3);
        // Lets the dialog's setup run; with no pending lookup it has nothing to wait for, so it
        // closes and shows the failure toast.
        StartScreen.runUntilQuiet();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void theLiveStreamPlaysIsSharedWithItsAddressAndIsNoSound() {
        Activity screen = StartScreen.launch("Audio487803");
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        StartScreen.runUntilQuiet();
        // A live stream has no length.
        assertEquals(" > Live radio - The live stream", StartScreen.show(screen).split("\n")[1]);
        // Both the position and the length read 0:00, because a stream reports no duration.
        assertTrue(StartScreen.show(screen).endsWith("[Live radio] 0:00 / 0:00 (pause)"));

        shadowOf(screen).clickMenuItem(R.id.share);
        // The shared text is the title followed by the stream's address, read from the activity
        // that the share item started.
        assertEquals("Listening to Live radio " + STREAM,
                     shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The permission is granted first, so the refusal can only come from the live-stream check
        // and not from a missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextAction(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be used as alarm sound.", ShadowToast.getTextOfLatestToast());
        // The refusal starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}

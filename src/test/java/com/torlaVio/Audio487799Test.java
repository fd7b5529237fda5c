/*
 * Robolectric tests of Audio487799's feed playlist and its track-info flow. Each test sets up
 * before launch: stub responses through StartScreen.serveStubs, a one-track list written by
 * saveList, tags registered with ShadowMediaMetadataRetriever, or a local HttpServer that answers
 * 404. It then launches the screen and reads its rows through StartScreen.show, or reads the
 * latest dialog. contextItem reaches a row's context-menu entry without a long press, and tearDown
 * shuts StartScreen down and stops any server.
 */
package com.torlaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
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

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What Audio487799 does beyond the first screen's jobs: its feed playlist (expanded, refreshed, or loaded
 * from the saved list) and its track-info flow through its track-info helpers: an episode's tags, a live
 * stream whose status page cannot be read, and a progress dialog with no item.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio487799Test {
    /**
     * Started only by launchWithUnreadableStream; null in every other test.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        StartScreen.shutDown();
        // stop(0) closes the server at once, with no wait for open exchanges.
        if (server != null)  server.stop(0);
    }

    /** Saves a playlist of one track as the screen's manager does, built just now. */
    private static void saveList(String title, String description, String uri, AudioItem.Type type)
            throws Exception {
        // The id, the title "Podcast" and the file name match what the screen loads at launch, so
        // the saved list's rows replace the feed's; type.tag is the track type's tag text.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio487799/playlist_2", "Podcast").addTracks(
                new String[] {uri}, new String[] {title}, new String[] {description}, new String[] {type.tag}).build();
        new Playlist.PlaylistStore(playlist).save(RuntimeEnvironment.getApplication(), "Audio487799_playlist.json");
    }

    /** Picks a row's context-menu entry of the group, as the framework does when it is tapped. */
    private static void contextItem(Activity screen, int row, int group) throws Exception {
        // ContextMenuBuilder is a framework-internal class, so it is built by reflection with its
        // Context constructor; the row then fills it as a long press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item whose group matches is sent to the screen, not only the first one; group
            // 6 is the track-info entry these tests use.
            if (item.getGroupId() == group)  screen.onContextItemSelected(item);
        }
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view yields null, so an absent section compares equal to null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void firstStartExpandsTheFeed() {
        StartScreen.serveStubs();
        Activity screen = StartScreen.launch("Audio487799");
        assertEquals("Podcast\n   Episode 1 - The first episode: a short tone.\n"
                     + "   Episode 2 - The second episode: a short tone.\n[No track] 0:00 / 0:00 (play)",
                     StartScreen.show(screen));
        // After the expansion, the manager's saved status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio487799_PlaylistManager.readStatus(screen));
    }

    @Test
    public void playlistSavedLessThanADayAgoLoadsWithoutFetching() throws Exception {
        // The rows are the saved list's, not the feed's episodes.
        saveList("Saved episode", "Kept from the last expansion", "http://127.0.0.1:8765/episode1.wav",
                 AudioItem.Type.REMOTE_FILE);
        Activity screen = StartScreen.launch("Audio487799");
        assertTrue(StartScreen.show(screen).contains("\n   Saved episode - Kept from the last expansion\n["));
        // Only the saved track appears: one row.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerOnItsItem() throws Exception {
        StartScreen.serveStubs();
        saveList("Saved episode", "", "http://127.0.0.1:8765/episode1.wav", AudioItem.Type.REMOTE_FILE);
        Activity screen = StartScreen.launch("Audio487799");
        // While the refresh runs, the menu item's view is a ProgressBar; after the screen settles
        // it is the plain item again.
        assertFalse(screen.findViewById(R.id.refresh) instanceof ProgressBar);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(screen.findViewById(R.id.refresh) instanceof ProgressBar);
        StartScreen.runUntilQuiet();
        assertFalse(screen.findViewById(R.id.refresh) instanceof ProgressBar);
        assertTrue(StartScreen.show(screen).startsWith("Podcast\n   Episode 1 - The first episode: a short tone.\n"
                                                       + "   Episode 2 - The second episode: a short tone.\n["));
    }

    @Test
    public void trackInfoOfAnEpisodeShowsItsTags() throws Exception {
        StartScreen.serveStubs();
        DataSource episode = DataSource.toDataSource("http://127.0.0.1:8765/episode1.wav");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The host");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Activity screen = StartScreen.launch("Audio487799");
        // Opens track info for Episode 1, which carries artist and year tags and no album tag.
        contextItem(screen, 0, 6);
        StartScreen.runUntilQuiet();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("The host", text(info, R.id.artist_text));
        assertEquals(null, text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("The first episode: a short tone.", text(info, R.id.description_text));
    }

    /** A live stream in the saved list, on a server that has no status page; counts the lookups. */
    private Activity launchWithUnreadableStream(AtomicInteger lookups) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // stream's URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counts every request; the handler answers 404 with no body (-1).
            lookups.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        saveList("Radio", "Talk all day", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                 AudioItem.Type.LIVE_STREAM);
        Activity screen = StartScreen.launch("Audio487799");
        contextItem(screen, 0, 6);
        StartScreen.runUntilQuiet();
        return screen;
    }

    @Test
    public void unreadableStreamShowsBasicInfoAndIsNotAskedAgain() throws Exception {
        AtomicInteger lookups = new AtomicInteger();
        Activity screen = launchWithUnreadableStream(lookups);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("Talk all day", text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        // A single lookup was made for the first info dialog.
        assertEquals(1, lookups.get());

        info.cancel();
        contextItem(screen, 0, 6);
        StartScreen.runUntilQuiet();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        // The second dialog shows without another request, so the count stays at 1.
        assertEquals(1, lookups.get());
    }

    @Test
    public void progressDialogWithoutItemEndsInToast() throws Exception {
        // A progress dialog that was up when the screen turned is restored with no item to look up
        // (Activity.restoreManagedDialogs creates and prepares it). Robolectric's ShadowActivity keeps
        // the managed dialogs itself and restores none, so the dialog is shown here as that restore does.
        saveList("Saved episode", "", "http://127.0.0.1:8765/episode1.wav", AudioItem.Type.REMOTE_FILE);
        Activity screen = StartScreen.launch("Audio487799");
        // Id 3 is the progress dialog, shown here with no track to look up, so the flow ends in
        // the toast.
        screen.showDialog(3);
        StartScreen.runUntilQuiet();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}

package com.torlaVio;

import static com.torlaVio.ScreenActions.contextAction;
import static com.torlaVio.ScreenActions.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio487794 from its launcher start, with its shipped playlist of two remote files, where its
 * paths differ from Audio487714's: the track info of a remote file, read through FileInfoTask and
 * shown by TrackInfoCallback; the toast of LookupFailureToast; the URI in the share texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio487794Test {
    private static final String RECORDING_1 = "http://127.0.0.1:8765/recording1.wav";
    private static final String RECORDING_2 = "http://127.0.0.1:8765/recording2.wav";

    @After
    public void tearDown() {
        StartScreen.shutDown();
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        DataSource tagged = DataSource.toDataSource(RECORDING_1);
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Activity screen = StartScreen.launch("Audio487794");

        contextAction(screen, 0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title is the playlist's, the tags give artist, album and year.
        assertEquals("Recording 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Artist", section(info, R.id.artist_heading, R.id.artist_text));
        assertEquals("The Album", section(info, R.id.album_heading, R.id.album_text));
        assertEquals("1999", section(info, R.id.year_heading, R.id.year_text));
        assertNull(section(info, R.id.shoutcast_heading, R.id.shoutcast_text));
        assertEquals("The first recording",
                     section(info, R.id.description_heading, R.id.description_text));
        // The progress dialog is gone, and nothing is left pending.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void fileWithUnreadableTagsShowsTheBasicInfo() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(RECORDING_2),
                                                  new IllegalArgumentException());
        Activity screen = StartScreen.launch("Audio487794");

        contextAction(screen, 1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Recording 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertNull(section(info, R.id.artist_heading, R.id.artist_text));
        assertNull(section(info, R.id.album_heading, R.id.album_text));
        assertNull(section(info, R.id.year_heading, R.id.year_text));
        assertEquals("The second recording",
                     section(info, R.id.description_heading, R.id.description_text));
    }

    @Test
    public void progressDialogWithNoItemShowsTheToast() {
        Activity screen = StartScreen.launch("Audio487794");
        // After a recreation the framework shows the managed progress dialog again, here with no
        // lookup pending; Robolectric restores no managed dialog, so the test shows it.
        screen.showDialog(3);
        StartScreen.runUntilQuiet();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void sharedTextsOfRemoteTracksCarryTheirUri() {
        Activity screen = StartScreen.launch("Audio487794");
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        StartScreen.runUntilQuiet();

        // What is playing: the service's now-playing text, then the track's address.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Recording 2 " + RECORDING_2,
                     shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // One track, from its row.
        contextAction(screen, 0, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Recording 1 " + RECORDING_1, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}

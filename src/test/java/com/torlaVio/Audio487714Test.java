/*
 * Robolectric tests that launch Audio487714 through StartScreen and drive it as a user would, by
 * tapping rows, clicking buttons, picking toolbar and context-menu items and answering dialogs.
 * Each test then compares the screen's text rendering from StartScreen.show, view state, toasts,
 * started intents or AudioService state with expected values. The private helpers perform one
 * gesture each and then call StartScreen.runUntilQuiet, so the assertions that follow read the
 * screen after that work has run. The tests share the screen field, which launch and
 * launchWithAutoPlay set, and shutDown after each test ends any activity a test built itself,
 * calls StartScreen.shutDown and resets DataSource.
 */
package com.torlaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The jobs of Audio487714, each from its launcher start with its shipped asset playlist. */
@RunWith(RobolectricTestRunner.class)
public class Audio487714Test {
    /**
     * The playlist title line, then one line per track as "title - description", each indented by
     * three spaces; the playing track's row puts " > " in place of those spaces, as
     * tappingARowPlaysItAndTheControlsFollowTheService expects.
     */
    private static final String ROWS = "Sounds\n   Chime - A high tone\n   Bell - A middle tone\n   Drop - A low tone\n";
    /**
     * The control line after the rows: the track title in brackets ("No track" when idle), the
     * current and total time in TimeFormat's m:ss, and the play/pause button that shows, here
     * "(play)".
     */
    private static final String IDLE = ROWS + "[No track] 0:00 / 0:00 (play)";
    /**
     * Extra key of the intent started for SetRingtoneService; it carries a RingtoneManager TYPE_
     * constant, read here with 0 as the fallback.
     */
    private static final String SET_TYPE = "com.torlaVio.SetRingtoneService.RINGTONE_TYPE";

    /**
     * The activity under test; the rotation and auto-play tests replace it after a recreation,
     * because the old instance's views no longer belong to the live screen.
     */
    private Activity screen;
    /**
     * Set only by launchWithAutoPlay, which builds its own controller rather than going through
     * StartScreen.launch; it stays null in every other test.
     */
    private ActivityController<Audio487714> ownLaunch;

    @After
    public void shutDown() {
        // Runs only for a self-built activity, stepping it through pause, stop and destroy before
        // StartScreen.shutDown.
        if (ownLaunch != null)  ownLaunch.pause().stop().destroy();
        StartScreen.shutDown();
        // Clears the file-descriptor transform and data sources that tagAssets registers, so every
        // asset no longer maps to the "asset" key in the next test.
        DataSource.reset();
    }

    @Test
    public void opensWithTitleRowsAndIdleControls() {
        assertEquals(IDLE, launch());
        // With no track loaded, the seek bar takes no input.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        launch();
        tapRow(1);
        // Row 1 is Bell, so its row gets the " > " marker; the total reads 0:10 from the asset's
        // length, and the button has switched to "(pause)".
        assertEquals("Sounds\n   Chime - A high tone\n > Bell - A middle tone\n   Drop - A low tone\n"
                + "[Bell] 0:00 / 0:10 (pause)", StartScreen.show(screen));

        // Advancing three seconds of virtual time lets playback move on. The bar must show at
        // least one second but no more than the service's own position, so it reflects a position
        // the service has reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        int position = StartScreen.service(AudioService.class).getCurrentPosition();
        assertTrue(bar.isEnabled() && bar.getProgress() >= 1000 && bar.getProgress() <= position);
        // The bar's maximum is the duration in milliseconds: 0:10 gives 10000.
        assertEquals(10000, bar.getMax());
        // The current-time label is TimeFormat of the bar's progress, for example 3000 ms gives
        // "0:03".
        assertEquals(TimeFormat.format(bar.getProgress()), text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void playPauseStopPreviousAndNext() {
        launch();
        AudioService service = StartScreen.service(AudioService.class);
        // Play with no row chosen starts the first track, Chime.
        assertTrue(click(R.id.play).endsWith("[Chime] 0:00 / 0:10 (pause)"));
        assertTrue(click(R.id.pause).endsWith("(play)"));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // The paused time blinks.
        View time = screen.findViewById(R.id.time_current);
        // Each 500 ms of looper time flips the paused time's visibility: hidden after the first
        // 500 ms, shown again after 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // It stops while the screen is stopped, and blinks again once it is back.
        StartScreen.screen().pause().stop();
        // While the screen is stopped, the same 500 ms leaves the time visible, so the blinking
        // does not run during that period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        StartScreen.screen().restart().start().resume();
        // After the restart, the screen settles, and the next 500 ms hides the time again, showing
        // that the blinking has resumed.
        StartScreen.runUntilQuiet();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        assertTrue(click(R.id.play).endsWith("[Chime] 0:00 / 0:10 (pause)") && service.isPlaying());
        // Next moves from Chime to Bell, the second row, and prev returns to Chime.
        assertTrue(click(R.id.next).endsWith(" > Bell - A middle tone\n   Drop - A low tone\n[Bell] 0:00 / 0:10 (pause)"));
        assertTrue(click(R.id.prev).startsWith("Sounds\n > Chime - A high tone\n   Bell"));

        // Stop is a toolbar menu item, not a button; afterwards the title is empty and the button
        // shows play again.
        select(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(StartScreen.show(screen).endsWith("(play)"));
    }

    @Test
    public void withNoPlaylistPreviousAndNextTellSo() {
        // A manager left LOADING (its process killed) keeps the screen waiting for a list that never comes.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torlaVio.Audio487714.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // Only the title line renders, with no track rows.
        assertEquals("Sounds\n[No track] 0:00 / 0:00 (play)", launch());
        click(R.id.prev);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // Clearing the first toast makes the next assertion prove that next raised its own toast.
        ShadowToast.reset();
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarMovesThePlaybackPosition() {
        launch();
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The x coordinate at the middle of the track between the paddings; with a 10000 ms
        // duration this point maps to 5000 ms.
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        // A press and a release at the same point, 10 ms apart, make a tap on the bar at its
        // middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, middle, bar.getHeight() / 2f, 0));
        StartScreen.runUntilQuiet();
        // Half of 10000 ms is 5000, which the control line shows as "0:05".
        assertEquals(5000, StartScreen.service(AudioService.class).getCurrentPosition());
        assertTrue(StartScreen.show(screen).endsWith("[Chime] 0:05 / 0:10 (pause)"));
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndMarkTheirIcons() {
        launch();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // The play button's colour filter serves as the accent tint; an indicator whose filter
        // equals it is marked as on.
        Object accent = ((ImageButton) screen.findViewById(R.id.play)).getColorFilter();
        // Shuffle starts off, so its icon does not carry the accent tint.
        assertNotEquals(accent, shuffle.getColorFilter());
        String[] shuffles = {"Shuffle is on", "Shuffle is off"};
        // Two clicks toggle shuffle on and then off; only after the first click (i == 0) does the
        // icon carry the accent.
        for (int i = 0; i < 2; i++) {
            click(R.id.indicator_shuffle);
            assertEquals(shuffles[i], ShadowToast.getTextOfLatestToast());
            assertEquals(i == 0, accent.equals(shuffle.getColorFilter()));
        }
        String[] repeats = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                       R.drawable.ic_repeat_black_24dp};
        // Three clicks cycle repeat through one track, all tracks and off: the icon is repeat-one
        // first and then plain repeat, and it is tinted for the first two states only.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(repeats[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2, accent.equals(repeat.getColorFilter()));
        }
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreCheckedAndKeptAcrossARestart() {
        launch();
        // Before any choice, the menu's off items for both modes are checked.
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked() && menu().findItem(R.id.repeat_mode_off).isChecked());
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        AudioService service = StartScreen.service(AudioService.class);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A full shutdown and a fresh launch check that the chosen modes come back in the menu
        // checks, the indicator tints and the service's playback order.
        StartScreen.shutDown();
        launch();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked() && menu().findItem(R.id.repeat_mode_all).isChecked());
        Object accent = ((ImageButton) screen.findViewById(R.id.play)).getColorFilter();
        assertEquals(accent, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(accent, ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, StartScreen.service(AudioService.class).getPlaybackOrder());
    }

    @Test
    public void sharesWhatIsPlayingAndGoToCurrentTrackToasts() {
        launch();
        select(R.id.share);
        // With nothing played yet, the share text names the app instead of a track.
        assertEquals("Listening to torlaVio Audio", sharedText());
        tapRow(2);
        select(R.id.share);
        // After Drop (row 2) plays, the share text names it.
        assertEquals("Listening to Drop", sharedText());
        select(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsProgressThenTheAssetTags() {
        launch();
        tagAssets();
        // Row 1 is Bell; tagAssets must run first so the lookup finds "Tag title" and "Tag
        // artist".
        contextItem(1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is up before the lookup finishes; once the screen settles, the info
        // dialog has replaced it.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        StartScreen.runUntilQuiet();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(info.isShown() && !progress.isShowing());
        // Title and artist come from the tags, while the description is the playlist's text for
        // Bell; the album section is hidden because no album tag was added.
        assertEquals("Tag title", text(info, R.id.title_text));
        assertEquals("Tag artist", text(info, R.id.artist_text));
        assertEquals("A middle tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void setsARingtoneThroughTheSettingsAndStorageDialogs() {
        launch();
        // With write-settings refused, the request first shows an explanation dialog, and its
        // positive button opens the system's MANAGE_WRITE_SETTINGS screen for a result.
        allowWriteSettings(false);
        contextItem(1, "Set as ringtone");
        assertEquals("To set a sound, allow this app to modify system settings.", answer(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

        allowWriteSettings(true);
        // Returning with RESULT_OK after write-settings is allowed moves on to the storage
        // request, made with code 1 for a ringtone, while the notification request below uses code
        // 2.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Reporting the grant starts SetRingtoneService with the ringtone type and the screen's
        // folder name.
        grantStorage(1);
        Intent set = shadowOf(screen.getApplication()).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SET_TYPE, 0));
        assertEquals("Audio487714", set.getStringExtra("com.torlaVio.SetRingtoneService.AUDIO_FOLDER"));
        // Once the service has run, a default ringtone URI is set.
        StartScreen.runUntilQuiet();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusedPermissionsDropTheRequest() {
        launch();
        // The rationale dialog first; its Yes asks for storage under the group's request code.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextItem(0, "Set as notification sound");
        assertEquals("To set a sound, allow this app to save the file to storage.", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A grant result of -1 (PERMISSION_DENIED) drops the request, so no service starts.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());

        // Back from the settings screen without the right: dropped; once it is given, the request goes on.
        grantStorage(-1);
        allowWriteSettings(false);
        contextItem(0, "Set as alarm sound");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Cancelling the settings screen while write-settings is still refused starts nothing.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
        // Once both rights are present, the same item goes straight to the service with TYPE_ALARM
        // and no dialog.
        allowWriteSettings(true);
        contextItem(0, "Set as alarm sound");
        assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(screen.getApplication()).peekNextStartedService()
                .getIntExtra(SET_TYPE, 0));
    }

    @Test
    public void refusesWithoutStorageARingtoneWithoutTelephonyAndALiveStream() {
        launch();
        grantStorage(-1);
        // With storage unmounted, the request ends in a toast; the state is mounted again
        // afterwards for the rest of the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(1, "Set as notification sound");
        assertEquals("No external storage: cannot set the notification sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        AlertDialog menu = contextMenu(0);
        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // With phone type none, the ringtone entry ends in a toast.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, "Set as ringtone");
        assertEquals("This device has no phone: a ringtone cannot be set.", ShadowToast.getTextOfLatestToast());
        menu = contextMenu(0);
        // The reopened menu lists four entries while the phone type stays none.
        assertEquals(4, menu.getListView().getAdapter().getCount());
        // Dismissed so that the next contextMenu call's getLatestDialog returns a new dialog.
        menu.dismiss();

        // The service plays this playlist as a manager would load it with a live stream: the screen adopts it.
        StartScreen.service(AudioService.class).setPlaylist(new Playlist.PlaylistBuilder("Audio487714/playlist_0",
                "Sounds").addTracks(new String[] {"http://127.0.0.1:8765/stream"}, new String[] {"Radio"},
                new String[] {"Live"}, new String[] {"stream"}).build());
        // Cycling the lifecycle makes the screen take up the playlist the service now holds, whose
        // track 0 is a live stream.
        StartScreen.screen().pause().stop().restart().start().resume();
        StartScreen.runUntilQuiet();
        contextItem(0, "Set as alarm sound");
        assertEquals("A live stream cannot be used as alarm sound.", ShadowToast.getTextOfLatestToast());
        // An alarm from a live stream ends in a toast and starts no service.
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
    }

    @Test
    public void sharesOneTrackFromItsRow() {
        launch();
        contextItem(2, "Share");
        assertEquals("Listening to Drop", sharedText());
    }

    @Test
    public void rotationKeepsTheListPositionThePlayingTrackAndAnOpenInfoDialog() {
        // Set before launch so the first layout is the landscape one.
        RuntimeEnvironment.setQualifiers("land");
        launch();
        tapRow(0);
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolled so that row 2 is the first fully visible row before the screen is recreated.
        rows.scrollToPosition(2);
        StartScreen.runUntilQuiet();
        assertEquals(2, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        tagAssets();
        contextItem(2, "Track info");
        StartScreen.runUntilQuiet();

        // After the recreation, screen is read again from StartScreen, because the old activity's
        // views are no longer shown.
        StartScreen.screen().recreate();
        StartScreen.runUntilQuiet();
        screen = StartScreen.screen().get();
        rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        // The restored info dialog belongs to the new activity and still shows row 2's details ("A
        // low tone").
        assertTrue(info.isShowing() && info.getOwnerActivity() == screen);
        assertEquals("Tag title", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A low tone", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // The playlist has three tracks (indices 0 to 2), so track 5 plays nothing and the screen
        // stays idle.
        assertEquals(IDLE, launchWithAutoPlay(5));
        // Ended by hand so the second launch begins from scratch.
        ownLaunch.pause().stop().destroy();
        StartScreen.shutDown();
        assertTrue(launchWithAutoPlay(2).endsWith(" > Drop - A low tone\n[Drop] 0:00 / 0:10 (pause)"));
        // A rotation later does not take the extra again.
        click(R.id.prev);
        ownLaunch.recreate();
        StartScreen.runUntilQuiet();
        assertTrue(StartScreen.show(screen = ownLaunch.get()).endsWith("[Bell] 0:00 / 0:10 (pause)"));
    }

    @Test
    public void broadcastsOfAnotherPlaylistLeaveTheControlsIdle() {
        launch();
        // The service is given a playlist with another id and starts playing it through a PLAY
        // intent.
        StartScreen.service(AudioService.class).setPlaylist(new Playlist.PlaylistBuilder("Audio487714/other",
                "Other").addTracks(new String[] {"bell.wav"}, new String[] {"X"}, new String[] {""},
                new String[] {"asset"}).build());
        screen.startService(new Intent("com.torlaVio.audio.action.PLAY", null, screen, AudioService.class)
                .putExtra("com.torlaVio.extra.TRACK_INDEX", 0));
        StartScreen.runUntilQuiet();
        assertTrue(StartScreen.service(AudioService.class).isPlaying());
        // Although the service plays, the screen keeps its idle controls for a playlist that is
        // not its own.
        assertEquals(IDLE, StartScreen.show(screen));
    }

    private String launch() {
        // Launches the screen by its name through StartScreen.
        screen = StartScreen.launch("Audio487714");
        return StartScreen.show(screen);
    }

    private String launchWithAutoPlay(int track) {
        // A launcher intent like StartScreen's, with the AutoPlayTrack extra added; setup takes
        // the activity through creation to resumed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(StartScreen.host(), Audio487714.class.getName()).putExtra("AutoPlayTrack", track);
        ownLaunch = Robolectric.buildActivity(Audio487714.class, launcher).setup();
        StartScreen.runUntilQuiet();
        return StartScreen.show(screen = ownLaunch.get());
    }

    /** The host's tags for the assets, which a device reads from the file: every asset opened has these. */
    private static void tagAssets() {
        // Every file descriptor opened becomes the key "asset", so the one set of tags below
        // serves each asset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets this uid and package's write-settings app-op to allowed or errored.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The user grants storage; for a pending request (its code, else -1) the host tells the screen. */
    private void grantStorage(int requestCode) {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // -1 means no request is pending, so the permission is only granted.
        if (requestCode != -1) {
            // A grant result of 0 is PERMISSION_GRANTED.
            screen.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {0});
        }
    }

    /** Presses a button of the permission dialog showing, and tells its message. */
    private static String answer(int button) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click, because the click goes on to handle the dialog.
        String message = text(dialog.getWindow().getDecorView(), android.R.id.message);
        dialog.getButton(button).performClick();
        // Idling lets the button's handler and whatever it posts run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private void tapRow(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        StartScreen.runUntilQuiet();
    }

    private String click(int id) {
        screen.findViewById(id).performClick();
        StartScreen.runUntilQuiet();
        return StartScreen.show(screen);
    }

    private Menu menu() {
        // The toolbar with id action_bar holds the screen's options menu.
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    private void select(int id) {
        // Runs the item as if the user had selected it.
        menu().performIdentifierAction(id, 0);
        StartScreen.runUntilQuiet();
    }

    private String sharedText() {
        // getNextStartedActivity takes the intent off the queue, so each call sees a new one.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row: the context menu that the host shows for it. */
    private AlertDialog contextMenu(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(row).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog menu, String title) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // contentEquals compares the CharSequence title with the String.
            if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Fails the test when the menu has no entry with that title.
        throw new AssertionError("No context item " + title);
    }

    private void contextItem(int row, String title) {
        pick(contextMenu(row), title);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

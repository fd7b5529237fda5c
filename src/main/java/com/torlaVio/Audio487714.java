/*
 * Shows an audio playlist with playback controls and drives three services: a bound AudioService,
 * a bound AudioCacheService and the Audio487714_PlaylistManager, which it reaches through started
 * intents and local broadcasts. onCreate either builds the playlist straight from resource arrays
 * or asks the manager to load or expand it. In the second case PlaylistManagerReceiver installs
 * the result later and passes it to the player through syncServicePlaylist. onStart binds both
 * services and registers three receivers, and onStop releases all of them, so service callbacks
 * only arrive between those two calls. Playback state reaches the screen through
 * AudioServiceReceiver and the once-a-second progressUpdater, while shuffle and repeat choices
 * live in shared preferences. Track-info lookups, the ringtone permission flow and the
 * cache-status pass in CacheSyncTask branch off the context menu and the service connections.
 */
package com.torlaVio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, track-click and context-menu listener, so refreshPlaylistView
 * passes the same instance three times to PlaylistAdapter. The playlist field holds the list on
 * screen. It is replaced when the manager delivers a loaded or expanded list, and it is swapped
 * for the service's own instance when playerConnection finds that both describe the same list.
 */
public class Audio487714 extends AndromoActivity
                        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Created in onCreate and assumed present by every later call that reaches the adapter, for
     * example onClick, playTrackAt and the receivers, none of which null-check it.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListPosition and restoreListPosition use this manager to remember and return to the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView()
    { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isDetailActivity()
    { return false; }

    @Override
    protected String getActivityTitleForAnalytics()
    { return getString(R.string.Audio487714_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics()
    { return "Audio"; }

    /**
     * Holds the last primary color from onToolbarSwatchReady and is used only to paint the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * -1 means the color has not been read yet. onCreate fills it from AppInfo, and it is passed
     * to AppInfo.getAppName when the fallback share text is built.
     */
    int themeColor = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    { return false; }

    @Override
    protected boolean isToolbarEnabled()
    { return true; }

    /**
     * Reachability is delegated to the static parentChecker with the "material" key, so every
     * instance of this screen uses the same checker.
     */
    @Override
    protected boolean isParentReachable()
    { return parentChecker.isReachable(this, "material"); }

    /**
     * A primary color of -1 means no swatch color, and the controls then keep their layout
     * background. The text color is always forwarded, and applyThemeColors treats -1 as a request
     * to read the color from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            { controls.setBackgroundColor(toolbarColor); }
        }

        applyThemeColors(textColor);
    }

    /**
     * Loads the content ad into the same contentAdLayout that onCreate fills, after the superclass
     * has done its own delayed loading.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray()
    { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Static, so one checker is shared by every instance of this activity for the lifetime of the
     * process.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * Reads saved state first so the playlist step can see whether a track-info dialog or lookup
     * was active. It then either asks the playlist manager for a list or builds one at once from
     * resources. The order matters: themeColor and the restored flags must be set before
     * loadPlaylist and refreshPlaylistView run, and applyThemeColors runs last because it looks up
     * the control views inflated from the stub.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be assigned here because onStart registers all three receivers on it and onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio487714_activity_title);

        // The controls live in a ViewStub that is inflated with the music_controls layout. Passing
        // NO_ID as the inflated id lets the inflated root keep the id its own layout gives it
        // instead of taking the stub's id.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)  musicControls.setVisibility(View.GONE);
        }

        // Control button handlers
        if (playButton == null)  playButton = findViewById(R.id.play);
        // play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later. The other buttons only need the listener, and every click goes to onClick, which
        // tells them apart by view id.
        if (playButton != null)  playButton.setOnClickListener(this);
        if (pauseButton == null)  pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)  pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)  prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)  nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)  shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)  repeatButton.setOnClickListener(this);

        // The recycler is required by the layout. It is used without a null check here and in many
        // later methods.
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the layoutManager
        recyclerView.setHasFixedSize(true);

        // A vertical linear manager. Its first fully visible position is what saveListPosition
        // stores.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The color is read only once per instance. The -1 sentinel set on the field keeps any
        // later value from being overwritten.
        if (themeColor == -1)  themeColor = AppInfo.getThemeColor(this);

        // Becomes true when a track-info lookup was in flight at save time, which was recorded by
        // storing pendingItem under "GettingTrackInfo". It then forces a zero maximum age below.
        boolean gettingTrackInfo = false;
        // The keys match the ones written by onSaveInstanceState. A missing scroll key falls back
        // to 0, and a restored status text is shown again straight away through setTrackTitle.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)  gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)  setTrackTitle(statusText);

            // These three flags are restored so that a recreated screen keeps its refresh item and
            // any spinner request, and knows which way the playlist is built, even when the
            // manager branch below does not recompute them.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra is read only on a fresh start, so recreation does not start the
        // track again. -1 means no request. refreshPlaylistView or playerConnection consumes the
        // request once both a playlist and the service exist.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every creation, so only an explicit AutoPlayTrack index can start playback
        // from this screen's launch.
        autoPlayPending = false;

        // If the manager is idle, the screen decides here how to get its list. If the manager is
        // busy, its broadcast will deliver the list later and this method only restores the
        // related flags.
        if (!Audio487714_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the list is expandable is decided from the track types and files resource
            // arrays. An expandable list is loaded or expanded by the manager service, and any
            // other list is built locally.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio487714_track_types, R.array.Audio487714_track_files);
            if (playlistExpandable)
            {
                // A zero maximum age is passed when the activity is being recreated with the
                // track-info dialog open or a track-info fetch pending. Otherwise the limit is
                // one day.
                long maxAge = (showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
                // Keeps the refresh item in the options menu for manager-driven lists.
                // onCreateOptionsMenu removes the item whenever this is false.
                refreshNeeded = true;
                // The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
                // the receiver call expandPlaylist.
                loadPlaylist(maxAge);
            }
            else
            {
                // The path "Audio487714/playlist_0" is the same one expandPlaylist uses for its
                // template, so lists built either way carry the same path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio487714/playlist_0";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio487714_track_files,
                                       R.array.Audio487714_track_titles,
                                       R.array.Audio487714_track_descriptions, R.array.Audio487714_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from the saved preferences through getShuffleMode and
                // getRepeatMode. On this first build the playlist field is still null, so a
                // missing preference would fall back to the service or to the defaults.
                loaded.playbackOrder = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // The playlist must be assigned before refreshPlaylistView, which creates the
                // adapter around it and handles any autoplay request.
                this.playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading or expanding. On a fresh start the flags are
            // recomputed. On recreation the values restored from the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio487714_track_types, R.array.Audio487714_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the menu does not exist yet, showRefreshProgress only records progressWhenReady,
            // and onCreateOptionsMenu expands the refresh item later.
            if (Audio487714_PlaylistManager.isExpanding(this))  showRefreshProgress();
        }

        // Volume Control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)  rotation = display.getRotation();

        // Passing -1 reads the text color from the toolbar theme. onToolbarSwatchReady may call
        // this again later with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Binds the player and the cache services and registers the receivers on each start. The
     * outcomes arrive asynchronously in playerConnection, cacheConnection and the receivers'
     * onReceive.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while one is still pending. onStop clears both flags
        // so the next start binds again.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.torlaVio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.torlaVio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the result of bindService, so onStop unbinds only if the system
        // accepted the bind. cacheConnection sets it true again once the connection is made.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when its field is null, which keeps registration to one
        // per start. onStop unregisters each receiver and nulls the field so the next onStart
        // registers a new one.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.torlaVio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.torlaVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.torlaVio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.torlaVio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.torlaVio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)  broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.torlaVio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.torlaVio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)  broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter =
                    new IntentFilter("com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.torlaVio.Audio487714.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)  broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // audioService is not cleared in onStop, so after a restart this may reflect the service
        // object from the earlier binding until playerConnection reports the new one.
        updatePlaybackUi();
    }

    /**
     * Only manager-driven lists are refreshed on return. An EXPANDED status runs the expansion
     * again, a SAVED status reloads the stored list with a one-day maximum age, and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio487714_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Runs in this order: stop blinking, hand the playlist to the manager for saving, cancel the
     * cache pass, unbind both services, unregister the receivers, and drop cached views. Nulling
     * trackTitleView and progressBar makes setTrackTitle and updatePlaybackUi look the views up
     * again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        stopBlinking();

        // The playlist is not saved while the manager is still saving or expanding, so an
        // in-flight operation keeps control of the stored file.
        if (playlistExpandable && !Audio487714_PlaylistManager.isSavingOrExpanding(this))  savePlaylist();

        // cancel(true) also makes isCancelled() true, which ends the loops in doInBackground and
        // stops onPostExecute from touching the adapter.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindService has already been called in both states, so the connection is registered and
        // must be released whether or not onServiceConnected has run yet.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)  unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels a running track-info lookup so its listener does not reopen dialogs on a finished
     * activity, and drops the references to the pending item and the service.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 3 is the spinner shown while track information is fetched. Dialog 2 shows the result.
     * Any other id goes to the superclass. Both of this class's dialogs are reopened through
     * showDialog, and onPrepareDialog fills them each time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner stops the lookup, forgets the item and removes the
                // dialog, so the next showDialog(3) creates a fresh spinner. All of this happens
                // only while a task is recorded in infoTask.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // Both OK and cancel clear showingTrackInfo, so a later recreation does not
                    // reopen the dialog or give the list a zero maximum age for its sake.
                    public void onClick(DialogInterface dialog, int whichButton)
                    { showingTrackInfo = false; }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    { showingTrackInfo = false; }
                }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, copies the trackInfo fields into the view. For dialog 3, starts the lookup for
     * pendingItem, so every showDialog(3) triggers a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // The fields are copied only while the dialog is meant to be showing and its view
            // exists. Each optional section hides its heading, divider line and text together when
            // its value is null or empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // A null or empty title is replaced by the track_has_no_title string, so the
                    // title line is never blank.
                    String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                                trackInfoTitle : getString(R.string.track_has_no_title));
                    title.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)  artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)  artistLine.setVisibility(View.VISIBLE);
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)  artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)  artistLine.setVisibility(View.GONE);
                    if (artist != null)  artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)  albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)  albumLine.setVisibility(View.VISIBLE);
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)  albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)  albumLine.setVisibility(View.GONE);
                    if (album != null)  album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)  yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)  yearLine.setVisibility(View.VISIBLE);
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)  yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)  yearLine.setVisibility(View.GONE);
                    if (year != null)  year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)  shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)  shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)  shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)  shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)  shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)  descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)  descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog content has been laid
                        // out. trackInfoScrollY is 0 for a new lookup and holds the saved offset
                        // when the dialog is rebuilt after recreation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                                            {
                                                public void run()
                                                { scrollView.scrollTo(0, trackInfoScrollY); }
                                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)  descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)  descriptionLine.setVisibility(View.GONE);
                    if (description != null)  description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Three paths are possible. A live stream is looked up as a status page through
            // MetadataTask. An asset is read through AssetInfoTask from a file descriptor. Any
            // other item is read through FileInfoTask from its uri. Every path ends in
            // showTrackInfo or onTrackInfo, which clear infoTask and pendingItem.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // isNewBadHtml is false when the uri is null or was last reported as not being
                    // a status page. In that case the network lookup is skipped and only the
                    // playlist title and description are shown.
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        LookupListener listener = new LookupListener()
                        {
                            public void onLookupResult(LookupResult result)
                            { Audio487714.this.showTrackInfo(item, result); }
                            // Only the two status-page error codes record the uri in lastBadHtml,
                            // so the next request for the same stream skips the lookup. This
                            // callback does not touch the dialogs.
                            public void onLookupError(String uri, int code)
                            { if (code == ERROR_NOT_STATUS_PAGE || code == ERROR_NO_STATUS_PAGE)  lastBadHtml = uri; }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, LookupResult.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        // On a result, clears the lookup state and removes the spinner, then fills
                        // the fields. The tag title wins only when it is non-empty, otherwise the
                        // playlist title is used. A null result leaves album, artist and year
                        // empty, and the description always comes from the playlist item.
                        public void onTrackInfo(TagInfo result)
                        {
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            trackInfoTitle = (result != null && result.title != null && result.title.length() > 0 ?
                                                      result.title : item.title);
                            trackInfoAlbum = (result != null ? result.album : "");
                            trackInfoArtist = (result != null ? result.artist : "");
                            trackInfoYear = (result != null ? result.year : "");
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Asset names are prefixed with the playlist folder when it is non-empty. For
                    // example, folder "music" with uri "a.mp3" opens "music/a.mp3", and an empty
                    // or null folder opens "a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            AssetManager assets = getAssets();
                            String fromUri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String assetName = (folder != null && !"".equals(folder) ?
                                                        folder + "/" + fromUri : fromUri);
                            assetTask.execute(assets.openFd(assetName));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                             {
                                                 public void run()
                                                 { Audio487714.this.showTrackInfo(item, LookupResult.empty()); }
                                             });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item, for example when the spinner is prepared again after the
                // item was cleared, the spinner is removed on a later message loop turn rather
                // than inside onPrepareDialog.
                if (handler != null)
                {
                    handler.post(new Runnable()
                                 {
                                     public void run()
                                     { Audio487714.this.removeDialog(3); }
                                 });
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Writes the keys that onCreate reads back. "GettingTrackInfo" is present only while a lookup
     * is pending, and its presence is what makes onCreate load the list with a zero maximum age.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the info dialog is shown.
        // Otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The visible row is stored every time the screen leaves the foreground. refreshPlaylistView
     * reads it back through restoreListPosition.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The share item is promoted to an always-visible action when sharing is enabled, and removed
     * otherwise. The refresh item is kept only when refreshNeeded is set. Its MenuItem is stored
     * so showRefreshProgress can expand it, and a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)  showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes. Any playback order other than
     * SEQUENTIAL checks "shuffle on". A repeat mode other than ALL_TRACKS or ONE_TRACK leaves
     * "repeat off" checked.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null)
            {
                int selectId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.PlaybackOrder.SEQUENTIAL)  selectId = R.id.shuffle_mode_on;
                MenuItem selectedShuffle = shuffleMenu.findItem(selectId);
                if (selectedShuffle != null)  selectedShuffle.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null)
            {
                int selectId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ALL_TRACKS:
                        selectId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        selectId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem selectedRepeat = repeatMenu.findItem(selectId);
                if (selectedRepeat != null)  selectedRepeat.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns handled, or else the superclass result. The shuffle choices do not set handled, so
     * the superclass also sees them after the mode changes. The repeat choices count as handled
     * only when a playlist exists.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                { startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The share text is built in order. If the service is prepared, it is "listening to"
            // plus the now-playing text (skipped when that text is the no_track placeholder), with
            // the current item's uri appended if the item is a URL. Otherwise describeTrack of the
            // playlist's current item is used. If the text is still empty, the app name is used.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String trackIntroText = audioService.getNowPlayingText();
                    if (trackIntroText != null && trackIntroText.length() > 0 &&
                            !trackIntroText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackIntroText);
                    }
                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null && nowItem.isUrl())
                    {
                        if (shareText.length() > 0)  shareText += " ";
                        shareText += nowItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem nowItem = playlist.getCurrentItem();
                    shareText = describeTrack(nowItem);
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // This entry only shows the no_current_track message. It does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The row position is saved first so that refreshPlaylistView scrolls back to it once
            // the expanded list arrives. expandPlaylist also shows the refresh spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1, 2 and 3 are the same values used for the context-menu groups and by
     * setRingtoneWithPermission: ringtone, notification sound and alarm sound. The pending request
     * is cleared afterwards in every case, including denial and codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Routes every control button by view id. A null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)  return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the screen's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist. Nothing happens before the service
            // is connected.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.skipCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.torlaVio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.torlaVio.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            { startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            { startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this list, prev and next are forwarded to it. Otherwise
            // only the local current index moves and the rows are redrawn, with no playback
            // started.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)  adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)  adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other mode counts as on and
            // switches off. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change
            // shows a short toast.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
            { setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on)); }
            else
            { setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); }
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Each entry's item id is the adapter position, and onContextItemSelected reads it back with
     * getItemId. The group id picks the action: 6 for info, 1 for ringtone, 2 for notification, 3
     * for alarm and 4 for share. Invalid positions add nothing. Only a non-null item gets the info
     * entry and its own title as the header.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int adapterPos)
    {
        if (playlist != null && playlist.isValidIndex(adapterPos))
        {
            AudioItem item = playlist.getItem(adapterPos);
            if (item != null)
                { menu.setHeaderTitle(item.title);
                  menu.add(6, adapterPos, 0, R.string.audio_context_menu_track_info);}
            else
                { menu.setHeaderTitle(R.string.audio_context_menu_title); }

            // The ringtone entry also requires telephony, matching the check in setAsRingtone. The
            // notification and alarm entries depend only on their flags.
            if (ringtoneEnabled && hasTelephony())
                { menu.add(1, adapterPos, 0, R.string.audio_context_menu_ringtone); }
            if (notificationEnabled)
                { menu.add(2, adapterPos, 0, R.string.audio_context_menu_notification_sound); }
            if (alarmEnabled)
                { menu.add(3, adapterPos, 0, R.string.audio_context_menu_alarm_sound); }
            if (shareEnabled)
                { menu.add(4, adapterPos, 0, R.string.audio_context_menu_share); }
        }
    }

    /**
     * The item id carries the adapter position and the group id selects the action. An id of -1
     * and any unknown group go to the superclass. Every group matched here returns true, even when
     * its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int adapterPos = item.getItemId();
        if (adapterPos == -1)  return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // The item is stored in pendingItem before showDialog(3), because onPrepareDialog
            // starts the lookup from that field.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(adapterPos);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 first need the system write-settings permission. When it is missing,
            // the group number and position are remembered, and onActivityResult continues once
            // the settings screen returns.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, adapterPos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, adapterPos);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, adapterPos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, adapterPos);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, adapterPos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, adapterPos);
                    }
                }
                break;

            // Shares the text from describeTrack for the chosen row, falling back to the app-name
            // text. A missing item or a missing playlist shows an error message instead.
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(adapterPos);
                        if (shareItem != null)
                        {
                            String infoText = describeTrack(shareItem);
                            if (infoText.length() == 0)
                            {
                                infoText = getString(R.string.listening_to,
                                                     AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, infoText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)  startActivity(shareIntent);
                }
                break;

            // Download-then-play works only for remote items that are not live streams. A PLAY
            // intent for this row is wrapped in a PendingIntent and given to the cache download as
            // its autoplay action, together with a PendingIntent that reloads the saved playlist.
            // Each PendingIntent takes its own request code from RequestCodes.next().
            case 11:
                if (playlist != null)
                {
                    AudioItem cachedItem = playlist.getItem(adapterPos);
                    if (cachedItem != null && cachedItem.isRemote() && !cachedItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = cachedItem.title;
                        Intent playIntent = new Intent("com.torlaVio.audio.action.PLAY", null, this,
                                                       AudioService.class);
                        playIntent.putExtra("com.torlaVio.extra.TRACK_INDEX", adapterPos);
                        playIntent.putExtra("com.torlaVio.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                        {
                            playIntent.putExtra("com.torlaVio.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.torlaVio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio487714_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.torlaVio.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio487714_PlaylistManager.createLoadIntent(this,
                                                                                         "Audio487714_playlist.json");
                        playIntent.putExtra("com.torlaVio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // If the cache service is bound, it is called directly. Otherwise the
                            // same download is requested with a DOWNLOAD intent that carries the
                            // uri and the autoplay PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(cachedItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.torlaVio.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.torlaVio.extra.FROM_URI", cachedItem.uri);
                                cacheIntent.putExtra("com.torlaVio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.torlaVio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without playing, for remote items that are not live streams. The direct
            // call and the DOWNLOAD intent with AUTOPLAY false are two routes to the same request.
            case 12:
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(adapterPos);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.torlaVio.AudioCache.action.DOWNLOAD",
                                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.torlaVio.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.torlaVio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.downloadFile(downloadItem.uri);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service. Without it, the choice does
            // nothing.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem cancelItem = playlist.getItem(adapterPos);
                    if (cancelItem != null)  cacheService.cancelDownload(cancelItem.uri);
                }
                break;

            case 14:
            case 15:
                playTrackAt(adapterPos);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing. Auto start is turned off before the intent is sent.
            case 16:
                if (audioService != null && playlist != null &&
                    (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPos)))
                {
                    audioService.skipCount = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                    (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPos)))
                {
                    audioService.skipCount = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Restart seeks to 0 when the row is the current track of the service's list. In
            // either case a bound cache service has the item's stored size reset to 0. The rows
            // are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPos))
                    {
                        audioService.skipCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(adapterPos), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUri(adapterPos), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)  adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(adapterPos);
                    if (cacheItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.torlaVio.AudioCache.action.DELETE", null,
                                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.torlaVio.extra.FROM_URI", cacheItem.uri);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(cacheItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions, such as the NO_POSITION a recycler reports for a row being removed, are
     * ignored.
     */
    @Override
    public void onTrackClick(int adapterPos)
    {
        if (adapterPos < 0)  return;
        playTrackAt(adapterPos);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request is still pending, the flow moves on to the
     * storage permission step. If it was not granted, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventAction()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The state of the track-info dialog. It is saved and restored across recreation so the dialog
     * can be rebuilt with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Mirrors the text last given to setTrackTitle, even when the title view was not found.
     * Several checks compare it with the no_track placeholder to tell a real title from the idle
     * state.
     */
    private String statusText;
    /**
     * Besides showing progress, the seek bar is the view that progressUpdater uses to schedule its
     * next run.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single toast is reused, so quick successive mode changes replace its text instead of
     * queuing new toasts.
     */
    private Toast toast = null;

    /**
     * accentColor tints the main buttons, the time texts and active shuffle or repeat icons.
     * controlColor tints the inactive icons. Both keep these defaults until applyThemeColors runs.
     */
    private int accentColor = 0xDFFFFFFF;
    private int controlColor = 0xDFFFFFFF;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The flags gating the context-menu actions and the share action. Each is set true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Makes the current-time text blink while paused. Each tick shows or hides the text according
     * to blinkVisible and then flips it. Ticks do nothing until currentTimeView has been found.
     * stopBlinking ends it and leaves the text visible.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    private int rotation = -1;

    /**
     * playlistExpandable selects whether the list comes from the manager or from resources.
     * refreshNeeded keeps the refresh menu item. progressWhenReady remembers a spinner request
     * made before refreshMenuItem existed.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * autoPlayTrack is a requested index, -1 for none. autoPlayPending asks for track 0 instead.
     * Both are consumed once a playlist and the service are both available.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Created with the activity on the main thread, so posted runnables run on that thread and may
     * touch views and show dialogs.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * serviceBinding is true from bindService until onStop. serviceBound is true from
     * onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager broadcastManager;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStatusNotifier cacheStatusNotifier;
    private CacheSyncTask cacheTask;

    /**
     * infoTask is non-null while a track-info lookup runs. pendingItem is the item being looked
     * up. lastBadHtml is the last stream uri reported as not being a status page.
     */
    InfoTask infoTask;
    AudioItem pendingItem;
    volatile String lastBadHtml;

    /**
     * The ringtone request waiting for a permission answer: the group or request code 1 to 3 and
     * the row position, both -1 when nothing is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * While the service plays, this runnable updates the seek bar and time once a second and
     * reschedules itself through the seek bar, stopping as soon as the service is not playing. A
     * position of -1 is passed to the seek bar as is, but the time text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
        {
            public void run()
            {
                if (audioService != null)
                {
                    if (progressBar != null)
                    {
                        int currentPosition = audioService.getCurrentPosition();
                        if (currentPosition != -1)
                        {
                            progressBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormat.format(currentPosition));
                        }
                        else
                        {
                            progressBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            progressBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * On connect, refreshes the controls, starts blinking if this list is paused, and reconciles
     * the playlists. A service with no list or an empty list gets this screen's list without auto
     * start. A service already holding the same list gives its instance to the screen and the
     * adapter, so both share one current index and state. Any pending autoplay request is then
     * honoured.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The service is taken from the binder's serviceReference. Every use below is
                // null-checked, so a missing service leaves the screen in its idle state.
                audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                serviceBound = true;

                updatePlaybackUi();

                if (audioService != null && isPlayingCurrentPlaylist())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)  blinker.start();
                    }
                }

                if (playlist != null && audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                        audioService.setAutoStart(false);
                    }
                    else
                    {
                        if (playlist.isSameAs(currentPlaylist))
                        {
                            playlist = currentPlaylist;
                            audioService.skipCount = 0;
                            audioService.setAutoStart(false);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)  ((PlaylistAdapter)adapter).setPlaylist(currentPlaylist);
                        }
                    }

                    // An explicit autoplay index wins over the track-0 request, and both requests
                    // are cleared once one is used.
                    if (autoPlayTrack >= 0)
                    {
                        Audio487714.this.playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        Audio487714.this.playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            // Only serviceBound is cleared. audioService keeps its reference until onDestroy, and
            // the later calls on it are guarded by null checks rather than by this flag.
            public void onServiceDisconnected(ComponentName className)
            {
                serviceBound = false;
            }
        };

    /**
     * Selects the shared "audio_cache.dat" file, merges this screen's own "Audio487714_cache.dat"
     * into it, and then starts a CacheSyncTask. If no playlist exists yet, that task finds nothing
     * to check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio487714_cache.dat");
                (cacheTask = new CacheSyncTask()).execute();
            }

            // The notifier is dropped with the connection. cacheService itself is left as it was.
            public void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;
                cacheStatusNotifier = null;
            }
        };

    /**
     * The view is looked up on first use and then cached. If it cannot be found, the call does
     * nothing.
     */
    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null)  currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)  currentTimeView.setText(currentTimeText);
    }

    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)  totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)  totalTimeView.setText(totalTimeText);
    }

    /**
     * statusText is stored before the view lookup, so the text survives into onSaveInstanceState
     * even when the title view is missing.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)  trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)  trackTitleView.setText(trackTitle);
    }

    /**
     * The seek bar is looked up again on each call. With no service, or a service playing another
     * list, everything is reset to the idle state: disabled bar, 0:00 times, the no_track title
     * and no blinking. Otherwise the bar takes the service duration as its maximum and its current
     * position, and starts the updater if the service is playing.
     */
    private void updatePlaybackUi()
    {
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)  adapter.notifyDataSetChanged();
            }
            else
            {
                progressBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title is
                    // missing or still the no_track placeholder, so a title or error text that is
                    // already showing stays.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    { setTotalTimeText(TimeFormat.format(totalTime)); }
                    else
                    { setTotalTimeText("0:00"); }
                    if (audioService.isPlaying())
                    { progressBar.postDelayed(progressUpdater, 1000L); }
                }
                else
                {
                    progressBar.setProgress(0);
                }

                // Only drags made by the user are handled. They seek the service only while it
                // still plays this list, but the time text follows the thumb in either case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())  audioService.seekTo(progress);

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller reports playing
     * and the service is playing this screen's list, so playback of another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)  playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
            { playButton.setVisibility(View.GONE); }
            else
            { playButton.setVisibility(View.VISIBLE); }
        }
        if (pauseButton == null)  pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            { pauseButton.setVisibility(View.VISIBLE); }
            else
            { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * Has no effect until currentTimeView has been found. When it runs, the blinker stops and the
     * text is left visible, whatever state the last tick left it in.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)  return;

        if (toast == null)  toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A textColor of -1 takes the text color of the toolbar theme when the theme attribute is set.
     * If it is not set, accentColor keeps its previous value. controlColor becomes the theme's
     * secondary text color derived from the accent, or the accent itself without a toolbar theme.
     * Both are then applied to every control found.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = textColor;
            }
        }
        else
        {
            accentColor = textColor;
        }

        controlColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            controlColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null)  play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)  pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)  trackTitle.setTextColor(accentColor);
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)  timeCurrent.setTextColor(accentColor);
        ImageView prev = findViewById(R.id.prev);
        if (prev != null)  prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null)  next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)  shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)  repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)  timeTotal.setTextColor(accentColor);
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given maximum age. The
     * outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.torlaVio.Audio487714.PlaylistManager.action.LOAD", null,
                                       this, Audio487714_PlaylistManager.class);
        loadIntent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", "Audio487714_playlist.json");
        loadIntent.putExtra("com.torlaVio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * If the refresh item does not exist yet, the request is recorded in progressWhenReady so that
     * onCreateOptionsMenu can replay it. Otherwise the item's action view is expanded.
     */
    private void showRefreshProgress()
    {
        progressWhenReady = false;

        if (refreshMenuItem == null)
        {
            progressWhenReady = true;
            return;
        }

        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    /**
     * Clears any recorded request in either case, and collapses the action view only when the item
     * exists.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem == null)
        {
            progressWhenReady = false;
            return;
        }

        progressWhenReady = false;
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    /**
     * The playlist's current index moves even without a service. Playback starts only when the
     * adapter has an item at that index and the service is connected. A not-yet-bound service is
     * bound with the same play intent, and playerConnection refreshes the controls once it
     * arrives.
     */
    private void playTrackAt(int itemIndex)
    {
        if (playlist != null)  playlist.setCurrentIndex(itemIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(itemIndex) : null);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.torlaVio.extra.TRACK_INDEX", itemIndex);
            startService(serviceIntent);

            // Nulling the cached view makes the next setTrackTitle look up the title view again.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getSettingsPrefs()
    { return getSharedPreferences("com.torlaVio.AudioActivity", Context.MODE_PRIVATE); }

    /**
     * Repeat mode resolves in this order: the saved preference, the playlist, the service, then
     * OFF. loadSavedRepeatMode passes OFF as the default, so it returns null only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Resolves like getRepeatMode: the saved preference, the playlist, the service, then
     * SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.playbackOrder;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getPlaybackOrder();
                }
                else
                {
                    shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
     * constant. Only setRepeatMode writes this key, and it stores a constant's name.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode saved = null;
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null)
        {
            saved = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                                                    Playlist.RepeatMode.OFF.name()));
        }
        return saved;
    }

    /**
     * The shuffle mode is stored under "PLAYLIST_MODE" by setShuffleMode and read back with
     * valueOf, with SEQUENTIAL as the default.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    private Playlist.PlaybackOrder loadSavedShuffleMode()
    {
        Playlist.PlaybackOrder saved = null;
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null)
        {
            saved = Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE",
                                                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return saved;
    }

    /**
     * Gives the manager a template playlist with this screen's path, automatic expand mode,
     * current modes and owner class, then starts EXPAND with the four track resource array ids and
     * the JSON file name, asking for a save afterwards. The spinner is hidden again on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.torlaVio.Audio487714.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Audio487714_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistTemplate = new Playlist.PlaylistBuilder(this);
        playlistTemplate.path = "Audio487714/playlist_0";
        playlistTemplate.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistTemplate.playbackOrder = getShuffleMode();
        playlistTemplate.repeatMode = getRepeatMode();
        playlistTemplate.ownerClassName = getClass().getName();
        Audio487714_PlaylistManager.setLoadedPlaylist(playlistTemplate.build());

        expandIntent.putExtra("com.torlaVio.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio487714_track_files);
        expandIntent.putExtra("com.torlaVio.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio487714_track_titles);
        expandIntent.putExtra("com.torlaVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio487714_track_descriptions);
        expandIntent.putExtra("com.torlaVio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio487714_track_types);
        expandIntent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", "Audio487714_playlist.json");
        expandIntent.putExtra("com.torlaVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * The current playlist, which may be null, is handed to the manager before SAVE starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.torlaVio.Audio487714.PlaylistManager.action.SAVE", null,
                                       this, Audio487714_PlaylistManager.class);
        saveIntent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", "Audio487714_playlist.json");
        Audio487714_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The adapter is created on the first call and afterwards only given the new list, then the
     * saved row is scrolled back into view. An explicit autoplay index plays only if the service
     * is stopped, or paused on a different list, and the request is dropped either way. Without a
     * playlist or a service, the requests wait for playerConnection.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)  return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio487714));
        }
        else
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    Audio487714.this.playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit index, the method stops here unless track 0 was requested.
                // The track-0 request follows the same stopped-or-paused-elsewhere rule.
                if (!autoPlayPending)  return;

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    Audio487714.this.playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, with 0 used when none is fully visible, and, when a
     * playlist exists, its playback state name and current index, all in this activity's private
     * preferences. restoreListPosition reads back listIndex.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)  index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)  layoutManager.scrollToPosition(index);
        }
    }

    /**
     * True only when the service exists, a playlist exists, and the service's list counts as the
     * same list as the one on screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    // Hands the freshly loaded playlist to the service, keeping the current track if the lists match.
    private void syncServicePlaylist(Playlist updatedPlaylist)
    {
        // Both callers have already set playlist to updatedPlaylist, so the first test asks
        // whether the service already holds this very list. If the service plays a different list,
        // the method returns without changing the service. Otherwise the current track is carried
        // over: the service list's index is used if it still points at the service's current item,
        // or else the item is looked up in the new list by value and then by uri.
        if (audioService != null && updatedPlaylist != null)
        {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null)
            {
                if (!currentList.isIdenticalTo(playlist))
                {
                    if (!currentList.isSameAs(updatedPlaylist))  return;

                    int trackIndex = currentList.getCurrentIndex();
                    // For example, if the service list's index is -1 but the service reports an
                    // item found at position 5 of the new list, by indexOf or failing that by uri,
                    // position 5 becomes current. An item that cannot be found leaves the new
                    // list's index unchanged.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            trackIndex = updatedPlaylist.indexOf(item);
                            if (trackIndex == -1)
                                { trackIndex = updatedPlaylist.indexOfUri(item.uri); }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (updatedPlaylist.isValidIndex(trackIndex))
                        { updatedPlaylist.setCurrentIndex(trackIndex); }
                }
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.skipCount = 0;
        }
    }

    /**
     * The local list is shuffled when SHUFFLE is chosen. The service's list gets the same order
     * and is shuffled only if there is no local list or its order differs from the local one, so a
     * shared instance is not shuffled twice. commit writes the preference synchronously. Menu
     * calls pass a null prompt and show no toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String prompt)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE)
            { playlist.shuffle(); }
        }
        Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (currentPlaylist != null)
        {
            currentPlaylist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE &&
                    (playlist == null || !currentPlaylist.hasSameOrder(playlist)))
            {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null)
        {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0)  showToast(prompt);
    }

    /**
     * The service, the local list, the icon and the preference are all updated. Unlike shuffle,
     * repeat needs no reordering.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt)
    {
        if (audioService != null)  audioService.setRepeatMode(repeatMode);
        if (playlist != null)  playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null)
        {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0)  showToast(prompt);
    }

    /**
     * An active shuffle is shown by tinting the icon with accentColor. Sequential and any other
     * order restore the plain icon in controlColor.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. Both active modes end up tinted with accentColor,
     * while OFF and any other mode show the plain icon in controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Always true below Android M, where writing system settings needs no runtime grant.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    private boolean canWriteSettings()
    { return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)); }

    /**
     * The request is remembered before the dialog opens. The positive button opens this package's
     * system write-settings page with request code 50, which onActivityResult handles. The
     * negative button or cancelling clears the pending request.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestType = requestCode;
        pendingRequestTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.torlaVio"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                    }
                }
            };
        showPermissionDialog(message, clickListener, new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            });
    }

    /**
     * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a device
     * without it.
     */
    @SuppressWarnings("AccessStaticViaInstance")
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeNameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid item at the
     * position, not a live stream, and telephony for the ringtone type only. Each failure shows
     * its own message. When all pass, SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem ringtoneItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (ringtoneItem == null)
                {
                    Toast.makeText(Audio487714.this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
                else if (ringtoneItem.type.isLiveStream())
                {
                    Toast.makeText(Audio487714.this, getString(R.string.unable_to_set_live_stream,
                                                               getRingtoneTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(Audio487714.this, R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent ringtoneIntent = new Intent(Audio487714.this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.torlaVio.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                    ringtoneIntent.putExtra("com.torlaVio.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                    ringtoneIntent.putExtra("com.torlaVio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            }
            else
            {
                Toast.makeText(Audio487714.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio487714.this, getString(R.string.unable_to_set_no_external_storage,
                                                       getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request so that the permission answer can resume it. If storage permission is
     * missing, either a rationale dialog or a direct system prompt follows, and the answer arrives
     * in onRequestPermissionsResult with the same code. If permission is already granted, the
     * ringtone is set at once and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestType = requestCode;
        pendingRequestTrack = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingRequestType when the
                                    // button is pressed, which is still the code recorded when
                                    // this dialog opened unless another request replaced it.
                                    ActivityCompat.requestPermissions(Audio487714.this,
                                                                      new String[] {permission}, pendingRequestType);
                                    break;

                                default:
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                            }
                        }
                    };
                showPermissionDialog(message, clickListener, new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Builds the details as "title (album, artist, year)", skipping empty parts, and appends the
     * uri for URL items. For example, title "Song" with album "A", artist "B" and an empty year
     * gives "Song (A, B)". With no details at all it gives just "Song". The result is wrapped in
     * the listening_to string, or left empty when there is nothing to show.
     */
    private String describeTrack(AudioItem item)
    {
        String nowText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)  title += ", " + artist;
                        if (hasYear)  title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)  title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isUrl())
                {
                    if (title.length() > 0)  title += " ";
                    title += item.uri;
                }
                nowText = title;
            }
            else
            {
                // Without a title, the uri is used. With neither, the text is empty.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)  nowText = item.uri;
            }
        }
        return (nowText.length() > 0 ? getString(R.string.listening_to, nowText) : "");
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the lookup state at once, then does the dialog work in a posted runnable, which can
     * run even when this is called from a lookup callback. The spinner is removed, the fields are
     * filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                 {
                     public void run()
                     {
                         removeDialog(3);

                         String trackTitle = "";
                         String trackInfo = "";
                         // An empty result, compared by identity with LookupResult.empty(), or a
                         // null one shows only the playlist title with no stream details.
                         if (result == null || result == LookupResult.empty())
                         {
                             trackTitle = item.title;
                         }
                         else
                         {
                             // With a real result, the stream's song title follows the playlist
                             // title after two line breaks, for example "Station", a blank line,
                             // then "Song". Status, listener counts, peak, maximum and bitrate go
                             // into the shoutcast section, one per line.
                             String newLine = System.getProperty("line.separator");
                             trackTitle = item.title;
                             if (result.getSongTitle().length() > 0)
                             { trackTitle += newLine + newLine + result.getSongTitle(); }
                             // Any non-zero status value counts as online.
                             trackInfo = getString(result.status != 0 ?
                                                       R.string.metadata_status_online :
                                                       R.string.metadata_status_offline) + newLine;
                             trackInfo += getString(R.string.metadata_current_listeners,
                                                    result.currentListeners, result.uniqueListeners) + newLine;
                             trackInfo += getString(R.string.metadata_peak_listeners,
                                                    result.peakListeners) + newLine;
                             trackInfo += getString(R.string.metadata_max_listeners,
                                                    result.maxListeners) + newLine;
                             trackInfo += getString(R.string.metadata_bitrate,
                                                    result.bitrate);
                         }

                         // Artist, album and year are cleared, so only the title, the stream
                         // details and the playlist description appear for a stream.
                         trackInfoTitle = trackTitle;
                         trackInfoShoutcast = trackInfo;
                         trackInfoArtist = "";
                         trackInfoAlbum = "";
                         trackInfoYear = "";
                         trackInfoDescription = item.description;
                         trackInfoScrollY = 0;
                         showingTrackInfo = true;
                         showDialog(2);
                         isNewBadHtml(item.uri);
                     }
                });
        }
    }

    /**
     * False for a null uri or for the uri last recorded as not being a status page. Any other uri
     * is treated as worth a lookup.
     */
    private boolean isNewBadHtml(String uri)
    { return (uri != null && !uri.equals(lastBadHtml)); }

    // receiver classes

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both install the manager's list, apply the saved modes, sync the
         * service, redraw and refresh the icons. LOADED also saves the list, refreshes the
         * controls and resumes blinking, while EXPANDED always hides the spinner. NOT_LOADED falls
         * back to expanding. An ERROR broadcast hides the spinner only for an ERROR_EXPANDING
         * status.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before playlist is replaced: true when the service has no list or
                // holds one matching the old list, in which case the new list is handed to the
                // service afterwards.
                boolean startNeeded = (audioService != null &&
                            (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Audio487714.this.getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = Audio487714.this.getShuffleMode();
                Playlist updatedPlaylist = Audio487714_PlaylistManager.getLoadedPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(Audio487714.this.getShuffleMode());
                    updateRepeatIcon(Audio487714.this.getRepeatMode());

                    savePlaylist();

                    if (startNeeded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)  blinker.start();
                        }
                    }
                }
            }
            else if ("com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Generate the playlist dynamically at this point.
                expandPlaylist();
            }
            else if ("com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean startNeeded = (audioService != null &&
                            (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Audio487714.this.getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = Audio487714.this.getShuffleMode();
                Playlist updatedPlaylist = Audio487714_PlaylistManager.getLoadedPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(Audio487714.this.getShuffleMode());
                    updateRepeatIcon(Audio487714.this.getRepeatMode());

                    if (startNeeded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.torlaVio.Audio487714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.torlaVio.Audio487714.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.torlaVio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR actions. It only reads which of the
         * two arrived.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean success = "com.torlaVio.SetRingtoneService.RINGTONE_SET".equals(action);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this screen's list. Any state
         * change ends with the rows redrawn so they can show the new state.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!Audio487714.this.isPlayingCurrentPlaylist())  return;

            if ("com.torlaVio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.torlaVio.extra.STATE");
                // The state is parsed with valueOf, so the STATE extra must hold a PlaybackState
                // constant name. Preparing shows pause and resets the time, Playing does a full
                // refresh, Paused shows play and starts blinking, and Stopped resets everything
                // and blanks any real title.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateString);
                switch (audioState)
                {
                    case Preparing:
                        if (audioService != null)
                        { setTrackTitle(audioService.getNowPlayingText()); }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)  progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)  blinker.start();
                        break;

                    case Stopped:
                        if (progressBar == null)  progressBar = findViewById(R.id.seekbar);
                        if (progressBar != null)  progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)  adapter.notifyDataSetChanged();
            }
            else if ("com.torlaVio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The position extra defaults to 0. The update is skipped until the seek bar
                    // has been found.
                    int currentPosition = intent.getIntExtra("com.torlaVio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            }
            else if ("com.torlaVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track placeholder. While the service is stopped, any
                // other text is blanked when a real title is already showing.
                String trackTitle = intent.getStringExtra("com.torlaVio.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0)
                { trackTitle = getString(R.string.no_track); }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    { trackTitle = ""; }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.torlaVio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.torlaVio.broadcast.ERROR".equals(action))
            {
                // A missing error message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.torlaVio.extra.ERROR_MESSAGE");
                if (errorMessage != null)  setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // private classes

    final class CacheSyncTask extends AsyncTask<Object,Void,Boolean>
    {
        /**
         * Holds the outer activity so the background pass can read its playlist, service and cache
         * fields. Those are read directly, not copied.
         */
        Audio487714 activity;

        CacheSyncTask()
        { activity = Audio487714.this; }

        /**
         * For each playlist row that has a cache entry, the downloaded flag is matched against the
         * file on disk. A flag with no file or with caching disabled is cleared, and a DOWNLOADED
         * state without the flag gains it if the file exists or drops to NONE. With a player
         * bound, queued remote non-live items also start downloading when auto-download is on,
         * stale PLAYING or STREAMING states become STOPPED, and the playing row is marked
         * STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean changed = false;

            Playlist syncList = activity.playlist;
            if (syncList != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the playing
                    // item, so no row matches it.
                    AudioItem playingItem = (playingCurrentList ?
                                                 activity.audioService.getCurrentItem() :
                                                 AudioItem.empty());
                    for (int index = 0, trackCount = activity.playlist.size();
                                index < trackCount && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(filename))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                // For a media-folder item the flag is cleared when its file is
                                // gone, or when caching is turned off by policy.
                                if (cacheItem.downloaded)
                                {
                                    boolean gotFile = (cachingEnabled && activity.cacheService != null &&
                                                       cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                       new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!gotFile)
                                    {
                                        activity.cacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean gotFile = (cachingEnabled && activity.cacheService != null &&
                                                       cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                       new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (gotFile)
                                    {
                                        activity.cacheService.setItemFlag(filename, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the entry fetched before any status
                                // change above, so a row just reset to NONE is still tested
                                // against its earlier state here.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingCurrentList || !isPlayingTrack)
                                    {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (playingCurrentList && isPlayingTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        { activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING); }
                                    else
                                        { activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING); }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the checks of downloaded flags against files run. No
                    // downloads start and no playing states change.
                    for (int index = 0, trackCount = activity.playlist.size();
                                index < trackCount && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String filename = item.uri;
                            if (activity.cacheService.hasItem(filename))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.downloaded)
                                {
                                    boolean gotFile = (cachingEnabled && activity.cacheService != null &&
                                                       cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                       new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!gotFile)
                                    {
                                        activity.cacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean gotFile = (cachingEnabled && activity.cacheService != null &&
                                                       cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                       new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (gotFile)
                                        { activity.cacheService.setItemFlag(filename, true); }
                                    else
                                        { activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE); }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the background pass. The list is redrawn only when the
         * pass changed an entry and was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)  adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Runs a screen that lists a playlist of audio tracks above a player bar, and drives a bound
 * playback service and a bound audio cache service. The playlist is built straight from resource
 * arrays. When it is expandable, it is instead loaded or expanded by a playlist manager service,
 * whose broadcasts PlaylistManagerReceiver turns into the shown list and hands to the player
 * through mergePlaylist. Player state reaches the bar through local broadcasts to
 * AudioServiceReceiver and through a one-second position poll. Per-track context menus set sounds
 * (after write-settings and storage permission steps), share, show a track-info dialog fed by a
 * background lookup, and manage cached downloads. onCreate builds the views and requests the
 * playlist, onStart binds both services and registers the receivers, and onStop saves, cancels the
 * cache sync, unbinds and unregisters in that order.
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
 * Serves as click listener for the player buttons and as the item-click and context-menu listener
 * of the PlaylistAdapter rows; refreshPlaylistView passes this activity for those roles when it
 * creates the adapter.
 */
public class Audio487799 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Ids given to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog for each id, and any other id is passed to super.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Static, so one value is shared by every instance of this activity; the static block below
     * sets it to true when the class loads.
     */
    private static boolean firstLaunch;
    /**
     * A single checker shared by all instances; isParentReachable asks it with this activity and
     * the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker;

    static {
        parentChecker = new AndromoActivity.ParentChecker();
        firstLaunch = true;
    }

    /**
     * Text of the track-info dialog and its scroll offset. setTrackInfoText fills the strings,
     * onPrepareDialog shows each non-empty one with its heading and divider, and
     * onSaveInstanceState and onCreate carry all of them across recreation under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being looked up and the task doing it. A non-null pendingItem is
     * saved in the state bundle; after recreation onCreate treats it as a lookup in progress and
     * loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * Declared volatile, so a value written on one thread is visible to reads on another. It is
     * saved and restored under the key "LastBad7Html", and isNewBadHtml compares uris against it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand.
     * Then the list arrives by broadcast, onStop saves it, onRestart reloads or re-expands it, and
     * the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the player service are ready. The
     * service connection and refreshPlaylistView clear it once they act on it, and onCreate starts
     * it as false.
     */
    private boolean startPlayOnLoad;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by onPause, so it is true
     * only between a retained configuration change and the next pause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the options menu, or null before the menu exists or when refresh is
     * not needed; showRefreshProgress and hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu replays the request, and the flag is saved in the instance state so a
     * recreated activity shows the spinner again.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved in the state bundle as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    private int toolbarColor;
    /**
     * True while the track-info dialog is open. Both its OK button and cancelling clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. It can be a different object from the service's playlist, so
     * the two are compared with isSameAs; the service connection swaps in the service's instance
     * when they match.
     */
    private Playlist playlist;
    private CacheStatusNotifier cacheStatusNotifier;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme color has not been read yet; onCreate fills it from
     * AppInfo.getThemeColor, and the share fallbacks pass it to AppInfo.getAppName.
     */
    int themeId = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track position kept while a
     * permission dialog or the write-settings screen is open. -1 means nothing is pending, and the
     * permission callbacks read these to resume the request.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private View trackInfoView;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType, so the STREAM default holds
     * only until the first start.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * bindingRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, the main
     * thread, so runnables posted by lookup callbacks and showTrackInfo touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read once in onCreate; -1 if no display was available.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once when
     * the service connects or when the playlist view refreshes with a service present, and is then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the cache service's records for each track with the files on disk and with the
     * player's state, off the main thread. owner must be set before execute, since every field is
     * read through it. The result is a Boolean that tells onPostExecute whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio487799 owner;

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean changed = false;
            AudioItem currentItem;

            // Until both the playlist and the cache service exist there is nothing to compare, and
            // the task reports no change.
            if (owner.playlist != null &&
                owner.audioCacheService != null) {
                // Both cache policies are read once per run, so a policy change during the loop
                // takes effect only on the next sync.
                final boolean cacheEnabled = CachePolicy.isCachingEnabled();
                final boolean cacheDownloadAsap =
                    CachePolicy.isAutoDownloadEnabled();

                // With the player bound, the loop also writes PLAYING, STREAMING, PAUSED and
                // STOPPED states; without it, the else branch runs only the file checks.
                if (owner.audioService != null) {
                    // When the player is on another playlist, currentItem becomes
                    // AudioItem.empty() and isCurrentItem stays false for every track, so no track
                    // here is treated as playing.
                    final boolean playlistIsCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    if (playlistIsCurrent) {
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    final int count = owner.playlist.size();

                    // Checks isCancelled before each track, so a cancel from onStop ends the loop
                    // at the next item instead of after the whole list.
                    for (int i = 0; (count > i) && !isCancelled(); ++i) {
                        final AudioItem audioItem = owner.playlist.getItem(i);

                        // Null entries are skipped and leave changed as it was.
                        if (audioItem != null) {
                            final String audioUrl = audioItem.uri;
                            boolean isCurrentItem = false;

                            if (playlistIsCurrent) {
                                isCurrentItem = audioItem.isSameAs(currentItem);
                            }

                            // Only tracks the cache service already has a record for go through
                            // the file checks; the current-track block below runs for every track.
                            if (owner.audioCacheService.hasItem(audioUrl)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUrl);

                                // A record flagged as downloaded loses the flag when its file is
                                // gone or caching is off. Example: caching disabled, downloaded
                                // true, so cached is false, the flag is cleared and changed
                                // becomes true.
                                if (cacheItem.downloaded) {
                                    final boolean cached = (cacheEnabled && owner.isFileCached(cacheItem.fileName));

                                    if (!cached) {
                                        owner.audioCacheService.setItemFlag(audioUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cached = (cacheEnabled && owner.isFileCached(cacheItem.fileName));

                                    if (cached) {
                                        owner.audioCacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState currentState = cacheItem.state;

                                // With auto-download on, queued remote tracks that are not live
                                // streams start downloading. A track still marked PLAYING or
                                // STREAMING that is not the player's current track is set to
                                // STOPPED.
                                if (cacheDownloadAsap && (currentState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() &&
                                        !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioUrl);
                                    }
                                } else if (((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING)) && (!playlistIsCurrent || !isCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state is then written from the player: STREAMING
                            // or PLAYING while it plays, PAUSED while paused. A stopped player
                            // leaves the state as it is and adds no change.
                            if (playlistIsCurrent && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Player not bound: the same two file-presence rules as above, with no
                    // playback states touched.
                    final int count = owner.playlist.size();

                    for (int counter = 0; (count > counter) && !isCancelled(); ++counter) {
                        final AudioItem audioItem = owner.playlist.getItem(counter);

                        if (audioItem != null) {
                            final String audioUrl = audioItem.uri;

                            if (owner.audioCacheService.hasItem(audioUrl)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUrl);

                                if (cacheItem.downloaded) {
                                    final boolean cached = (cacheEnabled && owner.isFileCached(cacheItem.fileName));

                                    if (!cached) {
                                        owner.audioCacheService.setItemFlag(audioUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cached = (cacheEnabled && owner.isFileCached(cacheItem.fileName));

                                    if (cached) {
                                        owner.audioCacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }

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
        protected void onPostExecute(final Object result) {
            // doInBackground returns a Boolean on every path, so this cast and the unboxing below
            // hold.
            final Boolean changed = (Boolean) result;

            // The list is redrawn only for a run that was not cancelled, changed at least one
            // record and still has a list view to update.
            if (!isCancelled() &&
                changed &&
                (owner.recyclerView != null)) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Connection for the playback service. The service is taken from the binder's
     * serviceReference, and the checks below allow for it being null.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder service) {
            audioService = ((AudioService)((ServiceBinder) service).serviceReference.get());
            serviceBound = true;
            // The bar is synced first, so it reflects the service before the playlist hand-off
            // below.
            updatePlayerUi();

            // A paused track of this playlist makes the elapsed time blink straight away.
            if ((audioService != null) &&
                isCurrentPlaylist() &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An empty service receives this playlist without autostart. A service already on
                // the same playlist is adopted: this activity and its adapter switch to the
                // service's instance, so both share index and state. A service on another playlist
                // is left unchanged.
                if ((currentPlaylist == null) ||
                    (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.skipCount = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // A pending auto-play track wins over startPlayOnLoad. Both are cleared after
                // playing, so the play happens once per launch, and neither is tried without a
                // loaded playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayOnLoad = false;
                } else if (startPlayOnLoad) {
                    playTrack(0);
                    startPlayOnLoad = false;
                }
            }

            // Runs on every connection, even without a playlist, so the shuffle and repeat
            // indicators show the saved modes.
            applyPlaybackModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference and the other
            // methods keep using it.
            serviceBound = false;
        }
    };

    /**
     * Handles the playback service's local broadcasts. onStart registers it and onStop unregisters
     * it, so updates arrive only while the activity is started, and every action is ignored unless
     * the service is on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isCurrentPlaylist()) {
                if ("com.torlaVio.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.torlaVio.extra.STATE");
                    intent.getIntExtra("com.torlaVio.extra.PLAYER_TYPE",
                            0);
                    // Enum.valueOf throws IllegalArgumentException for a name outside
                    // PlaybackState and NullPointerException if the STATE extra is missing.
                    final AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);

                    switch (pbState) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is cleared, unless it already shows the no_track text,
                        // which then stays on screen.
                        if ((statusText != null) &&
                            !statusText.equals(getString(
                                    R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:

                        // While preparing, the title comes from the service and the pause button
                        // shows, even before any audio plays.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        // updatePlayerUi re-reads the duration and position, reattaches the seek
                        // listener and restarts the one-second progress updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // In the paused state the elapsed time blinks instead of being cleared.
                        startBlinking();

                        break;

                    default:
                        break;
                    }

                    // Every state change redraws all rows, whatever the state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.torlaVio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The service's seek position is in the same units as the seek bar's max,
                    // which updatePlayerUi sets from getDuration.
                    if (seekBar != null) {
                        final int pos = intent.getIntExtra("com.torlaVio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                } else if ("com.torlaVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action)) {
                    String nowPlaying = intent.getStringExtra(
                            "com.torlaVio.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. Text that arrives while the service is stopped
                    // and the title shows anything but no_track is blanked. Example: Stopped has
                    // already cleared the title to "", so a late "Song" also becomes "".
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) &&
                            ((statusText != null) &&
                            !statusText.equals(getString(
                                    R.string.no_track)))) {
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.torlaVio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.torlaVio.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra(
                            "com.torlaVio.extra.ERROR_MESSAGE");

                    // A broadcast error without a message leaves the title as it was.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.torlaVio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torlaVio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Connection for the cache service. Each connection selects the cache file, runs the merge
     * step and then starts a fresh CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder service) {
            // The service comes from the binder's serviceReference, like the player connection;
            // the calls below use it without a null check.
            audioCacheService = ((AudioCacheService)((ServiceBinder) service).serviceReference.get());
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio487799_cache.dat");
            // A new task per connection, because an AsyncTask instance can be executed only once.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio487799.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The notifier is dropped together with the binding.
            cacheStatusNotifier = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            // Each tick flips the time view; blinkVisible holds the visibility to apply on the
            // next tick.
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Polls the player once a second while it plays. It reposts itself only while isPlaying is
     * true, so polling stops after a pause or stop; updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getCurrentPosition();

                    // A position of -1 from the service shows 0:00 in the time text.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // The repost goes through the seek bar, so it runs on the main thread like the
                    // first post.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", album "LP", year "1999", no artist, non-URL
     * item gives "Song (LP, 1999)"; if isUrl() the uri follows after a space. With an empty title
     * only the uri is used; with neither, or a null item, the result is empty. Other results are
     * wrapped in the listening_to format.
     */
    private String getTrackDescription(AudioItem trackInfo) {
        String description = "";

        if (trackInfo != null) {
            description = trackInfo.title;

            if ((description != null) && (description.length() > 0)) {
                final String album = trackInfo.album;
                final String artist = trackInfo.artist;
                final String year = trackInfo.year;
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";

                    if (hasAlbum) {
                        description += album;

                        if (hasArtist) {
                            description += ", " + artist;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        // Without an album, artist and year follow in that order. Example: title
                        // "Song", artist "Band", year "2001" gives "Song (Band, 2001)", and a year
                        // alone gives "Song (2001)".
                        description += artist;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                if (trackInfo.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += trackInfo.uri;
                }
            } else {
                final String uri = trackInfo.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    description = trackInfo.uri;
                }
            }
        }

        return (description != null && description.length() > 0
                ? getString(R.string.listening_to, description) : "");
    }

    /**
     * Storage-permission step for setting a sound. The type and index are stored first so the
     * permission result can find them; the type also serves as the request code that
     * onRequestPermissionsResult switches on. With the permission already granted the sound is set
     * at once.
     */
    private void setAsSoundWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is sent only after the user confirms
            // this dialog. No, any other button and cancelling all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio487799.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;

                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;

                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                        }
                    });
            } else {
                // No rationale needed: the system dialog is shown straight away, and the pending
                // fields are kept for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {
            // Groups 1, 2 and 3 map to the ringtone, notification and alarm types (see
            // getSoundTypeName).
            switch (type) {
            case 1:
                this.startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);

                 break;

            case 2:
                this.startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);

                 break;

            case 3:
                this.startSetRingtone(index, RingtoneManager.TYPE_ALARM);

                 break;
            }

            // Cleared after a direct set, so a later permission result cannot repeat it.
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON; the outcome is handled by
     * PlaylistManagerReceiver. Callers pass one day, or 0 when restoring track info.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager broadcasts PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver
        // falls back to expanding the playlist from resources.
        final Intent intent = new Intent(
                "com.torlaVio.Audio487799.PlaylistManager.action.LOAD",
                null, this, Audio487799_PlaylistManager.class);
        intent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME",
            "Audio487799_playlist.json");
        intent.putExtra(
            "com.torlaVio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a metadata lookup. With a non-empty result the song title is
     * appended two line breaks after the track title, and the status text lists online state,
     * listeners, peak, maximum and bitrate, one per line. Otherwise only the track title is used
     * and the status text is empty.
     */
    private void setTrackInfoText(final AudioItem audioItem,
        LookupResult results) {
        // Compared by reference with LookupResult.empty(), so only that exact instance counts as
        // the empty result.
        if ((results != null) &&
            (results != LookupResult.empty())) {
            final String separator = System.getProperty("line.separator");

            // Example: track title "Radio" and song title "Hit" give "Radio", two line separators,
            // then "Hit".
            if (results.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator +
                    results.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Any non-zero status counts as online.
            final String onlineStatus = getString(results.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            // Current and unique listener counts go into one formatted string; peak, maximum and
            // bitrate each get their own line.
            final String listenerCount = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(results.currentListeners),
                    Integer.valueOf(results.uniqueListeners));
            final String peakListeners = getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(results.peakListeners));
            final String maxListeners = getString(R.string.metadata_max_listeners,
                    Integer.valueOf(results.maxListeners));
            final String bitrate = getString(R.string.metadata_bitrate,
                    Integer.valueOf(results.bitrate));

            trackInfoShoutcast = onlineStatus + separator + listenerCount +
                separator + peakListeners + separator + maxListeners +
                separator + bitrate;
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked on both paths, so their rows stay hidden in a dialog
        // built here; the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Finishes a lookup. The task fields are cleared at once, and the dialog work is posted to the
     * main-thread handler, so callers need not be on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LookupResult results) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(() -> {
              // The progress dialog is removed before the info dialog opens, so the spinner never
              // stays behind it; the scroll offset is reset, so the new info starts at the top.
              removeDialog(DIALOG_PROGRESS);
              setTrackInfoText(audioItem, results);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
              isNewBadHtml(audioItem.uri);
            });
        }
    }

    /**
     * The track-info helpers (Audio487799_TrackInfoCallback, _ShowBasicTrackInfo) close a
     * finished lookup with these: the task and the item are cleared and the dialog opens
     * scrolled to the top.
     */
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    void clearTrackInfoItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and paints it in the accent color. SEQUENTIAL and any
     * other value set the shuffle icon and paint it in the tint color.
     */
    private void updateShuffleIndicator(final Playlist.PlaybackOrder mode) {
        final ImageButton shuffleIndicator = findViewById(
                R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int indicatorColor = 0;

            switch (mode) {
            case SHUFFLE:
                indicatorColor = accentColor;
                break;

            case SEQUENTIAL:
            default:
                shuffleIndicator.setImageDrawable(getResources()
                                                      .getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicatorColor = tintColor;
            }

            shuffleIndicator.setColorFilter(indicatorColor,
                PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to this activity's playlist and to the service's. SHUFFLE reshuffles this
     * list, and the service's list only when hasSameOrder reports a different order from it. The
     * mode is then saved under PLAYLIST_MODE, which getPlaybackMode reads first.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode,
        final String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;

            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist may be the same object as this one, after the service connection
        // adopted it.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = mode;

            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                boolean shuffleAudioService = playlist == null
                    || !audioServicePlaylist.hasSameOrder(playlist);

                if (shuffleAudioService) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the saved mode is in place before the toast shows.
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent
     * color; OFF shows the repeat icon in the tint color. The final setColorFilter after the
     * switch decides the color that stays.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int indicatorColor = 0;

            switch (mode) {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources()
                                                       .getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                indicatorColor = accentColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources()
                                                       .getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                indicatorColor = accentColor;
                break;

            case OFF:
                repeatIndicator.setImageDrawable(getResources()
                                                       .getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicatorColor = tintColor;
                break;

            // A value outside the three known modes gets the plain icon in the tint color and
            // returns before the shared color step.
            default:
                repeatIndicator.setImageDrawable(getResources()
                                                       .getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatIndicator.setColorFilter(indicatorColor,
                PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, updates the indicator, saves it under
     * REPEAT_MODE (read first by getRepeatMode) and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is built once with empty text and then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Yes and No share one listener, which tells them apart by the button argument; back or
     * outside taps go to cancelListener.
     */
    private void showPermissionDialog(final String message,
        final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener)
               .setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False whenever the service is unbound or no playlist is loaded. Otherwise the lists are
     * compared with isSameAs, not by reference, so two instances of one playlist count as current.
     */
    private boolean isCurrentPlaylist() {
        boolean isPlaylistCurrent = false;

        if ((audioService != null) && (playlist != null)) {
            isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
        }

        return isPlaylistCurrent;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist. The views are looked up on first use and kept until onStop.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingCurrent = playing && isCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Preferences under one shared name, separate from the activity-private getPreferences file
     * that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torlaVio.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Defaults to OFF when nothing is stored. Enum.valueOf throws IllegalArgumentException
            // for a stored name that is not a RepeatMode.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                        "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.PlaybackOrder getSavedPlaylistMode() {
        Playlist.PlaybackOrder mode = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; an unknown stored name throws
            // IllegalArgumentException.
            mode = Playlist.PlaybackOrder.valueOf(prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Write-settings step for setting a sound. The request is stored, and Yes opens the system
     * screen for this package with request code 50; onActivityResult resumes the request from
     * there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestIndex = index;
        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.torlaVio"));
                        startActivityForResult(intent, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;

                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;

                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
            });
    }

    /**
     * Reads the "listIndex" saved by saveListPosition from the activity-private preferences; 0
     * when nothing is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current index
     * when a playlist is loaded.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int checkedListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            if (checkedListIndex == -1) {
                checkedListIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", checkedListIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                            playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    // Hands the playlist to the service, keeping the track the service is on.
    private void mergePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                // An identical list needs no index copy. A list with the same identity but a
                // different instance gets the service's current track copied into newPlaylist.
                if (!audioServicePlaylist.isIdenticalTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        // The service is on another playlist: neither it nor newPlaylist is
                        // changed.
                        return;
                    }

                    // First the service's own current index is tried, if that slot still holds the
                    // service's current item. Otherwise the item is looked up in newPlaylist by
                    // equality, then by uri. An index newPlaylist rejects leaves newPlaylist's own
                    // index as it was.
                    int matchIndex = audioServicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4 and its item 4 is still its current item,
                    // so newPlaylist moves to 4. If item 4 no longer matches, newPlaylist.indexOf
                    // finds the item, say at 2, and the uri lookup is the last fallback.
                    boolean matchFound = (matchIndex != -1) &&
                        AudioItem.areSame(audioServicePlaylist.getItem(
                                matchIndex), audioService.getCurrentItem());

                    if (!matchFound) {
                        final AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            matchIndex = newPlaylist.indexOf(audioItem);

                            if (matchIndex == -1) {
                                matchIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(matchIndex)) {
                        newPlaylist.setCurrentIndex(matchIndex);
                    }
                }

                // The playback state is copied after the index, so newPlaylist matches the
                // service's position and state when it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached unless the service is on another playlist, including when it had no playlist
            // at all; skipCount restarts at 0 with the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.skipCount = 0;
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks whether the
     * path the cache service gives for that name exists on disk.
     */
    private boolean isFileCached(final String file) {
        boolean status = false;

        if ((audioCacheService != null) &&
            (file != null) &&
            (file.length() > 0)) {
            status = new File(audioCacheService.getItemPath(file)).exists();
        }

        return status;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * True unless uri is the one whose last metadata lookup found no status page (lastBadHtml), so
     * a failing stream is not queried again until another stream is tried. False for a null uri.
     */
    private boolean isNewBadHtml(final String uri) {
        return (uri != null) &&
        !uri.equals(lastBadHtml);
    }

    /**
     * Uses the saved preferences first, so the indicators follow the stored modes over the
     * playlist's own fields.
     */
    private void applyPlaybackModes() {
        updateShuffleIndicator(getPlaybackMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The time view is made visible after the timer stops, because blinking may have stopped on
     * the invisible phase. Before the time view has been found, neither step runs.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the seek bar up if onStop cleared it, then resets it and the elapsed time to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or removed storage counts as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The view is cached after the first lookup; before the layout holds it, the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saved preference first, then the playlist, then the service, then OFF. getSavedRepeatMode
     * already gives OFF when nothing is stored, so the fallbacks are reached only when it returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * "Audio".toLowerCase() is "audio", so this returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Takes RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
     * IllegalArgumentException. Menu group 3 (alarm) is mapped to TYPE_ALARM before it gets here.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    /**
     * Checks, in order: storage mounted, playlist loaded, valid index with an item, not a live
     * stream, and, for a ringtone, a phone-capable device. Each failure shows a long toast and
     * returns; otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    // The toast names the sound type, so getSoundTypeName must get one of the
                    // three RingtoneManager types here or it throws.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type is refused on devices without telephony; notification
                    // and alarm sounds still go through.
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torlaVio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.torlaVio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.torlaVio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a playlist with only path, modes and owner set, hands it to the manager through the
     * static setCurrentPlaylist, and asks the manager to expand it from the four resource arrays
     * and save the result to the JSON file. The spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.torlaVio.Audio487799.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio487799_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio487799/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The static hand-off must come before startService, because the manager reads the current
        // playlist when it handles EXPAND.
        Audio487799_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torlaVio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio487799_track_files);
        intent.putExtra("com.torlaVio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio487799_track_titles);
        intent.putExtra("com.torlaVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio487799_track_descriptions);
        intent.putExtra("com.torlaVio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio487799_track_types);
        intent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME",
            "Audio487799_playlist.json");
        intent.putExtra("com.torlaVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Saves this activity's playlist to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.torlaVio.Audio487799.PlaylistManager.action.SAVE", null, this,
                Audio487799_PlaylistManager.class);
        intent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME",
            "Audio487799_playlist.json");
        // Set before the service starts, like in expandPlaylist, because the SAVE intent itself
        // carries no playlist.
        Audio487799_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * -1 means no color is given: the toolbar theme's text color becomes the accent when the theme
     * attribute resolves; otherwise the accent keeps its earlier value. Player buttons and times
     * take the accent, and the shuffle and repeat indicators take the tint.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The tint starts equal to the accent and, with a toolbar theme, becomes that theme's
        // secondary text color for the accent. Indicators painted here show an active mode in the
        // accent again only after the next applyPlaybackModes or indicator update.
        tintColor = accentColor;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    accentColor);
        }

        final ImageView play = findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        final TextView timeCurrent = findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        final ImageView prev = findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Re-syncs the player bar with the service. For this playlist the bar is enabled, filled from
     * the service once it is prepared and given a seek listener. Otherwise the bar is disabled and
     * reset to no_track with 0:00 times, and the rows are redrawn.
     */
    private void updatePlayerUi() {
        // Looked up on every call, since onStop sets seekBar to null.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when none is shown or it
                    // reads no_track, so a title from a broadcast or an error message stays.
                    if ((titleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 leaves the bar at 0 and the time at 0:00; a duration of -1
                    // likewise shows 0:00.
                    final int pos = audioService.getCurrentPosition();
                    String timeText;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    final int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    // Polling starts only while the service plays; each call while playing posts
                    // another updater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only on this playlist. setProgress calls from
                // the updater and the receiver pass fromUser false, so they do not seek back into
                // the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // audioService is non-null here, since isCurrentPlaylist checked it above.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saved preference first, then the playlist, then the service, then SEQUENTIAL; the fallbacks
     * are reached only when getSavedPlaylistMode returns null.
     */
    private Playlist.PlaybackOrder getPlaybackMode() {
        Playlist.PlaybackOrder playbackOrder = getSavedPlaylistMode();

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * A device without a telephony service counts as a phone; otherwise PHONE_TYPE_NONE marks a
     * device with no voice radio.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        final TelephonyManager telManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        if (telManager != null) {
            final int phoneType = telManager.getPhoneType();

            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    /**
     * If the menu is not created yet, progressWhenReady keeps the request and onCreateOptionsMenu
     * expands the refresh item later.
     */
    private void showRefreshProgress() {
        boolean postRequired = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            postRequired = false;
        }

        progressWhenReady = postRequired;
    }

    /**
     * Clears the pending request as well, so a later menu creation does not show the spinner
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a track through the service. The index is set on this playlist first; nothing more
     * happens when the adapter has no item there or no service is connected. Otherwise the service
     * takes this playlist and is started with the play action and TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(
                    trackIndex);
        }

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setAutoStart(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            audioIntent.putExtra("com.torlaVio.extra.TRACK_INDEX",
                trackIndex);
            startService(audioIntent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // With the connection flag down, the same play intent is also used to bind; otherwise
            // the bar is refreshed now.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(audioIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so it is saved in the instance
     * state and compared against no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Share is shown as an action with its icon when enabled and removed otherwise. Refresh is
     * kept only when needed, and a spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled) {
            final MenuItem menuShare = menu.findItem(R.id.share);

            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the menu has a refresh item, so showRefreshProgress
        // never expands a removed item.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries for the current order and repeat mode each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            final SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                // Any order other than SEQUENTIAL checks shuffle_mode_on.
                final MenuItem subMenuItem = subMenu.findItem(
                        (getPlaybackMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            final SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                int currentItemId = R.id.repeat_mode_off;

                // An unmatched repeat value keeps repeat_mode_off checked.
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    currentItemId = R.id.repeat_mode_single;

                    break;

                case OFF:

                    break;

                case ALL_TRACKS:
                    currentItemId = R.id.repeat_mode_all;

                    break;
                }

                final MenuItem subMenuItem = subMenu.findItem(currentItemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the track position and the group id the action. Handled groups return
     * true even when an enabled flag or a check stopped them from doing anything; unknown groups
     * go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();
        boolean contextMatched = true;

        // An item id of -1 carries no track position and is left to super.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
        case 1:
            if (ringtoneEnabled) {
                // Without write-settings access the request goes through
                // requestWriteSettingsPermission; onActivityResult then calls
                // setAsSoundWithPermission once access is granted.
                if (canWriteSettings()) {
                    setAsSoundWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }

            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }

            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }

            break;

        case 4:

            if (shareEnabled) {
                String errorMessage = null;
                Intent shareIntent = null;

                if (playlist != null) {
                    // getItem on this playlist is used without an isValidIndex check; the null
                    // check below covers a missing item.
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String trackDescription = getTrackDescription(
                                audioItem);

                        // With no usable track text, the share names the app instead.
                        if (trackDescription.length() == 0) {
                            trackDescription = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, themeId));
                        }

                        shareIntent = new Intent(
                                Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                            trackDescription);
                    } else {
                        errorMessage = getString(
                                R.string.error_could_not_get_selected_item);
                    }
                } else {
                    errorMessage = getString(R.string.error_no_playlist);
                }

                if (errorMessage != null) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
                         .show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }

            break;

        case 6:

           if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to choose and start the lookup.
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }

            break;

        case 11:

            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                // Only remote tracks that are not live streams. A play intent for this position is
                // wrapped in a PendingIntent and passed as the download's autoplay intent,
                // together with a PendingIntent that reloads the saved playlist.
                if ((audioItem != null) && audioItem.isRemote() &&
                    !audioItem.type.isLiveStream()) {
                    // Separate request codes from RequestCodes keep these PendingIntents apart from
                    // earlier ones, because getService returns an existing PendingIntent when the
                    // request code and an equal intent match.
                    final int requestCode = RequestCodes.next();
                    // Kept in a local so the playlist id and the play intent refer to one playlist
                    // object.
                    final Playlist itemPlaylist = playlist;
                    final String title = audioItem.title;
                    final Intent playIntent = new Intent(
                            "com.torlaVio.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.torlaVio.extra.TRACK_INDEX", position);
                    playIntent.putExtra(
                        "com.torlaVio.extra.PLAYER_TYPE",
                        0);
                    if (itemPlaylist != null) {
                        playIntent.putExtra(
                            "com.torlaVio.extra.PLAYLIST_ID",
                            itemPlaylist.id);
                    }
                    playIntent.putExtra(
                        "com.torlaVio.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio487799_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.torlaVio.extra.TITLE",
                            title);
                    }
                    // The load intent gets its own request code from RequestCodes, apart from the
                    // play intent's code.
                    final Intent loadIntent = Audio487799_PlaylistManager.createLoadIntent(this,
                            "Audio487799_playlist.json");
                    playIntent.putExtra(
                        "com.torlaVio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(),
                            loadIntent, 0));
                    // Flags 0 means a matching existing PendingIntent is returned unchanged.
                    final PendingIntent autoplayIntent = PendingIntent.getService(this,
                            requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // Uses the bound cache service directly; otherwise the same request goes
                        // to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true,
                                autoplayIntent);
                        } else {
                            final Intent downloadIntent = new Intent(
                                    "com.torlaVio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                "com.torlaVio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra(
                                "com.torlaVio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra(
                                "com.torlaVio.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;

        case 12:

            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isRemote() &&
                    !audioItem.type.isLiveStream()) {
                    Intent downloadIntent = null;
                    // Without a bound cache service the download is sent as an intent with
                    // AUTOPLAY false.
                    if (audioCacheService == null) {
                        downloadIntent = new Intent(
                                "com.torlaVio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra(
                            "com.torlaVio.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.torlaVio.extra.AUTOPLAY",
                            false);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                    if (downloadIntent != null) {
                        startService(downloadIntent);
                    }
                }
            }

            break;

        case 13:

            // Cancelling needs the bound cache service; there is no intent fallback here.
            if ((playlist != null) && (audioCacheService != null)) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }

            break;

        case 14:
        case 15:

            // Groups 14 and 15 both play the selected track.
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();

            break;

        case 16:
            // Only the current track of the playing playlist can be paused from its row; skipCount
            // and autostart are reset first.
            if ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.skipCount = 0;
                audioService.setAutoStart(false);
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }

            break;

        case 17:
            // Same condition as pause, with the stop action.
            if ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.skipCount = 0;
                audioService.setAutoStart(false);
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }

            break;

        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // For the current track: seek to the start and zero its cached size. For any other
                // track only the size is zeroed, which needs the cache service. The rows are
                // redrawn only when something changed.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.skipCount = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        case 19:

            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    Intent deleteIntent = null;
                    // Without a bound cache service the delete is sent as a DELETE intent carrying
                    // the track's uri.
                    if (audioCacheService == null) {
                        deleteIntent = new Intent(
                                "com.torlaVio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(
                            "com.torlaVio.extra.FROM_URI", audioItem.uri);
                    } else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    if (deleteIntent != null) {
                        startService(deleteIntent);
                    }
                }
            }

            break;

        default:
            contextMatched = false;
        }

        // True for any handled group, so super is consulted only for unknown groups.
        return contextMatched || super.onContextItemSelected(menuItem);
    }

    @Override
    public void onTrackClick(final int itemOrdinal) {
        // Negative ordinals, such as a row without an adapter position, are ignored.
        if (itemOrdinal >= 0) {
            playTrack(itemOrdinal);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        // The group ids are the ones onContextItemSelected switches on, and the item id is the
        // track index. Track info is added only for a non-null item.
        if ((playlist != null) && playlist.isValidIndex(itemId)) {
            final AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, the same check
            // startSetRingtone makes.
            if (ringtoneEnabled && this.isPhoneDevice()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemId, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemId, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keys written here must match the ones onCreate reads, including "LastBad7Html".
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog view only while it is shown; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);

            if (scrollView != null) {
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress until onPause clears the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio487799_activity_title);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start, so a changed preference applies when the activity returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // The player is bound only if it is neither bound nor pending. Player type 0 matches what
        // the play intents send.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            final Intent serviceIntent = new Intent(
                    "com.torlaVio.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.torlaVio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection,
                Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so onStop unbinds only a bind that was
        // accepted.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
            Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when absent. broadcastManager must already
        // be set, which onCreate does first.
        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter(
                    "com.torlaVio.broadcast.STATE_CHANGED");
            audioFilter.addAction(
                "com.torlaVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction(
                "com.torlaVio.broadcast.POSITION_CHANGED");
            audioFilter.addAction(
                "com.torlaVio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.torlaVio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.torlaVio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction(
                "com.torlaVio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                "com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.torlaVio.Audio487799.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                    playlistFilter);
            }
        }

        // Syncs the bar with whatever service state is known before the connection arrives.
        updatePlayerUi();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its result is not delivered after the activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreListPosition sees the latest scroll after returning.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Codes 1 to 3 come from setAsSoundWithPermission and map to the ringtone, notification and
     * alarm types; a denied or empty result does nothing. The pending fields are cleared for every
     * code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // pendingRequestIndex was stored by setAsSoundWithPermission before the request.
                this.startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                this.startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                this.startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen.
        if (requestCode == 50) {
            // The grant is checked with canWriteSettings rather than resultCode. With access and a
            // pending request, the storage-permission step runs next; without access the request
            // is dropped.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                    (pendingRequestIndex != -1)) {
                    setAsSoundWithPermission(pendingRequestCode,
                        pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On returning to the activity, an expanded playlist is expanded again, and a saved one is
     * reloaded with a max age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            // Statuses other than EXPANDED and SAVED leave the list as it is.
            final PlaylistStatus playlistStatus = Audio487799_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio487799_activity_title);
        final ViewStub viewStub = findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view's own id in place.
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme color is read only once per instance.
        if (themeId == -1) {
            themeId = AppInfo.getThemeColor(this);
        }

        final boolean gettingTrackInfo;

        // Restores dialog, title and menu state; the playlist itself is not in the bundle and is
        // rebuilt or loaded below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A saved pendingItem means a lookup was running, which sets the playlist max age to 0
            // below.
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        final Intent startIntent = getIntent();

        // Extras are read only on a fresh start, so a recreated activity does not auto-play again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        startPlayOnLoad = false;

        // When the manager is already busy, no new request is made; the playlist arrives later by
        // broadcast.
        if (!Audio487799_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio487799_track_types, R.array.Audio487799_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;

                // While track info is shown or being fetched, the load uses a max age of 0 instead
                // of one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays with
                // the saved modes and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio487799/playlist_2";
                final Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio487799_track_files,
                    R.array.Audio487799_track_titles,
                    R.array.Audio487799_track_descriptions,
                    R.array.Audio487799_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledBuilder.playbackOrder = getPlaybackMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio487799_track_types,
                        R.array.Audio487799_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expansion shows the spinner, deferred until the menu exists.
            if (Audio487799_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Routes the volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
            findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Dialogs are created once per id and reused by showDialog until removeDialog; onPrepareDialog
     * fills them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        final Dialog dialogShow;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
                // inside the dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialogShow = (new android.support.v7.app.AlertDialog.Builder(this))
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Both the OK button and cancelling clear the flag, so the dialog is
                            // not restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                 break;
            case DIALOG_PROGRESS:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialogShow = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                      // With no task yet the cancel leaves fields and dialog as they are;
                      // otherwise the task is cancelled and the dialog removed, so it is built
                      // anew next time.
                      if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                      }
                    }
                });

                 break;
            default:
                return super.onCreateDialog(id);
        }

        return dialogShow;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Track info: each of artist, album, year, stream status and description shows its
        // heading, divider and text only when non-empty. Progress: starts the lookup for
        // pendingItem, chosen by its type.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(
                        R.id.title_text);

                if (textView != null) {
                    String title;

                    // A null or empty title shows the track_has_no_title text.
                    if ((trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) &&
                    (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) &&
                    (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) &&
                    (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) &&
                    (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is posted so it is applied after the dialog has been
                        // laid out; only the description branch does this.
                        final ScrollView scrollView = trackInfoView.findViewById(
                                R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The item is read once into a local; every path below sets pendingItem or clears it.
            final AudioItem item = pendingItem;

            // No item to look up: the spinner is closed, with a toast, on the next pass of the handler.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio487799_LookupFailureToast(this));
                }

                return;
            }

            // Live streams get a metadata query unless their uri equals lastBadHtml, in which case
            // the dialog opens at once with an empty result.
            if (item.type.isLiveStream()) {
                if (this.isNewBadHtml(item.uri)) {
                    pendingItem = item;

                    MetadataTask task = new MetadataTask(new Audio487799_TrackLookupListener(this, item));
                    pendingTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, LookupResult.empty());
                }

                return;
            }

            // Non-live items are read as a file or as an asset, and the answer comes back through
            // the TrackInfoCallback.
            pendingItem = item;

            final TrackInfoListener listener = new Audio487799_TrackInfoCallback(this, item);

            // Files outside the assets are read by FileInfoTask from the uri; assets are opened as
            // a file descriptor.
            if (!item.isAsset()) {
                FileInfoTask task = new FileInfoTask(listener);
                pendingTask = task;
                task.execute(item.uri);
            } else {
                AssetInfoTask task = new AssetInfoTask(listener);
                pendingTask = task;

                try {
                    String uri = item.uri;
                    // After recreation the playlist may not be loaded yet.
                    String folder = (playlist != null ? playlist.folder : null);

                    // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null
                    // or empty folder leaves the uri as it is.
                    if ((folder != null) && !"".equals(folder)) {
                        uri = folder + "/" + uri;
                    }

                    task.execute(getAssets().openFd(uri));
                } catch (IOException e) {
                    // A failing asset open clears the pending lookup and shows the basic info on
                    // the next pass of the handler.
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new Audio487799_ShowBasicTrackInfo(this, item));
                    }
                }
            }
        }
    }

    /**
     * Player bar clicks. Play hands this playlist to the service and plays its current index, or 0
     * without a playlist. Shuffle toggles the order, and repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF, with a toast each time.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            Intent serviceIntent = null;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.torlaVio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(
                        "com.torlaVio.extra.PLAYER_TYPE",
                        0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylist is true only with a service, so audioService is non-null here.
                // Otherwise prev and next move this playlist's index locally and redraw the rows.
                if (isCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL is switched back to SEQUENTIAL.
                final Playlist.PlaybackOrder playbackOrder = getPlaybackMode();

                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));

                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));

                    break;
                }
            }
        }
    }

    /**
     * Shuffle entries change the mode without a toast and leave itemMatched false, so they also
     * reach super. Repeat entries count as handled only with a loaded playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean itemMatched = false;
        final int id = menuItem.getItemId();
        Playlist.RepeatMode repeatMode;

        // This entry only shows the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            itemMatched = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            itemMatched = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(audioIntent);
            }

            itemMatched = true;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                itemMatched = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                itemMatched = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                itemMatched = true;
            }
        } else if (id == R.id.share) {
            // With a prepared player the text comes from its now-playing text plus the uri of URL
            // items; otherwise from the playlist's current item through getTrackDescription. With
            // neither, the app name is used.
            String playlistMessage = "";

            // A now-playing text equal to no_track is left out, so the uri alone or the app-name
            // fallback is used instead.
            if ((audioService != null) && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();

                if ((nowPlaying != null) &&
                    (nowPlaying.length() > 0) &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                    playlistMessage += getString(R.string.listening_to,
                            nowPlaying);
                }

                AudioItem currentTrack = audioService.getCurrentItem();

                if ((currentTrack != null) && currentTrack.isUrl()) {
                    if (playlistMessage.length() > 0) {
                        playlistMessage += " ";
                    }

                    playlistMessage += currentTrack.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem currentTrack = playlist.getCurrentItem();
                playlistMessage = this.getTrackDescription(currentTrack);
            }

            if (playlistMessage.length() == 0) {
                playlistMessage = getString(R.string.listening_to,
                        AppInfo.getAppName(this, themeId));
            }

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, playlistMessage);
            startActivity(shareIntent);
            itemMatched = true;
        }

        return itemMatched || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Order: stop blinking, save an expandable playlist unless the manager is already saving or
     * expanding, cancel the cache sync, unbind both services, unregister the receivers, drop
     * cached views and hide the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();

        if (playlistExpandable && !Audio487799_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before unbinding, so the task stops at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds also when only a bind request is pending, then resets both flags so onStart
        // binds again.
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next calls look the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Creates the adapter on first use with this activity as both listeners; later calls swap its
     * playlist. The saved scroll position is restored afterwards.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio487799));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean currentPlaylist = playlist.isSameAs(audioServicePlaylist);
                // Plays only if the service is stopped, or paused on another playlist, so playback
                // already running is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when the play was skipped, so a later refresh does not try again.
                autoPlayTrack = -1;
            } else if (startPlayOnLoad) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean currentPlaylist = playlist.isSameAs(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            startPlayOnLoad = false;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color; the foreground color is still passed on.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Receives the playlist manager's results, registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            int counter;

            if ("com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // counter is 1 when the service has no playlist or one matching the old playlist.
                // It is computed before playlist is replaced, so a service that followed the old
                // list moves to the new one.
                counter = (audioService != null) ? (((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))
                        ? 1 : 0) : 0;

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder playbackMode = getPlaybackMode();
                // The new list comes from the manager's static current playlist, not from the
                // intent; the saved modes are then applied to it.
                final Playlist newPlaylist = Audio487799_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackMode;
                    // mergePlaylist copies the service's current track and state into the new list
                    // before it is shown.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    applyPlaybackModes();
                    // A loaded list is saved again straight away.
                    savePlaylist();

                    if (counter != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }

                    updatePlayerUi();

                    if ((audioService != null) && isCurrentPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                counter = (audioService != null) ? (((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))
                        ? 1 : 0) : 0;

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder playbackMode = getPlaybackMode();
                final Playlist newPlaylist = Audio487799_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    applyPlaybackModes();

                    if (counter != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            } else if ("com.torlaVio.Audio487799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torlaVio.Audio487799.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.torlaVio.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown status
                    // name.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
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
}

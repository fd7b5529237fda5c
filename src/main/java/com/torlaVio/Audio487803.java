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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Playlist screen. It drives AudioService through start intents and a bound connection, and
 * follows the service and the playlist manager through local broadcasts.
 */
public class Audio487803 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects service state, position, title and errors on screen, but only while the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			RecyclerView.Adapter adapter;

			// Ignore this if we're not playing this playlist
			if (!isPlayingThisPlaylist())
				return;

			if ("com.torlaVio.broadcast.STATE_CHANGED".equals(action)) {
				// Get playback state
				String stateString = intent.getStringExtra("com.torlaVio.extra.STATE");

				// Get the player type
				intent.getIntExtra("com.torlaVio.extra.PLAYER_TYPE", 0);

				// Handle the new state
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						// Get the track title
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// Update the play/pause buttons
						updatePlayPauseButtons(true);

						// Stop the blinking
						stopBlinking();

						// Reset seek bar
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Playing:
						// Update the now playing UI
						updateNowPlayingUi();

						// Update the play/pause buttons
						updatePlayPauseButtons(true);

						// We're playing
						stopBlinking();
						break;

					case Paused:
						// Update the play/pause buttons
						updatePlayPauseButtons(false);

						// Start blinking
						if (blinkController != null)
							blinkController.start();
						break;

					case Stopped:
						// Get seek bar
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);

						// Reset seek bar
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						// Update the play/pause buttons
						updatePlayPauseButtons(false);

						// Stop the blinking
						stopBlinking();

						// Clear track title unless it shows that there is no track
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				// Update list view
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.torlaVio.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seek position
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.torlaVio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.torlaVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.torlaVio.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". When the service is stopped, a real title is
				// blanked unless "no track" is already shown.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlaying = "";
				setTrackTitle(nowPlaying);
			}
			else if ("com.torlaVio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.torlaVio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torlaVio.SetRingtoneService.RINGTONE_SET".equals(action))
				return;
			else if ("com.torlaVio.SetRingtoneService.ERROR".equals(action))
				return;
		}
	}

	/**
	 * Applies playlists loaded or expanded by the playlist manager and stops the refresh animation
	 * on expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusString;
			PlaylistStatus status;
			boolean updateAudioService = false;
			Playlist.RepeatMode repeatMode;
			Playlist.PlaybackOrder shuffleMode;
			Playlist loadedPlaylist;

			if ("com.torlaVio.Audio487803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If audio service has no playlist or the same playlist, set it
				updateAudioService = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				// Get modes
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// Get loaded playlist
				loadedPlaylist = Audio487803_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Set the playlist
					playlist = loadedPlaylist;

					// Set modes
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					// Update the audio service playlist
					updateServicePlaylist(playlist);

					// Update views
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save playlist with current status
					savePlaylist();

					// Update audio service
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
					}

					// Update UI after loading new playlist
					updateNowPlayingUi();

					// Start blinking if paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			else if ("com.torlaVio.Audio487803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist
				expandPlaylist();
			}
			else if ("com.torlaVio.Audio487803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If audio service has no playlist or the same playlist, set it
				updateAudioService = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				// Get modes
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// Get loaded playlist
				loadedPlaylist = Audio487803_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Set the playlist
					playlist = loadedPlaylist;

					// Set modes
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					// Update the audio service playlist
					updateServicePlaylist(playlist);

					// Update views
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update audio service
					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
					}
				}

				// Stop refresh animation
				stopRefreshAnimation();
			}
			else if ("com.torlaVio.Audio487803.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get status
				statusString = intent.getStringExtra("com.torlaVio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only ERROR_EXPANDING stops the refresh animation. valueOf throws
						// IllegalArgumentException on a status name that is not a constant.
						case ERROR_EXPANDING:
							// Stop refresh animation
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries for this playlist with the files on disk and
	 * with the service's playback. The list is refreshed only if an entry changed. activity must
	 * be assigned before execute, since doInBackground dereferences it.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio487803 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;

			// Track if we updated anything
			boolean updated = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// Get cache settings
				boolean cacheEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				int len;

				// Check if audio service is playing this playlist
				if (activity.audioService != null) {
					// isPlaying means the service holds this playlist, not that audio is currently
					// sounding.
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// An empty item instead of null, so isSameAs has something to compare with
					// when another playlist is playing.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Check cache state
					len = activity.playlist.size();
					// Cancellation is checked on each item, so a cancel from onStop ends the scan
					// early.
					for (int i = 0; i < len && !isCancelled(); i++) {
						// Get the audio item
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String key = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						// Clean up bad cached file if there is one
						if (activity.cacheService.hasItem(key)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);
							if (cacheItem.downloaded) {
								// If cache is enabled, make sure the cached file exists
								boolean cacheFileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

								// Check if the cached file is missing
								if (!cacheFileExists) {
									activity.cacheService.setItemFlag(key, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// If cache is enabled, make sure the cached file exists
								boolean cacheFileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

								if (cacheFileExists)
									activity.cacheService.setItemFlag(key, true);
								else
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);

								// Mark updated
								updated = true;
							}

							// Get item state
							CacheItem.CacheState state = cacheItem.state;

							// Handle state
							if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
								// Start download
								if (item.isRemote() && !item.type.isLiveStream())
									activity.cacheService.downloadFile(item.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Stop items that aren't playing anymore
								if (!isPlaying || !isCurrent) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}

						// If playing, set to playing, streaming or paused
						if (isPlaying && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
								updated = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					} // for track
				} // if audio service
				else {
					len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						// Get the audio item
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String key = item.uri;

						// Clean up bad cached file if there is one
						if (activity.cacheService.hasItem(key)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);
							if (cacheItem.downloaded) {
								// If cache is enabled, make sure the cached file exists
								boolean cacheFileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

								// Check if the cached file is missing
								if (!cacheFileExists) {
									activity.cacheService.setItemFlag(key, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// If cache is enabled, make sure the cached file exists
								boolean cacheFileExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

								if (cacheFileExists)
									activity.cacheService.setItemFlag(key, true);
								else
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);

								// Mark updated
								updated = true;
							}
						}
					} // for track
				} // if audio service
			}

			return updated;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task does not touch the list, which may belong to a stopped activity.
			if (isCancelled())
				return;

			// Check if we updated anything
			boolean updated = (Boolean)result;
			if (updated) {
				// Update the RecyclerView
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Dialog ids
	private static final int TRACK_INFO_ID = 2;
	private static final int TRACKING_INFO_ID = 3;

	// Context menu groups
	private static final int RINGTONE_ITEM = 1;
	private static final int NOTIFICATION_SOUND_ITEM = 2;
	private static final int ALARM_SOUND_ITEM = 3;
	private static final int SHARE_ITEM = 4;
	private static final int TRACK_INFO_ITEM = 6;
	private static final int CACHE_DOWNLOAD_AND_PLAY_ITEM = 11;
	private static final int CACHE_DOWNLOAD_ITEM = 12;
	private static final int CACHE_STOP_DOWNLOAD_ITEM = 13;
	private static final int CACHE_PLAY_ITEM = 14;
	private static final int CACHE_REPLAY_ITEM = 15;
	private static final int CACHE_PAUSE_ITEM = 16;
	private static final int CACHE_STOP_ITEM = 17;
	private static final int CACHE_RETRY_ITEM = 18;
	private static final int CACHE_DELETE_ITEM = 19;

	private static boolean firstLaunch = true;
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	private PlayerType playerType = PlayerType.STREAM;

	private Playlist playlist;
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * -1 means no track to autoplay. It is filled from the "AutoPlayTrack" extra.
	 */
	private int autoPlayTrack = -1;
	private String statusText;

	private AudioService audioService;
	/**
	 * On connect, syncs the playlist with the service, restores the pause blink, and runs any
	 * pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Convert to local binder
			ServiceBinder binder = (ServiceBinder)service;
			// Later steps check audioService for null before use.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Update the now playing UI
			updateNowPlayingUi();

			// Start blinking if paused
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null)
					blinkController.start();
			}

			// Check if there's a playlist already loaded in the audio service
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// The service has no tracks, so it takes this playlist without resuming earlier
				// playback.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// Audio service doesn't have a playlist or has an empty playlist; just set the service playlist
					audioService.setPlaylist(playlist);
					audioService.skipCount = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(audioServicePlaylist)) {
					// Use the service playlist
					playlist = audioServicePlaylist;
					audioService.skipCount = 0;
					audioService.setAutoStart(false);

					// Update the list view
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioServicePlaylist);
				}

				// Check if we need to auto-play a track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					// Play the first track
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}

			// Update shuffle/repeat buttons
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * The cache file names are set on every connect.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Convert to local binder
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			// Set the cache files
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio487803_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio487803.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStatusNotifier = null;
		}
	};
	private CacheStatusNotifier cacheStatusNotifier;
	private PlaylistCacheTask cacheTask;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;

	// Blinks the current time while paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// blinkVisible starts false, so the first tick hides the time and each later tick
			// flips it.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * -1 means not loaded yet. onCreate fills it once.
	 */
	int themeColor = -1;
	/**
	 * ARGB white at alpha 0xDF (223 of 255, about 87% opaque), used until the theme supplies
	 * colors.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int controlsBackgroundColor;

	private boolean autoPlayOnLoad;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	InfoTask trackInfoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;

	/**
	 * -1 means no permission request is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	private int displayRotation = -1;

	/**
	 * Moves the seek bar and time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position. The time is then shown as
					// 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					// The updater reposts itself once a second only while the service reports
					// playing, so a pause ends the chain. updateNowPlayingUi starts it again.
					if (audioService.isPlaying()) {
						// Set the next position update
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Set content view
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and list, restores the saved UI state, then loads, expands or builds the
	 * playlist. Which of these runs depends on whether the playlist manager is active and whether
	 * the track list is expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call super
		super.onCreate(savedInstanceState);

		// Get the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up toolbar title
		setToolbarTitle(R.string.Audio487803_activity_title);

		// Get view stub for music controls
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			// Set layout
			stub.setLayoutResource(R.layout.music_controls);

			// With NO_ID the inflated root keeps the id from its own layout instead of being given
			// a new one.
			stub.setInflatedId(View.NO_ID);

			// Inflate the view stub layout
			View stubLayout = stub.inflate();
			if (stubLayout == null)
				stub.setVisibility(View.GONE); // Hide view stub if its layout can't be inflated
		}

		// Set play button click listener
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		// Set pause button click listener
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Set prev button click listener
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		// Set next button click listener
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		// Set shuffle indicator click listener
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);

		// Set repeat indicator click listener
		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// Set up the list view
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get theme color
		if (themeColor == -1)
			themeColor = AppInfo.getThemeColor(this);

		// Whether the track info was being retrieved
		boolean gettingTrackInfo = false;

		// Check if we're restoring
		if (savedInstanceState != null) {
			// These only reflect whether the dialog was showing, not whether it should start showing
			// if it wasn't showing
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// This means that we were getting the track info
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check if we need to auto-play a track
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Init
		autoPlayOnLoad = false;

		// Check whether we need to expand the playlist
		if (!Audio487803_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio487803_track_types, R.array.Audio487803_track_files);

			if (playlistExpandable) {
				// Need refresh action
				needRefreshAction = true;

				// Load playlist in playlist manager
				long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// Create playlist manually
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				// The key must match the one used in expandPlaylist, or the built and expanded
				// playlists will not be treated as the same playlist.
				pb.path = "Audio487803/playlist_3";
				Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this, R.array.Audio487803_track_files, R.array.Audio487803_track_titles, R.array.Audio487803_track_descriptions, R.array.Audio487803_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playbackOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// Load the playlist into the recycler view
				updatePlaylistView();
			}
		} else {
			// Do we need to expand the playlist?
			if (savedInstanceState == null) {
				// Check if the playlist is expandable
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio487803_track_types, R.array.Audio487803_track_files);

				// Need refresh action?
				needRefreshAction = playlistExpandable;
			}

			if (Audio487803_PlaylistManager.isExpanding(this))
				startRefreshAnimation(); // Animating
		}

		// Volume buttons will adjust media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Get display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Apply toolbar swatch color theme
		applyColorTheme(-1);
	}

	private void applyColorTheme(int swatchColor) {
		// Set text color in layout
		if (swatchColor == -1) {
			// A swatch color of -1 means the toolbar theme's text color is used. A resource id of
			// 0 means the attribute is absent, and the previous color is kept.
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				// Get text color from theme
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
			}
		} else primaryColor = swatchColor;

		// Secondary starts equal to primary and is dimmed only when a toolbar theme exists.
		secondaryColor = primaryColor;

		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			// Get dimmed text color from theme
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), primaryColor);
		}

		// Set play/pause button color
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		// Set status text color
		TextView statusTextView = findViewById(R.id.track_title);
		if (statusTextView != null)
			statusTextView.setTextColor(primaryColor);

		// Set time color
		TextView timeTextView = findViewById(R.id.time_current);
		if (timeTextView != null)
			timeTextView.setTextColor(primaryColor);

		// Set prev/next color
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		// Set shuffle/repeat indicator colors
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		// Set total time color
		TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(primaryColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_ID:
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both the button and cancel clear showingTrackInfo, so a restored activity does
				// not reopen the dialog.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case TRACKING_INFO_ID: {
				// Progress dialog while getting the track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						// Cancelling drops both the task and the pending item, so
						// onSaveInstanceState stores nothing and a restore does not restart the
						// lookup. removeDialog makes the next showDialog build a new dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(TRACKING_INFO_ID);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// Set up share action
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Remove share menu item
			menu.removeItem(R.id.share);
		}

		// Set up refresh action
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;

			// Remove refresh menu item
			menu.removeItem(R.id.refresh);
		}

		// Call base method
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				// Any order other than SEQUENTIAL checks the "on" item.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		// Check the current repeat mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// Build the share string
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}

				// Set default share text
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

				// Build the intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int color) {
		// Apply background color to music controls background
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(controlsBackgroundColor);
		}

		// Apply color theme
		applyColorTheme(color);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Set up ad
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get player type from prefs
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.torlaVio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torlaVio.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service for the binding without starting it, so it runs
			// only as long as it is bound or started by a play intent.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE); // Just bind, don't start
		}
		cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Set up broadcast manager
		IntentFilter iFilter;
		// Each receiver is registered once here and unregistered and nulled in onStop, so every
		// start pairs with one stop.
		if (audioServiceReceiver == null) {
			// Build up audio service intent filter
			iFilter = new IntentFilter("com.torlaVio.broadcast.STATE_CHANGED");
			iFilter.addAction("com.torlaVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.torlaVio.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.torlaVio.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.torlaVio.broadcast.ERROR");

			// Must add "category.DEFAULT" to receive broadcasts
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
		}

		// Set up ringtone broadcast manager
		if (ringtoneReceiver == null) {
			// Build up ringtone service intent filter
			iFilter = new IntentFilter("com.torlaVio.SetRingtoneService.RINGTONE_SET");

			// Add error
			iFilter.addAction("com.torlaVio.SetRingtoneService.ERROR");

			// Must add "category.DEFAULT" to receive broadcasts
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
		}

		// Set up playlist manager broadcast manager
		if (playlistReceiver == null) {
			// Build up playlist manager service intent filter
			iFilter = new IntentFilter("com.torlaVio.Audio487803.PlaylistManager.broadcast.PLAYLIST_LOADED");

			// Set up actions
			iFilter.addAction("com.torlaVio.Audio487803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.torlaVio.Audio487803.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.torlaVio.Audio487803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.torlaVio.Audio487803.PlaylistManager.broadcast.ERROR");

			// Must add "category.DEFAULT" to receive broadcasts
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
		}

		// Set up UI
		updateNowPlayingUi();
	}

	/**
	 * Looks the seek bar up again on every call and installs a fresh listener. Everything resets
	 * to zero when the service is not playing this playlist.
	 */
	private void updateNowPlayingUi() {
		// Update seek
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				// Enable seek bar
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Set seek bar
					seekBar.setMax(audioService.getDuration());

					// Get the track title if we're not already set
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// Update seek
					int progress = audioService.getCurrentPosition();
					String currentTime;
					// -1 from getCurrentPosition means no position, so the bar and time are reset to
					// zero.
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTime = TimeFormat.format(progress);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					// Update total time
					int duration = audioService.getDuration();
					// -1 means the duration is unknown.
					String totalTime = duration != -1 ? TimeFormat.format(duration) : "0:00";
					setTotalTime(totalTime);

					// Update seek in time if we're playing
					if (audioService.isPlaying()) {
						// Set the next position update
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Reset seek
					seekBar.setProgress(0);
				}

				// Set seek bar change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Calls to setProgress from the updater and the receivers also arrive here
						// with fromUser false. They are ignored, so only a drag seeks. While
						// another playlist is playing, a drag updates the time text but does not
						// seek.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				// Update play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Reset seek
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Update play/pause buttons
				updatePlayPauseButtons(false);

				// Reset time indicators
				setCurrentTime("0:00");

				// Reset total time
				setTotalTime("0:00");

				// Reset track title
				setTrackTitle(getString(R.string.no_track));

				// Clear the blinking
				stopBlinking();

				// Update list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		// Call base method
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save position
		saveListPosition();

		// Clear retaining instance
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		stopBlinking();

		// Save playlist
		if (playlistExpandable && !Audio487803_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel cache task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind audio service
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Remove audio service broadcast listener
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Remove ringtone broadcast listener
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Remove playlist manager broadcast listener
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Free resources
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancel track info retrieval
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Expand playlist if necessary
		if (playlistExpandable) {
			// EXPANDED re-expands from the resources. SAVED reloads the file if it is no more than
			// one day old.
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio487803_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save toolbar state
		super.onSaveInstanceState(savedInstanceState);

		// Save that track is getting loaded
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		// Save last bad html
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save track info in the UI
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing. Otherwise onCreate restores
		// 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the track info scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save progress when action ready state
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		// Save need refresh action state
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save should expand state
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text
		savedInstanceState.putString("StatusText", statusText);
	}

	private void stopBlinking() {
		if (blinkController != null) {
			// If the time view was never found, the blink tick does nothing either, so there is
			// nothing to reset.
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setTrackTitle(String title) {
		// Save status text
		statusText = title;

		if (titleView == null)
			titleView = findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isNewBadHtml(String uri) {
		// Find if the uri is new, that is not the last bad one
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void setTrackInfo(AudioItem item, LookupResult result) {
		String shoutcastText;
		// Compared by identity with LookupResult.empty(). Only a real result adds the listener
		// block.
		if (result != null && result != LookupResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is appended after a blank line. For example title "Radio" and
			// song "Tune" give "Radio", an empty line, then "Tune".
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(result.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, result.currentListeners,
					result.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, result.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, result.bitrate))
				.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final LookupResult result) {
		// The pending item is cleared first so a save during the post does not restart the lookup
		// after a restore. Posting defers the dialog swap until the current callback, which may be
		// onPrepareDialog itself, has returned.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Replace the progress dialog with the track info dialog
					removeDialog(TRACKING_INFO_ID);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// The track-info helpers (Audio487803_TrackInfoCallback, _ShowBasicTrackInfo) close the
	// lookup with these.
	void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Hands newPlaylist to the service, carrying over the service's current track and state when
	 * it is playing the same playlist.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				// Compares with the playlist field, not with newPlaylist. Both callers (the
				// PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers) assign the field to newPlaylist
				// first, so both are the same object.
				if (!audioServicePlaylist.isIdenticalTo(playlist)) {
					// If the service is playing a different playlist, the service is left alone
					// and nothing is set.
					if (!audioServicePlaylist.isSameAs(newPlaylist))
						return;

					// Find the track the service is on in the new playlist
					int index = audioServicePlaylist.getCurrentIndex();
					// The service's stored index is used only if it still points at the item the
					// service is playing. Otherwise the item is looked up in the new playlist,
					// first by item and then by uri, and -1 means not found.
					if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					// An index of -1, or one past the end of the new list, leaves the new
					// playlist's current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.skipCount = 0;
		}
	}

	/**
	 * Makes itemIndex current and asks the service to play it, binding first if needed.
	 */
	private void playTrack(int itemIndex) {
		// The index is set even if the adapter has no item there. Playback starts only for an item
		// the adapter returns.
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
		if (item != null) {
			if (audioService != null) {
				// Set playlist on audio service
				audioService.setPlaylist(playlist);
				audioService.skipCount = 0;
				audioService.setAutoStart(false);

				// Play intent
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.torlaVio.extra.TRACK_INDEX", itemIndex);

				// Start the audio service play intent
				startService(playIntent);

				// Clear title in case we're not playing now
				titleView = null;

				// Bind to the audio service if we're not bound
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Update UI
					updateNowPlayingUi();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The buttons show "playing" only if the service is playing this playlist.
		boolean actuallyPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (actuallyPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (actuallyPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Set playlist on audio service
				audioService.setPlaylist(playlist);
				audioService.skipCount = 0;

				// Play intent
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays from the playlist's current index, or from 0 when there is no playlist.
				playIntent.putExtra("com.torlaVio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.torlaVio.extra.PLAYER_TYPE", 0);

				// Start the audio service play intent
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			return;
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			return;
		}
		else if (viewId == R.id.prev) {
			// While the service plays another playlist or none, prev and next only move this
			// playlist's cursor and redraw the list. No playback starts.
			if (!isPlayingThisPlaylist()) {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				// isPlayingThisPlaylist guarantees audioService is not null here.
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
		}
		else if (viewId == R.id.next) {
			if (!isPlayingThisPlaylist()) {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			Playlist.PlaybackOrder shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL)
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF, then one track, then all tracks, then back to OFF.
			switch (repeatMode)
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
	 * Fills the track info dialog from the trackInfo fields, or starts the lookup that feeds the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Call super
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_ID) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					View headerView;
					View lineView;

					// Update info
					String value;

					// Update title
					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// Get just the title of the track
						value = trackInfoTitle;
						// An empty title falls back to the "no title" text.
						if (value == null || value.length() == 0)
							value = getString(R.string.track_has_no_title);

						textView.setText(value);
					}

					// Update artist
					headerView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					value = trackInfoArtist;

					// Handle value
					if (value != null && value.length() > 0) {
						// Empty or null fields hide their heading, divider and text together.
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(value);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Update album
					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					value = trackInfoAlbum;

					// Handle value
					if (value != null && value.length() > 0) {
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(value);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Update year
					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					value = trackInfoYear;

					// Handle value
					if (value != null && value.length() > 0) {
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(value);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Update shoutcast
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					value = trackInfoShoutcast;

					// Handle value
					if (value != null && value.length() > 0) {
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(value);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Update description
					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					value = trackInfoDescription;

					// Handle value
					if (value != null && value.length() > 0) {
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(value);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position now that the views are visible
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										// Posted so the scroll runs after the views made visible
										// above have been laid out.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == TRACKING_INFO_ID)
		{
			// No pending item, for example after the fetch was cancelled, so the progress dialog
			// is removed and the "unable to get track info" toast shows. The removal is posted
			// because it is triggered while the dialog is still being prepared.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;

				// Handle according to where the track is located
				if (item.type.isLiveStream()) {
					// Handle html
					if (isNewBadHtml(item.uri)) {
						// Get the metadata
						MetadataTask task = new MetadataTask(new Audio487803_TrackLookupListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else
						showTrackInfo(item, LookupResult.empty());
				} else {
					// Get the metadata
					TrackInfoListener listener = new Audio487803_TrackInfoCallback(this, item);
					// Asset paths are relative to playlist.folder. For example folder "audio" and
					// uri "a.mp3" open "audio/a.mp3". A null or empty folder uses the uri alone.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							// Build path using relative path
							String path = item.uri;
							String parentPath = playlist.folder;
							if (parentPath != null && !"".equals(parentPath))
								path = parentPath + "/" + path;

							// Open the file descriptor
							AssetFileDescriptor fd = getAssets().openFd(path);

							// Execute the task
							task.execute(fd);
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog falls back to the item's
							// basic info.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							// Show the basic info
							if (handler != null) {
								handler.post(new Audio487803_ShowBasicTrackInfo(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Remove dialog
				if (handler != null)
					handler.post(new Audio487803_LookupFailureToast(this));
			}
		}
	}

	/**
	 * Applies the order to both this playlist and the service's, updates the icon, stores the
	 * choice, then shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
		// Set playlist playback order
		Playlist audioServicePlaylist;
		if (playlist != null) {
			// Selecting SHUFFLE reshuffles each time, even if shuffle was already on.
			playlist.playbackOrder = order;

			// Handle shuffle
			if (order == Playlist.PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}

		// Get audio service playlist
		audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			// Set playlist playback order
			audioServicePlaylist.playbackOrder = order;

			// Handle shuffle
			if (order == Playlist.PlaybackOrder.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)))
				audioServicePlaylist.shuffle();
		}

		// Update indicators
		updateShuffleIndicator(order);

		// Save shuffle mode to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, order.name());
				// commit writes synchronously on the UI thread, so the value is stored before the
				// next getSavedShuffleMode call.
				editor.commit();
			}
		}

		// Show message to user
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Pass on to audio service
		if (audioService != null) {
			// Repeat mode goes through the service, while shuffle is set on the service's playlist
			// object directly.
			audioService.setRepeatMode(mode);
		}

		// Update playlist member
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update indicators
		updateRepeatIndicator(mode);

		// Save repeat mode to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// Show message to user
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
		// Update indicator icon
		Resources resources = getResources();
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int shuffleColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = secondaryColor;
					break;
				case SHUFFLE:
					shuffleColor = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(shuffleColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Update indicator icon
		Resources resources = getResources();
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int repeatColor;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = secondaryColor;
					break;
				case ONE_TRACK:
					repeatColor = primaryColor;
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					repeatColor = primaryColor;
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					break;
				default:
					// Use repeat black drawable and dimmed color as default
					repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(repeatColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlaylistView() {
		// Check if we have a list view
		if (recyclerView == null)
			return;

		// Set up the list adapter
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The first call creates the adapter with this activity as click and context menu
		// listener. Later calls only swap its playlist.
		if (adapter == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487803));
		else { // If the playlist changed in any way, inform the adapter
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore list position
		restoreListPosition();

		// Check if we should auto-play a track now that the list is loaded
		if (playlist != null && audioService != null) {
			// An explicit track wins over autoPlayOnLoad. Both flags are cleared so autoplay runs
			// at most once, even if playback was not started.
			if (autoPlayTrack >= 0) {
				// Check to see if auto-playing will actually change anything
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// Autoplay starts when the service is stopped, or when it is paused on a different
				// playlist.
				boolean sameAsServicePlaylist = playlist.isSameAs(audioServicePlaylist);

				// Handle stopped or paused
				boolean isStopped = audioService.isStopped();
				if (isStopped || (audioService.isPaused() && !sameAsServicePlaylist))
					playTrack(autoPlayTrack); // Start playing right away

				autoPlayTrack = -1;
				autoPlayOnLoad = false;
			} else if (autoPlayOnLoad) {
				// Check to see if auto-playing will actually change anything
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean sameAsServicePlaylist = playlist.isSameAs(audioServicePlaylist);

				// Handle stopped or paused
				boolean isStopped = audioService.isStopped();
				if (isStopped || (audioService.isPaused() && !sameAsServicePlaylist))
					playTrack(0); // Start playing right away

				autoPlayOnLoad = false;
			}
		}
	}

	private void startRefreshAnimation() {
		// Initialize progress state to start progress when the action is ready
		boolean startAnimationWhenReady = refreshMenuItem == null;

		// Handle refresh menu item
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

		// Update start when ready
		startProgressWhenReady = startAnimationWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void savePlaylist() {
		// Save playlist with current status
		Intent intent = new Intent("com.torlaVio.Audio487803.PlaylistManager.action.SAVE", null, this, Audio487803_PlaylistManager.class);
		intent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", "Audio487803_playlist.json");
		// The playlist is passed through the manager's static field rather than the intent, so it
		// must be set before the service is started.
		Audio487803_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Load playlist
		Intent intent = new Intent("com.torlaVio.Audio487803.PlaylistManager.action.LOAD", null, this, Audio487803_PlaylistManager.class);
		intent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", "Audio487803_playlist.json");
		intent.putExtra("com.torlaVio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// Expand playlist
		Intent intent = new Intent("com.torlaVio.Audio487803.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487803_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		// Same key as the resource-built playlist in onCreate.
		pb.path = "Audio487803/playlist_3";
		pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pb.playbackOrder = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClassName = getClass().getName();
		// The playlist goes to the manager through its static setter, with no tracks yet. The
		// intent carries only the resource array ids, and expansion fills the tracks in from them.
		Audio487803_PlaylistManager.setCurrentPlaylist(pb.build());
		intent.putExtra("com.torlaVio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio487803_track_files);
		intent.putExtra("com.torlaVio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio487803_track_titles);
		intent.putExtra("com.torlaVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio487803_track_descriptions);
		intent.putExtra("com.torlaVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio487803_track_types);
		intent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", "Audio487803_playlist.json");
		// Expansion saves the result itself, which is why the EXPANDED broadcast handler does not
		// call savePlaylist.
		intent.putExtra("com.torlaVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start the refresh animation
		startRefreshAnimation();
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted. Callers pass only those.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE rules it
		// out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Runs the sound action now if storage permission is held. Otherwise it asks, with an
	 * explanation dialog first when the platform advises one.
	 */
	private void setMediaWithPermission(int mediaType, int pos) {
		// The media type (RINGTONE_ITEM, NOTIFICATION_SOUND_ITEM or ALARM_SOUND_ITEM) is also used
		// as the permission request code. onRequestPermissionsResult maps it back to the sound type.
		permissionRequestCode = mediaType;
		permissionItemIndex = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Ask permission
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {// Yes
								// Request permission
								ActivityCompat.requestPermissions(Audio487803.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: // No
							default: { // Just in case :)
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
							}
						} // switch
					} // onClick()
				}, // onClickListener
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				}); // onCancelListener

				// No permission request here, since it's done by the dialog above
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					mediaType);
			}
		} else {
			// Reached only when storage permission is already held. The code is cleared
			// afterwards, so a later permission result does not act on it.
			switch (mediaType) {
				case RINGTONE_ITEM:
					setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_ITEM:
					setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_ITEM:
					setAsSound(pos, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Clear permission request code
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	private void setAsSound(int pos, int soundType) {
		// Checks run in order: storage mounted, item found at a valid position, item not a stream,
		// and telephony present (ringtone only). Each failure shows its own toast and stops.
		if (!isExternalStorageMounted()) {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return; // No external storage
		}

		AudioItem item;
		if (playlist != null) {
			// An invalid position yields null and the "could not get item" toast.
			item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
			if (item != null) {
				// Check if this file is a stream
				if (item.type.isLiveStream()) {
					String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show(); // Streams not supported for ringtones, etc.
					return;
				}

				// Check for telephony
				if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Start the service
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.torlaVio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.torlaVio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.torlaVio.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}

			// Check for errors
			else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} // Check for errors
		else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.torlaVio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, then this playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playbackOrder;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaybackOrder();
			} else {
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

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

	private Playlist.PlaybackOrder getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// With no stored value the default is SEQUENTIAL, so the fallbacks in getShuffleMode run
		// only when getPrefs returns null. valueOf throws IllegalArgumentException on a stored
		// name that is not a constant.
		return prefs != null ? Playlist.PlaybackOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// Same rule as the shuffle mode, with OFF as the default.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	private void saveListPosition() {
		// Save first visible item adapter index in preferences
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION when no row is fully visible, for example an empty list. It is
			// stored as 0, the top.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			// getPreferences is this activity's own file, separate from the named file used for
			// the shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);

					// Save player state
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						// -1 is stored when the playlist has no current track.
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		// Get first visible item adapter index in preferences
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Do nothing if clicking a header
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu at all.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group id = action, item id = track position. onContextItemSelected relies on this
			// split.
			menu.add(TRACK_INFO_ITEM, position, 0, R.string.audio_context_menu_track_info);
		} else menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneMenuEnabled) {
			// Check for telephony
			if (hasTelephony())
				menu.add(RINGTONE_ITEM, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
			menu.add(NOTIFICATION_SOUND_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(ALARM_SOUND_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		// Ignore if context menu id is -1
		int menuPosition = item.getItemId();
		// The item id carries the track position and the group id carries the action. A -1 item id
		// has no track attached and goes to the base class.
		if (menuPosition == -1)
			return super.onContextItemSelected(item);

		// Process the group
		String shareText;
		Intent intent;
		switch (item.getGroupId()) {
			case TRACK_INFO_ITEM: {
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(menuPosition);
					if (mediaItem != null) {
						trackInfoItem = mediaItem; // Save item so we can restore the dialog
						showDialog(TRACKING_INFO_ID);
					}
				}
				break;
			}
			case RINGTONE_ITEM:
				if (ringtoneMenuEnabled) {
					// The write-settings grant is checked first, then storage permission. The
					// settings screen's result returns through request code 50.
					if (canWriteSettings()) {
						setMediaWithPermission(RINGTONE_ITEM, menuPosition);
					} else {
						showWriteSettingsDialog(RINGTONE_ITEM, menuPosition);
					}
					return true;
				}
				break;
			case NOTIFICATION_SOUND_ITEM:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setMediaWithPermission(NOTIFICATION_SOUND_ITEM, menuPosition);
					} else {
						showWriteSettingsDialog(NOTIFICATION_SOUND_ITEM, menuPosition);
					}
					return true;
				}
				break;
			case ALARM_SOUND_ITEM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setMediaWithPermission(ALARM_SOUND_ITEM, menuPosition);
					} else {
						showWriteSettingsDialog(ALARM_SOUND_ITEM, menuPosition);
					}
					return true;
				}
				break;
			case SHARE_ITEM: {
				if (shareMenuEnabled) {
					intent = null;

					if (playlist != null) {
						AudioItem mediaItem = playlist.getItem(menuPosition);
						if (mediaItem != null) {
							// Build the share string
							shareText = getNowPlayingText(mediaItem);

							// Set default share text
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

							// Build the intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}

						// Check for errors
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} // Check for errors
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case CACHE_DOWNLOAD_AND_PLAY_ITEM: {
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(menuPosition);
					if (mediaItem != null && mediaItem.isRemote() && !mediaItem.type.isLiveStream()) {
						// Two separate request codes are used so the load PendingIntent and the
						// autoplay PendingIntent do not match each other. PendingIntents with the
						// same request code and equal intents are reused instead of created.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = mediaItem.title;

						// Intent to play the track once it's downloaded
						Intent playIntent = new Intent("com.torlaVio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.torlaVio.extra.TRACK_INDEX", menuPosition);
						playIntent.putExtra("com.torlaVio.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.torlaVio.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.torlaVio.extra.PLAYLIST_MANAGER_PREFIX", Audio487803_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.torlaVio.extra.TITLE", title);
						Intent loadIntent = Audio487803_PlaylistManager.makeLoadIntent(this, "Audio487803_playlist.json");
						playIntent.putExtra("com.torlaVio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly. Otherwise the same
							// download is requested by intent.
							if (cacheService != null) {
								cacheService.download(mediaItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.torlaVio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlaVio.extra.FROM_URI", mediaItem.uri);
								intent.putExtra("com.torlaVio.extra.AUTOPLAY", true);
								intent.putExtra("com.torlaVio.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case CACHE_PAUSE_ITEM: {
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the service's current track of this playlist.
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition);

					if (isCurrent) {
						audioService.skipCount = 0;
						audioService.setAutoStart(false);

						// Pause the track
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CACHE_STOP_ITEM: {
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition);

					if (isCurrent) {
						audioService.skipCount = 0;
						audioService.setAutoStart(false);

						// Stop the track
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CACHE_STOP_DOWNLOAD_ITEM: {
				if (playlist != null && cacheService != null) {
					AudioItem mediaItem = playlist.getItem(menuPosition);
					if (mediaItem != null)
						cacheService.cancelDownload(mediaItem.uri);
				}
				break;
			}
			case CACHE_DOWNLOAD_ITEM: {
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(menuPosition);
					if (mediaItem != null && mediaItem.isRemote() && !mediaItem.type.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent("com.torlaVio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torlaVio.extra.FROM_URI", mediaItem.uri);
							intent.putExtra("com.torlaVio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadFile(mediaItem.uri);
						}
					}
				}
				break;
			}
			case CACHE_DELETE_ITEM: {
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(menuPosition);
					if (mediaItem != null) {
						if (cacheService == null) {
							intent = new Intent("com.torlaVio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torlaVio.extra.FROM_URI", mediaItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(mediaItem.uri);
						}
					}
				}
				break;
			}
			case CACHE_PLAY_ITEM:
			case CACHE_REPLAY_ITEM: {
				playTrack(menuPosition);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CACHE_RETRY_ITEM: {
				boolean started = false;
				if (audioService != null && playlist != null) {
					// For the current track, playback restarts from 0 and the download is reset.
					// For any other track, only the download is reset, and only when the cache
					// service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
						// Restart the current track
						audioService.skipCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getUri(menuPosition), 0);
						started = true;
					} else if (cacheService != null) {
						// Retry the download
						cacheService.setItemSize(playlist.getUri(menuPosition), 0);
						started = true;
					}

					// Update views so they show that the cached item was reset
					if (started) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return handled;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio487803_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the share text: "T (A, L, Y)" with the missing parts left out. For example title "T"
	 * with only year "Y" gives "T (Y)". Online items get " " plus the uri appended. With no title
	 * the uri alone is used. A result is wrapped in the "listening to" string; with neither it is
	 * empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				// Check which fields have data
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = trackTitle + " (";

					if (hasArtist) {
						nowPlayingText += trackArtist;
						if (hasAlbum)
							nowPlayingText += ", " + trackAlbum;
						if (hasYear)
							nowPlayingText += ", " + trackYear;
					} else if (hasAlbum) {
						nowPlayingText += trackAlbum;
						if (hasYear)
							nowPlayingText += ", " + trackYear;
					} else {
						if (hasYear)
							nowPlayingText += trackYear;
					}

					nowPlayingText += ")";
				} else nowPlayingText = trackTitle;

				// Append the address for online items
				if (item.isUrl()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return (nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "");
	}

	private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Show the dialog with listeners
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.yes, clickListener)
			.setNegativeButton(android.R.string.no, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Stores the pending action, then offers the system write-settings screen. Declining or
	 * cancelling clears the pending action.
	 */
	private void showWriteSettingsDialog(int mediaType, int pos) {
		permissionRequestCode = mediaType;
		permissionItemIndex = pos;

		// Show the settings permission
		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: { // Yes
						// Request write settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings screen for this app.
						intent.setData(Uri.parse("package:com.torlaVio"));

						// Start system write settings activity
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: // No
					default: { // Just in case :)
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
					}
				} // switch
			} // onClick()
		}, // onClickListener
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}); // onCancelListener
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == 50)
		{
			if (canWriteSettings()) {
				// The sound action resumes only if a request was pending when the settings screen
				// opened.
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
					setMediaWithPermission(permissionRequestCode, permissionItemIndex);
			} else {
				// Clear the permission request code
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}

		// Call base method
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Check if the app can write settings to the phone
	 *
	 * @return true if we can write settings, false otherwise
	 */
	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so true is returned.
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_ITEM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_SOUND_ITEM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_SOUND_ITEM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the permission request code
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}
}

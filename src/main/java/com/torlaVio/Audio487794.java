/*
 * An Android activity that shows one playlist in a RecyclerView under play, pause, seek, previous,
 * next, shuffle and repeat controls, while playback runs in a bound AudioService and downloads in
 * a bound AudioCacheService. The list is either built at once from the track resource arrays or
 * requested from Audio487794_PlaylistManager through load and expand intents, whose results come
 * back as local broadcasts that PlaylistManagerReceiver adopts. Playback events come back the same
 * way through AudioServiceReceiver and drive the seek bar, time views, title and buttons. onStart
 * binds both services and registers the receivers, and onStop saves, cancels the cache sync,
 * unbinds and unregisters, so the screen reacts to events only while started. Long-pressing a
 * track opens a menu whose group ids pick per-track actions: set as ringtone, notification or
 * alarm, play, pause, stop, reset, share, download, cancel or delete a cached copy, and show track
 * info.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport and mode buttons, and receives track taps and
 * long-press menu requests from the PlaylistAdapter that refreshList creates.
 */
public class Audio487794 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Set from the binder in onServiceConnected and nulled only in onDestroy, so it keeps its last
	 * value after onStop unbinds; most uses check it for null or call isPlayingCurrentPlaylist
	 * first.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is raised before each bindService call so that onStart does not bind a second
	 * time while one bind is pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * cacheBound first holds the return value of bindService in onStart, is set again on
	 * connection, and decides whether onStop unbinds the cache service.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	/**
	 * Reconciles the cache entries with the playlist after the cache service connects; onStop
	 * cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The list shown in the RecyclerView. It is replaced by the manager's last playlist after a
	 * load or expansion, or by the service's own object when both describe the same list, so index
	 * changes the service makes are seen here too.
	 */
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshMenuItem;
	/**
	 * autoPlayTrack comes from the AutoPlayTrack extra of the launching intent on a fresh start,
	 * with -1 meaning none. Both requests are consumed by refreshList or onServiceConnected,
	 * whichever first finds a playlist and a bound service.
	 */
	private boolean autoPlayOnLoad;
	private int autoPlayTrack = -1;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is restored from the
	 * saved state after recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show refresh progress made before the options menu exists;
	 * onCreateOptionsMenu replays it through showRefreshAction.
	 */
	private boolean startProgressWhenReady;
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags gate the matching long-press menu entries and their handlers in
	 * onContextItemSelected, and shareActionEnabled decides whether the toolbar share item stays
	 * in the options menu.
	 */
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * The set-as request that waits on a permission answer: its kind (1 ringtone, 2 notification
	 * sound, 3 alarm) and the track index. Both read -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * True while the track info dialog is open. It is saved with the instance state, and on
	 * recreation it makes onCreate load the playlist with a max age of 0 instead of a day.
	 */
	boolean showingTrackInfo;
	/**
	 * Mirrors the last text given to setTrackTitle, even when the title view was not found;
	 * several branches compare it with the no_track string to decide whether to overwrite the
	 * title.
	 */
	private String statusText;
	/**
	 * -1 until onCreate fills it from AppInfo.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Default tints used until applyThemeColors replaces them; the mode indicators use iconTint
	 * for their inactive state and accentColor for their active state.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconTint = 0xDFFFFFFF;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStatusNotifier pendingLoad;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance while a configuration change retains state,
	 * and reset in onPause.
	 */
	private boolean configChanging;

    /**
     * One Toast object is reused, so a fast series of mode toggles replaces the shown text instead
     * of queueing one toast per press.
     */
    private Toast toast = null;

	private static boolean sEnabled = true;

	/**
	 * Flipped on every blink tick; it decides whether the next tick shows or hides the current
	 * time.
	 */
	private boolean blinkState = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread; showTrackInfo and the dialog code post their UI work through it.
	 */
	private final Handler handler = new Handler();

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Alternates the current-time view between visible and invisible on each tick;
		// stopBlinking stops the timer and forces the view visible, so the time never stays hidden
		// after playback resumes or stops.
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	
	/**
	 * State of the track info dialog. onPrepareDialog copies these strings into the dialog, and
	 * onSaveInstanceState keeps them so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the item whose info is being looked up and trackInfoTask the lookup that runs
	 * for it; the progress dialog's cancel listener and onDestroy cancel that task.
	 */
	AudioItem pendingItem;
	InfoTask trackInfoTask;
	/**
	 * Compared with an item URI by isNewBadHtml; a live stream whose URI equals it skips the
	 * metadata lookup and gets only basic info. It is saved and restored under the LastBad7Html
	 * key.
	 */
	volatile String lastBadHtml;

	/**
	 * One checker shared by all instances; isParentReachable asks it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{	
		public void onReceive(Context context, Intent intent)
        {
        }
	}

	// this is triggered by events in SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
        {
	        String action = intent.getAction();

	        if ("com.torlaVio.SetRingtoneService.RINGTONE_SET".equals(action))
	        {
	        }
	        else if ("com.torlaVio.SetRingtoneService.ERROR".equals(action))
	        {
	        }
        }
	}

	// this is triggered by events in PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{	
		/**
		 * Dispatches on the manager's broadcast action. A load and an expansion both adopt the
		 * manager's last playlist with the saved modes applied, a failed load starts an expansion,
		 * and the error branch reacts only to a failed expansion.
		 */
		public void onReceive(Context context, Intent intent)
        {
	        String action = intent.getAction();
	        
	        /*
	        - If the playlist was loaded, set the adapter and restore the last position.
	         */

	        if ("com.torlaVio.Audio487794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	        {
	        	// Decided before the field is replaced: the service gets the new list only when it
	        	// has no playlist or plays the same list as the one shown so far, so a service
	        	// busy with another list is not redirected.
	        	boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

	        	// Read before the swap, so the modes stored in preferences override whatever the
	        	// loaded playlist carried.
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.PlaybackOrder playbackOrder = getShuffleMode();
	        	
	        	// Null means the manager produced no list, and the broadcast is then ignored.
	        	Playlist savedPlaylist = Audio487794_PlaylistManager.getLastPlaylist();
	        	if (savedPlaylist != null)
	        	{
	        		playlist = savedPlaylist;
	        		
	        		playlist.repeatMode = repeatMode;
	        		playlist.playbackOrder = playbackOrder;
	        		
	        		// Runs before the adapter refresh, so the new list already carries the
	        		// service's current index and playback state when its rows are drawn.
	        		syncServicePlaylist(playlist);
	        		
	        		refreshList();
	        	
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());
	        	
	            	// Writes the adopted list back to the playlist file; savePlaylist also records
	            	// it as the manager's last playlist.
	            	savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
					}
					
					// Redraws the seek bar, times, title and buttons against the newly adopted
					// list.
					updatePlaybackUi();

		    		// When the service is already paused on this list, the time starts blinking
		    		// here, since no new pause broadcast may follow.
		    		if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
	        	}
	        }
			else if ("com.torlaVio.Audio487794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
	        	// Nothing usable was loaded, so the list is rebuilt from the resource arrays; the
	        	// outcome comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
	        	expandPlaylist();
			}
			else if ("com.torlaVio.Audio487794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
	        	// Same adoption as for a load, without the save and without the playback UI
	        	// refresh; the expansion itself was requested with SAVE_AFTER_EXPANDING set.
	        	boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.PlaybackOrder playbackOrder = getShuffleMode();
	        	
	        	Playlist savedPlaylist = Audio487794_PlaylistManager.getLastPlaylist();
	        	if (savedPlaylist != null)
	        	{
	        		playlist = savedPlaylist;
	        		
	        		playlist.repeatMode = repeatMode;
	        		playlist.playbackOrder = playbackOrder;
	        		
	        		syncServicePlaylist(playlist);
	        		
	        		refreshList();
	        	
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());
	        	
	        		if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
					}
	        	}
	        	
	        	// Runs even when the manager reports no playlist, so the refresh progress stops
	        	// whenever an expansion ends.
	        	hideRefreshAction();
	        }
	        
	        /*
	        - If expansion failed, hide the "Refresh" action bar menu item.
        	 */
	        
	        else if ("com.torlaVio.Audio487794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	        {
	        }
	        else if ("com.torlaVio.Audio487794.PlaylistManager.broadcast.ERROR".equals(action))
	        {
	        	// The status extra must hold a PlaylistStatus name, because Enum.valueOf throws
	        	// IllegalArgumentException for any other string. Only ERROR_EXPANDING has an
	        	// effect; every other status is ignored.
	        	String statusString = intent.getStringExtra("com.torlaVio.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{		
						case ERROR_EXPANDING:
						{
							hideRefreshAction();

							break;
						}

						default:
						{
							break;
						}
					}
				}
	        }
        }
	}
	
	// this is triggered by events in AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from playback events sent by the service.
         */
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();

			// Events for a list other than this one are dropped, and so is every event before the
			// service connects, because isPlayingCurrentPlaylist is false while audioService or
			// playlist is null.
			if (!isPlayingCurrentPlaylist())
        	{
	        	return;
        	}

	        if ("com.torlaVio.broadcast.STATE_CHANGED".equals(action))
	        {
				// The state extra must hold a PlaybackState name; valueOf throws for any other
				// value, including a null extra.
				String stateString = intent.getStringExtra("com.torlaVio.extra.STATE");
				intent.getIntExtra("com.torlaVio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing: the title comes from the service, the pause button shows at once,
					// and the bar and time reset to zero because no position exists yet.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					}

					// Playing: a full refresh reads position and duration and schedules the
					// once-a-second progress updates.
					case Playing:
	        		{
						updatePlaybackUi();

						updatePlayPauseButtons(true);
					
						stopBlinking();

						break;
					}

					// Paused: the position stays and the time starts blinking.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
		    			{
		    				blinkTimer.start();
		    			}

						break;
					}
					
					case Stopped:
					{
						// onStop nulls the cached seek bar, so it is looked up again before being
						// reset.
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();

						// The title is blanked unless it already shows the no_track text, so that
						// text survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					default:
					{
						break;
					}
				}

	        	// Rows are redrawn after every state change so the list reflects the new state.
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    		{
	    			adapter.notifyDataSetChanged();
	    		}
	        }
			else if ("com.torlaVio.broadcast.POSITION_CHANGED".equals(action))
	        {
				if (seekBar != null)
	        	{
	        		// A missing position extra reads as 0, which resets the bar.
	        		int seekPosition = intent.getIntExtra("com.torlaVio.extra.SEEK_POSITION", 0);

	        		seekBar.setProgress(seekPosition);
	        		setCurrentTime(TimeFormat.format(seekPosition));
	        	}
	        }
			else if ("com.torlaVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.torlaVio.extra.NOW_PLAYING_TEXT");

				// Empty text falls back to the no_track string. Non-empty text is blanked while
				// the service is stopped, unless the title shows no_track, in which case the new
				// text replaces it.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.torlaVio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
	        else if ("com.torlaVio.broadcast.ERROR".equals(action))
	        {
				// An error message takes the place of the title; a broadcast without a message
				// leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.torlaVio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
	        }
        }
    }

	// Hands the freshly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or without a new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{

				// Both callers assign the playlist field to newPlaylist first, so this compares
				// the service's list with the new one; the index search below runs only when
				// isIdenticalTo reports a difference.
				if (!currentPlaylist.isIdenticalTo(playlist))
				{
					// A service playing an unrelated list is left alone: the method returns before
					// setPlaylist, so that list keeps playing.
					if (!currentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's own index is kept when it still points at the item being
					// played. Otherwise the item is searched in the new list, first as an item and
					// then by URI; for example, a track at index 4 of the old list that sits at
					// index 2 of the new one gives 2.
					int currentIndex = currentPlaylist.getCurrentIndex();

					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null)
						{
							currentIndex = newPlaylist.indexOf(nowPlaying);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index of -1 or out of range is not applied, so the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes over the service's playback state, so rows drawn from it show
				// the same state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			// Also reached when the service had no playlist yet; the skip counter starts over with
			// the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.skipCount = 0;
		}
	}
    
    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it to
     * the playlist file. The local playlist here shadows the field, which keeps its value; the new
     * shell is registered as the manager's last playlist before the service starts, and
     * PLAYLIST_EXPANDED later adopts whatever the manager then reports. Refresh progress shows
     * until the result arrives.
     */
    private void expandPlaylist()
    {
    	Intent playlistIntent = new Intent("com.torlaVio.Audio487794.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio487794_PlaylistManager.class);
    	
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.path = "Audio487794/playlist_1";
    	builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
    	builder.ownerClassName = getClass().getName();
    	
    	Playlist playlist = builder.build();
    	
    	Audio487794_PlaylistManager.setLastPlaylist(playlist);
		
		playlistIntent.putExtra("com.torlaVio.PlaylistManager.extra.FILES_RES_ID",R.array.Audio487794_track_files);
		playlistIntent.putExtra("com.torlaVio.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio487794_track_titles);
		playlistIntent.putExtra("com.torlaVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio487794_track_descriptions);
		playlistIntent.putExtra("com.torlaVio.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio487794_track_types);
    	playlistIntent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME","Audio487794_playlist.json");
    	playlistIntent.putExtra("com.torlaVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
    	startService(playlistIntent);
    	
    	showRefreshAction();
    }

	/**
	 * Binds the current list to the RecyclerView, creating the adapter once and only swapping its
	 * playlist afterwards, then restores the saved scroll position and handles any pending
	 * autoplay. Without a RecyclerView nothing happens.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

    	if (recyclerView.getAdapter() == null)
    	{
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio487794));
    	}
    	else
    	{
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		if (adapter != null)
    		{
    			adapter.setPlaylist(playlist);
    		}
    	}
		restoreListPosition();

		// Autoplay needs both a list and the service; without the service the request is left for
		// onServiceConnected.
		if (playlist != null)
		{
			if (audioService != null)
			{
				// A requested track wins over autoPlayOnLoad. Playback starts only when the
				// service is stopped, or paused on a different list, so a running track is not
				// interrupted; the track request is cleared either way.
				if (autoPlayTrack >= 0)
				{
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
					{
						playTrack(autoPlayTrack);
					}
        			autoPlayTrack = -1;
				}
				else if (autoPlayOnLoad)
				{
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
					{
						playTrack(0);
					}
				}
				else
				{
					// With no autoplay pending there is nothing more to do, and autoPlayOnLoad is
					// already false.
					return;
				}
				autoPlayOnLoad = false;
			}
		}
	}

    /**
     * Marks the track as current, then asks the service to play it by index. Without an adapter,
     * without an item at that index, or without a bound service, only the current index of the
     * list changes.
     */
    private void playTrack(int track)
    {
		if (playlist != null)
		{
			playlist.setCurrentIndex(track);
		}

    	// recyclerView must be non-null here; onCreate assigns it.
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter == null)
		{
			return;
		}

		AudioItem item = adapter.getItem(track);
		
		if (item == null)
		{
			return;
		}

        if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.skipCount = 0;
			// The service gets this list, a reset skip counter and autostart turned off, and the
			// play intent then names the track index.
			audioService.setAutoStart(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra("com.torlaVio.extra.TRACK_INDEX", track);
			
			startService(playIntent);

			// Dropping the cached title view makes the next setTrackTitle look the view up again.
			trackTitleView = null;

    		// An unbound service is bound with the same intent and onServiceConnected then
    		// refreshes the controls; a bound one is refreshed right away.
    		if (!serviceBound)
        	{
				serviceBinding = true;
		        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        	}
        	else
        	{
        		updatePlaybackUi();
        	}
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23 on; earlier versions need no runtime grant for
	 * system settings, so true is returned there.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			return android.provider.Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

    /**
     * Looks the view up once and caches it; a layout without the view turns the call into a no-op.
     */
    private void setTotalTime(String time)
    {
    	if (totalTimeView == null)
        {
        	totalTimeView = findViewById(R.id.time_total);
        }
    	
    	if (totalTimeView != null)
    	{
    		totalTimeView.setText(time);
    	}
    }

    /**
     * Same lazy lookup as setTotalTime, for the current-time view.
     */
    private void setCurrentTime(String time)
    {
    	if (currentTimeView == null)
        {
        	currentTimeView = findViewById(R.id.time_current);
        }
    	
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(time);
    	}
    }
    
    /**
     * statusText is updated even when the title view is missing, so later no_track comparisons see
     * the intended text.
     */
    private void setTrackTitle(String text)
    {
    	statusText = text;
    	
    	if (trackTitleView == null)
    	{
    		trackTitleView = findViewById(R.id.track_title);
    	}
    	
    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(text);
    	}
    }
    
    /**
     * Copies the service state into the seek bar, time views, title and play/pause buttons. The
     * seek bar is looked up on every call because onStop nulls it; with no seek bar in the layout
     * nothing is updated at all.
     */
    private void updatePlaybackUi()
    {
    	seekBar = findViewById(R.id.seekbar);
    	if (seekBar == null)
    	{
    		return;
    	}
    	
    	// Idle view for a missing service or a service on another list: seeking is disabled, both
    	// times read 0:00 and the title shows no_track.
    	if (audioService == null || !isPlayingCurrentPlaylist())
    	{
    		seekBar.setEnabled(false);
	    	seekBar.setProgress(0);
	    	
	    	updatePlayPauseButtons(false);
	    	
	    	setCurrentTime("0:00");
	    	
    		setTotalTime("0:00");

	    	setTrackTitle(getString(R.string.no_track));

	    	stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

	    	return;
    	}
    	
    	seekBar.setEnabled(true);
    	
    	// Before preparation there is no duration, so only the position is reset and the bar's
    	// maximum is left as it was.
    	if (!audioService.isPrepared())
    	{
			seekBar.setProgress(0);
    	}
    	else
    	{
    		seekBar.setMax(audioService.getDuration());
    		
    		// The title is replaced only when it is not cached, not set, or shows no_track, so an
    		// error or status message set earlier stays.
    		if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
        	{
        		setTrackTitle(audioService.getNowPlayingText());
        	}
			
			// -1 means the service has no position and is shown as 0:00; otherwise the position
			// feeds both the bar and the time text, in the same units as the duration that sets
			// the bar's maximum.
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				
				setCurrentTime(TimeFormat.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			int duration = audioService.getDuration();
			String durationText = null;
			if (duration != -1)
			{
				durationText = TimeFormat.format(duration);
			}
			else
			{
				durationText = "0:00";
            }
			setTotalTime(durationText);
			
			// Schedules the first progress tick one second ahead; progressUpdater then reschedules
			// itself while playback continues.
			if (audioService.isPlaying())
        	{
				seekBar.postDelayed(progressUpdater, 1000);
        	}
    	}
    	
    	// A new listener is set on each call. Only user drags act: they seek the service when it
    	// plays this list, and they update the time text either way.
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	    {
	        public void onProgressChanged(SeekBar sb, int progress, boolean byUser)
	        {
	        	if (byUser && audioService != null)
	        	{
	        		if (isPlayingCurrentPlaylist())
					{
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.format(progress));
	        	}
	        }
	        
	        public void onStartTrackingTouch(SeekBar sb)
	        {
	        }

	        public void onStopTrackingTouch(SeekBar sb)
	        {
	        }
	    });
    	
    	// Finally matches the buttons to the service's playing flag.
    	updatePlayPauseButtons(audioService.isPlaying());
    	
    	return;
    }

	/**
	 * Acts only once the time view has been looked up, and always leaves the time visible.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Ticks every 1000 ms while the service plays: it copies the position into the bar and the
     * time text, then reschedules itself. The loop ends when playback stops, when the service is
     * gone, or once onStop has nulled the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
    	public void run()
        {
        	if (audioService == null)
        	{
        		return;
        	}
        	
        	if (seekBar == null)
        	{
        		return;
        	}
        	
        	int currentPosition = audioService.getCurrentPosition();
        	if (currentPosition != -1)
        	{
        		seekBar.setProgress(currentPosition);
        		
        		setCurrentTime(TimeFormat.format(currentPosition));
        	}
        	else
        	{
        		// -1 marks that the service has no position; the text then shows 0:00.
        		seekBar.setProgress(currentPosition);
        		setCurrentTime("0:00");
        	}
        	
        	if (audioService.isPlaying())
        	{
        		seekBar.postDelayed(progressUpdater, 1000);
        	}
        }
    };
    
    /**
     * Receives the AudioService through its binder. On connection it refreshes the controls,
     * starts blinking if the service is paused on this list, reconciles the service's list with
     * this one and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	ServiceBinder binder = (ServiceBinder)service;
        	audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            
            updatePlaybackUi();

    		if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
        	
            if (playlist != null && audioService != null)
        	{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A non-empty service list that isSameAs this one is adopted by reference, so both
				// sides share one index and state. An empty or missing service list is replaced by
				// this one. A different non-empty list is left playing.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.skipCount = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		    			if (adapter != null)
		    			{
							adapter.setPlaylist(servicePlaylist);
		    			}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.skipCount = 0;
					audioService.setAutoStart(false);
				}
				
				// Unlike refreshList, this starts the requested track even while the service is
				// playing; each request is cleared once used.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
        			autoPlayTrack = -1;
					autoPlayOnLoad = false;
				}
				else if (autoPlayOnLoad)
				{
					playTrack(0);
					autoPlayOnLoad = false;
				}
        	}
			
			// The indicators are redrawn from the stored modes after the connection.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

        // Only the bound flag is cleared; audioService keeps its last value.
        public void onServiceDisconnected(ComponentName name)
        {
        	serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService. It calls selectFile on the shared cache file and
     * mergeAndDelete on this activity's own cache file, then starts a CacheSyncTask that
     * reconciles the cache entries with the list. The service reference is used without a null
     * check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	ServiceBinder binder = (ServiceBinder)service;
        	audioCacheService = (AudioCacheService)binder.serviceReference.get();
        	cacheBound = true;
        	
        	audioCacheService.selectFile("audio_cache.dat");
        	audioCacheService.mergeAndDelete("Audio487794_cache.dat");
        	cacheTask = new CacheSyncTask();
        	cacheTask.activity = Audio487794.this;
        	cacheTask.execute();
        	
			return;
        }

        public void onServiceDisconnected(ComponentName name)
        {
        	cacheBound = false;
        	
        	// A pending load request is dropped with the connection.
        	pendingLoad = null;
        }
    };
    
    /**
     * Builds the share text from title, artist, album, year and, for URL items, the URI. For
     * example, title "T", artist "A", year "Y" gives "T (A, Y)". An item without a title falls
     * back to its URI. An item with neither, or a null item, gives empty text; other text is passed
     * through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
    	// Starts empty; only an item with a title or a URI produces text.
    	String nowPlayingText = "";
    	if (item != null)
    	{
    		if (item.title != null && item.title.length() > 0)
    		{
    			String artist = item.artist;
    			String album = item.album;
    			String year = item.year;

    			boolean hasArtist = (artist != null && artist.length() > 0);
    			boolean hasAlbum = (album != null && album.length() > 0);
    			boolean hasYear = (year != null && year.length() > 0);

    			String title = item.title;

    			// Details are added in brackets only when at least one is present, and joined with
    			// commas; for example, title T with artist A, album B and year Y gives T (A, B,
    			// Y), while title T with album B alone gives T (B).
    			if (hasArtist || hasAlbum || hasYear)
    			{
	    			title += " (";

	    			if (hasArtist)
	    			{
	    				title += artist;
	    			}

	    			if (hasAlbum)
	    			{
	    				if (hasArtist)
	    				{
	    					title += ", ";
	    				}

	    				title += album;
	    			}

	    			if (hasYear)
	    			{
	    				if (hasArtist || hasAlbum)
	    				{
	    					title += ", ";
	    				}

	    				title += year;
	    			}

	    			title += ")";
    			}

    			// URL items also carry their URI after a space, so a URL item titled T gives T, a
    			// space, then the URI.
    			if (item.isUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}

				nowPlayingText = title;
    		}
    		else if (item.uri != null && item.uri.length() > 0)
    		{
    			nowPlayingText = item.uri;
            }
    	}
    	
    	// Non-empty text is wrapped by the listening_to format string; empty text stays empty so
    	// the caller can supply its own fallback.
    	return (nowPlayingText.length() > 0 ? getString(R.string.listening_to,nowPlayingText) : "");
    }
    
    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName()
    {	
		return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Plays the tapped track; negative positions are ignored.
	 */
	@Override
	public void onTrackClick(final int track)
	{
		if (track < 0)
		{
			return;
		}

		playTrack(track);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int track)
	{
		// The group id chosen for each entry tells onContextItemSelected which action was picked,
		// and the item id carries the track index back to it.
		if (playlist != null && playlist.isValidIndex(track))
		{
			AudioItem item = playlist.getItem(track);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a real item; a null item gets the generic header
				// instead of its title.
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone also requires telephony; the other sound types depend only on their flags.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled)
			{
				menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled)
			{
				menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled)
			{
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set when the menu was built; -1 means no track, and the
		// selection falls to the superclass.
		int track = item.getItemId();
		if (track != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneMenuEnabled)
					{
						// From API 23 on, setting a system sound needs the write settings grant;
						// without it the user is sent to the settings screen and the request
						// resumes in onActivityResult.
						if (canWriteSettings())
						{
							requestSetAs(1,track);
						}
						else
						{
							requestWriteSettingsPermission(1,track);
						}
					}
					
					break;
				}
				
				case 2:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAs(2,track);
						}
						else
						{
							requestWriteSettingsPermission(2,track);
						}
					}
					
					break;
				}
				
				case 3:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAs(3,track);
						}
						else
						{
							requestWriteSettingsPermission(3,track);
						}
					}
					
					break;
				}

				case 14:
				case 15:
				{
					// Groups 14 and 15 both play the track.
					playTrack(track);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					
					break;
				}
				
				case 4:
				{
					if (shareMenuEnabled)
					{
						Intent intent = null;
						// Uses the same text builder as the toolbar share; an item with neither
						// title nor URI falls back to the app name. A null item or a missing list
						// ends with a toast and no share.
						String text = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(track);
		            		if (audioItem != null)
		            		{
        		    			text = buildNowPlayingText(audioItem);

		            			if (text.length() == 0)
								{
									text = getString(R.string.listening_to,AppInfo.getAppName(this,themeColor));
								}
		            		}
		            		else
		            		{
		            			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            			return true;
        		    		}
						}
						else
						{
		            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            		return true;
		            	}

	        			// A plain text ACTION_SEND intent lets the system offer the apps that
	        			// accept shared text.
	        			intent = new Intent(Intent.ACTION_SEND); 
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					
					break;
				}

				case 16:
				{
					// Pause, stop and reset act on the service only when this track is the current
					// one on the list the service is playing.
					if (audioService != null && playlist != null)
					{
						Playlist currentPlaylist = audioService.getPlaylist();
						boolean inList = (playlist.isSameAs(currentPlaylist) && playlist.isCurrentIndex(track));
						
						if (inList)
						{
							audioService.skipCount = 0;
							audioService.setAutoStart(false);

							// Pause goes through the service's own pause action as a start
							// request.
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}

					break;
				}

				case 17:
				{
					if (audioService != null && playlist != null)
					{
						Playlist currentPlaylist = audioService.getPlaylist();
						boolean inList = (playlist.isSameAs(currentPlaylist) && playlist.isCurrentIndex(track));
						
						if (inList)
						{
							audioService.skipCount = 0;
							audioService.setAutoStart(false);

							// Stop goes through the service's stop action in the same way.
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}

					break;
				}

				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean reset = false;

						Playlist currentPlaylist = audioService.getPlaylist();
						boolean inList = (playlist.isSameAs(currentPlaylist) && playlist.isCurrentIndex(track));
						
						if (inList)
						{
							audioService.skipCount = 0;
							audioService.setAutoStart(false);

							// Reset: the playing track restarts from 0 and its cached size is
							// zeroed if the cache service is bound; a track that is not playing
							// only gets its cached size zeroed. Rows are redrawn only when
							// something was reset.
							audioService.seekTo(0);

							if (audioCacheService != null)
			        		{
			        			audioCacheService.setItemSize(playlist.getUri(track),0);
			        		}
							
							reset = true;
						}
						else if (audioCacheService != null)
		        		{
		        			audioCacheService.setItemSize(playlist.getUri(track),0);

							reset = true;
		        		}

						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(track);

						if (audioItem != null)
						{
							// Download-and-play applies only to remote items that are not live
							// streams; other items are ignored.
							if (audioItem.isRemote())
							{
								if (!audioItem.type.isLiveStream())
								{
									// A fresh request code per PendingIntent keeps it from
									// matching an earlier PendingIntent that carried different
									// extras.
									int requestCode = RequestCodes.next();

									String title = audioItem.title;

									// The play intent given to the cache service as its autoplay
									// intent: it names the track index, player type 0, the
									// playlist id, the manager's action prefix and the title when
									// one exists.
									Intent playIntent = new Intent("com.torlaVio.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.torlaVio.extra.TRACK_INDEX",track);
                                    playIntent.putExtra("com.torlaVio.extra.PLAYER_TYPE", 0);

									if (playlist != null)
									{
										playIntent.putExtra("com.torlaVio.extra.PLAYLIST_ID", playlist.id);
									}
									playIntent.putExtra("com.torlaVio.extra.PLAYLIST_MANAGER_PREFIX", Audio487794_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty())
									{
										playIntent.putExtra("com.torlaVio.extra.TITLE",title);
									}
                                    
                                    // It also carries a PendingIntent that asks the playlist
                                    // manager to load the playlist file.
                                    Intent loadIntent = Audio487794_PlaylistManager.createLoadIntent(this, "Audio487794_playlist.json");
									playIntent.putExtra("com.torlaVio.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
									
									PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (autoplayIntent != null)
                            		{
                            			// A bound cache service gets the download request
                            			// directly; otherwise the same request goes out as a
                            			// DOWNLOAD intent with autoplay set.
                            			if (audioCacheService != null)
                            			{
                            				audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            			}
                            			else
                            			{
                            				Intent cacheIntent = new Intent("com.torlaVio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

											cacheIntent.putExtra("com.torlaVio.extra.FROM_URI", audioItem.uri);
											cacheIntent.putExtra("com.torlaVio.extra.AUTOPLAY", true);
											cacheIntent.putExtra("com.torlaVio.extra.AUTOPLAY_INTENT", autoplayIntent);
											
			                    			startService(cacheIntent);
                            			}

										getAnalyticsEventName();
										getActivityTitleForAnalytics();
                            		}
                            		else
                            		{
                            			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            		}
								}
		            		}
		            	}
					}
					
					break;
				}
				
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(track);

						if (audioItem != null)
						{
							if (audioItem.isRemote())
							{
								if (!audioItem.type.isLiveStream())
								{
									// Plain download without autoplay, either through the bound
									// cache service or through a DOWNLOAD intent; live streams and
									// local items are ignored.
									if (audioCacheService == null)
									{
				    					Intent cacheIntent = new Intent("com.torlaVio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

										cacheIntent.putExtra("com.torlaVio.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.torlaVio.extra.AUTOPLAY", false);
			
			                    		startService(cacheIntent);
			                    	}
									else
									{
										audioCacheService.downloadFile(audioItem.uri);
									}
								}
		            		}
		            	}
					}
					break;
				}
				
				case 13:
				{
					if (playlist != null)
					{
						// Cancelling a download needs a bound cache service; otherwise nothing
						// happens.
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(track);

							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
                            }
						}
					}
					break;
				}

				case 19:
				{
					if (playlist != null)
					{

						AudioItem audioItem = playlist.getItem(track);

						if (audioItem != null)
						{
							// The cached copy is removed through the bound service, or through a
							// DELETE intent when the service is not bound.
							if (audioCacheService == null)
							{
	    						Intent cacheIntent = new Intent("com.torlaVio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.torlaVio.extra.FROM_URI", audioItem.uri);
		
	                			startService(cacheIntent);
	                		}
							else
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}

					}
					break;
				}

				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(track);

						if (audioItem != null)
						{
							// The item is parked in pendingItem, and preparing the progress dialog
							// then starts the lookup in onPrepareDialog.
							pendingItem = audioItem;
							showDialog(3);
						}
					}

					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			
			return true;
		}

		return super.onContextItemSelected(item);
	}
	
	private void requestSetAs(final int id, final int track)
	{
		// The set-as kind (1 ringtone, 2 notification sound, 3 alarm) is kept in
		// pendingRequestCode, and the track index in pendingRequestTrack. Both read -1 when no
		// request is pending. Every exit path below, including a denied or cancelled permission,
		// resets them to -1.
		pendingRequestCode = id;
		pendingRequestTrack = track;

		// Writing the sound file needs storage permission. When a rationale is due the user
		// confirms first; in both paths the request code is the set-as kind, which
		// onRequestPermissionsResult maps back to a sound type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							switch (id)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio487794.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								}

								default:
								{
									pendingRequestCode = -1;
									pendingRequestTrack = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
						}
					}
				);
            }
            else
            {
            	// The same request code rule applies here. The result arrives asynchronously, and
            	// the track to use is read back from pendingRequestTrack.
            	ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }

			// The pending fields stay set here, so the asynchronous permission result can find the
			// track.
			return;
		}

		// Permission is already held, so the sound is set right away; ids other than 1, 2 and 3 do
		// nothing.
		switch (id)
		{
			case 1:
			{
				setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
				
				break;
			}
				
			case 2:
			{
				setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				
				break;
			}
				
			case 3:
			{
				setAsRingtone(track, RingtoneManager.TYPE_ALARM);
				
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Asks the user whether to open the write settings screen for this package; the screen reports
	 * back to onActivityResult with request code 50, where the pending fields resume the request.
	 */
	private void requestWriteSettingsPermission(int id, final int track)
	{
		pendingRequestCode = id;
		pendingRequestTrack = track;
		
    	String message = getString(R.string.write_settings_permission_request);
    	
    	showConfirmDialog(message, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int pressed)
				{
					switch (pressed)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                			intent.setData(Uri.parse("package:com.torlaVio"));
                			startActivityForResult(intent, 50);

                			break;
                		}

						default:
						{
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
                		}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
				}
			}
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				// The grant is checked directly rather than through resultCode; when granted, the
				// request restarts and may still ask for storage permission.
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRequestTrack != -1)
					{
						requestSetAs(pendingRequestCode, pendingRequestTrack);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// An empty result array, as after an interrupted request, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared after every result, including codes passed on to the superclass.
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid index, a non-live item, and telephony
	 * when the type is ringtone, with a toast for each failure. It then hands the item, the
	 * playlist folder and the sound type to SetRingtoneService, whose broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int track, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
        	return;
		}

		if (playlist == null)
    	{
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
		
		AudioItem audioItem = null;
		
		if (playlist.isValidIndex(track))
		{
			audioItem = playlist.getItem(track);
		}

		if (audioItem == null)
    	{
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
    	}
		
		if (audioItem != null)
    	{
    		if (audioItem.type.isLiveStream())
    		{
    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
    			
    			return;
    		}
			
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
            
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.torlaVio.SetRingtoneService.AUDIO_ITEM", audioItem);
			setRingtoneIntent.putExtra("com.torlaVio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.torlaVio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        }
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws, and every
	 * caller here passes one of the three handled types.
	 */
	private String getSetAsTypeName(int type)
	{
		int typeName = 0;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = R.string.ringtone;
				
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = R.string.notification_sound;
				
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = R.string.alarm_sound;
				
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(typeName);
	}
	
	/**
	 * True only when external storage is mounted with read and write access.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Asks the playlist manager to load the playlist file subject to maxAgeMillis; the answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent playlistIntent = new Intent("com.torlaVio.Audio487794.PlaylistManager.action.LOAD", null, this, Audio487794_PlaylistManager.class);

		playlistIntent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME","Audio487794_playlist.json");
		playlistIntent.putExtra("com.torlaVio.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
		
		startService(playlistIntent);
	}

	/**
	 * The current list is recorded as the manager's last playlist before the save starts, so the
	 * manager saves this list.
	 */
	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.torlaVio.Audio487794.PlaylistManager.action.SAVE", null, this, Audio487794_PlaylistManager.class);

		playlistIntent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME","Audio487794_playlist.json");
    	
    	Audio487794_PlaylistManager.setLastPlaylist(playlist);
	    
	    startService(playlistIntent);
	}

	/**
	 * Before the options menu exists the request is only remembered; onCreateOptionsMenu replays
	 * it.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also drops a remembered request, so a later menu creation does not show progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Exactly one of play and pause is visible: pause only while the service plays this list, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
    {
		playing = (playing && isPlayingCurrentPlaylist());

		if (playButton == null)
		{
    		playButton = findViewById(R.id.play);
    	}
   		if (playButton != null)
   		{
    		if (playing)
    		{
    			playButton.setVisibility(View.GONE);
    		}
    		else
    		{
    			playButton.setVisibility(View.VISIBLE);
    		}
   		}
   		
   		if (pauseButton == null)
		{
    		pauseButton = findViewById(R.id.pause);
    	}
   		if (pauseButton != null)
   		{
    		if (playing)
    		{
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

	/**
	 * False for a null URI, so an item without a URI skips the metadata lookup.
	 */
	private boolean isNewBadHtml(String uri)
    {
    	return (uri != null && !uri.equals(lastBadHtml));
    }

	/**
	 * Called by the lookup listeners with the result. It clears the running task and pending item
	 * at once, then posts the dialog work: the progress dialog is removed, the info fields are
	 * filled and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final LookupResult result)
	{
		trackInfoTask = null;
    	pendingItem = null;
    	
    	if (handler != null)
    	{
    		handler.post(new Runnable()
    		{
    			public void run()
    			{
    				removeDialog(3);
    				
    				String shoutcast = "";
    				
    				// A real result adds its song title under the item title after a blank line,
    				// plus a block with online status, current, unique, peak and maximum listeners
    				// and bitrate. A null result or LookupResult.empty() shows only the item
    				// title.
    				if (result != null && result != LookupResult.empty())
    				{
    					String lineSeparator = System.getProperty("line.separator");
    				
    					if (result.getSongTitle().length() > 0)
    					{
    						trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
    					}
    					else
    					{
    						trackInfoTitle = item.title;
    					}
    					
    					String status = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						
    					shoutcast = status + lineSeparator + getString(R.string.metadata_current_listeners,result.currentListeners,result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners,result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners,result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate,result.bitrate);
    				}
    				else
    				{
    					trackInfoTitle = item.title;
    				}

    				trackInfoShoutcast = shoutcast;
    				// This path fills no artist, album or year, so those sections are hidden.
    				trackInfoArtist = "";
    				trackInfoAlbum = "";
    				trackInfoYear = "";
    				trackInfoDescription = item.description;
    				// The dialog opens scrolled to the top.
    				trackInfoScrollY = 0;

					showingTrackInfo = true;
    				showDialog(2);

					isNewBadHtml(item.uri);
    			}
    		});
    	}
	}

	/**
	 * The helpers that show file info and basic info close a finished lookup with these: the
	 * pending item is cleared, the dialog opens scrolled to the top, and the finished task is
	 * dropped.
	 */
	void clearTrackInfoItem()
	{
		pendingItem = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	/**
	 * Applies a playback order to this list and to the service's list, then stores it in
	 * preferences and shows toastText when given; the options menu passes null, so no toast
	 * appears there.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = mode;
			
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = mode;
			
			// The service's list is reshuffled only when hasSameOrder reports an order that
			// differs from this list's, or when there is no list here.
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
			{
				boolean shuffle = false;
				if (playlist != null)
				{
					if (!servicePlaylist.hasSameOrder(playlist))
					{
						shuffle = true;
					}
				}
				else
				{
					shuffle = true;
				}
				
				if (shuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences settings = getSettingsPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
				editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
	}

	/**
	 * Pushes the mode to the service and to this list, redraws the indicator, stores the mode and
	 * shows toastText when given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences settings = getSettingsPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
			}
        }
        
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
    	// OFF uses the plain repeat icon in iconTint, ALL_TRACKS the same icon in accentColor, and
    	// ONE_TRACK the single-repeat icon in accentColor.
    	ImageView indicator = findViewById(R.id.indicator_repeat);
    	if (indicator != null)
    	{
    		switch (mode)
    		{
    			case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaybackOrder mode)
    {
    	ImageButton indicator = findViewById(R.id.indicator_shuffle);
    	if (indicator != null)
    	{
    		// SHUFFLE only recolours the current icon; SEQUENTIAL and any other value reset the
    		// icon and use iconTint.
    		switch (mode)
    		{
    			case SHUFFLE:
    			{
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
    			}

    			case SEQUENTIAL:
    			{
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
    			}
                
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
    		}
    	}
	}

    private SharedPreferences getSettingsPrefs()
	{
		// Private preferences file that holds the repeat and shuffle modes.
		return getSharedPreferences("com.torlaVio.AudioActivity", MODE_PRIVATE);
    }

	private Playlist.PlaybackOrder getSavedShuffleMode()
	{
		Playlist.PlaybackOrder result = null;
		
		SharedPreferences settings = getSettingsPrefs();
		if (settings != null)
		{
			String defaultPlaylistMode = Playlist.PlaybackOrder.SEQUENTIAL.name();
			
			// A missing key yields SEQUENTIAL; a stored string that is not a PlaybackOrder name
			// makes valueOf throw.
			result = Playlist.PlaybackOrder.valueOf(settings.getString("PLAYLIST_MODE", defaultPlaylistMode));
        }
        
        return result;
	}
	
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder result = getSavedShuffleMode();
		
		// Reached only when the preferences are unavailable, since a missing key already gave the
		// default; then the list, the service and SEQUENTIAL are tried in that order.
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.playbackOrder;
			}
			else if (audioService != null)
			{
				result = audioService.getPlaybackOrder();
			}
			else
			{
				result = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		
		return result;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		
		SharedPreferences settings = getSettingsPrefs();
		if (settings != null)
		{
			String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
			
			// Same lookup as for the shuffle mode, with OFF as the default.
			result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", defaultRepeatMode));
        }
        
        return result;
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = getSavedRepeatMode();
		
		// Fallback order when the preferences are unavailable: the list, then the service, then
		// OFF.
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		
		return result;
	}

	private void restoreListPosition()
	{
		// Scroll data lives in the activity's own preferences, apart from the shared
		// com.torlaVio.AudioActivity file that holds the repeat and shuffle modes.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    	if (settings != null)
    	{
    		// 0, the top of the list, when nothing was saved.
    		int scrollPosition = settings.getInt("listIndex", 0);
    		if (layoutManager != null)
			{
    			layoutManager.scrollToPosition(scrollPosition);
    		}
    	}
    }

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
    		// Stores the first fully visible row, or 0 when no row is fully visible; the list's
    		// playback state and current track are saved alongside.
    		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (position == RecyclerView.NO_POSITION)
    		{
    			position = 0;
    		}
		
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
        	if (settings != null)
        	{
				SharedPreferences.Editor editor = settings.edit();
	            if (editor != null)
	            {
					editor.putInt("listIndex", position);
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
    
    private boolean isPlayingCurrentPlaylist()
	{
		// True only when a service and a list exist and isSameAs says the service plays this list;
		// most controls use it to choose between acting on the service and acting on the list
		// alone.
		if (audioService == null || playlist == null)
		{
			return false;
		}
		
		return playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; PHONE_TYPE_NONE, as on
		// Wi-Fi-only devices, counts as absent.
		if (telephonyManager == null)
		{
			return true;
		}

		return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Yes and no share one listener, which tells them apart by the button value; back or an
		// outside tap reaches the cancel listener.
		builder.setMessage(message)
			.setPositiveButton(android.R.string.yes, yesNoListener)
			.setNegativeButton(android.R.string.no, yesNoListener)
			.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

    private void showToast(String text)
    {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

	private void applyThemeColors(int currentAccent)
	{
		// -1 means the accent comes from the text color of the toolbar theme; without that theme
		// attribute the previous accentColor stays. iconTint is then derived from the theme's
		// secondary text color and the accent, or equals the accent when no theme is found.
		if (currentAccent == -1)
    	{
    		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else
    	{
    		accentColor = currentAccent;
    	}
		
		iconTint = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
		}

		// Transport buttons, title and times get the accent; the shuffle and repeat indicators get
		// iconTint.
		ImageView control;

		control = findViewById(R.id.play);
		if (control != null)
		{
			control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		control = findViewById(R.id.pause);
		if (control != null)
		{
			control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(accentColor);
		}

		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(accentColor);
		}

		control = findViewById(R.id.prev);
		if (control != null)
		{
			control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		control = findViewById(R.id.next);
		if (control != null)
		{
			control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		control = findViewById(R.id.indicator_shuffle);
		if (control != null)
		{
			control.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		
		control = findViewById(R.id.indicator_repeat);
		if (control != null)
		{
			control.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		timeView = findViewById(R.id.time_total);
		if (timeView != null)
		{
			timeView.setTextColor(accentColor);
		}
	}
	


	/* Overrides
    */
    
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int currentAccent)
	{
    	// -1 keeps the controls' current background; applyThemeColors runs in both cases.
    	if (toolbarColor != -1)
    	{
    		this.toolbarColor = toolbarColor;
    		LinearLayout controlLayout = findViewById(R.id.music_controls);
    		if (controlLayout != null)
			{
        		controlLayout.setBackgroundColor(this.toolbarColor);
        	}
    	}
    	
    	applyThemeColors(currentAccent);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
    
	@Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio487794_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		// Builds the control panel and the list, restores saved state, then chooses how the
		// playlist arrives: while the manager is busy its broadcast will deliver the list, an
		// expandable list is loaded from the playlist file, and any other list is built from the
		// resource arrays at once.
		super.onCreate(savedInstanceState);
        
    	broadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Audio487794_activity_title);

		// The controls are inflated from a stub; when inflation yields no view the stub is hidden.
		ViewStub controlStub = findViewById(R.id.music_controls);
    	if (controlStub != null)
    	{
    		controlStub.setLayoutResource(R.layout.music_controls);
    		// The inflated controls keep the id from their own layout.
    		controlStub.setInflatedId(View.NO_ID);

    		View controlView = controlStub.inflate();
    		if (controlView == null)
			{
        		controlStub.setVisibility(View.GONE);
        	}
    	}

		if (playButton == null)
        {
        	playButton = findViewById(R.id.play);
        }
    	if (playButton != null)
    	{
    		playButton.setOnClickListener(this);
    	}
    	
    	if (pauseButton == null)
        {
        	pauseButton = findViewById(R.id.pause);
        }
    	if (pauseButton != null)
    	{
    		pauseButton.setOnClickListener(this);
    	}
		
		ImageButton prevButton = findViewById(R.id.prev);
    	if (prevButton != null)
    	{
    		prevButton.setOnClickListener(this);
    	}
    	
    	ImageButton nextButton = findViewById(R.id.next);
    	if (nextButton != null)
    	{
    		nextButton.setOnClickListener(this);
    	}
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null)
    	{
    		shuffleButton.setOnClickListener(this);
    	}
		
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    	if (repeatButton != null)
    	{
    		repeatButton.setOnClickListener(this);
    	}
		
		recyclerView = findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in many handlers, so the layout must
		// provide it.
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		// This holds the colour from AppInfo.getThemeColor. It is later passed to AppInfo.getAppName
		// for the fallback share text.
		if (themeColor == -1)
    	{
    		themeColor = AppInfo.getThemeColor(this);
    	}

		/* Restore the saved instance state
		*/

		boolean gettingTrackInfo = false;

		// Restores the dialog and title state; a saved pendingItem means a lookup was running,
		// which turns the automatic load below into a max age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null)
        	{
        		gettingTrackInfo = true;
        	}

        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		setTrackTitle(statusText);
        	}

        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
	    
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, not after recreation.
        if (intent != null && savedInstanceState == null)
		{
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayOnLoad = false;
    	// While the manager is loading or expanding, no new request is sent, and refresh progress
    	// shows only for an expansion.
    	if (Audio487794_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start computes these; after recreation both values come from the
				// bundle.
				needRefreshAction = Playlist.isExpandable(this,R.array.Audio487794_track_types,R.array.Audio487794_track_files);
				playlistExpandable = needRefreshAction;
            }

			if (Audio487794_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
    	else
    	{
    		playlistExpandable = Playlist.isExpandable(this,R.array.Audio487794_track_types,R.array.Audio487794_track_files);
    		
    		if (playlistExpandable)
    		{
    			needRefreshAction = true;
    			
    			// While the info dialog is shown or its lookup runs, the load is requested with a
    			// max age of 0.
    			boolean autoExpand = (!showingTrackInfo && !gettingTrackInfo);
    	
	        	if (autoExpand)
    			{
    				// A saved playlist up to a day old is accepted.
    				loadPlaylist(DateUtils.DAY_IN_MILLIS);
    			}
    			else
    			{
    				loadPlaylist(0);
    			}
    		}
    		else
    		{
    			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    			builder.path = "Audio487794/playlist_1";
    			// Built directly from the four resource arrays, so the list is shown without a
    			// round trip through the manager.
    			builder = builder.fromResources(this, R.array.Audio487794_track_files, R.array.Audio487794_track_titles, R.array.Audio487794_track_descriptions, R.array.Audio487794_track_types);
    			builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    			builder.playbackOrder = getShuffleMode();
    			builder.repeatMode = getRepeatMode();
    			builder.ownerClassName = getClass().getName();
    			
    			playlist = builder.build();
    			
    			refreshList();
    		}
    	}

		/* Hardware volume keys control the music stream
		*/

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this,findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
        
        applyThemeColors(-1);
    }

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
    public void onStart()
    {
        // Binds both services, registers the three local broadcast receivers and refreshes the
        // controls; onStop undoes each step.
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

    	// Binding to the player service starts only once: the flags keep a second onStart from
    	// binding while a bind is pending or held.
    	if (!serviceBound && !serviceBinding)
        {
			serviceBinding = true;
			
        	Intent playIntent = new Intent("com.torlaVio.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.torlaVio.extra.PLAYER_TYPE", 0);
        	bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; cacheBound records whether binding was
        // accepted, so onStop unbinds only then.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations never stack.
        if (audioServiceReceiver == null)
        {
        	IntentFilter audioServiceFilter = new IntentFilter("com.torlaVio.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.torlaVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.torlaVio.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.torlaVio.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.torlaVio.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio487794.AudioServiceReceiver();
        	if (audioServiceReceiver != null)
            {
            	broadcastManager.registerReceiver(audioServiceReceiver,audioServiceFilter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
        	IntentFilter ringtoneFilter = new IntentFilter("com.torlaVio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.torlaVio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Audio487794.SetRingtoneReceiver();
        	if (setRingtoneReceiver != null)
            {
            	broadcastManager.registerReceiver(setRingtoneReceiver,ringtoneFilter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
        	IntentFilter playlistManagerFilter = new IntentFilter("com.torlaVio.Audio487794.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.torlaVio.Audio487794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.torlaVio.Audio487794.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.torlaVio.Audio487794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.torlaVio.Audio487794.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Audio487794.PlaylistManagerReceiver();
        	if (playlistManagerReceiver != null)
            {
            	broadcastManager.registerReceiver(playlistManagerReceiver,playlistManagerFilter);
            }
        }
        
        // Before the service connects this shows the idle state; onServiceConnected refreshes
        // again once it arrives.
        updatePlaybackUi();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
		// Stores the dialog, title and refresh state that onCreate reads back.
		super.onSaveInstanceState(savedInstanceState);
		
    	if (pendingItem != null)
    	{
    		savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    	}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	// The scroll offset is read from the open dialog's view, because the field holds only the
    	// value from the last restore or reset.
    	if (showingTrackInfo)
    	{
    		if (trackInfoView != null)
        	{
        		View scrollView = trackInfoView.findViewById(R.id.scrollview);
            	if (scrollView != null)
            	{
            		trackInfoScrollY = scrollView.getScrollY();
            		savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
            	}
        	}
    	}
    	
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	savedInstanceState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
    	
    	savedInstanceState.putString("StatusText",statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	
		// The list's scroll position is saved each time the activity leaves the foreground.
		saveListPosition();
		configChanging = false;
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	
    	// Only expandable lists are refreshed on return; other lists were built from resources in
    	// onCreate.
    	if (playlistExpandable)
    	{
			AdHelper.reset();

	        PlaylistStatus status = Audio487794_PlaylistManager.getStatus(this);
	        
	        // An expanded status triggers expansion again. A saved status reloads the file if it
	        // is at most a day old.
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
    
    @Override
    protected void onUserLeaveHint()
	{
		return;
	}
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Marks that a configuration change is retaining state; onPause clears the flag.
    	configChanging = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void setContentView()
	{
		setContentView(R.layout.audio_main);
		return;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
    	AdHelper.loadContentAd(this,findViewById(R.id.contentAdLayout));
	}
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	// Tears down in order: stop blinking, save the list unless the manager is already saving
    	// or expanding, cancel the cache sync, unbind both services, unregister the receivers,
    	// then drop cached views.
    	stopBlinking();

		if (playlistExpandable && !Audio487794_PlaylistManager.isSavingOrExpanding(this))
    	{
        	savePlaylist();
    	}
    	
    	if (cacheTask != null)
    	{
    		// cancel(true) may interrupt the background sync, and a cancelled AsyncTask calls
    		// onCancelled instead of onPostExecute.
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}
		
		// A bind that is still pending is unbound as well, and both flags start over for the next
		// onStart.
		if (serviceBound || serviceBinding)
    	{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	
    	if (setRingtoneReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	
    	if (playlistManagerReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
        
        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshAction();
    }
    
    @Override
    public void onDestroy()
    {
		// Cancels a running info lookup and drops the service reference before the activity goes
		// away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// The share item is pinned with an icon or removed; the refresh item is kept only when
    	// needRefreshAction is set, and storing it lets showRefreshAction reach it.
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
    	if (shareActionEnabled)
    	{
    		MenuItem item = menu.findItem(R.id.share);
        	if (item != null)
	        {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	item.setIcon(R.drawable.ic_share_black_24dp);
	        }
    	}
    	else
		{
			menu.removeItem(R.id.share);
    	}
    	
    	if (needRefreshAction)
    	{
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		
    		// Replays a progress request made before the menu existed.
    		if (startProgressWhenReady)
    		{
    			showRefreshAction();
    		}
    	}
    	else
    	{
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
    	boolean hint = false;

		return super.onCreateOptionsMenu(inflater, menu, hint);
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem item;
		SubMenu subMenu;

		// Checks the shuffle submenu entry that matches the stored order; any order other than
		// SEQUENTIAL checks shuffle on.
		item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
		{
        	subMenu = item.getSubMenu();
        	if (subMenu != null)
        	{
        		MenuItem modeItem = null;

				Playlist.PlaybackOrder mode = getShuffleMode();
				
				switch (mode)
				{
					case SEQUENTIAL:
					{
						modeItem = subMenu.findItem(R.id.shuffle_mode_off);
							
						break;
					}
						
					default:
					{
						modeItem = subMenu.findItem(R.id.shuffle_mode_on);
						
						break;
					}
				}
				
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
        }

		item = menu.findItem(R.id.repeat_mode);
        if (item != null)
		{
        	subMenu = item.getSubMenu();
        	if (subMenu != null)
        	{
        		MenuItem modeItem = null;

				// Any repeat value other than ALL_TRACKS and ONE_TRACK checks the off entry.
				Playlist.RepeatMode mode = getRepeatMode();
				
				switch (mode)
				{
					case ALL_TRACKS:
					{
						modeItem = subMenu.findItem(R.id.repeat_mode_all);
							
						break;
					}

					case ONE_TRACK:
					{
						modeItem = subMenu.findItem(R.id.repeat_mode_single);
							
						break;
					}
						
					default:
					{
						modeItem = subMenu.findItem(R.id.repeat_mode_off);
						
						break;
					}
				}
				
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
    	
        switch (item.getItemId())
        {
        	case R.id.repeat_mode_off:
            {
            	// The repeat entries act only when a list exists; without one the item goes on to
            	// the superclass.
            	if (playlist != null)
        		{
        			handled = true;
        			
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
		        
		        break;
		    }
        	
        	case R.id.repeat_mode_all:
            {
            	if (playlist != null)
        		{
        			handled = true;
        			
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
		        
		        break;
		    }
		    
        	case R.id.repeat_mode_single:
            {
            	if (playlist != null)
        		{
        			handled = true;
        			
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
		        
		        break;
		    }
		    
		    case R.id.shuffle_mode_off:
            {
        		setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
		        
		        break;
		    }
		    
		    case R.id.shuffle_mode_on:
            {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
		        
		        break;
		    }

		    case R.id.goto_current_track:
            {
            	handled = true;

        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        
		        break;
		    }
		    
		    case R.id.refresh:
            {
            	handled = true;
            	
            	// The scroll position is saved before the list is rebuilt, so refreshList can
            	// restore it afterwards.
            	saveListPosition();
            	expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
            	
		        break;
		    }
		    
		    case R.id.stop:
            {
            	handled = true;

				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

		        break;
		    }
		    
		    case R.id.share:
            {
            	handled = true;
            	
				AudioItem nowPlayingItem = null;

				String text = "";
				String nowPlayingText = null;

				// With a prepared service the share uses its now playing text, plus the URI of a
				// URL item; otherwise the current item of this list is described. For example, a
				// prepared service reporting text T for a URL item shares listening_to of T, a
				// space and the URI.
				if (audioService != null && audioService.isPrepared())
				{
					nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to,nowPlayingText);
					}

					nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isUrl())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += nowPlayingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Falls back to the app name when nothing describes a track.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to,AppInfo.getAppName(this,themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND); 
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
            	
		        break;
		    }
		    
           default: 
            {
                break;
            }
        }
        
		return handled || super.onOptionsItemSelected(item);
	}

	/* Listeners (from button clicks)
	*/

	@Override
	public void onClick(View view)
    {
    	// Routes the control buttons by view id; a null view is ignored.
    	if (view == null)		{ return; }

		int id = view.getId();
    	if (id == R.id.play)
    	{
    		if (audioService != null)
    		{
				// Play hands this list to the service and plays its current index, or index 0
				// without a list; for example, a list whose current index is 3 starts track 3.
				audioService.setPlaylist(playlist);
				audioService.skipCount = 0;

    			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.torlaVio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.torlaVio.extra.PLAYER_TYPE", 0);
        		startService(playIntent);
        		
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
        	}
	    }
		else if (id == R.id.pause)
		{
			if (audioService != null)
    		{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
	    }
		else if (id == R.id.stop)
		{
			if (audioService != null)
    		{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
	    }
    	else if (id == R.id.prev)
		{
			// When the service plays this list, previous and next go to the service; otherwise
			// only the list's current index moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null)
		    		{
		    			adapter.notifyDataSetChanged();
		    		}
				}
				else
				{
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
			}
	    }
    	else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null)
		    		{
		    			adapter.notifyDataSetChanged();
		    		}
				}
				else
				{
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
			}
	    }
    	else if (id == R.id.indicator_shuffle)
    	{
    		// Toggles between sequential and shuffle, toasting the new state.
    		Playlist.PlaybackOrder mode = getShuffleMode();
			
			if (mode == Playlist.PlaybackOrder.SEQUENTIAL)
			{
            	setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			}
			else
			{
            	setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
			}
	    }
    	else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
				}
				
				default:
				{
					break;
				}
			}
	    }
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Fills a dialog before each showing: for the info dialog it copies the stored fields into
		// its view, and for the progress dialog it starts the lookup of pendingItem.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
    			// Nothing is filled unless the info dialog is flagged as showing and its view was
    			// built.
    			if (!showingTrackInfo || trackInfoView == null)
    			{
    				break;
    			}

    			TextView textTitleView = trackInfoView.findViewById(R.id.title_text);
            	if (textTitleView != null)
            	{
            		String titleString = null;

            		// An empty or missing title shows the track_has_no_title text.
            		if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            		{
            			titleString = trackInfoTitle;
            		}

           			if (titleString != null)
            		{
            			textTitleView.setText(titleString);
            		}
            		else
            		{
            			textTitleView.setText(getString(R.string.track_has_no_title));
					}
    			}

    			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            	View artistLineView = trackInfoView.findViewById(R.id.artist_line);
    			TextView textArtistView = trackInfoView.findViewById(R.id.artist_text);
            	// Each section's heading, divider and text show only when its field is non-empty
            	// and are hidden otherwise, so sections from an earlier item do not linger.
            	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            	{
            		if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
            		if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
            		
            		if (textArtistView != null)
            		{
            			textArtistView.setText(trackInfoArtist);
            			textArtistView.setVisibility(View.VISIBLE);
					}
            	}
            	else
            	{
            		if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
            		if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
            		
            		if (textArtistView != null)
            		{
            			textArtistView.setVisibility(View.GONE);
					}
            	}
            	
            	View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            	View albumLineView = trackInfoView.findViewById(R.id.album_line);
    			TextView textAlbumView = trackInfoView.findViewById(R.id.album_text);
            	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            	{
            		if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
            		if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
            		
            		if (textAlbumView != null)
            		{
            			textAlbumView.setText(trackInfoAlbum);
            			textAlbumView.setVisibility(View.VISIBLE);
					}
            	}
            	else
            	{
            		if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
            		if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
            		
            		if (textAlbumView != null)
            		{
            			textAlbumView.setVisibility(View.GONE);
					}
            	}
            	
            	View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            	View yearLineView = trackInfoView.findViewById(R.id.year_line);
    			TextView textYearView = trackInfoView.findViewById(R.id.year_text);
            	if (trackInfoYear != null && trackInfoYear.length() > 0)
            	{
            		if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
            		if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
            		
            		if (textYearView != null)
            		{
            			textYearView.setText(trackInfoYear);
            			textYearView.setVisibility(View.VISIBLE);
					}
            	}
            	else
            	{
            		if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
            		if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
            		
            		if (textYearView != null)
            		{
            			textYearView.setVisibility(View.GONE);
					}
            	}
            	
            	View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            	View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView textShoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
            	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            	{
            		if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
            		if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
            		
            		if (textShoutcastView != null)
            		{
            			textShoutcastView.setText(trackInfoShoutcast);
            			textShoutcastView.setVisibility(View.VISIBLE);
					}
            	}
            	else
            	{
            		if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
            		if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
            		
            		if (textShoutcastView != null)
            		{
            			textShoutcastView.setVisibility(View.GONE);
					}
            	}
            	
            	View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            	View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
    			TextView textDescriptionView = trackInfoView.findViewById(R.id.description_text);
            	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            	{
            		if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
            		if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
            		
            		if (textDescriptionView != null)
            		{
            			textDescriptionView.setText(trackInfoDescription);
            			textDescriptionView.setVisibility(View.VISIBLE);
            			
	    				// The saved offset is restored through a posted runnable, after the
	    				// description text is set; this runs only when a description exists.
	    				final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	    				if (scrollView != null)
	    				{
	    					scrollView.post(new Runnable()
	    					{
	    						public void run()
	    						{
	    							scrollView.scrollTo(0, trackInfoScrollY);
	    						}
	    					});
	    				}
					}
            	}
            	else
            	{
            		if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
            		if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
            		
            		if (textDescriptionView != null)
            		{
            			textDescriptionView.setVisibility(View.GONE);
					}
            	}
    			
    			break;
    		}

    		case 3:
    		{
    			// Without a pending item, a failure toast is posted and no lookup starts.
    			final AudioItem item = pendingItem;
    			if (item == null)
            	{
            		if (handler != null)
            		{
            			handler.post(new LookupFailureToast(this));
            		}
    				return;
    			}

    			if (item.type.isLiveStream())
        		{
        			// Live stream: look up the stream metadata unless this URL is known to be bad
        			if (isNewBadHtml(item.uri))
    				{
						pendingItem = item;
						
						LookupListener listener = new TrackLookupListener(this, item);
						
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
				
						// The metadata task receives the stream URI; trackInfoTask keeps it so the
						// progress dialog can cancel it.
						metadataTask.execute(item.uri);
					}
    				else
					{
    					showTrackInfo(item, LookupResult.empty());
					}
    				
    				return;
    			}
        		else
        		{
        			// For files and assets the tags give the artist, album and year. The title
        			// and description come from the item.
        			TrackInfoListener listener = new TrackInfoCallback(this, item);
				
					pendingItem = item;
					
					// Assets are opened through the asset manager; any other item is read as a
					// file by its URI.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String filename = item.uri;
							String directory = (playlist != null ? playlist.folder : null);
							
        					// The playlist folder, when non-empty, prefixes the asset name; for
        					// example, folder audio and URI a.mp3 give audio/a.mp3.
        					String asset = directory != null && !"".equals(directory) ? directory + "/" + filename : filename;
							
							AssetFileDescriptor afd = getAssets().openFd(asset);
        					assetTask.execute(afd);
    					}
    					catch (IOException e)
        				{
    						// If the asset cannot be opened, the lookup is abandoned and basic
    						// info from the item is posted instead.
    						e.printStackTrace();
							
							trackInfoTask = null;
							pendingItem = null;

        					if (handler != null)
        					{
        						handler.post(new ShowBasicTrackInfo(this, item));
        					}
        				}
					}
					else
					{
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						
						fileTask.execute(item.uri);
					}
        		}
        		
    			break;
    		}
    	}
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds dialogs on first use: the info dialog keeps its view in trackInfoView for
		// onPrepareDialog and onSaveInstanceState, and closing it by OK or cancel clears
		// showingTrackInfo.
		Dialog dialog = null;

		switch(id)
		{
			case 2:
			{
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder
					.setCancelable(true)
					
					.setView(trackInfoView)
					.setPositiveButton
					(
						android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick (DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel (DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					);

				dialog = builder.create();

				break;
			}

			case 3:
			{
				// Indeterminate progress shown while a lookup runs. Cancelling stops the task,
				// clears pendingItem and removes the dialog, so the next showing builds a new one;
				// with no task running the cancel does nothing.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				
				progress.setMessage(getString(R.string.getting_track_info));

				progress.setIndeterminate(true);
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
						
							removeDialog(3);
						}
					}
				};

				progress.setOnCancelListener(cancelListener);

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}
	
    /**
     * Runs on a background thread and reads the activity's fields directly. It walks the list and
     * brings each cache entry in line with the files on disk, the cache policy and the service's
     * playback, returning whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio487794 activity;

		protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
        
        	if (activity.playlist == null || activity.audioCacheService == null)
        	{
        		return changed;
        	}
        	
        	boolean cachingEnabled = CachePolicy.isCachingEnabled();
        	boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
        	
        	AudioItem nowPlayingItem = null;
        	
        	if (activity.audioService != null)
        	{
        		boolean isHere = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        		
        		// The service's current item is used only when the service plays this list;
        		// otherwise the entries are compared with AudioItem.empty().
        		nowPlayingItem = (isHere ? activity.audioService.getCurrentItem() : AudioItem.empty());
        	}
        
        	if (activity.audioService != null)
        	{
				boolean isHere = activity.playlist.isSameAs(activity.audioService.getPlaylist());
			
				int itemCount = activity.playlist.size();

				// The loop also stops early once the task is cancelled.
				for (int index = 0; (index < itemCount && !isCancelled()); index++)
				{
					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem != null)
					{
						String resourceId = audioItem.uri;
						boolean isNowPlaying = (audioItem.isSameAs(nowPlayingItem));

						if (activity.audioCacheService.hasItem(resourceId))
        				{
							CacheItem item = activity.audioCacheService.getCacheItem(resourceId);
						
							// A downloaded flag is cleared when caching is off, or the file name
							// is empty, or the file no longer exists.
							if (item.downloaded)
							{
								if (!cachingEnabled
									|| activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0 || !(new File(activity.audioCacheService.getItemPath(item.fileName))).exists())
								{
									activity.audioCacheService.setItemFlag(resourceId, false);
									changed = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (!cachingEnabled
									|| activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0 || !(new File(activity.audioCacheService.getItemPath(item.fileName))).exists())
								{
									activity.audioCacheService.setItemStatus(resourceId, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.audioCacheService.setItemFlag(resourceId, true);
								}
								changed = true;
							}

							// The state read before the updates above decides the next step:
							// queued entries start downloading when auto-download is on and the
							// item is remote and not live, and PLAYING or STREAMING entries that
							// are not the service's current item become STOPPED.
							CacheItem.CacheState state = item.state;
							if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isRemote() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								if (!isHere || !isNowPlaying)
								{
									activity.audioCacheService.setItemStatus(resourceId, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The service's current item is then marked STREAMING, PLAYING or PAUSED
						// from the live service state; a stopped service leaves it unchanged.
						if (isHere && isNowPlaying)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(resourceId, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(resourceId, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(resourceId, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// With no service bound, only file availability is checked. Entries that need no
				// change are skipped with continue, so changed stays false for them.
				int itemCount = activity.playlist.size();

				for (int index = 0; (index < itemCount && !isCancelled()); index++)
				{
					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem != null)
					{
						String resourceId = audioItem.uri;

						if (activity.audioCacheService.hasItem(resourceId))
        				{
							CacheItem item = activity.audioCacheService.getCacheItem(resourceId);
							
							if (item.downloaded)
							{
								if (!cachingEnabled
									|| activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0 || !(new File(activity.audioCacheService.getItemPath(item.fileName))).exists())
								{
									activity.audioCacheService.setItemFlag(resourceId, false);
								}
								else
								{
									continue;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (!cachingEnabled
									|| activity.audioCacheService == null || item.fileName == null || item.fileName.length() == 0 || !(new File(activity.audioCacheService.getItemPath(item.fileName))).exists())
								{
									activity.audioCacheService.setItemStatus(resourceId, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.audioCacheService.setItemFlag(resourceId, true);
								}
							}
							else
							{
								continue;
							}

							changed = true;
						}
					}
				}
			}
        
        	return changed;
        }

		protected final void onPostExecute(Boolean changed)
        {
        	// Rows are redrawn only when something changed, the task was not cancelled and the
        	// RecyclerView still exists.
        	if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
        	}
        }
        
        protected final void onCancelled()
        {
        	return;
        }
    }
}

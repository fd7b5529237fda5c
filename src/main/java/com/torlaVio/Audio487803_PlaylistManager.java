/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, recording each
 * stage as a PlaylistStatus in shared preferences and announcing outcomes through local
 * broadcasts. LOAD reads a file through a PlaylistStore, rejects it when older than the requested
 * age, and keeps the result in the static currentPlaylist. EXPAND requires that static playlist to
 * be set already, rebuilds it with tracks from string-array resources through a PlaylistBuilder,
 * and may then save it. SAVE writes currentPlaylist. CANCEL arrives in onStartCommand on the main
 * thread and reaches the running job through volatile fields that the worker checks after each
 * step.
 */
package com.torlaVio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487803_PlaylistManager extends IntentService 
{
	public Audio487803_PlaylistManager() 
	{
	    super("Audio487803_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent aimed at this service; an intent that lacks the max-age extra
	 * would instead get the 24-hour default in onHandleIntent.
	 */
	static Intent makeLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.torlaVio.Audio487803.PlaylistManager.action.LOAD", null, context,
				Audio487803_PlaylistManager.class);
		intent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", filename);
		// zero disables the age check
		intent.putExtra("com.torlaVio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

    private void setStatus(PlaylistStatus status)
    {
    	// The in-memory copy feeds the STATUS extra of broadcasts, and the preference copy lets
    	// the static readers see the same value; the write commits synchronously on the calling
    	// thread.
    	this.status = status;
    	
    	writeStatusPreference("STATUS", status);
    }
    
    //
    // reads the last status written to the shared preferences
    //
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
    	// The preference file name is the prefix without its trailing dot, the same name
    	// writeStatusPreference builds, so the two must change together.
    	SharedPreferences sharedPrefs =
    			contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
    					Context.MODE_PRIVATE);
		if ( sharedPrefs != null && sharedPrefs.contains("STATUS") ) {
	    	// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
	    	// constant.
	    	status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

    	return status;
    }

    /**
     * EXPANDING makes both this and isSavingOrExpanding return true; the value comes from
     * preferences, so a status written by an earlier service instance still counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
    	boolean isLoadingOrExpanding = false;

    	PlaylistStatus status = readStatus(ctx);
    	if ( ( status == PlaylistStatus.LOADING )
    		|| ( status == PlaylistStatus.EXPANDING )
    		) {
    		isLoadingOrExpanding = true;
    	}

    	return isLoadingOrExpanding;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
    	boolean isSavingOrExpanding = false;

    	PlaylistStatus status = readStatus(ctx);
    	if ( ( status == PlaylistStatus.SAVING )
    		|| ( status == PlaylistStatus.EXPANDING )
    		) {
    		isSavingOrExpanding = true;
    	}

    	return isSavingOrExpanding;
    }
    
    /**
     * True only for EXPANDING; EXPANDED and the error and cancelled states return false.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
    	boolean isExpanding = false;

    	PlaylistStatus status = readStatus(ctx);
    	if ( status == PlaylistStatus.EXPANDING ) {
    		isExpanding = true;
    	}

    	return isExpanding;
    }
    
    /*
     *  broadcasting
     */
    private void broadcastError(String filename, String playlistId)
    {
	    Intent intent = new Intent();
	    // Callers set the status first, so the STATUS extra tells receivers which stage ended,
	    // e.g. ERROR_LOADING or CANCELLED_EXPANDING; filename and playlist id are sent only when
	    // non-null, so receivers must allow for their absence.
	    intent.setAction(getPrefix() + "broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.torlaVio.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	intent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra("com.torlaVio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }

	    broadcastManager.sendBroadcast(intent);
    }

    /*
     * service lifecycle
     */

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Every broadcast path dereferences broadcastManager, so it must be set here before any
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL
	    // can reach a job that is already running; the intent is still passed to super and queued,
	    // where onHandleIntent ignores it.
	    if (intent != null) {
	        String action = intent.getAction();
	        if ("com.torlaVio.Audio487803.PlaylistManager.action.CANCEL".equals(action)) {
	        	// set the flag so that if we process any intervening actions, we'll know that we were asked to quit
	        	cancelled = true;
	        	if ( loader != null ) {
	        		loader.state = Playlist.PlaylistStore.State.CANCELLED;
	        	}
	        	if ( expander != null ) {
	        		expander.cancel();
	        	}
	        	// Stopping the service leads to onDestroy, which cancels whatever loader or
	        	// expander is still active.
	        	stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null ) {
				if ( loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is, unlike the loader.
		if ( expander != null ) {
			if ( expander.isExpanding() || expander.isLoading()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent != null) {
	        String action = intent.getAction();
	        if ("com.torlaVio.Audio487803.PlaylistManager.action.LOAD".equals(action)) {
	    		// LOADING is written before the filename is checked, so readers briefly see
	    		// loading even for a request that fails at once.
	    		setStatus(PlaylistStatus.LOADING);
	            final String filename =
	            		intent.getStringExtra("com.torlaVio.PlaylistManager.extra.FILENAME");
	            // Without the extra the limit is 24 hours: a file stamped 25 hours ago would come
	            // back STALE.
	            final long expiryInMilliseconds =
	            		intent.getLongExtra(
	            				"com.torlaVio.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISECONDS_DEFAULT
		            	);
	            if (filename == null || filename.equals("")) {
	            	// broadcast error
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }
	            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
	            // playlist only in the FRESH case.
	            final Playlist playlist = loadPlaylist(filename, expiryInMilliseconds);
	            // An expander left cancelled by an earlier EXPAND job is still in its field, so it
	            // also counts as a cancelled load here.
	            if ( cancelled
	            	|| (loader != null && loader.isCancelled() )
	            	||
	            	(expander != null && expander.isCancelled()) ) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }
	            if (playlist != null) {
	            	// broadcast success
	            	if (playlist != null ) {
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(
	            				"com.torlaVio.Audio487803.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// share the data directly with the service
	            		currentPlaylist = playlist;
	            		broadcastIntent.putExtra(
	            			"com.torlaVio.PlaylistManager.extra.FILENAME", filename);
	            		broadcastIntent.putExtra(
	            			"com.torlaVio.PlaylistManager.extra.PLAYLIST_ID", 
	            			playlist.id
	            			);
	            		broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            } else {
	            	// broadcast failed
            		Intent broadcastIntent = new Intent();
            		// The STATUS extra holds whatever loadPlaylist left, so receivers can tell a
            		// stale file from a missing one or a read error.
            		broadcastIntent.setAction(
            				"com.torlaVio.Audio487803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcastIntent.putExtra(
            				"com.torlaVio.PlaylistManager.extra.STATUS", 
            				status.name());
            		broadcastIntent.putExtra(
            				"com.torlaVio.PlaylistManager.extra.FILENAME", 
            				filename);
            		broadcastManager.sendBroadcast(broadcastIntent);
	            }
	        } else if ("com.torlaVio.Audio487803.PlaylistManager.action.EXPAND".equals(action)) {
	            //
	        	// we require a loaded playlist, and don't compose it ourselves
	        	//
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// The source comes from a prior LOAD or setCurrentPlaylist; without one the job
	        	// fails with ERROR_EXPANDING and no id in the broadcast.
	        	Playlist sourcePlaylist = currentPlaylist;
	        	if ( sourcePlaylist == null ) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	String playlistId = sourcePlaylist.id;
	        	Playlist playlist = null;
	        	
	        	// unpack required parameters
	            int filesResId = intent.getIntExtra("com.torlaVio.PlaylistManager.extra.FILES_RES_ID", 0);
	            int titlesResId = intent.getIntExtra("com.torlaVio.PlaylistManager.extra.TITLES_RES_ID", 0);
	            int descriptionsResId = intent.getIntExtra("com.torlaVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            int trackTypesResId = intent.getIntExtra("com.torlaVio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            String filename = intent.getStringExtra("com.torlaVio.PlaylistManager.extra.FILENAME");
	            // A null filename passes the empty-string test, so with the flag true savePlaylist
	            // is still called and reports ERROR_SAVING.
	            boolean saveAfterExpanding = !"".equals(filename)
	            		&& intent.getBooleanExtra("com.torlaVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            
	            // now expand the playlist
	            if ( cancelled ) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, sourcePlaylist.id);
	            	return;
	            } else if ( sourcePlaylist != null ) {
	            	Resources res = getResources();
	            	if ( res != null ) {
	            		// The builder goes into the field before building so that onStartCommand
	            		// and onDestroy can cancel it mid-build; it takes id and description here,
	            		// four metadata fields from the source below, and tracks only from the
	            		// four resource arrays.
	            		expander =
	            			new Playlist.PlaylistBuilder(
	            				sourcePlaylist.id,
	            				sourcePlaylist.description
	            				);
		            	if ( expander != null ) {
			            	String[] files = res.getStringArray(filesResId);
			            	String[] titles = res.getStringArray(titlesResId);
			            	String[] descriptions = res.getStringArray(descriptionsResId);
			            	String[] trackTypes = res.getStringArray(trackTypesResId);
			            	expander.isbn = sourcePlaylist.isbn;
			            	expander.fileType = sourcePlaylist.fileType;
			            	expander.author = sourcePlaylist.author;
			            	expander.genre = sourcePlaylist.genre;
			            	
			            	playlist = expander.
			            		addTracks(files, titles, descriptions, trackTypes).
			            		build();
		            	} else {
		            		// forget this
		            		playlist = null;
		            	}
	            	} else {
	            		// again, forget this
	            		playlist = null;
	            	}
	            } else {
            		// again, forget this
            		playlist = null;
	            }

	            // check for termination
	            if ( ( expander != null && expander.isCancelled() ) ) {
	            	// A cancelled build is reported as cancelled even if build returned a
	            	// playlist, and currentPlaylist keeps the unexpanded source.
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            	return;
	            }
	            
	            if (playlist != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	
	            	// AudioService is told on the worker thread, before the broadcast and before
	            	// currentPlaylist is replaced.
	            	AudioService.onPlaylistExpanded(playlist);

	            	// broadcast that the expanded playlist is available
	            	if (playlist != null ) {
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(
	            				"com.torlaVio.Audio487803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// From here on a SAVE request writes the expanded playlist, not the loaded
	            		// one.
	            		currentPlaylist = playlist;
	            		broadcastIntent.putExtra(
	            			"com.torlaVio.PlaylistManager.extra.PLAYLIST_ID", 
	            			playlist.id
	            			);
	            		broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            	
	            	// now save the expanded playlist
	            	if ( saveAfterExpanding ) {
	            		// savePlaylist overwrites EXPANDED in preferences with SAVING and then
	            		// SAVED or ERROR_SAVING.
	            		savePlaylist(playlist, filename);
	            	}
	            	
	            } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
	            }
			} else if ("com.torlaVio.Audio487803.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, or a null or empty filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.torlaVio.PlaylistManager.extra.FILENAME"));
			} else if ("com.torlaVio.Audio487803.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
	        }
	    }
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio487803_PlaylistManager.currentPlaylist = playlist;
	}
	
	public static String getPrefix()
	{
		// Dropping the trailing dot gives the preference file name, and appending
		// "broadcast.ERROR" gives the error action, in the same namespace as the other broadcast
		// actions.
		return "com.torlaVio.Audio487803.PlaylistManager.";
	}

	/*
	 * loaded data
	 */
	private Playlist loadPlaylist(String filename, long expiryInMilliseconds)
	{
	    Playlist playlist = null;
	    // The store goes into the field before load so that a CANCEL arriving during the read can
	    // flag it.
	    loader = new Playlist.PlaylistStore();
	    if ( loader != null) {
		    try {
		    	// The time is taken before the read, so a slow load does not age the file.
		    	long now = System.currentTimeMillis();
		    	
		    	loader.load(this, filename);
		    	
		    	// A cancelled load leaves status at LOADING here; onHandleIntent then sets
		    	// CANCELLED_LOADING.
		    	if ( loader.isCancelled() || loader.isFailed() ) {
		    		// cancelled or failed: no playlist is returned
		    		if ( loader.isFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
		    	} else {	
			    	// check the playlist isn't too old
			    	long age = now - loader.timestamp;
			    	// A non-positive limit accepts any file; otherwise age must lie in 0..limit,
			    	// so with the default 86,400,000 a timestamp 1,000 ms in the future (age
			    	// -1,000) counts as stale.
			    	if ( expiryInMilliseconds <= 0 || ( age >= 0 && age <= expiryInMilliseconds ) ) {
			    	    playlist = loader.createPlaylist(this);
			    	    setStatus(PlaylistStatus.FRESH);
		
			    	    AudioService.onPlaylistLoaded(playlist);
			    	} else {
			    		// stale
			    		setStatus(PlaylistStatus.STALE);
			    	}
		    	}
		    } catch (FileNotFoundException e) {
		    	// FileNotFoundException is a subclass of IOException, so this catch must stay
		    	// first or the code will not compile.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
	    }

	    return playlist;
	}
	
	/*
	 *  saved data
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( playlist != null
			&& filename != null
			&& !"".equals(filename)
			) {
			// SAVING is set again because EXPAND calls this method directly, without the status
			// the SAVE branch sets.
			setStatus(PlaylistStatus.SAVING);
			
			// allow cancellation
			loader = new Playlist.PlaylistStore(playlist);
			if ( loader == null ) {
				return;
			}
			try {
				// This replaces any earlier load store in the field, and onDestroy does not cancel
				// it while status is SAVING.
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
	    		broadcastPlaylistSaved(filename);
	    		
	    		// everything succeeded
	    		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException; the filename
		// sent may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
	    Intent intent = new Intent();

	    intent.setAction("com.torlaVio.Audio487803.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);

	    // savePlaylist has already checked that filename is neither null nor empty.
	    intent.putExtra("com.torlaVio.PlaylistManager.extra.FILENAME", filename);
	    
	    broadcastManager.sendBroadcast(intent);
	}

	/*
	 * write the status of loading and saving playlists
	 */
	private void writeStatusPreference(String key, PlaylistStatus status)
	{
    	SharedPreferences sharedPrefs =
    			getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
    					Context.MODE_PRIVATE);
		if ( sharedPrefs != null ) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( editor != null ) {
				editor.putString(key, status.name());
				// commit returns only after the write, so the status is stored before the
				// broadcast that follows it.
				editor.commit();
			}
		}
	}

	/*
	 * data held as instance variables requiring multi-threadsafe
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds whichever store ran last, for a load or a save; the worker writes it and the main
	 * thread reads it in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	// volatile: we may try cancelling before the operation has started
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist stays available after this service instance is destroyed and to
	 * components holding no reference to it.
	 */
	private static Playlist currentPlaylist;
	
    /*
     * final data
     */
	private static final long MAX_AGE_MILLISECONDS_DEFAULT = 24*60*60*1000; // 24 HOURS
}

/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, keeping the result in a static current playlist that other code reads and
 * replaces through getCurrentPlaylist and setCurrentPlaylist. Each step writes a PlaylistStatus
 * name into a private shared preference so other components can poll progress with the static
 * readers, and outcomes go out as default-category broadcasts carrying the filename, playlist id
 * or status. Expand works on whatever playlist an earlier load or setCurrentPlaylist left current,
 * and can chain into a save. Cancel requests are acted on in onStartCommand, which sets a volatile
 * flag, stops the running file or expander and stops the service.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio278225_PlaylistManager extends IntentService {
	
	/*** Constants ***/
	
	public static final String PREFS_NAME = "com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager";
	/**
	 * Key under which updateStatus stores the enum name; readStatus parses it back with valueOf.
	 */
	public static final String PREFS_KEY_STATUS = "STATUS";
	
	
	/*** Public constants ***/
	
    public static final String ACTION_LOAD = "com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.action.SAVE";
    
    public static final String BROADCAST_PLAYLIST_LOADED = "com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the freshness check in loadPlaylist; when the extra is
     * absent the load action uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS";
    
    
    /*** Private fields ***/
    
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; it is checked after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
	/**
	 * Loader or saver of the request in progress, held so that a cancel request or onDestroy can
	 * set its cancel mode.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives each service instance; load and expand replace it, save writes it
	 * out.
	 */
	private static Playlist currentPlaylist;
    
 
    /*** Constructors ***/
    
    public Audio278225_PlaylistManager() {
        super("Audio278225_PlaylistManager");
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    
    /*** Helper methods ***/
    

	/*
	 * Loads a playlist from a file, but only if it is "fresh" enough.
	 * Returns the loaded playlist if successful.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistFile = new Playlist.PlaylistFile();
    	if (null == this.playlistFile) {
    		return playlist;
    	}
    	try {
    		// The start time is taken before loading, so age is measured from when the load began.
    		// Example: a file stamped 30 hours earlier with the one-day default gives 108000000
    		// ms, above 86400000, so STALE is recorded and null returned.
    		long loadStartedAtMillis = System.currentTimeMillis();
    		playlistFile.load(this, filename);
    		// Failure records ERROR_LOADING; both failure and cancellation return null, and
    		// onHandleIntent tells cancellation apart by asking the file again.
    		if (playlistFile.hasFailed()) {
    			updateStatus(PlaylistStatus.ERROR_LOADING);
    		}
    		if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
    			return playlist;
    		}
    		long ageMillis = loadStartedAtMillis - playlistFile.timestamp;
    		// A negative age means the stored timestamp lies after the load start, and is treated
    		// as stale as well.
    		if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
    			updateStatus(PlaylistStatus.STALE);
    		}
    		else {
    			playlist = playlistFile.readPlaylist(this);
    			updateStatus(PlaylistStatus.FRESH);
    		}
    	}
    	catch (FileNotFoundException e) {
    		// A missing file records NOT_FOUND; the caller then sends the not-loaded broadcast
    		// carrying that status.
    		updateStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    		updateStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// Validate parameters
		
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (null != playlist && null != filename && !"".equals(filename)) {
		
			updateStatus(PlaylistStatus.SAVING);

			// Init playlist saver
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null == playlistFile) {
				return;
			}
			
			// Save
			
			try {
				// If save throws IOException, saved stays false and control falls through to
				// ERROR_SAVING and the error broadcast.
				playlistFile.save(this, filename);
				saved = true;
				updateStatus(PlaylistStatus.SAVED);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			if (saved) {
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				return;
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistStatus newStatus) {
		
		// The field is set first so a broadcastError sent right after reports this status; commit
		// writes the preference synchronously, so the static readers see it before any broadcast
		// that follows.
		status = newStatus;
		
		// Update the shared preference with the latest status

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	if (null != prefsEditor) {
            	prefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
            	prefsEditor.commit();
        	}
        }
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING
			|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING
			|| readStatus == PlaylistStatus.EXPANDING;
	}
    
    
    /*** Base methods overrides ***/
   
	@Override
	public void onCreate() {
		super.onCreate();
	}

    @Override
	public void onDestroy() {
    	
		// A running load or save is cancelled on destroy, except while status is SAVING, so a save
		// in progress is not cut off.
		if (status != PlaylistStatus.SAVING
			&& null != playlistFile
			&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}

    	if (null != playlistExpander
    		&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * 
     * This is the method in which the service does its work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (null != intent) {
	        String action = intent.getAction();
	        // Status becomes LOADING before the filename is checked, so even a request without one
	        // passes through LOADING to ERROR_LOADING.
	        if (ACTION_LOAD.equals(action)) {
	        	
	    		updateStatus(PlaylistStatus.LOADING);
	    		
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Defaults to one day
	        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

	        	// Null or empty filenames fail at once without touching the file system.
	        	if (null == filename || "".equals(filename)) {
	        		updateStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else {
	    	    	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    	    	// A cancel that arrives after the load has finished still yields
	    	    	// CANCELLED_LOADING, and the loaded playlist is discarded rather than made
	    	    	// current.
	    	    	if (cancelled
	    	    		|| null != playlistFile && playlistFile.isCancelled()
	    	    		|| null != playlistExpander && playlistExpander.isCancelled()) {
	    	    		updateStatus(PlaylistStatus.CANCELLED_LOADING);
	    	    		broadcastError(filename, null);
	    	    	}
	    	    	else {
	    	    		// The status sent here is whatever loadPlaylist left, such as NOT_FOUND,
	    	    		// STALE or ERROR_LOADING.
	    	    		if (playlist == null) {
	        	    		// Could not be loaded
	    	    			Intent notLoadedIntent = new Intent();
	    	    			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	    			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	    	    			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	    	    			sendBroadcast(notLoadedIntent);
	    	        	}
	    	    		else {
	    	    			// Was loaded
	    	    			if (null != playlist) {
	    	    				Intent loadedIntent = new Intent();
	    	    				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	    				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    				// The current playlist is replaced before broadcasting so
	    	    				// receivers can fetch it through getCurrentPlaylist.
	    	    				currentPlaylist = playlist;
	    	    				loadedIntent.putExtra(EXTRA_FILENAME, filename);
	    	    				sendBroadcast(loadedIntent);
	    	    			}
	    	    		}
	    	    	}
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	    		updateStatus(PlaylistStatus.EXPANDING);
	        	// Expansion needs a playlist already made current by a load or setCurrentPlaylist;
	        	// without one it reports ERROR_EXPANDING with neither filename nor id.
	        	Playlist playlist = currentPlaylist;
	        	if (null == playlist) {
		    		updateStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
	        	}
	        	else {
		    		String playlistId = playlist.id;
		    		// Get the 4 string array resources to be merged in the file, 
		    		// from the resource IDs stored in the intent extras. The
		    		// parallel arrays are not be in the playlist file.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A null filename passes this test when the flag is set; savePlaylist then
		        	// rejects it, so the expansion succeeds but ERROR_SAVING follows.
		        	boolean saveAfterExpanding = !"".equals(filename)
		        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	// Now we have the arrays ready to be expanded into the playlist.
		        	Playlist expandedPlaylist = null;
			    	// Checked once before expanding; a cancel arriving during expansion is seen
			    	// through the expander instead.
			    	if (cancelled) {
			    		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.id);
			    		// Reported once; nothing is expanded, so the checks below are skipped.
			    		return;
			    	}	    	
			        else if (null != playlist) {
			    		Resources playlistResources = getResources();
			    		if (null != playlistResources) {
			    			// The expander gets the id and title, then the remaining metadata is
			    			// copied from the current playlist and the four parallel arrays are
			    			// merged in.
			    			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			    			if (null != playlistExpander) {
				    			// Get the arrays from resources
					    		String[] files = playlistResources.getStringArray(filesResId);
					    		String[] titles = playlistResources.getStringArray(titlesResId);
					    		String[] descriptions = playlistResources.getStringArray(descriptionsResId);
					    		String[] trackTypes = playlistResources.getStringArray(trackTypesResId);
					    		// Init the expander
					    		playlistExpander.link = playlist.link;
					    		playlistExpander.author = playlist.author;
					    		playlistExpander.description = playlist.description;
					    		playlistExpander.date = playlist.date;
					    		// Run the expander
					    		expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
			    			}
			    		}
			    	}
			    	// Cancellation of the expander wins over any result it produced, and the
			    	// expanded playlist is then dropped.
			    	if (null != playlistExpander && playlistExpander.isCancelled()) {
			    		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			    	}
			        else if (null != expandedPlaylist) {
			        	updateStatus(PlaylistStatus.EXPANDED);
	    				// Notify the main view
	    				if (null != expandedPlaylist) {
	    					Intent expandedIntent = new Intent();
	    					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The expanded playlist replaces the current one before the broadcast,
	    					// and the save below writes this same object.
	    					currentPlaylist = expandedPlaylist;
	    					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    					sendBroadcast(expandedIntent);
	    				}
		    			// Is there a filename to save it to?
		    			if (saveAfterExpanding) {
		    				// The save sends its own SAVED or error broadcast after the EXPANDED
		    				// one, and moves the status on from EXPANDED.
		    				savePlaylist(expandedPlaylist, filename);
		    			}
			        }
			        else {
						// Notify the main view of the error
			        	updateStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			        }
	        	}
	        } 
	        else if (ACTION_SAVE.equals(action)) {
	    		// Saves whatever playlist is current, so a save requested before any load or
	    		// expansion reports ERROR_SAVING.
	    		updateStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(currentPlaylist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand
	        }
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread when the request arrives, so a cancel takes effect while the
    	// worker is still busy with an earlier request; super still queues the cancel intent,
    	// which onHandleIntent ignores.
    	if (null != intent) {
    		String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (null != playlistFile) {
            		playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            	}
            	if (null != playlistExpander) {
            		playlistExpander.cancel();
            	}
            	// Stopping the service also leads to onDestroy, which cancels any load, save or
            	// expansion still running.
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}

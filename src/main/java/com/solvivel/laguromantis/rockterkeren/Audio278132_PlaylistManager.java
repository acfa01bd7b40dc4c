package com.solvivel.laguromantis.rockterkeren;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*  Handles loading, saving and expanding playlists in background
*/
public class Audio278132_PlaylistManager extends IntentService {

	// store shared globals using preferences
	final static String PREFS_NAME = "com.solvivel.laguromantis.rockterkeren.Audio278132.PlaylistManager";
	
	/**
	 * Written on the worker thread by setStatus and read by broadcastError and onDestroy. Other
	 * components read the copy persisted in preferences through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is shared
	 * with callers of getCurrentPlaylist and setCurrentPlaylist. ACTION_SAVE and ACTION_EXPAND
	 * work on whatever is held here.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These are volatile because onStartCommand sets or cancels them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	// Intent actions
	public static final String ACTION_LOAD = "com.solvivel.laguromantis.rockterkeren.Audio278132.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE = "com.solvivel.laguromantis.rockterkeren.Audio278132.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = "com.solvivel.laguromantis.rockterkeren.Audio278132.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL = "com.solvivel.laguromantis.rockterkeren.Audio278132.PlaylistManager.action.CANCEL";

	// Intent broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.solvivel.laguromantis.rockterkeren.Audio278132.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvivel.laguromantis.rockterkeren.Audio278132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.solvivel.laguromantis.rockterkeren.Audio278132.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvivel.laguromantis.rockterkeren.Audio278132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = "com.solvivel.laguromantis.rockterkeren.Audio278132.PlaylistManager.broadcast.ERROR";
	
	// Intent extras
	
	public static final String EXTRA_STATUS = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Creates a PlaylistManager with a tag name
	 */
	public Audio278132_PlaylistManager() {

		super("Audio278132_PlaylistManager");
	}
		
	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect even while a LOAD or EXPAND is still running in onHandleIntent.
		if ( intent != null
				&& (ACTION_CANCEL).equals(intent.getAction()) ) {
			cancelled = true;
			if ( loader != null ) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Note: Except for CANCEL, this implementation does not respond to
		// intents while current action is being performed.

		if ( intent != null ) {
			Playlist pl;
			final String action = intent.getAction();
			if ( (ACTION_LOAD).equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 );  // 1 day
				
				// A null or empty filename gives ERROR_LOADING. When the filename is null the
				// error broadcast carries no filename extra.
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					pl = loadPlaylist(filename, maxAge);
					
					// This is checked after loading because a cancel can arrive while load runs. A
					// cancelled load reports CANCELLED_LOADING even if pl is non-null.
					if ( cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ( pl != null ) {
						// broadcast to interested parties
						Intent i = new Intent();
					   	i.setAction(BROADCAST_PLAYLIST_LOADED);
					   	i.addCategory(Intent.CATEGORY_DEFAULT);
					   	// The shared playlist is replaced only on success, so a failed load keeps
					   	// the previous one.
					   	currentPlaylist = pl;
					   	i.putExtra(EXTRA_FILENAME, filename);
					   	sendBroadcast(i);
					} else {
						Intent i = new Intent();
					   	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					   	i.addCategory(Intent.CATEGORY_DEFAULT);
					   	// The status sent here is whatever loadPlaylist left, for example STALE or
					   	// NOT_FOUND.
					   	i.putExtra(EXTRA_STATUS, status.name());
					   	i.putExtra(EXTRA_FILENAME, filename);
					   	sendBroadcast(i);
					}
				}

			}  else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				
				pl = currentPlaylist;
				if ( pl != null ) {
					final String playlistId = pl.id;
					
					// A missing extra gives 0, which Resources.getStringArray rejects with
					// Resources.NotFoundException, and that is not caught here. Callers must pass
					// all four ids.
					final int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = ( !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );

					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Reported once; nothing is expanded, so the checks below are skipped.
						return;
					} else if ( pl != null ) {
						final Resources res = getResources();
						if ( res != null ) {
							// The expander is kept in the field so onStartCommand and onDestroy
							// can cancel a running expansion.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if ( expander != null ) {
								final String[] files = res.getStringArray(filesResource);
								final String[] titles = res.getStringArray(titlesResource);
								final String[] descriptions = res.getStringArray(descriptionsResource);
								final String[] trackTypes = res.getStringArray(trackTypesResource);

								expander.author = pl.author;
								expander.description = pl.description;
								expander.link = pl.link;
								expander.imageUrl = pl.imageUrl;

								pl = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					}

					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if ( pl == null ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if ( pl != null ) {
							// broadcast to interested parties
							Intent i = new Intent();
						   	i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						   	i.addCategory(Intent.CATEGORY_DEFAULT);
						   	
						   	// The expanded playlist replaces the shared one before the broadcast,
						   	// so receivers calling getCurrentPlaylist get it.
						   	currentPlaylist = pl;
						   	i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						   	sendBroadcast(i);
						}

						// Saving runs after the EXPANDED broadcast, and its outcome arrives as a
						// separate SAVED or ERROR broadcast.
						if ( saveAfterExpanding ) {
							savePlaylist(pl, filename);
						}
					}
				} else {
					// Nothing is loaded yet, so no playlist id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves the shared playlist. If none is loaded, the save ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,filename); 
			} else if ( ACTION_CANCEL.equals(action) ) {
				// cancellation is handled in onStartCommand
			}
		}
		
	}
	
	/**
	 * Attempts to load playlist from named file.
	 * 
	 * @param filename name of playlist file name.
	 * @param maxAge maximum number of milliseconds since last update; no limit if not positive
	 * @return Playlist object or null if no usable playlist found.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistFile();
		if ( loader != null ) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				// The loader sits in the field before load runs, so a cancel can reach it
				// mid-load.
				loader.load(this, filename);
				// A cancelled load returns null without changing the status here.
				if ( loader.hasFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					long age = now - loader.timestamp;
					// A negative age means lastUpdated is in the future, and that counts as stale.
					// Example: with maxAge 86,400,000 and lastUpdated 90,000,000 ms ago, the
					// result is STALE and null.
					if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Attempts to save playlist to named file.
	 * 
	 * @param pl     Playlist to be stored
	 * @param filename name of playlist file name.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING. Only success returns early.
		if ( pl != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy sees the save; it skips cancelling
			// while status is SAVING.
			loader = new Playlist.PlaylistFile(pl);
			if ( loader == null ) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast to interested parties
				Intent i = new Intent();
			   	i.setAction(BROADCAST_PLAYLIST_SAVED);
			   	i.addCategory(Intent.CATEGORY_DEFAULT);
			   	i.putExtra(EXTRA_FILENAME, filename);
			   	sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets status and save it to shared application preferences.
	 * 
	 * @param ps new playlist status.
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		// commit() writes synchronously, so readStatus elsewhere sees the new value once this
		// returns.
		SharedPreferences settings = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString("STATUS", ps.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message
	 * 
	 * @param filename playlist file  
	 * @param playlistId playlist identifier
	 */
	private void broadcastError (String filename, String playlistId) {
		// broadcast to interested parties
		Intent i = new Intent();
	   	i.setAction(BROADCAST_ERROR);
	   	i.addCategory(Intent.CATEGORY_DEFAULT);
	   	i.putExtra(EXTRA_STATUS, status.name());
	   	if ( filename != null ) {
	   		i.putExtra(EXTRA_FILENAME, filename);
	   	}
	   	if ( playlistId != null ) {
	   		i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	   	}
	   	sendBroadcast(i);
	}

	/**
	 * Gets cached status from application preferences, so that it is current when activity starts.
	 * @param context Activity's context.
	 * @return PlaylistStatus value
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		if ( settings != null && settings.contains("STATUS") ) {
			
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			ps = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Checks if we are currently expanding a playlist
	 * @param context Activity's context.
	 * @return true if expanding a playlist, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if ( status == PlaylistStatus.EXPANDING ) {
			result = true;
		}
		return result;
	}

	/**
	 * Checks if we are currently loading or expanding a playlist.
	 * @param context Activity's context.
	 * @return true if loading or if doing so as part of an expansion, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too.
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) {
			result = true;
		}
		return result;
	}

	/**
	 * Checks if we are currently saving or expanding a playlist.
	 * @param context Activity's context.
	 * @return true if saving or expanding a playlist, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too.
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ) {
			result = true;
		}
		return result;
	}

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish. Otherwise a loader that is still loading or saving
    	// is cancelled.
    	if ( status != PlaylistStatus.SAVING && loader != null) {
    		if ( loader.isLoading() || loader.isSaving() ) {
    			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    		} 
    	}
    	if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
    }
}

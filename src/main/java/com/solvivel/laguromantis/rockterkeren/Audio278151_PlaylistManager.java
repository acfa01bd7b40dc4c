/*
 * Loads, expands and saves a Playlist on this IntentService's worker thread, and reports each
 * outcome as a broadcast. onHandleIntent branches on the intent action: LOAD reads a cached file
 * through Playlist.PlaylistFile and checks its age, EXPAND builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander, and SAVE writes the current playlist.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll progress through the static getters. The static currentPlaylist passes
 * data between steps: a successful load or expand replaces it, and expand and save read it, so
 * either a load or setCurrentPlaylist must come before them. Cancel requests are caught in
 * onStartCommand on the main thread, where they flag the running file or expander.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio278151_PlaylistManager extends IntentService
{
    /*
     * PUBLIC/STATIC DATA ***************************************************************************
     */

	// Intent constants
	private static final String ACTION_CANCEL		= "com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.action.CANCEL";
    /**
     * Each action is compared with the intent's action in onHandleIntent, except CANCEL, which
     * onStartCommand acts on before the intent is queued.
     */
    private static final String ACTION_LOAD			= "com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND		= "com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE			= "com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.action.SAVE";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name(), and EXTRA_MAX_AGE_MILLISECS is a long with a
     * one-day default in the LOAD branch.
     */
    private static final String EXTRA_FILENAME						  = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS							  = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID   					  = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID					  = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID					  = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID			  = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID			  	  = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS				  = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   		  = "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT. LOADED and SAVED carry the filename, EXPANDED
     * carries the playlist id, NOT_LOADED carries status and filename, and ERROR carries the
     * status plus whichever of filename or id is non-null.
     */
    private static final String BROADCAST_PLAYLIST_LOADED 			  = "com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED 			  = "com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED 			  = "com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED 		  = "com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR						  = "com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.ERROR";


    // Shared prefs
    private static final String PREFS_NAME = "com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager";
	/**
	 * The value stored under this key is the enum name(). getStatus parses it with valueOf, so
	 * renaming a PlaylistStatus constant makes an old stored value throw IllegalArgumentException.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
    /**
     * Static, so it outlives this service instance. It is written on the worker thread and read by
     * callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * replaces these objects for each task.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel request, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the value last written to preferences. The broadcasts read this field, not the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /*
     * LIFECYCLE ************************************************************************************
     */

    public Audio278151_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio278151_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running when the status says SAVING. Otherwise, a load or
        // save still in flight is flagged CANCELLED so it can stop.
        if (status != PlaylistStatus.SAVING && playlistFile != null)
        {
            if (playlistFile.isLoading() || playlistFile.isSaving())
            {
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }

        // Only an expander that is running or still pending is cancelled.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        // IntentService's onDestroy quits the worker looper, so intents still waiting in the queue
        // are not handled.
        super.onDestroy();
    }

    /*
     * STARTING/HANDLING COMMANDS *******************************************************************
     */

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
            String action = intent.getAction();
    		// Handled here because this runs on the main thread at once, while onHandleIntent
    		// would only reach the cancel after the current task ends.
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			
                if (playlistFile != null)
                {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }

    			if (expander != null)
            	{
            		expander.cancel();
            	}

                // stopSelf() leads to onDestroy, which repeats the cancellation of any in-flight
                // file or expander.
                stopSelf();
    		}
    	}

        // The superclass queues the intent for onHandleIntent. A CANCEL intent is queued as well,
        // but its branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Sets the field first, then writes to preferences with commit(), which finishes writing
     * before it returns. Other components reading getStatus therefore see the new value as soon as
     * this call ends.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(PREFS_STATUS))
            {
                status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Also true during EXPANDING, so a caller polling this sees an expand as a load in progress.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an expand may end with a save. During an expand,
     * isLoading and isSaving both return true.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /*
     * LOAD TASK ************************************************************************************
     */

    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        // Returns null unless the file is present, not busy and new enough. A read that fails
        // without an exception stores ERROR_LOADING.
        Playlist playlist = null;

        // A fresh PlaylistFile is made for each load and stored in the volatile field, so a cancel
        // on the main thread can set its cancelMode while load() runs.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                // The time is taken before the read, so age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // After a failure, the next condition skips reading, so ERROR_LOADING stays. A
                // cancel without failure leaves the status at LOADING, and onHandleIntent then
                // reports CANCELLED_LOADING.
                if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // Example: with maxAgeMs = 86,400,000 and a file stamped two hours before now,
                    // age is 7,200,000, the playlist is read and the status is FRESH. A timestamp
                    // in the future gives a negative age and STALE. A maxAgeMs of zero or less
                    // skips the age test.
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs))
                    {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is an IOException subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
     * SAVE TASK ************************************************************************************
     */

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null)
            {
                try
                {
                    // saved becomes true only when save() returns without throwing. Only then are
                    // SAVED and its broadcast sent.
                    playlistFile.save(this, filename);
                    saved = true;

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // An IOException from save() also ends up here.
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here. broadcastError then leaves that extra out.
            broadcastError(filename, null);
        }
    }

    /*
     * ASYNC TASK RELATED ***************************************************************************
     */

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// LOADING is stored before the extras are read, so a missing filename moves the
            	// status from LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);


            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to
            	// long.
            	long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Defaults to 1 day

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Cancellation can come from the flag, the file's cancelMode, or an expander
                    // left from an earlier EXPAND. Any of them sends the else branch below, even
                    // when the load finished.
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Return the list if we loaded it successfully AND we weren't cancelled while loading AND
                    // we weren't cancelled while reading it from the cache.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                        (expander == null || !expander.isCancelled()))
                    {
                        // If playlist is null, the NOT_LOADED status is STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist see the new one. The status
                                // stays FRESH, as loadPlaylist set it.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // This overwrites whatever status loadPlaylist stored, such as FRESH or
                        // STALE.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	// The expansion always starts from the static current playlist, so it builds on
            	// whatever was last loaded, expanded or set.
            	setStatus(PlaylistStatus.EXPANDING);

                Playlist basePlaylist = getCurrentPlaylist();
                Playlist playlist = null;

                if (basePlaylist != null)
                {
                	// Taken before expanding so that error broadcasts can still name the base
                	// playlist.
                	String playlistId = basePlaylist.id;
	                
	                // Draw data from resources
	                final int filesResId =			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                // All four ids are needed. A missing extra gives 0, and getStringArray(0)
	                // throws Resources.NotFoundException, which this method does not catch.
	                final int titlesResId =			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descsResId =			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId =		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
	                String[] files = null;
	                String[] titles = null;
	                String[] descs = null;
	                String[] trackTypes = null;
	
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                
	                // Only an empty filename turns saving off. A null filename with the flag set
	                // leaves this true, and savePlaylist then ends in ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	
	                // The flag is checked before any resources are read, so a cancel that arrived
	                // before this point skips the expansion.
	                if (cancelled)
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, basePlaylist.id);
	                    // Reported once; nothing is expanded, so the checks below are skipped.
	                    return;
	                }
	                else if (basePlaylist != null)
	                {
	                    Resources res = getResources();
	                    if (res != null)
	                    {
	                        // The expander takes the base id and title. The sort order, cache flag
	                        // and length limits are copied from the base so the expanded playlist
	                        // keeps them.
	                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
	                        if (expander != null)
	                        {
	                        	files = res.getStringArray(filesResId);
	                        	titles = res.getStringArray(titlesResId);
	                        	descs = res.getStringArray(descsResId);
	                        	trackTypes = res.getStringArray(trackTypesResId);
	
	                            expander.sortOrder = basePlaylist.sortOrder;
	                            expander.useCache = basePlaylist.useCache;
	                            expander.minLength = basePlaylist.minLength;
	                            expander.maxLength = basePlaylist.maxLength;
	                            // The four arrays are passed in a fixed order: files, titles,
	                            // descriptions, track types.
	                            playlist = expander.expand(files, titles, descs, trackTypes).getPlaylist();
	                        }
	                    }
	                }
	                else
	                {
	                    playlist = null;
	                }
	
	
	                // Cancellation wins over a result, so a playlist that finished expanding is
	                // dropped if the expander reports it was cancelled.
	                if (expander != null && expander.isCancelled())
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
	                else if (playlist != null)
	                {
	                    setStatus(PlaylistStatus.EXPANDED);
	
	                    if (playlist != null)
	                    {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	                        // The base playlist is replaced before EXPANDED is sent, so a later
	                        // SAVE or EXPAND works on the expanded list.
	                        Audio278151_PlaylistManager.setCurrentPlaylist(playlist);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
	                        sendBroadcast(broadcastIntent);
	                    }
	
	                    // The save runs after EXPANDED has been broadcast. Receivers get EXPANDED
	                    // first, then SAVED or an error, and the status moves from EXPANDED to
	                    // SAVING and then to SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding)
	                    {
	                    	savePlaylist(playlist, filename);
	                    }
	                }
	                else
	                {
	                    // Reached when the expander returns no playlist without reporting a
	                    // cancel.
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
                }
                else
                {
                	// With no current playlist there is no id to report, so the error carries only
                	// the status.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist sets SAVING again. If currentPlaylist is null or the filename is
            	// missing, the status becomes ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {

            }
        }
    }
    

    /**
     * Fires off a broadcast intent for a playlist load/expand/save error
     * Note: ONLY call this when an error occurs because this method does absolutely no checking.
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Fire off a broadcast intent for this error
        Intent broadcastIntent = new Intent();
        // The status extra comes from the field, so each caller sets the error status first.
        // Receivers get the status that explains the failure.
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }
}

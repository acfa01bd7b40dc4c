/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported by broadcast, and the state is recorded under a STATUS key in private
 * SharedPreferences so other components can poll it through the static helpers. A successful load
 * or expansion publishes its result in the static currentPlaylist, which expansion reads as input
 * and saving writes out, so it must be set before expand or save is requested. Cancels arrive
 * through onStartCommand on the main thread and reach the in-flight file or expander through
 * volatile fields.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio278056_PlaylistManager extends IntentService
{
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError reads this copy,
	 * while other components read the persisted one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so that a cancel set from onStartCommand or onDestroy reaches the object the worker
	 * thread is using.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the published playlist outlives each service instance and is visible to other
	 * classes in the package.
	 */
	private static Playlist currentPlaylist;

	public Audio278056_PlaylistManager()
	{
		super(Audio278056_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. The cancelled
	 * path leaves the status unchanged; a failed one stores ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecsFresh)
	{
		Playlist pl = null;
		this.storage = new Playlist.PlaylistFile();
		if (this.storage != null)
			try
			{
				// The time is taken before the read, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				this.storage.load(this, filename);
				// A load that is both cancelled and failed still records ERROR_LOADING.
				if (this.storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if ((this.storage.isCancelled()) || (this.storage.hasFailed()))
					return null;
				long diff = now - this.storage.timestamp;
				// A file is stale when its age exceeds the limit or its timestamp lies in the
				// future, and a non-positive limit turns the check off. Example: a one-day limit
				// and a file saved 30 hours ago give STALE and no playlist.
				if ((maxAgeMillisecsFresh > 0L) && ((diff < 0L) || (diff > maxAgeMillisecsFresh)))
					setStatus(PlaylistStatus.STALE);
				else {
					pl = this.storage.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				pl = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				pl = null;
			}
		return pl;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads only the persisted status, so it works while the service is not running. valueOf
		// throws if the stored name matches no PlaylistStatus constant.
		SharedPreferences prefs = context.getSharedPreferences("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to
	 * ERROR_SAVING. Success returns right after the PLAYLIST_SAVED broadcast, so only failures
	 * reach the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			this.storage = new Playlist.PlaylistFile(playlist);
			if (this.storage == null) {
				return;
			}
			try {
				this.storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before the worker continues
				// and pollers of getStatus see it.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the last value setStatus stored, so callers set the error status
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// An expansion in progress also counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving here as well.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An in-flight load or save is marked cancelled unless the last status is SAVING, so an
		// ongoing save is left to finish. A running or queued expansion is cancelled too.
		if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isLoading()) || (this.storage.isSaving())))
			this.storage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			String filename;
			if ("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME");
				// The freshness limit defaults to one day when the extra is absent.
				long maxAgeMillisecsFresh = intent.getLongExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecsFresh);
					// Cancellation is checked after the read, whether it came through
					// onStartCommand, the file or the expander. A cancelled load reports
					// CANCELLED_LOADING even if a playlist was read, and that playlist is
					// discarded.
					if ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers can
							// fetch it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expansion combines the current playlist's id and metadata with four string-array
				// resources named by the intent: files, titles, descriptions and track types.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					String playlistId = pl.id;
					int filesResId = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					Playlist newPlaylist = null;
					String saveFilename = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, because "".equals(null) is false, and
					// savePlaylist later turns it into ERROR_SAVING.
					if ((!"".equals(saveFilename)) && (intent.getBooleanExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
						saveAfterExpanding = true;
					// A cancel that arrived before this request ends it at once.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						// Reported once; nothing is expanded, so the checks below are skipped.
						return;
					}
					else if (pl != null)
					{
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(typesResId);
								// The expander receives the current playlist's description, image
								// URL, genre and language before expanding the resource arrays.
								this.expander.description = pl.description;
								this.expander.imageUrl = pl.imageUrl;
								this.expander.genre = pl.genre;
								this.expander.language = pl.language;
								newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
							else
								newPlaylist = null;

						}

					}

					// Cancellation outranks any result; otherwise a non-null playlist is success,
					// and anything else, including a null Resources, ends as ERROR_EXPANDING.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and a requested save writes this new playlist.
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, saveFilename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is currently published; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else {
				"com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel affects the work in
		// progress at once instead of waiting behind it. The flag is never reset, so later
		// requests handled by this instance also end as cancelled. The cancel intent is still
		// passed on to the queue.
		if ((intent != null) && ("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.storage != null) {
				this.storage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Progress is reported as
 * a status name kept in private SharedPreferences, and results go out as broadcasts.
 * onHandleIntent picks the path by action: LOAD reads a file through loadPlaylist and checks its
 * age; EXPAND builds a new playlist from four string-array resources and may then call
 * savePlaylist; SAVE writes the static current playlist. LOAD and EXPAND replace that static
 * playlist on success, and EXPAND and SAVE read it, so EXPAND needs an earlier successful LOAD or
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, which sets
 * flags that the worker checks afterwards.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio278146_PlaylistManager extends IntentService {

	/**
	 * Loader of the current load or save. It is written on the worker thread and read on the main
	 * thread by onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	/**
	 * Expander of the current EXPAND, which onStartCommand and onDestroy may cancel from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent on the main thread. LOAD checks it after loading, and EXPAND checks
	 * it before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set by this instance, matching the value setStatus stores. broadcastError and
	 * the PLAYLIST_NOT_LOADED broadcast read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio278146_PlaylistManager() {
		super("Audio278146_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, stale, failed or cancelled. A header read that fails
	 * without an exception stores ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		long now;
		long age;
		Playlist playlist = null;

		fileLoader = new Playlist.PlaylistFile();

		if (fileLoader != null) {

			try {
				// The time is taken before the load, so the age is measured from the start of
				// loading.
				now = System.currentTimeMillis();

				fileLoader.load(this, filename);

				if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// A cancelled load sets no status here, so the LOADING set by onHandleIntent stays
				// until that caller reports the cancellation.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					//
					// Check if the playlist is too old
					//
					age = now - fileLoader.timestamp;
					// A non-positive maxAgeMillisecs turns the age check off. For example, with
					// the default 86,400,000 ms and a file stamped 90,000,000 ms ago, the file is
					// STALE and readPlaylist is not called. A timestamp in the future gives a
					// negative age, which also counts as stale.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						// Playlist is older than maxAgeMillisecs (or age is negative)
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// or NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all reach the ERROR_SAVING
	 * status and the error broadcast at the end. Success returns early after the PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			Intent intent;

			setStatus(PlaylistStatus.SAVING);

			// Storing the saver in fileLoader lets onStartCommand reach it. onDestroy leaves it
			// alone while the status is SAVING.
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				intent = new Intent();
				intent.setAction("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Static, so it is kept across service instances and is reachable from the package through the
	 * accessors below.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * @return the current playlist (if any)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlist sets the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These queries read the stored status rather than the instance field, so any ContextWrapper
	 * can check progress without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status) {
		SharedPreferences.Editor ed;

		this.status = status;
		// commit() writes synchronously, so the stored status is current by the time this method
		// returns to the worker.
		SharedPreferences prefs = this.getSharedPreferences("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * The extra comes from the status field, so callers set the failure status before calling
	 * this; every caller in this class does.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		//
		// Cancel loader thread if running (and we aren't saving), and expander thread if running
		//
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isLoading() || fileLoader.isSaving())) {
			// A load is cancelled only while the status is not SAVING, so a save in progress is
			// not interrupted by destruction.
			fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy with an earlier intent. The queued CANCEL
			// later reaches onHandleIntent, which does nothing with it.
			if ("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Will be called whenever an {@link Intent} to {@link Audio278146_PlaylistManager} is started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		String action;
		String sourceId;
		String filename;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int typesResId;
		String[] urls;
		String[] titles;
		String[] descriptions;
		String[] types;
		long maxAgeMillisecs;
		boolean saveAfterExpanding;
		Playlist newPlaylist = null;
		Intent broadcast;

		if (intent != null) {
			action = intent.getAction();

			//
			// Load playlist from file
			//
			if ("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME");
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				maxAgeMillisecs = intent.getLongExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default age one day
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					newPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, so a playlist
					// loaded before the cancel took effect is discarded.
					if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								broadcast = new Intent();
								broadcast.setAction("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers can read it with getCurrentPlaylist.
								Audio278146_PlaylistManager.setCurrentPlaylist(newPlaylist);
								broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							broadcast = new Intent();
							broadcast.setAction("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why the load failed: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}

			//
			// Expand previously loaded playlist
			//
			else if ("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio278146_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					sourceId = playlist.id;
					// A missing extra gives id 0, and getStringArray(0) below throws
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME");
					// A null filename passes this test when the flag is set. savePlaylist then
					// rejects it, giving ERROR_SAVING and an error broadcast.
					saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Reported once; nothing is expanded, so the checks below are skipped.
						return;
					}
					else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander starts from the source playlist's id and title, and the
							// other fields set below. expand then builds the result from the four
							// arrays.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								urls = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								descriptions = r.getStringArray(descriptionsResId);
								types = r.getStringArray(typesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expander.type = playlist.type;
								newPlaylist = expander.expand(urls, titles, descriptions, types).getPlaylist();
							}
						}
					}

					// A cancel that arrives during expand is reported with the source id, even if
					// a playlist was produced.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (newPlaylist != null) {
								broadcast = new Intent();
								broadcast.setAction("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio278146_PlaylistManager.setCurrentPlaylist(newPlaylist);
								broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								sendBroadcast(broadcast);
							}

							// The save runs on the same worker thread after the EXPANDED
							// broadcast, moving the status from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			//
			// Save current playlist to file
			//
			else if ("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and reports a null current playlist as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio278146_PlaylistManager.getCurrentPlaylist(), filename);
			}

			//
			// Cancel a load or expand operation in progress
			//
			else if ("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.action.CANCEL".equals(action)) {
				// Will be handled in onStartCommand() (handler executes this code sequentially)
			}
		}
	}

}

/*
 * Builds, loads and saves one shared playlist on a background worker thread and announces each
 * outcome as a broadcast. Queued intents reach onHandleIntent one at a time and are dispatched by
 * action: EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's metadata, LOAD reads a file through loadPlaylistFile and checks its age, and SAVE
 * writes the current playlist through savePlaylist. A successful result is kept in the static
 * currentPlaylist, which other code reads through getCurrentPlaylist. Every phase is recorded by
 * setStatus, both in a field and in private shared preferences, so the static status helpers work
 * without a service instance. A CANCEL intent is handled in onStartCommand before queuing: it
 * flags the running file or expander job and stops the service.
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

public class Audio278244_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. Once
     * true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. Broadcasts read it, so they report the status of
     * the step that just finished.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any single service instance in the process. Holds the playlist last
     * expanded or loaded, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Replaced on each load or save, so cancellation from onStartCommand or onDestroy reaches the
     * job that is currently running.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio278244_PlaylistManager() {
        super(Audio278244_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the status last persisted by setStatus, so it works from any ContextWrapper while the
     * service is not running. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences storedValues = contextWrapper.getSharedPreferences(
                "com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager",
                Context.MODE_PRIVATE);
        if (storedValues != null && storedValues.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    storedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus manageStatus = getStatus(contextWrapper);
        return manageStatus == PlaylistStatus.LOADING
                || manageStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus manageStatus = getStatus(contextWrapper);
        return manageStatus == PlaylistStatus.SAVING
                || manageStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
     }

    @Override
    public void onDestroy() {
        // savePlaylist sets SAVING before it creates its file job, so a save under way is not
        // flagged here. A load under way is.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        // A pending or running expansion is cancelled, so it can stop early once the service is
        // gone.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            return;
        }
        if ("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion builds on the existing playlist's id and metadata. Without a current
            // playlist, the branch at the end reports ERROR_EXPANDING.
            Playlist playlistBefore = getCurrentPlaylist();
            String playlistId = null;
            if (playlistBefore != null) {
                playlistId = playlistBefore.id;
                int filesResId = intent.getIntExtra(
                        "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so saveAfterExpanding can be true with no
                // name. savePlaylist then rejects the null and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                        "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistBefore.id);
                    // Reported once; nothing is expanded, so the checks below are skipped.
                    return;
                } else if (playlistBefore != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before expand runs, so a CANCEL
                        // arriving meanwhile can reach it through onStartCommand.
                        playlistExpander = new Playlist.PlaylistExpander(playlistBefore.id, playlistBefore.title);
                        if (playlistExpander != null) {
                            String[] arrFiles = res.getStringArray(filesResId);
                            String[] arrTitles = res.getStringArray(titlesResId);
                            String[] arrDescriptions = res.getStringArray(descriptionsResId);
                            String[] arrTrackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.description = playlistBefore.description;
                            expander.author = playlistBefore.author;
                            expander.genre = playlistBefore.genre;
                            expander.imageUrl = playlistBefore.imageUrl;
                            // expand receives the four parallel arrays of files, titles,
                            // descriptions and track types, and getPlaylist yields the result, or
                            // null if none was produced.
                            playlist = expander.expand(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).getPlaylist();
                        }
                    }
                }
                // An expander's cancelled flag outweighs any result it produced. If no expander
                // was created, only the null check on playlist decides between success and error.
                if (playlistExpander == null || !playlistExpander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(
                                    "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast. The status then moves on
                            // to SAVING and ends as SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            String filename = intent.getStringExtra(
                    "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME");
            // The default is one day. A value of zero or less turns off the
            // staleness check in loadPlaylistFile.
            long maxAgeMillis = intent.getLongExtra(
                    "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty name fails at once. The error broadcast omits the filename extra
            // when the name is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylistFile(filename, maxAgeMillis);
                // Cancellation is checked after the load returns. An expander cancelled during an
                // earlier EXPAND in this same instance also counts, because the field is never
                // cleared.
                if (cancelled
                        || ((playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(
                                "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra(
                            "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
        } else if ("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.action.SAVE".equals(action)) {
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(
                    "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    /**
     * onStartCommand runs on the main thread before the intent is queued, so CANCEL can act while
     * onHandleIntent is busy. The CANCEL intent is still passed to super and queued, where
     * onHandleIntent does nothing with it. stopSelf leads to onDestroy, which repeats the
     * cancellation checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Returns a playlist only when the file loaded and is fresh. Every other outcome returns null,
     * with the status set to ERROR_LOADING, STALE, NOT_FOUND, or left as LOADING after a cancelled
     * load.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                // A file dated in the future or older than maxAgeMillis counts as stale.
                long ageMillis = now - playlistFile.timestamp;
                // For example, with the one-day default of 86,400,000 ms, a file saved two days
                // ago has an age of 172,800,000, which is greater, so it is STALE. A timestamp
                // 60,000 ms in the future gives an age of −60,000, which is also STALE.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is read only after the age check passes, so stale files are
                    // never parsed.
                    result = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * A successful save sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null playlist,
     * a null or empty name, or an IOException falls through to the error tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new file job replaces the field, so onDestroy and CANCEL act on this save rather
            // than on an earlier load.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(
                        "com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(
                        "com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on every failure path. The status is set first, because broadcastError copies
        // the current status into its extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns. The field is updated too, for use in broadcasts.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences storedValues = getSharedPreferences(
                "com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager",
                Context.MODE_PRIVATE);
        if (storedValues != null) {
            SharedPreferences.Editor editor = storedValues.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Receivers tell failures apart by the STATUS extra. The filename and playlist id extras are
     * added only when they are non-null, so a load error carries the name and an expand error
     * carries the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
}

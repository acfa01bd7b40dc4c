/*
 * Keeps an in-memory map from audio URIs to cache entries and coordinates downloading, deleting
 * and persisting those entries by sending intents to separate services (FileDownloader,
 * AudioCacheSaver and AudioCacheLoader). Their results come back as broadcasts. Three inner
 * receivers, registered in onCreate, catch them, update the map and re-send them under AudioCache
 * actions. Switching cache files runs in a fixed order: queueFile saves the loaded file and parks
 * the new name in pendingFile, and the saver receiver loads that name once the save ends, whether
 * it succeeds, is cancelled or fails. The CacheClient reads and writes pass through to the map and
 * fall back to empty values once onDestroy has cleared it. Status changes in the map are broadcast
 * as STATUS_CHANGE and forwarded to an optional outside listener.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.solvivel.laguromantis.rockterkeren.CacheClient.CacheListener;
import com.solvivel.laguromantis.rockterkeren.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Works both as a started service, driven by the actions in onStartCommand, and as a bound one
 * whose binder wraps this instance. Because onUnbind returns true, the system calls onRebind when
 * a client binds again later.
 */
public class AudioCacheService extends Service implements CacheClient {

    private final Handler handler = new Handler();
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private CacheListener listener;
    /**
     * The live cache. It is replaced by the map carried in a LOADED broadcast and set to null in
     * onDestroy, which is why the delegating methods check it for null first.
     */
    private CacheClient cacheMap = new AudioCacheMap();
    private boolean saving;
    /**
     * Name of the save in progress. saveCache skips a second request for the same name, and the
     * saver receiver reacts only to broadcasts whose file name matches it.
     */
    private String savingFile;
    private boolean loading;
    /**
     * Name of the load in progress. loadCache skips a second request for the same name, and the
     * loader receiver reacts only to broadcasts whose file name matches it.
     */
    private String loadingFile;
    /**
     * Cache file whose contents are in cacheMap. It stays empty until a matching LOADED broadcast
     * arrives, and queueFile uses it to choose between loading at once and saving first.
     */
    private String loadedFileName = "";
    // Cache file to load once the current cache has been saved
    private String pendingFile = "";

    /**
     * From Android 13 (Tiramisu) on, a receiver registered at runtime must be given an export
     * flag. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, while older
     * versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands the map to AudioCacheSaver as a Parcelable extra, and the outcome returns through
     * AudioCacheSaverReceiver. An empty name, a cleared map, or a save of the same name already
     * running each return without starting anything.
     */
    private void saveCache(String fileName) {

        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cacheMap == null) {
            return;
        }

        if (fileName.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast relies on cacheMap being an AudioCacheMap, which is the type onCreate and the
        // loader receiver assign to it.
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME", fileName);

        // The name is recorded before the service starts, so both the duplicate check and the
        // receiver's match can see it.
        saving = true;
        savingFile = fileName;
        startService(intent);
    }

    /**
     * Reads and writes from CacheClient pass straight through to cacheMap. After onDestroy clears
     * the map, reads return an empty item, an empty string, NONE or false, and writes are dropped.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return (cacheMap != null) ? cacheMap.getCacheFolder() : "";
    }

    /**
     * Stores the outside listener here rather than on cacheMap. The map's own listener, installed
     * in onCreate and again after each load, broadcasts first and then forwards to this one.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void updateProgress(final String fromUri, final int increment, final CacheState status) {
        if (cacheMap != null) {
            cacheMap.updateProgress(fromUri, increment, status);
        }
    }

    @Override
    public final void setStatus(final String fromUri, final CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cacheMap != null) {
            cacheMap.setPath(fromUri, toPath);
        }
    }

    @Override
    public final void setAvailable(String fromUri, boolean complete) {
        if (cacheMap != null) {
            cacheMap.setAvailable(fromUri, complete);
        }
    }

    /**
     * Returns true when the request was handled: either the file is already on disk and
     * ALREADY_IN_CACHE is broadcast at once, or a FileDownloader job was started. It returns false
     * for a null or empty uri, a cleared map, or unwritable storage when a download is needed.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // With overwrite false, an entry marked as cached is reused only while its file still
            // exists. If the file is missing, control falls through to a fresh download into a
            // newly created path.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                File file = new File(path);

                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.solvivel.laguromantis.rockterkeren.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", fromUri);
                    intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TO_PATH", path);
                    intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);

                    return true;
                }
            }

            // The storage check comes before any state change, so when storage is unwritable the
            // entry's status is left as it was and the method returns false.
            if (CachePolicy.isStorageWritable()) {
                // The entry stays QUEUED until FileDownloader's DOWNLOADING broadcast moves it on.
                // cancelDownload leaves entries in this state alone.
                cacheMap.setStatus(fromUri, CacheState.QUEUED);

                File localCache = new File(cacheMap.getCacheFolder());
                // Creates the cache folder and any missing parents, and does nothing when the
                // folder already exists.
                localCache.mkdirs();

                // The map generates the target path and stores it in the entry before the intent
                // is built, so TO_PATH is read back from that entry.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", fromUri);
                intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TO_PATH", cacheMap.getPath(fromUri));
                // The downloader is asked for audio content and told to reject text/html
                // responses. The caller's overwrite flag only decides whether an existing file is
                // reused, while the downloader itself is always sent false.
                intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.solvivel.laguromantis.rockterkeren.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                startService(intent);

                return true;
            }
        }

        return false;
    }

    /**
     * Sends a generic ERROR broadcast with an empty FILE extra and no message. The load and save
     * receivers use it, as do download errors that arrive without a message.
     */
    final void broadcastError() {
        final Intent i = new Intent();
        i.setAction("com.solvivel.laguromantis.rockterkeren.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FILE", "");
        sendBroadcast(i);
    }

    /**
     * Sends the enum constant's name as STATUS, so a receiver can turn it back into a constant
     * with CacheState.valueOf.
     */
    final void broadcastStatus(String fromUri, CacheState state) {
        Intent i = new Intent();
        i.setAction("com.solvivel.laguromantis.rockterkeren.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.STATUS", state.name());
        i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FILE", fromUri);
        sendBroadcast(i);
    }

    @Override
    public final boolean contains(String fromUri) {
        return cacheMap != null && cacheMap.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        return (cacheMap != null) ? cacheMap.getStatus(fromUri) : CacheState.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFileName(fromUri) : "";
    }

    @Override
    public final String createPath(final String fromURI) {
        return (cacheMap != null) ? cacheMap.createPath(fromURI) : "";
    }

    /**
     * Starts AudioCacheLoader for the named file. The map is not touched here; it is replaced only
     * when AudioCacheLoaderReceiver gets a LOADED broadcast for this same name. The method skips
     * an empty name, a cleared map, and a load of the same name already in progress.
     */
    final void loadCache(String fileName) {

        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cacheMap == null) {
            return;
        }

        if (fileName.equals(loadingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME", fileName);

        loading = true;
        loadingFile = fileName;
        startService(intent);

        // A pending name that is now being loaded is cleared here, so that a later save result
        // does not load it a second time.
        if (fileName.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Switches to another cache file. With nothing loaded yet, it loads the file at once. With a
     * different file loaded, the current file is saved first and the new name waits in
     * pendingFile, and queueing the already-loaded file drops any pending switch. Example: with
     * a.dat loaded, queueFile("b.dat") saves a.dat, and the SAVED broadcast for a.dat then calls
     * loadCache("b.dat"). An empty name does nothing, and the name is expected to be non-null.
     */
    public final void queueFile(final String fileName) {

        if (fileName.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {

                if (!fileName.equals(loadedFileName)) {
                    // Save the current cache first; the new one is loaded once saving finishes
                    pendingFile = fileName;
                    saveCache(loadedFileName);
                } else {
                    pendingFile = "";
                }
            } else {
                loadCache(fileName);
            }
        }
    }

    /**
     * Only an entry in DOWNLOADING leads to a CANCEL request to FileDownloader; every other state
     * is left unchanged here. The CANCELLED status is set later, when FileDownloaderReceiver gets
     * the downloader's broadcast.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap != null) {

            if (fromUri == null || fromUri.length() <= 0) {
                return;
            }

            CacheState state = cacheMap.getStatus(fromUri);

            if (state != CacheState.QUEUED) {
                if (state == CacheState.DOWNLOADING) {
                    // An explicit intent to FileDownloader with the CANCEL action, carrying the
                    // uri of the transfer.
                    Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false when the map is cleared, the uri is empty, storage is not writable, or the
     * entry is not cached, and true otherwise. An existing file is deleted through FileDeleteTask,
     * so true there means the delete was started and its outcome arrives later as DELETED or
     * ERROR. A file already gone from disk is marked unavailable and READY at once, with no
     * broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CachePolicy.isStorageWritable() && cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);

                    if (path != null && path.length() > 0) {
                        File file = new File(path);

                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                @Override
                                public final void onDeleteResult(boolean result) {
                                    // On success the entry stays in the map, marked not available
                                    // and set back to READY, and DELETED carries both the uri and
                                    // the old path.
                                    if (result) {
                                        cacheMap.setAvailable(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheState.READY);
                                        final Intent intent = new Intent();
                                        intent.setAction("com.solvivel.laguromantis.rockterkeren.AudioCache.broadcast.DELETED");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TO_PATH", path);

                                        sendBroadcast(intent);
                                    } else {
                                        final Intent intent = new Intent();
                                        intent.setAction("com.solvivel.laguromantis.rockterkeren.AudioCache.broadcast.ERROR");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.ERROR_MESSAGE",
                                                getString(R.string.unable_to_delete_file, path));
                                        intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FILE", fromUri);

                                        sendBroadcast(intent);
                                    }
                                }
                            });

                            // The path is the task's only argument, and onDeleteResult reports
                            // whether the delete worked.
                            task.execute(new String[]{path});

                            return true;
                        } else {
                            cacheMap.setAvailable(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheState.READY);
                            return true;
                        }
                    }

                    // Reached when the stored path is null or empty: the entry counts as cached,
                    // nothing is deleted, and the call still reports true.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shared by the load and save receivers to report, by file name, a cache file operation that
     * was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();

        intent.setAction("com.solvivel.laguromantis.rockterkeren.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder built around this instance, which gives them the public
        // download, delete and queue methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A missing map, or the shared EMPTY instance, is replaced with a new map, so later writes
        // go to a map that belongs to this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }

        // Each status change the map reports is broadcast as STATUS_CHANGE and then passed to the
        // outside listener, if one is set. The loader receiver installs the same listener on every
        // newly loaded map, because the map object is replaced.
        cacheMap.setListener(new CacheListener() {

            @Override
            public final void onStatusChanged(final String fromUri, final CacheState status) {
                broadcastStatus(fromUri, status);

                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters it and sets the field back to null. Receivers do not pile up across the
        // service's lifetime.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solvivel.laguromantis.rockterkeren.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.solvivel.laguromantis.rockterkeren.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solvivel.laguromantis.rockterkeren.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.solvivel.laguromantis.rockterkeren.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.solvivel.laguromantis.rockterkeren.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Writes the loaded cache back before the map is released. With no file loaded, the empty
        // name makes saveCache return at once. Because the saver receiver is already unregistered
        // at this point, the SAVED result of this save is not handled here.
        saveCache(loadedFileName);

        if (cacheMap != null) {
            // Detaching the listener means status changes from anyone still holding the map no
            // longer reach this service.
            cacheMap.setListener(null);
        }

        cacheMap = null;
    }

    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to the default cache
     * file name when no FILENAME extra is given. Returning START_NOT_STICKY tells the system not
     * to recreate the service after killing it unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START only makes sure the service is running, and SET_ITEM likewise leads to no work in
        // this method.
        if (action.equals("com.solvivel.laguromantis.rockterkeren.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.solvivel.laguromantis.rockterkeren.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                fileName = "com.solvivel.laguromantis.rockterkeren_cache.dat";
            }

            saveCache(fileName);
        } else if (action.equals("com.solvivel.laguromantis.rockterkeren.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                fileName = "com.solvivel.laguromantis.rockterkeren_cache.dat";
            }

            loadCache(fileName);
        } else if (action.equals("com.solvivel.laguromantis.rockterkeren.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.solvivel.laguromantis.rockterkeren.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI");

            // Both flags default to false when absent, and a missing uri makes download return
            // false without doing anything.
            download(uri,
                    intent.getBooleanExtra("com.solvivel.laguromantis.rockterkeren.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", false));
        } else if (action.equals("com.solvivel.laguromantis.rockterkeren.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI");

            // The boolean result is discarded, and callers learn the outcome through DELETED or
            // ERROR broadcasts.
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. Any uri that is
     * empty or not in the current map is ignored, so events for entries that a newly loaded cache
     * lacks are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.solvivel.laguromantis.rockterkeren.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cacheMap.contains(uri)) {
                    String path = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheState.DOWNLOADING);

                    Intent i = new Intent();
                    i.setAction("com.solvivel.laguromantis.rockterkeren.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", uri);
                    i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TO_PATH", path);
                    sendBroadcast(i);
                }
            }

            // This is a separate if rather than else-if, so it is tested after the DOWNLOADING
            // branch. Since the actions differ, at most one branch acts on a given broadcast.
            if ("com.solvivel.laguromantis.rockterkeren.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cacheMap.contains(uri)) {
                    final String path = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.TO_PATH");
                    cacheMap.setAvailable(uri, true);
                    cacheMap.setStatus(uri, CacheState.DOWNLOADED);
                    // The autoplay flag travels from the original download request through the
                    // downloader and back out to clients unchanged.
                    boolean autoplay = intent.getBooleanExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY",
                            false);

                    Intent i = new Intent();
                    i.setAction("com.solvivel.laguromantis.rockterkeren.AudioCache.broadcast.DOWNLOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", uri);
                    i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TO_PATH", path);
                    i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", autoplay);

                    sendBroadcast(i);
                }
            } else if ("com.solvivel.laguromantis.rockterkeren.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cacheMap.contains(uri)) {
                    cacheMap.setStatus(uri, CacheState.CANCELLED);
                }
            } else if ("com.solvivel.laguromantis.rockterkeren.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && cacheMap.contains(uri)) {
                    // The ERROR status is set whether or not a message came with the failure. Only
                    // the broadcast that follows depends on the message.
                    cacheMap.setStatus(uri, CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.solvivel.laguromantis.rockterkeren.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // As for a failed delete: the message and the track's uri.
                        i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.ERROR_MESSAGE", errorMessage);
                        i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FILE", uri);
                        sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Accepts only results whose file name equals loadingFile. Calling loadCache with another name
     * overwrites that field, so results from an earlier, superseded load are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvivel.laguromantis.rockterkeren.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFile)) {
                    loadedFileName = fileName;

                    // The whole map is replaced by the one carried in the broadcast, and the cast
                    // requires that extra to be an AudioCacheMap. The new object arrives without
                    // this service's listener, so it is installed again below.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.solvivel.laguromantis.rockterkeren.extra.AUDIO_CACHE");

                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    cacheMap.setListener(new CacheListener() {

                        @Override
                        public final void onStatusChanged(final String fromUri, final CacheState status) {
                            broadcastStatus(fromUri, status);

                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    Intent i = new Intent();
                    i.setAction("com.solvivel.laguromantis.rockterkeren.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME", fileName);

                    sendBroadcast(i);

                    // loadingFile is cleared last, so a later request for the same file can start
                    // a new load.
                    loading = false;
                    loadingFile = "";

                }
            } else if ("com.solvivel.laguromantis.rockterkeren.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.solvivel.laguromantis.rockterkeren.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Matches results against savingFile. After a successful, cancelled or failed save alike, any
     * pending switch from queueFile goes ahead by loading the queued file, so a failed save does
     * not block the switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvivel.laguromantis.rockterkeren.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    Intent i = new Intent();
                    i.setAction("com.solvivel.laguromantis.rockterkeren.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME", fileName);
                    sendBroadcast(i);

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadCache clears pendingFile only when it actually starts a load.
                        // Clearing it here as well covers the cases where loadCache returns early,
                        // such as after the map has been cleared.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.solvivel.laguromantis.rockterkeren.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.solvivel.laguromantis.rockterkeren.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
}

/*
 * Keeps an in-memory index of downloaded audio that maps each source URI to a CacheItem holding
 * its file path, stored playback position, state and whether the file is complete. Writers that
 * name a URI go through put, so the entry is created on first use. setProgress and setAvailable
 * change only entries that already exist, and readers fall back to the shared empty CacheItem.
 * Only setStatus, reached directly or through updateProgress, notifies the single listener.
 * writeToParcel writes a count and then five fields per entry, and CREATOR reads them back in that
 * same order.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: one CacheItem per source URI. It is parcelled to the loader and saver
 * services; the listener is not.
 */
public class AudioCacheMap implements CacheClient, Parcelable {

    /**
     * A single shared instance: anything written to it through the setters is seen by every holder
     * of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the exact URI string, so two spellings of one address are two separate entries.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    // Returns the entry for fromUri, adding a new one if there is none
    private CacheItem put(String fromUri) {
        CacheItem item = items.get(fromUri);

        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }

        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Callers never get null. Unknown URIs all read the one shared empty CacheItem, so writing
        // a field of the returned object would change what every unknown URI reports.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        // Built afresh on each call as a fixed path under the external storage root; the folder is
        // not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.solvivel.laguromantis.rockterkeren/files/audio_cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        // Unknown URIs are ignored, unlike updateProgress, which creates the entry.
        CacheItem item = items.get(fromUri);

        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void updateProgress(String fromUri, int increment, CacheItem.CacheState status) {
        // Adds to the stored value rather than replacing it: a stored 1000 with an increment of
        // 500 leaves 1500. setStatus then stores the state and notifies the listener.
        put(fromUri).progress += increment;
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        // Creates the entry if needed. The listener is told even when the state is unchanged.
        put(fromUri).state = status;

        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        put(fromUri).path = toPath;
    }

    @Override
    public void setAvailable(String fromUri, boolean complete) {
        // Only marks an entry that already exists, so setPath or setStatus must come first for a
        // new URI.
        CacheItem item = items.get(fromUri);

        if (item != null) {
            item.available = complete;
        }
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        // False for an unknown URI, because the shared empty entry starts with available false.
        return getItem(fromUri).available;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getFileName(String fromUri) {
        // Last segment of the stored path: a path ending in audio_cache/x.mp3 gives x.mp3.
        return new File(getPath(fromUri)).getName();
    }

    /**
     * A new file name under the cache folder, keeping the extension of the URI.
     */
    @Override
    public String createPath(String fromUri) {
        // For a URL ending in song.mp3 this gives mp3, and the name becomes a random UUID followed
        // by .mp3; with no extension the dot is left off.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        String name = UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
        // A new random name on every call. The path is not stored, so call setPath to record it.
        return new File(getCacheFolder(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order written here must match the reads in createFromParcel; the state goes by
        // its enum name.
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.progress);
            out.writeInt(item.available ? 1 : 0);
            out.writeString(item.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();

            // Counts down from the stored size, so a count of zero gives an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.put(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.available = in.readInt() != 0;
                // valueOf throws IllegalArgumentException if the stored name is not a constant of
                // CacheState.
                item.state = CacheItem.CacheState.valueOf(in.readString());
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

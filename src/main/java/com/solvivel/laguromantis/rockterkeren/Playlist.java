/*
 * Holds an ordered list of AudioItems with a current index, and walks that list under the repeat
 * and shuffle rules. It also builds such lists from resource arrays and asset folders, and saves
 * or restores them as JSON. PlaylistExpander fills a new Playlist from four parallel arrays,
 * expanding folder entries by listing assets. PlaylistFile writes two lines, a timestamp object
 * and then the playlist object, and reads them back in two steps: load for the header, then
 * readPlaylist for the body. Navigation goes through advance and previous, which share move, while
 * shuffle keeps a separate order of item indexes.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with the current index and the play modes. One instance is shared by
 * the activity, the AudioService and the playlist manager through their static holders.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user's prev/next; AUTOMATIC is the end of a track. */
    public enum Direction { MANUAL, AUTOMATIC }

    /** AUTOMATIC takes the asset folder from the first segment of the path ("AudioX"). */
    public enum FolderType { AUTOMATIC }

    /** The track type whose entry names an asset folder (under the playlist's folder); its files become tracks. */
    static final String FOLDER = "folder";

    /**
     * These are the defaults; PlaylistExpander copies its own modes over them when it builds a
     * playlist.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Folder entries are listed under folder, and the uris of their items stay relative to it; id
     * is what isSamePlaylist compares.
     */
    public String folder, id, title;
    public String description, imageUrl, genre, language, author, link, type, date, sortOrder;
    public boolean useCache;
    public int minLength, maxLength;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in shuffled play order; used only while shuffleMode is SHUFFLE. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track. setCurrentIndex does not check the range, so readers go through
     * isValidIndex or getItem, which give false or null for out-of-range values.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    /** Same logical list: the ids match. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Compares references only, unlike isSamePlaylist, which compares ids.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Same tracks in the same list order. */
    public boolean hasSameOrder(Playlist other) {
        // The sizes are checked first so the loop can index both lists safely; tracks are compared
        // with AudioItem.isSameTrack.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * Returns the first item that isSameTrack matches, or -1 when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. AUTOMATIC stays on the track under ONE_TRACK, and at
     * the end of the list wraps only under ALL_TRACKS, else the current index becomes -1 (stop).
     * MANUAL always moves and wraps.
     */
    public void advance(Direction direction) {
        // A ONE_TRACK repeat leaves the index unchanged only for automatic moves while a track is
        // selected; with no current track it falls through to a normal move.
        if (direction == Direction.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // Example with 3 tracks at index 2: AUTOMATIC under OFF gives position 3, past the end
        // with no wrap, so the index becomes -1; MANUAL wraps to 0.
        move(1, direction == Direction.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public void previous() {
        move(-1, true);
    }

    /** Under SHUFFLE, makes a new play order that starts at the current track. */
    public void shuffle() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return;
        }
        // The current track is left out and then put first, so a fresh shuffle keeps playing from
        // it and moves forward through the rest. When there is no valid current index, all tracks
        // are shuffled.
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    /**
     * Works on positions in play order. Under SHUFFLE a position indexes order and is mapped back
     * to an item index at the end; otherwise position and item index are the same.
     */
    private void move(int step, boolean wrap) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A play order of the wrong length is rebuilt before use, for example after switching to
        // SHUFFLE or after the items changed.
        if (shuffled && order.size() != n) {
            shuffle();
        }
        // A current index that is missing from order, such as -1, gives position -1, so a forward
        // step lands on position 0.
        int position = shuffled ? order.indexOf(currentIndex) : currentIndex;
        // Stepping back from no position starts past the end, so a step of -1 lands on the last
        // position, n-1.
        if (position < 0 && step < 0) {
            position = n;
        }
        position += step;
        if (position < 0 || position >= n) {
            if (!wrap) {
                currentIndex = -1;
                return;
            }
            // Adding n before taking the remainder keeps the result non-negative: with n 4,
            // position -1 becomes 3 and position 4 becomes 0.
            position = (position + n) % n;
        }
        currentIndex = shuffled ? order.get(position) : position;
    }

    /** Called before list comparisons; nothing needs preparing. */
    static void prepare() {
    }

    /** True if any track entry is a folder that the manager must expand. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // True only when some entry of the types array equals "folder" exactly, with matching
        // case.
        return Arrays.asList(context.getResources().getStringArray(typesArrayRes)).contains(FOLDER);
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays. The activity builds the
     * template (or a fixed list) with build(); the manager resolves folder entries with expand().
     */
    public static class PlaylistExpander {
        /** The app's assets, for listing folders on the manager's thread, which has no Context here. */
        private static AssetManager assets;

        public String path;
        public FolderType folderType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        public String title;
        public String description, imageUrl, genre, language, author, link, type, date, sortOrder;
        public boolean useCache;
        public int minLength, maxLength;

        private String[] files, titles, descriptions, types;
        /**
         * These are volatile because expand runs on a worker thread while other threads poll the
         * flags and call cancel. pending turns false when expanding starts, and running is true
         * only while it runs.
         */
        private volatile boolean pending = true, running, cancelled;
        private Playlist playlist;

        public PlaylistExpander(Context context) {
            // Sets the static AssetManager that addTracks lists folders with, so an expander built
            // this way must exist before any expansion that has folder entries.
            assets = context.getApplicationContext().getAssets();
        }

        /** The manager's expander; its playlist keeps the template's asset folder. */
        public PlaylistExpander(String id, String title) {
            // The id doubles as the path whose first segment becomes the playlist's folder.
            this.path = id;
            this.title = title;
            this.folderType = FolderType.AUTOMATIC;
        }

        /**
         * The four arrays are parallel, with entry i of each describing the same track, so the
         * other three must be at least as long as files.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            files = res.getStringArray(filesRes);
            titles = res.getStringArray(titlesRes);
            descriptions = res.getStringArray(descriptionsRes);
            types = res.getStringArray(typesRes);
            return this;
        }

        /** The template (id, modes, folder) and, after withResources, its fixed tracks. */
        public Playlist build() {
            // Without arrays the result is an empty playlist carrying only the template fields;
            // with them, the list is expanded on the calling thread.
            return files == null ? newPlaylist() : expand(files, titles, descriptions, types).getPlaylist();
        }

        /** Runs on the manager's worker thread; cancel() from another thread stops it between tracks. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            try {
                Playlist pl = newPlaylist();
                addTracks(pl, files, titles, descriptions, trackTypes);
                // A cancel that arrives during addTracks throws away the partly built list, so
                // getPlaylist returns null.
                playlist = cancelled ? null : pl;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // running is cleared even when listing assets throws, so threads polling it still
                // see the job end.
                running = false;
            }
            return this;
        }

        private Playlist newPlaylist() {
            Playlist pl = new Playlist();
            pl.id = path;
            pl.title = title;
            // Only the first path segment is kept, so "Music/rock" gives the folder "Music";
            // without a folder type the folder is null.
            pl.folder = folderType == FolderType.AUTOMATIC ? path.split("/")[0] : null;
            pl.shuffleMode = shuffleMode;
            pl.repeatMode = repeatMode;
            pl.description = description;
            pl.imageUrl = imageUrl;
            pl.genre = genre;
            pl.language = language;
            pl.author = author;
            pl.link = link;
            pl.type = type;
            pl.date = date;
            pl.sortOrder = sortOrder;
            pl.useCache = useCache;
            pl.minLength = minLength;
            pl.maxLength = maxLength;
            return pl;
        }

        private void addTracks(Playlist pl, String[] files, String[] titles, String[] descriptions, String[] types)
                throws IOException {
            // Cancellation is checked before each entry, so a folder that is already being listed
            // finishes first.
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (FOLDER.equals(types[i])) {
                    // Lists the folder under the playlist's folder, then sorts the names so track
                    // order does not depend on the order of the listing.
                    String[] names = assets.list(pl.folder + "/" + files[i]);
                    Arrays.sort(names);
                    for (String name : names) {
                        // Each file becomes an asset track whose uri is relative to the playlist
                        // folder and whose title is its name minus the last extension, so "02
                        // song.mp3" gives "02 song". Every file takes the folder entry's
                        // description, and the entry's title is not used.
                        pl.items.add(new AudioItem(AudioItem.Source.ASSET, files[i] + "/" + name,
                                name.replaceFirst("\\.[^.]*$", ""), descriptions[i]));
                    }
                } else {
                    // Other types must name an AudioItem.Source constant, matched in upper case
                    // with Locale.US, so "asset" gives ASSET.
                    pl.items.add(new AudioItem(AudioItem.Source.valueOf(types[i].toUpperCase(Locale.US)),
                            files[i], titles[i], descriptions[i]));
                }
            }
        }

        /** The expanded playlist; null if expanding was cancelled or failed. */
        public Playlist getPlaylist() {
            return playlist;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * The playlist saved as JSON in app storage: a header line with the save time, then a line
     * with the playlist.
     */
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCELLED }

        /**
         * Set from another thread to stop readPlaylist between items.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was saved, in epoch ms; set by load. */
        public long timestamp;

        private Playlist playlist;
        private String filename;
        private volatile boolean loading, saving, failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the header only. A missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            this.filename = filename;
            // failed is set before the file is opened, so a missing file or a bad header leaves it
            // true.
            failed = true;
            BufferedReader in = open(context);
            loading = true;
            try {
                // Only the header line is parsed here; the stream is closed right after, and
                // readPlaylist reopens the file.
                timestamp = readJson(in).getLong("timestamp");
                failed = false;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                in.close();
                loading = false;
            }
        }

        /** Reads the playlist of the file that load opened; null if cancelled meanwhile. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Relies on load having set filename first.
            failed = true;
            BufferedReader in = open(context);
            loading = true;
            try {
                // Skips the header line that load already read.
                in.readLine();
                JSONObject json = readJson(in);
                Playlist pl = new Playlist();
                // Absent keys come back as null, but items and currentIndex are required: a
                // missing one raises a JSONException that is rethrown as IOException. Modes and
                // the other descriptive fields are not stored, so they keep their defaults.
                pl.id = json.optString("id", null);
                pl.title = json.optString("title", null);
                pl.folder = json.optString("folder", null);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel returns null and leaves failed true.
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject item = items.getJSONObject(i);
                    pl.items.add(new AudioItem(AudioItem.Source.valueOf(item.getString("source")), item.getString("uri"),
                            item.optString("title", null), item.optString("description", null)));
                }
                pl.currentIndex = json.getInt("currentIndex");
                failed = false;
                return pl;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                in.close();
                loading = false;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            failed = true;
            // MODE_PRIVATE replaces any earlier file of the same name in the app's own storage.
            Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            saving = true;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("source", item.source.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description));
                }
                json.put("items", items);
                // Header and body are written as two newline-ended lines, the layout that readJson
                // reads back one line at a time.
                out.write(new JSONObject().put("timestamp", System.currentTimeMillis()) + "\n" + json + "\n");
                failed = false;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                out.close();
                saving = false;
            }
        }

        private BufferedReader open(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        }

        /**
         * Each JSON object must fit on one line; a file that ends early is reported as
         * EOFException rather than as a JSON error.
         */
        private static JSONObject readJson(BufferedReader in) throws IOException, JSONException {
            String line = in.readLine();
            if (line == null) {
                throw new EOFException("playlist file ends early");
            }
            return new JSONObject(line);
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /** True when the last load, read or save did not complete. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}

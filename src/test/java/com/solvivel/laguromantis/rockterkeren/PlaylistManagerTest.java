/*
 * Runs one expand, save, load and cancel scenario against each screen's
 * Audio<screen>_PlaylistManager. This class is an IntentService found by name and driven only
 * through reflection. Each parameter pairs a screen number with the track URIs its expanded
 * playlist must hold. A job runs by calling onHandleIntent directly on the created service and is
 * judged by the broadcasts it sends: the action name after its last dot, plus the STATUS extra for
 * the last one. The steps share the manager's static current playlist, read and written through
 * its get and set methods, so their order matters.
 */
package com.solvivel.laguromantis.rockterkeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each screen's playlist manager, driven through its own intents as the screen drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix used to build the manager class name, its intent actions, its extra keys and
     * its preferences file name.
     */
    private static final String P = "com.solvivel.laguromantis.rockterkeren.";
    /**
     * Extra keys carry no screen number, so every manager reads the same key names.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * "{0}" labels each run with its screen number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Asset tracks stay relative to the playlist folder and streams stay absolute, in the
        // order of the screen's resource arrays.
        return Arrays.asList(new Object[][] {
                {"278056", "[first.wav, second.wav, http://localhost:8000/track.mp3, http://localhost:8000/stream, more/encore.wav]"},
                {"278132", "[first.wav, second.wav, http://localhost:8000/track.mp3, http://localhost:8000/stream, later/dusk.wav, later/midnight.wav]"},
                {"278146", "[first.wav, second.wav, http://localhost:8000/track.mp3, http://localhost:8000/stream, tides/ebb.wav, tides/flow.wav]"},
                {"278151", "[first.wav, more/alpha.wav, more/beta.wav, http://localhost:8000/track.mp3, http://localhost:8000/stream]"},
                {"278225", "[first.wav, second.wav, http://localhost:8000/track.mp3, http://localhost:8000/stream, clouds/cirrus.wav, clouds/cumulus.wav]"},
                {"278244", "[set/alpha.wav, set/beta.wav, http://localhost:8000/track.mp3, http://localhost:8000/stream]"}});
    }

    private final String screen;
    private final String expectedUris;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set at the start of the test; the helpers below read it, so none of them may run before
     * then.
     */
    private Class<?> manager;
    private IntentService service;

    public PlaylistManagerTest(String screen, String expectedUris) {
        this.screen = screen;
        this.expectedUris = expectedUris;
    }

    @Test
    public void expandSaveLoadAndCancel() throws Exception {
        manager = Class.forName(P + "Audio" + screen + "_PlaylistManager");
        // create() gives the instance whose onHandleIntent handle() invokes; onStartCommand is
        // called only to deliver CANCEL.
        service = (IntentService) Robolectric.buildIntentService(manager.asSubclass(IntentService.class)).create().get();
        String file = "Audio" + screen + "_playlist.json";

        // As the screen does: an empty template playlist, then EXPAND of its four track arrays.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        // This path becomes the playlist id, which is checked again after expanding and after
        // loading.
        template.path = "Audio" + screen + "/playlist_762964_591227_" + screen;
        template.folderType = Playlist.FolderType.AUTOMATIC;
        // EXPAND builds on the current playlist, so the template must be set first for its path
        // and folder type to carry over.
        call("setCurrentPlaylist", template.build());
        Intent expand = intent("EXPAND").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        // With SAVE_AFTER_EXPANDING true, PLAYLIST_SAVED must follow PLAYLIST_EXPANDED within the
        // same job.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", names(handle(expand)));
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertEquals(template.path, expanded.id);
        assertEquals(expectedUris, uris(expanded).toString());
        for (int i = 0; i < expanded.size(); i++) {
            if (expanded.getItem(i).isAsset()) {
                // open throws if the asset is missing, failing the run; the stream is closed at
                // once, as only its existence matters.
                app.getAssets().open(expanded.folder + "/" + expanded.getUri(i)).close();
            }
        }

        // A non-zero index before SAVE lets the later check show that LOAD restores it rather than
        // resetting to 0.
        expanded.setCurrentIndex(1);
        assertEquals("[PLAYLIST_SAVED]", names(handle(intent("SAVE").putExtra(EXTRA + "FILENAME", file))));
        assertEquals("[PLAYLIST_LOADED]", names(handle(intent("LOAD").putExtra(EXTRA + "FILENAME", file))));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        // LOAD must install a newly read playlist, not keep the object that was already current.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.id, loaded.id);
        assertEquals(uris(expanded), uris(loaded));
        assertEquals(titles(expanded), titles(loaded));
        assertEquals(1, loaded.getCurrentIndex());

        // An unknown file name fails with status NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last(handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"))));
        // After 20 ms the saved playlist is older than the 1 ms MAX_AGE_MILLISECS limit, so the
        // same file is now refused as STALE.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", last(handle(intent("LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L))));

        // CANCEL arrives on the main thread while the LOAD job runs: right when it stores LOADING.
        SharedPreferences prefs = app.getSharedPreferences(P + "Audio" + screen + ".PlaylistManager", 0);
        // Fires on every write to the manager's preferences; when the written value is LOADING it
        // delivers CANCEL with start id 2 from inside the running job.
        SharedPreferences.OnSharedPreferenceChangeListener cancelOnLoading = (p, key) -> {
            if ("LOADING".equals(p.getString(key, null))) {
                service.onStartCommand(intent("CANCEL"), 0, 2);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(cancelOnLoading);
        // The interrupted LOAD must end with ERROR and status CANCELLED_LOADING.
        assertEquals("ERROR CANCELLED_LOADING", last(handle(intent("LOAD").putExtra(EXTRA + "FILENAME", file))));

        // An EXPAND after that cancel is reported once, as cancelled.
        List<Intent> sent = handle(expand);
        // A single broadcast: neither PLAYLIST_EXPANDED nor the save requested by
        // SAVE_AFTER_EXPANDING is sent.
        assertEquals("[ERROR]", names(sent));
        assertEquals("ERROR CANCELLED_EXPANDING", last(sent));
    }

    private Intent intent(String action) {
        // Explicit intent to the manager class; for screen 278056 and "SAVE" the action ends in
        // "Audio278056.PlaylistManager.action.SAVE".
        return new Intent(P + "Audio" + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    private int array(String kind) {
        // Looks up e.g. "Audio278056_track_files"; getIdentifier gives 0 when no such array
        // exists.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    private Object call(String name, Object... args) throws Exception {
        // Only two shapes are supported: set methods taking one Playlist and other methods taking
        // nothing. The null receiver means both must be static.
        Method method = name.startsWith("set") ? manager.getDeclaredMethod(name, Playlist.class) : manager.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** Runs one job as the worker thread would and returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) throws Exception {
        // Cleared first so the returned list holds only this job's broadcasts.
        shadowOf(app).clearBroadcastIntents();
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Copied, so clearing for the next job leaves this result as it was.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    private static String name(Intent intent) {
        // Keeps what follows the last dot, so "x.y.PLAYLIST_SAVED" gives "PLAYLIST_SAVED"; an
        // intent without an action throws here.
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    private static String names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            names.add(name(intent));
        }
        return names.toString();
    }

    private static String last(List<Intent> intents) {
        // An empty list throws here, so a job that sent nothing fails the check.
        Intent intent = intents.get(intents.size() - 1);
        // A missing STATUS extra shows as "null" after the name.
        return name(intent) + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }
}

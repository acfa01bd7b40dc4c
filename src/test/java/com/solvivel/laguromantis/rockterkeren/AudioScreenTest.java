/*
 * Runs the same UI tests against every audio screen named in screens(), each an activity class
 * found by name. setUp creates one AudioService and registers its binder, so the screen's
 * bindService gets that instance. run() then acts as the system for started services: it hands
 * each intent to AudioService.onStartCommand or to an IntentService's onHandleIntent on the
 * calling thread. AsyncTasks run inline, so a click followed by run() leaves the screen settled.
 * Helpers read the expected tracks from the screen's string arrays and assets, and read rows from
 * its RecyclerView laid out at a fixed size.
 */
package com.solvivel.laguromantis.rockterkeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each audio screen as the app joins it: the activity is started, its AudioService is bound as
 * the system binds it, and every service intent the screen starts is run as the system runs it.
 * A later screen joins by adding its name to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    private static final String P = "com.solvivel.laguromantis.rockterkeren.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<String> screens() {
        // Each name is both an activity class under P and the prefix of its resources, such as the
        // _track_files array.
        return Arrays.asList("Audio278056", "Audio278132", "Audio278146", "Audio278151", "Audio278225", "Audio278244");
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services are kept by class. AudioService is put in first and the rest are created on first
     * use, then kept, so their state carries over between intents.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<String> handled = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService audio;
    private HttpServer server;

    public AudioScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() {
        // Every data source reports a duration of 5000 ms and no preparation delay, so tracks
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // AsyncTasks run on the calling thread as soon as they are executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audio);
        // The binder is registered for the AudioService component, so the activity's bindService
        // connects to this very instance rather than to a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(P + "audio.action.START")));
        start();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void start() {
        try {
            // setup() takes the activity through create, start and resume and makes it visible; a
            // name with no class behind it fails the test as an AssertionError.
            controller = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class)).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.get();
        run();
    }

    /** Runs the started service intents as the system would, until none is left. */
    private void run() {
        Intent intent;
        // Idling first lets work the screen posted run, and that work may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Service service = services.get(type);
                // A class that is neither AudioService nor an IntentService stays null: its action
                // is still recorded, but no code runs for it.
                if (service == null && IntentService.class.isAssignableFrom(type)) {
                    service = Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get();
                    services.put(type, service);
                }
                handled.add(intent.getAction());
                if (service == audio) {
                    audio.onStartCommand(intent, 0, 1);
                } else if (service != null) {
                    // onHandleIntent is protected, so it is called by reflection, synchronously on
                    // the test thread instead of on the IntentService's worker thread.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Idling after each intent delivers what it posted or broadcast before the next intent
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String[] array(String suffix) {
        // For Audio278056 and "_track_files", this looks up the array resource
        // Audio278056_track_files in the app package.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + suffix, "array", app.getPackageName()));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private RecyclerView list() {
        RecyclerView list = view(R.id.recycler);
        // The list is measured and laid out at 480 by 4000 px on every call, so the RecyclerView
        // binds view holders for its rows; without a layout pass, findViewHolderForAdapterPosition
        // finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private View row(int position) {
        // A row outside the laid-out area has no holder, and this line then throws a
        // NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        view(id).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The screen's tracks: each entry's title, or for a folder entry the names of its asset files. */
    private List<String> expectedTitles() throws IOException {
        String[] files = array("_track_files");
        String[] titles = array("_track_titles");
        String[] types = array("_track_types");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if ("folder".equals(types[i])) {
                String[] names = app.getAssets().list(name + "/" + files[i]);
                Arrays.sort(names);
                for (String file : names) {
                    // The pattern strips the last dot and what follows it, so "b.intro.mp3"
                    // becomes "b.intro", and a name without a dot stays as it is.
                    expected.add(file.replaceFirst("\\.[^.]*$", ""));
                }
            } else {
                expected.add(titles[i]);
            }
        }
        return expected;
    }

    private List<String> shownTitles() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            shown.add(rowText(i, R.id.row_title));
        }
        return shown;
    }

    @Test
    public void listShowsTheTracksAndTappingOnePlaysIt() throws Exception {
        List<String> titles = expectedTitles();
        assertEquals(titles, shownTitles());
        row(0).performClick();
        run();
        assertEquals(titles.get(0), text(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
        // The 5000 ms duration from the media info provider becomes the seek bar's range.
        assertEquals(5000, seekBar.getMax());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(row(0).isActivated());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Next from the paused first track moves to the second and plays it, so the screen needs
        // at least two tracks.
        click(R.id.next);
        assertEquals(titles.get(1), text(R.id.track_title));
        assertTrue(audio.isPlaying());
        click(R.id.prev);
        assertEquals(titles.get(0), text(R.id.track_title));
        // Stop is a menu item; after it the title is cleared and the play button is shown again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    /** The current time's visibility after each of two blink intervals. */
    private List<Integer> blinks() {
        List<Integer> shown = new ArrayList<>();
        // Each step advances the main looper clock by 500 ms, one blink interval, and records the
        // visibility at that point.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(view(R.id.time_current).getVisibility());
        }
        return shown;
    }

    @Test
    public void aPausedTracksTimeBlinksOnlyWhileTheScreenIsStarted() {
        row(0).performClick();
        run();
        click(R.id.pause);
        // Two readings one interval apart differ while the screen is started, which shows the time
        // is toggling.
        assertNotEquals(blinks().get(0), blinks().get(1));
        // Stopped in its hidden half, the time is shown and stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Pausing and stopping must end the blinking and leave the time visible, as both readings
        // show.
        controller.pause().stop();
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), blinks());
        controller.restart();
        run();
        assertNotEquals(blinks().get(0), blinks().get(1));
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextMenu(int position, int titleRes) {
        // The long press opens an AlertDialog whose list items are the context menu's MenuItems;
        // the entry is found by comparing titles one by one.
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int i = 0;
        while (!app.getString(titleRes).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
            i++;
        }
        shadowOf(menu).clickOnItem(i);
        run();
    }

    private String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden view, so a test can assert with assertNull that a section is
        // not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void ok(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
    }

    /**
     * Closes the info dialog. Android prepares a managed dialog on every showDialog, Robolectric only
     * when it creates it, so the closed dialog is removed to be prepared again next time.
     */
    private void close(Dialog info) {
        ok(info);
        activity.removeDialog(shadowOf(activity).getLastShownDialogId());
    }

    @Test
    public void shuffleAndRepeatChangeTheirIndicatorsAndAreKept() {
        // Shuffle is read from the indicator's colour filter before and after the tap.
        ColorFilter shuffleOff = ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        ColorFilter shuffleOn = ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter();
        assertNotEquals(shuffleOff, shuffleOn);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // Destroying the screen and starting a new one keeps the same AudioService. The new screen
        // must therefore show the modes held there: the shuffle filter and the repeat-one
        // drawable.
        controller.pause().stop().destroy();
        start();
        assertEquals(shuffleOn, ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter());
        ImageButton repeat = view(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        row(0).performClick();
        run();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share item starts an ACTION_SEND whose text is listening_to, formatted with the
        // title of the first row, which is playing.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, rowText(0, R.id.row_title)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void infoShowsAnAssetTracksTitleAndDescription() {
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(rowText(0, R.id.row_title), text(info, R.id.title_text));
        assertEquals(rowText(0, R.id.row_description), text(info, R.id.description_text));
        // An asset track has no stream stats, so that section is gone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Android prepares the saved progress dialog of a recreated screen again, before its playlist is loaded. */
    @Test
    public void infoStillFetchingWhenTheScreenIsRecreatedShowsOnceThePlaylistIsLoaded() {
        // An executor that drops tasks keeps the info fetch from ever finishing, so its progress
        // dialog stays up and its id can be read.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, R.string.audio_context_menu_track_info);
        int fetch = shadowOf(activity).getLastShownDialogId();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        activity = controller.get();
        // Showing the remembered id plays the system's part of restoring the dialog; after run(),
        // the info dialog must carry the first row's title.
        activity.showDialog(fetch);
        run();
        assertEquals(rowText(0, R.id.row_title), text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void infoShowsALiveStreamsStatsAndABadStatsPageIsNotFetchedAgain() throws Exception {
        // asked counts requests to the server; the page lives in a one-element array so the
        // handler serves whatever the test puts there later.
        AtomicInteger asked = new AtomicInteger();
        String[] page = {"<html><body>5,1,9,100,4,128,Song, Part Two</body></html>"};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The first playlist item is turned into a live stream in place and pointed at the local
        // server.
        AudioItem live = audio.getPlaylist().getItem(0);
        live.source = AudioItem.Source.LIVE;
        live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // The assertions read the page as comma-separated fields: 5 and 4 as current listeners, 9
        // as peak, 100 as maximum, 128 as bitrate, and everything after the sixth comma, commas
        // included, as the song added below the title.
        assertEquals(live.title + "\n\nSong, Part Two", text(info, R.id.title_text));
        assertEquals(String.join("\n", app.getString(R.string.metadata_status_online),
                app.getString(R.string.metadata_current_listeners, 5, 4), app.getString(R.string.metadata_peak_listeners, 9),
                app.getString(R.string.metadata_max_listeners, 100), app.getString(R.string.metadata_bitrate, 128)),
                text(info, R.id.shoutcast_text));
        close(info);

        // This time the page has no stats and the URI is new: the info must show the bare title
        // and hide the stats section.
        page[0] = "<html><body>Not a stats page</body></html>";
        live.uri += "/other";
        for (int i = 0; i < 2; i++) {
            contextMenu(0, R.string.audio_context_menu_track_info);
            info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(live.title, text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            close(info);
        }
        // There are two requests in all, one per page, although the bad page's info was opened
        // twice, so a failed stats fetch for a URI is not repeated.
        assertEquals(2, asked.get());
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; the test uses it to deny
        // (MODE_ERRORED) or grant (MODE_ALLOWED) changing system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAsksForTheSettingThenSetsTheTrack() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        ok(ask);
        // Confirming the explanation opens the system's write-settings page for this package, and
        // no ringtone is set yet.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        run();
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The ringtone URI points at a media row whose title is the first track's title.
        try (Cursor row = app.getContentResolver().query(set, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(rowText(0, R.id.row_title), row.getString(0));
        }
    }

    @Test
    public void refreshExpandsAnExpandablePlaylistThroughTheManager() throws Exception {
        Toolbar bar = view(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        handled.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the expansion runs and collapses
        // once the EXPAND intent has been handled.
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertEquals(P + name + ".PlaylistManager.action.EXPAND", handled.get(0));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expectedTitles(), shownTitles());
    }

    @Test
    public void menuOpensEachOfTheAppsOtherScreens() {
        android.view.Menu menu = ((Toolbar) view(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // Each listed screen must have a menu entry titled by its <screen>_activity_title string,
        // except the current screen, which must have none.
        for (String screen : app.getResources().getStringArray(R.array.activity_000_classes)) {
            String title = app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName()));
            MenuItem entry = null;
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) {
                    entry = menu.getItem(i);
                }
            }
            if (screen.equals(name)) {
                assertNull(entry);
            } else {
                // Selecting the entry must start exactly that screen's activity class.
                assertTrue(activity.onOptionsItemSelected(entry));
                assertEquals(P + screen, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}

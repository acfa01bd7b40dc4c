package com.solvivel.laguromantis.rockterkeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each audio screen as the app joins it: the activity is started, its AudioService is bound as
 * the system binds it, and every service intent the screen starts is run as the system runs it.
 * A later screen joins by adding its class to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    private static final String P = "com.solvivel.laguromantis.rockterkeren.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio278056.class}, {Audio278132.class}, {Audio278225.class}, {Audio278244.class}});
    }

    private final Class<? extends Activity> screen;
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> others = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService audio;
    private HttpServer server;

    public AudioScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
        this.name = screen.getSimpleName();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audio);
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
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        run();
    }

    /** Runs the started service intents as the system would, until none is left. */
    private void run() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Service service = services.get(type);
                if (service == null && type.getSimpleName().endsWith("_PlaylistManager")) {
                    service = Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get();
                    services.put(type, service);
                }
                if (service == audio) {
                    audio.onStartCommand(intent, 0, 1);
                } else if (service != null) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    others.add(intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int id(String type, String suffix) {
        return app.getResources().getIdentifier(name + suffix, type, app.getPackageName());
    }

    private String[] array(String suffix) {
        return app.getResources().getStringArray(id("array", suffix));
    }

    /** The list's titles: the track_titles array, or the titles of the playlist the manager expanded. */
    private String[] titles() throws ReflectiveOperationException {
        if (!Playlist.isExpandable(app, id("array", "_track_types"), id("array", "_track_files"))) {
            return array("_track_titles");
        }
        Playlist expanded = (Playlist) Class.forName(P + name + "_PlaylistManager").getDeclaredMethod("getCurrentPlaylist").invoke(null);
        String[] titles = new String[expanded.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = expanded.getItem(i).title;
        }
        return titles;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private RecyclerView list() {
        RecyclerView list = view(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        view(id).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracksAndTappingOnePlaysIt() throws Exception {
        String[] titles = titles();
        RecyclerView list = list();
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        row(0).performClick();
        run();
        assertEquals(titles[0], text(R.id.track_title));
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(row(0).isActivated());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(audio.isPlaying());
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
        shadowOf(activity).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }
}

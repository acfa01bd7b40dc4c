/*
 * Tests AudioCacheService end to end against a local HTTP server that serves a small audio body,
 * an HTML page and a slow stream. Every broadcast the service sends is reduced to its action
 * suffix, plus "=status" when it carries one, and collected in heard. Tests send intents through
 * startService. await then hands the started-service queue to one controller per service class and
 * idles the main looper until the expected entry appears. The cache built in setUp is registered
 * in running first, so the intents reach the same object the tests query directly.
 */
package com.solvivel.laguromantis.rockterkeren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Drives AudioCacheService by the intents its callers send. The test acts as the system: every
 * service started through startService is created once and handed its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.solvivel.laguromantis.rockterkeren.";
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * Controllers are kept by service class name; await reuses an entry, so each service is
     * created only once across intents.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private HttpServer server;
    private AudioCacheService cache;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted, so code that checks the storage state finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than a single thread, so the slow handler cannot hold back other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, AUDIO.length);
            x.getResponseBody().write(AUDIO);
            x.close();
        });
        server.createContext("/page.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes the server send the body chunked, with no Content-Length; the
            // service is expected to refuse this answer for its HTML content type.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("<html></html>".getBytes());
            x.close();
        });
        server.createContext("/slow.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, 0);
            // One hundred writes 50 ms apart keep the transfer going for about 5 s, long enough to
            // cancel it part-way; the write that fails after the client disconnects ends the loop.
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(AUDIO);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "extra.STATUS");
                // 21 is the length of "AudioCache.broadcast.", so the STATUS_CHANGE action with
                // status CANCELLED is stored as "STATUS_CHANGE=CANCELLED".
                heard.add(intent.getAction().substring(P.length() + 21) + (status != null ? "=" + status : ""));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        cache = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    /** Hands out started services and runs the main looper until ACS broadcasts what. */
    private void await(String what) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!heard.contains(what)) {
            assertTrue("no " + what + " in " + heard, System.currentTimeMillis() < end);
            Intent i;
            // Drains every intent started since the last pass; a service class not seen before is
            // built and created on first sight.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                ServiceController<?> service = running.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    running.put(name, service);
                }
                // Each intent goes through startCommand, as the system would deliver it, with a
                // start id one higher than the last.
                service.withIntent(i).startCommand(0, ++startId);
            }
            // Idling the main looper delivers queued broadcasts to the receiver; the short sleep
            // gives work on other threads time to progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadStoresTheFileOnce() throws Exception {
        String uri = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        await("DOWNLOADED");
        // Both indexes must exist and DOWNLOADING must come first; a missing DOWNLOADING gives -1
        // and fails the first check.
        assertTrue(heard.indexOf("DOWNLOADING") >= 0 && heard.indexOf("DOWNLOADING") < heard.indexOf("DOWNLOADED"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));

        send("DOWNLOAD", "FROM_URI", uri);
        await("ALREADY_IN_CACHE");
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = url("/page.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        await("ERROR");
        // The refusal comes from the content type alone: the service never reports DOWNLOADING and
        // leaves no file at its path, while the index records ERROR.
        assertFalse(heard.contains("DOWNLOADING"));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // Waiting for DOWNLOADING makes sure the transfer is under way before cancelDownload is
        // called directly on the instance.
        await("DOWNLOADING");
        cache.cancelDownload(uri);
        await("STATUS_CHANGE=CANCELLED");
        assertFalse(heard.contains("DOWNLOADED"));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/song.mp3");
        // The file and its index entry are set up by hand, so deleting needs no network; DELETE
        // must remove both the file and the cached flag.
        File file = new File(app.getCacheDir(), "song.mp3");
        Files.write(file.toPath(), AUDIO);
        cache.setPath(uri, file.getPath());
        cache.setAvailable(uri, true);

        send("DELETE", "FROM_URI", uri);
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedIndexLoadsBack() throws Exception {
        String uri = url("/song.mp3");
        cache.setPath(uri, "/cache/song.mp3");
        cache.setAvailable(uri, true);
        cache.setStatus(uri, CacheItem.CacheState.PAUSED);
        cache.setProgress(uri, 4200);
        send("SAVE_CACHE", "FILENAME", "t_cache.dat");
        await("SAVED");
        assertTrue(new File(app.getFilesDir(), "t_cache.dat").exists());

        // Status and progress are changed after saving, so the checks below pass only if
        // LOAD_CACHE restores PAUSED and 4200 from the file.
        cache.setStatus(uri, CacheItem.CacheState.ERROR);
        cache.setProgress(uri, 0);
        send("LOAD_CACHE", "FILENAME", "t_cache.dat");
        await("LOADED");
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(uri));
        assertEquals(4200, cache.getItem(uri).progress);
        assertTrue(cache.isCached(uri));
        assertEquals("/cache/song.mp3", cache.getPath(uri));
    }
}

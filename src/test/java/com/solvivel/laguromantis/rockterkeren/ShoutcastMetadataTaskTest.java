/*
 * Runs ShoutcastMetadataTask against an in-process JDK HttpServer on a free loopback port and
 * records every listener call in order. Each run sets the status and body the /7.html handler
 * sends, waits for the background job, then idles the main looper so callbacks posted there arrive
 * before the assertions.
 */
package com.solvivel.laguromantis.rockterkeren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live-stream task against a local SHOUTcast-like server that serves only /7.html. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastMetadataTaskTest {
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads these while the test thread writes them.
     */
    private volatile int status;
    private volatile String body;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back when building the stream URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUri() {
        // A stream URI with a ";stream.mp3" suffix on the path, on the server's chosen port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
    }

    private void run(InfoLoadTask<String> task, String uri, int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        // get waits at most 10 seconds and throws if the task has not finished by then.
        task.execute(uri).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShoutcastMetadataTask.Listener recorder() {
        return new ShoutcastMetadataTask.Listener() {
            @Override
            public void onLoaded(TrackMetadata metadata) {
                // One line per call: "loaded null", or the metadata fields comma-separated with
                // the song title after "|".
                calls.add(metadata == null ? "loaded null" : "loaded " + metadata.currentListeners + ","
                        + metadata.status + "," + metadata.peakListeners + "," + metadata.maxListeners + ","
                        + metadata.uniqueListeners + "," + metadata.bitrate + "|" + metadata.getSongTitle());
            }

            @Override
            public void onError(String message, int code) {
                calls.add("error " + message + " " + code);
            }
        };
    }

    @Test
    public void anHttpErrorReportsTheQueriedUriThenNull() throws Exception {
        String uri = streamUri();
        run(new ShoutcastMetadataTask(recorder()), uri, 404, "not found");
        // A 404 gives onError with the stream URI the task was given and code -3, followed by
        // onLoaded(null), in that order.
        assertEquals(Arrays.asList("error " + uri + " -3", "loaded null"), calls);
    }
}

/*
 * Downloads one file per request on the IntentService worker thread, in arrival order. Each
 * request checks the content type against a reject list, streams the body into TO_PATH and ends
 * with one broadcast: ERROR, CANCELLED or DOWNLOADED, after a DOWNLOADING broadcast once the
 * stream opens. Every reply repeats FROM_URI and TO_PATH. A cancel is added to the shared set by
 * onStartCommand, checked between reads by the running download, and removed when the CANCEL
 * intent reaches the queue.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one download after the other. A CANCEL intent is taken as soon
 * as it arrives, in onStartCommand, so it reaches the download that is running; it then passes
 * through the queue like any other intent and is cleared there.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.solvivel.laguromantis.rockterkeren.FileDownloader.action.CANCEL";

    /**
     * Synchronized because onStartCommand adds entries while the worker thread reads and removes
     * them.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the intent is queued, so the download running now sees the cancel.
        if (CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI"));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI");

        if (CANCEL.equals(intent.getAction())) {
            // The download it was meant for has ended by now
            cancelled.remove(fromUri);
            return;
        }

        File file = new File(intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.TO_PATH"));
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.solvivel.laguromantis.rockterkeren.extra.UNACCEPTABLE_MIME_TYPES");
        boolean cancel = false;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.ACCEPT_HEADER"));

            try {
                // Reading the content type opens the connection and fetches the response headers.
                String type = connection.getContentType();

                // The type is compared without its parameters, e.g. "; charset=utf-8"
                if (type != null && unacceptable.contains(type.split(";")[0].trim())) {
                    sendBroadcast(reply("ERROR", intent).putExtra(
                            "com.solvivel.laguromantis.rockterkeren.extra.ERROR_MESSAGE", "Unacceptable content type: " + type));
                    return;
                }

                // Failures while opening the stream go to the catch below, and DOWNLOADING is sent
                // only once a body is readable.
                InputStream in = connection.getInputStream();
                sendBroadcast(reply("DOWNLOADING", intent));

                // Creates the file or replaces an existing one.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;

                    // The cancel set is checked before every read, so a cancel stops the copy
                    // within one 8192-byte buffer. A cancel arriving after the last read leaves
                    // cancel false and keeps the file.
                    while (!(cancel = cancelled.contains(fromUri)) && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                // Runs on every exit, including the early return for a rejected type.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Removes any partial file, whatever step failed.
            file.delete();
            sendBroadcast(reply("ERROR", intent).putExtra(
                    "com.solvivel.laguromantis.rockterkeren.extra.ERROR_MESSAGE", e.toString()));
            return;
        }

        if (cancel) {
            // The partial file is removed. The URI stays in the cancel set until its CANCEL intent
            // is handled.
            file.delete();
            sendBroadcast(reply("CANCELLED", intent));
        } else {
            // AUTOPLAY is passed through from the request, false when absent.
            sendBroadcast(reply("DOWNLOADED", intent).putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", false)));
        }
    }

    private Intent reply(String broadcast, Intent request) {
        Intent i = new Intent("com.solvivel.laguromantis.rockterkeren.FileDownloader.broadcast." + broadcast);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI",
                request.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI"));
        i.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TO_PATH",
                request.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.TO_PATH"));
        return i;
    }
}

/*
 * IntentService that handles intents one at a time on a worker thread. It reads the file named in
 * the FILENAME extra, rebuilds an AudioCacheMap from its Parcel bytes and broadcasts the result.
 * Every reply carries the same FILENAME extra, so receivers can match it to their request.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index from the app-private file named by FILENAME and broadcasts it with
 * LOADED, or broadcasts ERROR. A file that does not exist yet loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // The name given here labels the worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME");

        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME", fileName);

        try {
            // Starts as an empty map, which is what gets sent when the file does not exist.
            AudioCacheMap map = new AudioCacheMap();
            File file = getFileStreamPath(fileName);

            if (file.exists()) {
                // The buffer is sized from the file length cast to int. readFully either fills it
                // or throws EOFException, an IOException, if the stream ends early.
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(openFileInput(fileName));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }

                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound before createFromParcel reads from the start.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            }

            reply.setAction("com.solvivel.laguromantis.rockterkeren.AudioCacheLoader.broadcast.LOADED");
            // The extra is added only after the map is fully built, so a reply on the error path
            // has no AUDIO_CACHE extra.
            reply.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            // An unreadable or corrupt file
            reply.setAction("com.solvivel.laguromantis.rockterkeren.AudioCacheLoader.broadcast.ERROR");
        }

        // Sent on both paths, so each handled intent gets exactly one LOADED or ERROR broadcast.
        sendBroadcast(reply);
    }
}

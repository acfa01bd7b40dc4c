/*
 * Saves the cache index on the IntentService worker thread, one request at a time. It flattens the
 * parcelled AudioCacheMap into a Parcel, writes the marshalled bytes over the named file, and
 * replies with a broadcast that repeats the file name so receivers can tell which save finished.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE index to the app-private file named by FILENAME and broadcasts SAVED,
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.solvivel.laguromantis.rockterkeren.extra.AUDIO_CACHE");

        // Built before the write so that both the SAVED and the ERROR reply carry the file name.
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FILENAME", fileName);

        // Taken from the platform pool and handed back in the finally block on every path.
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                // Closed even when the write throws, before the catch below picks the ERROR
                // action.
                out.close();
            }

            reply.setAction("com.solvivel.laguromantis.rockterkeren.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            reply.setAction("com.solvivel.laguromantis.rockterkeren.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }

        sendBroadcast(reply);
    }
}

/*
 * Handles one ringtone request per intent on the IntentService worker thread. It opens the track's
 * bytes, registers a MediaStore audio row flagged for the requested sound type, copies the bytes,
 * makes that row the system default for the type and broadcasts the outcome. Extras and result
 * actions all share the P prefix. On Android 10 and later the row is inserted first and the bytes
 * are written through its content uri; before that, they go to a file in a public directory and
 * the row points at its path.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (an asset under
 * AUDIO_FOLDER, or a remote file) is added to the MediaStore in the public folder of that sound
 * type; then RINGTONE_SET or ERROR is broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String P = "com.solvivel.laguromantis.rockterkeren.SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + ".AUDIO_ITEM");
        String folder = intent.getStringExtra(P + ".AUDIO_FOLDER");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(P + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and becomes RINGTONE_SET only after a row is inserted and set
        // as default, so any exception or a null insert result broadcasts ERROR.
        String result = P + ".ERROR";
        // Asset paths are resolved under the folder extra when one is given, so folder "Music" and
        // uri "a.mp3" open "Music/a.mp3"; other tracks are read from their URL. The stream is
        // closed when the block ends.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            // The last path segment names the file, so the uri "Music/song.mp3" gives "song.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Alarm and notification each pick their own public directory; every other type,
            // including the default, uses Ringtones.
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the MediaStore places the file itself; the bytes go through its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the uri's extension, falling back to audio/mpeg when the
            // extension is unknown.
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Exactly one of the three sound flags is true for each of the three known types, and
            // the row is marked as not music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later the input stream has not been read yet at this
                    // point, so this is where its bytes are copied.
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = P + ".RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Limited to this app's package so that only its own receivers get the result.
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    /** Copies the track's bytes to the sound's file and closes that file. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads in 8 KB chunks until read returns -1; the input stream stays open for the
            // caller's try block to close.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}

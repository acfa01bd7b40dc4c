/*
 * Runs SetRingtoneService once per test through Robolectric and reads the outcome from the last
 * broadcast action, with the service prefix cut off. Success is then confirmed through the system
 * default ringtone and the MediaStore entry it points to.
 */
package com.solvivel.laguromantis.rockterkeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

/**
 * Sends SetRingtoneService the intent of a screen's "set as ringtone" menu; the host's own
 * MediaStore takes the sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of extra keys and broadcast actions; cutting P.length() characters assumes the
     * action starts with it.
     */
    private static final String P = "com.solvivel.laguromantis.rockterkeren.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private String setSound(String uri) {
        // The ASSET item's URI is relative to the Audio278056 folder passed beside it.
        AudioItem item = new AudioItem(AudioItem.Source.ASSET, uri, "First", null);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio278056")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the job on this thread, so its broadcasts are all recorded when it
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // If nothing was broadcast, get(-1) throws.
        return sent.get(sent.size() - 1).getAction().substring(P.length());
    }

    @Test
    public void setsTheDefaultRingtoneFromAnAssetTrack() throws Exception {
        assertEquals("RINGTONE_SET", setSound("first.wav"));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone points into MediaStore, so the sound was copied there rather than
        // referenced in the app's assets.
        assertEquals(MediaStore.AUTHORITY, uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            int size = 0;
            while (in.read() != -1) {
                size++;
            }
            // Counting byte by byte, the copy must be 1644 bytes long, the length of the first.wav
            // asset.
            assertEquals(1644, size);
        }
    }

    @Test
    public void aMissingTrackBroadcastsError() {
        assertEquals("ERROR", setSound("missing.wav"));
        // A failed copy must leave the system ringtone setting unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}

/*
 * Tests AudioService on its own. setUp creates it through a controller, binds it, and records
 * every broadcast it sends as the action suffix plus its state, now-playing text or error message.
 * Each test builds a playlist with the expander and hands it over with auto-play off. It then
 * sends play, pause and next intents through the controller and advances the main looper clock to
 * let playback run.
 */
package com.solvivel.laguromantis.rockterkeren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioService as the audio screens do: bind, hand over the playlist, send the play,
 * pause and next intents, and listen to the broadcasts. Every track lasts 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.solvivel.laguromantis.rockterkeren.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The first non-null of the three extras is kept, so a broadcast reads like
                // "STATE_CHANGED Preparing" or "ERROR Failed to open Track 0".
                String extra = intent.getStringExtra(P + "extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                }
                heard.add(intent.getAction().substring((P + "broadcast.").length()) + (extra != null ? " " + extra : ""));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // Tests talk to the service the binder refers to, as a bound screen would, while intents
        // still go through the controller.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
    }

    /** Three tracks of one source type; the service gets the list as the screens hand it over. */
    private Playlist playlist(String type, String... files) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        // Titles run "Track 0", "Track 1" and so on, the third array is all null, and every entry
        // gets the same type.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio278056/playlist_test", "Test");
        expander.folderType = Playlist.FolderType.AUTOMATIC;
        Playlist playlist = expander.expand(files, titles, new String[files.length], repeat(type, files.length)).getPlaylist();
        service.setPlaylist(playlist);
        service.startPosition = 0;
        // With auto-play off, nothing plays until a play intent arrives.
        service.setAutoPlay(false);
        return playlist;
    }

    private static String[] repeat(String value, int n) {
        String[] values = new String[n];
        Arrays.fill(values, value);
        return values;
    }

    private Playlist remoteTracks() {
        return playlist("remote", "http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3", "http://127.0.0.1:9/c.mp3");
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends the action alone; otherwise the track index and player type ride
        // along.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling after each command runs what the service posted and delivers its broadcasts
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    private void playFor(int ms) {
        // idleFor moves the main looper clock forward and runs everything due by then; this is how
        // playback time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aPausedTrackResumesWhereItWasAndNextWrapsByHand() {
        Playlist playlist = remoteTracks();
        play(1);
        playFor(1200);
        send(service.getPauseAction(), -1);
        playFor(1000);
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Paused at 1200 ms, the second play of the same track resumes there: the 1000 ms spent
        // paused are not counted, and the track does not restart at 0.
        assertEquals(1200, service.getPosition());

        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        // From index 1, two nexts go to 2 and then wrap to 0.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackPausedUntilPlay() {
        // Preparing now takes 1000 ms, so a pause can arrive while the track is still Preparing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        remoteTracks();
        play(0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        send(service.getPauseAction(), -1);
        // Once preparation ends, the track must stay Paused rather than start.
        playFor(1000);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // A new track, paused and played again before it is prepared, must end up Playing after
        // the delay.
        play(1);
        send(service.getPauseAction(), -1);
        play(1);
        playFor(1000);
        assertEquals("a play before it is prepared starts it as usual", AudioService.PlaybackState.Playing,
                service.getPlaybackState());
    }

    @Test
    public void aTrackThatCannotBeOpenedBroadcastsError() {
        playlist("asset", "missing.mp3");
        play(0);
        // A missing asset still announces the track and Preparing before falling back to Stopped
        // and reporting the error with the title.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track 0", "STATE_CHANGED Preparing",
                "STATE_CHANGED Stopped", "ERROR Failed to open Track 0"), heard);
    }
}

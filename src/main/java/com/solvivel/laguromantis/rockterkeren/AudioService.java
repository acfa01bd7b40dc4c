/*
 * Owns at most one MediaPlayer and the playback state, driven by start intents and by the player's
 * callbacks. A play request either resumes the track already loaded or goes through startTrack,
 * which releases the old player, announces the new track, opens its source and prepares it
 * asynchronously. onPrepared then seeks and starts or pauses, onCompletion advances the playlist
 * and starts again, and every open or player error goes through fail. Each state change passes
 * through setState, which copies the state into the shared Playlist and broadcasts it with the
 * last player type. Until setPlaylist is called, play, prev and next do nothing.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player. The audio screens bind to it, hand it their playlist and drive it with the intents
 * of get{Play,Pause,Stop,Prev,Next}Action(). It plays the playlist's current item with a
 * MediaPlayer and tells the screens what it does through broadcasts (category DEFAULT, sent
 * within the app): STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
 * ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String P = "com.solvivel.laguromantis.rockterkeren";
    private static final String ACTION_PLAY = P + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = P + ".audio.action.PAUSE";
    private static final String ACTION_STOP = P + ".audio.action.STOP";
    private static final String ACTION_PREV = P + ".audio.action.PREV";
    private static final String ACTION_NEXT = P + ".audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = P + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = P + ".extra.PLAYER_TYPE";

    /** Where the next track starts, in ms. */
    public int startPosition;

    private Playlist playlist;
    /**
     * Read only by setPlaylist, so it must be set before the playlist is handed over.
     */
    private boolean autoPlay;
    /** A pause pressed while the track was still preparing: it stays paused once prepared. */
    private boolean pauseWhenPrepared;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The item loaded into the player. It can differ from the playlist's current item after the
     * playlist moves, and it is set even when null.
     */
    private AudioItem currentItem;
    private String trackTitle;
    /**
     * Kept from the last intent that carried the extra and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Defaults to the stored value, so intents without the extra keep the previous type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // -1 stands for no index; play falls back to the current or first track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                // Pausing works only from Playing. From Preparing it is deferred, and from Paused
                // or Stopped the intent does nothing.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                } else if (state == PlaybackState.Preparing) {
                    pauseWhenPrepared = true;
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action) && playlist != null) {
                playlist.previous();
                // Always reloads, even when the playlist stays on the same track.
                startTrack();
            } else if (ACTION_NEXT.equals(action) && playlist != null) {
                playlist.advance(Playlist.Direction.MANUAL);
                startTrack();
            }
        }
        // The service is not restarted with a null intent after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player without a state broadcast.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays the track at index (the current one when it is not valid). The track that is already
     * loaded goes on where it is: a paused one resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example index -1 with a valid current index 3 plays 3; with no valid current
            // index it plays 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // The same uri counts as the same track. Clearing pauseWhenPrepared cancels a pending
        // pause, and a track that is Playing or Preparing is left as it is.
        if (player != null && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            pauseWhenPrepared = false;
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack();
    }

    /** Loads the playlist's current item into a new player; it starts once prepared. */
    private void startTrack() {
        // The old player is released first, so its callbacks cannot arrive for the new track.
        releasePlayer();
        pauseWhenPrepared = false;
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            // This is how the end of a list without repeat ends playback; the player stays null,
            // so hasTrack is false.
            setState(PlaybackState.Stopped);
            return;
        }
        trackTitle = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.track_has_no_title);
        // Sent before the player exists, so screens show the new track while it is still
        // preparing.
        send(new Intent(P + ".broadcast.TRACK_CHANGED"));
        send(new Intent(P + ".broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(P + ".extra.NOW_PLAYING_TEXT", trackTitle));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before the source is opened, so a failed open broadcasts Preparing and then Stopped.
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                String path = playlist.folder == null || playlist.folder.length() == 0
                        ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // An asset can be a region of a larger file, hence the offset and length. Closing
                // the descriptor after setDataSource is allowed because the player keeps its own
                // reference.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; the outcome arrives in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            // Runs before start or pause, so every track begins at startPosition.
            mp.seekTo(startPosition);
        }
        if (pauseWhenPrepared) {
            // The player stays prepared but idle; play on the same track later calls start.
            setState(PlaybackState.Paused);
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The end of a track: the playlist moves on as its repeat and shuffle modes say. At the end of
     * the list without repeat it has no current track, and the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist follow its repeat and shuffle modes; startTrack stops when
        // no current item remains.
        playlist.advance(Playlist.Direction.AUTOMATIC);
        startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        send(new Intent(P + ".broadcast.ERROR")
                .putExtra(P + ".extra.ERROR_MESSAGE", getString(R.string.failed_to_open_url, trackTitle)));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared so that hasTrack, isStreaming and getTrackTitle see no track.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the shared playlist so the list adapter can mark the current row.
            playlist.playbackState = newState;
        }
        send(new Intent(P + ".broadcast.STATE_CHANGED")
                .putExtra(P + ".extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public int getPosition() {
        // -1 while Preparing or Stopped, when the player has no usable position.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
            // The POSITION_CHANGED broadcast is sent only when a seek was made, with ms exactly as
            // requested.
            send(new Intent(P + ".broadcast.POSITION_CHANGED").putExtra(P + ".extra.SEEK_POSITION", ms));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network (a remote or live item), not from an asset. */
    public boolean isStreaming() {
        return player != null && currentItem.isStream();
    }

    public boolean hasTrack() {
        // Already true while Preparing.
        return player != null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The current track keeps playing; only autoPlay starts or resumes one.
        this.playlist = playlist;
        if (autoPlay) {
            play(-1);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The now-playing text. */
    public String getTrackTitle() {
        // After stop or fail the player is null, so the placeholder text shows, not the last
        // title.
        return hasTrack() ? trackTitle : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Does nothing without a playlist; the new mode takes effect at the next automatic
            // advance.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}

/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService, sending it commands as intents built from the service's own actions. The playlist
 * is built at once from resource arrays, or, when Playlist.isExpandable says so, it is loaded,
 * expanded and saved by Audio278146_PlaylistManager, which hands it over through a static holder
 * and announces it by broadcast. onStart binds the player and registers three receivers, and
 * onStop undoes both. Shuffle and repeat choices live in shared preferences and are copied onto
 * the local and service playlists. Context menu items carry the track index as item id and the
 * action as group id.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's context-menu and
 * track-click listener. setupList passes this activity to AudioListAdapter for those roles, so the
 * adapter's callbacks arrive in onCreateTrackContextMenu, onContextItemSelected and
 * onTrackClicked.
 */
public class Audio278146 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener, AudioListAdapter.TrackClickListener {

    /**
     * Id of the dialog that shows the fetched track details. showTrackInfo shows it after removing
     * the progress dialog, and onPrepareDialog fills it from the trackInfo fields each time it is
     * shown.
     */
    final static int DIALOG_TRACK_INFO = 2;

    /**
     * Id of the indeterminate progress dialog. Showing it is what starts a metadata fetch, because
     * onPrepareDialog launches the task for trackInfoItem whenever this id is shown.
     * PlaylistManagerReceiver removes and reshows it to restart a fetch that had to wait for the
     * playlist.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The three ringtone request codes serve both as pendingRequestType values and as runtime
     * permission request codes, so onRequestPermissionsResult can map each one back to its
     * RingtoneManager type.
     */
    private final static int REQUEST_CODE_RINGTONE = 1;

    private final static int REQUEST_CODE_NOTIFICATION = 2;

    private final static int REQUEST_CODE_ALARM = 3;

    /**
     * Kept apart from the values 1 to 3 so onActivityResult can recognise the return from the
     * system write-settings screen and then resume the pending ringtone request.
     */
    private final static int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one helper; isActivityEnabled asks it
     * whether the screen may open.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Assigned in onCreate from the layout. playTrackAt, onClick and the receivers read its
     * adapter without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Passed to MediaSource.getTitle for share text when no track description is available.
     */
    int mediaSourceId = -1;

    private boolean retainingConfig;

    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, it
     * survives recreation through the saved state, and onCreate uses it to load the saved playlist
     * with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state so a recreated screen shows the same title, and the service receiver
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Starting value only: applyThemeColors, called at the end of onCreate, overwrites both this
     * and activeColor before any indicator is drawn.
     */
    private int inactiveColor = -536870913;

    private int activeColor = -536870913;

    /**
     * Set only by onColorsResolved when it receives a color other than -1, and then used as the
     * background of the music controls.
     */
    private int controlsColor;

    /**
     * Looked up lazily; updatePlayPauseButtons finds them again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * onStop drops trackTitleView and seekBar, so the next setTrackTitle or updateSeekBar looks
     * them up again and, for the title, refills it from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    /**
     * True when the track list is built by the playlist manager service rather than straight from
     * the resource arrays. It decides whether onStop saves the list and onRestart reloads it, and
     * it is carried over recreation.
     */
    private boolean playlistExpandable;
    /**
     * These switches start true and gate which entries onCreateTrackContextMenu adds and which
     * actions onContextItemSelected performs; the ringtone entry also needs a telephony-capable
     * device.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu exists. onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is found, and startRefreshSpinner clears the flag when it
     * can act at once.
     */
    private boolean startProgressWhenReady;

    /**
     * The list shown by the adapter. It can be replaced by the service's own object in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so a reference to
     * an older instance may no longer be the one on screen.
     */
    private Playlist playlist;
    /**
     * One Toast is reused by showToast so a new message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * The last live URL whose stats page failed, set by the Shoutcast listener and kept across
     * recreation. isNewErrorHtml compares against it.
     */
    volatile String lastErrorHtml;
    private CacheClient cacheClient;
    private PlayerType preferredPlayerType = PlayerType.STREAM;

    /**
     * The item whose details are being fetched; non-null marks a fetch in progress or waiting. It
     * is saved as a parcelable so a recreated screen can restart the fetch, and it is cleared once
     * showTrackInfo runs or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     * A null task with a non-null trackInfoItem means the fetch is waiting for the playlist, which
     * PlaylistManagerReceiver checks.
     */
    InfoLoadTask trackInfoTask;
    /**
     * These strings are written by showTrackInfo, read by onPrepareDialog for DIALOG_TRACK_INFO
     * and saved in the instance state, so the details dialog can be rebuilt after recreation
     * without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    int trackInfoScrollY;
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it if null,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // When set, the first track is played once the service and the playlist are both ready.
    private boolean pendingAutoPlay;

    /**
     * Set by the player connection callback and cleared by onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;

    /**
     * Covers the gap between bindService and onServiceConnected so onStart does not bind twice;
     * onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;

    private int lastRotation = -1;

    /**
     * The ringtone request waiting for a permission step, with -1 meaning none.
     * requestStoragePermission and requestSettingsPermission set both, and the permission result,
     * a denied settings screen or a cancelled dialog reset them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Cancelled and dropped in onStop so a pass does not outlive the visible screen.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Phase of the blink: the blinker's runnable shows the time when it is true, hides it when
     * false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Taken from the binders in the connection callbacks. Neither is cleared on disconnect, and
     * onDestroy clears audioService.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Bound to the thread that constructs the activity, the main thread, so posting to it moves
     * dialog and view work from task callbacks onto that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The runnable given to Blinker toggles the current-time view. onServiceConnected and the
     * Paused state start it; the other playback states and onStop stop it and leave the time
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily by setTimeCurrent, so until then the runnable does
            // nothing.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Example: starting from false, the first run hides the time and sets true, and
                // the next run shows it and sets false.
                blinkOn = !blinkOn;
            }
        }
    });

    // Service connection objects
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs after bindService connects. It syncs the seek bar, resumes blinking for a paused
        // player and reconciles playlists so the service and this screen share one object when
        // they hold the same list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service; the cast fails for
            // any other binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar is disabled while audioService is null, so it is refreshed now that the
            // service is known.
            updateSeekBar();

            // A player paused while the screen was closed sends no new state broadcast to this
            // screen, so blinking is started here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Start blinking in case we paused playback while this activity was closed.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the media player has no playlist, give it ours; if it already holds the same playlist,
            // take over the player's playlist object so that highlighting and taps refer to it.
            if ((playlist != null) && (audioService != null)) {
                // An empty service playlist counts as none, so the service takes ours instead.
                final Playlist mediaPlaylist = audioService.getPlaylist();
                if ((mediaPlaylist == null) || (mediaPlaylist.size() == 0)) {
                    // We have a playlist and the player doesn't. Associate our playlist with the media player.
                    audioService.setPlaylist(playlist);
                    // A zero start position and autoplay off let the service hold the list without
                    // starting playback.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(mediaPlaylist)) {
                    playlist = mediaPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // The adapter gets the adopted object so its rows reflect the service's
                    // current index.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(mediaPlaylist);
                    }
                }

                // Consumed here or in setupList, whichever finds both the playlist and the service
                // first, and cleared so track 0 is started once.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The modes are redrawn after the reconcile so both indicators match the stored
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Its connect callback stores the cache service, marks it bound and queues the file
     * Audio278146_cache.dat; the disconnect callback clears the flag and cacheClient.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueFile("Audio278146_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Builds the share line for one track. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", and a stream item then gets a space and its uri appended. With
     * an empty title the uri alone is used, and with neither, or a null item, an empty string is
     * passed. Every path wraps the result in the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String result;

        if (item != null) {
            result = item.title;
            if ((result != null) && (result.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesised part lists only the non-empty fields, comma-separated in
                // artist, album, year order; with none of them the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = result + " (";

                    if (hasArtist) {
                        details += artist;

                        if (hasAlbum) {
                            details += ", " + album;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    result = details + ")";
                }

                // Only titled items reach this; an untitled stream already shows its uri through
                // the else branch.
                if (item.isStream()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * A color of -1 leaves the controls background from the layout. The text color goes to
     * applyThemeColors, where -1 means it is taken from the toolbar theme.
     */
    @Override
    protected final void onColorsResolved(int color, int textColor) {
        if (color != -1) {
            controlsColor = color;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * The track index is stored as each entry's item id and the action as its group, which
     * onContextItemSelected decodes. An index outside the playlist adds no entries; the info entry
     * needs an item, and the ringtone entry also needs telephony hardware.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio278146_activity_title);
    }

    @Override
    protected final boolean isActivityEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indices are ignored, so a row without a position does not start playback.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventPrefix();
            getString(R.string.Audio278146_activity_title);
        }
    }

    /**
     * Continues a ringtone request after the system write-settings screen returns: if the
     * permission is now granted the storage step runs with the stored type and index, otherwise
     * the pending request is discarded. The superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Play, pause and stop act only on a known service, so taps before the connection do
        // nothing; prev and next can still move the local selection.
        switch (view.getId()) {
            case R.id.play: {
                if (audioService == null) {
                    break;
                }

                Intent intent;
                // Play hands this screen's playlist over first, so the service plays this list
                // even if it held another.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // The action and class come from the running service, so the command reaches the
                // same service through startService.
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Start with the playlist's current track, or with the first one if there is no playlist.
                intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventPrefix();
                getString(R.string.Audio278146_activity_title);
                break;
            }

            case R.id.pause: {
                if (audioService == null) {
                    break;
                }

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            case R.id.stop: {
                if (audioService == null) {
                    break;
                }

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            case R.id.prev: {
                // When the service plays this list it moves the track itself; otherwise only the
                // local selection moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.Direction.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.indicator_shuffle: {
                // Any mode other than SEQUENTIAL counts as on, so the tap switches it back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Cycle from Off -> Single Track -> All Tracks.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index stored by onCreateTrackContextMenu; -1 marks an entry
        // that does not carry one. Groups above Menu.FIRST + 5 use the same index convention.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent;

        // Menu.FIRST to Menu.FIRST + 2 start a ringtone request. When settings may already be
        // written the storage permission step runs next; otherwise the write-settings dialog comes
        // first and onActivityResult resumes the request.
        switch (item.getGroupId()) {
            case Menu.FIRST: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_RINGTONE, index);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_RINGTONE, index);
                    }
                }
                break;
            }

            case Menu.FIRST + 1: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_NOTIFICATION, index);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
                    }
                }
                break;
            }

            case Menu.FIRST + 2: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_ALARM, index);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_ALARM, index);
                    }
                }
                break;
            }

            // Sharing sends the describeTrack text through a plain-text ACTION_SEND intent; an
            // empty text falls back to the media source title for mediaSourceId. A missing
            // playlist or item shows a toast and starts nothing.
            case Menu.FIRST + 3: {
                if (shareEnabled) {
                    intent = null;

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String text = describeTrack(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, MediaSource.getTitle(this, mediaSourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start the fetch for
            // trackInfoItem, so the item must be stored before showDialog is called.
            case Menu.FIRST + 5: {
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case Menu.FIRST + 10: {
                // Download, cache, and play this item.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only cacheable items that are not live are downloaded. With the cache
                        // service bound the call is direct and passes true as its third argument;
                        // otherwise a DOWNLOAD intent starts the service with the uri and an
                        // AUTOPLAY extra of true.
                        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.solvivel.laguromantis.rockterkeren.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventPrefix();
                            getString(R.string.Audio278146_activity_title);
                        }
                    }
                }
                break;
            }

            case Menu.FIRST + 11: {
                // Download and cache this item.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Same path as the group above, with false as the third download argument
                        // and as the AUTOPLAY extra.
                        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.solvivel.laguromantis.rockterkeren.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case Menu.FIRST + 12: {
                // Cancel downloading of this item.
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case Menu.FIRST + 13:
            case Menu.FIRST + 14: {
                // Play this item in the context of the current playlist.
                playTrackAt(index);
                getEventPrefix();
                getString(R.string.Audio278146_activity_title);
                break;
            }

            case Menu.FIRST + 15: {
                // Pause this item if it's the currently-playing track.
                if ((audioService != null) && (playlist != null)) {
                    // Pause acts only when the service plays this list and the index is its
                    // current track; startPosition and autoplay are reset before the command is
                    // sent. The stop group below uses the same test.
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index);
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case Menu.FIRST + 16: {
                // Stop this item if it's the currently-playing track.
                if ((audioService != null) && (playlist != null)) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index);
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case Menu.FIRST + 17: {
                // Reset the saved progress of this item; if it's the current track, seek to 0 first.
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(index);

                    // For the current track the player also seeks to 0, and the reset counts even
                    // without the cache service; for other tracks only the cache progress changes,
                    // so nothing happens unless the cache service is bound.
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                    }

                    // Rows are redrawn only when something was reset.
                    if (reset) {
                        // Immediately show no progress bar.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case Menu.FIRST + 18: {
                // Delete the cached file.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.solvivel.laguromantis.rockterkeren.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups return true even when their enabled switch is off and nothing was done.
        return true;
    }

    /**
     * Builds the controls and list, restores saved fields, then either builds the static playlist
     * or asks the manager to load one. If the manager is already busy no request is sent, and its
     * broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean restoredTrackInfo = false;

        setupActivity(R.string.Audio278146_activity_title);

        // Inflate the music controls.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // the stub's id.
            controls.setInflatedId(View.NO_ID);

            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; it is used without a null check here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            // Keys read here must match those written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            // If we were getting track info for an item, restart that process.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the last title before the service connects, so the controls do not show an
            // empty title meanwhile.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredTrackInfo = false;
        }

        // Auto-play is turned off for this screen, so onServiceConnected and setupList do not
        // start track 0 on their own.
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will supply the list, and the spinner is shown if it is expanding.
        if (!Audio278146_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable checks the track type and file arrays; the answer decides
            // whether the manager service builds the list or it is built right here. The day limit
            // below is 24 * 3600 * 1000 = 86,400,000 milliseconds.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio278146_track_types, R.array.Audio278146_track_files);
            if (playlistExpandable) {
                // An expandable playlist needs the Refresh menu item.
                needRefreshAction = true;

                // Load a saved playlist, accepting one up to a day old unless track info is being shown.
                loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0 : 24 * 3600 * 1000);
            } else {
                // The playlist is static; build it immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio278146/playlist_762964_591227_278146";
                // The static list is built from the file, title, description and type arrays with
                // the stored shuffle and repeat modes, and setupList then attaches it to the
                // adapter at once.
                expander = expander.withResources(this, R.array.Audio278146_track_files,
                        R.array.Audio278146_track_titles, R.array.Audio278146_track_descriptions,
                        R.array.Audio278146_track_types);
                expander.folderType = Playlist.FolderType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        } else {
            // On a fresh start while the manager is busy the flags are derived again; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio278146_track_types,
                        R.array.Audio278146_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio278146_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdManager.attach places ads into contentAdLayout.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied now with -1, and onColorsResolved applies them again with a
        // resolved text color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs on each show. The progress dialog is removed when a fetch ends or is cancelled, so the
     * next fetch starts from a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps onSaveInstanceState from recording an open
                        // dialog and onPrepareDialog from refilling it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running task, forgets the item and removes the dialog, so a
                // later request gets a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise; Refresh is
     * kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If we expanded a playlist, we need a Refresh action.
        if (needRefreshAction) {
            // Keeping the item lets startRefreshSpinner expand its action view; a spinner asked
            // for before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation then continues in the superclass's createOptionsMenu with the same
        // inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any fetch still running and drops the item and service references held by this
     * instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Returns true for items handled here; items not handled, or handled but left unclaimed like
     * the shuffle choices, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean intercept = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding so setupList can scroll the
                // refreshed list back to it.
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio278146_activity_title);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    // Without a playlist the repeat choice is left to the superclass.
                    intercept = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    intercept = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    intercept = false;
                }
                break;
            }

            case R.id.share: {
                Intent intent;
                String description = "";
                String title;

                // The service's title wins when it has a track; the placeholder no_track text is
                // skipped, and a stream adds its uri. Example: title "Song" on a stream gives the
                // listening_to text for "Song", a space, and the stream uri.
                if ((audioService != null) && audioService.hasTrack()) {
                    title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isStream()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's selected item is described instead.
                    description = describeTrack(playlist.getCurrentItem());
                }

                // With nothing to describe, the media source title for mediaSourceId fills the
                // message.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, MediaSource.getTitle(this, mediaSourceId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle choices are applied but still passed to the superclass, whose result
                // is returned.
                intercept = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                intercept = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            default:
                intercept = false;
                break;
        }

        return intercept || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and the playlist's state whenever the screen leaves the foreground,
     * then resets retainingConfig.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    /**
     * Runs on each show. For DIALOG_GETTING_TRACK_INFO it starts the fetch that matches the item:
     * a ShoutcastMetadataTask for live items, an AssetMetadataTask for bundled files and a
     * RemoteMetadataTask otherwise. For DIALOG_TRACK_INFO it fills the views from the trackInfo
     * fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    String url = infoItem.uri;

                    if (infoItem.source.isLive()) {
                        // A live url equal to lastErrorHtml is not fetched again; the details show
                        // straight away with empty metadata.
                        if (isNewErrorHtml(url)) {
                            trackInfoItem = infoItem;
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new Audio278146_ShoutcastListener(this, infoItem));
                            trackInfoTask = shoutcastTask;

                            shoutcastTask.execute(new String[] { url });
                        } else {
                            showTrackInfo(infoItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = infoItem;
                        InfoLoadTask.Listener listener = new InfoLoadTask.Listener() {
                            @Override
                            public void onInfoLoaded(TrackMetadata metadata) {
                                showTrackInfo(infoItem, metadata);
                            }
                        };
                        if (infoItem.isAsset()) {
                            if (playlist == null) {
                                // The asset folder comes with the playlist. A recreated screen
                                // prepares this dialog before its playlist has loaded, so the
                                // playlist receiver starts the fetch once it is here.
                                break;
                            }
                            // The task is stored before the file is opened so a failure below can
                            // clear it together with the item.
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                // The playlist folder prefixes the asset path. Example: folder
                                // "music" and url "a.mp3" open "music/a.mp3", while a null or
                                // empty folder opens "a.mp3".
                                String assetPath = url;
                                String folder = playlist.folder;
                                boolean useFolder = folder != null && !"".equals(folder);
                                if (useFolder) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[] { assetFd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(infoItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { url });
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch; removal is posted so it runs
                    // after the current show finishes.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO: {
                // Skips refilling when the flag was cleared or the view was never inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // Each section below is shown only when its string is non-empty, and then
                    // heading, divider and text become visible together; otherwise all three are
                    // hidden. The title alone falls back to track_has_no_title.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the text has just changed and the view has
                        // not been laid out again, so an immediate scrollTo could be limited by
                        // the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the on item.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem shuffleChoice = subMenu.findItem(id);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id;

                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatChoice = subMenu.findItem(id);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type chosen earlier, and the track index comes from
     * pendingTrackIndex because the result arrives later. An empty grant array, as after an
     * interrupted request, or a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every code, including those passed to the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to a stopped screen with a managed playlist, an already expanded list is
     * expanded again and a saved one is reloaded if no more than a day old; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus state = Audio278146_PlaylistManager.getStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                // Load the saved playlist, accepting one up to a day old.
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key here is read back in onCreate. trackInfoItem is stored only when set, so the
     * restore reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is saved and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // The bind intent uses the service's START action and player type 0. Binding with
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected completes the
        // setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track changes and errors are
        // delivered to AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvivel.laguromantis.rockterkeren.broadcast.STATE_CHANGED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.POSITION_CHANGED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.TRACK_CHANGED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results from SetRingtoneService arrive through this receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Load, save, expand and error results from the playlist manager are delivered to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection arrives the service is null, so this disables the seek bar until
        // onServiceConnected refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A managed list is saved on each stop unless the manager is busy saving or expanding;
        // onRestart reads the manager's status to reload it.
        if (playlistExpandable && !Audio278146_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache pass is cancelled; doInBackground checks isCancelled between tracks.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // The paused blinking starts again when the service connects after onStart. The time is
        // left visible, so it does not stay hidden if the track plays on meanwhile.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // A bind still waiting for its connection is released too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Receivers are unregistered so no broadcast reaches a stopped screen; onStart registers
        // fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes setTrackTitle and updateSeekBar look them up again, and
        // updateSeekBar then refills the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped screen does not start the spinner when
        // its menu is next built.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Second step of a ringtone request. The type and index are stored first because the
     * permission answer comes later. Without storage permission the user sees a rationale dialog
     * if they denied it before, or the system request otherwise, with the type as request code;
     * with permission the ringtone is set now and the pending request cleared.
     */
    private void requestStoragePermission(final int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // The user has denied this permission before, so explain why it is needed while requesting it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestType is used as the request
                                        // code, so onRequestPermissionsResult maps it back to a
                                        // ringtone type; declining clears the request.
                                        ActivityCompat.requestPermissions(Audio278146.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        } else {
            // Unknown types fall through without action, and the pending request is cleared either
            // way.
            switch (requestType) {
                case REQUEST_CODE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings. The positive button opens the system screen
     * for this package, whose result arrives in onActivityResult under
     * REQUEST_CODE_MANAGE_WRITE_SETTINGS; declining or cancelling clears the pending request.
     */
    private void requestSettingsPermission(final int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solvivel.laguromantis.rockterkeren"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Saves the first completely visible row and the playlist's playback state name and current
     * index into this activity's preferences; setupList reads listIndex to scroll back.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is completely visible, as with an empty list, and is stored as 0.
        if (firstVisibleItem == -1) {
            firstVisibleItem = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are stored before this method
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * True only when the service's playlist is the same list as the one shown; controls, the seek
     * bar and the state receiver use it to ignore a service busy with another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the stored PLAYLIST_MODE name, SEQUENTIAL if unset; valueOf throws
     * IllegalArgumentException for an unknown name. The playlist, the service, then SEQUENTIAL are
     * used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Same scheme for REPEAT_MODE, with OFF as the default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * SEQUENTIAL and unknown modes draw the plain shuffle icon in the inactive color; SHUFFLE
     * keeps the current drawable and tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a mode to the local list and the service's list, reshuffling where needed, then
     * redraws the indicator, stores the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String description) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list gets the same mode even when it holds another playlist.
        Playlist serviceList = audioService == null ? null : audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder says it differs from the
                // local one. A list shared with the service, as after onServiceConnected adopted
                // it, is therefore not shuffled a second time. With no local list, the service's
                // list is always shuffled.
                boolean shuffleNeeded = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (shuffleNeeded) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        // The stored name is what getShuffleMode, and through it the playlist builders, read back
        // later.
        SharedPreferences prefs = getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and the others the plain repeat icon; the active tint
     * marks ONE_TRACK and ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than through its playlist,
     * and the local list only gets the field. The name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * True only with a bound cache service, a non-empty url and an existing file at the path the
     * service gives for it.
     */
    private boolean isCached(String url) {
        return (cacheService != null) && (url != null) && (url.length() > 0)
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * A null lastErrorHtml makes every non-null url new; a null url is never new.
     */
    private boolean isNewErrorHtml(String url) {
        return (url != null) && !url.equals(lastErrorHtml);
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use with empty text
     * and then reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to read Audio278146_playlist.json if it is younger than maxAgeMillis. It
     * answers with PLAYLIST_LOADED, handled by installing the list, or PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.action.LOAD", null,
                this, Audio278146_PlaylistManager.class);
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", "Audio278146_playlist.json");
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list reaches the manager through its static setCurrentPlaylist before the service
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.action.SAVE", null,
                this, Audio278146_PlaylistManager.class);
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", "Audio278146_playlist.json");
        Audio278146_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a list built with the path, folder type, stored modes and owner name, plus
     * the resource array ids to fill it, and asks it to save after expanding. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio278146_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio278146/playlist_762964_591227_278146";
        expander.folderType = Playlist.FolderType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio278146_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio278146_track_files);
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio278146_track_titles);
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio278146_track_descriptions);
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio278146_track_types);

        intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", "Audio278146_playlist.json");
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();

        if (serviceList != null) {
            Playlist.prepare();

            // The remapping runs only when the service's list is not equal to the displayed
            // playlist; if it is not even the same playlist as the new one, the method returns and
            // the service keeps its list.
            if (!serviceList.isEqualTo(playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    // The service is running a different playlist.
                    return;
                }

                // The service's index is trusted only if the item there is the service's current
                // item; otherwise that item is searched in the new list, first as an item and then
                // by uri. Example: the service plays X while its list says index 3 holds Y, so X's
                // position in the new list is used.
                int index = serviceList.getCurrentIndex();

                if ((index == -1)
                        || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null) {
                        index = newPlaylist.indexOf(currentTrack);

                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index of -1 or out of range leaves the new list's own selection.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The new list also takes the service's current playback state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Runs whether or not the service had a list, so the service ends up holding the new
        // object.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Selects the index locally, then, if the adapter has an item there and the service exists,
     * hands the list to the service and sends a play command for that index. Without the service
     * only the selection changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(index);
        // A null item from the adapter returns early, after the selection has already been set.
        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the title view makes the next updateSeekBar refill the title from the service.
        trackTitleView = null;

        // Without a connection the same play intent is used to bind, so onServiceConnected
        // finishes the setup; otherwise the seek bar is refreshed now.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * With no menu item yet, the request is remembered and onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Ends a fetch: the task and item are cleared at once, and the rest is posted to the main
     * thread, where the progress dialog is removed, the trackInfo fields are filled and the
     * details dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String EOL = System.getProperty("line.separator");

                    // Missing or empty metadata gives the item title with no stream status.
                    // Otherwise a non-empty song title is added after a blank line; example: title
                    // "Song" and song "Live" give "Song", two line separators, then "Live".
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String details = metadata.getSongTitle();

                        if (details.length() > 0) {
                            trackInfoTitle = item.title + EOL + EOL + details;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status selects the online text. Five lines follow:
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                (metadata.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + EOL
                                        + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + EOL
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + EOL
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + EOL
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // These fields are cleared, so the dialog hides their sections; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result opens at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in error toasts; other values
     * throw IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return name;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Finding the view here also gives the blinker its target.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String statusText) {
        // The text is kept in statusText even when the view cannot be found, so it can be restored
        // later.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; dismissing
     * without a button calls the cancel listener.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Pause is shown only while the service plays this screen's list; if it plays another list,
     * play is shown so a tap switches it to this one.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPlayButton = !isPlaying;

        if (isPlaying && !isPlayingCurrentPlaylist()) {
            showingPlayButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPlayButton) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * -1 takes the active color from the toolbar theme's text color; any other value is used
     * directly. The inactive color derives from the theme text color and the active color, or
     * equals the active one when no toolbar theme resolves. Controls and times get the active
     * color, and the two indicators the inactive one until their update methods recolor them.
     */
    private void applyThemeColors(int toolbarTextColor) {
        ImageView imageView;

        // -1 means the color is taken from the toolbar theme.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getTextColor(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarTextColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTextColor(this, toolbarTheme), activeColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Devices without a TelephonyManager count as phones; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if ((telephony != null) && (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Before Android M no runtime grant is needed to write settings, so the check passes there.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Final step of a ringtone request. It needs mounted external storage, a playlist, a valid
     * index and a non-live item; a ringtone, unlike a notification or alarm sound, also needs a
     * phone. SetRingtoneService receives the item, folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex)
                    : null;

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (audioItem.source.isLive()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its three listener arguments; later
        // lists are swapped into the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio278146));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved list position is restored, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Track 0 auto-plays only if the service is stopped, or paused on a different list, so a
        // paused track from this list is not replaced.
        if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrackAt(0);
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Refreshes the seek bar and times from the service. The bar is enabled only while the service
     * plays this list; its maximum is the duration, a position or duration of -1 shows 0:00, and a
     * playing track schedules progressUpdater one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // After playTrackAt or onStop drop the title view, the title is refilled here from
                // the service.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                int trackDuration = audioService.getDuration();
                if (trackDuration != -1) {
                    setTimeTotal(TimeFormat.format(trackDuration));
                } else {
                    setTimeTotal("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each refresh. User drags seek only when the service
            // plays this list, while the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setTimeCurrent(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The play and pause buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the position every 1000 ms while the service plays and stops rescheduling once it is
     * paused or stopped; updateSeekBar, also called for the Playing state, starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this list, so another list's progress never
     * moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.solvivel.laguromantis.rockterkeren.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.STATE");
                    intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // Preparing shows the pause button and a zeroed bar; Stopped zeroes the
                        // bar, shows play and clears the title; Playing refreshes the bar and
                        // resumes polling; Paused shows play and starts blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeCurrent("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);

                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // A title already showing the no_track text is kept, and any other is
                            // cleared.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }

                    // Rows are redrawn after each state change so the current row shows its new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.solvivel.laguromantis.rockterkeren.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                } else if ("com.solvivel.laguromantis.rockterkeren.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String track = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is dropped while the service is
                    // stopped and the title is not no_track, so a late update does not refill a
                    // stopped title.
                    if ((track == null) || (track.length() == 0)) {
                        track = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            track = "";
                        }
                    }

                    setTrackTitle(track);
                } else if ("com.solvivel.laguromantis.rockterkeren.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.solvivel.laguromantis.rockterkeren.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.ERROR_MESSAGE");

                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists announced by the manager. Loaded and expanded lists replace the shown
     * one, take the stored modes, are synced into the service and attached to the adapter; a
     * failed load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the list is replaced, so it compares the service with the
                // previous list; a service holding no list counts as the same.
                boolean isPlayingSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio278146_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();
                    // A track info fetch that waited for the playlist is restarted by showing the
                    // progress dialog again.
                    if (trackInfoItem != null && trackInfoTask == null) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back after the stored modes were applied to it.
                    savePlaylist();

                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            // Start blinking in case we paused playback while this activity was
                            // closed.
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list could be loaded, an expansion builds one from the resources.
                expandPlaylist();
            } else if ("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a loaded list, without saving, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean isPlayingSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio278146_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();
                    if (trackInfoItem != null && trackInfoTask == null) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do after a save.
            } else if ("com.solvivel.laguromantis.rockterkeren.Audio278146.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and player on a background thread: stale
     * availability flags are cleared, queued downloads resumed, the current track's status set,
     * and the rows redrawn if anything changed.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio278146 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Storage availability and whether queued downloads resume come from CachePolicy,
                // read once per pass.
                boolean storageAvailable = CachePolicy.isCacheAvailable();
                boolean downloadQueued = CachePolicy.shouldResumeQueued();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list an empty item is used, so no track matches as current.
                    AudioItem currentTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameTrack(currentTrack);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Unavailable unless storage is mounted and the cached file still exists.
                                if (cacheItem.available && !(storageAvailable && activity.isCached(url))) {
                                    activity.cacheService.setAvailable(url, false);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded again only when the policy allows,
                                // and only for cacheable non-live tracks.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!sameList || !isCurrent)) {
                                    // A PLAYING or STREAMING status on a track that is not current
                                    // is reset to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused, and no change when stopped.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the availability flags are checked.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;

                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).available
                                    && !(storageAvailable && activity.isCached(url))) {
                                activity.cacheService.setAvailable(url, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            // Rows are redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

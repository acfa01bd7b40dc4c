/*
 * Lists a playlist of audio tracks and drives a bound playback service from it. The service is
 * bound in onStart and released in onStop, and play, pause, seek, skip, shuffle and repeat
 * requests reach it as service intents. Expandable playlists are loaded, expanded and saved by a
 * separate playlist manager service, whose results arrive through PlaylistManagerReceiver; each
 * new list is then synced into the playback service and shown by the adapter. Playback state comes
 * back through AudioServiceReceiver broadcasts and a one-second progress loop that updates the
 * seek bar and time labels. Row context menus set a track as ringtone, notification or alarm sound
 * after a write-settings and storage permission chain, and also share text, manage cached
 * downloads or open a track-info dialog filled by background metadata tasks. Shuffle and repeat
 * modes are stored in shared preferences, and the getters read them from there.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as the adapter's listener for row clicks
 * and row context menus, so every user action on the screen ends up in a method of this class.
 */
public class Audio278225 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.TrackClickListener {

	private static boolean sEnabled = true;
	/**
	 * Shared by all instances; isActivityEnabled asks it whether this screen is enabled, passing
	 * the key "none".
	 */
	private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();

	// Context menu items use groups for their types
	private final static int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	/**
	 * onContextItemSelected picks the action by group id, while the item id carries the row
	 * position. The ringtone, notification and alarm ids are also used as permission request
	 * codes, so onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private final static int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
	private final static int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
	private final static int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private final static int CONTEXT_MENU_GROUP_ID_TRACK_INFO_MENU = 6;
	private final static int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private final static int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
	private final static int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_MENU_GROUP_ID_PLAY = 14;
	private final static int CONTEXT_MENU_GROUP_ID_PLAY_FROM_BEGINNING = 15;
	private final static int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private final static int CONTEXT_MENU_GROUP_ID_STOP = 17;
	private final static int CONTEXT_MENU_GROUP_ID_MARK_UNPLAYED = 18;
	private final static int CONTEXT_MENU_GROUP_ID_DELETE_DOWNLOAD = 19;

	// Keys for saving and restoring state.
	private final static String WAITING_FOR_TRACK_INFO = "GettingTrackInfo";
	private final static String LAST_BAD_HTML = "LastBad7Html";
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH = "NeedRefreshAction";
	private final static String STATUS_TEXT = "StatusText";
	/**
	 * Each key is written in onSaveInstanceState and read back in onCreate. A key changed in only
	 * one of the two places restores as false, 0 or null instead of the saved value.
	 */
	private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Set by onColorsResolved only when the resolved background is not -1, and painted onto the
	 * music controls bar.
	 */
	private int backgroundColor;
	/**
	 * Last text put in the title line by setTrackTitle. It is saved across recreation, and it is
	 * compared with the no-track string to decide whether a stop or a new now-playing text blanks
	 * the title.
	 */
	private String statusText;
	/**
	 * Taken from the binder on connect and cleared in onDestroy. Nearly every control checks it
	 * for null, so actions taken before the bind completes do nothing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection. While it is null, the download and delete actions start the cache
	 * service with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private Audio278225.SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated content of the track-info dialog (id 2). While that dialog shows,
	 * onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset applied to the description scroll view when the info dialog is prepared. It is
	 * reset to 0 whenever fresh track info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields of the track-info dialog, filled by setTrackInfo and saved across recreation. A
	 * null or empty field hides its heading, rule and text views.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set while the progress dialog (id 3) is up, and it
	 * is saved as a parcelable so a recreated screen can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, or null. A pending item with no task means the fetch still has to
	 * be started, which the playlist receiver checks.
	 */
	InfoLoadTask currentTrackInfoTask;
	/**
	 * Uri of the last live stream whose status fetch returned no metadata. isNewBadHtml uses it to
	 * skip fetching that same stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expanding by the playlist manager. In that case the list
	 * is loaded from and saved to a JSON file, and the refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the list and the service exist. It is consumed by
	 * onServiceConnected or by refreshList, and onCreate resets it to false.
	 */
	private boolean pendingStartPlayback;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Held only when needRefresh is true. While it is null, showRefreshProgress records the
	 * request in progressWhenReady instead of expanding the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Spinner request made before the menu existed. onCreateOptionsMenu applies it, and it is
	 * saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is set for expandable lists
	 * and saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the fields only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's list. It may differ from the list the service holds, which is why
	 * isCurrentPlaylistPlaying gates most service commands.
	 */
	private Playlist playlist;
	private CacheClient cacheClient;
	/**
	 * Looked up again by updateSeekBar and set to null in onStop. The progress loop stops
	 * rescheduling once it finds no seek bar.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The media source index, -1 for none; used for the fallback share title.
	 */
	int sourceIndex = -1;

	/**
	 * Menu group id and row position carried across the asynchronous permission steps. -1 means
	 * none, and every outcome of the chain resets both fields.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single toast is reused, so showToast replaces the text of the existing toast instead of
	 * building a new one for each message.
	 */
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyThemeColors at the end of onCreate and again from
	 * onColorsResolved. The primary color tints active controls; the secondary color tints the
	 * shuffle and repeat indicators when they are off.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBinding marks a bindService call that has not been answered yet. It keeps onStart
	 * from binding twice and lets onStop unbind even before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags decide both which context-menu entries are added and whether a selected entry
	 * acts.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, the share item shows as an always-visible action; otherwise it is removed from
	 * the menu.
	 */
	private boolean shareAsAction = true;
	/**
	 * Flipped on every blinker tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so runnables posted to it run on the activity's looper
	 * thread. The dialog switches after a metadata fetch run through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Connection for the playback service. The bind in onStart and the bind in playTrack both use
	 * it.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Runs on every bind. If the service holds a non-empty list the same as ours, the
			// service's copy replaces ours. If it holds nothing, it is given ours. A different
			// non-empty list is left playing, and this screen's controls then stay inactive
			// through isCurrentPlaylistPlaying.
			ServiceBinder binder = (ServiceBinder)service;
			// The binder only holds a reference to the service, so the service is fetched from it
			// on every connect.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			// A paused service makes the elapsed time blink, the same way a Paused broadcast does.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						// The service's copy of the same playlist is more up to date.
						playlist = audioPlaylist;
						// Reset so that the handover carries no start offset and leaves autoplay
						// off.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A start requested before the bind finished is carried out here, then cleared so
				// that refreshList does not start it a second time.
				if (pendingStartPlayback) {
					playTrack(0);
					pendingStartPlayback = false;
				}
			}

			// The indicators are redrawn from the stored modes once the service is reachable.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			// The cache is loaded from its data file as soon as the connection forms.
			audioCacheService.loadCache("Audio278225_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// cacheClient belongs to the connection and is dropped with it.
			cacheClient = null;
		}
	};

	/**
	 * Runs on every blinker tick. Because blinkVisible starts false, the first tick after creation
	 * hides the label; stopBlinking forces it back to visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Self-rescheduling loop. Each run reads the position and posts itself again one second later
	 * only while the service reports playing, so a pause ends the loop and updateSeekBar starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position to report, and the label then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The repost is tied to the seek bar, so setting the bar to null in onStop
					// also ends the loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the screen in this order: inflate the controls stub, wire the buttons, set up the
	 * recycler, restore saved fields, then get the playlist either from the manager service or
	 * straight from resources, and finally tint the controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActivity(R.string.Audio278225_activity_title);

		// With NO_ID as the inflated id, the inflated layout keeps its own root id, which
		// onColorsResolved looks up as music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it is not cached yet, and null-checked because the
		// layout may lack it.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells the recycler that changes to the adapter's content do not change the recycler's
		// own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoredTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(WAITING_FOR_TRACK_INFO);
			// A pending info fetch counts as restored track info even when the info dialog itself
			// was not showing. This sets the load age to 0 below.
			restoredTrackInfo = pendingItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);

			// The restored title is written back at once, so the title line shows it before the
			// service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			restoredTrackInfo = false;
		}

		// Cleared here on every creation; nothing in onCreate asks for an automatic start.
		pendingStartPlayback = false;
		// If the manager is still busy for an earlier instance, no new request is sent and its
		// broadcast will deliver the list. Only a fresh start then works out expandability again,
		// and the spinner shows while an expansion runs.
		if (!Audio278225_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio278225_track_types, R.array.Audio278225_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is one day. It is 0 when a track-info dialog is being
				// restored. The list arrives later through PlaylistManagerReceiver.
				requestPlaylistLoad(!showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable list is built at once from the four resource arrays. It gets
				// the stored shuffle and repeat modes and this class name as owner, and is shown
				// immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio278225/playlist_762964_591227_278225";
				Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio278225_track_files,
					R.array.Audio278225_track_titles, R.array.Audio278225_track_descriptions,
					R.array.Audio278225_track_types);
				builder.folderType = Playlist.FolderType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// A recreated screen keeps the playlistExpandable and needRefresh values restored from
			// the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio278225_track_types,
					R.array.Audio278225_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio278225_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take its colors from the toolbar theme rather than from a
		// given color.
		applyThemeColors(-1);
	}

	/**
	 * The stored preference decides the mode, and SEQUENTIAL is the default when nothing is
	 * stored. The menu, the indicators and every newly built list all read the mode through here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// The same preferences file holds REPEAT_MODE, which getRepeatMode and setRepeatMode use;
		// setShuffleMode writes PLAYLIST_MODE here.
		SharedPreferences prefs =
			getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Asks the playlist manager to load the saved JSON list, passing the file name and a maximum
	 * age in milliseconds. onCreate and onRestart pass one day. The answer comes back as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.action.LOAD",
			null, this, Audio278225_PlaylistManager.class);

		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME",
			"Audio278225_playlist.json");
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
	}

	/**
	 * Builds a template list with the current modes and owner but without resources, and parks it
	 * in the manager's static slot. It then asks the manager to fill that template from the four
	 * resource arrays and save the result. The spinner starts here and stops on PLAYLIST_EXPANDED
	 * or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio278225_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio278225/playlist_762964_591227_278225";
		expander.folderType = Playlist.FolderType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		// The template is placed before startService, so it is already in the slot when the
		// request is handled.
		Audio278225_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio278225_track_files);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio278225_track_titles);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio278225_track_descriptions);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio278225_track_types);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME",
			"Audio278225_playlist.json");
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Hands the current list to the manager through the same static slot and asks it to write the
	 * JSON file. It is called after each load and from onStop.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.action.SAVE",
			null, this, Audio278225_PlaylistManager.class);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME",
			"Audio278225_playlist.json");
		Audio278225_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new list. It then scrolls back
	 * to the row that savePlaybackPreferences stored under listIndex.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio278225));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// The activity's own preferences hold the scroll index, which is separate from the
			// shared mode preferences.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			// Track 0 starts only when the service is stopped, or paused on a different list; a
			// pause on this same list is left alone. The request is dropped in every case.
			if (pendingStartPlayback && playlist != null && audioService != null) {
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
				pendingStartPlayback = false;
			}
		}
	}

	// Gives the service the loaded playlist, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Leaves the service alone when isSamePlaylist finds it holds a different list. Otherwise
		// the service's current track is carried into newPlaylist. Its stored index is used when
		// that index still points at the service's current item. If not, the item is looked up in
		// newPlaylist, first as an item and then by uri. If neither lookup finds it, the new list
		// keeps its own index.
		if (audioService != null && newPlaylist != null) {
			// If the service holds no list yet, the index transfer is skipped and the new list is
			// simply handed over below.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds a list equal to this screen's current one, only the
				// playback state is copied and the list is handed over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: if the service list has index 4 and item 4 is the playing track, 4
					// is used. If item 4 is now something else, the track is searched for in
					// newPlaylist, say found at 7, and 7 is used.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one past the end, leaves the new list's own index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied into the new list before the list is
				// handed over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// This is reached when the service held no list, an equal list, or the same list, so
			// in those cases the service ends up holding newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Binds the playback service once, registers the three receivers if they are missing, and
	 * refreshes the seek bar. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only between onStart and onStop. Broadcasts sent while the
		// screen is stopped are missed, and state is read again from the service on the next bind.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.solvivel.laguromantis.rockterkeren.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio278225.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		// The manager's loaded, not-loaded, saved, expanded and error outcomes all arrive at this
		// one receiver.
		if (playlistReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio278225.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless a save is already under way, then tears down what onStart
	 * set up.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio278225_PlaylistManager.isSaving(this)) {
			savePlaylistState();
		}
		// Cancelling with interruption also ends the task's per-row loop, which checks isCancelled
		// on each item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The paused blinking starts again when the service connects after onStart. The time is
		// left visible, so it does not stay hidden if the track plays on meanwhile.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// A bind still waiting for its connection is released too.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// With the cached views set to null, the next updateSeekBar and setTrackTitle look them up
		// again, and the progress loop stops because it needs the seek bar.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Cancels any running metadata fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentTrackInfoTask != null) {
			currentTrackInfoTask.cancel(true);
			currentTrackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Stores the list scroll position, playback state and current track each time the screen
	 * leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPreferences();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable lists react here. A last manager status of EXPANDED expands the list again,
	 * SAVED reloads it with a one-day age, and any other status keeps the current list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio278225_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is prepared. Any
	 * shuffle mode other than SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Initialize the shuffle menu item based on our shuffle mode.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Example: a stored SHUFFLE selects shuffle_mode_on, and a stored SEQUENTIAL
				// selects shuffle_mode_off.
				int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subitem = submenu.findItem(menuId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subitem = submenu.findItem(menuId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the refresh item only when needRefresh is set. A spinner requested before the menu
	 * existed is shown here, now that the item is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is set to null when the item is removed, so later spinner requests wait
		// in progressWhenReady.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Returns true for handled items and passes the rest to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Refresh first saves the scroll position and playback state, then expands the list
			// again from resources.
			case R.id.refresh:
				savePlaybackPreferences();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio278225_activity_title);
				handled = true;
				break;
			// The repeat entries act only once a list exists.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String text = "";
				// Share text comes from the first available source: the service's now-playing
				// text, plus the track uri when the item allows sharing it; then the playlist's
				// current item; then the title for sourceIndex.
				if (audioService != null && audioService.hasTrack()) {
					// The no-track string counts as having no title, so it is never shared.
					String currentTrack = audioService.getTrackTitle();
					if (currentTrack != null && currentTrack.length() > 0 &&
						!currentTrack.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, currentTrack);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// Only items whose isStream holds add their uri. Example: a titled stream
					// gives the listening-to line, a space, then the stream uri.
					if (currentItem != null && currentItem.isStream()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				// When neither the service nor the list gives text, the title of sourceIndex is
				// used instead.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, MediaSource.getTitle(this, sourceIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and the list, redraws the indicator, then commits the mode
	 * to preferences so that getRepeatMode and newly built lists pick it up. A non-empty message
	 * is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs =
			getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a getRepeatMode call right after this sees the
				// new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference decides the mode, and OFF is the default when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs =
			getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * OFF draws the plain icon in the secondary color, ONE_TRACK the single-repeat icon in the
	 * primary color, and ALL_TRACKS the plain icon in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Turning shuffle on reorders this list. The service's list is shuffled separately only when
	 * its order differs from ours, so a list both sides share is not reordered twice. Turning
	 * shuffle off changes only the mode and does not restore any order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		// Example: if the service holds the same object as playlist, that object has just been
		// shuffled, hasSameOrder holds, and no second shuffle happens.
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs =
			getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon in the secondary color. SHUFFLE keeps whatever drawable
	 * is set and only switches to the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle on needs no icon swap, only the primary tint.
				case SHUFFLE:
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE counts as no
	 * phone. The result hides the ringtone entry and refuses ringtones on devices without
	 * telephony.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view as a spinner if the item exists. Otherwise it remembers the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until setCurrentTimeText has looked up the time view.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Selects the position in this list, hands the list to the service and sends a play intent
	 * that carries the index. If the service is not bound yet, the same intent is used to bind it,
	 * and onServiceConnected then refreshes the controls.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The adapter decides whether the position holds a playable item. With a null item nothing
		// is sent, although the list index has already moved.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			serviceIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TRACK_INDEX",
				position);
			startService(serviceIntent);
			// With the title view set to null, the next updateSeekBar writes the new track's
			// title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Enables the bar only when the service holds this list. It then sets the bar's maximum to the
	 * service's duration, shows the position and total time, restarts the progress loop while
	 * playing, and installs a listener that seeks on user drags. Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// Without a track the bar stays enabled at 0, and the time labels keep their
				// previous text.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Replaced on every call. A user drag seeks only while the list is current, but
				// the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only while playback runs on this screen's
	 * list, so a different list playing elsewhere leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the bound service holds our list, by isSamePlaylist. Most controls act on the
	 * service only in that case.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(
			audioService.getPlaylist()));
	}

	/**
	 * True only when the cache service is connected, the uri is non-empty, and a file exists at
	 * the cache path for that uri.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 &&
			new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * False for null and for the uri remembered after a failed status fetch; any other uri should
	 * be fetched.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * statusText is recorded even when the title view is missing, so the text survives recreation
	 * anyway.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Each entry's item id is the row position, which onContextItemSelected reads back. An invalid
	 * position produces an empty menu, and a missing item gets the generic header and no info
	 * entry.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO_MENU, position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the row position and the group id carries the action. Unknown groups go
	 * to the superclass; every known group reports handled even when one of its guards stops the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;

		int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
				// A sound entry first needs write-settings access and then storage permission.
				// checkStoragePermission sets the sound once both are held, and each asynchronous
				// step resumes from pendingPermissionRequest and pendingTrackIndex.
				case CONTEXT_MENU_GROUP_ID_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(CONTEXT_MENU_GROUP_ID_RINGTONE, index);
							break;
						}
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_RINGTONE, index);
					}
					break;
				case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, index);
							break;
						}
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, index);
					}
					break;
				case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, index);
							break;
						}
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, index);
					}
					break;
				case CONTEXT_MENU_GROUP_ID_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String text = buildNowPlayingText(track);

								if (text.length() == 0) {
									text = getString(R.string.listening_to,
										MediaSource.getTitle(this, sourceIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Showing the progress dialog (id 3) starts the fetch in onPrepareDialog, driven
				// by pendingItem.
				case CONTEXT_MENU_GROUP_ID_TRACK_INFO_MENU:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.source.isLive();
							pendingItem = track;
							showDialog(3);
						}
					}
					break;
				// Live sources and non-cacheable items are never downloaded. Without a connected
				// cache service the request goes out as an intent, here with autoplay set to true.
				case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent(
									"com.solvivel.laguromantis.rockterkeren.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI",
									audioItem.uri);
								intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY",
									true);
								startService(intent);
							}
							getEventName();
							getString(R.string.Audio278225_activity_title);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
								break;
							}
							Intent intent = new Intent(
								"com.solvivel.laguromantis.rockterkeren.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI",
								audioItem.uri);
							intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_PLAY:
					playTrack(index);
					getEventName();
					getString(R.string.Audio278225_activity_title);
					break;
				case CONTEXT_MENU_GROUP_ID_PLAY_FROM_BEGINNING:
					playTrack(index);
					getEventName();
					getString(R.string.Audio278225_activity_title);
					break;
				case CONTEXT_MENU_GROUP_ID_PAUSE:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(
								audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// Progress is reset in the cache for any row. The service also seeks to 0 when
				// this row is its current track on this list. Rows redraw only if something
				// changed.
				case CONTEXT_MENU_GROUP_ID_MARK_UNPLAYED:
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_DELETE_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								break;
							}
							Intent intent = new Intent(
								"com.solvivel.laguromantis.rockterkeren.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI",
								audioItem.uri);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Checks in order that external storage is mounted, that a list and a valid item exist, that
	 * the source is not live, and that ringtones have telephony. Only then is the set-ringtone
	 * service started with the item, the list folder and the type. Each failed check shows its own
	 * toast.
	 */
	private void setRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				}
				if (track != null) {
					if (track.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager types; the callers here pass only
	 * those.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private boolean canWriteSettings() {
		// Before API 23 the permission is granted at install time.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	/**
	 * Explains the need in a dialog, then opens the system write-settings screen for this package
	 * with request code 50, and onActivityResult resumes from the saved group and index. Cancel,
	 * dismiss and any other button clear the pair.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.solvivel.laguromantis.rockterkeren"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Stores the request first so that the asynchronous answer can find it. If permission is
	 * already granted, the sound is set at once and the pair is cleared. Otherwise a rationale
	 * dialog or a direct request follows, using the group id as the request code.
	 */
	private void checkStoragePermission(int permissionRequest, int trackIndex) {
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio278225.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										pendingPermissionRequest);
									break;
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequest);
			}
		} else {
			switch (permissionRequest) {
				case CONTEXT_MENU_GROUP_ID_RINGTONE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Back from the write-settings screen: if access is now granted, the storage check runs with
	 * the saved pair; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the menu group id, so it selects the sound type. A denial or an empty
	 * result sets nothing, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_ID_RINGTONE:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Saves the first fully visible row for refreshList to scroll back to, using 0 when no row is
	 * fully visible, as with an empty list. It also saves the list's playback state and current
	 * index.
	 */
	private void savePlaybackPreferences() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * All track-info fields are saved even when no dialog shows, so a pending fetch or an open
	 * dialog can be rebuilt.
	 */
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		if (pendingItem != null) {
			outBundle.putParcelable(WAITING_FOR_TRACK_INFO, pendingItem);
		}
		outBundle.putString(LAST_BAD_HTML, lastBadHtml);
		outBundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read live only while the dialog shows; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outBundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outBundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outBundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outBundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outBundle.putString(TRACK_INFO_YEAR, trackInfoYear);
		outBundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outBundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outBundle.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
		outBundle.putBoolean(NEED_REFRESH, needRefresh);
		outBundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outBundle.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Id 2 is the track-info dialog, built around trackInfoView. Id 3 is the indeterminate fetch
	 * progress. Cancelling id 3 stops the task, clears the pending item and removes the dialog, so
	 * it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							Audio278225.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio278225.this.showingTrackInfo = false;
						}
					}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio278225.this.currentTrackInfoTask != null) {
							Audio278225.this.currentTrackInfoTask.cancel(true);
							Audio278225.this.currentTrackInfoTask = null;
							Audio278225.this.pendingItem = null;
							Audio278225.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before each showing of a dialog. For id 2 it fills the fields; for id 3 it starts the
	 * right metadata task for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// The title always shows, with a fallback string when empty. Each other field
				// shows its heading, rule and text only when non-empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(
								getString(R.string.track_has_no_title));
						}
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The stored offset is applied in a post, so it runs after layout has
							// given the scroll view its content.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio278225.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// A live stream gets status metadata unless its uri failed last time, in which
				// case empty metadata is shown at once. Other tracks go to the asset task or the
				// remote task.
				final AudioItem trackInfoItem = this.pendingItem;
				if (trackInfoItem != null) {
					if (trackInfoItem.source.isLive()) {
						if (isNewBadHtml(trackInfoItem.uri)) {
							pendingItem = trackInfoItem;
							ShoutcastMetadataTask statusTask = new ShoutcastMetadataTask(new InfoLoadTask.Listener() {
								@Override
								public void onInfoLoaded(TrackMetadata metadata) {
									if (metadata == null) {
										// Remember the stream whose status page could not be read.
										Audio278225.this.lastBadHtml = trackInfoItem.uri;
										metadata = TrackMetadata.empty();
									}
									Audio278225.this.showTrackInfo(trackInfoItem, metadata);
								}
							});
							currentTrackInfoTask = statusTask;
							statusTask.execute(new String[] { trackInfoItem.uri });
						} else {
							showTrackInfo(trackInfoItem, TrackMetadata.empty());
						}
					} else {
						pendingItem = trackInfoItem;
						InfoLoadTask.Listener listener = new InfoLoadTask.Listener() {
							@Override
							public void onInfoLoaded(TrackMetadata metadata) {
								Audio278225.this.showTrackInfo(trackInfoItem, metadata);
							}
						};
						if (trackInfoItem.isAsset()) {
							if (playlist == null) {
								// The asset folder comes with the playlist. A recreated screen
								// prepares this dialog before its playlist has loaded, so the
								// playlist receiver starts the fetch once it is here.
								break;
							}
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							currentTrackInfoTask = assetTask;
							try {
								String trackPath = trackInfoItem.uri;
								String folder = playlist.folder;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
								// empty or null folder opens "a.mp3" itself.
								String assetPath = folder != null && !"".equals(folder) ?
									folder + "/" + trackPath : trackPath;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							} catch (IOException e) {
								// A failure to open the asset takes the same dialog switch as an
								// empty-metadata result.
								e.printStackTrace();
								currentTrackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											Audio278225.this.removeDialog(3);
											Audio278225.this.setTrackInfo(trackInfoItem, TrackMetadata.empty());
											Audio278225.this.trackInfoScrollY = 0;
											Audio278225.this.showingTrackInfo = true;
											Audio278225.this.showDialog(2);
										}
									});
								}
							}
						} else {
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
							currentTrackInfoTask = remoteTask;
							remoteTask.execute(new String[] { trackInfoItem.uri });
						}
					}
				} else if (handler != null) {
					// With nothing pending, the progress dialog is removed on a later turn of the
					// looper.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							Audio278225.this.removeDialog(3);
						}
					});
				}
				break;
		}
	}

	/**
	 * Fills the dialog fields. With metadata, the song title follows the item title after a blank
	 * line, and a status block lists online state, listener counts and bitrate; without metadata
	 * only the item title and an empty status remain. Artist, album and year are always blanked,
	 * so those rows stay hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineEnd = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status reads as online and zero as offline, followed by current and
			// unique listeners, peak, maximum and bitrate, each on its own line.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineEnd)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
				.append(lineEnd)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
				.append(lineEnd)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
				.append(lineEnd)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
				.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the task listeners. It clears the fetch state at once, then on the handler's
	 * thread swaps the progress dialog for a freshly filled info dialog with its scroll reset.
	 */
	void showTrackInfo(final AudioItem item,
		final TrackMetadata metadata) {
		currentTrackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio278225.this.removeDialog(3);
					Audio278225.this.setTrackInfo(item, metadata);
					Audio278225.this.trackInfoScrollY = 0;
					Audio278225.this.showingTrackInfo = true;
					Audio278225.this.showDialog(2);
					Audio278225.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the title, a bracket of the non-empty artist, album and year, and the uri for
	 * streams, all wrapped in the listening-to string. Example: title T with artist A and album B
	 * gives "T (A, B)". An item without a title falls back to its uri.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if ((item != null) && (item.title != null && item.title.length() > 0)) {
			nowPlayingText = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean isArtist = ((artist != null) && (artist.length() > 0));
			boolean isAlbum = ((album != null) && (album.length() > 0));
			boolean isYear = ((year != null) && (year.length() > 0));
			if ((isArtist) || (isAlbum) || (isYear)) {
				nowPlayingText += " (";
				if (isArtist) {
					nowPlayingText += artist;
					if (isAlbum) {
						nowPlayingText += ", ";
						nowPlayingText += album;
					}
					if (isYear) {
						nowPlayingText += ", ";
						nowPlayingText += year;
					}
				} else if (isAlbum) {
					nowPlayingText += album;
					if (isYear) {
						nowPlayingText += ", ";
						nowPlayingText += year;
					}
				} else if (isYear) {
					nowPlayingText += year;
				}

				nowPlayingText += ")";
			}

			if (item.isStream()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += item.uri;
			}
		} else {
			if (item != null) {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Play hands this list to the service and plays its current index, or 0 when there is no list.
	 * Pause and stop go straight to the service.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					serviceIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getString(R.string.Audio278225_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it holds this list; otherwise they
				// just move the selection here and redraw the rows.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.Direction.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClicked(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getString(R.string.Audio278225_activity_title);
		}
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio278225_activity_title);
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isActivityEnabled() {
		return sActivityHelper.isEnabled(this, "none");
	}

	/**
	 * A background of -1 means none was resolved and leaves the bar unchanged. The foreground
	 * color goes to applyThemeColors, where -1 again means the theme decides.
	 */
	@Override
	protected final void onColorsResolved(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout layout =
				(LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.backgroundColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	/**
	 * The primary color comes from the given color or from the toolbar theme's active text color.
	 * The secondary color starts as the primary and becomes the theme's inactive shade when the
	 * theme resolves. Transport buttons and time labels take the primary color; the indicators
	 * take the secondary.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getTextColor(this, theme));
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getTextColor(this, theme), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.solvivel.laguromantis.rockterkeren.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Loaded and expanded lists replace this screen's list, take the stored modes, are synced into
	 * the service and shown. A not-loaded result falls back to expansion, and an ERROR_EXPANDING
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistWasPlaying;
			if ("com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// Decided before the list is replaced: the service counts as playing our list if
				// it holds none, or holds the same list as the one about to be replaced.
				playlistWasPlaying = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio278225_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Use the current repeat and shuffle modes on the new list.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// An info request restored before the list arrived is started now by showing
					// the progress dialog again, whose preparation begins the fetch.
					if (pendingItem != null && currentTrackInfoTask == null) {
						removeDialog(3);
						showDialog(3);
					}
					savePlaylistState();

					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// No usable saved list exists, so the list is built again from resources.
				expandPlaylist();
			} else if ("com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				playlistWasPlaying = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio278225_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Use the current repeat and shuffle modes on the new list.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (pendingItem != null && currentTrackInfoTask == null) {
						removeDialog(3);
						showDialog(3);
					}

					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if (!"com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.solvivel.laguromantis.rockterkeren.Audio278225.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				String status = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus newStatus = PlaylistStatus.valueOf(status);
					switch (newStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service plays a different list. Otherwise it maps the
	 * state, position, now-playing text and error broadcasts onto the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.solvivel.laguromantis.rockterkeren.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.STATE");
					intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);
					// The state extra holds the name of a PlaybackState constant.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// A stop clears a real title but leaves the no-track text in place.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.solvivel.laguromantis.rockterkeren.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				} else if ("com.solvivel.laguromantis.rockterkeren.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText =
						intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. While the service is stopped, new
					// text is blanked unless the title already shows no-track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.solvivel.laguromantis.rockterkeren.broadcast.TRACK_CHANGED".equals(action)
					&& "com.solvivel.laguromantis.rockterkeren.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Background pass over the list that reconciles cache records with the disk and with the
	 * service. It marks missing files unavailable, resumes queued downloads when the policy
	 * allows, and sets the playing, streaming, paused or stopped state of each row. It returns
	 * whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio278225 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateUI;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean verifyFiles = CachePolicy.isCacheAvailable();
				boolean autoDownload = CachePolicy.shouldResumeQueued();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					updateUI = false;
					// The cancellation check on each item lets the cancel in onStop end the pass
					// early.
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A file marked as downloaded must still exist when verification is on.
								if (cacheItem.available && !(verifyFiles && activity.isCachedFileAvailable(uri))) {
									activity.audioCacheService.setAvailable(uri, false);
									updateUI = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateUI = true;
								}
							}
							// The current item's state follows the service after the reset above,
							// so it ends as streaming, playing or paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updateUI = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updateUI = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateUI = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file-existence check runs.
					int count = activity.playlist.size();
					updateUI = false;
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.contains(uri) &&
								activity.audioCacheService.getItem(uri).available &&
								!(verifyFiles && activity.isCachedFileAvailable(uri))) {
								activity.audioCacheService.setAvailable(uri, false);
								updateUI = true;
							}
						}
					}
				}
			} else {
				updateUI = false;
			}

			return new Boolean(updateUI);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows redraw only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean doUpdate = (Boolean)result;
			if (!isCancelled() && doUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

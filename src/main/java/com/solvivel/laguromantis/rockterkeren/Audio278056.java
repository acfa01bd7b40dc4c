/*
 * Shows a list of audio tracks with a play, pause and seek control bar, and hands the actual
 * playback to a bound AudioService. The playlist comes either straight from resource arrays or
 * from Audio278056_PlaylistManager, which loads, expands and saves it in the background and
 * reports back by broadcast to PlaylistManagerReceiver. onStart binds the audio service and
 * registers the receivers, and onStop undoes both, so service-driven UI updates only arrive while
 * the screen is started. The playlist field is shared with the service whenever both lists match
 * by isSamePlaylist, and shuffle and repeat modes are kept in shared preferences that every mode
 * change and every new playlist read back. A context menu per row sets ringtone, notification or
 * alarm sounds after settings and storage permission checks, shares, shows a metadata dialog and
 * drives the download cache.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.Manifest;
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
 * Serves as the click listener of every control button and is passed to AudioListAdapter in
 * refreshList as both its track-click and its context-menu listener, so row taps and long presses
 * come back to onTrackClicked and onCreateTrackContextMenu.
 */
public class Audio278056 extends AndromoActivity implements
		View.OnClickListener,
		AudioListAdapter.ContextMenuListener,
		AudioListAdapter.TrackClickListener {

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen consults the same helper; only isActivityEnabled
	 * uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * When true, the first point where both the playlist and the bound service are ready
	 * (onServiceConnected or refreshList) starts track 0 and then clears the flag; onCreate resets
	 * it to false.
	 */
	private boolean expandPending;
	/**
	 * Decided by Playlist.isExpandable from the track type and file arrays; when true the playlist
	 * is built by the playlist manager service rather than inline, and onStop and onRestart save
	 * or reload it. Kept across recreation in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes the entry when this
	 * is false.
	 */
	private boolean needRefresh;

	/**
	 * Can be replaced by the service's own instance in onServiceConnected or by the manager's
	 * current playlist in PlaylistManagerReceiver, so code must not hold on to an old reference
	 * across those callbacks.
	 */
	private Playlist playlist;

	/**
	 * serviceBound is set only by onServiceConnected; serviceBinding marks a bind that was
	 * requested and may not have connected yet. onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Null unless cacheConnection has connected; every cache action checks it and, where a
	 * fallback exists, sends an intent to AudioCacheService instead.
	 */
	private AudioCacheService cacheService;
	private CacheClient cacheClient;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The refresh menu item, or null before the menu is created or when needRefresh removed it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh progress that arrived before refreshItem existed;
	 * onCreateOptionsMenu honours it once the item is found, and hideRefreshItem clears it.
	 */
	private boolean startProgressWhenReady;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * blinkOn flips on every blinker tick, so the current time alternates between hidden and
	 * shown; the first tick after it is false hides the text. stopBlinking and onStop force it
	 * visible again.
	 */
	private boolean blinkOn = false;
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Last text given to setTrackTitle; saved in the instance state so a recreated screen shows
	 * the same title before the service reports anything.
	 */
	private String statusText;

	/**
	 * These flags gate the share action and the ringtone, notification, alarm and share entries of
	 * the row context menu; onContextItemSelected checks them again before acting.
	 */
	private boolean showShareAction = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int FETCH_DIALOG = 3;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
	 * saved across recreation, and it makes onCreate ask the manager for a playlist with age limit
	 * 0.
	 */
	boolean showingTrackInfo;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Vertical scroll offset of the description area, read from the live dialog in
	 * onSaveInstanceState and reapplied after layout in onPrepareDialog; showTrackInfo resets it
	 * to 0 for each newly fetched track.
	 */
	int infoScrollY;
	View infoView;
	/**
	 * metadataTask is the running fetch started from onPrepareDialog; pendingItem is the track
	 * whose info is being fetched. pendingItem survives recreation as a parcelable, and
	 * PlaylistManagerReceiver reopens the fetch dialog when it is set but no task is running.
	 */
	InfoLoadTask metadataTask;
	AudioItem pendingItem;
	/**
	 * Keys of the instance-state bundle written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * Saved in and restored from the instance state; isNewHtml treats a uri equal to this value as
	 * not new, and onPrepareDialog then shows empty metadata for a live item instead of starting a
	 * Shoutcast fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; fetch completion and failure paths post their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshes the seek bar and current time from the service, then reposts itself after 1000 ms
	 * only while the service reports playing, so the loop ends by itself on pause or stop. A
	 * position of -1 means the service has none and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Takes the service instance out of the reference held by the ServiceBinder the
			// service returns.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below, so it compares the service's list
			// with the list this activity had before binding.
			updateSeekBar();
			// onStop stops the blinker, so it is restarted here when the service is found paused
			// after a rebind.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// When the service already holds a non-empty list that matches ours by isSamePlaylist, the activity
			// adopts the service's instance, so both share one current index and playback state.
			// An empty or missing service list is replaced by ours with autoplay off, so binding
			// never starts playback by itself.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Only reached once the playlist exists, so a pending start from refreshList that
				// found no service yet is carried out here instead.
				if (expandPending) {
					playTrack(0);
					expandPending = false;
				}
			}
			// The icons are refreshed last, after playlist may have become the service's instance.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; audioService keeps its old reference and
			// serviceBinding stays as it was, so onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Same binder protocol as the audio connection; on connect the cache service is asked
			// to queue this screen's cache data file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.queueFile("Audio278056_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the client along with the bound flag so nothing calls into a disconnected
			// cache.
			cacheClient = null;
		}
	};

	/**
	 * Passed to MediaSource.getTitle to build the fallback share text when no track text is
	 * available.
	 */
	int sourceIndex = -1;
	/**
	 * Set when the framework asks to retain state across a configuration change and reset in
	 * onPause.
	 */
	private boolean retainingInstance;
	private int backgroundColor;
	/**
	 * Starting value of both control colors until applyColors resolves them from the theme or from
	 * onColorsResolved.
	 */
	private static final int DEFAULT_COLOR = 0xDFFFFFFF;
	private int activeColor = DEFAULT_COLOR;
	private int inactiveColor = DEFAULT_COLOR;
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Name of the playlist file handed to the manager for LOAD, EXPAND and SAVE requests.
	 */
	private static final String PLAYLIST_FILENAME = "Audio278056_playlist.json";

	/**
	 * 86400000 ms is 24 hours; onCreate and onRestart pass it as the maximum age of a saved
	 * playlist the manager may load.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

	/**
	 * Sent as the player type extra on the START and play intents.
	 */
	private static final int PLAYER_TYPE_LOCAL = 0;

	/**
	 * One Toast is kept and reused by showToast, so a new message replaces the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * The sound type and row that are waiting on a settings or storage permission result; -1 in
	 * either means nothing is pending. Every accept, refuse or cancel path resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Builds the share text for a track. With a title the result is title, then any non-empty
	 * artist, album and year in parentheses joined by commas, then the uri for streams; without a
	 * title it is the uri alone. Example: title Song, artist A, no album, year 1999 gives "Song
	 * (A, 1999)", and for a stream "Song (A, 1999) " plus the uri. The text is always wrapped in
	 * the listening_to string, even when it is empty or the item is null.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else { // hasYear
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
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; the result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxDataAgeMillis) {
		Intent loadIntent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.action.LOAD", null, this, Audio278056_PlaylistManager.class);
		loadIntent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDataAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Completion path of every metadata fetch. The task and pending item are cleared at once so
	 * onSaveInstanceState no longer records a fetch in progress; the dialog swap is posted to the
	 * handler so it runs on the UI thread after any pending work there.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(FETCH_DIALOG);
					setTrackInfo(item, metadata);
					// A new track's description always opens scrolled to the top; only a restored
					// dialog reuses a saved offset.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and, when real metadata is present (not null and not
	 * the value TrackMetadata.empty() returns, compared with !=), appends the stream's song title
	 * after a blank line and builds five Shoutcast lines: online status, current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are always emptied, so
	 * onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				infoTitle = item.title + newline + newline + metadata.getSongTitle();
			} else {
				infoTitle = item.title;
			}
			infoShoutcast = new StringBuilder()
					.append(metadata.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			infoTitle = item.title;
			infoShoutcast = "";
		}
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Negative indexes from the adapter are ignored; any other index starts that track through
	 * playTrack.
	 */
	@Override
	public final void onTrackClicked(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getString(R.string.Audio278056_activity_title);
		}
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio278056_activity_title);
	}

	@Override
	protected final boolean isActivityEnabled() {
		// Enablement is decided by the shared helper with the key "none".
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Each entry's item id is the row position and its group id picks the action, which is how
	 * onContextItemSelected finds both again. The info entry needs a real item; the ringtone entry
	 * also needs telephony, and every other entry depends only on its enable flag.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called on return from the system write-settings screen. If the permission is now granted the
	 * remembered request continues to the storage permission step; otherwise the pending request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setSoundWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar by view id. Play hands this playlist to the service and starts
	 * the current track, or index 0 without a playlist. Prev and next go to the service only when
	 * it holds this playlist; otherwise they just move the local current index and redraw the
	 * list. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Every playback button does nothing until the service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
					startService(playIntent);
					getEventName();
					getString(R.string.Audio278056_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.Direction.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes based on the value stored in
				// preferences, not on the playlist's field.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// the item id carries the list position of the track
		int position = item.getItemId();
		// -1 would be no row position, so such items go straight to the superclass.
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Sound entries go straight to the storage permission step when system settings
				// may be written, and otherwise first ask for that right; the request survives in
				// pendingType and pendingIndex until a result arrives. handled is set even when
				// the entry is disabled, so the superclass never sees these groups.
				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_RINGTONE, position);
						} else {
							requestWriteSettings(REQUEST_RINGTONE, position);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_NOTIFICATION, position);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION, position);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_ALARM, position);
						} else {
							requestWriteSettings(REQUEST_ALARM, position);
						}
					}
					handled = true;
					break;
				// Shares the row's now-playing text as plain text through an ACTION_SEND chooser;
				// a missing playlist or item only shows a toast and sends nothing.
				case MENU_GROUP_SHARE: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String text = getNowPlayingText(track);
								if (text.length() == 0) {
									String sourceTitle = MediaSource.getTitle(Audio278056.this, sourceIndex);
									text = getString(R.string.listening_to, sourceTitle);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(Audio278056.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio278056.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				handled = true;
				break;
				// Only records the track and opens the progress dialog; the fetch itself is
				// started in onPrepareDialog, which picks the strategy from the item's source and
				// type.
				case MENU_GROUP_INFO:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (track.source.isLive()) {
								pendingItem = track;
								showDialog(FETCH_DIALOG);
							} else {
								pendingItem = track;
								showDialog(FETCH_DIALOG);
							}
						}
					}
					handled = true;
					break;
				// Play and resume both restart the row through playTrack.
				case MENU_GROUP_PLAY:
				case MENU_GROUP_RESUME:
					playTrack(position);
					getEventName();
					getString(R.string.Audio278056_activity_title);
					handled = true;
					break;
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; autoplay and start position are reset first so the service does
				// not resume on its own.
				case MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					handled = true;
					break;
				// For the current track the service also seeks to 0 and the cache's stored
				// progress is reset; for any other row only the cache progress is reset, which
				// needs a bound cache service. The list is redrawn only when one of these
				// happened.
				case MENU_GROUP_RESET_PROGRESS: {
					if (audioService != null && playlist != null) {
						boolean redraw = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							redraw = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							redraw = true;
						}
						if (redraw) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				handled = true;
				break;
				// Only cacheable, non-live tracks can be downloaded. With a bound cache service
				// the call is direct; otherwise a DOWNLOAD intent with AUTOPLAY true starts the
				// service. The next case differs only in the autoplay value.
				case MENU_GROUP_INITIATE_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isCacheable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.solvivel.laguromantis.rockterkeren.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getString(R.string.Audio278056_activity_title);
						}
					}
					handled = true;
					break;
				case MENU_GROUP_INITIATE_DOWNLOAD:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isCacheable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.solvivel.laguromantis.rockterkeren.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
				// Cancelling has no intent fallback, so it does nothing unless the cache service
				// is bound.
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					handled = true;
					break;
				// Deletes the cached copy directly or through a DELETE intent when the cache
				// service is not bound.
				case MENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.uri);
							} else {
								Intent deleteIntent = new Intent("com.solvivel.laguromantis.rockterkeren.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", track.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					break;
			}
		}
		// Only groups not matched above, or a -1 position, reach the superclass.
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the control bar, restores dialog and menu state from a saved bundle, then obtains the
	 * playlist: directly from resource arrays when it cannot be expanded, or through the playlist
	 * manager otherwise. Playback state is not touched here; that waits for the service connection
	 * started in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActivity(R.string.Audio278056_activity_title);
		boolean infoPending;
		// The control bar is a ViewStub. Setting NO_ID keeps the inflated layout's own ids, which
		// the findViewById calls below rely on; the stub is hidden if inflation yields nothing.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}
		// These buttons may already be cached, so they are only looked up when null; prev, next
		// and the mode indicators are looked up fresh.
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
		ImageButton button = null;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restores the dialog fields, status text and menu flags. infoPending becomes true if the
		// info dialog was showing or a fetch was in progress, which later forces a fresh playlist
		// load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			infoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				infoPending = true;
			}
			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			infoPending = false;
		}

		// Cleared on every create, so no restored state starts playback by itself.
		expandPending = false;

		// When the manager is not already busy, an expandable playlist is requested from it with a
		// 24-hour age limit, or 0 when track info is showing or pending; otherwise the playlist is
		// built inline with the stored modes and shown at once.
		if (!Audio278056_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio278056_track_types, R.array.Audio278056_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxDataAgeMillis = (!showingTrackInfo && !infoPending ? MAX_PLAYLIST_AGE_MILLIS : 0L);
				requestPlaylistLoad(maxDataAgeMillis);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio278056/playlist_762964_591227_278056";
				playlistExpander = playlistExpander.withResources(this,
						R.array.Audio278056_track_files,
						R.array.Audio278056_track_titles,
						R.array.Audio278056_track_descriptions,
						R.array.Audio278056_track_types
				);
				playlistExpander.folderType = Playlist.FolderType.AUTOMATIC;
				playlistExpander.shuffleMode = loadShuffleMode();
				playlistExpander.repeatMode = loadRepeatMode();
				playlistExpander.ownerName = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// The manager is busy with an earlier request, so only a fresh start recomputes the
			// flags; a recreated screen keeps the restored ones and waits for the manager's
			// broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio278056_track_types, R.array.Audio278056_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio278056_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 means no item text color was supplied, so the control tint comes from the toolbar
		// theme.
		applyColors(-1);
	}

	/**
	 * TRACK_INFO_DIALOG is an alert with a custom layout kept in infoView for onPrepareDialog and
	 * onSaveInstanceState; its OK button and cancel both clear showingTrackInfo. FETCH_DIALOG is
	 * an indeterminate progress dialog whose cancel stops the running fetch and removes the dialog
	 * so the next show builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(infoView);
				builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
			}
			break;
			case FETCH_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel only acts while a task exists; a pending item whose fetch never
						// started is left in place.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(FETCH_DIALOG);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is pinned as an always-visible action when enabled. Refresh stays only while
	 * needRefresh is set, and a progress display requested earlier through showRefreshItem is
	 * applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.createOptionsMenu(menuInflater, menu);
		return result;
	}

	/**
	 * Stops any running metadata fetch and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Refresh stores the list scroll position before expanding the playlist again. Share prefers
	 * the service's track title, skipping the no_track placeholder, plus a stream's uri; without a
	 * service track it uses the playlist's current item, and with no text at all it falls back to
	 * the media source title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			savePosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio278056_activity_title);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			String nowPlayingText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, MediaSource.getTitle(this, sourceIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the first fully visible row, playback state and current index so refreshList can
	 * scroll back to the row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of the five sections shows heading, separator and text only when
	 * its value is non-empty and sets all three to GONE otherwise. For the fetch dialog it starts
	 * the fetch that matches the pending item, or reports an error when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View view;
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && infoView != null) {
					textView = (TextView) infoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (infoTitle != null && infoTitle.length() > 0) {
							textView.setText(infoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					view = infoView.findViewById(R.id.artist_heading);
					View separator = infoView.findViewById(R.id.artist_line);
					textView = (TextView) infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = infoView.findViewById(R.id.album_heading);
					separator = infoView.findViewById(R.id.album_line);
					textView = (TextView) infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = infoView.findViewById(R.id.year_heading);
					separator = infoView.findViewById(R.id.year_line);
					textView = (TextView) infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = infoView.findViewById(R.id.shoutcast_heading);
					separator = infoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = infoView.findViewById(R.id.description_heading);
					separator = infoView.findViewById(R.id.description_line);
					textView = (TextView) infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; scrolling earlier would be limited by the old content
							// height.
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case FETCH_DIALOG: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live items get a Shoutcast query unless their uri is the one held in
					// lastBadHtml, in which case the dialog is shown with empty metadata at once.
					if (item.source.isLive()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new Audio278056_ShoutcastListener(this, item));
							metadataTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						InfoLoadTask.Listener listener = new InfoLoadTask.Listener() {
							@Override
							public void onInfoLoaded(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						// Asset files are opened relative to the playlist folder, for example
						// folder music and uri a.mp3 give music/a.mp3; an empty or null folder
						// leaves the uri unchanged.
						if (item.isAsset()) {
							if (playlist == null) {
								// The asset folder comes with the playlist. A recreated screen
								// prepares this dialog before its playlist has loaded, so the
								// playlist receiver starts the fetch once it is here.
								break;
							}
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							metadataTask = assetTask;
							try {
								String fileName = item.uri;
								String folderName = playlist.folder;
								if (folderName != null && !"".equals(folderName)) {
									fileName = (folderName + "/" + fileName);
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(FETCH_DIALOG);
											String text = getString(R.string.error_getting_track_info);
											Toast.makeText(Audio278056.this, text, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							// Any other item is treated as remote and its uri is handed to the
							// remote task.
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
							metadataTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(FETCH_DIALOG);
								String text = getString(R.string.error_getting_track_info);
								Toast.makeText(Audio278056.this, text, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the shuffle and repeat modes stored in preferences;
	 * any mode other than the three repeat values checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem shuffleModeMenuItemToCheck =
						shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (shuffleModeMenuItemToCheck != null) {
					shuffleModeMenuItemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int menuItemId;
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeMenuItemToCheck = repeatModeSubMenu.findItem(menuItemId);
				if (repeatModeMenuItemToCheck != null) {
					repeatModeMenuItemToCheck.setChecked(true);
				}
			}
		}
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * The request codes equal the REQUEST_* types that setSoundWithPermission passed, so each maps
	 * back to its RingtoneManager type. The pending request is cleared afterwards in every case,
	 * granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * When the screen returns from the background, the manager's status decides the reload: a
	 * playlist already expanded is expanded again, and a saved one is reloaded with the 24-hour
	 * age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio278056_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(MAX_PLAYLIST_AGE_MILLIS);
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
	 * Marks that the instance is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Everything onCreate restores is written here; the description scroll offset is read from the
	 * live dialog only while it is showing, otherwise the last known value is not stored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AudioItem item = pendingItem;
		if (item != null) {
			outState.putParcelable(GETTING_TRACK_INFO, item);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View view = infoView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, infoTitle);
		outState.putString(TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(TRACK_INFO_ARTIST, infoArtist);
		outState.putString(TRACK_INFO_YEAR, infoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Reloads the player type, binds the audio service once and registers the three receivers;
	 * each receiver field is null after onStop, so registering happens once per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bindService while a bind is still waiting for
		// onServiceConnected. onStop unbinds and resets both flags.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START intent with BIND_AUTO_CREATE creates the service if needed; the connection
			// then arrives in audioConnection.
			Intent startAudioIntent = new Intent("com.solvivel.laguromantis.rockterkeren.audio.action.START", null, this, AudioService.class);
			startAudioIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
			bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solvivel.laguromantis.rockterkeren.broadcast.STATE_CHANGED");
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
			IntentFilter intentFilter = new IntentFilter("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Disables the seek bar until the service connects, because isPlayingCurrentPlaylist is
		// false while audioService is null.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels cache syncing and
	 * releases the service and receivers acquired in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio278056_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The paused blinking starts again when the service connects after onStart. The time is
		// left visible, so it does not stay hidden if the track plays on meanwhile.
		if (blinker != null) {
			blinker.stop();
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
		// The cached title and seek bar views are dropped so the next update looks them up again;
		// a null titleView also lets updateSeekBar reload the title from the service.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The text is recorded in statusText even when the view cannot be found, so it is saved and
	 * shown after recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Group ids of the row context menu; onContextItemSelected switches on them, and the item id
	 * always carries the row position.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_INITIATE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_INITIATE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Sound request types, also used as request codes for the storage permission request.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	private static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;
	private static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, a non-live item and, for
	 * ringtones, telephony. Each failure shows its own toast; if all pass, SetRingtoneService gets
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setSound(int position, int type) {
		String error_text = null;
		boolean isSdPresent = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (isSdPresent) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.source.isLive()) {
						error_text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(Audio278056.this, error_text, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && type == TYPE_RINGTONE) {
							error_text = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(Audio278056.this, error_text, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					error_text = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(Audio278056.this, error_text, Toast.LENGTH_LONG).show();
				}
			} else {
				error_text = getString(R.string.error_no_playlist);
				Toast.makeText(Audio278056.this, error_text, Toast.LENGTH_LONG).show();
			}
		} else {
			error_text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(Audio278056.this, error_text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		switch (type) {
			case TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Always returns "audio_event": the lower-cased type name with "_event" appended.
	 */
	static private String getEventName() {
		String eventName = "Audio".toLowerCase();
		eventName = eventName + "_event";
		return eventName;
	}

	/**
	 * Builds a playlist shell with path, folder type, stored modes and owner but without the track
	 * resources, publishes it as the manager's current playlist, and sends the resource array ids
	 * so the manager fills it. The manager saves the file afterwards, and the refresh progress
	 * shows until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio278056_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio278056/playlist_762964_591227_278056";
		playlistExpander.folderType = Playlist.FolderType.AUTOMATIC;
		playlistExpander.shuffleMode = loadShuffleMode();
		playlistExpander.repeatMode = loadRepeatMode();
		playlistExpander.ownerName = getClass().getName();
		Playlist newPlaylist = playlistExpander.build();
		Audio278056_PlaylistManager.setCurrentPlaylist(newPlaylist);
		expandIntent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILES_RES_ID", R.array.Audio278056_track_files);
		expandIntent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio278056_track_titles);
		expandIntent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio278056_track_descriptions);
		expandIntent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio278056_track_types);

		expandIntent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshItem();
	}

	/**
	 * A backgroundColor of -1 leaves the control bar background unchanged; the text color is
	 * always passed on to applyColors.
	 */
	@Override
	protected final void onColorsResolved(int backgroundColor, int itemTextColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.backgroundColor);
			}
		}
		applyColors(itemTextColor);
	}

	/**
	 * With -1 the active color is derived from the toolbar theme's text color; otherwise the given
	 * color is used. The inactive color starts equal to the active one and is derived from both
	 * only when the theme attribute resolves. If it does not resolve and -1 was given, the
	 * previous active color, at first DEFAULT_COLOR, stays.
	 */
	private void applyColors(int itemTextColor) {
		if (itemTextColor == -1) {
			int themeRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeRef != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.getTextColor(this, themeRef));
			}
		} else {
			activeColor = itemTextColor;
		}
		inactiveColor = activeColor;
		int themeRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTextColor(this, themeRef), activeColor);
		}
		ImageView imageView = null;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = null;
		textView = (TextView) findViewById(R.id.track_title);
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
		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator recolor them for the real modes.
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
	 * Reads the mode name stored under REPEAT_MODE, defaulting to OFF; valueOf throws on a name
	 * that is not a RepeatMode. The fallbacks to the playlist, the service and OFF are used only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			String key = "REPEAT_MODE";
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String value = sharedPrefs.getString(key, defaultValue);
			repeatMode = Playlist.RepeatMode.valueOf(value);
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
	 * Same scheme as loadRepeatMode with the key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			String key = "PLAYLIST_MODE";
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String value = sharedPrefs.getString(key, defaultValue);
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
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
	 * Stores the first fully visible row, 0 when none is, and with a playlist also its playback
	 * state name and current index; commit writes synchronously before returning.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service
	 * holds this playlist, so playback of another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service is bound and holds a playlist matching this one by isSamePlaylist,
	 * whatever the playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Needs a bound cache service and a non-empty url; true only when the file at the cache
	 * service's path for that url exists.
	 */
	private boolean isCachedFileAvailable(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its current track. Callers have
	 * already set playlist to newPlaylist. If the service's list is not equal to it and not the
	 * same playlist, the service is left untouched. The old index is kept when it still points at
	 * the service's current item; otherwise the item is looked up in the new list, then by uri.
	 * Example: the service plays X at old index 2, the new list holds X at 5, so the new current
	 * index is 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newCurrentIndex = oldPlaylist.getCurrentIndex();
					if (newCurrentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newCurrentIndex = newPlaylist.indexOf(currentItem);
							if (newCurrentIndex == -1) {
								newCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newCurrentIndex = -1;
						}
					}
					// An index not found in the new list (-1) leaves the new list's current index
					// as it was.
					if (newPlaylist.isValidIndex(newCurrentIndex)) {
						newPlaylist.setCurrentIndex(newCurrentIndex);
					}
				}
				// The service's playback state is copied so the list shows the right playing or
				// paused row.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Both indicators are drawn from the stored preferences, not from the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Needs the current time view to be known; until setTimeCurrent has looked it up, the blinker
	 * is not stopped here.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The playlist is published to the manager before the SAVE intent, since the intent carries
	 * only the file name.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.action.SAVE", null, this, Audio278056_PlaylistManager.class);
		saveIntent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio278056_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Applies the mode to the service and the local list, redraws the icon and stores it under
	 * REPEAT_MODE so loadRepeatMode returns it; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}
		updateRepeatIndicator(value);
		SharedPreferences sharedPrefs = getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it is reported as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Remembers the request, explains why, and on OK opens the system write-settings page for this
	 * package with REQUEST_WRITE_SETTINGS; the result returns to onActivityResult. Refusing or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingType = type;
		pendingIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.solvivel.laguromantis.rockterkeren"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
					break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
	}

	/**
	 * Records the request, then checks external storage write permission. If it is missing, a
	 * rationale dialog or a direct request follows, with the type as the request code so
	 * onRequestPermissionsResult can finish the job; if it is granted, the sound is set at once
	 * and the pending request cleared.
	 */
	private void setSoundWithPermission(int type, int position) {
		pendingType = type;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio278056.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case REQUEST_RINGTONE:
					setSound(pendingIndex, TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setSound(pendingIndex, TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setSound(pendingIndex, TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Views are looked up on first use and cached; a missing view makes the call a no-op.
	 */
	private void setTimeCurrent(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTimeTotal(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the current playlist. It then
	 * scrolls to the row stored by savePosition, and if a start is pending and the service is
	 * bound, starts track 0 when the service is stopped or paused on another playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new AudioListAdapter(Audio278056.this, this, this, playlist, R.layout.audio_list_row_audio278056);
				recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
				if (audioListAdapter != null) {
					audioListAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int initialListPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(initialListPosition);
				}
			}
			if (expandPending && playlist != null && audioService != null) {
				int initialPlaylistPosition = 0;
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !serviceHasPlaylist)) {
					playTrack(initialPlaylistPosition);
				}
				expandPending = false;
			}
		}
	}

	/**
	 * Sets the current index, then takes the item from the adapter rather than the playlist;
	 * without adapter or item nothing plays. The service gets this playlist with autoplay off and
	 * a play intent for the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
			item = audioListAdapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Clearing titleView makes the following updateSeekBar read the new title from the
				// service.
				titleView = null;
				// If the service is not bound yet, the play intent itself is used to bind;
				// otherwise the seek bar is refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Null and empty messages are ignored.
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
	 * Sets the mode on the local list and reshuffles it for SHUFFLE. The service's list is
	 * reshuffled only when its order differs from the local one or there is no local list, so a
	 * service sharing this very instance is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sharedPrefs = getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				String key = "PLAYLIST_MODE";
				String value = mode.name();
				editor.putString(key, value);
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes update the
	 * title, buttons, seek bar and blinking and then redraw the list; position changes move the
	 * seek bar; text changes set the title; errors show their message as the title. TRACK_CHANGED
	 * matches none of the branches.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.solvivel.laguromantis.rockterkeren.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.STATE");
					intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is missing or not a PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;
						// The seek bar is looked up again because onStop cleared it. A title other
						// than the no_track text is blanked.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Paused is the only state that starts the time blinker; every other
						// handled state stops it.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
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
						int progress = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						String time = TimeFormat.format(progress);
						setTimeCurrent(time);
					}
				} else if ("com.solvivel.laguromantis.rockterkeren.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track string; while the service is stopped, real
					// text is replaced by an empty title unless the title already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if (!"com.solvivel.laguromantis.rockterkeren.broadcast.TRACK_CHANGED".equals(action)
						&& "com.solvivel.laguromantis.rockterkeren.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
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
	 * Applies the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
	 * the stored modes, sync it into the service, redraw and reopen a deferred info fetch; LOADED
	 * also saves the file and refreshes the seek bar and blinking, and EXPANDED hides the refresh
	 * progress. NOT_LOADED falls back to expanding. An ERROR with ERROR_EXPANDING only hides the
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playing must be computed before playlist is replaced below. It compares the
			// service's list with the list this activity showed until now. It stays true only when
			// the service is bound and holds either no playlist or one that matches the old list by isSamePlaylist.
			// Because a null audioService forces false, the later audioService.setPlaylist call
			// cannot run on null.
			boolean playing = true;
			if ("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist))) {
					playing = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio278056_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// A fetch that onPrepareDialog could not start without a playlist is restarted
					// by rebuilding the dialog.
					if (pendingItem != null && metadataTask == null) {
						removeDialog(FETCH_DIALOG);
						showDialog(FETCH_DIALOG);
					}
					savePlaylistFile();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
							blinker != null) {
						blinker.start();
					}
				}
			} else if ("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved file means the playlist must be expanded from the
				// resources instead.
				expandPlaylist();

			} else if ("com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist))) {
					playing = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio278056_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (pendingItem != null && metadataTask == null) {
						removeDialog(FETCH_DIALOG);
						showDialog(FETCH_DIALOG);
					}
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();

			} else if (!"com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.solvivel.laguromantis.rockterkeren.Audio278056.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch (error) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Collapses the refresh action view if the menu exists and always clears any request still
	 * waiting for it.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always looks the seek bar up again. When the service holds this playlist the bar is enabled,
	 * its maximum set to the duration and the position, times and title filled in; the progress
	 * loop starts if playing. Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			String text = "";
			if (audioService != null &&
					isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormat.format(position);
						setTimeCurrent(text);
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormat.format(duration);
						setTimeTotal(text);
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service still holds this playlist at
				// that moment; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								String text = TimeFormat.format(progress);
								setTimeCurrent(text);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
	 * color, and ALL_TRACKS the repeat icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (mode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only changes the tint to active and keeps whatever drawable is set; the other modes
	 * reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleImageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist and the current playback off the UI thread. The
	 * activity field must be assigned before execute, since doInBackground dereferences it without
	 * a check. The result tells onPostExecute whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio278056 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheAvailable = CachePolicy.isCacheAvailable();
				boolean resumeQueued = CachePolicy.shouldResumeQueued();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every row so onStop's cancel ends it early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(current);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A record marked available is cleared when caching is unavailable
								// or the file is missing; for example with cacheAvailable false it
								// is cleared even if the file exists.
								if (cacheItem.available && !(cacheAvailable && activity.isCachedFileAvailable(url))) {
									// the cached media file is missing
									activity.cacheService.setAvailable(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are resumed only when the cache policy allows
								// it and the item is cacheable and not live. Otherwise a record
								// still marked PLAYING or STREAMING that is not the service's
								// current track is set to STOPPED.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its record
							// unchanged.
							if (sameList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no bound audio service only the availability check runs.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url)
									&& activity.cacheService.getItem(url).available
									&& !(cacheAvailable && activity.isCachedFileAvailable(url))) {
								// the cached media file is missing
								activity.cacheService.setAvailable(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for a finished, uncancelled run that changed a record.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Null counts as not new, as does a uri equal to lastBadHtml; any other uri is new.
	 */
	private boolean isNewHtml(String html) {
		boolean result = (html != null && !html.equals(lastBadHtml));
		return result;
	}
}

/*
 * Presents an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat
 * and seek controls, and drives playback through a bound AudioService, using both direct calls and
 * start intents. The playlist is either built at once from resource arrays or loaded and expanded
 * in the background by Audio278244_PlaylistManager. That manager's broadcasts replace the playlist
 * field, resync it into the service and refresh the rows. onStart binds the service and registers
 * three broadcast receivers; onStop saves the list, unbinds and unregisters them, so the receivers
 * only run between those two calls. Context-menu selections are dispatched by group id: a
 * track-info dialog fed by asynchronous metadata tasks, a settings-then-storage permission chain
 * for setting a track as ringtone, notification or alarm sound, sharing, and cache downloads and
 * deletion. Shuffle and repeat modes live in shared preferences and are copied onto the local and
 * service playlists whenever they change.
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * Activity that shows an audio playlist together with the playback controls.
 */
public class Audio278244 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.TrackClickListener {

	/**
	 * Static, so one value is shared by every instance of this activity for the life of the
	 * process.
	 */
	private static boolean sFirstRun = true;

	/**
	 * Source index given to MediaSource.getTitle to build the fallback share text when no track
	 * text could be built; it starts at -1.
	 */
	int sourceIndex = -1;

	/// Receiver to receive notifications when the audio playback has changed
	private Audio278244.AudioServiceReceiver audioServiceReceiver;
	/// Receiver to receive notifications when a ringtone has been set
	private Audio278244.SetRingtoneReceiver setRingtoneReceiver;
	/// Receiver to receive notifications when the playlist manager is loaded, saved, etc.
	private Audio278244.PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Static helper shared by all instances; isActivityEnabled asks it, with the "none" key,
	 * whether this screen is enabled.
	 */
	private static AndromoActivity.ActivityHelper sDefaultOptions =
		new AndromoActivity.ActivityHelper();

	/**
	 * Toolbar colour received in onColorsResolved and painted behind the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * Last text written to the track title view. It is saved in onSaveInstanceState and compared
	 * with the no_track string to decide whether a stop or an empty now-playing text should blank
	 * the title.
	 */
	private String statusText;
	/**
	 * Request code and playlist position of a ringtone, notification or alarm request that is
	 * waiting on a permission dialog or on the system write-settings screen; -1 in both means
	 * nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
	 * non-null after onStop has unbound the service.
	 */
	private AudioService audioService;
	/**
	 * The list this screen shows. It may be a different object from the service's playlist;
	 * isSamePlaylist decides whether the service is working on this list.
	 */
	private Playlist playlist;
	private CacheClient cacheConnection;
	/**
	 * Set when the cache service connects. The context-menu cache actions and CacheCleanupTask
	 * call it directly when present, and the menu actions fall back to start intents when it is
	 * null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Audio278244.CacheCleanupTask cacheCleanupTask;

	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * White with its alpha byte masked to 0xDF (223 of 255), so slightly translucent; this is the
	 * default tint until applyThemeColors replaces it from the theme or from the applied filter
	 * colour.
	 */
	private int activeColor = Color.WHITE & 0xdfffffff;
	private int inactiveColor = Color.WHITE & 0xdfffffff;

	/**
	 * serviceBound turns true in onServiceConnected. serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while the first connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which context-menu entries are offered and whether their selections are
	 * acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share menu entry is forced into the action bar; when false it is removed from
	 * the options menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Contents of the track-info dialog, kept in fields so onPrepareDialog can fill the dialog and
	 * onSaveInstanceState can carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is non-null while the progress dialog is up and is
	 * restored from the saved state, so a recreated screen can start the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	InfoLoadTask infoLoadTask;
	/**
	 * Compared with a stream URI by isNewHtml; a live track whose URI equals it skips the
	 * Shoutcast fetch. Volatile, so a write made on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	private boolean retainingInstance;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resource
	 * arrays; it decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played as soon as both the playlist and the service are there;
	 * onServiceConnected and refreshList clear it after use, and onCreate resets it.
	 */
	private boolean refreshPending;
	/**
	 * Refresh menu item whose action view is expanded to show progress while the playlist manager
	 * works; null when the menu has no refresh entry or has not been created yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressActionPending;
	/**
	 * Whether the refresh entry stays in the options menu; it is set when the playlist turns out
	 * to be expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until OK or cancel closes it; it is saved so
	 * the dialog content is rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility the blinker applies to the current-time text on its next tick; it flips after
	 * each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler bound to the thread that constructs the activity, the main thread. Metadata
	 * callbacks post their dialog changes through it.
	 */
	private final Handler mainHandler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cached views; seekBar and trackTitleView are nulled in onStop and looked up again on their
	 * next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Dialog ids for showDialog: 3 is the indeterminate progress dialog shown while metadata is
	 * fetched, and 2 is the dialog that shows the result.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. Each menu item's id is the track position, so onContextItemSelected
	 * switches on the group and uses the item id as the playlist index.
	 */
	private static final int GROUP_SAVE_RINGTONE = 1;
	private static final int GROUP_SAVE_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SAVE_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_START_DOWNLOAD = 11;
	private static final int GROUP_ADD_TO_QUEUE = 12;
	private static final int GROUP_STOP_DOWNLOADING = 13;
	private static final int GROUP_PLAY_NOW = 14;
	private static final int GROUP_PLAY_NEXT = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Codes 1 to 3 are passed to requestPermissions for the storage permission and map back to a
	 * sound type in onRequestPermissionsResult; 50 is the startActivityForResult code for the
	 * system write-settings screen.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The binder carries the service in serviceReference, and get() yields the running
			// AudioService instance.
			audioService = (AudioService) ((ServiceBinder)iBinder).serviceReference.get();
			serviceBound = true;

			// Refreshes the seek bar, times and buttons now that the service's state can be read.
			updateSeekBar();

			// A service that is already paused when the screen attaches starts the time blinking
			// at once, because no Paused broadcast will come for a state that already holds.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service has no tracks it takes this list without starting playback. If it
			// already holds the same playlist, the screen adopts the service's instance so the
			// rows show its current track and state. A different non-empty list in the service is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// A refresh that finished before the service connected plays the first track now,
				// then the flag is cleared so this happens once.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// The indicators are redrawn from the modes stored in preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// Once the cache service is attached, queueFile is called with this screen's cache
			// data file name.
			audioCacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.queueFile("Audio278244_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnection = null;
		}
	};

	// Blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time text between visible and invisible, so it blinks at the
			// Blinker's interval; nothing happens until the time view has been looked up.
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

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The service and bar are copied to locals so every check and use below sees the same
			// references.
			AudioService service = audioService;
			SeekBar bar;

			if (service != null) {
				bar = seekBar;

				if (bar != null) {
					int pos = service.getPosition();

					// -1 means the service has no position yet, so the text shows 0:00 instead of
					// a formatted time.
					if (pos != -1) {
						bar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						bar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// The runnable reposts itself one second later only while playing, so pausing
					// or stopping ends the loop; updateSeekBar starts it again.
					if (service.isPlaying()) {
						bar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected final void onColorsResolved(int toolbarColor, int appliedFilter) {
		// -1 means no toolbar colour was resolved, and the controls keep their current background.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout =
				(LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		// Always applied; the filter colour becomes the active tint, or -1 makes it come from the
		// toolbar theme.
		applyThemeColors(appliedFilter);
	}

	private void applyThemeColors(int filterColor) {
		// With no filter the active tint is derived from the toolbar theme's text colour; when the
		// theme attribute resolves to 0 the previous activeColor is kept.
		if (filterColor == -1) {
			int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (toolbarStyle != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils
					.getTextColor(this, toolbarStyle));
			}
		} else {
			activeColor = filterColor;
		}

		// Inactive starts equal to active and is only dimmed when the toolbar style attribute can
		// be resolved.
		inactiveColor = activeColor;

		int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarStyle != 0) {
			int toolbarTextColor = ThemeUtils.getTextColor(this, toolbarStyle);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarTextColor, activeColor);
		}

		// Playback buttons, title and times take the active tint. The shuffle and repeat
		// indicators take the inactive tint here and are switched by the update*Indicator methods.
		// Views that are not in the layout are skipped.
		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);

		if (title != null) {
			title.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);

		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);

		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);

		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	private String buildListeningText(AudioItem item) {
		// Builds "title (artist, album, genre)" from the non-empty parts only, adds the URI for
		// streams, and falls back to the bare URI when the title is empty. Title "Song", no
		// artist, album "LP" and genre "Rock" gives "Song (LP, Rock)"; a title alone gives "Song".
		// The result is wrapped in the listening_to format string.
		String playingTitle = (item != null) ? item.title : "";

		if (playingTitle != null && playingTitle.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String genre = item.genre;
			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasGenre = ((genre != null) && (genre.length() > 0));

			if (hasArtist || hasAlbum || hasGenre) {
				playingTitle += " (";

				if (hasArtist) {
					playingTitle += artist;
					if (hasAlbum) {
						playingTitle += ", " + album;
					}
					if (hasGenre) {
						playingTitle += ", " + genre;
					}
				} else if (hasAlbum) {
					playingTitle += album;
					if (hasGenre) {
						playingTitle += ", " + genre;
					}
				} else if (hasGenre) {
					playingTitle += genre;
				}

				playingTitle += ")";
			}
			// Streams get a space and then their URI after the text, e.g. "Song (LP) " followed by
			// the stream address.
			if (item.isStream()) {
				if (playingTitle.length() > 0) {
					playingTitle += " ";
				}
				playingTitle += item.uri;
			}
		} else {
			// With no title the URI alone is used, or an empty string when there is no item or no
			// URI.
			String url = (item != null) ? item.uri : null;
			playingTitle = ((url != null) && (url.length() > 0)) ? item.uri : "";
		}

		return getString(R.string.listening_to, playingTitle);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Load the playlist on a background thread
		Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.action.LOAD",
			null, this, Audio278244_PlaylistManager.class);

		// The manager reads the file name and the age limit from these extras; callers pass one
		// day or 0. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME",
			"Audio278244_playlist.json");
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			buildEventName();
			getString(R.string.Audio278244_activity_title);
		}
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Called by the metadata listeners when a fetch ends. The task and pending item are
		// cleared first, so saving the state now does not make a recreated screen start the fetch
		// again.
		this.infoLoadTask = null;
		this.pendingTrackInfoItem = null;

		if (mainHandler != null) {
			// The dialog work is posted to the main handler because the listener may be called
			// from a task callback; the progress dialog is removed before the info dialog is
			// shown.
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					// No metadata, or the shared empty instance, gives just the item title and an
					// empty Shoutcast text, which hides that section.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							// A non-empty song title from the stream goes below the item title
							// after a blank line.
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// This builds five lines joined by the platform line separator: online or
						// offline (online when status is non-zero), current and unique
						// listeners, peak, max, and bitrate.
						trackInfoShoutcast =
							((metadata.status != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline))
							+ newLine
							+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
							+ newLine
							+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
							+ newLine
							+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners)
							+ newLine
							+ getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}

					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A fresh dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			// SHUFFLE only retints the current image with the active colour; SEQUENTIAL and any
			// other value reset the shuffle icon and give it the inactive tint.
			switch (shuffleMode) {
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Applies the mode to the local list, shuffling it when the mode is SHUFFLE, then to the
		// service's list. It then persists the mode under PLAYLIST_MODE and shows the optional
		// toast. Switching to SEQUENTIAL only changes the mode field here; no reorder is done.
		Playlist audioPlaylist = playlist;

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				audioPlaylist.shuffle();
			}
		}

		Playlist svcPlaylist =
			(audioService != null) ? audioService.getPlaylist() : null;

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local list or its order
				// differs from the local one, so a list that already has the freshly shuffled
				// order is not shuffled a second time.
				if ((audioPlaylist == null) || (!svcPlaylist.hasSameOrder(audioPlaylist))) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored in the AudioActivity preferences file that getShuffleMode reads first; commit
		// writes it synchronously before the toast appears.
		SharedPreferences prefs =
			getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();

			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator =
			(ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			// Each mode picks its icon and tint: ONE_TRACK gets the repeat-one icon in the active
			// colour, ALL_TRACKS the plain repeat icon in the active colour, and OFF or any other
			// value the plain icon in the inactive colour.
			switch (repeatMode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils
						.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					indicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode is pushed to the service and to the local list separately, since they may be
		// different objects. The indicator is then redrawn, the mode persisted under REPEAT_MODE
		// and the optional toast shown.
		AudioService service = audioService;

		if (service != null) {
			service.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs =
			getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();

			if (e != null) {
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private boolean isNewHtml(String url) {
		// A null URI counts as not new, so a live track with no URI skips the fetch and is shown
		// with empty metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	// Makes the audio service use the given playlist, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. When the service already holds a list,
		// the new list replaces it only if it equals the shown list or is the same playlist as the
		// service's list.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();

			if (svcPlaylist != null) {
				Playlist.prepare();
				// When the service's list differs from the shown one but is the same playlist, the
				// current index is carried over to the new list so the service keeps its place in
				// it.
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int currentIndex = svcPlaylist.getCurrentIndex();

					// The service list's index is trusted only if the item there is the item
					// actually playing. Otherwise the playing item is looked up in the new list,
					// first as an item and then by URI, giving -1 when nothing plays or nothing
					// matches. A trusted index 3 sets index 3 on the new list.
					if ((currentIndex == -1) ||
							!AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index out of range, including -1, leaves the new list's own current index
					// as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes over the service's playback state so its rows show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// startPosition is reset to 0 with this handover, as in every other place this class
			// gives the service a playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_GET_TRACK_INFO:
				// Indeterminate progress while metadata is fetched. Cancelling it cancels the
				// task, clears the pending item and removes the dialog so it is built fresh next
				// time.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;

			case DIALOG_SHOW_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset; OK and cancel both clear
				// showingTrackInfo so the dialog is not rebuilt after recreation.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dlg, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			default:
				// Other ids are left to the superclass.
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// This runs each time a managed dialog is shown, while onCreateDialog runs only once per
		// id until removeDialog, so the content is filled here.
		if (id == DIALOG_SHOW_TRACK_INFO) {
			// Content is filled only while showingTrackInfo is set and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (trackInfo != null) {
					// An empty title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfo.setText(trackInfoTitle);
					} else {
						trackInfo.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section (heading, divider line and text) is shown only when its string is
				// non-empty and set to GONE otherwise, so an absent section takes no space. The
				// same pattern repeats for album, year, Shoutcast and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoArtist);
						trackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoAlbum);
						trackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoYear);
						trackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoShoutcast);
						trackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoDescription);
						trackInfo.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the text has been laid out; it
						// restores the offset saved in onSaveInstanceState, or 0 for a fresh
						// dialog.
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);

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
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Preparing the progress dialog starts the fetch for pendingTrackInfoItem; with no
			// pending item the dialog is removed again.
			final AudioItem trackInfoItem = pendingTrackInfoItem;

			if (trackInfoItem != null) {
				// Live streams use the Shoutcast task unless their URI equals lastBadHtml, in
				// which case empty metadata is shown at once.
				if (trackInfoItem.source.isLive()) {
					if (isNewHtml(trackInfoItem.uri)) {
						pendingTrackInfoItem = trackInfoItem;

						ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio278244_ShoutcastListener(this, trackInfoItem));
						infoLoadTask = task;
						task.execute(new String[] { trackInfoItem.uri });
					} else {
						showTrackInfo(trackInfoItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = trackInfoItem;

					InfoLoadTask.Listener loadListener = new InfoLoadTask.Listener() {
						@Override
						public void onInfoLoaded(TrackMetadata metadata) {
							showTrackInfo(trackInfoItem, metadata);
						}
					};

					// Non-live tracks use the asset task for items stored in the app's assets and
					// the remote task otherwise; both report through loadListener to
					// showTrackInfo.
					if (trackInfoItem.isAsset()) {
						if (playlist == null) {
							// The asset folder comes with the playlist. A recreated screen
							// prepares this dialog before its playlist has loaded, so the
							// playlist receiver starts the fetch once it is here.
							return;
						}
						AssetMetadataTask task = new AssetMetadataTask(loadListener);
						infoLoadTask = task;

						try {
							// Asset paths are relative to the playlist folder when one is set:
							// folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
							String itemPath = trackInfoItem.uri;
							String folder = playlist.folder;

							if (folder != null && !"".equals(folder)) {
								itemPath = folder + "/" + itemPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(itemPath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ex) {
							ex.printStackTrace();
							infoLoadTask = null;
							pendingTrackInfoItem = null;

							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(loadListener);
						infoLoadTask = task;
						task.execute(new String[] { trackInfoItem.uri });
					}
				}
			} else {
				// With nothing to fetch, the progress dialog is dismissed right after it is
				// prepared.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist get no menu. The track-info entry needs a non-null item,
		// and the ringtone entry also needs a phone according to hasTelephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(GROUP_SAVE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundEnabled) {
				menu.add(GROUP_SAVE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(GROUP_SAVE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected final boolean isActivityEnabled() {
		return sDefaultOptions.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio278244_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final String[] getActivityClassNames() {
		// Returns the class names held in the activity_000_classes resource array.
		Resources activityRes = getResources();
		String[] classNames = activityRes.getStringArray(R.array.activity_000_classes);

		return classNames;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActivity(R.string.Audio278244_activity_title);

		// The controls come from a ViewStub inflated with the music_controls layout; NO_ID keeps
		// the inflated root's own id, and a failed inflate hides the stub.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);

			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons swaps them; the other
		// controls only need a click listener. All of them are routed to onClick.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the list skip relayout when only row contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;

		// Restores the track-info and title state written by onSaveInstanceState; the keys must
		// match those there, including "LastBad7Html" as spelled.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// restoringTrackInfo is true when a fetch was running or the info dialog was open, and
			// it selects the max age of 0 below.
			restoringTrackInfo = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		refreshPending = false;

		// While the manager is not already loading or expanding, the source is chosen: expandable
		// track types go through the manager, and anything else is built here from the resource
		// arrays and shown at once.
		if (!Audio278244_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio278244_track_types,
				R.array.Audio278244_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is one day. While a track-info dialog is shown or being restored, a
				// max age of 0 is sent instead.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The list is built synchronously from the track files, titles, descriptions and
				// types arrays, with shuffle and repeat modes from preferences and this class's
				// name as owner.
				Playlist.PlaylistExpander initialPlaylist =
					new Playlist.PlaylistExpander(this);
				initialPlaylist.path = "Audio278244/playlist_762964_591227_278244";
				Playlist.PlaylistExpander loadedPlaylist = initialPlaylist.withResources(this,
					R.array.Audio278244_track_files,
					R.array.Audio278244_track_titles,
					R.array.Audio278244_track_descriptions,
					R.array.Audio278244_track_types);
				loadedPlaylist.folderType = Playlist.FolderType.AUTOMATIC;
				loadedPlaylist.shuffleMode = getShuffleMode();
				loadedPlaylist.repeatMode = getRepeatMode();
				loadedPlaylist.ownerName = getClass().getName();
				playlist = loadedPlaylist.build();
				refreshList();
			}
		} else {
			// A load is already running. On a fresh launch the flags are recomputed, otherwise
			// they were restored above; the result will arrive through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio278244_track_types, R.array.Audio278244_track_files);
			}

			// While the manager is expanding, refresh progress is requested; it appears once the
			// menu exists.
			if (Audio278244_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes the tints come from the toolbar theme until onColorsResolved supplies colours.
		applyThemeColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: if the permission is now granted, the stored
		// request moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					checkRingtonePermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v){
		if (v != null) {
			int viewId = v.getId();

			// Play hands the shown list to the service and starts it at the list's current index,
			// or 0 when there is no list; player type 0 matches the bind intent sent in onStart.
			if (viewId == R.id.play) {
				AudioService service = audioService;

				if (service != null) {
					service.setPlaylist(playlist);
					service.startPosition = 0;

					Intent startIntent = new Intent(service.getPlayAction(),
						null, this, service.getClass());
					startIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
					startIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					buildEventName();
					getString(R.string.Audio278244_activity_title);
				}
			} else if (viewId == R.id.pause) {
				AudioService service = audioService;

				if (service != null) {
					Intent pauseIntent = new Intent(service.getPauseAction(),
						null, this, service.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				AudioService service = audioService;

				if (service != null) {
					Intent stopIntent = new Intent(service.getStopAction(),
						null, this, service.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go to the service when it holds this list. Otherwise only the
				// local cursor moves and the rows are redrawn, with an error toast when there is
				// no list.
				if (isPlayingCurrentPlaylist()) {
					AudioService service = audioService;
					Intent prevIntent = new Intent(service.getPrevAction(),
						null, this, service.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					AudioService service = audioService;
					Intent nextIntent = new Intent(service.getNextAction(),
						null, this, service.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.Direction.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so two taps
				// from OFF leave ALL_TRACKS.
				Playlist.RepeatMode repeatMode = getRepeatMode();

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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// The item id is the track position given in onCreateTrackContextMenu; -1 means an item
		// with no position, and it goes to the superclass.
		int itemId = item.getItemId();

		if (itemId != -1) {
			switch (item.getGroupId()) {
				// Play now and play next both start the chosen track at once.
				case GROUP_PLAY_NOW:
					playTrackAt(itemId);
					buildEventName();
					getString(R.string.Audio278244_activity_title);
					break;

				case GROUP_PLAY_NEXT:
					playTrackAt(itemId);
					buildEventName();
					getString(R.string.Audio278244_activity_title);
					break;

				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemId);

						if (playlistItem != null) {
							playlistItem.source.isLive();
							// Show the track info

							pendingTrackInfoItem = playlistItem;
							// The item is stored before showDialog so onPrepareDialog can pick the
							// right metadata task for it.
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;

				case GROUP_PAUSE:
					// Pause and stop act only when the chosen row is the current track of the list
					// the service holds; autoplay is turned off first.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case GROUP_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case GROUP_RESET:
					// Reset sets the saved listening progress of the track to 0, and if it is the
					// service's current track playback also seeks to the start. The rows are
					// redrawn whenever the progress was reset.
					if (audioService != null && playlist != null) {
						boolean refreshCache;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							refreshCache = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							refreshCache = true;
						} else {
							refreshCache = false;
						}

						if (refreshCache) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case GROUP_SAVE_RINGTONE:
					// Each sound type needs write-settings access first, asked for through the
					// system screen when missing, and then the storage permission in
					// checkRingtonePermission.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
						}
					}
					break;

				case GROUP_SAVE_NOTIFICATION_SOUND:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							checkRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
						}
					}
					break;

				case GROUP_SAVE_ALARM_SOUND:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							checkRingtonePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, itemId);
						}
					}
					break;

				case GROUP_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);

							if (audioItem != null) {
								// The share text is built from the chosen item; if it is empty,
								// the media source title is used instead.
								String playingTitle = buildListeningText(audioItem);

								if (playingTitle.length() == 0) {
									String sourceTitle = MediaSource.getTitle(this, sourceIndex);
									playingTitle = getString(R.string.listening_to, sourceTitle);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, playingTitle);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}

						} else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case GROUP_START_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						// Only cacheable, non-live items are downloaded. A bound cache service is
						// called directly, otherwise a DOWNLOAD intent starts it. The last
						// argument and the AUTOPLAY extra are true here and false for
						// add-to-queue, which is the only difference between the two choices.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent(
									"com.solvivel.laguromantis.rockterkeren.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI",
									audioItem.uri);
								downloadIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}

							buildEventName();
							getString(R.string.Audio278244_activity_title);
						}
					}
					break;

				case GROUP_ADD_TO_QUEUE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent(
										"com.solvivel.laguromantis.rockterkeren.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI",
									audioItem.uri);
								downloadIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				case GROUP_STOP_DOWNLOADING:
					// Stopping a download needs the bound cache service; this case has no intent
					// fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case GROUP_DELETE_FROM_CACHE:
					// Deleting uses the bound service when present and a DELETE intent otherwise.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent(
										"com.solvivel.laguromantis.rockterkeren.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI",
									audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					// Unknown groups go to the superclass, and its answer is returned directly.
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing shown, the share item is forced into the action bar with the share icon;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is applied now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressActionPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running metadata fetch is cancelled here; audioService is cleared here and not in
		// onStop.
		InfoLoadTask task = infoLoadTask;

		if (task != null) {
			task.cancel(true);
			infoLoadTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();

		switch (itemId) {
			// Repeat entries need a loaded playlist; without one the selection is passed on to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Shuffle entries set the mode but leave handled false, so the superclass receives the
			// selection as well.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				AudioService service = audioService;

				if (service != null) {
					Intent stopIntent = new Intent(service.getStopAction(),
						null, this, service.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.share:
				// The share text uses the service's track title unless it is the no_track
				// placeholder, adding the URI for streams. When the service has no track it uses
				// the shown list's current item, and it falls back to the media source title when
				// nothing was built.
				String playingTitle = "";

				AudioService svc = audioService;

				if (svc != null && svc.hasTrack()) {
					String trackTitle = svc.getTrackTitle();

					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						playingTitle = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = svc.getCurrentItem();

					if (audioItem != null && audioItem.isStream()) {
						if (playingTitle.length() > 0) {
							playingTitle += " ";
						}
						playingTitle += audioItem.uri;
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							playingTitle = buildListeningText(audioItem);
						}
					}
				}

				if (playingTitle.length() == 0) {
					String sourceTitle = MediaSource.getTitle(this, sourceIndex);
					playingTitle = getString(R.string.listening_to, sourceTitle);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, playingTitle);
				startActivity(shareIntent);
				break;

			case R.id.refresh:
				// Refresh saves the scroll position and playback state, then asks the manager to
				// rebuild the list from its sources.
				savePlaylistState();
				expandPlaylist();
				buildEventName();
				getString(R.string.Audio278244_activity_title);
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and current track so refreshList can restore the position
		// later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);

		if (submenuItem != null) {
			SubMenu subMenu = submenuItem.getSubMenu();

			if (subMenu != null) {
				int checkedItemId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedItemId = R.id.shuffle_mode_off;
				} else {
					checkedItemId = R.id.shuffle_mode_on;
				}

				submenuItem = subMenu.findItem(checkedItemId);

				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);

		if (submenuItem != null) {
			SubMenu subMenu = submenuItem.getSubMenu();

			if (subMenu != null) {
				int checkedItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						checkedItemId = R.id.repeat_mode_off;
						break;
				}

				submenuItem = subMenu.findItem(checkedItemId);

				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		boolean permissionGranted;

		// Each storage-permission answer for a sound request applies that sound type to the
		// remembered position when granted; a denied or empty result does nothing. The pending
		// fields are cleared after every result, including unrelated codes passed to the
		// superclass.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
				permissionGranted = grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (permissionGranted) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
				permissionGranted = grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (permissionGranted) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
				permissionGranted = grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (permissionGranted) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed lists are refreshed: an EXPANDED status runs the expansion again,
		// and SAVED reloads from the file.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio278244_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// The same one-day limit as in onCreate.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the state that onCreate reads back; the pending item is written only while a
		// fetch is running.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset of the open info dialog is captured here so onPrepareDialog can
		// restore it.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only once: serviceBindRequested blocks a second bind while the first is still
		// waiting for onServiceConnected. BIND_AUTO_CREATE creates the service if it is not
		// running.
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent serviceIntent = new Intent("com.solvivel.laguromantis.rockterkeren.audio.action.START",
					null, this, AudioService.class);
				serviceIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered only when none is in place; onStop nulls them after
		// unregistering, so the next onStart registers fresh ones.
		if (audioServiceReceiver == null) {
			// Service broadcasts for AudioServiceReceiver: state, now-playing text, position,
			// track change and error.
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the seek bar for the current state; it stays disabled until the service
		// connects and holds this list.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable lists are handed to the manager to save, unless it is already saving or
		// expanding.
		if (playlistExpandable && !Audio278244_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The background cache check is cancelled when the screen stops.
		CacheCleanupTask task = cacheCleanupTask;

		if (task != null) {
			task.cancel(true);
			cacheCleanupTask = null;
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
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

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

		// Cached views are dropped so the next use looks them up again; a null trackTitleView also
		// makes updateSeekBar set the title again.
		trackTitleView = null;
		seekBar = null;

		// Collapses any refresh progress shown in the action bar.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Moves the shown list's cursor, then starts the track only if the adapter has an item at that
	 * index and a service is known.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem trackItem =
			(adapter != null) ? adapter.getItem(index) : null;

		if (trackItem != null && audioService != null) {
			AudioService service = audioService;

			// The service gets this list and a play intent carrying the index, with autoplay
			// turned off.
			service.setPlaylist(playlist);
			service.startPosition = 0;
			service.setAutoPlay(false);

			Intent startIntent = new Intent(service.getPlayAction(),
				null, this, service.getClass());
			startIntent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Clearing the cached title view makes the next updateSeekBar set the new track's
			// title.
			trackTitleView = null;

			// If the service is not bound, the same intent is used to bind, and onServiceConnected
			// updates the controls; otherwise they are updated now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Records the text in statusText so it can be saved, and writes it to the title view, looking
	 * the view up once and caching it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		TextView titleView = trackTitleView;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
			trackTitleView = titleView;
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Looks up and caches the current-time view on first use; the blinker and the Blinker-related
	 * stop code act on the same cached view.
	 */
	private void setCurrentTimeText(String time) {
		TextView timeView = currentTimeView;

		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
			currentTimeView = timeView;
		}

		if (timeView != null) {
			timeView.setText(time);
		}
	}

	/**
	 * Looks up and caches the total-time view on first use.
	 */
	private void setTotalTimeText(String time) {
		TextView timeView = totalTimeView;

		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_total);
			totalTimeView = timeView;
		}

		if (timeView != null) {
			timeView.setText(time);
		}
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays and save it afterwards. A
	 * skeleton playlist carrying path, folder type, modes and owner is placed in the manager's
	 * static slot first, and the resource ids travel as extras. The result arrives as
	 * PLAYLIST_EXPANDED, and refresh progress is shown until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio278244_PlaylistManager.class);
		Playlist.PlaylistExpander initialPlaylist =
				new Playlist.PlaylistExpander(this);
		initialPlaylist.path = "Audio278244/playlist_762964_591227_278244";
		initialPlaylist.folderType = Playlist.FolderType.AUTOMATIC;
		initialPlaylist.shuffleMode = getShuffleMode();
		initialPlaylist.repeatMode = getRepeatMode();
		initialPlaylist.ownerName = getClass().getName();

		Audio278244_PlaylistManager.setCurrentPlaylist(initialPlaylist.build());

		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio278244_track_files);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio278244_track_titles);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio278244_track_descriptions);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio278244_track_types);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME",
				"Audio278244_playlist.json");
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * The adapter is created on first use, with this activity as its listeners and the row layout;
	 * later calls only swap the playlist into it.
	 */
	private void refreshList() {
		RecyclerView list = recyclerView;

		if (list != null) {
			RecyclerView.Adapter adapter = list.getAdapter();

			if (adapter == null) {
				adapter = new AudioListAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio278244);
				list.setAdapter(adapter);
			} else {
				AudioListAdapter audioAdapter =
					(AudioListAdapter) adapter;

				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}

			// Scrolls to the row saved by savePlaylistState, or 0 if none was saved.
			SharedPreferences state = getPreferences(MODE_PRIVATE);

			if (state != null) {
				int index = state.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending refresh plays track 0 when the service is stopped, or paused on a
			// different playlist; the flag is cleared either way.
			if (refreshPending && playlist != null && audioService != null) {
				boolean playListChanged = !playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && playListChanged)) {
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * Records the request so the asynchronous result can find the type and position. Without the
	 * storage permission it shows a rationale dialog when the platform advises one, where OK
	 * requests the permission and anything else drops it, or it asks directly; the answer comes to
	 * onRequestPermissionsResult. With the permission held, the sound is applied at once and the
	 * record cleared.
	 */
	private void checkRingtonePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener confirmListener =
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio278244.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					};

				showConfirmDialog(msg, confirmListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Records the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package with code 50, and onActivityResult continues from there; the negative button or
	 * a dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		String msg = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener confirmListener =
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent grantRightsIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							grantRightsIntent.setData(Uri.parse("package:com.solvivel.laguromantis.rockterkeren"));
							startActivityForResult(grantRightsIntent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
							break;

						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			};

		showConfirmDialog(msg, confirmListener, cancelListener);
	}

	/**
	 * Shows pause only when playing is true and the service holds this list, and play otherwise;
	 * exactly one of the two is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton =
				(ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton =
				(ImageButton) findViewById(R.id.pause);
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
	 * The seek bar is looked up again on each call, since onStop clears the field.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		updateSeekBar(seekBar);
	}

	private void updateSeekBar(SeekBar bar) {
		if (bar != null) {
			// The bar is enabled only while the service holds this list; otherwise it is disabled
			// and left unchanged.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				bar.setEnabled(true);

				// With a track loaded, the maximum is the duration and the position and both times
				// are shown, where -1 from either gives 0:00. The one-second progress loop starts
				// if the service is playing.
				if (audioService.hasTrack()) {
					bar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int pos = audioService.getPosition();

					if (pos != -1) {
						bar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						bar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int dur = audioService.getDuration();

					if (dur != -1) {
						setTotalTimeText(TimeFormat.format(dur));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						bar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// With no track loaded, the progress is set to 0.
					bar.setProgress(0);
				}

				// A new listener is installed on each call. Only user drags seek, and only while
				// the service holds this list; the time text follows the thumb.
				bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Display the new time and apply the new position if the
						// user changed it.
						if (fromUser) {
							AudioService service = audioService;

							if (service != null) {
								if (isPlayingCurrentPlaylist()) {
									service.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				bar.setEnabled(false);
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows progress. If the menu has not been created
	 * yet, the request is kept in progressActionPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActionPending = false;
		} else {
			progressActionPending = true;
		}
	}

	/**
	 * Collapses the progress view and clears any remembered request.
	 */
	private void hideRefreshAction() {
		MenuItem item = refreshMenuItem;

		if (item != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}

		progressActionPending = false;
	}

	/**
	 * Assumes a phone unless the telephony service reports PHONE_TYPE_NONE; a missing telephony
	 * service also counts as having one.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephony =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephony != null) {
			boolean phoneDisabled = telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

			if (phoneDisabled) {
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * The stored value wins, defaulting to SEQUENTIAL when unset, and valueOf throws
	 * IllegalArgumentException for a stored name that is not a mode. The playlist, service and
	 * SEQUENTIAL fallbacks are reached only if the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs =
			getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			Playlist audioPlaylist = playlist;

			if (audioPlaylist != null) {
				shuffleMode = audioPlaylist.shuffleMode;
			} else {
				AudioService service = audioService;

				if (service != null) {
					shuffleMode = service.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs =
			getSharedPreferences("com.solvivel.laguromantis.rockterkeren.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			Playlist audioPlaylist = playlist;

			if (audioPlaylist != null) {
				repeatMode = audioPlaylist.repeatMode;
			} else {
				AudioService service = audioService;

				if (service != null) {
					repeatMode = service.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when there is none such as in an empty list, for
	 * refreshList, plus the list's playback state and current index. Nothing is saved before the
	 * layout manager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);

			if (state != null) {
				SharedPreferences.Editor e = state.edit();

				if (e != null) {
					e.putInt("listIndex", index);
					if (playlist != null) {
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * The current list is placed in the manager's static slot before the SAVE action starts, since
	 * the manager writes that list to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.action.SAVE",
			null, this, Audio278244_PlaylistManager.class);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME",
			"Audio278244_playlist.json");
		Audio278244_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when the service and the list exist and the service's list is the same playlist as
	 * the shown one; it decides whether the controls talk to the service or only to the local
	 * list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingThisList = false;

		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
			playingThisList = true;
		}

		return playingThisList;
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings check, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and a phone exists when the type is ringtone; each failure
	 * shows a toast. On success SetRingtoneService receives the item, the playlist folder and the
	 * sound type.
	 */
	private void setAsSound(int position, int soundType) {
		String state = Environment.getExternalStorageState();
		boolean mediaMounted;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mediaMounted = true;
		} else {
			mediaMounted = false;
		}

		if (mediaMounted) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								soundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.AUDIO_ITEM",
								item);
							intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_TYPE",
								soundType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int soundType) {
		String soundTypeName;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundTypeName;
	}

	/**
	 * Null or empty messages are ignored. The single cached Toast gets the new text and is shown
	 * again, so rapid taps keep updating one toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			Toast t = toast;

			if (t == null) {
				t = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				toast = t;
			}

			if (t != null) {
				t.setText(message);
				t.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Background pass over the playlist that brings cache records in line with the files on
	 * storage and with what the service is playing, returning whether anything changed. activity
	 * must be set before execute, since doInBackground reads it at once.
	 */
	final class CacheCleanupTask extends AsyncTask {
		Audio278244 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean update = false;
			Playlist audioPlaylist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;

			if (audioPlaylist != null && audioCacheService != null) {
				// Policy flags: whether cached audio is kept on external storage, and whether
				// queued downloads are started again.
				boolean retainAudioOnExternalStorage = CachePolicy.isCacheAvailable();
				boolean autoRestartFailedDownloads = CachePolicy.shouldResumeQueued();
				AudioService audioService = activity.audioService;

				if (audioService != null) {
					// When the service holds another list, the empty item is used, so no row
					// counts as active.
					boolean isCurrentPlaylist =
						audioPlaylist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playingAudioItem = (isCurrentPlaylist) ?
						audioService.getCurrentItem() :
						AudioItem.empty();

					int itemCount = audioPlaylist.size();
					for (int i = 0; i < itemCount; ++i) {
						// Checked before each item, so a cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = audioPlaylist.getItem(i);

						if (item != null) {
							String audioItemUri = item.uri;
							boolean isActiveItem = item.isSameTrack(playingAudioItem);

							if (audioCacheService.isCached(audioItemUri)) {
								// The item is cached. See if the associated file
								// is still on the device storage.
								CacheItem cacheItem = audioCacheService.getItem(audioItemUri);
								boolean available = cacheItem.available;

								// A record marked available keeps that mark only if retention is
								// on and its file exists; with retention off every available
								// cached item is marked unavailable.
								if (available) {
									boolean keep = false;

									if (retainAudioOnExternalStorage) {
										if (audioCacheService != null && audioItemUri != null && audioItemUri.length() > 0) {
											String path = audioCacheService.getPath(audioItemUri);
											File source = new File(path);

											if (source.exists()) {
												keep = true;
											}
										}
									}

									if (!keep) {
										// The file is no longer present.
										// Set the status of the item as unavailable.
										audioCacheService.setAvailable(audioItemUri, false);
										update = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items are downloaded again when the policy allows.
								// Otherwise a STREAMING or PLAYING record that is not the active
								// item is set to STOPPED.
								if (autoRestartFailedDownloads &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else {
									if (cacheState == CacheItem.CacheState.STREAMING ||
											cacheState == CacheItem.CacheState.PLAYING) {
										if (!isCurrentPlaylist || !isActiveItem) {
											audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.STOPPED);
											update = true;
										}
									}
								}
							}

							// The active item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged in any other
							// state.
							if (isCurrentPlaylist && isActiveItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(audioItemUri,
											CacheItem.CacheState.STREAMING);
										update = true;
									} else {
										audioCacheService.setStatus(audioItemUri,
											CacheItem.CacheState.PLAYING);
										update = true;
									}
								} else {
									if (audioService.isPaused()) {
										audioCacheService.setStatus(audioItemUri,
											CacheItem.CacheState.PAUSED);
										update = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service only the availability of cached files is checked.
					int itemCount = audioPlaylist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = audioPlaylist.getItem(i);

						if (item != null) {
							String audioItemUri = item.uri;

							if (audioCacheService.isCached(audioItemUri)) {
								// The item is cached. See if the associated file
								// is still on the device storage.
								CacheItem cacheItem = audioCacheService.getItem(audioItemUri);
								boolean available = cacheItem.available;

								if (available) {
									boolean keep = false;

									if (retainAudioOnExternalStorage) {
										if (audioCacheService != null && audioItemUri != null && audioItemUri.length() > 0) {
											String path = audioCacheService.getPath(audioItemUri);
											File source = new File(path);

											if (source.exists()) {
												keep = true;
											}
										}
									}

									if (!keep) {
										// The file is no longer present.
										// Set the status of the item as unavailable.
										audioCacheService.setAvailable(audioItemUri, false);
										update = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(update);
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;

			// The rows are redrawn only after a pass that ran to the end and changed something.
			if (!isCancelled()) {
				if (changed) {
					RecyclerView list = activity.recyclerView;
					if (list != null) {
						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this list, so playback of another
			// list does not move these controls.
			if (isPlayingCurrentPlaylist()) {
				if ("com.solvivel.laguromantis.rockterkeren.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent
						.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.STATE");
					intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);

					// The STATE extra must be a PlaybackState name; valueOf throws for null or
					// unknown text.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing takes the title from the service, shows pause, stops blinking
						// with the time left visible, and resets progress and time.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						// Stopped resets progress and time, shows play and stops blinking; a real
						// title is cleared while the no_track placeholder is kept.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// Playing calls updateSeekBar, which restarts the progress loop; Paused
						// shows play and makes the time blink.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
					}

					// The rows are redrawn after any state change so the playing row shows its new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.solvivel.laguromantis.rockterkeren.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts move the bar and time only when the bar is cached; 0 is
					// used when the extra is missing.
					SeekBar bar = seekBar;
					if (bar != null) {
						int pos = intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.extra.SEEK_POSITION",
							0);
						bar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
				} else if ("com.solvivel.laguromantis.rockterkeren.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track placeholder. When the service is stopped and a
					// real title is showing, the new text is replaced by an empty string.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						AudioService service = audioService;
						if (service != null) {
							if (service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.solvivel.laguromantis.rockterkeren.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.solvivel.laguromantis.rockterkeren.broadcast.ERROR".equals(action)) {
					// An error message replaces the title text; a null message is ignored.
					String error = intent.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.ERROR_MESSAGE");

					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the field is replaced: the service gets the loaded list later
				// only when it has no list or holds the same playlist as the old one.
				boolean updateServicePlaylist = false;

				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						updateServicePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio278244_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// The loaded list takes the stored repeat and shuffle modes, overriding any
					// modes saved with it.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A track-info fetch that waited for the playlist in onPrepareDialog is
					// started by recreating the progress dialog.
					if (pendingTrackInfoItem != null && infoLoadTask == null) {
						removeDialog(DIALOG_GET_TRACK_INFO);
						showDialog(DIALOG_GET_TRACK_INFO);
					}
					// The loaded list is handed back to the manager to be saved.
					savePlaylist();

					AudioService service = audioService;

					// updateServicePlaylist can only be true when audioService was non-null, so
					// service is set here.
					if (updateServicePlaylist) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}

					updateSeekBar();
					// A paused service working on this list starts the time blinking again.
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved list, so it is rebuilt from the resources instead.
				expandPlaylist();
			} else if ("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like a load, except that no save is started here because the expansion
				// was asked to save, and the refresh progress is collapsed even when no list came
				// back.
				boolean updateServicePlaylist = false;

				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						updateServicePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio278244_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (pendingTrackInfoItem != null && infoLoadTask == null) {
						removeDialog(DIALOG_GET_TRACK_INFO);
						showDialog(DIALOG_GET_TRACK_INFO);
					}

					AudioService service = audioService;

					if (updateServicePlaylist) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.solvivel.laguromantis.rockterkeren.Audio278244.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra(
					"com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS");

				// Only ERROR_EXPANDING changes the screen, by collapsing the refresh progress;
				// valueOf throws for a status name the enum does not have.
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}
}

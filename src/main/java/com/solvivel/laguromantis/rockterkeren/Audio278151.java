/*
 * Shows a fixed audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built
 * directly from resource arrays or obtained from Audio278151_PlaylistManager. That service loads,
 * expands or saves it as a JSON file and reports back through broadcasts that
 * PlaylistManagerReceiver turns into the playlist field. onStart binds the audio service and
 * registers the receivers; onStop undoes both, and service broadcasts in between update the seek
 * bar, title and buttons. Per-track context menus set sounds through SetRingtoneService after a
 * settings and storage permission chain, share a description, or show a metadata dialog fed by
 * background tasks.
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
 * Receives its own control clicks and, through AudioListAdapter's listener interfaces, row clicks
 * and the requests to build a row's context menu.
 */
@SuppressWarnings("unused")
public class Audio278151 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ContextMenuListener,
		AudioListAdapter.TrackClickListener {

	private static boolean initialized = true;
	/**
	 * Consulted only by isActivityEnabled, with the fixed key "none".
	 */
	@SuppressWarnings("UnusedDeclaration")
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * Stays -1 here; it is handed to MediaSource.getTitle to build the fallback share text when a
	 * track gives no description.
	 */
	@SuppressWarnings("unused")
	int sourceId = -1;

	/**
	 * This key and the next two go into getPreferences, the per-activity file, written by
	 * savePlayerState; only the list index is read back, by updatePlaylistView to restore the
	 * scroll position.
	 */
	private static final String KEY_STATE = "playerState";
	private static final String KEY_LIST_ITEM_INDEX = "listIndex";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * Shuffle and repeat modes are stored as enum names in the PREFS_NAME file and turned back
	 * into enums with valueOf, so renaming a constant makes an old stored value throw on read.
	 */
	private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys for the track-info dialog and progress state, written in onSaveInstanceState and
	 * read back in onCreate.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	/**
	 * Holds the parcelable trackInfoItem rather than a flag; its presence in a restored bundle is
	 * what tells onCreate that a metadata fetch was in progress.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Bundle key for lastBadHtml, so the stream address held there survives recreation.
	 */
	private static final String KEY_LAST_BAD_HTML7 = "LastBad7Html";

	/**
	 * A named preferences file shared by every method that reads or writes the shuffle and repeat
	 * modes, separate from the getPreferences file used for list position.
	 */
	private static final String PREFS_NAME = "com.solvivel.laguromantis.rockterkeren.AudioActivity";
	private static final String AT_SIMPLE_NAME = "Audio";
	/**
	 * Given to every PlaylistExpander as its path, both when building directly from resources and
	 * when expanding through the manager.
	 */
	private static final String PLAYLIST_KEY = "Audio278151/playlist_762964_591227_278151";
	/**
	 * Maximum age passed to the manager on normal loads: 24 × 60 × 60 × 1000 = 86,400,000 ms, one
	 * day.
	 */
	private static final long DEFAULT_LOAD_AGE_MILLISECS = 86400000L;

	// Dialogs
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for showDialog; onCreateDialog builds the dialogs once and onPrepareDialog refills them
	 * on each showing.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	/**
	 * Group ids decide the action in onContextItemSelected, while each menu item's id carries the
	 * track position it was created for.
	 */
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_ABOUT = 6;
	private static final int CONTEXT_GROUP_CACHE = 11;
	private static final int CONTEXT_GROUP_QUEUE = 12;
	private static final int CONTEXT_GROUP_UNQUEUE = 13;
	private static final int CONTEXT_GROUP_PLAY_NOW = 14;
	private static final int CONTEXT_GROUP_NORMAL = 15;
	private static final int CONTEXT_GROUP_PLAYING = 16;
	private static final int CONTEXT_GROUP_PAUSED = 17;
	private static final int CONTEXT_GROUP_PLAYED = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	/**
	 * Created in onCreate; the adapter is attached later by updatePlaylistView once a playlist
	 * exists.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Both colours start equal and are replaced by applyTheme, which derives the inactive colour
	 * from the toolbar text colour and the active one.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called; together they stop onStart binding twice and let onStop unbind a
	 * connection that has not completed yet.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindRequested = false;

	/**
	 * Taken from the binder in the service connections and null-checked at every use, since
	 * callbacks and clicks can arrive before binding completes or after onDestroy clears it.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
	 * null means not registered.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The refresh menu item whose action view serves as a progress indicator; null until
	 * onCreateOptionsMenu keeps the item, and null again when the menu drops it.
	 */
	private MenuItem refreshItem;
	/**
	 * The list shown by the adapter; it may be swapped for the service's own instance in
	 * onServiceConnected or for the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle, saved in the bundle so the title line is restored after
	 * recreation.
	 */
	private String statusText;
	/**
	 * Records a progress request made before refreshItem existed, so onCreateOptionsMenu can
	 * replay it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist comes from
	 * the expandable, manager-loaded path.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the manager
	 * service rather than built in place.
	 */
	private boolean playlistExpandable;
	private int controlsColor;
	/**
	 * Set when the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retaining;
	/**
	 * When true, updatePlaylistView and onServiceConnected start track 0 and then clear it;
	 * onCreate resets it to false.
	 */
	private boolean pendingRestore;

	/**
	 * Cancelled and dropped in onStop so a background scan does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheClient cacheClient;

	/**
	 * Content of the track-info dialog, kept in fields so onPrepareDialog can refill it and
	 * onSaveInstanceState can persist it across rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The inflated dialog body, looked up again in onPrepareDialog and onSaveInstanceState for its
	 * text rows and scroll position.
	 */
	private View trackInfoView;
	/**
	 * Non-null while a metadata fetch is requested or running; showTrackInfo and the cancel path
	 * clear it.
	 */
	AudioItem trackInfoItem;
	InfoLoadTask infoLoadTask;
	/**
	 * A stream address compared by isNewHtml; a live item whose uri equals it skips the Shoutcast
	 * fetch. Marked volatile so a write from any thread is seen by the UI thread reading it.
	 */
	volatile String lastBadHtml;

	// Play controls
	private SeekBar seekBar;
	/**
	 * View references are found lazily and cached; titleView is set to null on purpose so the next
	 * update looks it up and reloads the title.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * One Toast instance is reused, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Feature switches for the per-track context menu entries and the share action bar item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Each run of the blinker flips the current-time label: starting from false the first run
	 * hides it and the next shows it, giving a blink while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Started when the service reports Paused; stopped, with the label forced visible, on
	 * Preparing, Playing, Stopped and in onStop.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread, where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	// Activity results
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Permission requests
	private static final int PERMISSION_SET_RINGTONE = 1;
	/**
	 * These codes serve as the pendingType values and as the requestCode given to
	 * requestPermissions, so onRequestPermissionsResult can switch on the code and know which
	 * sound type to set.
	 */
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;

	/**
	 * -1 means no sound request is pending; every finishing, refusing or cancelling path resets
	 * both back to -1.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	/**
	 * Builds text such as "Title (Artist, Album, Year)" and, for streams, appends the uri; with
	 * title "Song", artist "A", no album and year "1999" it gives "Song (A, 1999)".
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if ((item != null) && (item.title != null)
				&& (item.title.length() > 0)) {
			description = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));

			// The parentheses are added only if at least one of artist, album or year is
			// non-empty, and the parts are comma-joined in that fixed order.
			if (hasArtist || hasAlbum || hasYear) {
				description += " (";

				if (hasArtist) {
					description += artist;

					if (hasAlbum) {
						description += ", " + album;
					}

					if (hasYear) {
						description += ", " + year;
					}
				}
				else if (hasAlbum) {
					description += album;

					if (hasYear) {
						description += ", " + year;
					}
				}
				else if (hasYear) {
					description += year;
				}

				description += ")";
			}

			// Streams also carry their address, so a shared message points to the station itself.
			if (item.isStream()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += item.uri;
			}
		}
		else {
			// Without a usable title the uri stands in; a null item leaves the description empty.
			if ((item != null) && (item.uri != null)
					&& (item.uri.length() > 0)) {
				description = item.uri;
			}
		}

		// The description is wrapped in the listening_to resource format before it is returned.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks the manager service to read the saved JSON playlist; the outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long milliSecs) {
		Intent intent = new Intent(
				"com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.action.LOAD", null, this,
				Audio278151_PlaylistManager.class);

		intent.putExtra(
				"com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", "Audio278151_playlist.json");
		// The age limit chosen by the caller: one day normally, 0 when onCreate restores a pending
		// track-info dialog.
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecs);
		startService(intent);
	}

	/**
	 * Called by the metadata task listeners when a fetch ends, and directly with empty metadata
	 * when no fetch is run.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		// Clearing these first marks the fetch as finished, so onSaveInstanceState stops
		// persisting the item and the playlist receiver does not reopen the progress dialog.
		infoLoadTask = null;
		trackInfoItem = null;

		// Dialog work is posted to the UI thread instead of being done inline.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String eol = System.getProperty("line.separator");

					// TrackMetadata.empty() is compared by reference. Only that exact instance or
					// null counts as no metadata.
					if ((result != null) && (result != TrackMetadata.empty())) {
						// When the metadata carries a song title, it goes below the track title
						// after a blank line, separated by two line breaks.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol
									+ result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// status 0 counts as offline and anything else as online; the listener
						// counts, peak, maximum and bitrate follow, each on its own line.
						trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ eol
								+ getString(
										R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners)
								+ eol
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those rows for
					// metadata fetched here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh result opens the description scrolled to the top, unlike a restored
					// dialog, which keeps its saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Showing the dialog triggers onPrepareDialog, which copies these fields into
					// the views.
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be the
	 * same object after onServiceConnected adopts it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist current = playlist;
		Playlist servicePlaylist = null;

		if (current != null) {
			current.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				current.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service list is reshuffled only when its order differs from the freshly shuffled
			// local list, so a shared or already matching instance is not shuffled a second time.
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
					&& ((current == null) || !servicePlaylist
							.hasSameOrder(current))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Persisted with commit, which writes synchronously, so getSavedShuffleMode returns the
		// new mode as soon as this method returns.
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		// Menu paths pass null and stay silent; the indicator button passes a message and shows a
		// toast.
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE tints the current drawable with the active colour; SEQUENTIAL and any other value
	 * restore the plain shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (mode) {
			case SHUFFLE:
				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Each mode picks its icon and tint: ALL_TRACKS the repeat icon in the active colour,
	 * ONE_TRACK the repeat-one icon in the active colour, OFF the repeat icon in the inactive
	 * colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (mode) {
			case ALL_TRACKS:
				indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getThemeColor(
						this, R.attr.colorPrimary));

				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, persists the
	 * mode and optionally shows a toast, the same sequence as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener that switches on the button id, while the cancel listener
	 * covers back presses and outside touches, so each caller handles every way the dialog can
	 * close.
	 */
	private void showMessage(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play or pause is visible; pause shows only when playback is on and the
	 * service is playing this activity's playlist, so playback of another list shows the play
	 * button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean requestedPlaying = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (requestedPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (requestedPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml; when lastBadHtml is null every
	 * non-null uri counts as new.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private boolean isNewHtml(String uri) {
		return ((uri != null) && (!uri.equals(lastBadHtml)));
	}

	/**
	 * Final step of the sound request chain: it records the request, then asks for storage
	 * permission or applies the sound at once if the permission is already held.
	 */
	private void requestStorageForSound(int type, int track) {
		pendingType = type;
		pendingTrack = track;

		// When permission is missing, the reply arrives in onRequestPermissionsResult, which reads
		// pendingTrack to finish the job.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


			// If the platform says a rationale is due, the explanation dialog comes first and the
			// system prompt is requested only from its OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


				showMessage(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingTrack = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The stored pendingType is the request code, matching the
									// PERMISSION_SET_* values that onRequestPermissionsResult
									// switches on.
									ActivityCompat.requestPermissions(
											Audio278151.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingType);
									break;
								default:
									pendingType = -1;
									pendingTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrack = -1;
							}
						}
				);
			}
			else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
			// Permission has already been granted
			switch (type) {
			// Each request code maps to its RingtoneManager type; any other code does nothing.
			case PERMISSION_SET_RINGTONE:
				setAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION:
				setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM:
				setAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// The request is finished here, so the pending markers are reset.
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Used when the app cannot write system settings; it explains why, then opens the system
	 * screen, whose return is handled in onActivityResult.
	 */
	private void requestWriteSettingsForSound(int type, int track) {
		pendingType = type;
		pendingTrack = track;

		// Refusing or cancelling discards the pending request, so onActivityResult does not
		// continue it.
		showMessage(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettingsIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);

							// The data uri names this package, so the settings screen opens
							// directly on this app's entry.
							writeSettingsIntent.setData(Uri
									.parse("package:com.solvivel.laguromantis.rockterkeren"));
							startActivityForResult(writeSettingsIntent,
									REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingType = -1;
							pendingTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				}
		);
	}

	/**
	 * The view is found lazily and cached; nothing happens if the layout lacks it.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * -1 means no explicit colour: the active colour then comes from the toolbar theme's text
	 * colour, and if that theme attribute is missing the previous active colour stays.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.getTextColor(this, themeId));
			}
		}
		else {
			this.activeColor = color;
		}

		// The inactive colour starts equal to the active one and changes only when the toolbar
		// theme resolves, so with no theme both indicator states look alike.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTextColor(this, themeId), activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);

		if (playIcon != null) {
			playIcon.setColorFilter(activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);

		if (title != null) {
			title.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);

		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);

		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator later re-tint them for the actual modes.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);

		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Hands the chosen track to SetRingtoneService after checks in order: external storage
	 * mounted, a playlist present, a valid index, not a live stream, and for ringtones a phone
	 * radio; each failure shows its own toast.
	 */
	private void setAsSound(int track, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}

				if (item != null) {
					// Live streams have no fixed file to use as a sound, so they are refused with
					// a message naming the sound type.
					if (item.source.isLive()) {
						Toast
								.makeText(this, getString(
										R.string.unable_to_set_live_stream,
										getSoundName(ringtoneType)),
										Toast.LENGTH_LONG)
								.show();
					}
					else if ((!hasPhone())
							&& (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// A ringtone needs telephony, so devices where hasPhone is false are
						// refused for TYPE_RINGTONE only.
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						// The service receives the item, the playlist folder for locating bundled
						// files, and the RingtoneManager type.
						Intent intent = new Intent(this,
								SetRingtoneService.class);

						intent.putExtra(
								"com.solvivel.laguromantis.rockterkeren.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.solvivel.laguromantis.rockterkeren.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent
								.putExtra(
										"com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_TYPE",
										ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast
							.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Marks the track current, gives the playlist to the service and sends a play action for that
	 * index.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		// The item is checked through the adapter, so a track beyond the adapter's rows is not
		// sent to the service.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView
				.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(track);
		}

		// Nothing is sent without a connected service; the shared startPosition and autoplay flags
		// are reset so the track starts from its beginning.
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());

			intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TRACK_INDEX", track);
			startService(intent);

			// Forcing a fresh lookup makes updatePlayerViews reload the title from the service for
			// the new track.
			titleView = null;

			// If the service is not yet bound, the same intent is also used to bind; the
			// connection callback then refreshes the views.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerViews();
			}
		}
	}

	private void setTrackTitle(String title) {
		// Recorded even when the view is missing, so the text survives in the bundle and the
		// Stopped-state checks can compare against it.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private String getSoundName(int ringtoneType) {
		String soundName;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundName = getString(R.string.alarm_sound);
			break;
		default:
			// Callers pass only the three RingtoneManager types; anything else throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return soundName;
	}

	/**
	 * Lower-cases the fixed simple name: "Audio" gives "audio_event".
	 */
	private static String eventName() {
		return (AT_SIMPLE_NAME.toLowerCase() + "_event");
	}

	/**
	 * Asks the manager to build the playlist from the resource arrays and save it afterwards; the
	 * result arrives as PLAYLIST_EXPANDED, which also stops the progress indicator started here.
	 */
	private void expandPlaylist() {
		Context appContext = this.getApplicationContext();
		Intent intent = new Intent(
				"com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.action.EXPAND", null, appContext,
				Audio278151_PlaylistManager.class);

		// An empty shell with path, saved modes and owner is given to the manager through its
		// static setter before the intent is sent, so the service fills in this object's settings.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);

		expander.path = PLAYLIST_KEY;
		expander.folderType = Playlist.FolderType.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerName = this.getClass().getName();
		Audio278151_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio278151_track_files);
		intent.putExtra(
				"com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio278151_track_titles);
		intent
				.putExtra(
						"com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio278151_track_descriptions);
		intent
				.putExtra(
						"com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio278151_track_types);
		intent.putExtra("com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME",
				"Audio278151_playlist.json");
		// With this flag the manager saves after expanding, so the PLAYLIST_EXPANDED branch of the
		// receiver does not save again.
		intent.putExtra(
				"com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows progress in the refresh item, or defers it until the menu exists.
		startProgress();
	}

	/**
	 * Attaches an adapter the first time and only swaps its playlist afterwards, so scroll state
	 * and row views are reused when a new list arrives.
	 */
	private void updatePlaylistView() {
		if (recyclerView != null) {
			RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();

			if (currentAdapter == null) {
				AudioListAdapter adapter = new AudioListAdapter(this,
						this,
						this, playlist,
						R.layout.audio_list_row_audio278151);

				recyclerView.setAdapter(adapter);
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter) currentAdapter;

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the first fully visible row saved by savePlayerState, 0 if nothing was
			// saved.
			SharedPreferences prefs =
					getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int index = prefs.getInt(KEY_LIST_ITEM_INDEX, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending restore waits until both the playlist and the service are available;
			// whichever arrives last triggers it.
			if (pendingRestore && (playlist != null) && (audioService != null)) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				// Playback restarts at track 0 when the service is stopped, or is paused
				// on a different playlist.
				if (audioService.isStopped() || (audioService.isPaused() && (!isSame))) {
					playTrack(0);
				}

				pendingRestore = false;
			}
		}
	}

	/**
	 * Reads the stored mode name, defaulting to OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences keyValues = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (keyValues != null) {
			String repeatMode = keyValues.getString(KEY_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());

			// valueOf returns a constant or throws, so the fallback chain below runs only when the
			// preferences object is null.
			mode = Playlist.RepeatMode.valueOf(repeatMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getSavedRepeatMode, with SEQUENTIAL as the default name and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences keyValues = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (keyValues != null) {
			String shuffleMode = keyValues.getString(KEY_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());

			mode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the list position, and the playback state and current index when a playlist exists,
	 * into the per-activity preferences.
	 */
	private void savePlayerState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, for example on an empty list, and is stored as 0
			// so the later scroll stays in range.
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(KEY_LIST_ITEM_INDEX, index);

					if (playlist != null) {
						editor.putString(KEY_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when this activity's playlist is the one loaded in the connected service; the
	 * controls act on the service only in that case.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null) &&
				(playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean canWrite;

		// Before API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime
		// check is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}

		return canWrite;
	}

	private boolean hasPhone() {
		TelephonyManager tel = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE, as on
		// devices without a cellular radio, returns false.
		boolean hasPhone = ((tel == null) || (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

		return hasPhone;
	}

	/**
	 * -1 means no colour: the controls background keeps its colour, while applyTheme takes -1 as a
	 * request to derive colours from the theme.
	 */
	@Override
	protected final void onColorsResolved(int controlsColor, int toolbarTextColor) {
		if (controlsColor != -1) {
			this.controlsColor = controlsColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(this.controlsColor);
			}
		}

		applyTheme(toolbarTextColor);
	}

	/**
	 * Builds the long-press menu for a valid row; every entry uses the row position as its item
	 * id, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// The track-info entry appears only for a non-null item, while the sound and share
				// entries depend on the feature switches.
				contextMenu.add(
						CONTEXT_GROUP_ABOUT, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, matching the refusal in setAsSound.
			if (ringtoneEnabled && hasPhone()) {
				contextMenu.add(
						CONTEXT_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				contextMenu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				contextMenu.add(CONTEXT_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(CONTEXT_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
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
	 * Negative indices are ignored, so only a real row starts playback.
	 */
	@Override
	public final void onTrackClicked(int index) {
		if (index >= 0) {
			playTrack(index);
			eventName();
			getString(R.string.Audio278151_activity_title);
		}
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio278151_activity_title);
	}

	@Override
	protected final boolean isActivityEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Resumes a sound request after the system write-settings screen: if access was granted and a
	 * request is pending, it moves on to the storage step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingTrack != -1)) {
					requestStorageForSound(pendingType, pendingTrack);
				}
			}
			else {
				// Without access the pending request is dropped.
				pendingType = -1;
				pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id; play, pause and stop work only with a connected
	 * service.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					// Plays the playlist's current track, or index 0 without a playlist.
					intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.TRACK_INDEX", (playlist != null)
							? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE",
							0);
					startService(intent);
					eventName();
					getString(R.string.Audio278151_activity_title);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list redraws to show it.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.Direction.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, based on the persisted mode rather than
				// the playlist's field.
				Playlist.ShuffleMode mode = getSavedShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getSavedRepeatMode();

				switch (mode) {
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
	 * The group id picks the action and the item id gives the track position; anything unhandled,
	 * or with id -1, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
			case CONTEXT_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Sound requests check write-settings access first; the storage permission
					// step follows either now or after onActivityResult.
					if (canWriteSettings()) {
						requestStorageForSound(PERMISSION_SET_RINGTONE, position);
					}
					else {
						requestWriteSettingsForSound(PERMISSION_SET_RINGTONE, position);
					}
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageForSound(PERMISSION_SET_NOTIFICATION, position);
					}
					else {
						requestWriteSettingsForSound(PERMISSION_SET_NOTIFICATION, position);
					}
				}
				break;
			case CONTEXT_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageForSound(PERMISSION_SET_ALARM, position);
					}
					else {
						requestWriteSettingsForSound(PERMISSION_SET_ALARM, position);
					}
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (shareEnabled) {
					// The chooser opens only when a share text could be built, and a toast
					// explains the other outcomes.
					Intent intent = null;

					if (playlist != null) {
						AudioItem itemToShare = playlist.getItem(position);

						if (itemToShare != null) {
							String text = describeTrack(itemToShare);

							// Falls back to the media source title when the description comes back
							// empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										MediaSource.getTitle(this, sourceId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast
									.makeText(
											this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Both branches only store the item and show the progress dialog; onPrepareDialog then
			// chooses the Shoutcast, asset or remote fetch.
			case CONTEXT_GROUP_ABOUT:
				if (playlist != null) {
					AudioItem itemToUse = playlist.getItem(position);

					if (itemToUse != null) {

						if (!itemToUse.source.isLive()) {
							trackInfoItem = itemToUse;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
						else {
							trackInfoItem = itemToUse;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;
			case CONTEXT_GROUP_CACHE:
				if (playlist != null) {
					AudioItem itemToUse = playlist.getItem(position);

					// Only cacheable, non-live items are downloaded; a connected cache service is
					// called directly, otherwise the same request goes out as a service intent.
					if ((itemToUse != null) && itemToUse.isCacheable()
							&& (!itemToUse.source.isLive())) {
						if (cacheService != null) {
							// The last argument differs between CACHE and QUEUE: true here and in
							// the intent's AUTOPLAY extra, false for a queued download.
							cacheService.download(itemToUse.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", itemToUse.uri);
							intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", true);
							startService(intent);
						}

						eventName();
						getString(R.string.Audio278151_activity_title);
					}
				}
				break;
			case CONTEXT_GROUP_QUEUE:
				if (playlist != null) {
					AudioItem itemToUse = playlist.getItem(position);

					if ((itemToUse != null) && itemToUse.isCacheable()
							&& (!itemToUse.source.isLive())) {
						if (cacheService != null) {
							cacheService.download(itemToUse.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI", itemToUse.uri);
							intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_GROUP_UNQUEUE:
				// Cancelling a queued download needs the bound cache service; no intent fallback
				// exists for it.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem itemToUse = playlist.getItem(position);

					if (itemToUse != null) {
						cacheService.cancelDownload(itemToUse.uri);
					}
				}
				break;
			// Both groups start the selected track.
			case CONTEXT_GROUP_PLAY_NOW:
				playTrack(position);
				eventName();
				getString(R.string.Audio278151_activity_title);
				break;
			case CONTEXT_GROUP_NORMAL:
				playTrack(position);
				eventName();
				getString(R.string.Audio278151_activity_title);
				break;
			// Applies only when the row is the current track of the playlist the service is
			// playing: PLAYING pauses it, PAUSED stops it.
			case CONTEXT_GROUP_PLAYING:
				if ((audioService != null) && (playlist != null)) {
					boolean matches = (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(position));

					if (matches) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_GROUP_PAUSED:
				if ((audioService != null) && (playlist != null)) {
					boolean matches = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrent(position));

					if (matches) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Resets a played track: the current one is also sought to 0, and its cache progress
			// is cleared; the list redraws only if something changed.
			case CONTEXT_GROUP_PLAYED:
				boolean itemSelected = false;

				if ((audioService != null) && (playlist != null)) {
					boolean matches = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrent(position));

					if (matches) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						itemSelected = true;

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						itemSelected = true;
					}
				}

				if (itemSelected) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			// Removes the cached file for the track, directly or through a DELETE intent when the
			// cache service is not bound.
			case CONTEXT_GROUP_DELETE:
				if (playlist != null) {
					AudioItem itemToRemove = playlist.getItem(position);

					if (itemToRemove != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(itemToRemove.uri);
						}
						else {
							Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.FROM_URI",
									itemToRemove.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		else {
			handled = false;
		}

		return (handled || super.onContextItemSelected(item));
	}

	/**
	 * Sets up controls and the list, restores dialog and progress state, then either asks the
	 * manager for the playlist or builds it directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActivity(R.string.Audio278151_activity_title);

		// The controls layout is a ViewStub that is inflated here; if inflation yields nothing the
		// stub is hidden.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			controls.setInflatedId(View.NO_ID);

			View view = controls.inflate();

			if (view == null) {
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Becomes true when a restored bundle holds a track-info item, meaning a fetch must
		// resume.
		boolean gettingTrackInfo = false;

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restores the fields saved in onSaveInstanceState; the dialogs themselves are brought
		// back by the legacy showDialog mechanism, which calls onPrepareDialog with these values.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML7);
			trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

			// Shows the last status text at once instead of waiting for a service broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		pendingRestore = false;

		// If the manager is busy, no new request is sent; its finishing broadcast delivers the
		// playlist.
		if (!Audio278151_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio278151_track_types, R.array.Audio278151_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// One day normally, but 0 when a track-info dialog or fetch is being restored.
				loadPlaylist(((!showingTrackInfo) && (!gettingTrackInfo)) ? DEFAULT_LOAD_AGE_MILLISECS : 0);
			}
			else {
				// A non-expandable playlist is built in place from the four resource arrays with
				// the saved modes and shown without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = PLAYLIST_KEY;

				Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio278151_track_files,
						R.array.Audio278151_track_titles,
						R.array.Audio278151_track_descriptions,
						R.array.Audio278151_track_types);

				builder.folderType = Playlist.FolderType.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerName = this.getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
		}
		else {
			// On a fresh start during a manager operation the flags are computed here, since no
			// bundle supplies them.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio278151_track_types, R.array.Audio278151_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running gets its progress indicator back.
			if (Audio278151_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyTheme to take colours from the toolbar theme; onColorsResolved may override
		// them later.
		applyTheme(-1);
	}

	/**
	 * Creates the two dialogs once; their contents are filled in onPrepareDialog on each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// OK and cancel both clear showingTrackInfo, so the dialog is
									// not reopened after rotation.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops a running fetch and drops the dialog; with no task
							// running the cancel does nothing further.
							if (infoLoadTask != null) {
								infoLoadTask.cancel(true);
								infoLoadTask = null;
								trackInfoItem = null;

								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
			);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Pins the share item to the bar when enabled and keeps the refresh item only for
	 * manager-loaded playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			// Replays a progress request made before refreshItem existed.
			if (startProgressWhenReady) {
				startProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.createOptionsMenu(inflater, menu));
	}

	/**
	 * Stops a running metadata fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles the option items; any id not marked handled also goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh) {
			// The list position is saved before expanding, so it can be restored when the new
			// playlist is shown.
			savePlayerState();
			expandPlaylist();
			eventName();
			getString(R.string.Audio278151_activity_title);
			handled = true;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
		}
		else if (id == R.id.repeat_mode_off) {
			// The repeat items count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.share) {
			// Prefers the service's track title, unless it is empty or equals the no_track string,
			// adds a stream's uri, and otherwise describes the playlist's current item.
			String shareText = "";

			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();

				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle
						.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if ((audioItem != null) && audioItem.isStream()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += audioItem.uri;
				}
			}
			else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}

			// Falls back to the media source title when no text could be built.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, MediaSource.getTitle(
						this, sourceId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here means the list position survives even if the process is killed while in the
		// background.
		savePlayerState();
		retaining = false;
	}

	/**
	 * For the info dialog it fills each section from the fields; for the progress dialog it starts
	 * the fetch that later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;

		if (id == DIALOG_TRACK_INFO) {
			// Each section of heading, divider line and text is shown only when its value is
			// non-empty, and hidden as a whole otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (textView != null) {
					// An empty title shows the track_has_no_title placeholder instead of a blank
					// row.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the text is laid out;
							// restoring the saved offset before layout would have no content
							// height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// With no item there is nothing to fetch, and the progress dialog is removed in a
			// posted runnable rather than during its own preparation.
			if (trackInfoItem != null) {
				// Live items query the stream's Shoutcast metadata unless their uri equals
				// lastBadHtml, in which case empty metadata is shown at once.
				if (trackInfoItem.source.isLive()) {
					if (isNewHtml(trackInfoItem.uri)) {
						final AudioItem itemToUse = trackInfoItem;
						trackInfoItem = itemToUse;

						// The listener object wraps this activity and the item; the task is stored
						// in infoLoadTask so cancelling the progress dialog can stop it.
						ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(new Audio278151_ShoutcastListener(this, itemToUse));

						infoLoadTask = streamTask;
						streamTask.execute(itemToUse.uri);
					}
					else {
						showTrackInfo(trackInfoItem,
								TrackMetadata.empty());
					}
				}
				else {
					// Non-live items are read either from a bundled asset file or from a remote
					// uri, and both report to the same listener.
					final AudioItem itemToUse = trackInfoItem;
					final InfoLoadTask.Listener listener = new InfoLoadTask.Listener() {
						@Override
						public void onInfoLoaded(TrackMetadata result) {
							showTrackInfo(itemToUse, result);
						}
					};

					trackInfoItem = itemToUse;

					if (itemToUse.isAsset()) {
						if (playlist == null) {
							// The asset folder comes with the playlist. A recreated screen
							// prepares this dialog before its playlist has loaded, so the
							// playlist receiver starts the fetch once it is here.
							return;
						}
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);

						infoLoadTask = assetTask;

						try {
							String assetUri = itemToUse.uri;
							String folder = playlist.folder;

							// Assets sit under the playlist folder when one is set, giving a path
							// such as folder + "/" + uri.
							if ((folder != null) && (!folder.equals(""))) {
								assetUri = folder + "/" + assetUri;
							}

							assetTask.execute(getAssets().openFd(assetUri));
						}
						catch (IOException e) {
							// An unreadable asset ends the fetch and shows the dialog with empty
							// metadata.
							e.printStackTrace();
							infoLoadTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(itemToUse, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);

						infoLoadTask = remoteTask;
						remoteTask.execute(itemToUse.uri);
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the radio items in the shuffle and repeat submenus to match the persisted modes each
	 * time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu sub = item.getSubMenu();

			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int id;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				else {
					id = R.id.shuffle_mode_on;
				}

				MenuItem shuffleItem = sub.findItem(id);

				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu sub = item.getSubMenu();

			if (sub != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int id;

				switch (repeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatItem = sub.findItem(id);

				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Request codes equal the PERMISSION_SET_* types, so a grant maps straight to the sound type;
	 * the track comes from pendingTrack.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[],
			int[] grantedResults) {
		switch (requestCode) {
		case PERMISSION_SET_RINGTONE:
			// Only a non-empty result whose first entry is granted proceeds; denial simply drops
			// the request.
			if ((grantedResults.length > 0) && (grantedResults[0] ==
					PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_SET_NOTIFICATION:
			if ((grantedResults.length > 0) && (grantedResults[0] ==
					PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_SET_ALARM:
			if ((grantedResults.length > 0) && (grantedResults[0] ==
					PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
			break;
		}

		// The pending request ends here whatever the outcome.
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Returning to a manager-loaded playlist reloads it, expanding again if the manager reports
	 * EXPANDED or reading the saved file if it reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio278151_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_LOAD_AGE_MILLISECS);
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
	 * Marks that a configuration change is retaining the activity.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and progress state that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch is in flight, and its presence is what onCreate
		// checks.
		if (trackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString(KEY_LAST_BAD_HTML7, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live view so a rotated dialog reopens at the same
		// place.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service, registers the three broadcast receivers and refreshes the player
	 * views.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bind while the first is still connecting.
		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;

			Intent intent = new Intent("com.solvivel.laguromantis.rockterkeren.audio.action.START", null, this,
					AudioService.class);

			// The same player type 0 as the play button's intent.
			intent.putExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receives playback state, position, now-playing text, track change and error broadcasts;
		// AudioServiceReceiver handles them only while this playlist is playing.
		if (audioServiceReceiver == null) {
			IntentFilter intents = new IntentFilter(
					"com.solvivel.laguromantis.rockterkeren.broadcast.STATE_CHANGED");

			intents.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intents.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.POSITION_CHANGED");
			intents.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.TRACK_CHANGED");
			intents.addAction("com.solvivel.laguromantis.rockterkeren.broadcast.ERROR");
			intents.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intents);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intents = new IntentFilter(
					"com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_SET");

			intents.addAction("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.ERROR");
			intents.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intents);
			}
		}

		// Receives the manager's load, save, expand and error results for this playlist.
		if (playlistManagerReceiver == null) {
			IntentFilter intents = new IntentFilter(
					"com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intents.addAction("com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intents.addAction("com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intents.addAction("com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intents.addAction("com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.ERROR");
			intents.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intents);
			}
		}

		// With no service connected yet, this only disables the seek bar; onServiceConnected
		// refreshes again.
		updatePlayerViews();
	}

	/**
	 * Saves the playlist, stops background work, blinking and bindings, and releases view
	 * references, reversing what onStart set up.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving.
		if ((playlistExpandable) && (!Audio278151_PlaylistManager.isSaving(
				this))) {
			savePlaylistToFile();
		}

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
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Each receiver is unregistered only if onStart registered it, and nulled so the next
		// onStart registers again.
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

		// Nulling seekBar also ends the progressUpdater loop, which stops rescheduling when the
		// bar is null.
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	/**
	 * Expands the refresh item's action view as a progress indicator, or records the request when
	 * the menu has not been built yet.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears any deferred request as well, so a later onCreateOptionsMenu does not restart the
	 * indicator.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Re-reads the seek bar and syncs it, the times, the title and the play/pause buttons with the
	 * service; with no service or another playlist playing, the bar is just disabled.
	 */
	private void updatePlayerViews() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				// Without a loaded track the bar resets to 0 while staying enabled.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();

					// A position or duration of -1 shows "0:00" instead of being formatted.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					// While playing, progressUpdater is scheduled one second ahead and keeps
					// rescheduling itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar bar,
									int progress,
									boolean fromUser) {
								// Only user drags seek, and only when the service plays this
								// playlist; the time label follows the thumb either way.
								if (fromUser && (audioService != null)) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}

									setCurrentTime(TimeFormat.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar bar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar bar) {
							}
						}
						);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Polls the service position once a second while it is playing and stops rescheduling once
	 * playback stops or the seek bar is released.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The playlist is handed over through the manager's static setter and then saved to the same
	 * JSON file that loadPlaylist reads.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.action.SAVE", null, this,
				Audio278151_PlaylistManager.class);
		intent.putExtra(
				"com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.FILENAME", "Audio278151_playlist.json");
		Audio278151_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
	 * again.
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

	// Hands a freshly loaded playlist to the service, carrying over the current track
	private void syncServicePlaylist(Playlist current) {
		if ((audioService != null) && (current != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// The service's playlist, if any, decides whether the new list may take over the
				// current track.
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(playlist)) {
					// When the two lists differ and are not the same playlist, the method returns
					// without handing anything to the service.
					if (!servicePlaylist.isSamePlaylist(current)) {
						return;
					}

					// The service's index is trusted only if it still points at the item the
					// service is playing; otherwise that item is looked up in the new list, first
					// as an item, then by uri.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1)
							|| (!AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();

						index = -1;

						if (item != null) {
							index = current.indexOf(item);

							if (index == -1) {
								index = current.indexOfUri(item.uri);
							}
						}
					}

					// For example, a playing item found at position 5 of the new list makes 5
					// current; if not found the index stays -1 and the current index is left
					// unchanged.
					if (current.isValidIndex(index)) {
						current.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state so row indicators match
				// what is actually playing.
				current.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(current);
			audioService.startPosition = 0;
		}
	}

	/**
	 * On connect it adopts or supplies a playlist, starts blinking if playback is paused, runs any
	 * pending restore and refreshes the indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The service instance is read from the binder's serviceReference field.
			audioService =
					(AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlayerViews();

			if (audioService.getPlaybackState() ==
					AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service gets this activity's playlist without starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// When both describe the same playlist, the service's instance replaces the
					// local one, so index and state changes made by either side are seen by both.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					RecyclerView.Adapter currentAdapter =
							recyclerView.getAdapter();

					if (currentAdapter != null) {
						AudioListAdapter adapter =
								(AudioListAdapter) currentAdapter;

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (pendingRestore) {
					playTrack(0);
					pendingRestore = false;
				}
			}

			// Indicators follow the persisted modes, not whichever playlist won above.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(@SuppressWarnings("UnusedParameters") ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Records the cache service and gives it the cache data file name once connected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService =
					(AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.queueFile("Audio278151_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
	 * missing saved file triggers an expansion, and an expansion error stops the progress
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service's list with
				// the old local list.
				boolean isCurrentlyPlaying =
						((audioService != null)
								&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist current = Audio278151_PlaylistManager.getCurrentPlaylist();

				if (current != null) {
					playlist = current;
					// The persisted shuffle and repeat modes override whatever modes the loaded
					// list carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();
					// A fetch that was waiting for the playlist is restarted: removeDialog makes
					// showDialog rebuild the dialog so onPrepareDialog runs again.
					if (trackInfoItem != null && infoLoadTask == null) {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// A loaded list is saved back through the manager; expanded lists are saved by
					// the manager itself.
					savePlaylistToFile();

					// When the service was empty or playing this playlist, it receives the new
					// instance.
					if (isCurrentlyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerViews();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved file available, the playlist is built from resources instead.
				expandPlaylist();
			}
			else if ("com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentlyPlaying = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist current = Audio278151_PlaylistManager.getCurrentPlaylist();

				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();
					if (trackInfoItem != null && infoLoadTask == null) {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (isCurrentlyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The indicator started in expandPlaylist stops here whether or not a playlist
				// came back.
				stopProgress();
			}
			else if ("com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.solvivel.laguromantis.rockterkeren.Audio278151.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
						"com.solvivel.laguromantis.rockterkeren.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The status extra must be a PlaylistStatus name, since valueOf throws on any
					// other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopProgress();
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
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.solvivel.laguromantis.rockterkeren.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Updates the player UI from AudioService broadcasts; everything is ignored unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist()) {
				if ("com.solvivel.laguromantis.rockterkeren.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent
							.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.STATE");

					intent.getIntExtra("com.solvivel.laguromantis.rockterkeren.extra.PLAYER_TYPE", 0);

					// The state extra must be a PlaybackState name, since valueOf throws
					// otherwise.
					switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing resets the time to "0:00", shows the pause button and stops
					// blinking before the new track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					// updatePlayerViews also restarts the once-a-second progress polling.
					case Playing:
						updatePlayerViews();
						updatePlayPauseButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets the bar and time and clears the title unless it already reads
					// no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}

					// Rows redraw after any state change so their playing and paused markers
					// follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.solvivel.laguromantis.rockterkeren.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int progress = intent
								.getIntExtra("com.solvivel.laguromantis.rockterkeren.extra.SEEK_POSITION", 0);

						seekBar.setProgress(progress);
						String currentTime = TimeFormat.format(progress);

						setCurrentTime(currentTime);
					}
				}
				else if ("com.solvivel.laguromantis.rockterkeren.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.NOW_PLAYING_TEXT");

					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if ((audioService != null)
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						// While stopped, a real title is blanked instead of replaced, consistent
						// with the Stopped branch.
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				}
				else if (!"com.solvivel.laguromantis.rockterkeren.broadcast.TRACK_CHANGED".equals(action)
						&& "com.solvivel.laguromantis.rockterkeren.broadcast.ERROR".equals(action)) {
					// Error messages replace the title line; TRACK_CHANGED is excluded from this
					// branch and handled by none.
					String errorMessage = intent
							.getStringExtra("com.solvivel.laguromantis.rockterkeren.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Walks the playlist on a background thread and reconciles each cached item's availability and
	 * status with the files on disk and the service's playback, then redraws the list if anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * doInBackground dereferences owner directly, so it must be assigned before execute.
		 */
		Audio278151 owner;

		@Override
		final protected Object doInBackground(Object[] urls) {
			boolean updated = false;

			if ((owner.playlist != null)
					&& (owner.cacheService != null)) {
				// Availability depends on the cache policy: with caching off, every cached item is
				// marked unavailable.
				boolean keepFiles = CachePolicy.isCacheAvailable();
				boolean resumeQueued =
						CachePolicy.shouldResumeQueued();

				// With a connected service, play states are reconciled too; without one, only
				// availability is checked.
				if (owner.audioService != null) {
					boolean isSame = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// The current item counts only when the service plays this same playlist;
					// otherwise an empty item matches nothing.
					AudioItem currentItem = (isSame
							? owner.audioService.getCurrentItem() : AudioItem.empty());
					int index = 0;
					int n = owner.playlist.size();

					// isCancelled is checked on every pass, so the cancel in onStop stops the loop
					// between items.
					while (index < n && !isCancelled()) {
						AudioItem audioItem = owner.playlist.getItem(index);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);

							if (!owner.cacheService.contains(uri)) {
							}
							else {
								CacheItem cacheItem = owner.cacheService
										.getItem(uri);
								boolean available = false;

								// An entry stays available only if caching is allowed and its file
								// still exists at the service's path.
								if (cacheItem.available && keepFiles) {
									if (owner.cacheService != null &&
											uri != null &&
											uri.length() > 0) {
										File file = new File(owner.cacheService.getPath(uri));

										if (file.exists()) {
											available = true;
										}
										else {
											available = false;
										}
									}
								}

								if (available) {
								}
								else if (cacheItem.available) {
									owner.cacheService.setAvailable(uri, false);
									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads resume only when the policy allows it, and only
								// for cacheable, non-live items.
								if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable() && (!audioItem.source.isLive())) {
										owner.cacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING mark left on a track that is not
									// current is reset to STOPPED.
									if (!isSame || !isCurrentItem) {
										owner.cacheService.setStatus(uri,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current item's status is set from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if (isSame && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(
												uri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										owner.cacheService.setStatus(
												uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}

						index++;
					}
				}
				else {
					int index = 0;
					int n = owner.playlist.size();

					while (index < n && !isCancelled()) {
						AudioItem audioItem = owner.playlist.getItem(
								index);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (!owner.cacheService.contains(uri)) {
							}
							else {
								// Same availability rule as the branch above, without touching
								// play states.
								boolean available =
										owner.cacheService.getItem(uri).available;
								boolean keep = false;

								if (available && keepFiles) {
									if (owner.cacheService != null &&
											uri != null &&
											uri.length() > 0) {
										File file =
												new File(owner.cacheService.getPath(uri));

										if (file.exists()) {
											keep = true;
										}
										else {
											keep = false;
										}
									}
								}

								if (keep) {
								}
								else if (available) {
									owner.cacheService.setAvailable(uri, false);
									updated = true;
								}
							}
						}

						index++;
					}
				}
			}
			else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
			}

			// The flag tells onPostExecute whether any cache entry changed.
			return new Boolean(updated);
		}

		/**
		 * Runs on the UI thread; the list redraws only if the task was not cancelled and something
		 * changed.
		 */
		@Override
		final protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			if ((!isCancelled()) && updated &&
					(owner.recyclerView != null)) {
				RecyclerView.Adapter adapter =
						owner.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		final protected void onCancelled() {
		}
	}
}

/*
 * Shows one playlist as a list with a control bar, and drives playback by sending intents to a
 * bound AudioService while reading its state straight from the service object. The list is built
 * from resource arrays, or, when it can be expanded, loaded, expanded and saved by
 * Audio152723_PlaylistManager, which answers through local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the service and registers the receivers, and onStop saves an expandable
 * list, unbinds and unregisters, so the service reference and receivers are live only between the
 * two. AudioServiceReceiver updates the seek bar, title and buttons only while the service holds a
 * list that isSameAs this screen's. A per-track context menu sets a track as a phone sound after
 * permission checks, shares it, or opens a track info dialog filled by a background lookup.
 */
package com.galrivio.naserqatmi;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Screen that lists one playlist's tracks and drives the bound AudioService and AudioCacheService
 * from a control bar, a per-track context menu and the options menu. Its list and the service's
 * list are kept as one object whenever isSameAs allows it.
 */
public class Audio152723 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.EpisodeOpenListener,
		PlaylistAdapter.ContextMenuListener,
		AudioListAdapter.ItemSelectionListener,
		AudioListAdapter.ItemMenuListener {
	/**
	 * Dialog ids for the showDialog and onCreateDialog pair: 2 is the filled track info dialog, 3
	 * the progress dialog that is up while a lookup runs.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_INFO = 3;

	// permission request codes
	private static final int REQUEST_SET_AS_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve twice: as the type remembered in pendingPermissionType and as the
	 * requestCode of requestPermissions, so onRequestPermissionsResult can map each back to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_SET_AS_NOTIFICATION = 2;
	private static final int REQUEST_SET_AS_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes a pending sound
	 * request only for this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// context menu groups
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	/**
	 * The group id of each entry picks the action in onContextItemSelected, while the item id
	 * carries the track index; onCreateItemContextMenu adds only groups 1 to 4 and 6.
	 */
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_GET_INFO = 6;
	private static final int CONTEXT_MENU_SYNC_AND_PLAY = 11;
	private static final int CONTEXT_MENU_SYNC = 12;
	private static final int CONTEXT_MENU_UNSYNC = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_AGAIN = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as MAX_AGE_MILLISECS when the saved playlist file
	 * is loaded; 0 is sent instead while the track info dialog is being restored.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	// state:
	private static boolean initialized = true;
	/**
	 * Static, so shared by every instance; isParentReachable asks it whether the material theme is
	 * supported.
	 */
	private static AndromoActivity.ThemeSupport themeSupport = new AndromoActivity.ThemeSupport();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy; it is null until the first
	 * bind completes, so control paths check it before building intents from its action getters.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered; registerAudioServiceReceiver and
	 * unregisterAudioServiceReceiver use the null check so the receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog; its scroll
	 * view's offset is read into trackInfoScrollY when state is saved.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description, saved and restored across rotation; set to 0 whenever a
	 * new lookup finishes so a fresh dialog opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * These texts are filled by setTrackInfo or the lookup callbacks and written to the instance
	 * state, so the dialog can be rebuilt after a configuration change without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; non-null means a lookup is running or about to start.
	 * It is saved as a Parcelable, and onCreate treats its presence as a pending dialog.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	InfoTask infoTask;
	/**
	 * URI compared by isNewBadHtml; a live stream whose URI equals it is not queried again. Saved
	 * in the instance state under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports it for the resource arrays; the list then comes from
	 * the manager service, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next bind plays track 0, or the next adapter refresh does if the service is
	 * stopped or paused on another list; each of those paths clears it.
	 */
	private boolean reloadPending;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The menu's refresh entry, kept only while refreshNeeded is true; its action view is expanded
	 * while the manager expands the list.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * expand the action once refreshItem is set; it is saved across rotation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh entry; it is set only when the list is
	 * expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is up; saved so onCreate can tell a dialog restore apart
	 * and load the list with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's list. When the service already holds a non-empty list that isSameAs it, the
	 * field is switched to the service's object, so both share one cursor and one set of modes.
	 */
	private Playlist playlist;
	private AudioCacheInterface cacheSource;
	/**
	 * These views are looked up lazily with findViewById; titleView and seekBar are cleared in
	 * onStop, and titleView also in playTrack, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not set yet; onCreate replaces it with the default accent, which later feeds the
	 * station name used in share texts.
	 */
	int accentColor = -1;

	// for checking permission:
	private int pendingPermissionType = -1;
	/**
	 * Type and track index of a set-as-sound request waiting on a permission prompt, -1 in both
	 * meaning none. They survive the trip to the settings screen or the permission dialog and are
	 * reset after each answer, denial or cancel.
	 */
	private int pendingPermissionIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast object is reused, so quick mode changes replace its text rather than building a
	 * new toast each time.
	 */
	private Toast toast = null;
	/**
	 * Both are overwritten by applyColors during onCreate: foreColor tints the transport controls
	 * and the active shuffle or repeat icon, indicatorColorFilter tints an inactive one.
	 */
	private int foreColor = -536870913;
	private int indicatorColorFilter = -536870913;
	/**
	 * bindRequested stops onStart from binding a second time while a bind is in flight;
	 * serviceBound turns true only once onServiceConnected runs. onStop unbinds whenever
	 * bindRequested is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set true here; each gates both its context menu entry and the matching branch in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * The visibility the next blink tick applies; it flips on each tick, so the time alternates
	 * between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted here
	 * may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotationIndex = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; whichever comes first,
	 * onServiceConnected or a refreshAdapter with a bound service, consumes it and resets it to
	 * -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Callbacks for the AudioService binding started in onStart and playTrack.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service object is taken from the binder's reference; later steps still check it
			// for null before use.
			AudioBinder binder = (AudioBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Controls are refreshed first, so they show any playback already running before the
			// list handoff below.
			refreshPlayerState();
			// A service already paused on this list restarts the blinking of the current time.
			if ((audioService != null) &&
				(isPlayingPlaylist()) &&
				(audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTimeBlink();
			}

			// Either adopts the service's list or hands it this one. A non-empty service list that
			// isSameAs this one replaces the field and the adapter's list, so both work on one
			// object; a missing or empty service list is replaced by this one. A non-empty service
			// list that differs is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) &&
					(serviceList.size() != 0)) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						// Every handoff sets player type 0 and turns the cache use off. The track
						// to play is passed separately as TRACK_INDEX in the start intent.
						audioService.playerType = 0;
						audioService.setActive(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setActive(false);
				}

				// A pending auto-play index wins over reloadPending; both are cleared afterwards
				// so a later refreshAdapter does not start the track a second time.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					reloadPending = false;
				}
				else if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}

			// The icons are drawn from getShuffleMode and getRepeatMode, which read the saved
			// preferences first.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag drops and audioService keeps its value; playTrack binds again on its
			// next call because serviceBound is false.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			cacheService.loadCache("audio_cache.dat");
			cacheService.startMerge("Audio152723_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSource = null;
		}
	};

	// toggles the current time view on and off while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Ticks before the controls are inflated, or after the view is lost, do nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays: the runnable posts itself again on the seek
	 * bar only while the service reports playing, so a pause ends the loop, and refreshPlayerState
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is treated as unknown: the bar is given -1, which SeekBar
					// clamps to 0, and the time reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatPosition(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the parent activities, taken from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int foreColor) {
		// A color of -1 means no swatch color is available; the bar background is then left alone
		// and only the foreground colors are applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(foreColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the material theme is supported.
		return themeSupport.supportsTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; the permission itself is checked again. If it is now granted
		// the remembered request resumes, otherwise the record is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) &&
						(pendingPermissionIndex != -1)) {
					requestSetAsSound(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		// Buttons are told apart by view id; a null view is ignored.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this list to the service, then asks it through an intent to play the
			// list's current index, or 0 without a list, with player type 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.galrivio.naserqatmi.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this list, previous is sent to it; otherwise only the list's
			// own cursor moves and the rows are redrawn, so nothing starts playing.
			if (isPlayingPlaylist()) {
				final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			// Same split as previous: the service steps when it plays this list, else the local
			// cursor advances in MANUAL mode.
			if (isPlayingPlaylist()) {
				final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes; setShuffleMode applies, stores
				// and toasts the new one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with
			// its own toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu, and -1 means the entry is
		// not a track entry.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// Set only in the share branch, and only when an item was found, so an activity is started
		// only then.
		Intent shareIntent = null;

		switch (item.getGroupId()) {
			// Remembers the track and shows the progress dialog; onPrepareDialog for
			// DIALOG_GETTING_INFO then starts the lookup for pendingItem.
			case CONTEXT_MENU_GET_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;

			case CONTEXT_MENU_SET_RINGTONE:
				// Setting a sound first needs the write-settings permission, checked only from
				// Android M; without it the user is offered the system settings screen, and
				// onActivityResult resumes the request. Storage permission is then checked inside
				// requestSetAsSound.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetAsSound(REQUEST_SET_AS_RINGTONE, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_AS_RINGTONE, index);
					}
				}
				break;

			case CONTEXT_MENU_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetAsSound(REQUEST_SET_AS_NOTIFICATION, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_AS_NOTIFICATION, index);
					}
				}
				break;

			case CONTEXT_MENU_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetAsSound(REQUEST_SET_AS_ALARM, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_AS_ALARM, index);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The text goes out as plain text through an ACTION_SEND intent.
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getStationName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Only cacheable tracks that are not live streams qualify. A PLAY intent for this
			// index, carrying the list id, the manager's action prefix, the title and a
			// PendingIntent for loading the saved playlist file, is wrapped in a PendingIntent and
			// given to the cache service along with the download request, with autoplay set.
			case CONTEXT_MENU_SYNC_AND_PLAY:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) &&
						(audioItem.isCacheable()) &&
						(!audioItem.type.isLiveStream())) {
						// Request codes come from IdGenerator.next(); PendingIntents that match in
						// action, data, component and request code count as one, with extras
						// ignored in that match.
						int requestCode = IdGenerator.next();
						Playlist currentList = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.galrivio.naserqatmi.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.galrivio.naserqatmi.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							playIntent.putExtra("com.galrivio.naserqatmi.extra.PLAYLIST_ID", currentList.id);
						}
						playIntent.putExtra("com.galrivio.naserqatmi.extra.PLAYLIST_MANAGER_PREFIX",
								Audio152723_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.galrivio.naserqatmi.extra.TITLE", title);
						}
						Intent loadIntent = Audio152723_PlaylistManager.createLoadIntent(this, "Audio152723_playlist.json");
						playIntent.putExtra("com.galrivio.naserqatmi.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service gets a direct call; otherwise the same request
							// goes to it as a DOWNLOAD intent that also starts the service.
							if (cacheService != null) {
								cacheService.enqueueDownloadWithAutoplay(audioItem.uri, false, true, autoplayIntent);
							}
							else {
								Intent syncIntent = new Intent("com.galrivio.naserqatmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								syncIntent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", audioItem.uri);
								syncIntent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY", true);
								syncIntent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(syncIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// The same track filter as sync-and-play, but the download is requested without
			// autoplay.
			case CONTEXT_MENU_SYNC:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) &&
						(audioItem.isCacheable()) &&
						(!audioItem.type.isLiveStream())) {
						if (cacheService == null) {
							Intent syncIntent = new Intent("com.galrivio.naserqatmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							syncIntent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", audioItem.uri);
							syncIntent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY", false);
							startService(syncIntent);
						}
						else {
							cacheService.enqueueDownload(audioItem.uri, false);
						}
					}
				}
				break;

			case CONTEXT_MENU_UNSYNC:
				// Cancelling a download needs the bound cache service; without it this entry does
				// nothing.
				if ((playlist != null) && (cacheService != null)) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both entries start this index through playTrack, which also hands the service this
			// list.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_AGAIN:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the service is playing this list and the index is
				// its current one.
				if ((audioService != null) &&
					(playlist != null) &&
					(playlist.isSameAs(audioService.getPlaylist())) &&
					(playlist.isCurrentIndex(index))) {
					audioService.playerType = 0;
					audioService.setActive(false);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case CONTEXT_MENU_STOP:
				if ((audioService != null) &&
					(playlist != null) &&
					(playlist.isSameAs(audioService.getPlaylist())) &&
					(playlist.isCurrentIndex(index))) {
					audioService.playerType = 0;
					audioService.setActive(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Rewinds a track: when the service is on this index of this list it seeks to 0 and
			// the cache's stored progress for the track is reset too; for any other track only the
			// stored progress is reset, which needs the cache service. Rows are redrawn only when
			// one of these ran.
			case CONTEXT_MENU_RESTART:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if ((playlist.isSameAs(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(index))) {
						audioService.playerType = 0;
						audioService.setActive(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// A bound cache service deletes the cached file directly; otherwise a DELETE intent
			// starts the service with the track's URI.
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.galrivio.naserqatmi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else {
							cacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;

			// Unknown groups go to the base class, which gives its own answer instead of true.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts reach only receivers in this process; this one manager registers and
		// unregisters every receiver of the screen.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio152723_activity_title);

		// The controls layout is swapped into the stub. An inflated id of View.NO_ID lets the
		// inflated view keep its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// A null inflate result hides the stub so the control bar takes no space.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Every control of the bar routes to onClick, which tells them apart by view id.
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

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that changes to the items do not change the list's
		// own size, so it can skip relayout of the list itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only replaced when still -1, the unset marker.
		if (accentColor == -1) {
			accentColor = AppUtils.getDefaultAccent(this);
		}
		// True when the restored state shows the info dialog or a lookup in progress; such a
		// restore loads the saved list with a max age of 0 rather than one day.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// These keys must match the ones written in onSaveInstanceState, including the
			// LastBad7Html spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last shown title is put back at once so the bar does not flash no_track before
			// the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restored so onCreateOptionsMenu expands the refresh action again if an expansion was
			// showing progress.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which leaves auto-play off.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared at each creation.
		reloadPending = false;

		// When the manager is idle, the list is loaded, or built here for a list that cannot be
		// expanded. When the manager is busy, its broadcast will deliver the list, so only the
		// refresh flags and progress action are set up.
		if (!Audio152723_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio152723_track_types,
					R.array.Audio152723_track_files);

			// For example, with showingTrackInfo false and no pending lookup the max age is
			// 86,400,000; with the info dialog being restored it is 0.
			if (playlistExpandable == true) {
				refreshNeeded = true;

				loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLIS : 0L);
			}
			else {
				// A list that cannot be expanded is built straight from the resource arrays. It
				// uses the same name and id as expandPlaylist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio152723/playlist_0";
				builder = builder.addTracks(this,
						R.array.Audio152723_track_files,
						R.array.Audio152723_track_titles,
						R.array.Audio152723_track_descriptions,
						R.array.Audio152723_track_types);
				builder.startMode = Playlist.StartMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				// audioService is still null here because binding starts in onStart, so
				// refreshAdapter only sets the adapter and scroll position and auto-play waits for
				// onServiceConnected.
				refreshAdapter();
			}
		}
		else {
			// Restored state already carries the expandable and refresh flags; a fresh start
			// computes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio152723_track_types,
						R.array.Audio152723_track_files);
				refreshNeeded = playlistExpandable;
			}

			// A running expansion shows the progress action, or marks it pending until the menu
			// exists.
			if (Audio152723_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad is placed in its layout slot; onDelayedAdLoad repeats this call.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotationIndex = display.getRotation();
		}

		// -1 makes applyColors take the foreground from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Inflated with no parent; onPrepareDialog fills it each time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both ways of closing clear the flag, so a later save does not bring the
						// dialog back, and let the control bar follow the service again.
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
							registerAudioServiceReceiver();
							refreshPlayerState();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
							registerAudioServiceReceiver();
							refreshPlayerState();
						}
					})
					.create();

			case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and discards the dialog with removeDialog, so the
				// next request builds a new one; this happens only while a task exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is always shown as an action with the share icon while sharing is on;
		// otherwise it is removed.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only for an expandable list, and a progress request made
		// before the menu existed is applied now.
		if (refreshNeeded == true) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running lookup and drops the service reference; the binding itself is released
		// in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// handled stays false for the shuffle entries, and for the repeat entries without a list,
		// so those also reach the base class.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.share:
				// The service's current track is preferred: its title goes into listening_to
				// unless empty or equal to the no_track text, and its URI follows after a space
				// when the item is playable. Without a service track the list's current item is
				// used, and the station name is the last fallback.
				String shareText = "";
				String status, url;
				if ((audioService != null) &&
					(audioService.hasTrack())) {
					status = audioService.getTrackTitle();
					if ((status != null) &&
						(status.length() > 0) &&
						(!status.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, status);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isPlayable()) {
							url = audioItem.uri;
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += url;
						}
					}
				}
				else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getStationName(this, accentColor));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			// The scroll position is saved first because the expanded list replaces the adapter's
			// data and refreshAdapter scrolls back to the saved index.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			// Scrolling to the current track happens only when the service plays this list and it
			// has a current index; anything else shows a toast.
			case R.id.goto_current_track:
				if ((isPlayingPlaylist()) && (playlist.getCurrentIndex() != -1) && (layoutManager != null)) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here lets restoreScrollPosition return to the same row after a reload.
		saveScrollPosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Runs on each show: every field appears with its heading and divider when
				// non-empty, and all three are hidden otherwise, so a reused dialog keeps no rows
				// from an earlier track.
				if ((showingTrackInfo) &&
					(trackInfoView != null)) {
					TextView textView;
					View line;
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						// An empty or missing title shows the track_has_no_title text.
						title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description text
								// has been laid out.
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
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_INFO:
				// Every lookup runs while the progress dialog is up, and every path ends in the
				// track info dialog, the failure toast of an asset that cannot be opened, or a
				// cancel.
				final AudioItem item = pendingItem;
				if (item == null) {
					// Without an item the progress dialog is removed and an error toast shown,
					// both from a posted runnable.
					if (handler != null) handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_INFO);
							Toast.makeText(Audio152723.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				// A stream is queried only when its URI differs from lastBadHtml, which holds the last
				// stream without a status page. Otherwise the dialog shows without listener stats.
				if (item.type.isLiveStream() == true) {
					if (isNewBadHtml(item.uri) == true) {
						pendingItem = item;
						// The metadata task gets a callback object built with this activity and
						// the item.
						MetadataTask metadataTask = new MetadataTask(new Audio152723$16(this, item));
						infoTask = metadataTask;
						metadataTask.execute(item.uri);
					}
					else {
						if (handler != null) handler.post(new Audio152723$18(this, item));
					}
					return;
				}
				pendingItem = item;
				// A file's tags fill artist, album and year.
				final MetadataCallback receiver = new Audio152723$17(this, item);
				// Assets are opened with AssetManager.openFd, which throws IOException for a
				// missing asset or one stored compressed.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(receiver);
					infoTask = assetTask;
					try {
						String assetName = item.uri;
						// Assets live under the playlist folder when it is set. For example,
						// folder "tracks" and uri "a.mp3" open "tracks/a.mp3". A list still being
						// loaded after a rotation has no folder yet.
						String assetFolder = (playlist != null) ? playlist.folder : null;
						if ((assetFolder != null) &&
							(!"".equals(assetFolder))) {
							assetName = assetFolder + "/" + assetName;
						}
						assetTask.execute(getAssets().openFd(assetName));
					} catch (IOException e) {
						e.printStackTrace();
						// Lookup state is cleared before the failure is posted, so a save in
						// between does not store a lookup that will not finish.
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio152723$19(this));
						}
					}
					return;
				}
				// Any other track is looked up by its URI with the same callback as assets.
				RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
				infoTask = remoteTask;
				remoteTask.execute(item.uri);
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleModeMenu;
		MenuItem shuffleModeSubItem;
		if (shuffleModeItem != null) {
			shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Marks the submenu entry matching the saved shuffle mode.
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleModeSubItem = shuffleModeMenu.findItem(itemId);
				if (shuffleModeSubItem != null) {
					shuffleModeSubItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatModeMenu;
		MenuItem repeatModeSubItem;
		if (repeatModeItem != null) {
			repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the starting choice; the switch covers the three modes.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				repeatModeSubItem = repeatModeMenu.findItem(itemId);
				if (repeatModeSubItem != null) {
					repeatModeSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_AS_RINGTONE:
			// Only the first result is read since one permission is requested; an empty array,
			// given when the request is interrupted, counts as denied.
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_AS_NOTIFICATION:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_AS_ALARM:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The record is cleared after every answer, including codes handled by the base class.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to a stopped screen refreshes an expandable list: it is expanded again when
		// the manager reports EXPANDED, or loaded with a one-day max age when it reports SAVED.
		if (playlistExpandable == true) {
			AdManager.refresh();
			PlaylistStatus status = Audio152723_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is written only while a lookup is running; onCreate uses its presence to
		// restore the dialog.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live scroll view so the restored dialog opens at the same
		// place.
		if ((showingTrackInfo) &&
			(trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds once per start; BIND_AUTO_CREATE creates the service if it is not running.
		if ((serviceBound == false) &&
			(bindRequested == false)) {
			bindRequested = true;
			final Intent startIntent = new Intent("com.galrivio.naserqatmi.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The control bar follows the service from now until onStop, or until the track info
		// dialog takes over.
		registerAudioServiceReceiver();

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrivio.naserqatmi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrivio.naserqatmi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Covers the manager's loaded, not-loaded, saved, expanded and error broadcasts; the
		// receiver lives from start to stop, and onRestart asks the manager again for a list it
		// saved or expanded meanwhile.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Puts the controls in line with the service, or resets them to no_track while it is not
		// bound.
		refreshPlayerState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved on each stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio152723_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// onServiceDisconnected is not called for a normal unbind, so serviceBound is cleared here
		// by hand.
		if (bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unregisterAudioServiceReceiver();
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The views are looked up again on the next use.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Builds title (artist, album, year) with missing parts left out, appends the URI for a
	 * playable item and wraps it all in listening_to. With no title the bare URI is used, and with
	 * neither the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// For example, title T, no artist, album A and year Y give T (A, Y); title T with
				// only year Y gives T (Y); with artist R and year Y, T (R, Y).
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// isPlayable decides whether the URI is appended; the title is non-empty in this
				// branch, so a space always separates the two.
				text = item.isPlayable() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			}
			else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request, then needs WRITE_EXTERNAL_STORAGE: when granted it acts at once and
	 * clears the record; when a rationale is due it asks in a dialog first; otherwise the system
	 * prompt opens with the type as request code and onRequestPermissionsResult finishes the job.
	 */
	private void requestSetAsSound(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The recorded type doubles as request code, mapping the
									// answer back to a sound type.
									ActivityCompat.requestPermissions(Audio152723.this,
											new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
			switch (type) {
				case REQUEST_SET_AS_RINGTONE: setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
				case REQUEST_SET_AS_NOTIFICATION: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
				case REQUEST_SET_AS_ALARM: setAsSound(index, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver; the
	 * latter leads to an expansion.
	 */
	private void loadPlaylist(final long freshness) {
		Intent loadIntent = new Intent("com.galrivio.naserqatmi.Audio152723.PlaylistManager.action.LOAD", null, this, Audio152723_PlaylistManager.class);
		loadIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME", "Audio152723_playlist.json");
		loadIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
		startService(loadIntent);
	}

	/**
	 * Fills the dialog texts for a live stream. With stats other than the ListenerStats.empty()
	 * object, the title gets the current song below two line separators and a block lists status,
	 * listeners, peak, max and bitrate, one per line; otherwise only the title is set. Artist,
	 * album and year are cleared each time, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, ListenerStats stats) {
		String shoutcastText;
		if ((stats != null) && (stats != ListenerStats.empty())) {
			String newline = System.getProperty("line.separator");
			// For example, title Radio and song S give Radio, two line separators, then S; an
			// empty song title leaves just Radio.
			trackInfoTitle = (stats.getSongTitle().length() > 0) ?
					item.title + newline + newline + stats.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString((stats.status != 0) ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							stats.currentListeners, stats.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							stats.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							stats.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, stats.bitrate))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
	 * info dialog, which opens at the top.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Makes the control bar follow the service's broadcasts. Registered only when absent, so each
	 * start, and each close of the track info dialog, registers at most one.
	 */
	private void registerAudioServiceReceiver() {
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrivio.naserqatmi.broadcast.STATE_CHANGED");
			filter.addAction("com.galrivio.naserqatmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrivio.naserqatmi.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrivio.naserqatmi.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrivio.naserqatmi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
	}

	/**
	 * Stops the control bar following the service, on stop and while the track info dialog
	 * shows. Closing the dialog registers the receiver again.
	 */
	void unregisterAudioServiceReceiver() {
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
	}

	/**
	 * Sets the control bar's play and pause buttons once from the service, as no broadcast
	 * reaches them while the track info dialog shows.
	 */
	void setTrackInfoButtons() {
		updatePlayButtons((audioService != null) && audioService.isPlaying());
	}

	/**
	 * Ends the lookup once the track info fields are filled: the dialog then shows them from the
	 * top.
	 */
	void finishTrackInfoLookup() {
		infoTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Sequential uses the inactive tint and shuffle the full foreground color; a mode outside the
	 * two gets the plain icon with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColorFilter;
				break;
			case SHUFFLE:
				color = foreColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(indicatorColorFilter, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this list, and shuffles it when turning shuffle on. The service's list
	 * gets the same mode but is shuffled only when there is no local list or hasSameItems reports
	 * a difference from it. The mode is then stored under PLAYLIST_MODE, which getShuffleMode
	 * reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) ||
					(! serviceList.hasSameItems(playlist))) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		// commit writes the preference synchronously before the toast shows.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((msg != null) &&
			(msg.length() > 0)) {
			showToast(msg);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColorFilter;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = foreColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				color = foreColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(indicatorColorFilter, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter, the local list through its field, and the
	 * preference under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((msg != null) &&
			(msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; cancelling
	 * goes to the separate cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener onListener, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onListener)
			.setNegativeButton(android.R.string.cancel, onListener)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	private void updatePlayButtons(boolean playing) {
		// Pause shows only when playing and the service holds this list; for example, a service
		// playing another list leaves Play visible here.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a cache service or with an empty path; otherwise checks that a file exists at
	 * the path the cache service gives for it.
	 */
	private boolean cachedFileExists(String path) {
		return (cacheService != null) &&
				(path != null) &&
				(path.length() > 0) &&
				(new File(cacheService.getCachedPath(path)).exists());
	}

	/**
	 * True only for a non-null URI that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String uri) {
		return	((uri != null) &&
				 (! uri.equals(lastBadHtml)));
	}

	/**
	 * Remembers the request and offers to open the system write-settings screen for this package;
	 * onActivityResult for REQUEST_WRITE_SETTINGS resumes it, and the negative button or a cancel
	 * drops the record.
	 */
	private void requestWriteSettings(int type, final int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.galrivio.naserqatmi"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	// brings the service playlist in line with a newly loaded copy of it
	private void syncServicePlaylist(Playlist newList) {
		if ((audioService != null) && (newList != null)) {
			Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				Playlist.validate();
				// Callers set the playlist field to newList before calling. When the service's
				// list does not match it, newList takes over only if the service's list isSameAs
				// it; otherwise the service keeps its own list untouched.
				if (! playing.matches(playlist)) {
					if (! playing.isSameAs(newList)) {
						return;
					}
					// The cursor is carried over: the service's index is kept while it still
					// points at the service's current item; otherwise newList is searched for that
					// item, then for its URI. For example, a current track moved from index 3 to 5
					// in the reloaded list is found at 5.
					int currIndex = playing.getCurrentIndex();
					if ((currIndex == -1) ||
						(! AudioItem.isSameItem(playing.getItem(currIndex), audioService.getCurrentItem()))) {
						AudioItem currItem = audioService.getCurrentItem();
						if (currItem != null) {
							currIndex = newList.indexOf(currItem);
							if (currIndex == -1) {
								currIndex = newList.indexOf(currItem.uri);
							}
						}
						else {
							currIndex = -1;
						}
					}
					// An index that is not valid, such as -1 when nothing matched, leaves
					// newList's own cursor alone.
					if (newList.isValidIndex(currIndex)) {
						newList.setCurrentIndex(currIndex);
					}
				}
				// The new list takes over the service's playback state.
				newList.state = audioService.getState();
			}
			// Reached whenever the early return did not happen, including when the service had no
			// list.
			audioService.setPlaylist(newList);
			audioService.playerType = 0;
		}
	}

	private void showToast(String msg) {
		if ((msg != null) &&
			(msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * -1 means the foreground comes from the toolbar theme's text color, kept as before if the
	 * theme attribute does not resolve; any other value is used as it is. The shuffle and repeat
	 * indicators then get a tint of it computed from the same theme, or the plain foreground
	 * without one.
	 */
	private void applyColors(final int color) {
		if (color == -1) {
			int themeResId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				foreColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveStyle(this, themeResId));
			}
		}
		else {
			foreColor = color;
		}
		indicatorColorFilter = foreColor;
		int themeResId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			indicatorColorFilter = ThemeAttrs.tintOf(ThemeAttrs.resolveStyle(this, themeResId), foreColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(foreColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(foreColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColorFilter, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColorFilter, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(foreColor);
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a list exists, the index is valid, the
	 * track is not a live stream, and the device has telephony for a ringtone; each failure shows
	 * its own toast. Otherwise SetRingtoneService receives the item, the list's folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if  ((! hasTelephony()) &&
						 (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.galrivio.naserqatmi.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.galrivio.naserqatmi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.galrivio.naserqatmi.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String formattedTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

	/**
	 * Moves the list cursor first, then reads the item through the adapter; nothing is sent
	 * without an item or a service. The service gets this list and an intent for the index; a lost
	 * binding is requested again with the same intent, else the controls refresh at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setActive(false);

			final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.galrivio.naserqatmi.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Clearing titleView makes refreshPlayerState replace the shown title with the
			// service's track title.
			titleView = null;

			if (serviceBound == false) {
				bindRequested = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerState();
			}
		}
	}

	private void setCurrentTimeText(String formattedTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Callers pass only the three RingtoneManager types, each mapped to its label string; any
	 * other type throws.
	 */
	private String getRingtoneLabel(int type) {
		String label;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * statusText keeps the last shown title so onSaveInstanceState can carry it across rotation.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * Gives the manager a list built with name, id and modes but no tracks added, plus the
	 * resource array ids of files, titles, descriptions and types, and asks it to save after
	 * expanding. The result arrives as PLAYLIST_EXPANDED, and the progress action shows until
	 * then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.galrivio.naserqatmi.Audio152723.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio152723_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio152723/playlist_0";
		builder.startMode = Playlist.StartMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The list travels through the manager's static current-playlist slot rather than in the
		// intent; getCurrentPlaylist reads the same slot when the answer comes back.
		Audio152723_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio152723_track_files);
		expandIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio152723_track_titles);
		expandIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio152723_track_descriptions);
		expandIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio152723_track_types);
		expandIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME", "Audio152723_playlist.json");
		expandIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps its list, then restores the scroll
	 * position.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio152723));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// With a bound service, the auto-play index, or track 0 under reloadPending, starts only
		// when the service is stopped or paused on another list, so running playback is not
		// interrupted. For example, a service paused on this same list still consumes
		// autoPlayIndex without playing.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayIndex >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) ||
					(audioService.isPaused() && ! sameList)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else {
				// Without reloadPending nothing more is done.
				if (!reloadPending) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) ||
					(audioService.isPaused() && ! sameList)) {
					playTrack(0);
				}
			}
			reloadPending = false;
		}
	}

	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.galrivio.naserqatmi.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference is read first; the list, the service and OFF are consulted in that
	 * order only when it yields null. Enum.valueOf throws for a stored name that is not a
	 * constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * OFF is the default when nothing is stored, so a fresh install reads OFF rather than null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		return (prefs != null) ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
				null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		return (prefs != null) ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null;
	}

	/**
	 * getPreferences uses this activity's own preference file, separate from the audio preferences
	 * holding the modes.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Besides the first fully visible row, the list's state name and current index are stored in
	 * the same file.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row gives -1, which is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The check that decides whether service broadcasts and controls concern this screen.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) &&
				(playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so true is returned
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
				true;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means none, which hides
	 * the ringtone entry and blocks the ringtone type.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) ||
				(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without the menu item yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Clears the pending flag even when no menu item exists, so a later menu does not show
	 * progress.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is looked up again on every call, since onStop clears it.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Without a service on this list the controls are reset to no_track, the blink stops and
		// the rows are redrawn.
		if ((audioService == null) ||
			(isPlayingPlaylist() == false)) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The service's title replaces the shown one only when nothing else is shown: no
			// titleView, no text, or the no_track text; a now-playing text or error from
			// broadcasts is kept.
			if ((titleView == null) ||
				(statusText == null) ||
				(statusText.equals(getString(R.string.no_track)))) {
				setTrackTitle(audioService.getTrackTitle());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.formatPosition(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int totalTime = audioService.getDuration();
			if (totalTime != -1) {
				setTotalTimeText(TimeFormat.formatPosition(totalTime));
			}
			else {
				setTotalTimeText("0:00");
			}
			// Starts the once-a-second poll while the service plays.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else {
			seekBar.setProgress(0);
		}
		// A new listener is set on each call. A user drag seeks the service only while it plays
		// this list, but the time label follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && (audioService != null)) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.formatPosition(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			}

		});
		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Saves through the manager, passing the list through its static slot before the SAVE intent
	 * is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.galrivio.naserqatmi.Audio152723.PlaylistManager.action.SAVE", null, this, Audio152723_PlaylistManager.class);
		saveIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME", "Audio152723_playlist.json");
		Audio152723_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Leaves the time visible whatever phase the blink stopped in.
	 */
	private void stopTimeBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public void onItemSelected(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry's item id is the track index and its group the action; without an item only
		// the generic header shows and the info entry is left out, while the sound and share
		// entries still appear.
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GET_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio152723_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.galrivio.naserqatmi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galrivio.naserqatmi.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// autostart is decided before the swap, while playlist still holds the old list: true
			// when the service has no list or holds one that isSameAs the old. The new list then
			// gets the saved modes, the service's cursor through syncServicePlaylist, the adapter
			// and icons, and is saved again.
			if ("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean autostart = ((audioService != null) ?
							((audioService.getPlaylist() == null) ||
							 (audioService.getPlaylist().isSameAs(playlist))) :
							false);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio152723_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateModeIcons();
					// The loaded list is written back with the modes just applied.
					savePlaylist();
					if (autostart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlayerState();
					if ((audioService != null) &&
						(isPlayingPlaylist()) &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
			}
			else if ("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list the manager could not load is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except that nothing is saved here, as the expand request
				// asked the manager to save, and the progress action is hidden whether or not a
				// list arrived.
				boolean autostart = ((audioService != null) ?
						((audioService.getPlaylist() == null) ||
						 (audioService.getPlaylist().isSameAs(playlist))) :
						false);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio152723_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateModeIcons();
					if (autostart) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.galrivio.naserqatmi.Audio152723.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The manager reports its status by name; only ERROR_EXPANDING needs handling, to
				// end the progress action. PlaylistStatus.valueOf throws for a name that is not a
				// constant.
				String status = intent.getStringExtra("com.galrivio.naserqatmi.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts while the service plays another list, or before it is bound, are ignored
			// entirely.
			if (! isPlayingPlaylist()) {
				return;
			}

			// Preparing shows pause, stops the blink and resets the time; Stopped resets the bar
			// and blanks the title unless it already reads no_track; Playing refreshes everything;
			// Paused shows play and blinks the time.
			if ("com.galrivio.naserqatmi.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galrivio.naserqatmi.extra.STATE");
				intent.getIntExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopTimeBlink();
						if ((statusText != null) &&
							(! statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerState();
						updatePlayButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after each state change so their indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galrivio.naserqatmi.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Missing position extras read as 0.
					int position = intent.getIntExtra("com.galrivio.naserqatmi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatPosition(position));
				}
			}
			else if ("com.galrivio.naserqatmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. While the service is stopped, a non-empty text
				// blanks the title instead, unless the title already reads no_track, in which case
				// the text is shown.
				String status = intent.getStringExtra("com.galrivio.naserqatmi.extra.NOW_PLAYING_TEXT");
				if ((status == null) ||
					(status.length() == 0)) {
					status = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						 (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) &&
						(!statusText.equals(getString(R.string.no_track)))) {
						status = "";
					}
				}
				setTrackTitle(status);
			}
			else if (!"com.galrivio.naserqatmi.broadcast.TRACK_CHANGED".equals(action) &&
					"com.galrivio.naserqatmi.broadcast.ERROR".equals(action)) {
				// The error message is shown in the title slot when present.
				String error = intent.getStringExtra("com.galrivio.naserqatmi.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Reconciles the cache records of the list's tracks with the files on disk and with the
	 * service's playback, stopping between tracks once cancelled. It returns whether any record
	 * changed, so onPostExecute redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio152723 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			// Without a list or a cache service nothing changes.
			boolean changed = false;

			if ((activity.playlist == null) ||
				(activity.cacheService == null)) {
				return changed;
			}

			boolean cacheAllowed = NetworkPrefs.isDownloadedPlaybackAllowed();
			boolean prefetchAllowed = NetworkPrefs.isAutoDownloadEnabled();

			// With a service, record retention is fixed and the current track's state follows the
			// service; without one only retention is fixed.
			if (activity.audioService != null) {
				boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service holds another list, sameList is false and the state update for
				// the current track below is skipped.
				AudioItem playingItem = (sameList) ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int length = activity.playlist.size();
				for (int i = 0; (i < length) && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isPlaying = item.isSameTrack(playingItem);
					// A retained record loses retention when cached playback is off or its file is
					// gone. A downloaded record that is not retained becomes retained when the
					// file is usable, and is reset to NONE otherwise.
					if (activity.cacheService.hasRecord(uri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						if (cacheItem.retained) {
							if (!(cacheAllowed && activity.cachedFileExists(cacheItem.path))) {
								activity.cacheService.setRetained(uri, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheAllowed && activity.cachedFileExists(cacheItem.path)) {
								activity.cacheService.setRetained(uri, true);
							}
							else {
								activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// With auto-download on, queued tracks that are cacheable and not live are
						// enqueued again; tracks marked playing or streaming that the service is
						// not playing become STOPPED.
						if ((prefetchAllowed) &&
							(state == CacheItem.CacheState.QUEUED)) {
							if ((item.isCacheable()) &&
								(!item.type.isLiveStream())) {
								activity.cacheService.enqueueDownload(item.uri, false);
							}
						}
						else if (((state == CacheItem.CacheState.PLAYING) ||
								  (state == CacheItem.CacheState.STREAMING)) &&
								 ((!sameList) || (!isPlaying))) {
							// sync up local state with service state
							activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// The service's current track gets STREAMING or PLAYING while it plays and
					// PAUSED while paused; any other service state leaves it as it was.
					if ((sameList) &&
						(isPlaying)) {
						CacheItem.CacheState newState;
						if (activity.audioService.isPlaying()) {
							newState = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						}
						else {
							if (!activity.audioService.isPaused()) {
								continue;
							}
							newState = CacheItem.CacheState.PAUSED;
						}
						activity.cacheService.setState(uri, newState);
						changed = true;
					}
				}
			}
			else {
				// Without a service only retention is fixed: a usable retained file, or a record
				// that is not downloaded, is skipped, and any other record counts as changed.
				int length = activity.playlist.size();
				for (int i = 0; (i < length) && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (activity.cacheService.hasRecord(uri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						if (cacheItem.retained) {
							if (cacheAllowed && activity.cachedFileExists(cacheItem.path)) {
								continue;
							}
							activity.cacheService.setRetained(uri, false);
						}
						else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (cacheAllowed && activity.cachedFileExists(cacheItem.path)) {
								activity.cacheService.setRetained(uri, true);
							}
							else {
								activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// A cancelled task, or one that changed nothing, leaves the rows as they are.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

}

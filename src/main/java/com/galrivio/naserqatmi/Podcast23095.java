/*
 * Lists one podcast's tracks in a RecyclerView and controls their playback and downloads through
 * two bound services: an audio service that plays tracks and a cache service that keeps records of
 * downloaded files. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded from a saved JSON file or expanded by the playlist manager service, whose
 * answers arrive as local broadcasts. onStart binds the services and registers four receivers, and
 * onStop undoes each of these steps, so the two must stay paired. A background task brings each
 * track's cache record in line with the files on disk and with the player.
 */
package com.galrivio.naserqatmi;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity passes itself three times to the AudioListAdapter constructor in refreshAdapter, so
 * row taps and row context menus come back to onItemSelected and onCreateItemContextMenu here.
 * Button taps reach onClick.
 */
public class Podcast23095 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.EpisodeOpenListener,
               PlaylistAdapter.ContextMenuListener,
               AudioListAdapter.ItemSelectionListener,
               AudioListAdapter.ItemMenuListener {

    //
    // Internal variables
    //

    private static boolean downloadEnabled;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the "material" theme
     * applies to this activity.
     */
    private static AndromoActivity.ThemeSupport themeSupport = new AndromoActivity.ThemeSupport();

    /**
     * Filled when the audio binding connects and set back to null in onDestroy. Nearly every
     * method checks it for null, because menus and taps can arrive before the connection or after
     * teardown.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * Handles the audio binding that onStart or playTrackAt requests. On connect it decides which
     * playlist object both sides share, starts a cache sync, and plays any track asked for at
     * launch.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries a reference to the service rather than the service itself; the
            // null check a few lines down covers a reference that yields nothing.
            audioService = (AudioService) ((AudioBinder) serviceBinder).serviceReference.get();
            audioBound = true;
            // Both playlists are checked before anything else, so no playback starts until this
            // activity has a playlist.
            progressViewsEnabled();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // With a non-empty playlist already in the service, it is adopted only when it is
                // the same playlist, so playback of another podcast is left alone. With no
                // playlist or an empty one, the service is given this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service's copy of this playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The local field now points at the service's object, so the current index
                        // and state the rows show are the ones the player changes.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(cacheEnabled());
                        cacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service had nothing to play, so this activity's playlist becomes the
                    // service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(cacheEnabled());
                }
                cacheEnabled();

                // bring the cache status in line with the service
                startCacheSync();

                // start the track requested at launch, or the first track
                if (autoPlayTrackIndex >= 0) {
                    // autoPlayTrackIndex comes from the "AutoPlayTrack" intent extra. For example,
                    // 3 plays index 3, and the reset to -1 afterwards keeps a later reconnect in
                    // the next onStart from starting it a second time.
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The menu is rebuilt so that onPrepareOptionsMenu can show or hide "Go to current
            // track" now that the service's playlist is known.
            supportInvalidateOptionsMenu();
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; the service reference stays until onDestroy, and
            // onStop still unbinds because audioBindRequested remains set.
            audioBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Handles the cache binding that onStart requests. Once connected, the cache files are loaded,
     * the adapter is given the cache, and a sync runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((AudioBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            // load an existing cache
            cacheService.loadCache(CACHE_INFO_FILENAME);
            // The shared cache file is loaded first, then the activity's own file is merged in.
            // The LOADED broadcast for either filename starts another sync in
            // AudioCacheServiceReceiver.
            cacheService.startMerge(ACTIVITY_CACHE_INFO_FILENAME);
            cacheEnabled();
            // The service is marked active only when it is playing this very playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            // The adapter needs the cache to draw each row's download state; onStop detaches it
            // again before the cache is saved.
            if (adapter != null) adapter.setCacheSource(cacheService);

            // Both connections start a sync, so whichever of the two arrives second runs a pass
            // that can see both services.
            startCacheSync();
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheService itself stays set here; onStop sets it to null when it unbinds.
            cacheBound = false;
            cacheSource = null;
            cacheEnabled();
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheSource(null);
        }
    };

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop; the null checks there keep any receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set before bindService is called, so another onStart or playTrackAt in the meantime does not
     * bind a second time; onStop clears it after unbinding.
     */
    private boolean audioBindRequested = false;
    private boolean cacheBindRequested;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * -1 means no request is waiting. Together with pendingItemIndex it carries a set-as-sound
     * request (codes 1, 2, 3) across the permission dialogs and the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Set to true when the activity hands over its non-configuration state and set to false in
     * onPause.
     */
    private boolean configChanging;
    private Toast toast = null;
    private boolean blinkVisible = false;
    private int foreColor = -536870913;
    private int indicatorColorFilter = -536870913;
    /**
     * Created with the activity on its thread; task callbacks post their dialog changes through it
     * so that those changes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced whenever the audio service or the playlist manager supplies a playlist object, so
     * other code must not keep its own reference to an older one.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private AudioCacheInterface cacheSource;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    /**
     * True while the refresh spinner should run. It also stays true when startRefreshSpinner ran
     * before the menu item existed, so onCreateOptionsMenu can start it later. It is saved in the
     * instance state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is set for expandable
     * playlists.
     */
    private boolean needsRefresh;
    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand, rather than one built directly in onCreate.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Index to play once the service and playlist are both ready; -1 means none. It is cleared
     * after the first attempt, whether or not a track played.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * onCreate sets it to false, so the play-first-track branches only run if something else sets
     * it.
     */
    private boolean autoPlayFirst;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started sync; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // constants
    private final static String CACHE_INFO_FILENAME = "audio_cache.dat";
    /**
     * The activity-specific cache file is merged on top of the shared file named above; the LOADED
     * broadcast is accepted for either name.
     */
    private static final String ACTIVITY_CACHE_INFO_FILENAME = "Podcast23095_cache.dat";

    // dialogs
    private final static int DIALOG_TRACKINFO = 2;
    /**
     * Dialog ids for showDialog and removeDialog. The progress dialog fetches track info, and the
     * track info dialog shows the result.
     */
    private final static int DIALOG_PROGRESS = 3;

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Each context menu entry is added with one of these as its group id and the track position as
     * its item id, so onContextItemSelected switches on the group and reads the position from
     * getItemId.
     */
    private static final int GROUP_PLAY_AND_DOWNLOAD = 11;
    private static final int GROUP_JUST_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    // track info stuff
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; it is saved in the instance state and applied again
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is kept in the saved state under
     * "GettingTrackInfo", and its presence on restore counts as the info dialog being open.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or onDestroy can stop
     * it.
     */
    InfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Volatile, so a write becomes visible to all threads. It holds the uri of the last live
     * stream whose metadata request failed with html, and isNewBadHtml compares against it so the
     * same stream is not queried again.
     */
    volatile String lastBadHtml;

    //
    // FIELDS
    //

    int accentColor = -1;

    // toggles the visibility of the current time view
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each run, so alternate runs show and hide the time view;
                // for example, starting from false, the first run hides the view and the second
                // shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time text once per run. A position of -1
     * shows "0:00".
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It posts itself again after 1000 ms only while the service is playing, so
                    // the loop ends on its own on pause or stop and has to be posted again to
                    // restart.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressTask, 1000L);
                    return;
                }
                progressViewsEnabled();
            }
        }
    };


    //
    // AudioService Options Handling
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every action is ignored unless the service holds this activity's playlist, so broadcasts
         * from another podcast's playback never touch this list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.galrivio.naserqatmi.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.galrivio.naserqatmi.extra.STATE");
                intent.getIntExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 0);
                // A state change can alter any row's indicator, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.galrivio.naserqatmi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in the broadcast itself, 0 when the extra is absent, so
                    // the view updates without asking the service.
                    int position = intent.getIntExtra("com.galrivio.naserqatmi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    progressViewsEnabled();
                }
            } else if ("com.galrivio.naserqatmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingTextEnabled();

            } else if ("com.galrivio.naserqatmi.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do

            } else if ("com.galrivio.naserqatmi.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galrivio.naserqatmi.extra.ERROR_MESSAGE");
                // setTrackTitle also stores the message in statusText, so an error text survives
                // recreation of the activity.
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then keeps its enum name under
     * "REPEAT_MODE" in a private preferences file. A null or empty toastMessage shows nothing; the
     * menu items pass null and the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;
        SharedPreferences state = getSharedPreferences("com.galrivio.naserqatmi.SoundBoardActivity", Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                // The mode is stored by its enum name, so reading it back needs the enum's valueOf
                // with the same constant names.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // A single Toast is created lazily with empty text and reused, so quick taps on
                // the repeat indicator replace the text instead of queueing several toasts.
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the cache service's local broadcasts. It redraws rows on status changes,
            // reports deletions of this playlist's tracks, and starts a sync after a cache file
            // loads.
            cacheEnabled();
            String action = intent.getAction();
            if ("com.galrivio.naserqatmi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.galrivio.naserqatmi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.galrivio.naserqatmi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                // The uri must be non-empty before the playlist is searched.
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) playlist.indexOf(fromUri);
                }

            } else if ("com.galrivio.naserqatmi.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(fromUri);
                        // The toast appears only when the deleted uri belongs to this playlist;
                        // indexOf returns -1 otherwise.
                        if (index != -1) {
                            Toast.makeText(Podcast23095.this,
                                    getString(R.string.downloaded_file_deleted),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } else if ("com.galrivio.naserqatmi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
                // Only the two files this activity asks the service to load start a sync, because
                // the freshly loaded records may disagree with the files on disk and with the
                // player.
                if (filename != null && (filename.equals(CACHE_INFO_FILENAME) || filename.equals(ACTIVITY_CACHE_INFO_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }

            } else if ("com.galrivio.naserqatmi.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.galrivio.naserqatmi.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galrivio.naserqatmi.extra.ERROR_MESSAGE");
                // Errors show as a long toast, and only when the message is non-empty.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast23095.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrivio.naserqatmi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrivio.naserqatmi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's answers to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylistFromFile, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autostart is computed before the field is replaced. It is true when the service
                // has no playlist or holds the same playlist as the old local one, so the service
                // is only switched to the new object when it was not playing something else.
                boolean autostart = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot, the same slot that
                // setCurrentPlaylist fills before saves, expansions and episode launches.
                Playlist loadedPlaylist = Podcast23095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService keeps the service's current track selected in the new object
                    // before the rows are redrawn.
                    syncWithService(playlist);
                    refreshAdapter();
                    // The freshly loaded playlist is written back through the manager.
                    savePlaylist();
                    if (autostart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    autoPlayEnabled();
                    progressViewsEnabled();
                    cacheEnabled();
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing was loaded, the tracks are expanded from the resource arrays
                // instead, and the manager's EXPANDED broadcast then lands in the next branch.
                expandPlaylist();

            } else if ("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but without a save here, because expandPlaylist
                // already asks the manager to save after expanding, and without auto-play. The
                // spinner stops whether or not a playlist came back.
                boolean autostart = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast23095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();
                    if (autostart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    cacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no playlist came back, so the refresh item does not
                // keep spinning.
                stopRefreshSpinner();

            } else if ("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.galrivio.naserqatmi.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a name it does not know.
                    // Only ERROR_EXPANDING needs an action, which is stopping the spinner that
                    // expandPlaylist started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                    }
                }
            }
        }
    }

    // brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Reconciles the cache records of this playlist's tracks with the files on disk and
            // with the player. It returns true when anything changed so the list is redrawn. It
            // runs on a background thread and reads the activity's fields directly, but holds on
            // to the cache service, which onStop clears while the task may still run.
            final AudioCacheService cacheService = Podcast23095.this.cacheService;
            boolean modified = false;
            if (playlist != null && cacheService != null) {
                // Both preferences are read once per pass. With downloaded playback disallowed,
                // every cache file counts as missing.
                boolean allowDownloadedPlayback = NetworkPrefs.isDownloadedPlaybackAllowed();
                boolean automaticallySaveDownloadedFiles = NetworkPrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the current
                    // track, and the player-state step below is skipped because
                    // isPlayingThisPlaylist is false.
                    AudioItem currentTrack = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int index = 0, size = playlist.size(); index < size; ++index) {
                        // Checked once per track, so the cancel(true) from onStop ends the pass
                        // between tracks rather than partway through one.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentTrack);
                        if (cacheService.hasRecord(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // A retained record whose file is missing, or whose playback is
                            // disallowed, loses the retained flag.
                            if (cacheItem.retained) {
                                boolean cacheExists = allowDownloadedPlayback && cachedFileExists(cacheItem.path);
                                if (!cacheExists) {
                                    cacheService.setRetained(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded record that is not yet retained becomes retained
                                // when its file exists, and drops to NONE when it does not. For
                                // example, with downloaded playback disallowed, cacheExists is
                                // false and the state becomes NONE.
                                boolean cacheExists = allowDownloadedPlayback && cachedFileExists(cacheItem.path);
                                if (cacheExists) {
                                    cacheService.setRetained(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                // Either branch wrote to the record, so the list must be redrawn.
                                modified = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued records are queued for download again only with auto-download
                            // on, and only for remote tracks that are not live streams.
                            if (automaticallySaveDownloadedFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.enqueueDownload(item.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                // A PLAYING or STREAMING record for a track that the player is not
                                // on is left over from earlier playback, so it becomes STOPPED.
                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // the player's current track takes the player's state
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            // This step sits outside the hasRecord check, so the player's current
                            // track takes the player's state even without a prior record. A track
                            // that is neither playing nor paused keeps what the steps above gave
                            // it.
                            if (audioService.isPlaying()) {
                                boolean isStreaming = audioService.isStreaming();
                                // The service decides between streaming and local playback; that
                                // choice selects STREAMING or PLAYING.
                                cacheService.setState(uri, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                modified = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // The same loop without the queue and player-state steps, since both need the
                    // audio service.
                    for (int index = 0, size = playlist.size(); index < size; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(index);
                        if (item == null) continue;
                        // if audio service isn't running, just clean up the leftover downloaded files
                        String uri = item.uri;
                        if (cacheService.hasRecord(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.retained) {
                                boolean cacheExists = allowDownloadedPlayback && cachedFileExists(cacheItem.path);
                                if (!cacheExists) {
                                    cacheService.setRetained(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheExists = allowDownloadedPlayback && cachedFileExists(cacheItem.path);
                                if (cacheExists) {
                                    cacheService.setRetained(uri, true);
                                } else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
            }
            // The result only decides whether onPostExecute redraws the list.
            return modified;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread after the pass. A cancelled task, an unchanged cache or a
            // missing recycler view leaves the list alone.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }


    //
    // Toolbar constraints
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23095_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme support reports the "material" theme for
        // this activity.
        return themeSupport.supportsTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchAccent) {
        // A swatch of -1 is ignored, so the previous toolbar color stays.
        if (swatchColor != -1) toolbarColor = swatchColor;
    }

    //
    // ACTIVITY METHODS
    //

    private static boolean progressViewsEnabled() {
        return false;
    }

    private static boolean nowPlayingTextEnabled() {
        return false;
    }

    private static boolean cacheEnabled() {
        return true;
    }

    private static boolean autoPlayEnabled() {
        return false;
    }

    /**
     * Playlists handed over by the playlist manager get this fixed OFF mode.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        // progressTask sends -1 elsewhere before calling this, so only real positions reach the
        // formatter.
        return TimeFormat.formatPosition(position);
    }

    /**
     * Runs inside the sync task's doInBackground, so this check of the file on disk happens off
     * the UI thread.
     */
    private boolean cachedFileExists(String path) {
        // False without a cache service or with an empty path.
        return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and then kept.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void startCacheSync() {
        // An AsyncTask can execute only once, so each sync needs a new instance. execute() queues
        // tasks on one background thread, so overlapping requests run one after another.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) cacheSyncTask.execute();
    }

    private boolean isNewBadHtml(String uri) {
        // True for a non-null uri that differs from the last html failure. A null uri gives false,
        // so such a live stream skips the metadata request.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void setTrackTitle(String text) {
        // statusText is kept so that onSaveInstanceState can store the line and onCreate can show
        // it again.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    // hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncWithService(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the audio service while keeping the
        // player's current track selected in it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, it simply receives the new one below.
            if (servicePlaylist != null) {
                Playlist.validate();
                // A service playlist that matches the current local playlist needs no index work,
                // and only its state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // The service plays some other playlist, so the method returns before anything
                    // is handed over, leaving that playback alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while its item is the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by uri. For example, a track at index 4
                    // in the old list and index 6 in the new one selects 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or any other invalid index, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new object takes the service's playback state, which onCreateItemContextMenu
                // later reads to choose play, pause and stop entries.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver below registers with this in-process broadcast manager, so only
        // broadcasts sent within the app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // toolbar
        setToolbarTitle(R.string.Podcast23095_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip layout passes when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset accent, which takes the app default; the accent is later used for the
        // station name in share messages.
        if (accentColor == -1) accentColor = AppUtils.getDefaultAccent(this);

        boolean wasShowingTrackInfo;
        // On recreation the info dialog flags, the track info texts, the status line and the
        // refresh flags return from the bundle under the keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            // The key "LastBad7Html" must match the key onSaveInstanceState uses.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was running, so it counts as the dialog showing
            // for the playlist age below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        // track index to auto-play, if any
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing. The index is played once both services and the
            // playlist are ready, in onServiceConnected or refreshAdapter.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is already loading or expanding, as after a rotation, no new request
        // starts; the answer comes through PlaylistManagerReceiver.
        if (!Podcast23095_PlaylistManager.isLoadingOrExpanding(this)) {
            // determine if this playlist needs to get expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23095_track_types, R.array.Podcast23095_track_files);
            if (playlistExpandable) {
                // load the saved playlist; it expires after a day unless track info is being shown
                needsRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The value is 0 when the info
                // dialog is or was open, including a restored pending fetch.
                long maxAgeMillis = ((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);
                loadPlaylistFromFile(maxAgeMillis);
            } else {
                // create the playlist here
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name, modes and episode class as in expandPlaylist, so both ways of
                // building the playlist yield the same settings.
                builder.name = "Podcast23095/podcast_playlist_2";
                builder = builder.addTracks(this, R.array.Podcast23095_track_files, R.array.Podcast23095_track_titles, R.array.Podcast23095_track_descriptions, R.array.Podcast23095_track_types);
                builder.startMode = Playlist.StartMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.episodeClassName = "com.galrivio.naserqatmi.Podcast23095_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the flags already came from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23095_track_types, R.array.Podcast23095_track_files);
                needsRefresh = playlistExpandable;
            }
            // restart the spinner if the playlist is still being expanded
            if (Podcast23095_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }
        // While this activity is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content ad
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is placed in its container; onDelayedAdLoad repeats the call.
        AdManager.loadContentAd(this, adContainer);

        // get display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The default display can be missing, in which case the rotation stays -1.
        if (display != null) displayRotation = display.getRotation();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For DIALOG_PROGRESS it starts fetching
        // info for pendingItem, and every listener ends in showTrackInfo, which removes the
        // progress dialog and opens the info dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS:
                final AudioItem item = pendingItem;
                // With no pending item, as after a restore that happens after the fetch ended, the
                // progress dialog is removed through a post so that the removal runs after this
                // prepare call returns.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream gets a metadata request unless its last request failed
                        // with html, in which case the info dialog opens with empty stats.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            final InfoTaskListener metadataListener = new InfoTaskListener() {
                                @Override
                                public final void onInfoLoaded(AudioItem responseItem, ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }
                                @Override
                                public final void onInfoFailed(AudioItem responseItem, String html) {
                                    if (html != null) {
                                        // Only a failure that carried html is remembered; other
                                        // failures allow a retry next time.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            };
                            // The task is kept in trackInfoTask so that cancelling the progress
                            // dialog can stop it.
                            MetadataTask metadataTask = new MetadataTask(metadataListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        final InfoTaskListener assetListener = new InfoTaskListener() {
                            @Override
                            public final void onInfoLoaded(AudioItem responseItem, ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                            @Override
                            public final void onInfoFailed(AudioItem responseItem, String result) {
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        };

                        // Tracks that are not live streams go to AssetInfoTask when they are
                        // packaged assets and to RemoteInfoTask when they are not.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(assetListener);
                            trackInfoTask = assetTask;
                            try {
                                String file = item.uri;
                                String path = playlist.folder;
                                // A non-empty playlist folder is put in front of the asset name.
                                // For example, folder "tracks" and uri "a.mp3" open
                                // "tracks/a.mp3".
                                if (path != null && !"".equals(path)) file = path + "/" + file;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor.
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(file);
                                assetTask.execute(assetDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the task and pending item are cleared and the
                                // progress dialog is removed, so no info dialog appears.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live track is fetched by its uri.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(assetListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;

            case DIALOG_TRACKINFO:
                // Fills the inflated info view from the trackInfo fields. The title falls back to
                // a "no title" string, and each optional section's heading, rule and text are all
                // visible when its text is non-empty and all GONE when it is not.
                if (showingTrackInfo && trackInfoView != null) {
                    // title
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // artist - make sure it is valid
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    // album - make sure it is valid
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    // year - make sure it is valid
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    // shoutcast server - make sure it is valid
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    // description - make sure it is valid
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the new description
                                // is laid out; ScrollView limits scrollTo to the content height
                                // that exists when it runs.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // restore the saved scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the pending item and
                // removes the dialog, so the next request builds a fresh one. With no task
                // running, nothing happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;

            case DIALOG_TRACKINFO: // track info dialog
                // the views are filled in when the dialog is prepared
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view stays in trackInfoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int id) {
                                // Closing by OK or by cancel clears the flag, so
                                // onSaveInstanceState no longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                // Ids this activity does not own go to the superclass.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        // Binds both services and registers the four local receivers. onStop releases each of
        // them, and the null and requested checks keep a repeated onStart from doing anything
        // twice.
        super.onStart();

        // player type preference
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // start audio service
        if (!audioBound && !audioBindRequested) {
            // Set before bindService, so the audio connection callback and later onStart calls see
            // the request as pending.
            audioBindRequested = true;
            Intent intent = new Intent("com.galrivio.naserqatmi.audio.action.START", null, Podcast23095.this, AudioService.class);
            intent.putExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // start cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The application context is used for the cache intent, so the service is not tied to
            // this activity's context.
            Intent intent = new Intent("com.galrivio.naserqatmi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service as well as binding it keeps it running after onStop unbinds.
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // activity.
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound && cacheService != null) {
            // load an existing cache
            cacheService.loadCache(CACHE_INFO_FILENAME);
            // While the cache is still bound, only the two cache files are reloaded and merged;
            // the LOADED broadcast then starts a sync.
            cacheService.startMerge(ACTIVITY_CACHE_INFO_FILENAME);
        }

        // cache service broadcast receiver
        if (cacheReceiver == null) {
            // Cache broadcasts for downloads, status changes, deletions, loads, cancellations and
            // errors.
            IntentFilter filter = new IntentFilter("com.galrivio.naserqatmi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.DELETED");
            filter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.LOADED");
            filter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // The receiver is created just before registration, so the null check cannot fail.
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // audio service state changed broadcast receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.naserqatmi.broadcast.STATE_CHANGED");
            filter.addAction("com.galrivio.naserqatmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrivio.naserqatmi.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrivio.naserqatmi.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrivio.naserqatmi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // register a receiver for a ringtone set or an error
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.naserqatmi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrivio.naserqatmi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // register a receiver for a playlist loaded, expanded or saved, or an error
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it, then
        // releases everything onStart set up.
        super.onStop();

        // if the playlist is expandable and not already being saved, save the playlist
        if (playlistExpandable && !Podcast23095_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        // get rid of any pending sync operations
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the background thread; the task checks isCancelled
            // between tracks.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind the audio service
        if (audioBindRequested) {
            // Clearing audioBindRequested lets the next onStart bind again. A bind whose
            // connection has not arrived, or whose service disconnected, is released too.
            unbindService(audioConnection);
            // Clearing both flags lets the next onStart bind again.
            audioBound = false;
            audioBindRequested = false;
        }

        // detach the cache from the adapter before the cache is saved
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheSource(null);

        // The cache is saved through the service after the adapter has let go of it.
        AudioCacheService.requestSaveCache(this, cacheService);

        // unbind the cache service
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            // The sync task keeps its own reference, so setting this field to null does not
            // disturb a pass that is still running.
            cacheService = null;
        }

        if (cacheReceiver != null) {
            // Each receiver is unregistered and set to null, so onStart registers it again next
            // time.
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // stop audio service state change receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // stop ringtone set receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // stop playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // reset the status views
        trackTitleView = null;
        // Both views are looked up again the next time they are used.
        seekBar = null;

        // The spinner is stopped and refreshSpinning cleared, so onCreateOptionsMenu will not
        // start it again later.
        stopRefreshSpinner();
    }

    /**
     * The id serves as the request code. PendingIntents that differ only in extras count as equal,
     * so a distinct id keeps each track's play request from replacing another.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String titleText, int id) {
        return PendingIntent.getService(context, id, buildPlayIntent(context, playlist, trackIndex, titleText), 0);
    }

    /**
     * Builds a PLAY request for the audio service carrying the track index, player type, playlist
     * id and manager prefix, plus a pending LOAD request for the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String titleText) {
        Intent intent = new Intent("com.galrivio.naserqatmi.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.galrivio.naserqatmi.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("com.galrivio.naserqatmi.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.galrivio.naserqatmi.extra.PLAYLIST_MANAGER_PREFIX", Podcast23095_PlaylistManager.getActionPrefix());
        // The title is added only when non-empty.
        if (titleText != null && !titleText.isEmpty()) intent.putExtra("com.galrivio.naserqatmi.extra.TITLE", titleText);
        // The load request names the same JSON file that savePlaylist, loadPlaylistFromFile and
        // expandPlaylist use.
        Intent loadIntent = Podcast23095_PlaylistManager.createLoadIntent(context, "Podcast23095_playlist.json");
        intent.putExtra("com.galrivio.naserqatmi.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items come from the inflated menu and are then kept or removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon only when showShareAction is set;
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

        // The refresh item exists only for playlists that need refreshing, and it is remembered so
        // the spinner can expand it.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A start that startRefreshSpinner had to put off, because the item did not exist yet,
            // happens now.
            if (refreshSpinning) startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service holds this playlist and the
        // playlist has a current index.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            // if this playlist is not playing, do not show the "Go to current track" item
            boolean playingThisPlaylist = false;
            if (playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isThisPlaylist && index != -1) playingThisPlaylist = true;
            }
            gotoCurrentTrackItem.setVisible(playingThisPlaylist);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Same test as onPrepareOptionsMenu; when it fails, a toast replaces the
                // navigation.
                boolean opened = false;
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (playingThisPlaylist && index != -1) {
                        Intent episodeIntent = new Intent(this, Podcast23095_Episode.class);
                        // CLEAR_TOP brings back an episode activity already in the back stack
                        // instead of stacking another. The playlist travels through the manager's
                        // static slot, and the index travels as an extra.
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", index);
                        Podcast23095_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                } break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved first, so refreshAdapter scrolls back to it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                } break;

            case R.id.repeat_mode_all:
                // The three repeat items show no toast. With no playlist they stay unhandled and
                // fall through to the superclass.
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
                // Builds the share text. With a track in the service, the text is the listening_to
                // string filled with its title, then a space and the uri; otherwise it comes from
                // the playlist's current item. If the text is still empty, the listening_to string
                // names the station.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String stateText = audioService.getTrackTitle();
                    // A title equal to the no_track string counts as no title, and then only the
                    // uri is shared.
                    if (stateText != null && stateText.length() > 0
                            && !stateText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, stateText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, describeTrack formats the playlist's current item,
                    // with album, artist and date when present.
                    message = describeTrack(playlist.getCurrentItem());
                }
                message = (message.length() != 0) ? message : getString(R.string.listening_to, AppUtils.getStationName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                } break;

            case R.id.shuffle_mode_off: {
                } break;

            case R.id.shuffle_mode_on: {
                } break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent to the service as its own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        // Items left unhandled go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog flags and texts, the refresh flags and the status line; onCreate
        // reads each of them back under the same keys.
        super.onSaveInstanceState(outState);
        // A null pending item is left out, and on restore the missing key reads as null.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // flag this as a config change
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so a recreated or restarted list can scroll
        // back to it.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDestroy() {
        // Any running info fetch is cancelled before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Only the reference is dropped here; onStop already released the binding.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void savePlaylist() {
        // Asks the manager service to save the current playlist to the JSON file.
        Intent savePlaylistIntent = new Intent("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.action.SAVE", null, Podcast23095.this, Podcast23095_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME", "Podcast23095_playlist.json");
        // The playlist must be in the manager's static slot before the service starts, because the
        // manager reads it from there.
        Podcast23095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    public final void onItemSelected(int trackIndex) {
        // A negative index, meaning no row, is ignored.
        if (trackIndex < 0) return;
        // go to the appropriate episode activity
        Intent intent = new Intent(this, Podcast23095_Episode.class);
        // CLEAR_TOP reuses an episode activity already in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast23095_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode activity is started through the ad manager once its ad step finishes.
        AdManager.launchAfterAd(this, new DeferredLaunch(this, intent));
    }

    private static String getEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private String describeTrack(AudioItem model) {
        // Builds the share line for one track. With a title and any of album, artist or date, they
        // follow in parentheses; for example "Ep 1 (Show, Host, <date>) ep1.mp3", or "Ep 1 (Host)
        // ep1.mp3" with only an artist. Without a title, only the uri is used.
        String message = "";
        if (model != null) {
            String title = model.title;
            // A titled track always has its uri appended after a space.
            if (title != null && title.length() > 0) {
                String albumName = model.album;
                String artistName = model.artist;
                String dateString = model.date;
                boolean haveAlbumName = (albumName != null && albumName.length() > 0);
                boolean haveArtistName = (artistName != null && artistName.length() > 0);
                boolean haveDateString = (dateString != null && dateString.length() > 0);
                // The parenthesis opens only when at least one of album, artist or date is
                // present.
                if (haveAlbumName || haveArtistName || haveDateString) {
                    String format = title + " (";
                    if (haveAlbumName) {
                        format += albumName;
                        // With an album, the artist follows after a comma.
                        format = (!haveArtistName) ? format : (format + ", " + artistName);
                        if (haveDateString) {
                            Date date = DateParser.parse(dateString);
                            // The date string is parsed and shown as an abbreviated date after a
                            // comma.
                            format += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else  if (haveArtistName) {
                        format += artistName;
                        if (haveDateString) {
                            Date date = DateParser.parse(dateString);
                            format += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveDateString) {
                        Date date = DateParser.parse(dateString);
                        // A date alone comes straight after the opening parenthesis, with no
                        // comma.
                        format += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title = format + ")";
                }
                if (title.length() > 0) title += " ";
                title += model.uri;
                message = title;

            } else {
                // A track with neither title nor uri gives the listening_to string with an empty
                // name.
                String uri = model.uri;
                if (uri != null && uri.length() > 0) {
                    message = model.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    // button handling

    @Override
    public void onClick(View view) {
        // Play, pause and stop are sent to the service as intents. Previous and next go to the
        // service only while it plays this playlist; otherwise they just move the local selection.
        // The repeat indicator cycles the repeat mode.
        if (view != null) {
            Intent intent = null;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service first takes this playlist, so the PLAY request's index refers to
                    // it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, Podcast23095.this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galrivio.naserqatmi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Podcast23095.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Podcast23095.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, Podcast23095.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // The service plays something else, so only this list's selection moves
                        // and the rows are redrawn; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Podcast23095.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Next advances the local selection in MANUAL mode.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF,
                // with a toast. With no playlist the mode counts as OFF, so the first tap sets
                // ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    private boolean isPlayingThisPlaylist() {
        // "Playing" here means only that the service holds the same playlist, whatever its play
        // state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // If the settings permission was granted on return, the saved sound request is
            // retried; if not, it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) checkRingtonePermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M) the app can always write system settings; from M on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        // The request is kept so onActivityResult can retry it after the user comes back from the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String requestPermissionMessage = getString(R.string.write_settings_permission_request);
        showPermissionRationale(requestPermissionMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for write-settings access for this package,
                        // and its result comes back under request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrivio.naserqatmi"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel, the negative button and a dismissal all drop the waiting
                        // request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void checkRingtonePermission(int requestCode, int itemIndex) {
        // The request is recorded first, so the permission result can find the item again.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Setting a sound needs storage write permission. Without it, a rationale dialog is shown
        // when the system asks for one; otherwise the permission is requested directly.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestPermissionMessage = getString(R.string.file_save_permission_request);
                showPermissionRationale(requestPermissionMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request code doubles as the permission request code,
                                // so onRequestPermissionsResult maps 1, 2 or 3 back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Podcast23095.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already granted, codes 1, 2 and 3 set the ringtone, the
            // notification sound and the alarm sound, and any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // A request carried out at once leaves nothing waiting.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The sound is set only when the first result is a grant; a denial or an empty result does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The waiting request is cleared in every case, including request codes that go to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as having telephony; only PHONE_TYPE_NONE gives
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
            default: nameId = 0;
        }
        // Only the ringtone, notification and alarm types have names.
        if (nameId != 0) return getString(nameId);
        // Any other type throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    private void setAsSound(int itemIndex, int soundType) {
        // Sets a track as a system sound. External storage, a playlist, a valid index and a track
        // that is not a live stream are all required. Ringtones also need telephony, while
        // notification and alarm sounds do not.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // The work is done by SetRingtoneService, which gets the item, the
                            // playlist folder and the sound type; its result comes back as a
                            // broadcast to SetRingtoneReceiver.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.galrivio.naserqatmi.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.galrivio.naserqatmi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.galrivio.naserqatmi.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String soundTypeName = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else {
             // The message names the sound type that could not be set.
             String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
             Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         }
    }

    private void loadPlaylistFromFile(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file. The answer comes as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent loadPlaylistIntent = new Intent("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.action.LOAD", null, this, Podcast23095_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME", "Podcast23095_playlist.json");
        // The maximum age in milliseconds travels with the request; onCreate and onRestart pass
        // one day or 0.
        loadPlaylistIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    private void expandPlaylist() {
        // Asks the manager to fill a new playlist from the resource arrays.
        Intent expandPlaylistIntent = new Intent("com.galrivio.naserqatmi.Podcast23095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23095_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast23095/podcast_playlist_2";
        builder.startMode = Playlist.StartMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.galrivio.naserqatmi.Podcast23095_Episode";
        // An empty playlist with the name and modes goes into the manager's static slot, and the
        // manager adds the tracks from the array ids below.
        Podcast23095_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23095_track_files);
        expandPlaylistIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23095_track_titles);
        expandPlaylistIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23095_track_descriptions);
        expandPlaylistIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23095_track_types);
        expandPlaylistIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME", "Podcast23095_playlist.json");
        // The manager is asked to save after expanding, so the EXPANDED branch of the receiver
        // does not save again.
        expandPlaylistIntent.putExtra("com.galrivio.naserqatmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        // The spinner runs until the receiver sees EXPANDED or an ERROR_EXPANDING status.
        startRefreshSpinner();
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void refreshAdapter() {
        // Shows the current playlist in the list, then plays a track requested at launch if the
        // service allows it.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, and later calls swap its playlist and attach the
        // cache if it is connected.
        if (recyclerView.getAdapter() == null) {
            // The three listener arguments are this activity, which is why it implements the
            // adapter interfaces.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, cacheService));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) adapter.setCacheSource(cacheService);
            }
        }
        // The list scrolls back to the row that saveListPosition recorded.
        restoreListPosition();

        // auto-play the requested track if the service is stopped, or paused on another playlist
        AudioService serviceRef = audioService;
        // Auto-play needs both the playlist and the service; without the service,
        // onServiceConnected handles it instead.
        if (playlist != null && serviceRef != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingOurPlaylist = playlist.isSameAs(serviceRef.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on another
                // playlist, so running playback is never cut off. For example, index 2 with the
                // service paused on another podcast plays index 2.
                if (serviceRef.isStopped() || (serviceRef.isPaused() && !isPlayingOurPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The request is cleared even when nothing played, so it can succeed at most once.
                autoPlayTrackIndex = -1;
            } else {
                // Without a first-track request the method returns here and leaves autoPlayFirst
                // as it is.
                if (!autoPlayFirst) return;
                boolean isPlayingOurPlaylist = playlist.isSameAs(serviceRef.getPlaylist());
                if (serviceRef.isStopped() || (serviceRef.isPaused() && !isPlayingOurPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void restoreListPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            // Reads this activity's own preferences. With nothing saved the index is 0, which
            // scrolls to the top.
            int savedIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The index is set before the item is looked up, so the row shows as current even when
            // nothing plays.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so nothing plays before the adapter exists.
            item = adapter.getItem(trackIndex);
        }
        // Playing needs both an item and the service; the service gets this playlist and is marked
        // active before the PLAY request.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast23095.this, audioService.getClass());
            intent.putExtra("com.galrivio.naserqatmi.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // resume from the saved position
                int position = cacheService.getProgress(item.uri);
                // A saved progress of 0 or more resumes there; a negative value starts from the
                // beginning.
                if (position >= 0) {
                    intent.putExtra("com.galrivio.naserqatmi.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            trackTitleView = null;
            // When not yet bound, the same PLAY intent is used for binding, and onServiceConnected
            // then finishes the setup.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void startRefreshSpinner() {
        boolean spinnerPending;
        // Expanding the refresh item's action view shows the spinner.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            spinnerPending = false;
        } else {
            // start it once the menu item exists
            spinnerPending = true;
        }
        // With no menu item yet, refreshSpinning stays true, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        refreshSpinning = spinnerPending;
    }

    private void stopRefreshSpinner() {
        // Collapsing the action view stops the spinner; refreshSpinning is cleared even when there
        // is no item.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is saved. -1, meaning no row is fully visible, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's state name and current index are saved next to the scroll
                        // row.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, a status of EXPANDED expands again and SAVED reloads the file,
        // for at most a day. Any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistState = Podcast23095_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000L; // maximum age of playlist is 1 day
                loadPlaylistFromFile(maxAgeMillis);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container that onCreate used.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Adds entries only for a valid position. Without the cache service, only the share entry
        // can be added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean selected;
                // A remote track that is not a local file and has no cache entry gets download,
                // stream and playback entries; any other track gets play, pause, stop, rewind and
                // delete entries.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasCacheEntry(item.uri)) {
                    // remote track that is not cached: download, stream and playback options
                    if (downloadEnabled) {
                        // Downloading is offered only when the track is not already queued,
                        // downloading, downloaded or playing. For example, NONE allows it and
                        // QUEUED does not.
                        boolean canDownload = false;
                        String trackUri = item.uri;
                        if (cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getCacheState(trackUri);
                            canDownload = (cacheState != CacheItem.CacheState.QUEUED) &&
                                          (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                                          (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                                          (cacheState != CacheItem.CacheState.PLAYING);
                        }
                        if (canDownload) {
                            // "Download and play" is left out while the track is streaming, which
                            // leaves only the plain download.
                            if (cacheService.getCacheState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_PLAY_AND_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_JUST_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the download is running.
                    boolean nowDownloading = cacheService != null && cacheService.getCacheState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (nowDownloading) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    String trackUri = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getCacheState(trackUri);
                        // Streaming is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        canStream = (cacheState != CacheItem.CacheState.STREAMING) &&
                                    (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                                    (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                                    (cacheState != CacheItem.CacheState.PLAYING);
                    }
                    if (canStream) {
                        menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as selected only when the service holds this playlist and the
                    // row is its current index.
                    selected = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    if (selected && audioService.isPlaying()) menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    // Stop appears for the selected track while it is playing or paused, and
                    // rewind appears once it has moved past position 0.
                    if (selected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        // A track that is not selected can still be rewound when its saved
                        // progress is above 0.
                        menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    selected = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    // The playlist's state, copied from the service in syncWithService, decides
                    // the entries here instead of a fresh query to the service.
                    AudioService.PlaybackState state = playlist.state;
                    // Play appears unless this is the selected track and it is playing.
                    if (!selected || state != AudioService.PlaybackState.Playing) menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    if (selected) {
                        // Pause also covers a track that is still preparing.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped) menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // a cached track can be deleted
                    if (item != null && cacheService.hasCacheEntry(item.uri)) {
                        menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid position when sharing is enabled.
            if (shareEnabled) menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position set in onCreateItemContextMenu; -1 goes to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            AudioService tempAudioService = audioService;
            boolean tracked = false;
            switch (item.getGroupId()) {
                case GROUP_REWIND:
                    // seek the current track to the start, or reset its saved resume position
                    if (tempAudioService != null && playlist != null) {
                        boolean canSave = false;
                        // For the current track the player seeks to 0 and its saved progress is
                        // reset; for any other track only the saved progress is reset. The rows
                        // are redrawn after either.
                        if (playlist.isSameAs(tempAudioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            tempAudioService.playerType = 2;
                            tempAudioService.setActive(true);
                            tempAudioService.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(index), 0);
                            canSave = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            canSave = true;
                        }
                        if (canSave) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case GROUP_STREAM:
                case GROUP_PLAY:
                    // Stream and play both go through playTrackAt, which decides streaming or
                    // local playback in the service.
                    playTrackAt(index);
                    tracked = true;
                    break;

                case GROUP_JUST_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem model = playlist.getItem(index);
                        // Only remote tracks that are not live streams are downloaded.
                        if (model != null && model.isRemote() && !model.type.isLiveStream()) {
                            // With the cache bound the download is queued directly; otherwise the
                            // cache service receives a DOWNLOAD intent without auto-play.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(model.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.galrivio.naserqatmi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", model.uri);
                                downloadIntent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem model = playlist.getItem(index);
                        if (model != null) cacheService.cancelDownload(model.uri);
                    }
                    break;

                case GROUP_PLAY_AND_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem model = playlist.getItem(index);
                        if (model != null && model.isRemote() && !model.type.isLiveStream()) {
                            // A fresh request code keeps this play request's PendingIntent apart
                            // from the others.
                            int reqCode = IdGenerator.next();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, index, model.title, reqCode);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    // The cache service fires the play request when the download
                                    // completes, so playback starts from the downloaded file.
                                    cacheService.enqueueDownloadWithAutoplay(model.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galrivio.naserqatmi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", model.uri);
                                    downloadIntent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                tracked = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case GROUP_PAUSE:
                    // Pause acts only on this playlist's current track in the service.
                    if (tempAudioService != null && playlist != null && playlist.isSameAs(tempAudioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        tempAudioService.playerType = 2;
                        tempAudioService.setActive(true);
                        Intent pauseIntent = new Intent(tempAudioService.getPauseAction(), null, Podcast23095.this, tempAudioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case GROUP_STOP:
                    // Stop follows the same rule as pause.
                    if (tempAudioService != null && playlist != null && playlist.isSameAs(tempAudioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        tempAudioService.playerType = 2;
                        tempAudioService.setActive(true);
                        Intent stopIntent = new Intent(tempAudioService.getStopAction(), null, Podcast23095.this, tempAudioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                // Deleting directly or through a DELETE intent both end with the
                                // DELETED broadcast, whose receiver shows the toast.
                                cacheService.deleteCache(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.galrivio.naserqatmi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem model = playlist.getItem(index);
                            if (model != null) {
                                // The share text comes from describeTrack; an empty result falls
                                // back to the station name.
                                String message = describeTrack(model);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getStationName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    } break;

                case GROUP_RINGTONE:
                    // Each sound entry acts only when its enabled flag is set. When system
                    // settings cannot be written yet, permission for that is asked first, and the
                    // same request code and position are kept for the retry.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // The item is stored before the dialog opens because onPrepareDialog
                            // reads pendingItem to start the fetch.
                            pendingItem = trackItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            if (tracked) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private void showTrackInfo(final AudioItem responseItem, final ListenerStats stats) {
        // Fills the track info fields from a fetch result and opens the info dialog. The task and
        // pending item are cleared at once, so a later cancel of the progress dialog finds nothing
        // to stop.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted through the handler, so it runs on the handler's thread
            // whatever thread called the listener.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // The test compares by identity with ListenerStats.empty(), so only real stats
                    // fill the server section.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A song title follows the track title after a blank line.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = responseItem.title + newline + newline + stats.getSongTitle();
                        } else {
                            trackInfoTitle = responseItem.title;
                        }
                        // Online or offline status, current and unique listeners, peak, maximum
                        // and bitrate each take a line in the server section.
                        trackInfoShoutcast = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                             getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
                                             getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                                             getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                                             getString(R.string.metadata_bitrate, stats.bitrate);

                    } else {

                        trackInfoTitle = responseItem.title;
                        trackInfoShoutcast = "";
                    }

                    // A fetch result carries no artist, album or year, so those sections are
                    // emptied and hidden when the dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, and the scroll offset resets
                    // so a new track starts at the top.
                    trackInfoDescription = responseItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The flag is set before showDialog, so onPrepareDialog fills the views.
                    showDialog(DIALOG_TRACKINFO);
                    isNewBadHtml(responseItem.uri);
                }
            });
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE. Dismissing the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

}

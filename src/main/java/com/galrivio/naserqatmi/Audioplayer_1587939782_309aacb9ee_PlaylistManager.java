/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a playlist file and checks its age, expanding adds tracks named by
 * string-array resources to the static current playlist, and saving writes a playlist to a file.
 * Each step records a PlaylistStatus both in a volatile field and in shared preferences, so the
 * static helpers can query progress from any context. Cancel requests are caught in onStartCommand
 * on the main thread, before the intent is queued, and set flags that the worker checks after each
 * long step.
 */
package com.galrivio.naserqatmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Operations include loading, expanding and saving a playlist.
 */

public class Audioplayer_1587939782_309aacb9ee_PlaylistManager extends IntentService {

    /**
     * IntentService needs this no-argument constructor so the system can create the service; the
     * string passed to super names its worker thread.
     */
    public Audioplayer_1587939782_309aacb9ee_PlaylistManager() {
        super("Audioplayer_1587939782_309aacb9ee_PlaylistManager");
    }

    /**
     * Holds the last status set by this instance. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread. Its name travels as
     * EXTRA_STATUS in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Persistently held LocalBroadcastManager instance
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the file reader or writer of the current load or save. Each loadPlaylist and
     * savePlaylist call replaces it, and a cancel request or onDestroy on the main thread may mark
     * it CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Set by ACTION_CANCEL and never cleared in this class. stopSelf follows it, so a new service
     * instance starts with it false.
     */
    private volatile boolean cancelled;

    // Builds the expanded playlist; cancelled on destroy or on a cancel request
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Reads the persisted status rather than a field, so it answers for the last status any
     * instance wrote, even while the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses the same persisted status as isExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        if (status ==  PlaylistStatus.LOADING || status ==  PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    static  boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * All action and broadcast names share this prefix. The EXTRA_ keys and PREFS_STORE use their
     * own literal strings instead.
     */
    public static String getActionPrefix() {
        return "com.galrivio.naserqatmi.Audioplayer_1587939782_309aacb9ee.PlaylistManager.";
    }

    /**
     * ACTION_CANCEL is acted on in onStartCommand; onHandleIntent only ignores it.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE = getActionPrefix()+ "action.SAVE";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process get them.
     * BROADCAST_ERROR carries EXTRA_STATUS and, where known, the filename or the playlist id.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+ "broadcast.PLAYLIST_SAVED";

    /**
     * Status extra.
     */
    public static final String EXTRA_STATUS = "com.galrivio.naserqatmi.PlaylistManager.extra.STATUS";

    /**
     * Filename string extra of the playlist.
     */
    public static final String EXTRA_FILENAME = "com.galrivio.naserqatmi.PlaylistManager.extra.FILENAME";

    /**
     * Id string extra containing the id of the playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.galrivio.naserqatmi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * String array resource id extra with the filenames of the tracks.
     */
    public static final String EXTRA_FILES_RES_ID = "com.galrivio.naserqatmi.PlaylistManager.extra.FILES_RES_ID";

    /**
     * String array resource id extra with the track titles for files specified by EXTRA_FILES_RES_ID.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.galrivio.naserqatmi.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * String array resource id extra with the track descriptions for files specified by EXTRA_FILES_RES_ID.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrivio.naserqatmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * String array resource id extra with the track types for files specified by EXTRA_FILES_RES_ID.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrivio.naserqatmi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra for ACTION_EXPAND. When it is true and EXTRA_FILENAME is not empty, the
     * expanded playlist is saved to that file after the expanded broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrivio.naserqatmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Long extra for ACTION_LOAD. When it is absent, onHandleIntent uses 86400000 (24 h), and a
     * value of zero or below turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrivio.naserqatmi.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Preferences file that keeps the persisted status under the key "STATUS".
     */
    public static final String PREFS_STORE = "com.galrivio.naserqatmi.Audioplayer_1587939782_309aacb9ee.PlaylistManager";



    @Override
    public void onCreate() {
        // The handlers send all their broadcasts through broadcastManager, so it must be set here,
        // before any intent reaches onHandleIntent.
        super.onCreate();

        // Get Singleton instance of the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one queued intent at a time, so a load, an expand and
        // a save never overlap within one service instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
            else if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so getStatus reflects the
                // attempt even when it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;

                // A null or empty filename ends with ERROR_LOADING before any reader is created.
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A reader that still reports busy, or an expander left cancelled by an earlier
                // request, also counts as cancelled here. The status loadPlaylist set, such as
                // FRESH, is overwritten, and currentPlaylist keeps its old value, although
                // loadPlaylist has already passed the playlist to AudioService.
                if (cancelled || (loader != null && loader.isBusy()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Only a successful load replaces the shared current playlist, which
                            // ACTION_EXPAND and ACTION_SAVE then read.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached when loadPlaylist returned null. EXTRA_STATUS tells receivers why:
                    // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the reader stopped
                    // without a result.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // The static field is copied once, so a later setCurrentPlaylist call cannot
                // change the source partway through the expansion.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = sourcePlaylist.id;

                Resources resources = null;

                String [] files = null;
                String [] titles = null;
                String [] descriptions = null;
                String [] trackTypes = null;

                // Only expand if we have the source playlist loaded
                int fileId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // All four resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four extras.
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test. In that case savePlaylist
                // rejects it later and ends with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checking the flag here lets a cancel that arrived before this point skip reading
                // resources altogether.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {
                    resources = getResources();

                    if (resources != null) {
                        // The builder is stored in the field before tracks are added, so a cancel
                        // request or onDestroy on the main thread can call cancel() on it during
                        // the build.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                        if (expander != null) {
                            files = resources.getStringArray(fileId);
                            titles = resources.getStringArray(titlesId);
                            descriptions = resources.getStringArray(descriptionsId);
                            trackTypes = resources.getStringArray(trackTypesId);

                            // The builder is seeded with the source playlist's arrays before
                            // addTracks gets the arrays read from resources.
                            Playlist.PlaylistBuilder builder = expander;
                            builder.trackFiles = sourcePlaylist.trackFiles;
                            builder.trackTypes = sourcePlaylist.trackTypes;
                            builder.trackDescriptions = sourcePlaylist.trackDescriptions;
                            builder.trackTitles = sourcePlaylist.trackTitles;

                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during the build wins even when a playlist was built, and
                // that playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service receives the expanded playlist, and this happens before
                    // currentPlaylist is replaced by it.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on the same worker thread, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING before the next queued intent
                    // starts.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment. A null playlist or an empty
                // filename ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread, so it reaches a load or expand that is already running on
            // the worker thread. The cancel intent is still queued by super afterwards, and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id ends the service even when intents are still
                // queued, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit ACTION_LOAD intent to pass to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587939782_309aacb9ee_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of zero accepts the file regardless of its age
        long maxAgeMillisecs = 0l;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

        return intent;
    }

    /**
     * The status is read when the broadcast is sent, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static, so it is shared by every instance of the service and can still be read through
     * getCurrentPlaylist after the service has stopped.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns null on any failure and leaves the reason in status. It returns the playlist only
     * after the age check passes.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // The reader is stored in the field before reading, so a cancel can mark it CANCELLED
        // while readFile runs.
        loader = new Playlist.PlaylistFile();

        if (loader == null) {
            return playlist;
        }

            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the file's age.
                long instant = System.currentTimeMillis();

                loader.readFile(this, filename);

                // A busy or cancelled reader returns null without setting a new status, so the
                // status stays LOADING.
                if (loader.isBusy() || loader.isCancelled())
                    return playlist;

                long ageMilliSecs = instant - loader.timestamp;

                // A negative age means the timestamp is in the future, and it is treated as stale
                // too. For example, with a limit of 86400000, a file written 25 h ago has an age
                // of 90000000 and is STALE.
                if (maxAgeMilliSecs > 0l && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass,
                // which lets a missing file report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    // Read the last saved status from shared preferences
    static PlaylistStatus getStatus(ContextWrapper context)  {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            String statusPreference = "STATUS";
            if (sharedPreferences.contains(statusPreference)) {
                // valueOf throws IllegalArgumentException for a stored name that is not a current
                // constant, so renaming a PlaylistStatus constant breaks reading values stored
                // under the old name.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(statusPreference, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    // Update local status and immediately save this to shared preferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Every status change is written through to preferences, so the static queries and other
        // processes see it.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String statusPreference, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit(); // Retrieve Editor

            if (editor != null) {
                editor.putString(statusPreference, status.name());

                // commit writes synchronously. Callers on the worker thread therefore have the
                // status on disk before they send the broadcast that reports it.
                editor.commit(); // Don't forget to commit changes on Editor
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets code outside the service replace the shared playlist that expand and save read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587939782_309aacb9ee_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty filename fails with ERROR_SAVING and an error broadcast, and
     * nothing is written.
     */
    private void savePlaylist(Playlist playlist,  String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The writer replaces loader, so onDestroy and cancel requests see the save in
            // progress through the same field.
            loader = new Playlist.PlaylistFile(playlist);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        if (loader == null)
            return;

        try {
            // SAVED is set and the saved broadcast is sent only when writeFile returns without
            // throwing.
            loader.writeFile(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // And then send a broadcast message

            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }

    /**
     * The saved broadcast carries only the filename, with no status or playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Cancel the running loader (unless saving) and the running expander
    @Override
    public void onDestroy() {
        // Don't cancel save
        if (status != PlaylistStatus.SAVING) {
            // Only a reader or writer that is actively reading or writing is marked cancelled, and
            // a save in progress is left running.
            if (loader != null && (loader.isReading() || loader.isWriting()) ) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        // The expander is cancelled even when it has finished, so a later isCancelled check in
        // onHandleIntent reports that expansion as cancelled.
        if (expander != null && (expander.isRunning() || expander.isFinished())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}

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
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * Results go out as local broadcasts, and every status change is also written to shared
 * preferences so other components can poll it. Cancellation is handled in onStartCommand, which
 * runs on the main thread without waiting behind the queued work.
 */
public class Podcast23095_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.galrivio.naserqatmi.Podcast23095.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.galrivio.naserqatmi.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";  // passed when broadcasting
    /**
     * Drops the trailing dot from ACTION_PREFIX, giving
     * "com.galrivio.naserqatmi.Podcast23095.PlaylistManager". readStatus and putStatusPreference
     * must both use this same file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));
    private static final String PREFS_STATUS = "STATUS";
    /**
     * 24 * 3600 * 1000 = 86,400,000, which fits in an int before widening to long. It applies only
     * when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 1 day.
    /**
     * Static, so the playlist outlives each service instance. Static callers read it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Podcast23095_PlaylistManager() {
        super("Podcast23095_PlaylistManager");
    }

    /**
     * Returns an intent to start this service for the purpose of loading the given playlist.
     * @param context   The context from which to launch this service.
     * @param filename  The name of the file containing the playlist (e.g. "my_quran.pl").
     * @return          The intent to start this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null,context, Podcast23095_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // Zero turns the age check in loadPlaylist off. This differs from the one-day default used
        // when the extra is absent.
        long max_age = 0; // any/infinite age is fine.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,max_age);
        return intent;
    }

    /**
     * Attempt to load the given file into a Playlist. If successful, the new Playlist is returned.
     * If the file is not found or if an error occurs, null is returned.
     *
     * @param filename          The name of the file containing the playlist (e.g. "my_quran.pl")
     * @param maxFileAgeMillis  How old the file is allowed to be for the playlist to be considered
     *                          valid. Expressed as age in milliseconds. Can be zero, which means
     *                          no limit; in that case, any/all files are acceptable.
     * @return                  The loaded Playlist, if successful; otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
        long age;
        Playlist result = null;
        // Stored in the field so a cancel from onStartCommand or onDestroy reaches the read in
        // progress.
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // Taken before reading, so the age is measured from the start of the read.
                long now = System.currentTimeMillis();
                fileLoader.readFile(this,filename);
                // A cancelled or unfinished read without an exception returns null and leaves the
                // status as the caller set it (LOADING).
                if (!fileLoader.isCancelled() && !fileLoader.isBusy()) {
                    age = now - fileLoader.timestamp;
                    // Example: with a limit of 86,400,000 and a file stamped 90,000,000 ms ago,
                    // the status is STALE. A future timestamp gives a negative age, which is also
                    // rejected unless the limit is zero or negative.
                    if (maxFileAgeMillis <= 0 || (age >= 0 && age <= maxFileAgeMillis)) {
                        result = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, assigns currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the last recorded status of this service, or UNKNOWN if not known.
     * Can be called from any thread or process.
     *
     * @param wrapper   A wrapper to the calling context.
     * @return          The last recorded status of this service.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /*
     * Returns the action prefix this class uses for broadcasting actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current Playlist.
     *
     * @param playlist The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist with the given filename.
     *
     * @param p The playlist to save.
     * @param filename The name of the file to which to save the playlist.
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or an empty filename writes nothing and reports ERROR_SAVING.
        if (p == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write starts so that onDestroy leaves this file loader running.
        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistFile(p);
        if (fileLoader == null) {
            return;
        }
        try {
            fileLoader.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the internal status of this service and writes this status to disk.
     *
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the not-loaded broadcast read
        // status.name() after this call.
        this.status = status;
        putStatusPreference(PREFS_STATUS, status);
    }

    /**
     * Broadcasts the notification that the given playlist file was saved.
     *
     * @param filename The name of the playlist file that was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Write the given status to the shared preferences file, so that other threads or
     * processes can read the service's status directly.
     *
     * @param prefName  The name of the preference to which the given status is to be set.
     * @param status    The status to set.
     */
    private void putStatusPreference(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(prefName,status.name());
        // commit writes synchronously, so readStatus sees the new status as soon as setStatus
        // returns.
        editor.commit();
    }

    /**
     * Broadcast an error, optionally specifying a filename and/or playlist id related context.
     *
     * @param filename      The filename for which the error occurred, if applicable; null if not.
     * @param playlistId    The id of the playlist for which the error occurred, if applicable; null
     *                      if not.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the status before broadcasting.
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /*
     * Returns the current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if a playlist is currently being expanded. Can be used by other threads to
     * decide whether to wait for this process to finish before proceeding.
     *
     * @param wrapper A wrapper to the calling context.
     * @return  true if the playlist manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a playlist is currently being loaded or expanded. Can be used by other
     * threads to decide whether to wait for this process to finish before proceeding.
     *
     * @param wrapper A wrapper to the calling context.
     * @return  true if the playlist manager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current Playlist is being saved or expanded.
     *
     * @param wrapper A wrapper to the calling context.
     * @return  True if playlist manager is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // *********************************************************************************************
    // Overrides.
    // *********************************************************************************************

    /*
     * Called when Podcast23095_PlaylistManager service is instantiated.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this); // get instance of LocalBroadcastManager.
    }

    /*
     * When we get destroyed, try to stop loading or expanding if it's in progress. The file
     * loader is not stopped while we're busy saving.
     */
    @Override
    public void onDestroy() {
        // Reads and writes are marked cancelled, except while SAVING, so that a playlist file
        // being written is not cut off.
        if (status != PlaylistStatus.SAVING
                && fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting())) {
            fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Called when Podcast23095_PlaylistManager service is started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set first so isLoadingOrExpanding reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than one day count as STALE. createLoadIntent always
            // passes 0.
            long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename,max_age);
            // A cancel that arrives during loadPlaylist discards even a successfully loaded
            // playlist. Once cancelled is set, every later load and expand on this instance
            // reports cancellation.
            if (cancelled
                    || (fileLoader != null && fileLoader.isCancelled())
                    || (expander != null && expander.isCancelled())) { // if cancelled..
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on success; a failed load keeps the
                    // previous playlist.
                    currentPlaylist = playlist;
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                    broadcaster.sendBroadcast(loadIntent);
                }
            } else {
                // The status sent here comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
                // or still LOADING if the read was cancelled or failed without an exception.
                Intent error_intent = new Intent();
                error_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                error_intent.putExtra(EXTRA_STATUS,status.name());
                error_intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(error_intent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String id;
            // A setCurrentPlaylist call during expansion does not change what is expanded here.
            // The result still replaces whatever is current at the end.
            Playlist original = currentPlaylist; // take a snapshot of the playlist at this point
            Playlist expanded = null;
            int files_res_id, titles_res_id, descriptions_res_id, track_types_res_id;
            String filename;
            boolean save_after_expanding;
            // If the current playlist is null, we have nothing to expand.
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            id = original.id;
            // A missing id reads as 0, which getStringArray rejects with
            // Resources.NotFoundException, so callers must supply all four array ids.
            files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
            save_after_expanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,id);
                return;
            } else if (original != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistBuilder(original.id, original.name);
                    if (expander != null) {
                        String[] new_files = res.getStringArray(files_res_id);
                        String[] new_titles = res.getStringArray(titles_res_id);
                        String[] new_descriptions = res.getStringArray(descriptions_res_id);
                        String[] new_track_types = res.getStringArray(track_types_res_id);
                        // The builder starts from the original's track arrays, and addTracks adds
                        // the new ones to them.
                        expander.trackFiles = original.trackFiles;
                        expander.trackDescriptions = original.trackDescriptions;
                        expander.trackTitles = original.trackTitles;
                        expander.trackTypes = original.trackTypes;
                        expanded = expander.addTracks(new_files,
                                new_titles,
                                new_descriptions,
                                new_track_types).build();
                    }
                }
            }
            // Set by onStartCommand or onDestroy while building; the expanded playlist is then
            // discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // From this point on, regardless of what happens, this playlist is the current
                // playlist; as the final step of this method, the playlist will be saved into
                // a file if so requested.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent expand_intent = new Intent();
                    expand_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expand_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast so receivers that call getCurrentPlaylist see
                    // the expanded playlist.
                    currentPlaylist = expanded;
                    expand_intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(expand_intent);
                }
                // Saving comes after the expanded broadcast. Its outcome is reported separately,
                // and it moves the status on from EXPANDED.
                if (save_after_expanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Snapshot, so a later setCurrentPlaylist does not change what is written.
            Playlist p = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // All the work is done in onStartCommand().
        }
    }

    /*
     * Invoked when this service is launched to request that it do a certain action. We use this
     * to handle cancellation requests.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Runs on the main thread as soon as the intent arrives, so the flags set here reach work
        // already running on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancellation sets the flag, cancels any running loader or expander, and
                // stops the service.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service, so intents still queued behind the current one are not
                // handled.
                stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent,flags,id);
    }
}

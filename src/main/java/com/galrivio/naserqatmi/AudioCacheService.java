/*
 * Keeps the download state of audio files for named cache files. It coordinates the services that
 * download, save, load and update that state, and all of them talk back through local broadcasts.
 * Clients reach it by binding or by start intents. Requests go out as service intents, and four
 * receivers registered in onCreate take the results back, apply them to the active AudioCacheMap
 * and rebroadcast them under this service's own actions. A static registry maps each cache file
 * name to its in-memory map, so later switches and merges can find it. Change and save timestamps,
 * a foreground counter and a set of in-flight keys decide when to save and when to drop the
 * foreground notification.
 */
package com.galrivio.naserqatmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exactly one map is active at a time: currentCache, named by currentFilename. An empty name means
 * the map is not tied to a file yet, so saves of it are dropped until a load gives it a name.
 */
public class AudioCacheService extends Service implements AudioCacheInterface
{
    /**
     * Static, so it is shared by every instance and outlives any one service. It is created on the
     * first registration and keyed by cache file name. Entries leave it only when a null map is
     * registered or when a merged file is dropped.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Gets each state change after the STATUS_CHANGE broadcast has gone out, but only when it is
     * set.
     */
    private StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the file behind currentCache. It starts empty, and switchToFile is what changes it.
     */
    private String currentFilename = "";
    /**
     * A file waiting to load until the running save ends. Each saver result starts it and clears
     * it, and startLoading also clears it when it loads the same name.
     */
    private String pendingFilename = "";
    /**
     * Name of the load in flight. Loader results are compared with it so stale ones are ignored,
     * and startLoading skips a second request for the same name.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. Saver results are checked against it, and startSaving skips a
     * second save of the same name while it is set.
     */
    private String savingFilename;
    /**
     * Keys handed to the downloader and not yet finished. It is null rather than empty when
     * nothing is pending, and is created lazily in addToDownloading.
     */
    private Set<String> downloadingSet;
    /**
     * Compared with lastSaveTime by isChangedSinceSave. For example, a change at 5000 after a save
     * stamped 4000 means the cache still needs saving.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime once that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Number of downloads that put the service in the foreground. Each start adds one and each
     * finished pending download takes one away. At zero the notification is removed.
     */
    private int foregroundCount;
    /**
     * Given to every map this service makes current, so deletions done by the map itself are
     * rebroadcast as DELETED, or as an ERROR whose message names the path.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleted(String key, String path, boolean success)
        {
            if(success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created along with the service object, before onCreate, so the accessors work even then.
     * Until onCreate attaches cacheStatusListener, its changes are neither timestamped nor
     * broadcast.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), mapCallback);

    /**
     * Every state change moves lastChangeTime past lastSaveTime, which marks the cache as unsaved.
     * The change is then broadcast with the state's enum name and the key.
     */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.galrivio.naserqatmi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galrivio.naserqatmi.extra.STATUS", state.name());
            intent.putExtra("com.galrivio.naserqatmi.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(statusListener!=null)
            {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    public AudioCacheService()
    {
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity()
    {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new AudioBinder wrapping this instance, through which bound clients
        // call the public methods directly.
        return new AudioBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent, because every
        // later step uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration. On older versions the
        // "audio_cache" id passed to the builder has no effect.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map, or the EMPTY_MAP constant, with a fresh map owned by this instance.
        if(currentCache==null||currentCache==AudioCacheMap.EMPTY_MAP)
        {
            currentCache = new AudioCacheMap(getCacheCapacity(), mapCallback);
        }

        // Without this the map's state changes would neither stamp lastChangeTime nor reach
        // listeners.
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered at most once per instance, and onDestroy unregisters and
        // nulls it. Registration goes through LocalBroadcastManager, so only broadcasts sent
        // inside this app's process arrive.
        if(downloaderReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.galrivio.naserqatmi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galrivio.naserqatmi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galrivio.naserqatmi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galrivio.naserqatmi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galrivio.naserqatmi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver!=null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.galrivio.naserqatmi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galrivio.naserqatmi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galrivio.naserqatmi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the save guard so the first save of any file is not skipped.
                savingFilename = "";
            }
        }

        if(loaderReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.galrivio.naserqatmi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galrivio.naserqatmi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galrivio.naserqatmi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galrivio.naserqatmi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the load guard the same way for the first load.
                loadingFilename = "";
            }
        }

        if(updaterReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.galrivio.naserqatmi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galrivio.naserqatmi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galrivio.naserqatmi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no result can change state while the service tears down.
        if(downloaderReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while currentCache and currentFilename still point at the active file. The saver
        // may finish after this instance is gone, and its SAVED result then reaches no receiver.
        saveIfChanged();

        // The map can stay in the static registry and become current in a later instance. Dropping
        // the links stops it from calling back into this destroyed service.
        if(currentCache!=null)
        {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }

        // From here on, every accessor returns its empty default.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;//Allows rebind
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        // The start intent and its action must be non-null, because equals is called on the
        // action. Each branch ends in START_NOT_STICKY.
        String action = intent.getAction();
        if(action.equals("com.galrivio.naserqatmi.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if(action.equals("com.galrivio.naserqatmi.AudioCache.action.SAVE_CACHE"))
        {
            // Falls back to currentFilename when no name is given. If both are empty, startSaving
            // drops the request.
            String filename = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
            if(filename==null||filename.length()==0)
            {
                if(currentFilename!=null&&currentFilename.length()>0)
                {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, as requestSaveCache sends it, nothing is saved unless a
            // change came after the last completed save's start time.
            boolean onlyIfChanged = intent.getBooleanExtra("com.galrivio.naserqatmi.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged||isChangedSinceSave())
            {
                saveFile(filename);
            }
        }
        else if(action.equals("com.galrivio.naserqatmi.AudioCache.action.LOAD_CACHE"))
        {
            // An empty name means "reload the current file".
            String filename = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
            if(filename==null||filename.length()==0)
            {
                filename = currentFilename;
            }

            // Another file becomes the current one first, so its LOADED result is taken.
            if(filename!=null&&!filename.equals(currentFilename))
            {
                loadCache(filename);
            }
            // Trace: the current file is "a", "b" is requested, and "b" has no map in memory.
            // loadCache saves "a", and switchToFile registers a fresh map and starts loading "b",
            // so this call sees loadingFilename "b" and returns. If "b" already had a map,
            // switchToFile only swaps it in, and this call starts the reload from disk.
            startLoading(filename);
        }
        else if(action.equals("com.galrivio.naserqatmi.AudioCache.action.DOWNLOAD"))
        {
            // The source URI is also the cache key for the download.
            String fromUri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.galrivio.naserqatmi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galrivio.naserqatmi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrivio.naserqatmi.extra.AUTOPLAY_INTENT");

            enqueueDownloadWithAutoplay(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.galrivio.naserqatmi.AudioCache.action.DELETE"))
        {
            // DELETE reads its key from the same FROM_URI extra that DOWNLOAD uses.
            String key = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");

            deleteCache(key);
        }
        else if(action.equals("com.galrivio.naserqatmi.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }

        // START_NOT_STICKY means the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Shorthand for a download with no overwrite and no autoplay PendingIntent.
     */
    public final boolean enqueueDownload(String key, boolean autoplay)
    {
        return enqueueDownloadWithAutoplay(key, false, autoplay, null);
    }

    /**
     * Returns true when the key is queued, already pending or already cached. Returns false when
     * there is no map, the key is null or empty, or NetworkPrefs forbids network use.
     */
    public final boolean enqueueDownloadWithAutoplay(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A key already in downloadingSet is not queued twice, even when overwrite is requested.
        if(isPendingDownload(key))
        {
            return true;//Already queued or downloading
        }

        if(currentCache!=null&&key!=null&&key.length()>0)
        {
            // An existing entry whose file is still on disk is reported as READY and
            // ALREADY_IN_CACHE without touching the foreground count. An entry whose file has
            // vanished falls through to a new download.
            if(!overwrite&&currentCache.hasCacheEntry(key))
            {
                String cachedPath = currentCache.getCachedPath(key);
                if(new File(cachedPath).exists())
                {
                    currentCache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, cachedPath);
                    return true;
                }
            }

            if(NetworkPrefs.isAllowed())
            {
                // Enters the foreground before the downloader starts, and each call adds to
                // foregroundCount. Content text is reset because the shared builder still holds
                // the file name from the last progress update.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setState(key, CacheItem.CacheState.QUEUED);
                // The directory is created before the path is made, so the downloader has
                // somewhere to write.
                new File(currentCache.getCacheDirectory()).mkdirs();

                // The path is stored in the map first, so TO_PATH below reads the same value back.
                String cachedPath = currentCache.createCachedPath(key);
                currentCache.setCachedPath(key, cachedPath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.galrivio.naserqatmi.extra.TO_PATH", currentCache.getCachedPath(key));
                downloaderIntent.putExtra("com.galrivio.naserqatmi.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY", autoplay);
                // Tags the download with the active file name. The receivers compare this tag with
                // currentFilename to decide whether the result belongs to the active map or must
                // be written to another file by AudioCacheUpdater.
                downloaderIntent.putExtra("com.galrivio.naserqatmi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.galrivio.naserqatmi.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent!=null)
                {
                    downloaderIntent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.galrivio.naserqatmi.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.galrivio.naserqatmi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloaderIntent);
                // Added only after startService. A later DOWNLOADING broadcast adds the key again,
                // which the set ignores.
                addToDownloading(key);
                return true;
            }
        }
		return false;
    }

    /**
     * Sends a cancel only when the key is QUEUED or DOWNLOADING. The outcome comes back as a
     * CANCELLED broadcast, which sets the state and releases the foreground slot.
     */
    public final void cancelDownload(String key)
    {
        if(currentCache!=null&&key!=null&&key.length()>0)
        {
            CacheItem.CacheState cacheState = currentCache.getCacheState(key);
            if(cacheState==CacheItem.CacheState.QUEUED||cacheState==CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.galrivio.naserqatmi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", key);
                intent.putExtra("com.galrivio.naserqatmi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.galrivio.naserqatmi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, no key, no network permission or no entry. Otherwise it
     * returns true as soon as the request is accepted: before the delete finishes, and also when
     * the stored path is empty and nothing is done.
     */
    public final boolean deleteCache(final String key)
    {
        if(currentCache==null||key==null||key.length()==0||!NetworkPrefs.isAllowed()||!currentCache.hasCacheEntry(key))
        {
            return false;
        }

        final String path = currentCache.getCachedPath(key);
        if(path!=null&&path.length()>0)
        {
            File f = new File(path);
            if(f.exists())
            {
                // The delete runs in FileDeleteTask, which reports through the listener. Success
                // clears the retained flag, sets READY and broadcasts DELETED. Failure broadcasts
                // an ERROR that names the path.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                {
                    @Override
                    public void onResult(boolean success)
                    {
                        if(success)
                        {
                            currentCache.setRetained(key, false);
                            currentCache.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        }
                        else
                        {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
            }
            else
            {
                // The file is already gone, so the entry is reset quietly without any broadcast.
                currentCache.setRetained(key, false);
                currentCache.setState(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Passes the retained flag through to the active map. The call is ignored once onDestroy has
     * cleared currentCache.
     */
    public final void setRetained(String key, boolean retained)
    {
        if(currentCache!=null)
        {
            currentCache.setRetained(key, retained);
        }
    }

    /**
     * This accessor and the ones below delegate to currentCache. Once onDestroy has cleared it,
     * they fall back to false, NONE, an empty string, CacheItem.empty() or -1.
     */
    public final boolean hasRecord(String key)
    {
        return currentCache != null && currentCache.hasRecord(key);
    }

    public final boolean hasCacheEntry(String key)
    {
        return currentCache != null && currentCache.hasCacheEntry(key);
    }

    @Override
    public final CacheItem.CacheState getCacheState(String key)
    {
        return currentCache != null ? currentCache.getCacheState(key) : CacheItem.CacheState.NONE;
    }

    public final String getCachedPath(String key)
    {
        return currentCache!=null?currentCache.getCachedPath(key):"";
    }

    public final String getCacheKey(String key)
    {
        return currentCache!=null?currentCache.getCacheKey(key):"";
    }

    public final CacheItem getCacheItem(String key)
    {
        return currentCache != null ? currentCache.getCacheItem(key) : CacheItem.empty();
    }

    public final String getCacheDirectory()
    {
        return currentCache!=null?currentCache.getCacheDirectory():"";
    }

    @Override
    public final int getProgress(String key)
    {
        return currentCache!=null?currentCache.getProgress(key):-1;
    }

    /**
     * Setters, like the accessors, do nothing when there is no active map.
     */
    public final void setProgress(String key, int progress)
    {
        if(currentCache!=null)
        {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheState state)
    {
        if(currentCache!=null)
        {
            currentCache.setState(key, state);
        }
    }

    public final void setProgressWithState(String key, int progress, CacheItem.CacheState state)
    {
        if(currentCache!=null)
        {
            currentCache.setProgressWithState(key, progress, state);
        }
    }

    /**
     * filename must be non-null, since its length is read. Requesting the current file while a map
     * exists does nothing.
     */
    public final void loadCache(String filename)
    {
        if(filename.length()>0)
        {
            if(currentCache==null||!filename.equals(currentFilename))
            {
                boolean retainChanges = false;
                if(currentCache!=null)
                {
                    // A named current map is registered and saved under its own name before the
                    // switch.
                    if(currentFilename!=null&&currentFilename.length()>0)
                    {
                        saveCurrent();
                    }
                    else
                    {
                        // An unnamed map cannot be saved, so its entries are carried into the
                        // target file's map, as long as that map is already in memory.
                        retainChanges = true;
                    }
                }

                switchToFile(filename, retainChanges);
            }
        }
    }

    /**
     * Skips names marked as missing, and the current file. The loader is asked to
     * MERGE_AND_DELETE. AudioCacheLoaderReceiver then folds the current map into the loaded one
     * and deletes the merged file.
     */
    public final void startMerge(String filename)
    {
        if(filename.length()>0&&!isNotFound(this, filename)&&!filename.equals(currentFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.galrivio.naserqatmi.extra.FILENAME", filename);
            intent.putExtra("com.galrivio.naserqatmi.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    private void saveCurrent()
    {
        // Registering first puts the map in the registry under the current name before the save
        // starts.
        AudioCacheService.registerCacheMap(currentFilename, currentCache);

        saveFile(currentFilename);
    }

    /**
     * Both paths end with currentFilename set to the new file, so the loader's LOADED result for
     * it is accepted.
     */
    private void switchToFile(String filename, boolean retainChanges)
    {
        // No map in memory means a fresh map is registered and a load starts. An existing map is
        // simply swapped in.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if(cacheMap==null)
        {
            //No cache map in memory yet: create and register one, then load it
            currentCache = new AudioCacheMap(getCacheCapacity(), mapCallback);
            currentCache.statusListener = cacheStatusListener;
            AudioCacheService.registerCacheMap(filename, currentCache);

            startLoading(filename);
        }
        else
        {
            // A map found in the registry gets this service's callback and listener, replacing
            // whatever it held before.
            cacheMap.deleteCallback = mapCallback;
            cacheMap.statusListener = cacheStatusListener;
            // Merges only when asked to, and only between two different maps, so a map never
            // merges into itself.
            if(retainChanges&&currentCache!=null&&cacheMap!=currentCache)
            {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Every call uses the same notification id, so repeated starts update a single notification
     * while the counter records how many downloads hold it.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and then reused. Each setter changes the shared builder, so values from the last
     * progress update remain until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder==null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the last path segment. "dir/song.mp3" gives "song.mp3", "C:\\x\\y.ogg" gives
     * "y.ogg", a name with no separator comes back unchanged, and null gives "".
     */
    static String getFileName(String path)
    {
        if(path==null)
        {
            return "";
        }

        int i = path.lastIndexOf('/');
        if(i<0)
        {
            // Backslashes are searched only when there is no forward slash at all, so
            // "dir/a\\b.mp3" gives "a\\b.mp3".
            i = path.lastIndexOf('\\');
        }

        return i<0?path:path.substring(i+1);
    }

    /**
     * Always saves the active map, under whatever name it is given.
     */
    private void saveFile(String filename)
    {
        startSaving(filename, currentCache);
    }

    /**
     * Strictly greater, so a new instance, with both timestamps at zero, reports no change until
     * its first state change.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * The set is created on first use.
     */
    private void addToDownloading(String key)
    {
        if(downloadingSet==null)
        {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(key);
    }

    /**
     * A null set means nothing is pending.
     */
    final boolean isPendingDownload(String key)
    {
        return downloadingSet!=null&&key!=null&&downloadingSet.contains(key);
    }

    /**
     * Empty names, and names already loading, are ignored. The name is recorded before the service
     * starts, so a repeat request in between is skipped.
     */
    final void startLoading(String filename)
    {
        if(filename!=null&&filename.length()>0&&!filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.galrivio.naserqatmi.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // A pending load fulfilled here is cleared, so the saver receiver does not start it a
            // second time.
            if(filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    /**
     * Skips an empty name, a null map, or a file that is already saving. A save of another file
     * replaces savingFilename, so the earlier save's result is then ignored by the saver receiver.
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        if(filename!=null&&filename.length()>0&&map!=null)
        {
            if(!filename.equals(savingFilename))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // The map is put in the registry under this name before the saver starts.
                AudioCacheService.registerCacheMap(filename, map);

                intent.putExtra("com.galrivio.naserqatmi.extra.FILENAME", filename);
                savingFilename = filename;
                // The time is taken before the save begins, so changes made while it runs stay
                // later than it.
                saveStartTime = System.currentTimeMillis();
                // Started with ContextCompat.startForegroundService. On Android O and later the
                // started service is expected to call startForeground shortly after.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Tells listeners which file has become the active cache, or has been merged into it.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.naserqatmi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.naserqatmi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the save and load paths. Only the file name tells them apart.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.naserqatmi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.naserqatmi.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty FILE extra, so listeners cannot tie this error to a key.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.naserqatmi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.naserqatmi.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message together with the key it concerns.
     */
    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.galrivio.naserqatmi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrivio.naserqatmi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.galrivio.naserqatmi.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads finished in the active map and for ones AudioCacheUpdater recorded
     * in another file.
     */
    final void broadcastDownloaded(final String uri, final String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galrivio.naserqatmi.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.galrivio.naserqatmi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String key, final String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galrivio.naserqatmi.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.galrivio.naserqatmi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(final String uri, final String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galrivio.naserqatmi.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.galrivio.naserqatmi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Turns downloader broadcasts into map state changes and this service's own broadcasts. A
     * result is applied to currentCache when its file tag matches currentFilename or when the
     * active map already has a record of the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.galrivio.naserqatmi.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing or names another file. For example, a download started
            // while "a" was current and finishing after a switch to "b" is not current.
            boolean isCurrentCache = audioCacheFilename!=null && audioCacheFilename.equals(currentFilename);

            if("com.galrivio.naserqatmi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                // Also adds the key to downloadingSet, so a download started elsewhere still
                // counts as pending here.
                if(key!=null&&key.length()>0&&(isCurrentCache||currentCache.hasRecord(key)))
                {
                    String path = intent.getStringExtra("com.galrivio.naserqatmi.extra.TO_PATH");
                    currentCache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addToDownloading(key);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.galrivio.naserqatmi.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.galrivio.naserqatmi.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if("com.galrivio.naserqatmi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                if(key!=null&&key.length()>0)
                {
                    if(isCurrentCache||currentCache.hasRecord(key))
                    {
                        String path = intent.getStringExtra("com.galrivio.naserqatmi.extra.TO_PATH");
                        // Marking it retained and then DOWNLOADED triggers the listener, so the
                        // change is broadcast and timestamped as unsaved.
                        currentCache.setRetained(key, true);
                        currentCache.setState(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.galrivio.naserqatmi.extra.AUTOPLAY", false);
                        if(autoplay)
                        {
                            PendingIntent audioIntent = intent.getParcelableExtra("com.galrivio.naserqatmi.extra.AUTOPLAY_INTENT");
                            if(audioIntent!=null)
                            {
                                try
                                {
                                    // If the PendingIntent was cancelled, sending it fails and the
                                    // failure is swallowed. The download still counts as done.
                                    audioIntent.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {
                                    //Just ignore it
                                }
                            }
                        }

                        // Must be read before the key leaves the set, or isPendingDownload would
                        // be false by then.
                        boolean updateGui = isCurrentCache||isPendingDownload(key);
                        if(downloadingSet!=null)
                        {
                            downloadingSet.remove(key);
                            if(downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Only downloads this service counted release the foreground. The last one
                        // saves if anything changed and removes the notification. Clamping at zero
                        // keeps extra results from driving the count negative.
                        if(updateGui)
                        {
                            --foregroundCount;
                            if(foregroundCount<=0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download tagged with another file, that file's record is written by
                    // AudioCacheUpdater. It gets all the downloader's extras plus the file, key
                    // and path, and its result arrives in AudioCacheUpdaterReceiver. A key the
                    // active map also records is updated in both places.
                    if(!isCurrentCache)
                    {
                        String path = intent.getStringExtra("com.galrivio.naserqatmi.extra.TO_PATH");

                        //Don't try to update the current cache's metadata
                        if(audioCacheFilename!=null&&!audioCacheFilename.isEmpty()&&key!=null&&!key.isEmpty()&&path!=null&&!path.isEmpty())
                        {
                            Intent registerIntent = new Intent("com.galrivio.naserqatmi.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent!=null)
                            {
                                registerIntent.putExtras(intent.getExtras());
                            }
                            registerIntent.putExtra("com.galrivio.naserqatmi.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            registerIntent.putExtra("com.galrivio.naserqatmi.extra.KEY", key);
                            registerIntent.putExtra("com.galrivio.naserqatmi.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, registerIntent);
                        }
                    }
                }
            }

            if("com.galrivio.naserqatmi.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                if(key!=null&&key.length()>0)
                {
                    if(isCurrentCache||currentCache.hasRecord(key))
                    {
                        long progressBytes = intent.getLongExtra("com.galrivio.naserqatmi.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.galrivio.naserqatmi.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.galrivio.naserqatmi.extra.TO_PATH");
                        final String fileName = toPath!=null ? AudioCacheService.getFileName(toPath) : "";
                        // Shows the file name and a determinate bar. Byte counts are cast to int,
                        // so 4500000 of 9000000 fills half the bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Same release path as DOWNLOADED, but without any broadcast of its own apart from the
            // status change.
            if("com.galrivio.naserqatmi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                if(key!=null&&key.length()>0)
                {
                    if(isCurrentCache||currentCache.hasRecord(key))
                    {
                        currentCache.setState(key, CacheItem.CacheState.CANCELLED);

                        boolean updateGui = isCurrentCache||isPendingDownload(key);
                        if(downloadingSet!=null)
                        {
                            downloadingSet.remove(key);
                            if(downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }

                        if(updateGui)
                        {
                            --foregroundCount;
                            if(foregroundCount<=0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if("com.galrivio.naserqatmi.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                if(key!=null&&key.length()>0)
                {
                    if(isCurrentCache||currentCache.hasRecord(key))
                    {
                        // ERROR state first. Listeners then get the downloader's message if there
                        // is one, otherwise the generic error.
                        currentCache.setState(key, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.galrivio.naserqatmi.extra.ERROR_MESSAGE");
                        if(errorMessage!=null&&errorMessage.length()>0)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.galrivio.naserqatmi.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.galrivio.naserqatmi.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.galrivio.naserqatmi.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        boolean updateGui = isCurrentCache||isPendingDownload(key);
                        if(downloadingSet!=null)
                        {
                            downloadingSet.remove(key);
                            if(downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }

                        if(updateGui)
                        {
                            --foregroundCount;
                            if(foregroundCount<=0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for savingFilename. Every outcome clears that guard and then starts any
     * pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.galrivio.naserqatmi.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
                // For example, a save that starts at 1000 and a change at 1500 leave lastSaveTime
                // at 1000 after SAVED, so the next saveIfChanged saves again.
                if(filename!=null&&filename.equals(savingFilename))
                {
                    // Stamped with the time the save started, so a change made while it ran still
                    // counts as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.galrivio.naserqatmi.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.galrivio.naserqatmi.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFilename = "";
                    if(pendingFilename!=null&&pendingFilename.length()>0)
                    {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.galrivio.naserqatmi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // lastSaveTime is left untouched, so the data still counts as unsaved and the next
                // saveIfChanged retries.
                String filename = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
                if(filename!=null&&filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingFilename!=null&&pendingFilename.length()>0)
                    {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.galrivio.naserqatmi.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // Treated like a cancel for the timestamps, but reported with the generic error
                // broadcast.
                String filename = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
                if(filename!=null&&filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if(pendingFilename!=null&&pendingFilename.length()>0)
                    {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads of the current file and merge loads started by startMerge. The
     * MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.galrivio.naserqatmi.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
                if(filename!=null&&filename.length()>0)
                {
                    if(intent.getBooleanExtra("com.galrivio.naserqatmi.extra.MERGE_AND_DELETE", false))
                    {
                        boolean merged = false;
                        if(filename!=null&&filename.length()>0&&!filename.equals(currentFilename))
                        {
                            // The merged file's map must be in the registry. Without it nothing is
                            // merged and no LOADED is broadcast.
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if(cacheMap!=null)
                            {
                                if(cacheMap!=null)
                                {
                                    cacheMap.deleteCallback = mapCallback;
                                    cacheMap.statusListener = cacheStatusListener;
                                    // The current map's entries go into the loaded map. The loaded
                                    // map then becomes current and is registered under the current
                                    // file's name, so the next save writes it there.
                                    if(cacheMap!=currentCache&&currentCache!=null)
                                    {
                                        cacheMap.mergeFrom(currentCache);
                                    }
                                    currentCache = cacheMap;
                                    AudioCacheService.registerCacheMap(currentFilename, currentCache);
                                }

                                //Delete the merged file
                                File f = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                final String path = f.getAbsolutePath();
                                if(f.exists())
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Marking the file missing makes later startMerge calls skip it,
                                // and removing it from the registry drops its map under its own
                                // name.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename!=null&&filename.length()>0)
                                {
                                    if(audioCacheMaps!=null)
                                    {
                                        audioCacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }

                        if(merged)
                        {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // Results for a file that is no longer current are dropped. After a switch
                        // from "b" to "c", a late LOADED for "b" changes nothing.
                        if(filename.equals(currentFilename))
                        {
                            // Passing true merges entries gathered in the interim map into the
                            // loaded one, when the registry now holds a different map for the
                            // file.
                            switchToFile(filename, true);
                            if(filename.equals(pendingFilename))
                            {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Clearing the guard lets the same file be loaded again later.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if("com.galrivio.naserqatmi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
                if(filename!=null&&filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.galrivio.naserqatmi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
                // A missing merge source is only remembered. A missing file on a plain load is
                // reported as an error if it is the load in flight.
                if(intent.getBooleanExtra("com.galrivio.naserqatmi.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if(filename!=null&&filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if("com.galrivio.naserqatmi.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
                // Errors from merge loads are ignored. Plain-load errors are reported only for the
                // load in flight.
                if(!intent.getBooleanExtra("com.galrivio.naserqatmi.extra.MERGE_AND_DELETE", false))
                {
                    if(filename!=null&&filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of recording a download in a file other than the current one. None of
     * its branches change currentCache's state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.galrivio.naserqatmi.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.galrivio.naserqatmi.extra.KEY");
                if(key!=null&&key.length()>0)
                {
                    final String path = intent.getStringExtra("com.galrivio.naserqatmi.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.galrivio.naserqatmi.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent audioIntent = intent.getParcelableExtra("com.galrivio.naserqatmi.extra.AUTOPLAY_INTENT");
                        if(audioIntent!=null)
                        {
                            try
                            {
                                audioIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                                //Just ignore it
                            }
                        }
                    }

                    // Only keys this instance still holds as pending release a foreground slot.
                    boolean updateGui = isPendingDownload(key);
                    if(downloadingSet!=null)
                    {
                        downloadingSet.remove(key);
                        if(downloadingSet.isEmpty())
                        {
                            downloadingSet = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    if(updateGui)
                    {
                        --foregroundCount;
                        if(foregroundCount<=0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.galrivio.naserqatmi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.galrivio.naserqatmi.extra.KEY");
                // Cancel and error do the bookkeeping only. Nothing is broadcast to listeners.
                if(key!=null&&key.length()>0&&isPendingDownload(key))
                {
                    if(downloadingSet!=null)
                    {
                        downloadingSet.remove(key);
                        if(downloadingSet.isEmpty())
                        {
                            downloadingSet = null;
                        }
                    }

                    --foregroundCount;
                    if(foregroundCount<=0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("com.galrivio.naserqatmi.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.galrivio.naserqatmi.extra.KEY");
                if(key!=null&&key.length()>0&&isPendingDownload(key))
                {
                    if(downloadingSet!=null)
                    {
                        downloadingSet.remove(key);
                        if(downloadingSet.isEmpty())
                        {
                            downloadingSet = null;
                        }
                    }

                    --foregroundCount;
                    if(foregroundCount<=0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    //Remembers cache files that are known to be missing
    private static void markNotFound(Context context, String filename)
    {
        if(filename!=null&&filename.length()>0)
        {
            // The flag lives in a private preferences file named after the class, under
            // "notfound_" plus the file name. apply writes it asynchronously.
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(prefs!=null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor!=null)
                {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name, or a name never marked.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;
        if(filename!=null&&filename.length()>0)
        {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(prefs!=null)
            {
                notFound = prefs.getBoolean("notfound_"+filename, false);
            }
        }
        return notFound;
    }

    /**
     * A bound instance saves directly. Otherwise a SAVE_CACHE start intent with ONLY_IF_CHANGED is
     * sent. If that intent creates a new instance, both its timestamps are zero and it saves
     * nothing.
     */
    static void requestSaveCache(Context context, AudioCacheService boundService)
    {
        if(boundService!=null)
        {
            boundService.saveIfChanged();
        }
        else
        {
            Intent intent = new Intent("com.galrivio.naserqatmi.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.galrivio.naserqatmi.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * An empty name is ignored, a null map removes the entry, and a new map replaces an old one
     * under the same name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if(filename!=null&&filename.length()>0)
        {
            if(audioCacheMaps==null)
            {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if(audioCacheMaps!=null)
            {
                if(map!=null)
                {
                    audioCacheMaps.put(filename, map);
                }
                else
                {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or a registry not yet created.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if(filename!=null&&filename.length()>0&&audioCacheMaps!=null)
        {
            return audioCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the current file only when it changed. Nothing happens while currentFilename is empty,
     * because startSaving drops the request.
     */
    private void saveIfChanged()
    {
        if(isChangedSinceSave())
        {
            startSaving(currentFilename, currentCache);
        }
    }

}

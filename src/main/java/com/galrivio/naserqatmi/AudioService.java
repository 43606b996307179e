package com.galrivio.naserqatmi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, in the app's process. The screens bind to it
 * (action START) to read its state and hand it their list, start it with the PLAY, PAUSE, STOP,
 * PREV and NEXT actions, and follow it through its local broadcasts. A track plays from the
 * assets (under the playlist's folder), from the downloaded copy that AudioCacheService's cache
 * holds, or from its uri. At the end of a track the list moves on by its repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.galrivio.naserqatmi.audio.action.";
    private static final String EXTRA = "com.galrivio.naserqatmi.extra.";
    private static final String BROADCAST = "com.galrivio.naserqatmi.broadcast.";
    /** The cache file whose map holds the screens' downloads. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The service while it runs, for the playlist managers' calls. */
    private static volatile AudioService running;

    /**
     * The kind of screen the list belongs to, sent with each state change: 0 for the audio list,
     * 2 for the podcast pages. A PLAY intent's PLAYER_TYPE sets it too.
     */
    public int playerType;
    /** The index in the playlist of the current track, or -1. */
    public int trackIndex = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String title = "";
    private PlaybackState state = PlaybackState.Stopped;
    private boolean active = true;
    private boolean streaming;
    /** Cleared by a PAUSE that comes while the track is being prepared: it then waits paused. */
    private boolean startWhenPrepared;
    /** Where the track being prepared starts, in milliseconds; 0 or less for its start. */
    private int startPosition;
    /** A PLAY for a playlist that is being loaded for it. */
    private Intent waitingPlay;
    private BroadcastReceiver notLoadedReceiver;

    /**
     * A playlist manager loaded this list (on its worker thread). A running service that waits
     * to play the list with its id plays from it; one that holds that list takes its modes.
     */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        keepInStep(playlist);
    }

    /**
     * A playlist manager expanded the list with this one's id into this one (on its worker
     * thread); the running service treats it as it treats a loaded list.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        keepInStep(playlist);
    }

    private static void keepInStep(final Playlist list)
    {
        final AudioService service = running;
        if ((service != null) && (list != null))
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (running == service)
                    {
                        service.takeInStep(list);
                    }
                }
            });
        }
    }

    private void takeInStep(Playlist list)
    {
        if ((waitingPlay != null) && (list.size() > 0) &&
            TextUtils.equals(list.id, waitingPlay.getStringExtra(EXTRA + "PLAYLIST_ID")))
        {
            Intent play = waitingPlay;
            stopWaiting();
            setPlaylist(list);
            play(play);
        }
        else if ((playlist != null) && playlist.isSameAs(list))
        {
            playlist.repeatMode = list.repeatMode;
            playlist.shuffleMode = list.shuffleMode;
        }
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getPrevAction()
    {
        return ACTION + "PREV";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    /** The list the service plays from; null when it has none. */
    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Makes the list the one that PLAY, PREV, NEXT and the end of a track act on. The track being
     * played goes on; trackIndex becomes its index in the new list.
     */
    public void setPlaylist(Playlist list)
    {
        playlist = list;
        trackIndex = (list != null) ? list.indexOf(currentItem) : -1;
        if (list != null)
        {
            list.state = state;
        }
    }

    /** Whether a track that the cache holds a download of plays from that file (the default). */
    public void setActive(boolean active)
    {
        this.active = active;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /** Whether nothing is being played: a new track may start. */
    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is ready in the player: playing or paused. */
    public boolean hasTrack()
    {
        return isPlaying() || isPaused();
    }

    /** Whether the track comes over the network rather than from a file or the assets. */
    public boolean isStreaming()
    {
        return hasTrack() && streaming;
    }

    /** The track being played, or the last one; an empty item when there was none. */
    public AudioItem getCurrentItem()
    {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    /** The now-playing text: the track's title (its uri without one); empty when stopped. */
    public String getTrackTitle()
    {
        return title;
    }

    /** The position in the track in milliseconds, or -1 before it is prepared. */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, or -1 when it is not known. */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Moves to the position in milliseconds; a track still being prepared starts there. */
    public void seekTo(int position)
    {
        if (hasTrack())
        {
            player.seekTo(position);
            broadcastPosition(position);
        }
        else if (state == PlaybackState.Preparing)
        {
            startPosition = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            play(intent);
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getPrevAction().equals(action))
        {
            if ((playlist != null) && playlist.previous())
            {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        else if (getNextAction().equals(action))
        {
            if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.MANUAL))
            {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        stopWaiting();
        release();
        if (running == this)
        {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        if (startPosition > 0)
        {
            mediaPlayer.seekTo(startPosition);
        }
        if (startWhenPrepared)
        {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
        else
        {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
        {
            play(playlist.getCurrentIndex(), -1);
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail();
        return true;
    }

    /**
     * PLAY: the track at TRACK_INDEX (else the list's current one, else the first) from SEEK_TO. A
     * track paused there resumes. A PLAY naming with PLAYLIST_ID a list that the service does not
     * hold, with a PLAYLIST_LOAD_INTENT, waits for that list to be loaded.
     */
    private void play(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if ((id != null) && (load != null) && ((playlist == null) || !id.equals(playlist.id)))
        {
            waitFor(intent, load);
            return;
        }
        if ((playlist == null) || (playlist.size() == 0))
        {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (!playlist.isValidIndex(index))
        {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        if (isPaused() && (index == trackIndex) && AudioItem.isSameItem(currentItem, playlist.getItem(index)))
        {
            playlist.setCurrentIndex(index);
            if (seekTo >= 0)
            {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
        }
        else
        {
            play(index, seekTo);
        }
    }

    private void play(int index, int seekTo)
    {
        release();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        title = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        startPosition = seekTo;
        startWhenPrepared = true;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        broadcastTitle();
        try
        {
            String cached = cachedPath(item);
            streaming = (cached == null) && item.isRemote();
            if (cached != null)
            {
                player.setDataSource(cached);
            }
            else if (item.isAsset())
            {
                String folder = playlist.folder;
                AssetFileDescriptor asset = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri :
                    folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            }
            else
            {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            fail();
        }
    }

    /** The download of the track when the service may use the cache and it holds one whole. */
    private String cachedPath(AudioItem item)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (!active || !item.isCacheable() || (cache == null) || !cache.hasCacheEntry(item.uri))
        {
            return null;
        }
        CacheItem.CacheState cacheState = cache.getCacheState(item.uri);
        File file = new File(cache.getCachedPath(item.uri));
        return ((cacheState != CacheItem.CacheState.QUEUED) &&
            (cacheState != CacheItem.CacheState.DOWNLOADING) && file.isFile()) ? file.getPath() : null;
    }

    /**
     * Stops what plays, sends the load PendingIntent and waits for the list: the playlist
     * manager hands it over through onPlaylistLoaded. Its PLAYLIST_NOT_LOADED ends the wait.
     */
    private void waitFor(Intent play, PendingIntent load)
    {
        stopWaiting();
        release();
        playlist = null;
        currentItem = null;
        trackIndex = -1;
        waitingPlay = play;
        String trackTitle = play.getStringExtra(EXTRA + "TITLE");
        title = (trackTitle != null) ? trackTitle : "";
        setState(PlaybackState.Preparing);
        broadcastTitle();
        String prefix = play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (prefix != null)
        {
            notLoadedReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    fail();
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(notLoadedReceiver, filter);
        }
        try
        {
            load.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            fail();
        }
    }

    private void stopWaiting()
    {
        waitingPlay = null;
        if (notLoadedReceiver != null)
        {
            broadcastManager.unregisterReceiver(notLoadedReceiver);
            notLoadedReceiver = null;
        }
    }

    private void pause()
    {
        if (isPlaying())
        {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
        }
        else if (state == PlaybackState.Preparing)
        {
            startWhenPrepared = false;
        }
    }

    private void stop()
    {
        stopWaiting();
        release();
        title = "";
        setState(PlaybackState.Stopped);
        broadcastTitle();
        stopSelf();
    }

    /** Stops, and tells the screens that the track (or the list it waited for) cannot be played. */
    private void fail()
    {
        String message = getString(R.string.audio_service_unable_to_play, title);
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
            .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private void broadcastTitle()
    {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
    }

    private void broadcastPosition(int position)
    {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position)
            .putExtra(EXTRA + "FILE", currentItem.uri));
    }

    private void broadcast(Intent intent)
    {
        broadcastManager.sendBroadcast(intent);
    }
}

/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete it. The page binds to AudioService for playback and to AudioCacheService for
 * downloads and saved positions in onStart, and unbinds from both in onStop. Three local broadcast
 * receivers registered in onStart keep the buttons, seek bar, status text and menus in step with
 * both services. Most actions are keyed to trackIndex, the playlist position of the shown episode.
 * When a service is not bound, several actions send an intent to it instead of calling it
 * directly.
 */
package com.galrivio.naserqatmi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast23095_Episode extends AndromoActivity {
    /**
     * Shared by every instance; isParentReachable uses it to ask whether the "material" theme is
     * supported.
     */
    private static AndromoActivity.ThemeSupport themeSupport;
    /**
     * Gates the download entries in both the context menu and onPrepareOptionsMenu; while it is
     * false those entries stay hidden there, although updateCacheMenuItems does not check it.
     */
    private static boolean downloadFeatureEnabled;
    /**
     * Stays -1 until onCreate looks this page up in the parent's class list; -1 also means the
     * entry was not found.
     */
    int activityIndex = -1;
    /**
     * Set only once the connection delivers a non-null service, whereas audioBindRequested is set
     * as soon as bindService is called; onStart checks both so it never binds twice, and onStop
     * unbinds whenever a bind was requested.
     */
    private boolean audioBound;
    private AudioService audioService;
    private ServiceConnection audioConnection;
    private boolean audioBindRequested;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Playlist position of the episode on screen, or -1 before one is chosen; showTrack sets it
     * and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex;
    /**
     * Flipped on each blink tick, so the current-time view alternates between shown and hidden.
     */
    private boolean blinkVisible;
    private boolean shareEnabled;
    /**
     * Play mode used by the play button and context item 15; onStart re-reads it from
     * PodcastPreferences each time the page starts.
     */
    private PlayerType playerType;
    private Playlist playlist;
    /**
     * Created with the activity and used to post the delayed status restore after a cached file is
     * deleted.
     */
    private final Handler handler;
    private BlinkTimer blinkTimer;
    private ProgressBar downloadProgress;
    /**
     * The four menu items are captured in onCreateOptionsMenu and stay null until the options menu
     * exists, so every method that touches them checks for null first.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private int textColor;
    private int toolbarColor;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView statusText;
    private SeekBar seekBar;
    private Podcast23095_Episode.PlayClickListener playClickListener;
    private Podcast23095_Episode.PauseClickListener pauseClickListener;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Self-rescheduling seek bar refresher, started by setupSeekBar and by its own run while the
     * service plays.
     */
    private Runnable progressUpdater;

    static {
        themeSupport = new AndromoActivity.ThemeSupport();
    }

    /**
     * Builds the objects the lifecycle methods rely on: click listeners, both service connections,
     * the blink timer's tick and the progress refresher. Nothing here touches views, because the
     * layout is not set until onCreate.
     */
    public Podcast23095_Episode() {
        trackIndex = -1;
        shareEnabled = false;
        playerType = PlayerType.STREAM;
        handler = new Handler();
        textColor = -536870913;
        playClickListener = new Podcast23095_Episode.PlayClickListener();
        pauseClickListener = new Podcast23095_Episode.PauseClickListener();
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds the service through serviceReference; when get() yields null
                // the callback returns early and audioBound stays false, so the page behaves as
                // unbound.
                audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
                if(audioService == null) {
                    return;
                }

                audioBound = true;
                // The seek bar is refreshed first, so it reflects the live position even when the
                // playlist reconciliation below changes nothing.
                setupSeekBar();
                // This page already holds a playlist: it is matched against the service's playlist
                // before anything is shown.
                if(playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Same list: the page adopts the service's instance, so current index and
                        // playback state are read from one shared object.
                        if(playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                        }
                        else if(servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                            // A different list is handed over only when the service is not
                            // preparing, playing or paused, so music the service is busy with is
                            // not replaced by opening this page.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else {
                        // An empty or absent service playlist is always replaced with this page's
                        // list, tagged with player type 2.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The goto-track item's visibility depends on the service playlist just
                    // settled, so the options menu is rebuilt.
                    supportInvalidateOptionsMenu();
                    // If the service is paused on this exact track, the blink timer starts so the
                    // current time flashes.
                    if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null && currentItem.isSameTrack(audioService.getCurrentItem())) {
                            startTimeBlink();
                        }
                    }

                    return;
                }

                // No local playlist yet: the service's list is adopted only when it is non-empty,
                // has player type 2 and came from this episode class, matched by exact name or by
                // containing the stored hint; the page then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                    String className = Podcast23095_Episode.this.getClass().getName();
                    if(className.equals(servicePlaylist.episodeClassName) || className.contains(servicePlaylist.classNameHint)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                audioBound = false;
                audioService = null;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
                // cacheBound is set before the null check: the binding holds even when the
                // binder's service reference comes back empty.
                cacheBound = true;
                if(cacheService == null) {
                    return;
                }

                // The shared cache file is loaded and the per-podcast file is merged into it;
                // onStart repeats the same pair when the service is already bound, and the cache
                // receiver refreshes the menus when either file reports LOADED.
                cacheService.loadCache("audio_cache.dat");
                cacheService.startMerge("Podcast23095_cache.dat");
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        // The status line reflects the cache state of the shown episode. Saved
                        // progress is applied only when the service is not on this track, because
                        // otherwise setupSeekBar and progressUpdater show the live position.
                        refreshStatus(item.uri);
                        boolean playingThisTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if(!playingThisTrack) {
                            restoreProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete menu entries depend on the cache just loaded, so
                    // they are recomputed here.
                    updateCacheMenuItems();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheService = null;
            }
        };
        // Each tick applies blinkVisible and then inverts it. The null check covers ticks before
        // setCurrentTime has looked the view up; stopTimeBlink always leaves the view visible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(currentTimeView != null) {
                    if(blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Runs on the seek bar's message queue. It updates the bar only when the service is on
        // this playlist and this track, and keeps posting itself every 1000 ms only while the
        // service is playing, so a pause or stop ends the chain.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(seekBar == null || audioService == null) {
                    return;
                }

                if(audioService.isPlaying() || audioService.isPaused()) {
                    boolean playingThisTrack = true;
                    if(playlist == null || !(playlist.isSameAs(audioService.getPlaylist())) || audioService.trackIndex != trackIndex) {
                        playingThisTrack = false;
                    }

                    if(playingThisTrack) {
                        // Bar values use the service's position units; showTrack sets the maximum
                        // as the item duration times 1000, so a 90 duration gives a maximum of
                        // 90000.
                        int position = audioService.getPosition();
                        // A position of zero or below is shown as "0:00" with the bar at the start
                        // rather than formatted.
                        if(position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.formatPosition(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // The next tick is posted even when the service is on a different track, so
                    // the chain survives a return to this track.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Lazily finds and caches the seek bar. onStop clears the cache and setupSeekBar always looks
     * the view up again, so the reference follows the current layout.
     */
    private SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Prefers the cache's own state and falls back only when that state is NONE or the cache
     * service is unbound. For example, a DOWNLOADED file that starts playing keeps showing
     * DOWNLOADED, while a file that is not cached shows the PLAYING fallback.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState state;
        if(this.cacheService != null) {
            state = this.cacheService.getCacheState(uri);
        }
        else {
            state = CacheItem.CacheState.NONE;
        }

        if(state != CacheItem.CacheState.NONE) {
            return state;
        }
        return fallback;
    }

    /**
     * A color of -1 means the color is taken from the toolbar theme's text color; if the theme
     * attribute does not resolve (id 0), the previous textColor is kept. The result tints the play
     * and pause icons with SRC_IN and colors the five text views. onCreate calls this with -1, and
     * onToolbarSwatchReady calls it with the swatch's foreground color.
     */
    private void applyColor(int color) {
        if(color == -1) {
            int themeId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveStyle(this, themeId));
            }
        }
        else {
            this.textColor = color;
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) this.findViewById(R.id.status_text);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) this.findViewById(R.id.track_text);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) this.findViewById(R.id.date_text);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    /**
     * The service is started as well as bound, so playback is not tied only to this page's
     * binding, which onStop releases. When the service is already bound, only the seek bar is
     * refreshed, because the connection callback that would do it will not fire again.
     */
    private void startAudioService(Intent intent) {
        this.startService(intent);
        if(!this.audioBound) {
            this.audioBindRequested = true;
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        else {
            this.setupSeekBar();
        }
    }

    /**
     * Skips an id already present, because several branches in onCreateContextMenu can add the
     * same entry (for example pause or stop).
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if(menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if(this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            if(state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                this.statusText.setText(state.getLabel(this));
                return;
            }

            this.statusText.setText("");
        }
    }

    /**
     * Starts the shown track. Local files and assets play at once. A cacheable (remote, not
     * live) item plays from the cache if present, streams when mode is STREAM, and otherwise queues a
     * download. Nothing happens without a playlist or when trackIndex is out of range.
     */
    private void startPlayback(PlayerType mode) {
        if(this.playlist == null || !(this.playlist.isValidIndex(this.trackIndex))) {
            return;
        }

        // The service receives this playlist, player type 2 and the active flag before any PLAY
        // intent is sent. When the service is not yet bound, only the intent goes out, and the
        // connection callback sets the playlist afterwards.
        if(this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
        }

        Intent playIntent;
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if(item != null) {
            if(item.isLocalFile() || item.isAsset()) {
                playIntent = new Intent("com.galrivio.naserqatmi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.galrivio.naserqatmi.extra.TRACK_INDEX", this.trackIndex);
                playIntent.putExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 2);
                // The start position is whatever the bar shows, whether restored from the cache or
                // dragged by the user, and the same value is saved as the episode's cache
                // progress.
                int seekTo = this.getSeekProgress();
                playIntent.putExtra("com.galrivio.naserqatmi.extra.SEEK_TO", seekTo);
                if(this.cacheService != null) {
                    this.cacheService.setProgress(item.uri, seekTo);
                }

                this.setStatusState(CacheItem.CacheState.PLAYING);
                this.startAudioService(playIntent);
            }
            else if(item.isCacheable()) {
                if(this.cacheService != null) {
                    if(this.cacheService.hasCacheEntry(item.uri)) {
                        playIntent = new Intent("com.galrivio.naserqatmi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.galrivio.naserqatmi.extra.TRACK_INDEX", this.trackIndex);
                        playIntent.putExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 2);
                        int seekTo = this.getSeekProgress();
                        playIntent.putExtra("com.galrivio.naserqatmi.extra.SEEK_TO", seekTo);
                        this.cacheService.setProgress(item.uri, seekTo);
                        boolean streaming = false;
                        // The status reads STREAMING only when the service's current item is this
                        // file and the service reports that it is streaming; otherwise a cached
                        // file shows PLAYING.
                        if(this.audioService != null && (this.isCurrentFile(this.audioService.getCurrentItem().uri)) && this.audioService.isStreaming()) {
                            streaming = true;
                        }

                        this.setStatusState(!streaming ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        this.startAudioService(playIntent);
                    }
                    else if(mode == PlayerType.STREAM) {
                        playIntent = new Intent("com.galrivio.naserqatmi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.galrivio.naserqatmi.extra.TRACK_INDEX", this.trackIndex);
                        playIntent.putExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 2);
                        int seekTo = this.getSeekProgress();
                        playIntent.putExtra("com.galrivio.naserqatmi.extra.SEEK_TO", seekTo);
                        this.cacheService.setProgress(item.uri, seekTo);
                        // Here STREAMING is the default: PLAYING is shown only when the service is
                        // already on this file and not streaming, so with the audio service
                        // unbound the status is STREAMING.
                        boolean streaming = this.audioService == null || !(this.isCurrentFile(this.audioService.getCurrentItem().uri)) || this.audioService.isStreaming();
                        this.setStatusState(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        this.startAudioService(playIntent);
                    }
                    else if(this.isDownloadable(item.uri)) {
                        String uri = item.uri;
                        if(uri != null && uri.length() > 0) {
                            if(NetworkPrefs.isExternalStorageAvailable()) {
                                // The position is stored before the download is queued, so
                                // playback after the download can resume there. The play intent
                                // starts the track once the download has ended.
                                this.cacheService.setProgress(item.uri, this.getSeekProgress());
                                // A new request id comes from IdGenerator.next() for each queued
                                // download; a false result from the cache service is reported with
                                // a toast.
                                if(!(this.cacheService.enqueueDownloadWithAutoplay(uri, false, true, Podcast23095.createPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, IdGenerator.next())))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and the surrounding container forwards
     * a tap to the visible action: it pauses while playing and plays otherwise. Each view is
     * looked up lazily and skipped when the layout lacks it.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            View.OnClickListener listener;
            if(playing) {
                listener = this.pauseClickListener;
            }
            else {
                listener = this.playClickListener;
            }

            this.buttonsView.setOnClickListener(listener);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Downloadable means the cache service is bound and the file is not queued, downloading,
     * downloaded or playing; every other state, including NONE, allows a download.
     */
    private boolean isDownloadable(String uri) {
        if(this.cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = this.cacheService.getCacheState(uri);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Renders the episode at the given index and makes it the current trackIndex. An index without
     * an item leaves the page and trackIndex untouched, which is how -1 from an intent or
     * broadcast is ignored. After the text views, it refreshes status, download progress, seek bar
     * limits, saved position, menus and play controls.
     */
    private void showTrack(int index) {
        if(this.playlist == null) {
            return;
        }

        AudioItem item = this.playlist.getItem(index);
        if(item == null) {
            return;
        }

        this.trackIndex = index;
        String title = item.title;
        String description = item.description;
        String artist = "";
        String dateText = "";
        // A parsable date is shown relative to now with minute resolution and abbreviated units; a
        // date the parser rejects is shown as the raw string, and a missing date hides the view.
        if(item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if(date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                dateText = item.date;
            }
        }

        TextView titleView = (TextView) this.findViewById(R.id.title_text);
        if(titleView != null) {
            titleView.setText(title);
        }

        TextView trackView = (TextView) this.findViewById(R.id.track_text);
        if(this.trackIndex != -1 && this.playlist != null) {
            // The position is one-based, so index 2 in a ten-item playlist reads as "3 of 10".
            String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
            if(trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else if(trackView != null) {
            trackView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) this.findViewById(R.id.date_text);
        if(dateText != null && dateText.length() > 0) {
            if(dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else if(dateView != null) {
            dateView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView) this.findViewById(R.id.description_text);
        if(descriptionView != null) {
            // A null description is replaced with the no-description string; an empty one is shown
            // as is.
            descriptionView.setText(description == null ? this.getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
        View artistLine = this.findViewById(R.id.artist_line);
        TextView artistView = (TextView) this.findViewById(R.id.artist_text);
        // The artist is always an empty string here, so this method always hides the artist
        // heading, line and text.
        if(artist.length() > 0) {
            if(artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if(artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }

            if(artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }

            if(artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        this.refreshStatus(item.uri);
        // The download progress bar is hidden unless the file is currently downloading.
        if(this.getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            this.hideDownloadProgress();
        }

        // A non-positive duration leaves the total time and the bar maximum as they were.
        if(item.duration > 0) {
            this.setTotalTime(TimeFormat.formatDuration(item.duration));
            if(this.getSeekBar() != null) {
                this.seekBar.setMax(item.duration * 1000);
            }
        }

        // Saved progress is applied once the bar's maximum is set from the duration above.
        this.restoreProgress(item.uri);

        // Menus and play controls are refreshed last, because they read the trackIndex set above.
        this.updateGotoTrackItem();
        this.updateCacheMenuItems();
        this.refreshPlaybackUi();
        this.getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, this.activityIndex)).append(")");
    }

    /**
     * True when the service holds this page's playlist, whatever track it is on; the stop and
     * rewind actions use it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    private boolean isDownloading(String uri) {
        return this.cacheService == null ? false : this.cacheService.getCacheState(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's track index, with the shown
     * track.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if(this.cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = this.cacheService.getCacheState(uri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be positioned on the shown track.
     */
    private boolean isPlayingThisTrack() {
        return this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist())) &&
                this.audioService.trackIndex == this.trackIndex;
    }

    /**
     * A null or empty uri never matches, so the empty string that getCurrentUri returns without an
     * item matches nothing.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && (uri.equals(this.getCurrentUri()));
    }

    private CacheItem.CacheState getCacheState(String uri) {
        if(this.cacheService != null) {
            return this.cacheService.getCacheState(uri);
        }

        return CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache entry is marked
     * PAUSED before the PAUSE intent is sent, so the cache state already reads PAUSED when the
     * service broadcasts its state.
     */
    private void pausePlayback() {
        if(this.audioService == null || this.playlist == null || !(this.playlist.isSameAs(this.audioService.getPlaylist())) || this.audioService.trackIndex != this.trackIndex) {
            return;
        }

        if(this.cacheService != null) {
            this.cacheService.setState(this.getCurrentUri(), CacheItem.CacheState.PAUSED);
        }

        this.startService(new Intent("com.galrivio.naserqatmi.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    private void setStatusText(String text) {
        if(this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; callers compare
     * against it or pass it on to the cache service.
     */
    private String getCurrentUri() {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if(item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private void refreshStatus(String uri) {
        if(this.cacheService != null) {
            this.setStatusState(this.cacheService.getCacheState(uri));
        }
    }

    private void hideDownloadProgress() {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the cache's saved position only when it is above zero, so a new episode keeps
     * whatever the bar already shows.
     */
    private void restoreProgress(String uri) {
        if(this.cacheService == null) {
            return;
        }

        int progress = this.cacheService.getProgress(uri);
        if(progress <= 0) {
            return;
        }

        if(this.getSeekBar() == null) {
            return;
        }

        this.seekBar.setProgress(progress);
        this.setCurrentTime(TimeFormat.formatPosition(progress));
    }

    /**
     * The item is shown when the service is bound, a track is on screen, the service has this
     * playlist and the playlist's current track is a different one. The menu is invalidated only
     * when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if(this.goToTrackItem != null) {
            boolean wasVisible = this.goToTrackItem.isVisible();
            boolean visible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
            if(wasVisible != visible) {
                this.goToTrackItem.setVisible(visible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Recomputes the download, cancel and delete items from live cache state and rebuilds the menu
     * once, and only if any visibility changed. It unlike onPrepareOptionsMenu does not check
     * downloadFeatureEnabled, and it shows cancel only while a download is in progress, not while
     * one is queued.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;
        if(this.cacheService == null || this.playlist == null) {
            if(this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }

            if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if(this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        else {
            String uri = this.getCurrentUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Download and cancel apply only to cacheable items with no cache entry; delete
            // depends solely on an existing entry.
            boolean notCached = item != null && item.isCacheable() && !this.cacheService.hasCacheEntry(uri);
            if(this.downloadItem != null) {
                boolean wasVisible = this.downloadItem.isVisible();
                boolean visible = notCached && this.isDownloadable(uri);
                if(wasVisible != visible) {
                    this.downloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if(this.cancelDownloadItem != null) {
                boolean wasVisible = this.cancelDownloadItem.isVisible();
                boolean visible = notCached && this.isDownloading(uri);
                if(wasVisible != visible) {
                    this.cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if(this.deleteItem != null) {
                boolean wasVisible = this.deleteItem.isVisible();
                boolean visible = this.cacheService.hasCacheEntry(this.getCurrentUri());
                if(wasVisible != visible) {
                    this.deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        }

        if(changed) {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps the service's playback state onto the controls, in the same way the STATE_CHANGED
     * branch of AudioServiceReceiver does; it returns early while the service is unbound.
     */
    private void refreshPlaybackUi() {
        if(this.audioService == null) {
            return;
        }

        this.updatePlayPauseButtons(this.audioService.isPlaying());
        AudioService.PlaybackState state = this.audioService.getState();
        if(state == AudioService.PlaybackState.Playing) {
            this.setupSeekBar();
            this.stopTimeBlink();
            // While playing, the status prefers a cache state such as DOWNLOADED over the plain
            // PLAYING label.
            this.setStatusState(this.resolveCacheState(this.getCurrentUri(), CacheItem.CacheState.PLAYING));
            return;
        }

        if(state == AudioService.PlaybackState.Paused) {
            this.startTimeBlink();
            this.setStatusState(CacheItem.CacheState.PAUSED);
            return;
        }

        if(state == AudioService.PlaybackState.Stopped) {
            this.resetSeekBar();
            this.stopTimeBlink();
            this.setStatusState(this.resolveCacheState(this.getCurrentUri(), CacheItem.CacheState.STOPPED));
            return;
        }

        if(state == AudioService.PlaybackState.Preparing) {
            this.stopTimeBlink();
            if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                // Buffering is shown only for cacheable items not yet in the cache, because local
                // and cached files need no network wait.
                if(item != null && item.isCacheable() && (this.cacheService == null || !this.cacheService.hasCacheEntry(item.uri))) {
                    this.setStatusText(this.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Puts the bar and the current time back at zero without touching saved cache progress.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again, because onStop drops the cached view. When the service has a
     * loaded track that is this page's track, the bar follows the live duration and position and
     * the refresher is started if playing. Otherwise the bar shows the saved cache progress and
     * keeps the maximum that showTrack set from the item duration.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if(this.seekBar == null || this.audioService == null) {
            return;
        }

        boolean playingThisTrack = this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
        if(this.audioService.hasTrack() && playingThisTrack) {
            this.seekBar.setMax(this.audioService.getDuration());
            int position = this.audioService.getPosition();
            if(position > 0) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormat.formatPosition(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }

            // The duration is read again for the label; zero or less shows "0:00".
            int duration = this.audioService.getDuration();
            if(duration > 0) {
                this.setTotalTime(TimeFormat.formatPosition(duration));
            }
            else {
                this.setTotalTime("0:00");
            }

            if(this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            AudioItem item = null;
            if(this.playlist != null) {
                item = this.playlist.getItem(this.trackIndex);
            }

            if(this.cacheService != null && item != null) {
                int progress = this.cacheService.getProgress(item.uri);
                if(progress > 0) {
                    this.seekBar.setProgress(progress);
                    this.setCurrentTime(TimeFormat.formatPosition(progress));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
        }

        // A new listener replaces the previous one on each call. A user drag seeks the service
        // only when it is on this track, but always updates the time label and the saved progress,
        // which startPlayback later sends as SEEK_TO.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if(fromUser && audioService != null) {
                    boolean activeTrack = true;
                    if(playlist == null || !(playlist.isSameAs(audioService.getPlaylist())) || audioService.trackIndex != trackIndex) {
                        activeTrack = false;
                    }

                    if(activeTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormat.formatPosition(progress));
                    if(cacheService != null) {
                        cacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Pause is shown only when the service is playing this very track; playing some other
        // track still shows play.
        this.updatePlayPauseButtons(this.audioService.isPlaying() && playingThisTrack);
    }

    /**
     * Starting the timer repeatedly is left to BlinkTimer; this only guards against a missing
     * timer.
     */
    private void startTimeBlink() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Does nothing until the current-time view has been found; otherwise it stops the timer and
     * forces the view visible, so a blink never leaves it hidden.
     */
    private void stopTimeBlink() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast23095_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only under the "material" theme.
        return themeSupport.supportsTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The activity is finished explicitly before the default back handling runs.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Cases that break
     * rather than return fall through to the analytics title call and report true; unknown ids go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        AudioItem item;
        switch(menuItem.getItemId()) {
            case 11: {
                if(this.playlist == null) {
                    return true;
                }

                item = this.playlist.getItem(this.trackIndex);
                if(item == null) {
                    return true;
                }

                // The pending intent plays this track when the download ends; when the cache
                // service is unbound the same request goes out as a DOWNLOAD intent carrying the
                // autoplay flag and intent.
                int requestId = IdGenerator.next();
                PendingIntent autoplayIntent = Podcast23095.createPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, requestId);
                if(this.cacheService != null) {
                    this.cacheService.enqueueDownloadWithAutoplay(this.getCurrentUri(), false, true, autoplayIntent);
                }
                else {
                    intent = new Intent("com.galrivio.naserqatmi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY", true);
                    intent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY_INTENT", autoplayIntent);
                    this.startService(intent);
                }

                break;
            }
            case 12: {
                if(this.cacheService != null) {
                    this.cacheService.enqueueDownload(this.getCurrentUri(), false);
                    return true;
                }

                intent = new Intent("com.galrivio.naserqatmi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", this.getCurrentUri());
                intent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            case 13: {
                if(this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUri());
                }

                return true;
            }
            case 14: {
                // Stream always forces STREAM mode, while play uses the preferred playerType and
                // may therefore queue a download.
                this.startPlayback(PlayerType.STREAM);
                break;
            }
            case 15: {
                this.startPlayback(this.playerType);
                break;
            }
            case 16: {
                if(this.isPlayingThisTrack()) {
                    this.pausePlayback();
                }

                return true;
            }
            case 17: {
                if(this.isPlaylistActive()) {
                    intent = new Intent("com.galrivio.naserqatmi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            }
            case 18: {
                if(this.isPlaylistActive()) {
                    // Rewind seeks the service to zero and clears saved progress for the
                    // playlist's current item, which may differ from the shown one; the bar is
                    // reset only when the service is on the shown track.
                    this.audioService.seekTo(0);
                    if(this.cacheService != null && this.playlist != null) {
                        item = this.playlist.getCurrentItem();
                        if(item != null) {
                            this.cacheService.setProgress(item.uri, 0);
                        }
                    }

                    if(this.getSeekBar() != null && (this.isPlayingThisTrack())) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            }
            case 19: {
                if(this.cacheService != null) {
                    // With the cache bound the file is deleted directly; otherwise a DELETE intent
                    // carrying the uri is sent to the cache service.
                    this.cacheService.deleteCache(this.getCurrentUri());
                    return true;
                }

                intent = new Intent("com.galrivio.naserqatmi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", this.getCurrentUri());
                this.startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        this.getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set by the superclass through setContentView(), so views can be looked up
        // right after this call.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast23095_activity_title);
        // The controls are inflated into the stub; if inflation yields nothing, the stub is hidden
        // so no empty space remains.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id set in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // The play, pause and container views are registered for context menus, so a long
            // press on any of them opens onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // A labeled break leaves both loops at the first entry whose package-qualified name equals
        // the fixed class name; for example, an entry "Podcast23095" matches when the package is
        // com.galrivio.naserqatmi.
        if(this.activityIndex == -1) {
            // Position of this activity in the parent's class list, or -1 when absent
            int[] classArrays = new int[]{R.array.activity_000_classes};
            int foundIndex = -1;
            search:
            for(int arrayId : classArrays) {
                String[] classNames = this.getResources().getStringArray(arrayId);
                String prefix = this.getPackageName() + ".";
                for(int index = 0; index < classNames.length; ++index) {
                    if("com.galrivio.naserqatmi.Podcast23095".equals(prefix + classNames[index])) {
                        foundIndex = index;
                        break search;
                    }
                }
            }

            this.activityIndex = foundIndex;
        }

        // The saved track is restored, but it is shown here only if a playlist already exists;
        // otherwise onStart shows it after fetching the playlist.
        if(savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if(this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }

        // This branch only runs when a playlist is already held and no track is chosen; it then
        // takes the index from the launching intent and the shared current playlist.
        if(this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast23095_PlaylistManager.getCurrentPlaylist();
                this.showTrack(index);
            }
        }

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The volume keys adjust media volume on this page.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.applyColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built only while the cache service is bound and a playlist exists; otherwise
        // only the header and the superclass entries appear.
        super.onCreateContextMenu(menu, view, menuInfo);
        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(this.cacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Items that are not cacheable, or already cached, offer play, pause and stop;
            // uncached cacheable items offer download, cancel and stream.
            if(item == null || !(item.isCacheable()) || this.cacheService.hasCacheEntry(this.getCurrentUri())) {
                // Without the audio service, isPlayingThisTrack is false, so the condition
                // short-circuits before isPlaying and play is added.
                if(this.audioService == null) {
                    if(!this.isPlayingThisTrack() || !(this.audioService.isPlaying())) {
                        Podcast23095_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if(!this.isPlayingThisTrack() || !(this.audioService.isPlaying())) {
                        Podcast23095_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if((this.isPlayingThisTrack()) && (this.audioService.isPlaying())) {
                        Podcast23095_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if((this.isPlayingThisTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
                        Podcast23095_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            else {
                if((Podcast23095_Episode.downloadFeatureEnabled) && (this.isDownloadable(this.getCurrentUri()))) {
                    Podcast23095_Episode.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    Podcast23095_Episode.addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if(this.isQueuedOrDownloading(this.getCurrentUri())) {
                    Podcast23095_Episode.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String uri = this.getCurrentUri();
                boolean streamable = false;
                if(this.cacheService != null) {
                    CacheItem.CacheState state = this.cacheService.getCacheState(uri);
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; a queued file can still be streamed.
                    streamable = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
                }

                if(streamable) {
                    Podcast23095_Episode.addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if((this.isPlayingThisTrack()) && (this.audioService.isPlaying())) {
                    Podcast23095_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if((this.isPlayingThisTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
                    Podcast23095_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the bar is past the start; delete appears whenever a cache
            // entry exists.
            if(this.seekBar != null && this.seekBar.getProgress() > 0) {
                Podcast23095_Episode.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if(this.cacheService.hasCacheEntry(this.getCurrentUri())) {
                Podcast23095_Episode.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four items are kept for later visibility updates. Share is pinned to the action bar
        // with its icon when sharing is enabled, and removed from the menu otherwise.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if(this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the stored one, the shared current playlist replaces the local
        // one when present, and a TRACK_INDEX of -1 keeps the current track.
        if(intent != null) {
            this.setIntent(intent);
            Playlist current = Podcast23095_PlaylistManager.getCurrentPlaylist();
            if(current != null) {
                this.playlist = current;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if(index != -1) {
                this.showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch(menuItem.getItemId()) {
            // Options items mirror the context menu actions for cancel, delete, download, rewind
            // and stop; download here never autoplays.
            case R.id.cancel_download: {
                if(this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUri());
                }

                return true;
            }
            case R.id.delete: {
                if(this.cacheService != null) {
                    this.cacheService.deleteCache(this.getCurrentUri());
                    return true;
                }

                intent = new Intent("com.galrivio.naserqatmi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", this.getCurrentUri());
                this.startService(intent);
                return true;
            }
            case R.id.download: {
                if(this.cacheService != null) {
                    this.cacheService.enqueueDownload(this.getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.galrivio.naserqatmi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galrivio.naserqatmi.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("com.galrivio.naserqatmi.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            }
            case R.id.goto_current_track: {
                if(this.playlist != null) {
                    // Jumps to the playlist's current track; a playlist without one, or no
                    // playlist, gives a toast instead.
                    int currentIndex = this.playlist.getCurrentIndex();
                    if(currentIndex != -1) {
                        this.showTrack(currentIndex);
                        return true;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            }
            case R.id.rewind: {
                if(this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if(this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if(currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if(this.getSeekBar() != null && (this.isPlayingThisTrack())) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            }
            case R.id.share: {
                String trackText = "";
                // Without a playlist the share text uses the activity title.
                String shareSubject = this.getTitle().toString();
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if(item != null) {
                        String title = item.title;
                        String author = item.author;
                        String subtitle = item.subtitle;
                        String date = item.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Details join in parentheses: author, then subtitle, then the date
                        // formatted with abbreviated date fields. For example, title "Ep 5" with
                        // author "A", subtitle "B" and a parsable date becomes "Ep 5 (A, B,
                        // <date>)", followed by a space and the uri.
                        if(hasAuthor || hasSubtitle || hasDate) {
                            String details = title + " (";
                            if(hasAuthor) {
                                details = details + author;
                                if(hasSubtitle) {
                                    details = details + ", " + subtitle;
                                }

                                if(hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if(parsed != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if(hasSubtitle) {
                                details = details + subtitle;
                                if(hasDate) {
                                    Date parsed = DateParser.parse(date);
                                    if(parsed != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if(hasDate) {
                                Date parsed = DateParser.parse(date);
                                if(parsed != null) {
                                    details = details + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title = details + ")";
                        }

                        trackText = title + " " + item.uri;
                    }

                    shareSubject = trackText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text goes into the listening_to format string and is sent through an
                // ACTION_SEND chooser-less intent as plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareSubject));
                this.startActivity(shareIntent);
                return true;
            }
            case R.id.stop: {
                if(this.isPlaylistActive()) {
                    this.startService(new Intent("com.galrivio.naserqatmi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }

                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item shows only when the service holds this playlist and its current track is a
        // different, valid one.
        if(this.goToTrackItem != null) {
            if(this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.goToTrackItem.setVisible(sameList && currentIndex != -1 && currentIndex != this.trackIndex);
            }
            else {
                this.goToTrackItem.setVisible(false);
            }
        }

        // Download entries need the feature flag, a bound cache service and a playlist; otherwise
        // all three are hidden. Cancel is offered for both queued and downloading files.
        if((Podcast23095_Episode.downloadFeatureEnabled) && this.cacheService != null && this.playlist != null) {
            String uri = this.getCurrentUri();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean notCached = item != null && item.isCacheable() && !this.cacheService.hasCacheEntry(uri);
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(notCached && this.isDownloadable(uri));
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(notCached && this.isQueuedOrDownloading(uri));
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(this.cacheService.hasCacheEntry(this.getCurrentUri()));
            }
        }
        else {
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the track index is saved; the playlist is fetched again from the playlist manager
        // in onStart.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onStart() {
        // Order matters: the playlist and track are shown first, then the play mode is read, the
        // services are bound, the receivers are registered and finally the seek bar is set up from
        // whatever is known so far.
        super.onStart();
        if(this.playlist == null) {
            this.playlist = Podcast23095_PlaylistManager.getCurrentPlaylist();
        }

        if(this.playlist != null) {
            if(this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
            else {
                Intent intent = this.getIntent();
                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if(!(this.audioBound) && !(this.audioBindRequested)) {
            this.audioBindRequested = true;
            // The audio service is bound only, not started; startAudioService starts it when the
            // user plays something.
            Intent audioIntent = new Intent("com.galrivio.naserqatmi.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, BIND_AUTO_CREATE);
        }

        if(!(this.cacheBound) && !(this.cacheBindRequested)) {
            this.cacheBindRequested = true;
            // The cache service is both started and bound, with BIND_IMPORTANT, so it stays up
            // when downloads continue after this page unbinds.
            Intent cacheIntent = new Intent("com.galrivio.naserqatmi.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(this.cacheBound && this.cacheService != null) {
            this.cacheService.loadCache("audio_cache.dat");
            this.cacheService.startMerge("Podcast23095_cache.dat");
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers exactly one fresh instance.
        if(this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.galrivio.naserqatmi.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.galrivio.naserqatmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.galrivio.naserqatmi.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.galrivio.naserqatmi.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.galrivio.naserqatmi.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if(this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.galrivio.naserqatmi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.galrivio.naserqatmi.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.galrivio.naserqatmi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.galrivio.naserqatmi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if(this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.galrivio.naserqatmi.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.galrivio.naserqatmi.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if(this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }

        this.setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved while cacheService still points at the bound service, because the
        // unbinding below clears it.
        AudioCacheService.requestSaveCache(this, this.cacheService);
        // Unbinding is keyed on the request flag, not on the bound flag, so a bind whose
        // connection never completed is still released.
        if(this.audioBindRequested) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if(this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if(this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // The blink stops with the page. Back on a track paused in the service, the audio
        // connection starts it again.
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        // The cached views are dropped so the next start looks them up again.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background color of -1 leaves the backgrounds unchanged; the foreground color is
        // always passed on to applyColor.
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }

            layout = (LinearLayout) this.findViewById(R.id.episode_header);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        // The superclass calls this hook to set the layout.
        this.setContentView(R.layout.audio_episode_main);
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Plays in the preferred mode, which may stream, play from the cache or queue a
            // download.
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reacts only to cache events for the shown episode, except LOADED, which is matched by cache
     * file name. DOWNLOADING, DELETED, DOWNLOADED and ALREADY_IN_CACHE carry the uri in FROM_URI,
     * while CANCELLED, ERROR and STATUS_CHANGE carry it in FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {


        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galrivio.naserqatmi.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
                if(fileName != null && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast23095_cache.dat")))) {
                    updateCacheMenuItems();
                }
            }
            else if("com.galrivio.naserqatmi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateCacheMenuItems();
                }
            }
            else {
                if(!"com.galrivio.naserqatmi.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.galrivio.naserqatmi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if("com.galrivio.naserqatmi.AudioCache.broadcast.DELETED".equals(action)) {
                        String uri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                        if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                            // The deleted message stays for 4500 ms, after which the runnable
                            // restores a status from the service's playing or paused state, or
                            // else from the cache state.
                            setStatusText(context.getString(R.string.status_deleted));
                            if(handler != null) {
                                // Restore the normal status text after the "deleted" message has been shown
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if(audioService != null) {
                                            if(audioService.isPlaying()) {
                                                setStatusState(CacheItem.CacheState.PLAYING);
                                            }
                                            else if(audioService.isPaused()) {
                                                setStatusState(CacheItem.CacheState.PAUSED);
                                            }
                                            else if(cacheService != null) {
                                                setStatusState(cacheService.getCacheState(getCurrentUri()));
                                            }
                                        }
                                        else if(cacheService != null) {
                                            setStatusState(cacheService.getCacheState(getCurrentUri()));
                                        }

                                        updateCacheMenuItems();
                                    }
                                }, 4500L);
                            }

                            Toast.makeText(Podcast23095_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        }
                    }
                    else if("com.galrivio.naserqatmi.AudioCache.broadcast.CANCELLED".equals(action)) {
                        String uri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILE");
                        if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                            setStatusState(CacheItem.CacheState.CANCELLED);
                            updateCacheMenuItems();
                        }
                    }
                    else if("com.galrivio.naserqatmi.AudioCache.broadcast.ERROR".equals(action)) {
                        String uri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILE");
                        if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                            String errorMessage = intent.getStringExtra("com.galrivio.naserqatmi.extra.ERROR_MESSAGE");
                            if(errorMessage != null && errorMessage.length() > 0) {
                                setStatusText(context.getString(R.string.error_message, errorMessage));
                            }
                            else {
                                setStatusState(CacheItem.CacheState.ERROR);
                            }

                            updateCacheMenuItems();
                        }
                    }
                    else if("com.galrivio.naserqatmi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                        String uri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILE");
                        if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                            String status = intent.getStringExtra("com.galrivio.naserqatmi.extra.STATUS");
                            if(status != null) {
                                // The status extra must name a CacheState constant; any other name
                                // makes valueOf throw.
                                CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                                setStatusState(state);
                                updateCacheMenuItems();
                            }
                        }
                    }
                }
                else {
                    // A finished or already-cached download marks the episode DOWNLOADED. When the
                    // audio service is bound, its current position is saved with that state;
                    // otherwise only the state changes.
                    String uri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                    if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);
                        if(cacheService != null && playlist != null) {
                            int position = -1;
                            if(audioService != null) {
                                position = audioService.getPosition();
                            }

                            if(position != -1) {
                                cacheService.setProgressWithState(uri, position, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                cacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the playback service's broadcasts: state changes drive the controls, position updates
     * move the bar and save progress, track changes switch the shown episode, and errors set the
     * status; now-playing text is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {


        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galrivio.naserqatmi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galrivio.naserqatmi.extra.STATE");
                int playerTypeExtra = intent.getIntExtra("com.galrivio.naserqatmi.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.galrivio.naserqatmi.extra.CURRENT_ITEM");
                // State updates apply only when the broadcast carries player type 2 and its
                // current item matches this page's current track at trackIndex. Any other state
                // change, such as another episode starting while this one is shown, resets the
                // controls to idle.
                if(playerTypeExtra == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameTrack(playlist.getCurrentItem())) {
                    // The state name must match a PlaybackState constant; any other name makes
                    // valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if(state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopTimeBlink();
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if(state == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    }
                    else if(state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopTimeBlink();
                        setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if(state == AudioService.PlaybackState.Preparing) {
                        stopTimeBlink();
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if(item != null && item.isCacheable() && (cacheService == null || !cacheService.hasCacheEntry(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // The goto-track item is refreshed only on Playing, when the current track may
                    // have moved.
                    if(state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }

                return;
            }

            if("com.galrivio.naserqatmi.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FILE");
                // Positions for other files are dropped; for the shown file the bar, the time
                // label and the saved cache progress all follow.
                if(!isCurrentFile(uri)) {
                    return;
                }

                int position = intent.getIntExtra("com.galrivio.naserqatmi.extra.SEEK_POSITION", 0);
                if(getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatPosition(position));
                }

                if(cacheService != null) {
                    cacheService.setProgress(uri, position);
                }

                return;
            }

            if(!"com.galrivio.naserqatmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if("com.galrivio.naserqatmi.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("com.galrivio.naserqatmi.extra.TRACK_INDEX", -1);
                    // The page follows the service to its new track; an index of -1 or one outside
                    // the playlist is ignored by showTrack.
                    if(index != trackIndex) {
                        showTrack(index);
                    }

                    return;
                }

                if("com.galrivio.naserqatmi.broadcast.ERROR".equals(action) && audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reports downloader progress, cancellation and errors for the shown episode only, matching by
     * the FROM_URI extra.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {


        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galrivio.naserqatmi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.galrivio.naserqatmi.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.galrivio.naserqatmi.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows downloaded versus total bytes and the
                    // progress bar tracks both; the bar is hidden once progress reaches the
                    // maximum. An unknown total, zero or less, shows only the bytes received so
                    // far.
                    if(totalBytes > 0L) {
                        String format = context.getString(R.string.downloading_x_of_y_bytesize);
                        setStatusText(TimeFormat.formatProgress(context, progressBytes, totalBytes, format));
                        // Both byte counts go through the same conversion to int before they reach
                        // the ProgressBar, so the bar's ratio follows the conversion rather than
                        // the raw long values.
                        int progress = TimeFormat.toProgressValue(progressBytes);
                        int max = TimeFormat.toProgressValue(totalBytes);
                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if(downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusText(TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateCacheMenuItems();
                }
            }
            else if("com.galrivio.naserqatmi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if("com.galrivio.naserqatmi.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.galrivio.naserqatmi.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.galrivio.naserqatmi.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

                    // After an error the progress bar is hidden and the menus are recomputed, so
                    // download can be offered again.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }
}

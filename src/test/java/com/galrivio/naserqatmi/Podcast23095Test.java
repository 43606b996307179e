/*
 * Runs the podcast screens under Robolectric: the list activity, the episode page it opens and the
 * preferences screen, driven by taps, long-press menus and toolbar options. setUp gives each test
 * an AppHost serving the feed and the episode files, registers each episode's streamed and
 * downloaded path with ShadowMediaPlayer, and starts the list until its rows appear. Helpers act
 * on screen(), which is the page once openEpisode has built it and the list before that. Each
 * helper ends with host.runUntil so work settles before assertions. Setting host.gate to a
 * Semaphore holds transfers so a download can be caught midway.
 */
package com.galrivio.naserqatmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The podcast list, its episode page and the settings, with the services and the feed run by AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Podcast23095Test {
    /**
     * The feed lists EPISODE_2 first, so it is row 0 and EPISODE_1 is row 1.
     */
    private static final String EPISODE_2 = "http://127.0.0.1:8000/episode2.wav";
    private static final String EPISODE_1 = "http://127.0.0.1:8000/episode1.wav";

    private AppHost host;
    private AudioService service;
    private ActivityController<Podcast23095> list;
    private ActivityController<Podcast23095_Episode> page;
    /**
     * Set once the refresh action view has been seen expanded while the list was loading.
     */
    private boolean spinnerShown;
    /**
     * True once openEpisode has already paused and stopped the list.
     */
    private boolean listStopped;

    @Before
    public void setUp() throws Exception {
        // Registered again in tearDown, so each test starts and ends with the same cache map
        // registration.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host = new AppHost();
        service = host.audioService;
        for (String uri : new String[] {EPISODE_2, EPISODE_1}) {
            // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay. Registering
            // the download path as well lets a downloaded episode play just as a streamed one
            // does.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(download(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        startList();
    }

    @After
    public void tearDown() {
        if (page != null) page.pause().stop().destroy();
        (listStopped ? list : list.pause().stop()).destroy();
        host.close();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /**
     * The file path the cache uses for a downloaded uri, computed by a fresh AudioCacheMap. Tests
     * use it to register media and to check whether the file exists.
     */
    private static String download(String uri) {
        return new AudioCacheMap(0, null).createCachedPath(uri);
    }

    /** Starts the list as its launcher does and waits for its episodes. */
    private void startList() throws Exception {
        list = Robolectric.buildActivity(Podcast23095.class, new Intent(Intent.ACTION_MAIN)
                .setClassName(host.app, Podcast23095.class.getName())).setup();
        host.runUntil(() -> {
            // The menu item can be missing before the toolbar menu is built, hence the null check;
            // |= keeps the flag once any pass has seen the spinner.
            spinnerShown |= (option(R.id.refresh) != null) && option(R.id.refresh).isActionViewExpanded();
            return rows().getChildCount() > 0;
        });
    }

    private Activity screen() {
        // page is never reset once set, so after openEpisode every helper acts on the episode
        // page.
        return (page != null) ? page.get() : list.get();
    }

    private RecyclerView rows() {
        return (RecyclerView) list.get().findViewById(R.id.recycler);
    }

    private View row(int index) throws Exception {
        // A row exists only after the RecyclerView has laid it out, so this waits for that before
        // returning it.
        host.runUntil(() -> rows().getLayoutManager().findViewByPosition(index) != null);
        return rows().getLayoutManager().findViewByPosition(index);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads titles from the adapter rather than from views, so rows not yet laid out still
        // count.
        for (int i = 0; i < rows().getAdapter().getItemCount(); i++) titles.add(((PlaylistAdapter) rows().getAdapter()).getItem(i).title);
        return titles;
    }

    private String rowStatus(int index) throws Exception {
        return ((TextView) row(index).findViewById(R.id.row_status)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen().findViewById(id).getVisibility();
    }

    private void click(int id) throws Exception {
        screen().findViewById(id).performClick();
        host.runUntil(() -> true);
    }

    private static List<String> texts(View view, List<String> found) {
        // Adds the text of each shown TextView under view, depth first, to found, which is
        // returned so calls can nest.
        if ((view instanceof TextView) && view.isShown()) found.add(((TextView) view).getText().toString());
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Long-presses the view, picks the entry (if any) of its context menu and gives the entries offered. */
    private List<String> contextMenu(View view, String entry) throws Exception {
        view.performLongClick();
        // The long press shows its menu as the latest dialog, read here as an AlertDialog whose
        // list entries are collected.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) offered.add(entries.getAdapter().getItem(i).toString());
        // Clicks the entry at its position among those offered; with a null entry the menu is only
        // read.
        if (entry != null) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(offered.indexOf(entry));
        // The dialog is dismissed in every case, so the next long press finds its own dialog as
        // the latest.
        ShadowDialog.getLatestDialog().dismiss();
        host.runUntil(() -> true);
        return offered;
    }

    private MenuItem option(int id) {
        return ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void choose(int id) throws Exception {
        ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.runUntil(() -> true);
    }

    private Intent started(Class<?> activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call checks the
        // next activity started since the previous call.
        Intent intent = shadowOf(screen()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void idle(int millis) throws Exception {
        // Moves the main looper clock forward so timed work such as playback can run, then waits
        // for the host to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.runUntil(() -> true);
    }

    /** Taps the row and opens the page the list starts, with the list stopped behind it. */
    private void openEpisode(int index) throws Exception {
        row(index).performClick();
        Intent intent = started(Podcast23095_Episode.class);
        assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
        // The list is stopped by hand, as the system would do when the page covers it, and the
        // page is built from the same intent the tap started.
        list.pause().stop();
        listStopped = true;
        page = Robolectric.buildActivity(Podcast23095_Episode.class, intent).setup();
        host.runUntil(() -> true);
    }

    @Test
    public void theListFillsFromTheFeedThenFromTheSavedFileAndRefreshFetchesTheFeedAgain() throws Exception {
        assertEquals(Arrays.asList("Episode 2: Tone D", "Episode 1: Tone C"), titles());
        // The refresh spinner showed during the first load and is collapsed once the rows are in.
        assertTrue(spinnerShown);
        assertFalse(option(R.id.refresh).isActionViewExpanded());

        // restarted without the feed, the list comes from the file saved after the expansion
        host.runUntil(() -> Podcast23095_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        byte[] feed = host.pages.remove("/feed.xml");
        list.pause().stop().destroy();
        startList();
        assertEquals(Arrays.asList("Episode 2: Tone D", "Episode 1: Tone C"), titles());

        // Puts the feed back with a new item inserted before the first one, so after refresh it
        // heads the list and there are three titles instead of two.
        host.pages.put("/feed.xml", new String(feed, "UTF-8").replaceFirst("<item>", "<item><title>Episode 3: Tone E"
                + "</title><enclosure url=\"http://127.0.0.1:8000/episode3.wav\" type=\"audio/wav\"/></item><item>").getBytes("UTF-8"));
        choose(R.id.refresh);
        // Refresh shows the spinner at once and collapses it when the fetch is done.
        assertTrue(option(R.id.refresh).isActionViewExpanded());
        host.runUntil(() -> !option(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Episode 3: Tone E", "Episode 2: Tone D", "Episode 1: Tone C"), titles());
    }

    @Test
    public void aTapOpensThePageOfThatEpisode() throws Exception {
        openEpisode(1);
        assertEquals("Episode 1: Tone C", text(R.id.title_text));
        // Row index 1 is shown as track 2 of 2.
        assertEquals("2 of 2", text(R.id.track_text));
        assertEquals("Jun 1, 2020", text(R.id.date_text));
        assertEquals("One second of a 523 Hz tone.", text(R.id.description_text));
        // The total of 0:01 comes from the 1000 ms duration registered in setUp.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.download_progress));
    }

    @Test
    public void theRowMenuStreamsPausesRewindsAndStops() throws Exception {
        // Row 0 holds EPISODE_2, which Stream plays from the host.
        contextMenu(row(0), "Stream");
        host.runUntil(service::isPlaying);
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        // Lets playback move on so the rewind below has a position to reset to 0.
        idle(300);

        // While playing, the row menu offers four entries, and Pause is picked.
        assertEquals(Arrays.asList("Stream", "Pause", "Stop", "Rewind"), contextMenu(row(0), "Pause"));
        host.runUntil(service::isPaused);
        contextMenu(row(0), "Rewind");
        assertEquals(0, service.getPosition());
        contextMenu(row(0), "Stop");
        host.runUntil(service::isStopped);
    }

    @Test
    public void downloadsShowInTheRowsWhichOfferToCancelPlayAndDeleteThemAndTheSyncKeepsThem() throws Exception {
        // The gate holds the download partway, so the row shows Downloading long enough for it to
        // be cancelled.
        host.gate = new Semaphore(1);
        host.cacheService.enqueueDownload(EPISODE_1, false);
        host.runUntil(() -> "Downloading".equals(rowStatus(1)));
        contextMenu(row(1), "Cancel download");
        // Releasing and then clearing the gate lets the held transfer end and later transfers run
        // freely, so the row then shows the cancel.
        host.gate.release(2);
        host.gate = null;
        host.runUntil(() -> "Cancelled".equals(rowStatus(1)));

        // The second download runs to the end, and the row then offers only Play and Delete
        // download.
        host.cacheService.enqueueDownload(EPISODE_1, false);
        host.runUntil(() -> "Downloaded".equals(rowStatus(1)));
        assertEquals(Arrays.asList("Play", "Delete download"), contextMenu(row(1), "Play"));
        host.runUntil(service::isPlaying);
        assertEquals(EPISODE_1, service.getCurrentItem().uri);
        // Play uses the downloaded file, so the service does not stream.
        assertFalse(service.isStreaming());

        // back on the list, the sync marks the track playing, keeps its download and stops a mark left over
        host.cacheService.setState(EPISODE_2, CacheItem.CacheState.STREAMING);
        // Stopping and restarting the list triggers its sync; the wait needs both rows' statuses
        // at the same time.
        list.pause().stop().restart().resume();
        host.runUntil(() -> "Stopped".equals(rowStatus(0)) && "Playing".equals(rowStatus(1)));
        // Deleting the download reports it with a toast and removes the file at the cache path.
        contextMenu(row(1), "Delete download");
        host.runUntil(() -> "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(download(EPISODE_1)).exists());
    }

    @Test
    public void theOptionsGoToTheCurrentTrackSetRepeatOpenTheSettingsAndStop() throws Exception {
        // Nothing plays yet, so the option to go to the current track is hidden.
        assertFalse(option(R.id.goto_current_track).isVisible());
        contextMenu(row(1), "Stream");
        host.runUntil(service::isPlaying);
        // opened, the menu offers to go to the track playing
        ((Toolbar) screen().findViewById(R.id.toolbar)).showOverflowMenu();
        host.runUntil(() -> true);
        assertTrue(option(R.id.goto_current_track).isVisible());
        choose(R.id.goto_current_track);
        // The page opened is for row 1, the track that was streamed.
        assertEquals(1, started(Podcast23095_Episode.class).getIntExtra("TRACK_INDEX", -1));
        choose(R.id.preferences);
        started(PodcastPreferences.class);

        // Each repeat option sets the service's repeat mode directly.
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        choose(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        choose(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        choose(R.id.stop);
        host.runUntil(service::isStopped);
    }

    @Test
    public void thePagePlaysInStreamModeThenPausesAndSeeks() throws Exception {
        openEpisode(0);
        click(R.id.play);
        host.runUntil(service::isPlaying);
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals("Playing", text(R.id.status_text));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.play));

        click(R.id.pause);
        host.runUntil(service::isPaused);
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, shown(R.id.play));

        SeekBar bar = (SeekBar) screen().findViewById(R.id.seekbar);
        // x lies 60% across the track between the paddings. Because progress is compared with the
        // position in milliseconds, 60% of the 1000 ms episode is about 600, above the 500
        // checked.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.6f;
        // A down and an up at the same point make a tap that seeks there.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.runUntil(() -> true);
        assertTrue(bar.getProgress() > 500);
        // The seek reaches both the player and the progress the cache service stores for the
        // episode.
        assertEquals(bar.getProgress(), service.getPosition());
        assertEquals(bar.getProgress(), host.cacheService.getProgress(EPISODE_2));
    }

    @Test
    public void theSettingsSetDownloadFirstWhichThePageThenUsesToDownloadAndPlay() throws Exception {
        openEpisode(1);
        choose(R.id.preferences);
        // The page is stopped by hand while the settings screen covers it.
        page.pause().stop();
        ActivityController<PodcastPreferences> settings = Robolectric.buildActivity(PodcastPreferences.class,
                started(PodcastPreferences.class)).setup();
        View screen = settings.get().getWindow().getDecorView();
        // The settings screen shows its title and the play mode preference with its current
        // choice, Stream them.
        assertTrue(texts(screen, new ArrayList<>()).containsAll(Arrays.asList("Settings", "Play episodes", "Stream them")));
        ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content))
                .getListView().getChildAt(0).performClick();
        host.runUntil(() -> true);
        // The first preference row opens a choice dialog, and item 1 is clicked, which the wait
        // below shows is Download them first.
        Dialog choice = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) choice).getListView().performItemClick(null, 1, 1);
        host.runUntil(() -> texts(screen, new ArrayList<>()).contains("Download them first"));
        // The choice is stored where PodcastPreferences.getDefaultPlayMode reads it.
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(host.app));
        Toolbar toolbar = (Toolbar) settings.get().findViewById(R.id.toolbar);
        // Clicking the toolbar's image buttons finishes the settings screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();

        // External storage is mounted so the page can download the episode.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page.restart().resume();
        host.runUntil(() -> true);
        // With DOWNLOAD as the default, play fetches EPISODE_1 to the cache path and then plays
        // that file.
        click(R.id.play);
        host.runUntil(service::isPlaying);
        assertEquals(EPISODE_1, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        assertEquals("Downloaded", text(R.id.status_text));
        assertTrue(new File(download(EPISODE_1)).isFile());
    }

    @Test
    public void thePageDownloadsWithItsProgressCancelsShowsAFailureThenPlaysAndDeletesTheDownload() throws Exception {
        // Sets DOWNLOAD as the default play mode directly in the shared preferences instead of
        // through the settings screen.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openEpisode(1);
        // The gate holds the download so its progress can be seen partway.
        host.gate = new Semaphore(1);
        click(R.id.play);
        host.runUntil(() -> "Downloading".equals(text(R.id.status_text)));
        // half the file has come
        host.gate.release();
        host.runUntil(() -> shown(R.id.download_progress) == View.VISIBLE);
        ProgressBar progress = (ProgressBar) screen().findViewById(R.id.download_progress);
        assertEquals(3, progress.getProgress());
        assertEquals(7, progress.getMax());
        assertEquals("Downloading 4.02 kB of 8.04 kB", text(R.id.status_text));
        // While downloading, the play button's menu offers only Cancel download.
        assertEquals(Arrays.asList("Cancel download"), contextMenu(screen().findViewById(R.id.play), "Cancel download"));
        // Releasing and clearing the gate lets the cancelled transfer end.
        host.gate.release();
        host.gate = null;
        host.runUntil(() -> "Cancelled".equals(text(R.id.status_text)));
        assertEquals(View.GONE, shown(R.id.download_progress));

        // With the file removed from the host, the next download fails with HTTP 404; the file is
        // put back afterwards.
        byte[] audio = host.pages.remove("/episode1.wav");
        click(R.id.play);
        host.runUntil(() -> text(R.id.status_text).startsWith("Error: Download failed: HTTP 404"));
        host.pages.put("/episode1.wav", audio);

        click(R.id.play);
        host.runUntil(service::isPlaying);
        // Stop, Play and Delete download all go through the long-press menu of whichever of play
        // or pause is shown.
        contextMenu(screen().findViewById(R.id.pause), "Stop");
        host.runUntil(service::isStopped);
        contextMenu(screen().findViewById(R.id.play), "Play");
        host.runUntil(service::isPlaying);
        assertFalse(service.isStreaming());
        contextMenu(screen().findViewById(R.id.pause), "Delete download");
        host.runUntil(() -> "Deleted".equals(text(R.id.status_text)));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(download(EPISODE_1)).exists());
    }

    @Test
    public void thePageFollowsTheServiceToTheNextEpisodeAndItsOptionsGoToItRewindAndStop() throws Exception {
        // Row 0, EPISODE_2, is streaming when the page for row 1 is opened.
        contextMenu(row(0), "Stream");
        host.runUntil(service::isPlaying);
        openEpisode(1);
        assertEquals("Episode 1: Tone C", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        // The option shows once the page sees that another track is playing.
        host.runUntil(() -> option(R.id.goto_current_track).isVisible());
        choose(R.id.goto_current_track);
        // After going to the current track, the same page shows the playing Episode 2.
        assertEquals("Episode 2: Tone D", text(R.id.title_text));
        // 1100 ms is past the 1000 ms length of Episode 2, so the service moves on to track index
        // 1 and the page follows it.
        idle(1100);
        host.runUntil(() -> "Episode 1: Tone C".equals(text(R.id.title_text)));
        assertEquals(1, service.trackIndex);

        // Playback runs a little so the rewind has a position to reset.
        idle(300);
        choose(R.id.rewind);
        assertEquals(0, service.getPosition());
        // Unlike the list row's menu while playing, this one offers no Rewind.
        assertEquals(Arrays.asList("Stream", "Pause", "Stop"), contextMenu(screen().findViewById(R.id.pause), "Pause"));
        host.runUntil(service::isPaused);
        choose(R.id.stop);
        host.runUntil(service::isStopped);
    }
}

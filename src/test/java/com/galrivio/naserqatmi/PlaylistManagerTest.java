/*
 * Runs the three playlist managers' shared jobs (save, load, expand and cancel) through one table
 * of Manager records, so each test body loops over all three with the same asserts. Each record
 * holds the manager's action prefix, its service class, method references for its status reader,
 * current-list setter and getter and load-intent builder, plus the resource arrays to expand. Jobs
 * go out as explicit start intents, and await takes broadcasts off seen strictly in order, so each
 * step checks both what was sent and that nothing came before it. The cancel test gives host.gate
 * no permits, so the expansions wait.
 */
package com.galrivio.naserqatmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The three playlist managers driven as the screens drive them, with the arrays' podcast host served
 * by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The managers' extras share this prefix, unlike the service extras under
     * com.galrivio.naserqatmi.extra.
     */
    private static final String EXTRA = "com.galrivio.naserqatmi.PlaylistManager.extra.";
    /**
     * Shared by the first and third managers, which are both expected to expand them to six
     * tracks.
     */
    private static final int[] AUDIO_ARRAYS = {R.array.Audio152723_track_files, R.array.Audio152723_track_titles,
        R.array.Audio152723_track_descriptions, R.array.Audio152723_track_types};

    /** A manager with its own names for the same jobs, and the arrays a screen expands with it. */
    private static final class Manager {
        final String prefix;
        final Class<? extends Service> type;
        /**
         * Reads the manager's status for a context; the second manager names this readStatus
         * rather than getStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * Builds the load intent a screen sends, for a context and a file name.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        final int[] arrays;
        /**
         * Number of tracks expected after expanding arrays.
         */
        final int expandedSize;

        Manager(String prefix, Class<? extends Service> type, Function<ContextWrapper, PlaylistStatus> status,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                BiFunction<Context, String, Intent> loadIntent, int[] arrays, int expandedSize) {
            this.prefix = prefix;
            this.type = type;
            this.status = status;
            this.setCurrent = setCurrent;
            this.current = current;
            this.loadIntent = loadIntent;
            this.arrays = arrays;
            this.expandedSize = expandedSize;
        }
    }

    /**
     * The order matters to the cancel test, whose expected count of waiting threads grows with the
     * index.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio152723_PlaylistManager.getActionPrefix(), Audio152723_PlaylistManager.class,
            Audio152723_PlaylistManager::getStatus, Audio152723_PlaylistManager::setCurrentPlaylist,
            Audio152723_PlaylistManager::getCurrentPlaylist, Audio152723_PlaylistManager::createLoadIntent,
            AUDIO_ARRAYS, 6),
        new Manager(Podcast23095_PlaylistManager.getActionPrefix(), Podcast23095_PlaylistManager.class,
            Podcast23095_PlaylistManager::readStatus, Podcast23095_PlaylistManager::setCurrentPlaylist,
            Podcast23095_PlaylistManager::getCurrentPlaylist, Podcast23095_PlaylistManager::createLoadIntent, new int[] {R.array.Podcast23095_track_files,
                R.array.Podcast23095_track_titles, R.array.Podcast23095_track_descriptions,
                R.array.Podcast23095_track_types}, 2),
        new Manager(Audioplayer_1587939782_309aacb9ee_PlaylistManager.getActionPrefix(),
            Audioplayer_1587939782_309aacb9ee_PlaylistManager.class,
            Audioplayer_1587939782_309aacb9ee_PlaylistManager::getStatus,
            Audioplayer_1587939782_309aacb9ee_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1587939782_309aacb9ee_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1587939782_309aacb9ee_PlaylistManager::createLoadIntent, AUDIO_ARRAYS, 6)};

    private List<Intent> seen;
    private AppHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        // Each call listens on one manager's broadcast prefix; seen keeps the list that the last
        // call returns, and every test reads all three managers' broadcasts from it.
        for (Manager manager : MANAGERS) {
            seen = host.listen(manager.prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent intent(Manager manager, String action, String filename) {
        // An explicit intent to the manager's service with its prefixed action; FILENAME is added
        // only when a name is given.
        Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.type);
        return (filename != null) ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    private void start(Manager manager, Intent intent) throws Exception {
        // Checks that the intent addresses this manager, which matters for intents the manager
        // builds itself, such as the load intent in the expand test.
        assertEquals(manager.type.getName(), intent.getComponent().getClassName());
        app.startService(intent);
        host.runUntil(() -> true);
    }

    /** Waits for the manager's next broadcast and returns it if it is the one expected. */
    private Intent await(Manager manager, String action) throws Exception {
        // Takes the oldest broadcast off seen, so calls must come in the order the broadcasts are
        // sent; a broadcast not waited for makes the next await fail.
        host.runUntil(() -> !seen.isEmpty());
        Intent intent = seen.remove(0);
        assertEquals(manager.prefix + "broadcast." + action, intent.getAction());
        return intent;
    }

    private String statusOf(Intent broadcast) {
        // The STATUS extra is a string naming a PlaylistStatus, such as STALE.
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void aSavedListLoadsFreshThenStaleByMaxAgeAndMissingOrBrokenFilesDoNot() throws Exception {
        // A one-character file that is not valid JSON, for the ERROR_LOADING case.
        Files.write(app.getFileStreamPath("broken.json").toPath(), "{".getBytes("UTF-8"));
        for (Manager manager : MANAGERS) {
            // The id carries the prefix, so each manager's list differs.
            Playlist list = new Playlist.PlaylistBuilder("id:" + manager.prefix, "Saved")
                    .addTracks(new String[] {"tone_440.wav"}, new String[] {"Tone A"}, null, null).build();
            manager.setCurrent.accept(list);
            start(manager, intent(manager, "SAVE", "saved.json"));
            await(manager, "PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

            // The current list is cleared so the load can be seen to bring it back.
            manager.setCurrent.accept(null);
            // A max age of 86400000 ms, one day, so a file that was just written loads as FRESH.
            start(manager, intent(manager, "LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(list.id, await(manager, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("Tone A", manager.current.get().getItem(0).title);
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));

            // Sleeping 5 ms makes the file older than the 1 ms max age below, so it is refused as
            // STALE.
            Thread.sleep(5);
            start(manager, intent(manager, "LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals("STALE", statusOf(await(manager, "PLAYLIST_NOT_LOADED")));
            start(manager, intent(manager, "LOAD", "missing.json"));
            assertEquals("NOT_FOUND", statusOf(await(manager, "PLAYLIST_NOT_LOADED")));
            start(manager, intent(manager, "LOAD", "broken.json"));
            assertEquals("ERROR_LOADING", statusOf(await(manager, "PLAYLIST_NOT_LOADED")));
            // An empty name ends in ERROR rather than PLAYLIST_NOT_LOADED, yet with the same
            // ERROR_LOADING status.
            start(manager, intent(manager, "LOAD", ""));
            assertEquals("ERROR_LOADING", statusOf(await(manager, "ERROR")));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));
            // None of the failed loads replaced the list loaded from saved.json.
            assertEquals(list.id, manager.current.get().id);
        }
    }

    @Test
    public void expandBuildsTheScreensListFromItsArraysThenSavesIt() throws Exception {
        for (Manager manager : MANAGERS) {
            // expandPlaylist's seed: the screen's id, name and modes, no tracks
            Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
            seed.name = "Seed";
            manager.setCurrent.accept(seed.build());
            // a play of the list's second track waits for the list, which the expansion brings
            host.audioService.setPlaylist(null);
            app.startService(new Intent(host.audioService.getPlayAction(), null, app, AudioService.class)
                    .putExtra("com.galrivio.naserqatmi.extra.PLAYLIST_ID", app.getClass().getName())
                    .putExtra("com.galrivio.naserqatmi.extra.TRACK_INDEX", 1)
                    .putExtra("com.galrivio.naserqatmi.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("test.LOAD"), PendingIntent.FLAG_IMMUTABLE)));
            start(manager, intent(manager, "EXPAND", "expanded.json")
                    .putExtra(EXTRA + "FILES_RES_ID", manager.arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", manager.arrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", manager.arrays[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", manager.arrays[3])
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // The expanded list keeps the seed's id, the app class name, which is what the waiting
            // PLAY asked for.
            assertEquals(app.getClass().getName(), await(manager, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            await(manager, "PLAYLIST_SAVED");
            Playlist expanded = manager.current.get();
            // 6 tracks from the shared audio arrays and 2 from the podcast ones, with the seed's
            // name kept.
            assertEquals(manager.expandedSize, expanded.size());
            assertEquals("Seed", expanded.name);
            // The waiting PLAY went ahead on the expanded list at track 1.
            assertEquals(1, host.audioService.trackIndex);
            assertEquals(expanded.getItem(1).title, host.audioService.getCurrentItem().title);
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

            // The screens' load intent reads back the saved list, whatever its age.
            Thread.sleep(5);
            // Built by the manager rather than by intent(), so start also checks that it addresses
            // that manager.
            start(manager, manager.loadIntent.apply(app, "expanded.json"));
            await(manager, "PLAYLIST_LOADED");
            // Compared by items, since the loaded list is a new object read from the file.
            assertTrue(manager.current.get().hasSameItems(expanded));
        }
    }

    @Test
    public void cancelDuringAnExpansionStopsItAndLeavesCancelledExpanding() throws Exception {
        // No permits and never released, so each expansion waits on the gate until the cancel.
        host.gate = new Semaphore(0);
        for (int m = 0; m < MANAGERS.length; m++) {
            Manager manager = MANAGERS[m];
            // Threads waiting on the gate: the earlier managers' expansions are expected to stay
            // queued after their cancel, so manager m brings the count to m + 1.
            int waiting = m + 1;
            Playlist seed = new Playlist.PlaylistBuilder("seed", "Seed").build();
            manager.setCurrent.accept(seed);
            start(manager, intent(manager, "EXPAND", "cancelled.json")
                    .putExtra(EXTRA + "FILES_RES_ID", manager.arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", manager.arrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", manager.arrays[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", manager.arrays[3])
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            host.runUntil(() -> host.gate.getQueueLength() == waiting);
            // While the expansion is held, the status reads EXPANDING.
            assertEquals(PlaylistStatus.EXPANDING, manager.status.apply(app));

            start(manager, intent(manager, "CANCEL", null));
            // The cancel is reported as an ERROR broadcast with status CANCELLED_EXPANDING and the
            // seed's id.
            Intent error = await(manager, "ERROR");
            assertEquals("CANCELLED_EXPANDING", statusOf(error));
            assertEquals("seed", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
            // The seed is still the current list, no PLAYLIST_EXPANDED or PLAYLIST_SAVED followed,
            // and cancelled.json was never written.
            assertEquals(seed, manager.current.get());
            assertTrue(seen.isEmpty());
            assertFalse(app.getFileStreamPath("cancelled.json").exists());
        }
    }
}

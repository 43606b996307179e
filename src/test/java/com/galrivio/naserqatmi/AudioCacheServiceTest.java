/*
 * Drives AudioCacheService through direct calls and through start intents, with AppHost serving
 * the same 20000 zero bytes at three loopback paths. Every broadcast sent under the cache prefix
 * is collected in seen, which the helper seen(...) searches, and the download notification is read
 * back from the Robolectric notification shadow. Each test starts a request, waits on
 * host.runUntil for the matching broadcast or state, then checks the cache entry, the file on disk
 * and the notification. The last test replaces the host partway through to check what the saved
 * cache files carry into a new service.
 */
package com.galrivio.naserqatmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService driven as the screens drive it, against audio served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.galrivio.naserqatmi.extra.";
    private static final String BROADCAST = "com.galrivio.naserqatmi.AudioCache.broadcast.";
    /**
     * Suffixes of the cache broadcasts that setUp listens for; a broadcast left out of this list
     * never reaches seen, so no lookup could find it.
     */
    private static final String[] ACTIONS = {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
        "LOADED", "CANCELLED", "ERROR", "SAVED"};
    /**
     * All zeros; its length, 20000, is what the tests expect both as the stored file size and as
     * the notification's progress maximum.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * A fresh folder for each test, made the JVM temp directory in setUp so anything written there
     * is removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private List<Intent> seen;
    private AppHost host;
    private Application app;
    private String tmpdir;

    @Before
    public void setUp() throws Exception {
        // System.setProperty returns the previous value, which is kept so tearDown can put it
        // back; without the restore, later tests would point at a deleted folder.
        tmpdir = System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        host = new AppHost();
        app = host.app;
        // The three paths serve the same bytes, yet the failure test still expects /page.html to
        // be refused with a message naming text/html; /missing.mp3 is left unserved for the HTTP
        // 404 case.
        for (String name : new String[] {"/episode.mp3", "/slow.mp3", "/page.html"}) host.pages.put(name, AUDIO);
        seen = host.listen(BROADCAST, ACTIONS);
    }

    @After
    public void tearDown() {
        // Closed before the temp directory is restored, the reverse of the order in setUp.
        host.close();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Every cache key in these tests is such a loopback URL, so the host's page map decides what a
     * download finds.
     */
    private static String url(String path) {
        return "http://127.0.0.1:8000" + path;
    }

    /**
     * Returns the first recorded broadcast with that action and, when extra is not null, with that
     * string extra equal to value, or null if none matches; value must not be null when extra is
     * given, since value.equals is called on it. For example seen("ERROR", "FILE", "") matches an
     * error whose FILE extra is the empty string.
     */
    private Intent seen(String action, String extra, String value) {
        for (Intent intent : seen) {
            if (intent.getAction().equals(BROADCAST + action)
                    && (extra == null || value.equals(intent.getStringExtra(EXTRA + extra)))) return intent;
        }
        return null;
    }

    /**
     * Returns the notification posted under R.id.audio_download_notification, or null when none is
     * showing; the tests use the null to check that it is taken down once a download ends.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /**
     * An explicit start intent for the service, as a screen that has not bound would send it, with
     * the URL in the FROM_URI extra.
     */
    private Intent cacheIntent(String action, String key) {
        return new Intent("com.galrivio.naserqatmi.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key);
    }

    @Test
    public void boundDownloadWithAutoplayStoresTheFileAndSendsTheAutoplayIntent() throws Exception {
        AudioCacheService cache = host.cacheService;
        String key = url("/episode.mp3");
        // The service is expected to fire this pending broadcast once the file is stored; the
        // shadow application records it among the app's broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(cache.enqueueDownloadWithAutoplay(key, false, true, play));
        host.runUntil(() -> seen("DOWNLOADED", null, null) != null);

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheState(key));
        assertTrue(cache.getCacheItem(key).retained);
        assertEquals(cache.getCachedPath(key), seen("DOWNLOADED", "FROM_URI", key).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(AUDIO.length, new File(cache.getCachedPath(key)).length());
        // The autoplay intent is expected to be the first broadcast the shadow application
        // recorded.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(notification());
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedRecordAndDeletesItsDownload() throws Exception {
        AudioCacheService cache = host.cacheService;
        String key = url("/episode.mp3");
        cache.enqueueDownload(key, false);
        host.runUntil(() -> seen("DOWNLOADED", null, null) != null);
        String path = cache.getCachedPath(key);

        // Writes capacity new keys, key + "0" up to key + (capacity - 1), after the download; the
        // downloaded key is then the least recently used, so one of these pushes it out and its
        // file is expected to be deleted with it.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) cache.setProgress(key + i, i);
        // A condition that already holds, used here and below to let work already posted be
        // handled before the asserts.
        host.runUntil(() -> true);
        assertFalse(cache.hasCacheEntry(key));
        assertFalse(new File(path).exists());
        // The DELETED broadcast carries the removed file's path in TO_PATH, so a listener can tell
        // which download went.
        assertEquals(path, seen("DELETED", "FROM_URI", key).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void intentsWhenNotBoundDownloadThenFindTheFileInTheCacheThenDeleteIt() throws Exception {
        String key = url("/episode.mp3");
        app.startService(cacheIntent("DOWNLOAD", key));
        host.runUntil(() -> seen("DOWNLOADED", null, null) != null);
        // The path is kept because the entry outlives the file that is deleted at the end of this
        // test.
        AudioCacheService cache = host.cacheService;
        String path = cache.getCachedPath(key);

        // the second request is answered from the cache: the host no longer has the file
        host.pages.remove("/episode.mp3");
        app.startService(cacheIntent("DOWNLOAD", key));
        // Matched on TO_PATH rather than FROM_URI, so the answer is known to point at the file
        // already stored.
        host.runUntil(() -> seen("ALREADY_IN_CACHE", "TO_PATH", path) != null);
        // After a cache hit the state reads READY, not DOWNLOADED as it does right after a
        // download.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheState(key));
        assertNull(notification());

        app.startService(cacheIntent("DELETE", key));
        host.runUntil(() -> seen("DELETED", "FROM_URI", key) != null);
        assertFalse(new File(path).exists());
        // DELETE removes the file and clears retained but leaves the entry in place, since
        // getCacheItem still returns it.
        assertFalse(cache.getCacheItem(key).retained);
    }

    @Test
    public void downloadShowsItsProgressInTheNotificationAndStopsWhenCancelled() throws Exception {
        AudioCacheService cache = host.cacheService;
        String key = url("/slow.mp3");
        // Two permits only: the test relies on the gate to keep the slow transfer from finishing
        // until the release below, so progress and the cancel can be seen mid-download.
        host.gate = new Semaphore(2);
        assertTrue(cache.enqueueDownload(key, false));
        // Waits for a notification that shows some progress, not just one that is posted, so its
        // extras are those of a running transfer.
        host.runUntil(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        Notification notification = notification();
        assertEquals(AUDIO.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification text is the name of the file the download is writing to.
        assertEquals(new File(cache.getCachedPath(key)).getName(),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheState(key));

        cache.cancelDownload(key);
        // The release lets the held transfer go on so it can notice the cancel and end; the state
        // is polled because that happens after cancelDownload returns.
        host.runUntil(() -> true);
        host.gate.release();
        host.runUntil(() -> cache.getCacheState(key) == CacheItem.CacheState.CANCELLED);
        // The partly written file is expected to be removed, though getCachedPath still gives its
        // path.
        assertFalse(new File(cache.getCachedPath(key)).exists());
        assertNull(notification());
    }

    @Test
    public void failedDownloadsAreBroadcastWithTheirKeyAndMessage() throws Exception {
        AudioCacheService cache = host.cacheService;
        String missing = url("/missing.mp3");
        String page = url("/page.html");
        cache.enqueueDownload(missing, false);
        cache.enqueueDownload(page, false);
        // Both downloads are queued at once, and the wait ends only when each has its own ERROR
        // broadcast, keyed by FILE.
        host.runUntil(() -> seen("ERROR", "FILE", missing) != null && seen("ERROR", "FILE", page) != null);

        // The messages are checked by substring: HTTP 404 for the missing path, text/html for the
        // page.
        assertTrue(seen("ERROR", "FILE", missing).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("HTTP 404"));
        assertTrue(seen("ERROR", "FILE", page).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        for (String key : new String[] {missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheState(key));
            assertFalse(new File(cache.getCachedPath(key)).exists());
        }
        assertNull(notification());
    }

    @Test
    public void cacheFilesAreSavedUpdatedLoadedIntoANewServiceAndMerged() throws Exception {
        AudioCacheService cache = host.cacheService;
        String played = url("/played.mp3");
        String other = url("/slow.mp3");
        // b.dat does not exist yet, so this load is expected to end in an ERROR broadcast whose
        // FILE extra is empty.
        cache.loadCache("b.dat");
        host.runUntil(() -> seen("ERROR", "FILE", "") != null);
        // A download queued for b.dat ends after the screen has switched to a.dat.
        host.gate = new Semaphore(2);
        // This download belongs to the map loaded from b.dat.
        cache.enqueueDownload(other, false);
        cache.loadCache("a.dat");
        // Switching to a.dat saves b.dat first, while the held download is still running.
        host.runUntil(() -> seen("SAVED", "FILENAME", "b.dat") != null);
        // Goes into the a.dat map, the one now loaded.
        cache.setProgressWithState(played, 42, CacheItem.CacheState.PAUSED);
        host.gate.release();
        host.runUntil(() -> seen("DOWNLOADED", "FROM_URI", other) != null);
        // A static request taking the context and the service; its SAVED broadcast names a.dat.
        AudioCacheService.requestSaveCache(app, cache);
        host.runUntil(() -> seen("SAVED", "FILENAME", "a.dat") != null);

        // A new process: the maps are read from the files again.
        host.close();
        host = new AppHost();
        AudioCacheService fresh = host.cacheService;
        // Clears the static map registered under each name, so the new service has to read both
        // from their files.
        AudioCacheService.registerCacheMap("a.dat", null);
        AudioCacheService.registerCacheMap("b.dat", null);
        // The old listener went with the old host, so broadcasts are collected again for the new
        // one.
        seen = host.listen(BROADCAST, ACTIONS);
        fresh.loadCache("a.dat");
        host.runUntil(() -> seen("LOADED", "FILENAME", "a.dat") != null);
        assertEquals(42, fresh.getProgress(played));
        assertEquals(CacheItem.CacheState.PAUSED, fresh.getCacheState(played));
        // The finished download went into b.dat's map, not into a.dat's.
        assertFalse(fresh.hasCacheEntry(other));

        fresh.startMerge("b.dat");
        File merged = app.getFileStreamPath("b.dat");
        // The wait needs both the LOADED broadcast for b.dat and the removal of the b.dat file
        // from app storage.
        host.runUntil(() -> seen("LOADED", "FILENAME", "b.dat") != null && !merged.exists());
        // Merged in from b.dat: the downloaded entry with its file, while played keeps the
        // progress it had in a.dat.
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getCacheState(other));
        assertTrue(fresh.getCacheItem(other).retained);
        assertEquals(AUDIO.length, new File(fresh.getCachedPath(other)).length());
        assertEquals(42, fresh.getProgress(played));
    }
}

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
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService driven as the screens drive it, against audio served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.galrivio.naserqatmi.extra.";
    private static final String BROADCAST = "com.galrivio.naserqatmi.AudioCache.broadcast.";
    private static final byte[] AUDIO = new byte[20000];

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private final List<Intent> seen = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };
    private final CountDownLatch gate = new CountDownLatch(1);
    private final AtomicInteger hits = new AtomicInteger();
    private String acceptHeader;
    private String tmpdir;
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() throws Exception {
        tmpdir = System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                // "slow" audio sends its second half when the test opens the gate.
                if (path.startsWith("/slow")) gate.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } catch (Exception e) {
                // the downloader hung up
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "LOADED", "CANCELLED", "ERROR", "SAVED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : running.values()) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        gate.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Binds AudioCacheService as the screens do and takes the service from its binder. */
    private AudioCacheService bind() {
        ServiceController<?> old = running.remove(AudioCacheService.class.getName());
        if (old != null) old.destroy();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        Intent start = new Intent("com.galrivio.naserqatmi.AudioCache.action.START");
        return (AudioCacheService) ((AudioBinder<?>) controller.get().onBind(start)).serviceReference.get();
    }

    /** Starts the services the app asked for, as Android would, and delivers broadcasts until done. */
    @SuppressWarnings("unchecked")
    private void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    running.put(name, Robolectric.buildService(type, intent).create());
                }
                running.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (!done.call());
    }

    private Intent seen(String action, String extra, String value) {
        for (Intent intent : seen) {
            if (intent.getAction().equals(BROADCAST + action)
                    && (extra == null || value.equals(intent.getStringExtra(EXTRA + extra)))) return intent;
        }
        return null;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private Intent cacheIntent(String action, String key) {
        return new Intent("com.galrivio.naserqatmi.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key);
    }

    @Test
    public void boundDownloadWithAutoplayStoresTheFileAndSendsTheAutoplayIntent() throws Exception {
        AudioCacheService cache = bind();
        String key = url("/episode.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(cache.enqueueDownloadWithAutoplay(key, false, true, play));
        runUntil(() -> seen("DOWNLOADED", null, null) != null);

        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheState(key));
        assertTrue(cache.getCacheItem(key).retained);
        assertEquals(cache.getCachedPath(key), seen("DOWNLOADED", "FROM_URI", key).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(AUDIO.length, new File(cache.getCachedPath(key)).length());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(notification());
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedRecordAndDeletesItsDownload() throws Exception {
        AudioCacheService cache = bind();
        String key = url("/episode.mp3");
        cache.enqueueDownload(key, false);
        runUntil(() -> seen("DOWNLOADED", null, null) != null);
        String path = cache.getCachedPath(key);

        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) cache.setProgress(key + i, i);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.hasCacheEntry(key));
        assertFalse(new File(path).exists());
        assertEquals(path, seen("DELETED", "FROM_URI", key).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void intentsWhenNotBoundDownloadThenFindTheFileInTheCacheThenDeleteIt() throws Exception {
        String key = url("/episode.mp3");
        app.startService(cacheIntent("DOWNLOAD", key));
        runUntil(() -> seen("DOWNLOADED", null, null) != null);
        AudioCacheService cache = (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
        String path = cache.getCachedPath(key);

        app.startService(cacheIntent("DOWNLOAD", key));
        runUntil(() -> seen("ALREADY_IN_CACHE", "TO_PATH", path) != null);
        assertEquals(1, hits.get());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheState(key));
        assertNull(notification());

        app.startService(cacheIntent("DELETE", key));
        runUntil(() -> seen("DELETED", "FROM_URI", key) != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.getCacheItem(key).retained);
    }

    @Test
    public void downloadShowsItsProgressInTheNotificationAndStopsWhenCancelled() throws Exception {
        AudioCacheService cache = bind();
        String key = url("/slow.mp3");
        assertTrue(cache.enqueueDownload(key, false));
        runUntil(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        Notification notification = notification();
        assertEquals(AUDIO.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(cache.getCachedPath(key)).getName(),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheState(key));

        cache.cancelDownload(key);
        runUntil(() -> true);
        gate.countDown();
        runUntil(() -> cache.getCacheState(key) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getCachedPath(key)).exists());
        assertNull(notification());
    }

    @Test
    public void failedDownloadsAreBroadcastWithTheirKeyAndMessage() throws Exception {
        AudioCacheService cache = bind();
        String missing = url("/missing.mp3");
        String page = url("/page.mp3");
        cache.enqueueDownload(missing, false);
        cache.enqueueDownload(page, false);
        runUntil(() -> seen("ERROR", "FILE", missing) != null && seen("ERROR", "FILE", page) != null);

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
        AudioCacheService cache = bind();
        String played = url("/played.mp3");
        String other = url("/slow.mp3");
        cache.loadCache("b.dat");
        runUntil(() -> seen("ERROR", "FILE", "") != null);
        // A download queued for b.dat ends after the screen has switched to a.dat.
        cache.enqueueDownload(other, false);
        cache.loadCache("a.dat");
        runUntil(() -> seen("SAVED", "FILENAME", "b.dat") != null);
        cache.setProgressWithState(played, 42, CacheItem.CacheState.PAUSED);
        gate.countDown();
        runUntil(() -> seen("DOWNLOADED", "FROM_URI", other) != null);
        AudioCacheService.requestSaveCache(app, cache);
        runUntil(() -> seen("SAVED", "FILENAME", "a.dat") != null);

        // A new process: the maps are read from the files again.
        AudioCacheService restarted = bind();
        AudioCacheService.registerCacheMap("a.dat", null);
        AudioCacheService.registerCacheMap("b.dat", null);
        seen.clear();
        restarted.loadCache("a.dat");
        runUntil(() -> seen("LOADED", "FILENAME", "a.dat") != null);
        assertEquals(42, restarted.getProgress(played));
        assertEquals(CacheItem.CacheState.PAUSED, restarted.getCacheState(played));
        assertFalse(restarted.hasCacheEntry(other));

        restarted.startMerge("b.dat");
        File merged = app.getFileStreamPath("b.dat");
        runUntil(() -> seen("LOADED", "FILENAME", "b.dat") != null && !merged.exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheState(other));
        assertTrue(restarted.getCacheItem(other).retained);
        assertEquals(AUDIO.length, new File(restarted.getCachedPath(other)).length());
        assertEquals(42, restarted.getProgress(played));
    }
}

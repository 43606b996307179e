/*
 * Stands in for the Android system and the network under Robolectric. The constructor loads each
 * file of stubs/podcast into pages, starts a loopback HTTP server that answers from pages, and
 * sets that server as the default proxy for every URI, so each page is found by its path alone. It
 * then creates both services and hands their binders to the shadow application, so bindService
 * reaches these same instances. Tests call runUntil to deliver started services and drain the main
 * looper, then call close once, which undoes each of those steps.
 */
package com.galrivio.naserqatmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app under Robolectric: it runs the services the app starts, binds
 * the AudioService and the AudioCacheService, and serves the podcast host of stubs/podcast, with
 * any page added to pages, on loopback, where a proxy setting sends the app's HTTP requests.
 */
final class AppHost implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by request path, such as "/7.html". It is a concurrent map because the server's pool
     * threads read it while a test adds or removes pages.
     */
    final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** While set, an answer waits for a permit before its headers and each of its page's two halves. */
    volatile Semaphore gate;
    /**
     * One controller per service class name, so a repeated start intent reuses the instance
     * created first.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Shared by every listen call. The single receiver appends each broadcast it hears here.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Captured before the constructor replaces the default, so close can restore it.
     */
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private final HttpServer server;
    /**
     * Incremented before each startCommand, so the ids run 1, 2, 3 across all services together.
     */
    private int startId;

    AppHost() throws IOException {
        for (File file : new File("stubs/podcast").listFiles()) pages.put("/" + file.getName(), Files.readAllBytes(file.toPath()));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, so the host, port and query of the requested URL never
            // change which page is served.
            byte[] page = pages.get(exchange.getRequestURI().getPath());
            String type = URLConnection.guessContentTypeFromName(exchange.getRequestURI().getPath());
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            // The gate is read once, so one answer takes its permits from a single semaphore even
            // if a test swaps it. With a gate set, an existing page takes three permits (headers,
            // first half, second half), while a missing page takes one.
            Semaphore wait = gate;
            if (wait != null) wait.acquireUninterruptibly();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders((page != null) ? 200 : 404, (page != null) ? page.length : -1);
            for (int half = 0; (page != null) && (half < 2); half++) {
                if (wait != null) wait.acquireUninterruptibly();
                // For a 7-byte page, the first half is bytes 0 to 2 and the second is bytes 3 to
                // 6, so the odd byte goes to the second half.
                int start = half * (page.length / 2), end = (half == 0) ? page.length / 2 : page.length;
                exchange.getResponseBody().write(page, start, end - start);
                exchange.getResponseBody().flush();
            }
            exchange.close();
        });
        // A cached pool keeps an answer held at the gate from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Creating the service runs its onCreate. The binder from onBind is then registered for
        // its component name.
        audioService = (AudioService) service(new Intent(app, AudioService.class)).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        cacheService = (AudioCacheService) service(new Intent(app, AudioCacheService.class)).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.galrivio.naserqatmi.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<?> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!running.containsKey(name)) {
            try {
                running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return running.get(name);
    }

    /** Adds the app's local broadcasts of the prefix's actions to the list it gives, until close. */
    List<Intent> listen(String prefix, String... actions) {
        // Each call adds another filter to the same receiver. The list returned is the same one
        // every time and collects broadcasts from all filters.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(prefix + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
        return heard;
    }

    /** Starts the services the app asked for and runs the main looper until done says so. */
    void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // Each start requested since the last round is delivered first, so a service sees its
            // intent before the looper runs the work that follows.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(intent).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after one full round, so () -> true runs exactly one round.
            // The ten-second limit counts across all rounds.
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    @Override
    public void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        for (ServiceController<?> controller : running.values()) controller.destroy();
        ProxySelector.setDefault(proxySelector);
        // Releases enough permits for any answer still waiting at the gate to finish.
        if (gate != null) gate.release(1000);
        server.stop(0);
    }
}

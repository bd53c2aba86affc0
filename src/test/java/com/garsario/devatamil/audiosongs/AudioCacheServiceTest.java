/*
 * Drives AudioCacheService through its bound methods and its start intents, and checks what it
 * broadcasts locally, which helper services it starts and what ends up on disk. setUp registers
 * one receiver for every AudioCache broadcast action, creates the service and takes it from its
 * own binder. Under Robolectric a started service is only recorded, so runStarted builds and
 * starts each helper (saver, loader, downloader, updater) by hand, and await idles the main looper
 * until the expected broadcast arrives. Received intents collect in a shared list that await
 * consumes one match at a time. tearDown unregisters the receiver, destroys the service and stops
 * any HTTP server.
 */
package com.garsario.devatamil.audiosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache runs as Android runs it: the service gets its intents, the services that it
 * starts run on their own threads, and their broadcasts come back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix on which every action, broadcast and extra name in these tests is built.
     */
    private static final String P = "com.garsario.devatamil.audiosongs.";
    private static final String A = "http://example.org/a.mp3";
    private static final String B = "http://example.org/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by receiver; await removes each intent it returns, so a second
     * await for the same action needs a second broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Every AudioCache broadcast action; an action left out here would never reach received,
        // and its await would fail after about ten seconds.
        for (String action : new String[] { "STATUS_CHANGE", "LOADED", "SAVED", "ERROR", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED" })
            filter.addAction(P + "AudioCache.broadcast." + action);
        // An intent matches only if the filter holds each of its categories, so broadcasts that
        // carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Bound calls go through the object that the service's own binder returns, as a client
        // would get it.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The receiver is unregistered first, so broadcasts sent while the service is destroyed
        // are not collected.
        controller.destroy();
        // Only serve sets server, so tests without an HTTP server leave it null.
        if (server != null)
            server.stop(0);
    }

    /**
     * Runs the main looper, where the broadcasts arrive, until one with the action has come.
     */
    private Intent await(String action) throws InterruptedException {
        // At most 1000 rounds of idle plus a 10ms sleep, about ten seconds, because work on other
        // threads reaches the main looper at no fixed time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                    // Removing the intent and returning at once means the for-each iterator never
                    // advances after the removal, which would throw
                    // ConcurrentModificationException.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no broadcast " + action);
        return null;
    }

    /**
     * @return The next service of that class that the app started, the others passed over
     */
    private Intent started(Class<? extends Service> type) {
        // getNextStartedService yields each recorded start once, so intents of other classes
        // skipped here are gone for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        }
        return null;
    }

    /**
     * Waits for the app to start a service of that class, then starts it as Android would.
     */
    private void runStarted(Class<? extends Service> type) throws InterruptedException {
        // The service may start the helper from another thread, so the loop idles the main looper
        // between tries for up to about ten seconds.
        Intent intent = started(type);
        for (int i = 0; i < 1000 && intent == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = started(type);
        }
        assertNotNull(type.getSimpleName() + " was not started", intent);
        // A fresh instance is built from the recorded intent and started with flags 0 (a first
        // delivery, not a redelivery) and startId 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void command(String action, String extra, String value) {
        // The action follows "AudioCache.action." and the extra's name follows "extra.", both
        // after the package prefix; startId is 1 every time.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    private File file(String path, String text) throws Exception {
        File file = new File(path);
        // Missing parent folders are created first, so a path under the cache directory can be
        // written even before the service has made that folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void boundClientChangesItemsAndEachChangeIsBroadcast() throws Exception {
        // Three changes to A, each broadcasting a STATUS_CHANGE; setItemCached leaves the
        // DOWNLOADING status from the earlier calls in place.
        service.setItemStatus(A, CacheItem.Status.DOWNLOADING);
        service.setItemProgressAndStatus(A, 40, CacheItem.Status.DOWNLOADING);
        service.setItemCached(A, true);

        assertTrue(service.containsItem(A));
        assertTrue(service.isItemCached(A));
        assertEquals(40, service.getItem(A).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(A).status);
        assertFalse(service.containsItem(B));
        // An item that is not in the cache has an empty path, not null.
        assertEquals("", service.getItemPath(B));
        // One STATUS_CHANGE for each of the three calls above, and all three report DOWNLOADING.
        for (int i = 0; i < 3; i++) {
            Intent change = await("STATUS_CHANGE");
            assertEquals(A, change.getStringExtra(P + "extra.FILE"));
            assertEquals("DOWNLOADING", change.getStringExtra(P + "extra.STATUS"));
        }
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        File audio = file(service.getCacheDirectory() + "/a.mp3", "audio");
        // The path is set directly in cacheMap and the item is marked cached, with no download
        // involved.
        service.cacheMap.setPath(A, audio.getPath());
        service.setItemCached(A, true);
        // The file name is the last part of the item's path.
        assertEquals("a.mp3", service.getItemFileName(A));
        command("DELETE", "FROM_URI", A);
        Intent deleted = await("DELETED");
        assertEquals(A, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(audio.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(audio.exists());
        assertFalse(service.isItemCached(A));

        // A folder that still holds a file is not removed by a plain File.delete, so deleting B
        // fails.
        File folder = file(service.getCacheDirectory() + "/b/keep", "x").getParentFile();
        service.cacheMap.setPath(B, folder.getPath());
        service.setItemCached(B, true);
        command("DELETE", "FROM_URI", B);
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete leaves the item cached.
        assertTrue(service.isItemCached(B));
    }

    @Test
    public void mapOverCapacityDropsTheEldestAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and a listener that records the name and success of each file deletion the
        // map starts.
        AudioCacheMap map = new AudioCacheMap(2, (name, path, success) -> deleted.add(name + " " + success));
        File eldest = file(map.getDirectory() + "/eldest.mp3", "audio");
        map.setPath("1", eldest.getPath());
        map.setPath("2", map.generateFileName("2"));
        // The third entry takes the map over its capacity of 2, so the eldest entry, "1", is
        // dropped and its file deleted.
        map.setPath("3", map.generateFileName("3"));

        assertFalse(map.contains("1"));
        assertTrue(map.contains("3"));
        // The deletion is reported later through the main looper, so the loop polls for up to
        // about a second.
        for (int i = 0; i < 100 && deleted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only "1" was deleted, and it succeeded; "2" and "3" fit within the capacity of 2.
        assertEquals("[1 true]", deleted.toString());
        assertFalse(eldest.exists());
    }

    @Test
    public void saveWritesTheFileAndOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        service.setItemCached(A, true);
        // SAVE_CACHE with FILENAME c2 starts an AudioCacheSaver that writes the app's file c2.
        command("SAVE_CACHE", "FILENAME", "c2");
        runStarted(AudioCacheSaver.class);
        assertEquals("c2", await("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("c2").exists());

        // ONLY_IF_CHANGED with nothing changed since the last save, so no saver is started.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNull(started(AudioCacheSaver.class));
    }

    @Test
    public void openAndLoadAgainMergeTheStoredItems() throws Exception {
        AudioCacheMap stored = new AudioCacheMap(16, null);
        // Item A, cached at /music/a.mp3, is written into the app's file c1 for the service to
        // load.
        stored.setPath(A, "/music/a.mp3");
        stored.setCached(A, true);
        stored.write(app.getFileStreamPath("c1"));

        // openCache makes c1 the current name and starts a loader; B is set before the load
        // finishes, and the merge must keep it.
        service.openCache("c1", false);
        service.setItemStatus(B, CacheItem.Status.QUEUED);
        runStarted(AudioCacheLoader.class);
        assertEquals("c1", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isItemCached(A));
        assertEquals("/music/a.mp3", service.getItemPath(A));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(B).status);

        // load the current name again, with no FILENAME
        stored.setCached("c", true);
        stored.write(app.getFileStreamPath("c1"));
        // An empty FILENAME loads the current name, c1.
        command("LOAD_CACHE", "FILENAME", "");
        runStarted(AudioCacheLoader.class);
        await("LOADED");
        assertTrue(service.isItemCached("c"));
        assertTrue(service.containsItem(B));

        // A name with no stored file ends in an ERROR broadcast.
        service.openCache("no-such-cache", false);
        runStarted(AudioCacheLoader.class);
        await("ERROR");

        // a load of a name that is not the current one ends, so that name can be loaded again
        command("LOAD_CACHE", "FILENAME", "c1");
        // The same load is sent again while the looper is idled; the loop passes only once a
        // second loader for c1 starts, which needs the first one to have ended.
        runStarted(AudioCacheLoader.class);
        Intent again = null;
        for (int i = 0; i < 100 && again == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            command("LOAD_CACHE", "FILENAME", "c1");
            again = started(AudioCacheLoader.class);
        }
        assertNotNull(again);
    }

    @Test
    public void destroySavesAChangedCache() {
        service.openCache("c9", false);
        // The status change marks the cache as changed, so destroy starts a saver for the current
        // name, c9.
        service.setItemStatus(A, CacheItem.Status.READY);
        controller.destroy();
        Intent saver = started(AudioCacheSaver.class);
        assertEquals("c9", saver.getStringExtra(P + "extra.FILENAME"));
    }

    private String serve() throws Exception {
        // Port 0 picks a free port; every path answers "body of <path>", as text/html if the path
        // holds "page", with 404 if it holds "missing", and otherwise as audio/mpeg with 200.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("body of " + path).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
            // The body length is sent up front, so the response has a fixed length rather than
            // chunks.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void download(String uri) {
        // An immutable broadcast with the action "play", which the cache sends when autoplay
        // applies.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
    }

    @Test
    public void downloadFetchesIntoTheCacheAndRefusesErrorsAndHtml() throws Exception {
        String host = serve();
        service.openCache("c4", false);
        // Two URIs that share the file name a.mp3, queued one after the other.
        download(host + "/a.mp3");
        download(host + "/other/a.mp3");
        for (String name : new String[] { "/a.mp3", "/other/a.mp3" }) {
            // Each queued download is a separate FileDownloader start, run in the order the
            // downloads were queued.
            runStarted(FileDownloader.class);
            assertEquals(host + name, await("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
            String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
            assertEquals(service.getItemPath(host + name), path);
            assertTrue(path.startsWith(service.getCacheDirectory()));
            assertEquals("body of " + name, new String(Files.readAllBytes(new File(path).toPath())));
            assertTrue(service.isItemCached(host + name));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(host + name).status);
        }
        // With AUTOPLAY set, the play intent was broadcast after a download finished.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A finished download makes the cache save itself under the current name, c4.
        assertEquals("c4", started(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));

        // A URI that is already cached answers ALREADY_IN_CACHE at once, with no downloader
        // started.
        download(host + "/a.mp3");
        assertEquals(host + "/a.mp3", await("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        // nothing is downloading, so no download notification stays
        assertTrue(shadowOf(service).isForegroundStopped());

        for (String name : new String[] { "/missing.mp3", "/page.mp3" }) {
            // A 404 and an HTML answer both fail: an ERROR broadcast with a message, ERROR status,
            // and no file left at the item's path.
            download(host + name);
            runStarted(FileDownloader.class);
            assertNotNull(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(host + name).status);
            assertFalse(new File(service.getItemPath(host + name)).exists());
        }
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsStoredFile() throws Exception {
        String uri = serve() + "/a.mp3";
        // The download is queued for c5-first, then the service switches to c5-second before it
        // runs.
        service.openCache("c5-first", false);
        download(uri);
        service.openCache("c5-second", false);
        runStarted(FileDownloader.class);
        // Because the current cache has changed, an AudioCacheUpdater writes the finished download
        // into c5-first's stored file.
        runStarted(AudioCacheUpdater.class);
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        AudioCacheMap stored = new AudioCacheMap(16, null);
        stored.read(app.getFileStreamPath("c5-first"));
        assertTrue(stored.isCached(uri));
        assertEquals(path, stored.getPath(uri));
        // The current cache, c5-second, never gets the item.
        assertFalse(service.containsItem(uri));
    }
}

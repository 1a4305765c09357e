/*
 * Drives AudioCacheService end to end under Robolectric against a local HttpServer. setUp
 * registers three paths, starts the service with a START intent and binds to it to get the running
 * instance. Each test then sends action intents through start(), which delivers the command and
 * lets the host run any service that command started. Results are read three ways: through the
 * service's item getters, through the broadcasts the host records, and through JSON cache files in
 * the app's files directory. The maps held by the static putCache/getCache methods outlive a
 * single test's setup, so useCache registers a fresh map before making it current.
 */
package com.BeltaVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The audio cache through AudioCacheService's intents and binder, against an HTTP server on
 * 127.0.0.1 that serves 100,000 bytes of each given type.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every extra key sent or read here; EXTRA + "FROM_URI" gives
     * "com.BeltaVan.extra.FROM_URI".
     */
    private static final String EXTRA = "com.BeltaVan.extra.";
    private final AppHost host = new AppHost();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back, so no test depends on a
        // fixed port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each of the three paths leads to a different outcome: a real audio type, a 200 response
        // with an HTML type, and a 404 that still sends a body.
        serve("/song.mp3", 200, "audio/mpeg");
        serve("/page.html", 200, "text/html; charset=utf-8");
        serve("/missing.mp3", 404, "text/plain");
        server.start();
        Intent start = action("START");
        // The START intent is delivered with start id 1 before binding, so onBind is called on a
        // service that has already been created and started.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // The unchecked cast is why the method suppresses warnings; bindingHandsOutTheService
        // checks that getService returns the same object as controller.get().
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private void serve(String path, int code, String type) {
        // Every response is 100,000 zero bytes whatever the status code, and passing that length
        // up front gives a fixed Content-Length. The download test checks for exactly this file
        // size.
        server.createContext(path, exchange -> {
            byte[] body = new byte[100_000];
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * action("DELETE") gives "com.BeltaVan.AudioCache.action.DELETE".
     */
    private static Intent action(String name) {
        return new Intent("com.BeltaVan.AudioCache.action." + name);
    }

    /** Starts the service with the intent, then runs what it starts. */
    private void start(Intent intent) {
        // withIntent replaces the intent the controller delivers, and start id 2 follows the id 1
        // used in setUp.
        controller.withIntent(intent).startCommand(0, 2);
        host.runStartedServices();
    }

    private void download(String url) {
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    }

    private File file(String name) {
        // Both cache JSON files and test files resolve to the app's private files directory.
        return host.app.getFileStreamPath(name);
    }

    /** Registers an empty map under filename and makes it current. */
    private void useCache(String filename) {
        // Registering the map first means switchCache finds it and starts no loader, as
        // switchCacheMakesAnotherFileCurrent shows for a registered name.
        AudioCacheService.putCache(filename, new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));
        service.switchCache(filename, false);
    }

    private void writeCache(String filename, String url) throws IOException {
        AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // The entry is written with a path and with its flag set; the tests then expect
        // isItemCached to be true for this url once the file is loaded.
        audioCache.setPath(url, "/music/a.mp3");
        audioCache.setFlag(url, true);
        audioCache.write(file(filename));
    }

    @Test
    public void bindingHandsOutTheService() {
        assertSame(controller.get(), service);
        // An url the map has never seen still yields an item in state READY and an empty path, not
        // null.
        assertEquals(CacheItem.CacheState.READY, service.getItem("http://host/a.mp3").state);
        assertEquals("", service.getItemPath("http://host/a.mp3"));
    }

    @Test
    public void downloadFetchesTheFileAndSavesTheCache() throws IOException {
        // Making download.json current is what lets the final assertion find the new entry in that
        // file.
        useCache("download.json");
        List<Integer> progress = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter("com.BeltaVan.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // On each progress broadcast the receiver reads the current download notification and
        // records its progress extra. The test expects a single recorded value for the
        // 100,000-byte body.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        // The autoplay PendingIntent should be sent once the download finishes; the test checks
        // that the first broadcast the app sent has action "autoplay".
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        String url = url("/song.mp3");
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        assertEquals(100_000, new File(service.getItemPath(url)).length());
        assertEquals("song.mp3", service.getItemFileName(url));
        assertTrue(service.isItemCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADING").size());
        assertEquals(url, host.awaitBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(Collections.singletonList(65536), progress);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The service must leave the foreground once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.read(file("download.json")).isCached(url));
    }

    @Test
    public void downloadReportsWhatIsCachedAndRefusesWithoutNetwork() {
        String url = url("/song.mp3");
        download(url);
        // A second request for a cached url returns true, starts no service and broadcasts
        // ALREADY_IN_CACHE carrying the existing path.
        assertTrue(service.download(url, false, false, null));
        assertEquals(service.getItemPath(url), host.awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and does not even add an item for the
        // url.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/other.mp3"), false, false, null));
        assertFalse(service.hasItem(url("/other.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFailsOnAServerErrorOrAnUnacceptableType() {
        String[] paths = {"/missing.mp3", "/page.html"};
        // Both failures must leave the item in ERROR and uncached. The ERROR broadcasts arrive in
        // request order: the first names the 404, the second gives the url in FILE and the content
        // type in its message.
        for (String path : paths) {
            download(url(path));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url(path)).state);
            assertFalse(service.isItemCached(url(path)));
        }
        List<Intent> errors = host.received("AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(url(paths[1]), errors.get(1).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = url("/song.mp3");
        download(url);
        String path = service.getItemPath(url);
        // DELETE removes the file on disk, broadcasts its old path and returns the item to READY.
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, host.awaitBroadcast("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChanged() throws IOException {
        // Changing an item's state marks the map as changed, so the first SAVE_CACHE with
        // ONLY_IF_CHANGED writes the file. The second, with nothing changed in between, writes
        // nothing, which leaves a single SAVED broadcast.
        service.setItemState("http://host/a.mp3", CacheItem.CacheState.QUEUED);
        Intent save = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        start(save);
        assertEquals("saved.json", host.awaitBroadcast("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(file("saved.json")).contains("http://host/a.mp3"));
        start(save);
        assertEquals(1, host.received("AudioCache.broadcast.SAVED").size());
    }

    @Test
    public void loadCacheMergesTheCurrentFileAndReportsAMissingOne() throws IOException {
        writeCache("loaded.json", "http://host/a.mp3");
        useCache("loaded.json");
        // In memory, both a and b are queued, while the file holds only a as cached. After the
        // load, a is cached from the file and b is still present, so loading merges rather than
        // replaces.
        service.setItemState("http://host/a.mp3", CacheItem.CacheState.QUEUED);
        service.setItemState("http://host/b.mp3", CacheItem.CacheState.QUEUED);
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "loaded.json"));
        assertEquals("loaded.json", host.awaitBroadcast("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("http://host/a.mp3"));
        assertTrue(service.hasItem("http://host/b.mp3"));

        // A file that does not exist produces exactly one ERROR broadcast.
        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(1, host.received("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void switchCacheMakesAnotherFileCurrent() throws IOException {
        writeCache("other.json", "http://host/a.mp3");
        // other.json is not registered, so switching starts a loader that the host runs; it ends
        // with LOADED and makes a cached.
        service.switchCache("other.json", false);
        host.runStartedServices();
        host.awaitBroadcast("AudioCache.broadcast.LOADED");
        assertTrue(service.isItemCached("http://host/a.mp3"));

        AudioCacheMap registered = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        registered.setFlag("http://host/b.mp3", true);
        AudioCacheService.putCache("registered.json", registered);
        // A registered map is used as it is: b is cached, a from the earlier map is gone, and no
        // service is started.
        service.switchCache("registered.json", false);
        assertTrue(service.isItemCached("http://host/b.mp3"));
        assertFalse(service.hasItem("http://host/a.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void loaderMergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() throws IOException {
        useCache("current.json");
        service.setItemFlag("http://host/a.mp3", true);
        writeCache("old.json", "http://host/b.mp3");
        // The loader is run directly with MERGE_AND_DELETE. It folds old.json into current.json,
        // keeps current entries such as a, and drops old.json from the registry. The file itself
        // is removed later, which is why the test waits for it.
        host.run(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old.json", host.awaitBroadcast("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("http://host/a.mp3"));
        assertTrue(AudioCacheService.getCache("current.json").isCached("http://host/b.mp3"));
        assertNull(AudioCacheService.getCache("old.json"));
        AppHost.waitFor(() -> !file("old.json").exists());
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedByTheUpdater() throws IOException {
        String url = url("/song.mp3");
        useCache("first.json");
        // The download is queued while first.json is current, and second.json is made current
        // before it runs. Its result is still recorded in first.json, through one
        // AudioCacheUpdater SAVED broadcast, and the new current map never gets the url.
        assertTrue(service.queueDownload(url));
        useCache("second.json");
        host.runStartedServices();
        assertEquals(1, host.received("AudioCacheUpdater.broadcast.SAVED").size());
        assertEquals(url, host.awaitBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheMap.read(file("first.json")).isCached(url));
        assertFalse(service.hasItem(url));
    }

    @Test
    public void itemCallsChangeTheCurrentMapAndBroadcastEachStatus() {
        String url = "http://host/a.mp3";
        // Of these four calls the test expects two STATUS_CHANGE broadcasts, the last reporting
        // ERROR for the url, while the item keeps progress 50 and its flag.
        service.setItemProgressState(url, 40, CacheItem.CacheState.DOWNLOADING);
        service.setItemProgress(url, 50);
        service.setItemFlag(url, true);
        service.setItemState(url, CacheItem.CacheState.ERROR);
        assertEquals(50, service.getItem(url).progress);
        assertTrue(service.hasItem(url));
        assertTrue(service.isItemCached(url));
        // The audio directory is the "audio" folder under the app's files directory.
        assertEquals(new File(host.app.getFilesDir(), "audio").getPath(), service.getAudioCacheDir());
        List<Intent> changes = host.received("STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("ERROR", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, changes.get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void mapPushesOutTheOldestItemsAndDeletesTheirFiles() throws IOException {
        // "gone" is an empty file that can be deleted. "stuck" is a directory with a child, so it
        // cannot be deleted.
        File gone = file("gone.mp3");
        assertTrue(gone.createNewFile());
        File stuck = file("stuck");
        assertTrue(new File(stuck, "inside").mkdirs());
        AudioCacheMap full = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        full.setPath("gone", gone.getPath());
        full.setPath("stuck", stuck.getPath());
        AudioCacheService.putCache("full.json", full);
        service.switchCache("full.json", false);
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemState("http://host/" + i, CacheItem.CacheState.QUEUED);
        }
        assertFalse(service.hasItem("gone") || service.hasItem("stuck"));
        assertTrue(service.hasItem("http://host/0"));
        assertFalse(gone.exists());
        assertEquals(gone.getPath(), host.awaitBroadcast("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                host.awaitBroadcast("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void destroyHandsUnsavedChangesToTheSaver() throws IOException {
        useCache("destroyed.json");
        service.setItemState("http://host/a.mp3", CacheItem.CacheState.QUEUED);
        // The change is made but never saved before destroy, so destroy must start a saver, which
        // the host then runs to write destroyed.json.
        controller.destroy();
        host.runStartedServices();
        assertTrue(AudioCacheMap.read(file("destroyed.json")).contains("http://host/a.mp3"));
    }
}

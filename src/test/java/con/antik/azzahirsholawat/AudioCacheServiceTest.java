/*
 * Robolectric tests that drive AudioCacheService through its start commands and its controller
 * methods, against a local HTTP server. Each test sends a command, calls host.runNext with the
 * service class it expects to have been started, then calls host.await for the broadcast it
 * expects before checking the service's items or the saved files. The helpers download, saveAs and
 * load bundle those steps for the common cases. Broadcasts are matched by the full action name
 * under BROADCAST.
 */
package con.antik.azzahirsholawat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "con.antik.azzahirsholawat.";
    /**
     * Every service broadcast the tests await is this prefix plus an event word, such as
     * DOWNLOADED.
     */
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private HttpServer server;
    private TestHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Serves "audio of <path>" as audio/mpeg, or as text/html for a path ending in .html
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes("UTF-8");
            // The content type depends only on the path's ending, which is how refusesAnHtmlReply
            // gets text/html.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // host is given the prefix and the event words that the tests later await.
        host = new TestHost(BROADCAST, "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE", "SAVED", "LOADED");
        // The service is created and started with START the way the system would, so its setup has
        // run before any test.
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name);
    }

    private void command(Intent intent) {
        // Commands go straight to onStartCommand on the same instance, without a new start through
        // the system.
        service.onStartCommand(intent, 0, 1);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String url) throws Exception {
        command(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
        // Runs the FileDownloader that the command started, then returns the DOWNLOADED broadcast
        // whose TO_PATH the callers read.
        host.runNext(FileDownloader.class);
        return host.await(BROADCAST + "DOWNLOADED");
    }

    private void saveAs(String filename) throws Exception {
        command(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", filename));
        host.runNext(AudioCacheSaver.class);
        // The SAVED broadcast must name the file that was asked for, not another one.
        assertEquals(filename, host.await(BROADCAST + "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
    }

    /**
     * No await here; each caller waits for the LOADED or ERROR broadcast it expects.
     */
    private void load(String filename) {
        command(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", filename));
        host.runNext(AudioCacheLoader.class);
    }

    @Test
    public void startsAndHandsItselfToABoundClient() {
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // The channel must exist once the service has started, since the saver's and updater's
        // notifications are built on it.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        // The cast is unchecked; the binder must hand back the very same service instance.
        AudioCacheController client = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, client);
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String url = url("badar.mp3");
        command(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        // The item is QUEUED as soon as the command returns, before the downloader has run.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);
        host.runNext(FileDownloader.class);
        host.await(BROADCAST + "DOWNLOADING");
        String path = host.await(BROADCAST + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");

        assertEquals(service.getItemPath(url), path);
        // The path is the cache directory plus the URL's last segment: .../badar.mp3 lands at
        // <cache dir>/badar.mp3.
        assertEquals(new File(service.getCacheDirectory(), "badar.mp3").getPath(), path);
        assertEquals("audio of /badar.mp3", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        // The first broadcast sent through the app context is the autoplay PendingIntent, whose
        // action is "play".
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second DOWNLOAD of a cached URL answers at once with ALREADY_IN_CACHE and the same
        // path, and no downloader is run.
        command(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
        assertEquals(path, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void refusesAnHtmlReply() throws Exception {
        String url = url("error.html");
        // enqueueDownload takes the controller path instead of a command; the server answers this
        // name with text/html.
        service.enqueueDownload(url);
        host.runNext(FileDownloader.class);

        // The service reports the refusal in the ERROR broadcast's FILE extra, which must name the
        // content type.
        String message = host.await(BROADCAST + "ERROR").getStringExtra(PREFIX + "extra.FILE");
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
        // The check comes before the output file is opened, so nothing is left in the cache
        // folder.
        assertFalse(new File(service.getCacheDirectory(), "error.html").exists());
    }

    @Test
    public void deletesADownloadedTrack() throws Exception {
        String url = url("nariyah.mp3");
        String path = download(url).getStringExtra(PREFIX + "extra.TO_PATH");

        command(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", url));
        assertEquals(path, host.await(BROADCAST + "DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // After the deletion the item is still known, with its status back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void itemCallsAnswerFromTheMapAndBroadcastEachStatusChange() throws Exception {
        // Any string works as a key here, since no download is involved. One call sets the
        // progress and triggers one STATUS_CHANGE.
        service.setItemProgressStatus("track", 40, CacheItem.Status.DOWNLOADING);
        Intent change = host.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("track", change.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(40, service.getItem("track").progress);
        assertTrue(service.hasItem("track"));
        assertFalse(service.isCached("track"));

        // Setting DOWNLOADING again is no change and sends no broadcast, so the next STATUS_CHANGE
        // awaited is the DOWNLOADED one.
        service.setItemStatus("track", CacheItem.Status.DOWNLOADING);
        service.setItemSaveFlag("track", true);
        service.setItemStatus("track", CacheItem.Status.DOWNLOADED);
        assertEquals("DOWNLOADED", host.await(BROADCAST + "STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
        // isCached becomes true once the save flag is set and the status is DOWNLOADED.
        assertTrue(service.isCached("track"));

        assertFalse(service.hasItem("unknown"));
        // An unknown key has an empty path, so its file name is "" too.
        assertEquals("", service.getItemFileName("unknown"));
        assertEquals("", service.getItem("unknown").key);
    }

    @Test
    public void dropsTheLeastRecentlyUsedItemsPastItsCapacity() throws Exception {
        // Three items are downloaded in this order, so deleted.mp3 is the least recently used and
        // missing.mp3 the next.
        String deleted = download(url("deleted.mp3")).getStringExtra(PREFIX + "extra.TO_PATH");
        String missing = download(url("missing.mp3")).getStringExtra(PREFIX + "extra.TO_PATH");
        String kept = url("kept.mp3");
        download(kept);
        // With missing's file already gone, its eviction's File.delete fails, and the service
        // reports that as an ERROR carrying the unable_to_delete_file message.
        assertTrue(new File(missing).delete());

        // Three items, and as many again as the map holds less one: the two oldest are dropped
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            service.setItemStatus("item" + i, CacheItem.Status.READY);
        }

        assertEquals(deleted, host.await(BROADCAST + "DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(deleted).exists());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, missing),
                host.await(BROADCAST + "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertFalse(service.hasItem(url("deleted.mp3")));
        // kept.mp3 is the third item, and only two are over capacity, so it survives with its
        // file.
        assertTrue(service.isCached(kept));
    }

    @Test
    public void savesTheCacheAndHoldsALoadAskedForMeanwhile() throws Exception {
        service.setItemStatus("track", CacheItem.Status.QUEUED);
        command(action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "saved"));
        // A load asked for while the save is pending is held back: only the saver has been
        // started.
        command(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "next"));
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.runNext(AudioCacheSaver.class);
        Thread.sleep(2);
        // This change comes only after the saver has run.
        service.setItemStatus("late", CacheItem.Status.QUEUED);

        assertEquals("saved", host.await(BROADCAST + "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        // The saved file holds the item that existed when the save ran.
        assertTrue(AudioCacheMap.read(host.app, "saved").containsItem("track"));
        // Once SAVED is broadcast, the held LOAD_CACHE is started with its own file name.
        assertEquals("next", shadowOf(host.app).getNextStartedService().getStringExtra(PREFIX + "extra.FILENAME"));

        // A change made after the save had started is still unsaved
        Intent onlyIfChanged = action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "saved")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        command(onlyIfChanged);
        host.runNext(AudioCacheSaver.class);
        host.await(BROADCAST + "SAVED");
        // The first ONLY_IF_CHANGED save writes the late change.
        assertTrue(AudioCacheMap.read(host.app, "saved").containsItem("late"));
        command(onlyIfChanged);
        // With nothing changed since that save, a second ONLY_IF_CHANGED request starts no service
        // at all.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void savesByItselfAfterTheLastDownload() throws Exception {
        load("auto");
        // No file named auto exists yet, so the load ends in ERROR; the test then expects the
        // service to save to auto on its own.
        host.await(BROADCAST + "ERROR");
        download(url("tibbil.mp3"));
        host.runNext(AudioCacheSaver.class);
        assertEquals("auto", host.await(BROADCAST + "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        // The automatic save happens once the last running download finishes, and it includes that
        // download.
        assertTrue(AudioCacheMap.read(host.app, "auto").isDownloaded(url("tibbil.mp3")));

        // A track already cached starts no download, so the next one is the last again
        service.enqueueDownload(url("tibbil.mp3"));
        host.await(BROADCAST + "ALREADY_IN_CACHE");
        download(url("badar.mp3"));
        host.runNext(AudioCacheSaver.class);
        host.await(BROADCAST + "SAVED");
        // The save after badar.mp3 shows that the ALREADY_IN_CACHE answer did not leave a download
        // counted as pending.
        assertTrue(AudioCacheMap.read(host.app, "auto").isDownloaded(url("badar.mp3")));
    }

    @Test
    public void loadsASavedCacheIntoAFreshService() throws Exception {
        service.setItemSaveFlag("track", true);
        // Set as a cached item, so the file has something to restore.
        service.setItemStatus("track", CacheItem.Status.DOWNLOADED);
        saveAs("loaded");
        controller.destroy();
        service = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1).get();
        // A fresh service starts with an empty cache, so only the load below can bring the item
        // back.
        assertFalse(service.hasItem("track"));

        load("loaded");
        assertEquals("loaded", host.await(BROADCAST + "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isCached("track"));
        // Both the downloaded flag and the status come back from the file.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("track").status);
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        service.setItemStatus("current", CacheItem.Status.QUEUED);
        // The other file is written directly from a map, without going through the service.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setDownloaded("other", true);
        other.write(host.app, "other");

        // The loader is run directly with MERGE_AND_DELETE set, as a merge request from the
        // service would start it.
        host.run(AudioCacheLoader.class, new Intent(host.app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "other").putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        assertEquals("other", host.await(BROADCAST + "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        // Merging adds only missing keys, so the service's own item stays.
        assertTrue(service.hasItem("current"));
        assertTrue(service.isCached("other"));
        File file = host.app.getFileStreamPath("other");
        // The file is deleted after the merge, so the test polls every 10 ms, up to 500 times (5
        // s), before asserting it is gone.
        for (int i = 0; file.exists() && i < 500; i++) Thread.sleep(10);
        assertFalse(file.exists());
    }

    @Test
    public void marksADownloadForAnotherCacheFileInThatFile() throws Exception {
        saveAs("first");
        load("first");
        host.await(BROADCAST + "LOADED");
        String url = url("badar.mp3");
        service.enqueueDownload(url);
        // Loading a second file while the download for the first is still running.
        command(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "second"));
        host.runNext(FileDownloader.class);
        host.await(BROADCAST + "DOWNLOADED");
        // DOWNLOADED from the downloader does not yet mark the first file.
        assertFalse(AudioCacheMap.read(host.app, "first").isDownloaded(url));

        host.runNext(AudioCacheUpdater.class);
        // Once the updater has written the first file, the service broadcasts DOWNLOADED again,
        // this time with the track's FROM_URI.
        assertEquals(url, host.await(BROADCAST + "DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(AudioCacheMap.read(host.app, "first").isDownloaded(url));
    }
}

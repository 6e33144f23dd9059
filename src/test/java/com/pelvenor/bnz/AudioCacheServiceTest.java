/*
 * Drives the real AudioCacheService through Robolectric against a local HTTP server started per
 * test, waiting on its local broadcasts through Host. Each test starts from an empty cache
 * directory, fires intents or direct calls, then checks the broadcast extras, the cache items'
 * states and the files on disk. The cases cover downloading, autoplay, refused content, going
 * offline, cancel, delete, and saving, loading, merging and switching cache files.
 */
package com.pelvenor.bnz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The audio cache service as Android runs it, against an HTTP server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's actions and broadcasts; action adds "action." and the awaited names
     * add "broadcast.".
     */
    static final String A = "com.pelvenor.bnz.AudioCache.";
    static final String EXTRA = "com.pelvenor.bnz.extra.";
    /**
     * The body served for every path, compared byte for byte with what lands in the cache.
     */
    private static final byte[] TRACK = "ID3 not really, but audio bytes".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the running server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /slow wait 500 ms before answering, leaving time to cancel or
            // switch caches mid-download.
            if (path.startsWith("/slow")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Paths ending in .html are served as text/html and everything else as audio/mpeg,
            // with the same bytes either way.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.start();
        // The broadcasts the tests wait for are handed to Host here.
        host = new Host(A + "broadcast.DOWNLOADED", A + "broadcast.ALREADY_IN_CACHE", A + "broadcast.ERROR",
                A + "broadcast.DELETED", A + "broadcast.LOADED", A + "broadcast.SAVED");
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        directory.mkdirs();
        // Cached files stay on disk between tests, so the cache directory is emptied before the
        // service starts.
        for (File file : directory.listFiles(File::isFile)) {
            file.delete();
        }
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop(0);
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent action(String action, String extra, String value) {
        return new Intent(A + "action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    private void download(String... urls) {
        for (String url : urls) {
            host.start(action("DOWNLOAD", "FROM_URI", url));
        }
        for (String url : urls) {
            Intent done = host.await(A + "broadcast.DOWNLOADED");
            // Each DOWNLOADED broadcast is checked against its own FROM_URI, so the order in which
            // downloads finish does not matter.
            assertEquals(service.getPath(done.getStringExtra(EXTRA + "FROM_URI")), done.getStringExtra(EXTRA + "TO_PATH"));
        }
    }

    @Test
    public void downloadsIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
        Intent play = new Intent("play");
        Intent request = action("DOWNLOAD", "FROM_URI", url("a.mp3")).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        host.start(request);
        // download awaits one DOWNLOADED, which may be for a or for b; the await after it takes
        // the other.
        download(url("b.mp3"));
        host.await(A + "broadcast.DOWNLOADED");
        for (String url : new String[] {url("a.mp3"), url("b.mp3")}) {
            CacheItem item = service.getItem(url);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertTrue(item.downloaded);
            assertArrayEquals(TRACK, Files.readAllBytes(new File(item.path).toPath()));
        }
        // The AUTOPLAY_INTENT was fired, so a broadcast with action "play" was sent.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction())));

        assertTrue(shadowOf(service).isForegroundStopped());
        // A URL already cached still returns true, answers with ALREADY_IN_CACHE and leaves the
        // foreground stopped.
        assertTrue(service.download(url("a.mp3")));
        assertEquals(url("a.mp3"), host.await(A + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        host.start(action("DOWNLOAD", "FROM_URI", url("page.html")));
        // The text/html answer ends the download in ERROR with the type named in the message, and
        // no file is left at the cache path.
        assertTrue(host.await(A + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("page.html")).state);
        assertFalse(new File(service.getPath(url("page.html"))).exists());
    }

    @Test
    public void offlineNothingStarts() {
        // With no active network, download returns false before any service start or foreground
        // notification.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("a.mp3")));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aCancelledDownloadEndsCancelled() {
        assertTrue(service.download(url("slow.mp3")));
        service.cancelDownload(url("slow.mp3"));
        // until polls the item until it is CANCELLED; the 500 ms delay of /slow lets the cancel
        // land first.
        host.until("CANCELLED", () -> service.getItem(url("slow.mp3")).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getPath(url("slow.mp3"))).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        download(url("a.mp3"));
        String path = service.getPath(url("a.mp3"));
        host.start(action("DELETE", "FROM_URI", url("a.mp3")));
        // DELETED names the removed file in TO_PATH.
        assertEquals(path, host.await(A + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url("a.mp3")).downloaded);
    }

    @Test
    public void aSavedCacheIsReadBackByANewService() {
        download(url("a.mp3"), url("b.mp3"));
        host.start(action("SAVE_CACHE", "FILENAME", "mine"));
        assertEquals("mine", host.await(A + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The service is destroyed and "mine" registered before a new service starts, so
        // everything checked below comes from the saved file.
        host.destroy();
        AudioCacheService.registerCache("mine", null);

        service = host.service(AudioCacheService.class);
        service.switchCache("mine");
        host.await(A + "broadcast.LOADED");
        for (String url : new String[] {url("a.mp3"), url("b.mp3")}) {
            CacheItem item = service.getItem(url);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertTrue(new File(item.path).exists());
        }
    }

    @Test
    public void switchingFromTheUnnamedCacheMergesItsEntriesIntoTheLoadedOne() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setDownloaded("http://elsewhere/x.mp3", true);
        // Written straight into the app's files, so "mine" holds an entry the running service
        // never downloaded.
        try (OutputStream out = host.app.openFileOutput("mine", Context.MODE_PRIVATE)) {
            saved.writeTo(out);
        }
        download(url("a.mp3"));
        service.switchCache("mine");
        host.await(A + "broadcast.LOADED");
        // After LOADED the service holds both the entry from the file and the one downloaded into
        // the unnamed cache before the switch.
        assertTrue(service.getItem("http://elsewhere/x.mp3").downloaded);
        assertTrue(service.getItem(url("a.mp3")).downloaded);
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() {
        host.start(action("LOAD_CACHE", "FILENAME", "missing"));
        // No file named "missing" exists, and the test passes once an ERROR broadcast arrives.
        host.await(A + "broadcast.ERROR");
    }

    @Test
    public void preloadMergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setDownloaded("http://elsewhere/x.mp3", true);
        try (OutputStream out = host.app.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.writeTo(out);
        }
        service.preload("other");
        host.await(A + "broadcast.LOADED");
        assertTrue(service.getItem("http://elsewhere/x.mp3").downloaded);
        // The file is removed some time after LOADED, so its deletion is polled for.
        host.until("the file deleted", () -> !host.app.getFileStreamPath("other").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.switchCache("first");
        assertTrue(service.download(url("slow.mp3")));
        // Switching while /slow is still being fetched means the result must be recorded in
        // "first", read back here from its file.
        service.switchCache("second");
        host.await(A + "broadcast.DOWNLOADED");
        AudioCacheMap first = AudioCacheMap.readFrom(host.app.openFileInput("first"));
        assertTrue(first.getItem(url("slow.mp3")).downloaded);
        assertTrue(new File(first.getPath(url("slow.mp3"))).exists());
        // The current cache, "second", does not list the URL.
        assertFalse(service.contains(url("slow.mp3")));
    }
}

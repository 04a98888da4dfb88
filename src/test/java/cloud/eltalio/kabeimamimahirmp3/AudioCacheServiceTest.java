/*
 * Drives AudioCacheService through its start intents against a local HTTP server and checks its
 * statuses, broadcasts and files. The server holds back the body until the release latch opens:
 * tests that need a finished download open it first, while the cancel and restart tests keep it
 * shut to catch a download midway. Broadcasts are read back from Robolectric's record of sent
 * intents.
 */
package cloud.eltalio.kabeimamimahirmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "cloud.eltalio.kabeimamimahirmp3.AudioCache.";
    private static final String EXTRA = "cloud.eltalio.kabeimamimahirmp3.extra.";
    /**
     * Filled with 7s in serve, so a finished download can be compared byte for byte with the
     * served body.
     */
    private static final byte[] BYTES = new byte[100_000];

    private final Host host = new Host();
    private final AudioCacheService service = host.service(AudioCacheService.class);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        Arrays.fill(BYTES, (byte) 7);
        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // /fail.mp3 gets status 500, still with a full body; every other path gets 200, and
            // .html paths get a text/html type.
            exchange.sendResponseHeaders(path.equals("/fail.mp3") ? 500 : 200, BYTES.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For /slow.mp3 the first 1,000 bytes are sent and flushed before the wait, so the
                // download is seen running; other paths send nothing until the latch opens.
                int half = path.equals("/slow.mp3") ? 1000 : 0;
                out.write(BYTES, 0, half);
                out.flush();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                out.write(BYTES, half, BYTES.length - half);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Counting down first frees any handler still blocked, so no server thread stays waiting
        // after the test.
        release.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private String download(String name) {
        String uri = uri(name);
        // The DOWNLOAD action takes the remote uri as FROM_URI; the uri is returned so the test
        // can look up its status.
        host.start(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        return uri;
    }

    private void awaitStatus(String uri, CacheStatus status) {
        host.await(() -> service.getStatus(uri) == status);
    }

    private void startCache(String action, String file) {
        host.start(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", file));
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (i.getAction().equals(action)) {
                found.add(i);
            }
        }
        return found;
    }

    private Intent lastSent() {
        List<Intent> all = shadowOf(host.app).getBroadcastIntents();
        return all.get(all.size() - 1);
    }

    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent i : sent(CACHE + "broadcast.STATUS_CHANGE")) {
            // Keeps the STATUS strings of STATUS_CHANGE broadcasts for this one uri, in send
            // order.
            if (uri.equals(i.getStringExtra(EXTRA + "FILE"))) {
                found.add(i.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return found;
    }

    @Test
    public void downloadFetchesOnceAndAgainWhenTheFileIsGone() throws Exception {
        release.countDown();
        String uri = download("ok.mp3");
        awaitStatus(uri, CacheStatus.DOWNLOADED);

        // A fresh download goes through exactly these three statuses, and at least one progress
        // broadcast is sent.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertFalse(sent("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.PROGRESS").isEmpty());
        assertEquals(uri, sent(CACHE + "broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(service.getPath(uri));
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));

        // With the file present, a second request only answers ALREADY_IN_CACHE.
        download("ok.mp3");
        assertEquals(CACHE + "broadcast.ALREADY_IN_CACHE", lastSent().getAction());

        // Deleting the file outside the service makes the next request fetch again, giving a
        // second DOWNLOADED.
        file.delete();
        download("ok.mp3");
        awaitStatus(uri, CacheStatus.DOWNLOADED);
        assertEquals(2, sent(CACHE + "broadcast.DOWNLOADED").size());
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadEndsInErrorForPagesServerErrorsAndNoNetwork() {
        release.countDown();
        // A page ends in ERROR even though the server answers 200.
        String page = download("page.html");
        awaitStatus(page, CacheStatus.ERROR);
        String fail = download("fail.mp3");
        awaitStatus(fail, CacheStatus.ERROR);
        Intent error = lastSent();
        assertEquals(CACHE + "broadcast.ERROR", error.getAction());
        assertEquals(fail, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("500"));
        // A failed download leaves no file at its path.
        assertFalse(new File(service.getPath(fail)).exists());

        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, download returns false.
        assertFalse(service.download(uri("ok.mp3"), false, false));
    }

    @Test
    public void cancelStopsARunningOrAQueuedDownload() {
        // The latch stays shut here, so slow.mp3 stalls after 1,000 bytes in DOWNLOADING and
        // ok.mp3 waits behind it as QUEUED.
        String uri = download("slow.mp3");
        awaitStatus(uri, CacheStatus.DOWNLOADING);
        String queued = download("ok.mp3");
        assertEquals(CacheStatus.QUEUED, service.getStatus(queued));
        service.cancelDownload(uri);
        service.cancelDownload(queued);
        host.settle();
        // The latch opens only after both cancels, so each download is cancelled while stalled or
        // waiting.
        release.countDown();
        awaitStatus(uri, CacheStatus.CANCELLED);
        awaitStatus(queued, CacheStatus.CANCELLED);
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(queued)).exists());
    }

    @Test
    public void aDownloadCutOffByARestartLoadsBackCancelled() {
        // Loading c.dat first ties the cache to that file; after onDestroy, a new service reading
        // c.dat finds the interrupted download as CANCELLED, not DOWNLOADING.
        startCache("LOAD_CACHE", "c.dat");
        String uri = download("slow.mp3");
        awaitStatus(uri, CacheStatus.DOWNLOADING);
        service.onDestroy();
        host.settle();

        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.requestCache("c.dat");
        host.settle();
        assertEquals(CacheStatus.CANCELLED, restarted.getStatus(uri));
        assertFalse(restarted.isCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        release.countDown();
        String uri = download("ok.mp3");
        awaitStatus(uri, CacheStatus.DOWNLOADED);
        String path = service.getPath(uri);

        host.start(new Intent(CACHE + "action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));

        // The file is already gone when host.start returns, and the status falls back to READY.
        assertFalse(new File(path).exists());
        assertEquals(path, sent(CACHE + "broadcast.DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(uri));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void savedCacheLoadsBackAndRequestCacheSavesBeforeSwapping() {
        release.countDown();
        String uri = download("ok.mp3");
        awaitStatus(uri, CacheStatus.DOWNLOADED);
        String path = service.getPath(uri);
        startCache("SAVE_CACHE", "a.dat");
        // SAVE_CACHE answers SAVED carrying the file name it wrote.
        assertEquals("a.dat", sent(CACHE + "broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        download("ok.mp3");
        assertEquals(CacheStatus.READY, service.getStatus(uri));

        // Loading a.dat brings back the DOWNLOADED entry with its old path and cached flag.
        startCache("LOAD_CACHE", "a.dat");
        assertEquals("a.dat", lastSent().getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CACHE + "broadcast.LOADED", lastSent().getAction());
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertEquals(path, service.getPath(uri));
        assertTrue(service.isCached(uri));

        download("ok.mp3");
        // Under b.dat the uri is unknown; swapping back to a.dat finds it again, READY and still
        // cached.
        service.requestCache("b.dat");
        host.settle();
        assertFalse(service.contains(uri));
        service.requestCache("a.dat");
        host.settle();
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertTrue(service.isCached(uri));
    }
}

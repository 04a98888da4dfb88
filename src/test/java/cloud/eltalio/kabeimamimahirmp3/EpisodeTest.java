/*
 * Drives the episode screen under Robolectric against a local HTTP server, checking what it shows
 * for the current playlist's tracks and how it follows AudioService and AudioCacheService. Each
 * test sets a playlist, builds the screen with a TRACK_INDEX extra, acts through clicks, menu
 * items and seek-bar drags, and lets the shared Host settle the app after every act. Downloads go
 * to the server, which sends fixed-size bodies, answers 404 for "/missing" paths and holds "/slow"
 * bodies on a semaphore so a test can catch a download midway and release it when it chooses.
 */
package cloud.eltalio.kabeimamimahirmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.preference.ListPreference;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    /**
     * Body length in bytes, sent as 20 chunks of SIZE / 20 = 10_000 bytes each.
     */
    private static final int SIZE = 200_000;

    /**
     * A new Host per test instance gives every test its own service instances and a cleared
     * current playlist.
     */
    private final Host host = new Host();
    /** The server stops twice in a "slow" file, after its first chunk and halfway, until let on. */
    private final Semaphore gate = new Semaphore(0);
    /**
     * Bound anew for each test on a port the system picks, so url() has to read the port back.
     */
    private HttpServer server;
    /**
     * Kept so a test can hand the running screen a new intent, moving it to another track.
     */
    private ActivityController<Podcast19624_Episode> controller;
    private Podcast19624_Episode screen;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Chosen by path prefix, so any name under "/slow" or "/missing" takes that branch.
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // A length of -1 sends the 404 with no body, which the screen reports as "Error:
                // HTTP 404 Not Found".
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The declared length must match what the loop writes: 20 × 10_000 = 200_000
                // bytes.
                exchange.sendResponseHeaders(200, SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int sent = 0; sent < SIZE; sent += SIZE / 20) {
                        // A slow body blocks before the second chunk (10_000 bytes sent) and
                        // before the eleventh (100_000 bytes, half), each stop taking one gate
                        // permit.
                        if (slow && ((sent == SIZE / 20) || (sent == SIZE / 2))) {
                            gate.acquire();
                        }
                        out.write(new byte[SIZE / 20]);
                        out.flush();
                    }
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so an interrupt while held at the
                    // gate is wrapped in one.
                    throw new IOException(e);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Two permits cover both stops of a slow body, so a handler still waiting at the gate can
        // finish before the server goes.
        gate.release(2);
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Path under the app's files directory, used for tracks that are local rather than served.
     */
    private String file(String name) {
        return new File(host.app.getFilesDir(), name).getPath();
    }

    private static AudioItem item(String title, String date, String description, String uri, int seconds) {
        // Every test track has author "Host" and MediaType.AUDIO; the duration is in seconds, so
        // 125 shows as "2:05".
        return new AudioItem(title, "Host", null, date, description, uri, seconds, MediaType.AUDIO);
    }

    private void open(int track, AudioItem... items) {
        // The playlist is current before setup() so it is in place while the screen is created;
        // Arrays.asList is fixed-size, so it is copied into an ArrayList.
        Podcast19624_PlaylistManager.setCurrentPlaylist(new Playlist("podcast", "The podcast", new ArrayList<>(Arrays.asList(items))));
        // setup() runs create, start and resume; TRACK_INDEX picks the track shown.
        controller = Robolectric.buildActivity(Podcast19624_Episode.class,
                new Intent(host.app, Podcast19624_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        screen = controller.get();
        // Delivers the service starts and broadcasts the screen sent while coming up, so
        // assertions see the settled state.
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // Options items arrive wrapped in ActionBarSherlock's MenuItemWrapper, while context items
        // below go in unwrapped.
        screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
        host.settle();
    }

    private void contextMenu(int id) {
        screen.onContextItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private void drag(int millis) {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        bar.setProgress(millis);
        // The listener is called by hand with fromUser true so the screen takes the change as a
        // user's drag; drag(5000) before play makes playback start at 5000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
        host.settle();
    }

    private void idle(int millis) {
        // Advances the main looper's clock by millis, running the posted work due in that span,
        // which drives progress updates and the paused-time blinking.
        shadowMainLooper().idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /** Lets a slow download on to its halfway stop once the cache has it downloading. */
    private void downloadHalf(String uri) {
        // The gate opens only once the download has started, so the one permit passes the first
        // stop and the body then waits at 100_000 of 200_000 bytes.
        host.await(() -> host.service(AudioCacheService.class).getStatus(uri) == CacheStatus.DOWNLOADING);
        gate.release();
        // The progress bar being shown confirms the screen heard of the running download.
        host.await(() -> visibility(R.id.download_progress) == View.VISIBLE);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    @Test
    public void showsTheTrackAndFollowsTheServiceToTheNext() {
        // A date two days back in the yyyy-MM-dd form, which the screen shows as "2 days ago".
        String twoDaysAgo = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 2 * 86_400_000L));
        open(0, item("One", twoDaysAgo, "About one", file("one.mp3"), 125),
                item("Two", "someday", null, file("two.mp3"), 60));

        assertEquals("One", text(R.id.title_text));
        assertEquals("1 of 2", text(R.id.track_text));
        assertEquals("2 days ago", text(R.id.date_text));
        assertEquals("About one", text(R.id.description_text));
        assertEquals("", text(R.id.status_text));
        // 125 seconds: 125 / 60 = 2 minutes and 125 % 60 = 5 seconds.
        assertEquals("2:05", text(R.id.time_total));
        menu(R.id.goto_current_track);
        // Nothing plays yet, so the item only shows a toast.
        assertEquals("Nothing is playing", ShadowToast.getTextOfLatestToast());

        click(R.id.play);
        // The NEXT intent goes straight to AudioService; the screen moving to track two shows that
        // it follows the service.
        host.start(new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.NEXT", null, host.app, AudioService.class));

        assertEquals("Two", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        // A date that is not in the yyyy-MM-dd form is shown as given, and a null description as
        // "No description".
        assertEquals("someday", text(R.id.date_text));
        assertEquals("No description", text(R.id.description_text));
        assertEquals("Playing", text(R.id.status_text));

        // newIntent moves the screen back to track one while Two keeps playing, so
        // goto_current_track returns it to Two.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 0));
        assertEquals("One", text(R.id.title_text));
        menu(R.id.goto_current_track);
        assertEquals("Two", text(R.id.title_text));
    }

    @Test
    public void playsFromTheSeekBarSeeksPausesBlinksAndStops() {
        open(0, item("One", null, null, file("one.mp3"), 125));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Dragging before play sets where playback starts, 5000 ms.
        drag(5000);

        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(5000, audio().getCurrentPosition());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("Playing", text(R.id.status_text));

        idle(2000);
        // 5000 ms plus 2000 ms of play would give 7000; the test only asks for more than 6000.
        assertTrue(bar.getProgress() > 6000);
        assertEquals(TimeFormatter.formatMillis(bar.getProgress()), text(R.id.time_current));
        drag(20_000);
        assertEquals(20_000, audio().getCurrentPosition());
        menu(R.id.rewind);
        assertEquals(0, audio().getCurrentPosition());
        // Rewind puts both the player and the seek bar back to 0.
        assertEquals(0, bar.getProgress());

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("Paused", text(R.id.status_text));
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);

        menu(R.id.stop);
        assertTrue(audio().isStopped());
        // A full second after stop the time is still visible and reset to "0:00", so the blinking
        // has ended.
        idle(1000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theContextMenuOpensOnAScreenWithoutATrack() {
        // Index -1 opens the screen on no track at all; the long click must still be handled and
        // return true.
        open(-1, item("One", null, null, file("one.mp3"), 60));

        assertTrue(screen.findViewById(R.id.play).performLongClick());
    }

    @Test
    public void followsATrackThatTheListStartedAndKeepsTheStatusInStep() {
        open(0, item("One", null, null, file("one.mp3"), 30));
        // The service gets the screen's own playlist and is started by a PLAY intent with a track
        // index, from outside the screen rather than through its buttons.
        audio().setPlaylist(screen.playlist);
        host.start(new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TRACK_INDEX", 0));
        // Pause being shown means the screen picked up playback it did not start.
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        click(R.id.pause);
        assertEquals("Paused", text(R.id.status_text));
        click(R.id.play);
        assertEquals("Playing", text(R.id.status_text));
        menu(R.id.stop);
        // After stop the status line is cleared.
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void theLoadedCacheAndAStartingDownloadReachTheScreen() {
        String uri = url("remote.mp3");
        AudioCacheMap saved = new AudioCacheMap();
        saved.setCached(uri, true);
        saved.setStatus(uri, CacheStatus.DOWNLOADED);
        // AudioCacheSaver writes a cache map marking the uri cached and downloaded, under the file
        // name in the extra.
        host.start(new Intent(host.app, AudioCacheSaver.class)
                .putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUDIO_CACHE", saved)
                .putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME", "Podcast19624_cache.dat"));
        Podcast19624_PlaylistManager.setCurrentPlaylist(new Playlist("podcast", "The podcast",
                new ArrayList<>(Arrays.asList(item("Remote", null, null, uri, 60)))));
        // Built without settle() and outside controller, so the options menu is made before the
        // cache state has reached the screen.
        screen = Robolectric.buildActivity(Podcast19624_Episode.class,
                new Intent(host.app, Podcast19624_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
        // Before settling the screen knows nothing of the cache, so Download is offered.
        assertTrue(options.findItem(R.id.download).isVisible());

        host.settle();
        // After settling the saved map has reached the screen, and Download is hidden for a track
        // already downloaded.
        assertFalse(options.findItem(R.id.download).isVisible());
        Intent downloading = new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT);
        // The screen must have registered its AudioCacheServiceReceiver for the DOWNLOADING
        // broadcast, which carries CATEGORY_DEFAULT.
        assertTrue(shadowOf(host.app).getReceiversForIntent(downloading).stream()
                .anyMatch(receiver -> receiver instanceof Podcast19624_Episode$AudioCacheServiceReceiver));
    }

    @Test
    public void streamsARemoteTrackByDefault() {
        open(0, item("Remote", null, null, url("remote.mp3"), 60));

        // With the default play mode this context item starts a remote track by streaming.
        contextMenu(15);

        assertTrue(audio().isPlaying());
        assertTrue(audio().isStreaming());
        assertEquals("Streaming", text(R.id.status_text));
    }

    @Test
    public void downloadModeFromThePreferencesDownloadsThenPlays() {
        // The mode is changed through the real PodcastPreferences screen; index 1 of play_mode
        // maps to PlayMode.DOWNLOAD.
        ListPreference mode = (ListPreference) Robolectric.buildActivity(PodcastPreferences.class).setup().get()
                .findPreference("play_mode");
        mode.setValueIndex(1);
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(host.app));
        String uri = url("slow.mp3");
        open(0, item("Remote", null, null, uri, 60));

        // This context item still streams in download mode.
        contextMenu(14);
        assertTrue(audio().isStreaming());
        // Stopped so the next play goes through the play button.
        menu(R.id.stop);

        click(R.id.play);
        // In download mode play fetches the file first; while the body is held halfway the player
        // stays stopped.
        downloadHalf(uri);
        assertTrue(audio().isStopped());
        // The second permit lets the body finish; playback then starts without streaming and the
        // uri counts as cached.
        gate.release();
        host.await(() -> audio().isPlaying());
        assertFalse(audio().isStreaming());
        assertTrue(host.service(AudioCacheService.class).isCached(uri));
        assertEquals(View.GONE, visibility(R.id.download_progress));
        assertEquals("Playing", text(R.id.status_text));

        // Delete shows "Deleted" for a while; 4500 ms later the status line is empty again.
        menu(R.id.delete);
        assertEquals("Deleted", text(R.id.status_text));
        idle(4500);
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void aFinishedDownloadKeepsWhereTheUserLeftTheTrack() {
        String first = url("first.mp3");
        String second = url("second.mp3");
        open(0, item("First", null, null, first, 60), item("Second", null, null, second, 60),
                item("Local", null, null, file("local.mp3"), 60));
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The position dragged to is stored with the download, 7000 ms here.
        drag(7000);
        menu(R.id.download);
        host.await(() -> cache.isCached(first));
        assertEquals(7000, cache.getProgress(first));

        // Playing the local track moves the player on, but the next download still takes the
        // position of the track shown, 9000 ms, not that of the playing one.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 2));
        click(R.id.play);
        idle(3000);
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
        drag(9000);
        menu(R.id.download);
        host.await(() -> cache.isCached(second));
        assertEquals(9000, cache.getProgress(second));
    }

    @Test
    public void downloadFeedbackShowsProgressCancelAndError() {
        open(0, item("Slow", null, null, url("slow.mp3"), 60), item("Gone", null, null, url("missing.mp3"), 60));

        menu(R.id.download);
        downloadHalf(url("slow.mp3"));
        // The status shows the bytes so far against the full 200_000 bytes, formatted as the
        // platform formats file sizes.
        assertTrue(text(R.id.status_text).matches("Downloading .+ of " + Formatter.formatFileSize(host.app, SIZE)));
        menu(R.id.cancel_download);
        // The permit frees the handler still held halfway so its thread can end after the cancel.
        gate.release();
        host.await(() -> visibility(R.id.download_progress) == View.GONE);
        assertEquals("Cancelled", text(R.id.status_text));

        // Track 1 points at a "/missing" path, which the server answers with 404.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
        menu(R.id.download);
        host.await(() -> text(R.id.status_text).startsWith("Error"));
        assertEquals("Error: HTTP 404 Not Found", text(R.id.status_text));
    }
}

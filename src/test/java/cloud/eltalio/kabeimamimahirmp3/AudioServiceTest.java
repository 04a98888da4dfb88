/*
 * Drives AudioService and SoundboardService through start intents under Robolectric and checks
 * them by their STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED and ERROR broadcasts, the shadow
 * media player, audio focus and the foreground notification. Bundled tracks come from the FOLDER
 * assets and remote ones from a local HTTP server. Time moves only when elapse advances the main
 * looper.
 */
package cloud.eltalio.kabeimamimahirmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String APP = "cloud.eltalio.kabeimamimahirmp3.";
    private static final String FOLDER = "Podcast19624/podcast_playlist_578598_409637_19624";
    private static final String EPISODE = APP + "Podcast19624_Episode";

    private final Host host = new Host();

    private <T extends AudioService> T withPlaylist(Class<T> serviceClass, PlaylistExpander expander) {
        T service = host.service(serviceClass);
        // The playlist is built with the asset folder set and handed to the service before any
        // intent starts.
        service.setPlaylist(expander.setAssetFolder(FOLDER).build());
        return service;
    }

    private PlaylistExpander bundled() {
        return new PlaylistExpander(host.app);
    }

    private static PlaylistExpander tracks(String... uris) {
        return new PlaylistExpander("p", "P").addTracks(uris, uris, null, null);
    }

    private Intent audio(String action) {
        return new Intent(APP + "audio.action." + action, null, host.app, AudioService.class);
    }

    private Intent play(int index) {
        return audio("PLAY").putExtra(APP + "extra.TRACK_INDEX", index);
    }

    private Intent board(String action) {
        return new Intent(APP + "soundboard.action." + action, null, host.app, SoundboardService.class);
    }

    /** The given extra of every sent broadcast of that name, in order. */
    private List<Object> sent(String name, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if ((APP + "broadcast." + name).equals(i.getAction())) {
                // The extra is read as a plain object, so Integer positions and String states fit
                // the same list.
                values.add(i.getExtras().get(APP + "extra." + extra));
            }
        }
        return values;
    }

    private String states() {
        // The list's toString gives the form the tests compare, such as "[Preparing, Playing]".
        return sent("STATE_CHANGED", "STATE").toString();
    }

    private static void elapse(int millis) {
        // Advancing the main looper's clock lets the position updates and completions due by then
        // run.
        shadowMainLooper().idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPauseResumeAndStopABundledTrackWithFocusAndNotification() {
        AudioService service = withPlaylist(AudioService.class, bundled().setDetailActivity(EPISODE));

        host.start(play(1));
        assertEquals("[Preparing, Playing]", states());
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Service.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(EPISODE, open.getComponent().getClassName());
        // The notification's content intent opens the detail activity with the index under
        // TRACK_INDEX, without the package prefix.
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));

        elapse(2500);
        List<Object> positions = sent("POSITION_CHANGED", "SEEK_POSITION");
        // After 2,500 ms the last reported position is at least 2,000, so positions keep being
        // sent while playing.
        assertTrue((Integer) positions.get(positions.size() - 1) >= 2000);

        host.start(audio("PAUSE"));
        // PLAY on the paused track resumes instead of restarting, so the position stays past
        // 2,500.
        host.start(play(1));
        assertTrue(service.getCurrentPosition() >= 2500);
        host.start(audio("STOP"));
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndCompletionMoveThroughThePlaylist() {
        AudioService service = withPlaylist(AudioService.class, bundled());

        host.start(play(1));
        host.start(audio("NEXT"));
        host.start(audio("PREVIOUS"));
        host.start(audio("NEXT"));
        // NEXT, PREVIOUS, NEXT ends on index 2, the last bundled track, so with repeat off its
        // completion stops the service.
        elapse(Host.TRACK_MILLIS + 1000);
        assertTrue(service.isStopped());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        host.start(play(2));
        elapse(Host.TRACK_MILLIS + 1000);
        host.settle();
        // The first part gives 1, 2, 1, 2; play(2) on the track already current adds no entry, and
        // completion under ALL_TRACKS wraps to 0.
        assertEquals("[1, 2, 1, 2, 0]", sent("TRACK_CHANGED", "TRACK_INDEX").toString());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotPlayReportsAnError() {
        String bad = new File(host.app.getFilesDir(), "bad.mp3").getPath();
        // Makes the shadow player throw IOException when it is given this path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unreadable"));
        AudioService service = withPlaylist(AudioService.class, tracks(bad, "missing.wav"));

        host.start(play(0));
        host.start(play(1));
        // A throwing source and a missing file both give the "Unable to play" message, and the
        // service ends stopped.
        assertEquals("[Unable to play " + bad + ", Unable to play missing.wav]",
                sent("ERROR", "ERROR_MESSAGE").toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void aRemoteTrackStreamsUntilCachedThenPlaysFromTheCache() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
            AudioService service = withPlaylist(AudioService.class, tracks(uri));
            AudioCacheService cache = host.service(AudioCacheService.class);

            host.start(play(0));
            // While the track is not cached, the uri goes to the player directly and the cache
            // marks it STREAMING.
            assertTrue(service.isStreaming());
            assertEquals(DataSource.toDataSource(uri), shadowOf(service.mediaPlayer).getDataSource());
            assertEquals(CacheStatus.STREAMING, cache.getStatus(uri));
            host.start(audio("STOP"));

            File file = new File(host.app.getCacheDir(), "episode.mp3");
            Files.write(file.toPath(), new byte[4]);
            // Marks a local copy as cached by hand instead of downloading it.
            cache.setPath(uri, file.getPath());
            cache.setCached(uri, true);
            host.start(play(0));
            // The same track now plays from the file path, and the cache marks it PLAYING.
            assertTrue(service.isPlayingLocally());
            assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.mediaPlayer).getDataSource());
            assertEquals(CacheStatus.PLAYING, cache.getStatus(uri));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void soundboardActionsDriveItsPlayer() {
        SoundboardService service = withPlaylist(SoundboardService.class, bundled());
        service.setPlayWhenReady(false);

        host.start(board("PLAY").putExtra(APP + "extra.TRACK_INDEX", 0));
        assertTrue(service.isPlaying());
        elapse(5000);
        host.start(board("PLAY").putExtra(APP + "extra.TRACK_INDEX", 0));
        // PLAY with the index of the playing track restarts it from the start.
        assertTrue(service.getCurrentPosition() < 1000);
        elapse(3000);
        host.start(board("REWIND"));
        assertTrue(service.getCurrentPosition() < 1000);

        host.start(board("PAUSE_IF_PLAYING"));
        host.start(board("PLAY_IF_PAUSED"));
        host.start(board("PAUSE"));
        host.start(board("PLAY"));
        host.start(board("SKIP"));
        assertEquals(1, service.getCurrentTrackIndex());
        host.start(board("STOP"));
        host.start(board("PLAY_IF_PAUSED").putExtra(APP + "extra.TRACK_INDEX", 0));
        // PAUSE_IF_PLAYING and PLAY_IF_PAUSED each change state here, SKIP adds Preparing and
        // Playing for the new track, while the restart, REWIND and the PLAY_IF_PAUSED after STOP
        // add nothing.
        assertEquals("[Preparing, Playing, Paused, Playing, Paused, Playing, Preparing, Playing, Stopped]", states());
    }
}

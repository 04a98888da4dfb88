/*
 * Robolectric tests that drive the Podcast19624 screen through its buttons, list rows, options
 * menu and context menu. They check the effect on the AudioService player, the AudioCacheService
 * cache, toasts, dialogs and started activities. Each test builds the screen with start(), or with
 * startOn(), which first saves a playlist through Podcast19624_PlaylistManager. Interactions go
 * through small helpers that call the screen's callbacks directly and then settle the host, so
 * later assertions see the results. Remote tracks come from a local HttpServer started by serve().
 * Its release latch, counted down in stopServer, lets a held-back response finish after every
 * test.
 */
package cloud.eltalio.kabeimamimahirmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast19624Test {

    /**
     * Each test gets a fresh Host; player and cache are the services it hands out, which the
     * assertions inspect alongside the screen.
     */
    private final Host host = new Host();
    private final AudioService player = host.service(AudioService.class);
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    /**
     * Holds /slow.mp3 after its first 10 bytes; with a count of one, a single countDown (from the
     * cancel test or stopServer) frees every waiting handler.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Null until serve() runs, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Released before stopping so a handler still waiting on /slow.mp3 returns instead of
        // holding its thread for up to 10 seconds.
        release.countDown();
        if (server != null) {
            // Zero gives open exchanges no delay to finish.
            server.stop(0);
        }
    }

    private Podcast19624 start() {
        // setup() takes the activity through create, start, resume and visible; settling
        // afterwards lets work posted during startup finish before any assertion.
        Podcast19624 screen = Robolectric.buildActivity(Podcast19624.class).setup().get();
        host.settle();
        return screen;
    }

    /** Starts the screen on a saved playlist of these items. */
    private Podcast19624 startOn(AudioItem... items) {
        // The playlist is current only for the SAVE request that writes it under the screen's
        // playlist file name; it is cleared afterwards so the started screen does not find this
        // object already current.
        Podcast19624_PlaylistManager.setCurrentPlaylist(new Playlist("podcast", "The podcast", new ArrayList<>(Arrays.asList(items))));
        // The save runs through the manager's service intent and finishes before start() builds
        // the screen, so the screen comes up with these items.
        host.start(new Intent("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.action.SAVE", null, host.app,
                Podcast19624_PlaylistManager.class)
                .putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILENAME", "Podcast19624_playlist.json"));
        Podcast19624_PlaylistManager.setCurrentPlaylist(null);
        return start();
    }

    private static AudioItem item(String title, String uri, MediaType type) {
        // Only title, uri, type and the "About " text vary; that text is what the info test
        // expects under description_text, e.g. "About Live".
        return new AudioItem(title, null, null, null, "About " + title, uri, 0, type);
    }

    /** Serves 7.html, and audio bytes elsewhere; /slow.mp3 holds back its rest until release. */
    private String serve() throws IOException {
        // Port 0 lets the system choose a free port, which the returned base URL reads back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the held /slow.mp3 handler wait without stalling other requests such
        // as /a.mp3 or /7.html.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path but /7.html gets 20,000 zero bytes; /7.html carries the comma-separated
            // line the live-stream info test reads.
            byte[] body = path.equals("/7.html") ? "<html><body>7,1,11,32,6,128,Song title</body></html>".getBytes() : new byte[20_000];
            // The full length is announced up front, so the client expects 20,000 bytes even while
            // /slow.mp3 has sent only 10.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 10 bytes are flushed before any wait, so a /slow.mp3 download has
                // begun and can be seen as DOWNLOADING while the rest is held.
                out.write(body, 0, 10);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    // Waits at most 10 seconds and ignores the result, so after a timeout the rest
                    // is sent anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 10, body.length - 10);
            } catch (InterruptedException e) {
                // Rethrown as IOException, the only checked exception the handler may throw.
                throw new IOException(e);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String text(Object root, int id) {
        // Accepts a dialog or the screen itself; any other root fails the cast.
        View view = (root instanceof Dialog) ? ((Dialog) root).findViewById(id) : ((Podcast19624) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The row's title or state as the list shows it. */
    private static String row(Podcast19624 screen, int row, int id) {
        // Runs 20 ms of main-looper time first so posted redraws reach the row before it is read.
        shadowMainLooper().idleFor(Duration.ofMillis(20));
        // getChildAt counts visible children, so row is a position on screen and assumes the list
        // is not scrolled.
        return ((TextView) screen.getListView().getChildAt(row).findViewById(id)).getText().toString();
    }

    private void click(Podcast19624 screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** The options menu as the window has the screen fill it. */
    private static Menu options(Podcast19624 screen) {
        // A fresh menu each call, filled by the same create-then-prepare callbacks the window
        // uses, so items show their prepared state and are not shared between calls.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static void option(Podcast19624 screen, int id) {
        // Fails the test unless the screen reports the item handled.
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options(screen).findItem(id)));
    }

    /** Selects the row's context menu entry of the group, which must be offered. */
    private void select(Podcast19624 screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row serves as both position and id in the menu info.
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        MenuItem offered = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last match, so if a group offers several entries the final one is chosen.
            offered = (menu.getItem(i).getGroupId() == group) ? menu.getItem(i) : offered;
        }
        assertNotNull("group " + group + " offered", offered);
        assertTrue(screen.onContextItemSelected(offered));
        host.settle();
    }

    /** Asks for the row's track info: the progress dialog (3) shows until the result removes it. */
    private static void info(Podcast19624 screen, int row) {
        // Group 6 with the row as item id asks for the info without building the row's context
        // menu.
        assertTrue(screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, row, 0, "Info")));
        // Dialog 3 must show at once; after idling delivers the result, getDialogById must give
        // null, so it is removed rather than only hidden.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        shadowMainLooper().idle();
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void startShowsTheTracksAndARowOpensItsEpisode() {
        Podcast19624 screen = start();

        assertEquals("Podcast 19624", screen.getSupportActionBar().getTitle());
        ListView list = screen.getListView();
        List<String> titles = new ArrayList<>();
        // Reads the first three rows, so the default playlist must hold at least three episodes.
        for (int i = 0; i < 3; i++) {
            titles.add(row(screen, i, android.R.id.text1));
        }
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3"), titles);

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast19624_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        // The screen hands its own playlist object to the manager before opening the episode, so
        // both screens share one instance.
        assertSame(screen.playlist, Podcast19624_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void buttonsDriveThePlayerAndItsBroadcastsRedrawTheScreen() {
        Podcast19624 screen = start();

        // Next before anything has played still leaves track 0 current once play is pressed, as
        // the asserts below require.
        click(screen, R.id.next);
        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertSame(screen.playlist, player.getPlaylist());
        assertEquals(0, player.getCurrentTrackIndex());
        assertEquals("Playing", row(screen, 0, android.R.id.text2));
        // After 2.5 s of looper time the label reads 0:02: whole seconds, rounded down.
        shadowMainLooper().idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals("Paused", row(screen, 0, android.R.id.text2));
        click(screen, R.id.play);
        click(screen, R.id.next);
        assertTrue(player.isPlaying());
        assertEquals(1, player.getCurrentTrackIndex());
        // Only the current row shows a state, so moving to track 1 clears row 0.
        assertEquals("", row(screen, 0, android.R.id.text2));
        assertEquals("Playing", row(screen, 1, android.R.id.text2));
        click(screen, R.id.prev);
        assertEquals(0, player.getCurrentTrackIndex());
        click(screen, R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", row(screen, 0, android.R.id.text2));

        // From OFF, each tap cycles ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
        click(screen, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        click(screen, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());
    }

    @Test
    public void theFirstPlayStartsTheFirstTrackAndTheSeekBarFollowsIt() {
        Podcast19624 screen = start();

        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentTrackIndex());
        assertEquals("Playing", row(screen, 0, android.R.id.text2));

        shadowMainLooper().idleFor(Duration.ofMillis(2500));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's max is the track length Host reports; after 2500 ms its progress reads 2000,
        // so it moves in whole seconds like the time label.
        assertEquals(Host.TRACK_MILLIS, bar.getMax());
        assertEquals(2000, bar.getProgress());
    }

    @Test
    public void refreshShowsTheSpinnerWhileTheListIsExpandedAgain() {
        Podcast19624 screen = start();
        AudioItem before = screen.playlist.getItem(0);

        MenuItem refresh = options(screen).findItem(R.id.refresh);
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh));
        // While refreshing, the refresh item holds an action view (the spinner), dropped once the
        // refresh has settled.
        assertNotNull(refresh.getActionView());
        host.settle();

        assertNull(refresh.getActionView());
        // Refresh builds new item objects rather than keeping the old ones, and the adapter must
        // serve the new ones.
        assertNotSame(before, screen.playlist.getItem(0));
        assertSame(screen.playlist.getItem(0), screen.getListAdapter().getItem(0));
        assertEquals("Episode 1", row(screen, 0, android.R.id.text1));
    }

    @Test
    public void optionsSetRepeatGoToTheCurrentTrackOpenPreferencesAndStop() {
        Podcast19624 screen = start();

        option(screen, R.id.goto_current_track);
        // With nothing current, going to the current track only toasts.
        assertEquals("Nothing is playing", ShadowToast.getTextOfLatestToast());
        // Group 15 on row 2 starts track 2, so going to the current track now opens the episode at
        // index 2.
        select(screen, 2, 15);
        option(screen, R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast19624_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_off, R.id.repeat_mode_all};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.OFF, RepeatMode.ALL_TRACKS};
        for (int i = 0; i < ids.length; i++) {
            option(screen, ids[i]);
            assertEquals(modes[i], screen.playlist.getRepeatMode());
            // Each mode is also saved by name under REPEAT_MODE in the shared preferences file
            // named here.
            assertEquals(modes[i].name(), host.app.getSharedPreferences("cloud.eltalio.kabeimamimahirmp3.SoundBoardActivity", 0)
                    .getString("REPEAT_MODE", null));
        }
        // After a refresh the player's playlist keeps the last mode chosen, ALL_TRACKS.
        option(screen, R.id.refresh);
        host.settle();
        assertEquals(RepeatMode.ALL_TRACKS, player.getPlaylist().getRepeatMode());

        option(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        option(screen, R.id.stop);
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void contextMenuDrivesThePlayerOnABundledTrackSharesItAndShowsItsInfo() {
        Podcast19624 screen = start();
        String uri = screen.playlist.getUri(1);

        select(screen, 1, 15);
        assertTrue(player.isPlaying());
        assertEquals(1, player.getCurrentTrackIndex());
        // Progress of 3000 is saved for the playing track; group 18 then rewinds, and both player
        // position and saved progress must read 0.
        cache.setProgress(uri, 3000);
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        select(screen, 1, 18);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cache.getProgress(uri));
        // Groups 16 and 17 pause and then stop the same row.
        select(screen, 1, 16);
        assertTrue(player.isPaused());
        select(screen, 1, 17);
        assertTrue(player.isStopped());

        // Group 4 shares row 0 as a text of its title and uri.
        select(screen, 0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1 " + screen.playlist.getUri(0), share.getStringExtra(Intent.EXTRA_TEXT));

        info(screen, 0);
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertEquals("Episode 1", text(dialog, R.id.title_text));
        assertEquals("The first episode.", text(dialog, R.id.description_text));
    }

    @Test
    public void contextMenuStreamsCancelsAndDeletesRemoteTracks() throws Exception {
        String base = serve();
        String remote = base + "/a.mp3";
        String slow = base + "/slow.mp3";
        Podcast19624 screen = startOn(item("Remote", remote, MediaType.AUDIO), item("Slow", slow, MediaType.AUDIO),
                item("Broken", base + "/broken.mp3", MediaType.AUDIO));

        // Group 14 plays the remote row by streaming it, as isStreaming confirms.
        select(screen, 0, 14);
        assertTrue(player.isPlaying() && player.isStreaming());
        assertEquals(remote, player.getCurrentItem().getUri());
        // Makes the media player throw for /broken.mp3, so starting row 2 fails and the title
        // shows the error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/broken.mp3"), new IOException("gone"));
        select(screen, 2, 14);
        assertEquals("Unable to play Broken", text(screen, R.id.track_title));

        // The remote file is downloaded through the cache service first, so group 19 has a cached
        // copy to delete.
        host.start(download(remote));
        host.await(() -> cache.isCached(remote));
        select(screen, 0, 19);
        host.await(() -> "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.isCached(remote));

        // The slow download stalls after 10 bytes, so it is still DOWNLOADING when group 13
        // cancels it; the latch opens only after the cancel, so the download cannot finish first.
        host.start(download(slow));
        host.await(() -> cache.getStatus(slow) == CacheStatus.DOWNLOADING);
        select(screen, 1, 13);
        release.countDown();
        host.await(() -> cache.getStatus(slow) == CacheStatus.CANCELLED);
    }

    /**
     * Builds the cache's download request for a uri; callers start it through the host.
     */
    private Intent download(String uri) {
        return new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
    }

    @Test
    public void trackInfoShowsALiveStreamsFiguresOrSaysItFailed() throws Exception {
        // The live row points at /live, which serves only zero bytes, yet the expected figures
        // come from /7.html, so the screen must fetch that page for a live stream's info.
        Podcast19624 screen = startOn(item("Live", serve() + "/live", MediaType.LIVE_STREAM),
                item("Gone", "/nowhere/gone.mp3", MediaType.AUDIO));

        info(screen, 0);
        Dialog dialog = shadowOf(screen).getDialogById(2);
        // The page's song title follows the item title after a blank line, and its 7, 6, 11, 32
        // and 128 appear as listening, unique, peak, room and kbps.
        assertEquals("Live\n\nSong title", text(dialog, R.id.title_text));
        assertEquals("Server is online\n7 listening (6 unique)\nPeak: 11 listeners\nRoom for 32 listeners\n128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("About Live", text(dialog, R.id.description_text));

        // A local path that does not exist gives a toast instead of a dialog.
        info(screen, 1);
        assertEquals("Unable to get the track info for Gone", ShadowToast.getTextOfLatestToast());
    }
}

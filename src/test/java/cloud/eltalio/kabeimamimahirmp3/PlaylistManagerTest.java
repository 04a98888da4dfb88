/*
 * Checks the playlist manager's LOAD, SAVE, EXPAND and CANCEL requests and the main Podcast19624
 * screen's choice between expanded and saved tracks. Requests are explicit intents to
 * Podcast19624_PlaylistManager delivered through Host.start, and results are read from the last
 * broadcast's action and STATUS extra, from the static current playlist and from readStatus.
 * saveFile() writes a real playlist file through SAVE and then ages it by rewriting its JSON
 * timestamp, so the tests reach fresh and stale loads without waiting.
 */
package cloud.eltalio.kabeimamimahirmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefixes joined with a name, e.g. ACTION + "LOAD" or EXTRA + "STATUS".
     */
    private static final String ACTION = "cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.action.";
    private static final String BROADCAST = "cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.";
    private static final String EXTRA = "cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.";
    /**
     * Every request names this file through the FILENAME extra, so saves and loads use the same
     * one.
     */
    private static final String FILE = "Podcast19624_playlist.json";
    /**
     * One day: 86_400_000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Host host = new Host();

    private Intent intent(String action) {
        // The explicit component makes Host deliver it to the manager's single instance.
        return new Intent(ACTION + action, null, host.app, Podcast19624_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The newest broadcast; with none sent, get(-1) throws.
        return sent.get(sent.size() - 1);
    }

    private static Playlist playlist(String... titles) {
        List<AudioItem> items = new ArrayList<>();
        for (String title : titles) {
            // Each track gets "About " plus its title as description, the title plus ".mp3" as
            // uri, and 125 seconds.
            items.add(new AudioItem(title, "Host", null, "2014-03-03", "About " + title, title + ".mp3", 125, MediaType.AUDIO));
        }
        return new Playlist("podcast", "The podcast", items);
    }

    /** Writes the playlist file as the manager does, then moves its timestamp back by ageMillis. */
    private void saveFile(Playlist playlist, long ageMillis) throws Exception {
        // SAVE writes whatever playlist is current, so it is set first.
        Podcast19624_PlaylistManager.setCurrentPlaylist(playlist);
        host.start(intent("SAVE"));
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moving the saved timestamp back ages the file: DAY / 2 makes it 43_200_000 ms old.
        json.put("timestamp", json.getLong("timestamp") - ageMillis);
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        // Cleared so a later LOAD can only fill it from the file.
        Podcast19624_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void loadGivesTheSavedPlaylistWhileItIsFresh() throws Exception {
        // Half a day old against a one-day limit counts as fresh.
        saveFile(playlist("One", "Two"), DAY / 2);

        host.start(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));

        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Podcast19624_PlaylistManager.getCurrentPlaylist();
        assertEquals("podcast", loaded.getId());
        assertEquals("The podcast", loaded.getTitle());
        assertEquals(2, loaded.size());
        assertEquals("Two", loaded.getItem(1).getTitle());
        assertEquals("About Two", loaded.getItem(1).getDescription());
        assertEquals(125, loaded.getItem(1).getDuration());
        assertEquals(PlaylistStatus.FRESH, Podcast19624_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadRefusesStaleMissingAndCancelledFiles() throws Exception {
        // No file has been written yet, so the answer is NOT_FOUND.
        host.start(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // One day and one minute, 86_460_000 ms, is past the one-day limit.
        saveFile(playlist("Old"), DAY + 60_000);
        host.start(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // A refused load leaves the current playlist null.
        assertNull(Podcast19624_PlaylistManager.getCurrentPlaylist());

        host.start(intent("CANCEL"));
        // After CANCEL the next load comes back as an ERROR broadcast with CANCELLED_LOADING, and
        // nothing is loaded.
        host.start(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertNull(Podcast19624_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsATrackPerArrayEntryAndSavesIt() {
        Podcast19624_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(host.app)
                .setAssetFolder("Podcast19624/podcast_playlist_578598_409637_19624").build());

        // The playlist from PlaylistExpander is current first; each extra names a string array
        // resource, and SAVE_AFTER_EXPANDING asks for a save once expanded.
        host.start(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast19624_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast19624_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast19624_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast19624_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        // Comparing the whole list also checks that no other broadcast went out and that expanding
        // comes before saving.
        assertEquals(Arrays.asList(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED"), actions);
        Playlist expanded = Podcast19624_PlaylistManager.getCurrentPlaylist();
        String[] titles = host.app.getResources().getStringArray(R.array.Podcast19624_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[2], expanded.getItem(2).getTitle());
        // Tracks built by expanding are marked as bundled.
        assertTrue(expanded.getItem(0).isBundled());
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Podcast19624_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void saveAndExpandWithoutAPlaylistReportAnError() {
        // Host cleared the current playlist, so there is nothing to save.
        host.start(intent("SAVE"));
        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // EXPAND without a current playlist or resource extras fails, and the failure is also kept
        // in the status readStatus returns.
        host.start(intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast19624_PlaylistManager.readStatus(host.app));
    }

    private List<String> startAndReadRows() {
        Podcast19624 screen = Robolectric.buildActivity(Podcast19624.class).setup().get();
        // Lets the screen's manager requests and their broadcasts run before the list is read.
        host.settle();
        ListView list = screen.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((AudioItem) list.getAdapter().getItem(i)).getTitle());
        }
        return rows;
    }

    @Test
    public void firstStartShowsTheExpandedTracksAndSavesThem() {
        // With no saved file the rows come from the expanded resource tracks, and the result is
        // written to the file.
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3"), startAndReadRows());
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void startWithinADayShowsTheSavedTracks() throws Exception {
        // A file half a day old is loaded instead of expanding.
        saveFile(playlist("Saved one", "Saved two"), DAY / 2);

        assertEquals(Arrays.asList("Saved one", "Saved two"), startAndReadRows());
    }
}

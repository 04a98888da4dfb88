/*
 * doInBackground reads Podcast19624_playlist.json into a Playlist and returns null for an empty,
 * missing or unreadable file. onPostExecute, on the main thread, replaces the saved modes with the
 * current ones before it stores the playlist on the activity and in the service.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Runs once the podcast's cache is loaded: it reloads the saved playlist off the main thread,
 * hands it to the screen and the player, and binds the list again so that the rows show the
 * cache's states.
 */
public class PlaylistLoadTask extends AsyncTask<Void, Void, Playlist> {

    private final Podcast19624 activity;

    public PlaylistLoadTask(Podcast19624 activity) {
        this.activity = activity;
    }

    @Override
    protected Playlist doInBackground(Void... params) {
        try {
            PlaylistFile file = new PlaylistFile();
            file.load(activity, "Podcast19624_playlist.json");
            // Any IOException, a missing file included, ends the same way as an empty file.
            return file.isEmpty() ? null : new Playlist(file, activity, (byte) 0);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Playlist playlist) {
        if (playlist != null) {
            // The saved repeat and shuffle modes are overwritten, so the default repeat mode and
            // the screen's shuffle setting win over the file.
            playlist.setRepeatMode(Podcast19624.defaultRepeatMode());
            playlist.setShuffleMode(activity.getShuffleMode());
            activity.playlist = playlist;
            Podcast19624.syncServicePlaylist(activity, playlist);
        }
        // Runs even when nothing was loaded, so the list still redraws.
        Podcast19624.refreshListAdapter(activity, activity.getListView());
    }
}

/*
 * Collects playlist metadata through chained setters and a list of tracks, and build() turns them
 * into a Playlist. The tracks come from addTracks; only when there are none, and a context and an
 * asset folder are set, does build list the folder's audio files instead. A volatile state moves
 * from PENDING to RUNNING and then to DONE or ERROR, while cancel() may set CANCELLED from another
 * thread. build checks that state before and after its work and returns null once it is cancelled.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds playlists. Given a context, it lists the audio files of an asset folder. Given an id and
 * a title, it expands a playlist from the track arrays that addTracks hands it; the playlist
 * manager can cancel that expansion while build() runs.
 */
public class PlaylistExpander {

    /**
     * Matched against lower-cased names, so "Track.MP3" qualifies.
     */
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".aac", ".ogg", ".oga", ".wav", ".flac"};

    private final Context context;
    private final String id;
    private final String title;
    private String description;
    private String author;
    private String category;
    private String imageUrl;
    private String assetFolder;
    private Activity contentHintProvider;
    private ExpandSource expandSource = ExpandSource.MANUAL;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String detailActivity;
    private final List<AudioItem> tracks = new ArrayList<>();
    private volatile TaskState state = TaskState.PENDING;

    /**
     * No id: build uses the asset folder as the playlist's id.
     */
    public PlaylistExpander(Context context) {
        this.context = context;
        this.id = null;
        this.title = null;
    }

    /**
     * No context, so an expander made this way never lists assets; its tracks must come from
     * addTracks.
     */
    public PlaylistExpander(String id, String title) {
        this.context = null;
        this.id = id;
        this.title = title;
    }

    public PlaylistExpander setAssetFolder(String assetFolder) {
        this.assetFolder = assetFolder;
        return this;
    }

    /** The screen whose title names the playlist. */
    public PlaylistExpander setContentHintProvider(Activity provider) {
        this.contentHintProvider = provider;
        return this;
    }

    public PlaylistExpander setExpandSource(ExpandSource expandSource) {
        this.expandSource = expandSource;
        return this;
    }

    public PlaylistExpander setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistExpander setDetailActivity(String detailActivity) {
        this.detailActivity = detailActivity;
        return this;
    }

    public PlaylistExpander withDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander withAuthor(String author) {
        this.author = author;
        return this;
    }

    public PlaylistExpander withCategory(String category) {
        this.category = category;
        return this;
    }

    public PlaylistExpander withImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    /**
     * One track per file. A title, description or type that its array lacks is left out; a track
     * without a type is plain audio.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            // The arrays line up by index: entry i of titles, descriptions and types goes with
            // files[i].
            tracks.add(new AudioItem(entry(titles, i), null, null, null, entry(descriptions, i), files[i], 0,
                    (entry(types, i) != null) ? MediaType.valueOf(types[i]) : MediaType.AUDIO));
        }
        return this;
    }

    private static String entry(String[] array, int index) {
        // Example: with a titles array of length 2 and three files, the third track gets a null
        // title; a null array gives null for every track.
        return ((array != null) && (index < array.length)) ? array[index] : null;
    }

    /**
     * The playlist of the added tracks or, without any, of the asset folder's audio files. Null
     * when the expansion is cancelled or the asset folder cannot be read.
     */
    public Playlist build() {
        // A cancel before build starts skips all of the work.
        if (state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.RUNNING;

        // Copied so that the asset files found below never enter the tracks field.
        List<AudioItem> items = new ArrayList<>(tracks);
        if (items.isEmpty() && (context != null) && (assetFolder != null)) {
            try {
                // Names are relative to the folder, and nothing below the folder is searched.
                for (String file : context.getAssets().list(assetFolder)) {
                    if (isAudioFile(file)) {
                        // Drops the extension for the title, so "intro.mp3" gives "intro";
                        // isAudioFile guarantees a dot, so lastIndexOf never returns -1 here.
                        String name = file.substring(0, file.lastIndexOf('.'));
                        items.add(new AudioItem(name, null, null, null, null, file, 0, MediaType.AUDIO));
                    }
                }
            } catch (IOException e) {
                // An unreadable folder gives null rather than a partial playlist.
                state = TaskState.ERROR;
                return null;
            }
        }

        // When a provider is set, the screen's current title wins over the constructor's title.
        String playlistTitle = (contentHintProvider != null) ? contentHintProvider.getTitle().toString() : title;
        // With the asset folder as fallback id, two playlists built from the same folder count as
        // the same under isSameAs.
        Playlist playlist = new Playlist((id != null) ? id : assetFolder, playlistTitle, items);
        playlist.description = description;
        playlist.author = author;
        playlist.category = category;
        playlist.imageUrl = imageUrl;
        playlist.assetFolder = assetFolder;
        playlist.detailActivity = detailActivity;
        playlist.setRepeatMode(repeatMode);
        playlist.setShuffleMode(shuffleMode);

        // Checked again because cancel may arrive from another thread while the work above runs; a
        // cancel then discards the built playlist.
        if (state == TaskState.CANCELLED) {
            return null;
        }
        state = TaskState.DONE;
        return playlist;
    }

    private static boolean isAudioFile(String file) {
        String name = file.toLowerCase(Locale.US);
        for (String extension : AUDIO_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public void cancel() {
        // Only sets the flag; build notices it at its next check, never partway through the
        // listing.
        state = TaskState.CANCELLED;
    }
}

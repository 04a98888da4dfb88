/*
 * Holds an ordered list of AudioItem tracks and a cursor into it, plus repeat and shuffle modes
 * that decide where moveToNext and moveToPrevious go. The cursor is always -1 or a valid index,
 * because every setter and the file constructor check it against the list size. toJson writes the
 * same shape that the file constructor reads, except the player state, which is never saved and
 * starts as Stopped. The fields besides the cursor and the modes are package-visible, so that a
 * builder can fill them in after construction.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's tracks, with the current track, the repeat and shuffle modes and the player's state
 * on it. Built by PlaylistExpander, saved and loaded through PlaylistFile.
 */
public class Playlist {

    /**
     * One generator, shared by all playlists, for the shuffle picks.
     */
    private static final Random random = new Random();

    String id;
    String title;
    String description;
    String author;
    String category;
    String imageUrl;
    String assetFolder;
    String detailActivity;
    /**
     * The first constructor keeps the caller's list itself rather than a copy, so later changes to
     * that list show up here.
     */
    final List<AudioItem> items;
    private int currentIndex = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private PlayerState playerState = PlayerState.Stopped;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /** The playlist that the file holds; the byte only tells this constructor apart. */
    Playlist(PlaylistFile file, Context context, byte ignored) throws IOException {
        // Starts from an empty list and the default modes, then overwrites them from the JSON.
        this(null, null, new ArrayList<AudioItem>());
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            author = json.optString("author", null);
            category = json.optString("category", null);
            imageUrl = json.optString("imageUrl", null);
            assetFolder = json.optString("assetFolder", null);
            detailActivity = json.optString("detailActivity", null);
            // A missing key falls back to the default, but a name that matches no constant makes
            // valueOf throw IllegalArgumentException, which the catch below turns into an
            // IOException.
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // Unlike the opt calls, getJSONArray throws when "items" is missing, so a file without
            // a track array is unreadable.
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                items.add(AudioItem.fromJson(array.getJSONObject(i)));
            }
            // The index is checked only after the items are added, so that the range is known: a
            // stored index of 5 with 3 items becomes -1.
            currentIndex = isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex") : -1;
        } catch (JSONException | IllegalArgumentException e) {
            // Every parse failure reaches callers as an IOException.
            throw new IOException("Unreadable playlist: " + e.getMessage());
        }
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        // JSONObject.put removes a key whose value is null, so null fields are left out of the
        // output and read back as null through optString's null fallback.
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("author", author).put("category", category).put("imageUrl", imageUrl)
                .put("assetFolder", assetFolder).put("detailActivity", detailActivity)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("currentIndex", currentIndex).put("items", array);
    }

    /**
     * Announces that a playlist is about to replace another. Playlists change on the main thread
     * only, so there is nothing to lock.
     */
    static void beginUpdate() {
    }

    /** Whether this podcast lists tracks in its resources, which the playlist manager expands. */
    static boolean isExpandable(Context context) {
        // Reads the resource array on every call; the result is true only when the array names at
        // least one file.
        return context.getResources().getStringArray(R.array.Podcast19624_track_files).length > 0;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAssetFolder() {
        return assetFolder;
    }

    /** The class name of the screen that shows one track, or null. */
    public String getDetailActivity() {
        return detailActivity;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** Null outside the range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with isSameItem rather than equals; the first match wins, so duplicates
            // resolve to the lowest index.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).getUri(), uri)) {
                return i;
            }
        }
        return -1;
    }

    public void setCurrentTrack(int index) {
        // An out-of-range index clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentTrack(int index) {
        // The -1 check makes isCurrentTrack(-1) false when no track is current.
        return (currentIndex != -1) && (currentIndex == index);
    }

    /** -1 when there is no current track. */
    public int getCurrentTrackIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track that follows: a random one when shuffling, the same one when a track
     * completes under ONE_TRACK, the first after the last under ALL_TRACKS. Returns false, and
     * stays, when there is none.
     */
    public boolean moveToNext(AdvanceSource source) {
        // An empty list never moves, whatever the modes.
        if (items.isEmpty()) {
            return false;
        }

        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Any index can come up, including the current one, and the repeat mode is not
            // consulted.
            currentIndex = random.nextInt(items.size());
        } else if ((source == AdvanceSource.COMPLETION) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            return true;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Example: with 3 tracks at index 2, ALL_TRACKS wraps to 0, while under OFF the next
            // branch returns false and the index stays 2.
            currentIndex = 0;
        } else {
            return false;
        }

        return true;
    }

    /** Moves back one track, to the last from the first under ALL_TRACKS; false when there is none. */
    public boolean moveToPrevious() {
        // From 0 or -1 this falls through, so with no current track under ALL_TRACKS the last
        // track is chosen.
        if (currentIndex > 0) {
            currentIndex--;
        } else if ((repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }

        return true;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlaybackState(PlayerState playerState) {
        // Null is stored as Stopped, so getPlayerState never returns null.
        this.playerState = (playerState != null) ? playerState : PlayerState.Stopped;
    }

    /** The same playlist: the same id, whichever copy. */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id matches nothing, not even itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** This very playlist object. */
    public boolean matches(Playlist other) {
        return this == other;
    }
}

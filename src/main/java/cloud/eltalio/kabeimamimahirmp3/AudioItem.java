/*
 * Holds a track's fields and classifies its URI by scheme. The classification picks where
 * AudioService reads the data from, and isDownloadable decides whether the cache may fetch it. The
 * item moves as JSON and as a Parcel with the same fields. A null type becomes AUDIO.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Its URI tells where it lives: an http(s) URI is remote, an absolute
 * path or file: URI is a local file, any other scheme is external, and a bare name is a file
 * bundled in the playlist's asset folder. The duration is in seconds.
 */
public class AudioItem implements Parcelable {

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow writeToParcel's order:
            // five strings, the URI, the duration, then the type name.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt(), MediaType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private final String title;
    private final String artist;
    private final String album;
    private final String publishedDate;
    private final String description;
    private final String uri;
    private final int duration;
    private final MediaType type;

    public AudioItem(String title, String artist, String album, String publishedDate, String description,
                     String uri, int duration, MediaType type) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.publishedDate = publishedDate;
        this.description = description;
        this.uri = uri;
        this.duration = duration;
        this.type = (type != null) ? type : MediaType.AUDIO;
    }

    static AudioItem fromJson(JSONObject json) {
        // Missing keys give null strings and a duration of 0, and a missing type gives AUDIO. A
        // type name that is not a MediaType constant makes valueOf throw IllegalArgumentException.
        return new AudioItem(json.optString("title", null), json.optString("artist", null),
                json.optString("album", null), json.optString("date", null),
                json.optString("description", null), json.optString("uri", null),
                json.optInt("duration"), MediaType.valueOf(json.optString("type", MediaType.AUDIO.name())));
    }

    JSONObject toJson() throws JSONException {
        // org.json drops a key whose value is null, so null fields are absent from the JSON and
        // fromJson reads them back as null.
        return new JSONObject().put("title", title).put("artist", artist).put("album", album)
                .put("date", publishedDate).put("description", description).put("uri", uri)
                .put("duration", duration).put("type", type.name());
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public String getDescription() {
        return description;
    }

    public String getUri() {
        return uri;
    }

    public int getDuration() {
        return duration;
    }

    public MediaType getType() {
        return type;
    }

    private String getScheme() {
        int colon = (uri != null) ? uri.indexOf(':') : -1;
        return (colon > 0) ? uri.substring(0, colon).toLowerCase() : "";
    }

    public boolean isRemote() {
        String scheme = getScheme();
        return scheme.equals("http") || scheme.equals("https");
    }

    /** Remote files can be cached; a live stream never ends, so it cannot. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    public boolean isLocalFile() {
        return (uri != null) && (uri.startsWith("/") || getScheme().equals("file"));
    }

    public boolean isBundled() {
        // A name with no scheme, such as "a.mp3", counts as bundled. An empty or null URI is never
        // bundled.
        return !TextUtils.isEmpty(uri) && !uri.startsWith("/") && getScheme().length() == 0;
    }

    public boolean isExternal() {
        // Any other scheme, such as "content:", is external. A null or empty URI falls in no
        // category.
        return !isRemote() && !isLocalFile() && getScheme().length() > 0;
    }

    /** The same track: equal URIs and titles. */
    public boolean isSameItem(AudioItem other) {
        return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameItem(AudioItem first, AudioItem second) {
        // Two nulls count as the same item, because == holds.
        return (first == second) || ((first != null) && first.isSameItem(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(publishedDate);
        out.writeString(description);
        out.writeString(uri);
        out.writeInt(duration);
        // The type is written by name, which the CREATOR turns back with valueOf.
        out.writeString(type.name());
    }
}

/*
 * Two track kinds; the constant names must match the resource strings exactly, because tracks are
 * parsed with valueOf.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * A track's kind, as the Podcast19624_track_types array names it.
 */
public enum MediaType {
    AUDIO,
    LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}

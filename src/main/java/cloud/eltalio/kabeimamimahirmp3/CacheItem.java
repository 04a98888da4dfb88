/*
 * Holds one URI's cache state and copies it to and from a Parcel, field by field.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.os.Parcel;

/**
 * The cache's entry for one URI. A progress of -1 means no bookmark.
 */
public class CacheItem {

    /**
     * Every empty() call returns this one shared instance, which stands for any URI the cache
     * lacks.
     */
    private static final CacheItem EMPTY = new CacheItem();

    CacheStatus status = CacheStatus.NONE;
    int progress = -1;
    String path = "";
    boolean cached;

    CacheItem() {
    }

    /**
     * Reads fields in the order writeToParcel writes them: status name, progress, path, then
     * cached as 0 or 1. Both sides must change together.
     */
    CacheItem(Parcel in) {
        // valueOf throws IllegalArgumentException for a name that no constant has, so renaming a
        // constant stops older saved entries from being read.
        status = CacheStatus.valueOf(in.readString());
        progress = in.readInt();
        path = in.readString();
        cached = in.readInt() != 0;
        // A download does not outlive the app that ran it: one saved while queued or running
        // comes back cancelled, so that it can be downloaded again.
        if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING)) {
            status = CacheStatus.CANCELLED;
        }
    }

    /** The entry of a URI that the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }

    void writeToParcel(Parcel out) {
        out.writeString(status.name());
        out.writeInt(progress);
        out.writeString(path);
        out.writeInt(cached ? 1 : 0);
    }
}

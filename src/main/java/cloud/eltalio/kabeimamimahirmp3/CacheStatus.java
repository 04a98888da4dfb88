/*
 * Lists the states a cached URI can be in, each tied to a string resource that holds its label.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;

/**
 * The state of a cached URI; the status line shows its label.
 */
public enum CacheStatus {
    /**
     * CacheItem writes a constant's name into a Parcel, so renaming a constant affects saved
     * entries.
     */
    NONE(R.string.status_none),
    READY(R.string.status_ready),
    QUEUED(R.string.status_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded),
    CANCELLED(R.string.status_cancelled),
    ERROR(R.string.status_error),
    PLAYING(R.string.status_playing),
    PAUSED(R.string.status_paused),
    STOPPED(R.string.status_stopped),
    STREAMING(R.string.status_streaming);

    /**
     * A string resource id that is resolved only when getLabel runs, so the label follows that
     * context's locale.
     */
    private final int labelId;

    CacheStatus(int labelId) {
        this.labelId = labelId;
    }

    public String getLabel(Context context) {
        return context.getString(labelId);
    }
}

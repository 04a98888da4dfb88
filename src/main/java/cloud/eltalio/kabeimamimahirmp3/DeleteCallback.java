/*
 * Holds the URI and path of one deletion until FileDeleteTask reports whether the files are gone.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * Applies the outcome of deleting a cached file: on success the entry becomes not cached and
 * READY and DELETED is broadcast; on failure an error naming the file is broadcast.
 */
public class DeleteCallback {

    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public DeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    /** Runs on the main thread. */
    void onResult(boolean deleted) {
        if (deleted) {
            // The cached flag and status are set before DELETED is broadcast, so the entry is
            // already updated by the time receivers hear of it.
            service.setCached(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            // The entry is left unchanged; only the broadcast message reports the failure.
            service.broadcastErrorMessage(uri, "Unable to delete " + path);
        }
    }
}

/*
 * Forwards each status change straight to the AudioCacheService it was constructed with.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * Sends AudioCacheService's STATUS_CHANGE broadcast for each status change of its map.
 */
public class CacheMapListener implements CacheListener {

    /**
     * Fixed at construction, unlike in CacheLoadListener, which reaches its service through a
     * receiver on each call.
     */
    private final AudioCacheService service;

    public CacheMapListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
    }
}

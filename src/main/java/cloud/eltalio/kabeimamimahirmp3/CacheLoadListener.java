/*
 * Forwards each status change to the service held by the AudioCacheLoaderReceiver it was built
 * with.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * The listener of a map that AudioCacheLoader loaded: it sends the service's STATUS_CHANGE
 * broadcast for each status change.
 */
public class CacheLoadListener implements CacheListener {

    private final AudioCacheLoaderReceiver receiver;

    public CacheLoadListener(AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        // The service is read from the receiver on every call rather than at construction, so it
        // follows whatever service the receiver holds at that moment.
        receiver.service.broadcastStatusChange(uri, status);
    }
}

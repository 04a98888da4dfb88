/*
 * A single callback that receives the URI whose status changed and its new status.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * Told by the cache when an item's status changes.
 */
public interface CacheListener {

    void onStatusChanged(String uri, CacheStatus status);
}

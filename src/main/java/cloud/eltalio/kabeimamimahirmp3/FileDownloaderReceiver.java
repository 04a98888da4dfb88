/*
 * Turns FileDownloader broadcasts into cache state for an AudioCacheService. Each event updates
 * the status of the matching entry in service.cache, the same map the service's CacheManager
 * methods read. Progress, completion and errors are also re-broadcast as AudioCache events, while
 * a cancel only changes the status. Events for URIs the map does not contain are ignored.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
    
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
            // Only URIs the map already contains are updated, so broadcasts for unknown downloads
            // change nothing.
            if (from != null && from.length() > 0 && this.service.cache.contains(from)) {
                String path = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.TO_PATH");
                this.service.cache.setStatus(from, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(from, path);                
            }
        }
        // This is a separate if rather than an else-if, but since action holds one value, at most
        // one of the branches runs.
        if ("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
            if (from != null && from.length() > 0 && this.service.cache.contains(from)) {
                String path = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.TO_PATH");
                // Marking the item cached lets download() answer ALREADY_IN_CACHE later and lets
                // deleteItem act on it.
                this.service.cache.setCached(from, true);
                this.service.cache.setStatus(from, CacheStatus.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(from, path, autoPlay);                
            }
        } else if ("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
            if (from != null && from.length() > 0 && this.service.cache.contains(from)) {
                // A cancel only sets CANCELLED; no AudioCache broadcast follows.
                this.service.cache.setStatus(from, CacheStatus.CANCELLED);
            }
        } else if ("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.ERROR".equals(action)) {
            String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
            if (from != null && from.length() > 0 && this.service.cache.contains(from)) {
                // The status turns to ERROR before the error is broadcast.
                this.service.cache.setStatus(from, CacheStatus.ERROR);
                String error = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.ERROR_MESSAGE");
                // A non-empty message goes out with the URI through broadcastErrorMessage.
                // Otherwise the generic error with an empty FILE extra is sent.
                if (error != null && error.length() > 0) {
                    this.service.broadcastErrorMessage(from, error);
                } else {
                    this.service.broadcastError();
                }
            }
        }
    }
}

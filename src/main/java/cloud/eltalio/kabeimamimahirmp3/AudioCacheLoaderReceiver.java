/*
 * Handles the loader's loaded, cancelled and error broadcasts for an AudioCacheService by writing
 * its loading fields directly. A result is applied only when its file name equals the service's
 * loadingFile, so replies for an older or unknown load are ignored. On success the map that
 * arrived in the intent becomes the service's cache, and its file becomes currentFile.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;
    
    public AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("cloud.eltalio.kabeimamimahirmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String loadedFile = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
            // The null check and the match against loadingFile keep a stale reply from replacing
            // the cache; with loadingFile "b.dat", for example, a LOADED for "a.dat" is dropped.
            if (loadedFile != null && loadedFile.equals(this.service.loadingFile)) {
                this.service.currentFile = loadedFile;
                this.service.cache = (AudioCacheMap) intent.getParcelableExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUDIO_CACHE");
                // A pending request for this same file is now satisfied, so it is cleared to stop
                // a later save reply from loading it again.
                if (loadedFile.equals(this.service.pendingFile)) {
                    this.service.pendingFile = "";
                }
                // The map came from the intent rather than from onCreate, so it gets a listener
                // here.
                this.service.cache.setListener(new CacheLoadListener(this));
                this.service.broadcastLoaded(loadedFile);
                // The loading state is reset only after listeners are told, and clearing
                // loadingFile lets startLoading accept this name again.
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        } else if ("cloud.eltalio.kabeimamimahirmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String loadedFile = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
            if (loadedFile != null && loadedFile.equals(this.service.loadingFile)) {
                this.service.broadcastCancelled(loadedFile);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        } else if ("cloud.eltalio.kabeimamimahirmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String loadedFile = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
            if (loadedFile != null && loadedFile.equals(this.service.loadingFile)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }
    }
}

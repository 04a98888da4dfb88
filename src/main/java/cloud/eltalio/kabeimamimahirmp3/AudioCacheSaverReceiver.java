/*
 * Reacts to the saver's saved, cancelled and error broadcasts for an AudioCacheService. Each
 * outcome is applied only when its file name equals the service's savingFile. It then notifies
 * listeners, clears the saving state and, if requestCache left a pendingFile, starts loading that
 * file. This completes the swap requestCache begins: save the current cache, then load the
 * requested one.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;
    
    public AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("cloud.eltalio.kabeimamimahirmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String savedFile = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
            // Matching savingFile drops replies for other saves, e.g. a SAVED for "a.dat" while
            // savingFile is "b.dat".
            if (savedFile != null && savedFile.equals(this.service.savingFile)) {
                this.service.broadcastSaved(savedFile);
                this.service.saving = false;
                // savingFile is cleared because startSaving refuses any name equal to it, so the
                // same file can be saved again later.
                this.service.savingFile = "";
                // A non-empty pendingFile from requestCache is loaded now; startLoading clears it
                // too, and the reset below keeps it empty even when startLoading returns early.
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.startLoading(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        } else if ("cloud.eltalio.kabeimamimahirmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String savedFile = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
            if (savedFile != null && savedFile.equals(this.service.savingFile)) {
                this.service.broadcastCancelled(savedFile);
                this.service.saving = false;
                this.service.savingFile = "";
                // A cancelled save carries on with the swap just like a successful one, so the
                // requested cache still gets loaded.
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.startLoading(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        } else if ("cloud.eltalio.kabeimamimahirmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String savedFile = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
            if (savedFile != null && savedFile.equals(this.service.savingFile)) {
                // The generic error carries no file name; the pending load still goes ahead below.
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFile = "";
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.startLoading(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        }
    }
}

/*
 * Marshals the map into a Parcel and writes those raw bytes to a private app file, where
 * AudioCacheLoader reads them back with unmarshall. Requests run one at a time on the
 * IntentService worker thread, and each ends in a broadcast that carries the file name.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an AudioCacheMap to an app file as the bytes of a Parcel, on the IntentService worker
 * thread, and reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap map = intent.getParcelableExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUDIO_CACHE");
        String filename = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME", filename);
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier contents of the file, so the file always holds exactly
        // one map.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            // The Parcel's bytes are only meant to be read back by unmarshall in AudioCacheLoader,
            // not as a general file format.
            out.write(parcel.marshall());
            result.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException | IllegalArgumentException e) {
            // A name with a path separator is refused by openFileOutput. Either way the service
            // must hear back, or its save state would never clear.
            result.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCacheSaver.broadcast.ERROR");
        } finally {
            // Recycled in finally, after the bytes are written or the write fails.
            parcel.recycle();
        }
        sendBroadcast(result);
    }
}

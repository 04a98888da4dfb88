/*
 * Runs as an IntentService, so each load request is handled in turn on one worker thread. The file
 * is read whole, rebuilt through a Parcel and AudioCacheMap.CREATOR, and sent back in a broadcast.
 * That broadcast always carries the requested file name, so a receiver can match it to its
 * request.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AudioCacheMap back from the app file that AudioCacheSaver wrote, on the IntentService
 * worker thread, and reports LOADED with the map or ERROR, each with the file name. A missing file
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME", filename);
        try {
            result.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUDIO_CACHE", read(filename));
            result.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            result.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUDIO_CACHE", new AudioCacheMap());
            result.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            // Damaged contents fail while the map is rebuilt, and a bad name in openFileInput.
            // Either way the service must hear back, or its load state would never clear.
            result.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }

    private AudioCacheMap read(String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = openFileInput(filename)) {
            // Reads in 8 KB chunks until read returns -1. An empty file gives zero bytes, and the
            // map rebuilt from them may then fail.
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        }
        byte[] data = bytes.toByteArray();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound before
            // CREATOR reads the count.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally, so the Parcel goes back to the pool even when rebuilding the
            // map throws.
            parcel.recycle();
        }
    }
}

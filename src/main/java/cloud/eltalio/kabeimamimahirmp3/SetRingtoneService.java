/*
 * Runs on the IntentService worker thread, one intent at a time: it resolves the source path,
 * builds the media store row, inserts it, streams the bytes into it and then sets the default.
 * Every failure broadcasts ERROR and returns before the default is touched.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a bundled or local track through the MediaStore into the public ringtone, notification or
 * alarm folder and makes the copy the default sound of that type. The outcome is broadcast as
 * RINGTONE_SET or ERROR. Remote tracks are refused: their cache state lives in the bound
 * AudioCacheService, which this service does not bind.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.AUDIO_FOLDER");
        // The type is -1 when the extra is missing; getDirectory then gives the alarms folder and
        // all three IS_ flags are false.
        int type = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.RINGTONE_TYPE", -1);

        // The source path is an asset path for bundled items and a file path for local ones.
        String uri = item.getUri();
        String sourcePath;
        if (item.isBundled()) {
            // For example, folder "sounds" and uri "bell.mp3" give the asset path
            // "sounds/bell.mp3"; an empty or missing folder leaves the uri as it is.
            sourcePath = TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
        } else if (item.isLocalFile()) {
            // An absolute path is used as it stands; any other uri, such as a file: uri, is parsed
            // and its path part is taken.
            sourcePath = uri.startsWith("/") ? uri : Uri.parse(uri).getPath();
        } else {
            broadcastError("Not a local or bundled file: " + uri);
            return;
        }

        String name = new File(sourcePath).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        // For each of the three known types exactly one flag is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // The media store names the file in the type's public folder; the copy is written through it.
        Uri inserted;
        // The source is opened before the insert, so a source that cannot be opened fails without
        // leaving a media store row behind.
        try (InputStream in = item.isBundled() ? getAssets().open(sourcePath) : new FileInputStream(sourcePath)) {
            inserted = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(inserted)) {
                // Copies in 8 KiB chunks until read returns -1; try-with-resources closes both
                // streams even when a write throws.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            broadcastError("Could not copy " + sourcePath + ": " + e.getMessage());
            return;
        }
        // Reached only after a full copy; the new row's uri becomes the default sound for the
        // given type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);

        Intent result = new Intent("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.RINGTONE_SET");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /** The public folder for the ringtone type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            default:
                return Environment.DIRECTORY_ALARMS;
        }
    }

    /**
     * Callers return right after this call, so an ERROR broadcast is never followed by
     * RINGTONE_SET.
     */
    private void broadcastError(String message) {
        Intent error = new Intent("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }
}

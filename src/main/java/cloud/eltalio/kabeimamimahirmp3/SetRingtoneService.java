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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a bundled or local track into the public ringtone, notification or alarm folder,
 * registers the copy with the MediaStore and makes it the default sound of that type. The outcome
 * is broadcast as RINGTONE_SET or ERROR. Remote tracks are refused: their cache state lives in the
 * bound AudioCacheService, which this service does not bind.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.RINGTONE_TYPE", -1);

        String directory = getDirectory(type);
        if (item == null || directory == null) {
            broadcastError(item, type, "Invalid ringtone request");
            return;
        }

        // The source path is an asset path for bundled items and a file path for local ones.
        String uri = item.getUri();
        String sourcePath;
        if (item.isBundled()) {
            sourcePath = TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
        } else if (item.isLocalFile()) {
            sourcePath = uri.startsWith("/") ? uri : Uri.parse(uri).getPath();
        } else {
            broadcastError(item, type, "Not a local or bundled file: " + uri);
            return;
        }

        File targetDir = Environment.getExternalStoragePublicDirectory(directory);
        targetDir.mkdirs();
        File target = new File(targetDir, new File(sourcePath).getName());
        try (InputStream in = item.isBundled() ? getAssets().open(sourcePath) : new FileInputStream(sourcePath);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            broadcastError(item, type, "Could not copy " + sourcePath + ": " + e.getMessage());
            return;
        }

        String path = target.getAbsolutePath();
        String name = target.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // A row left from setting the same file before would make the insert fail, so it goes first.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri inserted = getContentResolver().insert(contentUri, values);
        if (inserted == null) {
            broadcastError(item, type, "Could not add " + path + " to the media store");
            return;
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
        } catch (SecurityException e) {
            // Since API 23 writing system settings needs the user's grant, not only the manifest.
            broadcastError(item, type, e.getMessage());
            return;
        }

        Intent result = new Intent("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.RINGTONE_SET");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.AUDIO_ITEM", item);
        result.putExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.RINGTONE_TYPE", type);
        sendBroadcast(result);
    }

    /** The public folder for the ringtone type, or null for any other type. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private void broadcastError(AudioItem item, int type, String message) {
        Intent error = new Intent("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.AUDIO_ITEM", item);
        error.putExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.RINGTONE_TYPE", type);
        error.putExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }
}

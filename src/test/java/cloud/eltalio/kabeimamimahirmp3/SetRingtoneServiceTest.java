/*
 * Robolectric tests of SetRingtoneService. Each set() call starts the service with an audio item,
 * the bundled folder and a ringtone type, then returns the last broadcast the app sent, whose
 * action tells success from error. The success test follows each type's new default uri into the
 * media store and checks the copy's folder, size and type flags.
 */
package cloud.eltalio.kabeimamimahirmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's extras and its broadcast actions.
     */
    private static final String EXTRA = "cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.";
    /**
     * Asset folder of the bundled tracks; a relative uri such as episode_1.wav is looked up in it.
     */
    private static final String FOLDER = "Podcast19624/podcast_playlist_578598_409637_19624";

    private final Host host = new Host();

    private Intent set(String uri, int type) {
        host.start(new Intent(host.app, SetRingtoneService.class)
                .putExtra(EXTRA + "AUDIO_ITEM", new AudioItem("Episode", null, null, null, null, uri, 0, MediaType.AUDIO))
                .putExtra(EXTRA + "AUDIO_FOLDER", FOLDER)
                .putExtra(EXTRA + "RINGTONE_TYPE", type));
        // Takes the last broadcast, so the service must have sent its result by the time
        // host.start returns.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void bundledTrackBecomesTheDefaultOfEachType() throws Exception {
        // Length of the bundled asset, which each copied file must match.
        long size = host.app.getAssets().openFd(FOLDER + "/episode_1.wav").getLength();
        String[] dirs = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertEquals(EXTRA + "RINGTONE_SET", set("episode_1.wav", types[i]).getAction());
            try (Cursor row = host.app.getContentResolver().query(
                    RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]), null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(row.getColumnIndex("_data")));
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
                assertEquals(size, copy.length());
                // Exactly one flag is set per row; e.g. for TYPE_NOTIFICATION (i = 1) only
                // is_notification is 1.
                for (int j = 0; j < 3; j++) {
                    assertEquals(i == j ? 1 : 0, row.getInt(row.getColumnIndex(flags[j])));
                }
            }
        }
    }

    @Test
    public void unreadableTracksGiveAnError() {
        // A missing relative asset, a missing absolute path and an http uri all fail, each with a
        // message naming the uri.
        for (String uri : new String[] {"missing.wav", "/missing.wav", "http://127.0.0.1/a.mp3"}) {
            Intent sent = set(uri, RingtoneManager.TYPE_ALARM);
            assertEquals(EXTRA + "ERROR", sent.getAction());
            assertTrue(sent.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(uri));
        }
    }
}

/*
 * Shows the preferences defined in the podcast_preferences XML, and offers a static read of the
 * play_mode value from the default shared preferences.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The preferences screen: how a remote episode is played. Both podcast screens read it on start.
 */
public class PodcastPreferences extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    static PlayMode getPlayMode(Context context) {
        // A missing value defaults to STREAM; a stored string that names no PlayMode makes valueOf
        // throw IllegalArgumentException.
        return PlayMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("play_mode", PlayMode.STREAM.name()));
    }
}

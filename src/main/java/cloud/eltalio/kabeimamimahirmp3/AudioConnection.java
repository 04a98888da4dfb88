/*
 * Serves one of two screens, chosen by the constructor used; the other field stays null. On
 * connect it stores the service and bound flags in that screen's fields and refreshes the screen.
 * On disconnect it clears them again, so the screen can tell it has no service.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.SeekBar;

/**
 * A podcast screen's connection to AudioService: it hands the screen the service and refreshes
 * what the screen shows of the player.
 */
public class AudioConnection implements ServiceConnection {

    private final Podcast19624 activity;
    private final Podcast19624_Episode episode;

    public AudioConnection(Podcast19624 activity) {
        this.activity = activity;
        this.episode = null;
    }

    public AudioConnection(Podcast19624_Episode episode) {
        this.activity = null;
        this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a LocalBinder that wraps an AudioService; any other binder fails the
        // cast.
        AudioService service = (AudioService) ((LocalBinder) binder).getService();
        if (activity != null) {
            activity.audioService = service;
            activity.serviceBound = true;
            // The seek bar is looked up only now, once a service exists to drive it.
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            Podcast19624.refreshListAdapter(activity, activity.getListView());
            // Rebuilds the options menu so its items can reflect the now-bound service.
            activity.invalidateOptionsMenu();
        } else {
            episode.audioService = service;
            episode.audioBound = true;
            episode.serviceConnected = true;
            // Loads the episode's current track as soon as the service exists, then brings the
            // seek bar in line with it.
            episode.loadTrack(episode.currentTrack);
            episode.updateSeekBar();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (activity != null) {
            activity.audioService = null;
            activity.serviceBound = false;
        } else {
            episode.audioService = null;
            episode.audioBound = false;
            episode.serviceConnected = false;
        }
    }
}

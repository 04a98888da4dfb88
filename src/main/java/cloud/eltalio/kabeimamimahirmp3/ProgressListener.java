/*
 * On each tick, reads the bound audio service's position and writes it, formatted, to the list
 * screen's current-time text; nothing changes while the service is unbound or paused.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * The list screen's tick: it shows the playing track's position.
 */
public class ProgressListener implements Runnable {

    private final Podcast19624 activity;

    public ProgressListener(Podcast19624 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if ((activity.audioService != null) && activity.audioService.isPlaying()) {
            Podcast19624.setTimeCurrentText(activity, Podcast19624.formatPosition(activity.audioService.getCurrentPosition()));
        }
    }
}

/*
 * A runnable that refreshes the episode screen's seek bar, but only when the episode holds a
 * service and that service is playing.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * Refreshes the episode screen's seek bar while the service plays; updateSeekBar posts it again
 * a second later.
 */
public class PositionUpdater implements Runnable {

    private final Podcast19624_Episode episode;

    public PositionUpdater(Podcast19624_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void run() {
        // When the service is absent or not playing, nothing happens, so this run posts no further
        // refresh.
        if ((episode.audioService != null) && episode.audioService.isPlaying()) {
            episode.updateSeekBar();
        }
    }
}

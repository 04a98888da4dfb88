/*
 * Acts only on drags by the user; progress set by code is ignored, so the screen can move the bar
 * during playback without seeking itself.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.widget.SeekBar;

/**
 * A drag of the episode screen's seek bar by the user: the player seeks there when it plays the
 * shown track, and the cache keeps the position as the track's progress.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final Podcast19624_Episode episode;

    public SeekBarListener(Podcast19624_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (episode.isCurrentTrackPlaying()) {
                // Progress is in milliseconds, the unit that both seekTo and formatMillis take.
                episode.audioService.seekTo(progress);
            }
            // The position is stored even when the shown track is not playing, so that track still
            // keeps it; with no bound cache service it is dropped.
            if (episode.cacheService != null) {
                episode.cacheService.setProgress(episode.getCurrentFile(), progress);
            }
            episode.setCurrentTime(TimeFormatter.formatMillis(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

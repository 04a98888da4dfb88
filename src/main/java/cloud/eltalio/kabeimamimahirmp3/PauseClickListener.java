/*
 * A click listener that forwards every click on its view to the episode screen's pausePlayback.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.view.View;

/**
 * The episode screen's pause button.
 */
public class PauseClickListener implements View.OnClickListener {

    private final Podcast19624_Episode episode;

    /**
     * The byte parameter is never read; it only tells this constructor apart.
     */
    PauseClickListener(Podcast19624_Episode episode, byte ignored) {
        this.episode = episode;
    }

    @Override
    public void onClick(View view) {
        episode.pausePlayback();
    }
}

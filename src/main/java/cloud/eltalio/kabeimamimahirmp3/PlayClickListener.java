/*
 * Forwards each click to playWithMode with the episode's playMode field as it stands at click
 * time, so a mode changed after this listener was made is the one used.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.view.View;

/**
 * The episode screen's play button: plays the shown track in the preferred mode.
 */
public class PlayClickListener implements View.OnClickListener {

    private final Podcast19624_Episode episode;

    /**
     * The byte argument is never read.
     */
    PlayClickListener(Podcast19624_Episode episode, byte ignored) {
        this.episode = episode;
    }

    @Override
    public void onClick(View view) {
        episode.playWithMode(episode.playMode);
    }
}

/*
 * Each run flips the current-time text between visible and invisible, so repeated ticks make it
 * blink; GONE counts as not visible and becomes VISIBLE, and a null view is skipped.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.view.View;

/**
 * The episode screen's tick while paused: the current time blinks.
 */
public class TimerTick implements Runnable {

    private final Podcast19624_Episode episode;

    public TimerTick(Podcast19624_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void run() {
        if (episode.currentTimeText != null) {
            episode.currentTimeText.setVisibility(
                    (episode.currentTimeText.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
        }
    }
}

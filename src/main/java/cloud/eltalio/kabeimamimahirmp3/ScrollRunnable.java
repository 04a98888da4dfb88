/*
 * Reads trackInfoScrollY when it runs, not when it is built, so it applies whatever offset the
 * screen holds at that moment; the horizontal offset is always set to zero.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.widget.ScrollView;

/**
 * Scrolls the track info back to where it was before the screen was recreated.
 */
public class ScrollRunnable implements Runnable {

    private final Podcast19624 activity;
    private final ScrollView scroller;

    public ScrollRunnable(Podcast19624 activity, ScrollView scroller) {
        this.activity = activity;
        this.scroller = scroller;
    }

    @Override
    public void run() {
        scroller.scrollTo(0, activity.trackInfoScrollY);
    }
}

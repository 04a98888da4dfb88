/*
 * Applies the figures before dialog 2 is shown, so the dialog opens with them, and sets the flag
 * before the swap so it already holds while the dialog shows.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * Replaces the list screen's progress dialog (3) with the track info dialog (2).
 */
public class ShowTrackInfoRunnable implements Runnable {

    private final Podcast19624 activity;
    private final AudioItem item;
    private final TrackInfo trackInfo;

    public ShowTrackInfoRunnable(Podcast19624 activity, AudioItem item, TrackInfo trackInfo) {
        this.activity = activity;
        this.item = item;
        this.trackInfo = trackInfo;
    }

    @Override
    public void run() {
        Podcast19624.applyTrackInfo(activity, item, trackInfo);
        activity.showingTrackInfo = true;
        // removeDialog, not dismissDialog, so the progress dialog is built afresh the next time it
        // is shown.
        activity.removeDialog(3);
        activity.showDialog(2);
    }
}

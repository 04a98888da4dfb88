/*
 * Removes dialog 3, the progress dialog, then shows a long toast that names the item's title
 * through the unable_to_get_track_info string; since it touches views, it runs on the main thread.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.widget.Toast;

/**
 * Closes the progress dialog and says that the track's info could not be had.
 */
public class TrackInfoErrorRunnable implements Runnable {

    private final Podcast19624 activity;
    private final AudioItem item;

    public TrackInfoErrorRunnable(Podcast19624 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, activity.getString(R.string.unable_to_get_track_info, item.getTitle()), Toast.LENGTH_LONG).show();
    }
}

/*
 * cancel(true) may interrupt the running background work, and AsyncTask then skips onPostExecute,
 * so no callback runs; the screen's task and item are cleared either way, even when no task was
 * running.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.DialogInterface;

/**
 * The progress dialog cancelled: the fetch of the track info stops and is forgotten.
 */
public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

    private final Podcast19624 activity;

    public TrackInfoProgressCancelListener(Podcast19624 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
        }
        Podcast19624.clearTrackInfoTask(activity);
        Podcast19624.clearTrackInfoItem(activity);
    }
}

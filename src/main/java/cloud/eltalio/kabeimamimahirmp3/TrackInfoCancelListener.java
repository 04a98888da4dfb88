/*
 * Takes the same two steps as TrackInfoOkListener, so closing with back or with OK leaves the
 * screen's flag and saved scroll in the same state.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.DialogInterface;

/**
 * The track info dialog cancelled with back: closed as OK closes it.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    private final Podcast19624 activity;

    public TrackInfoCancelListener(Podcast19624 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
        Podcast19624.resetTrackInfoScroll(activity);
    }
}

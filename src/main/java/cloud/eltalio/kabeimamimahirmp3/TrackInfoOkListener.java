/*
 * Clears the showing flag and resets the saved scroll, as TrackInfoCancelListener does; the button
 * press itself dismisses the dialog.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.DialogInterface;

/**
 * Closes the track info dialog; its scroll position is forgotten.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {

    private final Podcast19624 activity;

    public TrackInfoOkListener(Podcast19624 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
        Podcast19624.resetTrackInfoScroll(activity);
    }
}

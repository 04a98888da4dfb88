/*
 * Overrides only the failure path, so a failure ends in the info dialog with empty figures rather
 * than in the base class's error toast.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * A live stream's callback: when its 7.html cannot be read, the stream is remembered as bad, so
 * that it is not fetched again, and the track is shown without figures.
 */
public class ShowTrackInfoCallback extends TrackInfoCallback {

    public ShowTrackInfoCallback(Podcast19624 activity, AudioItem item) {
        super(activity, item);
    }

    @Override
    void onFailed() {
        activity.lastBad7Html = item.getUri();
        Podcast19624.deliverTrackInfo(activity, item, TrackInfo.empty());
    }
}

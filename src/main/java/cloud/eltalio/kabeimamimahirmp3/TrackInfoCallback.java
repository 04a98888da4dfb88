/*
 * Loader results arrive here on the main thread: a success goes to deliverTrackInfo, and a failure
 * clears the screen's task and item, then runs the error runnable directly instead of posting it.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * Takes a track info loader's result to the list screen: the info dialog, or the error toast.
 */
public class TrackInfoCallback {

    final Podcast19624 activity;
    final AudioItem item;

    public TrackInfoCallback(Podcast19624 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onLoaded(TrackInfo trackInfo) {
        Podcast19624.deliverTrackInfo(activity, item, trackInfo);
    }

    void onFailed() {
        Podcast19624.clearTrackInfoTask(activity);
        Podcast19624.clearTrackInfoItem(activity);
        new TrackInfoErrorRunnable(activity, item).run();
    }
}

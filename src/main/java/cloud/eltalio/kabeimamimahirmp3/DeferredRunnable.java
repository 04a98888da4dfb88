/*
 * When posted, runs refreshListAdapter on the list screen's own ListView, after the callback that
 * posted it has returned.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * Rebinds the list screen's adapter once the current callback has returned.
 */
public class DeferredRunnable implements Runnable {

    private final Podcast19624 activity;

    public DeferredRunnable(Podcast19624 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Podcast19624.refreshListAdapter(activity, activity.getListView());
    }
}

/*
 * Hands the bound AudioCacheService to whichever podcast screen created this connection, and takes
 * it back on disconnect. Each constructor fills one screen field and leaves the other null, so
 * both callbacks branch on whether activity is null.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A podcast screen's connection to AudioCacheService. On connect it asks the service for the
 * podcast's cache file, whose LOADED broadcast the screens follow.
 */
public class CacheConnection implements ServiceConnection {

    private final Podcast19624 activity;
    private final Podcast19624_Episode episode;

    public CacheConnection(Podcast19624 activity) {
        this.activity = activity;
        this.episode = null;
    }

    public CacheConnection(Podcast19624_Episode episode) {
        this.activity = null;
        this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        AudioCacheService service = (AudioCacheService) ((LocalBinder) binder).getService();
        // The cache file is requested before either screen is told, so the list refresh or track
        // load below runs against a service that has already been asked for it.
        service.requestCache("Podcast19624_cache.dat");
        if (activity != null) {
            activity.audioCacheService = service;
            activity.cacheManager = service;
            activity.cacheServiceBound = true;
            Podcast19624.refreshListAdapter(activity, activity.getListView());
        } else {
            episode.cacheService = service;
            episode.cacheBound = true;
            episode.loadTrack(episode.currentTrack);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (activity != null) {
            activity.audioCacheService = null;
            activity.cacheServiceBound = false;
            // cacheManager, which is set on connect, is not reset in this method.
            Podcast19624.clearCacheManager(activity);
        } else {
            episode.cacheService = null;
            episode.cacheBound = false;
        }
    }
}

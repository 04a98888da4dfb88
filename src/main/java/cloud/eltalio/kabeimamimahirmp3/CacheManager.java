/*
 * Declares per-URI reads and writes of the cache. Each getter and setter reaches one field of that
 * URI's CacheItem, and setListener registers the callback that is told of status changes.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * The audio cache: a CacheItem per remote URI, with its status, playback progress in milliseconds
 * and the path of its downloaded file.
 */
public interface CacheManager {

    boolean contains(String uri);

    CacheItem getItem(String uri);

    boolean isCached(String uri);

    /** The folder that downloaded files go to. */
    String getCacheFolder();

    /**
     * Progress is in milliseconds, and -1 means no bookmark, as in CacheItem.
     */
    int getProgress(String uri);

    CacheStatus getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    String createTargetPath(String uri);

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheStatus status);

    void setStatus(String uri, CacheStatus status);

    void setCached(String uri, boolean cached);

    void setPath(String uri, String path);
}

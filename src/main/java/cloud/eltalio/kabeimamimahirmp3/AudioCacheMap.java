/*
 * Keeps per-URI cache state: progress, status, cached flag and file path. Any setter creates the
 * entry on first use, while the getters answer from CacheItem.empty() for unknown URIs and store
 * nothing. Only setStatus notifies the listener, and only when the status actually changes. The
 * listener is not written to the Parcel, so a map rebuilt by CREATOR has none until setListener is
 * called.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheManager that holds a CacheItem per URI. It travels as a Parcelable to AudioCacheSaver
 * and back from AudioCacheLoader; its listener stays behind.
 */
public class AudioCacheMap implements CacheManager, Parcelable {

    /** A map that holds nothing, for a service that has none yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The format is a count followed by that many key and CacheItem pairs, in the order
            // writeToParcel wrote them. A count of 0 or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                map.items.put(in.readString(), new CacheItem(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * LinkedHashMap keeps insertion order, so entries are written and read back in the order they
     * were first touched.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    /**
     * Creates and stores a fresh CacheItem when none exists, so contains returns true from the
     * first setter call on.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets CacheItem.empty() without being added, so reading never changes what
        // contains reports.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/cloud.eltalio.kabeimamimahirmp3/cache/audio").getPath();
    }

    @Override
    public int getProgress(String uri) {
        return getItem(uri).progress;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /** The URI's last segment, made safe for a file name, after its hash so that names differ. */
    @Override
    public String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String hash = Integer.toHexString(uri.hashCode());
        return TextUtils.isEmpty(name) ? hash : hash + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createTargetPath(String uri) {
        return new File(getCacheFolder(), getFileName(uri)).getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** Tells the listener when the status changes. */
    @Override
    public void setStatus(String uri, CacheStatus status) {
        CacheItem item = obtain(uri);
        // Setting the same status again is silent, and a null listener just skips the call.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    @Override
    public void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the count first, then key and item pairs, which is the layout CREATOR expects.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            entry.getValue().writeToParcel(out);
        }
    }
}

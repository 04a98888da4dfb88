/*
 * Only the first uri is read. A remote track always succeeds with empty figures; for a local track
 * the file check runs off the main thread, and a missing file gives null, which the base class
 * treats as a failure.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.net.Uri;

import java.io.File;

/**
 * A track that is no live stream has no stream figures: a local file must exist, a remote one is
 * shown with its own title and description.
 */
public class StreamTrackInfoLoader extends TrackInfoLoader<String> {

    public StreamTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return (!callback.item.isLocalFile() || new File(Uri.parse(uris[0]).getPath()).exists()) ? TrackInfo.empty() : null;
    }
}

/*
 * Checks on a background task that a bundled asset can be read, and reports an empty TrackInfo or
 * null to the callback.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * A bundled track has no stream figures: once its asset is found to be readable, it is shown
 * with its own title and description.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // The descriptor is closed by try-with-resources whatever the outcome. A length of
        // UNKNOWN_LENGTH is not 0, so such an asset also counts as readable.
        try (AssetFileDescriptor file = files[0]) {
            return (file.getLength() != 0) ? TrackInfo.empty() : null;
        } catch (IOException e) {
            return null;
        }
    }
}

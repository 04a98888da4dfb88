/*
 * Subclasses supply doInBackground, and onPostExecute picks the callback method on the main
 * thread. After cancel, AsyncTask calls onCancelled instead of onPostExecute, which is why a
 * cancelled loader reaches neither callback method.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.os.AsyncTask;

/**
 * Gets a track's info off the main thread and hands it to its callback; a null result is a
 * failure. A cancelled loader hands on nothing.
 */
public abstract class TrackInfoLoader<Source> extends AsyncTask<Source, Void, TrackInfo> {

    final TrackInfoCallback callback;

    protected TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo != null) {
            callback.onLoaded(trackInfo);
        } else {
            callback.onFailed();
        }
    }
}

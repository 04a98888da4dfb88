/*
 * Runs the deletions on AsyncTask's background thread and reports one combined result to the
 * callback on the main thread.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then hands the outcome to its DeleteCallback on the
 * main thread. It succeeds when none of the files is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts as a failure only if the file still exists afterwards, so a
            // missing path still counts as deleted. One file left makes the whole result false,
            // but the loop still tries the remaining paths.
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}

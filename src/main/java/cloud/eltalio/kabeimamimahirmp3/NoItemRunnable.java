/*
 * A runnable for the Podcast19624 screen that removes that screen's dialog with id 3 and shows the
 * error_could_not_get_selected_item message as a long toast.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.widget.Toast;

/**
 * Closes the progress dialog when there was no track to get the info of.
 */
public class NoItemRunnable implements Runnable {

    private final Podcast19624 activity;

    public NoItemRunnable(Podcast19624 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Touches the screen's dialogs and shows a toast, so this must run on the main thread.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}

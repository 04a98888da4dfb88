/*
 * Wraps one startActivity call as a Runnable, so starting a screen can be posted or scheduled like
 * any other task.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen from another.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Uses the activity and intent given to the constructor, so it runs against that activity
        // even if it has finished by the time this runs.
        activity.startActivity(intent);
    }
}

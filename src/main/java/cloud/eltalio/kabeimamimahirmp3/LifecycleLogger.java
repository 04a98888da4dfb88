/*
 * Writes debug log lines tagged "Lifecycle" that name the calling screen's class and the event, so
 * that lifecycle callbacks and launches can be traced in order. Each hook is a thin static call
 * into one private formatter. launch logs first and then runs the launcher, so its log line always
 * comes before whatever the launcher does.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Logs the screens' lifecycle, and launches screens with a log line.
 */
public final class LifecycleLogger {

    private static final String TAG = "Lifecycle";

    private LifecycleLogger() {
    }

    private static void log(Activity activity, String event) {
        Log.d(TAG, activity.getClass().getSimpleName() + " " + event);
    }

    static void onCreate(Activity activity) {
        log(activity, "onCreate");
    }

    static void onStart(Activity activity) {
        log(activity, "onStart");
    }

    /**
     * Takes no activity, so this line carries only the event and not the screen's name.
     */
    static void onRestart() {
        Log.d(TAG, "onRestart");
    }

    static void onResume(Activity activity) {
        log(activity, "onResume");
    }

    static void onPause(Activity activity) {
        log(activity, "onPause");
    }

    static void onStop(Activity activity) {
        log(activity, "onStop");
    }

    static void onDestroy(Activity activity) {
        log(activity, "onDestroy");
    }

    static void onBackPressed(Activity activity) {
        log(activity, "onBackPressed");
    }

    static void setupContentLayout(Activity activity, LinearLayout contentLayout) {
        // Logs the child count, for example "Podcast19624 content layout 3 views", or "missing"
        // when the layout is null, so a null layout never throws here.
        log(activity, "content layout " + ((contentLayout != null) ? contentLayout.getChildCount() + " views" : "missing"));
    }

    static void launch(Activity activity, ActivityLauncher launcher) {
        log(activity, "launch");
        // Runs on the caller's thread after the line is logged; an exception from the launcher
        // reaches the caller.
        launcher.run();
    }
}

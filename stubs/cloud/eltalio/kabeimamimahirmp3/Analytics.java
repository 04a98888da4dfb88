// Stand-in for the analytics service, which cannot be had here: it only logs what it is given.
package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;
import android.util.Log;

public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getClass().getSimpleName());
    }

    public static void startSession(Context context, String name) {
        Log.d(TAG, "startSession " + name);
    }

    public static void endSession(Context context) {
        Log.d(TAG, "endSession " + context.getClass().getSimpleName());
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, "trackEvent " + category + " / " + action + " / " + label);
    }

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, "logEvent " + category + " / " + action + " / " + label);
    }

    public static void trackScreen(Context context, String screen) {
        Log.d(TAG, "trackScreen " + screen);
    }
}

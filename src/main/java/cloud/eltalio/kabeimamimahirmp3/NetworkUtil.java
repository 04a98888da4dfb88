/*
 * Static checks of connectivity and external storage that need no context argument. The network
 * check looks up the running application itself and answers false at any step that yields null.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the device is online, and whether its external storage is mounted.
 */
public class NetworkUtil {

    /** Asks the connectivity service of the running application. */
    public static boolean isNetworkAvailable() {
        Context context = ActivityThread.currentApplication();
        ConnectivityManager manager = (context != null)
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        // Requires an active network that is connected; one that is only connecting counts as
        // unavailable.
        return (info != null) && info.isConnected();
    }

    public static boolean isStorageAvailable() {
        // Only the fully mounted state counts; storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

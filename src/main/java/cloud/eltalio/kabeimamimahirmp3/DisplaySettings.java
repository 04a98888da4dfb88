/*
 * The answer depends only on whether the application info names a logo resource, where a nonzero
 * id means it does.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;

/**
 * Decides how a screen's action bar looks.
 */
public class DisplaySettings {

    /** A screen shows the app's logo when the app has one. */
    boolean isLogoEnabled(Context context, String screen) {
        return context.getApplicationInfo().logo != 0;
    }
}

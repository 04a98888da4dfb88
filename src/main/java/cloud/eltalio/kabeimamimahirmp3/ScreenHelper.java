/*
 * A static helper whose setup asks the activity's window for a 32-bit RGBA surface.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.Activity;
import android.graphics.PixelFormat;

/**
 * Sets up a screen's window.
 */
public final class ScreenHelper {

    /**
     * Private, so the class holds only static calls.
     */
    private ScreenHelper() {
    }

    /** A full colour window, so that the background image draws without banding. */
    static void setup(Activity activity) {
        activity.getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}

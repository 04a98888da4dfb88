/*
 * Ignores the screen name and returns the application's icon resource for every screen.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;

/**
 * Finds the art of a screen's theme.
 */
public class ThemeResolver {

    /** The app's icon, or 0 when it has none. */
    int getIcon(Context context, String screen) {
        return context.getApplicationInfo().icon;
    }
}

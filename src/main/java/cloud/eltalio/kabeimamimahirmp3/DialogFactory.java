/*
 * Builds the screens' single dialog, titled with the app name and showing the podcast category
 * text, with an OK button.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Dialog 0 of the podcast screens: the app's name, closed with OK.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    static Dialog createDialog(Activity activity) {
        // The OK button has a null listener, so pressing it just closes the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.category_podcast)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /** A touch outside closes it. */
    static void prepareDialog(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
    }
}

/*
 * Static helpers that the podcast screens call to set up the action bar, name the screen and its
 * category, and add and handle the shared menu items. The player type is fixed to the podcast
 * value, so getPlayerType and getCategoryName ignore their extra arguments and every screen shows
 * the same category subtitle. Titles come from an activity's manifest label through getTitleIndex,
 * and getTitle then turns that id into text, with the app name as the fallback.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and menu parts that the podcast screens share.
 */
public final class MenuHelper {

    /** The player type of a podcast, which is all this app plays. */
    static final int PLAYER_TYPE_PODCAST = 2;

    private MenuHelper() {
    }

    static int getPlayerType(Context context) {
        return PLAYER_TYPE_PODCAST;
    }

    static String getCategoryName(Context context, int playerType) {
        return context.getString(R.string.category_podcast);
    }

    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, boolean useLogo) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setDisplayUseLogoEnabled(useLogo);
    }

    /** Names the player's category under the title. */
    static void applyPlayerType(Context context, ActionBar actionBar, int playerType) {
        actionBar.setSubtitle(getCategoryName(context, playerType));
    }

    /** Shows the action bar again when a screen comes back. */
    static void refreshActionBar(ActionBar actionBar, int playerType) {
        // Checks for null, unlike the other setters here, which expect a non-null action bar;
        // playerType is not read.
        if (actionBar != null) {
            actionBar.show();
        }
    }

    static void setHomeIcon(ActionBar actionBar, boolean homeAsUp, int iconId) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        // An id of 0 leaves the current icon in place.
        if (iconId != 0) {
            actionBar.setIcon(iconId);
        }
    }

    static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /** The label resource of the named activity, or -1 when it has none. */
    static int getTitleIndex(Context context, String activityClassName) {
        try {
            int labelId = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, activityClassName), 0).labelRes;
            // A label of 0 means the manifest gives the activity no label; mapping it to -1 makes
            // getTitle fall back to the app name.
            return (labelId != 0) ? labelId : -1;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown class name also gives -1, so this lookup never throws to the caller.
            return -1;
        }
    }

    static String getTitle(Context context, int titleId) {
        // Any id that is not positive, such as -1 from getTitleIndex, yields the app name.
        return (titleId > 0) ? context.getString(titleId) : context.getString(R.string.app_name);
    }

    /** Adds the items that every screen offers: the preferences. */
    static void addCommonItems(MenuInflater inflater, Menu menu) {
        // Skips the add when a preferences item already exists, so calling this on every menu
        // creation never duplicates it; the inflater is not used.
        if (menu.findItem(R.id.preferences) == null) {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.preferences);
        }
    }

    /** The action bar's home item goes back to the screen below. */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing the screen returns to the one beneath it on the back stack. Returning true
            // marks the item as handled; any other item yields false, which leaves it to the
            // caller.
            activity.finish();
            return true;
        }
        return false;
    }
}

/*
 * A single Robolectric test that launches the list screen through the package's launch intent,
 * calls host.settle and lets the main looper run, then prints the title and each laid-out row's
 * two text lines and renders the decor view to a PNG file. It asserts nothing and fails only if
 * setup, a cast or the file write throws.
 */
package cloud.eltalio.kabeimamimahirmp3;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric: the launcher screen opened with the launcher intent, the
 * host playing the system's part. It prints the action bar's title and the list's rows, and
 * saves a screenshot of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<Podcast19624> controller = Robolectric.buildActivity(Podcast19624.class, launch).setup();
        host.settle();
        // Advances the main looper's clock by 100 ms, so posts due by then run.
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        Podcast19624 screen = controller.get();

        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        ListView list = screen.getListView();
        // Prints only the rows the list has laid out as child views, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + "  " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }

        View screenView = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
        screenView.draw(new Canvas(bitmap));
        // The path comes from the screenshot system property, with target/screenshot.png as the
        // default, resolved against the working directory.
        File file = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}

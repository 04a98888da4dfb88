/*
 * Wraps a tick in a task that runs it, then posts itself again while running is true; because the
 * flag is checked after the tick, clearing it ends the chain after the current run.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.os.Handler;

/**
 * Runs a screen's tick at a steady interval while running is set; the screens post its task and
 * set the flag themselves.
 */
public class ProgressTimer {

    final Handler handler = new Handler();
    final int interval = 500;
    boolean running;
    final Runnable task;

    public ProgressTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running) {
                    // Posting this wrapper, not the bare tick, keeps the loop going.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}

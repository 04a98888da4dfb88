/*
 * When run, empties the episode screen's status message, which it reaches through the receiver it
 * was built with.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * Clears the episode screen's "deleted" status line.
 */
public class DelayedClearTask implements Runnable {

    private final Podcast19624_Episode$AudioCacheServiceReceiver receiver;

    public DelayedClearTask(Podcast19624_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.episode.setStatusMessage("");
    }
}

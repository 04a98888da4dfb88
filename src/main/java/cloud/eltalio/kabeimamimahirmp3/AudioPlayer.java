/*
 * Adds to MediaPlayer only whether it was built for a live stream.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.media.MediaPlayer;

/**
 * The audio service's MediaPlayer. It knows whether it plays a live stream, which cannot seek.
 */
class AudioPlayer extends MediaPlayer {

    private final boolean liveStream;

    AudioPlayer(boolean liveStream) {
        this.liveStream = liveStream;
    }

    boolean supports(MediaCommand command) {
        // Only SEEK_TO depends on the flag; every other command is reported as supported.
        return (command != MediaCommand.SEEK_TO) || !liveStream;
    }
}

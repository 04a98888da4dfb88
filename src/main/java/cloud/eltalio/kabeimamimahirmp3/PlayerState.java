/*
 * Stopped is the state a Playlist starts in and the state it falls back to when given null.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * The player's state; its name travels in the STATE extra of STATE_CHANGED.
 */
public enum PlayerState {
    Stopped,
    Preparing,
    Playing,
    Paused
}

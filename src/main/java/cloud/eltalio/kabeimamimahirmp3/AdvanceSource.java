/*
 * Tells Playlist.moveToNext whether a user or a finished track asked it to advance.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * Why the playlist moves on: a user's request, or the end of the current track, which alone
 * follows RepeatMode.ONE_TRACK.
 */
public enum AdvanceSource {
    MANUAL,
    COMPLETION
}

/*
 * A plain two-value enum with no fields; callers compare the playlist's value with SEQUENTIAL or
 * SHUFFLE.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * The order in which Playlist.moveToNext picks tracks.
 */
public enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
}

/*
 * Set through AudioService.setRepeatMode; with ALL_TRACKS, the last track's completion goes on to
 * index 0.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * What follows the last track, or a finished track: OFF stops after the last, ONE_TRACK repeats
 * the track, ALL_TRACKS wraps to the first.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}

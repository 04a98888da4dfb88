/*
 * The constant names are the strings that the play_mode preference stores; PodcastPreferences
 * parses them with valueOf.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * How a remote track is played: streamed, or downloaded into the cache and then played.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}

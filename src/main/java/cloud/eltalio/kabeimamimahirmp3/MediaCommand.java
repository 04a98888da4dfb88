/*
 * Holds one constant, so seeking is the only optional command.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * A command that an AudioPlayer may not support; a live stream cannot seek.
 */
public enum MediaCommand {
    SEEK_TO
}

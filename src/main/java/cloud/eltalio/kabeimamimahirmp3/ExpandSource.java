/*
 * The only source a playlist can name, since the enum has one constant.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * Where a playlist's tracks come from: MANUAL lists them in the app's own assets and resources.
 */
public enum ExpandSource {
    MANUAL
}

/*
 * Renaming a constant changes the string stored for it, so values already saved would no longer
 * match it.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * The last step of Podcast19624_PlaylistManager, kept in preferences under its name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

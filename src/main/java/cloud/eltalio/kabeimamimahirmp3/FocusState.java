/*
 * Names the three states that audio focus can be in; no other data is attached.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * The audio service's hold on audio focus: held, lost for good or for a while, or lost with leave
 * to play on at a lowered volume.
 */
public enum FocusState {
    Focused,
    NoFocusNoDuck,
    NoFocusCanDuck
}

/*
 * Forwards every focus change, gain or loss, to AudioService.handleFocusChange, which keeps the
 * focus state and acts on the player.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus on behalf of an AudioService, gives it back, and hands the
 * service every change of focus.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /** True when the focus is granted. */
    boolean requestFocus(int streamType) {
        // Always asks for full, lasting focus on the given stream.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** True when the focus is given back. */
    boolean abandonFocus() {
        // Abandoning with this same listener releases the focus that requestFocus took.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.handleFocusChange(focusChange);
    }
}

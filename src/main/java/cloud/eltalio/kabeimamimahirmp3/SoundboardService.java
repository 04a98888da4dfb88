/*
 * Handles soundboard playback commands for AudioService by routing each soundboard action in a
 * start intent to the matching handler and ignoring any other action. It also supplies the action
 * strings, notification id and open request code the base class asks for. Play rewinds a track
 * that is still playing, audio focus is requested only when not already held, and a prepared
 * player switches to Playing, updates the notification and starts playback.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * SoundboardService
 *
 * Default service to handle audio events
 */

public class SoundboardService extends AudioService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("cloud.eltalio.kabeimamimahirmp3.soundboard.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("cloud.eltalio.kabeimamimahirmp3.soundboard.action.PAUSE".equals(action)) {
                handlePause(true);
            } else if ("cloud.eltalio.kabeimamimahirmp3.soundboard.action.SKIP".equals(action)) {
                handleSkip();
            } else if ("cloud.eltalio.kabeimamimahirmp3.soundboard.action.STOP".equals(action)) {
                handleStop();
            } else if ("cloud.eltalio.kabeimamimahirmp3.soundboard.action.REWIND".equals(action)) {
                handleRewind();
            } else if ("cloud.eltalio.kabeimamimahirmp3.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("cloud.eltalio.kabeimamimahirmp3.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("cloud.eltalio.kabeimamimahirmp3.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means that if the process is killed, the service is not recreated until
        // a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getOpenRequestCode() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "cloud.eltalio.kabeimamimahirmp3.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "cloud.eltalio.kabeimamimahirmp3.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "cloud.eltalio.kabeimamimahirmp3.soundboard.action.STOP";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder(this);
    }

    @Override
    protected final void onTrackStopped() {
        // TODO - Implement soundboards!!!
    }

    @Override
    protected final void onTrackStarted() {
        // TODO - Implement soundboards!!!
    }

    @Override
    final void handlePlay(Intent intent) {
        // If for any reason the user is still playing, rewind to the beginning
        if (playerState == PlayerState.Playing && mediaPlayer != null) {
            // Seeks only when the player reports SEEK_TO support; otherwise super.handlePlay runs
            // without the rewind.
            if (mediaPlayer.supports(MediaCommand.SEEK_TO))
                mediaPlayer.seekTo(0);
        }

        super.handlePlay(intent);
    }

    @Override
    public final String getSkipAction() {
        return "cloud.eltalio.kabeimamimahirmp3.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "cloud.eltalio.kabeimamimahirmp3.soundboard.action.REWIND";
    }

    @Override
    protected final void onTrackPaused() {
        // TODO - Implement soundboards!!!
    }

    @Override
    protected final void onTrackCompleted() {
        // TODO - Implement soundboards!!!
    }

    @Override
    final void requestAudioFocus() {
        // Skipped when focus is already held or there is no helper; focusState changes only when
        // the request succeeds, so a refused request is tried again on the next call.
        if (focusState != FocusState.Focused && focusHelper != null) {
            if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    protected final void loadUrl(String url) {
        // TODO - Implement soundboards!!!
    }

    @Override
    protected final void loadUrlWithTimeout(String url, long timeoutInMillis) {
        // TODO - Implement soundboards!!!
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlayerState.Playing);
        // The notification text is the current title followed by a space and the playing string in
        // parentheses.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }
}

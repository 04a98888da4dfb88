/*
 * Screens start it with action intents, bind to it through LocalBinder and hand it a playlist. A
 * PLAY goes through handlePlay and playTrack to load, which builds a new AudioPlayer, picks the
 * data source and calls prepareAsync. onPrepared then either starts the track or leaves it Paused.
 * When a track ends, onTrackFinished asks the playlist for the next one or stops, and any error
 * goes through onPlayError to stopPlayer. playerState is mirrored into the playlist and, for
 * remote or cached items, into the cache service's status. setPlaylist must come before a PLAY, or
 * the PLAY can only resume a paused track.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. It plays the tracks of the playlist that a screen hands it, from the
 * app's assets, a local file, the audio cache or the network, moves through the playlist, holds
 * audio focus and a foreground notification while it plays, and tells the screens what happens
 * through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /** The volume while another app may play over us. */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Changed through setPlayerState, which also broadcasts. load and resetState set it to Stopped
     * directly, without telling anyone.
     */
    PlayerState playerState = PlayerState.Stopped;
    /**
     * Null after releasePlayer, and a new one is built for every load.
     */
    AudioPlayer mediaPlayer;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper focusHelper;

    private Playlist playlist;
    /** The repeat mode a screen chose; null until one does. */
    private RepeatMode repeatMode;
    /** The loaded item; it stays after a stop, until another one is loaded. */
    private AudioItem currentItem;
    /** The loaded item's index in the playlist, or -1 for a one-off URL or none. */
    private int trackIndex = -1;
    /**
     * Set only by setDataSource when a remote item is not served from the cache. It stays set
     * after a stop, which is why isStreaming also checks the state.
     */
    private boolean streaming;
    /**
     * Set by handlePlay and handleStop or by setActive. In this class it is read only through
     * isActive.
     */
    private boolean active;
    /**
     * Reset to true in onPrepared after being used once as false.
     */
    private boolean playWhenReady = true;
    /** Whether a transient loss of focus paused the track, so regaining focus resumes it. */
    private boolean pausedForFocus;
    /** Where the next prepared track starts, in milliseconds. */
    private int pendingSeek;
    /**
     * Kept from the last PLAY intent that carried it and sent with every STATE_CHANGED.
     */
    private int playerType = MenuHelper.PLAYER_TYPE_PODCAST;
    /**
     * The text last announced. It starts null, so the first refresh always broadcasts.
     */
    private String nowPlayingText;

    /**
     * Null until the cache binding connects. setDataSource and setCacheStatus then treat every
     * item as uncached.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Both runnables are posted on the main looper, so they run on the same thread as the player
     * callbacks that cancel them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Anything other than a LocalBinder leaves cacheService null.
            if (binder instanceof LocalBinder) {
                cacheService = (AudioCacheService) ((LocalBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Sends the position every second while playing. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing) {
                Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.broadcast.POSITION_CHANGED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.SEEK_POSITION", getCurrentPosition());
                i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILE", (currentItem != null) ? currentItem.getUri() : null);
                sendBroadcast(i);
                // Re-posts itself only while Playing, so the chain ends on any other state.
                // setPlayerState removes it before posting a new one, so no two chains run.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Gives up a URL that is still preparing when its timeout ends. */
    private final Runnable prepareTimeout = new Runnable() {
        @Override
        public void run() {
            // The state check guards against a timeout that fires after the track has moved on,
            // although onPrepared and releasePlayer also remove it.
            if (playerState == PlayerState.Preparing) {
                onPlayError();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The "playback" channel is the one updateNotification uses on Android O and later.
            manager.createNotificationChannel(new NotificationChannel("playback", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }

        // cacheBound records whether the bind call succeeded, so onDestroy unbinds only in that
        // case.
        cacheBound = bindService(new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Releases the player first, then gives up focus and drops any ticker or timeout still
        // queued, then unbinds from the cache.
        resetState();
        giveUpAudioFocus();
        handler.removeCallbacksAndMessages(null);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("cloud.eltalio.kabeimamimahirmp3.audio.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("cloud.eltalio.kabeimamimahirmp3.audio.action.PAUSE".equals(action)) {
                handlePause(true);
            } else if ("cloud.eltalio.kabeimamimahirmp3.audio.action.STOP".equals(action)) {
                handleStop();
            } else if ("cloud.eltalio.kabeimamimahirmp3.audio.action.PREVIOUS".equals(action)) {
                handlePrevious();
            } else if ("cloud.eltalio.kabeimamimahirmp3.audio.action.NEXT".equals(action)) {
                handleNext();
            } else if ("cloud.eltalio.kabeimamimahirmp3.audio.action.SKIP".equals(action)) {
                handleSkip();
            } else if ("cloud.eltalio.kabeimamimahirmp3.audio.action.REWIND".equals(action)) {
                handleRewind();
            }
            // START only binds, so it has nothing to do here.
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated just to redeliver
        // intents.
        return START_NOT_STICKY;
    }

    int getNotificationId() {
        // One fixed ID, so each updateNotification call replaces the same foreground notification
        // instead of adding one.
        return 3;
    }

    int getOpenRequestCode() {
        // A fixed request code, so FLAG_UPDATE_CURRENT in updateNotification refreshes the extras
        // of the one PendingIntent.
        return 4;
    }

    public String getPlayAction() {
        // These action strings are the ones onStartCommand compares against.
        return "cloud.eltalio.kabeimamimahirmp3.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "cloud.eltalio.kabeimamimahirmp3.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "cloud.eltalio.kabeimamimahirmp3.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "cloud.eltalio.kabeimamimahirmp3.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "cloud.eltalio.kabeimamimahirmp3.audio.action.NEXT";
    }

    public String getSkipAction() {
        return "cloud.eltalio.kabeimamimahirmp3.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "cloud.eltalio.kabeimamimahirmp3.audio.action.REWIND";
    }

    /** The playlist takes the repeat mode chosen through setRepeatMode, if any. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A mode chosen before any playlist was set is kept in repeatMode and applied here.
        if ((playlist != null) && (repeatMode != null)) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Copies the player's state into the playlist and, while a track is loaded, points the
     * playlist's current track at it.
     */
    public void updatePlaylist() {
        if (playlist == null) {
            return;
        }

        // The state is copied even when stopped. The current track moves only while something is
        // loaded, so a stopped service leaves the playlist's choice alone.
        playlist.setPlaybackState(playerState);
        if ((currentItem != null) && (playerState != PlayerState.Stopped)) {
            int index = playlist.indexOfItem(currentItem);
            if (index == -1) {
                // Falls back to the URI when no item matches, for example the same file under
                // another title.
                index = playlist.indexOfUri(currentItem.getUri());
            }
            if (index != -1) {
                playlist.setCurrentTrack(index);
            }
            // Becomes -1 when the playlist no longer holds the loaded track.
            trackIndex = index;
        }
        refreshNowPlayingText();
    }

    /** False makes the next prepared track wait Paused; it applies once. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    /** Prepared: the player can tell its position and duration. */
    public boolean isPrepared() {
        // Preparing is excluded because MediaPlayer cannot report position or duration before it
        // is prepared.
        return (mediaPlayer != null) && ((playerState == PlayerState.Playing) || (playerState == PlayerState.Paused));
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** A remote track is loaded and plays from the network. */
    public boolean isStreaming() {
        return (playerState != PlayerState.Stopped) && streaming;
    }

    /** A track is loaded and plays from the device: the cache, a file or the assets. */
    public boolean isPlayingLocally() {
        return (playerState != PlayerState.Stopped) && !streaming;
    }

    public String getNowPlayingText() {
        String title = getCurrentTitle();
        return TextUtils.isEmpty(title) ? getString(R.string.no_track) : title;
    }

    /** The loaded item, or the playlist's current item when none was loaded yet. */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        // Lets screens show the playlist's selection before anything has been played.
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public int getCurrentTrackIndex() {
        return trackIndex;
    }

    /** In milliseconds; 0 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** In milliseconds; 0 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    public PlayerState getState() {
        return playerState;
    }

    public PlayerState getPlaybackState() {
        return getState();
    }

    public ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    /** Seeks only in a prepared track that can seek. */
    public void seekTo(int ms) {
        // A live stream, or a track still preparing, ignores the seek.
        if (isPrepared() && mediaPlayer.supports(MediaCommand.SEEK_TO)) {
            mediaPlayer.seekTo(ms);
        }
    }

    /** Releases the player and sets Stopped without telling anyone. */
    public void resetState() {
        // Runs before playerState changes, so setCacheStatus still sees the old state and ends the
        // item's status only if it was loaded.
        setCacheStatus(PlayerState.Stopped);
        releasePlayer();
        playerState = PlayerState.Stopped;
        if (playlist != null) {
            playlist.setPlaybackState(playerState);
        }
        // true also removes the notification.
        stopForeground(true);
    }

    /**
     * Plays the playlist's track at TRACK_INDEX, starting at SEEK_TO. The track that is already
     * loaded is resumed when paused and left alone otherwise; without a track index a paused
     * track resumes.
     */
    void handlePlay(Intent intent) {
        active = true;
        playerType = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.extra.TRACK_INDEX", -1);
        int seekTo = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.extra.SEEK_TO", 0);

        // Counts Preparing as loaded, so a repeated PLAY for a track that is still preparing does
        // not restart it.
        boolean loaded = (playerState != PlayerState.Stopped) && (mediaPlayer != null);
        // Example: with trackIndex 1 and the same item at index 1, a PLAY for 1 resumes it if
        // Paused and does nothing if Playing. A PLAY for index 2 loads track 2 at SEEK_TO
        // milliseconds.
        if ((playlist == null) || !playlist.isValidIndex(index)
                || (loaded && (index == trackIndex) && AudioItem.isSameItem(playlist.getItem(index), currentItem))) {
            if (playerState == PlayerState.Paused) {
                playPrepared();
            }
            return;
        }

        playTrack(index, seekTo);
    }

    /** stayPaused false lets regained audio focus resume the track. */
    void handlePause(boolean stayPaused) {
        if (playerState == PlayerState.Preparing) {
            // Nothing can be paused yet, so onPrepared will leave the track Paused instead of
            // starting it.
            playWhenReady = false;
        } else if (playerState == PlayerState.Playing) {
            mediaPlayer.pause();
            // A user pause passes true, so a later gain of focus does not restart the track.
            pausedForFocus = !stayPaused;
            setPlayerState(PlayerState.Paused);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            onTrackPaused();
        }
    }

    void handleStop() {
        active = false;
        stopPlayer();
    }

    void handleNext() {
        // At the end of the playlist moveToNext returns false and nothing changes. The playlist
        // then decides the new current index, which playTrack loads from its start.
        if ((playlist != null) && playlist.moveToNext(AdvanceSource.MANUAL)) {
            playTrack(playlist.getCurrentTrackIndex(), 0);
        }
    }

    void handlePrevious() {
        if ((playlist != null) && playlist.moveToPrevious()) {
            playTrack(playlist.getCurrentTrackIndex(), 0);
        }
    }

    void handleSkip() {
        handleNext();
    }

    void handleRewind() {
        seekTo(0);
    }

    /** Plays the URL extra, within the TIMEOUT extra when one is given. */
    void handleUrl(Intent intent) {
        String url = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.URL");
        // A null or empty URL is ignored.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (intent.hasExtra("cloud.eltalio.kabeimamimahirmp3.extra.TIMEOUT")) {
            // A TIMEOUT extra of 0 ms fires on the next pass of the main loop.
            loadUrlWithTimeout(url, intent.getLongExtra("cloud.eltalio.kabeimamimahirmp3.extra.TIMEOUT", 0));
        } else {
            loadUrl(url);
        }
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            handlePause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            handlePlay(intent);
        }
    }

    protected void onTrackStarted() {
    }

    protected void onTrackPaused() {
    }

    protected void onTrackStopped() {
    }

    protected void onTrackCompleted() {
    }

    void requestAudioFocus() {
        // Asks only when not already focused. A refused request leaves focusState as it was.
        if ((focusState != FocusState.Focused) && (focusHelper != null)) {
            if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    private void giveUpAudioFocus() {
        // The state drops to NoFocusNoDuck only when the abandon is granted.
        if ((focusState == FocusState.Focused) && (focusHelper != null) && focusHelper.abandonFocus()) {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    /** Called by the focus helper: a loss pauses or lowers the volume, a gain restores. */
    void handleFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            // A gain restores full volume while playing, and resumes only a pause caused by a
            // transient loss. A track the user paused stays paused.
            if (playerState == PlayerState.Playing) {
                mediaPlayer.setVolume(1.0f, 1.0f);
            } else if ((playerState == PlayerState.Paused) && pausedForFocus) {
                playPrepared();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusState = FocusState.NoFocusCanDuck;
            // While not Playing, only the state is recorded. startPlayback later reads it and
            // starts at the duck volume.
            if (playerState == PlayerState.Playing) {
                mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            focusState = FocusState.NoFocusNoDuck;
            // A transient loss passes false, so the gain that follows resumes the track. A
            // permanent loss passes true, so it does not.
            handlePause(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            focusState = FocusState.NoFocusNoDuck;
            handlePause(true);
        }
    }

    /** Streams the URL as a one-off item, outside the playlist. */
    protected void loadUrl(String url) {
        // With -1, onTrackFinished stops instead of advancing, and the notification opens with
        // TRACK_INDEX -1.
        trackIndex = -1;
        // The URL doubles as the title, so notifications and error messages show it. The duration
        // is 0 and the type AUDIO.
        load(new AudioItem(url, null, null, null, null, url, 0, MediaType.AUDIO), 0);
    }

    /** As loadUrl, but gives up with an error when the URL is not prepared in time. */
    protected void loadUrlWithTimeout(String url, long timeoutInMillis) {
        loadUrl(url);
        // load may already have failed and stopped, for example when setDataSource throws, and
        // then no timeout is posted.
        if (playerState == PlayerState.Preparing) {
            handler.postDelayed(prepareTimeout, timeoutInMillis);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Once prepared, a pending timeout must no longer stop the track.
        handler.removeCallbacks(prepareTimeout);
        if (playWhenReady) {
            playPrepared();
        } else {
            playWhenReady = true;
            // The pending start position is applied now, so a later resume starts from there.
            seekToPending();
            setPlayerState(PlayerState.Paused);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        }
    }

    /**
     * Sets the state, in the playlist too, keeps the cache status of the loaded item in step,
     * runs the position broadcasts while playing and broadcasts STATE_CHANGED.
     */
    void setPlayerState(PlayerState state) {
        // Called before the assignment so that setCacheStatus can compare with the previous state.
        setCacheStatus(state);
        playerState = state;
        if (playlist != null) {
            playlist.setPlaybackState(state);
        }

        // Removing first keeps a single ticker chain even when Playing is set twice.
        handler.removeCallbacks(positionTicker);
        if (state == PlayerState.Playing) {
            handler.post(positionTicker);
        }

        Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.broadcast.STATE_CHANGED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.STATE", state.name());
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", playerType);
        // The item goes as a Parcelable and can be null, for example before the first load.
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(i);
    }

    /** Shows the text in the foreground notification, which opens the playlist's detail screen. */
    void updateNotification(String text) {
        // From Android O on, the builder needs the channel created in onCreate.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, "playback") : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.podcast19624_background_image)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);

        String detailActivity = (playlist != null) ? playlist.getDetailActivity() : null;
        // Without a playlist or a detail screen, the notification opens the app's launch screen.
        // If even that is null, the notification opens nothing.
        Intent open = (detailActivity != null) ? new Intent().setClassName(this, detailActivity)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            // Passes the loaded index, which is -1 for a one-off URL.
            open.putExtra("TRACK_INDEX", getCurrentTrackIndex());
            builder.setContentIntent(PendingIntent.getActivity(this, getOpenRequestCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // Called on every play and pause, which keeps the service in the foreground and refreshes
        // the text.
        startForeground(getNotificationId(), builder.build());
    }

    String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return (item != null) ? item.getTitle() : "";
    }

    /** Starts the prepared player, with focus asked first and the pending start position applied. */
    void startPlayback() {
        // Focus comes first so that the volume below reflects the resulting state. The pending
        // seek is applied before start, so playback begins at the requested position.
        requestAudioFocus();
        seekToPending();
        float volume = (focusState == FocusState.NoFocusCanDuck) ? DUCK_VOLUME : 1.0f;
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();
        pausedForFocus = false;
        onTrackStarted();
    }

    /** Plays the prepared or paused track. */
    private void playPrepared() {
        // The state and notification are set before the player starts, so the broadcast and ticker
        // go out first.
        setPlayerState(PlayerState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    private void seekToPending() {
        // A zero position needs no seek. On a live stream the position is dropped.
        if ((pendingSeek > 0) && mediaPlayer.supports(MediaCommand.SEEK_TO)) {
            mediaPlayer.seekTo(pendingSeek);
        }
        // Cleared in every case, so a start position applies to one preparation only.
        pendingSeek = 0;
    }

    /** Makes the playlist's track at index current and loads it. */
    private void playTrack(int index, int seekTo) {
        // The playlist's current track is set even when the index has not changed. TRACK_CHANGED
        // goes out only when it has.
        playlist.setCurrentTrack(index);
        if (index != trackIndex) {
            trackIndex = index;
            Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.broadcast.TRACK_CHANGED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TRACK_INDEX", index);
            sendBroadcast(i);
        }
        load(playlist.getItem(index), seekTo);
    }

    /** Loads the item into a new player and prepares it; onPrepared follows. */
    private void load(AudioItem item, int seekTo) {
        // The old item's cache status is ended while currentItem and playerState still describe
        // it, then the old player is released.
        setCacheStatus(PlayerState.Stopped);
        releasePlayer();
        // Stopped until the new track prepares; the broadcast follows with Preparing.
        playerState = PlayerState.Stopped;
        currentItem = item;
        pendingSeek = seekTo;
        streaming = false;
        refreshNowPlayingText();

        // The live-stream flag comes from the item's type, so seeking is refused on streams.
        mediaPlayer = new AudioPlayer(item.getType().isLiveStream());
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackFinished();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayError();
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });

        try {
            setDataSource(item);
        } catch (IOException e) {
            // A failure to open the source stops playback at once and reports an ERROR broadcast
            // with the item's title.
            onPlayError();
            return;
        }

        // The Preparing broadcast goes out before prepareAsync. onPrepared arrives later as a
        // callback, never inside this call.
        setPlayerState(PlayerState.Preparing);
        mediaPlayer.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        String uri = item.getUri();
        if (item.isBundled()) {
            String folder = (playlist != null) ? playlist.getAssetFolder() : null;
            // With the asset folder "tracks" and the URI "a.mp3", this opens "tracks/a.mp3".
            // Without a folder, it opens "a.mp3" from the root of the assets.
            AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? uri : folder + "/" + uri);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // Closed in finally, whether or not the player accepted the descriptor.
                fd.close();
            }
        } else if (item.isLocalFile()) {
            mediaPlayer.setDataSource(uri.startsWith("/") ? uri : Uri.parse(uri).getPath());
        } else if (item.isRemote()) {
            // The cached file must still exist on disk. If it was deleted, the track streams from
            // the network instead.
            if ((cacheService != null) && cacheService.isCached(uri) && new File(cacheService.getPath(uri)).exists()) {
                mediaPlayer.setDataSource(cacheService.getPath(uri));
            } else {
                streaming = true;
                mediaPlayer.setDataSource(uri);
            }
        } else {
            // Other schemes, such as content URIs, are resolved through this context.
            mediaPlayer.setDataSource(this, Uri.parse(uri));
        }
    }

    /** The end of a track: the playlist's next track plays, or playback stops. */
    private void onTrackFinished() {
        onTrackCompleted();
        // A one-off URL (trackIndex -1), or a service with no playlist, simply stops at the end of
        // the track.
        if ((playlist != null) && (trackIndex != -1)) {
            // Re-points the playlist at the finished track, so moveToNext counts from it even if
            // the playlist's current track changed meanwhile.
            playlist.setCurrentTrack(trackIndex);
            if (playlist.moveToNext(AdvanceSource.COMPLETION)) {
                playTrack(playlist.getCurrentTrackIndex(), 0);
                return;
            }
        }
        stopPlayer();
    }

    private void onPlayError() {
        Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, getCurrentTitle()));
        sendBroadcast(i);
        stopPlayer();
    }

    private void stopPlayer() {
        // The player is released before the state changes. setPlayerState still sees the old
        // state, so a loaded remote track's status becomes STOPPED.
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        stopForeground(true);
        giveUpAudioFocus();
        onTrackStopped();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        handler.removeCallbacks(prepareTimeout);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The cache status of the loaded item, when it is remote or the cache holds an entry for it, for
     * the state: PLAYING or STREAMING, PAUSED, STOPPED.
     */
    private void setCacheStatus(PlayerState state) {
        // Local, bundled and external items count only when the cache already holds an entry for
        // their URI.
        if ((cacheService == null) || (currentItem == null)
                || (!currentItem.isRemote() && !cacheService.contains(currentItem.getUri()))) {
            return;
        }
        CacheStatus status;
        if (state == PlayerState.Paused) {
            status = CacheStatus.PAUSED;
        } else if (state == PlayerState.Stopped) {
            // Only a track that was loaded has a status to end.
            if (playerState == PlayerState.Stopped) {
                return;
            }
            status = CacheStatus.STOPPED;
        } else {
            // Preparing and Playing give STREAMING when the data comes from the network, and
            // PLAYING when it comes from the cache.
            status = streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING;
        }
        cacheService.setStatus(currentItem.getUri(), status);
    }

    private void refreshNowPlayingText() {
        String text = getNowPlayingText();
        // Broadcasts only on a change of text. The listeners read the new text back through
        // getNowPlayingText.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(i);
        }
    }
}

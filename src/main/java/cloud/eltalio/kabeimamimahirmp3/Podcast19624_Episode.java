/*
 * Screen that shows one episode of the podcast playlist, drives its playback through AudioService
 * and manages its offline copy through AudioCacheService. The shown item is
 * playlist.getItem(currentTrack), and the URI that getCurrentFile returns for it is the key for
 * cache status and position lookups. onStart fetches the playlist, loads the track, binds both
 * services and registers the three companion receivers, which call back into the package-level
 * fields and methods here. onStop saves the cache, unbinds, unregisters and drops cached views, so
 * the services and receivers are live only between those calls. Views are mostly found lazily and
 * kept in fields.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast19624_Episode extends SherlockActivity {
	
	/**
	 * Looked up lazily by the download and cache receivers, which show and hide it as a download
	 * runs.
	 */
	ProgressBar downloadProgress;
	
	private ImageView backgroundImage;
	private View buttonsLayout;		
	/**
	 * Null until the service connection supplies it and set back to null in onStop; uses here
	 * either check it or first pass isPlaylistPlaying, which requires it.
	 */
	AudioService audioService;
	/**
	 * Same lifecycle as audioService; while it is null, canDownload returns false and several
	 * actions fall back to sending intents to AudioCacheService.
	 */
	AudioCacheService cacheService;
	boolean serviceConnected;
	
	/**
	 * Gates the download entries in the context menu and in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = false;
	
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
		
	private static ThemeResolver themeResolver;
	/**
	 * -1 means not yet resolved; onCreate resolves it through MenuHelper, and a negative result
	 * falls back to the app name as title.
	 */
	int titleResId = -1;
	
	private Podcast19624_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast19624_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast19624_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	SeekBar seekBar;
	
	private TextView statusText;
	
	TextView currentTimeText;
	private TextView totalTimeText;
	
	boolean audioBound;
	/**
	 * Set as soon as bindService is called, before any connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a pending connection.
	 */
	private boolean audioBindRequested;
	
	boolean cacheBound;
	private boolean cacheBindRequested;
	
	/**
	 * -1 means no track is shown yet; it is saved under "Track" and read back in onCreate.
	 */
	int currentTrack = -1;
	Playlist playlist;
		
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean shareEnabled = false;

	/**
	 * Replaced from PodcastPreferences on each onStart and used by the context menu's play entry.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Created with the activity on the main thread; the cache receiver posts its delayed task to
	 * it.
	 */
	final Handler handler = new Handler();
		
	private PlayClickListener playListener = new PlayClickListener(this, (byte) 0);
	private PauseClickListener pauseListener = new PauseClickListener(this, (byte) 0);
	
	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);
	
	/**
	 * Its running flag, handler, task and interval are read directly by startProgressTimer and
	 * stopProgressTimer.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(new TimerTick(this));
	
	/**
	 * Posted one second later by updateSeekBar while audio is playing.
	 */
	Runnable positionUpdater = new PositionUpdater(this);

	static {
		themeResolver = new ThemeResolver();
	}
	
	/**
	 * Keeps the view so repeated calls skip findViewById; onStop clears the field so the next
	 * start finds it again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar); 
		}
		
		return seekBar;
	}

	/**
	 * Prefers the cache's own status for the file; for example DOWNLOADED is returned unchanged,
	 * while NONE or an unbound cache yields defStatus.
	 */
	final CacheStatus getStatusOr(String currentFile, CacheStatus defStatus) {
		CacheStatus status = CacheStatus.NONE;
		
		if (cacheService != null) {
			status = cacheService.getStatus(currentFile);
		}
		
		if (status == CacheStatus.NONE) {
			status = defStatus;
		}

		return status;
	}
	
	/**
	 * Fills the screen from the playlist item at track and syncs it with the cache and the audio
	 * service; the audio receiver also calls it when the service moves to another track.
	 */
	void loadTrack(int track) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(track);
		
		if (item == null) {
			return;
		}
		
		// Set only after the item is found, so a bad index leaves the previous track on screen.
		currentTrack = track;

		String trackTitle = item.getTitle();
		String trackDesc = item.getDescription();
		String date = "";
		
		// A date the parser cannot read is shown as the raw string instead of a relative time
		// span.
		if (item.getPublishedDate() != null && item.getPublishedDate().length() > 0) {
			Date d = DateParser.parse(item.getPublishedDate());
			Date now = new Date();
			
			if (d != null) {
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.getPublishedDate();
			}
		}
		
		TextView tv = (TextView) findViewById(R.id.title_text);
		
		if (tv != null) {
			tv.setText(trackTitle);
		}
		
		tv = (TextView) findViewById(R.id.track_text);
		
		if (currentTrack != -1 && playlist != null) {
			// The index is zero-based and shown one-based; track 0 of a 12-item playlist reads
			// with 1 and 12.
			String num = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			
			if (tv != null) {
				tv.setText(num);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		
		tv = (TextView) findViewById(R.id.date_text);
		
		if (date != null && date.length() > 0) {
			if (tv != null) {
				tv.setText(date);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

		tv = (TextView) findViewById(R.id.description_text);
		
		if (tv != null) {
			if (trackDesc != null) {
				tv.setText(trackDesc);
			} else {
				tv.setText(getString(R.string.no_description));
			}
		}
		
		TextView artHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artText = (TextView) findViewById(R.id.artist_text);

		String artist = "";
		
		if (artist.length() > 0) {
			if (artHeading != null) artHeading.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			
			if (artText != null) {
				artText.setText(artist);
				artText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artHeading != null) artHeading.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artText != null) artText.setVisibility(View.GONE);
		}
				
		// Cache status and saved position are applied before the audio state below, which may
		// override both.
		updateStatus(item.getUri());
		updateCacheProgress(item.getUri());
		
		if (item.getDuration() > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));

			if (getSeekBar() != null) {
				// Duration is in seconds while the seek bar works in milliseconds, so 90 becomes
				// 90000.
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		
		updateGotoItem();
		updateMenuItems();
		
		// Repeats the audio receiver's state handling, so a newly loaded track shows the player
		// state without waiting for a broadcast.
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
			
			updatePlayButtons(playing);
			
			PlayerState state = audioService.getState();
			
			if (state == PlayerState.Playing) {
				updateSeekBar();
				stopProgressTimer();
				
				setStatusText(getStatusOr(getCurrentFile(), CacheStatus.PLAYING));
			} else if (state == PlayerState.Paused && isCurrentTrackPlaying()) {
				// Only the paused track itself shows PAUSED and blinks its time.
				startProgressTimer();
				
				setStatusText(CacheStatus.PAUSED);
			} else if (state == PlayerState.Stopped) {
				resetSeekBar();
				stopProgressTimer();
				
				setStatusText(getStatusOr(getCurrentFile(), CacheStatus.STOPPED));
			} else if (state == PlayerState.Preparing) {
				stopProgressTimer();
				
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
					
					if (item != null) {
						if (item.isRemote()) {
							if (cacheService == null || !cacheService.isCached(item.getUri())) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
		
		// The event category includes the podcast title resolved from titleResId.
		Analytics.trackEvent("Podcast (" + MenuHelper.getTitle(this, titleResId) + ")", "Show Track", trackTitle);
	}

	/**
	 * startService keeps the service running beyond the binding. Binding is requested only once;
	 * when already bound, the seek bar is refreshed here, because no new connection will arrive.
	 */
	void startAndBindAudio(Intent intent) {
		startService(intent);
		
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Skips ids already present, so the context menu never shows the same entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId) {
		android.view.MenuItem item = menu.findItem(id);
		
		if (item == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resId);
		}
	}

	/**
	 * STOPPED and READY clear the line rather than showing a label.
	 */
	void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Local and bundled items play at once; a remote item plays at once if cached or if mode is
	 * STREAM, and otherwise it is downloaded with autoplay, so playback starts when the cache
	 * receiver gets DOWNLOADED or ALREADY_IN_CACHE. External items match neither branch.
	 */
	void playWithMode(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(currentTrack)) return;
		
		if (audioService != null) {
			// The service is handed this playlist and reset before the PLAY intent, so TRACK_INDEX
			// refers to this list.
			audioService.setPlaylist(playlist);
			audioService.resetState();
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(currentTrack);
		
		if (item == null) return;
		
		if (item.isLocalFile() || item.isBundled()) {
			Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);

			// The seek bar holds milliseconds, so playback resumes where the bar stands, and the
			// same value is stored in the cache.
			int seekTo = getSeekPosition();
			
			i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TRACK_INDEX", currentTrack);
			i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", MenuHelper.PLAYER_TYPE_PODCAST);
			i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.SEEK_TO", seekTo);
			
			if (cacheService != null) {
				cacheService.setProgress(item.getUri(), seekTo);
			}
			
			setStatusText(CacheStatus.PLAYING);
			
			startAndBindAudio(i);
		} else if (!item.isExternal() && item.isRemote()) {
			if (cacheService != null) {
				if (cacheService.isCached(item.getUri())) {
					Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);

					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TRACK_INDEX", currentTrack);
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", MenuHelper.PLAYER_TYPE_PODCAST);
					int seekTo = getSeekPosition();
					
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.SEEK_TO", seekTo);
					
					cacheService.setProgress(item.getUri(), seekTo);
					
					// Keeps STREAMING when the service is already streaming this file; otherwise
					// PLAYING.
					if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
						setStatusText(CacheStatus.STREAMING);				
					} else {
						setStatusText(CacheStatus.PLAYING);
					}
					
					startAndBindAudio(i);
				} else {
					if (mode == PlayMode.STREAM) {				
						Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);

						i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TRACK_INDEX", currentTrack);
						i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", MenuHelper.PLAYER_TYPE_PODCAST);
						int seekTo = getSeekPosition();
						
						i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.SEEK_TO", seekTo);
						
						cacheService.setProgress(item.getUri(), seekTo);

						// The reverse choice: PLAYING only when the service already plays this
						// file locally, otherwise STREAMING.
						if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocally()) {									
							setStatusText(CacheStatus.PLAYING);
						} else {
							setStatusText(CacheStatus.STREAMING);
						}
						
						startAndBindAudio(i);
					} else {
						// Skips files already queued, downloading, downloaded or playing.
						if (canDownload(item.getUri())) {
							String filename = item.getUri();
							
							if (filename != null && filename.length() > 0) {
								if (NetworkUtil.isStorageAvailable()) {
									int seekTo = getSeekPosition();
									
									cacheService.setProgress(item.getUri(), seekTo);

									// Autoplay makes the cache receiver start playback when the
									// download finishes.
									boolean startAutoPlay = true;
								
									// A false return means the download could not start, which is
									// reported with a toast.
									if (!cacheService.download(filename, false, startAutoPlay)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The whole button area gets the listener that matches the state, so tapping anywhere in it
	 * toggles between play and pause.
	 */
	void updatePlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(playing ? pauseListener : playListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * False while the cache is unbound; otherwise false only for QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING.
	 */
	private boolean canDownload(String filename) {
		boolean canDownload = false;
		
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(filename);

			if (status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING ||
				status == CacheStatus.DOWNLOADED ||
				status == CacheStatus.PLAYING) {
				canDownload = false;
			} else {
				canDownload = true;
			}
		}
		
		return canDownload;
	}
	
	/**
	 * True when the service holds a playlist that matches this one, whatever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing = false;

		if (audioService != null && playlist != null) {
			playing = playlist.matches(audioService.getPlaylist());
		}
		
		return playing;
	}
		
	private boolean isQueuedOrDownloading(String filename) {
		boolean isQueuedOrDownloading = false;
		
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(filename);
			
			if (status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING) {
				isQueuedOrDownloading = true;
			}
		}

		return isQueuedOrDownloading;
	}

	/**
	 * True when the service holds this playlist positioned at the shown track, whether or not
	 * audio is playing right now.
	 */
	boolean isCurrentTrackPlaying() {
		boolean playing = false;
		
		playing = isPlaylistPlaying();

		if (playing) {
			playing = audioService.getCurrentTrackIndex() == currentTrack;
		}
		
		return playing;
	}

	final boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	/**
	 * Nothing happens unless the shown track is the one loaded in the service; the cache records
	 * PAUSED before the PAUSE intent goes out.
	 */
	final void pausePlayback() {
		boolean pause = isCurrentTrackPlaying();

		if (pause && audioService != null && playlist != null) {
			String from = getCurrentFile();
									
			if (cacheService != null) {
				cacheService.setStatus(from, CacheStatus.PAUSED);
			}
			
			Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			startService(i);
		}
	}
	
	final void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Returns 0 when the seek bar view is missing, which starts playback from the beginning.
	 */
	private int getSeekPosition() {
		int progress = 0;
		
		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		
		return progress;
	}
	
	/**
	 * Does nothing while the cache is unbound, leaving the previous text.
	 */
	final void updateStatus(String currentFile) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(currentFile);
			
			setStatusText(status);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no track at currentTrack; isCurrentFile
	 * rejects empty names.
	 */
	final String getCurrentFile() {
		String currentFile = "";
		
		if (playlist != null && playlist.getItem(currentTrack) != null) {
			currentFile = playlist.getItem(currentTrack).getUri(); 
		}
		
		return currentFile;
	}
	
	/**
	 * Only a positive saved position is applied, so a track with none keeps whatever the bar
	 * shows.
	 */
	final void updateCacheProgress(String currentFile) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(currentFile);
			
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * Shown only when the service plays this playlist on a track other than the one shown; the
	 * menu is redrawn only when visibility changes.
	 */
	final void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();

			boolean show = audioService != null && currentTrack != -1 && isPlaylistPlaying() &&
						   (playlist != null && playlist.getCurrentTrackIndex() != currentTrack);
				
			if (visible != show) {
				gotoCurrentItem.setVisible(show);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}
	
	/**
	 * Brings the download, cancel and delete items in line with the cache state of the shown file
	 * and redraws the menu only when a visibility actually changed; with no cache or no playlist,
	 * all three are hidden.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;

		if (cacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			
			// A download applies only to a remote item that is not yet cached.
			boolean canDownload = item != null && item.isRemote() && !cacheService.isCached(filename);
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean show = canDownload && this.canDownload(filename);
				
				if (visible != show) {
					downloadItem.setVisible(show);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean show = canDownload && cacheService != null && cacheService.getStatus(filename) == CacheStatus.DOWNLOADING;
				
				if (visible != show) {
					cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean show = canDownload && cacheService.isCached(getCurrentFile());
				
				if (visible != show) {
					deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}
		
		if (invalidate) {
			invalidateOptionsMenu();
		}
	}
		
	final void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}
	
	/**
	 * Moves the bar to 0 and shows 0:00 as the elapsed time.
	 */
	final void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Unlike getSeekBar, this always looks the view up again. When the service is prepared on the
	 * shown track, the bar takes the service's duration and position; otherwise it takes the
	 * cache's saved position.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {
			boolean play = false;
			
			// The same test as isCurrentTrackPlaying, done inline.
			if (playlist != null && playlist.matches(audioService.getPlaylist())) {
				play = audioService.getCurrentTrackIndex() == currentTrack;
			}

			if (audioService.isPrepared() && play) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getCurrentPosition();
				
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int dur = audioService.getDuration();
				
				if (dur > 0) {
					setTotalTime(TimeFormatter.formatMillis(dur));
				} else {
					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					// Starts the once-per-second position refresh while audio plays.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}

				if (cacheService != null && item != null) {
					int progress = cacheService.getProgress(item.getUri());
					
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache or no item, the bar goes to 0 but the time text is left as it
					// is.
					seekBar.setProgress(0);
				}
			}
			
			// A new listener replaces the old one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
			
			// Pause shows only when the service is playing the shown track.
			updatePlayButtons(audioService.isPlaying() && play);
		}
	}
	
	/**
	 * The running flag keeps the same task from being posted twice.
	 */
	final void startProgressTimer() {
		if (progressTimer != null) {
			ProgressTimer timer = progressTimer;
			
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.interval);
				timer.running = true;
			}
		}
	}
	
	final void stopProgressTimer() {
		// Does nothing until currentTimeText has been found, for example by setCurrentTime; it
		// leaves the time text visible.
		if (progressTimer != null && currentTimeText != null) {
			ProgressTimer timer = progressTimer;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		LifecycleLogger.onBackPressed(this);
		
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean selected = true;
		
		AudioItem audioItem = null;

		// item ids are the ones added in onCreateContextMenu
		switch (item.getItemId()) {
			case 14:
				// Entry 14 always streams, while entry 15 follows the playMode preference.
				playWithMode(PlayMode.STREAM);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast19624");
				break;

			case 15:
				playWithMode(playMode);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast19624");
				break;
				
			case 16:
				// Pauses only when the shown track is the one loaded in the service.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				break;

			// With the cache bound, it downloads with autoplay; without it, the same request goes
			// to the service as a DOWNLOAD intent with the AUTOPLAY extra.
			case 11:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, true);
				} else {
					Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", getCurrentFile());
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", true);
						
					startService(i);
				}
				
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast19624");
				break;

			// As above, but without autoplay.
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, false);
				} else {
					Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", getCurrentFile());
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", false);
					startService(i);
				}
				break;

			case 19:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFile());
				} else {
					Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", getCurrentFile());
					startService(i);
				}
				break;

			// Cancelling needs the bound cache; there is no intent fallback.
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				break;

			// Stop goes to the service only while the service holds this playlist.
			case 17:
				if (isPlaylistPlaying()) {
					Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(i);
				}
				break;

			case 18:
				// Rewinds whatever the service plays from this playlist and clears the cache
				// position of the playlist's current item, which may differ from the shown track;
				// the bar is reset only when the two are the same.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null) {
						audioItem = playlist.getCurrentItem();
						
						if (audioItem != null) {
							cacheService.setProgress(audioItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
							
			default:
				selected = super.onContextItemSelected(item);
				break;
		}
		
		return selected;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_episode_podcast19624);
		Analytics.init(this);
		
		// A local variable that shadows the field; the field stays null until setStatusText or
		// setStatusMessage finds the view.
		TextView statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null) {
			try {
				// A seven-character value such as "#f0f0f0" takes the default branch unchanged,
				// while a short one like "#abc" becomes "#aabbcc".
				String colorString = "#f0f0f0";
				String color;
				
				if (colorString.charAt(0) == '#') {
					switch (colorString.length()) {
						case 4:
						case 5:
							// expand the short #rgb / #argb form to one with two digits per channel
							color = "#";
							
							for (int n = 1; n < colorString.length(); n++) {
								char digit = colorString.charAt(n);
								color = color + digit + digit;
							}
							break;
							
						default:
							color = colorString;
							break;
					}
				} else {
					color = colorString;
				}
				
				// parseColor throws IllegalArgumentException on a bad color, which is caught so
				// the text keeps its default color.
				statusText.setTextColor(Color.parseColor(color));
			} catch (IllegalArgumentException iae) {
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Each button also opens the context menu on a long press.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		if (titleResId == -1) {
			titleResId = MenuHelper.getTitleIndex(this, "cloud.eltalio.kabeimamimahirmp3.Podcast19624");
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			MenuHelper.setHomeIcon(actionBar, true, themeResolver.getIcon(this, "list"));
			
			if (titleResId >= 0) {
				MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, titleResId));
			} else {
				MenuHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast19624_background_image);
		}
		
		View frosting = findViewById(R.id.background_frosting);
		
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}
		
		// playlist is still null in a fresh instance, so the restored track is loaded by onStart.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}
		
		if (playlist != null && currentTrack == -1) {			
			Intent intent = getIntent();
			
			int track = -1;
			
			if (intent != null) {
				track = intent.getIntExtra("TRACK_INDEX", -1);
			
				playlist = Podcast19624_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					loadTrack(track);
				}
			}
		}
		
		LifecycleLogger.onCreate(this);
		
		// The volume keys then change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds the context menu from the cache and player state of the shown track. Remote items not
	 * yet cached get download, cancel, stream, pause and stop entries as their states allow; other
	 * items get play, pause and stop. Rewind and delete can be added in either case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
						
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				
				// Same test as in updateMenuItems: remote and not yet cached.
				boolean canDownload = item != null && item.isRemote() && !cacheService.isCached(getCurrentFile());
				
				if (canDownload) {
					if (downloadEnabled) {
						if (canDownload(getCurrentFile())) {
							addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, 12, R.string.audio_context_menu_download);
						}
					}
					
					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					boolean showStream = false;
					
					String currentFile = getCurrentFile();
					
					if (cacheService != null) {
						CacheStatus status = cacheService.getStatus(currentFile);
						
						// In these states the file is already streaming, downloading or playing,
						// so no stream entry is added.
						if (status == CacheStatus.STREAMING ||
							status == CacheStatus.DOWNLOADING ||
							status == CacheStatus.DOWNLOADED ||
							status == CacheStatus.PLAYING ||
							status == CacheStatus.PAUSED) {
							showStream = false;
						} else {
							showStream = true;
						}
					}
					
					if (showStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
											
					// Pause needs the shown track to be playing now, while stop also accepts a
					// paused track.
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				
				// Rewind appears only once the bar has moved from 0; it reads the field, so the
				// bar must have been found earlier.
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
					}
				}
				
				// cacheService is known to be non-null inside this block.
				if (cacheService.isCached(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int type) {
		Dialog dialog;
		
		switch(type) {
			case 0:
				// Dialog 0 comes from DialogFactory and is refreshed in onPrepareDialog.
				dialog = DialogFactory.createDialog(this);
				break;
	
			default:
				dialog = super.onCreateDialog(type);
				break;
		}
	
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so updateMenuItems, updateGotoItem and onPrepareOptionsMenu can change the items'
		// visibility later.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			
			if (share != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) share.getActionProvider();
				
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
	
					// Built as title (artist, album, date) followed by the URI, with missing parts
					// left out; for example title Talk with artist Ann and album Live gives "Talk
					// (Ann, Live) " followed by the URI.
					String shareTitle = "";
					
					String title = this.getTitle().toString();

					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						
						if (item != null) {
							shareTitle = item.getTitle();
							
							String artist = item.getArtist();
							String album = item.getAlbum();
							String dateString = item.getPublishedDate();
							
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = dateString != null && dateString.length() > 0;
							
							if (hasArtist || hasAlbum || hasDate) {
								shareTitle += " (";
								
								if (hasArtist) {
									shareTitle += artist;
									
									if (hasAlbum) {
										shareTitle += ", " + album;
									}
									
									if (hasDate) {
										Date date = DateParser.parse(dateString);
										
										if (date != null) {
											shareTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasAlbum) {
									shareTitle += album;
									
									if (hasDate) {
										Date date = DateParser.parse(dateString);
										
										if (date != null) {
											shareTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasDate) {
									Date date = DateParser.parse(dateString);
									
									if (date != null) {
										shareTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								
								shareTitle += ")";
							}
							
							shareTitle += " ";
							shareTitle += item.getUri();
						}
					} else {
						// With no playlist, the activity title is shared.
						shareTitle = title;
					}
					
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
	
					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// With sharing off, the share entry is removed.
			menu.removeItem(R.id.share);
		}
		
		MenuHelper.addCommonItems(inflater, menu);
		
		return super.onCreateOptionsMenu(menu);
		
	}
	
	@Override
	protected void onDestroy() {
		LifecycleLogger.onDestroy(this);
		
		super.onDestroy();
		
		// Drops the drawables so the view stops holding the background image after the activity
		// ends.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Keeps the previous playlist when the manager has none, and loads a track only if the intent
	 * names one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			Playlist p = Podcast19624_PlaylistManager.getCurrentPlaylist();
			
			if (p != null) {
				playlist = p;
			}
			
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (track != -1) {
				loadTrack(track);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;
		
		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			// Downloads without autoplay, with the same intent fallback as the context menu.
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, false);
				} else {
					Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", getCurrentFile());
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", false);
					startService(i);
				}
				break;
							
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFile());
				} else {
					Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", getCurrentFile());
					startService(i);
				}
				break;

			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				break;

			case R.id.stop:
				if (isPlaylistPlaying()) {
					Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(i);
				}
				break;

			// Same rewind as the context menu's entry 18.
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						
						if (audioItem != null) {
							cacheService.setProgress(audioItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			
			case R.id.goto_current_track:
				if (playlist != null) {
					int track = playlist.getCurrentTrackIndex();
					
					// -1 means the playlist has no current track, which is reported with a toast.
					if (track != -1) {
						loadTrack(track);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
							
			default:
				// Shared items are handled by MenuHelper first; only unhandled ones reach the
				// superclass.
				if (!MenuHelper.handleOptionsItem(this, item)) {
					selected = super.onOptionsItemSelected(item);
				}
				break;
		}
		
		return selected;
	}
		
	@Override
	protected void onPause() {
		LifecycleLogger.onPause(this);
		
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int type, Dialog dialog) {
		super.onPrepareDialog(type, dialog);
		
		switch(type) {
			case 0:
				DialogFactory.prepareDialog(dialog); 
				break;
	
			default:
				break;
		}
	}
	
	/**
	 * Recomputes visibility each time the menu is about to show; the download entries also need
	 * downloadEnabled, a bound cache and a playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playing = playlist.matches(audioService.getPlaylist());
			
				int currentTrackIndex = playlist.getCurrentTrackIndex();
				
				gotoCurrentItem.setVisible(playing && currentTrackIndex != -1 && currentTrackIndex != currentTrack);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		if (downloadEnabled && cacheService != null && playlist != null) {
			String filename = getCurrentFile();

			AudioItem item = playlist.getItem(currentTrack);
			
			boolean canDownload = item != null && item.isRemote() && !cacheService.isCached(filename);
			
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && this.canDownload(filename));
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(filename));
			}
			
			if (deleteItem != null) {
				deleteItem.setVisible(canDownload && cacheService.isCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		LifecycleLogger.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreate; -1 is saved when no track was shown.
		savedInstanceState.putInt("Track", currentTrack);
	}
	
	/**
	 * Loads the playlist and track first, then binds both services and registers the receivers;
	 * each step is guarded, so a repeated start does not repeat work that is still in place.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleLogger.onStart(this);
				
		if (playlist == null) {
			playlist = Podcast19624_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (currentTrack != -1) {
				// A track kept from before wins over the intent's TRACK_INDEX.
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				int track = -1;
				
				if (intent != null) {
					track = intent.getIntExtra("TRACK_INDEX", -1);
				
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getPlayMode(this);
		
		// The START intent is only used to bind here; playback still needs a PLAY intent.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			
			Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", MenuHelper.PLAYER_TYPE_PODCAST);
			bindService(i, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
						
			Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			bindService(i, cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Created and registered once per start; onStop unregisters it and clears the field, so a
		// later start registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.eltalio.kabeimamimahirmp3.broadcast.STATE_CHANGED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.broadcast.POSITION_CHANGED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.broadcast.TRACK_CHANGED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new Podcast19624_Episode$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
	
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			fileDownloaderReceiver = new Podcast19624_Episode$FileDownloaderReceiver(this);
	
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
	
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DELETED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.LOADED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			cacheReceiver = new Podcast19624_Episode$AudioCacheServiceReceiver(this);
	
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Does nothing while audioService is still null.
		updateSeekBar();
		
		Analytics.trackScreen(this, "Podcast Episode");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves under the file name that the cache receiver's LOADED branch matches.
		if (cacheService != null) {
			cacheService.startSaving("Podcast19624_cache.dat");
		} else {
			Intent intent = new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME", "Podcast19624_cache.dat");
			startService(intent);
		}
		
		// Unbinds even when the bind was only requested, and clears the flags so the next onStart
		// binds again.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cleared so the next start finds fresh views, because setStatusText and getSeekBar reuse
		// non-null fields.
		statusText = null;
		
		seekBar = null;
		
		LifecycleLogger.onStop(this);
		
		Analytics.endSession(this);
	}
}

/*
 * Mirrors audio-service broadcasts onto the episode screen. STATE_CHANGED sets the play and pause
 * buttons, seek bar, progress timer and status line when the broadcast concerns the track on
 * screen, and resets them otherwise. POSITION_CHANGED moves the seek bar and records the position
 * in the cache, and TRACK_CHANGED loads the newly current track. Player states arrive as strings
 * and are turned back into PlayerState values here.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast19624_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast19624_Episode episode;

	public Podcast19624_Episode$AudioServiceReceiver(Podcast19624_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("cloud.eltalio.kabeimamimahirmp3.broadcast.STATE_CHANGED".equals(action)) {
			String stateStr = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.STATE");
			int playerType = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("cloud.eltalio.kabeimamimahirmp3.extra.CURRENT_ITEM");
			
			// A state change is applied only for the podcast player type, when the playlist's
			// current index is the shown track and the item is the same. Any other state change
			// resets the screen to idle.
			if (playerType == MenuHelper.PLAYER_TYPE_PODCAST && episode.playlist != null && currentItem != null &&
				episode.playlist.getCurrentTrackIndex() == episode.currentTrack && currentItem.isSameItem(episode.playlist.getCurrentItem())) {

				// The STATE extra must be the exact name of a PlayerState constant for valueOf to
				// succeed.
				PlayerState state = PlayerState.valueOf(stateStr);
				
				boolean play = false;
				
				if (state == PlayerState.Playing) {
					play = true;
				}
				
				// Only Playing shows the pause button; Paused, Stopped and Preparing all show
				// play.
				episode.updatePlayButtons(play);
				
				if (state == PlayerState.Playing) {
					episode.updateSeekBar();
					episode.stopProgressTimer();
					
					// A cache status such as DOWNLOADED or STREAMING takes precedence; PLAYING is
					// used only when the cache reports NONE or is not bound.
					episode.setStatusText(episode.getStatusOr(episode.getCurrentFile(), CacheStatus.PLAYING));
				} else if (state == PlayerState.Paused) {
					// Starts the progress timer; each of the other three handled states stops it
					// again.
					episode.startProgressTimer();
					
					episode.setStatusText(CacheStatus.PAUSED);
				} else if (state == PlayerState.Stopped) {
					episode.resetSeekBar();
					episode.stopProgressTimer();
					
					episode.setStatusText(episode.getStatusOr(episode.getCurrentFile(), CacheStatus.STOPPED));
				} else if (state == PlayerState.Preparing) {
					episode.stopProgressTimer();
					
					if (episode.playlist != null) {
						AudioItem item = episode.playlist.getItem(episode.currentTrack);
						
						if (item != null) {
							if (item.isRemote()) {
								// Buffering is announced only for remote items not already in the
								// cache; otherwise the status line is left as it was.
								if (episode.cacheService == null || !episode.cacheService.isCached(item.getUri())) {
									episode.setStatusMessage(episode.getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				if (state == PlayerState.Playing) {
					// A playing state can change whether the go-to-current-track menu item should
					// show.
					episode.updateGotoItem();
				}
			} else {
				episode.resetSeekBar();
				episode.updatePlayButtons(false);
				episode.stopProgressTimer();
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILE");

			// isCurrentFile rejects a null or empty name, so a broadcast without FILE is ignored.
			if (episode.isCurrentFile(file)) {
				int currentPosition = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.extra.SEEK_POSITION", 0);
				
				if (episode.getSeekBar() != null) {
					// getSeekBar has just stored the view in the field, so the field is used
					// directly.
					episode.seekBar.setProgress(currentPosition);
					episode.setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				}
				
				if (episode.cacheService != null) {
					// Storing the position lets updateCacheProgress and updateSeekBar restore the
					// bar from the cache when the track is shown again.
					episode.cacheService.setProgress(file, currentPosition);
				}
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// nothing to update for this broadcast
		} else if ("cloud.eltalio.kabeimamimahirmp3.broadcast.TRACK_CHANGED".equals(action)) {
			// -1 when the extra is missing; loadTrack returns without changes when the playlist
			// gives no item for the index.
			int track = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.extra.TRACK_INDEX", -1);
			
			// Skipping the same index avoids redrawing the whole screen for a track already shown.
			if (track != episode.currentTrack) {
				episode.loadTrack(track);
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.broadcast.ERROR".equals(action)) {				
			// The ERROR label is applied only while the audio service is bound.
			if (episode.audioService != null) {
				episode.setStatusText(CacheStatus.ERROR);
			}
		}
	}
}

/*
 * Turns cache-service broadcasts into updates of the episode screen it was built with, reading and
 * writing that activity's package-level fields directly. Most branches act only when the
 * broadcast's URI extra equals episode.getCurrentFile(), so events for other tracks are dropped.
 * LOADED instead matches the cache file name that onStop saves under, and ERROR and STATUS_CHANGE
 * read the FILE extra rather than FROM_URI. A matching branch sets the status line and calls
 * updateMenuItems so the download, cancel and delete entries follow the new cache state. A
 * finished download may also start playback through startAndBindAudio.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast19624_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity this receiver updates; onStart registers it and onStop unregisters it, so
	 * callbacks arrive only while the activity is started.
	 */
	final Podcast19624_Episode episode;
	
	public Podcast19624_Episode$AudioCacheServiceReceiver(Podcast19624_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
			
			// The null check comes first; a load of any other cache file leaves the menu
			// untouched.
			if (filename != null && filename.equals("Podcast19624_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
			
			// A missing or empty URI never matches, which matters because getCurrentFile itself
			// returns an empty string when no track is shown.
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				episode.updateMenuItems();
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				   "cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
					
			String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
			
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				// The progress bar view is looked up once and kept on the activity, where the file
				// downloader receiver reuses it.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				
				if (episode.downloadProgress != null) {
					// The download is complete here, so the bar that the downloader's progress
					// broadcasts made visible is hidden.
					episode.downloadProgress.setVisibility(View.GONE);
				}
				
				episode.updateMenuItems();
				
				// With AUTOPLAY set, playback starts as soon as the download completes. The cache
				// records PLAYING with the player position when the bound player is prepared on
				// this track, or with status only when it is not.
				if (intent.getBooleanExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", false)) {
					// The intent is built first but sent last, after the track index and player
					// type extras are attached below.
					Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					
					// Shown right away; the audio receiver replaces it once the player reports its
					// real state.
					episode.setStatusText(CacheStatus.PLAYING);
					
					if (from != null && episode.cacheService != null && episode.playlist != null) {
						int pos = episode.audioService != null && episode.audioService.isPrepared() && episode.isCurrentTrackPlaying() ? episode.audioService.getCurrentPosition() : -1;
						
						if (pos != -1) {
							episode.cacheService.setProgressStatus(from, pos, CacheStatus.PLAYING);
						} else {
							episode.cacheService.setStatus(from, CacheStatus.PLAYING);
						}
					}

					// Carries the shown track index, so the service plays this episode even if the
					// playlist's current index points elsewhere.
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TRACK_INDEX", episode.currentTrack);
					i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", MenuHelper.PLAYER_TYPE_PODCAST);
					
					episode.startAndBindAudio(i);
				} else {
					episode.setStatusText(CacheStatus.DOWNLOADED);
					
					// Same position rule as the autoplay branch, but the cache records DOWNLOADED.
					if (from != null && episode.cacheService != null && episode.playlist != null) {
						int pos = episode.audioService != null && episode.audioService.isPrepared() && episode.isCurrentTrackPlaying() ? episode.audioService.getCurrentPosition() : -1;
						
						if (pos != -1) {
							episode.cacheService.setProgressStatus(from, pos, CacheStatus.DOWNLOADED);
						} else {
							episode.cacheService.setStatus(from, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DELETED".equals(action)) {
			String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
			
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				episode.setStatusMessage(context.getString(R.string.status_deleted));
				
				if (episode.handler != null) {
					// Posted to the activity's main-thread handler to run after 4.5 seconds, so
					// the deleted message stays visible until then.
					episode.handler.postDelayed(new DelayedClearTask(this), 4500);
				}
				
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
			
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				episode.setStatusText(CacheStatus.CANCELLED);
				episode.updateMenuItems();
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILE");
			
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				String msg = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.ERROR_MESSAGE");
				
				// A non-empty error text is inserted into the error_message string; otherwise the
				// generic ERROR label is shown.
				if (msg != null && msg.length() > 0) {
					episode.setStatusMessage(context.getString(R.string.error_message, msg));
				} else {
					episode.setStatusText(CacheStatus.ERROR);
				}
				
				episode.updateMenuItems();
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String file = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILE");
			
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile())) {
				String statusStr = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.STATUS");
				
				if (statusStr != null) {
					// valueOf needs the extra to be exactly the name of a CacheStatus constant;
					// any other string throws IllegalArgumentException.
					CacheStatus status = CacheStatus.valueOf(statusStr);
					episode.setStatusText(status);
					episode.updateMenuItems();
				}
			}
		}
	}
}

/*
 * Applies the playlist manager service's results to the activity it was given. A loaded or
 * expanded playlist becomes the activity's playlist, with the default repeat mode and the
 * activity's shuffle mode. It is then synchronised with the audio service and rebound to the list.
 * A failed load asks the activity to expand the playlist instead, and an expansion error clears
 * the refresh spinner. The receiver reads and writes the activity's playlist and audioService
 * fields directly, and the activity registers it in onStart and unregisters it in onStop.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives notifications from PlaylistManager when playlist loaded or expanded. */
public class Podcast19624$PlaylistManagerReceiver extends BroadcastReceiver {
	/** The activity that started this receiver. */
	final Podcast19624 activity;

	public Podcast19624$PlaylistManagerReceiver(Podcast19624 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist field is replaced, so the comparison uses the old
			// playlist. It is true only when a service is bound and that service either has no
			// playlist or holds one that isSameAs the activity's previous playlist. A service
			// playing some other playlist gives false, and the explicit setPlaylist below is
			// skipped.
			boolean updateService = !((activity.audioService == null)
					|| ((activity.audioService.getPlaylist() != null) && !activity.audioService.getPlaylist().isSameAs(activity.playlist)));

			RepeatMode repeatMode = Podcast19624.defaultRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();

			Playlist newPlaylist = Podcast19624_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				// We reloaded our updated playlist.
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				// The service is synchronised before the list is rebound, so the adapter gets the
				// playlist after any current track and playback state have been copied onto it.
				Podcast19624.syncServicePlaylist(activity, activity.playlist);
				Podcast19624.refreshListAdapter(activity, activity.getListView());

				// Update the copy of the playlist stored to internal (app) storage with its latest state.
				activity.savePlaylist();

				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}

				Podcast19624.isLoadLogEnabled();
				Podcast19624.isPositionLogEnabled();
				Podcast19624.isAutoPlayEnabled();
				activity.invalidateOptionsMenu();
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// The load failed, so the playlist is built from the bundled resources instead; that
			// result comes back here as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if ("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean updateService = !((activity.audioService == null)
					|| ((activity.audioService.getPlaylist() != null) && !activity.audioService.getPlaylist().isSameAs(activity.playlist)));

			RepeatMode repeatMode = Podcast19624.defaultRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();

			Playlist newPlaylist = Podcast19624_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				// Update our list with the expanded playlist.
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				Podcast19624.syncServicePlaylist(activity, activity.playlist);
				Podcast19624.refreshListAdapter(activity, activity.getListView());

				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.updatePlaylist();
				}

				Podcast19624.isAutoPlayEnabled();
				activity.invalidateOptionsMenu();
			}

			// This runs even when no expanded playlist was available, so the spinner started by
			// expandPlaylist is cleared either way.
			activity.hideRefreshProgress();
		} else if (!"cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a string that names no
				// PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}

package cloud.eltalio.kabeimamimahirmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/** Receives notifications from the AudioCache when downloads are started or finished,
 *  and populates and refreshes the list as needed. */
public class Podcast19624$AudioCacheServiceReceiver extends BroadcastReceiver {
	/** The activity that started this receiver. */
	final Podcast19624 activity;

	/**
	 * Registered in onStart and unregistered in onStop, so it only acts while the activity is
	 * started.
	 */
	public Podcast19624$AudioCacheServiceReceiver(Podcast19624 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast19624.isAutoPlayEnabled();
		String action = intent.getAction();

		// Any status change redraws the list so each row shows its cache state.
		if ("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter arrayAdapter = (BaseAdapter) this.activity.getListAdapter();
			if (arrayAdapter != null) {
				arrayAdapter.notifyDataSetChanged();
			}
		} else if (!"cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
				&& !"cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			if ("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromURI = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
				// A toast is shown only when the deleted file belongs to this playlist.
				if ((fromURI != null) && (fromURI.length() > 0) && (this.activity.playlist != null)
						&& (this.activity.playlist.indexOfUri(fromURI) != -1)) {
					Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.LOADED".equals(action)) {
				// The cache has just been loaded, so reload the playlist.
				String fileName = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
				// Only this podcast's cache file triggers a reload; loads of other cache files are
				// ignored.
				if ((fileName != null) && fileName.equals("Podcast19624_cache.dat")) {
					Podcast19624.startPlaylistLoadTask(this.activity);

					BaseAdapter arrayAdapter = (BaseAdapter) this.activity.getListAdapter();
					if (arrayAdapter != null) {
						arrayAdapter.notifyDataSetChanged();
					}
				}
			} else if (!"cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.CANCELLED".equals(action)
					&& "cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ERROR".equals(action)) {
				// Show the error reported by the audio cache service.
				String errorText = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.ERROR_MESSAGE");
				if ((errorText != null) && (errorText.length() > 0)) {
					Toast.makeText(this.activity, errorText, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// See if we need to start playing the recently downloaded track.
			String fromURI = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
			if ((fromURI != null) && (fromURI.length() > 0)) {
				int position;
				if (this.activity.playlist != null) {
					position = this.activity.playlist.indexOfUri(fromURI);
				} else {
					position = -1;
				}

				if ((position != -1) && intent.getBooleanExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", false)) {
					if (this.activity.audioService != null) {
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.updatePlaylist();
						this.activity.audioService.setPlayWhenReady(Podcast19624.isAutoPlayEnabled());
					}

					// The service is addressed by class, so the track starts even when no binding
					// exists yet. bindAudioService then binds, unless a binding exists or is
					// pending.
					Intent startServiceIntent = new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.PLAY", null, this.activity,
							AudioService.class);
					startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TRACK_INDEX", position);
					startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", MenuHelper.PLAYER_TYPE_PODCAST);
					this.activity.startService(startServiceIntent);

					this.activity.bindAudioService();
				}
			}
		}
	}
}

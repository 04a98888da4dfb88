package cloud.eltalio.kabeimamimahirmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Receives notifications from the AudioService when its state changes,
 *  and adjusts the seek position or status text as needed. */
public class Podcast19624$AudioServiceReceiver extends BroadcastReceiver {
	/** The activity that started this receiver. */
	final Podcast19624 activity;

	/**
	 * Registered in onStart and unregistered in onStop.
	 */
	public Podcast19624$AudioServiceReceiver(Podcast19624 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Only react when the service is playing our playlist.
		if (this.activity.isPlayingPlaylist()) {
			if ("cloud.eltalio.kabeimamimahirmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.STATE");
				intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", 0);

				// Update the list with the new play/pause/stop states.
				BaseAdapter arrayAdapter = (BaseAdapter) this.activity.getListAdapter();
				if (arrayAdapter != null) {
					arrayAdapter.notifyDataSetChanged();
				}
			} else if ("cloud.eltalio.kabeimamimahirmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null after onStop, so position updates are dropped until it is set
				// again. A missing position is read as 0.
				if (this.activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setMax(this.activity.audioService.getDuration());
					this.activity.seekBar.setProgress(seekPosition);
					Podcast19624.setTimeCurrentText(this.activity, Podcast19624.formatPosition(seekPosition));
				} else {
					Podcast19624.isPositionLogEnabled();
				}
			} else if ("cloud.eltalio.kabeimamimahirmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Podcast19624.isNowPlayingLogEnabled();
			} else if (!"cloud.eltalio.kabeimamimahirmp3.broadcast.TRACK_CHANGED".equals(action)
					&& "cloud.eltalio.kabeimamimahirmp3.broadcast.ERROR".equals(action)) {
				// Show the error reported by the audio service.
				String errorText = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.ERROR_MESSAGE");
				// Errors replace the status text, even when the message is empty.
				if (errorText != null) {
					Podcast19624.updateStatusText(this.activity, errorText);
				}
			}
		}
	}
}

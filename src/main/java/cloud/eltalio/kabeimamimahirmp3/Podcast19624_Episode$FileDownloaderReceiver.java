/*
 * Shows the progress of a running download of the shown episode, and clears that display when the
 * download is cancelled or fails. Each branch acts only when the FROM_URI extra equals the
 * activity's current file. The progress bar is looked up lazily and stored on the activity, so the
 * cache receiver can hide it later. Each matching branch ends with updateMenuItems, so the menu
 * follows the download's state.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast19624_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The activity whose status line, progress bar and menu items this receiver changes.
	 */
	final Podcast19624_Episode episode;
	
	public Podcast19624_Episode$FileDownloaderReceiver(Podcast19624_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
			
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				long progress = intent.getLongExtra("cloud.eltalio.kabeimamimahirmp3.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("cloud.eltalio.kabeimamimahirmp3.extra.TOTAL_BYTES", 0);
									
				// A total of zero or less means the size is unknown, so only the byte count so far
				// is shown and the bar is left unchanged.
				if (total > 0) {
					episode.setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
					
					// ProgressBar takes int values, so the long byte counts are reduced to
					// kilobytes before they are set.
					int kiloBytesProgress = TimeFormatter.toKilobytes(progress);
					int kiloBytesTotal = TimeFormatter.toKilobytes(total);
					
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(kiloBytesTotal);
						episode.downloadProgress.setProgress(kiloBytesProgress);
						// The bar stays visible until the kilobyte progress reaches the total; for
						// example 300 of 1200 keeps it shown, and 1200 of 1200 hides it.
						episode.downloadProgress.setVisibility(kiloBytesProgress < kiloBytesTotal ? View.VISIBLE : View.GONE);
					}
				} else {
					episode.setStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}
				
				episode.updateMenuItems();
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
			
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				// Cancellation hides the bar, as the error branch does.
				episode.setStatusText(CacheStatus.CANCELLED);
				
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateMenuItems();
			}
		} else if ("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
			
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentFile())) {
				String msg = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.ERROR_MESSAGE");
				
				if (msg != null && msg.length() > 0) {
					// A non-empty error text replaces the generic ERROR label.
					episode.setStatusMessage(context.getString(R.string.error_message, msg));
				} else {
					episode.setStatusText(CacheStatus.ERROR);
				}
				
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				
				episode.updateMenuItems();
			}
		}
	}
}

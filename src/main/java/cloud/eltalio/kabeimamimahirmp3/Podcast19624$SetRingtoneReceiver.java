package cloud.eltalio.kabeimamimahirmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives notifications from the SetRingtoneService when ringtones are set. */
public class Podcast19624$SetRingtoneReceiver extends BroadcastReceiver {
	/** The activity that started this receiver. */
	final Podcast19624 activity;

	public Podcast19624$SetRingtoneReceiver(Podcast19624 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The ringtone results are not shown to the user.
		String action = intent.getAction();
		// Neither action changes any state here. The receiver only consumes SetRingtoneService's
		// broadcasts while the activity is started.
		if (!"cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.ERROR".equals(action);
		}
	}
}

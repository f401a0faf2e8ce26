package com.evvelin.mobilelegendsringtone;

import android.widget.Toast;

final class Audio372128$19 implements Runnable {
	final Audio372128 activity;

	Audio372128$19(Audio372128 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}

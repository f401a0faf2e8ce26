/*
 * Removes the activity's dialog 3, then shows the string unable_to_get_track_info in a long toast.
 */
package com.evvelin.mobilelegendsringtone;

import android.widget.Toast;

final class Audio372128ErrorTask implements Runnable {
	final Audio372128 activity;

	Audio372128ErrorTask(Audio372128 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

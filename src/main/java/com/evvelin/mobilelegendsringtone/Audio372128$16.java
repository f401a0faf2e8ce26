package com.evvelin.mobilelegendsringtone;

final class Audio372128$16 implements MetadataTask.ResultCallback {
	final Audio372128 activity;
	final AudioItem item;

	Audio372128$16(Audio372128 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Codes -1 and -3 both keep badHtml on the activity. Any other code is dropped.
	 */
	@Override
	public final void onFailed(String badHtml, int code) {
		switch (code) {
		default:
			return;
		case -3:
			activity.lastBadHtml = badHtml;
			return;
		case -1:
			break;
		}
		activity.lastBadHtml = badHtml;
	}
}

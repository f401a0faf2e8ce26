/*
 * Takes the result of a MetadataTask for one item. A loaded ShoutcastInfo goes to the activity's
 * showTrackInfo together with that item, and a failure may leave the returned HTML on the
 * activity.
 */
package com.evvelin.mobilelegendsringtone;

final class Audio372128TrackCallback implements MetadataTask.ResultCallback {
	final Audio372128 activity;
	final AudioItem item;

	Audio372128TrackCallback(Audio372128 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * BLANK and UNPARSEABLE both keep badHtml on the activity. Any other code is dropped.
	 */
	@Override
	public final void onFailed(String badHtml, int code) {
		switch (code) {
		default:
			return;
		case MetadataTask.UNPARSEABLE:
			activity.lastBadHtml = badHtml;
			return;
		case MetadataTask.BLANK:
			break;
		}
		activity.lastBadHtml = badHtml;
	}
}

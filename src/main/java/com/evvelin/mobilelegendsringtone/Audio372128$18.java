package com.evvelin.mobilelegendsringtone;

final class Audio372128$18 implements Runnable {
	final Audio372128 activity;
	final AudioItem item;

	Audio372128$18(Audio372128 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio372128.access$5300(activity);
		Audio372128.access$5500(activity);
		activity.mediaInfoTitle = item.title;
		activity.mediaInfoArtist = "";
		activity.mediaInfoAlbum = "";
		activity.mediaInfoYear = "";
		activity.mediaInfoShoutcast = "";
		activity.mediaInfoDescription = item.description;
		Audio372128.access$5100(activity);
		activity.showingMediaInfo = true;
		activity.showDialog(2);
	}
}

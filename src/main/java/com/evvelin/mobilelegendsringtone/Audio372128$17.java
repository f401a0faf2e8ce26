package com.evvelin.mobilelegendsringtone;

final class Audio372128$17 implements InfoListener {
	final Audio372128 activity;
	final AudioItem item;

	Audio372128$17(Audio372128 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(MediaInfo info) {
		activity.removeDialog(3);
		Audio372128.access$5300(activity);
		activity.mediaInfoTitle = item.title;
		// Null info blanks artist, album and year so values from a previous track are not shown.
		if (info != null) {
			activity.mediaInfoArtist = info.artist;
			activity.mediaInfoAlbum = info.album;
			activity.mediaInfoYear = info.year;
		} else {
			activity.mediaInfoArtist = "";
			activity.mediaInfoAlbum = "";
			activity.mediaInfoYear = "";
		}
		// Shoutcast is cleared even when info is present.
		activity.mediaInfoShoutcast = "";
		activity.mediaInfoDescription = item.description;
		Audio372128.access$5100(activity);
		activity.showingMediaInfo = true;
		Audio372128.access$5500(activity);
		activity.showDialog(2);
	}
}

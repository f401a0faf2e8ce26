/*
 * Receives MediaInfo for one item and moves it into the activity's track info fields, with title
 * and description taken from the item and artist, album and year from the info. It removes dialog
 * 3 and stops the time blinking first. Then it flags the info as showing, refreshes the playlist
 * view and opens dialog 2 once every field is set.
 */
package com.evvelin.mobilelegendsringtone;

final class Audio372128InfoListener implements InfoListener {
	final Audio372128 activity;
	final AudioItem item;

	Audio372128InfoListener(Audio372128 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(MediaInfo info) {
		activity.removeDialog(3);
		activity.stopBlinkingTime();
		activity.trackInfoTitle = item.title;
		// Null info blanks artist, album and year so values from a previous track are not shown.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is cleared even when info is present.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.startRefreshAnimation();
		activity.showingTrackInfo = true;
		activity.updatePlaylistView();
		activity.showDialog(2);
	}
}

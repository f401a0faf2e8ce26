/*
 * Removes dialog 3, stops the time blinking and refreshes the playlist view. It then fills the
 * activity's track info from the item alone, with artist, album, year and shoutcast left blank,
 * flags the info as showing and opens dialog 2.
 */
package com.evvelin.mobilelegendsringtone;

final class Audio372128FallbackTask implements Runnable {
	final Audio372128 activity;
	final AudioItem item;

	Audio372128FallbackTask(Audio372128 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinkingTime();
		activity.updatePlaylistView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.startRefreshAnimation();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

/*
 * Receives media info for one item and copies it into the activity's track-info fields before
 * opening dialog 2. The title and description always come from the item, and the shoutcast field
 * is always cleared. Unlike the fallback task, the playlist adapter is refreshed only after the
 * fields are filled.
 */
package com.evvelin.mobilelegendsringtone;

final class Audio372127InfoListener implements InfoListener {
    final Audio372127 audio;
    final AudioItem item;

    Audio372127InfoListener(Audio372127 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }



    @Override
    public final void onInfo(MediaInfo mediaInfo) {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        // A null result is handled like missing tags: artist, album and year get empty strings
        // rather than null.
        if (mediaInfo != null) {
            audio.trackInfoArtist = mediaInfo.artist;
            audio.trackInfoAlbum = mediaInfo.album;
            audio.trackInfoYear = mediaInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.startRefreshAnimation();
        audio.showingTrackInfo = true;
        audio.refreshPlaylistAdapter();
        audio.showDialog(2);
    }
}

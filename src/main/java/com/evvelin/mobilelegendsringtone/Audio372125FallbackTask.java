/*
 * Runnable that shows track info for one item using only the item's own title and description. It
 * removes dialog 3, stops the title blink and refreshes the playlist adapter. It then blanks
 * artist, album, year and shoutcast, marks track info as showing and opens dialog 2.
 */
package com.evvelin.mobilelegendsringtone;

final class Audio372125FallbackTask implements Runnable {
    final Audio372125 audio;
    final AudioItem item;

    Audio372125FallbackTask(Audio372125 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }



    public final void run() {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.refreshPlaylistAdapter();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.startRefreshAnimation();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
}
}

/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast fields blanked, after closing the progress dialog and stopping the
 * title blink.
 */
package com.evvelin.mobilelegendsringtone;

final class Audio372122FallbackTask implements Runnable
{
    final AudioItem item;
    final Audio372122 audio;


    Audio372122FallbackTask(Audio372122 pAudio, AudioItem pItem)
    {
        audio = pAudio;
        item = pItem;
    } // Audio372122FallbackTask()

    @Override
    public final void run()
    {
        audio.removeDialog(Audio372122.PROGRESS_DIALOG);
        audio.stopTitleBlink();
        audio.refreshAdapter();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // Every track field is set before updateRefreshItem and showDialog, which can then read
        // them.
        audio.updateRefreshItem();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio372122.TRACK_INFO_DIALOG);
    } // run()
}

package com.evvelin.mobilelegendsringtone;

/**
 * Shows track info with no metadata. Only the title and description come from the item, and
 * everything else is cleared.
 */
final class Audio372122$18 implements Runnable
{
    final AudioItem item;
    final Audio372122 audio;


    Audio372122$18(Audio372122 pTunerRadio, AudioItem pItem)
    {
        audio = pTunerRadio;
        item = pItem;
    } // Audio372122$18()

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.refreshAdapter();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateRefreshItem();
        audio.showingTrackInfo = true;
        // Opens the same dialog as the metadata path.
        audio.showDialog(2);
    } // run()
}

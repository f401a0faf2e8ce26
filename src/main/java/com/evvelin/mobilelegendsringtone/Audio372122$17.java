package com.evvelin.mobilelegendsringtone;

/**
 * Shows track info for one item once the metadata lookup ends.
 */
final class Audio372122$17 implements InfoListener
{
    final AudioItem item;
    final Audio372122 audio;


    Audio372122$17(Audio372122 pTunerRadio, AudioItem pItem)
    {
        audio = pTunerRadio;
        item = pItem;
    } // Audio372122$17()

    @Override
    public final void onInfo(MediaInfo info)
    {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.trackTitle = item.title;
        // A null info still shows the dialog, with artist, album and year blanked.
        if (info != null)
        {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        } // if ()
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // All fields are set before the refresh and showDialog(2), so both read the current
        // values.
        audio.updateRefreshItem();
        audio.showingTrackInfo = true;
        audio.refreshAdapter();
        audio.showDialog(2);
    } // onTrackInfo()
}

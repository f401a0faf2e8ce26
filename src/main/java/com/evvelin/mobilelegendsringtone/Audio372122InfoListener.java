/*
 * Receives the metadata lookup result for one item, closes the progress dialog, stops the title
 * blink and fills the activity's track fields. Title and description always come from the item,
 * while artist, album and year come from the result. The track info dialog is then shown.
 */
package com.evvelin.mobilelegendsringtone;

final class Audio372122InfoListener implements InfoListener
{
    final AudioItem item;
    final Audio372122 audio;


    Audio372122InfoListener(Audio372122 pAudio, AudioItem pItem)
    {
        audio = pAudio;
        item = pItem;
    } // Audio372122InfoListener()

    @Override
    public final void onInfo(MediaInfo info)
    {
        audio.removeDialog(Audio372122.PROGRESS_DIALOG);
        audio.stopTitleBlink();
        audio.trackTitle = item.title;
        // A null result leaves the three metadata fields as empty strings rather than null.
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
        // All fields are set before the refresh and showDialog, so both read the current values.
        audio.updateRefreshItem();
        audio.showingTrackInfo = true;
        audio.refreshAdapter();
        audio.showDialog(Audio372122.TRACK_INFO_DIALOG);
    } // onInfo()
}

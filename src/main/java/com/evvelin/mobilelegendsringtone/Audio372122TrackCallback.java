package com.evvelin.mobilelegendsringtone;

/**
 * Handles the Shoutcast lookup result for one item.
 */
final class Audio372122TrackCallback implements MetadataTask.ResultCallback
{
    final AudioItem item;
    final Audio372122 audio;


    Audio372122TrackCallback(Audio372122 pAudio, AudioItem pItem)
    {
        audio = pAudio;
        item = pItem;
    } // Audio372122TrackCallback()

    @Override
    public final void onLoaded(ShoutcastInfo result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onFailed(String html, int errorType)
    {
        // Only UNPARSEABLE and BLANK keep the returned HTML in lastBadHtml. Other errors are
        // dropped.
        switch (errorType)
        {
            case MetadataTask.UNPARSEABLE:
            case MetadataTask.BLANK:
                audio.lastBadHtml = html;
        }
    }
}

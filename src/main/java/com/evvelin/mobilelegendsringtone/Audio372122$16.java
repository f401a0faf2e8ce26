package com.evvelin.mobilelegendsringtone;

/**
 * Handles the Shoutcast lookup result for one item.
 */
final class Audio372122$16 implements MetadataTask.ResultCallback
{
    final AudioItem item;
    final Audio372122 audio;


    Audio372122$16(Audio372122 pTunerRadio, AudioItem pItem)
    {
        audio = pTunerRadio;
        item = pItem;
    } // Audio372122$16()

    @Override
    public final void onLoaded(ShoutcastInfo result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onFailed(String html, int errorType)
    {
        // Only error types -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        // dropped.
        switch (errorType)
        {
            case -3:
            case -1:
                audio.lastBadHtml = html;
        }
    }
}

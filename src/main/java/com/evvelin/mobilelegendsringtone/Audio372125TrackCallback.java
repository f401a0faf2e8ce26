package com.evvelin.mobilelegendsringtone;

/**
 * Forwards metadata for one bound item to the activity. A failure shows the item's own info.
 */
final class Audio372125TrackCallback implements MetadataTask.ResultCallback {
    final Audio372125 audio;
    final AudioItem item;

    Audio372125TrackCallback(Audio372125 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }



    @Override
    public final void onLoaded(ShoutcastInfo info) {
    audio.showTrackInfo(item, info);
    }

    @Override
    public final void onFailed(String rawContent, int statusCode) {
        // Remember the stream for these two status codes, so the next request skips the lookup
        if (statusCode == MetadataTask.UNPARSEABLE ||
                statusCode == MetadataTask.BLANK) {
        audio.lastBadHtml = item.uri;
    }
    audio.showTrackInfo(item, ShoutcastInfo.empty());
}
}

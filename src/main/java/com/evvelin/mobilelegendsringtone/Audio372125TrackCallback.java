package com.evvelin.mobilelegendsringtone;

/**
 * Forwards metadata for one bound item to the activity. Failures with any other status code are
 * ignored.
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
        // Keep the content the server returned for these two status codes
        if (statusCode == -3 ||
                statusCode == -1) {
        audio.lastBadHtml = rawContent;
    }
}
}

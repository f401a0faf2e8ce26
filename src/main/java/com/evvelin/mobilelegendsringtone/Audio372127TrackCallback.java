/*
 * Receives a metadata lookup result for one item. On success it passes the item and info to the
 * activity's showTrackInfo. On failure with status UNPARSEABLE or BLANK, it stores the returned
 * raw content on the activity.
 */
package com.evvelin.mobilelegendsringtone;

final class Audio372127TrackCallback implements MetadataTask.ResultCallback {
    final Audio372127 audio;
    final AudioItem item;

    Audio372127TrackCallback(Audio372127 audio, AudioItem item) {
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
        if (statusCode == MetadataTask.UNPARSEABLE ||
                statusCode == MetadataTask.BLANK) {
        audio.lastBadHtml = rawContent;
    }
}
}

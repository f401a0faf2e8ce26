/*
 * Callback that FileInfoTask calls from onPostExecute with the tags it read.
 */
package com.evvelin.mobilelegendsringtone;

/**
 * Receives the tags of a file or asset on the main thread; null when they could not be read.
 */
public interface InfoListener
{
    void onInfo(MediaInfo info);
}

package com.evvelin.mobilelegendsringtone;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast. The track fields are left
 * unchanged.
 */
final class Audio372122ErrorTask implements Runnable
{
    final Audio372122 audio;


    Audio372122ErrorTask(Audio372122 pAudio)
    {
        audio = pAudio;
    } // Audio372122ErrorTask()

    @Override
    public final void run()
    {
        audio.removeDialog(Audio372122.PROGRESS_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // run()
}

package com.evvelin.mobilelegendsringtone;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast. The track fields are left unchanged.
 */
final class Audio372122$19 implements Runnable
{
    final Audio372122 audio;


    Audio372122$19(Audio372122 pTunerRadio)
    {
        audio = pTunerRadio;
    } // Audio372122$19()

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // run()
}

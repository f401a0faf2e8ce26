/*
 * Runnable that removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.evvelin.mobilelegendsringtone;

import android.widget.Toast;

final class Audio372125ErrorTask implements Runnable
    {
        final Audio372125 audio;



        Audio372125ErrorTask(Audio372125 audio)
        {
            this.audio = audio;
        }

        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

        }
    }

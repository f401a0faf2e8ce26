/*
 * Repeats a tick on the main thread: start posts loop, which runs the tick and reposts itself
 * until stop removes it. Both calls act on the same handler and loop, so they always control the
 * same pending chain.
 */
package com.evvelin.mobilelegendsringtone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class BlinkHandler
{
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            // Reposting after the tick makes each gap 500 ms plus the time the tick itself takes.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkHandler(Runnable tick)
    {
        this.tick = tick;
    }

    /**
     * Starts ticking at once; a second start restarts rather than adds a timer.
     */
    public void start()
    {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop()
    {
        handler.removeCallbacks(loop);
    }
}

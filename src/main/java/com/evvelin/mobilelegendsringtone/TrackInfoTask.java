package com.evvelin.mobilelegendsringtone;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details. Its result reaches the caller on the main thread, and
 * never after cancel.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object>
{
}

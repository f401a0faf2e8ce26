package com.evvelin.mobilelegendsringtone;

/**
 * The audio cache as the screens know it; AudioCacheService implements it.
 */
public interface AudioCacheApi
{
}

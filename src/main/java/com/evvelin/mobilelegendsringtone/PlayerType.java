/*
 * Its names are stored as preference strings and parsed with valueOf.
 */
package com.evvelin.mobilelegendsringtone;

/**
 * How remote tracks are played: streamed, or downloaded into the cache first.
 */
public enum PlayerType
{
    STREAM,
    DOWNLOAD
}

package com.privorix.lebih.asyik;

/**
 * Placeholder from the model branch so that Playlist compiles: only the playback states.
 * The service branch replaces this file with the real service.
 */
public class AudioService
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }
}

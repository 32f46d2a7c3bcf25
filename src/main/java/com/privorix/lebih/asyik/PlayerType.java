/*
 * A single-value enum naming the audio service's way of playing.
 */
package com.privorix.lebih.asyik;

/** How the audio service plays: the app streams. */
public enum PlayerType
{
    STREAM
}

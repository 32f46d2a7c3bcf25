package com.privorix.lebih.asyik;

/**
 * Forwards track lookups for one item to the activity.
 */
final class Audio445599$16 implements FetchShoutcastTask.TrackLoadListener
{
    final Audio445599 activity;
    final AudioItem audioItem;

    Audio445599$16(Audio445599 audio, AudioItem audioItem2)
    {    
        activity = audio;    
        audioItem = audioItem2;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo)
    {
        activity.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onTrackLoadError(String lastBadHtml, int errorCode)
    {
        // Only codes -3 and -1 keep the failing HTML on the activity. Every other code is ignored
        // here and nothing is shown.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = lastBadHtml;
                break;
        }
    }
}

package com.privorix.lebih.asyik;

/**
 * Routes one item's shoutcast fetch result back to its owner; on error, only statuses -3 and -1
 * keep the raw response.
 */
final class Audio445609TrackLoadListener
    implements FetchShoutcastTask.TrackLoadListener
{
    private final Audio445609 owner;
    private final AudioItem item;

    Audio445609TrackLoadListener(Audio445609 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackLoadError(String responseData, int status) {
        switch (status) {
        case -3:
        case -1:
            // Only the latest failing response is kept; each qualifying error overwrites it.
            owner.lastBadHtml = responseData;
            break;
        default:
            break;
        }
    }
}

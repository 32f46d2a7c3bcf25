package com.privorix.lebih.asyik;

/**
 * Routes one item's shoutcast fetch result back to its owner; a failed fetch (no info) keeps the
 * url, so that it is not fetched again.
 */
final class Audio445609TrackLoadListener
    implements FetchShoutcastTask.FetchShoutcastListener
{
    private final Audio445609 owner;
    private final AudioItem item;

    Audio445609TrackLoadListener(Audio445609 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onGetShoutcastInfo(String url, ShoutcastInfo trackInfo) {
        if (trackInfo == null) {
            // Only the latest failing url is kept; each failure overwrites it.
            owner.lastBadHtml = url;
        }
        owner.showTrackInfo(item, trackInfo);
    }
}

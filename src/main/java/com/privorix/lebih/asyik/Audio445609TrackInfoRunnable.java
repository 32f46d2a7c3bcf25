/*
 * Shows track info for one item when no metadata was fetched: only the item's title and
 * description are set, and the other fields are emptied.
 */
package com.privorix.lebih.asyik;

final class Audio445609TrackInfoRunnable
    implements Runnable
{
    private final Audio445609 owner;
    private final AudioItem item;

    Audio445609TrackInfoRunnable(Audio445609 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {

        // Drops the progress dialog; dialog 2 is rebuilt by refreshTrackInfoViews below.
        owner.removeDialog(3);

        owner.clearPendingFetch();
        owner.resetTrackInfoPanel();

        owner.trackInfoTitle = item.title;
        // Empty strings overwrite whatever an earlier item left in these shared owner fields.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

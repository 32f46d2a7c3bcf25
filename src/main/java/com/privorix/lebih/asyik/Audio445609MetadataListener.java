/*
 * Receives fetched metadata for one item, copies it into the owner's track info fields, then
 * clears the pending fetch, redraws the views and shows dialog 2.
 */
package com.privorix.lebih.asyik;

final class Audio445609MetadataListener
    implements TrackInfoTask.TrackInfoListener
{
    private final Audio445609 owner;
    private final AudioItem item;

    Audio445609MetadataListener(Audio445609 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onGetTrackInfo(String title, String artist, String album, String year, String description) {

        owner.removeDialog(3);

        owner.clearPendingFetch();

        // Title and description come from the item, not from the callback's own title and
        // description arguments; the shoutcast field is reset to empty.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoPanel();
        owner.showDialog(2);
    }
}

package com.privorix.lebih.asyik;

/**
 * Fills the owner's track info fields from loaded metadata for one item and reopens dialog 2.
 */
final class Audio445606MetadataListener
    implements MetadataCallback
{
    private final Audio445606 owner;
    private final AudioItem item;

    Audio445606MetadataListener(Audio445606 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {

        // removeDialog makes the following showDialog rebuild the dialog instead of reusing a
        // cached one.
        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoPanel();
        owner.showDialog(2);
    }
}

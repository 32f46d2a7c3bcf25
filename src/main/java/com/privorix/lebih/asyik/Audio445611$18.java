package com.privorix.lebih.asyik;

/**
 * Shows track info using only the item's title and description, with every metadata field empty.
 */
final class Audio445611$18 implements Runnable {
    final Audio445611 outer;
    final AudioItem item;

    Audio445611$18(Audio445611 audio2, final AudioItem item) {
		this.outer = audio2;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio445611.access$5300(this.outer);
		// access$5500 runs before the fields are filled here, which is the reverse of the metadata
		// listener.
		Audio445611.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio445611.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

package com.privorix.lebih.asyik;

/**
 * Replaces dialog 3 with dialog 2 for this item.
 */
final class Audio445611$17 implements TrackMetadataListener {
	final AudioItem item;
	final Audio445611 outer;

	Audio445611$17(Audio445611 audio2, final AudioItem item) {
		this.outer = audio2;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.outer.removeDialog(3);
		Audio445611.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// With null metadata, artist, album and year are cleared, so values from a previous track
		// are not shown.
		if (metadata != null) {
			this.outer.trackInfoArtist = metadata.artist;
			this.outer.trackInfoAlbum = metadata.album;
			this.outer.trackInfoYear = metadata.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio445611.access$5100(this.outer);
		// The flag is set before showDialog(2) is called.
		this.outer.showingTrackInfo = true;
		Audio445611.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}

package com.privorix.lebih.asyik;

// Show the track info dialog, with this title and the fetched metadata (if any).
final class Audio445615$17 implements MetadataCallback
{
	final Audio445615 this$0;
	final AudioItem item;

	Audio445615$17(Audio445615 audio445615, AudioItem audioitem)
	{
		this$0 = audio445615;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata track_metadata)
	{
		this$0.removeDialog(3);
		Audio445615.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		if(track_metadata != null)
		{
			this$0.trackInfoArtist = track_metadata.artist;
			this$0.trackInfoAlbum = track_metadata.album;
			this$0.trackInfoYear = track_metadata.year;
		} else
		{
			// Without metadata these fields are emptied, so values from a previously shown track
			// do not carry over.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast info is cleared on every call.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio445615.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio445615.access$5500(this$0);
		this$0.showDialog(2);
	}
}

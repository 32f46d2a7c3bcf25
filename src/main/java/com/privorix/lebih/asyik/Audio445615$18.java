package com.privorix.lebih.asyik;

// Show the track info dialog with only this title.
final class Audio445615$18 implements Runnable
{
	final Audio445615 this$0;
	final AudioItem item;

	Audio445615$18(Audio445615 audio445615, AudioItem audioitem)
	{
		this$0 = audio445615;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio445615.access$5300(this$0);
		Audio445615.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		// Every metadata field is emptied, so nothing from an earlier track remains. Only the
		// title and description come from the item.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio445615.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}

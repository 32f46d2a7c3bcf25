package com.privorix.lebih.asyik;

// Pass the loaded track info on to the activity, keeping the response of certain failures.
final class Audio445615$16 implements TrackLoader.TrackLoadListener
{
	final Audio445615 this$0;
	final AudioItem item;

	Audio445615$16(Audio445615 audio445615, AudioItem audioitem)
	{
		this$0 = audio445615;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(TrackInfo track_info)
	{
		Audio445615.access$3300(this$0, item, track_info);
	}

	@Override
	public final void onLoadError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the failing HTML in lastBadHtml. Any other code has no effect
		// here.
		if(errorCode == -3 || errorCode == -1)
		{
			this$0.lastBadHtml = html;
		}
	}
}

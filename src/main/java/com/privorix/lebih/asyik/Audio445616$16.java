package com.privorix.lebih.asyik;

/**
 * Passes Shoutcast track info for an item to Audio445616.
 */
final class Audio445616$16
        implements FetchShoutcastTask.TrackLoadListener
{
    final Audio445616 audio;
    final AudioItem item;

    Audio445616$16(Audio445616 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        Audio445616.showShoutcastInfo(audio, item, shoutcastinfo);
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        // Only codes -3 and -1 store the HTML. Other errors leave lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = html;
    }
}

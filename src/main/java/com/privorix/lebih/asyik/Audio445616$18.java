package com.privorix.lebih.asyik;

final class Audio445616$18
        implements Runnable
{
    final Audio445616 audio;
    final AudioItem item;

    Audio445616$18(Audio445616 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio445616.stopTrackInfoLoading(audio);
        Audio445616.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio445616.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

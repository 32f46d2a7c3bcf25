package com.privorix.lebih.asyik;

final class Audio445616$17
        implements MetadataCallback
{
    final Audio445616 audio;
    final AudioItem item;

    Audio445616$17(Audio445616 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        Audio445616.stopTrackInfoLoading(audio);
        audio.trackInfoTitle = item.title;
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Text is built before showingTrackInfo is set and dialog 2 is shown.
        Audio445616.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        Audio445616.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}

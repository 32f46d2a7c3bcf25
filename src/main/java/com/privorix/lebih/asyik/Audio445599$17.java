package com.privorix.lebih.asyik;

/**
 * Fills the track info dialog from loaded metadata, taking the title and description from the item
 * itself.
 */
final class Audio445599$17
    implements MetadataCallback
{
    final Audio445599 activity;
    final AudioItem audioItem;

    Audio445599$17(Audio445599 audio, AudioItem audioItem2)
    {    
        activity = audio;    
        audioItem = audioItem2;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
    	// Dialog 3 is dismissed before dialog 2 is shown. clearTrackInfo runs first so no value
    	// from an earlier track survives.
    	activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        // Null metadata still shows the dialog, with empty strings rather than null for artist,
        // album and year.
        if (trackmetadata != null)
        {
        	activity.trackInfoArtist = trackmetadata.artist;
        	activity.trackInfoAlbum = trackmetadata.album;
        	activity.trackInfoYear = trackmetadata.year;
        } else
        {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Views are updated only after every field is set.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}

package com.privorix.lebih.asyik;

/**
 * Shows the track info dialog with only the item's title and description; every metadata field is
 * emptied.
 */
final class Audio445599$18
    implements Runnable
{
    final Audio445599 activity;
    final AudioItem audioItem;

    Audio445599$18(Audio445599 audio, AudioItem audioItem2)
    {
        activity = audio;
        audioItem = audioItem2;
    }

    @Override
    public final void run()
    {
    	activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Runs after the fields are assigned, so the views show the new values even though the
        // dialog was prepared earlier.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

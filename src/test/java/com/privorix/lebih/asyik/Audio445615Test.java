package com.privorix.lebih.asyik;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Where Audio445615's track info differs from Audio445599's. */
@RunWith(RobolectricTestRunner.class)
public class Audio445615Test
{
    private final ScreenRig rig = new ScreenRig();

    @After
    public void close()
    {
        rig.close();
    }

    /** Its entry in the launcher. */
    private void open() throws Exception
    {
        rig.open(Arrays.asList(rig.app.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio445615.class.getName()));
    }

    @Test
    public void trackInfoShowsTheFilesArtistAlbumAndYearUnderTheItemsTitle() throws Exception
    {
        open();
        String uri = "http://127.0.0.1:8080/tone_c.wav";
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "File title");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_YEAR, "2020");
        rig.contextMenu(1, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone C (remote)|Artist|Album|2020|A short tone from a web server",
                text(info, R.id.title_text) + "|" + text(info, R.id.artist_text) + "|" + text(info, R.id.album_text)
                        + "|" + text(info, R.id.year_text) + "|" + text(info, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesItsToast() throws Exception
    {
        open();
        RecyclerView list = rig.view(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
        rig.contextMenu(0, "Track info");
        assertEquals("Error getting the track title", ShadowToast.getTextOfLatestToast());
        // no info dialog follows (Robolectric's removeDialog leaves the progress dialog up)
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

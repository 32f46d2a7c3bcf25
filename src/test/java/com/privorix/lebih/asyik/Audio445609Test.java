/*
 * Opens Audio445609 and breaks its first item's asset name, then checks two outcomes. The
 * track-info dialog falls back to the item's own title and description and hides the artist row.
 * The progress dialog, shown directly, ends in the unable-to-get-track-info toast.
 */
package com.privorix.lebih.asyik;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Where Audio445609's track info (through its own listener and runnable classes) differs from the other screens' (ScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio445609Test
{
    private final ScreenRig rig = new ScreenRig();

    @After
    public void close()
    {
        rig.close();
    }

    /**
     * Reads a dialog TextView's text by id; the cast assumes the id names a TextView.
     */
    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aMissingAssetShowsTheItemAndNothingToFetchEndsWithItsMessage() throws Exception
    {
        rig.open(Arrays.asList(rig.app.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio445609.class.getName()));
        ((PlaylistAdapter) ((RecyclerView) rig.view(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.wav";
        rig.contextMenu(0, rig.app.getString(R.string.audio_context_menu_track_info));
        Dialog info = ShadowDialog.getLatestDialog();
        // Title and description are joined with "|" so one assertion checks both; the expected
        // values are the item's playlist fields, since the file cannot be read.
        assertEquals("Tone A|A short tone at 440 Hz", text(info, R.id.title_text) + "|" + text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // the progress dialog with nothing to fetch closes with its message
        rig.screen.showDialog(3);
        rig.run();
        assertEquals(rig.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

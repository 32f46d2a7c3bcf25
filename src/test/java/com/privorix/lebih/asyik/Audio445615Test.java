/*
 * Opens Audio445615 and breaks its first item's asset name, then checks that track info ends with
 * an error toast and no info dialog.
 */
package com.privorix.lebih.asyik;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Where Audio445615's track info differs from the other screens' (ScreensTest). */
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
    public void anAssetThatCannotBeOpenedGivesItsToast() throws Exception
    {
        open();
        RecyclerView list = rig.view(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
        // The menu title and the toast text are literals, not resources, so this test depends on
        // the default English strings.
        rig.contextMenu(0, "Track info");
        // The expected text belongs to this screen's own failure path, which differs from the
        // could-not-find message other screens show.
        assertEquals("Error getting the track title", ShadowToast.getTextOfLatestToast());
        // no info dialog follows (Robolectric's removeDialog leaves the progress dialog up)
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }
}

/*
 * Opens the Audio445606 screen through ScreenRig and points its first playlist item at an asset
 * name the app lacks. It then checks that track info shows the could-not-find-audio-file toast.
 */
package com.privorix.lebih.asyik;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Where Audio445606 differs from the other screens (ScreensTest): its missing-asset message. */
@RunWith(RobolectricTestRunner.class)
public class Audio445606Test
{
    private final ScreenRig rig = new ScreenRig();

    /**
     * Runs after each test, so the rig's screen is closed even when an assertion fails.
     */
    @After
    public void close()
    {
        rig.close();
    }

    private void open() throws Exception
    {
        // The screen index is the class name's position in R.array.screen_classes, so the array
        // must list Audio445606.
        rig.open(Arrays.asList(rig.app.getResources().getStringArray(R.array.screen_classes)).indexOf(Audio445606.class.getName()));
    }

    @Test
    public void trackInfoOfAMissingAssetEndsWithItsMessage() throws Exception
    {
        open();
        ((PlaylistAdapter) ((RecyclerView) rig.view(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.wav";
        rig.contextMenu(0, rig.app.getString(R.string.audio_context_menu_track_info));
        assertEquals(rig.app.getString(R.string.error_could_not_find_audio_file), ShadowToast.getTextOfLatestToast());
    }
}

package com.privorix.lebih.asyik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What only Audio445599 does (opened from the launcher, its entry 0); the jobs all screens share are in ScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio445599Test
{
    private final ScreenRig rig = new ScreenRig();

    @After
    public void close()
    {
        rig.close();
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithItsProgress() throws Exception
    {
        rig.open(0);
        rig.screen.onOptionsItemSelected(rig.menuItem(R.id.refresh));
        assertNotNull(rig.menuItem(R.id.refresh).getActionView());
        rig.run();
        assertEquals(null, rig.menuItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio445599_PlaylistManager.getStatus(rig.screen));
        assertEquals(3, ((RecyclerView) rig.view(R.id.recycler)).getAdapter().getItemCount());
    }
}

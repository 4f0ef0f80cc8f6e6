/*
 * Checks through Robolectric that tapping the locked thunder sound leaves it locked, with a toast,
 * while AppStore answers unpaid. It does so from both the slide page and the grid. It also checks
 * that after setPaid(true) a tap activates the device, unlocks the cell, and plays the downloaded
 * file.
 */
package com.zalratia.sleepsounds.relaxmelodies;

import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import appstore.AppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTestBase {
    /**
     * Position of thunder, used as the same index in both the slide pager and the grid.
     */
    private static final int THUNDER = 7;

    @Test
    public void unpaidTapsOnALockedSoundLeaveItLockedAndSaySo() throws Exception {
        MainActivity activity = launchAndDownload();

        thumbnail(slidePage(activity, R.id.vpImageSlideListen, THUNDER)).performClick();
        assertEquals("The purchase was not made: the sound stays locked", ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion can only pass on a toast raised by the grid tap.
        ShadowToast.reset();
        activity.findViewById(R.id.btnStyle).performClick();
        idle();
        thumbnail(cell(activity, R.id.grImage, THUNDER)).performClick();
        assertEquals("The purchase was not made: the sound stays locked", ShadowToast.getTextOfLatestToast());

        // Gives background work time to finish before checking that nothing was activated or
        // downloaded.
        Thread.sleep(300);
        idle();
        assertFalse(Device.getInstant(activity).isActivated());
        assertFalse(new File(Constants.SOUND_PATH + "thunder.mp3").exists());
        assertEquals(R.drawable.lock, imageOf(cell(activity, R.id.grImage, THUNDER), R.id.imgvRight));
    }

    @Test
    public void aPaidTapActivatesTheDeviceAndUnlocksTheSound() throws Exception {
        MainActivity activity = launchAndDownload();
        activity.findViewById(R.id.btnStyle).performClick();
        idle();
        AppStore.setPaid(true);

        thumbnail(cell(activity, R.id.grImage, THUNDER)).performClick();
        waitForDownloads(activity, CATALOG.length);

        assertTrue(Device.getInstant(activity).isActivated());
        assertEquals(R.drawable.unlock, imageOf(cell(activity, R.id.grImage, THUNDER), R.id.imgvRight));
        thumbnail(cell(activity, R.id.grImage, THUNDER)).performClick();
        idle();
        // Fires the prepared callback on the first created player so that playback can begin.
        shadowOf(players.get(0)).invokePreparedListener();
        waitFor("the sound to play", () -> players.get(0).isPlaying());
        assertEquals(Constants.SOUND_PATH + "thunder.mp3", activity.playWindow.getSoundPath());
    }
}

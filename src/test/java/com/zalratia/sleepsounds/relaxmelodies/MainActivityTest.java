/*
 * Robolectric tests that drive MainActivity through its UI: storing the catalog and downloading on
 * first start, the offline toast, tab and display switching, favourites, playing and pausing,
 * recreation, the loop timer, the volume bar and dropping a mix whose file is missing. All but one
 * test start from launchAndDownload or launch inherited from AppTestBase; the recreation test
 * builds the activity itself so it can recreate it. The assertions read views, drawables recorded
 * by Robolectric shadows, toasts and the activity's DBHelper.
 */
package com.zalratia.sleepsounds.relaxmelodies;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zalratia.sleepsounds.relaxmelodies.helper.DBHelper;
import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstStartStoresTheCatalogAndDownloadsTheMissingMedia() throws Exception {
        MainActivity activity = launchAndDownload();

        // The stored keys must equal CATALOG in the same order, so a reordering, a missing entry
        // or a duplicate key fails here.
        assertEquals(Arrays.asList(CATALOG), activity.getDBHelper().getSleepySoundKeys());
        assertFalse(activity.getDBHelper().isFavorite("rain"));
        for (int i = 0; i < CATALOG.length; i++) {
            // The first seven catalog entries are expected to be purchased and the rest not: i = 6
            // expects true and i = 7 false. The key is the failure message.
            assertEquals(CATALOG[i], i < 7, listenModel(activity, i).isPurchase());
        }
        activity.findViewById(R.id.btnStyle).performClick();
        idle();
        // Cells 6 and 7 straddle the purchased boundary, so they check that isPurchase chooses the
        // unlock or lock icon.
        assertEquals(R.drawable.unlock, imageOf(cell(activity, R.id.grImage, 6), R.id.imgvRight));
        assertEquals(R.drawable.lock, imageOf(cell(activity, R.id.grImage, 7), R.id.imgvRight));
    }

    @Test
    public void withoutNetworkAToastSaysSoAndNothingIsDownloaded() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the network info for both mobile and wifi makes the app see no connection at
        // start.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        launch();
        // The real-time wait gives any background download time to write files, so the empty
        // folder below means nothing was fetched, not merely nothing yet.
        Thread.sleep(500);

        assertEquals("No network: the sounds can't be downloaded", ShadowToast.getTextOfLatestToast());
        // The images folder must exist and be empty; if it did not exist, list() would return null
        // and this line would throw.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "SleepSounds/images").list().length);
    }

    @Test
    public void theTabsAndTheGridSlideSwitchShowTheChosenView() throws Exception {
        MainActivity activity = launchAndDownload();
        // Listen is the tab shown first, and Mix starts hidden.
        assertTrue(activity.getListenFragment().isVisible());
        assertTrue(activity.getMixFragment().isHidden());

        activity.findViewById(R.id.btnMix).performClick();
        idle();
        assertTrue(activity.getMixFragment().isVisible());
        assertTrue(activity.getListenFragment().isHidden());
        // The style button acts on whichever tab is showing; here it flips the Mix switcher from
        // child 0 to child 1 and back.
        ViewSwitcher mixDisplay = (ViewSwitcher) activity.findViewById(R.id.vsImageDisplayMix);
        activity.findViewById(R.id.btnStyle).performClick();
        assertEquals(1, mixDisplay.getDisplayedChild());
        activity.findViewById(R.id.btnStyle).performClick();
        assertEquals(0, mixDisplay.getDisplayedChild());

        activity.findViewById(R.id.btnListen).performClick();
        idle();
        assertTrue(activity.getListenFragment().isVisible());
        ViewSwitcher listenDisplay = (ViewSwitcher) activity.findViewById(R.id.vsImageDisplay);
        // Returning to Listen finds its switcher still on child 0, so each tab keeps its own
        // display mode.
        assertEquals(0, listenDisplay.getDisplayedChild());
        activity.findViewById(R.id.btnStyle).performClick();
        assertEquals(1, listenDisplay.getDisplayedChild());
    }

    @Test
    public void aHeartMarksAFavouriteAndTheFilterShowsOnlyFavourites() throws Exception {
        MainActivity activity = launchAndDownload();
        activity.findViewById(R.id.btnStyle).performClick();
        idle();

        // Tapping the heart in grid cell 1 is expected to store ocean as a favourite and swap the
        // heart to the like drawable.
        cell(activity, R.id.grImage, 1).findViewById(R.id.imgvIsFavorite).performClick();
        assertTrue(activity.getDBHelper().isFavorite("ocean"));
        assertEquals(R.drawable.like, imageOf(cell(activity, R.id.grImage, 1), R.id.imgvIsFavorite));

        GridView grid = (GridView) activity.findViewById(R.id.grImage);
        // The favourite button toggles a filter: the first press leaves only ocean, and the second
        // restores the whole catalog.
        activity.findViewById(R.id.btnFavorite).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("ocean", listenModel(activity, 0).getKey());
        activity.findViewById(R.id.btnFavorite).performClick();
        assertEquals(CATALOG.length, grid.getAdapter().getCount());
    }

    @Test
    public void tappingAFreeSoundPlaysItAndThePlayIconStopsIt() throws Exception {
        MainActivity activity = launchAndDownload();
        activity.findViewById(R.id.btnStyle).performClick();
        idle();
        // The child count is saved before playing so that the cell's later rebinding can be
        // checked for not adding a second thumbnail.
        int cellViews = cell(activity, R.id.grImage, 0).getChildCount();

        thumbnail(cell(activity, R.id.grImage, 0)).performClick();
        idle();
        // Robolectric's media player only reports prepared when told to; this fires the app's
        // prepared listener on the first recorded player.
        shadowOf(players.get(0)).invokePreparedListener();
        waitFor("the sound to play", () -> players.get(0).isPlaying());
        assertEquals("a rebound cell holds one thumbnail", cellViews, cell(activity, R.id.grImage, 0).getChildCount());

        // playWindow must hold the full path of rain's file, built from Constants.SOUND_PATH.
        assertEquals(Constants.SOUND_PATH + "rain.mp3", activity.playWindow.getSoundPath());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPlayer).getVisibility());
        assertEquals(R.drawable.stopx2, imageOf(activity.getWindow().getDecorView(), R.id.imgvPlaySmall));
        TextView label = (TextView) cell(activity, R.id.grImage, 0).findViewById(R.id.tvIsPlaying);
        // With no loop timer set, the label reads "00:00:01"; the timer test below expects
        // "1:10:00" once a loop is on.
        assertEquals("00:00:01", label.getText().toString());

        // The small play icon toggles: this tap pauses and shows playx2, and the next tap resumes.
        activity.findViewById(R.id.imgvPlaySmall).performClick();
        assertFalse(players.get(0).isPlaying());
        assertEquals(R.drawable.playx2, imageOf(activity.getWindow().getDecorView(), R.id.imgvPlaySmall));

        // The second start must finish within one second, in nanoseconds, because only the first
        // play may wait for preparation.
        long start = System.nanoTime();
        activity.findViewById(R.id.imgvPlaySmall).performClick();
        shadowOf(players.get(0)).invokePreparedListener();
        assertTrue("only the first play waits", System.nanoTime() - start < 1000000000L);
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void aRecreatedScreenPlaysFromItsSlidesAndTheOldMixTabStopsListening() throws Exception {
        // The activity is built by hand rather than through launch so that the controller can
        // recreate it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForDownloads(controller.get(), 7);

        // recreate destroys the activity and builds a new one, so controller.get() afterwards
        // returns the new instance; the old reference would point at the destroyed screen.
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        // Tapping page 1 of the Listen slide view is expected to play ocean.
        thumbnail(slidePage(activity, R.id.vpImageSlideListen, 1)).performClick();
        idle();

        assertEquals(Constants.SOUND_PATH + "ocean.mp3", activity.playWindow.getSoundPath());
        // Exactly one receiver for "mix_completed" must remain after recreation; two would mean
        // the destroyed instance's Mix tab still listens.
        assertEquals(1, ((List<?>) localReceivers(activity).get("mix_completed")).size());
    }

    @Test
    public void theTimersOnLoopsThePlayAndShowsItsTimeOffClearsIt() throws Exception {
        final MainActivity activity = launchAndDownload();
        activity.findViewById(R.id.btnStyle).performClick();
        idle();
        // A one-element array lets the anonymous receiver increment a count that the test reads
        // afterwards.
        final int[] durationBroadcasts = new int[1];
        // Counts "duration" broadcasts sent through LocalBroadcastManager, to show that an active
        // timer suppresses them.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                durationBroadcasts[0]++;
            }
        }, new android.content.IntentFilter("duration"));
        assertEquals(R.drawable.timer_off, imageOf(activity.getWindow().getDecorView(), R.id.imgvTimer));

        activity.findViewById(R.id.imgvTimer).performClick();
        // The timer popup is the latest popup window Robolectric recorded; its content view holds
        // the hour and minute buttons and the ON and OFF icons.
        View timer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        chooseTime(timer, R.id.imgvHours, "1");
        chooseTime(timer, R.id.imgvMinutes, "10");
        timer.findViewById(R.id.imgvON).performClick();
        idle();
        // The chosen 1 hour 10 minutes is echoed in a toast and later shown as the label "1:10:00"
        // when a sound plays.
        assertEquals("Loop in: 1 hours 10 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.timer_on, imageOf(activity.getWindow().getDecorView(), R.id.imgvTimer));
        thumbnail(cell(activity, R.id.grImage, 0)).performClick();
        idle();
        assertEquals("1:10:00", ((TextView) cell(activity, R.id.grImage, 0).findViewById(R.id.tvIsPlaying)).getText().toString());
        // While the timer is on, playing sends no "duration" broadcast; after it is turned off,
        // the next play sends exactly one.
        assertEquals(0, durationBroadcasts[0]);

        activity.findViewById(R.id.imgvTimer).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.imgvOFF).performClick();
        idle();
        assertEquals("No loop!", ShadowToast.getTextOfLatestToast());
        // thePlayTime is read directly to confirm that OFF cleared the timer state and not only
        // the icon.
        assertFalse(activity.thePlayTime.isOn());
        assertEquals(R.drawable.timer_off, imageOf(activity.getWindow().getDecorView(), R.id.imgvTimer));
        thumbnail(cell(activity, R.id.grImage, 0)).performClick();
        idle();
        assertEquals("00:00:01", ((TextView) cell(activity, R.id.grImage, 0).findViewById(R.id.tvIsPlaying)).getText().toString());
        assertEquals(1, durationBroadcasts[0]);
    }

    /**
     * Opens the hour or minute chooser from the timer popup and clicks every list row whose text
     * equals value. If no row matches, nothing is clicked and the later assertions fail.
     */
    private static void chooseTime(View timer, int buttonId, String value) {
        timer.findViewById(buttonId).performClick();
        // The chooser appears as a dialog, so its list is looked up in the latest dialog
        // Robolectric recorded.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvTime);
        for (int i = 0; i < list.getCount(); i++) {
            if (value.equals(list.getItemAtPosition(i).toString())) {
                // The click is sent with a null view and with both position and id set to i.
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void theVolumeBarSetsTheMusicVolumeAndFollowsItsChanges() throws Exception {
        MainActivity activity = launchAndDownload();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) activity.findViewById(R.id.sbVolume);

        // Moving the bar to 5 must set the music stream to 5, so progress maps one to one onto
        // stream volume.
        volume.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The volume is changed outside the bar and the system's volume-change action is
        // broadcast; after idling, the bar must follow to 2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        assertEquals(2, volume.getProgress());
    }

    @Test
    public void aMixWhoseSoundFileIsGoneLeavesTheMixTabAndTheDatabase() throws Exception {
        MainActivity first = launchAndDownload();
        // A mix key is added to the database without any rain_ocean.mp3 on disk.
        first.getDBHelper().createSleepySoundKey("rain_ocean", Constants.FALSE);

        // A second launch reads that database; the Mix tab must show nothing, and the key must be
        // deleted because its file is missing.
        MainActivity activity = launch();
        activity.findViewById(R.id.btnMix).performClick();
        idle();

        assertEquals(0, ((GridView) activity.findViewById(R.id.grImageMix)).getAdapter().getCount());
        assertFalse(activity.getDBHelper().getSleepySoundKeys().contains("rain_ocean"));
    }
}

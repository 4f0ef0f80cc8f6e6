/*
 * Base for tests that run MainActivity under Robolectric. Before each test it starts the media
 * server, records every MediaPlayer created, and registers each served MP3 with its real length
 * under the external SleepSounds/sounds folder; after each test it nulls the static singletons so
 * the next test's application builds new ones. The static helpers launch the activity, drain the
 * main looper, poll for background work, find grid cells, slide pages and their images, and check
 * which files the start-up download left on disk.
 */
package com.zalratia.sleepsounds.relaxmelodies;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.zalratia.sleepsounds.relaxmelodies.model.SleepySoundModel;

import appstore.AppStore;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import mediaserver.MediaServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity under Robolectric, the phone's stand-in, and does the device's part that
 * Robolectric lacks: the Visualizer's capture range and the real lengths of the sounds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.VisualizerWithRange.class)
public abstract class AppTestBase {
    /**
     * The served sound files; their names are what startMediaServer registers.
     */
    static final File MEDIA = new File("stubs/media-server/www/sleepysounds/sounds");
    /**
     * Read by index in allDownloaded, which expects the first entries to be the ones that get a
     * sound on an unactivated device.
     */
    static final String[] CATALOG = {"rain", "ocean", "forest", "wind", "fire", "birds", "creek", "thunder", "night", "waterfall"};

    /**
     * Overrides only these two static calls with fixed values; the rest of the shadow's behaviour
     * is unchanged.
     */
    @Implements(Visualizer.class)
    public static class VisualizerWithRange extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    /** Every MediaPlayer the app makes, in order: MainActivity's mp1 and mp2 come first. */
    static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void startMediaServer() throws Exception {
        MediaServer.start();
        // The list is static, so it is emptied before the listener starts filling it for this
        // test.
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File sounds = new File(Environment.getExternalStorageDirectory(), "SleepSounds/sounds");
        for (File file : MEDIA.listFiles()) {
            // Registers each file with both the player and the metadata shadows, so duration
            // queries return the MP3's real length.
            registerSound(new File(sounds, file.getName()).getPath(), durationOf(file));
        }
    }

    /**
     * Robolectric gives each test a new application, but the singletons would keep the last one's.
     */
    @After
    public void resetSingletons() throws Exception {
        // Resets the store's paid flag so a purchase in one test does not carry into the next.
        AppStore.setPaid(false);
        clear(Device.class, "instance");
        clear(PlayTime.class, "instance");
        // LocalBroadcastManager keeps its own static instance, which would still hold the previous
        // test's context and receivers.
        clear(LocalBroadcastManager.class, "mInstance");
    }

    private static void clear(Class<?> singleton, String field) throws Exception {
        Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        // Passing null as the target sets a static field.
        instance.set(null, null);
    }

    /**
     * The receivers that LocalBroadcastManager holds, by action.
     */
    static Map<?, ?> localReceivers(Context context) throws Exception {
        // Reads the manager's private action map, so tests can check which receivers are still
        // registered.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        return (Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(context));
    }

    /**
     * What a device's media player and metadata reader would find in the file.
     */
    static void registerSound(String path, int milliseconds) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(milliseconds));
    }

    static int durationOf(File mp3) throws Exception {
        InputStream in = new FileInputStream(mp3);
        Bitstream bitstream = new Bitstream(in);
        float milliseconds = 0;
        Header header;
        while ((header = bitstream.readFrame()) != null) {
            // Adds up each frame's duration; at 44.1 kHz an MPEG-1 Layer III frame holds 1152
            // samples, about 26.12 ms, so 100 frames round to 2612 ms.
            milliseconds += header.ms_per_frame();
            bitstream.closeFrame();
        }
        // The loop ends when readFrame returns null at the end of the file; only the stream is
        // closed.
        in.close();
        return Math.round(milliseconds);
    }

    static MainActivity launch() {
        // setup takes the activity through create, start and resume, and idle then runs what those
        // steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        // Runs the main looper's pending tasks, such as the Runnable that downloadMissing posts
        // with runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds of idling plus a 50 ms sleep, so a condition gets about 15 seconds
        // before the test fails.
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The grid cell shown for a position, once the grid is laid out.
     */
    static ViewGroup cell(MainActivity activity, int gridId, int position) {
        GridView grid = (GridView) activity.findViewById(gridId);
        // getChildAt counts only the laid-out children, so the position is shifted by the first
        // visible one.
        return (ViewGroup) grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /**
     * The slide page shown for a position, once the pager has turned to it.
     */
    static ViewGroup slidePage(MainActivity activity, int pagerId, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(pagerId);
        // false turns the page without animation, so one idle is enough for it to settle.
        pager.setCurrentItem(position, false);
        idle();
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // For a page the pager already holds, instantiateItem returns that fragment rather than
        // making a new one.
        return (ViewGroup) ((Fragment) adapter.instantiateItem(pager, position)).getView().findViewById(R.id.rlRoot);
    }

    /**
     * The thumbnail that plays a cell's or a slide page's sound: the last one added, under the
     * bar that the adapters add last.
     */
    static View thumbnail(ViewGroup cell) {
        // Takes the second-to-last child, skipping the bar at the end.
        return cell.getChildAt(cell.getChildCount() - 2);
    }

    static int imageOf(View view, int imageViewId) {
        // Gives the resource id the drawable was made from, so tests can compare it with ids such
        // as R.drawable.timer_on.
        return shadowOf(((ImageView) view.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Starts the app and waits until its start's downloads are on disk and in the Listen tab.
     */
    static MainActivity launchAndDownload() throws Exception {
        MainActivity activity = launch();
        // 7 matches MainActivity's FREE_SOUNDS, the number of sounds an unactivated device
        // downloads.
        waitForDownloads(activity, 7);
        return activity;
    }

    static void waitForDownloads(final MainActivity activity, final int sounds) throws Exception {
        // The model check makes sure the main-thread refresh after the downloads has run, not just
        // that the files exist; the last free position is sounds - 1.
        waitFor("the downloads", () -> allDownloaded(sounds) && listenModel(activity, sounds - 1).isPurchase());
    }

    static SleepySoundModel listenModel(MainActivity activity, int position) {
        return (SleepySoundModel) ((GridView) activity.findViewById(R.id.grImage)).getAdapter().getItem(position);
    }

    static boolean allDownloaded(int sounds) {
        File root = new File(Environment.getExternalStorageDirectory(), "SleepSounds");
        for (int i = 0; i < CATALOG.length; i++) {
            // Every entry needs its "L" image, and an MP3 exactly when its index is below sounds:
            // with 7, rain through creek must have one and thunder, night and waterfall must not.
            if (!new File(root, "images/" + CATALOG[i] + "L@2x.jpg").exists()
                    || (i < sounds) != new File(root, "sounds/" + CATALOG[i] + ".mp3").exists()) {
                return false;
            }
        }
        return true;
    }
}

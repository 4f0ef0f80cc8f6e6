/*
 * Builds the single screen and ties its parts together: onCreate resolves the media folders on
 * external storage, seeds the database with the catalog's keys the first time, stacks the Listen
 * and Mix fragments in one container, and starts a background download of missing images and
 * sounds. Buttons go through onClick to the fragment of the current tab, while play requests
 * arrive as local broadcasts and go to the shared PlaySoundWindow. The tab index, the per-tab grid
 * and favourite flags and the lazily created player window are state kept across those calls.
 * requestPurchase activates the Device and reruns the same download with every sound allowed.
 */
package com.zalratia.sleepsounds.relaxmelodies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalratia.sleepsounds.relaxmelodies.fragment.ListenFragment;
import com.zalratia.sleepsounds.relaxmelodies.fragment.MixFragment;
import com.zalratia.sleepsounds.relaxmelodies.helper.DBHelper;
import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;
import com.zalratia.sleepsounds.relaxmelodies.utils.Utils;
import com.zalratia.sleepsounds.relaxmelodies.utils.VolumeChangedEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import appstore.AppStore;

/**
 * The app's one screen: the Listen and Mix tabs with their grid/slide and favourites switches,
 * the player bar, the sleep timer, the mixer and the volume. On start it stores the sound catalog
 * and downloads the media that are missing.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Asset file read in onCreate to seed the database's keys.
     */
    private static final String CATALOG = "sounds.plist";
    /**
     * Product id passed to AppStore.purchase in requestPurchase.
     */
    private static final String FULL_VERSION = "full_version";
    /**
     * The catalog's first sounds are free, as Utils.checkMissingFile expects.
     */
    private static final int FREE_SOUNDS = 7;

    /**
     * Static so other classes can reach the application context through getContext(); it is set in
     * onCreate, so it stays null until the activity is first created.
     */
    private static Context context;
    /**
     * Both shared statics are set in onCreate and read by MixerDialog, which hands them to its
     * adapters.
     */
    public static ImageLoader mImageLoader;
    public static DisplayImageOptions mDisplayImageOptions;
    public PlayTime thePlayTime;
    public PlaySoundWindow playWindow;
    private DBHelper dbHelper;
    private Device device;
    private ListenFragment listenFragment;
    private MixFragment mixFragment;
    /**
     * The shown tab, numbered as the adapters number it: 0 Listen, 1 Mix.
     */
    private int tab;
    /**
     * Indexed by tab; both start false, so the first style press on a tab switches it to "grid".
     */
    private final boolean[] showingGrid = new boolean[2];
    /**
     * Indexed by tab; onClick passes the value held before the press to the fragment and only then
     * flips it, so the first press passes false.
     */
    private final boolean[] showingFavorite = new boolean[2];
    /**
     * Guards playWindow.createWindow so the window is built once, on the first "play_sound"
     * broadcast.
     */
    private boolean windowCreated;
    private ImageView imgvTimer;
    private VolumeChangedEvent volumeChangedEvent;

    public static Context getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are made anew on every start: their pages hold live lists that no saved
        // state carries, so none is restored.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // Must be set before the image loader's init below, which is given this context.
        context = getApplicationContext();

        File root = new File(Environment.getExternalStorageDirectory(), Constants.FOLDER_NAME);
        // The trailing "/" is needed because download builds the local file as folder plus file
        // name by plain concatenation.
        Constants.IMAGE_PATH = new File(root, Constants.IMAGES) + "/";
        Constants.SOUND_PATH = new File(root, Constants.SOUNDS) + "/";
        // mkdirs also makes the root folder; once the folders exist it changes nothing.
        new File(Constants.IMAGE_PATH).mkdirs();
        new File(Constants.SOUND_PATH).mkdirs();

        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(ImageLoaderConfiguration.createDefault(context));
        mDisplayImageOptions = Utils.initDisplayImageOptions();
        dbHelper = new DBHelper(this);
        thePlayTime = PlayTime.Instance();
        device = Device.getInstant(this);

        // The catalog is stored only while no keys are stored; the non-greedy pattern takes the
        // text of each string element in file order, so
        // "<string>rain</string><string>ocean</string>" stores rain and then ocean, and that
        // stored order decides which sounds count as free.
        if (dbHelper.getSleepySoundKeys() == null) {
            Matcher catalog = Pattern.compile("<string>(.*?)</string>").matcher(Utils.readPlistFromAssets(this, CATALOG));
            while (catalog.find()) {
                dbHelper.createSleepySoundKey(catalog.group(1), Constants.FALSE);
            }
        }

        listenFragment = new ListenFragment();
        mixFragment = new MixFragment();
        // Both fragments stay in the same container for the activity's whole life; showTab only
        // shows one and hides the other, so each keeps its state while hidden.
        getSupportFragmentManager().beginTransaction().add(R.id.flContent, listenFragment)
                .add(R.id.flContent, mixFragment).hide(mixFragment).commit();

        // Two players, each with a Visualizer bound to its own audio session, are handed to
        // PlaySoundWindow.
        MediaPlayer mp1 = new MediaPlayer();
        MediaPlayer mp2 = new MediaPlayer();
        playWindow = new PlaySoundWindow(this, (LinearLayout) findViewById(R.id.llPlayer),
                new Visualizer(mp1.getAudioSessionId()), new Visualizer(mp2.getAudioSessionId()), mp1, mp2);
        // One receiver serves both actions; it tells requests apart by the "message" extra, not by
        // the action.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, new IntentFilter("play"));
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, new IntentFilter("pause"));

        for (int id : new int[]{R.id.btnListen, R.id.btnMix, R.id.btnStyle, R.id.btnFavorite, R.id.imgvTimer, R.id.btnMixer}) {
            findViewById(id).setOnClickListener(this);
        }
        // setImageTimer reads this field, so it is set before the first call.
        imgvTimer = (ImageView) findViewById(R.id.imgvTimer);
        setImageTimer();

        SeekBar sbVolume = (SeekBar) findViewById(R.id.sbVolume);
        Utils.initVolumeControls(this, sbVolume);
        volumeChangedEvent = new VolumeChangedEvent(this, sbVolume);
        // This system broadcast keeps the seek bar in step when the volume changes outside the
        // app; the receiver is removed in onDestroy.
        registerReceiver(volumeChangedEvent, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));

        ArrayList<String> keys = getSingleKeys();
        // Downloads start only when Utils.checkMissingFile returns false for the single keys and
        // the current activation; without a network only a toast is shown and nothing is retried
        // during this start.
        if (!Utils.checkMissingFile(keys, device.isActivated())) {
            if (Utils.checkNetworkState(this)) {
                downloadMissing(keys);
            } else {
                Toast.makeText(this, "No network: the sounds can't be downloaded", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in onCreate: the player one with LocalBroadcastManager,
        // the volume one with the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        unregisterReceiver(volumeChangedEvent);
        super.onDestroy();
    }

    public DBHelper getDBHelper() {
        return dbHelper;
    }

    public ListenFragment getListenFragment() {
        return listenFragment;
    }

    public MixFragment getMixFragment() {
        return mixFragment;
    }

    public void setImageTimer() {
        imgvTimer.setImageResource(thePlayTime.isOn() ? R.drawable.timer_on : R.drawable.timer_off);
    }

    /**
     * Asks the app store for the full version. Once it is paid the device is activated and the
     * sounds that are still missing are downloaded.
     */
    public void requestPurchase() {
        // Activation and the download happen only when purchase returns true; the download then
        // fetches every missing sound, since downloadMissing reads the activation again.
        if (AppStore.purchase(this, FULL_VERSION)) {
            device.activate();
            downloadMissing(getSingleKeys());
        } else {
            Toast.makeText(this, "The purchase was not made: the sound stays locked", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnListen:
                showTab(0);
                break;
            case R.id.btnMix:
                showTab(1);
                break;
            case R.id.btnStyle:
                // Flips only the current tab's flag and sends the matching style name to that
                // tab's fragment.
                showingGrid[tab] = !showingGrid[tab];
                String style = showingGrid[tab] ? "grid" : "slide";
                if (tab == 0) {
                    listenFragment.changeStyleDisplay(style);
                } else {
                    mixFragment.changeStyleDisplay(style);
                }
                break;
            case R.id.btnFavorite:
                if (tab == 0) {
                    listenFragment.showListFavorite(showingFavorite[tab]);
                } else {
                    mixFragment.showListFavorite(showingFavorite[tab]);
                }
                showingFavorite[tab] = !showingFavorite[tab];
                break;
            case R.id.imgvTimer:
                new SetPlayTime(this).setPlayTime();
                break;
            case R.id.btnMixer:
                new MixerDialog(this).show();
                break;
            default:
                break;
        }
    }

    /**
     * Records the tab first, since onClick's style and favourite cases read it to pick the
     * fragment and the flag.
     */
    private void showTab(int newTab) {
        tab = newTab;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (tab == 0) {
            transaction.show(listenFragment).hide(mixFragment);
        } else {
            transaction.show(mixFragment).hide(listenFragment);
        }
        transaction.commit();
    }

    /**
     * The catalog's keys in their stored order; keys with "_" are mixes.
     */
    private ArrayList<String> getSingleKeys() {
        // For stored keys rain, ocean and rain_ocean this returns rain and ocean; a key's index in
        // this list is what downloadMissing compares with FREE_SOUNDS.
        ArrayList<String> keys = new ArrayList<String>();
        for (String key : dbHelper.getSleepySoundKeys()) {
            if (!key.contains("_")) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Downloads, in the background, both images of every key and the sounds of the free keys (of
     * all keys on an activated device) that are not there yet, then updates the Listen tab.
     */
    private void downloadMissing(final ArrayList<String> keys) {
        // Read once before the thread starts, so an activation during the download does not widen
        // this run.
        final boolean activated = device.isActivated();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.get(i);
                    // The plain and the "L" image of a key are both fetched whether or not its
                    // sound is.
                    download(Constants.URL_IMAGES, Constants.IMAGE_PATH, Utils.getImageFromKey(key, ""));
                    download(Constants.URL_IMAGES, Constants.IMAGE_PATH, Utils.getImageFromKey(key, "L"));
                    // With FREE_SOUNDS at 7, keys at positions 0 to 6 get their sound on any
                    // device and the rest only once activated.
                    if (activated || i < FREE_SOUNDS) {
                        download(Constants.URL_SOUNDS, Constants.SOUND_PATH, Utils.getSoundFromKey(key));
                    }
                }
                // The fragment's views may only be touched on the main thread, so the refresh is
                // posted there after every download has been tried.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listenFragment.setPurchased();
                        listenFragment.refresh();
                    }
                });
            }
        }).start();
    }

    private static void download(String url, String folder, String fileName) {
        // An existing file counts as done, so reruns fetch only what is absent; a partly written
        // file from a failed copy is deleted in the catch so the next run tries it again.
        File file = new File(folder + fileName);
        if (file.exists()) {
            return;
        }
        try {
            // The remote address is the base URL joined to the same file name used for the local
            // path.
            InputStream in = new URL(url + fileName).openStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The nested finally blocks close the output and then the input even when
                    // copying throws.
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender puts the request in the "message" extra and, for "play_sound", the file
            // in "path".
            String message = intent.getStringExtra("message");
            if ("play_sound".equals(message)) {
                playWindow.setSoundPath(intent.getStringExtra("path"));
                // Created on the first play only; later plays reuse the window and just change its
                // path.
                if (!windowCreated) {
                    playWindow.createWindow();
                    windowCreated = true;
                }
                playWindow.play();
            } else if ("stop_play".equals(message)) {
                playWindow.stopSound();
            }
        }
    };
}

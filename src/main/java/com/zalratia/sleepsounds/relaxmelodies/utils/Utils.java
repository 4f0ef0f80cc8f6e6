/*
 * Static helpers for a sound-playback screen. They bind a seek bar to the music stream volume,
 * feed waveform captures into a VisualizerView, and build image and sound file names from a key.
 * They also compose thumbnail views from one to five images. Every key-derived file is
 * Constants.IMAGE_PATH or Constants.SOUND_PATH plus the name from getImageFromKey or
 * getSoundFromKey, so makeThumbnail, checkItemPurchase and checkMissingFile all look for the same
 * files. Other helpers send a local pause broadcast, test mobile or wifi connectivity, read an
 * asset as one string and format a sound's duration, and no state is kept between calls.
 */
package com.zalratia.sleepsounds.relaxmelodies.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Utils {

    /**
     * Sets the seek bar's range to 0..max volume of STREAM_MUSIC and its position to the current
     * volume, then writes every progress change back to that stream. The listener also fires when
     * progress is set from code, for example by VolumeChangedEvent syncing the bar, and then just
     * writes the same value back. Any exception, such as a null seek bar, is printed and leaves
     * the bar unconfigured.
     */
    public static void initVolumeControls(Context context, SeekBar sbVolume) {
        try {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Max is set before progress because SeekBar clamps progress to its current max, so
            // the reverse order could cut a volume above the default max of 100.
            sbVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The progress value is already within 0..max, so it is used directly as the
                    // volume index; flags 0 means no system volume panel or sound is shown.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The capture size can only be changed while the Visualizer is disabled, so the order disable,
     * resize, register, enable must be kept; setCaptureSize on an enabled Visualizer throws
     * IllegalStateException. Index 1 of getCaptureSizeRange is the largest size allowed.
     * Registration asks for half the maximum capture rate, a value in milliHertz, with waveform
     * data on and FFT data off.
     */
    public static void setupVisualizerFxAndUI(final VisualizerView visualizerView, Visualizer visualizer) {
        // Disable Visualizer while we setup
        visualizer.setEnabled(false);

        // Set capture size
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

        // Create the Visualizer OnDataCaptureListener which will update the UI on new audio data
        Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                // Each waveform capture holds capture-size bytes and goes to the view unchanged.
                visualizerView.updateVisualizer(bytes);
            }

            // FFT delivery was turned off by the last argument at registration, so this is never
            // given data and stays empty.
            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        };

        // Register the Visualizer.OnDataCaptureListener callback
        visualizer.setDataCaptureListener(
                captureListener, Visualizer.getMaxCaptureRate() / 2, true, false);

        // Enable the Visualizer
        visualizer.setEnabled(true);
    }

    public static String getImageFromKey(String key, String size) {
        return key + size + "@2x.jpg";
    }

    /**
     * Key plus ".mp3", so "rain" gives "rain.mp3"; callers prepend Constants.SOUND_PATH.
     */
    public static String getSoundFromKey(String key) {
        return key + ".mp3";
    }

    /**
     * No placeholder is shown while loading, for an empty URI or on failure. Decoded bitmaps are
     * kept in the memory cache but never written to the disk cache, and EXIF orientation is
     * honoured. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, with no alpha. Images
     * fade in over 100 ms and are downsampled by an integer factor while decoding.
     */
    public static DisplayImageOptions initDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(null).showImageForEmptyUri(null).showImageOnFail(null).cacheInMemory(true)
                .cacheOnDisk(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(100)).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
    }

    public static RelativeLayout makeThumbnail(String key, Context context, ImageLoader imageLoader, DisplayImageOptions displayImageOptions,
                                               String sizeImage, int width, int height, final RelativeLayout rlRoot) {
        final RelativeLayout rlImageThumbnail = new RelativeLayout(context);
        final RelativeLayout.LayoutParams paramsAllCase = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsAllCase.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        if (key != null) {
            String[] arrName;
            // String.split drops trailing empty parts, so "a_" yields one part. A leading or
            // doubled "_" keeps an empty part, whose image name is just the size suffix plus
            // "@2x.jpg".
            if (key.contains("_")) {
                arrName = key.split("_");
            } else {
                arrName = new String[]{key};
            }

            switch (arrName.length) {
                // CENTER_CROP scales the image to cover the whole view and trims the overflow
                // evenly from both sides.
                case 1:
                    final ImageView imgvImageThumbnailCase1 = new ImageView(context);
                    imgvImageThumbnailCase1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[0], sizeImage),
                            imgvImageThumbnailCase1, displayImageOptions);
                    rlImageThumbnail.addView(imgvImageThumbnailCase1, paramsAllCase);
                    break;
                // Width 0 with weight 1 out of a sum of 2 gives each image exactly half of the
                // row, whatever the image sizes.
                case 2:
                    final ImageView imgvImageThumbnailCase21 = new ImageView(context);
                    final ImageView imgvImageThumbnailCase22 = new ImageView(context);
                    imgvImageThumbnailCase21.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgvImageThumbnailCase22.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[0], sizeImage),
                            imgvImageThumbnailCase21, displayImageOptions);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[1], sizeImage),
                            imgvImageThumbnailCase22, displayImageOptions);

                    LinearLayout llImageThumbnailCase2 = new LinearLayout(context);
                    llImageThumbnailCase2.setOrientation(LinearLayout.HORIZONTAL);
                    llImageThumbnailCase2.setWeightSum(2f);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    params1.weight = 1.0f;
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    params2.weight = 1.0f;
                    llImageThumbnailCase2.addView(imgvImageThumbnailCase21, params1);
                    llImageThumbnailCase2.addView(imgvImageThumbnailCase22, params2);
                    rlImageThumbnail.addView(llImageThumbnailCase2, paramsAllCase);
                    break;
                // One LayoutParams object is shared by all three views; each takes weight 1 of a
                // sum of 3, so each gets a third of the row.
                case 3:
                    final ImageView imgvImageThumbnailCase31 = new ImageView(context);
                    final ImageView imgvImageThumbnailCase32 = new ImageView(context);
                    final ImageView imgvImageThumbnailCase33 = new ImageView(context);
                    imgvImageThumbnailCase31.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgvImageThumbnailCase32.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgvImageThumbnailCase33.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[0], sizeImage),
                            imgvImageThumbnailCase31, displayImageOptions);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[1], sizeImage),
                            imgvImageThumbnailCase32, displayImageOptions);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[2], sizeImage),
                            imgvImageThumbnailCase33, displayImageOptions);

                    LinearLayout llImageThumbnailCase3 = new LinearLayout(context);
                    llImageThumbnailCase3.setOrientation(LinearLayout.HORIZONTAL);
                    llImageThumbnailCase3.setWeightSum(3f);
                    LinearLayout.LayoutParams paramsCase3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    paramsCase3.weight = 1.0f;
                    llImageThumbnailCase3.addView(imgvImageThumbnailCase31, paramsCase3);
                    llImageThumbnailCase3.addView(imgvImageThumbnailCase32, paramsCase3);
                    llImageThumbnailCase3.addView(imgvImageThumbnailCase33, paramsCase3);
                    rlImageThumbnail.addView(llImageThumbnailCase3, paramsAllCase);
                    break;
                // A horizontal row of two vertical columns: the left column holds parts 0 and 1
                // top to bottom, the right holds parts 2 and 3. The vertical params use height 0
                // with weight 1, so each image gets half its column's height.
                case 4:
                    final ImageView imgvImageThumbnailCase41 = new ImageView(context);
                    final ImageView imgvImageThumbnailCase42 = new ImageView(context);
                    final ImageView imgvImageThumbnailCase43 = new ImageView(context);
                    final ImageView imgvImageThumbnailCase44 = new ImageView(context);
                    imgvImageThumbnailCase41.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgvImageThumbnailCase42.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgvImageThumbnailCase43.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgvImageThumbnailCase44.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[0], sizeImage),
                            imgvImageThumbnailCase41, displayImageOptions);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[1], sizeImage),
                            imgvImageThumbnailCase42, displayImageOptions);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[2], sizeImage),
                            imgvImageThumbnailCase43, displayImageOptions);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[3], sizeImage),
                            imgvImageThumbnailCase44, displayImageOptions);

                    LinearLayout llImageThumbnailCase4 = new LinearLayout(context);
                    llImageThumbnailCase4.setOrientation(LinearLayout.HORIZONTAL);
                    llImageThumbnailCase4.setWeightSum(2f);

                    LinearLayout llImageThumbnailCase41 = new LinearLayout(context);
                    llImageThumbnailCase41.setOrientation(LinearLayout.VERTICAL);
                    llImageThumbnailCase41.setWeightSum(2f);
                    LinearLayout llImageThumbnailCase42 = new LinearLayout(context);
                    llImageThumbnailCase42.setOrientation(LinearLayout.VERTICAL);
                    llImageThumbnailCase42.setWeightSum(2f);
                    LinearLayout.LayoutParams paramsCase4Horizontal = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    paramsCase4Horizontal.weight = 1.0f;
                    LinearLayout.LayoutParams paramsCase4Vertical = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    paramsCase4Vertical.weight = 1.0f;

                    llImageThumbnailCase41.addView(imgvImageThumbnailCase41, paramsCase4Vertical);
                    llImageThumbnailCase41.addView(imgvImageThumbnailCase42, paramsCase4Vertical);
                    llImageThumbnailCase42.addView(imgvImageThumbnailCase43, paramsCase4Vertical);
                    llImageThumbnailCase42.addView(imgvImageThumbnailCase44, paramsCase4Vertical);
                    llImageThumbnailCase4.addView(llImageThumbnailCase41, paramsCase4Horizontal);
                    llImageThumbnailCase4.addView(llImageThumbnailCase42, paramsCase4Horizontal);

                    rlImageThumbnail.addView(llImageThumbnailCase4, paramsAllCase);
                    break;
                // The first four parts form the same grid as in case 4. The fifth view is added to
                // rlImageThumbnail after the grid, so the RelativeLayout draws it on top. Its
                // black background shows while its image loads, since no placeholder is set.
                case 5:
                    final ImageView imgvImageThumbnailCase51 = new ImageView(context);
                    final ImageView imgvImageThumbnailCase52 = new ImageView(context);
                    final ImageView imgvImageThumbnailCase53 = new ImageView(context);
                    final ImageView imgvImageThumbnailCase54 = new ImageView(context);
                    final ImageView imgvImageThumbnailCase55 = new ImageView(context);
                    imgvImageThumbnailCase51.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgvImageThumbnailCase52.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgvImageThumbnailCase53.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgvImageThumbnailCase54.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgvImageThumbnailCase55.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[0], sizeImage),
                            imgvImageThumbnailCase51, displayImageOptions);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[1], sizeImage),
                            imgvImageThumbnailCase52, displayImageOptions);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[2], sizeImage),
                            imgvImageThumbnailCase53, displayImageOptions);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[3], sizeImage),
                            imgvImageThumbnailCase54, displayImageOptions);
                    imageLoader.displayImage("file://" + Constants.IMAGE_PATH + getImageFromKey(arrName[4], sizeImage),
                            imgvImageThumbnailCase55, displayImageOptions);
                    imgvImageThumbnailCase55.setBackgroundColor(Color.BLACK);

                    LinearLayout llImageThumbnailCase5 = new LinearLayout(context);
                    llImageThumbnailCase5.setOrientation(LinearLayout.HORIZONTAL);
                    llImageThumbnailCase5.setWeightSum(2f);

                    LinearLayout llImageThumbnailCase51 = new LinearLayout(context);
                    llImageThumbnailCase51.setOrientation(LinearLayout.VERTICAL);
                    llImageThumbnailCase51.setWeightSum(2f);
                    LinearLayout llImageThumbnailCase52 = new LinearLayout(context);
                    llImageThumbnailCase52.setOrientation(LinearLayout.VERTICAL);
                    llImageThumbnailCase52.setWeightSum(2f);
                    LinearLayout.LayoutParams paramsCase5Horizontal = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    paramsCase5Horizontal.weight = 1.0f;
                    LinearLayout.LayoutParams paramsCase5Vertical = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    paramsCase5Vertical.weight = 1.0f;

                    llImageThumbnailCase51.addView(imgvImageThumbnailCase51, paramsCase5Vertical);
                    llImageThumbnailCase51.addView(imgvImageThumbnailCase52, paramsCase5Vertical);
                    llImageThumbnailCase52.addView(imgvImageThumbnailCase53, paramsCase5Vertical);
                    llImageThumbnailCase52.addView(imgvImageThumbnailCase54, paramsCase5Vertical);

                    llImageThumbnailCase5.addView(llImageThumbnailCase51, paramsCase5Horizontal);
                    llImageThumbnailCase5.addView(llImageThumbnailCase52, paramsCase5Horizontal);
                    rlImageThumbnail.addView(llImageThumbnailCase5, paramsAllCase);

                    // Only both values being 0 takes this branch. Width 0 with height 100 goes to
                    // the else branch and gets 0x50 params, so the fifth image is not visible.
                    if (width == 0 && height == 0) {
                        // The fifth view is sized from rlRoot after its next layout pass; a
                        // 300x200 rlRoot gives a centered 150x100 view.
                        rlRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { // The layout is defined at last here
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself first so it runs once; a second run
                                // would add the same view again, which throws
                                // IllegalStateException because it already has a parent. Before
                                // JELLY_BEAN only the removeGlobalOnLayoutListener spelling
                                // exists.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    rlRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    rlRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                // These locals shadow the parameters and hold rlRoot's measured
                                // size, not the thumbnail's.
                                int width = rlRoot.getWidth();
                                int height = rlRoot.getHeight();
                                final RelativeLayout.LayoutParams paramsCase5ForImage5 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                                paramsCase5ForImage5.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                rlImageThumbnail.addView(imgvImageThumbnailCase55, paramsCase5ForImage5);
                            }
                        });
                    } else {
                        // Half of each passed dimension with integer division, so 301x200 gives
                        // 150x100.
                        final RelativeLayout.LayoutParams paramsCase5ForImage5 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                        paramsCase5ForImage5.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        rlImageThumbnail.addView(imgvImageThumbnailCase55, paramsCase5ForImage5);
                    }

                    break;
                // Reached for more than five parts, or for a key made only of underscores, which
                // split turns into an empty array; nothing is added.
                default:
                    break;
            }
        }

        // The layout is returned without a parent and may still be empty; the caller attaches it.
        return rlImageThumbnail;
    }

    /**
     * Sends action "pause" with extra "message" = "stop_play" through LocalBroadcastManager. Only
     * receivers registered with it in this process for that action receive it.
     */
    public static void sendIntentPause(Context context) {
        Intent intent = new Intent("pause");
        intent.putExtra("message", "stop_play");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Checks the mobile network first, then wifi, and returns true if either is CONNECTED; other
     * network types are not checked. getNetworkInfo returns null for a type the device lacks, such
     * as no mobile radio, which the null checks cover. Any exception yields false.
     */
    public static boolean checkNetworkState(Activity context) {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    status = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return status;
    }

    /**
     * Reads the asset with the default charset and joins lines with no separator, so "a\nb"
     * becomes "ab". On IOException, such as a missing asset, it returns what was read so far,
     * which is "" if open failed. The reader is closed in finally whether reading succeeded or
     * not.
     */
    public static String readPlistFromAssets(Context context, String fileName) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            String temp = null;
            while ((temp = reader.readLine()) != null) {
                sb.append(temp);
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return sb.toString();
    }

    /**
     * Purchase is inferred only from whether the key's sound file exists under
     * Constants.SOUND_PATH.
     */
    public static boolean checkItemPurchase(String key) {
        File sound = new File(Constants.SOUND_PATH + Utils.getSoundFromKey(key));
        return sound.exists();
    }

    /**
     * Returns "00:MM:SS" from the metadata duration in milliseconds, or "" on any failure. For
     * 125000 ms, seconds = 125000 % 60000 / 1000 = 5 → "05" and minutes = 125000 / 60000 = 2 →
     * "02", giving "00:02:05". The hours field is always "00", minutes are not capped at 59, so
     * 3900000 ms gives "00:65:00", and leftover milliseconds are truncated. A missing duration
     * makes parseLong(null) throw, so the result is "".
     */
    public static String getDurationOfSound(String urlSound) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        long dur = 0;
        try {
            metaRetriever.setDataSource(urlSound);
            String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            dur = Long.parseLong(durationStr);
            String second = (dur % 60000 / 1000) < 10 ? "0" + dur % 60000 / 1000 : "" + dur % 60000 / 1000;
            String minute = (dur / 60000) < 10 ? "0" + dur / 60000 : "" + dur / 60000;
            String time = "00:" + minute + ":" + second;
            // The retriever holds native resources, so it is released on the success path here and
            // again in the catch.
            metaRetriever.release();
            return time;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                metaRetriever.release();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return "";
    }

    public static boolean checkExistFile(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns true only when every key has its small image (size "") and large image (size "L"),
     * plus its sound when isPurchased is true. The loop never stops early; once the flag is false
     * it stays false, and an empty list gives true. For 9 unpurchased keys, a missing sound at
     * index 8 still gives true, but one at index 3 gives false.
     */
    public static boolean checkMissingFile(ArrayList<String> listKeys, boolean isPurchased) {
        boolean isNotMissing = true;

        for (int i = 0; i < listKeys.size(); i++) {
            String pathSmall = Constants.IMAGE_PATH + Utils.getImageFromKey(listKeys.get(i), "");
            String pathLarge = Constants.IMAGE_PATH + Utils.getImageFromKey(listKeys.get(i), "L");
            String pathSound = Constants.SOUND_PATH + Utils.getSoundFromKey(listKeys.get(i));
            File imageSmall = new File(pathSmall);
            File imageLarge = new File(pathLarge);
            File sound = new File(pathSound);
            if (isPurchased) {
                isNotMissing = isNotMissing && imageSmall.exists() && imageLarge.exists() && sound.exists();
            } else {
                isNotMissing = isNotMissing && imageSmall.exists() && imageLarge.exists();
                // Only the first seven sounds are expected without a purchase
                if (i < 7) {
                    isNotMissing = isNotMissing && sound.exists();
                }
            }
        }

        return isNotMissing;

    }
}

/*
 * Keeps a volume seek bar in step with the music stream. Each broadcast it receives reads the
 * current STREAM_MUSIC volume and sets that as the bar's progress. The audio service is looked up
 * once, at construction.
 */
package com.zalratia.sleepsounds.relaxmelodies.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.SeekBar;

public class VolumeChangedEvent extends BroadcastReceiver {

    private AudioManager audioManager;
    private SeekBar sbVolume;

    public VolumeChangedEvent(Context context, SeekBar sbVolume) {
        this.sbVolume = sbVolume;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}

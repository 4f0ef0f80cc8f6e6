/*
 * Drives a small player bar with one play/stop button and a visualizer slot at index 1 of llRoot.
 * Two MediaPlayers are loaded with the same sound. In single-play mode, play() starts only mp1,
 * broadcasts its length, and resets the button icon when it completes. In loop mode, a 100 ms
 * timer hands playback back and forth between mp1 and mp2 just before each one ends, swapping the
 * matching visualizer into the slot. A one-minute timer counts toward the timeout set from
 * SetPlayTime. stopSound() and cancelTimer() stop both players and both timers, and play() calls
 * cancelTimer() first so timers never stack.
 */
package com.zalratia.sleepsounds.relaxmelodies;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalratia.sleepsounds.relaxmelodies.utils.Utils;
import com.zalratia.sleepsounds.relaxmelodies.utils.VisualizerView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Player bar with visualizers, shown when a sound is played
 */
public class PlaySoundWindow {
    private MainActivity activity;
    private LinearLayout llRoot;
    private ImageView imgvPlaySmall;
    private VisualizerView visualizerView1;
    private VisualizerView visualizerView2;
    /**
     * timer polls doLoop every 100 ms and stopLoopWhenTimeOut ticks once a minute; both are
     * created only in loop mode, which is why cancelTimer checks them for null.
     */
    private Timer timer;
    private Timer stopLoopWhenTimeOut;
    private static final float VISUALIZER_HEIGHT_DIP = 50f;
    private String soundPath;
    private Visualizer visualizer1;
    private Visualizer visualizer2;
    private MediaPlayer mp1;
    private MediaPlayer mp2;
    /**
     * Durations captured when a loop play starts; doLoop compares positions against them minus 200
     * ms.
     */
    private int soundLength1;
    private int soundLength2;
    /**
     * Read only inside play(), so a change from SetPlayTime takes effect on the next play.
     */
    private boolean isLoop;
    /**
     * Timeout in minutes, compared against countMinutes once per minute.
     */
    private int timeout;
    private int countMinutes;
    /**
     * Only the first onPrepared callback of this window delays the start by a second; after that
     * the flag stays false.
     */
    private boolean firstTimePlay;
    
    public PlaySoundWindow(MainActivity activity, LinearLayout llRoot,  Visualizer visualizer1, Visualizer visualizer2, MediaPlayer mp1, MediaPlayer mp2) {
        this.activity = activity;
        this.llRoot = llRoot;
        imgvPlaySmall = (ImageView) llRoot.findViewById(R.id.imgvPlaySmall);
        this.visualizer1 = visualizer1;
        this.visualizer2 = visualizer2;
        this.mp1 = mp1;
        this.mp2 = mp2;
        countMinutes = 0;
        firstTimePlay = true;
    }
    
    public void setTimeOut(int timeOut) {
        timeout = timeOut;
    }
    
    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }
    
    
    public String getSoundPath() {
        return soundPath;
    }
    
    public void setSoundPath(String soundPath) {
        this.soundPath = soundPath;
    }
    
    public void createWindow() {
        llRoot.setVisibility(View.VISIBLE);
        visualizerView1 = new VisualizerView(activity);
        
        LinearLayout.LayoutParams paramsVisualizer =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (VISUALIZER_HEIGHT_DIP
                        * activity.getResources().getDisplayMetrics().density));
        paramsVisualizer.gravity = Gravity.CENTER_VERTICAL;
        visualizerView1.setLayoutParams(paramsVisualizer);
        Utils.setupVisualizerFxAndUI(visualizerView1, visualizer1);
        
        imgvPlaySmall.setOnClickListener(onPlay);
        
        visualizerView2 = new VisualizerView(activity);
        visualizerView2.setLayoutParams(paramsVisualizer);
        Utils.setupVisualizerFxAndUI(visualizerView2, visualizer2);
        
        // Only visualizerView1 is inserted here; visualizerView2 enters slot 1 only when doLoop
        // swaps it in.
        llRoot.addView(visualizerView1, 1);

        
    }
    
    private View.OnClickListener onPlay = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // start/stop the sound

            if (mp1.isPlaying() || mp2.isPlaying()) {
                stopSound();
            } else {
                        play();
            }

        }
    };
    
    public void stopSound() {
        // The icon change is posted to the UI thread because stopSound is also reached from the
        // minute timer's thread through doStopLoopWhenTimeOut.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                imgvPlaySmall.setImageResource(R.drawable.playx2);
            }
        });
        if (mp1.isPlaying()) {
            mp1.stop();
        }
        if (mp2.isPlaying()) {
            mp2.stop();
        }
        cancelTimer();
    }
    
    /**
     * Puts the play icon back when a player finishes; it is attached in single-play mode and again
     * by cancelTimer.
     */
    private MediaPlayer.OnCompletionListener soundCompletion = new MediaPlayer.OnCompletionListener() {
        
        @Override
        public void onCompletion(MediaPlayer mp) {
            imgvPlaySmall.setImageResource(R.drawable.playx2);
        }
    };
    
    public void play() {
            // Cancels any timers from an earlier play so that a new loop never runs alongside old
            // ones.
            cancelTimer();

        imgvPlaySmall.setImageResource(R.drawable.stopx2);
        
        // reset() returns both players to the idle state, so setDataSource can be called whatever
        // state an earlier play left them in.
        mp1.reset();
        mp2.reset();
        
        try {
            mp1.setDataSource(soundPath);
            mp1.prepare();
            mp2.setDataSource(soundPath);
            mp2.prepare();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e1) {
            // On a load failure the icon goes back to play and the method returns before any timer
            // or listener is set.
            e1.printStackTrace();
            imgvPlaySmall.setImageResource(R.drawable.playx2);
            return;
        }
        
        
        // If an earlier loop ended with mp2's visualizer in the slot, mp1's visualizer is put back
        // in its place.
        if (llRoot.getChildAt(1) == visualizerView2) {
            llRoot.removeViewAt(1);
            llRoot.addView(visualizerView1, 1);
        }
        
        if (!isLoop) {
             // Local broadcast named "duration" with "message" = "time" and "milisecond" = mp1's
             // length, sent only in single-play mode.
             Intent i = new Intent("duration");
             i.putExtra("message", "time");
             i.putExtra("milisecond", mp1.getDuration());
             LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
            mp1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {               
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // On the first call, it sleeps 1000 ms on the callback's own thread, then
                    // starts the player on a new thread; later calls start it at once.
                    if (!firstTimePlay) {
                        mp.start();
                    } else {
                        firstTimePlay = false;
                        Thread th = new Thread(new Runnable() {                          
                            @Override
                            public void run() {
                                mp.start();
                            }
                        });
                        
                        try {
                            Thread.sleep(1000);
                            th.start();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mp1.setOnCompletionListener(soundCompletion);
        } else {
            // In loop mode mp1 has no completion listener, so mp1 reaching its end on each cycle
            // does not switch the icon back to play; cancelTimer attaches it again.
            mp1.setOnCompletionListener(null);
            soundLength1 =  mp1.getDuration();
            soundLength2 = mp2.getDuration();
            
            mp1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {               
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (!firstTimePlay) {
                        mp.start();
                    } else {
                        firstTimePlay = false;
                        Thread th = new Thread(new Runnable() {                          
                            @Override
                            public void run() {
                                mp.start();
                            }
                        });
                        
                        try {
                            Thread.sleep(1000);
                            th.start();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            
            timer = new Timer();
            // Fires from time 0 and then every 100 ms. The work is posted to the UI thread because
            // doLoop adds and removes views.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doLoop();
                        }
                    });
                }
            }, 0, 100);
            
            // The minute count restarts, so the timeout is measured from this play.
            countMinutes = 0;
            stopLoopWhenTimeOut = new Timer();
            // The first tick comes after one minute and then every minute, on the timer's own
            // thread.
            stopLoopWhenTimeOut.scheduleAtFixedRate(new TimerTask() {                
                @Override
                public void run() {
                    doStopLoopWhenTimeOut(timeout);                    
                }
            }, 60 * 1000, 60 * 1000);
        }
    }
    
    /**
     * Starts the other player when the current one is within 200 ms of its length and swaps the
     * visualizer to match. For example, with soundLength1 = 10000, mp2 starts once mp1 reaches
     * 9800 ms.
     */
    private void doLoop() {
        if (mp1.isPlaying()) {
            if (mp1.getCurrentPosition() >= soundLength1 - 200) {
                llRoot.removeViewAt(1);
                llRoot.addView(visualizerView2, 1);
                mp2.start();
            }
        } else if (mp2.isPlaying()) {
            if (mp2.getCurrentPosition() >= soundLength2 - 200) {
                llRoot.removeViewAt(1);
                llRoot.addView(visualizerView1, 1);
                mp1.start();
            }
        }
    }
    
    /**
     * timeout is in minutes. countMinutes goes back to 0 when it reaches timeout and when play()
     * starts a new loop.
     */
    private void doStopLoopWhenTimeOut(int timeOut) {
        // For example, a timeout of 1 h 5 min is 65, so playback stops on the 65th tick, about 65
        // minutes after play(). A timeout of 0 never matches, because the count is already 1 on
        // the first tick.
        countMinutes++;
        if (countMinutes == timeOut) {
            stopSound();
            countMinutes = 0;
        }
    }
    
    public void cancelTimer() {
        // Before the timers are cancelled, soundCompletion goes back onto any player still
        // running, so the icon still returns to play when that player finishes without the loop.
        if (mp1.isPlaying()) {
            mp1.setOnCompletionListener(soundCompletion);
        }
        if (mp2.isPlaying()) {
            mp2.setOnCompletionListener(soundCompletion);
        }
        
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, which is why play() builds new ones
            // each time.
            timer.cancel();
        }
        
        if (stopLoopWhenTimeOut != null) {
            stopLoopWhenTimeOut.cancel();
        }
    }    
}

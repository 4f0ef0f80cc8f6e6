/*
 * Builds the request for a mixed sound file from the selected sounds. The constructor prepares one
 * MediaPlayer per sound, but only to read its length and track the longest one. It then records a
 * PLAY and a STOP clip event for each sound and releases that player. mix() later checks the
 * sample rate of each .mp3 file named in those events. If every file passes, it starts
 * FileBuilderService with the events, the longest duration, an output name built from the sound
 * keys, and a Messenger.
 */
package com.zalratia.sleepsounds.relaxmelodies;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.widget.Toast;

import com.zalratia.sleepsounds.relaxmelodies.model.SleepySoundModel;
import com.zalratia.sleepsounds.relaxmelodies.utils.CheapMP3;
import com.zalratia.sleepsounds.relaxmelodies.utils.ClipEvent;
import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;
import com.zalratia.sleepsounds.relaxmelodies.utils.FileBuilderService;
import com.zalratia.sleepsounds.relaxmelodies.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

/**
 * Opens one MediaPlayer per selected sound to learn its length, then records a PLAY and a STOP
 * event per sound for mix() to hand to FileBuilderService and releases the player.
 */
public class MixSleepySounds implements MediaPlayer.OnCompletionListener {
    
    /**
     * Index i in this list matches player i in listMediaPlayers and clip id i in eventLogs, and
     * init() relies on that pairing in its second loop.
     */
    private List<SleepySoundModel> listSounds;
    private MainActivity context;
    private List<MediaPlayer> listMediaPlayers;
    /**
     * Longest getDuration() value seen across all players; it starts at 0 and only ever grows.
     */
    private int durationTime;
    /**
     * Each sound key followed by "_", built in init(); mix() drops the final character to form the
     * output name.
     */
    private String fileMixName;
    /**
     * Created on the thread that constructs this object; mix() wraps it in the Messenger it hands
     * to FileBuilderService.
     */
    private Handler handler = new Handler();
    
    /**
     * Play/stop events of the sounds to be mixed
     */
    private ArrayList<ClipEvent> eventLogs =
            new ArrayList<ClipEvent>();
    
    public MixSleepySounds(List<SleepySoundModel> listSounds, MainActivity context) {
        this.listSounds = listSounds;
        this.context = context;
        listMediaPlayers = new ArrayList<MediaPlayer>();
        fileMixName = "";
        durationTime = 0;
        init();
    }
    
    /**
     * Two passes are needed because the first one prepares every player and so fixes durationTime
     * as the maximum; only after that does the second pass record events, so every STOP event gets
     * the final longest duration rather than a partial one.
     */
    private void init(){
       for (int i = 0; i < listSounds.size(); i++) {
           this.setUpMediaPlayer(Constants.SOUND_PATH + Utils.getSoundFromKey(listSounds.get(i).getKey()));
           // For example, keys "rain" and "wind" leave fileMixName as "rain_wind_".
           fileMixName += listSounds.get(i).getKey() + "_";
       }
       
       for (int i = 0; i < listMediaPlayers.size(); i++) {
           setUpClipEvent(listMediaPlayers.get(i), Constants.SOUND_PATH + Utils.getSoundFromKey(listSounds.get(i).getKey()), i,
                   listSounds.get(i).getVolume());
       }
    }

    /**
     * setUp MediaPlayer
     */
    private void setUpMediaPlayer(String path){
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.reset();
            mp.setDataSource(path);
            mp.setOnCompletionListener(this);
            mp.prepare();
        } catch (IllegalArgumentException | IOException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
        }
        // Keeps a running maximum: durations 30000 and 45000 leave durationTime at 45000 in either
        // order.
        if (durationTime <= mp.getDuration()) {
            durationTime = mp.getDuration();
        }
        
        listMediaPlayers.add(mp);
    }
    
    /**
     * Adds a PLAY and a STOP event for the given player, then releases it
     */
    private void setUpClipEvent(MediaPlayer mp, String path, int i, int volume) {
        // The clip id is the index as text, so sound 0 gets "0"; the PLAY and STOP events share
        // that id, the path and the converted volume.
        ClipEvent eventPlay = new ClipEvent(String.valueOf(i),
                ClipEvent.EventType.PLAY, 0, path, convertVolume(volume), 0, 0);
        eventLogs.add(eventPlay);
        
        ClipEvent eventStop = new ClipEvent(String.valueOf(i),
                ClipEvent.EventType.STOP, durationTime, path, convertVolume(volume), 0, mp.getDuration());
        eventLogs.add(eventStop);
        // Each player is released right after its events are made, so these players are only used
        // to measure length and none is started here.
        mp.release();
    }
    
    /**
     * mix sound
     */
    public void mix() {
        boolean requiredFailed = false;
        // An empty eventLogs means no sound was selected; only a toast is shown then, so the
        // substring on the empty name below is never reached.
        if (eventLogs.size() > 0) {
            int sampleRate = 44100;
            for (ClipEvent clipEvent : eventLogs) {
                try {
                    // test first file
                    if (clipEvent.fileLocation.endsWith(".mp3")) {

                        InputStream mp3Stream =
                                new FileInputStream(clipEvent.fileLocation);
                        Bitstream bitstream = new Bitstream(mp3Stream);
                        Header header =
                                bitstream.readFrame();
                        bitstream.closeFrame();
                        bitstream.close();

                        CheapMP3 mp3 = new CheapMP3();
                        mp3.ReadFile(new File(clipEvent.fileLocation));

                        requiredFailed =
                                (header.frequency() != sampleRate);
                        if (requiredFailed) {
                            Toast.makeText(context, "The 'SampleRate' or 'Channel' is not Supported", Toast.LENGTH_LONG)
                                    .show();
                            Toast.makeText(context, "SampleRate = 44100, Channel = 2", Toast.LENGTH_LONG).show();
                            return;
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (BitstreamException e) {
                    e.printStackTrace();
                }

                
            }
            
            Intent intent =
                    new Intent(context, FileBuilderService.class);
            Messenger messenger =
                    new Messenger(handler);
            
            Bundle bundle =
                    new Bundle();
            // The event list travels in a Bundle under "DATA", which is itself stored as the
            // intent's "DATA" extra next to the duration, output name and Messenger.
            bundle.putSerializable("DATA", eventLogs);
            
            intent.putExtra("DURATION", durationTime);
            // Removes the trailing "_", so "rain_wind_" becomes "rain_wind.mp3".
            intent.putExtra("FILENAME", fileMixName.substring(0,fileMixName.length() -1 ) + ".mp3");
            intent.putExtra("MESSENGER", messenger);
            intent.putExtra("DATA", bundle);
            
            context.startService(intent);
        } else {
            Toast.makeText(context, "No songs were selected to mix!", Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }
    
    /**
     * Convert Volume System to Volume App
     * @param volumeSystem
     * @return
     */
    private int convertVolume(int volumeSystem) {
        // Maps 0–15 onto 0–100 with integer division: 15 gives 100, and 7 gives 700 / 15 = 46.
        return (volumeSystem * 100) / 15;
    }
    
}

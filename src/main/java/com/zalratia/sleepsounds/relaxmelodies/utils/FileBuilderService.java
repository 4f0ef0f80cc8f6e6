/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent sums every clip into
 * an int buffer sized from DURATION, pairing each STOP with the earlier PLAY of the same clipId,
 * then clamps and encodes the buffer as a 128 kbps joint-stereo MP3. The result becomes RESULT_OK
 * only after the file, the database key and the broadcast all succeed; the MESSENGER reply is sent
 * either way.
 */
package com.zalratia.sleepsounds.relaxmelodies.utils;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.zalratia.sleepsounds.relaxmelodies.helper.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Renders the clip events that MixSleepySounds.mix() sends into one 44.1 kHz stereo MP3 under
 * Constants.SOUND_PATH, stores its key, tells MixFragment ("mix_completed") and answers on the
 * MESSENGER with Activity.RESULT_OK or RESULT_CANCELED.
 */
public class FileBuilderService extends IntentService {
    private static final int SAMPLE_RATE = 44100;

    public FileBuilderService() {
        super("FileBuilderService");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        List<ClipEvent> events = (List<ClipEvent>) intent.getBundleExtra("DATA").getSerializable("DATA");
        String fileName = intent.getStringExtra("FILENAME");
        int result = Activity.RESULT_CANCELED;
        try {
            // Two ints per frame, left then right; ints leave headroom so overlapping clips can
            // sum past 16 bits before writeMp3 clamps them.
            int[] mix = new int[toFrames(intent.getIntExtra("DURATION", 0)) * 2];
            Map<String, ClipEvent> playing = new HashMap<String, ClipEvent>();
            // Each PLAY must come before its STOP in the list; a STOP with no pending PLAY is
            // skipped, and a PLAY never stopped is never added.
            for (ClipEvent event : events) {
                if (event.type == ClipEvent.EventType.PLAY) {
                    playing.put(event.clipId, event);
                } else if (playing.containsKey(event.clipId)) {
                    addClip(mix, playing.remove(event.clipId), event);
                }
            }
            writeMp3(mix, new File(Constants.SOUND_PATH + fileName));

            // Drops the four characters of ".mp3", so "rain_ocean.mp3" stores the key
            // "rain_ocean".
            String key = fileName.substring(0, fileName.length() - ".mp3".length());
            new DBHelper(this).createSleepySoundKey(key, Constants.FALSE);
            Intent completed = new Intent("mix_completed");
            completed.putExtra("message", "update");
            completed.putExtra("key", key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(completed);
            result = Activity.RESULT_OK;
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            ((Messenger) intent.getParcelableExtra("MESSENGER")).send(Message.obtain(null, result));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static int toFrames(int milliseconds) {
        // The long product avoids the int overflow that would start above about 48,695 ms; 1500 ms
        // gives 1500 × 44100 / 1000 = 66150 frames.
        return (int) ((long) milliseconds * SAMPLE_RATE / 1000);
    }

    /**
     * Adds the clip, scaled by its volume, from its PLAY time to its STOP time, starting again
     * each time its own length has passed.
     */
    private static void addClip(int[] mix, ClipEvent play, ClipEvent stop) throws IOException {
        CheapMP3 mp3 = new CheapMP3();
        mp3.ReadFile(new File(play.fileLocation));
        short[] clip = mp3.getSamples();
        int clipFrames = clip.length / 2;
        // A period longer than the clip leaves silence before the repeat: a 2 s clip with length
        // 3000 ms plays its 88200 frames, then 44100 frames of nothing. With length 0 the clip
        // repeats back to back; clipFrames is never 0, because CheapMP3.ReadFile throws when it
        // finds no frame.
        int period = stop.length > 0 ? toFrames(stop.length) : clipFrames;
        int start = toFrames(play.time);
        // Clamped so a STOP past the mix's end writes no frame beyond the buffer.
        int end = Math.min(toFrames(stop.time), mix.length / 2);
        int offset = toFrames(play.offset);
        for (int frame = start; frame < end; frame++) {
            int source = offset + (frame - start) % period;
            if (source < clipFrames) {
                // Volume scales linearly: a sample of 10000 at volume 50 adds 5000.
                mix[frame * 2] += clip[source * 2] * play.volume / 100;
                mix[frame * 2 + 1] += clip[source * 2 + 1] * play.volume / 100;
            }
        }
    }

    private static void writeMp3(int[] mix, File file) throws IOException {
        byte[] pcm = new byte[mix.length * 2];
        for (int i = 0; i < mix.length; i++) {
            // Clamps to the 16-bit range, so a sum of 40000 becomes 32767, then writes it low byte
            // first to match the little-endian format given to the encoder.
            int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
            pcm[i * 2] = (byte) sample;
            pcm[i * 2 + 1] = (byte) (sample >> 8);
        }
        LameEncoder encoder = new LameEncoder(new AudioFormat(SAMPLE_RATE, 16, 2, true, false), 128,
                LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        OutputStream out = new FileOutputStream(file);
        try {
            for (int offset = 0; offset < pcm.length; ) {
                // The encoder takes at most getPCMBufferSize bytes per call; encodeFinish then
                // flushes whatever it still holds.
                int length = Math.min(encoder.getPCMBufferSize(), pcm.length - offset);
                out.write(buffer, 0, encoder.encodeBuffer(pcm, offset, length, buffer));
                offset += length;
            }
            out.write(buffer, 0, encoder.encodeFinish(buffer));
        } finally {
            encoder.close();
            out.close();
        }
    }
}

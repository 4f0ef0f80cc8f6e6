/*
 * Robolectric tests for the mixer dialog and FileBuilderService. They cover a two-sound mix,
 * checked by its MP3 sample rate, channel mode and tone levels; rejecting an empty choice or a
 * clip not at 44100 Hz; refusing removal while a sound plays; stopping a sound whose cell is
 * reused by scrolling; the service's answer for a file with no MP3 frames; and deleting mixes from
 * the grid and the slides. The service is created and started by hand from the Intent the app
 * issued. decodeLeft decodes MP3 with JLayer, level measures one tone with a Goertzel filter, and
 * writeTone encodes test clips with LAME.
 */
package com.zalratia.sleepsounds.relaxmelodies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import com.zalratia.sleepsounds.relaxmelodies.model.SleepySoundModel;
import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;
import com.zalratia.sleepsounds.relaxmelodies.utils.FileBuilderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MixerTest extends AppTestBase {
    /** The stand-in's rain is a 330 Hz tone of 1 s, its ocean a 440 Hz tone of 1.5 s. */
    private static final double RAIN_HZ = 330, OCEAN_HZ = 440;

    @Test
    public void aMixOfTwoSoundsIsTheirScaledSumAndJoinsTheMixTab() throws Exception {
        MainActivity activity = launchAndDownload();
        Dialog mixer = openMixer(activity);
        choose(mixer, "rain");
        choose(mixer, "ocean");
        // Once chosen, rain's entry in the choose list is disabled so it cannot be picked twice.
        assertFalse(((SleepySoundModel) chooseList(mixer).getAdapter().getItem(position(mixer, "rain"))).isEnable());
        // After rebinding, rain's row root must hold one child; more would mean each bind adds
        // another thumbnail.
        assertEquals("a rebound row holds one thumbnail", 1, ((ViewGroup) chooseList(mixer).getChildAt(position(mixer, "rain"))
                .findViewById(R.id.rlRootListViewForChoose)).getChildCount());
        SeekBar oceanVolume = (SeekBar) chosenCell(mixer, 1).findViewById(R.id.sbVolumeOfItem);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener by
        // hand to make the app take ocean's new volume of 7.
        oceanVolume.setProgress(7);
        shadowOf(oceanVolume).getOnSeekBarChangeListener().onStopTrackingTouch(oceanVolume);

        // Mixing is expected to create exactly two players, one per chosen sound, and leave each
        // in the END state.
        int made = players.size();
        mixer.findViewById(R.id.btnMixSounds).performClick();
        assertEquals(made + 2, players.size());
        for (MediaPlayer measured : players.subList(made, players.size())) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(measured).getState());
        }
        // Robolectric records started services without running them, so the build Intent is taken
        // here and the service is created and started from it.
        Intent build = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FileBuilderService.class, build).create().startCommand(0, 1);
        final GridView mixTab = (GridView) activity.findViewById(R.id.grImageMix);
        // The Mix tab fills asynchronously, so the test waits until it holds one entry.
        waitFor("the mix", () -> mixTab.getAdapter().getCount() == 1);

        // The mix key joins the chosen keys in order with an underscore: rain then ocean gives
        // rain_ocean.
        assertEquals("rain_ocean", ((SleepySoundModel) mixTab.getAdapter().getItem(0)).getKey());
        assertTrue(activity.getDBHelper().getSleepySoundKeys().contains("rain_ocean"));
        File mix = new File(Constants.SOUND_PATH + "rain_ocean.mp3");
        Bitstream bitstream = new Bitstream(new FileInputStream(mix));
        Header header = bitstream.readFrame();
        assertEquals(44100, header.frequency());
        // The first frame must be at 44100 Hz and not single-channel.
        assertTrue(header.mode() != Header.SINGLE_CHANNEL);
        bitstream.close();
        float[] rain = decodeLeft(new File(Constants.SOUND_PATH + "rain.mp3"));
        float[] ocean = decodeLeft(new File(Constants.SOUND_PATH + "ocean.mp3"));
        float[] mixed = decodeLeft(mix);
        // The mix's length follows the longer clip, ocean's 1.5 s, within two MP3 frames of 1152
        // samples each, which absorbs encoder padding.
        assertEquals(ocean.length, mixed.length, 2 * 1152);

        // Levels are measured from 0.2 to 0.6 s, where both tones are sounding.
        double rainLevel = level(rain, 0.2, 0.6, RAIN_HZ);
        double oceanLevel = level(ocean, 0.2, 0.6, OCEAN_HZ);
        // Rain, left at its default volume, must keep its level within 10 %; ocean, at progress 7,
        // must come out at 46 % of its own level within 5 %.
        assertEquals(rainLevel, level(mixed, 0.2, 0.6, RAIN_HZ), rainLevel * 0.1);
        assertEquals(oceanLevel * 46 / 100, level(mixed, 0.2, 0.6, OCEAN_HZ), oceanLevel * 0.05);
        // Between 1.2 and 1.5 s rain's 1 s clip has ended, so a full rain level there shows the
        // shorter clip repeats to fill the mix instead of falling silent.
        assertEquals("rain starts again after its own length", rainLevel, level(mixed, 1.2, 1.5, RAIN_HZ), rainLevel * 0.1);
    }

    @Test
    public void aMixNeedsChosenSoundsAt44100HzAndRemovingWaitsForThemToStop() throws Exception {
        MainActivity activity = launchAndDownload();
        // A clip named hum is written at 22050 Hz so the mixer offers a sound whose only
        // difference is its sample rate.
        writeTone(new File(Constants.SOUND_PATH + "hum.mp3"), 22050);
        Dialog mixer = openMixer(activity);

        // With nothing chosen, mixing only shows a toast.
        mixer.findViewById(R.id.btnMixSounds).performClick();
        assertEquals("No songs were selected to mix!", ShadowToast.getTextOfLatestToast());
        choose(mixer, "hum");
        mixer.findViewById(R.id.btnMixSounds).performClick();
        // showedToast checks every toast shown, not only the latest; no service may be started for
        // the unsupported clip.
        assertTrue(ShadowToast.showedToast("The 'SampleRate' or 'Channel' is not Supported"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        choose(mixer, "rain");
        // Tapping chosen cell 1's thumbnail starts rain; removing cell 0 while a sound plays is
        // refused, and both entries stay.
        thumbnail((ViewGroup) chosenCell(mixer, 1).findViewById(R.id.rlItemChoosed)).performClick();
        chosenCell(mixer, 0).findViewById(R.id.imgvRemove).performClick();
        assertEquals("Stop all to Remove!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, chosenList(mixer).getAdapter().getCount());

        // A second tap stops rain, and removal then succeeds: hum becomes choosable again while
        // rain stays disabled.
        thumbnail((ViewGroup) chosenCell(mixer, 1).findViewById(R.id.rlItemChoosed)).performClick();
        chosenCell(mixer, 0).findViewById(R.id.imgvRemove).performClick();
        idle();
        assertEquals(1, chosenList(mixer).getAdapter().getCount());
        assertTrue(((SleepySoundModel) chooseList(mixer).getAdapter().getItem(position(mixer, "hum"))).isEnable());
        assertFalse(((SleepySoundModel) chooseList(mixer).getAdapter().getItem(position(mixer, "rain"))).isEnable());

        mixer.findViewById(R.id.btnClose).performClick();
        idle();
        // Closing the dialog must unregister every cell's "dismiss" receiver, so no receiver list
        // remains for that action.
        assertNull("closed cells listen no more", localReceivers(activity).get("dismiss"));
    }

    @Test
    public void aPlayingCellScrolledOntoAnotherSoundStopsTheSoundItPlayed() throws Exception {
        MainActivity activity = launchAndDownload();
        Dialog mixer = openMixer(activity);
        // Seven chosen sounds make the chosen grid long enough for the scroll below to reuse a
        // cell view.
        for (int i = 0; i < 7; i++) {
            choose(mixer, CATALOG[i]);
        }
        GridView chosen = chosenList(mixer);
        View forestCell = chosenCell(mixer, 2);
        thumbnail((ViewGroup) forestCell.findViewById(R.id.rlItemChoosed)).performClick();
        MediaPlayer forest = null;
        // The player left PREPARED by the tap is taken as forest's; if several are prepared the
        // last one wins, and if none is, forest stays null and the next line throws.
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARED) {
                forest = player;
            }
        }
        shadowOf(forest).invokePreparedListener();
        assertTrue(forest.isPlaying());

        // Scrolling by one cell height plus 5 px moves forestCell off screen, and the grid reuses
        // it for position 6.
        chosen.scrollListBy(forestCell.getHeight() + 5);
        idle();
        assertEquals(6, chosen.getPositionForView(forestCell));
        // Rebinding the view to another position must stop the sound it played and clear the
        // playing flag of the model at position 2.
        assertFalse(((SleepySoundModel) chosen.getAdapter().getItem(2)).isPlaying());
        assertFalse(forest.isPlaying());
    }

    @Test
    public void aClipWithoutMp3FramesMakesNoMixAndTheServiceSaysSo() throws Exception {
        MainActivity activity = launchAndDownload();
        File broken = new File(Constants.SOUND_PATH + "broken.mp3");
        // Plain text is saved under an .mp3 name so the file has no frames, and it is registered
        // with a duration of 1000 like a real clip.
        Files.write(broken.toPath(), "no frames here".getBytes());
        registerSound(broken.getPath(), 1000);
        Dialog mixer = openMixer(activity);
        choose(mixer, "broken");
        choose(mixer, "rain");
        mixer.findViewById(R.id.btnMixSounds).performClick();

        // MIN_VALUE marks "no answer yet", because any result code is a valid what.
        final int[] answer = {Integer.MIN_VALUE};
        Intent build = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // putExtra overwrites any MESSENGER extra the app set, so the service's reply arrives at
        // this main-looper handler.
        build.putExtra("MESSENGER", new Messenger(new Handler(Looper.getMainLooper(), message -> {
            answer[0] = message.what;
            return true;
        })));
        Robolectric.buildService(FileBuilderService.class, build).create().startCommand(0, 1);
        waitFor("the service's answer", () -> answer[0] != Integer.MIN_VALUE);

        // The service must answer RESULT_CANCELED and leave neither a mix file nor a database key.
        assertEquals(Activity.RESULT_CANCELED, answer[0]);
        assertFalse(new File(Constants.SOUND_PATH + "broken_rain.mp3").exists());
        assertFalse(activity.getDBHelper().getSleepySoundKeys().contains("broken_rain"));
    }

    @Test
    public void deletingAMixFromTheGridOrASlideRemovesItEverywhere() throws Exception {
        MainActivity first = launchAndDownload();
        for (String key : new String[]{"rain_ocean", "fire_wind"}) {
            // Each mix is made by copying rain's downloaded MP3 under the mix's name and adding
            // its key; a fresh launch then loads both.
            Files.copy(new File(MEDIA, "rain.mp3").toPath(), new File(Constants.SOUND_PATH + key + ".mp3").toPath());
            first.getDBHelper().createSleepySoundKey(key, Constants.FALSE);
        }
        MainActivity activity = launch();
        activity.findViewById(R.id.btnMix).performClick();
        activity.findViewById(R.id.btnStyle).performClick();
        idle();
        GridView mixTab = (GridView) activity.findViewById(R.id.grImageMix);
        assertEquals(2, mixTab.getAdapter().getCount());

        // A mix cell's right-hand icon deletes it; after confirming, rain_ocean must be gone from
        // the grid, the database and the disk.
        cell(activity, R.id.grImageMix, 0).findViewById(R.id.imgvRight).performClick();
        confirm();
        assertMixGone(activity, "rain_ocean", 1);

        activity.findViewById(R.id.btnStyle).performClick();
        idle();
        // The same delete from page 0 of the Mix slide view removes fire_wind and leaves the grid
        // empty.
        slidePage(activity, R.id.vpImageSlideMix, 0).findViewById(R.id.imgvRight).performClick();
        confirm();
        assertMixGone(activity, "fire_wind", 0);
    }

    private static void confirm() {
        // Presses the positive button of the latest alert dialog, then idles so the deletion's UI
        // updates run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A mix counts as gone when the Mix grid holds left entries, its key is absent from the
     * database and its MP3 no longer exists.
     */
    private static void assertMixGone(MainActivity activity, String key, int left) {
        assertEquals(left, ((GridView) activity.findViewById(R.id.grImageMix)).getAdapter().getCount());
        assertFalse(activity.getDBHelper().getSleepySoundKeys().contains(key));
        assertFalse(new File(Constants.SOUND_PATH + key + ".mp3").exists());
    }

    /**
     * The mixer button opens a dialog; after idling, it is the latest dialog Robolectric recorded.
     */
    private static Dialog openMixer(MainActivity activity) {
        activity.findViewById(R.id.btnMixer).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static GridView chooseList(Dialog mixer) {
        return (GridView) mixer.findViewById(R.id.gvForChoose);
    }

    private static GridView chosenList(Dialog mixer) {
        return (GridView) mixer.findViewById(R.id.gvChoosed);
    }

    /**
     * Returns the adapter index of key in the choose list, casting each item to SleepySoundModel,
     * and fails the test if the key is not offered.
     */
    private static int position(Dialog mixer, String key) {
        GridView list = chooseList(mixer);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((SleepySoundModel) list.getAdapter().getItem(i)).getKey())) {
                return i;
            }
        }
        throw new AssertionError(key + " is not offered");
    }

    private static void choose(Dialog mixer, String key) {
        int position = position(mixer, key);
        // The row is clicked by position with a null view, then idle lets the chosen list update.
        chooseList(mixer).performItemClick(null, position, position);
        idle();
    }

    private static ViewGroup chosenCell(Dialog mixer, int position) {
        // getChildAt indexes visible children, so position matches the adapter position only while
        // the grid is unscrolled.
        return (ViewGroup) chosenList(mixer).getChildAt(position);
    }

    /**
     * A tone that a device plays and measures as it is, but at another sample rate.
     */
    private static void writeTone(File file, int sampleRate) throws Exception {
        // One second of 16-bit stereo PCM takes four bytes per frame: at 22050 Hz that is 88200
        // bytes.
        byte[] pcm = new byte[sampleRate * 4];
        for (int i = 0; i < sampleRate; i++) {
            // A 220 Hz sine at amplitude 8000 stays well inside the 16-bit range of 32767.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 220 * i / sampleRate));
            // Each sample is written little-endian, low byte first, with the same value on the
            // left and right channels.
            pcm[i * 4] = pcm[i * 4 + 2] = (byte) sample;
            pcm[i * 4 + 1] = pcm[i * 4 + 3] = (byte) (sample >> 8);
        }
        // The format matches the buffer: sampleRate, 16 bits, 2 channels, signed, not big-endian;
        // 64 is the bit rate in kbit/s, without VBR.
        LameEncoder encoder = new LameEncoder(new AudioFormat(sampleRate, 16, 2, true, false), 64,
                LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        try (OutputStream out = new FileOutputStream(file)) {
            // PCM is fed in chunks of at most getPCMBufferSize bytes, and the last chunk takes
            // whatever remains.
            for (int offset = 0; offset < pcm.length; offset += encoder.getPCMBufferSize()) {
                out.write(buffer, 0, encoder.encodeBuffer(pcm, offset, Math.min(encoder.getPCMBufferSize(), pcm.length - offset), buffer));
            }
            // encodeFinish flushes the encoder's buffered frames; without it the end of the tone
            // would be lost.
            out.write(buffer, 0, encoder.encodeFinish(buffer));
        }
        encoder.close();
        // The clip is registered with its measured duration.
        registerSound(file.getPath(), durationOf(file));
    }

    private static float[] decodeLeft(File mp3) throws Exception {
        float[] left = new float[0];
        int count = 0;
        try (InputStream in = new FileInputStream(mp3)) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                // Each frame grows the array by half its buffer length and copies the even
                // indices, which are the left channel of interleaved stereo: a 2304-value stereo
                // frame adds 1152 samples.
                left = Arrays.copyOf(left, count + samples.getBufferLength() / 2);
                for (int i = 0; i < samples.getBufferLength(); i += 2) {
                    left[count++] = samples.getBuffer()[i];
                }
                // closeFrame releases the current frame so that readFrame can read the next.
                bitstream.closeFrame();
            }
        }
        return left;
    }

    /**
     * The amplitude of one frequency between two times (Goertzel).
     */
    private static double level(float[] samples, double fromSeconds, double toSeconds, double hertz) {
        // Times become sample indices at 44100 Hz: 0.2 to 0.6 s is samples 8820 to 26460.
        int from = (int) (fromSeconds * 44100), to = (int) (toSeconds * 44100);
        // The Goertzel coefficient is 2·cos(2πf/44100); each step computes s0 = x + coefficient·s1
        // − s2 and shifts the two states.
        double coefficient = 2 * Math.cos(2 * Math.PI * hertz / 44100), s1 = 0, s2 = 0;
        for (int i = from; i < to; i++) {
            double s0 = samples[i] + coefficient * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        // The square root gives the magnitude of the frequency bin; doubling it and dividing by
        // the sample count turns it into amplitude, so a pure sine of amplitude A yields about A.
        return 2 * Math.sqrt(s1 * s1 + s2 * s2 - coefficient * s1 * s2) / (to - from);
    }
}

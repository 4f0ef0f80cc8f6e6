package com.zalratia.sleepsounds.relaxmelodies.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Reads an MP3 file frame by frame and keeps its decoded samples as interleaved 16-bit stereo
 * (a mono file gives the same sample on both channels).
 */
public class CheapMP3 {
    private short[] samples = new short[0];
    private int sampleCount;

    /**
     * Throws IOException when the file can't be read or holds no MP3 frame.
     */
    public void ReadFile(File inputFile) throws IOException {
        samples = new short[44100 * 2];
        sampleCount = 0;
        InputStream in = new BufferedInputStream(new FileInputStream(inputFile));
        Bitstream bitstream = new Bitstream(in);
        try {
            Decoder decoder = new Decoder();
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                append(buffer.getBuffer(), buffer.getBufferLength(), buffer.getChannelCount());
                bitstream.closeFrame();
            }
            if (sampleCount == 0) {
                throw new IOException("No MP3 frame in " + inputFile);
            }
        } catch (JavaLayerException e) {
            throw new IOException("Can't decode " + inputFile, e);
        } finally {
            try {
                bitstream.close();
            } catch (JavaLayerException e) {
                e.printStackTrace();
            }
        }
    }

    private void append(short[] buffer, int length, int channels) {
        int stereoLength = channels == 1 ? length * 2 : length;
        if (sampleCount + stereoLength > samples.length) {
            samples = Arrays.copyOf(samples, Math.max(samples.length * 2, sampleCount + stereoLength));
        }
        for (int i = 0; i < length; i++) {
            samples[sampleCount++] = buffer[i];
            if (channels == 1) {
                samples[sampleCount++] = buffer[i];
            }
        }
    }

    /**
     * The decoded samples, left and right interleaved.
     */
    public short[] getSamples() {
        return Arrays.copyOf(samples, sampleCount);
    }
}

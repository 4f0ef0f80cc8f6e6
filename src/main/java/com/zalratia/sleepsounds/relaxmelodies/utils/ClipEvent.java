package com.zalratia.sleepsounds.relaxmelodies.utils;

import java.io.Serializable;

/**
 * One event of a mix: a clip starts (PLAY) or stops (STOP) at a time of the mix. MixSleepySounds
 * builds a PLAY and a STOP per clip, paired by clipId, and FileBuilderService renders them.
 */
public class ClipEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum EventType {PLAY, STOP}

    public final String clipId;
    public final EventType type;
    /** Time of the event in the mix, in milliseconds. */
    public final int time;
    public final String fileLocation;
    /** Volume of the clip, 0 to 100. */
    public final int volume;
    /** Where in the clip it starts at a PLAY event, in milliseconds. */
    public final int offset;
    /** The clip's own length in milliseconds, carried by the STOP event. */
    public final int length;

    public ClipEvent(String clipId, EventType type, int time, String fileLocation, int volume, int offset, int length) {
        this.clipId = clipId;
        this.type = type;
        this.time = time;
        this.fileLocation = fileLocation;
        this.volume = volume;
        this.offset = offset;
        this.length = length;
    }
}

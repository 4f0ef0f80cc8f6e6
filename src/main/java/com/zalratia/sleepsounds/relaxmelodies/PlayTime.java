/*
 * Holds one shared sleep-timer setting: an on/off flag plus an hour and a minute value, which
 * start as off and 0:00 and are reached through Instance().
 */
package com.zalratia.sleepsounds.relaxmelodies;

/**
 * use singleton to store PlayTime
 */
public class PlayTime {
    private static PlayTime instance = null;
    private int playTimeHour = 0;
    private int playTimeMinute = 0;
    private boolean isOn = false;
    /**
     * Creates a new instance of PlayTime.
     */
    private PlayTime() {
        super();

    }
    
    /**
     * Creates the object on the first call and returns that same object afterwards, so every
     * caller reads and writes one setting.
     */
    public static PlayTime Instance() {
        if (instance == null) {
            instance = new PlayTime();
        }
        return instance;
    }
    


    public int getPlayTimeHour() {
        return playTimeHour;
    }

    public void setPlayTimeHour(int playTimeHour) {
        this.playTimeHour = playTimeHour;
    }

    public int getPlayTimeMinute() {
        return playTimeMinute;
    }

    public void setPlayTimeMinute(int playTimeMinute) {
        this.playTimeMinute = playTimeMinute;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean isOn) {
        this.isOn = isOn;
    }
    
    
}

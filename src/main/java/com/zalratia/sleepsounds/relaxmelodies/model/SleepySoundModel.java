/*
 * Plain holder of one sound's state, filled and read back by the screens and adapters; it checks
 * nothing, and every field starts at null, false or 0. It keeps Object's equals and hashCode, so a
 * list finds a model only as the very same object, which MixerDialog relies on.
 */
package com.zalratia.sleepsounds.relaxmelodies.model;

/**
 * One sound as the tabs, the mixer and the adapters show it: a single sound or a mix, found by
 * its key. Image and sound are file names under Constants.IMAGE_PATH and Constants.SOUND_PATH.
 */
public class SleepySoundModel {
    private String key;
    private String image;
    private String sound;
    private String status;
    private String duration;
    /**
     * MainActivity's download ends by calling the Listen fragment's setPurchased, and the tests
     * wait on this flag to know that update ran.
     */
    private boolean purchase;
    private boolean favorite;
    private boolean playing;
    private int volume;
    /**
     * In MixerDialog, true while the sound can still be chosen and false once it is in the chosen
     * list.
     */
    private boolean enable;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isPurchase() {
        return purchase;
    }

    public void setPurchase(boolean purchase) {
        this.purchase = purchase;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}

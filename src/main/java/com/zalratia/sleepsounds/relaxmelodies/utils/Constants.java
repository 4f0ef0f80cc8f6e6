/*
 * Holds shared constants: the database name and version, folder and category names, and the text
 * values used for the favorite flag and the single status.
 */
package com.zalratia.sleepsounds.relaxmelodies.utils;

/**
 * Constants class
 */
public class Constants {
    public static final String HOUR = "Hour";
    public static final String MINUTE = "Minute";
    /**
     * Raising this makes DBHelper.onUpgrade drop and recreate the table.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_SLEEPYSOUND_NAME = "sleepysound.db";
    public static String IMAGE_PATH = "";
    /**
     * Non-final so it can be assigned at run time; MixFragment puts it in front of sound file
     * names to build paths.
     */
    public static String SOUND_PATH = "";
    public static final String URL_SOUNDS = "http://media.example/sleepysounds/sounds/";
    public static final String URL_IMAGES = "http://media.example/sleepysounds/images/";
    public static final String IMAGES = "images";
    public static final String SOUNDS = "sounds";
    public static final String MIXED = "mixed";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String FOLDER_NAME = "SleepSounds";
    public static final String SINGLE = "single";

}

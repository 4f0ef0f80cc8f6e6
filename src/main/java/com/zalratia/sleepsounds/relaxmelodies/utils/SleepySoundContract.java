package com.zalratia.sleepsounds.relaxmelodies.utils;

import android.provider.BaseColumns;

/**
 * Define Sleep Table column and name's table
 *
 */
public final class SleepySoundContract {
    public SleepySoundContract(){}

    /**
     * SleepSound class
     * table name and columns
     */
    public static abstract class SleepSound implements BaseColumns{
        /**
         * DBHelper builds its SQL from these names.
         */
        public static final String TABLE_NAME = "sleepysoundkey";
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_FAVORITE = "favorite";
    }
}

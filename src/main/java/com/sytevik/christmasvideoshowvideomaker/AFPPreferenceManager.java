/*
 * Static getters and setters for app settings and counters, all kept in one private
 * SharedPreferences file. init must run before any other call, because every accessor reads the
 * static store that init sets. Writes use apply, so new values are visible in memory at once and
 * reach disk later.
 */
package com.sytevik.christmasvideoshowvideomaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class AFPPreferenceManager {

    private static final String PREF_NAME = "afp_preferences";
    /**
     * Null until init runs; any accessor called before that throws a NullPointerException.
     */
    private static SharedPreferences mPreferences;

    public static void init(Context context) {
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    private static void setInt(String key, int value) {
        // apply writes to disk in the background and returns no success flag.
        mPreferences.edit().putInt(key, value).apply();
    }

    public static int getCounter() {
        return getInt("counter", 0);
    }

    public static void setCounter(int counter) {
        setInt("counter", counter);
    }

    public static int getCropIndex() {
        return getInt("cropIndex", 0);
    }

    public static void setCropIndex(int cropIndex) {
        setInt("cropIndex", cropIndex);
    }

    public static int getIndexId() {
        return getInt("indexId", 0);
    }

    public static void setIndexId(int indexId) {
        setInt("indexId", indexId);
    }

    /**
     * Reads false until a setter has stored true.
     */
    public static boolean getisMusic() {
        return mPreferences.getBoolean("isMusic", false);
    }

    public static void setisMusic(boolean isMusic) {
        mPreferences.edit().putBoolean("isMusic", isMusic).apply();
    }

    public static int getBackgroundColor() {
        // Defaults to opaque black when no color has been stored.
        return getInt("backgroundColor", Color.BLACK);
    }

    public static void setBackgroundColor(int color) {
        setInt("backgroundColor", color);
    }

    public static int getVideoCounter() {
        return getInt("videoCounter", 0);
    }

    public static void setVideoCounter(int videoCounter) {
        setInt("videoCounter", videoCounter);
    }

    public static int getRateYesCounter() {
        return getInt("rateYesCounter", 0);
    }

    public static void setRateYesCounter(int rateYesCounter) {
        setInt("rateYesCounter", rateYesCounter);
    }

    public static int getRateNoCounter() {
        return getInt("rateNoCounter", 0);
    }

    public static void setRateNoCounter(int rateNoCounter) {
        setInt("rateNoCounter", rateNoCounter);
    }
}

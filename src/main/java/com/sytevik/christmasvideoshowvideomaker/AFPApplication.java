/*
 * Opens the shared preferences store at app start, before any screen reads it.
 */
package com.sytevik.christmasvideoshowvideomaker;

import android.app.Application;

public class AFPApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AFPPreferenceManager.init(this);
    }
}

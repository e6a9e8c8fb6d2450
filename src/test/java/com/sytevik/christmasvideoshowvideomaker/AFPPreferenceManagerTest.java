package com.sytevik.christmasvideoshowvideomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AFPPreferenceManagerTest {

    @Test
    public void startsOnBlackAndKeepsCountersOnStorageForTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AFPApplication);
        assertEquals(Color.BLACK, AFPPreferenceManager.getBackgroundColor());
        assertEquals(0, AFPPreferenceManager.getVideoCounter());
        assertFalse(AFPPreferenceManager.getisMusic());

        AFPPreferenceManager.setVideoCounter(4);
        AFPPreferenceManager.setBackgroundColor(Color.BLUE);
        // what a restarted app reads: the preferences file on the app's storage
        File prefs = new File(app.getDataDir(), "shared_prefs/afp_preferences.xml");
        long end = System.currentTimeMillis() + 5000;
        while (!prefs.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        String saved = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("name=\"videoCounter\" value=\"4\""));
        assertTrue(saved, saved.contains("name=\"backgroundColor\" value=\"" + Color.BLUE + "\""));
    }
}

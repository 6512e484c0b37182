/*
 * Starts HardwareEncoder's background probe and polls found for up to 30 s (300 × 100 ms); the
 * result must be one of the four accepted names. When nothing was found, encoder must fall back to
 * libx264. With _at_rec_hw_encoding set to false it must return libx264 whatever was found, and
 * the preference is removed afterwards.
 */
package com.bellaza.atcapture.main.recorder.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.utilities.constants.Pref;

import java.util.List;

import org.junit.jupiter.api.Test;

class HardwareEncoderTest {

    @Test
    void probesOnceAndFallsBackToTheProcessor() throws Exception {
        if (System.getProperty("atcapture.ffmpeg") == null) System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
        HardwareEncoder.checkInBackground();
        // found stays null until the probe has finished.
        for (int i = 0; i < 300 && HardwareEncoder.found() == null; i++) Thread.sleep(100);
        String found = HardwareEncoder.found();
        assertTrue(List.of("none", "nvidia", "intel", "amd").contains(found), found);
        if (found.equals("none")) assertEquals("libx264", HardwareEncoder.encoder());

        Pref.prefs.putBoolean("_at_rec_hw_encoding", false);
        try {
            assertEquals("libx264", HardwareEncoder.encoder(), "switched off in the menu");
        } finally {
            Pref.prefs.remove("_at_rec_hw_encoding");
        }
    }
}

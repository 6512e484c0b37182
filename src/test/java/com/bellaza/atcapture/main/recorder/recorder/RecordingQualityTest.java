/*
 * Checks that the recording quality can't exceed what PlanLimits allows. On the HD plan, HD is
 * allowed and ULTRA is not, and choosing ULTRA leaves the earlier STANDARD choice in place. A
 * stored ULTRA or an unreadable value in _at_rec_quality reads back as HD. The stored choice is
 * removed after each test.
 */
package com.bellaza.atcapture.main.recorder.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.bellaza.atcapture.utilities.PlanLimits;
import com.bellaza.atcapture.utilities.constants.Pref;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RecordingQualityTest {

    @AfterEach
    void forget() {
        Pref.prefs.remove("_at_rec_quality");
    }

    @Test
    void choiceIsClampedToThePlan() {
        // Skipped unless the plan's recording quality is hd.
        assumeTrue("hd".equals(PlanLimits.recordingQuality()), "the default plan (HD)");
        assertTrue(RecordingQuality.HD.allowed());
        assertFalse(RecordingQuality.ULTRA.allowed());

        RecordingQuality.STANDARD.choose();
        assertEquals(RecordingQuality.STANDARD, RecordingQuality.current());
        RecordingQuality.ULTRA.choose();
        assertEquals(RecordingQuality.STANDARD, RecordingQuality.current(), "a quality above the plan can't be picked");

        // Picked on a higher plan earlier: recorded at the plan's own now.
        Pref.prefs.put("_at_rec_quality", "ULTRA");
        assertEquals(RecordingQuality.HD, RecordingQuality.current());
        // An unknown name also reads back as the plan's own quality rather than failing.
        Pref.prefs.put("_at_rec_quality", "nonsense");
        assertEquals(RecordingQuality.HD, RecordingQuality.current());
    }
}

/*
 * Asks RecordingSummary for a title, summary and chapters from three timed caption lines, with the
 * user signed in. Captions holding only blank text must fail with a fixed message.
 */
package com.bellaza.atcapture.utilities.ai;

import org.junit.jupiter.api.Test;
import standin.api.StandIn;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RecordingSummaryTest {

    @Test
    void titleSummaryAndChaptersComeFromTheService() throws Exception {
        StandIn.signIn();
        // Each Line has a start time in seconds and its text. 60 is the recording length and "en"
        // the language.
        RecordingSummary.Result r = RecordingSummary.write(List.of(
                new RecordingSummary.Line(0, "First we open the settings page of the project."),
                new RecordingSummary.Line(20, "Then we change the theme of the project to dark."),
                new RecordingSummary.Line(40, "Finally we save the settings and close the window.")), 60, "en");
        assertFalse(r.title.isBlank());
        assertFalse(r.summary.isBlank());
        assertFalse(r.chapters.isEmpty());
        // The first chapter must start within 0.5 s of 0.
        assertEquals(0, r.chapters.get(0).t, 0.5);

        Exception e = assertThrows(Exception.class,
                () -> RecordingSummary.write(List.of(new RecordingSummary.Line(0, "  ")), 5, null));
        assertEquals("There is no speech in the captions to summarise.", e.getMessage());
    }
}

package com.bellaza.atcapture.main.recorder.recorder;

import com.bellaza.atcapture.utilities.PlanLimits;
import com.bellaza.atcapture.utilities.constants.Pref;

import lombok.AllArgsConstructor;

/**
 * Recording presets, lowest first. The plan's recording_quality names the highest one that may be
 * picked; a choice above it falls back to the plan's own.
 */
@AllArgsConstructor
public enum RecordingQuality {

    STANDARD("sd", "Standard", "720p \u00b7 15 fps", 720, 15, 28),
    HD("hd", "HD", "1080p \u00b7 30 fps", 1080, 30, 23),
    ULTRA("ultra", "Ultra", "Full resolution \u00b7 60 fps", 0, 60, 18);

    private static final String PREF = "_at_rec_quality";

    private final String key;
    public final String label;
    public final String detail;
    /** Taller recordings are scaled down to this height; 0 keeps the screen's. */
    final int maxHeight;
    final int fps;
    /** x264 constant rate factor: lower is better and bigger. */
    final int crf;

    /** The highest quality the plan allows; an unknown value reads as HD, like an unset one. */
    static RecordingQuality plan() {
        String q = PlanLimits.recordingQuality();
        for (RecordingQuality v : values()) {
            if (v.key.equalsIgnoreCase(q)) return v;
        }
        return HD;
    }

    public boolean allowed() {
        return ordinal() <= plan().ordinal();
    }

    public void choose() {
        if (allowed()) Pref.prefs.put(PREF, name());
    }

    /** The chosen quality, clamped to what the plan allows. */
    public static RecordingQuality current() {
        RecordingQuality chosen;
        try {
            chosen = valueOf(Pref.prefs.get(PREF, HD.name()));
        } catch (IllegalArgumentException e) {
            chosen = HD;
        }
        return chosen.allowed() ? chosen : plan();
    }
}

/*
 * Reports whether sound output exists. On Windows it loads winmm through JNA and counts wave
 * output devices, treating any load or call failure as none. Elsewhere it asks
 * FfmpegRecorder.pulse for sinks and treats an empty answer as none.
 */
package com.bellaza.atcapture.utilities.win;

import com.bellaza.atcapture.main.recorder.recorder.FfmpegRecorder;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

/**
 * Whether this computer plays sound that could be recorded: an output device on Windows, a
 * PulseAudio output (sink) on Linux.
 */
public final class SystemSound {

    private SystemSound() {}

    private interface WinMM extends Library {
        int waveOutGetNumDevs();
    }

    public static boolean available() {
        if (Platform.isWindows()) {
            try {
                return Native.load("winmm", WinMM.class).waveOutGetNumDevs() > 0;
            } catch (Throwable t) {
                return false;
            }
        }
        return !FfmpegRecorder.pulse("sinks").isEmpty();
    }
}

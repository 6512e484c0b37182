package com.bellaza.atcapture.main.recorder.recorder;

import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The graphics card's H.264 encoder, probed once per run by encoding a few blank frames with each
 * vendor's encoder. Recording uses it while "_at_rec_hw_encoding" is on and falls back to x264.
 */
public final class HardwareEncoder {

    private HardwareEncoder() {}

    private static final String[][] VENDORS = {{"nvidia", "h264_nvenc"}, {"intel", "h264_qsv"}, {"amd", "h264_amf"}};
    static final String SOFTWARE = "libx264";

    /** The vendor found, "none", or null while not probed yet. */
    private static volatile String found;
    private static volatile String lastUsed = SOFTWARE;
    private static Thread check;

    public static synchronized void checkInBackground() {
        if (check != null) return;
        check = new Thread(() -> found = probe(), "atc-hw-encoder-check");
        check.setDaemon(true);
        check.start();
    }

    private static String probe() {
        if (!Ffmpeg.isAvailable()) return "none";
        for (String[] v : VENDORS) {
            try {
                Process p = new ProcessBuilder(List.of(Ffmpeg.binary(), "-hide_banner", "-loglevel", "error",
                        "-f", "lavfi", "-i", "color=c=black:s=256x256:r=30", "-frames:v", "5",
                        "-c:v", v[1], "-pix_fmt", "nv12", "-f", "null", "-"))
                        .redirectErrorStream(true).start();
                p.getOutputStream().close();
                p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
                if (p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0) return v[0];
                p.destroyForcibly();
            } catch (Exception ignored) {
                // this vendor's encoder isn't usable here
            }
        }
        return "none";
    }

    /** "nvidia", "intel", "amd", "none", or null while the check is still running. */
    public static String found() {
        return found;
    }

    /** The encoder of the latest recording part, for the activity journal. */
    public static String lastUsed() {
        return lastUsed;
    }

    /** The setting only matters for the ffmpeg recorder. */
    public static boolean allowedByOthers() {
        return FfmpegRecorder.isAvailable();
    }

    /** The encoder a new part starts with. */
    static String encoder() {
        String f = found;
        if (f != null && Pref.prefs.getBoolean("_at_rec_hw_encoding", true)) {
            for (String[] v : VENDORS) {
                if (v[0].equals(f)) return v[1];
            }
        }
        return SOFTWARE;
    }

    static void used(String encoder) {
        lastUsed = encoder;
    }
}

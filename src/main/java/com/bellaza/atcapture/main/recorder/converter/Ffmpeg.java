package com.bellaza.atcapture.main.recorder.converter;

import com.bellaza.atcapture.utilities.AppDirs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Thin wrapper around the ffmpeg binary: {@code -Datcapture.ffmpeg=<path>}, else
 * {@code <APP_DIR>/runtime/bin/atprocess.exe}. There is no PATH fallback.
 */
public final class Ffmpeg {
    private Ffmpeg() {}

    /** The path of the ffmpeg executable. */
    public static String binary() {
        String override = System.getProperty("atcapture.ffmpeg");
        // A non-blank system property takes precedence over the bundled path.
        if (override != null && !override.isBlank()) return override;
        return AppDirs.file("runtime/bin/atprocess.exe").getPath();
    }

    /** Whether frames can be extracted / clips re-encoded on this machine. */
    public static boolean isAvailable() {
        // This only checks that the file exists, not that it runs.
        return new File(binary()).isFile();
    }

    private static final Pattern DURATION =
        Pattern.compile("Duration:\\s*(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");

    /** How long the video is, in seconds, or -1 when it can't be read. */
    public static double duration(File video) {
        try {
            String log = run(List.of(binary(), "-hide_banner", "-i", video.getAbsolutePath()), 20);
            Matcher m = DURATION.matcher(log);
            if (!m.find()) return -1;
            // "Duration: 01:02:03.50" gives 3600 + 120 + 3.5 = 3723.5 seconds. A duration printed
            // as N/A does not match, and the result is -1.
            return Integer.parseInt(m.group(1)) * 3600
                + Integer.parseInt(m.group(2)) * 60
                + Double.parseDouble(m.group(3));
        } catch (Exception e) { return -1; }
    }

    /**
     * One frame of the video at {@code atSeconds}, scaled to {@code width}, or null if it can't be
     * decoded. ffmpeg writes the frame to a temp file, which is deleted afterwards.
     */
    public static BufferedImage frame(File video, double atSeconds, int width) {
        File out = null;
        try {
            out = File.createTempFile("atc-frame-", ".jpg");
            // Putting -ss before -i seeks the input. The filter scale=width:-2 keeps the aspect
            // ratio with an even height.
            List<String> cmd = List.of(binary(), "-hide_banner", "-loglevel", "error", "-y",
                "-ss", fmt(Math.max(0, atSeconds)),
                "-i", video.getAbsolutePath(),
                "-frames:v", "1", "-vf", "scale=" + width + ":-2", "-q:v", "4",
                out.getAbsolutePath());
            run(cmd, 20);
            // An empty file means no frame was written. The log is not inspected.
            if (out.length() <= 0) return null;
            return ImageIO.read(out);
        } catch (Exception e) {
            return null;
        } finally {
            // The delete runs on every path, including failure, so temp files don't pile up.
            if (out != null) out.delete();
        }
    }

    /**
     * Cut {@code [start, end]} (seconds) out of {@code in} to {@code out}. The container follows the
     * output extension. Returns an error message, or null.
     */
    public static String trim(File in, double start, double end, File out) {
        // The length is at least 0.1 s, so an end at or before start still asks for a short clip.
        List<String> cmd = new ArrayList<>(List.of(binary(),
            "-hide_banner", "-loglevel", "error", "-y",
            "-ss", fmt(start), "-i", in.getAbsolutePath(),
            "-t", fmt(Math.max(0.1, end - start))));
        String name = out.getName().toLowerCase(Locale.ROOT);
        // Only these containers are re-encoded to H.264/AAC. Other extensions use ffmpeg's
        // defaults for that format.
        if (name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".mkv")) {
            cmd.addAll(List.of("-c:v", "libx264", "-preset", "veryfast", "-crf", "23",
                    "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "128k"));
            // +faststart is an MP4/MOV option, so Matroska skips it.
            if (!name.endsWith(".mkv")) cmd.addAll(List.of("-movflags", "+faststart"));
        }
        cmd.add(out.getAbsolutePath());
        try {
            String log = run(cmd, 30 * 60, true);
            // Success needs a zero exit code and a non-empty output file.
            return out.isFile() && out.length() > 0 ? null : (log.isBlank() ? "No output was written." : log);
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static String fmt(double seconds) { return String.format(Locale.ROOT, "%.3f", seconds); }

    /** Run, returning the last 2000 characters of the merged output; throws on a timeout. */
    private static String run(List<String> cmd, int timeoutSeconds) throws Exception {
        return run(cmd, timeoutSeconds, false);
    }

    /** As above; with {@code requireSuccess}, a non-zero exit code also throws, carrying the output. */
    private static String run(List<String> cmd, int timeoutSeconds, boolean requireSuccess) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // All output is drained on a separate thread while waiting, so a chatty process cannot
        // block on a full pipe and the timeout still applies.
        Thread drain = new Thread(() -> {
            try (InputStream in = p.getInputStream()) { in.transferTo(buf); } catch (IOException ignored) { }
        });
        drain.setDaemon(true);
        drain.start();
        if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new Exception("ffmpeg took too long");
        }
        drain.join();
        String log = buf.toString(StandardCharsets.UTF_8);
        // Only the tail is kept, since that is where ffmpeg's error lines end up.
        String tail = log.length() > 2000 ? log.substring(log.length() - 2000) : log;
        if (requireSuccess && p.exitValue() != 0) {
            throw new Exception(tail.isBlank() ? "ffmpeg exited with code " + p.exitValue() + "." : tail);
        }
        return tail;
    }

    /** A readable clock for a length, e.g. 4:07.5. */
    public static String clock(double seconds) {
        int m = (int) (seconds / 60.0);
        // 247.5 gives m = 4 and "4:07.5". The seconds are zero-padded to four characters.
        return String.format(Locale.ROOT, "%d:%04.1f", m, seconds - m * 60.0);
    }
}

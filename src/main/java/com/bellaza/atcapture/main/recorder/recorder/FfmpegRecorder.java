/*
 * Records the screen through ffmpeg in numbered parts inside a new session folder, and joins the
 * parts later. start creates the folder and the first part; pause, resume, moveTo, setMic and
 * setSound end the running part by sending "q" and start another with new settings. recorded and
 * partStart count the captured time, which videoTime returns and click uses to timestamp clicks.
 * stop returns the parts; finish joins them by stream copy or re-encode and deletes them;
 * recoverable finds other sessions' folders that still hold parts. The instance methods share
 * their fields under the object's lock.
 */
package com.bellaza.atcapture.main.recorder.recorder;

import com.bellaza.atcapture.main.recorder.converter.AutoZoom;
import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter;
import com.bellaza.atcapture.main.recorder.converter.VideoEdit;
import com.bellaza.atcapture.main.recorder.graphboard.GraphBoard;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.SysFileUtil;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.win.SystemSound;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Records a screen region with ffmpeg in parts: every start, resume, move or audio switch begins a
 * new MPEG-TS part in a session folder, so a crash loses at most the tail of one part and the
 * folder can be finished later. x11grab with PulseAudio on Linux, gdigrab with DirectShow audio on
 * Windows.
 */
public class FfmpegRecorder {

    /**
     * Chooses dshow and gdigrab on Windows, and PulseAudio and x11grab everywhere else.
     */
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win");
    private static final Path ROOT = Paths.get(SysFileUtil.DIR_RECORDER_TEMP, "sessions");
    /**
     * Case-insensitive patterns for loopback-style device names; they separate the computer's own
     * sound from microphones.
     */
    private static final Pattern SYSTEM_AUDIO = Pattern.compile(
            "(?i)\\.monitor$|stereo ?mix|what u hear|wave out|loopback|virtual-audio-capturer|cable output");
    /**
     * Matches a "*" or a space, a space, then the name up to " ["; a "*" marks the default.
     */
    private static final Pattern PULSE_LINE = Pattern.compile("^([* ]) (\\S+) \\[");
    /**
     * Picks out each quoted device name that is followed by "(audio)" in ffmpeg's listing.
     */
    private static final Pattern DSHOW_AUDIO = Pattern.compile("\"([^\"]+)\"\\s*\\(audio\\)");
    /** The session being recorded now, never offered for recovery. */
    private static volatile Path live;

    /**
     * Turned into screen pixels by pixels() each time a part starts.
     */
    private Rectangle region;
    private String mic;
    private String systemAudio;
    private final RecordingQuality quality;
    private Path dir;
    /**
     * Only grows, so pauses and restarts never reuse a part name.
     */
    private int partCount;
    private final List<AutoZoom.Click> clicks = new ArrayList<>();
    /**
     * Not null exactly while a part is being captured; pause and restart check it.
     */
    private Process process;
    private boolean paused;
    /** Seconds in the finished parts, and the nanoTime the running part began capturing (0: none). */
    private volatile double recorded;
    private volatile long partStart;

    public FfmpegRecorder(Rectangle region, String mic, String systemAudio, RecordingQuality quality) {
        // Copied, so the caller changing its own rectangle doesn't move the recording.
        this.region = new Rectangle(region);
        this.mic = mic;
        this.systemAudio = systemAudio;
        this.quality = quality;
    }

    public static boolean isAvailable() {
        // On Linux, x11grab needs an X display.
        return Ffmpeg.isAvailable() && (WINDOWS || System.getenv("DISPLAY") != null);
    }

    /** Loads ffmpeg and asks for the devices once, so the real start is quick. */
    public static void warmUp() {
        audioDevices();
    }

    // ---- devices --------------------------------------------------------------------------------

    /** The sound inputs ffmpeg can record from, the system's default input first on Linux. */
    public static List<String> audioDevices() {
        List<String> out = new ArrayList<>();
        if (WINDOWS) {
            // Each name is kept once, even when the listing names it again.
            Matcher m = DSHOW_AUDIO.matcher(listed(List.of(Ffmpeg.binary(), "-hide_banner", "-list_devices", "true",
                    "-f", "dshow", "-i", "dummy")));
            while (m.find()) if (!out.contains(m.group(1))) out.add(m.group(1));
            return out;
        }
        return pulse("sources");
    }

    /**
     * Names PulseAudio lists for "sources" or "sinks", the default one first. Empty when there is
     * no PulseAudio.
     */
    public static List<String> pulse(String what) {
        List<String> out = new ArrayList<>();
        // \R splits on any kind of line break.
        for (String line : listed(List.of(Ffmpeg.binary(), "-hide_banner", "-" + what, "pulse")).split("\\R")) {
            Matcher m = PULSE_LINE.matcher(line);
            if (!m.find()) continue;
            // The default device moves to the front, so callers can take index 0 as the default.
            if (m.group(1).equals("*")) out.add(0, m.group(2));
            else out.add(m.group(2));
        }
        return out;
    }

    /**
     * ffmpeg output keyed by the whole command; listedAt is when the cache was last cleared.
     */
    private static final java.util.Map<List<String>, String> LISTED = new java.util.HashMap<>();
    private static long listedAt;

    /** Device lists are asked for several times while a menu or the bar is built: keep them 3 s. */
    private static synchronized String listed(List<String> cmd) {
        // Once 3 s have passed the whole cache is dropped at once, so every entry lives at most 3
        // s.
        if (System.currentTimeMillis() - listedAt > 3000) {
            LISTED.clear();
            listedAt = System.currentTimeMillis();
        }
        // The method holds the class lock, so a second caller waits for the first run to finish
        // instead of starting ffmpeg again.
        return LISTED.computeIfAbsent(cmd, FfmpegRecorder::run);
    }

    public static boolean isSystemAudio(String name) {
        return SYSTEM_AUDIO.matcher(name).find();
    }

    /** The microphone picked in the menu when still there, else the first (default) one; null if none. */
    public static String chosenMic() {
        // A microphone here is any input whose name doesn't look like system sound.
        List<String> mics = audioDevices().stream().filter(n -> !isSystemAudio(n)).toList();
        String picked = Pref.prefs.get("_at_recording_mic", null);
        if (picked != null && mics.contains(picked)) return picked;
        return mics.isEmpty() ? null : mics.get(0);
    }

    /** Where the computer's own sound can be recorded from, or null. */
    private static String systemDevice() {
        if (!SystemSound.available()) return null;
        // On Windows, the first dshow input with a loopback-style name.
        if (WINDOWS) return audioDevices().stream().filter(FfmpegRecorder::isSystemAudio).findFirst().orElse(null);
        List<String> sinks = pulse("sinks");
        // On Linux, the default sink's monitor source: sink "out" gives "out.monitor", which is
        // used only if PulseAudio also lists it as a source.
        String monitor = sinks.isEmpty() ? null : sinks.get(0) + ".monitor";
        return monitor != null && audioDevices().contains(monitor) ? monitor : null;
    }

    public static boolean systemSoundPossible() {
        return systemDevice() != null;
    }

    /** The computer's sound when it is switched on in the settings and can be recorded, else null. */
    public static String chosenSystemAudio() {
        return Pref.prefs.getBoolean("_at_recording_system_audio", false) ? systemDevice() : null;
    }

    // ---- recording ------------------------------------------------------------------------------

    public synchronized void start() throws IOException {
        String name = SysFileUtil.FILE_PREF_NAME_DATE_FORMAT.format(new Date());
        dir = ROOT.resolve(name);
        // A name that is already taken gets _2, then _3 and so on, until the name is free.
        for (int i = 2; Files.exists(dir); i++) dir = ROOT.resolve(name + "_" + i);
        Files.createDirectories(dir);
        // Marked as live before the first part, so recoverable never offers this session while it
        // is running.
        live = dir;
        startPart();
    }

    /** Ends the recording and hands back its parts, oldest first. */
    public synchronized List<Path> stop() {
        // Does nothing when paused, because pause already ended the part.
        stopPart();
        paused = false;
        live = null;
        // dir is null only when start never ran.
        return dir == null ? List.of() : parts(dir);
    }

    public synchronized void pause() {
        // Pausing twice, or with no running part, changes nothing.
        if (paused || process == null) return;
        stopPart();
        paused = true;
    }

    public synchronized void resume() throws IOException {
        if (!paused) return;
        paused = false;
        startPart();
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /** Records {@code screen} from now on, in a new part. */
    public synchronized void moveTo(Rectangle screen) throws IOException {
        region = new Rectangle(screen);
        // While paused, restart does nothing, and the new region applies when resume starts the
        // next part.
        restart();
    }

    /** @return false when the microphone is asked for but there is none */
    public synchronized boolean setMic(boolean on) throws IOException {
        String next = on ? chosenMic() : null;
        // Asking for a microphone when none exists leaves everything as it was.
        if (on && next == null) return false;
        // The same device as before starts no new part.
        if (!Objects.equals(next, mic)) {
            mic = next;
            restart();
        }
        return true;
    }

    public synchronized void setSound(boolean on) {
        String next = on ? systemDevice() : null;
        if (Objects.equals(next, systemAudio)) return;
        systemAudio = next;
        // Failures to restart are logged rather than thrown.
        try {
            restart();
        } catch (IOException e) {
            SweetAlert.log(e);
        }
    }

    public synchronized Rectangle region() {
        return new Rectangle(region);
    }

    /** Seconds of video recorded so far, pauses left out; -1 while nothing is being captured. */
    public double videoTime() {
        // Reads partStart once, so a stopPart running at the same time can't change it between the
        // check and the sum. Example: recorded 12.5 with a part started 3 s ago gives 15.5.
        long s = partStart;
        return s == 0 ? -1 : recorded + (System.nanoTime() - s) / 1e9;
    }

    /** Keeps a click inside the region for auto zoom. */
    public synchronized void click(Point p) {
        double t = videoTime();
        // Clicks made while nothing is captured, or outside the region, are dropped. Positions are
        // stored as fractions of the region: x=500 in a region at x=100 that is 800 wide gives
        // 0.5.
        if (t < 0 || !region.contains(p)) return;
        clicks.add(new AutoZoom.Click(t, (p.x - region.x) / (double) region.width,
                (p.y - region.y) / (double) region.height));
    }

    public synchronized List<AutoZoom.Click> clicks() {
        return new ArrayList<>(clicks);
    }

    private void restart() throws IOException {
        // Changes made while paused or stopped wait for the next startPart.
        if (process == null) return;
        stopPart();
        startPart();
    }

    private void startPart() throws IOException {
        // The number is zero-padded to three digits, e.g. part-001.ts, so the parts sort in order
        // by name.
        Path file = dir.resolve(String.format(Locale.ROOT, "part-%03d.ts", ++partCount));
        String encoder = HardwareEncoder.encoder();
        try {
            launch(file, encoder);
        } catch (IOException e) {
            // A failed software encoder is passed on; a failed hardware encoder gets one retry
            // with software.
            if (encoder.equals(HardwareEncoder.SOFTWARE)) throw e;
            launch(file, HardwareEncoder.SOFTWARE);
        }
    }

    /** Starts ffmpeg and returns once it reports that capturing began. */
    private void launch(Path file, String encoder) throws IOException {
        // Error output is merged in, because ffmpeg reports its progress there.
        Process p = new ProcessBuilder(command(file, encoder)).redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder seen = new StringBuilder();
        String line;
        while ((line = log.readLine()) != null && !line.contains("Press [q]")) seen.append(line).append('\n');
        // End of output before that line means ffmpeg has quit; the half-made file is removed.
        if (line == null) {
            try {
                p.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            Files.deleteIfExists(file);
            throw new IOException("ffmpeg couldn't start recording: " + tail(seen.toString()));
        }
        // Taken only after capture began, so ffmpeg's start-up time isn't counted in videoTime.
        partStart = System.nanoTime();
        process = p;
        HardwareEncoder.used(encoder);
        // Keep reading, so ffmpeg never stalls on a full pipe.
        Thread drain = new Thread(() -> {
            try {
                log.transferTo(java.io.Writer.nullWriter());
            } catch (IOException ignored) {
                // ffmpeg ended
            }
        }, "atc-ffmpeg-log");
        drain.setDaemon(true);
        drain.start();
    }

    /** Asks ffmpeg to finish the part with "q", so the file is closed properly. */
    private void stopPart() {
        // process is cleared first, so a second call finds nothing to stop.
        Process p = process;
        process = null;
        if (p == null) return;
        long s = partStart;
        partStart = 0;
        // Adds the running part's length to the total before the part ends.
        recorded += (System.nanoTime() - s) / 1e9;
        // Closing stdin after "q" sends the key to ffmpeg.
        try (OutputStream in = p.getOutputStream()) {
            in.write('q');
        } catch (IOException ignored) {
            // already gone
        }
        try {
            // Waits 15 s for a clean finish, then asks the process to end, then kills it after 5 s
            // more.
            if (!p.waitFor(15, TimeUnit.SECONDS)) {
                p.destroy();
                if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly();
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    private List<String> command(Path file, String encoder) {
        Rectangle px = pixels(region);
        String fps = String.valueOf(quality.fps);
        List<String> audio = new ArrayList<>();
        if (mic != null) audio.add(mic);
        // When the system sound is the same device as the microphone, it is opened only once.
        if (systemAudio != null && !systemAudio.equals(mic)) audio.add(systemAudio);
        // Probing is kept short and the screen opens last: frames read while the sound devices
        // open would start the video early.
        List<String> probe = List.of("-thread_queue_size", "512", "-probesize", "32", "-analyzeduration", "0");
        List<String> c = new ArrayList<>(List.of(Ffmpeg.binary(), "-hide_banner", "-y"));
        // Sound inputs come first, so they are inputs 0 and 1, and the screen is input number
        // audio.size().
        for (String a : audio) {
            c.addAll(probe);
            c.addAll(WINDOWS ? List.of("-rtbufsize", "64M", "-f", "dshow", "-i", "audio=" + a) : List.of("-f", "pulse", "-i", a));
        }
        c.addAll(probe);
        if (WINDOWS) {
            c.addAll(List.of("-f", "gdigrab", "-framerate", fps, "-offset_x", String.valueOf(px.x),
                    "-offset_y", String.valueOf(px.y), "-video_size", px.width + "x" + px.height,
                    "-draw_mouse", "1", "-i", "desktop"));
        } else {
            String display = System.getenv("DISPLAY");
            c.addAll(List.of("-f", "x11grab", "-framerate", fps, "-video_size", px.width + "x" + px.height,
                    "-draw_mouse", "1", "-i", (display == null ? ":0" : display) + "+" + px.x + "," + px.y));
        }
        // Selects the screen by its index: with a microphone and system sound, the screen is input
        // 2, so "2:v".
        c.addAll(List.of("-map", audio.size() + ":v"));
        if (audio.size() == 2) {
            // Two sound inputs are mixed into one track that lasts as long as the longer input.
            c.addAll(List.of("-filter_complex", "[0:a][1:a]amix=inputs=2:duration=longest[a]", "-map", "[a]"));
        } else if (audio.size() == 1) {
            c.addAll(List.of("-map", "0:a"));
        }
        // Scales down to maxHeight keeping the aspect, with an even width (-2). Example: a region
        // 1440 px high with maxHeight 1080 is scaled to 1080 high.
        if (quality.maxHeight > 0 && px.height > quality.maxHeight) c.addAll(List.of("-vf", "scale=-2:" + quality.maxHeight));
        if (encoder.equals(HardwareEncoder.SOFTWARE)) {
            c.addAll(List.of("-c:v", encoder, "-preset", "veryfast", "-crf", String.valueOf(quality.crf), "-pix_fmt", "yuv420p"));
        } else {
            // The hardware bitrate comes from the crf by integer division: crf 23 gives (51-23)/4
            // = 7, so "7M".
            c.addAll(List.of("-c:v", encoder, "-b:v", (51 - quality.crf) / 4 + "M", "-pix_fmt", "nv12"));
        }
        if (!audio.isEmpty()) c.addAll(List.of("-c:a", "aac", "-b:a", "160k", "-ar", "48000", "-ac", "2"));
        c.add(file.toString());
        // Two pixels twice a second into the pipe this program reads: when the program dies the
        // pipe closes, and ffmpeg stops there and closes the part.
        c.addAll(List.of("-map", audio.size() + ":v", "-vf", "fps=2,scale=2:2", "-flush_packets", "1", "-f", "rawvideo", "pipe:1"));
        return c;
    }

    /** The region in screen pixels, kept on the screens and with even sides for H.264. */
    static Rectangle pixels(Rectangle region) {
        // The union of every screen's bounds; an empty union leaves the region as given.
        Rectangle screens = new Rectangle();
        for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            screens.add(d.getDefaultConfiguration().getBounds());
        }
        Rectangle r = GraphBoard.getResolutionSize(screens.isEmpty() ? region : region.intersection(screens));
        // &~1 drops the lowest bit, so 1279 becomes 1278, with 2 as the smallest size.
        return new Rectangle(r.x, r.y, Math.max(2, r.width & ~1), Math.max(2, r.height & ~1));
    }

    // ---- finishing and recovery -----------------------------------------------------------------

    /** Session folders left unfinished, e.g. by a crash, oldest first. */
    public static List<Path> recoverable() {
        List<Path> out = new ArrayList<>();
        // Only folders directly under ROOT count; a missing ROOT gives an empty list.
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(ROOT, Files::isDirectory)) {
            for (Path d : dirs) if (!d.equals(live) && !parts(d).isEmpty()) out.add(d);
        } catch (IOException ignored) {
            // no sessions yet
        }
        // Sorted by folder name.
        out.sort(null);
        return out;
    }

    /** The non-empty parts of a session, in recording order. */
    public static List<Path> parts(Path dir) {
        List<Path> out = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "part-*.ts")) {
            // Zero-byte parts, left where ffmpeg started but wrote nothing, are skipped.
            for (Path f : files) if (Files.size(f) > 0) out.add(f);
        } catch (IOException ignored) {
            // gone
        }
        // The zero padding makes name order the recording order, e.g. part-002 before part-010.
        out.sort(null);
        return out;
    }

    /**
     * Joins the parts into {@code out}, in the format its extension names: stream copy when the
     * parts are alike and nothing is drawn over them, otherwise one re-encode that fits every part
     * to the first one's size. The parts are deleted once the file is written.
     *
     * @return null on success, otherwise what went wrong
     */
    public static String finish(List<Path> parts, File out) {
        List<Path> usable = new ArrayList<>();
        List<VideoEdit.Info> infos = new ArrayList<>();
        for (Path p : parts) {
            VideoEdit.Info info = Files.isRegularFile(p) ? VideoEdit.probe(p.toFile()) : null;
            // A part cut short by a crash may not be readable at all.
            if (info == null || info.width <= 0) continue;
            usable.add(p);
            infos.add(info);
        }
        if (usable.isEmpty()) return "Nothing was recorded.";
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        String name = out.getName().toLowerCase(Locale.ROOT);
        // The text after the last dot; with no dot, the whole name.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        VideoConverter.Watermark wm = VideoConverter.watermark();
        VideoEdit.Info first = infos.get(0);
        // Parts count as alike when width, height and the presence of sound all match the first
        // part.
        boolean alike = infos.stream().allMatch(i -> i.width == first.width && i.height == first.height && i.audio == first.audio);

        String log = "not joined yet";
        if (alike && wm == null && List.of("mp4", "mov", "mkv").contains(ext)) {
            // The concat list goes beside the first part and is deleted afterwards in either case.
            Path list = usable.get(0).resolveSibling("parts.txt");
            try {
                StringBuilder sb = new StringBuilder();
                // Each single quote in a path becomes '\'' so the quoted path stays one item: it's
                // becomes it'\''s.
                for (Path p : usable) sb.append("file '").append(p.toAbsolutePath().toString().replace("'", "'\\''")).append("'\n");
                Files.writeString(list, sb.toString(), StandardCharsets.UTF_8);
                List<String> cmd = new ArrayList<>(List.of(Ffmpeg.binary(), "-hide_banner", "-loglevel", "error", "-y",
                        "-f", "concat", "-safe", "0", "-i", list.toString(), "-c", "copy"));
                // Changes AAC from the ADTS framing used in MPEG-TS to the form that MP4 and MOV
                // files hold.
                if (first.audio) cmd.addAll(List.of("-bsf:a", "aac_adtstoasc"));
                // faststart moves the index to the front of MP4 and MOV files; MKV doesn't use it.
                if (!ext.equals("mkv")) cmd.addAll(List.of("-movflags", "+faststart"));
                cmd.add(out.getAbsolutePath());
                log = written(cmd, out);
            } catch (IOException e) {
                log = e.getMessage();
            } finally {
                try {
                    Files.deleteIfExists(list);
                } catch (IOException ignored) {
                    // left behind in the session folder
                }
            }
        }
        // Unlike parts, a watermark or another format re-encode; so does a copy that failed.
        if (log != null) log = written(reencode(usable, infos, wm, ext, out), out);
        if (log != null) return log;
        // Every part given is deleted, including unreadable ones, after a successful write.
        // Deleting the folder throws when it isn't empty, and that is ignored.
        for (Path p : parts) {
            try {
                Files.deleteIfExists(p);
                Files.deleteIfExists(p.getParent());
            } catch (IOException ignored) {
                // the folder still holds something else
            }
        }
        return null;
    }

    private static List<String> reencode(List<Path> parts, List<VideoEdit.Info> infos, VideoConverter.Watermark wm,
                                         String ext, File out) {
        // The first part's size, made even, becomes the output size.
        int w = infos.get(0).width & ~1, h = infos.get(0).height & ~1, n = parts.size();
        // The output gets a sound track if any part has one.
        boolean audio = infos.stream().anyMatch(i -> i.audio);
        List<String> cmd = new ArrayList<>(List.of(Ffmpeg.binary(), "-hide_banner", "-loglevel", "error", "-y"));
        // Part i is input i, and the watermark, when there is one, is input n.
        for (Path p : parts) cmd.addAll(List.of("-i", p.toString()));
        if (wm != null) cmd.addAll(List.of("-i", wm.path));
        StringBuilder f = new StringBuilder();
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Fits each part inside w×h, keeping its aspect, and pads it to the centre. Example: a
            // 1280x1024 part in 1920x1080 scales to 1350x1080 with 285 px of padding on each side.
            f.append(String.format(Locale.ROOT, "[%d:v]scale=%d:%d:force_original_aspect_ratio=decrease,"
                    + "pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1,format=yuv420p[v%d];", i, w, h, w, h, i));
            joined.append("[v").append(i).append(']');
            if (audio) {
                // A part recorded without sound gets silence of its own length.
                f.append(infos.get(i).audio ? "[" + i + ":a]" : String.format(Locale.ROOT,
                        "anullsrc=r=48000:cl=stereo,atrim=duration=%.3f,", Math.max(0.05, infos.get(i).duration)));
                // Real and silent sound alike end up as 48 kHz float stereo, so concat can join
                // them.
                f.append(infos.get(i).audio ? "aresample=48000," : "")
                        .append("aformat=sample_fmts=fltp:channel_layouts=stereo[a").append(i).append("];");
                joined.append("[a").append(i).append(']');
            }
        }
        // concat takes the labels as video/audio pairs in order: for two parts with sound,
        // "[v0][a0][v1][a1]concat=n=2:v=1:a=1[v][a]".
        f.append(joined).append("concat=n=").append(n).append(":v=1:a=").append(audio ? 1 : 0)
                .append(audio ? "[v][a]" : "[v]");
        String video = "[v]";
        if (wm != null) {
            // Scales the watermark's alpha by its opacity; wm.overlay is inserted as the filter
            // that joins it onto the video.
            f.append(String.format(Locale.ROOT, ";[%d:v]format=rgba,colorchannelmixer=aa=%.2f[wm];[v][wm]%s[vw]",
                    n, wm.opacity, wm.overlay));
            video = "[vw]";
        }
        cmd.addAll(List.of("-filter_complex", f.toString(), "-map", video));
        if (audio) cmd.addAll(List.of("-map", "[a]"));
        // WebM gets VP9 and Opus, AVI gets H.264 and MP3, and every other extension gets H.264 and
        // AAC.
        switch (ext) {
            case "webm" -> cmd.addAll(List.of("-c:v", "libvpx-vp9", "-b:v", "0", "-crf", "32", "-deadline", "realtime",
                    "-cpu-used", "8", "-row-mt", "1", "-c:a", "libopus"));
            case "avi" -> cmd.addAll(List.of("-c:v", "libx264", "-preset", "veryfast", "-crf", "23", "-pix_fmt", "yuv420p",
                    "-c:a", "libmp3lame"));
            default -> cmd.addAll(List.of("-c:v", "libx264", "-preset", "veryfast", "-crf", "23", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-b:a", "160k"));
        }
        if (ext.equals("mp4") || ext.equals("mov")) cmd.addAll(List.of("-movflags", "+faststart"));
        cmd.add(out.getAbsolutePath());
        return cmd;
    }

    /** Runs ffmpeg; null when it wrote {@code out}, otherwise its last words. */
    private static String written(List<String> cmd, File out) {
        // The old file is removed first, so a file left from before can't pass as a success.
        out.delete();
        String log = run(cmd);
        // Success means only that a non-empty file exists; ffmpeg's exit code isn't checked.
        return out.isFile() && out.length() > 0 ? null : (log.isBlank() ? "No video was written." : tail(log));
    }

    /** Runs a short ffmpeg command and returns what it printed (nothing when it can't run). */
    private static String run(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Closing stdin means ffmpeg never waits for input.
            p.getOutputStream().close();
            // Reading to the end waits until ffmpeg closes its output, normally when it exits.
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor(30, TimeUnit.SECONDS);
            return log;
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    private static String tail(String log) {
        String t = log.strip();
        // Keeps the last 600 characters, where ffmpeg's closing error lines are.
        return t.length() > 600 ? t.substring(t.length() - 600) : t;
    }
}

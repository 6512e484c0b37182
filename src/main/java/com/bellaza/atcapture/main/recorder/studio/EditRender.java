/*
 * Builds one ffmpeg filter graph from an EditProject and runs it in several ways. layout sizes the
 * canvas and content box, picture and sound add inputs and labelled chains to a Graph, and
 * previewVideo, previewAudio, snapshot and export each turn that graph into a full command. export
 * first tries two shorter paths: copying the picture and re-encoding only the sound, or a plain
 * cut. Only when neither applies does it run the full graph. run starts each process, registers it
 * through track so it is killed at shutdown, and reads its progress. Text, backgrounds and masks
 * are written once to work files named after their content.
 */
package com.bellaza.atcapture.main.recorder.studio;

import com.bellaza.atcapture.main.recorder.converter.AutoZoom;
import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter;
import com.bellaza.atcapture.main.recorder.converter.VideoEdit;
import com.bellaza.atcapture.utilities.Theme;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Turns an {@link EditProject} into one ffmpeg filter graph, and runs it for the live preview
 * (raw frames and PCM on stdout), for a single frame, and for the export.
 */
public final class EditRender {

    /**
     * Holds only static members and is never instantiated.
     */
    private EditRender() {}

    /** Look filters: {value, label}. */
    public static final String[][] FILTERS = {
            {"none", "None"}, {"vivid", "Vivid"}, {"warm", "Warm"}, {"cool", "Cool"},
            {"bw", "B & W"}, {"sepia", "Sepia"}, {"fade", "Faded"}};

    /** Text fonts: {key, display name}. */
    public static final String[][] FONTS = {
            {"poppins", "Poppins"}, {"poppins-bold", "Poppins Bold"}, {"sans", "Sans"},
            {"serif", "Serif"}, {"mono", "Monospace"}};

    /** Background gradients: {id, from colour, to colour}. */
    public static final String[][] GRADIENTS = {
            {"aurora", "#6D5BFF", "#00C2FF"},
            {"sunset", "#FF7A59", "#FF3CAC"},
            {"ocean", "#1A2A6C", "#2EC4B6"},
            {"blossom", "#FBC2EB", "#A6C1EE"},
            {"graphite", "#232526", "#414345"},
            {"forest", "#134E5E", "#71B280"}};

    /** One render of one recording: the project is a copy owned by the job. */
    public static final class Job {
        /**
         * The source recording. Every input in the graph that needs the recording's picture or
         * sound seeks into this file.
         */
        final File video;
        final VideoEdit.Info info;
        final EditProject project;
        /**
         * Never null after construction, so zoom checks can call isEmpty on it directly.
         */
        final List<AutoZoom.Click> clicks;
        /** The ffmpeg run in progress, so a cancel can stop it. */
        public volatile Process process;
        /** Set by the export when the picture is copied as it is and only the sound is encoded. */
        public volatile boolean soundOnly;
        /**
         * run reads this flag both before and after it publishes the process, so a cancel that
         * arrives in between is still caught.
         */
        private volatile boolean cancelled;

        public Job(File video, VideoEdit.Info info, EditProject project, List<AutoZoom.Click> clicks) {
            this.video = video;
            this.info = info;
            this.project = project;
            // A null click list becomes an empty one, which turns auto zoom off without a separate
            // null check.
            this.clicks = clicks == null ? List.of() : clicks;
        }

        public void cancel() {
            // The flag is set before the process is read. A run that has started but not yet
            // stored its process sees the flag when it re-checks after storing it.
            cancelled = true;
            Process p = process;
            if (p != null) p.destroyForcibly();
        }

        public boolean cancelled() { return cancelled; }
    }

    /**
     * Where things sit in the output picture. {@code cw × ch} is the kept part of the source in
     * source pixels; the content box is where that part is drawn on the canvas.
     */
    public static final class Layout {
        /**
         * canvasW × canvasH is the output size and the content box is given in output pixels. cw ×
         * ch, in source pixels, is the size of the crop.
         */
        public final int canvasW, canvasH, contentX, contentY, contentW, contentH, cw, ch;
        /**
         * Top-left corner of the crop in source pixels. Used only by the crop filter and by
         * zoomClicks.
         */
        final int cx, cy;
        /**
         * True when the style is not plain. The picture is then drawn inside a centred box over a
         * background image.
         */
        public final boolean styled;

        Layout(int canvasW, int canvasH, int contentX, int contentY, int contentW, int contentH,
               int cx, int cy, int cw, int ch, boolean styled) {
            this.canvasW = canvasW; this.canvasH = canvasH;
            this.contentX = contentX; this.contentY = contentY;
            this.contentW = contentW; this.contentH = contentH;
            this.cx = cx; this.cy = cy; this.cw = cw; this.ch = ch;
            this.styled = styled;
        }
    }

    /**
     * Rounds to the nearest integer, clears the low bit and never goes below 2, because 4:2:0
     * video needs even sizes. For example, 721.4 becomes 720 and 1.2 becomes 2.
     */
    private static int even(double v) { return Math.max(2, ((int) Math.round(v)) & ~1); }

    /** The layout of {@code p} at output {@code height}; 0 keeps the source scale. */
    public static Layout layout(EditProject p, VideoEdit.Info info, int height) {
        // Both sizes are made even first, so the crop fractions here and in zoomClicks scale from
        // the same width and height.
        int W = even(info.width), H = even(info.height);
        int cx = 0, cy = 0, cw = W, ch = H;
        // crop holds fractions {x, y, w, h}. The size is at least 16 px and at most the frame, and
        // the position is clamped so the box stays inside the frame. With W=1920 and crop {0.9, 0,
        // 0.5, 1}: cw=960, and cx=1728 is clamped to 960.
        if (p.crop != null) {
            cw = Math.min(W, even(Math.max(16, p.crop[2] * W)));
            ch = Math.min(H, even(Math.max(16, p.crop[3] * H)));
            cx = Math.max(0, Math.min(W - cw, (int) Math.round(p.crop[0] * W)));
            cy = Math.max(0, Math.min(H - ch, (int) Math.round(p.crop[1] * H)));
        }
        boolean styled = !p.style.isPlain();
        double canvasW = cw, canvasH = ch, boxW = cw, boxH = ch;
        if (styled) {
            // The canvas grows along one axis to reach the aspect ratio. An aspect that is missing
            // or malformed keeps the source ratio, so only the padding shrinks the box.
            double src = cw / (double) ch, ar = src;
            String[] a = p.style.aspect == null ? new String[0] : p.style.aspect.split(":");
            if (a.length == 2) ar = Double.parseDouble(a[0]) / Double.parseDouble(a[1]);
            // Example: a 1920×1080 source with aspect 9:16 gives ar=0.5625, which is below the
            // source ratio of 1.778, so canvasH = 1920/0.5625 ≈ 3413. With padding 0.05, pad=96.
            // fit is then min(0.9, 2.98) = 0.9, giving a 1728×972 box.
            if (ar >= src) canvasW = ch * ar; else canvasH = cw / ar;
            // The padding is a share of the shorter side, taken off every edge.
            double pad = Math.max(0, p.style.padding) * Math.min(canvasW, canvasH);
            double fit = Math.min((canvasW - 2 * pad) / cw, (canvasH - 2 * pad) / ch);
            boxW = cw * fit;
            boxH = ch * fit;
        }
        // The whole canvas is scaled to the requested height, and that height is used as the
        // output height directly. For an unstyled 1920×1080 source at height 720: s≈0.667, giving
        // a 1280×720 canvas.
        double s = height > 0 ? height / canvasH : 1.0;
        int outW = even(canvasW * s), outH = height > 0 ? even(height) : even(canvasH);
        // An unstyled picture fills the whole canvas. A styled box is clamped to the canvas in
        // case rounding pushes it past, then centred by integer halves of the leftover space.
        int contentW = styled ? Math.min(outW, even(boxW * s)) : outW;
        int contentH = styled ? Math.min(outH, even(boxH * s)) : outH;
        return new Layout(outW, outH, (outW - contentW) / 2, (outH - contentH) / 2, contentW, contentH,
                cx, cy, cw, ch, styled);
    }

    public static boolean hasMusic(EditProject p) {
        // A music path that does not name an existing file counts as no music, so the music is
        // dropped without an error.
        return p.audio.music != null && new File(p.audio.music).isFile();
    }

    // ---- reading a file ------------------------------------------------------------------------

    private static String describe(File f) {
        try {
            // ffmpeg with only an input prints the stream details to stderr, which is merged here.
            // The output is read to the end before waiting, and the exit code is ignored because
            // only the text is wanted.
            Process p = new ProcessBuilder(Ffmpeg.binary(), "-hide_banner", "-i", f.getAbsolutePath())
                    .redirectErrorStream(true).start();
            p.getOutputStream().close();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor(20, TimeUnit.SECONDS);
            return log;
        } catch (Exception e) {
            // Any failure yields an empty log. The patterns below then find nothing, and their
            // callers return null or 0.
            return "";
        }
    }

    /** Length of a sound or video file in seconds; below 0 when it can't be read. */
    public static double mediaLength(File f) { return Ffmpeg.duration(f); }

    private static final Pattern VIDEO = Pattern.compile("Video: (\\w+)");
    /**
     * Groups: codec, sample rate, and the channel-layout field up to the next comma. For example,
     * it captures "stereo" or "6 channels".
     */
    private static final Pattern AUDIO = Pattern.compile("Audio: (\\w+)[^\\n]*?, (\\d+) Hz, ([^,\\n]+)");
    /**
     * The lazy prefix stops at the first number followed by "fps" or "tbr" on the first video
     * stream's line.
     */
    private static final Pattern FPS = Pattern.compile("Video: [^\\n]*?([\\d.]+) (?:fps|tbr)");

    /** The first video stream's codec, such as "h264", or null. */
    public static String videoCodec(File f) {
        Matcher m = VIDEO.matcher(describe(f));
        return m.find() ? m.group(1) : null;
    }

    /** The first sound stream as "codec rate channels", such as "aac 48000 2", or null. */
    public static String audioFormat(File f) {
        Matcher m = AUDIO.matcher(describe(f));
        if (!m.find()) return null;
        // A count is taken from "N channels" when present; otherwise from a known layout name. Any
        // other name counts as 2. "aac … 48000 Hz, mono" yields "aac 48000 1".
        String layout = m.group(3).trim();
        Matcher n = Pattern.compile("(\\d+) channels").matcher(layout);
        int channels = n.find() ? Integer.parseInt(n.group(1)) : switch (layout) {
            case "mono" -> 1;
            case "5.1", "5.1(side)" -> 6;
            case "7.1" -> 8;
            default -> 2;
        };
        return m.group(1) + " " + m.group(2) + " " + channels;
    }

    /** The frame rate of the first video stream, or 0 when unknown. */
    public static double sourceFps(File f) {
        Matcher m = FPS.matcher(describe(f));
        // No match or an unparsable number both give 0. outFps treats anything up to 1 as unknown.
        try { return m.find() ? Double.parseDouble(m.group(1)) : 0; } catch (NumberFormatException e) { return 0; }
    }

    // ---- processes -----------------------------------------------------------------------------

    private static final Set<Process> RUNNING = ConcurrentHashMap.newKeySet();
    /**
     * Kept apart from RUNNING because out may be null, and ConcurrentHashMap refuses null values.
     */
    private static final ConcurrentHashMap<Process, File> OUTPUTS = new ConcurrentHashMap<>();

    static {
        // Closing the app never leaves an encoder running or a half-written file behind.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Each process that is still alive at exit is killed and its output file deleted,
            // because the file would hold only part of an encode.
            for (Process p : RUNNING) {
                if (!p.isAlive()) continue;
                p.destroyForcibly();
                File out = OUTPUTS.get(p);
                if (out != null) out.delete();
            }
        }, "atc-render-cleanup"));
    }

    /** Keeps {@code p}, writing {@code out}, so it is stopped (and its file removed) if the app exits first. */
    public static Process track(Process p, File out) {
        // The onExit callback removes both entries once the process ends, so these collections
        // only grow while runs are live.
        RUNNING.add(p);
        if (out != null) OUTPUTS.put(p, out);
        p.onExit().thenRun(() -> { RUNNING.remove(p); OUTPUTS.remove(p); });
        return p;
    }

    // ---- the filter graph ----------------------------------------------------------------------

    private static String f(double v) { return String.format(Locale.ROOT, "%.3f", v); }

    /** A path quoted for a filter option. */
    private static String quoted(File file) {
        // Backslashes become forward slashes and colons are escaped, because ':' separates filter
        // options. For example, C:\tmp\a.ass becomes 'C\:/tmp/a.ass'.
        return "'" + file.getAbsolutePath().replace('\\', '/').replace(":", "\\:") + "'";
    }

    /** Inputs and filter chains of one ffmpeg run. */
    private static final class Graph {
        /**
         * inputs collects the argv for every -i. count is the index the next input will have, used
         * as [n:v] or [n:a]. label numbers the pads l0, l1, and so on, so each pad name is unique
         * within one run.
         */
        final List<String> inputs = new ArrayList<>();
        final StringBuilder chains = new StringBuilder();
        int count = 0, label = 0;

        /**
         * Returns the input's index, which callers use to refer to its streams.
         */
        int input(String... argv) { inputs.addAll(List.of(argv)); return count++; }

        String next() { return "l" + label++; }

        /** Adds {@code [from]filters[to]} and returns {@code to}. */
        String chain(String from, String filters) {
            // A ';' is added only between chains. Code that appends raw text to chains, such as a
            // split, must add its own separator.
            String to = next();
            if (chains.length() > 0) chains.append(';');
            chains.append(from).append(filters).append('[').append(to).append(']');
            return to;
        }
    }

    /** The kept parts from output time {@code t0} on, as {source start, source end, speed}. */
    static List<double[]> window(EditProject p, double t0) {
        // at is the output time where each segment starts. A segment that straddles t0 is entered
        // late: its output offset times speed gives the source offset. With output lengths 10 and
        // 10 for segments [0,10]×1 and [20,40]×2, t0=15 skips the first and yields {30, 40, 2}.
        List<double[]> parts = new ArrayList<>();
        double at = 0;
        for (EditProject.Segment s : p.segments) {
            double len = s.outLength();
            // The 0.01 s margins drop slivers too short to trim.
            if (at + len > t0 + 0.01) {
                double from = s.s + Math.max(0, t0 - at) * s.speed;
                if (s.e - from > 0.01) parts.add(new double[]{from, s.e, s.speed});
            }
            at += len;
        }
        return parts;
    }

    /** The kept parts, cut and sped up, joined into one stream; returns its label. */
    private static String joined(Graph g, int in, List<double[]> parts, double seek, boolean audio) {
        // One part uses the input stream directly. Several parts need a split first, because an
        // ffmpeg pad can feed only one filter.
        String src = "[" + in + (audio ? ":a]" : ":v]");
        String[] heads = new String[parts.size()];
        if (parts.size() == 1) heads[0] = src;
        else {
            StringBuilder split = new StringBuilder(src).append(audio ? "asplit=" : "split=").append(parts.size());
            for (int i = 0; i < parts.size(); i++) {
                heads[i] = "[" + g.next() + "]";
                split.append(heads[i]);
            }
            // The split chain is appended raw, so the separator is added here rather than by
            // chain.
            if (g.chains.length() > 0) g.chains.append(';');
            g.chains.append(split);
        }
        StringBuilder concat = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            double[] part = parts.get(i);
            // Trim times are relative to seek, because the input was opened with -ss seek. For
            // seek=30 and part {30, 40, 2}: trim 0 to 10, then setpts divides by 2, giving 5
            // output seconds.
            String cut = (audio ? "atrim=start=" : "trim=start=") + f(part[0] - seek) + ":end=" + f(part[1] - seek);
            String filters = audio
                    ? cut + ",asetpts=PTS-STARTPTS" + tempo(part[2])
                    : cut + ",setpts=(PTS-STARTPTS)/" + f(part[2]);
            concat.append('[').append(g.chain(heads[i], filters)).append(']');
        }
        // With a single part there is nothing to concat, so the one pad's label is returned
        // without its brackets.
        if (parts.size() == 1) return concat.substring(1, concat.length() - 1);
        return g.chain(concat.toString(), "concat=n=" + parts.size() + (audio ? ":v=0:a=1" : ":v=1:a=0"));
    }

    /** atempo takes 0.5..2 per step, so 4× is two steps. */
    private static String tempo(double speed) {
        // Returns a list that starts with a comma, so it can follow asetpts. For 4, the first loop
        // adds one atempo=2, leaving 2, which is then added as atempo=2.000. For 0.25 it gives
        // atempo=0.5,atempo=0.500. For 1 it gives an empty string.
        StringBuilder sb = new StringBuilder();
        while (speed > 2.0001) { sb.append(",atempo=2"); speed /= 2; }
        while (speed < 0.4999) { sb.append(",atempo=0.5"); speed *= 2; }
        if (Math.abs(speed - 1) > 0.001) sb.append(",atempo=").append(f(speed));
        return sb.toString();
    }

    private static String look(EditProject.Look l) {
        // Filters are joined in a fixed order: enhance, sharpen, manual eq, preset, then mirror.
        // eq is added only when a value differs from brightness 0, contrast 1 and saturation 1. An
        // unknown preset adds nothing, and an empty result makes picture skip the chain.
        List<String> out = new ArrayList<>();
        if (l.enhance) out.add("hqdn3d=2:1.5:3:3,unsharp=5:5:0.6");
        if (l.sharpen) out.add("unsharp=5:5:1.0");
        if (Math.abs(l.brightness) >= 0.001 || Math.abs(l.contrast - 1) >= 0.001 || Math.abs(l.saturation - 1) >= 0.001)
            out.add("eq=brightness=" + f(l.brightness) + ":contrast=" + f(l.contrast) + ":saturation=" + f(l.saturation));
        switch (l.filter == null ? "none" : l.filter) {
            case "vivid" -> out.add("eq=saturation=1.35:contrast=1.05");
            case "warm" -> out.add("colorchannelmixer=rr=1.08:gg=1.0:bb=0.90");
            case "cool" -> out.add("colorchannelmixer=rr=0.92:gg=1.0:bb=1.08");
            case "bw" -> out.add("hue=s=0");
            case "sepia" -> out.add("colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131");
            case "fade" -> out.add("eq=contrast=0.85:brightness=0.04:saturation=0.8");
            default -> { }
        }
        if (l.mirror) out.add("hflip");
        return String.join(",", out);
    }

    /** The picture of the window from {@code t0}, at the size of {@code L}; returns its label, or null. */
    private static String picture(Graph g, Job job, Layout L, double t0, boolean export) throws Exception {
        // The order matters: crop and scale, blurs, zoom, look, style, texts, logo, captions,
        // fades, watermark. Each later step draws on top of the earlier ones.
        EditProject p = job.project;
        List<double[]> parts = window(p, t0);
        if (parts.isEmpty()) return null;
        // Seeking the input to the first kept part keeps the trims short; joined subtracts this
        // same seek.
        double seek = parts.get(0)[0];
        int in = g.input("-ss", f(seek), "-i", job.video.getAbsolutePath());
        String v = joined(g, in, parts, seek, false);
        // The joined stream starts at 0, but the enable windows and fades use output time.
        // Timestamps are therefore shifted by t0 and reset at the end. A preview from t0=12 shows
        // a text set for 10..15 on its first frame.
        String shift = t0 > 0 ? ",setpts=PTS+" + f(t0) + "/TB" : "";
        String crop = p.crop != null ? "crop=" + L.cw + ":" + L.ch + ":" + L.cx + ":" + L.cy + "," : "";
        // The crop is taken in source pixels, then the result is scaled straight to the content
        // box.
        v = g.chain("[" + v + "]", crop + "scale=" + L.contentW + ":" + L.contentH + ":flags=bicubic,setsar=1" + shift);
        // Blur boxes are placed on the unzoomed picture, so they stay over what they hide.
        for (EditProject.BlurItem b : p.blurs) {
            // Each blur box is given as fractions of the content box. It is at least 8 px, kept
            // inside the box, and its radius is a fifth of its shorter side, between 1 and 20. A
            // box 0.1×0.1 of 1280×720 is 128×72 with radius 14. One copy of the picture is cropped
            // and blurred, then laid back over the other during the blur's time window.
            int bw = Math.max(8, even(b.w * L.contentW)), bh = Math.max(8, even(b.h * L.contentH));
            int bx = Math.max(0, Math.min(L.contentW - bw, (int) Math.round(b.x * L.contentW)));
            int by = Math.max(0, Math.min(L.contentH - bh, (int) Math.round(b.y * L.contentH)));
            int r = Math.max(1, Math.min(20, Math.min(bw, bh) / 5));
            String a = g.next(), c = g.next();
            g.chains.append(";[").append(v).append("]split[").append(a).append("][").append(c).append(']');
            String blurred = g.chain("[" + c + "]", "crop=" + bw + ":" + bh + ":" + bx + ":" + by + ",boxblur=" + r + ":2");
            v = g.chain("[" + a + "][" + blurred + "]", "overlay=" + bx + ":" + by
                    + ":enable='between(t," + f(b.start) + "," + f(b.end) + ")'");
        }
        if (p.zoom && !job.clicks.isEmpty()) {
            String zoom = AutoZoom.filterFor(zoomClicks(job, L), p.duration(), p.zoomAmount, L.contentW, L.contentH);
            // AutoZoom may return null, in which case the picture goes on unzoomed.
            if (zoom != null) v = g.chain("[" + v + "]", zoom);
        }
        String look = look(p.look);
        if (!look.isEmpty()) v = g.chain("[" + v + "]", look);
        if (L.styled) {
            // The background is a looping still image, so it never ends. shortest=1 ends the
            // overlay with the picture.
            int bg = g.input("-loop", "1", "-framerate", "30", "-i", background(p.style, L).getAbsolutePath());
            // The picture is reset to start at 0 so it lines up with the background's timestamps.
            // The shift is applied again on the overlay.
            v = g.chain("[" + v + "]", "setpts=PTS-STARTPTS");
            // For rounded corners, a grey mask becomes the picture's alpha through alphamerge.
            // This needs the picture in RGBA first.
            if (p.style.radius > 0.0001) {
                int mask = g.input("-i", corners(p.style, L).getAbsolutePath());
                String m = g.chain("[" + mask + ":v]", "format=gray");
                v = g.chain("[" + v + "]", "format=rgba");
                v = g.chain("[" + v + "][" + m + "]", "alphamerge");
            }
            v = g.chain("[" + bg + ":v][" + v + "]", "overlay=" + L.contentX + ":" + L.contentY + ":shortest=1" + shift);
        }
        // Texts are drawn after styling, so their size and place refer to the whole canvas.
        for (EditProject.TextItem t : p.texts) v = g.chain("[" + v + "]", text(t, L));
        if (p.logo != null && p.logo.path != null && new File(p.logo.path).isFile()) {
            int logo = g.input("-i", p.logo.path);
            // The margin is 3% of the canvas width. The logo is scaled to a share of that width
            // with an even height that keeps its aspect, and its alpha is multiplied by the
            // opacity.
            int margin = (int) Math.round(L.canvasW * 0.03);
            String lg = g.chain("[" + logo + ":v]", "scale=" + even(p.logo.size * L.canvasW) + ":-2,format=rgba,colorchannelmixer=aa=" + f(p.logo.opacity));
            String pos = p.logo.position == null ? "bottom-right" : p.logo.position;
            // The suffix of the position picks x and the prefix picks y; anything else centres.
            // "top-right" gives x=W-w-margin and y=margin, and a null position acts as
            // bottom-right.
            String x = pos.endsWith("left") ? String.valueOf(margin) : pos.endsWith("right") ? "W-w-" + margin : "(W-w)/2";
            String y = pos.startsWith("top") ? String.valueOf(margin) : pos.startsWith("bottom") ? "H-h-" + margin : "(H-h)/2";
            v = g.chain("[" + v + "][" + lg + "]", "overlay=" + x + ":" + y);
        }
        if (p.captionStyle.show && !p.captions.isEmpty()) {
            // Captions are rendered as ASS at canvas size. fontsdir points at the bold font's
            // folder when that font file exists.
            File ass = workText(Captions.ass(p, L.canvasW, L.canvasH), ".ass");
            File font = Theme.fontFile("Bold");
            v = g.chain("[" + v + "]", "subtitles=filename=" + quoted(ass)
                    + (font != null ? ":fontsdir=" + quoted(font.getParentFile()) : ""));
        }
        double dur = p.duration();
        StringBuilder fades = new StringBuilder();
        if (p.look.fadeIn > 0) fades.append("fade=t=in:st=0:d=").append(f(p.look.fadeIn)).append(',');
        // Fade-out starts fadeOut seconds before the end, but never before 0. With a 20 s edit and
        // a 2 s fade, it starts at 18. The trailing comma is cut before chaining.
        if (p.look.fadeOut > 0)
            fades.append("fade=t=out:st=").append(f(Math.max(0, dur - p.look.fadeOut))).append(":d=").append(f(p.look.fadeOut)).append(',');
        if (fades.length() > 0) v = g.chain("[" + v + "]", fades.substring(0, fades.length() - 1));
        if (export) {
            // The watermark is drawn only on export, never in previews or snapshots. Its overlay
            // filter text comes with it.
            VideoConverter.Watermark wm = VideoConverter.watermark();
            if (wm != null) {
                int w = g.input("-i", wm.path);
                String mark = g.chain("[" + w + ":v]", "format=rgba,colorchannelmixer=aa=" + f(wm.opacity));
                v = g.chain("[" + v + "][" + mark + "]", wm.overlay);
            }
        }
        // Resets timestamps so the output starts at 0, which undoes the t0 shift.
        return g.chain("[" + v + "]", "setpts=PTS-STARTPTS");
    }

    /** The clicks in output time, with positions inside the kept (cropped) part. */
    private static List<AutoZoom.Click> zoomClicks(Job job, Layout L) {
        // Clicks that toOutput maps below 0 are dropped. Positions are moved from the whole frame
        // into the crop and clamped to 0..1. With W=1920, cx=480 and cw=960, a click at x=0.5 maps
        // to 0.5, and a click at 0.1 maps to 0.
        List<AutoZoom.Click> out = new ArrayList<>();
        double W = even(job.info.width), H = even(job.info.height);
        for (AutoZoom.Click c : job.clicks) {
            double t = job.project.toOutput(c.t);
            if (t < 0) continue;
            double x = (c.x * W - L.cx) / L.cw, y = (c.y * H - L.cy) / L.ch;
            out.add(new AutoZoom.Click(t, Math.max(0, Math.min(1, x)), Math.max(0, Math.min(1, y))));
        }
        return out;
    }

    private static String text(EditProject.TextItem t, Layout L) throws Exception {
        // The text goes through a file with expansion=none, so it is drawn exactly as typed, with
        // no escaping. The font size is a share of the canvas height, at least 8.
        File file = workText(t.text == null ? "" : t.text, ".txt");
        int size = Math.max(8, (int) Math.round(t.size * L.canvasH));
        // The two Poppins choices use the font file when Theme finds it; otherwise they fall back
        // to a font name.
        String face = switch (t.font == null ? "poppins" : t.font) {
            case "poppins" -> face(Theme.fontFile("Regular"), "Sans");
            case "poppins-bold" -> face(Theme.fontFile("Bold"), "Sans:style=Bold");
            case "serif" -> "font='Serif'";
            case "mono" -> "font='Monospace'";
            default -> "font='Sans'";
        };
        String y = switch (t.position == null ? "bottom" : t.position) {
            case "top" -> "h*0.08";
            case "center", "middle" -> "(h-text_h)/2";
            default -> "h*0.92-text_h";
        };
        // "#RRGGBB" becomes "0xRRGGBB" for fontcolor. The box border is a third of the font size,
        // at least 2, and every text is centred horizontally.
        String color = (t.color == null ? "#FFFFFF" : t.color).replace("#", "0x");
        return "drawtext=" + face + ":textfile=" + quoted(file) + ":expansion=none:fontsize=" + size
                + ":fontcolor=" + color + (t.box ? ":box=1:boxcolor=black@0.5:boxborderw=" + Math.max(2, size / 3) : "")
                + ":x=(w-text_w)/2:y=" + y + ":enable='between(t," + f(t.start) + "," + f(t.end) + ")'";
    }

    private static String face(File file, String fallback) {
        return file != null ? "fontfile=" + quoted(file) : "font='" + fallback + "'";
    }

    /** A work file named after what it holds, so the previews of one edit share it. */
    private static File work(String key, String suffix) {
        // The name is built from the hash and length of the content, so every preview of the same
        // content reuses one file. Files are removed when the JVM exits.
        File dir = new File(System.getProperty("java.io.tmpdir"), "atc-render");
        dir.mkdirs();
        File f = new File(dir, Integer.toHexString(key.hashCode()) + "-" + key.length() + suffix);
        f.deleteOnExit();
        return f;
    }

    /** Writes {@code text} to its work file once. */
    private static File workText(String text, String suffix) throws Exception {
        // The content is written to a temporary file and renamed into place, so the work file is
        // never seen half written. If the rename fails, the temporary copy is deleted and f is
        // returned as it is.
        File f = work(text, suffix);
        if (!f.isFile()) {
            File part = File.createTempFile("atc-", suffix, f.getParentFile());
            Files.writeString(part.toPath(), text, StandardCharsets.UTF_8);
            if (!part.renameTo(f)) part.delete();
        }
        return f;
    }

    /** Writes {@code img} to the work file for {@code key} once. */
    private static File workImage(String key, java.util.function.Supplier<BufferedImage> img) throws Exception {
        // The image is built only when the work file is missing, so an unchanged style costs no
        // drawing.
        File f = work(key, ".png");
        if (!f.isFile()) {
            File part = File.createTempFile("atc-", ".png", f.getParentFile());
            ImageIO.write(img.get(), "png", part);
            if (!part.renameTo(f)) part.delete();
        }
        return f;
    }

    /**
     * "color:#hex" gives one colour twice. "gradient:id" looks up GRADIENTS, and an unknown id
     * uses the first gradient. Anything else gives black.
     */
    private static Color[] colours(String background) {
        if (background != null && background.startsWith("color:")) {
            Color c = Color.decode(background.substring(6));
            return new Color[]{c, c};
        }
        if (background != null && background.startsWith("gradient:")) {
            for (String[] gd : GRADIENTS)
                if (gd[0].equals(background.substring(9))) return new Color[]{Color.decode(gd[1]), Color.decode(gd[2])};
            return new Color[]{Color.decode(GRADIENTS[0][1]), Color.decode(GRADIENTS[0][2])};
        }
        return new Color[]{Color.BLACK, Color.BLACK};
    }

    /**
     * RoundRectangle2D takes the arc's diameter, so the radius share is doubled. A radius of 0.05
     * on a 1280×720 box gives 72.
     */
    private static double arc(EditProject.Style s, Layout L) {
        return 2 * s.radius * Math.min(L.contentW, L.contentH);
    }

    /** The canvas behind the picture: the background, with the soft shadow under the content box. */
    private static File background(EditProject.Style s, Layout L) throws Exception {
        // The key holds every value that shapes the image, so any change produces a new file
        // rather than a stale one.
        return workImage("bg " + s.background + " " + s.shadow + " " + s.radius + " " + L.canvasW + "x" + L.canvasH
                + " " + L.contentX + "," + L.contentY + " " + L.contentW + "x" + L.contentH, () -> {
            BufferedImage img = new BufferedImage(L.canvasW, L.canvasH, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color[] c = colours(s.background);
            g.setPaint(new GradientPaint(0, 0, c[0], L.canvasW, L.canvasH, c[1]));
            g.fillRect(0, 0, L.canvasW, L.canvasH);
            if (s.shadow) {
                // Stacked translucent boxes, each a little larger, fade out into a soft edge.
                int spread = Math.max(4, Math.min(L.canvasW, L.canvasH) / 30);
                double arc = arc(s, L);
                for (int i = spread; i > 0; i--) {
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f / spread));
                    g.setColor(Color.BLACK);
                    g.fill(new RoundRectangle2D.Double(L.contentX - i, L.contentY - i + spread / 2.0,
                            L.contentW + 2.0 * i, L.contentH + 2.0 * i, arc + 2 * i, arc + 2 * i));
                }
            }
            g.dispose();
            return img;
        });
    }

    /** A white rounded box on black, the size of the content: the picture's alpha. */
    private static File corners(EditProject.Style s, Layout L) throws Exception {
        // A new grey image starts black, so only the rounded box is white. The key needs only the
        // radius and the content size.
        return workImage("mask " + s.radius + " " + L.contentW + "x" + L.contentH, () -> {
            BufferedImage img = new BufferedImage(L.contentW, L.contentH, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            double arc = arc(s, L);
            g.fill(new RoundRectangle2D.Double(0, 0, L.contentW, L.contentH, arc, arc));
            g.dispose();
            return img;
        });
    }

    /** The sound of the window from {@code t0}: voice clean-up, fades and music; returns its label, or null. */
    private static String sound(Graph g, Job job, double t0, boolean export, int videoInput) {
        // Gives null when there is neither source sound nor music. Both kinds of sound are brought
        // to 48 kHz stereo float, so the later filters and amix get one format.
        EditProject p = job.project;
        EditProject.Audio a = p.audio;
        boolean music = hasMusic(p);
        if (!job.info.audio && !music) return null;
        List<double[]> parts = window(p, t0);
        if (parts.isEmpty()) return null;
        double len = p.duration() - t0;
        String v;
        if (job.info.audio) {
            double seek = parts.get(0)[0];
            // Export passes the input it has already opened to avoid opening the file twice; -1
            // opens a new input here.
            int in = videoInput >= 0 ? videoInput : g.input("-ss", f(seek), "-i", job.video.getAbsolutePath());
            v = joined(g, in, parts, seek, true);
            v = g.chain("[" + v + "]", "aresample=48000,aformat=sample_fmts=fltp:channel_layouts=stereo");
        } else {
            // Without source sound, a silent track as long as the window carries the music and
            // effects.
            v = g.chain("", "anullsrc=r=48000:cl=stereo,atrim=end=" + f(len));
        }
        List<String> fx = new ArrayList<>();
        // A positive offset delays the sound, for example by 250 ms for 0.25; a negative one cuts
        // from its start. Either way, the sound is then padded and trimmed back to the window
        // length.
        if (Math.abs(a.offset) > 0.001) {
            fx.add(a.offset > 0 ? "adelay=" + Math.round(a.offset * 1000) + ":all=1"
                    : "atrim=start=" + f(-a.offset) + ",asetpts=PTS-STARTPTS");
            fx.add("apad,atrim=end=" + f(len));
        }
        switch (a.noiseLevel()) {
            case "light" -> fx.add("afftdn=nr=12:nf=-40");
            case "strong" -> fx.add("afftdn=nr=24:nf=-30");
            case "ai" -> {
                String model = VoiceModel.filterValue();
                // When VoiceModel has no model, the strong FFT denoiser is used instead.
                fx.add(model != null ? "arnndn=m=" + model : "afftdn=nr=24:nf=-30");
            }
            default -> { }
        }
        if (a.echo) fx.add("equalizer=f=250:t=q:w=1.2:g=-4,agate=threshold=0.015:ratio=2:release=120");
        if (a.clarity) fx.add("highpass=f=90,equalizer=f=3000:t=q:w=1.5:g=3");
        if (a.brighten) fx.add("treble=g=4:f=6000");
        if (a.quietPauses) fx.add("agate=threshold=0.02:ratio=3:attack=5:release=250");
        if (a.voiceBoost) fx.add("acompressor=threshold=0.1:ratio=3:attack=10:release=200:makeup=2");
        // Loudness normalising runs only on export. It changes the sample rate, so aresample
        // restores 48 kHz.
        if (a.normalize && export) fx.add("loudnorm=I=-16:TP=-1.5:LRA=11,aresample=48000");
        // Mute takes precedence over the volume setting.
        if (a.mute) fx.add("volume=0");
        else if (Math.abs(a.volume - 1) > 0.01) fx.add("volume=" + f(a.volume));
        if (a.fadeIn > 0 || a.fadeOut > 0) {
            // Like the picture, the sound is shifted into output time so its fades line up, then
            // reset.
            StringBuilder fade = new StringBuilder("asetpts=PTS+" + f(t0) + "/TB");
            if (a.fadeIn > 0) fade.append(",afade=t=in:st=0:d=").append(f(a.fadeIn));
            if (a.fadeOut > 0) fade.append(",afade=t=out:st=").append(f(Math.max(0, p.duration() - a.fadeOut)))
                    .append(":d=").append(f(a.fadeOut));
            fx.add(fade.append(",asetpts=PTS-STARTPTS").toString());
        }
        if (!fx.isEmpty()) v = g.chain("[" + v + "]", String.join(",", fx));
        if (!music) return v;
        double end = a.musicWindowEnd(p.duration());
        // The music plays over its window, starting no earlier than t0. The seek into the file is
        // musicIn + (start − musicStart). With musicIn 5, musicStart 2 and t0 10, it seeks to 13
        // with no delay. At t0=0 it seeks to 5 and is delayed by 2000 ms.
        double start = Math.max(a.musicStart, t0);
        if (end - start < 0.05) return v;
        int m = g.input("-ss", f(a.musicIn + start - a.musicStart), "-i", a.music);
        String mus = g.chain("[" + m + ":a]", "aresample=48000,aformat=sample_fmts=fltp:channel_layouts=stereo,volume="
                + f(a.musicVolume) + ",atrim=end=" + f(end - start) + ",asetpts=PTS-STARTPTS"
                + (start > t0 ? ",adelay=" + Math.round((start - t0) * 1000) + ":all=1" : ""));
        // Ducking sends a copy of the voice as the key that compresses the music. It applies only
        // when there is unmuted source sound.
        if (a.duck && job.info.audio && !a.mute) {
            String voice = g.next(), side = g.next();
            g.chains.append(";[").append(v).append("]asplit[").append(voice).append("][").append(side).append(']');
            mus = g.chain("[" + mus + "][" + side + "]", "sidechaincompress=threshold=0.03:ratio=8:attack=20:release=400");
            v = voice;
        }
        // duration=first keeps the length of the voice track, so music never lengthens the output.
        // normalize=0 leaves both levels as they are.
        return g.chain("[" + v + "][" + mus + "]", "amix=inputs=2:duration=first:normalize=0");
    }

    private static List<String> ffmpeg(Graph g) {
        // -nostdin and -y let the run go unattended and overwrite the target. The filter_complex
        // pair comes last, so export can drop it when the graph is empty.
        List<String> cmd = new ArrayList<>(List.of(Ffmpeg.binary(), "-hide_banner", "-loglevel", "error", "-nostdin", "-y"));
        cmd.addAll(g.inputs);
        cmd.addAll(List.of("-filter_complex", g.chains.toString()));
        return cmd;
    }

    // ---- preview -------------------------------------------------------------------------------

    /** The command that writes the edit from {@code from} as raw BGR frames at 30 fps, or null. */
    static List<String> previewVideo(Job job, Layout L, double from, boolean firstFrameOnly) {
        if (L == null || job.project == null) return null;
        double dur = job.project.duration();
        // For a single frame, the start is clamped to leave at least 0.05 s, so a frame exists to
        // show.
        if (firstFrameOnly) from = Math.max(0, Math.min(from, dur - 0.05));
        try {
            Graph g = new Graph();
            String v = picture(g, job, L, from, false);
            if (v == null) return null;
            // Raw BGR frames at a fixed 30 fps are written to stdout. Any failure while building
            // the graph returns null.
            v = g.chain("[" + v + "]", "fps=30,format=bgr24");
            List<String> cmd = ffmpeg(g);
            cmd.addAll(List.of("-map", "[" + v + "]"));
            if (firstFrameOnly) cmd.addAll(List.of("-frames:v", "1"));
            cmd.addAll(List.of("-f", "rawvideo", "-pix_fmt", "bgr24", "-"));
            return cmd;
        } catch (Exception e) {
            return null;
        }
    }

    /** The command that writes the edit's sound from {@code from} as 44.1 kHz stereo s16le, or null. */
    static List<String> previewAudio(Job job, double from) {
        if (job.project == null) return null;
        Graph g = new Graph();
        String a = sound(g, job, from, false, -1);
        if (a == null) return null;
        List<String> cmd = ffmpeg(g);
        // The graph works at 48 kHz; -ar resamples to 44.1 kHz only at the output.
        cmd.addAll(List.of("-map", "[" + a + "]", "-f", "s16le", "-ar", "44100", "-ac", "2", "-"));
        return cmd;
    }

    // ---- single frame --------------------------------------------------------------------------

    /** Writes the edited frame at output time {@code at} to a PNG; null on success, else the reason. */
    public static String snapshot(Job job, double at, File out) {
        EditProject p = job.project;
        // Uses the project's own export height. -update 1 writes the single frame to the named
        // file.
        at = Math.max(0, Math.min(at, p.duration() - 0.05));
        try {
            Graph g = new Graph();
            String v = picture(g, job, layout(p, job.info, p.height), at, false);
            if (v == null) return "Nothing to show at this point.";
            List<String> cmd = ffmpeg(g);
            cmd.addAll(List.of("-map", "[" + v + "]", "-frames:v", "1", "-update", "1", out.getAbsolutePath()));
            return run(job, cmd, out, 0, null);
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    // ---- export --------------------------------------------------------------------------------

    /**
     * True when the export can copy the picture as it is: the whole recording at its own size and
     * speed, in a container that takes its codec, with nothing drawn on it.
     */
    public static boolean pictureUntouchedPublic(Job job) {
        // Probes the file twice, once for fps and once for codec. A source faster than the chosen
        // fps must be re-encoded. WebM needs VP8 or VP9, MKV takes any codec, and other containers
        // need H.264 or HEVC.
        EditProject p = job.project;
        if (p.segments.size() != 1) return false;
        EditProject.Segment s = p.segments.get(0);
        if (s.s > 0.05 || s.e < job.info.duration - 0.05 || Math.abs(s.speed - 1) > 0.001) return false;
        if (p.crop != null || !p.style.isPlain() || !p.look.isPlain() || !p.texts.isEmpty() || !p.blurs.isEmpty()
                || p.logo != null || (p.zoom && !job.clicks.isEmpty()) || (p.captionStyle.show && !p.captions.isEmpty()))
            return false;
        if (p.height > 0 && p.height != job.info.height) return false;
        String format = p.format == null ? "mp4" : p.format;
        if ("gif".equals(format)) return false;
        double fps = sourceFps(job.video);
        if (fps > p.fps + 1) return false;
        String codec = videoCodec(job.video);
        boolean fits = "webm".equals(format) ? "vp8".equals(codec) || "vp9".equals(codec)
                : "mkv".equals(format) || "h264".equals(codec) || "hevc".equals(codec);
        return fits && VideoConverter.watermark() == null;
    }

    /**
     * One kept part at its own speed with nothing else changed is a plain cut, zoomed when the
     * clicks ask for it: "-" when done, the reason when it failed, or null when it isn't one.
     */
    private static String plainCut(Job job, File out) {
        // Stricter than the copy check: it also needs plain sound, 30 fps, balanced quality and an
        // MP4, MOV or MKV container. It does not need the whole recording, only one segment at
        // speed 1.
        EditProject p = job.project;
        String format = p.format == null ? "mp4" : p.format;
        if (p.segments.size() != 1 || Math.abs(p.segments.get(0).speed - 1) > 0.001 || p.crop != null
                || !p.style.isPlain() || !p.look.isPlain() || !p.audio.isPlain() || !p.texts.isEmpty()
                || !p.blurs.isEmpty() || p.logo != null || (p.captionStyle.show && !p.captions.isEmpty())
                || (p.height > 0 && p.height != job.info.height) || p.fps != 30 || !"balanced".equals(p.quality)
                || !List.of("mp4", "mov", "mkv").contains(format) || VideoConverter.watermark() != null) return null;
        EditProject.Segment s = p.segments.get(0);
        // Zoom applies only when a click falls within the kept part. A zoom amount other than the
        // default, or an MKV target, falls back to the full graph.
        boolean zoom = p.zoom && job.clicks.stream().anyMatch(c -> c.t >= s.s && c.t <= s.e);
        if (zoom && (Math.abs(p.zoomAmount - AutoZoom.ZOOM) > 0.001 || "mkv".equals(format))) return null;
        String err = zoom ? AutoZoom.render(job.video, job.clicks, s.s, s.e, out) : Ffmpeg.trim(job.video, s.s, s.e, out);
        return err == null ? "-" : err;
    }

    private static int outFps(Job job) {
        // 60 fps only when asked for, capped at the source rate rounded up: 29.97 gives 30 and 24
        // stays 24. GIF is capped at 15.
        int fps = job.project.fps == 60 ? 60 : 30;
        double src = sourceFps(job.video);
        if (src > 1) fps = Math.min(fps, (int) Math.ceil(src - 0.01));
        return "gif".equals(job.project.format) ? Math.min(15, fps) : fps;
    }

    private static Layout exportLayout(Job job) {
        EditProject p = job.project;
        Layout L = layout(p, job.info, p.height);
        // A GIF wider than 960 is laid out again at a height that keeps the aspect. 1920×1080
        // becomes 960×540.
        if ("gif".equals(p.format) && L.canvasW > 960) L = layout(p, job.info, even(960.0 * L.canvasH / L.canvasW));
        return L;
    }

    private static int crf(String quality, boolean webm) {
        return switch (quality == null ? "balanced" : quality) {
            // VP9 and x264 use different CRF scales, so each quality has a value for each.
            case "small" -> webm ? 40 : 28;
            case "high" -> webm ? 30 : 20;
            case "max" -> webm ? 26 : 17;
            default -> webm ? 34 : 23;
        };
    }

    private static String audioRate(String quality) {
        return switch (quality == null ? "balanced" : quality) {
            case "small" -> "128k";
            case "high" -> "192k";
            case "max" -> "256k";
            default -> "160k";
        };
    }

    /** Encodes the edit to {@code out}; progress runs 0..1. Null on success, else the reason. */
    public static String export(Job job, File out, DoubleConsumer progress) {
        EditProject p = job.project;
        String format = p.format == null ? "mp4" : p.format;
        boolean gif = "gif".equals(format), webm = "webm".equals(format);
        try {
            Graph g = new Graph();
            List<String> tail = new ArrayList<>();
            // Set on the job before anything else, so the caller can read which path the export
            // took.
            job.soundOnly = pictureUntouchedPublic(job);
            String cut = job.soundOnly ? null : plainCut(job, out);
            // "-" means the plain cut finished; any other text is its error.
            if (cut != null) {
                String err = "-".equals(cut) ? null : cut;
                if (err == null && progress != null) progress.accept(1.0);
                return err;
            }
            if (job.soundOnly) {
                // Input 0 is mapped as it is. The sound either goes through the graph built on
                // that same input, or is copied; the '?' allows a file with no sound.
                int in = g.input("-i", job.video.getAbsolutePath());
                String a = sound(g, job, 0, true, in);
                if (a != null && g.chains.length() > 0) tail.addAll(List.of("-map", "0:v:0", "-map", "[" + a + "]"));
                else tail.addAll(List.of("-map", "0:v:0", "-map", "0:a?"));
                tail.addAll(List.of("-c:v", "copy"));
            } else {
                Layout L = exportLayout(job);
                // picture adds the recording as its first input, so sound can reuse input 0.
                String v = picture(g, job, L, 0, true);
                if (v == null) return "There is nothing left to export.";
                int fps = outFps(job);
                if (gif) {
                    // The palette is built from one copy and applied to the other, at the GIF
                    // frame rate.
                    String a = g.next(), b = g.next(), pal = g.next();
                    g.chains.append(";[").append(v).append("]fps=").append(fps).append(",split[").append(a).append("][")
                            .append(b).append("];[").append(a).append("]palettegen=stats_mode=diff[").append(pal).append(']');
                    v = g.chain("[" + b + "][" + pal + "]", "paletteuse=dither=bayer:bayer_scale=4");
                    tail.addAll(List.of("-map", "[" + v + "]", "-loop", "0"));
                } else {
                    v = g.chain("[" + v + "]", "fps=" + fps + ",format=yuv420p");
                    tail.addAll(List.of("-map", "[" + v + "]"));
                    String a = sound(g, job, 0, true, 0);
                    if (a != null) tail.addAll(List.of("-map", "[" + a + "]"));
                    tail.addAll(webm
                            ? List.of("-c:v", "libvpx-vp9", "-deadline", "good", "-cpu-used", "4", "-row-mt", "1",
                                    "-b:v", "0", "-crf", String.valueOf(crf(p.quality, true)))
                            : List.of("-c:v", "libx264", "-preset", "max".equals(p.quality) ? "medium" : "veryfast",
                                    "-crf", String.valueOf(crf(p.quality, false)), "-pix_fmt", "yuv420p"));
                }
            }
            // The sound codec follows the container. faststart moves the index to the front of MP4
            // and MOV files so they can start playing before fully loaded.
            if (!gif) {
                tail.addAll(webm ? List.of("-c:a", "libopus", "-b:a", audioRate(p.quality))
                        : List.of("-c:a", "aac", "-b:a", audioRate(p.quality)));
                if (!"mkv".equals(format) && !webm) tail.addAll(List.of("-movflags", "+faststart"));
            }
            List<String> cmd = ffmpeg(g);
            // With no chains at all, the empty -filter_complex pair is removed.
            if (g.chains.length() == 0) cmd.subList(cmd.size() - 2, cmd.size()).clear();
            cmd.addAll(tail);
            // -progress writes key=value lines to stdout, which run reads for out_time.
            cmd.addAll(List.of("-progress", "pipe:1", "-nostats", out.getAbsolutePath()));
            String err = run(job, cmd, out, p.duration(), progress);
            if (err == null && progress != null) progress.accept(1.0);
            // A cancelled export returns null rather than an error.
            return job.cancelled() ? null : err;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Both keys are read; the value is divided by 1e6 to give seconds.
     */
    private static final Pattern OUT_TIME = Pattern.compile("^out_time_(?:us|ms)=(\\d+)");

    /** Runs one ffmpeg command for the job, reporting progress over {@code duration}. */
    private static String run(Job job, List<String> cmd, File out, double duration, DoubleConsumer progress) throws Exception {
        // The process is tracked with its output file for cleanup at shutdown, then stored on the
        // job. The flag is checked again so a cancel during start still stops it.
        if (job.cancelled()) return "Cancelled.";
        Process p = track(new ProcessBuilder(cmd).redirectErrorStream(true).start(), out);
        job.process = p;
        if (job.cancelled()) p.destroyForcibly();
        StringBuilder log = new StringBuilder();
        // stdout is read to the end so ffmpeg never blocks on a full pipe. Progress is capped at
        // 0.99 and the caller reports 1.0; out_time_us=5000000 over 20 s gives 0.25. Other
        // key=value lines are left out of the log, which is capped near 4000 characters.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = OUT_TIME.matcher(line);
                if (m.find()) {
                    if (progress != null && duration > 0)
                        progress.accept(Math.min(0.99, Long.parseLong(m.group(1)) / 1e6 / duration));
                } else if (!line.matches("^\\w+=.*") && log.length() < 4000) {
                    log.append(line).append('\n');
                }
            }
        }
        p.waitFor();
        if (job.cancelled()) return "Cancelled.";
        // A non-zero exit, a missing output or an empty output all count as failure, reported with
        // the log or a fixed message.
        if (p.exitValue() != 0 || !out.isFile() || out.length() == 0)
            return log.toString().isBlank() ? "ffmpeg failed" : log.toString().trim();
        return null;
    }

    // ---- estimates -----------------------------------------------------------------------------

    /** Rough export time in seconds on a typical PC. */
    public static long estimateSeconds(Job job) {
        EditProject p = job.project;
        double dur = p.duration();
        // A copy runs at about 40× real time. Otherwise time scales with pixels per second
        // relative to 1080p30, times a format factor, 1.3× more for styling or zoom. 60 s of
        // balanced 1080p30 MP4 gives 18 s.
        if (pictureUntouchedPublic(job)) return Math.max(1, Math.round(dur / 40));
        Layout L = exportLayout(job);
        double load = (double) L.canvasW * L.canvasH * outFps(job) / (1920.0 * 1080 * 30);
        double speed = switch (p.format == null ? "mp4" : p.format) {
            case "webm" -> 1.2;
            case "gif" -> 0.4;
            default -> "max".equals(p.quality) ? 0.6 : 0.3;
        };
        if (L.styled || p.zoom) speed *= 1.3;
        return Math.max(1, Math.round(dur * load * speed));
    }

    /** Rough size of the exported file in bytes. */
    public static long estimateBytes(Job job) {
        EditProject p = job.project;
        double dur = p.duration();
        String format = p.format == null ? "mp4" : p.format;
        double audio = "gif".equals(format) ? 0
                : (job.info.audio || hasMusic(p)) ? Integer.parseInt(audioRate(p.quality).replace("k", "")) * 1000 / 8.0 * dur : 0;
        if (pictureUntouchedPublic(job))
            return Math.round(job.video.length() * (dur / Math.max(0.1, job.info.duration)) + audio);
        Layout L = exportLayout(job);
        double pixels = (double) L.canvasW * L.canvasH * outFps(job) * dur;
        double bitsPerPixel = switch (format) {
            case "gif" -> 1.2;
            case "webm" -> 0.7 * bpp(p.quality);
            default -> bpp(p.quality);
        };
        // pixels × bits per pixel / 8. Balanced 1920×1080 at 30 fps for 60 s: 3 732 480 000 × 0.07
        // / 8 ≈ 32.7 MB, plus the audio.
        return Math.round(pixels * bitsPerPixel / 8 + audio);
    }

    private static double bpp(String quality) {
        // Bits per pixel per quality step; WebM uses 0.7 of these.
        return switch (quality == null ? "balanced" : quality) {
            case "small" -> 0.04;
            case "high" -> 0.10;
            case "max" -> 0.16;
            default -> 0.07;
        };
    }
}

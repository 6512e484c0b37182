package com.bellaza.atcapture.main.recorder.studio;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit state for one recording: an ORDERED list of {@link Segment}s that make up the output.
 *
 * <h3>Why segments (non-destructive editing)</h3>
 * The source recording is never touched. Cut = remove a segment; speed = set a segment's factor.
 *
 * <h3>Coordinate spaces</h3>
 *  - source time:  seconds into the source recording.
 *  - output time:  seconds into the edited result.
 * Text and blur overlay starts/ends are stored in OUTPUT time.
 *
 * <p>Round-tripped with Gson.</p>
 */
public final class EditProject {

    /** Shared Gson. */
    private static final Gson GSON = new Gson();

    /** Kept span of the source, plus its playback speed. */
    public static final class Segment {
        /** Source-time bounds. */
        public double s, e;
        /** Playback speed for this span (1 = as recorded, 2 = 2× faster on output). */
        public double speed = 1.0;

        public Segment(double s, double e) { this.s = s; this.e = e; }

        /** The span's length as it will appear in the OUTPUT (accounts for speed). */
        public double outLength() { return (e - s) / speed; }
    }

    /** A timed text overlay, in output time. */
    public static final class TextItem {
        public String text = "Your title";
        public double start, end;            // output time
        public String position = "bottom";
        public double size = 0.055;
        public String color = "#FFFFFF";
        public boolean box = true;
        public String font = "poppins";
    }

    /** A timed blur-out region, in output time. */
    public static final class BlurItem {
        public double start, end;            // output time
        public double x = 0.35, y = 0.35, w = 0.30, h = 0.15;
        /** What is being hidden. */
        public String kind;
    }

    /**
     * Framing style: background, padding, corner radius, shadow and output aspect.
     */
    public static final class Style {
        public String background = "none";
        public double padding = 0.0;
        public double radius = 0.0;
        public boolean shadow = false;
        public String aspect = "source";

        public boolean isPlain() {
            // Tiny padding and radius values, at or below 0.0001, still count as plain.
            return "none".equals(background) && padding <= 0.0001 && radius <= 0.0001
                && !shadow && "source".equals(aspect);
        }
    }

    /** Sound. */
    public static final class Audio {
        public boolean mute = false;
        public double volume = 1.0;

        /** Older on/off noise flag; used by {@link #noiseLevel()} while {@link #noise} is unset. */
        public boolean denoise = false;

        // enhance
        public boolean normalize = false;
        public boolean voiceBoost = false;

        /** Noise-reduction level. Null until set. */
        public String noise = null;
        public boolean clarity = false;
        public boolean quietPauses = false;
        public boolean echo = false;
        public boolean brighten = false;

        /** The noise level to apply, falling back to the old on/off flag when {@link #noise} is unset. */
        public String noiseLevel() {
            // A blank noise value counts as unset, just like null.
            if (noise != null && !noise.isBlank()) return noise;
            return denoise ? "light" : "off";
        }

        // sync
        public double offset = 0.0;
        public double fadeIn = 0.0, fadeOut = 0.0;
        public String music = null;      // null = none
        public double musicLength = 0.0; // length of the music file (secs)
        public double musicVolume = 0.25;

        public double musicIn = 0.0;
        /** 0 for musicEnd = no end set. */
        public double musicStart = 0.0, musicEnd = 0.0;

        /** End of the music window: {@link #musicEnd} if set, capped at {@code duration}. */
        public double musicWindowEnd(double duration) {
            // A musicEnd of 0 or less means no end. Example: musicEnd 90 with a duration of 60
            // gives 60.
            return musicEnd > 0 ? Math.min(musicEnd, duration) : duration;
        }
        /** dip the music while narration plays */
        public boolean duck = true;

        /** True when this needs no audio processing. */
        public boolean isPlain() {
            // Music volume and ducking are not checked, because any music at all already makes
            // this false.
            return !mute && Math.abs(volume - 1.0) < 0.01
                && "off".equals(noiseLevel()) && !clarity && !quietPauses && !echo && !brighten
                && !normalize && !voiceBoost
                && Math.abs(offset) < 0.001 && fadeIn <= 0 && fadeOut <= 0 && music == null;
        }
    }

    /** Colour, corrections and looks, applied to the whole output. */
    public static final class Look {
        public double brightness = 0.0;
        public double contrast = 1.0;
        public double saturation = 1.0;
        public String filter = "none";
        public boolean sharpen = false;
        public boolean enhance = false;
        public boolean mirror = false;

        /** Fades at the ends (seconds, 0 = none). */
        public double fadeIn = 0.0, fadeOut = 0.0;

        public boolean isColourPlain() {
            return Math.abs(brightness) < 0.001 && Math.abs(contrast - 1) < 0.001
                && Math.abs(saturation - 1) < 0.001 && "none".equals(filter) && !sharpen && !enhance;
        }

        public boolean isPlain() {
            return isColourPlain() && !mirror && fadeIn <= 0 && fadeOut <= 0;
        }
    }

    /** One caption cue. */
    public static final class Caption {
        public double s, e;
        public String text = "";

        public Caption(double s, double e, String text) {
            this.s = s; this.e = e; this.text = text;
        }
    }

    /** Video summary: a title and body plus its chapter markers. */
    public static final class Summary {
        public String title = "";
        public String text = "";
        /** Chapter markers as (start-in-seconds, label) pairs. */
        public List<Chapter> chapters = new ArrayList<>();
        public boolean useForUpload = true;
    }

    public static final class Chapter {
        public double s;
        public String title = "";
        public Chapter(double s, String title) { this.s = s; this.title = title; }
    }

    /** How captions render. */
    public static final class CaptionStyle {
        public boolean show = true;
        public String position = "bottom";
        public double size = 0.045;
        public boolean box = true;
        public String language = "auto";
    }

    public static final class Logo {
        /** Path of the image. */
        public String path;
        public String position = "bottom-right";
        public double size = 0.14;
        public double opacity = 0.85;
    }

    public List<Segment> segments = new ArrayList<>();
    public List<TextItem> texts = new ArrayList<>();
    public List<BlurItem> blurs = new ArrayList<>();
    public Style style = new Style();
    public Audio audio = new Audio();
    public Look look = new Look();
    public Logo logo = null;
    public List<Caption> captions = new ArrayList<>();
    public CaptionStyle captionStyle = new CaptionStyle();
    /** The video summary (title + body + chapters). */
    public Summary summary = null;
    public boolean zoom = false;
    public double zoomAmount = 1.8;
    /** Crop, null = whole frame. */
    public double[] crop = null;
    /** Output container, height and frame rate (height 0 = keep source). */
    public String format = "mp4";
    public int height = 0;
    public int fps = 30;

    /** Output quality. */
    public String quality = "balanced";

    /** A fresh project spanning the whole recording as one 1.0× segment. */
    public static EditProject of(double durationSec) {
        EditProject p = new EditProject();
        p.segments.add(new Segment(0, durationSec));
        return p;
    }

    /** A deep copy via a Gson round-trip. */
    public EditProject copy() { return GSON.fromJson(GSON.toJson(this), EditProject.class); }

    public String json() { return GSON.toJson(this); }

    /** Output duration: sum of every kept segment, accounting for its speed. */
    public double duration() {
        double d = 0;
        for (Segment s : segments) d += s.outLength();
        return d;
    }

    /** Output-time start of the segment at {@code index}. */
    public double outStart(int index) {
        double t = 0;
        for (int i = 0; i < index && i < segments.size(); i++) t += segments.get(i).outLength();
        return t;
    }

    /** Which segment contains output-time {@code t} (clamped to the last segment). */
    public int segmentAt(double t) {
        double acc = 0;
        for (int i = 0; i < segments.size(); i++) {
            double len = segments.get(i).outLength();
            // Strict less-than puts a time that falls exactly on a boundary in the following
            // segment. A negative time lands in segment 0. An empty list makes this return -1.
            if (t < acc + len) return i;
            acc += len;
        }
        return segments.size() - 1;
    }

    /** Map an OUTPUT time to the matching SOURCE time. */
    public double toSource(double outT) {
        int i = segmentAt(outT);
        Segment s = segments.get(i);
        // segmentAt sends any time at or past the end to the last segment, so the min keeps the
        // result inside that segment's source span. Example: a segment 10..20 at speed 2 with
        // output start 5 maps output 8 to 10 + 3 × 2 = 16, and output 30 to 20.
        return Math.min(s.e, s.s + (outT - outStart(i)) * s.speed);
    }

    /**
     * Map a SOURCE time to OUTPUT time, or -1 if it falls in a cut-out region.
     */
    public double toOutput(double sourceT) {
        double acc = 0;
        for (Segment s : segments) {
            // Both bounds are inclusive, so a time shared by a split's head and tail maps through
            // the head. Example: with segments 0..10 and 20..30 at speed 1, source 25 gives 15 and
            // source 15 gives -1.
            if (sourceT >= s.s && sourceT <= s.e) return acc + (sourceT - s.s) / s.speed;
            acc += s.outLength();
        }
        return -1; // inside a cut
    }

    /* ----- editing ops ----- */

    /** Split the segment containing output-time {@code t} into two. Refuses near-edge splits (<0.15 s). */
    public boolean split(double t) {
        int i = segmentAt(t);
        Segment s = segments.get(i);
        double cut = toSource(t);
        // The 0.15 s margin is in source seconds. At speed 2 it is only 0.075 s of output.
        if (cut - s.s < 0.15 || s.e - cut < 0.15) return false;
        Segment tail = new Segment(cut, s.e);
        // The tail keeps the head's speed, so a split leaves the output duration and overlay times
        // unchanged.
        tail.speed = s.speed;
        s.e = cut;
        segments.add(i + 1, tail);
        return true;
    }

    /** Remove a segment. Keeps at least one. Shifts later overlays to stay aligned. */
    public boolean delete(int index) {
        if (segments.size() <= 1 || index < 0 || index >= segments.size()) return false;
        // Start and length are read before the removal, because afterwards this index refers to
        // the next segment.
        double start = outStart(index);
        double len = segments.get(index).outLength();
        segments.remove(index);
        // Overlay bounds inside the removed span are pulled to its end first, so they land on the
        // cut after the shift; an overlay wholly inside the span collapses and is dropped.
        double end = start + len;
        for (TextItem t : texts) {
            if (t.start >= start && t.start < end) t.start = end;
            if (t.end > start && t.end < end) t.end = end;
        }
        for (BlurItem b : blurs) {
            if (b.start >= start && b.start < end) b.start = end;
            if (b.end > start && b.end < end) b.end = end;
        }
        shiftItems(end, -len);
        return true;
    }

    /** Set a segment's speed (clamped to 0.25..4); overlays after it shift in time accordingly. */
    public void setSpeed(int index, double speed) {
        Segment s = segments.get(index);
        double before = outStart(index);
        double oldLen = s.outLength();
        // The lower bound also keeps speed above zero, which outLength divides by.
        s.speed = Math.max(0.25, Math.min(4.0, speed));
        double delta = s.outLength() - oldLen;
        // Shifting starts where the old and new spans stop overlapping, so overlays inside the
        // part that stays keep their times. Example: a segment starting at output 10 and 8 s long
        // goes from speed 1 to speed 2, making it 4 s long with delta -4 from 14. An item at 16
        // moves to 12, and an item at 12 stays put.
        if (Math.abs(delta) > 1e-4) shiftItems(before + Math.min(oldLen, s.outLength()), delta);
    }

    /** Shift overlay times that begin at/after {@code fromT} by {@code delta} seconds (then clamp to the new duration). */
    private void shiftItems(double fromT, double delta) {
        // This is the duration after the edit, because callers change the segments before
        // shifting.
        double dur = duration();
        for (TextItem t : texts) {
            if (t.start >= fromT) t.start += delta;
            if (t.end   >= fromT) t.end   += delta;
        }
        for (BlurItem b : blurs) {
            if (b.start >= fromT) b.start += delta;
            if (b.end   >= fromT) b.end   += delta;
        }
        // An item that straddles fromT moves only its end, so it stretches or shrinks. Items are
        // then clamped to 0..duration, and any shorter than 0.1 s are dropped.
        texts.removeIf(t -> { t.start = Math.max(0, t.start); t.end = Math.min(t.end, dur); return t.end - t.start < 0.1; });
        blurs.removeIf(b -> { b.start = Math.max(0, b.start); b.end = Math.min(b.end, dur); return b.end - b.start < 0.1; });
    }

    /**
     * Adjust the first or last segment's bounds (timeline trim handles).
     * {@code which} 0 sets the first segment's start; anything else sets the last segment's end.
     */
    public void trim(int which, double sourceT, double outDur) {
        if (which == 0) {
            Segment s = segments.get(0);
            // The start never goes below 0 and stays at least 0.3 s before the segment's end.
            s.s = Math.max(0, Math.min(sourceT, s.e - 0.3));
        } else {
            Segment s = segments.get(segments.size() - 1);
            // The end stays 0.3 s past the start unless outDur is smaller, in which case the cap
            // wins.
            s.e = Math.min(outDur, Math.max(sourceT, s.s + 0.3));
        }
    }

    /** True if the project would actually change the output. */
    public boolean isEdited(double sourceDuration) {
        // A 0.05 s tolerance means one segment covering nearly the whole source still counts as
        // untrimmed.
        boolean trimmed = segments.size() != 1 || segments.get(0).s > 0.05
                || segments.get(0).e < sourceDuration - 0.05
                || Math.abs(segments.get(0).speed - 1) > 0.001;
        return trimmed || !texts.isEmpty() || !blurs.isEmpty() || !style.isPlain() || !audio.isPlain()
            || zoom || crop != null || !"mp4".equals(format) || height > 0 || !look.isPlain() || logo != null
            || fps != 30 || !"balanced".equals(quality)
            || (!captions.isEmpty() && captionStyle.show);
    }
}

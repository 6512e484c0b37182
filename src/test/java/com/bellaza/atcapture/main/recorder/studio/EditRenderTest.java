/*
 * Exercises EditRender, EditProject and Tighten on small synthetic clips made by ffmpeg's lavfi
 * sources. setUp builds one shared 2 s 320x240 clip with a 440 Hz tone and probes it once; the
 * static @TempDir keeps the files for the whole class. job wraps a project in a Job with no
 * clicks, while the zoom tests build their Job with clicks themselves. Most tests export or
 * snapshot a file and probe the result; the window, delete, layout and estimate tests check only
 * timing and size arithmetic.
 */
package com.bellaza.atcapture.main.recorder.studio;

import com.bellaza.atcapture.main.recorder.converter.AutoZoom;
import com.bellaza.atcapture.main.recorder.converter.VideoEdit;
import com.bellaza.atcapture.utilities.Theme;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EditRenderTest {

    @TempDir
    static Path dir;
    static File video;
    static VideoEdit.Info info;

    /** A 2 s 320x240 clip at 30 fps with a tone. */
    static File clip(String name, String audio) throws Exception {
        File f = dir.resolve(name).toFile();
        // inheritIO passes ffmpeg's error output to the test log.
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc2=size=320x240:rate=30:duration=2",
                "-f", "lavfi", "-i", audio, "-shortest",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", f.getAbsolutePath())
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        return f;
    }

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
        video = clip("clip.mp4", "sine=frequency=440:duration=2");
        info = VideoEdit.probe(video);
    }

    private static EditRender.Job job(EditProject p) {
        return new EditRender.Job(video, info, p, List.of());
    }

    @Test
    void probeReadsLengthSizeAndSound() {
        assertEquals(2.0, info.duration, 0.1);
        assertEquals(320, info.width);
        assertEquals(240, info.height);
        assertTrue(info.audio);
        // Probing a missing file returns null rather than throwing.
        assertNull(VideoEdit.probe(dir.resolve("missing.mp4").toFile()));
    }

    @Test
    void exportsEveryFormatAtTheChosenSize() throws Exception {
        for (String format : new String[]{"mp4", "webm", "mov", "mkv", "gif"}) {
            // A fresh project for each format: split at 1.0 s with the second segment at double
            // speed gives 1 s + 1 s / 2 = 1.5 s.
            EditProject p = EditProject.of(info.duration);
            p.split(1.0);
            p.setSpeed(1, 2.0);
            p.format = format;
            // Height 120 keeps the 4:3 shape of the 320x240 source, so the width must be 160.
            p.height = 120;
            File out = dir.resolve("out." + format).toFile();
            double[] last = {0};
            assertNull(EditRender.export(job(p), out, f -> last[0] = f), format);
            VideoEdit.Info got = VideoEdit.probe(out);
            assertNotNull(got, format);
            assertEquals(1.5, got.duration, 0.25, format);
            assertEquals(120, got.height, format);
            assertEquals(160, got.width, format);
            // Every format but gif must keep the sound track.
            assertEquals(!"gif".equals(format), got.audio, format);
            // The last progress value reported must be exactly 1.0.
            assertEquals(1.0, last[0], 1e-9);
        }
        // videoCodec reports webm as vp9 and mkv as h264.
        assertEquals("vp9", EditRender.videoCodec(dir.resolve("out.webm").toFile()));
        assertEquals("h264", EditRender.videoCodec(dir.resolve("out.mkv").toFile()));
    }

    @Test
    void previewStreamsFramesAndSoundFromThePlayhead() throws Exception {
        EditProject p = EditProject.of(info.duration);
        // Background, padding, radius and shadow make the layout styled; text, blur and caption
        // items are added so the preview filters include them.
        p.style.background = "gradient:aurora";
        p.style.padding = 0.1;
        p.style.radius = 0.05;
        p.style.shadow = true;
        EditProject.TextItem t = new EditProject.TextItem();
        t.start = 0; t.end = 2;
        p.texts.add(t);
        p.blurs.add(new EditProject.BlurItem());
        p.captions.add(new EditProject.Caption(0, 2, "Hello"));
        EditRender.Layout L = EditRender.layout(p, info, 120);
        EditRender.Job j = job(p);
        // From 1.0 s to the end is 1 s at 30 fps, so about 30 raw frames of canvasW * canvasH * 3
        // bytes each, give or take 2.
        byte[] frames = run(EditRender.previewVideo(j, L, 1.0, false));
        assertEquals(30, frames.length / (L.canvasW * L.canvasH * 3), 2);
        // The stream must hold only whole frames.
        assertEquals(0, frames.length % (L.canvasW * L.canvasH * 3));
        byte[] pcm = run(EditRender.previewAudio(j, 1.0));
        // Expects 44100 * 4 bytes for the 1 s left, within 10%.
        assertEquals(44100 * 4, pcm.length, 44100 * 4 / 10);
        // A start at 5.0 s lies past the 2 s clip, so no preview command is returned.
        assertNull(EditRender.previewVideo(j, L, 5.0, false));
    }

    /**
     * Reads all of stdout before waitFor, so a full pipe cannot block the process; stderr goes to
     * the test log.
     */
    private static byte[] run(List<String> cmd) throws Exception {
        assertNotNull(cmd);
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test
    void textIsDrawnInTheBundledPoppinsFace() throws Exception {
        assertEquals("Poppins", Theme.family());
        // ffmpeg through a script that keeps its arguments
        Path args = dir.resolve("args"), ffmpeg = dir.resolve("ffmpeg");
        // The script appends each argument on its own line to args, then execs the real ffmpeg
        // with the same arguments.
        Files.writeString(ffmpeg, "#!/bin/sh\nprintf '%s\\n' \"$@\" >> " + args + "\nexec /usr/bin/ffmpeg \"$@\"\n");
        assertTrue(ffmpeg.toFile().setExecutable(true));
        System.setProperty("atcapture.ffmpeg", ffmpeg.toString());
        try {
            EditProject p = EditProject.of(info.duration);
            EditProject.TextItem t = new EditProject.TextItem();
            t.text = "Hello";
            t.start = 0; t.end = 2;
            p.texts.add(t);
            assertNull(EditRender.export(job(p), dir.resolve("text.mp4").toFile(), null));
        } finally {
            // Puts the real ffmpeg back even if the export fails, since later tests read the same
            // property.
            System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
        }
        String graph = Files.readString(args);
        // The filter graph must draw text with the absolute path of the theme's Regular font file.
        assertTrue(graph.contains("drawtext=fontfile='" + Theme.fontFile("Regular").getAbsolutePath() + "'"), graph);
    }

    @Test
    void snapshotWritesTheEditedFrame() throws Exception {
        EditProject p = EditProject.of(info.duration);
        // Crop values are fractions; half of 320x240 gives the 160x120 snapshot.
        p.crop = new double[]{0.25, 0.25, 0.5, 0.5};
        File png = dir.resolve("frame.png").toFile();
        assertNull(EditRender.snapshot(job(p), 1.0, png));
        BufferedImage img = ImageIO.read(png);
        assertEquals(160, img.getWidth());
        assertEquals(120, img.getHeight());
    }

    @Test
    void windowFollowsSegmentsAndSpeed() {
        EditProject p = EditProject.of(10);
        p.split(4);
        p.setSpeed(1, 2);            // 4..10 plays in 3 s
        // Each entry is {source start, source end, speed}; the second covers 4..10 s at speed 2.
        List<double[]> all = EditRender.window(p, 0);
        assertEquals(2, all.size());
        assertArrayEquals(new double[]{4, 10, 2}, all.get(1), 1e-9);
        List<double[]> late = EditRender.window(p, 5);   // 1 s into the fast part is source 6
        assertEquals(1, late.size());
        assertArrayEquals(new double[]{6, 10, 2}, late.get(0), 1e-9);
        // The output lasts 4 + 3 = 7 s, so a window from 7 s is empty.
        assertTrue(EditRender.window(p, 7).isEmpty());
    }

    @Test
    void deletingASegmentTakesItsOverlaysWithIt() {
        EditProject p = EditProject.of(10);
        p.split(3);
        p.split(6);
        EditProject.TextItem inside = new EditProject.TextItem(), across = new EditProject.TextItem();
        inside.start = 4; inside.end = 5;
        across.start = 5; across.end = 8;
        p.texts.addAll(List.of(inside, across));
        // Deleting 3..6 s drops inside (4..5) entirely; across keeps its 6..8 part, shifted 3 s
        // earlier to 3..5.
        assertTrue(p.delete(1));            // removes 3..6
        assertEquals(List.of(across), p.texts);
        assertEquals(3, across.start, 1e-9);
        assertEquals(5, across.end, 1e-9);
    }

    @Test
    void layoutCropsPadsAndScales() {
        EditProject p = EditProject.of(2);
        p.crop = new double[]{0.5, 0.5, 0.5, 0.5};
        // A height of 0 keeps the cropped size: half of 320x240 is 160x120, and without style
        // options the layout is not styled.
        EditRender.Layout L = EditRender.layout(p, info, 0);
        assertEquals(160, L.cw);
        assertEquals(120, L.ch);
        assertEquals(160, L.canvasW);
        assertFalse(L.styled);

        p.crop = null;
        p.style.aspect = "9:16";
        p.style.padding = 0.1;
        // A 9:16 canvas 640 high is 360 wide; the content keeps 4:3 inside the padding, within 8
        // pixels.
        L = EditRender.layout(p, info, 640);
        assertTrue(L.styled);
        assertEquals(640, L.canvasH);
        assertEquals(360, L.canvasW);
        assertTrue(L.contentX > 0 && L.contentX + L.contentW <= L.canvasW);
        assertEquals(L.contentW * 3, L.contentH * 4, 8.0);
    }

    @Test
    void estimatesGrowWithQualityAndSize() {
        EditProject p = EditProject.of(info.duration);
        p.look.sharpen = true;
        // Baseline estimate with sharpen on; raising quality to max must give a larger estimate.
        long balanced = EditRender.estimateBytes(job(p));
        p.quality = "max";
        assertTrue(EditRender.estimateBytes(job(p)) > balanced);
        p.height = 1080;
        // At 1080 the time estimate must be at least that of a default project.
        assertTrue(EditRender.estimateSeconds(job(p)) >= EditRender.estimateSeconds(job(EditProject.of(info.duration))));
        // With sharpen on and a new height, the picture no longer counts as untouched.
        assertFalse(EditRender.pictureUntouchedPublic(job(p)));
    }

    @Test
    void cleansTheSoundAndMixesMusicUnderIt() throws Exception {
        File music = clip("music.mp4", "sine=frequency=220:duration=2");
        EditProject p = EditProject.of(info.duration);
        EditProject.Audio a = p.audio;
        a.noise = "strong";
        // Turns every sound filter on at once and mixes music taken from a second generated clip.
        a.clarity = a.echo = a.brighten = a.quietPauses = a.voiceBoost = a.normalize = true;
        a.volume = 0.8;
        a.offset = 0.2;
        a.fadeIn = a.fadeOut = 0.5;
        a.music = music.getAbsolutePath();
        a.musicStart = 0.5;
        assertTrue(EditRender.hasMusic(p));
        EditRender.Job j = job(p);
        File out = dir.resolve("sound.mp4").toFile();
        assertNull(EditRender.export(j, out, null));
        VideoEdit.Info got = VideoEdit.probe(out);
        assertTrue(got.audio);
        assertEquals(2.0, got.duration, 0.2);
        // The exported sound must be AAC at 48000 Hz with 2 channels.
        assertTrue(EditRender.audioFormat(out).startsWith("aac 48000 2"));

        a.music = dir.resolve("gone.mp3").toString();
        // hasMusic is false once the music file no longer exists.
        assertFalse(EditRender.hasMusic(p));
    }

    @Test
    void zoomFollowsTheClicks() throws Exception {
        EditProject p = EditProject.of(info.duration);
        p.zoom = true;
        // A click at 0.8 s near the bottom-right (0.9, 0.9); at 1.2 s the zoomed frame must differ
        // at pixel (10, 10) from the plain frame while keeping its width.
        EditRender.Job j = new EditRender.Job(video, info, p, List.of(new AutoZoom.Click(0.8, 0.9, 0.9)));
        File zoomed = dir.resolve("zoom.png").toFile(), plain = dir.resolve("plain.png").toFile();
        assertNull(EditRender.snapshot(j, 1.2, zoomed));
        assertNull(EditRender.snapshot(job(p), 1.2, plain));
        BufferedImage a = ImageIO.read(zoomed), b = ImageIO.read(plain);
        assertEquals(b.getWidth(), a.getWidth());
        assertNotEquals(a.getRGB(10, 10), b.getRGB(10, 10));
    }

    @Test
    void plainCutsAndZoomedCutsKeepTheirLength() throws Exception {
        EditProject p = EditProject.of(info.duration);
        // Trims the only segment to 0.5..2.0 s, leaving 1.5 s.
        p.trim(0, 0.5, info.duration);
        File cut = dir.resolve("cut.mp4").toFile();
        assertNull(EditRender.export(job(p), cut, null));
        assertEquals(1.5, VideoEdit.probe(cut).duration, 0.2);
        p.zoom = true;
        File zoomed = dir.resolve("cut-zoom.mov").toFile();
        p.format = "mov";
        // Zooming on a click at 1.0 s in a mov export must keep the same 1.5 s length.
        assertNull(EditRender.export(new EditRender.Job(video, info, p, List.of(new AutoZoom.Click(1.0, 0.2, 0.2))), zoomed, null));
        assertEquals(1.5, VideoEdit.probe(zoomed).duration, 0.2);
    }

    @Test
    void removedPausesLeaveTheExportShorter() throws Exception {
        File gap = dir.resolve("gap.mp4").toFile();
        // A 3 s clip whose tone is muted from 1 to 2.2 s, giving one 1.2 s silence.
        assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc2=size=320x240:rate=30:duration=3",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3,volume=enable='between(t,1,2.2)':volume=0",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", gap.getPath()).start().waitFor());
        VideoEdit.Info gi = VideoEdit.probe(gap);
        EditProject p = EditProject.of(gi.duration);
        List<double[]> pauses = Tighten.pauses(gap, 0.5, gi.duration);
        // The one silence is expected to become one cut, splitting the project into two segments.
        assertEquals(1, Tighten.remove(p, pauses, 0.15, 0.2).cuts);
        assertEquals(2, p.segments.size());
        File out = dir.resolve("tight.webm").toFile();
        p.format = "webm";
        assertNull(EditRender.export(new EditRender.Job(gap, gi, p, List.of()), out, null));
        // The export must match the project's duration and be well under the 3 s source.
        assertEquals(p.duration(), VideoEdit.probe(out).duration, 0.2);
        assertTrue(VideoEdit.probe(out).duration < 2.3);
    }
}

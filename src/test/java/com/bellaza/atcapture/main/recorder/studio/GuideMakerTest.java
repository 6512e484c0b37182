/*
 * Builds a how-to guide from three clicks on a 2 s clip whose second half is cut, then saves it as
 * a web page with a folder of pictures beside it.
 */
package com.bellaza.atcapture.main.recorder.studio;

import com.bellaza.atcapture.main.recorder.converter.AutoZoom;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GuideMakerTest {

    @TempDir
    Path dir;

    @Test
    void guideFromClicksIsSavedAsAWebPage() throws Exception {
        System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
        File video = dir.resolve("rec.mp4").toFile();
        assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "testsrc2=size=320x240:rate=30:duration=2", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                video.getPath()).start().waitFor());
        EditProject p = EditProject.of(2);
        // Splitting at 1.0 s and deleting segment 1 leaves only 0..1 s.
        p.split(1.0);
        p.delete(1);
        // Two clicks 0.05 s apart at the same spot, and a third at 1.5 s, inside the deleted part.
        List<AutoZoom.Click> clicks = List.of(new AutoZoom.Click(0.3, 0.5, 0.5),
                new AutoZoom.Click(0.35, 0.5, 0.5), new AutoZoom.Click(1.5, 0.2, 0.2));
        List<GuideMaker.Step> steps = GuideMaker.make(video, clicks, p, dir.resolve("work").toFile(), null, () -> false);
        assertEquals(1, steps.size());          // the repeat and the click in the cut are dropped
        assertTrue(steps.get(0).image.length() > 0);
        // spread is expected to produce one picture for this one-segment project.
        assertEquals(1, GuideMaker.spread(video, p, dir.resolve("spread").toFile(), null).size());

        File html = dir.resolve("Guide.html").toFile();
        GuideEditor.writeWebPage(html, "How to: test", steps);
        String page = Files.readString(html.toPath());
        assertTrue(page.contains("How to: test"));
        // writeWebPage saves the step pictures in a "Guide pictures" folder next to the page: one
        // file for the one step.
        assertEquals(1, new File(dir.toFile(), "Guide pictures").listFiles().length);
    }
}

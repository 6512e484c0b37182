/*
 * Checks speech transcription, SRT and WebVTT caption output, and filler-word removal in
 * StudioEditor. spokenClip prepares each test: it sets the tool paths, points user.home at the
 * temp directory, makes a file of the model's size where Transcriber looks for its model, and
 * muxes espeak-ng speech under a test pattern. restoreHome puts user.home back after each test, so
 * the redirect never leaks into other tests.
 */
package com.bellaza.atcapture.main.recorder.studio;

import com.bellaza.atcapture.Screens;
import com.bellaza.atcapture.main.recorder.converter.VideoEdit;
import com.bellaza.atcapture.utilities.ai.Transcriber;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CaptionsTest {

    @TempDir
    Path dir;
    /**
     * Read when the test instance is created, before spokenClip replaces user.home.
     */
    private final String home = System.getProperty("user.home");

    @AfterEach
    void restoreHome() { System.setProperty("user.home", home); }

    /** A short recording of the words spoken by espeak-ng, and a speech model in place. */
    static File spokenClip(Path dir, String words) throws Exception {
        System.setProperty("atcapture.ffmpeg", "/usr/bin/ffmpeg");
        System.setProperty("atcapture.whisper", new File("stubs/whisper").getAbsolutePath());
        // Redirecting user.home makes Transcriber.modelFile resolve inside the temp directory, so
        // the model file is created there.
        System.setProperty("user.home", dir.toString());
        File model = Transcriber.modelFile();
        model.getParentFile().mkdirs();
        // Sets the file to exactly Transcriber.MODEL_BYTES long at the model path.
        try (RandomAccessFile f = new RandomAccessFile(model, "rw")) { f.setLength(Transcriber.MODEL_BYTES); }
        File wav = dir.resolve("speech.wav").toFile(), video = dir.resolve("talk.mp4").toFile();
        assertEquals(0, new ProcessBuilder("espeak-ng", "-s", "150", "-w", wav.getPath(),
                words).start().waitFor());
        // Muxes the speech under a 4 s test pattern; -shortest ends the clip at whichever of the
        // two streams ends first.
        assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "testsrc2=size=320x240:rate=30:duration=4", "-i", wav.getPath(), "-shortest",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", video.getPath()).start().waitFor());
        return video;
    }

    @Test
    void captionsFromSpeechSaveAsSrtAndVtt() throws Exception {
        File video = spokenClip(dir, "one two three four five six seven eight nine ten");
        assertTrue(Transcriber.isAvailable());
        double[] progress = {0};
        // Requests automatic language detection, records the last progress value reported and
        // never cancels.
        Transcriber.Result r = Transcriber.transcribe(video, "auto", p -> progress[0] = p, () -> false);
        assertEquals("en", r.language);
        assertFalse(r.segments.isEmpty());
        // Progress is expected to end at exactly 1.0.
        assertEquals(1.0, progress[0]);
        // Copies each transcribed segment into a 4 s project as a caption, with its start, end and
        // text.
        EditProject p = EditProject.of(4);
        for (Transcriber.Segment s : r.segments) p.captions.add(new EditProject.Caption(s.start, s.end, s.text));
        String srt = Captions.srt(p), vtt = Captions.vtt(p);
        // An SRT file begins with cue number 1 and a start time under 10 seconds.
        assertTrue(srt.startsWith("1\n00:00:0"), srt);
        assertTrue(srt.contains(" --> 00:00:0"));
        // WebVTT starts with its header and a blank line, and its first cue has no number.
        assertTrue(vtt.startsWith("WEBVTT\n\n00:00:0"), vtt);
        assertTrue(srt.toLowerCase().contains("three"), srt);
    }

    @Test
    void transcriptionNeedsSoundAnEngineAndAModel() throws Exception {
        File video = spokenClip(dir, "one two three four five six seven eight nine ten");
        File silent = dir.resolve("silent.mp4").toFile();
        assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "testsrc2=size=160x120:rate=30:duration=1", "-c:v", "libx264", silent.getPath()).start().waitFor());
        // The silent clip has no audio stream, so transcription must throw with exactly this
        // message.
        Exception e = assertThrows(Transcriber.TranscribeException.class,
                () -> Transcriber.transcribe(silent, "en", null, null));
        assertEquals("This video has no sound to caption.", e.getMessage());

        // Deleting the model file must make hasModel false and make transcription throw even for a
        // clip with speech.
        assertTrue(Transcriber.modelFile().delete());
        assertFalse(Transcriber.hasModel());
        assertThrows(Transcriber.TranscribeException.class, () -> Transcriber.transcribe(video, "en", null, null));

        // With an engine path that does not exist, the engine counts as unavailable but
        // downloadable; the property is then cleared.
        System.setProperty("atcapture.whisper", dir.resolve("nowhere").toString());
        assertFalse(Transcriber.isAvailable());
        assertTrue(Transcriber.canDownloadEngine());
        System.clearProperty("atcapture.whisper");
    }

    @Test
    void fillerWordsAreCutWithTheCaptionsEngineNamedByItsProperty() throws Exception {
        File video = spokenClip(dir, "one um two uh three");
        // A one-element array carries the editor out of the invokeAndWait lambda.
        StudioEditor[] editor = new StudioEditor[1];
        SwingUtilities.invokeAndWait(() -> {
            editor[0] = new StudioEditor(video, VideoEdit.probe(video), null);
            editor[0].setVisible(true);
        });
        try {
            // Clicks the button for the "um" filler word; the label found next confirms that the
            // cut finished, and dismissMessages closes any dialogs left open.
            Screens.click(Screens.text(JButton.class, "Remove \u201cum\u201d"));
            Screens.text(JLabel.class, "filler word");
        } finally {
            Screens.dismissMessages();
            SwingUtilities.invokeAndWait(() -> editor[0].dispose());
        }
    }
}

/*
 * Captures stereo 16-bit sound on a background thread from start until stopRecording closes the
 * line, then hands back the WAV file. When no line can be opened, start only notes the time, and
 * stopRecording writes that many seconds of zero samples instead. Call start once and then
 * stopRecording once.
 */
package com.bellaza.atcapture.main.recorder.recorder;

import com.bellaza.atcapture.utilities.SweetAlert;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Records the default microphone into a WAV file beside the Monte recording. Without a
 * microphone the file holds silence of the recording's length, so the merge still lines up.
 */
public class AudioRecorder {

    /**
     * 44.1 kHz, 16-bit, two channels, signed, little-endian: 4 bytes per frame, 44100 frames a
     * second.
     */
    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);

    private final File wav;
    private TargetDataLine line;
    private Thread writer;
    /**
     * The nanoTime of start, used to work out how long the silence must be.
     */
    private long started;

    public AudioRecorder(File folder) {
        // The millisecond time in the name keeps recordings made into the same folder apart.
        this.wav = new File(folder, "Audio_recorder-" + System.currentTimeMillis() + ".wav");
    }

    public void start() {
        // Taken before opening the line, so the silence also covers the time spent on a failed
        // attempt.
        started = System.nanoTime();
        try {
            line = AudioSystem.getTargetDataLine(FORMAT);
            line.open(FORMAT);
            line.start();
        } catch (Exception e) {
            SweetAlert.log(e);
            // A null line is what tells stopRecording to write silence.
            line = null;
            return;
        }
        writer = new Thread(() -> {
            try {
                // The write blocks and keeps adding samples until the line's stream ends, which
                // happens once stopRecording stops and closes the line.
                AudioSystem.write(new AudioInputStream(line), AudioFileFormat.Type.WAVE, wav);
            } catch (IOException e) {
                SweetAlert.log(e);
            }
        }, "atc-audio-recorder");
        writer.start();
    }

    /** Stops and returns the WAV file. */
    public File stopRecording() {
        try {
            if (line != null) {
                line.stop();
                line.close();
                // Gives the writer up to 5 s to finish the file after the stream ends.
                writer.join(5000);
            } else {
                // Elapsed seconds times frame rate. Example: 10 s gives 441,000 frames, or
                // 1,764,000 bytes of samples.
                long frames = (long) ((System.nanoTime() - started) / 1e9 * FORMAT.getFrameRate());
                // An endless stream of zero bytes; the frame count given to AudioInputStream
                // decides where it stops.
                InputStream zeros = new InputStream() {
                    @Override
                    public int read() {
                        return 0;
                    }
                };
                AudioSystem.write(new AudioInputStream(zeros, FORMAT, frames), AudioFileFormat.Type.WAVE, wav);
            }
        } catch (IOException e) {
            SweetAlert.log(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return wav;
    }
}

package com.bellaza.atcapture.main.recorder.recorder;

import com.bellaza.atcapture.main.ATCapture;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.manager.notification.dao.NotificationDao;
import com.bellaza.atcapture.main.recorder.ProgressDialog;
import com.bellaza.atcapture.main.recorder.RecordingEditor;
import com.bellaza.atcapture.main.recorder.ScreenAnnotator;
import com.bellaza.atcapture.main.recorder.converter.AutoZoom;
import com.bellaza.atcapture.main.recorder.converter.Redaction;
import com.bellaza.atcapture.main.recorder.converter.VideoConverter;
import com.bellaza.atcapture.main.recorder.webcamrecorder.WebcamRecorder;
import com.bellaza.atcapture.utilities.LangUtil;
import com.bellaza.atcapture.utilities.PlanLimits;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.SysFileUtil;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.ocr.WindowsOcr;
import com.bellaza.atcapture.utilities.win.SystemSound;

import java.awt.AWTException;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Getter;

import org.monte.media.AudioFormatKeys;
import org.monte.media.Format;
import org.monte.media.FormatKeys;
import org.monte.media.Registry;
import org.monte.media.VideoFormatKeys;
import org.monte.media.math.Rational;
import org.monte.screenrecorder.ScreenRecorder;

/**
 * Static front over two recording backends, so only one recording exists at a time. FfmpegRecorder
 * is used whenever it is available. Otherwise the Monte ScreenRecorder writes a tscc AVI, an
 * AudioRecorder writes the microphone separately, and VideoConverter merges them at stop.
 */
public class ScreenRecorderApp extends ScreenRecorder {

    private static ScreenRecorder screenRecorder;
    private static AudioRecorder audioRecorder;
    private static boolean micOn;
    private static boolean webcamOn;
    /** Master recording flag. */
    @Getter
    private static boolean isRecording = false;

    /**
     * Set by createMovieFile and read by the non-ffmpeg branch of stopRecord to find the captured
     * AVI.
     */
    private static File outputFile;
    private final String methodName;

    /** The ffmpeg-backed recorder, non-null when recording through the real encoder. */
    private static FfmpegRecorder ffmpegRecorder;

    /** True when the microphone was asked for but no microphone could be chosen. */
    @Getter
    private static boolean micMissing = false;

    /** Live hide-sensitive-info watcher, alive only for an ffmpeg recording and only when the
     *  plan allows it and Windows OCR is present. Its finished detections are burned into the
     *  recording at Stop. */
    private static SensitiveWatcher watcher;

    /**
     * Private: instances are created only by startRecord, and the one in use is held in the static
     * screenRecorder.
     */
    private ScreenRecorderApp(GraphicsConfiguration cfg, Rectangle captureArea, Format fileFormat,
                              Format screenFormat, Format mouseFormat, Format audioFormat,
                              File movieFolder, String name) throws IOException, AWTException {
        super(cfg, captureArea, fileFormat, screenFormat, mouseFormat, audioFormat, movieFolder);
        this.methodName = name;
        outputFile = null;
    }

    /** True when detected sensitive info will be hidden in the recording. */
    public static boolean willHideSensitive() {
        return SignInManager.hasPermission("hideSensitiveInfo")
                && (Pref.prefs.getBoolean("_at_rec_hide_sensitive", false)
                        || PlanLimits.forceRedaction())
                && WindowsOcr.isSupported();
    }

    /** True while the live watcher is running. */
    public static boolean isHidingSensitive() {
        return watcher != null;
    }

    /** True when the in-progress recording can be paused (ffmpeg backend only). */
    public static boolean canPause() {
        return ffmpegRecorder != null;
    }

    /** True while the recording is paused. */
    public static boolean isPaused() {
        return ffmpegRecorder != null && ffmpegRecorder.isPaused();
    }

    /** Stamps a click into the timeline being recorded. No-op outside an ffmpeg recording. */
    public static void logClick(java.awt.Point p) {
        if (ffmpegRecorder != null) ffmpegRecorder.click(p);
    }

    /** Pauses the live recording (ffmpeg backend). */
    public static void pause() {
        if (ffmpegRecorder != null) ffmpegRecorder.pause();
    }

    /** Moves the capture to {@code screen}. */
    public static void moveTo(java.awt.Rectangle screen) throws IOException {
        if (ffmpegRecorder != null) ffmpegRecorder.moveTo(screen);
    }

    /** Resumes the live recording (ffmpeg backend). */
    public static void resume() throws IOException {
        if (ffmpegRecorder != null) ffmpegRecorder.resume();
    }

    /** True when the microphone on/off switch can be flipped while recording. */
    public static boolean canSwitchMicLive() {
        return FfmpegRecorder.isAvailable();
    }

    /** True when system-sound capture can be flipped while recording. */
    public static boolean canSwitchSoundLive() {
        return FfmpegRecorder.isAvailable() && SystemSound.available();
    }

    /**
     * Flips the microphone on or off during recording. Clears {@link #micMissing} once it is
     * switched on successfully.
     *
     * @return true on success (and for a non-ffmpeg recording, where there's nothing to do)
     */
    public static boolean setMic(boolean on) throws IOException {
        if (ffmpegRecorder == null) return true;
        boolean ok = ffmpegRecorder.setMic(on);
        if (ok && on) micMissing = false;
        return ok;
    }

    /** Flips capture of system audio during recording. */
    public static void setSystemSound(boolean on) {
        if (ffmpegRecorder != null) ffmpegRecorder.setSound(on);
    }

    /**
     * Throws when a recording is already running. isRecording turns true only after start()
     * returns, so an exception from the setup or start leaves it false.
     */
    public static void startRecord(Rectangle rect, boolean micRecord, boolean camRecord,
                                   String saveVideoName) throws Exception {
        if (isRecording) {
            throw new Exception("Recording has already started.");
        }

        if (FfmpegRecorder.isAvailable()) {
            micOn = micRecord;
            webcamOn = camRecord;
            String mic = micRecord ? FfmpegRecorder.chosenMic() : null;
            // The recording still goes ahead without a microphone; the UI can read isMicMissing to
            // warn about it.
            micMissing = micRecord && mic == null;
            ffmpegRecorder = new FfmpegRecorder(rect, mic, FfmpegRecorder.chosenSystemAudio(),
                    RecordingQuality.current());
            ffmpegRecorder.start();
            isRecording = true;
            // Created only after ffmpeg has started, because the watcher reads the recorder's
            // region and video time.
            watcher = willHideSensitive() ? new SensitiveWatcher(ffmpegRecorder) : null;
            if (watcher != null) watcher.start();
            return;
        }

        micOn = micRecord;
        webcamOn = camRecord;

        File file = new File(SysFileUtil.DIR_RECORDER_TEMP);
        if (!file.exists()) {
            file.mkdirs();
        }
        // File.deleteOnExit removes a directory only if it is empty when the JVM exits.
        file.deleteOnExit();

        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
        Format fileFormat = new Format(AudioFormatKeys.MediaTypeKey, FormatKeys.MediaType.FILE,
                AudioFormatKeys.MimeTypeKey, "video/avi");
        // The key frame interval is 15 × 60 = 900 frames, which at 15 fps is one key frame every
        // 60 seconds.
        Format screenFormat = new Format(AudioFormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO,
                AudioFormatKeys.EncodingKey, "tscc",
                VideoFormatKeys.CompressorNameKey, "tscc", VideoFormatKeys.DepthKey, 24,
                AudioFormatKeys.FrameRateKey, Rational.valueOf(15),
                VideoFormatKeys.QualityKey, 1.0f,
                AudioFormatKeys.KeyFrameIntervalKey, 15 * 60);
        // Monte records no audio. When the microphone is on, AudioRecorder captures it into the
        // same folder instead.
        Format audioFormat = null;

        // record the mouse cursor in black
        Format mouseBlackFormat = new Format(AudioFormatKeys.MediaTypeKey,
                FormatKeys.MediaType.VIDEO, AudioFormatKeys.EncodingKey, "black",
                AudioFormatKeys.FrameRateKey, Rational.valueOf(30, 1));

        screenRecorder = new ScreenRecorderApp(gc, rect, fileFormat, screenFormat, mouseBlackFormat,
                audioFormat, file, saveVideoName);
        if (micRecord) {
            audioRecorder = new AudioRecorder(file);
        }
        screenRecorder.start();
        isRecording = true;
        if (micRecord) {
            audioRecorder.start();
        }
    }

    /**
     * Throws unless a recording is running. The flag is cleared first, so a second call throws
     * even while the finish work is still going.
     */
    public static void stopRecord(VideoConverter.ConversionListener listener) throws Exception {
        if (!isRecording) {
            throw new Exception("Recording has not started.");
        }

        isRecording = false;

        ScreenAnnotator.close();

        if (ffmpegRecorder != null) {
            // Stop ffmpeg and finish the recording on a worker thread.
            FfmpegRecorder r = ffmpegRecorder;
            ffmpegRecorder = null;
            SensitiveWatcher w = watcher;
            watcher = null;
            boolean converterCam = webcamOn;
            // Without the export-format permission the output is always MP4.
            VideoConverter.Format converterFormat = !SignInManager.hasPermission("allowVideoExportFormat") ? VideoConverter.Format.MP4 :  Pref.ScreenRecorderExportType();
            File mp4 = new File(SysFileUtil.DIR_VIDEOS, "Screen_recorder-"
                    + SysFileUtil.FILE_PREF_NAME_DATE_FORMAT.format(new Date()) + converterFormat.getType());
            new File(SysFileUtil.DIR_VIDEOS).mkdirs();

            // The editor shows its "Preparing…" while the recording is finished.
            boolean openEditor = RecordingEditor.opensAfterRecording();
            if (openEditor) RecordingEditor.showPreparing();

            // The caller returns at once; stopping ffmpeg, redaction and saving happen on this
            // thread.
            new Thread(() -> {
                String error;
                try {
                    java.util.List<java.nio.file.Path> junk = r.stop();
                    // Also stops the webcam when it was opened without being asked for at start.
                    if (converterCam || WebcamRecorder.isOpen())
                        WebcamRecorder.stopRecording();
                    error = finishRecording(r, junk, w, mp4, converterFormat, openEditor, listener);
                } catch (Throwable t) {
                    // Log anything uncaught and report a failed completion so the UI always recovers.
                    SweetAlert.log(t instanceof Exception e ? e : new Exception(t));
                    error = "the recording couldn't be finished: " + t;
                }
                // A failed recording takes down the editor's "Preparing…" here.
                if (openEditor && error != null) RecordingEditor.hidePreparing();
                if (listener != null) {
                    // Reports 0 on success and 1 on failure. The target path is passed either way.
                    listener.conversionCompleted(error == null ? 0 : 1, mp4.getAbsolutePath(),
                            error == null ? null : new Exception("Video Conversion Error:", new Throwable(error)));
                }
            }, "atc-recording-finish").start();
            return;
        }

        // Here the default without permission is AVI, and only its extension is used for the file
        // name.
        String converterFormat = !SignInManager.hasPermission("allowVideoExportFormat") ? VideoConverter.Format.AVI.getType() :  Pref.ScreenRecorderExportType().getType();
        File mp4 = new File(SysFileUtil.DIR_VIDEOS, "Screen_recorder-"
                + SysFileUtil.FILE_PREF_NAME_DATE_FORMAT.format(new Date()) + converterFormat);
        if (screenRecorder != null) {
            screenRecorder.stop();
            if (webcamOn) {
                WebcamRecorder.stopRecording();
            }
            if (micOn) {
                // audioRecorder is non-null here, because startRecord creates it whenever
                // micRecord is true.
                File wavFile = audioRecorder.stopRecording();
                VideoConverter.convert(wavFile.getAbsolutePath(), outputFile.getAbsolutePath(),
                        mp4.getAbsolutePath(),Pref.ScreenRecorderExportType(), listener);
            } else {
                VideoConverter.convert(outputFile.getAbsolutePath(), mp4.getAbsolutePath(),  Pref.ScreenRecorderExportType(), listener);
            }
        }
    }

    /**
     * Finishes the ffmpeg recording, saves its clicks for auto zoom and burns the live
     * hide-sensitive-info detections into it. A redaction failure never fails the save.
     *
     * @return {@code null} on success (including "hid nothing"), otherwise the error to report.
     */
    private static String finishRecording(FfmpegRecorder r, java.util.List<java.nio.file.Path> junk,
                                          SensitiveWatcher w, File mp4,
                                          VideoConverter.Format format, boolean openEditor,
                                          VideoConverter.ConversionListener listener) {
        // 1,000,000 seconds is far past any real recording, so a region still on screen at Stop
        // lasts to the end of the video.
        java.util.List<Redaction.Area> regions = w != null ? w.stop(1_000_000) : java.util.List.of();
        // With the editor opening, its own "Preparing…" covers the webm and redaction work.
        ProgressDialog pd = null;
        // A dialog is shown only for the slow cases, a WEBM export or areas to blur, and only when
        // the editor isn't already showing its own.
        if (!openEditor && (format == VideoConverter.Format.WEBM || !regions.isEmpty())) {
            pd = new ProgressDialog();
            pd.showLoaderDialog();
        }
        try {
            if (listener != null) listener.conversionStarted();
            String error = FfmpegRecorder.finish(junk, mp4);
            // Save the clicks for auto zoom rather than zooming here.
            if (error == null) AutoZoom.save(mp4, r.clicks());
            if (error == null && w != null) {
                // Problems here are reported to the user but never turn into the returned error.
                hideSensitive(mp4, regions, w.problem());
            }
            return error;
        } finally {
            // Runs even when finish or redaction throws, so the dialog never stays up.
            if (pd != null) pd.hideLoaderDialog();
        }
    }

    /**
     * With no regions, the user is warned only when the watcher reported why it couldn't check. An
     * empty result from a watcher that ran shows nothing.
     */
    private static void hideSensitive(File mp4, java.util.List<Redaction.Area> regions, String problem) {
        ATCapture app = ATCapture.getAtCaptureObj();
        if (regions.isEmpty()) {
            if (problem != null && app != null) {
                app.showSweetNotification("Sensitive info wasn’t checked",
                        problem + " Check the recording before sharing it.",
                        NotificationDao.NotifyType.WARNING);
            }
            return;
        }

        // Runs before Redaction.apply, while the file still holds the unblurred recording.
        Redaction.keepOriginal(mp4);
        String error = Redaction.apply(mp4, regions);
        if (error == null) {
            // Keep the blurred areas along with the recording.
            Redaction.save(mp4, regions);
            if (app != null) {
                app.showSweetNotification("Sensitive info hidden",
                        "Blurred in your recording: " + Redaction.summary(regions)
                        + ". Check it in the preview before sharing.",
                        NotificationDao.NotifyType.DONE);
            }
        } else {
            // The recording is kept as saved; the failure is logged and the user is warned to
            // check it.
            SweetAlert.log(new Exception("redaction failed: " + error));
            if (app != null) {
                app.showSweetNotification("Couldn’t hide sensitive info",
                        "Found " + Redaction.summary(regions)
                        + " but couldn’t blur it. Check the recording before sharing it.",
                        NotificationDao.NotifyType.WARNING);
            }
        }
    }
    /**
     * Creates the movie file in the movie folder, named after the method name and the date.
     *
     * @return the movie file
     */
    @Override
    protected File createMovieFile(Format fileFormat) throws IOException {
        if (!movieFolder.exists()) {
            movieFolder.mkdirs();
        } else if (!movieFolder.isDirectory()) {
            throw new IOException(LangUtil.PluckStr(":param is not a directory!", movieFolder.getName()));
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");

        // Also records the file in the static outputFile for stopRecord.
        outputFile = new File(movieFolder, methodName + "-" + SysFileUtil.FILE_PREF_NAME_DATE_FORMAT.format(new Date()) + "."
                + Registry.getInstance().getExtension(fileFormat));
        return outputFile;
    }
}

/*
 * Builds and runs an ffmpeg command that turns a temporary recorded video, plus an optional
 * separate audio file, into a final file in one of the five Format containers, optionally with an
 * image watermark overlaid. convert starts a worker thread that validates the inputs, adds them
 * with -i and hands the list to one per-format builder. Each builder first calls
 * addWatermarkToVideo, which may add a third input and a filter graph, then appends codec options
 * and finally the output path. Which watermark image is used, and where it sits, depends on
 * sign-in permissions and preferences; watermark() exposes the same choice as a value object.
 * Progress, completion and errors go to a ConversionListener, a progress dialog lets the user kill
 * ffmpeg, and both source files are deleted once the ffmpeg run has been attempted.
 */
package com.bellaza.atcapture.main.recorder.converter;

import com.bellaza.atcapture.enums.DialogType;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.capturer.Canvas;
import com.bellaza.atcapture.main.recorder.ProgressDialog;
import com.bellaza.atcapture.utilities.ResourceUtil;
import com.bellaza.atcapture.utilities.SvgIcon;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.SysFileUtil;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

public class VideoConverter {

    /**
     * Output containers, each tied to the file extension written into its type, leading dot
     * included.
     */
    @AllArgsConstructor
    @Getter
    public enum Format {

        MP4(".mp4"),
        MKV(".mkv"),
        MOV(".mov"),
        WEBM(".webm"),
        AVI(".avi");

        /**
         * Extension with its leading dot, such as ".mp4"; lookups compare against it exactly, so
         * "mp4" or ".MP4" does not match.
         */
        @NonNull private String type;

        /**
         * Linear scan of all values; a null argument simply yields false because equals(null) is
         * false.
         */
        public static boolean isExists(String type) {
            Format[] vl = Format.values();
            for (Format v : vl)
                if (v.type.equals(type)) return true;
            return false;
        }

        /**
         * Same scan as isExists but returns the matching constant, or null when no extension
         * matches.
         */
        public static Format getFormatIfExists(String type) {
            for (Format v : Format.values())
                if (v.type.equals(type)) return v;
            return null;
        }

        /**
         * Returns a new list of extensions in declaration order: .mp4, .mkv, .mov, .webm, .avi.
         */
        public static ArrayList<String> getFormatArrayList() {
            ArrayList<String> formats = new ArrayList<>();
            Format[] vl = Format.values();
            for (Format v : vl) {
                formats.add(v.getType());
            }
            return formats;
        }
    }

    /**
     * Nine watermark anchor positions, each carrying the short code that getWaterMarkLocation uses
     * as its map key.
     */
    @AllArgsConstructor
    @Getter
    public enum WaterMarkLocation {

        WEST_NORTH("WN"),
        NORTH_HORIZONTAL_CENTER("NHC"),
        EAST_NORTH("EN"),
        EAST_VERTICAL_CENTER("EVC"),
        CENTER("CET"),
        WEST_VERTICAL_CENTER("WVC"),
        WEST_SOUTH("WS"),
        SOUTH_HORIZONTAL_CENTER("SHC"),
        EAST_SOUTH("ES");

        /**
         * Short code such as "ES"; it must match a key in getWaterMarkLocation, or no overlay
         * expression is found.
         */
        @NonNull private String location;

        public static boolean isExists(String 
 location) {
            WaterMarkLocation[] vl = WaterMarkLocation.values();
            for (WaterMarkLocation v : vl)
                if (v.location.equals(location)) return true;
            return false;
        }

        /**
         * Despite its name, this looks up a location by its short code and returns null when none
         * matches.
         */
        public static WaterMarkLocation getFormatIfExists(String location) {
            for (WaterMarkLocation v : WaterMarkLocation.values())
                if (v.location.equals(location)) return v;
            return null;
        }

        public static ArrayList<String> getFormatArrayList() {
            ArrayList<String> formats = new ArrayList<>();
            WaterMarkLocation[] vl = WaterMarkLocation.values();
            for (WaterMarkLocation v : vl) {
                formats.add(v.getLocation());
            }
            return formats;
        }
    }

    /**
     * Callbacks run on the conversion thread, not the Swing event thread. A normal run calls
     * conversionStarted, converting once per output line, then conversionCompleted; an I/O or
     * interrupt failure calls onError instead.
     */
    public static interface ConversionListener {
        public void conversionStarted();
        public void converting(String msg);
        public void onError();
        public void conversionCompleted(int exitCode, String outPath, Exception err);
    }

    /**
     * Returns at once; all work runs on a new thread. Pass a null audio path when the video has no
     * separate audio track.
     */
    public static void convert(String audioLocationWithName, String tempVideoWithLocation, String resultLocationWithName, Format conversionFormat, ConversionListener conversionListener) {


        // processing dialog
        ProgressDialog pd = new ProgressDialog();

        // Anonymous Runnable so the captured parameters and the dialog pd are reachable from the
        // worker thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                pd.showLoaderDialog();
                try {
                    // Failures here go to the outer catch, which shows an alert; the listener is
                    // not notified in this case.
                    if(tempVideoWithLocation == null) throw new Exception("Invalid recorded resources.");
                    File vf = new File(tempVideoWithLocation);
                    if(!vf.isFile() || !vf.exists()) throw new Exception("Invalid recorded resources.");
                    // hasAudio is set only when the audio file exists. The input indices in the
                    // watermark filter depend on this flag.
                    boolean hasAudio = (audioLocationWithName != null && new File(audioLocationWithName).isFile());
                    // Command builder
                    ArrayList<String> command = new ArrayList<>();
                    // Input order fixes ffmpeg input indices: with audio, audio is 0, video 1 and
                    // a watermark 2; without audio, video is 0 and a watermark 1.
                    command.add(Ffmpeg.binary());
                    if(hasAudio) {
                        File af = new File(audioLocationWithName);
                        if(af.isFile() && af.exists()) {
                            command.add("-i");
                            command.add(audioLocationWithName);
                        }
                    }
                    command.add("-i");
                    command.add(tempVideoWithLocation);
                    // process formatting
                    if(SignInManager.hasPermission("allowVideoExportFormat")) {
                        // Builders are picked by identity; the permission check above decides
                        // whether the requested format is honoured at all.
                        if(conversionFormat == VideoConverter.Format.MP4) {
                            command = VideoConverter.forMP4(command, hasAudio, resultLocationWithName);
                        } else if(conversionFormat == VideoConverter.Format.AVI) {
                            command = VideoConverter.forAVI(command, hasAudio, resultLocationWithName);
                        } else if(conversionFormat == Format.WEBM) {
                            command = VideoConverter.forWEBM(command, hasAudio, resultLocationWithName);
                        } else if(conversionFormat == Format.MOV) {
                            command = VideoConverter.forMOV(command, hasAudio, resultLocationWithName);
                        } else if(conversionFormat == Format.MKV) {
                            command = VideoConverter.forMKV(command, hasAudio, resultLocationWithName);
                        }
                    } else {
                        // Without the export-format permission the output is encoded as AVI
                        // whatever format was requested, while the output path stays as given.
                        command = VideoConverter.forAVI(command, hasAudio, resultLocationWithName);
                    }

                    try {
                        // One-element array so the anonymous close listener can flip the flag that
                        // the reading loop checks afterwards.
                        boolean[] isForcetullyExit = {false};
                        // Called before the process starts, so a listener sees conversionStarted
                        // even if builder.start() then fails.
                        if(conversionListener != null) conversionListener.conversionStarted();
                        String outMsg = "";
                        ProcessBuilder builder = new ProcessBuilder(command);
                        // ffmpeg writes its progress and log to stderr; merging it into stdout
                        // lets the single read loop below drain both and keeps the process from
                        // blocking on a full pipe.
                        builder.redirectErrorStream(true);
                        Process process = builder.start();

                        // Registered after start so the handler can kill the running process; the
                        // user must confirm first.
                        pd.addCloseListener(new ProgressDialog.CloseListener() {
                            @Override
                            public void onClose() {
                                Object[] options = {"Yes, Sure", "Cancel"};
                                int n = JOptionPane.showOptionDialog(pd, "Are you sure you want to stop video processing? You may lose recorded video data.",
                                        "Choose an option",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,
                                        null,
                                        options,
                                        options[0]);

                                // 0 is "Yes, Sure"; Cancel returns 1 and closing the option dialog
                                // returns -1, and both leave ffmpeg running.
                                if(n == 0) {
                                    isForcetullyExit[0] = true;
                                    process.destroyForcibly();
                                }
                            }
                        });

                        // readLine returns null once the stream closes, which happens when ffmpeg
                        // exits normally or is destroyed from the close listener.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if(conversionListener != null) conversionListener.converting(line);
                            outMsg += line + "\n";
                        }

                        // The flag is read only after the stream is drained, so a kill during
                        // reading always takes the else branch.
                        if(!isForcetullyExit[0]) {
                            pd.hideLoaderDialog();
                            int exitCode = process.waitFor();
                            // The exception wrapping the full ffmpeg log is passed every time,
                            // including exit code 0, so listeners must judge success by exitCode.
                            if(conversionListener != null) conversionListener.conversionCompleted(exitCode, resultLocationWithName, new Exception("Video Conversion Error:", new Throwable(outMsg)));
                            // The process has already exited after waitFor, so these calls only
                            // make sure its resources are released.
                            process.destroy();
                            process.waitFor();
                        } else {
                            // if video data processing forcefully stopped
                            File resultFile = new File(resultLocationWithName);
                            if(resultFile.isFile() && resultFile.exists()) {
                                resultFile.delete();
                            }
                            pd.hideLoaderDialog();
                        }

                    } catch (IOException | InterruptedException ignored) {
                        // Covers a failed process start or an interrupted wait; the dialog is
                        // hidden before the listener hears of it.
                        pd.hideLoaderDialog();
                        if(conversionListener != null) conversionListener.onError();
                        SweetAlert.log(ignored);
                    } finally {
                        // Runs after success, failure or a forced stop, so the recorded audio and
                        // temporary video are gone after any attempt.
                        if(audioLocationWithName != null) {
                            File audioFile = new File(audioLocationWithName);
                            if(audioFile.exists()) {
                                audioFile.delete();
                            }
                        }
                        if(tempVideoWithLocation != null) {
                            File tempVideoFile = new File(tempVideoWithLocation);
                            if(tempVideoFile.exists()) {
                                tempVideoFile.delete();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Catches the validation exceptions above and anything else not handled
                    // inside, showing the message to the user.
                    pd.hideLoaderDialog();
                    SweetAlert.show(e, e.getMessage(), DialogType.DIALOG);
                }
            }
        });
        // Named thread, which makes it easy to pick out in a thread dump.
        t.setName("Processing video conversion");
        t.start();
    }

    /**
     * Video-only variant; with a null audio path hasAudio is false and the video becomes input 0.
     */
    public static void convert(String tempVideoWithLocation, String resultLocationWithName, Format conversionFormat, ConversionListener conversionListener) {
        convert(null, tempVideoWithLocation, resultLocationWithName, conversionFormat, conversionListener);
    }

    /**
     * H.264 with AAC audio; as in every builder, the watermark arguments come before the codec
     * options and the output path is appended last.
     */
    private static ArrayList<String> forMP4(ArrayList<String> command, boolean hasAudio, String resultLocationWithName) {
        addWatermarkToVideo(command, hasAudio);
        command.add("-c:v");
        command.add("libx264");
        command.add("-preset");
        command.add("medium");

        // Set the Constant Rate Factor (CRF) to 23 for a high-quality output
        command.add("-crf");
        command.add("23");

        // Add audio codec if audio is present
        if (hasAudio) {
            command.add("-c:a");
            command.add("aac");
        }

        // Allow experimental encoders
        command.add("-strict");
        command.add("experimental");

        command.add(resultLocationWithName);
        return command;
    }

    /**
     * VP9 with Opus audio; no quality or speed options are set, so ffmpeg defaults apply.
     */
    private static ArrayList<String> forWEBM(ArrayList<String> command, boolean hasAudio, String resultLocationWithName) {
        addWatermarkToVideo(command, hasAudio);
        command.add("-c:v");
        command.add("libvpx-vp9"); // VP9 video codec

        // Add audio codec if audio is present
        if (hasAudio) {
            command.add("-c:a");
            command.add("libopus"); // Opus audio codec for WebM format
        }

        command.add(resultLocationWithName);
        return command;
    }

    /**
     * Same video and audio settings as forMP4 but without the "-strict experimental" flag.
     */
    private static ArrayList<String> forMOV(ArrayList<String> command, boolean hasAudio, String resultLocationWithName) {
        addWatermarkToVideo(command, hasAudio);
        // Set video codec to libx264 (H.264 video)
        command.add("-c:v");
        command.add("libx264");
        command.add("-preset");
        command.add("medium");

        // Set the Constant Rate Factor (CRF) to 23 for a high-quality output
        command.add("-crf");
        command.add("23");

        // Add audio codec if audio is present
        if (hasAudio) {
            command.add("-c:a");
            command.add("aac");
        }

        command.add(resultLocationWithName);
        return command;
    }

    /**
     * H.264 with MP3 audio; -shortest trims the output to the shorter of the audio and video
     * inputs.
     */
    private static ArrayList<String> forAVI(ArrayList<String> command, boolean hasAudio, String resultLocationWithName) {
        addWatermarkToVideo(command, hasAudio);
        command.add("-c:v");
        command.add("libx264"); // H.264 video codec

        // Add audio codec if audio is present
        if (hasAudio) {
            command.add("-c:a");
            command.add("libmp3lame"); // MP3 audio codec for AVI format
        }

        // Add the shortest input option to make the output duration the same as the shortest input
        command.add("-shortest");

        command.add(resultLocationWithName);
        return command;
    }

    /**
     * Lossless FFV1 video; audio is copied without re-encoding, so the output keeps the recorded
     * audio codec.
     */
    private static ArrayList<String> forMKV(ArrayList<String> command, boolean hasAudio, String resultLocationWithName) {
        addWatermarkToVideo(command, hasAudio);
        command.add("-c:v");
        command.add("ffv1"); // FFV1 video codec for lossless quality in MKV format

        // Add audio codec if audio is present
        if (hasAudio) {
            command.add("-c:a");
            command.add("copy"); // Copy the audio codec from input to output
        }

        command.add(resultLocationWithName);
        return command;
    }

    /**
     * Without the remove-watermark permission the bundled brand image is placed at the centre at
     * 20% opacity. With it, a custom image is used only when custom watermarks are allowed and
     * either enabled in preferences or set remotely; otherwise nothing is added.
     */
    private static void addWatermarkToVideo(ArrayList<String> command, boolean hasAudio) {
        if (!SignInManager.hasPermission("removeVideoWatermark")) {
            try {
                validateAndAddWatermark(
                        command, hasAudio, getWatermarkImagePath(),
                        0.20f,
                        VideoConverter.WaterMarkLocation.CENTER);
            } catch (IOException e) {
                // A failure to write the brand image is only logged, so the video is still
                // converted, without a watermark.
                SweetAlert.log(e);
            }
        } else {
            // apply custom watermark tags
            if (SignInManager.hasPermission("allowCustomWatermark") && (Pref.CanAllowToCustomWatermarkForScreenRecorder() || SignInManager.remoteWatermarkActive())) {
                validateAndAddWatermark(
                        command, hasAudio, getResizedWatermarkFileLocationIfEnabled(),
                        Pref.GetDefaultWatermarkOpacity(),
                        Pref.GetCustomWatermarkLocationOnScreen());
            }
        }
    }

    /**
     * Immutable result of watermark(): image path, opacity and a complete ffmpeg overlay
     * expression.
     */
    public static class Watermark {
        public final String path;
        public final double opacity;
        public final String overlay;
        
        Watermark(String path, double opacity, String overlay) {
            this.path = path;
            this.opacity = opacity;
            this.overlay = overlay;
        }
    }
    
    /**
     * Mirrors the choice made in addWatermarkToVideo but returns it instead of editing a command;
     * null means no usable image or an exception.
     */
    public static Watermark watermark() {
        try {
            String path = null;
            double opacity = 1.0;
            WaterMarkLocation location = WaterMarkLocation.CENTER;
            if (!SignInManager.hasPermission("removeVideoWatermark")) {
                path = getWatermarkImagePath();
                // The float 0.20f widens to about 0.2000000030 as a double; it still prints as
                // 0.20 with two decimals.
                opacity = 0.20f;
            } else {
                if (SignInManager.hasPermission("allowCustomWatermark") && (Pref.CanAllowToCustomWatermarkForScreenRecorder() || SignInManager.remoteWatermarkActive())) {
                    path = getResizedWatermarkFileLocationIfEnabled();
                    opacity = Pref.GetDefaultWatermarkOpacity();
                    location = Pref.GetCustomWatermarkLocationOnScreen();
                }
            }
            // A path to a missing file, such as a brand image that could not be written, yields
            // null rather than a broken Watermark.
            if (path == null || path.isBlank() || !new File(path).isFile()) return null;
            String overlay = getWaterMarkLocation(location);
            // Falls back to the centre expression when the location code has no entry in the map.
            return new Watermark(path, opacity, overlay == null ? "overlay=(main_w-overlay_w)/2:(main_h-overlay_h)/2" : overlay);
        } catch (Exception ignored) { SweetAlert.log(ignored); }
        return null;
    }

    /**
     * Returns a resized copy of the custom watermark when resizing is enabled, otherwise the
     * unresized path, which may be empty.
     */
    private static String getResizedWatermarkFileLocationIfEnabled() {
        String path = getRemoteLocalCustomWatermarkFileLocation();
        if (Pref.CanAllowToCustomWatermarkSize() == true && !path.isBlank()) {
            File watermarkFile= new File(path);
            if(watermarkFile.isFile() && watermarkFile.exists()) {
                Dimension newSize= Pref.GetDefaultWatermarkSize();
                int width = newSize.width;
                int height = newSize.height;
                try {
                    BufferedImage originalImage = ImageIO.read(watermarkFile);
                    String resizedLocation = SysFileUtil.TEMP_FILE_PATH;
                    // Fixed file name, so each call overwrites the previous scaled copy;
                    // deleteOnExit removes it when the JVM exits normally.
                    File scaledReferenceFile= new File(resizedLocation, "ATScaledWatermark" + "." + Pref.GetScreenshotFormat());
                    scaledReferenceFile.deleteOnExit();
                    BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = resizedImage.createGraphics();
                    // Opacity is applied to the pixels here and again by the colorchannelmixer
                    // filter, so when the written format keeps alpha the two factors multiply: 0.5
                    // and 0.5 give about 0.25.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Pref.GetDefaultWatermarkOpacity()));
                    // Stretches to exactly the configured width and height, so the aspect ratio is
                    // not kept.
                    g.drawImage(originalImage.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, width, height, null);
                    g.dispose();
                    ImageIO.write(resizedImage, Pref.GetScreenshotFormat(), scaledReferenceFile);
                    return scaledReferenceFile.getAbsolutePath();
                } catch (Exception e) {
                    SweetAlert.log(e);
                }
            }
        }
        // Reached when resizing is off, the file is missing or resizing failed; the caller then
        // uses the original image.
        return path;
    }
    /**
     * Returns the local file path of the watermark image. If the remote
     * watermark is active, the remote image is downloaded and cached on disk
     * and reused on subsequent calls so that the application does not have to
     * download the image repeatedly. Otherwise, or if the download fails, the
     * configured custom watermark file location is used.
     *
     * @return the absolute path of the watermark image, or an empty string if
     *         none is configured.
     */
    public static String getRemoteLocalCustomWatermarkFileLocation() {
        // Local preference is the default, and stays the result unless a remote image is cached
        // successfully.
        String path = Pref.GetCustomWatermarkFileLocation();
        if(SignInManager.remoteWatermarkActive()) {
            String url = SignInManager.getRemoteWatermarkUrl();
            // build a unique file name based on the URL hash
            File file = new File(SysFileUtil.TEMP_FILE_PATH, "ATRemoteWatermark-" + Integer.toHexString(url.hashCode()) + ".png");
            // Downloads only when no non-empty cached file exists, so a changed image behind an
            // unchanged URL is not fetched again.
            if(!file.isFile() || file.length() == 0) {
                try {
                    // ensure the temp directory exists
                    new File(SysFileUtil.TEMP_FILE_PATH).mkdirs();
                    // download the image
                    java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new URL(url));
                    // ImageIO.read returns null when no registered reader understands the data;
                    // then nothing is written and the local path is kept.
                    if(image != null) {
                        javax.imageio.ImageIO.write(image, "png", file);
                    }
                } catch(Exception ignored) {
                    SweetAlert.log(ignored);
                }
            }
            // if the file exists and is not empty, use its absolute path
            if(file.isFile() && file.length() > 0) {
                path = file.getAbsolutePath();
            }
        }
        // Normalises null to "" so callers can call isBlank() without a null check.
        return (path == null) ? "" : path;
    }

    /**
     * Adds the watermark input, a filter graph and explicit stream mapping, but only when the file
     * exists; otherwise the command is left unchanged and ffmpeg picks streams itself.
     */
    private static void validateAndAddWatermark(ArrayList<String> command, boolean hasAudio, String watermarkFileLocation, double watermarkOpacity, WaterMarkLocation watermarkLocation) {
        if(watermarkFileLocation != null && !watermarkFileLocation.isBlank()) {
            File f = new File(watermarkFileLocation);
            if(f.isFile() && f.exists()) {
                command.add("-i");
                command.add(watermarkFileLocation);
                command.add("-filter_complex");
                // With audio and opacity 0.2 at centre this yields
                // "[2:v]scale=iw:-1,format=rgba,colorchannelmixer=aa=0.20[watermark];[1:v]scale=trunc(iw/2)*2:trunc(ih/2)*2[outv];[outv][watermark]overlay=(main_w-overlay_w)/2:(main_h-overlay_h)/2[outv2]".
                // The video is rounded down to even dimensions, for example 1365x767 to 1364x766,
                // as H.264 with 4:2:0 chroma requires.
                command.add("[" + (hasAudio ? "2" : "1") + ":v]scale=iw:-1,format=rgba,colorchannelmixer=aa=" + String.format("%.2f", watermarkOpacity) + "[watermark];[" + (hasAudio ? "1" : "0") + ":v]scale=trunc(iw/2)*2:trunc(ih/2)*2[outv];[outv][watermark]" +
                        getWaterMarkLocation(watermarkLocation)
                        + "[outv2]");
                command.add("-map");
                command.add("[outv2]");
                // Once -map is used ffmpeg keeps only mapped streams, so audio from input 0 must
                // be mapped explicitly or it would be dropped.
                if(hasAudio) {
                    command.add("-map");
                    command.add("0:a");
                }
            }
        }
    }

    /**
     * Writes the brand watermark to a fixed PNG in the temp directory and returns its path even if
     * nothing could be written.
     */
    private static String getWatermarkImagePath() throws IOException {
        File watermarkRefFile= new File(SysFileUtil.TEMP_FILE_PATH, "temp" + "." + "png");
        // An existing file is reused as is, so the image is generated at most once while that file
        // remains.
        if(!watermarkRefFile.exists()) {
            BufferedImage codeImg= null;
            try{
                codeImg = ResourceUtil.getResourceImage("Assets/brand-watermark-small.png");
            }catch (IOException ignore){
                SvgIcon svgIcon= null;
                svgIcon = new SvgIcon("Assets/brand-atcapture.svg", 25, 25, false);
                codeImg= Canvas.getBrandImage(svgIcon, "ATCapture");
            }

            // A null image leaves no file behind; callers then see a path to a missing file and
            // skip the watermark.
            if(codeImg != null) {
                ImageIO.write(codeImg, "png", watermarkRefFile);
            }
        }
        return watermarkRefFile.getAbsolutePath();
    }

    /**
     * Translates a location into an ffmpeg overlay x:y expression with a 10-pixel margin at the
     * edges; returns null for an unknown code, and a null argument throws.
     */
    static String getWaterMarkLocation(WaterMarkLocation loc) {
        Map<String, String> waterMarkLocation= new HashMap<>();
        waterMarkLocation.put("WN", "overlay=10:10");
        waterMarkLocation.put("NHC", "overlay=(main_w-overlay_w)/2:10");
        waterMarkLocation.put("EN", "overlay=(main_w-overlay_w-10):10");
        waterMarkLocation.put("EVC", "overlay=(main_w-overlay_w-10):(main_h-overlay_h)/2");
        waterMarkLocation.put("CET", "overlay=(main_w-overlay_w)/2:(main_h-overlay_h)/2");
        waterMarkLocation.put("WVC", "overlay=10:(main_h-overlay_h)/2");
        waterMarkLocation.put("WS", "overlay=10:main_h-overlay_h-10");
        waterMarkLocation.put("SHC", "overlay=(main_w-overlay_w)/2:main_h-overlay_h-10");
        // Bottom-right: for a 1920x1080 video and a 200x50 watermark this places it at x=1710,
        // y=1020.
        waterMarkLocation.put("ES", "overlay=main_w-overlay_w-10:main_h-overlay_h-10");
        return  waterMarkLocation.get(loc.getLocation());
    }
}

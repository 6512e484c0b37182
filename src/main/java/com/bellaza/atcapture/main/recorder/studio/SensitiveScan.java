package com.bellaza.atcapture.main.recorder.studio;

import com.bellaza.atcapture.main.recorder.converter.Ffmpeg;
import com.bellaza.atcapture.main.recorder.converter.Redaction;
import com.bellaza.atcapture.utilities.ocr.SensitiveData;
import com.bellaza.atcapture.utilities.ocr.WindowsOcr;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;

/**
 * Finds sensitive particulars (e-mail addresses, card numbers, keys, …) on screen and groups them
 * into redaction tracks.  The on-screen text is read with the built-in Windows OCR engine and the
 * particulars are picked out by {@link SensitiveData}.  The area is reported as a fraction of the
 * frame, and each track runs from just before it was first found to just after it was last found.
 */
public final class SensitiveScan {

    private SensitiveScan() {
    }

    private static final double SAME_PLACE = 0.3;
    private static final double EDGE = 0.6;

    /**
     * Reads the recording's on-screen text and returns one area per sensitive item, sorted by start
     * time.  Frames are decoded by ffmpeg and read straight from its output pipe.
     *
     * @throws Exception with a message the caller can show directly.
     */
    public static List<Redaction.Area> scan(File file, int outWidth, int outHeight, double duration,
            DoubleConsumer onProgress, BooleanSupplier cancelled) throws Exception {
        if (!WindowsOcr.isSupported()) {
            throw new Exception("Finding sensitive info needs Windows 10 or later.");
        }
        // One frame a second, or one every two seconds on a recording over five minutes.
        double step = duration > 300 ? 2.0 : 1.0;
        // Rounded down to even, so 1281 x 721 becomes 1280 x 720. The same w and h size the scale
        // filter, every frame read and the fractions below, so they must agree.
        int w = outWidth & ~1, h = outHeight & ~1;
        Process decoder = new ProcessBuilder(Ffmpeg.binary(), "-hide_banner", "-loglevel", "error",
                "-nostdin", "-i", file.getAbsolutePath(), "-an",
                "-vf", String.format(Locale.ROOT, "fps=1/%.1f,scale=%d:%d,format=bgr24",
                        step, w, h),
                "-f", "rawvideo", "pipe:1")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        decoder.getOutputStream().close();

        List<Track> tracks = new ArrayList<>();
        try (WindowsOcr.Session session = new WindowsOcr.Session();
                DataInputStream in = new DataInputStream(decoder.getInputStream())) {
            int frames = (int) Math.ceil(duration / step);
            int index = 0;
            while (true) {
                if (cancelled != null && cancelled.getAsBoolean()) {
                    throw new Exception("Cancelled.");
                }
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
                byte[] px = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                try {
                    // A short last frame also ends in EOFException, so a partial frame is dropped
                    // rather than read.
                    in.readFully(px);
                } catch (EOFException endOfStream) {
                    break;
                }
                double time = index * step;
                // Frames of 1400 px or more are enlarged up to twice before recognizing, keeping the
                // longer side within 9000 px.
                int longest = Math.max(w, h);
                // For 1920 x 1080 the factor is min(2, 9000 / 1920) = 2, giving 3840 x 2160. A
                // 5000 px side gets 1.8, and a frame under 1400 px stays at 1.
                double upscale = longest >= 1400 ? Math.min(2.0, 9000.0 / Math.max(w, h)) : 1.0;
                BufferedImage source = image;
                // Factors of 1.01 or less are not drawn. This covers frames whose longer side is
                // over about 8911 px.
                if (upscale > 1.01) {
                    int bw = (int) Math.round(w * upscale), bh = (int) Math.round(h * upscale);
                    source = new BufferedImage(bw, bh, BufferedImage.TYPE_3BYTE_BGR);
                    Graphics2D g = source.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g.drawImage(image, 0, 0, bw, bh, null);
                    g.dispose();
                }
                for (SensitiveData.Finding found : SensitiveData.find(session.recognize(source))) {
                    Rectangle b = found.box;
                    if (upscale > 1.01) {
                        // Maps the box back to frame pixels, flooring the corner and ceiling the
                        // size so it still covers the text. At 2x, x = 101 becomes 50.
                        b = new Rectangle(
                                (int) Math.floor(b.x / upscale), (int) Math.floor(b.y / upscale),
                                (int) Math.ceil(b.width / upscale), (int) Math.ceil(b.height / upscale));
                    }
                    add(tracks, found.kind, b, time, step);
                }
                if (onProgress != null) {
                    // Capped at 1 because ffmpeg can emit more frames than ceil(duration / step)
                    // predicts. Math.max(1, frames) also covers a zero duration.
                    onProgress.accept(Math.min(1.0, (index + 1) / (double) Math.max(1, frames)));
                }
                index++;
            }
            int exit = decoder.waitFor();
            if (exit != 0) {
                throw new Exception("Couldn't read the recording's frames (ffmpeg exit code " + exit + ").");
            }
        } finally {
            // On cancel or an exception, ffmpeg may still be writing and is killed here.
            if (decoder.isAlive()) {
                decoder.destroyForcibly();
            }
        }

        List<Redaction.Area> out = new ArrayList<>();
        // The boxes are padded and clamped to the frame; each track runs from just before it is
        // first seen to just after the last frame it is seen in.
        double pad = 4.0;
        for (Track t : tracks) {
            Rectangle b = t.box;
            // Four pixels of padding on each side, as a fraction of the frame. A box at x = 2
            // starts at 0.
            double x = Math.max(0, (b.x - pad) / w);
            double y = Math.max(0, (b.y - pad) / h);
            double width = Math.min(1 - x, (b.width + 2 * pad) / w);
            double height = Math.min(1 - y, (b.height + 2 * pad) / h);
            // An item seen at 10 s and 12 s with step 2 gets 9.4 s to 14.6 s, clamped to 0 and the
            // duration.
            double from = Math.max(0, t.first - EDGE);
            double to = Math.min(duration, t.last + step + EDGE);
            out.add(new Redaction.Area(t.kind, from, to, x, y, width, height));
        }
        out.sort((a, b) -> Double.compare(a.start, b.start));
        return out;
    }

    /** A redaction being built from the frames it keeps being found in. */
    private static final class Track {
        String kind;
        Rectangle box;
        double first, last;
    }

    /** Folds a finding into the track it matches, or starts a new track. */
    private static void add(List<Track> tracks, String kind, Rectangle box, double time, double step) {
        for (Track t : tracks) {
            if (!t.kind.equals(kind)) continue;
            // Allow a gap for the frames the OCR missed (a slow scroll, a blink of text).
            if (time - t.last <= step * 1.5 + 0.01 && iou(t.box, box) >= SAME_PLACE) {
                // The union only ever grows, so a moving item's box covers every place it was
                // seen. Later findings are compared against that grown box.
                t.box = t.box.union(box);
                t.last = time;
                return;
            }
        }
        Track t = new Track();
        t.kind = kind;
        t.box = new Rectangle(box);
        t.last = time;
        t.first = time;
        tracks.add(t);
    }

    static double iou(Rectangle a, Rectangle b) {
        Rectangle i = a.intersection(b);
        if (i.isEmpty()) return 0;
        // Two 10 x 10 boxes offset by 5 px give 50 / 150 = 0.33, which reaches SAME_PLACE. An
        // empty intersection returns 0 before dividing.
        double inter = (double) i.width * i.height;
        double union = (double) a.width * a.height + (double) b.width * b.height - inter;
        return inter / union;
    }

    public static String label(String kind) {
        // Unknown kinds read "Sensitive info". A null kind throws NullPointerException in the
        // switch.
        switch (kind) {
            case "email": return "E-mail address";
            case "card": return "Card number";
            case "key": return "Key or token";
            case "id": return "ID number";
            case "phone": return "Phone number";
            case "ip": return "IP address";
            case "password": return "Password";
            default: return "Sensitive info";
        }
    }

}

package com.bellaza.atcapture.main.recorder.recorder;

import com.bellaza.atcapture.main.recorder.converter.Redaction;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.ocr.SensitiveData;
import com.bellaza.atcapture.utilities.ocr.WindowsOcr;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches the region being recorded and works out which spots on it hold sensitive info and
 * for how long. Frames are captured and recognized on a single daemon thread; a frame that
 * looks the same as the last recognized one reuses its findings instead of running OCR again.
 */
public final class SensitiveWatcher {

    /**
     * At most one capture-and-OCR pass per 700 ms. Open tracks also last at least this long past
     * their last sighting.
     */
    private static final long INTERVAL_MS = 700;
    /** Stretch each blur box by this fraction of the frame on every side. */
    private static final double PAD = 0.006;

    private final FfmpegRecorder recorder;
    private final List<Track> tracks = new ArrayList<>();
    /**
     * Written by stop() on another thread and polled by the worker loop.
     */
    private volatile boolean running = true;
    private Thread thread;
    private String problem;

    /** One tracked sensitive area. */
    private static final class Track {
        final String kind;
        /** Grown, padded box in recording fractions. */
        Rectangle2D.Double box;
        /**
         * Video seconds of the sample before the first sighting, so the blur starts one interval
         * early. Example: found at 7.0 s with the previous sample at 6.3 s gives a start of 6.3.
         */
        final double start;
        double lastSeen;
        /** Video time it stopped being found, or -1 while it still is. */
        double end = -1;

        Track(String kind, Rectangle2D.Double box, double start, double lastSeen) {
            this.kind = kind;
            this.box = box;
            this.start = start;
            this.lastSeen = lastSeen;
        }
    }

    public SensitiveWatcher(FfmpegRecorder recorder) {
        this.recorder = recorder;
    }

    /** Begins watching on a daemon thread. */
    public void start() {
        thread = new Thread(this::run, "atc-sensitive-watch");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops watching and returns what was found, with any region still on screen ending at
     * {@code videoEnd} (seconds of video). Waits up to four seconds for the worker to finish.
     */
    public List<Redaction.Area> stop(double videoEnd) {
        // If the worker outlives the four-second join, the tracks lock still keeps its updates
        // from interleaving with the copy below.
        running = false;
        if (thread != null) {
            try {
                // Let a recognition in progress finish.
                thread.join(4_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        List<Redaction.Area> out = new ArrayList<>();
        synchronized (tracks) {
            for (Track t : tracks) {
                // Example: lastSeen 12.0 with videoEnd 10 gives 12.7, so a region is always kept
                // at least one interval past its last sighting.
                double end = t.end >= 0 ? t.end : Math.max(videoEnd, t.lastSeen + INTERVAL_MS / 1000.0);
                out.add(new Redaction.Area(t.kind, Math.max(0, t.start), end,
                        t.box.x, t.box.y, t.box.width, t.box.height));
            }
        }
        return out;
    }

    /** Why nothing was checked, or null when the watcher ran. */
    public String problem() {
        return problem;
    }

    /**
     * If no OCR session can be opened, problem is set and nothing is tracked, so stop() returns an
     * empty list.
     */
    private void run() {
        WindowsOcr.Session ocr;
        try {
            ocr = new WindowsOcr.Session();
        } catch (WindowsOcr.OcrException e) {
            problem = e.getMessage();
            return;
        }
        try {
            Robot robot = new Robot();
            Rectangle region = recorder.region();

            double lastTime = 0;
            int[] lastSig = null;
            List<SensitiveData.Finding> lastFindings = new ArrayList<>();
            int lastW = 1, lastH = 1;

            while (running) {
                long tick = System.currentTimeMillis();
                double videoTime = recorder.videoTime();
                // Frames are skipped while the video time is negative, and lastTime does not
                // advance.
                if (videoTime >= 0) {
                    BufferedImage raw = capture(robot, region);
                    int[] sig = signature(raw);
                    int w = raw.getWidth();
                    int h = raw.getHeight();
                    List<SensitiveData.Finding> findings;

                    if (lastSig != null && same(sig, lastSig)) {
                        // Unchanged: reuse the last findings with the frame size they were read at.
                        findings = lastFindings;
                        // Keep comparing against the frame OCR last read, so small changes add up.
                        sig = lastSig;
                        // Findings are pixel boxes, so they must be divided by the size of the
                        // frame they were read from.
                        w = lastW;
                        h = lastH;
                    } else {
                        findings = SensitiveData.find(ocr.recognize(raw));
                    }

                    // The previous sample time becomes the start of any new track, and the current
                    // time is used to extend or end the existing ones.
                    update(findings, w, h, lastTime, videoTime);

                    lastSig = sig;
                    lastFindings = findings;
                    lastW = w;
                    lastH = h;
                    lastTime = videoTime;
                }

                // The work time is subtracted, so passes start about 700 ms apart. A pass longer
                // than that is followed by the next one at once.
                long spent = System.currentTimeMillis() - tick;
                if (spent < INTERVAL_MS) {
                    Thread.sleep(INTERVAL_MS - spent);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            problem = e.getMessage();
            SweetAlert.log(e);
        } finally {
            ocr.close();
        }
    }

    /**
     * Files this frame's findings against the open tracks: a finding overlapping an open track
     * of its kind grows that track, any other finding starts a new one, and open tracks that
     * matched nothing end at {@code now}.
     */
    private void update(List<SensitiveData.Finding> found, int w, int h, double videoTime, double now) {
        synchronized (tracks) {
            List<Track> open = new ArrayList<>();
            for (Track t : tracks) {
                if (t.end < 0) {
                    open.add(t);
                }
            }
            List<Track> matched = new ArrayList<>();

            for (SensitiveData.Finding f : found) {
                // Converts the box to 0..1 fractions of the frame, padded by PAD. Example: x = 100
                // and width 200 on a 1000-pixel-wide frame give x 0.094 and width 0.212.
                Rectangle2D.Double ih = new Rectangle2D.Double(
                        Math.max(0, (double) f.box.x / w - PAD), Math.max(0, (double) f.box.y / h - PAD),
                        Math.min(1, (double) f.box.width / w + 2 * PAD), Math.min(1, (double) f.box.height / h + 2 * PAD));
                Track best = null;
                // Best overlap among unmatched open tracks of the same kind, above 0.3 IoU.
                double bestScore = 0.3;
                for (Track t : open) {
                    // Each track takes at most one finding per frame; a second overlapping finding
                    // of the same kind starts its own track.
                    if (!t.kind.equals(f.kind) || matched.contains(t)) {
                        continue;
                    }
                    double s = iou(t.box, ih);
                    if (s > bestScore) {
                        best = t;
                        bestScore = s;
                    }
                }
                if (best != null) {
                    // Boxes only grow, so the blur covers every place the item has been.
                    best.box = union(best.box, ih);
                    best.lastSeen = now;
                    matched.add(best);
                } else {
                    Track t = new Track(f.kind, ih, videoTime, now);
                    tracks.add(t);
                    matched.add(t);
                }
            }

            // An ended track never reopens; if the item is found again, a new track starts.
            for (Track t : open) {
                if (!matched.contains(t)) {
                    t.end = now;
                }
            }
        }
    }

    private static double iou(Rectangle2D.Double a, Rectangle2D.Double b) {
        Rectangle2D i = a.createIntersection(b);
        // Boxes that only touch at an edge count as no overlap.
        if (i.getWidth() <= 0 || i.getHeight() <= 0) {
            return 0;
        }
        double inter = i.getWidth() * i.getHeight();
        return inter / (a.width * a.height + b.width * b.height - inter);
    }

    private static Rectangle2D.Double union(Rectangle2D.Double a, Rectangle2D.Double b) {
        Rectangle2D u = a.createUnion(b);
        return new Rectangle2D.Double(u.getX(), u.getY(), u.getWidth(), u.getHeight());
    }

    /**
     * Takes the widest resolution variant, which on scaled displays is the one in physical pixels,
     * so OCR reads the finest text available.
     */
    private static BufferedImage capture(Robot robot, Rectangle region) {
        MultiResolutionImage mri = robot.createMultiResolutionScreenCapture(region);
        java.awt.Image best = null;
        for (java.awt.Image v : mri.getResolutionVariants()) {
            if (best == null || v.getWidth(null) > best.getWidth(null)) {
                best = v;
            }
        }
        if (best instanceof BufferedImage bi) {
            return bi;
        }
        BufferedImage bi = new BufferedImage(best.getWidth(null), best.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(best, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * A 240×135 grayscale thumbnail, giving 32,400 values from 0 to 255.
     */
    private static int[] signature(BufferedImage img) {
        final int w = 240, h = 135;
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        int[] px = new int[w * h];
        small.getRaster().getPixels(0, 0, w, h, px);
        return px;
    }

    /**
     * Both arrays always come from signature, so their lengths match.
     */
    private static boolean same(int[] a, int[] b) {
        long total = 0;
        for (int i = 0; i < a.length; i++) {
            total += Math.abs(a[i] - b[i]);
        }
        // Same when the mean gray difference per pixel is under 0.05.
        return (double) total / a.length < 0.05;
    }
}

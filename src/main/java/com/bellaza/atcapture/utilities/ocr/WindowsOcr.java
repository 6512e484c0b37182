/*
 * Runs an external helper process that reads text in pictures and turns its line-based replies
 * into lines of words with pixel boxes. A Session starts the helper and waits for its ready line.
 * Each recognize call writes the image to a temporary PNG, sends the path, and reads tab-separated
 * word rows until an empty line. The static recognize opens and closes a session for a single
 * picture, while a held Session reuses one process until close destroys it.
 */
package com.bellaza.atcapture.utilities.ocr;

import com.bellaza.atcapture.utilities.AppDirs;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Reads the text in a picture with the Windows OCR engine (Windows 10 and later), through the
 * helper program {@code -Datcapture.ocr=<path>}, else {@code <APP_DIR>/runtime/bin/atocr.exe}.
 *
 * <p>The helper says {@code ready} when it starts (or one line saying why it can't), then takes
 * one picture path a line and answers with one word a line, {@code line<TAB>x<TAB>y<TAB>width<TAB>height<TAB>text}
 * in pixels of that picture, and an empty line after the last word. A line starting with {@code !}
 * is a failure message.</p>
 */
public final class WindowsOcr {
    private WindowsOcr() {}

    /**
     * A non-blank atcapture.ocr system property wins; otherwise the program path under the
     * application directory is used.
     */
    static String binary() {
        String override = System.getProperty("atcapture.ocr");
        if (override != null && !override.isBlank()) return override;
        return AppDirs.file("runtime/bin/atocr.exe").getPath();
    }

    /** Whether the text reader is on this machine. */
    public static boolean isSupported() {
        // Only checks that the program file exists; whether it actually starts is found out in
        // Session.
        return new File(binary()).isFile();
    }

    /** Reads one picture in a session of its own. */
    public static Result recognize(BufferedImage image) throws OcrException {
        // try-with-resources destroys the helper even when recognition throws.
        try (Session session = new Session()) {
            return session.recognize(image);
        }
    }

    public static class OcrException extends Exception {
        public OcrException(String message) {
            super(message);
        }
    }

    public static final class Word {
        public final String text;
        public final Rectangle box;

        Word(String text, Rectangle box) {
            this.text = text;
            this.box = box;
        }
    }

    public static final class Line {
        public final List<Word> words = new ArrayList<>();
    }

    public static final class Result {
        public final List<Line> lines;

        Result(List<Line> lines) {
            this.lines = lines;
        }

        /** The words of each line joined by spaces, one line a line. */
        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Line line : lines) {
                if (sb.length() > 0) sb.append('\n');
                for (int w = 0; w < line.words.size(); w++)
                    sb.append(w > 0 ? " " : "").append(line.words.get(w).text);
            }
            return sb.toString();
        }
    }

    /** One running text reader, for reading many pictures in a row. */
    public static final class Session implements AutoCloseable {
        private final Process helper;
        private final Writer toHelper;
        private final BufferedReader fromHelper;

        public Session() throws OcrException {
            if (!isSupported())
                throw new OcrException("Reading text in pictures needs Windows 10 or later.");
            try {
                helper = new ProcessBuilder(binary()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                toHelper = new OutputStreamWriter(helper.getOutputStream(), StandardCharsets.UTF_8);
                fromHelper = new BufferedReader(new InputStreamReader(helper.getInputStream(), StandardCharsets.UTF_8));
                // The first line must be exactly "ready". Any other non-blank line becomes the
                // exception message, and end of stream or a blank line gets a fixed message. The
                // process is destroyed before throwing, so a failed start leaves no helper
                // running.
                String hello = fromHelper.readLine();
                if (!"ready".equals(hello)) {
                    helper.destroy();
                    throw new OcrException(hello != null && !hello.isBlank() ? hello : "The text reader couldn\u2019t start.");
                }
            } catch (java.io.IOException e) {
                throw new OcrException("The text reader couldn\u2019t start: " + e.getMessage());
            }
        }

        /**
         * Synchronized because every request and reply share one pair of pipes, and two threads
         * interleaving would read each other's rows.
         */
        public synchronized Result recognize(BufferedImage image) throws OcrException {
            File picture = null;
            try {
                picture = File.createTempFile("atc-ocr-", ".png");
                ImageIO.write(image, "png", picture);
                toHelper.write(picture.getAbsolutePath() + "\n");
                toHelper.flush();
                List<Line> lines = new ArrayList<>();
                String row, failure = null;
                // Reading stops at the empty line ending this reply, or at end of stream. A "!"
                // row records the failure but reading goes on, so the rest of the reply is
                // consumed and the next request starts in step. Only the last "!" message is kept.
                while ((row = fromHelper.readLine()) != null && !row.isEmpty()) {
                    if (row.startsWith("!")) {
                        failure = row.substring(1).trim();
                        continue;
                    }
                    String[] f = row.split("\t", 6);
                    int index = Integer.parseInt(f[0]);
                    while (lines.size() <= index) lines.add(new Line());
                    lines.get(index).words.add(new Word(f[5], new Rectangle(Integer.parseInt(f[1]),
                            Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]))));
                }
                // A null row means the helper closed its output partway through a reply.
                if (row == null) throw new OcrException("The text reader stopped.");
                if (failure != null) throw new OcrException(failure);
                return new Result(lines);
            } catch (java.io.IOException | RuntimeException e) {
                throw new OcrException("The text couldn\u2019t be read: " + e.getMessage());
            } finally {
                if (picture != null) picture.delete();
            }
        }

        @Override
        public void close() {
            helper.destroy();
        }
    }
}

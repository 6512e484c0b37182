/*
 * Renders an edit document onto images: it orients and tone-adjusts a source, paints each
 * annotation item over it, crops, wraps the result in a styled backdrop and rescales it. output
 * chains oriented, composite, cropped, beautify and scaled in that order, so item and crop
 * coordinates live in the rotated and flipped space. composite hands each item to draw, which
 * picks a painter by the item's type string; blur, spotlight and magnify read the canvas
 * composited so far, so item order changes their result. The class also fits text and badge
 * bounds, hit-tests items, reports bounding boxes and finds trim bounds of a flat or transparent
 * border. Static fields hold only the font family, a render context and the preset table.
 */
package com.bellaza.atcapture.main.imageeditor;

import com.bellaza.atcapture.main.recorder.studio.EditRender;
import com.bellaza.atcapture.utilities.Theme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Pure image rendering for the editor. All pixel
 * operations are dependency-free (Java2D + plain arrays).
 */
public final class ImageRender {
    /**
     * All members are static, so no instance is ever needed.
     */
    private ImageRender() {}

    /**
     * Read once when the class loads; every text item, badge number, stamp glyph and measure label
     * uses this family.
     */
    static final String FONT = Theme.family();

    // ---------- source & transforms ----------

    /** Rotate → flip → tone adjust (crop is applied later). */
    public static BufferedImage oriented(BufferedImage src, ImageDoc doc) {
        BufferedImage img = src;
        // Each pass turns a quarter clockwise, so doc.rot of 3 runs three passes; a value of 0 or
        // below skips the loop.
        for (int i = 0; i < doc.rot; i++) img = rotateRight(img);
        if (doc.flipH) img = flip(img, true);
        if (doc.flipV) img = flip(img, false);
        // Tone runs after orientation, so the vignette is centred on the final frame; when no step
        // applies, the caller's own src object is returned.
        if (doc.adjust != null && !doc.adjust.isPlain()) img = adjusted(img, doc.adjust);
        return img;
    }

    /** Filter presets — one pixel pass composing brightness/contrast/saturation/warmth + a named look. */
    public static final String[][] FILTERS = {
            {"none", "None"}, {"vivid", "Vivid"}, {"warm", "Warm"}, {"cool", "Cool"},
            {"bw", "B & W"}, {"sepia", "Sepia"}, {"fade", "Faded"}};

    /**
     * Reads every pixel into one int array and applies, per pixel, brightness and contrast,
     * saturation, warmth, the named look and the vignette in that order, then clamps and packs
     * into a new ARGB image. Alpha passes through untouched. Sharpening, if set, runs afterwards
     * as a convolution over the whole result. Slider fields are treated as percentages, scaled by
     * 1/100.
     */
    public static BufferedImage adjusted(BufferedImage src, ImageDoc.Adjust a) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] px = src.getRGB(0, 0, w, h, null, 0, w);
        // Brightness 100 adds 0.35 × 255 = 89.25 to each channel; −100 subtracts the same.
        final double bri = (a.brightness / 100.0) * 0.35 * 255.0;      // ±35%
        // Contrast gain is asymmetric: +100 gives 1.8, −100 gives 0.4, 0 leaves 1.0.
        final double ct = 1.0 + (a.contrast / 100.0) * (a.contrast > 0 ? 0.8 : 0.6);
        // Saturation 0 keeps 1.0, −100 gives 0 (grey), +100 doubles the distance from luma.
        double sat = 1.0 + a.saturation / 100.0;
        // Warmth 100 adds 22 to red and later subtracts 22 from blue.
        final double warm = (a.warmth / 100.0) * 22.0;
        // Filters that act on saturation are folded in here, before the pixel loop: "vivid" makes
        // a saturation of 1.0 into 1.35, and "bw" forces 0 whatever the slider says.
        switch (a.filter) {
            case "vivid": sat *= 1.35; break;
            case "bw": sat = 0.0; break;
            default: break;
        }
        // Vignette 100 becomes 1.0; 0 or below switches the darkening off at the check inside the
        // loop.
        final double vig = a.vignette / 100.0;
        // maxD is the centre-to-corner distance, so dividing by it makes the normalised distance
        // reach 1 exactly at a corner.
        final double cx = w / 2.0, cy = h / 2.0, maxD = Math.hypot(cx, cy);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // The unsigned shift keeps alpha in 0..255 even when the top bit is set.
                int p = px[i], al = p >>> 24;
                double r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                // brightness + contrast about mid-grey
                r = (r - 128) * ct + 128 + bri;
                g = (g - 128) * ct + 128 + bri;
                b = (b - 128) * ct + 128 + bri;
                // saturation around luma
                double lum = 0.299 * r + 0.587 * g + 0.114 * b;
                r = lum + (r - lum) * sat;
                g = lum + (g - lum) * sat;
                b = lum + (b - lum) * sat;
                // warmth shift
                r += warm; b -= warm;
                // named look
                switch (a.filter) {
                    case "warm": r += 14; g += 4; b -= 14; break;
                    case "cool": r -= 12; b += 16; break;
                    case "bw": break; // already grey via sat=0
                    case "sepia": {
                        // All three new channels are computed from the old r, g, b before any is
                        // replaced, which is why temporaries hold them.
                        double nr = 0.393 * r + 0.769 * g + 0.189 * b;
                        double ng = 0.349 * r + 0.686 * g + 0.168 * b;
                        double nb = 0.272 * r + 0.534 * g + 0.131 * b;
                        r = nr; g = ng; b = nb;
                        break;
                    }
                    // Fade lifts the shadows and lowers the highlights: red and green map 0 to 30
                    // and 255 to about 239, blue maps 0 to 36 and 255 to 240.
                    case "fade": r = 30 + r * 0.82; g = 30 + g * 0.82; b = 36 + b * 0.8; break;
                    default: break;
                }
                if (vig > 0) {
                    double d = Math.hypot(x - cx, y - cy) / maxD;        // 0 center → 1 corner
                    // Fall is 0 for d up to 0.35 and rises linearly to 1 at a corner. At d = 0.675
                    // fall is 0.5, and with vignette 1 the shade is 1 − 0.75 × 0.5^1.6 ≈ 0.75; at
                    // the corner it drops to 0.25.
                    double fall = Math.max(0, d - 0.35) / 0.65;          // only strong at corners
                    double shade = 1.0 - vig * 0.75 * Math.pow(fall, 1.6);
                    r *= shade; g *= shade; b *= shade;
                }
                // Repacks the original alpha with the clamped colour channels.
                px[i] = (al << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }
        out.setRGB(0, 0, w, h, px, 0, w);
        if (a.sharpen) {
            // sharpen via 3x3 convolution
            float[] k = {0, -0.5f, 0, -0.5f, 3f, -0.5f, 0, -0.5f, 0};
            return new ConvolveOp(new Kernel(3, 3, k), ConvolveOp.EDGE_NO_OP, null).filter(out, null);
        }
        return out;
    }

    /**
     * Rounds to nearest and bounds to 0..255: −3 gives 0, 127.5 gives 128, 300 gives 255.
     */
    private static int clamp(double v) { return v < 0 ? 0 : (v > 255 ? 255 : (int) Math.round(v)); }

    /**
     * Output swaps width and height. Translating by the old height and then rotating a quarter
     * turn sends a source point (x, y) to (height − y, x), so the top-left corner lands top-right:
     * a clockwise turn in y-down image space.
     */
    static BufferedImage rotateRight(BufferedImage s) {
        BufferedImage d = new BufferedImage(s.getHeight(), s.getWidth(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = d.createGraphics();
        g.translate(s.getHeight(), 0);
        g.rotate(Math.PI / 2);
        g.drawImage(s, 0, 0, null);
        g.dispose();
        return d;
    }

    /**
     * Drawing with a negative width (or height) from the far edge mirrors the image across that
     * axis; the copy is always ARGB.
     */
    static BufferedImage flip(BufferedImage s, boolean horizontal) {
        BufferedImage d = new BufferedImage(s.getWidth(), s.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = d.createGraphics();
        if (horizontal) g.drawImage(s, s.getWidth(), 0, -s.getWidth(), s.getHeight(), null);
        else g.drawImage(s, 0, s.getHeight(), s.getWidth(), -s.getHeight(), null);
        g.dispose();
        return d;
    }

    // ---------- compositing (display space) ----------

    /** Base + every annotation except {@code skipId}. */
    public static BufferedImage composite(BufferedImage base, ImageDoc doc,
                                          Map<String, BufferedImage> images, String skipId) {
        // Draws onto a fresh copy, so base is never modified; items are painted in list order, so
        // later items cover earlier ones.
        BufferedImage out = new BufferedImage(base.getWidth(), base.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        hints(g);
        g.drawImage(base, 0, 0, null);
        for (ImageDoc.Item it : doc.items) {
            // skipId leaves one item out; with a null skipId String.equals returns false, so every
            // item is drawn.
            if (it.id.equals(skipId)) continue;
            // out is passed as the canvas, so region-reading items see everything drawn before
            // them in this same loop.
            draw(g, out, it, images);
        }
        g.dispose();
        return out;
    }

    /**
     * Quality hints for every full-image render; STROKE_PURE keeps strokes on their exact geometry
     * instead of snapping them to pixels.
     */
    static void hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /**
     * Any failure to decode the hex, including a null string, falls back to red. Alpha is clamped
     * to [0, 1] and scaled: 0.38 becomes 97.
     */
    static Color color(String hex, double alpha) {
        Color c;
        try { c = Color.decode(hex); } catch (Exception e) { c = Color.RED; }
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                (int) Math.round(255 * Math.max(0, Math.min(1, alpha))));
    }

    /**
     * Light means weighted luma above 160 of 255: yellow scores about 225 and counts as light,
     * pure red scores about 76 and does not.
     */
    static boolean isLight(String hex) {
        Color c = color(hex, 1);
        return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() > 160;
    }

    /**
     * Paints one item by its type string; unknown types draw nothing. The composite is saved and
     * restored because the image and magnify branches change it; each branch sets its own colour,
     * and branches that clip put the old clip back themselves.
     */
    public static void draw(Graphics2D g, BufferedImage canvas, ImageDoc.Item it,
                            Map<String, BufferedImage> images) {
        Composite old = g.getComposite();
        switch (it.type) {
            case "rect":
            case "ellipse": {
                // RoundRectangle2D takes arc diameters, so twice the corner radius is passed;
                // ellipses ignore the radius.
                RectangularShape sh = "rect".equals(it.type)
                        ? new RoundRectangle2D.Double(it.left(), it.top(), it.w(), it.h(), 2 * it.radius, 2 * it.radius)
                        : new Ellipse2D.Double(it.left(), it.top(), it.w(), it.h());
                // Passing the stroke width and filled flag lets an outline shape cast only a
                // ring-shaped shadow.
                if (it.shadow) shadow(g, sh, it.width, it.filled);
                if (it.filled) {
                    g.setColor(color(it.color, it.opacity));
                    g.fill(sh);
                } else {
                    g.setColor(color(it.color, it.opacity));
                    g.setStroke(new BasicStroke(it.width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.draw(sh);
                }
                break;
            }
            case "line":
            case "arrow": {
                // arrowShape returns one closed outline for both lines and arrows, so a single
                // fill paints it and the shadow treats it as solid.
                Shape s = arrowShape(it);
                if (it.shadow) shadow(g, s, 0, true);
                g.setColor(color(it.color, it.opacity));
                g.fill(s);                       // line is a stroked path, arrow a solid head — one fill
                break;
            }
            case "pen": {
                // Fewer than two points draws nothing; smooth reads the first and last point.
                if (it.points.size() < 2) break;
                Path2D path = smooth(it.points);
                BasicStroke st = new BasicStroke(it.width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                // The stroke's outline is handed to shadow as a filled shape, so the shadow
                // follows the drawn thickness.
                if (it.shadow) shadow(g, st.createStrokedShape(path), 0, true);
                g.setColor(color(it.color, it.opacity));
                g.setStroke(st);
                g.draw(path);
                break;
            }
            case "highlight":
                // Highlights use 38 percent of the item opacity: opacity 1 gives alpha 97.
                g.setColor(color(it.color, 0.38 * it.opacity));
                g.fill(new RoundRectangle2D.Double(it.left(), it.top(), it.w(), it.h(), 6, 6));
                break;
            case "blur":
                blur(g, canvas, it);
                break;
            case "spotlight":
                spotlight(g, canvas, it);
                break;
            case "text":
                text(g, it);
                break;
            case "step":
                step(g, it);
                break;
            case "stamp":
                stamp(g, it);
                break;
            case "measure":
                measureLine(g, it);
                break;
            case "magnify":
                magnify(g, canvas, it);
                break;
            case "image": {
                BufferedImage pic = images.get(it.imageId);
                if (pic != null) {
                    Shape clip = new RoundRectangle2D.Double(it.left(), it.top(), it.w(), it.h(), 2 * it.radius, 2 * it.radius);
                    // The shadow goes in before clipping, so it can fall outside the picture's
                    // rounded frame.
                    if (it.shadow) shadow(g, clip, 0, true);   // its own soft shadow, behind the picture
                    Shape old2 = g.getClip();
                    g.clip(clip);
                    // Opacity is applied through the composite here and reset at the end of draw.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) it.opacity));
                    // The picture is stretched into the item box, at least 1 pixel each way, with
                    // position truncated to whole pixels.
                    g.drawImage(pic, (int) it.left(), (int) it.top(), (int) Math.max(1, it.w()), (int) Math.max(1, it.h()), null);
                    g.setClip(old2);
                }
                break;
            }
            default: break;
        }
        g.setComposite(old);
    }

    /** Soft, offset drop shadow drawn behind a shape. */
    static void shadow(Graphics2D g, Shape shape, float strokeW, boolean filled) {
        // Outline shapes are turned into their stroked ring, at least 1 pixel wide, so only the
        // visible band casts a shadow.
        Shape s = filled ? shape
                : new BasicStroke(Math.max(1f, strokeW), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND). createStrokedShape(shape);
        Rectangle2D b = s.getBounds2D();
        // Shapes under a pixel in either direction cast nothing.
        if (b.getWidth() < 1 || b.getHeight() < 1) return;
        // Blur radius grows with the larger side over 70 plus half the stroke, bounded to 3..14: a
        // 350 × 200 filled shape gives 5, a 2000-pixel one hits the cap of 14.
        int blur = (int) Math.max(3, Math.min(14, Math.max(b.getWidth(), b.getHeight()) / 70 + strokeW / 2));
        // Three radii of margin keep the blurred falloff from being cut off at the temporary
        // image's edges.
        int pad = blur * 3;
        int w = (int) Math.ceil(b.getWidth()) + pad * 2, h = (int) Math.ceil(b.getHeight()) + pad * 2;
        // 12 million ARGB pixels is about 48 MB; larger shapes simply get no shadow.
        if ((long) w * h > 12_000_000L) return;          // skip absurd allocations on huge shapes
        BufferedImage tmp = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D tg = tmp.createGraphics();
        tg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Shifts the shape so its bounding box starts at (pad, pad) inside the temporary image.
        tg.translate(pad - b.getX(), pad - b.getY());
        tg.setColor(Color.BLACK);
        tg.fill(s);
        tg.dispose();
        // The darkest point of the shadow becomes 0.34 × 255, about 86.
        blurAlpha(tmp, blur, 0.34);
        // The shadow is offset down by dy and right by a quarter of it: blur 5 gives dy 2.75 and a
        // 0.69-pixel sideways shift.
        double dy = Math.max(1.5, blur * 0.55);
        g.drawImage(tmp, (int) Math.round(b.getX() - pad + dy * 0.25), (int) Math.round(b.getY() - pad + dy), null);
    }

    /** Separable box blur on the alpha channel only (cheap), scaled to a soft shadow opacity. */
    static void blurAlpha(BufferedImage img, int radius, double maxAlpha) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        int[] a = new int[w * h], tmp = new int[w * h];
        for (int i = 0; i < a.length; i++) a[i] = px[i] >>> 24;
        for (int pass = 0; pass < 3; pass++) {           // 3 box passes ≈ gaussian
            boxPass(a, tmp, w, h, radius, true);
            boxPass(tmp, a, w, h, radius, false);
        }
        for (int i = 0; i < a.length; i++) {
            // The product is truncated to an int and capped at 255.
            int v = (int) Math.min(255, a[i] * maxAlpha);
            px[i] = (v << 24);
        }
        img.setRGB(0, 0, w, h, px, 0, w);
    }

    /**
     * Running-sum box filter of width 2r + 1 along each row (horiz) or column; reads past either
     * end repeat the edge pixel. Each output costs one add and one subtract, whatever the radius.
     */
    private static void boxPass(int[] src, int[] dst, int w, int h, int r, boolean horiz) {
        int len = horiz ? w : h;
        int widthLine = horiz ? h : w;
        int div = 2 * r + 1;
        for (int line = 0; line < widthLine; line++) {
            int acc = 0;
            // Primes the sum for position 0 with clamped indices: r = 2 sums indices 0, 0, 0, 1,
            // 2.
            for (int i = -r; i <= r; i++) {
                int p = Math.max(0, Math.min(len - 1, i));
                acc += src[idx(line, p, w, horiz)];
            }
            for (int pos = 0; pos < len; pos++) {
                // Integer division truncates, so the average is rounded down.
                dst[idx(line, pos, w, horiz)] = acc / div;
                // Slides the window one step: adds the sample entering at pos + r + 1 and drops
                // the one leaving at pos − r, each clamped the same way as the priming loop, so
                // the sum stays consistent at both ends.
                int in = Math.min(len - 1, pos + r + 1);
                int out = Math.max(0, pos - r);
                acc += src[idx(line, in, w, horiz)] - src[idx(line, out, w, horiz)];
            }
        }
    }

    /**
     * For rows, line is y and pos is x; for columns, line is x and pos is y, both into the same
     * row-major array.
     */
    private static int idx(int line, int pos, int w, boolean horiz) {
        return horiz ? line * w + pos : pos * w + line;
    }

    // ---------- geometry shapes ----------

    /** Filled arrow head plus a stroked shaft — one closed shape. */
    static Shape arrowShape(ImageDoc.Item it) {
        // Builds the fill outline for "line" and "arrow" items from the start point (x1, y1) to
        // the end point (x2, y2).
        double dx = it.x2 - it.x1, dy = it.y2 - it.y1;
        double len = Math.hypot(dx, dy);
        // Segments shorter than a pixel become a round dot of diameter width centred on the start
        // point.
        if (len < 1) return new Ellipse2D.Double(it.x1 - it.width / 2.0, it.y1 - it.width / 2.0, it.width, it.width);
        BasicStroke stroke = new BasicStroke(it.width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        // Any type other than "arrow" gets just the stroked segment with round caps.
        if (!"arrow".equals(it.type))
            return stroke.createStrokedShape(new Line2D.Double(it.x1, it.y1, it.x2, it.y2));

        // Head length is the smaller of 60 percent of the arrow and 12 + 3.2 × width: width 4 on a
        // long arrow gives 24.8, while a 30-pixel arrow is capped at 18.
        double head = Math.min(len * 0.6, 12 + it.width * 3.2);
        // The head's half-width is 0.62 of its length.
        double hw = head * 0.62;
        double ux = dx / len, uy = dy / len;
        // (bx, by) is the head's base centre, one head length back from the tip; (nx, ny) is the
        // unit normal to the shaft.
        double bx = it.x2 - ux * head, by = it.y2 - uy * head, nx = -uy, ny = ux;
        // The shaft runs 30 percent of a head length past the base, so its round cap ends inside
        // the head and no gap shows at the curved back edge.
        Area a = new Area(stroke.createStrokedShape(
                new Line2D.Double(it.x1, it.y1, bx + ux * head * 0.3, by + uy * head * 0.3)));
        Path2D headPath = new Path2D.Double();
        headPath.moveTo(it.x2, it.y2);
        headPath.lineTo(bx + nx * hw, by + ny * hw);
        // The back edge is a quadratic curve whose control point sits 0.18 of a head length toward
        // the tip, giving a concave back.
        headPath.quadTo(bx + ux * head * 0.18, by + uy * head * 0.18, bx - nx * hw, by - ny * hw);
        headPath.closePath();
        // The head is filled; a round stroke around it softens its corners.
        a.add(new Area(new BasicStroke(Math.max(1.5f, it.width / 3f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(headPath)));
        // Joining everything into one Area means overlapping parts are filled once, so a
        // translucent colour does not darken where shaft and head meet.
        a.add(new Area(headPath));
        return a;
    }

    /** Smooth a freehand point list with midpoint quadratics (kills the raw-coordinate wobble). */
    static Path2D smooth(List<double[]> pts) {
        // Each interior point becomes a control point and the midpoints between neighbours become
        // curve ends, then a straight segment reaches the last point. With exactly two points the
        // loop is skipped and the result is a straight line; the list must not be empty.
        Path2D p = new Path2D.Double();
        p.moveTo(pts.get(0)[0], pts.get(0)[1]);
        for (int i = 1; i < pts.size() - 1; i++) {
            double mx = (pts.get(i)[0] + pts.get(i + 1)[0]) / 2.0;
            double my = (pts.get(i)[1] + pts.get(i + 1)[1]) / 2.0;
            p.quadTo(pts.get(i)[0], pts.get(i)[1], mx, my);
        }
        double[] last = pts.get(pts.size() - 1);
        p.lineTo(last[0], last[1]);
        return p;
    }

    // ---------- text ----------

    static Font font(ImageDoc.Item it) {
        // Builds the face at size 1 and derives the real size, never below 6.
        return new Font(FONT, it.bold ? Font.BOLD : Font.PLAIN, 1).deriveFont(Math.max(6f, it.fontSize));
    }

    /**
     * Antialiased, fractional metrics and no transform, matching the text hints, so widths from
     * measure agree with what text draws.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /** Fit a text item's bounds to its current text/style. */
    public static void measure(ImageDoc.Item it) {
        if (it.isBadge()) {                                   // badges scale with fontSize
            double d = it.fontSize * 1.5;
            double cx = (it.x1 + it.x2) / 2, cy = (it.y1 + it.y2) / 2;
            // When the item has no width yet, the start point itself becomes the centre instead of
            // the midpoint of y1 and y2.
            if (it.x2 == it.x1) { cx = it.x1; cy = it.y1; }   // zero width: centre on the point
            it.x1 = cx - d / 2; it.y1 = cy - d / 2;
            it.x2 = it.x1 + d; it.y2 = it.y1 + d;
            return;
        }
        Font f = font(it);
        // Null or empty text is measured as a single space, so the box never collapses; the −1
        // limit keeps trailing empty lines, so "a\n" counts as two lines.
        String[] lines = (it.text == null || it.text.isEmpty() ? " " : it.text).split("\n", -1);
        // Line height is 1.28 × font size, the same spacing text uses to place baselines.
        double w = 0, lh = f.getSize2D() * 1.28;
        for (String ln : lines) w = Math.max(w, f.getStringBounds(ln.isEmpty() ? " " : ln, FRC).getWidth());
        // Padding is 0.42 × fontSize unless the background is "none": fontSize 20 gives 8.4.
        double pad = "none".equals(it.textBg) ? 0 : it.fontSize * 0.42;
        double x = it.left(), y = it.top();
        it.x1 = x; it.y1 = y;
        it.x2 = x + w + 2 * pad;
        // The last line's extra 0.28 × size spacing is taken off: two lines at size 20 with pad
        // 8.4 give 25.6 × 2 + 16.8 − 5.6 = 62.4.
        it.y2 = y + lh * lines.length + 2 * pad - f.getSize2D() * 0.28;
    }

    /**
     * Paints the optional box or speech-bubble background first, then each line, using the same
     * padding and line height as measure so the text sits inside the fitted bounds.
     */
    static void text(Graphics2D g, ImageDoc.Item it) {
        if (it.text == null || it.text.isEmpty()) return;
        Font f = font(it);
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        double pad = "none".equals(it.textBg) ? 0 : it.fontSize * 0.42;
        double lh = f.getSize2D() * 1.28;
        // The background and outline use the opposite tone of the ink: light text gets a
        // near-black box, dark text a white one.
        boolean lightInk = isLight(it.color);

        if ("box".equals(it.textBg) || "bubble".equals(it.textBg)) {
            Shape sh = new RoundRectangle2D.Double(it.left(), it.top(), it.w(), it.h(), it.fontSize * 0.6, it.fontSize * 0.6);
            if ("bubble".equals(it.textBg)) {
                // The tail is at least 12 pixels; it starts at 22 percent of the width, kept tail
                // + 4 pixels away from the right edge, plus 4. Width 200 at fontSize 20 gives tail
                // 14 and a start 48 pixels in.
                double tail = Math.max(12, it.fontSize * 0.7);
                double tx = it.left() + Math.min(it.w() * 0.22, it.w() - tail - 4) + 4;
                Path2D t = new Path2D.Double();
                // Starting one pixel above the bottom edge makes the tail overlap the box, so the
                // union has no seam.
                t.moveTo(tx, it.top() + it.h() - 1);
                t.lineTo(tx + tail, it.top() + it.h() - 1);
                t.lineTo(tx - tail * 0.35, it.top() + it.h() + tail * 1.1);
                t.closePath();
                Area a = new Area(sh);
                a.add(new Area(t));
                sh = a;
            }
            if (it.shadow) shadow(g, sh, 0, true);
            // Box alpha is 215 or 235 times opacity, truncated.
            g.setColor(lightInk ? new Color(17, 17, 20, (int) (215 * it.opacity))
                    : new Color(255, 255, 255, (int) (235 * it.opacity)));
            g.fill(sh);
        }

        String[] lines = it.text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // Empty lines draw nothing but keep their slot, because the baseline is computed from
            // the index i.
            if (lines[i].isEmpty()) continue;
            float tx = (float) (it.left() + pad);
            // Baseline is top + pad + ascent, moved down one line height per line.
            float ty = (float) (it.top() + pad + fm.getAscent() + i * lh);
            // An outline is drawn for the "outline" background, and also for "none" when shadow is
            // on; the box and bubble backgrounds take their shadow earlier instead.
            if ("outline".equals(it.textBg) || ("none".equals(it.textBg) && it.shadow)) {
                // Outline mode: stroke the glyph path with the contrasting colour, fill in-colour on top.
                Shape glyphs = new TextLayout(lines[i], f, g.getFontRenderContext())
                        .getOutline(AffineTransform.getTranslateInstance(tx, ty));
                g.setColor(lightInk ? new Color(0, 0, 0, (int) (200 * it.opacity))
                        : new Color(255, 255, 255, (int) (220 * it.opacity)));
                // The outline stroke is fontSize / 8, at least 2; it is centred on the glyph edge,
                // and the fill drawn next covers its inner half.
                g.setStroke(new BasicStroke(Math.max(2f, it.fontSize / 8f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(glyphs);
            }
            g.setColor(color(it.color, it.opacity));
            g.drawString(lines[i], tx, ty);
        }
    }

    // ---------- emblems ----------

    static void step(Graphics2D g, ImageDoc.Item it) {
        // A filled circle with a white inner ring one pixel in and the item's number centred on
        // it.
        Ellipse2D.Double c = new Ellipse2D.Double(it.left(), it.top(), it.w(), it.h());
        if (it.shadow) shadow(g, c, 0, true);
        g.setColor(color(it.color, it.opacity));
        g.fill(c);
        g.setColor(new Color(255, 255, 255, (int) (235 * it.opacity)));
        // Ring width is width / 18, at least 1.5: a 36-pixel badge gets 2.
        g.setStroke(new BasicStroke(Math.max(1.5f, (float) it.w() / 18f)));
        g.draw(new Ellipse2D.Double(it.left() + 1, it.top() + 1, it.w() - 2, it.h() - 2));
        String num = String.valueOf(it.number);
        // Numbers of two or more digits use 50 percent of the height, single digits 58 percent, so
        // wider numbers still fit.
        g.setFont(new Font(FONT, Font.BOLD, 1).deriveFont((float) (it.h() * (num.length() > 1 ? 0.5 : 0.58))));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(isLight(it.color) ? new Color(17, 17, 20) : Color.WHITE);
        // Centred horizontally by string width and vertically by centring the font height, then
        // adding the ascent to reach the baseline.
        g.drawString(num, (float) (it.left() + (it.w() - fm.stringWidth(num)) / 2.0),
                (float) (it.top() + (it.h() - fm.getHeight()) / 2.0 + fm.getAscent()));
    }

    /**
     * Same ringed disc as step, with a symbol drawn on top in contrasting ink.
     */
    static void stamp(Graphics2D g, ImageDoc.Item it) {
        double l = it.left(), t = it.top(), w = it.w(), h = it.h();
        Ellipse2D.Double c = new Ellipse2D.Double(l, t, w, h);
        if (it.shadow) shadow(g, c, 0, true);
        g.setColor(color(it.color, it.opacity));
        g.fill(c);
        g.setColor(new Color(255, 255, 255, (int) (235 * it.opacity)));
        g.setStroke(new BasicStroke(Math.max(1.5f, (float) w / 18f)));
        g.draw(new Ellipse2D.Double(l + 1, t + 1, w - 2, h - 2));

        Color ink = isLight(it.color) ? new Color(17, 17, 20) : Color.WHITE;
        g.setColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), (int) (255 * it.opacity)));
        // Symbol strokes are 12 percent of the width, at least 2.
        float sw = (float) Math.max(2, w * 0.12);
        g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // A null symbol, and any name not listed below, draws the check mark.
        String sym = it.symbol == null ? "check" : it.symbol;
        switch (sym) {
            case "cross":
                g.draw(new Line2D.Double(l + w * 0.32, t + h * 0.32, l + w * 0.68, t + h * 0.68));
                g.draw(new Line2D.Double(l + w * 0.68, t + h * 0.32, l + w * 0.32, t + h * 0.68));
                break;
            case "warn":
            case "question": {
                String g2 = "warn".equals(sym) ? "!" : "?";
                g.setFont(new Font(FONT, Font.BOLD, 1).deriveFont((float) (h * 0.62)));
                FontMetrics fm = g.getFontMetrics();
                g.drawString(g2, (float) (l + (w - fm.stringWidth(g2)) / 2.0),
                        (float) (t + (h - fm.getHeight()) / 2.0 + fm.getAscent()));
                break;
            }
            case "star": {
                Path2D p = new Path2D.Double();
                // Outer radius is 30 percent of the width, inner radius 42 percent of that; the
                // centre is nudged down 2 percent of the height.
                double cx = l + w / 2, cy = t + h / 2 + h * 0.02, ro = w * 0.30, ri = ro * 0.42;
                // Ten vertices 36° apart starting straight up, alternating outer and inner radius,
                // form a five-pointed star.
                for (int i = 0; i < 10; i++) {
                    double ang = -Math.PI / 2 + i * Math.PI / 5;
                    double r = (i % 2 == 0) ? ro : ri;
                    if (i == 0) p.moveTo(cx + Math.cos(ang) * r, cy + Math.sin(ang) * r);
                    else p.lineTo(cx + Math.cos(ang) * r, cy + Math.sin(ang) * r);
                }
                p.closePath();
                g.fill(p);
                break;
            }
            case "check":
            default: {
                Path2D p = new Path2D.Double();
                // The check is three points given as fractions of the box, so it scales with the
                // stamp.
                p.moveTo(l + w * 0.29, t + h * 0.53);
                p.lineTo(l + w * 0.44, t + h * 0.67);
                p.lineTo(l + w * 0.72, t + h * 0.35);
                g.draw(p);
                break;
            }
        }
    }

    // ---------- measure ----------

    /** The measurement readout: pixel size, plus diagonal length for angled lines. */
    public static String measureText(ImageDoc.Item it) {
        // Rounded absolute extents. A span of 1 pixel or less in one direction reports only the
        // other; otherwise both plus the diagonal: (0,0) to (30,40) gives "30 × 40 px  ·  50 px".
        long ww = Math.round(Math.abs(it.x2 - it.x1));
        long hh = Math.round(Math.abs(it.y2 - it.y1));
        if (hh <= 1) return ww + " px";
        if (ww <= 1) return hh + " px";
        return ww + " × " + hh + " px  ·  " + Math.round(Math.hypot(it.x2 - it.x1, it.y2 - it.y1)) + " px";
    }

    /**
     * Draws the segment with a perpendicular tick at each end, then a filled rounded label with
     * the readout from measureText.
     */
    static void measureLine(Graphics2D g, ImageDoc.Item it) {
        double dx = it.x2 - it.x1, dy = it.y2 - it.y1;
        double len = Math.hypot(dx, dy);
        // Segments under a pixel draw nothing, not even the label.
        if (len < 1) return;
        float sw = Math.max(1.5f, it.width * 0.45f);
        double ux = dx / len, uy = dy / len;
        // Tick half-length is 1.6 × width, at least 6.
        double h = Math.max(6, it.width * 1.6);
        Path2D p = new Path2D.Double();
        p.moveTo(it.x1, it.y1);
        p.lineTo(it.x2, it.y2);
        for (double[] pt : new double[][]{{it.x1, it.y1}, {it.x2, it.y2}}) {
            // (−uy, ux) is the unit normal, so each tick crosses its end point at a right angle.
            p.moveTo(pt[0] - uy * h, pt[1] + ux * h);
            p.lineTo(pt[0] + uy * h, pt[1] - ux * h);
        }
        BasicStroke st = new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        if (it.shadow) shadow(g, st.createStrokedShape(p), 0, true);
        g.setColor(color(it.color, it.opacity));
        g.setStroke(st);
        g.draw(p);

        String label = measureText(it);
        // Label size is 2.6 × width, at least 11: width 5 gives 13.
        float fs = (float) Math.max(11, it.width * 2.6);
        g.setFont(new Font(FONT, Font.BOLD, 1).deriveFont(fs));
        FontMetrics fm = g.getFontMetrics();
        double tw = fm.stringWidth(label), th = fm.getHeight();
        double padX = fs * 0.5, padY = fs * 0.22;
        double midX = (it.x1 + it.x2) / 2, midY = (it.y1 + it.y2) / 2;
        double off = th / 2 + padY + sw + 4;
        // The label is lifted above the midpoint by an amount scaled by |ux|, so a horizontal line
        // gets the full clearance.
        double cx = midX, cy = midY - Math.abs(ux) * off;
        // When |ux| is under 0.35 (steeper than about 69.5°), the label moves beside the line
        // instead, to the right of the midpoint.
        if (Math.abs(ux) < 0.35) { cx = midX + tw / 2 + padX + sw + 6; cy = midY; }   // vertical → side cartouche
        java.awt.Shape cart = new RoundRectangle2D.Double(cx - tw / 2 - padX, cy - th / 2 - padY,
                tw + 2 * padX, th + 2 * padY, th * 0.6, th * 0.6);
        g.setColor(color(it.color, it.opacity));
        g.fill(cart);
        g.setColor(isLight(it.color) ? new Color(17, 17, 20) : Color.WHITE);
        // cx, cy are the label's centre; the text top is cy − th / 2 and the ascent brings it down
        // to the baseline.
        g.drawString(label, (float) (cx - tw / 2), (float) (cy - th / 2 + fm.getAscent()));
    }

    // ---------- transparency trim ----------

    /** Content bounds [x,y,w,h] — returns null if there's nothing meaningful to trim. */
    public static int[] contentBounds(BufferedImage img, int tolerance) {
        int w = img.getWidth(), h = img.getHeight();
        if (w < 8 || h < 8) return null;
        // The top-left pixel is taken as the background reference.
        int bg = img.getRGB(0, 0);
        // background-ish = near-transparent, OR within a colour tolerance of the corner colour
        IntPredicate iz = p -> {
            int da = Math.abs((p >>> 24) - (bg >>> 24));
            // Two nearly transparent pixels (alpha under 8) match whatever their colour.
            if ((bg >>> 24) < 8 && (p >>> 24) < 8) return true;
            // Otherwise all four channels must be within the tolerance; tolerance 0 demands an
            // exact match.
            return da <= tolerance
                    && Math.abs(((p >> 16) & 0xff) - ((bg >> 16) & 0xff)) <= tolerance
                    && Math.abs(((p >> 8) & 0xff) - ((bg >> 8) & 0xff)) <= tolerance
                    && Math.abs((p & 0xff) - (bg & 0xff)) <= tolerance;
        };
        // crop the BORDER band by band until the rim has real content
        int[] rowpx = new int[w];
        // rowpx is a single buffer reused for every row read.
        IntPredicate rowEmpty = y -> {
            img.getRGB(0, y, w, 1, rowpx, 0, w);
            for (int x = 0; x < w; x++) if (!iz.test(rowpx[x])) return false;
            return true;
        };
        int t = 0, b = h - 1, l = 0, r = w - 1;
        while (t < h && rowEmpty.test(t)) t++;
        // Every row matched the background, so there is no content.
        if (t >= h) return null;
        while (b > t && rowEmpty.test(b)) b--;
        // Final copies let the lambda capture them; columns are tested only over the rows that
        // were kept.
        final int top = t, bottom = b;
        IntPredicate colEmpty = x -> {
            for (int y = top; y <= bottom; y++) if (!iz.test(img.getRGB(x, y))) return false;
            return true;
        };
        while (l < w && colEmpty.test(l)) l++;
        while (r > l && colEmpty.test(r)) r--;
        // Nothing was removed on any side, so trimming would change nothing.
        if (t == 0 && l == 0 && b == h - 1 && r == w - 1) return null;   // nothing trimmed
        if (r - l < 4 || b - t < 4) return null;
        // Example: a 100 × 80 image whose content spans x 10..89 and y 5..74 yields [10, 5, 80,
        // 70].
        return new int[]{l, t, r - l + 1, b - t + 1};
    }

    // ---------- blur / spotlight (need the live image) ----------

    static void blur(Graphics2D g, BufferedImage canvas, ImageDoc.Item it) {
        // Item bounds are rounded outward to whole pixels and cut to the canvas.
        Rectangle r = new Rectangle((int) Math.floor(it.left()), (int) Math.floor(it.top()),
                (int) Math.ceil(it.w()), (int) Math.ceil(it.h()))
                .intersection(new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight()));
        // Regions under 2 pixels, including ones lying fully off the canvas, are left alone.
        if (r.width < 2 || r.height < 2) return;
        BufferedImage region = canvas.getSubimage(r.x, r.y, r.width, r.height);
        // Downscale (blur) or chunk (pixelate) then scale back up.
        int factor = "blur".equals(it.blurMode)
                ? Math.max(2, Math.min(it.blur, (int) (Math.min(r.width, r.height) / 1.1)))
                : Math.max(2, it.blur);
        // Each side is at least 1 pixel after dividing by the factor.
        BufferedImage small = new BufferedImage(Math.max(1, r.width / factor), Math.max(1, r.height / factor),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = small.createGraphics();
        sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        sg.drawImage(region, 0, 0, small.getWidth(), small.getHeight(), null);
        sg.dispose();
        // Nearest-neighbour keeps hard blocks for pixelate; bicubic spreads them for blur.
        Object mode = "blur".equals(it.blurMode)
                ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        BufferedImage big = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D bg2 = big.createGraphics();
        bg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, mode);
        bg2.drawImage(small, 0, 0, r.width, r.height, null);
        bg2.dispose();
        // Only blur mode gets the extra box smoothing.
        if ("blur".equals(it.blurMode)) big = soften(big);

        Shape old = g.getClip();
        // The clip rounds the corners (arc 8) and confines drawing to the item box; the image goes
        // back at r.x, r.y where it was read.
        g.clip(new RoundRectangle2D.Double(it.left(), it.top(), it.w(), it.h(), 8, 8));
        g.drawImage(big, r.x, r.y, null);
        g.setClip(old);
    }

    /** Two passes of a 5x5 box blur to smooth the blocky upscale. */
    private static BufferedImage soften(BufferedImage src) {
        // A 5 × 5 kernel with every weight 1/25 is applied twice; EDGE_NO_OP leaves a 2-pixel
        // border unfiltered.
        int n = 5;
        float[] k = new float[n * n];
        Arrays.fill(k, 1f / (n * n));
        ConvolveOp op = new ConvolveOp(new Kernel(n, n, k), ConvolveOp.EDGE_NO_OP, null);
        return op.filter(op.filter(src, null), null);
    }

    /** A magnifying lens: the area under the bubble re-rendered bigger, inside a ringed glass circle. */
    static void magnify(Graphics2D g, BufferedImage canvas, ImageDoc.Item it) {
        // Lenses under 8 pixels either way draw nothing.
        double w = it.w(), h = it.h();
        if (w < 8 || h < 8) return;
        // Zoom is bounded to 1.2..5.
        double mag = Math.max(1.2, Math.min(5, it.zoom));
        // The source area under the bubble, sized so the lens shows it at `mag`.
        double cx = it.left() + w / 2, cy = it.top() + h / 2;
        // The captured area is the lens size divided by zoom, centred under the lens: a 200-pixel
        // lens at zoom 2 samples a 100-pixel area.
        double srcW = w / mag, srcH = h / mag;
        Rectangle cap = new Rectangle((int) Math.round(cx - srcW / 2), (int) Math.round(cy - srcH / 2),
                (int) Math.max(1, Math.round(srcW)), (int) Math.max(1, Math.round(srcH)))
                .intersection(new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight()));
        if (cap.width < 1 || cap.height < 1) return;
        // The pixels are copied into a separate image because getSubimage would share the canvas
        // raster that g is about to draw onto.
        BufferedImage region = new BufferedImage(cap.width, cap.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D rg = region.createGraphics();
        rg.drawImage(canvas.getSubimage(cap.x, cap.y, cap.width, cap.height), 0, 0, null);
        rg.dispose();

        Ellipse2D.Double clip = new Ellipse2D.Double(it.left(), it.top(), w, h);
        if (it.shadow) shadow(g, clip, 0, true);
        Shape old = g.getClip();
        g.clip(clip);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) it.opacity));
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // The capture is scaled by mag and centred on the lens centre, then clipped to the circle.
        g.drawImage(region, (int) Math.round(cx - cap.width * mag / 2),
                (int) Math.round(cy - cap.height * mag / 2),
                (int) Math.round(cap.width * mag), (int) Math.round(cap.height * mag), null);
        g.setClip(old);
        // Glass ring + thin inner shade.
        float ring = Math.max(3f, (float) Math.min(w, h) / 40f);
        g.setStroke(new java.awt.BasicStroke(ring));
        g.setColor(color(it.color, it.opacity));
        g.draw(new Ellipse2D.Double(it.left() + ring / 2, it.top() + ring / 2, w - ring, h - ring));
        float inner = Math.max(1f, ring / 4f);
        g.setStroke(new java.awt.BasicStroke(inner));
        // A thin dark edge at alpha 90 × opacity sits just inside the coloured ring.
        g.setColor(new Color(0, 0, 0, (int) Math.round(90 * it.opacity)));
        g.draw(new Ellipse2D.Double(it.left() + inner / 2, it.top() + inner / 2, w - inner, h - inner));
    }

    /**
     * Dims the whole canvas except a rounded window at the item's bounds, with alpha 150 ×
     * opacity.
     */
    static void spotlight(Graphics2D g, BufferedImage canvas, ImageDoc.Item it) {
        Area a = new Area(new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight()));
        a.subtract(new Area(new RoundRectangle2D.Double(it.left(), it.top(), it.w(), it.h(), 2 * it.radius, 2 * it.radius)));
        g.setColor(new Color(0, 0, 0, (int) (150 * it.opacity)));
        g.fill(a);
    }

    // ---------- hit testing & misc ----------

    public static boolean hit(ImageDoc.Item it, double px, double py, double tol) {
        // Lines, arrows and measures test distance to their segment against half the width plus
        // tolerance; measures get 4 extra pixels.
        switch (it.type) {
            case "line":
            case "arrow":
            case "measure":
                return Line2D.ptSegDist(it.x1, it.y1, it.x2, it.y2, px, py)
                        <= it.width / 2.0 + tol + ("measure".equals(it.type) ? 4 : 0);
            case "pen":
                // Pen strokes test each segment between raw points, not the smoothed curve; a
                // single point never hits.
                for (int i = 1; i < it.points.size(); i++) {
                    double[] a = it.points.get(i - 1), b = it.points.get(i);
                    if (Line2D.ptSegDist(a[0], a[1], b[0], b[1], px, py) <= it.width / 2.0 + tol) return true;
                }
                return false;
            case "rect":
            case "ellipse":
                if (!it.filled) {           // hollow shape — just the outline ring
                    // Unfilled rect and ellipse items hit only in a band tol + width wide around
                    // their box edges; the ellipse is tested as its box too.
                    Rectangle2D outer = new Rectangle2D.Double(it.left() - tol - it.width, it.top() - tol - it.width,
                            it.w() + 2 * (tol + it.width), it.h() + 2 * (tol + it.width));
                    Rectangle2D inner = new Rectangle2D.Double(it.left() + tol + it.width, it.top() + tol + it.width,
                            it.w() - 2 * (tol + it.width), it.h() - 2 * (tol + it.width));
                    // If the inner box has collapsed, the whole outer box counts as a hit.
                    return outer.contains(px, py) && (inner.getWidth() <= 0 || inner.getHeight() <= 0 || !inner.contains(px, py));
                }
                // Filled shapes hit anywhere inside their box, with no tolerance.
                return new Rectangle2D.Double(it.left(), it.top(), it.w(), it.h()).contains(px, py);
            default:
                // Every other type hits anywhere in its box grown by tol on each side.
                return new Rectangle2D.Double(it.left() - tol, it.top() - tol, it.w() + 2 * tol, it.h() + 2 * tol).contains(px, py);
        }
    }

    /** Bounding rectangle in display space. */
    public static Rectangle2D bounds(ImageDoc.Item it) {
        // A pen box is the union of its points, grown by half the stroke width; every other item,
        // and an empty pen, uses its corner fields.
        if ("pen".equals(it.type) && !it.points.isEmpty()) {
            Rectangle2D r = null;
            for (double[] p : it.points) {
                Rectangle2D pr = new Rectangle2D.Double(p[0], p[1], 0, 0);
                r = r == null ? pr : r.createUnion(pr);
            }
            double half = it.width / 2.0;
            return new Rectangle2D.Double(r.getX() - half, r.getY() - half, r.getWidth() + 2 * half, r.getHeight() + 2 * half);
        }
        return new Rectangle2D.Double(it.left(), it.top(), it.w(), it.h());
    }

    // ---------- final bake ----------

    /** Apply the display-space crop (in rotated-source coordinates). */
    public static BufferedImage cropped(BufferedImage img, ImageDoc doc) {
        // The crop is [x, y, w, h], rounded and cut to the image; a result under 2 pixels leaves
        // the image uncropped, and getSubimage shares the raster with img.
        if (doc.crop == null) return img;
        Rectangle r = new Rectangle((int) Math.round(doc.crop[0]), (int) Math.round(doc.crop[1]),
                (int) Math.round(doc.crop[2]), (int) Math.round(doc.crop[3]))
                .intersection(new Rectangle(0, 0, img.getWidth(), img.getHeight()));
        if (r.width < 2 || r.height < 2) return img;
        return img.getSubimage(r.x, r.y, r.width, r.height);
    }

    /** Full render: oriented + annotations + crop + beautify + export scale. */
    public static BufferedImage output(BufferedImage source, ImageDoc doc,
                                       Map<String, BufferedImage> images) {
        // Orientation comes first, so annotation and crop coordinates refer to the rotated,
        // flipped image.
        BufferedImage base = oriented(source, doc);
        BufferedImage composed = composite(base, doc, images, null);
        BufferedImage cropped = cropped(composed, doc);
        BufferedImage beauty = beautify(cropped, doc.style);
        // A scale within 0.001 of 1 skips resizing.
        if (Math.abs(doc.scale - 1.0) > 0.001) beauty = scaled(beauty, doc.scale);
        return beauty;
    }

    /** High-quality resize — halves stepwise for big downscales. */
    static BufferedImage scaled(BufferedImage src, double factor) {
        // Target size is rounded, with at least 1 pixel per side.
        int tw = Math.max(1, (int) Math.round(src.getWidth() * factor));
        int th = Math.max(1, (int) Math.round(src.getHeight() * factor));
        BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        hints(g);
        if (factor < 1.0) {
            BufferedImage cur = src;
            // Halves while half the width still reaches the target: 4000 to 900 goes 2000, then
            // 1000, then one final draw down to 900. Height is halved alongside but only width is
            // tested.
            while (cur.getWidth() / 2 >= tw) {
                BufferedImage half = new BufferedImage(cur.getWidth() / 2, cur.getHeight() / 2, BufferedImage.TYPE_INT_ARGB);
                Graphics2D hg = half.createGraphics();
                hints(hg);
                hg.drawImage(cur, 0, 0, half.getWidth(), half.getHeight(), null);
                hg.dispose();
                cur = half;
            }
            g.drawImage(cur, 0, 0, tw, th, null);
        } else {
            // Enlargements and the factor-1 case take a single bicubic draw.
            g.drawImage(src, 0, 0, tw, th, null);
        }
        g.dispose();
        return dst;
    }

    /** Backdrop + padding + rounded corners + shadow + optional mac frame. */
    public static BufferedImage beautify(BufferedImage shot, ImageDoc.Style st) {
        // A plain style returns the very same image.
        if (st.isPlain()) return shot;
        // "none" backdrop = just the rounded/shadow/frame transforms on transparency.
        final int titleH = "none".equals(st.frame) ? 0 : Math.max(26, (int) Math.round(Math.max(shot.getWidth(), 600) * 0.034));
        // The framed height includes the title bar.
        final int sw = shot.getWidth(), sh = shot.getHeight() + titleH;
        boolean backdrop = !"none".equals(st.background);
        // Padding is a fraction of the larger side and applies only with a backdrop: 0.1 on 1920 ×
        // 1145 gives 192.
        final int pad = backdrop ? (int) Math.round(Math.max(sw, sh) * st.padding) : 0;
        int cw = sw + pad * 2, ch = sh + pad * 2;
        // The aspect only widens or heightens the canvas to reach the target ratio, never shrinks
        // it: 2304 × 1529 at 16:9 has ratio 1.51, so the width grows to 2718.
        if (backdrop && !"source".equals(st.aspect)) {
            double target = switch (st.aspect) {
                case "16:9" -> 16.0 / 9.0;
                case "9:16" -> 9.0 / 16.0;
                case "4:5" -> 4.0 / 5.0;
                default -> 1.0;
            };
            if ((double) cw / ch < target) cw = (int) Math.round(ch * target);
            else ch = (int) Math.round(cw / target);
        }

        BufferedImage canvas = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        hints(g);
        if (backdrop) {
            // A "color:" prefix paints one flat colour; anything else names a gradient after its
            // first colon, or the whole string when there is no colon.
            if (st.background.startsWith("color:")) {
                g.setColor(color(st.background.substring(6), 1));
                g.fillRect(0, 0, cw, ch);
            } else {
                String name = st.background.substring(st.background.indexOf(':') + 1);
                Color[] gp = gradient(name);
                // The gradient runs from the top-left corner to the bottom-right.
                g.setPaint(new GradientPaint(0, 0, gp[0], cw, ch, gp[1]));
                g.fillRect(0, 0, cw, ch);
            }
        }
        // The framed shot is centred on the canvas.
        int ox = (cw - sw) / 2, oy = (ch - sh) / 2;
        // Corner radius is a fraction of the shorter side.
        double radius = st.radius * Math.min(sw, sh);
        Shape screen = new RoundRectangle2D.Double(ox, oy, sw, sh, radius * 2, radius * 2);
        if (st.shadow && backdrop) {
            // soft drop shadow, only on a backdrop
            int spread = Math.max(8, Math.min(cw, ch) / 30);
            for (int i = spread; i > 0; i--) {
                float a = 0.26f * (1f - (float) i / (spread + 1)) / spread * 3.2f;
                g.setColor(new Color(0f, 0f, 0f, Math.min(1f, a)));
                g.fill(new RoundRectangle2D.Double(ox - i, oy - i + spread * 0.4, sw + 2 * i, sh + 2 * i,
                        (radius + i) * 2, (radius + i) * 2));
            }
        }
        Shape old = g.getClip();
        // Clipping to the rounded screen rounds both the title bar and the shot's corners.
        g.clip(screen);
        if (titleH > 0) {
            // The bar is dark for the "dark" frame and light for any other non-"none" frame.
            g.setColor("dark".equals(st.frame) ? new Color(0x2B2B30) : new Color(0xEDEDEA));
            g.fillRect(ox, oy, sw, titleH);
            // Three fixed-colour dots of diameter titleH / 2 − 1, at least 10, spaced by half a
            // dot plus 4.
            int dot = Math.max(10, titleH / 2 - 1), gap = dot / 2 + 4;
            Color[] dots = {new Color(0xFF5F57), new Color(0xFEBC2E), new Color(0x28C840)};
            for (int i = 0; i < 3; i++) {
                g.setColor(dots[i]);
                g.fillOval(ox + titleH / 2 + i * (dot + gap) - dot / 2 + 4,
                        oy + (titleH - dot) / 2, dot, dot);
            }
        }
        // The shot sits just below the title bar.
        g.drawImage(shot, ox, oy + titleH, null);
        g.setClip(old);
        g.dispose();
        return canvas;
    }

    /**
     * Looks the name up in EditRender.GRADIENTS rows of {name, start hex, end hex}; an unknown
     * name gets a fixed fallback pair.
     */
    static Color[] gradient(String name) {
        for (String[] gd : EditRender.GRADIENTS)
            if (gd[0].equals(name)) return new Color[]{Color.decode(gd[1]), Color.decode(gd[2])};
        return new Color[]{Color.decode("#6D5BFF"), Color.decode("#00C2FF")};
    }
}

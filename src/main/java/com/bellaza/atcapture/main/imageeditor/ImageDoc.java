package com.bellaza.atcapture.main.imageeditor;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The annotation document the editor works on — a plain data model of positioned items, the image
 * adjustments and the export style. Every coordinate is in image pixels.
 */
public final class ImageDoc {

    /**
     * Used for the JSON round trips. Being static, it is not serialized as a document field.
     */
    private static final Gson GSON = new Gson();

    public static final String[] TYPES = {"arrow", "line", "rect", "ellipse", "highlight", "pen",
            "text", "step", "blur", "spotlight", "image", "magnify", "measure", "stamp"};

    /** One positioned element — only the fields relevant to its type are used. */
    public static final class Item {
        /**
         * Each new item gets a random id. copy() and fromJson keep the stored id, so a copied item
         * matches its original by id.
         */
        public String id = UUID.randomUUID().toString();
        public String type;
        public double x1, y1, x2, y2;                 // bounds, or the two ends of a line
        public List<double[]> points = new ArrayList<>(); // pen strokes
        public String color = "#FF3B30";
        public float width = 5;                       // stroke width
        public boolean filled = false;
        public double opacity = 1.0;
        public boolean shadow = true;
        public double radius = 10;                    // rounded-rect corners
        public String text = "";
        public float fontSize = 30;
        public boolean bold = true;
        public String textBg = "box";
        public int number = 1;
        public String blurMode = "pixelate";
        public int blur = 14;
        public double zoom = 2.0;                     // magnifier magnification
        public String imageId;

        /** Kept for Gson, so items read back get the field defaults above. */
        public Item() {}

        public Item(String type) {
            this.type = type;
        }

        /**
         * x1/x2 and y1/y2 may come in either order, e.g. after a backwards drag or a rotation.
         * These four accessors normalise them.
         */
        public double left() { return Math.min(x1, x2); }

        public double top() { return Math.min(y1, y2); }

        public double w() { return Math.abs(x2 - x1); }

        public double h() { return Math.abs(y2 - y1); }

        public boolean isLine() {
            return "arrow".equals(type) || "line".equals(type) || "measure".equals(type);
        }

        public boolean isBadge() {
            return "step".equals(type) || "stamp".equals(type);
        }

        public String symbol = "check";               // stamp glyph

        /**
         * Shifts both corners and every pen point by the same amount.
         */
        public void move(double dx, double dy) {
            x1 += dx; y1 += dy; x2 += dx; y2 += dy;
            for (double[] point : points) {
                point[0] += dx; point[1] += dy;
            }
        }
    }

    /** The beautify settings. */
    public static final class Style {
        public String background = "none";
        public double padding = 0.08;
        public double radius = 0.02;
        public boolean shadow = true;
        public String aspect = "source";
        public String frame = "none";

        public boolean isPlain() {
            return "none".equals(background) && "none".equals(frame);
        }
    }

    /** Pixel adjustments applied to the photo itself. */
    public static final class Adjust {
        public int brightness = 0;
        public int contrast = 0;
        public int saturation = 0;
        public int warmth = 0;
        public String filter = "none";
        public boolean sharpen = false;
        public int vignette = 0;

        public boolean isPlain() {
            return brightness == 0 && contrast == 0 && saturation == 0 && warmth == 0
                    && "none".equals(filter) && !sharpen && vignette == 0;
        }

        /** All adjustment values joined into one string. */
        public String key() {
            // Equal settings give equal keys. The defaults give "0,0,0,0,none,false,0".
            return brightness + "," + contrast + "," + saturation + "," + warmth + ","
                    + filter + "," + sharpen + "," + vignette;
        }
    }

    public List<Item> items = new ArrayList<>();
    public Adjust adjust = new Adjust();
    public int rot = 0;                 // 90° clockwise steps
    public boolean flipH = false;
    public boolean flipV = false;
    public double[] crop = null;        // {x, y, w, h} in image pixels, or null
    public Style style = new Style();
    public String format = "png";
    public int jpgQuality = 90;
    public double scale = 1.0;          // output size ratio
    public int nextStep = 1;

    /**
     * Deep copy through a JSON round trip, so the copy shares no lists or arrays with this
     * document and keeps every item id.
     */
    public ImageDoc copy() {
        return GSON.fromJson(GSON.toJson(this), ImageDoc.class);
    }

    public String json() {
        return GSON.toJson(this);
    }

    public static ImageDoc fromJson(String json) {
        return GSON.fromJson(json, ImageDoc.class);
    }

    /** The item with this id, or null. */
    public Item find(String id) {
        for (Item item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** Rotates every stored geometry 90° clockwise inside a width x height image. */
    public void rotateRight(int width, int height) {
        for (Item item : items) {
            if (upright(item)) {
                // Upright items only follow their anchor.
                double[] centre = turn((item.x1 + item.x2) / 2, (item.y1 + item.y2) / 2, height);
                recentre(item, centre[0], centre[1]);
                continue;
            }
            double[] a = turn(item.x1, item.y1, height);
            double[] b = turn(item.x2, item.y2, height);
            // The corners are turned separately, so x1 may now exceed x2. left() and w() handle
            // that.
            item.x1 = a[0]; item.y1 = a[1]; item.x2 = b[0]; item.y2 = b[1];
            for (double[] point : item.points) {
                double[] p = turn(point[0], point[1], height);
                point[0] = p[0]; point[1] = p[1];
            }
        }
        if (crop != null) {
            // The crop's top-left becomes (height - y - h, x), and w and h swap. E.g. {10, 5, 30,
            // 20} at height 60 becomes {35, 10, 20, 30}.
            crop = new double[] {height - crop[1] - crop[3], crop[0], crop[3], crop[2]};
        }
        rot = (rot + 1) % 4;
        // After a quarter turn a left-right mirror acts top-bottom and the reverse. When both
        // flags agree, the swap would change nothing.
        if (flipH != flipV) {       // mirrors swap on every transposing rotation
            boolean swap = flipH;
            flipH = flipV;
            flipV = swap;
        }
    }

    /** True for items that hang upright from an anchor point rather than rotating with the image. */
    static boolean upright(Item item) {
        return "text".equals(item.type) || item.isBadge() || "image".equals(item.type);
    }

    /**
     * Keeps the item's size and puts its centre at (cx, cy).
     */
    private static void recentre(Item item, double cx, double cy) {
        double width = item.w(), height = item.h();
        item.x1 = cx - width / 2; item.y1 = cy - height / 2;
        item.x2 = item.x1 + width; item.y2 = item.y1 + height;
    }

    /** A point in a width x height image, 90° clockwise. */
    private static double[] turn(double x, double y, int height) {
        return new double[] {height - y, x};
    }

    /** Mirrors the geometry left-right (or top-bottom) inside a width x height image. */
    public void flip(boolean horizontal, int width, int height) {
        for (Item item : items) {
            if (upright(item)) {
                double cx = (item.x1 + item.x2) / 2, cy = (item.y1 + item.y2) / 2;
                // Upright items move only their centre, so text and badges are never drawn
                // mirrored.
                recentre(item, horizontal ? width - cx : cx, horizontal ? cy : height - cy);
                continue;
            }
            if (horizontal) {
                item.x1 = width - item.x1; item.x2 = width - item.x2;
                for (double[] p : item.points) p[0] = width - p[0];
            } else {
                item.y1 = height - item.y1; item.y2 = height - item.y2;
                for (double[] p : item.points) p[1] = height - p[1];
            }
        }
        if (crop != null) {
            // The crop's far edge becomes its near edge: x' = width - x - w. E.g. width 100, x 10
            // and w 30 give 60.
            if (horizontal) crop[0] = width - crop[0] - crop[2];
            else crop[1] = height - crop[1] - crop[3];
        }
        // The flags toggle, so flipping twice restores both the geometry and the state.
        if (horizontal) flipH = !flipH; else flipV = !flipV;
    }
}

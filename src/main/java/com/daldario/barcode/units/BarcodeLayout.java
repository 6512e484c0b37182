/*
 * Holds every setting of one symbol and turns it into a picture. render() checks the data, asks
 * modules() for a grid of dark modules from the ZXing encoder of the chosen type, and converts
 * sizes to pixels with px(). It then paints each dark module as a black rectangle on white and
 * passes the picture to rotated(). The setters only store values, so they can be called in any
 * order before render(), and render() can run again after changes.
 */
package com.daldario.barcode.units;

import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.PDF417;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

/**
 * One symbol with all its settings, as a barcode's createSymbol() fills it in, and its drawing.
 * Sizes are in unitOfMeasure (pixels, or inch/cm at resolution dpi). The modules are worked out by
 * ZXing and drawn here, moduleWidth by moduleHeight each, inside the margins.
 */
public class BarcodeLayout {

    // 24 Code 128, 101 PDF417, 102 Data Matrix, 103 QR Code
    protected int barcodeType;
    protected String data;
    protected int dataMode;
    protected int ecl;
    protected int version;
    /**
     * A value below 0 leaves the QR mask out of the hints, so the encoder chooses one.
     */
    protected int dataMask = -1;
    protected int rowCount;
    protected int columnCount;
    protected boolean truncated;
    protected int formatMode;
    // Kept with the symbol; ZXing draws no structured-append or macro symbols, so render() doesn't read them.
    protected boolean structuredAppend;
    protected boolean macro;
    protected int symbolCount;
    protected int symbolIndex;
    protected int parity;
    protected int fileId;
    protected int macroSegmentIndex;
    protected int macroSegmentCount;
    protected int macroFileIndex;

    protected float moduleWidth = 1.0F;
    protected float moduleHeight = 1.0F;
    protected float leftMargin;
    protected float rightMargin;
    protected float topMargin;
    protected float bottomMargin;
    protected int unitOfMeasure = Units.UNIT_PIXEL;
    protected int resolution = 72;
    protected int rotate;
    protected float barcodeWidth;
    protected float barcodeHeight;
    protected boolean resizeImage;

    // Data Matrix FORMAT_ sizes: 0 to 23 square, 24 to 29 rectangular as {width, height}
    private static final int[] DM_SQUARE = {10, 12, 14, 16, 18, 20, 22, 24, 26, 32, 36, 40, 44, 48, 52, 64,
            72, 80, 88, 96, 104, 120, 132, 144};
    private static final int[][] DM_RECTANGLE = {{18, 8}, {32, 8}, {26, 12}, {36, 12}, {36, 16}, {48, 16}};

    public void setBarcodeType(int barcodeType) { this.barcodeType = barcodeType; }
    public void setData(String data) { this.data = data; }
    public void setDataMode(int dataMode) { this.dataMode = dataMode; }
    public void setEcl(int ecl) { this.ecl = ecl; }
    public void setVersion(int version) { this.version = version; }
    public void setDataMask(int dataMask) { this.dataMask = dataMask; }
    public void setStructuredAppend(boolean structuredAppend) { this.structuredAppend = structuredAppend; }
    public void setSymbolCount(int symbolCount) { this.symbolCount = symbolCount; }
    public void setSymbolIndex(int symbolIndex) { this.symbolIndex = symbolIndex; }
    public void setRowCount(int rowCount) { this.rowCount = rowCount; }
    public void setColumnCount(int columnCount) { this.columnCount = columnCount; }
    public void setMacroSegmentIndex(int macroSegmentIndex) { this.macroSegmentIndex = macroSegmentIndex; }
    public void setMacroSegmentCount(int macroSegmentCount) { this.macroSegmentCount = macroSegmentCount; }
    public void setMacroFileIndex(int macroFileIndex) { this.macroFileIndex = macroFileIndex; }
    public void setFormatMode(int formatMode) { this.formatMode = formatMode; }
    public void setFileId(int fileId) { this.fileId = fileId; }
    public void setTruncated(boolean truncated) { this.truncated = truncated; }
    public void setMacro(boolean macro) { this.macro = macro; }
    public void setParity(int parity) { this.parity = parity; }
    public void setModuleWidth(float moduleWidth) { this.moduleWidth = moduleWidth; }
    public void setModuleHeight(float moduleHeight) { this.moduleHeight = moduleHeight; }
    public void setLeftMargin(float leftMargin) { this.leftMargin = leftMargin; }
    public void setRightMargin(float rightMargin) { this.rightMargin = rightMargin; }
    public void setTopMargin(float topMargin) { this.topMargin = topMargin; }
    public void setBottomMargin(float bottomMargin) { this.bottomMargin = bottomMargin; }
    public void setUnitOfMeasure(int unitOfMeasure) { this.unitOfMeasure = unitOfMeasure; }
    public void setResolution(int resolution) { this.resolution = resolution; }
    public void setRotate(int rotate) { this.rotate = rotate; }
    public void setBarcodeWidth(float barcodeWidth) { this.barcodeWidth = barcodeWidth; }
    public void setBarcodeHeight(float barcodeHeight) { this.barcodeHeight = barcodeHeight; }
    public void setResizeImage(boolean resizeImage) { this.resizeImage = resizeImage; }

    /**
     * Draws the symbol black on white. BarcodeWidth and BarcodeHeight, when above 0, give the
     * picture's size with margins: the symbol is stretched to fill it with ResizeImage, otherwise
     * centred at its own size (the picture grows if it is smaller). Linear bars always take the
     * full height. Rotate turns the picture by a multiple of 90 degrees, clockwise.
     */
    public BufferedImage render() throws BarcodeException {
        // Missing or empty data fails before any encoding, with no message.
        if (data == null || data.isEmpty())
            throw new BarcodeException();
        boolean[][] modules;
        try {
            modules = modules();
        } catch (WriterException | RuntimeException e) {
            throw new BarcodeException(e.getMessage());
        }
        boolean linear = barcodeType == 24;
        int rows = modules.length, cols = modules[0].length;
        // Modules are at least one pixel each way; e.g. 0.005 inch at 72 dpi rounds to 0 and is
        // raised to 1.
        int mw = Math.max(1, px(moduleWidth)), mh = Math.max(1, px(moduleHeight));
        int left = px(leftMargin), right = px(rightMargin), top = px(topMargin), bottom = px(bottomMargin);
        int sw = cols * mw, sh = rows * mh;
        // The box is the space inside the margins; e.g. BarcodeWidth 300 with 10-pixel margins on
        // both sides leaves 280.
        int boxW = barcodeWidth > 0 ? px(barcodeWidth) - left - right : sw;
        int boxH = barcodeHeight > 0 ? px(barcodeHeight) - top - bottom : sh;
        // Without ResizeImage the box never gets smaller than the symbol, so the picture grows
        // instead; linear bars are left out of the height check because they stretch to the box.
        if (!resizeImage) {
            boxW = Math.max(boxW, sw);
            if (!linear) boxH = Math.max(boxH, sh);
        }
        // Keeps the box at least 1×1 when the margins take up more than BarcodeWidth or
        // BarcodeHeight.
        boxW = Math.max(1, boxW);
        boxH = Math.max(1, boxH);
        // The drawn size is the whole box when stretching; otherwise it is the symbol's own size,
        // except that linear bars always fill the box height.
        int dw = resizeImage ? boxW : sw, dh = resizeImage || linear ? boxH : sh;
        // Centres the drawn symbol in the box; e.g. a box of 280 and a symbol of 200 put x0 at
        // left + 40.
        int x0 = left + (boxW - dw) / 2, y0 = top + (boxH - dh) / 2;

        BufferedImage image = new BufferedImage(left + boxW + right, top + boxH + bottom, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int r = 0; r < rows; r++) {
            // Edges come from integer division of the drawn size, so leftover pixels are spread
            // over the modules without gaps; e.g. dw 100 over 3 columns gives edges 0, 33, 66 and
            // 100.
            int y = y0 + r * dh / rows, ye = y0 + (r + 1) * dh / rows;
            for (int c = 0; c < cols; c++) {
                if (!modules[r][c]) continue;
                int x = x0 + c * dw / cols, xe = x0 + (c + 1) * dw / cols;
                g.fillRect(x, y, xe - x, ye - y);
            }
        }
        g.dispose();
        return rotated(image);
    }

    /** The symbol's dark modules, row by row. */
    private boolean[][] modules() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        switch (barcodeType) {
            case 24:
                // Code 128 encodes to a single row of bars; their height comes from the module
                // height or the box.
                return new boolean[][]{new Code128Writer().encode(data)};
            case 101: {
                PDF417 pdf = new PDF417(truncated);
                // DataMode 1, 2 and 3 choose text, byte and numeric compaction; any other value
                // lets the encoder choose.
                pdf.setCompaction(dataMode == 1 ? Compaction.TEXT : dataMode == 2 ? Compaction.BYTE
                        : dataMode == 3 ? Compaction.NUMERIC : Compaction.AUTO);
                // ColumnCount is kept as given; RowCount is the fewest rows, more are added to fit.
                pdf.setDimensions(columnCount, columnCount, 90, Math.max(3, rowCount));
                pdf.generateBarcodeLogic(data, ecl);
                // ZXing keeps the rows bottom row first.
                byte[][] m = pdf.getBarcodeMatrix().getMatrix();
                boolean[][] out = new boolean[m.length][m[0].length];
                for (int r = 0; r < m.length; r++)
                    for (int c = 0; c < m[r].length; c++) out[m.length - 1 - r][c] = m[r][c] == 1;
                return out;
            }
            case 102: {
                // FormatMode is the smallest size used; a larger one of the same shape is taken when needed.
                boolean square = formatMode < DM_SQUARE.length;
                hints.put(EncodeHintType.DATA_MATRIX_SHAPE, square ? SymbolShapeHint.FORCE_SQUARE : SymbolShapeHint.FORCE_RECTANGLE);
                int[] size = square ? new int[]{DM_SQUARE[formatMode], DM_SQUARE[formatMode]} : DM_RECTANGLE[formatMode - DM_SQUARE.length];
                hints.put(EncodeHintType.MIN_SIZE, new Dimension(size[0], size[1]));
                // Width and height of 0 keep the matrix at one bit per module, with no scaling.
                BitMatrix m = new DataMatrixWriter().encode(data, com.google.zxing.BarcodeFormat.DATA_MATRIX, 0, 0, hints);
                boolean[][] out = new boolean[m.getHeight()][m.getWidth()];
                for (int r = 0; r < out.length; r++)
                    for (int c = 0; c < out[r].length; c++) out[r][c] = m.get(c, r);
                return out;
            }
            case 103: {
                // Text is encoded as UTF-8 bytes, so characters outside ASCII keep their meaning.
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                if (dataMask >= 0) hints.put(EncodeHintType.QR_MASK_PATTERN, dataMask);
                // ecl indexes ZXing's ErrorCorrectionLevel in its declared order L, M, Q, H, so 1
                // is M, which matches DEFAULT_ECL.
                ErrorCorrectionLevel level = ErrorCorrectionLevel.values()[ecl];
                QRCode qr = Encoder.encode(data, level, hints);
                // Version is the smallest used; longer data takes a larger one.
                if (qr.getVersion().getVersionNumber() < version) {
                    // The version is forced only when the automatic choice came out smaller, so a
                    // Version of 0 or below never forces one.
                    hints.put(EncodeHintType.QR_VERSION, version);
                    qr = Encoder.encode(data, level, hints);
                }
                ByteMatrix m = qr.getMatrix();
                boolean[][] out = new boolean[m.getHeight()][m.getWidth()];
                for (int r = 0; r < out.length; r++)
                    for (int c = 0; c < out[r].length; c++) out[r][c] = m.get(c, r) == 1;
                return out;
            }
            default:
                // render() catches this and rethrows it as BarcodeException.
                throw new WriterException("Unknown barcode type " + barcodeType);
        }
    }

    /** A size in unitOfMeasure as whole pixels. */
    private int px(float value) {
        // E.g. 0.5 inch at 300 dpi is 150 pixels.
        if (unitOfMeasure == Units.UNIT_INCH) return Math.round(value * resolution);
        // cmToInch of a resolution gives dots per centimetre
        if (unitOfMeasure == Units.UNIT_CM) return Math.round(value * Units.cmToInch((float) resolution));
        return Math.round(value);
    }

    private BufferedImage rotated(BufferedImage image) {
        // floorMod turns negative angles into their clockwise equivalents, and angles between
        // quarter turns are rounded down; e.g. -90 gives 3 turns and 45 gives none.
        int turns = Math.floorMod(rotate, 360) / 90;
        if (turns == 0) return image;
        int w = image.getWidth(), h = image.getHeight();
        // A quarter or three-quarter turn swaps the width and height.
        BufferedImage out = new BufferedImage(turns == 2 ? w : h, turns == 2 ? h : w, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                // Pixel (x, y) goes to (h - 1 - y, x), so the top-left corner ends up at the top
                // right after a clockwise quarter turn.
                if (turns == 1) out.setRGB(h - 1 - y, x, rgb);
                else if (turns == 2) out.setRGB(w - 1 - x, h - 1 - y, rgb);
                else out.setRGB(y, w - 1 - x, rgb);
            }
        }
        return out;
    }
}

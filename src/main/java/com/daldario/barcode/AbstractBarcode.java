/*
 * Base of the symbology classes. A subclass reads its settings from a map of strings in
 * constructBarcode and builds a BarcodeLayout in createSymbol, and renderBarcode draws whatever
 * createSymbol returns. copySettingsTo passes the shared data, unit, margins, resolution, rotation
 * and size settings onto a layout, for a subclass to call while building it. toBoolean is the
 * helper for the map's string flags.
 */
package com.daldario.barcode;

import com.daldario.barcode.units.BarcodeException;
import com.daldario.barcode.units.BarcodeLayout;
import com.daldario.barcode.units.Units;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Settings every symbology shares, and the drawing of a symbol; each symbology builds its symbol
 * in createSymbol(). ProcessTilde, ECI, FNC1 mode and the alignments are kept as read; the data is
 * encoded as it is.
 */
public abstract class AbstractBarcode {

    protected String data;
    protected boolean processTilde = true;
    protected int unitOfMeasure = Units.UNIT_PIXEL;
    protected int barAlignment;
    protected int textAlignment;
    protected float leftMargin;
    protected float rightMargin;
    protected float topMargin;
    protected float bottomMargin;
    /**
     * Dots per inch, used only when sizes are in inches or centimetres.
     */
    protected int resolution = 72;
    protected int rotate;
    protected float barcodeWidth;
    protected float barcodeHeight;
    protected boolean resizeImage;

    protected int eci;
    protected int fnc1Mode;

    /** Reads the settings from string values under their names ("Data", "LeftMargin", ...). */
    @SuppressWarnings("rawtypes")
    public abstract void constructBarcode(Map map);

    protected abstract BarcodeLayout createSymbol();

    /** The symbol drawn with the current settings. */
    public BufferedImage renderBarcode() throws BarcodeException {
        // Any failure while drawing, such as empty data or data the encoder refuses, reaches the
        // caller as BarcodeException.
        return createSymbol().render();
    }

    protected void copySettingsTo(BarcodeLayout symbol) {
        symbol.setData(data);
        symbol.setUnitOfMeasure(unitOfMeasure);
        symbol.setLeftMargin(leftMargin);
        symbol.setRightMargin(rightMargin);
        symbol.setTopMargin(topMargin);
        symbol.setBottomMargin(bottomMargin);
        symbol.setResolution(resolution);
        symbol.setRotate(rotate);
        symbol.setBarcodeWidth(barcodeWidth);
        symbol.setBarcodeHeight(barcodeHeight);
        symbol.setResizeImage(resizeImage);
    }

    /** "true"/"false" in any case; anything else gives the default. */
    protected boolean toBoolean(String value, boolean defaultValue) {
        // equalsIgnoreCase is false for null, so e.g. "TRUE" gives true, while "yes" or null gives
        // the default.
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return defaultValue;
    }
}

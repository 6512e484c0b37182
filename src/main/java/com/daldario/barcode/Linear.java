/*
 * Draws a one-dimensional barcode directly through BarcodeLayout. The setters only store the type,
 * data and height. renderBarcode builds a new layout on each call with one-pixel modules, a
 * 50-pixel default bar height and 10-pixel side margins; every other setting stays at the layout's
 * default, such as pixel units and no rotation.
 */
package com.daldario.barcode;

import com.daldario.barcode.units.BarcodeException;
import com.daldario.barcode.units.BarcodeLayout;

import java.awt.image.BufferedImage;

/**
 * A one-dimensional barcode. Type 24 is Code 128, drawn one pixel a module with ten modules of
 * quiet zone at each side; BarcodeHeight, when set, is the height of the bars in pixels.
 */
public class Linear {

    private int type;
    private String data;
    /**
     * Gap between characters, in modules, for symbologies whose characters stand apart. Code 128
     * characters run on without one, so it doesn't change a type 24 symbol.
     */
    private float characterGap = 1.0F;
    private float barcodeHeight;

    public BufferedImage renderBarcode() throws BarcodeException {
        BarcodeLayout symbol = new BarcodeLayout();
        symbol.setBarcodeType(type);
        symbol.setData(data);
        symbol.setModuleWidth(1.0F);
        // Bar height when no BarcodeHeight is given.
        symbol.setModuleHeight(50.0F);
        // With a height above 0, the layout stretches the bars to that height, since top and
        // bottom margins are 0; at 0 the bars take the 50 from the module height.
        symbol.setBarcodeHeight(barcodeHeight);
        symbol.setLeftMargin(10.0F);
        symbol.setRightMargin(10.0F);
        return symbol.render();
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setCharacterGap(float characterGap) {
        this.characterGap = characterGap;
    }

    public void setBarcodeHeight(float barcodeHeight) {
        this.barcodeHeight = barcodeHeight;
    }
}

/*
 * Round-trips data through QRUtil: a bar code must read back its text and be 15 pixels high, and a
 * QR code must keep non-Latin characters intact.
 */
package com.bellaza.atcapture.utilities;

import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

class QRUtilBarCodeTest {

    @Test
    void barCodeReadsBackToItsData() throws Exception {
        BufferedImage code = QRUtil.generateBarCode("ATC-2291 x");
        // BarcodeHeight 15 is the height of the bars.
        assertEquals(15, code.getHeight());
        assertEquals("ATC-2291 x", QRUtil.readBarCode(code));
    }

    @Test
    void qrCodeOfNonLatinTextReadsBackTheSame() throws Exception {
        // Cyrillic, a check mark and accented letters must survive encoding and decoding
        // unchanged.
        assertEquals("Привет ✓ try3 éü", QRUtil.readQRcode(QRUtil.generateQRcode("Привет ✓ try3 éü")));
    }
}

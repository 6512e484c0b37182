/*
 * Shared constant for QR code settings.
 */
package com.daldario.barcode.units.encoder.qrcode;

public class QRCodeConstants {

    /**
     * Error correction level a new QRCode starts with: QRCode.ECL_M.
     */
    public static final int DEFAULT_ECL = 1;
}

package com.daldario.barcode.a;

import com.daldario.barcode.units.BarcodeLayout;

/**
 * The symbol settings under the short names PDF417 and DataMatrix use. Each name is overloaded by
 * argument type, as the comments there explain.
 */
public class i extends BarcodeLayout {

    public void a(int barcodeType) { this.barcodeType = barcodeType; }
    public void b(int dataMode) { this.dataMode = dataMode; }
    public void c(int ecl) { this.ecl = ecl; }
    public void d(int rowCount) { this.rowCount = rowCount; }
    public void e(int columnCount) { this.columnCount = columnCount; }
    public void f(int macroSegmentIndex) { this.macroSegmentIndex = macroSegmentIndex; }
    public void g(int macroSegmentCount) { this.macroSegmentCount = macroSegmentCount; }
    public void h(int macroFileIndex) { this.macroFileIndex = macroFileIndex; }
    public void i(int formatMode) { this.formatMode = formatMode; }
    public void j(int symbolCount) { this.symbolCount = symbolCount; }
    public void k(int symbolIndex) { this.symbolIndex = symbolIndex; }
    public void l(int fileId) { this.fileId = fileId; }

    public void c(boolean truncated) { this.truncated = truncated; }
    public void d(boolean macro) { this.macro = macro; }
    public void e(boolean structuredAppend) { this.structuredAppend = structuredAppend; }

    public void c(float moduleWidth) { this.moduleWidth = moduleWidth; }
    public void d(float moduleHeight) { this.moduleHeight = moduleHeight; }
    public void f(float leftMargin) { this.leftMargin = leftMargin; }
    public void g(float rightMargin) { this.rightMargin = rightMargin; }
    public void h(float topMargin) { this.topMargin = topMargin; }
    public void i(float bottomMargin) { this.bottomMargin = bottomMargin; }
}

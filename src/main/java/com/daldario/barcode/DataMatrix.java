package com.daldario.barcode;

import com.daldario.barcode.units.BarcodeLayout;

import java.util.Map;

/**
 * MODE_ values go to dataMode and FORMAT_ values to formatMode. FORMAT_ 0 to 23 are square sizes,
 * 24 to 29 rectangular.
 */
public class DataMatrix extends AbstractBarcode
{
	/**
	 * Auto.
	 */
	public static final int MODE_AUTO = 0;
	
	/**
	 * ASCII.
	 */
	public static final int MODE_ASCII = 1;
	
	/**
	 * C40.
	 */
	public static final int MODE_C40 = 2;
	
	/**
	 * Text.
	 */
	public static final int MODE_TEXT = 3;
	
	/**
	 * X.12.
	 */
	public static final int MODE_X12 = 4;
	
	/**
	 * EDIFACT.
	 */
	public static final int MODE_EDIFACT = 5;
	
	/**
	 * Base 256.
	 */
	public static final int MODE_BASE256 = 6;
	
	/**
	 * Customer.
	 */
	public static final int MODE_CUSTOMER = 7;

	/**
	 * 10x10.
	 */
	public static final int FORMAT_10X10 = 0;
	
	/**
	 * 12x12.
	 */
	public static final int FORMAT_12X12 = 1;
	
	/**
	 * 14x14.
	 */
	public static final int FORMAT_14X14 = 2;
	
	/**
	 * 16x16.
	 */
	public static final int FORMAT_16X16 = 3;
	
	/**
	 * 18x18.
	 */
	public static final int FORMAT_18X18 = 4;
	
	/**
	 * 20x20.
	 */
	public static final int FORMAT_20X20 = 5;
	
	/**
	 * 22x22.
	 */
	public static final int FORMAT_22X22 = 6;

	/**
	 * 24x24.
	 */
	public static final int FORMAT_24X24 = 7;
	
	/**
	 * 26x26.
	 */
	public static final int FORMAT_26X26 = 8;
	
	/**
	 * 32x32.
	 */
	public static final int FORMAT_32X32 = 9;
	
	/**
	 * 36x36.
	 */
	public static final int FORMAT_36X36 = 10;
	
	/**
	 * 40x40.
	 */
	public static final int FORMAT_40X40 = 11;
	
	/**
	 * 44x44.
	 */
	public static final int FORMAT_44X44 = 12;

	/**
	 * 48x48.
	 */
	public static final int FORMAT_48X48 = 13;
	
	/**
	 * 52x52.
	 */
	public static final int FORMAT_52X52 = 14;
	
	/**
	 * 64x64.
	 */
	public static final int FORMAT_64X64 = 15;
	
	/**
	 * 72x72.
	 */
	public static final int FORMAT_72X72 = 16;
	
	/**
	 * 80x80.
	 */
	public static final int FORMAT_80X80 = 17;
	
	/**
	 * 88x88.
	 */
	public static final int FORMAT_88X88 = 18;
	
	/**
	 * 96x96.
	 */
	public static final int FORMAT_96X96 = 19;

	/**
	 * 104x104.
	 */
	public static final int FORMAT_104X104 = 20;
	
	/**
	 * 120x120.
	 */
	public static final int FORMAT_120X120 = 21;
	
	/**
	 * 132x132.
	 */
	public static final int FORMAT_132X132 = 22;
	
	/**
	 * 144x144.
	 */
	public static final int FORMAT_144X144 = 23;
	
	/**
	 * 8x18.
	 */
	public static final int FORMAT_8X18 = 24;
	
	/**
	 * 8x32.
	 */
	public static final int FORMAT_8X32 = 25;
	
	/**
	 * 12x26.
	 */
	public static final int FORMAT_12X26 = 26;

	/**
	 * 12x36.
	 */
	public static final int FORMAT_12X36 = 27;
	
	/**
	 * 16x36.
	 */
	public static final int FORMAT_16X36 = 28;
	
	/**
	 * 16x48.
	 */
	public static final int FORMAT_16X48 = 29;
	
	/**
	 * FNC1 First position.
	 */
	public static final int FNC1_ENABLE = 1;

	private int dataMode = MODE_AUTO;
	/**
	 * Setters and constructBarcode store any int here; nothing in this class checks it against the
	 * FORMAT_ range.
	 */
	private int formatMode = FORMAT_10X10;
	private boolean structuredAppend = false;
	/**
	 * The defaults 1, 1 and 0 are passed on even when structuredAppend is false.
	 */
	private int symbolCount = 1;
	private int symbolIndex = 1;
	private int fileId = 0;
	/**
	 * Also sets the default margins, five modules each: 5.0f gives 25.0f per side.
	 */
	private float moduleSize = 5.0f;

	public DataMatrix()
	{
		// The four margin fields start at -1.0f, the value createSymbol() reads as unset.
		leftMargin = -1.0f;
		rightMargin = -1.0f;
		topMargin = -1.0f;
		bottomMargin = -1.0f;
	}

	@Override
	protected BarcodeLayout createSymbol()
	{
		BarcodeLayout obj = new BarcodeLayout();
		
		obj.setBarcodeType(102); // symbology id for Data Matrix
		obj.setDataMode(dataMode);
		obj.setFormatMode(formatMode);
		obj.setStructuredAppend(structuredAppend);
		obj.setSymbolCount(symbolCount);
		obj.setSymbolIndex(symbolIndex);
		obj.setFileId(fileId);

		obj.setModuleWidth(moduleSize);
		obj.setModuleHeight(moduleSize);
		
		// Margin defaults come after copySettingsTo(obj) and apply only where the field is exactly
		// -1.0f. They use moduleSize as it is when createSymbol() runs.
		copySettingsTo(obj);
	
		// An explicit LeftMargin of "-1" in the map also counts as unset.
		if (leftMargin == -1.0f) //default for Left Margin.
			obj.setLeftMargin(moduleSize * 5);
		
		if (rightMargin == -1.0f) //default for Right Margin.
			obj.setRightMargin(moduleSize * 5);
		
		if (topMargin == -1.0f) //default for Top Margin.
			obj.setTopMargin(moduleSize * 5);
		
		if (bottomMargin == -1.0f) //default for Bottom Margin.
			obj.setBottomMargin(moduleSize * 5);
		
		return obj;
	}

	/**
	 * A key is read only when present and non-null; other fields keep their values. Values must be
	 * Strings or ClassCastException is thrown. An unparsable number throws NumberFormatException
	 * after earlier keys have already been applied.
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public void constructBarcode(Map map) 
	{
		if (map.get("Data") != null)
			data = (String)map.get("Data");
		if (map.get("DataMode") != null)
			dataMode = Integer.parseInt((String)map.get("DataMode"));
		if (map.get("FormatMode") != null)
			formatMode = Integer.parseInt((String)map.get("FormatMode"));
		if (map.get("StructuredAppend") != null)
			structuredAppend = toBoolean((String)map.get("StructuredAppend"), false);
		if (map.get("SymbolCount") != null)
			symbolCount = Integer.parseInt((String)map.get("SymbolCount"));
		if (map.get("SymbolIndex") != null)
			symbolIndex = Integer.parseInt((String)map.get("SymbolIndex"));
		if (map.get("FileId") != null)
			fileId = Integer.parseInt((String)map.get("FileId"));
		// Changing ModuleSize here also changes the default margins computed later in
		// createSymbol().
		if (map.get("ModuleSize") != null)
			moduleSize = Float.parseFloat((String)map.get("ModuleSize"));
		if (map.get("ProcessTilde") != null)
			processTilde = toBoolean((String)map.get("ProcessTilde"), true);
		if (map.get("ECI") != null)
			eci = Integer.parseInt((String)map.get("ECI"));
		if (map.get("FNC1Mode") != null)
			fnc1Mode = Integer.parseInt((String)map.get("FNC1Mode"));
		if (map.get("UOM") != null)
			unitOfMeasure = Integer.parseInt((String)map.get("UOM"));
		if (map.get("LeftMargin") != null)
			leftMargin = Float.parseFloat((String)map.get("LeftMargin"));
		if (map.get("RightMargin") != null)
			rightMargin = Float.parseFloat((String)map.get("RightMargin"));
		if (map.get("TopMargin") != null)
			topMargin = Float.parseFloat((String)map.get("TopMargin"));
		if (map.get("BottomMargin") != null)
			bottomMargin = Float.parseFloat((String)map.get("BottomMargin"));
		if (map.get("Resolution") != null)
			resolution = Integer.parseInt((String)map.get("Resolution"));
		if (map.get("Rotate") != null)
			rotate = Integer.parseInt((String)map.get("Rotate"));
		if (map.get("BarcodeWidth") != null)
			barcodeWidth = Float.parseFloat((String)map.get("BarcodeWidth"));
		if (map.get("BarcodeHeight") != null)
			barcodeHeight = Float.parseFloat((String)map.get("BarcodeHeight"));
		if (map.get("ResizeImage") != null)
			resizeImage = toBoolean((String) map.get("ResizeImage"), false);
	}

	/**
	 * Get data encodation mode.
	 * 
	 * @return Data encodation mode.
	 */
	public int getDataMode() {
		return dataMode;
	}

	/**
	 * Set data encodation mode.
	 * 
	 * @param Data encodation mode.
	 */
	public void setDataMode(int dataMode) {
		// No range check; values outside 0 to 7 are stored as given.
		this.dataMode = dataMode;
	}

	/**
	 * Get format mode.
	 * 
	 * @return Format mode.
	 */
	public int getFormatMode() {
		return formatMode;
	}

	/** 
	 * Set format mode.
	 * 
	 * @param Format mode.
	 */
	public void setFormatMode(int formatMode) {
		// No range check; FORMAT_ values run from 0 to 29.
		this.formatMode = formatMode;
	}

	/**
	 *	Is structured append?
	 * 
	 * @return True if structured append.
	 */
	public boolean isStructuredAppend() {
		return structuredAppend;
	}

	/**
	 * Set symbol to be structured append, set to false by default
	 * 
	 * @param True for structured append.
	 */
	public void setStructuredAppend(boolean structuredAppend) {
		this.structuredAppend = structuredAppend;
	}

	/**
	 * Get number of symbols to be appended.
	 * 
	 * @return Number of symbols to be appended.
	 */
	public int getSymbolCount() {
		return symbolCount;
	}

	/**
	 * Set number of symbols to be appended.
	 * 
	 * @param Number of symbols to be appended.
	 */
	public void setSymbolCount(int symbolCount) {
		this.symbolCount = symbolCount;
	}

	/**
	 * Get symbol index.
	 * 
	 * @return Symbol index.
	 */
	public int getSymbolIndex() {
		return symbolIndex;
	}

	/** 
	 * Set symbol index.
	 * 
	 * @param Symbol index.
	 */
	public void setSymbolIndex(int symbolIndex) {
		this.symbolIndex = symbolIndex;
	}

	/**
	 * Get file id.
	 * 
	 * @return File id.
	 */
	public int getFileID() {
		return fileId;
	}

	/**
	 * Set file id.
	 * 
	 * @param File id.
	 */
	public void setFileID(int fileId) {
		this.fileId = fileId;
	}

	/**
	 * Get module size.
	 * 
	 * @return Module size.
	 */
	public float getModuleSize() {
		return moduleSize;
	}

	/**
	 * Set module size.
	 * 
	 * @param Module size.
	 */
	public void setModuleSize(float moduleSize) {
		// Also changes the default margins, which are five times this value.
		this.moduleSize = moduleSize;
	}
}

package com.daldario.barcode;

import com.daldario.barcode.units.BarcodeLayout;

import java.util.Map;

/**
 * MODE_ values go to dataMode, and ECL_0 to ECL_8 go to ecl.
 */
public class PDF417 extends AbstractBarcode
{
	/**
	 * Auto.
	 */
	public static final int MODE_AUTO = 0;

	/**
	 * Text.
	 */
	public static final int MODE_TEXT = 1;

	/**
	 * Byte.
	 */
	public static final int MODE_BYTE = 2;

	/**
	 * Numeric.
	 */
	public static final int MODE_NUMERIC = 3;

	/**
	 * Customer.
	 */
	public static final int MODE_CUSTOMER = 4;

	/**
	 * ECL 0.
	 */
	public static final int ECL_0 = 0;

	/**
	 * ECL 1.
	 */
	public static final int ECL_1 = 1;
	
	/**
	 * ECL 2.
	 */
	public static final int ECL_2 = 2;
	
	/**
	 * ECL 3.
	 */
	public static final int ECL_3 = 3;
	
	/**
	 * ECL 4.
	 */
	public static final int ECL_4 = 4;
	
	/**
	 * ECL 5.
	 */
	public static final int ECL_5 = 5;

	/**
	 * ECL 6.
	 */
	public static final int ECL_6 = 6;
	
	/**
	 * ECL 7.
	 */
	public static final int ECL_7 = 7;
	
	/**
	 * ECL 8.
	 */
	public static final int ECL_8 = 8;
	
	/**
	 * The default is MODE_TEXT, not MODE_AUTO as in DataMatrix.
	 */
	private int dataMode = MODE_TEXT;
	private int ecl = ECL_2;
	/**
	 * The default grid of 3 rows by 5 columns is passed on as is.
	 */
	private int rowCount = 3;
	private int columnCount = 5;
	private boolean truncated = false;
	private boolean macro = false;
	private int macroSegmentIndex = 0;
	private int macroSegmentCount = 0;
	private int macroFileIndex = 0;
	
	/**
	 * getX and setX read and write this field. Default margins are five times it, 5.0f here.
	 */
	private float xDimension = 1.0f;
	private int barRatio = 5;

	public PDF417()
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
		
		obj.setBarcodeType(101); // symbology id for PDF417
		obj.setDataMode(dataMode);
		
		obj.setEcl(ecl);
		obj.setRowCount(rowCount);
		obj.setColumnCount(columnCount);
		
		obj.setTruncated(truncated);
		obj.setMacro(macro);
		
		obj.setMacroSegmentIndex(macroSegmentIndex);
		obj.setMacroSegmentCount(macroSegmentCount);
		obj.setMacroFileIndex(macroFileIndex);
		
		obj.setModuleWidth(xDimension);
		// Float times int: xDimension 1.5f with barRatio 3 gives 4.5f.
		obj.setModuleHeight(xDimension * barRatio);

		// Margin defaults come after copySettingsTo(obj) and apply only where the field is exactly
		// -1.0f, using xDimension as it is now.
		copySettingsTo(obj);

		if (leftMargin == -1.0f) //default for Left Margin.
			obj.setLeftMargin(xDimension * 5);
		
		if (rightMargin == -1.0f) //default for Right Margin.
			obj.setRightMargin(xDimension * 5);
		
		if (topMargin == -1.0f) //default for Top Margin.
			obj.setTopMargin(xDimension * 5);
		
		if (bottomMargin == -1.0f) //default for Bottom Margin.
			obj.setBottomMargin(xDimension * 5);
		
		return obj;
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public void constructBarcode(Map map) 
	{
		if (map.get("Data") != null)
			data = (String)map.get("Data");
		if (map.get("DataMode") != null)
			dataMode = Integer.parseInt((String)map.get("DataMode"));
		if (map.get("ECL") != null)
			ecl = Integer.parseInt((String)map.get("ECL"));
		if (map.get("RowCount") != null)
			rowCount = Integer.parseInt((String)map.get("RowCount"));
		if (map.get("ColumnCount") != null)
			columnCount = Integer.parseInt((String)map.get("ColumnCount"));
		if (map.get("Truncated") != null)
			truncated = toBoolean((String)map.get("Truncated"), false);
		if (map.get("Macro") != null)
			macro = toBoolean((String)map.get("Macro"), false);
		if (map.get("MacroSegmentIndex") != null)
			macroSegmentIndex = Integer.parseInt((String)map.get("MacroSegmentIndex"));
		if (map.get("MacroSegmentCount") != null)
			macroSegmentCount = Integer.parseInt((String)map.get("MacroSegmentCount"));
		if (map.get("MacroFileIndex") != null)
			macroFileIndex = Integer.parseInt((String)map.get("MacroFileIndex"));
		// Key "X" sets xDimension, which also scales the module height and the default
		// margins.
		if (map.get("X") != null)
			xDimension = Float.parseFloat((String)map.get("X"));
		// Parsed as an int, so "2.5" throws NumberFormatException.
		if (map.get("BarRatio") != null)
			barRatio = Integer.parseInt((String)map.get("BarRatio"));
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
		this.dataMode = dataMode;
	}

	/**
	 * Get error correction level.
	 * 
	 * @return Error correction level.
	 */
	public int getEcl() {
		return ecl;
	}

	/** 
	 * Set error correction level.
	 * 
	 * @param Error correction level.
	 */
	public void setEcl(int ecl) {
		// No range check; values outside ECL_0 to ECL_8 are stored as given.
		this.ecl = ecl;
	}

	/**
	 * Get row count.
	 * 
	 * @return Row count.
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Set row count.
	 * 
	 * @param Row count.
	 */
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * Get column count.
	 * 
	 * @return Column count.
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/** 
	 * Set column count.
	 * 
	 * @param Column count.
	 */
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	/**
	 * Is truncated?
	 * 
	 * @return True if truncated.
	 */
	public boolean isTruncated() {
		return truncated;
	}

	/**
	 * Set symbol to be truncated.
	 * 
	 * @param True for truncated.
	 */
	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

	/**
	 * Is macro enabled?
	 * 
	 * @return Macro enabled.
	 */
	public boolean isMacro() {
		return macro;
	}

	/**
	 * Macro is enabled.
	 * 
	 * @param True for macro.
	 */
	public void setMacro(boolean macro) {
		this.macro = macro;
	}

	/**
	 * Get index of macro segment.
	 * 
	 * @return Index of macro segment.
	 */
	public int getMacroSegmentIndex() {
		return macroSegmentIndex;
	}

	/**
	 * Set index of current segment.
	 * 
	 * @param Index of macro segment.
	 */
	public void setMacroSegmentIndex(int macroSegmentIndex) {
		this.macroSegmentIndex = macroSegmentIndex;
	}

	/**
	 * Get count of macro segment.
	 * 
	 * @return Count of macro segment.
	 */
	public int getMacroSegmentCount() {
		return macroSegmentCount;
	}

	/**
	 * Set count of segment.
	 * 
	 * @param Count of macro segment.
	 */
	public void setMacroSegmentCount(int macroSegmentCount) {
		this.macroSegmentCount = macroSegmentCount;
	}

	/**
	 * Get macro file index.
	 * 
	 * @return Macro file index.
	 */
	public int getMacroFileIndex() {
		return macroFileIndex;
	}

	/**
	 * Set macro file index.
	 * 
	 * @param Macro file index.
	 */
	public void setMacroFileIndex(int macroFileIndex) {
		this.macroFileIndex = macroFileIndex;
	}

	/**
	 * Get bar ratio.
	 * 
	 * @return Bar ratio.
	 */
	public int getBarRatio() {
		return barRatio;
	}

	/** 
	 * Set bar ratio.
	 *
	 * @param Bar ratio.
	 */
	public void setBarRatio(int barRatio) {
		this.barRatio = barRatio;
	}

	/**
	 * Get module size.
	 * 
	 * @return Module size.
	 */
	public float getX() {
		return xDimension;
	}

	/**
	 * Set module size.
	 * 
	 * @param Module size.
	 */
	public void setX(float xDimension) {
		// Also changes the module height and the default margins computed in createSymbol().
		this.xDimension = xDimension;
	}
}

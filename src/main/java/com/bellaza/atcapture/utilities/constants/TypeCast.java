/*
 * Turns colors, sizes, fonts, points and rectangles into comma-separated text and parses them
 * back, and also builds an alpha variant of a color and a timestamp string. The readers parse
 * integers without catching anything, so malformed text throws NumberFormatException or
 * ArrayIndexOutOfBoundsException to the caller.
 */
package com.bellaza.atcapture.utilities.constants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts AWT values to and from the comma separated strings kept in {@link Pref}.
 * Each XTS writer has an STX reader that takes back exactly what it wrote.
 */
public class TypeCast {

	/**
	 * Splits on commas and trims each part, so "1, 2" gives {1, 2}; an empty part, as in "1,,2",
	 * makes Integer.parseInt throw.
	 */
	private static int[] ints(String value) {
		String[] parts = value.split(",");
		int[] out = new int[parts.length];
		for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i].trim());
		return out;
	}

	/** "r,g,b,a"; null stays null. */
	public static String CTS(Color color) {
		if (color == null) return null;
		return color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha();
	}

	public static Color STC(String value) {
		if (value == null) return null;
		int[] v = ints(value);
		// Three-part "r,g,b" text is accepted too and gets alpha 255, so a color stored without
		// alpha reads back opaque.
		return new Color(v[0], v[1], v[2], v.length > 3 ? v[3] : 255);
	}

	/** "width,height". */
	public static String DTS(Dimension dimension) {
		return dimension.width + "," + dimension.height;
	}

	public static Dimension STD(String value) {
		int[] v = ints(value);
		return new Dimension(v[0], v[1]);
	}

	/** "family,style,size"; the family is everything before the last two commas. */
	public static String FTS(Font font) {
		return font.getFamily() + "," + font.getStyle() + "," + font.getSize();
	}

	public static Font STF(String value) {
		// Parses from the right because a family name may contain commas: for "Arial, Narrow,1,12"
		// the size is 12, the style is 1 and the family is "Arial, Narrow", untrimmed.
		int size = value.lastIndexOf(','), style = value.lastIndexOf(',', size - 1);
		return new Font(value.substring(0, style), Integer.parseInt(value.substring(style + 1, size).trim()),
				Integer.parseInt(value.substring(size + 1).trim()));
	}

	/** "x,y". */
	public static String PTS(Point point) {
		return point.x + "," + point.y;
	}

	/** null (nothing stored) stays null. */
	public static Point STP(String value) {
		if (value == null) return null;
		int[] v = ints(value);
		return new Point(v[0], v[1]);
	}

	/** "x,y,width,height". */
	public static String RTS(Rectangle rect) {
		return rect.x + "," + rect.y + "," + rect.width + "," + rect.height;
	}

	public static Rectangle STR(String value) {
		int[] v = ints(value);
		return new Rectangle(v[0], v[1], v[2], v[3]);
	}

	/** The same RGB with the given alpha (0 to 255). */
	public static Color RGBtoAlphaMaker(Color color, int alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	/** The current time in a form safe in a file name, e.g. 14122026_223906_123_PM. */
	public static String dateToString() {
		// Day, month, year, 24-hour time, milliseconds and the AM/PM marker; the ENGLISH locale
		// keeps that marker as AM or PM whatever the default locale is.
		return new SimpleDateFormat("ddMMyyyy_HHmmss_SSS_a", Locale.ENGLISH).format(new Date());
	}
}

package com.bellaza.atcapture.utilities.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class TypeCastTest {

	@Test
	void prefsGiveBackTheStoredFontAndWebcamLocation() {
		String font = Pref.prefs.get(Pref.TEXT_FONT_PREF, null);
		String location = Pref.prefs.get(Pref.SCREEN_RECORDER_WEBCAM_LOCATION_PREF, null);
		try {
			Font stored = new Font(Font.SANS_SERIF, Font.BOLD | Font.ITALIC, 21);
			Pref.prefs.put(Pref.TEXT_FONT_PREF, TypeCast.FTS(stored));
			Pref.prefs.put(Pref.SCREEN_RECORDER_WEBCAM_LOCATION_PREF, TypeCast.PTS(new Point(-40, 320)));
			assertEquals(stored, Pref.GetDefFont());
			assertEquals(new Point(-40, 320), Pref.GetDefWebcamFrameLocation());
			Pref.prefs.remove(Pref.SCREEN_RECORDER_WEBCAM_LOCATION_PREF);
			assertNull(Pref.GetDefWebcamFrameLocation());
		} finally {
			restore(Pref.TEXT_FONT_PREF, font);
			restore(Pref.SCREEN_RECORDER_WEBCAM_LOCATION_PREF, location);
		}
	}

	private static void restore(String key, String value) {
		if (value == null) Pref.prefs.remove(key);
		else Pref.prefs.put(key, value);
	}

	@Test
	void everyWriterIsUndoneByItsReader() {
		Color translucent = new Color(225, 225, 225, 100);
		assertEquals(translucent, TypeCast.STC(TypeCast.CTS(translucent)));
		assertEquals(100, TypeCast.STC(TypeCast.CTS(translucent)).getAlpha());
		assertNull(TypeCast.CTS(null));
		assertNull(TypeCast.STP(null));
		assertEquals(new Dimension(50, 50), TypeCast.STD(TypeCast.DTS(new Dimension(50, 50))));
		assertEquals(new Rectangle(-1920, 12, 800, 600), TypeCast.STR(TypeCast.RTS(new Rectangle(-1920, 12, 800, 600))));
		Font spaced = new Font("DejaVu Sans Mono", Font.PLAIN, 9);
		assertEquals(spaced.getFamily(), TypeCast.STF(TypeCast.FTS(spaced)).getFamily());
		assertEquals(new Color(10, 20, 30, 105), TypeCast.RGBtoAlphaMaker(new Color(10, 20, 30), 105));
		assertTrue(TypeCast.dateToString().matches("[0-9A-Za-z_]+"), "usable in a file name");
	}
}

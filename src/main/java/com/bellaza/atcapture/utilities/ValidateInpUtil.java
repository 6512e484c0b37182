/*
 * Static checks on form text: e-mail shape, minimum trimmed length, and letters-only with extra
 * allowed characters; each check treats null as invalid.
 */
package com.bellaza.atcapture.utilities;

import java.util.regex.Pattern;

/**
 * Checks for the text typed into the form fields.
 */
public final class ValidateInpUtil {
	private ValidateInpUtil() {}

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	public static boolean isEmailValid(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** Whether the text, trimmed, holds at least {@code min} characters; null holds none. */
	public static boolean isInRange(String text, int min) {
		return text != null && text.trim().length() >= min;
	}

	/** Whether the text is made of letters only, apart from the characters in {@code allowedExtra}. */
	public static boolean isString(String text, String allowedExtra) {
		if (text == null || text.isEmpty()) return false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!Character.isLetter(c) && (allowedExtra == null || allowedExtra.indexOf(c) < 0)) return false;
		}
		return true;
	}
}

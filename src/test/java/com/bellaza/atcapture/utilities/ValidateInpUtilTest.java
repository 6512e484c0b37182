/*
 * Checks ValidateInpUtil's profile-form helpers: email format, letters-only names with a set of
 * extra allowed characters, and isInRange, which accepts only non-blank text of at least the given
 * length.
 */
package com.bellaza.atcapture.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidateInpUtilTest {

	@Test
	void profileFormChecks() {
		assertTrue(ValidateInpUtil.isEmailValid("first.last+tag@mail.example.co"));
		// Each bad address fails: empty, no dot in the domain, a space, no local part, a doubled @
		// and a domain that starts with a dot.
		for (String bad : new String[] { "", "a@b", "a b@c.de", "@c.de", "a@@c.de", "a@.de" })
			assertFalse(ValidateInpUtil.isEmailValid(bad), bad);
		// The second argument lists the characters allowed besides letters, so with "" the space
		// in "Jane Doe" fails. Accented letters count as letters, and digits never pass.
		assertTrue(ValidateInpUtil.isString("José María", " "));
		assertFalse(ValidateInpUtil.isString("Jane 2", " "));
		assertFalse(ValidateInpUtil.isString("Jane Doe", ""));
		assertFalse(ValidateInpUtil.isString("", " "));
	}

	@Test
	void errorMessageCountsOnlyWhenItHasText() {
		assertTrue(ValidateInpUtil.isInRange("Invalid E-Mail Address", 1));
		assertFalse(ValidateInpUtil.isInRange("", 1));
		assertFalse(ValidateInpUtil.isInRange("  ", 1));
		assertFalse(ValidateInpUtil.isInRange(null, 1));
		// "ab" has two characters, fewer than the minimum of 3.
		assertFalse(ValidateInpUtil.isInRange("ab", 3));
	}
}

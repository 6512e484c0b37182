/*
 * Checks BooleanAdapter on the forms the flags arrive in. fromJson takes raw JSON text, and MeDao
 * fields must survive a serialize-then-deserialize round trip. An array where a boolean belongs
 * must fail with JsonParseException.
 */
package com.bellaza.atcapture.restclient.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellaza.atcapture.dao.MeDao;
import com.bellaza.atcapture.utilities.BaseUtil;
import com.google.gson.JsonParseException;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class BooleanAdapterTest {

	@Test
	void signedInUserFlagsSurviveStoringAndReading() {
		// The four flags arrive as a quoted "1", a bare 1, a quoted "true" and null.
		MeDao me = BaseUtil.Deserialize("{\"is_owner\":\"1\",\"is_shortu_user\":1,"
				+ "\"enable_account_activity_notification\":\"true\",\"enable_product_service_notification\":null}", MeDao.class);
		// The serialized form is read again, so the test checks both what toJson writes and what
		// fromJson accepts back.
		MeDao again = BaseUtil.Deserialize(BaseUtil.Serialize(me), MeDao.class);
		assertTrue(again.isOwner());
		assertTrue(again.isShortuUser());
		assertTrue(again.isEnableAccountActivityNotification());
		// null reads as false.
		assertFalse(again.isEnableProductServiceNotification());
	}

	@Test
	void readsEveryFormTheServiceSends() throws IOException {
		BooleanAdapter adapter = new BooleanAdapter();
		// Bare and quoted forms are both accepted, and quoted text matches without regard to case
		// ("TRUE").
		for (String yes : new String[] { "true", "1", "\"1\"", "\"true\"", "\"TRUE\"" })
			assertTrue(adapter.fromJson(yes), yes);
		// An empty quoted string reads as false.
		for (String no : new String[] { "false", "0", "\"0\"", "\"false\"", "null", "\"\"" })
			assertFalse(adapter.fromJson(no), no);
		assertEquals("true", adapter.toJson(true));
		assertThrows(JsonParseException.class, () -> BaseUtil.Deserialize("{\"is_owner\":[1]}", MeDao.class));
	}
}

/*
 * Tests RestClient in two ways. parse(body, httpCode, reason) is given a series of bodies and must
 * turn each into a Resp with the right status, message and fields. Two real requests then check a
 * successful body and a 401 answer. StandIn.url() runs before all of them.
 */
package com.bellaza.atcapture.restclient;

import com.bellaza.atcapture.dao.DD;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.dao.Resp;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.api.StandIn;

import static org.junit.jupiter.api.Assertions.*;

class RestClientTest {

    @BeforeAll
    static void service() {
        StandIn.url();
    }

    @Test
    void parsesEachAnswerForm() {
        // A parsed answer exposes token, info and list through typed getters.
        Resp token = RestClient.parse("{\"status\":true,\"message\":\"Signed in.\",\"token\":\"t1\"}", 200, "OK");
        assertTrue(token.isStatusOk());
        assertEquals("t1", token.getToken());

        Resp info = RestClient.parse("{\"status\":true,\"message\":\"OK\",\"info\":{\"id\":\"w1\",\"name\":\"Team\"}}", 200, "OK");
        assertEquals("Team", info.getInfo(DD.class).getName());

        Resp list = RestClient.parse("{\"status\":true,\"message\":\"OK\",\"list\":[{\"id\":\"a\",\"name\":\"A\"},{\"id\":\"b\",\"name\":\"B\"}]}", 200, "OK");
        assertEquals("B", list.getList(DD.class).get(1).getName());
        // An answer without a list gives an empty list, not null.
        assertTrue(info.getList(DD.class).isEmpty());

        // A code field marks verification as required, and the 401 makes it unauthorized, even
        // though status is false.
        Resp code = RestClient.parse("{\"status\":false,\"message\":\"Verify first\",\"code\":\"EMAIL_NOT_VERIFIED\",\"email\":\"a@b\"}", 401, "Unauthorized");
        assertTrue(code.isVerificationRequired());
        assertTrue(code.isUnauthorized());
        assertEquals("a@b", code.getEmail());

        // A missing status counts as not OK, even with HTTP 200.
        Resp noStatus = RestClient.parse("{\"message\":\"half\"}", 200, "OK");
        assertFalse(noStatus.isStatusOk());

        // An empty body on a 401 is given a fixed sign-in message.
        Resp empty401 = RestClient.parse("", 401, "Unauthorized");
        assertFalse(empty401.isStatusOk());
        assertEquals("Your session has ended. Please sign in again.", empty401.getMessage());

        // A non-JSON body on an error code produces a message naming the HTTP code.
        Resp html503 = RestClient.parse("<html>down</html>", 503, "Service Unavailable");
        assertFalse(html503.isStatusOk());
        assertTrue(html503.getMessage().contains("HTTP 503"));

        // A JSON array, or any non-object, gives a fixed message built from the code and the
        // reason.
        Resp array = RestClient.parse("[1,2]", 404, "Not Found");
        assertFalse(array.isStatusOk());
        assertEquals("Unexpected answer from ATCapture (HTTP 404 Not Found).", array.getMessage());

        // Plain text on a 200 is treated as success.
        Resp text = RestClient.parse("plain words", 200, "OK");
        assertTrue(text.isStatusOk());

        // Truncated JSON with a null reason still fails and keeps the real code, 500.
        Resp broken = RestClient.parse("{\"status\":tru", 500, null);
        assertFalse(broken.isStatusOk());
        assertEquals(500, broken.getHttpCode());

        // The blank message is replaced by a generic one, and the real 422 overrides the body's
        // httpCode of 200.
        Resp blank = RestClient.parse("{\"status\":false,\"message\":\" \",\"httpCode\":200}", 422, "x");
        assertEquals("Something went wrong (HTTP 422).", blank.getMessage());
        assertEquals(422, blank.getHttpCode());
    }

    @Test
    void answersReadFromTheBodyAndTheErrorStream() throws Exception {
        Resp config = new RestClient(API.APP_CONFIG_URL, ReqMethod.GET).executeSync();
        assertTrue(config.isStatusOk());
        JsonObject info = config.getInfo().getAsJsonObject();
        assertEquals(StandIn.url(), info.get("dashboard_url").getAsString());

        // Calling ME without signing in returns 401, so the answer comes from the error stream and
        // gets the same sign-in message as an empty 401.
        Resp me = new RestClient(API.ME_CALL_URL, ReqMethod.GET).executeSync();
        assertTrue(me.isUnauthorized());
        assertFalse(me.isStatusOk());
        assertEquals("Your session has ended. Please sign in again.", me.getMessage());
    }
}

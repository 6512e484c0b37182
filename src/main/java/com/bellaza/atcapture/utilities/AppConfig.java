/*
 * Keeps the latest app-config JSON object in one volatile field, which refresh swaps after a
 * successful GET. Every getter reads that field through str, which trims the value and drops
 * trailing slashes, or else falls back to a constant. The billing, captures and capture URLs build
 * on dashboardUrl, so a served dashboard_url moves them too unless they are served themselves.
 * takeNewNotice records the last shown notice in Pref.prefs.
 */
package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.restclient.HttpCallback;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Pref;
import com.bellaza.atcapture.utilities.dao.Resp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Server-managed configuration from app-config (no sign-in needed). Until the service has
 * answered, every getter falls back to the matching constant in {@link API}.
 */
public final class AppConfig {

    /** The last notice shown, so each one is shown once. */
    private static final String NOTICE_PREF = "_at_notice_seen";

    /** Replaced whole by each answer, never mutated. */
    private static volatile JsonObject config = new JsonObject();

    private AppConfig() {
    }

    /** Fetches app-config in the background; a failed call keeps the last answer. */
    public static void refresh() {
        new RestClient(API.APP_CONFIG_URL, ReqMethod.GET, false).execute(new HttpCallback() {
            @Override
            public void onComplete(int code, String msg, Resp resp) {
                // Only a JSON object replaces the cache; an error status or missing info keeps the
                // previous answer, so a bad reply never empties it.
                if (resp.isStatusOk() && resp.getInfo() != null && resp.getInfo().isJsonObject()) {
                    config = resp.getInfo().getAsJsonObject();
                }
            }

            @Override
            public void onError(Exception ex) {
                // keep the last answer
            }

            @Override
            public void onNetworkError(Exception ex) {
                // keep the last answer
            }
        });
    }

    public static String dashboardUrl() {
        return str("dashboard_url", API.DASHBOARD_BASE_URL);
    }

    public static String registerUrl() {
        return str("register_url", API.PREMIUM_REGISTER_URL);
    }

    public static String websiteUrl() {
        return str("website_url", API.DEFAULT_CAPTURE_URL);
    }

    public static String linkBaseUrl() {
        return str("link_base_url", API.DEFAULT_SHORTU_URL);
    }

    public static String billingUrl() {
        return str("billing_url", dashboardUrl() + "/dashboard/billing");
    }

    public static String capturesUrl() {
        return str("captures_url", dashboardUrl() + "/dashboard/captures");
    }

    /** The capture's page; the service's template names the id as {id}. */
    public static String captureUrl(String id) {
        String template = str("capture_url", null);
        // The id is form-URL-encoded before it is inserted, so a space becomes '+' and a slash
        // becomes %2F; a null id gives an empty path segment.
        String safe = id == null ? "" : java.net.URLEncoder.encode(id, java.nio.charset.StandardCharsets.UTF_8);
        // Without a served template, an id of abc gives the captures URL followed by "/abc".
        return template != null ? template.replace("{id}", safe) : capturesUrl() + "/" + safe;
    }

    /** Minutes between profile refreshes, never below 1. */
    public static int profileRefreshMinutes() {
        try {
            JsonElement e = config.get("profile_refresh_minutes");
            // A served 0 or negative value reads as 1; a missing or non-primitive value gives 30,
            // and a non-numeric one throws into the fallback of 30 below.
            return e != null && e.isJsonPrimitive() ? Math.max(1, e.getAsInt()) : 30;
        } catch (Exception e) {
            return 30;
        }
    }

    /** The service's notice the first time it is asked for, then null until the notice changes. */
    public static synchronized String takeNewNotice() {
        String notice = str("notice", null);
        // Returns nothing when the notice equals the stored one; the method is synchronized so
        // that two callers cannot both see the same notice as new.
        if (notice == null || notice.isBlank() || notice.equals(Pref.prefs.get(NOTICE_PREF, null))) {
            return null;
        }
        // Records the notice before returning it, so the next call returns null until the service
        // sends different text.
        Pref.prefs.put(NOTICE_PREF, notice);
        return notice;
    }

    /** A non-blank string member of the answer without a trailing slash, else the fallback. */
    private static String str(String key, String fallback) {
        try {
            JsonElement e = config.get(key);
            if (e != null && e.isJsonPrimitive() && !e.getAsString().isBlank()) {
                // Trailing slashes are cut so callers can append paths; for example, a value
                // ending in "app//" ends in "app".
                return e.getAsString().trim().replaceAll("/+$", "");
            }
        } catch (Exception ignored) {
            // fall back
        }
        return fallback;
    }
}

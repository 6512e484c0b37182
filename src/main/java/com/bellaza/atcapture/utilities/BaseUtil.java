/*
 * Static helpers share one Gson instance built with default settings, so Serialize, Deserialize
 * and GetGsonBuilder all behave alike. ParseProtocolUri splits the query of a link into a map that
 * keeps insertion order. Directory deletion recurses depth-first, so files go before their
 * folders.
 */
package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.main.CommandLine;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common helpers: JSON conversion, value checks, command line and protocol link parsing.
 */
public class BaseUtil {

	/**
	 * A Gson instance can be shared between threads once built, so one instance serves every
	 * caller.
	 */
	private static final Gson GSON = new GsonBuilder().create();

	public static Gson GetGsonBuilder() {
		return GSON;
	}

	public static String Serialize(Object object) {
		return GSON.toJson(object);
	}

	public static <T> T Deserialize(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	/** A non-null text with something other than blanks. */
	public static boolean isValid(String value) {
		return value != null && !value.isBlank();
	}

	public static boolean isValid(Exception ex) {
		return ex != null;
	}

	public static boolean isValid(Throwable throwable) {
		return throwable != null;
	}

	/** The argument vector that {@link CommandLine#encode} wrote. */
	public static String[] StrArrayToArray(String value) {
		return CommandLine.decode(value);
	}

	/**
	 * The query keys of a protocol link, e.g. {@code atcapture://run?PCL_CODE=log&p=x} gives
	 * {PCL_CODE=log, p=x}. Values are URL-decoded; a link without a query gives an empty map.
	 */
	public static Map<String, String> ParseProtocolUri(String uri) {
		Map<String, String> out = new LinkedHashMap<>();
		// A null link is treated like a link with no query.
		int q = uri == null ? -1 : uri.indexOf('?');
		if (q < 0) return out;
		String query = uri.substring(q + 1);
		int hash = query.indexOf('#');
		// Anything after '#' is dropped before splitting, so "a=1#top" gives a=1.
		if (hash >= 0) query = query.substring(0, hash);
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			// A key without '=' maps to an empty value, and a repeated key keeps its last value in
			// its first position.
			out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return out;
	}

	/** Deletes a directory and everything in it, when it exists and holds anything. */
	public static void delDirIfNotEmpty(String dirPath) {
		File dir = new File(dirPath);
		String[] children = dir.list();
		// An empty or missing directory is left alone; list returns null when the path is not a
		// readable directory.
		if (children != null && children.length > 0) delete(dir);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		// Runs after the children are gone, because a directory must be empty before it can be
		// removed.
		file.delete();
	}

	/** The upper-case first letters of the first and last words, e.g. "jane van doe" gives "JD". */
	public static String GetInitials(String name) {
		if (!isValid(name)) return "";
		String[] words = name.trim().split("\\s+");
		// Trimming first stops leading blanks from producing an empty first word; a single word
		// gives one letter, so "jane" gives "J".
		String initials = words[0].substring(0, 1);
		if (words.length > 1) initials += words[words.length - 1].substring(0, 1);
		return initials.toUpperCase();
	}
}

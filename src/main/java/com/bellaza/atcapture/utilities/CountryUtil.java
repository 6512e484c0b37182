/*
 * Loads the country list from a bundled JSON resource with Gson on the first call and caches it as
 * an unmodifiable list, so later calls return the same list. The method is synchronized, so
 * callers racing on the first call still read the file once.
 */
package com.bellaza.atcapture.utilities;

import com.bellaza.atcapture.utilities.dao.CountryDao;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The countries offered by the phone number picker, read once from the bundled data file.
 */
public final class CountryUtil {
	private CountryUtil() {}

	private static final String DATA_FILE = "Assets/Data/countries.json";
	private static List<CountryDao> countries;

	/** Every country, in the file's order; empty when the file can't be read. */
	public static synchronized List<CountryDao> getCountries() {
		if (countries == null) {
			List<CountryDao> list = new ArrayList<>();
			try (InputStream in = ResourceUtil.getResourceInputStream(DATA_FILE)) {
				list = BaseUtil.GetGsonBuilder().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
						new TypeToken<List<CountryDao>>() {}.getType());
			} catch (Exception e) {
				SweetAlert.log(e);
			}
			// A failed read is logged and the empty list is cached, so the file is not read again
			// after a failure.
			countries = Collections.unmodifiableList(list);
		}
		return countries;
	}
}

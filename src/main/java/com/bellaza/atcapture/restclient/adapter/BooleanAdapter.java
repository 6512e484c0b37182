/*
 * Converts loosely typed JSON flags to Boolean for Gson; read peeks at the kind of the next token
 * first, so that each branch consumes exactly one value.
 */
package com.bellaza.atcapture.restclient.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads the service's flags whether they come as true/false, 1/0, "1"/"0" or "true"/"false";
 * null reads as false. Writes a plain JSON boolean, which it reads back.
 */
public class BooleanAdapter extends TypeAdapter<Boolean> {

	@Override
	public void write(JsonWriter out, Boolean value) throws IOException {
		out.value(value != null && value);
	}

	@Override
	public Boolean read(JsonReader in) throws IOException {
		JsonToken token = in.peek();
		switch (token) {
			case BOOLEAN:
				return in.nextBoolean();
			case NUMBER:
				// Any non-zero whole number reads as true, for example 2 or -1.
				return in.nextInt() != 0;
			case STRING:
				String s = in.nextString().trim();
				// Any other text, such as "yes" or "0", reads as false instead of failing.
				return s.equals("1") || s.equalsIgnoreCase("true");
			case NULL:
				in.nextNull();
				return false;
			default:
				// Arrays and objects end the read with an IOException that names the token and its
				// JSON path.
				throw new IOException("Expected a boolean but was " + token + " at " + in.getPath());
		}
	}
}

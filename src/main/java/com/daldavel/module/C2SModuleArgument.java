/*
 * Both parsers fill this map: Gson through C2SModule.gson, and org.json through the JSONObject
 * constructor. toJSONObject turns it back into org.json for output. The typed getters convert on
 * read, so callers need not care which parser produced a value.
 */
package com.daldavel.module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The JSON-like dictionary that every API takes and returns: nested objects are
 * C2SModuleArguments, arrays are Object[] and numbers parsed from JSON are Doubles.
 */
public class C2SModuleArgument extends HashMap<String, Object> {

	public C2SModuleArgument() {
		super();
	}

	public C2SModuleArgument(C2SModuleArgument arg) {
		super(arg);
	}

	public C2SModuleArgument(JSONObject json) throws JSONException {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			put(key, fromJSON(json.get(key)));
		}
	}

	/**
	 * Unlike the Gson path, numbers keep whatever type org.json gives them instead of becoming
	 * Double, and JSONObject.NULL becomes Java null.
	 */
	private static Object fromJSON(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return new C2SModuleArgument((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			Object[] values = new Object[array.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = fromJSON(array.get(i));
			}
			return values;
		}
		return value == JSONObject.NULL ? null : value;
	}

	public Object putData(String key, Object value) {
		return put(key, value);
	}

	/** Null when the key is absent or null; other values as their text. */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/** False unless the value is true or the text "true". */
	public boolean getBoolean(String key) {
		Object value = get(key);
		// An absent key gives String.valueOf(null), the text "null", which parses as false.
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	public int getInteger(String key) {
		Object value = get(key);
		// Numbers are truncated by intValue, so 99.0 gives 99 and 2.9 gives 2. An absent key or
		// non-numeric text throws NumberFormatException.
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
	}

	public Object getObject(String key) {
		return get(key);
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, Object> entry : entrySet()) {
				json.put(entry.getKey(), toJSON(entry.getValue()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static Object toJSON(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof C2SModuleArgument) {
			return ((C2SModuleArgument) value).toJSONObject();
		}
		// Object[] from the parsers and any Collection both become a JSONArray, with each element
		// converted recursively.
		if (value instanceof Object[] || value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value) {
				array.put(toJSON(item));
			}
			return array;
		}
		return value;
	}

	@Override
	public String toString() {
		// Printing an argument therefore shows JSON text.
		return toJSONObject().toString();
	}
}

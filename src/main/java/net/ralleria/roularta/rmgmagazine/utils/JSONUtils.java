/*
 * Wraps org.json getters so that a missing key, wrong type or bad index prints a stack trace and
 * returns the caller's default instead of throwing. Callers pick the default per call, often a new
 * empty object or array, so chained lookups keep working on incomplete data.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	public static int getJsonInt(JSONObject object, String key, int defaultValue) {
		try {
			return object.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public static long getJsonLong(JSONObject object, String key, long defaultValue) {
		try {
			return object.getLong(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public static String getJsonString(JSONObject object, String key, String defaultValue) {
		try {
			return object.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public static double getJsonDouble(JSONObject object, String key, double defaultValue) {
		try {
			return object.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public static boolean getJsonBool(JSONObject object, String key, boolean defaultValue) {
		try {
			return object.getBoolean(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	/**
	 * True only for the exact string Y; N or any other string returns false, not the default,
	 * which is used only when getString throws.
	 */
	public static boolean getJsonBoolFromString(JSONObject object, String key, boolean defaultValue) {
		try {
			return object.getString(key).equals("Y");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	/**
	 * Accepts both shapes the feeds use: an array is returned as is, a single object becomes a
	 * one-element array, and anything else gives the default. Only the second failure is logged.
	 */
	public static JSONArray getJsonArray(JSONObject object, String key, JSONArray defaultValue) {
		try {
			return object.getJSONArray(key);
		} catch (JSONException e) {
			// a single object is wrapped in a one-element array
			try {
				JSONObject object1 = object.getJSONObject(key);
				JSONArray array = new JSONArray();
				array.put(0, object1);
				return array;
			} catch (JSONException ee) {
				ee.printStackTrace();
			}
		}
		return defaultValue;
	}

	public static JSONObject getJsonObject(JSONObject object, String key, JSONObject defaultValue) {
		try {
			return object.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public static JSONObject getJsonObject(JSONArray array, int key, JSONObject defaultValue) {
		try {
			return array.getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	/**
	 * Returns the raw value so callers can branch on its type; null means the lookup failed.
	 */
	public static Object get(JSONObject object, String key) {
		try {
			return object.get(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


}

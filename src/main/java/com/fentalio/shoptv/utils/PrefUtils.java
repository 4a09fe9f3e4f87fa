/*
 * Static access to one private SharedPreferences file, "app_pref_data", cached after the first
 * call; writes use commit, so they complete synchronously.
 */
package com.fentalio.shoptv.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

	private static SharedPreferences prefs;

	public static SharedPreferences getPrefs(Context ctx) {
		if (prefs == null) {
			prefs = ctx.getSharedPreferences("app_pref_data", Context.MODE_PRIVATE);
		}
		return prefs;
	}


	public static void putString(String key, String value, Context ctx) {
		getPrefs(ctx).edit().putString(key, value).commit();
	}


	public static String getString(String key, Context ctx) {
		// Returns null when the key is absent.
		return getPrefs(ctx).getString(key, null);
	}


	public static void remove(String key, Context ctx) {
		getPrefs(ctx).edit().remove(key).commit();
	}

}

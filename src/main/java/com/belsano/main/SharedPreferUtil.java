/*
 * Static get and save helpers for string sets, strings and ints, all kept in the private
 * preferences file belsano_sdk. Saves use apply, so the value is readable at once and written to
 * disk in the background.
 */
package com.belsano.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** The SDK's values, in one preferences file. */
public class SharedPreferUtil {
  private static final String FILE = "belsano_sdk";

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  /** Returns a copy, which the caller may change and save again. */
  public static Set<String> getSharedValue(Context context, String key, Set<String> defValue) {
    // getStringSet's own set must not be changed, so a copy is returned.
    return new HashSet<String>(prefs(context).getStringSet(key, defValue));
  }

  public static String getSharedValue(Context context, String key, String defValue) {
    return prefs(context).getString(key, defValue);
  }

  public static int getSharedValue(Context context, String key, int defValue) {
    return prefs(context).getInt(key, defValue);
  }

  public static void saveSharedValue(Context context, String key, Set<String> value) {
    // Saving the same instance that getStringSet returned may not be stored; pass a new set, such
    // as the copy made above.
    prefs(context).edit().putStringSet(key, value).apply();
  }

  public static void saveSharedValue(Context context, String key, String value) {
    prefs(context).edit().putString(key, value).apply();
  }

  public static void saveSharedValue(Context context, String key, int value) {
    prefs(context).edit().putInt(key, value).apply();
  }
}

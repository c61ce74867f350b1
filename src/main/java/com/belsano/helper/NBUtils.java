/*
 * Static helpers for debug logging and for reading the app's channel id, label and version name
 * through the package manager.
 */
package com.belsano.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class NBUtils {
  public static void log(String tag, String msg) {
    Log.d(tag, msg);
  }

  /** The channel id, from the manifest's meta-data NB_CHID. */
  public static String getCHID(Context context) {
    try {
      ApplicationInfo appInfo = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // String.valueOf turns a missing NB_CHID key into the text "null" and a numeric value into
      // its digits.
      return String.valueOf(appInfo.metaData.get("NB_CHID"));
    } catch (PackageManager.NameNotFoundException e) {
      // Empty when the package manager cannot find this package.
      return "";
    }
  }

  public static String getAppName(Context context) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  public static String getVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // Same empty fallback as getCHID when the package cannot be found.
      return "";
    }
  }
}

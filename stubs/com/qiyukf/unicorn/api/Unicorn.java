/* Stand-in for the customer-service SDK (com.qiyukf.unicorn), which is not rebuilt. */
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/** init keeps the app key; the service is available once inited; opening it shows a plain notice. */
public class Unicorn {
  private static final String TAG = "Unicorn";
  private static String sAppKey;

  public static boolean init(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
    Log.d(TAG, "init " + appKey);
    sAppKey = appKey;
    return true;
  }

  public static boolean isServiceAvailable() {
    return sAppKey != null;
  }

  public static void openServiceActivity(Context context, String title, ConsultSource source) {
    Log.d(TAG, "openServiceActivity " + source);
    Toast.makeText(context, "在线客服（" + title + "）：" + source, Toast.LENGTH_LONG).show();
  }

  public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean register) {
    Log.d(TAG, "addUnreadCountChangeListener " + register);
  }
}

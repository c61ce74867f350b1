/* Stand-in for the channel's sign-in and billing SDK (com.tencent.ysdk), which is not rebuilt. */
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserApi;
import com.tencent.ysdk.module.user.UserListener;

/** Login makes a record through UserApi; recharge always answers unpaid; lifecycle calls are logged. */
public class YSDKApi {
  private static final String TAG = "YSDK";

  public static void onCreate(Activity activity) {
    Log.d(TAG, "onCreate");
  }

  public static void handleIntent(Intent intent) {
    Log.d(TAG, "handleIntent " + intent);
  }

  public static void setUserListener(UserListener listener) {
    UserApi.getInstance().setUserListener(listener);
  }

  /**
   * The listener is dropped here, while YSDK keeps it and asks it for extra data to attach to
   * crash reports.
   */
  public static void setBuglyListener(BuglyListener listener) {
  }

  public static void login(ePlatform platform) {
    Log.d(TAG, "login " + platform);
    UserApi.getInstance().login(platform);
  }

  public static void logout() {
    Log.d(TAG, "logout");
    UserApi.getInstance().logout();
  }

  /**
   * Unlike YSDK, no payment screen opens and nothing is charged; the listener is answered later on
   * the main thread, never within this call.
   */
  public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] appResData,
      String ysdkExtInfo, final PayListener listener) {
    Log.d(TAG, "recharge " + saveValue + " in zone " + zoneId + " for " + ysdkExtInfo);
    final PayRet ret = new PayRet();
    ret.ret = 0;
    ret.payState = 1;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        listener.OnPayNotify(ret);
      }
    });
  }

  public static void onRestart(Activity activity) {
    Log.d(TAG, "onRestart");
  }

  public static void onPause(Activity activity) {
    Log.d(TAG, "onPause");
  }

  public static void onResume(Activity activity) {
    Log.d(TAG, "onResume");
  }

  public static void onStop(Activity activity) {
    Log.d(TAG, "onStop");
  }

  public static void onDestroy(Activity activity) {
    Log.d(TAG, "onDestroy");
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult " + requestCode);
  }
}

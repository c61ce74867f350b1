/* Stand-in for the ad-tracking SDK (com.reyun.sdk), which is not rebuilt: each event is logged. */
package com.reyun.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Nothing is sent to the tracking service here, unlike the real SDK, which reports these events.
 */
public class TrackingIO {
  private static final String TAG = "TrackingIO";

  public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
    Log.d(TAG, "init " + appKey + " " + channelId);
  }

  public static void setLoginSuccessBusiness(String accountId) {
    Log.d(TAG, "login " + accountId);
  }

  public static void setPaymentStart(String transactionId, String paymentType, String currencyType,
      float currencyAmount) {
    Log.d(TAG, "paymentStart " + transactionId + " " + currencyAmount + " " + currencyType);
  }

  public static void setPayment(String transactionId, String paymentType, String currencyType,
      float currencyAmount) {
    Log.d(TAG, "payment " + transactionId + " " + currencyAmount + " " + currencyType);
  }

  public static void exitSdk() {
    Log.d(TAG, "exit");
  }
}

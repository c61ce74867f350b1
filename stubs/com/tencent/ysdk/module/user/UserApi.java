/* Stand-in for the channel's sign-in and billing SDK (com.tencent.ysdk), which is not rebuilt. */
package com.tencent.ysdk.module.user;

import android.os.Handler;
import android.os.Looper;

import com.tencent.ysdk.framework.common.ePlatform;

/** Keeps the login record until logout and answers the listener on the main thread. */
public class UserApi {
  private static UserApi sInstance;
  private UserListener mListener;
  private UserLoginRet mRecord = new UserLoginRet();

  public static synchronized UserApi getInstance() {
    if (sInstance == null) {
      sInstance = new UserApi();
    }
    return sInstance;
  }

  public UserLoginRet getLoginRecord() {
    return mRecord;
  }

  public void autoLogin() {
    notifyLogin(mRecord);
  }

  public void setUserListener(UserListener listener) {
    mListener = listener;
  }

  public void login(ePlatform platform) {
    mRecord = UserLoginRet.login(platform.val());
    notifyLogin(mRecord);
  }

  public void logout() {
    mRecord = new UserLoginRet();
  }

  private void notifyLogin(final UserLoginRet ret) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        mListener.OnLoginNotify(ret);
      }
    });
  }
}

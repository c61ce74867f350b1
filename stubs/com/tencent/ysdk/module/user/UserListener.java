/* Stand-in for the channel's sign-in and billing SDK (com.tencent.ysdk), which is not rebuilt. */
package com.tencent.ysdk.module.user;

public interface UserListener {
  void OnLoginNotify(UserLoginRet ret);

  void OnRelationNotify(UserRelationRet ret);

  void OnWakeupNotify(WakeupRet ret);
}

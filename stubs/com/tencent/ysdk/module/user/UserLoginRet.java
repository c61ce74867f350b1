/* Stand-in for the channel's sign-in and billing SDK (com.tencent.ysdk), which is not rebuilt. */
package com.tencent.ysdk.module.user;

import java.util.UUID;

/** A login record: flag 0 with the platform, an openid and tokens made for it; else flag -1. */
public class UserLoginRet {
  public int flag = -1;
  public int platform;
  public String open_id = "";
  public String pf = "";
  public String pf_key = "";
  private String accessToken = "";
  private String payToken = "";

  static UserLoginRet login(int platform) {
    UserLoginRet ret = new UserLoginRet();
    ret.flag = 0;
    ret.platform = platform;
    ret.open_id = token().toUpperCase();
    ret.pf = "desktop_m_" + (platform == 1 ? "qq" : "wx");
    ret.pf_key = token();
    ret.accessToken = token();
    ret.payToken = token();
    return ret;
  }

  private static String token() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getPayToken() {
    return payToken;
  }
}

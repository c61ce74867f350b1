/* Stand-in for the channel's sign-in and billing SDK (com.tencent.ysdk), which is not rebuilt. */
package com.tencent.ysdk.framework.common;

public enum ePlatform {
  None(0), QQ(1), WX(2);

  private final int value;

  ePlatform(int value) {
    this.value = value;
  }

  public int val() {
    return value;
  }
}

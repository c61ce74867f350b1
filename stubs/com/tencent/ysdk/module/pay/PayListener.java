/* Stand-in for the channel's sign-in and billing SDK (com.tencent.ysdk), which is not rebuilt. */
package com.tencent.ysdk.module.pay;

public interface PayListener {
  void OnPayNotify(PayRet ret);
}

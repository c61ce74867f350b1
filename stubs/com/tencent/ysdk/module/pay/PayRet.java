/* Stand-in for the channel's sign-in and billing SDK (com.tencent.ysdk), which is not rebuilt. */
package com.tencent.ysdk.module.pay;

/** ret 0 means the call went through; then payState 0 is paid and any other payState unpaid. */
public class PayRet {
  public int ret;
  public int flag;
  public int payState;
}

/* Stand-in for the customer-service SDK (com.qiyukf.unicorn), which is not rebuilt. */
package com.qiyukf.unicorn.api;

public class YSFOptions {
  public StatusBarNotificationConfig statusBarNotificationConfig;
}

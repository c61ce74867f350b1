package com.belsano.main;

public class ConstSDK {
  /** TrackingIO's app key; empty turns tracking off. */
  public static final String TKIO_APPKEY = "tkio_tlshd";
  public static final String OFFER_ID = "1450000001";
  public static final String ZONE_ID = "1";
  /** Game coins per yuan: an order of orderAmount fen is recharged as orderAmount / 100 * PAY_RATE. */
  public static final int PAY_RATE = 10;
}

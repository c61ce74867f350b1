/*
 * Holds one purchase as the game sets it and turns it into the form fields of NB's order request.
 * NB.pay adds uid and token to the map that toParams returns and posts it through NBHTTP.
 */
package com.belsano.helper;

import java.util.HashMap;

/** One purchase as the game describes it; amounts are in fen. */
public class NBPayInfo {
  private String cpOrderId;
  private String goodsId;
  private String goodsName;
  private String goodsDesc;
  private String unitName;
  private int goodsNum;
  private int coinNum;
  private int orderAmount;
  private String cpExtra;
  private String sdkExtra;

  public String getCpOrderId() {
    return cpOrderId;
  }

  public void setCpOrderId(String cpOrderId) {
    this.cpOrderId = cpOrderId;
  }

  public void setGoodsId(String goodsId) {
    this.goodsId = goodsId;
  }

  public void setGoodsName(String goodsName) {
    this.goodsName = goodsName;
  }

  public void setGoodsDesc(String goodsDesc) {
    this.goodsDesc = goodsDesc;
  }

  public void setUnitName(String unitName) {
    this.unitName = unitName;
  }

  public void setGoodsNum(int goodsNum) {
    this.goodsNum = goodsNum;
  }

  public void setCoinNum(int coinNum) {
    this.coinNum = coinNum;
  }

  public void setOrderAmount(int orderAmount) {
    this.orderAmount = orderAmount;
  }

  public void setCpExtra(String cpExtra) {
    this.cpExtra = cpExtra;
  }

  public void setSdkExtra(String sdkExtra) {
    this.sdkExtra = sdkExtra;
  }

  /** The order request's fields as NB's server names them. */
  public HashMap<String, String> toParams() {
    // A new map on each call, so NB.pay can add uid and token without changing this object.
    HashMap<String, String> params = new HashMap<String, String>();
    // String fields never set go in as null values, which NBHTTP sends as empty strings.
    params.put("cp_order_id", cpOrderId);
    params.put("goods_id", goodsId);
    params.put("goods_name", goodsName);
    params.put("goods_desc", goodsDesc);
    params.put("unit_name", unitName);
    // Int fields go as decimal strings, so an unset count is sent as "0" and an amount of 600 fen
    // as "600".
    params.put("goods_num", String.valueOf(goodsNum));
    params.put("coin_num", String.valueOf(coinNum));
    params.put("order_amount", String.valueOf(orderAmount));
    params.put("cp_extra", cpExtra);
    params.put("sdk_extra", sdkExtra);
    return params;
  }

  @Override public String toString() {
    // Uses the map's own toString, so fields appear in HashMap order rather than in the order they
    // are declared.
    return "NBPayInfo" + toParams();
  }
}

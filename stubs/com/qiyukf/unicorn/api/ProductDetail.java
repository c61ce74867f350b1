/* Stand-in for the customer-service SDK (com.qiyukf.unicorn), which is not rebuilt. */
package com.qiyukf.unicorn.api;

public class ProductDetail {
  private String title;
  private String desc;
  private String note;

  @Override public String toString() {
    return title + " " + desc + " " + note;
  }

  public static class Builder {
    private final ProductDetail detail = new ProductDetail();

    public Builder setTitle(String title) {
      detail.title = title;
      return this;
    }

    public Builder setDesc(String desc) {
      detail.desc = desc;
      return this;
    }

    public Builder setNote(String note) {
      detail.note = note;
      return this;
    }

    public ProductDetail build() {
      return detail;
    }
  }
}

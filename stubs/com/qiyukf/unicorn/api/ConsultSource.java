/* Stand-in for the customer-service SDK (com.qiyukf.unicorn), which is not rebuilt. */
package com.qiyukf.unicorn.api;

/** Where a consultation comes from: the page's uri and title, and the product asked about. */
public class ConsultSource {
  public String uri;
  public String title;
  public String custom;
  public ProductDetail productDetail;

  public ConsultSource(String uri, String title, String custom) {
    this.uri = uri;
    this.title = title;
    this.custom = custom;
  }

  @Override public String toString() {
    return "uri=" + uri + " title=" + title + (productDetail == null ? "" : " " + productDetail);
  }
}

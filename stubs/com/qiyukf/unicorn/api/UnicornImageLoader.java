/* Stand-in for the customer-service SDK (com.qiyukf.unicorn), which is not rebuilt. */
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface UnicornImageLoader {
  Bitmap loadImageSync(String url, int width, int height);

  void loadImage(String url, int width, int height, ImageLoaderListener listener);
}

/*
 * Keeps at most one floating ball in static state: createSmallWindow adds it as an application
 * overlay on the left edge, halfway down the screen, and removeSmallWindow takes it away so a
 * later create can add a new one. setListenerFloating must be called before createSmallWindow,
 * since the listener is only handed on when the view is built.
 */
package com.example.floatingwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Adds the floating ball to the WindowManager as an overlay and takes it away again.
 */
public class MyWindowManager {
    private static FloatingView smallWindow;
    private static FloatingView.FloatingViewListener mListener;

    public static void createSmallWindow(Context context) {
        // A second create while a ball is shown does nothing, even if a new listener was set
        // since.
        if (smallWindow != null) {
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The view stores its listener here while it is built, so it is handed on after.
        smallWindow = new FloatingView(context);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.RGBA_8888;
        // The overlay takes only touches on itself and never key focus, so input outside it still
        // reaches the app below.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = 0;
        // Half the screen height, e.g. 960 on a 1920-pixel-tall display.
        params.y = context.getResources().getDisplayMetrics().heightPixels / 2;
        smallWindow.setParams(params);
        smallWindow.setFloatingViewListenre(mListener);
        windowManager.addView(smallWindow, params);
    }

    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }

    public static void setListenerFloating(FloatingView.FloatingViewListener listener) {
        mListener = listener;
    }
}

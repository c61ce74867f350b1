package com.example.floatingwindow;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Shows the floating ball when started; MainActivity stops it and removes the ball at logout.
 */
public class FloatingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyWindowManager.createSmallWindow(getApplicationContext());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

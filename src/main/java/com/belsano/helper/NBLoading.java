/*
 * Keeps one shared, lazily made progress dialog for the activity NB currently holds. setLable
 * stores the message, and show posts to that activity's UI thread, making a new dialog when the
 * owner activity has changed.
 */
package com.belsano.helper;

import android.app.Activity;
import android.app.ProgressDialog;

import com.belsano.main.NB;

/** One progress dialog on the SDK's activity, shown and hidden on the UI thread. */
public class NBLoading {
  private static NBLoading sInstance;
  private ProgressDialog mDialog;
  private String mLable = "";

  public static synchronized NBLoading getInstance() {
    if (sInstance == null) {
      sInstance = new NBLoading();
    }
    return sInstance;
  }

  public NBLoading setLable(String lable) {
    mLable = lable;
    return this;
  }

  public void show() {
    final Activity activity = NB.getInstance().getActivity();
    // The label is read now, so a setLable after this call does not change a show already queued.
    final String lable = mLable;
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (mDialog == null || mDialog.getOwnerActivity() != activity) {
          mDialog = new ProgressDialog(activity);
          mDialog.setOwnerActivity(activity);
          mDialog.setCancelable(false);
        }
        mDialog.setMessage(lable);
        mDialog.show();
      }
    });
  }

  public void hide() {
    // Copied first, so a show that replaces mDialog later does not change which dialog this hide
    // dismisses.
    final ProgressDialog dialog = mDialog;
    if (dialog != null) {
      // Dismissal runs on the dialog's own owner activity, not on NB's current one.
      dialog.getOwnerActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          dialog.dismiss();
        }
      });
    }
  }
}

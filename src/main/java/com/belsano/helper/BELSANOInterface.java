/*
 * Declares the SDK calls a game makes: registering and initialising with a context and an NBResult
 * for results, then login, role reports, payment, logout, account switching, exit and page calls,
 * plus hooks that mirror the host activity's lifecycle, new intents and activity results.
 */
package com.belsano.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.Map;

public interface BELSANOInterface {
  void registerListener(Context context, NBResult gameNBResult);

  void init(Context context, NBResult gameNBResult);

  void login();

  void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> info);

  void pay(NBPayInfo payInfo);

  void logout();

  void switchAccount();

  void exit();

  void openForum();

  void openUserCenter();

  boolean isExitGame();

  void bindPhone();

  void onStart();

  void onRestart();

  void onPause();

  void onResume();

  void onStop();

  void onDestory();

  void finish();

  void onNewIntent(Intent intent);

  void onAttachedToWindow();

  void onActivityResult(int requestCode, int resultCode, Intent data);

  void onConfigurationChanged(Configuration newConfig);
}

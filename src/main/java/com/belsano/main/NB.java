/*
 * Holds the singleton session with NB's server and turns each server answer into a numbered result
 * for the game's NBResult. initBefore stores the activity and fetches the pfid, which NBHTTP then
 * adds to every request; initAfter marks init done. loginAfter stores uid and token, which pay,
 * openUserCenter and submitServerAndRole then send. Role values from the game build up in one map
 * that the getters read. Server callbacks run on the main thread, so the fields set from answers
 * are written there.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** NB's core: the session with NB's server (pfid, uid, token), the role values and the pay state. */
public class NB {
  private static final String TAG = "NB";
  private static NB sInstance;
  /**
   * Set by initBefore; openPage uses it, and NBLoading reads it through getActivity, so both need
   * initBefore to have run first.
   */
  private Activity mActivity;
  /**
   * Null until /nb/init succeeds; getCommonReqParams puts it in every request, and NBHTTP sends a
   * null value as empty.
   */
  private String mPFid;
  /**
   * Read from the same init answer; optString makes it empty when the answer has no such key.
   */
  private String mKefuAppkey;
  /**
   * Empty rather than null while logged out, so requests and the user-center URL carry empty
   * values, not "null".
   */
  private String mUid = "";
  private String mToken = "";
  /**
   * Set only by initAfter and never cleared; loginBefore reads it.
   */
  private boolean mInited;
  /**
   * Turns true only when login succeeds and false only in logout; a failed login leaves the
   * earlier value.
   */
  private boolean mLogined;
  /**
   * True from the start of pay until finishPay runs for its answer.
   */
  private boolean mPaying;
  /**
   * Merged across submits: a key from an earlier call stays until a later call sends the same key.
   */
  private final Map<String, String> mServerRole = new HashMap<String, String>();

  public static synchronized NB getInstance() {
    if (sInstance == null) {
      sInstance = new NB();
    }
    return sInstance;
  }

  /**
   * Adds NB's server origin to the path and game id, pfid and time to params; the caller's map is
   * changed in place.
   */
  private static void post(String path, HashMap<String, String> params, NBHTTPResult result) {
    NBHTTP.getInstance().post(ConstNB.SERVER + path, NBHTTP.getCommonReqParams(params), result);
  }

  private static Map<String, String> failure(JSONObject json) {
    Map<String, String> result = new HashMap<String, String>();
    // Only the server's msg is passed on, empty when absent; for a network error NBHTTP puts the
    // exception text there.
    result.put("msg", json.optString("msg"));
    return result;
  }

  /** Answers okCode on the server's success and failCode, with its message, otherwise. */
  private static NBHTTPResult answer(final NBResult result, final int okCode, final int failCode) {
    return new NBHTTPResult() {
      @Override public void onSuccess(JSONObject json) {
        // On success the server's data is dropped and only the code reaches the game.
        result.onResult(okCode, NBResult.DEFAULT_RESULT);
      }

      @Override public void onFailed(JSONObject json) {
        result.onResult(failCode, failure(json));
      }
    };
  }

  /** Asks NB's server for the game's settings: 102 with the pfid, or 101. */
  public void initBefore(Activity activity, final NBResult result) {
    // Stored before the request, so the activity is set even when init fails.
    mActivity = activity;
    post("/nb/init", new HashMap<String, String>(), new NBHTTPResult() {
      @Override public void onSuccess(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // optString gives empty strings for keys missing from data.
        mPFid = data.optString("pfid");
        mKefuAppkey = data.optString("kefu_appkey");
        Map<String, String> initResult = new HashMap<String, String>();
        initResult.put("pfid", mPFid);
        // 102 means the settings arrived; mInited stays false until the game calls initAfter.
        result.onResult(102, initResult);
      }

      @Override public void onFailed(JSONObject json) {
        result.onResult(101, failure(json));
      }
    });
  }

  /**
   * Reports 100 with the pfid fetched earlier, which is null if initBefore has not yet succeeded.
   */
  public void initAfter(NBResult result) {
    mInited = true;
    Map<String, String> initResult = new HashMap<String, String>();
    initResult.put("pfid", mPFid);
    result.onResult(100, initResult);
  }

  public void loginBefore(NBResult result) {
    // 202 once initAfter has run, 201 before; nothing else is checked.
    result.onResult(mInited ? 202 : 201, NBResult.DEFAULT_RESULT);
  }

  /** Sends the platform's openid to NB's server: 200 with NB's uid and token, or 201. */
  public void loginAfter(Map<String, String> pf_params, final NBResult result) {
    // Copied, so the common fields added by post do not change the caller's map.
    post("/nb/login", new HashMap<String, String>(pf_params), new NBHTTPResult() {
      @Override public void onSuccess(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        mUid = data.optString("uid");
        mToken = data.optString("token");
        // Set only after uid and token are stored, so isLogined never reports true with an empty
        // session from this path.
        mLogined = true;
        Map<String, String> loginResult = new HashMap<String, String>();
        loginResult.put("uid", mUid);
        loginResult.put("token", mToken);
        result.onResult(200, loginResult);
      }

      @Override public void onFailed(JSONObject json) {
        result.onResult(201, failure(json));
      }
    });
  }

  /**
   * Only clears the local session; no request is sent, and pfid, init state and role values stay.
   */
  public void logout() {
    mUid = "";
    mToken = "";
    mLogined = false;
  }

  /** Asks NB's server for an order: 302 with its id and amount in fen, or 303. */
  public void pay(NBPayInfo payInfo, final NBResult result) {
    // Set before sending; finishPay clears it on either answer.
    mPaying = true;
    HashMap<String, String> params = payInfo.toParams();
    // Empty strings when not logged in, since logout and the defaults hold empty, not null.
    params.put("uid", mUid);
    params.put("token", mToken);
    post("/nb/pay", params, new NBHTTPResult() {
      @Override public void onSuccess(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        Map<String, String> payResult = new HashMap<String, String>();
        payResult.put("sdkOrderId", data.optString("sdk_order_id"));
        payResult.put("sdkOrderAmount", data.optString("order_amount"));
        // The amount is passed on as the server's order_amount string, in fen.
        finishPay(302, payResult, result);
      }

      @Override public void onFailed(JSONObject json) {
        finishPay(303, failure(json), result);
      }
    });
  }

  /**
   * Used by both outcomes: it clears mPaying and hides the loading dialog before the game's
   * listener runs, so the listener already sees isPaying false.
   */
  private void finishPay(int code, Map<String, String> payResult, NBResult result) {
    mPaying = false;
    NBLoading.getInstance().hide();
    result.onResult(code, payResult);
  }

  /** Keeps the values the game reports and reports them, with the type, to NB's server. */
  public void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> info) {
    // Merging before the copy makes each report carry every role value known so far, not just this
    // call's.
    mServerRole.putAll(info);
    HashMap<String, String> params = new HashMap<String, String>(mServerRole);
    // Put after the copy, so type (the enum name, e.g. ENTER_GAME) and uid replace any keys of
    // those names in info.
    params.put("type", submitType.name());
    params.put("uid", mUid);
    post("/nb/role", params, new NBHTTPResult() {
      // Success is ignored and failure is only logged, so the game gets no result code for role
      // reports.
      @Override public void onSuccess(JSONObject json) {
      }

      @Override public void onFailed(JSONObject json) {
        NBUtils.log(TAG, "submitServerAndRole failed: " + json);
      }
    });
  }

  public void getAuthCode(String mobile, String uid, NBResult result) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("mobile", mobile);
    params.put("uid", uid);
    // 600 when the server accepts the request for a code, 601 with its message otherwise.
    post("/nb/auth_code", params, answer(result, 600, 601));
  }

  public void bindMobile(String mobile, String uid, String code, NBResult result) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("mobile", mobile);
    params.put("uid", uid);
    params.put("code", code);
    // 602 when the phone is bound, 603 with the server's message otherwise.
    post("/nb/bind_mobile", params, answer(result, 602, 603));
  }

  /** 604 when the account has a phone bound, 605 when not (or when the server can't tell). */
  public void bindMobileCheck(String uid, String token, final NBResult result) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("uid", uid);
    params.put("token", token);
    post("/nb/bind_check", params, new NBHTTPResult() {
      @Override public void onSuccess(JSONObject json) {
        // A success answer whose data lacks bound, or has it false, gives 605, since optBoolean
        // defaults to false.
        result.onResult(json.optJSONObject("data").optBoolean("bound") ? 604 : 605, NBResult.DEFAULT_RESULT);
      }

      @Override public void onFailed(JSONObject json) {
        result.onResult(605, failure(json));
      }
    });
  }

  private void openPage(String url) {
    // Sends an ACTION_VIEW intent from the activity set by initBefore; whatever app handles the
    // URL opens the page.
    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  public void openForum() {
    openPage(ConstNB.SERVER + "/forum?game_id=" + ConstNB.GAME_ID);
  }

  public void openUserCenter() {
    // uid and token are URL-encoded so reserved characters survive as query values; both are empty
    // when logged out.
    openPage(ConstNB.SERVER + "/user?game_id=" + ConstNB.GAME_ID + "&uid=" + Uri.encode(mUid) + "&token="
        + Uri.encode(mToken));
  }

  public void exit() {
    // Only logs; nothing is closed or sent.
    NBUtils.log(TAG, "exit");
  }

  public Activity getActivity() {
    return mActivity;
  }

  public String getKefuAppkey() {
    return mKefuAppkey;
  }

  public String getPFid() {
    return mPFid;
  }

  public String getPFUid() {
    // The uid stored by loginAfter; empty before login and after logout.
    return mUid;
  }

  public String getNBToken() {
    return mToken;
  }

  public boolean isInited() {
    return mInited;
  }

  public boolean isLogined() {
    return mLogined;
  }

  public boolean isPaying() {
    return mPaying;
  }

  public String getServerId() {
    // Each role getter returns null until some submit has carried its key, here serverId.
    return mServerRole.get("serverId");
  }

  public String getServerName() {
    return mServerRole.get("serverName");
  }

  public String getRoleId() {
    return mServerRole.get("roleId");
  }

  public String getRoleName() {
    return mServerRole.get("roleName");
  }

  public String getRoleLevel() {
    return mServerRole.get("roleLevel");
  }

  public String getRoleCreateTime() {
    return mServerRole.get("roleCreateTime");
  }

  // NB keeps no state of its own across the activity's lifecycle.
  public void onStart() {
  }

  public void onRestart() {
  }

  public void onPause() {
  }

  public void onResume() {
  }

  public void onStop() {
  }

  public void onDestory() {
  }

  public void finish() {
  }

  public void onNewIntent(Intent intent) {
  }

  public void onAttachedToWindow() {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onConfigurationChanged(Configuration newConfig) {
  }
}

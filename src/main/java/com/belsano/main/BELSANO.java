/*
 * Bridges a game to the NB platform layer and the YSDK login and payment library, reporting each
 * outcome to the game's NBResult listener as a numeric code. init() runs NB's pre-init, then
 * starts TrackingIO, the Unicorn customer-service library and YSDK, then runs NB's post-init.
 * login() runs NB's pre-login, shows a QQ/WeChat choice dialog, and hands the YSDK openid to NB
 * for verification. pay() creates an NB order, charges it through YSDKApi.recharge and confirms
 * delivery with a server POST; charged orders stay in shared preferences until delivery succeeds,
 * and each successful login retries them. The YSDK session lives in static fields that the login
 * listener writes and that payment and delivery read, so init (which calls registerListener) must
 * run before the methods that use the activity.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.BELSANOInterface;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.reyun.sdk.TrackingIO;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserApi;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BELSANO implements BELSANOInterface {
  private static final String TAG = "BELSANO";
  private static BELSANO sInstance = null;
  /**
   * Activity stored by registerListener and used for toasts, dialogs, preferences and YSDK calls,
   * so the code below needs it set first.
   */
  private static Activity sContext;
  /**
   * Receives the codes this class reports: 100/101 from init, 200/201 from login, 300/301 from
   * pay, 400 from logout and 500 from exit.
   */
  private static NBResult sGameNBResult;
  /**
   * Becomes true only when initPFSDK finds a non-empty TrackingIO key, and it guards every
   * TrackingIO call.
   */
  private static Boolean isTrackingIO = false;
  /**
   * YSDK session values are written on a successful QQ or WeChat login and reset by logout();
   * pay() and paySuccess() copy them into request parameters, so they describe whichever account
   * logged in last.
   */
  private static int sQQLoginType;
  private static String sQQOpenKey;
  private static String sQQPf;
  private static String sQQPfKey;
  private static String sQQopenID;
  /**
   * Login timeout timer, non-null only from a login button press until the next OnLoginNotify
   * cancels it.
   */
  private static Timer sTencentTimer;
  /**
   * Built once, on first use, and reused by each later login.
   */
  private static Dialog loginSelectDialog;
  /**
   * Preference key of the string set of sdk order ids that YSDK has charged but the delivery
   * server has not yet confirmed.
   */
  private final String SP_KEY = "mOrderId";
  /**
   * Set in the 302 branch of pay(), then read by the recharge callback and by the 304 branch.
   */
  private int price;

  /**
   * The method is synchronized, so concurrent first calls all get the same instance.
   */
  public static synchronized BELSANO getInstance() {
    if (sInstance == null) {
      synchronized (BELSANO.class) {
        if (sInstance == null) {
          sInstance = new BELSANO();
        }
      }
    }
    return sInstance;
  }

  /**
   * The cast requires context to be an Activity.
   */
  @Override public void registerListener(Context context, NBResult gameNBResult) {
    sContext = (Activity) context;
    sGameNBResult = gameNBResult;
  }

  @Override public void init(Context context, NBResult gameNBResult) {
    NBUtils.log(TAG, "初始化");
    // A repeated init reports 100 with the pfid straight to the listener passed in, and leaves the
    // stored activity and listener unchanged.
    if (NB.getInstance().isInited()) {
      NBUtils.log(TAG, "!!!重复初始化!!!");
      Map<String, String> result = new HashMap<>();
      result.put("pfid", NB.getInstance().getPFid());
      gameNBResult.onResult(100, result);
      return;
    }
    // The listener is registered before NB's pre-init, because the platform libraries start only
    // when pre-init answers 102; any other code is passed on as 101 with NB's result map.
    registerListener(context, gameNBResult);
    NB.getInstance().initBefore(sContext, new NBResult() {
      @Override public void onResult(int nbResultCode, Map<String, String> result) {
        switch (nbResultCode) {
          case 102:
            initPFSDK();
            break;
          default:
            sGameNBResult.onResult(101, result);
        }
      }
    });
  }

  private void initPFSDK() {
    // TrackingIO stays off when no app key is configured.
    if (!ConstSDK.TKIO_APPKEY.isEmpty()) {
      isTrackingIO = true;
      TrackingIO.initWithKeyAndChannelId(sContext, ConstSDK.TKIO_APPKEY, NBUtils.getCHID(sContext));
    }
    initKefu(sContext);
    // YSDKApi.onCreate runs only on this path, which is why the lifecycle forwards below call YSDK
    // only once NB reports inited.
    YSDKApi.onCreate(sContext);
    YSDKApi.handleIntent(sContext.getIntent());
    YSDKApi.setUserListener(new UserListener() {
      // Handles both auto and manual logins; the timer is cancelled first so the 30-second timeout
      // cannot also report 201 after this outcome.
      @Override public void OnLoginNotify(UserLoginRet ret) {
        NBUtils.log(TAG, "OnLoginNotify:" + ret.flag);
        if (sTencentTimer != null) {
          sTencentTimer.cancel();
          sTencentTimer = null;
        }
        switch (ret.flag) {
          case 0:
            NBUtils.log(TAG, "ysdk登录成功：" + ret.flag + " ; sQQLoginType :" + ret.platform);
            // A success on any other platform is ignored: nothing is reported, and the timeout is
            // already cancelled.
            if (ret.platform == ePlatform.QQ.val() || ret.platform == ePlatform.WX.val()) {
              if (loginSelectDialog != null && loginSelectDialog.isShowing()) {
                loginSelectDialog.dismiss();
              }
              // Only a new openid starts NB login verification. The same openid means YSDK
              // refreshed its tokens, so only the stored session values change. sQQopenID is null
              // before the first login and "" after logout or a failed verification, so each counts
              // as a change.
              Boolean openIdChange = true;
              if (ret.open_id.equals(sQQopenID)) {
                openIdChange = false;
              }
              sQQLoginType = ret.platform;
              // A WeChat session keeps the access token and a QQ session keeps the pay token; this
              // value is sent as the open key with payments.
              sQQOpenKey = sQQLoginType == ePlatform.WX.val() ? ret.getAccessToken() : ret.getPayToken();
              sQQPf = ret.pf;
              sQQPfKey = ret.pf_key;
              sQQopenID = ret.open_id;
              if (openIdChange) {
                HashMap<String, String> pf_params = new HashMap<String, String>();
                pf_params.put("openid", sQQopenID);
                loginFinish(pf_params);
              } else {
                NBUtils.log(TAG, "OnLoginNotify:帐号刷新:" + sQQopenID);
              }
            }
            break;
          // Each of these four flags shows a toast asking the user to install or update QQ or
          // WeChat, then reports 201.
          case 1004:
            Toast.makeText(sContext, "请安装手机QQ后重试登录", Toast.LENGTH_LONG).show();
            sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
            break;
          case 1005:
            Toast.makeText(sContext, "手机QQ版本过低，请升级到最新版本", Toast.LENGTH_LONG).show();
            sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
            break;
          case 2000:
            Toast.makeText(sContext, "请安装微信App后重试登录", Toast.LENGTH_LONG).show();
            sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
            break;
          case 2001:
            Toast.makeText(sContext, "微信版本过低，请升级到最新版本", Toast.LENGTH_LONG).show();
            sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
            break;
          // An unusable local ticket goes through logout(), so the game gets 400 rather than 201.
          case 3100:
            NBUtils.log(TAG, "登录失败：Login_TokenInvalid,本地票据不可用");
            logout();
            break;
          // Any other failure reports 400 through logout() and then 201.
          default:
            NBUtils.log(TAG, "登录失败：" + ret.flag);
            logout();
            sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
            break;
        }
      }

      @Override public void OnRelationNotify(UserRelationRet ret) {
        NBUtils.log(TAG, "OnRelationNotify:" + ret.flag);
      }

      @Override public void OnWakeupNotify(WakeupRet ret) {
        NBUtils.log(TAG, "OnWakeupNotify:" + ret.flag);
      }

    });
    // Both callbacks return null, so crash reports carry no extra data.
    YSDKApi.setBuglyListener(new BuglyListener() {
      @Override public byte[] OnCrashExtDataNotify() {
        return null;
      }

      @Override public String OnCrashExtMessageNotify() {
        return null;
      }
    });

    // Runs as soon as the listeners are set, without waiting for a YSDK login.
    initFinish();
  }

  private void initFinish() {
    // Only code 100 from NB's post-init reaches the game as success, carrying the pfid.
    NB.getInstance().initAfter(new NBResult() {
      @Override public void onResult(int nbResultCode, Map<String, String> result) {
        switch (nbResultCode) {
          case 100:
            Map<String, String> initResult = new HashMap<>();
            initResult.put("pfid", NB.getInstance().getPFid());
            sGameNBResult.onResult(100, initResult);
            break;
          default:
            sGameNBResult.onResult(101, NBResult.DEFAULT_RESULT);
        }
      }
    });
  }

  @Override public void login() {
    NBUtils.log(TAG, "登录");
    // An existing NB session returns 200 at once with the stored uid and token and never touches
    // YSDK.
    if (NB.getInstance().isLogined()) {
      Toast.makeText(sContext, "帐号已登录", Toast.LENGTH_SHORT).show();
      Map<String, String> loginResult = new HashMap<>();
      loginResult.put("pfUid", NB.getInstance().getPFUid());
      loginResult.put("pfToken", NB.getInstance().getNBToken());
      sGameNBResult.onResult(200, loginResult);
      return;
    }
    // Only code 202 from NB's pre-login continues to the YSDK login; every other code reports 201.
    NB.getInstance().loginBefore(new NBResult() {
      @Override public void onResult(int nbResultCode, Map<String, String> result) {
        switch (nbResultCode) {
          case 202:
            loginPF();
            break;
          default:
            sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
            break;
        }
      }
    });
  }

  /**
   * The dialog is sized to the screen metrics read when it is first created, and later calls reuse
   * it with that size.
   */
  private void loginSelectDialogShow() {
    if (loginSelectDialog == null) {
      DisplayMetrics metric = new DisplayMetrics();
      sContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
      loginSelectDialog = new Dialog(sContext, R.style.Dialog);
      loginSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      loginSelectDialog.setContentView(R.layout.login_select);
      loginSelectDialog.setCancelable(true);
      loginSelectDialog.getWindow().setLayout(metric.widthPixels, metric.heightPixels);
      ImageButton qqLogin = loginSelectDialog.findViewById(R.id.btn_qq_login);
      ImageButton wxLogin = loginSelectDialog.findViewById(R.id.btn_wx_login);
      // Each button dismisses the dialog, starts the YSDK login for its platform and arms the
      // 30-second timeout.
      qqLogin.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          loginSelectDialog.dismiss();
          YSDKApi.login(ePlatform.QQ);
          delayCheckTencentCallback();
        }
      });
      wxLogin.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          loginSelectDialog.dismiss();
          YSDKApi.login(ePlatform.WX);
          delayCheckTencentCallback();
        }
      });
    }
    loginSelectDialog.show();
  }

  /**
   * If YSDK has a stored login record with flag 0, it auto-logs in and answers through
   * OnLoginNotify; otherwise YSDK is logged out. The choice dialog is shown in both cases, and
   * OnLoginNotify dismisses it when a QQ or WeChat login succeeds.
   */
  private void loginPF() {
    NBUtils.log(TAG, "loginPF");
    UserLoginRet ret = UserApi.getInstance().getLoginRecord();
    if (ret.flag == 0) {
      NBUtils.log(TAG, "AutoLogin");
      UserApi.getInstance().autoLogin();
    } else {
      NBUtils.log(TAG, "NormalLogin");
      YSDKApi.logout();
    }
    // Posted to the UI thread because the dialog must be created and shown there, whatever thread
    // NB's callback runs on.
    sContext.runOnUiThread(new Runnable() {
      @Override public void run() {
        loginSelectDialogShow();
      }
    });
  }

  /**
   * The timer runs as a daemon. OnLoginNotify cancels it and sets it to null, and because a
   * cancelled java.util.Timer cannot schedule again, a new one is created here. Two presses before
   * any callback put two tasks on the same timer, and one cancel stops both.
   */
  private void delayCheckTencentCallback() {
    if (sTencentTimer == null) {
      sTencentTimer = new Timer(true);
    }
    sTencentTimer.schedule(new TimerTask() {
      @Override public void run() {
        NBUtils.log(TAG, "登录超时失败");
        sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
      }
    }, 30000L);
  }

  /**
   * Hands the openid to NB for server verification and shows a loading overlay until NB answers.
   */
  private void loginFinish(Map<String, String> pf_params) {
    NBLoading.getInstance().setLable("登录验证中...").show();
    NB.getInstance().loginAfter(pf_params, new NBResult() {
      @Override public void onResult(int nbResultCode, Map<String, String> result) {
        NBLoading.getInstance().hide();
        switch (nbResultCode) {
          // On success the game first gets 200 with NB's uid and token. Then each stored,
          // unconfirmed order is retried silently with the session values OnLoginNotify has just
          // written.
          case 200:
            String pfUid = result.get("uid");
            Map<String, String> loginResult = new HashMap<>();
            loginResult.put("pfUid", pfUid);
            loginResult.put("pfToken", result.get("token"));
            sGameNBResult.onResult(200, loginResult);

            Set<String> orderSets = new HashSet<String>();
            orderSets = SharedPreferUtil.getSharedValue(sContext, SP_KEY, orderSets);
            if (!orderSets.isEmpty()) {
              for (String orderId : orderSets) {
                HashMap<String, String> gamePayResult = new HashMap<String, String>();
                // The cpOrderId and the yuan price come from the entries saved with the order in
                // the recharge callback; a missing entry falls back to "" or 0.
                String cpOrderId = SharedPreferUtil.getSharedValue(sContext, orderId, "");
                int price = SharedPreferUtil.getSharedValue(sContext, cpOrderId, 0);
                gamePayResult.put("cpOrderId", cpOrderId);
                // reqCount 1 leaves room for one delayed retry, and isPrompt false keeps the
                // loading overlay hidden.
                BELSANO.this.paySuccess(gamePayResult, orderId, false, 1, price);
              }
            }
            if (isTrackingIO) {
              TrackingIO.setLoginSuccessBusiness(sQQopenID);
            }
            break;
          // Clearing the openid makes the next YSDK login with the same account count as new, so
          // it is verified again.
          default:
            sQQopenID = "";
            sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
        }
      }
    });
  }

  /**
   * Forwards the submission to NB; none of the submit types adds any work here.
   */
  @Override public void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> info) {
    NBUtils.log(TAG, "submitServerAndRole:" + submitType + "," + info.toString());
    NB.getInstance().submitServerAndRole(submitType, info);
    NB.getInstance().getServerId();
    NB.getInstance().getServerName();
    NB.getInstance().getRoleId();
    NB.getInstance().getRoleName();
    NB.getInstance().getRoleLevel();
    NB.getInstance().getRoleCreateTime();
    switch (submitType) {
      case ENTER_GAME:
        break;
      case ROLE_LEVELUP:
        break;
      case CREATE_ROLE:
        break;
    }
  }

  /**
   * When no one is logged in, or NB already has a payment running, this only shows a toast and
   * logs; the game gets no result code.
   */
  @Override public void pay(final NBPayInfo payInfo) {
    NBUtils.log(TAG, "支付:" + payInfo.toString());
    if (!NB.getInstance().isLogined()) {
      Toast.makeText(sContext, "请先登录帐号", Toast.LENGTH_SHORT).show();
      NBUtils.log(TAG, "!!!支付:请先登录帐号!!!");
      return;
    }
    if (NB.getInstance().isPaying()) {
      Toast.makeText(sContext, "支付正在进行", Toast.LENGTH_SHORT).show();
      NBUtils.log(TAG, "!!!支付:支付正在进行!!!");
      return;
    }

    // The current YSDK session is serialized as JSON into the pay info's sdkExtra, so NB's order
    // request carries it. If the JSON step fails, sdkExtra is left unset and the order still goes
    // ahead.
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("qq_login_type", "" + sQQLoginType);
    params.put("qq_openkey", sQQOpenKey);
    params.put("qq_offerid", String.valueOf(ConstSDK.OFFER_ID));
    params.put("qq_pf", sQQPf);
    params.put("qq_pfkey", sQQPfKey);
    params.put("qq_zoneid", ConstSDK.ZONE_ID);
    try {
      JSONObject sdkExtra = new JSONObject(params);
      payInfo.setSdkExtra(sdkExtra.toString());
    } catch (Exception e) {
    }
    NBLoading.getInstance().setLable("创建订单中...").show();
    NB.getInstance().pay(payInfo, new NBResult() {
      @Override public void onResult(int nbResultCode, Map<String, String> result) {
        // cpOrderId comes from the game's own pay info rather than from NB's result, so every
        // report to the game carries the game's id.
        String sdkOrderId = result.get("sdkOrderId");
        String sdkOrderAmount = result.get("sdkOrderAmount");
        String cpOrderId = payInfo.getCpOrderId();
        Map<String, String> gamePayResult = new HashMap<>();
        gamePayResult.put("cpOrderId", cpOrderId);
        switch (nbResultCode) {
          // 304 reports success straight away, with no recharge or delivery call.
          case 304:
            NBUtils.log(TAG, "支付成功:" + gamePayResult.get("cpOrderId"));
            sGameNBResult.onResult(300, gamePayResult);
            if (isTrackingIO) {
              TrackingIO.setPaymentStart(sdkOrderId, "NBPay", "CNY", price);
              TrackingIO.setPayment(sdkOrderId, "NBPay", "CNY", price);
            }
            break;
          // 301 and any unlisted code report failure; 305 and 306 report nothing at all.
          case 301:
          default:
            sGameNBResult.onResult(301, gamePayResult);
            break;
          case 305:
          case 306:
            break;
          // 302 is the path that charges through YSDK. sdkOrderAmount is parsed as an integer,
          // divided by 100 and multiplied by PAY_RATE, so "1200" gives 12 * PAY_RATE; a null or
          // non-numeric amount throws NumberFormatException here.
          case 302:
            price = Integer.parseInt(sdkOrderAmount) / 100 * ConstSDK.PAY_RATE;

            // The pay drawable is PNG-encoded at quality 100 and passed to recharge as image
            // bytes, together with the sdk order id.
            Bitmap bmp = BitmapFactory.decodeResource(sContext.getResources(), R.drawable.pay);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] appResData = baos.toByteArray();
            YSDKApi.recharge(ConstSDK.ZONE_ID, "" + price, false, appResData, sdkOrderId, new PayListener() {
              @Override public void OnPayNotify(PayRet ret) {
                // Only ret 0 together with payState 0 counts as charged. The order is saved before
                // delivery starts, so if delivery fails, or the app stops before it ends, the
                // order is retried at the next login.
                if (ret.ret == 0) {
                  switch (ret.payState) {
                    case 0:
                      NBUtils.log(TAG, "应用宝预扣费已结束");
                      Set<String> orderSets = new HashSet<String>();
                      orderSets = SharedPreferUtil.getSharedValue(sContext, SP_KEY, orderSets);
                      // Three entries are written: the order id goes into the pending set,
                      // sdkOrderId maps to cpOrderId, and cpOrderId maps to price; loginFinish
                      // follows the same chain to read them back.
                      orderSets.add(sdkOrderId);
                      SharedPreferUtil.saveSharedValue(sContext, SP_KEY, orderSets);
                      SharedPreferUtil.saveSharedValue(sContext, sdkOrderId, cpOrderId);
                      SharedPreferUtil.saveSharedValue(sContext, cpOrderId, price);
                      paySuccess(gamePayResult, sdkOrderId, true, 1, price);
                      break;
                    default:
                      NBUtils.log(TAG, "支付失败1:" + gamePayResult.get("cpOrderId"));
                      sGameNBResult.onResult(301, gamePayResult);
                  }
                } else {
                  switch (ret.flag) {
                    // An expired session goes through logout(), so the game gets 400 for this
                    // payment instead of 301.
                    case 3100:
                      NBUtils.log(TAG, "支付失败:登录态过期，需要重新登录");
                      logout();
                      break;
                    default:
                      NBUtils.log(TAG, "支付失败2:" + gamePayResult.get("cpOrderId"));
                      sGameNBResult.onResult(301, gamePayResult);
                  }
                }
              }
            });
            break;
          // If order creation fails, a toast is shown and 301 is reported.
          case 303:
            Toast.makeText(sContext, "订单创建失败，请稍候再试.", Toast.LENGTH_SHORT).show();
            sGameNBResult.onResult(301, gamePayResult);
        }
      }
    });
  }

  /**
   * Asks the delivery server to ship the order, sending the session values and the sdk order id.
   * On success the order leaves the pending set and the game gets 300. On failure the call is
   * retried once after ten seconds; after a second failure it reports 301 and the order stays
   * pending for the next login.
   */
  private void paySuccess(final Map<String, String> gamePayResult, final String sdkOrderId, boolean isPrompt,
      final int reqCount, final int price) {
    NBUtils.log(TAG, "开始发货:" + gamePayResult.toString() + "," + sdkOrderId + "," + (isPrompt ? "true" : "false") + ","
        + reqCount + "," + price);
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("sdk_order_id", sdkOrderId);
    params.put("qq_login_type", "" + sQQLoginType);
    params.put("qq_openkey", sQQOpenKey);
    params.put("qq_offerid", String.valueOf(ConstSDK.OFFER_ID));
    params.put("qq_pf", sQQPf);
    params.put("qq_pfkey", sQQPfKey);
    params.put("qq_zoneid", ConstSDK.ZONE_ID);
    params.put("qq_openid", sQQopenID);
    // Only a live payment shows the overlay; retries and login replays run without it, and hide()
    // is still called either way.
    if (isPrompt) {
      NBLoading.getInstance().setLable("发货准备中，请勿退出游戏...").show();
    }
    NBHTTP.getInstance()
        .post("https://sdk.example/pf/qq/goods", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
          @Override public void onSuccess(JSONObject result) {
            NBUtils.log(TAG, "扣款成功:" + sdkOrderId + "," + result.toString());
            NBLoading.getInstance().hide();

            // The set is read again here, instead of reusing an earlier copy, because new payments
            // and replays may have changed it in the meantime.
            Set<String> orderSets = new HashSet<String>();
            orderSets = SharedPreferUtil.getSharedValue(sContext, SP_KEY, orderSets);
            orderSets.remove(sdkOrderId);
            SharedPreferUtil.saveSharedValue(sContext, SP_KEY, orderSets);
            sGameNBResult.onResult(300, gamePayResult);
            if (isTrackingIO) {
              TrackingIO.setPaymentStart(sdkOrderId, "NBPay", "CNY", price);
              TrackingIO.setPayment(sdkOrderId, "NBPay", "CNY", price);
            }
          }

          @Override public void onFailed(JSONObject result) {

            NBUtils.log(TAG, "扣款失败:" + result.toString());
            NBLoading.getInstance().hide();
            // reqCount starts at 1, so a failure at 1 schedules the call with 2, and a failure at
            // 2 gives up: two attempts in all.
            if (reqCount >= 2) {
              sGameNBResult.onResult(301, gamePayResult);
            } else {
              // new Handler() binds to the calling thread's Looper, so this callback must run on a
              // thread that has one.
              new Handler().postDelayed(new Runnable() {
                public void run() {
                  paySuccess(gamePayResult, sdkOrderId, false, reqCount + 1, price);
                }
              }, 10000);
            }
          }
        });
  }

  @Override public void logout() {
    NBUtils.log(TAG, "注销帐号");
    // The uid and token are read before NB.logout(), so the 400 report carries the values held
    // before that call.
    Map<String, String> logoutResult = new HashMap<>();
    logoutResult.put("pfUid", NB.getInstance().getPFUid());
    logoutResult.put("pfToken", NB.getInstance().getNBToken());
    NB.getInstance().logout();
    // The session fields go back to None and empty strings; the empty openid makes the next login
    // verify again.
    sQQLoginType = ePlatform.None.val();
    sQQOpenKey = "";
    sQQPf = "";
    sQQPfKey = "";
    sQQopenID = "";
    YSDKApi.logout();
    sGameNBResult.onResult(400, logoutResult);
  }

  /**
   * The game gets 400 from logout() before the login flow reports its own result.
   */
  @Override public void switchAccount() {
    NBUtils.log(TAG, "切换帐号");
    logout();
    login();
  }

  /**
   * Reports 500 after NB and, when enabled, TrackingIO have shut down.
   */
  @Override public void exit() {
    NBUtils.log(TAG, "退出游戏");
    NB.getInstance().exit();
    if (isTrackingIO) {
      TrackingIO.exitSdk();
    }
    sGameNBResult.onResult(500, NBResult.DEFAULT_RESULT);
  }

  @Override public void openForum() {
    NBUtils.log(TAG, "打开论坛");
    NB.getInstance().openForum();
  }

  @Override public void openUserCenter() {
    NBUtils.log(TAG, "进入用户中心");
    NB.getInstance().openUserCenter();
  }

  @Override public boolean isExitGame() {
    return false;
  }

  @Override public void bindPhone() {
    // Does nothing without an NB session. Otherwise the bind flow runs on the UI thread with the
    // current uid and token and reports to the registered listener.
    if (NB.getInstance().isLogined()) {
      sContext.runOnUiThread(new Runnable() {
        @Override public void run() {
          new NBBindPhone(sContext).start(NB.getInstance().getPFUid(), NB.getInstance().getNBToken(), sGameNBResult);
        }
      });
    }
  }

  /**
   * This method and the next two pass straight through to NB, with the registered listener as the
   * result target.
   */
  public void getAuthCode(String mobile, String uid) {
    NB.getInstance().getAuthCode(mobile, uid, sGameNBResult);
  }

  public void bindMobile(String mobile, String uid, String code) {
    NB.getInstance().bindMobile(mobile, uid, code, sGameNBResult);
  }

  public void bindMobileCheck(String uid, String token) {
    NB.getInstance().bindMobileCheck(uid, token, sGameNBResult);
  }

  @Override public void onStart() {
    NB.getInstance().onStart();
  }

  @Override public void onRestart() {
    NB.getInstance().onRestart();
    // The YSDK lifecycle calls depend on NB being inited because YSDKApi.onCreate runs only inside
    // initPFSDK; the log line runs either way.
    if (NB.getInstance().isInited()) {
      YSDKApi.onRestart(sContext);
    }
    Log.e(TAG, "YSDKApi.onRestart");
  }

  @Override public void onPause() {
    NB.getInstance().onPause();
    if (NB.getInstance().isInited()) {
      YSDKApi.onPause(sContext);
    }
    Log.e(TAG, "YSDKApi.onPause");
  }

  @Override public void onResume() {
    NB.getInstance().onResume();
    if (NB.getInstance().isInited()) {
      YSDKApi.onResume(sContext);
    }
    Log.e(TAG, "YSDKApi.onResume");
  }

  @Override public void onStop() {
    NB.getInstance().onStop();
    if (NB.getInstance().isInited()) {
      YSDKApi.onStop(sContext);
    }
    Log.e(TAG, "YSDKApi.onStop");
  }

  @Override public void onDestory() {
    NB.getInstance().onDestory();
    if (NB.getInstance().isInited()) {
      YSDKApi.onDestroy(sContext);
    }
    Log.e(TAG, "YSDKApi.onDestroy");
  }

  @Override public void finish() {
    NB.getInstance().finish();
  }

  /**
   * setIntent must come before parseIntent, which reads the activity's current intent; YSDK then
   * receives the new intent as well.
   */
  @Override public void onNewIntent(Intent intent) {
    NB.getInstance().onNewIntent(intent);
    sContext.setIntent(intent);
    parseIntent();
    YSDKApi.handleIntent(intent);
    Log.e(TAG, "YSDKApi.handleIntent");
  }

  @Override public void onAttachedToWindow() {
    NB.getInstance().onAttachedToWindow();
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    NB.getInstance().onActivityResult(requestCode, resultCode, data);
    if (NB.getInstance().isInited()) {
      YSDKApi.onActivityResult(requestCode, resultCode, data);
    }
    Log.e(TAG, "YSDKApi.onActivityResult");
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    NB.getInstance().onConfigurationChanged(newConfig);
  }

  // 在线客服
  private void addUnreadCountChangeListener(boolean register) {
    // Called only from initKefu, with register set to true.
    Unicorn.addUnreadCountChangeListener(new UnreadCountChangeListener() {
      @Override public void onUnreadCountChange(int count) {
      }
    }, register);
  }

  /**
   * Customer service starts only when NB supplies a non-null, non-empty app key, and the image
   * loader provides no bitmaps. A service notification that launched the app is then handled at
   * once.
   */
  private void initKefu(Context context) {
    String appkey = NB.getInstance().getKefuAppkey();
    if (appkey != null && !appkey.equals("")) {
      Unicorn.init(context, appkey, options(), new UnicornImageLoader() {
        @Override public Bitmap loadImageSync(String url, int width, int height) {
          return null;
        }

        @Override public void loadImage(String url, int width, int height, ImageLoaderListener listener) {
        }
      });
      parseIntent();
      addUnreadCountChangeListener(true);
    }
  }

  /**
   * When the current intent carries the customer-service notification extra, the service screen
   * opens and the intent is replaced with an empty one, so the same extra is not handled twice.
   */
  private void parseIntent() {
    if (sContext.getIntent().hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN")) {
      BELSANO.consultService(sContext, null, null, null);
      sContext.setIntent(new Intent());
    }
  }

  /**
   * Opens the service screen with a source built from the arguments; the product detail may be
   * null, and parseIntent passes null.
   */
  private static void consultService(Context context, String uri, String title, ProductDetail productDetail) {
    ConsultSource source = new ConsultSource(uri, title, null);
    source.productDetail = productDetail;
    Unicorn.openServiceActivity(context, "返回", source);
  }

  /**
   * Default options, plus a fresh status bar notification config.
   */
  private YSFOptions options() {
    YSFOptions options = new YSFOptions();
    options.statusBarNotificationConfig = new StatusBarNotificationConfig();
    return options;
  }

  /**
   * Opens customer service tagged with the app name and version, the game id and the NB uid, but
   * only when Unicorn reports the service available; otherwise nothing happens.
   */
  protected void QiYuonClick() {
    ConsultSource source = new ConsultSource("", "", "");
    source.title = "";
    source.uri = "";
    ProductDetail.Builder productDetail = new ProductDetail.Builder();
    productDetail.setTitle(NBUtils.getAppName(sContext) + NBUtils.getVersion(sContext));
    productDetail.setDesc("game_id:" + ConstNB.GAME_ID);
    productDetail.setNote("uid:" + NB.getInstance().getPFUid());
    source.productDetail = productDetail.build();
    if (Unicorn.isServiceAvailable()) {
      Unicorn.openServiceActivity(sContext, "返回", source);
    }
  }
}

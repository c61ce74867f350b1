/*
 * Hosts an HTML5 game in a full-screen WebView and links it to the BELSANO SDK. onCreate builds
 * the layout and WebView, registers the JavaScript handlers the page calls (login, logout,
 * server/role reporting, pay), then starts SDK init. The page is loaded only after init reports
 * success, because the signed URL needs the pfid that init returns. SDK results arrive in one
 * NBResult switch, which builds JSON replies and answers the page through the response callback
 * saved by the matching handler. Activity lifecycle events are forwarded to the SDK, and once the
 * player is logged in the back key goes to the SDK's exit flow.
 */
package com.belsano.h5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.floatingwindow.FloatingService;
import com.example.floatingwindow.MyWindowManager;
import com.gzsll.jsbridge.WVJBWebView;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.main.BELSANO;
import com.tencent.tmgp.tlshd.R;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {

	private static final String TAG = "H5Game";
	private WVJBWebView webView;
	/**
	 * Set true only after a login success reply has been delivered to the page; onKeyDown uses it
	 * to choose between the exit flow and reloading the page.
	 */
	private boolean isLogin = false;
	/**
	 * Static reference to the current activity, used by SDK result code that needs a Context, a
	 * Toast target or an activity to finish.
	 */
	private static Activity mContext;
	/**
	 * Response callbacks saved by the bridge handlers so that the asynchronous SDK result can
	 * later answer the page request that started it. Each new request replaces the saved one.
	 */
	private WVJBWebView.WVJBResponseCallback mLoginCallback;
	private WVJBWebView.WVJBResponseCallback mLogoutCallback;
	private WVJBWebView.WVJBResponseCallback mPayCallback;
	/**
	 * Platform id taken from the init result; loadUrl sends it, and the value "998" switches on
	 * the account-switch button, the floating window service and the extra server submission.
	 */
	private String PFID;
	private String UID;
	private RelativeLayout ll;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		ll = new RelativeLayout(getApplicationContext());
		setContentView(ll);
	
		//设置WebView布局
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		webView = new WVJBWebView(getApplicationContext());
		webView.setLayoutParams(params);
		webView.getSettings().setJavaScriptEnabled(true);
		//支持本地存储
		webView.getSettings().setDomStorageEnabled(true);
		// Forwards the page's console output to logcat with its source line. Returning true marks
		// the message as handled.
		webView.setWebChromeClient(new WebChromeClient(){
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d(TAG, cm.message() + " -- From line "
						+ cm.lineNumber() + " of "
						+ cm.sourceId() );
				return true;
			}

		});
		webView.setWebViewClient(new WebViewClient(){
			 @Override  
			 public boolean shouldOverrideUrlLoading(WebView view, final String url) {  
				Log.e(TAG, "shouldOverrideUrlLoading:"+url);
				 return super.shouldOverrideUrlLoading(view, url);  
			 }  
			
			@Override
			public void onLoadResource(WebView view, String url) {
				if(url.startsWith("https")){
					Log.e(TAG, "onLoadResource:"+url);
					// The bridge's page script signals native code by loading URLs containing
					// marker strings. The first marker asks for the bridge script to be injected,
					// the second asks native code to pull queued messages from the page. Only
					// https URLs are checked.
					if(url.indexOf("__bridge_loaded__") > 0){  
						webView.injectJavascriptFile();      
			        }else if(url.indexOf("__wvjb_queue_message__") > 0){  
				    	webView.flushMessageQueue();                               
			        } 
				}
			}
		});
		ll.addView(webView);
		// Handlers are registered before initSDK, so they already exist when the page is first
		// loaded from the init success result.
		registerHandler();
		initSDK();
	}

	
	/**
	 * Builds the game URL, signs its query string and loads it. The signature covers the query
	 * without the leading "?" or the sign field. Example: game_id 7, pfid "12", NB_DEBUG false and
	 * a clock of 1700000000123 ms give "game_id=7&pfid=12&plat=android&debug=0&time=1700000000",
	 * then "&sign=" plus the HMAC of that text. If metadata reading or signing throws, whatever
	 * query was built so far is loaded.
	 */
	private void loadUrl() {
		String url = "https://sdkv3.portal.example/h5/go?";
		String params = "";
		ApplicationInfo appInfo;
		try {
			appInfo = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			params += "game_id=" + String.valueOf(metaData.getInt("NB_GAME_ID"));
			params += "&pfid=" + this.PFID;
			params += "&plat=android";
			params += "&debug=" + (metaData.getBoolean("NB_DEBUG")? "1" : "0");
			params += "&time=" + String.valueOf(System.currentTimeMillis()/1000);
			String sign = HmacMd5(params, metaData.getString("NB_GAME_KEY"));
			params += "&sign=" + sign;
		} catch (Exception e) {
			e.printStackTrace();
		}
		webView.loadUrl(url + params);
	}

	private void initSDK() {
		// All SDK outcomes come through this one callback as a numeric code plus a string map; the
		// log text of each case names its meaning.
		BELSANO.getInstance().init(this, new NBResult() {

			@SuppressLint("NewApi")
			@Override
			public void onResult(int nbResultCode, Map<String, String> data) {
				switch (nbResultCode) {
				case 100:
					Log.e("BELSANO", "初始化成功：pfid=" + data.get("pfid"));
					MainActivity.this.PFID = data.get("pfid");
					// post runs the work on the WebView's UI thread. WebView calls must be made
					// from that thread, and the SDK callback may arrive on another one.
					MainActivity.this.webView.post(new Runnable() {
						@Override
						public void run() {
							loadUrl();
							// Runs after loadUrl, so the button is added on top of the WebView
							// that is already in the layout.
							if(MainActivity.this.PFID.equals("998")){
		                        addSwitchAccountButton();
		                    }
						}
					});
					break;
				case 101:
					Log.e("BELSANO", "初始化失败");
					Toast.makeText(MainActivity.mContext, "SDK初始化失败，请重启游戏！", Toast.LENGTH_LONG).show();
					break;
				case 200:
					Log.e("BELSANO", "登录成功:" + data.toString());
					MainActivity.this.UID = data.get("pfUid");
					// The login reply carries the platform uid and token plus the pfid from init,
					// so the page can identify the player with the platform.
					final JSONObject response = new JSONObject();
					try {
						response.put("result", "success");
						response.put("uid", MainActivity.this.UID);
						response.put("token", data.get("pfToken"));
						response.put("pfid", MainActivity.this.PFID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					MainActivity.this.webView.post(new Runnable() {
						@Override
						public void run() {
							mLoginCallback.callback(response);
							// Set inside the posted task, so back-key handling switches over only
							// after the page has received the reply.
							isLogin = true;
						}
					});
					
					if (MainActivity.this.PFID.equals("998")) {
						mContext.startService(new Intent(mContext, FloatingService.class));
					}
					
					break;
				case 201:
					Log.e("BELSANO", "登录失败");
					final JSONObject loginFail = new JSONObject();
					try {
						loginFail.put("result", "failed");
					} catch (Exception e) {
						e.printStackTrace();
					}
					MainActivity.this.webView.post(new Runnable() {
						@Override
						public void run() {
							mLoginCallback.callback(loginFail);
						}
					});
					break;
				case 300:
					Log.e("BELSANO", "支付成功：" + data.toString());
					final JSONObject paySuccess = new JSONObject();
					try {
						paySuccess.put("result", "success");
						paySuccess.put("cpOrderId",data.get("cpOrderId"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					MainActivity.this.webView.post(new Runnable() {
						@Override
						public void run() {
							// Pay results go to the callback of the most recent belsanoPay
							// request; with no pay request yet, the result is only logged.
							if(MainActivity.this.mPayCallback != null){
								MainActivity.this.mPayCallback.callback(paySuccess);
								
							}
						}
					});
					break;
				case 301:
					Log.e("BELSANO", "支付失败:" + data.toString());
					final JSONObject payFail = new JSONObject();
					try {
						payFail.put("result", "failed");
						payFail.put("cpOrderId",data.get("cpOrderId"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					MainActivity.this.webView.post(new Runnable() {
						@Override
						public void run() {
							if(MainActivity.this.mPayCallback != null){
								MainActivity.this.mPayCallback.callback(payFail);
							}
						}
					});
					break;
				case 400:
					Log.e("BELSANO", "注销成功");
					final JSONObject logoutSuccess = new JSONObject();
					try {
						logoutSuccess.put("result", "success");
						logoutSuccess.put("uid", data.get("pfUid"));
						logoutSuccess.put("token", data.get("pfToken"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					Log.e("BELSANO", "注销成功关闭悬浮窗"+logoutSuccess.toString());
					// For pfid "998" the floating window service started at login is stopped and
					// its small window removed before the page is answered.
					if (MainActivity.mContext != null && MainActivity.this.PFID.equals("998")) {
						Log.e("点击", "关闭悬浮窗且调用注销");
						Intent intent = new Intent(mContext, FloatingService.class);
						mContext.stopService(intent);
						MyWindowManager.removeSmallWindow(mContext);
					}else{
						Log.e("点击", "sContext空了啊");
					}
					
					MainActivity.this.webView.post(new Runnable() {
						@Override
						public void run() {
							// With no logout request from the page, the logout was started
							// elsewhere, for example by the switch button or the SDK, so the page
							// is reloaded to return to the login state.
							if(mLogoutCallback != null) {
								mLogoutCallback.callback(logoutSuccess);
								
							} else {
								loadUrl();
							}
						}
					});
					
					break;
				case 401:
					Log.e("BELSANO", "注销失败");
					final JSONObject logoutFail = new JSONObject();
					try {
						logoutFail.put("result", "failed");
						logoutFail.put("uid", data.get("pfUid"));
						logoutFail.put("token", data.get("pfToken"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					MainActivity.this.webView.post(new Runnable() {
						@Override
						public void run() {
							if(mLogoutCallback != null){
								mLogoutCallback.callback(logoutFail);
							}
						}
					});
					break;
				case 500:
					Log.e("BELSANO", "退出游戏");
					// The exit report is sent with an empty parameter map. The activity is then
					// finished and the process ended with System.exit, so the following break is
					// never reached.
					Map<String, String> params = new HashMap<String, String>();
					BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.EXIT_GAME, params);
					MainActivity.mContext.finish();
					System.exit(0);
					break;
				}
			}
		});
	}

	/**
	 * Each handler name is what the page script calls through the bridge. The data argument is
	 * expected to be a JSONObject; login, logout and pay keep the callback and answer later from
	 * the NBResult switch.
	 */
	private void registerHandler() {
		webView.registerHandler("belsanoLogin", new WVJBWebView.WVJBHandler() {
			@Override
			public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
				mLoginCallback = callback;
				BELSANO.getInstance().login();
			}
		});
		webView.registerHandler("belsanoLogout", new WVJBWebView.WVJBHandler() {
			@Override
			public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
				mLogoutCallback = callback;
				BELSANO.getInstance().logout();
			}
		});
		
		//上报服务器和角色信息
		webView.registerHandler("belsanoSubmitServerAndRole", new WVJBWebView.WVJBHandler() {
			@Override
			public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
				Log.e(TAG, "belsanoSubmitServerAndRole:"+data.getClass().getName()+","+data);
				JSONObject jsonObject = (JSONObject)data;
				Map<String, String> params = new HashMap<String, String>();
				
				// A missing type becomes "unknown", which matches no branch, so such a request is
				// ignored. This handler never calls its callback, so the page gets no reply.
				String submitType = jsonObject.optString("type", "unknown");
				Log.e("BELSANO", "游戏传递的 roleId1:"+jsonObject.optString("roleId"));
				if(submitType.equals("select-server")){
					params.put("serverId", jsonObject.optString("serverId"));
					params.put("serverName", jsonObject.optString("serverName"));
					params.put("cpUid",jsonObject.optString("cpUid"));
					BELSANO.getInstance().submitServerAndRole(
							NBServerRoleSubmitTypes.SELECT_SERVER, params);
				}else if(submitType.equals("create-role")){
					Log.e("BELSANO", "游戏传递的 roleId:"+jsonObject.optString("roleId"));
					params.put("roleId", jsonObject.optString("roleId"));
					params.put("roleName", jsonObject.optString("roleName"));
					params.put("roleLevel", jsonObject.optString("roleLevel"));
					params.put("roleCreateTime",jsonObject.optString("roleCreateTime"));
					params.put("cpUid",jsonObject.optString("cpUid"));
					BELSANO.getInstance().submitServerAndRole(
							NBServerRoleSubmitTypes.CREATE_ROLE, params);
					
					 // For pfid "998" a create-role report is also followed by a SELECT_SERVER
					 // report with fixed id and name "2".
					 if(MainActivity.this.PFID.equals("998")){
						 Map<String, String> serverInfo = new HashMap<String, String>();
						 serverInfo.put("serverId", "2");
						 serverInfo.put("serverName", "2");
						 BELSANO.getInstance().submitServerAndRole(
							NBServerRoleSubmitTypes.SELECT_SERVER, serverInfo);
	               }
					
				}else if(submitType.equals("select-role")){
					params.put("roleId", jsonObject.optString("roleId"));
					params.put("roleName", jsonObject.optString("roleName"));
					params.put("roleLevel",jsonObject.optString("roleLevel"));
					params.put("roleCreateTime", jsonObject.optString("roleCreateTime"));
					params.put("cpUid",jsonObject.optString("cpUid"));
					BELSANO.getInstance().submitServerAndRole(
							NBServerRoleSubmitTypes.SELECT_ROLE, params);
       
				}else if(submitType.equals("enter-game")){
					BELSANO.getInstance().submitServerAndRole(
							NBServerRoleSubmitTypes.ENTER_GAME, params);
				}else if(submitType.equals("role-levelup")){
					params.put("roleId", jsonObject.optString("roleId"));
					params.put("roleLevel",jsonObject.optString("roleLevel"));
					BELSANO.getInstance().submitServerAndRole(
							NBServerRoleSubmitTypes.ROLE_LEVELUP, params);
				}
				
			}
		});
		
		webView.registerHandler("belsanoPay", new WVJBWebView.WVJBHandler() {
			@Override
			public void request(Object data, WVJBWebView.WVJBResponseCallback callback) {
				Log.e(TAG, "belsanoPay:"+data.getClass().getName()+","+data);
				// Kept so that result code 300 or 301 can answer this request.
				mPayCallback = callback;
				JSONObject jsonObject =  (JSONObject)data;
				NBPayInfo pay = new NBPayInfo();
				pay.setCpOrderId(jsonObject.optString("cpOrderId"));
				pay.setGoodsId(jsonObject.optString("goodsId"));
				pay.setGoodsName(jsonObject.optString("goodsName"));
				pay.setGoodsDesc(jsonObject.optString("goodsDesc"));
				pay.setUnitName(jsonObject.optString("unitName"));
				// optInt yields 0 for a missing or non-numeric field, so absent counts or amounts
				// reach the SDK as 0.
				pay.setGoodsNum(jsonObject.optInt("goodsNum"));
				pay.setCoinNum(jsonObject.optInt("coinNum"));
				pay.setOrderAmount(jsonObject.optInt("orderAmount"));
				pay.setCpExtra(jsonObject.optString("cpExtra"));
				BELSANO.getInstance().pay(pay);
			}
		});
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before login, any key reloads the game page and returns false, so the key is reported as
        // not handled.
        if(isLogin) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // If the SDK reports that it handles exit itself, exit is called directly;
                // otherwise the player first confirms in a dialog. Either way the exit result
                // comes back as code 500.
                if (BELSANO.getInstance().isExitGame()) {
                	BELSANO.getInstance().exit();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("退出提示");
                    builder.setMessage("确认要退出游戏吗？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	BELSANO.getInstance().exit();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                // super.onKeyDown is not called for back, so the activity's default back handling
                // is skipped.
                return false;
            }
            return super.onKeyDown(keyCode, event);
        } else {
            loadUrl();
            return isLogin;
        }
	}
	
	/**
	 * Returns the HMAC-MD5 of value under key as lowercase hex, two digits per byte, so 32
	 * characters for the 16-byte MAC. The key is read as UTF-8 and the value as ASCII. Returns
	 * null if any step throws.
	 */
	private String HmacMd5(String value, String key){
		String sEncodedString = null;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5");
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(keySpec);

			byte[] result = mac.doFinal(value.getBytes("ASCII"));
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < result.length; ++i) {
                // Masking with 0xFF turns a negative byte into 0..255, for example byte -1 becomes
                // 255 and gives "ff".
                String hex = Integer.toHexString(result[i] & 0xFF);
                // A single-digit hex such as "a" for byte 10 is padded to "0a" so every byte takes
                // exactly two characters.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
			
			sEncodedString = sb.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return sEncodedString;
    }
	
	 /**
	  * Each lifecycle override calls super first, then the SDK method of the same event, so the
	  * SDK sees events in activity order.
	  */
	 @Override
	    protected void onRestart() {
	        super.onRestart();
	        BELSANO.getInstance().onRestart();
	    }

	 	@Override
	    protected void onPause() {
	        super.onPause();
	        BELSANO.getInstance().onPause();
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        BELSANO.getInstance().onResume();
	    }
	    
	    @Override
	    protected void onStop() {
	        super.onStop();
	        BELSANO.getInstance().onStop();
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        BELSANO.getInstance().onDestory();
	    }

	    /**
	     * Also reached from result code 500 through mContext.finish(), so the SDK is notified just
	     * before the process exits.
	     */
	    @Override
	    public void finish() {
	        super.finish();
	        BELSANO.getInstance().finish();
	    }

	    @Override
	    protected void onNewIntent(Intent intent) {
	       super.onNewIntent(intent);
	        BELSANO.getInstance().onNewIntent(intent);
	    }

	    @Override
	    public void onAttachedToWindow() {
	        super.onAttachedToWindow();
	        BELSANO.getInstance().onAttachedToWindow();
	    }

	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	       super.onActivityResult(requestCode, resultCode, data);
	        BELSANO.getInstance().onActivityResult(requestCode, resultCode, data);
	    }
	    
	    @SuppressLint("NewApi")
		private void addSwitchAccountButton(){
	    	    if (ll != null) {
	            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(140, 80); //定义布局参数
	            p.setMargins(20, 10, 20, 10);  //设置控件边缘与父布局的边距
	            // Together these rules centre the button vertically against the left edge.
	            p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);   //父布局居中
	            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);   //相对于父布局左对齐
	            Button b = new Button(getApplicationContext());  //设置浮动按钮
	            b.setText("账号切换");      //设置浮动按钮文字
	            b.setPadding(3, 3, 3, 3);                  //设置浮动按钮边缘到文本的距离
	            b.setTextSize(8.0f);                        //设置浮动按钮文本字体大小
	            b.setBackgroundResource(R.drawable.sp_xuanfu);  //设置浮动按钮背景
	            b.setLayoutParams(p);                       //将浮动按钮的布局参数传递给浮动按钮
	            b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts an SDK logout, whose result arrives as code 400 or 401, and
						// reloads the page at once.
						BELSANO.getInstance().logout();
						loadUrl();
					}
				});
	            ll.addView(b);                   //将浮动按钮添加到窗口中
	           }

	    }
	    
}

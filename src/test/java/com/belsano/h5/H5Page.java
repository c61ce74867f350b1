package com.belsano.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.belsano.helper.NBLoading;
import com.belsano.main.BELSANO;
import com.belsano.main.NB;
import com.belsano.main.NBHTTP;
import com.belsano.server.NBServer;
import com.example.floatingwindow.MyWindowManager;
import com.gzsll.jsbridge.WVJBWebView;
import com.qiyukf.unicorn.api.Unicorn;
import com.tencent.ysdk.module.user.UserApi;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Plays the game page against MainActivity, started as Android starts it, with NB's server stand-in. */
public class H5Page {
	public final NBServer server;
	public final ActivityController<? extends Activity> controller;
	public final MainActivity activity;
	public final WVJBWebView webView;
	private int callbackIds;

	private H5Page(NBServer server, ActivityController<? extends Activity> controller) {
		this.server = server;
		this.controller = controller;
		this.activity = (MainActivity) controller.get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		this.webView = (WVJBWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** Starts NB's server with the given pfid and the app on it, and waits for the game page. */
	public static H5Page open(String pfid) throws Exception {
		final H5Page page = launch(new NBServer(pfid).start());
		page.await(() -> page.url() != null);
		// The page asks for the bridge script once it has loaded.
		shadowOf(page.webView).getWebViewClient().onLoadResource(page.webView, "https://__bridge_loaded__");
		return page;
	}

	/** Points the app at the server and starts its launcher activity through the manifest. */
	public static H5Page launch(NBServer server) throws Exception {
		for (Class<?> c : new Class<?>[] {BELSANO.class, NB.class, NBHTTP.class, NBLoading.class, MainActivity.class,
				MyWindowManager.class, UserApi.class, Unicorn.class}) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, field.getType() == Boolean.class ? Boolean.FALSE
							: field.getType().isPrimitive() ? field.get(null) : null);
				}
			}
		}
		System.setProperty("nb.server", server.url());
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return new H5Page(server, Robolectric.buildActivity(main, intent).setup());
	}

	public String url() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** Sends one bridge call from the page; returns its callback id. */
	public String call(String handler, JSONObject data) throws Exception {
		String callbackId = "cb_" + (++callbackIds);
		JSONObject message = new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", callbackId);
		shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://__wvjb_queue_message__/");
		shadowOf(webView).getLastEvaluatedJavascriptCallback()
				.onReceiveValue(JSONObject.quote(new JSONArray().put(message).toString()));
		return callbackId;
	}

	/** The answer the page got for a call, or null while it has none. */
	public JSONObject answered(String callbackId) throws Exception {
		String js = shadowOf(webView).getLastEvaluatedJavascript();
		String prefix = "WebViewJavascriptBridge._handleMessageFromNative(";
		if (js == null || !js.startsWith(prefix)) {
			return null;
		}
		JSONObject message = new JSONObject(js.substring(prefix.length(), js.length() - 2));
		return callbackId.equals(message.getString("responseId")) ? message.getJSONObject("responseData") : null;
	}

	public JSONObject answer(String callbackId) throws Exception {
		JSONObject[] answer = new JSONObject[1];
		await(() -> {
			try {
				return (answer[0] = answered(callbackId)) != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return answer[0];
	}

	/** belsanoLogin, then a tap on one button of the login dialog; returns the page's answer. */
	public JSONObject login(int button) throws Exception {
		String id = call("belsanoLogin", new JSONObject());
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return answer(id);
	}

	/** Runs the main thread, and the server's answers that reach it, until done holds. */
	public void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

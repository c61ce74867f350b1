/*
 * Checks, through H5Page's bridge calls and dialog taps against a running NBServer, how the app
 * loads the game page and handles login. The tests cover the signed start URL, a failed init while
 * the server is stopped, a repeated login, logout and a second account, a login while the server
 * is down, and a switch of account started from native code. Each test opens its own page, with
 * the listed statics reset by H5Page.launch and a new server whose uids begin at 10001.
 */
package com.belsano.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.belsano.main.BELSANO;
import com.belsano.main.NB;
import com.belsano.server.NBServer;
import com.tencent.tmgp.tlshd.R;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void startLoadsTheGameUrlSignedWithTheGameKey() throws Exception {
		H5Page page = H5Page.open("7");
		// Group 1 is the query as signed, without the sign; group 2 is the time in seconds; group
		// 3 is the sign.
		Matcher url = Pattern.compile("https://sdkv3\\.portal\\.example/h5/go\\?"
				+ "(game_id=1001&pfid=7&plat=android&debug=1&time=(\\d+))&sign=(\\w+)").matcher(page.url());
		assertTrue(page.url(), url.matches());
		// The page's time must lie within 5 seconds of the test's own clock.
		assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(url.group(2)), 5);
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec("nb1001key".getBytes("UTF-8"), "HmacMD5"));
		// The sign is HmacMD5 of group 1 under the game key, written as 32 lowercase hex digits.
		// BigInteger(1, ...) reads the digest as positive, and %032x keeps its leading zeros.
		assertEquals(String.format("%032x", new BigInteger(1, mac.doFinal(url.group(1).getBytes("UTF-8")))), url.group(3));
		// The page's request for the bridge is answered with the script.
		assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge={"));
	}

	@Test
	public void initFailsWhileNBServerIsDown() throws Exception {
		// Starting and then stopping fixes a port on which nothing listens, so the app's init call
		// fails.
		NBServer server = new NBServer("1").start();
		server.stop();
		H5Page page = H5Page.launch(server);
		page.await(() -> "SDK初始化失败，请重启游戏！".equals(ShadowToast.getTextOfLatestToast()));
		// A failed init loads no game page.
		assertNull(page.url());
	}

	@Test
	public void loginIsAnsweredByNBWhileLoggedInAndAgainAfterLogout() throws Exception {
		H5Page page = H5Page.open("1");
		// The server's first openid gets uid 10001, from 10001 plus zero known openids.
		JSONObject qq = page.login(R.id.btn_qq_login);
		assertEquals("success", qq.getString("result"));
		assertEquals("1", qq.getString("pfid"));
		assertEquals("10001", qq.getString("uid"));

		JSONObject again = page.answer(page.call("belsanoLogin", new JSONObject()));
		assertEquals("帐号已登录", ShadowToast.getTextOfLatestToast());
		assertEquals(qq.getString("token"), again.getString("token"));
		// Only one /nb/login request was made, so the second answer came from the session NB
		// already held and not from the server.
		assertEquals(1, page.server.calls("/nb/login").size());

		JSONObject logout = page.answer(page.call("belsanoLogout", new JSONObject()));
		assertEquals("success", logout.getString("result"));
		assertEquals(qq.getString("uid"), logout.getString("uid"));
		assertEquals(qq.getString("token"), logout.getString("token"));

		// The WeChat button sends another openid, so the server hands out a new uid.
		JSONObject wx = page.login(R.id.btn_wx_login);
		assertEquals("success", wx.getString("result"));
		assertNotEquals(qq.getString("uid"), wx.getString("uid"));
	}

	@Test
	public void loginFailsWhenNBServerCannotBeReached() throws Exception {
		H5Page page = H5Page.open("1");
		// The server is stopped after the page loads, so init succeeds but the login request
		// cannot connect.
		page.server.stop();
		assertEquals("failed", page.login(R.id.btn_qq_login).getString("result"));
		assertFalse(NB.getInstance().isLogined());
		// A retry signs in again with the same account, which the server now verifies.
		page.server.start();
		assertEquals("success", page.answer(page.call("belsanoLogin", new JSONObject())).getString("result"));
	}

	@Test
	public void switchAccountLogsOutAndOpensTheLoginDialog() throws Exception {
		H5Page page = H5Page.open("1");
		page.login(R.id.btn_qq_login);
		// Blanking the page makes the later URL check prove that a reload happened.
		page.webView.loadUrl("about:blank");
		BELSANO.getInstance().switchAccount();
		assertFalse(NB.getInstance().isLogined());
		// With no logout request from the page, the 400 reloads the game on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.url().startsWith("https://sdkv3.portal.example/h5/go?"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_qq_login).performClick();
		page.await(() -> NB.getInstance().isLogined());
		// 10002 means the server saw a second openid, not the one behind 10001.
		assertEquals("10002", NB.getInstance().getPFUid());
	}
}

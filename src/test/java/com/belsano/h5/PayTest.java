/*
 * Drives belsanoPay and the other bridge calls after a QQ login, and checks what reaches NBServer,
 * the YSDK recharge, the log and the kept-order set. The tests cover an unpaid recharge, refused
 * orders, a paid order whose delivery fails and is kept, role reports, and the back key.
 * PaidRecharge replaces YSDKApi.recharge only in the test that names it in @Config. Elsewhere the
 * recharge is left as the app's YSDK gives it. Kept orders are read from the "mOrderId" set
 * through SharedPreferUtil, and failures are counted from log lines by tag and prefix.
 */
package com.belsano.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.belsano.main.NB;
import com.belsano.main.SharedPreferUtil;
import com.tencent.tmgp.tlshd.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/** Test code alone makes the billing stand-in answer paid, when paid() is called. */
	@Implements(YSDKApi.class)
	public static class PaidRecharge {
		/**
		 * The value of the latest recharge, held in statics shared by every test that uses this
		 * shadow.
		 */
		static String saveValue;
		static PayListener listener;

		/**
		 * The recharge only records its arguments and calls no listener, so the payment stays
		 * pending until the test calls paid().
		 */
		@Implementation
		protected static void recharge(String zoneId, String value, boolean isCanChange, byte[] appResData,
				String ysdkExtInfo, PayListener payListener) {
			saveValue = value;
			listener = payListener;
		}

		/**
		 * Must follow a recharge, because listener stays null until one is made. A PayRet with ret
		 * and payState both 0 is reported to the app as a paid recharge.
		 */
		static void paid() {
			PayRet ret = new PayRet();
			ret.ret = 0;
			ret.payState = 0;
			listener.OnPayNotify(ret);
		}
	}

	/**
	 * Every order is the same 60-coin goods; only the order id and the amount in fen change.
	 */
	private static JSONObject order(String cpOrderId, int orderAmount) throws Exception {
		return new JSONObject().put("cpOrderId", cpOrderId).put("goodsId", "g60").put("goodsName", "60元宝")
				.put("goodsNum", 1).put("coinNum", 60).put("orderAmount", orderAmount);
	}

	/**
	 * ShadowLog keeps every line of the current test, so counts grow across the steps of one test.
	 */
	private static long logs(String tag, String start) {
		return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(start)).count();
	}

	@Test
	public void unpaidRechargeAnswersFailedAfterAnOrderAtTheGamePrice() throws Exception {
		H5Page page = H5Page.open("1");
		JSONObject login = page.login(R.id.btn_qq_login);
		JSONObject answer = page.answer(page.call("belsanoPay", order("cp1", 650)));
		assertEquals("failed", answer.getString("result"));
		assertEquals("cp1", answer.getString("cpOrderId"));
		// The fields of the first request made to /nb/pay.
		Map<String, String> asked = page.server.calls("/nb/pay").get(0);
		assertEquals("650", asked.get("order_amount"));
		assertEquals(login.getString("uid"), asked.get("uid"));
		// sdk_extra is a JSON string whose qq_openkey must not be empty after a QQ login.
		assertTrue(new JSONObject(asked.get("sdk_extra")).getString("qq_openkey").length() > 0);
		// 650 fen is 6 yuan in whole yuan, at 10 coins a yuan.
		assertEquals(1, logs("YSDK", "recharge 60 in zone 1 for NB"));
		// The failed answer also clears NB's paying flag.
		assertFalse(NB.getInstance().isPaying());
	}

	@Test
	public void payIsRefusedBeforeLoginWhilePayingAndForABadOrder() throws Exception {
		H5Page page = H5Page.open("1");
		String early = page.call("belsanoPay", order("cp1", 600));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请先登录帐号", ShadowToast.getTextOfLatestToast());
		// A pay call before login gets no answer at all, only the toast.
		assertNull(page.answered(early));
		page.login(R.id.btn_qq_login);
		// The early order never reached the server, even after the login.
		assertTrue(page.server.calls("/nb/pay").isEmpty());

		// The amount 0 reaches the server, which refuses any amount not above 0 with code 3. This
		// order counts as one of the two /nb/pay requests checked at the end.
		JSONObject refused = page.answer(page.call("belsanoPay", order("cp2", 0)));
		assertEquals("订单创建失败，请稍候再试.", ShadowToast.getTextOfLatestToast());
		assertEquals("failed", refused.getString("result"));

		page.call("belsanoPay", order("cp3", 600));
		// The flag is read before anything idles the looper, so the cp3 order is still in
		// progress.
		assertTrue(NB.getInstance().isPaying());
		// A second order while one is in progress is refused with a toast and never reaches
		// /nb/pay.
		String second = page.call("belsanoPay", order("cp4", 600));
		assertEquals("支付正在进行", ShadowToast.getTextOfLatestToast());
		// The page's newest callback hears the first order's result.
		assertEquals("cp3", page.answer(second).getString("cpOrderId"));
		assertEquals(2, page.server.calls("/nb/pay").size());
	}

	@Test
	@Config(shadows = PaidRecharge.class)
	public void paidOrderIsDeliveredAndAFailedDeliveryIsRetriedOnceThenAfterLogin() throws Exception {
		H5Page page = H5Page.open("1");
		page.login(R.id.btn_qq_login);
		String first = page.call("belsanoPay", order("cp1", 600));
		page.await(() -> PaidRecharge.listener != null);
		// 600 fen is 6 yuan, which gives 60 coins.
		assertEquals("60", PaidRecharge.saveValue);
		PaidRecharge.paid();
		assertEquals("success", page.answer(first).getString("result"));
		// Delivery is one /pf/qq/goods request, after which no order is kept.
		assertEquals(1, page.server.calls("/pf/qq/goods").size());
		assertTrue(SharedPreferUtil.getSharedValue(page.activity, "mOrderId", new HashSet<String>()).isEmpty());

		// Clearing the listener makes the next await wait for the new order's recharge.
		PaidRecharge.listener = null;
		String second = page.call("belsanoPay", order("cp2", 1200));
		page.await(() -> PaidRecharge.listener != null);
		// The server stops after the recharge starts, so the delivery after payment fails.
		page.server.stop();
		PaidRecharge.paid();
		page.await(() -> logs("BELSANO", "扣款失败") == 1);
		// While the retry is pending, the page has no answer for the order.
		assertNull(page.answered(second));
		// Moving the main looper on 10 seconds lets the retry run. The second failure is followed
		// by the failed answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		page.await(() -> logs("BELSANO", "扣款失败") == 2);
		assertEquals("failed", page.answer(second).getString("result"));
		// After 30 more seconds there is still no third attempt, so the delivery is retried once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(2, logs("BELSANO", "扣款失败"));
		// The undelivered order stays in the kept set.
		assertEquals(1, SharedPreferUtil.getSharedValue(page.activity, "mOrderId", new HashSet<String>()).size());

		// The kept order is delivered after the next login.
		page.server.start();
		page.answer(page.call("belsanoLogout", new JSONObject()));
		// The page sees only its newest answer, and the delivery's may come right after the login's.
		page.call("belsanoLogin", new JSONObject());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_wx_login).performClick();
		// answer(second) waits until the latest message carries cp2's callback id. So it passes
		// only once the kept order's delivery has answered on that callback.
		JSONObject delivered = page.answer(second);
		assertEquals("success", delivered.getString("result"));
		assertEquals("cp2", delivered.getString("cpOrderId"));
		// This counts as the second delivery, and it empties the kept set.
		assertEquals(2, page.server.calls("/pf/qq/goods").size());
		assertTrue(SharedPreferUtil.getSharedValue(page.activity, "mOrderId", new HashSet<String>()).isEmpty());
	}

	@Test
	public void serverAndRoleReportsReachNB() throws Exception {
		H5Page page = H5Page.open("998");
		page.login(R.id.btn_qq_login);
		page.call("belsanoSubmitServerAndRole", new JSONObject().put("type", "select-server").put("serverId", "s1")
				.put("serverName", "一区").put("cpUid", "c1"));
		page.call("belsanoSubmitServerAndRole", new JSONObject().put("type", "create-role").put("roleId", "r1")
				.put("roleName", "侠客").put("roleLevel", "1").put("roleCreateTime", "1700000000").put("cpUid", "c1"));
		page.call("belsanoSubmitServerAndRole", new JSONObject().put("type", "select-role").put("roleId", "r1")
				.put("roleName", "侠客").put("roleLevel", "1").put("roleCreateTime", "1700000000").put("cpUid", "c1"));
		page.call("belsanoSubmitServerAndRole", new JSONObject().put("type", "enter-game"));
		page.call("belsanoSubmitServerAndRole", new JSONObject().put("type", "role-levelup").put("roleId", "r1")
				.put("roleLevel", "2"));
		page.call("belsanoSubmitServerAndRole", new JSONObject().put("type", "unknown"));
		// Six calls give six reports, the unknown type included.
		page.await(() -> page.server.calls("/nb/role").size() == 6);
		List<String> reports = new ArrayList<String>();
		for (Map<String, String> report : page.server.calls("/nb/role")) {
			assertEquals("10001", report.get("uid"));
			reports.add(report.get("type") + ":" + report.get("serverId") + ":" + report.get("roleName") + ":"
					+ report.get("roleLevel"));
		}
		// Sorting makes the check independent of the order in which reports arrive.
		reports.sort(null);
		assertEquals("[CREATE_ROLE:s1:侠客:1, ENTER_GAME:2:侠客:1, ROLE_LEVELUP:2:侠客:2, SELECT_ROLE:2:侠客:1, "
				+ "SELECT_SERVER:2:侠客:1, SELECT_SERVER:s1:null:null]", reports.toString());
		NB nb = NB.getInstance();
		// After all reports, NB holds server id and name "2", the role r1, and the level from the
		// level-up.
		assertEquals("2|2|r1|侠客|2|1700000000", nb.getServerId() + "|" + nb.getServerName() + "|" + nb.getRoleId() + "|"
				+ nb.getRoleName() + "|" + nb.getRoleLevel() + "|" + nb.getRoleCreateTime());
	}

	@Test
	public void backKeyReloadsBeforeLoginAndAsksBeforeExit() throws Exception {
		H5Page page = H5Page.open("1");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Blanking the page makes the check below show that back reloaded the game page.
		page.webView.loadUrl("about:blank");
		page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(page.url().startsWith("https://sdkv3.portal.example/h5/go?"));

		page.login(R.id.btn_qq_login);
		// After login, back shows an exit dialog instead of a reload.
		page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出提示", shadowOf(ask).getTitle().toString());
		// The negative button closes the dialog and leaves the activity running.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(page.activity.isFinishing());

		page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The current manager is kept so it can be put back in the finally block.
		SecurityManager none = System.getSecurityManager();
		// Only checkExit refuses, so System.exit throws a SecurityException that the test can
		// catch. Every other check is allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The positive button must end the process with status 0.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			fail("the process should end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restoring the manager keeps later tests able to run normally.
			System.setSecurityManager(none);
		}
		assertTrue(page.activity.isFinishing());
		// Exiting sends one EXIT_GAME report, the only /nb/role request in this test.
		page.await(() -> page.server.calls("/nb/role").size() == 1);
		assertEquals("EXIT_GAME", page.server.calls("/nb/role").get(0).get("type"));
	}
}

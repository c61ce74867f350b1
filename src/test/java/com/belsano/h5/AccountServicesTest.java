/*
 * Robolectric tests of NB's account services through the game-facing BELSANO calls: phone binding,
 * the forum and user-center pages, customer service, and lifecycle forwarding. Each test opens an
 * H5Page and waits through page.await for a toast or callback, because NBHTTP answers come from a
 * background thread by way of the main looper.
 */
package com.belsano.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.belsano.main.BELSANO;
import com.belsano.main.NB;
import com.belsano.server.NBServer;
import com.qiyukf.unicorn.api.Unicorn;
import com.tencent.tmgp.tlshd.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {

	/**
	 * A prefix match, so failure toasts that end with the server's message still match.
	 */
	private static void awaitToast(H5Page page, String start) {
		page.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start));
	}

	@Test
	public void bindPhoneSendsACodeAndBindsOnlyWithIt() throws Exception {
		H5Page page = H5Page.open("1");
		BELSANO.getInstance().bindPhone();
		// Runs queued main-thread work, so any dialog would exist by now; before login none does.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		JSONObject login = page.login(R.id.btn_qq_login);

		BELSANO.getInstance().bindPhone();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText phone = dialog.findViewById(R.id.et_phone);
		EditText code = dialog.findViewById(R.id.et_code);
		// An empty number fails the local check: a toast is shown and no code request reaches the
		// server.
		dialog.findViewById(R.id.btn_get_code).performClick();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		assertTrue(page.server.calls("/nb/auth_code").isEmpty());

		// NB's server stand-in prints the code it would text.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured only around the code request and is restored in finally, even if
		// the wait fails.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			phone.setText("13800138000");
			dialog.findViewById(R.id.btn_get_code).performClick();
			awaitToast(page, "验证码已发送");
		} finally {
			System.setOut(out);
		}
		// Reads the six-digit code printed for this number.
		Matcher sent = Pattern.compile("auth code (\\d{6}) sent to 13800138000").matcher(printed.toString("UTF-8"));
		assertTrue(sent.find());

		// Picks a code that is sure to differ from the one sent.
		code.setText(sent.group(1).equals("000000") ? "111111" : "000000");
		dialog.findViewById(R.id.btn_bind).performClick();
		awaitToast(page, "手机绑定失败");
		// A wrong code leaves the dialog open.
		assertTrue(dialog.isShowing());
		code.setText(sent.group(1));
		dialog.findViewById(R.id.btn_bind).performClick();
		awaitToast(page, "手机绑定成功");
		// The right code closes it.
		assertFalse(dialog.isShowing());

		List<Integer> check = new ArrayList<Integer>();
		NB.getInstance().bindMobileCheck(login.getString("uid"), login.getString("token"), (c, result) -> check.add(c));
		page.await(() -> !check.isEmpty());
		// After binding, the check reports 604.
		assertEquals(604, (int) check.get(0));
	}

	@Test
	public void forumAndUserCenterOpenNBPagesInTheBrowser() throws Exception {
		H5Page page = H5Page.open("1");
		JSONObject login = page.login(R.id.btn_qq_login);
		BELSANO.getInstance().openForum();
		Intent forum = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		// The forum URL carries only the game id.
		assertEquals("https://sdk.example/forum?game_id=1001", forum.getDataString());
		BELSANO.getInstance().openUserCenter();
		// The user-center URL is checked through its parsed query, so encoding of uid and token
		// does not affect the test.
		Uri user = shadowOf(page.activity).getNextStartedActivity().getData();
		assertEquals("/user", user.getPath());
		assertEquals(login.getString("uid"), user.getQueryParameter("uid"));
		assertEquals(login.getString("token"), user.getQueryParameter("token"));
	}

	@Test
	public void customerServiceGetsNBsKeyAndOpensOnceFromItsNotification() throws Exception {
		H5Page page = H5Page.open("1");
		assertTrue(Unicorn.isServiceAvailable());
		// The customer-service library's first log records its init.
		assertEquals("init kefu1001", ShadowLog.getLogsForTag("Unicorn").get(0).msg);
		// A notification intent shows the service once and removes its extra from the activity's
		// intent, so the later plain onNewIntent adds no second toast.
		page.activity.onNewIntent(new Intent().putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN", "1"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("在线客服"));
		assertFalse(page.activity.getIntent().hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN"));
		page.activity.onNewIntent(new Intent());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/**
	 * Messages logged under the YSDK tag, in order.
	 */
	private static List<String> ysdkCalls() {
		List<String> calls = new ArrayList<String>();
		ShadowLog.getLogsForTag("YSDK").forEach(log -> calls.add(log.msg));
		return calls;
	}

	@Test
	public void lifecycleReachesYSDKOnlyAfterInit() throws Exception {
		// A server that was started and then stopped makes init fail, leaving this activity
		// without init.
		NBServer down = new NBServer("1").start();
		down.stop();
		H5Page notInited = H5Page.launch(down);
		// Waits for the failure toast.
		notInited.await(() -> ShadowToast.getTextOfLatestToast() != null);
		notInited.controller.pause().stop().restart().start().resume();
		notInited.activity.onActivityResult(7, Activity.RESULT_OK, null);
		notInited.controller.pause().stop().destroy();
		// While not inited, no lifecycle call was forwarded.
		assertTrue(ysdkCalls().isEmpty());

		H5Page page = H5Page.open("1");
		// Clears the startup logs so only the calls below are compared.
		ShadowLog.clear();
		page.controller.pause().stop().restart().start().resume();
		page.activity.onActivityResult(7, Activity.RESULT_OK, null);
		page.controller.pause().stop().destroy();
		// onStart does not appear although the controller calls start.
		assertEquals("[onPause, onStop, onRestart, onResume, onActivityResult 7, onPause, onStop, onDestroy]",
				ysdkCalls().toString());
	}
}

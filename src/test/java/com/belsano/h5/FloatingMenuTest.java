/*
 * Robolectric tests of the pfid-998 extras: a switch-account button under the web view, and the
 * floating ball shown after login with its menu, drag limits and snapping to an edge. The ball is
 * found among the views the shadow WindowManager holds. FloatingService is started by hand with
 * the intent that login asked for. Touches go straight to onTouchEvent, and sleeps stand between
 * events where the ball's tap timing matters.
 */
package com.belsano.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.belsano.main.NB;
import com.example.floatingwindow.FloatingService;
import com.example.floatingwindow.FloatingView;
import com.tencent.tmgp.tlshd.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingMenuTest {

	private static Button switchButton(H5Page page) {
		// When present, the switch button is the second child of the web view's parent; otherwise
		// null.
		ViewGroup ll = (ViewGroup) page.webView.getParent();
		return ll.getChildCount() > 1 ? (Button) ll.getChildAt(1) : null;
	}

	/** Logs in with pfid 998 and starts the service that login asked for, as Android would. */
	private static FloatingView ballAfterLogin(H5Page page) throws Exception {
		page.login(R.id.btn_qq_login);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FloatingService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the test creates this one and
		// delivers the start command.
		Robolectric.buildService(FloatingService.class, started).create().startCommand(0, 1);
		return ball();
	}

	private static FloatingView ball() {
		Application app = RuntimeEnvironment.getApplication();
		// Searches every view added to the window manager; null once the ball has been removed.
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			if (view instanceof FloatingView) {
				return (FloatingView) view;
			}
		}
		return null;
	}

	private static void touch(FloatingView ball, int action, float x, float y) {
		// Delivers one event directly, with down and event times both 0.
		ball.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void switchButtonShowsFor998AndLogsOut() throws Exception {
		H5Page page = H5Page.open("998");
		Button button = switchButton(page);
		assertEquals("账号切换", button.getText().toString());
		page.login(R.id.btn_qq_login);
		// Navigates away first, so the URL check below passes only if the click loaded the portal
		// page again.
		page.webView.loadUrl("about:blank");
		button.performClick();
		assertFalse(NB.getInstance().isLogined());
		assertTrue(page.url().startsWith("https://sdkv3.portal.example/h5/go?"));
	}

	@Test
	public void ballShowsAfterLoginTogglesItsMenuAndLogsOut() throws Exception {
		H5Page page = H5Page.open("998");
		FloatingView ball = ballAfterLogin(page);
		View menu = ball.findViewById(R.id.ll_dialog);
		// The menu starts hidden, and each tap (a down and an up at the same point) toggles it.
		assertEquals(View.GONE, menu.getVisibility());
		touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
		touch(ball, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(View.VISIBLE, menu.getVisibility());
		touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
		touch(ball, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(View.GONE, menu.getVisibility());
		touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
		touch(ball, MotionEvent.ACTION_UP, 10, 10);
		// The first menu item logs out and removes the ball, and no new service is started.
		ball.findViewById(R.id.ll_one).performClick();
		assertFalse(NB.getInstance().isLogined());
		assertNull(ball());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void dragStaysOnScreenAndReleaseSlidesToTheNearerSide() throws Exception {
		H5Page page = H5Page.open("998");
		FloatingView ball = ballAfterLogin(page);
		// Waits for layout, so the ball has the width the bounds below need.
		page.await(() -> ball.getWidth() > 0);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
		DisplayMetrics screen = ball.getResources().getDisplayMetrics();
		// The largest x that keeps the ball fully on screen.
		int right = screen.widthPixels - ball.getWidth();
		touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
		// Dragging far up and left clamps to 0,0.
		touch(ball, MotionEvent.ACTION_MOVE, -5000, -5000);
		assertEquals("0,0", params.x + "," + params.y);
		touch(ball, MotionEvent.ACTION_MOVE, 5000, 5000);
		// Far down and right clamps x to right, and y to the screen height minus twice the ball's
		// height.
		assertEquals(right + "," + (screen.heightPixels - 2 * ball.getHeight()), params.x + "," + params.y);
		// The finger goes back by right minus a third of the width from its last point, and x
		// drops by the same amount from right, so clamping leaves no offset between finger and
		// ball.
		touch(ball, MotionEvent.ACTION_MOVE, 5000 - right + screen.widthPixels / 3, 5000);
		assertEquals(screen.widthPixels / 3, params.x);
		// A drag lasts longer than the 100 ms of a tap.
		Thread.sleep(150);
		touch(ball, MotionEvent.ACTION_UP, 0, 0);
		// Released left of the middle, the ball slides to x 0.
		page.await(() -> params.x == 0);
		// Released 5 px from the edge, where a tenth of the way is under a pixel.
		touch(ball, MotionEvent.ACTION_DOWN, 100, 100);
		touch(ball, MotionEvent.ACTION_MOVE, 105, 100);
		Thread.sleep(150);
		touch(ball, MotionEvent.ACTION_UP, 105, 100);
		// It still reaches 0 rather than stopping short of the edge.
		page.await(() -> params.x == 0);

		touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
		touch(ball, MotionEvent.ACTION_MOVE, screen.widthPixels * 2 / 3, 0);
		// Released two thirds across, the ball slides to the right edge.
		touch(ball, MotionEvent.ACTION_UP, 0, 0);
		page.await(() -> params.x == right);
		// A tap there opens the menu and widens the ball, which slides back and stops, so the
		// logout's removal leaves no update behind.
		touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
		touch(ball, MotionEvent.ACTION_MOVE, 0, 0);
		touch(ball, MotionEvent.ACTION_UP, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// The opened menu makes the ball wider than the space it had at x = right.
		assertTrue(ball.getWidth() > screen.widthPixels - right);
		// It slides left until its new width fits, then holds that x through a further 100 ms.
		page.await(() -> params.x == screen.widthPixels - ball.getWidth());
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.widthPixels - ball.getWidth(), params.x);
		ball.findViewById(R.id.ll_one).performClick();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void otherPfidsHaveNeitherButtonNorBall() throws Exception {
		H5Page page = H5Page.open("1");
		page.login(R.id.btn_qq_login);
		// pfid 1 gets no switch button, and login starts no service.
		assertNull(switchButton(page));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}

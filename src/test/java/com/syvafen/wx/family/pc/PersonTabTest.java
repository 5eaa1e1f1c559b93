/*
 * Logs in, switches the main screen to the person tab and exercises what it opens: choosing a
 * child, changing the password, the gesture-password dialog, clearing the cache, checking for
 * updates and signing out. Each click is followed by TestUtil.nextStarted to capture the started
 * intent, and TestUtil.start launches the next screen. Whether a session has ended is checked
 * outside the app by sending the old cookie straight to StubServer, so logout is confirmed on the
 * server's side. tearDown disconnects the application and resets StubServer so connections and
 * stored data do not carry between tests.
 */
package com.syvafen.wx.family.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.net.URLConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.ui.gesture.GesturePasswordActivity;
import com.syvafen.wx.family.ui.pc.ChooseChildrenActivity;
import com.syvafen.wx.family.ui.pc.LoginActivity;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.widget.HorizontalListView;

import stubserver.StubServer;

/** The jobs that start from the person tab of the main screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonTabTest {
	/**
	 * Preference key for the gesture switch; the steps below store "1" after switching off and "0"
	 * after switching on.
	 */
	private static final String SWITCH = "sp_gesture_pwd_switch_key3001";
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		WXApplication.getInstance().disconnect();
		StubServer.reset();
	}

	/** Opens the person tab of a main screen and returns that screen. */
	private static Activity tab(Activity main) {
		main.findViewById(R.id.main_navi_person).performClick();
		// Runs the pending main-looper work so the tab's fragment transaction has completed before
		// any views are read.
		ShadowLooper.idleMainLooper();
		return main;
	}

	private static Intent click(Activity main, int id) {
		main.findViewById(id).performClick();
		return TestUtil.nextStarted(main);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void draw(Activity a, int... points) {
		View pad = a.findViewById(R.id.gesture_locus_password_view);
		// The pad is treated as a 3 by 3 grid of square cells, sized by its shorter side.
		float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		// Emits points.length + 1 events: a down on the first point, a move for each later point,
		// and an up on the last one again; for 0,1,2,4 that is down at 0, moves to 1, 2 and 4,
		// then up at 4.
		for (int i = 0; i <= points.length; i++) {
			int p = points[Math.min(i, points.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Point p lies in column p % 3 and row p / 3 and is hit at the cell centre; point 5
			// gives x at 2.5 cells and y at 1.5 cells.
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, cell * (p % 3 + 0.5f), cell * (p / 3 + 0.5f), 0));
		}
		ShadowLooper.idleMainLooper();
	}

	/** Opens the gesture dialog from the tab, clicks one of its rows and starts the screen it opens. */
	private static Activity gesture(Activity main, int row, int type) {
		main.findViewById(R.id.gesture_password_view).performClick();
		dialog().findViewById(row).performClick();
		Intent intent = TestUtil.nextStarted(main);
		// The chosen row sets the mode passed to the gesture screen, and the mode is checked
		// before the screen starts.
		assertEquals(type, intent.getIntExtra(GesturePasswordActivity.INTENT_GESTURE_PWD_KEY, -1));
		return TestUtil.start(intent);
	}

	/** Whether the stand-in refuses a request with this cookie as having no session. */
	private static boolean ended(String cookie) {
		try {
			URLConnection c = new URL("http://papi.school-app.example/pc_secureproxy/parent/studentSelect").openConnection();
			c.setRequestProperty("Cookie", cookie);
			return new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"1002\"");
		} catch (Exception e) {
			// Any network or read failure fails the test instead of counting as an ended session.
			throw new AssertionError(e);
		}
	}

	@Test
	public void switchingTheChildFromTheTabShowsTheNewOne() {
		Activity main = tab(TestUtil.login("13800000001", "123456"));
		assertEquals("陈晓雨", text(main, R.id.children_name));
		Intent intent = click(main, R.id.myswitch_view);
		assertEquals(ChooseChildrenActivity.class.getName(), intent.getComponent().getClassName());
		Activity choose = TestUtil.start(intent);
		((HorizontalListView) choose.findViewById(R.id.choose_children_horizontal_listview)).performItemClick(null, 1, 1);
		// After the second child is picked, submitting starts a new main screen, which is opened
		// on the person tab to show the new child and class.
		choose.findViewById(R.id.choose_children_submit).performClick();
		Activity again = tab(TestUtil.start(TestUtil.nextStarted(choose)));
		assertEquals("陈晓阳", text(again, R.id.children_name));
		assertEquals("三年级(2)班", text(again, R.id.person_info_class));
	}

	@Test
	public void passwordChangedFromTheTabWorksAtTheNextLogin() {
		Activity main = tab(TestUtil.login("13800000001", "123456"));
		Intent intent = click(main, R.id.mymodify_view);
		// The change screen is opened in logged-in mode.
		assertTrue(intent.getBooleanExtra("isLogin", false));
		Activity a = TestUtil.start(intent);
		a.findViewById(R.id.code_button).performClick();
		String[] code = new String[1];
		// Waits until StubServer has issued a code; the one-element array lets the lambda pass the
		// value out.
		TestUtil.await(() -> (code[0] = StubServer.verifyCode("13800000001")) != null);
		((EditText) a.findViewById(R.id.code_edittext)).setText(code[0]);
		((EditText) a.findViewById(R.id.password_edittext)).setText("abc123");
		((EditText) a.findViewById(R.id.confirm_password_edittext)).setText("abc123");
		a.findViewById(R.id.common_title_right).performClick();
		// Saving finishes the screen and returns to login, and the next login must then succeed
		// with the new password.
		assertEquals(LoginActivity.class.getName(), TestUtil.nextStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
		TestUtil.login("13800000001", "abc123");
	}

	@Test
	public void gestureIsChangedSwitchedOffAndOnAndAForgottenOneLogsOut() {
		Activity main = tab(TestUtil.login("13800000001", "123456"));
		// Turns the switch on and stores the pattern 0,1,2,4 before the dialog is used.
		SharedPreferencesUtil.saveSharedPreferences(app, SWITCH, "0");
		SharedPreferencesUtil.saveGesturePassWord(app, "0124");

		Activity change = gesture(main, R.id.gesture_setting_modify, GesturePasswordActivity.GESTURE_PWD_TYPE_CHANGE);
		// A change takes the old pattern once, then the new pattern twice.
		draw(change, 0, 1, 2, 4);
		draw(change, 3, 4, 5, 8);
		draw(change, 3, 4, 5, 8);
		assertTrue(change.isFinishing());

		Activity off = gesture(main, R.id.gesture_setting_switch, GesturePasswordActivity.GESTURE_PWD_TYPE_CLOSE);
		// Switching off needs the current pattern, which is now 3,4,5,8.
		draw(off, 3, 4, 5, 8);
		assertTrue(off.isFinishing());
		assertEquals("1", SharedPreferencesUtil.getSharedPreferences(app, SWITCH, ""));

		// With the switch off, the dialog hides the modify row.
		main.findViewById(R.id.gesture_password_view).performClick();
		assertEquals(View.GONE, dialog().findViewById(R.id.gesture_setting_modify).getVisibility());
		dialog().dismiss();
		Activity on = gesture(main, R.id.gesture_setting_switch, GesturePasswordActivity.GESTURE_PWD_TYPE_SET);
		// Switching back on means drawing a new pattern twice.
		draw(on, 6, 7, 8, 5);
		draw(on, 6, 7, 8, 5);
		assertTrue(on.isFinishing());
		assertEquals("0", SharedPreferencesUtil.getSharedPreferences(app, SWITCH, ""));

		// Captured while the session is live, so the same cookie can later show whether the server
		// ended it.
		String cookie = HttpRequestUtil.cookieHeader();
		assertFalse(ended(cookie));
		Activity forgot = gesture(main, R.id.gesture_setting_modify, GesturePasswordActivity.GESTURE_PWD_TYPE_CHANGE);
		// The forgotten-gesture path asks for confirmation, then logs out: it turns the switch
		// off, clears the stored uid and ends the server session.
		forgot.findViewById(R.id.gesture_bottom_view).performClick();
		dialog().findViewById(R.id.common_dialog_confirm).performClick();
		assertEquals(LoginActivity.class.getName(), TestUtil.nextStarted(forgot).getComponent().getClassName());
		assertEquals("1", SharedPreferencesUtil.getSharedPreferences(app, SWITCH, ""));
		assertEquals("", SharedPreferencesUtil.getSharedPreferences(app, "uid", "x"));
		// The session ends asynchronously, so the check is repeated until it holds.
		TestUtil.await(() -> ended(cookie));
	}

	@Test
	public void cacheIsClearedUpdateCheckedByHandAndLogoutAsksFirst() {
		Activity main = tab(TestUtil.login("13800000001", "123456"));
		main.findViewById(R.id.my_clear_views).performClick();
		assertEquals(app.getString(R.string.set_clear_cache_toast), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.upgrate_view).performClick();
		// With no newer release available, the manual check ends in the latest-version toast.
		TestUtil.await(() -> app.getString(R.string.set_version_update_latest_toast).equals(ShadowToast.getTextOfLatestToast()));
		// Once release 2.0 is published, the next manual check shows the new-version dialog.
		StubServer.release("2", "2.0", "0");
		main.findViewById(R.id.upgrate_view).performClick();
		TestUtil.await(() -> dialog() != null && dialog().isShowing());
		assertEquals(app.getString(R.string.ysh_new_version) + " v2.0",
				((TextView) dialog().findViewById(R.id.common_dialog_title)).getText().toString());
		dialog().dismiss();

		String cookie = HttpRequestUtil.cookieHeader();
		assertFalse(ended(cookie));
		main.findViewById(R.id.sign_out_view).performClick();
		// Cancelling keeps the main screen open; only confirming opens login, finishes the screen
		// and ends the session.
		dialog().findViewById(R.id.common_dialog_cancel).performClick();
		assertFalse(main.isFinishing());
		main.findViewById(R.id.sign_out_view).performClick();
		dialog().findViewById(R.id.common_dialog_confirm).performClick();
		assertEquals(LoginActivity.class.getName(), TestUtil.nextStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		TestUtil.await(() -> ended(cookie));
	}
}

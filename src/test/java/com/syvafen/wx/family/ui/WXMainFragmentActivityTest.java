/*
 * Covers the main screen: tab switching, the tab chosen by an intent extra, unread marks from
 * pushed chat lines and notices, the first-login gesture prompt, the update install and the
 * kick-out dialog. Most tests log in through TestUtil, which returns the main screen; others build
 * the screen themselves with specific extras. Push tests create NotificationService and wait until
 * the application reports a connection before StubServer sends anything, so each message has a
 * live connection to arrive on. tearDown disconnects and resets StubServer so a connection opened
 * in one test is not used by the next.
 */
package com.syvafen.wx.family.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.mina.service.NotificationService;
import com.syvafen.wx.family.service.database.ChildrenDBHelper;
import com.syvafen.wx.family.ui.gesture.GesturePasswordActivity;
import com.syvafen.wx.family.ui.pc.LoginActivity;
import com.syvafen.wx.family.util.SharedPreferencesUtil;

import stubserver.StubServer;

/** The main screen: tabs, gesture prompt, update and kick-out. */
@RunWith(RobolectricTestRunner.class)
public class WXMainFragmentActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		WXApplication.getInstance().disconnect();
		StubServer.reset();
	}

	private static String text(Fragment f, int id) {
		// Reads from the fragment's own view, so the fragment must already be created.
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void tabsSwitchAndThePersonTabShowsParentAndChild() {
		WXMainFragmentActivity main = (WXMainFragmentActivity) TestUtil.login("13800000001", "123456");
		main.findViewById(R.id.main_navi_person).performClick();
		// Tabs switch through a fragment transaction, so the looper is idled before anything is
		// checked.
		ShadowLooper.idleMainLooper();
		assertTrue(main.findViewById(R.id.main_navi_person).isSelected());
		assertFalse(main.findViewById(R.id.main_navi_message).isSelected());
		// Each tab's fragment is tagged with its navigation view id as a string.
		Fragment person = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.main_navi_person));
		assertTrue(person.isVisible());
		assertEquals("陈志强", text(person, R.id.username_textview));
		assertEquals("陈晓雨", text(person, R.id.children_name));
		assertEquals("三年级(2)班", text(person, R.id.person_info_class));

		main.findViewById(R.id.main_navi_contacts).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.findViewById(R.id.main_navi_contacts).isSelected());
		// Switching hides the earlier fragment rather than removing it, so the same instance is
		// still found and reports as hidden.
		assertTrue(person.isHidden());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.main_navi_contacts)).isVisible());
	}

	@Test
	public void theTabThatChooseChildrenAsksForIsShown() {
		TestUtil.login("13800000001", "123456");
		// The assertions show that index 2 selects the person tab.
		Intent intent = new Intent(app, WXMainFragmentActivity.class).putExtra("flag", false).putExtra("index", 2);
		WXMainFragmentActivity main = Robolectric.buildActivity(WXMainFragmentActivity.class, intent).setup().get();
		assertTrue(main.findViewById(R.id.main_navi_person).isSelected());
		assertFalse(main.findViewById(R.id.main_navi_message).isSelected());
	}

	@Test
	public void aChatLineForTheCurrentChildShowsTheUnreadMark() {
		WXMainFragmentActivity main = (WXMainFragmentActivity) TestUtil.login("13800000001", "123456");
		View mark = main.findViewById(R.id.main_navi_message_unread);
		assertEquals(View.GONE, mark.getVisibility());
		Robolectric.buildService(NotificationService.class).create();
		TestUtil.await(() -> WXApplication.getInstance().isConnected());
		// Sent only after the connection is up; the tab's unread mark must then become visible.
		StubServer.teacherSays("2001", "3001", "501", "明天带水彩笔");
		TestUtil.await(() -> mark.getVisibility() == View.VISIBLE);
	}

	@Test
	public void aNoticeForBothChildrenMarksTheTabAndTheOtherChildAtOnce() {
		WXMainFragmentActivity main = (WXMainFragmentActivity) TestUtil.login("13800000001", "123456");
		View mark = main.findViewById(R.id.main_navi_message_unread);
		View message = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.main_navi_message)).getView();
		View other = message.findViewById(R.id.title_switch_unread);
		Robolectric.buildService(NotificationService.class).create();
		TestUtil.await(() -> WXApplication.getInstance().isConnected());
		assertEquals(View.GONE, other.getVisibility());
		// class 101's notice reaches 501 (current) and 502 (the other child); the screen stays open
		StubServer.publish("classMsg", "运动会通知", "<p>周五运动会</p>");
		// Both marks come from the one notice, so they are awaited together.
		TestUtil.await(() -> mark.getVisibility() == View.VISIBLE && other.getVisibility() == View.VISIBLE);
		TextView school = (TextView) ((android.view.ViewGroup) message.findViewById(R.id.message_fragment_header_listview))
				.getChildAt(1).findViewById(R.id.message_listview_item_unread_text);
		// The second child of the header list shows one unread notice.
		assertEquals("1", school.getText().toString());
	}

	@Test
	public void firstLoginAsksForAGesturePassword() {
		WXMainFragmentActivity main = (WXMainFragmentActivity) TestUtil.login("13800000001", "123456");
		// The prompt appears only after a delay, so the looper runs 600 ms ahead before the
		// started screen is checked.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GesturePasswordActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isFirst", false));
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() {
		// This class has no setup hook, so the server is started and given a release here, before
		// login, so the check made at login already sees 2.0.
		StubServer.ensureStarted();
		StubServer.release("2", "2.0", "0");
		WXMainFragmentActivity main = (WXMainFragmentActivity) TestUtil.login("13800000001", "123456");
		TestUtil.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.ysh_new_version) + " v2.0",
				((TextView) dialog.findViewById(R.id.common_dialog_title)).getText().toString());
		dialog.findViewById(R.id.common_dialog_confirm).performClick();
		Intent install = TestUtil.nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// Confirming starts an install intent typed as an Android package archive.
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void kickOutOffersReLoginAndExit() {
		TestUtil.login("13800000001", "123456");
		// With a saved password and no selected child, confirming the kick-out dialog must log in
		// again and refill the selected child from the server.
		SharedPreferencesUtil.saveSharedPreferences(app, "password", "123456");
		WXApplication.getInstance().selectedItem = null;
		Intent kick = new Intent(app, WXMainFragmentActivity.class).putExtra("kickout", true)
				.putExtra("content", "您的账号在另一台设备登录");
		WXMainFragmentActivity main = Robolectric.buildActivity(WXMainFragmentActivity.class, kick).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("您的账号在另一台设备登录",
				((TextView) dialog.findViewById(R.id.common_dialog_content)).getText().toString());
		dialog.findViewById(R.id.common_dialog_confirm).performClick();
		TestUtil.await(() -> WXApplication.getInstance().selectedItem != null);
		assertEquals("501", WXApplication.getInstance().selectedItem.studentId);
		assertEquals("101", WXApplication.getInstance().selectedItem.classinfoId);

		// Built again with the same intent; this time cancelling leaves for login, clears the
		// saved password and empties the stored children for 3001.
		main = Robolectric.buildActivity(WXMainFragmentActivity.class, kick).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_cancel).performClick();
		assertEquals(LoginActivity.class.getName(), TestUtil.nextStarted(main).getComponent().getClassName());
		assertEquals("", SharedPreferencesUtil.getSharedPreferences(app, "password", "x"));
		assertTrue(new ChildrenDBHelper(app, "3001").querryChildren().isEmpty());
	}
}

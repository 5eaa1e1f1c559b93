/*
 * Drives the first screens of the app through Robolectric against StubServer: the launcher form,
 * its validation and remember-password option, the forgotten and initial password flows, and
 * choosing a child. Most tests fill the form through form(), click submit and follow the next
 * started activity with TestUtil.nextStarted, starting it with TestUtil.start when that screen
 * must be checked too. Results are read from WXApplication's fields, from SharedPreferences and
 * from the contacts database of user 3001. Preferences written by one login, such as the saved
 * child or remembered password, change what the next launch in the same test does.
 */
package com.syvafen.wx.family.ui.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.service.database.ContactsDBHelper;
import com.syvafen.wx.family.ui.WXMainFragmentActivity;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.widget.HorizontalListView;

import stubserver.StubServer;

/** The start: launcher, login, forgotten password and choosing the child. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * The account that, with password 123456, logs in as user 3001 and has two children.
	 */
	private static final String PHONE = "13800000001";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Starts the server before any activity is built; tearDown resets it so server-side
		// changes such as a reset password don't carry over.
		StubServer.ensureStarted();
	}

	@After
	public void tearDown() {
		StubServer.reset();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private LoginActivity form(String phone, String password) {
		// Builds a fully resumed login screen and fills both fields without submitting, leaving
		// validation and the click to the test.
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.login_telphone_edittext, phone);
		type(a, R.id.login_password_edittext, password);
		return a;
	}

	@Test
	public void launcherOpensThroughWXApplicationAndSavedLoginGoesOn() {
		// An ACTION_MAIN intent aimed at LoginActivity, as the launcher sends it. The first launch
		// must stay on the form and start nothing.
		Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(app, LoginActivity.class);
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		assertTrue(first.getApplication() instanceof WXApplication);
		assertTrue(first.findViewById(R.id.login_submit).isShown());
		assertNull(shadowOf(first).getNextStartedActivity());

		// After a successful login the same launch forwards to the main screen and finishes
		// itself, so the saved login is reused without the form.
		TestUtil.login(PHONE, "123456");
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		assertEquals(WXMainFragmentActivity.class.getName(), TestUtil.nextStarted(again).getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void emptyFieldAndWrongPasswordAreRefused() {
		LoginActivity a = form("", "123456");
		// The phone is checked before the password: with the phone empty the toast names the phone
		// even though a password is present.
		a.findViewById(R.id.login_submit).performClick();
		assertEquals(app.getString(R.string.ysh_telphone_empty), ShadowToast.getTextOfLatestToast());
		type(a, R.id.login_telphone_edittext, PHONE);
		type(a, R.id.login_password_edittext, "");
		a.findViewById(R.id.login_submit).performClick();
		assertEquals(app.getString(R.string.ysh_password_empty), ShadowToast.getTextOfLatestToast());

		type(a, R.id.login_password_edittext, "654321");
		// The server refuses a wrong password. The toast arrives asynchronously, nothing is
		// started, and the submit button is enabled again for a retry.
		a.findViewById(R.id.login_submit).performClick();
		TestUtil.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		assertTrue(a.findViewById(R.id.login_submit).isEnabled());
	}

	@Test
	public void loginWithTheSavedChildReachesTheMainScreen() {
		// With "502" saved under "children", the login skips the choice screen and goes straight
		// to the main screen. By then the student, its group and both children are loaded and a
		// login cookie is saved.
		SharedPreferencesUtil.saveSharedPreferences(app, "children", "502");
		LoginActivity a = form(PHONE, "123456");
		a.findViewById(R.id.login_submit).performClick();
		Intent next = TestUtil.nextStarted(a);
		assertEquals(WXMainFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("502", WXApplication.getInstance().selectStudentId);
		assertEquals("9101", WXApplication.getInstance().selectedItem.groupId);
		assertEquals("3001", WXApplication.getInstance().loginUserItem.userId);
		assertEquals(2, WXApplication.getInstance().childrenList.size());
		assertFalse(SharedPreferencesUtil.getSharedPreferences(app, "sp_key_login_cookie", "").isEmpty());

		// Starting the main screen selects the message tab and begins the contact sync, which
		// fills contactMap and the database of user 3001.
		Activity main = TestUtil.start(next);
		assertTrue(main.findViewById(R.id.main_navi_message).isSelected());
		assertTrue(main.findViewById(R.id.main_navi_contacts).isShown());
		assertTrue(main.findViewById(R.id.main_navi_person).isShown());
		TestUtil.await(() -> !WXApplication.getInstance().contactMap.isEmpty());
		assertFalse(new ContactsDBHelper(app, "3001").queryAllContactMap().isEmpty());
	}

	@Test
	public void rememberPasswordFillsTheFormNextTime() {
		LoginActivity a = form(PHONE, "123456");
		((CheckBox) a.findViewById(R.id.login_remember_checkbox)).setChecked(true);
		a.findViewById(R.id.login_submit).performClick();
		TestUtil.nextStarted(a);
		LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(PHONE, ((TextView) b.findViewById(R.id.login_telphone_edittext)).getText().toString());
		assertEquals("123456", ((TextView) b.findViewById(R.id.login_password_edittext)).getText().toString());
		assertTrue(((CheckBox) b.findViewById(R.id.login_remember_checkbox)).isChecked());

		((CheckBox) b.findViewById(R.id.login_remember_checkbox)).setChecked(false);
		b.findViewById(R.id.login_submit).performClick();
		TestUtil.nextStarted(b);
		LoginActivity c = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(PHONE, ((TextView) c.findViewById(R.id.login_telphone_edittext)).getText().toString());
		assertEquals("", ((TextView) c.findViewById(R.id.login_password_edittext)).getText().toString());
	}

	@Test
	public void theStoredUserKeepsNoPassword() {
		TestUtil.login(PHONE, "123456");
		// The user is stored in preferences as JSON; it carries the userId but not the password
		// typed at login.
		String user = SharedPreferencesUtil.getSharedPreferences(app, "user_item", "");
		assertTrue(user.contains("\"userId\":\"3001\""));
		assertFalse(user.contains("123456"));
	}

	@Test
	public void forgottenPasswordIsResetWithTheCodeThenLogsIn() {
		LoginActivity login = form("13800000003", "");
		// The forgotten-password link passes isLogin false and hands over the typed phone, which
		// the next screen keeps as the phone field's tag.
		login.findViewById(R.id.forget_password_textview).performClick();
		Intent intent = TestUtil.nextStarted(login);
		assertFalse(intent.getBooleanExtra("isLogin", true));
		Activity a = TestUtil.start(intent);
		assertEquals("13800000003", a.findViewById(R.id.telphone_edittext).getTag());
		a.findViewById(R.id.code_button).performClick();
		// A one-element array lets the lambda given to await keep the code it polls for;
		// StubServer.verifyCode is null until the code request has reached the server.
		String[] code = new String[1];
		TestUtil.await(() -> (code[0] = StubServer.verifyCode("13800000003")) != null);
		type(a, R.id.code_edittext, code[0]);
		type(a, R.id.password_edittext, "654321");
		a.findViewById(R.id.common_title_right).performClick();
		TestUtil.await(a::isFinishing);

		LoginActivity b = form("13800000003", "654321");
		// The new password works, and with no child saved this account is sent to
		// ChooseChildrenActivity.
		b.findViewById(R.id.login_submit).performClick();
		assertEquals(ChooseChildrenActivity.class.getName(), TestUtil.nextStarted(b).getComponent().getClassName());
	}

	@Test
	public void anInitialPasswordIsChangedFirstThenLoginGoesOn() {
		LoginActivity login = form("13800000004", "000004");
		// This account still has its initial password, so login leads to ForgetPasswordActivity
		// with isLogin true instead of the main screen.
		login.findViewById(R.id.login_submit).performClick();
		Intent intent = TestUtil.nextStarted(login);
		assertEquals(ForgetPasswordActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isLogin", false));
		Activity a = TestUtil.start(intent);
		a.findViewById(R.id.code_button).performClick();
		String[] code = new String[1];
		TestUtil.await(() -> (code[0] = StubServer.verifyCode("13800000004")) != null);
		type(a, R.id.code_edittext, code[0]);
		type(a, R.id.password_edittext, "000004");
		type(a, R.id.confirm_password_edittext, "000004");
		a.findViewById(R.id.common_title_right).performClick();
		// Reusing the initial password as the new one is refused by a toast synchronously, within
		// the click.
		assertEquals("新密码不能与初始密码一致", ShadowToast.getTextOfLatestToast());
		type(a, R.id.password_edittext, "246810");
		type(a, R.id.confirm_password_edittext, "246810");
		a.findViewById(R.id.common_title_right).performClick();
		// A valid change returns to LoginActivity; logging in with the new password then reaches
		// the main screen with student 504 selected.
		assertEquals(LoginActivity.class.getName(), TestUtil.nextStarted(a).getComponent().getClassName());

		assertEquals(WXMainFragmentActivity.class, TestUtil.login("13800000004", "246810").getClass());
		assertEquals("504", WXApplication.getInstance().selectStudentId);
	}

	@Test
	public void choosingAChildStoresItAndItsClassContactsThenOpensTheMainScreen() {
		LoginActivity login = form(PHONE, "123456");
		login.findViewById(R.id.login_submit).performClick();
		Intent intent = TestUtil.nextStarted(login);
		assertEquals(ChooseChildrenActivity.class.getName(), intent.getComponent().getClassName());
		Activity a = TestUtil.start(intent);
		HorizontalListView list = (HorizontalListView) a.findViewById(R.id.choose_children_horizontal_listview);
		assertEquals(2, list.getAdapter().getCount());
		// Submitting with no child picked only shows a toast. Picking position 1 and submitting
		// saves "502" under "children", sets class "101", stores the class contacts and opens the
		// main screen with a false "flag" extra.
		a.findViewById(R.id.choose_children_submit).performClick();
		assertEquals("请选择孩子", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 1, 1);
		a.findViewById(R.id.choose_children_submit).performClick();
		Intent main = TestUtil.nextStarted(a);
		assertEquals(WXMainFragmentActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(main.getBooleanExtra("flag", true));
		assertEquals("502", SharedPreferencesUtil.getSharedPreferences(app, "children", ""));
		assertEquals("101", WXApplication.getInstance().selectedItem.classinfoId);
		assertFalse(new ContactsDBHelper(app, "3001").queryAllContactMap().isEmpty());
	}
}

/*
 * Drives the account, add-parent, edit-parent, exam, score, feedback, about, help and QR share
 * screens through Robolectric, checking what they show, the toasts they raise and what StubServer
 * ends up storing. Where a screen needs a session, the test first logs in through TestUtil, then
 * builds the activity with open and waits with TestUtil.await for asynchronous loads before
 * asserting. StubServer is started before and reset after every test, so changes made by one test,
 * such as an added parent or sent feedback, do not carry into the next. The list helpers account
 * for header and footer views, so row counts refer to data rows only.
 */
package com.syvafen.wx.family.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.ExamScoreItem;
import com.syvafen.wx.family.ui.grade.GradeExamActivity;
import com.syvafen.wx.family.ui.grade.adapter.ExamScoreListAdapter;
import com.syvafen.wx.family.ui.pc.AccountInfoActivity;
import com.syvafen.wx.family.ui.pc.AddParentActivity;
import com.syvafen.wx.family.ui.pc.HelpCenterActivity;
import com.syvafen.wx.family.ui.pc.QRCodeActivity;
import com.syvafen.wx.family.ui.setting.AboutUsActivity;
import com.syvafen.wx.family.ui.setting.FeedbackActivity;

import stubserver.StubServer;

/** The person-center screens against the stand-in: parents, exams, feedback, about, help, QR share. */
@RunWith(RobolectricTestRunner.class)
public class PersonCenterScreensTest {

	@Before
	public void setUp() {
		// Started before each test because the screens below send requests as soon as they are
		// created.
		StubServer.ensureStarted();
	}

	@After
	public void tearDown() {
		// Reset after each test so new parents, deleted relations or sent feedback do not leak
		// into the next test.
		StubServer.reset();
	}

	private static <T extends Activity> T open(Class<T> c) {
		// setup() takes the activity through create, start and resume, so its views exist and any
		// loads begun in those callbacks are already under way when it is returned.
		return Robolectric.buildActivity(c).setup().get();
	}

	private static String text(View root, int id) {
		// Throws ClassCastException if the id is not a TextView; EditText ids work here too
		// because EditText extends TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// Searches the whole decor view, so ids in the title bar are found as well as those in the
		// content.
		return text(a.getWindow().getDecorView(), id);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row with no convertView, so the returned view is separate from whatever
		// the ListView displays; the position is an adapter position and includes any header
		// views.
		return list.getAdapter().getView(position, null, list);
	}

	/** Rows of the list without its header and footer views. */
	private static int rows(ListView l) {
		// For example, an adapter count of 12 with one header and one footer gives 10 data rows.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	private static boolean stored(String part, String needle) {
		// Matches against the string form of the stored part, so the needle must match how that
		// state prints, such as the quoted key in the relations checks.
		return StubServer.state(part).toString().contains(needle);
	}

	private static AccountInfoActivity accounts(String phone) {
		// Logs in with the given phone first, so the account screen loads that user's accounts.
		TestUtil.login(phone, "123456");
		AccountInfoActivity a = open(AccountInfoActivity.class);
		// The main-account name is filled in asynchronously; non-empty text shows the load has
		// finished before the test reads the list.
		TestUtil.await(() -> text(a, R.id.text_account_main).length() > 0);
		return a;
	}

	@Test
	public void mainAccountSeesAttachedParentsAndAttachedAccountOnlyTheHint() {
		// The main account sees the default hint, the attached parent as a row and one footer
		// view; the attached account sees a different hint, and its other-accounts block is
		// hidden.
		AccountInfoActivity main = accounts("13800000002");
		ListView list = (ListView) main.findViewById(R.id.list_account_info);
		assertEquals("刘芳", text(main, R.id.text_account_main));
		assertEquals(main.getString(R.string.account_hint), text(main, R.id.text_account_hint));
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("周建国", text(row(list, 1), R.id.text_account_name));

		AccountInfoActivity attached = accounts("13800000003");
		assertEquals("如果您需要修改手机号，请联系主账号家长", text(attached, R.id.text_account_hint));
		assertEquals(View.GONE, attached.findViewById(R.id.layout_other_accounts).getVisibility());
	}

	@Test
	public void addParentChecksNameAppellationAndElevenDigitPhone() {
		TestUtil.login("13800000002", "123456");
		AddParentActivity a = open(AddParentActivity.class);
		View ok = a.findViewById(R.id.common_title_right);
		// Each field is checked only after the earlier ones pass: the empty name fails first, then
		// the appellation, then the phone.
		ok.performClick();
		assertEquals("不合法的家长姓名", ShadowToast.getTextOfLatestToast());
		type(a, R.id.edit_name_input, "刘强");
		// Six characters, one more than the five the toast allows.
		type(a, R.id.edit_appellation_input, "外公外公外公");
		ok.performClick();
		assertEquals("称谓不能为空，且长度不大于5个字符", ShadowToast.getTextOfLatestToast());
		type(a, R.id.edit_appellation_input, "外公");
		// Ten digits, one short of the eleven that pass.
		type(a, R.id.edit_phone_input, "1380000000");
		ok.performClick();
		assertEquals("不合法的电话", ShadowToast.getTextOfLatestToast());
		type(a, R.id.edit_phone_input, "13800000009");
		ok.performClick();
		// The activity finishes only after the save succeeds, so waiting for isFinishing puts the
		// stored check after the request.
		TestUtil.await(a::isFinishing);
		assertTrue(stored("parents", "13800000009"));
	}

	@Test
	public void editTakesTheRowsExtrasAndDeleteAsksFirst() {
		AccountInfoActivity a = accounts("13800000002");
		ListView list = (ListView) a.findViewById(R.id.list_account_info);
		// The edit button on the attached parent's row starts the edit screen with that row's
		// student and parent ids as extras.
		row(list, 1).findViewById(R.id.button_edit).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(503, intent.getIntExtra("studentsId", 0));
		assertEquals(3003, intent.getIntExtra("parentsId", 0));
		// Robolectric only records the started intent, so the edit screen is launched from it by
		// hand.
		Activity edit = TestUtil.start(intent);
		// The edit screen is prefilled with the phone of the row it was opened from.
		assertEquals("13800000003", text(edit, R.id.edit_phone_input));
		type(edit, R.id.edit_name_input, "周国庆");
		edit.findViewById(R.id.common_title_right).performClick();
		TestUtil.await(edit::isFinishing);
		assertTrue(stored("parents", "周国庆"));

		// The delete button only opens a confirmation dialog, so the relation is still stored
		// right after the click.
		row(list, 1).findViewById(R.id.button_delete).performClick();
		assertTrue(stored("relations", "\"parentsStudentId\":14"));
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm).performClick();
		// The delete request goes out only after confirmation, and the list then empties.
		TestUtil.await(() -> rows(list) == 0);
		assertFalse(stored("relations", "\"parentsStudentId\":14"));
	}

	@Test
	public void examsAreGroupedBySemesterAndAnExamShowsItsScores() {
		TestUtil.login("13800000001", "123456");
		GradeExamActivity a = open(GradeExamActivity.class);
		ListView list = (ListView) a.findViewById(R.id.grade_listview);
		// Three exams across two semesters, shown after the grade heading.
		TestUtil.await(() -> rows(list) == 3);
		assertEquals("2025-2026学年 三年级", text(a, R.id.grade_name_text));
		int h = list.getHeaderViewsCount();
		assertEquals("2025-2026学年 上学期", text(row(list, h), R.id.grade_exam_item_semester));
		// The semester heading shows only on the first row of each semester; the second exam of
		// the same semester hides it.
		assertEquals(View.GONE, row(list, h + 1).findViewById(R.id.grade_exam_item_semester_view).getVisibility());
		assertEquals("2024-2025学年 下学期", text(row(list, h + 2), R.id.grade_exam_item_semester));

		// The header count h serves as both position and id, so the first data row is clicked,
		// which opens that exam's scores.
		list.performItemClick(null, h, h);
		Activity scores = TestUtil.start(shadowOf(a).getNextStartedActivity());
		ListView sl = (ListView) scores.findViewById(R.id.exam_score_listview);
		TestUtil.await(() -> rows(sl) == 3);
		View chinese = row(sl, sl.getHeaderViewsCount());
		assertEquals("语文", text(chinese, R.id.exam_score_subject_name));
		// Scores are shown with two decimals.
		assertEquals("92.00", text(chinese, R.id.exam_score_subject_score));
	}

	@Test
	public void aRecycledScoreRowDropsStatisticsTheNewSubjectLacks() {
		ExamScoreItem shown = new ExamScoreItem(), hidden = new ExamScoreItem();
		shown.isLowest = "1";
		shown.lowestScore = "60";
		ArrayList<ExamScoreItem> items = new ArrayList<ExamScoreItem>();
		items.add(shown);
		items.add(hidden);
		// Serves only as the adapter's context and is opened without logging in.
		Activity host = open(AboutUsActivity.class);
		ExamScoreListAdapter adapter = new ExamScoreListAdapter(host);
		adapter.setList(items);
		View v = adapter.getView(0, null, null);
		// The raw value 60 is formatted to two decimals.
		assertEquals("60.00", text(v, R.id.exam_score_lowest_score));
		adapter.getView(1, v, null);
		assertEquals("--", text(v, R.id.exam_score_lowest_score));
	}

	@Test
	public void feedbackRefusesEmptyTextSendsAndPullsOlderPages() {
		TestUtil.login("13800000001", "123456");
		FeedbackActivity a = open(FeedbackActivity.class);
		ListView list = (ListView) a.findViewById(R.id.feedback_listview);
		// One earlier entry is present before anything is sent.
		TestUtil.await(() -> rows(list) == 1);
		// Empty text is refused with a toast and nothing is added.
		a.findViewById(R.id.feedback_send).performClick();
		assertEquals("请输入您的反馈意见", ShadowToast.getTextOfLatestToast());
		// Ten more sends bring the list to eleven rows; each send is awaited before the next, and
		// i is copied to n because the lambda needs an effectively final value.
		for (int i = 2; i <= 11; i++) {
			int n = i;
			type(a, R.id.feedback_edittext, "建议" + i);
			a.findViewById(R.id.feedback_send).performClick();
			TestUtil.await(() -> rows(list) == n);
		}
		// The last sent row, at header count plus 10, is labelled as the user's own.
		assertEquals("我", text(row(list, list.getHeaderViewsCount() + 10), R.id.feedback_list_item_user_name));

		// A newly opened screen loads only ten entries, which leaves the eleventh for an older
		// page.
		ListView older = (ListView) open(FeedbackActivity.class).findViewById(R.id.feedback_listview);
		TestUtil.await(() -> rows(older) == 10);
		older.setSelection(1); // the first row flush with the top, the zero-high header left out
		TestUtil.await(() -> older.getFirstVisiblePosition() == 1);
		// A down, a 400-pixel move and an up while the first row is at the top form a pull-down,
		// which requests the older page.
		older.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		older.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 400, 0));
		older.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 400, 0));
		TestUtil.await(() -> rows(older) == 11);
		// The older entry is inserted at the top of the list.
		assertEquals("作业通知能否早点发？", text(row(older, older.getHeaderViewsCount()), R.id.feedback_list_item_user_content));
	}

	/**
	 * Puts the first data row at the top, then feeds a 400-pixel downward drag, the same gesture
	 * the previous test uses to load an older page.
	 */
	private static void pullDown(ListView list) {
		list.setSelection(1);
		TestUtil.await(() -> list.getFirstVisiblePosition() == 1);
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 400, 0));
	}

	@Test
	public void aFailedFeedbackPullAsksForTheSamePageAgain() {
		TestUtil.login("13800000001", "123456");
		FeedbackActivity a = open(FeedbackActivity.class);
		for (int i = 2; i <= 11; i++) {
			type(a, R.id.feedback_edittext, "建议" + i);
			a.findViewById(R.id.feedback_send).performClick();
			// The list is not checked here, so the send button becoming enabled again marks the
			// end of each send.
			TestUtil.await(() -> a.findViewById(R.id.feedback_send).isEnabled());
		}
		ListView older = (ListView) open(FeedbackActivity.class).findViewById(R.id.feedback_listview);
		TestUtil.await(() -> rows(older) == 10);
		// Without the session cookie the next pull fails with the expired-login toast; the removed
		// value is kept so it can be put back.
		String session = WXApplication.getInstance().cookieContiner.remove("JSESSIONID");
		pullDown(older);
		TestUtil.await(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// With the cookie restored, a second pull must still bring in the eleventh row, which
		// shows the failed page was requested again rather than skipped.
		WXApplication.getInstance().cookieContiner.put("JSESSIONID", session);
		pullDown(older);
		TestUtil.await(() -> rows(older) == 11);
	}

	@Test
	public void aboutShowsVersionDialsServiceAndOpensTheAgreement() throws Exception {
		AboutUsActivity a = open(AboutUsActivity.class);
		assertEquals("V1.0", text(a, R.id.about_version_text));
		a.findViewById(R.id.about_phone_text).performClick();
		// Tapping the number opens a confirmation dialog, and only confirming starts the call
		// intent.
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());

		a.findViewById(R.id.about_agreement_text).performClick();
		// The agreement screen loads a page from the app's assets.
		WebView web = (WebView) TestUtil.start(shadowOf(a).getNextStartedActivity()).findViewById(R.id.agreement_webview);
		assertEquals("file:///android_asset/agreement.html", shadowOf(web).getLastLoadedUrl());
		// the page is in the app's own build
		web.getContext().getAssets().open("agreement.html").close();
	}

	@Test
	public void helpCenterLoadsItsPage() throws Exception {
		WebView web = (WebView) open(HelpCenterActivity.class).findViewById(R.id.apply_webview);
		TestUtil.await(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The help URL is really fetched, and its body must contain the expected heading text, so
		// the page must be reachable from the test.
		java.net.URLConnection c = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("如何切换孩子"));
	}

	@Test
	public void qrCodeShareSheetEndsInTheAppsOwnMessage() {
		// Each share row is tried with no target app present: the first ends in a finished screen
		// and the not-installed toast, the second in the share-failed toast.
		QRCodeActivity a = open(QRCodeActivity.class);
		a.findViewById(R.id.common_title_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_wx).performClick();
		assertTrue(TestUtil.start(shadowOf(a).getNextStartedActivity()).isFinishing());
		assertEquals("您没有安装微信", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.common_title_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_qq).performClick();
		TestUtil.start(shadowOf(a).getNextStartedActivity());
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}
}

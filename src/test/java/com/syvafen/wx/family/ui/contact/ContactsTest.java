/*
 * Runs the contacts screens under Robolectric against StubServer and checks the results in three
 * places: the rendered views, the per-user contacts database reached through ContactsDBHelper, and
 * the server state that StubServer exposes. Helpers flatten a contact page into one string by
 * inflating every adapter row and joining its texts with '|', so assertions can match whole runs
 * of rows. Each test logs in again through login(), and the server is reset afterwards, so rows
 * and server lists written by one test don't reach the next. Asynchronous results are waited for
 * with TestUtil.await on a condition.
 */
package com.syvafen.wx.family.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.ContactItem;
import com.syvafen.wx.family.service.database.ContactsDBHelper;
import com.syvafen.wx.family.ui.message.ChatMessageActivity;

import stubserver.StubServer;

/** The contacts tab, a contact's card, friends, SMS/call/chat and report, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Clears StubServer after every test, so contacts and feedback written by one test are
		// gone before the next one logs in.
		StubServer.reset();
	}

	private ContactsDBHelper db() {
		// Opens a new helper on every call for user "3001", the user this login signs in as, so
		// each assertion reads the rows as they stand at that moment.
		return new ContactsDBHelper(app, "3001");
	}

	/** Logs in as 陈志强 (child 陈晓雨, class 101); the sync has stored the class and the friend 王静. */
	private Activity login() {
		Activity main = TestUtil.login("13800000001", "123456");
		// The friend count reaching one marks the end of the contact sync; asserting earlier would
		// read an empty or partial database.
		TestUtil.await(() -> db().queryFriends().size() == 1);
		// Drains every intent the login queued, so later getNextStartedActivity calls return only
		// what the test itself triggers; the loop needs no body.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		return main;
	}

	private static ContactInfoActivity card(String userId, String studentId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class)
				.putExtra("userId", userId).putExtra("studentId", studentId);
		// setup() runs create, start and resume, so the card is fully shown when returned; a test
		// that must see the first frame before the profile arrives builds with create() alone
		// instead.
		return Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Texts of every row of a page's list (header and rows drawn through the adapter). */
	private static String rows(ListView list, List<View> out) {
		// Calls getView with a null convertView for every position, so rows off screen are
		// inflated too and nothing is reused. Texts come out depth-first, each followed by '|',
		// e.g. a row with a name and a relation label gives "name|relation|"; views tagged with a
		// ContactItem go into out so a test can click them later.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			collect(list.getAdapter().getView(i, null, list), sb, out);
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb, List<View> out) {
		// The tag is checked before the type, so a tagged row is both collected and descended
		// into; any TextView subclass, buttons included, adds its text.
		if (v.getTag() instanceof ContactItem) {
			out.add(v);
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb, out);
			}
		}
	}

	private static List<ListView> pages(View root) {
		// Breadth-first walk over a list that grows while it is read. It never descends into a
		// ListView, and only lists with the page id are kept, in tree order; the tests rely on
		// that order when they take index 0 as the class page and index 1 as the next page.
		List<ListView> lists = new ArrayList<>();
		List<View> all = new ArrayList<>();
		all.add(root);
		for (int i = 0; i < all.size(); i++) {
			View v = all.get(i);
			if (v.getId() == R.id.contact_pager_view_listview) {
				lists.add((ListView) v);
			} else if (v instanceof ViewGroup && !(v instanceof ListView)) {
				for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
					all.add(((ViewGroup) v).getChildAt(j));
				}
			}
		}
		return lists;
	}

	@Test
	public void tabListsTeachersParentsAndFriendsAndReloadsOnTheSyncBroadcast() {
		Activity main = login();
		assertTrue(WXApplication.getInstance().contactMap.containsKey("2002_"));
		assertTrue(WXApplication.getInstance().contactMap.containsKey("3002_503"));
		main.findViewById(R.id.main_navi_contacts).performClick();
		// Runs the pending fragment transaction so that the contacts fragment, found by the tab id
		// as a string tag, has a view.
		ShadowLooper.idleMainLooper();
		View root = ((FragmentActivity) main).getSupportFragmentManager()
				.findFragmentByTag(String.valueOf(R.id.main_navi_contacts)).getView();
		List<ListView> lists = pages(root);
		List<View> classRows = new ArrayList<>();
		// Five rows carry a ContactItem tag; the header lines read at the start of the string
		// carry none.
		String classPage = rows(lists.get(0), classRows);
		assertTrue(classPage, classPage.startsWith("三年级(2)班|班级群聊|老师|"));
		assertTrue(classPage, classPage.contains("李明|数学老师|") && classPage.contains("家长|周子涵|妈妈|")
				&& classPage.contains("周子涵|爷爷|"));
		assertEquals(5, classRows.size());
		// Strips a leading "老师|" and every ">|" cell so that only the single friend row is
		// compared.
		assertEquals("王静|班主任|", rows(lists.get(1), new ArrayList<>()).replaceAll("^老师\\|", "").replace(">|", ""));

		// Writes the parent row straight to the database. The page keeps its old data until the
		// sync broadcast makes it reload, and idleMainLooper is what delivers that broadcast.
		db().insertItem(db().queryContactById("3002", "503"), "2");
		assertFalse(rows(lists.get(1), new ArrayList<>()).contains("周子涵"));
		app.sendBroadcast(new Intent("wx_family_notification_msg"));
		ShadowLooper.idleMainLooper();
		assertTrue(rows(lists.get(1), new ArrayList<>()).contains("家长|周子涵|妈妈|"));

		root.findViewById(R.id.contact_pager_view_group_chat_layout).performClick();
		Intent group = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatMessageActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("group", group.getStringExtra("group"));

		// The second tagged row opens the card for user 2002 with an empty studentId, the same
		// form as the "2002_" key checked above.
		classRows.get(1).performClick();
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("2002", info.getStringExtra("userId"));
		assertEquals("", info.getStringExtra("studentId"));
	}

	@Test
	public void cardShowsTheStoredContactAtOnceThenTheProfile() {
		login();
		ContactItem stored = db().queryContactById("2002", "");
		stored.name = "李明(旧)";
		db().updateInfo(stored);
		Intent intent = new Intent(app, ContactInfoActivity.class).putExtra("userId", "2002").putExtra("studentId", "");
		// create() only: the name must already come from the stored row before the profile answer
		// replaces it.
		ContactInfoActivity teacher = Robolectric.buildActivity(ContactInfoActivity.class, intent).create().get();
		assertEquals("李明(旧)", text(teacher, R.id.contact_info_name));
		// When the profile arrives it overwrites both the view and the stored row, and it sets the
		// stored flag to "1".
		TestUtil.await(() -> "李明".equals(text(teacher, R.id.contact_info_name)));
		assertEquals("男", text(teacher, R.id.contact_info_sex));
		assertEquals(View.VISIBLE, teacher.findViewById(R.id.contact_info_phone_layout).getVisibility());
		assertTrue(text(teacher, R.id.contact_info_class).startsWith("三年级(2)班"));
		assertEquals("李明", db().queryContactById("2002", "").name);
		assertEquals("1", db().queryContactById("2002", "").flag);

		ContactInfoActivity parent = card("3002", "503");
		// A parent card shows the name with the relation in full-width brackets and hides the sex
		// row.
		assertEquals("周子涵（妈妈）", text(parent, R.id.contact_info_name));
		assertEquals(View.GONE, parent.findViewById(R.id.contact_info_sex_layout).getVisibility());

		// not stored (opened from a chat): no "null" before the profile comes
		db().deleteContacts();
		ContactInfoActivity unknown = card("2003", "");
		assertFalse(text(unknown, R.id.contact_info_name).contains("null"));
		TestUtil.await(() -> "张敏".equals(text(unknown, R.id.contact_info_name)));
	}

	@Test
	public void aContactOfAnotherClassIsMarkedSoEvenWhenItsIdContainsTheCurrentOne() {
		login();
		// login() leaves class "101", and "01" is a substring of it. A match by containment would
		// therefore treat user 2002 as in the current class, yet the card must store flag "4"
		// rather than the "1" seen in the card test.
		WXApplication.getInstance().selectedItem.classinfoId = "01";
		card("2002", "");
		TestUtil.await(() -> "4".equals(db().queryContactById("2002", "").flag));
	}

	@Test
	public void addAndRemoveAFriend() {
		login();
		ContactInfoActivity card = card("2002", "");
		assertEquals("加为好友", text(card, R.id.contact_info_add_text));
		// The same view toggles. The first click adds the friend, and the server's "contacts"
		// state gains the contactId the app stored; the second click removes it there and clears
		// the stored contactId to an empty string.
		card.findViewById(R.id.contact_info_add_view).performClick();
		TestUtil.await(() -> "1".equals(db().queryContactById("2002", "").isFriend));
		String contactId = db().queryContactById("2002", "").contactId;
		assertTrue(StubServer.state("contacts").toString().contains(contactId));
		assertEquals("删除好友", text(card, R.id.contact_info_add_text));

		card.findViewById(R.id.contact_info_add_view).performClick();
		TestUtil.await(() -> "0".equals(db().queryContactById("2002", "").isFriend));
		assertEquals("", db().queryContactById("2002", "").contactId);
		assertFalse(StubServer.state("contacts").toString().contains(contactId));
		assertEquals("加为好友", text(card, R.id.contact_info_add_text));
	}

	@Test
	public void smsCallAfterAConfirmAndChatFromTheCard() {
		login();
		ContactInfoActivity card = card("2002", "");
		// SMS opens at once with an smsto: URI for the contact's phone. A call first opens a
		// CommonDialog and starts ACTION_CALL only after its confirm button is clicked.
		card.findViewById(R.id.contact_info_sms_view).performClick();
		Intent sms = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900000002", sms.getDataString());

		card.findViewById(R.id.contact_info_call_view).performClick();
		assertNull(shadowOf(card).getNextStartedActivity());
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm).performClick();
		Intent call = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000002", call.getDataString());

		// Chat passes the contact's userId to ChatMessageActivity.
		card.findViewById(R.id.contact_info_chat_view).performClick();
		Intent chat = shadowOf(card).getNextStartedActivity();
		assertEquals(ChatMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("2002", chat.getStringExtra("userId"));
	}

	@Test
	public void reportNeedsAReasonOrTextAndSendsThem() {
		login();
		ContactInfoActivity card = card("2002", "");
		// The title's right button opens the report screen with the contact's name as an extra;
		// TestUtil.start then builds that screen from the intent.
		card.findViewById(R.id.common_title_right).performClick();
		Intent intent = shadowOf(card).getNextStartedActivity();
		assertEquals("李明", intent.getStringExtra("name"));
		ContactReportActivity report = (ContactReportActivity) TestUtil.start(intent);
		String before = StubServer.state("feedback").toString();
		// Submitting with no reason picked and no text typed shows a toast. Idling the looper lets
		// any posted request run first, so an unchanged "feedback" state shows nothing was sent.
		report.findViewById(R.id.common_title_right).performClick();
		assertEquals("请选择或者填写举报原因", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper();
		assertEquals(before, StubServer.state("feedback").toString());

		ListView list = (ListView) report.findViewById(R.id.contact_report_listview);
		// Picks the reason at position 1. The sent text joins the child's name, the reported name
		// and that reason, then the typed text after a comma, and the screen finishes once the
		// report is sent.
		list.performItemClick(null, 1, 1);
		((EditText) report.findViewById(R.id.contact_report_edit_text)).setText("多次发广告");
		report.findViewById(R.id.common_title_right).performClick();
		TestUtil.await(report::isFinishing);
		assertTrue(StubServer.state("feedback").toString().contains("陈晓雨举报李明广告骚扰,多次发广告"));
	}
}

/*
 * Exercises shared UI pieces outside any real screen: the gesture lock's set and unlock flows,
 * BaseActivity's lock on returning from the background, the wheel in GradePickerDialog,
 * pull-to-refresh and load-more on ChatListView, CommonDialog and ExpressionUtil's emoji tokens.
 * Screen is the plain host activity the widget tests need. Gesture state lives in static
 * GlobalVariable flags and in SharedPreferences keyed by the logged-in user, so the @Before method
 * sets both up for user "u9" before every test. Touches are built as MotionEvents, and the main
 * looper is idled so posted UI work runs before the assertions.
 */
package com.syvafen.wx.family.uibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.GlobalVariable;
import com.syvafen.wx.family.logic.model.UserItem;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.gesture.GestureUnlockActivity;
import com.syvafen.wx.family.ui.gesture.locus.LocusPassWordView;
import com.syvafen.wx.family.ui.grade.view.GradePickerDialog;
import com.syvafen.wx.family.ui.message.expression.ExpressionUtil;
import com.syvafen.wx.family.ui.message.view.ChatListView;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.widget.CommonDialog;
import com.syvafen.wx.family.widget.WheelView;
import com.syvafen.wx.family.widget.swipe.SwipeRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UiBaseTest {

	/** A plain screen on the base class. */
	public static class Screen extends BaseActivity {
		@Override
		protected void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(getActivityLayout());
		}

		@Override
		public void initViews() {
		}

		@Override
		public void bindListener() {
		}

		@Override
		public int getActivityLayout() {
			return R.layout.wx_common_title;
		}
	}

	private Context app;

	@Before
	public void loginWithGestureOn() {
		app = WXApplication.getInstance();
		UserItem user = new UserItem();
		user.userId = "u9";
		WXApplication.getInstance().loginUserItem = user;
		SharedPreferencesUtil.saveSharedPreferences(app, "sp_gesture_pwd_switch_key" + "u9", "0");
		SharedPreferencesUtil.saveGesturePassWord(app, "0124");
		GlobalVariable.GESTURE_SHOW = false;
		GlobalVariable.GESTURE_PASSWORD_RUNNING = false;
	}

	private static void draw(View pad, int... points) {
		// Maps each point index 0 to 8, row by row, onto the centre of a 3 by 3 grid sized by the
		// pad's shorter side. For example, point 5 is column 5 % 3 = 2 and row 5 / 3 = 1, so x is
		// 2.5 cells and y is 1.5 cells. The first point is a DOWN, the rest are MOVE, and an UP
		// follows the last, all with one timestamp; idling lets whatever the pad posts after the
		// UP run before the asserts.
		float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			float x = cell * (points[i] % 3 + 0.5f), y = cell * (points[i] / 3 + 0.5f);
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == points.length - 1) {
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void unlockChecksDrawnPatternAgainstStoredOne() {
		// GESTURE_SHOW true marks the lock as shown. It must stay set after a wrong pattern and be
		// cleared once the right pattern finishes the screen.
		GlobalVariable.GESTURE_SHOW = true;
		Intent intent = new Intent(app, GestureUnlockActivity.class).putExtra(GestureUnlockActivity.INTENT_GESTURE_PWD_KEY,
				GestureUnlockActivity.GESTURE_PWD_TYPE_UNLOCK);
		Activity unlock = Robolectric.buildActivity(GestureUnlockActivity.class, intent).setup().get();
		View pad = unlock.findViewById(R.id.gesture_locus_password_view);
		assertTrue(pad.getWidth() > 0);
		// The pattern 0, 1, 2, 5 differs from the stored 0124, so the screen stays open and shows
		// the error text formatted with 4.
		draw(pad, 0, 1, 2, 5);
		assertFalse(unlock.isFinishing());
		assertTrue(GlobalVariable.GESTURE_SHOW);
		assertEquals(unlock.getString(R.string.wx_gesture_error_msg, 4),
				((TextView) unlock.findViewById(R.id.gesture_notice_text)).getText().toString());
		// a straight jump from 0 to 2 passes over 1: the pattern is 0124
		draw(pad, 0, 2, 4);
		assertTrue(unlock.isFinishing());
		assertFalse(GlobalVariable.GESTURE_SHOW);
	}

	@Test
	public void newPatternShorterThanMinimumIsNotTaken() {
		// Without the type extra the screen asks for a new pattern. Three points leave the first
		// prompt in place, while four are accepted and ask for the pattern again.
		Activity set = Robolectric.buildActivity(GestureUnlockActivity.class).setup().get();
		LocusPassWordView pad = (LocusPassWordView) set.findViewById(R.id.gesture_locus_password_view);
		TextView notice = (TextView) set.findViewById(R.id.gesture_notice_text);
		draw(pad, 0, 1, 2);
		assertEquals("请输入手势密码", notice.getText().toString());
		draw(pad, 0, 1, 2, 5);
		assertEquals("请再次输入手势密码", notice.getText().toString());
	}

	@Test
	public void screenLocksOnlyOnReturnFromBackground() {
		Robolectric.buildActivity(Screen.class).setup(); // any resume ends an earlier background state
		GlobalVariable.GESTURE_SHOW = true;
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
		// the first start leaves the lock to the main screen
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		// Reports the app's only process as cached, so the base class sees the app as not in the
		// foreground. GESTURE_SHOW is cleared so the lock is not taken as already showing.
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Collections.singletonList(info));
		GlobalVariable.GESTURE_SHOW = false;
		// A full stop and restart of the same screen must now start GestureUnlockActivity in
		// unlock mode.
		controller.pause().stop().restart().start().resume();
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(GestureUnlockActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(GestureUnlockActivity.GESTURE_PWD_TYPE_UNLOCK,
				next.getIntExtra(GestureUnlockActivity.INTENT_GESTURE_PWD_KEY, -1));
	}

	@Test
	public void wheelReportsSelectionFromArrowsAndSettledScroll() {
		Activity activity = Robolectric.buildActivity(Screen.class).setup().get();
		// Four items with the first selected: the up arrow is hidden at the top. Selecting the
		// last item shows the up arrow and hides the down arrow.
		GradePickerDialog dialog = new GradePickerDialog(activity, new ArrayList<String>(Arrays.asList("一", "二", "三", "四")));
		dialog.showDialog();
		ShadowLooper.idleMainLooper();
		View up = dialog.findViewById(R.id.grade_picker_dialog_arrow_up);
		View down = dialog.findViewById(R.id.grade_picker_dialog_arrow_down);
		assertEquals(View.INVISIBLE, up.getVisibility());
		WheelView wheel = (WheelView) dialog.findViewById(R.id.grade_picker_dialog_wheelview);
		wheel.setSelection(3);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, up.getVisibility());
		assertEquals(View.INVISIBLE, down.getVisibility());
		// a scroll that stops a little past the third item settles on it
		int item = (int) (40 * activity.getResources().getDisplayMetrics().density);
		wheel.scrollTo(0, item * 2 + item / 3);
		long t = SystemClock.uptimeMillis();
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(2, wheel.getSelection());
		// Confirming shows the selected text wrapped in four '=' on each side.
		dialog.findViewById(R.id.grade_picker_dialog_confirm).performClick();
		assertEquals("====三====", ShadowToast.getTextOfLatestToast());
	}

	private static void layout(View list) {
		// Measures and lays out at exactly 480 by 800 px, since a list built in code has no window
		// to do this and would otherwise create no children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static void pull(SwipeRefreshListView list, float dy) {
		// A drag of dy straight down in two steps, then a release. The events go to onTouchEvent
		// directly, so no parent can intercept them, and all share one timestamp.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 + dy / 2, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
	}

	@Test
	public void listsCallRefreshAndLoadMoreOncePerLoad() {
		Activity activity = Robolectric.buildActivity(Screen.class).setup().get();
		final int[] calls = new int[2];
		SwipeRefreshListView.IXListViewListener listener = new SwipeRefreshListView.IXListViewListener() {
			public void onRefresh() {
				calls[0]++;
			}

			public void onLoadMore() {
				calls[1]++;
			}
		};
		ChatListView list = new ChatListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		list.setXListViewListener(listener);
		layout(list);
		// the pull-down header takes no room until pulled, and shows while refreshing
		assertEquals(0, list.getChildAt(0).getHeight());
		float far = 300 * activity.getResources().getDisplayMetrics().density;
		// A 20 px drag is too short to refresh. A 300 dp drag refreshes, and after a relayout the
		// header has height while the refresh lasts.
		pull(list, 20);
		assertEquals(0, calls[0]);
		pull(list, far);
		layout(list);
		assertTrue(list.getChildAt(0).getHeight() > 0);
		// A second long pull while still refreshing must not call onRefresh again, so the count is
		// still one.
		pull(list, far);
		assertEquals(1, calls[0]);
		// FeedbackActivity ends an older-page load with stopLoadMore only
		list.stopLoadMore();
		// stopLoadMore alone must also end the refresh state, because the next pull refreshes
		// again.
		pull(list, far);
		assertEquals(2, calls[0]);

		View footer = list.findViewById(R.id.xlistview_footer_content);
		// With load-more enabled, two footer clicks load only once; a new load starts only after
		// stopLoadMore ends the current one.
		list.setPullLoadEnable(true);
		footer.performClick();
		footer.performClick();
		assertEquals(1, calls[1]);
		list.stopLoadMore();
		footer.performClick();
		assertEquals(2, calls[1]);
	}

	@Test
	public void commonDialogButtonsDismissThenCallTheirListener() {
		Activity activity = Robolectric.buildActivity(Screen.class).setup().get();
		final StringBuilder calls = new StringBuilder();
		// Each button must dismiss the dialog and then call its own listener method once; the same
		// dialog is shown again for the cancel check.
		CommonDialog dialog = new CommonDialog(activity, "提示", "内容", new CommonDialog.OnButtonClickListener() {
			public void onConfirmClick() {
				calls.append("ok;");
			}

			public void onCancelClick() {
				calls.append("cancel;");
			}
		});
		dialog.showDialog();
		assertEquals("确定", ((TextView) dialog.findViewById(R.id.common_dialog_confirm)).getText().toString());
		dialog.findViewById(R.id.common_dialog_confirm).performClick();
		assertFalse(dialog.isShowing());
		dialog.showDialog();
		dialog.findViewById(R.id.common_dialog_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("ok;cancel;", calls.toString());
	}

	@Test
	public void emojiTokensBecomePictures() {
		// getToken(0) yields the token written as "[f100]". Each recognized token keeps its
		// characters and gets an ImageSpan over them, e.g. "[f100]" spans 1 to 7, right after "早".
		// Only two spans come back, so "[f143]" at 14 stays plain text.
		CharSequence text = ExpressionUtil.handlerContent(app, "早" + ExpressionUtil.getToken(0) + "好[f142][f143]");
		assertEquals("早[f100]好[f142][f143]", text.toString());
		ImageSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		assertEquals(1, ((Spanned) text).getSpanStart(spans[0]));
		assertEquals(7, ((Spanned) text).getSpanEnd(spans[0]));
		assertEquals(8, ((Spanned) text).getSpanStart(spans[1]));
		assertEquals(14, ((Spanned) text).getSpanEnd(spans[1]));
	}
}

/*
 * Test helpers that connect background work to Robolectric's main looper. await runs the queued
 * main-thread tasks between checks of a condition. The other helpers build activities, wait for
 * the next started intent and walk the login flow with them; login relies on nextStarted and
 * start, and both of those rely on await.
 */
package com.syvafen.wx.family;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.syvafen.wx.family.ui.pc.ChooseChildrenActivity;
import com.syvafen.wx.family.ui.pc.LoginActivity;
import com.syvafen.wx.family.widget.HorizontalListView;

import static org.robolectric.Shadows.shadowOf;

/** Waits for work that other threads post to the main looper, running the looper meanwhile. */
public final class TestUtil {

	private TestUtil() {
	}

	public static void await(BooleanSupplier done) {
		// A wall-clock limit of 15 s. The condition is checked before each wait, so one that is
		// already true returns after a single idle.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Runs what other threads have posted to the main looper so far; without this, results
			// sent to main-looper handlers would never be delivered here.
			ShadowLooper.idleMainLooper();
			try {
				// A short sleep gives background threads time to post more work.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle runs anything posted alongside the result the condition saw.
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the activity starts another one and returns that intent. */
	public static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		// The array holds the intent because the lambda can capture only effectively final
		// variables; getNextStartedActivity also takes the intent off the shadow's queue.
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Builds and sets up the activity that the intent names. */
	public static Activity start(Intent intent) {
		try {
			// The class comes from the intent's component, so the intent must name one explicitly.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Logs in through LoginActivity against the stand-in (types phone and password, clicks submit)
	 * and returns the screen it leads to, set up: the main screen (WXMainFragmentActivity) when a
	 * child is already chosen; when ChooseChildrenActivity comes first, its first child is chosen
	 * and the main screen that follows is returned.
	 */
	public static Activity login(String phone, String password) {
		stubserver.StubServer.ensureStarted();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_telphone_edittext)).setText(phone);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
		Intent next = nextStarted(login);
		// The choice screen comes only for some accounts; it is passed by clicking the item at
		// position 0 and submitting.
		if (ChooseChildrenActivity.class.getName().equals(next.getComponent().getClassName())) {
			Activity choose = start(next);
			HorizontalListView list = (HorizontalListView) choose.findViewById(R.id.choose_children_horizontal_listview);
			// performItemClick passes a null view, position 0 and id 0 straight to the item click
			// listener.
			list.performItemClick(null, 0, 0);
			choose.findViewById(R.id.choose_children_submit).performClick();
			next = nextStarted(choose);
		}
		return start(next);
	}
}

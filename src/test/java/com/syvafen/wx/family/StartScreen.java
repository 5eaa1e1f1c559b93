/*
 * Runs the launcher activity under Robolectric with a launcher intent, checks that the app object
 * is WXApplication, and prints the visible text widgets of its window in tree order. The
 * application type is the only assertion; the rest is output for a person to read.
 */
package com.syvafen.wx.family;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvafen.wx.family.ui.pc.LoginActivity;

/**
 * The start command (README): starts the stand-in server and the launcher activity through the
 * real WXApplication, and prints what the screen shows. Its name is outside surefire's test
 * patterns, so it runs only when asked for: mvn -B -ntp test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test
	public void start() {
		// The server is started before the activity is built, so it is up from the activity's
		// first lifecycle call.
		stubserver.StubServer.ensureStarted();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
		// setup() drives create, start, resume and visible, so the window's views exist and are
		// shown.
		Activity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertTrue(activity.getApplication() instanceof WXApplication);
		StringBuilder out = new StringBuilder("\n=== " + activity.getClass().getSimpleName()
				+ " (application " + activity.getApplication().getClass().getSimpleName() + ") ===\n");
		print(activity.getWindow().getDecorView(), out);
		System.out.println(out.append("===\n"));
	}

	private static void print(View view, StringBuilder out) {
		// A hidden view skips its whole subtree, because its children are not shown either.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String id = "-";
			try {
				// A view without an id makes this lookup throw and is printed as "-".
				id = view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				// no id
			}
			// Shows the text if there is any, else the hint in parentheses, else nothing.
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() == null ? "" : "(" + text.getHint() + ")";
			out.append(view.getClass().getSimpleName()).append(' ').append(id).append(": ").append(shown).append('\n');
		}
		// Children are visited in index order, so the output follows the view tree depth-first.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
